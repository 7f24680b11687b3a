package com.lanratro.selfies.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

/**
 * Converts the captured image into a Bitmap, crops it to a centered square and
 * scales it, then adjusts it for rotation.  Also mirrors the image if it is
 * flagged as flipped.
 *
 */
public class RawBitmap {

    private byte[] mData;
    private boolean mIsFlipped;

    // the aspect ratio used for cropping the image
    private Size mPreviewSize;

    private int mRotation;

    public RawBitmap(byte[] data, Size previewSize, int rotation, boolean isFlipped) {
        this.mData = data;
        this.mPreviewSize = previewSize;
        this.mRotation = rotation;
        this.mIsFlipped = isFlipped;
    }

    /**
     * Cropping, scaling and mirroring happen before rotation. Rotation therefore works on the
     * already reduced square, and the mirror is horizontal in the unrotated image. Returns null
     * when the data cannot be decoded.
     */
    public Bitmap processImage(int dimension) {
        Bitmap bitmap = decodeBitmap();
        if (bitmap == null) {
            return null;
        }
        bitmap = getCroppedAndCenteredSquare(bitmap, dimension);

        // A rotation of 0 skips an extra bitmap copy.
        if (mRotation > 0) {
            bitmap = rotateBitmap(bitmap);
        }

        return bitmap;
    }

    private Bitmap decodeBitmap() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPurgeable = true;
        return BitmapFactory.decodeByteArray(mData, 0, mData.length, opts);
    }

    private Bitmap rotateBitmap(Bitmap bitmap) {
        Log.d(Preview.TAG, "cropAndScale: rotating bitmap to " + mRotation);
        Matrix m = new Matrix();
        m.postRotate(mRotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    private Bitmap getCroppedAndCenteredSquare(Bitmap bitmap, int dimension) {
        // crop a square at the center of the bitmap, sized using the preview's aspect ratio
        int pictureWidth = bitmap.getWidth();
        int pictureHeight = bitmap.getHeight();

        double previewRatio = mPreviewSize.getAspectRatio();

        int width;
        int height;
        // Example: a 1600x1200 picture with a 640x480 preview (1.333) gives 1600/1.333 = 1200,
        // clamped to 1200. That yields a 1200x1200 crop at x 200, y 0, and for dimension 600 the
        // scale is 0.5.
        if (pictureWidth > pictureHeight) {
            height = (int) (pictureWidth / previewRatio);
            // The clamp keeps the square inside the picture, so its side never exceeds the shorter
            // edge.
            height = Math.min(height, pictureHeight);
            width = height;
        } else {
            width = (int) (pictureHeight / previewRatio);
            width = Math.min(width, pictureWidth);
            height = width;
        }

        int xOffset = 0;
        int yOffset = 0;

        if (width <= pictureWidth) {
            xOffset = (int) ((pictureWidth - width) * 0.5f);
        }

        if (height <= pictureHeight) {
            yOffset = (int) ((pictureHeight - height) * 0.5f);
        }

        // scale the bitmap to the desired size and mirror it if flipped
        float scale = dimension / (float) width;
        Matrix matrix = new Matrix();
        // A negative x scale mirrors the crop left to right while keeping the same size.
        matrix.setScale((mIsFlipped ? -1 : 1 ) * scale, scale);
        Bitmap bitmapScaled = Bitmap.createBitmap(bitmap, xOffset, yOffset, width, height, matrix, true);

        Log.d(Preview.TAG, "cropAndScale - picture: " + pictureWidth + "x" + pictureHeight +
                " | crop dimensions: " + width + "x" + height +
                " | previewSize was: " + mPreviewSize +
                " | preview aspect: " + previewRatio);
        Log.d(Preview.TAG, "cropAndScale - crop at x: " + xOffset + " and y: " + yOffset);
        Log.d(Preview.TAG, "cropAndScale - cropped and scaled; " +
                "scale: " + scale +
                " | new bitmap size: " + bitmapScaled.getWidth() + "x" + bitmapScaled.getHeight());

        return bitmapScaled;
    }

}
