/*
 * Same publication check as the boolean case, for a byte field. actor1 copies the static source's
 * -1 into a new Data and publishes it through copy, and actor2 records the byte it reads. A null
 * read is recorded as -1, so 0 only appears when the object is seen with its field still at
 * default.
 */
package org.openjdk.evbelix.tests.copy.manual.objects.plain;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.B_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = "0",  expect = Expect.ACCEPTABLE, desc = "Seeing object, but not its contents."),
        @Outcome(id = "-1", expect = Expect.ACCEPTABLE, desc = "Seeing the complete update.")
})
@State
public class ByteTest {

    static class Data implements Cloneable {
        byte f;
    }

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final Data src = new Data();

    @Contended
    @jdk.internal.vm.annotation.Contended
    Data copy;

    static {
        src.f = -1;
    }

    @Actor
    public void actor1() {
        Data t = new Data();
        t.f = src.f;
        // Plain store that is not ordered against t.f = src.f, which is what allows the 0 outcome.
        copy = t;
    }

    @Actor
    public void actor2(B_Result r) {
        Data c = copy;

        if (c != null) {
            r.r1 = c.f;
        } else {
            // Same value as the full update, keeping "not yet published" out of the 0 outcome.
            r.r1 = -1;
        }
    }

}
