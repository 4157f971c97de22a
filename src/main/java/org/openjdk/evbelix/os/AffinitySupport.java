/*
 * Calls sched_getaffinity and sched_setaffinity from the C library through JNA on the calling
 * thread (pid 0). It uses a fixed 128-byte mask and turns any nonzero status into an
 * IllegalStateException carrying errno.
 */
package org.openjdk.evbelix.os;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * Binds the calling thread to a CPU through the C library's sched_setaffinity.
 */
public final class AffinitySupport {
    /** Bytes of a cpu_set_t: room for 1024 CPUs. */
    private static final int MASK_BYTES = 128;

    private interface CLibrary extends Library {
        /**
         * Loaded once, when CLibrary is first used.
         */
        CLibrary INSTANCE = Native.load("c", CLibrary.class);

        int sched_getaffinity(int pid, int size, byte[] mask);

        int sched_setaffinity(int pid, int size, byte[] mask);
    }

    private AffinitySupport() {
    }

    /**
     * Sets the calling thread's CPUs to the ones it already has: throws where binding does not
     * work, and changes nothing where it does.
     */
    public static void tryBind() {
        byte[] mask = new byte[MASK_BYTES];
        check(CLibrary.INSTANCE.sched_getaffinity(0, MASK_BYTES, mask), "sched_getaffinity");
        check(CLibrary.INSTANCE.sched_setaffinity(0, MASK_BYTES, mask), "sched_setaffinity");
    }

    /** Binds the calling thread to the given CPU alone. */
    public static void bind(int cpu) {
        byte[] mask = new byte[MASK_BYTES];
        // Sets byte cpu / 8, bit cpu % 8, so CPU 10 sets bit 2 of byte 1. A cpu of 1024 or more,
        // or below 0, indexes outside the mask and throws.
        mask[cpu / 8] |= (byte) (1 << (cpu % 8));
        check(CLibrary.INSTANCE.sched_setaffinity(0, MASK_BYTES, mask), "sched_setaffinity");
    }

    private static void check(int status, String call) {
        if (status != 0) {
            throw new IllegalStateException(call + " failed, errno " + Native.getLastError());
        }
    }
}
