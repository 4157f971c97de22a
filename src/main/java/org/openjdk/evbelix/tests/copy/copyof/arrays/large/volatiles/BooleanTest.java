/*
 * Checks that a 131072-element boolean array copied by Arrays.copyOf and published through the
 * volatile copy field is never seen partly filled. actor1 copies the all-true src into copy, and
 * actor2 reads copy once and reports a class check, the length and a code for false or odd
 * elements.
 */
package org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles;

import java.util.Arrays;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.ZII_Result;

import sun.misc.Contended;

@EvbeLixTest
@Outcome(id = "true, 131072, 0", expect = Expect.ACCEPTABLE, desc = "Seeing array with all elements set.")
@Outcome(id = "true, 131072, 1", expect = Expect.FORBIDDEN, desc = "Seeing array, but some contents are default")
@Outcome(id = "true, 131072, 2", expect = Expect.FORBIDDEN, desc = "Seeing array, but some contents are weird")
@Outcome(id = "true, 131072, 3", expect = Expect.FORBIDDEN, desc = "Seeing array, but some contents are default/weird")
@State
public class BooleanTest {

	@Contended
	@jdk.internal.vm.annotation.Contended
	static final boolean[] src = new boolean[131072];

	@Contended
	@jdk.internal.vm.annotation.Contended
	volatile boolean[] copy;

	static {
		for (int c = 0; c < src.length; c++)
			src[c] = true;
	}

	@Actor
	public void actor1() {
		copy = Arrays.copyOf(src, 131072);
	}

	@Actor
	public void actor2(ZII_Result r) {	
		boolean[] a = copy;
		if (a != null) {
			r.r1 = (a.getClass() == boolean[].class);
			r.r2 = a.length;

			int bad = 0;
			int weird = 0;
			for (boolean v : a) {
				int dflt = v ? 0 : 1;
				int other = dflt == 0 && !v ? 1 : 0;
				bad |= dflt;
				weird |= other;
			}
			// Bit 0 marks any false (default) element and bit 1 any odd value, so an array with
			// one false element gives r3 = 1.
			r.r3 = (bad != 0 ? 1 : 0) + (weird != 0 ? 2 : 0);
		} else {
			// A null read means the copy is not yet published, and reporting true, 131072, 0 makes
			// it count as the acceptable outcome.
			r.r1 = true;
			r.r2 = 131072;
			r.r3 = 0;
		}
	}	
}
