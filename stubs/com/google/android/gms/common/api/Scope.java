// Stand-in for Google Play services' Scope: an OAuth scope a GoogleApiClient is built with (here only
// Plus.SCOPE_PLUS_PROFILE).
package com.google.android.gms.common.api;

/**
 * An authorization scope. The stand-in client only records it.
 */
public final class Scope {
    private final String mUri;

    public Scope(String uri) {
        mUri = uri;
    }

    @Override
    public String toString() {
        return mUri;
    }
}
