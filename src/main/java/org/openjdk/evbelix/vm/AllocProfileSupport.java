/*
 * Holds one shared ThreadMXBean and asks it for the calling thread's allocation total.
 */
package org.openjdk.evbelix.vm;

import java.lang.management.ManagementFactory;

import com.sun.management.ThreadMXBean;

/**
 * Reads how many bytes the calling thread has allocated, so a runner can size its strides.
 */
public final class AllocProfileSupport {
    /**
     * The com.sun.management cast is what exposes per-thread allocated bytes.
     */
    private static final ThreadMXBean THREADS = (ThreadMXBean) ManagementFactory.getThreadMXBean();

    private AllocProfileSupport() {
    }

    /** The bytes the calling thread has allocated since it started. */
    public static long getAllocatedBytes() {
        return THREADS.getCurrentThreadAllocatedBytes();
    }
}
