/*
 * Replaces the native methods of four classes with Robolectric shadows that record each call
 * instead of entering native code. Every shadow method passes through record, which appends one
 * string to the shared events list: the event name, its arguments in Arrays.toString form, and the
 * name of the calling thread. A test can therefore check both what reached the native side and on
 * which thread it arrived. The three bridge shadows share BridgeNatives.event, which puts a bridge
 * label in front of the event name. The shadows take effect only when a test's @Config names them
 * and instruments their packages.
 */
package example;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the game's native (C++) side under Robolectric: each native method of the
 * plug-ins is shadowed and keeps the event it is handed, with its values and the thread it came on.
 * Use with @Config(shadows = ..., instrumentedPackages = {"jp.obnotia.vampcocos2dx", "jp.tjkapp.adfurikun"}).
 */
public class NativeShadows {
    /**
     * Shared by all the shadows and by the tests that read it. It is synchronized because events
     * can arrive from a game thread such as GLThread while the test thread polls its size. Nothing
     * here clears it, so events pile up over a whole run.
     */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    static void record(String event, Object... values) {
        // For example, record("callExpired", "app-1") called on a thread named GLThread adds
        // "callExpired[app-1] on GLThread".
        events.add(event + Arrays.toString(values) + " on " + Thread.currentThread().getName());
    }

    /**
     * The target is named by className with isInAndroidSdk false, so Robolectric can shadow a
     * class that is outside the Android SDK and is not compiled against here.
     */
    @Implements(className = "jp.obnotia.vampcocos2dx.VAMPWrapper", isInAndroidSdk = false)
    public static class VAMPWrapperNatives {
        /**
         * Instance methods here shadow the wrapper's instance natives, and the two static methods
         * further down shadow its static natives. Robolectric matches a shadow method to its
         * target by signature, so name, parameters and static-ness must stay the same.
         */
        @Implementation
        protected void callLoadResult(String appId, boolean ready, String adNetworkKey, String adType) {
            // Booleans and ints are boxed into the varargs, so ready shows as true or false in the
            // recorded text.
            record("callLoadResult", appId, ready, adNetworkKey, adType);
        }

        @Implementation
        protected void callLoadStart(String appId, String adNetworkKey) {
            record("callLoadStart", appId, adNetworkKey);
        }

        @Implementation
        protected void callFailedToLoad(String appId, int errorCode) {
            // errorCode is recorded as its number, for example "callFailedToLoad[app-1, 3] on
            // GLThread".
            record("callFailedToLoad", appId, errorCode);
        }

        @Implementation
        protected void callReceive(String appId, String adNetworkKey) {
            record("callReceive", appId, adNetworkKey);
        }

        @Implementation
        protected void callFailedToShow(String appId, int errorCode) {
            record("callFailedToShow", appId, errorCode);
        }

        @Implementation
        protected void callExpired(String appId) {
            record("callExpired", appId);
        }

        @Implementation
        protected void callClose(String appId, String adNetworkKey) {
            record("callClose", appId, adNetworkKey);
        }

        @Implementation
        protected void callComplete(String appId, String adNetworkKey) {
            record("callComplete", appId, adNetworkKey);
        }

        /**
         * Static, like the native it replaces; the country code passed in is recorded as given.
         */
        @Implementation
        protected static void callGetCountryCode(String code) {
            record("callGetCountryCode", code);
        }

        @Implementation
        protected static void callUserConsentRequired(boolean b) {
            record("callUserConsentRequired", b);
        }
    }

    /** The six native calls of an Adfurikun bridge, kept under the bridge's name. */
    abstract static class BridgeNatives {
        /**
         * Records under "bridge.event"; for example, event("Reward", "onAdClose", "app-1") on a
         * thread named GLThread adds "Reward.onAdClose[app-1] on GLThread".
         */
        static void event(String bridge, String event, Object... values) {
            record(bridge + "." + event, values);
        }
    }

    /**
     * Each of the six methods is static, matching the bridge's static natives, and passes the
     * label Reward so that events from the three bridges stay apart in the one shared list.
     */
    @Implements(className = "jp.tjkapp.adfurikun.moviereward.cocos2dx.AdfurikunRewardActivityBridge", isInAndroidSdk = false)
    public static class RewardNatives extends BridgeNatives {
        @Implementation protected static void nativeOnPrepareSuccess(String appId) { event("Reward", "onPrepareSuccess", appId); }
        /**
         * errorType is boxed and printed as a number after the app id.
         */
        @Implementation protected static void nativeOnPrepareFailure(String appId, int errorType) { event("Reward", "onPrepareFailure", appId, errorType); }
        /**
         * key is the second recorded value, after appId.
         */
        @Implementation protected static void nativeOnStartPlaying(String appId, String key) { event("Reward", "onStartPlaying", appId, key); }
        @Implementation protected static void nativeOnFinishedPlaying(String appId) { event("Reward", "onFinishedPlaying", appId); }
        @Implementation protected static void nativeOnFailedPlaying(String appId) { event("Reward", "onFailedPlaying", appId); }
        @Implementation protected static void nativeOnAdClose(String appId) { event("Reward", "onAdClose", appId); }
    }

    /**
     * The same six events as RewardNatives, under the label Interstitial.
     */
    @Implements(className = "jp.tjkapp.adfurikun.movieinterstitial.cocos2dx.AdfurikunInterstitialActivityBridge", isInAndroidSdk = false)
    public static class InterstitialNatives extends BridgeNatives {
        @Implementation protected static void nativeOnPrepareSuccess(String appId) { event("Interstitial", "onPrepareSuccess", appId); }
        @Implementation protected static void nativeOnPrepareFailure(String appId, int errorType) { event("Interstitial", "onPrepareFailure", appId, errorType); }
        @Implementation protected static void nativeOnStartPlaying(String appId, String key) { event("Interstitial", "onStartPlaying", appId, key); }
        @Implementation protected static void nativeOnFinishedPlaying(String appId) { event("Interstitial", "onFinishedPlaying", appId); }
        @Implementation protected static void nativeOnFailedPlaying(String appId) { event("Interstitial", "onFailedPlaying", appId); }
        @Implementation protected static void nativeOnAdClose(String appId) { event("Interstitial", "onAdClose", appId); }
    }

    /**
     * The same six events again, under the label NativeAdFlex.
     */
    @Implements(className = "jp.tjkapp.adfurikun.movienativeadflex.cocos2dx.AdfurikunNativeAdFlexActivityBridge", isInAndroidSdk = false)
    public static class NativeAdFlexNatives extends BridgeNatives {
        @Implementation protected static void nativeOnPrepareSuccess(String appId) { event("NativeAdFlex", "onPrepareSuccess", appId); }
        @Implementation protected static void nativeOnPrepareFailure(String appId, int errorType) { event("NativeAdFlex", "onPrepareFailure", appId, errorType); }
        @Implementation protected static void nativeOnStartPlaying(String appId, String key) { event("NativeAdFlex", "onStartPlaying", appId, key); }
        @Implementation protected static void nativeOnFinishedPlaying(String appId) { event("NativeAdFlex", "onFinishedPlaying", appId); }
        @Implementation protected static void nativeOnFailedPlaying(String appId) { event("NativeAdFlex", "onFailedPlaying", appId); }
        @Implementation protected static void nativeOnAdClose(String appId) { event("NativeAdFlex", "onAdClose", appId); }
    }
}
