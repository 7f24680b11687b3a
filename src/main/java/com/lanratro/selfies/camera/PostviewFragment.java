/*
 * Shows a supplied photo for editing before handing it back to the host activity, which must
 * implement OnPhotoActionListener. The host gives one image source through a setBitmap overload,
 * plus channel and caption options. On each resume, initProcessedBitmap wraps a ready Bitmap in a
 * ProcessedBitmap at once. A URL or RawBitmap is first loaded by a background task, which calls
 * initProcessedBitmap again with the result. Rotate, flip, blur and filter choices change the
 * shared ProcessedBitmap, and ProcessBitmapAndDisplayTask renders it off the main thread and
 * refreshes the filter thumbnails. Accept passes the rendered bitmap, caption and channel to the
 * listener, and back cancels.
 */
package com.lanratro.selfies.camera;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanratro.selfies.CameraActivity;
import com.lanratro.selfies.R;
import com.lanratro.selfies.graphics.AviatorBitmapFilter;
import com.lanratro.selfies.graphics.BitmapFilter;
import com.lanratro.selfies.graphics.BlurBitmapEffect;
import com.lanratro.selfies.graphics.BwBitmapFilter;
import com.lanratro.selfies.graphics.HappyJoyBitmapFilter;
import com.lanratro.selfies.graphics.OriginalBitmapFilter;
import com.lanratro.selfies.graphics.PolarVortexBitmapFilter;
import com.lanratro.selfies.graphics.ProcessedBitmap;
import com.lanratro.selfies.graphics.RomComBitmapFilter;
import com.lanratro.selfies.graphics.SoulGloBitmapFilter;
import com.lanratro.selfies.graphics.SunshineBitmapFilter;
import com.lanratro.selfies.graphics.SyrupBitmapFilter;
import com.lanratro.selfies.graphics.TechnicolorBitmapFilter;
import com.lanratro.selfies.graphics.VerdantBitmapFilter;
import com.lanratro.selfies.graphics.VesperBitmapFilter;
import com.lanratro.selfies.util.AnimationUtil;
import com.lanratro.selfies.util.PicassoTools;
import com.lanratro.selfies.widget.BitmapFilterPreviewList;
import com.lanratro.selfies.widget.ChannelTextView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The fragment is its own click, focus, filter-selection and channel-dialog listener, so every
 * view event comes back into the methods below.
 */
public class PostviewFragment extends Fragment
        implements View.OnClickListener,
                   BitmapFilterPreviewList.OnSelectBitmapFilterListener,
                   View.OnFocusChangeListener,
                   ChannelAddDialogFragment.ChannelAddDialogListener {

    public static final String TAG = "Selfies";
    /**
     * The host activity, set in onAttach; it receives the save and cancel callbacks.
     */
    private OnPhotoActionListener mListener;
    private ImageView mImageView;
    /**
     * The shared edit state. initProcessedBitmap creates it, the buttons and filter list change
     * it, and it is null while a URL or RawBitmap is still loading.
     */
    private ProcessedBitmap mProcessedBitmap;
    /**
     * The pending image sources. Each setBitmap overload clears the other two first, so at most
     * one is non-null, and initProcessedBitmap clears them once it has used them.
     */
    private RawBitmap mRawBitmap;
    private String mBitmapUrl;
    private Bitmap mBitmap;
    private BitmapFilterPreviewList mBitmapFilterPreviewList;
    private EditText mCaptionEditText;
    private ChannelTextView mChannelTextView;
    private Button mAcceptButton;
    private ProgressBar mProgressBar;
    private LinearLayout mEffectsButtons;
    private HorizontalScrollView mFilterScrollView;
    private boolean mIsCaptionMandatory = false;
    /**
     * True only while a CropImageTask or RemoteImageTask is running; saveEdit and
     * updateAndDrawBitmap check it.
     */
    private boolean mIsProcessing = false;
    /**
     * Set when an edit arrives during loading. When the display task finishes, it redraws once if
     * this is set.
     */
    private boolean mNeedsUpdate = false;
    /**
     * When true, the channel chip cannot open the add dialog, and the chip is hidden if no channel
     * is set.
     */
    private boolean mIsChannelReadOnly = false;
    private String mChannel;


    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.back_button:
                // With the caption focused, a first back press only drops focus, which hides the
                // keyboard through onFocusChange; the next press cancels.
                if(mCaptionEditText.hasFocus()) {
                    mCaptionEditText.clearFocus();
                } else {
                    cancelEdit();
                }
                break;
            case R.id.accept_button:
                saveEdit();
                break;
            case R.id.rotate_button:
                mProcessedBitmap.rotate();
                updateAndDrawBitmap();
            break;
            case R.id.flip_button:
                mProcessedBitmap.flip();
                updateAndDrawBitmap();
                break;
            case R.id.blur_button:
                // Toggles between the large and base radii, and the button's selected state shows
                // which one was applied last.
                if(mProcessedBitmap.isBlurred()) {
                    mProcessedBitmap.blur(BlurBitmapEffect.FILTER_RADIUS_BASE);
                    v.setSelected(false);
                } else {
                    mProcessedBitmap.blur(BlurBitmapEffect.FILTER_RADIUS_LARGE);
                    v.setSelected(true);
                }
                updateAndDrawBitmap();
                break;
            case R.id.selfie_channel:
                // Checked here as well, even though onCreateView already skips the click listener
                // when the channel is read-only.
                if(!mIsChannelReadOnly) {
                    showChannelAddDialog();
                }
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // hide the keyboard when the caption field loses focus
        if(!hasFocus) {
            hideKeyboard();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.camera_postview, container, false);
        mImageView = (ImageView) layout.findViewById(R.id.photo);
        mEffectsButtons = (LinearLayout) layout.findViewById(R.id.effects_buttons);
        mFilterScrollView = (HorizontalScrollView) layout.findViewById(R.id.list_filters_scroll);
        mCaptionEditText = (EditText) layout.findViewById(R.id.caption_edit);
        mCaptionEditText.setOnFocusChangeListener(this);
        mCaptionEditText.clearFocus();
        // give focus to the container to take focus away from the caption edit
        layout.findViewById(R.id.postview_container).requestFocus();

        mAcceptButton = (Button) layout.findViewById(R.id.accept_button);
        mAcceptButton.setOnClickListener(this);

        View backButton = layout.findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        View rotateButton = layout.findViewById(R.id.rotate_button);
        rotateButton.setOnClickListener(this);

        View flipButton = layout.findViewById(R.id.flip_button);
        flipButton.setOnClickListener(this);

        View blurButton = layout.findViewById(R.id.blur_button);
        blurButton.setOnClickListener(this);

        mProgressBar = (ProgressBar) layout.findViewById(R.id.image_filter_progress);

        mChannelTextView = (ChannelTextView) layout.findViewById(R.id.selfie_channel);
        // A set channel is shown. With no channel and no way to edit one, the chip is hidden. An
        // editable empty chip stays visible so it can be tapped.
        if(this.hasChannel()) {
            mChannelTextView.setChannelName(mChannel);
        } else if(mIsChannelReadOnly) {
            mChannelTextView.setVisibility(View.INVISIBLE);
        }
        if(!mIsChannelReadOnly) {
            mChannelTextView.setOnClickListener(this);
        }

        return layout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time if the host cannot receive the save and cancel callbacks.
        try {
            mListener = (OnPhotoActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPhotoCapturedListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A newly set source starts loading or is wrapped. With no new source, the earlier
        // ProcessedBitmap is drawn again, which refills the image view cleared in onPause.
        initProcessedBitmap();
    }

    @Override
    public void onPause() {
        hideKeyboard();
        // Drops the view's reference to the displayed bitmap while paused; the next onResume draws
        // it again.
        mImageView.setImageBitmap(null);
        super.onPause();
    }

    private void initFilterPreviewList() {

        if(mProcessedBitmap == null) {
            Log.e(TAG, "Skipping initFilterPreviewList since ProcessedBitmap is not ready.");
        } else {

            // The list receives the filters in exactly this order.
            ArrayList<BitmapFilter> bitmapFilters = new ArrayList<BitmapFilter>();
            bitmapFilters.add(new OriginalBitmapFilter());
            bitmapFilters.add(new BwBitmapFilter());
            bitmapFilters.add(new TechnicolorBitmapFilter());
            bitmapFilters.add(new SyrupBitmapFilter());
            bitmapFilters.add(new AviatorBitmapFilter());
            bitmapFilters.add(new VesperBitmapFilter());
            bitmapFilters.add(new RomComBitmapFilter());
            bitmapFilters.add(new VerdantBitmapFilter());
            bitmapFilters.add(new HappyJoyBitmapFilter());
            bitmapFilters.add(new SoulGloBitmapFilter());
            bitmapFilters.add(new PolarVortexBitmapFilter());
            bitmapFilters.add(new SunshineBitmapFilter());

            // Looked up through the activity, so the fragment's layout must already be attached to
            // the activity's view hierarchy.
            mBitmapFilterPreviewList = (BitmapFilterPreviewList) getActivity().findViewById(R.id.list_filters);
            mBitmapFilterPreviewList.setFilters(bitmapFilters);
            mBitmapFilterPreviewList.setOnSelectBitmapFilterListener(this);
        }
    }

    private void updateFilterPreviewListBitmap() {
        // The scale is a string resource parsed as a float, so a non-numeric value throws
        // NumberFormatException. For example, an image view 1080 px wide with a scale of 0.2 gives
        // 216 x 216 thumbnails.
        float filterPreviewScale = Float.parseFloat(getResources().getString(R.string.filter_preview_scale));
        int dimension = (int) (mImageView.getWidth() * filterPreviewScale); // TODO come up with a better way of handling this
        ProcessedBitmap filterPreviewBitmap = mProcessedBitmap.cloneAndScale(dimension, dimension);
        // The clone's filter is removed so the chosen filter is not baked into the shared
        // thumbnail bitmap.
        filterPreviewBitmap.unsetFilter();

        // A blurred clone is blurred again with the small radius in place of the radius it
        // carried.
        if (filterPreviewBitmap.isBlurred()) filterPreviewBitmap.blur(BlurBitmapEffect.FILTER_RADIUS_SMALL);
        mBitmapFilterPreviewList.setBitmap(filterPreviewBitmap.getProcessedBitmap());
    }

    @Override
    public void onSelectBitmapFilter(BitmapFilter bitmapFilter, final int index) {
        // Draws directly instead of through updateAndDrawBitmap, so the processing flag does not
        // defer it.
        mProcessedBitmap.setFilter(bitmapFilter);
        drawBitmap();

        // Scroll to the selected preview icon
        mFilterScrollView.post(new Runnable() {
            @Override
            public void run() {
                View selected = mBitmapFilterPreviewList.getChildAt(index);

                // scroll so that the filter preview icon before the selected one is still visible,
                // giving the user a visual cue as to where the other filters lie
                int scrollX = selected.getLeft() - selected.getWidth();
                mFilterScrollView.smoothScrollTo(scrollX, 0);
            }
        });

    }

    public BitmapFilterPreviewList getBitmapFilterPreviewList() {
        return mBitmapFilterPreviewList;
    }

    public void setIsCaptionMandatory(boolean isCaptionMandatory) {
        mIsCaptionMandatory = isCaptionMandatory;
    }

    private void resetBitmap() {
        mRawBitmap = null;
        mBitmapUrl = null;
        mBitmap = null;
    }

    /**
     * Each of these overloads only records the source; it is used on the next onResume, not right
     * away.
     */
    public void setBitmap(RawBitmap bitmap) {
        resetBitmap();
        mRawBitmap = bitmap;
    }

    public void setBitmap(String url) {
        resetBitmap();
        mBitmapUrl = url;
    }

    public void setBitmap(Bitmap bitmap) {
        resetBitmap();
        mBitmap = bitmap;
    }

    /**
     * Initialize the processed bitmap passed to this fragment.
     */
    private void initProcessedBitmap() {
        // An in-memory Bitmap is wrapped at once. Both loading tasks also reach this branch when
        // they call back with their result.
        if(mBitmap != null) {
            mProcessedBitmap = new ProcessedBitmap(mBitmap, getActivity());

        } else if (mBitmapUrl != null && !mBitmapUrl.isEmpty()) {
            // Left null so the block below is skipped until the task finishes. The source is
            // cleared, so a resume while it loads starts no second load.
            mProcessedBitmap = null;
            new RemoteImageTask().execute(mBitmapUrl); // onPostExecute will resume flow
            resetBitmap();
        } else if (mRawBitmap != null) {
            mProcessedBitmap = null;
            new CropImageTask().execute(mRawBitmap); // onPostExecute will resume flow
            resetBitmap();
        }

        // Reached with a freshly wrapped bitmap, or with the earlier one on a resume that had no
        // new source.
        if (mProcessedBitmap != null) {
            // avoid double-referencing the bitmap to save some memory
            resetBitmap();
            initFilterPreviewList();
            drawBitmap();
        }
    }

    /**
     * While an image is loading, an edit only sets the flag, and the display task's completion
     * replays it with a redraw. Otherwise the flag is cleared and drawing starts at once.
     */
    private void updateAndDrawBitmap() {
        if(isProcessing()) {
            setNeedsUpdate(true);
        } else {
            setNeedsUpdate(false);

            drawBitmap();
        }
    }

    private void hideView(View view) {
        view.setVisibility(View.INVISIBLE);
        view.setAlpha(0f);
    }

    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(1f);
    }

    /**
     * Invisible views keep their layout space but get no clicks, so the effect buttons cannot
     * change the image while it loads.
     */
    private void hideControls() {
        hideView(mCaptionEditText);
        hideView(mEffectsButtons);
        disableAcceptButton();
    }

    private void showControls() {
        showView(mCaptionEditText);
        showView(mEffectsButtons);
        enableAcceptButton();
    }

    /**
     * A missing ProcessedBitmap ends the edit with an error toast. A missing image view, before
     * onCreateView, skips drawing without any message.
     */
    private void drawBitmap() {
        if(mProcessedBitmap == null) {
            cancelEdit(R.string.error_unable_to_get_bitmap);
        } else if(mImageView != null) {
            new ProcessBitmapAndDisplayTask(mImageView).execute(mProcessedBitmap);
        }
    }

    private void enableAcceptButton() {
        mAcceptButton.setEnabled(true);
    }

    private void disableAcceptButton() {
        mAcceptButton.setEnabled(false);
    }

    private void showLoading() {
        if(mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        if(mProgressBar != null) mProgressBar.setVisibility(View.INVISIBLE);
    }

    private void saveEdit() {

        // Taps made while an image is still loading are ignored without feedback.
        if(!isProcessing()) {
            if(hasValidCaption()) {
                // The channel is passed as an empty string when none is set.
                mListener.onSavePhotoEdit(getProcessedBitmap(), getCaption(), getChannel());
            } else {
                Toast.makeText(getActivity(), R.string.error_enter_valid_caption, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only emptiness is checked: with a mandatory caption, "" fails but "   " passes.
     */
    private boolean hasValidCaption() {
        boolean hasValidCaption = true;

        if(mIsCaptionMandatory) {
            if(getCaption().isEmpty()) {
                hasValidCaption = false;
            }
        }

        return hasValidCaption;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        mNeedsUpdate = needsUpdate;
    }

    public boolean needsUpdate() {
        return mNeedsUpdate;
    }

    public void setProcessing(boolean isProcessing) {
        mIsProcessing = isProcessing;
    }

    public boolean isProcessing() {
        return mIsProcessing;
    }

    private void cancelEdit() {
        mListener.onCancelPhotoEdit();
    }

    /**
     * Shows the error long enough to read, then asks the host to cancel.
     */
    private void cancelEdit(int errorMessageResId) {
        Toast.makeText(getActivity(), errorMessageResId, Toast.LENGTH_LONG).show();
        cancelEdit();
    }

    /**
     * Called by saveEdit on the main thread, while the display task calls the same ProcessedBitmap
     * method in the background.
     */
    private Bitmap getProcessedBitmap() {
        return mProcessedBitmap.getProcessedBitmap();
    }

    private String getCaption() {
        return mCaptionEditText.getText().toString();
    }

    private void hideKeyboard() {
        InputMethodManager fragmentImm = (InputMethodManager) getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        if (fragmentImm != null) {
            fragmentImm.hideSoftInputFromWindow(mCaptionEditText.getWindowToken(), 0);
        }
    }

    public void setChannelReadOnly(boolean isChannelReadOnly) {
        mIsChannelReadOnly = isChannelReadOnly;
    }

    /**
     * Null and empty both count as no channel.
     */
    public boolean hasChannel() {
        return(mChannel != null && !mChannel.isEmpty());
    }

    public String getChannel() {
        String channel = "";
        if(hasChannel()) channel = mChannel;

        return channel;
    }

    public void setChannel(String channel) {
        mChannel = channel;
    }

    /**
     * Opens the dialog prefilled with the current channel, or an empty string, and sends the
     * result back to onChannelSelected.
     */
    private void showChannelAddDialog() {
        String channel = getChannel();

        // Create an instance of the dialog fragment and show it
        android.app.FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ChannelAddDialogFragment dialog = ChannelAddDialogFragment.newInstance(channel);
        dialog.setChannelAddDialogListener(this);
        dialog.show(ft, "dialog");
    }

    @Override
    public void onChannelSelected(String channel) {
        // A non-empty 'channel' sets the channel name,
        // an empty string signifies to unset the channel.
        if(!channel.isEmpty()) {
            mChannel = channel;
            mChannelTextView.setChannelName(channel);
        } else { // unset the channel
            // After this, hasChannel is false and getChannel returns an empty string again.
            mChannel = null;
            mChannelTextView.unsetChannel();
        }
    }

    /**
     * Renders the ProcessedBitmap in the background and fades it into the image view. When done,
     * it enables editing again, refreshes the thumbnails and replays any edit that
     * updateAndDrawBitmap deferred.
     */
    public class ProcessBitmapAndDisplayTask  extends AsyncTask<ProcessedBitmap, Void, Bitmap> {

        private final int TRANSITION_TIME = 250;
        /**
         * This reference shadows the fragment's own mImageView field of the same name.
         */
        private ImageView mImageView;

        public ProcessBitmapAndDisplayTask(ImageView imageView) {
            mImageView = imageView;
        }

        @Override
        protected void onPreExecute() {
            showLoading();
            disableAcceptButton();
        }

        @Override
        protected Bitmap doInBackground(ProcessedBitmap... params) {
            // Runs off the main thread, and only the first argument is used.
            return params[0].getProcessedBitmap();
        }

        @Override
        protected void onPostExecute(Bitmap processedBitmap) {
            // The fragment may be detached by the time the task ends; getResources needs it
            // attached, so everything is skipped in that case.
            if(isAdded()) {
                Resources resources = getResources();

                BitmapDrawable destDrawable = new BitmapDrawable(resources, processedBitmap);
                Drawable dummyDrawable = resources.getDrawable(R.drawable.filter_selected);

                AnimationUtil.fadeDrawableIntoImageView(mImageView, destDrawable, dummyDrawable, TRANSITION_TIME);
                hideLoading();
                showControls();
                enableAcceptButton();
                // Refreshes the thumbnails after each draw so they follow rotate, flip and blur
                // changes.
                updateFilterPreviewListBitmap();

                // Replays an edit deferred during loading. updateAndDrawBitmap clears the flag, so
                // each completion adds at most one extra draw.
                if(needsUpdate()) updateAndDrawBitmap();
            }
        }
    }

    /**
     * Turns the RawBitmap into a Bitmap with processImage at CameraActivity.IMAGE_DIMENSION in the
     * background. A null result ends the edit with an error.
     */
    private class CropImageTask extends AsyncTask<RawBitmap, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            // Blocks save and defers edits until the image is ready.
            setProcessing(true);
            hideControls();
            showLoading();
        }

        @Override
        protected Bitmap doInBackground(RawBitmap... params) {
            return params[0].processImage(CameraActivity.IMAGE_DIMENSION);
        }

        @Override
        protected void onPostExecute(Bitmap processedBitmap) {
            if(isAdded()) {
                if(processedBitmap == null) {
                    cancelEdit(R.string.error_unable_to_get_bitmap);
                } else {
                    // Goes back into initProcessedBitmap as an in-memory source, which wraps the
                    // bitmap and starts the first draw.
                    setBitmap(processedBitmap);
                    initProcessedBitmap();
                    hideLoading();
                    setProcessing(false);
                }
            }
        }
    }

    /**
     * Downloads the image at the given URL with Picasso. An IOException is logged and yields null,
     * which ends the edit with an error.
     */
    private class RemoteImageTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            setProcessing(true);
            hideControls();
            showLoading();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            Bitmap bitmap = null;

            try  {
                // Picasso's get() blocks until the image has loaded, which is why it runs here off
                // the main thread.
                bitmap = PicassoTools.getPicasso(getActivity()).load(url).get();
            } catch (IOException e) {
                Log.e(TAG, "RemoteBitmapTask -- Failed to download image from " + url, e);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if(isAdded()) {
                if(bitmap != null){
                    Log.d(TAG, "RemoteBitmapTarget -- downloaded image: " + bitmap.toString());
                    setBitmap(bitmap);
                    initProcessedBitmap();
                    hideLoading();
                    setProcessing(false);
                } else {
                    cancelEdit(R.string.error_unable_to_get_bitmap);
                }
            }
        }
    }


    /**
     * Implemented by the host activity. Save receives the rendered bitmap, the caption text and
     * the channel, or an empty string if there is none. Cancel comes from back, or from a load or
     * draw failure after an error toast.
     */
    public interface OnPhotoActionListener {
        public void onSavePhotoEdit(Bitmap processedBitmap, String caption, String channel);

        public void onCancelPhotoEdit();
    }


}
