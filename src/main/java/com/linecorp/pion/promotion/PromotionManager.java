/*
 * Runs the promotion flow as one process-wide instance. initialize stores the game's settings in
 * PromotionCache, prepares the database, then chains two network steps: the VIP selector lookup,
 * skipped while its cached domain is still fresh, and the config fetch. Only a successful config
 * fetch sets mInitialized. show requires that flag, reads the advertising ID on a new thread, then
 * returns to the main looper to inspect the trigger. A returned template is recorded in the
 * database and launched as a PromotionWebView activity whose intent carries the request, the frame
 * data and a callback key; every outcome goes out through doCallback, with network failures mapped
 * to codes by fail.
 */
package com.linecorp.pion.promotion;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.linecorp.pion.promotion.callback.PromotionCallback;
import com.linecorp.pion.promotion.callback.PromotionCallbackError;
import com.linecorp.pion.promotion.callback.TriggerCallbackManager;
import com.linecorp.pion.promotion.channel.PromotionWebView;
import com.linecorp.pion.promotion.data.ActivityRunnableHolder;
import com.linecorp.pion.promotion.data.Constants;
import com.linecorp.pion.promotion.data.DeviceUtil;
import com.linecorp.pion.promotion.database.DBManager;
import com.linecorp.pion.promotion.exception.DBException;
import com.linecorp.pion.promotion.exception.NetworkConnectionException;
import com.linecorp.pion.promotion.model.Template;
import com.linecorp.pion.promotion.model.Trigger;
import com.linecorp.pion.promotion.network.NetworkManager;
import com.linecorp.pion.promotion.network.model.ConfigMsg;
import com.linecorp.pion.promotion.network.model.InspectResponse;
import com.linecorp.pion.promotion.network.model.NeloLog;
import com.linecorp.pion.promotion.network.model.TriggerReq;
import com.linecorp.pion.promotion.network.model.VipSelectorMsg;
import com.linecorp.pion.promotion.network.model.VipSelectorParameter;
import com.linecorp.pion.promotion.network.model.WebViewReq;
import com.linecorp.pion.promotion.util.PromotionAdvertisingId;
import com.linecorp.pion.promotion.util.PromotionCache;
import com.linecorp.pion.promotion.util.TimeCheck;
import com.linecorp.pion.promotion.util.Validator;

import java.io.IOException;

/**
 * The SDK's start, called by the game: initialize once, then show the promotion of a trigger.
 * Both answer through the game's PromotionCallback on the main thread.
 */
public class PromotionManager {
    private static final String TAG = "PION_PromotionManager";
    /**
     * Sent as the module version to the VIP selector and as the project version in the NeloLog.
     */
    public static final String SDK_VERSION = "1.0.0";

    /**
     * Created eagerly, so mContext and mInitialized are shared by every caller in the process.
     */
    private static final PromotionManager instance = new PromotionManager();

    /**
     * Application context set by initialize; every later step uses it, and show refuses to run
     * until mInitialized confirms that setup has finished.
     */
    private Context mContext;
    /**
     * Volatile because the config callback writes it and show may read it from any thread. It is
     * set only after config succeeds and is never reset here.
     */
    private volatile boolean mInitialized = false;

    public static PromotionManager sharedInstance() {
        return instance;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Fills the cache, resolves the promotion domain through the VIP selector unless its cached
     * answer is younger than its TTL, and fetches the config; the callback then hears
     * ON_INITIALIZED, or ON_ERROR with the failure's code.
     */
    public void initialize(Context context, String appId, Promotion.Phase phase, String userKey,
                           String language, Promotion.Orientation orientation, final PromotionCallback callback) {
        // A null or empty argument is rejected before any state changes. The callback is not
        // checked; when it is null, doCallback only logs.
        if (Validator.includeNullObjectOrEmptyString(context, appId, phase, userKey, language, orientation)) {
            doCallback(PromotionCallback.Event.ON_ERROR, callback, PromotionCallbackError.STATUS_ERROR_INVALID_PARAMETERS,
                    PromotionCallbackError.STATUS_ERROR_INVALID_PARAMETERS_MSG);
            return;
        }
        // Keeping the application context avoids holding on to an activity the game passes in
        // after that activity's life ends.
        mContext = context.getApplicationContext();
        final PromotionCache cache = PromotionCache.getInstance();
        DeviceUtil device = DeviceUtil.getInstance();
        // Stays empty when the package lookup fails, so initialization goes on with a blank app
        // version.
        String appVersion = "";
        try {
            appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "no app version: " + e.getMessage());
        }
        cache.setAppId(mContext, appId);
        cache.setPhase(phase);
        cache.setUserKey(userKey);
        cache.setLangCode(mContext, language);
        cache.setOrientation(orientation);
        cache.setAppVersion(mContext, appVersion);
        cache.setDeviceModel(mContext, device.getDeviceModel());
        cache.setMc(mContext, device.getMc(mContext));
        cache.setNeloLog(NeloLog.builder().projectName("PION_PROMOTION").projectVersion(SDK_VERSION)
                .appId(appId).appVersion(appVersion).logType(Constants.ANDROID)
                .platformVersion(String.valueOf(device.getPlatformVersion())).userKey(userKey)
                .model(device.getDeviceModel()).build());
        // Created before any network step, because isHiddenToday and startWebView later rely on
        // DBManager.getInstance().
        DBManager.createInstance(mContext);

        // Milliseconds since the last VIP answer for this phase; the TTL is kept in seconds, hence
        // the factor of 1000. For example, a TTL of 3600 and an answer 30 minutes old give
        // 1,800,000 < 3,600,000, so the lookup is skipped, while an empty cached domain always
        // forces it.
        long age = System.currentTimeMillis() - cache.getVipResponseTime(mContext, phase);
        if (!cache.getPromotionDomain(mContext, phase).isEmpty() && age < cache.getCacheTTL(mContext, phase) * 1000) {
            fetchConfig(callback);
            return;
        }
        // An empty user-key hash is sent as null rather than as an empty string.
        String userHash = cache.getUserKeyHash(mContext);
        VipSelectorParameter parameter = VipSelectorParameter.builder().moduleVersion(SDK_VERSION).appId(appId)
                .appVersion(appVersion).osType(cache.getOsType()).platformVersion(device.getPlatformVersion())
                .device(device.getDeviceModel()).market(cache.getMarket()).lang(language)
                .country(device.getCountryCode(mContext)).userHash(userHash.isEmpty() ? null : userHash).build();
        NetworkManager.getInstance().getVipDomain(mContext, phase, parameter,
                new NetworkManager.OnNetworkResultListener<VipSelectorMsg>() {
                    @Override
                    public void onResult(VipSelectorMsg msg) {
                        // Reads the phase back from the cache; this local hides the method's phase
                        // parameter.
                        Promotion.Phase phase = cache.getPhase();
                        cache.setPromotionDomain(mContext, msg.getDomain(), phase);
                        cache.setVipRegion(mContext, msg.getRegion(), phase);
                        cache.setGeoCountryCode(mContext, msg.getGeoCountryCode(), phase);
                        cache.setCacheTTL(mContext, msg.getCacheTtl(), phase);
                        // Records when the answer came, so the next initialize can skip the lookup
                        // within the TTL.
                        cache.setVipResponseTime(mContext, System.currentTimeMillis(), phase);
                        // Config is fetched only after the VIP results, including the region it is
                        // sent with, are cached.
                        fetchConfig(callback);
                    }

                    @Override
                    public void onFail(Exception e) {
                        fail(callback, e);
                    }
                });
    }

    private void fetchConfig(final PromotionCallback callback) {
        final PromotionCache cache = PromotionCache.getInstance();
        // The region used here is the one the VIP step cached, either just now or on an earlier
        // run within the TTL.
        NetworkManager.getInstance().getConfig(mContext, cache.getPhase(), cache.getAppId(mContext),
                cache.getVipRegion(mContext, cache.getPhase()), new NetworkManager.OnNetworkResultListener<ConfigMsg>() {
                    @Override
                    public void onResult(ConfigMsg configMsg) {
                        cache.setConfigMsg(configMsg);
                        // Set before the callback, so a game that calls show from inside
                        // ON_INITIALIZED passes the check.
                        mInitialized = true;
                        // Success is reported with code 1000 and the message "Initialized".
                        doCallback(PromotionCallback.Event.ON_INITIALIZED, callback, 1000, "Initialized");
                    }

                    @Override
                    public void onFail(Exception e) {
                        fail(callback, e);
                    }
                });
    }

    /**
     * Shows the promotion of a trigger: the callback hears ON_WEBVIEW_SHOWN and, once the screen
     * closes, ON_WEBVIEW_DISMISSED; or ON_ERROR with a PromotionCallbackError code. A promotion
     * hidden today ("don't show today") is not shown and answers STATUS_ERROR_TRIGGER_NOT_FOUND.
     */
    public void show(final String trigger, final PromotionCallback callback) {
        // A null callback fails the check here and still gets the error through doCallback, which
        // then only logs it.
        if (!mInitialized || Validator.includeNullObjectOrEmptyString(trigger, callback)) {
            doCallback(PromotionCallback.Event.ON_ERROR, callback, PromotionCallbackError.STATUS_ERROR_INVALID_PARAMETERS,
                    PromotionCallbackError.STATUS_ERROR_INVALID_PARAMETERS_MSG);
            return;
        }
        // Bound to the main looper, so inspect and everything it calls back run on the main
        // thread, whatever thread called show.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The advertising ID lookup runs off the main thread; when it is not enabled, an
                // empty string is sent in its place.
                final String advertisingId = PromotionAdvertisingId.getASIdentifierEnabled(mContext)
                        ? PromotionAdvertisingId.getASIdentifier(mContext) : "";
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        inspect(trigger, advertisingId, callback);
                    }
                });
            }
        }).start();
    }

    private void inspect(final String trigger, final String advertisingId, final PromotionCallback callback) {
        final PromotionCache cache = PromotionCache.getInstance();
        final DeviceUtil device = DeviceUtil.getInstance();
        // Screen size is read once and used in both the trigger request and the webview request.
        final Point screen = device.getScreenPixels();
        // Cached so that later requests carry the same advertising ID.
        cache.setAdid(mContext, advertisingId);
        // The tracking ids are the ones stored by the last sendTrackingDeeplink call, if there was
        // one.
        TriggerReq triggerReq = TriggerReq.builder().appId(cache.getAppId(mContext))
                .region(cache.getVipRegion(mContext, cache.getPhase())).trigger(trigger).userKey(cache.getUserKey())
                .advertisingId(advertisingId).language(cache.getLangCode(mContext)).osType(cache.getOsTypeCode())
                .country(device.getCountryCode(mContext)).scale(device.getScale())
                .screenWidth((long) screen.x).screenHeight((long) screen.y)
                .trackingId(cache.getTrackingId()).trackingLinkId(cache.getTrackingLinkId()).build();
        NetworkManager.getInstance().inspectTrigger(mContext, cache.getPhase(), triggerReq,
                new NetworkManager.OnNetworkResultListener<InspectResponse>() {
                    @Override
                    public void onResult(InspectResponse response) {
                        Template template = response.getTemplate();
                        // A missing template and a promotion hidden today produce the same
                        // STATUS_ERROR_TRIGGER_NOT_FOUND, so the game cannot tell the two apart.
                        if (template == null || isHiddenToday(trigger, template.getPromotionId())) {
                            doCallback(PromotionCallback.Event.ON_ERROR, callback, PromotionCallbackError.STATUS_ERROR_TRIGGER_NOT_FOUND,
                                    PromotionCallbackError.STATUS_ERROR_TRIGGER_NOT_FOUND_MSG);
                            return;
                        }
                        WebViewReq webViewReq = WebViewReq.builder().appId(cache.getAppId(mContext))
                                .appVersion(cache.getAppVersion(mContext)).trigger(trigger)
                                .promotionId(template.getPromotionId()).advertisingId(advertisingId)
                                .language(cache.getLangCode(mContext)).osType(cache.getOsTypeCode())
                                .country(device.getCountryCode(mContext)).screenWidth((long) screen.x)
                                .screenHeight((long) screen.y).userKey(cache.getUserKey()).scale(device.getScale()).build();
                        startWebView(trigger, template, webViewReq, callback);
                    }

                    @Override
                    public void onFail(Exception e) {
                        fail(callback, e);
                    }
                });
    }

    /**
     * With no row, selectWebViewTimestampHide gives a Trigger whose hide is null, so nothing is hidden.
     */
    private boolean isHiddenToday(String trigger, String promotionId) {
        Trigger row = DBManager.getInstance().selectWebViewTimestampHide(trigger, promotionId);
        // Hidden only when the row's hide flag equals Trigger.HIDE and TimeCheck, counting in days
        // from the last access time, says the promotion may not yet be shown again. Comparing with
        // Integer.valueOf(...).equals lets a null hide give false without unboxing.
        return Integer.valueOf(Trigger.HIDE).equals(row.getHide())
                && !new TimeCheck(row.getLastAccessTimestamp()).setTypeOnDay().isExposable();
    }

    private void startWebView(final String trigger, final Template template, WebViewReq webViewReq, final PromotionCallback callback) {
        DBManager db = DBManager.getInstance();
        try {
            // Keeps one row per trigger and promotion: an existing row is updated with the new
            // template, with null for the two fields not known here, and a new pair is inserted.
            if (db.isWebViewExist(trigger, template.getPromotionId())) {
                db.updateWebView(trigger, new Trigger(template.getPromotionId(), template, null, null));
            } else {
                db.insertWebView(trigger, template);
            }
        } catch (DBException e) {
            // A database failure is only logged, and the screen still opens.
            Log.e(TAG, e.getMessage());
        }

        // The callback cannot travel in an intent, so it is stored under an int key that the
        // activity uses to find it again.
        final int callbackKey = TriggerCallbackManager.getInstance().put(callback);
        Bundle bundle = new Bundle();
        bundle.putParcelable(Constants.WEBVIEW_REQUEST, webViewReq);
        final Intent intent = new Intent(mContext, PromotionWebView.class);
        // NEW_TASK is needed because mContext is the application context, not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Constants.WEBVIEW_REQUEST_BUNDLE, bundle);
        intent.putExtra(Constants.TRIGGER, trigger);
        intent.putExtra(Constants.PROMOTION_ID, template.getPromotionId());
        intent.putExtra(Constants.FRAME_JSON, template.getFrameJson());
        intent.putExtra(Constants.FRAME_TYPE, template.getFrameType());
        intent.putExtra(Constants.TEMPLATE_TYPE, template.getType());
        intent.putExtra(Constants.CALLBACK_KEY, callbackKey);

        // The launch is queued in ActivityRunnableHolder and run by postActivity for this key; if
        // the start throws, the error goes to the callback instead of the caller.
        ActivityRunnableHolder.getInstance().addRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "start webview failed", e);
                    doCallback(PromotionCallback.Event.ON_ERROR, callback, PromotionCallbackError.STATUS_ERROR_START_WEBVIEW_FAILED,
                            PromotionCallbackError.STATUS_ERROR_UNAVAILABE_START_WEBVIEW_FAILED_MSG);
                }
            }
        });
        ActivityRunnableHolder.getInstance().postActivity(callbackKey);
    }

    private void fail(PromotionCallback callback, Exception e) {
        Log.e(TAG, "request failed: " + e);
        // Connection and I/O exceptions are reported as no network; any other exception is
        // reported as a server failure.
        if (e instanceof NetworkConnectionException || e instanceof IOException) {
            doCallback(PromotionCallback.Event.ON_ERROR, callback, PromotionCallbackError.STATUS_ERROR_UNAVAILABE_NETWORK_CONNECTION,
                    PromotionCallbackError.STATUS_ERROR_UNAVAILABE_NETWORK_CONNECTION_MSG);
        } else {
            doCallback(PromotionCallback.Event.ON_ERROR, callback, PromotionCallbackError.STATUS_ERROR_SERVER_FAILED,
                    PromotionCallbackError.STATUS_ERROR_SERVER_FAILED_MSG);
        }
    }

    /**
     * Logs every event, even when no callback is given, then calls the callback on the current
     * thread.
     */
    public void doCallback(PromotionCallback.Event event, PromotionCallback callback, int code, String message) {
        Log.d(TAG, "callback " + event + " " + code + " " + message);
        if (callback != null) {
            callback.onCallback(event, code, message);
        }
    }

    /**
     * Keeps the deeplink's tracking ids for the next trigger requests and acknowledges the
     * deeplink, with all its other parameters, to the tracking server.
     */
    public void sendTrackingDeeplink(Context context, Uri uri) {
        PromotionCache cache = PromotionCache.getInstance();
        // getQueryParameter gives null for a missing parameter, and that null is stored as it is.
        cache.setTrackingId(uri.getQueryParameter(Constants.TRACKING_ID));
        cache.setTrackingLinkId(uri.getQueryParameter(Constants.TRACKING_LINK_ID));
        NetworkManager.getInstance().sendTrackingDeeplink(context, cache.getPhase(), cache, uri, null);
    }
}
