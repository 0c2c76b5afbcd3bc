/*
 * Pairs negative numeric error codes with message strings for failure callbacks. The codes fall in
 * ranges: -1000 to -1002 for API-call, server and network failures, -2001 for a missing trigger,
 * and -9001 and -9002 for native-library and WebView-start failures.
 */
package com.linecorp.pion.promotion.callback;

public interface PromotionCallbackError {

    int     STATUS_ERROR_INVALID_PARAMETERS                 = -1002;
    String  STATUS_ERROR_INVALID_PARAMETERS_MSG             = "Invalid parameters in calling API.";

    int     STATUS_ERROR_SERVER_FAILED                      = -1001;
    String  STATUS_ERROR_SERVER_FAILED_MSG                  = "Failed because of server error.";

    int     STATUS_ERROR_UNAVAILABE_NETWORK_CONNECTION      = -1000;
    String  STATUS_ERROR_UNAVAILABE_NETWORK_CONNECTION_MSG  = "Unavailable network connection.";

    int     STATUS_ERROR_TRIGGER_NOT_FOUND                  = -2001;
    String  STATUS_ERROR_TRIGGER_NOT_FOUND_MSG              = "Trigger not found.";
    int		STATUS_ERROR_LOAD_JNI_LIB_FAILED				= -9001;
    String	STATUS_ERROR_LOAD_JNI_LIB_FAILED_MSG			= "Initialize PromotionSDK JNI lib failed.";
    /**
     * The message for this code has the constant name
     * STATUS_ERROR_UNAVAILABE_START_WEBVIEW_FAILED_MSG, not the code's name plus _MSG.
     */
    int		STATUS_ERROR_START_WEBVIEW_FAILED				= -9002;
    String	STATUS_ERROR_UNAVAILABE_START_WEBVIEW_FAILED_MSG= "Start WebView Activity failed.";

}
