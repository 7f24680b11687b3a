/*
 * Sends a form-encoded POST asking the API to delete one selfie image, and the JSON reply goes to
 * the given listeners. Call setAuthToken before Volley runs the request, since the token feeds the
 * authorization headers and the stored user id goes into the body beside the image id.
 */
package com.lanratro.selfies.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Tells the Selfie API to remove a selfie image
 */
public class DeleteSelfieRequest extends JsonObjectRequest implements Api.AuthorizableRequest {
  public static final String URL = "https://api.photos.example/v1/delete-user-image";
  private static final String USER_ID_FIELD = "user_id";
  private static final String SELFIE_IMAGE_ID_FIELD = "selfie_image_id";
  /**
   * Only fills the superclass constructor; getBody below sends form pairs instead of this JSON
   * object.
   */
  private static final JSONObject EMPTY_BODY = new JSONObject();
  private String mUserToken;
  private String mUserId;
  private String mSelfieImageId;

  public DeleteSelfieRequest(String selfieImageId,
      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    super(Method.POST, URL, EMPTY_BODY, listener, errorListener);
    mSelfieImageId = selfieImageId;
  }

  /**
   * Overridden because the body is form-encoded, not the JSON type the superclass would declare.
   */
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
    // Without a token the request fails with AuthFailureError when Volley builds the headers,
    // before anything is sent.
    if (mUserToken == null) {
      throw new AuthFailureError("Missing bearer token");
    }
    return Api.authHeaders(mUserToken);
  }

  @Override public byte[] getBody() {
    Map<String, String> params = new HashMap<String, String>();
    // Holds whatever user id setAuthToken last stored.
    params.put(USER_ID_FIELD, mUserId);
    params.put(SELFIE_IMAGE_ID_FIELD, mSelfieImageId);
    return Util.encodeParameters(params, getParamsEncoding());
  }
}
