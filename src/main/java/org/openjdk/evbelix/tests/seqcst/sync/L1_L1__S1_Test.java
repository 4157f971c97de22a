/*
 * Two actors share one monitor: actor1 reads x1 in two separate synchronized blocks, actor2 sets
 * x1 to 1, and the arbiter records x1 into r3.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.III_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = { "0, 1, 1", "0, 0, 1", "1, 1, 1" }, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L1__S1_Test {

	@Contended
	@jdk.internal.vm.annotation.Contended
	int x1;

	@Actor
	public void actor1(III_Result r) {
		synchronized (this) {
			r.r1 = x1;
		}
		
		// A separate block lets actor2's write fall between the reads, so r1 0 with r2 1 is
		// possible, while 1 then 0 is not a listed outcome.
		synchronized (this) {
			r.r2 = x1;
		}
	}

	@Actor
	public void actor2() {
		synchronized (this) {
			x1 = 1;
		}
	}

	@Arbiter
	public void arbiter(III_Result r) {
		synchronized (this) {
			r.r3 = x1;
		}
	}

}
