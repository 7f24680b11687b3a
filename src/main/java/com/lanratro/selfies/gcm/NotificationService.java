/*
 * Turns an incoming push message into a system notification about a reacted-to or liked Selfie.
 * onHandleIntent passes each intent to a throwaway NoteDisplay. NoteDisplay checks that extras are
 * present and that the message type is a plain message. It then reads the display name, type,
 * caption, selfie id and image URL, and hands them to SelfieNotificationBuilder, posting the
 * builder's result through the NotificationManager fetched in onCreate. Every exit path ends in
 * complete(), either directly or from the builder's success or failure callback, which hands the
 * intent to NotificationReceiver.completeWakefulIntent. displayTestNotification feeds the same
 * path with an intent built from a stored Selfie.
 */
package com.lanratro.selfies.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanratro.selfies.R;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.stream.StreamSelfie;
import com.lanratro.selfies.util.SelfieNotificationBuilder;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class NotificationService extends IntentService {
	public static final String TAG = "Selfies.Google";
	
	private static final String SERVICE_NAME = "NotificationService";

	/**
	 * Extra keys shared between whoever starts this service and NoteDisplay; the values used here
	 * are put and read as strings, including the numeric selfie id.
	 */
	public static final String PARENT_ID_EXTRA = "parent_id";
	public static final String SELFIE_ID_EXTRA = "selfie_id";
	public static final String DISPLAY_NAME_EXTRA = "display_name";
	public static final String CAPTION_EXTRA = "caption";
	public static final String TYPE_EXTRA = "type";
	public static final String IMAGE_EXTRA = "image";

    protected NotificationManager mNotificationManager;
	
	public NotificationService() {
		super(SERVICE_NAME);
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	
		// Fetched here so it exists before any intent is handled; the success callback in
		// NoteDisplay posts through it.
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// All of the work happens inside the NoteDisplay constructor; the object itself is not
		// kept.
		new NoteDisplay(intent);
	}

	/**
	 * Pick the most recently updated replied-to Selfie and build a notification
	 */
	public static void displayTestNotification(Context context) {
		try {
			Datastore store = Datastore.getInstance();
			
			// select the most recently updated replied-to Selfie
			StreamSelfie item = store.findFirst(StreamSelfie.class, "isMain=?", new String[]{ "false" }, "updatedAt DESC");
			
			// No TYPE_EXTRA is set, so NoteDisplay falls back to the react title and
			// buildReactNotice for this intent. The ids go in as strings because NoteDisplay
			// parses the selfie id with Integer.parseInt.
			Intent intent = new Intent(context, NotificationService.class);

			intent.putExtra(CAPTION_EXTRA, item.getCaption());
			intent.putExtra(DISPLAY_NAME_EXTRA, item.getDisplayName(context));
			intent.putExtra(IMAGE_EXTRA, item.getImageUrl());
			intent.putExtra(SELFIE_ID_EXTRA, item.getId().toString());
			intent.putExtra(PARENT_ID_EXTRA, item.getParentId().toString());
			
			context.startService(intent);
		} catch (Datastore.ModelNotFound notFound) {
			// no replied-to Selfie available
		}
	}

	/**
	 * Async display of notifications
	 */
	private class NoteDisplay {
		/**
		 * Default for a missing TYPE_EXTRA; any other type value gets the like title and
		 * buildLikeNotice.
		 */
		private static final String REACT_TYPE = "react";

		private final Intent mIntent;
		private final Bundle mExtras;
		
		private int mSelfieId;
		private String mType;
		private String mContentTitle;
		private String mContentText;
		
		NoteDisplay(Intent intent) {
			mIntent = intent;
			mExtras = intent.getExtras();
			
    	    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(NotificationService.this);
    	    String messageType = gcm.getMessageType(intent);

    	    if (mExtras == null || mExtras.isEmpty()) {
    	    	// signal received - no content available
    	    	complete();
    	    } else {
    	    	boolean acceptNotification = false;
    	    	
    	        // Only plain messages are shown; any other GCM message type is logged and
    	        // completed without a notification.
    	        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
    	        	acceptNotification = true;
    	        }

    	        if (acceptNotification) {
    	        	buildNotification();
    	        } else {
    	        	Log.d(TAG, "Message type not handled: " + messageType);
    	        	complete();
    	        }
    	    }
		}
		
		protected void buildNotification() {
			Context context = NotificationService.this;
			Resources res = context.getResources();

			// The default covers a missing key, and the isEmpty check covers a key sent as an
			// empty string, so the title always contains a name.
			String displayName = mExtras.getString(DISPLAY_NAME_EXTRA, res.getString(R.string.display_name_empty));
			if (displayName.isEmpty()) {
				displayName = res.getString(R.string.display_name_empty);
			}

			mType = mExtras.getString(TYPE_EXTRA, REACT_TYPE);
			
			// build the content text
			if (mType.equals(REACT_TYPE)) {
				mContentTitle = String.format(res.getString(R.string.status_react_title), displayName);
			} else {
				mContentTitle = String.format(res.getString(R.string.status_like_title), displayName);
			}
			
			mContentText = mExtras.getString(CAPTION_EXTRA, "");

			// A missing id reaches parseInt as an empty string and throws, so no notification is
			// built; a value of "42" gives 42.
			mSelfieId = 0;
			try {
				mSelfieId = Integer.parseInt(mExtras.getString(SELFIE_ID_EXTRA, ""));
			} catch (NumberFormatException ex) {
				Log.d(TAG, "Couldn't parse SELFIE_ID_EXTRA", ex);
				complete();
				return;
			}

			String url = mExtras.getString(IMAGE_EXTRA);
			// Without an image URL nothing is shown, because the builder only receives the URL
			// through its build calls.
			if (url == null) {
				complete();
			} else {
				SelfieNotificationBuilder selfieNotification = new SelfieNotificationBuilder(NotificationService.this, mSelfieId, mContentTitle, mContentText);
				
				selfieNotification.setNotificationListener(new SelfieNotificationBuilder.SelfieNotificationListener() {
					@Override
					public void onSuccess(NotificationCompat.Builder notification) {
						// Every Selfie uses the same NOTIFICATION_ID, so a new notification
						// replaces the one already showing.
						mNotificationManager.notify(SelfieNotificationBuilder.NOTIFICATION_ID, notification.build());
						complete();
					}
					
					@Override
					public void onFail() {
						complete();
					}
				});

				if (mType.equals(REACT_TYPE)) {
					selfieNotification.buildReactNotice(url);
				} else {
					selfieNotification.buildLikeNotice(url);
				}
			}
		}
		
	    /**
	     * Must run exactly once per handled intent; each branch above reaches here, either
	     * directly or from a listener callback.
	     */
	    private void complete() {
	    	NotificationReceiver.completeWakefulIntent(mIntent);
	    }
	}
}
