package com.linecorp.pion.promotion.channel;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import org.json.JSONException;

/**
 * The object the promotion page reaches as PIONPRM_ANDROID: it posts JSON messages that the screen
 * acts on.
 */
public abstract class PionPrmAndroidWebInterface {
    protected final Activity activity;

    public PionPrmAndroidWebInterface(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public abstract void postMessage(String cmd) throws JSONException;
}
