/*
 * Runs a four-actor concurrency test on S1_L1__S2__S2__S2_S1_Test objects and tallies the
 * III_Result outcomes into Counter instances. sanityCheck first runs a single instance on four
 * plain threads so that exceptions surface. It then hands a TestResourceEstimator to
 * config.adjustStrideCount, which can make trial runs of chosen sizes that report bytes allocated
 * and nanoseconds spent. internalRun fills one shared array of strideSize * strideCount test
 * objects and results, starts four CounterThread workers that each apply their own actor method to
 * every slot, stride by stride, and raises control.stopping after config.time milliseconds. The
 * workers meet at checkpoints on the shared volatile workerSync and each judges and records its
 * own quarter of the slots after a pass. A worker whose tryStartUpdate succeeds installs a fresh
 * WorkerSync for the next pass, and this repeats until a pass whose sync carries stopping.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Builds on the Runner base, which supplies the config and control objects. Every method here
 * reads config for stride sizes, affinity and run time.
 */
public final class S1_L1__S2__S2__S2_S1_Test_jcstress extends Runner<III_Result> {

    /**
     * Shared by the four workers of internalRun: each reads it once per pass into a local, and a
     * worker whose tryStartUpdate succeeds writes a replacement. Being volatile, that write is
     * visible to the other workers on their next read.
     */
    volatile WorkerSync workerSync;

    @SuppressWarnings("deprecated")
    public S1_L1__S2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<III_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an exception thrown by any actor or
        // arbiter there propagates out and the resource check is never reached.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on a single test object shared with the other three API threads, writing
     * into the shared result. Every construction shown passes null for t.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 is the only actor that takes the result object; actor2, actor3 and actor4 are
            // called with no arguments.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Dropping the references after the thread is joined means this thread object no
            // longer keeps the test object and result reachable.
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * Same shape as the actor1 check thread, but calls actor2 on the shared test object; r is held
     * but not passed.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test s, III_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * Same shape as the actor1 check thread, calling actor3 on the shared test object.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test s, III_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * Same shape as the actor1 check thread, calling actor4 on the shared test object.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test s, III_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Builds one test object and one result and starts all four actor threads before joining any,
     * so the actors can overlap. It then checks each thread in order 1 to 4, and the first one
     * holding a throwable ends the check by rethrowing it. Only when all four finished without one
     * does arbiter fill in r and the result get recorded once.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<III_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test s = new org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test();
        III_Result r = new III_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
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
        // arbiter runs only after all four joins have returned, and join gives it a happens-before
        // edge with every actor's writes.
        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Resource-check worker: runs actor1 over the first size slots. Its long result is the
     * difference between two AllocProfileSupport.getAllocatedBytes readings taken on this thread
     * around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // Only the loop is measured; the arrays were allocated by the caller before this
            // thread started.
            return AllocProfileSupport.getAllocatedBytes() - allocStart;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int len) {
            for (int t = 0; t < len; t++) {
                ss[t].actor1(rs[t]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Same as the actor1 resource worker, but calls actor2 on each slot without its result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocStart;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int len) {
            for (int t = 0; t < len; t++) {
                ss[t].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Same as the actor1 resource worker, but calls actor3 on each slot.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocStart;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int len) {
            for (int t = 0; t < len; t++) {
                ss[t].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Same as the actor1 resource worker, but calls actor4 on each slot.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocStart;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int len) {
            for (int t = 0; t < len; t++) {
                ss[t].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Trial runner handed to config.adjustStrideCount. Outcomes from every trial go into the same
     * counter the API check used. runWith adds to res rather than overwriting it, so repeated
     * calls accumulate into the same two slots.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<III_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Allocates size fresh test objects and results and runs the four actors over all of them
         * on four threads. It then judges and records every slot, adding the allocated bytes to
         * res[0] and the elapsed nanoseconds to res[1]. For size 0 the arrays are empty and the
         * actor loops do nothing, so only setup cost is added.
         */
        @Override
        public void runWith(int size, long[] res) {
            long startTime = System.nanoTime();
            long evbelix_t_start = AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[size];
            III_Result[] rs = new III_Result[size];
            // Setup runs after both start readings, so the time and bytes spent filling the arrays
            // are part of what is reported.
            for (int t = 0; t < size; t++) {
                org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test s = new org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test();
                III_Result r = new III_Result();
                ss[t] = s;
                rs[t] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // All four threads start before any join, so the actors on each slot run concurrently
            // with one another.
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each join has its own try block: an interrupt while joining one thread skips that
            // thread's result and purge, but the remaining threads are still joined.
            try {
                t1.join();
                // Adds the bytes the worker measured inside its own actor loop, as returned from
                // its internalRun.
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ignored) {

            }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ignored) {

            }
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ignored) {

            }
            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ignored) {

            }
            // Arbiter runs on every slot only after all joins have been attempted, and each slot
            // is then recorded once with weight 1.
            for (int t = 0; t < size; t++) {
                ss[t].arbiter(rs[t]);
            }
            for (int t = 0; t < size; t++) {
                counter.record(rs[t], 1L);
            }
            long endTime = System.nanoTime();
            long evbelix_t_end = AllocProfileSupport.getAllocatedBytes();
            // res[0] gets a second contribution: the bytes measured by the calling thread across
            // the whole method, covering setup and the arbiter and record loops. For example,
            // workers reporting 100, 100, 0 and 0 bytes plus 500 bytes measured here add 700 to
            // res[0].
            res[0] += evbelix_t_end - evbelix_t_start;
            res[1] += endTime - startTime;
        }
    }

    /**
     * Wraps the shared counter so that any trial runs adjustStrideCount makes record into it; how
     * many trials run and which sizes are used is decided inside config.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<III_Result> counter) throws Throwable {
        ResourceEstimator e = new TestResourceEstimator(counter);
        config.adjustStrideCount(e);
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // The total slot count is strideSize * strideCount. For example, strideSize 4 and
        // strideCount 3 give 12 slots, which each worker walks as three strides of 4.
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[config.strideSize * config.strideCount];
        III_Result[] rs = new III_Result[config.strideSize * config.strideCount];
        for (int t = 0; t < config.strideSize * config.strideCount; t++) {
            org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test s = new org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test();
            III_Result r = new III_Result();
            ss[t] = s;
            rs[t] = r;
        }
        // The first sync is built with stopping false and a party count of 4, one per worker. A
        // worker only leaves its loop after a pass whose sync has stopping true, so every worker
        // first completes at least one reinit pass.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts, because each replacement WorkerSync copies
        // control.stopping at the moment it is built.
        control.stopping = false;
        // A failure to bind here is swallowed and the run continues unbound; the per-worker bind
        // calls in the iteration methods have no such catch.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ignored) {}
        }
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        // All four workers share the same arrays and get null for test. Each uses its fixed index
        // 0 to 3 to pick its affinity entry and its quarter of slots when consuming.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<III_Result> t : threads) {
            t.start();
        }
        // With a time of 0 or less the stop flag is raised at once, and an interrupted sleep also
        // ends the wait early and raises it.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // Workers see this only through a WorkerSync built after their current pass, so they can
        // keep running passes after this line.
        control.stopping = true;
        return threads;
    }

     /**
      * Judges and records one quarter of the slots without resetting them; it is called on the
      * last pass. The bounds use integer division of id times the count by 4, so the quarters are
      * contiguous, disjoint and together cover every slot. With 10 slots, ids 0 to 3 get [0,2),
      * [2,5), [5,7) and [7,10).
      */
     public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<III_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test s, int strideSize, int id) {
        // The callers pass the total slot count as strideSize, so these bounds split the whole
        // array, not a single stride.
        int offset = id*strideSize / 4;
        int coffset = (id+1)*strideSize / 4;
        for (int c = offset; c < coffset; c++) {
            III_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1L);
        }
    }

     /**
      * Uses the same quarter split as evbelix_ni_consume_final. After judging each slot it zeroes
      * the test object's x1 and x2 and, once recorded, the result's r1, r2 and r3, so the next
      * pass starts every slot from zero.
      */
     public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<III_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test s, int strideSize, int id) {
        int offset = id*strideSize / 4;
        int coffset = (id+1)*strideSize / 4;
        for (int c = offset; c < coffset; c++) {
            III_Result r = rs[c];
            org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test cur = ss[c];
            cur.arbiter(r);
            // The test fields are cleared only after arbiter, so arbiter is called on the state
            // the actors left behind.
            cur.x1 = 0;
            cur.x2 = 0;
            // The record happens before the result fields are cleared, so the counted outcome is
            // the one arbiter just produced.
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }



    /**
     * Worker for actor1 and slot quarter 0. It is an inner class, not a static one, so it can read
     * config, control and workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<III_Result> evbelix_iteration_actor1() {
            // evbelix_workerIters is the total slot count, and evbelix_strideCount holds
            // config.strideSize, the number of slots in each stride.
            int evbelix_workerIters = config.strideSize * config.strideCount;
            int evbelix_strideCount = config.strideSize;
            // Each worker keeps its own counter, so the four quarters are never recorded into the
            // same Counter instance during the run.
            org.openjdk.evbelix.util.Counter<III_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Binds this worker to entry 0 of the affinity map; the other workers use entries
                // 1, 2 and 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so the whole pass, the stopping test and the update all use
                // one sync even if another worker replaces the field meanwhile.
                final WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int t = 0; t < evbelix_workerIters; t += evbelix_strideCount) {
                    evbelix_stride_actor1(t, t + evbelix_strideCount);
                    // The target grows by 4 per stride, following the four-party count given to
                    // WorkerSync. With three strides the waits are at 4, 8 and 12, restarting from
                    // 0 on each pass.
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                // stopping is taken from the sync used for this pass, not read from
                // control.stopping directly. On the last pass the worker records its quarter
                // without resetting it and leaves the loop.
                if (s.stopping) {
                    org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, evbelix_workerIters, 0);
                    break;
                }
                // Records and resets this worker's quarter before the sync can be replaced, so on
                // the next pass those slots start from zero.
                org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, evbelix_workerIters, 0);
                // Only a worker whose tryStartUpdate returns true builds the next sync, copying
                // the current control.stopping into it. Every worker calls postUpdate, whether or
                // not it did the update.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor1(int t0, int t1) {
            org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = t0; c < t1; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test s = ss[c];
                III_Result r = rs[c];
                int trap = r.evbelix_trap;
                // actor1 receives the result of slot c, while the other three workers run their
                // actors on the same test object at that index.
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Releases the shared arrays held by this worker; the counter it returned is not
            // affected.
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    /**
     * Same loop as the actor1 worker, using affinity entry 1 and slot quarter 1. Its stride calls
     * actor2, which takes no result.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<III_Result> evbelix_iteration_actor2() {
            int evbelix_workerIters = config.strideSize * config.strideCount;
            int evbelix_strideCount = config.strideSize;
            org.openjdk.evbelix.util.Counter<III_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int t = 0; t < evbelix_workerIters; t += evbelix_strideCount) {
                    evbelix_stride_actor2(t, t + evbelix_strideCount);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, evbelix_workerIters, 1);
                    break;
                }
                org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, evbelix_workerIters, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int t0, int t1) {
            org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = t0; c < t1; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test s = ss[c];
                // Only the test object is used; the result of slot c is left for actor1 and the
                // arbiter.
                s.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    /**
     * Same loop as the actor1 worker, using affinity entry 2 and slot quarter 2. Its stride calls
     * actor3 on each slot's test object.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<III_Result> evbelix_iteration_actor3() {
            int evbelix_workerIters = config.strideSize * config.strideCount;
            int evbelix_strideCount = config.strideSize;
            org.openjdk.evbelix.util.Counter<III_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                final WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int t = 0; t < evbelix_workerIters; t += evbelix_strideCount) {
                    evbelix_stride_actor3(t, t + evbelix_strideCount);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, evbelix_workerIters, 2);
                    break;
                }
                org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, evbelix_workerIters, 2);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int t0, int t1) {
            org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = t0; c < t1; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    /**
     * Same loop as the actor1 worker, using affinity entry 3 and the last quarter, which ends at
     * the final slot. Its stride calls actor4.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<III_Result> evbelix_iteration_actor4() {
            int evbelix_workerIters = config.strideSize * config.strideCount;
            int evbelix_strideCount = config.strideSize;
            org.openjdk.evbelix.util.Counter<III_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                final WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int t = 0; t < evbelix_workerIters; t += evbelix_strideCount) {
                    evbelix_stride_actor4(t, t + evbelix_strideCount);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, evbelix_workerIters, 3);
                    break;
                }
                // Quarter 3 ends at 4 times the count divided by 4, so this worker's share always
                // reaches the last slot, whatever the remainder.
                org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, evbelix_workerIters, 3);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int t0, int t1) {
            org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = t0; c < t1; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.S1_L1__S2__S2__S2_S1_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
