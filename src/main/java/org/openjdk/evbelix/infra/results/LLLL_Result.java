/*
 * Holds one outcome of four object references, compared, hashed and printed field by field from r1
 * to r4; evbelix_trap takes no part.
 */
package org.openjdk.evbelix.infra.results;

import java.util.Objects;

/**
 * The result of a test that observes 4 values: Object, Object, Object, Object.
 */
public final class LLLL_Result {
    public Object r1;
    public Object r2;
    public Object r3;
    public Object r4;

    /** A spare field the runners read before each actor call. */
    public int evbelix_trap;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LLLL_Result)) {
            return false;
        }
        LLLL_Result that = (LLLL_Result) o;
        return Objects.equals(r1, that.r1)
                && Objects.equals(r2, that.r2)
                && Objects.equals(r3, that.r3)
                && Objects.equals(r4, that.r4);
    }

    @Override
    public int hashCode() {
        // Objects.hash takes each field's hashCode, using 0 for a null field.
        return Objects.hash(r1, r2, r3, r4);
    }

    /** The text that @Outcome ids name, such as "1, 0". */
    @Override
    public String toString() {
        // Concatenation prints a null field as "null": r1 = 1 with the rest null gives "1, null,
        // null, null".
        return r1 + ", " + r2 + ", " + r3 + ", " + r4;
    }
}
