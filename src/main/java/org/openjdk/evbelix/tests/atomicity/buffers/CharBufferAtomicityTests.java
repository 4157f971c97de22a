/*
 * A writer stores an all-ones char at index 0 of a shared heap CharBuffer, and a reader loads
 * index 0 and widens it into the long r1. Outcome 0 means the write was not seen, 65535 means it
 * was seen in full, and anything else is a torn value.
 */
package org.openjdk.evbelix.tests.atomicity.buffers;

import java.nio.CharBuffer;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.J_Result;

/**
 * Tests whether one absolute put and one absolute get through a heap CharBuffer are atomic. actor1
 * writes a value with every bit set, and actor2 reads it back as a long. Buffers do not promise
 * atomic access, so a torn value is allowed, but worth seeing.
 */
public class CharBufferAtomicityTests {

    @State
    public static class MyState {
        /**
         * Sixteen chars, all starting at zero; index counts chars, so index 0 is one 16-bit
         * element.
         */
        final CharBuffer b = CharBuffer.allocate(16);
    }

    @EvbeLixTest
    @Description("Tests the atomicity of char accesses through a heap CharBuffer.")
    @Outcome(id = "0", expect = Expect.ACCEPTABLE, desc = "Seeing the default value: the read came before the write.")
    @Outcome(id = "65535", expect = Expect.ACCEPTABLE, desc = "Seeing the full value: the read came after the write.")
    @Outcome(expect = Expect.ACCEPTABLE_INTERESTING, desc = "Seeing a torn value: allowed, since buffers do not promise atomic access.")
    public static class CharTest {
        @Actor
        public void actor1(MyState s) {
            s.b.put(0, (char) -1);
        }

        @Actor
        public void actor2(MyState s, J_Result r) {
            // A char widens to long without sign extension, so (char) -1, which is 0xFFFF, reads
            // back as 65535 and not -1.
            r.r1 = s.b.get(0);
        }
    }
}
