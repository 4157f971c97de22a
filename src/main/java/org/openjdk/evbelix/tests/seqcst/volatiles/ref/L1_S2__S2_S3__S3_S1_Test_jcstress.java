/*
 * Runs the three-actor L1_S2__S2_S3__S3_S1_Test state under the harness in two phases. In the
 * sanity phase, the actors first run once on one shared state, and then a resource estimator tunes
 * the stride count. In the main run, one batch of state and result objects is shared by three
 * worker threads. Each worker walks the whole batch stride by stride, meeting the others at
 * WorkerSync checkpoints, then arbitrates, records and resets its own third of the batch. The stop
 * flag set by internalRun after its sleep reaches workers only through a newly built WorkerSync,
 * so a round always completes before a worker returns its counter.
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

public final class L1_S2__S2_S3__S3_S1_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Barrier for the current round; volatile so a replacement installed by one worker is seen by
     * the others when they read it at the start of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S2_S3__S3_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);

        evbelix_sanityCheck_Resource(counter);

    }
    /**
     * Runs actor1 once on the shared state; the only construction passes null for t, which is then
     * only cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_S2__S2_S3__S3_S1_Test t;
        L1_S2__S2_S3__S3_S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S2_S3__S3_S1_Test t, L1_S2__S2_S3__S3_S1_Test s, LLLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_S2__S2_S3__S3_S1_Test t;
        L1_S2__S2_S3__S3_S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S2_S3__S3_S1_Test t, L1_S2__S2_S3__S3_S1_Test s, LLLL_Result r) {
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

        L1_S2__S2_S3__S3_S1_Test t;
        L1_S2__S2_S3__S3_S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S2_S3__S3_S1_Test t, L1_S2__S2_S3__S3_S1_Test s, LLLL_Result r) {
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
     * All three actors share one state object and one result. Joins happen in fixed order, and
     * each actor's throwable is rethrown right after its own join, so a failure in t1 surfaces
     * before t2 and t3 are checked. The arbiter runs only after all three joins, and the single
     * outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_S2__S2_S3__S3_S1_Test s = new L1_S2__S2_S3__S3_S1_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Reports only the bytes allocated while calling actor1 on the first t states, taken as the
     * difference of two AllocProfileSupport readings on this thread.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_S2__S2_S3__S3_S1_Test[] ss;
        LLLL_Result[] rs;
        int t;
        public EvbelixThread_ResourceCheck_actor1(L1_S2__S2_S3__S3_S1_Test[] ss, LLLL_Result[] rs, int t) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, t);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(L1_S2__S2_S3__S3_S1_Test[] ss, LLLL_Result[] rs, int t) {
            for (int c = 0; c < t; c++) ss[c].actor1(rs[c]);
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }    
    }

    /**
     * Same measurement as the actor1 check thread, calling actor2 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_S2__S2_S3__S3_S1_Test[] ss;
        LLLL_Result[] rs;
        int t;
        public EvbelixThread_ResourceCheck_actor2(L1_S2__S2_S3__S3_S1_Test[] ss, LLLL_Result[] rs, int t) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, t);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(L1_S2__S2_S3__S3_S1_Test[] ss, LLLL_Result[] rs, int t) {
            for (int c = 0; c < t; c++) ss[c].actor2();
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }    
    }

    /**
     * Same measurement as the actor1 check thread, calling actor3 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_S2__S2_S3__S3_S1_Test[] ss;
        LLLL_Result[] rs;
        int t;
        public EvbelixThread_ResourceCheck_actor3(L1_S2__S2_S3__S3_S1_Test[] ss, LLLL_Result[] rs, int t) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, t);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(L1_S2__S2_S3__S3_S1_Test[] ss, LLLL_Result[] rs, int t) {
            for (int c = 0; c < t; c++) ss[c].actor3();
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }    
    }

    /**
     * Estimator passed to adjustStrideCount. Each runWith call builds t fresh states, runs the
     * three actors over them on separate threads, arbitrates, records every outcome, and adds its
     * totals into rs.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int t, long[] rs) {
            long start = System.nanoTime();
            long prof = AllocProfileSupport.getAllocatedBytes();
            L1_S2__S2_S3__S3_S1_Test[] ss = new L1_S2__S2_S3__S3_S1_Test[t];
            LLLL_Result[] rs_rs = new LLLL_Result[t];
            for (int c = 0; c < t; c++) {
                ss[c] = new L1_S2__S2_S3__S3_S1_Test();
                rs_rs[c] = new LLLL_Result();
            }


            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs_rs, t);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs_rs, t);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs_rs, t);
            t1.start();
            t2.start();
            t3.start();
            // An interrupted join is swallowed, so that thread's allocation is left out of rs[0]
            // and it is not purged, but the remaining threads are still joined.
            try {
                t1.join();
                rs[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { /* continue */ }
            try {
                t2.join();
                rs[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { /* continue */ }
            try {
                t3.join();
                rs[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { /* continue */ }

            // Arbitration starts only after all join attempts, and every state is arbitrated
            // before any outcome is recorded.
            for (int c = 0; c < t; c++) {
                ss[c].arbiter(rs_rs[c]);
            }
            for (int c = 0; c < t; c++) {
                counter.record(rs_rs[c], 1);
            }

            long end = System.nanoTime();
            long endProf = AllocProfileSupport.getAllocatedBytes();
            rs[0] += endProf - prof;
            rs[1] += end - start;
        }
    }

    /**
     * Outcomes recorded during estimation go into the same counter as the API check's outcome.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }


    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Batch size is strideSize times strideCount; for example, 3 strides of 100 give 300
        // states, each paired with the result at the same index.
        int t = config.strideSize * config.strideCount;
        L1_S2__S2_S3__S3_S1_Test[] ss = new L1_S2__S2_S3__S3_S1_Test[t];
        LLLL_Result[] rs = new LLLL_Result[t];
        for (int c = 0; c < t; c++) {
            ss[c] = new L1_S2__S2_S3__S3_S1_Test();
            rs[c] = new LLLL_Result();
        }

        // The first sync is built unstopped for three workers. control.stopping is reset so that
        // syncs built by workers later also start unstopped until the sleep below ends.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;

        // Failure to bind is ignored; each worker still binds to its own localAffinityMap entry.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // oh, ok
            }
        }

        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<LLLL_Result> thread : threads) {
            thread.start();
        }

        // The run lasts config.time milliseconds. With zero or negative time, the flag is set at
        // once, and workers still finish the round on the initial unstopped sync before stopping
        // on a later one.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        
        control.stopping = true;
        // The threads are returned still running; each worker's counter is what its internalRun
        // returns.
        return threads;
    }

    /**
     * Final pass for worker c: arbitrates and records indices from c*t/3 up to (c+1)*t/3 without
     * resetting, since no round follows. For t = 10, the slices are 0-3, 3-6 and 6-10, so integer
     * division gives the remainder to the last worker and each index is covered exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_S2__S2_S3__S3_S1_Test[] ss, LLLL_Result[] rs, L1_S2__S2_S3__S3_S1_Test s, int t, int c) {
        int start = c*t/3;
        int end = (c+1)*t/3;
        for (int i = start; i < end; i++) {
            LLLL_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same slicing as the final pass. After recording, it nulls the state fields x1..x3
     * and the result fields r1..r4 so the next round starts from null values. Recording has to
     * come before the result is cleared, or the recorded outcome would be lost.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_S2__S2_S3__S3_S1_Test[] ss, LLLL_Result[] rs, L1_S2__S2_S3__S3_S1_Test s, int t, int c) {
        int start = c*t/3;
        int end = (c+1)*t/3;
        for (int i = start; i < end; i++) {
            LLLL_Result r = rs[i];
            ss[i].arbiter(r);
            ss[i].x1 = null;
            ss[i].x2 = null;
            ss[i].x3 = null;
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Worker 0 calls actor1 on every index of the shared arrays each round, but arbitrates only
     * slice 0. It is an inner class so it can read the runner's config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_S2__S2_S3__S3_S1_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S2_S3__S3_S1_Test s;

        public EvbelixThread_actor1(L1_S2__S2_S3__S3_S1_Test[] ss, LLLL_Result[] rs, L1_S2__S2_S3__S3_S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round reads workerSync once, so every checkpoint and the update step use the same
         * sync even after another worker replaces the field. The value d rises by 3 after each
         * stride, the same 3 given as the worker count; for example, 100 strides end at d = 300.
         * The worker that wins tryStartUpdate builds the next sync from control.stopping as it
         * reads it then, and every worker calls postUpdate.
         */
        private  Counter<LLLL_Result> evbelix_iteration_actor1() {
            int t = config.strideSize * config.strideCount;
            int s = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int d = 0;
                for (int i = 0; i < t; i += s) {
                    evbelix_stride_actor1(i, i + s);
                    d += 3;
                    sync.awaitCheckpoint(d);
                }
                // Stopping is checked only after the full stride loop, so a stop request never
                // cuts a round short.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, t, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, t, 0);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 on indices from up to, but not including, to, each with the result at the
         * same index; callers step from in units of strideSize, so the last stride ends at t.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S2__S2_S3__S3_S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S2__S2_S3__S3_S1_Test s = ss[i];
                LLLL_Result r = rs[i];
                int t = r.evbelix_trap;
                s.actor1(r);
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
     * Worker 1 runs actor2, which takes no result object, and binds to localAffinityMap[1].
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_S2__S2_S3__S3_S1_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S2_S3__S3_S1_Test s;

        public EvbelixThread_actor2(L1_S2__S2_S3__S3_S1_Test[] ss, LLLL_Result[] rs, L1_S2__S2_S3__S3_S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round protocol as worker 0, arbitrating slice 1.
         */
        private  Counter<LLLL_Result> evbelix_iteration_actor2() {
            int t = config.strideSize * config.strideCount;
            int s = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int d = 0;
                for (int i = 0; i < t; i += s) {
                    evbelix_stride_actor2(i, i + s);
                    d += 3;
                    sync.awaitCheckpoint(d);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, t, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, t, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Only the state array is read here, since actor2 writes no result fields.
         */
        private void evbelix_stride_actor2(int l, int r) {
            L1_S2__S2_S3__S3_S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = l; i < r; i++) {
                L1_S2__S2_S3__S3_S1_Test s = ss[i];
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
     * Worker 2 runs actor3 and binds to localAffinityMap[2].
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_S2__S2_S3__S3_S1_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S2_S3__S3_S1_Test s;

        public EvbelixThread_actor3(L1_S2__S2_S3__S3_S1_Test[] ss, LLLL_Result[] rs, L1_S2__S2_S3__S3_S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round protocol as worker 0, arbitrating slice 2, which also takes any remainder of
         * t divided by 3.
         */
        private  Counter<LLLL_Result> evbelix_iteration_actor3() {
            int t = config.strideSize * config.strideCount;
            int s = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int d = 0;
                for (int i = 0; i < t; i += s) {
                    evbelix_stride_actor3(i, i + s);
                    d += 3;
                    sync.awaitCheckpoint(d);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, t, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, t, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int l, int r) {
            L1_S2__S2_S3__S3_S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = l; i < r; i++) {
                L1_S2__S2_S3__S3_S1_Test s = ss[i];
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
}
