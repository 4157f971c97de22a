/*
 * Runs BooleanTest concurrently and tallies the values actor2 observes. sanityCheck first runs
 * each actor once on one state, then measures time and allocation over batches so the config can
 * settle the stride count. internalRun allocates strideSize*strideCount state/result pairs, starts
 * one worker per actor, sleeps config.time milliseconds, sets control.stopping and returns the
 * workers. Each worker sweeps all pairs stride by stride, meeting the other at checkpoints of a
 * shared WorkerSync. It then records and resets its half of the results before the next pass.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.fields.acqrel;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.Z_Result;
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
 * Harness for BooleanTest
 */
public final class BooleanTest_evbelix extends Runner<Z_Result> {

    /**
     * Replaced once per pass by whichever worker wins tryStartUpdate; volatile, so the other
     * worker reads the new instance at the top of its next pass.
     */
    volatile WorkerSync workerSync;

    public BooleanTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<Z_Result> counter) throws Throwable {
        // The API check runs first, so an actor that throws surfaces as that exception before any
        // sizing work starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /*
     * ===========================  API check: state = BooleanTest  ======================
     */

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        BooleanTest t;
        BooleanTest s;
        Z_Result r;

        public EvbelixThread_APICheck_actor1(BooleanTest t, BooleanTest s, Z_Result r) {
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
         * Dropping the references lets the state and result be collected once the thread is done.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        BooleanTest t;
        BooleanTest s;
        Z_Result r;

        public EvbelixThread_APICheck_actor2(BooleanTest t, BooleanTest s, Z_Result r) {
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
     * Runs both actors once, concurrently, on one fresh state. A throwable from either worker is
     * rethrown here, and the single result is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<Z_Result> counter) throws Throwable {
        BooleanTest s_0 = new BooleanTest();
        Z_Result r_0 = new Z_Result();

        // Both threads share s_0 and r_0; no t is passed.
        VoidThread a0 = new EvbelixThread_APICheck_actor1(null, s_0, r_0);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(null, s_0, r_0);
        a0.start();
        a1.start();
        a0.join();
        if (a0.throwable() != null) {
            throw a0.throwable();
        }
        a0.purge();
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();

        counter.record(r_0, 1);

    }

    /*
     * ===========================  Resource check: state = BooleanTest  ======================
     */

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        BooleanTest[] ss;
        Z_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(BooleanTest[] ss, Z_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Returns the bytes allocated across the loop alone: 1000 before and 1400 after gives
            // 400.
            long a0 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a1 = AllocProfileSupport.getAllocatedBytes();
            return (a1 - a0);
        }

        /**
         * Calls actor1 on each of the first size states; actor1 takes no result, so rs is not
         * touched.
         */
        private void evbelix_check_actor1(BooleanTest[] ss, Z_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                BooleanTest s = ss[i];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        BooleanTest[] ss;
        Z_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(BooleanTest[] ss, Z_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a0 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a1 = AllocProfileSupport.getAllocatedBytes();
            return (a1 - a0);
        }

        /**
         * Pairs state i with result i, so after both threads finish, rs[i] holds what actor2 saw
         * in ss[i].
         */
        private void evbelix_check_actor2(BooleanTest[] ss, Z_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                BooleanTest s = ss[i];
                Z_Result r = rs[i];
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
     * Lets the config try a candidate stride count: runWith runs one batch of that many states and
     * adds its cost to the caller's results array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<Z_Result> counter;

        public TestResourceEstimator(Counter<Z_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int strideCount, long[] results) {
            // results[0] accumulates allocated bytes and results[1] accumulates elapsed
            // nanoseconds. Both are added to, not overwritten, so repeated calls sum.
            long t1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            BooleanTest[] ss = new BooleanTest[strideCount];
            Z_Result[] rs = new Z_Result[strideCount];
            for (int i = 0; i < strideCount; i++) {
                BooleanTest s = new BooleanTest();
                Z_Result r = new Z_Result();
                rs[i] = r;
                ss[i] = s;
            }

            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideCount);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideCount);
            a0.start();
            a1.start();
            // An interrupted join skips that actor's result and purge, leaving results[0] without
            // its allocation figure.
            try {
                a0.join();
                results[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
                // ignored
            }
            try {
                a1.join();
                results[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // ignored
            }

            // Outcomes from these sizing runs go into the same counter as the API check result.
            for (int i = 0; i < strideCount; i++) {
                counter.record(rs[i], 1);
            }

            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();
            // This delta spans the whole batch, including array setup and recording, and is added
            // on top of the per-actor figures above.
            results[0] += (a2 - alloc1);
            results[1] += (t2 - t1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<Z_Result> counter) throws Throwable {
        // How often runWith is called, and with which counts, is decided by
        // config.adjustStrideCount.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /*
     * ============================= Test: state = BooleanTest =============================
     */

    @Override
    public ArrayList<CounterThread<Z_Result>> internalRun() {
        // Total number of state/result pairs; every pass of each worker covers all of them, stride
        // by stride.
        int strideCount = config.strideSize * config.strideCount;
        BooleanTest[] ss = new BooleanTest[strideCount];
        Z_Result[] rs = new Z_Result[strideCount];
        for (int i = 0; i < strideCount; i++) {
            BooleanTest s = new BooleanTest();
            Z_Result r = new Z_Result();
            ss[i] = s;
            rs[i] = r;
        }

        // Two parties, one per actor. This first sync always has stopping false, so each worker
        // completes at least two passes.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle); // TODO: should be stopping?
        control.stopping = false;

        // A tryBind failure is swallowed, and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        // Create threads for each worker.
        ArrayList<CounterThread<Z_Result>> threads = new ArrayList<>(2);

        // Both workers share the same ss and rs arrays; the test argument is null.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        // Start up the workers.
        for (CounterThread t : threads) {
            t.start();
        }

        // Allow worker run for a sufficient time, then stop them.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore
            }
        }

        // Workers only copy this flag into the next WorkerSync they create. Each therefore
        // finishes its current pass and one more before breaking out.
        control.stopping = true;

        // The threads are returned still running, without being joined.
        return threads;
    }

    /*
     * ============================= Final result recorders =============================
     */

    public static void evbelix_ni_consume_final(Counter<Z_Result> counter, BooleanTest[] ss, Z_Result[] rs, BooleanTest test, int strideCount, int threadId) {
        // Splits the index range into halves by threadId. With strideCount 7, thread 0 gets 0 to 2
        // and thread 1 gets 3 to 6. Integer division makes the halves meet with no gap or overlap.
        int start = (threadId * strideCount / 2);
        int end   = ((threadId + 1) * strideCount / 2);
        for (int i = start; i < end; i++) {
            Z_Result r = rs[i];
            BooleanTest s = ss[i];
            // Final pass: results are recorded but not reset.
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<Z_Result> counter, BooleanTest[] ss, Z_Result[] rs, BooleanTest test, int strideCount, int threadId) {
        int start = (threadId * strideCount / 2);
        int end   = ((threadId + 1) * strideCount / 2);
        for (int i = start; i < end; i++) {
            Z_Result r = rs[i];
            BooleanTest s = ss[i];
            // Resets the field and the result to false, so the next pass starts from the same
            // default a fresh BooleanTest has.
            s.x = false;
            counter.record(r, 1);
            r.r1 = false;
        }
    }

    /**
     * Worker for actor1, always using threadId 0, so it records the lower half of the arrays.
     */
    public class EvbelixThread_actor1 extends CounterThread<Z_Result> {
        BooleanTest[] ss;
        Z_Result[] rs;
        BooleanTest test;

        public EvbelixThread_actor1(BooleanTest[] ss, Z_Result[] rs, BooleanTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<Z_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<Z_Result> evbelix_iteration_actor1() {
            int strideCount = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<Z_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Pins this worker to the first entry of the local affinity map.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // Read once per pass, so the whole pass uses one WorkerSync even if the other
                // worker replaces the field meanwhile.
                WorkerSync sync = workerSync;
                int syncIdx = 0;
                for (int i = 0; i < strideCount; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    // Checkpoints are numbered 2, 4, 6 and so on, one per stride, on the sync both
                    // workers share.
                    sync.awaitCheckpoint(syncIdx += 2);
                }

                // stopping holds control.stopping as it was when this sync was created.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strideCount, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, strideCount, 0);
                    // Only the worker that wins tryStartUpdate publishes a fresh sync carrying the
                    // current control.stopping; both workers then call postUpdate on the old one.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Runs actor1 on indices from (inclusive) to to (exclusive). strideCount is a multiple of
         * stride, so the last call ends exactly at the array length.
         */
        private void evbelix_stride_actor1(int from, int to) {
            BooleanTest[] ss = this.ss;
            Z_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                BooleanTest s = ss[i];
                s.actor1();
            }
        }

        /**
         * Releases the arrays so they can be collected once the counter has been returned.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same loop as actor1's worker, but with threadId 1, the second affinity entry, and actor2
     * reading into the paired result.
     */
    public class EvbelixThread_actor2 extends CounterThread<Z_Result> {
        BooleanTest[] ss;
        Z_Result[] rs;
        BooleanTest test;

        public EvbelixThread_actor2(BooleanTest[] ss, Z_Result[] rs, BooleanTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<Z_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<Z_Result> evbelix_iteration_actor2() {
            int strideCount = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<Z_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int syncIdx = 0;
                for (int i = 0; i < strideCount; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    sync.awaitCheckpoint(syncIdx += 2);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strideCount, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, strideCount, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Each call leaves the observed value in rs[i] until the end-of-pass record.
         */
        private void evbelix_stride_actor2(int from, int to) {
            BooleanTest[] ss = this.ss;
            Z_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                BooleanTest s = ss[i];
                Z_Result r = rs[i];
                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
