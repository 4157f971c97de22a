/*
 * Runs a four-thread concurrency test over L1_S2__L1_S2__S1__S1_Test instances. actor1 and actor2
 * write into an IIII_Result, while actor3 and actor4 take no result. sanityCheck first runs one
 * instance through four plain threads, then hands a TestResourceEstimator to the config for trial
 * runs at chosen stride counts. internalRun builds one shared array of instances and results and
 * starts four CounterThread workers that each sweep the whole array stride by stride, meeting at
 * WorkerSync checkpoints. After each sweep, each worker arbitrates and records its own quarter of
 * the array and resets it for reuse, until a round ends with stopping set.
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

public final class L1_S2__L1_S2__S1__S1_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Replaced once per round by whichever worker wins tryStartUpdate; volatile so the other
     * workers see the new object when they read it at the top of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_S2__L1_S2__S1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs first, so a throwable from an actor or the arbiter propagates before
        // the resource check is reached.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once for the API check; the caller passes null for t, and only s and r are used
     * to run the actor.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__L1_S2__S1__S1_Test t;
        L1_S2__L1_S2__S1__S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__L1_S2__S1__S1_Test t, L1_S2__L1_S2__S1__S1_Test s, IIII_Result r) {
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
         * Drops references so the instance and result can be collected while the thread object
         * itself is still held.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__L1_S2__S1__S1_Test t;
        L1_S2__L1_S2__S1__S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__L1_S2__S1__S1_Test t, L1_S2__L1_S2__S1__S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__L1_S2__S1__S1_Test t;
        L1_S2__L1_S2__S1__S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__L1_S2__S1__S1_Test t, L1_S2__L1_S2__S1__S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * actor3 takes no result argument, so r is held here only so that purge can clear it.
         */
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
        L1_S2__L1_S2__S1__S1_Test t;
        L1_S2__L1_S2__S1__S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__L1_S2__S1__S1_Test t, L1_S2__L1_S2__S1__S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * Like actor3, actor4 takes no result, so r is only carried and cleared.
         */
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

    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        // One fresh instance and one result shared by all four threads, so the single arbiter call
        // sees every actor's effect on them.
        L1_S2__L1_S2__S1__S1_Test s = new L1_S2__L1_S2__S1__S1_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads start before any join, which lets the actors overlap in time.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins in actor order; a throwable from an earlier thread is rethrown before later
        // threads are checked or purged, so only the first failure in that order surfaces.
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
        // arbiter runs only after every join has returned, so it reads the state left by all four
        // actors.
        s.arbiter(r);
        // Records the single outcome with weight 1 into the counter handed to sanityCheck.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first strideSize pairs and reports the change in
     * AllocProfileSupport.getAllocatedBytes across that loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__L1_S2__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, int strideSize) {
            // Index i pairs instance and result by position, so both arrays must hold at least
            // strideSize entries.
            for (int i = 0; i < strideSize; i++) {
                L1_S2__L1_S2__S1__S1_Test s = ss[i];
                IIII_Result r = rs[i];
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
     * Same measurement as the actor1 check thread, but calling actor2 with each paired result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__L1_S2__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
                L1_S2__L1_S2__S1__S1_Test s = ss[i];
                IIII_Result r = rs[i];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same measurement, calling actor3, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__L1_S2__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, int strideSize) {
            // rs is never indexed here because actor3 takes no result argument.
            for (int i = 0; i < strideSize; i++) {
                L1_S2__L1_S2__S1__S1_Test s = ss[i];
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
     * Same measurement, calling actor4, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__L1_S2__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, int strideSize) {
            // As with actor3, only the instance array is read.
            for (int i = 0; i < strideSize; i++) {
                L1_S2__L1_S2__S1__S1_Test s = ss[i];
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
     * Trial runner for stride sizing: runWith builds strideCount fresh pairs, runs all four actors
     * across them, arbitrates and records every pair, and adds allocation and elapsed time into
     * result.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int strideCount, long[] result) {
            // Both baselines are taken before the arrays are built, so construction cost is part
            // of the measurement.
            long before = System.nanoTime();
            long beforeAllocs = AllocProfileSupport.getAllocatedBytes();
            L1_S2__L1_S2__S1__S1_Test[] ss = new L1_S2__L1_S2__S1__S1_Test[strideCount];
            IIII_Result[] rs = new IIII_Result[strideCount];
            for (int c = 0; c < strideCount; c++) {
                ss[c] = new L1_S2__L1_S2__S1__S1_Test();
                rs[c] = new IIII_Result();
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideCount);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideCount);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strideCount);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strideCount);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join skips that thread's allocation count and its purge; the
            // remaining threads are still joined in order.
            try {
              t1.join();
              result[0] += t1.result();
              t1.purge();
            } catch (InterruptedException e) {
              // why are we interrupted?
            }
            try {
              t2.join();
              result[0] += t2.result();
              t2.purge();
            } catch (InterruptedException e) {
              // why are we interrupted?
            }
            try {
              t3.join();
              result[0] += t3.result();
              t3.purge();
            } catch (InterruptedException e) {
              // why are we interrupted?
            }
            try {
              t4.join();
              result[0] += t4.result();
              t4.purge();
            } catch (InterruptedException e) {
              // why are we interrupted?
            }
            // Arbitration starts only after the join attempts, so each result is judged once the
            // actors have run over it.
            for (int c = 0; c < strideCount; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Outcomes go into the counter given to sanityCheck, so trial runs add to the same
            // counts as the API check.
            for (int c = 0; c < strideCount; c++) {
                counter.record(rs[c], 1);
            }
            long after = System.nanoTime();
            long afterAllocs = AllocProfileSupport.getAllocatedBytes();
            // result[0] gains each worker's reported delta plus this thread's delta over the whole
            // call, and result[1] gains the wall time in nanoseconds; both are added to, so
            // earlier calls accumulate unless the caller resets the array.
            result[0] += (afterAllocs - beforeAllocs);
            result[1] += (after - before);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // The estimator shares the counter passed to sanityCheck, tying its trial outcomes to that
        // counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Total pairs equal strideSize times strideCount, e.g. 4 × 3 = 12; each worker later walks
        // them in strides of strideSize.
        final int strideCount = config.strideSize * config.strideCount;
        L1_S2__L1_S2__S1__S1_Test[] ss = new L1_S2__L1_S2__S1__S1_Test[strideCount];
        IIII_Result[] rs = new IIII_Result[strideCount];
        for (int c = 0; c < strideCount; c++) {
            ss[c] = new L1_S2__L1_S2__S1__S1_Test();
            rs[c] = new IIII_Result();
        }
        // Built with the same argument order the workers use later: a stopping value, four parties
        // (one per worker) and the spin style; the first one starts with false.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is swallowed and the test runs unbound.
        if (config.localAffinity) {
          try {
            AffinitySupport.tryBind();
          } catch (Exception e) {
            // well, try our best then
          }
        }
        // Every worker gets the same two arrays, so each instance is touched by all four actors in
        // each round; null is passed for moot1.
        ArrayList<CounterThread<IIII_Result>> result = new ArrayList<CounterThread<IIII_Result>>(4);
        result.add(new EvbelixThread_actor1(ss, rs, null));
        result.add(new EvbelixThread_actor2(ss, rs, null));
        result.add(new EvbelixThread_actor3(ss, rs, null));
        result.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> counter : result) {
            counter.start();
        }
        // wait out the threads
        if (config.time > 0) {
            // With time at zero or less there is no wait, and stopping is set right after the
            // workers start; they still finish at least one full round.
            try {
              TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
              // why are we interrupted?
            }
        }
        // Workers are not joined here; the returned threads keep running and exit in the first
        // round whose sync object was built after this flag became true.
        control.stopping = true;
        return result;
    }

    /**
     * Splits n entries into four contiguous slices by integer division, with tid covering tid*n/4
     * up to but not including (tid+1)*n/4. Callers pass the total pair count as strideSize. For n
     * = 10 the slices are 0–1, 2–4, 5–6 and 7–9, so they meet with no gap or overlap even when n
     * is not a multiple of four. Unlike the reinit variant it leaves every field as the actors
     * left it, because it is only called on a worker's last round.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S1_Test moot1, int strideSize, int tid) {
        final int loopSize = (tid + 1) * strideSize / 4;
        int idx = tid * strideSize / 4;
        while (idx < loopSize) {
            IIII_Result r = rs[idx];
            L1_S2__L1_S2__S1__S1_Test s = ss[idx];
            s.arbiter(r);
            counter.record(r, 1);
            idx++;
        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final. After recording, it zeroes the instance
     * fields and the four result slots so the next round reuses the arrays instead of allocating
     * new ones.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S1_Test moot1, int strideSize, int tid) {
        final int loopSize = (tid + 1) * strideSize / 4;
        int idx = tid * strideSize / 4;
        while (idx < loopSize) {
            IIII_Result r = rs[idx];
            L1_S2__L1_S2__S1__S1_Test s = ss[idx];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            idx++;
        }
    }

    /**
     * Worker for actor1; as an inner class it reads config, control and workerSync from the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2__L1_S2__S1__S1_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L1_S2__S1__S1_Test moot1;

        public EvbelixThread_actor1(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S1_Test moot1) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.moot1 = moot1;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int strideSize = config.strideSize;
            // Despite its name this is the total pair count, the same product internalRun used to
            // size the arrays.
            final int strideCount = config.strideSize * config.strideCount;
            int sCnt = 0;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
              // Pins this worker to slot 0 of the affinity map; unlike tryBind in internalRun, a
              // failure here is not caught.
              AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // Read once per round, so every checkpoint and the stopping test in this round use
                // the same sync object.
                final WorkerSync sync = workerSync;
                sCnt = 0;
                // Strides advance by strideSize; with 12 pairs and strideSize 4 the loop runs c =
                // 0, 4 and 8.
                for (int c = 0; c < strideCount; c+=strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // The checkpoint total grows by four per stride, matching the four parties of
                    // the WorkerSync, giving 4, 8 and 12 in that example.
                    sCnt += 4;
                    sync.awaitCheckpoint(sCnt);
                }
                // Stopping is tested only after a full sweep, so the last round's results are
                // complete before the final consume.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strideCount, 0);
                    return counter;
                }
                // Arbitrates, records and clears quarter 0 so the arrays can be reused in the next
                // round.
                evbelix_consume_reinit(counter, ss, rs, null, strideCount, 0);
                // Only the thread that wins tryStartUpdate installs the next sync, which captures
                // control.stopping at that moment; every thread calls postUpdate either way.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            L1_S2__L1_S2__S1__S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__L1_S2__S1__S1_Test s = ss[c];
                IIII_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            moot1 = null;
        }

    }

    /**
     * Worker for actor2, identical to the actor1 worker apart from its affinity slot, its quarter
     * and the actor it calls.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2__L1_S2__S1__S1_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L1_S2__S1__S1_Test moot1;

        public EvbelixThread_actor2(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S1_Test moot1) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.moot1 = moot1;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int strideSize = config.strideSize;
            final int strideCount = config.strideSize * config.strideCount;
            int sCnt = 0;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
              // Pins this worker to affinity slot 1; failures are not caught.
              AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                final WorkerSync sync = workerSync;
                sCnt = 0;
                for (int c = 0; c < strideCount; c+=strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    sCnt += 4;
                    // Same checkpoint totals as the other workers, so all four agree on each
                    // target.
                    sync.awaitCheckpoint(sCnt);
                }
                if (sync.stopping) {
                    // tid 1 makes this worker consume the second quarter of the pairs.
                    evbelix_ni_consume_final(counter, ss, rs, null, strideCount, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, strideCount, 1);
                // Only one worker per round replaces the sync; the new one carries the current
                // control.stopping.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            L1_S2__L1_S2__S1__S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__L1_S2__S1__S1_Test s = ss[c];
                IIII_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            moot1 = null;
        }

    }

    /**
     * Worker for actor3; it indexes only the instance array, since actor3 takes no result.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2__L1_S2__S1__S1_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L1_S2__S1__S1_Test moot1;

        public EvbelixThread_actor3(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S1_Test moot1) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.moot1 = moot1;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int strideSize = config.strideSize;
            final int strideCount = config.strideSize * config.strideCount;
            int sCnt = 0;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
              // Pins this worker to affinity slot 2; failures are not caught.
              AffinitySupport.bind(config.localAffinityMap[2]);
            }
            for (;;) {
                final WorkerSync sync = workerSync;
                sCnt = 0;
                for (int c = 0; c < strideCount; c+=strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    sCnt += 4;
                    sync.awaitCheckpoint(sCnt);
                }
                if (sync.stopping) {
                    // tid 2 makes this worker consume the third quarter, including results that
                    // only actor1 and actor2 wrote.
                    evbelix_ni_consume_final(counter, ss, rs, null, strideCount, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, strideCount, 2);
                // As in the other workers, only the winner of tryStartUpdate builds the next sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int start, int end) {
            L1_S2__L1_S2__S1__S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__L1_S2__S1__S1_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            moot1 = null;
        }

    }

    /**
     * Worker for actor4; like the actor3 worker it reads only the instance array.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2__L1_S2__S1__S1_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L1_S2__S1__S1_Test moot1;

        public EvbelixThread_actor4(L1_S2__L1_S2__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S1_Test moot1) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.moot1 = moot1;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int strideSize = config.strideSize;
            final int strideCount = config.strideSize * config.strideCount;
            int sCnt = 0;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
              // Pins this worker to affinity slot 3; failures are not caught.
              AffinitySupport.bind(config.localAffinityMap[3]);
            }
            for (;;) {
                final WorkerSync sync = workerSync;
                sCnt = 0;
                for (int c = 0; c < strideCount; c+=strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    sCnt += 4;
                    sync.awaitCheckpoint(sCnt);
                }
                if (sync.stopping) {
                    // tid 3 makes this worker consume the last quarter, which ends at the final
                    // pair.
                    evbelix_ni_consume_final(counter, ss, rs, null, strideCount, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, strideCount, 3);
                // Only the winner of tryStartUpdate builds the next sync; every worker still calls
                // postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int start, int end) {
            L1_S2__L1_S2__S1__S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__L1_S2__S1__S1_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            // Clears references so the shared arrays can be collected once every worker has been
            // purged.
            ss = null;
            rs = null;
            moot1 = null;
        }

    }

}
