package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.linecorp.pion.promotion.channel.PromotionWebView;
import com.linecorp.pion.promotion.data.ServerInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import standin.PromotionStandInServer;

/**
 * The game's part that the examples and tests share under Robolectric: its manifest settings
 * pointing at the stand-in servers, and waiting on the main looper as an app's main thread runs.
 */
public class StandIns {
    /**
     * The app's manifest meta-data, which Robolectric lets a run change.
     */
    public static Bundle metaData(Context context) {
        android.content.pm.ApplicationInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        return info.metaData;
    }

    /**
     * Starts the stand-in promotion servers and points every server type at them.
     */
    public static PromotionStandInServer promotionServer(Context context) throws Exception {
        PromotionStandInServer server = new PromotionStandInServer(System.getProperty("stub.keystore"));
        Bundle metaData = metaData(context);
        for (ServerInfo.SERVER_TYPE type : ServerInfo.SERVER_TYPE.values()) {
            metaData.putString("com.linecorp.pion.promotion.host." + type,
                    type == ServerInfo.SERVER_TYPE.TRACKING ? server.httpHost() : server.httpsHost());
        }
        return server;
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Waits for the SDK to start its promotion screen, and runs it as Android would.
     */
    public static ActivityController<PromotionWebView> startedScreen(final Application app) throws Exception {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(PromotionWebView.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    public static int id(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
