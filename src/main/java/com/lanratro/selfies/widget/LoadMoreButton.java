/*
 * Runs a load-more footer on a ListView that switches between a button and a progress bar.
 * prepareButton inflates the footer once and attaches it; a click switches to progress and calls
 * the listener's onStartLoad. Local broadcasts from Api end the load: a failure brings the button
 * back, and a completion keeps or removes the footer by the reported total before calling
 * onFinishLoad. registerReceivers and unregisterReceivers are meant to be called in pairs.
 */
package com.lanratro.selfies.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lanratro.selfies.R;
import com.lanratro.selfies.api.Api;

public class LoadMoreButton implements View.OnClickListener {

	private Context mContext = null;
	private ListView mListView = null;
	private View mLoadMoreButton = null;
	private Button mMoreButton = null;
	private ProgressBar mProgress = null;
	/**
	 * Remembers whether the last completed load reported at least 10 items, so showIfMore re-adds
	 * the footer only while more may exist.
	 */
	private boolean mShowIfMore = true;
	/**
	 * Set from the click until a broadcast calls show, blocking repeated load requests.
	 */
	private boolean mInProgress = false;
	private LoadMoreListener mListener = null;

	public interface LoadMoreListener {
		void onStartLoad();
		void onFinishLoad();
	}

	public LoadMoreButton(Context context) {
		mContext = context;
	}

	/**
	 * The footer views are created once and reused when a new list is passed; this must run before
	 * show, hide or setInProgress, which use those views.
	 */
	public void prepareButton(LayoutInflater inflater, ListView listView) {
		if (mLoadMoreButton == null) {
			mLoadMoreButton = inflater.inflate(R.layout.stream_load_more, mListView, false);
			mMoreButton = (Button) mLoadMoreButton.findViewById(R.id.button);
			mProgress = (ProgressBar) mLoadMoreButton.findViewById(R.id.progress);
			mMoreButton.setOnClickListener(this);
		}
		mListView = listView;
		show();
	}

	public void setListener(LoadMoreListener listener) {
		mListener = listener;
	}

	public void registerReceivers() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
		localBroadcastManager.registerReceiver(mStreamMoreComplete, new IntentFilter(Api.ACTION_STREAM_LOAD_MORE_COMPLETE));
		localBroadcastManager.registerReceiver(mStreamMoreFailed, new IntentFilter(Api.ACTION_STREAM_LOAD_MORE_FAILED));
		localBroadcastManager.registerReceiver(mStreamMoreLoading, new IntentFilter(Api.ACTION_STREAM_LOADING_MORE));
	}

	public void unregisterReceivers() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
		localBroadcastManager.unregisterReceiver(mStreamMoreComplete);
		localBroadcastManager.unregisterReceiver(mStreamMoreFailed);
		localBroadcastManager.unregisterReceiver(mStreamMoreLoading);
	}

	public void show() {
		// The check counts any footer on the list, so another footer already present also stops
		// this one being added.
		if (mListView.getFooterViewsCount() == 0) {
			mListView.addFooterView(mLoadMoreButton);
		}
		// Resets to the idle state: button visible, progress hidden, clicks allowed again.
		mInProgress = false;
		mMoreButton.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.INVISIBLE);
	}

	public void showIfMore() {
		if (mShowIfMore) {
			show();
		}
	}

	public void hide() {
		// Removal is tried only when the list has some footer.
		if (mListView.getFooterViewsCount() > 0) {
			mListView.removeFooterView(mLoadMoreButton);
		}
	}

	public boolean isLoadingMore() {
		return mInProgress;
	}

	public void setInProgress() {
		mInProgress = true;
		mMoreButton.setVisibility(View.INVISIBLE);
		mProgress.setVisibility(View.VISIBLE);
	}

	private BroadcastReceiver mStreamMoreLoading = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	private BroadcastReceiver mStreamMoreFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			show();
		}
	};

	private BroadcastReceiver mStreamMoreComplete = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int count = intent.getIntExtra(Api.EXTRA_STREAM_TOTAL, 0);
			// Example: a total of 7 removes the footer and turns off showIfMore, 25 keeps the
			// button; a missing extra reads as 0 and also removes it.
			if (count < 10) {
				hide();
				mShowIfMore = false;
			} else {
				show();
				mShowIfMore = true;
			}
			if (mListener != null) {
				mListener.onFinishLoad();
			}
		}
	};

	/**
	 * OnClickListener
	 */
	@Override
	public void onClick(View v) {
		// With no listener set, clicks do nothing and the button never enters the progress state.
		if (mListener != null && !isLoadingMore()) {
			setInProgress();
			mListener.onStartLoad();
		}
	}
}
