/*
 * Runs a four-actor concurrency test on L1_S2__S1__S2__S2_S2_Test objects and counts the
 * LLL_Result outcomes that the test's arbiter produces. A sanity check first runs each actor once
 * on a single object, then times a batch run to feed the config's stride sizing. The main run then
 * fills arrays of test and result objects. Four worker threads sweep them stride by stride, each
 * calling its own actor method on every element. The workers coordinate through a shared
 * WorkerSync and end on a pass whose sync carries the stopping flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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
 * Runner for the test class; the static nested threads serve the sanity checks, while the inner
 * CounterThread classes read the outer config, control and workerSync during the main run.
 */
public final class L1_S2__S1__S2__S2_S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Shared sync object for the current pass. It is volatile because whichever worker wins
     * tryStartUpdate replaces it, and the other workers must see the new one when they start their
     * next pass.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs every actor exactly once, each on its own thread, against one shared test object and
     * result. This exercises the actor and arbiter methods before any timed run.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        L1_S2__S1__S2__S2_S2_Test t = new L1_S2__S1__S2__S2_S2_Test();
        LLL_Result r = new LLL_Result();

        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, t, r);

        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();

        // Threads are joined in actor order, and the first failure found is rethrown. A later
        // actor's failure is reported only if every earlier actor succeeded.
        actor1.join();
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        actor1.purge();

        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();

        actor3.join();
        if (actor3.throwable() != null) {
            throw actor3.throwable();
        }
        actor3.purge();

        actor4.join();
        if (actor4.throwable() != null) {
            throw actor4.throwable();
        }
        actor4.purge();

        // The arbiter runs only after all four actors have been joined, so it sees every actor's
        // writes to the object. The outcome is counted once.
        t.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Measures one batch run of the test so the config can size its strides. It adds bytes
     * allocated into costs[0] and elapsed nanoseconds into costs[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Builds reps fresh test and result pairs, runs all four actors over them in parallel,
         * then arbitrates and records every pair. The costs array must have at least two slots,
         * and values are added to what is already there, not overwritten.
         */
        @Override
        public void runWith(final int reps, long[] costs) {
            long time = System.nanoTime();
            long allocs = AllocProfileSupport.getAllocatedBytes();

            // One test object and one result per rep, at matching indices, so the actor threads
            // and the arbiter loop pair them by position.
            L1_S2__S1__S2__S2_S2_Test[] ss = new L1_S2__S1__S2__S2_S2_Test[reps];
            LLL_Result[] rs = new LLL_Result[reps];
            for (int i = 0; i < reps; i++) {
                L1_S2__S1__S2__S2_S2_Test t = new L1_S2__S1__S2__S2_S2_Test();
                LLL_Result r = new LLL_Result();
                ss[i] = t;
                rs[i] = r;
            }

            // run the requested number of reps
            Thread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, reps);
            Thread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, reps);
            Thread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, reps);
            Thread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, reps);

            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();

            // After joining, each actor's own allocation count is added to costs[0]. If a join is
            // interrupted, that actor's bytes are not added and its fields are not purged.
            try { actor1.join(); costs[0] += ((LongThread)actor1).result(); ((LongThread)actor1).purge(); } catch (InterruptedException e) {}
            try { actor2.join(); costs[0] += ((LongThread)actor2).result(); ((LongThread)actor2).purge(); } catch (InterruptedException e) {}
            try { actor3.join(); costs[0] += ((LongThread)actor3).result(); ((LongThread)actor3).purge(); } catch (InterruptedException e) {}
            try { actor4.join(); costs[0] += ((LongThread)actor4).result(); ((LongThread)actor4).purge(); } catch (InterruptedException e) {}

            // run the arbiters
            for (int i = 0; i < reps; i++) {
                // Arbiters run on this thread only after all actors have finished, so each pair is
                // judged on completed actor work.
                ss[i].arbiter(rs[i]);
            }

            // consume results
            for (int i = 0; i < reps; i++) {
                counter.record(rs[i], 1L);
            }

            // measure the costs
            long timeAfter = System.nanoTime();
            long allocsAfter = AllocProfileSupport.getAllocatedBytes();

            // costs[0] thus holds the per-actor allocations from above plus the total bytes
            // counted on this thread across setup, arbitration and recording.
            costs[0] += allocsAfter - allocs;
            costs[1] += timeAfter - time;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        // The estimator records its outcomes into the same counter the API check used, so sanity
        // results are counted alongside it.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * The API check comes first, so a failing actor or arbiter throws before the resource
     * measurement runs.
     */
    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Starts the four workers, lets them run for config.time milliseconds, then raises the stop
     * flag and hands the still-running threads back. A time of zero or less skips the sleep, so
     * stopping is set right after start.
     */
    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // The arrays hold strideSize * strideCount elements. Every worker sweeps all of them in
        // each pass, a stride at a time.
        L1_S2__S1__S2__S2_S2_Test[] ss = new L1_S2__S1__S2__S2_S2_Test[config.strideSize * config.strideCount];
        LLL_Result[] rs = new LLL_Result[config.strideSize * config.strideCount];
        for (int c = 0; c < config.strideSize * config.strideCount; c++) {
            ss[c] = new L1_S2__S1__S2__S2_S2_Test();
            rs[c] = new LLL_Result();
        }

        // The first sync is built with stopping false and a party count of 4, one per worker.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // Binding is best effort: any exception from tryBind is ignored, and the run continues
        // unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                
            }
        }

        ArrayList<CounterThread<LLL_Result>> list = new ArrayList<CounterThread<LLL_Result>>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : list) {
            t.start();
        }

        // An interrupted sleep just ends the wait early, and the code goes on to set the stop
        // flag.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                
            }
        }

        // Workers do not read this flag directly. It reaches them only through the next WorkerSync
        // that a worker builds from control.stopping, so they finish the pass in progress first.
        control.stopping = true;
        return list;
    }

    /**
     * Arbitrates and records the quarter of the arrays owned by the given actor index, without
     * resetting anything, for the final pass. The t argument is overwritten for each index, so
     * callers pass null.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, L1_S2__S1__S2__S2_S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S2__S2_S2_Test t, int size, int actor) {
        // each of the 4 actors consumes its own quarter of the results
        int start = actor * size / 4;
        // Integer division splits the range with no gaps or overlap; for size 10 the four quarters
        // are [0,2), [2,5), [5,7) and [7,10).
        int end = (actor+1) * size / 4;

        for (int i = start; i < end; i++) {
            LLL_Result r = rs[i];
            t = ss[i];

            t.arbiter(r);
            counter.record(r, 1L);
        }
        
    }

    /**
     * Same quarter split as the final consume, but after recording it nulls the test's x1 and x2
     * and the result's r1 to r3. This sets the objects up to be reused in the next pass.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, L1_S2__S1__S2__S2_S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S2__S2_S2_Test t, int size, int actor) {
        int start = actor * size / 4;
        int end = (actor+1) * size / 4;

        for (int i = start; i < end; i++) {
            LLL_Result r = rs[i];
            t = ss[i];

            // The arbiter runs before x1 and x2 are cleared, so it sees the values the actors
            // wrote in this pass.
            t.arbiter(r);
            t.x1 = null;
            t.x2 = null;
            counter.record(r, 1L);

            // The result fields are cleared only after record, so the counter receives the
            // arbitrated values.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            
        }
        
    }

    /**
     * API-check thread that calls actor1 once with the shared result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * The only construction shown passes null here; the field is just released again by purge.
         */
        L1_S2__S1__S2__S2_S2_Test spare;
        L1_S2__S1__S2__S2_S2_Test t;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S2__S2_S2_Test spare, L1_S2__S1__S2__S2_S2_Test t, LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.spare = spare;
            this.t = t;
            this.r = r;
        }

        /**
         * Any throwable from actor1 is left for the VoidThread base to capture. The API check
         * reads it back through throwable().
         */
        public void internalRun() {
            t.actor1(r);
        }

        /**
         * Drops references so the test and result objects can be collected once the check is done.
         */
        public void purge() {
            spare = null;
            t = null;
            r = null;
        }
    }

    /**
     * Resource-check thread that calls actor1 on the first strideSize elements and returns the
     * bytes allocated on this thread while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S2__S2_S2_Test[] ss, LLL_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        public long internalRun() {
            // Allocation is read before and after the loop, so the returned delta covers only the
            // actor calls.
            long allocs = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, strideSize);

            allocs = AllocProfileSupport.getAllocatedBytes() - allocs;
            return allocs;
        }

        private void evbelix_check_actor1(L1_S2__S1__S2__S2_S2_Test[] ss, LLL_Result[] rs, int strideSize) {
            // strideSize here is the reps count passed by runWith, which is the length of both
            // arrays, so every element is visited.
            for (int i = 0; i < strideSize; i++) {
                L1_S2__S1__S2__S2_S2_Test t = ss[i];
                LLL_Result r = rs[i];

                t.actor1(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Main-run worker for actor1. It is an inner class because it reads the outer config, control
     * and workerSync on each pass.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {

        L1_S2__S1__S2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S2__S2_S2_Test t;

        public EvbelixThread_actor1(L1_S2__S1__S2__S2_S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S2__S2_S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLL_Result> evbelix_iteration_actor1() {
            // Recomputed from config so it matches the length of the arrays that the outer
            // internalRun built.
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int checkpoint = 0;
            final Counter<LLL_Result> counter = new Counter<LLL_Result>();

            // Index 0 selects this worker's affinity slot and its quarter of the arrays during
            // consume.
            int localThread = 0;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[localThread]);
            }

            while (true) {
                // The volatile field is read once per pass. All strides, the stopping check and
                // the update in this pass then use the same sync, even after another worker
                // replaces the field.
                final WorkerSync lws = workerSync;
                checkpoint = 0;

                // Each stride is followed by a checkpoint that grows by 4, one unit per worker.
                // With strideSize 3 and strideCount 2 this runs [0,3) then [3,6), with checkpoints
                // 4 and 8.
                for (int c = 0; c < size; c+=strideSize) {
                    evbelix_stride_actor1(c, c+strideSize);
                    checkpoint += 4;
                    lws.awaitCheckpoint(checkpoint);
                }

                // The stopping flag is fixed when the sync is created, so every worker in this
                // pass takes the same branch. Each one consumes its own quarter and returns its
                // counter.
                if (lws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, localThread);
                    return counter;
                }

                // In a normal pass each worker arbitrates, records and resets only its own
                // quarter. This happens after every stride checkpoint of the pass has been passed.
                evbelix_consume_reinit(counter, ss, rs, null, size, localThread);

                // Only the worker that wins tryStartUpdate publishes a new sync. That sync carries
                // the current control.stopping, which is how the stop request reaches the workers.
                if (lws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old sync, whether or not it won the update,
                // before it loops to read workerSync again.
                lws.postUpdate();

            }
        }

        /**
         * Calls actor1 on each element in the half-open range [start, end), passing that element's
         * result object.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S2__S1__S2__S2_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_S2__S1__S2__S2_S2_Test t = ss[c];
                LLL_Result r = rs[c];

                int evbelix_trap_before = r.evbelix_trap;
                
                t.actor1(r);
            }
        }

        /**
         * Clears the array references once the worker is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * API-check thread for actor2, which takes no result argument. The r field is kept only to
     * mirror the other checks.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S2__S2_S2_Test spare;
        L1_S2__S1__S2__S2_S2_Test t;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S2__S2_S2_Test spare, L1_S2__S1__S2__S2_S2_Test t, LLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.spare = spare;
            this.t = t;
            this.r = r;
        }

        public void internalRun() {
            // Exceptions are left for the base class to capture, and the API check rethrows them.
            t.actor2();
        }

        public void purge() {
            spare = null;
            t = null;
            r = null;
        }
    }

    /**
     * Resource-check thread for actor2. It returns the bytes allocated on this thread while
     * calling actor2 across all reps.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S2__S2_S2_Test[] ss, LLL_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        public long internalRun() {
            long allocs = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, strideSize);

            allocs = AllocProfileSupport.getAllocatedBytes() - allocs;
            return allocs;
        }

        private void evbelix_check_actor2(L1_S2__S1__S2__S2_S2_Test[] ss, LLL_Result[] rs, int strideSize) {
            // Only test objects are read, since actor2 takes no result.
            for (int i = 0; i < strideSize; i++) {
                L1_S2__S1__S2__S2_S2_Test t = ss[i];

                t.actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Main-run worker for actor2, using the same pass, checkpoint and update protocol as the
     * actor1 worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {

        L1_S2__S1__S2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S2__S2_S2_Test t;

        public EvbelixThread_actor2(L1_S2__S1__S2__S2_S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S2__S2_S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int checkpoint = 0;
            final Counter<LLL_Result> counter = new Counter<LLL_Result>();

            // Index 1 selects affinity slot 1 and the second quarter of the arrays.
            int localThread = 1;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[localThread]);
            }

            while (true) {
                // The sync is read once per pass so the checkpoints and the stop decision stay
                // consistent within the pass.
                final WorkerSync lws = workerSync;
                checkpoint = 0;

                for (int c = 0; c < size; c+=strideSize) {
                    evbelix_stride_actor2(c, c+strideSize);
                    checkpoint += 4;
                    lws.awaitCheckpoint(checkpoint);
                }

                // Returning here ends this thread. The stop arrives only through a sync built
                // after control.stopping was set.
                if (lws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, localThread);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, localThread);

                // At most one worker per pass creates the replacement sync; the others just post
                // their update.
                if (lws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                lws.postUpdate();

            }
        }

        /**
         * Calls actor2 on each test object in [start, end); the rs local is not read here.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S2__S1__S2__S2_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_S2__S1__S2__S2_S2_Test t = ss[c];

                t.actor2();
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
     * API-check thread for actor3, which also takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S2__S2_S2_Test spare;
        L1_S2__S1__S2__S2_S2_Test t;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S2__S2_S2_Test spare, L1_S2__S1__S2__S2_S2_Test t, LLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.spare = spare;
            this.t = t;
            this.r = r;
        }

        public void internalRun() {
            // Runs once. Its outcome is read by the arbiter only after all four API threads are
            // joined.
            t.actor3();
        }

        public void purge() {
            spare = null;
            t = null;
            r = null;
        }
    }

    /**
     * Resource-check thread for actor3. It measures the allocation of its actor calls on this
     * thread only.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S2__S2_S2_Test[] ss, LLL_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        public long internalRun() {
            long allocs = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(ss, rs, strideSize);

            allocs = AllocProfileSupport.getAllocatedBytes() - allocs;
            return allocs;
        }

        private void evbelix_check_actor3(L1_S2__S1__S2__S2_S2_Test[] ss, LLL_Result[] rs, int strideSize) {
            // It walks all reps elements in order, matching the arrays built in runWith.
            for (int i = 0; i < strideSize; i++) {
                L1_S2__S1__S2__S2_S2_Test t = ss[i];

                t.actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Main-run worker for actor3, synchronised with the other three through the shared WorkerSync.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {

        L1_S2__S1__S2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S2__S2_S2_Test t;

        public EvbelixThread_actor3(L1_S2__S1__S2__S2_S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S2__S2_S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int checkpoint = 0;
            final Counter<LLL_Result> counter = new Counter<LLL_Result>();

            // Index 2 selects affinity slot 2 and the third quarter of the arrays.
            int localThread = 2;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[localThread]);
            }

            while (true) {
                final WorkerSync lws = workerSync;
                checkpoint = 0;

                for (int c = 0; c < size; c+=strideSize) {
                    evbelix_stride_actor3(c, c+strideSize);
                    checkpoint += 4;
                    lws.awaitCheckpoint(checkpoint);
                }

                // On a stopping pass this worker arbitrates its quarter without resetting it, then
                // returns the counter it has built over all passes.
                if (lws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, localThread);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, localThread);

                // If this worker wins, the new sync takes control.stopping as read now, which may
                // already be true.
                if (lws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                lws.postUpdate();

            }
        }

        /**
         * Calls actor3 on each test object in the stride; results are untouched here.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S2__S1__S2__S2_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_S2__S1__S2__S2_S2_Test t = ss[c];

                t.actor3();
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
     * API-check thread for actor4, the last one joined and checked in the API sanity run.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1__S2__S2_S2_Test spare;
        L1_S2__S1__S2__S2_S2_Test t;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S2__S2_S2_Test spare, L1_S2__S1__S2__S2_S2_Test t, LLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.spare = spare;
            this.t = t;
            this.r = r;
        }

        public void internalRun() {
            // Any throwable from actor4 is rethrown only if actors 1 to 3 all completed without
            // one.
            t.actor4();
        }

        public void purge() {
            spare = null;
            t = null;
            r = null;
        }
    }

    /**
     * Resource-check thread for actor4. Its allocation delta is the last of the four added to
     * costs[0].
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S2__S2_S2_Test[] ss, LLL_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        public long internalRun() {
            long allocs = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor4(ss, rs, strideSize);

            allocs = AllocProfileSupport.getAllocatedBytes() - allocs;
            return allocs;
        }

        private void evbelix_check_actor4(L1_S2__S1__S2__S2_S2_Test[] ss, LLL_Result[] rs, int strideSize) {
            // It visits the same element set as the other resource threads, so all four actors run
            // on each rep before any arbitration.
            for (int i = 0; i < strideSize; i++) {
                L1_S2__S1__S2__S2_S2_Test t = ss[i];

                t.actor4();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Main-run worker for actor4, the fourth party counted by the WorkerSync.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {

        L1_S2__S1__S2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S2__S2_S2_Test t;

        public EvbelixThread_actor4(L1_S2__S1__S2__S2_S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S2__S2_S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int checkpoint = 0;
            final Counter<LLL_Result> counter = new Counter<LLL_Result>();

            // Index 3 selects affinity slot 3 and the last quarter; its end is (3+1)*size/4, which
            // equals size.
            int localThread = 3;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[localThread]);
            }

            while (true) {
                // A fresh checkpoint count is started for each pass because each pass uses a newly
                // read sync.
                final WorkerSync lws = workerSync;
                checkpoint = 0;

                for (int c = 0; c < size; c+=strideSize) {
                    evbelix_stride_actor4(c, c+strideSize);
                    checkpoint += 4;
                    lws.awaitCheckpoint(checkpoint);
                }

                // All four workers return on the same pass, so together they consume every index
                // exactly once in their final quarters.
                if (lws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, localThread);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, localThread);

                // The replacement is published to the volatile field, where every worker picks it
                // up on its next pass.
                if (lws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                lws.postUpdate();

            }
        }

        /**
         * Calls actor4 on each test object in [start, end).
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S2__S1__S2__S2_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_S2__S1__S2__S2_S2_Test t = ss[c];

                t.actor4();
            }
        }

        /**
         * Clears references after the worker finishes, as the other workers do.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }


}
