/*
 * Runs a four-actor concurrency test over many fresh test instances and tallies the outcomes
 * judged by arbiter into a Counter of LLL_Result. sanityCheck first runs each actor once on a
 * single instance, then hands TestResourceEstimator to config.adjustStrideCount, which times a
 * trial batch and measures its allocation. internalRun then fills strideSize * strideCount
 * instance and result slots. It starts four CounterThreads, each calling one actor over every slot
 * stride by stride, and sets control.stopping after config.time milliseconds. The workers share
 * the volatile workerSync: after each round every thread judges and resets its own quarter of the
 * slots, and one thread installs a fresh WorkerSync that carries the stop flag into the next
 * round.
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
 * config and control are used unqualified throughout and nothing here declares them, so they come
 * from Runner.
 */
public final class S1__S1__S1__S1_L1_L1_Test_jcstress extends Runner<LLL_Result> {
    /**
     * Shared by the four worker threads and replaced between rounds; it is volatile so a
     * replacement made by one worker is seen by the others when they re-read it at the top of
     * their next round.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1__S1_L1_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        // The API check runs first, on a single instance, so an actor or arbiter that throws fails
        // before any sizing work starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s; t and r are held only so that purge can drop
     * them.
     */
    static private class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1__S1_L1_L1_Test t;
        S1__S1__S1__S1_L1_L1_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1__S1_L1_L1_Test t, S1__S1__S1__S1_L1_L1_Test s, LLL_Result r) {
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
    static private class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1__S1_L1_L1_Test t;
        S1__S1__S1__S1_L1_L1_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1__S1_L1_L1_Test t, S1__S1__S1__S1_L1_L1_Test s, LLL_Result r) {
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
    static private class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1__S1_L1_L1_Test t;
        S1__S1__S1__S1_L1_L1_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1__S1_L1_L1_Test t, S1__S1__S1__S1_L1_L1_Test s, LLL_Result r) {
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
     * Unlike the other three API-check threads, this one passes the shared result r into actor4,
     * the only actor here that takes one.
     */
    static private class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1__S1_L1_L1_Test t;
        S1__S1__S1__S1_L1_L1_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1__S1_L1_L1_Test t, S1__S1__S1__S1_L1_L1_Test s, LLL_Result r) {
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
     * Starts all four actors on one fresh instance and one fresh result, then joins them in actor
     * order. The first throwable found in that order is rethrown, so a failure in actor3 is
     * reported only if actor1 and actor2 finished cleanly. arbiter runs only after all four joins,
     * so it sees every actor's writes, and the single outcome is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        S1__S1__S1__S1_L1_L1_Test s = new S1__S1__S1__S1_L1_L1_Test();
        LLL_Result r = new LLL_Result();
        // The first constructor argument is null for every thread; internalRun reads only s and r.
        VoidThread tactor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread tactor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread tactor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread tactor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        tactor1.start();
        tactor2.start();
        tactor3.start();
        tactor4.start();
        tactor1.join();
        if (tactor1.throwable() != null) throw tactor1.throwable();
        tactor1.purge();
        tactor2.join();
        if (tactor2.throwable() != null) throw tactor2.throwable();
        tactor2.purge();
        tactor3.join();
        if (tactor3.throwable() != null) throw tactor3.throwable();
        tactor3.purge();
        tactor4.join();
        if (tactor4.throwable() != null) throw tactor4.throwable();
        tactor4.purge();
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Calls actor1 on every instance in ss and returns the change in
     * AllocProfileSupport.getAllocatedBytes() across that loop.
     */
    static private class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1__S1_L1_L1_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1__S1_L1_L1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // Both readings sit inside internalRun, so the thread's own start-up falls outside the
            // measured span.
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(S1__S1__S1__S1_L1_L1_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    static private class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1__S1_L1_L1_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1__S1_L1_L1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(S1__S1__S1__S1_L1_L1_Test[] ss, LLL_Result[] rs, int size) {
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
    static private class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1__S1_L1_L1_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1__S1_L1_L1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(S1__S1__S1__S1_L1_L1_Test[] ss, LLL_Result[] rs, int size) {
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
    /**
     * Pairs ss[i] with rs[i] by index; the other resource-check threads never touch rs.
     */
    static private class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1__S1_L1_L1_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1__S1_L1_L1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor4(S1__S1__S1__S1_L1_L1_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * A trial run that config.adjustStrideCount drives; every outcome of the trial is recorded
     * into the counter given to sanityCheck.
     */
    static private class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to estimates rather than overwriting them, so repeated calls accumulate.
         * estimates[0] gains each actor thread's allocation delta plus the allocation across the
         * whole call, and estimates[1] gains elapsed wall time in nanoseconds. For example, with
         * iters = 1000 it builds 1000 instance and result pairs, runs all four actors concurrently
         * over them, then judges and records 1000 outcomes.
         */
        @Override
        public void runWith(int iters, long[] estimates) {
            long startNs = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            S1__S1__S1__S1_L1_L1_Test[] ss = new S1__S1__S1__S1_L1_L1_Test[iters];
            LLL_Result[] rs = new LLL_Result[iters];
            for (int i = 0; i < iters; i++) {
                ss[i] = new S1__S1__S1__S1_L1_L1_Test();
                rs[i] = new LLL_Result();
            }
            LongThread tactor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            LongThread tactor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            LongThread tactor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
            LongThread tactor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);
            tactor1.start();
            tactor2.start();
            tactor3.start();
            tactor4.start();
            // An interrupted join skips that thread's result and purge and moves on to the next
            // thread.
            try {
                tactor1.join();
                estimates[0] += tactor1.result();
                tactor1.purge();
            } catch (InterruptedException e) { /* do nothing */}
            try {
                tactor2.join();
                estimates[0] += tactor2.result();
                tactor2.purge();
            } catch (InterruptedException e) { /* do nothing */}
            try {
                tactor3.join();
                estimates[0] += tactor3.result();
                tactor3.purge();
            } catch (InterruptedException e) { /* do nothing */}
            try {
                tactor4.join();
                estimates[0] += tactor4.result();
                tactor4.purge();
            } catch (InterruptedException e) { /* do nothing */}
            // Judging happens after the join blocks, so arbiter reads the state left by the
            // actors, and recording follows in a separate pass.
            for (int i = 0; i < iters; i++) {
                S1__S1__S1__S1_L1_L1_Test s = ss[i];
                LLL_Result r = rs[i];
                s.arbiter(r);
            }
            for (int i = 0; i < iters; i++) {
                LLL_Result r = rs[i];
                counter.record(r, 1);
            }
            long stopNs = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            estimates[0] += stopAlloc - startAlloc;
            estimates[1] += stopNs - startNs;
        }
    }

    /**
     * Hands the estimator, bound to the same counter, to config.adjustStrideCount, so the trial
     * outcomes land in that counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // The total slot count, which every worker walks in full. For example, strideSize 50 and
        // strideCount 4 give 200 slots covered in 4 strides of 50.
        int strides = config.strideSize * config.strideCount;
        S1__S1__S1__S1_L1_L1_Test[] ss = new S1__S1__S1__S1_L1_L1_Test[strides];
        LLL_Result[] rs = new LLL_Result[strides];
        for (int i = 0; i < strides; i++) {
            ss[i] = new S1__S1__S1__S1_L1_L1_Test();
            rs[i] = new LLL_Result();
        }
        // Built before any worker starts, so each worker reads a non-null sync on its first round.
        // 4 is the number of worker threads, and false means the first round never ends the run.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the threads start; each new WorkerSync copies this flag, so it decides
        // whether a later round is the last.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A binding failure is ignored and the run goes on unbound; each worker also binds
                // itself in its own iteration method.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        ArrayList<CounterThread<LLL_Result>> ts = new ArrayList<>(4);
        // The null last argument becomes each thread's s1, which the consumers overwrite before
        // reading.
        ts.add(new EvbelixThread_actor1(ss, rs, null));
        ts.add(new EvbelixThread_actor2(ss, rs, null));
        ts.add(new EvbelixThread_actor3(ss, rs, null));
        ts.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLL_Result> t : ts) t.start();
        // With config.time zero or less the flag is set almost at once. At least two rounds still
        // run, because the first WorkerSync was built with stopping false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // ignore
            }
        }
        // Workers see this flag only through a WorkerSync built after this write, so they keep
        // going until the round using such a sync ends.
        control.stopping = true;
        // Returned without joining; the threads are still running, and each produces its own
        // Counter from internalRun.
        return ts;
    }
    /**
     * Final-round consumer. It judges and records like evbelix_consume_reinit but leaves the
     * state alone, because no further round will reuse these slots.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, S1__S1__S1__S1_L1_L1_Test[] ss, LLL_Result[] rs, S1__S1__S1__S1_L1_L1_Test s1, int strides, int threadNum) {
        {
            // Splits the slots into four contiguous quarters by integer division. With strides =
            // 10, threads 0 to 3 get [0,2), [2,5), [5,7) and [7,10), so each slot is judged by
            // exactly one thread and none is skipped. (threadNum + 1) * strides must fit in an
            // int.
            int index = threadNum * strides / 4;
            int limit = (threadNum + 1) * strides / 4;
            for (; index < limit; index++) {
                LLL_Result r = rs[index];
                // Each slot's instance replaces the s1 argument; the incoming value is never read.
                s1 = ss[index];
                s1.arbiter(r);
                counter.record(r, 1);
            }
        }
    }
    /**
     * Uses the same quarter split as the final consumer, but after judging each slot it clears
     * that slot for the next round.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, S1__S1__S1__S1_L1_L1_Test[] ss, LLL_Result[] rs, S1__S1__S1__S1_L1_L1_Test s1, int strides, int threadNum) {
        {
            int index = threadNum * strides / 4;
            int limit = (threadNum + 1) * strides / 4;
            for (; index < limit; index++) {
                LLL_Result r = rs[index];
                s1 = ss[index];
                s1.arbiter(r);
                // Cleared after arbiter has read the instance, so the next round's actors start
                // from null again.
                s1.x1 = null;
                counter.record(r, 1);
                // The result fields are cleared only after record, so the counted outcome holds
                // this round's values.
                r.r1 = null;
                r.r2 = null;
                r.r3 = null;
            }
        }
    }

    /**
     * Declared as an inner class rather than a static one so it can read the runner's config,
     * control and workerSync directly. Each round it runs actor1 across all slots, then judges
     * quarter 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        S1__S1__S1__S1_L1_L1_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1__S1_L1_L1_Test s1;

        public EvbelixThread_actor1(S1__S1__S1__S1_L1_L1_Test[] ss, LLL_Result[] rs, S1__S1__S1__S1_L1_L1_Test s1) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s1 = s1;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops in rounds until a round's sync reports stopping, then returns the counter holding
         * the outcomes this thread judged. m and stride are read once, so every round walks the
         * same slots.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            int m = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<LLL_Result>();
            if (config.localAffinity) {
                // Index 0 of the affinity map belongs to this first worker; the other workers use
                // indices 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // Read once per round, so the whole round uses one sync even after another worker
                // replaces the field.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < m; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    // Grows by the worker count each stride, so all four threads pass the same
                    // values 4, 8, 12 and so on; with strideCount 3, a round ends at 12.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // The final round judges this thread's quarter without resetting it and leaves
                    // the loop.
                    evbelix_ni_consume_final(cnt, ss, rs, s1, m, 0);
                    return cnt;
                } else {
                    // Judges and resets this thread's quarter before postUpdate, so the quarter is
                    // ready before this thread starts its next round.
                    evbelix_consume_reinit(cnt, ss, rs, s1, m, 0);
                    // Only the thread whose tryStartUpdate returns true installs the next sync,
                    // and that sync carries the current stop flag.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Walks the half-open range [l, r) of shared instances; actor1 takes no result argument.
         */
        private void evbelix_stride_actor1(int l, int r) {
            S1__S1__S1__S1_L1_L1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int j = l; j < r; j++) {
                ss[j].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s1 = null;
        }
    }

    /**
     * Runs the same round loop as actor1's thread, but calls actor2, binds to localAffinityMap[1]
     * and judges quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        S1__S1__S1__S1_L1_L1_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1__S1_L1_L1_Test s1;

        public EvbelixThread_actor2(S1__S1__S1__S1_L1_L1_Test[] ss, LLL_Result[] rs, S1__S1__S1__S1_L1_L1_Test s1) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s1 = s1;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int m = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<LLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < m; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, s1, m, 1);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, s1, m, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor2(int l, int r) {
            S1__S1__S1__S1_L1_L1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int j = l; j < r; j++) {
                ss[j].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s1 = null;
        }
    }

    /**
     * Runs the same round loop, but calls actor3, binds to localAffinityMap[2] and judges quarter
     * 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        S1__S1__S1__S1_L1_L1_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1__S1_L1_L1_Test s1;

        public EvbelixThread_actor3(S1__S1__S1__S1_L1_L1_Test[] ss, LLL_Result[] rs, S1__S1__S1__S1_L1_L1_Test s1) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s1 = s1;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int m = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<LLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < m; i += stride) {
                    evbelix_stride_actor3(i, i + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, s1, m, 2);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, s1, m, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor3(int l, int r) {
            S1__S1__S1__S1_L1_L1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int j = l; j < r; j++) {
                ss[j].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s1 = null;
        }
    }

    /**
     * Runs the same round loop, binding to localAffinityMap[3] and judging quarter 3. It differs
     * from the others by handing each instance its result slot.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        S1__S1__S1__S1_L1_L1_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1__S1_L1_L1_Test s1;

        public EvbelixThread_actor4(S1__S1__S1__S1_L1_L1_Test[] ss, LLL_Result[] rs, S1__S1__S1__S1_L1_L1_Test s1) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s1 = s1;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4() {
            int m = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<LLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < m; i += stride) {
                    evbelix_stride_actor4(i, i + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, s1, m, 3);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, s1, m, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Walks [l, r), pairing ss[j] with rs[j] by index so that actor4 writes into the same slot
         * that is later judged for that instance.
         */
        private void evbelix_stride_actor4(int l, int r) {
            S1__S1__S1__S1_L1_L1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int j = l; j < r; j++) {
                S1__S1__S1__S1_L1_L1_Test s = ss[j];
                LLL_Result r1 = rs[j];
                // reading the field traps on a null result before the actor runs
                int ret = r1.evbelix_trap;
                s.actor4(r1);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s1 = null;
        }
    }

}
