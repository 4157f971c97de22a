/*
 * Tallies results by their String.valueOf text as running long totals, and folds in other counters
 * by summing equal keys.
 */
package org.openjdk.evbelix.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts how often each result was seen. It keys on the result's text, a copy taken when the
 * result is recorded, since the runners clear a result right after recording it.
 */
public final class Counter<R> {
    private final Map<String, Long> counts = new HashMap<>();

    public void record(R result, long count) {
        // Equal texts add up: recording two results that print alike, with counts 2 and 3, leaves
        // 5. A null result is counted under "null".
        counts.merge(String.valueOf(result), count, Long::sum);
    }

    /** Adds another counter's counts to this one. */
    public void merge(Counter<?> other) {
        other.counts.forEach((text, count) -> counts.merge(text, count, Long::sum));
    }

    /** The count of each result, by its text. */
    public Map<String, Long> counts() {
        // Returns the live map, so a caller's edits change this counter.
        return counts;
    }
}
