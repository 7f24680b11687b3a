/*
 * Declares hooks that receive a MainActivity at each lifecycle step, the Selfies application once
 * it is created, and activity results. BuildConfig.APP_TYPE holds the implementation in use.
 * DefaultAppType does nothing in every hook and returns false from onMainActivityResult, so an
 * implementation can extend it and override only the hooks it needs.
 */
package com.lanratro.selfies;

import android.content.Intent;

public interface AppType {
    public static class DefaultAppType implements AppType {
        @Override public void onCreateMainActivity(MainActivity mainActivity) {}
        @Override public void onStartMainActivity(MainActivity mainActivity) {}
        @Override public void onResumeMainActivity(MainActivity mainActivity) {}
        @Override public void onPauseMainActivity(MainActivity mainActivity) {}
        @Override public void onStopMainActivity(MainActivity mainActivity) {}
        @Override public void onDestroyMainActivity(MainActivity mainActivity) {}

        @Override public void afterCreateApplication(Selfies application) {}

        @Override
        public boolean onMainActivityResult(MainActivity mainActivity, int requestCode, int resultCode, Intent data) {
            return false;
        }
    }

    public void onCreateMainActivity(MainActivity mainActivity);
    public void onStartMainActivity(MainActivity mainActivity);
    public void onResumeMainActivity(MainActivity mainActivity);
    public void onPauseMainActivity(MainActivity mainActivity);
    public void onStopMainActivity(MainActivity mainActivity);
    public void onDestroyMainActivity(MainActivity mainActivity);

    public void afterCreateApplication(Selfies application);

    /**
     * The boolean reports whether the implementation handled the result; DefaultAppType always
     * reports false, claiming no result.
     */
    public boolean onMainActivityResult(MainActivity mainActivity, int requestCode, int resultCode, Intent data);
}
