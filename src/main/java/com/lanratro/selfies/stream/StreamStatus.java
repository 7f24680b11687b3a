/*
 * Switches a stream screen between an empty view and a loading view, and starts in the loading
 * state once the constructor has found the optional retry button and empty image. showEmpty and
 * hideEmpty only set and clear that image, tracked by a flag, and leave visibility to the other
 * methods.
 */
package com.lanratro.selfies.stream;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.lanratro.selfies.R;
import com.lanratro.selfies.util.Memory;

public class StreamStatus {
    private View mEmpty;
    private View mLoading;
    private boolean mEmptyIsShowing = false;
    private ImageView mEmptyImage;
    private Button mRetryButton;

    public void showNetworkFailed() {
        // Must run first: it makes the retry button visible, and the next step then hides it while
        // keeping its space.
        showNoStreamIfEmpty();
        if (mRetryButton != null) {
            mRetryButton.setVisibility(View.INVISIBLE);
        }
    }

    public void showNoStreamIfEmpty() {
        mEmpty.setVisibility(View.VISIBLE);
        mLoading.setVisibility(View.GONE);
        if (mRetryButton != null) {
            mRetryButton.setVisibility(View.VISIBLE);
        }
    }

    public void showLoadingIfEmpty() {
        mEmpty.setVisibility(View.GONE);
        mLoading.setVisibility(View.VISIBLE);
    }

    public StreamStatus(View empty, View loading) {
        mEmpty = empty;
        mLoading = loading;
        mRetryButton = (Button) mEmpty.findViewById(R.id.retry);
        mEmptyImage = (ImageView) empty.findViewById(R.id.empty_stream_image);
        if (!Memory.isLowMemory() && mEmptyImage != null) {
            mEmptyImage.setImageResource(R.drawable.persona_secret);
        }
        showLoadingIfEmpty();
    }

    public void showEmpty() {
        if (!mEmptyIsShowing) {
            mEmptyIsShowing = true;
            if (mEmptyImage != null) {
                mEmptyImage.setImageResource(R.drawable.persona_secret);
            }
        }
    }

    public void hideEmpty() {
        // Clearing the drawable releases the image while it is not needed; the flag starts false,
        // so an image set by the constructor stays until showEmpty has run once.
        if (mEmptyIsShowing) {
            mEmptyIsShowing = false;
            if (mEmptyImage != null) {
                mEmptyImage.setImageDrawable(null);
            }
        }
    }
}
