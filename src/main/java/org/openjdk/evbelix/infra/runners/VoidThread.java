/*
 * Runs internalRun on its own thread and keeps any Throwable for the joining thread, which checks
 * throwable() after join and then calls purge.
 */
package org.openjdk.evbelix.infra.runners;

/**
 * A thread that runs an actor once, for the sanity check.
 */
public abstract class VoidThread extends Thread {
    private Throwable throwable;

    public VoidThread(String name) {
        super(name);
    }

    @Override
    public final void run() {
        try {
            internalRun();
        } catch (Throwable t) {
            // Errors as well as exceptions are kept here and are not let out of run.
            throwable = t;
        }
    }

    public abstract void internalRun();

    /** Drops the thread's references to states and results once it has been joined. */
    public abstract void purge();

    /** What the actor threw, or null. */
    public Throwable throwable() {
        return throwable;
    }
}
