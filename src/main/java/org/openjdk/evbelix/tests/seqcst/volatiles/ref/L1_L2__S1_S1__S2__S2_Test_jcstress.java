/*
 * Runs a four-actor concurrency test on instances of L1_L2__S1_S1__S2__S2_Test and collects each
 * instance's LLLL_Result outcome into counters. A one-shot API check first runs each actor once on
 * a single shared instance. A resource check then runs every actor over a batch while measuring
 * allocated bytes and elapsed time for config.adjustStrideCount. The main run allocates strideSize
 * * strideCount instances and starts four workers that sweep them stride by stride, meeting at
 * checkpoints on a shared WorkerSync. Raising control.stopping after config.time milliseconds ends
 * the run. After each full sweep every worker judges and records its own quarter of the instances
 * and clears it for reuse, and one worker installs a fresh WorkerSync for the next round.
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
 * Runner supplies the config and control objects used below, and the type argument fixes
 * LLLL_Result as the outcome type every Counter here records.
 */
public final class L1_L2__S1_S1__S2__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Shared by all four main workers and replaced once per round by one of them; volatile, so a
     * reference installed by one worker is seen by the others when they re-read it at the top of
     * their loop.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        // The API check runs first, and any throwable it rethrows propagates out, so the resource
        // check is then not run.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Holds the instance s and result r for a single call of actor1; purge drops all three
     * references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1_S1__S2__S2_Test t;
        L1_L2__S1_S1__S2__S2_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor1(L1_L2__S1_S1__S2__S2_Test t, L1_L2__S1_S1__S2__S2_Test s, LLLL_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but actor2 takes no result argument, so r is only
     * held and released.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1_S1__S2__S2_Test t;
        L1_L2__S1_S1__S2__S2_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor2(L1_L2__S1_S1__S2__S2_Test t, L1_L2__S1_S1__S2__S2_Test s, LLLL_Result r) {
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

    /**
     * Same shape as the other check threads; calls actor3 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1_S1__S2__S2_Test t;
        L1_L2__S1_S1__S2__S2_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor3(L1_L2__S1_S1__S2__S2_Test t, L1_L2__S1_S1__S2__S2_Test s, LLLL_Result r) {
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
     * Same shape as the other check threads; calls actor4 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1_S1__S2__S2_Test t;
        L1_L2__S1_S1__S2__S2_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor4(L1_L2__S1_S1__S2__S2_Test t, L1_L2__S1_S1__S2__S2_Test s, LLLL_Result r) {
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

    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        // One fresh instance and one result are shared by all four actors, so each actor runs
        // against the others exactly once.
        L1_L2__S1_S1__S2__S2_Test s = new L1_L2__S1_S1__S2__S2_Test();
        LLLL_Result r = new LLLL_Result();

        // The first constructor argument is null; the threads call methods only on s.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four threads are started before any join, so the actors can overlap in time.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins run in actor order, so if several actors fail, the throwable of the
        // lowest-numbered failing actor is rethrown, and the later threads are left unjoined and
        // unpurged.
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

        // arbiter runs only after all four joins have returned without a throwable, so it sees
        // every actor's effects; the outcome is then recorded with weight 1.
        s.arbiter(r);

        counter.record(r, 1);
    }

    /**
     * Drives actor1 across the first size entries of the batch and returns the change in
     * AllocProfileSupport.getAllocatedBytes() measured around that sweep.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1_S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1_S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocBytes;
        }

        /**
         * Walks indices 0 to size-1 in order, pairing ss[c] with rs[c]; size must not exceed the
         * length of either array.
         */
        private void evbelix_check_actor1(L1_L2__S1_S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        /**
         * Drops the array references once the estimator has read the result.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, except actor2 is called with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1_S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1_S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocBytes;
        }

        private void evbelix_check_actor2(L1_L2__S1_S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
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

    /**
     * Same as the actor1 resource thread, except actor3 is called with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1_S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1_S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocBytes;
        }

        private void evbelix_check_actor3(L1_L2__S1_S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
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

    /**
     * Same as the actor1 resource thread, except actor4 is called with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S1_S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1_S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocBytes;
        }

        private void evbelix_check_actor4(L1_L2__S1_S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures a trial run of a given size: runWith builds assumedIters instances, runs all four
     * actors over them in parallel, judges and records every outcome, and adds bytes and
     * nanoseconds to results.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * results needs at least two slots, and both are added to rather than overwritten, so
         * repeated calls accumulate. Example: two calls of 1000 iterations each leave the sum of
         * both run times in results[1].
         */
        @Override
        public void runWith(int assumedIters, long[] results) {
            // Timer and allocation baselines are taken before the batch is allocated, so setup
            // cost counts toward both totals.
            long initTime = System.nanoTime();
            long initAlloc = AllocProfileSupport.getAllocatedBytes();

            L1_L2__S1_S1__S2__S2_Test[] ss = new L1_L2__S1_S1__S2__S2_Test[assumedIters];
            LLLL_Result[] rs = new LLLL_Result[assumedIters];

            // Each index gets its own instance and result; the four threads later share ss and rs
            // by index.
            for (int c = 0; c < assumedIters; c++) {
                L1_L2__S1_S1__S2__S2_Test s = new L1_L2__S1_S1__S2__S2_Test();
                LLLL_Result r = new LLLL_Result();
                ss[c] = s;
                rs[c] = r;
            }

            // All four threads receive the same arrays and the same count, so every instance is
            // touched by every actor.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, assumedIters);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, assumedIters);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, assumedIters);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, assumedIters);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // An interrupted join skips that thread's allocation figure and its purge, and the
            // method carries on with the next thread.
            try {
                t1.join();
                // The bytes each worker reports go into results[0] on top of the whole-run delta
                // added at the end.
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { /* skip */ }

            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { /* skip */ }

            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { /* skip */ }

            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) { /* skip */ }

            // Runs after the join block, so when no join was interrupted, arbiter sees each
            // instance after all four actors have finished with it.
            for (int c = 0; c < assumedIters; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Each outcome is recorded with weight 1 into the estimator's counter, which is the
            // counter handed to sanityCheck.
            for (int c = 0; c < assumedIters; c++) {
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            results[0] += (endAlloc - initAlloc); // bytes per N iters
            results[1] += (endTime - initTime); // time per N iters
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        // The estimator records its trial outcomes into the same counter the API check uses.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Each round sweeps all instances. Example: strideSize 100 and strideCount 40 give 4000
        // instances, swept in 40 strides of 100.
        int totalInstances = config.strideSize * config.strideCount;

        L1_L2__S1_S1__S2__S2_Test[] ss = new L1_L2__S1_S1__S2__S2_Test[totalInstances];
        LLLL_Result[] rs = new LLLL_Result[totalInstances];

        // Arrays are filled once; every round reuses these same objects, which are cleared between
        // rounds rather than reallocated.
        for (int c = 0; c < totalInstances; c++) {
            ss[c] = new L1_L2__S1_S1__S2__S2_Test();
            rs[c] = new LLLL_Result();
        }

        // The first WorkerSync starts with stopping false and the count 4, matching the four
        // workers below. Resetting control.stopping lets the WorkerSync objects the workers build
        // later copy a not-stopping state until the timer ends.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // Binding failures are ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) { /* skip */ }
        }

        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<CounterThread<LLLL_Result>>(4);

        // Each worker class fixes its own actorId (0 to 3), which picks its affinity slot and the
        // quarter it judges; the third argument, sp, is passed as null.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        // Workers are started here but not joined; the returned list is how their counters are
        // reached.
        for (CounterThread<LLLL_Result> t : threads) {
            t.start();
        }

        // With config.time at 0 or below there is no sleep, but the workers still finish their
        // first round, because the first WorkerSync was built with stopping false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { /* skip */ }
        }

        // Only WorkerSync objects built after this write is seen copy the flag, so the round in
        // progress completes and the stop takes effect at the end of the next round that uses such
        // an object.
        control.stopping = true;

        return threads;
    }


    /**
     * Last-round counterpart of evbelix_consume_reinit: judges and records the caller's quarter
     * without clearing it, since no further round uses it. Example: totalInstances 10 splits into
     * [0,2), [2,5), [5,7) and [7,10) for actorId 0 to 3, so the four callers cover each index
     * once.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_L2__S1_S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1_S1__S2__S2_Test sp, int totalInstances, int actorId) {
        // Multiplying before dividing keeps the quarters contiguous and gap-free, which needs 4 *
        // totalInstances to fit in an int.
        int start = actorId * totalInstances / 4;
        int end = (actorId + 1) * totalInstances / 4;

        for (int c = start; c < end; c++) {
            LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }

    }

    /**
     * Judges and records one quarter, then resets it for the next round: x1 and x2 on each
     * instance and r1 to r4 on each result are set back to null.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_L2__S1_S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1_S1__S2__S2_Test sp, int totalInstances, int actorId) {
        // Uses the same quarter split as evbelix_ni_consume_final. Both must use the same
        // formula, or some instances would be recorded twice or never.
        int start = actorId * totalInstances / 4;
        int end = (actorId + 1) * totalInstances / 4;

        for (int c = start; c < end; c++) {
            LLLL_Result r = rs[c];
            L1_L2__S1_S1__S2__S2_Test s = ss[c];
            // arbiter runs before the instance fields are cleared and record runs before the
            // result fields are cleared, so both see the values the actors left.
            s.arbiter(r);
            s.x1 = null; s.x2 = null;
            counter.record(r, 1);
            // Clearing after recording makes the next round start every rs[c] with null fields.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }

    }

    /**
     * Main worker for actor1. As an inner class it reads config, control and workerSync of the
     * enclosing runner, and it is the only worker that passes rs[c] into its actor.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_L2__S1_S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;

        L1_L2__S1_S1__S2__S2_Test sp;

        public EvbelixThread_actor1(L1_L2__S1_S1__S2__S2_Test[] ss,
                                     LLLL_Result[] rs,
                                     L1_L2__S1_S1__S2__S2_Test sp) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sp = sp;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round reads workerSync once and uses that object for the whole round, so a
         * replacement installed by another worker does not change the checkpoints of the round in
         * progress.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            L1_L2__S1_S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            int totalInstances = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            // Local to this thread, so no other worker records into it; it is returned when the
            // loop ends.
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();

            int checkpointCounter;
            // Binds to slot 0 of localAffinityMap; the other workers use slots 1 to 3, so the map
            // needs at least four entries.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                checkpointCounter = 0;
                // Strides are [0,stride), [stride,2*stride) and so on; because totalInstances is a
                // whole multiple of stride, the last stride ends exactly at totalInstances and c +
                // stride never passes the arrays' end.
                for (int c = 0; c < totalInstances; c += stride) {
                    evbelix_stride_actor1(c, c + stride);

                    // The checkpoint value rises by 4 per stride, one per worker. Example:
                    // strideCount 3 gives checkpoints 4, 8 and 12 in each round, starting again
                    // from 4 with the next WorkerSync.
                    checkpointCounter += 4;
                    sync.awaitCheckpoint(checkpointCounter);
                }

                // The stop decision comes from this round's WorkerSync, so all workers sharing it
                // take the same branch; the last round records without clearing and leaves the
                // loop.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, sp, totalInstances, 0);
                    break;
                }

                // Handles only quarter 0, so the four workers' calls together cover every instance
                // once per round.
                evbelix_consume_reinit(counter, ss, rs, sp, totalInstances, 0);

                // Only a worker for which tryStartUpdate returns true builds the next WorkerSync,
                // copying control.stopping into it; every worker, winner or not, then calls
                // postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor1 on each instance in [start, end), together with its matching result.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L2__S1_S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_L2__S1_S1__S2__S2_Test s  = ss[c];
                LLLL_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops all three references once the worker has returned its counter.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sp = null;
        }
    }

    /**
     * Same round structure as EvbelixThread_actor1, with actorId 1 and affinity slot 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_L2__S1_S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;

        L1_L2__S1_S1__S2__S2_Test sp;

        public EvbelixThread_actor2(L1_L2__S1_S1__S2__S2_Test[] ss,
                                     LLLL_Result[] rs,
                                     L1_L2__S1_S1__S2__S2_Test sp) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sp = sp;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            L1_L2__S1_S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            int totalInstances = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();

            int checkpointCounter;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                checkpointCounter = 0;
                for (int c = 0; c < totalInstances; c += stride) {
                    evbelix_stride_actor2(c, c + stride);

                    checkpointCounter += 4;
                    sync.awaitCheckpoint(checkpointCounter);
                }

                if (sync.stopping) {
                    // actorId 1 selects the second quarter of the instances.
                    evbelix_ni_consume_final(counter, ss, rs, sp, totalInstances, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, sp, totalInstances, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Calls actor2 on each instance in [start, end); actor2 gets no result object.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_L2__S1_S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_L2__S1_S1__S2__S2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sp = null;
        }
    }

    /**
     * Same round structure as EvbelixThread_actor1, with actorId 2 and affinity slot 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_L2__S1_S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;

        L1_L2__S1_S1__S2__S2_Test sp;

        public EvbelixThread_actor3(L1_L2__S1_S1__S2__S2_Test[] ss,
                                     LLLL_Result[] rs,
                                     L1_L2__S1_S1__S2__S2_Test sp) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sp = sp;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            L1_L2__S1_S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            int totalInstances = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();

            int checkpointCounter;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                checkpointCounter = 0;
                for (int c = 0; c < totalInstances; c += stride) {
                    evbelix_stride_actor3(c, c + stride);

                    checkpointCounter += 4;
                    sync.awaitCheckpoint(checkpointCounter);
                }

                if (sync.stopping) {
                    // actorId 2 selects the third quarter of the instances.
                    evbelix_ni_consume_final(counter, ss, rs, sp, totalInstances, 2);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, sp, totalInstances, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Calls actor3 on each instance in [start, end) with no result object.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_L2__S1_S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_L2__S1_S1__S2__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sp = null;
        }
    }

    /**
     * Same round structure as EvbelixThread_actor1, with actorId 3 and affinity slot 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_L2__S1_S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;

        L1_L2__S1_S1__S2__S2_Test sp;

        public EvbelixThread_actor4(L1_L2__S1_S1__S2__S2_Test[] ss,
                                     LLLL_Result[] rs,
                                     L1_L2__S1_S1__S2__S2_Test sp) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.sp = sp;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            L1_L2__S1_S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            int totalInstances = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();

            int checkpointCounter;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                checkpointCounter = 0;
                for (int c = 0; c < totalInstances; c += stride) {
                    evbelix_stride_actor4(c, c + stride);

                    checkpointCounter += 4;
                    sync.awaitCheckpoint(checkpointCounter);
                }

                if (sync.stopping) {
                    // actorId 3 selects the last quarter, which ends exactly at totalInstances.
                    evbelix_ni_consume_final(counter, ss, rs, sp, totalInstances, 3);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, sp, totalInstances, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Calls actor4 on each instance in [start, end) with no result object.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_L2__S1_S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_L2__S1_S1__S2__S2_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sp = null;
        }
    }


}
