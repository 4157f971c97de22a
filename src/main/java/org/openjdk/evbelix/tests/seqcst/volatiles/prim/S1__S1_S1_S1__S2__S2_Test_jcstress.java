/*
 * Runs a four-actor concurrency test against many instances of S1__S1_S1_S1__S2__S2_Test and
 * tallies each instance's II_Result outcome in Counter objects. Before the main run, sanityCheck
 * first drives one instance through all four actors and the arbiter, then times a full
 * allocate-run-arbitrate pass so the config can adjust its stride count. The main run allocates
 * strideSize × strideCount instances and starts four worker threads, each calling its own actor
 * method on every instance, stride by stride. The workers share one volatile WorkerSync per round.
 * After a round, each worker arbitrates, records and resets its own quarter of the instances. The
 * round repeats until a WorkerSync created after control.stopping became true ends it.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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
 * The type argument II_Result fixes the result type that the threads, counters and arbiter calls
 * all use.
 */
public final class S1__S1_S1_S1__S2__S2_Test_jcstress extends Runner<II_Result> {

    /**
     * Read afresh by every worker at the top of each round and replaced by exactly one worker
     * between rounds. Being volatile lets the other workers see the new instance on their next
     * read.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an actor or arbiter that throws fails the
     * run before any stride timing is done.
     */
    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

/**
 * Runs actor1 once on the single shared instance. The t and r fields are held only so that purge
 * can drop them.
 */
private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    S1__S1_S1_S1__S2__S2_Test t;
    S1__S1_S1_S1__S2__S2_Test s;
    II_Result r;

    public EvbelixThread_APICheck_actor1(S1__S1_S1_S1__S2__S2_Test t, S1__S1_S1_S1__S2__S2_Test s, II_Result r) {
        super("EvbelixThread_APICheck_actor1");
        this.t = t;
        this.s = s;
        this.r = r;
    }

    /**
     * Any Throwable raised here is expected to surface through throwable(), which
     * evbelix_sanityCheck_API rethrows after join.
     */
    @Override
    public void internalRun() {
        s.actor1();
    }

    /**
     * Clears the references once the thread has been joined, so the test instance and result can
     * be collected.
     */
    @Override
    public void purge() {
        t = null;
        s = null;
        r = null;
    }
}

/**
 * Same as the actor1 check thread, but calls actor2.
 */
private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    S1__S1_S1_S1__S2__S2_Test t;
    S1__S1_S1_S1__S2__S2_Test s;
    II_Result r;

    public EvbelixThread_APICheck_actor2(S1__S1_S1_S1__S2__S2_Test t, S1__S1_S1_S1__S2__S2_Test s, II_Result r) {
        super("EvbelixThread_APICheck_actor2");
        this.t = t;
        this.s = s;
        this.r = r;
    }

    @Override
    public void internalRun() {
        s.actor2();
    }

    @Override
    public void purge() {
        t = null;
        s = null;
        r = null;
    }
}

/**
 * Same as the actor1 check thread, but calls actor3.
 */
private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    S1__S1_S1_S1__S2__S2_Test t;
    S1__S1_S1_S1__S2__S2_Test s;
    II_Result r;

    public EvbelixThread_APICheck_actor3(S1__S1_S1_S1__S2__S2_Test t, S1__S1_S1_S1__S2__S2_Test s, II_Result r) {
        super("EvbelixThread_APICheck_actor3");
        this.t = t;
        this.s = s;
        this.r = r;
    }

    @Override
    public void internalRun() {
        s.actor3();
    }

    @Override
    public void purge() {
        t = null;
        s = null;
        r = null;
    }
}

/**
 * Same as the actor1 check thread, but calls actor4.
 */
private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    S1__S1_S1_S1__S2__S2_Test t;
    S1__S1_S1_S1__S2__S2_Test s;
    II_Result r;

    public EvbelixThread_APICheck_actor4(S1__S1_S1_S1__S2__S2_Test t, S1__S1_S1_S1__S2__S2_Test s, II_Result r) {
        super("EvbelixThread_APICheck_actor4");
        this.t = t;
        this.s = s;
        this.r = r;
    }

    @Override
    public void internalRun() {
        s.actor4();
    }

    @Override
    public void purge() {
        t = null;
        s = null;
        r = null;
    }
}


    /**
     * Runs all four actors concurrently on one fresh instance, then arbitrates and records exactly
     * one result with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        final S1__S1_S1_S1__S2__S2_Test s = new S1__S1_S1_S1__S2__S2_Test();
        final II_Result r = new II_Result();
        // The first constructor argument is passed as null; only s and r are used by the threads.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in order 1 to 4, so if several threads failed, the one with the
        // lowest number is rethrown. A throw from t1 returns before t2 to t4 are joined or purged.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();
        // The arbiter must run only after all four joins, so that it sees every actor's writes.
        s.arbiter(r);
        counter.record(r, 1L);
    }

/**
 * Runs actor1 over every instance in the array and returns the bytes allocated while doing so, as
 * measured by AllocProfileSupport.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    S1__S1_S1_S1__S2__S2_Test[] ss;
    II_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(S1__S1_S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        // The allocation reading is taken before and after the loop only. The difference counts
        // just the actor calls, not thread setup.
        long startAlloc = AllocProfileSupport.getAllocatedBytes();

        evbelix_check_actor1(ss, rs, size);

        long endAlloc = AllocProfileSupport.getAllocatedBytes();
        return (endAlloc - startAlloc);
    }

    /**
     * Walks indexes 0 to size-1. The array must hold at least size non-null instances, or the call
     * throws.
     */
    private void evbelix_check_actor1(S1__S1_S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            ss[i].actor1();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}

/**
 * Same as the actor1 resource thread, but calls actor2.
 */
private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    S1__S1_S1_S1__S2__S2_Test[] ss;
    II_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(S1__S1_S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long startAlloc = AllocProfileSupport.getAllocatedBytes();

        evbelix_check_actor2(ss, rs, size);

        long endAlloc = AllocProfileSupport.getAllocatedBytes();
        return (endAlloc - startAlloc);
    }

    private void evbelix_check_actor2(S1__S1_S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            ss[i].actor2();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}

/**
 * Same as the actor1 resource thread, but calls actor3.
 */
private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    S1__S1_S1_S1__S2__S2_Test[] ss;
    II_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(S1__S1_S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor3");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long startAlloc = AllocProfileSupport.getAllocatedBytes();

        evbelix_check_actor3(ss, rs, size);

        long endAlloc = AllocProfileSupport.getAllocatedBytes();
        return (endAlloc - startAlloc);
    }

    private void evbelix_check_actor3(S1__S1_S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            ss[i].actor3();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}

/**
 * Same as the actor1 resource thread, but calls actor4.
 */
private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    S1__S1_S1_S1__S2__S2_Test[] ss;
    II_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor4(S1__S1_S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor4");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long startAlloc = AllocProfileSupport.getAllocatedBytes();

        evbelix_check_actor4(ss, rs, size);

        long endAlloc = AllocProfileSupport.getAllocatedBytes();
        return (endAlloc - startAlloc);
    }

    private void evbelix_check_actor4(S1__S1_S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            ss[i].actor4();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}


    /**
     * Passed to config.adjustStrideCount, which calls runWith with trial sizes. Results produced
     * here are recorded into the same counter the sanity check uses.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        /**
         * objects[0] accumulates allocated bytes and objects[1] accumulates elapsed nanoseconds.
         * Both are added to, not overwritten, so the caller can sum several runs.
         */
        @Override
        public void runWith(int size, long[] objects) {
            long startTime = System.nanoTime();
            // This reading, on the calling thread, covers array and instance creation, the arbiter
            // loop and the recording. The four worker threads add their own readings separately.
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            S1__S1_S1_S1__S2__S2_Test[] ss = new S1__S1_S1_S1__S2__S2_Test[size];
            II_Result[] rs = new II_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1_S1_S1__S2__S2_Test s = new S1__S1_S1_S1__S2__S2_Test();
                II_Result r = new II_Result();
                ss[i] = s;
                rs[i] = r;
            }
            // All instances are created before any thread starts, so the actors never see a partly
            // filled array.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's allocation is neither added nor purged, and
            // the method moves on to the next thread.
            try {
                t1.join();
                objects[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Sink the interrupted exception for sanity checking.
            }
            try {
                t2.join();
                objects[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Sink the interrupted exception for sanity checking.
            }
            try {
                t3.join();
                objects[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // Sink the interrupted exception for sanity checking.
            }
            try {
                t4.join();
                objects[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // Sink the interrupted exception for sanity checking.
            }
            // Arbitration waits for every join attempt. The results are then recorded in a second
            // pass, and each is counted once.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }

            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // Example: workers report 4000 bytes in total and this thread allocated 1000, so
            // objects[0] grows by 5000. objects[1] grows by the wall time of the whole pass.
            objects[0] += (endAlloc - startAlloc);
            objects[1] += (endTime - startTime);

        }
    }

    /**
     * Lets the config probe how large a stride count this test can afford. The estimator's runs
     * also count as a real execution of the actors.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 3 give 300 instances. Every worker walks them in
        // three strides of 100.
        final int size = config.strideSize * config.strideCount;
        final S1__S1_S1_S1__S2__S2_Test[] ss = new S1__S1_S1_S1__S2__S2_Test[size];
        final II_Result[] rs = new II_Result[size];

        for (int i = 0; i < size; i++) {
            ss[i] = new S1__S1_S1_S1__S2__S2_Test();
            rs[i] = new II_Result();

        }

        // The value 4 matches the four worker threads. The false argument makes the first round a
        // non-final one.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Resets stopping before the threads start, so a previous run's true flag cannot end the
        // first round early.
        control.stopping = false;

        // Binding failures on this thread are ignored. The workers then bind themselves, each to
        // its own map entry.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Don't care
            }
        }

        // The returned list keeps the threads in actor order, and their Counters are collected
        // from it later.
        ArrayList<CounterThread<II_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<II_Result> r : threads) {
            r.start();
        }

        // If time is zero or negative there is no sleep. Stopping is set at once, but each worker
        // still finishes at least one full round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Workers do not read this flag directly. It only takes effect when a worker next builds a
        // WorkerSync, so the run ends one round after that.
        control.stopping = true;
        return threads;
    }

    // Each of the 4 actors consumes its own quarter of the results.
    public static void evbelix_ni_consume_final(Counter<II_Result> counter, S1__S1_S1_S1__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1_S1__S2__S2_Test s, int size, int index) {
        // Integer division splits size into four adjacent ranges that share boundaries, so every
        // index is covered once. For example, size 10 gives 0–2, 2–5, 5–7 and 7–10.
        int from = index * size / 4;
        int to = (index+1) * size / 4;
        for (int i = from; i < to; i++) {
            II_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final, but each instance and result is also reset,
     * so the next round reuses the same objects without reallocating.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, S1__S1_S1_S1__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1_S1__S2__S2_Test s, int size, int index) {
        int from = index * size / 4;
        int to = (index+1) * size / 4;
        for (int i = from; i < to; i++) {
            II_Result r = rs[i];
            S1__S1_S1_S1__S2__S2_Test test = ss[i];
            test.arbiter(r);
            // The shared fields go back to 0 after arbitration, so that actors in the next round
            // start from the initial state.
            test.x1 = 0;
            test.x2 = 0;
            counter.record(r, 1L);
            // The result slots are cleared after recording, so values from this round cannot leak
            // into the next arbiter call.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

/**
 * A non-static inner class, so it can read the enclosing runner's config, control and the shared
 * workerSync field.
 */
public class EvbelixThread_actor1 extends CounterThread<II_Result> {
    S1__S1_S1_S1__S2__S2_Test[] ss;
    II_Result[] rs;
    S1__S1_S1_S1__S2__S2_Test test;

    public EvbelixThread_actor1(S1__S1_S1_S1__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1_S1__S2__S2_Test test) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.test = test;
    }

    @Override
    public Counter<II_Result> internalRun() {
        return evbelix_iteration_actor1();
    }

    private Counter<II_Result> evbelix_iteration_actor1() {
        // localStrideSize is one stride and actualStrideSize is the whole array, because
        // internalRun sized the array as strideSize × strideCount.
        int localStrideSize = config.strideSize;
        int actualStrideSize = config.strideSize * config.strideCount;

        Counter<II_Result> counter = new Counter<>();
        S1__S1_S1_S1__S2__S2_Test[] ss = this.ss;
        II_Result[] rs = this.rs;

        // Actor1 binds to map entry 0, and actors 2 to 4 use entries 1 to 3.
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[0]);
        }

        while (true) {
            // The sync is copied once per round, so a replacement installed by another worker
            // during this round does not affect this round's checkpoints.
            final WorkerSync sync = workerSync;
            int checkpointCount = 0;

            // For 300 instances in strides of 100, the loop runs [0,100), [100,200) and [200,300),
            // with checkpoint targets 4, 8 and 12.
            for (int base = 0; base < actualStrideSize; base += localStrideSize) {
                evbelix_stride_actor1(base, base + localStrideSize);
                // The target grows by 4 per stride, matching the four parties the sync was built
                // with. All workers therefore finish a stride before any starts the next one.
                checkpointCount += 4;
                sync.awaitCheckpoint(checkpointCount);
            }
            // This checks the stopping value fixed when this round's sync was built, not
            // control.stopping directly.
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, actualStrideSize, 0);
                return counter;
            } else {
                // Index 0 means this worker consumes the first quarter. The other three workers
                // handle the remaining quarters at the same time.
                evbelix_consume_reinit(counter, ss, rs, null, actualStrideSize, 0);

                // Only the worker for which tryStartUpdate returns true builds the next sync. It
                // copies the current control.stopping into it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Called by every worker, whether or not it won the update, before it loops back
                // to read workerSync again.
                sync.postUpdate();
            }
        }
    }

    /**
     * Calls actor1 on the half-open range [start, limit). The caller keeps limit within the array
     * by using whole strides.
     */
    private void evbelix_stride_actor1(int start, int limit) {
        S1__S1_S1_S1__S2__S2_Test[] ss = this.ss;
        II_Result[] rs = this.rs;

        for (int i = start; i < limit; i++) {
            ss[i].actor1();
        }
    }

    /**
     * Drops the array references after the thread's work is collected, so the instances can be
     * freed.
     */
    @Override
    public void purge() {
        ss = null;
        rs = null;
        test = null;
    }
}

/**
 * Same round structure as EvbelixThread_actor1, but runs actor2, binds to map entry 1 and consumes
 * quarter index 1.
 */
public class EvbelixThread_actor2 extends CounterThread<II_Result> {
    S1__S1_S1_S1__S2__S2_Test[] ss;
    II_Result[] rs;
    S1__S1_S1_S1__S2__S2_Test test;

    public EvbelixThread_actor2(S1__S1_S1_S1__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1_S1__S2__S2_Test test) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.test = test;
    }

    @Override
    public Counter<II_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    private Counter<II_Result> evbelix_iteration_actor2() {
        int localStrideSize = config.strideSize;
        int actualStrideSize = config.strideSize * config.strideCount;

        Counter<II_Result> counter = new Counter<>();
        S1__S1_S1_S1__S2__S2_Test[] ss = this.ss;
        II_Result[] rs = this.rs;

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
        }

        while (true) {
            final WorkerSync sync = workerSync;
            int checkpointCount = 0;

            for (int base = 0; base < actualStrideSize; base += localStrideSize) {
                evbelix_stride_actor2(base, base + localStrideSize);
                checkpointCount += 4;
                sync.awaitCheckpoint(checkpointCount);
            }
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, actualStrideSize, 1);
                return counter;
            } else {
                evbelix_consume_reinit(counter, ss, rs, null, actualStrideSize, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }
    }

    private void evbelix_stride_actor2(int start, int limit) {
        S1__S1_S1_S1__S2__S2_Test[] ss = this.ss;
        II_Result[] rs = this.rs;

        for (int i = start; i < limit; i++) {
            ss[i].actor2();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
        test = null;
    }
}

/**
 * Same round structure as EvbelixThread_actor1, but runs actor3, binds to map entry 2 and consumes
 * quarter index 2.
 */
public class EvbelixThread_actor3 extends CounterThread<II_Result> {
    S1__S1_S1_S1__S2__S2_Test[] ss;
    II_Result[] rs;
    S1__S1_S1_S1__S2__S2_Test test;

    public EvbelixThread_actor3(S1__S1_S1_S1__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1_S1__S2__S2_Test test) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.test = test;
    }

    @Override
    public Counter<II_Result> internalRun() {
        return evbelix_iteration_actor3();
    }

    private Counter<II_Result> evbelix_iteration_actor3() {
        int localStrideSize = config.strideSize;
        int actualStrideSize = config.strideSize * config.strideCount;

        Counter<II_Result> counter = new Counter<>();
        S1__S1_S1_S1__S2__S2_Test[] ss = this.ss;
        II_Result[] rs = this.rs;

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
        }

        while (true) {
            final WorkerSync sync = workerSync;
            int checkpointCount = 0;

            for (int base = 0; base < actualStrideSize; base += localStrideSize) {
                evbelix_stride_actor3(base, base + localStrideSize);
                checkpointCount += 4;
                sync.awaitCheckpoint(checkpointCount);
            }
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, actualStrideSize, 2);
                return counter;
            } else {
                evbelix_consume_reinit(counter, ss, rs, null, actualStrideSize, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }
    }

    private void evbelix_stride_actor3(int start, int limit) {
        S1__S1_S1_S1__S2__S2_Test[] ss = this.ss;
        II_Result[] rs = this.rs;

        for (int i = start; i < limit; i++) {
            ss[i].actor3();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
        test = null;
    }
}

/**
 * Same round structure as EvbelixThread_actor1, but runs actor4, binds to map entry 3 and consumes
 * the last quarter, index 3, which ends at size.
 */
public class EvbelixThread_actor4 extends CounterThread<II_Result> {
    S1__S1_S1_S1__S2__S2_Test[] ss;
    II_Result[] rs;
    S1__S1_S1_S1__S2__S2_Test test;

    public EvbelixThread_actor4(S1__S1_S1_S1__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1_S1__S2__S2_Test test) {
        super("EvbelixThread_actor4");
        this.ss = ss;
        this.rs = rs;
        this.test = test;
    }

    @Override
    public Counter<II_Result> internalRun() {
        return evbelix_iteration_actor4();
    }

    private Counter<II_Result> evbelix_iteration_actor4() {
        int localStrideSize = config.strideSize;
        int actualStrideSize = config.strideSize * config.strideCount;

        Counter<II_Result> counter = new Counter<>();
        S1__S1_S1_S1__S2__S2_Test[] ss = this.ss;
        II_Result[] rs = this.rs;

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[3]);
        }

        while (true) {
            final WorkerSync sync = workerSync;
            int checkpointCount = 0;

            for (int base = 0; base < actualStrideSize; base += localStrideSize) {
                evbelix_stride_actor4(base, base + localStrideSize);
                checkpointCount += 4;
                sync.awaitCheckpoint(checkpointCount);
            }
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, actualStrideSize, 3);
                return counter;
            } else {
                evbelix_consume_reinit(counter, ss, rs, null, actualStrideSize, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }
    }

    private void evbelix_stride_actor4(int start, int limit) {
        S1__S1_S1_S1__S2__S2_Test[] ss = this.ss;
        II_Result[] rs = this.rs;

        for (int i = start; i < limit; i++) {
            ss[i].actor4();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
        test = null;
    }
}

}
