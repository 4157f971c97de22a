/*
 * Drives the atomic_compareAndSet_compareAndSet_double state class with two actor threads and
 * counts the ID_Result outcomes. sanityCheck first runs each actor once on one object, then hands
 * a TestResourceEstimator to the config so that trial sizes can set the stride count. internalRun
 * fills shared arrays of states and results, starts one CounterThread per actor, sleeps for the
 * configured time and raises control.stopping. Each worker runs its actor over every slot stride
 * by stride, meeting the other worker at WorkerSync checkpoints. After each round it records and
 * re-initializes its own half of the slots, until a round's WorkerSync says stopping.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicInteger;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ID_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Index c of the state array and index c of the result array belong to the same trial in every
 * phase.
 */
public final class atomic_compareAndSet_compareAndSet_double_evbelix extends Runner<ID_Result> {

/**
 * Shared by both workers and replaced once per round; volatile so that the object installed by one
 * worker is seen by the other when it starts its next round.
 */
volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

public atomic_compareAndSet_compareAndSet_double_evbelix(ForkedTestConfig config) {
    super(config);
}

@Override
public void sanityCheck(final org.openjdk.evbelix.util.Counter<ID_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
}

// ----------------- API (single-run)
private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicInteger.atomic_compareAndSet_compareAndSet_double t;
    atomic_compareAndSet_compareAndSet_double s;
    ID_Result r;
    public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicInteger.atomic_compareAndSet_compareAndSet_double t, atomic_compareAndSet_compareAndSet_double s, ID_Result r) {
        super("EvbelixThread_APICheck_actor1");
        this.t = t;
        this.s = s;
        this.r = r;
    }
    @Override
    public void internalRun() {
        // actor1 takes no result object; only actor2 writes into r.
        s.actor1();
    }
    @Override
    public void purge() {
        // The references are dropped after the run so the state and result can be collected while
        // the thread object is still referenced.
        t = null;
        s = null;
        r = null;
    }
}

private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicInteger.atomic_compareAndSet_compareAndSet_double t;
    atomic_compareAndSet_compareAndSet_double s;
    ID_Result r;
    public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicInteger.atomic_compareAndSet_compareAndSet_double t, atomic_compareAndSet_compareAndSet_double s, ID_Result r) {
        super("EvbelixThread_APICheck_actor2");
        this.t = t;
        this.s = s;
        this.r = r;
    }
    @Override
    public void internalRun() {
        s.actor2(r);
    }
    @Override
    public void purge() {
        t = null;
        s = null;
        r = null;
    }
}

/**
 * Runs a single trial on one fresh state, with one thread per actor sharing the same ID_Result.
 */
private void evbelix_sanityCheck_API(Counter<ID_Result> counter) throws Throwable {
    org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicInteger.atomic_compareAndSet_compareAndSet_double t = null;
    final atomic_compareAndSet_compareAndSet_double s = new atomic_compareAndSet_compareAndSet_double();
    final ID_Result r = new ID_Result();
    VoidThread thr1 = new EvbelixThread_APICheck_actor1(t, s, r);
    VoidThread thr2 = new EvbelixThread_APICheck_actor2(t, s, r);
    // Both actors start before either is joined, so they can run concurrently. A throwable from
    // either thread is rethrown before the result is counted.
    thr1.start();
    thr2.start();
    thr1.join();
    if (thr1.throwable() != null) {
        throw thr1.throwable();
    }
    thr1.purge();
    // Reached only when actor1 finished without a throwable; a throwable from actor1 leaves the
    // method before thr2 is joined.
    thr2.join();
    if (thr2.throwable() != null) {
        throw thr2.throwable();
    }
    thr2.purge();
    // The single combined result is counted once, after both actors have finished.
    counter.record(r, 1);
}

// ----------------- Resource (many-runs)
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    /**
     * The whole arrays are shared with the actor2 thread; slot c of ss pairs with slot c of rs.
     */
    atomic_compareAndSet_compareAndSet_double[] ss;
    ID_Result[] rs;
    /**
     * size is the trial size given to runWith, not the configured stride product.
     */
    int size;
    public EvbelixThread_ResourceCheck_actor1(atomic_compareAndSet_compareAndSet_double[] ss, ID_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }
    @Override
    public long internalRun() {
        // The allocation delta covers only this thread's actor loop, which lets the estimator
        // relate memory use to size.
        final long before = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor1(ss, rs, size);
        return AllocProfileSupport.getAllocatedBytes() - before;
    }
    /**
     * Runs actor1 on every slot in order with no stride barriers, so the two threads may be
     * working on different slots at the same moment.
     */
    private void evbelix_check_actor1(atomic_compareAndSet_compareAndSet_double s[], ID_Result r[], int size) {
        for (int c = 0; c < size; c++) {
            s[c].actor1();
        }
    }
    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}

private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    atomic_compareAndSet_compareAndSet_double[] ss;
    ID_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor2(atomic_compareAndSet_compareAndSet_double[] ss, ID_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }
    @Override
    public long internalRun() {
        final long before = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor2(ss, rs, size);
        return AllocProfileSupport.getAllocatedBytes() - before;
    }
    private void evbelix_check_actor2(atomic_compareAndSet_compareAndSet_double s[], ID_Result r[], int size) {
        for (int c = 0; c < size; c++) {
            // The result passed is the one at the same index as the state, so each slot's outcome
            // lands in its own ID_Result.
            s[c].actor2(r[c]);
        }
    }
    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}

/**
 * Lets the config try run sizes: each runWith builds fresh arrays, runs both actors once over them
 * and adds the measured bytes and time into the caller's array.
 */
private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
    /**
     * Every trial's slot results go into this counter, the one sanityCheck received.
     */
    final Counter<ID_Result> counter;

    public TestResourceEstimator(Counter<ID_Result> counter) {
        this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] results) {
        // results[0] accumulates allocated bytes, both per thread and for the whole call.
        // results[1] accumulates elapsed nanoseconds for one run of the given size.
        long baseState = System.nanoTime();
        long baseMemAlloc = AllocProfileSupport.getAllocatedBytes();

        // The arrays and their objects are allocated after baseMemAlloc is taken, so their bytes
        // fall inside the whole-call measure in results[0].
        final atomic_compareAndSet_compareAndSet_double[] ss = new atomic_compareAndSet_compareAndSet_double[size];
        final ID_Result[] rs = new ID_Result[size];
        for (int s = 0; s < size; s++) {
            atomic_compareAndSet_compareAndSet_double  si = new atomic_compareAndSet_compareAndSet_double ();
            ID_Result ri = new ID_Result();
            rs[s] = ri;
            ss[s] = si;
        }
        LongThread thr1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
        LongThread thr2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
        thr1.start();
        thr2.start();
        // If the join is interrupted, that thread's allocation is not added to results and the
        // thread is not purged.
        try {
            thr1.join();
            results[0] += thr1.result();
            thr1.purge();
        } catch (InterruptedException e) {
            // nothing;
        }
        try {
            thr2.join();
            results[0] += thr2.result();
            thr2.purge();
        } catch (InterruptedException e) {
            // nothing;
        }

        // Recorded once both threads have been joined, giving one count per slot; for size 100
        // that is 100 records per call.
        for (int c = 0; c < size; c++) {
            counter.record(rs[c], 1);
        }

        // End times are taken after recording, so the counter work is part of the time in
        // results[1].
        long endState = System.nanoTime();
        long endMemAlloc = AllocProfileSupport.getAllocatedBytes();
        results[0] += (endMemAlloc - baseMemAlloc);
        results[1] += (endState - baseState);
    }
}

private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<ID_Result> counter) throws Throwable {
    // The estimator runs trial sizes and lets the config choose the stride count. Each trial's
    // results are also recorded in the counter.
    config.adjustStrideCount(new TestResourceEstimator(counter));
}

@Override
public ArrayList<CounterThread<ID_Result>> internalRun() {
    // The shared arrays hold one state per test run. For example, a stride size of 100 and a
    // stride count of 5 give 500 runs per round.
    final int size = config.strideSize * config.strideCount;
    final atomic_compareAndSet_compareAndSet_double[] ss = new atomic_compareAndSet_compareAndSet_double[size];
    final ID_Result[] rs = new ID_Result[size];
    // Every slot gets its own fresh state and result before any worker starts, so no slot is null
    // when the strides begin.
    for (int s = 0; s < size; s++) {
        ss[s] = new atomic_compareAndSet_compareAndSet_double();
        rs[s] = new ID_Result();
    }

    // This must be in place before the workers start, because their first action is to read
    // workerSync.
    workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
    // Cleared before the workers start; the first WorkerSync already carries false, so the first
    // round never ends the run regardless of this flag.
    control.stopping = false;
    // With local affinity, this control thread tries to bind itself; any failure is ignored, and
    // the workers still bind themselves to the affinity map.
    if (config.localAffinity) {
        try {
            AffinitySupport.tryBind();
        } catch (Exception e) {
            // ignore
        }
    }
    ArrayList<CounterThread<ID_Result>> thrs = new ArrayList<CounterThread<ID_Result>>(2);
    // Both workers get the same two arrays; the indices are split between them only in the consume
    // steps.
    thrs.add(new EvbelixThread_actor1(ss, rs, null));
    thrs.add(new EvbelixThread_actor2(ss, rs, null));
    for (CounterThread<ID_Result> thr : thrs) {
        thr.start();
    }
    // When time is 0 or less, stopping is set immediately and the workers finish after their first
    // round.
    if (config.time > 0) {
        try {
            // The run length in milliseconds is the only wait here; an interrupt just cuts it
            // short.
            TimeUnit.MILLISECONDS.sleep(config.time);
        } catch (InterruptedException e) {
            // ignore
        }
    }
    // The flag is raised after the sleep. Workers see it only through the next WorkerSync built at
    // a round update, so they stop at a round boundary.
    control.stopping = true;
    // The threads are returned still running; they end after a round that sees stopping, and each
    // one's counter is what its internalRun returns.
    return thrs;
}


/**
 * Records this worker's half of the slots for the last round without replacing states or clearing
 * results, since no round follows.
 */
public static void evbelix_ni_consume_final(Counter<ID_Result> counter, atomic_compareAndSet_compareAndSet_double[] ss, ID_Result[] rs, atomic_compareAndSet_compareAndSet_double t, int size, int id) {
     {
        // The two workers split the indices into consecutive halves. With size 10, worker 0 takes
        // 0..4 and worker 1 takes 5..9; with size 7 they take 0..2 and 3..6. The hi of id 0 equals
        // the lo of id 1, so every result is recorded exactly once.
        int lo = id * size / 2;
        int hi = (id + 1) * size / 2;
        for (int s = lo; s < hi; s++) {
            ID_Result r = rs[s];
            atomic_compareAndSet_compareAndSet_double  si = ss[s];

            // ---------- CONSUME LOOP BEGIN  ----------
            // ----------  CONSUME LOOP END   ----------
            counter.record(r, 1);
        }
    }
}

public static void evbelix_consume_reinit(Counter<ID_Result> counter, atomic_compareAndSet_compareAndSet_double[] ss, ID_Result[] rs, atomic_compareAndSet_compareAndSet_double t, int size, int id) {
     {
        // This uses the same split as the final consume, so each worker records and re-initializes
        // only its own half and never touches the other half.
        int lo = id * size / 2;
        int hi = (id + 1) * size / 2;
        for (int s = lo; s < hi; s++) {
            ID_Result r = rs[s];
            atomic_compareAndSet_compareAndSet_double  si = ss[s];

            // ---------- CONSUME LOOP BEGIN  ----------
            // ---------- USER CONSUME   ----------
            // ---------- INIT LOOP ----------
            ss[s] = new atomic_compareAndSet_compareAndSet_double ();
            // ---------- INIT LOOP END   ----------
            // ----------  CONSUME LOOP END   ----------
            counter.record(r, 1);
            // Results are reset only after they are recorded, so the next round's writes are not
            // mixed with this round's values.
            r.r1 = 0;
            r.r2 = 0.0;
        }
    }
}

/**
 * Worker for actor1; as an inner class it reads the enclosing runner's config, control and
 * workerSync directly.
 */
public class EvbelixThread_actor1 extends CounterThread<ID_Result> {
    atomic_compareAndSet_compareAndSet_double[] ss;
    ID_Result[] rs;
    atomic_compareAndSet_compareAndSet_double t;
    public EvbelixThread_actor1(atomic_compareAndSet_compareAndSet_double[] ss, ID_Result[] rs, atomic_compareAndSet_compareAndSet_double t) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.t = t;
    }

    @Override
    public Counter<ID_Result> internalRun() {
        return evbelix_iteration_actor1();
    }

    private Counter<ID_Result> evbelix_iteration_actor1() {
        // size is a whole multiple of stride, so the last stride ends exactly at size. For
        // strideSize 100 and strideCount 5, the loop runs c = 0, 100, ..., 400 and waits on
        // checkpoints 2 through 10.
        int size = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        Counter<ID_Result> counter = new Counter<>();

        if (config.localAffinity) {
            // Worker 0 takes entry 0 of the affinity map and worker 1 takes entry 1.
            AffinitySupport.bind(config.localAffinityMap[0]);
        }

        while (true) {
            // The field is read once per round because the other worker may replace workerSync at
            // the update step. Every stride and the stopping check must use the same object.
            WorkerSync ws = workerSync;

            int checkpoint = 0;
            for (int c = 0; c < size; c += stride) {
                evbelix_stride_actor1(c, c + stride);
                // The checkpoint advances by 2 per stride, matching the two parties the WorkerSync
                // was created for. Both actors therefore finish a stride before either starts the
                // next one.
                checkpoint += 2;
                ws.awaitCheckpoint(checkpoint);
            }
            // Stopping is read from the round's WorkerSync, which copied control.stopping when it
            // was built. Both workers therefore agree on whether this round is the last.
            if (ws.stopping) {
                // Take care of the leftover, if present
        atomic_compareAndSet_compareAndSet_double_evbelix.evbelix_ni_consume_final(counter, this.ss, rs, t, size, 0);
                // The counter holds every slot this worker recorded over all rounds; the other
                // worker's counter holds the other half.
                return counter;
            }
            // Reached only when the round is not the last; this worker's half is counted and
            // refilled before the shared WorkerSync is swapped.
            atomic_compareAndSet_compareAndSet_double_evbelix.evbelix_consume_reinit(counter, this.ss, rs, t, size, 0);
            // Only the worker that wins tryStartUpdate installs the next WorkerSync. postUpdate
            // then runs for both, so neither starts a new round before the new object is in place.
            if (ws.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
            }
            ws.postUpdate();
        }
    }
    /**
     * Runs actor1 on slots from c0 up to but not including c1, reading the arrays through locals.
     */
    private void evbelix_stride_actor1(int c0, int c1) {
        final atomic_compareAndSet_compareAndSet_double[] ss = this.ss;
        final ID_Result[] rs = this.rs;
        for (int c = c0; c < c1; c++) {
            ss[c].actor1();
        }
    }
    @Override
    public void purge() {
        ss = null;
        rs = null;
        t = null;
    }
}

/**
 * Worker for actor2, built the same way as the actor1 worker but bound to affinity entry 1 and
 * recording the upper half of the slots.
 */
public class EvbelixThread_actor2 extends CounterThread<ID_Result> {
    atomic_compareAndSet_compareAndSet_double[] ss;
    ID_Result[] rs;
    atomic_compareAndSet_compareAndSet_double t;
    public EvbelixThread_actor2(atomic_compareAndSet_compareAndSet_double[] ss, ID_Result[] rs, atomic_compareAndSet_compareAndSet_double t) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.t = t;
    }

    @Override
    public Counter<ID_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    private Counter<ID_Result> evbelix_iteration_actor2() {
        int size = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        Counter<ID_Result> counter = new Counter<>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
        }

        while (true) {
            WorkerSync ws = workerSync;

            int checkpoint = 0;
            for (int c = 0; c < size; c += stride) {
                evbelix_stride_actor2(c, c + stride);
                checkpoint += 2;
                // Uses the same checkpoint sequence as the actor1 worker, so both wait on the same
                // targets in the same order.
                ws.awaitCheckpoint(checkpoint);
            }
            if (ws.stopping) {
                // Take care of the leftover, if present
        atomic_compareAndSet_compareAndSet_double_evbelix.evbelix_ni_consume_final(counter, this.ss, rs, t, size, 1);
                return counter;
            }
            // Worker id 1 selects the upper half in the split; the other worker uses 0.
            atomic_compareAndSet_compareAndSet_double_evbelix.evbelix_consume_reinit(counter, this.ss, rs, t, size, 1);
            if (ws.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
            }
            ws.postUpdate();
        }
    }
    /**
     * Runs actor2 on slots from c0 up to but not including c1, passing each slot's own result.
     */
    private void evbelix_stride_actor2(int c0, int c1) {
        final atomic_compareAndSet_compareAndSet_double[] ss = this.ss;
        final ID_Result[] rs = this.rs;
        for (int c = c0; c < c1; c++) {
            atomic_compareAndSet_compareAndSet_double s = ss[c];
            ID_Result r = rs[c];
            int observed = r.evbelix_trap;
            s.actor2(r);
        }
    }
    @Override
    public void purge() {
        ss = null;
        rs = null;
        t = null;
    }
}

}
