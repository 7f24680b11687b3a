/*
 * Runs the camera capture screen. It reads a camera id from preferences and, on each resume,
 * builds a Preview plus a FocusOverlay inside the activity's preview container; it releases the
 * camera on pause. Buttons and volume keys toggle the flash, switch cameras, skip or capture. A
 * finished JPEG goes to the hosting activity through OnCapturePhotoListener, with a rotation that
 * combines the device orientation and the preview rotation. The camera id and a flash mode for
 * each camera id are written after every toggle or switch and on pause, then read back on resume.
 */
package com.lanratro.selfies.camera;

import android.app.Activity;
import android.app.Fragment;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanratro.selfies.R;
import com.lanratro.selfies.util.AnimationUtil;
import com.lanratro.selfies.util.CameraUtil;
import com.lanratro.selfies.util.PreferenceUtil;

public class CaptureFragment extends Fragment implements View.OnClickListener, View.OnKeyListener {

    public static final String TAG = "Selfies";

    /**
     * Preference keys. The flash key gets a camera id suffix from getCameraKey, while the camera
     * id key is stored as it is.
     */
    private static final String STATE_FLASH_MODE = "cameraFlashMode";
    private static final String STATE_CAMERA_ID = "cameraId";

    /**
     * Alpha range and duration passed to AnimationUtil.fadeInAndOut for the white shutter overlay.
     */
    private static final float SHUTTER_FLASH_ALPHA_START = 0.0f;
    private static final float SHUTTER_FLASH_ALPHA_END = 1.0f;
    private static final int SHUTTER_FLASH_ALPHA_DURATION = 300;

    /**
     * The hosting activity must implement this, since onAttach rejects any other. onCapture
     * receives the JPEG bytes, the camera, the rotation in degrees from calculatePictureRotation
     * and whether the front camera was used.
     */
    public interface OnCapturePhotoListener {
        public abstract void onCapture(byte[] rawData, Camera camera, int rotation, boolean isUsingFrontFacingCamera);
        public abstract void onSkip();
    }

    private FrameLayout mPreviewContainer;
    private Preview mPreview;
    private FocusOverlay mFocusOverlay;
    private PreviewOrientationEventListener mOrientationEventListener;
    /**
     * Id of the open camera. It is loaded in onCreateView, advanced by switchCamera and written by
     * savePreferences.
     */
    private int mCameraId;

    /**
     * Set when takePicture is issued and cleared only in onPause, so only one capture can happen
     * per resume.
     */
    private boolean mIsCapturingPhoto = false;
    /**
     * Read only in onCreateView, so setIsFirstLaunch has to be called before the view is created
     * to pick the first-launch layout.
     */
    private boolean mIsFirstLaunch = false;

    private OnCapturePhotoListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This activity must implement OnCapturePhotoListener
        try {
            mListener = (OnCapturePhotoListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + OnCapturePhotoListener.class);
        }

        // Created here but enabled only between onResume and onPause.
        mOrientationEventListener = new PreviewOrientationEventListener(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        try {
            // Falls back to CameraUtil's default camera id when none has been saved.
            mCameraId = PreferenceUtil.getInt(getActivity(), STATE_CAMERA_ID, CameraUtil.getDefaultCameraId());
        } catch (RuntimeException ex) {
            // On failure the user sees a toast and the activity is asked to skip, yet the layout
            // below is still inflated with mCameraId unchanged.
            Toast.makeText(getActivity(),
                           getString(R.string.error_camera_failed),
                           Toast.LENGTH_LONG).show();
            skipCamera();
        }
        Log.d(TAG, "onCreateView - set cameraId: " + mCameraId);

        // Inflate the layout for this fragment
        int layoutId = mIsFirstLaunch ?
                        R.layout.camera_preview_first_launch : R.layout.camera_preview;
        View layout = inflater.inflate(layoutId, container, false);

        View captureButton = layout.findViewById(R.id.capture_button);
        captureButton.setOnClickListener(this);

        View switchCameraButton = layout.findViewById(R.id.switch_camera_button);
        // Switching is hidden on single-camera devices, so switchCamera can only be reached from
        // this button when more than one camera exists.
        if (CameraUtil.haveMultipleCameras()) {
            switchCameraButton.setOnClickListener(this);
        } else {
            switchCameraButton.setVisibility(View.GONE);
        }

        View toggleFlashButton = layout.findViewById(R.id.toggle_flash_button);
        toggleFlashButton.setOnClickListener(this);

        // Skip button is only present in some layouts
        View skipButton = layout.findViewById(R.id.skip_button);
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The container is looked up in the activity's view tree. addPreview skips attaching views
        // when it is null, but removePreview relies on it.
        mPreviewContainer = (FrameLayout) getActivity().findViewById(R.id.preview);

        // A new Preview and FocusOverlay are built on every resume because onPause released the
        // previous camera.
        addPreview();

        mPreview.initCamera(mCameraId);

        Camera camera = mPreview.getCamera();

        if (camera != null) {
            // Restores the flash mode saved under this camera's own key, defaulting to whatever
            // mode the camera reports now.
            String flashMode = PreferenceUtil.getString(getActivity(), getCameraKey(mCameraId, STATE_FLASH_MODE), CameraUtil.getFlashMode(camera));
            if (flashMode != null) {
                CameraUtil.setFlashMode(camera, flashMode);
            }
            refreshCaptureActions(); // called once the camera has been initialized
        }

        mOrientationEventListener.enable();
    }

    @Override
    public void onPause() {
        // reset the capture flag so a photo can be taken again when the user returns
        mIsCapturingPhoto = false;
        // Runs before releaseCamera because the flash mode is read from the camera that is still
        // held.
        savePreferences();

        mPreview.releaseCamera();

        mOrientationEventListener.disable();
        super.onPause();
    }

    @Override
    public void onClick(View view) {

        if (view != null) {

            switch (view.getId()) {
                // Each toggle or switch first redraws the flash icon from the camera's new state,
                // then persists that state.
                case R.id.toggle_flash_button:
                    toggleFlashMode();
                    refreshCaptureActions();
                    savePreferences();
                    break;
                case R.id.switch_camera_button:
                    switchCamera();
                    refreshCaptureActions();
                    savePreferences();
                    break;
                case R.id.skip_button:
                    skipCamera();
                    break;
                case R.id.capture_button:
                    capturePhoto();
                    break;
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // take photo on device volume button press
        if (mPreview.isPreviewActive() && ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))) {
            switch (event.getAction()) {
                // No break here: a key down captures and falls into the up case, so both down and
                // up return true and the key is consumed.
                case KeyEvent.ACTION_DOWN:
                    capturePhoto();
                case KeyEvent.ACTION_UP:
                    // always handle event when key is pressed AND released
                    return true;
            }
        }

        // Other keys, other actions or an inactive preview leave the event to the next handler.
        return false;
    }

    // Refreshes the capture action buttons
    private void refreshCaptureActions() {
        refreshButtons();
    }

    private void refreshButtons() {
        Camera camera = mPreview.getCamera();
        ImageView flashToggle = (ImageView) getActivity().findViewById(R.id.toggle_flash_button);

        // The toggle is shown only when the camera reports flash modes. Its icon matches on, off
        // or auto, and any other mode leaves drawableId at 0.
        if (CameraUtil.hasFlashModes(camera)) {
            flashToggle.setVisibility(View.VISIBLE);
            int drawableId = 0;
            String cameraFlashMode = CameraUtil.getFlashMode(camera);
            if (cameraFlashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
                drawableId = R.drawable.btn_flash_on;
            } else if (cameraFlashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                drawableId = R.drawable.btn_flash_off;
            } else if (cameraFlashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                drawableId = R.drawable.btn_flash_auto;
            }
            Log.d(TAG, "Setting drawable to: " + cameraFlashMode);
            flashToggle.setImageResource(drawableId);
        } else {
            flashToggle.setVisibility(View.GONE);
        }
    }


    private void toggleFlashMode() {
        CameraUtil.toggleFlashMode(mPreview.getCamera());
    }

    private void switchCamera() {
        int oldCameraId = mCameraId;
        // The next id comes from CameraUtil. addPreview releases the old camera before the new
        // Preview opens this one.
        mCameraId = CameraUtil.getNextCameraId(oldCameraId);
        Log.d(TAG, "Switching camera to ID #" + mCameraId + " from ID #" + oldCameraId);

        addPreview();
        mPreview.initCamera(mCameraId);

        // As in onResume, the next camera gets its own stored flash mode before anything saves it.
        Camera camera = mPreview.getCamera();
        CameraUtil.setFlashMode(camera, PreferenceUtil.getString(getActivity(), getCameraKey(mCameraId, STATE_FLASH_MODE), CameraUtil.getFlashMode(camera)));
    }

    /**
     * Save all the camera settings to preferences so we can restore it for the
     * next time camera is used
     */
    public void savePreferences() {
        // Stores the camera id plus that camera's flash mode under its own key, so each camera
        // keeps a separate flash setting.
        PreferenceUtil.setInt(getActivity(), STATE_CAMERA_ID, mCameraId);
        PreferenceUtil.setString(getActivity(), getCameraKey(mCameraId, STATE_FLASH_MODE), CameraUtil.getFlashMode(mPreview.getCamera()));
    }

    private String getCameraKey(int cameraId, String key) {
        // For example, key cameraFlashMode with camera 1 gives cameraFlashMode_1.
        return key + "_" + cameraId;
    }

    public Preview getPreview() {
        return mPreview;
    }

    private void addPreview() {
        // Any existing preview is released and detached first, so the old camera is freed before a
        // new one is opened.
        if (mPreview != null) {
            removePreview();
        }

        mPreview = new Preview(getActivity());
        mPreview.setPreviewListener(mPreviewListener);

        mFocusOverlay = new FocusOverlay(getActivity());

        if (mPreviewContainer != null) {
            // The overlay is added after the preview, so it is drawn on top and gets taps before
            // the preview.
            mPreviewContainer.addView(mPreview);
            mPreviewContainer.addView(mFocusOverlay);
        }
    }

    private void removePreview() {
        // Assumes mPreviewContainer is set, since views are removed without a null check.
        mPreview.releaseCamera();

        mPreviewContainer.removeView(mPreview);
        mPreviewContainer.removeView(mFocusOverlay);

        mPreview = null;
        mFocusOverlay = null;
    }

    public void skipCamera() {
        if (mListener != null) {
            mListener.onSkip();
        }
    }

    public void capturePhoto() {
        // Ignored while the preview is inactive or a capture is already in flight.
        if (mPreview.isPreviewActive() && !mIsCapturingPhoto) {
            mIsCapturingPhoto = true;

            shutterFlash();

            Camera camera = mPreview.getCamera();
            // Only the JPEG callback is supplied; the shutter, raw and postview callbacks are
            // null.
            camera.takePicture(null, null, null, mJpegCallback);
        }
    }

    /**
     * Show a colored preview overlay on the preview for a short period of time, to simulate
     * the appearance of firing the camera shutter
     */
    private void shutterFlash() {
        View flashOverlay;
        final int previewWidth = mPreview.getWidth();

        // A square whose sides both equal the preview width. It starts invisible so the fade
        // controls when it appears.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(previewWidth, previewWidth);
        flashOverlay = new View(getActivity());
        flashOverlay.setBackgroundColor(getResources().getColor(R.color.white));
        flashOverlay.setLayoutParams(params);
        flashOverlay.setVisibility(View.INVISIBLE); // hide view before adding it to the preview

        mPreviewContainer.addView(flashOverlay);
        AnimationUtil.fadeInAndOut(flashOverlay, SHUTTER_FLASH_ALPHA_START, SHUTTER_FLASH_ALPHA_END, SHUTTER_FLASH_ALPHA_DURATION);
    }

    private Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] rawData, Camera camera) {
            if (mListener != null) {
                // Rotation is worked out when the JPEG arrives, from the device orientation at
                // that moment.
                mListener.onCapture(rawData, camera, calculatePictureRotation(), mPreview.getIsFrontFacing());
            }
        }
    };

    private Preview.PreviewListener mPreviewListener = new Preview.PreviewListener() {

        @Override
        public void onCameraReady() {
            // FocusOverlay.init needs an open camera and the preview sizes, so it waits for this
            // readiness callback.
            mFocusOverlay.init(mPreview);
        }

    };

    /**
     * Calculate the rotation of the captured picture from the screen and preview rotation
     */
    private int calculatePictureRotation() {
        int screenOrientationDegrees = mOrientationEventListener.getNormalizedRotation();
        int previewRotation = mPreview.getPreviewRotation();
        // The sum is wrapped by 360. For example, device 270 plus preview 180 gives 450 % 360 =
        // 90.
        return (screenOrientationDegrees + previewRotation) % 360;
    }

    /**
     * True from capturePhoto until the next onPause.
     */
    public boolean isCapturingPhoto() {
        return mIsCapturingPhoto;
    }

    public void setIsFirstLaunch() {
        mIsFirstLaunch = true;
    }

}
