/*
 * Runs four actor methods of a test object against shared instances from four threads, then
 * tallies each instance's four-int result in a Counter. sanityCheck first runs each actor once on
 * a single instance, then lets the config size the stride count by timing sample runs. internalRun
 * allocates strideSize*strideCount instances and starts one worker per actor. Each pass, the
 * workers walk the array stride by stride, meeting at WorkerSync checkpoints. Each worker then
 * judges, records and resets its own quarter, and a fresh WorkerSync is installed; the loop ends
 * after a pass whose WorkerSync carries the stopping flag.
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

public final class L1_S2__S1__S1__S2_L1_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared by all four workers and swapped at the end of every pass; volatile so a replacement
     * installed by one worker is seen by the others at the top of their next pass.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S1__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Holds one instance and one result for a single call; t is passed as null by the caller and
     * only s and r are used by internalRun.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S1__S2_L1_Test t;
        L1_S2__S1__S1__S2_L1_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1__S2_L1_Test t, L1_S2__S1__S1__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            this.s.actor1(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the actor1 holder, but actor2 takes no result argument, so r is held only to
     * be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S1__S2_L1_Test t;
        L1_S2__S1__S1__S2_L1_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1__S2_L1_Test t, L1_S2__S1__S1__S2_L1_Test s, IIII_Result r) {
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
     * Same shape as the actor2 holder, calling actor3 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S1__S2_L1_Test t;
        L1_S2__S1__S1__S2_L1_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1__S2_L1_Test t, L1_S2__S1__S1__S2_L1_Test s, IIII_Result r) {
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
     * Same shape as the actor1 holder, passing the shared result to actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1__S1__S2_L1_Test t;
        L1_S2__S1__S1__S2_L1_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_S2__S1__S1__S2_L1_Test t, L1_S2__S1__S1__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            this.s.actor4(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * All four threads share one instance t and one result r, so each actor runs exactly once
     * against the same state before the arbiter reads it.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> cnt) throws Throwable {
        L1_S2__S1__S1__S2_L1_Test t = new L1_S2__S1__S1__S2_L1_Test();
        IIII_Result r = new IIII_Result();
        VoidThread tActor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread tActor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread tActor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread tActor4 = new EvbelixThread_APICheck_actor4(null, t, r);

        tActor1.start();
        tActor2.start();
        tActor3.start();
        tActor4.start();

        // Threads are joined in order and the first recorded throwable is rethrown at once; if
        // actor1 failed, the remaining threads are left unjoined and unpurged.
        tActor1.join();
        if (tActor1.throwable() != null) {
            throw tActor1.throwable();
        }
        tActor1.purge();
        tActor2.join();
        if (tActor2.throwable() != null) {
            throw tActor2.throwable();
        }
        tActor2.purge();
        tActor3.join();
        if (tActor3.throwable() != null) {
            throw tActor3.throwable();
        }
        tActor3.purge();
        tActor4.join();
        if (tActor4.throwable() != null) {
            throw tActor4.throwable();
        }
        tActor4.purge();

        // The arbiter runs only after every actor thread has been joined, so it sees all their
        // writes; the single outcome is recorded with count 1.
        t.arbiter(r);
        cnt.record(r, 1);
    }

    /**
     * Runs actor1 across the first n instances and returns the AllocProfileSupport byte delta
     * measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S1__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int n;
        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1__S2_L1_Test[] ss, IIII_Result[] rs, int n) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }

        @Override
        public long internalRun() {
            long startOA = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, n);
            return AllocProfileSupport.getAllocatedBytes() - startOA;
        }

        /**
         * Walks indexes 0 to n-1, pairing instance i with result i; both arrays must hold at least
         * n elements.
         */
        private void evbelix_check_actor1(L1_S2__S1__S1__S2_L1_Test[] ss, IIII_Result[] rs, int n) {
            for (int cnt = 0; cnt < n; cnt++) {
                ss[cnt].actor1(rs[cnt]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S1__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int n;
        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1__S2_L1_Test[] ss, IIII_Result[] rs, int n) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }

        @Override
        public long internalRun() {
            long startOA = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, n);
            return AllocProfileSupport.getAllocatedBytes() - startOA;
        }

        private void evbelix_check_actor2(L1_S2__S1__S1__S2_L1_Test[] ss, IIII_Result[] rs, int n) {
            for (int cnt = 0; cnt < n; cnt++) {
                ss[cnt].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S1__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int n;
        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1__S2_L1_Test[] ss, IIII_Result[] rs, int n) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }

        @Override
        public long internalRun() {
            long startOA = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, n);
            return AllocProfileSupport.getAllocatedBytes() - startOA;
        }

        private void evbelix_check_actor3(L1_S2__S1__S1__S2_L1_Test[] ss, IIII_Result[] rs, int n) {
            for (int cnt = 0; cnt < n; cnt++) {
                ss[cnt].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S1__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int n;
        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1__S2_L1_Test[] ss, IIII_Result[] rs, int n) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }

        @Override
        public long internalRun() {
            long startOA = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, n);
            return AllocProfileSupport.getAllocatedBytes() - startOA;
        }

        private void evbelix_check_actor4(L1_S2__S1__S1__S2_L1_Test[] ss, IIII_Result[] rs, int n) {
            for (int cnt = 0; cnt < n; cnt++) {
                ss[cnt].actor4(rs[cnt]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Sizes a run for the config. Each runWith call builds n fresh instances, runs the four actors
     * over them in parallel, then judges and records every outcome into the counter given at
     * construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> cnt;
        public TestResourceEstimator(Counter<IIII_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * used[0] gathers allocated bytes and used[1] gathers elapsed nanoseconds; both are added
         * to, never reset, so repeated calls accumulate.
         */
        @Override
        public void runWith(int n, long[] used) {
            long startT = System.nanoTime();
            long startOA = AllocProfileSupport.getAllocatedBytes();
            L1_S2__S1__S1__S2_L1_Test[] ss;
            IIII_Result[] rs;
            ss = new L1_S2__S1__S1__S2_L1_Test[n];
            rs = new IIII_Result[n];
            for (int cnt = 0; cnt < n; cnt++) {
                L1_S2__S1__S1__S2_L1_Test s = new L1_S2__S1__S1__S2_L1_Test();
                rs[cnt] = new IIII_Result();
                ss[cnt] = s;
            }
            LongThread tActor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, n);
            LongThread tActor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, n);
            LongThread tActor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, n);
            LongThread tActor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, n);

            tActor1.start();
            tActor2.start();
            tActor3.start();
            tActor4.start();

            // Each join is wrapped on its own; if it is interrupted, that thread's byte count is
            // not added and it is not purged, but the remaining joins still run.
            try {
                tActor1.join();
                used[0] += tActor1.result();
                tActor1.purge();
            } catch (InterruptedException e) { }

            try {
                tActor2.join();
                used[0] += tActor2.result();
                tActor2.purge();
            } catch (InterruptedException e) { }

            try {
                tActor3.join();
                used[0] += tActor3.result();
                tActor3.purge();
            } catch (InterruptedException e) { }

            try {
                tActor4.join();
                used[0] += tActor4.result();
                tActor4.purge();
            } catch (InterruptedException e) { }

            // Judging waits until all four joins are attempted, and recording follows as a
            // separate pass over the same n indexes.
            for (int cnt = 0; cnt < n; cnt++) {
                ss[cnt].arbiter(rs[cnt]);
            }

            for (int cnt = 0; cnt < n; cnt++) {
                this.cnt.record(rs[cnt], 1);
            }

            // The outer byte delta spans setup, threads and judging in this thread and is added on
            // top of the per-thread deltas added above.
            long stopT = System.nanoTime();
            long stopOA = AllocProfileSupport.getAllocatedBytes();
            used[0] += stopOA - startOA;
            used[1] += stopT - startT;
        }
    }

    /**
     * Hands the estimator to the config, which calls runWith to choose a stride count; the
     * outcomes it records go into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Every worker walks this whole array; with strideSize 10 and strideCount 3 that is 30
        // instances in 3 strides.
        int size = config.strideSize * config.strideCount;
        L1_S2__S1__S1__S2_L1_Test[] ss = new L1_S2__S1__S1__S2_L1_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int cnt = 0; cnt < size; cnt++) {
            ss[cnt] = new L1_S2__S1__S1__S2_L1_Test();
            rs[cnt] = new IIII_Result();
        }
        // The first WorkerSync is built with stopping false, so at least one full pass always runs
        // before any worker can see a stop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // Binding failures are ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // fall-through
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }
        // With time 0 or below there is no sleep and the stop flag is raised at once; workers
        // still finish the first pass plus one more whose WorkerSync carries the flag.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // fall-through
            }
        }
        // Workers do not read this flag directly; it takes effect when the next WorkerSync is
        // built from it at the end of a pass.
        control.stopping = true;
        return threads;
    }

    /**
     * Splits the array into four contiguous ranges by integer division. For size 30: worker 0 gets
     * 0..6, 1 gets 7..14, 2 gets 15..21, 3 gets 22..29. Each range ends where the next begins, so
     * every index is judged and recorded exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> cnt, L1_S2__S1__S1__S2_L1_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S2_L1_Test test, int size, int threadNum) {
        int start = threadNum * size / 4;
        int end = (threadNum + 1) * size / 4;
        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];
            ss[i].arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Same ranges as the final variant, but after recording it zeroes the instance and result
     * fields so the instances can be reused on the next pass.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> cnt, L1_S2__S1__S1__S2_L1_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S2_L1_Test test, int size, int threadNum) {
        int start = threadNum * size / 4;
        int end = (threadNum + 1) * size / 4;
        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];
            L1_S2__S1__S1__S2_L1_Test s = ss[i];
            // x1 and x2 are zeroed only after the arbiter has read the instance.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            // Recording happens before r's fields are zeroed, so the counter is given the judged
            // values.
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;        }
    }

    /**
     * Inner class, not static, because it reads the enclosing config, control and workerSync;
     * worker 0 of four, calling actor1 with each index's result.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

        L1_S2__S1__S1__S2_L1_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1__S2_L1_Test test;

        public EvbelixThread_actor1(L1_S2__S1__S1__S2_L1_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S2_L1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }


        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // size and stride are reread from config here, so config must not change between
            // internalRun's allocation and the start of this thread.
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<IIII_Result>();
            // Worker k binds to localAffinityMap[k], so that map needs at least four entries when
            // localAffinity is set.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The WorkerSync is read once per pass into a local, so a replacement installed by
                // another worker mid-pass does not change the checkpoints this pass waits on.
                WorkerSync s = workerSync;

                int checkpoint = 0;
                // The checkpoint target grows by 4, matching the 4 given to WorkerSync, after each
                // stride; with 3 strides the targets are 4, 8 and 12.
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                // The stop decision comes from the pass's own WorkerSync, so all four workers make
                // the same choice for the same pass.
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, size, 0);
                    return cnt;
                }

                // Each worker judges and resets only its own quarter, so the four can do so in
                // parallel without touching the same index.
                evbelix_consume_reinit(cnt, ss, rs, null, size, 0);

                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, copying the current control.stopping into it.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Every worker calls postUpdate on the old WorkerSync before rereading workerSync
                // at the top of the loop.
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            // The arrays are read once into locals so the inner loop does not reload the fields on
            // each index.
            L1_S2__S1__S1__S2_L1_Test[] localSS = ss;
            IIII_Result[] localRS = rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1__S1__S2_L1_Test s = localSS[c];
                IIII_Result r = localRS[c];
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
     * Worker 1 of four; same pass and checkpoint cycle as worker 0, calling actor2, which takes no
     * result.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

        L1_S2__S1__S1__S2_L1_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1__S2_L1_Test test;

        public EvbelixThread_actor2(L1_S2__S1__S1__S2_L1_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S2_L1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }


        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, size, 1);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, size, 1);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                s.postUpdate();
            }
        }

        /**
         * Only the instance array is indexed here, because actor2 is given no result.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S2__S1__S1__S2_L1_Test[] localSS = ss;
            IIII_Result[] localRS = rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1__S1__S2_L1_Test s = localSS[c];
                s.actor2();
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
     * Worker 2 of four; same cycle again, calling actor3, which also takes no result.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

        L1_S2__S1__S1__S2_L1_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1__S2_L1_Test test;

        public EvbelixThread_actor3(L1_S2__S1__S1__S2_L1_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S2_L1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }


        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync s = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, size, 2);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, size, 2);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                s.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int start, int end) {
            L1_S2__S1__S1__S2_L1_Test[] localSS = ss;
            IIII_Result[] localRS = rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1__S1__S2_L1_Test s = localSS[c];
                s.actor3();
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
     * Worker 3 of four; calls actor4 with each index's result and judges the last quarter, from
     * 3*size/4 to size.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {

        L1_S2__S1__S1__S2_L1_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1__S2_L1_Test test;

        public EvbelixThread_actor4(L1_S2__S1__S1__S2_L1_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S2_L1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }


        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync s = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, size, 3);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, size, 3);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                s.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int start, int end) {
            L1_S2__S1__S1__S2_L1_Test[] localSS = ss;
            IIII_Result[] localRS = rs;
            // The range is half-open; stride c covers start up to end-1, so consecutive strides
            // never overlap.
            for (int c = start; c < end; c++) {
                L1_S2__S1__S1__S2_L1_Test s = localSS[c];
                IIII_Result r = localRS[c];
                int trap = r.evbelix_trap;
                s.actor4(r);
            }
        }

        /**
         * Drops the array references so that a finished worker no longer keeps the instances and
         * results reachable.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }

    }

}
