package jp.obnotia.vampcocos2dx.a;

import android.util.Log;

/**
 * The plug-in's log, written only while debug is on.
 */
public class Logger {
    public static final String TAG = "VAMPCocos2dx";
    public static boolean debug = false;

    public static void log(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }
}
