/*
 * Contract for a named filter that returns a processed bitmap.
 */
package com.lanratro.selfies.graphics;

import android.content.Context;
import android.graphics.Bitmap;

public interface BitmapFilter {
	public Bitmap filter(Bitmap src, Context context);
	public String getName();
}
