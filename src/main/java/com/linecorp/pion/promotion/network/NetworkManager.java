/*
 * Builds and sends every HTTP request of the promotion module: image downloads, log uploads,
 * tracking acknowledgements, server selection, config fetches, trigger inspection and webview
 * pages. Each public method asks ServerInfo for a host by server type and phase, appends a fixed
 * path, fills header and parameter maps, packs them with timeouts and method into a
 * NetworkTaskInfo and hands it to a NetworkTask. The NetworkTask callback relays the raw string,
 * or a model parsed from it, to the caller's OnNetworkResultListener. The methods share only the
 * channelUseSSl flag and the constants, and need no call order. getWebViewUrl is the one method
 * that returns a value directly instead of sending a request.
 */
package com.linecorp.pion.promotion.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.data.NetworkTaskInfo;
import com.linecorp.pion.promotion.data.ServerInfo;
import com.linecorp.pion.promotion.imagecache.ImageCachingTask;
import com.linecorp.pion.promotion.network.model.ConfigMsg;
import com.linecorp.pion.promotion.network.model.InspectResponse;
import com.linecorp.pion.promotion.network.model.NeloLog;
import com.linecorp.pion.promotion.network.model.TriggerReq;
import com.linecorp.pion.promotion.network.model.VipSelectorMsg;
import com.linecorp.pion.promotion.network.model.VipSelectorParameter;
import com.linecorp.pion.promotion.network.model.WebViewReq;
import com.linecorp.pion.promotion.util.JsonHelper;
import com.linecorp.pion.promotion.util.PromotionCache;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached through getInstance; it holds no per-request state, so concurrent calls only share the
 * constants and channelUseSSl.
 */
public class NetworkManager {
    private static final String TAG = "PION_" + NetworkManager.class.getSimpleName();

    /**
     * Per-endpoint timeouts handed to NetworkTaskInfo: tracking and channel calls allow 10000,
     * server selection 5000 and log upload 3000, so the log upload gives up first.
     */
    private static final int TRACKING_CONNECT_TIIMEOUT  = 10000;
    private static final int TRACKING_READ_TIIMEOUT     = 10000;
    private static final int CHANNEL_CONNECT_TIIMEOUT   = 10000;
    private static final int CHANNEL_READ_TIIMEOUT      = 10000;
    private static final int VIP_CONNECT_TIIMEOUT       = 5000;
    private static final int VIP_READ_TIIMEOUT          = 5000;
    private static final int NELO_CONNECT_TIIMEOUT      = 3000;
    private static final int NELO_READ_TIIMEOUT         = 3000;

    /**
     * Path pieces joined onto the host from ServerInfo; channel calls join PROMOTION_URI with a
     * versioned path, e.g. host + "/promotion-channel" + "/v3.1/config".
     */
    private static final String TRACKING_URL                 = "/tracking";
    private static final String TRACKING_DEEPLINK_ACK        = "/v1.0/deeplink/ack";
    private static final String PROMOTION_URI                = "/promotion-channel";
    private static final String PROMOTION_LOG_PATH           = "/v3.0/log";
    private static final String PROMOTION_CONFIG_PATH        = "/v3.1/config";
    private static final String PROMOTION_INSPECT_PATH       = "/v3.0/promotions/inspect-with-app";
    private static final String PROMOTION_WEBVIEW_PATH       = "/v3.1/channels/webview";
    /**
     * Header names: the app id header goes on most channel and tracking calls, and the gateway
     * header carries the caller's gateway or region on config, inspect and promotion-log calls.
     */
    private static final String HEADER_LGP_TRACKING_TOKEN    = "X-LGP-Tracking-Token";
    private static final String HEADER_LGP_TRACKING_ID       = "X-LGP-Tracking-Id";
    private static final String HEADER_LGP_TRACKING_LINKID   = "X-LGP-Tracking-LinkId";
    private static final String HEADER_LINEGAME_APPID        = "X-LINEGame-AppId";
    private static final String HEADER_TRIDENT_GATEWAY       = "X-Trident-Gateway";
    private static final String CONTENT_TYPE                 = "Content-Type";
    private static final String CONTENT_ACCEPT               = "Accept";
    private static final String USER_AGENT                   = "User-Agent";

    /**
     * Lazily created by getInstance on first use and kept for the life of the process.
     */
    private static NetworkManager instance = null;

    private NetworkManager() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }

        return instance;
    }

    /**
     * Callback for the async methods; in each shown path a request ends in either onResult or
     * onFail, and a null listener makes the outcome silently dropped.
     */
    public interface OnNetworkResultListener<T> {
        void onResult(T obj);
        void onFail(Exception e);
    }

    /**
     * Fetches the image through ImageCachingTask, which is given the url and this context, and
     * turns the resulting Bitmap into a Drawable for the listener.
     */
    public void downloadImage(final Context context, final String url, final OnNetworkResultListener<Drawable> listener) {
        ImageCachingTask imageCachingTask = new ImageCachingTask(context, new NetworkCallback<Bitmap>() {
            @Override
            public void onResult(Bitmap obj) {
                // Wraps the bitmap with the context's Resources so the drawable is scaled for the
                // device density rather than the default.
                final Drawable drawable = new BitmapDrawable(context.getResources(), obj);
                if (listener != null) {
                    listener.onResult(drawable);
                }
            }

            @Override
            public void onError(Exception e) {
                // The failure is logged here even when no listener is set, so it stays visible in
                // logcat.
                Log.e(TAG, "downloadImage Exception: " + e);
                if (listener != null) {
                    listener.onFail(e);
                }
            }
        });
        imageCachingTask.execute(url);
    }

    /**
     * Posts one log entry to the NELO host over SSL; the NeloLog supplies project, app, user and
     * device fields, and the caller supplies the level and body text.
     */
    public void sendNeloLog(Context context,
                            Promotion.Phase phase,
                            NeloLog log,
                            String logLevel,
                            String body,
                            final OnNetworkResultListener<String> listener) {

        // The second argument asks ServerInfo for an SSL host, matching isSsl(true) below.
        String url = ServerInfo.getInstance().getServerHost(context, true, ServerInfo.SERVER_TYPE.NELO, phase);

        Map<String, String> requestParam = new HashMap<>();
        requestParam.put("projectName", log.getProjectName());
        requestParam.put("projectVersion", log.getProjectVersion());
        requestParam.put("appId", log.getAppId());
        requestParam.put("appVersion", log.getAppVersion());
        requestParam.put("userId", log.getUserKey());
        requestParam.put("phase", phase.toString());
        requestParam.put("logType", log.getLogType());
        // Prefixes the OS name to the platform version, e.g. version "13" gives "Android-13".
        requestParam.put("platform", String.format("%s-%s", "Android", log.getPlatformVersion()));
        requestParam.put("model", log.getModel());
        requestParam.put("body", body);
        requestParam.put("logLevel", logLevel);

        Map<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE, "application/json");

        final NetworkTaskInfo networkTaskInfo = NetworkTaskInfo.builder()
                .isSsl(true)
                .url(url)
                .requestParams(requestParam)
                .headers(headers)
                .readTimeout(NELO_READ_TIIMEOUT)
                .connectionTimeout(NELO_CONNECT_TIIMEOUT)
                .method(NetworkTaskInfo.Method.POST)
                .build();

        // The response string is forwarded unparsed; this method logs nothing on error, unlike the
        // tracking calls.
        new NetworkTask(new NetworkCallback<String>() {
            @Override
            public void onResult(String obj) {
                if (listener != null) {
                    listener.onResult(obj);
                }
            }

            @Override
            public void onError(Exception e) {
                if (listener != null) {
                    listener.onFail(e);
                }
            }
        }).execute(networkTaskInfo);
    }

    /**
     * Chooses SSL for the channel calls, both as the host flag for ServerInfo and as isSsl on the
     * request; it starts true and no shown code changes it.
     */
    private boolean channelUseSSl = true;

    /**
     * Posts a tracking token to the channel log path; the token travels only in a header, while
     * the body holds user key, OS type code and country from the cache.
     */
    public void sendTrackingToken(final Context context, 
                                  Promotion.Phase phase,
                                  final PromotionCache promotionCache, 
                                  String trackingToken,
                                  final OnNetworkResultListener<String> listener) {
        // The host is always asked for with SSL here, whereas the request's isSsl follows
        // channelUseSSl; both are true while that field keeps its initial value.
        final String url = ServerInfo.getInstance().getServerHost(context, true, ServerInfo.SERVER_TYPE.PROMOTION, phase) + PROMOTION_URI + PROMOTION_LOG_PATH;

        final Map<String, String> requestParam = new HashMap<>();
        requestParam.put("userKey", promotionCache.getUserKey());
        requestParam.put("osType", promotionCache.getOsTypeCode());
        requestParam.put("country", promotionCache.getCountryCode(context, phase));

        final Map<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE, "application/json");
        headers.put(CONTENT_ACCEPT, "application/json");
        headers.put(HEADER_LINEGAME_APPID, promotionCache.getAppId(context));
        // A null trackingToken is put as-is, since the map accepts null values.
        headers.put(HEADER_LGP_TRACKING_TOKEN, trackingToken);

        // POST with the channel timeouts; requestParams form the payload and the JSON content type
        // header describes it.
        final NetworkTaskInfo networkTaskInfo = NetworkTaskInfo.builder()
                .isSsl(channelUseSSl)
                .url(url)
                .headers(headers)
                .connectionTimeout(CHANNEL_CONNECT_TIIMEOUT)
                .requestParams(requestParam)
                .readTimeout(CHANNEL_READ_TIIMEOUT)
                .method(NetworkTaskInfo.Method.POST)
                .build();

        new NetworkTask(new NetworkCallback<String>() {
            @Override
            public void onResult(String obj) {
                Log.d(TAG, "sendTrackingToken onResult: "+obj);
                if (listener != null) {
                    listener.onResult(obj);
                }
            }

            @Override
            public void onError(Exception e) {
                Log.d(TAG, "sendTrackingToken onError: "+e.getMessage());
                if (listener != null) {
                    listener.onFail(e);
                }
            }
        }).execute(networkTaskInfo);
    }

    /**
     * Acknowledges an opened deep link to the tracking host without SSL, using the app id as the
     * last path segment.
     */
    public void sendTrackingDeeplink(final Context context,
                                     Promotion.Phase phase,
                                     final PromotionCache promotionCache,
                                     Uri uri,
                                     final OnNetworkResultListener<String> listener) {
        // /{smart device application ID}
        String url = ServerInfo.getInstance().getServerHost(context, false, ServerInfo.SERVER_TYPE.TRACKING, phase)
                     + TRACKING_URL + TRACKING_DEEPLINK_ACK + '/' + promotionCache.getAppId(context);

        // userKey is put first, so a deep link query named userKey replaces it in the loop below.
        final Map<String, String> requestParam = new HashMap<>();
        requestParam.put("userKey", promotionCache.getUserKey());

        // Copies every query parameter except the two tracking ids into the body;
        // getQueryParameter returns the first value of a repeated name. Example:
        // "?trackingId=a&trackingLinkId=b&src=c" gives params {userKey, src=c}, and headers Id=a,
        // LinkId=b.
        Set<String> queries = uri.getQueryParameterNames();
        for (String query : queries) {
            if (!"trackingId".equals(query) && !"trackingLinkId".equals(query)) {
                requestParam.put(query, uri.getQueryParameter(query));
            }
        }

        final Map<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE, "application/json");
        headers.put(CONTENT_ACCEPT, "application/json");
        headers.put(HEADER_LINEGAME_APPID, promotionCache.getAppId(context));
        // If the link lacks trackingId or trackingLinkId, getQueryParameter returns null and the
        // header is stored with a null value.
        headers.put(HEADER_LGP_TRACKING_ID, uri.getQueryParameter("trackingId"));
        headers.put(HEADER_LGP_TRACKING_LINKID, uri.getQueryParameter("trackingLinkId"));

        // isSsl(false) matches the non-SSL host asked for above; switching one without the other
        // would pair an SSL setting with a host of the other kind.
        final NetworkTaskInfo networkTaskInfo = NetworkTaskInfo.builder()
                .isSsl(false)
                .url(url)
                .headers(headers)
                .connectionTimeout(TRACKING_CONNECT_TIIMEOUT)
                .requestParams(requestParam)
                .readTimeout(TRACKING_READ_TIIMEOUT)
                .method(NetworkTaskInfo.Method.POST)
                .build();

        new NetworkTask(new NetworkCallback<String>() {
            @Override
            public void onResult(String result) {
                Log.d(TAG, "sendTrackingDeeplink onResult: "+result);
                if (listener != null) {
                    listener.onResult(result);
                }
            }

            @Override
            public void onError(Exception e) {
                Log.d(TAG, "sendTrackingDeeplink onError: "+e.getMessage());
                if (listener != null) {
                    listener.onFail(e);
                }
            }
        }).execute(networkTaskInfo);
    }

    /**
     * Asks the server-selection host over GET for the promotion channel config, identifying the
     * caller only through a custom User-Agent, and parses the reply into VipSelectorMsg.
     */
    public void getVipDomain(final Context context,
                             Promotion.Phase phase,
                             final VipSelectorParameter vipSelectorParameter,
                             final OnNetworkResultListener<VipSelectorMsg> listener) {
        // The config name and key are fixed in the query string, so no requestParams are passed
        // for this GET.
        final String url = ServerInfo.getInstance().getServerHost(context, true, ServerInfo.SERVER_TYPE.VIP_SELECTOR, phase) + "/core/v1/config/PROMOTION_CHANNEL?m=PROMOTION&key_PROMOTION=v1";

        // Builds "Promotion/<moduleVersion>
        // (<appId>;<appVersion>;<osType>;<platformVersion>;<device>;<market>;<lang>;<country>;<userHash>)".
        // Only userHash has a fallback, "unknown"; any other null field is concatenated as the
        // text "null".
        final String userAgent = "Promotion"
                + "/" + vipSelectorParameter.getModuleVersion()
                + " ("
                + vipSelectorParameter.getAppId()
                + ";" + vipSelectorParameter.getAppVersion()
                + ";" + vipSelectorParameter.getOsType()
                + ";" + vipSelectorParameter.getPlatformVersion()
                + ";" + vipSelectorParameter.getDevice()
                + ";" + vipSelectorParameter.getMarket()
                + ";" + vipSelectorParameter.getLang()
                + ";" + vipSelectorParameter.getCountry()
                + ";" + (vipSelectorParameter.getUserHash() == null ? "unknown" : vipSelectorParameter.getUserHash())
                + ")";

        final Map<String, String> headers = new HashMap<>();
        headers.put(USER_AGENT, userAgent);

        final NetworkTaskInfo networkTaskInfo = NetworkTaskInfo.builder()
                .isSsl(true)
                .url(url)
                .headers(headers)
                .readTimeout(VIP_READ_TIIMEOUT)
                .connectionTimeout(VIP_CONNECT_TIIMEOUT)
                .method(NetworkTaskInfo.Method.GET)
                .build();

        // Parsing happens in this callback, so a reply that is not valid JSON reaches the listener
        // through onFail instead of onResult.
        new NetworkTask(new NetworkCallback<String>() {
            @Override
            public void onResult(String obj) {
                try {
                    VipSelectorMsg vipSelectorMsg = new VipSelectorMsg(obj);
                    if (listener != null) {
                        listener.onResult(vipSelectorMsg);
                    }
                } catch (JSONException e) {
                    if (listener != null) {
                        listener.onFail(e);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                if (listener != null) {
                    listener.onFail(e);
                }
            }
        }).execute(networkTaskInfo);
    }

    /**
     * Fetches the app's promotion config from the channel host with a GET and parses the reply
     * into ConfigMsg; appId is sent both as a parameter and in the app id header.
     */
    public void getConfig(final Context context,
                          final Promotion.Phase phase,
                          final String appId,
                          final String gateway,
                          final OnNetworkResultListener<ConfigMsg> listener) {
        // Host and request both follow channelUseSSl, so the two always agree for this call.
        final String url = ServerInfo.getInstance().getServerHost(context, channelUseSSl, ServerInfo.SERVER_TYPE.PROMOTION, phase) + PROMOTION_URI + PROMOTION_CONFIG_PATH;

        Map<String, String> requestParam = new HashMap<>();
        requestParam.put("appId", appId);

        final Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_LINEGAME_APPID, appId);
        // gateway is forwarded unchecked; a null value is stored in the map as null.
        headers.put(HEADER_TRIDENT_GATEWAY, gateway);

        final NetworkTaskInfo networkTaskInfo = NetworkTaskInfo.builder()
                .isSsl(channelUseSSl)
                .url(url)
                .headers(headers)
                .connectionTimeout(CHANNEL_CONNECT_TIIMEOUT)
                .requestParams(requestParam)
                .readTimeout(CHANNEL_READ_TIIMEOUT)
                .method(NetworkTaskInfo.Method.GET)
                .build();

        new NetworkTask(new NetworkCallback<String>() {
            @Override
            public void onResult(String obj) {
                try {
                    ConfigMsg configMsg = new ConfigMsg(obj);
                    if (listener != null) {
                        listener.onResult(configMsg);
                    }
                } catch (JSONException e) {
                    if (listener != null) {
                        listener.onFail(e);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                if (listener != null) {
                    listener.onFail(e);
                }
            }
        }).execute(networkTaskInfo);
    }

    /**
     * Asks the channel host whether a trigger should show a promotion, sending device, user and
     * locale details from TriggerReq, and parses the reply into InspectResponse.
     */
    public void inspectTrigger(final Context context,
                               final Promotion.Phase phase,
                               final TriggerReq triggerReq,
                               final OnNetworkResultListener<InspectResponse> listener) {
        // The header region from TriggerReq goes in the gateway header, the same header getConfig
        // fills from its gateway argument.
        final String urlCore = ServerInfo.getInstance().getServerHost(context, channelUseSSl, ServerInfo.SERVER_TYPE.PROMOTION, phase) + PROMOTION_URI + PROMOTION_INSPECT_PATH;

        final Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_LINEGAME_APPID, triggerReq.getAppId());
        headers.put(HEADER_TRIDENT_GATEWAY, triggerReq.getRegion());

        // Required fields are always put, even when their getters return null; screen size and
        // tracking ids below are added only when present, so an absent value leaves the key out
        // entirely.
        Map<String, String> queryList = new HashMap<>();
        queryList.put("appId", triggerReq.getAppId());
        queryList.put("trigger", triggerReq.getTrigger());
        queryList.put("userKey", triggerReq.getUserKey());
        queryList.put("advertisingId", triggerReq.getAdvertisingId());
        queryList.put("language", triggerReq.getLanguage());
        queryList.put("osType", triggerReq.getOsType());
        queryList.put("country", triggerReq.getCountry());
        // The time zone comes from the device default at call time, e.g. "Europe/Paris", not from
        // TriggerReq.
        queryList.put("timezone", TimeZone.getDefault().getID());
        // Scale is always sent as its float text, e.g. 2.0f becomes "2.0"; unlike getWebViewUrl
        // there is no null check here.
        queryList.put("scale", Float.toString(triggerReq.getScale()));

        // Screen size values are written with Long.toString, e.g. 1080 becomes "1080".
        if (triggerReq.getScreenWidth() != null) {
            queryList.put("screenWidth", Long.toString(triggerReq.getScreenWidth()));
        }

        if (triggerReq.getScreenHeight() != null) {
            queryList.put("screenHeight", Long.toString(triggerReq.getScreenHeight()));
        }

        if (triggerReq.getTrackingId() != null) {
            queryList.put("trackingId", triggerReq.getTrackingId());
        }

        if (triggerReq.getTrackingLinkId() != null) {
            queryList.put("trackingLinkId", triggerReq.getTrackingLinkId());
        }

        final NetworkTaskInfo networkTaskInfo = NetworkTaskInfo.builder()
                .isSsl(channelUseSSl)
                .url(urlCore)
                .headers(headers)
                .connectionTimeout(CHANNEL_CONNECT_TIIMEOUT)
                .requestParams(queryList)
                .readTimeout(CHANNEL_READ_TIIMEOUT)
                .method(NetworkTaskInfo.Method.GET)
                .build();

        new NetworkTask(new NetworkCallback<String>() {
            @Override
            public void onResult(String obj) {
                try {
                    InspectResponse inspectResponse = new InspectResponse(obj);
                    if (listener != null) {
                        listener.onResult(inspectResponse);
                    }
                } catch (JSONException e) {
                    if (listener != null) {
                        listener.onFail(e);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                if (listener != null) {
                    listener.onFail(e);
                }
            }
        }).execute(networkTaskInfo);
    }


    /**
     * Requests the webview content for a promotion with a GET and returns the raw response string,
     * with no parsing.
     */
    public void getWebView(final Context context,
                           final Promotion.Phase phase,
                           final WebViewReq webViewReq,
                           final OnNetworkResultListener<String> listener) {
        String urlCore = ServerInfo.getInstance().getServerHost(context, channelUseSSl, ServerInfo.SERVER_TYPE.PROMOTION, phase) + PROMOTION_URI + PROMOTION_WEBVIEW_PATH;

        // No headers are set for this call, unlike the other channel GETs that send the app id and
        // gateway.
        HashMap<String, String> headers = new HashMap<>();

        Map<String, String> queryList = new HashMap<>();
        queryList.put("appId", webViewReq.getAppId());
        queryList.put("trigger", webViewReq.getTrigger());
        queryList.put("promotionId", webViewReq.getPromotionId());
        queryList.put("advertisingId", webViewReq.getAdvertisingId());
        queryList.put("language", webViewReq.getLanguage());
        queryList.put("osType", webViewReq.getOsType());
        queryList.put("country", webViewReq.getCountry());
        queryList.put("timezone", TimeZone.getDefault().getID());

        if (webViewReq.getScreenWidth() != null) {
            queryList.put("screenWidth", Long.toString(webViewReq.getScreenWidth()));
        }

        if (webViewReq.getScreenHeight() != null) {
            queryList.put("screenHeight", Long.toString(webViewReq.getScreenHeight()));
        }

        // userKey is put last, but order does not matter in a HashMap; the query order depends on
        // how NetworkTask encodes the map.
        queryList.put("userKey", webViewReq.getUserKey());

        final NetworkTaskInfo networkTaskInfo = NetworkTaskInfo.builder()
                .isSsl(channelUseSSl)
                .url(urlCore)
                .headers(headers)
                .connectionTimeout(CHANNEL_CONNECT_TIIMEOUT)
                .requestParams(queryList)
                .readTimeout(CHANNEL_READ_TIIMEOUT)
                .method(NetworkTaskInfo.Method.GET)
                .build();

        // The body is forwarded as-is; any decoding is left to the listener.
        new NetworkTask(new NetworkCallback<String>() {
            @Override
            public void onResult(String obj) {
                if (listener != null) {
                    listener.onResult(obj);
                }

            }

            @Override
            public void onError(Exception e) {
                if (listener != null) {
                    listener.onFail(e);
                }
            }
        }).execute(networkTaskInfo);
    }

    /**
     * Builds the same webview address as getWebView without sending anything, so a WebView can
     * load it itself; it adds appVersion, a timestamp and the optional templateId and scale.
     */
    public String getWebViewUrl(final Context context,
                                final Promotion.Phase phase,
                                final WebViewReq webViewReq) {
        String urlCore = ServerInfo.getInstance().getServerHost(context, channelUseSSl, ServerInfo.SERVER_TYPE.PROMOTION, phase) + PROMOTION_URI + PROMOTION_WEBVIEW_PATH;

        Map<String, String> param = new HashMap<>();
        param.put("appId", webViewReq.getAppId());
        param.put("trigger", webViewReq.getTrigger());
        param.put("promotionId", webViewReq.getPromotionId());
        param.put("advertisingId", webViewReq.getAdvertisingId());
        param.put("language", webViewReq.getLanguage());
        param.put("osType", webViewReq.getOsType());
        param.put("country", webViewReq.getCountry());
        param.put("timezone", TimeZone.getDefault().getID());
        // appVersion is sent here but not by getWebView, so the two can receive different
        // responses for the same WebViewReq.
        param.put("appVersion", webViewReq.getAppVersion());

        if (webViewReq.getScreenWidth() != null) {
            param.put("screenWidth", Long.toString(webViewReq.getScreenWidth()));
        }

        if (webViewReq.getScreenHeight() != null) {
            param.put("screenHeight", Long.toString(webViewReq.getScreenHeight()));
        }

        param.put("userKey", webViewReq.getUserKey());
        // Current time in milliseconds since the epoch, so each call yields a different URL, e.g.
        // "1700000000000".
        param.put("timeStamp", Long.toString((new Date()).getTime()));

        // templateId and scale are optional here and omitted when null, unlike inspectTrigger,
        // which always sends scale.
        if (webViewReq.getTemplateId() != null) {
            param.put("templateId", webViewReq.getTemplateId());
        }

        if (webViewReq.getScale() != null) {
            param.put("scale", Float.toString(webViewReq.getScale()));
        }

        // NetworkTask turns the map into the query text appended below; key order follows the
        // HashMap.
        String queryStr = NetworkTask.getQueryString(param);

        // Plain concatenation, so any separator between path and query must come from
        // getQueryString.
        return urlCore + queryStr;
    }

    /**
     * Posts a promotion log to the channel log path; body must be a JSON object text, which is
     * turned into the parameter map.
     */
    public void sendPromotionLog(
            final Context context,
            Promotion.Phase phase,
            String appId,
            String gateway,
            String body,
            final OnNetworkResultListener<String> listener
    ) {
        final String urlCore = ServerInfo.getInstance().getServerHost(context, channelUseSSl, ServerInfo.SERVER_TYPE.PROMOTION, phase) + PROMOTION_URI + PROMOTION_LOG_PATH;

        final Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_LINEGAME_APPID, appId);
        headers.put(HEADER_TRIDENT_GATEWAY, gateway);
        headers.put(CONTENT_TYPE, "application/json");

        // If body does not parse as a JSON object, the exception is dropped and requestParams
        // stays null, so the builder receives null parameters and the request is still sent.
        Map<String, String> requestParams = null;
        try {
            // JsonHelper flattens the parsed object into string pairs, e.g. {"event":"open"}
            // becomes event=open.
            requestParams = JsonHelper.toMap(new JSONObject(body));
        } catch (JSONException e) {

        }

        // POST with the channel timeouts and the same gateway and app id headers as getConfig.
        final NetworkTaskInfo networkTaskInfo = NetworkTaskInfo.builder()
                .isSsl(channelUseSSl)
                .url(urlCore)
                .headers(headers)
                .connectionTimeout(CHANNEL_CONNECT_TIIMEOUT)
                .requestParams(requestParams)
                .readTimeout(CHANNEL_READ_TIIMEOUT)
                .method(NetworkTaskInfo.Method.POST)
                .build();

        // The server reply is passed through unparsed, and nothing is logged on failure.
        new NetworkTask(new NetworkCallback<String>() {
            @Override
            public void onResult(String obj) {
                if (listener != null) {
                    listener.onResult(obj);
                }
            }

            @Override
            public void onError(Exception e) {
                if (listener != null) {
                    listener.onFail(e);
                }
            }
        }).execute(networkTaskInfo);
    }

}
