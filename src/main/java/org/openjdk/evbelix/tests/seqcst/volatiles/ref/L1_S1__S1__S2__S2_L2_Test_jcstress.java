/*
 * Runs four actor methods of L1_S1__S1__S2__S2_L2_Test concurrently on many instances and counts
 * each LLLL_Result outcome after arbiter has run on it. sanityCheck first runs every actor once on
 * one instance, then runs a sizing pass through TestResourceEstimator that
 * config.adjustStrideCount may call. internalRun then allocates strideSize * strideCount
 * instance/result pairs and starts four CounterThreads that sweep them stride by stride. Each
 * sweep is followed by a consume step that arbitrates and records one quarter of the pairs, until
 * a stop flag reaches the workers through a replaced WorkerSync. The workerSync field and the
 * ss/rs arrays are shared by all four workers.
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
 * The type argument fixes LLLL_Result as the outcome every Counter here records; config and
 * control are inherited from Runner, since this class does not declare them.
 */
public final class L1_S1__S1__S2__S2_L2_Test_jcstress extends Runner<LLLL_Result> {
    /**
     * Shared by the four worker threads: each reads it at the start of a round, and one of them
     * may replace it at the end. Being volatile makes the replacement visible to the other workers
     * when they next read it.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S1__S2__S2_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 to actor4 once, each on its own thread, against one shared instance and one
     * shared result, then arbitrates and records that single outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> __evbelix_counter) throws Throwable {
        final L1_S1__S1__S2__S2_L2_Test __evbelix_t;
        final LLLL_Result __evbelix_r;

        __evbelix_t =
                new L1_S1__S1__S2__S2_L2_Test();
        __evbelix_r =
                new LLLL_Result();

        // The first constructor argument is passed as null in all four; only the second argument,
        // the shared instance, is used by internalRun.
        VoidThread t;
        t = new EvbelixThread_APICheck_actor1(null, __evbelix_t, __evbelix_r);
        VoidThread t2;
        t2 = new EvbelixThread_APICheck_actor2(null, __evbelix_t, __evbelix_r);
        VoidThread t3;
        t3 = new EvbelixThread_APICheck_actor3(null, __evbelix_t, __evbelix_r);
        VoidThread t4;
        t4 = new EvbelixThread_APICheck_actor4(null, __evbelix_t, __evbelix_r);

        t.start();
        t2.start();
        t3.start();
        t4.start();

        // Threads are joined in actor order, and a throwable is rethrown as soon as one is found,
        // so any thread not yet joined at that point is never joined.
        t.join();
        if (t.throwable() != null) {
            throw t.throwable();
        }
        t.purge();

        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();

        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();

        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();

        // The arbiter runs only after all four joins have returned, so it sees everything the
        // actors wrote to the instance and the result.
        __evbelix_t.arbiter(__evbelix_r);
        __evbelix_counter.record(__evbelix_r, 1);
    }


    /**
     * Static helper thread for the one-shot check: it runs actor1 with the shared result and keeps
     * no reference to the enclosing runner.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__S1__S2__S2_L2_Test __evbelix_t1;
        L1_S1__S1__S2__S2_L2_Test __evbelix_t;
        LLLL_Result __evbelix_r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1__S2__S2_L2_Test __evbelix_t1, L1_S1__S1__S2__S2_L2_Test __evbelix_t, LLLL_Result __evbelix_r) {
            super("EvbelixThread_APICheck_actor1");
            this.__evbelix_t1 = __evbelix_t1;
            this.__evbelix_t = __evbelix_t;
            this.__evbelix_r = __evbelix_r;
        }

        @Override
        public void internalRun() {
            __evbelix_t.actor1(__evbelix_r);
        }

        @Override
        public void purge() {
            __evbelix_t1 = null;
            __evbelix_t = null;
            __evbelix_r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but actor2 takes no result, so the result reference
     * is held only to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__S1__S2__S2_L2_Test __evbelix_t1;
        L1_S1__S1__S2__S2_L2_Test __evbelix_t;
        LLLL_Result __evbelix_r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1__S2__S2_L2_Test __evbelix_t1, L1_S1__S1__S2__S2_L2_Test __evbelix_t, LLLL_Result __evbelix_r) {
            super("EvbelixThread_APICheck_actor2");
            this.__evbelix_t1 = __evbelix_t1;
            this.__evbelix_t = __evbelix_t;
            this.__evbelix_r = __evbelix_r;
        }

        @Override
        public void internalRun() {
            __evbelix_t.actor2();
        }

        @Override
        public void purge() {
            __evbelix_t1 = null;
            __evbelix_t = null;
            __evbelix_r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__S1__S2__S2_L2_Test __evbelix_t1;
        L1_S1__S1__S2__S2_L2_Test __evbelix_t;
        LLLL_Result __evbelix_r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1__S2__S2_L2_Test __evbelix_t1, L1_S1__S1__S2__S2_L2_Test __evbelix_t, LLLL_Result __evbelix_r) {
            super("EvbelixThread_APICheck_actor3");
            this.__evbelix_t1 = __evbelix_t1;
            this.__evbelix_t = __evbelix_t;
            this.__evbelix_r = __evbelix_r;
        }

        @Override
        public void internalRun() {
            __evbelix_t.actor3();
        }

        @Override
        public void purge() {
            __evbelix_t1 = null;
            __evbelix_t = null;
            __evbelix_r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__S1__S2__S2_L2_Test __evbelix_t1;
        L1_S1__S1__S2__S2_L2_Test __evbelix_t;
        LLLL_Result __evbelix_r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1__S2__S2_L2_Test __evbelix_t1, L1_S1__S1__S2__S2_L2_Test __evbelix_t, LLLL_Result __evbelix_r) {
            super("EvbelixThread_APICheck_actor4");
            this.__evbelix_t1 = __evbelix_t1;
            this.__evbelix_t = __evbelix_t;
            this.__evbelix_r = __evbelix_r;
        }

        @Override
        public void internalRun() {
            __evbelix_t.actor4(__evbelix_r);
        }

        @Override
        public void purge() {
            __evbelix_t1 = null;
            __evbelix_t = null;
            __evbelix_r = null;
        }
    }


    /**
     * The estimator wraps the caller's counter and is handed to config.adjustStrideCount, which
     * decides whether and with what sizes runWith is called.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> __evbelix_counter) throws Throwable {
        TestResourceEstimator __evbelix_estimator = new TestResourceEstimator(__evbelix_counter);
        config.adjustStrideCount(__evbelix_estimator);
    }


    /**
     * Sizing thread for actor1: it runs actor1 across a whole array of pairs in one pass, with no
     * strides and no WorkerSync, and returns a byte count.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__S1__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        private void evbelix_check_actor1(L1_S1__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            // Visits indexes 0 to size - 1 in order, passing each instance its matching result, so
            // ss and rs must both hold at least size entries.
            for (int __evbelix_index = 0; __evbelix_index < size; __evbelix_index++) {
                L1_S1__S1__S2__S2_L2_Test __evbelix_t =
                        ss[__evbelix_index];
                LLLL_Result __evbelix_r =
                        rs[__evbelix_index];
                __evbelix_t.actor1(__evbelix_r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S1__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        private void evbelix_check_actor2(L1_S1__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            // actor2 takes no result, so this loop reads only ss; rs is kept so that both arrays
            // are dropped in purge.
            for (int __evbelix_index = 0; __evbelix_index < size; __evbelix_index++) {
                L1_S1__S1__S2__S2_L2_Test __evbelix_t =
                        ss[__evbelix_index];
                __evbelix_t.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S1__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        private void evbelix_check_actor3(L1_S1__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            // Like actor2, actor3 takes no result and the loop reads only ss.
            for (int __evbelix_index = 0; __evbelix_index < size; __evbelix_index++) {
                L1_S1__S1__S2__S2_L2_Test __evbelix_t =
                        ss[__evbelix_index];
                __evbelix_t.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__S1__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        private void evbelix_check_actor4(L1_S1__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, int size) {
            // actor4 writes into the result, so like actor1 it reads the matching rs entry at each
            // index.
            for (int __evbelix_index = 0; __evbelix_index < size; __evbelix_index++) {
                L1_S1__S1__S2__S2_L2_Test __evbelix_t =
                        ss[__evbelix_index];
                LLLL_Result __evbelix_r =
                        rs[__evbelix_index];
                __evbelix_t.actor4(__evbelix_r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }


    /**
     * Measures the cost of one run of size pairs and adds it to the caller's consumed array: index
     * 0 gets bytes, index 1 gets nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> cnt;

        public TestResourceEstimator(Counter<LLLL_Result> __evbelix_counter) {
            this.cnt = __evbelix_counter;
        }

        @Override
        public void runWith(int size, long[] consumed) {
            long time1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();

            // Each index gets its own new instance and result, so the four sizing threads meet
            // only at matching indexes, as they do in the timed run.
            L1_S1__S1__S2__S2_L2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S1__S1__S2__S2_L2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            for (int __evbelix_index = 0; __evbelix_index < size; __evbelix_index++) {
                L1_S1__S1__S2__S2_L2_Test __evbelix_t =
                        new L1_S1__S1__S2__S2_L2_Test();
                LLLL_Result __evbelix_r =
                        new LLLL_Result();

                ss[__evbelix_index] = __evbelix_t;
                rs[__evbelix_index] = __evbelix_r;
            }

            // All four threads are built before any is started; they share ss and rs but each runs
            // only its own actor.
            LongThread
            t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread
            t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread
            t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread
            t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // Each thread's byte count is added to consumed[0] after its join; if a join is
            // interrupted, that thread's count is not added and its purge is skipped.
            try {
                t1.join();
                consumed[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // safe to ignore
            }
            try {
                t2.join();
                consumed[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // safe to ignore
            }
            try {
                t3.join();
                consumed[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // safe to ignore
            }
            try {
                t4.join();
                consumed[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // safe to ignore
            }

            // Arbitration waits until every join has returned, so each arbiter call sees all four
            // actors' effects on its pair.
            for (int __evbelix_index = 0; __evbelix_index < size; __evbelix_index++) {
                ss[__evbelix_index].arbiter(rs[__evbelix_index]);
            }

            // Every pair is recorded once into the shared counter, so a size of 1000 adds 1000
            // outcomes to the counts sanityCheck passed in.
            for (int __evbelix_index = 0; __evbelix_index < size; __evbelix_index++) {
                LLLL_Result __evbelix_r = rs[__evbelix_index];
                cnt.record(__evbelix_r, 1);
            }

            long time2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();

            // consumed[0] ends up holding each thread's own byte count plus the whole-run
            // difference a2 - a1, and consumed[1] the wall time of the whole method.
            consumed[0] += a2 - a1;
            consumed[1] += time2 - time1;
        }

    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        final L1_S1__S1__S2__S2_L2_Test[] ss;
        final LLLL_Result[] rs;
        // For example, a strideSize of 50 and a strideCount of 8 give 400 pairs; the product is
        // computed in int, so it must stay within int range.
        final int total = config.strideSize * config.strideCount;
        ss = new L1_S1__S1__S2__S2_L2_Test[total];
        rs = new LLLL_Result[total];
        for (int __evbelix_index = 0; __evbelix_index < total; __evbelix_index++) {
            L1_S1__S1__S2__S2_L2_Test __evbelix_t =
                    new L1_S1__S1__S2__S2_L2_Test();
            LLLL_Result __evbelix_r =
                    new LLLL_Result();

            ss[__evbelix_index] = __evbelix_t;
            rs[__evbelix_index] = __evbelix_r;
        }

        // The 4 here must match the number of workers and the step of 4 each worker adds to its
        // checkpoint per stride.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts, so the first WorkerSync that Stage 3 builds does not
        // pick up a stop left over from an earlier run.
        control.stopping = false;

        // The main thread's binding attempt may fail without effect; the workers bind separately
        // in their own iteration methods, where no exception is caught.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Something has gone wrong with affinity support, ignore
            }
        }

        // List order matches the thread ids 0 to 3 that each worker passes to the consume methods,
        // which decides the quarter of the arrays it records.
        ArrayList<CounterThread<LLLL_Result>> threads = new
                ArrayList<CounterThread<LLLL_Result>>(4);
        threads.add(
                new EvbelixThread_actor1(ss, rs, null)
        );
        threads.add(
                new EvbelixThread_actor2(ss, rs, null)
        );
        threads.add(
                new EvbelixThread_actor3(ss, rs, null)
        );
        threads.add(
                new EvbelixThread_actor4(ss, rs, null)
        );

        for (CounterThread t : threads) {
            t.start();
        }


        // With config.time of zero or less there is no sleep, and the stop flag is raised right
        // after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // safe to ignore, trying to stop
            }
        }
        // Workers do not read this flag directly; it reaches them only through the first
        // WorkerSync built in Stage 3 after this point.
        control.stopping = true;
        return threads;
    }

    /**
     * Inner rather than static, because the loop reads the outer workerSync, config and control
     * fields.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_S1__S1__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__S1__S2__S2_L2_Test __evbelix_t;

        public EvbelixThread_actor1(L1_S1__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, L1_S1__S1__S2__S2_L2_Test __evbelix_t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.__evbelix_t = __evbelix_t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            // For example, a stride size of 50 and a stride count of 8 give a total of 400; the
            // stride loop then uses bases 0, 50, ... 350, and the last bound equals the total
            // exactly.
            final int __evbelix_iteration_stride_size = config.strideSize;
            final int __evbelix_internal_total_size = __evbelix_iteration_stride_size * config.strideCount;
            Counter __evbelix_internal_cnt = new Counter();

            // Worker 0 takes entry 0 of the affinity map; the other workers take entries 1, 2 and
            // 3 in the same way.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Each pass is one round: sweep all strides under the round's WorkerSync, consume this
            // worker's quarter, then take part in the WorkerSync update. The loop ends only
            // through the stopping branch.
            while (true) {
                // Stage 0: pick up the current worker sync
                WorkerSync __evbelix_sync = workerSync;
                // Restarts from 0 each round because every round picks up a freshly built
                // WorkerSync.
                int __evbelix_sync_checkpoint = 0;

                // Stage 1: perform the stride code, while staying inside the time boundary
                for (int __evbelix_internal_base = 0; __evbelix_internal_base < __evbelix_internal_total_size; __evbelix_internal_base += __evbelix_iteration_stride_size) {
                    // The checkpoint rises by 4 each stride, so with strideCount 8 this worker
                    // passes 4, 8, ... 32 to awaitCheckpoint, matching the worker count of 4 given
                    // to WorkerSync.
                    __evbelix_sync_checkpoint += 4;
                    evbelix_stride_actor1(__evbelix_internal_base, __evbelix_internal_base + __evbelix_iteration_stride_size);
                    // Called after every stride, so all four workers move through the strides of a
                    // round in step with one WorkerSync.
                    __evbelix_sync.awaitCheckpoint(__evbelix_sync_checkpoint);
                }

                // Stage 2 [OPT]: Consume results and update the Work
                if (__evbelix_sync.stopping) {
                    // On the last round the pairs are arbitrated and recorded but not reset, since
                    // no further sweep follows before the counter is returned.
                    evbelix_ni_consume_final(__evbelix_internal_cnt, ss, rs, null, __evbelix_internal_total_size, 0);
                    return __evbelix_internal_cnt;
                }
                // Records this worker's quarter and resets its fields, so the next round's actors
                // start from null fields.
                evbelix_consume_reinit(__evbelix_internal_cnt, ss, rs, null, __evbelix_internal_total_size, 0);

                // Stage 3: Reset the workers, and maybe the coordinator
                if (__evbelix_sync.tryStartUpdate()) {
                    // Only when tryStartUpdate returns true does this thread build the next
                    // WorkerSync, copying the current control.stopping into it, so a stop raised
                    // during this round shows up in the next round's Stage 2.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, including the one that built the new WorkerSync, before
                // it loops back and reads workerSync again.
                __evbelix_sync.postUpdate();
            }

        }

        /**
         * The arrays are copied into locals first so the loop reads them directly instead of
         * through this thread's fields on every index.
         */
        private void evbelix_stride_actor1(int __evbelix_base_index, int __evbelix_bound_index) {
            L1_S1__S1__S2__S2_L2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int __evbelix_index = __evbelix_base_index; __evbelix_index < __evbelix_bound_index; __evbelix_index++) {
                L1_S1__S1__S2__S2_L2_Test __evbelix_t =
                        ss[__evbelix_index];
                LLLL_Result __evbelix_r =
                        rs[__evbelix_index];
                int r = __evbelix_r.evbelix_trap;
                __evbelix_t.actor1(__evbelix_r);
            }
        }

        /**
         * Clears the arrays once the thread has finished, so the thread object no longer keeps
         * every pair alive.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            __evbelix_t = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_S1__S1__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__S1__S2__S2_L2_Test __evbelix_t;

        public EvbelixThread_actor2(L1_S1__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, L1_S1__S1__S2__S2_L2_Test __evbelix_t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.__evbelix_t = __evbelix_t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1, with affinity map entry 1 and thread id 1 for the
         * consume step.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            final int __evbelix_iteration_stride_size = config.strideSize;
            final int __evbelix_internal_total_size = __evbelix_iteration_stride_size * config.strideCount;
            Counter __evbelix_internal_cnt = new Counter();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Stage 0: pick up the current worker sync
                WorkerSync __evbelix_sync = workerSync;
                int __evbelix_sync_checkpoint = 0;

                // Stage 1: perform the stride code, while staying inside the time boundary
                for (int __evbelix_internal_base = 0; __evbelix_internal_base < __evbelix_internal_total_size; __evbelix_internal_base += __evbelix_iteration_stride_size) {
                    __evbelix_sync_checkpoint += 4;
                    evbelix_stride_actor2(__evbelix_internal_base, __evbelix_internal_base + __evbelix_iteration_stride_size);
                    __evbelix_sync.awaitCheckpoint(__evbelix_sync_checkpoint);
                }

                // Stage 2 [OPT]: Consume results and update the Work
                if (__evbelix_sync.stopping) {
                    evbelix_ni_consume_final(__evbelix_internal_cnt, ss, rs, null, __evbelix_internal_total_size, 1);
                    return __evbelix_internal_cnt;
                }
                evbelix_consume_reinit(__evbelix_internal_cnt, ss, rs, null, __evbelix_internal_total_size, 1);

                // Stage 3: Reset the workers, and maybe the coordinator
                if (__evbelix_sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                __evbelix_sync.postUpdate();
            }

        }

        /**
         * actor2 takes no result, so this stride reads only ss.
         */
        private void evbelix_stride_actor2(int __evbelix_base_index, int __evbelix_bound_index) {
            L1_S1__S1__S2__S2_L2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int __evbelix_index = __evbelix_base_index; __evbelix_index < __evbelix_bound_index; __evbelix_index++) {
                L1_S1__S1__S2__S2_L2_Test __evbelix_t =
                        ss[__evbelix_index];
                __evbelix_t.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            __evbelix_t = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_S1__S1__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__S1__S2__S2_L2_Test __evbelix_t;

        public EvbelixThread_actor3(L1_S1__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, L1_S1__S1__S2__S2_L2_Test __evbelix_t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.__evbelix_t = __evbelix_t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as actor1, with affinity map entry 2 and thread id 2 for the
         * consume step.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            final int __evbelix_iteration_stride_size = config.strideSize;
            final int __evbelix_internal_total_size = __evbelix_iteration_stride_size * config.strideCount;
            Counter __evbelix_internal_cnt = new Counter();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                // Stage 0: pick up the current worker sync
                WorkerSync __evbelix_sync = workerSync;
                int __evbelix_sync_checkpoint = 0;

                // Stage 1: perform the stride code, while staying inside the time boundary
                for (int __evbelix_internal_base = 0; __evbelix_internal_base < __evbelix_internal_total_size; __evbelix_internal_base += __evbelix_iteration_stride_size) {
                    __evbelix_sync_checkpoint += 4;
                    evbelix_stride_actor3(__evbelix_internal_base, __evbelix_internal_base + __evbelix_iteration_stride_size);
                    __evbelix_sync.awaitCheckpoint(__evbelix_sync_checkpoint);
                }

                // Stage 2 [OPT]: Consume results and update the Work
                if (__evbelix_sync.stopping) {
                    evbelix_ni_consume_final(__evbelix_internal_cnt, ss, rs, null, __evbelix_internal_total_size, 2);
                    return __evbelix_internal_cnt;
                }
                evbelix_consume_reinit(__evbelix_internal_cnt, ss, rs, null, __evbelix_internal_total_size, 2);

                // Stage 3: Reset the workers, and maybe the coordinator
                if (__evbelix_sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                __evbelix_sync.postUpdate();
            }

        }

        /**
         * actor3 also takes no result, so this stride reads only ss.
         */
        private void evbelix_stride_actor3(int __evbelix_base_index, int __evbelix_bound_index) {
            L1_S1__S1__S2__S2_L2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int __evbelix_index = __evbelix_base_index; __evbelix_index < __evbelix_bound_index; __evbelix_index++) {
                L1_S1__S1__S2__S2_L2_Test __evbelix_t =
                        ss[__evbelix_index];
                __evbelix_t.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            __evbelix_t = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_S1__S1__S2__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__S1__S2__S2_L2_Test __evbelix_t;

        public EvbelixThread_actor4(L1_S1__S1__S2__S2_L2_Test[] ss, LLLL_Result[] rs, L1_S1__S1__S2__S2_L2_Test __evbelix_t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.__evbelix_t = __evbelix_t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as actor1, with affinity map entry 3 and thread id 3 for the
         * consume step.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            final int __evbelix_iteration_stride_size = config.strideSize;
            final int __evbelix_internal_total_size = __evbelix_iteration_stride_size * config.strideCount;
            Counter __evbelix_internal_cnt = new Counter();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                // Stage 0: pick up the current worker sync
                WorkerSync __evbelix_sync = workerSync;
                int __evbelix_sync_checkpoint = 0;

                // Stage 1: perform the stride code, while staying inside the time boundary
                for (int __evbelix_internal_base = 0; __evbelix_internal_base < __evbelix_internal_total_size; __evbelix_internal_base += __evbelix_iteration_stride_size) {
                    __evbelix_sync_checkpoint += 4;
                    evbelix_stride_actor4(__evbelix_internal_base, __evbelix_internal_base + __evbelix_iteration_stride_size);
                    __evbelix_sync.awaitCheckpoint(__evbelix_sync_checkpoint);
                }

                // Stage 2 [OPT]: Consume results and update the Work
                if (__evbelix_sync.stopping) {
                    evbelix_ni_consume_final(__evbelix_internal_cnt, ss, rs, null, __evbelix_internal_total_size, 3);
                    return __evbelix_internal_cnt;
                }
                evbelix_consume_reinit(__evbelix_internal_cnt, ss, rs, null, __evbelix_internal_total_size, 3);

                // Stage 3: Reset the workers, and maybe the coordinator
                if (__evbelix_sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                __evbelix_sync.postUpdate();
            }

        }

        /**
         * Like actor1's stride, it passes each instance its matching result because actor4 writes
         * into it.
         */
        private void evbelix_stride_actor4(int __evbelix_base_index, int __evbelix_bound_index) {
            L1_S1__S1__S2__S2_L2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int __evbelix_index = __evbelix_base_index; __evbelix_index < __evbelix_bound_index; __evbelix_index++) {
                L1_S1__S1__S2__S2_L2_Test __evbelix_t =
                        ss[__evbelix_index];
                LLLL_Result __evbelix_r =
                        rs[__evbelix_index];
                int r = __evbelix_r.evbelix_trap;
                __evbelix_t.actor4(__evbelix_r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            __evbelix_t = null;
        }
    }

    /**
     * Arbitrates and records one quarter of the pairs, chosen by thread id, with no reset, for the
     * round after which the worker returns.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> __evbelix_counter, L1_S1__S1__S2__S2_L2_Test[] __evbelix_ss, LLLL_Result[] __evbelix_rs, L1_S1__S1__S2__S2_L2_Test __evbelix_s, int __evbelix_total_size, int __evbelix_thread_id) {
        int tc = 4;
        // Integer division splits the range without gaps or overlaps: with a total of 10, ids 0 to
        // 3 get 0-2, 2-5, 5-7 and 7-10. The products are computed in int, so total_size * 4 must
        // fit in int.
        int start = (__evbelix_thread_id + 0) * __evbelix_total_size / tc;
        int end = (__evbelix_thread_id + 1) * __evbelix_total_size / tc;
        for (int __evbelix_index = start; __evbelix_index < end; __evbelix_index++) {
            LLLL_Result __evbelix_r = __evbelix_rs[__evbelix_index];
            L1_S1__S1__S2__S2_L2_Test __evbelix_t = __evbelix_ss[__evbelix_index];
            __evbelix_t.arbiter(__evbelix_r);
            __evbelix_counter.record(__evbelix_r, 1);
        }
    }

    /**
     * Same quarter split as the final consume, but after recording it returns each pair to null
     * fields so the next sweep starts again from that state.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> __evbelix_counter, L1_S1__S1__S2__S2_L2_Test[] __evbelix_ss, LLLL_Result[] __evbelix_rs, L1_S1__S1__S2__S2_L2_Test __evbelix_s, int __evbelix_total_size, int __evbelix_thread_id) {
        int tc = 4;
        int start = (__evbelix_thread_id + 0) * __evbelix_total_size / tc;
        int end = (__evbelix_thread_id + 1) * __evbelix_total_size / tc;
        for (int __evbelix_index = start; __evbelix_index < end; __evbelix_index++) {
            LLLL_Result __evbelix_r = __evbelix_rs[__evbelix_index];
            L1_S1__S1__S2__S2_L2_Test __evbelix_t = __evbelix_ss[__evbelix_index];
            // The arbiter runs before x1 and x2 are cleared, so it sees the values the actors left
            // in the instance.
            __evbelix_t.arbiter(__evbelix_r);
            __evbelix_t.x1 = null;
            __evbelix_t.x2 = null;
            // Recording comes before r1 to r4 are cleared, so the recorded outcome holds the
            // values the actors wrote.
            __evbelix_counter.record(__evbelix_r, 1);
            __evbelix_r.r1 = null;
            __evbelix_r.r2 = null;
            __evbelix_r.r3 = null;
            __evbelix_r.r4 = null;
        }
    }

}
