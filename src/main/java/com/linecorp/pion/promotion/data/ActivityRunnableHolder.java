/*
 * Queues UI runnables and posts them one at a time to a Handler, with a shown callback at the
 * start of each sequence and a dismissed callback at its end. addRunnable pushes a runnable onto a
 * stack. postActivity pops the newest one and posts it. completed either posts the next runnable
 * or, once the stack is empty, ends the sequence and clears the trigger's callback. One shared
 * instance comes from the lazy holder class.
 */
package com.linecorp.pion.promotion.data;

import android.os.Handler;

import com.linecorp.pion.promotion.PromotionManager;
import com.linecorp.pion.promotion.callback.PromotionCallback;
import com.linecorp.pion.promotion.callback.TriggerCallbackManager;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActivityRunnableHolder {
    private volatile AtomicBoolean postingLock = new AtomicBoolean(false);
    /**
     * True at the start of a sequence, so the shown callback fires once per sequence; completed
     * sets it back to true after the dismissed callback.
     */
    private volatile AtomicBoolean isFirst = new AtomicBoolean(true);
    /**
     * Stack order means the runnable added last is posted first.
     */
    private volatile Stack<Runnable> acitivityRunnables = new Stack<Runnable>();
    /**
     * A Handler built without a Looper binds to the thread that first calls getInstance, so that
     * thread needs a Looper.
     */
    private Handler mHandler = new Handler();

    private static class Holder {
        private static final ActivityRunnableHolder instance = new ActivityRunnableHolder();
    }

    public static ActivityRunnableHolder getInstance() {
        return Holder.instance;
    }

    private ActivityRunnableHolder() {

    }

    // for synchronized posting
    public synchronized void postActivity(int triggerId) {

        if(postingLock.get() == true){
            return;
        }
        postingLock.set(true);

        if(isFirst.get() == true) {
            isFirst.set(false);
            PromotionManager.sharedInstance().doCallback(
                    PromotionCallback.Event.ON_WEBVIEW_SHOWN, TriggerCallbackManager.getInstance().get(triggerId),
                    1001, "WebView Shown");
        }

        if (!acitivityRunnables.isEmpty()) {
            Runnable runnable = acitivityRunnables.pop();
            mHandler.post(runnable);
        }
        postingLock.set(false);
    }

    public void completed(int triggerId){

        if(acitivityRunnables.size() == 0){
            PromotionManager.sharedInstance().doCallback(
                    PromotionCallback.Event.ON_WEBVIEW_DISMISSED, TriggerCallbackManager.getInstance().get(triggerId),
                    1002, "WebView Dismissed");
            TriggerCallbackManager.getInstance().remove(triggerId);
            // Resetting here makes the next postActivity report ON_WEBVIEW_SHOWN again.
            isFirst.set(true);
            return;
        }
        postActivity(triggerId);
    }

    public void addRunnable(Runnable runnable) {
        acitivityRunnables.add(runnable);
    }
}
