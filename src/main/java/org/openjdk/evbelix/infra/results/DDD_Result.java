/*
 * Holds three doubles seen in one run; equals and hashCode use r1 to r3 only, never evbelix_trap.
 */
package org.openjdk.evbelix.infra.results;

import java.util.Objects;

/**
 * The result of a test that observes 3 values: double, double, double.
 */
public final class DDD_Result {
    public double r1;
    public double r2;
    public double r3;

    /** A spare field the runners read before each actor call. */
    public int evbelix_trap;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DDD_Result)) {
            return false;
        }
        DDD_Result that = (DDD_Result) o;
        // Uses Double.compare rather than ==, so NaN equals NaN and 0.0 differs from -0.0, which
        // keeps equals in step with the boxed hash.
        return Double.compare(r1, that.r1) == 0
                && Double.compare(r2, that.r2) == 0
                && Double.compare(r3, that.r3) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(r1, r2, r3);
    }

    /** The text that @Outcome ids name, such as "1, 0". */
    @Override
    public String toString() {
        // r1=1, r2=0, r3=0.5 gives "1.0, 0.0, 0.5"; whole values print with a decimal point.
        return r1 + ", " + r2 + ", " + r3;
    }
}
