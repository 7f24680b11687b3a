/*
 * Posts a form asking the API to remove the relation between the signed-in user and another user.
 * setAuthToken supplies the token for getHeaders and the user id for the body, and must be called
 * before Volley sends the request. The other user's id comes from the SelfieRelation given at
 * construction.
 */
package com.lanratro.selfies.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanratro.selfies.model.SelfieRelation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Tells the Selfie API to remove the relation with another user
 */
public class RemoveRelationshipRequest extends JsonObjectRequest implements Api.AuthorizableRequest {
  private static final String URL = "https://api.photos.example/v1/delete-user-relation";
  private static final String USER_ID_FIELD = "user_id";
  private static final String RELATION_ID_FIELD = "relation_user_id";
  /**
   * Only satisfies the superclass constructor; getBody sends the form pairs instead.
   */
  private static final JSONObject EMPTY_BODY = new JSONObject();
  private String mUserToken;
  private String mUserId;
  private SelfieRelation mRelation;

  public RemoveRelationshipRequest(SelfieRelation relation,
      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    super(Method.POST, URL, EMPTY_BODY, listener, errorListener);
    mRelation = relation;
  }

  @Override public String getBodyContentType() {
    return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
  }

  @Override public void setAuthToken(String token, String userId) {
    mUserToken = token;
    mUserId = userId;
  }

  /**
   * Passing some request headers
   * @throws com.android.volley.AuthFailureError
   */
  @Override public Map<String, String> getHeaders() throws AuthFailureError {
    if (mUserToken == null) {
      throw new AuthFailureError("Missing bearer token");
    }
    return Api.authHeaders(mUserToken);
  }

  @Override public byte[] getBody() {
    Map<String, String> params = new HashMap<String, String>();
    params.put(USER_ID_FIELD, mUserId);
    // String concatenation turns the relation's user id into text, whatever its type.
    params.put(RELATION_ID_FIELD, "" + mRelation.getUserId());
    return Util.encodeParameters(params, getParamsEncoding());
  }
}
