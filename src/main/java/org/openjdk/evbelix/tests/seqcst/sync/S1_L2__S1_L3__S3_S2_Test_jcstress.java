/*
 * Runs the three actors of S1_L2__S1_L3__S3_S2_Test concurrently over arrays of fresh state and
 * result objects and counts the outcomes the arbiter sees. sanityCheck first runs each actor once
 * on one shared instance, rethrowing any actor failure, and then hands a resource estimator to the
 * config's stride adjustment. internalRun allocates strideSize*strideCount pairs, starts one
 * CounterThread per actor, sleeps for config.time milliseconds and then raises control.stopping.
 * Each worker sweeps the whole array stride by stride and meets the others at a WorkerSync
 * checkpoint after every stride. It then arbitrates, records and resets its own third of the array
 * before the next round.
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

public final class S1_L2__S1_L3__S3_S2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Shared round barrier. Each worker copies it into a local at the start of a round, and a
     * worker whose tryStartUpdate succeeds replaces it for the next round; it is volatile so the
     * other workers see that swap.
     */
    volatile WorkerSync workerSync;

    public S1_L2__S1_L3__S3_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps one actor1 call on the shared instance for the API check; purge drops the held
     * references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        S1_L2__S1_L3__S3_S2_Test t;

        S1_L2__S1_L3__S3_S2_Test test;
        IIIII_Result result;

        public EvbelixThread_APICheck_actor1(S1_L2__S1_L3__S3_S2_Test t, S1_L2__S1_L3__S3_S2_Test test, IIIII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;

            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1(result);
        }

        @Override
        public void purge() {
            t = null;

            test = null;
            result = null;
        }

    }

    /**
     * Same as the actor1 wrapper but calls actor2, which writes r1 of the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        S1_L2__S1_L3__S3_S2_Test t;

        S1_L2__S1_L3__S3_S2_Test test;
        IIIII_Result result;

        public EvbelixThread_APICheck_actor2(S1_L2__S1_L3__S3_S2_Test t, S1_L2__S1_L3__S3_S2_Test test, IIIII_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;

            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2(result);
        }

        @Override
        public void purge() {
            t = null;

            test = null;
            result = null;
        }

    }

    /**
     * Same pattern for actor3; the result it holds is not passed to actor3, which takes no
     * argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        S1_L2__S1_L3__S3_S2_Test t;

        S1_L2__S1_L3__S3_S2_Test test;
        IIIII_Result result;

        public EvbelixThread_APICheck_actor3(S1_L2__S1_L3__S3_S2_Test t, S1_L2__S1_L3__S3_S2_Test test, IIIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;

            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            t = null;

            test = null;
            result = null;
        }

    }

    /**
     * All three actors share one test instance and one result, so this exercises a single real
     * race. Threads are joined in actor order, and the first non-null throwable found in that
     * order is rethrown, which leaves the later threads unjoined. The arbiter runs only after all
     * three joins, so it reads the final field values, and exactly one outcome is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        S1_L2__S1_L3__S3_S2_Test test = new S1_L2__S1_L3__S3_S2_Test();
        IIIII_Result result = new IIIII_Result();
        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread actor3Thread = new EvbelixThread_APICheck_actor3(null, test, result);
        actor1Thread.start();
        actor2Thread.start();
        actor3Thread.start();
        actor1Thread.join();
        if (actor1Thread.throwable() != null) throw actor1Thread.throwable();
        actor1Thread.purge();
        actor2Thread.join();
        if (actor2Thread.throwable() != null) throw actor2Thread.throwable();
        actor2Thread.purge();
        actor3Thread.join();
        if (actor3Thread.throwable() != null) throw actor3Thread.throwable();
        actor3Thread.purge();
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Runs actor1 over every element of the estimator's arrays and reports the bytes allocated
     * during that loop as the difference between getAllocatedBytes before and after it.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        S1_L2__S1_L3__S3_S2_Test[] ss;

        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L2__S1_L3__S3_S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;

            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long base = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - base;
        }

        private void evbelix_check_actor1(S1_L2__S1_L3__S3_S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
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
     * Same measurement as the actor1 version, looping actor2 over every element.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        S1_L2__S1_L3__S3_S2_Test[] ss;

        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L2__S1_L3__S3_S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;

            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long base = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - base;
        }

        private void evbelix_check_actor2(S1_L2__S1_L3__S3_S2_Test[] ss, IIIII_Result[] rs, int size) {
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

    /**
     * Same measurement, looping actor3; it holds rs, but actor3 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        S1_L2__S1_L3__S3_S2_Test[] ss;

        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L2__S1_L3__S3_S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;

            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long base = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - base;
        }

        private void evbelix_check_actor3(S1_L2__S1_L3__S3_S2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Measures one trial run of iters elements for the stride sizing. res[0] collects bytes and
     * res[1] collects nanoseconds, and both are added to rather than overwritten, so one array can
     * sum several runs. res[0] receives each worker's own delta plus the delta measured around the
     * whole call on this thread.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int iters, long[] res) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            // Each element gets its own instance and result, so the workers race per element
            // rather than on one shared object.
            S1_L2__S1_L3__S3_S2_Test[] ss = new S1_L2__S1_L3__S3_S2_Test[iters];
            IIIII_Result[] rs = new IIIII_Result[iters];
            for (int c = 0; c < iters; c++) {
                ss[c] = new S1_L2__S1_L3__S3_S2_Test();
                rs[c] = new IIIII_Result();
            }

            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            LongThread actor3Thread = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
            actor1Thread.start();
            actor2Thread.start();
            actor3Thread.start();
            // Joins happen in actor order. If a join is interrupted, that thread's bytes are not
            // added and it is not purged, and the estimate carries on with the remaining threads.
            try { actor1Thread.join(); res[0] += actor1Thread.result(); actor1Thread.purge(); } catch (InterruptedException e) {}
            try { actor2Thread.join(); res[0] += actor2Thread.result(); actor2Thread.purge(); } catch (InterruptedException e) {}
            try { actor3Thread.join(); res[0] += actor3Thread.result(); actor3Thread.purge(); } catch (InterruptedException e) {}

            // Arbitration runs after the joins, then each element's outcome is recorded with count
            // 1, so the counter gains iters entries per call.
            for (int c = 0; c < iters; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < iters; c++) {
                counter.record(rs[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // This allocation delta spans array setup, the worker runs, arbitration and recording;
            // the time delta likewise covers the whole call.
            res[0] += (alloc2 - alloc1);
            res[1] += (time2 - time1);
        }

    }

    /**
     * The estimator records into the same counter as the API check, so trial-run outcomes are
     * counted too. It is passed to config.adjustStrideCount before internalRun reads
     * config.strideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // size is the number of elements each worker sweeps per round. For example, strideSize 100
        // and strideCount 30 give 3000 instances and 3000 results, later split into consumption
        // slices of 1000 each.
        int actors = 3;
        int size = config.strideSize * config.strideCount;
        S1_L2__S1_L3__S3_S2_Test[] ss = new S1_L2__S1_L3__S3_S2_Test[size];
        IIIII_Result[] rs = new IIIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new S1_L2__S1_L3__S3_S2_Test();
            rs[c] = new IIIII_Result();
        }

        // The first barrier is built with false, and later ones copy control.stopping. That flag
        // is cleared here before any worker starts, so barriers built for early rounds do not pick
        // up a leftover true.
        this.workerSync = new WorkerSync(false, actors, config.spinLoopStyle);
        control.stopping = false;

        // A binding failure is ignored and the run proceeds without it; each worker separately
        // binds itself to its own localAffinityMap entry.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // Continue unbinded
            }
        }

        ArrayList<CounterThread<IIIII_Result>> ts = new ArrayList<>(actors);
        // One thread per actor; the test argument is null because all work goes through the shared
        // arrays.
        ts.add(new EvbelixThread_actor1(ss, rs, null));
        ts.add(new EvbelixThread_actor2(ss, rs, null));
        ts.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread<IIIII_Result> t : ts) {
            t.start();
        }

        // With a time of 0 or less, or an interrupted sleep, stopping is raised early. Workers
        // still finish the round in progress, because they see the flag only through a newly built
        // WorkerSync.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Continue stopping
            }
        }
        // The threads are returned still running; each ends by returning its counter once a
        // round's barrier carries the stop flag.
        control.stopping = true;

        return ts;
    }

    /**
     * Each worker calls this only for its own slice, so on the final round the three workers
     * together arbitrate every element once.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, S1_L2__S1_L3__S3_S2_Test[] ss, IIIII_Result[] rs, S1_L2__S1_L3__S3_S2_Test test, int size, int actorNum) {
        int actors = 3;
        // This uses the same split as evbelix_consume_reinit. On the last round the state is
        // recorded without being reset, because no further round will reuse it.
        int start = (actorNum * size) / actors;
        int end   = ((actorNum + 1) * size) / actors;
        for (int c = start; c < end; c++) {
            IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, S1_L2__S1_L3__S3_S2_Test[] ss, IIIII_Result[] rs, S1_L2__S1_L3__S3_S2_Test test, int size, int actorNum) {
        int actors = 3;
        // Integer division splits 0..size into three contiguous slices whose ends meet. For size
        // 10, actor 0 gets 0..2, actor 1 gets 3..5 and actor 2 gets 6..9, so the last slice takes
        // the remainder.
        int start = (actorNum * size) / actors;
        int end   = ((actorNum + 1) * size) / actors;
        for (int c = start; c < end; c++) {
            IIIII_Result r = rs[c];
            S1_L2__S1_L3__S3_S2_Test t = ss[c];
            // The arbiter reads the state before it is zeroed, and the outcome is recorded before
            // the result fields are cleared, so this round's values are the ones counted. The
            // zeroing returns both objects to the same zero values a freshly constructed pair
            // starts with.
            t.arbiter(r);
            t.x1 = 0;
            t.x2 = 0;
            t.x3 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Worker for actor1, using affinity slot 0 and consumption slice 0. As an inner class it reads
     * the runner's config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        S1_L2__S1_L3__S3_S2_Test[] ss;
        IIIII_Result[] rs;
        S1_L2__S1_L3__S3_S2_Test test;
        public EvbelixThread_actor1(S1_L2__S1_L3__S3_S2_Test[] ss, IIIII_Result[] rs, S1_L2__S1_L3__S3_S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The barrier is read once per round, so every checkpoint wait, the stop check and
                // postUpdate in this round use the same object, even after another worker has
                // installed the next one.
                WorkerSync sync = workerSync;
                int checkpointHit = 0;
                int checkpointStart;
                checkpointStart = 0;
                while (checkpointStart < size) {
                    int c1 = checkpointStart;
                    // Because size is strideSize times strideCount, the last stride ends exactly
                    // at size. With stride 100 and size 3000, the loop runs 30 strides and
                    // checkpointHit climbs 3, 6 and so on up to 90.
                    int c2 = c1 + stride;
                    evbelix_stride_actor1(c1, c2);
                    checkpointStart += stride;
                    // Each worker adds 3, the actor count, per stride, so all three wait on the
                    // same sequence of targets.
                    checkpointHit += 3;
                    sync.awaitCheckpoint(checkpointHit);
                }
                // When this round's barrier carries the stop flag, the worker counts its slice
                // without resetting it and returns its counter, which ends the thread.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only a worker whose tryStartUpdate returns true builds the next barrier, copying
                // control.stopping into it. Each worker then calls postUpdate on the old barrier
                // before reading workerSync again at the top of the loop.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on elements c1 to c2-1, each paired with its result, after copying the
         * arrays into locals.
         */
        private void evbelix_stride_actor1(int c1, int c2) {
            S1_L2__S1_L3__S3_S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = c1; c < c2; c++) {
                S1_L2__S1_L3__S3_S2_Test s = ss[c];
                IIIII_Result r = rs[c];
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
     * Worker for actor2. It matches the actor1 worker except that it binds affinity slot 1 and
     * consumes slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        S1_L2__S1_L3__S3_S2_Test[] ss;
        IIIII_Result[] rs;
        S1_L2__S1_L3__S3_S2_Test test;
        public EvbelixThread_actor2(S1_L2__S1_L3__S3_S2_Test[] ss, IIIII_Result[] rs, S1_L2__S1_L3__S3_S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpointHit = 0;
                int checkpointStart;
                checkpointStart = 0;
                while (checkpointStart < size) {
                    int c1 = checkpointStart;
                    int c2 = c1 + stride;
                    evbelix_stride_actor2(c1, c2);
                    checkpointStart += stride;
                    checkpointHit += 3;
                    sync.awaitCheckpoint(checkpointHit);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int c1, int c2) {
            S1_L2__S1_L3__S3_S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = c1; c < c2; c++) {
                S1_L2__S1_L3__S3_S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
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
     * Worker for actor3, with affinity slot 2 and slice 2. Its stride loop calls actor3 without
     * touching the results, but its slice of results is still arbitrated, recorded and reset.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        S1_L2__S1_L3__S3_S2_Test[] ss;
        IIIII_Result[] rs;
        S1_L2__S1_L3__S3_S2_Test test;
        public EvbelixThread_actor3(S1_L2__S1_L3__S3_S2_Test[] ss, IIIII_Result[] rs, S1_L2__S1_L3__S3_S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpointHit = 0;
                int checkpointStart;
                checkpointStart = 0;
                while (checkpointStart < size) {
                    int c1 = checkpointStart;
                    int c2 = c1 + stride;
                    evbelix_stride_actor3(c1, c2);
                    checkpointStart += stride;
                    checkpointHit += 3;
                    sync.awaitCheckpoint(checkpointHit);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int c1, int c2) {
            S1_L2__S1_L3__S3_S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = c1; c < c2; c++) {
                S1_L2__S1_L3__S3_S2_Test s = ss[c];
                s.actor3();
            }
        }

        /**
         * Clears the array and test references once the thread is done, so the finished thread
         * object no longer holds the run's state.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

}
