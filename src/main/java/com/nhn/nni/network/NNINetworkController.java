package com.nhn.nni.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;

import com.nhn.nni.Logger;
import com.nhn.nni.NNIConstant;
import com.nhn.nni.NNIPreferences;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The NNI client's start. It connects to the lookup server, and with its answer to the push
 * server; it hands every other packet to the app, runs the channel on a thread of its own for
 * each connection, passes each status to NNIVirtualConnectionLayer and retries as it answers:
 * through AlarmManager, with a backoff that doubles from NNIPreferences' initial delay.
 */
public class NNINetworkController implements NNISocketChannel.NetworkStatusChanged, NNISocketChannel.ReceivedPacket {
    public static final String ACTION_RETRY_CONNECT = "com.nhn.nni.action.RETRY_CONNECT";
    public static final long DEFAULT_RETRY_DELAY = 3000L;
    public static final long MAX_BACKOFF = 600000L;

    private static final NNINetworkController instance = new NNINetworkController();

    /** Lookups that failed in a row; at seven NNIVirtualConnectionLayer restarts the service. */
    public final AtomicInteger mLookupRetryCount = new AtomicInteger(0);
    /** When the push connection was made, in ms; 0 while there is none. */
    public long crsTime = 0L;

    private Context mContext;
    private NNISocketChannel.ReceivedPacket mAppPacketHandler;
    private volatile boolean mShutdown = true;
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private Thread mChannelThread;
    private BroadcastReceiver mRetryReceiver;
    private BroadcastReceiver mConnectivityReceiver;

    public static NNINetworkController getInstance() {
        return instance;
    }

    public Context getServiceContext() {
        return mContext;
    }

    public boolean isShutdown() {
        return mShutdown;
    }

    /**
     * Starts the client: it connects to the lookup server, or straight to the push server when
     * the lookup has answered already, and hands the app every packet the servers send it.
     */
    public synchronized void start(Context context, NNISocketChannel.ReceivedPacket receivedPacket) {
        mContext = context.getApplicationContext();
        mAppPacketHandler = receivedPacket;
        mShutdown = false;
        NNISocketChannel channel = NNISocketChannel.getInstance();
        channel.setReceivedPacket(this);
        channel.setNetworkStatusChanged(this);
        mRetryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getCurrentNetworkStatus() != NNIConstant.NETWORK_STATUS_CONNECTED_NPUSH) {
                    connect(NNIConnectedData.getInstance().isLookup());
                }
            }
        };
        register(mRetryReceiver, new IntentFilter(ACTION_RETRY_CONNECT));
        mConnectivityReceiver = new NetworkConnectivityReceiver();
        register(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        connect(NNIConnectedData.getInstance().isLookup());
    }

    /**
     * Stops the client: no retry is left and the connection is closed.
     */
    public synchronized void shutdown() {
        if (mShutdown) {
            return;
        }
        mShutdown = true;
        mContext.unregisterReceiver(mRetryReceiver);
        mContext.unregisterReceiver(mConnectivityReceiver);
        ((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).cancel(retryIntent());
        disconnectNPushServer();
    }

    private void register(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter);
        }
    }

    /**
     * Closes the connection there is, waits for its channel thread to end, then connects to the
     * push server or the lookup server; the channel's thread starts with the connection (status 5).
     */
    private void connect(final boolean push) {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                if (mShutdown) {
                    return;
                }
                try {
                    NNISocketChannel.getInstance().closeNPushSocket();
                    if (mChannelThread != null) {
                        mChannelThread.join();
                    }
                    if (push) {
                        NNIRequestApi.connectNPushServer();
                    } else {
                        NNIRequestApi.connectLookupServer();
                    }
                } catch (Exception e) {
                    Logger.e("connect failed", e);
                }
            }
        });
    }

    @Override
    public void onNetworkStatusChanged(int status) {
        if (status == 5) {
            mChannelThread = new Thread(NNISocketChannel.getInstance(), "NNI-channel");
            mChannelThread.start();
        } else if (status == NNIConstant.NETWORK_STATUS_CONNECTED_NPUSH) {
            crsTime = System.currentTimeMillis();
            mLookupRetryCount.set(0);
            NNIVirtualConnectionLayer.getInstance().resetLookupRetryCount();
            NNIPreferences.resetBackoff(mContext);
        }
        boolean retryOk = NNIVirtualConnectionLayer.getInstance().process(status);
        if (!retryOk && (status == -1 || status == 4) && !mShutdown) {
            mLookupRetryCount.incrementAndGet();
            scheduleBackoff();
        }
    }

    /**
     * The lookup's answer gives the push server, which is connected to at once; every other
     * packet goes to the app.
     */
    @Override
    public void onReceivedPacket(JSONObject packet) {
        if (NNIRequestApi.TYPE_LOOKUP.equals(packet.optString("type"))) {
            NNIConnectedData.getInstance().setLookupResult(packet.optString("host"), packet.optInt("port"));
            connect(true);
        } else if (mAppPacketHandler != null) {
            mAppPacketHandler.onReceivedPacket(packet);
        }
    }

    public int getCurrentNetworkStatus() {
        return NNISocketChannel.getInstance().getCurrentNetworkStatus();
    }

    public void disconnectLookupServer() {
        disconnectNPushServer();
    }

    public void disconnectNPushServer() {
        crsTime = 0L;
        try {
            NNISocketChannel.getInstance().disconnectNPushServer();
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    public void setRetryConnectAlarmManager() {
        setRetryConnectAlarmManager(DEFAULT_RETRY_DELAY);
    }

    /**
     * Connects again after delay ms, unless connected to the push server by then. A new retry
     * replaces the one set before.
     */
    public void setRetryConnectAlarmManager(long delay) {
        if (mShutdown) {
            return;
        }
        ((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, retryIntent());
        Logger.i("retry connect in " + delay + " ms");
    }

    private PendingIntent retryIntent() {
        Intent intent = new Intent(ACTION_RETRY_CONNECT).setPackage(mContext.getPackageName());
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Retries after the current backoff, and doubles it for the next time, up to MAX_BACKOFF.
     */
    public void scheduleBackoff() {
        long backoff = NNIPreferences.getBackoff(mContext);
        setRetryConnectAlarmManager(backoff);
        NNIPreferences.setBackoff(mContext, Math.min(backoff * 2, MAX_BACKOFF));
    }

    /**
     * Starts the client anew after seven failed lookups, with its counts and backoff reset.
     */
    public synchronized void restartService() {
        mLookupRetryCount.set(0);
        NNIVirtualConnectionLayer.getInstance().resetLookupRetryCount();
        NNIPreferences.resetBackoff(mContext);
        shutdown();
        start(mContext, mAppPacketHandler);
    }

    /**
     * The lookup was made too often without a push connection: drop it and try again later.
     */
    public void onLookupRetryConnectOver() {
        NNIVirtualConnectionLayer.getInstance().resetLookupRetryCount();
        disconnectLookupServer();
        scheduleBackoff();
    }
}
