/*
 * Drives a four-actor concurrency test over L1_S1_L1__S1__S2__S2_Test instances and collects
 * IIII_Result outcomes into Counters. sanityCheck first runs the four actors once on a single
 * instance and rethrows any failure. It then hands the config an estimator that runs, times and
 * measures allocation for batches of instances. internalRun allocates strideSize*strideCount
 * instance/result pairs and starts four workers, each running one actor over every instance stride
 * by stride and calling awaitCheckpoint on a shared WorkerSync after each stride. After each round
 * a worker arbitrates, records and resets its own quarter of the arrays, until a round's sync
 * carries the stopping flag that internalRun raises after config.time milliseconds.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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

@SuppressWarnings("all")
public final class L1_S1_L1__S1__S2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared by all four workers for one round at a time. Each worker copies it into a local at
     * the start of a round, and only the thread whose tryStartUpdate succeeds replaces it. Being
     * volatile, the replacement written by that thread is visible to the other workers' next read.
     */
    volatile WorkerSync workerSync;

    public L1_S1_L1__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Both checks record into the same counter: the API check adds one outcome, and each estimator
     * run adds one per instance. The resource check is reached only if the API check threw
     * nothing.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the shared state s and passes it the shared result r. It is the
     * only actor that receives the result object; the other three take no arguments.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_S1_L1__S1__S2__S2_Test t;
        L1_S1_L1__S1__S2__S2_Test s;

        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1_L1__S1__S2__S2_Test t, L1_S1_L1__S1__S2__S2_Test s, IIII_Result r) {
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
            // Dropping all three references lets s and r be collected once the thread object is no
            // longer needed, even while the thread object itself is still referenced.
            t = null;
            s = null;

            r = null;
        }

    }

    /**
     * Runs actor2 once on s. It keeps r only so its constructor matches the other API-check
     * threads.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_S1_L1__S1__S2__S2_Test t;
        L1_S1_L1__S1__S2__S2_Test s;

        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1_L1__S1__S2__S2_Test t, L1_S1_L1__S1__S2__S2_Test s, IIII_Result r) {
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
     * Runs actor3 once on s; r is held and released by purge but never passed to the actor.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_S1_L1__S1__S2__S2_Test t;
        L1_S1_L1__S1__S2__S2_Test s;

        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1_L1__S1__S2__S2_Test t, L1_S1_L1__S1__S2__S2_Test s, IIII_Result r) {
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
     * Runs actor4 once on s, the fourth of the threads started together in
     * evbelix_sanityCheck_API.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        L1_S1_L1__S1__S2__S2_Test t;
        L1_S1_L1__S1__S2__S2_Test s;

        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1_L1__S1__S2__S2_Test t, L1_S1_L1__S1__S2__S2_Test s, IIII_Result r) {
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
     * Runs all four actors concurrently on one fresh instance and one result, with null passed for
     * t. Then the arbiter fills r, and that single outcome is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S1_L1__S1__S2__S2_Test s = new L1_S1_L1__S1__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in order t1..t4, and the first non-null throwable found in that order
        // is rethrown, which ends the sanity check before later threads are purged.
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

        // The arbiter runs only after all four joins, so it sees every actor's effects on s before
        // it writes r.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size instances in one pass and returns the allocation counter's
     * growth across that pass as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_S1_L1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The reading is taken just before and just after the loop, so only allocation done
            // during the actor calls falls between them.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        /**
         * Index c pairs ss[c] with rs[c]; both arrays must hold at least size non-null entries, or
         * this throws.
         */
        private void evbelix_check_actor1(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same measurement as the actor1 variant, but it calls the no-argument actor2, so rs is held
     * only to be released in purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_S1_L1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Measures allocation while calling actor3 on each of the first size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_S1_L1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Measures allocation while calling actor4 on each of the first size instances; its result is
     * added to est[0] by runWith.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_S1_L1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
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
     * Lets the config trial-run the test at a chosen batch size. Each call adds its measurements
     * into est, so repeated calls accumulate rather than overwrite.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(final int size, final long est[]) {
            // The start readings come before the arrays are allocated, so the cost of building
            // size instances and results is included in the totals.
            long start = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            final L1_S1_L1__S1__S2__S2_Test[] ss = new L1_S1_L1__S1__S2__S2_Test[size];
            final IIII_Result[] rs = new IIII_Result[size];

            // Each index gets its own fresh state object and result, so the four threads touch the
            // same instance only at the same index.
            for (int c = 0; c < size; c++) {
                L1_S1_L1__S1__S2__S2_Test s = new L1_S1_L1__S1__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                rs[c] = r;
                ss[c] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's result is not added and it is not purged;
            // the InterruptedException is discarded and the next thread is joined.
            try { t1.join(); est[0] += t1.result(); t1.purge(); t1 = null; } catch (InterruptedException e) { }
            try { t2.join(); est[0] += t2.result(); t2.purge(); t2 = null; } catch (InterruptedException e) { }
            try { t3.join(); est[0] += t3.result(); t3.purge(); t3 = null; } catch (InterruptedException e) { }
            try { t4.join(); est[0] += t4.result(); t4.purge(); t4 = null; } catch (InterruptedException e) { }

            // The arbiter pass over all instances finishes before any recording, and both passes
            // run on the calling thread after the joins.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long end = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // est[0] gets the calling thread's allocation delta on top of the four worker deltas
            // added above, and est[1] gets elapsed nanoseconds. For example, a run taking
            // 2,000,000 ns adds 2,000,000 to est[1].
            est[0] += endBytes - startBytes;
            est[1] += end - start;
        }
    }

    /**
     * The estimator is handed to config.adjustStrideCount. This file's own code calls runWith
     * nowhere, so its effect on strideCount depends on that method.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        ResourceEstimator e = new TestResourceEstimator(counter);
        config.adjustStrideCount(e);
    }

    /**
     * Returns the four started workers without joining them. Their Counters come back from their
     * own internalRun once they see a stopping sync.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // For example, strideSize 3 and strideCount 2 give 6 instance/result pairs, split later
        // into quarters of 1, 2, 1 and 2 entries.
        final int size = config.strideSize * config.strideCount;
        final L1_S1_L1__S1__S2__S2_Test[] ss = new L1_S1_L1__S1__S2__S2_Test[size];
        final IIII_Result[] rs = new IIII_Result[size];

        for (int c = 0; c < size; c++) {
            ss[c] = new L1_S1_L1__S1__S2__S2_Test();
            rs[c] = new IIII_Result();
        }

        // The first sync is always built with stopping false, so every worker completes at least
        // one full round with a reinit before it can stop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start so that any WorkerSync built during the run copies
        // false until the sleep below ends.
        control.stopping = false;
        // Any exception from tryBind is caught and ignored, so a failed bind does not stop the
        // run.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {

            }
        }
        // The third constructor argument is null for every worker; each fills its local s from ss
        // while consuming.
        ArrayList<CounterThread<IIII_Result>> ts = new ArrayList<>(4);
        ts.add(new EvbelixThread_actor1(ss, rs, null));
        ts.add(new EvbelixThread_actor2(ss, rs, null));
        ts.add(new EvbelixThread_actor3(ss, rs, null));
        ts.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : ts) {
            t.start();
        }

        // A time of zero or less skips the sleep, so stopping is raised right after the workers
        // start; an interrupted sleep also falls through early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { }
        }
        // Only syncs created after this write carry stopping=true. The current round's sync keeps
        // the value it was built with, so workers stop at the end of a later round.
        control.stopping = true;
        return ts;
    }

    /**
     * Arbitrates and records one quarter of the arrays without resetting anything. With size 10,
     * gap 0..3 covers [0,2), [2,5), [5,7) and [7,10), so the four workers together handle every
     * index exactly once with no overlap.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1_L1__S1__S2__S2_Test s, int size, int gap) {
        int start = gap * size / 4;
        int end = (gap + 1) * size / 4;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final, but after recording each entry it zeroes the
     * state fields and result fields, so the next round starts every instance from zero.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1_L1__S1__S2__S2_Test s, int size, int gap) {
        int start = gap * size / 4;
        int end = (gap + 1) * size / 4;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            s = ss[c];
            s.arbiter(r);
            // x1 and x2 are reset only after the arbiter has read the state, so the arbiter sees
            // this round's final values.
            s.x1 = 0;
            s.x2 = 0;
            // record is passed r before r1..r4 are zeroed, so it receives the values the actors
            // and arbiter left in it.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Runs actor1 on every instance repeatedly. As an inner class it reads config, control and
     * workerSync from the enclosing runner, and it binds to the first entry of localAffinityMap.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S1_L1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1_L1__S1__S2__S2_Test s;

        public EvbelixThread_actor1(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1_L1__S1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass of the loop is one round: run all strides, then consume this worker's quarter
         * (gap 0). Rounds repeat until the round's sync reports stopping, and that round's
         * outcomes are recorded before the Counter is returned.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            final Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // actor code in strides, and checking in-between
                WorkerSync sync = workerSync;
                // The target grows by 4 per stride, matching the 4 workers WorkerSync was built
                // for. With strideCount 2 this thread calls awaitCheckpoint with 4 and then 8.
                int checkpoints = 0;
                // Because totalSize is strideSize*strideCount, the last stride ends exactly at
                // totalSize. With strideSize 3 the bases are 0 and 3.
                for (int base = 0; base < totalSize; base += strideSize) {
                    evbelix_stride_actor1(base, base + strideSize);
                    checkpoints += 4;
                    sync.awaitCheckpoint(checkpoints);
                }
                // The flag is read from the local sync, so all four workers decide from the same
                // instance and take the same branch this round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, totalSize, 0);
                }
                // one thread installs a fresh sync for the next round
                if (sync.tryStartUpdate()) {
                    // The new sync samples control.stopping now, which is how the stop request
                    // raised by internalRun reaches the workers' next round.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called whether or not this thread installed the new sync, so every worker passes
                // through it before reading workerSync again.
                sync.postUpdate();
            }
        }
        /**
         * Covers indices [base, end) and is the only stride loop that hands each actor its own
         * result object.
         */
        private void evbelix_stride_actor1(int base, int end) {
            L1_S1_L1__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int c = base; c < end; c++) {
                L1_S1_L1__S1__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];

                int trap = r.evbelix_trap; // read the trap field before running the actor

                s.actor1(r);

           }
        }

        /**
         * Releases the arrays and s so a finished worker no longer keeps them reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s =  null;
        }
    }

    /**
     * Runs actor2 over every instance and binds to the second affinity slot; its rounds consume
     * quarter 1 of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S1_L1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1_L1__S1__S2__S2_Test s;

        public EvbelixThread_actor2(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1_L1__S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1's loop, with gap 1 in both consume calls, so this worker
         * arbitrates and resets indices from size/4 up to 2*size/4.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            final Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // actor code in strides, and checking in-between
                WorkerSync sync = workerSync;
                int checkpoints = 0;
                for (int base = 0; base < totalSize; base += strideSize) {
                    evbelix_stride_actor2(base, base + strideSize);
                    checkpoints += 4;
                    sync.awaitCheckpoint(checkpoints);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, totalSize, 1);
                }
                // one thread installs a fresh sync for the next round
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * Calls the no-argument actor2 for each index in [base, end); rs is loaded but not passed
         * on.
         */
        private void evbelix_stride_actor2(int base, int end) {
            L1_S1_L1__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int c = base; c < end; c++) {
                ss[c].actor2();

           }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s =  null;
        }
    }

    /**
     * Runs actor3 over every instance, binds to affinity slot 2, and consumes quarter 2 after each
     * round.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S1_L1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1_L1__S1__S2__S2_Test s;

        public EvbelixThread_actor3(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1_L1__S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Uses gap 2, so with size 10 this worker records indices 5 and 6 each round.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            final Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                // actor code in strides, and checking in-between
                WorkerSync sync = workerSync;
                int checkpoints = 0;
                for (int base = 0; base < totalSize; base += strideSize) {
                    evbelix_stride_actor3(base, base + strideSize);
                    checkpoints += 4;
                    sync.awaitCheckpoint(checkpoints);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, totalSize, 2);
                }
                // one thread installs a fresh sync for the next round
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * Calls actor3 on each instance of the stride; like actor2 and actor4 it never touches the
         * result objects during the stride.
         */
        private void evbelix_stride_actor3(int base, int end) {
            L1_S1_L1__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int c = base; c < end; c++) {
                ss[c].actor3();

           }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s =  null;
        }
    }

    /**
     * Runs actor4 over every instance, binds to affinity slot 3, and consumes the last quarter,
     * which ends at size.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S1_L1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1_L1__S1__S2__S2_Test s;

        public EvbelixThread_actor4(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1_L1__S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Uses gap 3, so its range ends at (3+1)*size/4, which equals size and picks up any
         * entries left by rounding in the lower quarters.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            final Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                // actor code in strides, and checking in-between
                WorkerSync sync = workerSync;
                int checkpoints = 0;
                for (int base = 0; base < totalSize; base += strideSize) {
                    evbelix_stride_actor4(base, base + strideSize);
                    checkpoints += 4;
                    sync.awaitCheckpoint(checkpoints);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, totalSize, 3);
                }
                // one thread installs a fresh sync for the next round
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * Calls actor4 on each instance in [base, end), following the same stride boundaries as
         * the other three workers.
         */
        private void evbelix_stride_actor4(int base, int end) {
            L1_S1_L1__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int c = base; c < end; c++) {
                ss[c].actor4();

           }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s =  null;
        }
    }

}
