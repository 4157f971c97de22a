/*
 * One actor copies a 131072-element array filled with a single string literal and stores the copy
 * in a plain field. The other actor reads that field and reports the array's class, its length
 * and, in r3, whether any element was null or some other reference. The write gives no ordering
 * between the array and its contents, so seeing default null elements is acceptable, while any
 * other reference is forbidden.
 */
package org.openjdk.evbelix.tests.copy.copyof.arrays.large.plain;

import java.util.Arrays;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.ZII_Result;

import sun.misc.Contended;

/**
 * r3 encodes what the reader saw: 1 if any element is null, 2 if any is some other reference, 3
 * for both.
 */
@EvbeLixTest
@Outcome(id = "true, 131072, 0", expect = Expect.ACCEPTABLE, desc = "Seeing array with all elements set.")
@Outcome(id = "true, 131072, 1", expect = Expect.ACCEPTABLE, desc = "Seeing array, but some contents are default")
@Outcome(id = "true, 131072, 2", expect = Expect.FORBIDDEN, desc = "Seeing array, but some contents are weird")
@Outcome(id = "true, 131072, 3", expect = Expect.FORBIDDEN, desc = "Seeing array, but some contents are default/weird")
@State
public class StringTest {

    /**
     * Shared by every instance and filled once in the static initializer, so each actor1 call
     * copies the same contents.
     */
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final String[] src = new String[131072];

    static {
        for (int i = 0; i < src.length; i++) {
            src[i] = "object";
        }
    }

    @Contended
    @jdk.internal.vm.annotation.Contended
    String[] copy;

    @Actor
    public void actor1() {
        // The copy is published with a plain write, so a reader may see the array before its
        // contents.
        copy = Arrays.copyOf(src, 131072);
    }

    @Actor
    public void actor2(ZII_Result r) {
        String[] c = copy;
        if (c != null) {
            // r1 compares the exact runtime class, so an array of any other component type reads
            // false.
            r.r1 = (c.getClass() == String[].class);
            r.r2 = c.length;
            boolean defs = false;
            boolean weird = false;
            for (String v : c) {
                // Reference comparison holds because every src element is the same interned
                // literal, and the copy moves references.
                boolean isDef = (v == null);
                boolean isVal = (v == "object");
                defs |= isDef;
                weird |= (!isDef && !isVal);
            }
            // Example: if some elements are null and the rest are the literal, defs is true and
            // weird is false, giving r3 = 1 + 0 = 1.
            r.r3 = (defs ? 1 : 0) + (weird ? 2 : 0);
        } else {
            // An unpublished copy reports the same tuple as a fully set array, "true, 131072, 0".
            r.r1 = true;
            r.r2 = 131072;
            r.r3 = 0;
        }
    }

}
