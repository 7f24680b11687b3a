package com.lanratro.selfies.api;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanratro.selfies.BuildConfig;
import com.lanratro.selfies.R;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.model.Liker;
import com.lanratro.selfies.model.PendingUpload;
import com.lanratro.selfies.model.Profile;
import com.lanratro.selfies.model.Selfie;
import com.lanratro.selfies.model.SelfieRelation;
import com.lanratro.selfies.model.User;
import com.lanratro.selfies.stream.StreamProvider;
import com.lanratro.selfies.stream.StreamSelfie;
import com.lanratro.selfies.util.PreferenceUtil;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues the Selfie API requests on the app's Volley queue, signs them with the stored user
 * identity, stores the identity the API hands out, and reports results with local broadcasts.
 *
 * Volley delivers every listener on the main thread. The methods may be called from any thread
 * (the stream refresh timer calls refreshStream from its own).
 */
public class Api {
  public static final String TAG = "Selfies.Api";

  public static final String ACTION_STREAM_LOADING = "com.lanratro.selfies.api.ACTION_STREAM_LOADING";
  public static final String ACTION_STREAM_RELOADED = "com.lanratro.selfies.api.ACTION_STREAM_RELOADED";
  public static final String ACTION_STREAM_FAILED = "com.lanratro.selfies.api.ACTION_STREAM_FAILED";
  public static final String ACTION_STREAM_NEW_CONTENT = "com.lanratro.selfies.api.ACTION_STREAM_NEW_CONTENT";
  public static final String ACTION_STREAM_UPDATED = "com.lanratro.selfies.api.ACTION_STREAM_UPDATED";
  /** Sent after every successful reload or refresh of a stream. */
  public static final String ACTION_STREAM_REFRESHED = "com.lanratro.selfies.api.ACTION_STREAM_REFRESHED";
  public static final String ACTION_USER_UPDATED = "com.lanratro.selfies.api.ACTION_USER_UPDATED";
  public static final String ACTION_NEW_SELFIE = "com.lanratro.selfies.api.ACTION_NEW_SELFIE";
  public static final String ACTION_STREAM_LOADING_MORE = "com.lanratro.selfies.api.ACTION_STREAM_LOADING_MORE";
  /** Carries the int extra EXTRA_STREAM_TOTAL, the number of selfies the page held. */
  public static final String ACTION_STREAM_LOAD_MORE_COMPLETE = "com.lanratro.selfies.api.ACTION_STREAM_LOAD_MORE_COMPLETE";
  public static final String ACTION_STREAM_LOAD_MORE_FAILED = "com.lanratro.selfies.api.ACTION_STREAM_LOAD_MORE_FAILED";
  public static final String EXTRA_STREAM_TOTAL = "stream_total";

  private static Api sInstance;

  private final Context mContext;
  private final RequestQueue mQueue;
  private final Datastore mDatastore;
  /**
   * Ids of the streams reloaded in this process, so reloadStreamIfNeeded loads each one once.
   */
  private final Set<String> mLoadedStreams = Collections.synchronizedSet(new HashSet<String>());

  /**
   * A request that needs the signed-in user's bearer token and id.
   */
  public interface AuthorizableRequest {
    void setAuthToken(String token, String userId);
  }

  /**
   * Follows one selfie upload. All three are called on the main thread, started before complete.
   */
  public interface UploadProgressListener {
    void onUploadStarted(Selfie selfie);
    void onUploadComplete(Selfie selfie);
    void onUploadFailed(Selfie selfie);
  }

  private Api(Context context, RequestQueue queue, Datastore datastore) {
    mContext = context.getApplicationContext();
    mQueue = queue;
    mDatastore = datastore;
  }

  public static void initialize(Context context, RequestQueue queue, Datastore datastore) {
    sInstance = new Api(context, queue, datastore);
  }

  public static Api getInstance() {
    return sInstance;
  }

  /**
   * Appends the parameters to the URL as a query string, e.g. "url?limit=10&channel=a%20b".
   * Parameters with a null value are left out.
   */
  public static String urlWithQuery(String url, Map<String, String> params) {
    StringBuilder builder = new StringBuilder(url);
    char separator = url.indexOf('?') < 0 ? '?' : '&';
    try {
      for (Map.Entry<String, String> param : params.entrySet()) {
        if (param.getValue() != null) {
          builder.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
              .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
          separator = '&';
        }
      }
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("UTF-8 not supported", e); // Not going to happen
    }
    return builder.toString();
  }

  /**
   * Headers that authorize a request as the user owning the token.
   */
  public static Map<String, String> authHeaders(String token) {
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("Authorization", "Bearer " + token);
    return headers;
  }

  /**
   * Headers for requests sent before, or without, a user identity: the app's own token.
   */
  public static Map<String, String> noUserHeaders() {
    return authHeaders(BuildConfig.SELFIES_NO_USER_TOKEN);
  }

  /**
   * Fetches the signed-in user's details. Nothing is sent without an identity.
   */
  public void getUser(Response.Listener<User> listener) {
    if (PreferenceUtil.hasUserIdentity(mContext)) {
      queue(new GetUserDetails(listener, mLogError));
    }
  }

  public void updateGcmId(String gcmId) {
    if (PreferenceUtil.hasUserIdentity(mContext)) {
      queue(new UpdateUserRequest(null, null, gcmId, mIgnoreResponse, mLogError));
    }
  }

  public void updateUserAuthorization(String googleToken) {
    queue(new UpdateUserRequest(null, googleToken, mIgnoreResponse, mLogError));
  }

  /**
   * Finds the user of a Google token and stores that identity on this device.
   */
  public void restoreUserAccount(String googleToken) {
    queue(new RestoreUserRequest(googleToken, new Response.Listener<JSONObject>() {
      @Override public void onResponse(JSONObject response) {
        try {
          storeIdentity(response);
        } catch (JSONException e) {
          Log.e(TAG, "Unexpected restore response: " + response, e);
          return;
        }
        PreferenceUtil.setFirstSelfieUploaded(mContext);
        broadcast(new Intent(ACTION_USER_UPDATED));
      }
    }, mLogError));
  }

  /**
   * Replaces the stored stream with the newest page.
   */
  public void reloadStream(final StreamProvider provider) {
    broadcast(new Intent(ACTION_STREAM_LOADING));
    queue(provider.buildRefreshRequest(false, new Response.Listener<StreamResult>() {
      @Override public void onResponse(StreamResult result) {
        mLoadedStreams.add(provider.getId());
        broadcast(new Intent(ACTION_STREAM_RELOADED));
        broadcast(new Intent(ACTION_STREAM_REFRESHED));
      }
    }, mStreamFailed));
  }

  /**
   * Reloads a stream that is empty or has not been loaded since the app started.
   */
  public void reloadStreamIfNeeded(StreamProvider provider) {
    if (!mLoadedStreams.contains(provider.getId()) || isEmpty(provider)) {
      reloadStream(provider);
    }
  }

  /**
   * Fetches what changed since the newest stored selfie of the stream.
   */
  public void refreshStream(StreamProvider provider) {
    queue(provider.buildRefreshRequest(true, new Response.Listener<StreamResult>() {
      @Override public void onResponse(StreamResult result) {
        broadcast(new Intent(result.newSelfies > 0 ? ACTION_STREAM_NEW_CONTENT : ACTION_STREAM_UPDATED));
        broadcast(new Intent(ACTION_STREAM_REFRESHED));
      }
    }, mStreamFailed));
  }

  /**
   * Fetches the page older than the timestamp (seconds), or the first page for null.
   */
  public void requestStreamAfter(StreamProvider provider, Long timestamp) {
    broadcast(new Intent(ACTION_STREAM_LOADING_MORE));
    queue(provider.buildMoreRequest(timestamp, new Response.Listener<StreamResult>() {
      @Override public void onResponse(StreamResult result) {
        Intent intent = new Intent(ACTION_STREAM_LOAD_MORE_COMPLETE);
        intent.putExtra(EXTRA_STREAM_TOTAL, result.totalSelfies);
        broadcast(intent);
      }
    }, new Response.ErrorListener() {
      @Override public void onErrorResponse(VolleyError error) {
        Log.w(TAG, "Loading more failed", error);
        broadcast(new Intent(ACTION_STREAM_LOAD_MORE_FAILED));
      }
    }));
  }

  public void sendReadCounts(int selfieCount, int reactionCount) {
    queue(new ReadCountRequest(selfieCount, reactionCount, mIgnoreResponse, mLogError));
  }

  /**
   * Sends a relation already stored locally; no relation removes the remote one.
   */
  public void setRelationship(SelfieRelation relation) {
    if (relation.hasNoRelation()) {
      queue(new RemoveRelationshipRequest(relation, mIgnoreResponse, mLogError));
    } else {
      queue(new SetRelationshipRequest(relation, mIgnoreResponse, mLogError));
    }
  }

  public void getProfile(long userId, Response.Listener<Profile> listener,
      Response.ErrorListener errorListener) {
    queue(new GetUserProfileRequest(userId, listener, errorListener));
  }

  /**
   * Saves the own profile. The display name goes with the user details, as the profile request
   * carries only twitter and website; once saved it also becomes the local display name.
   */
  public void saveProfile(Profile profile) {
    queue(new SaveUserProfile(profile, mIgnoreResponse, mLogError));

    // getDisplayName gives a placeholder for an empty name, which is not sent.
    final String name = profile.getDisplayName(mContext);
    if (!name.equals(mContext.getString(R.string.display_name_empty))) {
      queue(new UpdateUserRequest(name, null, new Response.Listener<JSONObject>() {
        @Override public void onResponse(JSONObject response) {
          PreferenceUtil.setUserDisplayName(mContext, name);
        }
      }, mLogError));
    }
  }

  /**
   * Uploads the e-mail addresses of the cursor's rows. They are copied at once, because the
   * cursor's owner may close it as soon as this returns; the copy is closed once answered.
   */
  public void uploadEmails(Cursor cursor) {
    final MatrixCursor emails = new MatrixCursor(new String[] { Email.DATA });
    int column = cursor.getColumnIndexOrThrow(Email.DATA);
    int position = cursor.getPosition();
    cursor.moveToPosition(-1);
    while (cursor.moveToNext()) {
      emails.addRow(new Object[] { cursor.getString(column) });
    }
    cursor.moveToPosition(position);
    queue(new EmailUploadRequest(emails, new Response.Listener<JSONObject>() {
      @Override public void onResponse(JSONObject response) {
        emails.close();
      }
    }, new Response.ErrorListener() {
      @Override public void onErrorResponse(VolleyError error) {
        emails.close();
        mLogError.onErrorResponse(error);
      }
    }));
  }

  public void deleteSelfie(Integer selfieId, Response.Listener<JSONObject> listener,
      Response.ErrorListener errorListener) {
    queue(new DeleteSelfieRequest(String.valueOf(selfieId), listener, errorListener));
  }

  /**
   * Fetches and stores the thread holding the selfie; the listener gets its parent with the
   * captions set.
   */
  public void getSelfie(long selfieId, Response.Listener<StreamSelfie> listener,
      Response.ErrorListener errorListener) {
    queue(new GetSelfieRequest(selfieId, mDatastore, listener, errorListener));
  }

  public void getLikes(long selfieId, Response.Listener<ArrayList<Liker>> listener) {
    queue(new GetLikesRequest(selfieId, listener, mLogError));
  }

  public void likeSelfie(Integer selfieId, Response.ErrorListener errorListener) {
    queue(new LikeSelfieRequest(selfieId, mIgnoreResponse, errorListener));
  }

  public void unlikeSelfie(Integer selfieId, Response.ErrorListener errorListener) {
    queue(new UnlikeSelfieRequest(selfieId, mIgnoreResponse, errorListener));
  }

  /**
   * Uploads a pending selfie. A first selfie creates the user, whose identity is then stored.
   *
   * @throws Datastore.ModelNotFound if the upload's Selfie is gone
   * @throws FileNotFoundException if its image file is missing
   */
  public void uploadSelfie(PendingUpload upload, final UploadProgressListener progressListener)
      throws Datastore.ModelNotFound, FileNotFoundException {
    final Selfie selfie = Selfie.findById(mDatastore, upload.getSelfieId());
    final boolean firstSelfie = upload.isFirstSelfie();

    // onUploadStarted is posted to the main looper from the network thread before the body is
    // sent, so it runs before these listeners, which Volley also posts there.
    Request<JSONObject> request = new UploadSelfieRequest(upload, selfie,
        new Response.Listener<JSONObject>() {
          @Override public void onResponse(JSONObject response) {
            if (firstSelfie) {
              try {
                storeIdentity(response);
              } catch (JSONException e) {
                Log.e(TAG, "Unexpected new user response: " + response, e);
                progressListener.onUploadFailed(selfie);
                return;
              }
              PreferenceUtil.setFirstSelfieUploaded(mContext);
            }
            progressListener.onUploadComplete(selfie);
            broadcast(new Intent(ACTION_NEW_SELFIE));
            if (firstSelfie) {
              broadcast(new Intent(ACTION_USER_UPDATED));
            }
          }
        },
        new Response.ErrorListener() {
          @Override public void onErrorResponse(VolleyError error) {
            Log.w(TAG, "Upload failed", error);
            progressListener.onUploadFailed(selfie);
          }
        }, progressListener);
    // A first selfie has no identity yet; its request carries the Google token instead.
    queue(request, !firstSelfie);
  }

  /**
   * Stores the identity of {"entry":{"user_token":…,"user":{"selfie_user_id":…,
   * "display_name":…},"user_image":{"image_url":…}}}; user_image is optional.
   */
  private void storeIdentity(JSONObject response) throws JSONException {
    JSONObject entry = response.getJSONObject("entry");
    JSONObject user = entry.getJSONObject("user");
    PreferenceUtil.setUserIdentity(mContext, entry.getString("user_token"),
        String.valueOf(user.getInt("selfie_user_id")));
    if (!user.isNull("display_name")) {
      PreferenceUtil.setUserDisplayName(mContext, user.getString("display_name"));
    }
    JSONObject image = entry.optJSONObject("user_image");
    if (image != null) {
      PreferenceUtil.setUserImageUrl(mContext, image.getString("image_url"));
    }
  }

  private boolean isEmpty(StreamProvider provider) {
    Cursor cursor = provider.query();
    try {
      return cursor.getCount() == 0;
    } finally {
      cursor.close();
    }
  }

  private void queue(Request<?> request) {
    queue(request, true);
  }

  /**
   * Adds the request to the queue, first giving it the user's token and id if it needs them and
   * an identity exists. Without one it is sent as is, and fails through its error listener.
   */
  private void queue(Request<?> request, boolean authorize) {
    if (authorize && request instanceof AuthorizableRequest
        && PreferenceUtil.hasUserIdentity(mContext)) {
      ((AuthorizableRequest) request).setAuthToken(PreferenceUtil.getUserToken(mContext),
          PreferenceUtil.getUserId(mContext));
    }
    mQueue.add(request);
  }

  private void broadcast(Intent intent) {
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }

  /**
   * Success listener for replies nobody reads. Volley calls it without a null check.
   */
  private final Response.Listener<JSONObject> mIgnoreResponse = new Response.Listener<JSONObject>() {
    @Override public void onResponse(JSONObject response) {
    }
  };

  private final Response.ErrorListener mLogError = new Response.ErrorListener() {
    @Override public void onErrorResponse(VolleyError error) {
      Log.w(TAG, "Request failed", error);
    }
  };

  private final Response.ErrorListener mStreamFailed = new Response.ErrorListener() {
    @Override public void onErrorResponse(VolleyError error) {
      Log.w(TAG, "Stream request failed", error);
      broadcast(new Intent(ACTION_STREAM_FAILED));
    }
  };
}
