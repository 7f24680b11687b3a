/*
 * Produces the "Verdant" look on one BitmapFilterizer. It makes a combined adjustment, blends a
 * SCREEN mask and then an OVERLAY color mask, and finishes with two adjustments.
 */
package com.lanratro.selfies.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;

public class VerdantBitmapFilter implements BitmapFilter {
    private final String FILTER_NAME = "Verdant";

    @Override
    public Bitmap filter(Bitmap bitmap, Context context) {
        BitmapFilterizer bf = new BitmapFilterizer(bitmap, context);
        bf.adjustColor(-40, 20, 0, 0);
        // SCREEN runs before OVERLAY, so the overlay blends against an image that has already been
        // lightened.
        bf.applyColorMask(Color.parseColor("#66C1CD98"), PorterDuff.Mode.SCREEN);
        bf.applyColorMask(Color.parseColor("#3373B781"), PorterDuff.Mode.OVERLAY);
        bf.adjustColor(0, 0, -20, 0);
        bf.adjustColor(-10, 80, 0, 0);
        return bf.getFilteredBitmap();
    }

    @Override
    public String getName() {
        return FILTER_NAME;
    }

}
