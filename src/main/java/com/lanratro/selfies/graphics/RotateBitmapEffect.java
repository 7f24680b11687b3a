package com.lanratro.selfies.graphics;

import android.graphics.Bitmap;

/**
 * Turns a bitmap clockwise by a multiple of 90 degrees into a new bitmap; the source is left
 * unchanged. Width and height swap at 90 and 270 degrees. Pixels are moved row by row rather
 * than drawn through a Matrix, so the result is exact and needs only one row of extra memory.
 */
public class RotateBitmapEffect extends BitmapEffect {
    private int mDegrees = 0;

    public RotateBitmapEffect() {
    }

    public RotateBitmapEffect(int degrees) {
        mDegrees = degrees;
    }

    /**
     * Applies the rotation given to the constructor; with none, returns src itself.
     */
    @Override
    public Bitmap applyEffect(Bitmap src) {
        return applyEffect(src, mDegrees);
    }

    /**
     * @param degrees a multiple of 90; 0 (or 360) returns src itself
     */
    public Bitmap applyEffect(Bitmap src, int degrees) {
        int turns = ((degrees / 90) % 4 + 4) % 4;
        if (turns == 0) {
            return src;
        }
        int width = src.getWidth();
        int height = src.getHeight();
        boolean swap = (turns != 2);
        Bitmap dst = Bitmap.createBitmap(swap ? height : width, swap ? width : height,
                Bitmap.Config.ARGB_8888);

        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            readRow(src, y, row);
            if (turns == 1) {
                // The row becomes a column, from the right edge inwards, read top to bottom.
                dst.setPixels(row, 0, 1, height - 1 - y, 0, 1, width);
            } else {
                reverse(row);
                if (turns == 2) {
                    dst.setPixels(row, 0, width, 0, height - 1 - y, width, 1);
                } else {
                    dst.setPixels(row, 0, 1, y, 0, 1, width);
                }
            }
        }
        return dst;
    }

    /**
     * Reads row y pixel by pixel. getPixel answers 0 for a bitmap whose pixels the host does not
     * keep (Robolectric's legacy graphics, for one made through a Matrix), where getPixels throws.
     */
    static void readRow(Bitmap src, int y, int[] row) {
        for (int x = 0; x < row.length; x++) {
            row[x] = src.getPixel(x, y);
        }
    }

    static void reverse(int[] row) {
        for (int i = 0, j = row.length - 1; i < j; i++, j--) {
            int swap = row[i];
            row[i] = row[j];
            row[j] = swap;
        }
    }
}
