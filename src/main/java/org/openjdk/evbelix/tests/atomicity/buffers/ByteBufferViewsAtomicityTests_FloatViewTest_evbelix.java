/*
 * Runs a two-actor concurrency test of ByteBufferViewsAtomicityTests.FloatViewTest, where actor1
 * acts on a MyState and actor2 acts on the same MyState plus a J_Result. sanityCheck first runs
 * each actor once on its own thread, then hands config.adjustStrideCount an estimator that
 * measures allocation and time for a batch of a given size. internalRun builds strideSize *
 * strideCount state/result pairs, starts one CounterThread per actor to walk them stride by
 * stride, and syncs the two at WorkerSync checkpoints. After each pass each thread tallies its
 * half of the results and, unless stopping, refreshes the states for another pass. The main thread
 * sleeps config.time milliseconds and then sets control.stopping, which reaches the workers
 * through the next WorkerSync they create.
 */
package org.openjdk.evbelix.tests.atomicity.buffers;

@SuppressWarnings("all")
public final class ByteBufferViewsAtomicityTests_FloatViewTest_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.J_Result> {

/**
 * Volatile because either worker may replace it between passes and both read it at the start of
 * each pass; the first instance is created in internalRun with stopping false.
 */
volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

public ByteBufferViewsAtomicityTests_FloatViewTest_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
    super(config);
}

/**
 * Runs the single-shot API check before the resource check, so an exception from either actor
 * stops things before any estimation or timed run.
 */
public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
}

/**
 * Runs actor1 once on the shared test and state for the API check; the result is kept only so
 * purge can drop it.
 */
static private class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
    ByteBufferViewsAtomicityTests.FloatViewTest t;
    ByteBufferViewsAtomicityTests.MyState s;
    org.openjdk.evbelix.infra.results.J_Result r;

    public EvbelixThread_APICheck_actor1(ByteBufferViewsAtomicityTests.FloatViewTest t, ByteBufferViewsAtomicityTests.MyState s, org.openjdk.evbelix.infra.results.J_Result r) {
        super("EvbelixThread_APICheck_actor1");
        this.t = t;
        this.s = s;
        this.r = r;
    }

    public void internalRun() {
        t.actor1(s);
    }

    /**
     * Clears the references once the thread is joined, so the objects it points to can be
     * collected.
     */
    public void purge() {
        t = null;
        s = null;
        r = null;
    }
}

/**
 * Runs actor2 once with the shared state and result, the only actor that is handed the result
 * object.
 */
static private class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
    ByteBufferViewsAtomicityTests.FloatViewTest t;
    ByteBufferViewsAtomicityTests.MyState s;
    org.openjdk.evbelix.infra.results.J_Result r;

    public EvbelixThread_APICheck_actor2(ByteBufferViewsAtomicityTests.FloatViewTest t, ByteBufferViewsAtomicityTests.MyState s, org.openjdk.evbelix.infra.results.J_Result r) {
        super("EvbelixThread_APICheck_actor2");
        this.t = t;
        this.s = s;
        this.r = r;
    }

    public void internalRun() {
        t.actor2(s, r);
    }

    public void purge() {
        t = null;
        s = null;
        r = null;
    }
}

/**
 * Both threads share one state and one result, so the recorded result reflects whatever the
 * concurrent actor1 and actor2 calls left in it.
 */
private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter) throws Throwable {
    ByteBufferViewsAtomicityTests.MyState s = new ByteBufferViewsAtomicityTests.MyState();
    org.openjdk.evbelix.infra.results.J_Result r = new org.openjdk.evbelix.infra.results.J_Result();
    ByteBufferViewsAtomicityTests.FloatViewTest t = new ByteBufferViewsAtomicityTests.FloatViewTest();
    org.openjdk.evbelix.infra.runners.VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
    org.openjdk.evbelix.infra.runners.VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
    thread1.start();
    thread2.start();
    thread1.join();
    // A throwable captured inside the worker is rethrown here so the sanity check fails with the
    // actor's own exception.
    if (thread1.throwable() != null) {
        throw thread1.throwable();
    }
    thread1.purge();
    thread2.join();
    if (thread2.throwable() != null) {
        throw thread2.throwable();
    }
    thread2.purge();
    // Recorded only after both joins, so the result is complete when counted.
    counter.record(r, 1L);
}

/**
 * Runs actor1 over every entry of a batch on one thread with its own FloatViewTest, and reports
 * the difference between the allocation counter read before and after the loop.
 */
static private class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
    ByteBufferViewsAtomicityTests.MyState[] ss;
    org.openjdk.evbelix.infra.results.J_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(ByteBufferViewsAtomicityTests.MyState[] ss, org.openjdk.evbelix.infra.results.J_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    /**
     * The reading brackets only the actor loop, so building the thread and arrays is not counted
     * in the returned figure.
     */
    public long internalRun() {
        long allocBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor1(ss, rs, size);
        long allocAfter = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
        return allocAfter - allocBefore;
    }

    private void evbelix_check_actor1(ByteBufferViewsAtomicityTests.MyState[] ls, org.openjdk.evbelix.infra.results.J_Result[] lr, int size) {
        ByteBufferViewsAtomicityTests.FloatViewTest t = new ByteBufferViewsAtomicityTests.FloatViewTest();
        for (int c = 0; c < size; c++) {
            t.actor1(ls[c]);
        }
    }

    public void purge() {
        ss = null;
        rs = null;
    }
}

/**
 * Same as the actor1 resource thread, but calls actor2 with the matching state and result at each
 * index.
 */
static private class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
    ByteBufferViewsAtomicityTests.MyState[] ss;
    org.openjdk.evbelix.infra.results.J_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(ByteBufferViewsAtomicityTests.MyState[] ss, org.openjdk.evbelix.infra.results.J_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    public long internalRun() {
        long allocBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor2(ss, rs, size);
        long allocAfter = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
        return allocAfter - allocBefore;
    }

    private void evbelix_check_actor2(ByteBufferViewsAtomicityTests.MyState[] ls, org.openjdk.evbelix.infra.results.J_Result[] lr, int size) {
        ByteBufferViewsAtomicityTests.FloatViewTest t = new ByteBufferViewsAtomicityTests.FloatViewTest();
        for (int c = 0; c < size; c++) {
            t.actor2(ls[c], lr[c]);
        }
    }

    public void purge() {
        ss = null;
        rs = null;
    }
}

/**
 * Measures one batch of a given size for stride-count tuning: cnts[0] accumulates allocated bytes,
 * cnts[1] elapsed nanoseconds.
 */
static private class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

    final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter;

    public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter) {
        this.counter = counter;
    }

    /**
     * The arrays are filled before either thread starts, so both actors see the same MyState at
     * each index c and only actor2 writes into lr[c].
     */
    public void runWith(int size, long[] cnts) {
        long time1 = System.nanoTime();
        long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
        ByteBufferViewsAtomicityTests.MyState[] ls = new ByteBufferViewsAtomicityTests.MyState[size];
        org.openjdk.evbelix.infra.results.J_Result[] lr = new org.openjdk.evbelix.infra.results.J_Result[size];
        ByteBufferViewsAtomicityTests.FloatViewTest __evbelix_test_allocator = new ByteBufferViewsAtomicityTests.FloatViewTest();
        for (int c = 0; c < size; c++) {
            ByteBufferViewsAtomicityTests.MyState s = new ByteBufferViewsAtomicityTests.MyState();
            org.openjdk.evbelix.infra.results.J_Result r = new org.openjdk.evbelix.infra.results.J_Result();
            lr[c] = r;
            ls[c] = s;
        }
        org.openjdk.evbelix.infra.runners.LongThread thread1 = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferViewsAtomicityTests_FloatViewTest_evbelix.EvbelixThread_ResourceCheck_actor1(ls, lr, size);
        org.openjdk.evbelix.infra.runners.LongThread thread2 = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferViewsAtomicityTests_FloatViewTest_evbelix.EvbelixThread_ResourceCheck_actor2(ls, lr, size);
        thread1.start();
        thread2.start();
        try {
            thread1.join();
            // Each thread's own allocation delta is added, and the overall delta from alloc1 to
            // alloc2 is added again at the end, so cnts[0] holds both.
            cnts[0] += thread1.result();
            thread1.purge();
        } catch (InterruptedException e) {
        }
        try {
            thread2.join();
            cnts[0] += thread2.result();
            thread2.purge();
        } catch (InterruptedException e) {
        }
        // Every result in the batch is recorded once, so the estimator's runs also feed the
        // outcome counter.
        for (int c = 0; c < size; c++) {
            counter.record(lr[c], 1);
        }
        long time2 = System.nanoTime();
        long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
        cnts[0] += alloc2 - alloc1;
        cnts[1] += time2 - time1;
    }
}

/**
 * config.adjustStrideCount is given an estimator bound to the same counter, so results from its
 * runs land in the sanity-check tally.
 */
private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
}

/**
 * Allocates all states and results up front, starts both workers, waits, then raises the stop flag
 * and returns the threads for the caller to join.
 */
public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.J_Result>> internalRun() {
    ByteBufferViewsAtomicityTests.FloatViewTest test = new ByteBufferViewsAtomicityTests.FloatViewTest();
    // Example: strideSize 3 and strideCount 4 give len 12, split into four strides of three
    // entries each.
    int len = config.strideSize * config.strideCount;
    ByteBufferViewsAtomicityTests.MyState[] ls = new ByteBufferViewsAtomicityTests.MyState[len];
    org.openjdk.evbelix.infra.results.J_Result[] lr = new org.openjdk.evbelix.infra.results.J_Result[len];
    for (int c = 0; c < len; c++) {
        ls[c] = new ByteBufferViewsAtomicityTests.MyState();
        lr[c] = new org.openjdk.evbelix.infra.results.J_Result();
    }
    // The count of 2 matches the two worker threads, and stopping starts as false so at least one
    // full pass runs.
    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
    control.stopping = false;
    if (config.localAffinity) {
        try {
            org.openjdk.evbelix.os.AffinitySupport.tryBind();
        } catch (Exception e) {
        }
    }
    java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.J_Result>> threads = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.J_Result>>(2);
    threads.add(new EvbelixThread_actor1(ls, lr, test));
    threads.add(new EvbelixThread_actor2(ls, lr, test));
    for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.J_Result> t : threads) {
        t.start();
    }
    // With time at zero or below there is no wait, and stopping is set right after the threads
    // start.
    if (config.time > 0) {
        try {
            java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
        } catch (InterruptedException e) {
        }
    }
    // Workers do not see this flag directly; it is copied into the next WorkerSync a worker
    // creates, so they stop after finishing the current pass.
    control.stopping = true;
    return threads;
}

/**
 * Records this actor's half of the results without resetting anything, used on the final pass.
 * Example: len 7 gives actor 0 the indices 0 to 2 (7/2 = 3) and actor 1 the indices 3 to 6 (14/2 =
 * 7), so every index is counted exactly once.
 */
public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> cnt, ByteBufferViewsAtomicityTests.MyState[] ls, org.openjdk.evbelix.infra.results.J_Result[] lr, ByteBufferViewsAtomicityTests.FloatViewTest test, int len, int actorIndex) {
    int left = actorIndex * len / 2;
    int right = (actorIndex + 1) * len / 2;
    for (int c = left; c < right; c++) {
        org.openjdk.evbelix.infra.results.J_Result r = lr[c];
        ByteBufferViewsAtomicityTests.MyState s = ls[c];
        {
            cnt.record(r, 1);
        }
    }
}

/**
 * Same split as the final consumer, but also prepares the half for another pass.
 */
public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> cnt, ByteBufferViewsAtomicityTests.MyState[] ls, org.openjdk.evbelix.infra.results.J_Result[] lr, ByteBufferViewsAtomicityTests.FloatViewTest test, int len, int actorIndex) {
    int left = actorIndex * len / 2;
    int right = (actorIndex + 1) * len / 2;
    for (int c = left; c < right; c++) {
        org.openjdk.evbelix.infra.results.J_Result r = lr[c];
        ByteBufferViewsAtomicityTests.MyState s = ls[c];
        // A fresh MyState replaces the old one, so the next pass starts from a newly built state
        // rather than the one the actors just changed.
        ls[c] = new ByteBufferViewsAtomicityTests.MyState();
        {
            cnt.record(r, 1);
        }
        // The J_Result objects stay in the array across passes, so r1 is zeroed here after
        // recording, before the next pass.
        r.r1 = 0;
    }
}

/**
 * Worker for actor1; it loops over passes until a WorkerSync reports stopping, then returns its
 * counter.
 */
public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.J_Result> {

    ByteBufferViewsAtomicityTests.MyState[] ss;
    org.openjdk.evbelix.infra.results.J_Result[] rs;
    ByteBufferViewsAtomicityTests.FloatViewTest test;

    public EvbelixThread_actor1(ByteBufferViewsAtomicityTests.MyState[] ss, org.openjdk.evbelix.infra.results.J_Result[] rs, ByteBufferViewsAtomicityTests.FloatViewTest test) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.test = test;
    }

    public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> internalRun() {
        return evbelix_iteration_actor1();
    }

    private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> evbelix_iteration_actor1() {
        // Recomputed from config, so it must match the len used to build the arrays in
        // internalRun.
        int len = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result>();
        if (config.localAffinity) {
            // Pins this worker to the first entry of the affinity map; actor2 uses the second.
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
        }
        while (true) {
            // Read once per pass, so every checkpoint in the pass uses the same WorkerSync even if
            // the other worker publishes a new one.
            org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
            // The check value rises by 2 per stride. Example: stride 3 and len 12 give the ranges
            // [0,3), [3,6), [6,9) and [9,12) with checks 2, 4, 6 and 8.
            for (int check = 2, start = 0, end = stride; start < len; check += 2, start = end, end += stride) {
                evbelix_stride_actor1(start, end);
                sync.awaitCheckpoint(check);
            }
            // Decided from the sync used for this pass, so both workers reach the same choice and
            // each consumes only its own half.
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                return counter;
            } else {
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
            }
            // Only when tryStartUpdate returns true does this worker publish a new WorkerSync,
            // carrying the current value of control.stopping; postUpdate is called either way.
            if (sync.tryStartUpdate()) {
                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
    }

    /**
     * Copies the fields into locals before the loop and calls actor1 on each state in [start,
     * end).
     */
    private void evbelix_stride_actor1(int start, int end) {
        ByteBufferViewsAtomicityTests.FloatViewTest lt = test;
        ByteBufferViewsAtomicityTests.MyState[] ls = ss;
        org.openjdk.evbelix.infra.results.J_Result[] lr = rs;
        for (int c = start; c < end; c++) {
            ByteBufferViewsAtomicityTests.MyState s = ls[c];
            lt.actor1(s);
        }
    }

    public void purge() {
        ss = null;
        rs = null;
        test = null;
    }
}

/**
 * Worker for actor2, the same pass loop as actor1, with index 1 for affinity and for the half it
 * consumes.
 */
public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.J_Result> {

    ByteBufferViewsAtomicityTests.MyState[] ss;
    org.openjdk.evbelix.infra.results.J_Result[] rs;
    ByteBufferViewsAtomicityTests.FloatViewTest test;

    public EvbelixThread_actor2(ByteBufferViewsAtomicityTests.MyState[] ss, org.openjdk.evbelix.infra.results.J_Result[] rs, ByteBufferViewsAtomicityTests.FloatViewTest test) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.test = test;
    }

    public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> evbelix_iteration_actor2() {
        int len = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result>();
        if (config.localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
        }
        while (true) {
            org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
            for (int check = 2, start = 0, end = stride; start < len; check += 2, start = end, end += stride) {
                evbelix_stride_actor2(start, end);
                sync.awaitCheckpoint(check);
            }
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                return counter;
            } else {
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
            }
            if (sync.tryStartUpdate()) {
                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
    }

    /**
     * Calls actor2 on the state and result at each index in [start, end), pairing them by index
     * with actor1's states.
     */
    private void evbelix_stride_actor2(int start, int end) {
        ByteBufferViewsAtomicityTests.FloatViewTest lt = test;
        ByteBufferViewsAtomicityTests.MyState[] ls = ss;
        org.openjdk.evbelix.infra.results.J_Result[] lr = rs;
        for (int c = start; c < end; c++) {
            ByteBufferViewsAtomicityTests.MyState s = ls[c];
            org.openjdk.evbelix.infra.results.J_Result r = lr[c];
            int trap_r = r.evbelix_trap;
            lt.actor2(s, r);
        }
    }

    public void purge() {
        ss = null;
        rs = null;
        test = null;
    }
}

}
