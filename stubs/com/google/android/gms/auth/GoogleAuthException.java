// Stand-in for Google Play services' GoogleAuthException: a failed token request.
package com.google.android.gms.auth;

/**
 * Thrown when no token can be had for an account.
 */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
