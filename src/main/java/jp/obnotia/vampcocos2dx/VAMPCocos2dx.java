package jp.obnotia.vampcocos2dx;

import android.app.Activity;

/**
 * The plug-in's start: the game calls init with its activity before any other VAMP call, so that
 * VAMPWrapper can run the SDK's calls on that activity's UI thread.
 */
public class VAMPCocos2dx {
    public static void init(Activity activity) {
        VAMPWrapper.activity = activity;
    }
}
