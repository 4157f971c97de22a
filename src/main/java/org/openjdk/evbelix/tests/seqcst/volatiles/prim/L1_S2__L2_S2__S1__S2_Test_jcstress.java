/*
 * Drives four threads against many instances of L1_S2__L2_S2__S1__S2_Test, each thread calling one
 * of actor1 to actor4, then has arbiter fill each IIII_Result and tallies the outcomes in Counter
 * objects. sanityCheck first runs the four actors once on a single instance and rethrows any
 * thread failure. It then passes a TestResourceEstimator to config.adjustStrideCount; the
 * estimator times a trial run and measures its allocation. internalRun builds strideSize *
 * strideCount instances, starts four CounterThreads, sleeps for config.time milliseconds and
 * raises control.stopping. The workers share the volatile workerSync: each round every worker runs
 * its actor over all instances stride by stride and consumes its own quarter of the arrays, and
 * one worker publishes a fresh WorkerSync carrying the current stopping flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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

public final class L1_S2__L2_S2__S1__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIII_Result> {
    /**
     * Each worker reads this once per round. It is volatile so that a replacement stored by one
     * worker is visible to the other threads' later reads.
     */
    volatile WorkerSync workerSync;

    public L1_S2__L2_S2__S1__S2_Test_jcstress(ForkedTestConfig cfg) {
        super(cfg);
    }

    /**
     * The API check runs before the resource check, so an actor that throws ends sanityCheck
     * before any trial run. Both checks record into the same counter c.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIII_Result> c) throws Throwable {
        evbelix_sanityCheck_API(c);
        evbelix_sanityCheck_Resource(c);
    }

    /**
     * One-shot thread for the API check that calls actor1 on the shared instance s, writing into
     * the shared result r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test s, IIII_Result r) {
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
         * Drops the held references once the thread has been joined, so it no longer keeps the
         * instance or the result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but calls actor2, which also receives r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test s, IIII_Result r) {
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
     * Calls actor3, which takes no result, so r is held here only for purge to clear.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test s, IIII_Result r) {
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
     * Calls actor4, which like actor3 takes no result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test s, IIII_Result r) {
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
     * Runs each actor exactly once against one fresh instance and one result, then arbitrates that
     * single outcome and records it with weight 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> c) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four threads are started before any join, so the actors can overlap on the same
        // instance.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins run in order t1 to t4, and the first failure found in that order is rethrown.
        // After a throw, the later threads are neither joined nor purged, and their failures go
        // unreported.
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

        // arbiter runs only after every join has returned, so it follows each actor's completed
        // call on s and r.
        s.arbiter(r);
        c.record(r, 1);
    }

    /**
     * Trial thread for the resource estimate: it runs actor1 over the first size instances and
     * returns the allocation measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The result is the difference of two readings taken around the loop. For example,
            // readings of 1000 and 1480 return 480.
            long sum = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            sum = AllocProfileSupport.getAllocatedBytes() - sum;
            return sum;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * Only the array references are cleared; size holds no object.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 trial thread, calling actor2 with each instance's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long sum = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            sum = AllocProfileSupport.getAllocatedBytes() - sum;
            return sum;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Calls actor3 on each instance; actor3 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long sum = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            sum = AllocProfileSupport.getAllocatedBytes() - sum;
            return sum;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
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

    /**
     * Calls actor4 on each instance, which like actor3 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long sum = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            sum = AllocProfileSupport.getAllocatedBytes() - sum;
            return sum;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Trial run for config.adjustStrideCount. It builds size fresh instances, runs the four actors
     * over them on separate threads, arbitrates and records every outcome into c, and adds its
     * costs into the caller's sample array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<IIII_Result> c;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIII_Result> c) {
            this.c = c;
        }

        /**
         * sample[0] collects allocated bytes and sample[1] elapsed nanoseconds. Both are added to
         * and never overwritten, so repeated calls accumulate. sample needs at least two elements.
         */
        @Override
        public void runWith(int size, long[] sample) {
            // The start readings are taken before the arrays are built, so setup time and
            // allocation are counted too.
            long t_start = System.nanoTime();
            long a_start = AllocProfileSupport.getAllocatedBytes();

            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];

            for (int i = 0; i < size; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[i] = s;
                rs[i] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's allocation is not added and its purge is
            // skipped. The remaining threads are still joined.
            try {
                t1.join();
                sample[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                /* go on without this thread's sample */
            }
            try {
                t2.join();
                sample[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                /* go on without this thread's sample */
            }
            try {
                t3.join();
                sample[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                /* go on without this thread's sample */
            }
            try {
                t4.join();
                sample[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                /* go on without this thread's sample */
            }

            // Every result is arbitrated before any is recorded. Each is recorded with weight 1,
            // so c gains exactly size entries per call.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                c.record(rs[i], 1);
            }

            long t_end = System.nanoTime();
            long a_end = AllocProfileSupport.getAllocatedBytes();

            // The caller's start-to-end allocation delta is added on top of the four values the
            // threads returned. sample[1] gains the wall time of the whole trial, setup included.
            sample[0] += (a_end - a_start);
            sample[1] += (t_end - t_start);
        }
    }

    /**
     * c receives every trial outcome that runWith records while config drives the estimator.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> c) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(c));
    }

    /**
     * Sets up one run and returns the started threads without joining them. Each worker recomputes
     * size from config.strideSize and config.strideCount, so those fields must match the array
     * length built here while the workers run.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // For example, strideSize 50 and strideCount 4 give 200 instances and 200 results, one
        // pair per index.
        int size = config.strideSize * config.strideCount;

        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];

        for (int i = 0; i < size; i++) {
            ss[i] = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test();
            rs[i] = new IIII_Result();
        }

        // The first WorkerSync has stopping false and is built with 4, matching the four threads
        // added below. It must exist before any worker starts, because each worker reads it at the
        // top of its first round.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, because each replacement WorkerSync is built from this
        // flag.
        control.stopping = false;

        // Binding the launching thread is best effort: any exception is swallowed and the run
        // continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        ArrayList<CounterThread<IIII_Result>> list = new ArrayList<>(4);
        // Each worker class has a fixed slice: actor1 consumes quarter 0 and uses affinity slot 0,
        // and so on up to actor4 with quarter 3 and slot 3.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : list) {
            t.start();
        }
        // With config.time at zero or below, or if the sleep is interrupted, stopping is raised at
        // once. The workers still finish the first round, because its WorkerSync was built with
        // false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { /* stop early */ }
        }
        // Workers see this flag only through the next WorkerSync one of them publishes. After it
        // is raised, a worker finishes its current round and at most one more before returning.
        control.stopping = true;
        return list;
    }

    /**
     * Final pass for worker tid: arbitrates and records its quarter of the arrays without
     * resetting them, since no further round reuses them. With size 10 the quarters are [0,2),
     * [2,5), [5,7) and [7,10), so the four tids cover every index exactly once even when size is
     * not a multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> consumer, L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S2__S1__S2_Test test, int size, int tid) {
        // These products use int arithmetic, so (tid + 1) * size must fit in an int; this holds
        // for size up to Integer.MAX_VALUE / 4.
        int begin = (tid + 0) * size / 4;
        int end = (tid + 1) * size / 4;
        for (int c = begin; c < end; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            consumer.record(r, 1);
        }
    }

    /**
     * Per-round consume for worker tid over the same quarter as the final pass. It arbitrates each
     * instance, records the result, then zeroes x1, x2 and the result fields so the next round's
     * actors start from zero.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> consumer, L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S2__S1__S2_Test test, int size, int tid) {
        int begin = (tid + 0) * size / 4;
        int end = (tid + 1) * size / 4;
        for (int c = begin; c < end; c++) {
            IIII_Result r = rs[c];
            L1_S2__L2_S2__S1__S2_Test s = ss[c];
            s.arbiter(r);
            // The instance fields are reset only after arbiter has run on this instance.
            s.x1 = 0;
            s.x2 = 0;
            // Recording comes before r is zeroed below; zeroing first would record a zero result
            // in place of the observed one.
            consumer.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker that runs actor1 on every instance each round and returns its own Counter with the
     * outcomes of quarter 0. As an inner class, it reads config, control and workerSync of the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test test = this.test;
            // size and stride come from the same config fields as the arrays, so each stride [c, c
            // + stride) stays inside them. For example, strideSize 50 and strideCount 4 give
            // strides starting at 0, 50, 100 and 150.
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            // The counter is local to this worker and is its return value, so the workers never
            // share a counter.
            Counter<IIII_Result> consumer = new Counter<>();

            // Pins this worker to affinity slot 0 before its first round.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Lock in stopping state, to avoid handling it twice
                WorkerSync sync = workerSync;
                // checkpoint grows by 4 after each stride, giving 4, 8, 12 and 16 over four
                // strides, and goes to the round's WorkerSync after every stride. All four workers
                // pass the same sequence, because they share size and stride.
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Once stopping is seen, consume this worker's share and finish.
                if (sync.stopping) {
                    // The stopping check comes after the full pass over all strides, so the last
                    // round always runs to completion before its results are consumed.
                    evbelix_ni_consume_final(consumer, ss, rs, test, size, 0);
                    return consumer;
                }

                // Each round that is not the last ends with this worker's quarter arbitrated,
                // recorded and reset, before the next WorkerSync is published.
                evbelix_consume_reinit(consumer, ss, rs, test, size, 0);

                // Only the worker that starts the update publishes the next WorkerSync.
                if (sync.tryStartUpdate()) {
                    // The new WorkerSync takes control.stopping as read at this moment. Storing it
                    // in the volatile field makes it visible to the other workers when they next
                    // read it.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old sync, including the worker that
                // published the replacement.
                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 for each index from l up to but not including r, passing the result at the
         * same index.
         */
        private void evbelix_stride_actor1(int l, int r) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = l; c < r; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test s  = ss[c];
                IIII_Result r1 = rs[c];
                int t = rs[c].evbelix_trap;
                s.actor1(r1);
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
     * Same round structure as the actor1 worker, but it calls actor2 with results, consumes
     * quarter 1 and binds to affinity slot 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test test = this.test;
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIII_Result> consumer = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Lock in stopping state, to avoid handling it twice
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Once stopping is seen, consume this worker's share and finish.
                if (sync.stopping) {
                    // tid 1 selects the indices from size/4 up to 2*size/4.
                    evbelix_ni_consume_final(consumer, ss, rs, test, size, 1);
                    return consumer;
                }

                evbelix_consume_reinit(consumer, ss, rs, test, size, 1);

                // Only the worker that starts the update publishes the next WorkerSync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor2 on each index in [l, r) with the result at the same index.
         */
        private void evbelix_stride_actor2(int l, int r) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = l; c < r; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test s  = ss[c];
                IIII_Result r1 = rs[c];
                int t = rs[c].evbelix_trap;
                s.actor2(r1);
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
     * Same round structure, but it calls actor3, which takes no result, consumes quarter 2 and
     * binds to affinity slot 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test test;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test test = this.test;
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIII_Result> consumer = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                // Lock in stopping state, to avoid handling it twice
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Once stopping is seen, consume this worker's share and finish.
                if (sync.stopping) {
                    evbelix_ni_consume_final(consumer, ss, rs, test, size, 2);
                    return consumer;
                }

                evbelix_consume_reinit(consumer, ss, rs, test, size, 2);

                // Only the worker that starts the update publishes the next WorkerSync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Only the instance array is read, since actor3 takes no result.
         */
        private void evbelix_stride_actor3(int l, int r) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss = this.ss;
            for (int c = l; c < r; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test s  = ss[c];
                s.actor3();
            }
        }

        /**
         * Clears all three references, including rs, which this worker's stride loop does not
         * read.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round structure, but it calls actor4, which takes no result, consumes quarter 3 and
     * binds to affinity slot 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test test;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test test = this.test;
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIII_Result> consumer = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                // Lock in stopping state, to avoid handling it twice
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Once stopping is seen, consume this worker's share and finish.
                if (sync.stopping) {
                    // tid 3 selects the indices from 3*size/4 up to size, the last quarter, which
                    // holds any remainder indices.
                    evbelix_ni_consume_final(consumer, ss, rs, test, size, 3);
                    return consumer;
                }

                evbelix_consume_reinit(consumer, ss, rs, test, size, 3);

                // Only the worker that starts the update publishes the next WorkerSync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each index in [l, r); no result is passed.
         */
        private void evbelix_stride_actor4(int l, int r) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test[] ss = this.ss;
            for (int c = l; c < r; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S2__S1__S2_Test s  = ss[c];
                s.actor4();
            }
        }

        /**
         * Drops the array references once the worker has returned its counter.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
