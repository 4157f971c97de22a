/*
 * Runs a four-thread stress test in which each actor thread calls its own actor method on the same
 * shared array of test instances, and the observed II_Result values are counted. sanityCheck first
 * runs one instance with four plain threads, then hands a TestResourceEstimator to
 * config.adjustStrideCount to size the run. internalRun allocates strideSize * strideCount
 * instances and starts four CounterThreads that walk the array stride by stride, meeting at
 * WorkerSync checkpoints. Between passes, each thread arbitrates, records and resets its own
 * quarter of the indices. After config.time milliseconds control.stopping is set, the next
 * published WorkerSync carries that flag, and each thread then records its quarter a last time and
 * returns its counter.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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
 * Test runner whose results are II_Result objects; every actor thread below reads the inherited
 * config and control objects, and the CounterThread subclasses are inner classes so they can reach
 * them and workerSync.
 */
public final class L1_S1_S1__S1__S1__S1_Test_jcstress extends Runner<II_Result> {

    /**
     * Volatile because one actor thread replaces it between passes while the others read it at the
     * top of their next pass; each pass works against the object it read then.
     */
    volatile WorkerSync workerSync;

    public L1_S1_S1__S1__S1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check must come first so that a thrown actor error stops the test before the stride
     * count is tuned.
     */
    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
                evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on a single shared instance; the t reference is kept only so purge can
     * clear it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1_S1__S1__S1__S1_Test t;L1_S1_S1__S1__S1__S1_Test s;

        II_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1_S1__S1__S1__S1_Test t,L1_S1_S1__S1__S1__S1_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;            this.s = s;

            this.r = r;
        }

        /**
         * actor1 is the only actor method that is handed the result object, so it is the one that
         * writes into r.
         */
        @Override
        public void internalRun() {            s.actor1(r);
 }

        @Override
        public void purge() {
            // Clears all references so the finished thread object no longer keeps the instance or
            // result reachable.
            this.t = null;            this.s = null;
 this.r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but actor2 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1_S1__S1__S1__S1_Test t;L1_S1_S1__S1__S1__S1_Test s;

        II_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1_S1__S1__S1__S1_Test t,L1_S1_S1__S1__S1__S1_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;            this.s = s;

            this.r = r;
        }

        /**
         * r is stored but never passed on; only actor1 and the arbiter touch the result.
         */
        @Override
        public void internalRun() {            s.actor2();
 }

        @Override
        public void purge() {
            this.t = null;            this.s = null;
 this.r = null;
        }
    }

    /**
     * Runs actor3 once on the shared instance, like the actor2 check thread.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1_S1__S1__S1__S1_Test t;L1_S1_S1__S1__S1__S1_Test s;

        II_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1_S1__S1__S1__S1_Test t,L1_S1_S1__S1__S1__S1_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;            this.s = s;

            this.r = r;
        }

        @Override
        public void internalRun() {            s.actor3();
 }

        @Override
        public void purge() {
            this.t = null;            this.s = null;
 this.r = null;
        }
    }

    /**
     * Runs actor4 once on the shared instance, like the actor2 check thread.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1_S1__S1__S1__S1_Test t;L1_S1_S1__S1__S1__S1_Test s;

        II_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1_S1__S1__S1__S1_Test t,L1_S1_S1__S1__S1__S1_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;            this.s = s;

            this.r = r;
        }

        @Override
        public void internalRun() {            s.actor4();
 }

        @Override
        public void purge() {
            this.t = null;            this.s = null;
 this.r = null;
        }
    }

    /**
     * Runs one instance through all four actors, then the arbiter, and records the single outcome;
     * an exception from any actor is rethrown to the caller.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        L1_S1_S1__S1__S1__S1_Test s = new L1_S1_S1__S1__S1__S1_Test();
        II_Result r = new II_Result();

        // No t is needed here, so null is passed; the check threads never read it.
        Thread threadactor1 = new EvbelixThread_APICheck_actor1(null,s,r);
        Thread threadactor2 = new EvbelixThread_APICheck_actor2(null,s,r);
        Thread threadactor3 = new EvbelixThread_APICheck_actor3(null,s,r);
        Thread threadactor4 = new EvbelixThread_APICheck_actor4(null,s,r);

        // All four threads are started before any join so the actor calls can overlap in time.
        threadactor1.start();
        threadactor2.start();
        threadactor3.start();
        threadactor4.start();

        // Joins run in actor order, so if two actors failed, actor1's throwable wins; a throw here
        // also leaves the later threads unjoined and unpurged.
        threadactor1.join();
        if ((((EvbelixThread_APICheck_actor1) threadactor1).throwable() != null)) {
            throw ((EvbelixThread_APICheck_actor1) threadactor1).throwable();
        }
        ((EvbelixThread_APICheck_actor1) threadactor1).purge();
        threadactor2.join();
        if ((((EvbelixThread_APICheck_actor2) threadactor2).throwable() != null)) {
            throw ((EvbelixThread_APICheck_actor2) threadactor2).throwable();
        }
        ((EvbelixThread_APICheck_actor2) threadactor2).purge();
        threadactor3.join();
        if ((((EvbelixThread_APICheck_actor3) threadactor3).throwable() != null)) {
            throw ((EvbelixThread_APICheck_actor3) threadactor3).throwable();
        }
        ((EvbelixThread_APICheck_actor3) threadactor3).purge();
        threadactor4.join();
        if ((((EvbelixThread_APICheck_actor4) threadactor4).throwable() != null)) {
            throw ((EvbelixThread_APICheck_actor4) threadactor4).throwable();
        }
        ((EvbelixThread_APICheck_actor4) threadactor4).purge();

        // The arbiter runs only after every join, so it sees all actor writes to s and r.
        s.arbiter(r);

        // Exactly one result is recorded per sanity run.
        counter.record(r, 1);

    }

    /**
     * Runs actor1 over the first count instances and returns the bytes reported allocated around
     * that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1_S1__S1__S1__S1_Test[] s;

        II_Result[] r;

        int count;

        public EvbelixThread_ResourceCheck_actor1(L1_S1_S1__S1__S1__S1_Test[] s, II_Result[] r, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.s = s;
            this.r = r;
            this.count = count;
        }

        @Override
        public long internalRun() {
            // The allocation reading brackets only the actor loop, so thread startup is not
            // counted; for example readings of 1000 and 1400 give 400.
            long prev = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(s, r, count);
            long next = AllocProfileSupport.getAllocatedBytes();
            return next - prev;
        }

        private void evbelix_check_actor1(L1_S1_S1__S1__S1__S1_Test[] s, II_Result[] r, int count) {
            // Indices 0 to count-1 are used, so both arrays must hold at least count entries.
            for (int c = 0; c < count; c++) {
                s[c].actor1(r[c]);
            }
        }

        @Override
        public void purge() {
            // count is a primitive and keeps no object reachable, so only the arrays are cleared.
            this.s = null;
            this.r = null;

        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2 with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1_S1__S1__S1__S1_Test[] s;

        II_Result[] r;

        int count;

        public EvbelixThread_ResourceCheck_actor2(L1_S1_S1__S1__S1__S1_Test[] s, II_Result[] r, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.s = s;
            this.r = r;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long prev = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(s, r, count);
            long next = AllocProfileSupport.getAllocatedBytes();
            return next - prev;
        }

        private void evbelix_check_actor2(L1_S1_S1__S1__S1__S1_Test[] s, II_Result[] r, int count) {
            for (int c = 0; c < count; c++) {
                s[c].actor2();
            }
        }

        @Override
        public void purge() {
            this.s = null;
            this.r = null;

        }
    }

    /**
     * Same as the actor2 resource thread, calling actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1_S1__S1__S1__S1_Test[] s;

        II_Result[] r;

        int count;

        public EvbelixThread_ResourceCheck_actor3(L1_S1_S1__S1__S1__S1_Test[] s, II_Result[] r, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.s = s;
            this.r = r;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long prev = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(s, r, count);
            long next = AllocProfileSupport.getAllocatedBytes();
            return next - prev;
        }

        private void evbelix_check_actor3(L1_S1_S1__S1__S1__S1_Test[] s, II_Result[] r, int count) {
            for (int c = 0; c < count; c++) {
                s[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.s = null;
            this.r = null;

        }
    }

    /**
     * Same as the actor2 resource thread, calling actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1_S1__S1__S1__S1_Test[] s;

        II_Result[] r;

        int count;

        public EvbelixThread_ResourceCheck_actor4(L1_S1_S1__S1__S1__S1_Test[] s, II_Result[] r, int count) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.s = s;
            this.r = r;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long prev = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(s, r, count);
            long next = AllocProfileSupport.getAllocatedBytes();
            return next - prev;
        }

        private void evbelix_check_actor4(L1_S1_S1__S1__S1__S1_Test[] s, II_Result[] r, int count) {
            for (int c = 0; c < count; c++) {
                s[c].actor4();
            }
        }

        @Override
        public void purge() {
            this.s = null;
            this.r = null;

        }
    }


    /**
     * Estimator handed to config.adjustStrideCount; each runWith performs a complete small run of
     * count instances and adds its cost into the caller's results array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        /**
         * results[0] collects allocated bytes and results[1] elapsed nanoseconds; both are added
         * to, never overwritten, so repeated calls accumulate.
         */
        @Override
        public void runWith(int count, long[] results) {
            // Timing starts before the arrays are built, so allocation and thread startup count
            // toward results[1].
            long start = System.nanoTime();

            // gamma and omega bracket the whole run, including array setup, arbitration and
            // recording.
            long gamma = AllocProfileSupport.getAllocatedBytes();

            L1_S1_S1__S1__S1__S1_Test[] s = new L1_S1_S1__S1__S1__S1_Test[count];
            II_Result[] r = new II_Result[count];
            // Fresh instances and results are made for every call, so no state carries over
            // between estimator runs.
            for (int c = 0; c < count; c++) {
                L1_S1_S1__S1__S1__S1_Test i = new L1_S1_S1__S1__S1__S1_Test();
                r[c] = new II_Result();

                s[c] = i;
            }

            // All four threads share the same two arrays, so each index is worked on by every
            // actor.
            Thread threadactor1 = new EvbelixThread_ResourceCheck_actor1(s, r, count);
            Thread threadactor2 = new EvbelixThread_ResourceCheck_actor2(s, r, count);
            Thread threadactor3 = new EvbelixThread_ResourceCheck_actor3(s, r, count);
            Thread threadactor4 = new EvbelixThread_ResourceCheck_actor4(s, r, count);

            threadactor1.start();
            threadactor2.start();
            threadactor3.start();
            threadactor4.start();

            // If a join is interrupted, that thread's allocation figure is not added and it is not
            // purged; the loop moves on to the next thread.
            try {
                threadactor1.join();
                // Each thread's own allocation figure is added on top of the outer omega minus
                // gamma figure below.
                results[0] += ((EvbelixThread_ResourceCheck_actor1) threadactor1).result();
                ((EvbelixThread_ResourceCheck_actor1) threadactor1).purge();
            } catch (InterruptedException e) {
                // Do nothing
            }
            try {
                threadactor2.join();
                results[0] += ((EvbelixThread_ResourceCheck_actor2) threadactor2).result();
                ((EvbelixThread_ResourceCheck_actor2) threadactor2).purge();
            } catch (InterruptedException e) {
                // Do nothing
            }
            try {
                threadactor3.join();
                results[0] += ((EvbelixThread_ResourceCheck_actor3) threadactor3).result();
                ((EvbelixThread_ResourceCheck_actor3) threadactor3).purge();
            } catch (InterruptedException e) {
                // Do nothing
            }
            try {
                threadactor4.join();
                results[0] += ((EvbelixThread_ResourceCheck_actor4) threadactor4).result();
                ((EvbelixThread_ResourceCheck_actor4) threadactor4).purge();
            } catch (InterruptedException e) {
                // Do nothing
            }

            // Arbitration waits until all four joins have returned, so every actor has finished on
            // each index first.
            for (int c = 0; c < count; c++) {
                s[c].arbiter(r[c]);
            }

            // Each index is recorded once, giving count samples per call.
            for (int c = 0; c < count; c++) {
                counter.record(r[c], 1);
            }

            // Allocation for the whole call is added to results[0] as well, after the per-thread
            // amounts.
            long omega = AllocProfileSupport.getAllocatedBytes();
            results[0] += (omega - gamma);

            long finish = System.nanoTime();
            // Elapsed wall time in nanoseconds for the whole call.
            results[1] += (finish - start); // ns
        }
    }

    /**
     * Lets the config pick the stride count using full runs measured by the estimator.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // Every pass covers the whole array, so size is always a whole number of strides.
        int size = config.strideSize * config.strideCount;

        /*
         *  Initialize state holders
         */
        L1_S1_S1__S1__S1__S1_Test[] s = new L1_S1_S1__S1__S1__S1_Test[size];
        // Instances and results are created here once and then reused across passes, relying on
        // evbelix_consume_reinit to reset them.
        II_Result[] r = new II_Result[size];
        for (int c = 0; c < size; c++) {
            L1_S1_S1__S1__S1__S1_Test i = new L1_S1_S1__S1__S1__S1_Test();
            r[c] = new II_Result();

            s[c] = i;
        }

        // The first WorkerSync is built with stopping false and four parties, so at least one full
        // pass always runs.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset here so that a runner started again begins a new timed run.
        control.stopping = false;

        // Binding concerns only the thread calling internalRun; any failure is ignored and the run
        // goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Caught an exception while trying to bind to a CPU. Do nothing.
            }
        }

        // Actor threads are given null for t; nothing in their loops dereferences it.
        ArrayList<CounterThread<II_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(s, r, null));
        threads.add(new EvbelixThread_actor2(s, r, null));
        threads.add(new EvbelixThread_actor3(s, r, null));
        threads.add(new EvbelixThread_actor4(s, r, null));

        for (CounterThread t : threads) {
            t.start();
        }

        // A time of zero or less skips the sleep, so stopping is set at once and the threads
        // finish after the pass that picks up the flag.
        if (config.time > 0) {
            try { TimeUnit.MILLISECONDS.sleep(config.time); } catch(InterruptedException e) { /* do nothing */ }
        }
        // Setting this does not stop the current pass; it is copied into the next WorkerSync a
        // thread publishes, and the threads leave after the pass that uses that object.
        control.stopping = true;

        // The threads are still running when returned; each counter is available only after its
        // thread leaves its loop.
        return threads;
    }

    /**
     * Final consume for thread id: arbitrates and records its quarter without resetting, since no
     * pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter, L1_S1_S1__S1__S1__S1_Test[] s, II_Result[] r, L1_S1_S1__S1__S1__S1_Test t, int size, int id) {
        int threads = 4;
        // Integer division splits size into four adjacent ranges with no gaps or overlap; for size
        // 10 the ranges are 0-2, 2-5, 5-7 and 7-10, ids 0 to 3.
        int startIdx = (size * id) / threads;
        int endIdx = (size * (id + 1)) / threads;
        for (int c = startIdx; c < endIdx; c++) {
            II_Result result = r[c];
            s[c].arbiter(result);
            counter.record(result, 1);
        }
    }

    /**
     * Per-pass consume: arbitrates and records the thread's quarter, then zeroes the fields the
     * next pass starts from.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, L1_S1_S1__S1__S1__S1_Test[] s, II_Result[] r, L1_S1_S1__S1__S1__S1_Test t, int size, int id) {
        int threads = 4;
        // Uses the same quarter split as evbelix_ni_consume_final, so each consumer only resets
        // the instances it has just recorded.
        int startIdx = (size * id) / threads;
        int endIdx = (size * (id + 1)) / threads;
        for (int c = startIdx; c < endIdx; c++) {
            II_Result result = r[c];
            L1_S1_S1__S1__S1__S1_Test instance = s[c];
            // The arbiter must read the instance before x1 is cleared, or it would see reset
            // values.
            instance.arbiter(result);
            instance.x1 = 0;
            // Recording happens before r1 and r2 are zeroed, so the counter keeps the values
            // actually observed.
            counter.record(result, 1);
            result.r1 = 0;
            result.r2 = 0;
        }
    }

    /**
     * Worker for actor1; its counter only ever holds results from indices 0 to size/4, the quarter
     * consumed with id 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        L1_S1_S1__S1__S1__S1_Test[] s;

        II_Result[] r;

        L1_S1_S1__S1__S1__S1_Test t;

        public EvbelixThread_actor1(L1_S1_S1__S1__S1__S1_Test[] s, II_Result[] r, L1_S1_S1__S1__S1__S1_Test t) {
            super("EvbelixThread_actor1");
            this.s = s;
            this.r = r;
            this.t = t;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over passes until a pass ends with a stopping WorkerSync, then returns this
         * thread's counter.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            // Recomputed from config here, matching the array length built in internalRun.
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<II_Result> counter = new Counter<>();

            // Pins this worker to the first entry of the affinity map; each actor uses its own
            // index.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The local named s is the WorkerSync snapshot and shadows the array field, which
                // is why the array is reached as this.s below.
                WorkerSync s = workerSync;
                int cp = 0;
                // With strideSize 5 and strideCount 2, the strides are indices 0-5 and 5-10,
                // covering the array exactly.
                for (int start = 0; start < size; start += strideSize) {
                    evbelix_stride_actor1(start, start + strideSize);

                    // cp grows by four per stride, so with two strides every thread passes 4 and
                    // then 8 to awaitCheckpoint and the calls line up stride by stride.
                    cp += 4;
                    s.awaitCheckpoint(cp);
                }

                // The flag comes from the snapshot, so all four threads decide on the same
                // WorkerSync object for this pass.
                if (!s.stopping) {
                    /*
                     * Non-last iteration: reinit
                     */
                    L1_S1_S1__S1__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, this.s, r, t, size, 0);

                    // Only a caller for which tryStartUpdate returns true builds the next
                    // WorkerSync; it copies control.stopping, which is how the stop request
                    // reaches the workers.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Called by every thread, winner or not, after its reinit work.
                    s.postUpdate();
                } else {
                    // Final pass: consume quarter 0 without resetting and return the counter.
                    L1_S1_S1__S1__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, this.s, r, t, size, 0);
                    /*
                     * Last iteration, bail out
                     */
                    return counter;
                }
            }
        }

        /**
         * Calls actor1 on each index in the half-open range startIdx to endIdx, passing the
         * matching result.
         */
        private void evbelix_stride_actor1(int startIdx, int endIdx) {
            L1_S1_S1__S1__S1__S1_Test[] s = this.s;
            II_Result[] r = this.r;
            for (int c = startIdx; c < endIdx; c++) {
                L1_S1_S1__S1__S1__S1_Test i = s[c];
                II_Result ii = r[c];
                int oldTrap = ii.evbelix_trap;
                // The result object for the same index is passed in, so actor1's writes land where
                // the arbiter later reads them.
                i.actor1(ii);
            }
        }

        @Override
        public void purge() {
            // Drops the shared arrays so the finished thread no longer keeps them reachable.
            this.s = null;
            this.r = null;

            this.t = null;
        }
    }
    /**
     * Worker for actor2, consuming quarter id 1; otherwise identical to the actor1 worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        L1_S1_S1__S1__S1__S1_Test[] s;

        II_Result[] r;

        L1_S1_S1__S1__S1__S1_Test t;

        public EvbelixThread_actor2(L1_S1_S1__S1__S1__S1_Test[] s, II_Result[] r, L1_S1_S1__S1__S1__S1_Test t) {
            super("EvbelixThread_actor2");
            this.s = s;
            this.r = r;
            this.t = t;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass loop as actor1, but runs actor2 and uses consumer id 1.
         */
        private Counter<II_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<II_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Second entry of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int cp = 0;
                for (int start = 0; start < size; start += strideSize) {
                    evbelix_stride_actor2(start, start + strideSize);

                    cp += 4;
                    s.awaitCheckpoint(cp);
                }

                if (!s.stopping) {
                    /*
                     * Non-last iteration: reinit
                     */
                    L1_S1_S1__S1__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, this.s, r, t, size, 1);

                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                } else {
                    // Final pass: consume quarter 1 and return.
                    L1_S1_S1__S1__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, this.s, r, t, size, 1);
                    /*
                     * Last iteration, bail out
                     */
                    return counter;
                }
            }
        }

        /**
         * actor2 takes no result, so r is read into a local but not used in the loop.
         */
        private void evbelix_stride_actor2(int startIdx, int endIdx) {
            L1_S1_S1__S1__S1__S1_Test[] s = this.s;
            II_Result[] r = this.r;
            for (int c = startIdx; c < endIdx; c++) {
                L1_S1_S1__S1__S1__S1_Test i = s[c];
                i.actor2();
            }
        }

        @Override
        public void purge() {
            this.s = null;
            this.r = null;

            this.t = null;
        }
    }
    /**
     * Worker for actor3, consuming quarter id 2; otherwise identical to the actor2 worker.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        L1_S1_S1__S1__S1__S1_Test[] s;

        II_Result[] r;

        L1_S1_S1__S1__S1__S1_Test t;

        public EvbelixThread_actor3(L1_S1_S1__S1__S1__S1_Test[] s, II_Result[] r, L1_S1_S1__S1__S1__S1_Test t) {
            super("EvbelixThread_actor3");
            this.s = s;
            this.r = r;
            this.t = t;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass loop, running actor3 with consumer id 2.
         */
        private Counter<II_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<II_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Third entry of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int cp = 0;
                for (int start = 0; start < size; start += strideSize) {
                    evbelix_stride_actor3(start, start + strideSize);

                    cp += 4;
                    s.awaitCheckpoint(cp);
                }

                if (!s.stopping) {
                    /*
                     * Non-last iteration: reinit
                     */
                    L1_S1_S1__S1__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, this.s, r, t, size, 2);

                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                } else {
                    // Final pass: consume quarter 2 and return.
                    L1_S1_S1__S1__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, this.s, r, t, size, 2);
                    /*
                     * Last iteration, bail out
                     */
                    return counter;
                }
            }
        }

        /**
         * Calls actor3 on each index in the stride; no result is passed.
         */
        private void evbelix_stride_actor3(int startIdx, int endIdx) {
            L1_S1_S1__S1__S1__S1_Test[] s = this.s;
            II_Result[] r = this.r;
            for (int c = startIdx; c < endIdx; c++) {
                L1_S1_S1__S1__S1__S1_Test i = s[c];
                i.actor3();
            }
        }

        @Override
        public void purge() {
            this.s = null;
            this.r = null;

            this.t = null;
        }
    }
    /**
     * Worker for actor4, consuming the last quarter, id 3, which always ends at size.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        L1_S1_S1__S1__S1__S1_Test[] s;

        II_Result[] r;

        L1_S1_S1__S1__S1__S1_Test t;

        public EvbelixThread_actor4(L1_S1_S1__S1__S1__S1_Test[] s, II_Result[] r, L1_S1_S1__S1__S1__S1_Test t) {
            super("EvbelixThread_actor4");
            this.s = s;
            this.r = r;
            this.t = t;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same pass loop, running actor4 with consumer id 3.
         */
        private Counter<II_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<II_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Fourth entry of the affinity map, so the map must hold at least four entries
                // when localAffinity is set.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int cp = 0;
                for (int start = 0; start < size; start += strideSize) {
                    evbelix_stride_actor4(start, start + strideSize);

                    cp += 4;
                    s.awaitCheckpoint(cp);
                }

                if (!s.stopping) {
                    /*
                     * Non-last iteration: reinit
                     */
                    L1_S1_S1__S1__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, this.s, r, t, size, 3);

                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                } else {
                    // Final pass: consume quarter 3 and return.
                    L1_S1_S1__S1__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, this.s, r, t, size, 3);
                    /*
                     * Last iteration, bail out
                     */
                    return counter;
                }
            }
        }

        /**
         * Calls actor4 on each index in the stride; no result is passed.
         */
        private void evbelix_stride_actor4(int startIdx, int endIdx) {
            L1_S1_S1__S1__S1__S1_Test[] s = this.s;
            II_Result[] r = this.r;
            for (int c = startIdx; c < endIdx; c++) {
                L1_S1_S1__S1__S1__S1_Test i = s[c];
                i.actor4();
            }
        }

        @Override
        public void purge() {
            this.s = null;
            this.r = null;

            this.t = null;
        }
    }
}
