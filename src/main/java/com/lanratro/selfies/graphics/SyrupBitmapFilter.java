/*
 * Creates the "Syrup" look on one BitmapFilterizer. It runs two adjustments, one OVERLAY color
 * mask, then two more adjustments, with each call made in fixed order on the filterizer's current
 * image.
 */
package com.lanratro.selfies.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;

public class SyrupBitmapFilter implements BitmapFilter {
    private final String FILTER_NAME = "Syrup";

    @Override
    public Bitmap filter(Bitmap bitmap, Context context) {
        BitmapFilterizer bf = new BitmapFilterizer(bitmap, context);
        bf.adjustColor(0, 10, 0, 0);
        bf.adjustColor(0, 0, -60, 0);
        // This is the only blend in this filter; the other steps are adjustments.
        bf.applyColorMask(Color.parseColor("#66dccdb0"), PorterDuff.Mode.OVERLAY);
        bf.adjustColor(5, 0, 0, 0);
        bf.adjustColor(0, 30, 0, 0);
        return bf.getFilteredBitmap();
    }

    @Override
    public String getName() {
        return FILTER_NAME;
    }

}
