/*
 * Holds three int fields where each actor step is its own synchronized block, so steps of
 * different actors may interleave; the arbiter then reads all three fields under the same lock.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIII_Result;

import sun.misc.Contended;

/**
 * Example "0, 5, 4, 3": actor1 reads x1 before actor2 writes it, and the writes run x3=1, x2=2,
 * x2=4, x3=3.
 */
@EvbeLixTest
@Outcome(id = {"5, 5, 2, 3", "0, 5, 2, 3", "5, 5, 4, 3", "5, 5, 4, 1", "0, 5, 4, 3", "0, 5, 4, 1"},  expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S2_S3__S1__S3_S2_Test {

  @Contended @jdk.internal.vm.annotation.Contended int x1;
  @Contended @jdk.internal.vm.annotation.Contended int x2;
  @Contended @jdk.internal.vm.annotation.Contended int x3;

  @Actor
  public void actor1(IIII_Result r) {
    synchronized(this) { r.r1 = x1; }
    synchronized(this) { x2 = 2; }
    synchronized(this) { x3 = 3; }
  }

  @Actor
  public void actor2() {
    synchronized(this) { x1 = 5; }
  }

  @Actor
  public void actor3() {
    synchronized(this) { x3 = 1; }
    synchronized(this) { x2 = 4; }
  }

  @Arbiter
  public void arbiter(IIII_Result r) {
    synchronized(this) { r.r2 = x1; r.r3 = x2; r.r4 = x3; }
  }
}
