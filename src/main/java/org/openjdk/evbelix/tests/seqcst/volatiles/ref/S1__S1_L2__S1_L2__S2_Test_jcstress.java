/*
 * Runs a four-actor concurrency test on S1__S1_L2__S1_L2__S2_Test instances and tallies their
 * LLLL_Result outcomes in counters. sanityCheck first runs each actor once on a single instance,
 * then passes a resource estimator to the config so it can time a trial batch and measure its
 * allocation. internalRun builds matched arrays of test and result objects, starts four worker
 * threads that each sweep the whole array stride by stride, sleeps for the configured time, then
 * sets control.stopping. Workers share the volatile workerSync and meet at checkpoints after each
 * stride. After each sweep every worker judges and records its own quarter of the results, and a
 * worker whose tryStartUpdate succeeds installs a fresh WorkerSync that carries the current stop
 * flag into the next round.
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

/**
 * Runner bound to LLLL_Result; the inner worker classes read this instance's config, control and
 * workerSync, which is why those workers are non-static.
 */
public final class S1__S1_L2__S1_L2__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Volatile so a WorkerSync installed by one worker is seen by the others when they read it at
     * the start of their next round.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L2__S1_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Thread used only by the API check: runs actor1 once on the shared instance s; the result r
     * is held but not passed, because actor1 takes no argument.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2__S1_L2__S2_Test t;
        S1__S1_L2__S1_L2__S2_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor1(S1__S1_L2__S1_L2__S2_Test t, S1__S1_L2__S1_L2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            // Dropping the references lets the test object and result be collected once the check
            // is done with the thread.
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same as the actor1 check thread, but actor2 is handed the shared result so it can write into
     * it.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2__S1_L2__S2_Test t;
        S1__S1_L2__S1_L2__S2_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor2(S1__S1_L2__S1_L2__S2_Test t, S1__S1_L2__S1_L2__S2_Test s, LLLL_Result r) {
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
    /**
     * Runs actor3 once on the shared instance, writing into the shared result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2__S1_L2__S2_Test t;
        S1__S1_L2__S1_L2__S2_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor3(S1__S1_L2__S1_L2__S2_Test t, S1__S1_L2__S1_L2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor3(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Runs actor4 once on the shared instance; like actor1 it takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L2__S1_L2__S2_Test t;
        S1__S1_L2__S1_L2__S2_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor4(S1__S1_L2__S1_L2__S2_Test t, S1__S1_L2__S1_L2__S2_Test s, LLLL_Result r) {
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
     * Runs the four actors concurrently, once each, on one test object and one result, then joins
     * them in actor order. The first joined thread that reports a throwable has it rethrown, which
     * ends the check before later threads are joined or purged. Only after all four joins does
     * arbiter run and the single result get recorded with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        S1__S1_L2__S1_L2__S2_Test s = new S1__S1_L2__S1_L2__S2_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four are started before any join so the actors can overlap rather than run one after
        // another.
        t1.start(); t2.start(); t3.start(); t4.start();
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
        // Runs after every join, so under Java's join semantics arbiter sees all writes the actors
        // made.
        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size test objects and returns the difference between two
     * AllocProfileSupport.getAllocatedBytes readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs,  int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMemory = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // A zero here means the allocation count did not change while the actor loop ran.
            return AllocProfileSupport.getAllocatedBytes() - startMemory;
        }

        private void evbelix_check_actor1(S1__S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }
    /**
     * Runs actor2 on each test object with the result at the same index, so instance i always
     * writes into result i.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs,  int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMemory = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMemory;
        }

        private void evbelix_check_actor2(S1__S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // Index pairing between ss and rs is what lets the arbiter later judge each
                // instance against its own result.
                ss[i].actor2(rs[i]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }
    /**
     * Same as the actor2 resource thread but for actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs,  int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMemory = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMemory;
        }

        private void evbelix_check_actor3(S1__S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3(rs[i]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }
    /**
     * Runs actor4 on each test object; the result array is held but not used by the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L2__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs,  int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMemory = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMemory;
        }

        private void evbelix_check_actor4(S1__S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Trial runner the config uses to size strides: each runWith call builds a batch, runs all
     * four actors over it, judges and records the results, and reports cost.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        /**
         * Results of trial batches are recorded here, the same counter the sanity check writes to.
         */
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to results rather than overwriting them, so repeated calls accumulate: results[0]
         * gathers allocated bytes and results[1] elapsed nanoseconds. Example: two calls taking 3
         * ms and 5 ms leave about 8,000,000 added to results[1].
         */
        @Override
        public void runWith(int size, long[] results) {
            // Record time.
            long ts0 = System.nanoTime();

            // Record allocated bytes.
            long startMemory = AllocProfileSupport.getAllocatedBytes();

            // size fresh pairs per call, so one trial never reuses state left by another.
            S1__S1_L2__S1_L2__S2_Test[] ss = new S1__S1_L2__S1_L2__S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];

            // Instance test objects.
            for (int c = 0; c < size; c++) {
                S1__S1_L2__S1_L2__S2_Test s = new S1__S1_L2__S1_L2__S2_Test();
                rs[c] = new LLLL_Result();
                ss[c] = s;
            }

            // Each thread sweeps the full batch with its own actor, so every test object is
            // touched by all four actors in parallel.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start(); t2.start(); t3.start(); t4.start();

            // If a join is interrupted, that thread's allocation figure and purge are skipped and
            // the method moves on to the next thread.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) { }

            // Consume results before gauging for heap space.
            for (int c = 0; c < size; c++) {
                // Arbiter runs only after all four joins, so it sees every actor's writes before
                // judging.
                ss[c].arbiter(rs[c]);
            }

            // Record results with the counter.
            for (int c = 0; c < size; c++) {
                // Each result is counted once with weight 1, so a batch of size n adds n records.
                counter.record(rs[c], 1L);
            }

            long ts1 = System.nanoTime();
            long endMemory = AllocProfileSupport.getAllocatedBytes();
            // results[0] therefore holds the per-thread figures from the actor threads plus this
            // thread's own start-to-end difference.
            results[0] += (endMemory - startMemory);
            results[1] += (ts1 - ts0);
        }
    }

    /**
     * Sizing happens inside config.adjustStrideCount, which is given the estimator so it can call
     * runWith with sizes of its choosing.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }


    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Example: strideSize 4 and strideCount 3 give 12 test/result pairs, swept in three
        // strides of four.
        int size = config.strideSize * config.strideCount;
        S1__S1_L2__S1_L2__S2_Test[] ss = new S1__S1_L2__S1_L2__S2_Test[size];
        LLLL_Result[] rs = new LLLL_Result[size];

        for (int c = 0; c < size; c++) {
            ss[c] = new S1__S1_L2__S1_L2__S2_Test();
            rs[c] = new LLLL_Result();
        }
        // The 4 matches the number of worker threads that meet at its checkpoints; this first
        // instance is created not stopping.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start so any replacement WorkerSync built during the timed
        // window carries false.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Try our best to bind locally to avoid scheduler interference.
                // If this fails because of access errors, then that's fine,
                // we are running without pinning.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // All errors are ignored.
            }
        }
        ArrayList<CounterThread<LLLL_Result>> workers = new ArrayList<>(4);
        // All four workers share the same two arrays, each applying its own actor to every index.
        workers.add(new EvbelixThread_actor1(ss, rs, null));
        workers.add(new EvbelixThread_actor2(ss, rs, null));
        workers.add(new EvbelixThread_actor3(ss, rs, null));
        workers.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLLL_Result> t : workers) {
            t.start();
        }
        // With time at zero or below there is no sleep and stopping is set at once. The first
        // WorkerSync was still built not stopping, so workers finish their first sweep and reinit
        // before a replacement built after this point can carry the stop.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers never read this directly; it reaches them only when a new WorkerSync is built
        // from it.
        control.stopping = true;
        return workers;
    }


    /**
     * Judges and records one worker's quarter of the results without clearing them, since it runs
     * only on the last round. The range is threadId*size/4 up to (threadId+1)*size/4 with integer
     * division; for size 10 the four workers get 0–2, 2–5, 5–7 and 7–10, which together cover
     * every index once.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> consumer, S1__S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs, S1__S1_L2__S1_L2__S2_Test s, int size, int threadId) {
        // Evaluated as (threadId * size) / 4, which keeps uneven sizes covered; for threadId 3 and
        // size 10 this gives 30/4 = 7.
        int start = (threadId * size/4);
        int stop = ((threadId + 1) * size/4);
        for (int c = start; c < stop; c++) {
            // Read once and reused, so arbiter and the counter see the same result object.
            LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            consumer.record(r, 1L);
        }
    }
    /**
     * Judges and records one worker's quarter, using the same split as the final pass, then clears
     * the test object's x1 and x2 and the result's r1 to r4 so the next sweep starts from null
     * state.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> consumer, S1__S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs, S1__S1_L2__S1_L2__S2_Test s, int size, int threadId) {
        int start = (threadId * size/4);
        int stop = ((threadId + 1) * size/4);
        for (int c = start; c < stop; c++) {
            LLLL_Result r = rs[c];
            S1__S1_L2__S1_L2__S2_Test s1 = ss[c];
            // Arbiter must run before x1 and x2 are cleared, since the judgement has to see the
            // state the actors left.
            s1.arbiter(r);

            // un-scope the shared variables
            s1.x1 = null;
            s1.x2 = null;

            // Recording happens before the result fields are reset, so the counter receives this
            // round's values rather than nulls.
            consumer.record(r, 1L);

            // reset old result state
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }




    /**
     * Worker for actor1; its consumer counter collects the results of quarter 0 across all rounds
     * and is returned when the run stops.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        S1__S1_L2__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L2__S1_L2__S2_Test test;

        public EvbelixThread_actor1(S1__S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs, S1__S1_L2__S1_L2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }



        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over rounds: each round sweeps every stride with actor1, waiting at a checkpoint
         * after each, then either finishes or reinitialises its quarter and joins the WorkerSync
         * handover.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            // Same total as internalRun's array size, so the sweep covers the whole array.
            int stopIdx = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> consumer = new Counter<>();
            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to actor1; the other workers use slots 1 to
                // 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // Read once per round so the whole round uses one WorkerSync even if another
                // worker swaps in a new one.
                WorkerSync s = workerSync;
                int cycle = 0;
                // Example: strideSize 4 and strideCount 3 give strides 0–4, 4–8 and 8–12 with
                // checkpoints 4, 8 and 12. All four workers pass this same sequence, so their
                // checkpoints line up.
                for (int c = 0; c < stopIdx; c += strideSize) {

                    // Cloned stride_actor1
                    evbelix_stride_actor1(c, c + strideSize);
                    cycle += 4;
                    s.awaitCheckpoint(cycle);
                }
                // The flag was fixed when this WorkerSync was built, so all workers in a round
                // make the same choice between finishing and continuing.
                if (s.stopping) {
                    S1__S1_L2__S1_L2__S2_Test_jcstress.evbelix_ni_consume_final(consumer, ss, rs, null, stopIdx, 0);
                    break;
                }
                // threadId 0 selects the first quarter of the array for this worker.
                S1__S1_L2__S1_L2__S2_Test_jcstress.evbelix_consume_reinit(consumer, ss, rs, null, stopIdx, 0);
                // A worker whose tryStartUpdate succeeds builds the next WorkerSync from the
                // current control.stopping.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by each worker whether or not it built the replacement.
                s.postUpdate();
            }
            return consumer;
        }

        // Cloned method from actor1
        private void evbelix_stride_actor1(int start, int stop) {
            // Fields are copied to locals before the loop, so the loop reads them once instead of
            // once per element.
            S1__S1_L2__S1_L2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                {
                    ss[c].actor1();
                }
            }
        }

        @Override
        public void purge() {
            // Clearing the arrays lets them be collected once the caller is done with the finished
            // thread.
            ss = null;
            rs = null;
            test = null;
        }

    }


    /**
     * Worker for actor2; collects quarter 1 of the results into its own counter.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        S1__S1_L2__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L2__S1_L2__S2_Test test;

        public EvbelixThread_actor2(S1__S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs, S1__S1_L2__S1_L2__S2_Test test) {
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
         * Same round structure as actor1, but the stride passes each test object its own result.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int stopIdx = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> consumer = new Counter<>();
            if (config.localAffinity) {
                // Slot 1 of the affinity map belongs to actor2.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                WorkerSync s = workerSync;
                int cycle = 0;
                for (int c = 0; c < stopIdx; c += strideSize) {

                    // Cloned stride_actor2
                    evbelix_stride_actor2(c, c + strideSize);
                    cycle += 4;
                    // Same checkpoint values as the other workers, so actor2 does not move to the
                    // next stride ahead of them.
                    s.awaitCheckpoint(cycle);
                }
                if (s.stopping) {
                    // threadId 1 limits this final judgement to the second quarter, so no index is
                    // recorded twice.
                    S1__S1_L2__S1_L2__S2_Test_jcstress.evbelix_ni_consume_final(consumer, ss, rs, null, stopIdx, 1);
                    break;
                }
                S1__S1_L2__S1_L2__S2_Test_jcstress.evbelix_consume_reinit(consumer, ss, rs, null, stopIdx, 1);
                if (s.tryStartUpdate()) {
                    // The new WorkerSync is published through the volatile field for the other
                    // workers' next round.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return consumer;
        }

        // Cloned method from actor2
        private void evbelix_stride_actor2(int start, int stop) {
            S1__S1_L2__S1_L2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                // Test object and result share index c, keeping each actor2 write paired with the
                // instance the arbiter later judges.
                S1__S1_L2__S1_L2__S2_Test s = ss[c];
                LLLL_Result r = rs[c];

                // touch the result object before the actor runs
                int trap = r.evbelix_trap;

                // evaluate actor2
                s.actor2(r);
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
     * Worker for actor3; collects quarter 2 of the results into its own counter.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        S1__S1_L2__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L2__S1_L2__S2_Test test;

        public EvbelixThread_actor3(S1__S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs, S1__S1_L2__S1_L2__S2_Test test) {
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
         * Mirrors actor2's loop, with affinity slot 2 and threadId 2 for its share of judging.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int stopIdx = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> consumer = new Counter<>();
            if (config.localAffinity) {
                // Slot 2 of the affinity map belongs to actor3.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            for (;;) {
                WorkerSync s = workerSync;
                int cycle = 0;
                for (int c = 0; c < stopIdx; c += strideSize) {

                    // Cloned stride_actor3
                    evbelix_stride_actor3(c, c + strideSize);
                    cycle += 4;
                    s.awaitCheckpoint(cycle);
                }
                if (s.stopping) {
                    // threadId 2 covers the third quarter; for size 12 that is indices 6 to 8.
                    S1__S1_L2__S1_L2__S2_Test_jcstress.evbelix_ni_consume_final(consumer, ss, rs, null, stopIdx, 2);
                    break;
                }
                // Reinitialising only its own quarter keeps this worker from clearing results
                // another worker is still recording.
                S1__S1_L2__S1_L2__S2_Test_jcstress.evbelix_consume_reinit(consumer, ss, rs, null, stopIdx, 2);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return consumer;
        }

        // Cloned method from actor3
        private void evbelix_stride_actor3(int start, int stop) {
            S1__S1_L2__S1_L2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                // Same index pairing as actor2, so actor3's output lands in the result the arbiter
                // reads for this instance.
                S1__S1_L2__S1_L2__S2_Test s = ss[c];
                LLLL_Result r = rs[c];

                // touch the result object before the actor runs
                int trap = r.evbelix_trap;

                // evaluate actor3
                s.actor3(r);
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
     * Worker for actor4; collects the last quarter of the results into its own counter.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        S1__S1_L2__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L2__S1_L2__S2_Test test;

        public EvbelixThread_actor4(S1__S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs, S1__S1_L2__S1_L2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }



        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Mirrors actor1's loop, since actor4 also takes no result argument; it uses affinity slot
         * 3 and threadId 3.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int stopIdx = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> consumer = new Counter<>();
            if (config.localAffinity) {
                // Slot 3 of the affinity map belongs to actor4.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            for (;;) {
                WorkerSync s = workerSync;
                int cycle = 0;
                for (int c = 0; c < stopIdx; c += strideSize) {

                    // Cloned stride_actor4
                    evbelix_stride_actor4(c, c + strideSize);
                    cycle += 4;
                    s.awaitCheckpoint(cycle);
                }
                if (s.stopping) {
                    // threadId 3 ends at (3+1)*size/4, which equals size, so this quarter reaches
                    // the last index.
                    S1__S1_L2__S1_L2__S2_Test_jcstress.evbelix_ni_consume_final(consumer, ss, rs, null, stopIdx, 3);
                    break;
                }
                S1__S1_L2__S1_L2__S2_Test_jcstress.evbelix_consume_reinit(consumer, ss, rs, null, stopIdx, 3);
                // Any of the four workers may win this update; the others keep the old instance
                // until their next round.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return consumer;
        }

        // Cloned method from actor4
        private void evbelix_stride_actor4(int start, int stop) {
            // Only the test array is used here; actor4 writes nothing into results.
            S1__S1_L2__S1_L2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                {
                    ss[c].actor4();
                }
            }
        }

        @Override
        public void purge() {
            // Dropping the references after the run lets the shared arrays be collected.
            ss = null;
            rs = null;
            test = null;
        }

    }

}
