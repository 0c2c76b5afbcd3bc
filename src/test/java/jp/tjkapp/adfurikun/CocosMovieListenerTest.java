/*
 * Checks that CocosMovieListener passes each of the six ad SDK events that
 * AdfurikunExample.sdkEvents fires to all three native bridges, reward, interstitial and
 * native-ad-flex, on the GL thread. When the listener is created with a plain Activity, the events
 * are dropped until getInstance is given a Cocos2dxActivity. The setup clears the singleton by
 * reflection and empties the recorded events, so each test starts fresh.
 */
package jp.tjkapp.adfurikun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.linecorp.pion.promotion.Statics;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import example.NativeShadows;
import example.StandIns;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeShadows.RewardNatives.class, NativeShadows.InterstitialNatives.class,
        NativeShadows.NativeAdFlexNatives.class}, instrumentedPackages = "jp.tjkapp.adfurikun")
public class CocosMovieListenerTest {
    @Before
    public void reset() {
        // Nulling the private static sInstance makes the next getInstance build a new listener.
        Statics.set(CocosMovieListener.class, null, "sInstance", null);
        NativeShadows.events.clear();
    }

    @Test
    public void everyEventReachesTheThreeBridgesOnTheGlThread() throws Exception {
        AdfurikunExample.sdkEvents(CocosMovieListener.getInstance(Robolectric.buildActivity(Cocos2dxActivity.class).setup().get()),
                "app-1", "net-1", AdfurikunMovieError.MovieErrorType.OTHER_ERROR);
        // Six events times three bridges gives 18 recorded calls.
        StandIns.waitFor(() -> NativeShadows.events.size() == 18);
        String[] expected = {"onPrepareSuccess[app-1]", "onPrepareFailure[app-1, " + AdfurikunMovieError.MovieErrorType.OTHER_ERROR.ordinal() + "]",
                "onStartPlaying[app-1, net-1]", "onFinishedPlaying[app-1]", "onFailedPlaying[app-1]", "onAdClose[app-1]"};
        String[] bridges = {"Reward", "Interstitial", "NativeAdFlex"};
        for (int i = 0; i < 18; i++) {
            // Entry i belongs to bridge i % 3 and event i / 3; for example, i = 4 is
            // Interstitial.onPrepareFailure with the error's ordinal.
            assertEquals(bridges[i % 3] + "." + expected[i / 3] + " on GLThread", NativeShadows.events.get(i));
        }
    }

    @Test
    public void withoutACocos2dxActivityEventsAreDroppedUntilTheGameActivityAsks() throws Exception {
        AdfurikunExample.sdkEvents(CocosMovieListener.getInstance(Robolectric.buildActivity(Activity.class).setup().get()),
                "app-1", "net-1", AdfurikunMovieError.MovieErrorType.OTHER_ERROR);
        // The pause gives any events time to arrive before the test asserts that none did.
        Thread.sleep(200);
        assertTrue(NativeShadows.events.isEmpty());

        // A later getInstance with a Cocos2dxActivity makes all 18 calls get through.
        AdfurikunExample.sdkEvents(CocosMovieListener.getInstance(Robolectric.buildActivity(Cocos2dxActivity.class).setup().get()),
                "app-1", "net-1", AdfurikunMovieError.MovieErrorType.OTHER_ERROR);
        StandIns.waitFor(() -> NativeShadows.events.size() == 18);
    }
}
