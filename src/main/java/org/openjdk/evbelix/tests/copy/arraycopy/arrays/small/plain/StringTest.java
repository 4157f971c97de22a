/*
 * Tests whether another thread can see a String array that System.arraycopy filled and a plain
 * field published before it sees the array's element. actor1 builds and publishes the copy. actor2
 * records the array's class, its length and its first element.
 */
package org.openjdk.evbelix.tests.copy.arraycopy.arrays.small.plain;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.ZIL_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = "true, 1, null", expect = Expect.ACCEPTABLE, desc = "Seeing array, but not its contents."),
        @Outcome(id = "true, 1, object", expect = Expect.ACCEPTABLE, desc = "Seeing the complete update."),
})
@State
public class StringTest {
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final String[] src = {"object"};

    @Contended
    @jdk.internal.vm.annotation.Contended
    String[] copy;

    @Actor
    public void actor1() {
        String[] arr = new String[1];
        System.arraycopy(src, 0, arr, 0, 1);
        copy = arr;
    }

    @Actor
    public void actor2(ZIL_Result r) {
        String[] arr = copy;
        if (arr != null) {
            r.r1 = arr.getClass() == String[].class;
            r.r2 = arr.length;
            r.r3 = arr[0];
        } else {
            r.r1 = true;
            r.r2 = 1;
            r.r3 = "object";
        }
    }
}
