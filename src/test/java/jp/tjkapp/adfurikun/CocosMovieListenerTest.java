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
import jp.tjkapp.adfurikunsdk.moviereward.MovieData;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeShadows.RewardNatives.class, NativeShadows.InterstitialNatives.class,
        NativeShadows.NativeAdFlexNatives.class}, instrumentedPackages = "jp.tjkapp.adfurikun")
public class CocosMovieListenerTest {
    @Before
    public void reset() {
        Statics.set(CocosMovieListener.class, null, "sInstance", null);
        NativeShadows.events.clear();
    }

    private static void sendEvents(CocosMovieListener listener) {
        MovieData movie = new MovieData("app-1", "net-1");
        listener.onPrepareSuccess("app-1");
        listener.onPrepareFailure("app-1", new AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.OTHER_ERROR));
        listener.onStartPlaying(movie);
        listener.onFinishedPlaying(movie);
        listener.onFailedPlaying(movie);
        listener.onAdClose(movie);
    }

    @Test
    public void everyEventReachesTheThreeBridgesOnTheGlThread() throws Exception {
        sendEvents(CocosMovieListener.getInstance(Robolectric.buildActivity(Cocos2dxActivity.class).setup().get()));
        StandIns.waitFor(() -> NativeShadows.events.size() == 18);
        String[] expected = {"onPrepareSuccess[app-1]", "onPrepareFailure[app-1, " + AdfurikunMovieError.MovieErrorType.OTHER_ERROR.ordinal() + "]",
                "onStartPlaying[app-1, net-1]", "onFinishedPlaying[app-1]", "onFailedPlaying[app-1]", "onAdClose[app-1]"};
        String[] bridges = {"Reward", "Interstitial", "NativeAdFlex"};
        for (int i = 0; i < 18; i++) {
            assertEquals(bridges[i % 3] + "." + expected[i / 3] + " on GLThread", NativeShadows.events.get(i));
        }
    }

    @Test
    public void withoutACocos2dxActivityEventsAreDropped() throws Exception {
        sendEvents(CocosMovieListener.getInstance(Robolectric.buildActivity(Activity.class).setup().get()));
        Thread.sleep(200);
        assertTrue(NativeShadows.events.isEmpty());
    }
}
