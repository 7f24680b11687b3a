/*
 * Hands a selfie to other apps through the system share chooser, or puts its stream url on the
 * clipboard. shareImage loads the image with the shared Picasso instance into one reusable target.
 * That target's listener writes the bitmap to a jpg in the external cache and starts a chooser for
 * the file. shareUrl sends the stream url as plain text and copyUrl copies it with a toast; both
 * read everything from the selfie and need no loading.
 */
package com.lanratro.selfies.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.lanratro.selfies.R;
import com.lanratro.selfies.stream.StreamSelfie;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;

/**
 * Shares a selfie's image or stream url through the system chooser, or copies the url.
 */
public class CustomSharer {
    /**
     * Fixed base name, so each image share writes over the file left by the previous one.
     */
    private static final String SHARE_FILENAME = "shared-selfie";

    private Context mContext;
    /**
     * Kept as a field so the target stays reachable while Picasso loads, since Picasso holds
     * targets weakly; each shareImage call swaps a new listener onto this same target.
     */
    private final SelfieImageTarget mSharingTarget = new SelfieImageTarget();

    public CustomSharer(Context context) {
        mContext = context;
    }

    public void shareImage(StreamSelfie selfie, String urlForSelfie) {
        mSharingTarget.setListener(new SelfieImageTargetListener() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                try {
                    // Any IOException from the write skips the chooser and ends in the log entry
                    // and toast below.
                    File file = BitmapUtil.saveBitmapAsJpg(
                        bitmap,
                        mContext.getExternalCacheDir(),
                        SHARE_FILENAME);

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("image/jpeg");
                    // The file goes out as a file uri, and the image/jpeg type above tells
                    // receiving apps what it holds.
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    mContext.startActivity(
                        Intent.createChooser(
                            sharingIntent,
                            mContext.getString(R.string.share_title_selfie)));
                } catch (IOException e) {
                    Log.e("SELFIES", "Failed to write file " + e);
                    Toast.makeText(
                        mContext,
                        mContext.getString(R.string.error_unable_to_share),
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
        });

        PicassoTools.getPicasso(mContext).load(urlForSelfie).into(mSharingTarget);
    }

    public void shareUrl(StreamSelfie selfie) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, selfie.getStreamUrl());
        // The subject fills the share_subject format string with the display name first and the
        // caption second.
        sharingIntent.putExtra(
            Intent.EXTRA_SUBJECT,
            String.format(
                mContext.getResources()
                    .getString(R.string.share_subject),
                selfie.getDisplayName(mContext),
                selfie.getCaption()));
        mContext.startActivity(
            Intent.createChooser(
                sharingIntent,
                mContext.getString(R.string.share_title_url)));
    }

    public void copyUrl(StreamSelfie selfie) {
        ClipboardManager ClipMan = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is the selfie's display name and the copied text is the stream url.
        ClipData clip = ClipData.newPlainText(selfie.getDisplayName(mContext), selfie.getStreamUrl());
        ClipMan.setPrimaryClip(clip);
        Toast.makeText(mContext, mContext.getString(R.string.share_copied), Toast.LENGTH_LONG).show();
    }

    private interface SelfieImageTargetListener {
        public void onLoaded(Bitmap bitmap);
    }

    /**
     * Forwards only successful loads to whatever listener is set at that moment; the prepare and
     * failure callbacks do nothing.
     */
    private class SelfieImageTarget implements com.squareup.picasso.Target      {
        private SelfieImageTargetListener mListener = null;

        public void setListener(SelfieImageTargetListener listener) {
            mListener = listener;
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {}

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (mListener != null) {
                mListener.onLoaded(bitmap);
            }
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {}
    }
}
