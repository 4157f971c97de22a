/*
 * Runs a four-thread stress test: each thread calls one actor method on every entry of a shared
 * array of L1_L1__L2_S1__S1__S2_Test instances, then arbiter judges each instance and its
 * IIIII_Result is tallied in a Counter. sanityCheck first drives a single instance through all
 * four actors and the arbiter, then hands the config an estimator that times trial batches and
 * measures their allocation. internalRun allocates strideSize * strideCount instances and results,
 * starts the four workers, and sets control.stopping after the configured time. The workers walk
 * the array in strides and meet at WorkerSync checkpoints. At the end of each pass, each worker
 * judges, records and resets its own quarter of the array, and a worker whose tryStartUpdate
 * succeeds installs a fresh WorkerSync that carries the stop flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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
 * config and control are inherited from Runner; every worker thread below reads them through the
 * enclosing instance.
 */
public final class L1_L1__L2_S1__S1__S2_Test_jcstress extends Runner<IIIII_Result> {


    /**
     * Shared by all four workers and swapped between passes. Because the field is volatile, a
     * WorkerSync installed by one worker is seen by the others on their next read.
     */
    volatile WorkerSync workerSync;

    public L1_L1__L2_S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, and an exception it rethrows from an actor ends the sanity check
     * before any stride sizing is done.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance, writing into the shared result; purge drops the
     * references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__L2_S1__S1__S2_Test t;
        L1_L1__L2_S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__L2_S1__S1__S2_Test t, L1_L1__L2_S1__S1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            
            s.actor1(r);
        }

        /**
         * Clearing the fields lets the test instance and result be collected even while this
         * thread object is still referenced.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__L2_S1__S1__S2_Test t;
        L1_L1__L2_S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__L2_S1__S1__S2_Test t, L1_L1__L2_S1__S1__S2_Test s, IIIII_Result r) {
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
     * actor3 takes no result, so r is stored but never passed to the test.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__L2_S1__S1__S2_Test t;
        L1_L1__L2_S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__L2_S1__S1__S2_Test t, L1_L1__L2_S1__S1__S2_Test s, IIIII_Result r) {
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
     * Same shape as the actor3 checker; actor4 also takes no result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__L2_S1__S1__S2_Test t;
        L1_L1__L2_S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__L2_S1__S1__S2_Test t, L1_L1__L2_S1__S1__S2_Test s, IIIII_Result r) {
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
     * Runs each actor once, concurrently, on one fresh instance, then applies arbiter and records
     * a single outcome. This checks that the actor and arbiter calls complete before any timed
     * run.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L1__L2_S1__S1__S2_Test test = new L1_L1__L2_S1__S1__S2_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread t1,t2,t3,t4;

        // The first constructor argument is null here; only s and r are used by internalRun.
        t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        t2 = new EvbelixThread_APICheck_actor2(null, test, r);
        t3 = new EvbelixThread_APICheck_actor3(null, test, r);
        t4 = new EvbelixThread_APICheck_actor4(null, test, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins happen in actor order. A throwable from an earlier thread is rethrown before the
        // later threads are joined or purged.
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();

        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();

        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();

        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();

        // arbiter runs only after all four joins, so the join rules of the Java memory model make
        // every actor's writes visible to it.
        test.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size instances and returns how much
     * AllocProfileSupport.getAllocatedBytes grew across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            // The difference of two readings is returned; for example, readings of 1000 and 1400
            // give 400.
            return (after - before);
        }

        private void evbelix_check_actor1(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor2(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }
    /**
     * Unlike the actor1 and actor2 checkers, this loop passes no result, because actor3 takes
     * none.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor3(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }
    /**
     * Same as the actor3 checker, but calls actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor4(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Cost probe handed to the config: each runWith call builds a batch of the requested size,
     * runs all four actors over it, judges and records every result, and adds the measured cost to
     * estimates.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * estimates[0] accumulates allocated bytes and estimates[1] accumulates elapsed
         * nanoseconds. Both use +=, so repeated calls sum into the same array.
         */
        @Override
        public void runWith(int size, long[] estimates) {
            // Both readings are taken before the arrays are built, so the batch allocation is part
            // of the totals added at the end.
            long startTime = System.nanoTime();
            long start = AllocProfileSupport.getAllocatedBytes();
            L1_L1__L2_S1__S1__S2_Test[] ss = new L1_L1__L2_S1__S1__S2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L1__L2_S1__S1__S2_Test test = new L1_L1__L2_S1__S1__S2_Test();
                rs[c] = new IIIII_Result();
                ss[c] = test;
            }
            LongThread t1, t2, t3, t4;
            t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that actor's result is neither added nor purged, and the
            // next actor is still joined.
            try {
                t1.join();
                // Each actor's own allocation delta is added to estimates[0], on top of the
                // whole-run delta added after the batch.
                estimates[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { /*ignore*/}
            try {
                t2.join();
                estimates[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { /*ignore*/}
            try {
                t3.join();
                estimates[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { /*ignore*/}
            try {
                t4.join();
                estimates[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) { /*ignore*/}

            // Judging waits until all four joins are attempted, so arbiter sees each actor's
            // writes for every joined thread.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Every judged result is recorded with weight 1 in the counter, so outcomes from
            // sizing runs are counted alongside the main run.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long end = System.nanoTime();
            long finish = AllocProfileSupport.getAllocatedBytes();
            // For example, a start reading of 5000 and a finish reading of 9000 add 4000 to
            // estimates[0].
            estimates[0] += (finish - start);
            estimates[1] += (end - startTime);
        }
    }

    /**
     * The estimator shares the sanity-check counter, so results from every runWith call land
     * there.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Builds the shared array, starts four workers and lets them run for config.time milliseconds,
     * then raises control.stopping and returns the threads while they are still running.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // For example, strideSize 3 and strideCount 2 give 6 shared instances; each worker makes 2
        // stride steps per pass.
        int numSharedTests = config.strideSize * config.strideCount;

        L1_L1__L2_S1__S1__S2_Test[] ss = new L1_L1__L2_S1__S1__S2_Test[numSharedTests];
        IIIII_Result[] rs = new IIIII_Result[numSharedTests];
        // Each slot gets its own instance and result, so every index is one independent run of the
        // four actors.
        for (int c = 0; c < numSharedTests; c++) {
            ss[c] = new L1_L1__L2_S1__S1__S2_Test();
            rs[c] = new IIIII_Result();
        }
        // The worker count of 4 matches the number of threads added below and the step by which
        // each worker advances its checkpoint value.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // The flag is cleared before any worker starts, so the first WorkerSync installed by a
        // worker does not carry a stale stop.
        control.stopping = false;
        // Binds the calling thread. A failure to bind is ignored, so the run goes ahead without
        // affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) { /* ignore */ }
        }
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(4);

        // Workers receive the shared arrays; their single-instance argument is null and is not
        // used in their loops.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        

        for (CounterThread t : threads) {
            t.start();
        }

        // An interrupt only cuts the wait short; the stop flag is still raised right after it.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Workers see this only through a WorkerSync built after this point, since each new
        // WorkerSync copies control.stopping when it is constructed.
        control.stopping = true;
        return threads;
    }

    /**
     * Judges and records the quarter of the shared array owned by threadId, without resetting it.
     * Workers call this on their last pass.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S1__S1__S2_Test s, int numSharedTests, int threadId) {
        // Bounds are threadId*n/4 and (threadId+1)*n/4. With n = 10 the four ranges are [0,2),
        // [2,5), [5,7) and [7,10): consecutive, with no gap or overlap, ending at n. The products
        // need 4*n to fit in an int.
        int stride = ((threadId + 0) * numSharedTests) / 4;
        int maxStride = ((threadId + 1) * numSharedTests) / 4;
        for (int c = stride; c < maxStride; c++) {
            IIIII_Result result = rs[c];
            ss[c].arbiter(result);
            counter.record(result, 1);
        }
    }

    /**
     * Same quarter split as the final consumer, but after recording, each instance and result is
     * zeroed so the next pass starts from the initial state.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S1__S1__S2_Test s, int numSharedTests, int threadId) {
        int stride = ((threadId + 0) * numSharedTests) / 4;
        int maxStride = ((threadId + 1) * numSharedTests) / 4;
        for (int c = stride; c < maxStride; c++) {
            IIIII_Result result = rs[c];
            L1_L1__L2_S1__S1__S2_Test state = ss[c];

            // arbiter runs before x1 and x2 are cleared, because it judges the state this pass
            // left behind.
            state.arbiter(result);
            state.x1 = 0;
            state.x2 = 0;
            // The result is passed to record before r1 through r5 are zeroed. Clearing first would
            // record zeros instead of this pass's outcome.
            counter.record(result, 1);
            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
            result.r4 = 0;
            result.r5 = 0;
        }
    }
    /**
     * Inner class, so it reads config, control and workerSync of the enclosing runner; it calls
     * actor1 on every shared instance.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L2_S1__S1__S2_Test s;

        public EvbelixThread_actor1(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S1__S1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each loop iteration is one full pass over the array. Between strides the worker waits at
         * a checkpoint, and after the pass it either finishes, or recycles its quarter and
         * continues.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int numSharedTests = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();

            // Worker 0 uses entry 0 of the affinity map; the other workers use entries 1, 2 and 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            // WorkerSync is read into a local once per pass, so every checkpoint and the stop test
            // in that pass use the same object, even if a new one is installed meanwhile.
            while (true) {
                // Volatile read WorkerSync object
                WorkerSync s = workerSync;
                int t = 0;
                int o;
                // Since numSharedTests equals strideSize * strideCount, the loop makes strideCount
                // steps and o + strideSize never exceeds the array. With stride 3 and count 2, o
                // is 0 and then 3, and the checkpoints are 4 and 8.
                for (o = 0; o < numSharedTests; o += strideSize) {
                    evbelix_stride_actor1(o, o + strideSize);
                    // Check WorkerSync checkpoint
                    t = t + 4;
                    s.awaitCheckpoint(t);
                }
                // Stopping is checked only after a complete pass, so every instance has been run
                // by all actors before it is judged.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, numSharedTests, 0);
                    break;
                }
                // The worker passes its own id 0, so it only touches indices in its quarter, and
                // the four workers never touch the same slot here.
                evbelix_consume_reinit(counter, ss, rs, null, numSharedTests, 0);
                // The replacement copies the current control.stopping, which is how the stop
                // raised by internalRun reaches the workers on their next pass.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor1 on indices [o, maxStrides). The arrays are copied into locals first, so the
         * loop reads fields once instead of on every index.
         */
        private void evbelix_stride_actor1(int o, int maxStrides) {
            L1_L1__L2_S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int o2 = o; o2 < maxStrides; o2++) {
                L1_L1__L2_S1__S1__S2_Test s = ss[o2];
                IIIII_Result r = rs[o2];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the shared arrays so the returned thread object no longer keeps them alive.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }
    /**
     * Same pass structure as actor1 but calls actor2, uses affinity entry 1 and owns quarter 1 of
     * the array.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L2_S1__S1__S2_Test s;

        public EvbelixThread_actor2(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S1__S1__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int numSharedTests = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Volatile read WorkerSync object
                WorkerSync s = workerSync;
                int t = 0;
                int o;
                for (o = 0; o < numSharedTests; o += strideSize) {
                    evbelix_stride_actor2(o, o + strideSize);
                    // Check WorkerSync checkpoint
                    t = t + 4;
                    s.awaitCheckpoint(t);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, numSharedTests, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, numSharedTests, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int o, int maxStrides) {
            L1_L1__L2_S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int o2 = o; o2 < maxStrides; o2++) {
                L1_L1__L2_S1__S1__S2_Test s = ss[o2];
                IIIII_Result r = rs[o2];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }
    /**
     * Calls actor3, which takes no result; uses affinity entry 2 and owns quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L2_S1__S1__S2_Test s;

        public EvbelixThread_actor3(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S1__S1__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int numSharedTests = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                // Volatile read WorkerSync object
                WorkerSync s = workerSync;
                int t = 0;
                int o;
                for (o = 0; o < numSharedTests; o += strideSize) {
                    evbelix_stride_actor3(o, o + strideSize);
                    // Check WorkerSync checkpoint
                    t = t + 4;
                    s.awaitCheckpoint(t);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, numSharedTests, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, numSharedTests, 2);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        /**
         * rs is copied to a local but not read, since actor3 takes no result.
         */
        private void evbelix_stride_actor3(int o, int maxStrides) {
            L1_L1__L2_S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int o2 = o; o2 < maxStrides; o2++) {
                L1_L1__L2_S1__S1__S2_Test s = ss[o2];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }
    /**
     * Calls actor4, which takes no result; uses affinity entry 3 and owns the last quarter, which
     * ends exactly at numSharedTests.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L2_S1__S1__S2_Test s;

        public EvbelixThread_actor4(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S1__S1__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int numSharedTests = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                // Volatile read WorkerSync object
                WorkerSync s = workerSync;
                int t = 0;
                int o;
                for (o = 0; o < numSharedTests; o += strideSize) {
                    evbelix_stride_actor4(o, o + strideSize);
                    // Check WorkerSync checkpoint
                    t = t + 4;
                    s.awaitCheckpoint(t);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, numSharedTests, 3);
                    break;
                }
                // With id 3 the range is [3n/4, n), so any remainder from the integer division is
                // covered here.
                evbelix_consume_reinit(counter, ss, rs, null, numSharedTests, 3);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int o, int maxStrides) {
            L1_L1__L2_S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int o2 = o; o2 < maxStrides; o2++) {
                L1_L1__L2_S1__S1__S2_Test s = ss[o2];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }
}
