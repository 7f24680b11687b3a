/*
 * Fetches one image with its recaptions and returns it as a StreamSelfie whose captions are the
 * recaptions not marked deleted, in ascending id order. The main selfie and each recaption are
 * looked up or created in the Datastore by their selfie image id, updated from their JSON node and
 * saved. JSON problems reach the error listener as a ParseError.
 */
package com.lanratro.selfies.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.stream.SelfieReactions;
import com.lanratro.selfies.stream.StreamSelfie;
import com.lanratro.selfies.util.JsonSync;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSelfieRequest extends JsonRequest<StreamSelfie> {
  public static final String TAG = "Selfies.Api";
  private static final String URL = "https://api.photos.example/v1/get-image";
  private static final String SELFIE_PARAM = "image_id=";
  private final Datastore mDatastore;


  public GetSelfieRequest(long selfieId, Datastore datastore,
      Response.Listener<StreamSelfie> listener,
      Response.ErrorListener errorListener) {
    super(Method.GET, URL + "?" + SELFIE_PARAM + selfieId, null, listener, errorListener);
    mDatastore = datastore;
  }

  @Override protected Response<StreamSelfie> parseNetworkResponse(NetworkResponse networkResponse) {
    Response result;
    try {
      String jsonString = new String(networkResponse.data,
          HttpHeaderParser.parseCharset(networkResponse.headers));
      JSONObject json = new JSONObject(jsonString);
      result = Response.success(parseSelfies(json), HttpHeaderParser.parseCacheHeaders(networkResponse));
    } catch (UnsupportedEncodingException e) {
      result = Response.error(new ParseError(e));
    } catch (JSONException je) {
      result = Response.error(new ParseError(je));
    }
    return result;
  }

  private StreamSelfie parseSelfies(JSONObject response) throws JSONException {
    JSONObject item;
    item = response.getJSONObject("entry");

    StreamSelfie selfie;
    // The image node sits under entry, and a missing entry, image or recaptions key throws
    // JSONException.
    item = item.getJSONObject("image");

    SelfieReactions captions = new SelfieReactions();
    JSONArray recaptions = item.getJSONArray("recaptions");
    for (int j = 0; j < recaptions.length(); j++) {
      StreamSelfie reSelfie = getSelfie(recaptions.getJSONObject(j));
      // Deleted recaptions are still saved by getSelfie but are left out of the captions list.
      if (!reSelfie.isDeleted()) {
        captions.add(reSelfie);
      }
    }

    //Sort by ID, smaller ids first
    Collections.sort(captions, new Comparator<StreamSelfie>() {
      @Override public int compare(StreamSelfie lhs, StreamSelfie rhs) {
        if (lhs.getId().equals(rhs.getId())) {
          return 0;
        } else {
          // Example: ids 7, 3 and 5 sort to 3, 5, 7.
          return lhs.getId().intValue() < rhs.getId().intValue() ? -1 : 1;
        }
      }
    });

    selfie = getSelfie(item);
    selfie.setCaptions(captions);
    return selfie;
  }

  private StreamSelfie getSelfie(JSONObject selfieData) throws JSONException {
    StreamSelfie selfie = mDatastore.findOrCreate(StreamSelfie.class, "selfieImageId",
        selfieData.getString("selfie_image_id"));
    JsonSync.applyJson(selfie, selfieData);
    final String parentId = selfieData.getString("parent_id");
    // Only a positive parent id is stored, so "0" leaves the selfie without a parent. getString
    // throws when parent_id is absent, so the key must be present.
    if (parentId != null && Long.parseLong(parentId) > 0) {
      selfie.setParentId(parentId);
    }
    selfie.save();
    return selfie;
  }
}
