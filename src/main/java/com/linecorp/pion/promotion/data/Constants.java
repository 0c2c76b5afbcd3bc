/*
 * Holds fixed keys and values shared by the promotion WebView code. Most are camelCase strings.
 * The rest are an OS type code, three web event codes and settings for loading the layout
 * configuration. Every member is static final with a literal value, so each is a compile-time
 * constant copied into the code that uses it. Changing a value here changes it everywhere after
 * recompiling. Renaming a constant changes nothing at runtime.
 */
package com.linecorp.pion.promotion.data;

/**
 * @description: Constants for Promotion WebView
 */
public class Constants {

    /**
     * These strings are matched exactly wherever they are read or written, so a changed spelling
     * or case stops the keys from matching.
     */
    public final static String     CACHETTL = "cacheTtl";
    public final static String     CONTENT = "content";
    public final static String     WEBVIEW = "webview";
    public final static String     WEBVIEW_REQUEST = "webviewRequest";
    public final static String     WEBVIEW_REQUEST_BUNDLE = "webviewRequestBundle";
    public final static String     TEMPLATE = "template";
    public final static String     TRIGGER = "trigger";
    public final static String     ADVERTISING_ID = "advertisingId";
    /**
     * ADVERTISING_ID and ADID are two separate keys with different text, so code must use the one
     * its counterpart expects.
     */
    public final static String     ADID = "adid";
    public final static String     APPID = "appId";
    public final static String     USERKEY = "userKey";
    public final static String     USERKEY_HASH = "userKeyHash";
    public final static String     CLOSEBUTTON_REQUEST = "closeButtonRequest";
    public final static String     SPINNER_REQUEST = "spinnerRequest";
    public final static String     CALLBACK_KEY = "callback_key";
    public final static String     ANDROID = "android";
    public final static String     BEGIN_INSTALL_TIMESTAMP = "beginInstallTimestamp";
    public final static String     REFERRER_CLICK_TIMESTAMP = "referrerClickTimestamp";

    public final static String     MC = "mc";
    public final static String     PHASE = "phase";
    public final static String     APP_VERSION = "appVersion";
    public final static String     LANGUAGE = "language";
    public final static String     COUNTRY = "country";
    public final static String     REGION = "region";
    public final static String     SCREEN_WIDTH = "screenWidth";
    public final static String     SCREEN_HEIGHT = "screenHeight";

    public final static String     SCALE = "scale";
    public final static String     IS_DERIVED = "isDerived";
    public final static String     ORIENTATION = "orientation";
    public final static String     PROMOTION_ID = "promotionId";
    public final static String     TRACKING_ID = "trackingId";
    public final static String     TRACKING_LINK_ID = "trackingLinkId";
    public final static String     TEMPLATE_ID = "templateId";
    public final static String     URL = "url";
    public final static String     MARK_UP = "markup";
    public final static String     DEFAULT = "default";
    public final static String     TEMPLATE_TYPE = "templateType";
    /**
     * The value is "timeStamp" with a capital S, unlike the "Timestamp" spelling in
     * BEGIN_INSTALL_TIMESTAMP and REFERRER_CLICK_TIMESTAMP.
     */
    public final static String     TIMESTAMP = "timeStamp";

    public final static String     FRAME_JSON = "frameJson";

    public final static String 		DOMAIN     				= "domain";
    public final static String 		OS_TYPE    				= "osType";
    public final static String 		GEO_COUNTRY_CODE	    = "geoCountryCode";
    public final static String 		DEFAULT_LANGUAGE		= "defaultLanguage";
    public final static String 		TIMEZONE				= "timezone";
    public final static String 		DEVICE_MODEL			= "deviceModel";
    public final static String 		FRAME_TYPE				= "frameType";
    public final static String 		COUNTRY_CODE			= "countryCode";

    /**
     * This key uses an underscore style, unlike the camelCase keys around it, so it must be
     * spelled exactly as written.
     */
    public final static String      VIPSELECTOR_RESPONSE_TIME = "vipSelector_response_time";

    public final static String		GOOGLEPLAY				= "googleplay";

    public final static String      UNKNOWN          = "unknown";

    /**
     * The OS type is a string code, not an int, so it compares with equals against other strings.
     */
    public final static String      PROMOTION_OS_TYPE_ANDROID = "2";
    public final static String      LANG_CODE = "langCode";

    /**
     * The three event codes share a prefix and differ only in their last digit, one each for
     * alert, confirm and prompt.
     */
    public final static String PRWebEventAlert = "PRMWEB_0001";
    public final static String PRWebEventConfirm = "PRMWEB_0002";
    public final static String PRWebEventPrompt = "PRMWEB_0003";

    /**
     * An int, so it can be compared directly with a version number read under the "version" key
     * below.
     */
    public final static int PION_UICONFIGURATION_SUPPORTED_FORMAT_VERSION = 1;
    /**
     * The failed and success messages differ by their bracketed prefix, [FAILED] or [SUCCESS],
     * followed by nearly the same text.
     */
    public final static String PION_UICONFIGURATION_FAILED_MESSAGE =
            "[FAILED] Load LayoutConfiguration Failed";
    public final static String PION_UICONFIGURATION_SUCCESS_MESSAGE =
            "[SUCCESS] Load LayoutConfiguration Success";
    public final static String PION_UICONFIGURATION_FORMAT_VERSION_KEY =
            "version";
}
