/*
 * Drives a four-actor concurrency test over L1_S2_L2__S1__S1__S2_Test state objects and tallies
 * the IIII_Result each one ends with. sanityCheck first runs every actor once on a single state,
 * then gives the config a TestResourceEstimator so it can measure allocation and time per stride.
 * internalRun fills strideSize * strideCount pairs of state and result, starts one CounterThread
 * per actor, sleeps for config.time milliseconds and then raises control.stopping. Each worker
 * sweeps all cells stride by stride and meets the others at WorkerSync checkpoints. It then
 * arbitrates and resets its own quarter of the cells, while the shared volatile workerSync is
 * replaced round by round until one built after the stop ends the loops.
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

public final class L1_S2_L2__S1__S1__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Barrier for the current round. Each worker reads it once per round, and the worker whose
     * tryStartUpdate succeeds replaces it. It is volatile so the other threads see the new object.
     * Its stopping flag is copied from control.stopping when it is built, and that flag is what
     * ends the workers' loops.
     */
    volatile WorkerSync workerSync;

    public L1_S2_L2__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-shot API check before the resource check, so an exception from an actor or
     * the arbiter is thrown before any stride sizing starts.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Thread for the API check that calls actor1 once on the shared state; actor1 is the only
     * actor that is handed the result object.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_L2__S1__S1__S2_Test t;
        L1_S2_L2__S1__S1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_S2_L2__S1__S1__S2_Test t,
                                              L1_S2_L2__S1__S1__S2_Test s,
                                              IIII_Result r) {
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
         * Drops the references after the join so the finished thread object no longer holds the
         * state or the result.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 thread, but calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_L2__S1__S1__S2_Test t;
        L1_S2_L2__S1__S1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_S2_L2__S1__S1__S2_Test t,
                                              L1_S2_L2__S1__S1__S2_Test s,
                                              IIII_Result r) {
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
     * Same as the actor2 thread, but calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_L2__S1__S1__S2_Test t;
        L1_S2_L2__S1__S1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_S2_L2__S1__S1__S2_Test t,
                                              L1_S2_L2__S1__S1__S2_Test s,
                                              IIII_Result r) {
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
     * Same as the actor2 thread, but calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2_L2__S1__S1__S2_Test t;
        L1_S2_L2__S1__S1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_S2_L2__S1__S1__S2_Test t,
                                              L1_S2_L2__S1__S1__S2_Test s,
                                              IIII_Result r) {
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
     * Builds one state and one result, runs the four actors on them at the same time in their own
     * threads, and joins the threads in order t1 to t4. After each join, a throwable recorded by
     * that thread is rethrown at once, which ends the check. Only when all four finish without one
     * does arbiter fill in the result, which is then recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S2_L2__S1__S1__S2_Test s = new L1_S2_L2__S1__S1__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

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

        // arbiter runs only after all four joins, so the join ordering makes every actor's writes
        // visible to it.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Thread for the resource check that runs actor1 over the first size cells and returns the
     * bytes allocated while it ran.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The result is the difference between the counts read before and after the sweep; for
            // example, 1000 before and 1640 after gives 640.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Runs the actor on each of the given state objects.
         *
         * @param ss states to run on
         * @param rs results to fill
         * @param size amount of cells to process
         */
        private void evbelix_check_actor1(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            // size must not exceed the length of either array, or the indexing throws
            // ArrayIndexOutOfBoundsException.
            for (int c = 0; c < size; c++) {
                L1_S2_L2__S1__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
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
     * Resource-check thread for actor2; rs is held and cleared but never indexed.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Runs the actor on each of the given state objects.
         *
         * @param ss states to run on
         * @param rs results, not used by this actor
         * @param size amount of cells to process
         */
        private void evbelix_check_actor2(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Resource-check thread for actor3, built like the actor2 one.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Runs the actor on each of the given state objects.
         *
         * @param ss states to run on
         * @param rs results, not used by this actor
         * @param size amount of cells to process
         */
        private void evbelix_check_actor3(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Resource-check thread for actor4, built like the actor2 one.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Runs the actor on each of the given state objects.
         *
         * @param ss states to run on
         * @param rs results, not used by this actor
         * @param size amount of cells to process
         */
        private void evbelix_check_actor4(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Lets the config time one full run of all four actors for a given stride. runWith adds to
     * rets with +=, so repeated calls accumulate instead of overwriting.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Allocates stride fresh state and result pairs, runs the four resource-check threads over
         * all of them, then arbitrates and records every result in the shared counter. rets[0]
         * receives each thread's allocation delta plus the whole call's delta, and rets[1]
         * receives the elapsed nanoseconds. With stride 0 the threads still start, but their loops
         * do nothing.
         */
        @Override
        public void runWith(final int stride, long[] rets) {
            long start = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // allocate
            L1_S2_L2__S1__S1__S2_Test[] ss = new L1_S2_L2__S1__S1__S2_Test[stride];
            IIII_Result[] rs = new IIII_Result[stride];
            for (int c = 0; c < stride; c++) {
                L1_S2_L2__S1__S1__S2_Test s = new L1_S2_L2__S1__S1__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, stride);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // Each join adds that thread's allocation delta. An InterruptedException skips the
            // result and the purge of that one thread, and the code moves on to the next join.
            try { t1.join(); rets[0] += t1.result(); t1.purge(); } catch (InterruptedException e) { /* do nothing */}
            try { t2.join(); rets[0] += t2.result(); t2.purge(); } catch (InterruptedException e) { /* do nothing */}
            try { t3.join(); rets[0] += t3.result(); t3.purge(); } catch (InterruptedException e) { /* do nothing */}
            try { t4.join(); rets[0] += t4.result(); t4.purge(); } catch (InterruptedException e) { /* do nothing */}

            // Arbitration happens only after every join and finishes for all cells before any
            // result is recorded.
            for (int c = 0; c < stride; c++) {
                L1_S2_L2__S1__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.arbiter(r);
            }
            for (int c = 0; c < stride; c++) {
                IIII_Result r = rs[c];
                counter.record(r, 1);
            }

            long end = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();

            // This whole-call delta also covers the arrays and objects allocated above, on top of
            // the per-thread deltas added during the joins.
            rets[0] += (endAlloc - startAlloc);
            rets[1] += (end - start);
        }
    }

    /**
     * The estimator records into the same counter that the API check used.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        this.config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Allocates every cell up front, clears the stop flag, starts the four workers, and returns
     * them after the run time without joining them. If config.time is 0 or below, stopping is
     * raised right after the threads start, so the workers end at the first round whose WorkerSync
     * is built after that.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // The cell count is strideSize * strideCount; for example, 4 * 3 gives 12 cells, which
        // every worker sweeps in three strides of four.
        final L1_S2_L2__S1__S1__S2_Test[] ss = new L1_S2_L2__S1__S1__S2_Test[config.strideSize * config.strideCount];
        final IIII_Result[] rs = new IIII_Result[config.strideSize * config.strideCount];
        for (int c = 0; c < config.strideSize * config.strideCount; c++) {
            ss[c] = new L1_S2_L2__S1__S1__S2_Test();
            rs[c] = new IIII_Result();
        }

        // The first barrier is built with stopping false, so at least one full round runs, and
        // evbelix_consume_reinit is called before any worker can see a stop.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start, because each WorkerSync built later copies this flag.
        control.stopping = false;

        // A failure to bind is swallowed, and the run goes on unbound.
        if (config.localAffinity) {
            try {
                // Try to squeeze all testing threads on a single CPU.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<IIII_Result>> ts = new ArrayList<>(4);

        // All four workers get the same ss and rs arrays; they share every cell and split only the
        // checking, by offsets 0 to 3.
        ts.add(new EvbelixThread_actor1(ss, rs, null));
        ts.add(new EvbelixThread_actor2(ss, rs, null));
        ts.add(new EvbelixThread_actor3(ss, rs, null));
        ts.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : ts) {
            t.start();
        }

        // An interrupt during the sleep cuts the run short, but stopping is still raised
        // afterwards.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // ignore
            }
        }
        // Workers never read this flag directly; they see it only through the next WorkerSync
        // built after it.
        control.stopping = true;
        return ts;
    }

    /**
     * Final check after the run stops. It uses the same quarter split as evbelix_consume_reinit
     * but leaves the state untouched, because no further pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S1__S2_Test test, int size, int offset) {
        // do actual checks
        for (int c = offset * size/4; c < (offset+1) * size/4; c++) {
            // Example split for size 10: offset 0 checks cells 0 to 1, offset 1 checks 2 to 4,
            // offset 2 checks 5 to 6, and offset 3 checks 7 to 9. Each end bound is the next start
            // bound, so across the four offsets every cell is checked exactly once.
            IIII_Result r = rs[c];
            // Nothing is reset here, so the state and the result keep the values the last round
            // and arbiter left in them.
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Checks one worker's quarter of the cells and then zeroes the state and result so the next
     * pass starts clean. It uses the same split as evbelix_ni_consume_final.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S1__S2_Test test, int size, int offset) {
        // do actual checks
        for (int c = offset * size/4; c < (offset+1) * size/4; c++) {
            // offset * size / 4 evaluates as (offset * size) / 4, so the division comes after the
            // multiply; with size 12 and offset 1, the quarter is cells 3 to 5.
            IIII_Result r = rs[c];
            L1_S2_L2__S1__S1__S2_Test s = ss[c];
            // arbiter runs on the state before x1 and x2 are zeroed, and counter.record runs
            // before r1 to r4 are zeroed, so neither of them sees the reset values.
            s.arbiter(r);
            // clean up
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            // clean up
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker for actor1 that checks the first quarter. As an inner class, it reads config, control
     * and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L2__S1__S1__S2_Test test;

        public EvbelixThread_actor1(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs in rounds until a round's WorkerSync reports stopping, then does a last check
         * without resetting and returns this thread's tally. Each round sweeps every cell with
         * actor1, stride by stride, reaching a checkpoint after each stride, then checks and
         * resets quarter 0.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {

// Initialization phase.
            final int totalLength = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            WorkerSync sync;

            final Counter<IIII_Result> counter = new Counter<>();
            // Binds to entry 0 of localAffinityMap; the other workers use entries 1 to 3, so the
            // map needs at least four entries when localAffinity is on.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

// Actual work.
            poll:
            while (true) {
                // Read once per round. Another worker may replace the field during the round, but
                // this round keeps using the object read here through postUpdate.
                sync = workerSync;
                int iters = 0;

                // iters takes the values 4, 8, 12 and so on, one step of four per stride;
                // strideCount 3 gives 4, 8 and 12, the same sequence every worker passes. jc +
                // stride stays within the arrays because totalLength is an exact multiple of
                // stride.
                for (int jc = 0; jc < totalLength; jc += stride) {
                    evbelix_stride_actor1(jc, jc + stride);
                    iters += 4;
                    sync.awaitCheckpoint(iters);
                }

                // Tested only after the full sweep, so the cells from the stopping round are not
                // reset and are left for the final check.
                if (sync.stopping) {
                    break poll;
                }

                // With offset 0, this worker checks cells 0 to totalLength / 4 - 1, although it
                // ran actor1 on all of them.
                evbelix_consume_reinit(counter, ss, rs, null, totalLength, 0);

                // try to start the update
                if (sync.tryStartUpdate()) {
                    // success
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // If this worker built the new WorkerSync, that object copied control.stopping as
                // it stood at that moment. postUpdate is then called by every worker, whether or
                // not its tryStartUpdate won, on the old object read at the top of the round.
                sync.postUpdate();
            }

// Final validation phase, do not reset the state.
            evbelix_ni_consume_final(counter, ss, rs, null, totalLength, 0);

            return counter;
        }


        /**
         * Runs actor1 on cells jc to jcn - 1, passing each cell's own result; tss and trs are
         * local copies of the fields for the loop.
         */
        private void evbelix_stride_actor1(int jc, int jcn) {
            IIII_Result res;
            L1_S2_L2__S1__S1__S2_Test[] tss = ss;
            IIII_Result[] trs = rs;
            L1_S2_L2__S1__S1__S2_Test t;

            for (int jci = jc ; jci < jcn; jci++) {
                t = tss[jci];
                res = trs[jci];
                // touch the result before running the actor
                int _trap = res.evbelix_trap;
                t.actor1(res);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker for actor2 that checks quarter 1; actor2 takes no result, so only the checks use rs.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L2__S1__S1__S2_Test test;

        public EvbelixThread_actor2(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as the actor1 worker, with affinity entry 1 and check offset 1.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {

// Initialization phase.
            final int totalLength = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            WorkerSync sync;

            final Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

// Actual work.
            poll:
            while (true) {
                sync = workerSync;
                int iters = 0;

                for (int jc = 0; jc < totalLength; jc += stride) {
                    evbelix_stride_actor2(jc, jc + stride);
                    iters += 4;
                    // Passes the same 4, 8, 12 sequence as the other workers.
                    sync.awaitCheckpoint(iters);
                }

                if (sync.stopping) {
                    break poll;
                }

                // With offset 1 and totalLength 12, this checks and resets cells 3 to 5, even
                // though actor2 ran over all 12.
                evbelix_consume_reinit(counter, ss, rs, null, totalLength, 1);

                // try to start the update
                if (sync.tryStartUpdate()) {
                    // success
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

// Final validation phase, do not reset the state.
            evbelix_ni_consume_final(counter, ss, rs, null, totalLength, 1);

            return counter;
        }


        /**
         * Runs actor2 on cells jc to jcn - 1; the result objects are not touched here.
         */
        private void evbelix_stride_actor2(int jc, int jcn) {
            L1_S2_L2__S1__S1__S2_Test[] tss = ss;
            IIII_Result[] trs = rs;

            for (int jci = jc ; jci < jcn; jci++) {
                tss[jci].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker for actor3 that checks quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L2__S1__S1__S2_Test test;

        public EvbelixThread_actor3(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as the actor1 worker, with affinity entry 2 and check offset 2.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {

// Initialization phase.
            final int totalLength = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            WorkerSync sync;

            final Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

// Actual work.
            poll:
            while (true) {
                sync = workerSync;
                int iters = 0;

                for (int jc = 0; jc < totalLength; jc += stride) {
                    evbelix_stride_actor3(jc, jc + stride);
                    iters += 4;
                    sync.awaitCheckpoint(iters);
                }

                if (sync.stopping) {
                    break poll;
                }

                // With offset 2 and totalLength 12, this checks and resets cells 6 to 8.
                evbelix_consume_reinit(counter, ss, rs, null, totalLength, 2);

                // try to start the update
                if (sync.tryStartUpdate()) {
                    // success
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

// Final validation phase, do not reset the state.
            evbelix_ni_consume_final(counter, ss, rs, null, totalLength, 2);

            return counter;
        }


        /**
         * Runs actor3 on cells jc to jcn - 1 without touching any result.
         */
        private void evbelix_stride_actor3(int jc, int jcn) {
            L1_S2_L2__S1__S1__S2_Test[] tss = ss;
            IIII_Result[] trs = rs;

            for (int jci = jc ; jci < jcn; jci++) {
                tss[jci].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker for actor4 that checks the last quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L2__S1__S1__S2_Test test;

        public EvbelixThread_actor4(L1_S2_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as the actor1 worker, with affinity entry 3 and check offset 3.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {

// Initialization phase.
            final int totalLength = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            WorkerSync sync;

            final Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

// Actual work.
            poll:
            while (true) {
                sync = workerSync;
                int iters = 0;

                for (int jc = 0; jc < totalLength; jc += stride) {
                    evbelix_stride_actor4(jc, jc + stride);
                    iters += 4;
                    sync.awaitCheckpoint(iters);
                }

                if (sync.stopping) {
                    break poll;
                }

                // With offset 3 the quarter ends at (3 + 1) * totalLength / 4, which is exactly
                // totalLength, so the last cell is always included; for 12 cells this is cells 9
                // to 11.
                evbelix_consume_reinit(counter, ss, rs, null, totalLength, 3);

                // try to start the update
                if (sync.tryStartUpdate()) {
                    // success
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

// Final validation phase, do not reset the state.
            evbelix_ni_consume_final(counter, ss, rs, null, totalLength, 3);

            // The tally holds this worker's quarter from every round that reset, plus the final
            // check.
            return counter;
        }


        /**
         * Runs actor4 on cells jc to jcn - 1 without touching any result.
         */
        private void evbelix_stride_actor4(int jc, int jcn) {
            L1_S2_L2__S1__S1__S2_Test[] tss = ss;
            IIII_Result[] trs = rs;

            for (int jci = jc ; jci < jcn; jci++) {
                tss[jci].actor4();
            }
        }

        /**
         * Clears the array and test references; the iteration loops index these arrays, so the
         * worker must not run again after this.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
