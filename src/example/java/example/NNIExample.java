/*
 * Drives the network controller through a full session under Robolectric. It points the lookup
 * meta-data at an NNIStandInServer, starts the controller with a packet listener and waits for the
 * push-connected status. It then exchanges one request and one pushed packet, stops the server and
 * watches the reconnect attempts. Progress is read from the "NNI" log tag that ShadowLog captures:
 * status lines are printed in steps through the printed cursor, and retries are counted from
 * "retry connect" lines. Each wait spins the main looper through StandIns.waitFor, so the steps
 * must run in this order, each waiting on the effect of the one before.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import com.nhn.nni.NNIConstant;
import com.nhn.nni.network.NNINetworkController;
import com.nhn.nni.network.NNISocketChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.NNIStandInServer;

/**
 * The app's part of the NNI client: it starts the client against the stand-in lookup and push
 * servers, sends a request, receives a pushed packet, then loses the server and retries.
 * Run: mvn -B test -Dtest=NNIExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class NNIExample {
    /**
     * Index of the next NNI log entry not yet examined; it only grows, so each printStatuses call
     * prints just the statuses logged since the previous call.
     */
    private int printed = 0;

    /** Prints the statuses the client has gone through since the last call. */
    private void printStatuses() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NNI");
        for (; printed < logs.size(); printed++) {
            // Only lines starting with fireNetworkStatusChanged carry a status, and the substring
            // drops the "fireNetworkStatusChanged = " prefix, so a log "fireNetworkStatusChanged =
            // X" prints as "status: X".
            if (logs.get(printed).msg.startsWith("fireNetworkStatusChanged")) {
                System.out.println("status: " + logs.get(printed).msg.substring("fireNetworkStatusChanged = ".length()));
            }
        }
    }

    /**
     * Counts every retry line logged so far, not only new ones, so callers compare the result
     * against a baseline taken before the event.
     */
    private static long retries() {
        return ShadowLog.getLogsForTag("NNI").stream().filter(log -> log.msg.startsWith("retry connect")).count();
    }

    private static void printRetry(ShadowAlarmManager alarms) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Delay until the next alarm, computed as its trigger time minus the current elapsed
        // realtime.
        System.out.println("retry scheduled in " + (alarm.triggerAtTime - SystemClock.elapsedRealtime()) + " ms");
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NNIStandInServer server = new NNIStandInServer();
        StandIns.metaData(app).putString(NNIConstant.LOOKUP_SERVER_META_DATA, server.lookupHost());
        // Copy-on-write so the listener can add packets while waitFor reads the size from the test
        // thread.
        final List<JSONObject> packets = new CopyOnWriteArrayList<>();
        NNINetworkController controller = NNINetworkController.getInstance();

        controller.start(app, packet -> {
            System.out.println("app received: " + packet);
            packets.add(packet);
        });
        StandIns.waitFor(() -> controller.getCurrentNetworkStatus() == NNIConstant.NETWORK_STATUS_CONNECTED_NPUSH);
        printStatuses();

        NNISocketChannel.getInstance().sendRequestPacket(new JSONObject().put("type", "echo").put("text", "hello"));
        StandIns.waitFor(() -> packets.size() == 1);
        server.push(new JSONObject().put("type", "notice").put("message", "A new event has started"));
        StandIns.waitFor(() -> packets.size() == 2);
        System.out.println("the stand-in received: " + server.received);

        // Baseline for retries(), so the waits below see exactly one new retry after the server
        // stops and a second after the alarm fires; with 0 retries before, they wait for 1 and
        // then for 2.
        final long before = retries();
        server.stop();
        StandIns.waitFor(() -> retries() == before + 1);
        printStatuses();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        printRetry(alarms);
        System.out.println("firing the retry against the stopped server");
        // Fires the scheduled retry by hand, because Robolectric's alarm manager does not trigger
        // alarms by itself; the attempt against the stopped server fails and logs the second
        // retry.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        StandIns.waitFor(() -> retries() == before + 2);
        printStatuses();
        printRetry(alarms);
        // Stops the singleton controller at the end of the run.
        controller.shutdown();
    }
}
