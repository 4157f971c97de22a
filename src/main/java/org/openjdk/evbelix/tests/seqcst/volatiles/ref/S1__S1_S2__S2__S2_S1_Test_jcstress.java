/*
 * Runs a four-actor concurrency stress test on S1__S1_S2__S2__S2_S1_Test and counts how often each
 * arbitrated outcome occurs. sanityCheck first runs each actor once on a single instance so that
 * any exception shows up early. It then runs a timed sizing pass through TestResourceEstimator,
 * which lets the config adjust the stride count. internalRun fills arrays of test instances and
 * LL_Result holders and starts four CounterThreads, each calling one actor method across all
 * instances stride by stride. The threads pace each other through the shared volatile workerSync,
 * and each arbitrates and records its own quarter of the arrays into a private Counter. The stop
 * request in control.stopping reaches the workers only through the stopping flag of the next
 * WorkerSync that is built.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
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
 * Harness for org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_S2__S2__S2_S1_Test
 */
public final class S1__S1_S2__S2__S2_S1_Test_jcstress extends Runner<LL_Result> {

    /**
     * Shared pacing object for the four workers. internalRun writes it before the threads start,
     * and a worker that wins tryStartUpdate replaces it between rounds. It is volatile so that
     * each worker's read at the top of a round sees the latest replacement.
     */
    volatile WorkerSync workerSync;

    /**
     * The forked-test configuration is handed to Runner, where it is read as config by every run
     * path in this class.
     */
    public S1__S1_S2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wrapper thread for the API check that calls actor1 exactly once on the shared instance s;
     * any exception is left for the caller to fetch through throwable().
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S2__S2__S2_S1_Test t;
        S1__S1_S2__S2__S2_S1_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S2__S2__S2_S1_Test t, S1__S1_S2__S2__S2_S1_Test s, LL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        /**
         * Drops the held references after the thread is joined, so the instance and result can be
         * collected.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 wrapper, but it calls actor2 once on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S2__S2__S2_S1_Test t;
        S1__S1_S2__S2__S2_S1_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S2__S2__S2_S1_Test t, S1__S1_S2__S2__S2_S1_Test s, LL_Result r) {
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
     * Same as the actor1 wrapper, but it calls actor3 once on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S2__S2__S2_S1_Test t;
        S1__S1_S2__S2__S2_S1_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S2__S2__S2_S1_Test t, S1__S1_S2__S2__S2_S1_Test s, LL_Result r) {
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
     * Same as the actor1 wrapper, but it calls actor4 once on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S2__S2__S2_S1_Test t;
        S1__S1_S2__S2__S2_S1_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_S2__S2__S2_S1_Test t, S1__S1_S2__S2__S2_S1_Test s, LL_Result r) {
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
     * Runs all four actors concurrently on one fresh instance and one result, then arbitrates and
     * records a single outcome. All threads start before any join, so the actors can overlap.
     * Joins happen in order 1 to 4, and the first stored throwable is rethrown at once. The
     * threads after it are then neither joined nor purged, and nothing is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<LL_Result> counter) throws Throwable {
        S1__S1_S2__S2__S2_S1_Test t = new S1__S1_S2__S2__S2_S1_Test();
        LL_Result r = new LL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, t, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        // The arbiter runs only after all four joins, so Thread.join makes every actor's writes
        // visible to it.
        t.arbiter(r);
        counter.record(r, 1L);
    }
    /**
     * Sizing thread that calls actor1 on each of the first size instances. It returns the
     * difference between two getAllocatedBytes readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * The loop covers indices 0 to size-1, so the arrays must hold at least size entries.
         * TestResourceEstimator passes the same opm as both the array length and size.
         */
        @SuppressWarnings("all")
        private void evbelix_check_actor1(S1__S1_S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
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
     * Same as the actor1 sizing thread, but it calls actor2 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        @SuppressWarnings("all")
        private void evbelix_check_actor2(S1__S1_S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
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
     * Same as the actor1 sizing thread, but it calls actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        @SuppressWarnings("all")
        private void evbelix_check_actor3(S1__S1_S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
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
     * Same as the actor1 sizing thread, but it calls actor4 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        @SuppressWarnings("all")
        private void evbelix_check_actor4(S1__S1_S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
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
     * Estimator given to config.adjustStrideCount. Each runWith call does one complete batch of
     * opm instances and writes its outcomes into the same counter as the main run.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LL_Result> counter;

        public TestResourceEstimator(Counter<LL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int opm, long[] tlres) {
            long time = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();
            // Every instance and result is made before any thread starts, so the threads only call
            // actors and do no setup work of their own.
            S1__S1_S2__S2__S2_S1_Test[] ss = new S1__S1_S2__S2__S2_S1_Test[opm];
            LL_Result[] rs = new LL_Result[opm];
            for (int o = 0; o < opm; o++) {
                S1__S1_S2__S2__S2_S1_Test s = new S1__S1_S2__S2__S2_S1_Test();
                LL_Result r = new LL_Result();
                rs[o] = r;
                ss[o] = s;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, opm);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, opm);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, opm);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, opm);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's result is not added and it is not purged;
            // the method moves on to join the next thread.
            try {
                t1.join();
                tlres[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ignored) {
            }
            try {
                t2.join();
                tlres[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ignored) {
            }
            try {
                t3.join();
                tlres[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ignored) {
            }
            try {
                t4.join();
                tlres[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ignored) {
            }
            // Arbitration waits until all four threads are joined, so each instance is judged only
            // after all four actors have run on it.
            for (int o = 0; o < opm; o++) {
                ss[o].arbiter(rs[o]);
            }
            for (int o = 0; o < opm; o++) {
                counter.record(rs[o], 1L);
            }
            // The end timestamps are taken after recording, so tlres[1] covers allocation, the
            // actor threads, arbitration and counting.
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            tlres[0] += (alloc2 - alloc);
            tlres[1] += (time2 - time);
        }
    }

    /**
     * Passes an estimator tied to this counter, so any outcomes from the sizing runs are counted
     * together with the rest.
     */
    private void evbelix_sanityCheck_Resource(Counter<LL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }


    /**
     * Builds strideSize*strideCount instances and results, for example 256*40 = 10240 of each. It
     * resets the stop flag, starts the four workers, sleeps for config.time milliseconds when that
     * value is positive, then sets control.stopping and returns the still-running workers.
     */
    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        int strides = config.strideSize * config.strideCount;
        S1__S1_S2__S2__S2_S1_Test[] ss = new S1__S1_S2__S2__S2_S1_Test[strides];
        LL_Result[] rs = new LL_Result[strides];

        for (int c = 0; c < strides; c++) {
            ss[c] = new S1__S1_S2__S2__S2_S1_Test();
            rs[c] = new LL_Result();
        }

        // The first WorkerSync is built with stopping false and 4 parties, so at least one full
        // round runs before a stop request can reach the workers.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // The flag is cleared before the workers start; a later WorkerSync copies its value when
        // it is constructed.
        control.stopping = false;

        // Binding is best-effort here: any Exception from tryBind is swallowed and the run
        // continues without it.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e1) {
                // Ignore
            }
        }

        ArrayList<CounterThread<LL_Result>> workers = new ArrayList<>(4);
        // Each worker receives the same two arrays. They split the instances by actor method
        // during the strides and by quarter during consumption.
        workers.add(new EvbelixThread_actor1(ss, rs, null));
        workers.add(new EvbelixThread_actor2(ss, rs, null));
        workers.add(new EvbelixThread_actor3(ss, rs, null));
        workers.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LL_Result> w : workers) {
            w.start();
        }
        // An interrupted sleep just ends the wait early, and the stop flag is set anyway.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
        control.stopping = true;
        return workers;
    }
    /**
     * Final-round consumption: it arbitrates and records this worker's quarter without resetting
     * anything, since no further round follows. The slice is [tid*strides/4, (tid+1)*strides/4).
     * For example, with strides = 10 the ranges are 0-2, 2-5, 5-7 and 7-10, which cover every
     * index once with no overlap.
     */
    public static void evbelix_ni_consume_final(Counter<LL_Result> counter, S1__S1_S2__S2__S2_S1_Test[] ss, LL_Result[] rs, S1__S1_S2__S2__S2_S1_Test s, int strides, int tid) {
        int off  = tid * strides / 4;
        int lim = (tid + 1) * strides / 4;
        for (int c = off; c < lim; c++) {
            // Each slot holds its own result, so arbiter(r) writes into rs[c] for the instance at
            // the same index.
            LL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Between-round consumption over the same quarter as the final one. It arbitrates each
     * instance, nulls its fields, records the result, then nulls the result's fields, so the same
     * objects are reused next round.
     */
    public static void evbelix_consume_reinit(Counter<LL_Result> counter, S1__S1_S2__S2__S2_S1_Test[] ss, LL_Result[] rs, S1__S1_S2__S2__S2_S1_Test s, int strides, int tid) {
        int off  = tid * strides / 4;
        int lim = (tid + 1) * strides / 4;
        for (int c = off; c < lim; c++) {
            LL_Result r = rs[c];
            // The arbiter reads the instance before its fields are nulled, so swapping these steps
            // would change the outcome being judged.
            S1__S1_S2__S2__S2_S1_Test t = ss[c];
            // Arbitrate test instance
            t.arbiter(r);
            // Initialize reference fields
            t.x1 = null;
            // Fields set to null here are what the actors see at the start of the next round.
            t.x2 = null;
            // Record result
            counter.record(r, 1L);
            // Reset result object
            // Reset reference fields
            r.r1 = null;
            // The result is cleared only after counter.record, so record sees the arbitrated
            // outcome.
            r.r2 = null;
        }
    }

    /**
     * Main worker for actor1 with tid 0. It is an inner class so that it reads the enclosing
     * runner's config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        S1__S1_S2__S2__S2_S1_Test s;

        public EvbelixThread_actor1(S1__S1_S2__S2__S2_S1_Test[] ss, LL_Result[] rs, S1__S1_S2__S2__S2_S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LL_Result> internalRun() {
             return evbelix_iteration_actor1();
        }

        @SuppressWarnings("all")
        private Counter<LL_Result> evbelix_iteration_actor1() {
            final int strides = S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.strideSize * S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.strideCount;
            final int size = S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.strideSize;
            final int tid = 0;
            Counter<LL_Result> counter = new Counter<>();
            if (S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.localAffinity) {
                // With local affinity on, worker tid binds to localAffinityMap[tid], so the map
                // needs at least 4 entries.
                AffinitySupport.bind(S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.localAffinityMap[tid]);
            }
            while (true) {
                // workerSync is read once per round, so every checkpoint in a round uses the same
                // object even if another worker replaces the field meanwhile.
                final WorkerSync sync = S1__S1_S2__S2__S2_S1_Test_jcstress.this.workerSync;
                int check = 0;
                // strides is strideSize*strideCount, so c steps exactly strideCount times. For
                // example, size 2 and count 3 give c = 0, 2, 4 and checkpoints 4, 8, 12. The added
                // 4 matches the party count passed to WorkerSync.
                for (int c = 0; c < strides; c+=size) {
  evbelix_stride_actor1(c, c + size);
  check += 4;
                    sync.awaitCheckpoint(check);
                }
                // stopping is the value copied from control.stopping when this WorkerSync was
                // built. A stop set during a round therefore ends the loop only after the round
                // that runs on the next WorkerSync.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strides, tid);
                    break;
                } else {
                    // Each worker consumes only its own quarter, so the four calls touch disjoint
                    // indices and need no locking between them.
                    S1__S1_S2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, strides, tid);
                    // Only the worker that wins tryStartUpdate installs a new WorkerSync, with the
                    // current stop flag and 4 parties. All four workers call postUpdate on the old
                    // one.
                    if (sync.tryStartUpdate()) {
                         S1__S1_S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_S2__S2__S2_S1_Test_jcstress.this.control.stopping, 4, S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        @SuppressWarnings("all")
        private void evbelix_stride_actor1(int start, int end) {
S1__S1_S2__S2__S2_S1_Test[] ss = this.ss;
             LL_Result[] rs = this.rs;
             for (int c = start; c < end; c++) {
               ss[c].actor1();
             }
        }

        /**
         * Drops the array and instance references once the runner is done with this worker.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Main worker for actor2 with tid 1. Its round loop, checkpoints, quarter consumption and
     * WorkerSync replacement match the actor1 worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        S1__S1_S2__S2__S2_S1_Test s;

        public EvbelixThread_actor2(S1__S1_S2__S2__S2_S1_Test[] ss, LL_Result[] rs, S1__S1_S2__S2__S2_S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LL_Result> internalRun() {
             return evbelix_iteration_actor2();
        }

        @SuppressWarnings("all")
        private Counter<LL_Result> evbelix_iteration_actor2() {
            final int strides = S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.strideSize * S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.strideCount;
            final int size = S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.strideSize;
            // tid 1 selects localAffinityMap[1] and the second quarter, from strides/4 to
            // 2*strides/4.
            final int tid = 1;
            Counter<LL_Result> counter = new Counter<>();
            if (S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.localAffinityMap[tid]);
            }
            while (true) {
                final WorkerSync sync = S1__S1_S2__S2__S2_S1_Test_jcstress.this.workerSync;
                int check = 0;
                for (int c = 0; c < strides; c+=size) {
  evbelix_stride_actor2(c, c + size);
  check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strides, tid);
                    break;
                } else {
                    S1__S1_S2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, strides, tid);
                    // Whichever of the four workers wins tryStartUpdate first creates the next
                    // WorkerSync; here it may be this one.
                    if (sync.tryStartUpdate()) {
                         S1__S1_S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_S2__S2__S2_S1_Test_jcstress.this.control.stopping, 4, S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        @SuppressWarnings("all")
        private void evbelix_stride_actor2(int start, int end) {
S1__S1_S2__S2__S2_S1_Test[] ss = this.ss;
             LL_Result[] rs = this.rs;
             for (int c = start; c < end; c++) {
               ss[c].actor2();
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
     * Main worker for actor3 with tid 2. Its round loop, checkpoints, quarter consumption and
     * WorkerSync replacement match the actor1 worker.
     */
    public class EvbelixThread_actor3 extends CounterThread<LL_Result> {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        S1__S1_S2__S2__S2_S1_Test s;

        public EvbelixThread_actor3(S1__S1_S2__S2__S2_S1_Test[] ss, LL_Result[] rs, S1__S1_S2__S2__S2_S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LL_Result> internalRun() {
             return evbelix_iteration_actor3();
        }

        @SuppressWarnings("all")
        private Counter<LL_Result> evbelix_iteration_actor3() {
            final int strides = S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.strideSize * S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.strideCount;
            final int size = S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.strideSize;
            // tid 2 selects localAffinityMap[2] and the third quarter, from 2*strides/4 to
            // 3*strides/4.
            final int tid = 2;
            Counter<LL_Result> counter = new Counter<>();
            if (S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.localAffinityMap[tid]);
            }
            while (true) {
                final WorkerSync sync = S1__S1_S2__S2__S2_S1_Test_jcstress.this.workerSync;
                int check = 0;
                for (int c = 0; c < strides; c+=size) {
  evbelix_stride_actor3(c, c + size);
  check += 4;
                    sync.awaitCheckpoint(check);
                }
                // The stopping check uses the WorkerSync captured at the top of this round, not
                // any newer one.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strides, tid);
                    break;
                } else {
                    S1__S1_S2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, strides, tid);
                    if (sync.tryStartUpdate()) {
                         S1__S1_S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_S2__S2__S2_S1_Test_jcstress.this.control.stopping, 4, S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        @SuppressWarnings("all")
        private void evbelix_stride_actor3(int start, int end) {
S1__S1_S2__S2__S2_S1_Test[] ss = this.ss;
             LL_Result[] rs = this.rs;
             for (int c = start; c < end; c++) {
               ss[c].actor3();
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
     * Main worker for actor4 with tid 3. Its round loop, checkpoints, quarter consumption and
     * WorkerSync replacement match the actor1 worker.
     */
    public class EvbelixThread_actor4 extends CounterThread<LL_Result> {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        S1__S1_S2__S2__S2_S1_Test s;

        public EvbelixThread_actor4(S1__S1_S2__S2__S2_S1_Test[] ss, LL_Result[] rs, S1__S1_S2__S2__S2_S1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LL_Result> internalRun() {
             return evbelix_iteration_actor4();
        }

        @SuppressWarnings("all")
        private Counter<LL_Result> evbelix_iteration_actor4() {
            final int strides = S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.strideSize * S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.strideCount;
            final int size = S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.strideSize;
            // tid 3 selects localAffinityMap[3] and the last quarter, which ends exactly at
            // strides because (3+1)*strides/4 equals strides.
            final int tid = 3;
            Counter<LL_Result> counter = new Counter<>();
            if (S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.localAffinityMap[tid]);
            }
            while (true) {
                final WorkerSync sync = S1__S1_S2__S2__S2_S1_Test_jcstress.this.workerSync;
                int check = 0;
                for (int c = 0; c < strides; c+=size) {
  evbelix_stride_actor4(c, c + size);
  check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strides, tid);
                    break;
                } else {
                    // Reinitialization runs before the new WorkerSync is installed and before
                    // postUpdate, so this quarter is reset before this worker starts its next
                    // round.
                    S1__S1_S2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, strides, tid);
                    if (sync.tryStartUpdate()) {
                         S1__S1_S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_S2__S2__S2_S1_Test_jcstress.this.control.stopping, 4, S1__S1_S2__S2__S2_S1_Test_jcstress.this.config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        @SuppressWarnings("all")
        private void evbelix_stride_actor4(int start, int end) {
S1__S1_S2__S2__S2_S1_Test[] ss = this.ss;
             LL_Result[] rs = this.rs;
             for (int c = start; c < end; c++) {
               ss[c].actor4();
             }
        }

        /**
         * Clears the references held by this worker so the arrays can be collected after the run.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
