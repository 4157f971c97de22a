/*
 * Each nested test pairs a writer that stores an all-ones value at index 0 of the shared heap
 * buffer with a reader that loads index 0 at the same width and widens it into the long r1. The
 * outer class only groups the tests with the MyState they share. Outcome 0 means the reader saw
 * none of the write, the all-ones value means it saw all of it, and any other number is a mix of
 * old and new bytes. Both actors of one test must receive the same MyState, or the reader could
 * only ever see 0.
 */
package org.openjdk.evbelix.tests.atomicity.buffers;

import java.nio.ByteBuffer;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.J_Result;

/**
 * Tests whether one absolute put and one absolute get through a heap ByteBuffer are atomic. actor1
 * writes a value with every bit set, and actor2 reads it back as a long. Buffers do not promise
 * atomic access, so a torn value is allowed, but worth seeing.
 */
public class ByteBufferAtomicityTests {

    @State
    public static class MyState {
        /**
         * The buffer starts with every byte zero, which is what makes 0 the default outcome. The
         * widest access, a long or double, covers bytes 0 to 7, so index 0 always stays inside the
         * 16 bytes. Absolute put and get leave position and limit unchanged.
         */
        final ByteBuffer b = ByteBuffer.allocate(16);
    }

    @EvbeLixTest
    @Description("Tests the atomicity of byte accesses through a heap ByteBuffer.")
    @Outcome(id = "0", expect = Expect.ACCEPTABLE, desc = "Seeing the default value: the read came before the write.")
    @Outcome(id = "-1", expect = Expect.ACCEPTABLE, desc = "Seeing the full value: the read came after the write.")
    @Outcome(expect = Expect.ACCEPTABLE_INTERESTING, desc = "Seeing a torn value: allowed, since buffers do not promise atomic access.")
    public static class ByteTest {
        @Actor
        public void actor1(MyState s, J_Result r) {
            s.b.put(0, (byte) -1);
        }

        @Actor
        public void actor2(MyState s, J_Result r) {
            // The byte is sign-extended into the long, so a stored 0xFF reads back as -1, the
            // full-value outcome.
            r.r1 = s.b.get(0);
        }
    }

    @EvbeLixTest
    @Description("Tests the atomicity of char accesses through a heap ByteBuffer.")
    @Outcome(id = "0", expect = Expect.ACCEPTABLE, desc = "Seeing the default value: the read came before the write.")
    @Outcome(id = "65535", expect = Expect.ACCEPTABLE, desc = "Seeing the full value: the read came after the write.")
    @Outcome(expect = Expect.ACCEPTABLE_INTERESTING, desc = "Seeing a torn value: allowed, since buffers do not promise atomic access.")
    public static class CharTest {
        @Actor
        public void actor1(MyState s, J_Result r) {
            // (char) -1 is 0xFFFF, stored as two bytes at indices 0 and 1.
            s.b.putChar(0, (char) -1);
        }

        @Actor
        public void actor2(MyState s, J_Result r) {
            // A char widens to long with zero extension, so the full value reads as 65535 rather
            // than -1, which is why this test's outcome id differs. Under the default big-endian
            // order, a read that saw only byte 0 would give 0xFF00, which is 65280.
            r.r1 = s.b.getChar(0);
        }
    }

    @EvbeLixTest
    @Description("Tests the atomicity of double accesses through a heap ByteBuffer.")
    @Outcome(id = "0", expect = Expect.ACCEPTABLE, desc = "Seeing the default value: the read came before the write.")
    @Outcome(id = "-1", expect = Expect.ACCEPTABLE, desc = "Seeing the full value: the read came after the write.")
    @Outcome(expect = Expect.ACCEPTABLE_INTERESTING, desc = "Seeing a torn value: allowed, since buffers do not promise atomic access.")
    public static class DoubleTest {
        @Actor
        public void actor1(MyState s, J_Result r) {
            // longBitsToDouble(-1L) gives a NaN with all 64 bits set; putDouble stores those raw
            // bits as eight bytes.
            s.b.putDouble(0, Double.longBitsToDouble(-1L));
        }

        @Actor
        public void actor2(MyState s, J_Result r) {
            // doubleToRawLongBits keeps the exact NaN pattern, while doubleToLongBits would fold
            // every NaN into one canonical value and hide a torn read. All bits set reads as -1.
            r.r1 = Double.doubleToRawLongBits(s.b.getDouble(0));
        }
    }

    @EvbeLixTest
    @Description("Tests the atomicity of float accesses through a heap ByteBuffer.")
    @Outcome(id = "0", expect = Expect.ACCEPTABLE, desc = "Seeing the default value: the read came before the write.")
    @Outcome(id = "-1", expect = Expect.ACCEPTABLE, desc = "Seeing the full value: the read came after the write.")
    @Outcome(expect = Expect.ACCEPTABLE_INTERESTING, desc = "Seeing a torn value: allowed, since buffers do not promise atomic access.")
    public static class FloatTest {
        @Actor
        public void actor1(MyState s, J_Result r) {
            // intBitsToFloat(-1) is a NaN with all 32 bits set; the raw bits go into bytes 0 to 3.
            s.b.putFloat(0, Float.intBitsToFloat(-1));
        }

        @Actor
        public void actor2(MyState s, J_Result r) {
            // The raw int bits are kept as they are and then sign-extended, so the full value
            // becomes -1.
            r.r1 = Float.floatToRawIntBits(s.b.getFloat(0));
        }
    }

    @EvbeLixTest
    @Description("Tests the atomicity of int accesses through a heap ByteBuffer.")
    @Outcome(id = "0", expect = Expect.ACCEPTABLE, desc = "Seeing the default value: the read came before the write.")
    @Outcome(id = "-1", expect = Expect.ACCEPTABLE, desc = "Seeing the full value: the read came after the write.")
    @Outcome(expect = Expect.ACCEPTABLE_INTERESTING, desc = "Seeing a torn value: allowed, since buffers do not promise atomic access.")
    public static class IntTest {
        @Actor
        public void actor1(MyState s) {
            s.b.putInt(0, -1);
        }

        @Actor
        public void actor2(MyState s, J_Result r) {
            // 0xFFFFFFFF sign-extends to -1. If only the first two bytes had landed, big-endian
            // order would give 0xFFFF0000, which is -65536, a torn outcome.
            r.r1 = s.b.getInt(0);
        }
    }

    @EvbeLixTest
    @Description("Tests the atomicity of long accesses through a heap ByteBuffer.")
    @Outcome(id = "0", expect = Expect.ACCEPTABLE, desc = "Seeing the default value: the read came before the write.")
    @Outcome(id = "-1", expect = Expect.ACCEPTABLE, desc = "Seeing the full value: the read came after the write.")
    @Outcome(expect = Expect.ACCEPTABLE_INTERESTING, desc = "Seeing a torn value: allowed, since buffers do not promise atomic access.")
    public static class LongTest {
        @Actor
        public void actor1(MyState s, J_Result r) {
            s.b.putLong(0, -1L);
        }

        @Actor
        public void actor2(MyState s, J_Result r) {
            // With all eight bytes written the long is -1; any partial mix of 0x00 and 0xFF bytes
            // gives some other number.
            r.r1 = s.b.getLong(0);
        }
    }
}
