/*
 * Runs three actors against two volatile String fields: actor1 reads x1 into r1 and then writes
 * "2" to x1 and "4" to x2, actor2 writes "1" to x1 and actor3 writes "3" to x2. The arbiter
 * records the final x1 and x2, and the six listed triples are those marked acceptable.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.LLL_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = { "null, 1, 3", "null, 2, 3", "1, 2, 3", "null, 1, 4", "null, 2, 4", "1, 2, 4" }, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S1_S2__S1__S2_Test {
	
	@Contended @jdk.internal.vm.annotation.Contended volatile String x1;
	@Contended @jdk.internal.vm.annotation.Contended volatile String x2;

	@Actor
	public void actor1(LLL_Result r) {
		r.r1 = x1;
		x1 = "2";
		x2 = "4";
	}

	@Actor
	public void actor2() {
		x1 = "1";
	}

	@Actor
	public void actor3() {
		x2 = "3";
	}

	@Arbiter
	public void arbiter(LLL_Result r) {
		r.r2 = x1;
		r.r3 = x2;
	}

}
