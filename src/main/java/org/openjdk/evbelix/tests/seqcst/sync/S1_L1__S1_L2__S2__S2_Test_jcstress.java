/*
 * Drives a four-actor concurrency test on instances of S1_L1__S1_L2__S2__S2_Test and records what
 * each instance's arbiter leaves in its IIII_Result. sanityCheck first runs the four actors once
 * on a single instance and rethrows any failure. It then hands TestResourceEstimator to config,
 * which uses it to measure time and allocation for runs of a given size and adjust the stride
 * count. internalRun builds strideSize*strideCount instances, starts four CounterThread workers
 * and sets control.stopping after config.time milliseconds. Each worker walks every stride and
 * meets the others at a WorkerSync checkpoint after each one. It then arbitrates and records its
 * own quarter of the instances, resetting them, until a round's sync reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Runner for four actors: actor1 and actor2 write into an IIII_Result, actor3 and actor4 take no
 * result, and arbiter completes the result after all four have run.
 */
public final class S1_L1__S1_L2__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIII_Result> {
    /**
     * Volatile because whichever worker wins tryStartUpdate replaces it, and every worker reads it
     * at the start of each round.
     */
    volatile WorkerSync workerSync;

    public S1_L1__S1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an actor that throws fails the test before
     * any sizing runs are made.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s; evbelix_sanityCheck_API always passes null for t.
     */
    static private class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_L1__S1_L2__S2__S2_Test t, s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1_L1__S1_L2__S2__S2_Test t, S1_L1__S1_L2__S2__S2_Test s, IIII_Result r) {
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
         * Clears the references after the join so the finished thread object no longer holds the
         * instance or result.
         */
        @Override
        public void purge() {
            s = null;
            t = null;
            r = null;
        }
    }

    static private class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_L1__S1_L2__S2__S2_Test t, s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1_L1__S1_L2__S2__S2_Test t, S1_L1__S1_L2__S2__S2_Test s, IIII_Result r) {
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
            s = null;
            t = null;
            r = null;
        }
    }

    /**
     * actor3 takes no result, so r is held here only to be cleared in purge.
     */
    static private class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_L1__S1_L2__S2__S2_Test t, s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1_L1__S1_L2__S2__S2_Test t, S1_L1__S1_L2__S2__S2_Test s, IIII_Result r) {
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
            s = null;
            t = null;
            r = null;
        }
    }

    static private class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_L1__S1_L2__S2__S2_Test t, s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(S1_L1__S1_L2__S2__S2_Test t, S1_L1__S1_L2__S2__S2_Test s, IIII_Result r) {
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
            s = null;
            t = null;
            r = null;
        }
    }


    /**
     * All four threads act on one instance and one result, giving a single sample that is
     * arbitrated and recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        S1_L1__S1_L2__S2__S2_Test state = new S1_L1__S1_L2__S2__S2_Test();
        IIII_Result result = new IIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, state, result);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, state, result);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, state, result);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, state, result);

        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in actor order; a throwable from an earlier thread is rethrown before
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

        // arbiter runs only after all four joins, and join gives happens-before, so it sees every
        // actor's writes.
        state.arbiter(result);
        counter.record(result, 1L);
    }

    /**
     * Runs actor1 over the first size instances in index order and returns the difference between
     * two getAllocatedBytes readings taken around that loop.
     */
    static private class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_L1__S1_L2__S2__S2_Test[] ss; IIII_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long started = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long spent = AllocProfileSupport.getAllocatedBytes() - started;
            return spent;
        }

        private void evbelix_check_actor1(S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // Instance c is always paired with result c, the same pairing the arbiter and
                // record loops use.
                ss[c].actor1(rs[c]);
            }
        }

        /**
         * size is kept; only the array references are dropped.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    static private class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_L1__S1_L2__S2__S2_Test[] ss; IIII_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long started = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long spent = AllocProfileSupport.getAllocatedBytes() - started;
            return spent;
        }

        private void evbelix_check_actor2(S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same as the actor1 check, but actor3 takes no result, so rs is never read.
     */
    static private class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_L1__S1_L2__S2__S2_Test[] ss; IIII_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long started = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long spent = AllocProfileSupport.getAllocatedBytes() - started;
            return spent;
        }

        private void evbelix_check_actor3(S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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

    static private class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_L1__S1_L2__S2__S2_Test[] ss; IIII_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor4(S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long started = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long spent = AllocProfileSupport.getAllocatedBytes() - started;
            return spent;
        }

        private void evbelix_check_actor4(S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * For a given iteration count, adds allocated bytes to counters[0] and elapsed nanoseconds to
     * counters[1]; samples are recorded into the shared counter.
     */
    static private class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int actualIterations, long[] counters) {
            // Both start readings come before the arrays are built, so building instances and
            // results, arbitration and recording all count toward the totals.
            long tI = System.nanoTime();
            long tA = AllocProfileSupport.getAllocatedBytes();

            S1_L1__S1_L2__S2__S2_Test[] ss = new S1_L1__S1_L2__S2__S2_Test[actualIterations];
            IIII_Result[] rs = new IIII_Result[actualIterations];
            // A fresh instance and result for every iteration, so no run sees state left by an
            // earlier one.
            for (int c = 0; c < actualIterations; c++) {
                S1_L1__S1_L2__S2__S2_Test t = new S1_L1__S1_L2__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                rs[c] = r;
                ss[c] = t;
            }

            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, actualIterations);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, actualIterations);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, actualIterations);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, actualIterations);

            // All four threads run at the same time over the same arrays, and each one touches
            // every index.
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If the join is interrupted, this thread's bytes are not added and it is not purged;
            // the remaining joins still run.
            try {
                t1.join();
                counters[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t2.join();
                counters[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t3.join();
                counters[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t4.join();
                counters[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Arbitration starts only after every join has been attempted; recording happens in a
            // separate pass afterwards.
            for (int c = 0; c < actualIterations; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < actualIterations; c++) {
                counter.record(rs[c], 1L);
            }

            long tD = System.nanoTime();
            long tB = AllocProfileSupport.getAllocatedBytes();

            // The main thread's own allocation is added on top of the per-thread deltas; for
            // example, tA 1000 and tB 5000 add 4000 bytes.
            counters[0] += (tB - tA);
            counters[1] += (tD - tI);
        }
    }

    /**
     * config decides how often and with what sizes the estimator runs; every sample from those
     * runs goes into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Total instance count shared by all workers; for example, strideSize 100 and strideCount
        // 5 give 500 instances and results.
        int states = config.strideSize * config.strideCount;
        S1_L1__S1_L2__S2__S2_Test[] ss = new S1_L1__S1_L2__S2__S2_Test[states];
        IIII_Result[] rs = new IIII_Result[states];
        for (int c = 0; c < states; c++) {
            ss[c] = new S1_L1__S1_L2__S2__S2_Test();
            rs[c] = new IIII_Result();
        }
        // The first round's sync is created with stopping false, so the first round always ends in
        // reinit rather than in final consumption; 4 matches the four workers added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before any worker starts; workers read it only when building the next round's
        // WorkerSync.
        control.stopping = false;

        // A failed bind is swallowed, and the test then runs without this thread bound.
        if (config.localAffinity) {
             try {
                 AffinitySupport.tryBind();
             } catch (Exception e) {
                 // do nothing
             }
        }

        // Workers are passed null for test; they only store it and clear it in purge.
        final ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));


        for (org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> thread : threads) {
            thread.start();
        }

        // With a time of 0 or less there is no sleep, and stopping is set right after the workers
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Threads are returned still running; each one ends after finishing a round whose
        // WorkerSync was created with stopping true.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records quarter index of the instances without resetting them; only used in
     * the stopping round. With states 10, indices 0 to 3 get [0,2), [2,5), [5,7) and [7,10), so
     * every instance is covered exactly once.
     */
    static public void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1_L1__S1_L2__S2__S2_Test t, int states, int index) {
        int start = index * states / 4;
        int end   = (index + 1) * states / 4;
        for (int s = start; s < end; s++) {
            IIII_Result r = rs[s];
            ss[s].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Uses the same quarter bounds as evbelix_ni_consume_final, but after arbiter and record it
     * zeroes x1, x2 and r1 to r4 so the next round starts fresh. The result is zeroed only after
     * record has received it.
     */
    static public void evbelix_consume_reinit(Counter<IIII_Result> counter, S1_L1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1_L1__S1_L2__S2__S2_Test t, int states, int index) {
        int start = index * states / 4;
        int end   = (index + 1) * states / 4;
        for (int s = start; s < end; s++) {
            IIII_Result r = rs[s];
            S1_L1__S1_L2__S2__S2_Test l = ss[s];
            l.arbiter(r);
            l.x1 = l.x2 = 0;
            counter.record(r, 1L);
            r.r1=r.r2=r.r3=r.r4=0;
        }
    }

    /**
     * Inner class, so it reads the runner's config, control and workerSync. Runs actor1 across
     * every instance and consumes quarter 0.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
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
         * Each round runs all strides, then either finishes with final consumption or resets its
         * quarter and joins in replacing the sync.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int states = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<>();

            int cp1;

            // Each worker binds to its own entry, 0 to 3, of localAffinityMap.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for (;;) {
                // The sync is read once per round, so a replacement published during the round
                // does not affect this worker until the next round.
                final WorkerSync sync = workerSync;
                int localCp = 0;
                // states is exactly strideSize*strideCount, so c+strideSize never passes states.
                for (int c = 0; c < states; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // Checkpoint targets rise by 4 per stride, matching the 4 workers given to
                    // WorkerSync; strideCount 3 gives targets 4, 8 and 12.
                    cp1 = localCp + 4;
                    sync.awaitCheckpoint(cp1);
                    localCp = cp1;
                }

                // The stopping flag comes from the round's sync, which copied control.stopping
                // when it was created, not from control directly.
                if (sync.stopping) {
                    S1_L1__S1_L2__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, states, 0);
                    return counter;
                }

                // Reached only after this worker's last awaitCheckpoint of the round, and before
                // the sync is replaced.
                S1_L1__S1_L2__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, states, 0);

                // Only the worker for which tryStartUpdate returns true builds the next sync,
                // reading control.stopping at that moment; every worker calls postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 over the half-open range [start,end), passing each instance its own result.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int s = start; s < end; s++) {
                S1_L1__S1_L2__S2__S2_Test l = ss[s];
                IIII_Result   r = rs[s];
                int t = r.evbelix_trap;

                l.actor1(r);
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
     * Same as EvbelixThread_actor1, but runs actor2, binds to map entry 1 and consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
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
            int states = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<>();

            int cp1;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                final WorkerSync sync = workerSync;
                int localCp = 0;
                for (int c = 0; c < states; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    cp1 = localCp + 4;
                    sync.awaitCheckpoint(cp1);
                    localCp = cp1;
                }

                if (sync.stopping) {
                    S1_L1__S1_L2__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, states, 1);
                    return counter;
                }

                S1_L1__S1_L2__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, states, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor2 over [start,end), passing each instance its matching result.
         */
        private void evbelix_stride_actor2(int start, int end) {
            S1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int s = start; s < end; s++) {
                S1_L1__S1_L2__S2__S2_Test l = ss[s];
                IIII_Result   r = rs[s];
                int t = r.evbelix_trap;

                l.actor2(r);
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
     * Same loop as the other workers, but runs actor3, binds to map entry 2 and consumes quarter
     * 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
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
            int states = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<>();

            int cp1;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            for (;;) {
                final WorkerSync sync = workerSync;
                int localCp = 0;
                for (int c = 0; c < states; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    cp1 = localCp + 4;
                    sync.awaitCheckpoint(cp1);
                    localCp = cp1;
                }

                if (sync.stopping) {
                    S1_L1__S1_L2__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, states, 2);
                    return counter;
                }

                S1_L1__S1_L2__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, states, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor3 takes no result, so only the instances are read here.
         */
        private void evbelix_stride_actor3(int start, int end) {
            S1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int s = start; s < end; s++) {
                ss[s].actor3();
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
     * Same loop as the other workers, but runs actor4, binds to map entry 3 and consumes the last
     * quarter, which ends at states.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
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
            int states = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<>();

            int cp1;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            for (;;) {
                final WorkerSync sync = workerSync;
                int localCp = 0;
                for (int c = 0; c < states; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    cp1 = localCp + 4;
                    sync.awaitCheckpoint(cp1);
                    localCp = cp1;
                }

                if (sync.stopping) {
                    S1_L1__S1_L2__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, states, 3);
                    return counter;
                }

                S1_L1__S1_L2__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, states, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor4 takes no result, so only the instances are read here.
         */
        private void evbelix_stride_actor4(int start, int end) {
            S1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int s = start; s < end; s++) {
                ss[s].actor4();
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
