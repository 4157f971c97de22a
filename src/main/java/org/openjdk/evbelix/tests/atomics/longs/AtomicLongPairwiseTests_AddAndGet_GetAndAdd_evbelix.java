/*
 * Runs a two-actor concurrency test on AtomicLongPairwiseTests.AddAndGet_GetAndAdd. In each
 * iteration, actor1 and actor2 work on the same S instance and write into one shared JJ_Result,
 * and each observed result is tallied in a Counter. sanityCheck first runs both actors once on a
 * single state. It then hands a TestResourceEstimator to the config so the stride count can be
 * adjusted from measured allocation and time. internalRun fills arrays of states and results,
 * starts one CounterThread per actor and asks them to stop after config.time milliseconds through
 * control.stopping. Both threads walk the arrays stride by stride, meet at WorkerSync checkpoints,
 * and between rounds each one consumes and resets its own half of the arrays.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.util.Counter;

public final class AtomicLongPairwiseTests_AddAndGet_GetAndAdd_evbelix extends org.openjdk.evbelix.infra.runners.Runner<JJ_Result> {

    /**
     * Barrier for the current round, shared by both actor threads. It is volatile because one
     * actor replaces it between rounds, and the other must see the new instance when it re-reads
     * the field at the top of its loop.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public AtomicLongPairwiseTests_AddAndGet_GetAndAdd_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check runs before the resource check, so a failing actor is reported before any
        // stride sizing is measured.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Carries the shared test, state and result into a thread for the one-shot API check. purge
     * drops these references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        AtomicLongPairwiseTests.AddAndGet_GetAndAdd t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.AddAndGet_GetAndAdd t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        AtomicLongPairwiseTests.AddAndGet_GetAndAdd t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.AddAndGet_GetAndAdd t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
     * Runs both actors concurrently against one S and one JJ_Result, rethrows any throwable
     * captured in an actor thread, and records the single resulting pair once.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongPairwiseTests.S ls = new AtomicLongPairwiseTests.S();
        JJ_Result lr = new JJ_Result();
        AtomicLongPairwiseTests.AddAndGet_GetAndAdd lt = new AtomicLongPairwiseTests.AddAndGet_GetAndAdd();
        org.openjdk.evbelix.infra.runners.VoidThread ta0 = new EvbelixThread_APICheck_actor1(lt, ls, lr);
        org.openjdk.evbelix.infra.runners.VoidThread ta1 = new EvbelixThread_APICheck_actor2(lt, ls, lr);

        ta0.start();
        ta1.start();

        ta0.join();
        // The throwable is read only after join, so it reflects the finished actor and reaches the
        // caller of sanityCheck.
        if (ta0.throwable() != null) {
            throw ta0.throwable();
        }
        ta0.purge();

        ta1.join();
        if (ta1.throwable() != null) {
            throw ta1.throwable();
        }
        ta1.purge();

        counter.record(lr, 1);
    }

    /**
     * Runs actor1 over every element and returns the difference in bytes reported by
     * AllocProfileSupport before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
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

            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // runWith adds this into cnts[0]; for example, readings of 1000 and 1800 contribute
            // 800.
            return a2 - a1;
        }

        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Each resource thread builds its own test instance, while both threads share the ss
            // and rs arrays element by element.
            AtomicLongPairwiseTests.AddAndGet_GetAndAdd lt = new AtomicLongPairwiseTests.AddAndGet_GetAndAdd();
            for (int c = 0; c < size; c++) {
                lt.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread, calling actor2 on the same arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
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

            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            return a2 - a1;
        }

        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.AddAndGet_GetAndAdd lt = new AtomicLongPairwiseTests.AddAndGet_GetAndAdd();
            for (int c = 0; c < size; c++) {
                lt.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }


    /**
     * Measures the cost of one run of the given size for config.adjustStrideCount: bytes go into
     * cnts[0] and nanoseconds into cnts[1].
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            // Both readings are taken before the arrays are built, so allocating the states and
            // results counts toward the totals.
            long time1 = System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongPairwiseTests.AddAndGet_GetAndAdd lt = new AtomicLongPairwiseTests.AddAndGet_GetAndAdd();

            for (int c = 0; c < size; c++) {
                AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            org.openjdk.evbelix.infra.runners.LongThread ta0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            org.openjdk.evbelix.infra.runners.LongThread ta1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            ta0.start();
            ta1.start();

            // An interrupted join skips that thread's byte count and purge, but the results
            // gathered so far are still recorded below.
            try {
            ta0.join();
            cnts[0] += ta0.result();
            ta0.purge();
            } catch (InterruptedException e) {
                // do nothing, report what we have
            }
            try {
            ta1.join();
            cnts[0] += ta1.result();
            ta1.purge();
            } catch (InterruptedException e) {
                // do nothing, report what we have
            }

            // Every element is recorded, so the counter also receives the outcomes produced during
            // sizing.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // cnts[0] sums the two actor threads' byte counts and the bytes seen by this thread.
            // cnts[1] is the elapsed time of the whole call.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
          }

        }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // The config calls back into runWith, possibly several times with different sizes, to
        // choose the stride count.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.AddAndGet_GetAndAdd test = new AtomicLongPairwiseTests.AddAndGet_GetAndAdd();
        // Total number of state/result slots; for example, strideSize 100 and strideCount 5 give
        // 500.
        int len = config.strideSize * config.strideCount;
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // Starts the first round with stopping false and two parties. Because of this, round one
        // always ends in a reset and a second round, so every run covers at least two full rounds.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start, because the replacement syncs copy control.stopping at
        // the moment they are built.
        control.stopping = false;

        if (config.localAffinity) {
            // Binding failures are ignored, and the test then runs unbound.
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // no can do
            }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (org.openjdk.evbelix.infra.runners.CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // With a non-positive time, stopping is set right after the threads start, and the actors
        // end after the round guarded by the next sync that is built.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        control.stopping = true;
        // The returned threads may still be running; each one ends by returning its Counter from
        // internalRun.
        return threads;
    }

    /**
     * Final pass for actor index a: records each result in its half without resetting anything.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.AddAndGet_GetAndAdd test, int len, int a) {
        // Halves come from integer division. For len 7, actor 0 takes [0,3) and actor 1 takes
        // [3,7), so every index is covered exactly once with no overlap.
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            cnt.record(r, 1L);
        }
    }

    /**
     * Between rounds, records each result in this actor's half, then gives that slot a fresh S and
     * zeroes r1 and r2 so the next round starts from a clean state.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.AddAndGet_GetAndAdd test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongPairwiseTests.S();
            cnt.record(r, 1L);
            
            // Zeroing comes after record, so the counted value is the one the round just produced.
            r.r1 = 0L;
            r.r2 = 0L;

        }
    }

    
    /**
     * Non-static so it can read the outer config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<JJ_Result> {

        AtomicLongPairwiseTests.S[] ls;
        JJ_Result[] lr;

        AtomicLongPairwiseTests.AddAndGet_GetAndAdd test;

        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.AddAndGet_GetAndAdd test) {
            super("EvbelixThread_actor1");
            this.ls = ls;
            this.lr = lr;

            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each loop pass is one round over all len slots. The loop returns only when the round's
         * sync was built with stopping true.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<JJ_Result>();

            if (config.localAffinity) {
                // actor1 uses slot 0 of the affinity map and actor2 uses slot 1.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Snapshot taken once per round, so every checkpoint and the stopping flag come
                // from the same instance even if the other actor publishes a replacement.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // Grows by 2 per stride, matching the two parties given to WorkerSync; with 5
                    // strides the checkpoints are 2, 4, 6, 8 and 10.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // stopping is fixed when the sync is constructed, so both actors reach the same
                // decision for this round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ls, lr, test, len, 0);
                    return counter;
                } else {
                    // Index 0 selects the lower half of the arrays; actor2 passes 1 for the upper
                    // half.
                    evbelix_consume_reinit(counter, ls, lr, test, len, 0);
                }

                // Only the thread that wins tryStartUpdate builds the next sync, which picks up
                // the current control.stopping. Both threads then call postUpdate before
                // re-reading workerSync.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

        }

        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongPairwiseTests.AddAndGet_GetAndAdd lt = test;
            AtomicLongPairwiseTests.S[] ls = this.ls;
            JJ_Result[] lr = this.lr;
            // Both actors visit the same index range in each stride, so slot c holds the shared S
            // they race on, and actor1 writes its part of r.
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                
                int trap_r = r.evbelix_trap;
                
                  lt.actor1(s, r);
                  
            }
        }

        @Override
        public void purge() {
              ls = null;
              lr = null;
              test = null;
        }

    }
    
    /**
     * Mirror of actor1's thread: it binds to localAffinityMap[1], calls actor2, and consumes the
     * upper half of the arrays.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<JJ_Result> {

        AtomicLongPairwiseTests.S[] ls;
        JJ_Result[] lr;

        AtomicLongPairwiseTests.AddAndGet_GetAndAdd test;

        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.AddAndGet_GetAndAdd test) {
            super("EvbelixThread_actor2");
            this.ls = ls;
            this.lr = lr;

            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<JJ_Result>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Same per-round snapshot as actor1, so both actors use matching checkpoint values
                // on the same sync.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Index 1 selects [len/2, len), the half actor1 never touches.
                    evbelix_ni_consume_final(counter, ls, lr, test, len, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ls, lr, test, len, 1);
                }

                // Either actor may win tryStartUpdate, so the replacement can come from this
                // thread or from actor1.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

        }

        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongPairwiseTests.AddAndGet_GetAndAdd lt = test;
            AtomicLongPairwiseTests.S[] ls = this.ls;
            JJ_Result[] lr = this.lr;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                
                int trap_r = r.evbelix_trap;
                
                  // Runs on the same slot actor1 is using in this stride, and writes actor2's part
                  // of r.
                  lt.actor2(s, r);
                  
            }
        }

        @Override
        public void purge() {
              ls = null;
              lr = null;
              test = null;
        }

    }
    
}
