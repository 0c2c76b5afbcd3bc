/*
 * Bridges a Cocos2d-x game to the VAMP ad SDK. The native side creates one wrapper per ad unit
 * through newVAMP, then drives it with static calls that take the wrapper back. SDK callbacks flow
 * the other way, through the two listener fields into the native call* methods. Each call that
 * touches the SDK instance or needs a context requires the static activity to be set first.
 * Without it, the call only logs, and isReady returns false. Instance work is posted to the UI
 * thread, while global settings go straight to static SDK methods on the calling thread.
 */
package jp.obnotia.vampcocos2dx;

import android.app.Activity;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.obnotia.vamp.AdvancedListener;
import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPConfiguration;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.VAMPFrequencyCappedStatus;
import jp.obnotia.vamp.VAMPGetCountryCodeListener;
import jp.obnotia.vamp.VAMPListener;
import jp.obnotia.vamp.VAMPPrivacySettings;
import jp.obnotia.vamp.VAMPTargeting;
import jp.obnotia.vampcocos2dx.a.BlockingResult;
import jp.obnotia.vampcocos2dx.a.Logger;

@SuppressWarnings("JniMissingFunction")
class VAMPWrapper {
    /**
     * SDK instance for this wrapper's ad unit; it stays null until the runnable posted by the
     * constructor has run on the UI thread.
     */
    private VAMP vamp;
    /**
     * Shared by all wrappers and set from outside this class. Every UI-thread post and every
     * context-taking SDK call goes through it, so it must be non-null before newVAMP, or the SDK
     * instance is never created.
     */
    static Activity activity = null;

    /**
     * Creation is posted to the UI thread, so the constructor returns before the SDK instance
     * exists. The listener fields get their values from their initializers before this body runs,
     * so the posted code registers non-null listeners.
     */
    private VAMPWrapper(final String appId) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vamp = VAMP.getVampInstance(activity, appId);
                    vamp.setVAMPListener(vampListener);
                    vamp.setAdvancedListener(advancedListener);
                }
            });
        } else {
            Logger.log("VAMPCocos2dx.init(activity) is not called yet.");
        }
    }

    /**
     * Returns true only when the target version and the SDK version, with one leading "v" stripped
     * from the SDK version, both have exactly three dot-separated parts that match as strings. For
     * example, target "3.0.2" against SDK "v3.0.2" gives true. "3.0" fails the length check, and
     * "3.0.02" fails the string compare.
     */
    private static boolean checkSdkVersion(String targetVersion) {
        // split takes a regular expression, so the dot is escaped to match a literal period.
        String[] sp = targetVersion.split("\\.");
        String versionString = VAMP.SDKVersion().startsWith("v")
                ? VAMP.SDKVersion().substring(1) : VAMP.SDKVersion();
        String[] sdkVer = versionString.split("\\.");

        if (sp.length != sdkVer.length || sp.length != 3) {
            return false;
        }

        return !(!sp[0].equals(sdkVer[0]) || !sp[1].equals(sdkVer[1])
                || !sp[2].equals(sdkVer[2]));
    }

    public static VAMPWrapper newVAMP(String appId, String targetVersion) {
        // A mismatch only logs a warning; the wrapper is still built and returned.
        if (!checkSdkVersion(targetVersion)) {
            Log.w(Logger.TAG, "[WARNING] VAMPCocos2dx plugin requires VAMP SDK ver."
                    + targetVersion);
        }

        return new VAMPWrapper(appId);
    }

    @SuppressWarnings("unused")
    public static void deleteVAMP(VAMPWrapper vamp) {
        // do nothing
    }

    public static void preload(final VAMPWrapper vamp) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vamp.vamp.preload();
                }
            });
        } else {
            Logger.log("VAMPCocos2dx.init(activity) is not called yet.");
        }
    }

    /**
     * Hands the readiness query to the UI thread, then blocks the caller on the BlockingResult
     * until the runnable has stored its answer, and returns that answer.
     */
    public static boolean isReady(final VAMPWrapper vamp) {
        if (activity != null) {
            final BlockingResult result = new BlockingResult();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    result.set(vamp.vamp.isReady());
                }
            });

            // Waits until the UI thread has stored the result
            result.await();

            return result.get();
        } else {
            Logger.log("VAMPCocos2dx.init(activity) is not called yet.");
            return false;
        }
    }

    public static void show(final VAMPWrapper vamp) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vamp.vamp.show();
                }
            });
        } else {
            Logger.log("VAMPCocos2dx.init(activity) is not called yet.");
        }
    }

    public static void load(final VAMPWrapper vamp) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vamp.vamp.load();
                }
            });
        } else {
            Logger.log("VAMPCocos2dx.init(activity) is not called yet.");
        }
    }

    /**
     * The result comes back asynchronously: the SDK listener passes the code to the native
     * callGetCountryCode instead of returning it.
     */
    public static void getCountryCode() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VAMP.getCountryCode(activity, new VAMPGetCountryCodeListener() {
                        @Override
                        public void onCountryCode(String code) {
                            callGetCountryCode(code);
                        }
                    });
                }
            });
        } else {
            Logger.log("VAMPCocos2dx.init(activity) is not called yet.");
        }
    }

    /**
     * Follows the same pattern as getCountryCode, reporting through callUserConsentRequired
     * whether consent is required.
     */
    public static void isEUAccess() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VAMP.isEUAccess(activity, new VAMPPrivacySettings.UserConsentListener() {
                        @Override
                        public void onRequired(boolean b) {
                            callUserConsentRequired(b);
                        }
                    });
                }
            });
        } else {
            Logger.log("VAMPCocos2dx.init(activity) is not called yet.");
        }
    }

    public static boolean isSupportedOSVersion() {
        return VAMP.isSupportedOSVersion();
    }

    public static void setMediationTimeout(int ms) {
        VAMP.setMediationTimeout(ms);
    }

    /**
     * A gender of 1 maps to male, 2 to female, and any other value to unknown. The birthday is set
     * only when year, month and day are all positive, so passing zero for any of them leaves it
     * unset.
     */
    public static void setTargeting(int gender, int y, int m, int d) {
        VAMPTargeting targeting = new VAMPTargeting();

        VAMPTargeting.Gender g;
        switch (gender) {
            case 1:
                g = VAMPTargeting.Gender.MALE;
                break;
            case 2:
                g = VAMPTargeting.Gender.FEMALE;
                break;
            default:
                g = VAMPTargeting.Gender.UNKNOWN;
                break;
        }
        targeting.setGender(g);

        if (y > 0 && m > 0 && d > 0) {
            // Calendar months start at 0, so the 1-based month is shifted: (2000, 1, 15) becomes
            // GregorianCalendar(2000, 0, 15), which is January 15.
            Calendar cal = new GregorianCalendar(y, m-1, d);
            targeting.setBirthday(cal.getTime());
        }

        VAMP.setTargeting(targeting);
    }

    public static void setTestMode(boolean isTestMode) {
        VAMP.setTestMode(isTestMode);
    }

    public static void setDebugMode(boolean isDebugMode) {
        VAMP.setDebugMode(isDebugMode);
        // Also switches this plugin's own Logger output, keeping it in step with the SDK debug
        // mode.
        Logger.debug = isDebugMode;
    }

    public static void setFrequencyCap(String placementId, int n, int t) {
        VAMP.setFrequencyCap(placementId, n, t);
    }

    /**
     * Unlike the ad calls, this runs on the calling thread and uses the activity only as a
     * context.
     */
    public static void resetFrequencyCap(String placementId) {
        if (activity != null) {
            VAMP.resetFrequencyCap(activity, placementId);
        } else {
            Logger.log("VAMPCocos2dx.init(activity) is not called yet.");
        }
    }

    public static void resetFrequencyCapAll() {
        if (activity != null) {
            VAMP.resetFrequencyCapAll(activity);
        } else {
            Logger.log("VAMPCocos2dx.init(activity) is not called yet.");
        }
    }

    public static void clearFrequencyCap(String placementId) {
        VAMP.clearFrequencyCap(placementId);
    }

    public static int[] getFrequencyCappedStatus(String placementId) {
        VAMPFrequencyCappedStatus status = VAMP.getFrequencyCappedStatus(placementId);
        // Fixed layout read by the native side. Index 0 is 1 when capped and 0 otherwise, followed
        // by impressions, impression limit, time limit and remaining time.
        return new int[] {
                status.isCapped() ? 1 : 0,
                status.getImpressions(),
                status.getImpressionLimit(),
                status.getTimeLimit(),
                status.getRemainingTime()
        };
    }

    public static boolean isFrequencyCapped(String placementId) {
        return VAMP.isFrequencyCapped(placementId);
    }

    /**
     * Writes to the shared configuration instance. A null text leaves that setting as it was,
     * while the cancellable flag is always overwritten.
     */
    public static void setConfiguration(boolean playerCancellable, String playerAlertTitleText,
                                 String playerAlertBodyText, String playerAlertCloseButtonText,
                                 String playerAlertContinueButtonText) {
        VAMPConfiguration config = VAMPConfiguration.getInstance();
        config.setPlayerCancelable(playerCancellable);
        if (playerAlertTitleText != null) {
            config.setPlayerAlertTitleText(playerAlertTitleText);
        }
        if (playerAlertBodyText != null) {
            config.setPlayerAlertBodyText(playerAlertBodyText);
        }
        if (playerAlertCloseButtonText != null) {
            config.setPlayerAlertCloseButtonText(playerAlertCloseButtonText);
        }
        if (playerAlertContinueButtonText != null) {
            config.setPlayerAlertContinueButtonText(playerAlertContinueButtonText);
        }
    }

    public static void setChildDirected(boolean isChildDirected) {
        VAMP.setChildDirected(isChildDirected);
    }

    public static boolean isChildDirected() {
        return VAMP.isChildDirected();
    }

    /**
     * 1 means accepted, 2 means denied, and any other value means unknown.
     */
    public static void setUserConsent(int consent) {
        VAMPPrivacySettings.ConsentStatus c;
        switch (consent) {
            case 1:
                c = VAMPPrivacySettings.ConsentStatus.ACCEPTED;
                break;
            case 2:
                c = VAMPPrivacySettings.ConsentStatus.DENIED;
                break;
            default:
                c = VAMPPrivacySettings.ConsentStatus.UNKNOWN;
                break;
        }

        VAMP.setUserConsent(c);
    }

    /**
     * 1 means under the age of consent, 2 means not under it, and any other value means unknown.
     */
    public static void setUnderAgeOfConsent(int tag) {
        VAMPPrivacySettings.UnderAgeOfConsent t;
        switch (tag) {
            case 1:
                t = VAMPPrivacySettings.UnderAgeOfConsent.TRUE;
                break;
            case 2:
                t = VAMPPrivacySettings.UnderAgeOfConsent.FALSE;
                break;
            default:
                t = VAMPPrivacySettings.UnderAgeOfConsent.UNKNOWN;
                break;
        }
        VAMP.setUnderAgeOfConsent(t);
    }

    public static String sdkVersion() {
        return VAMP.SDKVersion();
    }

    public static boolean isTestMode() {
        return VAMP.isTestMode();
    }

    public static boolean isDebugMode() {
        return VAMP.isDebugMode();
    }

    public static int supportedOSVersion() {
        return VAMP.SupportedOSVersion();
    }

    /**
     * Implemented in native code. The instance methods report events for this wrapper, and the two
     * static ones serve getCountryCode and isEUAccess, which have no wrapper.
     */
    private native void callLoadResult(String appId, boolean ready, String adNetworkKey,
                                       String adType);
    private native void callLoadStart(String appId, String adNetworkKey);
    private native void callFailedToLoad(String appId, int errorCode);
    private native void callReceive(String appId, String adNetworkKey);
    private native void callFailedToShow(String appId, int errorCode);
    private native void callExpired(String appId);
    private native void callClose(String appId, String adNetworkKey);
    private native void callComplete(String appId, String adNetworkKey);
    private static native void callGetCountryCode(String code);
    private static native void callUserConsentRequired(boolean b);

    /**
     * Registered with the SDK instance by the constructor; each event is forwarded unchanged to
     * its native counterpart.
     */
    private final VAMPListener vampListener = new VAMPListener() {
        @Override
        public void onClose(String appId, String adNetworkKey) {
            callClose(appId, adNetworkKey);
        }

        @Override
        public void onComplete(String appId, String adNetworkKey) {
            callComplete(appId, adNetworkKey);
        }

        @Override
        public void onExpired(String appId) {
            callExpired(appId);
        }

        @Override
        public void onFailedToLoad(VAMPError error, String appId) {
            // The error is sent as its enum ordinal, so the native side depends on the declaration
            // order of VAMPError.
            callFailedToLoad(appId, error.ordinal());
        }

        @Override
        public void onFailedToShow(VAMPError error, String appId) {
            callFailedToShow(appId, error.ordinal());
        }

        @Override
        public void onReceive(String appId, String adNetworkKey) {
            callReceive(appId, adNetworkKey);
        }
    };

    /**
     * Load-progress callbacks, forwarded to the native side in the same way as vampListener's
     * events.
     */
    private final AdvancedListener advancedListener = new AdvancedListener() {
        @Override
        public void onLoadResult(String appId, boolean ready, String adNetworkKey,
                                 String adType) {
            callLoadResult(appId, ready, adNetworkKey, adType);
        }

        @Override
        public void onLoadStart(String appId, String adNetworkKey) {
            callLoadStart(appId, adNetworkKey);
        }
    };
}
