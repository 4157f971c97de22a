/*
 * A state with two actors: actor1 stores a full copy of a 131072-element int array filled with -1
 * into a plain field, and actor2 reads that field and reports whether the class matches, the
 * length, and a code for element values. Code 0 means every element is -1, 1 means some are 0, 2
 * means some are other values, and 3 means both.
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

@EvbeLixTest
@Outcome.Outcomes({
    @Outcome(id= "true, 131072, 0", expect = Expect.ACCEPTABLE, desc = "Seeing array with all elements set."),
    @Outcome(id= "true, 131072, 1", expect = Expect.ACCEPTABLE, desc = "Seeing array, but some contents are default"),
    @Outcome(id= "true, 131072, 2", expect = Expect.FORBIDDEN, desc = "Seeing array, but some contents are weird"),
    @Outcome(id= "true, 131072, 3", expect = Expect.FORBIDDEN, desc = "Seeing array, but some contents are default/weird"),
})
@State
public class IntTest {

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final int[] src = new int[131072];

    static {
        // Filling with -1 lets 0 mark a default element and any other value mark a weird one.
        for (int i = 0; i < src.length; i++) {
            src[i] = -1;
        }
    }

    @Contended
    @jdk.internal.vm.annotation.Contended
    int[] copy;

    @Actor
    public void actor1() {
        // The field is written with no synchronization, so a reader may see the reference before
        // the contents.
        copy = Arrays.copyOf(src, src.length);
    }

    @Actor
    public void actor2(ZII_Result r) {
        // The field is read once, so all the checks use the same array.
        int[] local = copy;
        if (local != null) {
            r.r1 = (local.getClass() == int[].class);
            r.r2 = local.length;
            boolean hasWeird = false;
            boolean hasDefault = false;
            for (int i : local) {
                boolean hasDefault0 = (i == 0);
                boolean hasWeird0 = !(hasDefault0 || (i == -1));
                hasDefault |= hasDefault0;
                hasWeird |= hasWeird0;
            }
            // Example: one element 0 and the rest -1 gives r3 = 1 + 0 = 1.
            r.r3 = (hasDefault ? 1 : 0) + (hasWeird ? 2 : 0);
        } else {
            // A null field is reported as true, src.length, 0, which is the same as a fully seen
            // copy.
            r.r1 = true;
            r.r2 = src.length;
            r.r3 = 0;
        }
    }

}
