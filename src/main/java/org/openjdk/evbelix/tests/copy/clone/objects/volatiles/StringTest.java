/*
 * Checks the same clone-and-publish pattern, but through a volatile field. actor1 clones a shared
 * source whose field is preset and stores the clone with a volatile write. actor2 reads it and
 * reports the copied string. A reader that sees the clone must also see its copied field, so
 * "null" is forbidden.
 */
package org.openjdk.evbelix.tests.copy.clone.objects.volatiles;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.L_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = "null", expect = Expect.FORBIDDEN, desc = "Seeing object, but not its contents.")
@Outcome(id = "object", expect = Expect.ACCEPTABLE, desc = "Seeing the complete update.")
@State
public class StringTest {

    static class Data implements Cloneable {
        String f;

        @Override
        public Data clone() throws CloneNotSupportedException {
            return (StringTest.Data) super.clone();
        }
    }

    @Contended
    @jdk.internal.vm.annotation.Contended
    static final Data src = new Data();

    static {
        // The source field holds "object", so a copy that still reads null was seen before its
        // field store.
        src.f = "object";
    }

    @Contended
    @jdk.internal.vm.annotation.Contended
    volatile Data copy;

    @Actor
    public void actor1() {
        try {
            // The volatile store comes after clone() returns, so the field copy is ordered before
            // the clone is published.
            copy = src.clone();
        } catch (Exception e) {
            // ignore
        }
    }

    @Actor
    public void actor2(L_Result r) {
        // A single volatile read. If it returns the clone, the field copy made before the volatile
        // store is visible.
        Data c = copy;
        // A null copy counts as "object", so only a visible copy with a null field gives "null".
        if (c != null) {
            r.r1 = c.f;
        } else {
            r.r1 = "object";
        }
    }

}
