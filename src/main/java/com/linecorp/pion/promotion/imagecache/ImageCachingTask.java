/*
 * Loads one image off the main thread and hands it to a NetworkCallback on the main thread. A URL
 * already in ImageCacheManager is served from memory with no request. Otherwise the image is
 * fetched over HTTP, decoded and stored in that cache before it is returned. Any failure becomes
 * the task's result, so onPostExecute tells an image from an error by its type.
 */
package com.linecorp.pion.promotion.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.linecorp.pion.promotion.exception.NetworkConnectionException;
import com.linecorp.pion.promotion.network.NetworkCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gives the bitmap at a URL: from ImageCacheManager when it holds it, else downloaded, decoded and
 * kept there. The callback hears of it, or of the failure, on the main thread.
 */
public class ImageCachingTask extends AsyncTask<String, Void, Object> {
    /**
     * Both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 10000;

    private final ImageCacheManager cacheManager;
    private final NetworkCallback<Bitmap> callback;

    public ImageCachingTask(Context context, NetworkCallback<Bitmap> callback) {
        this.cacheManager = ImageCacheManager.createInstance(context);
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        // Only the first URL is used; any further ones are ignored.
        String url = urls[0];
        Bitmap bitmap = cacheManager.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any status but 200 fails the load, even if a body came back.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new NetworkConnectionException();
            }
            try (InputStream is = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(is);
            }
            // BitmapFactory.decodeStream returns null rather than throwing when the bytes are not
            // an image it can decode, so this turns that case into an error instead of a null
            // bitmap.
            if (bitmap == null) {
                throw new IOException("not an image: " + url);
            }
            cacheManager.put(url, bitmap);
            return bitmap;
        } catch (Exception e) {
            // The exception is returned rather than thrown, because onPostExecute only receives
            // doInBackground's return value.
            return e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A Bitmap is the success result; anything else is an Exception returned by
        // doInBackground.
        if (result instanceof Bitmap) {
            callback.onResult((Bitmap) result);
        } else {
            callback.onError((Exception) result);
        }
    }
}
