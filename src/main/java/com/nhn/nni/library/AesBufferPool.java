package com.nhn.nni.library;

import com.nhn.nni.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The framed packets waiting to be sent, and the bytes received: these are joined across reads
 * and cut at each frame's length, so that a packet split over reads, or several in one read,
 * comes out whole.
 */
public class AesBufferPool {
    private static final AesBufferPool instance = new AesBufferPool();

    private final LinkedList<byte[]> sendBuffers = new LinkedList<>();
    private ByteArrayOutputStream recvBuffer = new ByteArrayOutputStream();
    private final List<JSONObject> jsonPackets = new ArrayList<>();

    public static AesBufferPool getInstance() {
        return instance;
    }

    public synchronized void clearBufferPool() {
        sendBuffers.clear();
        recvBuffer.reset();
        jsonPackets.clear();
    }

    public synchronized void addSendBuffer(byte[] packet) {
        sendBuffers.add(packet);
    }

    /**
     * The oldest packet not yet sent, or null.
     */
    public synchronized byte[] getSendBuffer() {
        return sendBuffers.poll();
    }

    public synchronized void addRecvBuffer(byte[] bytes) {
        recvBuffer.write(bytes, 0, bytes.length);
        ByteBuffer buffer = ByteBuffer.wrap(recvBuffer.toByteArray());
        while (buffer.remaining() >= AesPacket.HEADER_SIZE) {
            int length = buffer.getInt(buffer.position());
            if (buffer.remaining() < AesPacket.HEADER_SIZE + length) {
                break;
            }
            byte[] body = new byte[length];
            buffer.position(buffer.position() + AesPacket.HEADER_SIZE);
            buffer.get(body);
            try {
                jsonPackets.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                Logger.e("dropped a packet that is not JSON", e);
            }
        }
        recvBuffer = new ByteArrayOutputStream();
        recvBuffer.write(buffer.array(), buffer.position(), buffer.remaining());
    }

    public synchronized List<JSONObject> getJsonPacketLists() {
        return new ArrayList<>(jsonPackets);
    }

    public synchronized void removeAllPacketLists() {
        jsonPackets.clear();
    }
}
