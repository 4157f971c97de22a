/*
 * Runs internalRun on its own thread and keeps either the Counter it returns or what it throws,
 * for reading after the thread is joined.
 */
package org.openjdk.evbelix.infra.runners;

import org.openjdk.evbelix.util.Counter;

/**
 * A worker that runs one actor over many states and returns the counts of what it saw.
 */
public abstract class CounterThread<R> extends Thread {
    private Counter<R> result;
    private Throwable throwable;

    public CounterThread(String name) {
        super(name);
    }

    @Override
    public final void run() {
        try {
            // Any Throwable is caught, so on failure result stays null and throwable holds the
            // cause.
            result = internalRun();
        } catch (Throwable t) {
            throwable = t;
        }
    }

    public abstract Counter<R> internalRun();

    /** Drops the thread's references to states and results once it has been joined. */
    public abstract void purge();

    /** What the actor threw, or null. */
    public Throwable throwable() {
        return throwable;
    }

    public Counter<R> result() {
        return result;
    }
}
