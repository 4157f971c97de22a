/*
 * Base of a generated runner for one test. sanityCheck runs first, then internalRun starts the
 * actor threads and returns them while they are still running. The config is fixed at
 * construction. control carries the stop signal from the runner thread to its workers, which read
 * it only when a new WorkerSync is built.
 */
package org.openjdk.evbelix.infra.runners;

import java.util.ArrayList;

import org.openjdk.evbelix.util.Counter;

/**
 * Runs one test: each runner starts the test's actors in their own threads over arrays of states,
 * and counts what each actor saw.
 *
 * @param <R> the test's result type
 */
public abstract class Runner<R> {
    protected final ForkedTestConfig config;
    /**
     * One Control per runner, so every worker watches the same flag.
     */
    protected final Control control = new Control();

    public Runner(ForkedTestConfig config) {
        this.config = config;
    }

    /**
     * Runs every actor once, so an actor that throws fails the test before the real run, and sizes
     * the strides through {@link ForkedTestConfig#adjustStrideCount}.
     */
    public abstract void sanityCheck(Counter<R> counter) throws Throwable;

    /**
     * Starts the actor threads, lets them run for {@code config.time} ms and asks them to stop;
     * the caller joins the threads and merges their counters.
     */
    public abstract ArrayList<CounterThread<R>> internalRun();

    /** What the runner tells its workers while they run. */
    public static final class Control {
        /** Set when the run is over; workers see it in the next WorkerSync they build. */
        public volatile boolean stopping;
    }
}
