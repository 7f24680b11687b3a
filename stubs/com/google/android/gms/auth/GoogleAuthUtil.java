// Stand-in for Google Play services' GoogleAuthUtil: no real sign-in. getToken returns "google-token:" + the
// account name for a "com.google" account present in the device's AccountManager; the API stand-in server reads
// the Google user from that token.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;

/**
 * Token requests for Google accounts.
 */
public final class GoogleAuthUtil {
    /** Prefix of every stand-in token; the account name follows it. */
    public static final String TOKEN_PREFIX = "google-token:";

    private GoogleAuthUtil() {}

    /**
     * A token naming {@code accountName}, the same for every scope and call.
     *
     * @throws GoogleAuthException when the device has no Google account of that name
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || scope == null) {
            throw new GoogleAuthException("Account name and scope are required");
        }
        for (Account account : AccountManager.get(context).getAccountsByType(GoogleApiClient.GOOGLE_ACCOUNT_TYPE)) {
            if (accountName.equals(account.name)) {
                return TOKEN_PREFIX + accountName;
            }
        }
        throw new GoogleAuthException("Unknown account " + accountName);
    }
}
