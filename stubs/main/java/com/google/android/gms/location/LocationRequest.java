/*
 * Stand-in for Google Play services' LocationRequest. The fused stand-in asks the platform for
 * fixes at the interval; the platform's fused provider gives only fresh fixes and no batching, so
 * the other settings have nothing to change there.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    final long intervalMillis;

    private LocationRequest(long intervalMillis) { this.intervalMillis = intervalMillis; }

    public static final class Builder {
        private final long intervalMillis;

        public Builder(int priority, long intervalMillis) { this.intervalMillis = intervalMillis; }

        public Builder setMinUpdateIntervalMillis(long millis) { return this; }

        public Builder setMaxUpdateAgeMillis(long millis) { return this; }

        public Builder setWaitForAccurateLocation(boolean wait) { return this; }

        public LocationRequest build() { return new LocationRequest(intervalMillis); }
    }
}
