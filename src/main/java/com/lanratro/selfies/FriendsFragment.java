/*
 * A stream of friends' selfies built on StreamFragment, with an invite button, an options menu and
 * a one-time jump to the friend-sync settings. The inner Provider names the stream "friends" and
 * builds Volley requests of two kinds. A refresh may ask for updates only and is parsed by
 * StreamReloadParser. A page of older items is anchored on an id and parsed by StreamParser. On
 * the first resume where the stored flag shows the sync screen has not been seen, the main content
 * is replaced by FriendSyncFragment.
 */
package com.lanratro.selfies;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.lanratro.selfies.api.FriendStreamRequest;
import com.lanratro.selfies.api.StreamParser;
import com.lanratro.selfies.api.StreamReloadParser;
import com.lanratro.selfies.api.StreamResult;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.util.PreferenceUtil;

import java.util.Map;

public class FriendsFragment extends StreamFragment<FriendsFragment.Provider>{

  @Override
  public Provider buildStreamProvider(Datastore datastore) {
    return new Provider(datastore);
  }

  public class Provider extends StreamFragment.Provider {

    Provider(Datastore datastore) {
      super(datastore);
    }

    @Override
    public String getId() {
      return "friends";
    }

    @Override
    public String getTitle(Context context) {
      return context.getString(R.string.actionbar_title_friends);
    }

    @Override
    public Request<?> buildRefreshRequest(boolean updatesOnly, Response.Listener<StreamResult> successListener, Response.ErrorListener errorListener) {
      // The parser gets the same updatesOnly flag that built the parameters, so it reads the reply
      // the way the request asked for it.
      Map<String, String> params = buildRefreshParams(updatesOnly);
      StreamReloadParser streamReloadParser = new StreamReloadParser(updatesOnly, mDatastore, this);
      return new FriendStreamRequest(URL, params, streamReloadParser, successListener, errorListener);
    }

    @Override
    public Request<?> buildMoreRequest(Long anchorId, Response.Listener<StreamResult> successListener, Response.ErrorListener errorListener) {
      Map<String, String> params = buildMoreParams(anchorId);
      // anchorId sets where the next page begins. Unlike a refresh, the result goes through the
      // plain StreamParser.
      return new FriendStreamRequest(URL, params, new StreamParser(mDatastore, this), successListener, errorListener);
    }

    public static final String URL = "https://api.photoapp.example/v1/friend-stream";

    @Override
    public void buildStreamUrl(Map<String, String> params) {
    }
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup root, Bundle bundle) {
    return inflater.inflate(R.layout.stream_friends_list, root, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    View inviteButton = view.findViewById(R.id.invite_button);
    inviteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openInvitation();
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Example: on first use the flag is unset, so the sync screen opens. displaySyncSettings sets
    // the flag, so coming back to this fragment does not open the screen again.
    if (!PreferenceUtil.hasSeenFriendSync(getActivity())) {
      displaySyncSettings();
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.friendsync_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // An unknown item id returns false, so other handlers can still take it.
    boolean handled = true;

    switch (item.getItemId()) {
      default:
        handled = false;
        break;
      case R.id.settings:
        displaySyncSettings();
        break;
      case R.id.invite:
        openInvitation();
        break;
    }
    return handled;
  }

  private void openInvitation() {
    // A mailto URI with an empty address leaves the recipient to the user. The subject and body go
    // in as query parameters.
    Uri uri = Uri.fromParts("mailto", "", "")
        .buildUpon()
        .appendQueryParameter("subject", getString(R.string.invite_subject))
        .appendQueryParameter("body", getString(R.string.invite_text))
        .build();
    if (uri == null) {
      Log.d(TAG, "Invalid uri");
      return;
    }
    Intent send = new Intent(Intent.ACTION_SENDTO);
    send.setData(uri);

    startActivity(send);
  }


  protected void displaySyncSettings() {
    // Without an attached activity there is no fragment manager to commit to, so nothing is done.
    if (this.isAdded()) {
      Activity activity = this.getActivity();

      PreferenceUtil.setHasSeenFriendSync(this.getActivity());
      // The transaction is on the back stack, so Back, including the delayed Back that
      // FriendSyncFragment issues after enabling, returns to this stream.
      activity.getFragmentManager().beginTransaction()
          .replace(R.id.content, new FriendSyncFragment())
          .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
          .addToBackStack(null)
          .commit();
    }
  }
}
