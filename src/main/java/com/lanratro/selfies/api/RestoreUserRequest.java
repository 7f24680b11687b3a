/*
 * Posts an auth token in the form body to recover the selfie user. It uses the same endpoint as
 * GetUserDetails but sends no user authorization header.
 */
package com.lanratro.selfies.api;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Do an API request to restore the selfie user from a Google auth token
 */
public class RestoreUserRequest extends JsonObjectRequest {
  public static final String URL = "https://api.photos.example/v1/get-selfie-user";
  public static final String GOOGLE_TOKEN_FIELD = "google_token";
  private final CharSequence mGoogleAuthToken;

  public RestoreUserRequest(CharSequence googleAuthToken,
      Response.Listener<JSONObject> listener,
      Response.ErrorListener errorListener) {
    super(Method.POST, URL, null, listener, errorListener);
    // The check runs after the superclass constructor, so a null token throws before the request
    // can be queued.
    if (googleAuthToken == null) {
      throw new IllegalArgumentException("googleAuthToken cannot be null");
    }
    mGoogleAuthToken = googleAuthToken;
  }


  @Override public String getBodyContentType() {
    return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
  }

  @Override public Map<String, String> getHeaders() {
    return Api.noUserHeaders();
  }

  @Override public byte[] getBody() {
    Map<String, String> params = new HashMap<String, String>();
    // toString runs each time the body is built, so the token's text is read when the request is
    // sent, not at construction.
    params.put(GOOGLE_TOKEN_FIELD, mGoogleAuthToken.toString());
    return Util.encodeParameters(params, getParamsEncoding());
  }
}
