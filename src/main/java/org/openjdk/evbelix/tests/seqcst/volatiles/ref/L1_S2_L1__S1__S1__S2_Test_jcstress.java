/*
 * Runs a four-actor concurrency test over arrays of L1_S2_L1__S1__S1__S2_Test instances and
 * tallies each instance's LLLL_Result in Counter objects. sanityCheck first runs the four actors
 * once on a single shared instance and rethrows any failure. It then hands config an estimator
 * that measures time and allocation for a given array size. internalRun builds
 * strideSize*strideCount instances, starts one thread per actor, lets them run for config.time
 * milliseconds and then raises control.stopping. Each worker sweeps the whole array stride by
 * stride, meeting the others at WorkerSync checkpoints, then judges, records and resets its own
 * quarter; the volatile workerSync is replaced between rounds, and that replacement is how the
 * stop flag reaches the workers.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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
 * Runner typed on LLLL_Result; in the API check, the resource check and the main run, the four
 * actor methods of a test instance are each called from a separate thread.
 */
public final class L1_S2_L1__S1__S1__S2_Test_jcstress extends Runner<LLLL_Result> {
    /**
     * Barrier for the current round, shared by all four workers: each worker reads it once at the
     * start of a round, and one worker replaces it between rounds, so volatile makes the new
     * object visible on the next read.
     */
    volatile WorkerSync workerSync;
    public L1_S2_L1__S1__S1__S2_Test_jcstress(ForkedTestConfig config) { super(config); }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        // The API check runs first, so a throwing actor fails here before any sizing or timed run
        // takes place.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    // ----------------------------- API SANITY -----------------------------

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_L1__S1__S1__S2_Test t;
        L1_S2_L1__S1__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(
            L1_S2_L1__S1__S1__S2_Test t, L1_S2_L1__S1__S1__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            // Only actor1 receives the result object; actors 2 to 4 run on the same instance
            // without it, and the arbiter fills or reads the result afterwards.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Clearing the references means the joined thread object no longer keeps the test
            // instance and result reachable.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_L1__S1__S1__S2_Test t;
        L1_S2_L1__S1__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(
            L1_S2_L1__S1__S1__S2_Test t, L1_S2_L1__S1__S1__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            // Runs concurrently with the other three actors on the same instance s.
            s.actor2();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_L1__S1__S1__S2_Test t;
        L1_S2_L1__S1__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(
            L1_S2_L1__S1__S1__S2_Test t, L1_S2_L1__S1__S1__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r;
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2_L1__S1__S1__S2_Test t;
        L1_S2_L1__S1__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(
            L1_S2_L1__S1__S1__S2_Test t, L1_S2_L1__S1__S1__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t; this.s = s; this.r = r;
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
     * Runs each actor once on one fresh instance, all four at the same time, so that exceptions
     * from the test code surface before any timed run.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_S2_L1__S1__S1__S2_Test t = new L1_S2_L1__S1__S1__S2_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread tc1 = new EvbelixThread_APICheck_actor1(null, t, r);

        VoidThread tc2 = new EvbelixThread_APICheck_actor2(null, t, r);

        VoidThread tc3 = new EvbelixThread_APICheck_actor3(null, t, r);

        VoidThread tc4 = new EvbelixThread_APICheck_actor4(null, t, r);

        // All four threads are started before any join, so the actors overlap in time as they do
        // in the main run.
        tc1.start();

        tc2.start();

        tc3.start();

        tc4.start();

        // Joins go in actor order and throw on the first failure found, so the rethrown throwable
        // belongs to the lowest-numbered failing actor, and the threads after it are not joined or
        // purged.
        tc1.join();
        if (tc1.throwable() != null) {
            throw tc1.throwable();
        }
        tc1.purge();

        tc2.join();
        if (tc2.throwable() != null) {
            throw tc2.throwable();
        }
        tc2.purge();

        tc3.join();
        if (tc3.throwable() != null) {
            throw tc3.throwable();
        }
        tc3.purge();

        tc4.join();
        if (tc4.throwable() != null) {
            throw tc4.throwable();
        }
        tc4.purge();

        // The arbiter runs only after all four joins have succeeded, so it sees the final state;
        // the single outcome counts once into the sanity counter.
        t.arbiter(r);
        counter.record(r, 1);
    }

    // ----------------------------- RESOURCE SANITY -----------------------------

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_L1__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_L1__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The measurement window covers only the loop, not the thread construction or start.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(L1_S2_L1__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            // Calls actor1 on every instance from index 0 to size-1 with no stride or checkpoint
            // barrier, so the four threads are not kept in step here.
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
        L1_S2_L1__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_L1__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_S2_L1__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_L1__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_L1__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_S2_L1__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2_L1__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2_L1__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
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

        private void evbelix_check_actor4(L1_S2_L1__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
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
     * Runs one unsynchronized pass at a given array size and adds its cost to the caller's sink
     * array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * sink[0] collects allocated bytes and sink[1] elapsed nanoseconds; both are added to, not
         * overwritten, so a caller can sum several calls. Outcomes are also recorded into the
         * counter passed at construction.
         */
        @Override
        public void runWith(int size, long[] sink) {
            long time = System.nanoTime();
            long bytes = AllocProfileSupport.getAllocatedBytes();

            // The setup allocations fall inside the outer window opened just above, so they count
            // toward bytes2 - bytes.
            L1_S2_L1__S1__S1__S2_Test[] ss = new L1_S2_L1__S1__S1__S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S2_L1__S1__S1__S2_Test s = new L1_S2_L1__S1__S1__S2_Test();
                LLLL_Result r = new LLLL_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);

            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            actor1.start();

            actor2.start();

            actor3.start();

            actor4.start();

            // An interrupted join skips that actor's result and purge and moves on to the next
            // actor; nothing is rethrown.
            try {
                actor1.join();
                sink[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException ie) {
                // ignore
            }

            try {
                actor2.join();
                sink[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException ie) {
                // ignore
            }

            try {
                actor3.join();
                sink[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException ie) {
                // ignore
            }

            try {
                actor4.join();
                sink[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException ie) {
                // ignore
            }

            // Every arbiter runs before any outcome is recorded, and only after all four joins
            // have returned.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long time2 = System.nanoTime();
            long bytes2 = AllocProfileSupport.getAllocatedBytes();

            // sink[0] receives both the per-thread deltas and this outer delta; for example, four
            // threads reporting 1000 bytes each plus an outer rise of 8000 bytes grow sink[0] by
            // 12000.
            sink[0] += bytes2 - bytes;
            sink[1] += (time2 - time);
        }
    }

    /**
     * Every runWith call that adjustStrideCount makes on the estimator also records its outcomes
     * into this counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        TestResourceEstimator est = new TestResourceEstimator(counter);
        config.adjustStrideCount(est);
    }

    // ----------------------------- MAIN EVBELIX API -----------------------------

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Each worker walks the whole array every round; for example, strideSize 256 and
        // strideCount 40 give 10240 instance and result pairs.
        int size = config.strideSize * config.strideCount;
        L1_S2_L1__S1__S1__S2_Test[] ss = new L1_S2_L1__S1__S1__S2_Test[size];
        LLLL_Result[] rs = new LLLL_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_S2_L1__S1__S1__S2_Test();
            rs[c] = new LLLL_Result();
        }

        // The first barrier is built with stopping false and the value 4, which matches
        // checkpointSpace in each worker, so every worker finishes at least one full round
        // whatever control.stopping later becomes.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // This is reset before the threads start because replacement barriers copy
        // control.stopping when they are built.
        control.stopping = false;

        // A binding failure in the coordinating thread is ignored; each worker binds itself
        // separately from localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
         threads.add(new EvbelixThread_actor1(ss, rs, null));
         threads.add(new EvbelixThread_actor2(ss, rs, null));
         threads.add(new EvbelixThread_actor3(ss, rs, null));
         threads.add(new EvbelixThread_actor4(ss, rs, null));
        // The threads are started in actor order after all four are built, so none can begin
        // before the list is complete.
        for (CounterThread<LLLL_Result> t : threads) t.start();

        // A time of zero or less skips the sleep and raises the stop at once. A worker returns
        // only at the end of a round whose barrier was built after the flag became true, so it
        // runs one more round past the one in which the flag flips.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        control.stopping = true;

        // The threads are returned still running and unjoined; each thread's Counter comes back
        // from its own internalRun.
        return threads;
    }

    /**
     * Judges and records the quarter of the array that belongs to worker thlocal, without
     * resetting it, because no further round follows.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_S2_L1__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L1__S1__S1__S2_Test t, int size, int thlocal) {
        // Integer division splits the array into four contiguous slices that cover every index
        // once; with size 10, thlocal 0 gets 0..1, thlocal 1 gets 2..4, thlocal 2 gets 5..6 and
        // thlocal 3 gets 7..9.
        int ssize = size * thlocal / 4;
        int ssize_next = size * (thlocal + 1) / 4;
        for (int c = ssize; c < ssize_next; c++) {
            LLLL_Result r = rs[c];
            // The arbiter must run before record so that the counted result includes what the
            // arbiter wrote into r.
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Same recording as evbelix_ni_consume_final, followed by clearing the instance and result
     * fields so the next round starts from null references.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_S2_L1__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L1__S1__S1__S2_Test t, int size, int thlocal) {
        int ssize = size * thlocal / 4;
        int ssize_next = size * (thlocal + 1) / 4;
        // Uses the same quarter split as evbelix_ni_consume_final. Each thread therefore records
        // and resets only its own slice, and no two threads touch the same ss[c] or rs[c] here.
        for (int c = ssize; c < ssize_next; c++) {
            LLLL_Result r = rs[c];
            L1_S2_L1__S1__S1__S2_Test s = ss[c];
            s.arbiter(r);
            // The instance fields are cleared only after arbiter has read this round's values.
            s.x1 = null;
            s.x2 = null;
            // The result is recorded before its fields are nulled; swapping these steps would
            // count an all-null outcome.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    // ----------------------------- THREAD STATE -----------------------------

         public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
                L1_S2_L1__S1__S1__S2_Test[] ss;
                LLLL_Result[] rs;
                L1_S2_L1__S1__S1__S2_Test t;
                public EvbelixThread_actor1(L1_S2_L1__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L1__S1__S1__S2_Test t) {
                    super("EvbelixThread_actor1");
                    this.ss = ss;
                    this.rs = rs;
                    this.t = t;
                }

                @Override
                public Counter<LLLL_Result> internalRun() {
                    return evbelix_iteration_actor1();
                }

                /**
                 * Runs rounds until a round's barrier says stopping. Each round sweeps every index
                 * through actor1, stride by stride, then consumes this worker's quarter, and the
                 * round's outcomes accumulate in one Counter that is returned at the end.
                 */
                private Counter<LLLL_Result> evbelix_iteration_actor1() {
                    int alliters = config.strideSize * config.strideCount;
                        int stride = config.strideSize;
                        int checkpointSpace = 4;
                        Counter<LLLL_Result> counter = new Counter<>();
                        if (config.localAffinity) {
                            // Actor k binds to localAffinityMap[k-1], so the map needs at least
                            // four entries when local affinity is on.
                            AffinitySupport.bind(config.localAffinityMap[0]);
                        }
                        while (true) {
                            // start iterating with stride
                            WorkerSync s = workerSync;
                            // s is a snapshot of workerSync, so the whole round uses one barrier
                            // object even if another worker swaps the field meanwhile.
                            int checkpoint = 0;
                            // Because alliters is an exact multiple of stride, i + stride never
                            // passes alliters; with strideSize 100 and strideCount 5 there are
                            // five strides and checkpoints 4, 8, 12, 16 and 20.
                            for (int i = 0; i < alliters; i += stride) {
                                evbelix_stride_actor1(i, i + stride);
                                checkpoint += checkpointSpace;
                                // The target rises by checkpointSpace after every stride, so one
                                // WorkerSync serves every stride of the round with a growing
                                // target instead of being rebuilt.
                                s.awaitCheckpoint(checkpoint);
                            }
                            // The stop decision comes from the snapshot taken at the round's
                            // start, not from control.stopping directly.
                            if (s.stopping) {
                                // Index 0 selects the first quarter; actors 2, 3 and 4 pass 1, 2
                                // and 3.
                                evbelix_ni_consume_final(counter, ss, rs, null, alliters, 0);
                                return counter;
                            } else {
                                evbelix_consume_reinit(counter, ss, rs, null, alliters, 0);
                                // Only the worker for which tryStartUpdate returns true builds the
                                // next barrier, copying the current control.stopping into it.
                                if (s.tryStartUpdate()) {
                                    workerSync = new WorkerSync(control.stopping, checkpointSpace, config.spinLoopStyle);
                                }
                                // Every worker calls postUpdate, whether or not it built the new
                                // barrier, before reading workerSync again at the top of the loop.
                                s.postUpdate();
                            }
                        }
                    }
                    /**
                     * Applies actor1 to indices l through r-1, reading the arrays into locals once
                     * per stride.
                     */
                    private void evbelix_stride_actor1(int l, int r) {
                            L1_S2_L1__S1__S1__S2_Test[] ss  = this.ss;
                            LLLL_Result[] rs  = this.rs;
                            for (int i = l; i < r; i++) {
                                L1_S2_L1__S1__S1__S2_Test s = ss[i];
                                LLLL_Result r_ = rs[i];
                                int t = r_.evbelix_trap;
                                s.actor1(r_);
                            }
                        }

                @Override
                public void purge() {
                    ss = null;
                    rs = null;
                    t = null;
                }

            }

         public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
                L1_S2_L1__S1__S1__S2_Test[] ss;
                LLLL_Result[] rs;
                L1_S2_L1__S1__S1__S2_Test t;
                public EvbelixThread_actor2(L1_S2_L1__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L1__S1__S1__S2_Test t) {
                    super("EvbelixThread_actor2");
                    this.ss = ss;
                    this.rs = rs;
                    this.t = t;
                }

                @Override
                public Counter<LLLL_Result> internalRun() {
                    return evbelix_iteration_actor2();
                }

                /**
                 * Same round structure as actor1, but it calls actor2 without a result object and
                 * consumes the second quarter.
                 */
                private Counter<LLLL_Result> evbelix_iteration_actor2() {
                    int alliters = config.strideSize * config.strideCount;
                        int stride = config.strideSize;
                        int checkpointSpace = 4;
                        Counter<LLLL_Result> counter = new Counter<>();
                        if (config.localAffinity) {
                            // Binds to the second affinity map entry.
                            AffinitySupport.bind(config.localAffinityMap[1]);
                        }
                        while (true) {
                            // start iterating with stride
                            WorkerSync s = workerSync;
                            int checkpoint = 0;
                            for (int i = 0; i < alliters; i += stride) {
                                evbelix_stride_actor2(i, i + stride);
                                checkpoint += checkpointSpace;
                                s.awaitCheckpoint(checkpoint);
                            }
                            if (s.stopping) {
                                evbelix_ni_consume_final(counter, ss, rs, null, alliters, 1);
                                return counter;
                            } else {
                                // Resets only the second quarter, so it cannot clash with the
                                // other workers' resets.
                                evbelix_consume_reinit(counter, ss, rs, null, alliters, 1);
                                if (s.tryStartUpdate()) {
                                    workerSync = new WorkerSync(control.stopping, checkpointSpace, config.spinLoopStyle);
                                }
                                s.postUpdate();
                            }
                        }
                    }
                    /**
                     * Calls actor2 on each instance in l..r-1; rs is not read here.
                     */
                    private void evbelix_stride_actor2(int l, int r) {
                            L1_S2_L1__S1__S1__S2_Test[] ss  = this.ss;
                            LLLL_Result[] rs  = this.rs;
                            for (int i = l; i < r; i++) {
                                L1_S2_L1__S1__S1__S2_Test s = ss[i];
                                s.actor2();
                            }
                        }

                @Override
                public void purge() {
                    ss = null;
                    rs = null;
                    t = null;
                }

            }

         public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
                L1_S2_L1__S1__S1__S2_Test[] ss;
                LLLL_Result[] rs;
                L1_S2_L1__S1__S1__S2_Test t;
                public EvbelixThread_actor3(L1_S2_L1__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L1__S1__S1__S2_Test t) {
                    super("EvbelixThread_actor3");
                    this.ss = ss;
                    this.rs = rs;
                    this.t = t;
                }

                @Override
                public Counter<LLLL_Result> internalRun() {
                    return evbelix_iteration_actor3();
                }

                /**
                 * Same round structure, for actor3 and the third quarter.
                 */
                private Counter<LLLL_Result> evbelix_iteration_actor3() {
                    int alliters = config.strideSize * config.strideCount;
                        int stride = config.strideSize;
                        int checkpointSpace = 4;
                        Counter<LLLL_Result> counter = new Counter<>();
                        if (config.localAffinity) {
                            AffinitySupport.bind(config.localAffinityMap[2]);
                        }
                        while (true) {
                            // start iterating with stride
                            WorkerSync s = workerSync;
                            int checkpoint = 0;
                            for (int i = 0; i < alliters; i += stride) {
                                evbelix_stride_actor3(i, i + stride);
                                checkpoint += checkpointSpace;
                                s.awaitCheckpoint(checkpoint);
                            }
                            if (s.stopping) {
                                evbelix_ni_consume_final(counter, ss, rs, null, alliters, 2);
                                return counter;
                            } else {
                                // Consumes and resets quarter index 2 before the barrier swap and
                                // postUpdate.
                                evbelix_consume_reinit(counter, ss, rs, null, alliters, 2);
                                if (s.tryStartUpdate()) {
                                    workerSync = new WorkerSync(control.stopping, checkpointSpace, config.spinLoopStyle);
                                }
                                s.postUpdate();
                            }
                        }
                    }
                    /**
                     * Calls actor3 on each instance in the stride.
                     */
                    private void evbelix_stride_actor3(int l, int r) {
                            L1_S2_L1__S1__S1__S2_Test[] ss  = this.ss;
                            LLLL_Result[] rs  = this.rs;
                            for (int i = l; i < r; i++) {
                                L1_S2_L1__S1__S1__S2_Test s = ss[i];
                                s.actor3();
                            }
                        }

                @Override
                public void purge() {
                    ss = null;
                    rs = null;
                    t = null;
                }

            }

         public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
                L1_S2_L1__S1__S1__S2_Test[] ss;
                LLLL_Result[] rs;
                L1_S2_L1__S1__S1__S2_Test t;
                public EvbelixThread_actor4(L1_S2_L1__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L1__S1__S1__S2_Test t) {
                    super("EvbelixThread_actor4");
                    this.ss = ss;
                    this.rs = rs;
                    this.t = t;
                }

                @Override
                public Counter<LLLL_Result> internalRun() {
                    return evbelix_iteration_actor4();
                }

                /**
                 * Same round structure, for actor4 and the last quarter, whose upper bound equals
                 * alliters.
                 */
                private Counter<LLLL_Result> evbelix_iteration_actor4() {
                    int alliters = config.strideSize * config.strideCount;
                        int stride = config.strideSize;
                        int checkpointSpace = 4;
                        Counter<LLLL_Result> counter = new Counter<>();
                        if (config.localAffinity) {
                            AffinitySupport.bind(config.localAffinityMap[3]);
                        }
                        while (true) {
                            // start iterating with stride
                            WorkerSync s = workerSync;
                            int checkpoint = 0;
                            for (int i = 0; i < alliters; i += stride) {
                                evbelix_stride_actor4(i, i + stride);
                                checkpoint += checkpointSpace;
                                s.awaitCheckpoint(checkpoint);
                            }
                            if (s.stopping) {
                                // Quarter index 3 ends at size * 4 / 4, so it reaches the last
                                // element however alliters divides by four.
                                evbelix_ni_consume_final(counter, ss, rs, null, alliters, 3);
                                return counter;
                            } else {
                                evbelix_consume_reinit(counter, ss, rs, null, alliters, 3);
                                if (s.tryStartUpdate()) {
                                    workerSync = new WorkerSync(control.stopping, checkpointSpace, config.spinLoopStyle);
                                }
                                s.postUpdate();
                            }
                        }
                    }
                    /**
                     * Calls actor4 on each instance in the stride.
                     */
                    private void evbelix_stride_actor4(int l, int r) {
                            L1_S2_L1__S1__S1__S2_Test[] ss  = this.ss;
                            LLLL_Result[] rs  = this.rs;
                            for (int i = l; i < r; i++) {
                                L1_S2_L1__S1__S1__S2_Test s = ss[i];
                                s.actor4();
                            }
                        }

                /**
                 * Drops the array references so the finished thread object no longer holds the
                 * test data.
                 */
                @Override
                public void purge() {
                    ss = null;
                    rs = null;
                    t = null;
                }

            }

}
