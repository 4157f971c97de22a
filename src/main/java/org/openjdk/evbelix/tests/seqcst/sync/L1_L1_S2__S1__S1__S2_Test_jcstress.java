/*
 * Runs a four-thread concurrency test against L1_L1_S2__S1__S1__S2_Test objects and tallies the
 * IIII_Result values that arbiter leaves behind. sanityCheck first runs the four actors once on a
 * single object. It then hands a resource estimator to the config, so the cost of each actor's
 * pass over strideCount objects can be measured in allocated bytes and time. internalRun fills
 * arrays of totalVol objects and results, starts one CounterThread per actor, sleeps for
 * config.time milliseconds and then raises control.stopping. Each worker walks every object stride
 * by stride and meets the others at WorkerSync checkpoints, then arbitrates, records and resets
 * its own quarter of the arrays; per round, the winner of tryStartUpdate replaces the shared
 * volatile workerSync.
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

public final class L1_L1_S2__S1__S1__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Round barrier shared by all four workers. internalRun sets it before any worker starts, and
     * the worker that wins tryStartUpdate replaces it after each round. Workers copy it into a
     * local at the top of each round, so a replacement takes effect only from the next round.
     */
    volatile WorkerSync workerSync;

    public L1_L1_S2__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, and any throwable it rethrows ends this
     * method, so the resource check is not reached.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /*****************************************
     * THREAD BOILERPLATES FOR API-BASED TESTS
     *****************************************/

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1_S2__S1__S1__S2_Test t;
        L1_L1_S2__S1__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1_S2__S1__S1__S2_Test t, L1_L1_S2__S1__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * actor1 is the only actor called with the shared result; actors 2 to 4 are called on the
         * same object without it.
         */
        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Called after join and the throwable check to drop this thread's references.
         */
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1_S2__S1__S1__S2_Test t;
        L1_L1_S2__S1__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1_S2__S1__S1__S2_Test t, L1_L1_S2__S1__S1__S2_Test s, IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1_S2__S1__S1__S2_Test t;
        L1_L1_S2__S1__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1_S2__S1__S1__S2_Test t, L1_L1_S2__S1__S1__S2_Test s, IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1_S2__S1__S1__S2_Test t;
        L1_L1_S2__S1__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1_S2__S1__S1__S2_Test t, L1_L1_S2__S1__S1__S2_Test s, IIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs all four actors once against one fresh object and one fresh result, with no barrier
     * between them. It then arbitrates and records a single sample, and rethrows any throwable an
     * actor left behind.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L1_S2__S1__S1__S2_Test tLocal = new L1_L1_S2__S1__S1__S2_Test();
        IIII_Result r = new IIII_Result();

        VoidThread runnable1_actor1 = new EvbelixThread_APICheck_actor1(null, tLocal, r);
        VoidThread runnable1_actor2 = new EvbelixThread_APICheck_actor2(null, tLocal, r);
        VoidThread runnable1_actor3 = new EvbelixThread_APICheck_actor3(null, tLocal, r);
        VoidThread runnable1_actor4 = new EvbelixThread_APICheck_actor4(null, tLocal, r);

        // All four are started before any join, so the actors can run at the same time on the
        // shared object.
        runnable1_actor1.start();
        runnable1_actor2.start();
        runnable1_actor3.start();
        runnable1_actor4.start();

        // Joins happen in actor order, and the first throwable found is rethrown at once, which
        // ends the method before the remaining threads are joined or purged here.
        runnable1_actor1.join();
        if (runnable1_actor1.throwable() != null) {
            throw runnable1_actor1.throwable();
        }
        runnable1_actor1.purge();

        runnable1_actor2.join();
        if (runnable1_actor2.throwable() != null) {
            throw runnable1_actor2.throwable();
        }
        runnable1_actor2.purge();

        runnable1_actor3.join();
        if (runnable1_actor3.throwable() != null) {
            throw runnable1_actor3.throwable();
        }
        runnable1_actor3.purge();

        runnable1_actor4.join();
        if (runnable1_actor4.throwable() != null) {
            throw runnable1_actor4.throwable();
        }
        runnable1_actor4.purge();

        // arbiter runs only after all four joins, so by the language's join rules it sees every
        // write the actors made; the one sample is then counted once.
        tLocal.arbiter(r);
        counter.record(r, 1);
    }

    /*************************************************
     * THREAD BOILERPLATES FOR RESOURCE-CONSUMING TESTS
     *************************************************/

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * The same two arrays are shared with the other three resource workers. localVol is how
         * many leading entries to run, and runWith passes strideCount for it.
         */
        L1_L1_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int localVol;

        public EvbelixThread_ResourceCheck_actor1(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int localVol) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.localVol = localVol;
        }

        @Override
        public long internalRun() {
            // Allocation is read just around the loop, so the returned delta leaves out thread
            // start and setup; readings of 1000 and 1480 would return 480.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, localVol);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        /**
         * Walks indices 0 to delta-1, so delta must not exceed either array's length; runWith
         * sizes both arrays to strideCount, which keeps this in range.
         */
        private void evbelix_check_actor1(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int delta) {
            for (int c = 0; c < delta; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        /**
         * localVol holds no reference and is left as it is.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int localVol;

        public EvbelixThread_ResourceCheck_actor2(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int localVol) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.localVol = localVol;
        }

        @Override
        public long internalRun() {
            // Allocation is measured the same way as in the actor1 worker, around the loop only.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, localVol);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        /**
         * actor2 takes no result argument; each object is called once, in index order.
         */
        private void evbelix_check_actor2(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int delta) {
            for (int c = 0; c < delta; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int localVol;

        public EvbelixThread_ResourceCheck_actor3(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int localVol) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.localVol = localVol;
        }

        @Override
        public long internalRun() {
            // Same before-and-after allocation reading as the other resource workers.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, localVol);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        /**
         * Calls actor3 on every object from 0 to delta-1, with no result argument.
         */
        private void evbelix_check_actor3(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int delta) {
            for (int c = 0; c < delta; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int localVol;

        public EvbelixThread_ResourceCheck_actor4(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int localVol) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.localVol = localVol;
        }

        @Override
        public long internalRun() {
            // Same before-and-after allocation reading as the other resource workers.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, localVol);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        /**
         * Calls actor4 on every object from 0 to delta-1, with no result argument.
         */
        private void evbelix_check_actor4(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int delta) {
            for (int c = 0; c < delta; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Measures one trial at a given strideCount and adds its cost into params: params[0] gathers
     * allocated bytes and params[1] elapsed nanoseconds. Both are added to, not assigned, so
     * repeated calls on the same array accumulate.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        /**
         * Every sample a trial produces is recorded here, so resource trials also add to the
         * sanity tally.
         */
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int strideCount, long[] params) {
            // Both readings are taken before the arrays are built, so setup allocation and time
            // are counted in the totals at the end.
            long before = System.nanoTime();
            long allocBefore = AllocProfileSupport.getAllocatedBytes();

            // Each index gets its own fresh object and result, so the four actors share state only
            // at the same index.
            L1_L1_S2__S1__S1__S2_Test[] ss = new L1_L1_S2__S1__S1__S2_Test[strideCount];
            IIII_Result[] rs = new IIII_Result[strideCount];
            for (int v = 0; v < strideCount; v++) {
                L1_L1_S2__S1__S1__S2_Test t = new L1_L1_S2__S1__S1__S2_Test();
                IIII_Result r = new IIII_Result();
                rs[v] = r;
                ss[v] = t;
            }

            // Each worker runs its actor over all strideCount entries, not over a slice.
            LongThread worker_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideCount);
            LongThread worker_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideCount);
            LongThread worker_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strideCount);
            LongThread worker_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strideCount);

            // All workers start before the first join, so the actors overlap in time.
            worker_actor1.start();
            worker_actor2.start();
            worker_actor3.start();
            worker_actor4.start();

            // A worker's own allocation delta is added after its join. If that join is
            // interrupted, both the add and the purge for that worker are skipped and the method
            // goes on.
            try {
                worker_actor1.join();
                params[0] += worker_actor1.result();
                worker_actor1.purge();
            } catch (InterruptedException e) {
            }

            try {
                worker_actor2.join();
                params[0] += worker_actor2.result();
                worker_actor2.purge();
            } catch (InterruptedException e) {
            }

            try {
                worker_actor3.join();
                params[0] += worker_actor3.result();
                worker_actor3.purge();
            } catch (InterruptedException e) {
            }

            try {
                worker_actor4.join();
                params[0] += worker_actor4.result();
                worker_actor4.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration starts only once all four joins have been tried, so each index normally
            // has every actor's writes in place.
            for (int v = 0; v < strideCount; v++) {
                ss[v].arbiter(rs[v]);
            }

            // Recording is a separate pass run after every arbiter call has finished.
            for (int v = 0; v < strideCount; v++) {
                counter.record(rs[v], 1);
            }

            long after = System.nanoTime();
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            // params[0] gets the workers' in-loop deltas plus the whole trial's delta: workers
            // reporting 100, 200, 0 and 0 and a trial reading of 900 raise it by 1200.
            params[0] += allocAfter - allocBefore;
            // Elapsed time covers setup, all four workers, arbitration and recording.
            params[1] += after - before;
        }
    }

    private void evbelix_sanityCheck_Resource(final Counter<IIII_Result> counter) throws Throwable {
        // The estimator is handed to the config, which decides which stride counts are tried and
        // how the results are used.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /*************************************
     * THREAD BOILERPLATES FOR NORMAL TESTS
     *************************************/

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {

        // There is one object and result pair per index across all strides: strideSize 4 and
        // strideCount 3 give 12 pairs, which every worker walks as 0-3, 4-7 and 8-11.
        final int totalVol = config.strideSize * config.strideCount;
        L1_L1_S2__S1__S1__S2_Test[] ss = new L1_L1_S2__S1__S1__S2_Test[totalVol];
        IIII_Result[] rs = new IIII_Result[totalVol];

        for (int v = 0; v < totalVol; v++) {
            L1_L1_S2__S1__S1__S2_Test t = new L1_L1_S2__S1__S1__S2_Test();
            IIII_Result r = new IIII_Result();
            ss[v] = t;
            rs[v] = r;
        }

        // algorithm-specific state
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // The first WorkerSync gets false for its stopping argument, while later ones copy
        // control.stopping at the moment a worker replaces it. control.stopping is cleared here,
        // before any worker exists.
        control.stopping = false;

        // If binding fails the exception is dropped and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        // List order matches affinity map slots 0 to 3 and the slice ids 0 to 3 that the workers
        // pass to the consume methods.
        final ArrayList<CounterThread<IIII_Result>> workers = new ArrayList<>(4);

        // worker threads
        workers.add(new EvbelixThread_actor1(ss, rs, null));
        // All workers share the same ss and rs arrays; the id each worker passes decides which
        // indices it arbitrates and resets.
        workers.add(new EvbelixThread_actor2(ss, rs, null));
        workers.add(new EvbelixThread_actor3(ss, rs, null));
        workers.add(new EvbelixThread_actor4(ss, rs, null));

        // Workers start only after workerSync and control.stopping are set, so each one reads the
        // initial WorkerSync on its first round.
        for (CounterThread<?> r : workers) {
            r.start();
        }

        // sit and wait for the controlled time
        if (config.time > 0) {
            // When config.time is zero or less there is no sleep, and stopping is raised right
            // after the workers start.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // signal to stop
        control.stopping = true;

        // Workers may still be running when returned. Each one leaves its loop at the end of the
        // first round whose WorkerSync reports stopping, after a final pass over its slice.
        return workers;
    }

    /**
     * Last pass of a run. It arbitrates and records this worker's slice the same way as
     * evbelix_consume_reinit, but leaves state and results as they are because no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S1__S2_Test state, int totalVol, int id) {
        // the last iteration before stopping the threads,
        // running arbitration and adjusting the totals always!
        int start = (id * totalVol) / 4;
        // Same split as in evbelix_consume_reinit, so each index is arbitrated and recorded by
        // exactly one worker.
        int end = ((id + 1) * totalVol) / 4;
        // arbiter runs before record, so the counted result includes whatever arbiter sets in r.
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Each worker calls this after every round that does not stop, passing its own id. The four
     * calls together touch every index exactly once, so no two workers arbitrate or reset the same
     * entry.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S1__S2_Test state, int totalVol, int id) {
        // we must reinit before continuing, *always*!
        int start = (id * totalVol) / 4;
        // Bounds use integer division: totalVol 10 gives 0-2, 2-5, 5-7 and 7-10 for ids 0 to 3,
        // covering every index even when totalVol is not a multiple of 4.
        int end = ((id + 1) * totalVol) / 4;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            L1_L1_S2__S1__S1__S2_Test t = ss[c];
            // arbiter comes first so it reads the fields the actors left before they are zeroed.
            t.arbiter(r);
            // x1 and x2 go back to 0 so the next round's actors start from zero.
            t.x1 = 0;
            t.x2 = 0;
            // The result is recorded before r1 to r4 are cleared, so the tally gets this round's
            // values.
            counter.record(r, 1);
            // Clearing the result keeps a value from one round from showing up as the outcome of
            // the next.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    // actor1
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        /**
         * These are the arrays built in internalRun and shared with the other three workers.
         */
        L1_L1_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1_S2__S1__S1__S2_Test state;

        public EvbelixThread_actor1(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S1__S2_Test state) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.state = state;
        }

        /**
         * Returns this worker's own Counter; the four workers never write into a shared tally.
         */
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // configured parameters
            final int totalVol = config.strideSize * config.strideCount;
            // totalVol is worked out from config again and matches the array length in
            // internalRun, since both use strideSize * strideCount.
            final int strideSize = config.strideSize;

            // local tallies
            Counter<IIII_Result> counter = new Counter<>();

            // the bit which binds the threads to particular CPUs
            if (config.localAffinity) {
                // Binds this thread to slot 0 of the affinity map; the other workers use slots 1
                // to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Each pass of the outer loop is one round over all totalVol objects, followed by
            // either the final pass or a reinit.
            outer:
            while (true) {
                // Read once per round, so a WorkerSync installed during this round's tail is seen
                // only on the next pass.
                WorkerSync l = L1_L1_S2__S1__S1__S2_Test_jcstress.this.workerSync; // local sync reference
                int checkpoint = 0;
                // Strides are visited in order: strideSize 4 and totalVol 12 give the ranges 0-4,
                // 4-8 and 8-12, each end exclusive.
                for (int off = 0; off < totalVol; off += strideSize) {
                    evbelix_stride_actor1(off, off + strideSize);

                    // check if we reached to checkpoint
                    checkpoint += 4;
                    // The target rises by 4, the worker count given to WorkerSync, per stride, so
                    // a round of three strides waits at 4, 8 and 12 before moving on to the tail.
                    l.awaitCheckpoint(checkpoint);
                }

                // all contexts had been passed, do the tail part now

                // poll the state before continuing
                if (l.stopping) {
                    // The stop flag comes from this round's WorkerSync, not from control.stopping,
                    // so a stop raised mid-round only ends a later round whose WorkerSync carries
                    // it.
                    evbelix_ni_consume_final(counter, ss, rs, state, totalVol, 0);
                    // once we spotted the signal that the run is over, we
                    // can safely exit the loop without attempting to start
                    // iteration another once. We commit the totals right after the loop.
                    break outer;
                }

                // Reached only when the round did not stop: slice 0 is arbitrated, recorded and
                // reset before the next round reuses the objects.
                evbelix_consume_reinit(counter, ss, rs, state, totalVol, 0);

                // The replacement copies control.stopping as it is now; a stop raised after this
                // point is picked up by the next replacement.
                if (l.tryStartUpdate()) {
                    // if we get to this phase, this means no other threads can
                    // set new WorkerSync under our feet. We also know that
                    // we can make our update visible with simple volatile write.
                    L1_L1_S2__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1_S2__S1__S1__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                }
               
                // Every worker calls postUpdate on the old WorkerSync, whether or not it won
                // tryStartUpdate.
                l.postUpdate();
            } // outer

            // Holds every sample from slice 0 over all rounds, including the final pass.
            return counter;
        }

        private void evbelix_stride_actor1(int start, int end) {
            L1_L1_S2__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            // end must not pass the array length; strides cut from totalVol in steps of strideSize
            // keep every index in range.
            for (int c = start; c < end; c++) {
                L1_L1_S2__S1__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int evbelixLocalTrap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the references once this worker's run is over.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.state = null;
        }
    }

    // actor2
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L1_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1_S2__S1__S1__S2_Test state;

        public EvbelixThread_actor2(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S1__S2_Test state) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.state = state;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            // configured parameters
            final int totalVol = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            // local tallies
            Counter<IIII_Result> counter = new Counter<>();

            // the bit which binds the threads to particular CPUs
            if (config.localAffinity) {
                // Binds this thread to slot 1 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            outer:
            while (true) {
                // Read once per round, like the other workers, so all four use the same WorkerSync
                // for a round's checkpoints.
                WorkerSync l = L1_L1_S2__S1__S1__S2_Test_jcstress.this.workerSync; // local sync reference
                int checkpoint = 0;
                for (int off = 0; off < totalVol; off += strideSize) {
                    evbelix_stride_actor2(off, off + strideSize);

                    // check if we reached to checkpoint
                    checkpoint += 4;
                    // Same checkpoint targets as the other workers: 4 per stride, reaching 4 *
                    // strideCount on the last one.
                    l.awaitCheckpoint(checkpoint);
                }

                // all contexts had been passed, do the tail part now

                // poll the state before continuing
                if (l.stopping) {
                    // This worker uses slice id 1 in both the final and the reinit pass: with
                    // totalVol 12 that is indices 3 to 5.
                    evbelix_ni_consume_final(counter, ss, rs, state, totalVol, 1);
                    // once we spotted the signal that the run is over, we
                    // can safely exit the loop without attempting to start
                    // iteration another once. We commit the totals right after the loop.
                    break outer;
                }

                evbelix_consume_reinit(counter, ss, rs, state, totalVol, 1);

                // Only one winner installs the next WorkerSync, built from control.stopping as it
                // is now.
                if (l.tryStartUpdate()) {
                    // if we get to this phase, this means no other threads can
                    // set new WorkerSync under our feet. We also know that
                    // we can make our update visible with simple volatile write.
                    L1_L1_S2__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1_S2__S1__S1__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                }
               
                // postUpdate is called on the old WorkerSync by this worker whether or not it won
                // the update.
                l.postUpdate();
            } // outer

            // Holds every sample from slice 1 over all rounds.
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            L1_L1_S2__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L1_S2__S1__S1__S2_Test s = ss[c];
                // actor2 runs without a result; its effects reach r only when arbiter reads the
                // object during the consume passes.
                s.actor2();
            }
        }

        @Override
        public void purge() {
            // Drops the references once this worker's run is over.
            this.ss = null;
            this.rs = null;
            this.state = null;
        }
    }

    // actor3
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L1_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1_S2__S1__S1__S2_Test state;

        public EvbelixThread_actor3(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S1__S2_Test state) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.state = state;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            // configured parameters
            final int totalVol = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            // local tallies
            Counter<IIII_Result> counter = new Counter<>();

            // the bit which binds the threads to particular CPUs
            if (config.localAffinity) {
                // Binds this thread to slot 2 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            outer:
            while (true) {
                // Read once per round, so a replacement made in this round's tail is used only
                // from the next pass.
                WorkerSync l = L1_L1_S2__S1__S1__S2_Test_jcstress.this.workerSync; // local sync reference
                int checkpoint = 0;
                for (int off = 0; off < totalVol; off += strideSize) {
                    evbelix_stride_actor3(off, off + strideSize);

                    // check if we reached to checkpoint
                    checkpoint += 4;
                    // The checkpoint target grows by 4 per stride, the same as for the other three
                    // workers.
                    l.awaitCheckpoint(checkpoint);
                }

                // all contexts had been passed, do the tail part now

                // poll the state before continuing
                if (l.stopping) {
                    // This worker uses slice id 2: with totalVol 12 that is indices 6 to 8.
                    evbelix_ni_consume_final(counter, ss, rs, state, totalVol, 2);
                    // once we spotted the signal that the run is over, we
                    // can safely exit the loop without attempting to start
                    // iteration another once. We commit the totals right after the loop.
                    break outer;
                }

                evbelix_consume_reinit(counter, ss, rs, state, totalVol, 2);

                // The new WorkerSync copies control.stopping at this moment, which decides whether
                // the next round is the last.
                if (l.tryStartUpdate()) {
                    // if we get to this phase, this means no other threads can
                    // set new WorkerSync under our feet. We also know that
                    // we can make our update visible with simple volatile write.
                    L1_L1_S2__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1_S2__S1__S1__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                }
               
                l.postUpdate();
            } // outer

            // Holds every sample from slice 2 over all rounds.
            return counter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            L1_L1_S2__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L1_S2__S1__S1__S2_Test s = ss[c];
                // actor3 runs on each object of the stride, with no result argument.
                s.actor3();
            }
        }

        @Override
        public void purge() {
            // Drops the references once this worker's run is over.
            this.ss = null;
            this.rs = null;
            this.state = null;
        }
    }

    // actor4
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L1_S2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1_S2__S1__S1__S2_Test state;

        public EvbelixThread_actor4(L1_L1_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S1__S2_Test state) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.state = state;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            // configured parameters
            final int totalVol = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            // local tallies
            Counter<IIII_Result> counter = new Counter<>();

            // the bit which binds the threads to particular CPUs
            if (config.localAffinity) {
                // Binds this thread to slot 3 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            outer:
            while (true) {
                // Read once per round, like the other workers.
                WorkerSync l = L1_L1_S2__S1__S1__S2_Test_jcstress.this.workerSync; // local sync reference
                int checkpoint = 0;
                for (int off = 0; off < totalVol; off += strideSize) {
                    evbelix_stride_actor4(off, off + strideSize);

                    // check if we reached to checkpoint
                    checkpoint += 4;
                    // The checkpoint target grows by 4 per stride, the same as for the other three
                    // workers.
                    l.awaitCheckpoint(checkpoint);
                }

                // all contexts had been passed, do the tail part now

                // poll the state before continuing
                if (l.stopping) {
                    // This worker uses slice id 3, the last quarter: with totalVol 12 that is
                    // indices 9 to 11, and any remainder from the division falls in this slice's
                    // upper bound of totalVol.
                    evbelix_ni_consume_final(counter, ss, rs, state, totalVol, 3);
                    // once we spotted the signal that the run is over, we
                    // can safely exit the loop without attempting to start
                    // iteration another once. We commit the totals right after the loop.
                    break outer;
                }

                evbelix_consume_reinit(counter, ss, rs, state, totalVol, 3);

                // Only one winner installs the next WorkerSync, built from control.stopping as it
                // is now.
                if (l.tryStartUpdate()) {
                    // if we get to this phase, this means no other threads can
                    // set new WorkerSync under our feet. We also know that
                    // we can make our update visible with simple volatile write.
                    L1_L1_S2__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1_S2__S1__S1__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                }
               
                // postUpdate is called on the old WorkerSync whether or not this worker won the
                // update.
                l.postUpdate();
            } // outer

            // Holds every sample from slice 3 over all rounds.
            return counter;
        }

        private void evbelix_stride_actor4(int start, int end) {
            L1_L1_S2__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L1_S2__S1__S1__S2_Test s = ss[c];
                // actor4 runs on each object of the stride, with no result argument.
                s.actor4();
            }
        }

        @Override
        public void purge() {
            // Drops the references once this worker's run is over.
            this.ss = null;
            this.rs = null;
            this.state = null;
        }
    }

}
