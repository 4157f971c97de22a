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
import org.openjdk.evbelix.infra.results.CC_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome.Outcomes({
		@Outcome(id = "\u0000, \u0000", expect = Expect.ACCEPTABLE, desc = "Default value for the fields. Allowed to see this: data race."),
		@Outcome(id = "\u0000, A", expect = Expect.ACCEPTABLE, desc = "Observe second read, but not first: sequential consistency."),
		@Outcome(id = "A, A", expect = Expect.ACCEPTABLE, desc = "Observers sees both read."),
		@Outcome(id = "A, \u0000", expect = Expect.FORBIDDEN, desc = "Seeing first read, but not second: coherence violation.")
})
@State
public class CharTest {



	@Contended
	@jdk.internal.vm.annotation.Contended
	static final int OFF = ByteBuffer.wrap(new byte[128]).alignmentOffset(0, 8);
	@Contended
	@jdk.internal.vm.annotation.Contended
	static final VarHandle VH = MethodHandles.byteArrayViewVarHandle(char[].class, ByteOrder.LITTLE_ENDIAN);
	@Contended
	@jdk.internal.vm.annotation.Contended
	byte[] xs = new byte[OFF + 8];

	@Actor
	public void actor1() {
		VH.setVolatile(xs, OFF, 'A');
	}

	@Actor
	public void actor2(CC_Result r) {
		r.r1 = (char) VH.getVolatile(xs, OFF);
		r.r2 = (char) VH.getVolatile(xs, OFF);
	}

}
