/*
 * Holds state for a compareAndExchangeRelease test on element 0 of a one-element long array,
 * accessed through an array-element VarHandle. Each actor tries to swap 0 for its own value and
 * stores the witness value it saw. The arbiter then reads the final element.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.CAETest;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Arbiter;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.JJJ_Result;

import sun.misc.Contended;

@EvbeLixTest
@Description("Tests atomicity of compareAndExchange.")
@Outcome.Outcomes({  
        // If actor2 swaps first, it sees 0 and writes -2. actor1 then witnesses -2 and fails,
        // giving r1 = -2, r2 = 0, r3 = -2.
        @Outcome(id = "-2, 0, -2", expect = Expect.ACCEPTABLE, desc = "actor2 update successfully"),
        @Outcome(id = "0, -1, -1", expect = Expect.ACCEPTABLE, desc = "actor1 update successfully"),
        @Outcome(id = "0, 0, 0", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic"),
        @Outcome(id = "0, 0, -2", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic"),
        @Outcome(id = "0, 0, -1", expect = Expect.FORBIDDEN, desc = "This won't happen because compareAndExchange is atomic"), })

@State
public class CompareAndExchangeReleaseLong { 
	@Contended @jdk.internal.vm.annotation.Contended long[] array = new long[1];
	@Contended @jdk.internal.vm.annotation.Contended static final VarHandle vh;
    static {
        try {
        	// Any failure here aborts class initialisation, since vh is a static final field that
        	// must be assigned.
        	vh = MethodHandles.arrayElementVarHandle(long[].class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    
    @Actor
    public void actor1(JJJ_Result r){ 
    	r.r1 = (long)vh.compareAndExchangeRelease(array, 0, 0L, -1L);
    }
    @Actor
    public void actor2(JJJ_Result r){ 
    	r.r2 = (long)vh.compareAndExchangeRelease(array, 0, 0L, -2L);
    }
    @Arbiter
    public void arbiter1(JJJ_Result r){ 
        r.r3 =  array[0];
    }
}
