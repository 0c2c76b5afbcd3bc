/*
 * Runs the NNI push client under Robolectric against a local server from NNIStandInServer. The
 * tests drive the singletons NNINetworkController and NNISocketChannel through four paths: a
 * lookup then a connect packet, a packet exchange, the AesBufferPool framing of split and joined
 * packets, and the retry delays set by status changes and connectivity broadcasts. The singletons
 * keep their state between tests, so the setup clears the lookup result and the lookup retry
 * count, and the teardown shuts the controller down before stopping the server. Packets the client
 * receives reach the packets list through the callback given to start. Retry delays are read back
 * from the "NNI" log lines.
 */
package com.nhn.nni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.linecorp.pion.promotion.Statics;
import com.nhn.nni.library.AesBufferPool;
import com.nhn.nni.library.AesPacket;
import com.nhn.nni.library.JsonTranslator;
import com.nhn.nni.network.NNIConnectedData;
import com.nhn.nni.network.NNINetworkController;
import com.nhn.nni.network.NNISocketChannel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import example.StandIns;
import standin.NNIStandInServer;

@RunWith(RobolectricTestRunner.class)
public class NNIClientTest {
    private Application app;
    private NNIStandInServer server;
    /**
     * This is the process-wide instance, so anything a test leaves in it carries over to the next
     * test unless it is reset.
     */
    private final NNINetworkController controller = NNINetworkController.getInstance();
    /**
     * The client's callback adds packets while the test thread polls the list with waitFor, so the
     * list must take concurrent access.
     */
    private final List<JSONObject> packets = new CopyOnWriteArrayList<>();

    @Before
    public void startStandIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new NNIStandInServer();
        // A lookup result or retry count left by an earlier test would change which retry delays
        // the later assertions see.
        NNIConnectedData.getInstance().reset();
        controller.mLookupRetryCount.set(0);
    }

    @After
    public void stop() throws Exception {
        controller.shutdown();
        server.stop();
    }

    /** The delays of the retries set so far, in ms. */
    private static List<Long> retries() {
        // A line such as "retry connect in 2000 ..." splits on spaces into "retry", "connect",
        // "in", "2000", so index 3 is the delay. ShadowLog keeps every line of the current test,
        // so the list only grows.
        return ShadowLog.getLogsForTag("NNI").stream().filter(log -> log.msg.startsWith("retry connect in "))
                .map(log -> Long.parseLong(log.msg.split(" ")[3])).collect(Collectors.toList());
    }

    private void connect() throws Exception {
        // The lookup host goes into the app's meta-data before start.
        StandIns.metaData(app).putString(NNIConstant.LOOKUP_SERVER_META_DATA, server.lookupHost());
        controller.start(app, packets::add);
        StandIns.waitFor(() -> controller.getCurrentNetworkStatus() == NNIConstant.NETWORK_STATUS_CONNECTED_NPUSH);
        // The client announces the connection once its connect packet is written, maybe before the server reads it.
        StandIns.waitFor(() -> server.received.size() == 2);
    }

    /** Starts the client with no lookup server set, and waits for its failed lookup to settle. */
    private void startWithoutServer() throws Exception {
        // No lookup host is set here, so the lookup fails and exactly one retry is logged. The
        // retry count and the stored backoff are then cleared, so the assertions that follow start
        // from a fresh sequence.
        controller.start(app, packets::add);
        StandIns.waitFor(() -> retries().size() == 1);
        controller.mLookupRetryCount.set(0);
        NNIPreferences.resetBackoff(app);
    }

    @Test
    public void connectsThroughTheLookupAndExchangesPackets() throws Exception {
        connect();
        // The server must see the lookup first and then the connect packet, which carries the
        // app's package name.
        assertEquals("lookup", server.received.get(0).getString("type"));
        assertEquals("connect", server.received.get(1).getString("type"));
        assertEquals(app.getPackageName(), server.received.get(1).getString("packageName"));
        assertTrue(controller.crsTime > 0);

        // A send that is written returns 0; the server echoes the request back under "request".
        assertEquals(0, NNISocketChannel.getInstance().sendRequestPacket(new JSONObject().put("type", "echo").put("text", "hi")));
        StandIns.waitFor(() -> packets.size() == 1);
        assertEquals("hi", packets.get(0).getJSONObject("request").getString("text"));
        // A packet the server starts on its own must also reach the callback.
        server.push(new JSONObject().put("type", "notice"));
        StandIns.waitFor(() -> packets.size() == 2);
        assertEquals("notice", packets.get(1).getString("type"));

        NNISocketChannel channel = NNISocketChannel.getInstance();
        // The private selector is read by reflection before the socket is closed, so its state can
        // still be checked afterwards.
        Selector selector = (Selector) Statics.get(NNISocketChannel.class, channel, "channelSelector");
        ((SocketChannel) Statics.get(NNISocketChannel.class, channel, "npushSocketChannel")).shutdownOutput();
        // Once the socket's output is shut down, a send returns -2.
        assertEquals(-2, channel.sendRequestPacket(new JSONObject().put("type", "echo")));
        channel.closeNPushSocket();
        assertFalse(selector.isOpen());
    }

    /**
     * Builds wire bytes with the same AesPacket singleton the client uses; createPacket must run
     * first, because getPacketBytes reads what it left behind.
     */
    private static byte[] frame(String json) throws Exception {
        AesPacket.getInstance().createPacket(JsonTranslator.toBytes(new JSONObject(json)));
        return AesPacket.getInstance().getPacketBytes();
    }

    @Test
    public void framingJoinsSplitPacketsAndSeparatesJoinedOnes() throws Exception {
        AesBufferPool pool = AesBufferPool.getInstance();
        // Clears any bytes an earlier test left in the pool, so the packet counts below start at
        // 0.
        pool.clearBufferPool();
        byte[] a = frame("{\"n\":1}");
        byte[] b = frame("{\"n\":2,\"text\":\"h\u00e9\"}");
        // Three bytes are not a whole packet, so nothing is decoded yet.
        pool.addRecvBuffer(Arrays.copyOfRange(a, 0, 3));
        assertEquals(0, pool.getJsonPacketLists().size());
        // The rest of a plus the first 5 bytes of b: this completes a and leaves b partly
        // received. For example, a 20-byte a gives an array of 17 + 5 = 22 bytes.
        byte[] rest = new byte[a.length - 3 + 5];
        System.arraycopy(a, 3, rest, 0, a.length - 3);
        System.arraycopy(b, 0, rest, a.length - 3, 5);
        pool.addRecvBuffer(rest);
        assertEquals(1, pool.getJsonPacketLists().size());
        pool.addRecvBuffer(Arrays.copyOfRange(b, 5, b.length));
        // b is at index 1 because a is still in the list; the non-ASCII character must survive
        // being split across buffers.
        assertEquals("h\u00e9", pool.getJsonPacketLists().get(1).getString("text"));

        pool.removeAllPacketLists();
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        // Two whole packets in one buffer must come out as two.
        pool.addRecvBuffer(both);
        assertEquals(2, pool.getJsonPacketLists().size());
    }

    @Test
    public void failuresAreRetriedAsTheVirtualConnectionLayerAnswers() throws Exception {
        startWithoutServer();
        // After the failed start, seven lookup-connected reports add no retry, the eighth logs one
        // of 2000 ms, and the ninth again adds none.
        for (int i = 0; i < 7; i++) {
            controller.onNetworkStatusChanged(NNIConstant.NETWORK_STATUS_CONNECTED_LOOKUP);
        }
        assertEquals(1, retries().size());
        controller.onNetworkStatusChanged(NNIConstant.NETWORK_STATUS_CONNECTED_LOOKUP);
        assertEquals(Arrays.asList(2000L, 2000L), retries());
        controller.onNetworkStatusChanged(NNIConstant.NETWORK_STATUS_CONNECTED_LOOKUP);
        assertEquals(2, retries().size());

        // Statuses -1 and 4 each log a retry, at 4000 ms and then 8000 ms, and the lookup retry
        // count reaches 2.
        controller.onNetworkStatusChanged(-1);
        controller.onNetworkStatusChanged(4);
        assertEquals(Arrays.asList(2000L, 2000L, 4000L, 8000L), retries());
        assertEquals(2, controller.mLookupRetryCount.get());

        // With a lookup result present, -1 retries after DEFAULT_RETRY_DELAY and leaves the lookup
        // retry count at 2.
        NNIConnectedData.getInstance().setLookupResult("localhost", 1);
        controller.onNetworkStatusChanged(-1);
        assertEquals(NNINetworkController.DEFAULT_RETRY_DELAY, (long) retries().get(4));
        assertEquals(2, controller.mLookupRetryCount.get());

        NNIConnectedData.getInstance().reset();
        StandIns.metaData(app).putString(NNIConstant.LOOKUP_SERVER_META_DATA, server.lookupHost());
        // Starting from a count of 7 with a reachable lookup host, a successful connection must
        // set the count back to 0.
        controller.mLookupRetryCount.set(7);
        controller.onNetworkStatusChanged(-1);
        StandIns.waitFor(() -> controller.getCurrentNetworkStatus() == NNIConstant.NETWORK_STATUS_CONNECTED_NPUSH);
        assertEquals(0, controller.mLookupRetryCount.get());
    }

    /**
     * Builds a CONNECTIVITY_ACTION intent carrying a Wi-Fi NetworkInfo that is either connected or
     * disconnected.
     */
    private static Intent connectivity(boolean connected) {
        NetworkInfo info = connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
    }

    /** Sends one connectivity change to every receiver that takes it, as the system does. */
    private void broadcast(Intent change) {
        app.sendBroadcast(change);
        // Idling the main looper runs the receivers before the test asserts on their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkChangesDropTheLinkAndRetry() throws Exception {
        startWithoutServer();
        // Two identical connected broadcasts must log "Available to WIFI" only once.
        broadcast(connectivity(true));
        broadcast(connectivity(true));
        assertEquals(1, ShadowLog.getLogsForTag("NNI").stream().filter(log -> log.msg.equals("Available to WIFI")).count());
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // While the active network still reads as connected and the status is NPUSH, a
        // disconnected broadcast logs no new retry.
        shadowOf(connectivityManager).setActiveNetworkInfo(connectivity(true).getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));
        NNISocketChannel.getInstance().setCurrentNetworkStatus(NNIConstant.NETWORK_STATUS_CONNECTED_NPUSH);
        broadcast(connectivity(false));
        assertEquals(1, retries().size());

        // With no active network and a stored backoff of 16000, a disconnected broadcast sets
        // status 3, logs a 2000 ms retry and stores a backoff of 4000.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        NNIPreferences.setBackoff(app, 16000L);
        broadcast(connectivity(false));
        assertEquals(3, NNISocketChannel.getInstance().getCurrentNetworkStatus());
        assertEquals(2000L, (long) retries().get(1));
        assertEquals(4000L, NNIPreferences.getBackoff(app));

        // With a lookup result set, the next disconnected broadcast retries after 10000 ms and
        // clears crsTime to 0.
        NNIConnectedData.getInstance().setLookupResult("localhost", 1);
        broadcast(connectivity(false));
        assertEquals(10000L, (long) retries().get(2));
        assertEquals(0L, controller.crsTime);
    }
}
