/*
 * Runs four actors against two volatile String fields, each marked @Contended, and lists which
 * (r1, r2, r3) triples are acceptable. actor1 reads x1 into r1 before writing "2" to x1 and "3" to
 * x2, while actor2, actor3 and actor4 each make one write; the arbiter then reads x1 and x2.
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
@Outcome(id = { "null, 1, 3", "4, 1, 5", "null, 2, 3", "1, 2, 3", "null, 4, 3", "4, 2, 5", "null, 1, 5", "1, 4, 3", "null, 2, 5", "1, 2, 5", "null, 4, 5", "1, 4, 5", "4, 1, 3", "4, 2, 3" }, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_S1_S2__S1__S1__S2_Test {

	@Contended @jdk.internal.vm.annotation.Contended volatile String x1;
	@Contended @jdk.internal.vm.annotation.Contended volatile String x2;

	@Actor
	public void actor1(LLL_Result r) {
		r.r1 = x1;
		x1 = "2";
		x2 = "3";
	}

	@Actor
	public void actor2() {
		x1 = "4";
	}

	@Actor
	public void actor3() {
		x1 = "1";
	}

	@Actor
	public void actor4() {
		x2 = "5";
	}

	// Fills r2 and r3 with the field values left after the actors' writes.
	@Arbiter
	public void arbiter(LLL_Result r) {
		r.r2 = x1;
		r.r3 = x2;
	}

}
