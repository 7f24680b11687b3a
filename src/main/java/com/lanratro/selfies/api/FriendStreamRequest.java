/*
 * Requests a stream page with form-encoded parameters and an authorization header, and leaves
 * parsing of the reply to the given StreamParser through StreamRequest. setAuthToken must run
 * before the request is sent, or getHeaders throws AuthFailureError.
 */
package com.lanratro.selfies.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.Map;

public class FriendStreamRequest extends StreamRequest implements Api.AuthorizableRequest {
  private static final String USER_ID_FIELD = "user_id";
  private String mUserToken;
  private String mUserId;
  private final Map<String, String> mParams;

  public FriendStreamRequest(String url, Map<String, String> params,
      StreamParser parser, Response.Listener<StreamResult> listener,
      Response.ErrorListener errorListener) {
    // Defaults the HTTP method to POST.
    this(Method.POST, url, params, parser, listener, errorListener);
  }

  public FriendStreamRequest(int method, String url, Map<String, String> params,
      StreamParser parser, Response.Listener<StreamResult> listener,
      Response.ErrorListener errorListener) {
    super(method, url, parser, listener, errorListener);
    // Keeps the caller's map itself, not a copy.
    mParams = params;
  }

  @Override public String getBodyContentType() {
    return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
  }

  @Override public Map<String, String> getHeaders() throws AuthFailureError {
    if (mUserToken == null) {
      throw new AuthFailureError("Missing bearer token");
    }
    return Api.authHeaders(mUserToken);
  }

  @Override public void setAuthToken(String token, String userId) {
    mUserToken = token;
    mUserId = userId;
  }

  @Override public byte[] getBody() {
    // Writes into the caller's map, so that map gains the user_id entry, and repeated calls
    // overwrite the same key. The map must therefore accept put.
    mParams.put(USER_ID_FIELD, mUserId);
    return Util.encodeParameters(mParams, getParamsEncoding());
  }
}
