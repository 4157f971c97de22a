/*
 * Runs a two-thread stress test in which one worker calls actor1 and the other calls actor2 on the
 * same shared S objects, and tallies each JJ_Result they leave into a Counter. sanityCheck first
 * runs both actors once on a single object and rethrows any failure. It then hands a resource
 * estimator to config.adjustStrideCount, which measures allocated bytes and elapsed time for a
 * given size. internalRun allocates strideSize * strideCount S and JJ_Result pairs, starts both
 * workers, sleeps for config.time milliseconds and then sets control.stopping. Each worker walks
 * the arrays stride by stride, calling awaitCheckpoint after every stride. At the end of each
 * round it records its half of the results, and the workerSync field, shared by both workers, is
 * replaced between rounds.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;

/**
 * Every Counter in this runner tallies JJ_Result values, and each recorded outcome carries a
 * weight of 1.
 */
public final class AtomicLongFieldUpdaterPairwiseTests_AddAndGet_GetAndDec_evbelix extends Runner<JJ_Result> {

    public AtomicLongFieldUpdaterPairwiseTests_AddAndGet_GetAndDec_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<JJ_Result> cnt) throws Throwable {
        // The API check runs first, so an exception thrown by either actor aborts sanityCheck
        // before any stride sizing happens.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * One-shot wrapper around actor1 for the API check; it receives the same t, s and r objects as
     * the actor2 wrapper, so both actors work on one S and write into one JJ_Result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndDec t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndDec t,
                              AtomicLongFieldUpdaterPairwiseTests.S s,
                              JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        @Override
        public void purge() {
            // Clearing the references after join lets the test objects be collected while the
            // thread object itself is still held.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndDec t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndDec t,
                              AtomicLongFieldUpdaterPairwiseTests.S s,
                              JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs each actor exactly once, on concurrent threads, against a fresh S and JJ_Result, and
     * records that single outcome.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndDec t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndDec();

        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);

        a0.start();
        a1.start();

        // a0 is joined and checked before a1; if a0 threw, the method rethrows at once and never
        // joins or purges a1.
        a0.join();
        if (a0.throwable() != null) {
            throw a0.throwable();
        }
        a0.purge();
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();

        // The result is recorded only after both joins, so r holds the writes of both actors.
        cnt.record(r, 1);
    }

    /**
     * Runs actor1 over indices 0 to size-1 and returns the difference between getAllocatedBytes
     * read before and after that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss,
                               JJ_Result[] rs,
                               int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // A single test instance serves the whole loop, so the measured bytes cover the actor
            // calls and not per-element setup.
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndDec t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndDec();
            for (int c = 0; c < size; c++) {
                                t.actor1(
                    ls[c],
                    lr[c]
                );

            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread, calling actor2 on the same arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss,
                               JJ_Result[] rs,
                               int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndDec t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndDec();
            for (int c = 0; c < size; c++) {
                                t.actor2(
                    ls[c],
                    lr[c]
                );

            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Passed to config.adjustStrideCount; each runWith call adds byte counts to cnts[0] and
     * elapsed nanoseconds to cnts[1], accumulating across calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<JJ_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // The arrays are built inside the timed and measured span, so their cost is part of
            // both the alloc2 - alloc1 delta and time2 - time1.
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndDec t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndDec();
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            // Both resource threads receive the same ls and lr arrays, so each index sees one
            // actor1 call and one actor2 call.
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            a0.start();
            a1.start();

            // On InterruptedException that thread's result is not added to cnts[0] and its purge
            // is skipped.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Every slot is recorded even when a join was interrupted, so the counter always gains
            // size entries per call.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // cnts[0] therefore gets each worker's own delta plus the delta read around the whole
            // call.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<JJ_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

        /**
         * Volatile because one worker replaces it between rounds while the other reads it at the
         * start of its next round.
         */
        volatile WorkerSync workerSync;
        @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
                AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndDec test = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndDec();
                // For example, strideSize 100 and strideCount 5 give len 500, which the workers
                // walk as five strides of 100.
                int len = config.strideSize * config.strideCount;
                AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
                JJ_Result[] lr = new JJ_Result[len];
                for (int c = 0; c < len; c++) {
                    ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
                    lr[c] = new JJ_Result();
                }
                // The first argument is the stopping flag later read as sync.stopping, so the
                // first round never stops; 2 matches the two worker threads added below.
                workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
                // Reset before any worker starts so that no WorkerSync built during this run
                // copies a stale true.
                control.stopping = false;
        // A failure from tryBind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }

                ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
                threads.add(new EvbelixThread_actor1(ls, lr, test));
                threads.add(new EvbelixThread_actor2(ls, lr, test));
                for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // With time 0 or less there is no sleep and stopping is set almost at once, but workers
        // still finish the round under the initial sync, whose stopping is false.
        if (config.time > 0) {
            
                    try {
                        TimeUnit.MILLISECONDS.sleep(config.time);
                    } catch (InterruptedException ex) {
                        // do nothing
                    }
                    
        }
                // Workers never read this flag directly; it is copied into the next WorkerSync
                // installed after a round. For example, when it is already true during round 1,
                // round 1 reinitialises, round 2 runs under the new sync, and the workers return
                // after round 2.
                control.stopping = true;
        return threads;
    }

    /**
     * Worker a handles indices from a*len/2 up to (a+1)*len/2. With len 500, worker 0 takes 0 to
     * 249 and worker 1 takes 250 to 499. With len 5, they take 0 to 1 and 2 to 4, so the halves
     * cover every index once. Results are recorded but not reset, because this is the last round.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndDec test, int len, int a) {
                int left = (a * len) / 2;
        int right = ((a + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same halves as the final pass. Each slot is recorded first, then gets a fresh S and
     * has r1 and r2 zeroed, so the next round starts from new state. Zeroing before recording
     * would lose the observed values.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndDec test, int len, int a) {
                int left = (a * len) / 2;
        int right = ((a + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

        /**
         * An inner class rather than a static one, because it reads the enclosing runner's config,
         * workerSync and control.
         */
        public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndDec test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss,
                                JJ_Result[] rs,
                                AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndDec test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

                public Counter<JJ_Result> internalRun() {
                    return evbelix_iteration_actor1();
                }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
                int len = config.strideSize * config.strideCount;
                int stride = config.strideSize;
                Counter<JJ_Result> counter = new Counter<JJ_Result>();
                if (config.localAffinity) {
                    // Binds to entry 0 of localAffinityMap; the actor2 worker uses entry 1.
                    AffinitySupport.bind(config.localAffinityMap[0]);
                }
                while (true) {
                    // The field is read once per round into a local, so every checkpoint, the
                    // stopping test and postUpdate in this round use the same sync even after the
                    // other worker replaces the field.
                    WorkerSync sync = workerSync;
                    int check = 0;
                    // check grows by 2 per stride; five strides give 2, 4, 6, 8 and 10. Both
                    // workers pass this same sequence to awaitCheckpoint.
                    for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // The stop decision comes from the sync both workers shared this round, so they
                // consume with the same final-or-reinit choice.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
                // Worker 0 consumes and resets only the lower half, so the two workers never
                // record or reset the same slot.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // A new WorkerSync, carrying the current control.stopping, is installed only when
                // tryStartUpdate returns true. postUpdate is called whichever branch ran.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
                            // The fields are copied into locals once per stride, before the
                            // element loop.
                            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndDec lt = test;
                AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
                JJ_Result[] lr = rs;
                for (int c = start; c < end; c++) {
                    AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            JJ_Result r = lr[c];
            int trap_r = r.evbelix_trap;
            long trap_s = s.v;
                                    lt.actor1(
                        s,
                        r
                    );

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
         * Same as the actor1 worker except for affinity entry 1, the actor2 call and half index 1.
         */
        public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndDec test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss,
                                JJ_Result[] rs,
                                AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndDec test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

                public Counter<JJ_Result> internalRun() {
                    return evbelix_iteration_actor2();
                }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
                int len = config.strideSize * config.strideCount;
                int stride = config.strideSize;
                Counter<JJ_Result> counter = new Counter<JJ_Result>();
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[1]);
                }
                // The round structure and checkpoint values match the actor1 worker exactly,
                // because the two must pass the same checkpoint sequence on the shared sync.
                while (true) {
                    WorkerSync sync = workerSync;
                    int check = 0;
                    for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }
                // Worker 1 consumes and resets the upper half, from len/2 up to len.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
                            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndDec lt = test;
                AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
                JJ_Result[] lr = rs;
                for (int c = start; c < end; c++) {
                    AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            JJ_Result r = lr[c];
            int trap_r = r.evbelix_trap;
            long trap_s = s.v;
                                    lt.actor2(
                        s,
                        r
                    );

                }
        }

        @Override
        public void purge() {
            // Dropping the arrays and test instance after the run lets their memory be reclaimed
            // while the thread object is still referenced.
            ss = null;
            rs = null;
            test = null;
        }
    }
    }
