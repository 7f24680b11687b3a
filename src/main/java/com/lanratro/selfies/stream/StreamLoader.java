package com.lanratro.selfies.stream;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.lanratro.selfies.model.ModelCursor;

/**
 * Loads the stream cursor off the main thread through the StreamProvider. It keeps the last cursor
 * and closes cursors it replaces.
 */
public class StreamLoader extends AsyncTaskLoader<ModelCursor<StreamSelfie>> {

    public static final String TAG = "Selfies.StreamLoader";

    ModelCursor<StreamSelfie> mCursor;
    final StreamProvider mStreamProvider;

    public StreamLoader(Context context, StreamProvider streamProvider) {
        super(context);
        mStreamProvider = streamProvider;
    }


    @Override
    public ModelCursor<StreamSelfie> loadInBackground() {
        return mStreamProvider.query();
    }

    @Override
    public void deliverResult(ModelCursor<StreamSelfie> cursor) {
        if (isReset()) {
            // An async query came in while the loader is reset
            if (cursor != null) {
                onReleaseResources(cursor);
            }
            return;
        }
        ModelCursor<StreamSelfie> oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The old cursor is closed only after the new one is delivered. A redelivery of the same
        // instance is never closed.
        if (oldCursor != null && oldCursor != cursor) {
            onReleaseResources(oldCursor);
        }
    }

    @Override
    public void onStartLoading() {
        // A cursor that is already held is redelivered at once.
        if (mCursor != null) {
            deliverResult(mCursor);
        }
    }

    @Override
    public void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(ModelCursor<StreamSelfie> cursor) {
        super.onCanceled(cursor);
        // A cursor from a canceled load is never delivered, so it is closed here.
        onReleaseResources(cursor);
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();

        if (mCursor != null) {
            onReleaseResources(mCursor);
            mCursor = null;
        }

    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set. E.g. close a cursor.
     */
    protected void onReleaseResources(ModelCursor<StreamSelfie> cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

}
