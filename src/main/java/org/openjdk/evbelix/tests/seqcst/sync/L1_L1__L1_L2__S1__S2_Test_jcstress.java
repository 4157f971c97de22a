/*
 * Runs a four-actor concurrency test on a shared object type and tallies the six-int outcomes it
 * produces. sanityCheck first runs every actor once on a single instance. It then hands an
 * estimator to the config that reports allocated bytes and elapsed time for a given number of
 * instances. The measured run preallocates strideSize*strideCount test/result pairs and starts
 * four workers that each sweep the whole array, meeting at WorkerSync checkpoints after every
 * stride. The workers repeat until a stop flag, set after config.time milliseconds, reaches them
 * through a replacement WorkerSync. After each pass every worker arbitrates, records and clears
 * its own quarter of the array, so each index is counted by one thread.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIIII_Result;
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
 * config and control are used here without a declaration, so they come from Runner; the result
 * type IIIIII_Result fixes what every Counter in this class holds.
 */
public final class L1_L1__L1_L2__S1__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIIIII_Result> {

    /**
     * Volatile because one worker replaces this barrier between passes and the other three must
     * see the new instance when they next read it. Each worker copies it into a local at the start
     * of a pass, so a single pass uses one instance from its first stride to its postUpdate.
     */
    volatile WorkerSync workerSync;


    public L1_L1__L1_L2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first; a throwable from any actor there propagates out before the
     * resource estimate is attempted.
     */
    @Override
    public void sanityCheck(Counter<IIIIII_Result> counter) throws java.lang.Throwable  {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once with the shared instance and shared result; evbelix_sanityCheck_API passes
     * null for t, so only s and r are used.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__L1_L2__S1__S2_Test t;
        L1_L1__L1_L2__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__L1_L2__S1__S2_Test t, L1_L1__L1_L2__S1__S2_Test s, IIIIII_Result r) {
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
         * Clearing the references lets the instance and result be collected once the caller has
         * joined this thread.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Same shape as the actor1 wrapper, calling actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__L1_L2__S1__S2_Test t;
        L1_L1__L1_L2__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__L1_L2__S1__S2_Test t, L1_L1__L1_L2__S1__S2_Test s, IIIIII_Result r) {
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
     * actor3 takes no result argument, so r is kept only to be cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__L1_L2__S1__S2_Test t;
        L1_L1__L1_L2__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__L1_L2__S1__S2_Test t, L1_L1__L1_L2__S1__S2_Test s, IIIIII_Result r) {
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

    /**
     * Like the actor3 wrapper, calls actor4 without a result; r is held only so purge can clear
     * it.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__L1_L2__S1__S2_Test t;
        L1_L1__L1_L2__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__L1_L2__S1__S2_Test t, L1_L1__L1_L2__S1__S2_Test s, IIIIII_Result r) {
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
     * Runs the four actors once each on a fresh instance and result, then arbitrates and records
     * that single outcome. This proves the actor and arbiter methods can be called before any
     * stride sizing or measured run happens.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> counter) throws java.lang.Throwable {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_L2__S1__S2_Test _local_s = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_L2__S1__S2_Test();
        IIIIII_Result _local_r = new IIIIII_Result();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, _local_s, _local_r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, _local_s, _local_r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, _local_s, _local_r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, _local_s, _local_r);
        // All four are started before any join, so the actors run concurrently against the same
        // instance rather than in sequence.
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        // Joins go in actor order, and the first non-null throwable is rethrown at once, so later
        // actors are not joined or purged when an earlier one failed.
        actor1.join();
        if (actor1.throwable() != null) throw actor1.throwable();
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) throw actor2.throwable();
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) throw actor3.throwable();
        actor3.purge();
        actor4.join();
        if (actor4.throwable() != null) throw actor4.throwable();
        actor4.purge();
        // arbiter runs only after all four joins, so it sees the final state left by every actor;
        // the outcome is recorded once with count 1.
        _local_s.arbiter(_local_r);
        counter.record(_local_r, 1);
    }

    /**
     * Runs actor1 over entries 0..counts-1 and returns the difference of two getAllocatedBytes
     * readings taken around the loop, which runWith adds to reply[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int counts;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int counts) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.counts = counts;
        }

        @Override
        
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, counts);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * Index c pairs ss[c] with rs[c]; counts must not exceed either array's length or the loop
         * throws ArrayIndexOutOfBoundsException.
         */
        private void evbelix_check_actor1(L1_L1__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int counts) {
            for (int c = 0; c < counts; c++) {
                L1_L1__L1_L2__S1__S2_Test s = ss[c];
                IIIIII_Result r = rs[c];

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
     * Same as the actor1 estimator thread, but each entry gets actor2 with its paired result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int counts;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int counts) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.counts = counts;
        }

        @Override
        
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, counts);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(L1_L1__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int counts) {
            for (int c = 0; c < counts; c++) {
                L1_L1__L1_L2__S1__S2_Test s = ss[c];
                IIIIII_Result r = rs[c];

                s.actor2(r);
            }

        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * actor3 takes no result, so rs is never read in this thread and is only cleared by purge.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int counts;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int counts) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.counts = counts;
        }

        @Override
        
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, counts);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * Only ss is indexed here; with counts 0 the loop body never runs and the returned byte
         * difference covers just the readings themselves.
         */
        private void evbelix_check_actor3(L1_L1__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int counts) {
            for (int c = 0; c < counts; c++) {
                L1_L1__L1_L2__S1__S2_Test s = ss[c];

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
     * Like the actor3 estimator thread, walks ss only and calls actor4 on each entry.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int counts;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int counts) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.counts = counts;
        }

        @Override
        
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, counts);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(L1_L1__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int counts) {
            for (int c = 0; c < counts; c++) {
                L1_L1__L1_L2__S1__S2_Test s = ss[c];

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
     * Supplies config.adjustStrideCount with a way to measure a batch of a given size; every
     * outcome it produces is recorded into the counter it was built with.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        
        public void runWith(int counts, long[] reply) {
            // The start readings come before the arrays are filled, so allocation and time for
            // building the pairs are included in the totals.
            long startTime = System.nanoTime();
            long startTime0 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            L1_L1__L1_L2__S1__S2_Test[] ss = new L1_L1__L1_L2__S1__S2_Test[counts];
            IIIIII_Result[] rs = new IIIIII_Result[counts];
            for (int c = 0; c < counts; c++) {
               L1_L1__L1_L2__S1__S2_Test s = new L1_L1__L1_L2__S1__S2_Test();
                rs[c] = new IIIIII_Result();
                ss[c] = s;
            }

            // All four threads are constructed and started on this one line before any join, so
            // the actors overlap on the same instances.
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, counts);            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, counts);            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, counts);            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, counts);            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // Each actor's allocation figure is read with result() after its join and before purge
            // drops its array references.
            try {
                actor1.join();
                reply[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException ie) {
            }
            try {
                actor2.join();
                reply[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException ie) {
            }
            try {
                actor3.join();
                reply[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException ie) {
            }
            try {
                actor4.join();
                reply[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException ie) {
            }

            // Arbitration starts only after all four joins, so each arbiter call sees the final
            // state left by every actor for that index.
            for (int c = 0; c < counts; c++) {
               L1_L1__L1_L2__S1__S2_Test s = ss[c];
                IIIIII_Result r = rs[c];
               s.arbiter(r);
            }

            // Recording is a separate pass after every entry has been arbitrated.
            for (int c = 0; c < counts; c++) {
                IIIIII_Result r = rs[c];
                counter.record(r, 1);
            }
            // The end readings follow recording, so reply covers setup, the actors, arbitration
            // and recording together.
            long endTime = System.nanoTime();
            long endTime0 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            reply[0] += (endTime0 - startTime0);
            reply[1] += (endTime - startTime);
        }
    }

    /**
     * Only hands an estimator bound to counter to the config; whatever runs it records outcomes
     * into the same counter that sanityCheck was given.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> counter) throws java.lang.Throwable {
        config.adjustStrideCount(new L1_L1__L1_L2__S1__S2_Test_jcstress.TestResourceEstimator(counter));
    }

    /**
     * Prepares the shared arrays and barrier, starts the four workers and returns them still
     * running after the configured time. The stop request is only raised here; the workers notice
     * it later through a WorkerSync that one of them creates.
     */
    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
        int strideSize = config.strideSize;
        int strideCount = config.strideCount;
        // For example, strideSize 100 and strideCount 4 give 400 test/result pairs, all built up
        // front before any worker starts.
        int totalSize = strideSize * strideCount;

        L1_L1__L1_L2__S1__S2_Test[] ss = new L1_L1__L1_L2__S1__S2_Test[totalSize];
        IIIIII_Result[] rs = new IIIIII_Result[totalSize];
        for (int i = 0; i < totalSize; i++) {
            ss[i] = new L1_L1__L1_L2__S1__S2_Test();
            rs[i] = new IIIIII_Result();
        }

        // The barrier is created for four parties, one per worker, and starts with stopping false,
        // so the first pass always runs in full.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Must be cleared before the workers start, because each replacement WorkerSync copies
        // control.stopping when it is built.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                /* Failed to bind; just ignore */
            }
        }

        // List order matches the threadIndex each worker passes to the consume methods (0 to 3)
        // and the localAffinityMap slot it binds to.
        ArrayList<CounterThread<IIIIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIIIII_Result> thread : threads) {
            thread.start();
        }

        // With config.time of zero or less there is no wait, and the stop flag is raised right
        // after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers do not read this directly; it takes effect only when a worker builds the next
        // WorkerSync from it, and that sync's pass ends in the break.
        control.stopping = true;

        // The threads are returned without a join; their counters become available from whatever
        // joins them later.
        return threads;
    }

    /**
     * Arbitrates and records one quarter of the array without clearing anything, for the final
     * pass after which no further pass runs. Bounds come from integer division: with totalSize 10,
     * thread 0 gets [0,2), thread 1 [2,5), thread 2 [5,7) and thread 3 [7,10). Together the
     * quarters cover every index once, even when totalSize is not a multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<IIIIII_Result> counter, L1_L1__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L1_L2__S1__S2_Test test, int totalSize, int threadIndex) {
        int startIndex = totalSize * threadIndex / 4;
        int stopIndex = totalSize * (threadIndex + 1) / 4;

        for (int i = startIndex; i < stopIndex; i++) {
            IIIIII_Result r = rs[i];
            L1_L1__L1_L2__S1__S2_Test s = ss[i];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Like evbelix_ni_consume_final, but after arbitrating each entry it also zeroes the test's x1
     * and x2 and all six result fields, so the next pass starts every pair from zeros. The quarter
     * bounds are the same, so no two workers touch the same index here.
     */
    public static void evbelix_consume_reinit(Counter<IIIIII_Result> counter, L1_L1__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L1_L2__S1__S2_Test test, int totalSize, int threadIndex) {
        int startIndex = totalSize * threadIndex / 4;
        int stopIndex = totalSize * (threadIndex + 1) / 4;

        for (int i = startIndex; i < stopIndex; i++) {
            IIIIII_Result r = rs[i];
            L1_L1__L1_L2__S1__S2_Test s = ss[i];
            s.arbiter(r);
                    // The test fields are cleared after arbiter has read them; doing it earlier
                    // would make arbitration see zeros.
                    ss[i].x1 = 0;
                    ss[i].x2 = 0;
            counter.record(r, 1);
                    // The result is passed to the counter before its fields are zeroed.
                    rs[i].r1 = 0;
                    rs[i].r2 = 0;
                    rs[i].r3 = 0;
                    rs[i].r4 = 0;
                    rs[i].r5 = 0;
                    rs[i].r6 = 0;
        }
    }

    /**
     * Inner (non-static) class so it can read the enclosing runner's config, control and
     * workerSync. test is passed null by internalRun.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
        L1_L1__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L1__L1_L2__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L1__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L1_L2__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats full passes over the shared arrays until the barrier in use reports stopping,
         * and consumes quarter 0 after each pass. It returns a counter local to this thread,
         * holding only the outcomes of the indices it consumed.
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor1() {
            int totalSize = L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.strideSize * L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.strideSize;
            Counter<IIIIII_Result> counter = new Counter();
            if (L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.localAffinity) {
            // Slot 0 of localAffinityMap belongs to this worker; the other workers use slots 1 to
            // 3.
            AffinitySupport.bind(L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }
            for (;;) {
                // Read once per pass, so a replacement made mid-pass by another worker does not
                // affect the checkpoints of this pass.
                WorkerSync sync = workerSync;
                int lastStride = 0;
                // With strideSize 3 and strideCount 2 (totalSize 6), the strides are [0,3) and
                // [3,6), and the checkpoint values passed are 4 and then 8.
                for (int start = 0; start < totalSize; start += strideSize) {
                    evbelix_stride_actor1(start, start + strideSize);
                    // The value grows by 4 per stride, matching the four parties given to
                    // WorkerSync, so all workers wait at the same checkpoint numbers.
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }
                // stopping is checked only after a complete pass, so the last pass's results are
                // consumed by evbelix_ni_consume_final below rather than being cleared.
                if (sync.stopping) {
                    break;
                }
                // Clears and counts only quarter 0; the other three workers handle the rest of the
                // array in parallel.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
                // Only the worker for which tryStartUpdate returns true installs the next barrier,
                // built from the current control.stopping value.
                if (sync.tryStartUpdate()) {
                    L1_L1__L1_L2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__L1_L2__S1__S2_Test_jcstress.this.control.stopping, 4, L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                // Every worker calls postUpdate after the optional replacement, including those
                // that did not replace the barrier.
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
        
            return counter;
        }

        /**
         * Runs actor1 on each index in [start,end), all of which are shared with the other three
         * workers during the same stride.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L1__L1_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L1__L1_L2__S1__S2_Test s = ss[i];
                IIIIII_Result r = rs[i];
                int t = r.evbelix_trap;
                        s.actor1(r);
            }
        
        }
        /**
         * Called by the thread's owner after it finishes, dropping the shared arrays.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Same loop as EvbelixThread_actor1 with index 1: it binds to localAffinityMap[1], calls
     * actor2 with each result and consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
        L1_L1__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L1__L1_L2__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L1__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L1_L2__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Identical in structure to the actor1 iteration; only the actor call, the affinity slot
         * and the quarter index 1 differ.
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor2() {
            int totalSize = L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.strideSize * L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.strideSize;
            Counter<IIIIII_Result> counter = new Counter();
            if (L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int lastStride = 0;
                for (int start = 0; start < totalSize; start += strideSize) {
                    evbelix_stride_actor2(start, start + strideSize);
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
                if (sync.tryStartUpdate()) {
                    L1_L1__L1_L2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__L1_L2__S1__S2_Test_jcstress.this.control.stopping, 4, L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
        
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            L1_L1__L1_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L1__L1_L2__S1__S2_Test s = ss[i];
                IIIIII_Result r = rs[i];
                int t = r.evbelix_trap;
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
     * Same loop with index 2, binding to localAffinityMap[2] and calling actor3, which takes no
     * result, so rs is read only by the consume methods.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
        L1_L1__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L1__L1_L2__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L1__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L1_L2__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Consumes quarter 2 after each pass and at the end, the same way as the other workers.
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor3() {
            int totalSize = L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.strideSize * L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.strideSize;
            Counter<IIIIII_Result> counter = new Counter();
            if (L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int lastStride = 0;
                for (int start = 0; start < totalSize; start += strideSize) {
                    evbelix_stride_actor3(start, start + strideSize);
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
                if (sync.tryStartUpdate()) {
                    L1_L1__L1_L2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__L1_L2__S1__S2_Test_jcstress.this.control.stopping, 4, L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
        
            return counter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            L1_L1__L1_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L1__L1_L2__S1__S2_Test s = ss[i];
                        s.actor3();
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
     * Same loop with index 3, binding to localAffinityMap[3] and calling actor4 without a result.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIIII_Result> {
        L1_L1__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L1__L1_L2__S1__S2_Test test;

        public EvbelixThread_actor4(L1_L1__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L1_L2__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Consumes the last quarter, which ends at totalSize, so any remainder left by the integer
         * division falls within this worker's range.
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor4() {
            int totalSize = L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.strideSize * L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.strideSize;
            Counter<IIIIII_Result> counter = new Counter();
            if (L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int lastStride = 0;
                for (int start = 0; start < totalSize; start += strideSize) {
                    evbelix_stride_actor4(start, start + strideSize);
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);
                if (sync.tryStartUpdate()) {
                    L1_L1__L1_L2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__L1_L2__S1__S2_Test_jcstress.this.control.stopping, 4, L1_L1__L1_L2__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
        
            return counter;
        }

        private void evbelix_stride_actor4(int start, int end) {
            L1_L1__L1_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L1__L1_L2__S1__S2_Test s = ss[i];
                        s.actor4();
            }
        
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

}
