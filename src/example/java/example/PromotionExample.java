/*
 * Walks the promotion SDK through initialize and two show calls against a PromotionStandInServer
 * registered by StandIns.promotionServer. The server is given a BANNER_LIST promotion for the
 * trigger stage_clear; the activity the SDK starts is built and run through Robolectric, its close
 * button is clicked and its lifecycle is ended. A second show with a trigger that has no promotion
 * should end in an error callback. The requests the server received are printed last.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.PromotionManager;
import com.linecorp.pion.promotion.callback.PromotionCallback;
import com.linecorp.pion.promotion.channel.PromotionWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.PromotionStandInServer;

/**
 * The game's part of the promotion SDK: it initializes the SDK against the stand-in servers, shows
 * the promotion of a trigger, closes the screen, then asks for a trigger that has none.
 * Run: mvn -B test -Dtest=PromotionExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PromotionStandInServer server = StandIns.promotionServer(app);
        server.addPromotion("stage_clear", new JSONObject().put("promotionId", "P-100").put("type", "BANNER_LIST")
                .put("frameType", "BOARD").put("frame", "{\"titleText\":\"Stage clear!\"}"));

        // A plain list is enough here because the SDK reports on the main thread, which waitFor
        // drives from the test thread.
        final List<PromotionCallback.Event> events = new ArrayList<>();
        PromotionCallback callback = (event, code, message) -> {
            System.out.println("callback: " + event + " " + code + " " + message);
            events.add(event);
        };
        PromotionManager.sharedInstance().initialize(app, "example-app", Promotion.Phase.ALPHA, "user-1", "en",
                Promotion.Orientation.PORTRAIT, callback);
        // Initialization runs in the background; the first event to arrive is ON_INITIALIZED or
        // ON_ERROR.
        StandIns.waitFor(() -> !events.isEmpty());

        PromotionManager.sharedInstance().show("stage_clear", callback);
        // The SDK starts its screen with an intent, which Robolectric only records. startedScreen
        // takes that intent and builds the activity from it.
        ActivityController<PromotionWebView> screen = StandIns.startedScreen(app);
        WebView webView = screen.get().findViewById(StandIns.id(app, "promotion_webview"));
        System.out.println("screen loads: " + shadowOf(webView).getLastLoadedUrl());

        screen.get().findViewById(StandIns.id(app, "promotion_btn_close")).performClick();
        // Moves the activity through pause, stop and destroy to finish its lifecycle after the
        // close click.
        screen.pause().stop().destroy();

        // Cleared so that the next wait is met only by the answer to unknown_trigger and not by
        // earlier events.
        events.clear();
        PromotionManager.sharedInstance().show("unknown_trigger", callback);
        StandIns.waitFor(() -> !events.isEmpty());

        System.out.println("the stand-in received:");
        for (PromotionStandInServer.Request request : server.received) {
            System.out.println("  " + request);
        }
        server.stop();
    }
}
