/*
 * Drives the promotion SDK end to end against the test server prepared in PromotionTestBase:
 * initialize, then show with a trigger. Each test checks the requests the SDK sent, the
 * PromotionWebView screen it started and the callback events in the order they arrived. The paths
 * covered are a promotion shown and then closed, the config answer reused across two initialize
 * calls, each error code show can report, and a "Don't show today" hide that lasts until the
 * stored access time is a day old.
 */
package com.linecorp.pion.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.linecorp.pion.promotion.callback.PromotionCallbackError;
import com.linecorp.pion.promotion.channel.PromotionWebView;
import com.linecorp.pion.promotion.database.PromotionDBOpenHelper;
import com.linecorp.pion.promotion.network.model.WebViewReq;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import example.StandIns;
import standin.PromotionStandInServer;

public class PromotionShowTest extends PromotionTestBase {
    private static final String INSPECT = "/promotion-channel/v3.0/promotions/inspect-with-app";

    @Test
    public void showsThePromotionOfATriggerUntilItIsClosed() throws Exception {
        initialize(Promotion.Orientation.PORTRAIT);
        // This is the first request initialize makes; its User-Agent carries the SDK version and
        // the app id "app-1" that PromotionTestBase passes to initialize.
        PromotionStandInServer.Request vip = server.received("/core/v1/config/PROMOTION_CHANNEL").get(0);
        assertTrue(vip.header("User-Agent").startsWith("Promotion/" + PromotionManager.SDK_VERSION + " (app-1;"));
        assertEquals("F;local", server.received("/promotion-channel/v3.1/config").get(0).header("X-Trident-Gateway"));

        // show only starts the screen; startedScreen drives that activity up, and the callback is
        // then expected to report ON_WEBVIEW_SHOWN with code 1001.
        PromotionManager.sharedInstance().show("stage_clear", callback);
        ActivityController<PromotionWebView> screen = StandIns.startedScreen(app);
        assertEquals("ON_WEBVIEW_SHOWN 1001", nextEvent());

        // The inspect request sends the trigger and the user key given to initialize as query
        // parameters.
        PromotionStandInServer.Request inspect = server.received(INSPECT).get(0);
        assertEquals("stage_clear", inspect.query.get("trigger"));
        assertEquals("user-1", inspect.query.get("userKey"));
        // The intent carries what the server answered for "stage_clear" in PromotionTestBase: id
        // P-1, frame BOARD, and the promotion's type BANNER_LIST as templateType.
        Intent intent = screen.getIntent();
        assertEquals("P-1", intent.getStringExtra("promotionId"));
        assertEquals("BOARD", intent.getStringExtra("frameType"));
        assertEquals("BANNER_LIST", intent.getStringExtra("templateType"));
        WebViewReq req = intent.getBundleExtra("webviewRequestBundle").getParcelable("webviewRequest");
        assertEquals("app-1", req.getAppId());

        // The page is loaded over https from the server's host, with the trigger, promotion id and
        // user key in its query, and the header shows the titleText from the promotion's frame
        // JSON.
        WebView webView = screen.get().findViewById(StandIns.id(app, "promotion_webview"));
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://" + server.httpsHost() + "/promotion-channel/v3.1/channels/webview?"));
        assertTrue(url, url.contains("trigger=stage_clear") && url.contains("promotionId=P-1") && url.contains("userKey=user-1"));
        assertEquals("Stage clear!", ((TextView) screen.get().findViewById(StandIns.id(app, "promotion_header_text"))).getText().toString());

        // Dismissal, code 1002, is expected only after the close click and the activity's full
        // teardown.
        screen.get().findViewById(StandIns.id(app, "promotion_btn_close")).performClick();
        screen.pause().stop().destroy();
        assertEquals("ON_WEBVIEW_DISMISSED 1002", nextEvent());
    }

    @Test
    public void initializeKeepsTheVipAnswerForItsTtl() throws Exception {
        // Two initialize calls fetch the PROMOTION_CHANNEL config once, since its answer is kept,
        // but fetch the channel config on every call.
        initialize(Promotion.Orientation.PORTRAIT);
        initialize(Promotion.Orientation.PORTRAIT);
        assertEquals(1, server.received("/core/v1/config/PROMOTION_CHANNEL").size());
        assertEquals(2, server.received("/promotion-channel/v3.1/config").size());
    }

    @Test
    public void showErrors() throws Exception {
        // show before initialize fails with invalid parameters, and so does an empty trigger after
        // it.
        PromotionManager.sharedInstance().show("stage_clear", callback);
        assertEquals("ON_ERROR " + PromotionCallbackError.STATUS_ERROR_INVALID_PARAMETERS, nextEvent());

        initialize(Promotion.Orientation.PORTRAIT);
        PromotionManager.sharedInstance().show("", callback);
        assertEquals("ON_ERROR " + PromotionCallbackError.STATUS_ERROR_INVALID_PARAMETERS, nextEvent());

        // A trigger the server holds no promotion for is reported as not found.
        PromotionManager.sharedInstance().show("unknown", callback);
        assertEquals("ON_ERROR " + PromotionCallbackError.STATUS_ERROR_TRIGGER_NOT_FOUND, nextEvent());

        // A 500 answer from inspect maps to SERVER_FAILED; once the server is stopped, the failed
        // connection maps to the network error instead, and no screen is started on either path.
        server.answer(INSPECT, 500, null, "{}");
        PromotionManager.sharedInstance().show("stage_clear", callback);
        assertEquals("ON_ERROR " + PromotionCallbackError.STATUS_ERROR_SERVER_FAILED, nextEvent());

        server.stop();
        PromotionManager.sharedInstance().show("stage_clear", callback);
        assertEquals("ON_ERROR " + PromotionCallbackError.STATUS_ERROR_UNAVAILABE_NETWORK_CONNECTION, nextEvent());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aPromotionHiddenTodayIsNotShownUntilTomorrow() throws Exception {
        initialize(Promotion.Orientation.PORTRAIT);
        PromotionManager.sharedInstance().show("stage_clear", callback);
        ActivityController<PromotionWebView> screen = StandIns.startedScreen(app);
        ((CheckBox) screen.get().findViewById(StandIns.id(app, "promotion_checkbox"))).setChecked(true);
        screen.pause().stop().destroy();
        assertEquals("ON_WEBVIEW_SHOWN 1001", nextEvent());
        assertEquals("ON_WEBVIEW_DISMISSED 1002", nextEvent());

        // While it is hidden, the trigger is reported just like an unknown one.
        PromotionManager.sharedInstance().show("stage_clear", callback);
        assertEquals("ON_ERROR " + PromotionCallbackError.STATUS_ERROR_TRIGGER_NOT_FOUND, nextEvent());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Setting lastAccessTimestamp on every webview row back by 24 × 3600 × 1000 = 86,400,000
        // ms, written as a decimal string, lets the hide expire, and show opens the screen again.
        ContentValues yesterday = new ContentValues();
        yesterday.put("lastAccessTimestamp", Long.toString(System.currentTimeMillis() - 24 * 3600 * 1000L));
        new PromotionDBOpenHelper(app).getWritableDatabase().update("webview", yesterday, null, null);
        PromotionManager.sharedInstance().show("stage_clear", callback);
        StandIns.startedScreen(app);
        assertEquals("ON_WEBVIEW_SHOWN 1001", nextEvent());
    }
}
