/*
 * Posts a relation from the current user to another user as a form-encoded request that includes
 * the relation type. The token and user id given to setAuthToken feed both parts of the request.
 * getHeaders throws AuthFailureError while no token is set, and getBody sends the stored user id
 * alongside the relation's user id and type.
 */
package com.lanratro.selfies.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanratro.selfies.model.SelfieRelation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SetRelationshipRequest extends JsonObjectRequest implements Api.AuthorizableRequest {
    private static final String URL = "https://api.selfies.example/v1/add-user-relation";
    private static final String USER_ID_FIELD = "user_id";
    private static final String RELATION_ID_FIELD = "relation_user_id";
    private static final String RELATION_TYPE_FIELD = "relation_type";
    /**
     * Only satisfies the superclass constructor; getBody replaces this JSON body with form fields.
     */
    private static final JSONObject EMPTY_BODY = new JSONObject();

    private String mUserToken;
    private String mUserId;
    private SelfieRelation mRelation;

    /**
     * Create request.
     *
     * @param relation details of the relation to set
     * @param listener success listener
     * @param errorListener error listener
     */
    public SetRelationshipRequest(SelfieRelation relation,
                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, URL, EMPTY_BODY, listener, errorListener);

        mRelation = relation;
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    @Override public void setAuthToken(String token, String userId) {
        mUserToken = token;
        mUserId = userId;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Without a token the request ends in the error listener rather than being sent.
        if (mUserToken == null) {
            throw new AuthFailureError("Missing bearer token");
        }
        return Api.authHeaders(mUserToken);
    }

    @Override
    public byte[] getBody() {
        Map<String,String> params = new HashMap<String,String>();
        params.put(USER_ID_FIELD, mUserId);
        // String concatenation converts the relation's user id to text, giving "null" if it is a
        // null reference.
        params.put(RELATION_ID_FIELD, "" + mRelation.getUserId());
        params.put(RELATION_TYPE_FIELD, mRelation.getRelationType());

        return Util.encodeParameters(params, getParamsEncoding());
    }
}
