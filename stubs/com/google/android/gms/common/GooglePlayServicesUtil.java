// Stand-in for Google Play services' GooglePlayServicesUtil: the stand-in services are always available.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Play services availability check.
 */
public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {}

    /** Always {@link ConnectionResult#SUCCESS}: the stand-ins in this package are present. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
