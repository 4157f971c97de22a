/*
 * Drives the stress test in a forked run. sanityCheck runs first: it runs the three actors once in
 * three threads and rethrows any failure, then measures allocation and time over trial runs to
 * size the stride count. internalRun builds strideSize * strideCount pairs of test object and
 * result. It starts three CounterThreads that walk every pair stride by stride, meeting at
 * checkpoints of the shared WorkerSync. At the end of each round every thread runs the arbiter on
 * one third of the pairs, records those results and resets them. The volatile workerSync is
 * replaced once per round and carries control.stopping, which turns the round built after stopping
 * was set into the last one.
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

public final class L1_L2__S1_L2__S2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Read once at the start of each round by all three actor threads. Only the thread that wins
     * tryStartUpdate writes it, so volatile publishes the new object to the other two.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource estimate, so a failing actor is reported before any
     * larger trial run is built.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the shared instance s, writing into the shared result r. The t
     * field is only set and cleared.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_L2__S1_L2__S2_Test s;
        IIIII_Result r;
        L1_L2__S1_L2__S2_Test t;

        public EvbelixThread_APICheck_actor1(L1_L2__S1_L2__S2_Test t, L1_L2__S1_L2__S2_Test s, IIIII_Result r) {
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
         * Drops the references to the test and result once the caller has joined and checked the
         * thread.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_L2__S1_L2__S2_Test s;
        IIIII_Result r;
        L1_L2__S1_L2__S2_Test t;

        public EvbelixThread_APICheck_actor2(L1_L2__S1_L2__S2_Test t, L1_L2__S1_L2__S2_Test s, IIIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_L2__S1_L2__S2_Test s;
        IIIII_Result r;
        L1_L2__S1_L2__S2_Test t;

        public EvbelixThread_APICheck_actor3(L1_L2__S1_L2__S2_Test t, L1_L2__S1_L2__S2_Test s, IIIII_Result r) {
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
     * All three threads start before any join, so the actors can overlap. Joins go in order t1,
     * t2, t3, and the first non-null throwable is rethrown at once, skipping the arbiter and the
     * record. The arbiter runs only after every join, so it sees both final writes (x1 = 1, x2 =
     * 2).
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L2__S1_L2__S2_Test s = new L1_L2__S1_L2__S2_Test();
        IIIII_Result r = new IIIII_Result();

        // null is passed for the t parameter, which the thread never reads.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);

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

        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size pairs. It returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop; for example, 1000 before and 1400
     * after gives 400.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * The two readings bracket only the actor loop, so allocation in thread setup and teardown
         * is left out of the returned value.
         */
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor1(L1_L2__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_L2__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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
     * Same measuring as the other two resource threads, but the loop calls actor3 with no result,
     * so rs is held without being read.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_L2__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Performs the trial runs passed to config.adjustStrideCount. Each runWith call builds
     * strideCount fresh pairs and adds to the caller's two-slot accumulator.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * total[0] receives each worker thread's own allocation delta, plus the getAllocatedBytes
         * delta taken around the whole method. total[1] receives the elapsed nanoseconds of the
         * whole method, including setup, arbiter and recording. cpuUsageBefore holds allocated
         * bytes, not CPU time.
         */
        @Override
        public void runWith(int strideCount, long[] total) {
            long testTimeBefore = System.nanoTime();
            long cpuUsageBefore = AllocProfileSupport.getAllocatedBytes();
            // init required contexts
            L1_L2__S1_L2__S2_Test[] ss = new L1_L2__S1_L2__S2_Test[strideCount];
            // Pair c of ss and rs belongs together: every actor and the arbiter use index c on
            // both arrays.
            IIIII_Result[] rs = new IIIII_Result[strideCount];
            for (int c = 0; c < strideCount; c++) {
                L1_L2__S1_L2__S2_Test s = new L1_L2__S1_L2__S2_Test();
                rs[c] = new IIIII_Result();
                ss[c] = s;
            }

            // init threads
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideCount);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideCount);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strideCount);
            t1.start();
            t2.start();
            t3.start();
            // If a join is interrupted, that thread's allocation is not added and its purge is
            // skipped. The method then moves on to the next thread.
            try {
                t1.join();
                total[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                total[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                total[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            // The arbiter runs only after the joins, so it reads the final x1 and x2 of each pair.
            for (int c = 0; c < strideCount; c++) {
                L1_L2__S1_L2__S2_Test s = ss[c];
                s.arbiter(rs[c]);
            }
            // Every pair is recorded once, so the counter grows by strideCount samples per call.
            for (int c = 0; c < strideCount; c++) {
                counter.record(rs[c], 1);
            }
            long testTimeAfter = System.nanoTime();
            long cpuUsageAfter = AllocProfileSupport.getAllocatedBytes();
            total[0] += cpuUsageAfter - cpuUsageBefore;
            total[1] += testTimeAfter - testTimeBefore;
        }
    }

    /**
     * Stride sizing is left to the config, which calls back into the estimator with candidate
     * counts.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * For example, strideSize 100 and strideCount 10 give 1000 pairs, shared by all three threads.
     * A fresh WorkerSync for three parties with stopping false, together with resetting
     * control.stopping, makes sure the first round is never the last. The method returns the
     * started threads without joining them.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        int size = config.strideSize * config.strideCount;
        // Start contexts
        L1_L2__S1_L2__S2_Test[] ss = new L1_L2__S1_L2__S2_Test[size];
        IIIII_Result[] rs = new IIIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_L2__S1_L2__S2_Test();
            rs[c] = new IIIII_Result();
        }

        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        this.control.stopping = false;

        // A failure to bind is ignored, and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }

        // Start init threads
        ArrayList<CounterThread<IIIII_Result>> list = new ArrayList<>(3);

        // null is passed as the single test object; the threads work only through the shared
        // arrays.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<IIIII_Result> t : list) {
            t.start();
        }

        // A config.time of zero or less skips the sleep, so stopping is set right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }

        // The threads do not read this flag directly. It is copied into the next WorkerSync built
        // in step (d), so the last round is the first one whose sync object was created after this
        // write.
        control.stopping = true;

        return list;
    }

    /**
     * Splits the pairs into thirds by tid using integer division. For example, with size 10: tid 0
     * takes [0,3), tid 1 takes [3,6) and tid 2 takes [6,10), so each index is covered once and the
     * remainder goes to tid 2. Results are recorded without any reset, so rs keeps the final
     * round's values.
     */
    public static void evbelix_ni_consume_final(
            Counter<IIIII_Result> counter,
            L1_L2__S1_L2__S2_Test[] ss,
            IIIII_Result[] rs,
            L1_L2__S1_L2__S2_Test s,
            int size, int tid) {
        int segmentStart = tid * size / 3;
        int segmentEnd  = (tid + 1) * size / 3;

        for (int o = segmentStart; o < segmentEnd; o++) {
            IIIII_Result r = rs[o];
            ss[o].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same three-way split as the final consume. The arbiter and the record must come
     * before the resets, because the resets overwrite x1, x2 and r1..r5, which those steps read.
     * Zeroing restores the starting state that the next round's actors expect.
     */
    public static void evbelix_consume_reinit(
            Counter<IIIII_Result> counter,
            L1_L2__S1_L2__S2_Test[] ss,
            IIIII_Result[] rs,
            L1_L2__S1_L2__S2_Test s,
            int size, int tid) {
        int segmentStart = tid * size / 3;
        int segmentEnd  = (tid + 1) * size / 3;

        for (int o = segmentStart; o < segmentEnd; o++) {
            IIIII_Result r = rs[o];
            L1_L2__S1_L2__S2_Test test = ss[o];

            // The arbiter must see this round's final x1 and x2 before they are cleared below.
            test.arbiter(r);

            test.x1 = 0;

            test.x2 = 0;

            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /*
     *  ============================= ACTOR THREADS =============================
     */

    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        /**
         * The same ss and rs arrays are shared by all three actor threads. test is null when the
         * threads come from internalRun.
         */
        L1_L2__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1_L2__S2_Test test;

        public EvbelixThread_actor1(L1_L2__S1_L2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1_L2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round walks all size pairs in steps of stride. After each step the checkpoint value
         * rises by 3; for example, strideCount 4 gives checkpoints 3, 6, 9 and 12. The thread then
         * consumes its third of the pairs, which the other actors also wrote to, and takes part in
         * swapping the sync object. The counter is returned only after a final round.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();

            // Index 0 of the affinity map belongs to actor1; actor2 and actor3 use indexes 1 and
            // 2.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            WorkerSync sync;
            while (true) {
                // Main loop:
                // -- Lifecycle:
                // a. Stride
                // b. Smuggle/swap the contexts
                // c. Re-initialize state
                // d. Sync
                // -- Miscellanea:
                // Early stride termination

                // Fetch the current sync object.
                sync = workerSync;

                // (a) Stride
                int c = 0;
                // c restarts at 0 every round, because each round uses the sync object fetched for
                // it.
                for (int o = 0; o < size; o += stride) {
                    evbelix_stride_actor1(o, o + stride);
                    c += 3;
                    sync.awaitCheckpoint(c);
                }

                // Quiesce the contexts.
                // !!!
                // Remember to do this even if we are not going to
                // continue running the test, we need to quiesce
                // it for final state dump.
                // !!!

                // Early stride termination support.
                boolean last = sync.stopping;

                // (b) Smuggle/swap the contexts
                // (c) Re-initialize state

                if (last) {
                    // tid 0 consumes the first third; the final consume keeps the results instead
                    // of resetting them.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                }

                // (d) Sync
                if (sync.tryStartUpdate()) {
                    // set up new sync object
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                // Called whether or not this thread won tryStartUpdate; only the winner builds the
                // next WorkerSync, with the current control.stopping.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Processes the half-open range [from, to); with stride 100, the calls cover 0..99, then
         * 100..199, and so on. The array fields are copied into locals before the loop.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__S1_L2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int o = from; o < to; o++) {
                L1_L2__S1_L2__S2_Test s = ss[o];
                IIIII_Result r = rs[o];
                int t = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1_L2__S2_Test test;

        public EvbelixThread_actor2(L1_L2__S1_L2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1_L2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Follows the same round structure as actor1, but uses affinity index 1 and consumes the
         * middle third with tid 1.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            WorkerSync sync;
            while (true) {
                // Main loop:
                // -- Lifecycle:
                // a. Stride
                // b. Smuggle/swap the contexts
                // c. Re-initialize state
                // d. Sync
                // -- Miscellanea:
                // Early stride termination

                // Fetch the current sync object.
                sync = workerSync;

                // (a) Stride
                int c = 0;
                // Checkpoint values match those of the other threads (3, 6, 9, ...), because every
                // thread walks the same size and stride.
                for (int o = 0; o < size; o += stride) {
                    evbelix_stride_actor2(o, o + stride);
                    c += 3;
                    sync.awaitCheckpoint(c);
                }

                // Quiesce the contexts.
                // !!!
                // Remember to do this even if we are not going to
                // continue running the test, we need to quiesce
                // it for final state dump.
                // !!!

                // Early stride termination support.
                boolean last = sync.stopping;

                // (b) Smuggle/swap the contexts
                // (c) Re-initialize state

                if (last) {
                    // tid 1 takes [size/3, 2*size/3), the middle third, on the final round.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                }

                // (d) Sync
                if (sync.tryStartUpdate()) {
                    // set up new sync object
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor2 on each pair in [from, to); it writes x1 = 1 and puts x2 into r3 of the same
         * index.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__S1_L2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int o = from; o < to; o++) {
                L1_L2__S1_L2__S2_Test s = ss[o];
                IIIII_Result r = rs[o];
                int t = r.evbelix_trap;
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
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1_L2__S2_Test test;

        public EvbelixThread_actor3(L1_L2__S1_L2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1_L2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Follows the same round structure, with affinity index 2 and tid 2. This thread consumes
         * the last third, which also takes any remainder of the division by three.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            WorkerSync sync;
            while (true) {
                // Main loop:
                // -- Lifecycle:
                // a. Stride
                // b. Smuggle/swap the contexts
                // c. Re-initialize state
                // d. Sync
                // -- Miscellanea:
                // Early stride termination

                // Fetch the current sync object.
                sync = workerSync;

                // (a) Stride
                int c = 0;
                for (int o = 0; o < size; o += stride) {
                    evbelix_stride_actor3(o, o + stride);
                    c += 3;
                    sync.awaitCheckpoint(c);
                }

                // Quiesce the contexts.
                // !!!
                // Remember to do this even if we are not going to
                // continue running the test, we need to quiesce
                // it for final state dump.
                // !!!

                // Early stride termination support.
                boolean last = sync.stopping;

                // (b) Smuggle/swap the contexts
                // (c) Re-initialize state

                if (last) {
                    // tid 2's segment ends at exactly size, so no pair is left unrecorded on the
                    // final round.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                }

                // (d) Sync
                if (sync.tryStartUpdate()) {
                    // set up new sync object
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * actor3 takes no result, so only rs entries written by actor1 and actor2 carry values
         * from this round before the arbiter runs.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__S1_L2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int o = from; o < to; o++) {
                ss[o].actor3();
            }
        }

        /**
         * Clears the shared arrays held by this thread; the arrays stay reachable through the
         * other threads until they purge too.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
