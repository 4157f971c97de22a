/*
 * Drives a four-actor concurrency test on S1__S1_L2_S1__S2__S2_Test objects and tallies the
 * LLL_Result outcomes into Counter instances. sanityCheck first runs one instance on four fresh
 * threads so that exceptions surface. It then hands a TestResourceEstimator to the config, so the
 * stride count can be tuned from measured allocation and time. internalRun allocates strideSize *
 * strideCount test/result pairs, starts four CounterThreads that each sweep the whole array with
 * one actor method, and raises control.stopping after config.time milliseconds. The workers
 * coordinate through the shared volatile workerSync: after each pass every worker arbitrates and
 * resets its own quarter, one worker installs a fresh WorkerSync carrying the current stop flag,
 * and a pass under a stopping sync ends with a final tally that does not reset.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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
 * The config and control fields used throughout are not declared in this class, so they come from
 * Runner; the worker classes are non-static inner classes so they can read them together with
 * workerSync.
 */
public final class S1__S1_L2_S1__S2__S2_Test_jcstress extends Runner<LLL_Result> {
    /**
     * Barrier for the current round. Each worker reads it at the start of a pass, and whichever
     * worker wins tryStartUpdate replaces it. Being volatile makes the replacement visible to the
     * others before their next pass.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L2_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /*****************************************
     * Sanity check starts here.
     *****************************************
     */

    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an actor that throws fails on a single
        // instance before any multi-instance sizing run starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /* --------- APICheck --------- */

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2_S1__S2__S2_Test t;
        S1__S1_L2_S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L2_S1__S2__S2_Test t, S1__S1_L2_S1__S2__S2_Test s, LLL_Result r) {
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
            // Called after join so this thread object no longer keeps the test instance and result
            // reachable.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * The only API-check wrapper that uses r, because actor2 is the actor method that takes the
     * result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2_S1__S2__S2_Test t;
        S1__S1_L2_S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L2_S1__S2__S2_Test t, S1__S1_L2_S1__S2__S2_Test s, LLL_Result r) {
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

    /**
     * Calls actor3 once on the shared instance; it has the same shape as the actor1 wrapper.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2_S1__S2__S2_Test t;
        S1__S1_L2_S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L2_S1__S2__S2_Test t, S1__S1_L2_S1__S2__S2_Test s, LLL_Result r) {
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
     * Calls actor4 once on the shared instance; the fourth party of the API check.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L2_S1__S2__S2_Test t;
        S1__S1_L2_S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L2_S1__S2__S2_Test t, S1__S1_L2_S1__S2__S2_Test s, LLL_Result r) {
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
     * Runs all four actors concurrently against one fresh instance and one result. It joins them
     * in actor order, rethrows any recorded throwable, then arbitrates and records the single
     * outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        S1__S1_L2_S1__S2__S2_Test s = new S1__S1_L2_S1__S2__S2_Test();
        LLL_Result r = new LLL_Result();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads start before any join, so the actors actually overlap on the same
        // instance.
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        actor1.join();
        // A throwable from actor1 is thrown before the later actors are joined or purged.
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) {
            throw actor3.throwable();
        }
        actor3.purge();
        actor4.join();
        if (actor4.throwable() != null) {
            throw actor4.throwable();
        }
        actor4.purge();
        // arbiter runs only after every actor has been joined, so the recorded r reflects all four
        // actions.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /* --------- ResourceCheck --------- */

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The allocation readings bracket only the loop, so the returned difference covers
            // this actor's calls and not the thread's start-up.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Calls actor1 on indices 0 to size - 1 in order. The caller fills every slot of ss
         * beforehand.
         */
        private void evbelix_check_actor1(S1__S1_L2_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int idx = 0; idx < size; idx++) {
                S1__S1_L2_S1__S2__S2_Test s = ss[idx];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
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
         * Pairs each instance with the result at the same index, the same pairing runWith uses
         * when it arbitrates.
         */
        private void evbelix_check_actor2(S1__S1_L2_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int idx = 0; idx < size; idx++) {
                S1__S1_L2_S1__S2__S2_Test s = ss[idx];
                LLL_Result r = rs[idx];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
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
         * Runs actor3 over every instance; no result is involved.
         */
        private void evbelix_check_actor3(S1__S1_L2_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int idx = 0; idx < size; idx++) {
                S1__S1_L2_S1__S2__S2_Test s = ss[idx];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L2_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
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
         * Runs actor4 over every instance, completing the fourth concurrent sweep of the shared
         * array.
         */
        private void evbelix_check_actor4(S1__S1_L2_S1__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int idx = 0; idx < size; idx++) {
                S1__S1_L2_S1__S2__S2_Test s = ss[idx];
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
     * Runs one trial at a given size for stride-count tuning. It adds allocated bytes to result[0]
     * and elapsed nanoseconds to result[1], adding rather than overwriting, so repeated calls with
     * the same array accumulate.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] result) {
            // Timing and allocation start before the arrays are built, so creating size instances
            // is inside the measured span.
            long tsA = System.nanoTime();
            long m1 = AllocProfileSupport.getAllocatedBytes();
            S1__S1_L2_S1__S2__S2_Test[] ss = new S1__S1_L2_S1__S2__S2_Test[size];
            LLL_Result[] rs = new LLL_Result[size];
            // Every slot gets its own instance and result. The actor loops index these arrays
            // without null checks, so no slot may stay empty.
            for (int i = 0; i < size; i++) {
                S1__S1_L2_S1__S2__S2_Test s = new S1__S1_L2_S1__S2__S2_Test();
                LLL_Result r = new LLL_Result();
                rs[i] = r;
                ss[i] = s;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // Each join has its own try, so an interrupt while waiting on one actor skips only
            // that actor's bytes and purge, and the remaining actors are still joined.
            try {
                actor1.join();
                result[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                // Skip adding to the resulting counters
            }
            try {
                actor2.join();
                result[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                // Skip adding to the resulting counters
            }
            try {
                actor3.join();
                result[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                // Skip adding to the resulting counters
            }
            try {
                actor4.join();
                result[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
                // Skip adding to the resulting counters
            }
            // Arbitration starts only after all four joins. Every outcome is then recorded into
            // the shared counter, so the tuning trials also add samples; for example, size 3
            // records three results per call.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            // The end readings cover setup, the actors, arbitration and recording. m2 - m1 is
            // added on top of the per-actor amounts already summed into result[0].
            long tsB = System.nanoTime();
            long m2 = AllocProfileSupport.getAllocatedBytes();
            result[0] += (m2 - m1);
            result[1] += (tsB - tsA);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        // The estimator records into the same counter as the API check; how many trials it runs is
        // up to adjustStrideCount.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /*****************************************
     * Set up the runner.
     *****************************************
     */

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // Total pairs is stride size times stride count. For example, stride 100 and count 50 give
        // 5000 instances, which each worker sweeps in 50 strides per pass.
        int size = config.strideSize * config.strideCount;
        S1__S1_L2_S1__S2__S2_Test[] ss = new S1__S1_L2_S1__S2__S2_Test[size];
        LLL_Result[] rs = new LLL_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new S1__S1_L2_S1__S2__S2_Test();
            rs[i] = new LLL_Result();
        }
        // Initial barrier, not stopping, for four parties. It must be set before the threads
        // start, because each worker reads workerSync first thing in its loop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before start because replacement barriers copy control.stopping. A true value
        // left over would make the second round the last.
        control.stopping = false;
        // Binding failures are ignored and the run continues without that affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ignore) {
            }
        }
        // Each worker gets null for s and takes its data only from ss and rs.
        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);
        // List order matches the quarter index 0 to 3 that each worker passes to the consume
        // methods.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLL_Result> t : threads) {
            t.start();
        }
        // With time 0 or less there is no sleep and the stop flag is raised right after start. An
        // interrupted sleep also raises it early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers never read control directly. The flag reaches them only through a WorkerSync
        // built after this write, so each worker still finishes at least one full pass under that
        // sync before returning.
        control.stopping = true;
        return threads;
    }

    /*****************************************
     * Main per-iteration loop starts here.
     *****************************************
     */

    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, S1__S1_L2_S1__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L2_S1__S2__S2_Test s, int strides, int i) {
        // Worker i handles indices [i*strides/4, (i+1)*strides/4). With strides 10 the quarters
        // are 0-2, 2-5, 5-7 and 7-10, so the four cover each index exactly once even when strides
        // is not a multiple of 4. The products are int, so strides must stay below
        // Integer.MAX_VALUE / 4.
        int indexFrom = i * strides / 4;
        int indexTo   = (i + 1) * strides / 4;
        for (int j = indexFrom; j < indexTo; j++) {
            LLL_Result r = rs[j];
            S1__S1_L2_S1__S2__S2_Test s2 = ss[j];
            // Final tally: each result in the quarter is arbitrated and recorded, with no reset,
            // because it is called only after the worker loop has ended.
            s2.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final. After recording, it nulls x1 and x2
     * on the instance and r1 to r3 on the result, so the next pass starts from null fields.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, S1__S1_L2_S1__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L2_S1__S2__S2_Test s, int strides, int i) {
        int indexFrom = i * strides / 4;
        int indexTo   = (i + 1) * strides / 4;
        for (int j = indexFrom; j < indexTo; j++) {
            LLL_Result r = rs[j];
            S1__S1_L2_S1__S2__S2_Test s2 = ss[j];
            s2.arbiter(r);
            // Clearing comes after arbiter has read the instance, and the result is cleared only
            // after record, so the recorded outcome holds this pass's values.
            s2.x1 = null;
            s2.x2 = null;
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }
    /**
     * Worker for actor1. It is non-static so it can read config, control and workerSync from the
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        S1__S1_L2_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L2_S1__S2__S2_Test s;

        public EvbelixThread_actor1(S1__S1_L2_S1__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L2_S1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops in rounds: a full pass of strides with a checkpoint after each, then a stop test,
         * then arbitrate and reset quarter 0 and rotate the barrier. It returns this worker's own
         * counter.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
            // Pins this worker to slot 0 of the affinity map; the other workers use slots 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            int spinCount;
            WorkerSync sync;
            while (true) {
                // Read once per round. The sync captured here serves every checkpoint and the stop
                // test of this pass, even if another worker installs a new one meanwhile.
                sync = workerSync;
                spinCount = 0;
                // Sweeps in chunks of stride; for example, size 5000 and stride 100 give 50
                // chunks. spinCount rises by 4, the worker count, per chunk (4, 8, ..., 200) and
                // is passed to awaitCheckpoint after each.
                for (int s = 0; s < size; s += stride) {
                    evbelix_stride_actor1(s, s + stride);
                    spinCount += 4;
                    sync.awaitCheckpoint(spinCount);
                }
                // The stop test comes after the pass, so a stopping sync still gets a complete
                // sweep before the final tally.
                if (sync.stopping) break;
                // Index 0 means this worker arbitrates and resets only the first quarter; workers
                // 1 to 3 own the others.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only a worker for which tryStartUpdate returns true builds the next barrier,
                // copying control.stopping into it. Every worker still calls postUpdate on the old
                // sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // The last quarter-0 tally goes into the same counter that internalRun hands back.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
            return counter;
        }

        /**
         * Calls actor1 on indices start to end - 1; end is exclusive.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1_L2_S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1__S1_L2_S1__S2__S2_Test s = ss[i];
                s.actor1();
            }
        }

        /**
         * Drops the array references once the worker is done, so the thread object no longer keeps
         * them reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor2, the only full-run worker that passes each instance its matching result.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        S1__S1_L2_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L2_S1__S2__S2_Test s;

        public EvbelixThread_actor2(S1__S1_L2_S1__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L2_S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Slot 1 of the affinity map, matching this worker's position in the thread list.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            int spinCount;
            WorkerSync sync;
            while (true) {
                sync = workerSync;
                spinCount = 0;
                for (int s = 0; s < size; s += stride) {
                    evbelix_stride_actor2(s, s + stride);
                    spinCount += 4;
                    sync.awaitCheckpoint(spinCount);
                }
                if (sync.stopping) break;
                // Quarter 1; with size 5000 that is indices 1250 to 2499.
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Final quarter-1 tally after a pass under a stopping sync.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
            return counter;
        }

        /**
         * Index i selects both the instance and its result, keeping the pair aligned with the
         * pairing used by the consume methods.
         */
        private void evbelix_stride_actor2(int start, int end) {
            S1__S1_L2_S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1__S1_L2_S1__S2__S2_Test s = ss[i];
                LLL_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor2(r);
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
     * Worker for actor3; same round structure as actor1, using affinity slot 2 and quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        S1__S1_L2_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L2_S1__S2__S2_Test s;

        public EvbelixThread_actor3(S1__S1_L2_S1__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L2_S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            int spinCount;
            WorkerSync sync;
            while (true) {
                sync = workerSync;
                spinCount = 0;
                for (int s = 0; s < size; s += stride) {
                    evbelix_stride_actor3(s, s + stride);
                    spinCount += 4;
                    sync.awaitCheckpoint(spinCount);
                }
                if (sync.stopping) break;
                // Quarter 2; with size 5000 that is indices 2500 to 3749.
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
            return counter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            S1__S1_L2_S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1__S1_L2_S1__S2__S2_Test s = ss[i];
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
     * Worker for actor4; same round structure, using affinity slot 3 and the last quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        S1__S1_L2_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L2_S1__S2__S2_Test s;

        public EvbelixThread_actor4(S1__S1_L2_S1__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L2_S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            int spinCount;
            WorkerSync sync;
            while (true) {
                sync = workerSync;
                spinCount = 0;
                for (int s = 0; s < size; s += stride) {
                    evbelix_stride_actor4(s, s + stride);
                    spinCount += 4;
                    sync.awaitCheckpoint(spinCount);
                }
                if (sync.stopping) break;
                // Quarter 3 ends at size itself, so any remainder from the integer division lands
                // here; size 10 gives indices 7 to 9.
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
            return counter;
        }

        private void evbelix_stride_actor4(int start, int end) {
            S1__S1_L2_S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1__S1_L2_S1__S2__S2_Test s = ss[i];
                s.actor4();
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
