/*
 * Defines a test state for VarHandle getAndSet on a short field. Two actors each atomically swap
 * in a value (-1 and 2) and keep the value they replaced, and the arbiter then reads what is left.
 * Since field starts at 0, one actor must see 0 and the other the first actor's value; both
 * reading 0 would mean the swaps were not atomic.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.GetAndSetTest;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.SSS_Result;

import sun.misc.Contended;

@EvbeLixTest
@Description("Tests atomicity of getAndSet.")
@Outcome.Outcomes({
  @Outcome(id = "0, -1, 2", expect = Expect.ACCEPTABLE, desc = "actor1 execute before actor2"),
  @Outcome(id = "2, 0, -1", expect = Expect.ACCEPTABLE, desc = "actor1 execute after actor2"),
  @Outcome(id = "0, 0, 2", expect = Expect.FORBIDDEN, desc = "This won't happen because getAndSet is atomic"),
  @Outcome(id = "0, 0, -1", expect = Expect.FORBIDDEN, desc = "This won't happen because getAndSet is atomic"),
})
@State
public class GetAndSetShort {
  // Contended pads the field so it does not share a cache line with other data; both the sun.misc
  // form and the jdk.internal form are given.
  @Contended
  @jdk.internal.vm.annotation.Contended
  short field;
  @Contended
  @jdk.internal.vm.annotation.Contended
  static final VarHandle vh;

  static {
    try {
      // findVarHandle throws checked exceptions, which are wrapped so that a failed lookup makes
      // class initialization fail.
      vh = MethodHandles.lookup()
        .findVarHandle(GetAndSetShort.class, "field", short.class);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Actor
  public void actor1(SSS_Result r) {
    // The short casts set the call-site argument and return types to match the short type given to
    // findVarHandle.
    r.r1 = (short) vh.getAndSet(this, (short) -1);
  }

  @Actor
  public void actor2(SSS_Result r) {
      r.r2 = (short) vh.getAndSet(this, (short) 2);
  }

  @Arbiter
  public void arbiter1(SSS_Result r) {
      r.r3 = field;
  }
}
