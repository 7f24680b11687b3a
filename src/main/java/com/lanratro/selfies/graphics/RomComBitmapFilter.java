/*
 * Builds the "Rom Com" look on one BitmapFilterizer. It makes two separate color adjustments,
 * blends a LIGHTEN mask and an OVERLAY mask, then finishes with two more single-value adjustments.
 */
package com.lanratro.selfies.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;

public class RomComBitmapFilter implements BitmapFilter {
    private final String FILTER_NAME = "Rom Com";

    @Override
    public Bitmap filter(Bitmap bitmap, Context context) {
        BitmapFilterizer bf = new BitmapFilterizer(bitmap, context);
        bf.adjustColor(0, 20, 0, 0);
        bf.adjustColor(0, 0, -40, 0);
        // Each hex string is parsed by Color.parseColor as alpha then RGB, so these masks are
        // blended translucently rather than as opaque fills.
        bf.applyColorMask(Color.parseColor("#3377071c"), PorterDuff.Mode.LIGHTEN);
        bf.applyColorMask(Color.parseColor("#22fc2950"), PorterDuff.Mode.OVERLAY);
        bf.adjustColor(5, 0, 0, 0);
        bf.adjustColor(0, 10, 0, 0);
        return bf.getFilteredBitmap();
    }

    @Override
    public String getName() {
        return FILTER_NAME;
    }

}
