/*
 * Runs a four-actor concurrency test on S1__S1_L2__S2__S2_S1_Test states. Each actor calls one of
 * actor1..actor4 on shared states, and only actor2 is given an III_Result. Each result is passed
 * to arbiter and then recorded in a Counter. sanityCheck first runs the four actor methods once on
 * a single state in four threads, then hands an estimator to the config that times and measures
 * allocation over batches. internalRun then allocates strideSize*strideCount states, starts four
 * workers that sweep them stride by stride through a shared volatile WorkerSync, sleeps for the
 * configured time and raises control.stopping. Each worker tallies its own quarter of the results
 * after every full pass and returns its Counter once a pass ends under a sync whose stopping flag
 * is set.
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

/**
 * config and control are inherited from Runner, since neither is declared here. The only state
 * this class adds is workerSync.
 */
public final class S1__S1_L2__S2__S2_S1_Test_jcstress extends Runner<III_Result> {
    public S1__S1_L2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // The API check runs first. A throwable from any of its actors propagates out of this
        // method, so the resource check is then not run.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Single-shot thread for the API check that calls actor1 once on the one shared state.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2__S2__S2_S1_Test t;
        S1__S1_L2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L2__S2__S2_S1_Test t, S1__S1_L2__S2__S2_S1_Test s, III_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2__S2__S2_S1_Test t;
        S1__S1_L2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L2__S2__S2_S1_Test t, S1__S1_L2__S2__S2_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor2 is the only actor handed the result object. The other three work on the state
            // alone.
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
        S1__S1_L2__S2__S2_S1_Test t;
        S1__S1_L2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L2__S2__S2_S1_Test t, S1__S1_L2__S2__S2_S1_Test s, III_Result r) {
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
        S1__S1_L2__S2__S2_S1_Test t;
        S1__S1_L2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L2__S2__S2_S1_Test t, S1__S1_L2__S2__S2_S1_Test s, III_Result r) {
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
     * Creates one state and one result and starts all four actors back to back, with no barrier
     * between the starts. It joins them in order 1 to 4 and rethrows the first throwable found in
     * that order, which leaves any later actors unjoined and unpurged. Only after every join
     * succeeds does it call arbiter and record exactly one result.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1_L2__S2__S2_S1_Test s = new S1__S1_L2__S2__S2_S1_Test();
        III_Result r =  new III_Result();

        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s, r);

        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();

        actor1.join();
        // throwable is read only after join has returned, so a failure inside internalRun is
        // already captured when it is checked.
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

        // arbiter runs only after all four joins have returned, so it follows every actor call on
        // this state.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource-check thread that calls actor1 on the first size states. It returns the number of
     * bytes this thread allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The allocation bracket encloses only the loop, so thread construction and start are
            // not counted in the returned delta.
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(this.ss, this.rs, this.size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1_L2__S2__S2_S1_Test s = ss[i];
                s.actor1();
            }
        }

        /**
         * purge clears the arrays but keeps size, which is never read again after the run.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(this.ss, this.rs, this.size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        /**
         * This is the only resource-check loop that reads rs, pairing state i with result i the
         * same way the stress run does.
         */
        private void evbelix_check_actor2(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1_L2__S2__S2_S1_Test s = ss[i];
                III_Result r = rs[i];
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
        S1__S1_L2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(this.ss, this.rs, this.size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1_L2__S2__S2_S1_Test s = ss[i];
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
        S1__S1_L2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(this.ss, this.rs, this.size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor4(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1_L2__S2__S2_S1_Test s = ss[i];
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
     * Each runWith call builds iters fresh states and results and runs the four actors over them
     * in parallel. It then judges and records every result and adds bytes into totalBytes[0] and
     * nanoseconds into totalBytes[1]. The caller must therefore pass an array of at least two
     * elements. Results go into the same counter that the API check used.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int iters, long[] totalBytes) {
            // preparation
            long tStart = System.nanoTime();
            // Time and allocation are sampled before the arrays are built, so the totals include
            // setup, arbitration and recording, not just the actor loops.
            long aStart = AllocProfileSupport.getAllocatedBytes();

            // prepare
            S1__S1_L2__S2__S2_S1_Test[] ss = new S1__S1_L2__S2__S2_S1_Test[iters];
            III_Result[] rs = new III_Result[iters];
            // With iters of zero the arrays are empty, the four threads loop zero times, and
            // nothing is recorded.
            for (int c = 0; c < iters; c++) {
                S1__S1_L2__S2__S2_S1_Test s = new S1__S1_L2__S2__S2_S1_Test();
                III_Result r = new III_Result();

                ss[c] = s;
                rs[c] = r;
            }

            // run
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);

            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();

            try {
                // An InterruptedException here skips this actor's byte count and purge, and the
                // method carries on with the next actor.
                actor1.join();
                totalBytes[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor2.join();
                totalBytes[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor3.join();
                totalBytes[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor4.join();
                totalBytes[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // sanity check and record
            for (int c = 0; c < iters; c++) {
                // Every state is arbitrated in this loop before any result is recorded in the next
                // one.
                S1__S1_L2__S2__S2_S1_Test s = ss[c];
                III_Result r = rs[c];
                s.arbiter(r);
            }
            for (int c = 0; c < iters; c++) {
                III_Result r = rs[c];
                counter.record(r, 1);
            }

            long tEnd = System.nanoTime();
            long aEnd = AllocProfileSupport.getAllocatedBytes();

            // totalBytes[0] receives both the per-thread deltas and this thread's own delta over
            // the whole method. For example, thread deltas of 100, 200, 0 and 0 plus an own delta
            // of 1000 raise it by 1300.
            totalBytes[0] += aEnd - aStart;
            // Elapsed wall time in nanoseconds, from before setup to after recording.
            totalBytes[1] += tEnd - tStart;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // The estimator is handed to the config's adjustStrideCount, so the calls to runWith and
        // their iters values come from there.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * One worker replaces this once per pass. It is volatile so that the other workers see the new
     * instance when they re-read it at the top of their loop.
     */
    volatile WorkerSync workerSync;

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // For example, a strideSize of 100 and a strideCount of 5 give 500 states, swept in 5
        // strides per pass.
        int totalCount = config.strideSize * config.strideCount;

        // Prepare states
        S1__S1_L2__S2__S2_S1_Test[] ss = new S1__S1_L2__S2__S2_S1_Test[totalCount];
        III_Result[] rs = new III_Result[totalCount];
        for (int c = 0; c < totalCount; c++) {
          ss[c] = new S1__S1_L2__S2__S2_S1_Test();
          rs[c] = new III_Result();
        }

        // Prepare sync block
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start. Each later sync copies this flag when it is built.
        control.stopping = false;

        // Run!
        if (config.localAffinity) {
            // Any exception from binding the calling thread is swallowed, and the run goes on
            // unbound.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing;
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        // The four workers use the fixed indexes 0 to 3, which pick their affinity map entry and
        // their slice of results.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : threads) {
            t.start();
        }

        // With a time of zero or less there is no sleep, and stopping is raised at once. The
        // workers still finish the pass under the initial sync, which was built with stopping
        // false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Raising this flag does not halt the workers directly. It is copied into the next
        // WorkerSync, so workers finish the pass under that sync and then return. This method
        // returns while the workers may still be running.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records the states in the half-open range from actor*totalCount/4 to
     * (actor+1)*totalCount/4, using integer division. With a totalCount of 10 the four slices are
     * 0-2, 2-5, 5-7 and 7-10, so every index is covered exactly once. Nothing is reset, because
     * the states are not swept again.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S1_Test s, int totalCount, int actor) {
        int actorStart = actor * totalCount / 4;
        int actorEnd   = (actor + 1) * totalCount / 4;
        for (int i = actorStart; i < actorEnd; i++) {
            III_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same slicing as evbelix_ni_consume_final, so each worker only judges, records and
     * resets its own share of the states.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S1_Test s, int totalCount, int actor) {
        int actorStart = actor * totalCount / 4;
        int actorEnd   = (actor + 1) * totalCount / 4;

        for (int i = actorStart; i < actorEnd; i++) {
            III_Result r = rs[i];
            S1__S1_L2__S2__S2_S1_Test s1 = ss[i];

            // arbiter runs before x1 and x2 are cleared, and record runs before r1 to r3 are
            // cleared, so the tally sees this pass's values. Clearing then readies the same
            // objects for the next pass.
            s1.arbiter(r);
            s1.x1 = 0;
            s1.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;

        }
    }

    /**
     * Worker for actor1, with index 0. It is an inner class so that it can read config, control
     * and the outer workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1_L2__S2__S2_S1_Test[] ss;
        III_Result[] rs;

        S1__S1_L2__S2__S2_S1_Test test;

        public EvbelixThread_actor1(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * On each pass the worker calls actor1 on every state stride by stride and waits at a
         * checkpoint after each stride. It then either consumes its slice for the last time and
         * returns, or resets its slice and takes part in replacing the sync.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int totalCount = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            // Run!
            Counter<III_Result> counter = new Counter<III_Result>();

            int index = 0;
            if (config.localAffinity) {
                // Binds this worker to the CPU at its entry in localAffinityMap.
                int id = config.localAffinityMap[index];
                AffinitySupport.bind(id);
            }

            while (true) {
                // The sync is read once per pass, so every stride and the stopping decision of one
                // pass use the same object.
                WorkerSync workerSync = S1__S1_L2__S2__S2_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                // totalCount is a multiple of stride, so off + stride never runs past the arrays.
                // For example, a stride of 100 with three strides gives offsets 0, 100 and 200.
                for (int off = 0; off < totalCount; off += stride) {
                    evbelix_stride_actor1(off, off + stride);
                    // The target grows by four per stride, matching the four parties the sync was
                    // built with. Three strides give targets 4, 8 and 12.
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                // stopping is taken from this pass's sync, not from control, so all four workers
                // consult the same object for this decision.
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCount, index);
                    return counter;
                }
                // The slice is reset before the sync is replaced, so these states are cleared
                // before the worker starts its next pass.
                evbelix_consume_reinit(counter, ss, rs, null, totalCount, index);
                // Only the worker for which tryStartUpdate returns true installs a new sync. It
                // copies control.stopping at that moment, which is how the end of the sleep
                // reaches the workers.
                if (workerSync.tryStartUpdate()) {
                    S1__S1_L2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, whether or not it installed the new sync.
                workerSync.postUpdate();
            }
        }

        /**
         * Calls actor1 on the states in the half-open range from l to r.
         */
        private void evbelix_stride_actor1(int l, int r) {
            S1__S1_L2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = l; i < r; i++) {
                S1__S1_L2__S2__S2_S1_Test s = ss[i];
                s.actor1();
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
     * Same pass loop as actor1's worker, but with index 1. Its stride passes rs[i] to actor2.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1_L2__S2__S2_S1_Test[] ss;
        III_Result[] rs;

        S1__S1_L2__S2__S2_S1_Test test;

        public EvbelixThread_actor2(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int totalCount = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            // Run!
            Counter<III_Result> counter = new Counter<III_Result>();

            // Index 1 selects the second affinity entry and the second quarter of results.
            int index = 1;
            if (config.localAffinity) {
                int id = config.localAffinityMap[index];
                AffinitySupport.bind(id);
            }

            while (true) {
                WorkerSync workerSync = S1__S1_L2__S2__S2_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int off = 0; off < totalCount; off += stride) {
                    evbelix_stride_actor2(off, off + stride);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCount, index);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalCount, index);
                if (workerSync.tryStartUpdate()) {
                    S1__S1_L2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        /**
         * Pairs state i with result i, so each actor2 call writes into its own result.
         */
        private void evbelix_stride_actor2(int l, int r) {
            S1__S1_L2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = l; i < r; i++) {
                S1__S1_L2__S2__S2_S1_Test s = ss[i];
                III_Result r1 = rs[i];
                int trap1 = r1.evbelix_trap;
                s.actor2(r1);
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
     * Same pass loop with index 2, calling actor3 on the state alone.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1_L2__S2__S2_S1_Test[] ss;
        III_Result[] rs;

        S1__S1_L2__S2__S2_S1_Test test;

        public EvbelixThread_actor3(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int totalCount = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            // Run!
            Counter<III_Result> counter = new Counter<III_Result>();

            // Index 2 selects the third affinity entry and the third quarter of results.
            int index = 2;
            if (config.localAffinity) {
                int id = config.localAffinityMap[index];
                AffinitySupport.bind(id);
            }

            while (true) {
                WorkerSync workerSync = S1__S1_L2__S2__S2_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int off = 0; off < totalCount; off += stride) {
                    evbelix_stride_actor3(off, off + stride);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCount, index);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalCount, index);
                if (workerSync.tryStartUpdate()) {
                    S1__S1_L2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int l, int r) {
            S1__S1_L2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = l; i < r; i++) {
                S1__S1_L2__S2__S2_S1_Test s = ss[i];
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
     * Same pass loop with index 3. Its slice ends exactly at totalCount, because
     * (3+1)*totalCount/4 equals totalCount.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1_L2__S2__S2_S1_Test[] ss;
        III_Result[] rs;

        S1__S1_L2__S2__S2_S1_Test test;

        public EvbelixThread_actor4(S1__S1_L2__S2__S2_S1_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int totalCount = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            // Run!
            Counter<III_Result> counter = new Counter<III_Result>();

            // Index 3 selects the fourth affinity entry, so localAffinityMap needs at least four
            // entries when localAffinity is set.
            int index = 3;
            if (config.localAffinity) {
                int id = config.localAffinityMap[index];
                AffinitySupport.bind(id);
            }

            while (true) {
                WorkerSync workerSync = S1__S1_L2__S2__S2_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int off = 0; off < totalCount; off += stride) {
                    evbelix_stride_actor4(off, off + stride);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCount, index);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalCount, index);
                if (workerSync.tryStartUpdate()) {
                    S1__S1_L2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int l, int r) {
            S1__S1_L2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = l; i < r; i++) {
                S1__S1_L2__S2__S2_S1_Test s = ss[i];
                s.actor4();
            }
        }

        /**
         * purge drops the array references once the worker's Counter has been returned.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
