/*
 * Pairs two actors on one monitor-guarded field: actor1 reads x1 twice, actor2 reads x1 and then
 * stores 1, and arbiter reads the final value.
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

@EvbeLixTest
@Outcome(id = {
		"0, 1, 0, 1",
		"0, 0, 0, 1",
		"1, 1, 0, 1"
}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L1__L1_S1_Test {

	@Contended
	@jdk.internal.vm.annotation.Contended
	int x1;

	@Actor
	public void actor1(IIII_Result r) {
		synchronized (this) {
			r.r1 = x1;
		}
		synchronized (this) {
			r.r2 = x1;
		}
	}

	@Actor
	public void actor2(IIII_Result r) {
		synchronized (this) {
			// This read comes before the actor's own store, and no other actor writes x1, so r3 is
			// 0 in every listed outcome.
			r.r3 = x1;
		}
		synchronized (this) {
			x1 = 1;
		}
	}

	@Arbiter
	public void arbiter(IIII_Result r) {
		synchronized (this) {
			r.r4 = x1;
		}
	}

}
