/*
 * A settings screen with an enable button and a disable button, only one of them shown at a time,
 * that switches a FriendSync taken from the host activity. onAttach requires the activity to
 * implement FriendSyncProvider. While resumed, the fragment listens for FriendSync.ACTION_STATUS
 * and redraws the buttons on every status change, so the screen follows changes made through
 * setEnabled from anywhere.
 */
package com.lanratro.selfies;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class FriendSyncFragment extends Fragment implements View.OnClickListener {

  public static final String TAG = "Selfies.FriendSync";

  private Button mEnableButton, mDisableButton;

  private FriendSync mFriendSync;

  public FriendSyncFragment() {
  }

  /**
   * The intent's extra is ignored, and the current state is read again from FriendSync.
   */
  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      updateInterface();
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.friend_sync_fragment, container, false);
    mEnableButton = (Button) view.findViewById(R.id.enable_button);
    mDisableButton = (Button) view.findViewById(R.id.disable_button);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
    manager.registerReceiver(mReceiver, new IntentFilter(FriendSync.ACTION_STATUS));

    updateInterface();

    // Listeners are attached only after the buttons match the current state, and onPause removes
    // them, so clicks are handled only while the fragment is resumed.
    mEnableButton.setOnClickListener(this);
    mDisableButton.setOnClickListener(this);
  }

  @Override
  public void onPause() {
    mEnableButton.setOnClickListener(null);
    mDisableButton.setOnClickListener(null);

    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
    manager.unregisterReceiver(mReceiver);

    super.onPause();
  }

  public interface FriendSyncProvider {
    public FriendSync getFriendSync();
  }

  @Override
  public void onAttach(Activity context) {
    super.onAttach(context);

    try {
      // An activity that does not implement the interface fails here with a ClassCastException. It
      // is rethrown below with a message that names the requirement.
      FriendSyncProvider provider = (FriendSyncProvider) context;
      setFriendSync(provider.getFriendSync());
    } catch (ClassCastException exception) {
      throw new RuntimeException(
          "Activities containing FriendSyncFragment must implement FriendSyncProvider", exception);
    }
  }

  @Override
  public void onClick(View v) {
    if (mFriendSync != null) {
      switch (v.getId()) {
        case R.id.enable_button:
          mFriendSync.enable();
          // Leave the screen shortly after enabling
          final int delay = 500; // in ms
          // The Handler uses the calling thread's looper, here the main thread, so run executes
          // there after 500 ms. isAdded covers the case where the fragment was removed during that
          // delay and has no activity.
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (isAdded()) {
                getActivity().onBackPressed();
              }
            }
          }, delay);
          break;
        case R.id.disable_button:
          mFriendSync.disable();
          break;
      }
    }
  }

  private void updateInterface() {
    // isVisible is false before the view exists. That covers the call made from setFriendSync
    // during onAttach, when both buttons are still null.
    if (isVisible()) {
      if (mFriendSync.isEnabled()) {
        mEnableButton.setVisibility(View.GONE);
        mDisableButton.setVisibility(View.VISIBLE);
      } else {
        mDisableButton.setVisibility(View.GONE);
        mEnableButton.setVisibility(View.VISIBLE);
      }
    }
  }

  public void setFriendSync(FriendSync friendSync) {
    mFriendSync = friendSync;
    updateInterface();
  }

}
