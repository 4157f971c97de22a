/*
 * A concurrency stress harness that runs the four actor methods of L1_L1_L1__S1__S1__S1_Test at
 * the same time over arrays of test states and tallies each state's LLLL_Result after its arbiter
 * runs. sanityCheck first runs all four actors once on a single state, then hands a
 * TestResourceEstimator to config.adjustStrideCount, which times trial runs and measures their
 * allocation. internalRun allocates strideSize*strideCount states and results, shares them with
 * four CounterThread workers, sleeps config.time milliseconds and then sets control.stopping. Each
 * worker walks the whole array stride by stride, meeting the others through a shared WorkerSync,
 * then consumes its own quarter of the array. After each pass the worker either returns its
 * counter, if the sync says to stop, or resets its quarter, and one worker publishes a fresh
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

public final class L1_L1_L1__S1__S1__S1_Test_jcstress
extends Runner<LLLL_Result> {
    /**
     * Read by every worker at the start of each pass and replaced between passes by whichever
     * worker wins tryStartUpdate; volatile so that the other workers see the instance the winner
     * publishes.
     */
    volatile WorkerSync workerSync;

    /**
     * Passes config to Runner, which exposes it as this.config; the stride sizes, the time, the
     * affinity settings and the spin style used below all come from it.
     */
    public L1_L1_L1__S1__S1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        this.evbelix_sanityCheck_API(counter);
        this.evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread for the API check that calls actor1 once on the shared state, writing into
     * r; t is passed as null by evbelix_sanityCheck_API and is only ever cleared.
     */
    private static class EvbelixThread_APICheck_actor1
    extends VoidThread {
        L1_L1_L1__S1__S1__S1_Test t;
        L1_L1_L1__S1__S1__S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1_L1__S1__S1__S1_Test t, L1_L1_L1__S1__S1__S1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 is the only actor that takes the result object; actors 2 to 4 take no
            // argument.
            this.s.actor1(this.r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but it calls actor2, which takes no result; r is held only
     * so that purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor2
    extends VoidThread {
        L1_L1_L1__S1__S1__S1_Test t;
        L1_L1_L1__S1__S1__S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1_L1__S1__S1__S1_Test t, L1_L1_L1__S1__S1__S1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            this.s.actor2();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * API-check thread for actor3; apart from the method it calls, it mirrors the actor2 thread.
     */
    private static class EvbelixThread_APICheck_actor3
    extends VoidThread {
        L1_L1_L1__S1__S1__S1_Test t;
        L1_L1_L1__S1__S1__S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1_L1__S1__S1__S1_Test t, L1_L1_L1__S1__S1__S1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            this.s.actor3();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * API-check thread for actor4, built like the other three.
     */
    private static class EvbelixThread_APICheck_actor4
    extends VoidThread {
        L1_L1_L1__S1__S1__S1_Test t;
        L1_L1_L1__S1__S1__S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1_L1__S1__S1__S1_Test t, L1_L1_L1__S1__S1__S1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            this.s.actor4();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Uses one state and one result shared by all four threads, and starts every thread before any
     * join so that the actors can overlap. Joins go in order from t1 to t4; a throwable from one
     * thread is rethrown at once, leaving the later threads unjoined and unpurged.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_L1_L1__S1__S1__S1_Test s = new L1_L1_L1__S1__S1__S1_Test();
        LLLL_Result result = new LLLL_Result();
        EvbelixThread_APICheck_actor1 t1 = new EvbelixThread_APICheck_actor1(null, s, result);
        EvbelixThread_APICheck_actor2 t2 = new EvbelixThread_APICheck_actor2(null, s, result);
        EvbelixThread_APICheck_actor3 t3 = new EvbelixThread_APICheck_actor3(null, s, result);
        EvbelixThread_APICheck_actor4 t4 = new EvbelixThread_APICheck_actor4(null, s, result);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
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
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        // arbiter runs only after all four joins, so by the join rule it sees every actor's
        // writes; the outcome is recorded exactly once.
        s.arbiter(result);
        counter.record(result, 1L);
    }

    /**
     * Resource-check thread whose long result is the change in
     * AllocProfileSupport.getAllocatedBytes() across its actor1 loop only, so the thread's setup
     * is excluded from the figure.
     */
    private static class EvbelixThread_ResourceCheck_actor1
    extends LongThread {
        L1_L1_L1__S1__S1__S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1_L1__S1__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            this.evbelix_check_actor1(this.ss, this.rs, this.size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(L1_L1_L1__S1__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
            // Runs actor1 on the first size entries in order with no checkpoints, so the four
            // resource threads race over the array freely rather than in stride lockstep.
            for (int i = 0; i < size; ++i) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * Only the arrays are cleared; size is a primitive and holds nothing.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, but each element gets actor2(), and rs is
     * held unread.
     */
    private static class EvbelixThread_ResourceCheck_actor2
    extends LongThread {
        L1_L1_L1__S1__S1__S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1_L1__S1__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            this.evbelix_check_actor2(this.ss, this.rs, this.size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(L1_L1_L1__S1__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; ++i) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Resource-check counterpart for actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3
    extends LongThread {
        L1_L1_L1__S1__S1__S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1_L1__S1__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            this.evbelix_check_actor3(this.ss, this.rs, this.size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(L1_L1_L1__S1__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; ++i) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Resource-check counterpart for actor4; it is the last of the four threads that runWith
     * starts.
     */
    private static class EvbelixThread_ResourceCheck_actor4
    extends LongThread {
        L1_L1_L1__S1__S1__S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1_L1__S1__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            this.evbelix_check_actor4(this.ss, this.rs, this.size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(L1_L1_L1__S1__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; ++i) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Estimator handed to config.adjustStrideCount; each runWith call does one full trial of
     * stride states and adds to results rather than overwriting, so repeated calls accumulate
     * totals.
     */
    private static class TestResourceEstimator
    implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int stride, long[] results) {
            // Both the clock and the allocation reading are taken before the arrays are built, so
            // the allocation of all states and results counts toward a2 - a1.
            long t1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();
            L1_L1_L1__S1__S1__S1_Test[] ss = new L1_L1_L1__S1__S1__S1_Test[stride];
            LLLL_Result[] rs = new LLLL_Result[stride];
            for (int c = 0; c < stride; ++c) {
                L1_L1_L1__S1__S1__S1_Test s = new L1_L1_L1__S1__S1__S1_Test();
                LLLL_Result r = new LLLL_Result();
                ss[c] = s;
                rs[c] = r;
            }
            // The thread names t2 to t5 correspond to actor1 to actor4; all four share the same
            // arrays.
            EvbelixThread_ResourceCheck_actor1 t2 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            EvbelixThread_ResourceCheck_actor2 t3 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            EvbelixThread_ResourceCheck_actor3 t4 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);
            EvbelixThread_ResourceCheck_actor4 t5 = new EvbelixThread_ResourceCheck_actor4(ss, rs, stride);
            t2.start();
            t3.start();
            t4.start();
            t5.start();
            // An interrupt during a join is swallowed: that thread's result is neither added nor
            // purged, but the remaining joins still go ahead.
            try {
                t2.join();
                results[0] = results[0] + t2.result();
                t2.purge();
            }
            catch (InterruptedException e) {
            }
            try {
                t3.join();
                results[0] = results[0] + t3.result();
                t3.purge();
            }
            catch (InterruptedException e) {
            }
            try {
                t4.join();
                results[0] = results[0] + t4.result();
                t4.purge();
            }
            catch (InterruptedException e) {
            }
            try {
                t5.join();
                results[0] = results[0] + t5.result();
                t5.purge();
            }
            catch (InterruptedException e) {
            }
            // arbiter runs only after the joins, so each state is judged after all four actors
            // have touched it.
            for (int c = 0; c < stride; ++c) {
                ss[c].arbiter(rs[c]);
            }
            // Every result is recorded once into the same counter that the API check used, adding
            // stride samples per call.
            for (int c = 0; c < stride; ++c) {
                this.counter.record(rs[c], 1L);
            }
            long tEnd = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();
            // results[0] receives both the four per-thread loop figures and the whole-trial delta;
            // for example, loop figures of 100 each and a trial delta of 1000 add 1400. results[1]
            // receives the elapsed nanoseconds.
            results[0] = results[0] + (a2 - a1);
            results[1] = results[1] + (tEnd - t1);
        }
    }

    /**
     * adjustStrideCount decides how often and with what strides to call runWith; this method only
     * supplies the estimator.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        this.config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Every worker walks the whole array; for example, strideSize 64 and strideCount 4 give
        // 256 states, which are split into quarters of 64 only when consuming.
        int count = this.config.strideSize * this.config.strideCount;
        L1_L1_L1__S1__S1__S1_Test[] ss = new L1_L1_L1__S1__S1__S1_Test[count];
        LLLL_Result[] rs = new LLLL_Result[count];
        for (int c = 0; c < count; ++c) {
            L1_L1_L1__S1__S1__S1_Test s = new L1_L1_L1__S1__S1__S1_Test();
            LLLL_Result r = new LLLL_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // The first WorkerSync is built with false as its first argument, the slot that later
        // syncs fill from control.stopping; 4 matches the number of worker threads added below.
        this.workerSync = new WorkerSync(false, 4, this.config.spinLoopStyle);
        this.control.stopping = false;
        // A failed bind is ignored and the run continues without affinity.
        if (this.config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            }
            catch (Exception e) {
            }
        }
        ArrayList<CounterThread<LLLL_Result>> list = new ArrayList<CounterThread<LLLL_Result>>(4);
        // The test argument is null for all four workers; they read only ss and rs.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLLL_Result> thread : list) {
            thread.start();
        }
        // With a time of zero or less there is no sleep, and stopping is set right after the
        // threads start.
        if (this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            }
            catch (InterruptedException e) {
            }
        }
        // This does not halt the workers directly: it is copied into the next WorkerSync a worker
        // creates, and workers read stopping from their sync only after finishing a pass.
        this.control.stopping = true;
        return list;
    }

    /**
     * Final consume for worker num: it covers indices from limit*num/4 up to limit*(num+1)/4; with
     * limit 10 the four ranges are 0-1, 2-4, 5-6 and 7-9, so every index is covered exactly once.
     * The products are int, so limit*4 must fit in an int. Nothing is reset because the run ends
     * here.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_L1_L1__S1__S1__S1_Test[] ss, LLLL_Result[] rs, L1_L1_L1__S1__S1__S1_Test destState, int limit, int num) {
        int from = limit * num / 4;
        int to = limit * (num + 1) / 4;
        for (int c = from; c < to; ++c) {
            LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Uses the same quarter split as the final consume, but after judging each state it resets the
     * state and the result for the next pass. arbiter must run before x1 is cleared, and record
     * must run before the r fields are cleared; otherwise the reset values would be judged or
     * recorded instead of the actors' outcome.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_L1_L1__S1__S1__S1_Test[] ss, LLLL_Result[] rs, L1_L1_L1__S1__S1__S1_Test destState, int limit, int num) {
        int from = limit * num / 4;
        int to = limit * (num + 1) / 4;
        for (int c = from; c < to; ++c) {
            LLLL_Result r = rs[c];
            L1_L1_L1__S1__S1__S1_Test s = ss[c];
            s.arbiter(r);
            s.x1 = null;
            counter.record(r, 1L);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * An inner, non-static class so that it can read the outer config, workerSync and control; it
     * is the only worker whose stride loop passes a result to its actor.
     */
    public class EvbelixThread_actor1
    extends CounterThread<LLLL_Result> {
        L1_L1_L1__S1__S1__S1_Test[] ss;
        LLLL_Result[] rs;
        L1_L1_L1__S1__S1__S1_Test test;

        public EvbelixThread_actor1(L1_L1_L1__S1__S1__S1_Test[] ss, LLLL_Result[] rs, L1_L1_L1__S1__S1__S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return this.evbelix_iteration_actor1();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            // count is recomputed from config on each run and must equal the length of the arrays
            // built in internalRun.
            int count = L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.strideSize * L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.strideCount;
            int stride = L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.localAffinity) {
                // Worker k binds to localAffinityMap[k-1]; actor1 uses slot 0.
                AffinitySupport.bind(L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is captured once per pass, so a replacement published mid-pass by
                // another worker does not affect this pass.
                WorkerSync sync = L1_L1_L1__S1__S1__S1_Test_jcstress.this.workerSync;
                int checkPoint = 0;
                for (int iStart = 0; iStart < count; iStart += stride) {
                    int iEnd = iStart + stride;
                    this.evbelix_stride_actor1(iStart, iEnd);
                    // The target grows by 4, the party count, once per stride; with strideCount 3
                    // the targets are 4, 8 and 12.
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }
                // stopping is read from the captured sync, so it reflects control.stopping at the
                // time that sync was created.
                if (sync.stopping) {
                    L1_L1_L1__S1__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, count, 0);
                    return counter;
                }
                // num 0 selects the first quarter of the array.
                L1_L1_L1__S1__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, count, 0);
                // Only the worker for which tryStartUpdate returns true publishes the new sync; it
                // carries control.stopping as read now, so a stop request ends the run one pass
                // later.
                if (sync.tryStartUpdate()) {
                    L1_L1_L1__S1__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(L1_L1_L1__S1__S1__S1_Test_jcstress.this.control.stopping, 4, L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.spinLoopStyle);
                }
                // Called by every worker, whether or not it won the update.
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int iStart, int iEnd) {
            L1_L1_L1__S1__S1__S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            // Processes the half-open range from iStart to iEnd; the ranges from successive
            // strides tile the array without overlap.
            for (int i = iStart; i < iEnd; ++i) {
                L1_L1_L1__S1__S1__S1_Test s = ss[i];
                LLLL_Result r = rs[i];
                // touch the result object before the actor writes to it
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor2; it binds to slot 1 and consumes quarter 1.
     */
    public class EvbelixThread_actor2
    extends CounterThread<LLLL_Result> {
        L1_L1_L1__S1__S1__S1_Test[] ss;
        LLLL_Result[] rs;
        L1_L1_L1__S1__S1__S1_Test test;

        public EvbelixThread_actor2(L1_L1_L1__S1__S1__S1_Test[] ss, LLLL_Result[] rs, L1_L1_L1__S1__S1__S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return this.evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int count = L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.strideSize * L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.strideCount;
            int stride = L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.localAffinity) {
                // Uses affinity slot 1 of the map.
                AffinitySupport.bind(L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = L1_L1_L1__S1__S1__S1_Test_jcstress.this.workerSync;
                int checkPoint = 0;
                for (int iStart = 0; iStart < count; iStart += stride) {
                    int iEnd = iStart + stride;
                    this.evbelix_stride_actor2(iStart, iEnd);
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }
                if (sync.stopping) {
                    // Quarter 1: with count 256 this covers indices 64 to 127.
                    L1_L1_L1__S1__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, count, 1);
                    return counter;
                }
                L1_L1_L1__S1__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, count, 1);
                // Whichever of the four workers wins the update publishes the new sync; the others
                // keep going without it.
                if (sync.tryStartUpdate()) {
                    L1_L1_L1__S1__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(L1_L1_L1__S1__S1__S1_Test_jcstress.this.control.stopping, 4, L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int iStart, int iEnd) {
            L1_L1_L1__S1__S1__S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            // actor2 takes no result, so rs is used only by the consume calls.
            for (int i = iStart; i < iEnd; ++i) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor3; it binds to slot 2 and consumes quarter 2.
     */
    public class EvbelixThread_actor3
    extends CounterThread<LLLL_Result> {
        L1_L1_L1__S1__S1__S1_Test[] ss;
        LLLL_Result[] rs;
        L1_L1_L1__S1__S1__S1_Test test;

        public EvbelixThread_actor3(L1_L1_L1__S1__S1__S1_Test[] ss, LLLL_Result[] rs, L1_L1_L1__S1__S1__S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return this.evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int count = L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.strideSize * L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.strideCount;
            int stride = L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = L1_L1_L1__S1__S1__S1_Test_jcstress.this.workerSync;
                int checkPoint = 0;
                for (int iStart = 0; iStart < count; iStart += stride) {
                    int iEnd = iStart + stride;
                    this.evbelix_stride_actor3(iStart, iEnd);
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }
                if (sync.stopping) {
                    // Quarter 2: with count 256 this covers indices 128 to 191.
                    L1_L1_L1__S1__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, count, 2);
                    return counter;
                }
                L1_L1_L1__S1__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, count, 2);
                if (sync.tryStartUpdate()) {
                    L1_L1_L1__S1__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(L1_L1_L1__S1__S1__S1_Test_jcstress.this.control.stopping, 4, L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int iStart, int iEnd) {
            L1_L1_L1__S1__S1__S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = iStart; i < iEnd; ++i) {
                // Each state in the stride gets exactly one actor3 call per pass.
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor4; it binds to slot 3 and consumes the last quarter.
     */
    public class EvbelixThread_actor4
    extends CounterThread<LLLL_Result> {
        L1_L1_L1__S1__S1__S1_Test[] ss;
        LLLL_Result[] rs;
        L1_L1_L1__S1__S1__S1_Test test;

        public EvbelixThread_actor4(L1_L1_L1__S1__S1__S1_Test[] ss, LLLL_Result[] rs, L1_L1_L1__S1__S1__S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return this.evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int count = L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.strideSize * L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.strideCount;
            int stride = L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = L1_L1_L1__S1__S1__S1_Test_jcstress.this.workerSync;
                int checkPoint = 0;
                for (int iStart = 0; iStart < count; iStart += stride) {
                    int iEnd = iStart + stride;
                    this.evbelix_stride_actor4(iStart, iEnd);
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }
                if (sync.stopping) {
                    // Quarter 3 ends at limit*4/4, which is count itself, so the last index is
                    // included even when count is not a multiple of 4.
                    L1_L1_L1__S1__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, count, 3);
                    return counter;
                }
                L1_L1_L1__S1__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, count, 3);
                if (sync.tryStartUpdate()) {
                    // Same publication step as in the other workers; all four share the one outer
                    // workerSync field.
                    L1_L1_L1__S1__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(L1_L1_L1__S1__S1__S1_Test_jcstress.this.control.stopping, 4, L1_L1_L1__S1__S1__S1_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int iStart, int iEnd) {
            L1_L1_L1__S1__S1__S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = iStart; i < iEnd; ++i) {
                // Each state in the stride gets exactly one actor4 call; the states are visited in
                // index order.
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
