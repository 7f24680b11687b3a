/*
 * Base type for an effect that turns one bitmap into another.
 */
package com.lanratro.selfies.graphics;

import android.graphics.Bitmap;

public abstract class BitmapEffect {
	public abstract Bitmap applyEffect(Bitmap src);
}
