/*
 * Produces the "Happy Joy Joy" look by driving a single BitmapFilterizer through a fixed sequence
 * of steps. It makes one color adjustment, then blends a SCREEN mask and an OVERLAY mask, then
 * makes two more adjustments.
 */
package com.lanratro.selfies.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;

public class HappyJoyBitmapFilter implements BitmapFilter {
    private final String FILTER_NAME = "Happy Joy Joy";

    @Override
    public Bitmap filter(Bitmap bitmap, Context context) {
        BitmapFilterizer bf = new BitmapFilterizer(bitmap, context);
        bf.adjustColor(-20, 0, 0, 0);
        bf.applyColorMask(Color.parseColor("#4D9b975d"), PorterDuff.Mode.SCREEN);
        bf.applyColorMask(Color.parseColor("#66ffa256"), PorterDuff.Mode.OVERLAY);
        bf.adjustColor(0, 0, -50, 0);
        bf.adjustColor(0, 100, 0, 0);
        // The caller gets whatever bitmap the filterizer holds after its last step.
        return bf.getFilteredBitmap();
    }

    @Override
    public String getName() {
        return FILTER_NAME;
    }


}
