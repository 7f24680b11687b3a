package com.lanratro.selfies.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.lanratro.selfies.util.CameraUtil;

import java.io.IOException;
import java.util.List;

/**
 * Preview the Camera image in the screen.
 */
public class Preview extends ViewGroup implements SurfaceHolder.Callback {

    /**
     * Camera state is only meaningful between initCamera and releaseCamera; mCameraId stays
     * INVALID_CAMERA_ID whenever no camera is open or opening failed.
     */
    public static final int INVALID_CAMERA_ID = -1;
    public static final String TAG = "Selfies";

    private SurfaceView mSurfaceView;

    private Camera mCamera;
    private Size mPreviewSize;
    private Size mPictureSize;
    private PreviewListener mPreviewListener;

    // the size of the entire preview container, which is always a square
    private int mContainerWidth;
    private int mContainerHeight;

    /**
     * Both rotations are multiples of 90 in 0..270 and are set together in onMeasure.
     */
    private int mPreviewRotation;
    private int mPhotoRotation;

    private int mCameraId = INVALID_CAMERA_ID;
    private boolean mIsFrontFacing = false;

    private boolean mIsPreviewActive = false;
    private boolean mIsCameraReady = false;


    /**
     * Handles camera preview lifecycle events.
     */
    public interface PreviewListener {
        void onCameraReady();
    }

    public void setPreviewListener(PreviewListener listener) {
        mPreviewListener = listener;
    }

    public Preview(Context context) {
        super(context);
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView);

        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(this);
    }

    public boolean getIsFrontFacing() {
        return mIsFrontFacing;
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    public Size getContainerSize() {
        return new Size(mContainerWidth, mContainerHeight);
    }

    public void initCamera(int cameraId) {
        // A second call while a camera is open is ignored, so releaseCamera must run first to
        // switch cameras.
        if (mCamera == null) {
            if (!CameraUtil.isValidCameraId(cameraId)) {
                Log.e(TAG, "initCamera: cameraId " + cameraId + " is invalid");
                return;
            }
            mCameraId = cameraId;
            try {
                Log.d(TAG, "initCamera - starting preview for #" + cameraId);
                mIsFrontFacing = CameraUtil.isFrontFacing(cameraId);
                setCamera(cameraId);
            } catch (CameraUtil.CameraUnavailable e) {
                Log.e(TAG, "Camera unavailable", e);
                // Reset so getCameraId does not report a camera that never opened.
                mCameraId = INVALID_CAMERA_ID;
            }
        }
    }

    public void releaseCamera() {
        // The preview is stopped before the camera is released. mPreviewSize and mPictureSize are
        // cleared, so the next camera's sizes and rotations are picked on the next measure.
        stopCameraPreview();

        if (mCamera != null) {
            Log.d(TAG, "releaseCamera - releasing camera #" + mCameraId);
            mCamera.release();
        }
        Log.d(TAG, "releaseCamera - released and nullified camera for #" + mCameraId);
        mCamera = null;
        mCameraId = INVALID_CAMERA_ID;
        mIsCameraReady = false;
        mPreviewSize = null;
        mPictureSize = null;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public int getCameraId() {
        return mCameraId;
    }

    protected void setCamera(int cameraId) throws CameraUtil.CameraUnavailable {
        if (mCamera == null) {
            mCamera = CameraUtil.getCameraInstance(cameraId);
            Log.d(TAG, "setCamera - camera set #" + mCameraId);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always keep the preview screen square
        int size = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Only the width spec sets the side, and the height spec is ignored, so the view stays
        // square.
        setMeasuredDimension(size, size);

        mContainerWidth = getMeasuredWidth();
        mContainerHeight = mContainerWidth;

        // Sizes and rotations are picked only on the first measure after a camera is attached
        // while mPreviewSize is still unset. Later measures reuse them.
        if (mCamera != null && mPreviewSize == null) {

            Camera.Parameters parameters = mCamera.getParameters();

            //noinspection ConstantConditions
            mPreviewRotation = calculatePreviewRotation(
                    CameraUtil.getCameraOrientation(mCameraId),
                    getScreenRotationDegrees(),
                    mIsFrontFacing);

            mPhotoRotation = calculatePhotoRotation(mPreviewRotation, mIsFrontFacing);

            mPictureSize = CameraUtil.getOptimalPictureSize(getContext(), mCameraId, parameters.getSupportedPictureSizes());
            if (mPictureSize == null) {
                // No optimal size was returned, so keep the camera's current picture size.
                mPictureSize = new Size(parameters.getPictureSize()); // go with default
            }

            // try to get a preview size with the same aspect ratio as the picture size
            Camera.Size optimalPreviewSize = getOptimalSize(
                    parameters.getSupportedPreviewSizes(),
                    mPictureSize.getAspectRatio(),
                    mContainerHeight);

            // Only reached when the supported list is null or empty, because getOptimalSize
            // otherwise always returns a size.
            if (optimalPreviewSize == null) { // use default
                optimalPreviewSize = parameters.getPreviewSize();
                Log.d(TAG, "onMeasure - going with default preview size: " + optimalPreviewSize.width + "x" + optimalPreviewSize.height);
            }

            mPreviewSize = new Size(optimalPreviewSize);

            Log.d(TAG, "onMeasure - container size: " + mContainerWidth + "x" + mContainerHeight);
            Log.d(TAG, "onMeasure - previewSize set to: " + mPreviewSize.width + "x" + mPreviewSize.height);
            Log.d(TAG, "onMeasure - rotation - " +
                    "info.orientation: " + CameraUtil.getCameraOrientation(mCameraId) +
                    " | screenRotation: " + getScreenRotationDegrees() +
                    " | previewRotation: " + mPreviewRotation +
                    " | photoRotation: " + mPhotoRotation);

        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Sizes picked since the last bounds change (a camera attached later) also lay it out.
        if (changed || mPreviewSize != null) {
            if (mCamera == null || mPreviewSize == null) {
                mSurfaceView.layout(0, 0, 0, 0); // hide the preview since we don't have a camera yet
            } else {
                int surfaceWidth = getMeasuredWidth();
                int surfaceHeight = getMeasuredHeight();
                Size previewSize = new Size(mPreviewSize);
                // At 90 or 270 the camera draws the frame transposed, so the sides are swapped
                // before the surface is centered in the square.
                previewSize.rotate(mPreviewRotation);
                Offsets offsets = getOffsets(previewSize.width, previewSize.height, surfaceWidth, surfaceHeight);
                mSurfaceView.layout(offsets.left, offsets.top, offsets.right, offsets.bottom);

                Log.d(TAG, "onLayout - sizes - preview: " + previewSize + ", surface: " + surfaceWidth + "x" + surfaceHeight);
                Log.d(TAG, "onLayout - offsets - left: " + offsets.left + ", right: " + offsets.right + ", top: " + offsets.top + ", bottom: " + offsets.bottom);

                // clips the camera view so it's not visible outside the container
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    Rect bounds = new Rect(offsets.left, offsets.top, offsets.right, offsets.bottom);
                    setClipBounds(bounds);
                    setClipChildren(true);
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated triggered");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed triggered");
        stopCameraPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d(TAG, "surfaceChanged " + holder.getSurface());
        // surfaceChanged can fire more than once, and each call restarts the preview.
        if (holder.getSurface() != null) {
            startCamera(holder);
        }
    }

    /**
     * The Surface has been created, now tell the camera where to draw the preview.
     */
    public void startCamera(SurfaceHolder holder) {
        // The preview is stopped before its size and parameters change, then restarted on the same
        // holder.
        stopCameraPreview();
        prepareCamera();
        startCameraPreview(holder);
    }

    private void startCameraPreview(SurfaceHolder holder) {
        if (isCameraReady()) {
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
                // The flag is set only after both calls succeed, so stopCameraPreview skips a
                // preview that never started.
                mIsPreviewActive = true;
            } catch (IOException e) {
                Log.e(TAG, "Error setting camera preview", e);
            }
        }
    }

    private void stopCameraPreview() {
        if (isPreviewActive()) {
            try {
                mCamera.stopPreview();
                // The flag stays true if stopPreview throws, so a later stop tries again.
                mIsPreviewActive = false;
            } catch (Exception e) {
                Log.e(TAG, "Tried to stop non-existing preview", e);
            }
        }
    }

    public boolean isCameraReady() {
        return mCamera != null && mIsCameraReady;
    }

    public boolean isPreviewActive() {
        return mCamera != null && mIsPreviewActive;
    }

    /**
     * Given the camera orientation and the current screen rotation, the camera
     * preview must be rotated:
     * - by camera orientation to put it in the right position
     * - by screen rotation to compensate for rotation after it's already been set
     *
     * Also, if the camera is front-facing, the image must be mirrored.
     */
    public int calculatePreviewRotation(int cameraRotation, int screenRotation, boolean isFrontFacing) {
        int previewRotation;

        if (isFrontFacing) {
            // Front camera example: orientation 270 and screen 90 give (270+90)%360 = 0, then 0.
            // With screen 0 they give 270, then 90 to undo the mirror.
            previewRotation = (cameraRotation + screenRotation) % 360;
            previewRotation = (360 - previewRotation) % 360; // compensate for mirroring
        } else {
            // Back camera example: orientation 90 and screen 270 give (90-270+360)%360 = 180.
            // Adding 360 keeps the result non-negative.
            previewRotation = (cameraRotation - screenRotation + 360) % 360;
        }

        return previewRotation;
    }

    public int getPreviewRotation() {
        return this.mPreviewRotation;
    }

    /**
     * If the camera is front-facing, the bitmap taken must be rotated 180 degrees
     * to negate the 180 mirror flip applied to the preview
     */
    public int calculatePhotoRotation(int previewRotation, boolean isFrontFacing) {
        // Example: a front preview rotation of 90 gives a photo rotation of 270. A back camera
        // returns the preview rotation unchanged.
        return isFrontFacing ? (previewRotation + 180) % 360 : previewRotation;
    }

    private int getScreenRotationDegrees() {
        int rotation;
        switch (getDisplay().getRotation()) {
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
            default:
                // Covers ROTATION_0 and any unexpected value.
                rotation = 0;
                break;
        }
        return rotation;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Display getDisplay() {
        Display display;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display = super.getDisplay(); // API 17+
        } else {
            // Below API 17 the context must be an Activity, otherwise this cast throws
            // ClassCastException.
            Activity context = (Activity) getContext();
            display = context.getWindowManager().getDefaultDisplay();
        }
        return display;
    }

    private void prepareCamera() {
        // Returns early until onMeasure has chosen sizes. mIsCameraReady stays false, so
        // startCameraPreview does nothing.
        if (mCamera == null || getDisplay() == null || mPreviewSize == null) {
            return;
        }

        Camera.Parameters parameters = mCamera.getParameters();

        // set preview orientation
        mCamera.setDisplayOrientation(mPreviewRotation);

        // here we set the orientation for the PICTURE; this indicates that the device has already
        // been rotated to this orientation, and therefore it should mark this as the correct
        // right-side-up orientation in the Exif data for the picture.  It does NOT have anything
        // to do with how the preview is rotated or displayed.
        parameters.setRotation(0); // MUST BE 0

        // set preview and picture sizes
        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
        Log.d(TAG, "prepareCamera - previewSize: " + mPreviewSize + " (" + mPreviewSize.getAspectRatio() + ")");
        Log.d(TAG, "prepareCamera - pictureSize: " + mPictureSize + " (" + mPictureSize.getAspectRatio() + ")");

        mCamera.setParameters(parameters);

        mIsCameraReady = true;

        // notify listener that camera is ready
        if (mPreviewListener != null) {
            // Called synchronously on every successful prepare, so once per surface change, not
            // once per camera.
            mPreviewListener.onCameraReady();
        }
    }

    /**
     * Center the child view in the parent.
     */
    public Offsets getOffsets(int childWidth, int childHeight, int parentWidth, int parentHeight) {
        return Offsets.fromCenteredChildInParent(parentWidth, parentHeight, childWidth, childHeight);
    }

    /**
     * Find an optimal preview size for the given camera.
     */
    public Camera.Size getOptimalSize(List<Camera.Size> supportedSizes, double targetRatio, int targetHeight) {
        // Example: a 4:3 target is 1.333, so 1280x720 (1.778) is rejected while 640x480 and
        // 800x600 pass.
        final double ASPECT_TOLERANCE = 0.1;

        // Null is returned only for a null or empty list.
        if (supportedSizes == null || supportedSizes.size() == 0) {
            return null;
        }

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : supportedSizes) {
            double ratio = (double) size.width / size.height;

            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }

            // The closest height wins. On a tie the earlier size in the list is kept because the
            // comparison is strict.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // The fallback ignores ratio and takes the height closest to targetHeight.
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : supportedSizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }

}
