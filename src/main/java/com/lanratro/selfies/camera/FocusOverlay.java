/*
 * Adds tap-to-focus over the camera preview. Once the camera is ready, init checks for auto focus
 * with focus areas and derives a focus area size from the container size, preview size and
 * rotation. It also builds a matrix from the camera's -1000..1000 focus coordinates to that area
 * in pixels. Each tap moves and animates an indicator, turns the tap into a square through the
 * inverted matrix, sets that square as the camera's focus area and starts autofocus. A successful
 * autofocus swaps in the focused drawable, and a failed autofocus call turns tap-to-focus off.
 */
package com.lanratro.selfies.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanratro.selfies.R;

import java.util.ArrayList;
import java.util.List;

public class FocusOverlay extends RelativeLayout implements View.OnTouchListener {

    private static final String TAG = "Selfies";

    private Camera mCamera;
    private Matrix mFocusMatrix;

    private boolean mFocusSupported = false;
    private boolean mMeteringSupported = false;
    /**
     * Set only after a camera with focus support is configured, so the setup runs once. Without
     * focus support, a later init call checks again.
     */
    private boolean mIsReady = false;

    private Size mContainerSize; // viewport dimensions
    private Size mPreviewSize; // Image output dimensions of the camera preview
    private Size mFocusAreaSize; // calculated size of the focus area, combines container size, preview ratio, and rotation

    private ImageView mFocusIndicator;
    /**
     * Reused on every tap; only its margins change to move the indicator.
     */
    private LayoutParams mFocusIndicatorLayoutParams;
    private Size mFocusIndicatorSize;
    private Context mContext;

    public FocusOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;
        // The overlay handles its own touches.
        setOnTouchListener(this);
    }

    public FocusOverlay(Context context) {
        this(context, null);
    }

    public FocusOverlay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void init(Preview preview) {
        if (!mIsReady) {
            mCamera = preview.getCamera();

            // Check to make sure we have at least one focus area available, otherwise we cannot support touch-to-focus
            Camera.Parameters cameraParams = mCamera.getParameters();
            List<String> focusModes = cameraParams.getSupportedFocusModes();
            // Needs both auto focus mode and at least one focus area. Metering support is tracked
            // separately and does not affect this.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) &&
                    cameraParams.getMaxNumFocusAreas() > 0) {
                mFocusSupported = true;
            }

            mMeteringSupported = cameraParams.getMaxNumMeteringAreas() > 0;

            if (mFocusSupported) {
                mPreviewSize = preview.getPreviewSize();
                mContainerSize = preview.getContainerSize();
                int rotation = preview.getPreviewRotation();

                // Determine size of focus area by combining container size, preview size, and rotation.
                // Container and preview size are of the same ratio but different scale, so we use
                // preview ratio to scale container size to focus area size.
                mFocusAreaSize = new Size(mContainerSize); // make sure to clone object so we don't modify original
                mFocusAreaSize.scaleByRatio(mPreviewSize);
                mFocusAreaSize.rotate(rotation);

                // Built after mFocusAreaSize is final, because the matrix scales by that size.
                mFocusMatrix = buildFocusMatrix(preview.getIsFrontFacing(), rotation);

                resizeOverlay();
                initIndicator();
                mIsReady = true;
            }
        }
    }

    private void resizeOverlay() {
        // Sized to the container in pixels. FrameLayout params are used because CaptureFragment
        // places the overlay in a FrameLayout.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mContainerSize.width, mContainerSize.height);
        setLayoutParams(layoutParams);
    }

    private void initIndicator() {
        mFocusIndicator = new ImageView(mContext);

        Drawable d = mContext.getResources().getDrawable(DRAWABLE_ID_FOCUS_INDICATOR);
        // The indicator's size is the drawable's minimum size, which is later used to centre it on
        // the tap.
        mFocusIndicatorSize = new Size(d.getMinimumWidth(), d.getMinimumHeight());

        mFocusIndicator.setImageDrawable(d);

        mFocusIndicatorLayoutParams = new RelativeLayout.LayoutParams(mFocusIndicatorSize.width, mFocusIndicatorSize.height);

        hideFocusIndicator();
        addView(mFocusIndicator, mFocusIndicatorLayoutParams);
    }

    private void hideFocusIndicator() {
        mFocusIndicator.setVisibility(View.INVISIBLE);
        // Alpha is set to 0 as well as INVISIBLE, so showFocusIndicator has to restore both.
        mFocusIndicator.setAlpha(0.0f);
    }

    private void showFocusIndicator() {
        Animation grow = AnimationUtils.loadAnimation(mContext, R.anim.grow);

        mFocusIndicator.setVisibility(View.VISIBLE);
        mFocusIndicator.setAlpha(1.0f);

        grow.setAnimationListener(mFocusAnimationListener);
        mFocusIndicator.startAnimation(grow);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts only on the down event, and returns false so the touch is not consumed.
        if (mFocusSupported && event.getAction() == MotionEvent.ACTION_DOWN) {
            float eventX = event.getX();
            float eventY = event.getY();

            moveFocusIndicator(eventX, eventY);
            setFocusArea(eventX, eventY);
            triggerFocus();
        }

        return false;
    }

    private void triggerFocus() {
        try {
            // autoFocus can throw RuntimeException. Focus is then disabled, so onTouch ignores
            // later taps.
            mCamera.autoFocus(mAutoFocusCallback);
        } catch (RuntimeException e) {
            // Don't crash here, just output debug info
            Log.d(TAG, "AutoFocus failed");
            mFocusSupported = false; // disable focus
        }
    }

    private void moveFocusIndicator(float x, float y) {
        hideFocusIndicator();

        // Resets to the unfocused drawable in case the previous focus succeeded.
        mFocusIndicator.setImageResource(DRAWABLE_ID_FOCUS_INDICATOR);

        // Centres the indicator on the tap. For example, an 80-pixel indicator tapped at x = 300
        // gets leftMargin 260, with the float truncated to an int.
        float left = x - (mFocusIndicatorSize.width * 0.5f);
        float top = y - (mFocusIndicatorSize.height * 0.5f);

        mFocusIndicatorLayoutParams.leftMargin = (int) left;
        mFocusIndicatorLayoutParams.topMargin = (int) top;
        mFocusIndicator.setLayoutParams(mFocusIndicatorLayoutParams);

        showFocusIndicator();
    }

    private void setFocusArea(float x, float y) {
        // offset between the focus area and the container
        float focusAreaOffsetX = (mFocusAreaSize.width - mContainerSize.width) * 0.5f;
        float focusAreaOffsetY = (mFocusAreaSize.height - mContainerSize.height) * 0.5f;
        float translatedX = x + focusAreaOffsetX;
        float translatedY = y + focusAreaOffsetY;
        Rect focusRect = calculateTapArea((int) translatedX, (int) translatedY, FOCUS_AREA_MULTIPLE);
        Rect meteringRect = calculateTapArea((int) translatedX, (int) translatedY, METERING_AREA_MULTIPLE);

        setFocusParams(focusRect, meteringRect);

        Log.d(TAG, "-- translated coords; x: " +  translatedX + " | y: " + translatedY + " | offset: " + focusAreaOffsetX + "x" + focusAreaOffsetY + " | focus area size: " + mFocusAreaSize + " | container size: " + mContainerSize);
        Log.d(TAG, "setting focus area: " + focusRect + " | metering area: " + meteringRect);
    }

    private Rect calculateTapArea(int x, int y, float focusAreaMultiple) {
        // The side is 100 for focus and 150 for metering. The square is centred on the tap and
        // clamped so it stays inside the focus area.
        int areaSize = (int) (FOCUS_DIMENSION * focusAreaMultiple);
        int left = clamp(x - areaSize / 2, 0, mFocusAreaSize.width - areaSize);
        int top = clamp(y - areaSize / 2, 0, mFocusAreaSize.height - areaSize);

        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);

        Matrix inverse = new Matrix();
        mFocusMatrix.invert(inverse);
        // The inverse maps pixels back to camera coordinates. With a 1000 by 1000 area, no mirror
        // and rotation 0, a tap at (500, 500) gives the square 450..550, which maps to -100..100
        // on both axes.
        inverse.mapRect(rectF);

        return new Rect(
                Math.round(rectF.left),
                Math.round(rectF.top),
                Math.round(rectF.right),
                Math.round(rectF.bottom)
        );
    }

    /**
     * Produces a Matrix that transforms camera complete FOV coordinates to viewport coordinates.
     *
     * @param mirror
     *            True if display is mirrored (front camera)
     * @param displayOrientation
     *            Orientation of the camera display in degrees
     */
    public Matrix buildFocusMatrix(boolean mirror, int displayOrientation) {
        Matrix matrix = new Matrix();
        // The order is mirror, rotate, scale, then centre, and each post step acts on the previous
        // result. With a 1000 by 1000 area, no mirror and rotation 0, camera point (-1000, -1000)
        // maps to (0, 0) and (1000, 1000) maps to (1000, 1000).
        matrix.setScale(mirror ? -1 : 1, 1); // set mirror for front or back camera, and then apply rotation
        matrix.postRotate(displayOrientation);
        matrix.postScale(mFocusAreaSize.width / 2000f, mFocusAreaSize.height / 2000f); // Focus coordinate system is 2000x2000 (-1000 to 1000) centered
        matrix.postTranslate(mFocusAreaSize.width / 2f, mFocusAreaSize.height / 2f);

        return matrix;
    }

    public static int clamp(int x, int min, int max) {
        // Checks max first, then min. For example, clamp(1200, 0, 900) gives 900 and clamp(-50, 0,
        // 900) gives 0.
        if (x > max)
            return max;
        if (x < min)
            return min;
        return x;
    }

    private void setFocusParams(Rect focusRect, Rect meteringRect) {
        Camera.Parameters cameraParams = mCamera.getParameters();

        List<Camera.Area> focusAreas = buildAreaListFromRect(focusRect, FOCUS_WEIGHT);
        cameraParams.setFocusAreas(focusAreas);

        if (mMeteringSupported) {
            // reset the metering area instead of setting it
            cameraParams.setMeteringAreas(null);
        }

        // The focus areas and the metering reset reach the camera in a single setParameters call.
        mCamera.setParameters(cameraParams);
    }

    private List<Camera.Area> buildAreaListFromRect(Rect rect, int weight) {
        // A single area with weight 1000, the top of the 1..1000 range that Camera.Area accepts.
        Camera.Area area = new Camera.Area(rect, weight);
        List<Camera.Area> areaList = new ArrayList<Camera.Area>(1);
        areaList.add(area);

        return areaList;
    }

    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Log.d(TAG, "onAutoFocus: " + success);
            // Only success changes the indicator; after a failure it keeps the unfocused drawable.
            if (success) {
                mFocusIndicator.setImageResource(DRAWABLE_ID_FOCUS_INDICATOR_FOCUSED);
            }
        }

    };

    private Animation.AnimationListener mFocusAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            // do nothing
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Autofocus is requested again when the grow animation ends, on top of the request
            // made on the tap.
            triggerFocus();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // do nothing
        }

    };

    // Multiples of the focus dimension used to size the focus and metering rectangles
    private static final float FOCUS_AREA_MULTIPLE = 1.0f;
    private static final float METERING_AREA_MULTIPLE = 1.5f; // metering area is larger than the focus area

    /**
     * Measured in focus-area pixels before the inverse matrix converts the square to camera
     * coordinates.
     */
    private static final int FOCUS_DIMENSION = 100;
    private static final int FOCUS_WEIGHT = 1000;

    // Resources
    private static final int DRAWABLE_ID_FOCUS_INDICATOR = R.drawable.shape_focus_indicator;
    private static final int DRAWABLE_ID_FOCUS_INDICATOR_FOCUSED = R.drawable.shape_focus_indicator_focused;
}
