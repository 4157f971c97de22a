/*
 * Drives two actors of a DecAndGet_CAS test at the same time over shared S instances and tallies
 * the JJ_Result outcomes each pair produces. sanityCheck first runs both actors once on a single
 * instance so that exceptions show up. It then hands a TestResourceEstimator to the config so
 * strides can be sized from measured allocation and time. internalRun allocates strideSize *
 * strideCount instance/result pairs, starts one CounterThread per actor, sleeps for the configured
 * time and then raises control.stopping. The workers walk the whole array stride by stride and
 * meet at a WorkerSync checkpoint after each stride; between passes each records and resets its
 * own half, and one of them installs a fresh WorkerSync carrying the current stop flag.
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

/**
 * Runner specialised to JJ_Result; the inherited config and control fields supply stride sizes,
 * timing, affinity settings and the stop flag that the nested worker threads read.
 */
public final class AtomicLongFieldUpdaterPairwiseTests_DecAndGet_CAS_evbelix extends Runner<JJ_Result> {

    /**
     * Barrier shared by both workers for the current pass. Each worker reads it once per pass into
     * a local. The worker that wins tryStartUpdate replaces it, and volatile makes the new
     * instance visible to the other worker on its next pass.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_DecAndGet_CAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // Runs before the resource estimate, so an exception thrown by an actor ends sanityCheck
        // before any sizing work is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Thread wrapper that calls actor1 once on the test, state and result given to it; purge drops
     * all three references after the caller has joined it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.DecAndGet_CAS t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.DecAndGet_CAS t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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

    /**
     * Same shape as the actor1 wrapper but calls actor2, so the two actors can run on separate
     * threads against one shared S and JJ_Result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.DecAndGet_CAS t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.DecAndGet_CAS t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
     * Runs each actor once on its own thread against one shared S and result, so both write into
     * the same JJ_Result. Joins happen in start order, and a throwable captured by a thread is
     * rethrown to the caller instead of being recorded.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.DecAndGet_CAS t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.DecAndGet_CAS();
        VoidThread a0, a1;

        a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        a1 = new EvbelixThread_APICheck_actor2(t, s, r);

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

        // Only reached when neither actor threw; the single combined outcome is counted once.
        counter.record(r, 1L);
    }


    /**
     * Measures the heap bytes read by AllocProfileSupport while actor1 runs over every slot;
     * internalRun returns that byte count as the thread's long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The test instance is created inside evbelix_check_actor1, so its allocation falls
            // between these two readings and is counted too.
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();

            return a2 - a1;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.DecAndGet_CAS t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.DecAndGet_CAS();
            // Visits slots 0 to size-1 in order; the actor2 thread walks the same slots, so both
            // actors act on every S and result.
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        /**
         * Drops the array references once the estimator has read the result; size is a primitive
         * and needs no clearing.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Mirror of the actor1 resource thread for actor2; both threads are handed the same ss and rs
     * arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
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

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.DecAndGet_CAS t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.DecAndGet_CAS();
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
     * Feeds config.adjustStrideCount with the cost of one trial of a given size: cnts[0]
     * accumulates allocated bytes and cnts[1] elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            // Time and allocation are read before the arrays are built, so the figures cover
            // setup, both actor threads and the recording of results.
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.DecAndGet_CAS t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.DecAndGet_CAS();
            // One fresh S and JJ_Result per slot; with size 0 the arrays are empty and both
            // threads do no actor calls.
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread a0, a1;

            a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            a0.start();
            a1.start();

            // If the join is interrupted, that thread's byte count is not added and purge is
            // skipped; the method still goes on to the next thread.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Results are recorded only after both join attempts, so each slot holds what both
            // actors wrote.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1L);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] now holds the two threads' own counts plus the delta read on this thread;
            // for example, threads reporting 800 and 900 bytes with a 3000-byte outer delta add
            // 4700.
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // The config calls the estimator with the sizes it chooses; every result the estimator
        // records goes into the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.DecAndGet_CAS test = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.DecAndGet_CAS();

        // Every slot gets its own S and JJ_Result; with strideSize 100 and strideCount 10 the
        // arrays have 1000 slots, walked as 10 strides per pass.
        int len = config.strideSize * config.strideCount;

        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c ++) {
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // Two parties, one per actor. The first argument is false here and control.stopping in
        // later replacements, so the stop request made below reaches workers only through a
        // WorkerSync created after it.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start so a stop flag left over from an earlier run cannot end
        // this one after its first pass.
        control.stopping = false;

        // Binding the calling thread is optional; any exception just leaves it unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing: no affinity
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
                
        // Both workers share the same arrays and test instance; list order matches the actor index
        // 0 and 1 used for halves and affinity.
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With time 0 or less the stop flag is raised at once, and workers finish after the pass
        // whose WorkerSync picks it up.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers never read this field directly; it is copied into the next WorkerSync built
        // between passes.
        control.stopping = true;

        // The threads are returned while they may still be running.
        return threads;
    }

    /**
     * Last-pass consumer: records each result in this worker's half once, without resetting it.
     * Half 0 covers [0, len/2) and half 1 covers [len/2, len); with len 5 that is slots 0-1 and
     * 2-4, so the halves never overlap and together cover every slot.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.DecAndGet_CAS test, int len, int a) {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        int left = (a) * len / 2;
        int right = (a + 1) * len / 2;

        for (int c = left; c < right; c++) {
            r = lr[c];
            s = ls[c];
                        
            cnt.record(r, 1L);
        }
    }

    /**
     * Between-pass consumer for the same half: records each result, then gives the slot a fresh S
     * and zeroes r1 and r2 so the next pass starts from new state.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.DecAndGet_CAS test, int len, int a) {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        int left = (a) * len / 2;
        int right = (a + 1) * len / 2;

        for (int c = left; c < right; c++) {
            r = lr[c];
            s = ls[c];
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S();

            // Recording comes before r1 and r2 are cleared, so the counted outcome is the one this
            // pass produced.
            cnt.record(r, 1L);

            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Worker for actor1, index 0: runs actor1 over all slots each pass, consumes the first half,
     * and returns its Counter when a pass ends with stopping set.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {

        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.DecAndGet_CAS test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.DecAndGet_CAS test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
            // Recomputed from config; it matches the array length built in internalRun as long as
            // the config is not changed while the run is in progress.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            WorkerSync sync;

            int start, end, check;

            Counter<JJ_Result> counter = new Counter<JJ_Result>();

            if (config.localAffinity) {
                // Pins this worker to the first entry of the affinity map; the actor2 worker uses
                // the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Reading the volatile field once per pass keeps the checkpoints and the stopping
                // test on the same WorkerSync even if another worker replaces it.
                sync = workerSync;

                check = 0;
                for (start = 0; start < len; start += stride) {
                    end = start + stride;
                    evbelix_stride_actor1(start, end);
                    // The checkpoint target grows by 2 per stride, one per party: after the third
                    // stride both workers wait for 6, so neither starts the fourth stride until
                    // the other has finished the third.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // stopping belongs to this pass's WorkerSync, so both workers test the same value
                // and take the same branch.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // The winner of tryStartUpdate publishes the next WorkerSync with whatever
                // control.stopping holds at that moment; both workers then call postUpdate on the
                // old one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }


        private void evbelix_stride_actor1(int start, int end) {
            // Copies the fields into locals once per stride so the element loop does not reread
            // them.
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.DecAndGet_CAS lt = test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s =
                        ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                // actor1 and actor2 act on the same slot c from their own threads; the checkpoint
                // after each stride limits how far apart they can drift.
                lt.actor1(s, r);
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
     * Worker for actor2, index 1: same loop as the actor1 worker, but it binds to the second
     * affinity entry and consumes the second half.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {

        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.DecAndGet_CAS test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.DecAndGet_CAS test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            WorkerSync sync;

            int start, end, check;

            Counter<JJ_Result> counter = new Counter<JJ_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                sync = workerSync;

                check = 0;
                for (start = 0; start < len; start += stride) {
                    end = start + stride;
                    evbelix_stride_actor2(start, end);
                    check += 2;
                    // Same target sequence as the actor1 worker, 2, 4, 6 and so on, so the two
                    // loops stay in step stride by stride.
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Index 1 selects the upper half, so together with the actor1 worker every
                    // slot is recorded exactly once on the last pass.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    // Only the winning worker writes the field; the other keeps its local
                    // reference until its next pass reads the new one.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }


        private void evbelix_stride_actor2(int start, int end) {
            // Locals taken once per stride, as in the actor1 worker.
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.DecAndGet_CAS lt = test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S s =
                        ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor2(s, r);
            }

        }

        @Override
        public void purge() {
            // Same release as the actor1 worker's purge, so the shared arrays stay reachable only
            // through the other worker and the caller.
            ss = null;
            rs = null;
            test = null;
        }
    }



}
