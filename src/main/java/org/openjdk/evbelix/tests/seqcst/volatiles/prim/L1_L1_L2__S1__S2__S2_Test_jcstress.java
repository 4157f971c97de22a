/*
 * Runs a four-actor concurrency test over L1_L1_L2__S1__S2__S2_Test objects and tallies the
 * IIIII_Result outcomes in Counter objects. sanityCheck first runs each actor once on one shared
 * instance. It then hands a TestResourceEstimator to the config so batch runs can be measured for
 * allocated bytes and elapsed time. internalRun allocates strideSize * strideCount test and result
 * pairs and starts four CounterThread actors. Each actor sweeps all pairs stride by stride,
 * waiting on checkpoints of the volatile workerSync, and after each round arbitrates and records
 * its own quarter of the pairs. A stop set through control.stopping reaches the actors only
 * through the next WorkerSync that gets built.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

/**
 * Runner over IIIII_Result; every phase below reads its settings from the inherited config field
 * set by this constructor.
 */
public final class L1_L1_L2__S1__S2__S2_Test_jcstress extends Runner<IIIII_Result> {
    public L1_L1_L2__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-shot API check before the resource check, so a throwable from any actor
     * surfaces before any batch is timed. Both checks record into the same result counter.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /*****************************************************************************
     **********     API Sanity checks                                   **********
     *****************************************************************************/

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * internalRun reads only test and result; evbelix_sanityCheck_API passes null for spare,
         * and purge clears it with the rest.
         */
        L1_L1_L2__S1__S2__S2_Test spare;
        L1_L1_L2__S1__S2__S2_Test test;
        IIIII_Result result;

        public EvbelixThread_APICheck_actor1(L1_L1_L2__S1__S2__S2_Test spare, L1_L1_L2__S1__S2__S2_Test test, IIIII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.spare = spare;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            // actor1 is the only actor method called with the result object; actor2 to actor4 take
            // no argument.
            test.actor1(result);
        }

        @Override
        public void purge() {
            // Called by evbelix_sanityCheck_API only after join and the throwable check, so the
            // thread is finished when its references are dropped.
            spare = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1_L2__S1__S2__S2_Test spare;
        L1_L1_L2__S1__S2__S2_Test test;
        IIIII_Result result;

        public EvbelixThread_APICheck_actor2(L1_L1_L2__S1__S2__S2_Test spare, L1_L1_L2__S1__S2__S2_Test test, IIIII_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.spare = spare;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            // No result is passed here, so this thread acts on the shared test instance alone, and
            // its result field is held but unread.
            test.actor2();
        }

        @Override
        public void purge() {
            spare = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1_L2__S1__S2__S2_Test spare;
        L1_L1_L2__S1__S2__S2_Test test;
        IIIII_Result result;

        public EvbelixThread_APICheck_actor3(L1_L1_L2__S1__S2__S2_Test spare, L1_L1_L2__S1__S2__S2_Test test, IIIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.spare = spare;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            spare = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1_L2__S1__S2__S2_Test spare;
        L1_L1_L2__S1__S2__S2_Test test;
        IIIII_Result result;

        public EvbelixThread_APICheck_actor4(L1_L1_L2__S1__S2__S2_Test spare, L1_L1_L2__S1__S2__S2_Test test, IIIII_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.spare = spare;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            spare = null;
            test = null;
            result = null;
        }
    }

    /**
     * Runs each actor exactly once, with all four threads racing on one fresh test and one result.
     * Threads are joined in order 1 to 4, and the first non-null throwable met in that order is
     * rethrown. A failure in actor1 is therefore reported even if actor3 also failed, and the
     * threads after it are then neither joined nor purged here. Only after all four finish does
     * arbiter fill in the result, which is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> result) throws Throwable {
        L1_L1_L2__S1__S2__S2_Test t = new L1_L1_L2__S1__S2__S2_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread threadActor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread threadActor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread threadActor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread threadActor4 = new EvbelixThread_APICheck_actor4(null, t, r);
        // All four are started before the first join so the actor calls can overlap.
        threadActor1.start();
        threadActor2.start();
        threadActor3.start();
        threadActor4.start();
        threadActor1.join();
        if (threadActor1.throwable() != null) throw threadActor1.throwable();
        threadActor1.purge();
        threadActor2.join();
        if (threadActor2.throwable() != null) throw threadActor2.throwable();
        threadActor2.purge();
        threadActor3.join();
        if (threadActor3.throwable() != null) throw threadActor3.throwable();
        threadActor3.purge();
        threadActor4.join();
        if (threadActor4.throwable() != null) throw threadActor4.throwable();
        threadActor4.purge();
        // arbiter runs after every join has returned, so it sees all four actors' writes to t and
        // r.
        t.arbiter(r);
        result.record(r, 1L);
    }

    /*****************************************************************************
     **********     Resource checks                                     **********
     *****************************************************************************/

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        /**
         * These arrays are shared with the other three resource threads, and each thread walks all
         * n entries rather than a slice.
         */
        L1_L1_L2__S1__S2__S2_Test[] tests;
        IIIII_Result[] results;
        int n;

        public EvbelixThread_ResourceCheck_actor1(L1_L1_L2__S1__S2__S2_Test[] tests, IIIII_Result[] results, int n) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.n = n;
        }

        @Override
        public long internalRun() {
            // The delta brackets only the loop, so the constructor, start and join are outside the
            // bytes this thread reports through result().
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, n);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(L1_L1_L2__S1__S2__S2_Test[] tests, IIIII_Result[] results, int n) {
            // n is the iterations value from runWith, which equals both array lengths there.
            for (int i = 0; i < n; i++) {
                tests[i].actor1(results[i]);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Same timing shape as the actor1 resource thread, but calls actor2, which needs no result,
     * across all n tests.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L1_L2__S1__S2__S2_Test[] tests;
        IIIII_Result[] results;
        int n;

        public EvbelixThread_ResourceCheck_actor2(L1_L1_L2__S1__S2__S2_Test[] tests, IIIII_Result[] results, int n) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.n = n;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, n);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(L1_L1_L2__S1__S2__S2_Test[] tests, IIIII_Result[] results, int n) {
            for (int i = 0; i < n; i++) {
                // results is carried for symmetry with actor1 but never read in this loop.
                tests[i].actor2();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Calls actor3 across all n tests with the same before and after allocation reading.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_L1_L2__S1__S2__S2_Test[] tests;
        IIIII_Result[] results;
        int n;

        public EvbelixThread_ResourceCheck_actor3(L1_L1_L2__S1__S2__S2_Test[] tests, IIIII_Result[] results, int n) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.n = n;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, n);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(L1_L1_L2__S1__S2__S2_Test[] tests, IIIII_Result[] results, int n) {
            for (int i = 0; i < n; i++) {
                tests[i].actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Calls actor4 across all n tests with the same before and after allocation reading.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_L1_L2__S1__S2__S2_Test[] tests;
        IIIII_Result[] results;
        int n;

        public EvbelixThread_ResourceCheck_actor4(L1_L1_L2__S1__S2__S2_Test[] tests, IIIII_Result[] results, int n) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.n = n;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, n);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(L1_L1_L2__S1__S2__S2_Test[] tests, IIIII_Result[] results, int n) {
            for (int i = 0; i < n; i++) {
                tests[i].actor4();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Lets the config time a batch of a given size. runWith pushes that many fresh instances
     * through all four actors, then arbitrates and records each into the counter passed to the
     * constructor.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> result;

        public TestResourceEstimator(Counter<IIIII_Result> result) {
            this.result = result;
        }

        @Override
        public void runWith(int iterations, long[] counters) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            // Every pair is built before any thread starts, so this allocation happens inside the
            // method-wide window and outside each thread's own loop delta.
            L1_L1_L2__S1__S2__S2_Test[] tests = new L1_L1_L2__S1__S2__S2_Test[iterations];
            IIIII_Result[] results = new IIIII_Result[iterations];
            for (int i = 0; i < iterations; i++) {
                L1_L1_L2__S1__S2__S2_Test t = new L1_L1_L2__S1__S2__S2_Test();
                IIIII_Result r = new IIIII_Result();
                tests[i] = t;
                results[i] = r;
            }
            LongThread threadActor1 = new EvbelixThread_ResourceCheck_actor1(tests, results, iterations);
            LongThread threadActor2 = new EvbelixThread_ResourceCheck_actor2(tests, results, iterations);
            LongThread threadActor3 = new EvbelixThread_ResourceCheck_actor3(tests, results, iterations);
            LongThread threadActor4 = new EvbelixThread_ResourceCheck_actor4(tests, results, iterations);
            threadActor1.start();
            threadActor2.start();
            threadActor3.start();
            threadActor4.start();
            // An InterruptedException during join skips both the result addition and the purge for
            // that thread, and the next join is still attempted.
            try {
                threadActor1.join();
                counters[0] += threadActor1.result();
                threadActor1.purge();
            } catch (InterruptedException e) {}
            try {
                threadActor2.join();
                counters[0] += threadActor2.result();
                threadActor2.purge();
            } catch (InterruptedException e) {}
            try {
                threadActor3.join();
                counters[0] += threadActor3.result();
                threadActor3.purge();
            } catch (InterruptedException e) {}
            try {
                threadActor4.join();
                counters[0] += threadActor4.result();
                threadActor4.purge();
            } catch (InterruptedException e) {}
            // Arbitration happens only after all joins, then every result is recorded with count
            // 1. With iterations of zero, both loops are empty and only the time and bytes of the
            // empty run are added.
            for (int i = 0; i < iterations; i++) {
                tests[i].arbiter(results[i]);
            }
            for (int i = 0; i < iterations; i++) {
                result.record(results[i], 1L);
            }
            // Elapsed time covers allocation, all four threads, arbitration and recording.
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            counters[0] += (endBytes - startBytes);
            counters[1] += (endTime - startTime);
        }
    }

    /**
     * The estimator writes into the same counter the API check used, so batches run during sizing
     * add to those tallies.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> result) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(result);
        config.adjustStrideCount(estimator);
    }

    /*****************************************************************************
     **********     Thread definitions                                  **********
     *****************************************************************************/

    volatile WorkerSync workerSync;

    /**
     * Sets up one shared set of pairs and a first WorkerSync, starts the four actors, waits
     * config.time milliseconds and then raises control.stopping. It returns the thread list
     * without joining, so the actors may still be running when it returns.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // int product; each actor recomputes the same value, and the slice math later multiplies
        // it by up to 4.
        int cnt = config.strideSize * config.strideCount;
        L1_L1_L2__S1__S2__S2_Test[] tests = new L1_L1_L2__S1__S2__S2_Test[cnt];
        IIIII_Result[] results = new IIIII_Result[cnt];
        for (int i = 0; i < cnt; i++) {
            tests[i] = new L1_L1_L2__S1__S2__S2_Test();
            results[i] = new IIIII_Result();
        }
        // The first sync is built with stopping false, so at least one full round that ends in
        // evbelix_consume_reinit always runs before any actor can leave.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // control.stopping feeds the stopping flag of each replacement WorkerSync, so it must read
        // false before the actors start.
        control.stopping = false;
        // Any exception from tryBind is ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        ArrayList<CounterThread<IIIII_Result>> list = new ArrayList<>(4);
        // sample is null for all four actors; they pass it on, and neither consume method reads
        // it.
        list.add(new EvbelixThread_actor1( tests, results, null));
        list.add(new EvbelixThread_actor2( tests, results, null));
        list.add(new EvbelixThread_actor3( tests, results, null));
        list.add(new EvbelixThread_actor4( tests, results, null));
        for (CounterThread<IIIII_Result> th : list) {
            th.start();
        }
        // With time zero or less there is no sleep, and stopping is raised right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // Setting this interrupts nothing. The round in progress completes and its
        // evbelix_consume_reinit runs, then the tryStartUpdate winner builds the next sync with
        // stopping true. That next round runs every stride before the actors break out.
        control.stopping = true;
        return list;
    }

    /**
     * Final drain, run once an actor leaves its loop. It reads the same slice as
     * evbelix_consume_reinit but leaves the fields as they are, because no round follows. The
     * slice bounds split cnt into four parts that do not overlap and have no gaps. For cnt = 10
     * the parts are 0..2, 2..5, 5..7 and 7..10 (end exclusive). The products stay in int range
     * only while 4 * cnt fits in an int.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> result, L1_L1_L2__S1__S2__S2_Test[] tests, IIIII_Result[] results, L1_L1_L2__S1__S2__S2_Test sample, int cnt, int idx) {
        // Consume this actor's share of the last round's results
        int before = idx * cnt / 4;
        int after = (idx + 1) * cnt / 4;
        for (int i = before; i < after; i++) {
            IIIII_Result r = results[i];
            L1_L1_L2__S1__S2__S2_Test t = tests[i];
            t.arbiter(r);
            result.record(r, 1L);
        }
    }

    /**
     * Same slice bounds as evbelix_ni_consume_final. For each pair, arbiter runs first so the
     * recorded result includes its writes. Then x1 and x2 go back to 0, and after record, r1 to r5
     * are zeroed, so the next round starts every pair from zero. Because each actor resets only
     * its own slice, the four calls together reset all cnt pairs exactly once.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> result, L1_L1_L2__S1__S2__S2_Test[] tests, IIIII_Result[] results, L1_L1_L2__S1__S2__S2_Test sample, int cnt, int idx) {
        // Consume this actor's share of the results, then reset state for the next round
        int before = idx * cnt / 4;
        int after = (idx + 1) * cnt / 4;
        for (int i = before; i < after; i++) {
            IIIII_Result r = results[i];
            L1_L1_L2__S1__S2__S2_Test t = tests[i];
            t.arbiter(r);
            t.x1 = 0;
            t.x2 = 0;
            result.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Inner, non-static class, so it reads config, control and workerSync of the enclosing runner.
     * It runs as actor index 0, binding to localAffinityMap[0] and consuming slice 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L1_L2__S1__S2__S2_Test[] tests;
        IIIII_Result[] results;
        L1_L1_L2__S1__S2__S2_Test sample;

        public EvbelixThread_actor1(L1_L1_L2__S1__S2__S2_Test[] tests, IIIII_Result[] results, L1_L1_L2__S1__S2__S2_Test sample) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.sample = sample;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            // Recomputed here from config; it matches the cnt internalRun used to size the arrays.
            int cnt = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            // One round per pass. The actor runs every stride, then drains its slice, then waits
            // for the next round. It leaves only when the round's sync was created with stopping
            // set. The remaining slice is then drained once by evbelix_ni_consume_final.
            while (true) {
                // Snapshot of the volatile field for this round. All checkpoints, the stopping
                // test and the update use this one object even if another actor publishes a
                // replacement mid-round.
                WorkerSync sync = workerSync;
                int checkpointStart = 0;
                // Strides cover c up to c + strideSize exclusive, and since cnt is strideSize *
                // strideCount the last one ends exactly at cnt. After stride k (counted from 0)
                // the checkpoint target is 4 * (k + 1), one step per actor. With strideCount 3,
                // for example, the targets are 4, 8 and 12.
                for (int c = 0; c < cnt; c += strideSize) {
                    evbelix_stride_actor1(c, strideSize + c);
                    checkpointStart += 4;
                    sync.awaitCheckpoint(checkpointStart);
                }
                // Tested only after the strides, so even the stopping round runs every actor over
                // every pair. Its results are then left for evbelix_ni_consume_final, which does
                // not reset them.
                if (sync.stopping) break;
                evbelix_consume_reinit(result, tests, results, sample, cnt, 0);
                // Only the actor whose tryStartUpdate returns true publishes the next WorkerSync,
                // built from control.stopping as read at this moment; the others go straight to
                // postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every actor calls this, winner or not, after finishing its own
                // evbelix_consume_reinit.
                sync.postUpdate();
            }
            // Drains slice 0 of the stopping round, the one round whose results
            // evbelix_consume_reinit did not handle.
            evbelix_ni_consume_final(result, tests, results, sample, cnt, 0);
            return result;
        }

        /**
         * Runs actor1 on each index from iStart up to iEnd exclusive, passing that pair's own
         * result. The arrays are read into locals once before the loop.
         */
        private void evbelix_stride_actor1(int iStart, int iEnd) {
            L1_L1_L2__S1__S2__S2_Test[] tests = this.tests;
            IIIII_Result[] results = this.results;

            for (int i = iStart; i < iEnd; i++) {
                L1_L1_L2__S1__S2__S2_Test t = tests[i];
                IIIII_Result r = results[i];
                int trap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            sample = null;
        }
    }

    /**
     * Same round structure as EvbelixThread_actor1, with index 1: affinity slot 1 and slice 1. Its
     * stride calls actor2 without a result, yet it still arbitrates, records and resets slice 1 of
     * the shared arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L1_L2__S1__S2__S2_Test[] tests;
        IIIII_Result[] results;
        L1_L1_L2__S1__S2__S2_Test sample;

        public EvbelixThread_actor2(L1_L1_L2__S1__S2__S2_Test[] tests, IIIII_Result[] results, L1_L1_L2__S1__S2__S2_Test sample) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.sample = sample;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int cnt = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpointStart = 0;
                for (int c = 0; c < cnt; c += strideSize) {
                    evbelix_stride_actor2(c, strideSize + c);
                    checkpointStart += 4;
                    sync.awaitCheckpoint(checkpointStart);
                }
                if (sync.stopping) break;
                // Index 1 gives the slice from cnt / 4 up to 2 * cnt / 4; for cnt = 8 that is
                // indexes 2 and 3.
                evbelix_consume_reinit(result, tests, results, sample, cnt, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(result, tests, results, sample, cnt, 1);
            return result;
        }

        private void evbelix_stride_actor2(int iStart, int iEnd) {
            L1_L1_L2__S1__S2__S2_Test[] tests = this.tests;
            IIIII_Result[] results = this.results;

            for (int i = iStart; i < iEnd; i++) {
                L1_L1_L2__S1__S2__S2_Test t = tests[i];
                t.actor2();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            sample = null;
        }
    }

    /**
     * Same round structure with index 2: affinity slot 2, slice 2, and a stride that calls actor3
     * without a result.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L1_L2__S1__S2__S2_Test[] tests;
        IIIII_Result[] results;
        L1_L1_L2__S1__S2__S2_Test sample;

        public EvbelixThread_actor3(L1_L1_L2__S1__S2__S2_Test[] tests, IIIII_Result[] results, L1_L1_L2__S1__S2__S2_Test sample) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.sample = sample;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int cnt = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpointStart = 0;
                for (int c = 0; c < cnt; c += strideSize) {
                    evbelix_stride_actor3(c, strideSize + c);
                    checkpointStart += 4;
                    sync.awaitCheckpoint(checkpointStart);
                }
                if (sync.stopping) break;
                // Index 2 gives the slice from 2 * cnt / 4 up to 3 * cnt / 4; for cnt = 8 that is
                // indexes 4 and 5.
                evbelix_consume_reinit(result, tests, results, sample, cnt, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(result, tests, results, sample, cnt, 2);
            return result;
        }

        private void evbelix_stride_actor3(int iStart, int iEnd) {
            L1_L1_L2__S1__S2__S2_Test[] tests = this.tests;
            IIIII_Result[] results = this.results;

            for (int i = iStart; i < iEnd; i++) {
                L1_L1_L2__S1__S2__S2_Test t = tests[i];
                t.actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            sample = null;
        }
    }

    /**
     * Same round structure with index 3: affinity slot 3, slice 3, and a stride that calls actor4
     * without a result.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L1_L2__S1__S2__S2_Test[] tests;
        IIIII_Result[] results;
        L1_L1_L2__S1__S2__S2_Test sample;

        public EvbelixThread_actor4(L1_L1_L2__S1__S2__S2_Test[] tests, IIIII_Result[] results, L1_L1_L2__S1__S2__S2_Test sample) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.sample = sample;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int cnt = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpointStart = 0;
                for (int c = 0; c < cnt; c += strideSize) {
                    evbelix_stride_actor4(c, strideSize + c);
                    checkpointStart += 4;
                    sync.awaitCheckpoint(checkpointStart);
                }
                if (sync.stopping) break;
                // Index 3 makes the slice end at (3 + 1) * cnt / 4, which is exactly cnt. For cnt
                // = 10 it takes the three indexes 7, 8 and 9.
                evbelix_consume_reinit(result, tests, results, sample, cnt, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Final drain of slice 3, which ends at cnt, so the four final drains together cover
            // every pair of the stopping round.
            evbelix_ni_consume_final(result, tests, results, sample, cnt, 3);
            return result;
        }

        private void evbelix_stride_actor4(int iStart, int iEnd) {
            L1_L1_L2__S1__S2__S2_Test[] tests = this.tests;
            IIIII_Result[] results = this.results;

            for (int i = iStart; i < iEnd; i++) {
                L1_L1_L2__S1__S2__S2_Test t = tests[i];
                t.actor4();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            sample = null;
        }
    }
}
