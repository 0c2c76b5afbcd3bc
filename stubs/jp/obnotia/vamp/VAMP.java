// Stand-in for the VAMP ad SDK (the SDK can't be had). It keeps what it is told (settings,
// targeting, frequency caps) and answers from it; load makes an ad ready and show plays it, each
// reporting to the listeners at once. Every call is kept in `calls`, with whether it ran on the UI
// thread.
package jp.obnotia.vamp;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VAMP {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private static final String AD_NETWORK = "StandIn";
    private static final List<String> EU = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI",
            "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE");

    private static int mediationTimeout;
    private static VAMPTargeting targeting;
    private static boolean testMode;
    private static boolean debugMode;
    private static boolean childDirected;
    private static VAMPPrivacySettings.ConsentStatus userConsent = VAMPPrivacySettings.ConsentStatus.UNKNOWN;
    private static VAMPPrivacySettings.UnderAgeOfConsent underAgeOfConsent = VAMPPrivacySettings.UnderAgeOfConsent.UNKNOWN;
    /** placementId -> {impression limit, time limit (minutes), impressions, first impression (ms)} */
    private static final Map<String, long[]> caps = new HashMap<>();

    private final String placementId;
    private VAMPListener listener;
    private AdvancedListener advancedListener;
    private boolean ready;

    private VAMP(String placementId) {
        this.placementId = placementId;
    }

    static void record(String call) {
        calls.add(call + (Looper.myLooper() == Looper.getMainLooper() ? " on UI thread" : " off UI thread"));
    }

    /**
     * The activity argument is ignored in this stub and no SDK work starts here; the VAMP SDK uses
     * the activity it is given when it shows the ad.
     */
    public static VAMP getVampInstance(Activity activity, String placementId) {
        record("getVampInstance(" + placementId + ")");
        return new VAMP(placementId);
    }

    public void setVAMPListener(VAMPListener listener) {
        this.listener = listener;
    }

    public void setAdvancedListener(AdvancedListener advancedListener) {
        this.advancedListener = advancedListener;
    }

    public void preload() {
        record("preload(" + placementId + ")");
        load();
    }

    /**
     * This stub answers at once, calling the listeners on the calling thread before load returns,
     * whereas the VAMP SDK fetches an ad over the network and reports the result later.
     */
    public void load() {
        record("load(" + placementId + ")");
        if (advancedListener != null) {
            advancedListener.onLoadStart(placementId, AD_NETWORK);
        }
        if (isFrequencyCapped(placementId)) {
            listener.onFailedToLoad(VAMPError.FREQUENCY_CAPPED, placementId);
            return;
        }
        ready = true;
        if (advancedListener != null) {
            advancedListener.onLoadResult(placementId, true, AD_NETWORK, "loaded");
        }
        listener.onReceive(placementId, AD_NETWORK);
    }

    public boolean isReady() {
        record("isReady(" + placementId + ")");
        return ready;
    }

    /**
     * In this stub show plays nothing: it calls onComplete and then onClose at once, before show
     * returns, whereas the VAMP SDK plays the ad on screen and reports these events only after it
     * has been watched and closed.
     */
    public void show() {
        record("show(" + placementId + ")");
        if (!ready) {
            listener.onFailedToShow(VAMPError.NOT_LOADED_AD, placementId);
            return;
        }
        ready = false;
        long[] cap = caps.get(placementId);
        if (cap != null) {
            if (cap[2]++ == 0) {
                cap[3] = System.currentTimeMillis();
            }
        }
        listener.onComplete(placementId, AD_NETWORK);
        listener.onClose(placementId, AD_NETWORK);
    }

    public static String SDKVersion() {
        return "v1.0.0";
    }

    public static int SupportedOSVersion() {
        return 16;
    }

    public static boolean isSupportedOSVersion() {
        return Build.VERSION.SDK_INT >= SupportedOSVersion();
    }

    public static void getCountryCode(Activity activity, VAMPGetCountryCodeListener listener) {
        record("getCountryCode()");
        listener.onCountryCode(activity.getResources().getConfiguration().getLocales().get(0).getCountry());
    }

    public static void isEUAccess(Activity activity, VAMPPrivacySettings.UserConsentListener listener) {
        record("isEUAccess()");
        Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
        listener.onRequired(EU.contains(locale.getCountry()));
    }

    public static void setMediationTimeout(int ms) {
        mediationTimeout = ms;
    }

    public static int getMediationTimeout() {
        return mediationTimeout;
    }

    public static void setTargeting(VAMPTargeting value) {
        targeting = value;
    }

    public static VAMPTargeting getTargeting() {
        return targeting;
    }

    public static void setTestMode(boolean value) {
        testMode = value;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static void setDebugMode(boolean value) {
        debugMode = value;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setChildDirected(boolean value) {
        childDirected = value;
    }

    public static boolean isChildDirected() {
        return childDirected;
    }

    public static void setUserConsent(VAMPPrivacySettings.ConsentStatus value) {
        userConsent = value;
    }

    public static VAMPPrivacySettings.ConsentStatus getUserConsent() {
        return userConsent;
    }

    public static void setUnderAgeOfConsent(VAMPPrivacySettings.UnderAgeOfConsent value) {
        underAgeOfConsent = value;
    }

    public static VAMPPrivacySettings.UnderAgeOfConsent getUnderAgeOfConsent() {
        return underAgeOfConsent;
    }

    /** At most `impressions` shows of the placement within `minutes` of its first show. */
    public static void setFrequencyCap(String placementId, int impressions, int minutes) {
        caps.put(placementId, new long[] {impressions, minutes, 0, 0});
    }

    public static void resetFrequencyCap(Activity activity, String placementId) {
        record("resetFrequencyCap(" + placementId + ")");
        long[] cap = caps.get(placementId);
        if (cap != null) {
            cap[2] = 0;
        }
    }

    public static void resetFrequencyCapAll(Activity activity) {
        record("resetFrequencyCapAll()");
        for (long[] cap : caps.values()) {
            cap[2] = 0;
        }
    }

    public static void clearFrequencyCap(String placementId) {
        caps.remove(placementId);
    }

    public static VAMPFrequencyCappedStatus getFrequencyCappedStatus(String placementId) {
        long[] cap = caps.get(placementId);
        if (cap == null) {
            return new VAMPFrequencyCappedStatus(false, 0, 0, 0, 0);
        }
        long windowEnd = cap[3] + cap[1] * 60000L;
        if (cap[2] > 0 && System.currentTimeMillis() >= windowEnd) {
            cap[2] = 0;
        }
        boolean capped = cap[2] >= cap[0];
        int remaining = capped ? (int) ((windowEnd - System.currentTimeMillis()) / 1000) : 0;
        return new VAMPFrequencyCappedStatus(capped, (int) cap[2], (int) cap[0], (int) cap[1], remaining);
    }

    public static boolean isFrequencyCapped(String placementId) {
        return getFrequencyCappedStatus(placementId).isCapped();
    }
}
