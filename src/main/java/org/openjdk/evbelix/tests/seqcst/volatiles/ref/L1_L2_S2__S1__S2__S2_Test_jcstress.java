/*
 * Runs a four-actor concurrency test over arrays of test instances and LLLL_Result objects, then
 * tallies each outcome into Counters. sanityCheck first runs the four actors once on a single
 * instance and rethrows any failure. It then hands an estimator to the config, which adjusts the
 * stride count; the estimator reports allocated bytes and elapsed time. internalRun allocates
 * strideSize*strideCount pairs and starts four CounterThreads, each sweeping the whole array in
 * stride-sized chunks and calling a shared WorkerSync checkpoint after every stride. After each
 * sweep, every thread arbitrates, records and resets its own quarter of the array, then a fresh
 * WorkerSync carrying control.stopping is published for the next sweep.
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

public final class L1_L2_S2__S1__S2__S2_Test_jcstress extends Runner<LLLL_Result> {
    /**
     * Shared by all four actor threads and replaced between sweeps, so it is volatile; each thread
     * reads it once per sweep into a local, and the whole sweep uses that one instance even after
     * another thread publishes a new one.
     */
    volatile WorkerSync workerSync;

    public L1_L2_S2__S1__S2__S2_Test_jcstress(ForkedTestConfig data) {
        super(data);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s, passing it the shared result r; purge clears the
     * references after the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2_S2__S1__S2__S2_Test t;
        L1_L2_S2__S1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2_S2__S1__S2__S2_Test t, L1_L2_S2__S1__S2__S2_Test s, LLLL_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * actor2 is called without the result object; in this check only actor1 and the later arbiter
     * call receive r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2_S2__S1__S2__S2_Test t;
        L1_L2_S2__S1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2_S2__S1__S2__S2_Test t, L1_L2_S2__S1__S2__S2_Test s, LLLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2_S2__S1__S2__S2_Test t;
        L1_L2_S2__S1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2_S2__S1__S2__S2_Test t, L1_L2_S2__S1__S2__S2_Test s, LLLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2_S2__S1__S2__S2_Test t;
        L1_L2_S2__S1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2_S2__S1__S2__S2_Test t, L1_L2_S2__S1__S2__S2_Test s, LLLL_Result r) {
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
     * One instance and one result are shared by four threads started back to back. They are joined
     * in order 1 to 4, and the first stored throwable found in that order is rethrown, so threads
     * after a failed one are left unjoined and unpurged.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_L2_S2__S1__S2__S2_Test s = new L1_L2_S2__S1__S2__S2_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // The throwable is read only after join returns, so the thread has finished and its
        // outcome is final.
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
        // arbiter runs only after every join has returned, so it sees the state all four actors
        // finished with; the single result is then recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Its result is the difference in AllocProfileSupport.getAllocatedBytes() before and after
     * actor1 is run over the first size entries.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2_S2__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Requires s to be no larger than either array's length; with s of 0 the loop does
         * nothing.
         */
        private void evbelix_check_actor1(L1_L2_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int s) {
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
     * Same measurement as the actor1 variant, but it calls actor2, which takes no result, so rs is
     * held but never read.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2_S2__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_L2_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int s) {
            for (int i = 0; i < s; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2_S2__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_L2_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int s) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2_S2__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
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

        private void evbelix_check_actor4(L1_L2_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int s) {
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
     * runWith builds size fresh pairs and runs the four actors concurrently over them, with no
     * checkpoints between entries. It then arbitrates and records every pair into counter.
     * Allocated bytes are added to metrics[0] and elapsed nanoseconds to metrics[1]. Both are
     * accumulated with +=, so metrics must have at least two slots, and the caller decides when to
     * reset them.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] metrics) {
            // Start time and allocation are taken before the arrays are built, so setup is
            // included in both metrics.
            long th = System.nanoTime();
            long ma = AllocProfileSupport.getAllocatedBytes();
            L1_L2_S2__S1__S2__S2_Test[] ss = new L1_L2_S2__S1__S2__S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            for (int i = 0; i < size; i++) {
                L1_L2_S2__S1__S2__S2_Test s = new L1_L2_S2__S1__S2__S2_Test();
                LLLL_Result r = new LLLL_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // An interrupted join skips adding that actor's bytes and skips its purge; the
            // remaining joins still run.
            try {
                actor1.join();
                metrics[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {}
            try {
                actor2.join();
                metrics[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {}
            try {
                actor3.join();
                metrics[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {}
            try {
                actor4.join();
                metrics[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {}
            // All pairs are arbitrated first, and recording happens in a second pass over the same
            // indices.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long te = System.nanoTime();
            long ma2 = AllocProfileSupport.getAllocatedBytes();
            // metrics[0] thus receives the four per-actor deltas plus the delta read on the
            // calling thread across the whole call.
            metrics[0] += (ma2 - ma);
            metrics[1] += (te - th);
        }
    }

    /**
     * config.adjustStrideCount receives the estimator; any runWith calls it makes record into the
     * same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 10 give 1000 pairs, which each thread sweeps
        // in 10 strides of 100.
        int totalCount = config.strideSize * config.strideCount;
        L1_L2_S2__S1__S2__S2_Test[] ss = new L1_L2_S2__S1__S2__S2_Test[totalCount];
        LLLL_Result[] rs = new LLLL_Result[totalCount];
        for (int c = 0; c < totalCount; c++) {
            ss[c] = new L1_L2_S2__S1__S2__S2_Test();
            rs[c] = new LLLL_Result();
        }
        // Built before any thread starts, with stopping false and a party count of 4, so every
        // thread's first read of workerSync sees a usable instance.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the threads start; each thread reads the flag only when it builds a
        // replacement WorkerSync between sweeps.
        control.stopping = false;
        // A failure to bind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing
            }
        }
        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
        // The test argument is null here; the threads work only from ss and rs.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLLL_Result> thread : threads) {
            thread.start();
        }
        // With time of zero or less there is no sleep, and stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // do nothing
            }
        }
        // The threads see this flag only through the next WorkerSync built after it is set, so the
        // sweep in progress always completes first.
        control.stopping = true;
        // The threads are returned still running; collecting their counters is left to the caller.
        return threads;
    }

   /**
    * Arbitrates and records one quarter of the array without resetting it, since no sweep follows.
    * With totalCount 10, threadIndex 0 to 3 get [0,2), [2,5), [5,7) and [7,10), so every index is
    * covered exactly once.
    */
   public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_L2_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S2__S1__S2__S2_Test test, int totalCount, int threadIndex) {
       // Multiplying before dividing spreads the remainder across slices instead of leaving it all
       // to the last one.
       int start = (threadIndex * totalCount) / 4;
       int end = ((threadIndex + 1) * totalCount) / 4;
       for (int i = start; i < end; i++) {
           LLLL_Result r = rs[i];
           ss[i].arbiter(r);
           counter.record(r, 1);
       }
   }

   /**
    * Same slicing as the final consume, but after arbiter and record it nulls x1, x2 and r1 to r4
    * so the next sweep starts from cleared fields. The clearing comes only after arbiter and
    * record have used the pair.
    */
   public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_L2_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S2__S1__S2__S2_Test test, int totalCount, int threadIndex) {
       int start = (threadIndex * totalCount) / 4;
       int end = ((threadIndex + 1) * totalCount) / 4;
       for (int i = start; i < end; i++) {
           LLLL_Result r = rs[i];
           L1_L2_S2__S1__S2__S2_Test s = ss[i];
           s.arbiter(r);
           s.x1 = null;
           s.x2 = null;
           counter.record(r, 1);
           r.r1 = null;
           r.r2 = null;
           r.r3 = null;
           r.r4 = null;
       }
   }

    /**
     * An inner class, so it reads the outer runner's config, control and workerSync directly; it
     * is bound to localAffinityMap[0] and consumes slice 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_L2_S2__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2_S2__S1__S2__S2_Test test;

        public EvbelixThread_actor1(L1_L2_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass of the outer loop is one full sweep of all totalCount entries, followed by
         * consume and, unless stopping, a WorkerSync swap.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int totalCount = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Reading the volatile once keeps checkpoints, the stopping test and postUpdate on
                // the same instance for the whole sweep.
                WorkerSync sync = workerSync;
                int iterations = 0;
                for (int c = 0; c < totalCount; c += localStrideSize) {
                    int lim = c + localStrideSize;
                    evbelix_stride_actor1(c, lim);
                    // The checkpoint value grows by 4 per stride; with strideCount 3 the thread
                    // waits at 4, 8 and 12.
                    iterations += 4;
                    // All four threads pass the same sequence of checkpoint values, which lets
                    // WorkerSync line them up stride by stride.
                    sync.awaitCheckpoint(iterations);
                }
                // stopping is tested only after a full sweep; the final consume skips the reset,
                // and the loop ends.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 0);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalCount, 0);
                // Only a thread whose tryStartUpdate returns true publishes the replacement, which
                // carries the current control.stopping into the next sweep.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called on the old instance by every thread, including the one that did not build
                // the replacement.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * The range is half-open, [started, stopped). Since totalCount is a whole multiple of
         * strideSize, stopped never exceeds the array length.
         */
        private void evbelix_stride_actor1(int started, int stopped) {
            // Fields are copied to locals once per stride, not read on every iteration.
            L1_L2_S2__S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = started; c < stopped; c++) {
                L1_L2_S2__S1__S2__S2_Test s = ss[c];
                LLLL_Result r = rs[c];
                // touch the result first so a missing one fails before the actor runs
                int cc = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the array references once the thread's counter has been returned.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same loop as the actor1 thread, but bound to localAffinityMap[1]; it consumes slice 1 and
     * calls actor2, which takes no result.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_L2_S2__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2_S2__S1__S2__S2_Test test;

        public EvbelixThread_actor2(L1_L2_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int totalCount = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int iterations = 0;
                for (int c = 0; c < totalCount; c += localStrideSize) {
                    int lim = c + localStrideSize;
                    evbelix_stride_actor2(c, lim);
                    iterations += 4;
                    sync.awaitCheckpoint(iterations);
                }
                if (sync.stopping) {
                    // The final consume covers slice 1 only; the other three slices are handled by
                    // their own threads.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalCount, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int started, int stopped) {
            L1_L2_S2__S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = started; c < stopped; c++) {
                L1_L2_S2__S1__S2__S2_Test s = ss[c];
                // Only the instance is touched here; the result array is left to actor1, arbiter
                // and the consume methods.
                s.actor2();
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
     * Same loop shape, bound to localAffinityMap[2] and consuming slice 2, with actor3 run on
     * every instance of each stride.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_L2_S2__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2_S2__S1__S2__S2_Test test;

        public EvbelixThread_actor3(L1_L2_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int totalCount = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int iterations = 0;
                for (int c = 0; c < totalCount; c += localStrideSize) {
                    int lim = c + localStrideSize;
                    evbelix_stride_actor3(c, lim);
                    iterations += 4;
                    sync.awaitCheckpoint(iterations);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 2);
                    break;
                }
                // The reset of slice 2 must finish before this thread reaches postUpdate, so the
                // next sweep starts on cleared fields.
                evbelix_consume_reinit(counter, ss, rs, null, totalCount, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int started, int stopped) {
            L1_L2_S2__S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = started; c < stopped; c++) {
                L1_L2_S2__S1__S2__S2_Test s = ss[c];
                s.actor3();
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
     * Same loop shape, bound to localAffinityMap[3] and consuming the last slice, which ends
     * exactly at totalCount.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_L2_S2__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2_S2__S1__S2__S2_Test test;

        public EvbelixThread_actor4(L1_L2_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int totalCount = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int iterations = 0;
                for (int c = 0; c < totalCount; c += localStrideSize) {
                    int lim = c + localStrideSize;
                    evbelix_stride_actor4(c, lim);
                    iterations += 4;
                    sync.awaitCheckpoint(iterations);
                }
                if (sync.stopping) {
                    // With threadIndex 3 the slice ends at (4*totalCount)/4, which is totalCount
                    // itself, so the tail entries are included.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalCount, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int started, int stopped) {
            L1_L2_S2__S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = started; c < stopped; c++) {
                L1_L2_S2__S1__S2__S2_Test s = ss[c];
                // actor4 is run on each instance in the stride with no result argument, like
                // actor2 and actor3.
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
