package com.linecorp.pion.promotion.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Keeps downloaded images by URL in memory, up to an eighth of the process's memory, until
 * destroy() lets them go.
 */
public class ImageCacheManager {
    private static ImageCacheManager instance;

    private final LruCache<String, Bitmap> cache;

    private ImageCacheManager() {
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    /**
     * Returns the cache in use, creating it when there is none.
     */
    public static synchronized ImageCacheManager createInstance(Context context) {
        if (instance == null) {
            instance = new ImageCacheManager();
        }
        return instance;
    }

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public void destroy() {
        cache.evictAll();
        synchronized (ImageCacheManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
