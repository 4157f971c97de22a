/*
 * Runs a two-actor concurrency test of AtomicLongPairwiseTests.AddAndGet_CAS: actor1 and actor2
 * are called from separate threads on shared state objects, and the JJ_Result values they leave
 * are tallied in Counters. sanityCheck first runs one pair of calls on a single state, then lets
 * the configuration size its strides through a resource estimator that times the actors and
 * measures allocation. internalRun fills strideSize * strideCount state and result slots, starts
 * both workers, sleeps for the configured time and raises control.stopping. Workers walk the
 * arrays stride by stride, meeting at WorkerSync checkpoints, then each records and resets its own
 * half of the slots before the next pass.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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

public final class AtomicLongPairwiseTests_AddAndGet_CAS_evbelix extends Runner<JJ_Result> {

    
    /**
     * Barrier for the current pass, shared by both workers; volatile so that the replacement
     * published between passes by whichever worker wins tryStartUpdate is seen by the other.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_AddAndGet_CAS_evbelix(ForkedTestConfig config) { super(config); }
    /**
     * Runs the single-call API check first and then the resource-based stride sizing, both
     * recording outcomes into the same counter.
     */
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable { evbelix_sanityCheck_API(counter); evbelix_sanityCheck_Resource(counter); }
    
    /**
     * Calls actor1 once for the API check; purge drops its references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongPairwiseTests.AddAndGet_CAS t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.AddAndGet_CAS t, AtomicLongPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongPairwiseTests.AddAndGet_CAS t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.AddAndGet_CAS t, AtomicLongPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Both threads share one state and one result, so the single recorded result reflects the two
     * actors racing on the same object. Each thread is joined and any throwable it captured is
     * rethrown before purging, so a failing actor ends the check before anything is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.AddAndGet_CAS t = new AtomicLongPairwiseTests.AddAndGet_CAS();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);

        a0.start();
        a1.start();
        a0.join();
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();

        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();

        counter.record(r, 1);

    }

    /**
     * Runs actor1 across every slot of the estimator's arrays and returns the allocated-bytes
     * difference that AllocProfileSupport reports around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        /**
         * One test instance serves all slots, while each slot has its own state and result.
         */
        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.AddAndGet_CAS t = new AtomicLongPairwiseTests.AddAndGet_CAS();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Counterpart of the actor1 resource thread, calling actor2 over the same slots at the same
     * time.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.AddAndGet_CAS t = new AtomicLongPairwiseTests.AddAndGet_CAS();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Lets the configuration try a candidate array size: runWith adds allocation figures to
     * cnts[0] and elapsed nanoseconds to cnts[1], accumulating rather than overwriting.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            // All slots are filled before either thread starts, so no actor sees a null state or
            // result.
            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongPairwiseTests.AddAndGet_CAS t = new AtomicLongPairwiseTests.AddAndGet_CAS();
            for (int c = 0; c < size; c++) {
                AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // cnts[0] gets each thread's own allocation difference here, and below also the
            // difference measured across the whole run on this thread.
            try { a0.join(); cnts[0] += a0.result(); a0.purge(); } catch (InterruptedException e) {}
            try { a1.join(); cnts[0] += a1.result(); a1.purge(); } catch (InterruptedException e) {}
            // Results are recorded only after both threads are joined, so each one holds the
            // outcome of both actors on that slot.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);

        }

    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // Hands the estimator to the configuration, which uses the figures it reports to adjust
        // the stride count.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {

        AtomicLongPairwiseTests.AddAndGet_CAS test = new AtomicLongPairwiseTests.AddAndGet_CAS();
        // Total slot count; strides of strideSize tile it exactly, so the workers' stride loops
        // never index past len.
        int len = config.strideSize * config.strideCount;
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }


        // The first barrier carries stopping false, so at least one full pass runs; the 2 matches
        // the two worker threads started below.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start; workers only see this flag through the next WorkerSync
        // created between passes.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore this exception.
            }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // With time 0 or less the flag is raised at once, yet the workers still complete the first
        // pass and the one using the barrier that carries the flag.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // nothing to do, continue
            }
        }
        // The pass under way is not interrupted: the flag is copied into the WorkerSync built at
        // the end of it, and workers leave after finishing the pass that uses that barrier.
        control.stopping = true;

        // Returned without joining; the threads may still be finishing their last pass.
        return threads;
    }
    
    /**
     * Splits the slots between two workers by index, worker a taking [a*len/2, (a+1)*len/2). For
     * len = 7, worker 0 takes 0..2 and worker 1 takes 3..6, so each slot is recorded once with no
     * overlap. Called only after the last pass, so nothing is reset.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.AddAndGet_CAS test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
                    JJ_Result r = lr[c];
                    AtomicLongPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }
    
    /**
     * Uses the same halves as the final consume. The state object is replaced and the result
     * fields cleared after recording, so the next pass starts each slot fresh; clearing before
     * recording would lose the outcome.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.AddAndGet_CAS test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
                    JJ_Result r = lr[c];
                    AtomicLongPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongPairwiseTests.S();
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }
    
    /**
     * Worker for actor1; an inner class, so it reads config, control and workerSync of the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.AddAndGet_CAS test;

        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.AddAndGet_CAS test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass runs actor1 over all strides, waiting at a checkpoint after every stride;
         * check rises by 2 each time, so with three strides it waits at 2, 4 and 6. The barrier is
         * read once per pass into sync, so a replacement installed mid-pass does not affect the
         * current one.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            // Binds this worker to the first entry of the affinity map; the actor2 worker uses the
            // second.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // The stop decision is read from the pass's barrier, not from control, so both
                // workers agree on whether this was the last pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                }
                // Only this worker's lower half (a = 0) is recorded and reset; the other worker
                // handles the upper half.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the worker for which tryStartUpdate returns true publishes the next
                // barrier, copying the current stop flag into it; both then call postUpdate on the
                // old barrier.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Fields are copied into locals before the loop; end is exclusive and never exceeds len.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongPairwiseTests.AddAndGet_CAS lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor1(s, r);
            }
        }

        /**
         * Drops the array and test references once the thread is done with them.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Mirror of the actor1 worker: binds to the second affinity entry, calls actor2 and consumes
     * the upper half (a = 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.AddAndGet_CAS test;

        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.AddAndGet_CAS test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass, checkpoint and barrier-replacement sequence as the actor1 worker, so both
         * reach each checkpoint value in step.
         */
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Walks the same slots as the actor1 stride, so both actors hit each state in the same
         * pass.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongPairwiseTests.AddAndGet_CAS lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor2(s, r);
            }
        }

        /**
         * Drops the array and test references once the thread is done with them.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

}
