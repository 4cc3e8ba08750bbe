/*
 * Computes how many speed-test results count as done for progress reporting.
 */
package io.nekohasekai.sagernet.bg.proto;

import kotlin.ranges.RangesKt;

public final class SpeedTestRunnerKt {

    public static final int completedSpeedTestCount(int completed, int expectedResults, boolean finished) {
        if (expectedResults <= 0) {
            return 0;
        }
        // Adds one if finished, clamped to 0..expectedResults; e.g. 5 done of 5 plus finished
        // gives 5, not 6.
        return RangesKt.coerceIn(completed + (finished ? 1 : 0), 0, expectedResults);
    }
}
