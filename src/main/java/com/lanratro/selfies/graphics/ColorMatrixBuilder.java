/*
 * Accumulates Android ColorMatrix adjustments for brightness, contrast, saturation and hue. Each
 * adjust call turns a slider value into a 4x5 matrix and post-concatenates it, so later
 * adjustments act on the output of earlier ones. getColorMatrix returns the combined matrix.
 * Values outside their bounds, or equal to zero, are skipped rather than clamped.
 */
package com.lanratro.selfies.graphics;

import android.graphics.ColorMatrix;

public class ColorMatrixBuilder {
	private final String TAG = "ColorMatrixBuilder";
	
    private final float BOUNDS_CONTRAST = 100f;
    private final float BOUNDS_SATURATION = 100f;
    private final float BOUNDS_HUE = 180f;
    private final float BOUNDS_BRIGHTNESS = 100f;

	private final float BASELINE_VALUE = 0f;

    
    
	/**
	 * Identity when no array is given. getColorMatrix hands out this same object, so later adjust
	 * calls also change a matrix already returned.
	 */
	protected ColorMatrix mColorMatrix;

	public ColorMatrixBuilder() {
		this(null);
	}
	
	public ColorMatrixBuilder(float[] matrix) {
		if (matrix == null) {
			mColorMatrix = new ColorMatrix();
		} else {
			mColorMatrix = new ColorMatrix(matrix);
		}
	}
	
	public ColorMatrix getColorMatrix() {
		return mColorMatrix; 
	}

	public void reset() {
		mColorMatrix.reset();
	}
	
	public void adjustColor(float brightness, float contrast, float saturation, float hue) {
		// order is important: hue, contrast, brightness, then saturation
		
		adjustHue(hue);
		adjustContrast(contrast);
		adjustBrightness(brightness);
		adjustSaturation(saturation);
	}
	
	// Brightness values: Range: -100...100, where value = 0 is no-change
	public void adjustBrightness(float value) {
		if (isValidValue(value, BOUNDS_BRIGHTNESS)) {
			
	        // Adds the value directly to each color channel on the 0..255 scale, so 10 lifts every
	        // channel by 10; alpha is unchanged.
	        multiplyMatrix(new float[] {
	           1, 0, 0, 0, value,
	           0, 1, 0, 0, value,
	           0, 0, 1, 0, value,
	           0, 0, 0, 1, 0});
		}
	}

	/*
	 * Contrast value is -100...100
	 *  [-100...-1) Reduces contrast -> that much
	 *  0 no effect
	 *  (0...100] Increases contrast  -> by that much
	 */
	public void adjustContrast(float value) {
		if (isValidValue(value, BOUNDS_CONTRAST)) {
			float contrast = value / 100f;
			float scale = contrast + 1f;
			// Scales around mid-gray. For 40, scale is 1.4 and translate is -51, so 127.5 stays
			// 127.5 while 200 maps to 229.
			float translate = (-0.5f * scale + 0.5f) * 255f;

	        multiplyMatrix(new float[] {
	        		scale, 0, 0, 0, translate, 
	        		0, scale, 0, 0, translate, 
	        		0, 0, scale, 0, translate, 
	        		0, 0, 0, 1, 0});
		}
	}
	
	// Saturation Range: -100...100
	public void adjustSaturation(float value) {
		if (isValidValue(value, BOUNDS_SATURATION)) {
			// scale [-1... 1]
			value = value / 100f;
			
			// set saturation scale: 0 returns grayscale, +1 is full saturation; applied after
			// the steps already in the builder
			ColorMatrix saturation = new ColorMatrix();
			// For -50 the factor is 0.5, halfway between grayscale and the original colors.
			saturation.setSaturation(value + 1 /*baseline*/);
			multiplyMatrix(saturation.getArray());
		}
	}

	// Hue Range: -180...180
	public void adjustHue(float value)  {
		if (isValidValue(value, BOUNDS_HUE)) {
		    // convert degrees to radians
		    value = value / 180f * (float) Math.PI;

		    // For 90 degrees, cosVal is 0 and sinVal is 1.
		    float cosVal = (float)Math.cos(value);
		    float sinVal = (float)Math.sin(value);
		    
			float lumR = 0.213f;
			float lumG = 0.715f;
			float lumB = 0.072f;		    

			multiplyMatrix(new float[] { 
					lumR+cosVal*(1-lumR)+sinVal*(-lumR),
					lumG+cosVal*(-lumG)+sinVal*(-lumG),
					lumB+cosVal*(-lumB)+sinVal*(1-lumB),
					0, 0,
					lumR+cosVal*(-lumR)+sinVal*(0.143f),
					lumG+cosVal*(1-lumG)+sinVal*(0.140f),
					lumB+cosVal*(-lumB)+sinVal*(-0.283f),
					0, 0,
					lumR+cosVal*(-lumR)+sinVal*(-(1-lumR)),
					lumG+cosVal*(-lumG)+sinVal*(lumG),
					lumB+cosVal*(1-lumB)+sinVal*(lumB),
					0, 0,
					0f, 0f, 0f, 1f, 0f,
					0f, 0f, 0f, 0f, 1f });
		}
	}

	@Override
	public String toString() {
		return "ColorMatrixBuilder [" + mColorMatrix.toString() + "]";
	}

	protected void multiplyMatrix(float[] matrix) {
		// Each call wraps the array in a new ColorMatrix; the builder's own matrix is the only
		// state that changes.
		mColorMatrix.postConcat(new ColorMatrix(matrix));
	}
	
	protected boolean isValidValue(float value, float bounds) {
		boolean valid = true;
		
		float min = bounds * -1f;
		float max = bounds;
		
		// Both bounds are inclusive: with bounds of 100, both -100 and 100 pass, 150 is rejected,
		// and 0 is rejected as a no-op.
		if (value < min) {
			valid = false;
		} else if (value > max) {
			valid = false;
		} else if (value == BASELINE_VALUE) {
			valid = false;
		}

		return valid;
	}
}
