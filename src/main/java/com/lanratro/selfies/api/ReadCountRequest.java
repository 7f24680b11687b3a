/*
 * Posts a selfie count and a reaction count as a form body without user authorization. Its headers
 * come from Api.noUserHeaders, and this class has no setAuthToken.
 */
package com.lanratro.selfies.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReadCountRequest extends JsonObjectRequest {
  private static final String URL = "https://api.photos.example/v1/read-count";
  private static final String SELFIE_COUNT_FIELD = "selfie_count";
  private static final String REACTION_COUNT_FIELD = "reaction_count";
  private final int mSelfieCount;
  private final int mReactionCount;

  public ReadCountRequest(int selfieCount, int reactionCount,
      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    // A null JSON body here is fine, because getBody below supplies the form body.
    super(Method.POST, URL, null, listener, errorListener);
    mSelfieCount = selfieCount;
    mReactionCount = reactionCount;
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    return Api.noUserHeaders();
  }

  @Override public String getBodyContentType() {
    return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
  }

  @Override
  public byte[] getBody() {
    // The map is sized for the two pairs it holds. Example: counts 3 and 12 are sent as "3" and
    // "12".
    Map<String, String> params = new HashMap<String, String>(2);
    params.put(SELFIE_COUNT_FIELD, Integer.toString(mSelfieCount));
    params.put(REACTION_COUNT_FIELD, Integer.toString(mReactionCount));
    return Util.encodeParameters(params, getParamsEncoding());
  }
}
