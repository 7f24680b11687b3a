package com.lanratro.selfies.api;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * The same request as LikeSelfieRequest, except that it is sent to the unlike endpoint passed up
 * to the superclass.
 */
public class UnlikeSelfieRequest extends LikeSelfieRequest {

    private static final String URL = "https://api.selfies.example/v1/unlike-image";

    /**
     * Request to unlike a Selfie.
     *
     * @param selfieId id of the Selfie to unlike
     * @param listener success listener
     * @param errorListener error listener
     */
    public UnlikeSelfieRequest(Integer selfieId,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(selfieId, listener, errorListener, URL);
    }
}
