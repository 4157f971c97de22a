/*
 * Holds one outcome of three object references; equality goes through Objects.equals per field,
 * and hashing and the text read the same fields, never evbelix_trap.
 */
package org.openjdk.evbelix.infra.results;

import java.util.Objects;

/**
 * The result of a test that observes 3 values: Object, Object, Object.
 */
public final class LLL_Result {
    public Object r1;
    public Object r2;
    public Object r3;

    /** A spare field the runners read before each actor call. */
    public int evbelix_trap;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LLL_Result)) {
            return false;
        }
        LLL_Result that = (LLL_Result) o;
        return Objects.equals(r1, that.r1)
                && Objects.equals(r2, that.r2)
                && Objects.equals(r3, that.r3);
    }

    @Override
    public int hashCode() {
        // Null fields hash as 0, so three nulls give ((31 + 0) * 31 + 0) * 31 + 0 = 29791.
        return Objects.hash(r1, r2, r3);
    }

    /** The text that @Outcome ids name, such as "1, 0". */
    @Override
    public String toString() {
        return r1 + ", " + r2 + ", " + r3;
    }
}
