/*
 * Applies a chain of color and mask operations to a mutable ARGB_8888 copy of a source bitmap,
 * leaving the source untouched. Every operation draws through one Canvas onto that same copy, so
 * effects accumulate in call order, and getFilteredBitmap returns the result so far. Color
 * adjustments are built by ColorMatrixBuilder and applied as a color filter. Masks blend either a
 * flat color or another bitmap using a PorterDuff mode.
 */
package com.lanratro.selfies.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class BitmapFilterizer {
	private Canvas mCanvas;
	private Bitmap mFilteredBitmap;
	
	private Context mContext;

    private int mBitmapWidth;
    private int mBitmapHeight;
	
	public BitmapFilterizer(Bitmap src, Context context) {
		mContext = context;
		mFilteredBitmap = src.copy(Bitmap.Config.ARGB_8888, true);
		
		mBitmapWidth = mFilteredBitmap.getWidth();
		mBitmapHeight = mFilteredBitmap.getHeight();
		
		mCanvas = new Canvas(mFilteredBitmap);
	}
	
	public Bitmap getFilteredBitmap() {
		return mFilteredBitmap;
	}

	public void adjustColor(float brightness, float contrast, float saturation, float hue) {
		ColorMatrixBuilder cmBuilder = new ColorMatrixBuilder();
		cmBuilder.adjustColor(brightness, contrast, saturation, hue);
		
		applyColorMatrix(cmBuilder.getColorMatrix());
	}
	
	public void applyColorMask(int color, PorterDuff.Mode mode) {
		Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    maskPaint.setXfermode(new PorterDuffXfermode(mode));
    	maskPaint.setColor(color);
	    // drawPaint covers the whole canvas, so the color is blended with every pixel of the copy.
	    mCanvas.drawPaint(maskPaint);
	}
	
	public void applyColorMatrix(ColorMatrix colorM) {
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorM);
		Paint filterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		filterPaint.setColorFilter(filter);
		// Redraws the copy onto itself through the filter, so each call is one full pass over the
		// result of the earlier ones.
		mCanvas.drawBitmap(mFilteredBitmap, 0, 0, filterPaint);
	}
	
	public void applyBitmapMask(int drawableId, PorterDuff.Mode mode) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.outWidth = mBitmapWidth;
		options.outHeight = mBitmapHeight;
		options.inMutable = false;
		
		Bitmap bitmapMask = BitmapFactory.decodeResource(mContext.getResources(), drawableId, options);
	    applyBitmapMask(bitmapMask, mode);
	    // The decoded mask is only needed for this single draw, so it is recycled right after.
	    bitmapMask.recycle();
	}
	
	public void applyBitmapMask(Bitmap bitmapMask, PorterDuff.Mode mode) {
		Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    maskPaint.setXfermode(new PorterDuffXfermode(mode));
	    // The mask is stretched over the whole bitmap whatever its decoded size (the decoder
	    // ignores outWidth and outHeight).
	    mCanvas.drawBitmap(bitmapMask, null, new Rect(0, 0, mBitmapWidth, mBitmapHeight), maskPaint);
	}
}
