/*
 * Horizontal scroll view that snaps between cards one view-width wide. setItemCount installs the
 * touch listener and gesture detector, so touches are handled only after it runs. Flings move one
 * card, a drag released elsewhere snaps to the nearest card, and notifyOfCardMove scrolls there
 * and tells the listener. Taps and double taps report the current card, and drags report progress
 * as a fraction of the view width.
 */
package com.lanratro.selfies.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class SnapScroll extends HorizontalScrollView {

	public interface SnapScrollListener {
		void onShowCard(int i);
		void onClick(int i);
		void onDoubleClick(int i);
		void onCardScroll(float scroll);
	}

	/**
	 * Index of the card currently shown, and the card count from setItemCount.
	 */
	private int mActiveFeature = 0;
	private int mTotal = 0;
	private GestureDetector mGestureDetector;
	private SnapScrollListener mListener = null;

	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MIN_DISTANCE = 5;
		private static final int SWIPE_THRESHOLD_VELOCITY = 300;

		@Override
		public boolean onDown(MotionEvent e) { return false; }

		@Override
		public boolean	onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// Finger moved left more than 5 px at over 300 px/s horizontally; the target is
				// clamped, so at card 2 of 3 it stays 2.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Fling left
					int newCard = Math.min(mTotal-1, (mActiveFeature +1));
					notifyOfCardMove(newCard);
					return true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Fling right
					int newCard = Math.max(0, (mActiveFeature -1));
					notifyOfCardMove(newCard);
					return true;
				}
			} catch (Exception e) {
				// An error is logged and the fling reported as unhandled, so the touch listener
				// still snaps on release.
				Log.e("Fling", "There was an error processing the Fling event:", e);
			}
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if(e1 != null && e2 != null) {
				// Positive when dragging left; a 270 px drag on a 1080 px wide view reports 0.25.
				float position = e1.getX() - e2.getX();
				if (mListener != null) {
					mListener.onCardScroll(position / getMeasuredWidth());
				}
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (mListener != null) {
				mListener.onClick(mActiveFeature);
			}
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mListener != null) {
				mListener.onDoubleClick(mActiveFeature);
			}
			return super.onDoubleTap(e);
		}
	}

	private final Context mContext;

	public SnapScroll(Context context) {
		super(context);
		mContext = context;
	}
	public SnapScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	public SnapScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	/**
	 * Jumps without animation and without telling the listener; before layout the width is 0, so
	 * it scrolls to 0.
	 */
	public void showPosition(int position) {
		int width = getMeasuredWidth();
		mActiveFeature = position;
		scrollTo(mActiveFeature * width, 0);
	}

	public void setItemCount(int total) {
		mTotal = total;
		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Events the detector handles are consumed; release or cancel snaps; anything else
				// returns false so the normal scroll handling runs.
				boolean consume = true;
				if (mGestureDetector.onTouchEvent(event)) {
					// Nothing to do
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					int scrollX = getScrollX();
					int featureWidth = v.getMeasuredWidth();
					// Rounds to the nearest card: width 1080 and scrollX 1700 give (1700 + 540) /
					// 1080 = 2, while scrollX 1600 gives 1.
					int newCard = (scrollX + (featureWidth / 2)) / featureWidth;
					if (mListener != null) {
						// The drag fraction is reset to 0 before snapping.
						mListener.onCardScroll(0.0f);
					}
					notifyOfCardMove(newCard);
				} else {
					consume = false;
				}
				return consume;
			}
		});
		mGestureDetector = new GestureDetector(mContext, new MyGestureDetector());
	}

	private void notifyOfCardMove(int newCard) {
		int width = getMeasuredWidth();
		// The listener hears only about in-range changes, yet the scroll always runs and the
		// active index is capped at the last card.
		if (mListener != null && newCard < mTotal && newCard != mActiveFeature) {
			mListener.onShowCard(newCard);
		}
		smoothScrollTo(newCard * width ,0);
		mActiveFeature = Math.min(mTotal - 1, newCard);
	}

	public void setScrollPositionListener(SnapScrollListener delegate) {
		mListener = delegate;
	}

}
