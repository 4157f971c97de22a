/*
 * Runs the test above: a one-shot API check and a resource estimate, then the real run. The real
 * run fills arrays of fresh state and result objects and starts three worker threads. Each worker
 * walks the arrays stride by stride with its own actor, waiting at a shared WorkerSync checkpoint
 * after every stride. After each full pass every worker takes a third of the entries, runs the
 * arbiter, records the result and either resets the entries or, once stopping is seen, returns its
 * counter. The WorkerSync is replaced between passes, which is how the stop request reaches the
 * workers.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

public final class L1_S2_S3__L2_S3__S1_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Read fresh by each worker at the start of every pass; replaced between passes by whichever
     * worker wins tryStartUpdate, carrying the current control.stopping into the next pass.
     */
    volatile WorkerSync workerSync;

    public L1_S2_S3__L2_S3__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so a throwing actor fails before any stride sizing is attempted.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the shared state s; purge drops the references once the thread
     * has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_S3__L2_S3__S1_Test t;
        L1_S2_S3__L2_S3__S1_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_S2_S3__L2_S3__S1_Test t, L1_S2_S3__L2_S3__S1_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override public void internalRun() {
            s.actor1(r);
        }
        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_S3__L2_S3__S1_Test t;
        L1_S2_S3__L2_S3__S1_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_S2_S3__L2_S3__S1_Test t, L1_S2_S3__L2_S3__S1_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override public void internalRun() {
            s.actor2(r);
        }
        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_S3__L2_S3__S1_Test t;
        L1_S2_S3__L2_S3__S1_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_S2_S3__L2_S3__S1_Test t, L1_S2_S3__L2_S3__S1_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override public void internalRun() {
            s.actor3();
        }
        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs one state and one result through all three actors on real threads, then the arbiter.
     * Joins go in order t1, t2, t3, and the first throwable found in that order is rethrown. For
     * example, if only actor2 throws, t1 passes its check, t2's throwable is rethrown and t3 is
     * never joined.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        final L1_S2_S3__L2_S3__S1_Test ss = new L1_S2_S3__L2_S3__S1_Test();
        final IIIII_Result rr = new IIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, ss, rr);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, ss, rr);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, ss, rr);
        t1.start();
        t2.start();
        t3.start();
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
        // Called only after all three joins, so it sees every actor's writes; the single outcome
        // is recorded with count 1.
        ss.arbiter(rr);
        counter.record(rr, 1L);
    }

    /**
     * Runs actor1 over the first n entries and returns the change in the allocation counter across
     * that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_S3__L2_S3__S1_Test[] ss;
        IIIII_Result[] rs;
        int n;
        public EvbelixThread_ResourceCheck_actor1(L1_S2_S3__L2_S3__S1_Test[] ss, IIIII_Result[] rs, int n) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }
        @Override public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, n);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor1(L1_S2_S3__L2_S3__S1_Test[] ss, IIIII_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor1(rs[i]);
            }
        }
        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_S3__L2_S3__S1_Test[] ss;
        IIIII_Result[] rs;
        int n;
        public EvbelixThread_ResourceCheck_actor2(L1_S2_S3__L2_S3__S1_Test[] ss, IIIII_Result[] rs, int n) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }
        @Override public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, n);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor2(L1_S2_S3__L2_S3__S1_Test[] ss, IIIII_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor2(rs[i]);
            }
        }
        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_S3__L2_S3__S1_Test[] ss;
        IIIII_Result[] rs;
        int n;
        public EvbelixThread_ResourceCheck_actor3(L1_S2_S3__L2_S3__S1_Test[] ss, IIIII_Result[] rs, int n) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }
        @Override public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, n);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor3(L1_S2_S3__L2_S3__S1_Test[] ss, IIIII_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor3();
            }
        }
        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Trial run for sizing: runWith(n, counts) builds n state/result pairs, runs the three actors
     * over them on separate threads, then the arbiter, and records every result. It adds
     * allocation to counts[0] and elapsed nanoseconds to counts[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int n, long[] counts) {
            long start = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_S2_S3__L2_S3__S1_Test[] ss = new L1_S2_S3__L2_S3__S1_Test[n];
            IIIII_Result[] rs = new IIIII_Result[n];
            for (int i = 0; i < n; i++) {
                final L1_S2_S3__L2_S3__S1_Test s = new L1_S2_S3__L2_S3__S1_Test();
                final IIIII_Result r = new IIIII_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread t20 = new EvbelixThread_ResourceCheck_actor1(ss, rs, n);
            LongThread t21 = new EvbelixThread_ResourceCheck_actor2(ss, rs, n);
            LongThread t22 = new EvbelixThread_ResourceCheck_actor3(ss, rs, n);
            t20.start();
            t21.start();
            t22.start();
            // An interrupted join is swallowed, so that thread's allocation is not added and it is
            // not purged.
            try {
                t20.join();
                counts[0] +=  t20.result();
                t20.purge();
            } catch (InterruptedException ie) { }
            try {
                t21.join();
                counts[0] +=  t21.result();
                t21.purge();
            } catch (InterruptedException ie) { }
            try {
                t22.join();
                counts[0] +=  t22.result();
                t22.purge();
            } catch (InterruptedException ie) { }
            // All arbiters run only after every join, so each one reads the final state of its
            // entry.
            for (int i = 0; i < n; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < n; i++) {
                counter.record(rs[i], 1L);
            }
            long end = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // counts[0] gets the whole run's allocation on top of the three per-thread deltas
            // added above.
            counts[0] += (endAlloc - startAlloc);
            counts[1] += (end - start);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        // Stride sizing is left to config.adjustStrideCount, given an estimator whose runWith
        // reports allocation in counts[0] and time in counts[1].
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Allocates strideSize * strideCount entries; for example, stride size 100 and count 4 give
     * 400 states and results. It starts the three workers, sleeps config.time milliseconds, raises
     * control.stopping and returns the threads while they may still be running.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        final int strides = config.strideSize * config.strideCount;
        final L1_S2_S3__L2_S3__S1_Test[] ss = new L1_S2_S3__L2_S3__S1_Test[strides];
        final IIIII_Result[] rs = new IIIII_Result[strides];
        for (int i = 0; i < strides; i++) {
            ss[i] = new L1_S2_S3__L2_S3__S1_Test();
            rs[i] = new IIIII_Result();
        }
        // The first WorkerSync is built with stopping false, so every worker makes at least two
        // passes: the first always resets and loops.
        this.workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before the workers start, so a WorkerSync built at the end of the first pass
        // does not pick up a stale stop request.
        control.stopping = false;
        if (config.localAffinity) {
            try { AffinitySupport.tryBind(); } catch (Exception e) { /* does not matter */ }
        }
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread<IIIII_Result> t : threads) t.start();
        // With config.time of 0 or less there is no sleep, and stopping is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Continue on and announce stop
            }
        }
        // Workers only see this when the next WorkerSync is built from it. The pass that is
        // running then ends with a reset, and the pass after it ends with the final consume.
        control.stopping = true;
        return threads;
    }

    /**
     * Splits the entries into thirds by worker id. With strides 10, id 0 takes [0,3), id 1 takes
     * [3,6) and id 2 takes [6,10), so every entry is consumed once. Nothing is reset because no
     * pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_S2_S3__L2_S3__S1_Test[] ss, IIIII_Result[] rs, L1_S2_S3__L2_S3__S1_Test sThis, final int strides, int id) {
        int start = id * strides / 3;
        int end = (id + 1) * strides / 3;
        for (int i = start; i < end; i++) {
            IIIII_Result r = rs[i];
            L1_S2_S3__L2_S3__S1_Test s = ss[i];
            s.arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Uses the same thirds as the final consume. After the arbiter runs and the result is
     * recorded, the state and result fields go back to 0. The next pass must start from the
     * initial values: a leftover x1 of 3 would make actor1 read 3 before actor3 has run.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_S2_S3__L2_S3__S1_Test[] ss, IIIII_Result[] rs, L1_S2_S3__L2_S3__S1_Test sThis, final int strides, int id) {
        int start = id * strides / 3;
        int end = (id + 1) * strides / 3;
        for (int i = start; i < end; i++) {
            IIIII_Result r = rs[i];
            L1_S2_S3__L2_S3__S1_Test s = ss[i];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            s.x3 = 0;
            // The result is recorded before its fields are cleared below.
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Inner class so it can reach config, control and the outer workerSync field; sThis is passed
     * as null by internalRun.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_S2_S3__L2_S3__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_S2_S3__L2_S3__S1_Test sThis;
        public EvbelixThread_actor1(L1_S2_S3__L2_S3__S1_Test[] ss, IIIII_Result[] rs, L1_S2_S3__L2_S3__S1_Test sThis) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sThis = sThis;
        }
        @Override public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Loops over passes until a pass ends under a WorkerSync whose stopping flag is set. Only
         * then is the local counter returned.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            final int strides = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<IIIII_Result> counter = new Counter<>();
            final int localId = 0;
            if (config.localAffinity) {
                // localId 0 selects this worker's slot in the affinity map and its third of the
                // entries.
                AffinitySupport.bind(config.localAffinityMap[localId]);
            }
            while (true) {
                // Held in a local for the whole pass, so all checkpoints and the stopping check
                // use the same WorkerSync even if another worker replaces the field.
                final WorkerSync sync = workerSync;
                int stage = 0;
                for (int base = 0; base < strides; base += stride) {
                    evbelix_stride_actor1(base, base + stride);
                    // stage grows by 3, the worker count given to WorkerSync, after each stride.
                    // Each worker waits at awaitCheckpoint(stage) before starting its next stride.
                    stage += 3;
                    sync.awaitCheckpoint(stage);
                }
                // Consumer action. Different for end and usual cases
                if (sync.stopping) {
                    L1_S2_S3__L2_S3__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sThis, strides, localId);
                    return counter;
                } else {
                    L1_S2_S3__L2_S3__S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sThis, strides, localId);
                }
                // Only the worker that wins tryStartUpdate builds the next WorkerSync, and it
                // copies the current control.stopping into it. Every worker still calls postUpdate
                // on the old one.
                if (sync.tryStartUpdate()) {
                    L1_S2_S3__L2_S3__S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on each entry in [from, to), reading both arrays through locals.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S2_S3__L2_S3__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S2_S3__L2_S3__S1_Test s = ss[i];
                IIIII_Result r = rs[i];
                int dummy = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.sThis = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_S2_S3__L2_S3__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_S2_S3__L2_S3__S1_Test sThis;
        public EvbelixThread_actor2(L1_S2_S3__L2_S3__S1_Test[] ss, IIIII_Result[] rs, L1_S2_S3__L2_S3__S1_Test sThis) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sThis = sThis;
        }
        @Override public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        /**
         * Same pass loop as actor1, with localId 1 for the affinity slot and the middle third of
         * the entries.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            final int strides = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<IIIII_Result> counter = new Counter<>();
            final int localId = 1;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[localId]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                int stage = 0;
                for (int base = 0; base < strides; base += stride) {
                    evbelix_stride_actor2(base, base + stride);
                    stage += 3;
                    sync.awaitCheckpoint(stage);
                }
                // Consumer action. Different for end and usual cases
                if (sync.stopping) {
                    L1_S2_S3__L2_S3__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sThis, strides, localId);
                    return counter;
                } else {
                    L1_S2_S3__L2_S3__S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sThis, strides, localId);
                }
                if (sync.tryStartUpdate()) {
                    L1_S2_S3__L2_S3__S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor2 on each entry in [from, to).
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_S2_S3__L2_S3__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S2_S3__L2_S3__S1_Test s = ss[i];
                IIIII_Result r = rs[i];
                int dummy = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.sThis = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_S2_S3__L2_S3__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_S2_S3__L2_S3__S1_Test sThis;
        public EvbelixThread_actor3(L1_S2_S3__L2_S3__S1_Test[] ss, IIIII_Result[] rs, L1_S2_S3__L2_S3__S1_Test sThis) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sThis = sThis;
        }
        @Override public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        /**
         * Same pass loop as actor1, with localId 2 for the affinity slot and the last third of the
         * entries, which includes any remainder.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            final int strides = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<IIIII_Result> counter = new Counter<>();
            final int localId = 2;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[localId]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                int stage = 0;
                for (int base = 0; base < strides; base += stride) {
                    evbelix_stride_actor3(base, base + stride);
                    stage += 3;
                    sync.awaitCheckpoint(stage);
                }
                // Consumer action. Different for end and usual cases
                if (sync.stopping) {
                    L1_S2_S3__L2_S3__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sThis, strides, localId);
                    return counter;
                } else {
                    L1_S2_S3__L2_S3__S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sThis, strides, localId);
                }
                if (sync.tryStartUpdate()) {
                    L1_S2_S3__L2_S3__S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor3 takes no result, so only the state array is read here.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_S2_S3__L2_S3__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor3();
            }
        }

        /**
         * Drops the array references so the entries can be collected after the run.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.sThis = null;
        }
    }

}
