/*
 * Runs a four-actor concurrency test whose results hold three ints, in three phases. sanityCheck
 * first runs each actor once on one shared state, then lets an estimator size the strides by
 * measuring allocated bytes and elapsed time. internalRun fills arrays of state/result pairs,
 * starts four worker threads and sleeps for the configured time before raising the stop flag. Each
 * worker runs its actor over every index, stride by stride, checking in with the shared WorkerSync
 * after each stride. After each full pass it arbitrates and records its own quarter of the
 * indices, resetting them unless the pass was the last.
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

public final class L1_S1__S1_S1__S2__S2_Test_jcstress extends Runner<III_Result> {
    /**
     * Volatile, so a WorkerSync swapped in by one worker between passes is seen by the others when
     * they reread this field at the top of their next pass.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so if it throws, the resource estimation never starts.
     */
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Check thread for actor1, the only actor here that writes into the result object; the actor2
     * to actor4 check threads keep r only so purge can drop it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__S1_S1__S2__S2_Test t;
        L1_S1__S1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1_S1__S2__S2_Test t, L1_S1__S1_S1__S2__S2_Test s, III_Result r) {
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
            // The t field is always passed as null by evbelix_sanityCheck_API.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 check thread, except actor2 is called without the result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__S1_S1__S2__S2_Test t;
        L1_S1__S1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1_S1__S2__S2_Test t, L1_S1__S1_S1__S2__S2_Test s, III_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__S1_S1__S2__S2_Test t;
        L1_S1__S1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1_S1__S2__S2_Test t, L1_S1__S1_S1__S2__S2_Test s, III_Result r) {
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
        L1_S1__S1_S1__S2__S2_Test t;
        L1_S1__S1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1_S1__S2__S2_Test t, L1_S1__S1_S1__S2__S2_Test s, III_Result r) {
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
     * All four check threads share one state object and one result, so a single run checks that
     * every actor and the arbiter can be called. The result is counted once.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_S1__S1_S1__S2__S2_Test state = new L1_S1__S1_S1__S2__S2_Test();
        III_Result res;
        res = new III_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, state, res);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, state, res);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, state, res);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, state, res);

        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins happen in actor order, and each thread's stored failure is rethrown before the
        // next join. The first failing actor in that order is the one reported.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();

        // The arbiter runs only after all four joins, so it sees everything the actors wrote to
        // the shared state.
        state.arbiter(res);
        counter.record(res, 1L);
    }

    /**
     * Runs actor1 over the first size entries of the arrays and returns the change in
     * AllocProfileSupport's allocated-byte count across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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

        private void evbelix_check_actor4(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the config try candidate sizes. Each runWith call adds bytes to results[0] and
     * nanoseconds to results[1], and records every outcome into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Time and bytes are sampled before the arrays are built, so the overall figures
            // include allocation, the four threads, arbitration and recording.
            long startTimeOverall = System.nanoTime();
            long startBytesOverall = AllocProfileSupport.getAllocatedBytes();

            L1_S1__S1_S1__S2__S2_Test[] ss = new L1_S1__S1_S1__S2__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            // Each index gets its own fresh state and result, so the four threads share per-index
            // objects but never reuse one across indices.
            for (int c = 0; c < size; c++) {
                L1_S1__S1_S1__S2__S2_Test s = new L1_S1__S1_S1__S2__S2_Test();
                rs[c] = new III_Result();
                ss[c] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // results[0] gets each thread's own byte delta on top of the overall delta added at
            // the end. If a join is interrupted, that thread's count and purge are skipped without
            // an error.
            try { t1.join(); results[0] += t1.result(); t1.purge();; }   catch (InterruptedException e) { }
            try { t2.join(); results[0] += t2.result(); t2.purge();; }   catch (InterruptedException e) { }
            try { t3.join(); results[0] += t3.result(); t3.purge();; }   catch (InterruptedException e) { }
            try { t4.join(); results[0] += t4.result(); t4.purge();; }   catch (InterruptedException e) { }

            // Arbitration starts only after the last join, so every actor has finished with every
            // index before any outcome is read.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }

            long endTimeOverall = System.nanoTime();
            long endBytesOverall = AllocProfileSupport.getAllocatedBytes();

            // With size 1000, each call adds the four per-thread byte deltas plus the whole-call
            // byte delta to results[0], and the wall-clock nanoseconds to results[1].
            results[0] += (endBytesOverall - startBytesOverall);
            results[1] += (endTimeOverall - startTimeOverall);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // The config drives the estimator with sizes of its choosing and adjusts its stride count
        // from the figures returned; what it picks is decided there.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Allocates all pairs up front, publishes a fresh WorkerSync, starts the four workers and
     * returns them after the run time ends. The workers finish their current pass on their own
     * after the stop flag is set.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        int strides = config.strideCount;
        // With strideSize 100 and strideCount 5, size is 500: each worker makes 5 strides of 100
        // indices per pass.
        int size = config.strideSize * strides;
        L1_S1__S1_S1__S2__S2_Test[] ss = new L1_S1__S1_S1__S2__S2_Test[size];
        III_Result[] rs = new III_Result[size];
        for (int c = 0; c < size; c++) {
            L1_S1__S1_S1__S2__S2_Test s = new L1_S1__S1_S1__S2__S2_Test();
            III_Result r = new III_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // The first WorkerSync is built with stopping false, so at least one full pass runs before
        // any worker can see a stop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind only leaves this thread unbound; the run goes on.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        // The s argument is null for every worker; they work only through the ss and rs arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<III_Result> t : threads) {
            t.start();
        }

        // With a time of zero or less there is no sleep, so stopping is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Workers never read this flag directly. It reaches them only through the next WorkerSync
        // built with control.stopping, which ends the pass after that.
        control.stopping = true;
        return threads;
    }

    /**
     * Used after the final pass: arbitrates and records its quarter but resets nothing, since no
     * pass follows. The s argument is not read.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1_S1__S2__S2_Test s, int size, int c) {
        // each of the 4 actors consumes its own quarter of the results
        int from = c * size / 4;
        // Integer division makes the quarters meet exactly. For size 10: c=0 covers 0..1, c=1
        // covers 2..4, c=2 covers 5..6, c=3 covers 7..9.
        int to = (c + 1) * size / 4;
        for (int i = from; i < to; i++) {
            III_Result r = rs[i];
            L1_S1__S1_S1__S2__S2_Test t = ss[i];
            t.arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Used between passes on the same quarter split as the final consume, so each index is
     * arbitrated and recorded by exactly one worker per pass.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1_S1__S2__S2_Test s, int size, int c) {
        int from = c * size / 4;
        int to = (c + 1) * size / 4;
        for (int i = from; i < to; i++) {
            III_Result r = rs[i];
            L1_S1__S1_S1__S2__S2_Test t = ss[i];
            t.arbiter(r);
            // The state is cleared only after the arbiter has read it, so the next pass starts
            // from zeroed fields.
            t.x1 = 0;
            t.x2 = 0;
            counter.record(r, 1L);
            // The result is zeroed only after counter.record has taken its values, so each
            // recorded outcome is the one the arbiter saw.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Worker for actor1, index 0 in the quarter split and the affinity map. It loops over full
     * passes until a WorkerSync built with stopping set ends one, and then returns its counter.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1__S1_S1__S2__S2_Test s;

        public EvbelixThread_actor1(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {
            // Stride values are read from config on this thread; size is always a whole number of
            // strides, so the last stride ends exactly at size.
            int strides = config.strideCount;
            int size = config.strideSize * strides;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();

            final int c = 0;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The WorkerSync is read once per pass, so the whole pass uses the same object
                // even if another worker publishes a new one.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // The checkpoint grows by 4 per stride, matching the four workers given to the
                // WorkerSync, so stride k waits on 4*k. With 5 strides the waits are at 4, 8, 12,
                // 16 and 20.
                for (int s = 0; s < size; s += stride) {
                    evbelix_stride_actor1(s, s+stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // The stop decision comes from the WorkerSync used for this pass, not from
                // control, so all four workers end on the same pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, c);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, c);
                    // Only the worker whose tryStartUpdate succeeds builds the next WorkerSync,
                    // taking the current control.stopping. postUpdate is then called by every
                    // worker, winner or not, before the next pass.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Calls actor1 for each index in [from, to), each on its own state and result pair.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S1__S1_S1__S2__S2_Test s = ss[i];
                III_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; s = null;
        }
    }

    /**
     * Same loop as the actor1 worker with c = 1 and affinity slot 1. actor2 writes no result, so
     * the stride never touches rs.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1__S1_S1__S2__S2_Test s;

        public EvbelixThread_actor2(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int strides = config.strideCount;
            int size = config.strideSize * strides;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();

            final int c = 1;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int s = 0; s < size; s += stride) {
                    evbelix_stride_actor2(s, s+stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, c);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, c);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Only the state objects are touched; the rs array is copied locally but not read.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; s = null;
        }
    }

    /**
     * Same loop as the actor2 worker with c = 2 and affinity slot 2, running actor3.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1__S1_S1__S2__S2_Test s;

        public EvbelixThread_actor3(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int strides = config.strideCount;
            int size = config.strideSize * strides;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();

            final int c = 2;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int s = 0; s < size; s += stride) {
                    evbelix_stride_actor3(s, s+stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, c);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, c);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; s = null;
        }
    }

    /**
     * Same loop as the actor2 worker with c = 3 and affinity slot 3, running actor4. Its quarter
     * runs through to size itself.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1__S1_S1__S2__S2_Test s;

        public EvbelixThread_actor4(L1_S1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int strides = config.strideCount;
            int size = config.strideSize * strides;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();

            final int c = 3;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int s = 0; s < size; s += stride) {
                    evbelix_stride_actor4(s, s+stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, c);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, c);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Calls actor4 on each state in [from, to); results are left to actor1's thread and the
         * arbiter.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_S1__S1_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor4();
            }
        }

        /**
         * Dropping the array references lets this thread stop holding the test data once its
         * counter has been returned.
         */
        @Override
        public void purge() {
            ss = null; rs = null; s = null;
        }
    }

}
