/*
 * Runs a four-actor concurrency test over instances of L1_L2_L2__S1__S1__S2_Test and tallies the
 * IIIII_Result each instance produces into counters. sanityCheck first runs one instance on four
 * fresh threads to prove the actors and arbiter complete, then hands a resource estimator to the
 * config so it can size the run from measured bytes and nanoseconds. internalRun allocates
 * strideSize*strideCount instance/result pairs and starts four workers that each call one actor
 * across every pair, stride by stride. The workers share the arrays and the volatile workerSync
 * and meet at checkpoints after each stride. Each worker scores and resets its own quarter of the
 * pairs between rounds, until a round's sync reports stopping.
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

/**
 * config and control are inherited from Runner, and every method here reads them; IIIII_Result
 * fixes what the counters record.
 */
public final class L1_L2_L2__S1__S1__S2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Holds the sync object for the current round; internalRun sets the first one and one worker
     * replaces it each round, and volatile makes that write visible when the other workers reread
     * it at the start of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L2_L2__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIIII_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Calls actor1 once on the shared instance, passing r; purge clears the references after the
     * thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2_L2__S1__S1__S2_Test t;
        L1_L2_L2__S1__S1__S2_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_L2_L2__S1__S1__S2_Test t, L1_L2_L2__S1__S1__S2_Test s, IIIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * actor2 takes no result argument, so r is only carried here; in this check only actor1 and
     * the arbiter receive it.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2_L2__S1__S1__S2_Test t;
        L1_L2_L2__S1__S1__S2_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_L2_L2__S1__S1__S2_Test t, L1_L2_L2__S1__S1__S2_Test s, IIIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * Same shape as the actor2 check, calling actor3 once.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2_L2__S1__S1__S2_Test t;
        L1_L2_L2__S1__S1__S2_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_L2_L2__S1__S1__S2_Test t, L1_L2_L2__S1__S1__S2_Test s, IIIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * Same shape as the actor2 check, calling actor4 once.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2_L2__S1__S1__S2_Test t;
        L1_L2_L2__S1__S1__S2_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_L2_L2__S1__S1__S2_Test t, L1_L2_L2__S1__S1__S2_Test s, IIIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * All four threads start before any join, so the actors may overlap on the one instance.
     * Threads are joined in order and the first stored throwable is rethrown at once, so later
     * threads are then neither joined nor purged.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIIII_Result> cnt) throws Throwable {
        L1_L2_L2__S1__S1__S2_Test s = new L1_L2_L2__S1__S1__S2_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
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
        // The arbiter runs only after every actor thread has been joined, and exactly one sample
        // is recorded with count 1.
        s.arbiter(r);
        cnt.record(r, 1);
    }


    /**
     * Runs actor1 over all size pairs and returns the bytes allocated around that loop, as
     * reported by AllocProfileSupport.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // For example a reading of 1000 before and 1800 after returns 800, which runWith adds
            // to resources[0].
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Index c pairs instance ss[c] with result rs[c]; both arrays must hold at least size
         * entries.
         */
        private void evbelix_check_actor1(L1_L2_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2_L2__S1__S1__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Same measurement for actor2; the loop reads only ss because actor2 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(L1_L2_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2_L2__S1__S1__S2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Same measurement for actor3, reading only ss.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(L1_L2_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2_L2__S1__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Same measurement for actor4, reading only ss.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(L1_L2_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2_L2__S1__S1__S2_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Runs one full test cycle on size fresh pairs and records every result into the counter
     * supplied by sanityCheck, so estimator runs add samples to that counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;
        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to resources rather than assigning, so totals from earlier calls with the same
         * array remain; resources[0] collects bytes and resources[1] nanoseconds.
         */
        @Override
        public void runWith(int size, long[] resources) {
            // Both readings are taken before the arrays are allocated, so the cost of building the
            // pairs counts toward the totals.
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            L1_L2_L2__S1__S1__S2_Test[] ss = new L1_L2_L2__S1__S1__S2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L2_L2__S1__S1__S2_Test s = new L1_L2_L2__S1__S1__S2_Test();
                IIIII_Result r = new IIIII_Result();
                ss[c] = s;
                rs[c] = r;
            }
            // All four threads share the same arrays and each walks every index, so every pair
            // receives all four actors.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // An InterruptedException is swallowed; that thread's bytes are then not added and it
            // is not purged, but the method goes on to the next join.
            try {
                t1.join();
                resources[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                resources[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                resources[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                resources[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }

            // Every pair is arbitrated only after all four joins, then recorded in a separate
            // pass.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            // For example a start of 5000000 ns and a stop of 7500000 ns adds 2500000 to
            // resources[1]; the whole-run byte difference is added to resources[0] on top of the
            // per-thread figures.
            long stopTime = System.nanoTime();
            long stopBytes = AllocProfileSupport.getAllocatedBytes();
            resources[0] += (stopBytes - startBytes);
            resources[1]   += (stopTime - startTime);
        }
    }

    /**
     * What sizes are tried and how the totals are used is decided inside config.adjustStrideCount;
     * this method only binds the estimator to cnt.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIIII_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Returns the four started threads without joining them; the caller collects each thread's
     * counter.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // strideSize 100 and strideCount 10 give 1000 pairs; the product is an int, so very large
        // settings wrap.
        int totalSize = config.strideSize * config.strideCount;
        L1_L2_L2__S1__S1__S2_Test[] ss = new L1_L2_L2__S1__S1__S2_Test[totalSize];
        IIIII_Result[] rs = new IIIII_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            ss[c] = new L1_L2_L2__S1__S1__S2_Test();
            rs[c] = new IIIII_Result();
        }

        // The count of 4 matches the four workers and the step of 4 each worker adds to its
        // checkpoint target per stride.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before any worker starts, because each new WorkerSync is built from
        // control.stopping; a leftover true would end the run after its first round.
        control.stopping = false;

        // A failure to bind is ignored and the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<IIIII_Result>> list = new ArrayList<>(4);
        // The third argument is null; the consume methods take an instance parameter but work only
        // on ss[c] and rs[c].
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));


        for (CounterThread<IIIII_Result> t : list) t.start();

        // With time 0 or less there is no sleep. The first WorkerSync is built with false, so
        // workers still finish at least one full round and a reinit before a stopping sync can
        // reach them.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers never read this flag directly; they see it only through the WorkerSync built at
        // the end of a round, and they check sync.stopping after finishing all strides.
        control.stopping = true;

        return list;
    }

    /**
     * Bounds use integer division so the four quarters tile the array: size 10 gives 0-2, 2-5, 5-7
     * and 7-10, and size 1000 with offset 1 gives 250-500. No state is reset, as no further round
     * follows.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIIII_Result> cnt, L1_L2_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L2__S1__S1__S2_Test s, int size, int offset) {
        // Consume this thread's quarter of the results, so the test instance can be safely disposed.
        for (int c = size * offset / 4, i = size * (offset + 1) / 4; c < i; c++) {
            IIIII_Result r = rs[c];
            L1_L2_L2__S1__S1__S2_Test s0 = ss[c];
            s0.arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same quarter bounds as the final consume, so each pair is scored by exactly one
     * worker per round.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIIII_Result> cnt, L1_L2_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L2__S1__S1__S2_Test s, int size, int offset) {
        // Consume this thread's quarter of the results and reset the state for the next round.
        for (int c = size * offset / 4, i = size * (offset + 1) / 4; c < i; c++) {
            IIIII_Result r = rs[c];
            L1_L2_L2__S1__S1__S2_Test s0 = ss[c];
            s0.arbiter(r);
            s0.x1 = 0;
            s0.x2 = 0;
            cnt.record(r, 1);
            // r is recorded before its fields are zeroed; reversing the order would record the
            // cleared values.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * An inner class, so it reads config, control and workerSync from the enclosing runner. It
     * returns a counter holding quarter 0 of each round's results.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2_L2__S1__S1__S2_Test s;

        public EvbelixThread_actor1(L1_L2_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L2__S1__S1__S2_Test s) {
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
         * Each loop pass is one round over every pair; the method returns only from the stopping
         * branch.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Unlike tryBind in internalRun, an exception here is not caught and ends the
                // thread.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round so every checkpoint and the stop check in this round use the
                // same object, even after another worker replaces workerSync.
                WorkerSync sync = workerSync;

                // Run all strides, checking in with the other threads after each one.
                int strideTarget = 0;
                // With totalSize 1000 and strideSize 100, c takes 0, 100, … 900 and strideTarget
                // goes 4, 8, … 40; totalSize is always a whole number of strides.
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    strideTarget += 4;
                    sync.awaitCheckpoint(strideTarget);
                }

                // Checked only after the round's last checkpoint, so the final consume scores
                // pairs on which all four actors have run.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, s, totalSize, 0);
                    return cnt;
                }

                // Offset 0 here; the other workers pass 1, 2 and 3, so together they consume every
                // pair once.
                evbelix_consume_reinit(cnt, ss, rs, s, totalSize, 0);

                // One thread installs the sync object for the next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on pairs c to cmax - 1, passing each pair's own result object.
         */
        private void evbelix_stride_actor1(int c, int cmax) {
            L1_L2_L2__S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (; c < cmax; c++) {
                L1_L2_L2__S1__S1__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int trap = r.evbelix_trap;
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
    /**
     * Same round structure as EvbelixThread_actor1, but binds to localAffinityMap[1], consumes
     * quarter 1 and calls actor2 without a result.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2_L2__S1__S1__S2_Test s;

        public EvbelixThread_actor2(L1_L2_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L2__S1__S1__S2_Test s) {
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
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                // Run all strides, checking in with the other threads after each one.
                int strideTarget = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    strideTarget += 4;
                    sync.awaitCheckpoint(strideTarget);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, s, totalSize, 1);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, s, totalSize, 1);

                // One thread installs the sync object for the next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor2 on instances c to cmax - 1; rs is read but not passed, as actor2 takes no
         * result.
         */
        private void evbelix_stride_actor2(int c, int cmax) {
            L1_L2_L2__S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (; c < cmax; c++) {
                L1_L2_L2__S1__S1__S2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
    /**
     * Same round structure, binding to localAffinityMap[2], consuming quarter 2 and calling
     * actor3.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2_L2__S1__S1__S2_Test s;

        public EvbelixThread_actor3(L1_L2_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L2__S1__S1__S2_Test s) {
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
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                // Run all strides, checking in with the other threads after each one.
                int strideTarget = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    strideTarget += 4;
                    sync.awaitCheckpoint(strideTarget);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, s, totalSize, 2);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, s, totalSize, 2);

                // One thread installs the sync object for the next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor3 on instances c to cmax - 1.
         */
        private void evbelix_stride_actor3(int c, int cmax) {
            L1_L2_L2__S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (; c < cmax; c++) {
                L1_L2_L2__S1__S1__S2_Test s = ss[c];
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
    /**
     * Same round structure, binding to localAffinityMap[3], consuming quarter 3 and calling
     * actor4.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2_L2__S1__S1__S2_Test s;

        public EvbelixThread_actor4(L1_L2_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L2__S1__S1__S2_Test s) {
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
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                // Run all strides, checking in with the other threads after each one.
                int strideTarget = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    strideTarget += 4;
                    sync.awaitCheckpoint(strideTarget);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, s, totalSize, 3);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, s, totalSize, 3);

                // One thread installs the sync object for the next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor4 on instances c to cmax - 1.
         */
        private void evbelix_stride_actor4(int c, int cmax) {
            L1_L2_L2__S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (; c < cmax; c++) {
                L1_L2_L2__S1__S1__S2_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }


}
