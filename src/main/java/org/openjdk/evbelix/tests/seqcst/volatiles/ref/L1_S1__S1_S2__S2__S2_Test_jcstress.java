/*
 * Runs a four-thread stress test over arrays of L1_S1__S1_S2__S2__S2_Test instances. Each thread
 * calls one of actor1..actor4 on every instance, and only actor1 is handed the matching
 * LLL_Result. Afterwards arbiter settles each result and a Counter tallies it. Before the timed
 * run, sanityCheck runs the four actors once on a single instance, then gives config a resource
 * estimator that times trial runs and measures their allocation. internalRun allocates
 * strideSize*strideCount instances, starts four CounterThreads, sleeps for the configured time and
 * raises control.stopping. The workers step through strides in lockstep via a shared WorkerSync,
 * reset their quarter of the arrays after each pass, and return their Counter on the pass whose
 * sync says stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Runner typed on LLL_Result; the config and control fields used throughout come from the
 * superclass.
 */
public final class L1_S1__S1_S2__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<LLL_Result> {
    /**
     * Current sync object for the four workers. It is volatile so that a replacement published by
     * one worker after a pass is seen by the others when they read it at the start of their next
     * pass.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S1__S1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so if it throws, the resource estimation never starts.
     */
    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Thread wrapper that calls actor1 once on the shared instance with the shared result; purge
     * drops its references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__S1_S2__S2__S2_Test t;
        L1_S1__S1_S2__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1_S2__S2__S2_Test t, L1_S1__S1_S2__S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 wrapper, but actor2 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__S1_S2__S2__S2_Test t;
        L1_S1__S1_S2__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1_S2__S2__S2_Test t, L1_S1__S1_S2__S2__S2_Test s, LLL_Result r) {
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
     * Same shape as the actor1 wrapper, but calls actor3 without a result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__S1_S2__S2__S2_Test t;
        L1_S1__S1_S2__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1_S2__S2__S2_Test t, L1_S1__S1_S2__S2__S2_Test s, LLL_Result r) {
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
     * Same shape as the actor1 wrapper, but calls actor4 without a result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__S1_S2__S2__S2_Test t;
        L1_S1__S1_S2__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1_S2__S2__S2_Test t, L1_S1__S1_S2__S2__S2_Test s, LLL_Result r) {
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
     * Runs all four actors concurrently on one fresh instance and one result, then calls arbiter
     * and records the single outcome with count 1. Joins go in actor order, so a throwable from t1
     * is rethrown before t2..t4 are joined, and it propagates out of sanityCheck unchanged.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        L1_S1__S1_S2__S2__S2_Test s = new L1_S1__S1_S2__S2__S2_Test();
        LLL_Result r = new LLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads start before any join, so the actors really overlap rather than running
        // one after another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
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
        // arbiter runs only after every join, so it sees the state left by all four actors.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Returns the getAllocatedBytes delta taken around one run of actor1 over the first size
     * instances, each paired with its own result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__S1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long total = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            total = AllocProfileSupport.getAllocatedBytes() - total;
            return total;
        }

        /**
         * size equals the array length built in runWith, so every slot is visited once.
         */
        private void evbelix_check_actor1(L1_S1__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__S1_S2__S2__S2_Test s = ss[i];
                LLL_Result r = rs[i];
                s.actor1(r);
            }
        }
            /**
             * Clears only the array references; size is a primitive and stays as is.
             */
            @Override
            public void purge() {
                ss = null;
                rs = null;
            }
    }

    /**
     * Like the actor1 check thread, but calls actor2 only, so rs is carried but never indexed.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long total = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            total = AllocProfileSupport.getAllocatedBytes() - total;
            return total;
        }

        private void evbelix_check_actor2(L1_S1__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__S1_S2__S2__S2_Test s = ss[i];
                s.actor2();
            }
        }
            @Override
            public void purge() {
                ss = null;
                rs = null;
            }
    }

    /**
     * Like the actor2 check thread, but calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long total = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            total = AllocProfileSupport.getAllocatedBytes() - total;
            return total;
        }

        private void evbelix_check_actor3(L1_S1__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__S1_S2__S2__S2_Test s = ss[i];
                s.actor3();
            }
        }
            @Override
            public void purge() {
                ss = null;
                rs = null;
            }
    }

    /**
     * Like the actor2 check thread, but calls actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__S1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long total = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            total = AllocProfileSupport.getAllocatedBytes() - total;
            return total;
        }

        private void evbelix_check_actor4(L1_S1__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__S1_S2__S2__S2_Test s = ss[i];
                s.actor4();
            }
        }
            @Override
            public void purge() {
                ss = null;
                rs = null;
            }
    }

    /**
     * Estimator handed to config.adjustStrideCount. Each runWith call builds its own fresh
     * instances, so one trial size never reuses state from another. Its outcomes go into the same
     * counter the sanity check uses.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds into res rather than assigning: res[0] collects allocated bytes and res[1] collects
         * elapsed nanoseconds, so repeated calls with one array sum up. For example, size 50
         * builds 50 instances and 50 results, each of the four threads runs its actor on all 50,
         * and counter gains 50 recordings.
         */
        @Override
        public void runWith(int size, long[] res) {
            long allTime = System.nanoTime();
            long custom = AllocProfileSupport.getAllocatedBytes();
            L1_S1__S1_S2__S2__S2_Test[] ss = new L1_S1__S1_S2__S2__S2_Test[size];
            LLL_Result[] rs = new LLL_Result[size];
            // Every slot is filled before any thread starts, so no actor ever meets a null
            // element.
            for (int c = 0; c < size; c++) {
                L1_S1__S1_S2__S2__S2_Test s = new L1_S1__S1_S2__S2__S2_Test();
                LLL_Result r = new LLL_Result();
                ss[c] = s;
                rs[c] = r;
            }

            // All four threads share the same arrays, so instance c is touched by every actor
            // concurrently, as in the timed run.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each join adds that thread's allocation delta to res[0]. If interrupted, the add and
            // purge for that thread are skipped and the next join follows.
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }
            // Arbitration waits for all joins, and recording happens in a separate pass after
            // every arbiter call has finished.
            for (int c = 0; c < size; c++) {
                L1_S1__S1_S2__S2__S2_Test s = ss[c];
                LLL_Result r = rs[c];
                s.arbiter(r);
            }
            for (int c = 0; c < size; c++) {
                LLL_Result r = rs[c];
                counter.record(r, 1);
            }

            // allTime spans setup, the threads, arbitration and recording. custom spans the same
            // stretch, including the array allocation.
            allTime = System.nanoTime() - allTime;
            custom = AllocProfileSupport.getAllocatedBytes() - custom;

            // res[0] ends up with the four per-thread deltas plus this whole-method delta.
            res[0] += custom;
            res[1] += allTime;
        }
    }

    /**
     * The estimator records into the given counter, so trial outcomes are tallied alongside the
     * API check's single one.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Starts the timed run and returns the four worker threads, which may still be running when
     * this returns.
     */
    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 10 give 1000 instances. Each worker then
        // makes 10 strides per pass, with checkpoints 4, 8, ..., 40.
        int totalSize = config.strideSize * config.strideCount;
        L1_S1__S1_S2__S2__S2_Test[] ss = new L1_S1__S1_S2__S2__S2_Test[totalSize];
        LLL_Result[] rs = new LLL_Result[totalSize];
        for (int c =0; c < totalSize; c++) {
            ss[c] = new L1_S1__S1_S2__S2__S2_Test();
            rs[c] = new LLL_Result();
        }

        // Built with stopping false and a count of 4, matching the four threads below and the step
        // of 4 per stride in each worker.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Workers read control.stopping only when building the next WorkerSync, so setting it true
        // below takes effect at a pass boundary.
        control.stopping = false;
        // A binding failure is ignored and the run goes on without affinity.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        // List order is actor order, which matches the affinity map index and the quarter index
        // each worker uses.
        ArrayList<CounterThread<LLL_Result>> threads = new java.util.ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : threads) {
            t.start();
        }

        // The first WorkerSync always has stopping false, so every run makes at least two passes,
        // even when time is 0 or less and no sleep happens.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do not care.
            }
        }
        // Workers see this only through a WorkerSync built after this point, and then finish that
        // whole pass before returning.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records one quarter of the arrays without resetting them, for the last pass.
     * For example, totalSize 10 gives index 0 slots 0..1, index 1 slots 2..4, index 2 slots 5..6
     * and index 3 slots 7..9. Integer division keeps the bounds rising, and index 3 ends at
     * totalSize, so the quarters are disjoint and cover every slot.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, L1_S1__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1_S2__S2__S2_Test t,
                    int totalSize, int actorIndex) {
        int size = (totalSize*actorIndex/4);
        int nextSize = (totalSize*(actorIndex+1)/4);
        for (int c = size; c < nextSize; c++) {
            LLL_Result r = rs[c];
            L1_S1__S1_S2__S2__S2_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final, but it also resets the instance and result
     * fields for the next pass.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, L1_S1__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1_S2__S2__S2_Test t,
                    int totalSize, int actorIndex) {
        int size = (totalSize*actorIndex/4);
        int nextSize = (totalSize*(actorIndex+1)/4);
        for (int c = size; c < nextSize; c++) {
            LLL_Result r = rs[c];
            L1_S1__S1_S2__S2__S2_Test s = ss[c];
            s.arbiter(r);
            // Clearing comes after arbiter and record, so this pass's outcome is tallied before
            // the fields return to null and the next pass starts from null fields.
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }

    /**
     * Worker for actor1. It is an inner class, so it reads config, control and workerSync from the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        L1_S1__S1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;

        public EvbelixThread_actor1(L1_S1__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        L1_S1__S1_S2__S2__S2_Test test;

        /**
         * Repeats whole passes over all instances. After each pass it either returns its counter,
         * when the pass's sync says stopping, or resets its quarter and moves on to the next sync.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
                int totalSize = config.strideSize * config.strideCount;
                int strideSize = config.strideSize;
                Counter<LLL_Result> counter = new Counter<>();

                // actor1 binds to entry 0 of localAffinityMap; actors 2 to 4 use entries 1 to 3.
                if (config.localAffinity) {
                    org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
                }
                while (true) {
                    // Read once per pass, so every stride and the stopping check use the same sync
                    // object even if another worker publishes a new one meanwhile.
                    org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                    int checkpoint = 0;
                    // totalSize is a multiple of strideSize, so size+strideSize never exceeds the
                    // array length.
                    for (int size=0; size < totalSize; size+=strideSize) {
                        evbelix_stride_actor1(size, size+strideSize);
                        // The target grows by 4 per stride, the same count given to WorkerSync, so
                        // after the k-th stride the worker waits on 4k.
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                    }
                    // Checked only after the pass's last stride, so a stopping pass still covers
                    // every instance.
                    if (sync.stopping) {
                        evbelix_ni_consume_final(counter, ss, rs, test, totalSize, 0);
                        return counter;
                    } else {
                        // Each worker resets only its own quarter. The quarters are disjoint and
                        // together span the arrays, so every slot is reset exactly once per pass.
                        evbelix_consume_reinit(counter, ss, rs, test, totalSize, 0);
                    }
                    // Only a worker for which tryStartUpdate returns true publishes the next
                    // WorkerSync, built from the current control.stopping. Every worker then calls
                    // postUpdate on the old one.
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
        }

        /**
         * Runs actor1 over indices ssize up to esize, exclusive, with each instance's matching
         * result; the fields are copied to locals once per stride.
         */
        private void evbelix_stride_actor1(int ssize, int esize) {
            L1_S1__S1_S2__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int index=ssize; index < esize; index++) {
                L1_S1__S1_S2__S2__S2_Test s = ss[index];
                LLL_Result r = rs[index];
                int t = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the array and test references; internalRun has already returned its counter by the
         * time this is useful.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same pass and stride loop as EvbelixThread_actor1, with affinity entry 1 and quarter index
     * 1; actor2 is called without a result.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        L1_S1__S1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;

        public EvbelixThread_actor2(L1_S1__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        L1_S1__S1_S2__S2__S2_Test test;

        private Counter<LLL_Result> evbelix_iteration_actor2() {
                int totalSize = config.strideSize * config.strideCount;
                int strideSize = config.strideSize;
                Counter<LLL_Result> counter = new Counter<>();

                if (config.localAffinity) {
                    org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
                }
                while (true) {
                    org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                    int checkpoint = 0;
                    for (int size=0; size < totalSize; size+=strideSize) {
                        evbelix_stride_actor2(size, size+strideSize);
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                    }
                    if (sync.stopping) {
                        evbelix_ni_consume_final(counter, ss, rs, test, totalSize, 1);
                        return counter;
                    } else {
                        evbelix_consume_reinit(counter, ss, rs, test, totalSize, 1);
                    }
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
        }

        /**
         * Calls actor2 over indices ssize up to esize, exclusive; rs is copied but not indexed.
         */
        private void evbelix_stride_actor2(int ssize, int esize) {
            L1_S1__S1_S2__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int index=ssize; index < esize; index++) {
                L1_S1__S1_S2__S2__S2_Test s = ss[index];
                s.actor2();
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
     * Same pass and stride loop as EvbelixThread_actor1, with affinity entry 2 and quarter index
     * 2; actor3 is called without a result.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        L1_S1__S1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;

        public EvbelixThread_actor3(L1_S1__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        L1_S1__S1_S2__S2__S2_Test test;

        private Counter<LLL_Result> evbelix_iteration_actor3() {
                int totalSize = config.strideSize * config.strideCount;
                int strideSize = config.strideSize;
                Counter<LLL_Result> counter = new Counter<>();

                if (config.localAffinity) {
                    org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
                }
                while (true) {
                    org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                    int checkpoint = 0;
                    for (int size=0; size < totalSize; size+=strideSize) {
                        evbelix_stride_actor3(size, size+strideSize);
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                    }
                    if (sync.stopping) {
                        evbelix_ni_consume_final(counter, ss, rs, test, totalSize, 2);
                        return counter;
                    } else {
                        evbelix_consume_reinit(counter, ss, rs, test, totalSize, 2);
                    }
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
        }

        private void evbelix_stride_actor3(int ssize, int esize) {
            L1_S1__S1_S2__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int index=ssize; index < esize; index++) {
                L1_S1__S1_S2__S2__S2_Test s = ss[index];
                s.actor3();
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
     * Same pass and stride loop as EvbelixThread_actor1, with affinity entry 3 and quarter index
     * 3; actor4 is called without a result.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        L1_S1__S1_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;

        public EvbelixThread_actor4(L1_S1__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        L1_S1__S1_S2__S2__S2_Test test;

        private Counter<LLL_Result> evbelix_iteration_actor4() {
                int totalSize = config.strideSize * config.strideCount;
                int strideSize = config.strideSize;
                Counter<LLL_Result> counter = new Counter<>();

                if (config.localAffinity) {
                    org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
                }
                while (true) {
                    org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                    int checkpoint = 0;
                    for (int size=0; size < totalSize; size+=strideSize) {
                        evbelix_stride_actor4(size, size+strideSize);
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                    }
                    if (sync.stopping) {
                        // Quarter index 3 ends at totalSize, so this worker's final consume
                        // reaches the last slot.
                        evbelix_ni_consume_final(counter, ss, rs, test, totalSize, 3);
                        return counter;
                    } else {
                        evbelix_consume_reinit(counter, ss, rs, test, totalSize, 3);
                    }
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
        }

        private void evbelix_stride_actor4(int ssize, int esize) {
            L1_S1__S1_S2__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int index=ssize; index < esize; index++) {
                L1_S1__S1_S2__S2__S2_Test s = ss[index];
                s.actor4();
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
