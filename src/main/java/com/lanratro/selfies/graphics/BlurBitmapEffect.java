/*
 * Blurs a bitmap by a radius that can exceed FILTER_RS_RADIUS_MAX by running ScriptIntrinsicBlur
 * repeatedly on an ARGB_8888 copy. The RenderScript context is created on first use and reused by
 * later calls on the same instance.
 */
package com.lanratro.selfies.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

public class BlurBitmapEffect extends BitmapEffect {
	public static final float FILTER_RS_RADIUS_MAX = 25f;

	public static final float FILTER_RADIUS_BASE = 0f;
	public static final float FILTER_RADIUS_SMALL = 16f;
	public static final float FILTER_RADIUS_LARGE = 48f;
	
	private float mRadius = FILTER_RADIUS_BASE;

	private RenderScript mRenderscript = null;
	private Context mContext;
	
	public BlurBitmapEffect(float radius, Context context) {
		mContext = context;
		mRadius = radius;
	}
	
	@Override
	public Bitmap applyEffect(Bitmap src) {
		Bitmap dst = src;
		
		// A radius equal to FILTER_RADIUS_BASE returns the source object itself, not a copy.
		if (mRadius != FILTER_RADIUS_BASE) {
			
			if (mRenderscript == null) {
				mRenderscript = RenderScript.create(mContext);
			}
			
			/*
			 * blur multiple times in steps, since a single render script
			 * blur is limited to a radius of FILTER_RS_RADIUS_MAX.
			 */

			// initialize with a local copy we can blur with
			Bitmap copy = src.copy(Bitmap.Config.ARGB_8888,  true);
			
			// apply the render script blur in defined steps
			float blurCount;
			
			// Each pass takes at most 25 and the remainder carries over: a radius of 48 runs as 25
			// then 23, while 16 is a single pass. A negative radius runs no pass and returns an
			// unblurred copy.
			for (blurCount = mRadius; blurCount > 0; blurCount -= FILTER_RS_RADIUS_MAX) {
				float appliedBlur = blurCount;
				
				if (blurCount > FILTER_RS_RADIUS_MAX) {
					appliedBlur = FILTER_RS_RADIUS_MAX;
				}

				copy = blurBitmap(copy, appliedBlur);
			}
			
			dst = copy;
		}

		return dst;
	}
	
	private Bitmap blurBitmap(Bitmap bmp, float blurAmount) {
		Allocation input = Allocation.createFromBitmap(mRenderscript, bmp);
		Allocation output = Allocation.createTyped(mRenderscript, input.getType());
		
		ScriptIntrinsicBlur blurObject = ScriptIntrinsicBlur.create(mRenderscript, Element.U8_4(mRenderscript));
		
		blurObject.setRadius(blurAmount);
		blurObject.setInput(input);
		blurObject.forEach(output);

		// The output is written back into the same bitmap, so each pass blurs the result of the
		// previous one.
		output.copyTo(bmp);
		
		return bmp;
	}
}
