/*
 * Runs a four-actor stress test over many independent test-state objects, each paired with an
 * III_Result, and counts how often each result appears. sanityCheck first runs every actor once on
 * one shared instance and arbitrates it. It then gives config.adjustStrideCount an estimator that
 * measures allocation and time for one stride. internalRun allocates strideSize*strideCount pairs
 * and starts four CounterThreads that sweep all slots in strideSize chunks, meeting at WorkerSync
 * checkpoints. After each full pass, each worker arbitrates, records and resets its own quarter of
 * the slots, and one worker installs a fresh WorkerSync built from control.stopping; a pass begun
 * under a stopping sync ends the workers.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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

public final class S1__S1_S1_L2__S2__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Read by every worker at the top of each pass and replaced by one of them between passes, so
     * volatile makes the new reference visible to the other three without further locking.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-shot API check before the stride estimation, so any exception thrown by an
     * actor or the arbiter surfaces before timing starts.
     */
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Sanity-check wrapper that calls actor1 once on the shared instance s; t and r are held only
     * so purge can drop them, and the API check passes null for t.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        S1__S1_S1_L2__S2__S2_Test t;
        S1__S1_S1_L2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S1_L2__S2__S2_Test t, S1__S1_S1_L2__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same wrapper shape as the actor1 one, but it hands the shared III_Result to actor2, the only
     * actor in this test that takes the result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        S1__S1_S1_L2__S2__S2_Test t;
        S1__S1_S1_L2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S1_L2__S2__S2_Test t, S1__S1_S1_L2__S2__S2_Test s, III_Result r) {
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

        S1__S1_S1_L2__S2__S2_Test t;
        S1__S1_S1_L2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S1_L2__S2__S2_Test t, S1__S1_S1_L2__S2__S2_Test s, III_Result r) {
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

        S1__S1_S1_L2__S2__S2_Test t;
        S1__S1_S1_L2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_S1_L2__S2__S2_Test t, S1__S1_S1_L2__S2__S2_Test s, III_Result r) {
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
     * Starts all four single-shot threads on one test object and one result, joins them in order,
     * then arbitrates and records exactly one result with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1_S1_L2__S2__S2_Test t = new S1__S1_S1_L2__S2__S2_Test();
        III_Result r = new III_Result();

        VoidThread a0_0 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread a0_1 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread a0_2 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread a0_3 = new EvbelixThread_APICheck_actor4(null, t, r);
        a0_0.start();
        a0_1.start();
        a0_2.start();
        a0_3.start();
        // Joins proceed strictly in actor order; the first stored throwable is rethrown at once,
        // so threads after it are neither joined nor purged and the arbiter never runs.
        a0_0.join();
        if (a0_0.throwable() != null) {
            throw a0_0.throwable();
        }
        a0_0.purge();
        a0_1.join();
        if (a0_1.throwable() != null) {
            throw a0_1.throwable();
        }
        a0_1.purge();
        a0_2.join();
        if (a0_2.throwable() != null) {
            throw a0_2.throwable();
        }
        a0_2.purge();
        a0_3.join();
        if (a0_3.throwable() != null) {
            throw a0_3.throwable();
        }
        a0_3.purge();
        // Arbitration happens only after all four joins succeed, so it sees every actor's writes
        // to t and r.
        t.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Measures how many bytes actor1 allocates across a whole stride by reading
     * AllocProfileSupport before and after the loop and returning the difference.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S1_L2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S1_L2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTick = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endTick = AllocProfileSupport.getAllocatedBytes();
            // The delta is returned as this thread's long result and is added to results[0] by
            // TestResourceEstimator after the join.
            return (endTick - startTick);
        }

        private void evbelix_check_actor1(S1__S1_S1_L2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Allocation probe for actor2; unlike the other probes it passes rs[c], so the result array
     * must be fully filled before this thread starts.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S1_L2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S1_L2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTick = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endTick = AllocProfileSupport.getAllocatedBytes();
            return (endTick - startTick);
        }

        /**
         * Index c pairs each test object with the result at the same position, the same pairing
         * the main workers use.
         */
        private void evbelix_check_actor2(S1__S1_S1_L2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S1_L2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S1_L2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTick = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endTick = AllocProfileSupport.getAllocatedBytes();
            return (endTick - startTick);
        }

        private void evbelix_check_actor3(S1__S1_S1_L2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S1_L2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S1_L2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTick = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endTick = AllocProfileSupport.getAllocatedBytes();
            return (endTick - startTick);
        }

        private void evbelix_check_actor4(S1__S1_S1_L2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Estimator handed to config.adjustStrideCount; each runWith call performs one full stride of
     * all four actors plus arbitration and accumulates bytes into results[0] and nanoseconds into
     * results[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int strideSize, long[] results) {

            // Timing and allocation windows open before the arrays are built, so the object
            // construction below is counted as part of the stride cost.
            long startTime = System.nanoTime();
            long startTick = AllocProfileSupport.getAllocatedBytes();

            // One fresh test object and result per slot, so the four probe threads share slots
            // across actors but never reuse a slot between runWith calls.
            S1__S1_S1_L2__S2__S2_Test[] ss = new S1__S1_S1_L2__S2__S2_Test[strideSize];
            III_Result[] rs = new III_Result[strideSize];
            for (int c = 0; c < strideSize; c++) {
                S1__S1_S1_L2__S2__S2_Test s = new S1__S1_S1_L2__S2__S2_Test();
                III_Result r = new III_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideSize);
            LongThread t1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideSize);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strideSize);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strideSize);

            // All four probes start before any join, so the actors for a given slot may run
            // concurrently, as in the real test.
            t0.start();
            t1.start();
            t2.start();
            t3.start();

            // An interrupted join is swallowed; that thread's byte count is then not added and its
            // purge is skipped, while the remaining joins still run.
            try {
                t0.join();
                results[0] += t0.result();
                t0.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }

            // Arbitration runs only after all four joins, and recording is done in a separate
            // later loop, so every slot is arbitrated before any count is taken.
            for (int c = 0; c < strideSize; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < strideSize; c++) {
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endTick = AllocProfileSupport.getAllocatedBytes();

            // results[0] collects both the per-actor deltas added above and this overall delta;
            // results[1] gets the wall time of the whole call, arrays and arbitration included.
            results[0] += (endTick - startTick);
            results[1] += (endTime - startTime);
        }

    }

    /**
     * Feeds the estimator to config.adjustStrideCount, which decides how often to call runWith;
     * results it records land in the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total slots per pass; for example strideSize 100 and strideCount 3 gives 300 test
        // objects and 300 results, reused across every pass.
        int stride = config.strideSize * config.strideCount;
        S1__S1_S1_L2__S2__S2_Test[] ss = new S1__S1_S1_L2__S2__S2_Test[stride];
        III_Result[] rs = new III_Result[stride];
        for (int c = 0; c < stride; c++) {
            S1__S1_S1_L2__S2__S2_Test s = new S1__S1_S1_L2__S2__S2_Test();
            III_Result r = new III_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // Spawn worker sync to synchronize everything on or off
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts, so the stop request set later is the only transition
        // from false to true during a run.
        control.stopping = false;

        // Try to bind the runner to the local affinity
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Eat this exception; does not matter
            }
        }

        // Workers are built with null for t; they operate only on the shared ss and rs arrays.
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<III_Result> t : threads) t.start();

        // let the workers run for the configured time, then signal stop
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
            }
        }

        // Workers never read this flag directly; it reaches them only when a worker builds the
        // next WorkerSync from control.stopping between passes.
        control.stopping = true;

        // Threads are returned while they may still be running their last pass.
        return threads;
    }


    /**
     * Inner (non-static) class so it can read config, control and the outer workerSync field; it
     * runs actor1 over every slot and arbitrates quarter 0 of them.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {

        S1__S1_S1_L2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S1_L2__S2__S2_Test t;

        public EvbelixThread_actor1(S1__S1_S1_L2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S1_L2__S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats full passes over all slots until a pass is made under a WorkerSync whose
         * stopping flag is set, then records its quarter without resetting and returns the
         * accumulated counter.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            final int[] affinityMap = config.localAffinityMap;
            final int stride = config.strideSize * config.strideCount;
            final int size = config.strideSize;
            Counter<III_Result> counter = new Counter<>();

            // Each worker binds to its own entry of localAffinityMap, index 0 here and 1, 2, 3 in
            // the other three workers.
            if (config.localAffinity) {
                AffinitySupport.bind(affinityMap[0]);
            }

            while (true) {
                // Copied once per pass so checkpoints and the stop check all use the same sync
                // object even if another worker replaces workerSync in the meantime.
                WorkerSync sync = workerSync;
                int seqId = 0;
                // Chunks are [c, c+size); seqId rises by 4 per chunk, so with stride 300 and size
                // 100 the checkpoints are 4, 8 and 12, and all four workers compute the same
                // sequence.
                for (int c = 0; c < stride; c += size) {
                    evbelix_stride_actor1(c, c + size);
                    seqId += 4;
                    sync.awaitCheckpoint(seqId);
                }

                // The stop decision is read from the pass's own sync, so all workers sharing that
                // sync take the same branch and leave together.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 0);
                    break;
                } else {
                    // Arbitrates, records and resets this worker's quarter before the sync update,
                    // so the slots are zeroed again before the next pass reuses them.
                    evbelix_consume_reinit(counter, ss, rs, null, stride, 0);
                    // Only the worker that wins tryStartUpdate builds the replacement sync; every
                    // worker still calls postUpdate on the old one before looping.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }

            }

            return counter;
        }

        /**
         * Runs actor1 on slots started up to stopped-1; the result array is not touched because
         * actor1 takes no result.
         */
        private void evbelix_stride_actor1(int started, int stopped) {
            final S1__S1_S1_L2__S2__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;

                for (int c = started; c < stopped; c++) {
                        ss[c].actor1();
    
                }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Runs actor2 over every slot, passing the paired result, and arbitrates quarter 1 of the
     * slots after each pass.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {

        S1__S1_S1_L2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S1_L2__S2__S2_Test t;

        public EvbelixThread_actor2(S1__S1_S1_L2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S1_L2__S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass loop as actor1's, differing only in the affinity index and the quarter id 1
         * handed to the consume methods.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            final int[] affinityMap = config.localAffinityMap;
            final int stride = config.strideSize * config.strideCount;
            final int size = config.strideSize;
            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(affinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int seqId = 0;
                for (int c = 0; c < stride; c += size) {
                    evbelix_stride_actor2(c, c + size);
                    seqId += 4;
                    sync.awaitCheckpoint(seqId);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, stride, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }

            }

            return counter;
        }

        private void evbelix_stride_actor2(int started, int stopped) {
            final S1__S1_S1_L2__S2__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;

                // The result object is read from rs before the call, so actor2 writes into the
                // result paired with its slot.
                for (int c = started; c < stopped; c++) {
                        S1__S1_S1_L2__S2__S2_Test s = ss[c];
                        III_Result r = rs[c];
                        // touch the result before the actor runs
                        int trap = r.evbelix_trap;
                        // The value read into trap is not used afterwards; only the read of r
                        // itself happens before actor2.
                        s.actor2(r);
    
                }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Runs actor3 over every slot and arbitrates quarter 2 of the slots after each pass.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {

        S1__S1_S1_L2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S1_L2__S2__S2_Test t;

        public EvbelixThread_actor3(S1__S1_S1_L2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S1_L2__S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass loop as the other workers, with affinity index 2 and quarter id 2.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            final int[] affinityMap = config.localAffinityMap;
            final int stride = config.strideSize * config.strideCount;
            final int size = config.strideSize;
            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(affinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int seqId = 0;
                for (int c = 0; c < stride; c += size) {
                    evbelix_stride_actor3(c, c + size);
                    seqId += 4;
                    sync.awaitCheckpoint(seqId);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, stride, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }

            }

            return counter;
        }

        private void evbelix_stride_actor3(int started, int stopped) {
            final S1__S1_S1_L2__S2__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;

                for (int c = started; c < stopped; c++) {
                        ss[c].actor3();
    
                }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Runs actor4 over every slot and arbitrates quarter 3, the last quarter, after each pass.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {

        S1__S1_S1_L2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S1_L2__S2__S2_Test t;

        public EvbelixThread_actor4(S1__S1_S1_L2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S1_L2__S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same pass loop as the other workers, with affinity index 3 and quarter id 3.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            final int[] affinityMap = config.localAffinityMap;
            final int stride = config.strideSize * config.strideCount;
            final int size = config.strideSize;
            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(affinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int seqId = 0;
                for (int c = 0; c < stride; c += size) {
                    evbelix_stride_actor4(c, c + size);
                    seqId += 4;
                    sync.awaitCheckpoint(seqId);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, stride, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }

            }

            return counter;
        }

        private void evbelix_stride_actor4(int started, int stopped) {
            final S1__S1_S1_L2__S2__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;

                for (int c = started; c < stopped; c++) {
                        ss[c].actor4();
    
                }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Final-pass consumer: arbitrates and records slots of quarter id but leaves state untouched,
     * since no further pass will reuse them; the s parameter is not read.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1_S1_L2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S1_L2__S2__S2_Test s, int stride, int id) {
        // Integer division splits slots without gaps or overlap; for stride 10 the quarters are
        // 0..2, 2..5, 5..7 and 7..10, because each stop equals the next id's start.
        int started = id * stride / 4;
        int stopped = (id + 1) * stride / 4;

        for (int c = started; c < stopped; c++) {
            // Arbit the results, record the result
            III_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Between-pass consumer: same quarter split as the final consumer, but each slot's test fields
     * and result fields are zeroed after recording so the next pass starts from the same state.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1_S1_L2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S1_L2__S2__S2_Test s, int stride, int id) {
        int started = id * stride / 4;
        int stopped = (id + 1) * stride / 4;
    
        for (int c = started; c < stopped; c++) {
            // Arbit the results, record the result
            III_Result r = rs[c];
            S1__S1_S1_L2__S2__S2_Test t = ss[c];
            // Arbitration must read the actors' writes before x1 and x2 are cleared on the next
            // lines.
            t.arbiter(r);
            t.x1 = 0;
            t.x2 = 0;
    
            // re-init
            counter.record(r, 1);
            // Result fields are cleared only after counter.record, so the recorded outcome is the
            // one produced by this pass rather than the zeros left for the next one.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
    
        }
    }
}
