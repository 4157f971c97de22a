/*
 * Holds one outcome, a single object reference; equals, hashCode and toString use r1 alone.
 */
package org.openjdk.evbelix.infra.results;

import java.util.Objects;

/**
 * The result of a test that observes 1 value: Object.
 */
public final class L_Result {
    public Object r1;

    /** A spare field the runners read before each actor call. */
    public int evbelix_trap;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof L_Result)) {
            return false;
        }
        L_Result that = (L_Result) o;
        // Objects.equals makes two results with a null r1 equal.
        return Objects.equals(r1, that.r1);
    }

    @Override
    public int hashCode() {
        return Objects.hash(r1);
    }

    /** The text that @Outcome ids name, such as "1, 0". */
    @Override
    public String toString() {
        // String.valueOf turns a null r1 into "null" instead of throwing.
        return String.valueOf(r1);
    }
}
