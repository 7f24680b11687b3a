/*
 * Fetches the users who liked one image with a GET that carries the image id in the query string,
 * and turns the JSON reply into a list of Liker objects. parseNetworkResponse decodes the bytes in
 * the charset named by the response headers. parseLikes then walks entry.likes, and getLike builds
 * one Liker for each element. Bad JSON or a missing key reaches the error listener as a
 * ParseError.
 */
package com.lanratro.selfies.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.lanratro.selfies.model.Liker;
import com.lanratro.selfies.util.JsonSync;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class GetLikesRequest extends JsonRequest<ArrayList<Liker>> {
  private static final String URL = "https://api.photos.example/v1/get-image-likes";
  private static final String SELFIE_PARAM = "image_id=";
  private static final String USER_IMAGE_URL = "user_image_url";


  public GetLikesRequest(long selfieId,
      Response.Listener<ArrayList<Liker>> listener,
      Response.ErrorListener errorListener) {
    // Example: id 42 gives the base URL followed by "?image_id=42".
    super(Method.GET, URL + "?" + SELFIE_PARAM + selfieId, null, listener, errorListener);
  }

  @Override protected Response<ArrayList<Liker>> parseNetworkResponse(NetworkResponse networkResponse) {
    Response result;
    try {
      String jsonString = new String(networkResponse.data,
          HttpHeaderParser.parseCharset(networkResponse.headers));
      JSONObject json = new JSONObject(jsonString);
      result = Response.success(parseLikes(json), HttpHeaderParser.parseCacheHeaders(networkResponse));
    } catch (UnsupportedEncodingException e) {
      result = Response.error(new ParseError(e));
    } catch (JSONException je) {
      result = Response.error(new ParseError(je));
    }
    return result;
  }

  private ArrayList<Liker> parseLikes(JSONObject response) throws JSONException {
    JSONObject item = response.getJSONObject("entry");
    JSONArray likeItems = item.getJSONArray("likes");

    ArrayList<Liker> likes = new ArrayList<Liker>();
    // An empty likes array yields an empty list, not an error.
    for (int j = 0; j < likeItems.length(); j++) {
      likes.add(getLike(likeItems.getJSONObject(j)));
    }
    return likes;
  }

  private Liker getLike(JSONObject likeData) throws JSONException {
    Liker liker = new Liker();
    JsonSync.applyJson(liker, likeData);
    // The image URL is optional; if it is absent, the Liker keeps whatever applyJson gave it.
    if(likeData.has(USER_IMAGE_URL)) {
      liker.setImageUrl(likeData.getString(USER_IMAGE_URL));
    }
    return liker;
  }
}
