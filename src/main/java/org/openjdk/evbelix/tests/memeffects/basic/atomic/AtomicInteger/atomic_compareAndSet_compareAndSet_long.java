/*
 * Test state pairing a plain long with an AtomicInteger guard. actor1 writes a, then CASes the
 * guard from 0 to 42; actor2 CASes it back, then reads a. Seeing the CAS succeed while a is still
 * 0 is forbidden.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicInteger;

import java.util.concurrent.atomic.AtomicInteger;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.IJ_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
        @Outcome(id = "0, 0", expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value"),
        @Outcome(id = "0, 42", expect = Expect.ACCEPTABLE, desc = "Seeing default guard, can see any value"),
        @Outcome(id = "42, 42", expect = Expect.ACCEPTABLE, desc = "Seeing set guard, seeing the updated value"),
        @Outcome(id = "42, 0", expect = Expect.FORBIDDEN, desc = "Seeing set guard, not seeing the updated value")
})
@State
public class atomic_compareAndSet_compareAndSet_long {
	// Both fields are marked contended to keep them apart in memory.
	@Contended @jdk.internal.vm.annotation.Contended final AtomicInteger g = new AtomicInteger();

	@Contended @jdk.internal.vm.annotation.Contended public  long a;

	@Actor
	public void actor1() {
		a = 42;
		g.compareAndSet(0, 42);
	}

	@Actor public void actor2(IJ_Result r) {

		// r1 is 42 only when this CAS finds 42, which means actor1's CAS came first.
		r.r1 = g.compareAndSet(42, 0) ? 42 : 0;
		r.r2 = a;
	}
}
