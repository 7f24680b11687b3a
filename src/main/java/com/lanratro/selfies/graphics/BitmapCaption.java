/*
 * Draws a caption onto a mutable ARGB_8888 copy of a bitmap using the given Paint. applyCaption
 * first splits the caption at line separators. It then word-wraps each line to the bitmap width
 * minus one font size. Finally it draws the resulting lines horizontally centered, stacked upward
 * from the bottom edge, with the line height taken from the paint's text size.
 */
package com.lanratro.selfies.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;

public class BitmapCaption {
	private static final String STR_SPACE = " ";
	private static final String LINE_BREAK = System.getProperty("line.separator");
	
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Paint mPaint;
	
	private String mCaption;
	private int mBitmapWidth;
	private int mBitmapHeight;
	private float mScaledFontSize;
	
	public BitmapCaption(Bitmap bitmap, String caption, Paint paint) {
		// Copying means the caller's bitmap is not drawn on, and it gives the canvas a mutable
		// target.
		mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		mCaption = caption;
		mPaint = paint;
		
		mBitmapWidth = mBitmap.getWidth();
		mBitmapHeight = mBitmap.getHeight();
		mScaledFontSize = mPaint.getTextSize();

		mCanvas = new Canvas(mBitmap);
	}

	public Bitmap applyCaption() {
		ArrayList<String> captionParts = buildCaptionParts();
		printCaptionParts(captionParts);
		
		return mBitmap;
	}
	
	private ArrayList<String> buildCaptionParts() {
		String splitParts[];
		ArrayList<String> splitPartBreaks;
		ArrayList<String> captionParts = new ArrayList<String>();

		// split on line breaks
		splitParts = mCaption.split(LINE_BREAK, -1);
		
		// process each new line for wordbreak
		for (String splitPart: splitParts) {
			splitPartBreaks = new ArrayList<String>();
			breakString(splitPart, splitPartBreaks);
			captionParts.addAll(splitPartBreaks);
		}
		
		return captionParts;
	}
	
	private void breakString(String string, ArrayList<String> stringParts) {
		String[] splitString;
		int breakWidth = (int) mScaledFontSize;
		int stringWidth = mBitmapWidth - breakWidth;
		float[] measuredWidth = new float[]{1};
		// breakText returns how many leading chars fit, and the cut is then moved back to just
		// after the last space in that span. For "hello big world" with 12 chars fitting, the span
		// "hello big wor" has its last space at 9, giving the parts "hello big " and "world".
		int lastWord = mPaint.breakText(string, true, stringWidth, measuredWidth);
		
		if (lastWord >= string.length()) {
			stringParts.add(string);
		} else {
			int indexOfLastWord = findLastIndexOfChar(string.substring(0, lastWord + 1), STR_SPACE);

			if (indexOfLastWord > -1) {
				lastWord = indexOfLastWord + 1;
			}
			
			// Moves the cut one char forward when it would otherwise separate a surrogate pair.
			if (isMulticountChar(string, lastWord - 1)) {
				lastWord++;
			}
			
			splitString = breakStringAtIndex(string, lastWord);
			stringParts.add(splitString[0]);
			breakString(splitString[1], stringParts);
		}
	}
	
	private void printCaptionParts(ArrayList<String> captionParts) {
		int partHeight = (int) mScaledFontSize;
		// After the reverse, index count - 1 walks the parts in their original order, with the
		// first part drawn highest. With 3 parts, height 1000 and text size 40, the baselines land
		// at 880, 920 and 960.
		Collections.reverse(captionParts);
		
		for (int count = captionParts.size(); count > 0; count--) {
			String captionPart = captionParts.get(count - 1);
			Rect result = new Rect();
			mPaint.getTextBounds(captionPart, 0, captionPart.length(), result);

			int x = (mBitmapWidth - result.width()) / 2;
			int y = mBitmapHeight - (partHeight * count);

			mCanvas.drawText(captionPart, x, y, mPaint);
		}
	}

	// returns -1 when the string ends with the character
	private int findLastIndexOfChar(String string, String character) {
		return (!string.endsWith(character)) ? (string.lastIndexOf(character)) :  -1;
	}
	
	private String[] breakStringAtIndex(String string, int index) {
		return new String[] {string.substring(0, index), string.substring(index)};
	}

	private boolean isMulticountChar(String string, int index) {
		return Character.charCount(Character.codePointAt(string, index)) > 1;
	}
}
