/*
 * Runs a four-actor concurrency test over S1_L1__S1_L2__S2__S2_Test instances and tallies the
 * IIII_Result outcomes. sanityCheck first drives one shared instance through all four actors on
 * separate threads, then hands a TestResourceEstimator to the config; the estimator's trial runs
 * measure allocation and time for a given batch size. internalRun allocates strideSize*strideCount
 * instance/result pairs and starts four CounterThreads that sweep the whole array stride by
 * stride, coordinating through a shared volatile WorkerSync. It returns the threads once the time
 * budget has passed and control.stopping has been raised. At the end of each round every thread
 * arbitrates and records its own quarter of the pairs, and reinitializes them unless that round
 * was marked as the last.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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

public final class S1_L1__S1_L2__S2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Sync object for the current round. It is volatile because one actor thread replaces it at
     * the end of each round and the others read it at the start of the next. Only internalRun
     * first assigns it, so it is null before that call.
     */
    volatile WorkerSync workerSync;

    /**
     * The inherited config and control fields used throughout this class come from Runner.
     */
    public S1_L1__S1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs before the resource estimate; if it throws, the estimate is never
        // run.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * API-check thread for actor1: calls actor1 once on the shared instance s with the shared
     * result r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L1__S1_L2__S2__S2_Test t;
        S1_L1__S1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1_L1__S1_L2__S2__S2_Test t, S1_L1__S1_L2__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Clears the references so the test objects are no longer reachable through this
            // thread object once it has been joined.
            t = null; s = null; r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but it calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L1__S1_L2__S2__S2_Test t;
        S1_L1__S1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1_L1__S1_L2__S2__S2_Test t, S1_L1__S1_L2__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but it calls actor3, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L1__S1_L2__S2__S2_Test t;
        S1_L1__S1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1_L1__S1_L2__S2__S2_Test t, S1_L1__S1_L2__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but it calls actor4, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_L1__S1_L2__S2__S2_Test t;
        S1_L1__S1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(S1_L1__S1_L2__S2__S2_Test t, S1_L1__S1_L2__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Starts all four actors at once on one instance and one result. It joins them in the order t1
     * to t4 and rethrows the first failure found in that order, so a failure in t1 is thrown
     * before t2 to t4 are joined. The single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        S1_L1__S1_L2__S2__S2_Test s = new S1_L1__S1_L2__S2__S2_Test();
        IIII_Result ss = new IIII_Result();

        // The first argument is null; the check threads act only on s and ss.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, ss);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, ss);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, ss);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, ss);

        t1.start(); t2.start(); t3.start(); t4.start();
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

        // The arbiter runs only after every join, so it sees the effects of all four actors.
        s.arbiter(ss);
        counter.record(ss, 1L);
    }

    /**
     * Resource trial thread for actor1: runs actor1 over the first size pairs and returns the
     * change in AllocProfileSupport.getAllocatedBytes measured across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            // Both readings bracket only the actor loop, so thread startup is not part of the
            // returned delta.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        /**
         * Index j pairs ss[j] with rs[j]; both arrays must hold at least size entries.
         */
        private void evbelix_check_actor1(S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int j = 0; j < size; j++) {
                ss[j].actor1(rs[j]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Same as the actor1 trial thread, but it calls actor2 with each pair's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int j = 0; j < size; j++) {
                ss[j].actor2(rs[j]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Same as the actor1 trial thread, but it calls actor3, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor3(S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int j = 0; j < size; j++) {
                ss[j].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Same as the actor1 trial thread, but it calls actor4, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_L1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor4(S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int j = 0; j < size; j++) {
                ss[j].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Trial-run estimator. Each runWith builds a fresh batch, runs the four actors on it, then
     * arbitrates and records every pair into the counter given to sanityCheck. It adds bytes to
     * espace[0] and elapsed nanoseconds to espace[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * espace needs at least two slots. Values are added, not assigned, so repeated calls
         * accumulate; for example, a call lasting 3,000,000 ns adds 3,000,000 to espace[1].
         */
        @Override
        public void runWith(int size, long[] espace) {
            // Both baselines are taken before the arrays are built, so the setup cost is included
            // in the totals computed at the end.
            long current = System.nanoTime();
            long before = AllocProfileSupport.getAllocatedBytes();
            S1_L1__S1_L2__S2__S2_Test[] ss = new S1_L1__S1_L2__S2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int j = 0; j < size; j++) {
                S1_L1__S1_L2__S2__S2_Test obj = new S1_L1__S1_L2__S2__S2_Test();
                IIII_Result res = new IIII_Result();
                ss[j] = obj;
                rs[j] = res;
            }

            // All four trial threads get the same arrays, so every actor acts on every pair, as in
            // the timed run.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start(); t2.start(); t3.start(); t4.start();
            // If a join is interrupted, that thread's result and purge are skipped and the method
            // moves on to the next thread; the trial still completes.
            try {
                t1.join();
                espace[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
                // Ignore
            }
            try {
                t2.join();
                espace[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
                // Ignore
            }
            try {
                t3.join();
                espace[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {
                // Ignore
            }
            try {
                t4.join();
                espace[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {
                // Ignore
            }

            // Arbitration happens after the joins, so each pair reflects what the actors did to
            // it.
            for (int j = 0; j < size; j++) {
                ss[j].arbiter(rs[j]);
            }


            // Every pair counts once, into the same counter the sanity check records into.
            for (int j = 0; j < size; j++) {
                counter.record(rs[j], 1);
            }

            long after = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();
            // espace[0] thus receives the per-actor loop deltas plus the delta over the whole
            // method, as read on this thread.
            espace[0] += (a2 - before);
            espace[1] += (after - current);
        }
    }

    /**
     * The estimator is handed to config.adjustStrideCount; its runWith is what performs the trial
     * runs and fills espace.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the four started threads without joining them. Each thread yields its own Counter
     * from internalRun when it finishes.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Count of pairs, not of strides. For example, strideSize 256 and strideCount 4 give 1024
        // pairs, swept as four strides per round.
        int totalStrides = config.strideSize * config.strideCount;

        S1_L1__S1_L2__S2__S2_Test[] ss = new S1_L1__S1_L2__S2__S2_Test[totalStrides];
        IIII_Result[] rs = new IIII_Result[totalStrides];

        for (int j = 0; j < totalStrides; j++) {
            S1_L1__S1_L2__S2__S2_Test obj = new S1_L1__S1_L2__S2__S2_Test();
            IIII_Result res = new IIII_Result();
            ss[j] = obj;
            rs[j] = res;
        }

        // Four parties, one per actor. stopping starts as false, so the first round is never the
        // last.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // The flag is reset before the threads start, because each new WorkerSync copies it when
        // it is built.
        control.stopping = false;

        // Binding is tried on the calling thread; any exception is swallowed and the run continues
        // unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Continue without binding
            }
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        // The test argument is null; the actors index ss and rs directly.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> th : threads) {
            th.start();
        }

        // A time of zero or less skips the sleep, so stopping is raised right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Proceed to stopping
            }
        }
        // Threads do not read this flag mid-round. The last round is the first one whose
        // WorkerSync is built after this write, so at least one further round begins before the
        // threads exit.
        control.stopping = true;

        return threads;
    }

    /**
     * Uses the same quarter split as evbelix_consume_reinit but leaves the fields untouched,
     * because it runs only in the last round and no actor touches the instances afterwards.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1_L1__S1_L2__S2__S2_Test s, int totalStrides, int strideIteration) {
        int startPos = strideIteration * totalStrides / 4;
        int endPos = (strideIteration + 1) * totalStrides / 4;

        // Each pair is arbitrated and then recorded with count 1 into the calling thread's own
        // counter.
        for (int evbelix_stride_pos = startPos; evbelix_stride_pos < endPos; evbelix_stride_pos++) {
            IIII_Result r = rs[evbelix_stride_pos];
            S1_L1__S1_L2__S2__S2_Test s1 = ss[evbelix_stride_pos];
            s1.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Called by each actor with its own index, 0 to 3, after a round that is not the last. Because
     * all four indices are used, every pair is arbitrated and recorded once per round.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1_L1__S1_L2__S2__S2_Test s, int totalStrides, int strideIteration) {
        // Multiplying before dividing makes the four ranges meet with no gap or overlap. For
        // example, 10 pairs split into 0-2, 2-5, 5-7 and 7-10.
        int startPos = strideIteration * totalStrides / 4;
        int endPos = (strideIteration + 1) * totalStrides / 4;

        for (int evbelix_stride_pos = startPos; evbelix_stride_pos < endPos; evbelix_stride_pos++) {
            IIII_Result r = rs[evbelix_stride_pos];
            S1_L1__S1_L2__S2__S2_Test s1 = ss[evbelix_stride_pos];
            s1.arbiter(r);
            counter.record(r, 1);
            // do reinits
            s1.x1 = 0;
            s1.x2 = 0;
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }
    /**
     * Actor thread for actor3, which calls actor3 on each pair without its result; its round loop
     * matches actor1's.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

        S1_L1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;

        S1_L1__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor3(S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1_L1__S1_L2__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            // Recomputed from config in each thread, so all four agree on the array length and
            // stride boundaries.
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                // Same round protocol as EvbelixThread_actor1, with affinity slot and consume
                // quarter 2.
                WorkerSync workerSync = S1_L1__S1_L2__S2__S2_Test_jcstress.this.workerSync;
                int evbelix_check_id = 0;
                for (int evbelix_stride_id = 0; evbelix_stride_id < totalStrides; evbelix_stride_id += strideSize) {
                    evbelix_stride_actor3(evbelix_stride_id, evbelix_stride_id + strideSize);
                    evbelix_check_id += 4;
                    workerSync.awaitCheckpoint(evbelix_check_id);
                }

                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 2);
                    if (workerSync.tryStartUpdate()) {
                        S1_L1__S1_L2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            S1_L1__S1_L2__S2__S2_Test[] evbelix_stride_ss = ss;
            IIII_Result[] evbelix_stride_rs = rs;
            for (int evbelix_stride_pos = start; evbelix_stride_pos < end; evbelix_stride_pos++) {
                S1_L1__S1_L2__S2__S2_Test s = evbelix_stride_ss[evbelix_stride_pos];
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
     * Actor thread for actor2, which passes each pair's result; its round loop matches actor1's.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

        S1_L1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;

        S1_L1__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor2(S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1_L1__S1_L2__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Same round protocol as EvbelixThread_actor1, with affinity slot and consume
                // quarter 1.
                WorkerSync workerSync = S1_L1__S1_L2__S2__S2_Test_jcstress.this.workerSync;
                int evbelix_check_id = 0;
                for (int evbelix_stride_id = 0; evbelix_stride_id < totalStrides; evbelix_stride_id += strideSize) {
                    evbelix_stride_actor2(evbelix_stride_id, evbelix_stride_id + strideSize);
                    evbelix_check_id += 4;
                    workerSync.awaitCheckpoint(evbelix_check_id);
                }

                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 1);
                    if (workerSync.tryStartUpdate()) {
                        S1_L1__S1_L2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Walks pairs start to end-1 and calls actor2 with each pair's own result.
         */
        private void evbelix_stride_actor2(int start, int end) {
            S1_L1__S1_L2__S2__S2_Test[] evbelix_stride_ss = ss;
            IIII_Result[] evbelix_stride_rs = rs;
            for (int evbelix_stride_pos = start; evbelix_stride_pos < end; evbelix_stride_pos++) {
                S1_L1__S1_L2__S2__S2_Test s = evbelix_stride_ss[evbelix_stride_pos];
                IIII_Result r = evbelix_stride_rs[evbelix_stride_pos];
                int evbelix_trap_bug = r.evbelix_trap;
                s.actor2(r);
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
     * Actor thread for actor4, which calls actor4 on each pair without its result; its round loop
     * matches actor1's.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {

        S1_L1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;

        S1_L1__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor4(S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1_L1__S1_L2__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                // Same round protocol as EvbelixThread_actor1, with affinity slot and consume
                // quarter 3.
                WorkerSync workerSync = S1_L1__S1_L2__S2__S2_Test_jcstress.this.workerSync;
                int evbelix_check_id = 0;
                for (int evbelix_stride_id = 0; evbelix_stride_id < totalStrides; evbelix_stride_id += strideSize) {
                    evbelix_stride_actor4(evbelix_stride_id, evbelix_stride_id + strideSize);
                    evbelix_check_id += 4;
                    workerSync.awaitCheckpoint(evbelix_check_id);
                }

                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 3);
                    if (workerSync.tryStartUpdate()) {
                        S1_L1__S1_L2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Walks pairs start to end-1 and calls actor4 on each instance.
         */
        private void evbelix_stride_actor4(int start, int end) {
            S1_L1__S1_L2__S2__S2_Test[] evbelix_stride_ss = ss;
            IIII_Result[] evbelix_stride_rs = rs;
            for (int evbelix_stride_pos = start; evbelix_stride_pos < end; evbelix_stride_pos++) {
                S1_L1__S1_L2__S2__S2_Test s = evbelix_stride_ss[evbelix_stride_pos];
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
    /**
     * Actor thread for actor1; the other three actor threads follow the round protocol described
     * here.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

        S1_L1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;

        S1_L1__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor1(S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1_L1__S1_L2__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs rounds until a round's WorkerSync reports stopping. Returns a counter that holds
         * only this thread's quarter from each round.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            // When affinity is on, localAffinityMap needs at least four entries; actor1 uses slot
            // 0.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Reads the volatile field once per round. The whole round, including the stopping
                // check and postUpdate, then uses one sync even after another thread installs the
                // next.
                WorkerSync workerSync = S1_L1__S1_L2__S2__S2_Test_jcstress.this.workerSync;
                int evbelix_check_id = 0;
                for (int evbelix_stride_id = 0; evbelix_stride_id < totalStrides; evbelix_stride_id += strideSize) {
                    evbelix_stride_actor1(evbelix_stride_id, evbelix_stride_id + strideSize);
                    // The id grows by the actor count for each stride. For example, with
                    // strideCount 3 each thread passes 4, 8 and 12 to awaitCheckpoint during one
                    // round.
                    evbelix_check_id += 4;
                    workerSync.awaitCheckpoint(evbelix_check_id);
                }

                // stopping was fixed when this sync was built, so all four threads take the same
                // branch for the round.
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 0);
                    // Only the thread for which tryStartUpdate returns true builds the next sync,
                    // copying control.stopping as it stands now. The volatile write makes it
                    // visible to the others' next read.
                    if (workerSync.tryStartUpdate()) {
                        S1_L1__S1_L2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Every thread calls postUpdate on this round's sync, not on the new one.
                    workerSync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * end is start plus strideSize. Since totalStrides is a multiple of strideSize, the range
         * never passes the array end.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1_L1__S1_L2__S2__S2_Test[] evbelix_stride_ss = ss;
            IIII_Result[] evbelix_stride_rs = rs;
            for (int evbelix_stride_pos = start; evbelix_stride_pos < end; evbelix_stride_pos++) {
                S1_L1__S1_L2__S2__S2_Test s = evbelix_stride_ss[evbelix_stride_pos];
                IIII_Result r = evbelix_stride_rs[evbelix_stride_pos];
                int evbelix_trap_bug = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the array and test references so they are no longer reachable through this thread
         * once it has finished.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
