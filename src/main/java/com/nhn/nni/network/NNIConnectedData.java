package com.nhn.nni.network;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * What the lookup server answered: the push server's address. isLookup() is true once it has.
 */
public class NNIConnectedData {
    private static final NNIConnectedData instance = new NNIConnectedData();

    private volatile SocketAddress serverAddress;

    public static NNIConnectedData getInstance() {
        return instance;
    }

    public void setLookupResult(String host, int port) {
        serverAddress = new InetSocketAddress(host, port);
    }

    public void reset() {
        serverAddress = null;
    }

    public boolean isLookup() {
        return serverAddress != null;
    }

    public SocketAddress getServerAddress() {
        return serverAddress;
    }
}
