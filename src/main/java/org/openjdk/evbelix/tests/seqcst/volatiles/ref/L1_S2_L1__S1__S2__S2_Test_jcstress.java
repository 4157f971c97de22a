/*
 * Runs a four-actor concurrency test over a shared state class and tallies each observed
 * LLLL_Result. The sanity check first runs the four actors once on a single state object and
 * rethrows any thread failure. It then hands a TestResourceEstimator to the config to measure
 * allocation and time per stride. internalRun fills reusable arrays of state and result objects
 * and starts four CounterThread workers, each applying one actor to every slot in batches. It
 * sleeps for the configured time and raises control.stopping, which reaches the workers only
 * through a freshly published WorkerSync.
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

/**
 * The workers are inner, non-static classes because they read config, control and workerSync from
 * this runner instance.
 */
public final class L1_S2_L1__S1__S2__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Shared round coordinator for the four workers. Each worker reads it at the start of a round
     * and one of them replaces it after the round, so volatile makes the replacement visible to
     * the others without locking.
     */
    volatile WorkerSync workerSync;

    public L1_S2_L1__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The two checks run in order: the single-shot API run surfaces exceptions from the actor
     * methods before the resource run sizes strides. Both record into the same counter.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state s, writing into r. evbelix_sanityCheck_API passes null
     * for t, which is only cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_L1__S1__S2__S2_Test t;
        L1_S2_L1__S1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_L1__S1__S2__S2_Test t, L1_S2_L1__S1__S2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the held references so the state and result can be collected once this thread is
         * done.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_L1__S1__S2__S2_Test t;
        L1_S2_L1__S1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_L1__S1__S2__S2_Test t, L1_S2_L1__S1__S2__S2_Test s, LLLL_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor3 without the result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_L1__S1__S2__S2_Test t;
        L1_S2_L1__S1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_L1__S1__S2__S2_Test t, L1_S2_L1__S1__S2__S2_Test s, LLLL_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor4 without the result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2_L1__S1__S2__S2_Test t;
        L1_S2_L1__S1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2_L1__S1__S2__S2_Test t, L1_S2_L1__S1__S2__S2_Test s, LLLL_Result r) {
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
     * Runs all four actors concurrently on one fresh state and result, then joins them in actor
     * order. The first thread in that order that ended with a throwable has it rethrown, so later
     * threads are neither joined nor purged. arbiter runs only after all four joins return, and
     * the single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_S2_L1__S1__S2__S2_Test state = new L1_S2_L1__S1__S2__S2_Test();
        LLLL_Result result = new LLLL_Result();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, state, result);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, state, result);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, state, result);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, state, result);
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        actor1.join();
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
        state.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Runs actor1 over the first size slots and returns the difference between two
     * AllocProfileSupport byte readings taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_L1__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_L1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startedAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startedAllocatedBytes;
        }

        /**
         * Walks slots 0 to size - 1, so ss and rs must each hold at least size elements; runWith
         * sizes both arrays to stride.
         */
        private void evbelix_check_actor1(L1_S2_L1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        /**
         * Clears only the array references; size is a primitive and stays as is.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }



    /**
     * Like the actor1 resource thread but calls actor2, which takes no result, so rs is held only
     * to be cleared in purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_L1__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_L1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startedAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startedAllocatedBytes;
        }

        private void evbelix_check_actor2(L1_S2_L1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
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
     * Like the actor2 resource thread, calling actor3 instead.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_L1__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_L1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startedAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startedAllocatedBytes;
        }

        private void evbelix_check_actor3(L1_S2_L1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }



    /**
     * Like the actor2 resource thread, calling actor4 instead.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2_L1__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2_L1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startedAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startedAllocatedBytes;
        }

        private void evbelix_check_actor4(L1_S2_L1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }



    /**
     * Measures one stride of the full four-actor cycle for config.adjustStrideCount. It builds
     * stride fresh state and result pairs, runs each actor over all of them on its own thread,
     * then arbitrates and records every pair.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * measurements[0] accumulates allocated bytes and measurements[1] elapsed nanoseconds.
         * Both are added to rather than overwritten, so repeated calls sum. For example, if the
         * four threads report 100 bytes each and the readings at start and end differ by 5000,
         * measurements[0] grows by 5400.
         */
        @Override
        public void runWith(int stride, long[] measurements) {
            long startedTime = System.nanoTime();
            long startedAllocatedBytes = AllocProfileSupport.getAllocatedBytes();

            L1_S2_L1__S1__S2__S2_Test[] ss = new L1_S2_L1__S1__S2__S2_Test[stride];
            LLLL_Result[] rs = new LLLL_Result[stride];
            for (int c = 0; c < stride; c++) {
                L1_S2_L1__S1__S2__S2_Test t = new L1_S2_L1__S1__S2__S2_Test();
                LLLL_Result r = new LLLL_Result();
                ss[c] = t;
                rs[c] = r;
            }

            LongThread threadActor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);

            LongThread threadActor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);

            LongThread threadActor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);

            LongThread threadActor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, stride);

            threadActor1.start();
            threadActor2.start();
            threadActor3.start();
            threadActor4.start();

            // If one of these joins is interrupted, that thread's bytes are not added and it is
            // not purged, but the remaining joins still run.
            try { threadActor1.join(); measurements[0] += threadActor1.result(); threadActor1.purge(); } catch (InterruptedException e) {}
            try { threadActor2.join(); measurements[0] += threadActor2.result(); threadActor2.purge(); } catch (InterruptedException e) {}
            try { threadActor3.join(); measurements[0] += threadActor3.result(); threadActor3.purge(); } catch (InterruptedException e) {}
            try { threadActor4.join(); measurements[0] += threadActor4.result(); threadActor4.purge(); } catch (InterruptedException e) {}

            // Arbitration starts only after all four join calls have returned, so each slot is
            // arbitrated after every actor has run on it.
            for (int c = 0; c < stride; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Recording is a separate pass that follows arbitration of every slot.
            for (int c = 0; c < stride; c++) {
                counter.record(rs[c], 1);
            }

            long endedTime = System.nanoTime();
            long endedAllocatedBytes = AllocProfileSupport.getAllocatedBytes();

            measurements[0] += (endedAllocatedBytes - startedAllocatedBytes);
            measurements[1] += (endedTime - startedTime);
        }

    }

    /**
     * The number of runWith calls and their strides are decided by config.adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    /**
     * Allocates strideSize * strideCount state and result pairs once, and the workers reuse them
     * across rounds. The started threads are returned without being joined, so the caller collects
     * their counters.
     */
    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        L1_S2_L1__S1__S2__S2_Test[] ss = new L1_S2_L1__S1__S2__S2_Test[config.strideSize * config.strideCount];
        LLLL_Result[] rs = new LLLL_Result[config.strideSize * config.strideCount];
        for (int c = 0; c < ss.length; c++) {
            ss[c] = new L1_S2_L1__S1__S2__S2_Test();
            rs[c] = new LLLL_Result();
        }

        // test stays null and is only passed along by the workers and consume methods, which never
        // dereference it.
        L1_S2_L1__S1__S2__S2_Test test = null;

        // This first coordinator is built with stopping false for 4 parties, so rounds run against
        // it end in evbelix_consume_reinit. control.stopping is reset here so that a true value
        // left by an earlier run cannot reach the WorkerSync objects that workers publish later.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // Any exception from the binding attempt is swallowed, so the run proceeds whether or not
        // binding succeeds.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        // List order matches worker ids 0 to 3, which select affinity slots and consume
        // partitions.
        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);

        threads.add(new EvbelixThread_actor1(ss, rs, test));
        threads.add(new EvbelixThread_actor2(ss, rs, test));
        threads.add(new EvbelixThread_actor3(ss, rs, test));
        threads.add(new EvbelixThread_actor4(ss, rs, test));

        for (CounterThread<LLLL_Result> thread : threads) {
            thread.start();
        }

        // With a time of zero or less there is no sleep and stopping is raised at once. An
        // interrupted sleep also ends the wait early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Workers never read control.stopping directly. A round ends in evbelix_ni_consume_final
        // only if it began with a WorkerSync built after this point, so each worker may finish one
        // or two more rounds first.
        control.stopping = true;

        return threads;
    }

    /**
     * Arbitrates and records worker id's quarter of the slots without resetting them, for the last
     * round. With stride 10, ids 0 to 3 get [0,2), [2,5), [5,7) and [7,10). Each end equals the
     * next id's begin and id 3 ends at stride, so every slot is handled exactly once. The product
     * (id + 1) * stride must fit in an int.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_S2_L1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L1__S1__S2__S2_Test test, int stride, int id) {
        int begin = id * stride / 4;
        int end = (id + 1) * stride / 4;
        for (int c = begin; c < end; c++) {
            LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Uses the same split as evbelix_ni_consume_final, but then clears the state and result fields
     * to null for the next round. arbiter runs before the state fields are cleared and record runs
     * before the result fields are cleared, so both see this round's values.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_S2_L1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L1__S1__S2__S2_Test test, int stride, int id) {
        int begin = id * stride / 4;
        int end = (id + 1) * stride / 4;
        for (int c = begin; c < end; c++) {
            LLLL_Result r = rs[c];
            L1_S2_L1__S1__S2__S2_Test t = ss[c];
            t.arbiter(r);
            t.x1 = null;
            t.x2 = null;
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Worker 0 applies actor1 to every slot each round and returns its own counter of the results
     * it arbitrated.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_S2_L1__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2_L1__S1__S2__S2_Test test;

        public EvbelixThread_actor1(L1_S2_L1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Rounds repeat until a round's WorkerSync reports stopping. Slots are processed in
         * batches of strideSize, and after each batch checkpoint grows by 4, the party count the
         * WorkerSync was built with, before awaitCheckpoint. For strideSize 100 and strideCount 3
         * the batches are [0,100), [100,200) and [200,300), with checkpoints 4, 8 and 12.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int stride = config.strideSize * config.strideCount;
            int batchStride = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();

            // Index 0 matches this worker's id; the other workers use 1, 2 and 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The coordinator is read once per round, so a replacement published by another
                // worker mid-round does not change this round's checkpoints or stop decision.
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int iteration = 0; iteration < stride; iteration += batchStride) {
                    evbelix_stride_actor1(iteration, iteration + batchStride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, stride, 0);
                    break;
                } else {
                    L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, stride, 0);
                }

                // Only a worker whose tryStartUpdate returns true publishes the next WorkerSync,
                // built from the current control.stopping. Every worker then calls postUpdate on
                // the old one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * se is inclusive and ee exclusive. Only actor1 takes a result, so only this worker
         * touches rs during the actor phase.
         */
        private void evbelix_stride_actor1(int se, int ee) {
            L1_S2_L1__S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = se; c < ee; c++) {
                L1_S2_L1__S1__S2__S2_Test t = ss[c];
                LLLL_Result r = rs[c];

                // touching the result before the actor call makes a missing result fail here
                int tr = r.evbelix_trap;
                t.actor1(r);
            }
        }

        /**
         * Clears the references held by this worker; the counter it already returned is
         * unaffected.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    /**
     * Worker 1 has the same round and batch structure as worker 0, but calls actor2 and uses id 1
     * for affinity and its slot quarter.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_S2_L1__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2_L1__S1__S2__S2_Test test;

        public EvbelixThread_actor2(L1_S2_L1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;
            int batchStride = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int iteration = 0; iteration < stride; iteration += batchStride) {
                    evbelix_stride_actor2(iteration, iteration + batchStride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, stride, 1);
                    break;
                } else {
                    // With stride 300, worker 1 arbitrates slots [75,150) each round.
                    L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, stride, 1);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * rs is loaded but unused here, since actor2 takes no result.
         */
        private void evbelix_stride_actor2(int se, int ee) {
            L1_S2_L1__S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = se; c < ee; c++) {
                L1_S2_L1__S1__S2__S2_Test t = ss[c];
                t.actor2();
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
     * Worker 2 has the same structure as worker 0, but calls actor3 and uses id 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_S2_L1__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2_L1__S1__S2__S2_Test test;

        public EvbelixThread_actor3(L1_S2_L1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int stride = config.strideSize * config.strideCount;
            int batchStride = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int iteration = 0; iteration < stride; iteration += batchStride) {
                    evbelix_stride_actor3(iteration, iteration + batchStride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, stride, 2);
                    break;
                } else {
                    // With stride 300, worker 2 arbitrates slots [150,225) each round.
                    L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, stride, 2);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * rs is loaded but unused here, since actor3 takes no result.
         */
        private void evbelix_stride_actor3(int se, int ee) {
            L1_S2_L1__S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = se; c < ee; c++) {
                L1_S2_L1__S1__S2__S2_Test t = ss[c];
                t.actor3();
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
     * Worker 3 has the same structure as worker 0, but calls actor4 and uses id 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_S2_L1__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2_L1__S1__S2__S2_Test test;

        public EvbelixThread_actor4(L1_S2_L1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int stride = config.strideSize * config.strideCount;
            int batchStride = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int iteration = 0; iteration < stride; iteration += batchStride) {
                    evbelix_stride_actor4(iteration, iteration + batchStride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, stride, 3);
                    break;
                } else {
                    // With stride 300, worker 3 arbitrates slots [225,300), ending at stride.
                    L1_S2_L1__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, stride, 3);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * rs is loaded but unused here, since actor4 takes no result.
         */
        private void evbelix_stride_actor4(int se, int ee) {
            L1_S2_L1__S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = se; c < ee; c++) {
                L1_S2_L1__S1__S2__S2_Test t = ss[c];
                t.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
