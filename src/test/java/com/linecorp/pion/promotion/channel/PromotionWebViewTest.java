/*
 * Tests the PromotionWebView screen once show has opened it: its layout for each frame type and
 * orientation, its buttons and back key, the "Don't show today" checkbox, the PIONPRM_ANDROID
 * JavaScript bridge, JavaScript dialogs, link routing, load errors and custom layout
 * configuration. open is the shared step: it closes any screen a test opened before, adds an IMAGE
 * promotion under a new trigger and shows it, so each call has its own promotion id, "P-" plus the
 * trigger. Links leaving the app are read back through ShadowTaskStackBuilder, and log posts to
 * the server through neloBodies.
 */
package com.linecorp.pion.promotion.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.constraint.solver.widgets.ConstraintWidget;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.PromotionManager;
import com.linecorp.pion.promotion.PromotionTestBase;
import com.linecorp.pion.promotion.Statics;
import com.linecorp.pion.promotion.exception.ConfigurationException;
import com.linecorp.pion.promotion.ui.CustomConstraintLayout;
import com.linecorp.pion.promotion.util.LayoutConfigurationManager;
import com.linecorp.pion.promotion.database.DBManager;
import com.linecorp.pion.promotion.database.PromotionDBOpenHelper;
import com.linecorp.pion.promotion.model.Trigger;
import com.linecorp.pion.promotion.ui.LandscapeCustomConstraintLayout;
import com.linecorp.pion.promotion.ui.WebViewFrameLayout;
import com.linecorp.pion.promotion.util.PionPRWebUIEventHandlerManager;
import com.linecorp.pion.promotion.util.PromotionCache;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import example.StandIns;
import standin.PromotionStandInServer;

/**
 * Activities launched through a task stack are caught by this shadow, and next() returns their
 * targets as strings.
 */
@Config(shadows = ShadowTaskStackBuilder.class)
public class PromotionWebViewTest extends PromotionTestBase {
    /**
     * Both fields are replaced by each open, so they always refer to the newest screen.
     */
    private ActivityController<PromotionWebView> screen;
    private WebView webView;

    private void open(String trigger, String frameType) throws Exception {
        // Finishing the earlier screen first keeps one screen open at a time and consumes its
        // dismissal, so the next event is this screen's ON_WEBVIEW_SHOWN.
        if (screen != null) {
            screen.get().finish();
            screen.pause().stop().destroy();
            assertEquals("ON_WEBVIEW_DISMISSED 1002", nextEvent());
        }
        // frameType may be an empty string, and it is stored as given.
        server.addPromotion(trigger, new JSONObject().put("promotionId", "P-" + trigger).put("type", "IMAGE").put("frameType", frameType));
        PromotionManager.sharedInstance().show(trigger, callback);
        screen = StandIns.startedScreen(app);
        assertEquals("ON_WEBVIEW_SHOWN 1001", nextEvent());
        webView = view("promotion_webview");
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(String name) {
        // The cast is unchecked, so a wrong view type fails only where the caller uses it; a name
        // missing from the layout gives null.
        return (T) screen.get().findViewById(StandIns.id(app, name));
    }

    private String neloBodies() throws Exception {
        // Waits for at least one post to the server's root path, then joins the "body" field of
        // every post, one per line; callers test with contains, so the number and order of posts
        // do not matter.
        StandIns.waitFor(() -> !server.received("/").isEmpty());
        StringBuilder bodies = new StringBuilder();
        for (PromotionStandInServer.Request request : server.received("/")) {
            bodies.append(new JSONObject(request.body).getString("body")).append('\n');
        }
        return bodies.toString();
    }

    @Test
    public void opensForEachFrameTypeAndOrientation() throws Exception {
        for (Promotion.Orientation orientation : Promotion.Orientation.values()) {
            boolean landscape = orientation == Promotion.Orientation.LANDSCAPE;
            // Qualifiers give a 360×640 dp portrait or 640×360 dp landscape screen at xxhdpi, and
            // they are set before initialize and before every open in that orientation.
            RuntimeEnvironment.setQualifiers(landscape ? "w640dp-h360dp-land-xxhdpi" : "w360dp-h640dp-xxhdpi");
            initialize(orientation);
            for (Promotion.FrameType frameType : Promotion.FrameType.values()) {
                // Joining frame type and orientation gives every pair its own trigger and
                // promotion, which the loaded URL is checked for at the end of the loop.
                open(frameType + "_" + orientation, frameType.toString());
                assertEquals(landscape, view("promotion_frame") instanceof LandscapeCustomConstraintLayout);
                // Only FULL_BOARD marks the frame layout as a full board.
                assertEquals(frameType == Promotion.FrameType.FULL_BOARD, ((WebViewFrameLayout) view("promotion_webview_framelayout")).isFullBoard);
                for (String id : new String[] {"promotion_window", "promotion_footer", "promotion_checkbox", "promotion_btn_close", "promotion_progressBar"}) {
                    assertNotNull(frameType + " " + orientation + " " + id, view(id));
                }
                // POSTER frames have no header, while every other frame type has one.
                assertEquals(frameType != Promotion.FrameType.POSTER, view("promotion_header") != null);
                String where = frameType + " " + orientation;
                ViewGroup window = view("promotion_window");
                // At xxhdpi one dp is 3 px, so the window fills the screen: 360×640 dp becomes
                // 1080×1920 px, and the two are swapped in landscape.
                assertEquals(where, landscape ? 1920 : 1080, window.getWidth());
                assertEquals(where, landscape ? 1080 : 1920, window.getHeight());
                // Each part's rect is mapped into window coordinates and must lie wholly inside
                // the window; a part that is absent, such as a POSTER's header, is skipped.
                for (String id : new String[] {"promotion_header", "promotion_webview_framelayout", "promotion_btn_close", "promotion_checkbox"}) {
                    View part = view(id);
                    if (part == null) continue;
                    Rect bounds = new Rect(0, 0, part.getWidth(), part.getHeight());
                    window.offsetDescendantRectToMyCoords(part, bounds);
                    assertTrue(where + " " + id + " " + bounds, new Rect(0, 0, window.getWidth(), window.getHeight()).contains(bounds));
                }
                WebViewFrameLayout box = view("promotion_webview_framelayout");
                // The web view's constraint widget must fill the frame layout's padded inner box;
                // for example, a 1000 px wide box with 20 px padding on each side must give a 960
                // px page.
                ConstraintWidget page = box.getViewWidget(webView);
                assertEquals(where, box.getWidth() - box.getPaddingLeft() - box.getPaddingRight(), page.getWidth());
                assertEquals(where, box.getHeight() - box.getPaddingTop() - box.getPaddingBottom(), page.getHeight());
                View footer = view("promotion_footer");
                // The checkbox text is measured against the footer's background, or the frame's
                // when the footer has none, and either must be a ColorDrawable. The ratio (lighter
                // + 0.05) / (darker + 0.05) must reach 4.5; white on black gives 1.05 / 0.05 = 21.
                float text = Color.luminance(((CheckBox) view("promotion_checkbox")).getCurrentTextColor());
                float ground = Color.luminance(((ColorDrawable) (footer.getBackground() != null ? footer : view("promotion_frame")).getBackground()).getColor());
                assertTrue(where + " checkbox text contrast", (Math.max(text, ground) + 0.05f) / (Math.min(text, ground) + 0.05f) >= 4.5f);
                assertTrue(shadowOf(webView).getLastLoadedUrl().contains("promotionId=P-" + frameType + "_" + orientation));
            }
        }
    }

    @Test
    public void withoutFrameTypeTheTemplateTypeChoosesTheFrame() throws Exception {
        initialize(Promotion.Orientation.PORTRAIT);
        // With IMAGE as the template type and no frame type given, the screen opens without a
        // header.
        open("no_frame", "");
        assertNull(view("promotion_header"));
    }

    @Test
    public void buttonsAndBackKey() throws Exception {
        initialize(Promotion.Orientation.PORTRAIT);
        open("buttons", "BOARD");
        // While the page has history, both the back button and the back key go back in the page,
        // so goBack runs twice and the screen stays open.
        shadowOf(webView).setCanGoBack(true);
        view("promotion_btn_back").performClick();
        screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        assertFalse(screen.get().isFinishing());

        // The row is marked hidden first; a back key with no page history must then store
        // Trigger.SHOW for that trigger and promotion id.
        DBManager.getInstance().updateWebViewHide("buttons", "P-buttons", 1);
        shadowOf(webView).setCanGoBack(false);
        screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Integer.valueOf(Trigger.SHOW), DBManager.getInstance().selectWebViewTimestampHide("buttons", "P-buttons").getHide());

        // On a POSTER screen the close button finishes the activity.
        open("close", "POSTER");
        view("promotion_btn_close").performClick();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void dontShowTodayCheckbox() throws Exception {
        initialize(Promotion.Orientation.PORTRAIT);
        open("checked", "BOARD");
        CheckBox checkBox = view("promotion_checkbox");
        // The label is expected to start with a space.
        assertEquals(" Don't show today", checkBox.getText().toString());
        // Checking the box stores HIDE for this trigger and promotion id and finishes the screen.
        checkBox.setChecked(true);
        assertEquals(Integer.valueOf(Trigger.HIDE), DBManager.getInstance().selectWebViewTimestampHide("checked", "P-checked").getHide());
        assertTrue(screen.get().isFinishing());

        open("failing", "BOARD");
        // With the webview table dropped, the hide cannot be stored: the box is unchecked again,
        // the screen still finishes, and the failure is posted as "mCheckBox failed hide".
        new PromotionDBOpenHelper(app).getWritableDatabase().execSQL("DROP TABLE webview");
        checkBox = view("promotion_checkbox");
        checkBox.setChecked(true);
        assertFalse(checkBox.isChecked());
        assertTrue(screen.get().isFinishing());
        assertTrue(neloBodies().contains("mCheckBox failed hide"));
    }

    @Test
    public void javascriptBridgeMessages() throws Exception {
        initialize(Promotion.Orientation.PORTRAIT);
        open("bridge", "BOARD");
        // The bridge object is the one the screen registered under the name PIONPRM_ANDROID.
        PionPrmAndroidWebInterface bridge = (PionPrmAndroidWebInterface) shadowOf(webView).getJavascriptInterface("PIONPRM_ANDROID");

        // An external-link message opens its url through the task stack. Pausing and resuming,
        // then idling the main looper, runs whatever the screen does on its return before the
        // check; with closeCurrentWindow false the screen stays open.
        bridge.postMessage("{\"type\":\"external-link\",\"url\":\"game://reward\",\"fallback\":\"https://example.com\",\"options\":{\"closeCurrentWindow\":false}}");
        assertEquals("game://reward", ShadowTaskStackBuilder.next());
        screen.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(screen.get().isFinishing());
        // With empty options the screen finishes on its return.
        bridge.postMessage("{\"type\":\"external-link\",\"url\":\"game://reward\",\"options\":{}}");
        ShadowTaskStackBuilder.next();
        screen.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());

        open("bridge2", "BOARD");
        bridge = (PionPrmAndroidWebInterface) shadowOf(webView).getJavascriptInterface("PIONPRM_ANDROID");
        final PionPrmAndroidWebInterface page = bridge;
        // show-event-dialog is sent from a thread other than main, as JavaScript bridge calls
        // arrive; the dialog is looked for only after the main looper has run.
        Thread bridgeThread = new Thread(() -> {
            try {
                page.postMessage("{\"type\":\"show-event-dialog\",\"event\":\"EVT\",\"message\":\"You won\"}");
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        });
        bridgeThread.start();
        bridgeThread.join();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("You won", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // open-window starts a new screen marked isDerived, with frame POSTER and the templateId
        // taken from the url's query, here T-9; options is passed as a JSON string.
        bridge.postMessage("{\"type\":\"open-window\",\"url\":\"https://x/?templateId=T-9\",\"frame\":\"POSTER\",\"options\":\"{}\"}");
        Intent derived = shadowOf(app).getNextStartedActivity();
        assertTrue(derived.getBooleanExtra("isDerived", false));
        assertEquals("POSTER", derived.getStringExtra("frameType"));
        assertEquals("T-9", ((com.linecorp.pion.promotion.network.model.WebViewReq) derived.getBundleExtra("webviewRequestBundle").getParcelable("webviewRequest")).getTemplateId());

        // An unknown message type leaves the screen open; close-window finishes it once the main
        // looper has run.
        bridge.postMessage("{\"type\":\"unknown\"}");
        assertFalse(screen.get().isFinishing());
        bridge.postMessage("{\"type\":\"close-window\"}");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void javascriptDialogsUseTheGamesHandlerOrTheirOwnInTheUsersLanguage() throws Exception {
        initialize(Promotion.Orientation.PORTRAIT);
        open("dialogs", "BOARD");
        final boolean[] answered = new boolean[2];
        // Each result's receiver sets its flag when a dialog button answers that result.
        JsResult result = new JsResult(r -> answered[0] = true);
        JsPromptResult prompt = new JsPromptResult(r -> answered[1] = true);
        android.webkit.WebChromeClient chrome = shadowOf(webView).getWebChromeClient();

        String[][] titles = {{"ko", "알림"}, {"en", "Notice"}, {"ja", "お知らせ"}, {"fr", "通知"}};
        // The alert title follows the language code set in PromotionCache: ko, en and ja each have
        // their own, and fr is expected to get 通知.
        for (String[] title : titles) {
            PromotionCache.getInstance().setLangCode(app, title[0]);
            chrome.onJsAlert(webView, "", "hello", result);
            assertEquals(title[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
        PromotionCache.getInstance().setLangCode(app, "en");
        chrome.onJsConfirm(webView, "", "sure?", result);
        assertEquals("Confirm", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The positive button answers the JsResult only after the main looper has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(answered[0]);
        chrome.onJsPrompt(webView, "", "name?", "", prompt);
        assertEquals("Input", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(answered[1]);

        final List<String> asked = new ArrayList<>();
        // Once a handler is set, each dialog goes to it with the page's message and a code,
        // PRMWEB_0001 for alert, 0002 for confirm and 0003 for prompt, and the screen shows the
        // Dialog it returns.
        PionPRWebUIEventHandlerManager.setHandler(new WebUIEventHandler() {
            private Dialog dialog(Context context, String message, String code) {
                asked.add(code + " " + message);
                return new AlertDialog.Builder(context).setTitle("game").create();
            }

            @Override
            public Dialog dialogAlert(Context context, String message, String code, JsResult jsResult) {
                return dialog(context, message, code);
            }

            @Override
            public Dialog dialogConfirm(Context context, String message, String code, JsResult jsResult) {
                return dialog(context, message, code);
            }

            @Override
            public Dialog dialogPrompt(Context context, String message, String code, JsPromptResult jsPromptResult) {
                return dialog(context, message, code);
            }
        });
        open("game_dialogs", "BOARD");
        // open made a new web view, so its chrome client is fetched again.
        chrome = shadowOf(webView).getWebChromeClient();
        chrome.onJsAlert(webView, "", "a", result);
        chrome.onJsConfirm(webView, "", "c", result);
        chrome.onJsPrompt(webView, "", "p", "", prompt);
        assertEquals("[PRMWEB_0001 a, PRMWEB_0002 c, PRMWEB_0003 p]", asked.toString());
        assertEquals("game", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void linksAreRoutedBySchemeAndHost() throws Exception {
        initialize(Promotion.Orientation.PORTRAIT);
        open("links", "BOARD");
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A true result means the web view does not load the URL itself. The applink host opens
        // its percent-decoded androidScheme through the task stack, link and videolink start an
        // activity with the decoded url as data, templatelink starts a screen for its templateId,
        // and market: URLs go through the task stack.
        assertTrue(client.shouldOverrideUrlLoading(webView, "line3rdp://applink?androidScheme=game%3A%2F%2Fshop&closeCurrentWindow=false"));
        assertEquals("game://shop", ShadowTaskStackBuilder.next());
        assertTrue(client.shouldOverrideUrlLoading(webView, "line3rdp://link?url=https%3A%2F%2Fexample.com%2Fnews"));
        assertEquals("https://example.com/news", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "line3rdp://templatelink?channel=webview&templateId=T-2&frameType=POSTER"));
        assertEquals("T-2", ((com.linecorp.pion.promotion.network.model.WebViewReq) shadowOf(app).getNextStartedActivity()
                .getBundleExtra("webviewRequestBundle").getParcelable("webviewRequest")).getTemplateId());
        assertTrue(client.shouldOverrideUrlLoading(webView, "line3rdp://videolink?url=https%3A%2F%2Fexample.com%2Fv.mp4"));
        assertEquals("https://example.com/v.mp4", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=game"));
        assertEquals("market://details?id=game", ShadowTaskStackBuilder.next());

        // The first request for an https URL returns false and the web view loads it; asking for
        // the same URL again returns true and is posted as ignored.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/page"));
        assertEquals("https://example.com/page", shadowOf(webView).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/page"));
        assertTrue(neloBodies().contains("shouldOverrideUrlLoading ignored https://example.com/page"));

        shadowOf(webView).setCanGoBack(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "line3rdp://close"));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void sslErrorsAreCancelledAndLoadErrorsLogged() throws Exception {
        initialize(Promotion.Orientation.PORTRAIT);
        open("errors", "BOARD");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        final boolean[] cancelled = new boolean[1];
        // An SSL error is cancelled rather than allowed to proceed, even when the SslError
        // argument is null.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        // A load error is posted as "onReceivedError" followed by its code, description and URL.
        client.onReceivedError(webView, -2, "host lookup", "https://example.com/missing");
        assertTrue(neloBodies().contains("onReceivedError -2, host lookup, https://example.com/missing"));

        // When the page finishes loading, the frame is shown and the progress bar is removed.
        client.onPageFinished(webView, "https://example.com/");
        assertEquals(View.VISIBLE, view("promotion_frame").getVisibility());
        assertEquals(View.GONE, view("promotion_progressBar").getVisibility());
    }

    @Test
    public void customConfigurationStylesTheScreenAndABadOneKeepsTheDefaults() throws Exception {
        initialize(Promotion.Orientation.PORTRAIT);
        LayoutConfigurationManager config = LayoutConfigurationManager.sharedInstance();
        // Each bad config throws ConfigurationException: malformed JSON, an unknown color name, a
        // missing drawable, and a config without POSTER. initConfig then brings back the default
        // BOARD header color #333333.
        String[] bad = {"{not json", "{\"BOARD\":{\"header\":{\"backgroundColor\":\"blurple\"}},\"POSTER\":{}}",
                "{\"BOARD\":{\"backButton\":{\"image\":\"no_such_drawable\"}},\"POSTER\":{}}", "{\"BOARD\":{}}"};
        for (String json : bad) {
            try {
                config.loadJsonFromCustom(app, json);
                fail(json);
            } catch (ConfigurationException expected) {
                config.initConfig(app);
                assertEquals(json, "#333333", config.getLayoutConfigure().getLayout(Promotion.FrameType.BOARD).getHeader().getBackgroundColor());
            }
        }
        try {
            // An asset file that does not exist also throws ConfigurationException.
            config.loadJsonFromAssetFile(app, "missing.json");
            fail();
        } catch (ConfigurationException expected) {
        }

        // Sizes in the config are dp and come out as (int)(dp × density) px, for example a height
        // of 50 gives 150 px at density 3; six-digit colors get full alpha, so #123456 reads back
        // as 0xFF123456.
        config.loadJsonFromCustom(app, "{\"BOARD\":{\"header\":{\"backgroundColor\":\"#123456\",\"height\":50},"
                + "\"titleLabel\":{\"textColor\":\"#00FF00\",\"textStyle\":\"bold\"},\"closeButton\":{\"marginRight\":10},"
                + "\"root\":{\"paddingLeft\":6,\"cornerRadius\":12,\"border\":2,\"borderColor\":\"#FF0000\"}},\"POSTER\":{}}");
        open("styled", "BOARD");
        float density = app.getResources().getDisplayMetrics().density;
        View header = view("promotion_header");
        assertEquals(0xFF123456, ((ColorDrawable) header.getBackground()).getColor());
        assertEquals((int) (50 * density), header.getLayoutParams().height);
        TextView title = view("promotion_header_text");
        assertEquals(0xFF00FF00, title.getCurrentTextColor());
        assertEquals(android.graphics.Typeface.defaultFromStyle(android.graphics.Typeface.BOLD), title.getTypeface());
        assertEquals((int) (10 * density), ((ViewGroup.MarginLayoutParams) view("promotion_btn_close").getLayoutParams()).rightMargin);
        assertEquals((int) (6 * density), view("promotion_frame").getPaddingLeft());
        // The corner radius and border size have no getters, so they are read from the layout's
        // fields.
        assertEquals((int) (12 * density), Statics.get(CustomConstraintLayout.class, view("promotion_frame"), "cornerRadius"));
        assertEquals((int) (2 * density), Statics.get(CustomConstraintLayout.class, view("promotion_frame"), "borderSize"));
        assertNotNull(view("promotion_btn_back").getBackground());

        // Writing the field directly skips the check in loadJsonFromCustom; with POSTER missing,
        // the next screen finishes as soon as it opens.
        Statics.set(LayoutConfigurationManager.class, config, "customConfig", new JSONObject("{\"BOARD\":{}}"));
        open("unstyled", "BOARD");
        assertTrue(screen.get().isFinishing());
    }
}
