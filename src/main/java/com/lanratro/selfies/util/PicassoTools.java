/*
 * Builds one Picasso instance on first request, backed by an LruCache kept beside it so clearCache
 * can empty the memory cache; the first caller's context creates both.
 */
package com.lanratro.selfies.util;

import android.content.Context;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

/**
 * Access to Picasso and a shared memory cache.
 */
public class PicassoTools {
    private static Picasso sPicasso = null;
    private static LruCache sCache = null;

    public static Picasso getPicasso(Context context) {
        if (sPicasso == null) {
            sCache = new LruCache(context);
            sPicasso = new Picasso.Builder(context).memoryCache(sCache).build();
        }

        return sPicasso;
    }

    public static void clearCache() {
        if (sCache != null) {
            sCache.clear();
        }
    }
}
