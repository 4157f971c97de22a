/*
 * Runs a four-thread concurrency test on S1__S1_L1__S1_L2__S2_Test instances and tallies the
 * IIII_Result outcomes in Counter objects. sanityCheck first runs one instance once to surface
 * exceptions, then hands a resource estimator to config.adjustStrideCount so it can size the
 * batches. internalRun builds one shared array of test instances and results, starts four
 * CounterThreads, and raises control.stopping after config.time milliseconds. Each worker calls
 * its own actor method stride by stride, meets the others at WorkerSync checkpoints, then judges
 * and resets its own quarter of the results. The volatile workerSync field is the only state the
 * workers swap between rounds.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class S1__S1_L1__S1_L2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIII_Result> {


    /**
     * Coordination object for the round in progress. It is volatile because one worker replaces it
     * at the end of a round and the others read it at the start of the next. Each worker copies it
     * into a local at round start, so a replacement never affects a round already under way.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L1__S1_L2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an exception from the test's own methods
     * surfaces before any stride sizing is attempted.
     */
    @Override
    public void sanityCheck(Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }


    /**
     * Wrapper for the API check that calls actor1 once on the single shared instance. actor1 takes
     * no result argument, so r is held here only so that purge can clear it.
     * evbelix_sanityCheck_API always passes null for t.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        /**
         * Drops the references so that a finished thread object no longer keeps the test instance
         * and result alive.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Same shape as the actor1 wrapper, except that actor2 writes into the shared result r.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
     * Same as the actor2 wrapper, but it calls actor3, which also receives the shared result.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
     * Same as the actor1 wrapper, but it calls actor4, which takes no result.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
     * Runs every actor exactly once on a single fresh instance, with each actor on its own thread.
     * The arbiter then fills in the result, and the outcome is recorded with count 1. Any
     * throwable raised inside an actor is rethrown to the caller.
     */
    private void evbelix_sanityCheck_API(Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test();
        org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
        VoidThread a, m;
        a = new EvbelixThread_APICheck_actor1(null, s, r);
        m = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread a2, m2;
        a2 = new EvbelixThread_APICheck_actor3(null, s, r);
        m2 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join, so the actors can overlap as they would in
        // the real run.
        a .start();
        m .start();
        a2.start();
        m2.start();
        // Threads are joined in start order. The first throwable met in that order is rethrown at
        // once, and that thread is not purged.
        a .join();
        if (a .throwable() != null) throw a .throwable(); a .purge();
        m .join();
        if (m .throwable() != null) throw m .throwable(); m .purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable(); a2.purge();
        m2.join();
        if (m2.throwable() != null) throw m2.throwable(); m2.purge();
        // The arbiter runs only after all four joins, so it sees every actor's effects on s and r.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource-check worker that runs actor1 over the first size entries of the shared arrays. Its
     * result is the number of bytes reported as allocated while that loop ran.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The allocation counter is read before and after the loop, so only the loop's own
            // allocation is counted. For example, readings of 1000 and 1400 give 400.
            long allocBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocBytes;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            // Visits indices 0 to size-1 of the same arrays that the other three resource workers
            // use, so every instance is touched by all four actors.
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same as the actor1 resource worker, but it passes rs[c] to actor2 for each index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocBytes;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same as the actor1 resource worker, but it passes rs[c] to actor3 for each index.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocBytes;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same as the actor1 resource worker, but it calls actor4, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocBytes;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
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
     * Estimator handed to config.adjustStrideCount. Each call to runWith performs one complete
     * batch of the given size and records the observed outcomes in the shared counter.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        final Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter;

        public TestResourceEstimator(Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds two measurements to dataSink: allocated bytes go into slot 0 and elapsed
         * nanoseconds into slot 1. It accumulates with += and never overwrites, so repeated calls
         * keep summing.
         */
        @Override
        public void runWith(int size, long[] dataSink) {
            // Both the time and the allocation baselines are taken before the arrays are built, so
            // setup cost counts toward the measurement.
            long timeStamp = System.nanoTime();
            long allocBytes = AllocProfileSupport.getAllocatedBytes();

            // Index c pairs ss[c] with rs[c]. Every worker and the arbiter loop rely on that
            // pairing.
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[size];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test();
                org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread l1, l2;
            l1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            l2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread l3, l4;
            l3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            l4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            // All four workers start before any join, so they share the arrays concurrently.
            l1.start();
            l2.start();
            l3.start();
            l4.start();

            // If a join is interrupted, that worker's allocation figure is not added and its purge
            // is skipped. The remaining joins still run.
            try {
                l1.join();
                // The worker's own allocation count is added here. Slot 0 then also receives the
                // calling thread's total further down, so both figures end up summed in it.
                dataSink[0] += l1.result();
                l1.purge();
            } catch (InterruptedException ex) {
            }
            try {
                l2.join();
                dataSink[0] += l2.result();
                l2.purge();
            } catch (InterruptedException ex) {
            }
            try {
                l3.join();
                dataSink[0] += l3.result();
                l3.purge();
            } catch (InterruptedException ex) {
            }
            try {
                l4.join();
                dataSink[0] += l4.result();
                l4.purge();
            } catch (InterruptedException ex) {
            }

            // The arbiter runs only after all joins have returned, so every actor has finished on
            // each instance.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Each result is recorded once, with count 1. A batch of size 50 therefore adds 50
            // observations to the counter.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            // The elapsed time covers setup, the worker threads, judging and recording.
            timeStamp = System.nanoTime() - timeStamp;
            allocBytes = AllocProfileSupport.getAllocatedBytes() - allocBytes;
            // This adds the calling thread's allocation across the whole method, measured as the
            // difference between two readings.
            dataSink[0] += allocBytes;
            dataSink[1] += timeStamp;
        }
    }

    /**
     * Lets the configuration tune its stride settings by running batches through the estimator.
     * The outcomes of those batches land in the same counter that sanityCheck receives.
     */
    private void evbelix_sanityCheck_Resource(Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Starts the measured run and returns the four running workers without waiting for them. Each
     * worker later hands back its own Counter.
     */
    @Override
    public ArrayList<CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> internalRun() {
        // Every worker walks all total entries in strides of strideSize. For example, strideSize
        // 100 and strideCount 5 give 500 instances per round.
        int total = config.strideSize*config.strideCount;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[total];
        org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[total];
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test s = null;
        // Every instance and result is created up front. A round then allocates no new test
        // objects; it only resets fields between rounds.
        for (int c = 0; c < total; c++) {
            ss[c] = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.IIII_Result();
        }

        // The initial coordination object is built with stopping set to false and a worker count
        // of 4, which matches the four threads added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // The flag is cleared before the workers start, so a value left over from an earlier run
        // cannot end the first round early.
        control.stopping = false;

        // Binding is attempted here and any exception is swallowed, so the run goes ahead even
        // when affinity is unavailable.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {}
        }
        // The list order fixes which actor a worker runs: workers 0 to 3 run actor1 to actor4.
        final ArrayList<CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> list = new ArrayList(4);
        list.add(new EvbelixThread_actor1(ss, rs, s));
        list.add(new EvbelixThread_actor2(ss, rs, s));
        list.add(new EvbelixThread_actor3(ss, rs, s));
        list.add(new EvbelixThread_actor4(ss, rs, s));

        // All four workers are started before the sleep, so they run for the configured time.
        for (CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> r : list) {
            r.start();
        }

        // A time of zero or less skips the sleep, and stopping is raised straight away. Workers
        // still finish the round they are in, and each one finishes at least one further round
        // before it exits.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {}
        }

        // Raising this flag does not stop the round in progress. The next WorkerSync is built from
        // it, and workers see it as stopping only at the end of that following round.
        control.stopping = true;
        return list;
    }

    /**
     * Final pass on stop. It runs the arbiter and records each entry in this worker's slice, and
     * it leaves the fields as they are because no further round follows. The s parameter is not
     * read.
     */
    public static void evbelix_ni_consume_final(Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test s, int total, int threadState) {
        // Each of the 4 workers consumes its own quarter of the results.
        int from = threadState * total / 4;
        // Integer division splits total into four adjacent, non-overlapping slices that together
        // cover every index. For example, with total 10 the slices are 0–2, 2–5, 5–7 and 7–10.
        int to   = (threadState + 1) * total / 4;
        for (int c = from; c < to; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * End-of-round pass for one slice. It judges and records each entry, then returns the instance
     * and its result to zero so that the next round starts from the same state as a fresh object.
     */
    public static void evbelix_consume_reinit(Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test s, int total, int threadState) {
        // Each of the 4 workers consumes and resets its own quarter of the results.
        int from = threadState * total / 4;
        int to   = (threadState + 1) * total / 4;
        for (int c = from; c < to; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test s_ = ss[c];
            s_.arbiter(r);
            // The test instance fields are zeroed only after the arbiter has read them. Doing this
            // earlier would make the arbiter judge the reset values.
            s_.x1 = 0;
            s_.x2 = 0;
            counter.record(r, 1);
            // The result fields are cleared after counter.record, so the values recorded are the
            // ones from this round.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Measured worker 0. It runs actor1 over every stride of the shared arrays round after round,
     * and it returns the counts from its own quarter of the results.
     */
    public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
            /**
             * internalRun constructs every worker with null here. The value is passed on to the
             * consume methods, which do not read it.
             */
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test t;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
                this.t = t;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs all strides, with a checkpoint after each one. The worker then either
         * consumes its slice and exits, or consumes and resets its slice and joins in swapping the
         * WorkerSync before the next round.
         */
        private Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor1() {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test t = this.t;

            // total and size are read from config on each call. They must match the array length
            // that internalRun allocated, or the stride loop would index past the arrays.
            final int total = S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.strideSize * S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.strideCount;
            final int size = S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.strideSize;

            WorkerSync workerSync;
            Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new Counter<>();
            int checkpoint;

            // Worker 0 uses entry 0 of the affinity map. The other workers use entries 1 to 3.
            if (S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }
            // run iterations until the run is flagged as stopping
            while (true) {
                // Reads the volatile field once per round. A replacement made by whichever worker
                // wins the update takes effect only from the next round.
                workerSync = S1__S1_L1__S1_L2__S2_Test_jcstress.this.workerSync;
                checkpoint = 0;
                // Strides cover the indices from c to c+size. With total 500 and size 100 the
                // stride starts are 0, 100, 200, 300 and 400.
                for (int c = 0; c < total; c += size) {
                    evbelix_stride_actor1(c, c + size);
                    // The checkpoint number goes up by 4 for each stride, so after the k-th stride
                    // it is 4k. With five strides the values are 4, 8, 12, 16 and 20.
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }

                // On stop, consume the last results without resetting them.
                if (workerSync.stopping) {
                    S1__S1_L1__S1_L2__S2_Test_jcstress.evbelix_ni_consume_final(counter,  ss, rs, t, total, 0);
                    // Leaving the loop ends internalRun for this worker, and the counter it has
                    // built up is returned.
                    break;
                }
                // Every worker consumes only its own quarter after the last checkpoint, so no
                // entry is judged twice or reset while another actor still needs it.
                S1__S1_L1__S1_L2__S2_Test_jcstress.evbelix_consume_reinit(counter,  ss, rs, t, total, 0);

                // Only the worker that wins the update installs a fresh WorkerSync.
                if (workerSync.tryStartUpdate()) {
                    // Start up the next run.
                    S1__S1_L1__S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_L1__S1_L2__S2_Test_jcstress.this.control.stopping, 4, S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                // Every worker calls this whether or not it won the update, including the one that
                // installed the new WorkerSync.
                workerSync.postUpdate();
            }
           
            // Holds only the results from slice 0, accumulated over all the rounds this worker
            // ran.
            return counter;
        }

        /**
         * Runs actor1 on each instance in the index range from 'from' up to but not including
         * 'to'. actor1 takes no result, so rs is not used.
         */
        private void evbelix_stride_actor1(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

            
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test s = ss[c];
                
                s.actor1();
            }
            
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
                t = null;
        }

    }

    /**
     * Measured worker 1. It runs actor2 and passes in the result paired with each instance, and it
     * consumes slice 1 at the end of each round.
     */
    public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test t;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
                this.t = t;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as worker 0: local WorkerSync copy, checkpoints rising by 4, and
         * then either a final consume or a consume with reset.
         */
        private Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor2() {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test t = this.t;

            final int total = S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.strideSize * S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.strideCount;
            final int size = S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.strideSize;

            WorkerSync workerSync;
            Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new Counter<>();
            int checkpoint;

            if (S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }
            // run iterations until the run is flagged as stopping
            while (true) {
                // The field is copied once per round, as in worker 0, so a swap made during this
                // round applies from the next one.
                workerSync = S1__S1_L1__S1_L2__S2_Test_jcstress.this.workerSync;
                checkpoint = 0;
                for (int c = 0; c < total; c += size) {
                    evbelix_stride_actor2(c, c + size);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }

                // On stop, consume the last results without resetting them.
                if (workerSync.stopping) {
                    // Slice 1 is judged and recorded without a reset, because this worker leaves
                    // the loop next.
                    S1__S1_L1__S1_L2__S2_Test_jcstress.evbelix_ni_consume_final(counter,  ss, rs, t, total, 1);
                    break;
                }
                S1__S1_L1__S1_L2__S2_Test_jcstress.evbelix_consume_reinit(counter,  ss, rs, t, total, 1);

                // Only the worker that wins the update installs a fresh WorkerSync.
                if (workerSync.tryStartUpdate()) {
                    // Start up the next run.
                    S1__S1_L1__S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_L1__S1_L2__S2_Test_jcstress.this.control.stopping, 4, S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
           
            return counter;
        }

        /**
         * For each index in the range it reads the paired result and calls actor2 with it.
         */
        private void evbelix_stride_actor2(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

            
            for (int c = from; c < to; c++) {
                
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
            
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
                t = null;
        }

    }

    /**
     * Measured worker 2. It runs actor3 with the paired result and consumes slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test t;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
                this.t = t;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as the other workers, with threadState 2 selecting the third
         * quarter of the arrays.
         */
        private Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor3() {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test t = this.t;

            final int total = S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.strideSize * S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.strideCount;
            final int size = S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.strideSize;

            WorkerSync workerSync;
            Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new Counter<>();
            int checkpoint;

            if (S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }
            // run iterations until the run is flagged as stopping
            while (true) {
                workerSync = S1__S1_L1__S1_L2__S2_Test_jcstress.this.workerSync;
                checkpoint = 0;
                for (int c = 0; c < total; c += size) {
                    evbelix_stride_actor3(c, c + size);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }

                // On stop, consume the last results without resetting them.
                if (workerSync.stopping) {
                    // Slice 2 is judged and recorded without a reset before this worker exits.
                    S1__S1_L1__S1_L2__S2_Test_jcstress.evbelix_ni_consume_final(counter,  ss, rs, t, total, 2);
                    break;
                }
                S1__S1_L1__S1_L2__S2_Test_jcstress.evbelix_consume_reinit(counter,  ss, rs, t, total, 2);

                // Only the worker that wins the update installs a fresh WorkerSync.
                if (workerSync.tryStartUpdate()) {
                    // Start up the next run.
                    S1__S1_L1__S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_L1__S1_L2__S2_Test_jcstress.this.control.stopping, 4, S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
           
            return counter;
        }

        /**
         * Calls actor3 for each index in the range from 'from' up to but not including 'to',
         * passing the paired result.
         */
        private void evbelix_stride_actor3(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

            
            for (int c = from; c < to; c++) {
                
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor3(r);
            }
            
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
                t = null;
        }

    }

    /**
     * Measured worker 3. It runs actor4, which takes no result, and consumes slice 3, the last
     * quarter, whose end is always total.
     */
    public class EvbelixThread_actor4 extends CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test t;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
                this.t = t;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as the other workers. threadState 3 gives the slice from 3*total/4
         * up to total.
         */
        private Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor4() {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test t = this.t;

            final int total = S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.strideSize * S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.strideCount;
            final int size = S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.strideSize;

            WorkerSync workerSync;
            Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new Counter<>();
            int checkpoint;

            if (S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }
            // run iterations until the run is flagged as stopping
            while (true) {
                workerSync = S1__S1_L1__S1_L2__S2_Test_jcstress.this.workerSync;
                checkpoint = 0;
                for (int c = 0; c < total; c += size) {
                    evbelix_stride_actor4(c, c + size);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }

                // On stop, consume the last results without resetting them.
                if (workerSync.stopping) {
                    // Slice 3 is judged and recorded without a reset before this worker exits.
                    S1__S1_L1__S1_L2__S2_Test_jcstress.evbelix_ni_consume_final(counter,  ss, rs, t, total, 3);
                    break;
                }
                S1__S1_L1__S1_L2__S2_Test_jcstress.evbelix_consume_reinit(counter,  ss, rs, t, total, 3);

                // Only the worker that wins the update installs a fresh WorkerSync.
                if (workerSync.tryStartUpdate()) {
                    // Start up the next run.
                    S1__S1_L1__S1_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_L1__S1_L2__S2_Test_jcstress.this.control.stopping, 4, S1__S1_L1__S1_L2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
           
            return counter;
        }

        /**
         * Calls actor4 on each instance in the range. rs is loaded but not used, because actor4
         * takes no result.
         */
        private void evbelix_stride_actor4(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

            
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1__S1_L1__S1_L2__S2_Test s = ss[c];
                
                s.actor4();
            }
            
        }

        /**
         * Clears the array references and t once the worker has finished.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
                t = null;
        }

    }

}
