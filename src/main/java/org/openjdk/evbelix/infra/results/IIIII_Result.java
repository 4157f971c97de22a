/*
 * Holds five ints seen in one run; equals and hashCode use r1 to r5 only, so evbelix_trap never
 * tells results apart.
 */
package org.openjdk.evbelix.infra.results;

import java.util.Objects;

/**
 * The result of a test that observes 5 values: int, int, int, int, int.
 */
public final class IIIII_Result {
    public int r1;
    public int r2;
    public int r3;
    public int r4;
    public int r5;

    /** A spare field the runners read before each actor call. */
    public int evbelix_trap;

    @Override
    public boolean equals(Object o) {
        // Null and objects of any other type are never equal.
        if (!(o instanceof IIIII_Result)) {
            return false;
        }
        IIIII_Result that = (IIIII_Result) o;
        return r1 == that.r1
                && r2 == that.r2
                && r3 == that.r3
                && r4 == that.r4
                && r5 == that.r5;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes all five values, so equal results hash alike.
        return Objects.hash(r1, r2, r3, r4, r5);
    }

    /** The text that @Outcome ids name, such as "1, 0". */
    @Override
    public String toString() {
        // r1 to r5 set to 0, 1, 0, 1, 0 give "0, 1, 0, 1, 0".
        return r1 + ", " + r2 + ", " + r3 + ", " + r4 + ", " + r5;
    }
}
