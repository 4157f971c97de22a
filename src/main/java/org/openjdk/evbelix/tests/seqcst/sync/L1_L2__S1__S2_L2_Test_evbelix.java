/*
 * Drives L1_L2__S1__S2_L2_Test with three worker threads, one per actor, over a shared array of
 * state objects and a parallel array of IIIII_Result. Before timing, sanityCheck runs each actor
 * once on fresh threads, then hands a TestResourceEstimator to the config. internalRun allocates
 * stride = strideSize * strideCount pairs, starts the workers, sleeps for config.time and raises
 * control.stopping. Each worker walks the array step by step and meets the other two at a
 * WorkerSync checkpoint after every step. It then runs the arbiter on its third of the array,
 * records each result, and zeroes that third before the next round.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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
 * The inner worker classes read the inherited config and control, plus workerSync, through the
 * enclosing runner.
 */
public final class L1_L2__S1__S2_L2_Test_evbelix extends Runner<IIIII_Result> {

    public L1_L2__S1__S2_L2_Test_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        // Runs first, so an actor that throws aborts the check before any resource estimate is
        // taken.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Sanity-check wrapper for one instance. The t field is always null here.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
               L1_L2__S1__S2_L2_Test t;
               L1_L2__S1__S2_L2_Test s;
               IIIII_Result r;

        public EvbelixThread_APICheck_actor1(
                               L1_L2__S1__S2_L2_Test t,
                               L1_L2__S1__S2_L2_Test s,
                               IIIII_Result r) {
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
            // Drops references so the tested objects can be collected once the thread is done.
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * actor2 takes no result object, so r is kept only to match the other wrappers.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
               L1_L2__S1__S2_L2_Test t;
               L1_L2__S1__S2_L2_Test s;
               IIIII_Result r;

        public EvbelixThread_APICheck_actor2(
                               L1_L2__S1__S2_L2_Test t,
                               L1_L2__S1__S2_L2_Test s,
                               IIIII_Result r) {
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
     * Same as the actor1 wrapper, except that it calls actor3 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
               L1_L2__S1__S2_L2_Test t;
               L1_L2__S1__S2_L2_Test s;
               IIIII_Result r;

        public EvbelixThread_APICheck_actor3(
                               L1_L2__S1__S2_L2_Test t,
                               L1_L2__S1__S2_L2_Test s,
                               IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * Runs one instance once on fresh threads, so exceptions from the actors surface before the
     * timed run.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        // One state object and one result, shared by all three threads, so the actors contend
        // exactly as in a single timed trial.
        L1_L2__S1__S2_L2_Test s = new L1_L2__S1__S2_L2_Test();
        IIIII_Result r = new IIIII_Result();
        // t is passed as null; the wrappers call the actor only through s.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t1.join();
        // Threads are joined in order, and the first failure is rethrown. A thread is purged only
        // if it completed normally.
        if (t1.throwable() != null) { throw t1.throwable(); } else { t1.purge(); }
        t2.join();
        if (t2.throwable() != null) { throw t2.throwable(); } else { t2.purge(); }
        t3.join();
        if (t3.throwable() != null) { throw t3.throwable(); } else { t3.purge(); }
        // The arbiter runs only after all actors have been joined, so it sees their final writes.
        s.arbiter(r);
        // The single result is counted once, like any timed trial.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every index on its own thread and returns the difference of two
     * getAllocatedBytes readings taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
               L1_L2__S1__S2_L2_Test[] ss;
               IIIII_Result[] rs;
               int size;


        public EvbelixThread_ResourceCheck_actor1(
                               L1_L2__S1__S2_L2_Test[] ss,
                               IIIII_Result[] rs,
                               int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Measures only the actor loop, not the setup of the arrays.
            long startTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endTime = AllocProfileSupport.getAllocatedBytes();
            return (endTime - startTime);
        }

        private void evbelix_check_actor1(L1_L2__S1__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // Each index pairs ss[c] with rs[c]. The actor2 and actor3 check threads walk the
                // same pairs at the same time, so contention matches the timed run.
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            // size is kept; only the array references are dropped.
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same shape as the actor1 check. actor2 ignores rs, which is held only for the common
     * constructor.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
               L1_L2__S1__S2_L2_Test[] ss;
               IIIII_Result[] rs;
               int size;


        public EvbelixThread_ResourceCheck_actor2(
                               L1_L2__S1__S2_L2_Test[] ss,
                               IIIII_Result[] rs,
                               int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endTime = AllocProfileSupport.getAllocatedBytes();
            return (endTime - startTime);
        }

        private void evbelix_check_actor2(L1_L2__S1__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same shape as the actor1 check, calling actor3 with rs[c].
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
               L1_L2__S1__S2_L2_Test[] ss;
               IIIII_Result[] rs;
               int size;


        public EvbelixThread_ResourceCheck_actor3(
                               L1_L2__S1__S2_L2_Test[] ss,
                               IIIII_Result[] rs,
                               int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endTime = AllocProfileSupport.getAllocatedBytes();
            return (endTime - startTime);
        }

        private void evbelix_check_actor3(L1_L2__S1__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Measures one sized run for the config. It builds size fresh pairs, runs the three actor
     * loops on separate threads, then runs the arbiter on each pair and records each result in the
     * shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds allocated bytes to sink[0] and elapsed nanoseconds to sink[1]. sink[0] gets the
         * per-actor deltas plus the delta over the whole run.
         */
        @Override
        public void runWith(int size, long[] sink) {
            long startTime = System.nanoTime();
            // Both the timer and the allocation reading start before the arrays are built, so
            // setup counts toward sink[0] and sink[1].
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            L1_L2__S1__S2_L2_Test[] ss = new L1_L2__S1__S2_L2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];

            // Gives each index a fresh state and result, so no trial in this run sees values left
            // by another.
            for (int c = 0; c < size; c++) {
                L1_L2__S1__S2_L2_Test s = new L1_L2__S1__S2_L2_Test();
                IIIII_Result r = new IIIII_Result();
                rs[c] = r;
                ss[c] = s;
            }

            // All three threads get the same arrays, so every object sees the three actors
            // concurrently, as in the timed run.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();

            // If the join is interrupted, that thread's allocation count is left out of sink[0].
            try {
                t1.join();
                // result() is read only after join returns, so the thread's final count is visible
                // here. The thread is purged only after that read.
                sink[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                sink[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                sink[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}

            // Arbiters run only after all three actor threads have been joined.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Each result is recorded once, with weight 1, into the counter given to the
            // estimator.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            sink[0] += (endAlloc - startAlloc);
            // sink[1] is wall time from before array setup to after the last record.
            sink[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        // The estimator is handed to the config so it can adjust the stride count.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Replaced between rounds by whichever worker's tryStartUpdate returns true. It is volatile so
     * the other workers see the new instance when they read it at the top of their next round.
     */
    volatile WorkerSync workerSync;

    /**
     * Returns the three started workers; each one's Counter comes back from its own internalRun.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Total number of state objects per round, walked in steps of strideSize. For example,
        // strideSize 2 and strideCount 3 give 6 objects in 3 steps.
        int stride = config.strideSize * config.strideCount;

        // Each index pairs one state object with one result. The same pairs are reused every round
        // after evbelix_consume_reinit zeroes them.
        L1_L2__S1__S2_L2_Test[] ss = new L1_L2__S1__S2_L2_Test[stride];
        IIIII_Result[] rs = new IIIII_Result[stride];
        // Objects are built before any worker starts, so every slot is non-null when the first
        // step reads it.
        for (int i = 0; i < stride; i++) {
            ss[i] = new L1_L2__S1__S2_L2_Test();
            rs[i] = new IIIII_Result();
        }

        // Three workers share this WorkerSync. It starts in the non-stopping state, and stopping
        // is cleared before any worker starts.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            // A failed bind is ignored, and the run continues unbound.
            try  {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }

        // s is passed as null; the workers use only the arrays.
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ss, rs,  null));
        threads.add(new EvbelixThread_actor2(ss, rs,  null));
        threads.add(new EvbelixThread_actor3(ss, rs,  null));

        // Started only after workerSync and control.stopping are set, so each worker's first read
        // of workerSync sees the instance made above.
        for (CounterThread ct : threads) {
            ct.start();
        }

        // With time 0 or less there is no sleep. Workers still complete at least one full round,
        // since they check the stop flag only after a round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // Does not halt workers directly. It takes effect when the next WorkerSync is created.
        control.stopping = true;
        // The threads are not joined here and may still be running rounds when this returns.
        return threads;
    }

    /**
     * The last round only records results and does not reset state, because no round follows it.
     */
    public static void evbelix_ni_consume_final(Counter<org.openjdk.evbelix.infra.results.IIIII_Result> cnt, L1_L2__S1__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2_L2_Test s, int stride, int id) {
        // Splits the stride into three contiguous slices by worker id, so each object is consumed
        // by exactly one thread. For example, stride 10 gives [0,3), [3,6) and [6,10).
        int nextWork = ((id * stride) / 3);
        int nextBegin = (((id + 1) * stride) / 3);
                for (int c = nextWork; c < nextBegin; c++) {
            org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
            // The arbiter fills its result slots before the tuple is counted.
            ss[c].arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Records each result, then zeroes the state fields and result slots so the next round starts
     * from the same values a fresh object has.
     */
    public static void evbelix_consume_reinit(Counter<org.openjdk.evbelix.infra.results.IIIII_Result> cnt, L1_L2__S1__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2_L2_Test s, int stride, int id) {
        // Same slice arithmetic as evbelix_ni_consume_final, so each worker clears exactly the
        // objects it counts.
        int nextWork = ((id * stride) / 3);
        int nextBegin = (((id + 1) * stride) / 3);
                for (int c = nextWork; c < nextBegin; c++) {
            org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S2_L2_Test s1 = ss[c];
            s1.arbiter(r);
            // Resets to 0, the value a fresh object's int fields start with, so the next round's
            // actors start from the same state as the first round's.
            s1.x1 = 0;
            s1.x2 = 0;
            // Recorded before the result slots are cleared below, so the counted tuple is this
            // round's.
            cnt.record(r, 1);
            // Clears all five slots, so a slot left unwritten in the next round reads 0 rather
            // than a stale value.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /*
      ============================= Subtest actor1 ==============
     */

    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        /**
         * ss and rs are the shared arrays from internalRun. s is the null passed there and is
         * never read.
         */
        L1_L2__S1__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S2_L2_Test s;

        
        public EvbelixThread_actor1(L1_L2__S1__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2_L2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops in rounds over the whole stride until a round's WorkerSync reports stopping, then
         * returns this thread's counts.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            // Every worker derives the same stride and step from config, so their checkpoint
            // counts stay in step.
            int stride = config.strideSize * config.strideCount;
            int step = config.strideSize;
            // Each worker keeps its own Counter, filled only from its slice in the consume calls,
            // and returns it when it stops.
            Counter<IIIII_Result> cnt = new Counter<IIIII_Result>();

            if (config.localAffinity) {
                // Each actor binds to its own entry of the affinity map: 0, 1 or 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Reads the volatile field once per round, so every step of this round waits on
                // the same WorkerSync even if another worker publishes a new one.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // With strideSize 2 and strideCount 3, this runs [0,2), [2,4) and [4,6), waiting
                // at checkpoints 3, 6 and 9.
                for (int currentBegin = 0; currentBegin < stride; currentBegin += step) {
                    // stride is strideCount whole steps, so the last step ends exactly at stride.
                    int nextBegin = (currentBegin + step);
                    evbelix_stride_actor1(currentBegin, nextBegin);
                    // Grows by 3 per step, matching the three workers given to WorkerSync. No
                    // worker starts the next slice until all three have finished this one.
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The stop flag is read from this round's WorkerSync snapshot. All three workers
                // therefore leave after the same round, and every slice gets consumed.
                if (sync.stopping) {
                    // id 0 takes the first third of the array, matching this worker's place in the
                    // shared split.
                    evbelix_ni_consume_final(cnt, ss, rs, null, stride, 0);
                    return cnt;
                }

                // Consuming happens after the last checkpoint, so no actor of this round is still
                // touching these objects.
                evbelix_consume_reinit(cnt, ss, rs, null, stride, 0);
                // Only one worker gets to publish the next WorkerSync. It copies control.stopping
                // as it is at that moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                // Called by every worker, whether or not it published the new WorkerSync.
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on each object in [currentBegin, nextBegin) of this step.
         */
        private void evbelix_stride_actor1(int currentBegin, int nextBegin) {
                L1_L2__S1__S2_L2_Test[] ss = this.ss;
                IIIII_Result[] rs = this.rs;
                for (int c = currentBegin; c < nextBegin; c++) {
                    L1_L2__S1__S2_L2_Test s = ss[c];
                    IIIII_Result r = rs[c];
                    // The value is discarded, but reading r.evbelix_trap dereferences r, so a null
                    // slot throws here before actor1 runs.
                    int ignored = r.evbelix_trap;
                    s.actor1(r);
                }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }

    }

    /*
      ============================= Subtest actor2 ==============
     */

    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        /**
         * Same round structure as actor1's worker, with id 1 and affinity entry 1.
         */
        L1_L2__S1__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S2_L2_Test s;

        
        public EvbelixThread_actor2(L1_L2__S1__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2_L2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;
            int step = config.strideSize;
            Counter<IIIII_Result> cnt = new Counter<IIIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int currentBegin = 0; currentBegin < stride; currentBegin += step) {
                    int nextBegin = (currentBegin + step);
                    evbelix_stride_actor2(currentBegin, nextBegin);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, stride, 1);
                    return cnt;
                }

                // Reached only when this round's WorkerSync was not stopping, so the next round
                // starts from zeroed objects.
                evbelix_consume_reinit(cnt, ss, rs, null, stride, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int currentBegin, int nextBegin) {
                L1_L2__S1__S2_L2_Test[] ss = this.ss;
                IIIII_Result[] rs = this.rs;
                for (int c = currentBegin; c < nextBegin; c++) {
                    L1_L2__S1__S2_L2_Test s = ss[c];
                    // actor2 takes no result, so rs is not indexed in this loop and no trap read
                    // is made.
                    s.actor2();
                }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }

    }

    /*
      ============================= Subtest actor3 ==============
     */

    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        /**
         * Same round structure as actor1's worker, with id 2 and affinity entry 2.
         */
        L1_L2__S1__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S2_L2_Test s;

        
        public EvbelixThread_actor3(L1_L2__S1__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2_L2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int stride = config.strideSize * config.strideCount;
            int step = config.strideSize;
            Counter<IIIII_Result> cnt = new Counter<IIIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int currentBegin = 0; currentBegin < stride; currentBegin += step) {
                    int nextBegin = (currentBegin + step);
                    evbelix_stride_actor3(currentBegin, nextBegin);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // id 2 gets the last slice, which takes any remainder. With stride 10 it runs
                    // from (2 * 10) / 3 = 6 up to 10, which is four objects.
                    evbelix_ni_consume_final(cnt, ss, rs, null, stride, 2);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, stride, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int currentBegin, int nextBegin) {
                L1_L2__S1__S2_L2_Test[] ss = this.ss;
                IIIII_Result[] rs = this.rs;
                for (int c = currentBegin; c < nextBegin; c++) {
                    L1_L2__S1__S2_L2_Test s = ss[c];
                    IIIII_Result r = rs[c];
                    // Same discarded read as in actor1's loop, done before actor3 writes into r.
                    int ignored = r.evbelix_trap;
                    s.actor3(r);
                }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }

    }

}
