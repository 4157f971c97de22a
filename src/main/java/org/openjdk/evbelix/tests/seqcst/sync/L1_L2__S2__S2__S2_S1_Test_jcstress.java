/*
 * Runs a four-actor concurrency test on L1_L2__S2__S2__S2_S1_Test. sanityCheck first runs the
 * actors once on a single state, then hands stride tuning to config through TestResourceEstimator.
 * internalRun then starts the timed stress run: it allocates strideSize*strideCount state/result
 * pairs shared by four CounterThreads, and each thread applies one actor stride by stride, meeting
 * the others at WorkerSync checkpoints. After each full pass every worker runs arbiter on, records
 * and resets its own quarter of the pairs, and one worker installs a new WorkerSync that copies
 * control.stopping. When a pass finishes under a sync whose stopping flag is set, each worker
 * records its quarter one last time without reset and returns its counter.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

public final class L1_L2__S2__S2__S2_S1_Test_jcstress extends Runner<IIII_Result> {
    /**
     * The sync for the current round. One worker replaces it between rounds, and the field is
     * volatile so each worker's read at the start of a round sees the replacement. internalRun
     * installs the first sync before any worker starts.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
                
    /**
     * Runs the single-state API check before the resource check, so an exception from an actor or
     * arbiter surfaces from one small run before stride sizes are tuned.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);

    }
    /**
     * Runs actor1 once on the shared state and passes it the result object; of the four actors,
     * only actor1 takes r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_L2__S2__S2__S2_S1_Test t;
        L1_L2__S2__S2__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S2__S2__S2_S1_Test t, L1_L2__S2__S2__S2_S1_Test s, IIII_Result r) {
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
     * Runs actor2 once on the shared state; r is held only so purge can drop it.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_L2__S2__S2__S2_S1_Test t;
        L1_L2__S2__S2__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S2__S2__S2_S1_Test t, L1_L2__S2__S2__S2_S1_Test s, IIII_Result r) {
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
     * Runs actor3 once on the shared state; r is held only so purge can drop it.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_L2__S2__S2__S2_S1_Test t;
        L1_L2__S2__S2__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S2__S2__S2_S1_Test t, L1_L2__S2__S2__S2_S1_Test s, IIII_Result r) {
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
     * Runs actor4 once on the shared state; r is held only so purge can drop it.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        L1_L2__S2__S2__S2_S1_Test t;
        L1_L2__S2__S2__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S2__S2__S2_S1_Test t, L1_L2__S2__S2__S2_S1_Test s, IIII_Result r) {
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
     * Runs one state through all four actors concurrently, then judges it. Threads are joined in
     * order 1 to 4, and the first throwable found is rethrown at once, which leaves later threads
     * unjoined and unpurged. arbiter runs only after all four joins have returned, and the single
     * outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L2__S2__S2__S2_S1_Test s = new L1_L2__S2__S2__S2_S1_Test();
        IIII_Result r = new IIII_Result();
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
        s.arbiter(r);
        counter.record(r, 1L);
    }


    /**
     * Applies actor1 with its matching result to states 0 to size-1. It returns the difference in
     * AllocProfileSupport.getAllocatedBytes taken around that loop alone, excluding thread setup.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_L2__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2__S2__S2__S2_S1_Test s = ss[c];
                IIII_Result r = rs[c];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same measurement as the actor1 resource thread, but for actor2, which takes no result; rs is
     * kept only so purge can drop it.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L2__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2__S2__S2__S2_S1_Test s = ss[c];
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
     * Same measurement for actor3, which takes no result; rs is kept only so purge can drop it.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_L2__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2__S2__S2__S2_S1_Test s = ss[c];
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
     * Same measurement for actor4, which takes no result; rs is kept only so purge can drop it.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_L2__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor4(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2__S2__S2__S2_S1_Test s = ss[c];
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
     * For a given stride size, runs one complete batch: it builds size fresh pairs, runs the four
     * actors over them in parallel, then judges and records each pair. It adds allocation and
     * elapsed time into res. Outcomes land in the same counter as the API check.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }
        
        @Override
        public void runWith(int size, long[] res) {
            // start time
            long startTime = System.nanoTime();
            // The start readings come before state allocation, so the batch totals include
            // building the arrays and pairs.
            long startMem = AllocProfileSupport.getAllocatedBytes();

            // initialize states
            L1_L2__S2__S2__S2_S1_Test[] ss = new L1_L2__S2__S2__S2_S1_Test[size];
            IIII_Result[] rs = new IIII_Result[size];

            // Every pair is fresh per call, so no reset is needed here, unlike the stress run.
            for (int c = 0; c < size; c++) {
                L1_L2__S2__S2__S2_S1_Test s = new L1_L2__S2__S2__S2_S1_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // An interrupted join skips that thread's allocation figure and its purge, but the
            // batch still goes on to judge and record.
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
            }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
            }
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {
            }
            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {
            }

            // Every arbiter call finishes before any result is recorded, and both loops start only
            // after all four joins have been attempted.
            for (int c = 0; c < size; c++) {
                L1_L2__S2__S2__S2_S1_Test s = ss[c];
                IIII_Result r = rs[c];
                s.arbiter(r);
            }
            for (int c = 0; c < size; c++) {
                IIII_Result r = rs[c];
                counter.record(r, 1);
            }

            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();

            // res[0] receives each worker's own allocation delta plus the delta seen around the
            // whole batch from this thread; res[1] receives wall time in nanoseconds. Both use +=,
            // so values accumulate across calls with the same array.
            res[0] += endMem - startMem;
            res[1] += endTime - startTime;
        }

    }

    /**
     * Passes the estimator to config for stride-count tuning; any runWith calls it makes also
     * record real outcomes into counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Pairs are allocated once and reused across rounds, with workers resetting them in place. The
     * sync and the stopping flag are set before any thread starts. Example: strideSize 3 and
     * strideCount 2 give 6 pairs. The threads are returned still running, not joined.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // prepare states
        int s_count = config.strideSize * config.strideCount;

        L1_L2__S2__S2__S2_S1_Test[] ss = new L1_L2__S2__S2__S2_S1_Test[s_count];
        IIII_Result[] rs = new IIII_Result[s_count];
        
        for (int c = 0; c < s_count; c++) {
            ss[c] = new L1_L2__S2__S2__S2_S1_Test();
            rs[c] = new IIII_Result();
        }

        // The first argument is the stopping state that workers later test as s.stopping; later
        // syncs get control.stopping in that slot. 4 matches the four workers and the per-stride
        // step of their checkpoint positions.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        
        // A failed bind is ignored so the run still proceeds on hosts without affinity support.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        // All four workers share the same two arrays; the test argument is null and no worker
        // reads it.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> r : threads) {
            r.start();
        }

        // A time of zero or less skips the sleep and sets stopping at once.
        if (config.time > 0) {
            try {
                // Sleep long enough to let tests to run
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers see this only through a WorkerSync created afterwards in tryStartUpdate, which
        // copies control.stopping. The round run under that sync is the last one.
        control.stopping = true;

        return threads;
    }

    /**
     * Final pass with no reset: runs arbiter on, and records, quarter t_count of the pairs. The
     * bounds are t_count*s_count/4 to (t_count+1)*s_count/4 using integer division, so the four
     * quarters tile the array with no gap or overlap even when s_count is not a multiple of 4. For
     * s_count 10 the ranges are [0,2), [2,5), [5,7) and [7,10).
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L2__S2__S2__S2_S1_Test test, int s_count, int t_count) {
        int nextIndex2 = t_count * s_count / 4;
        int nextIndex = (t_count + 1) * s_count / 4;
        for (int c = nextIndex2; c < nextIndex; c++) {
            IIII_Result r = rs[c];
            L1_L2__S2__S2__S2_S1_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final pass, but after judging and recording each pair it
     * zeroes the state and the result so the next round starts from zero.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L2__S2__S2__S2_S1_Test test, int s_count, int t_count) {
        int nextIndex2 = t_count * s_count / 4;
        int nextIndex = (t_count + 1) * s_count / 4;
        for (int c = nextIndex2; c < nextIndex; c++) {
            IIII_Result r = rs[c];
            L1_L2__S2__S2__S2_S1_Test s = ss[c];
            s.arbiter(r);
            // The state reset follows arbiter, so arbiter judges this round's values.
            s.x1 = s.x2 = 0;        // reinit
            counter.record(r, 1);
            // The result fields are zeroed only after record has been given them.
            r.r1 = r.r2 = r.r3 = r.r4 = 0;        // reinit
        }
    }

    /**
     * Worker that applies actor1 across all pairs stride by stride and owns quarter 0 when
     * consuming. It is non-static so it can read the runner's config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L2__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor1(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L2__S2__S2__S2_S1_Test test) {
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
         * Each stride is [nextIndex2, nextIndex). Example: strideSize 3 and strideCount 2 give
         * strides [0,3) and [3,6) with checkpoint positions 4 and 8, after which nextIndex2
         * reaches 6 and the round ends.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int s_count = config.strideSize * config.strideCount;
            int nextIndex = config.strideSize;
            int nextIndex2 = 0;
            int mySyncPos = 0;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Pins this worker to entry 0 of the affinity map; the other workers use entries 1
                // to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Reading the sync once per round keeps every checkpoint of the round on one
                // object, even if another worker replaces workerSync in the meantime.
                WorkerSync s = workerSync;
                nextIndex2 = 0;
                while (nextIndex2 < s_count) {
                    evbelix_stride_actor1(nextIndex2, nextIndex);
                    // The position grows by 4 per stride, the same count the sync is built with,
                    // and restarts at 0 with each new sync.
                    mySyncPos += 4;
                    s.awaitCheckpoint(mySyncPos);
                    nextIndex2 = nextIndex;
                    nextIndex += config.strideSize;
                }
                // Stopping is read from this round's sync rather than from control, so all four
                // workers decide from the same object.
                if (s.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, s_count, 0);
                // Only a worker whose tryStartUpdate succeeds installs the next sync, which
                // carries the current control.stopping; every worker calls postUpdate either way.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
                // Indices and the checkpoint position restart for the next sync.
                nextIndex2 = 0;
                nextIndex = config.strideSize;
                mySyncPos = 0;
            }

            // After the stopping round, quarter 0 is judged and recorded without reset, and this
            // worker's counter is returned.
            evbelix_ni_consume_final(counter, ss, rs, null, s_count, 0);
            return counter;
        }

        /**
         * Runs actor1 over [l, r), passing each state its own result; the arrays are copied into
         * locals before the loop.
         */
        private void evbelix_stride_actor1(int l, int r) {
            L1_L2__S2__S2__S2_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = l; c < r; c++) {
                L1_L2__S2__S2__S2_S1_Test s = ss[c];
                IIII_Result r_ = rs[c];
                int evbelix_trap = r_.evbelix_trap;
                s.actor1(r_);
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
     * Worker that applies actor2 across all pairs and owns quarter 1 when consuming; otherwise it
     * follows the same round protocol as the actor1 worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L2__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor2(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L2__S2__S2__S2_S1_Test test) {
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
            int s_count = config.strideSize * config.strideCount;
            int nextIndex = config.strideSize;
            int nextIndex2 = 0;
            int mySyncPos = 0;
            Counter<IIII_Result> counter = new Counter<>();

            // Pins this worker to entry 1 of the affinity map.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Reads the sync once per round for the same reason as the actor1 worker.
                WorkerSync s = workerSync;
                nextIndex2 = 0;
                while (nextIndex2 < s_count) {
                    evbelix_stride_actor2(nextIndex2, nextIndex);
                    mySyncPos += 4;
                    s.awaitCheckpoint(mySyncPos);
                    nextIndex2 = nextIndex;
                    nextIndex += config.strideSize;
                }
                if (s.stopping) {
                    break;
                }
                // Judges, records and resets quarter 1 of the pairs.
                evbelix_consume_reinit(counter, ss, rs, null, s_count, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
                nextIndex2 = 0;
                nextIndex = config.strideSize;
                mySyncPos = 0;
            }

            // Quarter 1 gets its last, unreset judging here.
            evbelix_ni_consume_final(counter, ss, rs, null, s_count, 1);
            return counter;
        }

        /**
         * Runs actor2 over [l, r); rs is loaded, but actor2 takes no result.
         */
        private void evbelix_stride_actor2(int l, int r) {
            L1_L2__S2__S2__S2_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = l; c < r; c++) {
                L1_L2__S2__S2__S2_S1_Test s = ss[c];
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
     * Worker that applies actor3 across all pairs and owns quarter 2 when consuming, using the
     * same round protocol as the other workers.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L2__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor3(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L2__S2__S2__S2_S1_Test test) {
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
            int s_count = config.strideSize * config.strideCount;
            int nextIndex = config.strideSize;
            int nextIndex2 = 0;
            int mySyncPos = 0;
            Counter<IIII_Result> counter = new Counter<>();

            // Pins this worker to entry 2 of the affinity map.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync s = workerSync;
                nextIndex2 = 0;
                while (nextIndex2 < s_count) {
                    evbelix_stride_actor3(nextIndex2, nextIndex);
                    mySyncPos += 4;
                    s.awaitCheckpoint(mySyncPos);
                    nextIndex2 = nextIndex;
                    nextIndex += config.strideSize;
                }
                if (s.stopping) {
                    break;
                }
                // Judges, records and resets quarter 2 of the pairs.
                evbelix_consume_reinit(counter, ss, rs, null, s_count, 2);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
                nextIndex2 = 0;
                nextIndex = config.strideSize;
                mySyncPos = 0;
            }

            // Quarter 2 gets its last, unreset judging here.
            evbelix_ni_consume_final(counter, ss, rs, null, s_count, 2);
            return counter;
        }

        /**
         * Runs actor3 over [l, r); actor3 takes no result.
         */
        private void evbelix_stride_actor3(int l, int r) {
            L1_L2__S2__S2__S2_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = l; c < r; c++) {
                L1_L2__S2__S2__S2_S1_Test s = ss[c];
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
     * Worker that applies actor4 across all pairs and owns quarter 3 when consuming, using the
     * same round protocol as the other workers.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L2__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor4(L1_L2__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L2__S2__S2__S2_S1_Test test) {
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
            int s_count = config.strideSize * config.strideCount;
            int nextIndex = config.strideSize;
            int nextIndex2 = 0;
            int mySyncPos = 0;
            Counter<IIII_Result> counter = new Counter<>();

            // Pins this worker to entry 3 of the affinity map.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync s = workerSync;
                nextIndex2 = 0;
                while (nextIndex2 < s_count) {
                    evbelix_stride_actor4(nextIndex2, nextIndex);
                    mySyncPos += 4;
                    s.awaitCheckpoint(mySyncPos);
                    nextIndex2 = nextIndex;
                    nextIndex += config.strideSize;
                }
                if (s.stopping) {
                    break;
                }
                // Judges, records and resets quarter 3, which ends at s_count because the upper
                // bound is 4*s_count/4.
                evbelix_consume_reinit(counter, ss, rs, null, s_count, 3);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
                nextIndex2 = 0;
                nextIndex = config.strideSize;
                mySyncPos = 0;
            }

            // Quarter 3 gets its last, unreset judging here.
            evbelix_ni_consume_final(counter, ss, rs, null, s_count, 3);
            return counter;
        }

        /**
         * Runs actor4 over [l, r); actor4 takes no result.
         */
        private void evbelix_stride_actor4(int l, int r) {
            L1_L2__S2__S2__S2_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = l; c < r; c++) {
                L1_L2__S2__S2__S2_S1_Test s = ss[c];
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
