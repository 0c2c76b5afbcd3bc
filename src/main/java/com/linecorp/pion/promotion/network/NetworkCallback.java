package com.linecorp.pion.promotion.network;

/**
 * Hears of one request's outcome on the main thread: its result or the exception it failed with.
 */
public interface NetworkCallback<T> {
    void onResult(T obj);
    void onError(Exception e);
}
