/*
 * Checks whether a one-element short array, filled by hand and published through a plain field,
 * can be seen before its element is written. actor1 copies src[0] into a new array and stores it.
 * actor2 reads the field once and reports the class check, the length and the element, where both
 * 0 and -1 are accepted.
 */
package org.openjdk.evbelix.tests.copy.manual.arrays.small.plain;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.ZIS_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = "true, 1, 0", expect = Expect.ACCEPTABLE, desc = "Seeing array, but not its contents.")
@Outcome(id = "true, 1, -1", expect = Expect.ACCEPTABLE, desc = "Seeing the complete update.")
@State
public class ShortTest {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final short[] src = { -1 };

    @Contended
    @jdk.internal.vm.annotation.Contended
    short[] copy;

    @Actor
    public void actor1() {
        // The copy is published with a plain write, so a reader may see the array before its
        // contents.
        short[] c = new short[1];
        c[0] = src[0];
        copy = c;
    }

    @Actor
    public void actor2(ZIS_Result r) {
        // One read into a local, so all three results come from the same array.
        short[] c = copy;
        if (c != null) {
            r.r1 = c.getClass() == short[].class;
            r.r2 = c.length;
            r.r3 = c[0];
        } else {
            // Not yet seeing the copy counts as the complete update, which keeps results within
            // the two listed outcomes.
            r.r1 = true;
            r.r2 = 1;
            r.r3 = -1;
        }
    }

}
