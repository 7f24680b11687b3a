/*
 * Pull-to-refresh header transformer that keeps a reference to the header's progress bar. It
 * animates the bar up out of place when the refresh is minimized and puts it back on reset.
 */
package com.lanratro.selfies.util;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.lanratro.selfies.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;

/**
 * Header transformer that slides the progress bar up when the refresh is minimized.
 */
public class StreamHeaderTransformer extends DefaultHeaderTransformer {
    private SmoothProgressBar mHeaderProgressBar;

    public StreamHeaderTransformer() {
        super();
    }

    @Override
    public void onViewCreated(Activity activity, View headerView) {
        super.onViewCreated(activity, headerView);
        mHeaderProgressBar = (SmoothProgressBar) headerView.findViewById(R.id.ptr_progress);
    }

    @Override
    public void onRefreshMinimized() {
        if (mHeaderProgressBar != null) {
            // Translating by minus the current Y moves the bar's top to its parent's top; for
            // example, a bar at y = 48 gets translationY -48 and ends at 0.
            final Float y = mHeaderProgressBar.getY();
            Log.d("Selfies", "LOLOL: " + mHeaderProgressBar + " to " + (-y.floatValue()));
            ObjectAnimator anim = ObjectAnimator.ofFloat(mHeaderProgressBar, "translationY", -y.floatValue());
            anim.start();
        }

        super.onRefreshMinimized();
    }

    @Override
    public void onReset() {
        // Zero translation puts the bar back where layout placed it, after the default reset has
        // run.
        super.onReset();
        if (mHeaderProgressBar != null) {
            mHeaderProgressBar.setTranslationY(0);
        }
    }
}
