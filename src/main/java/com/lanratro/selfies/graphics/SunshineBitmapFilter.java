/*
 * Produces the "Sunshine" look on one BitmapFilterizer. A drawable layer is blended with SCREEN,
 * then one OVERLAY and two SCREEN color masks are applied, and a single combined color adjustment
 * finishes it.
 */
package com.lanratro.selfies.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;

import com.lanratro.selfies.R;

public class SunshineBitmapFilter implements BitmapFilter {
    private final String FILTER_NAME = "Sunshine";

    @Override
    public Bitmap filter(Bitmap bitmap, Context context) {
        BitmapFilterizer bf = new BitmapFilterizer(bitmap, context);
        // Uses a drawable resource id rather than a color, so the filter relies on that resource
        // being packaged with the app.
        bf.applyBitmapMask(R.drawable.mask_yellow_flames, PorterDuff.Mode.SCREEN);
        bf.applyColorMask(Color.parseColor("#26F6CA32"), PorterDuff.Mode.OVERLAY);
        bf.applyColorMask(Color.parseColor("#73E07FD3"), PorterDuff.Mode.SCREEN);
        bf.applyColorMask(Color.parseColor("#26FF8656"), PorterDuff.Mode.SCREEN);
        bf.adjustColor(-10, 50, 0, 0);
        return bf.getFilteredBitmap();
    }

    @Override
    public String getName() {
        return FILTER_NAME;
    }

}
