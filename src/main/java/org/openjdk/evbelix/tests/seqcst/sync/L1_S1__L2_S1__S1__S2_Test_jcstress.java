/*
 * Runs a four-actor concurrency test over L1_S1__L2_S1__S1__S2_Test instances and tallies
 * IIII_Result outcomes in counters. sanityCheck first runs each actor once on its own thread and
 * arbitrates that single result. It then passes a TestResourceEstimator to
 * config.adjustStrideCount, which is handed the trial runs' byte and nanosecond totals through the
 * cs array. internalRun builds strideSize * strideCount test/result pairs and starts four worker
 * threads that sweep the array stride by stride, meeting at a shared WorkerSync checkpoint after
 * each stride. After each round a worker arbitrates, records and resets its own quarter of the
 * array, and the loop ends on the first round whose WorkerSync was built after control.stopping
 * became true.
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

    /**
     * Actors 1 and 2 write into the result passed to them, while actors 3 and 4 take no argument,
     * and arbiter(r) reads the result only after all four have run. Both check paths and the timed
     * run follow that order.
     */
    public final class L1_S1__L2_S1__S1__S2_Test_jcstress extends Runner<IIII_Result> {

        /**
         * Replaced once per round by whichever worker wins tryStartUpdate. Each worker reads it
         * once at the top of its round loop, so the field is volatile for the new instance to
         * reach the other three workers' next read.
         */
        volatile WorkerSync workerSync;

        public L1_S1__L2_S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
            super(config);
        }

        /**
         * The API check runs before the resource check, so an actor that throws stops sanityCheck
         * before any stride sizing is attempted.
         */
        @Override
        public void sanityCheck(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
                evbelix_sanityCheck_API(counter);
            evbelix_sanityCheck_Resource(counter);
        }

        /**
         * Runs actor1 once for the API check. Field t is stored but never read here, and its
         * caller always passes null for it; purge clears all three references once the thread has
         * been joined.
         */
        private static class EvbelixThread_APICheck_actor1 extends VoidThread {
            L1_S1__L2_S1__S1__S2_Test t;
            L1_S1__L2_S1__S1__S2_Test s;
            IIII_Result r;

            public EvbelixThread_APICheck_actor1(L1_S1__L2_S1__S1__S2_Test t, L1_S1__L2_S1__S1__S2_Test s, IIII_Result r) {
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

        private static class EvbelixThread_APICheck_actor2 extends VoidThread {
            L1_S1__L2_S1__S1__S2_Test t;
            L1_S1__L2_S1__S1__S2_Test s;
            IIII_Result r;

            public EvbelixThread_APICheck_actor2(L1_S1__L2_S1__S1__S2_Test t, L1_S1__L2_S1__S1__S2_Test s, IIII_Result r) {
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
            L1_S1__L2_S1__S1__S2_Test t;
            L1_S1__L2_S1__S1__S2_Test s;
            IIII_Result r;

            public EvbelixThread_APICheck_actor3(L1_S1__L2_S1__S1__S2_Test t, L1_S1__L2_S1__S1__S2_Test s, IIII_Result r) {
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

        private static class EvbelixThread_APICheck_actor4 extends VoidThread {
            L1_S1__L2_S1__S1__S2_Test t;
            L1_S1__L2_S1__S1__S2_Test s;
            IIII_Result r;

            public EvbelixThread_APICheck_actor4(L1_S1__L2_S1__S1__S2_Test t, L1_S1__L2_S1__S1__S2_Test s, IIII_Result r) {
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
         * Exercises every actor method and arbiter once on a single shared test/result pair, so a
         * failure in any of them comes out of sanityCheck as an exception. A clean run adds
         * exactly one recorded result to the counter.
         */
        private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
            L1_S1__L2_S1__S1__S2_Test s = new L1_S1__L2_S1__S1__S2_Test();
                IIII_Result r = new IIII_Result();

                // The same s and r go to all four threads so the actors work on one shared state,
                // as they do in the timed run.
                VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
                VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
                VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
                VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

                // All four threads are started before any join, so the actors can overlap instead
                // of running one after another.
                t1.start();
                t2.start();
                t3.start();
                t4.start();

                // Joins run in thread order, and the first thread found with a throwable has it
                // rethrown at once. For example, if t2 failed, t1 has already been purged, while
                // t2, t3 and t4 are neither purged nor joined.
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

                // Arbiter runs only after all four joins have returned, so it reads the result
                // after every actor has finished.
                s.arbiter(r);
                counter.record(r, 1);
                }

        /**
         * Runs actor1 over the first size entries of the shared arrays for a resource trial.
         * internalRun returns the AllocProfileSupport byte count taken after the loop minus the
         * count taken before it, which the estimator reads back through result().
         */
        private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
            L1_S1__L2_S1__S1__S2_Test[] ss;
            IIII_Result[] rs;
            int size;

            public EvbelixThread_ResourceCheck_actor1(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
                super("EvbelixThread_ResourceCheck_actor1");
                this.ss = ss;
                this.rs = rs;
                this.size = size;
            }

            @Override
            public long internalRun() {
                long o = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor1(ss, rs, size);
                return AllocProfileSupport.getAllocatedBytes() - o;
            }

            /**
             * Index m pairs ss[m] with rs[m], so both arrays must hold at least size non-null
             * entries. The estimator fills both to exactly size0.
             */
            private void evbelix_check_actor1(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
                    for (int m = 0; m < size; m++) {
                            ss[m].actor1(rs[m]);
                        }
                    }

            /**
             * size is a primitive and is left as it is; only the two array references are dropped.
             */
            @Override
            public void purge() {
                    ss = null;
                    rs = null;
                }
            }

        /**
         * Same as the actor1 resource thread, but it calls actor2 with each pair's result.
         */
        private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
            L1_S1__L2_S1__S1__S2_Test[] ss;
            IIII_Result[] rs;
            int size;

            public EvbelixThread_ResourceCheck_actor2(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
                super("EvbelixThread_ResourceCheck_actor2");
                this.ss = ss;
                this.rs = rs;
                this.size = size;
            }

            @Override
            public long internalRun() {
                long o = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor2(ss, rs, size);
                return AllocProfileSupport.getAllocatedBytes() - o;
            }

            private void evbelix_check_actor2(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
                    for (int m = 0; m < size; m++) {
                            ss[m].actor2(rs[m]);
                        }
                    }

            @Override
            public void purge() {
                    ss = null;
                    rs = null;
                }
            }

        /**
         * Same measuring pattern; actor3 takes no result, so rs is stored and cleared but never
         * indexed.
         */
        private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
            L1_S1__L2_S1__S1__S2_Test[] ss;
            IIII_Result[] rs;
            int size;

            public EvbelixThread_ResourceCheck_actor3(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
                super("EvbelixThread_ResourceCheck_actor3");
                this.ss = ss;
                this.rs = rs;
                this.size = size;
            }

            @Override
            public long internalRun() {
                long o = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor3(ss, rs, size);
                return AllocProfileSupport.getAllocatedBytes() - o;
            }

            private void evbelix_check_actor3(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
                    for (int m = 0; m < size; m++) {
                            ss[m].actor3();
                        }
                    }

            @Override
            public void purge() {
                    ss = null;
                    rs = null;
                }
            }

        /**
         * Same as the actor3 resource thread, but it calls actor4.
         */
        private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
            L1_S1__L2_S1__S1__S2_Test[] ss;
            IIII_Result[] rs;
            int size;

            public EvbelixThread_ResourceCheck_actor4(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
                super("EvbelixThread_ResourceCheck_actor4");
                this.ss = ss;
                this.rs = rs;
                this.size = size;
            }

            @Override
            public long internalRun() {
                long o = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor4(ss, rs, size);
                return AllocProfileSupport.getAllocatedBytes() - o;
            }

            private void evbelix_check_actor4(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
                    for (int m = 0; m < size; m++) {
                            ss[m].actor4();
                        }
                    }

            @Override
            public void purge() {
                    ss = null;
                    rs = null;
                }
            }

        /**
         * Handed to config.adjustStrideCount. Each runWith call is one trial of size0 pairs, and
         * its outcomes go into the same counter the sanity check uses.
         */
        private static class TestResourceEstimator implements ResourceEstimator {

            final org.openjdk.evbelix.util.Counter<IIII_Result> counter;

            public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIII_Result> counter) {
                    this.counter = counter;
                }

            /**
             * Adds to cs[0] each actor thread's allocation delta plus this call's overall
             * allocation delta, and adds the elapsed nanoseconds to cs[1]. Because the method adds
             * and never overwrites, the caller can total several trials in one array.
             */
            @Override
            public void runWith(int size0, long[] cs) {
                // Both baselines are taken before the arrays and objects below are built, so that
                // setup counts toward the time and bytes added at the end.
                long t = System.nanoTime();
                long o = AllocProfileSupport.getAllocatedBytes();

                // With size0 of 0, the arrays are empty and every loop below is skipped. The
                // threads still start, so the trial then measures only thread start, join and
                // counter overhead.
                L1_S1__L2_S1__S1__S2_Test[] ss = new L1_S1__L2_S1__S1__S2_Test[size0];
                IIII_Result[] rs = new IIII_Result[size0];

                for (int o0 = 0; o0 < size0; o0++) {
                        L1_S1__L2_S1__S1__S2_Test s = new L1_S1__L2_S1__S1__S2_Test();
                        IIII_Result r = new IIII_Result();

                        ss[o0] = s;
                        rs[o0] = r;
                    }

                // The four threads share the same arrays, so every actor works on every pair, as
                // in the timed run.
                LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size0);
                LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size0);
                LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size0);
                LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size0);

                t1.start();
                t2.start();
                t3.start();
                t4.start();

                // Each thread's result is read only after its join. If a join is interrupted, that
                // thread's bytes are not added and it is not purged.
                try {
                        t1.join();
                        cs[0] += t1.result();
                        t1.purge();
                    } catch (InterruptedException e) {
                    }
                try {
                        t2.join();
                        cs[0] += t2.result();
                        t2.purge();
                    } catch (InterruptedException e) {
                    }
                try {
                        t3.join();
                        cs[0] += t3.result();
                        t3.purge();
                    } catch (InterruptedException e) {
                    }
                try {
                        t4.join();
                        cs[0] += t4.result();
                        t4.purge();
                    } catch (InterruptedException e) {
                    }

                // All arbiter calls wait until every thread has been joined, so each sees the
                // final state its four actors left.
                for (int o0 = 0; o0 < size0; o0++) {
                        ss[o0].arbiter(rs[o0]);
                    }

                // Recording happens as a separate pass after all pairs are arbitrated.
                for (int o0 = 0; o0 < size0; o0++) {
                        counter.record(rs[o0], 1);
                    }

                // The time and byte deltas are taken after arbitration and recording, so cs[1]
                // covers the whole trial from setup to tally.
                t = System.nanoTime() - t;
                o = AllocProfileSupport.getAllocatedBytes() - o;

                cs[0] += o;
                cs[1] += t;
                }
            }

        /**
         * The estimator adds recorded outcomes to the same counter that sanityCheck received.
         */
        private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
            config.adjustStrideCount(new TestResourceEstimator(counter));
                }

        /**
         * Returns as soon as control.stopping is set; the workers then finish on their own, and
         * each yields its counter from its internalRun.
         */
        @Override
        public ArrayList<CounterThread<IIII_Result>> internalRun() {
            // Stride loops step by strideSize from 0, so size0 is always a whole number of
            // strides. For example, strideSize 100 and strideCount 3 give 300 pairs and stride
            // starts at 0, 100 and 200.
            int size0 = config.strideSize * config.strideCount;

            L1_S1__L2_S1__S1__S2_Test[] s = new L1_S1__L2_S1__S1__S2_Test[size0];
            IIII_Result[] r = new IIII_Result[size0];

            for (int m = 0; m < size0; m++) {
                    s[m] = new L1_S1__L2_S1__S1__S2_Test();
                    r[m] = new IIII_Result();
                }

            // The first WorkerSync is built with stopping false and a party count of 4, matching
            // the four workers added below. The first round therefore never breaks out of the
            // worker loop.
            workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
            // Cleared before the workers start, because every later WorkerSync copies
            // control.stopping when the update winner builds it.
            control.stopping = false;
            // A failed bind is ignored, so the test still runs without affinity.
            if (config.localAffinity) {
                try {
                        AffinitySupport.tryBind();
                    } catch (Exception e) {
                        // ignore
                    }
                }

            ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);

            // The sentinel argument is null for every worker, and every consume call they make
            // also passes null.
            threads.add(new EvbelixThread_actor1(s, r, null));
            threads.add(new EvbelixThread_actor2(s, r, null));
            threads.add(new EvbelixThread_actor3(s, r, null));
            threads.add(new EvbelixThread_actor4(s, r, null));

            for (CounterThread<IIII_Result> t : threads) {
                    t.start();
                }

            // When time is zero or negative, stopping is set right away. The initial sync still
            // carries false, so workers do one full round with reset, and the sync built after it
            // carries true. Workers then run one more round and stop, giving at least two rounds.
            if (config.time > 0) {
                    try {
                            TimeUnit.MILLISECONDS.sleep(config.time);
                        } catch (InterruptedException e) {
                        }
                }

            // Only WorkerSync instances built after this point carry true. Workers finish the
            // round under such a sync, then break and do the final consume.
            control.stopping = true;
            return threads;
                }

        /**
         * Worker m owns indices from m*size0/4 up to (m+1)*size0/4. Integer division makes each
         * quarter end exactly where the next begins, so the four quarters cover the array with no
         * gap or overlap. For size0 10, the ranges are [0,2), [2,5), [5,7) and [7,10). The
         * products must fit in an int, so 4*size0 has to stay at or below Integer.MAX_VALUE.
         */
        public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIII_Result> counter, L1_S1__L2_S1__S1__S2_Test[] s, IIII_Result[] r, L1_S1__L2_S1__S1__S2_Test sentinel, int size0, int m) {
            int start = m * size0 / 4;
            int end = (m + 1) * size0 / 4;
            for (int o = start; o < end; o++) {
                    IIII_Result rr = r[o];
                    s[o].arbiter(rr);
                    counter.record(rr, 1);
                }
            }

        /**
         * Same quarter split as the final consume, but each pair is zeroed after it is tallied so
         * the next round starts from fresh state without allocating new objects.
         */
        public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIII_Result> counter, L1_S1__L2_S1__S1__S2_Test[] s, IIII_Result[] r, L1_S1__L2_S1__S1__S2_Test sentinel, int size0, int m) {
            int start = m * size0 / 4;
            int end = (m + 1) * size0 / 4;
            for (int o = start; o < end; o++) {
                    IIII_Result rr = r[o];
                    L1_S1__L2_S1__S1__S2_Test ss = s[o];
                    ss.arbiter(rr);
                    counter.record(rr, 1);

                                // The reset comes after arbiter and record so both still see this
                                // round's values. Only x1, x2 and r1 to r4 are reset, so any other
                                // state in these objects carries over to the next round.
                                ss.x1 = 0;
                            ss.x2 = 0;
                rr.r1 = 0;
                                rr.r2 = 0;
                                rr.r3 = 0;
                                rr.r4 = 0;
                }
            }

        /**
         * A non-static inner class, because the loop reads the enclosing runner's config, control
         * and volatile workerSync. Worker 0 runs actor1 and consumes the first quarter.
         */
        public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
            L1_S1__L2_S1__S1__S2_Test[] ss;
            IIII_Result[] rs;
            L1_S1__L2_S1__S1__S2_Test sentinel;

            public EvbelixThread_actor1(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S1__S1__S2_Test sentinel) {
                super("EvbelixThread_actor1");
                this.ss = ss;
                this.rs = rs;
                this.sentinel = sentinel;
                }

            @Override
            public Counter<IIII_Result> internalRun() {
                return evbelix_iteration_actor1();
            }

            /**
             * Each pass of the while loop is one round. The worker runs every stride of the whole
             * array, waiting at the checkpoint after each stride, then either breaks or tallies
             * and resets its own quarter before the sync is swapped.
             */
            private Counter<IIII_Result> evbelix_iteration_actor1() {
                int size0 = config.strideSize * config.strideCount;
                int strideSize = config.strideSize;
                Counter<IIII_Result> counter = new Counter<>();

                // Each worker binds to its own slot of localAffinityMap, indices 0 to 3 for actors
                // 1 to 4, so the map needs at least four entries when localAffinity is set.
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[0]);
                }
                while (true) {
                    // Read once per round, so all checkpoints of a round go through the same
                    // instance even if another worker installs a new one meanwhile.
                    WorkerSync sync = L1_S1__L2_S1__S1__S2_Test_jcstress.this.workerSync;
                    int checkpoint = 0;
                    for (int cur = 0; cur < size0; cur += strideSize) {
                        evbelix_stride_actor1(cur, cur + strideSize);
                        // The target rises by the worker count, 4, per stride. For a 300-pair
                        // array with stride 100, the waits are at 4, 8 and 12.
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                    }
                    // This flag was fixed when the sync was built, so a change to control.stopping
                    // in mid-round takes effect only through the next installed sync.
                    if (sync.stopping) {
                        break;
                    }
                    // Runs after the last checkpoint of the round, and each worker touches only
                    // its own quarter, so the four consume passes do not overlap.
                    evbelix_consume_reinit(counter, ss, rs, null, size0, 0);

                    // The worker that wins the update installs a fresh WorkerSync for the next round.
                    if (sync.tryStartUpdate()) {
                        L1_S1__L2_S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__L2_S1__S1__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
                // The last round's pairs are tallied but not reset, since no further round will
                // use them.
                evbelix_ni_consume_final(counter, ss, rs, null, size0, 0);
                return counter;
            }

            /**
             * The range [c, end) always lies inside the arrays, because end is at most size0.
             */
            private void evbelix_stride_actor1(int c, int end) {
                L1_S1__L2_S1__S1__S2_Test s1 = null;
                L1_S1__L2_S1__S1__S2_Test[] ss = this.ss;
                IIII_Result[] rs = this.rs;
                IIII_Result r = null;
                    for (int o = c; o < end; o++) {
                        s1 = ss[o];
                        r = rs[o];
                        int trap = r.evbelix_trap;
                        s1.actor1(r);
                    }
            }

            /**
             * Drops the array references after the thread has finished.
             */
            @Override
            public void purge() {
                ss = null;
                rs = null;
                sentinel = null;
            }
        }

        /**
         * Worker 1: runs actor2 with each pair's result and consumes the second quarter.
         */
        public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
            L1_S1__L2_S1__S1__S2_Test[] ss;
            IIII_Result[] rs;
            L1_S1__L2_S1__S1__S2_Test sentinel;

            public EvbelixThread_actor2(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S1__S1__S2_Test sentinel) {
                super("EvbelixThread_actor2");
                this.ss = ss;
                this.rs = rs;
                this.sentinel = sentinel;
                }

            @Override
            public Counter<IIII_Result> internalRun() {
                return evbelix_iteration_actor2();
            }

            /**
             * Same round protocol as worker 0, using affinity slot 1 and quarter index 1.
             */
            private Counter<IIII_Result> evbelix_iteration_actor2() {
                int size0 = config.strideSize * config.strideCount;
                int strideSize = config.strideSize;
                Counter<IIII_Result> counter = new Counter<>();

                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[1]);
                }
                while (true) {
                    WorkerSync sync = L1_S1__L2_S1__S1__S2_Test_jcstress.this.workerSync;
                    int checkpoint = 0;
                    for (int cur = 0; cur < size0; cur += strideSize) {
                        evbelix_stride_actor2(cur, cur + strideSize);
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                    }
                    if (sync.stopping) {
                        break;
                    }
                    evbelix_consume_reinit(counter, ss, rs, null, size0, 1);

                    // The worker that wins the update installs a fresh WorkerSync for the next round.
                    if (sync.tryStartUpdate()) {
                        L1_S1__L2_S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__L2_S1__S1__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
                evbelix_ni_consume_final(counter, ss, rs, null, size0, 1);
                return counter;
            }

            private void evbelix_stride_actor2(int c, int end) {
                L1_S1__L2_S1__S1__S2_Test s1 = null;
                L1_S1__L2_S1__S1__S2_Test[] ss = this.ss;
                IIII_Result[] rs = this.rs;
                IIII_Result r = null;
                    for (int o = c; o < end; o++) {
                        s1 = ss[o];
                        r = rs[o];
                        int trap = r.evbelix_trap;
                        s1.actor2(r);
                    }
            }

            @Override
            public void purge() {
                ss = null;
                rs = null;
                sentinel = null;
            }
        }

        /**
         * Worker 2: runs actor3, which takes no result, and consumes the third quarter.
         */
        public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
            L1_S1__L2_S1__S1__S2_Test[] ss;
            IIII_Result[] rs;
            L1_S1__L2_S1__S1__S2_Test sentinel;

            public EvbelixThread_actor3(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S1__S1__S2_Test sentinel) {
                super("EvbelixThread_actor3");
                this.ss = ss;
                this.rs = rs;
                this.sentinel = sentinel;
                }

            @Override
            public Counter<IIII_Result> internalRun() {
                return evbelix_iteration_actor3();
            }

            /**
             * Same round protocol as worker 0, using affinity slot 2 and quarter index 2.
             */
            private Counter<IIII_Result> evbelix_iteration_actor3() {
                int size0 = config.strideSize * config.strideCount;
                int strideSize = config.strideSize;
                Counter<IIII_Result> counter = new Counter<>();

                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[2]);
                }
                while (true) {
                    WorkerSync sync = L1_S1__L2_S1__S1__S2_Test_jcstress.this.workerSync;
                    int checkpoint = 0;
                    for (int cur = 0; cur < size0; cur += strideSize) {
                        evbelix_stride_actor3(cur, cur + strideSize);
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                    }
                    if (sync.stopping) {
                        break;
                    }
                    evbelix_consume_reinit(counter, ss, rs, null, size0, 2);

                    // The worker that wins the update installs a fresh WorkerSync for the next round.
                    if (sync.tryStartUpdate()) {
                        L1_S1__L2_S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__L2_S1__S1__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
                evbelix_ni_consume_final(counter, ss, rs, null, size0, 2);
                return counter;
            }

            /**
             * Only the test array is walked, since actor3 takes no result argument.
             */
            private void evbelix_stride_actor3(int c, int end) {
                L1_S1__L2_S1__S1__S2_Test[] ss = this.ss;
                IIII_Result[] rs = this.rs;
                    for (int o = c; o < end; o++) {
                            ss[o].actor3();
                        }
            }

            @Override
            public void purge() {
                ss = null;
                rs = null;
                sentinel = null;
            }
        }

        /**
         * Worker 3: runs actor4 and consumes the final quarter, which ends at size0.
         */
        public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
            L1_S1__L2_S1__S1__S2_Test[] ss;
            IIII_Result[] rs;
            L1_S1__L2_S1__S1__S2_Test sentinel;

            public EvbelixThread_actor4(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S1__S1__S2_Test sentinel) {
                super("EvbelixThread_actor4");
                this.ss = ss;
                this.rs = rs;
                this.sentinel = sentinel;
                }

            @Override
            public Counter<IIII_Result> internalRun() {
                return evbelix_iteration_actor4();
            }

            /**
             * Same round protocol as worker 0, using affinity slot 3 and quarter index 3.
             */
            private Counter<IIII_Result> evbelix_iteration_actor4() {
                int size0 = config.strideSize * config.strideCount;
                int strideSize = config.strideSize;
                Counter<IIII_Result> counter = new Counter<>();

                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[3]);
                }
                while (true) {
                    WorkerSync sync = L1_S1__L2_S1__S1__S2_Test_jcstress.this.workerSync;
                    int checkpoint = 0;
                    for (int cur = 0; cur < size0; cur += strideSize) {
                        evbelix_stride_actor4(cur, cur + strideSize);
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                    }
                    if (sync.stopping) {
                        break;
                    }
                    evbelix_consume_reinit(counter, ss, rs, null, size0, 3);

                    // The worker that wins the update installs a fresh WorkerSync for the next round.
                    if (sync.tryStartUpdate()) {
                        L1_S1__L2_S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__L2_S1__S1__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
                evbelix_ni_consume_final(counter, ss, rs, null, size0, 3);
                return counter;
            }

            /**
             * Only the test array is walked, since actor4 takes no result argument.
             */
            private void evbelix_stride_actor4(int c, int end) {
                L1_S1__L2_S1__S1__S2_Test[] ss = this.ss;
                IIII_Result[] rs = this.rs;
                    for (int o = c; o < end; o++) {
                            ss[o].actor4();
                        }
            }

            /**
             * Drops the array references after the thread has finished.
             */
            @Override
            public void purge() {
                ss = null;
                rs = null;
                sentinel = null;
            }
        }
    }
