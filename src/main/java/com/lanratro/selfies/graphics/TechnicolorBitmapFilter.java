/*
 * Builds the "Technicolor" look on one BitmapFilterizer. It starts with an adjustment and a
 * LIGHTEN color mask, then runs three more adjustments in fixed order before returning the
 * filterizer's result.
 */
package com.lanratro.selfies.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;

public class TechnicolorBitmapFilter implements BitmapFilter {

    private final String FILTER_NAME = "Technicolor";

    @Override
    public Bitmap filter(Bitmap bitmap, Context context) {
        BitmapFilterizer bf = new BitmapFilterizer(bitmap, context);
        bf.adjustColor(0, 20, 0, 0);
        // LIGHTEN keeps the lighter of mask and image per channel, so this mask mainly lifts
        // darker areas.
        bf.applyColorMask(Color.parseColor("#88423585"), PorterDuff.Mode.LIGHTEN);
        bf.adjustColor(0, 0, -20, 0);
        bf.adjustColor(5, 0, 0, 0);
        bf.adjustColor(0, 40, 0, 0);
        return bf.getFilteredBitmap();
    }

    @Override
    public String getName() {
        return FILTER_NAME;
    }

}
