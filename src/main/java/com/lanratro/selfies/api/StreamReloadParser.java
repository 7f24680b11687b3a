/*
 * Wraps the base parse in a reload step, all within one transaction. A full reload first deletes
 * all of this provider's rows. An updates-only reload marks them stale and lets the base parse
 * un-stale the rows it receives. It then clears the rest only when the response is small.
 */
package com.lanratro.selfies.api;

import android.content.ContentValues;

import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.stream.StreamProvider;
import com.lanratro.selfies.stream.StreamSelfie;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamReloadParser extends StreamParser {

    private final boolean mUpdatesOnly;

    public StreamReloadParser(boolean updatesOnly, Datastore data, StreamProvider provider) {
        super(data, provider);
        mUpdatesOnly = updatesOnly;
    }

    @Override
    public StreamResult parse(JSONObject response) throws JSONException {
        mDatastore.beginTransaction();
        ContentValues staleValues = new ContentValues(1);
        StreamResult result;
        try {
            if (!mUpdatesOnly) {
                mDatastore.delete(StreamSelfie.class, "streamId = ?",
                        new String[]{mProvider.getId()});
            } else {
                staleValues.put("isStale", "true");
                // For example, with 10 or more items received, rows absent from the response keep
                // isStale "true"; with 9 or fewer, the later update clears them.
                mDatastore.updateAll(StreamSelfie.class, staleValues, "streamId = ?", new String[]{mProvider.getId()});
            }

            result = super.parse(response);

            // mark all items as not stale if only updating
            if (mUpdatesOnly && !result.indicatesStaleContent()) {
                // put replaces the earlier value under the same key, so the one-entry
                // ContentValues is reused.
                staleValues.put("isStale", "false");
                // Only this provider's rows are cleared.
                mDatastore.updateAll(StreamSelfie.class, staleValues, "streamId = ?", new String[]{mProvider.getId()});
            }

            mDatastore.setTransactionSuccessful();
        } finally {
            mDatastore.endTransaction();
        }

        return result;
    }
}
