/*
 * Runs a four-actor concurrency test many times and tallies the IIII_Result outcomes it produces.
 * sanityCheck first runs each actor once on its own thread so that exceptions surface early. It
 * then hands the config an estimator that measures allocation and time for a trial batch.
 * internalRun allocates strideSize*strideCount state/result pairs, starts four worker threads,
 * sleeps for config.time milliseconds and raises control.stopping. Each worker sweeps the whole
 * array stride by stride, meeting the others at WorkerSync checkpoints, then arbitrates and counts
 * its quarter of the indices. One worker replaces the shared volatile workerSync between rounds,
 * which is how the stop request reaches all four at the same round boundary.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Runner specialised to IIII_Result; config and control are not declared here, so they come from
 * the Runner base class.
 */
public final class L1_S1__S2__S2__S2_L1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIII_Result> {
    /**
     * Shared by all four workers: each reads it once at the start of a round, and after the round
     * one worker stores a replacement; volatile so the others see the new instance when they next
     * read it.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S1__S2__S2__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps a single actor1 call on the shared state s and result r; actor1 and actor4 write into
     * r, while actor2 and actor3 take no result argument.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
            // Dropping the references after the join lets the single test state and result become
            // collectable once the sanity run is over.
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
        org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
        org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs every actor exactly once, concurrently, on one state object. It joins in the fixed
     * order 1 to 4 and rethrows the first stored throwable in that order. For example, if actor3
     * fails, actors 1 and 2 have already been purged and actor4 is never joined. arbiter runs only
     * after all four joins, so it sees the final state, and the single outcome is recorded with
     * count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test s = new org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test();
        org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        actor1.join();
        // A throwable raised inside internalRun is kept by the thread object rather than lost, and
        // is rethrown here on the calling thread.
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
        // arbiter must wait until every actor has been joined, otherwise it could read fields that
        // an actor has not yet written.
        s.arbiter(r);
        counter.record(r, 1);
    }
    /**
     * Runs actor1 sequentially over all size pairs and returns the allocation delta measured
     * around that loop; purge clears the arrays but keeps size.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            // The difference of the two readings is this actor's contribution, e.g. readings of
            // 1000 and 4200 give 3200, which runWith adds to counters[0].
            return end - start;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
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
        org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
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
        org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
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
        org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one trial batch: runWith builds size fresh pairs, runs all four actors over them,
     * arbitrates and records every pair. It adds bytes to counters[0] and nanoseconds to
     * counters[1] with +=, so repeated calls accumulate into the same array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] counters) {
            long time = System.nanoTime();
            long start = AllocProfileSupport.getAllocatedBytes();
            // Both timers start before allocation, so the measured cost includes building the
            // state and result arrays and their size objects.
            org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[size];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test s = new org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test();
                org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
                rs[c] = r;
                ss[c] = s;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // An interrupted join is swallowed: that actor's byte count is not added and its purge
            // is skipped, and the method goes on to the next actor.
            try {
                actor1.join();
                counters[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {}
            try {
                actor2.join();
                counters[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {}
            try {
                actor3.join();
                counters[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {}
            try {
                actor4.join();
                counters[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {}
            // Arbitration starts only after all four joins, so each arbiter call sees every
            // actor's effect on its pair.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Each pair is recorded with count 1, so a call with size 500 adds 500 observations to
            // the counter.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long time2 = System.nanoTime();
            long end = AllocProfileSupport.getAllocatedBytes();
            // counters[0] gets the four per-actor deltas plus this whole-run delta; e.g. actor
            // deltas of 100 each and a run delta of 5000 add 5400 in total.
            counters[0] += (end - start);
            counters[1] += (time2 - time);
        }
    }

    /**
     * The estimator is passed to adjustStrideCount, which may change config.strideCount;
     * internalRun reads that value later to size the main arrays.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // The total pair count is the product, e.g. strideSize 100 and strideCount 40 give 4000
        // pairs, split into 40 strides of 100 per sweep.
        int totalSize = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[totalSize];
        IIII_Result[] rs = new IIII_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            ss[c] = new org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test();
            rs[c] = new IIII_Result();
        }
        // The first WorkerSync is built with stopping false for four parties, so the first round
        // of every run ends with consume_reinit and never returns.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because each replacement WorkerSync copies
        // control.stopping at the moment it is built.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failed bind is ignored, and each worker still attempts its own bind from
                // localAffinityMap when config.localAffinity is set.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // safe to continue running
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        // The third argument is null, so the worker's t field stays null for the whole run.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> c : threads) {
            c.start();
        }
        // With config.time of zero or less, the sleep is skipped and stopping is raised right
        // after start. The first sync still has stopping false, so every worker completes at least
        // two full rounds before returning.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ...we're done here
            }
        }
        // The threads are returned still running; the caller waits on them and collects each one's
        // Counter.
        control.stopping = true;
        return threads;
    }
    /**
     * Consumes this actor's share of the test recordings, calls arbiter on completion and
     * records the result in the provided counter. This variant leaves the states as they are.
     *
     * @param counter counter to record the results into
     * @param ss test states
     * @param rs result states
     * @param t unused test instance
     * @param totalSize total size of test states/result states
     * @param actorId the actor id we are running on
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, L1_S1__S2__S2__S2_L1_Test t, int totalSize, int actorId) {
        // Splits [0, totalSize) into four contiguous slices; the end of slice k is the start of
        // slice k+1, so no index is missed or repeated. For example, with totalSize 10 the bounds
        // are 0, 2, 5, 7 and 10, giving slice sizes of 2, 3, 2 and 3.
        int cutoffStart = (actorId + 0) * totalSize / 4;
        int cutoffEnd   = (actorId + 1) * totalSize / 4;
        for (int c = cutoffStart; c < cutoffEnd; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Consumes this actor's share of the test recordings, calls arbiter on completion and
     * records the result in the provided counter. This variant resets test and result state.
     *
     * @param counter counter to record the results into
     * @param ss test states
     * @param rs result states
     * @param t unused test instance
     * @param totalSize total size of test states/result states
     * @param actorId the actor id we are running on
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, L1_S1__S2__S2__S2_L1_Test t, int totalSize, int actorId) {
        // Same four-way split as in evbelix_ni_consume_final; both variants must agree so each
        // index is consumed by exactly one worker per round.
        int cutoffStart = (actorId + 0) * totalSize / 4;
        int cutoffEnd   = (actorId + 1) * totalSize / 4;
        for (int c = cutoffStart; c < cutoffEnd; c++) {
            IIII_Result r = rs[c];
            L1_S1__S2__S2__S2_L1_Test s = ss[c];
            s.arbiter(r);
            // The state fields go back to zero so the next round's actors start from the same
            // initial state as freshly built objects.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            // The result fields are cleared only after record, so the counter sees the values that
            // arbiter and the actors left.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }
    /**
     * Inner rather than static so it can read the runner's config, control and workerSync; it runs
     * actor1 on slot 0 of the affinity map and consumes slice 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test t;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over rounds until a round's sync says stopping. Each round sweeps every stride,
         * calling awaitCheckpoint after each stride, then arbitrates and counts slice 0. The final
         * round leaves its slice's states and results as they are, while earlier rounds reset
         * them.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            // Binding happens once, before the first round, on this worker's own thread.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);
            while (true) {
                // A local copy keeps the whole round on one sync object, even if another worker
                // stores a replacement in the field partway through.
                WorkerSync sync = workerSync;
                int lastStride = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // Grows by the worker count each stride, so every worker passes the same
                    // sequence 4, 8, 12, ... for strides 1, 2, 3.
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }
                // stopping is read from the sync captured at the start of the round, so all four
                // workers make the same choice and return in the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
                }
                // Only the worker whose tryStartUpdate succeeds builds the next sync, copying
                // control.stopping into it; every worker, winner or not, then calls postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on each index in [from, to), passing the matching result object for it to
         * write into.
         */
        private void evbelix_stride_actor1(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test   s;
            IIII_Result r;
              // The fields are copied into locals so the loop works from the same array references
              // throughout the stride.
              org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss = this.ss;
              IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                s  = ss[c];
                r  = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t  = null;
        }
    }

    /**
     * Same round structure as the first worker, but bound to affinity slot 1 and consuming slice
     * 1; its stride calls actor2, which takes no result.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test t;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * The round protocol must match the other workers step for step: the same checkpoint
         * sequence and the same stopping decision per round.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);
            while (true) {
                WorkerSync sync = workerSync;
                int lastStride = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Only the state objects are touched here, since actor2 takes no result argument.
         */
        private void evbelix_stride_actor2(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test   s;
              org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss = this.ss;
              IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                s  = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t  = null;
        }
    }

    /**
     * Same round structure as the first worker, bound to affinity slot 2 and consuming slice 2;
     * its stride calls actor3 with no result.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test t;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * The actor id 2 passed to both consume methods selects slice [2*totalSize/4,
         * 3*totalSize/4).
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[2]);
            while (true) {
                WorkerSync sync = workerSync;
                int lastStride = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on each state in [from, to); results are left to the actors that take one.
         */
        private void evbelix_stride_actor3(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test   s;
              org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss = this.ss;
              IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                s  = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t  = null;
        }
    }

    /**
     * Same round structure as the first worker, bound to affinity slot 3 and consuming the last
     * slice, which always ends at totalSize.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test t;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * With actor id 3, the slice ends at 4*totalSize/4, which equals totalSize, so any
         * remainder from the integer division falls into this slice or an earlier one, never
         * outside the array.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[3]);
            while (true) {
                WorkerSync sync = workerSync;
                int lastStride = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor4 on each index in [from, to) with the matching result object, as the first
         * worker does with actor1.
         */
        private void evbelix_stride_actor4(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test s;
            IIII_Result r;
              org.openjdk.evbelix.tests.seqcst.sync.L1_S1__S2__S2__S2_L1_Test[] ss = this.ss;
              IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                s  = ss[c];
                r  = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor4(r);
            }
        }

        /**
         * Clears the arrays and t once the run ends, so this thread object no longer keeps the
         * large state and result arrays reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t  = null;
        }
    }

}
