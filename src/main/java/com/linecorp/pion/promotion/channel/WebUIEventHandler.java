package com.linecorp.pion.promotion.channel;

import android.app.Dialog;
import android.content.Context;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

/**
 * Implemented by the game to show the promotion page's dialogs its own way. The code is the
 * event's (for example "PRMWEB_0001" for a JavaScript alert); the result, null for an event
 * dialog, must be answered. For a JavaScript dialog, returning null lets the screen show its own.
 */
public interface WebUIEventHandler {
    Dialog dialogAlert(Context context, String message, String code, JsResult jsResult);
    Dialog dialogConfirm(Context context, String message, String code, JsResult jsResult);
    Dialog dialogPrompt(Context context, String message, String code, JsPromptResult jsPromptResult);
}
