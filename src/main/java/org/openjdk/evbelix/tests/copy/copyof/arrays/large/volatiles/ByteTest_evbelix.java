/*
 * Drives ByteTest with two actor threads and tallies every actor2 result into counters. Two sanity
 * checks run first: one executes both actors once on a single object, and the other hands the
 * config an estimator that measures time and allocation of full passes so stride counts can be
 * sized. internalRun then allocates strideSize * strideCount state/result pairs, starts one
 * CounterThread per actor and returns them while they still run. The threads sweep the pairs
 * stride by stride in lockstep through a shared WorkerSync, record and reset their half after each
 * round, and leave after the first round whose WorkerSync was built with stopping true, each
 * returning its own Counter.
 */
package org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles;

import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;

/**
 * Runner for ByteTest with two actors. Only actor2 writes a ZII_Result, and every run's result
 * is tallied in a Counter.
 */
public final class ByteTest_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.ZII_Result> {

    /**
     * Volatile because either actor may replace it between rounds while the other reads it.
     */
    volatile WorkerSync workerSync;

    /**
     * config is kept by the Runner base and read later for strideSize, strideCount, time,
     * spinLoopStyle and the affinity settings.
     */
    public ByteTest_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZII_Result> cnt) throws Throwable {
        // The API check runs before the resource check. The resource check may change the stride
        // count used by internalRun.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once for the API check. t is always passed as null, and r is held but never
     * handed to actor1.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest t;
        org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest s;
        org.openjdk.evbelix.infra.results.ZII_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest t, org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest s, org.openjdk.evbelix.infra.results.ZII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 takes no result, so r is left untouched by this thread.
            s.actor1();
        }

        @Override
        public void purge() {
            // Dropping the references lets the state and result be collected once the check is
            // done.
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * Counterpart for actor2. It shares s and r with the actor1 thread, so both run against the
     * same object.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest t;
        org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest s;
        org.openjdk.evbelix.infra.results.ZII_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest t, org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest s, org.openjdk.evbelix.infra.results.ZII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // The result object filled here is the one the check records.
            s.actor2(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * Runs both actors once on a single shared instance. Any exception thrown inside an actor is
     * rethrown here and fails the check.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZII_Result> cnt) throws Throwable {
        // t is left null. Both threads store it but never call through it.
        org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest t = null;
        // One state and one result serve both threads, so the check races the two actors on the
        // same object, as a real round does.
        org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest s = new org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest(); org.openjdk.evbelix.infra.results.ZII_Result r = new org.openjdk.evbelix.infra.results.ZII_Result();

        // Sanity check the basic friendly interface
        org.openjdk.evbelix.infra.runners.VoidThread th1 = new EvbelixThread_APICheck_actor1(t, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread th2 = new EvbelixThread_APICheck_actor2(t, s, r);
        // Start order does not decide which actor runs first, so either interleaving is a valid
        // run of the check.
        th1.start();
        th2.start();
        th1.join();
        // th1 is checked before th2 is joined, so a failure in actor1 is reported first and th2 is
        // left unpurged.
        if (th1.throwable() != null) throw th1.throwable();
        // th1 is purged before th2 is joined. The shared s and r are still held by th2 and by this
        // method.
        th1.purge();
        th2.join();
        if (th2.throwable() != null) throw th2.throwable();
        th2.purge();
        // The single result is recorded only if neither actor threw.
        cnt.record(r, 1);

    }

    /**
     * Runs actor1 over every repetition without strides or checkpoints, so the two threads move
     * through the arrays freely. internalRun returns the bytes measured around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest[] ss;
        org.openjdk.evbelix.infra.results.ZII_Result[] rs;
        /**
         * size is the repetitions count of the runWith call that built this thread.
         */
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest[] ss, org.openjdk.evbelix.infra.results.ZII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Allocation is measured only around the loop, so thread startup is not counted.
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long end = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // The difference of the two readings is this thread's share, which runWith adds to
            // destination[0].
            return (end - start);
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest[] ss, org.openjdk.evbelix.infra.results.ZII_Result[] rs, int size) {
            // size equals the array length passed by runWith, so every index is visited exactly
            // once.
            for (int i = 0; i < size; ++i) {
                // r is read but not passed, since actor1 takes no result.
                org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest t = ss[i]; org.openjdk.evbelix.infra.results.ZII_Result r = rs[i];
                t.actor1();
            }

        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same measurement as the actor1 variant, but each call fills rs[i], so these are the results
     * runWith later records.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest[] ss;
        org.openjdk.evbelix.infra.results.ZII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest[] ss, org.openjdk.evbelix.infra.results.ZII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Same window as actor1: only the loop is measured.
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long end = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (end - start);
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest[] ss, org.openjdk.evbelix.infra.results.ZII_Result[] rs, int size) {
            for (int i = 0; i < size; ++i) {
                org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest t = ss[i]; org.openjdk.evbelix.infra.results.ZII_Result r = rs[i];
                // Each repetition has its own result, so the two threads share only the state
                // object at index i.
                t.actor2(r);
            }

        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Wraps a Counter so that measurement runs also contribute outcomes. The runner uses it only
     * through config.adjustStrideCount.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        /**
         * Same counter the sanity check was given, so estimator outcomes land in the same tally as
         * the API check.
         */
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZII_Result> cnt) {
            this.counter = cnt;
        }

        /**
         * destination[0] accumulates allocated bytes: each actor thread's own measurement plus
         * this thread's setup and tally. destination[1] accumulates elapsed nanoseconds for the
         * whole call.
         */
        @Override
        public void runWith(int repetitions, long[] destination) {
            // Both clocks start before the arrays are built, so setup cost is part of the figures.
            long startTime = System.nanoTime();
            long startAllocations = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Setup shared state
            org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest[] ss = new org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest[repetitions];
            org.openjdk.evbelix.infra.results.ZII_Result[] rs = new org.openjdk.evbelix.infra.results.ZII_Result[repetitions];

            // Create instance state
            for (int c = 0; c < repetitions; c++) {
                // Fresh objects per repetition mean no reset is needed. Each pair is used by
                // exactly one actor1 call and one actor2 call.
                org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest s = new org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest(); org.openjdk.evbelix.infra.results.ZII_Result r = new org.openjdk.evbelix.infra.results.ZII_Result();
                rs[c] = r;
                ss[c] = s;
            }

            // Run the actor threads
            org.openjdk.evbelix.infra.runners.LongThread th1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, repetitions);
            // Both threads get the same arrays, so actor1's writes and actor2's reads meet at each
            // index.
            org.openjdk.evbelix.infra.runners.LongThread th2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, repetitions);
            th1.start();
            th2.start();
            // If the join is interrupted, that thread's bytes are not added and its references are
            // not purged. The other thread is still joined.
            try {
                // th1 is joined before th2, so actor1's bytes are added first. The order does not
                // change the sum.
                th1.join();
                destination[0] += th1.result();
                th1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                th2.join();
                // purge only drops this thread's references. The rs array is still read below.
                destination[0] += th2.result();
                th2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Read the results
            for (int c = 0; c < repetitions; c++) {
                org.openjdk.evbelix.infra.results.ZII_Result r = rs[c];
                // Every repetition's result is counted, so the estimator run also feeds the shared
                // counter.
                counter.record(r, 1);
            }

            // Collect resource usage stats
            long endTime = System.nanoTime();
            long endAllocations = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Values are added rather than assigned, so a caller can sum several runWith calls in
            // one array.
            destination[0] += (endAllocations - startAllocations);
            destination[1] += (endTime - startTime);
        }

    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZII_Result> cnt) throws Throwable {
        // The estimator is handed to the config, which is expected to size strides from the
        // measured costs.
        config.adjustStrideCount(
                new TestResourceEstimator(cnt)
        );
    }

    /**
     * Builds fresh pairs, starts both actor threads and, after config.time milliseconds, raises
     * control.stopping before returning the threads.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.ZII_Result>> internalRun() {
        // Each actor walks every item once per round. With strideSize 100 and strideCount 50 that
        // is 5000 pairs, synchronized 50 times.
        int totalItems = (config.strideSize * config.strideCount);

        // ss[c] and rs[c] form one pair. actor1 touches only ss, and actor2 touches both.
        org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest[] ss = new org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest[totalItems];
        org.openjdk.evbelix.infra.results.ZII_Result[] rs = new org.openjdk.evbelix.infra.results.ZII_Result[totalItems];

        // Create instance state
        for (int c = 0; c < (totalItems); c++) {
            // Every item gets its own objects, so no two indexes share state.
            ss[c] = new org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest();
            rs[c] = new org.openjdk.evbelix.infra.results.ZII_Result();
        }

        // The first WorkerSync starts with stopping false, so at least one full round always runs.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Cleared before the actors start. The first replacement WorkerSync copies this flag.
        control.stopping = false;

        // This binds the calling thread, not the actors. Any failure is ignored and the run
        // continues unbound.
        if (config.localAffinity) {
            try {
                // Attempt to bind thread locally
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (java.lang.Exception e) {
                // do nothing
            }
        }

        // Create threads
        java.util.ArrayList<CounterThread<org.openjdk.evbelix.infra.results.ZII_Result>> threads = new java.util.ArrayList<>(2);
        // The t argument is null for both threads. It is only passed along to the consume methods,
        // which do not use it.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        // Run the actor threads
        for (org.openjdk.evbelix.infra.runners.CounterThread ct : threads) {
            ct.start();
        }

        // Sleep for a given time
        if (config.time > 0) {
            try {
                // An interrupt only shortens the wait. stopping is still raised below.
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (java.lang.InterruptedException e) {
                // do nothing
            }
        }

        // The threads are returned still running. They stop only after they observe a WorkerSync
        // built with stopping true.
        control.stopping = true;

        // Each thread's internalRun returns its Counter once the thread leaves its round loop.
        return threads;
    }

    /**
     * Records this actor's half without resetting anything, and is used only for the final round.
     * Example: totalItems 5000 gives actor 0 indexes 0 to 2499 and actor 1 indexes 2500 to 4999.
     * With 5 items the split is 0..1 and 2..4, so each index is recorded by exactly one actor.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZII_Result> cnt, org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest[] ss, org.openjdk.evbelix.infra.results.ZII_Result[] rs, org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest t, int totalItems, int actorId) {
        // Record the data to the consumer
        int startIndex = (((totalItems) * actorId) / 2);
        int stopIndex = (((totalItems) * (actorId + 1)) / 2);
        for (int c = startIndex; c < stopIndex; c++) {
            org.openjdk.evbelix.infra.results.ZII_Result r = rs[c];
            org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest s = ss[c];
              // collect results
            cnt.record(r, 1);
        }
    }

    /**
     * Records this actor's half, then resets both state and result to their initial values so the
     * next round starts from a fresh object. The final variant skips the reset because no round
     * follows it.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZII_Result> cnt, org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest[] ss, org.openjdk.evbelix.infra.results.ZII_Result[] rs, org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest t, int totalItems, int actorId) {
        // Record the data to the consumer
        int startIndex = (((totalItems) * actorId) / 2);
        // Same split as evbelix_ni_consume_final, so each actor resets only the items it just
        // recorded.
        int stopIndex = (((totalItems) * (actorId + 1)) / 2);
        for (int c = startIndex; c < stopIndex; c++) {
            org.openjdk.evbelix.infra.results.ZII_Result r = rs[c];
            org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest s = ss[c];
              // collect results
            cnt.record(r, 1);
            // Recording comes before the reset, so the counted values are this round's. Clearing
            // copy returns the state to unpublished before the next round.
            s.copy = null;
            // The result goes back to false, 0, 0, so a stale value cannot be counted again.
            r.r1 = false;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Inner class, so it reads the runner's config, control and workerSync directly. Its counter
     * is returned from internalRun when the loop ends.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.ZII_Result> {
        org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest[] ss;
        org.openjdk.evbelix.infra.results.ZII_Result[] rs;
        org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest t;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest[] ss, org.openjdk.evbelix.infra.results.ZII_Result[] rs, org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZII_Result> evbelix_iteration_actor1() {
            // Equals the length of ss and rs, which internalRun built from the same config fields.
            int totalItems = (config.strideSize * config.strideCount);
            int strideSize = (config.strideSize * 1);
            org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest[] ss = this.ss;
            org.openjdk.evbelix.infra.results.ZII_Result[] rs = this.rs;
            org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest t = this.t;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Attempt to bind thread locally
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Each pass of this loop is one round over all items. The loop ends only through the
            // stopping branch.
            while (true) {
                // Read the volatile field once per round so every stride, the stop check and
                // postUpdate use the same WorkerSync, even after the other actor has installed a
                // new one.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // totalItems is a multiple of strideSize, so the last stride ends exactly at
                // totalItems. With 5000 items and stride 100, c runs 0, 100, ..., 4900 and
                // awaitCheckpoint sees 2, 4, ..., 100.
                for (int c = 0; c < totalItems; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // The checkpoint advances by 2 per stride, matching the party count of 2 given
                    // to every WorkerSync, so neither actor starts the next stride before the
                    // other finishes this one.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                // stopping is read from the same sync used this round, so both actors agree on
                // whether this was the last round.
                if (sync.stopping) {
                    // The last round records its results without reinit, then leaves the loop.
                    evbelix_ni_consume_final(cnt, ss, rs, t, totalItems, 0);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, t, totalItems, 0);
                // Only the actor that wins tryStartUpdate builds the next WorkerSync. It copies
                // control.stopping at that moment, so the round after the flag is set is the last
                // one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // postUpdate comes after the possible replacement, so the next loop pass reads the
                // new workerSync.
                sync.postUpdate();
            }

            // Finished, dump the data

            return cnt;
        }

        /**
         * Runs actor1 on indexes from min up to but not including max, once per state.
         */
        private void evbelix_stride_actor1(int min, int max) {
            org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest[] ss = this.ss;
            org.openjdk.evbelix.infra.results.ZII_Result[] rs = this.rs;
            for (int c = min; c < max; c++) {
                // read the state from the array and write the result
                org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest s = ss[c];
                // actor1 takes no result object. Only actor2 fills rs entries.
                s.actor1();
            }

        }

        /**
         * Called to release the arrays. The thread must not be iterating when this runs, because
         * the loop reads these fields.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }

    }

    /**
     * Mirror of the actor1 thread, except that it passes rs[c] to each actor2 call, binds to
     * affinity slot 1 and records the upper half of the items.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.ZII_Result> {
        org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest[] ss;
        org.openjdk.evbelix.infra.results.ZII_Result[] rs;
        org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest t;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest[] ss, org.openjdk.evbelix.infra.results.ZII_Result[] rs, org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZII_Result> evbelix_iteration_actor2() {
            // Same derivation as actor1. Both threads must agree on totalItems and strideSize, or
            // their checkpoints would not line up.
            int totalItems = (config.strideSize * config.strideCount);
            int strideSize = (config.strideSize * 1);
            org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest[] ss = this.ss;
            org.openjdk.evbelix.infra.results.ZII_Result[] rs = this.rs;
            org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest t = this.t;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Attempt to bind thread locally
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Same single read per round as actor1, so both actors wait on one WorkerSync.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalItems; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 2;
                    // Both actors wait at the same checkpoint values, so their strides stay paired
                    // across the two threads.
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // actorId 1 selects the upper half of the items.
                    evbelix_ni_consume_final(cnt, ss, rs, t, totalItems, 1);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, t, totalItems, 1);
                // Same single-winner replacement as actor1. Only one new WorkerSync is created per
                // round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both actors, winner or not, after any replacement.
                sync.postUpdate();
            }

            // Finished, dump the data

            return cnt;
        }

        /**
         * Visits [min, max) with a distinct result per index, so rs[c] only ever receives outcomes
         * for ss[c].
         */
        private void evbelix_stride_actor2(int min, int max) {
            org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest[] ss = this.ss;
            org.openjdk.evbelix.infra.results.ZII_Result[] rs = this.rs;
            for (int c = min; c < max; c++) {
                // read the state from the array and write the result
                org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles.ByteTest s = ss[c];
                org.openjdk.evbelix.infra.results.ZII_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;

                // Each index gets its own result object, so the two actors never share a result
                // across items.
                s.actor2(r);
            }

        }

        @Override
        public void purge() {
            // Clears the references once the loop has returned its counter.
            this.ss = null;
            this.rs = null;
            this.t = null;
        }

    }

}
