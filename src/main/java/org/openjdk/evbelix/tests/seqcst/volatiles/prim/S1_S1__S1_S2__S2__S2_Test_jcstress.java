/*
 * Runs a four-actor concurrency test on S1_S1__S1_S2__S2__S2_Test instances and counts the
 * II_Result each instance produces. sanityCheck first runs every actor once on a single instance,
 * then gives a TestResourceEstimator to the config so it can measure allocation and time per
 * batch. internalRun allocates strideSize*strideCount instances, which four CounterThreads share.
 * Each worker calls its actor on every instance, one stride at a time, and meets the others at
 * WorkerSync checkpoints. After each full pass, each worker arbitrates, records and resets its own
 * quarter of the arrays, and may install a fresh WorkerSync for the next pass.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Runner over II_Result results; config and control come from the Runner base, and the worker
 * classes are inner classes so they can reach them and workerSync.
 */
public final class S1_S1__S1_S2__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<II_Result> {

    /**
     * Checkpoint object the four workers share for one pass. It is volatile because a worker whose
     * tryStartUpdate succeeds replaces it, and the other workers read it at the start of their
     * next pass.
     */
    volatile WorkerSync workerSync;

    public S1_S1__S1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {

        // The API check runs first, so an exception from an actor or the arbiter is thrown before
        // the resource estimation starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);

    }

    /**
     * Calls actor1 once on the single sanity-check instance s; after join, the caller reads any
     * throwable this thread kept.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        S1_S1__S1_S2__S2__S2_Test t;
        S1_S1__S1_S2__S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(S1_S1__S1_S2__S2__S2_Test t, S1_S1__S1_S2__S2__S2_Test s, II_Result r) {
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
     * Same as the actor1 check thread, but calls actor2 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        S1_S1__S1_S2__S2__S2_Test t;
        S1_S1__S1_S2__S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(S1_S1__S1_S2__S2__S2_Test t, S1_S1__S1_S2__S2__S2_Test s, II_Result r) {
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
     * Same pattern for actor3 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {

        S1_S1__S1_S2__S2__S2_Test t;
        S1_S1__S1_S2__S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(S1_S1__S1_S2__S2__S2_Test t, S1_S1__S1_S2__S2__S2_Test s, II_Result r) {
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
     * Same pattern for actor4 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {

        S1_S1__S1_S2__S2__S2_Test t;
        S1_S1__S1_S2__S2__S2_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor4(S1_S1__S1_S2__S2__S2_Test t, S1_S1__S1_S2__S2__S2_Test s, II_Result r) {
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
     * Runs all four actors concurrently on one fresh instance, then calls arbiter and records that
     * single outcome with count 1. Threads are joined in actor order, and the first non-null
     * throwable found is rethrown, which stops the remaining joins and the recording.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        S1_S1__S1_S2__S2__S2_Test t = null;
        S1_S1__S1_S2__S2__S2_Test s = new S1_S1__S1_S2__S2__S2_Test();
        II_Result r = new II_Result();

        Thread actor1_thread = new EvbelixThread_APICheck_actor1(t, s, r);
        Thread actor2_thread = new EvbelixThread_APICheck_actor2(t, s, r);
        Thread actor3_thread = new EvbelixThread_APICheck_actor3(t, s, r);
        Thread actor4_thread = new EvbelixThread_APICheck_actor4(t, s, r);

        // All four threads start before any join, so the actors can overlap in time on the same
        // instance.
        actor1_thread.start();
        actor2_thread.start();
        actor3_thread.start();
        actor4_thread.start();

        actor1_thread.join();
        if (((org.openjdk.evbelix.infra.runners.VoidThread) actor1_thread).throwable() != null) throw ((org.openjdk.evbelix.infra.runners.VoidThread) actor1_thread).throwable();
        ((org.openjdk.evbelix.infra.runners.VoidThread) actor1_thread).purge();
        actor2_thread.join();
        if (((org.openjdk.evbelix.infra.runners.VoidThread) actor2_thread).throwable() != null) throw ((org.openjdk.evbelix.infra.runners.VoidThread) actor2_thread).throwable();
        ((org.openjdk.evbelix.infra.runners.VoidThread) actor2_thread).purge();
        actor3_thread.join();
        if (((org.openjdk.evbelix.infra.runners.VoidThread) actor3_thread).throwable() != null) throw ((org.openjdk.evbelix.infra.runners.VoidThread) actor3_thread).throwable();
        ((org.openjdk.evbelix.infra.runners.VoidThread) actor3_thread).purge();
        actor4_thread.join();
        if (((org.openjdk.evbelix.infra.runners.VoidThread) actor4_thread).throwable() != null) throw ((org.openjdk.evbelix.infra.runners.VoidThread) actor4_thread).throwable();
        ((org.openjdk.evbelix.infra.runners.VoidThread) actor4_thread).purge();

        // arbiter runs only after every join has returned, so join's happens-before edge makes all
        // four actors' writes visible to it.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource-check worker: calls actor1 on the first size instances and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

        S1_S1__S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocatedBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBefore;
        }

        private void evbelix_check_actor1(S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1_S1__S1_S2__S2__S2_Test s = ss[i];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource worker, but calls actor2 on every instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

        S1_S1__S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocatedBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBefore;
        }

        private void evbelix_check_actor2(S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1_S1__S1_S2__S2__S2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource worker, but calls actor3 on every instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {

        S1_S1__S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocatedBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBefore;
        }

        private void evbelix_check_actor3(S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1_S1__S1_S2__S2__S2_Test s = ss[i];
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
     * Same as the actor1 resource worker, but calls actor4 on every instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {

        S1_S1__S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocatedBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBefore;
        }

        private void evbelix_check_actor4(S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1_S1__S1_S2__S2__S2_Test s = ss[i];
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
     * Cost probe used by config.adjustStrideCount. Each runWith builds size fresh instances and
     * runs one full round: all four actors, then arbiter, then record. It adds bytes to
     * accumulators[0] and elapsed nanoseconds to accumulators[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] accumulators) {
            // Both baselines are taken before the arrays are built, so allocating the instances
            // and results counts toward this batch's cost.
            long timeBefore = System.nanoTime();
            long allocatedBefore = AllocProfileSupport.getAllocatedBytes();

            S1_S1__S1_S2__S2__S2_Test[] ss = new S1_S1__S1_S2__S2__S2_Test[size];
            II_Result[] rs = new II_Result[size];
            for (int i = 0; i < size; i++) {
                S1_S1__S1_S2__S2__S2_Test s = new S1_S1__S1_S2__S2__S2_Test();
                II_Result r = new II_Result();
                ss[i] = s;
                rs[i] = r;
            }

            Thread actor1_thread = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            Thread actor2_thread = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            Thread actor3_thread = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            Thread actor4_thread = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            actor1_thread.start();
            actor2_thread.start();
            actor3_thread.start();
            actor4_thread.start();

            // An interrupted join is swallowed. That actor's byte count is then not added, and the
            // remaining joins still run.
            try {
                actor1_thread.join();
                // Each thread's own allocation delta goes into accumulators[0]. The whole-call
                // delta added at the end also goes there, so the slot receives both.
                accumulators[0] += ((org.openjdk.evbelix.infra.runners.LongThread) actor1_thread).result();
                ((org.openjdk.evbelix.infra.runners.LongThread) actor1_thread).purge();
            } catch (InterruptedException e) {}
            try {
                actor2_thread.join();
                accumulators[0] += ((org.openjdk.evbelix.infra.runners.LongThread) actor2_thread).result();
                ((org.openjdk.evbelix.infra.runners.LongThread) actor2_thread).purge();
            } catch (InterruptedException e) {}
            try {
                actor3_thread.join();
                accumulators[0] += ((org.openjdk.evbelix.infra.runners.LongThread) actor3_thread).result();
                ((org.openjdk.evbelix.infra.runners.LongThread) actor3_thread).purge();
            } catch (InterruptedException e) {}
            try {
                actor4_thread.join();
                accumulators[0] += ((org.openjdk.evbelix.infra.runners.LongThread) actor4_thread).result();
                ((org.openjdk.evbelix.infra.runners.LongThread) actor4_thread).purge();
            } catch (InterruptedException e) {}



            // Arbitration starts only after all joins have returned, so each result reflects all
            // four actors on that instance.
            for (int i = 0; i < size; i++) {
                S1_S1__S1_S2__S2__S2_Test s = ss[i];
                II_Result r = rs[i];
                s.arbiter(r);
            }

            // Recording is a separate pass after every arbiter call, with each result counted
            // once.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long timeAfter = System.nanoTime();
            long allocatedAfter = AllocProfileSupport.getAllocatedBytes();
            accumulators[0] += (allocatedAfter - allocatedBefore);
            // accumulators[1] gets wall-clock nanoseconds for setup, the actor threads,
            // arbitration and recording together.
            accumulators[1] += (timeAfter - timeBefore);
        }
    }

    /**
     * Gives the estimator to config.adjustStrideCount, which decides how often and with which
     * sizes runWith is called. Anything runWith records lands in the same counter the API check
     * used.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        ResourceEstimator re = new TestResourceEstimator(counter);
        config.adjustStrideCount(re);
    }

    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {

        // Instance count for one pass. For example, strideSize 100 and strideCount 50 give 5000
        // instances, which each worker walks in 50 strides of 100.
        int strides = config.strideSize * config.strideCount;

        S1_S1__S1_S2__S2__S2_Test[] ss = new S1_S1__S1_S2__S2__S2_Test[strides];
        II_Result[] rs = new II_Result[strides];
        for (int i = 0; i < strides; i++) {
            S1_S1__S1_S2__S2__S2_Test s = new S1_S1__S1_S2__S2__S2_Test();
            II_Result r = new II_Result();
            ss[i] = s;
            rs[i] = r;
        }

        // The first WorkerSync is created with stopping false and four parties, one per worker. It
        // is built before any worker starts, because each worker reads workerSync at the top of
        // its loop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the workers start, so any WorkerSync a worker creates before the sleep
        // ends copies false.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // We almost surely want to continue running the test.
            }
        }

        ArrayList<CounterThread<II_Result>> threads = new ArrayList<>(4);
        // The null third argument becomes each worker's test field, which is then passed as the
        // ignored argument of the consume methods.
        threads.add(new EvbelixThread_actor1(ss,rs,null));
        threads.add(new EvbelixThread_actor2(ss,rs,null));
        threads.add(new EvbelixThread_actor3(ss,rs,null));
        threads.add(new EvbelixThread_actor4(ss,rs,null));

        for (CounterThread ct : threads) {
            ct.start();
        }

        // With time 0 or less there is no sleep and stopping is raised at once. Workers still
        // finish the pass on the initial WorkerSync, whose stopping is false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // looks like time to stop
            }
        }
        // Only a WorkerSync created after this write carries stopping true. Workers are never
        // interrupted; they leave their loop only at the end of a pass on such a WorkerSync.
        control.stopping = true;

        return threads;
    }


    /**
     * Same slicing as evbelix_consume_reinit, but nothing is reset, because no further round will
     * reuse these instances. The ignored argument is not read.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<II_Result> counter, S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S2__S2__S2_Test ignored, int strides, int currentActor) {
        // (currentActor + 1) * strides must fit in an int, because the product is formed before
        // the division.
        int from =  currentActor      * strides / 4;
        int to   = (currentActor + 1) * strides / 4;
        for (int index = from; index < to; index++) {
            II_Result r = rs[index];
            S1_S1__S1_S2__S2__S2_Test s = ss[index];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Arbitrates and records this actor's slice of a finished pass. It then zeroes x1 and x2 on
     * each instance and r1 and r2 on each result, so the next pass reuses the same objects from
     * zero.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<II_Result> counter, S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S2__S2__S2_Test ignored, int strides, int currentActor) {
        // Multiplying before dividing splits the range into four contiguous, disjoint slices that
        // together cover every index, even when strides is not a multiple of 4. For example,
        // strides 10 gives 0-2, 2-5, 5-7 and 7-10 for actors 0 to 3.
        int from =  currentActor      * strides / 4;
        int to   = (currentActor + 1) * strides / 4;
        for (int index = from; index < to; index++) {
            II_Result r = rs[index];
            S1_S1__S1_S2__S2__S2_Test s = ss[index];
            s.arbiter(r);
            // The instance is reset only after arbiter has read its final state for this pass.
            s.x1 = 0;
            s.x2 = 0;
            // Recording comes before r1 and r2 are cleared, so the counter receives the arbitrated
            // values.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }


    /**
     * Worker for actor1. As an inner class it reads the enclosing runner's config, control and
     * workerSync, and it returns its own Counter when its loop ends.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {

        S1_S1__S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        S1_S1__S1_S2__S2__S2_Test test;

        public EvbelixThread_actor1(S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<II_Result> evbelix_iteration_actor1() {

            // The checkpoint number grows by 4 per stride. For example, with strideCount 50 the
            // last checkpoint of a pass is 200, and the count restarts at 0 on each pass.
            int calls_per_step = 4;

            int strides = config.strideSize * config.strideCount;
            int batch = config.strideSize;

            // Each worker records into its own Counter, so no counter is shared between the four
            // threads.
            org.openjdk.evbelix.util.Counter<II_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Pins this worker to entry 0 of localAffinityMap; actors 2 to 4 use entries 1 to
                // 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Slice number for the consume methods; actor1 owns indices 0 up to strides/4.
            int currentActor = 0;
            int calls;

            while (true) {
                // workerSync is read once per pass, so a replacement installed during a pass takes
                // effect only on the next pass.
                WorkerSync sync = workerSync;
                calls = 0;
                // Walks the whole array in steps of strideSize. Because strides is
                // strideSize*strideCount, the last stride ends exactly at strides.
                for (int index = 0; index < strides; index += batch) {
                    evbelix_stride_actor1(index, index + batch);
                    // Let in other thread actions, _and_ allow them to catch up to us!
                    calls += calls_per_step;
                    sync.awaitCheckpoint(calls);
                }
                // Stopping is checked only after a full pass over all strides. The last round's
                // results are therefore still complete and are consumed by
                // evbelix_ni_consume_final below.
                if (sync.stopping) {
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, test, strides, currentActor);

                // Only a worker whose tryStartUpdate returns true builds the next WorkerSync. It
                // copies control.stopping at that moment, which is how the end of internalRun's
                // sleep reaches the loop.
                if (sync.tryStartUpdate()) {
                    WorkerSync next = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    workerSync = next;
                }
                // Every worker calls postUpdate on the old sync after the possible replacement,
                // whether or not its own tryStartUpdate succeeded.
                sync.postUpdate();
            }

            // Consumes this actor's slice of the final round, which was not reset by
            // evbelix_consume_reinit.
            evbelix_ni_consume_final(counter, ss, rs, test, strides, currentActor);

            // The returned counter holds only this actor's quarter of each consumed pass.
            return counter;

        }

        /**
         * Calls actor1 on indices from up to, but not including, to; the other workers call their
         * own actors on the same instances concurrently.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1_S1__S1_S2__S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int index = from; index < to; index++){
                S1_S1__S1_S2__S2__S2_Test s = ss[index];
                s.actor1();
            }
        }

        /**
         * Drops the shared arrays so they can be reclaimed once the runner stops referencing this
         * thread.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {

        S1_S1__S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        S1_S1__S1_S2__S2__S2_Test test;

        public EvbelixThread_actor2(S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<II_Result> evbelix_iteration_actor2() {

            int calls_per_step = 4;

            int strides = config.strideSize * config.strideCount;
            int batch = config.strideSize;

            org.openjdk.evbelix.util.Counter<II_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Pins this worker to entry 1 of localAffinityMap.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            // actor2 owns the second quarter of each pass, from strides/4 to 2*strides/4.
            int currentActor = 1;
            int calls;

            while (true) {
                WorkerSync sync = workerSync;
                calls = 0;
                for (int index = 0; index < strides; index += batch) {
                    evbelix_stride_actor2(index, index + batch);
                    // Let in other thread actions, _and_ allow them to catch up to us!
                    calls += calls_per_step;
                    sync.awaitCheckpoint(calls);
                }
                // Same exit rule as actor1: this worker leaves only after a full pass on a
                // WorkerSync whose stopping was true when it was created.
                if (sync.stopping) {
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, test, strides, currentActor);

                // Any worker may be the one that installs the next WorkerSync, not just actor1.
                if (sync.tryStartUpdate()) {
                    WorkerSync next = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    workerSync = next;
                }
                sync.postUpdate();
            }

            // Consumes actor2's slice of the final pass, which was never reset.
            evbelix_ni_consume_final(counter, ss, rs, test, strides, currentActor);

            return counter;

        }

        /**
         * Calls actor2 on each instance in the range, alongside the other three workers.
         */
        private void evbelix_stride_actor2(int from, int to) {
            S1_S1__S1_S2__S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int index = from; index < to; index++){
                S1_S1__S1_S2__S2__S2_Test s = ss[index];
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

    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {

        S1_S1__S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        S1_S1__S1_S2__S2__S2_Test test;

        public EvbelixThread_actor3(S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<II_Result> evbelix_iteration_actor3() {

            int calls_per_step = 4;

            int strides = config.strideSize * config.strideCount;
            int batch = config.strideSize;

            org.openjdk.evbelix.util.Counter<II_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Pins this worker to entry 2 of localAffinityMap.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            // actor3 owns the third quarter, from 2*strides/4 to 3*strides/4.
            int currentActor = 2;
            int calls;

            while (true) {
                WorkerSync sync = workerSync;
                calls = 0;
                for (int index = 0; index < strides; index += batch) {
                    evbelix_stride_actor3(index, index + batch);
                    // Let in other thread actions, _and_ allow them to catch up to us!
                    calls += calls_per_step;
                    sync.awaitCheckpoint(calls);
                }
                if (sync.stopping) {
                    break;
                }

                // Runs only after this worker has passed every checkpoint of the pass, and it
                // touches only actor3's slice.
                evbelix_consume_reinit(counter, ss, rs, test, strides, currentActor);

                if (sync.tryStartUpdate()) {
                    WorkerSync next = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    workerSync = next;
                }
                sync.postUpdate();
            }

            // Consumes actor3's slice of the final pass, which was never reset.
            evbelix_ni_consume_final(counter, ss, rs, test, strides, currentActor);

            return counter;

        }

        /**
         * Calls actor3 on each instance in the range, alongside the other three workers.
         */
        private void evbelix_stride_actor3(int from, int to) {
            S1_S1__S1_S2__S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int index = from; index < to; index++){
                S1_S1__S1_S2__S2__S2_Test s = ss[index];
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

    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {

        S1_S1__S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        S1_S1__S1_S2__S2__S2_Test test;

        public EvbelixThread_actor4(S1_S1__S1_S2__S2__S2_Test[] ss, II_Result[] rs, S1_S1__S1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<II_Result> evbelix_iteration_actor4() {

            int calls_per_step = 4;

            int strides = config.strideSize * config.strideCount;
            int batch = config.strideSize;

            org.openjdk.evbelix.util.Counter<II_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Pins this worker to entry 3 of localAffinityMap.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            // actor4 owns the last quarter, from 3*strides/4 up to strides, so any remainder of
            // the division falls in this slice.
            int currentActor = 3;
            int calls;

            while (true) {
                WorkerSync sync = workerSync;
                calls = 0;
                for (int index = 0; index < strides; index += batch) {
                    evbelix_stride_actor4(index, index + batch);
                    // Let in other thread actions, _and_ allow them to catch up to us!
                    calls += calls_per_step;
                    sync.awaitCheckpoint(calls);
                }
                // Same exit rule as the other workers; all four break at the end of the same pass
                // because they share the same WorkerSync.
                if (sync.stopping) {
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, test, strides, currentActor);

                if (sync.tryStartUpdate()) {
                    WorkerSync next = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    workerSync = next;
                }
                sync.postUpdate();
            }

            // Consumes actor4's slice of the final pass, which was never reset.
            evbelix_ni_consume_final(counter, ss, rs, test, strides, currentActor);

            return counter;

        }

        /**
         * Calls actor4 on each instance in the range, alongside the other three workers.
         */
        private void evbelix_stride_actor4(int from, int to) {
            S1_S1__S1_S2__S2__S2_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int index = from; index < to; index++){
                S1_S1__S1_S2__S2__S2_Test s = ss[index];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
