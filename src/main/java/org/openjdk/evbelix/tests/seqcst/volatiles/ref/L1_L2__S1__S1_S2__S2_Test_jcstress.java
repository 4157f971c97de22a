/*
 * Runs four threads against arrays of test objects paired with result objects, and tallies each
 * result in a Counter. sanityCheck first runs one pair with four plain threads, rethrowing any
 * actor failure. It then hands a resource estimator to the config, which times runs and measures
 * their allocation. internalRun allocates strideSize*strideCount pairs, starts four
 * CounterThreads, and raises control.stopping after config.time ms. Each worker walks every pair
 * in strides, meeting the others at a WorkerSync checkpoint after each stride, then judges and
 * records only its own quarter; the shared workerSync is replaced between rounds.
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

public final class L1_L2__S1__S1_S2__S2_Test_jcstress extends Runner<LLLL_Result> {
    /**
     * Each worker reads this once at the start of every round; internalRun and the worker that
     * wins tryStartUpdate write it. It is volatile, so an instance published by one thread is seen
     * by the others on their next read.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1__S1_S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared test object, and is the only check thread that passes it the
     * result object. purge clears its references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1__S1_S2__S2_Test ignored;
        L1_L2__S1__S1_S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S1_S2__S2_Test ignored, L1_L2__S1__S1_S2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.ignored = ignored;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            ignored = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but actor2 is called with no result object, so r is
     * held and cleared without being used.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1__S1_S2__S2_Test ignored;
        L1_L2__S1__S1_S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S1_S2__S2_Test ignored, L1_L2__S1__S1_S2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.ignored = ignored;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            ignored = null;
            s = null;
            r = null;
        }
    }

    /**
     * Calls actor3 with no arguments; otherwise identical to the other check threads.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1__S1_S2__S2_Test ignored;
        L1_L2__S1__S1_S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S1_S2__S2_Test ignored, L1_L2__S1__S1_S2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.ignored = ignored;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            ignored = null;
            s = null;
            r = null;
        }
    }

    /**
     * Calls actor4 with no arguments; otherwise identical to the other check threads.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1__S1_S2__S2_Test ignored;
        L1_L2__S1__S1_S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S1_S2__S2_Test ignored, L1_L2__S1__S1_S2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.ignored = ignored;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            ignored = null;
            s = null;
            r = null;
        }
    }

    /**
     * All four threads start before any join, so the actors can overlap on one test object. Joins
     * go in order, and the method exits at the first captured throwable: if t1 and t3 both fail,
     * only t1's error is thrown.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_L2__S1__S1_S2__S2_Test ignored;
        ignored = new L1_L2__S1__S1_S2__S2_Test();
        LLLL_Result r = new LLLL_Result();
        // The first constructor slot gets null and the test object goes in the second slot, which
        // is the one internalRun uses.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, ignored, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, ignored, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, ignored, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, ignored, r);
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
        // arbiter runs only after every thread has been joined and checked, and its result is
        // recorded with weight 1.
        ignored.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over pairs 0 to iters-1 in index order and returns the bytes AllocProfileSupport
     * reports as allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1__S1_S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1_S2__S2_Test[] ss, LLLL_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, iters);
            // The result is the difference of two readings; for example, 1000 before and 1400
            // after gives 400.
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(L1_L2__S1__S1_S2__S2_Test[] ss, LLLL_Result[] rs, int iters) {
            for (int i = 0; i < iters; i++) {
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
     * Same as the actor1 resource thread, but it calls the no-argument actor2 and leaves rs
     * untouched.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1__S1_S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1_S2__S2_Test[] ss, LLLL_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, iters);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(L1_L2__S1__S1_S2__S2_Test[] ss, LLLL_Result[] rs, int iters) {
            for (int i = 0; i < iters; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs the no-argument actor3 over every pair and reports the allocation difference.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1__S1_S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1_S2__S2_Test[] ss, LLLL_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, iters);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(L1_L2__S1__S1_S2__S2_Test[] ss, LLLL_Result[] rs, int iters) {
            for (int i = 0; i < iters; i++) {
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
     * Runs the no-argument actor4 over every pair and reports the allocation difference.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S1__S1_S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1_S2__S2_Test[] ss, LLLL_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, iters);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(L1_L2__S1__S1_S2__S2_Test[] ss, LLLL_Result[] rs, int iters) {
            for (int i = 0; i < iters; i++) {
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
     * Each runWith call runs the whole test over iters fresh pairs. It adds bytes to res[0] and
     * nanoseconds to res[1] rather than overwriting them, so the caller's array builds up across
     * calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int iters, long[] res) {
            // Both readings are taken before the arrays are built, so the totals include setup,
            // actor runs, arbitration and recording.
            long cT1 = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            L1_L2__S1__S1_S2__S2_Test[] ss = new L1_L2__S1__S1_S2__S2_Test[iters];
            LLLL_Result[] rs = new LLLL_Result[iters];
            for (int i = 0; i < iters; i++) {
                ss[i] = new L1_L2__S1__S1_S2__S2_Test();
                rs[i] = new LLLL_Result();
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each join has its own try, so an interrupt while waiting on one thread still moves
            // on to the next. The interrupted thread's result is then not added and that thread is
            // not purged.
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {}
            // Arbitration waits until every actor thread has been joined, and every pair is
            // arbitrated before any is recorded.
            for (int i = 0; i < iters; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < iters; i++) {
                counter.record(rs[i], 1);
            }
            long cT2 = System.nanoTime();
            long stopMem = AllocProfileSupport.getAllocatedBytes();
            // res[0] gets the per-thread figures added earlier plus this whole-method difference,
            // so the two measures are summed.
            res[0] += stopMem - startMem;
            res[1] += cT2 - cT1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        // The estimator records every pair it runs into the same counter that sanityCheck
        // received.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 5 give 500 pairs, and each worker's quarter is
        // 125 of them.
        int isize = config.strideSize * config.strideCount;
        L1_L2__S1__S1_S2__S2_Test[] ss = new L1_L2__S1__S1_S2__S2_Test[isize];
        LLLL_Result[] rs = new LLLL_Result[isize];
        for (int i = 0; i < isize; i++) {
            ss[i] = new L1_L2__S1__S1_S2__S2_Test();
            rs[i] = new LLLL_Result();
        }
        // The first argument becomes sync.stopping for the first round; false guarantees at least
        // one full round. The 4 matches the four workers started below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // This is reset before the workers start, so a replacement WorkerSync never picks up a
        // true left over from an earlier run.
        control.stopping = false;
        // Any exception from tryBind is dropped and the run goes ahead.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<?> thread : threads) {
            thread.start();
        }
        // With time 0 or less there is no sleep. The workers still run at least two rounds: the
        // first instance says false, and only a replacement built after control.stopping is set
        // carries true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {}
        }
        // Workers see this flag only when the next WorkerSync is built, so they stop one round
        // later, after consuming that round's results.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records worker tid's slice without resetting it, because no further round
     * follows. Bounds are computed as tid*isize/4, multiplying before dividing, so slices meet
     * exactly. For isize 10 the bounds are 0, 2, 5, 7, 10, giving sizes 2, 3, 2, 3 that cover
     * every index once.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_L2__S1__S1_S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1_S2__S2_Test s, int isize, int tid) {
        int start = tid * isize / 4;
        int end = (tid + 1) * isize / 4;
        for (int i = start; i < end; i++) {
            LLLL_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Consumes this worker's quarter like evbelix_ni_consume_final, then resets the test and
     * result objects so the same arrays can be reused in the next round without reallocating them.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_L2__S1__S1_S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1_S2__S2_Test s, int isize, int tid) {
        // The same slice bounds as the final consume, so the four workers reset disjoint pairs.
        int start = tid * isize / 4;
        int end = (tid + 1) * isize / 4;
        for (int i = start; i < end; i++) {
            LLLL_Result r = rs[i];
            L1_L2__S1__S1_S2__S2_Test s1 = ss[i];
            s1.arbiter(r);
            // The test object's two fields are set to null before the next round's actors run on
            // it.
            s1.x1 = null;
            s1.x2 = null;
            // The result is recorded with the values the actors and arbiter left, and only then
            // are its four fields set to null for reuse.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * An inner class, so it can reach the runner's config, control and workerSync. The four worker
     * classes share this loop and differ only in the actor called, the affinity slot, and tid 0 to
     * 3.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S1_S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S1_S2__S2_Test s;

        public EvbelixThread_actor1(L1_L2__S1__S1_S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1_S2__S2_Test s) {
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
            int isize = config.strideSize * config.strideCount;
            int ssize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Worker n binds to localAffinityMap[n-1]; this one takes slot 0.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Taken into a local so every checkpoint and the stopping test of this round use
                // one instance.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // The target grows by 4 per stride: with 5 strides it is 4, 8, 12, 16, 20. No
                // worker runs a later stride until the wait on that stride's target returns.
                for (int c = 0; c < isize; c += ssize) {
                    evbelix_stride_actor1(c, c + ssize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // A stopping round consumes without resetting and leaves the loop; otherwise the
                // slice is consumed and reset so the same arrays are reused.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, isize, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, isize, 0);
                }
                // Only the worker that wins tryStartUpdate builds the next instance, copying
                // control.stopping at that moment. Every worker, the winner included, then calls
                // postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor1 on each pair in [start, end), passing that pair's result object.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L2__S1__S1_S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__S1__S1_S2__S2_Test s = ss[c];
                LLLL_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the array references once the runner is done with this thread.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same round loop as the actor1 worker, using affinity slot 1 and slice tid 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S1_S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S1_S2__S2_Test s;

        public EvbelixThread_actor2(L1_L2__S1__S1_S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1_S2__S2_Test s) {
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
            int isize = config.strideSize * config.strideCount;
            int ssize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < isize; c += ssize) {
                    evbelix_stride_actor2(c, c + ssize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // On stop, slice 1 is consumed without reset; otherwise it is reset for the next
                // round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, isize, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, isize, 1);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls the no-argument actor2 on each test object in [start, end); rs is read but not
         * used.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_L2__S1__S1_S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__S1__S1_S2__S2_Test s = ss[c];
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
     * Same round loop, using affinity slot 2 and slice tid 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S1_S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S1_S2__S2_Test s;

        public EvbelixThread_actor3(L1_L2__S1__S1_S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1_S2__S2_Test s) {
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
            int isize = config.strideSize * config.strideCount;
            int ssize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < isize; c += ssize) {
                    evbelix_stride_actor3(c, c + ssize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Slice 2 is consumed finally on stop, or reset otherwise.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, isize, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, isize, 2);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor3 on each test object in the stride.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_L2__S1__S1_S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__S1__S1_S2__S2_Test s = ss[c];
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
     * Same round loop, using affinity slot 3 and the last slice, tid 3, which ends exactly at
     * isize.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S1_S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S1_S2__S2_Test s;

        public EvbelixThread_actor4(L1_L2__S1__S1_S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1_S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int isize = config.strideSize * config.strideCount;
            int ssize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < isize; c += ssize) {
                    evbelix_stride_actor4(c, c + ssize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Slice 3 is consumed finally on stop, or reset otherwise.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, isize, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, isize, 3);
                }
                // Whichever of the four workers wins publishes the next instance, so the
                // replacement may come from this thread.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor4 on each test object in the stride.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_L2__S1__S1_S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__S1__S1_S2__S2_Test s = ss[c];
                s.actor4();
            }
        }

        /**
         * Drops this worker's array references after the run.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
