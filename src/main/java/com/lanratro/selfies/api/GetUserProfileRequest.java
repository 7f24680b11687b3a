/*
 * Fetches a user's profile by id with a GET and builds a Profile, adding the relation type when
 * the reply carries one. This class can be sent without a token, unlike the other authorizable
 * requests here, because getHeaders then returns an empty map instead of failing. Parse failures
 * reach the error listener as a ParseError.
 */
package com.lanratro.selfies.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.lanratro.selfies.model.Profile;
import com.lanratro.selfies.util.JsonSync;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserProfileRequest extends JsonRequest<Profile> implements Api.AuthorizableRequest {
  public static final String TAG = "Selfies.Api";
  private static final String URL = "https://api.photos.example/v1/get-selfie-profile";
  private static final String USER_ID_PARAM = "user_id=";
  private String mUserToken;
  private String mUserId;

  public GetUserProfileRequest(long userId,
      Response.Listener<Profile> listener,
      Response.ErrorListener errorListener) {
    // Example: userId 15 gives the base URL followed by "?user_id=15".
    super(Method.GET, URL + "?" + USER_ID_PARAM + userId, null, listener, errorListener);
  }

  @Override protected Response<Profile> parseNetworkResponse(NetworkResponse networkResponse) {
    Response result;
    try {
      String jsonString = new String(networkResponse.data,
          HttpHeaderParser.parseCharset(networkResponse.headers));
      JSONObject json = new JSONObject(jsonString);
      Profile profile = parseProfile(json);
      result = Response.success(profile, HttpHeaderParser.parseCacheHeaders(networkResponse));
    } catch (UnsupportedEncodingException e) {
      result = Response.error(new ParseError(e));
    } catch (JSONException je) {
      result = Response.error(new ParseError(je));
    }
    return result;
  }

  private Profile parseProfile(JSONObject response) throws JSONException {
    JSONObject entry = response.getJSONObject("entry");
    JSONObject profileNode = entry.getJSONObject("profile");
    // The relation node is optional, but when it is present relation_type is required.
    JSONObject relationNode = entry.optJSONObject("relation");

    Profile profile = new Profile();
    JsonSync.applyJson(profile, profileNode);
    if (relationNode != null) {
      String relation = relationNode.getString("relation_type");
      profile.setRelation(relation);
    }
    return profile;
  }

  @Override public void setAuthToken(String token, String userId) {
    mUserToken = token;
    mUserId = userId;
  }

  @Override public Map<String, String> getHeaders() throws AuthFailureError {
    // Returns an empty map when there is no token, so the request goes out without authorization
    // headers instead of throwing AuthFailureError.
    return mUserToken == null ? new HashMap<String, String>() : Api.authHeaders(mUserToken);
  }
}
