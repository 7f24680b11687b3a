/*
 * Shows the selfie being uploaded, a randomly chosen progress message, and a status line derived
 * from the upload count. The setters store their values in fields, so values set before the view
 * exists are applied in onViewCreated, and values set later update the views directly. Both text
 * lines are rebuilt on every count update.
 */
package com.lanratro.selfies;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanratro.selfies.model.Selfie;

import java.util.Random;

/**
 * Fragment to show during upload activity
 */
public class UploadActivityFragment extends Fragment {

    public static final String TAG = "Selfies.UploadActivityFragment";

    private Selfie mSelfie;
    private ImageView mImageView = null;
    private TextView mProgressText = null;
    private TextView mUploadingText = null;
    private int mTotal = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.upload_progress, container, false);
        mImageView = (ImageView) v.findViewById(R.id.image);
        mProgressText = (TextView) v.findViewById(R.id.progress_text);
        mUploadingText = (TextView) v.findViewById(R.id.progress_status);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The stored count is replayed only when a selfie was set, so a count set without a selfie
        // is not shown here.
        if (mSelfie != null) {
            setSelfie(mSelfie);
            setUploadCount(mTotal);
        }
    }

    public void clear() {
        if (mImageView != null) {
            // Resource id 0 clears the image instead of loading a drawable.
            mImageView.setImageResource(0);
        }
    }

    public void setUploadCount(int total) {
        mTotal = total;
        if (mProgressText != null) {
            // Posting to the view runs both text updates on the thread that owns the view, and the
            // taglines are read from the fields at that time.
            mProgressText.post(new Runnable() {
                @Override
                public void run() {
                    mProgressText.setText(getProgressTagline());
                    mUploadingText.setText(getStatusTagline());
                }
            });
        }
    }

    public int getUploadCount() {
        return mTotal;
    }

    public void setSelfie(Selfie selfie) {
        mSelfie = selfie;
        if (mImageView != null) {
            Uri uri = selfie.getDisplayableImageUri();
            mImageView.setImageURI(uri);
        }
    }

    /**
     * A new random entry from the upload_messages array is chosen on each call, so every count
     * update can change the message.
     */
    private String getProgressTagline() {
        //  a fun random progress message

        String[] messages = mProgressText.getContext().getResources().getStringArray(R.array.upload_messages);

        Random rng = new Random();
        int i = rng.nextInt(messages.length);

        return messages[i];
    }

    private String getStatusTagline() {
        // The format gets mTotal - 1: a total of 3 shows the multiple-selfies text with 2, while
        // totals of 0 or 1 use the single-selfie text.
        if (mTotal <= 1) {
            return mProgressText.getContext().getString(R.string.upload_one_selfie);
        } else {
            return String.format(mProgressText.getContext().getString(R.string.upload_multiple_selfies),
                    mTotal - 1);
        }
    }

}
