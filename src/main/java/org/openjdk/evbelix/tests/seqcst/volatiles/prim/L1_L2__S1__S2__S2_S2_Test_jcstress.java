/*
 * Runs a four-thread stress test over many instances of L1_L2__S1__S2__S2_S2_Test and tallies the
 * IIII_Result values they produce. sanityCheck first runs each actor once on a single instance. It
 * then has the config size the run through TestResourceEstimator, which times and measures
 * allocation over batches. internalRun fills two parallel arrays, starts four CounterThreads that
 * sweep every index stride by stride and meet at checkpoints on the shared volatile workerSync,
 * and sets control.stopping after the configured time. Each worker arbitrates and counts only its
 * own quarter of the indices, and returns its Counter once a round's sync reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.WorkerSync;

/**
 * The four workers read config, control and workerSync from this runner, which is why the
 * EvbelixThread_actor classes below are inner classes while the check threads are static.
 */
public final class L1_L2__S1__S2__S2_S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIII_Result> {
    /**
     * A round's WorkerSync is replaced here by whichever worker's tryStartUpdate returns true;
     * volatile so every worker reads the newest instance when it begins its next round.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_L2__S1__S2__S2_S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws java.lang.Throwable {
        // The single-instance API check runs first, so an exception thrown by an actor or the
        // arbiter is rethrown here before any batch sizing starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Check thread that makes exactly one actor1 call on the instance it is given.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Of the four actors, only actor1 is handed the result object; actors 2 to 4 are
            // called without it.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Clearing the references after the join lets the instance and result be collected
            // even while the thread object is still reachable.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test s, IIII_Result r) {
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
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test s, IIII_Result r) {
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
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test s, IIII_Result r) {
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
     * All four threads run against one shared instance and one shared result, and every thread is
     * started before any join, so the actor calls may overlap. The arbiter then fills the result,
     * which is recorded once with count 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws java.lang.Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test();
        IIII_Result r = new IIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread a3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread a4 = new EvbelixThread_APICheck_actor4(null, s, r);
        a1.start();
        a2.start();
        a3.start();
        a4.start();
        // Joins go in order a1 to a4, and the first throwable found in that order is rethrown;
        // threads after the failing one are then neither joined nor purged.
        a1.join();
        if (a1.throwable() != null)
            throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null)
            throw a2.throwable();
        a2.purge();
        a3.join();
        if (a3.throwable() != null)
            throw a3.throwable();
        a3.purge();
        a4.join();
        if (a4.throwable() != null)
            throw a4.throwable();
        a4.purge();
        // The arbiter runs only after every actor thread has been joined and has reported no
        // throwable.
        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Batch variant used for sizing: it runs actor1 over the first size entries and returns the
     * allocation difference that AllocProfileSupport reports around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Sampled right before the loop, so only the loop's calls fall between the samples;
            // for example, readings of 1000 and 1480 return 480.
            long tmp = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - tmp;
        }

        private void evbelix_check_actor1(
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] ss,
                IIII_Result[] rs,
                int size) {
            // Index c pairs instance ss[c] with result rs[c]; size must not exceed the length of
            // either array.
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            // size is a primitive and is left as is; only the array references are dropped.
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long tmp = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - tmp;
        }

        private void evbelix_check_actor2(
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] ss,
                IIII_Result[] rs,
                int size) {
            for (int c = 0; c < size; c++) {
                // Unlike actor1, actor2 takes no result, so rs is carried but never indexed here.
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long tmp = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - tmp;
        }

        private void evbelix_check_actor3(
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] ss,
                IIII_Result[] rs,
                int size) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long tmp = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - tmp;
        }

        private void evbelix_check_actor4(
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] ss,
                IIII_Result[] rs,
                int size) {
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
     * Sizing hook handed to config.adjustStrideCount. Each runWith call builds a fresh batch of
     * the requested size, runs all four actors over it, and adds into costs[0] (bytes) and
     * costs[1] (nanoseconds). Results are recorded into the sanity counter.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        final org.openjdk.evbelix.util.Counter<IIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] costs) {
            // Both samples are taken before the arrays are allocated, so the totals include
            // building the batch as well as running it.
            long tStart = System.nanoTime();
            long mStart = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            // Each index gets its own new instance and result, so no two actor calls at different
            // indices touch the same object.
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test();
                IIII_Result r = new IIII_Result();
                rs[c] = r;
                ss[c] = s;
            }

            // All four threads get the same arrays and each one walks every index, so at each
            // index the four actors meet on one instance.
            org.openjdk.evbelix.infra.runners.LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            a1.start();
            a2.start();
            a3.start();
            a4.start();
            // If a join is interrupted, that thread's figure is not added and its purge is
            // skipped, and the next thread is still joined.
            try {
                a1.join();
                // Each thread's measured bytes are added into costs[0], on top of the whole-call
                // difference added at the end.
                costs[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {}
            try {
                a2.join();
                costs[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {}
            try {
                a3.join();
                costs[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {}
            try {
                a4.join();
                costs[0] += a4.result();
                a4.purge();
            } catch (InterruptedException e) {}

            // Every index is arbitrated before any is recorded; both loops run after all four
            // joins have been attempted.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }

            long tFinish = System.nanoTime();
            long mFinish = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Values are added, not stored: with mStart 5000 and mFinish 9000, costs[0] grows by
            // 4000 on top of any earlier calls that used the same array.
            costs[0] += mFinish - mStart;
            costs[1] += tFinish - tStart;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws java.lang.Throwable {
        // The estimator carries the sanity counter, so every batch the config runs while sizing is
        // tallied into that counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result>> internalRun() {
        // The product uses int arithmetic. For example, strideSize 100 and strideCount 5 give 500
        // instances; a product past Integer.MAX_VALUE wraps, and a negative size makes the array
        // allocation below throw.
        int size = config.strideSize*config.strideCount;

        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] pss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[size];
        IIII_Result[] prs = new IIII_Result[size];
        // Every slot is filled before any worker starts, so the workers never see a null entry.
        for (int c =0; c < size; c++) {
            pss[c] = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test();
            prs[c] = new IIII_Result();
        }

        // The first round's sync is built with false and a party count of 4, matching the four
        // workers and the checkpoint step of 4 each worker uses.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start, so the first replacement sync a worker builds does not
        // carry a stopping value left over from an earlier use of this runner.
        control.stopping = false;
        // If binding fails, the exception is dropped and the run continues unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (java.lang.Exception e) {}
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result>> threads = new java.util.ArrayList<>(4);

        // Every worker gets the same two arrays and a null third argument.
        threads.add(new EvbelixThread_actor1(pss, prs, null));
        threads.add(new EvbelixThread_actor2(pss, prs, null));
        threads.add(new EvbelixThread_actor3(pss, prs, null));
        threads.add(new EvbelixThread_actor4(pss, prs, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> thread : threads) {
            thread.start();
        }
        // With time 0 or less there is no wait, and stopping is set right after the threads start;
        // an interrupted sleep also ends the wait early.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (java.lang.InterruptedException e) {}
        }
        // The threads are returned still running; workers stop only after a round in which a
        // replacement sync was built with this flag set.
        control.stopping = true;
        return threads;
    }

    /**
     * Final pass for one worker: arbitrates and records its slice without resetting anything,
     * because no round follows.
     */
    public static void evbelix_ni_consume_final(
          final org.openjdk.evbelix.util.Counter<IIII_Result> counter,
          final org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] pss,
          final IIII_Result[] prs,
          final org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test s, final int size, final int threadId) {
        // Integer division splits the indices into four adjacent slices with no gap or overlap;
        // with size 10, threads 0 to 3 get 0..2, 2..5, 5..7 and 7..10.
        int start = (threadId * size)/4;
        int end   = ((threadId + 1) * size)/4;

        for (int c = start; c < end; c++) {
            final IIII_Result r = prs[c];
            final org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test t = pss[c];
            t.arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Arbitrates and records this worker's slice, then zeroes the instance and result fields so
     * the slice starts the next round from zeros.
     */
    public static void evbelix_consume_reinit(
          final org.openjdk.evbelix.util.Counter<IIII_Result> counter,
          final org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] pss,
          final IIII_Result[] prs,
          final org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test s, final int size, final int threadId) {
        int start = (threadId * size)/4;
        int end   = ((threadId + 1) * size)/4;

        for (int c = start; c < end; c++) {
            final IIII_Result r = prs[c];
            final org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test t = pss[c];
            // The arbiter must run before x1 and x2 are zeroed, or it would only see the reset
            // values.
            t.arbiter(r);
            t.x1 = 0; t.x2 = 0;
            // record is called with r before r1 to r4 are zeroed; swapping these lines would
            // record the cleared values.
            counter.record(r, 1L);
            r.r1 = 0; r.r2 = 0; r.r3 = 0; r.r4 = 0;
        }
    }

    /**
     * Worker for actor1: sweeps every index in strides, and at the end of each round consumes
     * slice 0 of the arrays.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] pss;
        IIII_Result[] prs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test s;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] pss, IIII_Result[] prs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test s) {
            super("EvbelixThread_actor1");
            this.pss = pss;
            this.prs = prs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor1() {
            // Recomputed here from the same config fields, so it matches the size of the arrays
            // internalRun built.
            int size = config.strideSize*config.strideCount;
            int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            // Each worker binds to its own entry of localAffinityMap; actors 1 to 4 use entries 0
            // to 3.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            org.openjdk.evbelix.infra.runners.WorkerSync sync;

            // One pass of this loop is one round: sweep all strides, consume this worker's slice,
            // then hand over to the next sync.
            while (true) {
                // Work with a local copy of the current sync object for this round.
                sync = workerSync;

                // The checkpoint rises by 4 per stride; with strideCount 3 the calls pass 4, 8 and
                // 12, which are cumulative counts across all four workers.
                int checkpoint = 0;
                // Because size is strideSize times strideCount, the last stride ends exactly at
                // size; with strideSize 0, size is also 0 and no stride runs.
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor1(i, stride+i);

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The stopping flag is read from this round's local sync rather than from
                // workerSync, which another worker may already have replaced for the next round.
                if (sync.stopping) {
                    // Thread id 0 picks slice 0; the counter returned here holds this worker's
                    // tallies from every round.
                    evbelix_ni_consume_final(counter, pss, prs, s, size, 0);
                    return counter;
                }

                // Only this worker's slice is reset, so the next round's sweeps touch instances
                // that each owning worker has just cleared.
                evbelix_consume_reinit(counter, pss, prs, s, size, 0);

                // A worker that gets true builds the next round's sync, carrying the current
                // control.stopping value.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // postUpdate is called by every worker, whether or not its tryStartUpdate returned
                // true.
                sync.postUpdate();
            }
        }

        /**
         * Copies the array fields into locals once per stride, so the inner loop reads locals
         * rather than the fields.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] pss = this.pss;
            IIII_Result[] prs = this.prs;

            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test ts = pss[c];
                IIII_Result tr = prs[c];

                int t0 = tr.evbelix_trap;
                ts.actor1(tr);
            }
        }

        @Override
        public void purge() {
            // Drops the arrays and instance reference after the run so they can be collected while
            // the thread object lingers.
            pss = null;
            prs = null;
            s = null;
        }
    }

    /**
     * Worker for actor2, built like the actor1 worker except that it calls actor2 without a result
     * and consumes slice 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] pss;
        IIII_Result[] prs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test s;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] pss, IIII_Result[] prs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test s) {
            super("EvbelixThread_actor2");
            this.pss = pss;
            this.prs = prs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize*config.strideCount;
            int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Entry 1 of the affinity map belongs to this worker.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            org.openjdk.evbelix.infra.runners.WorkerSync sync;

            while (true) {
                // Work with a local copy of the current sync object for this round.
                sync = workerSync;

                int checkpoint = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor2(i, stride+i);

                    checkpoint += 4;
                    // Same cumulative checkpoint sequence as the other workers, so all four reach
                    // each count only after each has finished that stride.
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Thread id 1 selects the second quarter, for example indices 2..5 when size
                    // is 10.
                    evbelix_ni_consume_final(counter, pss, prs, s, size, 1);
                    return counter;
                }

                // Resets slice 1 only; the other slices are reset by their own workers.
                evbelix_consume_reinit(counter, pss, prs, s, size, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] pss = this.pss;
            IIII_Result[] prs = this.prs;

            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test ts = pss[c];

                // actor2 takes no result, so prs is never indexed in this loop.
                ts.actor2();
            }
        }

        @Override
        public void purge() {
            pss = null;
            prs = null;
            s = null;
        }
    }

    /**
     * Worker for actor3, built like the actor2 worker but consuming slice 2 of the arrays.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] pss;
        IIII_Result[] prs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test s;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] pss, IIII_Result[] prs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test s) {
            super("EvbelixThread_actor3");
            this.pss = pss;
            this.prs = prs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize*config.strideCount;
            int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Entry 2 of the affinity map belongs to this worker.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            org.openjdk.evbelix.infra.runners.WorkerSync sync;

            while (true) {
                // Work with a local copy of the current sync object for this round.
                sync = workerSync;

                int checkpoint = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor3(i, stride+i);

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Thread id 2 selects the third quarter, for example indices 5..7 when size is
                    // 10.
                    evbelix_ni_consume_final(counter, pss, prs, s, size, 2);
                    return counter;
                }

                // Resets slice 2 before this worker takes part in choosing the next round's sync.
                evbelix_consume_reinit(counter, pss, prs, s, size, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] pss = this.pss;
            IIII_Result[] prs = this.prs;

            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test ts = pss[c];

                // Called once per index on the instance shared with the other three workers.
                ts.actor3();
            }
        }

        @Override
        public void purge() {
            pss = null;
            prs = null;
            s = null;
        }
    }

    /**
     * Worker for actor4, built like the actor2 worker but consuming slice 3 of the arrays.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] pss;
        IIII_Result[] prs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test s;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] pss, IIII_Result[] prs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test s) {
            super("EvbelixThread_actor4");
            this.pss = pss;
            this.prs = prs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor4() {
            int size = config.strideSize*config.strideCount;
            int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Entry 3 of the affinity map belongs to this worker, the last of the four.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            org.openjdk.evbelix.infra.runners.WorkerSync sync;

            while (true) {
                // Work with a local copy of the current sync object for this round.
                sync = workerSync;

                int checkpoint = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor4(i, stride+i);

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Thread id 3 ends at (4 * size) / 4, which is exactly size, so the last slice
                    // always reaches the end of the arrays.
                    evbelix_ni_consume_final(counter, pss, prs, s, size, 3);
                    return counter;
                }

                // Resets slice 3; the slices reset by the four workers together cover every index.
                evbelix_consume_reinit(counter, pss, prs, s, size, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test[] pss = this.pss;
            IIII_Result[] prs = this.prs;

            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__S1__S2__S2_S2_Test ts = pss[c];

                // Called once per index on the instance shared with the other three workers; no
                // result is passed.
                ts.actor4();
            }
        }

        @Override
        public void purge() {
            // Drops the arrays and instance reference once the worker is done so they can be
            // collected.
            pss = null;
            prs = null;
            s = null;
        }
    }
}
