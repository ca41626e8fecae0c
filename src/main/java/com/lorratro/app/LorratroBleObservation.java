package com.lorratro.app;

final class LorratroBleObservation {
    static final long MAX_AGE_NANOS = 5_000_000_000L;

    private LorratroBleObservation() { }

    /**
     * Accepts only strict target/window/RSSI values. A future or stale beacon timestamp
     * is rejected instead of being treated as reachable.
     */
    static boolean usable(String expected, String observed, long scanStarted, long eventTime, long now, int rssi) {
        // All times must be nanoseconds on one clock. Example: scan start 10 s and event 12 s pass
        // with now at 16.9 s, but fail with now at 17.1 s.
        return expected != null && observed != null && expected.equalsIgnoreCase(observed)
                && rssi >= -127 && rssi <= -1 && eventTime >= scanStarted
                && eventTime <= now && now - eventTime <= MAX_AGE_NANOS;
    }
}
