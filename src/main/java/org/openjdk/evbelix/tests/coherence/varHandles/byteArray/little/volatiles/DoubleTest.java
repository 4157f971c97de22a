/*
 * Checks read-read coherence on a double stored in a byte array: actor1 does a volatile write
 * through a little-endian double view VarHandle, and actor2 does two volatile reads of the same
 * slot into a DD_Result.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteArray.little.volatiles;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.DD_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
		// Each id lists r1 then r2, and the nonzero value matches the literal that actor1 writes.
		@Outcome(id = "0.0, 0.0", expect = Expect.ACCEPTABLE, desc = "Default value for the fields. Allowed to see this: data race."),
		@Outcome(id = "0.0, 1.39067116124321E-309", expect = Expect.ACCEPTABLE, desc = "Observe second read, but not first: sequential consistency."),
		@Outcome(id = "1.39067116124321E-309, 1.39067116124321E-309", expect = Expect.ACCEPTABLE, desc = "Observers sees both read."),
		@Outcome(id = "1.39067116124321E-309, 0.0", expect = Expect.FORBIDDEN, desc = "Seeing first read, but not second: coherence violation.")
})
@State
public class DoubleTest {



	@Contended
	@jdk.internal.vm.annotation.Contended
	static final int OFF = ByteBuffer.wrap(new byte[128]).alignmentOffset(0, 8);
	@Contended
	@jdk.internal.vm.annotation.Contended
	static final VarHandle VH = MethodHandles.byteArrayViewVarHandle(double[].class, ByteOrder.LITTLE_ENDIAN);
	// OFF + 8 bytes leaves room for one eight-byte double starting at OFF.
	@Contended
	@jdk.internal.vm.annotation.Contended
	byte[] xs = new byte[OFF + 8];

	@Actor
	public void actor1() {
		VH.setVolatile(xs, OFF, 1.39067116124321e-309);
	}

	@Actor
	public void actor2(DD_Result r) {
		// Both reads use the same offset, so a later read must not see an older value than an
		// earlier one.
		r.r1 = (double) VH.getVolatile(xs, OFF);
		r.r2 = (double) VH.getVolatile(xs, OFF);
	}

}
