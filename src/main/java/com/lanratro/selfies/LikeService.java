/*
 * Toggles a selfie's like from a notification and keeps the local Like rows and the selfie's like
 * state in step with the server. onHandleIntent passes intents that carry a positive selfie id to
 * likeIt. likeIt finds the matching StreamSelfie, flips its like through likeSelfie, posts a
 * notification offering the opposite action and broadcasts Api.ACTION_STREAM_UPDATED. likeSelfie
 * writes to the datastore first and only then calls the API. If that request fails,
 * FailLikeListener reverses the local change and tells the optional LikeListener.
 */
package com.lanratro.selfies;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanratro.selfies.api.Api;
import com.lanratro.selfies.gcm.NotificationReceiver;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.model.Like;
import com.lanratro.selfies.stream.StreamSelfie;
import com.lanratro.selfies.util.SelfieNotificationBuilder;

public class LikeService extends IntentService {

  public LikeService() {
    super(SERVICE_NAME);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);        
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // The extra defaults to 0 when missing, so intents without a selfie id, or with 0 or a
    // negative id, are ignored.
    if (intent.getIntExtra(LIKE_SELFIE_ID, 0) > 0) {
      performNotificationIntent(intent);
    }
  }

  private void performNotificationIntent(Intent intent) {
    final int id = intent.getIntExtra(LIKE_SELFIE_ID, 0);
    likeIt(id, intent);
  }

  /** 
   * Allow user to like or unlike a selfie from the notification panel 
   */
  private void likeIt(int id, final Intent intent) {
    StreamSelfie streamSelfie;
    Datastore datastore = Datastore.getInstance();
    try {
      // The selfie is matched on selfieImageId using the id from the intent, not on its own id.
      streamSelfie = datastore.findFirst(StreamSelfie.class, "selfieImageId=?", new String[]{"" + id}, "");
      
      final SelfieNotificationBuilder builder = new SelfieNotificationBuilder(this, id, intent.getStringExtra(LIKE_TITLE), intent.getStringExtra(LIKE_CONTENT));
      
      final NotificationManager manager =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // Both outcomes complete the wakeful intent, so it ends whether or not a notification could
      // be built.
      builder.setNotificationListener(new SelfieNotificationBuilder.SelfieNotificationListener() {
        @Override
        public void onSuccess(NotificationCompat.Builder notificationBuilder) {
          // Notifying with the single fixed NOTIFICATION_ID replaces whatever was last posted
          // under that id.
          manager.notify(SelfieNotificationBuilder.NOTIFICATION_ID, notificationBuilder.build());
          NotificationReceiver.completeWakefulIntent(intent);
        }

        @Override
        public void onFail() {
          NotificationReceiver.completeWakefulIntent(intent);
        }
      });

      boolean liked = likeSelfie(streamSelfie, null);

      // If the selfie is now liked, the new notice offers to unlike it. If it is now unliked, the
      // notice offers the like reaction again.
      if (liked) {
        builder.buildReactNoticeUnlike(intent.getStringExtra(LIKE_IMAGE_URL));
      } else {
        builder.buildReactNotice(intent.getStringExtra(LIKE_IMAGE_URL));
      }

      /** Broadcast stream updated **/
      LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
      Intent builtIntent = new Intent(Api.ACTION_STREAM_UPDATED);
      broadcastManager.sendBroadcast(builtIntent);

      
    } catch (Datastore.ModelNotFound e) {

    }
  }

  public static interface LikeListener {
    public void onFailed(StreamSelfie selfie);
  }

  /**
   * Toggles the like state; returns true if the selfie is now liked.
   */
  public static boolean likeSelfie(StreamSelfie streamSelfie, LikeListener l) {
    boolean liked = false;
    Api api = Api.getInstance();
    final Datastore datastore = Datastore.getInstance();
    try {
      // A Like found under the selfie's id means the selfie is liked, so this call unlikes it.
      // ModelNotFound sends control to the catch, which likes it. Example: the first tap creates a
      // Like and returns true, and the second tap deletes it and returns false.
      Like like = datastore.find(Like.class, streamSelfie.getId().intValue());
      unlikeIt(streamSelfie, like, datastore);
      api.unlikeSelfie(streamSelfie.getId(), new FailLikeListener(streamSelfie, like, datastore, l, true));
      
    } catch (Datastore.ModelNotFound e) {
      Like like = likeIt(streamSelfie, datastore);
      liked = true;

      api.likeSelfie(streamSelfie.getId(), new FailLikeListener(streamSelfie, like, datastore, l, false));
    }

    return liked;
  }

  /**
   * Error callback for both the like request and the unlike request. It undoes what likeSelfie
   * already wrote locally, then reports the selfie to the listener if one was given.
   */
  private static class FailLikeListener implements Response.ErrorListener {
    public Like fLike;
    public StreamSelfie fSelfie;
    public Datastore fDatastore;  
    public LikeListener fListener;
    public boolean fWasUnlike;

    public FailLikeListener(StreamSelfie streamSelfie, Like like, Datastore datastore, LikeListener listener, boolean wasUnlike) {
      fSelfie = streamSelfie;
      fLike = like;
      fDatastore = datastore;
      fListener = listener;
      fWasUnlike = wasUnlike;
    }
    @Override
    public void onErrorResponse(VolleyError error) {
      // reverse the local change
      if (fWasUnlike) {
        // Undoing an unlike creates a new Like row. The deleted one is not restored. A like made
        // since the unlike already has its row.
        try {
          // Checking first avoids a second Like row when the selfie was liked again before this
          // error arrived.
          fDatastore.find(Like.class, fSelfie.getId().intValue());
        } catch (Datastore.ModelNotFound e) {
          likeIt(fSelfie, fDatastore);
        }
      } else {
        // Undoing a like deletes the Like row created for that request and marks the selfie
        // unliked.
        unlikeIt(fSelfie, fLike, fDatastore);
      }
      if (fListener != null) {
        fListener.onFailed(fSelfie);
      }
    }
  }

  /**
   * The Like row and the selfie's liked state are saved together, so the two stay in step.
   */
  private static Like likeIt(StreamSelfie streamSelfie, Datastore datastore) {

    Like like = datastore.create(Like.class);
    like.setSelfieId(streamSelfie.getId());
    like.save();
    streamSelfie.like();
    streamSelfie.save();

    return like;
  }

  private static void unlikeIt(StreamSelfie streamSelfie, Like like, Datastore datastore) {
    like.delete(datastore);
    streamSelfie.unlike();
    streamSelfie.save();
  }

  // Constants
  public final static String TAG = "Selfies.LikeService";
  private static final String SERVICE_NAME = "LikeService";
  public static final String LIKE_IMAGE_URL = "image_url";
  public static final String LIKE_SELFIE_ID = "selfie_id";
  public static final String LIKE_TITLE = "title";
  public static final String LIKE_CONTENT = "content";

  // Private variables
  protected NotificationManager mNotificationManager;
}
