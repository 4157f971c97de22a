/*
 * Drives L1_S2_L1__S1__S2_Test with three concurrent workers, one per actor, over shared arrays of
 * test instances and IIII_Result objects. sanityCheck first runs the actors once on a single
 * instance, then hands a trial-run estimator to config to adjust the stride count. internalRun
 * allocates strideSize * strideCount instances, starts the workers, sleeps for config.time
 * milliseconds and raises control.stopping. Each worker walks every stride in step with the others
 * through a shared WorkerSync. It then judges, records and resets its own third of the instances,
 * and loops until the current WorkerSync reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

public final class L1_S2_L1__S1__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Volatile because every worker reads it at the top of each pass, while the worker that wins
     * tryStartUpdate replaces it with a fresh WorkerSync.
     */
    volatile WorkerSync workerSync;

    public L1_S2_L1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the shared instance s, writing into r; purge drops the references after
     * the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_L1__S1__S2_Test t;
        L1_S2_L1__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_L1__S1__S2_Test t, L1_S2_L1__S1__S2_Test s, IIII_Result r) {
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
        L1_S2_L1__S1__S2_Test t;
        L1_S2_L1__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_L1__S1__S2_Test t, L1_S2_L1__S1__S2_Test s, IIII_Result r) {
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
        L1_S2_L1__S1__S2_Test t;
        L1_S2_L1__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_L1__S1__S2_Test t, L1_S2_L1__S1__S2_Test s, IIII_Result r) {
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
     * Starts all three actors at once on one fresh instance and result, then joins them in actor
     * order and rethrows the first throwable found. The arbiter runs only after every join, so it
     * reads settled values; e.g. if actor1 finishes first, then actor2 stores 2 and actor3 stores
     * 1, the recorded tuple is 0, 0, 2, 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> result) throws Throwable {
        L1_S2_L1__S1__S2_Test evbelix_test = new L1_S2_L1__S1__S2_Test();

        IIII_Result evbelix_result = new IIII_Result();
        VoidThread actor1_thread = new EvbelixThread_APICheck_actor1(null, evbelix_test, evbelix_result);
        VoidThread actor2_thread = new EvbelixThread_APICheck_actor2(null, evbelix_test, evbelix_result);
        VoidThread actor3_thread = new EvbelixThread_APICheck_actor3(null, evbelix_test, evbelix_result);
        actor1_thread.start();
        actor2_thread.start();
        actor3_thread.start();
        actor1_thread.join();
        // throwable() is read only after join, so it reflects how the thread finished.
        if (actor1_thread.throwable() != null) {
            throw actor1_thread.throwable();
        }
        actor1_thread.purge();
        actor2_thread.join();
        if (actor2_thread.throwable() != null) {
            throw actor2_thread.throwable();
        }
        actor2_thread.purge();
        actor3_thread.join();
        if (actor3_thread.throwable() != null) {
            throw actor3_thread.throwable();
        }
        actor3_thread.purge();
        evbelix_test.arbiter(evbelix_result);
        result.record(evbelix_result, 1);
    }

    /**
     * Runs actor1 over the first count instances and returns the change in
     * AllocProfileSupport.getAllocatedBytes() across that loop, which runWith adds to results[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_L1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_L1__S1__S2_Test[] ss, IIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long o = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - o;
        }

        private void evbelix_check_actor1(L1_S2_L1__S1__S2_Test[] ss, IIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_L1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_L1__S1__S2_Test[] ss, IIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long o = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - o;
        }

        private void evbelix_check_actor2(L1_S2_L1__S1__S2_Test[] ss, IIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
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
        L1_S2_L1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_L1__S1__S2_Test[] ss, IIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long o = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - o;
        }

        private void evbelix_check_actor3(L1_S2_L1__S1__S2_Test[] ss, IIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> result;

        public TestResourceEstimator(Counter<IIII_Result> result) {
            this.result = result;
        }

        /**
         * Builds count instances and results, runs the three ResourceCheck threads over them
         * concurrently, then applies the arbiter and records each result. results[0] accumulates
         * each thread's allocation delta plus the overall delta from allocStart to allocDone, and
         * results[1] accumulates wall-clock nanoseconds for the whole call, setup included.
         */
        @Override
        public void runWith(int count, long[] results) {
            long testStart = System.nanoTime();
            long allocStart = AllocProfileSupport.getAllocatedBytes();

            L1_S2_L1__S1__S2_Test[] ss = new L1_S2_L1__S1__S2_Test[count];
            IIII_Result[] rs = new IIII_Result[count];
            for (int c = 0; c < count; c++) {
                L1_S2_L1__S1__S2_Test evbelix_test = new L1_S2_L1__S1__S2_Test();
                rs[c] = new IIII_Result();
                ss[c] = evbelix_test;
            }
            LongThread actor1_thread = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread actor2_thread = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread actor3_thread = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            actor1_thread.start();
            actor2_thread.start();
            actor3_thread.start();
            // An interrupted join skips that actor's allocation figure and purge, but the
            // remaining joins, arbiter calls and recording still run.
            try {
                actor1_thread.join();

                results[0] += actor1_thread.result();
                actor1_thread.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor2_thread.join();

                results[0] += actor2_thread.result();
                actor2_thread.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor3_thread.join();

                results[0] += actor3_thread.result();
                actor3_thread.purge();
            } catch (InterruptedException e) {
            }

            // Arbiter calls come after all three joins, so each one reads the final x1 and x2 of
            // its instance.
            for (int c = 0; c < count; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < count; c++) {
                result.record(rs[c], 1);
            }

            long testDone = System.nanoTime();
            long allocDone = AllocProfileSupport.getAllocatedBytes();
            results[0] += allocDone - allocStart;
            results[1] += (testDone - testStart);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> result) throws Throwable {
        // The estimator holds the same Counter, so outcomes from any trial runs config makes
        // through runWith are recorded into result too.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        int strideSize = config.strideSize;
        int strideCount = config.strideCount;
        // totalCount is how many instances each worker visits per pass; e.g. strideSize 50 and
        // strideCount 4 give 200 instances in four strides of 50. The product is computed in int.
        int totalCount = strideSize * strideCount;

        L1_S2_L1__S1__S2_Test[] ss = new L1_S2_L1__S1__S2_Test[totalCount];
        IIII_Result[] rs = new IIII_Result[totalCount];
        for (int c = 0; c < totalCount; c++) {
            ss[c] = new L1_S2_L1__S1__S2_Test();
            rs[c] = new IIII_Result();
        }
        // Three parties, one per worker, built with stopping false; later replacements take their
        // stopping value from control.stopping.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before any worker starts, since workers copy it into each replacement
        // WorkerSync.
        control.stopping = false;
        // Binding failures are ignored and the run proceeds without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<IIII_Result>> tl = new ArrayList<>(3);
        // All three workers share the same ss and rs arrays, and each gets null as its t.
        tl.add(new EvbelixThread_actor1(ss, rs, null));
        tl.add(new EvbelixThread_actor2(ss, rs, null));
        tl.add(new EvbelixThread_actor3(ss, rs, null));
    
        for (CounterThread<IIII_Result> th : tl) {
            th.start();
        }
    
        // With config.time zero or less there is no sleep and stopping is raised at once. Because
        // the first WorkerSync was built with false, a worker learns of the stop only through a
        // replacement, so each worker still completes at least two full passes.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        control.stopping = true;
        
        // Returns the started threads unjoined; each thread's internalRun produces its own
        // Counter.
        return tl;
    }

    /**
     * Same three-way split as evbelix_consume_reinit, but nothing is reset because no further
     * round runs on these instances.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> result, L1_S2_L1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S2_Test t, int totalCount, int actorNum) {
        // With totalCount 10 the slices are 0..3, 3..6 and 6..10 for actors 0, 1 and 2; each end
        // equals the next start and the last end is totalCount, so every index is consumed exactly
        // once.
        int start = actorNum * totalCount / 3;
        int end = (actorNum + 1) * totalCount / 3;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            result.record(r, 1);
        }
    }

    /**
     * Judges and records this worker's slice, then sets each instance and result back to zeroes
     * for the next pass. The arbiter must read x1 and x2 before they are cleared, and record must
     * see r before its fields are zeroed.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> result, L1_S2_L1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S2_Test t, int totalCount, int actorNum) {
        int start = actorNum * totalCount / 3;
        int end = (actorNum + 1) * totalCount / 3;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            L1_S2_L1__S1__S2_Test t__ = ss[c];
            t__.arbiter(r);
            t__.x1 = 0;
            t__.x2 = 0;
            result.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Inner class so it can read the runner's config, control and workerSync; drives actor1 over
     * every instance in each pass and consumes slice 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2_L1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L1__S1__S2_Test t;
        
        public EvbelixThread_actor1(L1_S2_L1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
    
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
    
            Counter<IIII_Result> result = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Each pass reads workerSync afresh, picking up any replacement published at the end
            // of the previous pass.
            while (true) {
                WorkerSync sync = workerSync;
                int strideStep = 0;
                for (int s1 = 0; s1 < totalCount; s1 += strideSize) {
                    int e1 = s1 + strideSize;
                    // loop over stride
                    evbelix_stride_actor1(s1, e1);
                    // The checkpoint target rises by 3 per stride, matching the three parties
                    // given to WorkerSync; with strideCount 4 a worker waits at 3, 6, 9 and 12.
                    strideStep += 3;
                    sync.awaitCheckpoint(strideStep);
                }
                // This check comes after the final checkpoint of the pass, and consuming a slice
                // reads instances the other workers also wrote to, so no slice is consumed before
                // that checkpoint.
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, t, totalCount, 0);
                    return result;
                }
                evbelix_consume_reinit(result, ss, rs, t, totalCount, 0);
                // Only the worker that wins tryStartUpdate builds the next WorkerSync, copying the
                // current control.stopping into it; every worker, winner or not, then calls
                // postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
    
        private void evbelix_stride_actor1(int si, int ei) {
            // The array fields are copied into locals, and the inner loop indexes only the locals.
            L1_S2_L1__S1__S2_Test[] localSs = ss;
            IIII_Result[] localRs = rs;
            for (int c = si; c < ei; c++) {
                L1_S2_L1__S1__S2_Test t_ = localSs[c];
                IIII_Result r_ = localRs[c];
                // touch the result before the actor runs
                int v_ = r_.evbelix_trap;
                t_.actor1(r_);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2_L1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L1__S1__S2_Test t;
        
        public EvbelixThread_actor2(L1_S2_L1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
    
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
    
            Counter<IIII_Result> result = new Counter<>();

            if (config.localAffinity) {
                // Worker 1 binds to the second affinity entry and consumes the middle slice.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int strideStep = 0;
                for (int s1 = 0; s1 < totalCount; s1 += strideSize) {
                    int e1 = s1 + strideSize;
                    // loop over stride
                    evbelix_stride_actor2(s1, e1);
                    strideStep += 3;
                    sync.awaitCheckpoint(strideStep);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, t, totalCount, 1);
                    return result;
                }
                evbelix_consume_reinit(result, ss, rs, t, totalCount, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
    
        private void evbelix_stride_actor2(int si, int ei) {
            L1_S2_L1__S1__S2_Test[] localSs = ss;
            IIII_Result[] localRs = rs;
            for (int c = si; c < ei; c++) {
                L1_S2_L1__S1__S2_Test t_ = localSs[c];
                t_.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2_L1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L1__S1__S2_Test t;
        
        public EvbelixThread_actor3(L1_S2_L1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
    
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
    
            Counter<IIII_Result> result = new Counter<>();

            if (config.localAffinity) {
                // Worker 2 binds to the third affinity entry and consumes the last slice.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int strideStep = 0;
                for (int s1 = 0; s1 < totalCount; s1 += strideSize) {
                    int e1 = s1 + strideSize;
                    // loop over stride
                    evbelix_stride_actor3(s1, e1);
                    strideStep += 3;
                    sync.awaitCheckpoint(strideStep);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, t, totalCount, 2);
                    return result;
                }
                evbelix_consume_reinit(result, ss, rs, t, totalCount, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
    
        /**
         * Same stride walk as the other workers, calling actor3, which stores 1 to x2.
         */
        private void evbelix_stride_actor3(int si, int ei) {
            L1_S2_L1__S1__S2_Test[] localSs = ss;
            IIII_Result[] localRs = rs;
            for (int c = si; c < ei; c++) {
                L1_S2_L1__S1__S2_Test t_ = localSs[c];
                t_.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
}
