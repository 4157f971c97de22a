/*
 * Implementations add to counts rather than overwrite them, so several calls sum into one pair.
 */
package org.openjdk.evbelix.infra.runners;

/**
 * Runs a test's actors once over {@code size} fresh states and adds what that cost to
 * {@code counts}: {@code counts[0]} bytes allocated, {@code counts[1]} nanoseconds taken.
 */
public interface ResourceEstimator {
    void runWith(int size, long[] counts);
}
