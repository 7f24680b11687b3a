/*
 * Builds the "Polar Vortex" look on one BitmapFilterizer. It starts with a color adjustment and an
 * ADD mask, blends a drawable layer with SCREEN, adds OVERLAY and SCREEN color masks, and ends
 * with two adjustments.
 */
package com.lanratro.selfies.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;

import com.lanratro.selfies.R;

public class PolarVortexBitmapFilter implements BitmapFilter {
    private final String FILTER_NAME = "Polar Vortex";

    @Override
    public Bitmap filter(Bitmap bitmap, Context context) {
        BitmapFilterizer bf = new BitmapFilterizer(bitmap, context);
        bf.adjustColor(0, 20, 0, 0);
        bf.applyColorMask(Color.parseColor("#33AAD6C8"), PorterDuff.Mode.ADD);
        // This step takes a drawable resource id instead of a color, so this filter depends on the
        // app's packaged resources as well as on the colors.
        bf.applyBitmapMask(R.drawable.mask_blue_flames, PorterDuff.Mode.SCREEN);
        bf.applyColorMask(Color.parseColor("#4D005F9B"), PorterDuff.Mode.OVERLAY);
        bf.applyColorMask(Color.parseColor("#3356CDFF"), PorterDuff.Mode.SCREEN);
        bf.adjustColor(0, 0, -30, 0);
        bf.adjustColor(10, 70, 0, 0);
        return bf.getFilteredBitmap();
    }

    @Override
    public String getName() {
        return FILTER_NAME;
    }

}
