/*
 * Runs a four-actor concurrency test on S1__S1_S2_L2__S2__S2_Test objects and tallies the
 * LLL_Result outcomes in Counters. sanityCheck first runs each actor once on one shared instance,
 * then passes a TestResourceEstimator to the config, which times actor runs and measures their
 * allocation over fresh arrays. internalRun allocates strideSize*strideCount instance/result pairs
 * and starts four CounterThreads that each sweep every instance stride by stride. Workers meet at
 * a WorkerSync checkpoint after each stride, then each judges and resets its own quarter of the
 * arrays before the next pass. Between passes one worker swaps workerSync for a fresh one, and
 * after config.time milliseconds the workers are stopped through control.stopping.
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

public final class S1__S1_S2_L2__S2__S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Barrier for the current pass. It is volatile so that a replacement installed by one worker
     * between passes is seen by the others when they start their next pass.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S2_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the stride sizing. A throwable from any actor propagates out and
     * ends the sanity check before resource sizing starts.
     */
    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared instance s. internalRun reads only s, and purge clears all
     * three references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S2_L2__S2__S2_Test t;
        S1__S1_S2_L2__S2__S2_Test s;
        LLL_Result r;



        public EvbelixThread_APICheck_actor1(S1__S1_S2_L2__S2__S2_Test t, S1__S1_S2_L2__S2__S2_Test s, LLL_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * actor2 is the only actor that takes the result object, so this thread passes r into the
     * call.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S2_L2__S2__S2_Test t;
        S1__S1_S2_L2__S2__S2_Test s;
        LLL_Result r;



        public EvbelixThread_APICheck_actor2(S1__S1_S2_L2__S2__S2_Test t, S1__S1_S2_L2__S2__S2_Test s, LLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S2_L2__S2__S2_Test t;
        S1__S1_S2_L2__S2__S2_Test s;
        LLL_Result r;



        public EvbelixThread_APICheck_actor3(S1__S1_S2_L2__S2__S2_Test t, S1__S1_S2_L2__S2__S2_Test s, LLL_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S2_L2__S2__S2_Test t;
        S1__S1_S2_L2__S2__S2_Test s;
        LLL_Result r;



        public EvbelixThread_APICheck_actor4(S1__S1_S2_L2__S2__S2_Test t, S1__S1_S2_L2__S2__S2_Test s, LLL_Result r) {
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
     * All four threads share one test instance and one result, so their actors may interleave.
     * Joins happen in actor order: if several actors fail, the first failure in that order is
     * rethrown, and the later threads are neither joined nor purged.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        S1__S1_S2_L2__S2__S2_Test s = new S1__S1_S2_L2__S2__S2_Test();
        LLL_Result r = new LLL_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);


        t1.start();
        t2.start();
        t3.start();
        t4.start();

        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();

        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();

        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();

        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();

        // arbiter runs only after all four joins, so it sees every actor's writes, because
        // Thread.join gives a happens-before edge. The outcome is then recorded exactly once.
        s.arbiter(r);
        counter.record(r,1L);
    }

    /**
     * Runs actor1 over the first s instances and returns the change in getAllocatedBytes across
     * that loop. The caller reads that change back through result().
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S2_L2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int s;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S2_L2__S2__S2_Test[] ss, LLL_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, s);
            return AllocProfileSupport.getAllocatedBytes() - t1;
        }

        private void evbelix_check_actor1(S1__S1_S2_L2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            // size is the strideCount from runWith, which is also the length of both arrays, so
            // every slot is visited exactly once.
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

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S2_L2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int s;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S2_L2__S2__S2_Test[] ss, LLL_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, s);
            return AllocProfileSupport.getAllocatedBytes() - t1;
        }

        private void evbelix_check_actor2(S1__S1_S2_L2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                 // Each instance is paired with the result at the same index, so actor2 writes
                 // into its own rs[i].
                 ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S2_L2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int s;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S2_L2__S2__S2_Test[] ss, LLL_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, s);
            return AllocProfileSupport.getAllocatedBytes() - t1;
        }

        private void evbelix_check_actor3(S1__S1_S2_L2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                 ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S2_L2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int s;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S2_L2__S2__S2_Test[] ss, LLL_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, s);
            return AllocProfileSupport.getAllocatedBytes() - t1;
        }

        private void evbelix_check_actor4(S1__S1_S2_L2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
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
     * runWith builds strideCount fresh pairs, runs all four actors over them in parallel, then
     * judges and records each pair. Measurements are added with +=: bytes go to measurements[0]
     * and elapsed nanoseconds to measurements[1], so repeated calls with the same array sum their
     * totals.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int strideCount, long[] measurements) {
            // Both t1 and a1 are taken before the arrays are allocated, so object setup counts
            // toward the time total and the allocation total.
            long t1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();

            S1__S1_S2_L2__S2__S2_Test[] ss = new S1__S1_S2_L2__S2__S2_Test[strideCount];
            LLL_Result[] rs = new LLL_Result[strideCount];
            for (int c = 0; c < strideCount; c++) {
                S1__S1_S2_L2__S2__S2_Test s = new S1__S1_S2_L2__S2__S2_Test();
                LLL_Result r = new LLL_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread threadactor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideCount);
            LongThread threadactor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideCount);
            LongThread threadactor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strideCount);
            LongThread threadactor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strideCount);


            threadactor1.start();
            threadactor2.start();
            threadactor3.start();
            threadactor4.start();

            // If join is interrupted, this actor's allocation delta is not added and its purge is
            // skipped. The estimator then moves on to the next thread.
            try {
                threadactor1.join();
                // Per-thread deltas are added to measurements[0] here, in addition to the
                // whole-call delta added at the end.
                measurements[0] += threadactor1.result();
                threadactor1.purge();
            } catch (InterruptedException e) {
                // Ignored
            }
            try {
                threadactor2.join();
                measurements[0] += threadactor2.result();
                threadactor2.purge();
            } catch (InterruptedException e) {
                // Ignored
            }
            try {
                threadactor3.join();
                measurements[0] += threadactor3.result();
                threadactor3.purge();
            } catch (InterruptedException e) {
                // Ignored
            }
            try {
                threadactor4.join();
                measurements[0] += threadactor4.result();
                threadactor4.purge();
            } catch (InterruptedException e) {
                // Ignored
            }


            // Every pair is judged before any is recorded. Recording happens on the calling
            // thread, into the counter given to the constructor.
            for (int c = 0; c < strideCount; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < strideCount; c++) {
                counter.record(rs[c],1L);
            }

            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();

            // a2 - a1 spans array setup, the actor threads, judging and recording.
            measurements[0] += (a2 - a1);
            measurements[1] += (t2 - t1);
        }
    }

    /**
     * Hands the estimator to config.adjustStrideCount. Outcomes recorded in runWith go into the
     * same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // Total number of pairs. For example, strideSize 4 and strideCount 3 give 12 pairs, which
        // each worker walks as the strides [0,4), [4,8) and [8,12).
        int conc = config.strideSize * config.strideCount;

        S1__S1_S2_L2__S2__S2_Test[] ss        = new S1__S1_S2_L2__S2__S2_Test[conc];
        LLL_Result[] rs = new LLL_Result[conc];

        for (int c = 0; c < conc; c++) {
            ss[c] = new S1__S1_S2_L2__S2__S2_Test();
            rs[c] = new LLL_Result();
        }

        // The first barrier is built with stopping false and four parties. Every later barrier is
        // built by a worker between passes.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Workers copy control.stopping into each new WorkerSync. It must therefore be false
        // before they start, or they would leave after their first pass.
        control.stopping = false;

        // A binding failure is swallowed, and the workers then run without a local binding.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Failed to bind, no big deal, go on.
            }
        }

        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);

        // s stays null. Each worker receives null here, and the consume helpers are also called
        // with null.
        S1__S1_S2_L2__S2__S2_Test s;
        s = null;
        threads.add(new EvbelixThread_actor1(ss, rs, s));
        threads.add(new EvbelixThread_actor2(ss, rs, s));
        threads.add(new EvbelixThread_actor3(ss, rs, s));
        threads.add(new EvbelixThread_actor4(ss, rs, s));

        for (CounterThread<LLL_Result> t : threads) {
            t.start();
        }

        // A time of zero or less skips the sleep, so stopping is set right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Stop sleeping early and signal the workers to stop
            }
        }
        // Workers see this only through the next WorkerSync built between passes. Each one
        // therefore finishes at least one more full pass, the pass whose barrier carries stopping
        // true, and then judges it in evbelix_ni_consume_final.
        control.stopping = true;

        // The threads are returned while they may still be finishing their last pass.
        return threads;
    }

    /**
     * Judges and records this thread's quarter of the arrays without resetting anything, since no
     * pass follows. Callers pass the total pair count as strideSize.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, S1__S1_S2_L2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_S2_L2__S2__S2_Test s, int strideSize, int thread) {
        // Integer division splits the range into four adjacent slices with no gaps. With 10 pairs,
        // threads 0 to 3 get [0,2), [2,5), [5,7) and [7,10), and thread 3 always ends exactly at
        // the total.
        int start = strideSize * thread / 4;
        int end = strideSize * (thread + 1) / 4;

        for (int i = start; i < end; i++) {
            LLL_Result  r = rs[i];
            ss[i].arbiter(r);
            counter.record(r,1L);
        }
    }

    /**
     * Between passes, judges each index in this thread's slice and then returns both the instance
     * and the result to null fields for reuse.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, S1__S1_S2_L2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_S2_L2__S2__S2_Test s, int strideSize, int thread) {
        // Same quarter split as evbelix_ni_consume_final, so each index is judged and reset by
        // exactly one thread.
        int start = strideSize * thread / 4;
        int end = strideSize * (thread + 1) / 4;

        for (int i = start; i < end; i++) {
            LLL_Result  r = rs[i];
            S1__S1_S2_L2__S2__S2_Test t = ss[i];
            t.arbiter(r);
            // x1 and x2 are cleared only after arbiter has run on this instance, so the judged
            // state belongs to the pass just finished.
            t.x1 = null;
            t.x2 = null;
            // The outcome is recorded before r1 to r3 are cleared, so record sees this pass's
            // values.
            counter.record(r,1L);
            // Clearing the result fields lets the next pass start with null results.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }

    /**
     * Worker for actor1. It is an inner class so that it can read the runner's config, control and
     * workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        S1__S1_S2_L2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_S2_L2__S2__S2_Test s;

        public EvbelixThread_actor1(S1__S1_S2_L2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_S2_L2__S2__S2_Test s) {
            super("EvbelixThread_actor1");

            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass sweeps all conc instances stride by stride, waiting at a checkpoint after each
         * stride. Unless the barrier says stop, the worker then judges and resets slice 0 and
         * helps install the next barrier. When stopping, it judges slice 0 one last time and
         * returns its counter.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            int conc = config.strideSize * config.strideCount;
            int s = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Pins this worker to entry 0 of localAffinityMap; actors 2 to 4 use entries 1 to
                // 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The barrier is read once per pass, so every stride of a pass uses the same
                // WorkerSync even after another worker replaces the field.
                WorkerSync sync = workerSync;

                int sc = 0;
                for (int c = 0; c < conc; c += s) {
                    evbelix_stride_actor1(c, c + s);
                    // The checkpoint target rises by four, the worker count, per stride; strides
                    // starting at 0, 4 and 8 wait for 4, 8 and 12. The last wait keeps judging
                    // from starting until all workers have finished every stride.
                    sync.awaitCheckpoint(sc += 4);
                }

                // stopping is the value copied from control.stopping when this barrier was built.
                // On a break, the last pass is judged without a reset.
                if (sync.stopping) {
                    break;
                }

                // Thread index 0 selects the first quarter of the arrays.
                evbelix_consume_reinit(counter, ss, rs, null, conc, 0);

                // The worker whose tryStartUpdate returns true builds the next barrier from the
                // current control.stopping. postUpdate is then called by each worker, whether or
                // not it built the barrier.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

            }

            evbelix_ni_consume_final(counter, ss, rs, null, conc, 0);
            return counter;
        }

        /**
         * Runs actor1 on indices from started (inclusive) to stopped (exclusive), with the arrays
         * copied into locals before the loop.
         */
        private void evbelix_stride_actor1(int started, int stopped) {
            S1__S1_S2_L2__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;

            for (int i = started; i < stopped; i++) {

                ss[i].actor1();

            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        S1__S1_S2_L2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_S2_L2__S2__S2_Test s;

        public EvbelixThread_actor2(S1__S1_S2_L2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_S2_L2__S2__S2_Test s) {
            super("EvbelixThread_actor2");

            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass loop as actor1, with affinity entry 1 and slice 1.
         */
        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int conc = config.strideSize * config.strideCount;
            int s = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                int sc = 0;
                for (int c = 0; c < conc; c += s) {
                    evbelix_stride_actor2(c, c + s);
                    sync.awaitCheckpoint(sc += 4);
                }

                if (sync.stopping) {
                    break;
                }

                // Thread index 1 selects the second quarter of the arrays.
                evbelix_consume_reinit(counter, ss, rs, null, conc, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

            }

            evbelix_ni_consume_final(counter, ss, rs, null, conc, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int started, int stopped) {
            S1__S1_S2_L2__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;

            for (int i = started; i < stopped; i++) {

                // Each instance is paired with the result at the same index, so actor2 writes into
                // rs[i].
                S1__S1_S2_L2__S2__S2_Test s = ss[i];
                LLL_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        S1__S1_S2_L2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_S2_L2__S2__S2_Test s;

        public EvbelixThread_actor3(S1__S1_S2_L2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_S2_L2__S2__S2_Test s) {
            super("EvbelixThread_actor3");

            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass loop as actor1, with affinity entry 2 and slice 2.
         */
        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int conc = config.strideSize * config.strideCount;
            int s = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                int sc = 0;
                for (int c = 0; c < conc; c += s) {
                    evbelix_stride_actor3(c, c + s);
                    sync.awaitCheckpoint(sc += 4);
                }

                if (sync.stopping) {
                    break;
                }

                // Thread index 2 selects the third quarter of the arrays.
                evbelix_consume_reinit(counter, ss, rs, null, conc, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

            }

            evbelix_ni_consume_final(counter, ss, rs, null, conc, 2);
            return counter;
        }

        private void evbelix_stride_actor3(int started, int stopped) {
            S1__S1_S2_L2__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;

            for (int i = started; i < stopped; i++) {

                ss[i].actor3();

            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        S1__S1_S2_L2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_S2_L2__S2__S2_Test s;

        public EvbelixThread_actor4(S1__S1_S2_L2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_S2_L2__S2__S2_Test s) {
            super("EvbelixThread_actor4");

            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same pass loop as actor1, with affinity entry 3 and slice 3.
         */
        private Counter<LLL_Result> evbelix_iteration_actor4() {
            int conc = config.strideSize * config.strideCount;
            int s = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                int sc = 0;
                for (int c = 0; c < conc; c += s) {
                    evbelix_stride_actor4(c, c + s);
                    sync.awaitCheckpoint(sc += 4);
                }

                if (sync.stopping) {
                    break;
                }

                // Thread index 3 selects the last quarter, which always ends at conc.
                evbelix_consume_reinit(counter, ss, rs, null, conc, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

            }

            // Final judging of the last pass for slice 3. The worker's counter is then returned as
            // this thread's result.
            evbelix_ni_consume_final(counter, ss, rs, null, conc, 3);
            return counter;
        }

        private void evbelix_stride_actor4(int started, int stopped) {
            S1__S1_S2_L2__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;

            for (int i = started; i < stopped; i++) {

                ss[i].actor4();

            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
