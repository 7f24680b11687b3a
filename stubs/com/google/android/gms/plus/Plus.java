// Stand-in for Google Play services' Plus: the API and profile scope a client is built with, and the account
// name of a connected client.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

/**
 * Entry point of the (stand-in) Plus API.
 */
public final class Plus {
    public static final Api API = new Api("plus");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("profile");

    private Plus() {}

    /** Account calls. */
    public static final class AccountApi {
        private AccountApi() {}

        /** The name of the Google account the client connected with, or null before a connection. */
        public static String getAccountName(GoogleApiClient client) {
            return client.getAccountName();
        }
    }
}
