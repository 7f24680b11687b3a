/*
 * Uploads selfies one at a time, using PendingUpload rows in the datastore as the queue. upload
 * and uploadFirstSelfie add a row and start it at once unless the upload fragment is visible.
 * UploadListener then shows the fragment when the transfer starts; on success it deletes the row
 * and schedules the next one. On failure it bumps the retry count, removes the fragment and waits
 * for a stream refresh broadcast to resume. A row that reaches the retry limit is deleted and
 * reported as a final failure.
 */
package com.lanratro.selfies.stream;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.lanratro.selfies.R;
import com.lanratro.selfies.UploadActivityFragment;
import com.lanratro.selfies.api.Api;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.model.ModelCursor;
import com.lanratro.selfies.model.PendingUpload;
import com.lanratro.selfies.model.Selfie;

public class UploadSelfieQueue {

    public static final String TAG = "Selfies.UploadSelfieQueue";
    private static final String UPLOAD_FRAGMENT_TAG = "uploadq";
    private static final int UPLOAD_DELAY = 1000;
    /**
     * An upload whose retry count reaches 5 is dropped instead of tried again.
     */
    private static final int MAX_RETRY_COUNT = 5;
    private UploadSelfieListener mListener;
    private FragmentManager mManager;
    private Datastore mDatastore;
    private Context mContext;
    private UploadActivityFragment mUploadActivityFragment = null;
    /**
     * Limits the failure toast to one per run of failures; a new upload or a success turns it back
     * on.
     */
    private boolean mNotifyOnError = true;
    /**
     * True from show until finish; while it is true, canUpload refuses to start another upload.
     */
    private boolean mFragmentVisible = false;
    /**
     * Registered when an upload fails and unregistered in finish(), so a stream refresh (e.g.
     * NetworkFailed's retry) restarts the pending uploads while no upload fragment is visible.
     */
    private BroadcastReceiver mStreamReloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UploadSelfieQueue.this.canUpload()) {
                UploadSelfieQueue.this.startUploading(0);
            }
        }
    };

    public interface UploadSelfieListener {
        public void onSelfieUploading();
        public void onSelfieUploaded(Selfie selfie);
        public void onUploadFailed(Selfie selfie);
        public void onUploadPostponed();
        public void onFinalFailure(int selfieId);
    }

    public UploadSelfieQueue(FragmentManager manager, Datastore datastore, Context context) {
        mManager = manager;
        mDatastore = datastore;
        mContext = context;
    }

    public void setListener(UploadSelfieListener listener) {
        mListener = listener;
    }

    /**
     * Posts to a Handler on the calling thread's looper after startDelay ms, then takes the first
     * pending row; the count is checked again inside because rows may change during the delay.
     */
    private void startUploading(int startDelay) {
        if (getPendingCount(mDatastore) > 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ModelCursor<PendingUpload> pendingCursor = PendingUpload.findAll(mDatastore);
                    pendingCursor.moveToNext();
                    if (pendingCursor.getCount() >= 1) {
                        PendingUpload upload = pendingCursor.getModel();
                        setLoadingText();
                        uploadIt(upload);
                    }
                    pendingCursor.close();
                }
            }, startDelay);
        }
    }

    /**
     * setListener must be called first, because the listener is used without a null check. When
     * the fragment is visible, the row stays queued and the listener hears onUploadPostponed.
     */
    public void upload(long selfieId) {
        PendingUpload upload = PendingUpload.queue(mDatastore, selfieId);
        mNotifyOnError = true;
        setLoadingText();
        if (canUpload()) {
            uploadIt(upload);
        } else {
            mListener.onUploadPostponed();
        }
    }

    /**
     * Queues the row with the name and invite token; unlike upload, it reports nothing when
     * postponed.
     */
    public void uploadFirstSelfie(CharSequence displayName, String inviteToken, long selfieId) {
        PendingUpload upload = PendingUpload.queue(mDatastore, selfieId, displayName, inviteToken);
        mNotifyOnError = true;
        setLoadingText();
        if (canUpload()) {
            uploadIt(upload);
        }
    }

    private void show(Selfie selfie) {
        FragmentTransaction transaction;

        // looks like the upload fragment already exists. That is odd. Log it
        // and remove it so we can proceed
        Fragment existing = mManager.findFragmentByTag(UPLOAD_FRAGMENT_TAG);
        if (existing != null) {
            Log.e(TAG, "UploadActivityFragment already exists, removing");
            transaction = mManager.beginTransaction();
            transaction.remove(existing).commitAllowingStateLoss();
        }

        // commitAllowingStateLoss only schedules the add, so the setters below act on the fragment
        // before it is attached; allowing state loss lets this run after the activity has saved
        // its state.
        mUploadActivityFragment = new UploadActivityFragment();
        mFragmentVisible = true;

        transaction = mManager.beginTransaction();
        transaction.add(R.id.content, mUploadActivityFragment, UPLOAD_FRAGMENT_TAG).commitAllowingStateLoss();

        mUploadActivityFragment.setSelfie(selfie);
        mUploadActivityFragment.setUploadCount(getPendingCount(mDatastore));
    }

    /**
     * Acts only while the fragment is visible, so a second call does nothing.
     */
    private void finish() {
        if (mFragmentVisible) {
            mUploadActivityFragment.clear();
            FragmentTransaction transaction = mManager.beginTransaction();
            transaction.remove(mUploadActivityFragment).commitAllowingStateLoss();
            mFragmentVisible = false;

            LocalBroadcastManager bcManager = LocalBroadcastManager.getInstance(mContext);
            bcManager.unregisterReceiver(mStreamReloaded);
        }
    }

    private void setLoadingText() {
        if (mFragmentVisible) {
            mUploadActivityFragment.setUploadCount(getPendingCount(mDatastore));
        }
    }

    /**
     * onSelfieUploading fires even when the row is then dropped. E.g. retry count 4 is below 5 and
     * uploads; count 5 deletes the row, reports onFinalFailure and removes the fragment. An
     * InvalidUpload deletes the row with no listener call.
     */
    private void uploadIt(PendingUpload upload) {
        try {
            SelfieUploadHandler handler = new SelfieUploadHandler(upload, mDatastore);
            mListener.onSelfieUploading();
            if (upload.getRetryCount() < MAX_RETRY_COUNT) {
                handler.upload(new UploadListener(upload));
            } else {
                upload.delete(mDatastore);
                mListener.onFinalFailure(upload.getSelfieId());
                finish();
            }
        } catch (SelfieUploadHandler.InvalidUpload invalidUpload) {
            upload.delete(mDatastore);
            finish();
        }
    }

    /**
     * Opens a cursor over all pending rows only to count them, then closes it.
     */
    public static int getPendingCount(Datastore ds) {
        ModelCursor<PendingUpload> pendingCursor = PendingUpload.findAll(ds);
        int count = pendingCursor.getCount();
        pendingCursor.close();
        return count;
    }

    private boolean canUpload() {
        return !mFragmentVisible;
    }

    /**
     * Tracks progress for one PendingUpload and deletes that row once the upload completes.
     */
    private class UploadListener implements Api.UploadProgressListener {
        private final PendingUpload mUpload;

        UploadListener(PendingUpload upload) {
            mUpload = upload;
        }

        @Override
        public void onUploadStarted(Selfie selfie) {
            UploadSelfieQueue.this.show(selfie);
        }

        @Override
        public void onUploadComplete(Selfie selfie) {
            mUpload.delete(mDatastore);
            mNotifyOnError = true;
            mListener.onSelfieUploaded(selfie);

            // The count was set when the fragment was shown, so 1 or less means this was the last
            // queued selfie. startUploading does not check canUpload, so further rows go ahead
            // after one second and show replaces the old fragment.
            if (mUploadActivityFragment.getUploadCount() <= 1) {
                finish();
            }

            UploadSelfieQueue.this.startUploading(UPLOAD_DELAY);
        }

        @Override
        public void onUploadFailed(Selfie selfie) {
            mUpload.bumpRetry();
            UploadSelfieQueue.this.finish();
            // Unregistering before registering means repeated failures leave only one registration
            // of the receiver.
            LocalBroadcastManager bcManager = LocalBroadcastManager.getInstance(mContext);
            bcManager.unregisterReceiver(mStreamReloaded);
            bcManager.registerReceiver(mStreamReloaded, new IntentFilter(Api.ACTION_STREAM_REFRESHED));
            if (mNotifyOnError) {
                Toast toast = Toast.makeText(mContext, R.string.failed_upload_selfie, Toast.LENGTH_SHORT);
                toast.show();
                mNotifyOnError = false;
            }

            mListener.onUploadFailed(selfie);
        }
    }
}
