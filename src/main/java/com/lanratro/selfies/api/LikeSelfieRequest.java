/*
 * Posts a form-encoded like for one selfie image on behalf of the user whose token and id
 * setAuthToken stores. The protected constructor lets a subclass post the same user_id and
 * selfie_image_id body to another endpoint. Without a token, getHeaders throws AuthFailureError.
 */
package com.lanratro.selfies.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Tells the Selfie API the currently logged in user "likes" a selfie image
 */
public class LikeSelfieRequest extends JsonObjectRequest implements Api.AuthorizableRequest {
  private static final String URL = "https://api.photos.example/v1/like-image";
  private static final String USER_ID_FIELD = "user_id";
  private static final String IMAGE_ID = "selfie_image_id";
  private static final JSONObject EMPTY_BODY = new JSONObject();
  private String mUserToken;
  private String mUserId;
  /**
   * Must not be null, since getBody calls toString on it.
   */
  private Integer mSelfieId;

  public LikeSelfieRequest(Integer selfieId, Response.Listener<JSONObject> listener,
      Response.ErrorListener errorListener) {
    // The empty JSON object only satisfies the superclass; getBody sends the form pairs instead.
    super(Method.POST, URL,  EMPTY_BODY, listener, errorListener);

    mSelfieId = selfieId;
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
    // The id is sent as its decimal text, so 42 becomes "42".
    params.put(IMAGE_ID, mSelfieId.toString());
    return Util.encodeParameters(params, getParamsEncoding());
  }

  /**
   * Works like the public constructor except that the caller chooses the endpoint.
   */
  protected LikeSelfieRequest(Integer selfieId, Response.Listener<JSONObject> listener,
      Response.ErrorListener errorListener, String endpoint) {
    super(Method.POST, endpoint,  EMPTY_BODY, listener, errorListener);

    mSelfieId = selfieId;
  }
}
