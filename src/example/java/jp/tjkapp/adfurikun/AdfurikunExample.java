package jp.tjkapp.adfurikun;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import example.NativeShadows;
import example.StandIns;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.MovieData;

/**
 * The game's part of the Adfurikun plug-in: it registers CocosMovieListener with the SDK, and the
 * SDK's events (here played by the example) reach the native side on the GL thread.
 * Run: mvn -B test -Dtest=AdfurikunExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeShadows.RewardNatives.class, NativeShadows.InterstitialNatives.class,
        NativeShadows.NativeAdFlexNatives.class}, instrumentedPackages = "jp.tjkapp.adfurikun")
public class AdfurikunExample {
    /** What the SDK reports to the game's listener over one ad's life. */
    static void sdkEvents(CocosMovieListener listener, String appId, String adnetworkKey, AdfurikunMovieError.MovieErrorType error) {
        MovieData movie = new MovieData(appId, adnetworkKey);
        listener.onPrepareSuccess(appId);
        listener.onPrepareFailure(appId, new AdfurikunMovieError(error));
        listener.onStartPlaying(movie);
        listener.onFinishedPlaying(movie);
        listener.onFailedPlaying(movie);
        listener.onAdClose(movie);
    }

    @Test
    public void run() throws Exception {
        sdkEvents(CocosMovieListener.getInstance(Robolectric.buildActivity(Cocos2dxActivity.class).setup().get()),
                "ad-app-1", "StandInNetwork", AdfurikunMovieError.MovieErrorType.NETWORK_ERROR);
        StandIns.waitFor(() -> NativeShadows.events.size() == 18);
        System.out.println("events reaching the native side:");
        for (String event : NativeShadows.events) {
            System.out.println("  " + event);
        }
    }
}
