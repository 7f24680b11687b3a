/*
 * Loads stream selfies from a ModelCursor by position, keeps up to 10 of them in an LRU cache, and
 * warms data ahead in the scroll direction. cache() is given the current position. When not
 * scrolling, SelfieLoader touches the like state and last-read position of up to 10 rows from the
 * current one. ImagePreloader always asks SelfiePreloader to load the current card image of a few
 * rows offset from the current one. setCursor must be called before any lookup, and it empties
 * every cache.
 */
package com.lanratro.selfies.stream;

import android.content.Context;
import android.util.LruCache;

import com.lanratro.selfies.model.ModelCursor;

public class StreamCache {

    private static final int SELFIE_CACHE_SIZE = 10;
    private ModelCursor<StreamSelfie> mCursor;
    private ImagePreloader mImagePreloader = new ImagePreloader();
    private SelfieLoader mSelfieLoader = new SelfieLoader();
    /**
     * Maps cursor position to selfie; LruCache counts entries here, so at most 10 are held.
     * Entries belong to one cursor, which is why setCursor clears them.
     */
    private LruCache<Integer, StreamSelfie> mSelfieCache = new LruCache<Integer, StreamSelfie>(SELFIE_CACHE_SIZE);
    private SelfiePositionSaver mPositionSaver;
    private Context mContext;

    public StreamCache(Context context, SelfiePositionSaver positionSaver) {
        mContext = context;
        mPositionSaver = positionSaver;
    }

    public void setCursor(ModelCursor<StreamSelfie> cursor) {
        mCursor = cursor;
        clearCache();
    }

    /**
     * On a miss the shared cursor is moved to the position and its model is cached, so this call
     * changes the cursor's position.
     */
    public StreamSelfie getSelfieAtPosition(int position) {
        StreamSelfie selfie = mSelfieCache.get(position);
        if (selfie == null) {
            mCursor.moveToPosition(position);
            selfie = mCursor.getModel();
            mSelfieCache.put(position, selfie);
        }
        return selfie;
    }

    public void clearCache() {
        mSelfieCache.evictAll();
        mSelfieLoader.clearCache();
        mImagePreloader.clearCache();
        StreamSelfie.clearCache();
    }

    /**
     * Example with position 20 of 100, scrolling down and not scrolling: SelfieLoader visits 20
     * through 29, and ImagePreloader visits 22 through 26.
     */
    public void cache (StreamSelfie currentSelfie, int position, boolean isScrollingUp, boolean isScrolling) {
        int total = mCursor.getCount();
        if (!isScrolling) {
            mSelfieLoader.preload(position, total, isScrollingUp);
        }
        mImagePreloader.preload(isScrollingUp, currentSelfie, position, total);
    }

    private class ImagePreloader {

        private static final int PRELOAD_SIZE = 5;
        private static final int PRELOAD_OFFSET_DOWN = 2;
        private static final int PRELOAD_OFFSET_UP = 1;
        private SelfiePreloader mLoader;

        public ImagePreloader() {
            mLoader = SelfiePreloader.getInstance();
        }

        public void preload(boolean isScrollingUp, StreamSelfie currentSelfie, int position, int total) {
            if (isScrollingUp) {
                preloadUp(currentSelfie, position, total);
            } else {
                preloadDown(currentSelfie, position, total);
            }
        }

        /**
         * Expires preloads older than the current selfie, then walks upward from position-1 down
         * to position-6, clamped at 0. Example: position 20 visits 19 through 14.
         */
        private void preloadUp(StreamSelfie currentSelfie, int position, int total) {
            mLoader.expireOlder(currentSelfie);
            for (int pos = Math.max(0, position - PRELOAD_OFFSET_UP); pos >= Math.max(0, position - PRELOAD_SIZE - PRELOAD_OFFSET_UP); pos--) {
                preloadSelfie(mLoader, pos);
            }
        }

        /**
         * Expires preloads newer than the current selfie, then loads from position+2 up to
         * position+6, stopping before total. Example: position 98 of 100 loads nothing.
         */
        private void preloadDown(StreamSelfie currentSelfie, int position, int total) {
            mLoader.expireNewer(currentSelfie);
            for (int pos = Math.min(total, position + PRELOAD_OFFSET_DOWN); pos < Math.min(position + PRELOAD_SIZE + PRELOAD_OFFSET_DOWN, total); pos++) {
                preloadSelfie(mLoader, pos);
            }
        }

        /**
         * Preloads, at screen width, the card the position saver marks as current for that row;
         * rows with no reactions are skipped.
         */
        private void preloadSelfie(SelfiePreloader loader, int pos) {
            StreamSelfie selfie = getSelfieAtPosition(pos);
            SelfieReactions reactions = new SelfieReactions(selfie);
            if (!reactions.isEmpty()) {
                loader.preload(reactions.get(mPositionSaver.getCurrentPosition(reactions, selfie)), SelfieView.getImageWidth(mContext));
            }
        }

        public void clearCache() {
            mLoader.clearAll();
        }
    }

    /**
     * Remembers up to 10 warmed positions so repeat calls skip them. Downward it visits current
     * through current+9, below total; upward it visits current down to current-9, above 0.
     */
    private class SelfieLoader {

        private static final int PRELOAD_REACTION_SIZE = 10;
        private LruCache<Integer, Integer> mCache = new LruCache<Integer, Integer>(PRELOAD_REACTION_SIZE);

        public void clearCache() {
            mCache.evictAll();
        }

        public void preload(int current, int total, boolean isScrollingUp) {
            if (isScrollingUp) {
                preloadUp(current, total);
            } else {
                preloadDown(current, total);
            }
        }

        private void preloadDown(int current, int total) {
            for (int i = current; i < Math.min(current + PRELOAD_REACTION_SIZE, total); i++) {
                preloadSelfie(i);
            }
        }

        private void preloadUp(int current, int total) {
            for (int i = current; i > Math.max(0, current - PRELOAD_REACTION_SIZE); i--) {
                preloadSelfie(i);
            }
        }

        /**
         * The results of isLiked and getLastRead are ignored; only the calls themselves matter.
         * The value 0 just marks the position as done.
         */
        private void preloadSelfie(int i) {
            if (mCache.get(i) == null) {
                StreamSelfie item = getSelfieAtPosition(i);
                SelfieReactions reactions = new SelfieReactions(item);
                item.isLiked();
                mPositionSaver.getLastRead(item, reactions);
                mCache.put(i, 0);
            }
        }
    }
}
