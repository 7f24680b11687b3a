/*
 * Shows or hides a network-error panel inflated lazily from a ViewStub, with a retry button and an
 * optional pending-upload count. show and hide both inflate the panel on first use, set its
 * visibility and alpha, then call the listener, so setListener must come before either. Retry
 * hides the panel and asks Api to reload the stream for the given provider.
 */
package com.lanratro.selfies.widget;

import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.lanratro.selfies.R;
import com.lanratro.selfies.api.Api;
import com.lanratro.selfies.stream.StreamProvider;

public class NetworkFailed implements View.OnClickListener {

	public interface NetworkFailedListener {
		void onNetworkFail();
		void onNetworkRestored();
	}

	private View mNetworkFailedView = null;
	private ViewStub mNetworkErrorStub;
	private NetworkFailedListener mListener;
	private Button mRetryButton;
	private final StreamProvider mStreamProvider;
	private TextView mPendingUploads;

	public NetworkFailed(ViewStub stub, StreamProvider provider) {
		mNetworkErrorStub = stub;
		mStreamProvider = provider;
	}

	public void setListener(NetworkFailedListener listener) {
		mListener = listener;
	}

	public void show(int pendingUploadCount) {
		// create network failed view if needed
		if (mNetworkFailedView == null) {
			// A ViewStub can inflate only once, so the inflated panel is kept and reused
			// afterwards.
			mNetworkFailedView = mNetworkErrorStub.inflate();
			mPendingUploads = (TextView) mNetworkFailedView.findViewById(R.id.pending_uploads);
			mPendingUploads.setVisibility(View.INVISIBLE);

			mRetryButton = (Button) mNetworkFailedView.findViewById(R.id.network_error_retry_button);
			mRetryButton.setOnClickListener(this);
		}
		// Example: 3 pending gives "Pending selfies: 3", the upload-retry label and a visible
		// count; 0 gives the refresh label and hides the count.
		if (pendingUploadCount > 0) {
			mPendingUploads.setText(String.format("Pending selfies: %d", pendingUploadCount));
			mRetryButton.setText(R.string.retry_upload);
		} else {
			mRetryButton.setText(R.string.retry_refresh);
		}
		int visibility = pendingUploadCount == 0 ? View.INVISIBLE : View.VISIBLE;
		mPendingUploads.setVisibility(visibility);
		mNetworkFailedView.setVisibility(View.VISIBLE);
		// Alpha is restored because hide sets it to 0, and both visibility and alpha must change
		// for the panel to appear.
		mNetworkFailedView.setAlpha(1);
		mListener.onNetworkFail();
	}

	public void hide() {
		if (mNetworkFailedView == null) {
			// hide also inflates, so it can set the hidden state and notify the listener even
			// before any show.
			mNetworkFailedView = mNetworkErrorStub.inflate();
			mPendingUploads = (TextView) mNetworkFailedView.findViewById(R.id.pending_uploads);
			mPendingUploads.setVisibility(View.INVISIBLE);

			mRetryButton = (Button) mNetworkFailedView.findViewById(R.id.network_error_retry_button);
			mRetryButton.setOnClickListener(this);
		}
		mNetworkFailedView.setVisibility(View.GONE);
		mNetworkFailedView.setAlpha(0);
		mListener.onNetworkRestored();
	}

	public boolean isVisible() {
		// False until the panel has been inflated.
		return (mNetworkFailedView != null && mNetworkFailedView.getVisibility() == View.VISIBLE);
	}

	/**
	 * OnClickListener
	 */
	@Override
	public void onClick(View v) {
		// Hiding first means onNetworkRestored fires before the reload is requested.
		hide();
		Api.getInstance().reloadStream(mStreamProvider);
	}
}
