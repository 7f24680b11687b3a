/*
 * Identity filter, named "Neutral", which returns the exact bitmap instance it was given without
 * touching it or using the context.
 */
package com.lanratro.selfies.graphics;

import android.content.Context;
import android.graphics.Bitmap;

public class OriginalBitmapFilter implements BitmapFilter {
    private final String FILTER_NAME = "Neutral";

    @Override
    public Bitmap filter(Bitmap bitmap, Context context) {
        return bitmap;
    }

    @Override
    public String getName() {
        return FILTER_NAME;
    }


}
