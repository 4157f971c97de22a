/*
 * Holds one outcome of five object references; equals, hashCode and toString each walk r1 to r5 in
 * order and leave evbelix_trap out.
 */
package org.openjdk.evbelix.infra.results;

import java.util.Objects;

/**
 * The result of a test that observes 5 values: Object, Object, Object, Object, Object.
 */
public final class LLLLL_Result {
    public Object r1;
    public Object r2;
    public Object r3;
    public Object r4;
    public Object r5;

    /** A spare field the runners read before each actor call. */
    public int evbelix_trap;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LLLLL_Result)) {
            return false;
        }
        LLLLL_Result that = (LLLLL_Result) o;
        // Each pair goes through Objects.equals, so null matches null and other values use their
        // own equals; the && chain stops at the first mismatch.
        return Objects.equals(r1, that.r1)
                && Objects.equals(r2, that.r2)
                && Objects.equals(r3, that.r3)
                && Objects.equals(r4, that.r4)
                && Objects.equals(r5, that.r5);
    }

    @Override
    public int hashCode() {
        return Objects.hash(r1, r2, r3, r4, r5);
    }

    /** The text that @Outcome ids name, such as "1, 0". */
    @Override
    public String toString() {
        return r1 + ", " + r2 + ", " + r3 + ", " + r4 + ", " + r5;
    }
}
