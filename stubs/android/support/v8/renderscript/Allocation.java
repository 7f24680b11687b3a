// Stand-in for the support library's RenderScript Allocation: a plain Java array of ARGB pixels, filled from a
// bitmap (getPixel) or empty, and copied back into a bitmap (setPixels).
package android.support.v8.renderscript;

import android.graphics.Bitmap;

/**
 * Pixel memory for the stand-in scripts.
 */
public class Allocation {
    final Type mType;
    final int[] mPixels;

    private Allocation(Type type) {
        mType = type;
        mPixels = new int[type.mX * type.mY];
    }

    /** An allocation the size of the bitmap, holding a copy of its pixels. */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Allocation allocation = new Allocation(new Type(Element.U8_4(rs), width, height));
        // Pixel by pixel: getPixel answers 0 for a bitmap whose pixels Robolectric's legacy graphics
        // does not keep (one made through a Matrix), where getPixels throws.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                allocation.mPixels[y * width + x] = bitmap.getPixel(x, y);
            }
        }
        return allocation;
    }

    /** An empty (transparent) allocation of the given shape. */
    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return mType;
    }

    /** Writes the pixels into a bitmap of the same size. */
    public void copyTo(Bitmap bitmap) {
        if (bitmap.getWidth() != mType.mX || bitmap.getHeight() != mType.mY) {
            throw new IllegalArgumentException("Bitmap size does not match the allocation");
        }
        bitmap.setPixels(mPixels, 0, mType.mX, 0, 0, mType.mX, mType.mY);
    }
}
