/*
 * Compares location fixes by accuracy with an age penalty, and decides when a fix is precise and
 * fresh enough to stop looking.
 */
package com.lorratro.app;

final class LorratroLocationRanker {

    private LorratroLocationRanker() {
    }

    /**
     * Adds 2 m for each second of age. A 10 m fix that is 5 s old scores 20 m, and a future
     * timestamp adds nothing.
     */
    private static double effectiveAccuracy(float meters, long timestamp, long now) {
        long ageMs = Math.max(0, now - timestamp);
        return meters + (ageMs / 1000.0 * 2.0);
    }

    static boolean shouldReplace(
        float currentMeters,
        long currentTimestamp,
        float candidateMeters,
        long candidateTimestamp,
        long now
    ) {
        // A non-positive or NaN candidate accuracy never replaces the current fix. Such a current
        // fix is always replaced.
        if (candidateMeters <= 0.0f || Float.isNaN(candidateMeters)) return false;
        if (currentMeters <= 0.0f || Float.isNaN(currentMeters)) return true;
        double current = effectiveAccuracy(currentMeters, currentTimestamp, now);
        double candidate = effectiveAccuracy(candidateMeters, candidateTimestamp, now);
        // With the current fix at 20, a candidate at 18.4 replaces it. A candidate at 19 is within
        // 1.5, so it replaces only if it is newer.
        return candidate < current - 1.5 ||
            (Math.abs(candidate - current) <= 1.5 && candidateTimestamp > currentTimestamp);
    }

    static boolean preciseEnoughToFinish(
        float meters,
        long timestamp,
        long now,
        boolean cached
    ) {
        // Needs a fresh, non-cached fix with accuracy in (0, 15] m, taken within 8 s either side
        // of now.
        return !cached && meters > 0.0f && meters <= 15.0f && timestamp > 0 &&
            Math.abs(now - timestamp) <= 8_000L;
    }
}
