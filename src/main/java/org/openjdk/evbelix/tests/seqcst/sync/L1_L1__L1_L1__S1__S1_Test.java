/*
 * Checks sequential consistency of one int field when every access holds the state object's
 * monitor. Two readers each load x1 twice, two writers store 2 and 1, and arbiter reads x1 last.
 * Each access sits in its own synchronized block, so all accesses fall into one order, and each
 * listed five-value outcome comes from some interleaving of those blocks.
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

@EvbeLixTest
@Outcome(id = {
		"2, 0, 1, 2, 1",
		"2, 1, 1, 1, 1",
		"0, 1, 0, 2, 2",
		"2, 1, 2, 2, 2",
		"0, 0, 1, 0, 1",
		"0, 0, 2, 1, 1",
		"1, 0, 1, 1, 1",
		"0, 2, 0, 1, 1",
		"0, 2, 1, 2, 1",
		"2, 2, 2, 1, 1",
		"0, 0, 1, 0, 2",
		"0, 0, 2, 1, 2",
		"1, 0, 1, 1, 2",
		"1, 0, 2, 2, 2",
		"0, 2, 1, 2, 2",
		"1, 1, 2, 1, 2",
		"0, 0, 1, 1, 1",
		"0, 0, 0, 0, 1",
		"2, 0, 2, 0, 1",
		"0, 0, 2, 2, 1",
		"1, 0, 1, 2, 1",
		"0, 2, 0, 2, 1",
		"0, 1, 2, 1, 1",
		"2, 2, 2, 2, 1",
		"2, 2, 1, 1, 1",
		"1, 1, 1, 1, 1",
		"2, 0, 2, 0, 2",
		"0, 0, 0, 0, 2",
		"0, 0, 1, 1, 2",
		"0, 0, 2, 2, 2",
		"1, 0, 1, 2, 2",
		"0, 2, 0, 2, 2",
		"0, 1, 2, 1, 2",
		"2, 2, 2, 2, 2",
		"1, 1, 1, 1, 2",
		"1, 1, 2, 2, 2",
		"2, 0, 1, 0, 1",
		"0, 0, 0, 1, 1",
		"0, 0, 1, 2, 1",
		"2, 0, 2, 1, 1",
		"0, 1, 1, 1, 1",
		"2, 2, 1, 2, 1",
		"0, 0, 0, 1, 2",
		"0, 0, 1, 2, 2",
		"2, 0, 2, 1, 2",
		"0, 1, 1, 1, 2",
		"0, 1, 2, 2, 2",
		"1, 1, 1, 2, 2",
		"0, 2, 2, 1, 1",
		"1, 2, 1, 1, 1",
		"1, 0, 2, 0, 2",
		"1, 2, 2, 2, 2",
		"0, 0, 0, 2, 1",
		"2, 0, 2, 2, 1",
		"2, 0, 1, 1, 1",
		"0, 1, 0, 1, 1",
		"2, 1, 2, 1, 1",
		"0, 0, 0, 2, 2",
		"2, 0, 2, 2, 2",
		"0, 1, 0, 1, 2",
		"0, 1, 1, 2, 2",
		"2, 1, 2, 1, 2",
		"0, 0, 2, 0, 1",
		"1, 0, 1, 0, 1",
		"0, 2, 2, 2, 1",
		"0, 2, 1, 1, 1",
		"1, 2, 1, 2, 1",
		"0, 0, 2, 0, 2",
		"1, 0, 1, 0, 2",
		"1, 0, 2, 1, 2",
		"0, 2, 2, 2, 2",
		"1, 2, 1, 2, 2"
}, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L1__L1_L1__S1__S1_Test {

	// Starts at 0 in each fresh state, and the contention annotations pad it away from
	// neighbouring data.
	@Contended
	@jdk.internal.vm.annotation.Contended
	int x1;

	@Actor
	public void actor1(IIIII_Result r) {
		// The two reads are separate blocks, so a write can land between them. Outcome 2, 0, 1, 2,
		// 1 comes from this order: actor1 reads 0, actor3 writes 2, actor2 then actor1 read 2,
		// actor4 writes 1, and actor2 and arbiter read 1.
		synchronized (this) {
			r.r2 = x1;
		}
		synchronized (this) {
			r.r4 = x1;
		}
	}

	@Actor
	public void actor2(IIIII_Result r) {
		synchronized (this) {
			r.r1 = x1;
		}
		synchronized (this) {
			r.r3 = x1;
		}
	}

	@Actor
	public void actor3() {
		synchronized (this) {
			x1 = 2;
		}
	}

	@Actor
	public void actor4() {
		synchronized (this) {
			x1 = 1;
		}
	}

	@Arbiter
	public void arbiter(IIIII_Result r) {
		synchronized (this) {
			r.r5 = x1;
		}
	}

}
