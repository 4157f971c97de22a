/*
 * Runs a four-actor concurrency test on L1_S1_S1__S1__S2__S2_Test instances and tallies the
 * III_Result each instance ends with. sanityCheck first runs every actor once on a single instance
 * so exceptions surface, then measures a small batch through TestResourceEstimator and hands the
 * estimator to config.adjustStrideCount. internalRun allocates strideSize * strideCount
 * instance/result pairs that all four EvbelixThread_actorN workers share, starts the workers,
 * sleeps for config.time milliseconds and then raises control.stopping. Each worker sweeps the
 * whole array stride by stride, meeting the others at WorkerSync checkpoints, and then scores and
 * resets its own quarter of the pairs. The volatile workerSync field is replaced between passes
 * and carries the stop flag to the workers.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class L1_S1_S1__S1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<III_Result> {

    /**
     * Current barrier shared by the four workers. It is volatile so that a replacement published
     * by one worker between passes is seen by the others when they reread it at the top of their
     * loop. It holds null until internalRun creates the first one.
     */
    volatile WorkerSync workerSync;

    public L1_S1_S1__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Both checks record into the same counter. The API check runs first, so an exception from any
     * actor is thrown before resource estimation starts.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<III_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * API-check thread that runs actor1 once on the shared instance. Unlike the other three
     * API-check threads, it passes the result object to its actor.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1_S1__S1__S2__S2_Test t;
        L1_S1_S1__S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1_S1__S1__S2__S2_Test t, L1_S1_S1__S1__S2__S2_Test s, III_Result r) {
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
         * Drops the references to the instance and the result so that the finished thread object
         * no longer keeps them reachable.
         */
        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * API-check thread that calls actor2, which takes no argument, on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1_S1__S1__S2__S2_Test t;
        L1_S1_S1__S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1_S1__S1__S2__S2_Test t, L1_S1_S1__S1__S2__S2_Test s, III_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    /**
     * API-check thread that calls actor3 on the shared instance, with no argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1_S1__S1__S2__S2_Test t;
        L1_S1_S1__S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1_S1__S1__S2__S2_Test t, L1_S1_S1__S1__S2__S2_Test s, III_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    /**
     * API-check thread that calls actor4 on the shared instance, with no argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1_S1__S1__S2__S2_Test t;
        L1_S1_S1__S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1_S1__S1__S2__S2_Test t, L1_S1_S1__S1__S2__S2_Test s, III_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    /**
     * Starts all four actors on one fresh instance and result before joining any of them, so the
     * actors can overlap. Joins go in actor order, and the first throwable met is rethrown, which
     * leaves the later threads unjoined. Only when all four finish without error does arbiter fill
     * in the result, which is then counted once.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<III_Result> result) throws Throwable {
            L1_S1_S1__S1__S2__S2_Test t = new L1_S1_S1__S1__S2__S2_Test();
            III_Result r = new III_Result();
            // The first constructor argument is null; internalRun of these threads uses only s and
            // r.
            org.openjdk.evbelix.infra.runners.VoidThread a1 = new EvbelixThread_APICheck_actor1(null, t, r);
            org.openjdk.evbelix.infra.runners.VoidThread a2 = new EvbelixThread_APICheck_actor2(null, t, r);
            org.openjdk.evbelix.infra.runners.VoidThread a3 = new EvbelixThread_APICheck_actor3(null, t, r);
            org.openjdk.evbelix.infra.runners.VoidThread a4 = new EvbelixThread_APICheck_actor4(null, t, r);
            a1.start();
            a2.start();
            a3.start();
            a4.start();
            // A failure is checked right after each join, so an error from actor1 is reported even
            // if a later actor also failed.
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
            a3.join();
            if (a3.throwable() != null) {
                throw a3.throwable();
            }
            a3.purge();
            a4.join();
            if (a4.throwable() != null) {
                throw a4.throwable();
            }
            a4.purge();
            // arbiter runs only after all four joins have returned, so every actor has finished
            // before the outcome is read.
            t.arbiter(r);
            result.record(r, 1);
    }

    /**
     * Resource-check worker that calls actor1 on the first iterations entries of the shared
     * arrays. It reports the allocation that AllocProfileSupport measured across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int iterations;

        public EvbelixThread_ResourceCheck_actor1(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int iterations) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.iterations = iterations;
        }

        /**
         * Returns the difference of two getAllocatedBytes readings taken around the loop. For
         * example, 1000 before and 1480 after returns 480.
         */
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, iterations);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        /**
         * iterations must not exceed the length of either array; runWith passes the array length
         * itself.
         */
        private void evbelix_check_actor1(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int iterations) {
            L1_S1_S1__S1__S2__S2_Test s;
            III_Result r;
            for (int i = 0; i < iterations; i++) {
                s = ss[i];
                r = rs[i];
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
     * Same as the actor1 resource worker, but it calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int iterations;

        public EvbelixThread_ResourceCheck_actor2(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int iterations) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.iterations = iterations;
        }

        /**
         * Allocation delta around the actor2 loop, computed the same way as in actor1.
         */
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, iterations);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int iterations) {
            L1_S1_S1__S1__S2__S2_Test s;
            III_Result r;
            for (int i = 0; i < iterations; i++) {
                s = ss[i];
                r = rs[i];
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
     * Same as the actor1 resource worker, but it calls actor3 with no argument.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int iterations;

        public EvbelixThread_ResourceCheck_actor3(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int iterations) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.iterations = iterations;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, iterations);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor3(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int iterations) {
            L1_S1_S1__S1__S2__S2_Test s;
            III_Result r;
            for (int i = 0; i < iterations; i++) {
                s = ss[i];
                r = rs[i];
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
     * Same as the actor1 resource worker, but it calls actor4 with no argument.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int iterations;

        public EvbelixThread_ResourceCheck_actor4(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int iterations) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.iterations = iterations;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, iterations);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor4(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, int iterations) {
            L1_S1_S1__S1__S2__S2_Test s;
            III_Result r;
            for (int i = 0; i < iterations; i++) {
                s = ss[i];
                r = rs[i];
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
     * Measures one batch for config.adjustStrideCount. It adds bytes to res[0] and elapsed
     * nanoseconds to res[1], and records every batch result into the counter given at
     * construction.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final Counter<III_Result> result;

        public TestResourceEstimator(Counter<III_Result> result) {
            this.result = result;
        }

        /**
         * threads sets the batch size: it sizes both arrays and is the iteration count given to
         * each of the four workers, so all four sweep the same pairs. res needs at least two
         * slots. Values are added rather than overwritten, so repeated calls accumulate.
         */
        @Override
        public void runWith(int threads, long[] res) {
            long start = System.nanoTime();
            long beforeAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_S1_S1__S1__S2__S2_Test[] ss = new L1_S1_S1__S1__S2__S2_Test[threads];
            III_Result[] rs = new III_Result[threads];
            // Each index gets its own instance and result, so the four actors meet on every index.
            for (int i = 0; i < threads; i++) {
                    L1_S1_S1__S1__S2__S2_Test s = new L1_S1_S1__S1__S2__S2_Test();
                    rs[i] = new III_Result();
                    ss[i] = s;
            }

            org.openjdk.evbelix.infra.runners.LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, threads);
            org.openjdk.evbelix.infra.runners.LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, threads);
            org.openjdk.evbelix.infra.runners.LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, threads);
            org.openjdk.evbelix.infra.runners.LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, threads);
            // All four workers start before any join, so they run concurrently over the batch.
            a1.start();
            a2.start();
            a3.start();
            a4.start();
                // An interrupted join skips that worker's allocation figure and its purge, but the
                // method still goes on to the next worker.
                try {
                    a1.join();
                    res[0] += a1.result();
                    a1.purge();
                } catch (InterruptedException e) {
                            // pass
                }
                try {
                    a2.join();
                    res[0] += a2.result();
                    a2.purge();
                } catch (InterruptedException e) {
                            // pass
                }
                try {
                    a3.join();
                    res[0] += a3.result();
                    a3.purge();
                } catch (InterruptedException e) {
                            // pass
                }
                try {
                    a4.join();
                    res[0] += a4.result();
                    a4.purge();
                } catch (InterruptedException e) {
                            // pass
                }
            // Scoring waits until all joins are done, then every result is recorded in a second
            // loop.
            for (int i = 0; i < threads; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < threads; i++) {
                result.record(rs[i], 1);
            }
                        long stop = System.nanoTime();
                        long afterAlloc = AllocProfileSupport.getAllocatedBytes();
                        // res[0] gets this thread's allocation delta on top of the four worker
                        // deltas. res[1] gets the wall-clock time of the whole batch, including
                        // setup, joins and scoring.
                        res[0] += afterAlloc - beforeAlloc;
                        res[1] += stop - start;
        }
    }

    /**
     * Results recorded by runWith go into the same counter that the API check used.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<III_Result> result) throws Throwable {

        org.openjdk.evbelix.infra.runners.ResourceEstimator estimator = new TestResourceEstimator(result);
        config.adjustStrideCount(estimator);
    }

    /**
     * Returns the started worker threads without waiting for them. By the time it returns,
     * control.stopping has been raised, and the workers wind down at the end of their own passes.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<III_Result>> internalRun() {
        L1_S1_S1__S1__S2__S2_Test t = null;
        // All workers compute the same product. For example, strideSize 50 and strideCount 4 give
        // 200 pairs, all shared by the four actors.
        final int totalIterations = config.strideSize * config.strideCount;
        L1_S1_S1__S1__S2__S2_Test[] ss = new L1_S1_S1__S1__S2__S2_Test[totalIterations];
        III_Result[] rs = new III_Result[totalIterations];
        // All pairs are allocated before any thread starts, so the workers only index existing
        // objects.
        for (int i = 0; i < totalIterations; i++) {
                    ss[i] = new L1_S1_S1__S1__S2__S2_Test();
            rs[i] = new III_Result();
        }
        // Created with four parties, matching the four workers and the step of 4 each worker adds
        // to its checkpoint. stopping starts false, so every worker's first pass ends with a
        // reinit.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start; each replacement WorkerSync copies this flag when it
        // is built.
        control.stopping = false;
        // A binding failure is swallowed, and the run goes on unbound.
        if (config.localAffinity) try {
            AffinitySupport.tryBind();
        } catch (Exception ex) {
            // ignore; what can we do?..
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<III_Result>> list =
                    new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<III_Result>>(4);
        // t stays null and is only passed through to the consume methods.
        list.add(new EvbelixThread_actor1(ss, rs, t));
        list.add(new EvbelixThread_actor2(ss, rs, t));
        list.add(new EvbelixThread_actor3(ss, rs, t));
        list.add(new EvbelixThread_actor4(ss, rs, t));

        for (org.openjdk.evbelix.infra.runners.CounterThread<III_Result> thread : list) {
            thread.start();
        }

        // With a time of zero or less, the flag is raised at once. Even then, each worker
        // completes at least two passes, because the first sync was built with stopping false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // someone interrupted us?! ok from main thread.
            }
        }
        // Workers never read control.stopping directly. It reaches them only through the next
        // WorkerSync built in the tryStartUpdate branch.
        control.stopping = true;

        return list;
    }

        /* ========================================================
         * CONSUME POLICIES
         * ======================================================== */

    public static void evbelix_ni_consume_final(Counter<III_Result> consumer, L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1_S1__S1__S2__S2_Test t, int totalIterations, int actor) {
            // Scores this actor's share of the pairs without resetting them; used on the final
            // pass. A share runs from actor*n/4 up to (actor+1)*n/4. For n = 10, actor 0 gets
            // 0..1, actor 1 gets 2..4, actor 2 gets 5..6 and actor 3 gets 7..9, so the four slices
            // cover every index exactly once.
            final int actors = 4;
            int off = (actor) * totalIterations / actors;
            int off_end = (actor + 1) * totalIterations / actors;
            for (int c = off; c < off_end; c++) {
            III_Result r = rs[c];
            L1_S1_S1__S1__S2__S2_Test s = ss[c];
            s.arbiter(r);
            consumer.record(r, 1);
        }
    }

    /**
     * Uses the same slicing as evbelix_ni_consume_final. After scoring and recording each pair, it
     * zeroes x1 and x2 on the instance and r1..r3 on the result, so the next pass starts from
     * zeros. The result is recorded before its fields are cleared.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> consumer, L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1_S1__S1__S2__S2_Test t, int totalIterations, int actor) {
            final int actors = 4;
            int off = (actor) * totalIterations / actors;
            int off_end = (actor + 1) * totalIterations / actors;
            for (int c = off; c < off_end; c++) {
            III_Result r = rs[c];
            L1_S1_S1__S1__S2__S2_Test s = ss[c];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            consumer.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

        /* ============================= Thread  ============================= */

    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        /**
         * These are the same array objects that the other three workers hold. This worker writes
         * only through actor1 during strides and scores only slice 0 between passes.
         */
        L1_S1_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1_S1__S1__S2__S2_Test t;
        /**
         * Non-static inner class, because it reads config, control and workerSync from the
         * enclosing runner.
         */
        public EvbelixThread_actor1(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1_S1__S1__S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs passes until one ends under a WorkerSync whose stopping flag is set, then returns
         * the counter holding every result this worker scored. After each stride the checkpoint
         * grows by 4, the party count given to WorkerSync. For example, strideCount 3 gives waits
         * at 4, 8 and 12.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
                final int TOTAL_ITERATIONS = config.strideSize * config.strideCount;
                final int ST = config.strideSize;
                L1_S1_S1__S1__S2__S2_Test[] ss = this.ss;
                III_Result[] rs = this.rs;
                L1_S1_S1__S1__S2__S2_Test t = this.t;
                Counter<III_Result> consumer = new Counter<III_Result>();
                L1_S1_S1__S1__S2__S2_Test s;
                III_Result r;

                // bind to its own core
                if (config.localAffinity) {
                    // Slot 0 of localAffinityMap belongs to this actor; the other workers use
                    // slots 1 to 3.
                    AffinitySupport.bind(config.localAffinityMap[0]);
                }

                while (true) {
                    // Read once per pass, so all strides and the stop decision of a pass use the
                    // same sync, even if another worker publishes a new one.
                    WorkerSync updater = workerSync;
                    int checkpoint = 0;
                    for (int c = 0; c < TOTAL_ITERATIONS; c += ST) {
                            evbelix_stride_actor1(c, c + ST);
                        checkpoint += 4;
                        updater.awaitCheckpoint(checkpoint);
                    }

                    // The final pass scores slice 0 without resetting it and then leaves the loop.
                    if (updater.stopping) {
                        evbelix_ni_consume_final(consumer, ss, rs, t, TOTAL_ITERATIONS, 0);
                        break;
                    } else {
                        evbelix_consume_reinit(consumer, ss, rs, t, TOTAL_ITERATIONS, 0);
                        // When tryStartUpdate returns true, this worker builds the next sync from
                        // the current control.stopping. Every worker calls postUpdate, whether or
                        // not it built the sync.
                        if (updater.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        }
                        updater.postUpdate();
                    }
                }
                return consumer;
        }

        /**
         * Calls actor1 on the pairs from `from` inclusive to `to` exclusive. Because
         * TOTAL_ITERATIONS is ST times strideCount, the last stride ends exactly at the end of the
         * arrays.
         */
        private void evbelix_stride_actor1(int from, int to) {
                L1_S1_S1__S1__S2__S2_Test[] ss = this.ss;
                III_Result[] rs = this.rs;
                L1_S1_S1__S1__S2__S2_Test s;
                III_Result r;
                for (int c = from; c < to; c++) {
                    s = ss[c];r = rs[c];int nextTrap = r.evbelix_trap;
                s.actor1(r);
                }
        }
                @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Same pass structure as EvbelixThread_actor1, but its strides call actor2 with no result
     * argument.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        L1_S1_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1_S1__S1__S2__S2_Test t;
        public EvbelixThread_actor2(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1_S1__S1__S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same loop as actor1's, with the same checkpoint steps of 4, but this worker scores slice
         * 1.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
                final int TOTAL_ITERATIONS = config.strideSize * config.strideCount;
                final int ST = config.strideSize;
                L1_S1_S1__S1__S2__S2_Test[] ss = this.ss;
                III_Result[] rs = this.rs;
                L1_S1_S1__S1__S2__S2_Test t = this.t;
                Counter<III_Result> consumer = new Counter<III_Result>();
                L1_S1_S1__S1__S2__S2_Test s;
                III_Result r;

                // bind to its own core
                if (config.localAffinity) {
                    // Slot 1 of localAffinityMap is this actor's core.
                    AffinitySupport.bind(config.localAffinityMap[1]);
                }

                while (true) {
                    WorkerSync updater = workerSync;
                    int checkpoint = 0;
                    for (int c = 0; c < TOTAL_ITERATIONS; c += ST) {
                            evbelix_stride_actor2(c, c + ST);
                        checkpoint += 4;
                        updater.awaitCheckpoint(checkpoint);
                    }

                    if (updater.stopping) {
                        evbelix_ni_consume_final(consumer, ss, rs, t, TOTAL_ITERATIONS, 1);
                        break;
                    } else {
                        // Between passes, resets only slice 1; the other workers reset their own
                        // slices.
                        evbelix_consume_reinit(consumer, ss, rs, t, TOTAL_ITERATIONS, 1);
                        if (updater.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        }
                        updater.postUpdate();
                    }
                }
                return consumer;
        }

        /**
         * Calls actor2 for each pair in the stride; the result array entry is fetched but not
         * passed.
         */
        private void evbelix_stride_actor2(int from, int to) {
                L1_S1_S1__S1__S2__S2_Test[] ss = this.ss;
                III_Result[] rs = this.rs;
                L1_S1_S1__S1__S2__S2_Test s;
                III_Result r;
                for (int c = from; c < to; c++) {
                    s = ss[c];r = rs[c];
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

    /**
     * Same pass structure as EvbelixThread_actor1, but its strides call actor3 with no result
     * argument.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        L1_S1_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1_S1__S1__S2__S2_Test t;
        public EvbelixThread_actor3(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1_S1__S1__S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same loop as actor1's, scoring slice 2 both on reinit passes and on the final pass.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
                final int TOTAL_ITERATIONS = config.strideSize * config.strideCount;
                final int ST = config.strideSize;
                L1_S1_S1__S1__S2__S2_Test[] ss = this.ss;
                III_Result[] rs = this.rs;
                L1_S1_S1__S1__S2__S2_Test t = this.t;
                Counter<III_Result> consumer = new Counter<III_Result>();
                L1_S1_S1__S1__S2__S2_Test s;
                III_Result r;

                // bind to its own core
                if (config.localAffinity) {
                    // Slot 2 of localAffinityMap is this actor's core.
                    AffinitySupport.bind(config.localAffinityMap[2]);
                }

                while (true) {
                    WorkerSync updater = workerSync;
                    int checkpoint = 0;
                    for (int c = 0; c < TOTAL_ITERATIONS; c += ST) {
                            evbelix_stride_actor3(c, c + ST);
                        checkpoint += 4;
                        updater.awaitCheckpoint(checkpoint);
                    }

                    if (updater.stopping) {
                        evbelix_ni_consume_final(consumer, ss, rs, t, TOTAL_ITERATIONS, 2);
                        break;
                    } else {
                        evbelix_consume_reinit(consumer, ss, rs, t, TOTAL_ITERATIONS, 2);
                        if (updater.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        }
                        updater.postUpdate();
                    }
                }
                return consumer;
        }

        /**
         * Calls actor3 for each pair from `from` inclusive to `to` exclusive.
         */
        private void evbelix_stride_actor3(int from, int to) {
                L1_S1_S1__S1__S2__S2_Test[] ss = this.ss;
                III_Result[] rs = this.rs;
                L1_S1_S1__S1__S2__S2_Test s;
                III_Result r;
                for (int c = from; c < to; c++) {
                    s = ss[c];r = rs[c];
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

    /**
     * Same pass structure as EvbelixThread_actor1, but its strides call actor4 with no result
     * argument.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        L1_S1_S1__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1_S1__S1__S2__S2_Test t;
        public EvbelixThread_actor4(L1_S1_S1__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1_S1__S1__S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same loop as actor1's, scoring slice 3, which ends at the last index.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
                final int TOTAL_ITERATIONS = config.strideSize * config.strideCount;
                final int ST = config.strideSize;
                L1_S1_S1__S1__S2__S2_Test[] ss = this.ss;
                III_Result[] rs = this.rs;
                L1_S1_S1__S1__S2__S2_Test t = this.t;
                Counter<III_Result> consumer = new Counter<III_Result>();
                L1_S1_S1__S1__S2__S2_Test s;
                III_Result r;

                // bind to its own core
                if (config.localAffinity) {
                    // Slot 3 of localAffinityMap is this actor's core.
                    AffinitySupport.bind(config.localAffinityMap[3]);
                }

                while (true) {
                    WorkerSync updater = workerSync;
                    int checkpoint = 0;
                    for (int c = 0; c < TOTAL_ITERATIONS; c += ST) {
                            evbelix_stride_actor4(c, c + ST);
                        checkpoint += 4;
                        updater.awaitCheckpoint(checkpoint);
                    }

                    if (updater.stopping) {
                        evbelix_ni_consume_final(consumer, ss, rs, t, TOTAL_ITERATIONS, 3);
                        break;
                    } else {
                        // Resets slice 3, then takes part in the sync swap like the other workers.
                        evbelix_consume_reinit(consumer, ss, rs, t, TOTAL_ITERATIONS, 3);
                        if (updater.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        }
                        updater.postUpdate();
                    }
                }
                return consumer;
        }

        /**
         * Calls actor4 for each pair from `from` inclusive to `to` exclusive.
         */
        private void evbelix_stride_actor4(int from, int to) {
                L1_S1_S1__S1__S2__S2_Test[] ss = this.ss;
                III_Result[] rs = this.rs;
                L1_S1_S1__S1__S2__S2_Test s;
                III_Result r;
                for (int c = from; c < to; c++) {
                    s = ss[c];r = rs[c];
                s.actor4();
                }
        }
                /**
                 * Clears the arrays and t once the worker has finished.
                 */
                @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

}
