/*
 * A Picasso Transformation: transform paints the source through a shader onto a new square bitmap
 * and hands that back, and key names this transformation so Picasso can tell its results apart in
 * its cache.
 */
package com.lanratro.selfies.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops an image to a circle: the centred square of its shorter side, with transparent corners.
 */
public class CircleTransformation implements Transformation {
    private static final String KEY = "circle";

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix shift = new Matrix();
        // Centres the shorter-side square on the source; e.g. a 400x300 source gives size 300 and
        // a shift of (-50, 0), so source columns 50 to 349 fill the circle.
        shift.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(shift);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        float radius = size / 2f;
        new Canvas(circle).drawCircle(radius, radius, radius, paint);

        // Picasso expects the source to be recycled when a new bitmap is returned, so nothing may
        // read source after this.
        source.recycle();
        return circle;
    }

    @Override
    public String key() {
        return KEY;
    }
}
