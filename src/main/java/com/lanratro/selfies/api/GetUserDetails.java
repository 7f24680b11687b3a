/*
 * Fetches the signed-in user's details with an authorized GET and builds a User from the reply.
 * The user fields come from entry.user. When entry.user_image is present, its URL and id are added
 * to the User. setAuthToken must run first or getHeaders throws AuthFailureError, and decoding or
 * JSON failures are returned as a ParseError.
 */
package com.lanratro.selfies.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.lanratro.selfies.model.User;
import com.lanratro.selfies.util.JsonSync;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get SelfieUser details using the token
 */
public class GetUserDetails extends JsonRequest<User> implements Api.AuthorizableRequest {
  public static final String URL = "https://api.photos.example/v1/get-selfie-user";
  private String mUserToken;
  private String mUserId;

  public GetUserDetails(Response.Listener<User> listener,
      Response.ErrorListener errorListener) {
    super(Method.GET, URL, null, listener, errorListener);
  }

  @Override protected Response<User> parseNetworkResponse(NetworkResponse networkResponse) {
    Response result;
    try {
      // The charset comes from the response headers.
      String jsonString = new String(networkResponse.data,
          HttpHeaderParser.parseCharset(networkResponse.headers));
      JSONObject json = new JSONObject(jsonString);
      User user = getUser(json);
      result = Response.success(user, HttpHeaderParser.parseCacheHeaders(networkResponse));
    } catch (UnsupportedEncodingException e) {
      result = Response.error(new ParseError(e));
    } catch (JSONException je) {
      result = Response.error(new ParseError(je));
    }
    return result;
  }

  @Override public void setAuthToken(String token, String userId) {
    mUserToken = token;
    mUserId = userId;
  }

  @Override public Map<String, String> getHeaders() throws AuthFailureError {
    if (mUserToken == null) {
      throw new AuthFailureError("Missing bearer token");
    }
    return Api.authHeaders(mUserToken);
  }

  private User getUser(JSONObject json) throws JSONException {
    JSONObject entry = json.getJSONObject("entry");
    JSONObject fields = entry.getJSONObject("user");
    User user = new User();
    JsonSync.applyJson(user, fields);
    // optJSONObject returns null when the key is missing, so a user without an image still parses.
    // Once the image node exists, though, image_url and selfie_image_id are both required.
    JSONObject image = entry.optJSONObject("user_image");
    if (image != null) {
      user.setSelfieUrl(image.getString("image_url"));
      // Read with getInt, so the id must fit in an int.
      user.setSelfieId(image.getInt("selfie_image_id"));
    }
    return user;
  }
}
