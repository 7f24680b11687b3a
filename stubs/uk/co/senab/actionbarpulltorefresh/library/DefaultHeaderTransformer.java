// Stand-in for ActionBar-PullToRefresh's DefaultHeaderTransformer: manages the header view (layout
// default_header: ptr_content with the ptr_text label, and the ptr_progress bar) through the pull, refresh,
// minimize and reset steps a PullToRefreshLayout drives.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lanratro.selfies.R;

/**
 * Shows the pull-to-refresh header: a label that follows the pull, and a progress bar while refreshing.
 */
public class DefaultHeaderTransformer {
    private View mHeaderView;
    private View mContentLayout;
    private TextView mHeaderTextView;
    private View mHeaderProgressBar;
    private CharSequence mPullText;
    private CharSequence mReleaseText;
    private CharSequence mRefreshingText;

    public DefaultHeaderTransformer() {
    }

    /** Called once the header is inflated; finds its parts and reads the labels. */
    public void onViewCreated(Activity activity, View headerView) {
        mHeaderView = headerView;
        mContentLayout = headerView.findViewById(R.id.ptr_content);
        mHeaderTextView = (TextView) headerView.findViewById(R.id.ptr_text);
        mHeaderProgressBar = headerView.findViewById(R.id.ptr_progress);
        mPullText = activity.getText(R.string.pull_to_refresh_pull_label);
        mReleaseText = activity.getText(R.string.pull_to_refresh_release_label);
        mRefreshingText = activity.getText(R.string.pull_to_refresh_refreshing_label);
    }

    /** Back to the idle state: pull label, full header, no progress. */
    public void onReset() {
        setText(mPullText);
        if (mContentLayout != null) {
            mContentLayout.setVisibility(View.VISIBLE);
        }
        if (mHeaderProgressBar != null) {
            mHeaderProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /** The user is pulling; {@code percentagePulled} runs from 0 to 1 (the refresh point). */
    public void onPulled(float percentagePulled) {
        setText(mPullText);
    }

    /** The pull has passed the refresh point: letting go refreshes. */
    public void onReleaseToRefresh() {
        setText(mReleaseText);
    }

    public void onRefreshStarted() {
        setText(mRefreshingText);
        if (mHeaderProgressBar != null) {
            mHeaderProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /** Refreshing goes on: the label gives way and only the progress bar stays. */
    public void onRefreshMinimized() {
        if (mContentLayout != null) {
            mContentLayout.setVisibility(View.INVISIBLE);
        }
    }

    /** @return whether the header was hidden before */
    public boolean showHeaderView() {
        boolean changed = mHeaderView != null && mHeaderView.getVisibility() != View.VISIBLE;
        if (changed) {
            mHeaderView.setVisibility(View.VISIBLE);
        }
        return changed;
    }

    /** @return whether the header was showing before */
    public boolean hideHeaderView() {
        boolean changed = mHeaderView != null && mHeaderView.getVisibility() != View.GONE;
        if (changed) {
            mHeaderView.setVisibility(View.GONE);
        }
        return changed;
    }

    private void setText(CharSequence text) {
        if (mHeaderTextView != null) {
            mHeaderTextView.setText(text);
        }
    }
}
