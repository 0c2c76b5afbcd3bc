/*
 * Keeps one number, the backoff delay in milliseconds, in a private SharedPreferences file, so it
 * survives process restarts. Until a value is stored, and after a reset, the delay is
 * INITIAL_BACKOFF.
 */
package com.nhn.nni;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the delay of the next backed-off retry, in milliseconds, across restarts.
 */
public class NNIPreferences {
    private static final String PREFERENCE_FILE_NAME = "NNI_Preferences";
    private static final String BACKOFF = "backoff";
    /**
     * 2000 ms, the delay read when nothing is stored.
     */
    public static final long INITIAL_BACKOFF = 2000L;

    private static SharedPreferences getPreference(Context context) {
        return context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static long getBackoff(Context context) {
        return getPreference(context).getLong(BACKOFF, INITIAL_BACKOFF);
    }

    public static void setBackoff(Context context, long backoff) {
        // commit writes to disk synchronously on the calling thread, and its success flag is
        // ignored here.
        getPreference(context).edit().putLong(BACKOFF, backoff).commit();
    }

    public static void resetBackoff(Context context) {
        setBackoff(context, INITIAL_BACKOFF);
    }
}
