/*
 * Runs four actor methods concurrently on many S1__S1__S1_L2_L2__S2_Test instances and tallies
 * each instance's LLLL_Result outcome in Counters. sanityCheck runs first: it calls each actor
 * once on fresh threads, then hands a TestResourceEstimator to the config so one stride's
 * allocation and time can be measured. internalRun allocates strideSize*strideCount test/result
 * pairs, starts four CounterThread workers over the same arrays, sleeps for config.time
 * milliseconds and then sets control.stopping. Each worker walks every pair stride by stride,
 * meeting the others at checkpoints on the shared volatile workerSync. After each pass it
 * arbitrates, records and resets its own quarter of the pairs, and one worker publishes a fresh
 * WorkerSync carrying the current stopping flag; a pass run under a WorkerSync whose stopping flag
 * is set ends the loop.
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
 * The volatile workerSync field is the only state the four inner worker threads exchange besides
 * the test and result arrays; each pass they read it once, and one of them replaces it between
 * passes.
 */
public final class S1__S1__S1_L2_L2__S2_Test_jcstress extends Runner<LLLL_Result> {
    // Worker synchronization
    volatile WorkerSync workerSync;

    /**
     * The config passed to Runner is read later for strideSize, strideCount, time, spinLoopStyle
     * and the affinity settings.
     */
    public S1__S1__S1_L2_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The order matters: the single API run must succeed before the resource estimator runs the
     * actors at stride scale, since any actor exception is rethrown and ends the check early.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /*****************************************************
     * Plain thread definition.
     *****************************************************/
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * evbelix_sanityCheck_API passes null for t; s is the one test object all four API-check
         * threads share, and r is the one shared result.
         */
        S1__S1__S1_L2_L2__S2_Test t;
        S1__S1__S1_L2_L2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2_L2__S2_Test t, S1__S1__S1_L2_L2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Runs actor1 once; an exception is not thrown from here but is read by the caller
            // through throwable() after join.
            s.actor1();
        }

        @Override
        public void purge() {
            // Dropping the references after join stops this thread object from keeping the test
            // and result reachable.
            t = null;
            s = null;
            r = null;
        }
    }

    /*****************************************************
     * Plain thread definition.
     *****************************************************/
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L2_L2__S2_Test t;
        S1__S1__S1_L2_L2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2_L2__S2_Test t, S1__S1__S1_L2_L2__S2_Test s, LLLL_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /*****************************************************
     * Plain thread definition.
     *****************************************************/
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_L2_L2__S2_Test t;
        S1__S1__S1_L2_L2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2_L2__S2_Test t, S1__S1__S1_L2_L2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor3 is the only actor that receives the result object; actor1, actor2 and actor4
            // take no argument here.
            s.actor3(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /*****************************************************
     * Plain thread definition.
     *****************************************************/
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L2_L2__S2_Test t;
        S1__S1__S1_L2_L2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2_L2__S2_Test t, S1__S1__S1_L2_L2__S2_Test s, LLLL_Result r) {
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
     * All four threads are started before any is joined, so the actors can overlap on the single
     * shared instance as they would in the real run.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        S1__S1__S1_L2_L2__S2_Test t = new S1__S1__S1_L2_L2__S2_Test();
        LLLL_Result result = new LLLL_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, t, result);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Threads are joined in actor order, and the first non-null throwable is rethrown at once,
        // so later threads are not joined and arbiter is not called when an earlier actor failed.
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
        // arbiter runs only after every join has returned, so it sees the final effects of all
        // four actors.
        t.arbiter(result);

        // The one outcome from this run is counted once in the caller's counter.
        counter.record(result, 1);
    }

    /*****************************************************
     * Plain thread definition.
     *****************************************************/
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * The same ss and rs arrays are handed to all four resource-check threads, so each index i
         * is worked on by every actor.
         */
        S1__S1__S1_L2_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The allocation counter is read immediately before and after the loop, so the
            // returned long is the bytes reported for the actor calls alone, excluding thread
            // setup.
            long m = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - m;
        }

        private void evbelix_check_actor1(S1__S1__S1_L2_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            // size is the strideSize the arrays were built with, so the loop covers every slot
            // exactly once.
            for (int i = 0; i < size; i++) {
                S1__S1__S1_L2_L2__S2_Test s = ss[i];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /*****************************************************
     * Plain thread definition.
     *****************************************************/
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L2_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - m;
        }

        private void evbelix_check_actor2(S1__S1__S1_L2_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1__S1_L2_L2__S2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /*****************************************************
     * Plain thread definition.
     *****************************************************/
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L2_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - m;
        }

        private void evbelix_check_actor3(S1__S1__S1_L2_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1__S1_L2_L2__S2_Test s = ss[i];
                // Slot i's result goes with slot i's test object, keeping each outcome tied to the
                // instance it describes.
                LLLL_Result r = rs[i];
                s.actor3(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /*****************************************************
     * Plain thread definition.
     *****************************************************/
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L2_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - m;
        }

        private void evbelix_check_actor4(S1__S1__S1_L2_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1__S1_L2_L2__S2_Test s = ss[i];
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
     * Measures one stride-sized run: results[0] collects allocated bytes and results[1] collects
     * elapsed nanoseconds, and every outcome is also recorded in the counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int strideSize, long[] results) {
            // The time and allocation baselines are taken before the arrays are built, so their
            // cost is part of the measured totals.
            long t1 = System.nanoTime();
            long g1 = AllocProfileSupport.getAllocatedBytes();
            S1__S1__S1_L2_L2__S2_Test[] ss = new S1__S1__S1_L2_L2__S2_Test[strideSize];
            LLLL_Result[] rs = new LLLL_Result[strideSize];
            // Every slot gets its own test object and its own fresh result object.
            for (int c = 0; c < strideSize; c++) {
                S1__S1__S1_L2_L2__S2_Test s = new S1__S1__S1_L2_L2__S2_Test();
                rs[c] = new LLLL_Result();
                ss[c] = s;
            }
            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideSize);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideSize);
            LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strideSize);
            LongThread t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strideSize);
            t_actor1.start();
            t_actor2.start();
            t_actor3.start();
            t_actor4.start();
            // Each join has its own try block, so an interrupt while waiting on one thread still
            // lets the remaining threads be joined; an interrupted thread's result is not added
            // and it is not purged.
            try {
                t_actor1.join();
                // Each worker's own allocation delta is added here, and the caller's delta from g1
                // to g2 is added on top of these at the end.
                results[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException ignored) {
                // do nothing.
            }
            try {
                t_actor2.join();
                results[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException ignored) {
                // do nothing.
            }
            try {
                t_actor3.join();
                results[0] += t_actor3.result();
                t_actor3.purge();
            } catch (InterruptedException ignored) {
                // do nothing.
            }
            try {
                t_actor4.join();
                results[0] += t_actor4.result();
                t_actor4.purge();
            } catch (InterruptedException ignored) {
                // do nothing.
            }
            // Arbitration waits until all four joins are done, so every result holds what all
            // actors did to its instance.
            for (int c = 0; c < strideSize; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Recording runs as a separate loop after every slot has been arbitrated.
            for (int c = 0; c < strideSize; c++) {
                counter.record(rs[c], 1);
            }
            long t2 = System.nanoTime();
            long g2 = AllocProfileSupport.getAllocatedBytes();
            // Both totals use +=, so repeated runWith calls on the same array accumulate instead
            // of overwriting.
            results[0] += (g2 - g1);
            results[1] += (t2 - t1);
        }
    }

    /**
     * The estimator is passed to config.adjustStrideCount, which decides how it is used; outcomes
     * recorded along the way go into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Total pairs for the run, for example strideSize 100 and strideCount 4 give 400
        // test/result pairs shared by all workers.
        final int COUNT = config.strideSize * config.strideCount;
        S1__S1__S1_L2_L2__S2_Test[] ss = new S1__S1__S1_L2_L2__S2_Test[COUNT];
        LLLL_Result[] rs = new LLLL_Result[COUNT];

        for (int c = 0; c < COUNT; c++) {
            S1__S1__S1_L2_L2__S2_Test s = new S1__S1__S1_L2_L2__S2_Test();
            ss[c] = s;
            rs[c] = new LLLL_Result();
        }

        // Built with stopping false and four parties, one per worker thread, so the first pass can
        // never be the stopping one.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the workers start, because each replacement WorkerSync copies
        // control.stopping at the moment it is built.
        control.stopping = false;

        // A failed bind is ignored and the run goes on without that binding.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing
            }
        }

        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
            // The third argument is null; the workers use only the ss and rs arrays.
            threads.add(new EvbelixThread_actor1(ss, rs, null));
            threads.add(new EvbelixThread_actor2(ss, rs, null));
            threads.add(new EvbelixThread_actor3(ss, rs, null));
            threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLL_Result> t : threads) {
            t.start();
        }

        // When time is zero or less the sleep is skipped and stopping is set at once; workers
        // still finish the pass under the initial WorkerSync, which was built with false, and stop
        // on the pass under the replacement built after this point.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing.
            }
        }

        control.stopping = true;

        // The threads are returned still running; the caller has to wait for them and collect each
        // one's Counter.
        return threads;
    }


    /**
     * Splits count into four ranges by thread id: with count 400, tid 0 gets 0 to 100 and tid 3
     * gets 300 to 400; with count 10 the bounds are 0, 2, 5, 7 and 10, so every index falls in
     * exactly one range even when count is not a multiple of four.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, S1__S1__S1_L2_L2__S2_Test[] ss, LLLL_Result[] rs, S1__S1__S1_L2_L2__S2_Test s, int count, int tid) {
        int start = tid * count / 4;
        int end   = (tid + 1) * count / 4;
        // On the final pass results are arbitrated and recorded but not cleared.
        for (int c = start; c < end; c++) {
            LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same four-way split as evbelix_ni_consume_final, but after recording it clears the
     * pair so the next pass starts from null fields.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, S1__S1__S1_L2_L2__S2_Test[] ss, LLLL_Result[] rs, S1__S1__S1_L2_L2__S2_Test s, int count, int tid) {
        int start = tid * count / 4;
        int end   = (tid + 1) * count / 4;
        for (int c = start; c < end; c++) {
            LLLL_Result r = rs[c];
            S1__S1__S1_L2_L2__S2_Test s1 = ss[c];
            s1.arbiter(r);
            // Clearing x1 and x2 on the test object resets its state before the actors run on it
            // again in the next pass.
            s1.x1 = null;
            s1.x2 = null;
            // record is called before the result fields are nulled, so the counted outcome holds
            // this pass's values.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }


    /*****************************************************
     * Plain thread definition.
     *****************************************************/

    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        S1__S1__S1_L2_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1__S1_L2_L2__S2_Test s;

        public EvbelixThread_actor1(S1__S1__S1_L2_L2__S2_Test[] ss, LLLL_Result[] rs, S1__S1__S1_L2_L2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * The pass covers all count pairs in steps of stride; the Counter is local to this worker
         * and returned when the loop ends.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int count  = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Worker one binds to slot 0 of the affinity map; the other workers use slots 1, 2
                // and 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // workerSync is read once per pass, so every checkpoint and the stop test in this
                // pass use the same object even after another worker publishes a replacement.
                WorkerSync sync = workerSync;
                int i = 0;
                // With strideSize 100 and strideCount 4 the strides are 0 to 100 through 300 to
                // 400, and the checkpoint values passed are 4, 8, 12 and 16.
                for (int c = 0; c < count; c += stride) {
                    evbelix_stride_actor1(c, c + stride);

                    // Stop others from advancing.
                    i += 4;
                    sync.awaitCheckpoint(i);
                }

                // Check we are stopping.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, count, 0);
                    break;
                }
                // Thread id 0 handles the first quarter; the four workers together cover every
                // index exactly once, each adding to its own counter.
                evbelix_consume_reinit(counter, ss, rs, null, count, 0);
                // try advancing publish version
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, including the one that published, after any
                // publication has happened.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Locals copy the fields so the loop does not reload them on each step; c runs from start
         * up to but not including end.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1__S1_L2_L2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1__S1__S1_L2_L2__S2_Test s = ss[c];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        S1__S1__S1_L2_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1__S1_L2_L2__S2_Test s;

        public EvbelixThread_actor2(S1__S1__S1_L2_L2__S2_Test[] ss, LLLL_Result[] rs, S1__S1__S1_L2_L2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int count  = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Worker two uses affinity slot 1.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int i = 0;
                for (int c = 0; c < count; c += stride) {
                    evbelix_stride_actor2(c, c + stride);

                    // Stop others from advancing.
                    i += 4;
                    // Same checkpoint sequence as every other worker, so no worker starts a later
                    // stride before the others reach this one.
                    sync.awaitCheckpoint(i);
                }

                // Check we are stopping.
                if (sync.stopping) {
                    // Thread id 1 takes the second quarter of the pairs on the final pass.
                    evbelix_ni_consume_final(counter, ss, rs, null, count, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, count, 1);
                // try advancing publish version
                if (sync.tryStartUpdate()) {
                    // Whichever worker wins tryStartUpdate publishes, so the replacement may come
                    // from any of the four.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            S1__S1__S1_L2_L2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1__S1__S1_L2_L2__S2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        S1__S1__S1_L2_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1__S1_L2_L2__S2_Test s;

        public EvbelixThread_actor3(S1__S1__S1_L2_L2__S2_Test[] ss, LLLL_Result[] rs, S1__S1__S1_L2_L2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int count  = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Worker three uses affinity slot 2.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int i = 0;
                for (int c = 0; c < count; c += stride) {
                    evbelix_stride_actor3(c, c + stride);

                    // Stop others from advancing.
                    i += 4;
                    sync.awaitCheckpoint(i);
                }

                // Check we are stopping.
                if (sync.stopping) {
                    // Thread id 2 takes the third quarter on the final pass.
                    evbelix_ni_consume_final(counter, ss, rs, null, count, 2);
                    break;
                }
                // Reinit clears x1, x2 and r1 to r4 of this worker's quarter after counting them.
                evbelix_consume_reinit(counter, ss, rs, null, count, 2);
                // try advancing publish version
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            S1__S1__S1_L2_L2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1__S1__S1_L2_L2__S2_Test s = ss[c];
                // Only actor3 reads the result array in its stride loop, because it is the only
                // actor that takes a result.
                LLLL_Result r = rs[c];
                // touch the result object before the actor runs
                int evbelix_trap = r.evbelix_trap;
                s.actor3(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        S1__S1__S1_L2_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1__S1_L2_L2__S2_Test s;

        public EvbelixThread_actor4(S1__S1__S1_L2_L2__S2_Test[] ss, LLLL_Result[] rs, S1__S1__S1_L2_L2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int count  = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Worker four uses affinity slot 3.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int i = 0;
                for (int c = 0; c < count; c += stride) {
                    evbelix_stride_actor4(c, c + stride);

                    // Stop others from advancing.
                    i += 4;
                    sync.awaitCheckpoint(i);
                }

                // Check we are stopping.
                if (sync.stopping) {
                    // Thread id 3 takes the last quarter, whose end is count itself, so no
                    // trailing index is missed.
                    evbelix_ni_consume_final(counter, ss, rs, null, count, 3);
                    break;
                }
                // Reinit for the last quarter; the other three workers reset the rest before the
                // next pass begins.
                evbelix_consume_reinit(counter, ss, rs, null, count, 3);
                // try advancing publish version
                if (sync.tryStartUpdate()) {
                    // The new WorkerSync is again built for four parties with the configured spin
                    // style.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int start, int end) {
            S1__S1__S1_L2_L2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1__S1__S1_L2_L2__S2_Test s = ss[c];
                // actor4 is called on every instance in the stride, the same instances the other
                // three workers use in theirs.
                s.actor4();
            }
        }

        /**
         * Drops the array references once the worker's counter has been taken, so the thread no
         * longer keeps them reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
