/*
 * Black and white: the first pass drops saturation by 100, which gives grayscale, and the second
 * raises contrast by 40 and brightness by 10 on that gray image.
 */
package com.lanratro.selfies.graphics;

import android.content.Context;
import android.graphics.Bitmap;

public class BwBitmapFilter implements BitmapFilter {
	private final String FILTER_NAME = "B/W";

	@Override
	public Bitmap filter(Bitmap src, Context context) {
		BitmapFilterizer bitmapFilter = new BitmapFilterizer(src, context);
		
		bitmapFilter.adjustColor(0f, 0f, -100f, 0f);
		bitmapFilter.adjustColor(10f, 40f, 0f, 0f);
		
		return bitmapFilter.getFilteredBitmap();
	}

	@Override
	public String getName() {
		return FILTER_NAME;
	}
}
