package com.linecorp.pion.promotion.callback;

/**
 * Implemented by the game to hear of the SDK's events. The code and message of an error are those
 * of PromotionCallbackError.
 */
public interface PromotionCallback {
    enum Event {
        ON_INITIALIZED,
        ON_WEBVIEW_SHOWN,
        ON_WEBVIEW_DISMISSED,
        ON_ERROR
    }

    void onCallback(Event event, int code, String message);
}
