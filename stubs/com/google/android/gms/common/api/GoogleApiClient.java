// Stand-in for Google Play services' GoogleApiClient: no real sign-in. connect() looks for an account of type
// "com.google" in the device's AccountManager and, posted to the main looper, reports onConnected when there is
// one or onConnectionFailed (a ConnectionResult without resolution) when there is none.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection to the (stand-in) Google services, bound to the first Google account on the device.
 */
public class GoogleApiClient {
    /** Account type of Google accounts in AccountManager. */
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private int mState = STATE_DISCONNECTED;
    private String mAccountName;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = new ArrayList<ConnectionCallbacks>(builder.mCallbacks);
        mFailedListeners = new ArrayList<OnConnectionFailedListener>(builder.mFailedListeners);
    }

    /**
     * Starts connecting; the result arrives later on the main looper. Does nothing while connecting or
     * connected.
     */
    public void connect() {
        if (mState != STATE_DISCONNECTED) {
            return;
        }
        mState = STATE_CONNECTING;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mState != STATE_CONNECTING) {
                    // disconnect() came first
                    return;
                }
                Account account = findGoogleAccount(mContext);
                if (account != null) {
                    mAccountName = account.name;
                    mState = STATE_CONNECTED;
                    for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mCallbacks)) {
                        callbacks.onConnected(null);
                    }
                } else {
                    mState = STATE_DISCONNECTED;
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null);
                    for (OnConnectionFailedListener listener
                            : new ArrayList<OnConnectionFailedListener>(mFailedListeners)) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void disconnect() {
        mState = STATE_DISCONNECTED;
    }

    public boolean isConnected() {
        return mState == STATE_CONNECTED;
    }

    /** The account found by the last successful connect, or null. */
    public String getAccountName() {
        return mAccountName;
    }

    /** The first account of type {@link #GOOGLE_ACCOUNT_TYPE} on the device, or null. */
    public static Account findGoogleAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    /** Told when a connection is made or suspended. */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** Told when a connection attempt fails. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Collects the client's listeners; the APIs and scopes are only recorded. */
    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();
        private final List<Object> mApisAndScopes = new ArrayList<Object>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            mApisAndScopes.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            mApisAndScopes.add(scope);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
