package com.lanratro.selfies.graphics;

import android.graphics.Bitmap;

/**
 * Mirrors a bitmap left to right into a new bitmap of the same size; the source is left
 * unchanged. Pixels are moved row by row rather than drawn through a Matrix.
 */
public class FlipBitmapEffect extends BitmapEffect {
    @Override
    public Bitmap applyEffect(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();
        Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            RotateBitmapEffect.readRow(src, y, row);
            RotateBitmapEffect.reverse(row);
            dst.setPixels(row, 0, width, 0, y, width, 1);
        }
        return dst;
    }
}
