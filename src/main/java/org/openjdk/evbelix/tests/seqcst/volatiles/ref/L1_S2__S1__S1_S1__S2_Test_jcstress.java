/*
 * Runs a four-actor concurrency test over L1_S2__S1__S1_S1__S2_Test instances and tallies the
 * LLL_Result outcomes into Counters. A sanity pass comes first: it runs each actor once on one
 * shared instance, then times and sizes a single stride through TestResourceEstimator so the
 * config can adjust its stride count. The main run allocates strideSize * strideCount
 * instance/result pairs shared by all four worker threads, starts the workers, sleeps for
 * config.time milliseconds and then raises control.stopping. Each worker walks every pair stride
 * by stride and waits at a WorkerSync checkpoint after each stride. At the end of a round, each
 * worker judges and records its own quarter of the pairs, and one worker installs a fresh
 * WorkerSync for the next round through the volatile workerSync field.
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

/**
 * Runner specialised to LLL_Result; every worker and check below drives the same four actor
 * methods plus arbiter on L1_S2__S1__S1_S1__S2_Test objects.
 */
public final class L1_S2__S1__S1_S1__S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Replaced between rounds by whichever worker wins tryStartUpdate; volatile so the other
     * workers see the new object when they start their next round.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S1_S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an actor failure in the API check is thrown
     * out of here before any stride estimation happens.
     */
    @Override
    public void sanityCheck(Counter<LLL_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Calls actor1 once on the shared instance, handing it the shared result it writes into; the
     * other three API-check threads follow the same shape but call actors that take no result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S1_S1__S2_Test t;
        L1_S2__S1__S1_S1__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1_S1__S2_Test t, L1_S2__S1__S1_S1__S2_Test s, LLL_Result r) {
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
         * Drops the references so the instance and result can be collected once the thread has
         * been joined.
         */
        @Override
        public void purge() {
            t = null; s = null;  r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S1_S1__S2_Test t;
        L1_S2__S1__S1_S1__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1_S1__S2_Test t, L1_S2__S1__S1_S1__S2_Test s, LLL_Result r) {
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
            t = null; s = null;  r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S1_S1__S2_Test t;
        L1_S2__S1__S1_S1__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1_S1__S2_Test t, L1_S2__S1__S1_S1__S2_Test s, LLL_Result r) {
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
            t = null; s = null;  r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1__S1_S1__S2_Test t;
        L1_S2__S1__S1_S1__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S1_S1__S2_Test t, L1_S2__S1__S1_S1__S2_Test s, LLL_Result r) {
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
            t = null; s = null;  r = null;
        }
    }

    /**
     * Smoke test of the actor API: one instance and one result are shared by four threads, and the
     * single judged outcome is recorded with count 1 into the caller's counter.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> result) throws Throwable {
        L1_S2__S1__S1_S1__S2_Test s = new L1_S2__S1__S1_S1__S2_Test();
        LLL_Result r = new LLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join, so the actors can overlap instead of
        // running one after another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins run in actor order; if an earlier thread failed, its throwable is rethrown before
        // the later threads are joined or purged.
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

        // arbiter runs only after all four threads have finished, so it sees the final state every
        // actor left behind.
        s.arbiter(r);
        result.record(r, 1);
    }


    /**
     * Runs actor1 over every pair in array order with no synchronisation with the other actors,
     * and reports the allocation measured around that loop as its cost.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S1_S1__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1_S1__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            // The value returned is the difference between two getAllocatedBytes readings taken
            // around the loop, so it excludes thread setup.
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long end = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        /**
         * size is the strideSize handed over by runWith, which is also the length of both arrays.
         */
        private void evbelix_check_actor1(L1_S2__S1__S1_S1__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2__S1__S1_S1__S2_Test t = ss[c];
                LLL_Result r = rs[c];

                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement as the actor1 variant, but actor2 takes no result, so rs is held only to be
     * released in purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S1_S1__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1_S1__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long end = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor2(L1_S2__S1__S1_S1__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2__S1__S1_S1__S2_Test t = ss[c];

                t.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement loop as the other resource-check threads, calling actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S1_S1__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1_S1__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long end = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor3(L1_S2__S1__S1_S1__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2__S1__S1_S1__S2_Test t = ss[c];

                t.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement loop as the other resource-check threads, calling actor4 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S1_S1__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1_S1__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long end = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor4(L1_S2__S1__S1_S1__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2__S1__S1_S1__S2_Test t = ss[c];

                t.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Estimates the cost of one stride by running strideSize fresh pairs through all four actors,
     * then judging and recording them; runWith adds bytes to costs[0] and nanoseconds to costs[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> result;

        public TestResourceEstimator(Counter<LLL_Result> result) {
            this.result = result;
        }

        @Override
        public void runWith(int strideSize, long[] costs) {
            // Both clocks start before the arrays are built, so allocation and time spent on setup
            // are part of the measured cost.
            long start = System.nanoTime();
            long startFoot = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            L1_S2__S1__S1_S1__S2_Test[] ss = new L1_S2__S1__S1_S1__S2_Test[strideSize];
            LLL_Result[] rs = new LLL_Result[strideSize];
            for (int c = 0; c < strideSize; c++) {
                L1_S2__S1__S1_S1__S2_Test s = new L1_S2__S1__S1_S1__S2_Test();
                LLL_Result r = new LLL_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideSize);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideSize);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strideSize);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strideSize);

            // The four threads start together with no barrier, so each one races through all
            // strideSize instances on its own.
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            try {
                t1.join();
                // costs[0] gains each worker's reported allocation here, and the span measured on
                // this thread from startFoot is added to it at the end as well.
                costs[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                costs[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                costs[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            try {
                t4.join();
                costs[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {}

            // Judging waits until every join has returned, so each arbiter call sees all four
            // actors' effects on its pair.
            for (int c = 0; c < strideSize; c++) {
                ss[c].arbiter(rs[c]);
            }

            // One record per pair with count 1; for example, strideSize 100 adds 100 observations
            // to the shared counter.
            for (int c = 0; c < strideSize; c++) {
                result.record(rs[c], 1);
            }

            // The end readings come after arbiter and record, so judging and counting are included
            // in both costs.
            long end = System.nanoTime();
            long endFoot = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            costs[0] += endFoot - startFoot;
            costs[1] += end - start;
        }
    }

    /**
     * adjustStrideCount drives the estimator through runWith; any outcomes recorded during
     * estimation go into the same counter that was passed to sanityCheck.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> result) throws Throwable {
        ResourceEstimator e = new TestResourceEstimator(result);
        config.adjustStrideCount(e);
    }

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // Total pairs shared by all workers; for example, strideSize 64 and strideCount 4 give 256
        // pairs, and each worker walks all 256 in four strides of 64.
        int strides = config.strideSize * config.strideCount;

        L1_S2__S1__S1_S1__S2_Test[] ss = new L1_S2__S1__S1_S1__S2_Test[strides];
        LLL_Result[] rs = new LLL_Result[strides];

        for (int c = 0; c < strides; c++) {
            ss[c] = new L1_S2__S1__S1_S1__S2_Test();
            rs[c] = new LLL_Result();
        }

        // The count 4 matches the number of worker threads; the first round's sync gets false for
        // stopping, and later rounds take control.stopping instead.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, so a value left from an earlier run cannot end the first
        // round's successor early.
        control.stopping = false;

        // Binding is best effort: any exception from tryBind is swallowed and the run continues
        // unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                
            }
        }

        // The list order matches the actor index that each worker uses for its affinity slot and
        // its consumption quarter.
        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<CounterThread<LLL_Result>>(4);

        // Every worker gets the same two arrays; the s argument is null.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread thread : threads) {
            thread.start();
        }

        // With time zero or negative there is no sleep, and stopping is raised straight after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }

        // Workers notice this only when a new WorkerSync is built from control.stopping at the end
        // of a round, so rounds already in progress run to completion.
        control.stopping = true;

        // The threads are returned while still running; collecting their counters is left to the
        // caller.
        return threads;
    }


    
    /**
     * Final consumption for worker t: judges and records pairs in its quarter without resetting
     * them, because no further round follows.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> result,
                                                 L1_S2__S1__S1_S1__S2_Test[] ss,
                                                 LLL_Result[] rs,
                                                 L1_S2__S1__S1_S1__S2_Test s,
                                                 int strides,
                                                 int t)
    {
        // Integer division splits the range with no gaps or overlap; for example, with strides 10
        // the quarters are [0,2), [2,5), [5,7) and [7,10).
        int from = strides * t / 4;
        int to = strides * (t+1) / 4;
        for (int c = from; c < to; c++) {
            LLL_Result r = rs[c];
            L1_S2__S1__S1_S1__S2_Test t0 = ss[c];
            t0.arbiter(r);
            result.record(r, 1);
        }
    }


    
    /**
     * End-of-round consumption that also clears each pair in the worker's quarter, so the next
     * round's actors start from null fields.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> result,
                                                 L1_S2__S1__S1_S1__S2_Test[] ss,
                                                 LLL_Result[] rs,
                                                 L1_S2__S1__S1_S1__S2_Test s,
                                                 int strides,
                                                 int t)
    {
        // Same quarter split as evbelix_ni_consume_final, so the four actors consume and reset
        // disjoint slices in parallel.
        int from = strides * t / 4;
        int to = strides * (t+1) / 4;
        for (int c = from; c < to; c++) {
            LLL_Result r = rs[c];
            L1_S2__S1__S1_S1__S2_Test t0 = ss[c];
            t0.arbiter(r);
            // Clearing the instance fields has to follow arbiter, which reads the state the actors
            // left.
            t0.x1 = null;
            t0.x2 = null;
            result.record(r, 1);
            // The result fields are cleared only after record has been given r, so this round's
            // outcome is counted before it is wiped.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }

    

    /**
     * Inner worker for actor1: it uses the outer config, control and workerSync, and returns its
     * own Counter holding outcomes from quarter 0 across all rounds.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result>{
        L1_S2__S1__S1_S1__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S1_S1__S2_Test s;

        public EvbelixThread_actor1(L1_S2__S1__S1_S1__S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1_S1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLL_Result> evbelix_iteration_actor1() {
            final int totalStrides = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<LLL_Result> result = new Counter<LLL_Result>();

            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to actor1; the other workers use slots 1 to
                // 3.
                AffinitySupport.bind(config.localAffinityMap[0]); // main + "0" thread
            }
            while (true) {
                // The volatile field is read once per round, so every checkpoint, the stopping
                // test and postUpdate all use the same object even if another worker replaces the
                // field in the meantime.
                final WorkerSync sync = workerSync;
                // main loop
                int checkpoint = 0;
                // After stride k the checkpoint value is 4 * k; for example, with 256 pairs and
                // strides of 64 the values passed are 4, 8, 12 and 16, the same sequence in every
                // worker.
                for (int c = 0; c < totalStrides; c+= strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // sync up, then consume the results in bulk
                
                if (sync.stopping) {
                    // A stopping round ends the loop after this worker's quarter is judged and
                    // recorded, and the counter is returned.
                    evbelix_ni_consume_final(result, ss, rs, null, totalStrides, 0);
                    break;
                }
                // Otherwise the quarter is judged, recorded and reset, ready for the next pass
                // over the same arrays.
                evbelix_consume_reinit(result, ss, rs, null, totalStrides, 0);
                // When tryStartUpdate returns true, this worker builds the next round's sync,
                // taking its stopping flag from control.stopping.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, whether or not it won the update, before it reads
                // workerSync again for the next round.
                sync.postUpdate();
            }
            return result;
        }

        /**
         * Only actor1 receives the result object; the stride methods of the other workers call
         * their actor on the instance alone.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S2__S1__S1_S1__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1__S1_S1__S2_Test s0 = ss[c];
                LLL_Result r = rs[c];
                int t = r.evbelix_trap;
                s0.actor1(r);
            }
        }

        /**
         * Drops the array references once the runner is done with this thread.
         */
        @Override
        public void purge() {
            s = null;
            ss = null;
            rs = null;
        }
    }

    /**
     * Worker for actor2, identical to the actor1 worker except for affinity slot 1, consumption
     * quarter 1 and an actor call that takes no result.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result>{
        L1_S2__S1__S1_S1__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S1_S1__S2_Test s;

        public EvbelixThread_actor2(L1_S2__S1__S1_S1__S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1_S1__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            final int totalStrides = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<LLL_Result> result = new Counter<LLL_Result>();

            if (config.localAffinity) {
                // Slot 1 of the affinity map belongs to actor2.
                AffinitySupport.bind(config.localAffinityMap[1]); // main + "1" thread
            }
            while (true) {
                final WorkerSync sync = workerSync;
                // main loop
                int checkpoint = 0;
                for (int c = 0; c < totalStrides; c+= strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // sync up, then consume the results in bulk
                
                if (sync.stopping) {
                    // Quarter 1 of the pairs is consumed by this worker on the stopping round.
                    evbelix_ni_consume_final(result, ss, rs, null, totalStrides, 1);
                    break;
                }
                evbelix_consume_reinit(result, ss, rs, null, totalStrides, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return result;
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_S2__S1__S1_S1__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1__S1_S1__S2_Test s0 = ss[c];
                s0.actor2();
            }
        }

        @Override
        public void purge() {
            s = null;
            ss = null;
            rs = null;
        }
    }

    /**
     * Worker for actor3, differing from the others only in affinity slot 2, consumption quarter 2
     * and the actor it calls.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result>{
        L1_S2__S1__S1_S1__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S1_S1__S2_Test s;

        public EvbelixThread_actor3(L1_S2__S1__S1_S1__S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1_S1__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
            final int totalStrides = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<LLL_Result> result = new Counter<LLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]); // main + "2" thread
            }
            while (true) {
                final WorkerSync sync = workerSync;
                // main loop
                int checkpoint = 0;
                for (int c = 0; c < totalStrides; c+= strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // sync up, then consume the results in bulk
                
                if (sync.stopping) {
                    // Quarter 2 of the pairs is consumed by this worker on the stopping round.
                    evbelix_ni_consume_final(result, ss, rs, null, totalStrides, 2);
                    break;
                }
                evbelix_consume_reinit(result, ss, rs, null, totalStrides, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return result;
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_S2__S1__S1_S1__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1__S1_S1__S2_Test s0 = ss[c];
                s0.actor3();
            }
        }

        @Override
        public void purge() {
            s = null;
            ss = null;
            rs = null;
        }
    }

    /**
     * Worker for actor4, differing from the others only in affinity slot 3, consumption quarter 3
     * and the actor it calls.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result>{
        L1_S2__S1__S1_S1__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S1_S1__S2_Test s;

        public EvbelixThread_actor4(L1_S2__S1__S1_S1__S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1_S1__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4() {
            final int totalStrides = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<LLL_Result> result = new Counter<LLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]); // main + "3" thread
            }
            while (true) {
                final WorkerSync sync = workerSync;
                // main loop
                int checkpoint = 0;
                for (int c = 0; c < totalStrides; c+= strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // sync up, then consume the results in bulk
                
                if (sync.stopping) {
                    // Quarter 3 ends at strides * 4 / 4, so the last pair is always covered by
                    // this worker.
                    evbelix_ni_consume_final(result, ss, rs, null, totalStrides, 3);
                    break;
                }
                evbelix_consume_reinit(result, ss, rs, null, totalStrides, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return result;
        }

        private void evbelix_stride_actor4(int from, int to) {
            L1_S2__S1__S1_S1__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1__S1_S1__S2_Test s0 = ss[c];
                s0.actor4();
            }
        }

        @Override
        public void purge() {
            s = null;
            ss = null;
            rs = null;
        }
    }

}
