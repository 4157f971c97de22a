/*
 * Drives the three-actor synchronized test. A sanity phase first runs each actor once on fresh
 * state and then measures allocation and time for a batch. The main run fills strideSize ×
 * strideCount instance/result pairs, which three worker threads sweep in matching strides, waiting
 * at a WorkerSync checkpoint after each stride. After a full sweep, each worker runs the arbiter,
 * records and resets its own third of the pairs, and a worker whose tryStartUpdate call succeeds
 * installs the next WorkerSync. The main thread sleeps for the configured time and then raises
 * control.stopping; a later generation carries that flag, and on it the workers finish with a
 * final sweep that records without resetting.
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

public final class S1_L2__S1_L3__S2_S3_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Current checkpoint generation, shared by all three workers. It is volatile so that a
     * replacement written by one worker is visible to the others when they reread it at the top of
     * their outer loop.
     */
    volatile WorkerSync workerSync;

    public S1_L2__S1_L3__S2_S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Thread wrapper that calls actor1 once on a single instance and result; purge nulls its
     * references so they are not kept reachable through the thread object.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2__S1_L3__S2_S3_Test t;
        S1_L2__S1_L3__S2_S3_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(S1_L2__S1_L3__S2_S3_Test t, S1_L2__S1_L3__S2_S3_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * Same wrapper as for actor1, calling actor2 instead.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L2__S1_L3__S2_S3_Test t;
        S1_L2__S1_L3__S2_S3_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(S1_L2__S1_L3__S2_S3_Test t, S1_L2__S1_L3__S2_S3_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * Same wrapper again; actor3 takes no result, so r is stored but never passed on.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L2__S1_L3__S2_S3_Test t;
        S1_L2__S1_L3__S2_S3_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(S1_L2__S1_L3__S2_S3_Test t, S1_L2__S1_L3__S2_S3_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * All three actors share one instance and one result, as in a single trial of the real run.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        S1_L2__S1_L3__S2_S3_Test s = new S1_L2__S1_L3__S2_S3_Test();
        IIIII_Result r = new IIIII_Result();

        VoidThread a0 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor3(null, s, r);

        // All three threads are started before any join so the actors can overlap.
        a0.start();
        a1.start();
        a2.start();

        // Joins in order and rethrows the first stored throwable it finds; after a throw, the
        // failed thread is not purged and later threads are not joined.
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
        a2.join();
        if (a2.throwable() != null) {
            throw a2.throwable();
        }
        a2.purge();

        // The arbiter reads only after every join. For example, x2 and x3 then read 2 and 4, and
        // r3 is 1 or 3. The single outcome is recorded with a count of 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every pair in the batch and returns the difference in bytes that
     * AllocProfileSupport reports before and after that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2__S1_L3__S2_S3_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L2__S1_L3__S2_S3_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(S1_L2__S1_L3__S2_S3_Test[] ss, IIIII_Result[] rs, int s_size) {
            // Element c of ss is always paired with element c of rs, the same pairing the arbiter
            // and the counter use later.
            for (int c = 0; c < s_size; c++) {
                S1_L2__S1_L3__S2_S3_Test s = ss[c];
                IIIII_Result r = rs[c];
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
     * Same as the actor1 resource thread, but it calls actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2__S1_L3__S2_S3_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L2__S1_L3__S2_S3_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(S1_L2__S1_L3__S2_S3_Test[] ss, IIIII_Result[] rs, int s_size) {
            for (int c = 0; c < s_size; c++) {
                S1_L2__S1_L3__S2_S3_Test s = ss[c];
                IIIII_Result r = rs[c];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but it calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2__S1_L3__S2_S3_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L2__S1_L3__S2_S3_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        /**
         * actor3 needs no result, so only the instance array is indexed.
         */
        private void evbelix_check_actor3(S1_L2__S1_L3__S2_S3_Test[] ss, IIIII_Result[] rs, int s_size) {
            for (int c = 0; c < s_size; c++) {
                S1_L2__S1_L3__S2_S3_Test s = ss[c];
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
     * Measures one batch run of the test for config.adjustStrideCount. res[0] gathers allocated
     * bytes and res[1] gathers elapsed nanoseconds; both are added to, never overwritten.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int threads, long[] res) {
            final long startTime = System.nanoTime();
            final long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // threads sets the batch size: one instance/result pair per index, each touched by all
            // three actor threads. For example, threads = 4 gives four pairs and four calls per
            // actor.
            S1_L2__S1_L3__S2_S3_Test[] ss = new S1_L2__S1_L3__S2_S3_Test[threads];
            IIIII_Result[] rs = new IIIII_Result[threads];

            for (int c = 0; c < threads; c++) {
                S1_L2__S1_L3__S2_S3_Test s = new S1_L2__S1_L3__S2_S3_Test();
                rs[c] = new IIIII_Result();
                ss[c] = s;
            }

            // Each actor thread walks the whole batch, so the three threads overlap on the same
            // instances.
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, threads);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, threads);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, threads);

            a0.start();
            a1.start();
            a2.start();

            // If joining is interrupted, that thread's allocation is not added and its purge is
            // skipped, and the method carries on with the next thread.
            try {
                a0.join();
                res[0] += a0.result();
                a0.purge();
            } catch (InterruptedException ie) {
                // ignore
            }

            try {
                a1.join();
                res[0] += a1.result();
                a1.purge();
            } catch (InterruptedException ie) {
                // ignore
            }

            try {
                a2.join();
                res[0] += a2.result();
                a2.purge();
            } catch (InterruptedException ie) {
                // ignore
            }

            // The arbiter and recording wait until all three threads are joined, so each pair
            // holds its final values.
            for (int c = 0; c < threads; c++) {
                S1_L2__S1_L3__S2_S3_Test s = ss[c];
                s.arbiter(rs[c]);
            }

            for (int c = 0; c < threads; c++) {
                counter.record(rs[c], 1);
            }

            final long endTime = System.nanoTime();
            final long endAlloc = AllocProfileSupport.getAllocatedBytes();

            // endAlloc - startAlloc spans the whole method, including array setup and the arbiter
            // loop, and is added on top of the per-thread figures.
            res[0] += endAlloc - startAlloc;
            res[1] += endTime - startTime;
        }
    }
    /**
     * Outcomes from the estimator's batch runs land in the same counter as the API check's
     * outcome.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        // Allocation resource estimation:
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // The pool size is strideSize × strideCount. For example, 100 × 4 gives 400 pairs, which
        // the workers sweep in four strides of 100.
        int ssSize = config.strideSize * config.strideCount;
        S1_L2__S1_L3__S2_S3_Test[] ss = new S1_L2__S1_L3__S2_S3_Test[ssSize];

        IIIII_Result[] rs = new IIIII_Result[ssSize];

        for (int c = 0; c < ssSize; c++) {
            ss[c] = new S1_L2__S1_L3__S2_S3_Test();
            rs[c] = new IIIII_Result();
        }

        // The first generation is built with false in the position that later generations fill
        // from control.stopping, and with 3 to match the three worker threads.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);

        // Reset before the workers start, since a generation built from this flag decides whether
        // a sweep is the last.
        control.stopping = false;

        // A tryBind failure is swallowed so the run proceeds unbound; each worker later binds
        // itself to its own localAffinityMap entry.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // pass through
            }
        }

        // Capacity 3, one CounterThread per actor, all sharing the same ss and rs arrays and a
        // null sentinel.
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<CounterThread<IIIII_Result>>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<IIIII_Result> thread : threads) {
            thread.start();
        }

        // With a time of 0 or less there is no sleep, and stopping is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Workers only see this flag through a WorkerSync built after a full sweep, so they finish
        // their current sweep and at least one more before returning.
        control.stopping = true;

        // The threads are returned still running; each thread's internalRun yields its own Counter
        // of recorded outcomes.
        return threads;
    }

    /**
     * Splits the pool into three contiguous ranges by id. With size 400, id 0 gets 0 to 132, id 1
     * gets 133 to 265, and id 2 gets 266 to 399. Shared boundaries mean no index is skipped or
     * repeated.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, S1_L2__S1_L3__S2_S3_Test[] ss, IIIII_Result[] rs, S1_L2__S1_L3__S2_S3_Test sentinel, int size, int id) {
        int c_from = id * size / 3;
        int c_to = (id + 1) * size / 3;

        // Runs the arbiter and records without resetting, since no sweep follows.
        for (int c = c_from; c < c_to; c++) {
            IIIII_Result r = rs[c];
            S1_L2__S1_L3__S2_S3_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same three-way split as evbelix_ni_consume_final, but also readies the pairs for
     * another sweep.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, S1_L2__S1_L3__S2_S3_Test[] ss, IIIII_Result[] rs, S1_L2__S1_L3__S2_S3_Test sentinel, int size, int id) {
        int c_from = id * size / 3;
        int c_to = (id + 1) * size / 3;

        for (int c = c_from; c < c_to; c++) {
            IIIII_Result r = rs[c];
            S1_L2__S1_L3__S2_S3_Test s = ss[c];
            s.arbiter(r);
            // Zeroing the fields after the arbiter's read restores the default start state, so the
            // next sweep's reads of x2 and x3 can again see 0.
            s.x1 = 0;
            s.x2 = 0;
            s.x3 = 0;
            // Recorded before r1 to r5 are zeroed, so the counted outcome is the one just
            // observed.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Worker for actor1 with id 0. It sweeps the whole pool stride by stride, consumes its third,
     * and loops on the next WorkerSync until a generation marked stopping arrives.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        S1_L2__S1_L3__S2_S3_Test[] ss;
        IIIII_Result[] rs;
        S1_L2__S1_L3__S2_S3_Test sentinel;

        public EvbelixThread_actor1(S1_L2__S1_L3__S2_S3_Test[] ss, IIIII_Result[] rs, S1_L2__S1_L3__S2_S3_Test sentinel) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sentinel = sentinel;
        }

        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            final int id = 0;
            final int ssSize = config.strideSize * config.strideCount;
            final int each = config.strideSize;
            final Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[id]);
            }

            while (true) { // outer loop: new workSync
                // Reread on every pass so that a generation installed by any worker is picked up.
                WorkerSync sync = workerSync;

                int step = 0;
                // step grows by 3 per stride; for example, four strides wait at 3, 6, 9 and 12.
                // Every worker uses the same sequence, so they wait at matching checkpoints.
                for (int c = 0; c < ssSize; c += each) {
                    evbelix_stride_actor1(c, c + each);
                    step += 3;
                    sync.awaitCheckpoint(step);
                }

                // stopping belongs to this pass's generation, so it tells whether this sweep was
                // the last; the final consume then returns the counter without any reset.
                if (sync.stopping) {
                    S1_L2__S1_L3__S2_S3_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sentinel, ssSize, 0);
                    return counter;
                }

                // Reset happens only on passes that are not final.
                S1_L2__S1_L3__S2_S3_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sentinel, ssSize, id);

                // countdown to next update cycle
                if (sync.tryStartUpdate()) {
                    // Only a worker whose tryStartUpdate returns true builds the next generation,
                    // reading control.stopping at that moment.
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                // This thread did its part of the reinitialization.
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on the indices from from up to, but not including, to; the caller passes
         * strides of config.strideSize.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1_L2__S1_L3__S2_S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                S1_L2__S1_L3__S2_S3_Test s = ss[c];
                IIIII_Result r = rs[c];
                int timestamp = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Nulls the arrays and sentinel so the pool is no longer reachable through this thread
         * object.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sentinel = null;
        }
    }

    /**
     * Same loop as the actor1 worker, with id 1 and a call to actor2 in each stride.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        S1_L2__S1_L3__S2_S3_Test[] ss;
        IIIII_Result[] rs;
        S1_L2__S1_L3__S2_S3_Test sentinel;

        public EvbelixThread_actor2(S1_L2__S1_L3__S2_S3_Test[] ss, IIIII_Result[] rs, S1_L2__S1_L3__S2_S3_Test sentinel) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sentinel = sentinel;
        }

        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            // id selects this worker's affinity entry and its third of the pool in the consume
            // calls.
            final int id = 1;
            final int ssSize = config.strideSize * config.strideCount;
            final int each = config.strideSize;
            final Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[id]);
            }

            while (true) { // outer loop: new workSync
                WorkerSync sync = workerSync;

                int step = 0;
                for (int c = 0; c < ssSize; c += each) {
                    evbelix_stride_actor2(c, c + each);
                    step += 3;
                    sync.awaitCheckpoint(step);
                }

                if (sync.stopping) {
                    S1_L2__S1_L3__S2_S3_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sentinel, ssSize, 1);
                    return counter;
                }

                S1_L2__S1_L3__S2_S3_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sentinel, ssSize, id);

                // countdown to next update cycle
                if (sync.tryStartUpdate()) {
                    // Only a worker whose tryStartUpdate returns true builds the next generation
                    // from control.stopping.
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                // This thread did its part of the reinitialization.
                sync.postUpdate();
            }
        }

        /**
         * Runs actor2 on the indices from from up to, but not including, to.
         */
        private void evbelix_stride_actor2(int from, int to) {
            S1_L2__S1_L3__S2_S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                S1_L2__S1_L3__S2_S3_Test s = ss[c];
                IIIII_Result r = rs[c];
                int timestamp = r.evbelix_trap;
                s.actor2(r);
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
     * Same loop as the actor1 worker, with id 2 and a call to actor3 in each stride.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        S1_L2__S1_L3__S2_S3_Test[] ss;
        IIIII_Result[] rs;
        S1_L2__S1_L3__S2_S3_Test sentinel;

        public EvbelixThread_actor3(S1_L2__S1_L3__S2_S3_Test[] ss, IIIII_Result[] rs, S1_L2__S1_L3__S2_S3_Test sentinel) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sentinel = sentinel;
        }

        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            // id 2 gives this worker the last third of the pool, which ends exactly at ssSize.
            final int id = 2;
            final int ssSize = config.strideSize * config.strideCount;
            final int each = config.strideSize;
            final Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[id]);
            }

            while (true) { // outer loop: new workSync
                WorkerSync sync = workerSync;

                int step = 0;
                for (int c = 0; c < ssSize; c += each) {
                    evbelix_stride_actor3(c, c + each);
                    step += 3;
                    sync.awaitCheckpoint(step);
                }

                if (sync.stopping) {
                    S1_L2__S1_L3__S2_S3_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sentinel, ssSize, 2);
                    return counter;
                }

                S1_L2__S1_L3__S2_S3_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sentinel, ssSize, id);

                // countdown to next update cycle
                if (sync.tryStartUpdate()) {
                    // Only a worker whose tryStartUpdate returns true builds the next generation
                    // from control.stopping.
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                // This thread did its part of the reinitialization.
                sync.postUpdate();
            }
        }

        /**
         * actor3 takes no result, so only ss is indexed in this stride.
         */
        private void evbelix_stride_actor3(int from, int to) {
            S1_L2__S1_L3__S2_S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                S1_L2__S1_L3__S2_S3_Test s = ss[c];
                s.actor3();
            }
        }

        /**
         * Nulls the arrays and sentinel once the worker is done, so the pool is no longer
         * reachable through this thread object.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sentinel = null;
        }
    }
}
