/*
 * The Google Play version of AppType, which ties MainActivity's lifecycle to a Google API client
 * and a Google ID token. The client is built on create, connected on start and disconnected on
 * stop. Each successful connection runs AuthTokenTask, which fetches a token off the main thread.
 * The task then either uploads a pending first selfie or refreshes or restores the user's account
 * through the API. The pending upload arrives as a local ACTION_FIRST_UPLOAD broadcast, received
 * only between start and stop. A failed connection leads to a sign-in resolution only when there
 * is a reason to sign in.
 */
package com.lanratro.selfies;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lanratro.selfies.api.Api;
import com.lanratro.selfies.gcm.NotificationUtil;
import com.lanratro.selfies.util.PreferenceUtil;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import java.io.IOException;

public class GooglePlayAppType implements AppType {

  public static final String TAG = "Selfies.GooglePlay";

  private GoogleApiClient mGoogleApiClient;
  protected Intent mFirstUploadIntent;
  /**
   * Request code of the resolution started in onConnectionFailed. onMainActivityResult uses it to
   * recognise the reply.
   */
  private static final int AUTH_REQUEST_CODE = 17;
  /**
   * Set while a resolution activity is open, so a further failure does not launch a second one. It
   * is cleared when the result arrives or when the resolution could not start.
   */
  private boolean mAuthIntentInProgress;
  /**
   * The latest token from AuthTokenTask, kept so that a first upload arriving while connected can
   * use it at once.
   */
  private String mAuthToken;
  private BroadcastReceiver mFirstUploadReceiver;

  @Override
  public void afterCreateApplication(Selfies application) {}

  @Override
  public boolean onMainActivityResult(MainActivity activity, int requestCode, int responseCode, Intent intent) {
    boolean handled = false;
    if (requestCode == AUTH_REQUEST_CODE) {
      // Whatever the user chose, the flag is cleared and the client reconnects. A successful
      // connection leads to onConnected and a new token.
      mAuthIntentInProgress = false;
      mGoogleApiClient.connect();
      handled = true;
    }
    return handled;
  }

  @Override
  public void onStopMainActivity(MainActivity activity) {
    // Unregister the receiver
    final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
    // Matches the registration in onStartMainActivity. A new receiver object replaces this field
    // on each start.
    broadcastManager.unregisterReceiver(mFirstUploadReceiver);

    if (mGoogleApiClient.isConnected()) {
      mGoogleApiClient.disconnect();
    }
  }

  @Override
  public void onDestroyMainActivity(MainActivity activity) {}

  @Override
  public void onResumeMainActivity(MainActivity activity) {
    checkPlayServices(activity);
  }

  @Override
  public void onPauseMainActivity(MainActivity activity) {}

  @Override
  public void onCreateMainActivity(MainActivity activity) {
    checkPlayServices(activity);
    buildGoogleApiClient(activity);
  }

  @Override
  public void onStartMainActivity(MainActivity activity) {
    // Register a receiver to listen for the first upload
    final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
    IntentFilter filter = new IntentFilter(FirstUploadDialogFragment.ACTION_FIRST_UPLOAD);
    // The receiver is bound to this activity, so a first upload is handled only between start and
    // stop.
    mFirstUploadReceiver = new FirstUploadReceiver(activity);
    broadcastManager.registerReceiver(mFirstUploadReceiver, filter);

    mGoogleApiClient.connect();
  }

  protected void checkPlayServices(MainActivity activity) {
    NotificationUtil.checkPlayServices(activity, new NotificationUtil.RegistrationListener() {
      @Override
      public void onReceiveRegistrationId(String newId) {
        Api.getInstance().updateGcmId(newId);
      }
    });
  }

  private void buildGoogleApiClient(MainActivity activity) {
    ConnectionListener connectionListener = new ConnectionListener(activity);

    mGoogleApiClient = new GoogleApiClient.Builder(activity)
        .addConnectionCallbacks(connectionListener)
        .addOnConnectionFailedListener(connectionListener)
        .addApi(Plus.API)
        .addScope(Plus.SCOPE_PLUS_PROFILE)
        .build();
  }

  protected boolean hasFirstUploadIntent() {
    return mFirstUploadIntent != null;
  }

  protected boolean shouldAuthorizeConnection(Context context) {
    // Sign-in is requested only when a first selfie is waiting to upload or one has already been
    // published.
    return hasFirstUploadIntent()
        || PreferenceUtil.hasPublishedFirstSelfie(context);
  }

  private class FirstUploadReceiver extends BroadcastReceiver {
    final private MainActivity mActivity;

    FirstUploadReceiver(MainActivity activity) {
      mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // Stored first. When not yet connected, or before the first token, it waits here until
      // AuthTokenTask consumes it with the token.
      mFirstUploadIntent = intent;

      // With a live connection and a cached token, the upload happens now and the stored intent is
      // cleared. Otherwise connect starts the path through onConnected and AuthTokenTask, whose
      // onPostExecute uploads the stored intent with the new token.
      if (mGoogleApiClient.isConnected() && mAuthToken != null) {
        Log.d(TAG, "Already connected");
        uploadFirstSelfie(mActivity, intent, mAuthToken);
        mFirstUploadIntent = null;
      } else {
        mGoogleApiClient.connect();
      }
    }
  }

  private class ConnectionListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private final MainActivity mActivity;

    ConnectionListener(MainActivity activity) {
      mActivity = activity;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
      new AuthTokenTask(mActivity).execute();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
      // If there is no resolution, or one is already open, the failure is left alone until the
      // next connect call.
      if (!mAuthIntentInProgress && result.hasResolution()) {
        mAuthIntentInProgress = true;
        try {
          if (shouldAuthorizeConnection(mActivity)) {
            result.startResolutionForResult(mActivity, AUTH_REQUEST_CODE);
          } else {
            // When no sign-in is wanted, the flag is reset at once. A later failure, for example
            // after a first-upload broadcast, can then still start a resolution.
            mAuthIntentInProgress = false;
          }
        } catch (IntentSender.SendIntentException e) {
          // The resolution could not be launched, so the flag is cleared and the connection is
          // retried.
          mAuthIntentInProgress = false;
          mGoogleApiClient.connect();
        }
      }
    }
  }

  class AuthTokenTask extends AsyncTask<Void, Void, String> {
      private final MainActivity mActivity;

      public AuthTokenTask(MainActivity mainActivity) {
        mActivity = mainActivity;
      }

      @Override
    protected String doInBackground(Void... voids) {
      String scope = "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";
      try {
        // This runs on a background thread because getToken blocks. The account is the one the
        // connected Plus client signed in with. Every caught failure ends in null, which
        // onPostExecute ignores.
        return GoogleAuthUtil.getToken(mActivity, Plus.AccountApi.getAccountName(mGoogleApiClient), scope);
      } catch (UserRecoverableAuthException e) {
        Log.e(TAG, "Use intent to sign in", e);
        mActivity.startActivityForResult(e.getIntent(), 256);
      }
      catch (GoogleAuthException e) {
        Log.e(TAG, "Google Auth Failure: " + e.getMessage(), e);
      }
      catch (IOException e) {
        Log.e(TAG, "Auth failed, retry", e);
      }
      return null;
    }

    @Override
    protected void onPostExecute(String token) {
      // onPostExecute runs on the main thread, the same thread the receiver and the listeners use
      // to read these fields.
      if (token != null) {
        mAuthToken = token;
        Api api = Api.getInstance();

        Log.d(TAG, "Received token");

        // Without a pending upload, the token goes to the API. It updates the authorization of an
        // existing identity, or otherwise restores the account.
        if (mFirstUploadIntent == null){
          if (PreferenceUtil.hasUserIdentity(mActivity)) {
            api.updateUserAuthorization(token);
          } else {
            api.restoreUserAccount(token);
          }
        } else {
          Log.d(TAG, "First Upload Intent: " + mFirstUploadIntent);
          uploadFirstSelfie(mActivity, mFirstUploadIntent, token);
          mFirstUploadIntent = null;
        }
      }
    }
  }

  public static void uploadFirstSelfie(MainActivity activity, Intent intent, String token) {
    Bundle extras = intent.getExtras();
    // A missing selfie id becomes -1. The display name is null when absent.
    long selfieId = extras.getLong(FirstUploadDialogFragment.SELFIE_ID_EXTRA, -1);
    CharSequence displayName = extras.getCharSequence(FirstUploadDialogFragment.DISPLAY_NAME_EXTRA);
    activity.uploadFirstSelfie(displayName, token, selfieId);
  }
}
