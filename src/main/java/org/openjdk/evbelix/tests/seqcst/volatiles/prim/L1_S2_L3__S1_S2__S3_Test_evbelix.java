/*
 * Runs three actors of one test state class at the same time over arrays of state and result
 * pairs, and counts what the arbiter sees for each pair. sanityCheck first runs each actor once in
 * its own thread on a single object. It then hands a resource estimator to
 * config.adjustStrideCount; both steps record into the caller's counter. internalRun allocates the
 * pairs once, installs a non-stopping WorkerSync, starts three workers, sleeps for config.time and
 * then raises control.stopping. Each worker runs every stride and meets the others at checkpoints
 * of the current sync, then arbitrates and resets its own third of the indices. One worker per
 * round installs a fresh sync that copies control.stopping, and the round whose sync is stopping
 * is the last.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Runs the three actors of one test state type over arrays of shared state and result objects, and
 * counts the outcomes the arbiter records for each index.
 */
public final class L1_S2_L3__S1_S2__S3_Test_evbelix extends Runner<IIIII_Result> {

    /**
     * Shared by all three workers and replaced once per round by the worker whose tryStartUpdate
     * succeeds. Being volatile, the read at the top of each worker's round sees the most recently
     * installed object.
     */
    volatile WorkerSync sync;

    /**
     * The config kept here supplies strideSize, strideCount, time, spinLoopStyle and the affinity
     * settings read later by the workers.
     */
    public L1_S2_L3__S1_S2__S3_Test_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> results) throws Throwable {
        // If an actor throws during the API check, the exception propagates and the resource check
        // never runs.
        evbelix_sanityCheck_API(results);
        // Both checks record outcomes into the same results counter that the caller passed in.
        evbelix_sanityCheck_Resource(results);
    }

    /**
     * Thread for the single API-check call of actor1; t is always passed null here.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_L3__S1_S2__S3_Test t;
        L1_S2_L3__S1_S2__S3_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_S2_L3__S1_S2__S3_Test t, L1_S2_L3__S1_S2__S3_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            // The caller reads throwable() after join to learn whether this call failed.
            s.actor1(r);
        }
        /**
         * Called only after a successful join, dropping the references to the state and result
         * objects.
         */
        public void purge() {
            t = null; s = null; r = null;
        }
    }
    /**
     * Same shape as the actor1 check thread, but it calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_L3__S1_S2__S3_Test t;
        L1_S2_L3__S1_S2__S3_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_S2_L3__S1_S2__S3_Test t, L1_S2_L3__S1_S2__S3_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor2();
        }
        public void purge() {
            t = null; s = null; r = null;
        }
    }
    /**
     * Same shape again, calling actor3, which also takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_L3__S1_S2__S3_Test t;
        L1_S2_L3__S1_S2__S3_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_S2_L3__S1_S2__S3_Test t, L1_S2_L3__S1_S2__S3_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor3();
        }
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Runs each actor once on a single state object, each in its own thread. The joins go in actor
     * order, so the first failing actor in that order is the one rethrown. The arbiter runs only
     * after all three joins, so it reads final values.
     */
    private void evbelix_sanityCheck_API(final Counter<IIIII_Result> counter) throws Throwable {
        // One fresh state object and one result are shared by all three threads, so the actors act
        // on the same fields as they do in a real round.
        L1_S2_L3__S1_S2__S3_Test s = new L1_S2_L3__S1_S2__S3_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        // All three start before any join, so the actor calls can overlap.
        t1.start(); t2.start(); t3.start();
        // If t1 failed, the method throws here and t2 and t3 are neither joined nor purged.
        t1.join(); if (t1.throwable() != null) throw t1.throwable(); t1.purge();
        t2.join(); if (t2.throwable() != null) throw t2.throwable(); t2.purge();
        t3.join(); if (t3.throwable() != null) throw t3.throwable(); t3.purge();
        // The single outcome of this check is added to the counter with weight 1.
        s.arbiter(r); counter.record(r, 1L);
    }

    /**
     * Runs actor1 over every index of the shared arrays and returns the bytes this thread
     * allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_L3__S1_S2__S3_Test[] ss;
        IIIII_Result[] rs;
        /**
         * Number of leading indices to process; runWith passes the full array length.
         */
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_S2_L3__S1_S2__S3_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            // Measures allocation on this thread only, around the actor loop.
            long allocatedBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // This difference is what result() yields to runWith, which adds it to res[0].
            return AllocProfileSupport.getAllocatedBytes() - allocatedBefore;
        }
        private void evbelix_check_actor1(L1_S2_L3__S1_S2__S3_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }
        /**
         * Only the array references are cleared; size keeps its value.
         */
        public void purge() {
            ss = null; rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread but calls actor2 on each state, with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_L3__S1_S2__S3_Test[] ss;
        IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_S2_L3__S1_S2__S3_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long allocatedBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBefore;
        }
        private void evbelix_check_actor2(L1_S2_L3__S1_S2__S3_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }
        public void purge() {
            ss = null; rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread but calls actor3 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_L3__S1_S2__S3_Test[] ss;
        IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_S2_L3__S1_S2__S3_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long allocatedBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBefore;
        }
        private void evbelix_check_actor3(L1_S2_L3__S1_S2__S3_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Runs a complete small round of count pairs with no stride checkpoints, measuring its cost.
     * It is handed to config.adjustStrideCount.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        /**
         * Receives the outcome of every probe sample, so resource probing adds to the test's
         * totals.
         */
        final Counter<IIIII_Result> result;

        public TestResourceEstimator(final Counter<IIIII_Result> result) {
            this.result = result;
        }

        /**
         * Adds allocated bytes to res[0] and elapsed nanoseconds to res[1]; the values accumulate
         * across calls. An interrupted join skips adding that thread's bytes.
         */
        @Override
        public void runWith(int count, long[] res) {
            // Both baselines are taken before the arrays are built, so setup time and setup
            // allocation are part of what is added to res.
            long timeBefore = System.nanoTime();
            long allocatedBefore = AllocProfileSupport.getAllocatedBytes();
            // With count 0 the arrays are empty, the threads do nothing and nothing is recorded,
            // yet res[1] still grows by the elapsed time.
            L1_S2_L3__S1_S2__S3_Test[] ss = new L1_S2_L3__S1_S2__S3_Test[count];
            IIIII_Result[] rs = new IIIII_Result[count];
            for (int c = 0; c < count; c++) {
                L1_S2_L3__S1_S2__S3_Test s = new L1_S2_L3__S1_S2__S3_Test();
                rs[c] = new IIIII_Result();
                ss[c] = s;
            }
            // All three threads share the same arrays, so index c sees all three actors.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            // The threads run at the same time over all indices, like one real round made of a
            // single stride.
            t1.start(); t2.start(); t3.start();
            // Each worker's bytes are added as its join completes, in actor order.
            try { t1.join(); res[0] += t1.result(); t1.purge(); } catch (InterruptedException e) {}
            try { t2.join(); res[0] += t2.result(); t2.purge(); } catch (InterruptedException e) {}
            try { t3.join(); res[0] += t3.result(); t3.purge(); } catch (InterruptedException e) {}
            // Every arbiter call comes after all three joins, so each result holds final field
            // values before it is recorded.
            for (int c = 0; c < count; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Recording is a separate pass, done only after every arbiter call has finished.
            for (int c = 0; c < count; c++) {
                result.record(rs[c], 1L);
            }
            // The end time is taken after recording, so res[1] covers setup, the actor run,
            // arbitration and recording.
            long timeAfter = System.nanoTime();
            long allocatedAfter = AllocProfileSupport.getAllocatedBytes();
            // This delta is measured on the calling thread and comes on top of the worker totals.
            // With workers at 100, 200 and 300 bytes and 500 on the caller, res[0] grows by 1100.
            res[0] += allocatedAfter - allocatedBefore;
            res[1] += timeAfter - timeBefore;
        }
    }

    private void evbelix_sanityCheck_Resource(final Counter<IIIII_Result> counter) throws Throwable {
        // The estimator records its samples into this same counter, so resource probing also adds
        // outcomes.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Does not join the workers it starts. They finish by themselves once a round's sync is
     * stopping, each returning its own counter.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Every state and result object is allocated once here and reused by all rounds;
        // consume_reinit zeroes them between rounds.
        int subSamples = config.strideSize * config.strideCount;
        // Pairs share an index across the two arrays. With strideSize 4 and strideCount 3 there
        // are 12 pairs, and the product must fit in an int.
        L1_S2_L3__S1_S2__S3_Test[] ss = new L1_S2_L3__S1_S2__S3_Test[subSamples];
        IIIII_Result[] rs = new IIIII_Result[subSamples];
        for (int c = 0; c < subSamples; c++) {
            L1_S2_L3__S1_S2__S3_Test s = new L1_S2_L3__S1_S2__S3_Test();
            rs[c] = new IIIII_Result();
            ss[c] = s;
        }
        // The first sync starts with stopping false, so workers always complete at least one full
        // round.
        sync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before the workers start, so a sync installed after the first round stays
        // non-stopping unless the sleep has already ended.
        control.stopping = false;

        // Workers bind themselves separately, each to its own entry of localAffinityMap.
        if (config.localAffinity) {
            // A binding failure is ignored and the run continues without affinity.
            try { AffinitySupport.tryBind(); } catch (Exception e) { /* do nothing */ }
        }
        // Capacity three, one slot per actor thread.
        ArrayList<CounterThread<IIIII_Result>> iterationTasks = new ArrayList<CounterThread<IIIII_Result>>(3);
        // All three workers get the same arrays and a null state argument.
        iterationTasks.add(new EvbelixThread_actor1(ss, rs, null));
        iterationTasks.add(new EvbelixThread_actor2(ss, rs, null));
        iterationTasks.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<IIIII_Result> c : iterationTasks) {
            c.start();
        }
        // Workers run while this thread sleeps. An interrupt only shortens the wait. The threads
        // are returned still running.
        if (config.time > 0) {
            // With time 0 or less there is no sleep. Because the first sync is never stopping, the
            // final round is at the earliest the second round.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // break early
            }
        }
        // Each WorkerSync created after this copies the flag, which is how workers learn to finish
        // at a round boundary.
        control.stopping = true;
        // Workers may still finish a non-final round after this point, since the flag reaches them
        // only through the next sync a worker installs.
        return iterationTasks;
    }

    /**
     * Final round: results are recorded without resetting, since no later round reuses these
     * objects.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_S2_L3__S1_S2__S3_Test[] ss, IIIII_Result[] rs, L1_S2_L3__S1_S2__S3_Test s, int size, int num) {
        // Splits the indices into three contiguous, non-overlapping slices by integer division,
        // one slice per actor thread. For size 10, num 0 gets [0,3), num 1 gets [3,6) and num 2
        // gets [6,10). (num + 1) * size must fit in an int, so size must be at most
        // Integer.MAX_VALUE / 3.
        int off = (num * size) / 3;
        // The max of slice num equals the off of slice num + 1, so the three slices together cover
        // every index in [0, size) exactly once.
        int max = ((num + 1) * size) / 3;
        for (int c = off; c < max; c++) {
            IIIII_Result r = rs[c];
            // The s parameter serves as a loop variable here; callers pass null and it is
            // overwritten for each index.
            s = ss[c];
            s.arbiter(r); counter.record(r, 1L);
        }
    }
    /**
     * Uses the same three-way split as the final consume, so each worker reads and resets only its
     * own indices, and no two threads touch the same pair here.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_S2_L3__S1_S2__S3_Test[] ss, IIIII_Result[] rs, L1_S2_L3__S1_S2__S3_Test s, int size, int num) {
        int off = (num * size) / 3;
        int max = ((num + 1) * size) / 3;
        for (int c = off; c < max; c++) {
            IIIII_Result r = rs[c];
            s = ss[c];
            // The arbiter must read the fields before they are zeroed. The result must be recorded
            // before it is cleared, so the next round starts from all-zero state.
            s.arbiter(r);
            // Sets the three state fields back to zero so the next round's actors start from the
            // initial values.
            s.x1 = 0; s.x2 = 0; s.x3 = 0;
            counter.record(r, 1L);
            // All five result slots are cleared, so nothing from this round can show up in the
            // next recorded outcome.
            r.r1 = 0; r.r2 = 0; r.r3 = 0; r.r4 = 0; r.r5 = 0;
        }
    }

    /**
     * Inner class, so it reads the runner's config, control and sync directly. It runs actor1 over
     * every index each round and consumes slice 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_S2_L3__S1_S2__S3_Test[] ss;
        IIIII_Result[] rs;
        /**
         * Passed null by internalRun; the iteration loop uses a local WorkerSync of the same name.
         */
        L1_S2_L3__S1_S2__S3_Test s;
        public EvbelixThread_actor1(L1_S2_L3__S1_S2__S3_Test[] ss, IIIII_Result[] rs, L1_S2_L3__S1_S2__S3_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            // The returned counter holds slice 0's outcomes from every round this worker ran.
            return evbelix_iteration_actor1();
        }

        /**
         * Each loop pass is one round: run every stride, then consume this thread's third of the
         * results.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            // Uses the same formula as internalRun, so it matches the length of the shared arrays.
            int subSamples = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            // One counter per worker, kept across rounds and written only by this thread.
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();
            // Actor 1 binds to entry 0 of the affinity map; actors 2 and 3 use entries 1 and 2.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);
            // Leaves only through the stopping branch, which returns the counter.
            while (true) {
                // Takes a snapshot of sync for this round. All checks below use this object even
                // if another worker replaces the field.
                WorkerSync s = sync;
                // Counts expected arrivals at this round's checkpoints rather than array
                // positions, and restarts with each new sync snapshot.
                int off = 0;

                // Makes strideCount passes. With strideSize 4 and strideCount 3, the strides are
                // [0,4), [4,8) and [8,12), with checkpoints 3, 6 and 9.
                for (int ss = 0; ss < subSamples; ss += strideSize) {
                    // Strides never overrun the arrays, because subSamples is an exact multiple of
                    // strideSize.
                    evbelix_stride_actor1(ss, ss + strideSize);
                    // The checkpoint target grows by 3 per stride, one arrival for each of the
                    // three workers.
                    off += 3;
                    // The consume step after this loop reads and resets indices written by all
                    // three workers, so it relies on this last checkpoint of the round.
                    s.awaitCheckpoint(off);
                }

                // stopping is read from this round's sync, not from control, so all three workers
                // make the same choice for the same round.
                if (s.stopping) {
                    // Last round: slice 0 is arbitrated and recorded without a reset, and
                    // returning ends this worker.
                    evbelix_ni_consume_final(counter, ss, rs, null, subSamples, 0);
                    return counter;
                } else {
                    // Records slice 0 and zeroes its state and results before the next round
                    // reuses them.
                    evbelix_consume_reinit(counter, ss, rs, null, subSamples, 0);
                    // Only a worker for which tryStartUpdate returns true installs the next sync.
                    // Every worker calls postUpdate either way.
                    if (s.tryStartUpdate()) {
                        // The new sync copies control.stopping as it is now, so a stop raised
                        // during this round takes effect on the following round.
                        sync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    // Called on the old sync by all three workers; the next round then reads the
                    // field again at the top of the loop.
                    s.postUpdate();
                }
            }
        }
        /**
         * Runs actor1 over [off, max); only actor1 writes into the result at each index.
         */
        private void evbelix_stride_actor1(int off, int max) {
            // The loop works on local copies of the array fields.
            L1_S2_L3__S1_S2__S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = off; c < max; c++) {
                L1_S2_L3__S1_S2__S3_Test s = ss[c];
                IIIII_Result r = rs[c];
                int evbelix_cle = r.evbelix_trap;
                // The result at index c is written here by actor1 and read later by the consume
                // step of whichever worker owns index c.
                s.actor1(r);
            }
        }
        @Override
        public void purge() {
            // Clears the arrays and the state reference held by this worker.
            ss = null; rs = null; s = null;
        }
    }
    /**
     * Same round structure as actor1's worker, but it calls actor2, which takes no result, and
     * consumes slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_S2_L3__S1_S2__S3_Test[] ss;
        IIIII_Result[] rs;
        L1_S2_L3__S1_S2__S3_Test s;
        public EvbelixThread_actor2(L1_S2_L3__S1_S2__S3_Test[] ss, IIIII_Result[] rs, L1_S2_L3__S1_S2__S3_Test s) {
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
            int subSamples = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();
            // Binds to entry 1 of the affinity map.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);
            while (true) {
                WorkerSync s = sync;
                int off = 0;

                for (int ss = 0; ss < subSamples; ss += strideSize) {
                    evbelix_stride_actor2(ss, ss + strideSize);
                    off += 3;
                    s.awaitCheckpoint(off);
                }

                if (s.stopping) {
                    // Actor2's worker owns the middle slice, [size/3, 2*size/3).
                    evbelix_ni_consume_final(counter, ss, rs, null, subSamples, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, subSamples, 1);
                    if (s.tryStartUpdate()) {
                        sync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }
        /**
         * Calls actor2 on each state in [off, max); no result is passed.
         */
        private void evbelix_stride_actor2(int off, int max) {
            L1_S2_L3__S1_S2__S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = off; c < max; c++) {
                L1_S2_L3__S1_S2__S3_Test s = ss[c];
                s.actor2();
            }
        }
        @Override
        public void purge() {
            ss = null; rs = null; s = null;
        }
    }
    /**
     * Same round structure again, calling actor3 and consuming slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_S2_L3__S1_S2__S3_Test[] ss;
        IIIII_Result[] rs;
        L1_S2_L3__S1_S2__S3_Test s;
        public EvbelixThread_actor3(L1_S2_L3__S1_S2__S3_Test[] ss, IIIII_Result[] rs, L1_S2_L3__S1_S2__S3_Test s) {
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
            int subSamples = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();
            // Binds to entry 2 of the affinity map.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[2]);
            while (true) {
                WorkerSync s = sync;
                int off = 0;

                for (int ss = 0; ss < subSamples; ss += strideSize) {
                    evbelix_stride_actor3(ss, ss + strideSize);
                    off += 3;
                    s.awaitCheckpoint(off);
                }

                if (s.stopping) {
                    // Actor3's worker owns the last slice, which takes any remainder; for size 10
                    // that is [6,10).
                    evbelix_ni_consume_final(counter, ss, rs, null, subSamples, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, subSamples, 2);
                    if (s.tryStartUpdate()) {
                        sync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }
        /**
         * Calls actor3 on each state in [off, max); no result is passed.
         */
        private void evbelix_stride_actor3(int off, int max) {
            L1_S2_L3__S1_S2__S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = off; c < max; c++) {
                L1_S2_L3__S1_S2__S3_Test s = ss[c];
                s.actor3();
            }
        }
        @Override
        public void purge() {
            ss = null; rs = null; s = null;
        }
    }
}
