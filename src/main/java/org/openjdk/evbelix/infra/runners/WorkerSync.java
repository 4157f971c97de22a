/*
 * Counts arrivals in one AtomicLong across all strides of a round, so a checkpoint is reached when
 * the count equals strides done times workers. tryStartUpdate elects one publisher per round with
 * a CAS, and postUpdate is a second, one-shot barrier over the same workers. Its counters are
 * never reset, so each instance serves one round.
 */
package org.openjdk.evbelix.infra.runners;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

/**
 * Keeps the workers of one round in step. After each stride every worker calls
 * {@link #awaitCheckpoint} with a value that grows by {@code workers} per stride, and waits there
 * until all workers have finished that stride. At the end of the round one worker publishes the
 * next WorkerSync, and all wait in {@link #postUpdate} until it is there.
 */
public final class WorkerSync {
    /** Spin-loop styles: busy spin, yield the processor, or park for a moment. */
    public static final int SPIN = 0, YIELD = 1, PARK = 2;

    /** Whether this is the last round. */
    public final boolean stopping;

    private final int workers;
    private final int spinLoopStyle;
    private final AtomicLong arrived = new AtomicLong();
    private final AtomicBoolean updateStarted = new AtomicBoolean();
    private final AtomicInteger updated = new AtomicInteger();

    public WorkerSync(boolean stopping, int workers, int spinLoopStyle) {
        this.stopping = stopping;
        this.workers = workers;
        this.spinLoopStyle = spinLoopStyle;
    }

    public void awaitCheckpoint(long value) {
        arrived.incrementAndGet();
        // With two workers the checkpoints are 2, 4, 6. After stride two each worker has added one
        // twice, so arrived reaches 4 and both leave the loop.
        while (arrived.get() < value) {
            spinWait();
        }
    }

    /** True for exactly one worker of the round: the one that publishes the next WorkerSync. */
    public boolean tryStartUpdate() {
        // The CAS lets exactly one caller win even when both arrive at once; every later call
        // returns false.
        return updateStarted.compareAndSet(false, true);
    }

    /** Waits until every worker is here; the publisher comes here only after publishing. */
    public void postUpdate() {
        updated.incrementAndGet();
        // Spins until the count reaches workers; with a worker count of 0 or 1 it passes straight
        // through.
        while (updated.get() < workers) {
            spinWait();
        }
    }

    private void spinWait() {
        switch (spinLoopStyle) {
            case SPIN:
                Thread.onSpinWait();
                break;
            case YIELD:
                Thread.yield();
                break;
            default:
                // Any style value other than SPIN or YIELD parks.
                LockSupport.parkNanos(1);
        }
    }
}
