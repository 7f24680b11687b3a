package com.lanratro.selfies.camera;

import android.content.Context;
import android.view.OrientationEventListener;

public class PreviewOrientationEventListener extends OrientationEventListener {

    /**
     * Holds the raw sensor angle and stays 0 until the first callback.
     */
    private int mCurrentOrientation;

    public PreviewOrientationEventListener(Context context) {
        super(context);
    }

    /**
     * 0 degrees is the natural orientation of the device.  For a phone, 0 degrees
     * is upright, for a tablet 0 degrees is landscape.  Care should be taken to
     * note that 0 degrees is NOT necessarily where the bottom of the device is.
     *
     */
    @Override
    public void onOrientationChanged(int orientation) {
        mCurrentOrientation = orientation;
    }

    public int getOrientation() {
        return this.mCurrentOrientation;
    }

    public int getNormalizedRotation() {
        return calculateNormalizedRotation(mCurrentOrientation);
    }

    /*
     * Sets the nearest 0, 90, 180, 270 rotation angle degree to use.  0 degrees is the
     * natural orientation of the device.  For a phone, 0 degrees is upright,
     * for a tablet, 0 degrees is landscape.
     */
    public int calculateNormalizedRotation(int degrees) {
        int rotation;

        // Boundaries: 45 maps to 0, 46 to 90, and 315 to 270. Any value at or below 45 maps to 0,
        // including the listener's -1 for an unknown orientation.
        if (degrees > 315 || degrees <= 45) {
            rotation = 0;
        } else if (degrees > 45 && degrees <= 135) {
            rotation = 90;
        } else if (degrees > 135 && degrees <= 225) {
            rotation = 180;
        } else if (degrees > 225 && degrees <= 315) {
            rotation = 270;
        } else {
            throw new RuntimeException("Invalid degrees specified.");
        }

        return rotation;
    }

}
