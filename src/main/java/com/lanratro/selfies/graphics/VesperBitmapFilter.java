/*
 * Builds the "Vesper" look on one BitmapFilterizer. One adjustment is followed by LIGHTEN and
 * SCREEN color masks, then three separate single-value adjustments in fixed order.
 */
package com.lanratro.selfies.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;

public class VesperBitmapFilter implements BitmapFilter {
    private final String FILTER_NAME = "Vesper";

    @Override
    public Bitmap filter(Bitmap bitmap, Context context) {
        BitmapFilterizer bf = new BitmapFilterizer(bitmap, context);
        bf.adjustColor(0, 20, 0, 0);
        // LIGHTEN with this translucent mask raises only the channels of the image that are darker
        // than the mask.
        bf.applyColorMask(Color.parseColor("#66423585"), PorterDuff.Mode.LIGHTEN);
        bf.applyColorMask(Color.parseColor("#44485013"), PorterDuff.Mode.SCREEN);
        bf.adjustColor(0, 0, -30, 0);
        bf.adjustColor(20, 0, 0, 0);
        bf.adjustColor(0, 50, 0, 0);
        return bf.getFilteredBitmap();
    }

    @Override
    public String getName() {
        return FILTER_NAME;
    }

}
