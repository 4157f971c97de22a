/*
 * Runs a four-actor concurrency test class many times and tallies its III_Result outcomes.
 * sanityCheck first runs each actor once on a single instance in its own thread and records the
 * arbiter's verdict. It then hands a resource estimator to the config. That estimator times full
 * rounds over arrays of instances and counts the bytes they allocate. internalRun builds
 * strideSize*strideCount instance/result pairs and starts four worker threads that sweep the whole
 * array stride by stride. After each sweep every worker judges and records its own quarter of the
 * elements. The workers then swap in a fresh shared WorkerSync, until one built after
 * control.stopping turned true ends the run.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * The four CounterThread workers are inner classes, so they read this runner's config, control and
 * workerSync directly. The sanity-check and resource threads are static nested classes and get
 * everything through their constructors.
 */
public final   class L1_S1__S1__S2__S2_S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.III_Result> {

    /**
     * The one WorkerSync shared by all four workers for the current sweep. Each worker reads it
     * once at the start of a sweep, and a worker replaces it between sweeps. Being volatile makes
     * the new reference visible to the others when they read it for the next sweep.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S1__S1__S2__S2_S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so a test that throws in an actor fails here
     * before any sizing work is done. Both checks record into the same counter.
     */
    @Override
    public void sanityCheck(Counter<org.openjdk.evbelix.infra.results.III_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the shared instance s, handing it the shared result r. Only s and r are
     * used; t is stored and cleared but not read.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

         L1_S1__S1__S2__S2_S2_Test t;
         L1_S1__S1__S2__S2_S2_Test s;
         org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1__S2__S2_S2_Test t,  L1_S1__S1__S2__S2_S2_Test s,  org.openjdk.evbelix.infra.results.III_Result r) {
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
         * Dropping the references lets the instance and result become unreachable even while the
         * finished thread object is still held.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Runs actor2 once on s. Unlike actor1, this actor takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

         L1_S1__S1__S2__S2_S2_Test t;
         L1_S1__S1__S2__S2_S2_Test s;
         org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1__S2__S2_S2_Test t,  L1_S1__S1__S2__S2_S2_Test s,  org.openjdk.evbelix.infra.results.III_Result r) {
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
     * Runs actor3 once on s, with no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

         L1_S1__S1__S2__S2_S2_Test t;
         L1_S1__S1__S2__S2_S2_Test s;
         org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1__S2__S2_S2_Test t,  L1_S1__S1__S2__S2_S2_Test s,  org.openjdk.evbelix.infra.results.III_Result r) {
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
     * Runs actor4 once on s, with no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

         L1_S1__S1__S2__S2_S2_Test t;
         L1_S1__S1__S2__S2_S2_Test s;
         org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1__S2__S2_S2_Test t,  L1_S1__S1__S2__S2_S2_Test s,  org.openjdk.evbelix.infra.results.III_Result r) {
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
     * Builds one instance and one result, runs the four actors on it concurrently, then judges and
     * records it once. Any Throwable from an actor is rethrown to the caller.
     */
    private void evbelix_sanityCheck_API(Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        L1_S1__S1__S2__S2_S2_Test test = new  L1_S1__S1__S2__S2_S2_Test();
        org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();

        // Null is passed for t because every thread works on the same test object through s.
        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread actor3Thread = new EvbelixThread_APICheck_actor3(null, test, r);
        VoidThread actor4Thread = new EvbelixThread_APICheck_actor4(null, test, r);

        // All four are started before any join so that the actors can overlap on the single
        // instance.
        actor1Thread.start();
        actor2Thread.start();
        actor3Thread.start();
        actor4Thread.start();

        // Joins go in actor order. If actor1 failed, its Throwable is thrown at once and the later
        // threads are neither checked nor purged.
        actor1Thread.join();
        if (actor1Thread.throwable() != null) {
            throw actor1Thread.throwable();
        }
        actor1Thread.purge();
        actor2Thread.join();
        if (actor2Thread.throwable() != null) {
            throw actor2Thread.throwable();
        }
        actor2Thread.purge();
        actor3Thread.join();
        if (actor3Thread.throwable() != null) {
            throw actor3Thread.throwable();
        }
        actor3Thread.purge();
        actor4Thread.join();
        if (actor4Thread.throwable() != null) {
            throw actor4Thread.throwable();
        }
        actor4Thread.purge();

        // The arbiter runs only after all four threads have been joined without error, so it sees
        // every actor's effects on test and r.
        test.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size elements and returns the bytes allocated meanwhile, as the
     * difference of two getAllocatedBytes readings taken on this thread.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread  {

         L1_S1__S1__S2__S2_S2_Test[] ss;
         org.openjdk.evbelix.infra.results.III_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Both readings are taken inside internalRun, so the difference covers only the loop
            // and not thread start-up or joining.
            long mem1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long mem2 = AllocProfileSupport.getAllocatedBytes();
            return (mem2 - mem1);
        }

        /**
         * Walks indices 0 to count-1 in order, pairing each instance with the result at the same
         * index. Both arrays must hold at least count elements, or the loop throws
         * ArrayIndexOutOfBoundsException.
         */
        private void evbelix_check_actor1(L1_S1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int count) {
             for (int i = 0; i < count; i++) {
                  L1_S1__S1__S2__S2_S2_Test s = ss[i];
                  org.openjdk.evbelix.infra.results.III_Result r = rs[i];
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
     * Same measurement as the actor1 variant, but it calls actor2, which takes no result, so rs is
     * stored without being read in the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread  {

         L1_S1__S1__S2__S2_S2_Test[] ss;
         org.openjdk.evbelix.infra.results.III_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long mem2 = AllocProfileSupport.getAllocatedBytes();
            return (mem2 - mem1);
        }

        private void evbelix_check_actor2(L1_S1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int count) {
             for (int i = 0; i < count; i++) {
                  L1_S1__S1__S2__S2_S2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Measures the bytes allocated while actor3 runs over the first size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread  {

         L1_S1__S1__S2__S2_S2_Test[] ss;
         org.openjdk.evbelix.infra.results.III_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long mem2 = AllocProfileSupport.getAllocatedBytes();
            return (mem2 - mem1);
        }

        private void evbelix_check_actor3(L1_S1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int count) {
             for (int i = 0; i < count; i++) {
                  L1_S1__S1__S2__S2_S2_Test s = ss[i];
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
     * Measures the bytes allocated while actor4 runs over the first size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread  {

         L1_S1__S1__S2__S2_S2_Test[] ss;
         org.openjdk.evbelix.infra.results.III_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long mem2 = AllocProfileSupport.getAllocatedBytes();
            return (mem2 - mem1);
        }

        private void evbelix_check_actor4(L1_S1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int count) {
             for (int i = 0; i < count; i++) {
                  L1_S1__S1__S2__S2_S2_Test s = ss[i];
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
     * Performs one complete round over size fresh instances with all four actors, then judges and
     * records every result into the shared counter. It reports the cost through out.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<org.openjdk.evbelix.infra.results.III_Result> counter;

        public TestResourceEstimator(Counter<org.openjdk.evbelix.infra.results.III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to out rather than overwriting it, so repeated calls accumulate. out[0] collects
         * bytes and out[1] collects nanoseconds, and out must have at least two slots.
         */
        @Override
        public void runWith(int size, long[] out) {
            // Both readings are taken before the arrays are built, so the total includes
            // allocating size instances and results. It also includes arbitration and recording.
            long t1 = System.nanoTime();
            long mem1 = AllocProfileSupport.getAllocatedBytes();

            L1_S1__S1__S2__S2_S2_Test[] ss = new L1_S1__S1__S2__S2_S2_Test[size];
            org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[size];
            for (int i = 0; i < size; i++) {
                L1_S1__S1__S2__S2_S2_Test s = new  L1_S1__S1__S2__S2_S2_Test();
                org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
                ss[i] = s;
                rs[i] = r;
            }

            // All four threads share the same two arrays, so element i is touched by every actor,
            // just as in a real run.
            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3Thread = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4Thread = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            actor1Thread.start();
            actor2Thread.start();
            actor3Thread.start();
            actor4Thread.start();

            // If a join is interrupted, that thread's byte count is not added and it is not
            // purged. The remaining joins still run.
            try {
                actor1Thread.join();
                out[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor2Thread.join();
                out[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor3Thread.join();
                out[0] += actor3Thread.result();
                actor3Thread.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor4Thread.join();
                out[0] += actor4Thread.result();
                actor4Thread.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Arbitration starts only after all joins have returned, so each instance has been
            // visited by all four actors.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long t2 = System.nanoTime();
            long mem2 = AllocProfileSupport.getAllocatedBytes();

            // The outer difference is added on top of the per-thread sums already in out[0].
            // Example: threads report 100 bytes each and the whole round measures 900, so out[0]
            // grows by 1300 and out[1] grows by t2-t1.
            out[0] += (mem2 - mem1);
            out[1] += (t2 - t1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        // The estimator is passed to the config's adjustStrideCount. Every runWith call it
        // receives performs a full round and records into counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns without waiting for the workers. Each returned thread's internalRun yields its own
     * Counter when the thread finishes.
     */
    @Override
    public  ArrayList<CounterThread<org.openjdk.evbelix.infra.results.III_Result>> internalRun() {
        int actors = 4;
        // Example: strideSize 100 and strideCount 10 give 1000 instance/result pairs, which every
        // worker sweeps in 10 strides of 100.
        int totalSize = config.strideSize * config.strideCount;

        L1_S1__S1__S2__S2_S2_Test[] ss = new L1_S1__S1__S2__S2_S2_Test[totalSize];
        org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[totalSize];
        for (int i = 0; i < totalSize; i++) {
            ss[i] = new  L1_S1__S1__S2__S2_S2_Test();
            rs[i] = new org.openjdk.evbelix.infra.results.III_Result();
        }

        // Stored before any worker starts, so each worker's first read finds this WorkerSync,
        // built with false and the actor count of 4.
        workerSync = new WorkerSync(false, actors, config.spinLoopStyle);
        // Cleared before start so that WorkerSync objects built by workers during the timed window
        // carry false.
        control.stopping = false;
        // Binding failure is ignored; the run proceeds without the affinity binding.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // not available
            }
        }
        ArrayList<CounterThread<org.openjdk.evbelix.infra.results.III_Result>> threads = new ArrayList<CounterThread<org.openjdk.evbelix.infra.results.III_Result>>(actors);
        // The test argument is null because workers index into ss and rs rather than using a
        // single instance.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<org.openjdk.evbelix.infra.results.III_Result> t : threads) {
            t.start();
        }

        // With time zero or less there is no wait, and stopping is raised right after the threads
        // start. Workers still finish at least two sweeps, because the first WorkerSync was built
        // with false and its sweep ends in consume_reinit rather than a break.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Workers do not read this flag directly. It reaches them through the next WorkerSync a
        // worker builds, and the sweep run under that sync is the last.
        control.stopping = true;
        return threads;
    }

    /**
     * Judges and records the elements in slice id of four. The slice runs from id*totalSize/4 up
     * to (id+1)*totalSize/4, which leaves the slices disjoint and together covering the whole
     * array. Example: totalSize 10 gives slices [0,2), [2,5), [5,7) and [7,10). Results are left
     * as they are because no sweep follows.
     */
    public static void evbelix_ni_consume_final(Counter<org.openjdk.evbelix.infra.results.III_Result> result, L1_S1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S1__S1__S2__S2_S2_Test sp, int totalSize, int id) {
        for (int i = id * totalSize / 4; i < (id + 1) * totalSize / 4; i++) {
            org.openjdk.evbelix.infra.results.III_Result r = rs[i];
             L1_S1__S1__S2__S2_S2_Test s = ss[i];
            s.arbiter(r);
            result.record(r, 1);
        }
    }

    /**
     * Judges and records the same quarter slice as evbelix_ni_consume_final, then clears state for
     * the next sweep. The instance fields x1 and x2 and the result fields r1, r2 and r3 are set
     * back to zero.
     */
    public static void evbelix_consume_reinit(Counter<org.openjdk.evbelix.infra.results.III_Result> result, L1_S1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S1__S1__S2__S2_S2_Test sp, int totalSize, int id) {
        for (int i = id * totalSize / 4; i < (id + 1) * totalSize / 4; i++) {
            org.openjdk.evbelix.infra.results.III_Result r = rs[i];
             L1_S1__S1__S2__S2_S2_Test s = ss[i];
            s.arbiter(r);
            // The instance is reset only after the arbiter has read it, so the verdict reflects
            // this sweep.
            s.x1 = 0;
            s.x2 = 0;
            result.record(r, 1);
            // The result is cleared only after record, so the recorded outcome keeps this sweep's
            // values.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Worker for actor1, the only actor that writes into the result objects it is handed. It uses
     * slot 0 of localAffinityMap and quarter 0 for consumption.
     */
    public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.III_Result> {

         L1_S1__S1__S2__S2_S2_Test[] ss;
         org.openjdk.evbelix.infra.results.III_Result[] rs;
         L1_S1__S1__S2__S2_S2_Test test;

        public EvbelixThread_actor1(L1_S1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S1__S1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats full sweeps until the WorkerSync of a sweep reports stopping. Each sweep ends
         * with this thread consuming its own quarter, and the Counter holding those records is
         * returned.
         */
        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new Counter<org.openjdk.evbelix.infra.results.III_Result>();
            // Binding happens once, before the first sweep, so every sweep of this worker runs on
            // the mapped CPU.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per sweep, so a replacement installed mid-sweep by another worker is
                // used only from the next sweep on.
                WorkerSync sync = workerSync;
                int mySyncCount = 0;
                // Example: strideSize 2 and strideCount 3 give totalSize 6, so strides cover
                // [0,2), [2,4) and [4,6).
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The checkpoint count grows by 4, one per actor, for each stride. In the
                    // example above the checkpoints passed are 4, 8 and 12, and all four workers
                    // must pass the same sequence.
                    mySyncCount += 4;
                    sync.awaitCheckpoint(mySyncCount);
                }
                // The stop decision comes from this sweep's WorkerSync, so all workers sharing it
                // decide alike.
                if (sync.stopping) {
                    L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                    break;
                }
                L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
                // Only a worker for which tryStartUpdate returns true builds the next WorkerSync.
                // It copies the current control.stopping into it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, whether or not it built the replacement.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor1 on indices c0 to cN-1, giving each instance the result at the same index.
         */
        private void evbelix_stride_actor1(int c0, int cN) {
            // The arrays are copied into locals so that the loop reads the fields only once per
            // stride.
            L1_S1__S1__S2__S2_S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int c = c0; c < cN; c++) {
                 L1_S1__S1__S2__S2_S2_Test s = ss[c];
                 org.openjdk.evbelix.infra.results.III_Result r = rs[c];
                 // read the trap field of the result before the actor runs
                 int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the array references so this finished thread no longer holds the instances and
         * results.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Worker for actor2, using affinity slot 1 and quarter 1 when consuming results.
     */
    public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.III_Result> {

         L1_S1__S1__S2__S2_S2_Test[] ss;
         org.openjdk.evbelix.infra.results.III_Result[] rs;
         L1_S1__S1__S2__S2_S2_Test test;

        public EvbelixThread_actor2(L1_S1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S1__S1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same sweep, checkpoint and update protocol as the actor1 worker. It differs only in
         * calling actor2 and in its affinity slot and quarter id.
         */
        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new Counter<org.openjdk.evbelix.infra.results.III_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int mySyncCount = 0;
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    mySyncCount += 4;
                    sync.awaitCheckpoint(mySyncCount);
                }
                if (sync.stopping) {
                    L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                    break;
                }
                L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * actor2 takes no result, so only ss is read; rs is loaded but not used.
         */
        private void evbelix_stride_actor2(int c0, int cN) {
            L1_S1__S1__S2__S2_S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int c = c0; c < cN; c++) {
                 L1_S1__S1__S2__S2_S2_Test s = ss[c];
                s.actor2();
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
     * Worker for actor3, using affinity slot 2 and quarter 2 when consuming results.
     */
    public class EvbelixThread_actor3 extends CounterThread<org.openjdk.evbelix.infra.results.III_Result> {

         L1_S1__S1__S2__S2_S2_Test[] ss;
         org.openjdk.evbelix.infra.results.III_Result[] rs;
         L1_S1__S1__S2__S2_S2_Test test;

        public EvbelixThread_actor3(L1_S1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S1__S1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same protocol as the other workers, calling actor3 and consuming quarter 2 of the
         * arrays.
         */
        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new Counter<org.openjdk.evbelix.infra.results.III_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int mySyncCount = 0;
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    mySyncCount += 4;
                    sync.awaitCheckpoint(mySyncCount);
                }
                if (sync.stopping) {
                    L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                    break;
                }
                L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor3 on each instance in [c0, cN) in index order.
         */
        private void evbelix_stride_actor3(int c0, int cN) {
            L1_S1__S1__S2__S2_S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int c = c0; c < cN; c++) {
                 L1_S1__S1__S2__S2_S2_Test s = ss[c];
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
     * Worker for actor4, using affinity slot 3 and quarter 3, which runs to the end of the arrays.
     */
    public class EvbelixThread_actor4 extends CounterThread<org.openjdk.evbelix.infra.results.III_Result> {

         L1_S1__S1__S2__S2_S2_Test[] ss;
         org.openjdk.evbelix.infra.results.III_Result[] rs;
         L1_S1__S1__S2__S2_S2_Test test;

        public EvbelixThread_actor4(L1_S1__S1__S2__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S1__S1__S2__S2_S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same protocol as the other workers, calling actor4 and consuming the last quarter, which
         * ends at totalSize.
         */
        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new Counter<org.openjdk.evbelix.infra.results.III_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int mySyncCount = 0;
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    mySyncCount += 4;
                    sync.awaitCheckpoint(mySyncCount);
                }
                if (sync.stopping) {
                    L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
                    break;
                }
                L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor4 on each instance in [c0, cN) in index order.
         */
        private void evbelix_stride_actor4(int c0, int cN) {
            L1_S1__S1__S2__S2_S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int c = c0; c < cN; c++) {
                 L1_S1__S1__S2__S2_S2_Test s = ss[c];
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
