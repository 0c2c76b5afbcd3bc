/*
 * Sends the NNI client's messages to Android's log under the tag "NNI", at debug, info or error
 * level.
 */
package com.nhn.nni;

import android.util.Log;

/**
 * The NNI client's log.
 */
public class Logger {
    private static final String TAG = "NNI";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    /**
     * The throwable's own string is used as the message, and a null throwable gives "null".
     */
    public static void e(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
