/*
 * Uploads the e-mail addresses found in the device contacts while a stored on/off preference is
 * set. The constructor reads that preference and, when it is on, starts a cursor loader. Its
 * EmailLoader callbacks hand each delivered cursor to Api.uploadEmails. setEnabled saves a change,
 * announces it in a local ACTION_STATUS broadcast carrying the new boolean, and then starts or
 * destroys the loader. Both paths use loader id 0, so the two must stay the same.
 */
package com.lanratro.selfies;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import com.lanratro.selfies.api.Api;
import com.lanratro.selfies.util.PreferenceUtil;

public class FriendSync {

  public static final String TAG = "Selfies.FriendSync";

  public static final String ACTION_STATUS = "com.lanratro.selfies.FRIEND_SYNC_STATUS";
  public static final String STATUS_EXTRA = "status";

  final Context mContext;
  final LoaderManager mLoaderManager;
  final SharedPreferences mPreferences;
  final Api mApi;

  FriendSync(Context context, LoaderManager loaderManager, Api api) {
    // The application context is kept because the CursorLoader and the LocalBroadcastManager use
    // it for as long as this object exists.
    mContext = context.getApplicationContext();
    mLoaderManager = loaderManager;
    mApi = api;

    mPreferences = PreferenceUtil.getSharedPreferences(context);

    if (isEnabled()) {
      sync();
    }
  }

  public LoaderManager getLoaderManager() {
    return mLoaderManager;
  }

  /**
   * Each row gives the contact id, its lookup key and, in Email.DATA, the address itself.
   */
  public static final String[] PROJECTION = {
    ContactsContract.Data.CONTACT_ID,
    ContactsContract.Data.LOOKUP_KEY,
    ContactsContract.CommonDataKinds.Email.DATA
  };

  // Only rows holding e-mail addresses
  public static final String SELECTION =
    ContactsContract.Data.MIMETYPE + " = '" +
      ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";

  /**
   * Callbacks for loader 0. The loader queries ContactsContract.Data with PROJECTION and SELECTION
   * and no sort order, and each result it delivers is passed whole to the API for upload.
   */
  private class EmailLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
      return new CursorLoader(mContext, ContactsContract.Data.CONTENT_URI,
          PROJECTION, SELECTION, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

      mApi.uploadEmails(cursor);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }
  }

  private void sync() {
    // initLoader with an id already in use keeps the existing loader, so calling sync again while
    // enabled does not start a second query.
    this.getLoaderManager().initLoader(0, null, new EmailLoader());
  }

  private void removeRemoteData() {
    // @TODO: Remove friends
  }

  public static final String ENABLED_PREFERENCE = "friendsync_enabled";

  public void enable() {
    setEnabled(true);
  }

  public void disable() {
    setEnabled(false);
  }

  public void setEnabled(boolean status) {
    // Nothing happens unless the status really changes. For example, setEnabled(true) while
    // already enabled sends no broadcast and does not restart the loader.
    boolean current = isEnabled();
    if (current != status) {
      // update preference
      mPreferences.edit().putBoolean(ENABLED_PREFERENCE, status).commit();

      // broadcast status
      Intent intent = new Intent(ACTION_STATUS);
      intent.putExtra(STATUS_EXTRA, status);
      LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
      manager.sendBroadcast(intent);

      if (status) {
        // start sync
        sync();
      } else {
        // stop the loader, so changed contacts are no longer uploaded
        mLoaderManager.destroyLoader(0);
        // remove remote data
        removeRemoteData();
      }
    }
  }

  public boolean isEnabled() {
    // A missing preference reads as false, so syncing stays off until enable is called.
    return mPreferences.getBoolean(ENABLED_PREFERENCE, false);
  }

  @Override
  public String toString() {
    return "FriendSync, status: " + isEnabled();
  }
}
