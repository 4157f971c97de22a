/*
 * Drives four worker threads that each call one actor method (actor1 to actor4) on shared arrays
 * of L1_S2__S1__S1_S1__S2_Test instances, then runs arbiter on each instance and tallies its
 * III_Result in a Counter. Before the timed run, sanityCheck runs every actor once on a single
 * instance, then has the config size the stride count from measured time and allocation.
 * internalRun allocates strideSize * strideCount instances and their results, publishes a
 * WorkerSync for four parties, starts the workers, sleeps for config.time milliseconds and raises
 * control.stopping. Each worker runs the whole array in strideSize chunks, meeting the others at a
 * checkpoint after each chunk. After a full pass it consumes and resets its own quarter of the
 * array, and one worker swaps in a fresh WorkerSync whose stopping flag ends the next pass.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;

import org.openjdk.evbelix.infra.results.III_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Runner for III_Result tests; the worker classes are inner classes, so they read config, control
 * and workerSync from the enclosing instance.
 */
public final class L1_S2__S1__S1_S1__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.III_Result> {
    /**
     * Shared by all four workers and replaced between passes; volatile so that a worker re-reading
     * it at the top of its loop sees the object most recently stored by another worker.
     */
    volatile WorkerSync workerSync;

    public  L1_S2__S1__S1_S1__S2_Test_jcstress(final ForkedTestConfig c) {
        super(c);
    }

    /**
     * Both checks run on the calling thread: the API check first, so a throwing actor or arbiter
     * fails before any stride sizing is attempted.
     */
    @Override
        public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> results) throws Throwable {
            evbelix_sanityCheck_API(results);
            evbelix_sanityCheck_Resource(results);
        }

    /**
     * Runs actor1 once with the shared result object for the API check; t is always passed null
     * here and only s and r are used.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test t;

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test s;

        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test t,
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test s,
                org.openjdk.evbelix.infra.results.III_Result r) {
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
         * Clears the references once the thread has been joined, so this thread object no longer
         * keeps the instance and result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Same shape as the actor1 check thread, but actor2 takes no result argument, so r is held
     * only to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test t;

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test s;

        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test t,
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test s,
                org.openjdk.evbelix.infra.results.III_Result r) {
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

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test t;

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test s;

        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test t,
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test s,
                org.openjdk.evbelix.infra.results.III_Result r) {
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

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test t;

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test s;

        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test t,
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test s,
                org.openjdk.evbelix.infra.results.III_Result r) {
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
     * Calls each of the four actors exactly once on one fresh instance, concurrently, then
     * arbiter, and records the single outcome with count 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> results) throws Throwable {
            L1_S2__S1__S1_S1__S2_Test s = new L1_S2__S1__S1_S1__S2_Test();
            org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
            // All four threads share the same s and r, so the actors act on one instance, as they
            // do in the timed run.
            org.openjdk.evbelix.infra.runners.VoidThread y0 = new EvbelixThread_APICheck_actor1(null, s, r);
            org.openjdk.evbelix.infra.runners.VoidThread y1 = new EvbelixThread_APICheck_actor2(null, s, r);
            org.openjdk.evbelix.infra.runners.VoidThread y2 = new EvbelixThread_APICheck_actor3(null, s, r);
            org.openjdk.evbelix.infra.runners.VoidThread y3 = new EvbelixThread_APICheck_actor4(null, s, r);
            // All threads are started before any join, so the four actors can overlap instead of
            // running one after another.
            y0.start();
            y1.start();
            y2.start();
            y3.start();
            // Joins in actor order and rethrows the first recorded throwable; a failure in actor1
            // is reported even if a later actor also failed, and later threads are then left
            // unjoined.
            y0.join();
            if (y0.throwable() != null) { throw y0.throwable(); }
            y0.purge();
            y1.join();
            if (y1.throwable() != null) { throw y1.throwable(); }
            y1.purge();
            y2.join();
            if (y2.throwable() != null) { throw y2.throwable(); }
            y2.purge();
            y3.join();
            if (y3.throwable() != null) { throw y3.throwable(); }
            y3.purge();
            // arbiter runs only after all four joins, so it sees every actor's effects on s.
            s.arbiter(r);
            results.record(r, 1);
        }

    /**
     * Runs actor1 over the first iters instances and reports how many bytes were allocated while
     * doing so, as measured by AllocProfileSupport around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss;

        org.openjdk.evbelix.infra.results.III_Result[] rs;

        int iters;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss,
                org.openjdk.evbelix.infra.results.III_Result[] rs, int i) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.iters = i;
        }

        @Override
        public long internalRun() {
            long a = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, iters);
            // The result is the difference between two readings taken on this thread, e.g. 5000
            // before and 5800 after gives 800.
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss,
                org.openjdk.evbelix.infra.results.III_Result[] rs, int iters) {
            // iters must not exceed the length of ss and rs; runWith passes the array length
            // itself.
            for (int c = 0; c < iters; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        /**
         * iters is an int and is not cleared; only the two arrays are dropped.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same as the actor1 resource thread but for actor2, which ignores rs.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss;

        org.openjdk.evbelix.infra.results.III_Result[] rs;

        int iters;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss,
                org.openjdk.evbelix.infra.results.III_Result[] rs, int i) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.iters = i;
        }

        @Override
        public long internalRun() {
            long a = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, iters);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss,
                org.openjdk.evbelix.infra.results.III_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same pattern for actor3; rs is held but not read in the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss;

        org.openjdk.evbelix.infra.results.III_Result[] rs;

        int iters;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss,
                org.openjdk.evbelix.infra.results.III_Result[] rs, int i) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.iters = i;
        }

        @Override
        public long internalRun() {
            long a = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, iters);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss,
                org.openjdk.evbelix.infra.results.III_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same pattern for actor4; rs is held but not read in the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss;

        org.openjdk.evbelix.infra.results.III_Result[] rs;

        int iters;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss,
                org.openjdk.evbelix.infra.results.III_Result[] rs, int i) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.iters = i;
        }

        @Override
        public long internalRun() {
            long a = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, iters);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss,
                org.openjdk.evbelix.infra.results.III_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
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
     * Lets config.adjustStrideCount try a given number of instances and learn the elapsed time and
     * allocation of a full run with that many.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> r;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> r) {
            this.r = r;
        }

        /**
         * Adds to res rather than overwriting it: res[0] collects bytes and res[1] nanoseconds, so
         * res needs at least two slots and the caller can sum several calls.
         */
        @Override
        public void runWith(int instances, long[] res) {
            // Time and allocation are sampled before the arrays are built, so setup cost is
            // counted in the totals.
            long t1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();
            // One instance and one result per index, the same layout as internalRun uses, so each
            // actor thread walks the same indices in the same order.
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[instances];
            org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[instances];
            for (int c = 0; c < instances; c++) {
                ss[c] = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test();
                rs[c] = new org.openjdk.evbelix.infra.results.III_Result();
            }

            // Each thread is given instances as its iteration count, so each actor runs once on
            // every element.
            org.openjdk.evbelix.infra.runners.LongThread y0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, instances);
            org.openjdk.evbelix.infra.runners.LongThread y1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, instances);
            org.openjdk.evbelix.infra.runners.LongThread y2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, instances);
            org.openjdk.evbelix.infra.runners.LongThread y3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, instances);
            y0.start();
            y1.start();
            y2.start();
            y3.start();
            // An interrupted join is swallowed and that thread's bytes are not added; the other
            // threads are still joined.
            try {
                y0.join();
                res[0] += y0.result();
                y0.purge();
            } catch (InterruptedException e) { }
            try {
                y1.join();
                res[0] += y1.result();
                y1.purge();
            } catch (InterruptedException e) { }
            try {
                y2.join();
                res[0] += y2.result();
                y2.purge();
            } catch (InterruptedException e) { }
            try {
                y3.join();
                res[0] += y3.result();
                y3.purge();
            } catch (InterruptedException e) { }

            // Arbitration and recording happen only after all four threads are joined, so every
            // actor has finished on every element.
            for (int c = 0; c < instances; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Each outcome is recorded with count 1 into the Counter that sanityCheck received, so
            // sizing runs add to the same tally as the API check.
            for (int c = 0; c < instances; c++) {
                r.record(rs[c], 1);
            }

            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();
            // res[0] receives both the per-thread deltas added above and this whole-run delta;
            // e.g. thread deltas of 100, 200, 0, 0 and a run delta of 1000 add 1300.
            res[0] += a2 - a1;
            res[1] += t2 - t1;
        }

    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> results) throws Throwable {
            // Only hands the estimator to the config; how many times runWith is called and with
            // what sizes is decided there.
            config.adjustStrideCount(new TestResourceEstimator(results));
        }

    /**
     * Sets up one timed run and returns the started workers; each worker's Counter becomes its
     * thread result once it leaves its loop.
     */
    @Override
        public ArrayList<CounterThread<III_Result>> internalRun() {
            int strideSize = this.config.strideSize;
            int strideCount = this.config.strideCount;
            // Total element count; e.g. strideSize 10 and strideCount 3 give 30 instances, walked
            // by each worker in three chunks of 10.
            int stride = strideSize * strideCount;

            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[stride];
            org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[stride];
            for (int c = 0; c < stride; c++) {
                ss[c] = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test();
                rs[c] = new org.openjdk.evbelix.infra.results.III_Result();
            }

            // The first WorkerSync is built with stopping false and for four parties, one per
            // worker, and is stored before any worker starts, so each worker's first read finds
            // it.
            workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

            // Cleared before the workers start; a WorkerSync created during the run copies this
            // flag, which is how the stop request reaches the workers.
            control.stopping = false;
            // Failure to bind is ignored; the run proceeds without binding.
            if (this.config.localAffinity) {
                try {
                    AffinitySupport.tryBind();
                } catch (Exception e) { }
            }

            // Each worker gets the same ss and rs arrays and a null common instance; the list
            // order matches actor1 to actor4.
            ArrayList<CounterThread<III_Result>> result = new ArrayList<>(4);
            result.add(new EvbelixThread_actor1(ss, rs, null));
            result.add(new EvbelixThread_actor2(ss, rs, null));
            result.add(new EvbelixThread_actor3(ss, rs, null));
            result.add(new EvbelixThread_actor4(ss, rs, null));
            for (CounterThread t : result) t.start();

            // With time zero or less the stop flag is raised at once, so the workers still
            // complete the pass under the first WorkerSync, plus one more under its replacement,
            // which carries the raised flag.
            if (this.config.time > 0) {
                try {
                    java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
                } catch (InterruptedException e) { }
            }
            // Raising the flag does not stop a pass in progress; only a WorkerSync created after
            // this point carries stopping true.
            control.stopping = true;

            return result;
        }

    /**
     * Arbitrates and records this worker's share of the array without resetting it, for the last
     * pass.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> results, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test s, int strideSize, int id) {
            // strideSize here receives the full element count, so id 0 to 3 split the whole array
            // into quarters; with 30 elements the ranges are 0-7, 7-15, 15-22 and 22-30, and since
            // each to equals the next from, no index is skipped or done twice.
            int from = id * strideSize / 4;
            int to = (id + 1) * strideSize / 4;

            for (int idx = from; idx < to; idx++) {
                org.openjdk.evbelix.infra.results.III_Result r = rs[idx];
                ss[idx].arbiter(r);
                results.record(r, 1);
            }
        }

    /**
     * Like the final consume, but after recording it zeroes the instance fields x1, x2 and the
     * result fields r1, r2, r3 so the element can be reused in the next pass.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> results, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test s, int strideSize, int id) {
            // Same quarter split as the final consume, e.g. 10 elements give 0-2, 2-5, 5-7 and
            // 7-10 for ids 0 to 3.
            int from = id * strideSize / 4;
            int to = (id + 1) * strideSize / 4;

            for (int idx = from; idx < to; idx++) {
                org.openjdk.evbelix.infra.results.III_Result r = rs[idx];
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test l = ss[idx];
                // arbiter reads the instance before x1 and x2 are cleared, and the result is
                // recorded before r1 to r3 are zeroed; swapping these steps would count reset
                // values.
                l.arbiter(r);
                l.x1 = 0;
                l.x2 = 0;
                results.record(r, 1);

                r.r1 = 0;
                r.r2 = 0;
                r.r3 = 0;
            }
        }

    /**
     * Worker for actor1; it runs as an inner class so it can read config, control and workerSync
     * from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss;

        org.openjdk.evbelix.infra.results.III_Result[] rs;

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test common;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test lt) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.common = lt;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats full passes over the array until a pass ends under a WorkerSync whose stopping
         * flag is set, then returns the tally of its own quarter.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor1() {
            // Recomputed from config on this thread; it matches internalRun's array size as long
            // as strideSize and strideCount do not change during the run.
            final int stride = L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.strideSize * L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.strideCount;
            final int strideSize = L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.strideSize;
            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt = new Counter<org.openjdk.evbelix.infra.results.III_Result>();

            // localAffinityMap[0] is the binding slot for actor1; the other workers use slots 1 to
            // 3.
            if (L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }

            for (;;) {
                // Read once per pass, so the whole pass and the stop test below use the same
                // WorkerSync even if another worker stores a new one meanwhile.
                WorkerSync s = L1_S2__S1__S1_S1__S2_Test_jcstress.this.workerSync;
                int cycle = 0;
                // With strideSize 10 and stride 30 this runs chunks 0-10, 10-20 and 20-30.
                for (int t = 0; t < stride; t += strideSize) {
                    evbelix_stride_actor1(t, t + strideSize);
                    // The value passed grows by 4 per chunk, the party count given to WorkerSync,
                    // so with three chunks the checkpoints are 4, 8 and 12.
                    s.awaitCheckpoint(cycle += 4);
                }
                // The flag is taken from the pass's own WorkerSync, so all four workers, which
                // read the same object for a pass, take the same branch.
                if (s.stopping) {
                    // Each worker consumes a disjoint quarter, so the four Counters together hold
                    // every element of the last pass exactly once.
                    evbelix_ni_consume_final(cnt, ss, rs, null, stride, 0);
                    break;
                }
                // Resets this worker's quarter before the next pass, and before this worker calls
                // postUpdate.
                evbelix_consume_reinit(cnt, ss, rs, null, stride, 0);
                // Only the worker that wins tryStartUpdate builds the replacement, which copies
                // control.stopping at that moment and so decides whether the next pass is the
                // last.
                if (s.tryStartUpdate()) {
                    L1_S2__S1__S1_S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1_S1__S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                // Called by every worker, winner or not, after the replacement has been stored in
                // the volatile field.
                s.postUpdate();
            }

            return cnt;
        }

        /**
         * Calls actor1 for each index in the half-open range from to to, passing the result object
         * at the same index.
         */
        private void evbelix_stride_actor1(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test s = ss[i];
                org.openjdk.evbelix.infra.results.III_Result r = rs[i];
                int cleanLocal = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            common = null;
        }

    }

    /**
     * Worker for actor2; it has the same loop and consume steps as the actor1 worker, with id 1
     * and affinity slot 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss;

        org.openjdk.evbelix.infra.results.III_Result[] rs;

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test common;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test lt) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.common = lt;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass, checkpoint and replacement sequence as the actor1 worker, so all four reach
         * the same checkpoint values in step.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor2() {
            final int stride = L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.strideSize * L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.strideCount;
            final int strideSize = L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.strideSize;
            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt = new Counter<org.openjdk.evbelix.infra.results.III_Result>();

            if (L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }

            for (;;) {
                WorkerSync s = L1_S2__S1__S1_S1__S2_Test_jcstress.this.workerSync;
                int cycle = 0;
                for (int t = 0; t < stride; t += strideSize) {
                    evbelix_stride_actor2(t, t + strideSize);
                    s.awaitCheckpoint(cycle += 4);
                }
                // Stop is read from the pass's WorkerSync, as in the other workers, so none of
                // them runs a pass the others skip.
                if (s.stopping) {
                    // id 1 selects the second quarter; with 30 elements that is indices 7 to 14.
                    evbelix_ni_consume_final(cnt, ss, rs, null, stride, 1);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, stride, 1);
                if (s.tryStartUpdate()) {
                    L1_S2__S1__S1_S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1_S1__S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }

            return cnt;
        }

        /**
         * actor2 takes no result, so only the instances in the range are touched.
         */
        private void evbelix_stride_actor2(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            common = null;
        }

    }

    /**
     * Worker for actor3; same loop as the other workers, with id 2 and affinity slot 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss;

        org.openjdk.evbelix.infra.results.III_Result[] rs;

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test common;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test lt) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.common = lt;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass structure as the other workers; a change to the checkpoint step or consume
         * order must be made in all four to keep them in step.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor3() {
            final int stride = L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.strideSize * L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.strideCount;
            final int strideSize = L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.strideSize;
            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt = new Counter<org.openjdk.evbelix.infra.results.III_Result>();

            if (L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }

            for (;;) {
                WorkerSync s = L1_S2__S1__S1_S1__S2_Test_jcstress.this.workerSync;
                int cycle = 0;
                for (int t = 0; t < stride; t += strideSize) {
                    evbelix_stride_actor3(t, t + strideSize);
                    s.awaitCheckpoint(cycle += 4);
                }
                if (s.stopping) {
                    // id 2 selects the third quarter; with 30 elements that is indices 15 to 21.
                    evbelix_ni_consume_final(cnt, ss, rs, null, stride, 2);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, stride, 2);
                if (s.tryStartUpdate()) {
                    L1_S2__S1__S1_S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1_S1__S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }

            return cnt;
        }

        /**
         * Calls actor3 for each instance in the half-open range from to to.
         */
        private void evbelix_stride_actor3(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            common = null;
        }

    }

    /**
     * Worker for actor4; same loop as the other workers, with id 3 and affinity slot 3.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss;

        org.openjdk.evbelix.infra.results.III_Result[] rs;

        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test common;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test lt) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.common = lt;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same pass structure as the other workers, ending when its pass's WorkerSync reports
         * stopping.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor4() {
            final int stride = L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.strideSize * L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.strideCount;
            final int strideSize = L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.strideSize;
            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> cnt = new Counter<org.openjdk.evbelix.infra.results.III_Result>();

            if (L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }

            for (;;) {
                WorkerSync s = L1_S2__S1__S1_S1__S2_Test_jcstress.this.workerSync;
                int cycle = 0;
                for (int t = 0; t < stride; t += strideSize) {
                    evbelix_stride_actor4(t, t + strideSize);
                    s.awaitCheckpoint(cycle += 4);
                }
                if (s.stopping) {
                    // id 3 selects the last quarter, whose end is always the full element count,
                    // so the final index is covered.
                    evbelix_ni_consume_final(cnt, ss, rs, null, stride, 3);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, stride, 3);
                if (s.tryStartUpdate()) {
                    // The replacement is published through the volatile field, so workers that
                    // read it at the top of their next pass share one object.
                    L1_S2__S1__S1_S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1_S1__S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1__S1_S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }

            return cnt;
        }

        /**
         * Calls actor4 for each instance in the half-open range from to to.
         */
        private void evbelix_stride_actor4(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1__S1_S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            common = null;
        }

    }

}
