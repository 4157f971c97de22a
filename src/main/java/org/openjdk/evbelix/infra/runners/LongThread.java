/*
 * Runs the work of internalRun on its own thread and keeps what it returned, or the Throwable it
 * threw, in fields the joining thread reads after join. result() stays 0 when the work threw, so a
 * caller that ignores throwable() sees 0.
 */
package org.openjdk.evbelix.infra.runners;

/**
 * A thread that runs an actor over many states and returns one number: the bytes it allocated.
 */
public abstract class LongThread extends Thread {
    private long result;
    private Throwable throwable;

    public LongThread(String name) {
        super(name);
    }

    @Override
    public final void run() {
        try {
            result = internalRun();
        } catch (Throwable t) {
            throwable = t;
        }
    }

    public abstract long internalRun();

    /** Drops the thread's references to states and results once it has been joined. */
    public abstract void purge();

    /** What the actor threw, or null. */
    public Throwable throwable() {
        return throwable;
    }

    public long result() {
        return result;
    }
}
