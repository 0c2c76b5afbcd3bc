package com.linecorp.pion.promotion.callback;

import android.util.SparseArray;

/**
 * Keeps the callback of each shown promotion under an int key, so that the screen, which only
 * gets the key, can reach it when it is shown and dismissed.
 */
public class TriggerCallbackManager {
    private static final TriggerCallbackManager instance = new TriggerCallbackManager();

    private final SparseArray<PromotionCallback> callbacks = new SparseArray<>();
    private int nextKey = 0;

    public static TriggerCallbackManager getInstance() {
        return instance;
    }

    public synchronized int put(PromotionCallback callback) {
        callbacks.put(++nextKey, callback);
        return nextKey;
    }

    public synchronized PromotionCallback get(int key) {
        return callbacks.get(key);
    }

    public synchronized void remove(int key) {
        callbacks.remove(key);
    }
}
