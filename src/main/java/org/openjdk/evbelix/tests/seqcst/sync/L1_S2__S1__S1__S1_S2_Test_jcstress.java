/*
 * Runs one four-actor concurrency test on many instances of L1_S2__S1__S1__S1_S2_Test at once and
 * tallies the III_Result outcomes that arbiter produces. sanityCheck first drives a single
 * instance through four short-lived threads, then measures allocation and elapsed time through
 * TestResourceEstimator. internalRun then starts four long-running workers that share the ss and
 * rs arrays. Each worker calls its own actor method on every index, one segment at a time, and
 * meets the others at a WorkerSync checkpoint after each segment. After the last segment each
 * worker runs arbiter on its own quarter of the indices and records the outcomes in its own
 * Counter. It then either resets that quarter for another round or stops once the shared
 * WorkerSync reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.infra.results.III_Result;
import org.openjdk.evbelix.util.Counter;

/**
 * Typed on III_Result, the object each arbiter call fills and each Counter in this class uses as
 * its key.
 */
@SuppressWarnings("all")
public final class L1_S2__S1__S1__S1_S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<III_Result> {
    /**
     * Coordinator for the current round, shared by all four workers. It is volatile so that a
     * replacement installed by one worker between rounds is seen by the others when they re-read
     * it at the top of their loop.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S2__S1__S1__S1_S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<III_Result> counter) throws java.lang.Throwable {
        // The API check runs first, so a throwable from any actor leaves sanityCheck before the
        // resource measurement is ever started.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the single shared instance of the API check, passing it the
     * shared result object.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 is the only actor that is handed the result object; the other three actors
            // take no arguments.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Called after join, so the test instance and result are no longer reachable through
            // this finished thread.
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same shape as the actor1 check thread, but calls actor2, which takes no result.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s, III_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor3 with no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s, III_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor4 with no result.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s, III_Result r) {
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
     * Runs the four actors concurrently on one fresh instance, then arbitrates and records that
     * single outcome. All four threads share tt and rr, so this is the smallest version of what
     * internalRun does at scale.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<III_Result> counter) throws java.lang.Throwable {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test tt = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test();
        III_Result rr = new III_Result();
        // The first argument is null here; the thread only uses s and r when it runs.
        org.openjdk.evbelix.infra.runners.VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, tt, rr);
        org.openjdk.evbelix.infra.runners.VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, tt, rr);
        org.openjdk.evbelix.infra.runners.VoidThread t_actor3 = new EvbelixThread_APICheck_actor3(null, tt, rr);
        org.openjdk.evbelix.infra.runners.VoidThread t_actor4 = new EvbelixThread_APICheck_actor4(null, tt, rr);
        // All four threads are started before any join, so the actors can overlap in time.
        t_actor1.start();
        t_actor2.start();
        t_actor3.start();
        t_actor4.start();
        // Joins go in actor order. If a thread has a throwable, it is rethrown at once, and the
        // threads after it in this order are neither joined nor purged.
        t_actor1.join();
        if (t_actor1.throwable() != null) {
            throw t_actor1.throwable();
        }
        t_actor1.purge();
        t_actor2.join();
        if (t_actor2.throwable() != null) {
            throw t_actor2.throwable();
        }
        t_actor2.purge();
        t_actor3.join();
        if (t_actor3.throwable() != null) {
            throw t_actor3.throwable();
        }
        t_actor3.purge();
        t_actor4.join();
        if (t_actor4.throwable() != null) {
            throw t_actor4.throwable();
        }
        t_actor4.purge();
        // arbiter runs only after all four joins have returned, so it reads the state left by
        // every actor.
        tt.arbiter(rr);
        // The single outcome is recorded with weight 1, into the same counter the resource check
        // later fills.
        counter.record(rr, 1);
    }
    /**
     * LongThread variant whose long result is the number of bytes this thread allocated while
     * running its actor over the whole batch.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss;
        III_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            // Both readings are taken on this worker thread, so the difference covers only what
            // evbelix_check_actor1 allocated here.
            long startTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, strideSize);
            long endTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endTime - startTime;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, int strideSize) {
            // Walks all strideSize entries, not a quarter of them. Each of the four check threads
            // covers every index with its own actor.
            for (int l = 0; l < strideSize; l++) {
                ss[l].actor1(rs[l]);
            }
        }
        @Override
        public void purge() {
            // strideSize is a primitive and is kept; only the array references are dropped.
            ss = null;
            rs = null;
        }
    }
    /**
     * Same shape as the actor1 resource thread, but runs actor2 on every instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss;
        III_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long startTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, strideSize);
            long endTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endTime - startTime;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, int strideSize) {
            for (int l = 0; l < strideSize; l++) {
                // actor2 takes no result, so rs is carried but not read in this loop.
                ss[l].actor2();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same shape as the actor1 resource thread, but runs actor3 on every instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss;
        III_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long startTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, strideSize);
            long endTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endTime - startTime;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, int strideSize) {
            for (int l = 0; l < strideSize; l++) {
                ss[l].actor3();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same shape as the actor1 resource thread, but runs actor4 on every instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss;
        III_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long startTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, strideSize);
            long endTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endTime - startTime;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, int strideSize) {
            for (int l = 0; l < strideSize; l++) {
                ss[l].actor4();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Runs one full batch of strideSize instances through all four actors and arbiter, and adds
     * the cost to a caller-supplied sink. Every outcome is also recorded in the counter passed in.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<III_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int strideSize, long[] sink) {
            // Both start readings come before the arrays and instances are built, so that setup
            // counts toward the measured time and allocation.
            long t1 = System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[strideSize];
            III_Result[] rs = new III_Result[strideSize];
            // Each index gets its own fresh test instance and result object, so no two batch
            // entries share state.
            for (int i = 0; i < strideSize; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test tt = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test();
                III_Result rr = new III_Result();
                ss[i] = tt;
                rs[i] = rr;
            }
            // All four threads receive the same arrays and the full strideSize, so each actor runs
            // once on every instance.
            org.openjdk.evbelix.infra.runners.LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideSize);
            org.openjdk.evbelix.infra.runners.LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideSize);
            org.openjdk.evbelix.infra.runners.LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strideSize);
            org.openjdk.evbelix.infra.runners.LongThread t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strideSize);
            t_actor1.start();
            t_actor2.start();
            t_actor3.start();
            t_actor4.start();
            // Each join has its own try. If one join is interrupted, that thread's byte count and
            // purge are skipped, and the next thread is still joined.
            try {
                t_actor1.join();
                sink[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException e) { }
            try {
                t_actor2.join();
                sink[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException e) { }
            try {
                t_actor3.join();
                sink[0] += t_actor3.result();
                t_actor3.purge();
            } catch (InterruptedException e) { }
            try {
                t_actor4.join();
                sink[0] += t_actor4.result();
                t_actor4.purge();
            } catch (InterruptedException e) { }
            // Every instance is arbitrated before any outcome is recorded, and only after all
            // joins have returned.
            for (int i = 0; i < strideSize; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < strideSize; i++) {
                counter.record(rs[i], 1);
            }
            long t2 = System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // sink[0] gets the per-thread byte counts plus the caller thread's own delta. For
            // example, threads reporting 100, 200, 0 and 50 bytes, with a caller delta of 1000,
            // add 1350.
            sink[0] += (alloc2 - alloc1);
            // The elapsed time spans setup, all four actors, arbitration and recording.
            sink[1] += (t2 - t1);
        }
    }
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<III_Result> counter) throws java.lang.Throwable {
        // Passes config an estimator bound to this counter. Any runWith calls made through it
        // record their outcomes there too.
        config.adjustStrideCount(new org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test_jcstress.TestResourceEstimator(counter));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<III_Result>> internalRun() {
        // Total number of instances shared by the workers. For example, strideSize 3 and
        // strideCount 2 gives 6, walked as two segments of 3.
        int strideSize = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[strideSize];
        III_Result[] rs = new III_Result[strideSize];
        // Each index gets its own test instance and result, so actors running on different indices
        // never share an object.
        for (int i = 0; i < strideSize; i++) {
            ss[i] = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test();
            rs[i] = new III_Result();
        }
        // The first coordinator is built with false, 4 (one per worker thread) and the configured
        // spin style. Every worker therefore completes at least one full round before stopping can
        // take effect.
        this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts, so a stop left over from an earlier run does not end
        // this run's first update early.
        control.stopping = false;

        // Tries to bind the launching thread. Any exception is swallowed, and the run continues
        // unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception ex) {
                // Ignored
            }
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<III_Result>> list = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<III_Result>>(4);
        // The single-instance slot is passed as null; the workers run on the arrays only.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread<III_Result> t : list) {
            t.start();
        }

        // With config.time of 0 or less there is no sleep, and stopping is set at once. The
        // workers still finish the round begun under the first coordinator.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // Nothing to do here
            }
        }

        // Only the shared flag is set here. The workers see it when the next coordinator is
        // created from control.stopping between rounds.
        control.stopping = true;
        // The threads are returned still running. Each one's Counter becomes available as the
        // return value of its own internalRun.
        return list;
    }

    /**
     * Final tally for one worker's quarter, with no reset, because no round follows. Example with
     * strideSize 10: chunk 0 covers [0,2), chunk 1 [2,5), chunk 2 [5,7) and chunk 3 [7,10). Each
     * chunk's end is the next chunk's start, so every index is arbitrated once.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<III_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s, int strideSize, int chunk) {
        int strideA = (chunk * strideSize) / 4;
        int strideB = ((chunk + 1) * strideSize) / 4;
        for (int i = strideA; i < strideB; i++) {
                III_Result result = rs[i];
                // arbiter fills the result before it is recorded; the same result object is the
                // recorded key.
                ss[i].arbiter(result);
                counter.record(result, 1);
            }
    }
    /**
     * Like evbelix_ni_consume_final, but after tallying it zeroes the test fields and the result
     * fields, so the arrays can be reused by the next round.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<III_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s, int strideSize, int chunk) {
        // Same quarter split as evbelix_ni_consume_final, so each worker reinitialises only the
        // instances it also tallies. No two threads touch the same index here.
        int strideA = (chunk * strideSize) / 4;
        int strideB = ((chunk + 1) * strideSize) / 4;
        for (int i = strideA; i < strideB; i++) {
                III_Result result = rs[i];
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test sx = ss[i];
                // Arbitration happens before the reset, so it reads this round's state.
                sx.arbiter(result);
                // reset state:
                sx.x1 = 0;
                sx.x2 = 0;
                counter.record(result, 1);
                // The result fields are cleared only after counter.record. Recording after the
                // clear would tally zeros instead of this round's outcome.
                result.r1 = 0;
                result.r2 = 0;
                result.r3 = 0;
            }
    }

    /**
     * A non-static inner class because it reads config, control and the workerSync field of the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss;
        III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over rounds. Each round runs actor1 on every instance, synchronises with the other
         * workers after each segment, then tallies quarter 0 and either stops or resets and goes
         * again.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            // Recomputed from config here, so it matches the length of the arrays built in the
            // runner's internalRun.
            int totalStride = config.strideSize * config.strideCount;
            int strideSize   = config.strideSize;

            // Private to this worker. The runner collects one such Counter from each of the four
            // threads.
            Counter<III_Result> counter = new Counter();
            if (config.localAffinity) {
                         // Worker 0 uses the first entry of the affinity map; the other workers
                         // use entries 1 to 3.
                         org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss;
            III_Result[] rs;
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s;

            while (true) {
                // The volatile field is read once per round. Every checkpoint and the stop test in
                // this round then use the same coordinator, even if another worker installs a new
                // one meanwhile.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                        ss = this.ss;
                        rs = this.rs;
                        s = this.s;

                        int segmentStride = 0;
                        // Walks the instances in segments of strideSize. The checkpoint value
                        // grows by 4 per segment, one per worker. With totalStride 6 and
                        // strideSize 3 this runs [0,3) then [3,6), passing 4 and then 8.
                        for (int segmentLen = 0; segmentLen < totalStride; segmentLen += strideSize) {
                            segmentStride += 4;
                            evbelix_stride_actor1(segmentLen, segmentLen + strideSize);
                            // Each segment ends at a checkpoint, so no worker starts the next
                            // segment, or the tally, before its call has been paired with the
                            // others' for this segment.
                            sync.awaitCheckpoint(segmentStride);
                        }

                        // Decided by the coordinator snapshotted at the start of this round, not
                        // by control.stopping directly.
                        if (sync.stopping) {
                            // Chunk 0: this worker arbitrates and records only the first quarter
                            // of the indices.
                            evbelix_ni_consume_final(counter, ss, rs, s, totalStride, 0);
                    break;
                } else {
                    // Reinitialises only quarter 0, so the four workers split the reset work with
                    // no overlap.
                    evbelix_consume_reinit(counter, ss, rs, s, totalStride, 0);
                            // Only a worker for which tryStartUpdate returns true builds the next
                            // coordinator. It takes control.stopping as it is now, so after the
                            // main thread sets it, the following round carries the stop.
                            if (sync.tryStartUpdate()) {
                                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                            }
                            // Every worker calls postUpdate, including the one that installed the
                            // new coordinator, before looping back to read workerSync again.
                            sync.postUpdate();
                        }
            }
            return counter;
        }

        private void evbelix_stride_actor1(int startIndex, int end) {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss = this.ss;
        III_Result[] rs = this.rs;
            // Covers [startIndex, end). actor1 receives the result object at the same index as its
            // test instance.
            for (int l = startIndex; l < end; l++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s = ss[l];
                III_Result r = rs[l];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same round structure as EvbelixThread_actor1, but runs actor2, binds to affinity entry 1 and
     * handles quarter 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss;
        III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            // Same total as the other workers, so all four pass the same sequence of checkpoint
            // values.
            int totalStride = config.strideSize * config.strideCount;
            int strideSize   = config.strideSize;

            Counter<III_Result> counter = new Counter();
            if (config.localAffinity) {
                         // Second entry of the affinity map, matching this worker's position among
                         // the four.
                         org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss;
            III_Result[] rs;
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s;

            while (true) {
                // Snapshot of the shared coordinator for this round, as in actor1's loop.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                        ss = this.ss;
                        rs = this.rs;
                        s = this.s;

                        int segmentStride = 0;
                        // Same segment walk and checkpoint values as actor1. Mismatched segment
                        // sizes between workers would give different checkpoint values.
                        for (int segmentLen = 0; segmentLen < totalStride; segmentLen += strideSize) {
                            segmentStride += 4;
                            evbelix_stride_actor2(segmentLen, segmentLen + strideSize);
                            sync.awaitCheckpoint(segmentStride);
                        }

                        if (sync.stopping) {
                            // Chunk 1: the second quarter of the indices.
                            evbelix_ni_consume_final(counter, ss, rs, s, totalStride, 1);
                    break;
                } else {
                    // Resets the second quarter only after every segment's checkpoint has been
                    // passed.
                    evbelix_consume_reinit(counter, ss, rs, s, totalStride, 1);
                            if (sync.tryStartUpdate()) {
                                // Built only by the worker that wins tryStartUpdate this round.
                                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                            }
                            sync.postUpdate();
                        }
            }
            return counter;
        }

        private void evbelix_stride_actor2(int startIndex, int end) {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss = this.ss;
        III_Result[] rs = this.rs;
            for (int l = startIndex; l < end; l++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s = ss[l];
                // actor2 takes no result, so rs is not read here.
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

    /**
     * Same round structure as EvbelixThread_actor1, but runs actor3, binds to affinity entry 2 and
     * handles quarter 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss;
        III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int totalStride = config.strideSize * config.strideCount;
            int strideSize   = config.strideSize;

            Counter<III_Result> counter = new Counter();
            if (config.localAffinity) {
                         // Third entry of the affinity map.
                         org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss;
            III_Result[] rs;
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s;

            while (true) {
                // One read of the volatile field per round.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                        ss = this.ss;
                        rs = this.rs;
                        s = this.s;

                        int segmentStride = 0;
                        // Identical segment and checkpoint sequence to the other workers.
                        for (int segmentLen = 0; segmentLen < totalStride; segmentLen += strideSize) {
                            segmentStride += 4;
                            evbelix_stride_actor3(segmentLen, segmentLen + strideSize);
                            sync.awaitCheckpoint(segmentStride);
                        }

                        if (sync.stopping) {
                            // Chunk 2: the third quarter. With totalStride 10 this is [5,7).
                            evbelix_ni_consume_final(counter, ss, rs, s, totalStride, 2);
                    break;
                } else {
                    // Resets only the third quarter.
                    evbelix_consume_reinit(counter, ss, rs, s, totalStride, 2);
                            if (sync.tryStartUpdate()) {
                                // As in the other workers, the new coordinator takes
                                // control.stopping at this moment.
                                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                            }
                            sync.postUpdate();
                        }
            }
            return counter;
        }

        private void evbelix_stride_actor3(int startIndex, int end) {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss = this.ss;
        III_Result[] rs = this.rs;
            for (int l = startIndex; l < end; l++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s = ss[l];
                // actor3 takes no result.
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same round structure as EvbelixThread_actor1, but runs actor4, binds to affinity entry 3 and
     * handles the last quarter.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss;
        III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss, III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int totalStride = config.strideSize * config.strideCount;
            int strideSize   = config.strideSize;

            Counter<III_Result> counter = new Counter();
            if (config.localAffinity) {
                         // Fourth entry of the affinity map, so the map needs at least four
                         // entries when localAffinity is on.
                         org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss;
            III_Result[] rs;
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s;

            while (true) {
                // One read of the volatile field per round.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                        ss = this.ss;
                        rs = this.rs;
                        s = this.s;

                        int segmentStride = 0;
                        // Identical segment and checkpoint sequence to the other workers.
                        for (int segmentLen = 0; segmentLen < totalStride; segmentLen += strideSize) {
                            segmentStride += 4;
                            evbelix_stride_actor4(segmentLen, segmentLen + strideSize);
                            sync.awaitCheckpoint(segmentStride);
                        }

                        if (sync.stopping) {
                            // Chunk 3 ends at (4 * totalStride) / 4, which equals totalStride, so
                            // this quarter reaches the last index.
                            evbelix_ni_consume_final(counter, ss, rs, s, totalStride, 3);
                    break;
                } else {
                    // Resets the last quarter, including any remainder left by the integer
                    // division.
                    evbelix_consume_reinit(counter, ss, rs, s, totalStride, 3);
                            if (sync.tryStartUpdate()) {
                                // Built only by the worker that wins tryStartUpdate this round.
                                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                            }
                            sync.postUpdate();
                        }
            }
            return counter;
        }

        private void evbelix_stride_actor4(int startIndex, int end) {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test[] ss = this.ss;
        III_Result[] rs = this.rs;
            for (int l = startIndex; l < end; l++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1__S1_S2_Test s = ss[l];
                // actor4 takes no result.
                s.actor4();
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
