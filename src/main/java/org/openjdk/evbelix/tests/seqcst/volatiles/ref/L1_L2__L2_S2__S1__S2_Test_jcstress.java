/*
 * Runs a four-actor concurrency test over L1_L2__L2_S2__S1__S2_Test objects and counts the
 * LLLLL_Result outcomes each arbiter produces. The runner's internalRun fills shared arrays of
 * test states and results, then starts four worker threads; each one runs its actor over every
 * slot, one stride at a time, and checks in with a shared WorkerSync after each stride. After each
 * full pass each worker judges and records its own quarter of the slots, and one worker replaces
 * the WorkerSync for the next pass. Before the run, sanityCheck does one single-object run and one
 * bulk run that measures bytes allocated and time taken.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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
 * Runner for four actors; actor1 and actor2 write into the shared result, while actor3 and actor4
 * only touch the test state, so their threads never read the result arrays.
 */
public final class L1_L2__L2_S2__S1__S2_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Read once per pass by every worker and replaced by whichever worker wins tryStartUpdate;
     * volatile makes the new instance visible to the other three on their next pass.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L2_S2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so a failing actor surfaces on a single object before the bulk
     * resource check allocates whole arrays.
     */
    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Static helper thread for the single-object check: it gets the state and the result through
     * its constructor and calls actor1 once; the other three APICheck classes differ only in which
     * actor they call.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L2_S2__S1__S2_Test t; L1_L2__L2_S2__S1__S2_Test s; LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L2_S2__S1__S2_Test t, L1_L2__L2_S2__S1__S2_Test s, LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L2_S2__S1__S2_Test t; L1_L2__L2_S2__S1__S2_Test s; LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L2_S2__S1__S2_Test t, L1_L2__L2_S2__S1__S2_Test s, LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L2_S2__S1__S2_Test t; L1_L2__L2_S2__S1__S2_Test s; LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L2_S2__S1__S2_Test t, L1_L2__L2_S2__S1__S2_Test s, LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__L2_S2__S1__S2_Test t; L1_L2__L2_S2__S1__S2_Test s; LLLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__L2_S2__S1__S2_Test t, L1_L2__L2_S2__S1__S2_Test s, LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Runs all four actors at once on one fresh state and result, then applies the arbiter and
     * records that one outcome.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        L1_L2__L2_S2__S1__S2_Test s = new L1_L2__L2_S2__S1__S2_Test();
        LLLLL_Result r = new LLLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads start before any join, so the actors can overlap on the same object.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins follow thread order: if actor1 threw, its throwable is rethrown before threads 2
        // to 4 are even checked, and those threads are then left without purge.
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
        // The arbiter runs only after all four joins, so it sees every actor's writes.
        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Bulk-check thread for actor1: it runs the actor over the first size slots and returns the
     * bytes its own thread allocated meanwhile; the other three ResourceCheck classes follow the
     * same shape.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__L2_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Allocation is sampled just before and after the loop, so the returned difference
            // covers only the actor calls, not thread setup.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }

        /**
         * Walks the slots in index order; ss and rs must each hold at least size entries, and slot
         * c pairs ss[c] with rs[c].
         */
        private void evbelix_check_actor1(L1_L2__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2__L2_S2__S1__S2_Test s = ss[c];
                LLLLL_Result r = rs[c];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L2_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }

        private void evbelix_check_actor2(L1_L2__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2__L2_S2__S1__S2_Test s = ss[c];
                LLLLL_Result r = rs[c];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L2_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }

        private void evbelix_check_actor3(L1_L2__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2__L2_S2__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__L2_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }

        private void evbelix_check_actor4(L1_L2__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L2__L2_S2__S1__S2_Test s = ss[c];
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
     * Lets the config try a given slot count: each runWith call builds fresh arrays, runs the four
     * actors across them, then judges and records every slot.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * results[0] collects bytes and results[1] elapsed nanoseconds; both are added to, never
         * reset, so repeated calls pile up in the caller's array.
         */
        @Override
        public void runWith(int size, long[] results) {
            long allStart = System.nanoTime();
            long allocStart = AllocProfileSupport.getAllocatedBytes();

            // New objects per call mean no slot carries state over from an earlier trial.
            L1_L2__L2_S2__S1__S2_Test[] ss = new L1_L2__L2_S2__S1__S2_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L2__L2_S2__S1__S2_Test s = new L1_L2__L2_S2__S1__S2_Test();
                LLLLL_Result r = new LLLLL_Result();
                ss[c] = s;
                rs[c] = r;
            }

            {
                // Same start-all-then-join pattern as the API check, but each thread sweeps the
                // whole array instead of touching one object.
                LongThread actorThread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
                LongThread actorThread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
                LongThread actorThread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
                LongThread actorThread4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
                actorThread1.start();
                actorThread2.start();
                actorThread3.start();
                actorThread4.start();
                // An InterruptedException during a join is swallowed, which also skips adding that
                // thread's byte count and skips its purge.
                try {
                    actorThread1.join();
                    results[0] += actorThread1.result();
                    actorThread1.purge();
                } catch (InterruptedException e) {
                }
                try {
                    actorThread2.join();
                    results[0] += actorThread2.result();
                    actorThread2.purge();
                } catch (InterruptedException e) {
                }
                try {
                    actorThread3.join();
                    results[0] += actorThread3.result();
                    actorThread3.purge();
                } catch (InterruptedException e) {
                }
                try {
                    actorThread4.join();
                    results[0] += actorThread4.result();
                    actorThread4.purge();
                } catch (InterruptedException e) {
                }
            }
            // Arbiters run only after every join above, so each one sees the final writes of all
            // four actors on its slot.
            for (int c = 0; c < size; c++) {
                L1_L2__L2_S2__S1__S2_Test s = ss[c];
                LLLLL_Result r = rs[c];
                s.arbiter(r);
            }
            // Recording is a separate pass after all arbiters, so the counter is fed only fully
            // judged results.
            for (int c = 0; c < size; c++) {
                LLLLL_Result r = rs[c];
                counter.record(r, 1L);
            }
            long allEnd = System.nanoTime();
            long allocEnd = AllocProfileSupport.getAllocatedBytes();
            // results[0] gets both the per-thread byte counts added above and this whole-call
            // delta, which also spans the array set-up, the arbiter pass and the recording pass.
            results[0] += allocEnd - allocStart;
            results[1] += allEnd - allStart;
        }
    }

    /**
     * Hands the estimator to config.adjustStrideCount; runWith is the only entry point the
     * estimator gives it.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    /**
     * Starts the timed run and returns the four worker threads while they may still be running;
     * they are not joined here.
     */
    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // Slot count is strideSize times strideCount; with strideSize 5 and strideCount 3 that
        // gives 15 states and 15 results.
        L1_L2__L2_S2__S1__S2_Test[] ss = new L1_L2__L2_S2__S1__S2_Test[(config.strideSize * config.strideCount)];
        LLLLL_Result[] rs = new LLLLL_Result[(config.strideSize * config.strideCount)];
        for (int c = 0; c < (config.strideSize * config.strideCount); c++) {
            ss[c] = new L1_L2__L2_S2__S1__S2_Test();
            rs[c] = new LLLLL_Result();
        }

        // The party count 4 matches the four workers and the step of 4 each worker adds to its
        // checkpoint after every stride.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before any worker starts, so the first WorkerSync each worker picks up is the
        // one built just above with stopping false.
        control.stopping = false;
        // Binding here concerns only the calling thread; failure is ignored, so the run goes on
        // without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // not bindable, do nothing
            }
        }

        // Order matters: index 0 to 3 holds actor1 to actor4, the same order each worker uses for
        // its affinity map entry and its quarter number.
        ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLLLL_Result> t : threads) {
            t.start();
        }

        // With a time of zero or less there is no sleep, so stopping is set straight away and the
        // workers stop after their first full pass.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // break early
            }
        }

        // Only workers that build a new WorkerSync read this flag; the rest see it through that
        // sync's stopping field on their next pass.
        control.stopping = true;

        return threads;
    }

    /**
     * Final pass for worker jt: judges and records its quarter of the slots without clearing them,
     * since no later pass will reuse them.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, L1_L2__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L2_S2__S1__S2_Test s, int _size, int jt) {
        // Integer split into four contiguous ranges; with _size 10, jt 0 to 3 get [0,2), [2,5),
        // [5,7) and [7,10), so every slot is covered exactly once.
        int _start = (jt   ) * _size / 4;
        int _end   = (jt+1) * _size / 4;

        for (int _i = _start; _i < _end; _i++) {
            LLLLL_Result r = rs[_i];
            L1_L2__L2_S2__S1__S2_Test s1 = ss[_i];
            s1.arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Between-pass handling for worker jt: judges and records its quarter, then clears the state
     * and result fields so the next pass starts each slot from null.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, L1_L2__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L2_S2__S1__S2_Test s, int _size, int jt) {
        // Same four-way split as evbelix_ni_consume_final, so each thread resets only its own
        // quarter of the slots.
        int _start = (jt   ) * _size / 4;
        int _end   = (jt+1) * _size / 4;

        for (int _i = _start; _i < _end; _i++) {
            LLLLL_Result r = rs[_i];
            L1_L2__L2_S2__S1__S2_Test s1 = ss[_i];
            s1.arbiter(r);
            // Resetting x1 and x2 after the arbiter keeps the next pass's actors from seeing
            // values left over from this one.
            s1.x1 = null;
            s1.x2 = null;
            // The result is recorded before r1 to r5 are nulled, so the count reflects what the
            // actors and the arbiter left, not the cleared values.
            counter.record(r, 1L);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }

    /**
     * Inner class, so it reads the runner's config, workerSync and control directly; it runs
     * actor1 over every slot pass after pass and returns its own counter when stopping is seen.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_L2__L2_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L2_S2__S1__S2_Test s;

        public EvbelixThread_actor1(L1_L2__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L2_S2__S1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass runs every stride, waits at a checkpoint after each one, then either finishes
         * with the final consume or resets its quarter and joins the hand-off to a new WorkerSync.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            int size   = (config.strideSize * config.strideCount);
            int stride =  config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();

            // Worker 0 binds to the first entry of the affinity map; workers 1 to 3 use entries 1
            // to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The field is read once into a local, so every call in this pass uses the same
                // sync even if another worker swaps in a new one meanwhile.
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                // Since size is a whole multiple of stride, the last range ends exactly at size;
                // with stride 5 and size 15 the ranges are [0,5), [5,10) and [10,15).
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // Checkpoints grow by the thread count per stride: with three strides this
                    // worker waits at 4, 8 and 12.
                    checkpoint += 4 /*threads*/;
                    sync.awaitCheckpoint(checkpoint); // before underflow of the freshest stride
                }

                // Stopping is read from this pass's sync, which holds the control.stopping value
                // captured when that sync was built, so all four workers take the same branch in a
                // pass.
                if (sync.stopping) {
                    // reconcile the last stride
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                }

                // handle the previous stride
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);

                // Only the worker whose tryStartUpdate returns true builds the next sync; all four
                // then call postUpdate on the old one before looping.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, winner or not, before it goes back to read workerSync
                // for the next pass.
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor1 on slots from inclusive to exclusive; the arrays are copied into locals so
         * the loop reads fields only once.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__L2_S2__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__L2_S2__S1__S2_Test s  = ss[c];
                LLLLL_Result r = rs[c];
                int h1 = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Dropping the array references lets the arrays be collected while the thread object is
         * still held by the caller.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Same pass structure as worker 0 but runs actor2, binds to affinity entry 1 and consumes
     * quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_L2__L2_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L2_S2__S1__S2_Test s;

        public EvbelixThread_actor2(L1_L2__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L2_S2__S1__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int size   = (config.strideSize * config.strideCount);
            int stride =  config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 4 /*threads*/;
                    sync.awaitCheckpoint(checkpoint); // before underflow of the freshest stride
                }

                if (sync.stopping) {
                    // reconcile the last stride
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                }

                // handle the previous stride
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__L2_S2__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__L2_S2__S1__S2_Test s  = ss[c];
                LLLLL_Result r = rs[c];
                int h1 = r.evbelix_trap;
                s.actor2(r);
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
     * Runs actor3, which takes no result, so its stride loop reads only the state array; it binds
     * to affinity entry 2 and consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_L2__L2_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L2_S2__S1__S2_Test s;

        public EvbelixThread_actor3(L1_L2__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L2_S2__S1__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Although actor3 writes no result, this worker still judges and records quarter 2 of the
         * shared result slots at the end of each pass.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int size   = (config.strideSize * config.strideCount);
            int stride =  config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 4 /*threads*/;
                    sync.awaitCheckpoint(checkpoint); // before underflow of the freshest stride
                }

                if (sync.stopping) {
                    // reconcile the last stride
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                }

                // handle the previous stride
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Only ss is indexed here; rs is loaded into a local but never read in this loop.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__L2_S2__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__L2_S2__S1__S2_Test s  = ss[c];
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
     * Runs actor4, binds to affinity entry 3 and consumes the last quarter, which ends at size.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
        L1_L2__L2_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L2_S2__S1__S2_Test s;

        public EvbelixThread_actor4(L1_L2__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L2_S2__S1__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
            int size   = (config.strideSize * config.strideCount);
            int stride =  config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    checkpoint += 4 /*threads*/;
                    sync.awaitCheckpoint(checkpoint); // before underflow of the freshest stride
                }

                if (sync.stopping) {
                    // reconcile the last stride
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    break;
                }

                // handle the previous stride
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Like actor3's loop, this touches only the state objects, since actor4 takes no result
         * argument.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__L2_S2__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__L2_S2__S1__S2_Test s  = ss[c];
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
