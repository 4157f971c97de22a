/*
 * Runs a four-thread concurrency stress test over arrays of test objects paired with IIII_Result
 * records, and tallies each distinct result in a Counter. sanityCheck first runs every actor once
 * on a single shared instance, then hands a resource estimator to config so it can time a trial
 * batch, measure its allocation and adjust the stride count. internalRun allocates
 * strideSize*strideCount state pairs, starts four CounterThreads that walk every stride and meet
 * at WorkerSync checkpoints, sleeps for config.time and then raises control.stopping. Between
 * rounds a fresh WorkerSync carrying the current stopping flag is published; once a thread's sync
 * reports stopping, it judges and records its quarter of the states and returns its counter.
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

/**
 * Runner for the four-actor test, parameterised by IIII_Result so every counter, estimator and
 * thread in this class tallies the same result type.
 */
public final class S1_L2__S2__S2__S2_L1_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Barrier for the current round, replaced between rounds by an actor whose tryStartUpdate
     * returns true; volatile so the other actors read the new instance at the top of their next
     * round.
     */
    volatile WorkerSync workerSync;

    public S1_L2__S2__S2__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Thread that calls actor1 once on the shared instance s, writing into the shared result r;
     * purge drops the references after the join so the objects can be collected.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
         S1_L2__S2__S2__S2_L1_Test t;
         S1_L2__S2__S2__S2_L1_Test s;
         IIII_Result r;

        public EvbelixThread_APICheck_actor1( S1_L2__S2__S2__S2_L1_Test t,  S1_L2__S2__S2__S2_L1_Test s,  IIII_Result r) {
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
     * Thread that calls actor2 once on the shared instance; actor2 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
         S1_L2__S2__S2__S2_L1_Test t;
         S1_L2__S2__S2__S2_L1_Test s;
         IIII_Result r;

        public EvbelixThread_APICheck_actor2( S1_L2__S2__S2__S2_L1_Test t,  S1_L2__S2__S2__S2_L1_Test s,  IIII_Result r) {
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
     * Thread that calls actor3 once on the shared instance; like actor2 it takes no result
     * argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
         S1_L2__S2__S2__S2_L1_Test t;
         S1_L2__S2__S2__S2_L1_Test s;
         IIII_Result r;

        public EvbelixThread_APICheck_actor3( S1_L2__S2__S2__S2_L1_Test t,  S1_L2__S2__S2__S2_L1_Test s,  IIII_Result r) {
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
     * Thread that calls actor4 once on the shared instance, writing into the same result record as
     * actor1.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
         S1_L2__S2__S2__S2_L1_Test t;
         S1_L2__S2__S2__S2_L1_Test s;
         IIII_Result r;

        public EvbelixThread_APICheck_actor4( S1_L2__S2__S2__S2_L1_Test t,  S1_L2__S2__S2__S2_L1_Test s,  IIII_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * All four threads share one test instance and one result, so the four actor methods really
     * run concurrently against the same state; joins happen in actor order, and the single judged
     * result is recorded with weight 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
         S1_L2__S2__S2__S2_L1_Test t = new  S1_L2__S2__S2__S2_L1_Test();
         IIII_Result r = new  IIII_Result();

        // Each thread gets the same t and r, so the arbiter later sees the combined effect of all
        // four actors.
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, t, r);

        // All threads are started before any is joined, otherwise the actors would run one after
        // another instead of overlapping.
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();

        actor1.join();
        // Rethrowing here stops the check before the later actors are purged and before the
        // arbiter runs, so a failure in actor1 leaves actors 2 to 4 joined only up to that point.
        if (actor1.throwable() != null) throw actor1.throwable();
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) throw actor2.throwable();
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) throw actor3.throwable();
        actor3.purge();
        actor4.join();
        if (actor4.throwable() != null) throw actor4.throwable();
        actor4.purge();

        // The arbiter runs only after every join, and join gives it visibility of all writes the
        // actor threads made.
        t.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * LongThread whose result is the change in AllocProfileSupport's byte count across size calls
     * of actor1, one per state index.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
         S1_L2__S2__S2__S2_L1_Test[] ss;
         IIII_Result[] rs;
         int size;

        public EvbelixThread_ResourceCheck_actor1( S1_L2__S2__S2__S2_L1_Test[] ss,  IIII_Result[] rs,  int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
             // Baseline taken just before the loop, so only the actor calls fall inside the
             // measured window; for example readings of 1000 then 1640 return 640.
             long b = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
             long a = AllocProfileSupport.getAllocatedBytes();
             return a - b;
        }

        /**
         * Walks indices 0 to size-1, pairing ss[c] with rs[c]; the arrays must have at least size
         * entries.
         */
        private void evbelix_check_actor1( S1_L2__S2__S2__S2_L1_Test[] ss,  IIII_Result[] rs,  int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        /**
         * Clears the array references once the result has been read; size is a primitive and needs
         * no clearing.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 thread but for actor2, which writes no result, so rs is
     * carried only to match the other threads' constructors.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
         S1_L2__S2__S2__S2_L1_Test[] ss;
         IIII_Result[] rs;
         int size;

        public EvbelixThread_ResourceCheck_actor2( S1_L2__S2__S2__S2_L1_Test[] ss,  IIII_Result[] rs,  int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
             // Same before-and-after byte reading as the other resource threads; the difference is
             // returned as this thread's result.
             long b = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
             long a = AllocProfileSupport.getAllocatedBytes();
             return a - b;
        }

        private void evbelix_check_actor2( S1_L2__S2__S2__S2_L1_Test[] ss,  IIII_Result[] rs,  int size) {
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
     * Same measurement as the actor2 thread, driving actor3 over every index of the shared arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
         S1_L2__S2__S2__S2_L1_Test[] ss;
         IIII_Result[] rs;
         int size;

        public EvbelixThread_ResourceCheck_actor3( S1_L2__S2__S2__S2_L1_Test[] ss,  IIII_Result[] rs,  int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
             long b = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
             long a = AllocProfileSupport.getAllocatedBytes();
             return a - b;
        }

        private void evbelix_check_actor3( S1_L2__S2__S2__S2_L1_Test[] ss,  IIII_Result[] rs,  int size) {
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
     * Same measurement as the actor1 thread, driving actor4 with the matching result record at
     * each index.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
         S1_L2__S2__S2__S2_L1_Test[] ss;
         IIII_Result[] rs;
         int size;

        public EvbelixThread_ResourceCheck_actor4( S1_L2__S2__S2__S2_L1_Test[] ss,  IIII_Result[] rs,  int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
             long b = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
             long a = AllocProfileSupport.getAllocatedBytes();
             return a - b;
        }

        private void evbelix_check_actor4( S1_L2__S2__S2__S2_L1_Test[] ss,  IIII_Result[] rs,  int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator used by config.adjustStrideCount: runWith runs one batch of size states through
     * all four actors and adds the cost into resourcePtr, with index 0 collecting allocated bytes
     * and index 1 elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        /**
         * Tally that receives every judged trial result, so trial outcomes land in the same
         * counter as the API check.
         */
        final org.openjdk.evbelix.util.Counter<IIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Values are added with += rather than stored, so the caller can sum several runs into one
         * array; resourcePtr must have at least two slots.
         */
        @Override
        public void runWith(int size, long[] resourcePtr) {
             // Both baselines are taken before the arrays are built, so setup time and setup
             // allocation count toward this run's cost.
             long t0 = System.nanoTime();
             long b0 = AllocProfileSupport.getAllocatedBytes();

             // Each index gets a fresh test object and result; all four threads receive the same
             // two arrays and each visits every index once.
             S1_L2__S2__S2__S2_L1_Test[] ss = new  S1_L2__S2__S2__S2_L1_Test[size];
             IIII_Result[] rs = new  IIII_Result[size];
            for (int c = 0; c < size; c++) {
                S1_L2__S2__S2__S2_L1_Test s = new  S1_L2__S2__S2__S2_L1_Test();
                 IIII_Result r = new  IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            // Each thread is given the full size, so with size 100 every actor makes 100 calls,
            // one per state.
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();

            // An interrupted join skips adding that actor's bytes and its purge but still goes on
            // to the next actor, so one interruption does not lose the other results.
            try {
                actor1.join();
                resourcePtr[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                // Skip
            }
            try {
                actor2.join();
                resourcePtr[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                // Skip
            }
            try {
                actor3.join();
                resourcePtr[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                // Skip
            }
            try {
                actor4.join();
                resourcePtr[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
                // Skip
            }

            // Arbiters run only after all joins, so each sees the final writes of all four actors
            // for its index.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Every trial result is recorded once with weight 1, so a run of size 100 adds 100 to
            // the tally.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }

             long t1 = System.nanoTime();
             long b1 = AllocProfileSupport.getAllocatedBytes();

            // Adds the byte delta measured around this whole method on top of the actor deltas
            // already summed into index 0.
            resourcePtr[0] += (b1 - b0);
            // Wall time from before the arrays were built to after the last result was recorded.
            resourcePtr[1] += (t1 - t0);
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        // adjustStrideCount decides how often and with what sizes runWith is called; this method
        // only supplies the estimator and its counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the started threads without joining them, so the caller must join each one and
     * collect its counter; the threads may still be running when this returns.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
         int c;

        // init state
         int totalStateCount = config.strideSize * config.strideCount;
         // All state pairs are created before any thread starts; for example strideSize 10 and
         // strideCount 4 give 40 pairs, split into four strides of 10.
         S1_L2__S2__S2__S2_L1_Test[] ss = new  S1_L2__S2__S2__S2_L1_Test[totalStateCount];
         IIII_Result[] rs = new  IIII_Result[totalStateCount];

        for (c = 0; c < totalStateCount; c++) {
            ss[c] = new  S1_L2__S2__S2__S2_L1_Test();
            rs[c] = new  IIII_Result();
        }

        // update shared state
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start so the first rounds run normally; the first WorkerSync
        // was also built with stopping false.
        control.stopping = false;

        // Binding failures are ignored, so the run continues unbound rather than failing.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Bail out on any errors
            }
        }

         // Each thread class hard-codes its own index 0 to 3, which picks its affinity slot and
         // its quarter of the states at consume time.
         ArrayList<CounterThread<IIII_Result>> actors = new ArrayList<>(4);

        actors.add(new EvbelixThread_actor1(ss, rs, null));
        actors.add(new EvbelixThread_actor2(ss, rs, null));
        actors.add(new EvbelixThread_actor3(ss, rs, null));
        actors.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> ct : actors) {
            ct.start();
        }

        // With time zero or negative no sleep happens, but every thread still completes at least
        // one full round, because the first WorkerSync was created with stopping false; the last
        // round is the one whose sync was created after stopping turned true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Threads never read this flag directly; it reaches them only through the next WorkerSync
        // created after a successful tryStartUpdate.
        control.stopping = true;

        return actors;
    }

    /**
     * Final consume for thread c: judges and records indices from c*n/4 up to (c+1)*n/4, without
     * resetting state since the run is ending; with n = 10 the ranges are 0-2, 2-5, 5-7 and 7-10,
     * so the quarters cover every index exactly once even when n is not divisible by 4.
     */
    public static void evbelix_ni_consume_final( Counter<IIII_Result> counter,  S1_L2__S2__S2__S2_L1_Test[] ss,  IIII_Result[] rs,  S1_L2__S2__S2__S2_L1_Test s,  int totalStateCount,  int c) {
         int lowerIndex = (c + 0) * totalStateCount / 4;
         int upperIndex = (c + 1) * totalStateCount / 4;

        // Each index is judged exactly once by exactly one thread, because the four ranges do not
        // overlap.
        for (int index = lowerIndex; index < upperIndex; index++) {
             IIII_Result r = rs[index];
            s = ss[index];
            s.arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Per-round consume for thread c over the same quarter as the final consume: judge, record,
     * then zero the state so the next round starts from fresh values in the reused objects.
     */
    public static void evbelix_consume_reinit( Counter<IIII_Result> counter,  S1_L2__S2__S2__S2_L1_Test[] ss,  IIII_Result[] rs,  S1_L2__S2__S2__S2_L1_Test s,  int totalStateCount,  int c) {
         int lowerIndex = (c + 0) * totalStateCount / 4;
         int upperIndex = (c + 1) * totalStateCount / 4;

        for (int index = lowerIndex; index < upperIndex; index++) {
             IIII_Result r = rs[index];
            s = ss[index];
            // The arbiter must run before the fields are zeroed, or it would judge the reset
            // values instead of this round's outcome.
            s.arbiter(r);
            // Only x1 and x2 of the test object are reset; every other field keeps its value into
            // the next round.
            s.x1 = 0;
            s.x2 = 0;
            // Recording happens before r1 to r4 are cleared, so the counter sees this round's
            // values.
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Inner, non-static class so it can read the runner's config, control and workerSync; it
     * drives actor1 over every stride and returns its own counter.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
         S1_L2__S2__S2__S2_L1_Test[] ss;
         IIII_Result[] rs;
        S1_L2__S2__S2__S2_L1_Test s;

        public EvbelixThread_actor1( S1_L2__S2__S2__S2_L1_Test[] ss,  IIII_Result[] rs, S1_L2__S2__S2__S2_L1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds over all states until a round's sync reports stopping; each round runs
         * every stride, waits at a checkpoint after each, and then consumes and resets this
         * thread's quarter.
         */
        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor1() {
                // prepare constants
                 int totalStateCount = config.strideSize * config.strideCount;
                 int strideSize = config.strideSize;

                 // Counter local to this thread; tallies from the four threads stay separate until
                 // the caller merges them.
                 org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

                if (config.localAffinity) {
                    // Binds this thread to slot 0 of the affinity map; the other actors use slots
                    // 1 to 3.
                    AffinitySupport.bind(config.localAffinityMap[0]);
                }

                while (true) {
                    // acquire local state
                     WorkerSync sync = workerSync;
                    int c = 0;

                    {
                        // The checkpoint target grows by 4, the party count given to WorkerSync,
                        // per stride; with strideCount 3 the waits are on 4, 8 and 12.
                        for (int base = 0; base < totalStateCount; base += strideSize) {
                            evbelix_stride_actor1(base, base + strideSize);
                            c += 4;
                            sync.awaitCheckpoint(c);
                        }
                    }

                    // sync.stopping was fixed when this sync was created, so the final consume
                    // happens only after a full round run under a sync made once control.stopping
                    // was true.
                    if (sync.stopping) {
                        evbelix_ni_consume_final(counter, ss, rs, null, totalStateCount, 0);
                        break;
                    }


                    // consume local results
                    {
                        // Consumes only quarter 0; the other three threads consume quarters 1 to
                        // 3, so together they cover the whole array.
                        evbelix_consume_reinit(counter, ss, rs, null, totalStateCount, 0);
                    }

                    // tick and fetch the new sync
                    if (sync.tryStartUpdate()) {
                        // The new sync captures control.stopping at this moment; if it is true,
                        // the round run under it becomes the final one.
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Called whether or not this thread created the new sync, so every actor
                    // passes through the update step each round.
                    sync.postUpdate();
                }

            return counter;
        }

        /**
         * Runs actor1 on every index in [strideBase, strideTarget), writing into the result at the
         * same index.
         */
        private void evbelix_stride_actor1(int strideBase, int strideTarget) {
             S1_L2__S2__S2__S2_L1_Test[] ss = this.ss;
             IIII_Result[] rs = this.rs;
            for (int index = strideBase; index < strideTarget; index++) {
                 S1_L2__S2__S2__S2_L1_Test s = ss[index];
                 IIII_Result r = rs[index];
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the array references once the thread is done so the state can be collected.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }


    /**
     * Inner thread that drives actor2 over every stride and consumes quarter 1 of the states each
     * round.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
         S1_L2__S2__S2__S2_L1_Test[] ss;
         IIII_Result[] rs;
        S1_L2__S2__S2__S2_L1_Test s;

        public EvbelixThread_actor2( S1_L2__S2__S2__S2_L1_Test[] ss,  IIII_Result[] rs, S1_L2__S2__S2__S2_L1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round loop as the actor1 thread, differing only in the actor called, the affinity
         * slot and the consumed quarter.
         */
        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor2() {
                // prepare constants
                 int totalStateCount = config.strideSize * config.strideCount;
                 int strideSize = config.strideSize;

                 org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

                if (config.localAffinity) {
                    // Affinity slot 1 for this actor.
                    AffinitySupport.bind(config.localAffinityMap[1]);
                }

                while (true) {
                    // acquire local state
                     WorkerSync sync = workerSync;
                    int c = 0;

                    {
                        for (int base = 0; base < totalStateCount; base += strideSize) {
                            // Runs one stride, then waits on the next checkpoint before touching
                            // the following stride.
                            evbelix_stride_actor2(base, base + strideSize);
                            c += 4;
                            sync.awaitCheckpoint(c);
                        }
                    }

                    if (sync.stopping) {
                        // Final consume of quarter 1, ending this thread's loop.
                        evbelix_ni_consume_final(counter, ss, rs, null, totalStateCount, 1);
                        break;
                    }


                    // consume local results
                    {
                        evbelix_consume_reinit(counter, ss, rs, null, totalStateCount, 1);
                    }

                    // tick and fetch the new sync
                    if (sync.tryStartUpdate()) {
                        // Same replacement as in the other actors; a sync published here is picked
                        // up by the others at their next round.
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }

            return counter;
        }

        /**
         * Calls actor2, which takes no result, on each object in the stride.
         */
        private void evbelix_stride_actor2(int strideBase, int strideTarget) {
             S1_L2__S2__S2__S2_L1_Test[] ss = this.ss;
             IIII_Result[] rs = this.rs;
            for (int index = strideBase; index < strideTarget; index++) {
                ss[index].actor2();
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
     * Inner thread that drives actor3 over every stride and consumes quarter 2 of the states each
     * round.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
         S1_L2__S2__S2__S2_L1_Test[] ss;
         IIII_Result[] rs;
        S1_L2__S2__S2__S2_L1_Test s;

        public EvbelixThread_actor3( S1_L2__S2__S2__S2_L1_Test[] ss,  IIII_Result[] rs, S1_L2__S2__S2__S2_L1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round loop as the other actors, with affinity slot 2 and quarter 2.
         */
        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor3() {
                // prepare constants
                 int totalStateCount = config.strideSize * config.strideCount;
                 int strideSize = config.strideSize;

                 org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[2]);
                }

                while (true) {
                    // acquire local state
                     WorkerSync sync = workerSync;
                    int c = 0;

                    {
                        for (int base = 0; base < totalStateCount; base += strideSize) {
                            // Checkpoint waits pace this thread with the other three, so no actor
                            // runs more than one stride ahead.
                            evbelix_stride_actor3(base, base + strideSize);
                            c += 4;
                            sync.awaitCheckpoint(c);
                        }
                    }

                    if (sync.stopping) {
                        // Final consume of quarter 2 after the stopping round.
                        evbelix_ni_consume_final(counter, ss, rs, null, totalStateCount, 2);
                        break;
                    }


                    // consume local results
                    {
                        evbelix_consume_reinit(counter, ss, rs, null, totalStateCount, 2);
                    }

                    // tick and fetch the new sync
                    if (sync.tryStartUpdate()) {
                        // Snapshot of control.stopping taken at replacement time, not at round
                        // start.
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }

            return counter;
        }

        /**
         * Calls actor3, which takes no result, on each object in the stride.
         */
        private void evbelix_stride_actor3(int strideBase, int strideTarget) {
             S1_L2__S2__S2__S2_L1_Test[] ss = this.ss;
             IIII_Result[] rs = this.rs;
            for (int index = strideBase; index < strideTarget; index++) {
                ss[index].actor3();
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
     * Inner thread that drives actor4 over every stride and consumes quarter 3, the last quarter,
     * each round.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
         S1_L2__S2__S2__S2_L1_Test[] ss;
         IIII_Result[] rs;
        S1_L2__S2__S2__S2_L1_Test s;

        public EvbelixThread_actor4( S1_L2__S2__S2__S2_L1_Test[] ss,  IIII_Result[] rs, S1_L2__S2__S2__S2_L1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round loop as the other actors, with affinity slot 3 and quarter 3.
         */
        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor4() {
                // prepare constants
                 int totalStateCount = config.strideSize * config.strideCount;
                 int strideSize = config.strideSize;

                 org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[3]);
                }

                while (true) {
                    // acquire local state
                     WorkerSync sync = workerSync;
                    int c = 0;

                    {
                        for (int base = 0; base < totalStateCount; base += strideSize) {
                            // Stride bounds are base and base+strideSize, so totalStateCount must
                            // be a multiple of strideSize, which holds since it is
                            // strideSize*strideCount.
                            evbelix_stride_actor4(base, base + strideSize);
                            c += 4;
                            sync.awaitCheckpoint(c);
                        }
                    }

                    if (sync.stopping) {
                        // Final consume of quarter 3, which runs up to totalStateCount itself.
                        evbelix_ni_consume_final(counter, ss, rs, null, totalStateCount, 3);
                        break;
                    }


                    // consume local results
                    {
                        evbelix_consume_reinit(counter, ss, rs, null, totalStateCount, 3);
                    }

                    // tick and fetch the new sync
                    if (sync.tryStartUpdate()) {
                        // Publishes the next round's sync to all four actors through the volatile
                        // field.
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }

            return counter;
        }

        /**
         * Runs actor4 on every index in the stride, writing into the result at the same index that
         * actor1 also writes to.
         */
        private void evbelix_stride_actor4(int strideBase, int strideTarget) {
             S1_L2__S2__S2__S2_L1_Test[] ss = this.ss;
             IIII_Result[] rs = this.rs;
            for (int index = strideBase; index < strideTarget; index++) {
                 S1_L2__S2__S2__S2_L1_Test s = ss[index];
                 IIII_Result r = rs[index];
                int evbelix_trap = r.evbelix_trap;
                s.actor4(r);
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
