/*
 * Accumulates a step total and an active-walking time from timestamped step events. Events come
 * either one per step or as a running cumulative count. observe must be fed increasing timestamps,
 * and reset clears all state before a new session.
 */
package com.lorratro.app;

final class LorratroStepDuration {
    private long totalSteps;
    private long previous;
    private float previousCount = -1f;
    private double seconds;
    long steps() { return totalSteps; }
    double seconds() { return seconds; }
    void reset() { totalSteps = 0; previous = 0; previousCount = -1f; seconds = 0; }
    double observe(long time, float value, boolean cumulative) {
        // Events no later than the previous one, and NaN, infinite or negative values, are dropped
        // without changing any state.
        if (time <= previous || !Float.isFinite(value) || value < 0f) return seconds;
        if (cumulative && previousCount >= 0f && value == previousCount) return seconds;
        // For a cumulative counter the first reading only sets the baseline (delta 0). A per-step
        // event always counts as one step.
        double delta = cumulative ? (previousCount < 0f ? 0 : value - previousCount) : 1;
        double elapsed = previous == 0 ? 0 : (time - previous) / 1_000_000_000d;
        // Steps count only when the delta is whole and the rate since the previous event is at
        // most 5 per second. The very first event skips the rate check.
        if (delta > 0 && delta == Math.floor(delta) && (previous == 0 || (elapsed > 0 && delta / elapsed <= 5d))) totalSteps += (long) delta;
        if (delta > 0 && delta == Math.floor(delta) && elapsed >= 0.2d && delta / elapsed <= 5d) {
            // Example: a counter going from 100 to 110 over 8 s gives 10 steps at 1.25 per second,
            // so seconds grows by min(8, 6) = 6.
            if (cumulative) seconds += Math.min(elapsed, delta * 0.6d);
            else if (elapsed <= 3d) seconds += elapsed;
        }
        previous = time;
        previousCount = value;
        return seconds;
    }
}
