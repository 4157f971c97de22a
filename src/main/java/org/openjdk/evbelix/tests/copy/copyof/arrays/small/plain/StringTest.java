/*
 * Checks whether a reader can see the array made by Arrays.copyOf through a plain field before its
 * element is there. actor1 stores a one-element copy of src, and actor2 reads the field once and
 * reports the class check, the length and element 0. Both the null element and the complete copy
 * are accepted outcomes.
 */
package org.openjdk.evbelix.tests.copy.copyof.arrays.small.plain;

import java.util.Arrays;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.ZIL_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = "true, 1, null", expect = Expect.ACCEPTABLE, desc = "Seeing array, but not its contents.")
@Outcome(id = "true, 1, object", expect = Expect.ACCEPTABLE, desc = "Seeing the complete update.")
@State
public class StringTest {

    /**
     * Shared by every state instance, and each copy takes its single element by reference.
     */
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final String[] src = { "object" };

    @Contended
    @jdk.internal.vm.annotation.Contended
    String[] copy;

    @Actor
    public void actor1() {
        // The copy is published with a plain write, so a reader may see the array before its
        // contents.
        copy = Arrays.copyOf(src, 1);
    }

    @Actor
    public void actor2(ZIL_Result r) {
        // Reading the field once into a local keeps all three results on the same array, even if
        // copy changes meanwhile.
        String[] c = copy;
        if (c != null) {
            r.r1 = c.getClass() == String[].class;
            r.r2 = c.length;
            r.r3 = c[0];
        } else {
            // Not yet seeing the copy counts as the complete update, which keeps results within
            // the two listed outcomes.
            r.r1 = true;
            r.r2 = 1;
            r.r3 = "object";
        }
    }

}
