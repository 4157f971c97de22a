/*
 * Runs a four-actor concurrency test on L1_L2_S2__S1__S2__S2_Test instances and tallies each
 * IIII_Result outcome in a Counter. sanityCheck runs first. It runs the four actors once,
 * concurrently, on one shared instance, then runs a sized pass that measures allocated bytes and
 * elapsed time. internalRun builds strideSize*strideCount instance/result pairs, starts four
 * CounterThreads on those shared arrays, sleeps config.time milliseconds and then sets
 * control.stopping. Each worker sweeps the whole array stride by stride and waits at a WorkerSync
 * checkpoint after each stride. After a pass it either tallies its quarter and returns, or
 * tallies, resets, and takes a new WorkerSync that one worker publishes through the volatile
 * workerSync field.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;

/**
 * Runner subclass whose outcome type is IIII_Result. The config and control fields it reads come
 * from the superclass.
 */
public final class L1_L2_S2__S1__S2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Barrier for the current pass. The runner sets it before the workers start, and one worker
     * per pass replaces it. It is volatile so every worker sees the replacement when it re-reads
     * the field at the top of its loop.
     */
    volatile WorkerSync workerSync;

    public L1_L2_S2__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check. A throwable from either propagates to the
     * caller, and the resource check is then skipped.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s, writing into r. The callers pass null for t.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2_S2__S1__S2__S2_Test t;
        L1_L2_S2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2_S2__S1__S2__S2_Test t, L1_L2_S2__S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 is the only actor that gets the result object. Actors 2 to 4 act on s alone.
            s.actor1(r);
        }

        /**
         * Drops references once the thread is joined, so the caller holds the only links to the
         * instance and result.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same shape as the actor1 check thread, but calls actor2 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2_S2__S1__S2__S2_Test t;
        L1_L2_S2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2_S2__S1__S2__S2_Test t, L1_L2_S2__S1__S2__S2_Test s, IIII_Result r) {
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
     * Same shape, calling actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2_S2__S1__S2__S2_Test t;
        L1_L2_S2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2_S2__S1__S2__S2_Test t, L1_L2_S2__S1__S2__S2_Test s, IIII_Result r) {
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
     * Same shape, calling actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2_S2__S1__S2__S2_Test t;
        L1_L2_S2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2_S2__S1__S2__S2_Test t, L1_L2_S2__S1__S2__S2_Test s, IIII_Result r) {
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
     * Builds one instance and one result and starts all four actor threads before joining any, so
     * the actors can overlap. It joins them in the order 1 to 4 and runs the arbiter only after
     * the last join, so it sees every actor's writes. The single outcome is then recorded with
     * count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L2_S2__S1__S2__S2_Test s = new L1_L2_S2__S1__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start(); t2.start(); t3.start(); t4.start();
        t1.join();
        // A throwable from an earlier thread is rethrown at once. Later threads are then neither
        // joined nor checked.
        if (t1.throwable() != null) {
            throw t1.throwable();
        } else {
            t1.purge();
        }
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        } else {
            t2.purge();
        }
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        } else {
            t3.purge();
        }
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        } else {
            t4.purge();
        }
        // The arbiter fills in the rest of r from the state the four actors left in s.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * LongThread whose result is the change in AllocProfileSupport.getAllocatedBytes() measured
     * around a run of actor1 over the first stopAt instances.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int stopAt;

        public EvbelixThread_ResourceCheck_actor1(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int stopAt) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.stopAt = stopAt;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, stopAt);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        /**
         * Indices run from 0 to stopAt-1, so both arrays must hold at least stopAt elements.
         */
        private void evbelix_check_actor1(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int stopAt) {
            for (int c = 0; c < stopAt; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        /**
         * Same fields and flow as the actor1 resource thread, but it calls actor2 and leaves rs
         * untouched.
         */
        L1_L2_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int stopAt;

        public EvbelixThread_ResourceCheck_actor2(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int stopAt) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.stopAt = stopAt;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, stopAt);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int stopAt) {
            for (int c = 0; c < stopAt; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        /**
         * Same as the actor2 resource thread, but it calls actor3.
         */
        L1_L2_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int stopAt;

        public EvbelixThread_ResourceCheck_actor3(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int stopAt) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.stopAt = stopAt;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, stopAt);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int stopAt) {
            for (int c = 0; c < stopAt; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        /**
         * Same as the actor2 resource thread, but it calls actor4.
         */
        L1_L2_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int stopAt;

        public EvbelixThread_ResourceCheck_actor4(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int stopAt) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.stopAt = stopAt;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, stopAt);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor4(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int stopAt) {
            for (int c = 0; c < stopAt; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one full run over stopAt fresh instance/result pairs. runWith adds bytes allocated
     * to result[0] and elapsed nanoseconds to result[1]; it adds rather than assigns, so totals
     * build up over calls. Every outcome is also recorded into the counter supplied to
     * sanityCheck.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int stopAt, long[] result) {
            long startTime = System.nanoTime();
            // Taken on the calling thread before the arrays are allocated, so the allocation of
            // every pair counts toward the total.
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            L1_L2_S2__S1__S2__S2_Test[] ss = new L1_L2_S2__S1__S2__S2_Test[stopAt];
            IIII_Result[] rs = new IIII_Result[stopAt];
            for (int c = 0; c < stopAt; c++) {
                L1_L2_S2__S1__S2__S2_Test s = new L1_L2_S2__S1__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }
            EvbelixThread_ResourceCheck_actor1 t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stopAt);
            EvbelixThread_ResourceCheck_actor2 t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stopAt);
            EvbelixThread_ResourceCheck_actor3 t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stopAt);
            EvbelixThread_ResourceCheck_actor4 t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, stopAt);
            // All four threads start before any join, as in the real run.
            t1.start(); t2.start(); t3.start(); t4.start();
            // If a join is interrupted, that thread's bytes are not added and it is not purged.
            // The run still goes on to the arbiter.
            try { t1.join(); result[0] += t1.result(); t1.purge(); } catch (InterruptedException e) {}
            try { t2.join(); result[0] += t2.result(); t2.purge(); } catch (InterruptedException e) {}
            try { t3.join(); result[0] += t3.result(); t3.purge(); } catch (InterruptedException e) {}
            try { t4.join(); result[0] += t4.result(); t4.purge(); } catch (InterruptedException e) {}
            // Runs only after all joins, so each arbiter sees all four actors' writes on its
            // instance.
            for (int c = 0; c < stopAt; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < stopAt; c++) {
                counter.record(rs[c], 1);
            }
            long endTime = System.nanoTime();
            long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Adds the calling thread's own allocation on top of the per-thread figures. For
            // example, if each actor thread reports 100 bytes and the calling thread 1,000,
            // result[0] grows by 1,400.
            result[0] += (endAlloc - startAlloc);
            // Elapsed time covers allocation, thread start, joins, arbiters and recording, not
            // just the actor loops.
            result[1] += (endTime - startTime);
        }

    }

    /**
     * The estimator's runWith is the measurement handed to config.adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Allocates every pair up front, one per index. For example, strideSize 100 and strideCount 40
     * give 4,000 pairs. Each worker touches all of them in every pass, in 40 strides.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        int totalStride = config.strideSize * config.strideCount;
        L1_L2_S2__S1__S2__S2_Test[] ss = new L1_L2_S2__S1__S2__S2_Test[totalStride];
        IIII_Result[] rs = new IIII_Result[totalStride];
        for (int c = 0; c < totalStride; c++) {
            ss[c] = new L1_L2_S2__S1__S2__S2_Test();
            rs[c] = new IIII_Result();
        }
        // The first barrier is built with false, while later barriers take control.stopping. It is
        // sized for four workers.
        final WorkerSync sync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Published before any worker starts, so each worker's first read finds it.
        workerSync = sync;
        // Cleared before the workers start, so a barrier built after the first pass does not pick
        // up a stale stop flag.
        control.stopping = false;

        // A failure to bind affinity is ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        // Threads are added in actor order, and the list is returned with all four already
        // started.
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        // null is passed as s; the workers act on the shared arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // With config.time zero or less, no sleep happens and control.stopping is set at once. An
        // interrupt cuts the wait short.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // skipping...
            }
        }
        // A pass already running is not cut short. The flag reaches the workers only through a
        // barrier built after it is set, and the workers stop at the end of the pass run under
        // that barrier.
        control.stopping = true;

        return threads;
    }

    /**
     * Tallies worker workerIndex's quarter of the pairs without resetting them. The range is
     * workerIndex*totalStride/4 up to (workerIndex+1)*totalStride/4. For example, with totalStride
     * 10, workers 0 to 3 get [0,2), [2,5), [5,7) and [7,10), so each index is covered exactly
     * once.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S2__S2_Test s, int totalStride, int workerIndex) {
        int strideStart = workerIndex * totalStride / 4;
        int strideEnd = (workerIndex + 1) * totalStride / 4;
        for (int c = strideStart; c < strideEnd; c++) {
            IIII_Result r = rs[c];
            // The arbiter runs before recording, so the recorded outcome includes its fields.
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final tally, so the four workers never touch the same
     * pair during a reset.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S2__S2_Test s, int totalStride, int workerIndex) {
        int strideStart = workerIndex * totalStride / 4;
        int strideEnd = (workerIndex + 1) * totalStride / 4;
        for (int c = strideStart; c < strideEnd; c++) {
            IIII_Result r = rs[c];
            L1_L2_S2__S1__S2__S2_Test s_c = ss[c];
            // The arbiter runs on each instance before it is reset, while the instance still holds
            // this pass's state.
            s_c.arbiter(r);
    
            // Zeroes the instance's fields so the next pass starts every actor from the same
            // state.
            s_c.x1 = 0;
            s_c.x2 = 0;
            counter.record(r, 1);
            // The result fields are zeroed only after r has been passed to counter.record.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Inner class, so it reads the runner's config, control and workerSync. It runs actor1 on
     * every pair in each pass.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L2_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S2__S1__S2__S2_Test s;

        public EvbelixThread_actor1(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass re-reads the barrier, runs every stride, then ends or resets its quarter. The
         * returned counter holds only the outcomes this worker tallied.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int totalStride = (config.strideSize * config.strideCount);
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                 // Binds to slot 0 of config.localAffinityMap; the other workers use slots 1 to 3.
                 org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // The local s is the barrier for this pass and hides the field s.
                WorkerSync s = workerSync;
                int stopAt = 0;
                // Strides are [c, c+strideSize), and totalStride is an exact multiple of
                // strideSize. stopAt grows by 4, one per worker, so after stride k the checkpoint
                // value is 4k. For example, with 40 strides the values are 4, 8, up to 160.
                for (int c = 0; c < totalStride; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    stopAt += 4;
                    s.awaitCheckpoint(stopAt);
                }
                // The flag comes from this pass's barrier, so all four workers read the same value
                // and take the same branch.
                if (s.stopping) {
                    L1_L2_S2__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 0);
                    return counter;
                } else {
                    // Resetting happens after the last checkpoint of the pass, before any worker
                    // starts the next pass.
                    evbelix_consume_reinit(counter, ss, rs, null, totalStride, 0);
                    // The worker for which tryStartUpdate returns true builds and publishes the
                    // next barrier, using the current control.stopping.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Every worker calls postUpdate before re-reading workerSync at the top of the
                    // loop.
                    s.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            L1_L2_S2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                L1_L2_S2__S1__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int ci = r.evbelix_trap;
                // actor1 writes into rs[c]; the other workers act only on ss[c].
                s.actor1(r);
            }
        }

        /**
         * Clears references once the thread is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Same loop as the actor1 worker, but it runs actor2, binds to affinity slot 1 and handles
     * quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L2_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S2__S1__S2__S2_Test s;

        public EvbelixThread_actor2(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int totalStride = (config.strideSize * config.strideCount);
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                 org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                WorkerSync s = workerSync;
                int stopAt = 0;
                for (int c = 0; c < totalStride; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    stopAt += 4;
                    s.awaitCheckpoint(stopAt);
                }
                // As for actor1, the barrier's stopping flag chooses between the final tally and a
                // reset.
                if (s.stopping) {
                    L1_L2_S2__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalStride, 1);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            L1_L2_S2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                L1_L2_S2__S1__S2__S2_Test s = ss[c];
                // actor2 takes no result; only actor1 and the arbiter write into rs.
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Same loop as the actor1 worker, but it runs actor3, binds to affinity slot 2 and handles
     * quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L2_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S2__S1__S2__S2_Test s;

        public EvbelixThread_actor3(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int totalStride = (config.strideSize * config.strideCount);
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                 org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            for (;;) {
                WorkerSync s = workerSync;
                int stopAt = 0;
                for (int c = 0; c < totalStride; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    stopAt += 4;
                    s.awaitCheckpoint(stopAt);
                }
                if (s.stopping) {
                    L1_L2_S2__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 2);
                    return counter;
                } else {
                    // Resets quarter 2 only; the other quarters belong to the other workers.
                    evbelix_consume_reinit(counter, ss, rs, null, totalStride, 2);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            L1_L2_S2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                L1_L2_S2__S1__S2__S2_Test s = ss[c];
                // actor3 acts on the shared instance alone.
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Same loop as the actor1 worker, but it runs actor4, binds to affinity slot 3 and handles the
     * last quarter, which ends at totalStride.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L2_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S2__S1__S2__S2_Test s;

        public EvbelixThread_actor4(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int totalStride = (config.strideSize * config.strideCount);
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                 org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            for (;;) {
                WorkerSync s = workerSync;
                int stopAt = 0;
                for (int c = 0; c < totalStride; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    stopAt += 4;
                    s.awaitCheckpoint(stopAt);
                }
                if (s.stopping) {
                    // Index 3 gives the range from 3*totalStride/4 up to totalStride, so the last
                    // pair is tallied here.
                    L1_L2_S2__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalStride, 3);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor4(int strideStart, int strideEnd) {
            L1_L2_S2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                L1_L2_S2__S1__S2__S2_Test s = ss[c];
                // actor4 acts on the shared instance alone.
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
