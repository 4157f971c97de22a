/*
 * Three actors write and read x1, x2 and x3, each inside its own synchronized (this) block, and
 * the arbiter reads all three under one lock once the actors are done.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIIII_Result;

import sun.misc.Contended;

/**
 * Only sequentially consistent outcomes are accepted; for example
 * r1=0, r2=1, r3=1, r4=0, r5=1 is not among them.
 */
@EvbeLixTest
@Outcome(id = { "3, 1, 1, 4, 3", "0, 1, 1, 4, 3", "0, 0, 1, 4, 3",
                "3, 1, 1, 2, 3", "0, 1, 1, 2, 3", "0, 0, 1, 2, 3" }, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L3_L1__S1_S2_S3__S2_Test {

  // Each field carries both Contended annotation types so that the JVM may place it on its own
  // cache line.
  @Contended
  @jdk.internal.vm.annotation.Contended
  int x3;
  @Contended
  @jdk.internal.vm.annotation.Contended
  int x1;
  @Contended
  @jdk.internal.vm.annotation.Contended
  int x2;
  @Actor
  public void actor1(IIIII_Result r) {
    // The two separate blocks let actor2 or actor3 run between the reads. If r1 is 3, the x1 = 1
    // block has already finished, so r2 is 1, as in the listed outcomes.
    synchronized (this) {
      r.r1 = x3;
    }
    synchronized (this) {
      r.r2 = x1;
    }
  }

  @Actor
  public void actor2() {
      synchronized (this) {
        x1 = 1;
      }
      synchronized (this) {
    		x2 = 2;
      }
      synchronized (this) {
    		x3 = 3;
      }
	}

	@Actor
	public void actor3() {
	    synchronized (this) {
        x2 = 4;
      }
	}
	
  // r4 ends as 4 or 2, depending on whether actor3's write to x2 came after or before actor2's.
  @Arbiter
  public void arbiter(IIIII_Result r) {
    synchronized (this) {
      r.r3 = x1;
      r.r4 = x2;
      r.r5 = x3;
    }
  }
}
