/*
 * Runs a four-actor concurrency test on instances of L1_L1__L1_S1__S1__S1_Test and tallies each
 * instance's IIII_Result in a Counter. sanityCheck first runs one instance through four plain
 * threads. It then hands a TestResourceEstimator to config.adjustStrideCount; that estimator's
 * runWith runs batches of fresh instances and adds up bytes and nanoseconds. internalRun allocates
 * strideSize times strideCount instances and starts four CounterThreads, each calling its actor on
 * every instance stride by stride and meeting at a shared WorkerSync after each stride. Each
 * worker arbitrates, records and resets its own quarter of the slots after every pass, and returns
 * its Counter on the pass whose sync reports stopping.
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

/**
 * Holds the workerSync shared by all four workers; the worker classes below are inner classes, so
 * they read this runner's config, control and workerSync directly.
 */
public final class L1_L1__L1_S1__S1__S1_Test_jcstress extends Runner<org.openjdk.evbelix.infra.results.IIII_Result> {

    /**
     * Replaced between passes by whichever worker wins tryStartUpdate. It is volatile so other
     * workers read the new object at their next pass. Each worker copies it into a local at the
     * top of a pass, so one pass uses one sync object throughout.
     */
    volatile WorkerSync workerSync;        // sync between runner and threads

    public L1_L1__L1_S1__S1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-instance API check before the resource check, so a Throwable from any actor
     * aborts before stride sizing starts.
     */
    @Override
    public void sanityCheck(Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on s, writing into r. The four APICheck classes differ only in the actor
     * they call, and actor3 and actor4 take no result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test t,
                                     org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test s,
                                     org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() { s.actor1(r);}
        /**
         * Clears the references after the thread is joined, so this thread object no longer holds
         * the test instance or the result.
         */
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but it calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test t,
                                     org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test s,
                                     org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() { s.actor2(r);}
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the other check threads; actor3 takes no argument, so r is not passed to it.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test t,
                                     org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test s,
                                     org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() { s.actor3();}
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the actor3 check thread, calling actor4 with no argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test t,
                                     org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test s,
                                     org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() { s.actor4();}
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * All four threads share one test instance and one result, so the actor methods run together
     * exactly once. arbiter runs only after every join, and the single outcome is recorded with
     * count 1.
     */
    private void evbelix_sanityCheck_API(Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {

        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test test = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test();
        org.openjdk.evbelix.infra.results.IIII_Result result = new org.openjdk.evbelix.infra.results.IIII_Result();
        VoidThread p1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread p2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread p3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread p4 = new EvbelixThread_APICheck_actor4(null, test, result);

        p1.start();
        p2.start();
        p3.start();
        p4.start();

        // Threads are joined in start order. The first one that reports a throwable has it
        // rethrown, and any threads after it are then neither joined nor purged.
        p1.join();
        if (p1.throwable() != null) throw p1.throwable(); p1.purge();
        p2.join();
        if (p2.throwable() != null) throw p2.throwable(); p2.purge();
        p3.join();
        if (p3.throwable() != null) throw p3.throwable(); p3.purge();
        p4.join();
        if (p4.throwable() != null) throw p4.throwable(); p4.purge();

        // arbiter runs on the calling thread after all four joins have returned, and only then is
        // the result counted.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Runs actor1 on every instance in ss[0..size) with the matching rs slot. It returns the
     * change in AllocProfileSupport.getAllocatedBytes() across that loop, which runWith adds into
     * result[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss,
                                          org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                                          int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocs;
        }

        /**
         * length must not exceed either array's length; runWith passes arrays of exactly that
         * length.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int length) {

            for (int i = 0; i < length; i++) {
                ss[i].actor1(rs[i]);
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, calling actor2 with each instance's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss,
                                          org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                                          int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocs;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int length) {

            for (int i = 0; i < length; i++) {
                ss[i].actor2(rs[i]);
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same shape as the other resource threads; actor3 takes no argument, so the loop reads only
     * ss.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss,
                                          org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                                          int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocs;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int length) {

            for (int i = 0; i < length; i++) {
                ss[i].actor3();
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same shape as the actor3 resource thread, calling actor4 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss,
                                          org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                                          int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocs;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int length) {

            for (int i = 0; i < length; i++) {
                ss[i].actor4();
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Builds fresh instances on each runWith call and records their outcomes in the counter that
     * sanityCheck passed in, so resource probing also adds results.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter;

        public TestResourceEstimator(Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds into result rather than overwriting it. result[0] gets the bytes reported by the
         * four threads plus this call's overall allocation delta, and result[1] gets the elapsed
         * nanoseconds. Example: threads reporting 100, 0, 0 and 0 bytes with a call-wide delta of
         * 5000 add 5100 to result[0].
         */
        @Override
        public void runWith(int size, long[] result) {
            long start = System.nanoTime();

            // Read before the arrays are allocated, so the array and instance allocations below
            // count toward the delta added at the end.
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[size];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test();
                rs[c] = new org.openjdk.evbelix.infra.results.IIII_Result();
                ss[c] = s;
            }
            // All four threads get the same arrays and each walks all size instances, so the four
            // actors race on every instance, just as the workers do in internalRun.
            LongThread p0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread p1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread p2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread p3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            p0.start();
            p1.start();
            p2.start();
            p3.start();

            // An interrupt while joining skips that thread's byte count and purge, but the next
            // thread is still joined.
            try {
                p0.join();
                result[0] += p0.result();
                p0.purge();
            } catch (InterruptedException e) {
            }
            try {
                p1.join();
                result[0] += p1.result();
                p1.purge();
            } catch (InterruptedException e) {
            }
            try {
                p2.join();
                result[0] += p2.result();
                p2.purge();
            } catch (InterruptedException e) {
            }
            try {
                p3.join();
                result[0] += p3.result();
                p3.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration starts only after all four joins, so each rs slot already holds what
            // actor1 and actor2 wrote for its instance.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Runs after every arbiter call has finished; each result is recorded with count 1.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            // Both end values are read after arbitration and recording, so the time and byte
            // totals include that work.
            long end = System.nanoTime();
            long endAllocs = AllocProfileSupport.getAllocatedBytes();
            result[0] += (endAllocs - startAllocs);
            result[1] += (end - start);
        }
    }

    /**
     * Any runWith calls that adjustStrideCount makes record into the same counter as the API
     * check.
     */
    private void evbelix_sanityCheck_Resource(Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Sets up one shared pair of arrays for all four workers and starts them. Once config.time has
     * elapsed it sets control.stopping and returns the threads still running; they are not joined
     * here.
     */
    @Override
    public ArrayList<CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> internalRun() {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        // Every worker walks all totalSize slots, strideSize at a time. The product is computed in
        // int, so strideSize times strideCount must fit in an int. Example: strideSize 4 and
        // strideCount 3 give 12 slots.
        final int totalSize = config.strideSize * config.strideCount;
        ss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[totalSize];
        rs = new org.openjdk.evbelix.infra.results.IIII_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            ss[c] = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.IIII_Result();
        }
        // Created before any worker starts, with false as the first argument and 4 for the four
        // workers added below.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start. Workers copy control.stopping into each replacement
        // WorkerSync, and only a sync that reports stopping ends their loop.
        control.stopping = false;
        // A failure to bind is swallowed, and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> result = new ArrayList<CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>>(4);
        // Workers use only ss and rs in their strides, so null is passed for the test argument.
        result.add(new EvbelixThread_actor1(ss, rs, null));
        result.add(new EvbelixThread_actor2(ss, rs, null));
        result.add(new EvbelixThread_actor3(ss, rs, null));
        result.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> r : result) r.start();
        // The runner thread only sleeps here while the workers run their passes; with time 0 or
        // less it goes straight on to set stopping.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers never read this flag in their checks; it reaches them only through the next
        // WorkerSync a worker builds from control.stopping.
        control.stopping = true;
        return result;
    }

    /**
     * Arbitrates and records each slot in worker t's quarter without resetting anything, because
     * it runs only on a worker's last pass. With totalSize 10 the quarters are [0,2), [2,5), [5,7)
     * and [7,10), so integer division gives the extra slots to workers 1 and 3. The end of each
     * quarter is the start of the next, so the four ranges cover every slot exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss,
            org.openjdk.evbelix.infra.results.IIII_Result[] rs,
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test s,
            int totalSize, int t) {
        final int start = totalSize * t / 4;
        final int end = totalSize * (t + 1) / 4;
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            ss[c].arbiter(r); counter.record(r, 1);
        }
    }
    /**
     * Consumes the same quarter as evbelix_ni_consume_final but also prepares each slot for the
     * next pass: it zeroes the instance's x1 and the four result fields.
     */
    public static void evbelix_consume_reinit(Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss,
            org.openjdk.evbelix.infra.results.IIII_Result[] rs,
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test s,
            int totalSize, int t) {
        // Uses the same quarter split as evbelix_ni_consume_final, so the four workers clear
        // disjoint slots and never touch the same instance here.
        final int start = totalSize * t / 4;
        final int end = totalSize * (t + 1) / 4;
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test tests = ss[c];
            // The order matters: arbiter and record must see this pass's values before x1 and r1
            // to r4 are cleared.
            tests.arbiter(r); tests.x1 = 0; counter.record(r, 1);
            r.r1 = 0; r.r2 = 0; r.r3 = 0; r.r4 = 0;
        }
    }

    /**
     * Worker 0 runs actor1 over every slot in each pass and consumes quarter 0. When local
     * affinity is on, it binds to localAffinityMap[0].
     */
    public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test test;
        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = t;
        }
        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops pass after pass until the sync read at the start of a pass reports stopping. It
         * then returns a Counter holding every result this worker recorded from its quarter across
         * all passes. totalCount is assigned inside the end initializer, so both hold the same
         * product.
         */
        private Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor1() {
            int totalCount = 0;
            final int start = 0;
            final int end = (totalCount = config.strideSize * config.strideCount);
            final int size = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);
            while (true) {
                // Read once per pass, so the strides, checkpoints and the update at the end all
                // use one object even after another worker installs a replacement.
                WorkerSync s = workerSync;
                int csc = 0;
                // end equals strideSize times strideCount, so the last stride ends exactly at end
                // and se never passes the array length.
                for (int i = start; i < end; i+= size) {
                    int se = i + size;
                    evbelix_stride_actor1(i, se);
                    // The target grows by 4 per stride, matching the four workers given to
                    // WorkerSync, and every worker passes the same sequence. With strideCount 3
                    // the targets in every pass are 4, 8 and 12.
                    s.awaitCheckpoint(csc += 4);
                }
                // On this path the final consume does not reset, and the worker returns without
                // calling tryStartUpdate or postUpdate on this sync.
                if (s.stopping) {
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, rs, null, totalCount, 0);
                    return counter;
                }
                // Runs only after the last awaitCheckpoint of the pass has returned.
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, this.ss, rs, null, totalCount, 0);
                // Only a worker for which tryStartUpdate returns true installs the replacement,
                // built from the current control.stopping; this is how a stop request reaches the
                // workers. Every worker, winner or not, then calls postUpdate on the old sync.
                if (s.tryStartUpdate()) {
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Calls actor1 on slots [start, end) with their matching results, after copying the array
         * fields into locals.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            int trap;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                trap = r.evbelix_trap;
                s.actor1(r);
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
     * Worker 1 has the same pass structure as worker 0, but uses actor2, quarter 1 and
     * localAffinityMap[1].
     */
    public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test test;
        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = t;
        }
        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * All four workers compute the same end and stride size from config, so they reach the
         * same checkpoint targets in each pass.
         */
        private Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor2() {
            int totalCount = 0;
            final int start = 0;
            final int end = (totalCount = config.strideSize * config.strideCount);
            final int size = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);
            while (true) {
                WorkerSync s = workerSync;
                int csc = 0;
                for (int i = start; i < end; i+= size) {
                    int se = i + size;
                    evbelix_stride_actor2(i, se);
                    s.awaitCheckpoint(csc += 4);
                }
                if (s.stopping) {
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, rs, null, totalCount, 1);
                    return counter;
                }
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, this.ss, rs, null, totalCount, 1);
                // Any of the four workers may win this update, since the code is the same in each
                // worker.
                if (s.tryStartUpdate()) {
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Calls actor2 on slots [start, end), passing each slot's result.
         */
        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            int trap;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                trap = r.evbelix_trap;
                s.actor2(r);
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
     * Worker 2 has the same pass structure, but uses actor3, quarter 2 and localAffinityMap[2].
     */
    public class EvbelixThread_actor3 extends CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test test;
        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = t;
        }
        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor3() {
            int totalCount = 0;
            final int start = 0;
            final int end = (totalCount = config.strideSize * config.strideCount);
            final int size = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[2]);
            while (true) {
                WorkerSync s = workerSync;
                int csc = 0;
                for (int i = start; i < end; i+= size) {
                    int se = i + size;
                    evbelix_stride_actor3(i, se);
                    s.awaitCheckpoint(csc += 4);
                }
                if (s.stopping) {
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, rs, null, totalCount, 2);
                    return counter;
                }
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, this.ss, rs, null, totalCount, 2);
                if (s.tryStartUpdate()) {
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * actor3 takes no result, so this stride reads only ss. The rs slots in quarter 2 are
         * still arbitrated and reset by this worker between passes.
         */
        private void evbelix_stride_actor3(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test s = ss[c];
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
     * Worker 3 has the same pass structure, but uses actor4, quarter 3 and localAffinityMap[3].
     */
    public class EvbelixThread_actor4 extends CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test test;
        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = t;
        }
        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor4() {
            int totalCount = 0;
            final int start = 0;
            final int end = (totalCount = config.strideSize * config.strideCount);
            final int size = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[3]);
            while (true) {
                WorkerSync s = workerSync;
                int csc = 0;
                for (int i = start; i < end; i+= size) {
                    int se = i + size;
                    evbelix_stride_actor4(i, se);
                    s.awaitCheckpoint(csc += 4);
                }
                if (s.stopping) {
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, rs, null, totalCount, 3);
                    return counter;
                }
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, this.ss, rs, null, totalCount, 3);
                if (s.tryStartUpdate()) {
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Like the actor3 stride, this loop calls actor4 on each slot in [start, end) and passes
         * no result.
         */
        private void evbelix_stride_actor4(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S1__S1_Test s = ss[c];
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
