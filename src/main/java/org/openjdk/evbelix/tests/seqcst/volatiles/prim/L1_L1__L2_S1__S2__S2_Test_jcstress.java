/*
 * Runs a four-thread stress test over arrays of test objects: actor1 and actor2 are called with a
 * per-object result, while actor3 and actor4 take none. Once all four have run on an object,
 * arbiter fills in its result and the outcome is counted in a Counter. sanityCheck first runs a
 * single object on four fresh threads, then hands an estimator to config.adjustStrideCount to size
 * the run. internalRun allocates strideSize*strideCount objects, starts four workers, sleeps
 * config.time ms and raises control.stopping. The workers step through the strides in lockstep
 * through the shared workerSync, and after each full pass every worker consumes and resets its own
 * quarter of the objects.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.infra.results.IIIII_Result;

public final class L1_L1__L2_S1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIIII_Result> {
    /**
     * Shared by all four workers and replaced between rounds. Each worker reads it once per round
     * into a local, so every checkpoint wait in a round goes to the same instance even after the
     * field is reassigned; volatile makes the replacement visible to the other workers.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_L1__L2_S1__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIIII_Result> l) throws Throwable {
        evbelix_sanityCheck_API(l);
        evbelix_sanityCheck_Resource(l);
    }

    /**
     * Runs actor1 once for the API check. The caller always passes null for t, and internalRun
     * uses only s and r.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1__L2_S1__S2__S2_Test t;
        L1_L1__L2_S1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__L2_S1__S2__S2_Test t, L1_L1__L2_S1__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = null;
            this.s = null;
            this.r = null;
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

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1__L2_S1__S2__S2_Test t;
        L1_L1__L2_S1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__L2_S1__S2__S2_Test t, L1_L1__L2_S1__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = null;
            this.s = null;
            this.r = null;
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

    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1__L2_S1__S2__S2_Test t;
        L1_L1__L2_S1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__L2_S1__S2__S2_Test t, L1_L1__L2_S1__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = null;
            this.s = null;
            this.r = null;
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

    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1__L2_S1__S2__S2_Test t;
        L1_L1__L2_S1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__L2_S1__S2__S2_Test t, L1_L1__L2_S1__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = null;
            this.s = null;
            this.r = null;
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
     * Builds one test object and one result, runs all four actors on them at the same time, and
     * joins the threads in order. The first throwable found in join order is rethrown, so if t0
     * failed, t1 to t3 are not joined or purged. Only after all four joins does arbiter read the
     * state, and the single outcome is recorded with a count of 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIIII_Result> l) throws Throwable {
        L1_L1__L2_S1__S2__S2_Test s0 = new L1_L1__L2_S1__S2__S2_Test();
        IIIII_Result r = new IIIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t0 = new EvbelixThread_APICheck_actor1(null, s0, r);
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor2(null, s0, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor3(null, s0, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor4(null, s0, r);
        t0.start();
        t1.start();
        t2.start();
        t3.start();
        t0.join();
        if (t0.throwable() != null) throw t0.throwable();
        t0.purge();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        // Must stay after the last join, because Thread.join gives happens-before, so arbiter sees
        // the writes of all four actors.
        s0.arbiter(r);
        l.record(r, 1L);
    }

    /**
     * Runs actor1 over every object in order and returns the change in getAllocatedBytes across
     * that loop, which runWith adds to its byte total.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = null;
            this.rs = null;
            this.size = 0;
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // For example, a reading of 1000 before the loop and 1400 after it returns 400.
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        /**
         * Here s is the element count, not a test object. One thread runs every index from 0 to
         * s-1 while the other three actor threads walk the same arrays concurrently.
         */
        private void evbelix_check_actor1(L1_L1__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int s) {
            for (int i = 0; i < s; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but it calls actor2 with each result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = null;
            this.rs = null;
            this.size = 0;
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(L1_L1__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int s) {
            for (int i = 0; i < s; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Calls actor3, which takes no result, so rs is kept only to be purged.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = null;
            this.rs = null;
            this.size = 0;
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(L1_L1__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int s) {
            for (int i = 0; i < s; i++) {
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
     * Calls actor4 without a result, the same as the actor3 resource thread.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = null;
            this.rs = null;
            this.size = 0;
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(L1_L1__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int s) {
            for (int i = 0; i < s; i++) {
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
     * Passed to config.adjustStrideCount. Each runWith call does one complete pass with the given
     * size and adds to delta, never overwriting it: bytes go to delta[0] and nanoseconds to
     * delta[1]. The outcomes are recorded into the sanity-check counter l.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<IIIII_Result> l;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIIII_Result> l) {
            this.l = l;
        }


        @Override
        public void runWith(int size, long[] delta) {
            // Both start readings are taken before the arrays are allocated, so allocation and
            // setup count toward the time and byte totals.
            long startTime = java.lang.System.nanoTime();
            long startMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            L1_L1__L2_S1__S2__S2_Test[] ss = new L1_L1__L2_S1__S2__S2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L1__L2_S1__S2__S2_Test s = new L1_L1__L2_S1__S2__S2_Test();
                rs[c] = new IIIII_Result();
                ss[c] = s;
            }
            // All four threads share the same arrays, so index c is worked on by every actor, just
            // as in the real run.
            org.openjdk.evbelix.infra.runners.LongThread t0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t0.start();
            t1.start();
            t2.start();
            t3.start();
            try {
                t0.join();
                // The thread's own byte delta goes in only after join returns, so the result is
                // complete.
                delta[0] += t0.result();
                t0.purge();
            } catch (InterruptedException e) {
            }
            try {
                t1.join();
                delta[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                delta[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                delta[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            // Runs only after all four joins, so every object has seen all its actors. With size 3
            // this makes three arbiter calls and then three records of count 1.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                l.record(rs[c], 1);
            }
            long endTime = java.lang.System.nanoTime();
            long endMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Adds the byte delta measured on the calling thread, on top of the per-thread sums
            // added above.
            delta[0] += (endMem - startMem);
            // Elapsed time covers allocation, the four threads, arbitration and recording.
            delta[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIIII_Result> l) throws Throwable {
        // The config decides how often runWith is called and with which sizes, and adjusts
        // strideCount from the results.
        config.adjustStrideCount(new TestResourceEstimator(l));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 4 give 400 objects and results, and each of
        // the four actors walks all 400.
        int size = config.strideSize * config.strideCount;
        L1_L1__L2_S1__S2__S2_Test[] ss = new L1_L1__L2_S1__S2__S2_Test[size];
        IIIII_Result[] rs = new IIIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_L1__L2_S1__S2__S2_Test();
            rs[c] = new IIIII_Result();
        }
        // Created before any worker starts, so the first read of workerSync by each worker finds
        // it. It is given false for stopping and 4 for the number of workers, matching the 4 added
        // to checkpoint per stride.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // Binds only the launching thread, and a failure is ignored. Each worker binds itself
        // later to its own entry in localAffinityMap.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result>> workers = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result>>(4);
        // All workers share the same ss and rs, and t is always null.
        workers.add(new EvbelixThread_actor1(ss, rs, null));
        workers.add(new EvbelixThread_actor2(ss, rs, null));
        workers.add(new EvbelixThread_actor3(ss, rs, null));
        workers.add(new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread t : workers) {
            t.start();
        }
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers never read control.stopping directly. They see it through the next WorkerSync,
        // which a worker builds with this value at the end of its current round. The workers are
        // returned still running, so the caller must join them and collect their counters.
        control.stopping = true;
        return workers;
    }

    /**
     * Unlike evbelix_consume_reinit, this leaves the objects and results unreset, since no round
     * follows.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIIII_Result> l, L1_L1__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S1__S2__S2_Test t, int s, int c) {
        // No barriers for side effects, as WorkerSync has taken care.
        int starts = c * s / 4;
        // Splits the s elements into four ranges with integer division, and worker c takes range
        // c. For s = 10 the ranges are 0-2, 2-5, 5-7 and 7-10, so every index is consumed exactly
        // once because each end is the next start and range 3 ends at s.
        int ends = (c + 1) * s / 4;
        for (int in = starts; in < ends; in++) {
            IIIII_Result r = rs[in];
            // Reads the actors' final state for this element before the outcome is counted.
            ss[in].arbiter(r);
            l.record(r, 1);
        }
    }

    /**
     * Consumes the same quarter as the final version, but also clears the object and result so the
     * next round starts from zero state.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIIII_Result> l, L1_L1__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S1__S2__S2_Test t, int s, int c) {
        // No barriers for side effects or data, as WorkerSync has taken care.
        int starts = c * s / 4;
        // Same quarter split as in the final version: for s = 10 and c = 1, indices 2, 3 and 4.
        int ends = (c + 1) * s / 4;
        for (int in = starts; in < ends; in++) {
            IIIII_Result r = rs[in];
            L1_L1__L2_S1__S2__S2_Test s0 = ss[in];
            s0.arbiter(r);
            // Cleared after arbiter has read x1 and x2, and before any worker starts the next
            // round on this object.
            s0.x1 = 0;
            s0.x2 = 0;
            l.record(r, 1);
            // The result fields are zeroed only after arbiter and record have used them.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * An inner class, not a static one, because it reads config, control and the runner's
     * workerSync. It returns the counter holding the outcomes of its own quarter across all
     * rounds.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
        L1_L1__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L2_S1__S2__S2_Test t;

        public EvbelixThread_actor1(L1_L1__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S1__S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = null;
            this.rs = null;
            this.t = null;
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor1() {
            // Uses the same size and stride as internalRun, so the strides cover exactly the
            // shared arrays.
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIII_Result> l = new org.openjdk.evbelix.util.Counter<IIIII_Result>();
            if (config.localAffinity) {
                // Binds to localAffinityMap[0]; the workers for actor2, actor3 and actor4 use
                // indices 1, 2 and 3.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Worker-specific actions
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
                // Grows by 4 per stride, the number of workers, so after the third stride the
                // worker waits on checkpoint 12. The workers therefore go through the strides in
                // lockstep.
                int checkpoint = 0;
                for (int start = 0; start < size; start += strideSize) {
                    evbelix_stride_actor1(start, start + strideSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                // The stop check comes after all strides, so even a run with config.time of zero
                // finishes at least one full round. The last round is consumed by
                // evbelix_ni_consume_final, which does not reset the state.
                if (s.stopping) break;

                // Single worker action
                evbelix_consume_reinit(l, ss, rs, null, size, 0);
                // The worker for which tryStartUpdate returns true installs a fresh WorkerSync
                // carrying the current control.stopping, which the other workers pick up at the
                // start of their next round.
                if (s.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker on the old instance s, whether or not this worker did the
                // update.
                s.postUpdate();
            }
            // Quarter 0 of the last round is consumed without a reset, since no round follows.
            evbelix_ni_consume_final(l, ss, rs, null, size, 0);

            return l;
        }

        /**
         * Covers indices from start up to but not including end. end never passes the array length
         * because size is strideCount whole strides.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L1__L2_S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L1__L2_S1__S2__S2_Test s = ss[i];
                IIIII_Result r = rs[i];
                // Force barrier.
                int trap = r.evbelix_trap;
                // Interesting actor mixin
                s.actor1(r);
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
     * Same loop as the actor1 worker, but it runs actor2 and consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
        L1_L1__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L2_S1__S2__S2_Test t;

        public EvbelixThread_actor2(L1_L1__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S1__S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = null;
            this.rs = null;
            this.t = null;
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIII_Result> l = new org.openjdk.evbelix.util.Counter<IIIII_Result>();
            if (config.localAffinity) {
                // Second entry of the affinity map.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Worker-specific actions
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int start = 0; start < size; start += strideSize) {
                    evbelix_stride_actor2(start, start + strideSize);
                    checkpoint += 4;
                    // The same checkpoint values as the other workers, so none moves past a stride
                    // before all four finish it.
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) break;

                // Single worker action
                evbelix_consume_reinit(l, ss, rs, null, size, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            // Final, non-resetting consume of quarter 1.
            evbelix_ni_consume_final(l, ss, rs, null, size, 1);

            return l;
        }

        private void evbelix_stride_actor2(int start, int end) {
            L1_L1__L2_S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L1__L2_S1__S2__S2_Test s = ss[i];
                IIIII_Result r = rs[i];
                // Force barrier.
                int trap = r.evbelix_trap;
                // Interesting actor mixin
                s.actor2(r);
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
     * Runs actor3, which takes no result, and consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
        L1_L1__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L2_S1__S2__S2_Test t;

        public EvbelixThread_actor3(L1_L1__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S1__S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = null;
            this.rs = null;
            this.t = null;
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIII_Result> l = new org.openjdk.evbelix.util.Counter<IIIII_Result>();
            if (config.localAffinity) {
                // Third entry of the affinity map.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                // Worker-specific actions
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int start = 0; start < size; start += strideSize) {
                    evbelix_stride_actor3(start, start + strideSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) break;

                // Single worker action
                evbelix_consume_reinit(l, ss, rs, null, size, 2);
                if (s.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            // Final consume of quarter 2, again without a reset.
            evbelix_ni_consume_final(l, ss, rs, null, size, 2);

            return l;
        }

        /**
         * Unlike the actor1 and actor2 strides, this one neither reads the result's evbelix_trap
         * nor passes a result, because actor3 takes none.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_L1__L2_S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L1__L2_S1__S2__S2_Test s = ss[i];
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

    /**
     * Runs actor4 without a result and consumes quarter 3, which ends at size.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
        L1_L1__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L2_S1__S2__S2_Test t;

        public EvbelixThread_actor4(L1_L1__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S1__S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = null;
            this.rs = null;
            this.t = null;
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIII_Result> l = new org.openjdk.evbelix.util.Counter<IIIII_Result>();
            if (config.localAffinity) {
                // Fourth entry of the affinity map.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                // Worker-specific actions
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int start = 0; start < size; start += strideSize) {
                    evbelix_stride_actor4(start, start + strideSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) break;

                // Single worker action
                evbelix_consume_reinit(l, ss, rs, null, size, 3);
                // Any of the four workers may do the update, so this branch is identical in all of
                // them.
                if (s.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            // Quarter 3 runs from 3*size/4 to size, so it also takes any remainder left by the
            // integer division.
            evbelix_ni_consume_final(l, ss, rs, null, size, 3);

            return l;
        }

        /**
         * Like the actor3 stride, this calls the actor without a result and reads nothing from rs.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_L1__L2_S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L1__L2_S1__S2__S2_Test s = ss[i];
                s.actor4();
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
