/*
 * Checks that Counter snapshots each recorded result, so mutating the same object afterwards
 * leaves earlier tallies intact, and that merge sums the counts per key.
 */
package org.openjdk.evbelix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openjdk.evbelix.infra.results.II_Result;

class CounterTest {

    @Test
    void keepsACopyOfWhatItRecordedAndMerges() {
        Counter<II_Result> counter = new Counter<>();
        II_Result r = new II_Result();
        r.r1 = 1;
        counter.record(r, 1);
        r.r1 = 0;
        counter.record(r, 2);

        Counter<II_Result> other = new Counter<>();
        other.record(r, 3);
        counter.merge(other);
        // "0, 0" is 2 plus the merged 3, while "1, 0" keeps its 1.
        assertEquals(Map.of("1, 0", 1L, "0, 0", 5L), counter.counts());
    }
}
