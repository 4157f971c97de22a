/*
 * Runs a four-thread concurrency test over arrays of S1__S1_L2_S2__S2__S2_Test instances and
 * tallies the III_Result outcomes in Counter objects. sanityCheck first runs the actors once on a
 * single instance, then gives a TestResourceEstimator to the config. internalRun builds strideSize
 * * strideCount instances, starts four workers, sleeps config.time milliseconds and raises
 * control.stopping. Each worker applies its actor stride by stride, meeting the others at
 * WorkerSync checkpoints. After each pass it arbitrates and records its quarter of the instances,
 * then resets them or, once its sync reports stopping, returns its Counter.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;

import org.openjdk.evbelix.infra.results.III_Result;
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
 * Shared state between the main thread and the four inner worker threads is limited to the config,
 * control.stopping and the volatile workerSync field; the instance and result arrays are shared
 * too, but workers only touch the same element between checkpoints.
 */
public final class S1__S1_L2_S2__S2__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Passed as the first constructor argument of the first WorkerSync built in internalRun; later
     * syncs pass control.stopping in that position instead.
     */
    static final boolean SKIP_FINAL_BARRIER = false;

    /**
     * Volatile so that a WorkerSync published by one worker at the end of a round is seen by the
     * others when they read the field at the start of the next round.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L2_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {

        super(config);

    }

    /**
     * The API check runs before the resource check, so any exception from an actor on a single
     * instance surfaces before stride sizing starts.
     */
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws java.lang.Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread for the API check; the t field is stored but internalRun only uses s.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        /**
         * Calls actor1 on the one shared instance; the result object is not passed to this actor.
         */
        public void internalRun() { s.actor1(); }
        public void purge() { t = null; s = null; r = null; }
    }

    /**
     * Same shape as the actor1 API thread, but its run hands the shared result to the test.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        /**
         * Only actor2 takes the result object, so it is the one actor that writes into r during
         * the check.
         */
        public void internalRun() { s.actor2(r); }
        public void purge() { t = null; s = null; r = null; }
    }

    /**
     * API-check thread for actor3; takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;
        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() { s.actor3(); }
        public void purge() { t = null; s = null; r = null; }
    }

    /**
     * API-check thread for actor4; takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;
        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() { s.actor4(); }
        public void purge() { t = null; s = null; r = null; }
    }

    /**
     * Builds one instance and one result, runs all four actors on them concurrently, then
     * arbitrates and records exactly one outcome with weight 1.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws java.lang.Throwable {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test();
        org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
        org.openjdk.evbelix.infra.runners.VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join, so the actors really do overlap on the
        // single instance.
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        // Joins go in actor order and the first throwable found is rethrown at once; if actor1
        // failed, actors 2 to 4 are not joined or purged by this method.
        actor1.join();
        if (actor1.throwable() != null) { throw actor1.throwable(); }
        // purge drops the thread's references to s and r once it has finished with them.
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) { throw actor2.throwable(); }
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) { throw actor3.throwable(); }
        actor3.purge();
        actor4.join();
        if (actor4.throwable() != null) { throw actor4.throwable(); }
        actor4.purge();
        // arbiter runs only after every actor has been joined, so it sees all their writes.
        s.arbiter(r);
        counter.record(r, 1);
    }


    /**
     * Static helper thread used for resource estimation; it runs actor1 over the first size
     * elements and reports how many bytes its run allocated.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        /**
         * Result is the difference of two getAllocatedBytes readings taken just before and after
         * the loop.
         */
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                ss[index].actor1();
            }
        }
        public void purge() { ss = null; rs = null; }
    }

    /**
     * Resource-check counterpart for actor2; the only one of the four that indexes into rs.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                // Element index of ss is paired with the same index of rs, so each instance writes
                // into its own result.
                ss[index].actor2(rs[index]);
            }
        }
        public void purge() { ss = null; rs = null; }
    }

    /**
     * Resource-check counterpart for actor3; rs is held but not read.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                ss[index].actor3();
            }
        }
        public void purge() { ss = null; rs = null; }
    }

    /**
     * Resource-check counterpart for actor4; rs is held but not read.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                ss[index].actor4();
            }
        }
        public void purge() { ss = null; rs = null; }
    }

    /**
     * Sample run handed to the config in evbelix_sanityCheck_Resource; each call performs a full
     * run of the given size and records its outcomes into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to results[0] (bytes allocated) and results[1] (elapsed nanoseconds) rather than
         * overwriting, so repeated calls accumulate. For size 0 the arrays are empty, the actors
         * do nothing, and only the timing and allocation readings change the totals.
         */
        @Override
        public void runWith(final int size, long[] results) {
            // Both start readings are taken before the arrays are allocated, so array and object
            // creation count toward the measured cost.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[size];
            org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[size];
            // Every slot gets a fresh instance and result, so no state leaks between sample runs.
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test();
                org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
                ss[c] = s;
                rs[c] = r;
            }
            org.openjdk.evbelix.infra.runners.LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // All four threads are started before any join so they run over the arrays
            // concurrently.
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // If a join is interrupted, that actor's allocation is not added to results[0] and its
            // purge is skipped; the method then carries on with the next actor.
            try {
                actor1.join();
                results[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                /* do not care either */
            }
            try {
                actor2.join();
                results[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                /* do not care either */
            }
            try {
                actor3.join();
                results[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                /* do not care either */
            }
            try {
                actor4.join();
                results[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
                /* do not care either */
            }
            // Arbitration waits until all actors have been joined, so every instance has had all
            // four actors applied.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            // All results are recorded only after every arbiter call has finished.
            for (int c = 0; c < size; c++) {
                this.counter.record(rs[c], 1);
            }
            long stopTime = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            // Total allocation for the whole call, measured from before array creation, is added
            // to the per-actor amounts already in results[0].
            results[0] += stopAlloc - startAlloc;
            results[1] += stopTime - startTime;
        }
    }

    /**
     * Hands the estimator to the config, which may call runWith one or more times while it adjusts
     * strideCount.
     */
    private void evbelix_sanityCheck_Resource(final Counter<III_Result> counter) throws java.lang.Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the four worker threads still running; the caller collects their counters. The
     * calling thread stays here for about config.time milliseconds before setting the stop flag.
     */
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total elements across all strides; for strideSize 5 and strideCount 2 this is 10, and
        // each worker walks strides [0,5) and [5,10).
        int size = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[size];
        org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.III_Result();
        }
        // The count 4 matches the four workers, each of which adds 4 to base after every stride.
        workerSync = new WorkerSync(SKIP_FINAL_BARRIER, 4, config.spinLoopStyle);
        // Cleared before the workers start so a sync created at the end of their first round does
        // not stop them early from a previous run's flag.
        control.stopping = false;
        // Binding failures are ignored; the run goes on without pinning the calling thread.
        boolean doAffinity = config.localAffinity;
        if (doAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (java.lang.Exception e) { /* don't care */ }
        }
        // Threads are added in actor order; each worker uses its position as its consumer index (0
        // to 3) and its affinity slot.
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        // Workers are started only after the list is full and the sync is published.
        for (CounterThread<III_Result> t : threads) {
            t.start();
        }
        // When time is zero or negative there is no sleep and stopping is raised right after the
        // threads start.
        long time = config.time;
        if (time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(time);
            } catch (java.lang.InterruptedException e) {
                /* do not care */
            }
        }
        // Workers see this only through the next WorkerSync built with control.stopping, so they
        // finish at least the round in progress.
        control.stopping = true;
        return threads;
    }

    /**
     * Final pass for one consumer: arbitrates and records its share of the instances without
     * resetting them. The ss and r parameters are not used for the share; the bounds alone pick
     * the slice.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test r, int size, int consumer) {
        int stride = 4;
        // Bounds evaluate as (consumer * size) / 4, so the four slices cover every index once. For
        // size 10 the slices are [0,2), [2,5), [5,7) and [7,10).
        for (int index = (consumer * size/stride); index < ((consumer + 1) * size/stride); index++) {
            org.openjdk.evbelix.infra.results.III_Result r2 = rs[index];
            ss[index].arbiter(r2);
            counter.record(r2, 1);
        }
    }

    /**
     * Between-rounds pass for one consumer: arbitrates, records and then zeroes the same slice as
     * evbelix_ni_consume_final so the instances can be reused in the next round.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test r, int size, int consumer) {
        int stride = 4;
        for (int index = (consumer * size/stride); index < ((consumer + 1) * size/stride); index++) {
            org.openjdk.evbelix.infra.results.III_Result r2 = rs[index];
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s = ss[index];
            s.arbiter(r2);
            // Instance fields x1 and x2 are cleared after arbiter has read them, so the next round
            // starts from zero.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r2, 1);
            // Result fields are zeroed only after record has been called with this result, so the
            // recorded outcome is the one arbiter produced.
            r2.r1 = 0;
            r2.r2 = 0;
            r2.r3 = 0;
        }
    }

    /**
     * Non-static inner class because the loop reads config, control and workerSync from the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s;
        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private Counter<III_Result> evbelix_iteration_actor1() {
            // Recomputed per thread from the config; it must equal the size used to build the
            // arrays in internalRun.
            int size = config.strideCount * config.strideSize;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            // Local s stays null; it is only passed through to the consume methods.
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s = null;
            // Slot 0 of localAffinityMap belongs to actor1; the other workers use slots 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            int base;
            do {
                // Read once per round so the whole round, including the stopping check and
                // postUpdate, uses one sync even if another worker replaces the field.
                WorkerSync sync = workerSync;
                base = 0;
                // With strideCount strides per round, awaitCheckpoint is called strideCount times
                // with base values 4, 8, 12 and so on.
                for (int index = 0; index < size; index += stride) {
                    evbelix_stride_actor1(index, (index + stride));
                    // Grows by 4 per stride, matching the worker count given to WorkerSync; all
                    // four workers pass the same sequence of base values.
                    base += 4;
                    sync.awaitCheckpoint(base);
                }
                // Checked after the last checkpoint, so every worker has finished the round before
                // any arbitration starts.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 0);
                    break;
                }
                // Consumer 0 handles the first quarter of the instances; the other workers handle
                // theirs in parallel.
                evbelix_consume_reinit(counter, ss, rs, s, size, 0);
                // A worker for which tryStartUpdate returns true publishes a fresh sync that
                // carries the current stopping flag into the next round.
                if ( sync.tryStartUpdate() ) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker after the possible update, whether or not this one made
                // it.
                sync.postUpdate();
            } while (true);
            return counter;
        }
        /**
         * Runs actor1 on each instance in [from, to); the arrays are copied to locals before the
         * loop.
         */
        private void evbelix_stride_actor1(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int index = from; index < to; index++) {
                ss[index].actor1();
            }
        }
        /**
         * Drops array and instance references once the thread's work is collected.
         */
        public void purge() { ss = null; rs = null; s = null; }
    }


    /**
     * Worker for actor2; the loop structure matches actor1 except that it passes results into the
     * test.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s;
        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<III_Result> evbelix_iteration_actor2() {
            int size = config.strideCount * config.strideSize;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s = null;
            if (config.localAffinity) {
                // Slot 1 of localAffinityMap belongs to actor2.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            int base;
            do {
                WorkerSync sync = workerSync;
                base = 0;
                for (int index = 0; index < size; index += stride) {
                    evbelix_stride_actor2(index, (index + stride));
                    base += 4;
                    sync.awaitCheckpoint(base);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, s, size, 1);
                if ( sync.tryStartUpdate() ) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            return counter;
        }
        /**
         * Runs actor2 on each instance in [from, to), passing the result with the same index.
         */
        private void evbelix_stride_actor2(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int index = from; index < to; index++) {
                // Instance and result are read by the same index, so each outcome is written into
                // its own result slot.
                org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s2 = ss[index];
                org.openjdk.evbelix.infra.results.III_Result r = rs[index];
                int trap = r.evbelix_trap;
                s2.actor2(r);
            }
        }
        public void purge() { ss = null; rs = null; s = null; }
    }


    /**
     * Worker for actor3; the same round structure with consumer index 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s;
        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private Counter<III_Result> evbelix_iteration_actor3() {
            int size = config.strideCount * config.strideSize;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s = null;
            if (config.localAffinity) {
                // Slot 2 of localAffinityMap belongs to actor3.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            int base;
            do {
                WorkerSync sync = workerSync;
                base = 0;
                for (int index = 0; index < size; index += stride) {
                    evbelix_stride_actor3(index, (index + stride));
                    base += 4;
                    sync.awaitCheckpoint(base);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 2);
                    break;
                }
                // Consumer 2 covers indexes from (2 * size) / 4 up to (3 * size) / 4.
                evbelix_consume_reinit(counter, ss, rs, s, size, 2);
                if ( sync.tryStartUpdate() ) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            return counter;
        }
        private void evbelix_stride_actor3(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int index = from; index < to; index++) {
                ss[index].actor3();
            }
        }
        public void purge() { ss = null; rs = null; s = null; }
    }


    /**
     * Worker for actor4; the same round structure with consumer index 3, which takes the last
     * slice up to size.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s;
        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        private Counter<III_Result> evbelix_iteration_actor4() {
            int size = config.strideCount * config.strideSize;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test s = null;
            if (config.localAffinity) {
                // Slot 3 of localAffinityMap belongs to actor4.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            int base;
            do {
                WorkerSync sync = workerSync;
                base = 0;
                for (int index = 0; index < size; index += stride) {
                    evbelix_stride_actor4(index, (index + stride));
                    base += 4;
                    sync.awaitCheckpoint(base);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 3);
                    break;
                }
                // Consumer 3's upper bound is (4 * size) / 4, which is exactly size, so the final
                // element is always covered.
                evbelix_consume_reinit(counter, ss, rs, s, size, 3);
                if ( sync.tryStartUpdate() ) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            return counter;
        }
        /**
         * Runs actor4 on each instance in [from, to); no result is passed.
         */
        private void evbelix_stride_actor4(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L2_S2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int index = from; index < to; index++) {
                ss[index].actor4();
            }
        }
        /**
         * Clears references so the arrays can be reclaimed after the run.
         */
        public void purge() { ss = null; rs = null; s = null; }
    }

}
