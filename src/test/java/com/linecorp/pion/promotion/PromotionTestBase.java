/*
 * Gives each test a Robolectric application, the SDK singletons reset through Statics, and a new
 * server holding one promotion for "stage_clear"; the server is stopped after every test.
 * initialize and nextEvent are the helpers all tests use. nextEvent waits until the callback has
 * recorded an event and then removes the oldest one, so events are consumed in arrival order.
 */
package com.linecorp.pion.promotion;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.linecorp.pion.promotion.callback.PromotionCallback;
import com.linecorp.pion.promotion.data.ActivityRunnableHolder;
import com.linecorp.pion.promotion.database.DBManager;
import com.linecorp.pion.promotion.imagecache.ImageCacheManager;
import com.linecorp.pion.promotion.util.LayoutConfigurationManager;
import com.linecorp.pion.promotion.util.PionPRWebUIEventHandlerManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import example.StandIns;
import standin.PromotionStandInServer;

/**
 * Starts the stand-in servers with one promotion, for trigger "stage_clear", and gives the SDK a
 * fresh start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PromotionTestBase {
    protected Application app;
    protected PromotionStandInServer server;
    /** What the game's callback heard, as "EVENT code". */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The message argument is dropped; tests compare only the event name and code.
     */
    protected final PromotionCallback callback = (event, code, message) -> events.add(event + " " + code);

    @Before
    public void startStandIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // PromotionManager's instance survives from test to test, so it is only marked
        // uninitialized; the DBManager and ImageCacheManager instances are dropped so they are
        // built again for this test's application.
        Statics.set(PromotionManager.class, PromotionManager.sharedInstance(), "mInitialized", false);
        Statics.set(DBManager.class, null, "instance", null);
        Statics.set(ImageCacheManager.class, null, "instance", null);
        Statics.set(LayoutConfigurationManager.class, LayoutConfigurationManager.sharedInstance(), "customConfig", null);
        // The holder's first-run flag and its queued activity runnables are reset, so no work
        // queued in one test reaches the next.
        ActivityRunnableHolder holder = ActivityRunnableHolder.getInstance();
        ((AtomicBoolean) Statics.get(ActivityRunnableHolder.class, holder, "isFirst")).set(true);
        ((Stack<?>) Statics.get(ActivityRunnableHolder.class, holder, "acitivityRunnables")).clear();
        // Clearing the handler makes JavaScript dialogs use the SDK's own dialogs unless a test
        // sets one.
        PionPRWebUIEventHandlerManager.setHandler(null);
        server = StandIns.promotionServer(app);
        server.addPromotion("stage_clear", new JSONObject().put("promotionId", "P-1").put("type", "BANNER_LIST")
                .put("frameType", "BOARD").put("frame", "{\"titleText\":\"Stage clear!\"}"));
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    protected void initialize(Promotion.Orientation orientation) throws Exception {
        PromotionManager.sharedInstance().initialize(app, "app-1", Promotion.Phase.ALPHA, "user-1", "en", orientation, callback);
        // A successful initialize reports ON_INITIALIZED with code 1000 first; consuming it here
        // means a test's next nextEvent sees what came after.
        assertEquals("ON_INITIALIZED 1000", nextEvent());
    }

    protected String nextEvent() throws Exception {
        StandIns.waitFor(() -> !events.isEmpty());
        return events.remove(0);
    }
}
