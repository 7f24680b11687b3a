/*
 * Draws a row of page dots, one per page plus a trailing plus dot, inside a horizontal scroller,
 * and turns touches on them into page choices for a delegate. setPosition rebuilds the dots
 * whenever the current page changes and scrolls the row so the current dot stays clear of the
 * edges. scrollToPercent lets the caller drag the row at those edges while a page swipe is in
 * progress. The touch listener maps the finger's x to a dot, waits 175 ms after a press before
 * following the finger, reports the chosen dot through onCardChanged, and does nothing while the
 * delegate says it is scrolling. Dot size and visible dot count are static and shared by every
 * instance.
 */
package com.lanratro.selfies.widget;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanratro.selfies.R;

public class CardPager {

    public interface CardPagerDelegate {
        void onCardChanged(int selectedPosition);
        boolean isBeingScrolled();
        void onSurprise(int pos);
    }

    private final Context mContext;
    private final LinearLayout mContainer;
    private HorizontalScrollView mScroller;
    private int mSize;
    /**
     * Holds -1 until the first setPosition, and again after setTotal, so the next setPosition
     * always rebuilds the dots.
     */
    private int mCurrentPosition = -1;
    /**
     * Last dot reported to the delegate; moveCardToLastPosition reports only a dot that differs
     * from it.
     */
    private int mLastQuickPos = 0;
    private CardPagerDelegate mDelegate = null;
    private boolean mGoingRight = false;
    /**
     * Index of the current dot within the visible window, set as a side effect of
     * getScrollPosition and read by scrollToPercent.
     */
    private int mRelativePosition = -1;
    /**
     * First visible dot, counted in dots; it is multiplied by getDotSize to get pixels.
     */
    private int mCurrentScrollPosition = 0;

    private static int sDotSize = 0;
    private static int sDotCount = 0;

    private int mLastPressed;
    private boolean isReadyToScroll = false;
    private Handler mHandler = null;
    private static final int TOUCH_DELAY = 175;
    /**
     * Fires TOUCH_DELAY ms after a press; from then on, moves also select the dot under the
     * finger. mHandler stays non-null after it runs, so the release branch still reports.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            isReadyToScroll = true;
            moveCardToLastPosition();
        }
    };

    private static final int DOTS_FROM_END_BEFORE_SCROLLING = 3;

    private int mLastClicked = 0;
    private int mEasterCount = 0;
    private static final int EASTER_EGG_SURPRISE = 7;

    public CardPager(HorizontalScrollView scrollContainer,
            LinearLayout viewContainer,
            Context context,
            int totalPages) {
        mContainer = viewContainer;
        mScroller = scrollContainer;
        mContext = context;

        setTotal(totalPages);

        mScroller.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean processed = false;

                // Don't deal with the scroller if we are already scrolling
                if ( ! isBeingScrolled()) {
                    // If Release (or Cancel), clear the handler and focus
                    if (event.getAction() == MotionEvent.ACTION_CANCEL ||
                            event.getAction() == MotionEvent.ACTION_UP) {
                        // User lifted finger
                        if (mHandler != null) {
                            // mHandler is non-null whenever a press started the timer, fired or
                            // not, so a quick tap still reports the pressed dot on release.
                            cancelTimer();
                            moveCardToLastPosition();
                            processed = true;
                        } else {
                            // Just clear it
                            cancelTimer();
                        }
                    } else {
                        // Otherwise, find out what bounds we have selected and do something about
                        // it!
                        mLastPressed = getSelectedCard(event.getX());

                        // -1 means no dot is under the finger or the dots are not laid out yet;
                        // returning false leaves the event to the scroller.
                        if (mLastPressed == -1) {
                            cancelTimer();
                            return false;
                        }

                        // We are pressing, not lifting...
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // User pressed finger down
                            easterEggy(mLastPressed);
                            // Each press restarts the delay, and isReadyToScroll stays false until
                            // it fires.
                            startTimer();
                            processed = true;
                        } else {
                            // Make sure that we were already ready to scroll (in case the user
                            // started to scroll on one view, and moved back to another).
                            if (isReadyToScroll) {
                                moveCardToLastPosition();
                            }
                            processed = true;
                        }
                    }
                }
                // Returning true consumes the event, so the HorizontalScrollView does not scroll
                // itself from these touches.
                return processed;
            }
        });
    }

    public void setTotal(int totalPages) {
        mSize = totalPages;
        mCurrentPosition = -1;
    }

    /**
     * Creates the Handler on the calling thread, which is the UI thread for touch events.
     */
    private void startTimer() {
        isReadyToScroll = false;
        mHandler = new Handler();
        mHandler.postDelayed(mRunnable, TOUCH_DELAY);
    }

    private void cancelTimer() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
    }

    private void moveCardToLastPosition() {
        // Skips the call while the delegate is scrolling and when the dot under the finger was
        // already reported.
        if (mLastPressed != mLastQuickPos && ! isBeingScrolled()) {
            mLastQuickPos = mLastPressed;
            notifyCardChanged();
        }
    }

    private void notifyCardChanged() {
        if (mDelegate != null && mLastPressed != -1) {
            mDelegate.onCardChanged(mLastPressed);
        }
    }

    private boolean isBeingScrolled() {
        return mDelegate != null && mDelegate.isBeingScrolled();
    }

    public void setDelegate(CardPagerDelegate del) {
        mDelegate = del;
    }

    /**
     * Walks the dots left to right and picks the first one whose boundary is at or past x; the
     * boundary is its right edge plus half the gap to the next dot. The index is then offset by
     * the first visible dot. Example with 72 px dots, no gaps and scroll position 0: x = 100 is
     * past dot 0's boundary of 72 and stops at dot 1's boundary of 144, giving 1.
     */
    private int getSelectedCard(float x) {
        int selectedPosition = -1;
        View v, next;
        float viewXCoord;

        for (int ix = 0; ix < mContainer.getChildCount(); ix++) {
            v = mContainer.getChildAt(ix);
            next = mContainer.getChildAt(ix + 1);
            if (v == null) {
                return -1;
            }

            viewXCoord = v.getLeft() + v.getWidth();
            if (next != null) {
                viewXCoord += (next.getLeft() - viewXCoord ) / 2.0f;
            }

            if (x <= viewXCoord) {
                selectedPosition = ix + mCurrentScrollPosition;
                break;
            }
        }

        // Nothing can be selected until the last dot has been laid out
        View lastDot = mContainer.getChildAt(mContainer.getChildCount() - 1);
        if (lastDot == null || lastDot.getLeft() == 0) {
            return -1;
        }

        // Past the start of the last dot, use the last dot
        if (x > lastDot.getLeft()) {
            // Unlike the loop's result, this index is not offset by mCurrentScrollPosition.
            selectedPosition = mContainer.getChildCount() - 1;
        }

        return selectedPosition;
    }

    /**
     * Dots 0 to readPosition get the read drawable, and -1 marks none. A currentPosition equal to
     * the page count selects the plus dot.
     */
    public void setPosition(int currentPosition, int readPosition) {
        if (mSize == 0) {
            hidePager();
        } else if (currentPosition != mCurrentPosition) {
            mGoingRight = false;
            // Equal or larger positions count as moving right, so the first call, coming from -1,
            // always does.
            if (currentPosition >= mCurrentPosition) {
                mGoingRight = true;
            }
            mCurrentPosition = currentPosition;
            mLastQuickPos = currentPosition;

            // Dots are recreated on each change rather than updated in place.
            mContainer.removeAllViews();
            showPager();

            ImageView dot;
            int resourceID;
            for (int ix = 0; ix < mSize; ix++) {
                dot = new ImageView(mContext);
                if (ix <= readPosition && readPosition != -1) {
                    resourceID = R.drawable.ic_pagination_read;
                } else {
                    resourceID = R.drawable.ic_pagination_dot;
                }
                dot.setImageResource(resourceID);

                if (ix == currentPosition) {
                    dot.setSelected(true);
                }
                mContainer.addView(dot);
                // Runs after addView so the dot already has layout params to change; the plus dot
                // keeps the params addView gave it. The first call also sets sDotCount, which
                // getScrollPosition below reads.
                setDotLayout(dot);
            }

            dot = new ImageView(mContext);
            dot.setImageResource(R.drawable.ic_pagination_plus);
            if (mSize == currentPosition) {
                dot.setSelected(true);
            }
            mContainer.addView(dot);

            // mCurrentScrollPosition still holds the old first visible dot here, and
            // getScrollPosition keeps it when no edge area is reached.
            mCurrentScrollPosition = getScrollPosition(currentPosition);

            // Post this so that we scroll AFTER it's been laid out
            mScroller.post(new Runnable() {
                public void run() {
                    mScroller.scrollTo(mCurrentScrollPosition * getDotSize(), 0);
                }
            });
        }
    }

    private void setDotLayout(ImageView view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = getDotSize();
        view.setScaleType(ImageView.ScaleType.CENTER);
    }

    /**
     * Returns the first dot to show. Example with 10 visible dots and 20 pages, moving right to
     * page 8 with scrollX 0: relative position min(9, 8) = 8 is at least 7, so the result is
     * min(max(0, 11), 8 - 10 + 3) = 1. Moving left to page 6 with dot 5 first visible: relative
     * position 1 is under 3 and scrollX is positive, so the result is max(0, 4) = 4.
     */
    private int getScrollPosition(int currentPosition) {
        int newPosition = currentPosition;
        // sDotCount is read before getCurrentScrollPosition calls getDotSize, so it must already
        // be set, as setDotLayout does in setPosition.
        mRelativePosition = Math.min(sDotCount - 1, currentPosition - getCurrentScrollPosition());

        if (inLeftScrollArea(mRelativePosition)) {
            newPosition = Math.max(0, currentPosition - DOTS_FROM_END_BEFORE_SCROLLING + 1);
        } else  if (inRightScrollArea(mRelativePosition)) {
            newPosition = Math.min(Math.max(0, mSize - sDotCount + 1),
                    currentPosition - sDotCount + DOTS_FROM_END_BEFORE_SCROLLING);
        } else {
            newPosition = mCurrentScrollPosition;
        }

        return newPosition;
    }

    private int getCurrentScrollPosition() {
        return mScroller.getScrollX() / getDotSize();
    }

    /**
     * Acts only when the current dot sits in an edge area that matches the drag: a percent of zero
     * or less near the left, zero or more near the right. The target is the scroll position in
     * pixels plus percent of one dot, e.g. position 1, 72 px dots and percent 0.5 give 72 + 36 =
     * 108. A percent of 0 animates; any other value jumps.
     */
    public void scrollToPercent(float percent) {
        // Sometimes a scroll event will come when we are already at the
        // right or left, so let it finish so the dots don't get lost
        if ( (inLeftScrollArea(mRelativePosition - 1) && percent <= 0) ||
                inRightScrollArea(mRelativePosition) && percent >= 0) {

            // Calling getScrollPosition here also refreshes mRelativePosition.
            int destPoint = (int) ((getScrollPosition(mCurrentPosition) * getDotSize()) +
                    getDotSize() * percent);
            // Don't let us scroll beyond the beginning
            destPoint = Math.max(0, destPoint);
            if (percent == 0) {
                mScroller.smoothScrollTo(destPoint, 0);
            } else {
                mScroller.scrollTo(destPoint, 0);
            }
        }
    }

    private boolean inRightScrollArea(int relPosition) {
        // True only while moving right with the dot within the last three visible dots.
        return relPosition >= sDotCount - DOTS_FROM_END_BEFORE_SCROLLING && mGoingRight;
    }

    /**
     * True only while the row is scrolled and the dot is within the first three visible dots.
     */
    private boolean inLeftScrollArea(int relPosition) {
        return relPosition < DOTS_FROM_END_BEFORE_SCROLLING && mScroller.getScrollX() > 0;
    }

    /**
     * Picks the size from screen width buckets, and screens wider than the last bucket get width /
     * 16. sDotCount is the number of whole dots across the screen, e.g. 1080 px gives 90 px dots
     * and 12 visible dots.
     */
    private int getDotSize() {
        // Static, so only do once
        if (sDotSize == 0) {
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            // Naive resolution - these probably need to be size based...
            if (dm.widthPixels <= 720) {
                sDotSize = 72;
            } else if (dm.widthPixels <= 1080) {
                sDotSize = 90;
            } else if (dm.widthPixels <= 1280) {
                sDotSize = 80;
            } else {
                sDotSize = dm.widthPixels / 16;
            }
            sDotCount = dm.widthPixels / sDotSize;
        }
        return sDotSize;
    }

    public int getPosition() {
        return mCurrentPosition;
    }

    /**
     * Sets both visibility and alpha; showPager restores both.
     */
    private void hidePager() {
        mContainer.setVisibility(View.GONE);
        mContainer.setAlpha(0.0f);
    }

    private void showPager() {
        mContainer.setVisibility(View.VISIBLE);
        mContainer.setAlpha(1.0f);
    }

    /**
     * Counts repeated presses on the same dot, and a press on a different dot resets the count to
     * 0. So after a switch, the eighth press in a row on one dot calls onSurprise and starts the
     * count again.
     */
    private void easterEggy(int selected) {
        if (mLastClicked == selected) {
            mEasterCount++;
            if (mEasterCount >= EASTER_EGG_SURPRISE) {
                if (mDelegate != null) {
                    mDelegate.onSurprise(selected);
                }
                mEasterCount = 0;
            }
        } else {
            mEasterCount = 0;
        }
        mLastClicked = selected;
    }
}
