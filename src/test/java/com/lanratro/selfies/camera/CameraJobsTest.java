/*
 * Runs CameraActivity, and MainActivity's camera button, under Robolectric through whole user
 * jobs, and checks views, camera parameters, preferences, result intents and saved Selfie rows.
 * open() builds and sets up an activity, then startSurface starts the camera on the preview's
 * surface once it has a size. Photos are processed asynchronously, so awaitPostview and
 * awaitNewPhoto poll the photo view, the accept button and the filter thumbnails before a test
 * acts. savedSelfie reads the row id from the finishing activity's result and loads the Selfie
 * from the Datastore. The last two tests check Size scaling and file naming on their own.
 */
package com.lanratro.selfies.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanratro.selfies.AppTestCase;
import com.lanratro.selfies.CameraActivity;
import com.lanratro.selfies.EveryoneFragment;
import com.lanratro.selfies.MainActivity;
import com.lanratro.selfies.R;
import com.lanratro.selfies.api.Api;
import com.lanratro.selfies.model.Channel;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.model.ModelCursor;
import com.lanratro.selfies.model.Selfie;
import com.lanratro.selfies.stream.StreamProvider;
import com.lanratro.selfies.stream.StreamSelfie;
import com.lanratro.selfies.util.BitmapUtil;
import com.lanratro.selfies.util.PreferenceUtil;
import com.lanratro.selfies.widget.ChannelTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The camera screen as a user works it: open, preview, switch, flash, focus, take the selfie, edit,
 * save, and recaption or reselfie a stream selfie.
 */
public class CameraJobsTest extends AppTestCase {

    @Test
    public void theStreamButtonOpensTheFrontCameraThatSwitchesFlashesAndFocuses() throws Exception {
        // Called before MainActivity is built; its return value is not used.
        PreferenceUtil.isFirstLaunch(mContext);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The floating button appears only after setup, so the test polls for it.
        await(() -> main.findViewById(R.id.fabbutton) != null);
        main.findViewById(R.id.fabbutton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The camera is started for a result, with request code 1.
        assertEquals(1, started.requestCode);

        // The recorded intent is opened as a real CameraActivity.
        CameraActivity camera = open(started.intent);
        Preview preview = camera.getCaptureFragment().getPreview();
        // From the stream button, camera 1, the front camera, is opened with an active, square
        // preview.
        assertEquals(1, preview.getCameraId());
        assertTrue(preview.getIsFrontFacing() && preview.isPreviewActive());
        assertEquals(preview.getWidth(), preview.getHeight());

        // Flash starts off, and each press moves off to auto, auto to on and on to off; the mode
        // is stored per camera under cameraFlashMode_ plus the camera id.
        assertEquals(R.drawable.btn_flash_off, flashIcon(camera));
        for (String mode : new String[] {"auto", "on", "off", "auto"}) {
            camera.findViewById(R.id.toggle_flash_button).performClick();
            assertEquals(mode, preview.getCamera().getParameters().getFlashMode());
            assertEquals(mode, PreferenceUtil.getString(mContext, "cameraFlashMode_1", null));
        }
        // After four presses the icon follows the mode back to auto.
        assertEquals(R.drawable.btn_flash_auto, flashIcon(camera));

        // The focus overlay is the preview container's second child.
        FocusOverlay overlay = (FocusOverlay) ((ViewGroup) camera.findViewById(R.id.preview)).getChildAt(1);
        // A touch at (100, 120) requests auto focus with exactly one focus area.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 120, 0));
        Camera device = preview.getCamera();
        assertTrue(shadowOf(device).hasRequestedAutoFocus());
        assertEquals(1, device.getParameters().getFocusAreas().size());
        // Reporting focus success switches the indicator to its focused drawable.
        shadowOf(device).invokeAutoFocusCallback(true, device);
        ImageView indicator = (ImageView) overlay.getChildAt(0);
        assertEquals(R.drawable.shape_focus_indicator_focused, shadowOf(indicator.getDrawable()).getCreatedFromResId());

        // Switching moves to the back camera, id 0, and stores that id under cameraId.
        camera.findViewById(R.id.switch_camera_button).performClick();
        assertFalse(camera.getCaptureFragment().getPreview().getIsFrontFacing());
        assertEquals(0, PreferenceUtil.getInt(mContext, "cameraId", -1));
    }

    @Test
    public void takeEditAndSaveASelfie() throws Exception {
        // Opened with the channel "Cats", which the postview shows lowercased after a #.
        CameraActivity camera = open(new Intent(mContext, CameraActivity.class).putExtra("active_channel", "Cats"));
        camera.findViewById(R.id.capture_button).performClick();
        // The captured photo is scaled to IMAGE_DIMENSION high.
        assertEquals(CameraActivity.IMAGE_DIMENSION, awaitPostview(camera).getHeight());
        assertEquals("#cats", text(camera, R.id.selfie_channel));

        // Back: the first press only leaves the caption, the second returns to the live camera.
        camera.findViewById(R.id.caption_edit).requestFocus();
        camera.findViewById(R.id.back_button).performClick();
        assertFalse(camera.findViewById(R.id.caption_edit).hasFocus());
        assertTrue(camera.getPostviewFragment().isVisible());
        camera.findViewById(R.id.back_button).performClick();
        assertTrue(camera.getCaptureFragment().isVisible());

        // Returning to capture needs the surface started again, as open did.
        startSurface(camera);
        // Both the down and the up of volume down are consumed, and a new photo follows.
        assertTrue(camera.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(camera.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
        Bitmap shown = awaitPostview(camera);
        // Blur, rotate and flip each produce a new Bitmap object, still IMAGE_DIMENSION wide;
        // awaitNewPhoto compares against the last one by reference.
        for (int id : new int[] {R.id.blur_button, R.id.rotate_button, R.id.flip_button}) {
            camera.findViewById(id).performClick();
            shown = awaitNewPhoto(camera, shown);
            assertEquals(CameraActivity.IMAGE_DIMENSION, shown.getWidth());
        }
        // Blur stays toggled on after the later rotate and flip.
        assertTrue(camera.findViewById(R.id.blur_button).isSelected());
        ViewGroup filters = (ViewGroup) camera.findViewById(R.id.list_filters);
        // Filter 1 is B/W; choosing it selects that thumbnail and deselects filter 0.
        assertEquals("B/W", ((TextView) filters.getChildAt(1).findViewById(R.id.image_filter_name)).getText().toString());
        filters.getChildAt(1).findViewById(R.id.image_filter_preview).performClick();
        awaitNewPhoto(camera, shown);
        assertTrue(filters.getChildAt(1).findViewById(R.id.image_filter_preview).isSelected());
        assertFalse(filters.getChildAt(0).findViewById(R.id.image_filter_preview).isSelected());

        ((EditText) camera.findViewById(R.id.caption_edit)).setText("Hello there");
        // The dialog starts with the current channel, already lowercased.
        EditText name = (EditText) openChannelDialog(camera).findViewById(R.id.channel_edittext);
        assertEquals("cats", name.getText().toString());
        name.setText("Cats And Dogs!");
        // Typed text is rewritten at once to lowercase, with spaces turned into hyphens and the !
        // dropped, so "Cats And Dogs!" becomes "cats-and-dogs".
        assertEquals("cats-and-dogs", name.getText().toString());
        // Done on the keyboard applies the name to the postview's channel.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("#cats-and-dogs", text(camera, R.id.selfie_channel));

        camera.findViewById(R.id.accept_button).performClick();
        Selfie selfie = savedSelfie(camera);
        // A freshly taken photo is an original with no parent.
        assertTrue(selfie.isOriginal() && !selfie.hasParent());
        assertEquals("Hello there", selfie.getCaption());
        assertEquals("cats-and-dogs", selfie.getChannel());
        File raw = selfie.getRawImageFile();
        File captioned = selfie.getCaptionedImageFile();
        // Names are selfie_ or selfie_caption_, then a group of eight digits and a group of six
        // digits.
        assertTrue(raw.getName().matches("selfie_\\d{8}_\\d{6}\\.jpg"));
        assertTrue(captioned.getName().matches("selfie_caption_\\d{8}_\\d{6}\\.jpg"));
        // Both files are saved under Pictures/Selfies at the full IMAGE_DIMENSION width.
        for (File file : new File[] {raw, captioned}) {
            assertTrue(file.getParent().endsWith("Pictures/Selfies"));
            assertEquals(CameraActivity.IMAGE_DIMENSION, BitmapFactory.decodeFile(file.getPath()).getWidth());
        }
        // Each saved file is sent to the media scanner, the raw file first and then the captioned
        // one.
        List<Uri> scanned = new ArrayList<>();
        for (Intent broadcast : shadowOf(camera.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction())) {
                scanned.add(broadcast.getData());
            }
        }
        assertEquals(Arrays.asList(Uri.fromFile(raw), Uri.fromFile(captioned)), scanned);
    }

    @Test
    public void theChannelDialogOffersRecentAndRandomChannelsAndCanUnset() throws Exception {
        // Seven channels with updatedAt 1000 to 7000, so recent7 is the newest.
        for (int i = 1; i <= 7; i++) {
            Channel channel = Datastore.getInstance().findOrCreate(Channel.class, "channelName", "recent" + i);
            channel.setName("recent" + i);
            channel.setUpdatedAt(i * 1000L);
            channel.save();
        }
        CameraActivity camera = open(new Intent(mContext, CameraActivity.class));
        camera.findViewById(R.id.capture_button).performClick();
        awaitPostview(camera);
        Dialog dialog = openChannelDialog(camera);
        EditText name = (EditText) dialog.findViewById(R.id.channel_edittext);
        GridView recent = (GridView) dialog.findViewById(R.id.recent_channels);
        // Only six are offered, newest first: position 0 is recent7 and position 5 is recent2, so
        // recent1 is left out.
        assertEquals(6, recent.getAdapter().getCount());
        View newest = recent.getAdapter().getView(0, null, recent);
        assertEquals("recent7", ((ChannelTextView) newest.findViewById(R.id.channel)).getChannelName());
        recent.performItemClick(recent.getAdapter().getView(5, null, recent), 5, recent.getAdapter().getItemId(5));
        assertEquals("recent2", name.getText().toString());

        // The random button fills in one of the default channels, compared after the same
        // sanitizing.
        dialog.findViewById(R.id.btn_random_channel).performClick();
        List<String> random = new ArrayList<>();
        for (String channel : Channel.getDefaultChannels(mContext)) {
            random.add(Channel.sanitizeName(channel));
        }
        assertTrue(random.contains(name.getText().toString()));

        // Done with no name unsets the channel; with no caption either, only the raw file is saved.
        name.setText("");
        dialog.findViewById(R.id.btn_done).performClick();
        assertFalse(((ChannelTextView) camera.findViewById(R.id.selfie_channel)).hasChannel());
        camera.findViewById(R.id.accept_button).performClick();
        Selfie selfie = savedSelfie(camera);
        assertFalse(selfie.hasChannel());
        // Without a caption, neither a captioned image nor a caption is stored.
        assertNull(selfie.getCaptionedImage());
        assertNull(selfie.getCaption());
        assertTrue(selfie.getRawImageFile().exists());
    }

    @Test
    public void recaptionAndReselfieAStreamSelfie() throws Exception {
        signUp("Ann", "cats");
        StreamProvider everyone = new EveryoneFragment().buildStreamProvider(Datastore.getInstance());
        // Reloads the Everyone stream and waits until it has a row to use as the parent.
        Api.getInstance().reloadStream(everyone);
        await(() -> count(everyone) > 0);
        ModelCursor<StreamSelfie> rows = everyone.query();
        rows.moveToFirst();
        StreamSelfie parent = rows.getModel();
        rows.close();

        // As SelfieView starts it: the selfie id as an Integer, and the selfie's channel.
        Intent recaption = new Intent(CameraActivity.RECAPTION_PHOTO_REQUEST_ACTION)
                .setClass(mContext, CameraActivity.class).putExtra("parent_id", parent.getId()).putExtra("active_channel", "cats");
        // Recaption opens straight to the postview with the parent's image, with no capture.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, recaption).setup().get();
        awaitPostview(camera);
        // In recaption the channel is fixed to the parent's, so tapping it opens no dialog.
        camera.findViewById(R.id.selfie_channel).performClick();
        assertNull(camera.getFragmentManager().findFragmentByTag("dialog"));
        // Accepting without a caption shows an error toast and keeps the activity open.
        camera.findViewById(R.id.accept_button).performClick();
        assertEquals(mContext.getString(R.string.error_enter_valid_caption), ShadowToast.getTextOfLatestToast());
        assertFalse(camera.isFinishing());
        ((EditText) camera.findViewById(R.id.caption_edit)).setText("so true");
        camera.findViewById(R.id.accept_button).performClick();
        Selfie selfie = savedSelfie(camera);
        assertTrue(selfie.isRecaption());
        // The saved parent id is the stream row's parent id, compared as a string.
        assertEquals(parent.getParentId().toString(), selfie.getParentId());
        // A recaption stores no raw image, only the captioned file.
        assertNull(selfie.getRawImage());
        assertTrue(selfie.getCaptionedImageFile().exists());
        assertEquals("cats", selfie.getChannel());

        // The same intent with the reselfie action needs a capture, and it also keeps the channel
        // fixed.
        camera = open(new Intent(recaption).setAction(CameraActivity.RESELFIE_PHOTO_REQUEST_ACTION));
        camera.findViewById(R.id.capture_button).performClick();
        awaitPostview(camera);
        camera.findViewById(R.id.selfie_channel).performClick();
        assertNull(camera.getFragmentManager().findFragmentByTag("dialog"));
        camera.findViewById(R.id.accept_button).performClick();
        selfie = savedSelfie(camera);
        assertTrue(selfie.isReselfie());
        assertEquals(parent.getParentId().toString(), selfie.getParentId());
        assertTrue(selfie.getRawImageFile().exists());
        assertEquals("cats", selfie.getChannel());

        // A parent that is not in the stream cancels at once.
        camera = Robolectric.buildActivity(CameraActivity.class, recaption.putExtra("parent_id", 9999)).setup().get();
        // An unknown parent id such as 9999 ends with RESULT_CANCELED and the bitmap error toast.
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertEquals(mContext.getString(R.string.error_unable_to_get_bitmap), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUndecodablePictureShowsAnErrorAndReturnsToTheCamera() throws Exception {
        // With invalid image data disallowed, the three bytes below fail to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        final CameraActivity camera = open(new Intent(mContext, CameraActivity.class));
        // Calls onCapture directly with bytes that cannot decode, bypassing the shutter.
        camera.onCapture(new byte[] {1, 2, 3}, camera.getCaptureFragment().getPreview().getCamera(), 90, true);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mContext.getString(R.string.error_unable_to_get_bitmap), ShadowToast.getTextOfLatestToast());
        // After the error the capture view returns, so the user can take the picture again.
        await(() -> camera.getCaptureFragment().isVisible());
    }

    @Test
    public void switchingCamerasKeepsEachCamerasFlashMode() throws Exception {
        CameraActivity camera = open(new Intent(mContext, CameraActivity.class));
        View flash = camera.findViewById(R.id.toggle_flash_button);
        View next = camera.findViewById(R.id.switch_camera_button);
        // The front camera goes to auto with one press; after the switch, the back camera is
        // pressed twice and goes from off to auto to on. Switching back finds the front camera
        // still on auto, and switching again shows on, so each camera keeps its own mode.
        flash.performClick();
        next.performClick();
        flash.performClick();
        flash.performClick();
        assertEquals(R.drawable.btn_flash_on, flashIcon(camera));
        next.performClick();
        assertEquals("auto", camera.getCaptureFragment().getPreview().getCamera().getParameters().getFlashMode());
        assertEquals(R.drawable.btn_flash_auto, flashIcon(camera));
        assertEquals("auto", PreferenceUtil.getString(mContext, "cameraFlashMode_1", null));
        next.performClick();
        assertEquals(R.drawable.btn_flash_on, flashIcon(camera));
    }

    @Test
    public void aPreviewFitsTheCameraGivenInPlaceOfAnotherOrAfterItsLayout() throws Exception {
        // The back camera's own picture size, kept per camera as CameraUtil keeps it.
        PreferenceUtil.setString(mContext, "pref_cam_picture_size_v2_0", "320x240");
        CameraActivity camera = open(new Intent(mContext, CameraActivity.class));
        Preview preview = camera.getCaptureFragment().getPreview();
        // The back camera is released, reopened in place and laid out again, so the stored 320x240
        // picture size is applied once the surface starts.
        preview.releaseCamera();
        preview.initCamera(0);
        preview.requestLayout();
        startSurface(camera);
        assertEquals("320x240", new Size(preview.getCamera().getParameters().getPictureSize()).toString());

        preview.releaseCamera();
        // A second Preview is added after layout; initCamera on it, once it has a width, must
        // still give it a preview size and size its surface child.
        final Preview late = new Preview(camera);
        ((ViewGroup) camera.findViewById(R.id.preview)).addView(late);
        await(() -> late.getWidth() > 0);
        late.initCamera(0);
        late.requestLayout();
        await(() -> late.getPreviewSize() != null);
        assertTrue(late.getChildAt(0).getWidth() > 0);
    }

    @Test
    public void aSizeScaledToAPortraitSizeTakesItsShape() {
        // 1080x1920 scaled to the 3:4 shape of 480x640 keeps its width: 1080 * 640 / 480 = 1440
        // high.
        Size size = new Size(1080, 1920);
        size.scaleByRatio(new Size(480, 640));
        assertEquals("1080x1440", size.toString());
    }

    @Test
    public void photosNamedWithinOneSecondGetTwoNames() {
        // Two names asked for within the same second must still differ.
        assertNotEquals(BitmapUtil.generateUniqueJpgFilename(""), BitmapUtil.generateUniqueJpgFilename(""));
    }

    /**
     * Setup, then starting the surface: every test relies on this order before pressing the
     * camera's buttons.
     */
    private static CameraActivity open(Intent intent) throws Exception {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        startSurface(camera);
        return camera;
    }

    /** Robolectric's surface never reports itself, so the test starts the camera as surfaceChanged would. */
    private static void startSurface(final CameraActivity camera) throws Exception {
        // A preview size exists only after layout; the camera is then started on the holder of the
        // preview's surface child.
        await(() -> camera.getCaptureFragment().getPreview().getPreviewSize() != null);
        Preview preview = camera.getCaptureFragment().getPreview();
        preview.startCamera(((SurfaceView) preview.getChildAt(0)).getHolder());
    }

    /** Waits until the postview shows the photo and all 12 filter thumbnails; returns the photo. */
    private static Bitmap awaitPostview(final CameraActivity camera) throws Exception {
        await(() -> camera.getPostviewFragment().isVisible() && camera.findViewById(R.id.accept_button).isEnabled()
                && thumbnails(camera) == 12);
        return photo(camera);
    }

    private static Bitmap awaitNewPhoto(final CameraActivity camera, final Bitmap old) throws Exception {
        // The check is by reference: the photo counts as new once the view holds a different
        // Bitmap object and accept is enabled again.
        await(() -> photo(camera) != old && camera.findViewById(R.id.accept_button).isEnabled());
        return photo(camera);
    }

    private static Bitmap photo(CameraActivity camera) {
        // The photo view holds a TransitionDrawable whose second layer is the bitmap shown; before
        // any photo there is no drawable, so this gives null.
        TransitionDrawable drawn = (TransitionDrawable) ((ImageView) camera.findViewById(R.id.photo)).getDrawable();
        return drawn == null ? null : ((BitmapDrawable) drawn.getDrawable(1)).getBitmap();
    }

    private static int thumbnails(CameraActivity camera) {
        ViewGroup list = (ViewGroup) camera.findViewById(R.id.list_filters);
        int shown = 0;
        // Counts filter rows whose thumbnail has a drawable; a missing list counts as zero.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (((ImageView) list.getChildAt(i).findViewById(R.id.image_filter_preview)).getDrawable() != null) {
                shown++;
            }
        }
        return shown;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int flashIcon(CameraActivity camera) {
        // The resource id the flash button's drawable was created from, as the Robolectric shadow
        // records it.
        return shadowOf(((ImageView) camera.findViewById(R.id.toggle_flash_button)).getDrawable()).getCreatedFromResId();
    }

    private static Dialog openChannelDialog(final CameraActivity camera) throws Exception {
        camera.findViewById(R.id.selfie_channel).performClick();
        // The dialog fragment is added under the tag "dialog" after the click, so the test polls
        // for it.
        await(() -> camera.getFragmentManager().findFragmentByTag("dialog") != null);
        return ((DialogFragment) camera.getFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    /** The activity has finished with RESULT_OK and the row id of the Selfie it saved. */
    private static Selfie savedSelfie(CameraActivity camera) throws Exception {
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The saved row id comes back as a long extra; -1 if it is absent.
        long rowId = shadowOf(camera).getResultIntent().getLongExtra(CameraActivity.SELFIE_ID_EXTRA, -1);
        return Datastore.getInstance().find(Selfie.class, rowId);
    }

    private static int count(StreamProvider provider) {
        // The cursor is closed after counting, so each poll leaves no cursor open.
        ModelCursor<StreamSelfie> rows = provider.query();
        int count = rows.getCount();
        rows.close();
        return count;
    }
}
