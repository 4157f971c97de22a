/*
 * Holds one outcome of two object references, matched with Objects.equals and hashed and printed
 * from r1 and r2 alone; evbelix_trap is left out of all three.
 */
package org.openjdk.evbelix.infra.results;

import java.util.Objects;

/**
 * The result of a test that observes 2 values: Object, Object.
 */
public final class LL_Result {
    public Object r1;
    public Object r2;

    /** A spare field the runners read before each actor call. */
    public int evbelix_trap;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LL_Result)) {
            return false;
        }
        LL_Result that = (LL_Result) o;
        return Objects.equals(r1, that.r1)
                && Objects.equals(r2, that.r2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(r1, r2);
    }

    /** The text that @Outcome ids name, such as "1, 0". */
    @Override
    public String toString() {
        // With r1 = null and r2 = "x" the text is "null, x".
        return r1 + ", " + r2;
    }
}
