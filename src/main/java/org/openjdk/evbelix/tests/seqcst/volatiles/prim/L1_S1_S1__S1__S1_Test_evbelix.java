/*
 * Measures how often each outcome of L1_S1_S1__S1__S1_Test occurs when its three actors race over
 * many independent state objects. sanityCheck runs every actor once on a single state and then
 * sizes the strides through a timed estimator pass. internalRun allocates the state and result
 * arrays and starts one CounterThread per actor, all sharing the arrays and the current
 * WorkerSync. Each worker moves through the strides in step with the others, then runs the arbiter
 * and records outcomes for its third of the states, clears them and takes part in installing the
 * next WorkerSync. When a round's WorkerSync carries stopping, each worker records its third
 * without clearing and returns its own counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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
 * Drives three workers, one per actor method, over a shared array of test states, each state
 * paired with its own result object.
 */
public final class L1_S1_S1__S1__S1_Test_evbelix extends org.openjdk.evbelix.infra.runners.Runner<II_Result> {
    /**
     * Volatile because a worker swaps in a fresh WorkerSync between rounds, and every worker must
     * pick up the replacement.
     */
    volatile WorkerSync workerSync;

    public L1_S1_S1__S1__S1_Test_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The one-shot API check runs first, so an actor that throws fails the run before any resource
     * sizing is done.
     */
    @Override
    public void sanityCheck(Counter<II_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Calls actor1 once on the shared state; t is passed null by the sanity check, and only s and
     * r are read.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1_S1__S1__S1_Test t;
        L1_S1_S1__S1__S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1_S1__S1__S1_Test t, L1_S1_S1__S1__S1_Test s, II_Result r) {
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
     * actor2 takes no result, so r is kept only for purge to clear.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1_S1__S1__S1_Test t;
        L1_S1_S1__S1__S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1_S1__S1__S1_Test t, L1_S1_S1__S1__S1_Test s, II_Result r) {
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

    /**
     * Same shape as the actor2 check thread, calling actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1_S1__S1__S1_Test t;
        L1_S1_S1__S1__S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1_S1__S1__S1_Test t, L1_S1_S1__S1__S1_Test s, II_Result r) {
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
     * Runs each actor once on a single shared state. The threads are joined in order, so when
     * several actors throw, the lowest-numbered one's throwable is the one rethrown.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> cnt) throws Throwable {
        // One state and one result object are shared by all three threads, just as each index of
        // the arrays is in the real run.
        L1_S1_S1__S1__S1_Test s = new L1_S1_S1__S1__S1_Test();
        II_Result r = new II_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        // All three start before any join, so the actors may overlap just as they do in the real
        // run.
        t1.start();
        t2.start();
        t3.start();
        t1.join();
        // Throwing here skips the later joins, so t2 and t3 may still be running and are never
        // purged.
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        // The arbiter reads only after all three joins, so it sees every actor's final writes.
        s.arbiter(r);
        // The sanity outcome lands in the same counter that the estimator pass records into later.
        cnt.record(r, 1);
    }

    /**
     * Reports the bytes allocated while this thread runs actor1 over all size states.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        /**
         * The three resource threads receive the same ss and rs arrays and the same size, so each
         * array index sees all three actors.
         */
        L1_S1_S1__S1__S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1_S1__S1__S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The readings bracket only the actor loop; runWith builds the arrays before this
            // thread starts.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        /**
         * Walks the states in index order with no checkpoints, unlike the stride loops of the real
         * run.
         */
        private void evbelix_check_actor1(L1_S1_S1__S1__S1_Test[] ss, II_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // Each state has its own result, so actor1's writes for index c land only in
                // rs[c].
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }


    /**
     * Mirrors the actor1 resource thread but calls actor2, which takes no result; rs is held only
     * for purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1_S1__S1__S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1_S1__S1__S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(L1_S1_S1__S1__S1_Test[] ss, II_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }


    /**
     * Same as the other resource threads, calling actor3; all three are started before any is
     * joined.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1_S1__S1__S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1_S1__S1__S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor3(L1_S1_S1__S1__S1_Test[] ss, II_Result[] rs, int size) {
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


    /**
     * Measures one full pass over size fresh states. runWith adds bytes to resources[0] and
     * nanoseconds to resources[1] rather than overwriting them, so repeated calls accumulate.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        /**
         * Every outcome of the estimation pass is recorded here, so these trials count alongside
         * the sanity trial.
         */
        final Counter<II_Result> cnt;

        public TestResourceEstimator(Counter<II_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int size, long[] resources) {
            // Clock read first, so resources[1] gets the time from here through the record pass.
            long startAll = System.nanoTime();
            long start = AllocProfileSupport.getAllocatedBytes();
            // A fresh state and result for each index, so nothing carries over between runWith
            // calls; size 1000 means 1000 states and 1000 results.
            L1_S1_S1__S1__S1_Test[] ss = new L1_S1_S1__S1__S1_Test[size];
            II_Result[] rs = new II_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S1_S1__S1__S1_Test s = new L1_S1_S1__S1__S1_Test();
                II_Result r = new II_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            // The resource threads run their whole loops concurrently over the same states, with
            // no checkpoints between them.
            t1.start();
            t2.start();
            t3.start();
            // If the join is interrupted, this thread's allocation is not added and its references
            // are not purged.
            try {
                t1.join();
                // Each worker's own allocation is added as soon as its join succeeds.
                resources[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                t2.join();
                resources[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                t3.join();
                resources[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // pass
            }
            // Arbiters run only after every join has finished or been interrupted.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                cnt.record(rs[c], 1);
            }
            long end = System.nanoTime();
            long finish = AllocProfileSupport.getAllocatedBytes();
            // Covers everything allocated since start, including the arrays and the states built
            // before the threads started.
            resources[0] += finish - start;
            resources[1] += end - startAll;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<II_Result> cnt) throws Throwable {
        // adjustStrideCount receives the estimator; each runWith call it makes runs one full pass
        // and adds to the array it passes in.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Builds strideSize * strideCount states and starts the three workers. It lets them run for
     * config.time milliseconds, then raises the stop flag and returns the still-running threads.
     */
    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // One state per trial across all strides; strideSize 50 and strideCount 20 give 1000
        // states, reused every round.
        int actors = config.strideSize * config.strideCount;
        L1_S1_S1__S1__S1_Test[] ss = new L1_S1_S1__S1__S1_Test[actors];
        II_Result[] rs = new II_Result[actors];
        // Each index pairs a state with its own result, and the workers reach a result only
        // through its state's index.
        for (int c = 0; c < actors; c++) {
            ss[c] = new L1_S1_S1__S1__S1_Test();
            rs[c] = new II_Result();
        }
        // Three parties, one per worker thread started below.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // The first WorkerSync is created with stopping false. So even with a config.time of zero
        // or less, every worker runs at least one full round before the final one.
        control.stopping = false;
        // A failed bind is ignored, and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // pass
            }
        }
        // List position matches the worker's affinity entry and slice number: 0 for actor1, 1 for
        // actor2, 2 for actor3.
        ArrayList<CounterThread<II_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread<II_Result> t : threads) {
            t.start();
        }
        // An interrupted sleep just ends the run early.
        if (config.time > 0) {
            try {
                // The sleep is the only pacing, so the workers count as many rounds as fit into
                // config.time.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers see this only through the next WorkerSync built after tryStartUpdate, so the
        // round in progress always completes.
        control.stopping = true;
        // Returned while still running; each worker returns its counter from internalRun only
        // after finishing the stopping round.
        return threads;
    }

    /**
     * Records results for worker c's third of the states without resetting them; this is used
     * after the last round. With actors = 10, c = 0 takes 0..2, c = 1 takes 3..5, and c = 2 takes
     * 6..9.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter, L1_S1_S1__S1__S1_Test[] ss, II_Result[] rs, L1_S1_S1__S1__S1_Test s, int actors, int c) {
        // Integer division makes the three slices adjacent, and the last end equals actors. So
        // every index is recorded exactly once, even when actors is not a multiple of 3.
        int start = c * actors / 3;
        // With actors = 7 the slices are [0,2), [2,4) and [4,7), so the last worker takes the
        // remainder.
        int end = (c + 1) * actors / 3;
        for (int i = start; i < end; i++) {
            II_Result r = rs[i];
            L1_S1_S1__S1__S1_Test t = ss[i];
            t.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same slicing, but each state and result is cleared after recording, so the next round starts
     * from zero.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, L1_S1_S1__S1__S1_Test[] ss, II_Result[] rs, L1_S1_S1__S1__S1_Test s, int actors, int c) {
        int start = c * actors / 3;
        // The bounds match evbelix_ni_consume_final exactly, so each worker reinitialises the same
        // states it records.
        int end = (c + 1) * actors / 3;
        for (int i = start; i < end; i++) {
            II_Result r = rs[i];
            L1_S1_S1__S1__S1_Test t = ss[i];
            // The arbiter must run before x1 is cleared, and recording must happen before r1 and
            // r2 are cleared, or zeros would be counted.
            t.arbiter(r);
            t.x1 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }


    /**
     * An inner class, so it reads config, workerSync and control from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        /**
         * Shared with the other two workers; during strides this worker touches them only through
         * actor1, and during consumption only its own slice.
         */
        L1_S1_S1__S1__S1_Test[] ss;
        II_Result[] rs;
        L1_S1_S1__S1__S1_Test test;

        public EvbelixThread_actor1(L1_S1_S1__S1__S1_Test[] ss, II_Result[] rs, L1_S1_S1__S1__S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs every stride and waits at a checkpoint after each one, so the three
         * workers move through the strides together. It then consumes this worker's slice and
         * settles the WorkerSync for the next round.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            // Recomputed from config here, equal to the array length built in internalRun.
            int actors = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            // Private to this worker and returned at the end, so its records need no coordination
            // with the other workers.
            Counter<II_Result> counter = new Counter<II_Result>();
            // Bound once, before the first round, and never rebound.
            if (config.localAffinity) {
                // Entries 0, 1 and 2 of the affinity map belong to actor1, actor2 and actor3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // Read once per round, so all checkpoints of the round use one WorkerSync even
                // after another worker installs the next one.
                WorkerSync sync = workerSync;
                // Restarts at 0 each round; with strideCount 4 the targets are 3, 6, 9 and 12.
                int checkpoint = 0;
                // c steps through the stride starts 0, stride, 2 * stride, ...; with stride 100
                // and actors 1000 the last start is 900.
                for (int c = 0; c < actors; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The target rises by 3 per stride, matching the worker count given to
                    // WorkerSync.
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                // States are consumed only after the last checkpoint of the round.
                if (sync.stopping) {
                    L1_S1_S1__S1__S1_Test_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, actors, 0);
                    break;
                } else {
                    L1_S1_S1__S1__S1_Test_evbelix.evbelix_consume_reinit(counter, ss, rs, test, actors, 0);
                }
                // Only the worker that wins tryStartUpdate builds the next WorkerSync. It copies
                // control.stopping, and that copy is how the stop request reaches the workers.
                if (sync.tryStartUpdate()) {
                    // The new WorkerSync takes whatever control.stopping holds at this moment, so
                    // a stop raised before this point makes the next round the last.
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, winner or not, before reading workerSync again at
                // the top of the loop.
                sync.postUpdate();
            }
            // Holds only slice 0's outcomes, one record per state per round.
            return counter;
        }

        /**
         * Calls actor1 on states start to end - 1. end never exceeds actors, because actors is a
         * whole number of strides.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S1_S1__S1__S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_S1_S1__S1__S1_Test s = ss[c];
                II_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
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
     * Non-static like the actor1 worker, so it shares workerSync, config and control with the
     * other two.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        L1_S1_S1__S1__S1_Test[] ss;
        II_Result[] rs;
        L1_S1_S1__S1__S1_Test test;

        public EvbelixThread_actor2(L1_S1_S1__S1__S1_Test[] ss, II_Result[] rs, L1_S1_S1__S1__S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1, using affinity entry 1 and result slice 1.
         */
        private Counter<II_Result> evbelix_iteration_actor2() {
            // Same stride arithmetic as actor1's worker, so both cover indices 0 to actors - 1 in
            // the same stride order.
            int actors = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<II_Result> counter = new Counter<II_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                // Read at the top of every round, after this worker's postUpdate call for the
                // previous round.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < actors; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    // Same step of 3 as the other workers, so all three wait for identical
                    // targets.
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Read from the round's sync rather than from control, so the three workers
                // sharing that sync decide alike.
                if (sync.stopping) {
                    // Slice 1: for actors = 1000 it covers indices 333 to 665.
                    L1_S1_S1__S1__S1_Test_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, actors, 1);
                    break;
                } else {
                    L1_S1_S1__S1__S1_Test_evbelix.evbelix_consume_reinit(counter, ss, rs, test, actors, 1);
                }
                // Any of the three workers can win; the other two skip the construction.
                if (sync.tryStartUpdate()) {
                    // Built with three parties again, since the worker count never changes between
                    // rounds.
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Holds slice 1's outcomes from every round.
            return counter;
        }

        /**
         * actor2 takes no result object, so only the state array is indexed.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S1_S1__S1__S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_S1_S1__S1__S1_Test s = ss[c];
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
     * The third worker; its consumption slice gets any remainder when actors is not a multiple of
     * 3.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        L1_S1_S1__S1__S1_Test[] ss;
        II_Result[] rs;
        L1_S1_S1__S1__S1_Test test;

        public EvbelixThread_actor3(L1_S1_S1__S1__S1_Test[] ss, II_Result[] rs, L1_S1_S1__S1__S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as actor1, using affinity entry 2 and result slice 2.
         */
        private Counter<II_Result> evbelix_iteration_actor3() {
            int actors = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<II_Result> counter = new Counter<II_Result>();
            if (config.localAffinity) {
                // Entry 2, so localAffinityMap needs at least three entries when localAffinity is
                // on.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < actors; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // Slice 2 ends at actors itself: for actors = 1000 it covers 666 to 999, one
                    // more index than the other slices.
                    L1_S1_S1__S1__S1_Test_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, actors, 2);
                    break;
                } else {
                    L1_S1_S1__S1__S1_Test_evbelix.evbelix_consume_reinit(counter, ss, rs, test, actors, 2);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Holds slice 2's outcomes from every round, including the final one.
            return counter;
        }

        /**
         * actor3 also takes no result, so only ss is indexed.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S1_S1__S1__S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_S1_S1__S1__S1_Test s = ss[c];
                s.actor3();
            }
        }

        /**
         * Clears the references so the arrays can be collected while the thread object is still
         * reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
