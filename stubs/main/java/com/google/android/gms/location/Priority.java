/* Stand-in for Google Play services' location Priority: only the value that the app asks for. */
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {}
}
