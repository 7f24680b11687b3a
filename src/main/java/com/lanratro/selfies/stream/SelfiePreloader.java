package com.lanratro.selfies.stream;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.widget.ImageView;

import com.lanratro.selfies.util.Memory;
import com.lanratro.selfies.util.PicassoTools;
import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * SelfiePreloader is a class to preload StreamSelfie images. These images get set to imageviews
 * that are kept in memory. Use the initialize method to set a singleton instance for use in the
 * main app context.
 */
public class SelfiePreloader {
    /**
     * Expiry starts once 4 images are cached. On low memory the size is 0, so preload does
     * nothing.
     */
    private static final int PRELOAD_MAX_BEFORE_EXPIRE = 4;
    private static final int PRELOAD_MAX_BEFORE_EXPIRE_LOW = 0;
    private static SelfiePreloader sInstance = null;

    private final Context mContext;
    /**
     * Selfie id to an off-screen ImageView that holds the loaded drawable.
     */
    private final SparseArray<ImageView> mCache = new SparseArray<>();
    /**
     * Holds each in-flight ImageView so the load target stays referenced until a callback runs.
     */
    private final SparseArray<ImageView> mLoading = new SparseArray<>();
    /**
     * Parent id to the last preloaded selfie id. A second preload for the same parent overwrites
     * the entry, and the earlier image can then no longer be expired.
     */
    private final HashMap<Integer, Integer> mExpiry = new HashMap<>();
    /**
     * 0 means not computed yet. On low memory it stays 0, so the check runs on each call.
     */
    private int mCacheSize = 0;

    private SelfiePreloader(Context context) {
        mContext = context;
    }

    /**
     * This method initializes the SelfiePreloader singleton
     *
     * @param context main context from the application launch
     */
    public static void initialize(Context context) {
        // Initialization is allowed once. A second call throws.
        if (sInstance != null) {
            throw new RuntimeException("SelfiePreloader has already been initialized");
        }

        sInstance = new SelfiePreloader(context);
    }

    public static SelfiePreloader getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("SelfiePreloader has not been initialized");
        }

        return sInstance;
    }

    /**
     * Loads still in flight are left alone and add their results when they finish.
     */
    public void clearAll() {
        mCache.clear();
        mExpiry.clear();
    }

    private int getCacheSize() {
        if (mCacheSize == 0) {
            mCacheSize = Memory.isLowMemory() ? PRELOAD_MAX_BEFORE_EXPIRE_LOW : PRELOAD_MAX_BEFORE_EXPIRE;
        }

        return mCacheSize;
    }

    /**
     * This method loads a selfie's imageurl into an imageview. It does this to preload the datacache of
     * the urls into memory.
     *
     * @param selfie     StreamSelfie to be preloaded
     * @param imageWidth desired image width
     */
    public void preload(final StreamSelfie selfie, int imageWidth) {
        // Can't be preloaded or loading or there's no cache capacity set
        if (mCache.indexOfKey(selfie.getId()) >= 0 || mLoading.indexOfKey(selfie.getId()) >= 0
                || getCacheSize() <= 0) {
            return;
        }

        // The view is never attached. It only receives the decoded image.
        final ImageView view = new ImageView(mContext);
        mLoading.put(selfie.getId(), view);

        RequestCreator creator = PicassoTools.getPicasso(mContext).load(selfie.getImageUrl(imageWidth));
        creator.into(view, new Callback() {
            @Override
            public void onSuccess() {
                mLoading.remove(selfie.getId());
                mCache.put(selfie.getId(), view);
                mExpiry.put(selfie.getParentId(), selfie.getId());
            }

            @Override
            public void onError() {
                mLoading.remove(selfie.getId());
            }
        });
    }

    /**
     * Remove all selfies that are cached for parents that have an id that is newer than the
     * parent given
     *
     * @param selfie parent selfie
     */
    public void expireNewer(StreamSelfie selfie) {
        // Nothing is expired until the cache holds at least getCacheSize() images, for example 4.
        if (mCache.size() < getCacheSize()) {
            return;
        }

        Integer parentId = selfie.getParentId();

        for (Iterator<Map.Entry<Integer, Integer>> iterator = mExpiry.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Integer, Integer> entry = iterator.next();
            // Removes every cached image whose parent id is greater than the given selfie's parent
            // id.
            if (entry.getKey() > parentId) {
                mCache.remove(entry.getValue());
                iterator.remove();
            }
        }
    }

    /**
     * Remove all selfies that are cached for parents that have an id that is older than the
     * parent given
     *
     * @param selfie parent selfie
     */
    public void expireOlder(StreamSelfie selfie) {
        if (mCache.size() < getCacheSize()) {
            return;
        }

        Integer parentId = selfie.getParentId();

        for (Iterator<Map.Entry<Integer, Integer>> iterator = mExpiry.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Integer, Integer> entry = iterator.next();
            // Removes every cached image whose parent id is smaller than the given selfie's parent
            // id.
            if (entry.getKey() < parentId) {
                mCache.remove(entry.getValue());
                iterator.remove();
            }
        }
    }

    public Drawable getDrawable(StreamSelfie item) {
        if (mCache.indexOfKey(item.getId()) >= 0) {
            ImageView view = mCache.get(item.getId());
            return view.getDrawable();
        } else {
            // No preloaded image exists
            return null;
        }
    }
}
