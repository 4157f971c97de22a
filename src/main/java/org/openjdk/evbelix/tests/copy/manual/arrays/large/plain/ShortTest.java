/*
 * Checks what a reader sees when a 131072-element short array, filled by hand from src, is
 * published through a plain field. actor1 allocates the array, copies every element and stores it.
 * actor2 reads the field once, scans all elements and flags defaults and other values in r3.
 * Seeing some zeros is accepted, and any other value is forbidden.
 */
package org.openjdk.evbelix.tests.copy.manual.arrays.large.plain;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.ZII_Result;

import sun.misc.Contended;

/**
 * The array is 131072 shorts long. The third result field is a bit mask: 1 means a default was
 * seen, and 2 means a value other than the default or -1 was seen.
 */
@EvbeLixTest
@Outcome(id = "true, 131072, 0", expect = Expect.ACCEPTABLE, desc = "Seeing array with all elements set.")
@Outcome(id = "true, 131072, 1", expect = Expect.ACCEPTABLE, desc = "Seeing array, but some contents are default")
@Outcome(id = "true, 131072, 2", expect = Expect.FORBIDDEN, desc = "Seeing array, but some contents are weird")
@Outcome(id = "true, 131072, 3", expect = Expect.FORBIDDEN, desc = "Seeing array, but some contents are default/weird")
@State
public class ShortTest {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final short[] src = new short[131072];

    static {
        // Fills src with -1 once, when the class loads, so a complete copy holds no zeros.
        for (int i = 0; i < src.length; i++) {
            src[i] = (short) -1;
        }
    }

    @Contended
    @jdk.internal.vm.annotation.Contended
    short[] copy;

    @Actor
    public void actor1() {
        // The copy is published with a plain write, so a reader may see the array before its
        // contents.
        short[] c = new short[131072];
        for (int i = 0; i < c.length; i++) {
            c[i] = src[i];
        }
        copy = c;
    }

    @Actor
    public void actor2(ZII_Result r) {
        // A single read into a local, so the length check and the scan cover the same array.
        short[] c = copy;
        if (c != null) {
            r.r1 = (c.getClass() == short[].class);
            r.r2 = c.length;
            boolean defs = false;
            boolean weird = false;
            // The scan covers every element instead of stopping at the first flag, so both bits
            // can be set. For example, a zero and a 5 give r3 = 1 + 2 = 3.
            for (short v : c) {
                boolean isDef = (v == 0);
                boolean isVal = (v == -1);
                defs |= isDef;
                weird |= (!isDef && !isVal);
            }
            r.r3 = (defs ? 1 : 0) + (weird ? 2 : 0);
        } else {
            // An unpublished copy reports the same tuple as a fully set array, "true, 131072, 0".
            r.r1 = true;
            r.r2 = 131072;
            r.r3 = 0;
        }
    }

}
