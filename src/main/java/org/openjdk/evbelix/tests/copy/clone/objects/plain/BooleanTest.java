/*
 * Two actors race on one instance: actor1 clones a shared static source, whose field a static
 * initializer set to true, into the plain field copy, and actor2 reads copy and reports the
 * clone's boolean. A null read also reports true, so "false" can only come from a clone whose
 * reference was seen before its field value.
 */
package org.openjdk.evbelix.tests.copy.clone.objects.plain;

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
        @Outcome(id = "true", expect = Expect.ACCEPTABLE, desc = "Seeing the complete update.")
})
@State
public class BooleanTest {

    static class Data implements Cloneable {
        boolean f;

        @Override
        public Data clone() throws CloneNotSupportedException {
            // super.clone() returns Object and makes a field-by-field copy of the receiver, so the
            // clone's f starts as the source's true.
            return (BooleanTest.Data) super.clone();
        }
    }

    @Contended
    @jdk.internal.vm.annotation.Contended
    final static Data src = new Data(); // Real object, with no final fields.

    static {
        // The source is set before any actor runs, so a fully visible clone must carry true.
        src.f = true;
    }

    @Contended
    @jdk.internal.vm.annotation.Contended
    Data copy; // The copy.

    @Actor
    public void actor1() {
        try {
            // If cloning throws, copy stays null and actor2 takes its pass-through branch.
            copy = src.clone(); // Racy clone
        } catch (Exception e) {
            // ignore
        }
    }

    @Actor
    public void actor2(Z_Result r) {
        Data t = copy;
        if (t != null) {
            r.r1 = t.f; // Full-object publication, but racy clone
        } else {
            // Reporting true here keeps a missed publication indistinguishable from a complete
            // one.
            r.r1 = true; // Not read. Pass-through
        }
    }

}
