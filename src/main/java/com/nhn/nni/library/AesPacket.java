package com.nhn.nni.library;

import java.nio.ByteBuffer;

/**
 * Frames one packet for the wire: a 4-byte big-endian body length, then the body. The body is
 * sent plain; the secret-key flag only records whether a key was agreed, and none ever is.
 */
public class AesPacket {
    public static final int HEADER_SIZE = 4;

    private static final AesPacket instance = new AesPacket();

    private boolean aesSecretKey = false;
    private byte[] packetBytes;

    public static AesPacket getInstance() {
        return instance;
    }

    public void setAesSecretKey(boolean aesSecretKey) {
        this.aesSecretKey = aesSecretKey;
    }

    public synchronized void createPacket(byte[] body) {
        packetBytes = ByteBuffer.allocate(HEADER_SIZE + body.length).putInt(body.length).put(body).array();
    }

    public synchronized byte[] getPacketBytes() {
        return packetBytes;
    }
}
