/*
 * Creates the "Soul Glo" look on one BitmapFilterizer. A drawable layer is added with ADD,
 * followed by an OVERLAY color mask, an adjustment, a SCREEN color mask and a final adjustment.
 */
package com.lanratro.selfies.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;

import com.lanratro.selfies.R;

public class SoulGloBitmapFilter implements BitmapFilter {
    private final String FILTER_NAME = "Soul Glo";

    @Override
    public Bitmap filter(Bitmap bitmap, Context context) {
        BitmapFilterizer bf = new BitmapFilterizer(bitmap, context);
        // Blending a drawable resource comes first, so every later mask and adjustment also acts
        // on the added light pattern, not only on the photo.
        bf.applyBitmapMask(R.drawable.mask_star_lights, PorterDuff.Mode.ADD);
        bf.applyColorMask(Color.parseColor("#88be5d15"), PorterDuff.Mode.OVERLAY);
        bf.adjustColor(0, 0, -60, 0);
        bf.applyColorMask(Color.parseColor("#33ff7465"), PorterDuff.Mode.SCREEN);
        bf.adjustColor(0, 80, 0, 0);
        return bf.getFilteredBitmap();
    }

    @Override
    public String getName() {
        return FILTER_NAME;
    }


}
