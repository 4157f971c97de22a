/*
 * Three actors each write a distinct value once to their own volatile, contended field, and two of
 * them read the other fields into a six-int result. The arbiter then reads all three fields into
 * the last three slots.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIIIII_Result;

import sun.misc.Contended;

/**
 * The last three values are always 2, 1, 3, since each field is written once before the arbiter
 * reads it. Only r1, r2 and r3 vary across the accepted list.
 */
@EvbeLixTest
@Outcome(id = {"1, 0, 0, 2, 1, 3", "0, 0, 2, 2, 1, 3", "1, 3, 0, 2, 1, 3", "0, 3, 2, 2, 1, 3", "1, 0, 2, 2, 1, 3", "1, 3, 2, 2, 1, 3"}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_L2_L3__S2_L1__S3_Test {

  @jdk.internal.vm.annotation.Contended
  @Contended
  volatile int x1;

  @jdk.internal.vm.annotation.Contended
  @Contended
  volatile int x2;

  @jdk.internal.vm.annotation.Contended
  @Contended
  volatile int x3;

  @Actor
  public void actor1(IIIIII_Result r) {
    x1 = 2;
    r.r1 = x2;
    r.r2 = x3;
  }

  @Actor
  public void actor2(IIIIII_Result r) {
    x2 = 1;
    r.r3 = x1;
  }

  @Actor
  public void actor3() {
    x3 = 3;
  }

  @Arbiter
  public void arbiter(IIIIII_Result r) {
    r.r4 = x1;
    r.r5 = x2;
    r.r6 = x3;
  }

}
