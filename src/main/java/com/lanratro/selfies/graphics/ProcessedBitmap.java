/*
 * Keeps an untouched source bitmap alongside a set of edits: flip, rotation, blur radius, an
 * effect list and an optional filter. The visible result is rebuilt lazily. Each mutator only
 * records its edit and sets a dirty flag, and getProcessedBitmap reruns the whole pipeline from
 * the source when that flag is set. The output therefore follows the current settings in a fixed
 * order, not the order in which the edits were made. cloneAndScale gives a field-by-field copy
 * with a resized source.
 */
package com.lanratro.selfies.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

/**
 * Manages a bitmap to flip, rotate, blur, filter and scale
 *
 */
public class ProcessedBitmap implements Cloneable {
    private final String TAG = "Selfies";

    private Bitmap mOriginalBitmap;
    private Bitmap mProcessedBitmap;
    private int mRotation = 0;
    private boolean mIsFlipped = false;
    private float mBlurRadius = 0;
    private BitmapFilter mFilter;

    private ArrayList<BitmapEffect> mEffects;

    /**
     * Starts false, so until some edit is made the processed bitmap is the constructor's bitmap
     * itself and nothing is run.
     */
    private boolean mNeedsProcessing;
    private Context mContext;

    public ProcessedBitmap(Bitmap bitmap, Context context) {
        this.mProcessedBitmap = bitmap;
        this.mOriginalBitmap = bitmap;
        this.mContext = context;
        this.mEffects = new ArrayList<BitmapEffect>();
    }

    public Bitmap getOriginalBitmap() {
        return mOriginalBitmap;
    }

    public void setOriginalBitmap(Bitmap originalBitmap) {
        this.mOriginalBitmap = originalBitmap;
        flagForProcessing();
    }

    public Bitmap getProcessedBitmap() {
        // Reprocessing happens here on read, so repeated reads with no edits in between return the
        // same cached bitmap.
        if (mNeedsProcessing) reprocessBitmap();
        return mProcessedBitmap;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public int getRotation() {
        return mRotation;
    }

    public void rotate() {
        setRotation(mRotation + 90);
    }

    public void setRotation(int rotation) {
        // Values of 360 or more are reset to 0 rather than wrapped: 270 plus 90 gives 360, which
        // becomes 0, but 450 also becomes 0, not 90. Negative values are stored as given, and
        // reprocessBitmap skips rotating for them.
        mRotation = rotation;
        if (mRotation >= 360)
            mRotation = 0;
        flagForProcessing();
    }

    public boolean isFlipped() {
        return mIsFlipped;
    }

    public void flip() {
        mIsFlipped = !mIsFlipped;
        flagForProcessing();
    }

    public void blur(float blurRadius) {
        // A radius of zero or less turns blur off, because isBlurred and the pipeline both test
        // for a value above 0.
        mBlurRadius = blurRadius;
        flagForProcessing();
    }

    public boolean isBlurred() {
        return mBlurRadius > 0;
    }

    public void addEffects(ArrayList<BitmapEffect> effects) {
        mEffects.addAll(effects);
        flagForProcessing();
    }

    public ArrayList<BitmapEffect> getEffects() {
        return mEffects;
    }

    public void addEffect(BitmapEffect effect) {
        // The result applied here is replaced on the next getProcessedBitmap, which rebuilds from
        // the original and runs this effect again in its list position.
        mProcessedBitmap = effect.applyEffect(mProcessedBitmap);
        mEffects.add(effect);
        flagForProcessing();
    }

    public void removeEffect(BitmapEffect effect) {
        // contains and remove go by equals, and only the first equal entry is dropped. Nothing is
        // flagged if no entry matches.
        if (mEffects.contains(effect)) {
            mEffects.remove(effect);
            flagForProcessing();
        }
    }

    public void setFilter(BitmapFilter filter) {
        mFilter = filter;
        flagForProcessing();
    }

    public void unsetFilter() {
        mFilter = null;
        flagForProcessing();
    }

    public BitmapFilter getFilter() {
        return mFilter;
    }

    public boolean hasFilter() {
        return (mFilter != null);
    }

    private void flagForProcessing() {
        mNeedsProcessing = true;
    }

    private void reprocessBitmap() {
        // The flag is cleared before the steps run, so an exception part-way leaves it cleared
        // along with a partly built result.
        mNeedsProcessing = false;
        // The pipeline always starts again from the source bitmap. Flip, rotation, blur, listed
        // effects in insertion order, and the filter are always applied in that order.
        mProcessedBitmap = mOriginalBitmap;

        if (mIsFlipped)
            mProcessedBitmap = new FlipBitmapEffect().applyEffect(mProcessedBitmap);

        if (mRotation > 0)
            mProcessedBitmap = new RotateBitmapEffect().applyEffect(mProcessedBitmap, mRotation);

        if (isBlurred()) {
            // The blur effect is created on each rebuild using the context that is current at that
            // moment.
            BlurBitmapEffect blurEffect = new BlurBitmapEffect(mBlurRadius, mContext);
            mProcessedBitmap = blurEffect.applyEffect(mProcessedBitmap);
        }

        for (BitmapEffect efx : mEffects)
            mProcessedBitmap = efx.applyEffect(mProcessedBitmap);

        if (hasFilter()) {
            mProcessedBitmap = mFilter.filter(mProcessedBitmap, mContext);
        }
    }

    @Override
    public Object clone() {
        ProcessedBitmap cloned = null;
        try {
            // Object.clone copies fields one by one, so the copy shares this instance's effect
            // list, source bitmap and context until one of them is replaced.
            cloned = (ProcessedBitmap) super.clone();
        } catch (CloneNotSupportedException e) {
            // On failure the error is logged and null is returned, which cloneAndScale passes on
            // to its caller.
            Log.e(TAG, "Could not clone ProcessedBitmap", e);
        }
        return cloned;
    }

    public ProcessedBitmap cloneAndScale(float scale) {
        // Sizes come from the original bitmap, not the rotated one, and are truncated: a 1000 by
        // 750 source at scale 0.333 becomes 333 by 249.
        int destWidth = (int) (mOriginalBitmap.getWidth() * scale);
        int destHeight = (int) (mOriginalBitmap.getHeight() * scale);
        return cloneAndScale(destWidth, destHeight);
    }

    public ProcessedBitmap cloneAndScale(int destWidth, int destHeight) {
        ProcessedBitmap pb = (ProcessedBitmap) this.clone();
        if (pb == null)
            return null;
        // createScaledBitmap rejects a width or height of 0, which small scales can produce.
        // Setting the new source flags the clone, so its first read rebuilds every edit at the new
        // size.
        pb.setOriginalBitmap(
                Bitmap.createScaledBitmap(pb.getOriginalBitmap(), destWidth, destHeight, false));
        return pb;
    }
}
