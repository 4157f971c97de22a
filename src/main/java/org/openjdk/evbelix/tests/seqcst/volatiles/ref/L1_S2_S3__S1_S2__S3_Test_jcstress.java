/*
 * Runs the three actors and the arbiter of L1_S2_S3__S1_S2__S3_Test concurrently and counts the
 * outcomes. sanityCheck runs each actor once on its own thread and rethrows any failure, then
 * gives config an estimator that runs batches of fresh states. internalRun allocates
 * strideSize*strideCount slots and starts one CounterThread per actor. Each thread sweeps every
 * slot stride by stride, waiting at WorkerSync checkpoints. After each pass it arbitrates, records
 * and resets its own third of the slots, until a stop request from the main thread reaches it
 * through a new WorkerSync.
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
 * -- This class is automatically generated. --
 * Original source: org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_S3__S1_S2__S3_Test
 */
public final class L1_S2_S3__S1_S2__S3_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Each worker reads this into a local once per pass. The worker whose tryStartUpdate succeeds
     * replaces it with a sync built from control.stopping, which is the only way a stop request
     * reaches the loops.
     */
    volatile WorkerSync workerSync;
    
    public L1_S2_S3__S1_S2__S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared state s with result r. purge drops the references after the
     * caller has joined the thread and checked throwable().
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_S3__S1_S2__S3_Test t;
        L1_S2_S3__S1_S2__S3_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_S3__S1_S2__S3_Test t, L1_S2_S3__S1_S2__S3_Test s, LLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same single-call wrapper for actor2, which takes no result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_S3__S1_S2__S3_Test t;
        L1_S2_S3__S1_S2__S3_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_S3__S1_S2__S3_Test t, L1_S2_S3__S1_S2__S3_Test s, LLLL_Result r) {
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
     * Same single-call wrapper for actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_S3__S1_S2__S3_Test t;
        L1_S2_S3__S1_S2__S3_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_S3__S1_S2__S3_Test t, L1_S2_S3__S1_S2__S3_Test s, LLLL_Result r) {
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
     * Runs each actor exactly once, concurrently, on one fresh state and result. It rethrows any
     * actor's throwable to the caller, and only when none fails does it arbitrate and record one
     * outcome.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
            L1_S2_S3__S1_S2__S3_Test t_evbelix_local = new L1_S2_S3__S1_S2__S3_Test();
            LLLL_Result r_evbelix_local = new LLLL_Result();
            VoidThread a_1_evbelix_local = new EvbelixThread_APICheck_actor1(null, t_evbelix_local, r_evbelix_local);
            VoidThread a_2_evbelix_local = new EvbelixThread_APICheck_actor2(null, t_evbelix_local, r_evbelix_local);
            VoidThread a_3_evbelix_local = new EvbelixThread_APICheck_actor3(null, t_evbelix_local, r_evbelix_local);
            a_1_evbelix_local.start();
            a_2_evbelix_local.start();
            a_3_evbelix_local.start();
            // Threads are joined in actor order. If actor1 threw, its throwable is rethrown here,
            // and actor2 and actor3 are neither joined nor purged by this method.
            a_1_evbelix_local.join(); if (a_1_evbelix_local.throwable() != null) throw a_1_evbelix_local.throwable(); a_1_evbelix_local.purge();
            a_2_evbelix_local.join(); if (a_2_evbelix_local.throwable() != null) throw a_2_evbelix_local.throwable(); a_2_evbelix_local.purge();
            a_3_evbelix_local.join(); if (a_3_evbelix_local.throwable() != null) throw a_3_evbelix_local.throwable(); a_3_evbelix_local.purge();
            // The arbiter runs only after all three joins, so the happens-before edge of
            // Thread.join makes every actor's writes visible to it.
            t_evbelix_local.arbiter(r_evbelix_local);
            counter.record(r_evbelix_local, 1);
        
    }

    /**
     * Calls actor1 on slots 0 through size-1 in order, with no checkpoints. Its long result is the
     * change in AllocProfileSupport's byte count across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_S3__S1_S2__S3_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_S3__S1_S2__S3_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long __evbelix_memory = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - __evbelix_memory;
        }
        /**
         * No stride barrier is used here, unlike the main run, so the three estimator threads may
         * reach the same slot in any order.
         */
        private void evbelix_check_actor1(L1_S2_S3__S1_S2__S3_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_S3__S1_S2__S3_Test s = ss[c];
                LLLL_Result r = rs[c];

                s.actor1(r);

            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * actor2 takes no result, so its loop indexes only ss.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_S3__S1_S2__S3_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_S3__S1_S2__S3_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long __evbelix_memory = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - __evbelix_memory;
        }
        private void evbelix_check_actor2(L1_S2_S3__S1_S2__S3_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_S3__S1_S2__S3_Test s = ss[c];

                s.actor2();

            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Built the same way as the actor2 estimator thread, calling actor3 instead.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_S3__S1_S2__S3_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_S3__S1_S2__S3_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long __evbelix_memory = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - __evbelix_memory;
        }
        private void evbelix_check_actor3(L1_S2_S3__S1_S2__S3_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_S3__S1_S2__S3_Test s = ss[c];

                s.actor3();

            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Each runWith call is one estimation batch of length fresh slots. All three actors run over
     * the slots on separate threads, then every slot is arbitrated and recorded into the shared
     * counter. Bytes are added to results[0] and elapsed nanoseconds to results[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        /**
         * Same counter the API check records into, so batch outcomes accumulate alongside that
         * single record.
         */
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int length, long[] results) {
            // Both baselines are taken before the arrays are allocated, so slot allocation and
            // thread setup count toward the totals added at the end.
            long __evbelix_time = System.nanoTime();
            long __evbelix_memory = AllocProfileSupport.getAllocatedBytes();

            L1_S2_S3__S1_S2__S3_Test[] __evbelix_ss = new L1_S2_S3__S1_S2__S3_Test[length];
            LLLL_Result[] __evbelix_rs = new LLLL_Result[length];

            for (int c = 0; c < length; c++) {
                L1_S2_S3__S1_S2__S3_Test ss = new L1_S2_S3__S1_S2__S3_Test();
                LLLL_Result rs = new LLLL_Result();
                __evbelix_ss[c] = ss;
                __evbelix_rs[c] = rs;
            }

            LongThread a_1_evbelix_estimate = new EvbelixThread_ResourceCheck_actor1(__evbelix_ss, __evbelix_rs, length);
            LongThread a_2_evbelix_estimate = new EvbelixThread_ResourceCheck_actor2(__evbelix_ss, __evbelix_rs, length);
            LongThread a_3_evbelix_estimate = new EvbelixThread_ResourceCheck_actor3(__evbelix_ss, __evbelix_rs, length);
            a_1_evbelix_estimate.start();
            a_2_evbelix_estimate.start();
            a_3_evbelix_estimate.start();
            // Each worker's byte delta is added to results[0]. If a join is interrupted, that
            // worker's delta and purge are skipped, and the next worker is still joined.
            try { a_1_evbelix_estimate.join(); results[0] += a_1_evbelix_estimate.result(); a_1_evbelix_estimate.purge();} catch (InterruptedException e) {}
            try { a_2_evbelix_estimate.join(); results[0] += a_2_evbelix_estimate.result(); a_2_evbelix_estimate.purge();} catch (InterruptedException e) {}
            try { a_3_evbelix_estimate.join(); results[0] += a_3_evbelix_estimate.result(); a_3_evbelix_estimate.purge();} catch (InterruptedException e) {}

            // Arbitration starts only after every join, so each slot is read after all three
            // actors have run on it.
            for (int c = 0; c < length; c++) {
                L1_S2_S3__S1_S2__S3_Test s = __evbelix_ss[c];
                LLLL_Result r = __evbelix_rs[c];

                s.arbiter(r);
            }
            // Recording runs in a separate loop once every slot is arbitrated. Each slot adds one
            // outcome, so a batch of length 50 adds 50 records.
            for (int c = 0; c < length; c++) {
                counter.record(__evbelix_rs[c], 1);
            }

            long __evbelix_time_after = System.nanoTime();
            long __evbelix_memory_after = AllocProfileSupport.getAllocatedBytes();
            // The whole-call delta is added on top of the per-worker deltas summed above. The
            // elapsed time covers allocation, the three threads and arbitration.
            results[0] += __evbelix_memory_after - __evbelix_memory;
            results[1] += __evbelix_time_after - __evbelix_time;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        // Gives config an estimator tied to counter, so any runWith batches config makes record
        // their outcomes there.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Total slots per pass. For example, strideSize 100 and strideCount 4 give 400 slots,
        // which each worker sweeps in four strides of 100.
        int __evbelix_size = config.strideSize * config.strideCount;

        L1_S2_S3__S1_S2__S3_Test[] __evbelix_ss = new L1_S2_S3__S1_S2__S3_Test[__evbelix_size];
        LLLL_Result[] __evbelix_rs = new LLLL_Result[__evbelix_size];

        // Each slot gets its own state and result, shared by all three actors for that slot. The
        // arrays stay fixed for the whole run and are reset in place between passes.
        for (int c = 0; c < __evbelix_size; c++) {
            L1_S2_S3__S1_S2__S3_Test ss = new L1_S2_S3__S1_S2__S3_Test();
            LLLL_Result rs = new LLLL_Result();
            __evbelix_ss[c] = ss;
            __evbelix_rs[c] = rs;
        }

        // Created before any worker starts, so each worker's first read of workerSync sees it.
        // false means the first pass is not the last, and 3 is the number of workers.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;

        // With local affinity on, tryBind is attempted; an exception from it is dropped and the
        // run goes on.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        // One CounterThread per actor, all sharing the same ss and rs arrays, with t passed as
        // null.
        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(__evbelix_ss, __evbelix_rs, null));
        threads.add(new EvbelixThread_actor2(__evbelix_ss, __evbelix_rs, null));
        threads.add(new EvbelixThread_actor3(__evbelix_ss, __evbelix_rs, null));

        for (CounterThread<LLLL_Result> thread : threads) {
            thread.start();
        }

        // A non-positive config.time skips the sleep, and an interrupt cuts it short; either way
        // control moves straight to the stop request.
        if(config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { /* continue */ }
        }

        // Workers see the flag only when one of them builds the next WorkerSync from it. The sync
        // in use when it flips was built while it was false, so at least one more full pass runs
        // before the loops break. The threads are returned still running.
        control.stopping = true;
        return threads;
    }

    /**
     * Splits the slots into three contiguous thirds by actor index. With count 10, actor 0 takes
     * 0..2, actor 1 takes 3..5 and actor 2 takes 6..9, since 10/3=3, 20/3=6 and 30/3=10. After its
     * last pass, each worker arbitrates and records its own third once, without resetting.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_S2_S3__S1_S2__S3_Test[] ss, LLLL_Result[] rs, L1_S2_S3__S1_S2__S3_Test t, int count, int actor) {
        int stride_begin = actor * count / 3;
        int stride_end = (actor + 1) * count / 3;
        for (int c = stride_begin; c < stride_end; c++) {
            LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Uses the same thirds as evbelix_ni_consume_final, but resets each slot after recording it.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_S2_S3__S1_S2__S3_Test[] ss, LLLL_Result[] rs, L1_S2_S3__S1_S2__S3_Test t, int count, int actor) {
        int stride_begin = actor * count / 3;
        int stride_end = (actor + 1) * count / 3;
        for (int c = stride_begin; c < stride_end; c++) {
            LLLL_Result r = rs[c];
            L1_S2_S3__S1_S2__S3_Test s = ss[c];
            s.arbiter(r);
            // Nulling the state after record keeps the counted outcome from this pass and restores
            // the all-null start. Without it, x1 would stay "2" and r1 = null could never be seen
            // again.
            s.x1 = null;
            s.x2 = null;
            s.x3 = null;
            counter.record(r, 1);
            // The result fields are cleared too, so a stale value can't carry into the next pass's
            // record.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * An inner class, so it reads the enclosing runner's config, control and workerSync. It binds
     * to localAffinityMap[0], calls actor1 and consumes slice 0 of every pass.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {

        L1_S2_S3__S1_S2__S3_Test[] ss;
        LLLL_Result[] rs;
        L1_S2_S3__S1_S2__S3_Test t;

        public EvbelixThread_actor1(L1_S2_S3__S1_S2__S3_Test[] ss, LLLL_Result[] rs, L1_S2_S3__S1_S2__S3_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over full passes until one runs under a stopping WorkerSync. Outcomes from this
         * worker's third go into a private counter, which becomes the thread's result.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int __evbelix_size = config.strideSize * config.strideCount;
            int __evbelix_stride = config.strideSize;
            Counter<LLLL_Result> __evbelix_counter = new Counter();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass, so a replacement published by another worker is picked up
                // only at the start of the next pass.
                WorkerSync current = workerSync;

                // checkpoint grows by 3 per stride, matching the 3 workers given to WorkerSync.
                // With strideCount 4, the targets are 3, 6, 9 and 12.
                int checkpoint = 0;
                for (int stride_begin = 0; stride_begin < __evbelix_size; stride_begin += __evbelix_stride) {
                    evbelix_stride_actor1(stride_begin, stride_begin + __evbelix_stride);
                    checkpoint += 3;
                    current.awaitCheckpoint(checkpoint);
                }

                // Checked only after all strides, so the last round is consumed by
                // evbelix_ni_consume_final instead of being reset.
                if (current.stopping) {
                    break;
                }

                // This worker arbitrates, records and resets its first third before taking part in
                // the sync update.
                evbelix_consume_reinit(__evbelix_counter, ss, rs, t, __evbelix_size, 0);

                // Only the worker whose tryStartUpdate returns true builds the next WorkerSync,
                // copying control.stopping at that moment. Every worker, winner or not, then calls
                // postUpdate on the same current instance.
                if (current.tryStartUpdate()) {
                    // Pick up new control contents, update sync.
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                current.postUpdate();
            }

            // Reached only after a stopping pass, whose outcomes are recorded here without reset.
            evbelix_ni_consume_final(__evbelix_counter, ss, rs, t, __evbelix_size, 0);
            return __evbelix_counter;
        }

        /**
         * Runs actor1 on each slot in [stride_begin, stride_end), writing r1 of that slot's
         * result. ss and rs are read into locals once per stride.
         */
        private void evbelix_stride_actor1(int stride_begin, int stride_end) {
            L1_S2_S3__S1_S2__S3_Test[] __evbelix_ss = ss;
            LLLL_Result[] __evbelix_rs = rs;

            for (int c = stride_begin; c < stride_end; c++) {
                L1_S2_S3__S1_S2__S3_Test s = __evbelix_ss[c];
                LLLL_Result r = __evbelix_rs[c];

                int barrier_trapped = r.evbelix_trap;
                s.actor1(r);

            }

        }                

        /**
         * Clears the arrays and t once the thread has finished.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

    /**
     * Same flow as the actor1 worker, except it binds to localAffinityMap[1], calls actor2 and
     * consumes slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {

        L1_S2_S3__S1_S2__S3_Test[] ss;
        LLLL_Result[] rs;
        L1_S2_S3__S1_S2__S3_Test t;

        public EvbelixThread_actor2(L1_S2_S3__S1_S2__S3_Test[] ss, LLLL_Result[] rs, L1_S2_S3__S1_S2__S3_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int __evbelix_size = config.strideSize * config.strideCount;
            int __evbelix_stride = config.strideSize;
            Counter<LLLL_Result> __evbelix_counter = new Counter();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync current = workerSync;

                int checkpoint = 0;
                for (int stride_begin = 0; stride_begin < __evbelix_size; stride_begin += __evbelix_stride) {
                    evbelix_stride_actor2(stride_begin, stride_begin + __evbelix_stride);
                    checkpoint += 3;
                    current.awaitCheckpoint(checkpoint);
                }

                if (current.stopping) {
                    break;
                }

                // Slice 1 is the middle third of the slots.
                evbelix_consume_reinit(__evbelix_counter, ss, rs, t, __evbelix_size, 1);

                if (current.tryStartUpdate()) {
                    // Pick up new control contents, update sync.
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                current.postUpdate();
            }

            evbelix_ni_consume_final(__evbelix_counter, ss, rs, t, __evbelix_size, 1);
            return __evbelix_counter;
        }

        /**
         * actor2 writes x1 and x2 and takes no result, so only ss is read per slot.
         */
        private void evbelix_stride_actor2(int stride_begin, int stride_end) {
            L1_S2_S3__S1_S2__S3_Test[] __evbelix_ss = ss;
            LLLL_Result[] __evbelix_rs = rs;

            for (int c = stride_begin; c < stride_end; c++) {
                L1_S2_S3__S1_S2__S3_Test s = __evbelix_ss[c];

                s.actor2();

            }

        }                

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

    /**
     * Same flow again, binding to localAffinityMap[2], calling actor3 and consuming slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {

        L1_S2_S3__S1_S2__S3_Test[] ss;
        LLLL_Result[] rs;
        L1_S2_S3__S1_S2__S3_Test t;

        public EvbelixThread_actor3(L1_S2_S3__S1_S2__S3_Test[] ss, LLLL_Result[] rs, L1_S2_S3__S1_S2__S3_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int __evbelix_size = config.strideSize * config.strideCount;
            int __evbelix_stride = config.strideSize;
            Counter<LLLL_Result> __evbelix_counter = new Counter();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync current = workerSync;

                int checkpoint = 0;
                for (int stride_begin = 0; stride_begin < __evbelix_size; stride_begin += __evbelix_stride) {
                    evbelix_stride_actor3(stride_begin, stride_begin + __evbelix_stride);
                    checkpoint += 3;
                    current.awaitCheckpoint(checkpoint);
                }

                if (current.stopping) {
                    break;
                }

                // Slice 2 ends at count itself, because 3*count/3 equals count, so no slot is left
                // out.
                evbelix_consume_reinit(__evbelix_counter, ss, rs, t, __evbelix_size, 2);

                if (current.tryStartUpdate()) {
                    // Pick up new control contents, update sync.
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                current.postUpdate();
            }

            evbelix_ni_consume_final(__evbelix_counter, ss, rs, t, __evbelix_size, 2);
            return __evbelix_counter;
        }

        /**
         * actor3 writes only x3, so only ss is read per slot.
         */
        private void evbelix_stride_actor3(int stride_begin, int stride_end) {
            L1_S2_S3__S1_S2__S3_Test[] __evbelix_ss = ss;
            LLLL_Result[] __evbelix_rs = rs;

            for (int c = stride_begin; c < stride_end; c++) {
                L1_S2_S3__S1_S2__S3_Test s = __evbelix_ss[c];

                s.actor3();

            }

        }                

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

}
