/*
 * Source of stream selfies: query returns a local cursor, and the two builders make Volley
 * requests reporting a StreamResult, one for items after a last id, one for a refresh.
 */
package com.lanratro.selfies.stream;

import com.android.volley.Request;
import com.android.volley.Response;
import com.lanratro.selfies.api.StreamResult;
import com.lanratro.selfies.model.ModelCursor;

/*
    Defines the backend/filter implementation used in the stream.
 */
public interface StreamProvider {
    public String getId();
    public ModelCursor<StreamSelfie> query();
    public Request<?> buildMoreRequest(
            Long lastId,
            Response.Listener<StreamResult> responseListener,
            Response.ErrorListener errorListener);
    public Request<?> buildRefreshRequest(
            boolean clearSince,
            Response.Listener<StreamResult> responseListener,
            Response.ErrorListener errorListener);
}
