/*
 * Holds three ints seen in one run; equals and hashCode use r1 to r3 only, never evbelix_trap.
 */
package org.openjdk.evbelix.infra.results;

import java.util.Objects;

/**
 * The result of a test that observes 3 values: int, int, int.
 */
public final class III_Result {
    public int r1;
    public int r2;
    public int r3;

    /** A spare field the runners read before each actor call. */
    public int evbelix_trap;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof III_Result)) {
            return false;
        }
        III_Result that = (III_Result) o;
        return r1 == that.r1
                && r2 == that.r2
                && r3 == that.r3;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the three values, so equal results hash alike.
        return Objects.hash(r1, r2, r3);
    }

    /** The text that @Outcome ids name, such as "1, 0". */
    @Override
    public String toString() {
        // r1=1, r2=0, r3=-1 gives "1, 0, -1".
        return r1 + ", " + r2 + ", " + r3;
    }
}
