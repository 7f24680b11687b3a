// Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout: a FrameLayout that watches touches on its pullable
// children. A downward drag that starts on one scrolled to its top and is let go past the refresh point calls
// OnRefreshListener.onRefreshStarted(view) and starts refreshing; the header (layout default_header, added as the
// top child) shows while pulling and refreshing, shrinks to its progress bar after a moment and hides on
// setRefreshComplete().
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.lanratro.selfies.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Pull-to-refresh container; set it up with {@link ActionBarPullToRefresh}.
 */
public class PullToRefreshLayout extends FrameLayout {
    /** How far (in dp) a pull must go before letting go refreshes. */
    private static final int REFRESH_DISTANCE_DP = 80;
    /** How long the full header shows before it shrinks to the progress bar. */
    private static final long MINIMIZE_DELAY_MS = 1500;

    private final List<View> mPullableViews = new ArrayList<View>();
    private final int mTouchSlop;
    private final float mRefreshDistance;
    private DefaultHeaderTransformer mHeaderTransformer;
    private View mHeaderView;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private View mPullView;
    private boolean mPulling;
    private boolean mReadyToRefresh;
    private float mDownY;
    private float mPullStartY;

    private final Runnable mMinimize = new Runnable() {
        @Override
        public void run() {
            if (mRefreshing && mHeaderTransformer != null) {
                mHeaderTransformer.onRefreshMinimized();
            }
        }
    };

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshDistance = REFRESH_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
    }

    void setup(Activity activity, DefaultHeaderTransformer transformer, int[] pullableIds,
            OnRefreshListener listener) {
        mHeaderTransformer = transformer;
        mListener = listener;
        mPullableViews.clear();
        if (pullableIds != null) {
            for (int id : pullableIds) {
                View view = findViewById(id);
                if (view != null) {
                    mPullableViews.add(view);
                }
            }
        }
        if (mHeaderView != null) {
            removeView(mHeaderView);
        }
        mHeaderView = LayoutInflater.from(activity).inflate(R.layout.default_header, this, false);
        mHeaderView.setVisibility(View.GONE);
        addView(mHeaderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        mHeaderTransformer.onViewCreated(activity, mHeaderView);
        mHeaderTransformer.onReset();
    }

    /** Shows or ends the refreshing state; unlike a pull, this does not call the listener. */
    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            startRefresh(null, false);
        } else {
            setRefreshComplete();
        }
    }

    /** Ends refreshing and hides the header. */
    public void setRefreshComplete() {
        mRefreshing = false;
        removeCallbacks(mMinimize);
        resetHeader();
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled && mPulling) {
            endPull();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!canPull()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onMove(event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPullView = null;
                break;
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canPull()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the touch (e.g. a plain empty view): keep the gesture if it is on a
                // pullable view.
                onDown(event);
                return mPullView != null;
            case MotionEvent.ACTION_MOVE:
                onMove(event.getY());
                return mPullView != null;
            case MotionEvent.ACTION_UP:
                if (mPulling) {
                    View pulled = mPullView;
                    boolean refresh = mReadyToRefresh;
                    endPull();
                    if (refresh) {
                        startRefresh(pulled, true);
                    }
                }
                mPullView = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                endPull();
                return true;
        }
        return mPulling;
    }

    private boolean canPull() {
        return isEnabled() && !mRefreshing && mHeaderTransformer != null;
    }

    private void onDown(MotionEvent event) {
        mPulling = false;
        mReadyToRefresh = false;
        mDownY = event.getY();
        mPullView = findPullableViewAt(event.getX(), event.getY());
    }

    private void onMove(float y) {
        if (mPullView == null) {
            return;
        }
        if (!mPulling) {
            // Only a downward drag on a view that cannot scroll further up starts a pull.
            if (y - mDownY > mTouchSlop && !mPullView.canScrollVertically(-1)) {
                mPulling = true;
                mPullStartY = y;
                mHeaderTransformer.showHeaderView();
            } else {
                return;
            }
        }
        float pulled = Math.max(0f, (y - mPullStartY) / mRefreshDistance);
        if (pulled >= 1f) {
            if (!mReadyToRefresh) {
                mReadyToRefresh = true;
                mHeaderTransformer.onReleaseToRefresh();
            }
        } else {
            mReadyToRefresh = false;
            mHeaderTransformer.onPulled(pulled);
        }
    }

    private void endPull() {
        mPulling = false;
        mReadyToRefresh = false;
        mPullView = null;
        if (!mRefreshing) {
            resetHeader();
        }
    }

    private void startRefresh(View view, boolean fromTouch) {
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        if (mHeaderTransformer != null) {
            mHeaderTransformer.showHeaderView();
            mHeaderTransformer.onRefreshStarted();
            postDelayed(mMinimize, MINIMIZE_DELAY_MS);
        }
        if (fromTouch && mListener != null) {
            mListener.onRefreshStarted(view);
        }
    }

    private void resetHeader() {
        if (mHeaderTransformer != null) {
            mHeaderTransformer.hideHeaderView();
            mHeaderTransformer.onReset();
        }
    }

    /** The showing pullable view under the point (in this layout's coordinates), or null. */
    private View findPullableViewAt(float x, float y) {
        int[] layoutLocation = new int[2];
        int[] viewLocation = new int[2];
        getLocationInWindow(layoutLocation);
        for (View view : mPullableViews) {
            if (!view.isShown()) {
                continue;
            }
            view.getLocationInWindow(viewLocation);
            float left = viewLocation[0] - layoutLocation[0];
            float top = viewLocation[1] - layoutLocation[1];
            if (x >= left && x < left + view.getWidth() && y >= top && y < top + view.getHeight()) {
                return view;
            }
        }
        return null;
    }
}
