/*
 * Runs a four-actor concurrency test on L1_S2__L2_S1__S2__S2_Test, in which four threads each call
 * their own actor method on the same array of instances and an arbiter then fills an IIII_Result
 * that is tallied in a Counter. sanityCheck goes first: it runs one instance on four plain threads
 * and rethrows any failure, then gives a resource estimator to the config so it can pick a stride
 * count. internalRun then allocates strideSize * strideCount instance/result pairs, starts four
 * CounterThreads and sleeps for config.time milliseconds before raising control.stopping. Each
 * worker walks the whole array in strides and waits at shared WorkerSync checkpoints after each
 * stride. At the end of a round each worker consumes its own quarter of the results, and one
 * worker may swap in a fresh WorkerSync that carries the stop request.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;

/**
 * The runner is built from a ForkedTestConfig, and every phase below reads its sizes, timing and
 * affinity settings from that config.
 */
public final class L1_S2__L2_S1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIII_Result> {
    public L1_S2__L2_S1__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an actor that throws fails the test before
     * any sizing or timed run is attempted.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    // BEGIN: setup

    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        /**
         * The threads in evbelix_sanityCheck_API get null for t. internalRun calls actor methods
         * only through s, and the result object r is shared by all four check threads.
         */
        L1_S2__L2_S1__S2__S2_Test t;
        L1_S2__L2_S1__S2__S2_Test s;
        IIII_Result r;

        /**
         * The thread name passed to super is fixed, so every instance of this check thread carries
         * the same name.
         */
        public EvbelixThread_APICheck_actor1(L1_S2__L2_S1__S2__S2_Test t, L1_S2__L2_S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 receives the shared result object, while actor3 and actor4 below are called
            // with no arguments.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Purging drops the references held by a thread that has finished, so its instance and
            // result are no longer reachable through the thread object.
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__L2_S1__S2__S2_Test t;
        L1_S2__L2_S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__L2_S1__S2__S2_Test t, L1_S2__L2_S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor2 gets the same result object as actor1, so both may write into one IIII_Result
            // before the arbiter runs.
            s.actor2(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__L2_S1__S2__S2_Test t;
        L1_S2__L2_S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__L2_S1__S2__S2_Test t, L1_S2__L2_S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor3 is called without the result object, so anything it contributes must reach
            // the arbiter through the instance s.
            s.actor3();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__L2_S1__S2__S2_Test t;
        L1_S2__L2_S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__L2_S1__S2__S2_Test t, L1_S2__L2_S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor4, like actor3, works only on the shared instance.
            s.actor4();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * All four threads start before any join, so their actor calls on the single instance may
     * overlap. The arbiter runs only after every join and sees what the actors wrote, because a
     * join orders a thread's actions before the code that follows it. The finished result is
     * recorded once with weight 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S2__L2_S1__S2__S2_Test s = new L1_S2__L2_S1__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start(); t2.start(); t3.start(); t4.start();
        // Joins go in thread order, and the first throwable found is rethrown at once. If t1
        // failed, then t2 to t4 are not joined or purged by this method.
        t1.join(); if (t1.throwable() != null) throw t1.throwable(); t1.purge();
        t2.join(); if (t2.throwable() != null) throw t2.throwable(); t2.purge();
        t3.join(); if (t3.throwable() != null) throw t3.throwable(); t3.purge();
        t4.join(); if (t4.throwable() != null) throw t4.throwable(); t4.purge();
        // The arbiter reads the state that all four actors left behind, so it has to come after
        // the last join.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Check threads of this kind return a long: the number of bytes allocated while the actor loop
     * ran, measured as the difference of two readings taken on the running thread.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The reading is taken just before the loop and subtracted just after it. Allocation
            // by thread creation and by the caller is left out of this thread's figure.
            long tStart = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - tStart;
        }

        private void evbelix_check_actor1(L1_S2__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            // Each check thread runs its actor over indexes 0 to size-1 with no strides or
            // checkpoints, so the four threads run free against one another.
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            // purge clears the arrays but not size, which is a plain int and holds no reference.
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long tStart = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - tStart;
        }

        private void evbelix_check_actor2(L1_S2__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // actor2 writes into the result at the same index that actor1 uses, so rs[c] pairs
                // with ss[c] throughout.
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long tStart = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - tStart;
        }

        private void evbelix_check_actor3(L1_S2__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // The result array is passed in only for a uniform signature; actor3 is called
                // with no arguments.
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long tStart = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - tStart;
        }

        private void evbelix_check_actor4(L1_S2__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // Same walk as the other check threads, calling actor4 on each instance.
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * The estimator is handed the real counter, so the outcomes of each sizing run are recorded
     * alongside the API check result.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] ticks) {
            long jStart = System.nanoTime();
            long tStart = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // A fresh pair of arrays of the given size is built for every call. Each index holds
            // its own instance and result, so runs never share state.
            L1_S2__L2_S1__S2__S2_Test[] ss = new L1_S2__L2_S1__S2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S2__L2_S1__S2__S2_Test s = new L1_S2__L2_S1__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                rs[c] = r;
                ss[c] = s;
            }
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start(); t2.start(); t3.start(); t4.start();
            // ticks[0] first gains each thread's own allocation figure. If a join is interrupted,
            // that thread's figure and its purge are skipped, and the code moves on to the next
            // thread.
            try { t1.join(); ticks[0] += t1.result(); t1.purge();} catch (InterruptedException e) {}
            try { t2.join(); ticks[0] += t2.result(); t2.purge();} catch (InterruptedException e) {}
            try { t3.join(); ticks[0] += t3.result(); t3.purge();} catch (InterruptedException e) {}
            try { t4.join(); ticks[0] += t4.result(); t4.purge();} catch (InterruptedException e) {}
            // Arbiters run only after all four joins have returned, matching the order used in the
            // API check.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                // Every result is recorded with weight 1. For example, size 1000 adds 1000 entries
                // to the counter.
                counter.record(rs[c], 1);
            }
            long jEnd = System.nanoTime();
            long tEnd = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // The whole-call allocation delta is added on top of the per-thread figures. For
            // example, threads reporting 200, 0, 0, 0 bytes with a total delta of 5000 raise
            // ticks[0] by 5200.
            ticks[0] += (tEnd - tStart);
            ticks[1] += (jEnd - jStart);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        // The estimator goes to config.adjustStrideCount, and internalRun later reads
        // config.strideCount to size its arrays.
        config.adjustStrideCount(estimator);
    }

    // END: setup

    // BEGIN: internals

    volatile WorkerSync workerSync;

    /**
     * Returns the four worker threads while they are still running. The caller joins them and
     * gathers each thread's Counter.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // The product is computed in int. For example, strideSize 100 and strideCount 5 give 500
        // instance/result pairs, walked by every worker.
        int totalSize = config.strideSize * config.strideCount;

        // init the shared state
        L1_S2__L2_S1__S2__S2_Test[] ss = new L1_S2__L2_S1__S2__S2_Test[totalSize];
        // Every index gets its own instance and result, and all four workers use index i on the
        // same pair.
        IIII_Result[] rs = new IIII_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            ss[c] = new L1_S2__L2_S1__S2__S2_Test();
            rs[c] = new IIII_Result();
        }

        // recreate the worker sync for required thread count
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // This flag must be false before the workers start. Each replacement WorkerSync copies
        // control.stopping, and a true value would end the run after its first round.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Binding is attempted only when localAffinity is set. The workers later pin
                // themselves to cores from localAffinityMap.
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // does not matter, it's interference avoidance
            }
        }

        // init the threads
        ArrayList<CounterThread<IIII_Result>> ts = new ArrayList<>(4);
        // Workers are given null for their single-instance slot and work only through ss and rs.
        EvbelixThread_actor1 t1 = new EvbelixThread_actor1(ss, rs, null);
        ts.add(t1);
        EvbelixThread_actor2 t2 = new EvbelixThread_actor2(ss, rs, null);
        ts.add(t2);
        EvbelixThread_actor3 t3 = new EvbelixThread_actor3(ss, rs, null);
        ts.add(t3);
        EvbelixThread_actor4 t4 = new EvbelixThread_actor4(ss, rs, null);
        ts.add(t4);

        // start the threads
        for (CounterThread<IIII_Result> t : ts) {
            // Threads are started in list order, actor1 first. Each one begins its first round on
            // the WorkerSync created above.
            t.start();
        }
        // A time of zero or less skips the sleep, so stopping is raised almost at once, yet the
        // workers still finish at least one full round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ok, stopping early
            }
        }
        // Raising the flag does not halt a round that is under way. The next WorkerSync built at
        // the end of a round copies true, and the round run under it ends with the final consume.
        control.stopping = true;

        // hand over the threads for the caller to collect
        return ts;
    }

    /**
     * Each worker handles the slice from cIter*totalSize/4 up to (cIter+1)*totalSize/4. For
     * totalSize 10 the slices are 0-2, 2-5, 5-7 and 7-10, so the four slices cover every index
     * once with no overlap. Nothing is reset here because the threads return right after.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1__S2__S2_Test s, int totalSize, int cIter) {
        int from = (cIter * totalSize) / 4;
        int to = ((cIter + 1) * totalSize) / 4;
        for (int c = from; c < to; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter slicing as evbelix_ni_consume_final, but after recording it returns
     * the instance and result to zero so the next round starts clean.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1__S2__S2_Test s, int totalSize, int cIter) {
        int from = (cIter * totalSize) / 4;
        int to = ((cIter + 1) * totalSize) / 4;
        for (int c = from; c < to; c++) {
            IIII_Result r = rs[c];
            L1_S2__L2_S1__S2__S2_Test ls = ss[c];

            // The arbiter must read the state before x1 and x2 are cleared.
            ls.arbiter(r);

            ls.x1 = 0;
            ls.x2 = 0;
            // Recording happens before r1 to r4 are zeroed, so the counter is given the values
            // from this round.
            counter.record(r, 1);

            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Inner, non-static classes, because the workers read config, control and the volatile
     * workerSync field of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2__L2_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L2_S1__S2__S2_Test s;

        public EvbelixThread_actor1(L1_S2__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // init the iteration-local state
            int totalSize = config.strideSize * config.strideCount;
            // The stride sets how many elements a worker runs before each checkpoint wait.
            int strideSize = config.strideSize;
            L1_S2__L2_S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            Counter<IIII_Result> counter = new Counter<>();
            int checkpoint;

            // pin the thread
            if (config.localAffinity) {
                // actor1 takes slot 0 of the affinity map; the other workers take slots 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // here we go
            for (;;) {
                // cache the sync instance for this round
                final WorkerSync s = workerSync;
                // Every round starts at checkpoint 0, because the WorkerSync cached for the round
                // may be a new instance.
                checkpoint = 0;

                // normal iteration
                for (int i = 0; i < totalSize; i += strideSize) {
                    // For strideSize 100 and totalSize 500 there are five strides, [0,100) through
                    // [400,500). After them the target has risen to 4, 8, 12, 16 and 20, growing
                    // each time by 4, the thread count given to WorkerSync.
                    evbelix_stride_actor1(i, i + strideSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                // outside the loop: either stopping, or consume the results and re-init
                if (s.stopping) {
                    // actor1 always consumes quarter 0, so each returned Counter holds one quarter
                    // of every round's results.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
                }

                // post-iteration handling
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Runs actor1 on indexes iStart to iEnd-1, passing each instance the result object at the
         * same index.
         */
        private void evbelix_stride_actor1(int iStart, int iEnd) {
            // read out the instances
            L1_S2__L2_S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            // default loop: actor method
            for (int i = iStart; i < iEnd; i++) {
                L1_S2__L2_S1__S2__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                int map = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2__L2_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L2_S1__S2__S2_Test s;

        public EvbelixThread_actor2(L1_S2__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            // init the iteration-local state
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            L1_S2__L2_S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            Counter<IIII_Result> counter = new Counter<>();
            int checkpoint;

            // pin the thread
            if (config.localAffinity) {
                // Slot 1 of the affinity map belongs to actor2.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            // here we go
            for (;;) {
                // cache the sync instance for this round
                final WorkerSync s = workerSync;
                checkpoint = 0;

                // normal iteration
                for (int i = 0; i < totalSize; i += strideSize) {
                    evbelix_stride_actor2(i, i + strideSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                // outside the loop: either stopping, or consume the results and re-init
                if (s.stopping) {
                    // actor2 consumes quarter 1 of the array in both the final and the reinit
                    // path.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
                }

                // post-iteration handling
                if (s.tryStartUpdate()) {
                    // This is the same swap as in actor1; whichever thread is allowed by
                    // tryStartUpdate performs it.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int iStart, int iEnd) {
            // read out the instances
            L1_S2__L2_S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            // default loop: actor method
            for (int i = iStart; i < iEnd; i++) {
                L1_S2__L2_S1__S2__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                int map = r.evbelix_trap;
                // actor2 writes into the same rs[i] that actor1 uses for this index during the
                // round.
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2__L2_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L2_S1__S2__S2_Test s;

        public EvbelixThread_actor3(L1_S2__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            // init the iteration-local state
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            L1_S2__L2_S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            Counter<IIII_Result> counter = new Counter<>();
            int checkpoint;

            // pin the thread
            if (config.localAffinity) {
                // Slot 2 of the affinity map belongs to actor3.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            // here we go
            for (;;) {
                // cache the sync instance for this round
                final WorkerSync s = workerSync;
                checkpoint = 0;

                // normal iteration
                for (int i = 0; i < totalSize; i += strideSize) {
                    evbelix_stride_actor3(i, i + strideSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                // outside the loop: either stopping, or consume the results and re-init
                if (s.stopping) {
                    // actor3 consumes quarter 2, even though its own actor never receives a result
                    // object.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
                }

                // post-iteration handling
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * actor3 takes no result object, so this stride reads only ss and leaves rs to the other
         * workers and the arbiter.
         */
        private void evbelix_stride_actor3(int iStart, int iEnd) {
            // read out the instances
            L1_S2__L2_S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            // default loop: actor method
            for (int i = iStart; i < iEnd; i++) {
                L1_S2__L2_S1__S2__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2__L2_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L2_S1__S2__S2_Test s;

        public EvbelixThread_actor4(L1_S2__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            // init the iteration-local state
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            L1_S2__L2_S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            Counter<IIII_Result> counter = new Counter<>();
            int checkpoint;

            // pin the thread
            if (config.localAffinity) {
                // Slot 3 of the affinity map belongs to actor4.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            // here we go
            for (;;) {
                // cache the sync instance for this round
                final WorkerSync s = workerSync;
                checkpoint = 0;

                // normal iteration
                for (int i = 0; i < totalSize; i += strideSize) {
                    evbelix_stride_actor4(i, i + strideSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                // outside the loop: either stopping, or consume the results and re-init
                if (s.stopping) {
                    // actor4 takes the last quarter, which for totalSize 10 is indexes 7 to 9.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);
                }

                // post-iteration handling
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Like actor3, this stride reads only the instance array, because actor4 takes no
         * arguments.
         */
        private void evbelix_stride_actor4(int iStart, int iEnd) {
            // read out the instances
            L1_S2__L2_S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            // default loop: actor method
            for (int i = iStart; i < iEnd; i++) {
                L1_S2__L2_S1__S2__S2_Test s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            // purge clears the arrays and the unused single-instance slot once the thread's
            // counter has been returned.
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    // END: internals

}
