// Stand-in for Google Play services' Api: names one service a GoogleApiClient is built with (here only Plus.API).
package com.google.android.gms.common.api;

/**
 * An API a {@link GoogleApiClient} can be asked for. The stand-in client only records it.
 */
public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
