/*
 * Runs a four-actor concurrency test over arrays of test objects and IIII_Result holders, after
 * two sanity checks. sanityCheck first runs each actor once on a single instance and rethrows any
 * thread failure. It then lets config.adjustStrideCount probe batches through
 * TestResourceEstimator, which adds allocation and time figures into baseCosts. internalRun fills
 * strideSize * strideCount test/result pairs and starts four inner threads that share the volatile
 * workerSync, then sleeps for config.time milliseconds and sets control.stopping. Each worker
 * repeats rounds of strides and checkpoints, then judges and records its quarter of the entries,
 * until a WorkerSync built after stopping was set ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;

/**
 * Every Counter here is keyed by IIII_Result; config and control, used throughout, are not
 * declared in this class and come from Runner.
 */
public final class L1_S2__L2_S1__S1__S1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIII_Result> {

    /**
     * Coordinator for the current round, shared by the four workers. Each worker reads it once at
     * the top of a round, and the worker that wins tryStartUpdate replaces it. Being volatile
     * makes the replacement visible to the other workers when they read it for their next round.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    /**
     * The configuration passed up here supplies strideSize, strideCount, time, spinLoopStyle and
     * the affinity settings read later.
     */
    public L1_S2__L2_S1__S1__S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * API-check thread that calls actor1 on the shared instance with the shared result. The four
     * APICheck classes differ only in which actor they call and in whether that actor takes r.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor1(
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test t,
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test s,
                    org.openjdk.evbelix.infra.results.IIII_Result r) {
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
            // Clears the references once the thread has been joined, so the test and result
            // objects are no longer held by the thread.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 API thread, but it calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor2(
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test t,
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test s,
                    org.openjdk.evbelix.infra.results.IIII_Result r) {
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
     * Same shape as the actor1 API thread, but it calls actor3, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor3(
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test t,
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test s,
                    org.openjdk.evbelix.infra.results.IIII_Result r) {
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
     * Same shape as the actor1 API thread, but it calls actor4, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor4(
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test t,
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test s,
                    org.openjdk.evbelix.infra.results.IIII_Result r) {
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
     * Runs each actor once on one fresh instance with one shared result. All four threads start
     * before any is joined, so the actors can overlap. Joins happen in order 1 to 4, and the first
     * throwable found is rethrown, which leaves any later threads unjoined and unpurged. On
     * success the single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test test = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test();
        org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
        // t is passed null; only s and r are used by the thread bodies.
        org.openjdk.evbelix.infra.runners.VoidThread threadActor1 = new EvbelixThread_APICheck_actor1(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread threadActor2 = new EvbelixThread_APICheck_actor2(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread threadActor3 = new EvbelixThread_APICheck_actor3(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread threadActor4 = new EvbelixThread_APICheck_actor4(null, test, r);
        threadActor1.start();
        threadActor2.start();
        threadActor3.start();
        threadActor4.start();
        threadActor1.join();
        if (threadActor1.throwable() != null) {
            throw threadActor1.throwable();
        }
        // purge follows the throwable check, so a thread whose failure propagates keeps its
        // references.
        threadActor1.purge();
        threadActor2.join();
        if (threadActor2.throwable() != null) {
            throw threadActor2.throwable();
        }
        threadActor2.purge();
        threadActor3.join();
        if (threadActor3.throwable() != null) {
            throw threadActor3.throwable();
        }
        threadActor3.purge();
        threadActor4.join();
        if (threadActor4.throwable() != null) {
            throw threadActor4.throwable();
        }
        threadActor4.purge();
        // arbiter runs only after all four joins, so it reads r once every actor has returned.
        test.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource-check thread that runs actor1 over the first size entries. Its result is the
     * difference between AllocProfileSupport.getAllocatedBytes readings taken before and after the
     * loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss;

        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss,
                    org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                    int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Example: a reading of 1,000 before and 5,096 after returns 4,096, which runWith adds
            // into baseCosts[0].
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss,
                org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                int size) {
        // The bound is size rather than ss.length; runWith builds both arrays with exactly that
        // length, so every entry is visited.
        for (int i = 0; i < size; i++) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test s = ss[i];
            s.actor1(rs[i]);
        }

        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, but it drives actor2 over each entry with
     * its matching result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss;

        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss,
                    org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                    int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss,
                org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                int size) {
        for (int i = 0; i < size; i++) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test s = ss[i];
            s.actor2(rs[i]);
        }

        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, but it drives actor3, which takes no result;
     * rs is held here but the loop never reads it.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss;

        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss,
                    org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                    int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss,
                org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                int size) {
        for (int i = 0; i < size; i++) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test s = ss[i];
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
     * Same measurement as the actor1 resource thread, but it drives actor4, which takes no result;
     * rs is held here but the loop never reads it.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss;

        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss,
                    org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                    int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss,
                org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                int size) {
        for (int i = 0; i < size; i++) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test s = ss[i];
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
     * Estimator handed to config.adjustStrideCount. Each runWith call performs one full batch of
     * size entries with all four actors and adds its costs into baseCosts: index 0 gathers
     * allocated bytes and index 1 gathers elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter;

        /**
         * Every probe batch records into the counter passed from sanityCheck, so its outcomes add
         * to the sanity-check totals.
         */
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] baseCosts) {
            // Time and allocation are sampled before the arrays are built. The totals added at the
            // end therefore cover creating the pairs, running the actors, arbiter and recording.
            long beforeTime = System.nanoTime();
            long beforeAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[size];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test();
                org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }
            // All four threads share ss and rs and each visits every index, so entry c is touched
            // by all four actors, as in a real run.
            org.openjdk.evbelix.infra.runners.LongThread threadActor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread threadActor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread threadActor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread threadActor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            threadActor1.start();
            threadActor2.start();
            threadActor3.start();
            threadActor4.start();
            // Each join has its own try block. An interrupt while waiting for one thread skips
            // that thread's result and purge, but the code still goes on to join the next thread.
            try {
                threadActor1.join();
                // The value each thread computed in internalRun is summed into baseCosts[0], so
                // four threads contribute four allocation deltas.
                baseCosts[0] += threadActor1.result();
                threadActor1.purge();
            } catch (InterruptedException e) {
            /* fall-through */
            }
            try {
                threadActor2.join();
                baseCosts[0] += threadActor2.result();
                threadActor2.purge();
            } catch (InterruptedException e) {
            /* fall-through */
            }
            try {
                threadActor3.join();
                baseCosts[0] += threadActor3.result();
                threadActor3.purge();
            } catch (InterruptedException e) {
            /* fall-through */
            }
            try {
                threadActor4.join();
                baseCosts[0] += threadActor4.result();
                threadActor4.purge();
            } catch (InterruptedException e) {
            /* fall-through */
            }
            // arbiter runs for every entry only after all joins, and recording follows in a second
            // pass. A batch of size 100 therefore makes 100 record calls, each with count 1.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long afterTime = System.nanoTime();
            long afterAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // The whole-batch allocation delta is added to baseCosts[0] on top of the per-thread
            // deltas, and the elapsed time goes to baseCosts[1]. Both values are added rather than
            // assigned, so repeated calls with the same array keep accumulating.
            baseCosts[0] += (afterAlloc - beforeAlloc);
            baseCosts[1] += (afterTime - beforeTime);
        }
    }

    /**
     * Stride sizing is delegated to config.adjustStrideCount, which calls back into runWith with
     * the sizes it wants measured.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> internalRun() {
        // Total entries per round. For example, strideSize 4 and strideCount 3 give 12 pairs,
        // processed as strides [0,4), [4,8) and [8,12).
        int strCount = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[strCount];
        org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[strCount];

        // All pairs are created once and reused across rounds; evbelix_consume_reinit zeroes x1,
        // x2 and r1..r4 between rounds instead of allocating new objects.
        for (int c = 0; c < strCount; c++) {
            ss[c] = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.IIII_Result();
        }

        // The first coordinator starts with stopping false and a count of 4, matching the four
        // threads added below. control.stopping is cleared as well, because later coordinators
        // copy its value.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // A failed bind is ignored and the run continues; each worker separately calls bind with
        // its own localAffinityMap entry.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            // swallow
            }
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> threads =
                    new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>>(4);
        // These inner threads share ss and rs and read config, control and workerSync from this
        // runner; sample is passed as null.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> thread : threads) {
            thread.start();
        }

        // A time of 0 or less skips the sleep, and an interrupt ends it early. Either way workers
        // run at least their first round, because the initial WorkerSync was built with stopping
        // false.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                /* swallow */
            }
        }

        // Workers never read this flag directly. It reaches them only when a later WorkerSync is
        // built from it, so they finish the round that uses that coordinator. The threads are
        // returned without being joined.
        control.stopping = true;
        return threads;
    }

    /**
     * Final pass for one worker: it runs arbiter and records each entry in its quarter, with no
     * reset because no round follows.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test sample, int strCount, int swIdx) {
        // With strCount 10, swIdx 0..3 give [0,2), [2,5), [5,7) and [7,10). Each end equals the
        // next start, so every index is consumed exactly once even when strCount is not divisible
        // by 4.
        int start = swIdx * strCount / 4;
        int end = (swIdx + 1) * strCount / 4;
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test sample, int strCount, int swIdx) {
        // This uses the same slicing as evbelix_ni_consume_final, so the 4 threads reset disjoint
        // ranges and never touch the same test or result object.
        int start = swIdx * strCount / 4;
        int end = (swIdx + 1) * strCount / 4;
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test s = ss[c];
            // arbiter runs before any field is cleared, and record is called before r1..r4 are
            // zeroed, so both see this round's values. x1 and x2 return to 0 so the next round's
            // actors start from the same state.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker for actor1, using swIdx 0. As an inner class it reads config, control and workerSync
     * from the enclosing runner. The other three workers differ only in the actor they call, their
     * affinity index and their swIdx.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test sample;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test sample) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor1() {
            int strCount = config.strideSize * config.strideCount;
            int strSize = config.strideSize;
            int step = 0;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
            // Binds to entry 0 of localAffinityMap; the workers for actor2 to actor4 use entries 1
            // to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The coordinator is read once per round, so every checkpoint and the stop test in
                // a round use the same instance, even if another worker publishes a replacement
                // meanwhile.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                step = 0;
                // Example: strCount 12 and strSize 4 give strides at 0, 4 and 8, with checkpoints
                // at steps 4, 8 and 12. step grows by 4 per stride, the same 4 given as the worker
                // count to WorkerSync. This worker runs actor1 over every index, not only its
                // quarter.
                for (int str = 0; str < strCount; str += strSize) {
                    evbelix_stride_actor1(str, str + strSize);
                    step += 4;
                    sync.awaitCheckpoint(step);
                }
                // stopping was fixed when this coordinator was built, so it reflects
                // control.stopping at that moment rather than now.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strCount, 0);
                    return counter;
                }
                // Only this worker's quarter (swIdx 0) is judged and reset. Entries there were
                // also written by the other actors, and they are read here only after this round's
                // last awaitCheckpoint call.
                evbelix_consume_reinit(counter, ss, rs, null, strCount, 0);
                // The worker for which tryStartUpdate returns true builds the next coordinator and
                // copies control.stopping into it. Each worker, winner or not, then calls
                // postUpdate before its next round reads workerSync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on entries [from, to), pairing each test object with the result holder at
         * the same index.
         */
        private void evbelix_stride_actor1(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the array and sample references so the thread no longer holds them once it has
         * finished.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    /**
     * Worker for actor2: the same round loop as actor1, with swIdx 1 and entry 1 of
     * localAffinityMap.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test sample;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test sample) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor2() {
            int strCount = config.strideSize * config.strideCount;
            int strSize = config.strideSize;
            int step = 0;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                step = 0;
                for (int str = 0; str < strCount; str += strSize) {
                    evbelix_stride_actor2(str, str + strSize);
                    step += 4;
                    sync.awaitCheckpoint(step);
                }
                if (sync.stopping) {
                    // swIdx 1 covers [strCount/4, 2*strCount/4) in integer division; for strCount
                    // 10 that is [2,5).
                    evbelix_ni_consume_final(counter, ss, rs, null, strCount, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, strCount, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    /**
     * Worker for actor3: the same round loop, with swIdx 2. Its strides call actor3 without a
     * result, so rs is read only by the consume steps.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test sample;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test sample) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor3() {
            int strCount = config.strideSize * config.strideCount;
            int strSize = config.strideSize;
            int step = 0;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                step = 0;
                for (int str = 0; str < strCount; str += strSize) {
                    evbelix_stride_actor3(str, str + strSize);
                    step += 4;
                    sync.awaitCheckpoint(step);
                }
                if (sync.stopping) {
                    // swIdx 2 covers [2*strCount/4, 3*strCount/4); for strCount 12 that is [6,9).
                    evbelix_ni_consume_final(counter, ss, rs, null, strCount, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, strCount, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    /**
     * Worker for actor4: the same round loop, with swIdx 3 and entry 3 of localAffinityMap; like
     * actor3, its strides pass no result.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test sample;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test sample) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor4() {
            int strCount = config.strideSize * config.strideCount;
            int strSize = config.strideSize;
            int step = 0;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                step = 0;
                for (int str = 0; str < strCount; str += strSize) {
                    evbelix_stride_actor4(str, str + strSize);
                    step += 4;
                    sync.awaitCheckpoint(step);
                }
                if (sync.stopping) {
                    // With swIdx 3 the end is 4*strCount/4, which always equals strCount, so the
                    // last slice always reaches the final index.
                    evbelix_ni_consume_final(counter, ss, rs, null, strCount, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, strCount, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor4 on entries [from, to); rs is copied to a local but not read in this loop.
         */
        private void evbelix_stride_actor4(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__L2_S1__S1__S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

}
