/*
 * Runs a four-actor concurrency test over arrays of L1_L1__S1_S2__S2__S2_Test states and
 * LLLL_Result objects, and tallies the outcomes in Counter instances. sanityCheck first runs every
 * actor once on a single state, then passes a TestResourceEstimator to the config so the stride
 * count can be adjusted. internalRun allocates strideSize * strideCount state/result pairs and
 * starts four CounterThread workers. Each worker sweeps the whole array with its own actor and
 * waits at a WorkerSync checkpoint after every stride. After each full sweep, each worker
 * arbitrates and records its own quarter of the pairs. The barrier held in the volatile workerSync
 * field is then replaced, either to start the next round or to carry the stop flag raised once
 * config.time has elapsed.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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
 * The four EvbelixThread_actorN workers are inner classes, so they read this runner's config,
 * control and workerSync directly; the check threads are static and get everything through their
 * constructors.
 */
public final class L1_L1__S1_S2__S2__S2_Test_jcstress extends Runner<org.openjdk.evbelix.infra.results.LLLL_Result> {

    /**
     * Barrier for the current round. It is volatile because each worker rereads it at the top of
     * every round, and the worker that wins tryStartUpdate stores a replacement that the other
     * three must see.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1_S2__S2__S2_Test_jcstress(ForkedTestConfig c) {
        super(c);
    }

    /**
     * The API check runs before stride sizing, so an exception thrown by any actor there
     * propagates out before the resource check starts.
     */
    @Override
    public void sanityCheck(Counter<org.openjdk.evbelix.infra.results.LLLL_Result> c) throws Throwable {
        evbelix_sanityCheck_API(c);
        evbelix_sanityCheck_Resource(c);
    }

    /**
     * One-shot thread that calls actor1 with the shared result object; the API check builds one of
     * these per actor.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
         L1_L1__S1_S2__S2__S2_Test t;
         L1_L1__S1_S2__S2__S2_Test s;
         org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__S1_S2__S2__S2_Test t, L1_L1__S1_S2__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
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
     * Same shape as the actor1 check thread, but actor2 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
         L1_L1__S1_S2__S2__S2_Test t;
         L1_L1__S1_S2__S2__S2_Test s;
         org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__S1_S2__S2__S2_Test t, L1_L1__S1_S2__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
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
     * Same shape as the actor1 check thread, calling actor3, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
         L1_L1__S1_S2__S2__S2_Test t;
         L1_L1__S1_S2__S2__S2_Test s;
         org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__S1_S2__S2__S2_Test t, L1_L1__S1_S2__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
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
     * Same shape as the actor1 check thread, calling actor4, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
         L1_L1__S1_S2__S2__S2_Test t;
         L1_L1__S1_S2__S2__S2_Test s;
         org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__S1_S2__S2__S2_Test t, L1_L1__S1_S2__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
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
     * Runs all four actors once, concurrently, on one fresh state and result, then arbitrates and
     * records that single outcome with weight 1. Threads are joined in order 1 to 4, and each
     * thread's failure is rethrown as soon as its join returns. A failure in t1 therefore leaves
     * t2 to t4 unjoined, and arbiter runs only when all four finished without a throwable.
     */
    private void evbelix_sanityCheck_API(Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) throws Throwable {
        L1_L1__S1_S2__S2__S2_Test s = new L1_L1__S1_S2__S2__S2_Test();
        org.openjdk.evbelix.infra.results.LLLL_Result r = new org.openjdk.evbelix.infra.results.LLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // join comes before throwable() so the thread has ended, and everything it wrote,
        // including any recorded failure, is visible here.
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
        // arbiter runs on the calling thread after every join, so it sees the writes made by all
        // four actors.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource probe for actor1: it runs over the first size pairs and returns the change in
     * AllocProfileSupport.getAllocatedBytes() across that loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S1_S2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a;
        }

        /**
         * Visits indices 0 to size-1, so size must not exceed the length of either array.
         */
        private void evbelix_check_actor1(L1_L1__S1_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * Drops the array references after the join; size is a primitive and is left as it is.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource probe for actor2, shaped like the actor1 probe; its loop ignores rs because actor2
     * takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1_S2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor2(L1_L1__S1_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource probe for actor3, shaped like the actor1 probe.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1_S2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor3(L1_L1__S1_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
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
     * Resource probe for actor4, shaped like the actor1 probe.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S1_S2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor4(L1_L1__S1_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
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
     * Callback for stride sizing. Each runWith call performs one complete run over size pairs and
     * adds its cost into consumed: consumed[0] collects allocated bytes and consumed[1] collects
     * elapsed nanoseconds. Every outcome is also recorded into the sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] consumed) {
            // The time and allocation baselines are taken before the arrays are built, so the cost
            // of setting up the pairs is included in both totals.
            long t = System.nanoTime();
            long a = AllocProfileSupport.getAllocatedBytes();

            L1_L1__S1_S2__S2__S2_Test[] ss = new L1_L1__S1_S2__S2__S2_Test[size];
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLL_Result[size];
            // Every index gets its own state and result. For size 0 the arrays are empty, the
            // workers' loops do nothing, and only timing and allocation deltas are added.
            for (int i = 0; i < size; i++) {
                L1_L1__S1_S2__S2__S2_Test s = new L1_L1__S1_S2__S2__S2_Test();
                org.openjdk.evbelix.infra.results.LLLL_Result r = new org.openjdk.evbelix.infra.results.LLLL_Result();
                ss[i] = s;
                rs[i] = r;
            }

            // All four probes get the same arrays, so each index is hit by every actor
            // concurrently, with no checkpoints between strides.
            LongThread l1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread l2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread l3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread l4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            l1.start();
            l2.start();
            l3.start();
            l4.start();

            // If the join is interrupted, this worker's byte count and its purge are skipped, and
            // the next join is still attempted.
            try {
                l1.join();
                consumed[0] += l1.result();
                l1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                l2.join();
                consumed[0] += l2.result();
                l2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                l3.join();
                consumed[0] += l3.result();
                l3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                l4.join();
                consumed[0] += l4.result();
                l4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Arbitration happens on the estimating thread after all the joins, and each pair is
            // then recorded once with weight 1, so one call adds size outcomes to the counter.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();

            // a2 - a is added on top of the per-worker deltas already summed above, so consumed[0]
            // combines the estimating thread's own measurement with the workers' measurements.
            consumed[0] += a2 - a;
            consumed[1] += t2 - t;
        }

    }

    /**
     * Passes the estimator to config.adjustStrideCount; any runWith calls made with it record
     * their outcomes into counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> internalRun() {
        // The number of pairs per round. For example, strideSize 100 and strideCount 3 give 300
        // pairs, which each worker sweeps as three strides of 100.
        int stride = config.strideSize * config.strideCount;
        L1_L1__S1_S2__S2__S2_Test[] ss = new L1_L1__S1_S2__S2__S2_Test[stride];
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLL_Result[stride];
        for (int i = 0; i < stride; i++) {
            ss[i] = new L1_L1__S1_S2__S2__S2_Test();
            rs[i] = new org.openjdk.evbelix.infra.results.LLLL_Result();
        }

        // The first round's barrier has four parties and is not stopping. It must be stored before
        // any worker starts, because each worker reads workerSync as soon as it enters its loop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared so that any barrier a worker builds from control.stopping carries false until
        // the sleep below ends.
        control.stopping = false;

        // If binding fails, the exception is swallowed and the run continues without that binding.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // do nothing
            }
        }

        ArrayList<CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        // All four workers are started before the sleep, so config.time measures how long they run
        // together.
        for (CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> t : threads) {
            t.start();
        }

        // When time is 0 or less the stop flag is raised right after the start. The workers still
        // sweep the first round, because its barrier was built with stopping false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers never read control.stopping directly. It reaches them as the stopping value of
        // the next WorkerSync that tryStartUpdate's winner builds, and a worker exits only after
        // sweeping and consuming a full round under such a barrier.
        control.stopping = true;
        // The threads are returned while still running; nothing here joins them or reads their
        // counters.
        return threads;
    }

    /**
     * Final consume: arbitrates and records this worker's quarter of the pairs and leaves their
     * fields as they are, since no round follows. A quarter is [threadId*stride/4,
     * (threadId+1)*stride/4). With stride 10 the bounds are 0, 2, 5, 7, 10, giving quarters of 2,
     * 3, 2 and 3 pairs that cover every index exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter, L1_L1__S1_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, L1_L1__S1_S2__S2__S2_Test s, int stride, int threadId) {
        // The products are computed in int before the division, so 4 * stride must fit in an int
        // for the last quarter's hi to be correct.
        int lo = threadId * stride / 4;
        int hi = (threadId + 1) * stride / 4;
        for (int i = lo; i < hi; i++) {
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Between-round consume: uses the same quarter split as the final consume. After arbitration
     * and recording, it nulls the state's x1 and x2 and the result's r1 to r4, so the next round
     * starts from null fields.
     */
    public static void evbelix_consume_reinit(Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter, L1_L1__S1_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, L1_L1__S1_S2__S2__S2_Test s, int stride, int threadId) {
        int lo = threadId * stride / 4;
        int hi = (threadId + 1) * stride / 4;
        for (int i = lo; i < hi; i++) {
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[i];
            L1_L1__S1_S2__S2__S2_Test s2 = ss[i];
            s2.arbiter(r);
            s2.x1 = null;
            s2.x2 = null;
            // The result is recorded before its fields are nulled; swapping this line with the
            // assignments below would record cleared values.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

/**
 * Worker 0 calls actor1 with each pair's result over the whole array, waits at a checkpoint after
 * every stride, and consumes indices in quarter 0 after each round. It returns its own counter
 * once a round ends under a stopping barrier.
 */
public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        L1_L1__S1_S2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        L1_L1__S1_S2__S2__S2_Test test;

        public EvbelixThread_actor1(L1_L1__S1_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, L1_L1__S1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor1() {
            L1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            // Pins this worker to entry 0 of localAffinityMap; the workers for actor2 to actor4
            // use entries 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The barrier is read once per round, so a replacement stored during this round is
                // only picked up on the next loop iteration.
                WorkerSync s = workerSync;
                int checkpoint = 0;

                // With strideSize 100 and strideCount 3, the sweeps are [0,100), [100,200) and
                // [200,300), and the checkpoints awaited are 4, 8 and 12. If stride is 0, the loop
                // body never runs.
                for (int base = 0; base < stride; base += strideSize) {
                    evbelix_stride_actor1(base, base + strideSize);
                    // Adds 4, the party count given to WorkerSync, for each completed stride, so
                    // after stride k the target is 4k.
                    checkpoint +=4;

                    s.awaitCheckpoint(checkpoint);
                }

                // The exit check comes after the full sweep, so the final round is always
                // completed and then consumed without resetting fields.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, stride, 0);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, test, stride, 0);

                // Only a worker whose tryStartUpdate returns true builds the next barrier, taking
                // control.stopping at that moment; every worker calls postUpdate on the old
                // barrier either way.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        /**
         * actor1 is the only actor that is given the result object; index i always pairs ss[i]
         * with rs[i].
         */
        private void evbelix_stride_actor1(int lo, int hi) {
            L1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int i = lo; i < hi; i++) {
                L1_L1__S1_S2__S2__S2_Test s = ss[i];
                org.openjdk.evbelix.infra.results.LLLL_Result r = rs[i];
                // touch the result's trap field before the actor runs
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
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
 * Worker 1 uses the same round and checkpoint cycle as worker 0, but with affinity entry 1,
 * quarter 1, and actor2 calls that take no result.
 */
public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        L1_L1__S1_S2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        L1_L1__S1_S2__S2__S2_Test test;

        public EvbelixThread_actor2(L1_L1__S1_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, L1_L1__S1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor2() {
            L1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;

                for (int base = 0; base < stride; base += strideSize) {
                    evbelix_stride_actor2(base, base + strideSize);
                    checkpoint +=4;

                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    // threadId 1 makes this worker consume [stride/4, 2*stride/4); for stride 10
                    // that is indices 2 to 4.
                    evbelix_ni_consume_final(counter, ss, rs, test, stride, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, test, stride, 1);

                // The four workers race on tryStartUpdate, so the replacement barrier may be built
                // by any of them.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        /**
         * Only the states are touched in this loop, because actor2 takes no result.
         */
        private void evbelix_stride_actor2(int lo, int hi) {
            L1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int i = lo; i < hi; i++) {
                L1_L1__S1_S2__S2__S2_Test s = ss[i];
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
 * Worker 2 uses the same cycle as worker 0, with affinity entry 2, quarter 2, and actor3 calls
 * that take no result.
 */
public class EvbelixThread_actor3 extends CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        L1_L1__S1_S2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        L1_L1__S1_S2__S2__S2_Test test;

        public EvbelixThread_actor3(L1_L1__S1_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, L1_L1__S1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor3() {
            L1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;

                for (int base = 0; base < stride; base += strideSize) {
                    evbelix_stride_actor3(base, base + strideSize);
                    checkpoint +=4;

                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    // threadId 2 makes this worker consume [2*stride/4, 3*stride/4); for stride 10
                    // that is indices 5 and 6.
                    evbelix_ni_consume_final(counter, ss, rs, test, stride, 2);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, test, stride, 2);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int lo, int hi) {
            L1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int i = lo; i < hi; i++) {
                L1_L1__S1_S2__S2__S2_Test s = ss[i];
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
 * Worker 3 uses the same cycle as worker 0, with affinity entry 3, quarter 3, and actor4 calls
 * that take no result.
 */
public class EvbelixThread_actor4 extends CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        L1_L1__S1_S2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        L1_L1__S1_S2__S2__S2_Test test;

        public EvbelixThread_actor4(L1_L1__S1_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, L1_L1__S1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor4() {
            L1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;

                for (int base = 0; base < stride; base += strideSize) {
                    evbelix_stride_actor4(base, base + strideSize);
                    checkpoint +=4;

                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    // threadId 3 makes this worker consume [3*stride/4, stride); for stride 10
                    // that is indices 7 to 9, which reaches the end of the arrays.
                    evbelix_ni_consume_final(counter, ss, rs, test, stride, 3);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, test, stride, 3);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int lo, int hi) {
            L1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int i = lo; i < hi; i++) {
                L1_L1__S1_S2__S2__S2_Test s = ss[i];
                s.actor4();
            }
        }

        /**
         * Clears the array and test references; config and control are still reached through the
         * enclosing runner.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
