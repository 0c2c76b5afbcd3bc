package com.nhn.nni;

import android.content.Context;
import android.content.pm.PackageManager;

import com.nhn.nni.network.NNIConnectedData;
import com.nhn.nni.network.NNINetworkController;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The NNI client's request types, network statuses and server addresses. The lookup server is
 * the app's setting: its manifest meta-data "com.nhn.nni.lookup_server", as "host:port".
 */
public class NNIConstant {
    public static final int REQ_LOOKUP_CONNECT = 1;
    public static final int REQ_NPUSH_CONNECT = 2;

    /** Statuses: -1 failed, 0 none, 2 push connected, 3 disconnected, 4 channel failed, 5 connecting, 8 lookup connected. */
    public static final int NETWORK_STATUS_CONNECTED_NPUSH = 2;
    public static final int NETWORK_STATUS_CONNECTED_LOOKUP = 8;

    public static final String LOOKUP_SERVER_META_DATA = "com.nhn.nni.lookup_server";

    public static SocketAddress lookupServerAddress = null;
    public static SocketAddress nPushServerAddress = null;
    public static final AtomicInteger wakeLockRefCount = new AtomicInteger(0);

    public static SocketAddress getLookupServerHost() throws PackageManager.NameNotFoundException {
        if (lookupServerAddress == null) {
            Context context = NNINetworkController.getInstance().getServiceContext();
            String host = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(LOOKUP_SERVER_META_DATA);
            int colon = host.lastIndexOf(':');
            lookupServerAddress = new InetSocketAddress(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
        }
        return lookupServerAddress;
    }

    /**
     * The push server the lookup answered with, or null before that.
     */
    public static SocketAddress getServerHost() {
        if (nPushServerAddress == null && NNIConnectedData.getInstance().isLookup()) {
            nPushServerAddress = NNIConnectedData.getInstance().getServerAddress();
        }
        return nPushServerAddress;
    }
}
