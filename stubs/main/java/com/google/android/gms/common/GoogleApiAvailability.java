/*
 * Stand-in for Google Play services' GoogleApiAvailability. There is no Play services app here;
 * the fused location stand-in works on the platform, so it always answers SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {}

    public static GoogleApiAvailability getInstance() { return INSTANCE; }

    public int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }
}
