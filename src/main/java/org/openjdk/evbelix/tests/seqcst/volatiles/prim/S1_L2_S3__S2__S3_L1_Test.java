/*
 * Defines a three-actor test over three volatile ints that @Contended pads apart. actor1 writes x1
 * and x3 and reads x2, actor2 writes x2, and actor3 writes x3 and reads x1; the arbiter then
 * records the final x1, x2 and x3.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IIIII_Result;

import sun.misc.Contended;

/**
 * Tuple order is r1 to r5; for example, actor2 first, then all of actor1 (r1=1), then actor3
 * (r2=2, x3 ends at 4) gives "1, 2, 2, 1, 4".
 */
@EvbeLixTest
@Outcome(id = {"0, 0, 2, 1, 3", "1, 0, 2, 1, 3",
		       "0, 2, 2, 1, 3", "1, 2, 2, 1, 3",
		       "0, 2, 2, 1, 4", "1, 2, 2, 1, 4"
		}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class S1_L2_S3__S2__S3_L1_Test {

	@Contended
	@jdk.internal.vm.annotation.Contended
	volatile int x1;

	@Contended
	@jdk.internal.vm.annotation.Contended
	volatile int x2;

	@Contended
	@jdk.internal.vm.annotation.Contended
	volatile int x3;

	@Actor
	public void actor1(IIIII_Result r) {
			x1 = 2;
			r.r1 = x2;
			x3 = 3;
	}

	@Actor
	public void actor2() {
			x2 = 1;
	}

	@Actor
	public void actor3(IIIII_Result r) {
			x3 = 4;
			r.r2 = x1;
	}

	@Arbiter
	public void arbiter(IIIII_Result r) {
			r.r3 = x1;
			r.r4 = x2;
			r.r5 = x3;
	}
}
