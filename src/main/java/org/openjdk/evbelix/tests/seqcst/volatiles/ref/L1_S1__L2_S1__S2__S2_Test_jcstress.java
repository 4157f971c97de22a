/*
 * Runs four actor methods of a test class on separate threads over many test objects and tallies
 * the outcomes that its arbiter method leaves in four-field result objects. sanityCheck first runs
 * each actor once on a single object, rethrowing any failure, and then hands a resource estimator
 * to the config. internalRun allocates strideSize × strideCount object/result pairs and starts
 * four worker threads that all walk every pair. After each stride the workers meet at checkpoints
 * of the volatile workerSync. After each full pass each worker arbitrates and counts its own
 * quarter of the pairs, then either clears them for another pass or, once stopping is seen,
 * returns its counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.runners.WorkerSync;

/**
 * Holds the shared workerSync object and the inherited config and control fields that the
 * non-static EvbelixThread_actor classes read directly.
 */
public final class L1_S1__L2_S1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.LLLL_Result> {

    /**
     * Replaced between passes by whichever worker wins tryStartUpdate, and read once per pass by
     * every worker; volatile so a replacement written by one thread is visible to the other three.
     */
    volatile WorkerSync workerSync;

    /**
     * The config passed here is what internalRun, the estimator hand-off and every worker later
     * read through the inherited config field.
     */
    public L1_S1__L2_S1__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> __evbelix_counter) throws java.lang.Throwable {
        evbelix_sanityCheck_API(__evbelix_counter);
        evbelix_sanityCheck_Resource(__evbelix_counter);
    }

    /**
     * Runs actor1 once, on the object and result shared with the other three API-check threads; t
     * is stored but never read, and the caller always passes null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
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
     * Same shape as the actor1 API-check thread but calls actor2, which also writes into the
     * shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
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
     * Calls actor3, which takes no result argument; r is held only so that all four threads have
     * the same constructor shape.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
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
     * Calls actor4, which, like actor3, takes no result; r is stored but not passed on.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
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
     * Builds one test object and one result, starts all four threads before joining any so the
     * actors can overlap, then joins them in order 1 to 4. If actor k left a throwable, it is
     * rethrown right after its join, so actors after k are neither checked nor purged.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> __evbelix_counter) throws java.lang.Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test();
        org.openjdk.evbelix.infra.results.LLLL_Result r = new org.openjdk.evbelix.infra.results.LLLL_Result();

        // The first argument is always null here, so t stays null in every API-check thread.
        org.openjdk.evbelix.infra.runners.VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s, r);

        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();

        // Each throwable check follows its own join, because the thread's stored throwable is only
        // reliable to read after the thread has ended.
        actor1.join();
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) {
            throw actor3.throwable();
        }
        actor3.purge();
        actor4.join();
        if (actor4.throwable() != null) {
            throw actor4.throwable();
        }
        actor4.purge();

        // arbiter runs only after all four joins, and join makes every actor's writes visible to
        // this thread, so arbiter sees the final state; the single outcome is then counted once.
        s.arbiter(r);
        __evbelix_counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries and returns the difference between the allocation
     * counter readings taken after and before the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The two readings bracket only the actor loop, so thread start-up and purge are not
            // part of the returned figure.
            long startedBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startedBytes);
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            // Entries are visited in index order. The same arrays are given to all four resource
            // threads, so entry li is worked on by every actor, each from its own thread, with no
            // ordering between them.
            for (int li = 0; li < size; li++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s = ss[li];
                org.openjdk.evbelix.infra.results.LLLL_Result r = rs[li];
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
     * Same measurement as the actor1 resource thread, but each entry gets actor2 with its result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startedBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startedBytes);
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int li = 0; li < size; li++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s = ss[li];
                org.openjdk.evbelix.infra.results.LLLL_Result r = rs[li];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures allocation while actor3 runs over the entries; rs is held but never indexed, since
     * actor3 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startedBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startedBytes);
        }

        /**
         * Only the test objects are read; the result array is not touched.
         */
        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int li = 0; li < size; li++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s = ss[li];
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
     * Measures allocation while actor4 runs over each test object; like actor3, it never reads the
     * result array.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startedBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return (org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startedBytes);
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int li = 0; li < size; li++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s = ss[li];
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
     * Each runWith call runs one batch of size pairs through all four actors and adds the batch's
     * cost to rs. It also records every batch outcome into the counter it was built with, the same
     * counter the API check writes to.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> __evbelix_counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> __evbelix_counter) {
            this.__evbelix_counter = __evbelix_counter;
        }

        /**
         * rs[0] accumulates bytes (the four threads' own figures plus the calling thread's total
         * delta) and rs[1] accumulates elapsed nanoseconds; both are added to, never reset, so the
         * caller owns zeroing.
         */
        @Override
        public void runWith(int size, long[] rs) {
            // Both start readings are taken before the arrays are built, so allocation of the size
            // objects and results counts toward rs[0] and rs[1].
            long m11 = System.nanoTime();
            long m00 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[size];
            org.openjdk.evbelix.infra.results.LLLL_Result[] rsss = new org.openjdk.evbelix.infra.results.LLLL_Result[size];
            // Every index gets a fresh object and a fresh result, so no state carries over between
            // entries or between runWith calls.
            for (int index = 0; index < size; index++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test();
                org.openjdk.evbelix.infra.results.LLLL_Result rrr = new org.openjdk.evbelix.infra.results.LLLL_Result();
                rsss[index] = rrr;
                ss[index] = s;
            }

            org.openjdk.evbelix.infra.runners.LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rsss, size);
            org.openjdk.evbelix.infra.runners.LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rsss, size);
            org.openjdk.evbelix.infra.runners.LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rsss, size);
            org.openjdk.evbelix.infra.runners.LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rsss, size);

            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();

            // If a join is interrupted, that thread's bytes are not added and it is not purged,
            // and the method goes on to the next thread instead of failing.
            try {
                actor1.join();
                rs[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) { }
            try {
                actor2.join();
                rs[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) { }
            try {
                actor3.join();
                rs[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) { }
            try {
                actor4.join();
                rs[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) { }

            // Arbitration of every entry finishes before any outcome is recorded; both loops run
            // only after the four joins, so every actor's writes are visible.
            for (int index = 0; index < size; index++) {
                ss[index].arbiter(rsss[index]);
            }
            for (int index = 0; index < size; index++) {
                __evbelix_counter.record(rsss[index], 1);
            }
            // End readings are taken after recording, so arbitration and counting count toward
            // both totals.
            long m01 = System.nanoTime();
            long m10 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Example: if the four threads report 200 bytes each and this thread's counter rose by
            // 1,000 between m00 and m10, rs[0] grows by 1,800 in this call.
            rs[0] += (m10 - m00);
            rs[1] += (m01 - m11);
        }

    }

    /**
     * Wraps the shared counter in an estimator and passes it to config.adjustStrideCount; any
     * runWith calls made there record their outcomes into that same counter.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> __evbelix_counter) throws java.lang.Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test_jcstress.TestResourceEstimator estimator = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test_jcstress.TestResourceEstimator(__evbelix_counter);
        config.adjustStrideCount(estimator);
    }

    /**
     * Builds all pairs, starts the four workers, sleeps for the configured time, then raises
     * control.stopping and returns the threads while they may still be running.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> internalRun() {
        int stride_size = config.strideSize;
        int stride_count = config.strideCount;
        // Example: a stride size of 100 and a stride count of 40 give 4,000 pairs. Every worker
        // walks all of them in 40 strides of 100.
        int total_size = stride_size * stride_count;

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[total_size];
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLL_Result[total_size];
        // Every slot is filled before any worker starts, so the stride loops never meet an empty
        // array entry.
        for (int index = 0; index < total_size; index++) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test();
            org.openjdk.evbelix.infra.results.LLLL_Result r = new org.openjdk.evbelix.infra.results.LLLL_Result();
            ss[index] = s;
            rs[index] = r;
        }

        // The first WorkerSync is built with stopping false and a count of four, one per worker;
        // control.stopping is cleared too, so a later replacement made before the sleep ends also
        // carries false.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // Binding is tried on the calling thread only, and any exception it throws is ignored, so
        // a failed bind does not stop the run.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {}
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> list = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>>(4);
        // Each worker gets the same two arrays and a null s; s is passed along to the consume
        // methods but never used there.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> thread : list) {
            thread.start();
        }

        // With a time of zero or less the stop flag is raised at once, so each worker still
        // completes at least one full pass. An interrupt cuts the sleep short but still leads to
        // the stop.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }

        // Workers see this flag only through a WorkerSync built after it is set, so they stop at
        // the end of a later pass rather than at once.
        control.stopping = true;
        return list;
    }

    /**
     * Arbitrates and records the slice [index·total/4, (index+1)·total/4) without clearing
     * anything. Example with total_size 10: index 0 takes 0–1, 1 takes 2–4, 2 takes 5–6, 3 takes
     * 7–9. Together the four slices cover every entry exactly once. The s parameter is not used.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> __evbelix_counter, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s, int total_size, int index) {
        int parts = 4;
        int begin = index * total_size / parts;
        int end = (index + 1) * total_size / parts;
        for (int li = begin; li < end; li++) {
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[li];
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test ss1 = ss[li];
            ss1.arbiter(r);
            __evbelix_counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter slices as the final consume, but after each outcome is arbitrated and
     * recorded it resets x1, x2 and r1 to r4 to null, so the next pass starts every entry from
     * nulls.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> __evbelix_counter, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s, int total_size, int index) {
        int parts = 4;
        int begin = index * total_size / parts;
        int end = (index + 1) * total_size / parts;
        for (int li = begin; li < end; li++) {
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[li];
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test ss1 = ss[li];
            ss1.arbiter(r);
            // The test object's fields are cleared only after arbiter has read the final state.
            ss1.x1 = null;
            ss1.x2 = null;
    
            // Recording comes before the result fields are nulled; swapping the two would count
            // the cleared values instead of the outcome.
            __evbelix_counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * A non-static inner class, so it reads the outer config, control and workerSync fields
     * directly; it runs actor1 over every entry and returns the counter filled from its quarter 0.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s) { super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over passes until a pass's WorkerSync reports stopping. Each pass walks every
         * stride, consumes quarter 0, and then either returns the counter or takes part in
         * replacing workerSync before the next pass.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor1() {
            int stride_size = config.strideSize;
            int stride_count = config.strideCount;
            // The product is recomputed from config rather than passed in, so it matches the array
            // size that internalRun allocated from the same two values.
            int total_size = stride_size * stride_count;
            int my_stride_step = stride_size;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> li__evbelix_counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result>();
            if (config.localAffinity) {
                // Worker k binds to localAffinityMap[k], so the map needs at least four entries
                // when local affinity is on.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once into a local, so the whole pass uses one WorkerSync even if another
                // worker replaces the field partway through.
                WorkerSync li_Sync = workerSync;
                int li_offset = 0;
                for (int stride_start = 0; stride_start < total_size; stride_start += my_stride_step) {
                    int stride_end = stride_start + my_stride_step;
                    evbelix_stride_actor1(stride_start, stride_end);
                    // The offset climbs by four per stride in every worker (4, 8, 12, … for
                    // strides 1, 2, 3, …), so all four call awaitCheckpoint with matching values
                    // after each stride.
                    li_offset += 4;
                    li_Sync.awaitCheckpoint(li_offset);
                }
    
                // stopping belongs to this pass's WorkerSync and was fixed from control.stopping
                // when that object was built, so all four workers see the same answer and take the
                // same branch.
                if (li_Sync.stopping) {
                    org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(li__evbelix_counter, ss, rs, s, total_size, 0);
                    return li__evbelix_counter;
                } else {
                    org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(li__evbelix_counter, ss, rs, s, total_size, 0);
    
                    // Only the worker for which tryStartUpdate returns true builds the next
                    // WorkerSync. Every worker, including that one, then calls postUpdate on the
                    // old object before reading workerSync again at the top of the loop.
                    if (li_Sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    li_Sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor1(int stride_start, int stride_end) {
            // The arrays are copied into locals once per stride, so the loop reads the fields only
            // at its start.
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int index = stride_start; index < stride_end; index++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s = ss[index];
                org.openjdk.evbelix.infra.results.LLLL_Result r = rs[index];
    
                // touches the result before the actor runs
                int apply_index = r.evbelix_trap;
    
                s.actor1(r);
            }
        }

        /**
         * Releases the arrays so a finished worker no longer keeps the pairs reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    } 

    /**
     * Same loop as the actor1 worker, but it runs actor2 with each result, binds to
     * localAffinityMap[1] and consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s) { super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Uses the same pass, checkpoint and replacement steps as the actor1 worker; the only
         * differences are the actor called and the slice index 1.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor2() {
            int stride_size = config.strideSize;
            int stride_count = config.strideCount;
            int total_size = stride_size * stride_count;
            int my_stride_step = stride_size;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> li__evbelix_counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Read once per pass so that the checkpoints and the stopping check all use the
                // same object, even if workerSync is replaced meanwhile.
                WorkerSync li_Sync = workerSync;
                int li_offset = 0;
                for (int stride_start = 0; stride_start < total_size; stride_start += my_stride_step) {
                    int stride_end = stride_start + my_stride_step;
                    evbelix_stride_actor2(stride_start, stride_end);
                    // Keeps the same 4, 8, 12 … offset sequence as the other workers so the
                    // checkpoints line up.
                    li_offset += 4;
                    li_Sync.awaitCheckpoint(li_offset);
                }
    
                if (li_Sync.stopping) {
                    // Index 1 selects the second quarter of the pairs for the final arbitration
                    // and recording.
                    org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(li__evbelix_counter, ss, rs, s, total_size, 1);
                    return li__evbelix_counter;
                } else {
                    org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(li__evbelix_counter, ss, rs, s, total_size, 1);
    
                    // Any one of the four workers may win the update; whoever wins, the new object
                    // copies the current control.stopping.
                    if (li_Sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    li_Sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor2(int stride_start, int stride_end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int index = stride_start; index < stride_end; index++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s = ss[index];
                org.openjdk.evbelix.infra.results.LLLL_Result r = rs[index];
    
                // touches the result before the actor runs
                int apply_index = r.evbelix_trap;
    
                s.actor2(r);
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
     * Same loop shape, running actor3, which takes no result; it binds to localAffinityMap[2] and
     * consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s) { super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor3() {
            int stride_size = config.strideSize;
            int stride_count = config.strideCount;
            int total_size = stride_size * stride_count;
            int my_stride_step = stride_size;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> li__evbelix_counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                // Holds this pass's WorkerSync locally, like the other workers, so a mid-pass
                // replacement does not change the object it waits on.
                WorkerSync li_Sync = workerSync;
                int li_offset = 0;
                for (int stride_start = 0; stride_start < total_size; stride_start += my_stride_step) {
                    int stride_end = stride_start + my_stride_step;
                    evbelix_stride_actor3(stride_start, stride_end);
                    li_offset += 4;
                    li_Sync.awaitCheckpoint(li_offset);
                }
    
                if (li_Sync.stopping) {
                    // Even though actor3 writes no result, this worker arbitrates and records its
                    // own quarter of the shared results.
                    org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(li__evbelix_counter, ss, rs, s, total_size, 2);
                    return li__evbelix_counter;
                } else {
                    org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(li__evbelix_counter, ss, rs, s, total_size, 2);
    
                    if (li_Sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    li_Sync.postUpdate();
                }
            }
        }

        /**
         * Only the test objects are read; the result array is loaded but not indexed, since actor3
         * has no result parameter.
         */
        private void evbelix_stride_actor3(int stride_start, int stride_end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int index = stride_start; index < stride_end; index++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s = ss[index];
    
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
     * Same loop shape, running actor4 without a result; it binds to localAffinityMap[3] and
     * consumes the last quarter, index 3.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s) { super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor4() {
            int stride_size = config.strideSize;
            int stride_count = config.strideCount;
            int total_size = stride_size * stride_count;
            int my_stride_step = stride_size;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> li__evbelix_counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                // One WorkerSync per pass, read once here, as in the other three workers.
                WorkerSync li_Sync = workerSync;
                int li_offset = 0;
                for (int stride_start = 0; stride_start < total_size; stride_start += my_stride_step) {
                    int stride_end = stride_start + my_stride_step;
                    evbelix_stride_actor4(stride_start, stride_end);
                    li_offset += 4;
                    li_Sync.awaitCheckpoint(li_offset);
                }
    
                if (li_Sync.stopping) {
                    // Index 3 takes the slice ending at total_size, so with the other three slices
                    // every entry is counted exactly once.
                    org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(li__evbelix_counter, ss, rs, s, total_size, 3);
                    return li__evbelix_counter;
                } else {
                    org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(li__evbelix_counter, ss, rs, s, total_size, 3);
    
                    // Whichever worker wins builds the replacement; postUpdate on the old object
                    // follows in every case.
                    if (li_Sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    li_Sync.postUpdate();
                }
            }
        }

        /**
         * Runs actor4 on each test object in the stride; results are untouched here, and their
         * fields are cleared only by the consume step.
         */
        private void evbelix_stride_actor4(int stride_start, int stride_end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int index = stride_start; index < stride_end; index++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__L2_S1__S2__S2_Test s = ss[index];
    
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
