/*
 * Saves one page of a stream response into the datastore inside a single transaction and counts
 * what was new or updated. Each entry of entry.stream becomes a main StreamSelfie keyed by its
 * image id and the provider's stream id. Each of its recaptions becomes a row that points back to
 * it through the parent id. Rows already marked deleted are skipped, and a skipped parent skips
 * its recaptions too.
 */
package com.lanratro.selfies.api;

import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.stream.StreamProvider;
import com.lanratro.selfies.stream.StreamSelfie;
import com.lanratro.selfies.util.JsonSync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamParser implements StreamRequest.StreamParser {
    public static final String TAG = "Selfies.Api";

    protected final Datastore mDatastore;
    protected final StreamProvider mProvider;

    public StreamParser(Datastore store, StreamProvider provider) {
        mDatastore = store;
        mProvider = provider;
    }

    @Override
    public StreamResult parse(JSONObject response) throws JSONException {
        JSONObject streamDetails = response.getJSONObject("entry");
        JSONArray stream = streamDetails.getJSONArray("stream");

        // total counts every entry in the response, including skipped ones. created and updated
        // count saved parents plus their saved recaptions, so their sum can be below or above
        // total. For example, two entries, a new parent with one existing recaption and a deleted
        // parent, give created 1, updated 1, total 2.
        int total = stream.length();
        int created = 0;
        int updated = 0;
        String streamId = mProvider.getId();

        // An exception from any getJSON call leaves setTransactionSuccessful unreached, while the
        // finally still ends the transaction.
        mDatastore.beginTransaction();
        try {
            for (int i = 0 ; i < total; i++) {
                // Per-item counters, added to created and updated once the item is saved.
                int newTotal = 0;
                int updateTotal = 0;

                JSONObject item = stream.getJSONObject(i);
                JSONArray recaptions = item.getJSONArray("recaptions");
                String parentId = item.getString("selfie_image_id");

                // parent
                StreamSelfie selfie = mDatastore.findOrCreate(StreamSelfie.class,
                        new String[]{"selfieImageId", "streamId"},
                        new String[]{item.getString("selfie_image_id"), streamId});

                // A selfie deleted here stays deleted, though the server may not have the delete yet.
                if (selfie.isDeleted()) {
                    continue;
                }
                if (selfie.isNew()) {
                    newTotal++;
                } else {
                    updateTotal++;
                }

                JsonSync.applyJson(selfie, item);
                selfie.setNotStale();
                selfie.setMain(true);
                selfie.setStreamId(streamId);

                // recaptions
                for (int j = 0; j < recaptions.length(); j++) {
                    JSONObject data = recaptions.getJSONObject(j);

                    StreamSelfie recaption = mDatastore.findOrCreate(StreamSelfie.class,
                            new String[]{"selfieImageId", "streamId"},
                            new String[]{data.getString("selfie_image_id"), streamId});
                    if (recaption.isDeleted()) {
                        continue;
                    }

                    JsonSync.applyJson(recaption, data);
                    recaption.setParentId(parentId);
                    recaption.setStreamId(streamId);
                    recaption.setNotStale();

                    if (recaption.isNew()) {
                        newTotal++;
                    } else {
                        updateTotal++;
                    }

                    // A recaption whose own image id equals the parent's is flagged main like the
                    // parent; every other recaption is not.
                    recaption.setMain(parentId.equals(recaption.getImageId()));
                    recaption.save();
                }

                created += newTotal;
                updated += updateTotal;
                // The parent is saved only after all of its recaptions, carrying the fields set
                // above.
                selfie.save();
            }

            mDatastore.setTransactionSuccessful();
        } finally {
            mDatastore.endTransaction();
        }

        return new StreamResult(created, updated, total);
    }
}
