/*
 * Passes each native ad flex event unchanged to its native counterpart: every method sends the app
 * id, adding the error type on a prepare failure and the ad network key when playback starts.
 * Nothing is stored or checked, so each event reaches native code on the thread that called it.
 */
package jp.tjkapp.adfurikun.movienativeadflex.cocos2dx;

/**
 * Hands each native ad flex ad event to the game's native (C++) side.
 */
@SuppressWarnings("JniMissingFunction")
public class AdfurikunNativeAdFlexActivityBridge {
    public static void onPrepareSuccess(String appId) {
        nativeOnPrepareSuccess(appId);
    }

    public static void onPrepareFailure(String appId, int errorType) {
        nativeOnPrepareFailure(appId, errorType);
    }

    public static void onStartPlaying(String appId, String adnetworkKey) {
        nativeOnStartPlaying(appId, adnetworkKey);
    }

    public static void onFinishedPlaying(String appId) {
        nativeOnFinishedPlaying(appId);
    }

    public static void onFailedPlaying(String appId) {
        nativeOnFailedPlaying(appId);
    }

    public static void onAdClose(String appId) {
        nativeOnAdClose(appId);
    }

    /**
     * Bound through JNI to functions in the game's native library; calling one before that library
     * is loaded throws UnsatisfiedLinkError.
     */
    private static native void nativeOnPrepareSuccess(String appId);
    private static native void nativeOnPrepareFailure(String appId, int errorType);
    private static native void nativeOnStartPlaying(String appId, String adnetworkKey);
    private static native void nativeOnFinishedPlaying(String appId);
    private static native void nativeOnFailedPlaying(String appId);
    private static native void nativeOnAdClose(String appId);
}
