/*
 * Drives the three actors of the test class across many fresh state objects and counts the result
 * tuples they produce. sanityCheck first runs each actor once on a single shared state in separate
 * threads, then lets TestResourceEstimator time a trial batch through config.adjustStrideCount.
 * internalRun allocates one state and one result per slot, starts one CounterThread per actor,
 * sleeps config.time milliseconds and then raises control.stopping. Each worker runs its actor
 * stride by stride and meets the others at WorkerSync checkpoints. It then judges and records its
 * own third of the slots, resetting them for another round until a stop arrives through a fresh
 * WorkerSync.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIIII_Result;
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

public final class L1_L2_S3__L3_S2__S1_Test_jcstress extends Runner<IIIIII_Result> {

    /**
     * Runs actor1 once on the shared state s, writing into the shared result r; the caller reads
     * any failure back through throwable().
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_L2_S3__L3_S2__S1_Test t;
        L1_L2_S3__L3_S2__S1_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2_S3__L3_S2__S1_Test t, L1_L2_S3__L3_S2__S1_Test s, IIIIII_Result r) {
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
            // Drops the references after the join so this thread object no longer keeps the state
            // and result reachable.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_L2_S3__L3_S2__S1_Test t;
        L1_L2_S3__L3_S2__S1_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2_S3__L3_S2__S1_Test t, L1_L2_S3__L3_S2__S1_Test s, IIIIII_Result r) {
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
     * actor3 takes no result, so r is only held and cleared here.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_L2_S3__L3_S2__S1_Test t;
        L1_L2_S3__L3_S2__S1_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2_S3__L3_S2__S1_Test t, L1_L2_S3__L3_S2__S1_Test s, IIIIII_Result r) {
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
     * All three threads share one state and one result. This single run checks that the actor
     * methods can be invoked, and it also yields one real interleaving, which is judged and
     * counted like any other.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> counter) throws Throwable {
        L1_L2_S3__L3_S2__S1_Test ss = new L1_L2_S3__L3_S2__S1_Test();
        IIIIII_Result rs = new IIIIII_Result();

        VoidThread t1, t2, t3;

        // The first constructor argument is null; internalRun uses only s and r.
        t1 = new EvbelixThread_APICheck_actor1(null, ss, rs);
        t2 = new EvbelixThread_APICheck_actor2(null, ss, rs);
        t3 = new EvbelixThread_APICheck_actor3(null, ss, rs);

        // All three threads start before any join so that the actors can overlap.
        t1.start();
                t2.start();
                t3.start();
        t1.join();
                // Joins happen in actor order. The first thread that reports a throwable aborts
                // the check with it, and any later threads are left unjoined.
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

        // The arbiter runs only after every join, so it sees the final values of x1, x2 and x3.
        ss.arbiter(rs);
        counter.record(rs, 1);
    }

    /**
     * Runs actor1 over the first palaverSize slots and returns the bytes allocated meanwhile, as
     * reported by AllocProfileSupport.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_L2_S3__L3_S2__S1_Test[] ss;
        IIIIII_Result[] rs;
        int palaverSize;

        public EvbelixThread_ResourceCheck_actor1(L1_L2_S3__L3_S2__S1_Test[] ss, IIIIII_Result[] rs, int palaverSize) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.palaverSize = palaverSize;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, palaverSize);

            long allocNow = AllocProfileSupport.getAllocatedBytes();
            // Difference of the two readings: for example, 4096 before and 4352 after gives 256
            // bytes.
            allocNow -= alloc;
            return allocNow;
        }

            /**
             * Each slot i is paired with its own result rs[i], while the other two check threads
             * work on the same ss[i] concurrently.
             */
            private void evbelix_check_actor1(L1_L2_S3__L3_S2__S1_Test[] ss, IIIIII_Result[] rs, int palaverSize) {
                for (int i = 0; i < palaverSize; i++) {
                    ss[i].actor1(rs[i]);
                }
            }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement, calling actor2 on every slot.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L2_S3__L3_S2__S1_Test[] ss;
        IIIIII_Result[] rs;
        int palaverSize;

        public EvbelixThread_ResourceCheck_actor2(L1_L2_S3__L3_S2__S1_Test[] ss, IIIIII_Result[] rs, int palaverSize) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.palaverSize = palaverSize;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, palaverSize);

            long allocNow = AllocProfileSupport.getAllocatedBytes();
            allocNow -= alloc;
            return allocNow;
        }

            private void evbelix_check_actor2(L1_L2_S3__L3_S2__S1_Test[] ss, IIIIII_Result[] rs, int palaverSize) {
                for (int i = 0; i < palaverSize; i++) {
                    ss[i].actor2(rs[i]);
                }
            }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement for actor3, which never touches the result array.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_L2_S3__L3_S2__S1_Test[] ss;
        IIIIII_Result[] rs;
        int palaverSize;

        public EvbelixThread_ResourceCheck_actor3(L1_L2_S3__L3_S2__S1_Test[] ss, IIIIII_Result[] rs, int palaverSize) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.palaverSize = palaverSize;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(ss, rs, palaverSize);

            long allocNow = AllocProfileSupport.getAllocatedBytes();
            allocNow -= alloc;
            return allocNow;
        }

            private void evbelix_check_actor3(L1_L2_S3__L3_S2__S1_Test[] ss, IIIIII_Result[] rs, int palaverSize) {
                for (int i = 0; i < palaverSize; i++) {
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
     * Measures the cost of one batch of palaverSize slots. The results produced along the way are
     * still judged and recorded into the given counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * nums[0] collects allocated bytes and nums[1] elapsed nanoseconds. Both are added to
         * rather than overwritten, so calls sharing one array accumulate.
         */
        @Override
        public void runWith(int palaverSize, long[] nums) {
            long time = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();

            // Every slot gets a fresh state whose fields start at zero, the initial state that the
            // actors assume.
            L1_L2_S3__L3_S2__S1_Test[] ss = new L1_L2_S3__L3_S2__S1_Test[palaverSize];
            IIIIII_Result[] rs = new IIIIII_Result[palaverSize];

            for (int i = 0; i < palaverSize; i++) {
                L1_L2_S3__L3_S2__S1_Test s = new L1_L2_S3__L3_S2__S1_Test();
                IIIIII_Result r = new IIIIII_Result();
                ss[i] = s;
                rs[i] = r;
            }

            LongThread t1, t2, t3;

            t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, palaverSize);
            t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, palaverSize);
            t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, palaverSize);
            t1.start();
            t2.start();
            t3.start();

            // An interrupted join is swallowed; in that case the thread's bytes are neither added
            // nor purged.
            try {
                t1.join();
                nums[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex) {
            }

            try {
                t2.join();
                nums[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex) {
            }

            try {
                t3.join();
                nums[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ex) {
            }

            // Arbiters run only after all three joins, and recording follows as a separate pass.
            for (int i = 0; i < palaverSize; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < palaverSize; i++) {
                counter.record(rs[i], 1);
            }

            long timeNow = System.nanoTime();
            long allocNow = AllocProfileSupport.getAllocatedBytes();
            // nums[0] receives both the per-thread figures added above and this whole-run delta.
            // For example, threads reporting 300 bytes in total plus a delta of 5000 add 5300.
            nums[0] += allocNow - alloc;
            nums[1] += timeNow - time;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> counter) throws Throwable {
        // Hands the estimator to config.adjustStrideCount; internalRun later sizes its arrays from
        // config.strideSize and config.strideCount.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Current barrier shared by the three workers. It is volatile so that a replacement published
     * by one worker is seen by the others at the top of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L2_S3__L3_S2__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, and both record into the same counter.
     */
    @Override
    public void sanityCheck(Counter<IIIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
        // Every worker derives the same total. For example, strideSize 50 and strideCount 8 give
        // 400 slots, walked in 8 strides of 50.
        final int TOTAL_N = config.strideSize * config.strideCount;
        L1_L2_S3__L3_S2__S1_Test[] ss = new L1_L2_S3__L3_S2__S1_Test[TOTAL_N];
        IIIIII_Result[] rs = new IIIIII_Result[TOTAL_N];

        for (int i = 0; i < TOTAL_N; i++) {
            ss[i] = new L1_L2_S3__L3_S2__S1_Test();
            rs[i] = new IIIIII_Result();
        }

        // The first barrier starts with stopping false and is sized for three workers.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);

        // Cleared before the workers start; workers learn of a stop only through a WorkerSync
        // created from this flag.
        control.stopping = false;
        // A failed bind is ignored, and the run goes on unpinned.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }

        // The list order matches the tid 0, 1 and 2 that each worker passes when consuming its
        // third of the slots.
        final ArrayList<CounterThread<IIIIII_Result>> threads = new ArrayList<>(3);
        
                threads.add(new EvbelixThread_actor1(ss, rs, null));
            
                threads.add(new EvbelixThread_actor2(ss, rs, null));
            
                threads.add(new EvbelixThread_actor3(ss, rs, null));
            
        
        for (CounterThread<IIIIII_Result> t : threads) {
            t.start();
        }

        // An interrupted sleep just ends the wait early. With config.time of zero or less, the
        // flag is raised right away.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }

        // Workers see this flag only in a WorkerSync created after it is set, so each one finishes
        // at least one more full pass over the slots.
        control.stopping = true;

        // The threads are returned still running; each yields its counter from internalRun when it
        // finishes.
        return threads;
    }

    /**
     * Final pass: judges and records this worker's slots without resetting them, since no round
     * follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIIII_Result> counter, L1_L2_S3__L3_S2__S1_Test[] ss, IIIIII_Result[] rs, L1_L2_S3__L3_S2__S1_Test s, int TOTAL_N, int tid) {
        // Splits the slots by worker. With TOTAL_N 10, tid 0 takes 0 to 3, tid 1 takes 3 to 6 and
        // tid 2 takes 6 to 10, so the ranges meet without gaps. 3 * TOTAL_N must fit in an int.
        int from = (tid + 0) * TOTAL_N / 3;
        int to   = (tid + 1) * TOTAL_N / 3;
        for (int i = from; i < to; i++) {
            IIIIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Between rounds: judges and records each slot of this worker's third, then zeroes its state
     * and result so the next round starts from the same values as a fresh object.
     */
    public static void evbelix_consume_reinit(Counter<IIIIII_Result> counter, L1_L2_S3__L3_S2__S1_Test[] ss, IIIIII_Result[] rs, L1_L2_S3__L3_S2__S1_Test s, int TOTAL_N, int tid) {
        int from = (tid + 0) * TOTAL_N / 3;
        int to   = (tid + 1) * TOTAL_N / 3;
        for (int i = from; i < to; i++) {
            IIIIII_Result r = rs[i];
            L1_L2_S3__L3_S2__S1_Test s1 = ss[i];
            s1.arbiter(r);
                    // Zeroing restores the initial state that actor1 and actor2 rely on when they
                    // load these fields.
                    s1.x1 = 0;
                    s1.x2 = 0;
                    s1.x3 = 0;
                    // ...and count the result
            counter.record(r, 1);
                    // Prepare for the next run
                    r.r1 = 0;
                    r.r2 = 0;
                    r.r3 = 0;
                    r.r4 = 0;
                    r.r5 = 0;
                    r.r6 = 0;
                }
    }

        /**
         * Worker for actor1. It binds to entry 0 of config.localAffinityMap when local affinity is
         * on, and uses tid 0 when consuming.
         */
        public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {

            L1_L2_S3__L3_S2__S1_Test[] ss;
            IIIIII_Result[] rs;
            L1_L2_S3__L3_S2__S1_Test s;

            public EvbelixThread_actor1(L1_L2_S3__L3_S2__S1_Test[] ss, IIIIII_Result[] rs, L1_L2_S3__L3_S2__S1_Test s) {
                super("EvbelixThread_actor1");
                this.ss = ss;
                this.rs = rs;
                this.s = s;
            }

            @Override
            public Counter<IIIIII_Result> internalRun() {
                return evbelix_iteration_actor1();
            }

            private Counter<IIIIII_Result> evbelix_iteration_actor1() {
                final int TOTAL_N = config.strideSize * config.strideCount;
                final int stride = config.strideSize;
                final Counter<IIIIII_Result> myCounter = new Counter<>();
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[0]);
                }

                // Each round runs all strides and then consumes. The loop exits only after a round
                // whose WorkerSync was created with stopping set.
                while (true) {
                    // Read once per round, so every checkpoint and the stop check of that round
                    // use the same barrier even after another worker publishes a new one.
                    WorkerSync s = workerSync;
                    int checkpoint = 0;
                    for (int i = 0; i < TOTAL_N; i += stride) {
                        evbelix_stride_actor1(i, i + stride);
                        // Grows by 3 per stride, matching the three workers the barrier was built
                        // for; after the second stride it waits on 6.
                        checkpoint += 3;
                        s.awaitCheckpoint(checkpoint);
                    }
                    if (s.stopping) {
                        evbelix_ni_consume_final(myCounter, ss, rs, null, TOTAL_N, 0);
                        return myCounter;
                    } else {
                        // Slots are reused across rounds, so they must be reset here before the
                        // next pass over them.
                        evbelix_consume_reinit(myCounter, ss, rs, null, TOTAL_N, 0);
                    }
                    // Only the worker that wins tryStartUpdate publishes the next barrier, copying
                    // the current control.stopping into it.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    // Every worker calls postUpdate on the old barrier, whether or not it won the
                    // update.
                    s.postUpdate();
                }
            }

            /**
             * Runs actor1 for slots start to stop - 1, where both come in stride-sized steps, for
             * example 100 to 200.
             */
            private void evbelix_stride_actor1(int start, int stop) {
                L1_L2_S3__L3_S2__S1_Test[] ss = this.ss;
                IIIIII_Result[] rs = this.rs;
                for (int i = start; i < stop; i++) {
                    L1_L2_S3__L3_S2__S1_Test s = ss[i];
                    IIIIII_Result r = rs[i];
                    // Read the trap field before calling the actor
                    int evbelix_trap = r.evbelix_trap;
                    s.actor1(r);
                }
            }

            /**
             * Drops the array references so that the finished thread object no longer holds them.
             */
            @Override
            public void purge() {
                ss = null;
                rs = null;
                s = null;
            }
        }
    
        /**
         * Worker for actor2, using affinity entry 1 and tid 1.
         */
        public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {

            L1_L2_S3__L3_S2__S1_Test[] ss;
            IIIIII_Result[] rs;
            L1_L2_S3__L3_S2__S1_Test s;

            public EvbelixThread_actor2(L1_L2_S3__L3_S2__S1_Test[] ss, IIIIII_Result[] rs, L1_L2_S3__L3_S2__S1_Test s) {
                super("EvbelixThread_actor2");
                this.ss = ss;
                this.rs = rs;
                this.s = s;
            }

            @Override
            public Counter<IIIIII_Result> internalRun() {
                return evbelix_iteration_actor2();
            }

            /**
             * Same round structure as actor1, so all three workers reach each checkpoint with the
             * same count.
             */
            private Counter<IIIIII_Result> evbelix_iteration_actor2() {
                final int TOTAL_N = config.strideSize * config.strideCount;
                final int stride = config.strideSize;
                final Counter<IIIIII_Result> myCounter = new Counter<>();
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[1]);
                }

                while (true) {
                    WorkerSync s = workerSync;
                    int checkpoint = 0;
                    for (int i = 0; i < TOTAL_N; i += stride) {
                        evbelix_stride_actor2(i, i + stride);
                        checkpoint += 3;
                        s.awaitCheckpoint(checkpoint);
                    }
                    if (s.stopping) {
                        evbelix_ni_consume_final(myCounter, ss, rs, null, TOTAL_N, 1);
                        return myCounter;
                    } else {
                        evbelix_consume_reinit(myCounter, ss, rs, null, TOTAL_N, 1);
                    }
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }

            /**
             * Runs actor2 on each slot of the stride, writing r1 into that slot's result.
             */
            private void evbelix_stride_actor2(int start, int stop) {
                L1_L2_S3__L3_S2__S1_Test[] ss = this.ss;
                IIIIII_Result[] rs = this.rs;
                for (int i = start; i < stop; i++) {
                    L1_L2_S3__L3_S2__S1_Test s = ss[i];
                    IIIIII_Result r = rs[i];
                    // Read the trap field before calling the actor
                    int evbelix_trap = r.evbelix_trap;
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
         * Worker for actor3, using affinity entry 2 and tid 2.
         */
        public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {

            L1_L2_S3__L3_S2__S1_Test[] ss;
            IIIIII_Result[] rs;
            L1_L2_S3__L3_S2__S1_Test s;

            public EvbelixThread_actor3(L1_L2_S3__L3_S2__S1_Test[] ss, IIIIII_Result[] rs, L1_L2_S3__L3_S2__S1_Test s) {
                super("EvbelixThread_actor3");
                this.ss = ss;
                this.rs = rs;
                this.s = s;
            }

            @Override
            public Counter<IIIIII_Result> internalRun() {
                return evbelix_iteration_actor3();
            }

            /**
             * Same round structure as actor1; this worker also takes part in consuming and
             * resetting slots even though its actor writes no result.
             */
            private Counter<IIIIII_Result> evbelix_iteration_actor3() {
                final int TOTAL_N = config.strideSize * config.strideCount;
                final int stride = config.strideSize;
                final Counter<IIIIII_Result> myCounter = new Counter<>();
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[2]);
                }

                while (true) {
                    WorkerSync s = workerSync;
                    int checkpoint = 0;
                    for (int i = 0; i < TOTAL_N; i += stride) {
                        evbelix_stride_actor3(i, i + stride);
                        checkpoint += 3;
                        s.awaitCheckpoint(checkpoint);
                    }
                    if (s.stopping) {
                        evbelix_ni_consume_final(myCounter, ss, rs, null, TOTAL_N, 2);
                        return myCounter;
                    } else {
                        evbelix_consume_reinit(myCounter, ss, rs, null, TOTAL_N, 2);
                    }
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }

            /**
             * actor3 writes only x1, so the result array is not read here.
             */
            private void evbelix_stride_actor3(int start, int stop) {
                L1_L2_S3__L3_S2__S1_Test[] ss = this.ss;
                IIIIII_Result[] rs = this.rs;
                for (int i = start; i < stop; i++) {
                    L1_L2_S3__L3_S2__S1_Test s = ss[i];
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
    
}
