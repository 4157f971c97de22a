/*
 * Runs a two-thread test over StringTest objects, where one thread calls actor1 on each object and
 * the other calls actor2 with that object's L_Result, and counts the outcomes. sanityCheck first
 * runs a single pair once to surface exceptions, then passes TestResourceEstimator to the config,
 * which measures allocated bytes and elapsed nanoseconds. internalRun allocates strideSize *
 * strideCount object pairs, starts both workers, sleeps for config.time and then sets
 * control.stopping. The workers walk the arrays in strides and meet at WorkerSync checkpoints;
 * after each round each worker records and resets its half of the pairs.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.fields.opaque;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.L_Result;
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

public final class StringTest_evbelix extends Runner<L_Result> {
    /**
     * Replaced each round by whichever worker wins tryStartUpdate; volatile so the other worker's
     * next read sees the new instance.
     */
    volatile WorkerSync workerSync;
    public StringTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<L_Result> counter) throws Throwable {
        // The API check runs before resource sizing, so an exception thrown by an actor propagates
        // before any sizing work is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Single-shot thread for the API check; it is always built with a null t, and r is only
     * cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        StringTest t;
        StringTest s;
        L_Result r;

        public EvbelixThread_APICheck_actor1(StringTest t, StringTest s, L_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
        StringTest t;
        StringTest s;
        L_Result r;

        public EvbelixThread_APICheck_actor2(StringTest t, StringTest s, L_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs both actors at once on one fresh StringTest and records the single result with weight
     * 1. If actor1 threw, its Throwable is rethrown before actor2 is joined, so actor2's error is
     * not reported in that case.
     */
    private void evbelix_sanityCheck_API(Counter<L_Result> counter) throws Throwable {
        StringTest s = new StringTest();
        L_Result r = new L_Result();

        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(null, s, r);

        actor1Thread.start();
        actor2Thread.start();

        actor1Thread.join();
        if (actor1Thread.throwable() != null) throw actor1Thread.throwable();
        actor1Thread.purge();

        actor2Thread.join();
        if (actor2Thread.throwable() != null) throw actor2Thread.throwable();
        actor2Thread.purge();

        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size objects and returns the growth of
     * AllocProfileSupport.getAllocatedBytes() across the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        StringTest[] ss;
        L_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(StringTest[] ss, L_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long tb = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - tb;
        }

        private void evbelix_check_actor1(StringTest[] ss, L_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but passes each object its own L_Result at the same
     * index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        StringTest[] ss;
        L_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(StringTest[] ss, L_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long tb = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - tb;
        }

        private void evbelix_check_actor2(StringTest[] ss, L_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Each runWith call adds bytes to es[0] and elapsed nanoseconds to es[1] for one run of level
     * object pairs.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<L_Result> counter;

        public TestResourceEstimator(Counter<L_Result> counter) {
            this.counter = counter;
        }

        public void runWith(int level, long[] es) {
            long t1 = System.nanoTime();
            long b1 = AllocProfileSupport.getAllocatedBytes();

            StringTest[] ss = new StringTest[level];
            L_Result[] rs = new L_Result[level];

            for (int i = 0; i < level; i++) {
                StringTest s = new StringTest();
                L_Result r = new L_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ss, rs, level);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ss, rs, level);

            actor1Thread.start();
            actor2Thread.start();

            // If the join is interrupted, the thread's byte count is not added and purge is
            // skipped.
            try {
                actor1Thread.join();
                es[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException e) { }

            try {
                actor2Thread.join();
                es[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException e) { }

            // Results are recorded only after both joins, so each L_Result holds the effects of
            // both actors.
            for (int i = 0; i < level; i++) {
                counter.record(rs[i], 1);
            }

            long t2 = System.nanoTime();
            long b2 = AllocProfileSupport.getAllocatedBytes();

            // es[0] gets this whole-run delta on top of the two per-actor deltas added above, so
            // worker bytes are counted in both.
            es[0] += b2 - b1;
            es[1] += t2 - t1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<L_Result> counter) throws Throwable {
        // runWith records its results into the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<L_Result>> internalRun() {
        // For example, strideSize 4 and strideCount 3 give 12 object and result pairs, walked as 3
        // strides.
        int size = config.strideSize * config.strideCount;
        StringTest[] ss = new StringTest[size];
        L_Result[] rs = new L_Result[size];

        for (int i = 0; i < size; i++) {
            ss[i] = new StringTest();
            rs[i] = new L_Result();
        }

        // The first WorkerSync is built with false for two workers, so the first round always runs
        // fully.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failure to bind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try { AffinitySupport.tryBind(); } catch (Exception e) { /* ignore */ }
        }

        ArrayList<CounterThread<L_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<?> thread : threads) {
            thread.start();
        }
        // With time at zero or below, stopping is set at once. The flag still reaches workers only
        // through the next WorkerSync, built after a completed round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        control.stopping = true;
        return threads;
    }

    /**
     * Splits the arrays by thread index: s1 = thread * size / 2 and s2 = (thread + 1) * size / 2.
     * With size 7, thread 0 covers 0 to 2 and thread 1 covers 3 to 6, so each index is recorded
     * once. Nothing is reset, since no later round follows.
     */
    public static void evbelix_ni_consume_final(Counter<L_Result> counter, StringTest[] ss, L_Result[] rs, StringTest ignored, int size, int thread) {
        int s1 = (thread + 0) * size / 2;
        int s2 = (thread + 1) * size / 2;
        for (int index = s1; index < s2; index++) {
            L_Result r = rs[index];
            StringTest s = ss[index];
            counter.record(r, 1);
            // object is not reused
        }
    }

    /**
     * Covers the same half as the final consume. It records each result, then clears s.x and r.r1
     * so the next round starts from null values. Recording must come before r.r1 is cleared.
     */
    public static void evbelix_consume_reinit(Counter<L_Result> counter, StringTest[] ss, L_Result[] rs, StringTest ignored, int size, int thread) {
        int s1 = (thread + 0) * size / 2;
        int s2 = (thread + 1) * size / 2;
        for (int index = s1; index < s2; index++) {
            L_Result r = rs[index];
            StringTest s = ss[index];
            s.x = null;
            counter.record(r, 1);
            r.r1 = null;
        }
    }

    /**
     * Worker for actor1; internalRun builds it with a null t.
     */
    public class EvbelixThread_actor1 extends CounterThread<L_Result> {
        StringTest[] ss;
        L_Result[] rs;
        StringTest t;
        public EvbelixThread_actor1(StringTest[] ss, L_Result[] rs, StringTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<L_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops until a round ends with stopping set, then returns the counter it filled.
         */
        private Counter<L_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<L_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Reads workerSync once per round, so every checkpoint and flag in the round uses
                // the same instance even after the other worker replaces the field.
                WorkerSync s = workerSync;
                int c = 0;
                for (int index = 0; index < size; index += stride) {
                    evbelix_stride_actor1(index, index + stride);
                    // c grows by 2 per stride, one per worker. With three strides, the waits are
                    // at 2, 4 and 6.
                    c += 2;
                    s.awaitCheckpoint(c);
                }
                // The final round records half 0 without resetting it and ends the worker.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, size, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, t, size, 0);
                // Only the worker that wins tryStartUpdate publishes the next WorkerSync, built
                // from control.stopping. Both workers then call postUpdate on the old instance.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Calls actor1 on each object in the half-open range [s, e).
         */
        private void evbelix_stride_actor1(int s, int e) {
            StringTest[] ss = this.ss;
            L_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                final StringTest s0 = ss[i];
                s0.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor2; it mirrors actor1 but uses affinity slot 1 and consumes half 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<L_Result> {
        StringTest[] ss;
        L_Result[] rs;
        StringTest t;
        public EvbelixThread_actor2(StringTest[] ss, L_Result[] rs, StringTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<L_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1. Because both workers use the same c values, they stay in
         * step stride by stride.
         */
        private Counter<L_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<L_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int c = 0;
                for (int index = 0; index < size; index += stride) {
                    evbelix_stride_actor2(index, index + stride);
                    c += 2;
                    s.awaitCheckpoint(c);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, size, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, t, size, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Calls actor2 on each object in [s, e), passing the L_Result at the same index.
         */
        private void evbelix_stride_actor2(int s, int e) {
            StringTest[] ss = this.ss;
            L_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                final StringTest s0 = ss[i];
                final L_Result r1 = rs[i];
                int x = r1.evbelix_trap;
                s0.actor2(r1);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
}
