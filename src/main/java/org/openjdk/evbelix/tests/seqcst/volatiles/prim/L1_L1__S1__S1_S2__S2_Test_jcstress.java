/*
 * Drives a four-actor concurrency test on instances of L1_L1__S1__S1_S2__S2_Test: each actor calls
 * one of actor1 to actor4 on every instance, and arbiter then fills an IIII_Result that is tallied
 * in a Counter. sanityCheck runs first. It does one pass with a single instance on four fresh
 * threads, then a resource probe that measures time and allocation of a batch run and hands that
 * estimator to config.adjustStrideCount. internalRun then allocates strideSize*strideCount
 * instances, starts four CounterThreads and sleeps for config.time milliseconds before setting
 * control.stopping. Each actor walks the array stride by stride, meeting the others at checkpoints
 * of the shared workerSync, and after each full pass scores its own quarter of the array, until a
 * sync marked stopping ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

public final class L1_L1__S1__S1_S2__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Shared by all four actors and read afresh at the top of every pass. internalRun sets the
     * first one; afterwards only the actor whose tryStartUpdate succeeds replaces it, and volatile
     * lets the other actor threads see that replacement.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1__S1_S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so a throwable from any actor in the first
     * propagates out and the resource check is never reached.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        // One instance and one result are shared by all four threads, so this pass calls each
        // actor method exactly once against the same state.
        L1_L1__S1__S1_S2__S2_Test test = new L1_L1__S1__S1_S2__S2_Test();
        IIII_Result result = new IIII_Result();
        VoidThread ta = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread tm = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t1 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor4(null, test, result);
        // All four threads start before any join so the actors can run concurrently. The joins
        // then go in fixed order, and the first thread found with a throwable has it rethrown,
        // which leaves later threads unjoined and unpurged.
        ta.start();
        tm.start();
        t1.start();
        t2.start();
        ta.join();
        if (ta.throwable() != null) throw ta.throwable();
        ta.purge();
        tm.join();
        if (tm.throwable() != null) throw tm.throwable();
        tm.purge();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        // arbiter runs only after all four joins, so it sees whatever the actors left in test and
        // result; the single outcome is recorded with count 1.
        test.arbiter(result);

        counter.record(result, 1L);
    }

    /**
     * Runs actor1 once for the API check. The only caller passes owner as null, and purge drops
     * every reference after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S1__S1_S2__S2_Test owner;
        L1_L1__S1__S1_S2__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor1(L1_L1__S1__S1_S2__S2_Test owner, L1_L1__S1__S1_S2__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1(result);
        }

        @Override
        public void purge() {
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Same shape as the actor1 wrapper, but calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S1__S1_S2__S2_Test owner;
        L1_L1__S1__S1_S2__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor2(L1_L1__S1__S1_S2__S2_Test owner, L1_L1__S1__S1_S2__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2();
        }

        @Override
        public void purge() {
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Same shape as the actor1 wrapper, calling actor3 without a result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S1__S1_S2__S2_Test owner;
        L1_L1__S1__S1_S2__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor3(L1_L1__S1__S1_S2__S2_Test owner, L1_L1__S1__S1_S2__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Same shape as the actor1 wrapper, calling actor4 without a result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__S1__S1_S2__S2_Test owner;
        L1_L1__S1__S1_S2__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor4(L1_L1__S1__S1_S2__S2_Test owner, L1_L1__S1__S1_S2__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Hands config an estimator whose runWith reports allocation and time for a batch of a given
     * size. Outcomes from those batches are recorded into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        ResourceEstimator re = new TestResourceEstimator(counter);
        config.adjustStrideCount(re);
    }

    /**
     * Batch form of the actor1 wrapper. It calls actor1 on the first count entries of tests and
     * returns, as its long result, the difference between the
     * AllocProfileSupport.getAllocatedBytes readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S1__S1_S2__S2_Test[] tests;
        IIII_Result[] results;
        int count;

        public EvbelixThread_ResourceCheck_actor1(
                L1_L1__S1__S1_S2__S2_Test[] tests,
                IIII_Result[] results,
                int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, count);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(
                L1_L1__S1__S1_S2__S2_Test[] tests,
                IIII_Result[] results,
                int count) {
            // tests[i] is paired with results[i], so both arrays must hold at least count entries
            // or the loop throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < count; i++) {
                L1_L1__S1__S1_S2__S2_Test t = tests[i];
                t.actor1(results[i]);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Batch wrapper for actor2, measured the same way as the actor1 batch; actor2 takes no result,
     * so only tests is indexed.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1__S1_S2__S2_Test[] tests;
        IIII_Result[] results;
        int count;

        public EvbelixThread_ResourceCheck_actor2(
                L1_L1__S1__S1_S2__S2_Test[] tests,
                IIII_Result[] results,
                int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, count);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(
                L1_L1__S1__S1_S2__S2_Test[] tests,
                IIII_Result[] results,
                int count) {
            for (int i = 0; i < count; i++) {
                L1_L1__S1__S1_S2__S2_Test t = tests[i];
                t.actor2();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Batch wrapper for actor3, measured the same way as the actor1 batch.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1__S1_S2__S2_Test[] tests;
        IIII_Result[] results;
        int count;

        public EvbelixThread_ResourceCheck_actor3(
                L1_L1__S1__S1_S2__S2_Test[] tests,
                IIII_Result[] results,
                int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, count);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(
                L1_L1__S1__S1_S2__S2_Test[] tests,
                IIII_Result[] results,
                int count) {
            for (int i = 0; i < count; i++) {
                L1_L1__S1__S1_S2__S2_Test t = tests[i];
                t.actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Batch wrapper for actor4, measured the same way as the actor1 batch.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S1__S1_S2__S2_Test[] tests;
        IIII_Result[] results;
        int count;

        public EvbelixThread_ResourceCheck_actor4(
                L1_L1__S1__S1_S2__S2_Test[] tests,
                IIII_Result[] results,
                int count) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, count);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(
                L1_L1__S1__S1_S2__S2_Test[] tests,
                IIII_Result[] results,
                int count) {
            for (int i = 0; i < count; i++) {
                L1_L1__S1__S1_S2__S2_Test t = tests[i];
                t.actor4();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Each runWith call builds fresh instances and runs all four actors once per instance on four
     * threads. It then scores and records every outcome and adds the cost into the caller's
     * estimates array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * estimates[0] accumulates bytes and estimates[1] nanoseconds. Both are only added to,
         * never overwritten, so a caller can sum several calls. Example: with count 1000, each of
         * the four threads adds its own allocation delta to estimates[0], and then the
         * whole-method allocation delta read on the calling thread is added on top; the time from
         * entry to the last reading goes into estimates[1].
         */
        @Override
        public void runWith(int count, long[] estimates) {
            long start = System.nanoTime();
            long allocstart = AllocProfileSupport.getAllocatedBytes();
            // Construction of all instances falls inside the measured window, so their allocation
            // and time are part of the estimate.
            L1_L1__S1__S1_S2__S2_Test[] tests = new L1_L1__S1__S1_S2__S2_Test[count];
            IIII_Result[] results = new IIII_Result[count];
            for (int i = 0; i < count; i++) {
                L1_L1__S1__S1_S2__S2_Test t = new L1_L1__S1__S1_S2__S2_Test();
                IIII_Result r = new IIII_Result();
                tests[i] = t;
                results[i] = r;
            }
            EvbelixThread_ResourceCheck_actor1 ta = new EvbelixThread_ResourceCheck_actor1(tests, results, count);
            EvbelixThread_ResourceCheck_actor2 tm = new EvbelixThread_ResourceCheck_actor2(tests, results, count);
            EvbelixThread_ResourceCheck_actor3 t1 = new EvbelixThread_ResourceCheck_actor3(tests, results, count);
            EvbelixThread_ResourceCheck_actor4 t2 = new EvbelixThread_ResourceCheck_actor4(tests, results, count);
            // All four threads start before any join, so the actors run at the same time on the
            // same instances, as in the timed run.
            ta.start();
            tm.start();
            t1.start();
            t2.start();
            // An InterruptedException during a join is swallowed. That thread's allocation is then
            // not added and its purge is skipped, but the method goes on with the next thread.
            try {
                ta.join();
                estimates[0] += ta.result();
                ta.purge();
            } catch (InterruptedException e) { }
            try {
                tm.join();
                estimates[0] += tm.result();
                tm.purge();
            } catch (InterruptedException e) { }
            try {
                t1.join();
                estimates[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }
            try {
                t2.join();
                estimates[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }
            // Scoring runs after the join attempts so arbiter sees the state the actors left;
            // every outcome is then recorded with count 1.
            for (int i = 0; i < count; i++) {
                L1_L1__S1__S1_S2__S2_Test t = tests[i];
                IIII_Result r = results[i];
                t.arbiter(r);
            }
            for (int i = 0; i < count; i++) {
                counter.record(results[i], 1L);
            }
            // Both end readings are taken after recording, so the cost of arbiter and the counter
            // updates is included in the estimate.
            long stopstart = System.nanoTime();
            long allocstop = AllocProfileSupport.getAllocatedBytes();
            estimates[0] += allocstop - allocstart;
            estimates[1] += stopstart - start;
        }
    }


    /**
     * Returns the started threads without joining them; each thread's result is the Counter its
     * actor built. The calling thread sleeps for config.time milliseconds and then sets
     * control.stopping. The actors see that flag only through the next WorkerSync built from it.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 40 give 4000 instances, walked as 40 strides of
        // 100 in every pass.
        int totalCount = config.strideSize * config.strideCount;

        L1_L1__S1__S1_S2__S2_Test[] tests = new L1_L1__S1__S1_S2__S2_Test[totalCount];
        IIII_Result[] results = new IIII_Result[totalCount];
        for (int i = 0; i < totalCount; i++) {
            tests[i] = new L1_L1__S1__S1_S2__S2_Test();
            results[i] = new IIII_Result();
        }

        // 4 is the number of actor threads. The first sync is built with stopping false, so every
        // actor finishes at least one pass with reset before a stopping sync can end its loop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start. Each new WorkerSync copies this flag, so it must stay
        // false until the sleep ends.
        control.stopping = false;

        // Any Exception from tryBind is caught and discarded, so a failed bind does not abort the
        // run.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);

        // Every actor is given null as test and works on the shared tests and results arrays
        // instead.
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        threads.add(new EvbelixThread_actor3(tests, results, null));
        threads.add(new EvbelixThread_actor4(tests, results, null));

        for (CounterThread tc : threads) {
            tc.start();
        }

        // With a time of zero or less the calling thread does not sleep, and stopping is set at
        // once; an interrupt cuts the sleep short in the same way.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        control.stopping = true;

        return threads;
    }

    // Each of the 4 actors consumes its own quarter of the results.
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter,
                                                 L1_L1__S1__S1_S2__S2_Test[] tests,
                                                 IIII_Result[] results,
                                                 L1_L1__S1__S1_S2__S2_Test test,
                                                 int totalCount, int threadNum) {
        // Example: totalCount 10 gives ranges 0-2, 2-5, 5-7 and 7-10 for threadNum 0 to 3. Each
        // range ends where the next begins, so every index is scored by exactly one actor. Nothing
        // is reset here because no pass follows the final one.
        final int from = totalCount * (threadNum)       / 4;
        final int   to = totalCount * (threadNum + 1)   / 4;

        for (int index = from; index < to; index++) {
            IIII_Result result = results[index];
            tests[index].arbiter(result);
            counter.record(result, 1L);
        }
    }

    public static void evbelix_consume_reinit(Counter<IIII_Result> counter,
                                               L1_L1__S1__S1_S2__S2_Test[] tests,
                                               IIII_Result[] results,
                                               L1_L1__S1__S1_S2__S2_Test test,
                                               int totalCount, int threadNum) {
        // Same partition as evbelix_ni_consume_final, so each index is reset by exactly one
        // actor.
        final int from = totalCount * (threadNum)       / 4;
        // Example: totalCount 10 with threadNum 2 scores and resets indices 5 and 6.
        final int   to = totalCount * (threadNum + 1)   / 4;

        for (int index = from; index < to; index++) {
            final IIII_Result result = results[index];
            L1_L1__S1__S1_S2__S2_Test t = tests[index];
            // arbiter must run before x1 and x2 are cleared so it sees what the actors wrote, and
            // Counter.record is called while r1 to r4 still hold the values arbiter left.
            t.arbiter(result);
            // Zeroing x1, x2 and r1 to r4 means the next pass over the same arrays starts with
            // these fields at zero.
            t.x1 = 0;
            t.x2 = 0;
            counter.record(result, 1L);
            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
            result.r4 = 0;
        }
    }

    /**
     * Non-static inner class, so it reads config, control and workerSync of the enclosing runner.
     * It runs actor1 over every instance in each pass and returns a Counter holding the outcomes
     * scored from its quarter of the array.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L1__S1__S1_S2__S2_Test[] tests;
        IIII_Result[] results;
        L1_L1__S1__S1_S2__S2_Test test;

        public EvbelixThread_actor1(L1_L1__S1__S1_S2__S2_Test[] tests, IIII_Result[] results, L1_L1__S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass runs every stride and waits at the sync after each one. Then the actor either
         * scores the final pass and leaves, or scores and resets its quarter, lets one actor
         * install a new sync, and repeats.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int totalCount = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            final L1_L1__S1__S1_S2__S2_Test[] tests = this.tests;
            final IIII_Result[] results = this.results;

            Counter<IIII_Result> counter = new Counter<>();

            // Actor k binds to localAffinityMap[k]; this one uses index 0.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);

            while (true) {
                // The sync is read once per pass and kept in a local, so a replacement installed
                // by another actor affects only the next pass.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < totalCount; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    // Checkpoints rise by 4 per stride, the actor count given to WorkerSync. With
                    // 3 strides this actor passes 4, 8 and 12, the same sequence the other three
                    // actors pass.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // stopping is whatever control.stopping held when this sync was built. A sync
                // built after the main thread set the flag therefore ends the loop once its pass
                // completes, and all four actors see the same value because they share the sync.
                if (sync.stopping) {
                    // Scores this actor's quarter (threadNum 0) without reset.
                    evbelix_ni_consume_final(counter, tests, results, null, totalCount, 0);
                    break;
                }

                evbelix_consume_reinit(counter, tests, results, null, totalCount, 0);
                // Only the actor for which tryStartUpdate returns true builds the next sync,
                // reading control.stopping at that moment. Every actor then calls postUpdate on
                // the old sync before rereading workerSync at the top of the loop.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor1(int from, int to) {
            final L1_L1__S1__S1_S2__S2_Test[] tests = this.tests;
            final IIII_Result[] results = this.results;
            // Of the four actor methods only actor1 takes a result argument, so only this stride
            // loop indexes results.
            for (int i = from; i < to; i++) {
                L1_L1__S1__S1_S2__S2_Test t = tests[i];
                IIII_Result r = results[i];
                int trap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }

    /**
     * Same pass and sync protocol as EvbelixThread_actor1, calling actor2 on every instance, using
     * affinity slot 1 and threadNum 1 for its quarter.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L1__S1__S1_S2__S2_Test[] tests;
        IIII_Result[] results;
        L1_L1__S1__S1_S2__S2_Test test;

        public EvbelixThread_actor2(L1_L1__S1__S1_S2__S2_Test[] tests, IIII_Result[] results, L1_L1__S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Every actor runs the strides in the same order from index 0, so after its n-th
         * checkpoint call each actor has covered the same first n strides.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int totalCount = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            final L1_L1__S1__S1_S2__S2_Test[] tests = this.tests;
            final IIII_Result[] results = this.results;

            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < totalCount; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, totalCount, 1);
                    break;
                }

                evbelix_consume_reinit(counter, tests, results, null, totalCount, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * actor2 takes no result, so only tests is indexed here.
         */
        private void evbelix_stride_actor2(int from, int to) {
            final L1_L1__S1__S1_S2__S2_Test[] tests = this.tests;
            final IIII_Result[] results = this.results;
            for (int i = from; i < to; i++) {
                L1_L1__S1__S1_S2__S2_Test t = tests[i];
                t.actor2();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }

    /**
     * Same pass and sync protocol as EvbelixThread_actor1, calling actor3 on every instance, using
     * affinity slot 2 and threadNum 2 for its quarter.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L1__S1__S1_S2__S2_Test[] tests;
        IIII_Result[] results;
        L1_L1__S1__S1_S2__S2_Test test;

        public EvbelixThread_actor3(L1_L1__S1__S1_S2__S2_Test[] tests, IIII_Result[] results, L1_L1__S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int totalCount = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            final L1_L1__S1__S1_S2__S2_Test[] tests = this.tests;
            final IIII_Result[] results = this.results;

            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[2]);

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < totalCount; i += stride) {
                    evbelix_stride_actor3(i, i + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, totalCount, 2);
                    break;
                }

                evbelix_consume_reinit(counter, tests, results, null, totalCount, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * actor3 takes no result, so only tests is indexed here.
         */
        private void evbelix_stride_actor3(int from, int to) {
            final L1_L1__S1__S1_S2__S2_Test[] tests = this.tests;
            final IIII_Result[] results = this.results;
            for (int i = from; i < to; i++) {
                L1_L1__S1__S1_S2__S2_Test t = tests[i];
                t.actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }

    /**
     * Same pass and sync protocol as EvbelixThread_actor1, calling actor4 on every instance, using
     * affinity slot 3 and threadNum 3, which covers the last quarter up to totalCount.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L1__S1__S1_S2__S2_Test[] tests;
        IIII_Result[] results;
        L1_L1__S1__S1_S2__S2_Test test;

        public EvbelixThread_actor4(L1_L1__S1__S1_S2__S2_Test[] tests, IIII_Result[] results, L1_L1__S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int totalCount = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            final L1_L1__S1__S1_S2__S2_Test[] tests = this.tests;
            final IIII_Result[] results = this.results;

            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[3]);

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < totalCount; i += stride) {
                    evbelix_stride_actor4(i, i + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, totalCount, 3);
                    break;
                }

                evbelix_consume_reinit(counter, tests, results, null, totalCount, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * actor4 takes no result, so only tests is indexed here.
         */
        private void evbelix_stride_actor4(int from, int to) {
            final L1_L1__S1__S1_S2__S2_Test[] tests = this.tests;
            final IIII_Result[] results = this.results;
            for (int i = from; i < to; i++) {
                L1_L1__S1__S1_S2__S2_Test t = tests[i];
                t.actor4();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }
}
