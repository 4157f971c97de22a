/*
 * Runs four actor methods of L1_S2__S1__S2__S2_L1_Test concurrently on shared instances and counts
 * the LLLL_Result outcomes left after each instance's arbiter. sanityCheck first runs one instance
 * on four plain threads, then hands an allocation- and time-measuring estimator to the config.
 * internalRun fills arrays of strideSize * strideCount instances and results, starts four
 * CounterThread workers, sleeps config.time milliseconds and raises control.stopping. Each worker
 * walks the arrays stride by stride, meeting at checkpoints of the shared workerSync; after a pass
 * it arbitrates, records and resets its own quarter, and one worker installs a fresh WorkerSync
 * carrying the stop flag.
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

public final class L1_S2__S1__S2__S2_L1_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Shared by all four workers and replaced between passes by whichever worker wins
     * tryStartUpdate; volatile so each worker sees the replacement when it rereads the field at
     * the top of its loop.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S2__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an exception thrown by any actor in the
     * single-instance run propagates before any batch is measured.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }
    /**
     * Runs actor1 once on the shared instance s, passing the shared result r; purge drops the
     * three references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S2__S2_L1_Test t;
        L1_S2__S1__S2__S2_L1_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor1(L1_S2__S1__S2__S2_L1_Test t, L1_S2__S1__S2__S2_L1_Test s, LLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * Same shape as the actor1 check thread, but it calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S2__S2_L1_Test t;
        L1_S2__S1__S2__S2_L1_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor2(L1_S2__S1__S2__S2_L1_Test t, L1_S2__S1__S2__S2_L1_Test s, LLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * Same shape again for actor3, which also takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S2__S2_L1_Test t;
        L1_S2__S1__S2__S2_L1_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor3(L1_S2__S1__S2__S2_L1_Test t, L1_S2__S1__S2__S2_L1_Test s, LLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * Check thread for actor4, which like actor1 is handed the shared result r.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1__S2__S2_L1_Test t;
        L1_S2__S1__S2__S2_L1_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor4(L1_S2__S1__S2__S2_L1_Test t, L1_S2__S1__S2__S2_L1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor4(r);
        }
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * Joins the threads in order t1 to t4 and rethrows the first stored throwable it finds; in
     * that case the later threads are neither checked nor purged.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> cnt) throws Throwable {
        L1_S2__S1__S2__S2_L1_Test s = new L1_S2__S1__S2__S2_L1_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // run the test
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
        // end the test

        s.arbiter(r);
        cnt.record(r, 1);
    }
    /**
     * Runs actor1 over the first size entries and returns the change in
     * AllocProfileSupport.getAllocatedBytes measured around that loop alone.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            // allocated bytes before the run
            long tAlloc = AllocProfileSupport.getAllocatedBytes();

            // now run the test
            evbelix_check_actor1(ss, rs, size);

            // evaluate allocations
            return AllocProfileSupport.getAllocatedBytes() - tAlloc;
        }
        private void evbelix_check_actor1(L1_S2__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Allocation-measuring counterpart for actor2; rs is kept but never indexed, since actor2
     * takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            // allocated bytes before the run
            long tAlloc = AllocProfileSupport.getAllocatedBytes();

            // now run the test
            evbelix_check_actor2(ss, rs, size);

            // evaluate allocations
            return AllocProfileSupport.getAllocatedBytes() - tAlloc;
        }
        private void evbelix_check_actor2(L1_S2__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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
     * Allocation-measuring counterpart for actor3, which likewise ignores rs.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            // allocated bytes before the run
            long tAlloc = AllocProfileSupport.getAllocatedBytes();

            // now run the test
            evbelix_check_actor3(ss, rs, size);

            // evaluate allocations
            return AllocProfileSupport.getAllocatedBytes() - tAlloc;
        }
        private void evbelix_check_actor3(L1_S2__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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
     * Allocation-measuring counterpart for actor4, which passes rs[i] to each instance just as
     * actor1's thread does.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            // allocated bytes before the run
            long tAlloc = AllocProfileSupport.getAllocatedBytes();

            // now run the test
            evbelix_check_actor4(ss, rs, size);

            // evaluate allocations
            return AllocProfileSupport.getAllocatedBytes() - tAlloc;
        }
        private void evbelix_check_actor4(L1_S2__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4(rs[i]);
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Each runWith call builds one batch of size fresh instances, runs every actor once over it on
     * four threads, and records every outcome into cnt.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> cnt;
        public TestResourceEstimator(Counter<LLLL_Result> cnt) {
            this.cnt = cnt;
        }
        /**
         * results[0] accumulates bytes and results[1] nanoseconds; both are only added to, so the
         * caller's array sums over calls. Bytes include each actor thread's own figure plus the
         * difference taken on this thread from before the arrays are built to after recording.
         * With size 0 the arrays are empty and the actor loops do nothing.
         */
        @Override
        public void runWith(int size, long[] results) {
            // generate test data
            long tStart = System.nanoTime();
            long tAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_S2__S1__S2__S2_L1_Test[] ss = new L1_S2__S1__S2__S2_L1_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S2__S1__S2__S2_L1_Test s = new L1_S2__S1__S2__S2_L1_Test();
                LLLL_Result r = new LLLL_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            // run the test
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join is swallowed: that thread's byte count is not added, it is not
            // purged, and the next join still runs.
            try {
				t1.join();
				results[0] += t1.result();
                t1.purge();
			} catch (InterruptedException e) { }
            try {
				t2.join();
				results[0] += t2.result();
                t2.purge();
			} catch (InterruptedException e) { }
            try {
				t3.join();
				results[0] += t3.result();
                t3.purge();
			} catch (InterruptedException e) { }
            try {
				t4.join();
				results[0] += t4.result();
                t4.purge();
			} catch (InterruptedException e) { }
            // end the test
            for (int c = 0; c < size; c++) {
                // Arbitration follows all four joins, so each instance has been through every
                // actor before its outcome is read.
                ss[c].arbiter(rs[c]);
            }

            // record results
            for (int c = 0; c < size; c++) {
                cnt.record(rs[c], 1);
            }

            // account total allocations and elapsed time
            long tEnd = System.nanoTime();
            long allocs = AllocProfileSupport.getAllocatedBytes();
            // This difference spans array creation, thread creation and recording, so it counts
            // those allocations in addition to the per-actor figures above.
            results[0] += allocs - tAlloc;
            results[1] += tEnd - tStart;
        }
    }
    /**
     * The estimator records into the same cnt that the API check used, so outcomes from any
     * batches it runs are counted alongside that first one.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> cnt) throws Throwable {
        // check if we are OK in multi-threaded case at all
        TestResourceEstimator est = new TestResourceEstimator(cnt);
        config.adjustStrideCount(est);
    }

    /**
     * Example: strideSize 2 and strideCount 3 give 6 instances and 6 results; every worker runs
     * its actor on all 6 indices but later consumes only its own quarter.
     */
    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        int actualThreads = config.strideSize * config.strideCount;
        L1_S2__S1__S2__S2_L1_Test[] ss = new L1_S2__S1__S2__S2_L1_Test[actualThreads];
        LLLL_Result[] rs = new LLLL_Result[actualThreads];
        for (int c = 0; c < actualThreads; c++) {
            ss[c] = new L1_S2__S1__S2__S2_L1_Test();
            rs[c] = new LLLL_Result();
        }
        // test stays null; each worker stores it and passes it on to the consume helpers.
        L1_S2__S1__S2__S2_L1_Test test = null;

        // The first sync starts with stopping false and 4 parties, one per worker;
        // control.stopping is cleared before any worker starts because workers copy it into each
        // replacement sync.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // A binding failure is ignored and the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, test));
        threads.add(new EvbelixThread_actor2(ss, rs, test));
        threads.add(new EvbelixThread_actor3(ss, rs, test));
        threads.add(new EvbelixThread_actor4(ss, rs, test));

        for (CounterThread<LLLL_Result> thread : threads) {
            thread.start();
        }

        // With time 0 or less, stopping is raised at once; workers learn of it only through a
        // WorkerSync built from control.stopping, so the pass under the first sync still ends with
        // a reinit rather than a final consume.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        control.stopping = true;

        // The threads are returned already started; each one yields its own Counter from
        // internalRun.
        return threads;
    }
    /**
     * Final consume for worker tnum: arbitrates and records indices from tnum*actualThreads/4 up
     * to (tnum+1)*actualThreads/4 without resetting. Multiplying before dividing makes the four
     * ranges meet exactly and cover every index once even when actualThreads is not a multiple of
     * 4; for 6 they are [0,1), [1,3), [3,4) and [4,6).
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> cnt, L1_S2__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S2__S2_L1_Test test, int actualThreads, int tnum) {
        int toSync = 4;
        int c0 = tnum * actualThreads / toSync;
        int c1 = ((tnum + 1) * actualThreads) / toSync;

        for (int c = c0; c < c1; c++) {
            LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            cnt.record(r, 1);
        }
    }



    /**
     * Uses the same quarter split as the final consume, then clears x1 and x2 on each instance and
     * r1 to r4 on each result so the next pass starts from null fields; arbiter and record run on
     * each entry before its clears.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> cnt, L1_S2__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S2__S2_L1_Test test, int actualThreads, int tnum) {
        int toSync = 4;
        int c0 = tnum * actualThreads / toSync;
        int c1 = ((tnum + 1) * actualThreads) / toSync;

        for (int c = c0; c < c1; c++) {
            LLLL_Result r = rs[c];
            L1_S2__S1__S2__S2_L1_Test s = ss[c];

            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;

            cnt.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Timed worker for actor1, bound to affinity slot 0 and consuming quarter 0; the other three
     * workers run the same loop with their own actor, slot and quarter.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;

        L1_S2__S1__S2__S2_L1_Test test;
        public EvbelixThread_actor1(L1_S2__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S2__S2_L1_Test test) {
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
         * Repeats full passes until it sees its sync stopping and returns a Counter holding only
         * the outcomes from the quarter this worker consumed.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int actualThreads = config.strideSize * config.strideCount;
            int actualStride = config.strideSize;

            Counter<LLLL_Result> cnt = new Counter<>();

            // bind
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per pass, so every checkpoint in the pass uses the same
                // instance even after another worker publishes a replacement.
                WorkerSync sync = workerSync;
                int fIncrement = 4;
                // Checkpoint targets go 4, 8, 12, and so on, one step of 4 per finished stride,
                // matching the 4 parties of WorkerSync; strideCount 3 gives targets 4, 8 and 12.
                int nextTimeToStop = fIncrement;
                for (int c0 = 0; c0 < actualThreads; c0 += actualStride) {
                    int c1 = c0 + actualStride;

                    // actual test code
                    evbelix_stride_actor1(c0, c1);
                    // end actual test code

                    sync.awaitCheckpoint(nextTimeToStop);
                    nextTimeToStop += fIncrement;
                }
                // Stopping is checked only after this worker finishes a full pass; the final
                // consume skips the reset because the arrays are not run again.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, actualThreads, 0);
                    break;
                }

                evbelix_consume_reinit(cnt, ss, rs, test, actualThreads, 0);

                // Only the worker whose tryStartUpdate succeeds builds the next sync, copying
                // control.stopping into it; every worker, winner or not, then calls postUpdate on
                // the old sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }
        /**
         * Copies the arrays into locals and applies actor1 to indices c0 up to c1, handing each
         * instance the result at the same index.
         */
        private void evbelix_stride_actor1(int c0, int c1) {
            L1_S2__S1__S2__S2_L1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = c0; c < c1; c++) {
                L1_S2__S1__S2__S2_L1_Test s = ss[c];
                LLLL_Result r = rs[c];
                int t = r.evbelix_trap;
                s.actor1(r);
            }
        }
        /**
         * Drops this worker's references to the arrays and test once it is done.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;

        L1_S2__S1__S2__S2_L1_Test test;
        public EvbelixThread_actor2(L1_S2__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S2__S2_L1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        /**
         * Same pass loop as actor1's worker, bound to affinity slot 1 and consuming quarter 1.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int actualThreads = config.strideSize * config.strideCount;
            int actualStride = config.strideSize;

            Counter<LLLL_Result> cnt = new Counter<>();

            // bind
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int fIncrement = 4;
                int nextTimeToStop = fIncrement;
                for (int c0 = 0; c0 < actualThreads; c0 += actualStride) {
                    int c1 = c0 + actualStride;

                    // actual test code
                    evbelix_stride_actor2(c0, c1);
                    // end actual test code

                    sync.awaitCheckpoint(nextTimeToStop);
                    nextTimeToStop += fIncrement;
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, actualThreads, 1);
                    break;
                }

                evbelix_consume_reinit(cnt, ss, rs, test, actualThreads, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }
        /**
         * actor2 takes no result, so only the instance array is indexed in this stride.
         */
        private void evbelix_stride_actor2(int c0, int c1) {
            L1_S2__S1__S2__S2_L1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = c0; c < c1; c++) {
                L1_S2__S1__S2__S2_L1_Test s = ss[c];
                s.actor2();
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;

        L1_S2__S1__S2__S2_L1_Test test;
        public EvbelixThread_actor3(L1_S2__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S2__S2_L1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        /**
         * Same pass loop again, bound to affinity slot 2 and consuming quarter 2.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int actualThreads = config.strideSize * config.strideCount;
            int actualStride = config.strideSize;

            Counter<LLLL_Result> cnt = new Counter<>();

            // bind
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int fIncrement = 4;
                int nextTimeToStop = fIncrement;
                for (int c0 = 0; c0 < actualThreads; c0 += actualStride) {
                    int c1 = c0 + actualStride;

                    // actual test code
                    evbelix_stride_actor3(c0, c1);
                    // end actual test code

                    sync.awaitCheckpoint(nextTimeToStop);
                    nextTimeToStop += fIncrement;
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, actualThreads, 2);
                    break;
                }

                evbelix_consume_reinit(cnt, ss, rs, test, actualThreads, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }
        /**
         * actor3 also takes no result, so only instances are touched in the stride.
         */
        private void evbelix_stride_actor3(int c0, int c1) {
            L1_S2__S1__S2__S2_L1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = c0; c < c1; c++) {
                L1_S2__S1__S2__S2_L1_Test s = ss[c];
                s.actor3();
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;

        L1_S2__S1__S2__S2_L1_Test test;
        public EvbelixThread_actor4(L1_S2__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S2__S2_L1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        /**
         * Last of the four pass loops, bound to affinity slot 3 and consuming quarter 3, which
         * ends at actualThreads.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int actualThreads = config.strideSize * config.strideCount;
            int actualStride = config.strideSize;

            Counter<LLLL_Result> cnt = new Counter<>();

            // bind
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int fIncrement = 4;
                int nextTimeToStop = fIncrement;
                for (int c0 = 0; c0 < actualThreads; c0 += actualStride) {
                    int c1 = c0 + actualStride;

                    // actual test code
                    evbelix_stride_actor4(c0, c1);
                    // end actual test code

                    sync.awaitCheckpoint(nextTimeToStop);
                    nextTimeToStop += fIncrement;
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, actualThreads, 3);
                    break;
                }

                evbelix_consume_reinit(cnt, ss, rs, test, actualThreads, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }
        /**
         * Like actor1's stride, each instance is given the result at its own index, here through
         * actor4.
         */
        private void evbelix_stride_actor4(int c0, int c1) {
            L1_S2__S1__S2__S2_L1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = c0; c < c1; c++) {
                L1_S2__S1__S2__S2_L1_Test s = ss[c];
                LLLL_Result r = rs[c];
                int t = r.evbelix_trap;
                s.actor4(r);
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
