/*
 * Runs a three-actor stress test over the state class L1_L2__S1_S2__S2_Test. sanityCheck first
 * runs each actor once on a single shared instance, then runs a timed batch through a
 * ResourceEstimator. internalRun starts three worker threads that each call one actor across the
 * same arrays of state and result objects. Each worker walks the arrays in strides and reaches a
 * WorkerSync checkpoint after each stride; after a full pass it judges, records and resets its
 * third of the results, and one worker publishes a fresh WorkerSync. The volatile workerSync field
 * and control.stopping are shared by every thread.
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

public final class L1_L2__S1_S2__S2_Test_jcstress extends Runner<LLLL_Result> {
    /**
     * Replaced after each full pass by the worker whose tryStartUpdate returns true; volatile so
     * the read at the top of every worker loop sees the newest instance.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1_S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        // The API pass runs first, so an actor that throws fails the check before the batched
        // resource run is measured.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once for the API check; the caller passes null for t, so only s and r are used.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test s, LLLL_Result r) {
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
            // Clears references once the thread has been joined so the state and result can be
            // collected.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 checker, but actor2 takes no result object, so r is held only to be
     * cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test s, LLLL_Result r) {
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
     * Same shape as the actor2 checker, calling actor3, which also takes no result object.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test s, LLLL_Result r) {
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
     * Runs all three actors at once, each exactly once, on one state object and one result, then
     * lets the arbiter add its reads and records the result with count 1. Threads are joined in
     * order and a stored throwable is rethrown at once, so a failure in t1 is thrown before t2 and
     * t3 are joined.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable  {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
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
        // Runs only after all three joins, so the arbiter reads the state after every actor has
        // finished.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Calls actor1 on every state in index order and returns the bytes allocated meanwhile, taken
     * as the change in AllocProfileSupport.getAllocatedBytes across the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Read just before the loop, so thread start-up is left out of the figure.
            long apc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - apc;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 checker but calls actor2 with no result; rs is kept only so purge can
     * clear it.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long apc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - apc;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor2 checker but calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long apc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - apc;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Builds size fresh state and result pairs, runs the three checkers over them, then runs the
     * arbiter on each pair and records it. rs[0] gathers allocated bytes and rs[1] elapsed
     * nanoseconds; both are added to whatever the caller already holds there.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] rs) {
            // Timing and the allocation baseline start before the arrays are built, so setup cost
            // counts in both totals.
            long tic = System.nanoTime();
            long apc = AllocProfileSupport.getAllocatedBytes();
            // Prepare
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[size];
            LLLL_Result[] rs0 = new LLLL_Result[size];
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test s0 = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test();
                LLLL_Result r = new LLLL_Result();
                ss[c] = s0;
                rs0[c] = r;
            }
            // Start
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs0, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs0, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs0, size);
            t1.start();
            t2.start();
            t3.start();
            // Join
            try {
                // An interrupted join is swallowed, which leaves that thread's bytes out of rs[0]
                // and skips its purge.
                t1.join();
                rs[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex) {
            }
            try {
                t2.join();
                rs[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex) {
            }
            try {
                t3.join();
                rs[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ex) {
            }
            // Check
            for (int c = 0; c < size; c++) {
                // Each pair is judged once, after all three join attempts.
                ss[c].arbiter(rs0[c]);
            }
            // Record
            for (int c = 0; c < size; c++) {
                counter.record(rs0[c], 1);
            }
            long toc = System.nanoTime();
            long apc2 = AllocProfileSupport.getAllocatedBytes();
            // This whole-method difference, which covers setup, the threads and recording, is
            // added on top of the per-thread figures added after each join.
            rs[0] += apc2 - apc;
            rs[1] += toc - tic;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable  {
        ResourceEstimator resourceChecker = new TestResourceEstimator(counter);
        // Only the estimator is handed over here; internalRun later sizes its arrays from
        // config.strideSize times config.strideCount.
        config.adjustStrideCount(resourceChecker);
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 5 give 500 state and result pairs, which every
        // worker walks in five strides of 100.
        int size = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[size];
        LLLL_Result[] rs = new LLLL_Result[size];
        for (int c = 0; c < size; c++) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test s0 = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test();
            LLLL_Result r = new LLLL_Result();
            ss[c] = s0;
            rs[c] = r;
        }
        // The first WorkerSync has stopping false and 3 parties, one per worker thread.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Workers copy this flag into each WorkerSync they create, so it stays false until the
        // sleep below ends.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Any binding failure is ignored, and the run goes on unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Whatever
            }
        }

        ArrayList<CounterThread<LLLL_Result>> ts = new ArrayList<CounterThread<LLLL_Result>>(3);
        // The single-state argument is null; the workers and the consume methods use only the
        // arrays.
        ts.add(new EvbelixThread_actor1(ss, rs, null));
        ts.add(new EvbelixThread_actor2(ss, rs, null));
        ts.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread<LLLL_Result> t : ts) {
            t.start();
        }

        // With a time of 0 or less the stop is requested at once, so the workers finish after the
        // next WorkerSync swap.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore.
            }
        }
        // Workers see this only through the next WorkerSync built after tryStartUpdate; the
        // threads are returned here without being joined.
        control.stopping = true;
        return ts;
    }

    // ------------------------ Concurrent code

    

    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[] ss, LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test s, int size, int sIdx) {
        // Splits [0, size) into three contiguous slices by worker index. For example, size 10
        // gives 0..3, 3..6 and 6..10, so the remainder falls to the last worker and no index is
        // skipped or shared.
        int begin = (size * sIdx) / 3;
        int end = (size * (sIdx+1)) / 3;

        for (int i = begin; i < end; i++) {
            LLLL_Result r = rs[i];
            // The arbiter fills in its reads before the result is counted.
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }
    

    /**
     * Uses the same three-way split as the final consume, but after judging and recording each
     * pair it resets the state and the result. This lets the same arrays serve the next pass
     * without new allocation.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[] ss, LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test s, int size, int sIdx) {
        int begin = (size * sIdx) / 3;
        int end = (size * (sIdx+1)) / 3;

        for (int i = begin; i < end; i++) {
            LLLL_Result r = rs[i];
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test s0 = ss[i];
            // Must run before the reset below, which wipes x1 and x2.
            s0.arbiter(r);
            // Deeply reinitialize the object
            
            s0.x1 = null;
            s0.x2 = null;
            
            // Recorded while r still holds this round's four values; the reset that follows would
            // otherwise record nulls.
            counter.record(r, 1);
            
            // Deeply reinitialize the result
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }
    

    /**
     * Worker for actor1; it is the only worker that passes result objects to its actor.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[] ss;
        LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test s;
        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[] ss, LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            // Uses the same size and stride formula as internalRun, so all three workers walk
            // identical index ranges.
            int size = config.strideSize * config.strideCount;
            int thisStrideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();

                if (config.localAffinity) {
                    // Binds this worker to slot 0 of the affinity map; actor2 and actor3 use slots
                    // 1 and 2.
                    AffinitySupport.bind(config.localAffinityMap[0]);
                }

            while (true) {
                // Read once per pass, so the strides and the stop check use one instance even if
                // another worker publishes a new one meanwhile.
                WorkerSync sync = workerSync;
                int barCtr = 0;
                for (int c = 0; c < size; c += thisStrideSize) {
                    evbelix_stride_actor1(c, c + thisStrideSize);
                    // Adds the party count for each stride, so after the k-th stride the
                    // checkpoint value is 3k; for example, the fifth stride passes 15.
                    barCtr += 3;
                    sync.awaitCheckpoint(barCtr);
                }

                // In a stopping round the results are judged and recorded but not reset, and the
                // loop ends, returning this worker's counter.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 0);
                    break;
                }

                // Slice 0 belongs to this worker and slices 1 and 2 to the others, so each result
                // is judged once per pass.
                evbelix_consume_reinit(counter, ss, rs, s, size, 0);
                // Only the worker for which this returns true builds the next WorkerSync, copying
                // the current control.stopping into it. postUpdate follows on both paths.
                boolean onFinalCheckpoint = sync.tryStartUpdate();
                if (onFinalCheckpoint) {
                    WorkerSync newInstance;
                        newInstance = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                        workerSync = newInstance;
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor1(int from, int to) {
            // The array fields are copied into locals before the per-element loop.
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test s0 = ss[c];
                LLLL_Result r = rs[c];
                // The value read from r.evbelix_trap is never used.
                int prevCtr = r.evbelix_trap;
                s0.actor1(r);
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
     * Worker for actor2. It follows the same pass, checkpoint and swap cycle as actor1, but its
     * strides call actor2 with no result and it owns slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[] ss;
        LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test s;
        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[] ss, LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int thisStrideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();

                if (config.localAffinity) {
                    // Slot 1 of the affinity map is this worker's.
                    AffinitySupport.bind(config.localAffinityMap[1]);
                }

            while (true) {
                WorkerSync sync = workerSync;
                int barCtr = 0;
                for (int c = 0; c < size; c += thisStrideSize) {
                    evbelix_stride_actor2(c, c + thisStrideSize);
                    barCtr += 3;
                    sync.awaitCheckpoint(barCtr);
                }

                if (sync.stopping) {
                    // Slice index 1 must match the index passed to the reinit consume below, or
                    // results would be judged twice or skipped.
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, s, size, 1);
                boolean onFinalCheckpoint = sync.tryStartUpdate();
                if (onFinalCheckpoint) {
                    WorkerSync newInstance;
                        newInstance = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                        workerSync = newInstance;
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test s0 = ss[c];
                s0.actor2();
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
     * Worker for actor3. It follows the same cycle as the other two, calling actor3 with no result
     * and owning slice 2, which also takes the remainder of the three-way split.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[] ss;
        LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test s;
        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[] ss, LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int thisStrideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();

                if (config.localAffinity) {
                    // Slot 2 of the affinity map is this worker's.
                    AffinitySupport.bind(config.localAffinityMap[2]);
                }

            while (true) {
                WorkerSync sync = workerSync;
                int barCtr = 0;
                for (int c = 0; c < size; c += thisStrideSize) {
                    evbelix_stride_actor3(c, c + thisStrideSize);
                    barCtr += 3;
                    sync.awaitCheckpoint(barCtr);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 2);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, s, size, 2);
                boolean onFinalCheckpoint = sync.tryStartUpdate();
                if (onFinalCheckpoint) {
                    WorkerSync newInstance;
                        newInstance = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                        workerSync = newInstance;
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2__S1_S2__S2_Test s0 = ss[c];
                s0.actor3();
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
