/*
 * Four actors share one monitor: actor1 reads x1 in two separate synchronized blocks, actor2
 * writes x1 then x2, and actor3 and actor4 each write x2. The arbiter records x1 and x2 into r3
 * and r4.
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
@Outcome(id = { "0, 3, 3, 2", "0, 0, 3, 1", "3, 3, 3, 1", "0, 3, 3, 1", "0, 0, 3, 4", "3, 3, 3, 4", "0, 3, 3, 4", "0, 0, 3, 2", "3, 3, 3, 2" }, expect = Expect.ACCEPTABLE, desc = "Sequential consistency.")
@State
public class L1_L1__S1_S2__S2__S2_Test {

	// Contended asks the JVM to lay each field out apart from its neighbours in memory.
	@Contended
	@jdk.internal.vm.annotation.Contended
	int x1;
	@Contended
	@jdk.internal.vm.annotation.Contended
	int x2;

	@Actor
	public void actor1(IIII_Result r) {
		synchronized (this) {
			r.r1 = x1;
		}
		
		// Separate blocks let actor2's write land between the two reads, giving for example r1 0
		// and r2 3.
		synchronized (this) {
			r.r2 = x1;
		}
	}

	@Actor
	public void actor2() {
		synchronized (this) {
			x1 = 3;
		}
		
		synchronized (this) {
			x2 = 4;
		}
	}

	@Actor
	public void actor3() {
		synchronized (this) {
			x2 = 2;
		}
	}

	@Actor
	public void actor4() {
		synchronized (this) {
			x2 = 1;
		}
	}

	@Arbiter
	public void arbiter(IIII_Result r) {
		synchronized (this) {
			r.r3 = x1;
			r.r4 = x2;
		}
	}

}
