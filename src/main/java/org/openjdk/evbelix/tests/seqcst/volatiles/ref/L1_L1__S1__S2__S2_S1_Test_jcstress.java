/*
 * Runs a four-thread concurrency test over L1_L1__S1__S2__S2_S1_Test objects and tallies the
 * LLLL_Result outcomes in Counter objects. sanityCheck first runs each actor once on a single
 * shared instance, then hands a resource estimator to config.adjustStrideCount. internalRun
 * allocates strideSize * strideCount test/result pairs and starts four CounterThreads that all
 * share those arrays. It then sleeps for config.time milliseconds and raises control.stopping.
 * Each worker walks every index in strides and meets the others at checkpoints held in the
 * volatile workerSync. Between rounds each worker consumes its own quarter of the arrays with
 * arbiter and Counter.record, and whichever thread wins tryStartUpdate installs the next
 * WorkerSync.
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
 * Runner specialised to LLLL_Result. The config and control objects used below are inherited from
 * Runner, and config is the one handed to super in the constructor.
 */
public final class L1_L1__S1__S2__S2_S1_Test_jcstress extends Runner<LLLL_Result> {

    // Synchronization state
    volatile WorkerSync workerSync;

    public L1_L1__S1__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check. A throwable stored by any actor thread is
     * rethrown here and stops the sanity check.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared instance. Only actor1 takes the result object; the other
     * three actors are called without it. The t field is passed null by evbelix_sanityCheck_API.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S1__S2__S2_S1_Test t;
        L1_L1__S1__S2__S2_S1_Test s;
LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__S1__S2__S2_S1_Test t, L1_L1__S1__S2__S2_S1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Clears every reference the thread holds; the caller does this only after join and after
         * checking throwable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
}
    }
    /**
     * Same shape as the actor1 check thread, but calls actor2, which takes no result argument, so
     * r is held but not passed.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S1__S2__S2_S1_Test t;
        L1_L1__S1__S2__S2_S1_Test s;
LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__S1__S2__S2_S1_Test t, L1_L1__S1__S2__S2_S1_Test s, LLLL_Result r) {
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
     * Same shape as the actor2 check thread, calling actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S1__S2__S2_S1_Test t;
        L1_L1__S1__S2__S2_S1_Test s;
LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__S1__S2__S2_S1_Test t, L1_L1__S1__S2__S2_S1_Test s, LLLL_Result r) {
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
     * Same shape as the actor2 check thread, calling actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__S1__S2__S2_S1_Test t;
        L1_L1__S1__S2__S2_S1_Test s;
LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__S1__S2__S2_S1_Test t, L1_L1__S1__S2__S2_S1_Test s, LLLL_Result r) {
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
     * Runs all four actors concurrently on one fresh instance and one fresh result. The threads
     * are joined in the order actor1 to actor4, and the first non-null throwable found is rethrown
     * before the later threads are purged. Exactly one outcome is recorded, with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_L1__S1__S2__S2_S1_Test s = new L1_L1__S1__S2__S2_S1_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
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
                // The arbiter runs only after all four joins, so Thread.join's happens-before edge
                // makes every actor's writes visible to it.
                s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over indices 0 to maxI-1 and returns how much
     * AllocProfileSupport.getAllocatedBytes() grew across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S1__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        int maxI;
        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1__S2__S2_S1_Test[] ss, LLLL_Result[] rs, int maxI) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.maxI = maxI;
        }
        @Override
        public long internalRun() {
            long bytesBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, maxI);
            long bytesAfter = AllocProfileSupport.getAllocatedBytes();
            // Worked example: readings of 1000 before and 1480 after give 480 bytes for this
            // actor's loop.
            return bytesAfter - bytesBefore;
        }
        private void evbelix_check_actor1(L1_L1__S1__S2__S2_S1_Test[] ss, LLLL_Result[] rs, int maxI) {
            for (int i = 0; i < maxI; i++) {
                L1_L1__S1__S2__S2_S1_Test s = ss[i];
LLLL_Result r = rs[i];
                s.actor1(r);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread, but calls actor2 without the result, so rs is held but
     * not read in the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        int maxI;
        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1__S2__S2_S1_Test[] ss, LLLL_Result[] rs, int maxI) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.maxI = maxI;
        }
        @Override
        public long internalRun() {
            long bytesBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, maxI);
            long bytesAfter = AllocProfileSupport.getAllocatedBytes();
            return bytesAfter - bytesBefore;
        }
        private void evbelix_check_actor2(L1_L1__S1__S2__S2_S1_Test[] ss, LLLL_Result[] rs, int maxI) {
            for (int i = 0; i < maxI; i++) {
                L1_L1__S1__S2__S2_S1_Test s = ss[i];
                s.actor2();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor2 resource thread, calling actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        int maxI;
        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1__S2__S2_S1_Test[] ss, LLLL_Result[] rs, int maxI) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.maxI = maxI;
        }
        @Override
        public long internalRun() {
            long bytesBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, maxI);
            long bytesAfter = AllocProfileSupport.getAllocatedBytes();
            return bytesAfter - bytesBefore;
        }
        private void evbelix_check_actor3(L1_L1__S1__S2__S2_S1_Test[] ss, LLLL_Result[] rs, int maxI) {
            for (int i = 0; i < maxI; i++) {
                L1_L1__S1__S2__S2_S1_Test s = ss[i];
                s.actor3();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor2 resource thread, calling actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S1__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        int maxI;
        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1__S2__S2_S1_Test[] ss, LLLL_Result[] rs, int maxI) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.maxI = maxI;
        }
        @Override
        public long internalRun() {
            long bytesBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, maxI);
            long bytesAfter = AllocProfileSupport.getAllocatedBytes();
            return bytesAfter - bytesBefore;
        }
        private void evbelix_check_actor4(L1_L1__S1__S2__S2_S1_Test[] ss, LLLL_Result[] rs, int maxI) {
            for (int i = 0; i < maxI; i++) {
                L1_L1__S1__S2__S2_S1_Test s = ss[i];
                s.actor4();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Measures one trial with i test/result pairs. estimation[0] accumulates bytes and
     * estimation[1] accumulates nanoseconds. Both slots are added to, never overwritten, so the
     * caller's array keeps running totals across calls. Every trial outcome is recorded into
     * counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;
        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }
        @Override
        public void runWith(int i, long[] estimation) {
            // Both the clock and the byte reading start before the arrays are allocated. The
            // totals therefore cover allocation, the four threads, the arbiter and the recording.
            long tAlloc = System.nanoTime();
            long mAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_L1__S1__S2__S2_S1_Test[] ss = new L1_L1__S1__S2__S2_S1_Test[i];
            LLLL_Result[] rs = new LLLL_Result[i];
            for (int c = 0; c < i; c++) {
                L1_L1__S1__S2__S2_S1_Test s = new L1_L1__S1__S2__S2_S1_Test();
                LLLL_Result r = new LLLL_Result();
                ss[c] = s;
                rs[c] = r;
            }
            // All four threads share the same arrays and the same i, so each index is driven by
            // all four actors.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, i);
LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, i);
LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, i);
LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, i);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join skips that thread's byte count and purge, and the method goes on
            // to join the next thread.
            try {
                t1.join();
                estimation[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                estimation[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                estimation[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                estimation[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }
            // Arbitration runs only after every join has been attempted, so it reads the state the
            // actors left behind.
            for (int c = 0; c < i; c++) {
                L1_L1__S1__S2__S2_S1_Test s = ss[c];
                LLLL_Result r = rs[c];
                s.arbiter(r);
            }
            for (int c = 0; c < i; c++) {
                LLLL_Result r = rs[c];
                counter.record(r, 1);
            }
            tAlloc = System.nanoTime() - tAlloc;
            mAlloc = AllocProfileSupport.getAllocatedBytes() - mAlloc;
            // estimation[0] receives both the per-thread deltas added above and this whole-trial
            // delta.
            estimation[0] += mAlloc;
            estimation[1] += tAlloc;
        }
    }
    /**
     * Hands config.adjustStrideCount an estimator that shares this counter, so trial outcomes land
     * in the same counter as the API check's single outcome.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        ResourceEstimator e = new TestResourceEstimator(counter);
        config.adjustStrideCount(e);
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Worked example: a strideSize of 100 and a strideCount of 5 give 500 pairs, and every
        // worker walks all 500 indices per round.
        int totalActions = config.strideSize * config.strideCount;
        L1_L1__S1__S2__S2_S1_Test[] s_objs = new L1_L1__S1__S2__S2_S1_Test[totalActions];
        LLLL_Result[] r_results = new LLLL_Result[totalActions];
        for (int i = 0; i < totalActions; i++) {
            s_objs[i] = new L1_L1__S1__S2__S2_S1_Test();
            r_results[i] = new LLLL_Result();
        }
        // Four parties, one per actor thread. The first argument is false, so the first round is
        // not created as a stopping round.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
        // Each worker receives the same two arrays; the transfer argument is null for every
        // thread.
        threads.add(new EvbelixThread_actor1(s_objs, r_results, null));
        threads.add(new EvbelixThread_actor2(s_objs, r_results, null));
        threads.add(new EvbelixThread_actor3(s_objs, r_results, null));
        threads.add(new EvbelixThread_actor4(s_objs, r_results, null));

        // Start threads
        for (CounterThread<LLLL_Result> t : threads) {
            t.start();
        }

        // Wait for testing time to elapse
        if (config.time > 0) {
            // With config.time of zero or less no sleep happens, so stopping is raised right after
            // the threads start. An interrupt also just ends the wait early.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // We still need to stop, make a fall through.
            }
        }
        // Workers read control.stopping only when a round's winner builds the next WorkerSync, so
        // a run ends at a round boundary and never mid-stride. The threads are returned still
        // running for the caller to collect.
        control.stopping = true;
        return threads;
    }
    /**
     * Final consumption for one worker: arbitrates and records its quarter of the indices without
     * resetting anything, since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_L1__S1__S2__S2_S1_Test[] s_objs, LLLL_Result[] r_results, L1_L1__S1__S2__S2_S1_Test transfer, int totalActions, int witnessIndex) {
        // Adjacent quarters share bounds, so together they cover 0 to totalActions exactly once.
        // With totalActions = 10 the quarters are [0,2), [2,5), [5,7) and [7,10). The products are
        // int, so 4 * totalActions must fit in an int.
        int lower = (witnessIndex + 0) * totalActions / 4;
        int upper = (witnessIndex + 1) * totalActions / 4;
        for (int e = lower; e < upper; e++) {
            LLLL_Result r = r_results[e];
            L1_L1__S1__S2__S2_S1_Test s = s_objs[e];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Consumption between rounds for one worker. For its quarter it arbitrates, records, then
     * nulls the test's x1/x2 and the result's r1 to r4, so the next round starts from null fields.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_L1__S1__S2__S2_S1_Test[] s_objs, LLLL_Result[] r_results, L1_L1__S1__S2__S2_S1_Test transfer, int totalActions, int witnessIndex) {
        int lower = (witnessIndex + 0) * totalActions / 4;
        int upper = (witnessIndex + 1) * totalActions / 4;
        for (int e = lower; e < upper; e++) {
            LLLL_Result r = r_results[e];
            L1_L1__S1__S2__S2_S1_Test s = s_objs[e];
            s.arbiter(r);
// Cleared only after arbiter has read the round's state; clearing first would hand arbiter the
// reset values.
s.x1 = null;
s.x2 = null;
            counter.record(r, 1);
// The result is cleared after counter.record, so the outcome passed to the counter is taken before
// the reset.
r.r1 = null;
r.r2 = null;
r.r3 = null;
r.r4 = null;
        }
    }

    /**
     * Inner, non-static class, so it reads the enclosing runner's config, control and workerSync.
     * It returns its own Counter, which holds only the outcomes of quarter 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_L1__S1__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        L1_L1__S1__S2__S2_S1_Test transferS;

        public EvbelixThread_actor1(L1_L1__S1__S2__S2_S1_Test[] ss, LLLL_Result[] rs, L1_L1__S1__S2__S2_S1_Test transferS) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.transferS = transferS;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs every stride and then either finishes with the final consumption or
         * resets quarter 0 for the next round. The loop exits only through the stopping branch.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int totalActions = config.strideSize * config.strideCount;

            // Initialize the counter.
            Counter<LLLL_Result> result = new Counter<>();

            //------------ STRIDE LOOP
            int strideSize = config.strideSize;

            // Bind to local CPU if requested
            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to actor1; the other actors use slots 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // workerSync is read once per round, so every stride in the round waits on the same
            // sync even if another thread installs a new one.
            while (true) {
                // Load the current sync object for this round
                WorkerSync sync = workerSync;

                int checkpoint = 0;

                // Run the actions
                for (int i = 0; i < totalActions; i += strideSize) {
                    // Because totalActions equals strideSize * strideCount, maxI never exceeds
                    // totalActions.
                    int maxI = i + strideSize;
                    evbelix_stride_actor1(i, maxI);
                    // Worked example: with strideCount 3, the checkpoints awaited are 4, 8 and 12.
                    // The step of 4 matches the four parties given to WorkerSync.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // We are stopping, do cleanup
                if (sync.stopping) {
                    // consume last items:
                    evbelix_ni_consume_final(result, ss, rs, transferS, totalActions, 0);
                    // Leaves the loop after consuming quarter 0; the returned counter is the only
                    // output of this thread.
                    break;
                }

                // Intermediate consumption, resetting the state for the next round
                evbelix_consume_reinit(result, ss, rs, transferS, totalActions, 0);

                // Try the update under state ownership:
                if (sync.tryStartUpdate()) {
                    // Only the thread for which tryStartUpdate returns true installs the next
                    // sync. It carries the current control.stopping, which is how the stop signal
                    // reaches the workers.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every thread, whether or not it won the update.
                sync.postUpdate();
                //------------ STRIDE LOOP
            }
            return result;
        }

        /**
         * Copies the arrays into locals before the loop; only actor1 also passes its result
         * object.
         */
        private void evbelix_stride_actor1(int from, int maxI) {
            L1_L1__S1__S2__S2_S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int i = from; i < maxI; i++) {
                L1_L1__S1__S2__S2_S1_Test s = ss[i];
                LLLL_Result r = rs[i];
                // selective trap
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            transferS = null;
        }
    }
    /**
     * Same as EvbelixThread_actor1, but runs actor2, binds to affinity slot 1 and consumes quarter
     * 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_L1__S1__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        L1_L1__S1__S2__S2_S1_Test transferS;

        public EvbelixThread_actor2(L1_L1__S1__S2__S2_S1_Test[] ss, LLLL_Result[] rs, L1_L1__S1__S2__S2_S1_Test transferS) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.transferS = transferS;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1's loop, using witness index 1.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int totalActions = config.strideSize * config.strideCount;

            // Initialize the counter.
            Counter<LLLL_Result> result = new Counter<>();

            //------------ STRIDE LOOP
            int strideSize = config.strideSize;

            // Bind to local CPU if requested
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Load the current sync object for this round
                WorkerSync sync = workerSync;

                int checkpoint = 0;

                // Run the actions
                for (int i = 0; i < totalActions; i += strideSize) {
                    int maxI = i + strideSize;
                    evbelix_stride_actor2(i, maxI);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // We are stopping, do cleanup
                if (sync.stopping) {
                    // consume last items:
                    evbelix_ni_consume_final(result, ss, rs, transferS, totalActions, 1);
                    break;
                }

                // Intermediate consumption, resetting the state for the next round
                evbelix_consume_reinit(result, ss, rs, transferS, totalActions, 1);

                // Try the update under state ownership:
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
                //------------ STRIDE LOOP
            }
            return result;
        }

        /**
         * Calls actor2 for each index in [from, maxI); the result array is not read.
         */
        private void evbelix_stride_actor2(int from, int maxI) {
            L1_L1__S1__S2__S2_S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int i = from; i < maxI; i++) {
                L1_L1__S1__S2__S2_S1_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            transferS = null;
        }
    }
    /**
     * Same as EvbelixThread_actor2, but runs actor3, binds to affinity slot 2 and consumes quarter
     * 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_L1__S1__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        L1_L1__S1__S2__S2_S1_Test transferS;

        public EvbelixThread_actor3(L1_L1__S1__S2__S2_S1_Test[] ss, LLLL_Result[] rs, L1_L1__S1__S2__S2_S1_Test transferS) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.transferS = transferS;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as actor1's loop, using witness index 2.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int totalActions = config.strideSize * config.strideCount;

            // Initialize the counter.
            Counter<LLLL_Result> result = new Counter<>();

            //------------ STRIDE LOOP
            int strideSize = config.strideSize;

            // Bind to local CPU if requested
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                // Load the current sync object for this round
                WorkerSync sync = workerSync;

                int checkpoint = 0;

                // Run the actions
                for (int i = 0; i < totalActions; i += strideSize) {
                    int maxI = i + strideSize;
                    evbelix_stride_actor3(i, maxI);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // We are stopping, do cleanup
                if (sync.stopping) {
                    // consume last items:
                    evbelix_ni_consume_final(result, ss, rs, transferS, totalActions, 2);
                    break;
                }

                // Intermediate consumption, resetting the state for the next round
                evbelix_consume_reinit(result, ss, rs, transferS, totalActions, 2);

                // Try the update under state ownership:
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
                //------------ STRIDE LOOP
            }
            return result;
        }

        /**
         * Calls actor3 for each index in [from, maxI).
         */
        private void evbelix_stride_actor3(int from, int maxI) {
            L1_L1__S1__S2__S2_S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int i = from; i < maxI; i++) {
                L1_L1__S1__S2__S2_S1_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            transferS = null;
        }
    }
    /**
     * Same as EvbelixThread_actor2, but runs actor4, binds to affinity slot 3 and consumes the
     * last quarter, which ends at totalActions.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_L1__S1__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        L1_L1__S1__S2__S2_S1_Test transferS;

        public EvbelixThread_actor4(L1_L1__S1__S2__S2_S1_Test[] ss, LLLL_Result[] rs, L1_L1__S1__S2__S2_S1_Test transferS) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.transferS = transferS;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as actor1's loop, using witness index 3.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int totalActions = config.strideSize * config.strideCount;

            // Initialize the counter.
            Counter<LLLL_Result> result = new Counter<>();

            //------------ STRIDE LOOP
            int strideSize = config.strideSize;

            // Bind to local CPU if requested
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                // Load the current sync object for this round
                WorkerSync sync = workerSync;

                int checkpoint = 0;

                // Run the actions
                for (int i = 0; i < totalActions; i += strideSize) {
                    int maxI = i + strideSize;
                    evbelix_stride_actor4(i, maxI);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // We are stopping, do cleanup
                if (sync.stopping) {
                    // consume last items:
                    evbelix_ni_consume_final(result, ss, rs, transferS, totalActions, 3);
                    break;
                }

                // Intermediate consumption, resetting the state for the next round
                evbelix_consume_reinit(result, ss, rs, transferS, totalActions, 3);

                // Try the update under state ownership:
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
                //------------ STRIDE LOOP
            }
            return result;
        }

        /**
         * Calls actor4 for each index in [from, maxI).
         */
        private void evbelix_stride_actor4(int from, int maxI) {
            L1_L1__S1__S2__S2_S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int i = from; i < maxI; i++) {
                L1_L1__S1__S2__S2_S1_Test s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            transferS = null;
        }
    }
}
