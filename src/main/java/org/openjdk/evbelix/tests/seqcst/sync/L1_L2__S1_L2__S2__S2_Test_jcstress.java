/*
 * Drives a four-thread stress run over arrays of L1_L2__S1_L2__S2__S2_Test objects and
 * IIIII_Result holders, and tallies each index's outcome. internalRun fills both arrays, starts
 * one worker per actor method, sleeps for config.time milliseconds, then raises control.stopping.
 * Each worker sweeps the whole array stride by stride, waiting at a shared WorkerSync checkpoint
 * after every stride, then runs arbiter over its own quarter of the indices and records those
 * results. The volatile workerSync is replaced between passes, and that replacement carries the
 * stop signal to the workers. sanityCheck runs the four actors once on a single object, then
 * passes a resource estimator to config.adjustStrideCount.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Each index c pairs ss[c] with rs[c]; the four actor methods run on the same ss[c] from different
 * threads, and arbiter later reads the outcome into rs[c].
 */
public final class L1_L2__S1_L2__S2__S2_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Shared by all four workers and read once at the start of each pass. It is volatile so that a
     * WorkerSync published by one worker is seen by the others when they begin their next pass.
     */
    volatile WorkerSync workerSync;
    public L1_L2__S1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    /**
     * Runs the API check before the resource check, so the actors are first exercised on one
     * object before any arrays are sized.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> results) throws Throwable {
        evbelix_sanityCheck_API(results);
        evbelix_sanityCheck_Resource(results);
    }
    /**
     * Closes the last pass for worker tid. Indices are split into four slices by integer division:
     * with size 10, tid 0 gets 0..1, tid 1 gets 2..4, tid 2 gets 5..6 and tid 3 gets 7..9. The
     * slices cover every index exactly once, and size * 4 must fit in an int for this arithmetic
     * to hold.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> results, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s, int size, int tid) {
        int threadSize = size * tid / 4;
        int threadNext = size * (tid + 1) / 4;
        // An empty slice (size 0, or size 1 for tids 0 to 2) skips the loop and records nothing.
        for (int c = threadSize; c < threadNext; c++) {
            IIIII_Result r = rs[c];
            L1_L2__S1_L2__S2__S2_Test s1 = ss[c];
            // Runs after every worker has passed its last checkpoint, so the actors' writes for
            // this index are finished before arbiter reads them.
            s1.arbiter(r);
            results.record(r, 1L);
        }
    }
    /**
     * Closes a pass that will be followed by another one: results are tallied, then ss[c] and
     * rs[c] are reset so the next pass starts from zero.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> results, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s, int size, int tid) {
        // Uses the same slicing as evbelix_ni_consume_final. Each worker handles only its
        // quarter, so no two workers touch the same s1 or r here.
        int threadSize = size * tid / 4;
        int threadNext = size * (tid + 1) / 4;
        for (int c = threadSize; c < threadNext; c++) {
            IIIII_Result r = rs[c];
            L1_L2__S1_L2__S2__S2_Test s1 = ss[c];
            // arbiter must come before the x1 and x2 resets, or it would see the zeroed fields
            // instead of the values the actors left.
            s1.arbiter(r);
            s1.x1 = 0;
            s1.x2 = 0;
            // record is called while r still holds this pass's values; its fields are zeroed only
            // afterwards.
            results.record(r, 1L);
            // Zeroed so that a field an actor does not write in the next pass cannot carry a stale
            // value into the next tally.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }
    /**
     * Worker for actor1; runs actor1 on every index and tallies slice 0 of the indices.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        /**
         * These references are dropped by purge once the worker is done.
         */
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s;
        /**
         * All four workers receive the same two arrays, which is how the actors race on each
         * ss[c].
         */
        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Repeats full passes until a pass runs under a WorkerSync whose stopping flag is set; the
         * returned counter holds only this worker's slice.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            // Must match the array length built in the enclosing internalRun, which uses the same
            // product.
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> results = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result>();
            // Binds to entry 0 of the affinity map; the other workers use entries 1, 2 and 3.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            WorkerSync sync;
            int c;
            int checkpoint;
            while (true) {
                // Copied once so that a replacement published by another worker during this pass
                // does not change the sync used for this pass's checkpoints.
                sync = workerSync;
                c = 0;
                checkpoint = 0;
                // With strideSize 50 and strideCount 4, size is 200 and the loop runs four
                // strides: 0..49, 50..99, 100..149 and 150..199.
                while (c < size) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // Grows by 4 per stride, the same 4 given to every WorkerSync constructor and
                    // the number of workers, so the values are 4, 8, 12, ... in step across all
                    // four threads.
                    checkpoint += 4;
                    // Blocks at the end of each stride, so no worker moves on to the next stride
                    // until the shared checkpoint is reached.
                    sync.awaitCheckpoint(checkpoint);
                    c += strideSize;
                }
                // Read from the sync used in this pass; a WorkerSync created after
                // control.stopping became true carries true, so workers stop after one full pass
                // under it.
                if (sync.stopping) {
                    // No reset is needed because no further pass follows.
                    evbelix_ni_consume_final(results, ss, rs, null, size, 0);
                    break;
                } else {
                    evbelix_consume_reinit(results, ss, rs, null, size, 0);
                    // Only the worker whose tryStartUpdate returns true publishes the next
                    // WorkerSync, which takes the current value of control.stopping.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Called by every worker, whether or not it published the new sync, before it
                    // returns to the loop top and reads workerSync again.
                    sync.postUpdate();
                }
            }
            return results;
        }
        /**
         * Handles indices c up to but not including c1; since size is strideSize times
         * strideCount, c1 never exceeds the array length.
         */
        private void evbelix_stride_actor1(int c, int c1) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c0 = c; c0 < c1; c0++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s = ss[c0];
                org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c0];
                int trap = r.evbelix_trap;
                // actor1 and actor2 receive the index's result holder; actor3 and actor4 take no
                // argument.
                s.actor1(r);
            }
        }
        /**
         * Releases the arrays held by this thread object after its run.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
    /**
     * Same loop as actor1 but runs actor2, binds to affinity entry 1 and tallies slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s;
        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> results = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            WorkerSync sync;
            int c;
            int checkpoint;
            while (true) {
                sync = workerSync;
                c = 0;
                checkpoint = 0;
                while (c < size) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                    c += strideSize;
                }
                if (sync.stopping) {
                    // Tid 1 selects the second quarter of the indices.
                    evbelix_ni_consume_final(results, ss, rs, null, size, 1);
                    break;
                } else {
                    evbelix_consume_reinit(results, ss, rs, null, size, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return results;
        }
        private void evbelix_stride_actor2(int c, int c1) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c0 = c; c0 < c1; c0++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s = ss[c0];
                org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c0];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
    /**
     * Same loop again, with actor3, affinity entry 2 and slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s;
        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> results = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            WorkerSync sync;
            int c;
            int checkpoint;
            while (true) {
                sync = workerSync;
                c = 0;
                checkpoint = 0;
                while (c < size) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                    c += strideSize;
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(results, ss, rs, null, size, 2);
                    break;
                } else {
                    evbelix_consume_reinit(results, ss, rs, null, size, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return results;
        }
        /**
         * rs is loaded but not read here, since actor3 takes no result holder.
         */
        private void evbelix_stride_actor3(int c, int c1) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c0 = c; c0 < c1; c0++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s = ss[c0];
                s.actor3();
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
    /**
     * Same loop again, with actor4, affinity entry 3 and slice 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s;
        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> results = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result>();
            if (config.localAffinity) {
                // Index 3 is the last entry this file reads from localAffinityMap.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            WorkerSync sync;
            int c;
            int checkpoint;
            while (true) {
                sync = workerSync;
                c = 0;
                checkpoint = 0;
                while (c < size) {
                    evbelix_stride_actor4(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                    c += strideSize;
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(results, ss, rs, null, size, 3);
                    break;
                } else {
                    evbelix_consume_reinit(results, ss, rs, null, size, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return results;
        }
        /**
         * Like actor3's stride, only the test object of each index is touched.
         */
        private void evbelix_stride_actor4(int c, int c1) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c0 = c; c0 < c1; c0++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s = ss[c0];
                s.actor4();
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
    /**
     * Runs each actor once, each on its own thread, against a single shared object and result,
     * then tallies that one outcome into results.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> results) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test();
        org.openjdk.evbelix.infra.results.IIIII_Result r = new org.openjdk.evbelix.infra.results.IIIII_Result();
        // The first constructor argument is passed as null for all four threads; only s and r are
        // used in internalRun.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four are started before any join, so the actors can overlap.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins in actor order; the first thread found to have failed has its throwable rethrown,
        // and the threads after it are not joined.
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
        // Runs only after all four joins, so every actor has finished with s and r.
        s.arbiter(r);
        results.record(r, 1L);
    }
    /**
     * One-shot thread that runs actor1 on the shared object and result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
     * One-shot thread that runs actor2 on the shared object and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * One-shot thread that runs actor3, which takes no result holder.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;
        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
     * One-shot thread that runs actor4, which takes no result holder.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;
        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * Runs one unsynchronised pass of a given size and adds allocated bytes and elapsed time into
     * the caller's metrics array; outcomes go into the results counter it was built with.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> results;
        public TestResourceEstimator(Counter<IIIII_Result> results) {
            this.results = results;
        }
        /**
         * runStatsMetrics[0] accumulates bytes and runStatsMetrics[1] accumulates nanoseconds;
         * both are added to, never overwritten.
         */
        @Override
        public void runWith(int size, long[] runStatsMetrics) {
            // Both readings are taken before the arrays are built, so the totals include the cost
            // of allocation.
            long time1 = System.nanoTime();
            long b1 = AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss;
            ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[size];
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
            rs = new org.openjdk.evbelix.infra.results.IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test();
                org.openjdk.evbelix.infra.results.IIIII_Result r = new org.openjdk.evbelix.infra.results.IIIII_Result();
                rs[c] = r;
                ss[c] = s;
            }
            // Each check thread runs its actor over every index from 0 to size, not over a slice,
            // with no checkpoints between indices.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's bytes are not added and its purge is
            // skipped; the remaining threads are still joined.
            try {
                t1.join();
                // Adds the bytes measured inside the thread for its actor loop.
                runStatsMetrics[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                runStatsMetrics[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                runStatsMetrics[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                runStatsMetrics[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }
            // Runs only after every join, so each arbiter sees all four actors' effects on its
            // index.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Every index is recorded once, so the counter gains size entries per call.
            for (int c = 0; c < size; c++) {
                results.record(rs[c], 1L);
            }
            long time2 = System.nanoTime();
            long b2 = AllocProfileSupport.getAllocatedBytes();
            // The whole-method allocation delta is added to the same slot that already received
            // each thread's delta.
            runStatsMetrics[0] += (b2 - b1); // allocated
            runStatsMetrics[1] += (time2 - time1); // elapsed
        }
    }
    /**
     * The estimator records its outcomes into the errors counter passed in here.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> errors) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(errors));
    }
    /**
     * Runs actor1 across the whole array and returns the bytes allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long t2 = AllocProfileSupport.getAllocatedBytes();
            return t2 - t1; // allocated
        }
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s = ss[c];
                s.actor1(rs[c]);
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Runs actor2 across the whole array and returns the bytes allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long t2 = AllocProfileSupport.getAllocatedBytes();
            return t2 - t1; // allocated
        }
        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s = ss[c];
                s.actor2(rs[c]);
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Runs actor3 across the whole array and returns the bytes allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long t2 = AllocProfileSupport.getAllocatedBytes();
            return t2 - t1; // allocated
        }
        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s = ss[c];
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
     * Runs actor4 across the whole array and returns the bytes allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long t2 = AllocProfileSupport.getAllocatedBytes();
            return t2 - t1; // allocated
        }
        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s = ss[c];
                s.actor4();
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Returns the started workers without joining them; each one's counter becomes available when
     * its loop ends after a stopping pass.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // The same product is recomputed by each worker, so the arrays and the workers' loops
        // agree on the length.
        int size = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[] ss;
        ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test[size];
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        rs = new org.openjdk.evbelix.infra.results.IIIII_Result[size];
        for (int c = 0; c < size; c++) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1_L2__S2__S2_Test();
            org.openjdk.evbelix.infra.results.IIIII_Result r = new org.openjdk.evbelix.infra.results.IIIII_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // The first sync is built with stopping false, so the first pass always runs to completion
        // and continues.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, since every later WorkerSync copies this value when it
        // is created.
        control.stopping = false;
        // Any exception from binding is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        // Worker order matches the tids 0 to 3 they use when slicing indices and picking affinity
        // entries.
        ArrayList<CounterThread<IIIII_Result>> list = new ArrayList<CounterThread<IIIII_Result>>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIIII_Result> t : list) {
            t.start();
        }
        // A time of zero or less skips the sleep, so stopping is raised as soon as the workers are
        // started; an interrupted sleep also ends the wait early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers notice this only through the next WorkerSync created in tryStartUpdate, so each
        // finishes the current pass and one more before leaving its loop.
        control.stopping = true;
        return list;
    }
}
