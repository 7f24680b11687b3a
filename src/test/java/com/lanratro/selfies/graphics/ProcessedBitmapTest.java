package com.lanratro.selfies.graphics;

import com.lanratro.selfies.AppTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.graphics.Bitmap;

import org.junit.Test;

/**
 * The camera's rotate and mirror buttons go through ProcessedBitmap, which rebuilds the picture
 * from the untouched original each time.
 */
public class ProcessedBitmapTest extends AppTestCase {
    private static final int W = 3;
    private static final int H = 2;

    @Test
    public void rotateAndMirrorMovePixelsAndKeepTheOriginal() {
        Bitmap original = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < W; x++) {
            for (int y = 0; y < H; y++) {
                original.setPixel(x, y, colour(x, y));
            }
        }
        ProcessedBitmap processed = new ProcessedBitmap(original, mContext);

        processed.rotate();
        Bitmap rotated = processed.getProcessedBitmap();
        assertNotSame(original, rotated);
        assertEquals(H, rotated.getWidth());
        assertEquals(W, rotated.getHeight());
        for (int x = 0; x < W; x++) {
            for (int y = 0; y < H; y++) {
                // Clockwise: the left column becomes the top row, read bottom to top.
                assertEquals(colour(x, y), rotated.getPixel(H - 1 - y, x));
            }
        }

        processed.flip();
        Bitmap mirroredThenRotated = processed.getProcessedBitmap();
        for (int x = 0; x < W; x++) {
            for (int y = 0; y < H; y++) {
                assertEquals(colour(x, y), mirroredThenRotated.getPixel(H - 1 - y, W - 1 - x));
            }
        }

        for (int x = 0; x < W; x++) {
            for (int y = 0; y < H; y++) {
                assertEquals(colour(x, y), original.getPixel(x, y));
            }
        }
    }

    @Test
    public void saturationKeepsTheColourStepsBeforeIt() {
        ColorMatrixBuilder builder = new ColorMatrixBuilder();
        builder.adjustColor(10f, 0f, -100f, 0f);
        // Brightened by 10, then grey: the offset of the red row stays 10.
        assertEquals(10f, builder.getColorMatrix().getArray()[4], 0.01f);
    }

    private static int colour(int x, int y) {
        return 0xff000000 | (x * 80) << 16 | (y * 120) << 8;
    }
}
