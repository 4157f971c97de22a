/*
 * Checks whether a reader can see a newly published object before the store to its field. actor1
 * builds a new Data, copies the static source's true flag into it and publishes it through the
 * plain field copy. actor2 reads copy and records its flag.
 */
package org.openjdk.evbelix.tests.copy.manual.objects.plain;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.Z_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = "false", expect = Expect.ACCEPTABLE, desc = "Seeing object, but not its contents."),
        @Outcome(id = "true",  expect = Expect.ACCEPTABLE, desc = "Seeing the complete update.")
})
@State
public class BooleanTest {

    static class Data implements Cloneable {
        boolean f;
    }

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final Data src = new Data();

    @Contended
    @jdk.internal.vm.annotation.Contended
    Data copy;

    static {
        src.f = true;
    }

    @Actor
    public void actor1() {
        Data t = new Data();
        t.f = src.f;
        // Plain store with no ordering against the store to t.f, so actor2 may observe t with f
        // still at its default false.
        copy = t;
    }

    @Actor
    public void actor2(Z_Result r) {
        Data c = copy;

        if (c != null) {
            r.r1 = c.f;
        } else {
            // Not seeing the object at all is folded into "true", so "false" can only come from a
            // visible object with an unset field.
            r.r1 = true;
        }
    }

}
