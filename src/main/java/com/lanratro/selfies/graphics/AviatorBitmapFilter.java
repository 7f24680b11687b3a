/*
 * Aviator look: blends a fixed color over the image in OVERLAY mode, then runs three separate
 * color passes (saturation -50, brightness +5, contrast +40), each drawn onto the result of the
 * pass before.
 */
package com.lanratro.selfies.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;

public class AviatorBitmapFilter implements BitmapFilter {
	private final String FILTER_NAME = "Aviator";

	@Override
	public Bitmap filter(Bitmap src, Context context) {
		BitmapFilterizer bitmapFilter = new BitmapFilterizer(src, context);

		bitmapFilter.applyColorMask(Color.parseColor("#8854d3de"), PorterDuff.Mode.OVERLAY);
		bitmapFilter.adjustColor(0f, 0f, -50f, 0f);
		bitmapFilter.adjustColor(5f, 0f, 0f, 0f);
		bitmapFilter.adjustColor(0f, 40f, 0f, 0f);
		
		return bitmapFilter.getFilteredBitmap();
	}
	
	@Override
	public String getName() {
		return FILTER_NAME;
	}
}
