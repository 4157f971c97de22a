/*
 * Holds the settings for one forked test run and sizes each round: adjustStrideCount probes a
 * ResourceEstimator with growing state counts and keeps the largest stride count that fits both
 * budgets.
 */
package org.openjdk.evbelix.infra.runners;

import java.util.concurrent.TimeUnit;

/**
 * What a runner needs to know to run one test.
 */
public class ForkedTestConfig {
    /** The states that one round may allocate, in bytes. */
    static final long MEMORY_BUDGET = 64L * 1024 * 1024;

    /** The most strides one round may take. */
    static final int MAX_STRIDE_COUNT = 64;

    /** States per stride: the workers meet at a checkpoint after each stride. */
    public int strideSize = 256;

    /** Strides per round; set by {@link #adjustStrideCount}. */
    public int strideCount = 1;

    /** How long the actors run, in milliseconds. */
    public int time = 100;

    /** One of the spin-loop styles of {@link WorkerSync}. */
    public int spinLoopStyle = WorkerSync.YIELD;

    /** Whether each actor thread is bound to its own CPU, the one {@link #localAffinityMap} gives. */
    public boolean localAffinity;

    /** The CPU of each actor thread, by actor index. */
    public int[] localAffinityMap;

    /**
     * Doubles the stride count for as long as one round of that many strides, run through the
     * estimator, stays within the memory budget and a tenth of the run time.
     */
    public void adjustStrideCount(ResourceEstimator estimator) {
        // Math.max keeps a zero time from leaving no budget; time = 100 gives 100,000,000 ns / 10
        // = 10,000,000 ns.
        long timeBudget = TimeUnit.MILLISECONDS.toNanos(Math.max(time, 1)) / 10;
        int count = 1;
        for (int next = 2; next <= MAX_STRIDE_COUNT; next *= 2) {
            long[] costs = new long[2];
            estimator.runWith(strideSize * next, costs);
            // The first count over either budget ends the search, so larger counts are never
            // tried, and a failure at 2 leaves 1.
            if (costs[0] > MEMORY_BUDGET || costs[1] > timeBudget) {
                break;
            }
            count = next;
        }
        // With strideSize = 256, if 16 strides (4,096 states) fit but 32 do not, strideCount
        // becomes 16.
        strideCount = count;
    }
}
