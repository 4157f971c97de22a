/*
 * Each nested test writes an all-ones value at element 0 of one typed view over a shared direct
 * ByteBuffer, and the reader loads element 0 of the same view and widens it into the long r1. All
 * views in MyState share the byte buffer's native memory, so element 0 of every view starts at
 * byte 0. Outcome 0 means nothing was seen, -1 means everything was, and any other value is torn.
 */
package org.openjdk.evbelix.tests.atomicity.buffers;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.J_Result;

/**
 * Tests whether one absolute put and one absolute get through a view of a direct ByteBuffer are
 * atomic. actor1 writes a value with every bit set, and actor2 reads it back as a long. Buffers do
 * not promise atomic access, so a torn value is allowed, but worth seeing.
 */
public class DirectByteBufferViewsAtomicityTests {

    @State
    public static class MyState {
        /**
         * All 16 bytes start at zero, and each view below is taken while this buffer's position is
         * 0, so every view starts at byte 0.
         */
        final ByteBuffer b = ByteBuffer.allocateDirect(16);
        /**
         * Element 0 of this view covers bytes 0 to 7; it holds 2 doubles in all.
         */
        final DoubleBuffer db = b.asDoubleBuffer();
        /**
         * 4 floats; element 0 covers bytes 0 to 3.
         */
        final FloatBuffer fb = b.asFloatBuffer();
        /**
         * 4 ints over the same bytes as the float view.
         */
        final IntBuffer ib = b.asIntBuffer();
        /**
         * 2 longs; element 0 covers the same eight bytes as element 0 of db.
         */
        final LongBuffer lb = b.asLongBuffer();
    }

    @EvbeLixTest
    @Description("Tests the atomicity of double accesses through a view of a direct ByteBuffer.")
    @Outcome(id = "0", expect = Expect.ACCEPTABLE, desc = "Seeing the default value: the read came before the write.")
    @Outcome(id = "-1", expect = Expect.ACCEPTABLE, desc = "Seeing the full value: the read came after the write.")
    @Outcome(expect = Expect.ACCEPTABLE_INTERESTING, desc = "Seeing a torn value: allowed, since buffers do not promise atomic access.")
    public static class DoubleViewTest {
        @Actor
        public void actor1(MyState s) {
            // longBitsToDouble(-1L) is a NaN with all bits set, written through the view as eight
            // raw bytes.
            s.db.put(0, Double.longBitsToDouble(-1L));
        }

        @Actor
        public void actor2(MyState s, J_Result r) {
            // doubleToRawLongBits keeps the stored NaN bits exactly, whereas doubleToLongBits
            // would fold them to one canonical NaN; the full value becomes -1.
            r.r1 = Double.doubleToRawLongBits(s.db.get(0));
        }
    }

    @EvbeLixTest
    @Description("Tests the atomicity of float accesses through a view of a direct ByteBuffer.")
    @Outcome(id = "0", expect = Expect.ACCEPTABLE, desc = "Seeing the default value: the read came before the write.")
    @Outcome(id = "-1", expect = Expect.ACCEPTABLE, desc = "Seeing the full value: the read came after the write.")
    @Outcome(expect = Expect.ACCEPTABLE_INTERESTING, desc = "Seeing a torn value: allowed, since buffers do not promise atomic access.")
    public static class FloatViewTest {
        @Actor
        public void actor1(MyState s) {
            // All 32 bits set form a NaN, written to bytes 0 to 3.
            s.fb.put(0, Float.intBitsToFloat(-1));
        }

        @Actor
        public void actor2(MyState s, J_Result r) {
            // Raw float bits are sign-extended into the long, so the full value reads as -1.
            r.r1 = Float.floatToRawIntBits(s.fb.get(0));
        }
    }

    @EvbeLixTest
    @Description("Tests the atomicity of int accesses through a view of a direct ByteBuffer.")
    @Outcome(id = "0", expect = Expect.ACCEPTABLE, desc = "Seeing the default value: the read came before the write.")
    @Outcome(id = "-1", expect = Expect.ACCEPTABLE, desc = "Seeing the full value: the read came after the write.")
    @Outcome(expect = Expect.ACCEPTABLE_INTERESTING, desc = "Seeing a torn value: allowed, since buffers do not promise atomic access.")
    public static class IntViewTest {
        @Actor
        public void actor1(MyState s) {
            s.ib.put(0, -1);
        }

        @Actor
        public void actor2(MyState s, J_Result r) {
            // 0xFFFFFFFF sign-extends to -1. A read that saw only the first two bytes, in
            // big-endian order, gives 0xFFFF0000, which is -65536.
            r.r1 = s.ib.get(0);
        }
    }

    @EvbeLixTest
    @Description("Tests the atomicity of long accesses through a view of a direct ByteBuffer.")
    @Outcome(id = "0", expect = Expect.ACCEPTABLE, desc = "Seeing the default value: the read came before the write.")
    @Outcome(id = "-1", expect = Expect.ACCEPTABLE, desc = "Seeing the full value: the read came after the write.")
    @Outcome(expect = Expect.ACCEPTABLE_INTERESTING, desc = "Seeing a torn value: allowed, since buffers do not promise atomic access.")
    public static class LongViewTest {
        @Actor
        public void actor1(MyState s) {
            s.lb.put(0, -1L);
        }

        @Actor
        public void actor2(MyState s, J_Result r) {
            // All eight bytes set give -1; any partial mix of 0x00 and 0xFF bytes lands in the
            // interesting outcome.
            r.r1 = s.lb.get(0);
        }
    }
}
