package com.lanratro.selfies;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanratro.selfies.camera.CaptureFragment;
import com.lanratro.selfies.camera.PostviewFragment;
import com.lanratro.selfies.camera.RawBitmap;
import com.lanratro.selfies.camera.Size;
import com.lanratro.selfies.graphics.BitmapCaption;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.model.Selfie;
import com.lanratro.selfies.stream.StreamSelfie;
import com.lanratro.selfies.util.BitmapUtil;

import java.io.File;
import java.io.IOException;

/**
 * The activity managing CaptureFragment and PostviewFragment.
 * CameraActivity uses {@link DatastoreFragment} and {@link android.app.FragmentManager}
 * to put a {@link CaptureFragment} on the screen to capture a photo.  When a photo is captured,
 * it uses FragmentManager to switch to a {@link PostviewFragment} to let user edit and share
 * the captured photo.
 *
 * Without an action, CameraActivity creates a new selfie.  With
 * RESELFIE_PHOTO_REQUEST_ACTION it creates a reselfie, and with
 * RECAPTION_PHOTO_REQUEST_ACTION it captions an existing selfie without
 * opening the camera.  The parent selfie is passed in PARENT_ID_EXTRA.
 */
public class CameraActivity extends Activity
        implements CaptureFragment.OnCapturePhotoListener,
        PostviewFragment.OnPhotoActionListener, DatastoreFragment.DatastoreProvider {
    private static final String TAG = "Selfies";
    public static final String ACTIVE_CHANNEL_EXTRA = "active_channel";
    public static final String FIRST_LAUNCH_EXTRA = "is_first_launch";
    public static final String PARENT_ID_EXTRA = "parent_id";

    public static final String RECAPTION_PHOTO_REQUEST_ACTION = "com.lanratro.selfies.RECAPTION_PHOTO";
    public static final String RESELFIE_PHOTO_REQUEST_ACTION = "com.lanratro.selfies.RESELFIE_PHOTO";

    /**
     * Provides the selfie ID to the activity result
     */
    public static final String SELFIE_ID_EXTRA = "selfie_id";
    public static final int CAPTURE_PHOTO_REQUEST = 1;

    // A convenience constant used to store the minimum dimension of a target image
    public final static int IMAGE_DIMENSION = 1080;

    /**
     * Raw photos get no prefix, and captioned copies get "caption_", so both files can sit in the
     * same folder.
     */
    private static final String FILENAME_PREFIX_RAW = "";
    private static final String FILENAME_PREFIX_CAPTIONED = "caption_";

    /**
     * False only when recaptioning. It decides whether the camera opens, whether a raw photo is
     * saved, and what cancel does.
     */
    boolean mIsCaptureRequest;
    /**
     * Selfie type stored on save: 1 for a new selfie, 2 for a recaption, 3 for a reselfie.
     */
    int mSelfieType;

    /** The object managing capture UI */
    CaptureFragment mCaptureFragment;

    /** Manages UI during postview, capture, and edit */
    PostviewFragment mPostviewFragment;

    /** selfie that's a parent to the selfie taken by CameraActivity */
    StreamSelfie mSelfieParent;

    private String mActiveChannel;

    ProgressBar mCameraLoading;

    public CaptureFragment getCaptureFragment() {
        return mCaptureFragment;
    }

    public PostviewFragment getPostviewFragment() {
        return mPostviewFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.camera);

        // These defaults describe a new selfie. The intent action below may override them.
        mIsCaptureRequest = true;
        mSelfieType = Selfie.TYPE_ORIGINAL;
        mSelfieParent = null;

        mCaptureFragment = new CaptureFragment();
        mPostviewFragment = new PostviewFragment();
        mCameraLoading = (ProgressBar) findViewById(R.id.camera_loading);

        // Parse the intent that launched this activity
        boolean isFirstLaunch = false;
        Intent intent = getIntent();
        String action = intent.getAction();
        isFirstLaunch = intent.getBooleanExtra(FIRST_LAUNCH_EXTRA, false);
        mActiveChannel = intent.getStringExtra(ACTIVE_CHANNEL_EXTRA);
        // -1 means no parent was passed, and no lookup is made.
        int parentId = intent.getIntExtra(PARENT_ID_EXTRA, -1);

        boolean disableChannel = false;

        // Try to find the ID
        if (parentId != -1) {
            try {
                // A missing parent is only logged here. The action check below turns it into an
                // error.
                mSelfieParent = StreamSelfie.findBySelfieId(getDatastore(), parentId);
            } catch (Datastore.ModelNotFound e) {
                Log.e(TAG, "CameraActivity -- Could not find selfie", e);
            }
        }

        // With no action this is a new selfie. A parent found above is still stored as its parent
        // in saveSelfie.
        if (action == null) {
            mSelfieType = Selfie.TYPE_ORIGINAL;
        } else if (mSelfieParent == null) {
            // Any non-null action needs a parent. If one was given but not found, the activity
            // cancels.
            showParentError();
        } else if (action.equals(RECAPTION_PHOTO_REQUEST_ACTION)) {
            // Edit caption only -- don't open the camera
            mIsCaptureRequest = false;
            mSelfieType = Selfie.TYPE_RECAPTION;

            // Don't allow modifying channel -- it's implied by RS
            mPostviewFragment.setBitmap(mSelfieParent.getImageUrl());
            // A recaption must have a caption.
            mPostviewFragment.setIsCaptionMandatory(true);
            disableChannel = true;
        } else if (action.equals(RESELFIE_PHOTO_REQUEST_ACTION)) {
            // Make a selfie again -- open the camera
            mSelfieType = Selfie.TYPE_RESELFIE;
            disableChannel = true;
        }

        if (isFirstLaunch) {
            mCaptureFragment.setIsFirstLaunch();
        }

        if (mActiveChannel != null) {
            mPostviewFragment.setChannel(mActiveChannel);
        }

        if (disableChannel) {
            mPostviewFragment.setChannelReadOnly(true);
        }

        // A recaption goes straight to postview with no back stack entry. Cancelling then finishes
        // the activity instead of returning to capture.
        if (mIsCaptureRequest) {
            displayCaptureFragment();
        } else {
            displayPostviewFragment(false);
        }
    }

    private void showParentError() {
        String tempError = getString(R.string.error_unable_to_get_bitmap);
        Toast.makeText(this, tempError, Toast.LENGTH_LONG).show();
        cancelCapture();
    }

    /**
     * Handles the camera snap capture event. To return captured and edited bitmap, call setResult.
     */
    @Override
    public void onCapture(byte[] data, Camera camera, int orientation, boolean isFlipped) {
        // create raw bitmap
        // Interpret the byte array provided by the camera preview
        Camera.Size cameraPreviewSize = camera.getParameters().getPreviewSize();
        // The frame comes from the camera preview, so its dimensions are the preview size, not the
        // picture size.
        Size size = new Size(cameraPreviewSize);
        RawBitmap bitmap = new RawBitmap(data, size, orientation, isFlipped);
        mPostviewFragment.setBitmap(bitmap);
        // Added to the back stack so cancel or back returns to the capture screen.
        displayPostviewFragment(true);
    }

    private void displayCaptureFragment() {
        displayFragment(mCaptureFragment);
    }

    private void displayPostviewFragment(boolean addToBackStack) {
        displayFragment(mPostviewFragment, addToBackStack);
    }

    @Override
    public void onSavePhotoEdit(Bitmap rawPhoto, String caption, String channel) {
        try {
            Uri rawPhotoUri = null;
            if (mIsCaptureRequest) {
                rawPhotoUri = saveOriginalPhoto(rawPhoto);
            }

            Uri savedCaptionPhotoUri = null;

            if (!caption.isEmpty()) {
                savedCaptionPhotoUri = saveCaptionedPhoto(rawPhoto, caption);
            }

            Selfie createdSelfie = saveSelfie(rawPhotoUri, savedCaptionPhotoUri, caption, channel);

            // Rather than returning the photo Uri, we return the selfie database row ID.
            Intent resultIntent = new Intent();
            // The caller gets the selfie row id, not a photo Uri.
            resultIntent.putExtra(SELFIE_ID_EXTRA, createdSelfie.getRowId());
            setResult(RESULT_OK, resultIntent);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onCancelPhotoEdit() {
        // In capture mode the postview sits on the back stack above the capture fragment.
        if (mIsCaptureRequest) {
            // Open the capture fragment
            getFragmentManager().popBackStackImmediate();
        } else {
            // Scrap the selfie because we're just editing the caption
            cancelCapture();
        }
    }

    @Override
    public void onSkip() {
        Log.d(TAG, "Skip the first launch experience.");
        cancelCapture();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys go to the capture fragment while it is visible. Unhandled keys fall back to the
        // default handling.
        boolean passthroughResult = onKeyPassthrough(keyCode, event);

        if (!passthroughResult) {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean passthroughResult = onKeyPassthrough(keyCode, event);

        if (!passthroughResult) {
            return super.onKeyUp(keyCode, event);
        }

        return true;
    }

    private boolean onKeyPassthrough(int keyCode, KeyEvent event) {
        // Forwarding happens only when CaptureFragment implements View.OnKeyListener and is
        // visible, so the postview never receives these keys.
        if (mCaptureFragment instanceof View.OnKeyListener && mCaptureFragment.isVisible()) {
            return mCaptureFragment.onKey(mCaptureFragment.getView(), keyCode, event);
        }

        return false;
    }

    private void displayFragment(Fragment fragment) {
        displayFragment(fragment, false);
    }

    private void displayFragment(Fragment fragment, boolean addToBackStack) {
        // Showing any fragment also hides the camera loading spinner.
        hideLoading();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replace, so R.id.content holds one fragment at a time.
        fragmentTransaction.replace(R.id.content, fragment);

        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }

        fragmentTransaction.commit();
    }

    private Uri saveOriginalPhoto(Bitmap rawPhoto) throws IOException {
        return writePhotoToFile(rawPhoto, FILENAME_PREFIX_RAW);
    }

    private Uri saveCaptionedPhoto(Bitmap rawPhoto, String caption) throws IOException {
        Bitmap captionedImage = generateCaptionedBitmap(rawPhoto, caption);
        return writePhotoToFile(captionedImage, FILENAME_PREFIX_CAPTIONED);
    }

    /**
     * Saves the given bitmap to a file on disk, then returns the path (uri) for that file.
     *
     * @param photo    the Bitmap to store
     * @param fileNamePrefix the filename prefix of the desired file
     * @return a Uri indicating the file location where the image was saved
     * @throws IOException if there was a problem generating the file
     */
    public Uri writePhotoToFile(Bitmap photo, String fileNamePrefix) throws IOException {
        String filename = BitmapUtil.generateUniqueJpgFilename(fileNamePrefix);
        // Photos are written to the shared public Pictures directory.
        File parentDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File imageFile = BitmapUtil.saveBitmapAsJpg(photo, parentDir, filename);
        // The broadcast is sent after the file exists, so the media scanner can index it.
        broadcastPhoto(imageFile);

        return Uri.fromFile(imageFile);
    }

    /**
     * Informs the Android Media Provider that a new photo has been added.
     * This will allow the photo to be picked up automatically in Photos, Gallery, etc
     *
     * @param imageFile the saved image file
     */
    public void broadcastPhoto(File imageFile) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile));
        sendBroadcast(intent);
    }

    private Selfie saveSelfie(Uri rawPhotoUri, Uri captionedPhotoUri, String caption, String channel) {
        Selfie selfie = getDatastore().create(Selfie.class);
        selfie.setType(mSelfieType);

        if (mSelfieParent != null) {
            // The value stored is the parent selfie's getParentId(), not its selfie id.
            selfie.setParentId(mSelfieParent.getParentId().toString());
        }

        if (rawPhotoUri != null) {
            selfie.setRawImage(rawPhotoUri.toString());
        }

        // The caption is stored only when a captioned image was written, which means only for a
        // non-empty caption.
        if (captionedPhotoUri != null) {
            selfie.setCaptionedImage(captionedPhotoUri.toString());
            selfie.setCaption(caption);
        }

        // An empty channel leaves the selfie's channel unset.
        if (!channel.isEmpty()) {
            selfie.setChannel(channel);
        }

        selfie.save();
        return selfie;
    }

    private Bitmap generateCaptionedBitmap(Bitmap rawPhoto, String caption) {
        final Resources resources = getResources();
        int textColor = resources.getColor(R.color.caption_text);
        int shadowColor = resources.getColor(R.color.caption_shadow);
        float blurRadius = resources.getInteger(R.integer.caption_shadow_blur_radius);
        float xShadowOffset = resources.getInteger(R.integer.caption_shadow_Dx);
        float yShadowOffset = resources.getInteger(R.integer.caption_shadow_Dy);
        String fontFamily = resources.getString(R.string.caption_font_family);
        int originalTextSize = resources.getDimensionPixelSize(R.dimen.caption_font_size);

        // We must scale the font based on the actual caption image size
        int scaledTextSize = calculateScaledFontSize(originalTextSize, rawPhoto.getWidth());

        Paint paint = new Paint();
        paint.setColor(textColor);
        paint.setTextSize(scaledTextSize);
        paint.setSubpixelText(true);
        paint.setShadowLayer(blurRadius, xShadowOffset, yShadowOffset, shadowColor);
        paint.setTypeface(Typeface.create(fontFamily, Typeface.NORMAL));

        BitmapCaption bitmapCaption = new BitmapCaption(rawPhoto, caption, paint);
        return bitmapCaption.applyCaption();
    }

    /**
     * Scale the font size to create an equivalent view between the larger caption
     * image, and the smaller (screen width) preview image.
     *
     * @param fontSize the original font size used in the preview screen
     * @param width    the size of the image being captioned
     * @return the font size scaled to the image width
     */
    private int calculateScaledFontSize(int fontSize, int width) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        // Multiplying before dividing limits integer truncation. For example, a 48 px font, a 1080
        // px image and a 720 px screen give 1080 * 48 / 720 = 72.
        return (width * fontSize) / screenWidth;
    }

    public void cancelCapture() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public Datastore getDatastore() {
        // This shared Datastore is also what hosted DatastoreFragments receive.
        return Datastore.getInstance();
    }

    private void hideLoading() {
        mCameraLoading.setVisibility(View.GONE);
    }
}
