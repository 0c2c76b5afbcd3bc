/*
 * Receives movie ad events from the SDK through one shared listener and relays each event to the
 * reward, interstitial and native-ad-flex bridges, in that order. Relaying happens on the
 * Cocos2d-x GL thread of the activity stored by getInstance. If no activity is stored, or it is
 * not a Cocos2dxActivity, the event is dropped. Because the instance is shared, the most recent
 * getInstance call decides which activity receives events.
 */
package jp.tjkapp.adfurikun;

import android.app.Activity;

import jp.tjkapp.adfurikun.movieinterstitial.cocos2dx.AdfurikunInterstitialActivityBridge;
import jp.tjkapp.adfurikun.movienativeadflex.cocos2dx.AdfurikunNativeAdFlexActivityBridge;
import jp.tjkapp.adfurikun.moviereward.cocos2dx.AdfurikunRewardActivityBridge;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieListener;
import jp.tjkapp.adfurikunsdk.moviereward.MovieData;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CocosMovieListener implements AdfurikunMovieListener {
    private static CocosMovieListener sInstance;
    /**
     * Overwritten on every getInstance call and read each time an event arrives, not captured when
     * the listener is registered.
     */
    private Activity mActivity;

    /**
     * Every call returns the same instance, pointed at the activity passed in, so events reach the
     * running game after its activity is recreated.
     */
    public static CocosMovieListener getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new CocosMovieListener();
        }
        sInstance.mActivity = activity;
        return sInstance;
    }

    /**
     * Each event posts a single runnable, so the three bridges are called one after another within
     * one GL-thread task.
     */
    public void onPrepareSuccess(final String appId) {
        runOnGLThread(mActivity, new Runnable() {
            public void run() {
                AdfurikunRewardActivityBridge.onPrepareSuccess(appId);
                AdfurikunInterstitialActivityBridge.onPrepareSuccess(appId);
                AdfurikunNativeAdFlexActivityBridge.onPrepareSuccess(appId);
            }
        });
    }

    /**
     * The error type is passed as its enum ordinal, so the native side depends on that enum's
     * declaration order.
     */
    public void onPrepareFailure(final String appId, final AdfurikunMovieError adfurikunMovieError) {
        runOnGLThread(mActivity, new Runnable() {
            public void run() {
                AdfurikunRewardActivityBridge.onPrepareFailure(appId, adfurikunMovieError.errorType.ordinal());
                AdfurikunInterstitialActivityBridge.onPrepareFailure(appId, adfurikunMovieError.errorType.ordinal());
                AdfurikunNativeAdFlexActivityBridge.onPrepareFailure(appId, adfurikunMovieError.errorType.ordinal());
            }
        });
    }

    /**
     * Only playback start carries the ad network key; the other playback callbacks send just the
     * app id.
     */
    public void onStartPlaying(final MovieData data) {
        runOnGLThread(mActivity, new Runnable() {
            public void run() {
                AdfurikunRewardActivityBridge.onStartPlaying(data.adfurikunAppId, data.adnetworkKey);
                AdfurikunInterstitialActivityBridge.onStartPlaying(data.adfurikunAppId, data.adnetworkKey);
                AdfurikunNativeAdFlexActivityBridge.onStartPlaying(data.adfurikunAppId, data.adnetworkKey);
            }
        });
    }

    public void onFinishedPlaying(final MovieData data) {
        runOnGLThread(mActivity, new Runnable() {
            public void run() {
                AdfurikunRewardActivityBridge.onFinishedPlaying(data.adfurikunAppId);
                AdfurikunInterstitialActivityBridge.onFinishedPlaying(data.adfurikunAppId);
                AdfurikunNativeAdFlexActivityBridge.onFinishedPlaying(data.adfurikunAppId);
            }
        });
    }

    public void onFailedPlaying(final MovieData data) {
        runOnGLThread(mActivity, new Runnable() {
            public void run() {
                AdfurikunRewardActivityBridge.onFailedPlaying(data.adfurikunAppId);
                AdfurikunInterstitialActivityBridge.onFailedPlaying(data.adfurikunAppId);
                AdfurikunNativeAdFlexActivityBridge.onFailedPlaying(data.adfurikunAppId);
            }
        });
    }

    public void onAdClose(final MovieData data) {
        runOnGLThread(mActivity, new Runnable() {
            public void run() {
                AdfurikunRewardActivityBridge.onAdClose(data.adfurikunAppId);
                AdfurikunInterstitialActivityBridge.onAdClose(data.adfurikunAppId);
                AdfurikunNativeAdFlexActivityBridge.onAdClose(data.adfurikunAppId);
            }
        });
    }

    /**
     * Drops the runnable when there is no activity or it is not a Cocos2dxActivity, since only
     * that class offers the GL-thread queue used here.
     */
    private static void runOnGLThread(Activity activity, Runnable r) {
        if (activity != null && activity instanceof Cocos2dxActivity) {
            ((Cocos2dxActivity) activity).runOnGLThread(r);
        }
    }
}
