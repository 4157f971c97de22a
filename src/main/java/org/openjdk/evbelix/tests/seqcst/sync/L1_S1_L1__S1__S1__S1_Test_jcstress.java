/*
 * Drives a four-actor concurrency test whose outcomes are three-int results. It first checks once
 * that the actors and arbiter run, then sizes the work with an allocation and time estimator, then
 * runs four worker threads over shared arrays of test instances. Each worker walks the whole array
 * in stride-sized blocks, calls its own actor on every slot, and waits at a WorkerSync checkpoint
 * after each block. After a full pass each worker gives its quarter of the slots to the arbiter,
 * records the outcomes in its own Counter, and resets the slots for reuse. The volatile workerSync
 * is replaced once per pass, and a replacement built after control.stopping is set carries that
 * flag, so workers reading it leave after their next pass.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * The type argument III_Result is the outcome holder passed to actor1 and the arbiter; its fields
 * r1, r2 and r3 are the ones reset between passes.
 */
public final class L1_S1_L1__S1__S1__S1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.III_Result> {

    /**
     * Each worker reads this at the top of every pass. It is volatile so that a replacement
     * written by a worker whose tryStartUpdate returned true is seen by the other workers on their
     * next read.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S1_L1__S1__S1__S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so a throwing actor or arbiter stops the run
     * before any sizing work is done. Both checks record into the same counter.
     */
    public void sanityCheck(Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs each actor once, each on its own thread, against one shared instance and one shared
     * result, so an exception from any actor surfaces here.
     */
    private void evbelix_sanityCheck_API(Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        L1_S1_L1__S1__S1__S1_Test s = new L1_S1_L1__S1__S1__S1_Test();
        org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins go in actor order, and the first stored throwable in that order is rethrown. If t1
        // failed, t2 to t4 are never joined or purged.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();    t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();    t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();    t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();    t4.purge();
        // The arbiter runs only after all four actors have been joined, and exactly one outcome is
        // recorded for the check.
        s.arbiter(r);
        counter.record(r, 1);
    }

    private void evbelix_sanityCheck_Resource(Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        // The estimator records every slot it runs into this same counter, so the sanity results
        // also hold those outcomes.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Builds one instance and one result per slot, starts the four workers, lets them run for
     * config.time milliseconds, then sets the stop flag. The returned threads may still be
     * finishing their last pass when this returns.
     */
    public ArrayList<CounterThread<org.openjdk.evbelix.infra.results.III_Result>> internalRun() {
        // The length is strideSize * strideCount. For example, 50 and 4 give 200 slots, and each
        // worker walks them as four blocks of 50.
        L1_S1_L1__S1__S1__S1_Test[] ss = new L1_S1_L1__S1__S1__S1_Test[config.strideSize * config.strideCount];
        org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[config.strideSize * config.strideCount];
        for (int i = 0; i < config.strideSize * config.strideCount; i++) {
            ss[i] = new L1_S1_L1__S1__S1__S1_Test();
            rs[i] = new org.openjdk.evbelix.infra.results.III_Result();
        }
        // The first sync is built with stopping false and with 4, the worker count, so every
        // worker completes at least one full pass.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because each later WorkerSync copies this flag when it
        // is built.
        control.stopping = false;
        // A binding failure is swallowed, and the run goes on without affinity.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }
        ArrayList<CounterThread<org.openjdk.evbelix.infra.results.III_Result>> list = new ArrayList<>(4);
        // Workers get the shared arrays and a null single instance. The consume methods receive
        // that null, but they work only through the arrays.
        list.add(new EvbelixThread_actor1(ss, rs,
            null));
        list.add(new EvbelixThread_actor2(ss, rs,
            null));
        list.add(new EvbelixThread_actor3(ss, rs,
            null));
        list.add(new EvbelixThread_actor4(ss, rs,
            null));
        for (CounterThread<org.openjdk.evbelix.infra.results.III_Result> t : list) {
            t.start();
        }
        // If config.time is zero or negative, the stop flag is set at once. An interrupt cuts the
        // sleep short in the same way. In both cases the workers still finish the pass on the sync
        // they already hold.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        // Only a WorkerSync built after this point carries stopping as true. The current pass
        // keeps running on the sync each worker already read.
        control.stopping = true;
        return list;
    }

    /**
     * Final consume, with no reset: slice nr of the array is judged by the arbiter and recorded.
     * Here stride is the whole array length. With 10 slots the four slices are [0,2), [2,5), [5,7)
     * and [7,10). Integer division splits the array with no gap or overlap, and the last bound
     * equals the length.
     */
    public static void evbelix_ni_consume_final(Counter<org.openjdk.evbelix.infra.results.III_Result> counter, L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S1_L1__S1__S1__S1_Test sTest, int stride, int nr) {
        for (int index = stride * nr / 4; index < stride * (nr + 1) / 4; index++) {
            org.openjdk.evbelix.infra.results.III_Result r = rs[index];
            ss[index].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same slice split as the final consume. After judging each slot it zeroes x1 on the
     * instance and r1 to r3 on the result, so the next pass starts from zero. The result fields
     * are cleared only after the call to counter.record.
     */
    public static void evbelix_consume_reinit(Counter<org.openjdk.evbelix.infra.results.III_Result> counter, L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S1_L1__S1__S1__S1_Test sTest, int stride, int nr) {
        for (int index = stride * nr / 4; index < stride * (nr + 1) / 4; index++) {
            org.openjdk.evbelix.infra.results.III_Result r = rs[index];
            L1_S1_L1__S1__S1__S1_Test s = ss[index];
            s.arbiter(r);
            s.x1 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Worker that drives actor1, the only actor that is handed the per-slot result object.
     */
    public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        L1_S1_L1__S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        L1_S1_L1__S1__S1__S1_Test s;

        public EvbelixThread_actor1(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S1_L1__S1__S1__S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Binds to affinity slot 0 if asked, then runs passes until a pass ends on a sync whose
         * stopping flag is set. The counter belongs to this thread alone and is returned when the
         * loop exits.
         */
        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Snapshot of the volatile field. The whole pass, its checkpoints and its stop
                // test use this one sync, even if another worker swaps workerSync during the pass.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int iters = 0;
                // With totalSize 200 and stride 50 this runs four blocks, and iters reaches 4, 8,
                // 12 and 16 at the checkpoints. The checkpoint is awaited after each block before
                // the next block starts.
                for (int l = 0; l < totalSize; l += stride) {
                    evbelix_stride_actor1(l, l + stride);
                    iters += 4;
                    sync.awaitCheckpoint(iters);
                }
                // When stopping, slice 0 is consumed without a reset, because no further pass
                // reuses it.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 0);
                    break;
                }
                // Slice 0 is judged, recorded and reset before the sync is swapped, so its slots
                // start clean on the next pass.
                evbelix_consume_reinit(counter, ss, rs, s, totalSize, 0);
                // A worker for which tryStartUpdate returns true publishes a fresh sync that
                // carries the current control.stopping. Every worker then calls postUpdate on the
                // old sync, whether or not it built the new one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor1 over slots [l, r), with the arrays held in locals for the loop.
         */
        private void evbelix_stride_actor1(int l, int r) {
            L1_S1_L1__S1__S1__S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int i = l; i < r; i++) {
                L1_S1_L1__S1__S1__S1_Test s = ss[i];
                org.openjdk.evbelix.infra.results.III_Result result = rs[i];
                int trap = result.evbelix_trap;
                s.actor1(result);
            }
        }

        /**
         * Drops the references to the shared arrays so they can be collected once this thread is
         * done.
         */
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor2. It follows the actor1 worker's flow but binds to affinity slot 1,
     * consumes slice 1, and calls actor2 without the result.
     */
    public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        L1_S1_L1__S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        L1_S1_L1__S1__S1__S1_Test s;

        public EvbelixThread_actor2(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S1_L1__S1__S1__S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // The same per-pass snapshot as in the actor1 worker, so this worker's checkpoints
                // stay on one sync for the whole pass.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int iters = 0;
                for (int l = 0; l < totalSize; l += stride) {
                    evbelix_stride_actor2(l, l + stride);
                    iters += 4;
                    sync.awaitCheckpoint(iters);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, s, totalSize, 1);
                // The same swap as in the other workers: whichever worker has tryStartUpdate
                // return true publishes the next sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor2 on each slot in [l, r). The result array is loaded but not passed to this
         * actor.
         */
        private void evbelix_stride_actor2(int l, int r) {
            L1_S1_L1__S1__S1__S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int i = l; i < r; i++) {
                L1_S1_L1__S1__S1__S1_Test s = ss[i];
                s.actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor3. It uses affinity slot 3 of 4, that is index 2, consumes slice 2, and
     * calls actor3 without the result.
     */
    public class EvbelixThread_actor3 extends CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        L1_S1_L1__S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        L1_S1_L1__S1__S1__S1_Test s;

        public EvbelixThread_actor3(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S1_L1__S1__S1__S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                // The pass runs on this snapshot even if workerSync is replaced before the pass
                // ends.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int iters = 0;
                for (int l = 0; l < totalSize; l += stride) {
                    evbelix_stride_actor3(l, l + stride);
                    iters += 4;
                    sync.awaitCheckpoint(iters);
                }
                if (sync.stopping) {
                    // Slice 2 covers indices from totalSize*2/4 up to totalSize*3/4, for example
                    // [100,150) of 200.
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, s, totalSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int l, int r) {
            L1_S1_L1__S1__S1__S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int i = l; i < r; i++) {
                L1_S1_L1__S1__S1__S1_Test s = ss[i];
                s.actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor4. It uses affinity index 3 and consumes slice 3, which ends exactly at
     * totalSize.
     */
    public class EvbelixThread_actor4 extends CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        L1_S1_L1__S1__S1__S1_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        L1_S1_L1__S1__S1__S1_Test s;

        public EvbelixThread_actor4(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S1_L1__S1__S1__S1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int iters = 0;
                for (int l = 0; l < totalSize; l += stride) {
                    evbelix_stride_actor4(l, l + stride);
                    iters += 4;
                    sync.awaitCheckpoint(iters);
                }
                if (sync.stopping) {
                    // Slice 3 runs from totalSize*3/4 to totalSize*4/4, which is totalSize itself,
                    // so no slot is left unjudged.
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, s, totalSize, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int l, int r) {
            L1_S1_L1__S1__S1__S1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int i = l; i < r; i++) {
                L1_S1_L1__S1__S1__S1_Test s = ss[i];
                s.actor4();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * API-check thread: runs actor1 once on the shared instance with the shared result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1_L1__S1__S1__S1_Test t;
        L1_S1_L1__S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1_L1__S1__S1__S1_Test t, L1_S1_L1__S1__S1__S1_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * Any throwable here is stored by the thread, and sanityCheck rethrows it after join.
         */
        public void internalRun() {
            s.actor1(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * API-check thread: runs actor2 once on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1_L1__S1__S1__S1_Test t;
        L1_S1_L1__S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1_L1__S1__S1__S1_Test t, L1_S1_L1__S1__S1__S1_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * API-check thread: runs actor3 once on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1_L1__S1__S1__S1_Test t;
        L1_S1_L1__S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1_L1__S1__S1__S1_Test t, L1_S1_L1__S1__S1__S1_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * API-check thread: runs actor4 once on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1_L1__S1__S1__S1_Test t;
        L1_S1_L1__S1__S1__S1_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1_L1__S1__S1__S1_Test t, L1_S1_L1__S1__S1__S1_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor4();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Resource-check thread: runs actor1 over all size slots and returns the bytes allocated
     * during the run, taken from AllocProfileSupport before and after.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1_L1__S1__S1__S1_Test ss[];
        org.openjdk.evbelix.infra.results.III_Result rs[];
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * The reported figure is the allocation-counter difference around the loop alone, so
         * building the arrays is not counted here.
         */
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                L1_S1_L1__S1__S1__S1_Test s = ss[index];
                s.actor1(rs[index]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource-check thread for actor2. It reports allocated bytes the same way as the actor1
     * thread.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1_L1__S1__S1__S1_Test ss[];
        org.openjdk.evbelix.infra.results.III_Result rs[];
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                L1_S1_L1__S1__S1__S1_Test s = ss[index];
                s.actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource-check thread for actor3. It reports allocated bytes the same way as the actor1
     * thread.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1_L1__S1__S1__S1_Test ss[];
        org.openjdk.evbelix.infra.results.III_Result rs[];
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                L1_S1_L1__S1__S1__S1_Test s = ss[index];
                s.actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource-check thread for actor4. Like the other three, it runs over every slot rather than
     * a quarter.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1_L1__S1__S1__S1_Test ss[];
        org.openjdk.evbelix.infra.results.III_Result rs[];
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(L1_S1_L1__S1__S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                L1_S1_L1__S1__S1__S1_Test s = ss[index];
                s.actor4();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator given to config.adjustStrideCount. Each runWith builds size fresh slots, runs all
     * four actors over every slot at the same time, judges and records them, and adds its costs
     * into sample.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final Counter<org.openjdk.evbelix.infra.results.III_Result> counter;

        public TestResourceEstimator(Counter<org.openjdk.evbelix.infra.results.III_Result> counter) {
            this.counter = counter;
        }

        /**
         * sample[0] collects bytes and sample[1] collects nanoseconds, so sample needs at least
         * two elements. Both are added to rather than set, so the caller's earlier contents build
         * up across calls.
         */
        public void runWith(int size, long[] sample) {
            long start = System.nanoTime();
            long before = AllocProfileSupport.getAllocatedBytes();
            L1_S1_L1__S1__S1__S1_Test[] ss = new L1_S1_L1__S1__S1__S1_Test[size];
            org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[size];
            for (int index = 0; index < size; index++) {
                L1_S1_L1__S1__S1__S1_Test s = new L1_S1_L1__S1__S1__S1_Test();
                org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
                ss[index] = s;
                rs[index] = r;
            }
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // All four threads share the same arrays, so each slot sees all four actors, as it
            // does in a real pass.
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupt while joining skips that thread's result and purge, and moves on to the
            // next thread.
            try {
                t1.join();
                sample[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t2.join();
                sample[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t3.join();
                sample[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t4.join();
                sample[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            // Arbitration starts only after the four join attempts, so each slot is judged after
            // its actors have run.
            for (int index = 0; index < size; index++) {
                ss[index].arbiter(rs[index]);
            }
            // Recording runs in a separate loop, after every slot has been judged.
            for (int index = 0; index < size; index++) {
                counter.record(rs[index], 1);
            }
            long finish = System.nanoTime();
            long after = AllocProfileSupport.getAllocatedBytes();
            // sample[0] gets the per-thread figures above plus this figure for the whole call,
            // which also spans building the arrays. sample[1] is the elapsed time of the entire
            // call.
            sample[0] += after - before;
            sample[1] += finish - start;
        }
    }

}
