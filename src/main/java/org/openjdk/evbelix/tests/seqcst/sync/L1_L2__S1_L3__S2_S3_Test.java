/*
 * Three actors and an arbiter share one instance, and every access to x1, x2 and x3 sits in its
 * own synchronized (this) block, so each single read or write is a separate critical section. The
 * arbiter reads the final values.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIIIII_Result;

import sun.misc.Contended;

/**
 * Each listed id gives the six result slots in order. The last three are always 1, 2, 3, because
 * each field is written exactly once before the arbiter runs.
 */
@EvbeLixTest
@Outcome(id = {"3, 1, 0, 1, 2, 3", "3, 0, 0, 1, 2, 3", "0, 1, 0, 1, 2, 3", "0, 0, 0, 1, 2, 3",
               "3, 1, 2, 1, 2, 3", "3, 0, 2, 1, 2, 3", "0, 1, 2, 1, 2, 3", "0, 0, 2, 1, 2, 3" }, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L2__S1_L3__S2_S3_Test {

  // Both contended annotations ask for padding around each field, so the three fields sit apart in
  // memory.
  @Contended @jdk.internal.vm.annotation.Contended int x1;
  @Contended @jdk.internal.vm.annotation.Contended int x2;
  @Contended @jdk.internal.vm.annotation.Contended int x3;

  @Actor
  public void actor1(IIIIII_Result r) {
    synchronized (this) {
      r.r2 = x1;
    }

    synchronized (this) {
      r.r3 = x2;
    }
  }

  @Actor
  public void actor2(IIIIII_Result r) {
    synchronized (this) {
      x1 = 1;
    }

    synchronized (this) {
      r.r1 = x3;
    }
  }

  @Actor
  public void actor3() {
    synchronized (this) {
      x2 = 2;
    }

    synchronized (this) {
      x3 = 3;
    }
  }

  @Arbiter
  public void arbiter(IIIIII_Result r) {
    synchronized (this) {
      r.r4 = x1;
      r.r5 = x2;
      r.r6 = x3;
    }
  }

}
