/*
 * Holds one outcome, two booleans and a char; equality, hashing and the text read r1 to r3 only.
 */
package org.openjdk.evbelix.infra.results;

import java.util.Objects;

/**
 * The result of a test that observes 3 values: boolean, boolean, char.
 */
public final class ZZC_Result {
    public boolean r1;
    public boolean r2;
    public char r3;

    /** A spare field the runners read before each actor call. */
    public int evbelix_trap;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ZZC_Result)) {
            return false;
        }
        ZZC_Result that = (ZZC_Result) o;
        // The chars compare by code unit with ==, so 'a' and 'A' differ.
        return r1 == that.r1
                && r2 == that.r2
                && r3 == that.r3;
    }

    @Override
    public int hashCode() {
        return Objects.hash(r1, r2, r3);
    }

    /** The text that @Outcome ids name, such as "1, 0". */
    @Override
    public String toString() {
        // The char prints as itself, not as its number: r3 = 'x' gives "true, true, x".
        return r1 + ", " + r2 + ", " + r3;
    }
}
