/*
 * Runs a four-thread concurrency test on instances of S1_S1__S2__S2__S2_S1_Test and tallies the
 * II_Result outcomes each instance's arbiter produces. sanityCheck first runs one instance once,
 * then runs a sizing pass that hands a TestResourceEstimator to config.adjustStrideCount.
 * internalRun then builds strideSize * strideCount instances and starts four worker threads, each
 * calling its own actor method across every instance stride by stride, with a shared WorkerSync
 * between strides. After config.time milliseconds the runner sets control.stopping. Each worker
 * then finishes its current round, reads and records its quarter of the results, and returns its
 * own Counter.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;

/**
 * Each actor role has two static helper thread classes used only by sanityCheck, plus one inner
 * worker class used by internalRun; the worker classes are non-static so they can read config,
 * control and workerSync from this runner.
 */
public final class S1_S1__S2__S2__S2_S1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<II_Result> {

    /**
     * Shared by the runner and all four workers and replaced between rounds; volatile so a worker
     * reading it at the top of a round sees the most recently published instance.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public S1_S1__S2__S2__S2_S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the one-shot API check before the resource pass, so an exception from any actor or the
     * arbiter surfaces before any sizing work is done.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<II_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps a single actor1 call on one shared test instance so the API check can run all four
     * actors concurrently on the same object; the actor2 to actor4 classes below differ only in
     * which actor method they call.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test s, II_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test s, II_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test s, II_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test s, II_Result r) {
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
     * Creates one test instance and one result, runs the four actors on it at the same time, then
     * applies the arbiter and records exactly one outcome with weight 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<II_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test s = new org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test();
        II_Result r = new II_Result();

        org.openjdk.evbelix.infra.runners.VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join, so the actor calls can overlap on the
        // shared instance.
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        // Joins run in actor order, and the first non-null throwable is rethrown at once, so later
        // actors are neither checked nor purged and no result is recorded.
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

        // The arbiter runs only after every actor thread has been joined without error, so it sees
        // the final writes of all four actors.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size instances and returns how much allocation
     * AllocProfileSupport reported on this thread during that loop; the actor2 to actor4 classes
     * below are the same apart from the actor method.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The delta is taken around the loop alone, so allocating the array and the thread
            // object is not counted in the returned value.
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            // Walks every instance from 0 to size - 1, so each instance receives exactly one
            // actor1 call from this thread.
            for (int s = 0; s < size; s++) {
                ss[s].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            for (int s = 0; s < size; s++) {
                ss[s].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            for (int s = 0; s < size; s++) {
                ss[s].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            for (int s = 0; s < size; s++) {
                ss[s].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Sizing callback handed to config.adjustStrideCount; each runWith call runs one full batch of
     * a given size and adds its cost to the caller's used array.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        final org.openjdk.evbelix.util.Counter<II_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<II_Result> counter) {
            this.counter = counter;
        }

        /**
         * Builds size fresh instances, runs the four actors over all of them in parallel,
         * arbitrates and records every result, and then adds memory cost to used[0] and elapsed
         * nanoseconds to used[1]. It adds to used rather than overwriting it, so repeated calls
         * accumulate.
         */
        @Override
        public void runWith(int size, long[] used) {
            long start = System.nanoTime();
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Allocation of both arrays and every instance happens after startAlloc is read, so it
            // is part of the total added to used[0] at the end.
            org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[size];
            II_Result[] rs = new II_Result[size];
            for (int s = 0; s < size; s++) {
                org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test s0 = new org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test();
                rs[s] = new II_Result();
                ss[s] = s0;
            }

            // All four threads share the same arrays, so each instance index is touched by every
            // actor once.
            org.openjdk.evbelix.infra.runners.LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // Each thread's own allocation delta is added to used[0] after it joins. If the join
            // is interrupted, that thread's delta and purge are skipped, and the method carries on
            // with the next thread.
            try {
                actor1.join();
                used[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                actor2.join();
                used[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                actor3.join();
                used[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                actor4.join();
                used[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
                // Ignore
            }

            // Arbitration starts only after all joins so each instance has received its four actor
            // calls; with size 0 both loops are skipped and only the timing and allocation deltas
            // are added.
            for (int s = 0; s < size; s++) {
                ss[s].arbiter(rs[s]);
            }
            for (int s = 0; s < size; s++) {
                counter.record(rs[s], 1);
            }

            long end = System.nanoTime();
            long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // used[0] receives this thread's allocation delta on top of the per-actor deltas added
            // above, and used[1] receives the wall time of the whole batch, including setup and
            // recording.
            used[0] += endAlloc - startAlloc;
            used[1] += end - start;
        }
    }

    /**
     * The estimator records into the same counter as the API check, so outcomes from the sizing
     * batches are counted as well.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<II_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Prepares the shared instance and result arrays, starts the four workers, lets them run for
     * config.time milliseconds, then raises control.stopping and returns the started threads
     * without joining them.
     */
    @Override
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<II_Result>> internalRun() {
        // Every worker recomputes this same product from config, so all of them cover the same
        // index range; for example strideSize 3 and strideCount 2 give 6 instances.
        int totalStrides = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[totalStrides];
        II_Result[] rs = new II_Result[totalStrides];
        for (int s = 0; s < totalStrides; s++) {
            ss[s] = new org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test();
            rs[s] = new II_Result();
        }
        // The first WorkerSync is created with a false stopping flag and a party count of 4,
        // matching the four workers started below; control.stopping is reset to false to match it.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // Binding is attempted once from this thread, and any exception is discarded so the run
        // continues without affinity.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }

        // The workers get null for test and take ss and rs as their only data; the list order
        // matches the actor index each worker passes to the consume methods.
        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<II_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread<II_Result> t : threads) {
            t.start();
        }

        // With time 0 or less there is no sleep, so stopping is raised right after the threads
        // start and the workers will stop after their first completed round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore
            }
        }

        // Setting the flag does not stop the workers itself; it is copied into the next WorkerSync
        // built by a worker's tryStartUpdate, and the workers break after the round that uses it.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records the slice of instances owned by the worker with the given index,
     * without resetting anything, because it only runs after the last round.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<II_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test test, int totalStrides, int index) {
        // Slice bounds use integer division, so the four slices cover every index with no gaps or
        // overlap even when totalStrides is not divisible by 4; for 10 instances the slices are 0
        // to 2, 2 to 5, 5 to 7 and 7 to 10.
        for (int s = (index * totalStrides / 4); s < (index + 1) * totalStrides / 4; s++) {
            II_Result r = rs[s];
            ss[s].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * For the same quarter slice as above, arbitrates and records each instance, then zeroes the
     * instance fields and the result fields so the next round starts from a cleared state.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<II_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test test, int totalStrides, int index) {
        for (int s = (index * totalStrides / 4); s < (index + 1) * totalStrides / 4; s++) {
            II_Result r = rs[s];
            org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test s0 = ss[s];
            // The arbiter has to run before x1 and x2 are cleared, since it reads the state the
            // actors left behind in this round.
            s0.arbiter(r);
            s0.x1 = 0;
            s0.x2 = 0;
            counter.record(r, 1);
            // The result fields are cleared only after record, so the counted outcome holds this
            // round's values and the next arbiter call writes into a zeroed result.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Worker thread for role actor1 with actor index 0: it calls actor1 on every instance in
     * repeated rounds and, after each round, consumes the first quarter of the results.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs rounds until the WorkerSync used for a round says stopping; each round applies
         * actor1 to all instances one stride at a time, then resets its slice and takes part in
         * replacing the WorkerSync.
         */
        private org.openjdk.evbelix.util.Counter<II_Result> evbelix_iteration_actor1() {
            org.openjdk.evbelix.infra.runners.WorkerSync s;
            final org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;
            // The bounds are read from config here and kept in locals, so every round of this
            // thread uses the same instance count and stride length.
            final int totalStrides = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<II_Result> results = new org.openjdk.evbelix.util.Counter<>();

            // The thread binds itself to the CPU given at index 0 of the affinity map; the other
            // workers use indexes 1 to 3.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The current WorkerSync is read once per round, so a replacement published by
                // another worker during this round is only picked up at the start of the next one.
                s = workerSync;
                int seq = 0;

                // main stride test loop
                for (int c = 0; c < totalStrides; c += strideSize) {
                    // With strideSize 3 and totalStrides 6 this covers indexes 0 to 2 and then 3
                    // to 5, with a checkpoint after each stride.
                    evbelix_stride_actor1(c, c + strideSize);
                    // The checkpoint number grows by 4 per stride, giving 4, 8 and so on, so all
                    // four workers pass the same sequence of values to awaitCheckpoint in the same
                    // order.
                    seq += 4;
                    s.awaitCheckpoint(seq);
                }

                // The stop check comes after the full stride loop and before consume_reinit, so
                // the last round is left unconsumed and is read once by evbelix_ni_consume_final
                // instead of being reset.
                if (s.stopping) {
                    break;
                }

                // consume intermediate results
                evbelix_consume_reinit(results, ss, rs, null, totalStrides, 0);

                // When tryStartUpdate returns true, this worker builds the WorkerSync for the next
                // round, copying the current control.stopping into it; that copy is how the
                // runner's stop request reaches the workers.
                if (s.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // postUpdate is called on the old WorkerSync by every worker, whether or not it
                // built the replacement.
                s.postUpdate();
            }

            // final reduction over remaining results
            evbelix_ni_consume_final(results, ss, rs, null, totalStrides, 0);

            // The returned counter holds only outcomes from this worker's own quarter of the
            // instances, across every round it consumed.
            return results;
        }

        /**
         * Calls actor1 on each instance from start inclusive to end exclusive.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int s = start; s < end; s++) {
                ss[s].actor1();
            }
        }

        /**
         * Drops the array references once the thread is done, so this thread object no longer
         * keeps the instances reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Same round structure as the actor1 worker, but it calls actor2, binds to affinity map index
     * 1 and consumes slice index 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<II_Result> evbelix_iteration_actor2() {
            org.openjdk.evbelix.infra.runners.WorkerSync s;
            final org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;
            final int totalStrides = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<II_Result> results = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                s = workerSync;
                int seq = 0;

                // main stride test loop
                for (int c = 0; c < totalStrides; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    seq += 4;
                    s.awaitCheckpoint(seq);
                }

                // As in the other workers, the stop check follows a full stride loop, so the final
                // round's results are left for evbelix_ni_consume_final.
                if (s.stopping) {
                    break;
                }

                // consume intermediate results
                evbelix_consume_reinit(results, ss, rs, null, totalStrides, 1);

                // Any of the four workers may win tryStartUpdate and build the next WorkerSync, so
                // each of them carries the same replacement code.
                if (s.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }

            // final reduction over remaining results
            evbelix_ni_consume_final(results, ss, rs, null, totalStrides, 1);

            return results;
        }

        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int s = start; s < end; s++) {
                ss[s].actor2();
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
     * Same round structure as the actor1 worker, but it calls actor3, binds to affinity map index
     * 2 and consumes slice index 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<II_Result> evbelix_iteration_actor3() {
            org.openjdk.evbelix.infra.runners.WorkerSync s;
            final org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;
            final int totalStrides = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<II_Result> results = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                s = workerSync;
                int seq = 0;

                // main stride test loop
                for (int c = 0; c < totalStrides; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    seq += 4;
                    s.awaitCheckpoint(seq);
                }

                // Leaving here skips consume_reinit for the final round, so the last actor3 writes
                // stay in place for the final reduction.
                if (s.stopping) {
                    break;
                }

                // consume intermediate results
                evbelix_consume_reinit(results, ss, rs, null, totalStrides, 2);

                if (s.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }

            // final reduction over remaining results
            evbelix_ni_consume_final(results, ss, rs, null, totalStrides, 2);

            return results;
        }

        private void evbelix_stride_actor3(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int s = start; s < end; s++) {
                ss[s].actor3();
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
     * Same round structure as the actor1 worker, but it calls actor4, binds to affinity map index
     * 3 and consumes slice index 3, the last quarter up to totalStrides.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<II_Result> evbelix_iteration_actor4() {
            org.openjdk.evbelix.infra.runners.WorkerSync s;
            final org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;
            final int totalStrides = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<II_Result> results = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                s = workerSync;
                int seq = 0;

                // main stride test loop
                for (int c = 0; c < totalStrides; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    seq += 4;
                    s.awaitCheckpoint(seq);
                }

                // This worker breaks on the same stopping flag as the others because all of them
                // read the same WorkerSync for the round.
                if (s.stopping) {
                    break;
                }

                // consume intermediate results
                evbelix_consume_reinit(results, ss, rs, null, totalStrides, 3);

                if (s.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }

            // final reduction over remaining results
            evbelix_ni_consume_final(results, ss, rs, null, totalStrides, 3);

            return results;
        }

        /**
         * Calls actor4 on each instance in the half-open range, the same range the other three
         * workers cover in this stride.
         */
        private void evbelix_stride_actor4(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.sync.S1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int s = start; s < end; s++) {
                ss[s].actor4();
            }
        }

        /**
         * Clears the worker's references once its run is over; the counter it returned stays with
         * the caller.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
