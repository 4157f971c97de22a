/*
 * Checks how a freshly copied array is published through a plain field. actor1 fills a new
 * one-element byte array from a static source holding -1 via System.arraycopy and stores it in
 * copy. actor2 records the array's class check, its length and its element. A 0 element means the
 * array was seen before its copied contents.
 */
package org.openjdk.evbelix.tests.copy.arraycopy.arrays.small.plain;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.ZIB_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = "true, 1, 0", expect = Expect.ACCEPTABLE, desc = "Seeing array, but not its contents."),
        @Outcome(id = "true, 1, -1", expect = Expect.ACCEPTABLE, desc = "Seeing the complete update.")
})
@State
public class ByteTest {
    @Contended
    @jdk.internal.vm.annotation.Contended
    static final byte[] src = new byte[1];

    static {
        src[0] = -1;
    }

    @Contended
    @jdk.internal.vm.annotation.Contended
    byte[] copy;

    @Actor
    public void actor1() {
        byte[] c = new byte[1];
        System.arraycopy(src, 0, c, 0, 1);
        copy = c;
    }

    @Actor
    public void actor2(ZIB_Result r) {
        byte[] c = copy;
        if (c != null) {
            r.r1 = c.getClass() == byte[].class;
            r.r2 = c.length;
            r.r3 = c[0];
        } else {
            // A null copy is reported as the complete-update outcome "true, 1, -1", so an
            // unpublished array never gets its own result.
            r.r1 = true;
            r.r2 = 1;
            r.r3 = -1;
        }
    }

}
