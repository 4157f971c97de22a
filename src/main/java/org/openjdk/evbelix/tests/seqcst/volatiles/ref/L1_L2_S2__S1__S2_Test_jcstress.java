/*
 * Runs the three-actor test L1_L2_S2__S1__S2_Test: sanityCheck first runs each actor once on its
 * own thread, then hands a resource estimator to the config, after which internalRun fills arrays
 * of strideSize * strideCount test/result pairs and starts three worker threads. Each worker
 * sweeps the whole array stride by stride, calls only its own actor, and waits on the shared
 * WorkerSync after every stride. It then runs the arbiter and records outcomes for its own third
 * of the array. The workers share the arrays, the volatile workerSync field and control.stopping.
 * internalRun raises control.stopping after config.time milliseconds and returns the started
 * threads.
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

public final class L1_L2_S2__S1__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Barrier for the current round, shared by all three workers. At the end of each round a
     * worker that wins tryStartUpdate replaces it, so each worker copies it into a local at the
     * start of a round and uses only that copy until the round ends.
     */
    volatile WorkerSync workerSync;

    public L1_L2_S2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API run goes first, so a throwable from any actor is rethrown before resource estimation
     * starts.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

                        /**
                         * Runs actor1 once on the shared instance s, writing into r. The caller
                         * passes null for t.
                         */
                        private static class EvbelixThread_APICheck_actor1 extends VoidThread {
                            L1_L2_S2__S1__S2_Test t;
                            L1_L2_S2__S1__S2_Test s;
                            LLLL_Result r;
                            public EvbelixThread_APICheck_actor1(L1_L2_S2__S1__S2_Test t, L1_L2_S2__S1__S2_Test s, LLLL_Result r) {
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
                             * Drops the thread's references once the caller has joined it and
                             * checked its throwable.
                             */
                            @Override
                            public void purge() {
                                this.t = null;
                                this.s = null;
                                this.r = null;
                            }
                        }
                        /**
                         * Runs actor2 once on the shared instance s, which writes x1 only.
                         */
                        private static class EvbelixThread_APICheck_actor2 extends VoidThread {
                            L1_L2_S2__S1__S2_Test t;
                            L1_L2_S2__S1__S2_Test s;
                            LLLL_Result r;
                            public EvbelixThread_APICheck_actor2(L1_L2_S2__S1__S2_Test t, L1_L2_S2__S1__S2_Test s, LLLL_Result r) {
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
                         * Runs actor3 once on the shared instance s, which writes x2 only.
                         */
                        private static class EvbelixThread_APICheck_actor3 extends VoidThread {
                            L1_L2_S2__S1__S2_Test t;
                            L1_L2_S2__S1__S2_Test s;
                            LLLL_Result r;
                            public EvbelixThread_APICheck_actor3(L1_L2_S2__S1__S2_Test t, L1_L2_S2__S1__S2_Test s, LLLL_Result r) {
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
                         * All three threads share one instance and one result, so the actors may
                         * interleave. For example, if actor2 writes x1 = "1" before actor1 reads
                         * and actor3 writes "2" last, the recorded outcome is "1, null, 1, 2".
                         */
                        private void evbelix_sanityCheck_API(Counter<LLLL_Result> results) throws Throwable {
                            L1_L2_S2__S1__S2_Test s = new L1_L2_S2__S1__S2_Test();
                            LLLL_Result r = new LLLL_Result();
                            VoidThread t1_API = new EvbelixThread_APICheck_actor1(null, s, r);
                            VoidThread t2_API = new EvbelixThread_APICheck_actor2(null, s, r);
                            VoidThread t3_API = new EvbelixThread_APICheck_actor3(null, s, r);
                            // All three start before any join, so they run at the same time rather
                            // than one after another.
                            t1_API.start();
                            t2_API.start();
                            t3_API.start();
                            t1_API.join();
                            // Threads are joined in order 1, 2, 3. The first throwable found is
                            // rethrown, and the later threads are then neither joined nor purged.
                            if (t1_API.throwable() != null) {
                                throw t1_API.throwable();
                            }
                            t1_API.purge();
                            t2_API.join();
                            if (t2_API.throwable() != null) {
                                throw t2_API.throwable();
                            }
                            t2_API.purge();
                            t3_API.join();
                            if (t3_API.throwable() != null) {
                                throw t3_API.throwable();
                            }
                            t3_API.purge();
                            // The arbiter runs on the calling thread only after all three joins,
                            // so its reads of x1 and x2 come after every actor write.
                            s.arbiter(r);

                            // Exactly one outcome with count 1 comes from this check.
                            results.record(r, 1L);
                        }

                        /**
                         * Runs actor1 over all size instances and returns the change in
                         * AllocProfileSupport.getAllocatedBytes measured around that loop.
                         */
                        private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
                            L1_L2_S2__S1__S2_Test[] ss;
                            LLLL_Result[] rs;
                            int size;
                            public EvbelixThread_ResourceCheck_actor1(L1_L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
                                super("EvbelixThread_ResourceCheck_actor1");
                                this.ss = ss;
                                this.rs = rs;
                                this.size = size;
                            }


                            @Override
                            public long internalRun() {
                                // The reading is taken right around the loop, so the array setup
                                // done by the caller is not part of this thread's figure.
                                long before = AllocProfileSupport.getAllocatedBytes();
                                evbelix_check_actor1(ss, rs, size);
                                long after = AllocProfileSupport.getAllocatedBytes();
                                return after - before;
                            }

                            private void evbelix_check_actor1(L1_L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
                                for (int c = 0; c < size; c++) {
                                    ss[c].actor1(rs[c]);
                                }

                            }
                            @Override
                            public void purge() {
                                this.ss = null;
                                this.rs = null;
                            }
                        }
                        /**
                         * Same measurement as the actor1 check thread, but for actor2, which
                         * writes x1 on each instance.
                         */
                        private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
                            L1_L2_S2__S1__S2_Test[] ss;
                            LLLL_Result[] rs;
                            int size;
                            public EvbelixThread_ResourceCheck_actor2(L1_L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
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
                                return after - before;
                            }

                            private void evbelix_check_actor2(L1_L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
                                for (int c = 0; c < size; c++) {
                                    ss[c].actor2();
                                }

                            }
                            @Override
                            public void purge() {
                                this.ss = null;
                                this.rs = null;
                            }
                        }
                        /**
                         * Same measurement as the actor1 check thread, but for actor3, which
                         * writes x2 on each instance.
                         */
                        private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
                            L1_L2_S2__S1__S2_Test[] ss;
                            LLLL_Result[] rs;
                            int size;
                            public EvbelixThread_ResourceCheck_actor3(L1_L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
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
                                return after - before;
                            }

                            private void evbelix_check_actor3(L1_L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
                                for (int c = 0; c < size; c++) {
                                    ss[c].actor3();
                                }

                            }
                            @Override
                            public void purge() {
                                this.ss = null;
                                this.rs = null;
                            }
                        }
                        /**
                         * Runs one full pass of the test at a given array size and adds the bytes
                         * allocated and the nanoseconds taken into acc.
                         */
                        private static class TestResourceEstimator implements ResourceEstimator {
                            final Counter<LLLL_Result> counter;

                            public TestResourceEstimator(Counter<LLLL_Result> counter) {
                                this.counter = counter;
                            }

                            /**
                             * acc[0] gathers allocated bytes and acc[1] gathers elapsed
                             * nanoseconds. Both are added to, not overwritten, so repeated calls
                             * sum.
                             */
                            @Override
                            public void runWith(int size, long[] acc) {
                                // The start readings are taken before the arrays are built, so the
                                // arrays' allocation and setup time count toward acc.
                                long startTime = System.nanoTime();
                                long startAllocation = AllocProfileSupport.getAllocatedBytes();

                                L1_L2_S2__S1__S2_Test[] ss = new L1_L2_S2__S1__S2_Test[size];
                                LLLL_Result[] rs = new LLLL_Result[size];
                                for (int c = 0; c < size; c++) {
                                    L1_L2_S2__S1__S2_Test s = new L1_L2_S2__S1__S2_Test();
                                    LLLL_Result r = new LLLL_Result();
                                    ss[c] = s;
                                    rs[c] = r;
                                }
                                // Each thread gets the same full arrays. All three sweep every
                                // index, so each pair gets one call from each actor.
                                LongThread t1_Res = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
                                LongThread t2_Res = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
                                LongThread t3_Res = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
                                t1_Res.start();
                                t2_Res.start();
                                t3_Res.start();
                                // An InterruptedException is swallowed. That thread's bytes are
                                // then not added and its purge is skipped, but the remaining
                                // threads are still joined.
                                try {
                                    t1_Res.join();
                                    acc[0] += t1_Res.result();
                                    t1_Res.purge();
                                } catch (InterruptedException e) {
                                }
                                try {
                                    t2_Res.join();
                                    acc[0] += t2_Res.result();
                                    t2_Res.purge();
                                } catch (InterruptedException e) {
                                }
                                try {
                                    t3_Res.join();
                                    acc[0] += t3_Res.result();
                                    t3_Res.purge();
                                } catch (InterruptedException e) {
                                }
                                // The arbiter runs only after all three joins, so every pair has
                                // seen all of its actor writes.
                                for (int c = 0; c < size; c++) {
                                    ss[c].arbiter(rs[c]);
                                }
                                // Each of the size outcomes is recorded with count 1 into the same
                                // counter used by the API check.
                                for (int c = 0; c < size; c++) {
                                    counter.record(rs[c], 1L);
                                }

                                long endTime = System.nanoTime();
                                long endAllocation = AllocProfileSupport.getAllocatedBytes();
                                // Adds the byte delta seen on this thread from start to end, on
                                // top of the three worker deltas added above. acc[1] gets the wall
                                // time of the whole pass.
                                acc[0] += (endAllocation - startAllocation);
                                acc[1] += (endTime - startTime);
                            }
                        }

                        /**
                         * Hands the estimator to config.adjustStrideCount. internalRun and the
                         * workers later read config.strideCount and config.strideSize from the
                         * same config.
                         */
                        private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
                            config.adjustStrideCount(new TestResourceEstimator(counter));
                        }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
                    // Total number of test/result pairs. For example, strideSize 4 and strideCount
                    // 3 give 12 pairs, so each worker does 3 strides per round.
                    int _size = config.strideSize * config.strideCount;
        L1_L2_S2__S1__S2_Test[] ss = new L1_L2_S2__S1__S2_Test[_size];
        LLLL_Result[] rs = new LLLL_Result[_size];
        for (int c = 0; c < _size; c++) {
            L1_L2_S2__S1__S2_Test s = new L1_L2_S2__S1__S2_Test();
            LLLL_Result r = new LLLL_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // The first round's barrier is built with stopping false and three parties, before any
        // worker starts, so every worker finds it on its first read of workerSync.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);

                    // Must be false before the workers start. Workers read control.stopping when
                    // they build the next round's WorkerSync, and a stale true would end the run
                    // after one extra round.
                    control.stopping = false;

        if (config.localAffinity) {
            // A failure to bind is ignored. Each worker may still bind itself later from
            // config.localAffinityMap.
            try { AffinitySupport.tryBind(); } catch (Exception ignored) {}
        }

                    // The list order matches the worker index 0, 1, 2 used for affinity slots and
                    // result slices.
                    ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<CounterThread<LLLL_Result>>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread<LLLL_Result> t : threads) {
            t.start();
        }

        // With a zero or negative time there is no sleep, so stopping is raised right away.
        // Workers still finish the round they are in and one more.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

                    // Workers notice this only through the next WorkerSync built after a round, so
                    // the round in progress ends with a reinit and the following round ends the
                    // loop.
                    control.stopping = true;
                    return threads;
    }

    /**
     * Final pass for one worker's third of the array: arbiter, then record. Test and result fields
     * are not reset because the worker leaves its loop right after.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> consumer, L1_L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S2__S1__S2_Test LOCAL_s, int _size, int index) {
        // Slices come from integer division. For _size 10: index 0 gives 0..3, index 1 gives 3..6,
        // index 2 gives 6..10. Slices never overlap, they cover the whole array, and any remainder
        // falls into the last one.
        int from = index * _size / 3;
        int to =   (index +1) * _size / 3;
        for (int c = from; c < to; c++) {
            LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            consumer.record(r, 1L);
        }
    }

    /**
     * End-of-round pass for one worker's third of the array. It reads the outcome, records it, and
     * returns each test and result to its null state for the next round.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> consumer, L1_L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S2__S1__S2_Test LOCAL_s, int _size, int index) {
        int from = index * _size / 3;
        int to =   (index +1) * _size / 3;
        for (int c = from; c < to; c++) {
            LLLL_Result r = rs[c];
            L1_L2_S2__S1__S2_Test s = ss[c];
            // The arbiter must read x1 and x2 before they are cleared below. Otherwise r3 and r4
            // would always read null.
            s.arbiter(r);
            // Clearing to null makes the next round start from unwritten fields, as a fresh
            // instance would. The null entries in the accepted outcomes, such as r1 or r2 being
            // null, rely on this.
            s.x1 = null;
            s.x2 = null;
            // Recording happens before the result fields are cleared below. Moving the clearing
            // above this line would record all-null outcomes.
            consumer.record(r, 1L);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }


    /**
     * Worker for actor1. It is an inner class, so it reads the runner's config, control and
     * workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_L2_S2__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2_S2__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S2__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }


        @Override
        public Counter<LLLL_Result> internalRun() {
                    return evbelix_iteration_actor1();
        }
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int _size = config.strideSize * config.strideCount;
            int _stride = config.strideSize;
            Counter<LLLL_Result> consumer = new Counter<LLLL_Result>();

            if (config.localAffinity) {
                // Worker 0 uses affinity slot 0. The other workers use slots 1 and 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Copied once per round, so a replacement of workerSync by another worker
                // mid-round does not change the barrier this worker waits on.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < _size; c += _stride) {
                    evbelix_stride_actor1(c, c + _stride);
                    // Grows by 3 per stride, the number of workers, so after 3 strides it is 9.
                    // Each worker passes the same sequence to the shared sync.
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The choice comes from this round's sync, so all three workers make the same
                // choice within a round.
                if (sync.stopping) {
                    // On stopping, the worker consumes its slice index 0 without reset and leaves
                    // the loop, returning its counter.
                    evbelix_ni_consume_final(consumer, ss, rs, null, _size, 0);
                    break;
                } else {
                    evbelix_consume_reinit(consumer, ss, rs, null, _size, 0);
                }
                // Only a worker that gets true from tryStartUpdate builds the next barrier.
                // control.stopping is read at this point, which is how a stop request reaches the
                // next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                // Called by every worker whether or not it built the new barrier.
                sync.postUpdate();
            }

            return consumer;
        }

        /**
         * Runs actor1 on each pair in [from, to). actor1 reads x1 and x2 into r1 and r2, then
         * writes x2 = "3".
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2_S2__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                L1_L2_S2__S1__S2_Test s = ss[c];
                LLLL_Result r = rs[c];

                int COOKIE_1;
                COOKIE_1 = r.evbelix_trap;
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
    /**
     * Worker for actor2. It matches the actor1 worker but uses affinity slot 1 and consumes result
     * slice index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_L2_S2__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2_S2__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S2__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }


        @Override
        public Counter<LLLL_Result> internalRun() {
                    return evbelix_iteration_actor2();
        }
        /**
         * Same round structure as the actor1 worker: sweep strides, wait at each checkpoint,
         * consume slice 1, then rebuild the barrier if this worker wins.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int _size = config.strideSize * config.strideCount;
            int _stride = config.strideSize;
            Counter<LLLL_Result> consumer = new Counter<LLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < _size; c += _stride) {
                    evbelix_stride_actor2(c, c + _stride);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(consumer, ss, rs, null, _size, 1);
                    break;
                } else {
                    evbelix_consume_reinit(consumer, ss, rs, null, _size, 1);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return consumer;
        }

        /**
         * actor2 takes no result, so only the test array is indexed. Each call writes x1 = "1".
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2_S2__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                L1_L2_S2__S1__S2_Test s = ss[c];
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
     * Worker for actor3. It matches the actor1 worker but uses affinity slot 2 and consumes result
     * slice index 2, which also takes any remainder of _size.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_L2_S2__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2_S2__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L2_S2__S1__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S2__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }


        @Override
        public Counter<LLLL_Result> internalRun() {
                    return evbelix_iteration_actor3();
        }
        /**
         * Same round structure as the other workers. Its slice runs from 2 * _size / 3 to _size.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int _size = config.strideSize * config.strideCount;
            int _stride = config.strideSize;
            Counter<LLLL_Result> consumer = new Counter<LLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < _size; c += _stride) {
                    evbelix_stride_actor3(c, c + _stride);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(consumer, ss, rs, null, _size, 2);
                    break;
                } else {
                    evbelix_consume_reinit(consumer, ss, rs, null, _size, 2);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return consumer;
        }

        /**
         * actor3 takes no result. Each call writes x2 = "2", which races with actor1's write of
         * "3", so r4 can be either value.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2_S2__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                L1_L2_S2__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }
        /**
         * Clears the arrays and test reference held by this worker once it is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
