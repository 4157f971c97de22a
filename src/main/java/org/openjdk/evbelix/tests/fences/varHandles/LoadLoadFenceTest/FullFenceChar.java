/*
 * Checks that full fences order two char fields between one writer and one reader. actor1 stores
 * 'A' to x and then to field, and actor2 reads field and then x, with a full fence between the two
 * accesses on each side. Seeing the new field with the old x is forbidden, and any value other
 * than the default char or 'A' is treated as an atomicity failure.
 */
package org.openjdk.evbelix.tests.fences.varHandles.LoadLoadFenceTest;

import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.CC_Result;

import sun.misc.Contended;

/**
 * In each outcome id, the first value is r1, read from field, and the second is r2, read from x.
 */
@EvbeLixTest
@Description("Tests VarHandle methods which take effect of load load fence.")
@Outcome(id = "\0, \0", expect = Expect.ACCEPTABLE, desc = "actor2 observe the variables before actor1 update")
@Outcome(id = "\0, A", expect = Expect.ACCEPTABLE, desc = "actor2 observe the variables after x is already updated but var hasn't yet")
@Outcome(id = "A, \0", expect = Expect.FORBIDDEN, desc = "var won't be observed to be updated before x is updated")
@Outcome(id = "A, A", expect = Expect.ACCEPTABLE, desc = "actor2 observe the variables after actor1 update completely")
@Outcome(expect = Expect.FORBIDDEN, desc = "Other values are forbidden: atomicity violation.")
@State
public class FullFenceChar {

    @Contended
    @jdk.internal.vm.annotation.Contended
    char x;

    @Contended
    @jdk.internal.vm.annotation.Contended
    char field;

    @Actor
    public void actor1() {
        x = 'A';
        // x is always written before field, with a full fence between the two writes.
        VarHandle.fullFence();
        field = 'A';
    }

    @Actor
    public void actor2(CC_Result r) {
        // Reads field before x, the reverse of actor1's write order, so seeing 'A' here but the
        // default in x would need the reads or the writes to be reordered.
        r.r1 = field;
        // The fence keeps the read of x after the read of field. A reader that sees the new field
        // must also see the new x.
        VarHandle.fullFence();
        r.r2 = x;
    }

}
