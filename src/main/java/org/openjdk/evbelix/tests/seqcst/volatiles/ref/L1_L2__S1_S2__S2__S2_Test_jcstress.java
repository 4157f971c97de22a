/*
 * Runs a four-actor concurrency test over arrays of state and result objects, first as a sanity
 * pass and then as a timed run. sanityCheck drives one instance through all four actors, then
 * hands a resource estimator to the config to adjust the stride count. internalRun builds
 * strideSize*strideCount state/result pairs, starts one worker per actor and sleeps for
 * config.time before raising control.stopping. Each worker sweeps every pair stride by stride,
 * meeting the others at WorkerSync checkpoints. After each full pass, each worker arbitrates and
 * records its own quarter of the pairs, and one worker installs a fresh WorkerSync for the next
 * pass.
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
 * Ties a four-actor state class and LLLL_Result to the Runner base; the nested thread classes do
 * the work and share the state arrays built here.
 */
public final class L1_L2__S1_S2__S2__S2_Test_jcstress extends Runner<LLLL_Result> {
    /**
     * Written by internalRun and replaced by whichever worker wins tryStartUpdate after a pass. It
     * is volatile so a worker re-reading it at the top of its next pass sees the newest instance.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1_S2__S2__S2_Test_jcstress(final ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(final Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance and passes it the result object. t is held only so
     * purge can drop it, and callers here pass null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1_S2__S2__S2_Test t;
        L1_L2__S1_S2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1_S2__S2__S2_Test t, L1_L2__S1_S2__S2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 is the one actor given the result object; actors 2 to 4 are called with no
            // argument.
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
     * Same shape as the actor1 check thread, but it calls actor2 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1_S2__S2__S2_Test t;
        L1_L2__S1_S2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1_S2__S2__S2_Test t, L1_L2__S1_S2__S2__S2_Test s, LLLL_Result r) {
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
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1_S2__S2__S2_Test t;
        L1_L2__S1_S2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1_S2__S2__S2_Test t, L1_L2__S1_S2__S2__S2_Test s, LLLL_Result r) {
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
     * Same shape as the actor2 check thread, calling actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1_S2__S2__S2_Test t;
        L1_L2__S1_S2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1_S2__S2__S2_Test t, L1_L2__S1_S2__S2__S2_Test s, LLLL_Result r) {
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
     * Runs a single state instance through all four actors on separate threads, then arbitrates
     * and records exactly one result. This catches an actor that throws before the long run
     * begins.
     */
    private void evbelix_sanityCheck_API(final Counter<LLLL_Result> counter) throws Throwable {
        final L1_L2__S1_S2__S2__S2_Test s = new L1_L2__S1_S2__S2__S2_Test();
        final LLLL_Result r = new LLLL_Result();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread thread4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads start before any join, so the actors can overlap on the shared
        // instance.
        thread1.start();
        thread2.start();
        thread3.start();
        thread4.start();
        // Joins run in order 1 to 4, and the first stored throwable is rethrown at once. Threads
        // after a failing one are then neither joined nor purged.
        thread1.join();
        if (thread1.throwable() != null) throw thread1.throwable();
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) throw thread2.throwable();
        thread2.purge();
        thread3.join();
        if (thread3.throwable() != null) throw thread3.throwable();
        thread3.purge();
        thread4.join();
        if (thread4.throwable() != null) throw thread4.throwable();
        thread4.purge();
        // arbiter runs only after all four joins, so it sees the finished writes of every actor.
        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over iters pre-built pairs and returns the change in
     * AllocProfileSupport.getAllocatedBytes across the loop. runWith adds that figure to its
     * allocation total.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1_S2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, iters);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * Requires ss and rs to hold at least iters entries; index i pairs the state ss[i] with
         * the result rs[i].
         */
        private void evbelix_check_actor1(L1_L2__S1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, final int iters) {
            for (int i = 0; i < iters; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measuring shape as the actor1 resource thread, but it calls actor2 on each state with
     * no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1_S2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, iters);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(L1_L2__S1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, final int iters) {
            for (int i = 0; i < iters; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor2 resource thread, calling actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1_S2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, iters);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(L1_L2__S1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, final int iters) {
            for (int i = 0; i < iters; i++) {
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
     * Same as the actor2 resource thread, calling actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S1_S2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int iters;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, int iters) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, iters);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(L1_L2__S1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, final int iters) {
            for (int i = 0; i < iters; i++) {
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
     * Measures one trial of iters instances for config.adjustStrideCount. result[0] gains
     * allocated bytes and result[1] gains elapsed nanoseconds, and every outcome is also recorded
     * in the counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(final int iters, final long[] result) {
            // The time and allocation baselines are taken before the arrays are filled, so both
            // totals include setting up the pairs. For example, iters = 3 builds three states and
            // three results, and each thread then runs its actor three times.
            long ctime0 = System.nanoTime();
            long alloc0 = AllocProfileSupport.getAllocatedBytes();
            L1_L2__S1_S2__S2__S2_Test[] ss = new L1_L2__S1_S2__S2__S2_Test[iters];
            LLLL_Result[] rs = new LLLL_Result[iters];
            for (int i = 0; i < iters; i++) {
                L1_L2__S1_S2__S2__S2_Test s = new L1_L2__S1_S2__S2__S2_Test();
                rs[i] = new LLLL_Result();
                ss[i] = s;
            }
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            LongThread thread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
            LongThread thread4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);
            thread1.start();
            thread2.start();
            thread3.start();
            thread4.start();
            // An InterruptedException skips this thread's result and purge but still moves on to
            // join the next thread.
            try {
                thread1.join();
                // Per-thread allocation figures are added on top of the whole-trial delta added at
                // the end, so result[0] holds the sum of both.
                result[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) { }
            try {
                thread2.join();
                result[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) { }
            try {
                thread3.join();
                result[0] += thread3.result();
                thread3.purge();
            } catch (InterruptedException e) { }
            try {
                thread4.join();
                result[0] += thread4.result();
                thread4.purge();
            } catch (InterruptedException e) { }
            // Arbitration waits until all four threads have been joined, and every result is
            // arbitrated before any is recorded.
            for (int i = 0; i < iters; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < iters; i++) {
                counter.record(rs[i], 1L);
            }
            long ctime1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            result[0] += alloc1 - alloc0;
            result[1] += ctime1 - ctime0;
        }
    }

    /**
     * Passes the estimator to the config, which calls runWith and adjusts strideCount from what it
     * accumulates.
     */
    private void evbelix_sanityCheck_Resource(final Counter<LLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 8 give 800 pairs, and all four workers share
        // them by index.
        int size = config.strideSize * config.strideCount;
        L1_L2__S1_S2__S2__S2_Test[] ss = new L1_L2__S1_S2__S2__S2_Test[size];
        LLLL_Result[] rs = new LLLL_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new L1_L2__S1_S2__S2__S2_Test();
            rs[i] = new LLLL_Result();
        }
        // The initial sync takes false as its first argument and 4 as the worker count. It must
        // exist before the threads start, because each worker reads workerSync at the top of its
        // loop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before start, so a WorkerSync rebuilt during the run is given false until the
        // sleep ends.
        control.stopping = false;
        if (config.localAffinity) {
            // A failure to bind is ignored and the run proceeds without affinity.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) { }
        }
        ArrayList<CounterThread<LLLL_Result>> allThreads = new ArrayList<>(4);
        // null is passed for s; each worker only reassigns s inside the consume helpers, which
        // take it as a parameter.
        allThreads.add(new EvbelixThread_actor1(ss, rs, null));
        allThreads.add(new EvbelixThread_actor2(ss, rs, null));
        allThreads.add(new EvbelixThread_actor3(ss, rs, null));
        allThreads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLLL_Result> t : allThreads) {
            t.start();
        }
        // A time of zero or less skips the sleep, so stopping is raised right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { }
        }
        // Returns while the workers are still running, so the caller must join them and collect
        // their counters. The flag reaches a worker through the first argument of the next
        // WorkerSync a worker builds.
        control.stopping = true;
        return allThreads;
    }

    /**
     * Consumes worker num's slice [num*size/4, (num+1)*size/4) on the last pass, arbitrating and
     * recording without clearing, since no pass follows. For example, size 50 gives 0–12, 12–25,
     * 25–37 and 37–50 for num 0 to 3, so the slices share endpoints and cover each index once.
     * This requires 4*size to fit in an int.
     */
    public static void evbelix_ni_consume_final(final Counter<LLLL_Result> stateCounter, L1_L2__S1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1_S2__S2__S2_Test s, final int size, final int num) {
        int from = num*size/4;
        int to = (num+1)*size/4;
        LLLL_Result r;
        for (int j = from; j < to; j++) {
            r = rs[j];
            s = ss[j];
            s.arbiter(r);
            stateCounter.record(r, 1L);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final, but also resets each pair so the
     * next pass starts from null fields.
     */
    public static void evbelix_consume_reinit(final Counter<LLLL_Result> stateCounter, L1_L2__S1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1_S2__S2__S2_Test s, final int size, final int num) {
        int from = num*size/4;
        int to = (num+1)*size/4;
        LLLL_Result r;
        for (int j = from; j < to; j++) {
            r = rs[j];
            s = ss[j];
            s.arbiter(r);
            // The state fields are cleared only after arbiter has read the pair.
            s.x1 = null;
            s.x2 = null;
            // Recording happens before the result fields are nulled, so the counter sees this
            // pass's values.
            stateCounter.record(r, 1L);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * This thread will drive the action to actor1
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        /**
         * The arrays are shared with the other three workers; this thread calls actor1 on every
         * index but consumes only slice 0.
         */
        L1_L2__S1_S2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1_S2__S2__S2_Test s;

        public EvbelixThread_actor1(L1_L2__S1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor1(){
            // Recomputed from the config, so it matches the array sizes that internalRun used.
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLLL_Result> stateCounter = new Counter<>();
            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to actor1; the other workers use slots 1 to
                // 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The local copy keeps the whole pass on one sync instance even if another worker
                // replaces workerSync in the meantime.
                WorkerSync sync = workerSync;
                int lastStride = 0;
                int checkpoint = 0;
                // size is a multiple of stride, so lastStride lands exactly on size and the last
                // stride ends at the array's end. For example, strideCount 5 gives checkpoints 4,
                // 8, 12, 16 and 20.
                while (lastStride < size) {
                    evbelix_stride_actor1(lastStride, lastStride + stride);
                    lastStride += stride;
                    // actor1 yields:
                    checkpoint += 4;
                    // The target grows by 4 per stride, the same count the WorkerSync was built
                    // with.
                    sync.awaitCheckpoint(checkpoint);
                }
                // On a stopping sync, the worker consumes its slice one last time and exits,
                // returning its counter.
                if (sync.stopping) {
                    evbelix_ni_consume_final(stateCounter, ss, rs, s, size, 0);
                    break;
                } 
                // Slice 0 is reset here only after every stride of the pass has passed its
                // checkpoint.
                evbelix_consume_reinit(stateCounter, ss, rs, s, size, 0);
                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync. It passes control.stopping in the position where internalRun passed
                // false.
                if (sync.tryStartUpdate()) {
                    // can rebuild
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old sync, whether it rebuilt or not.
                sync.postUpdate();
            }
            return stateCounter;
        }

        /**
         * Applies actor1 to each pair in the half-open range [lastStride, nextStride), writing
         * into that pair's result.
         */
        private void evbelix_stride_actor1(int lastStride, int nextStride) {
            final L1_L2__S1_S2__S2__S2_Test[] ss = this.ss;
            final LLLL_Result[] rs = this.rs;
            L1_L2__S1_S2__S2__S2_Test s;
            LLLL_Result r;
            int evbelix_trap;
            for (int j = lastStride; j < nextStride; j++) {
                s = ss[j];
                r = rs[j];
                evbelix_trap = r.evbelix_trap;
                s.actor1(r);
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
     * This thread will drive the action to actor2
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        /**
         * The same arrays as actor1's worker; this one calls actor2 on every index and consumes
         * slice 1.
         */
        L1_L2__S1_S2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1_S2__S2__S2_Test s;

        public EvbelixThread_actor2(L1_L2__S1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2(){
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLLL_Result> stateCounter = new Counter<>();
            if (config.localAffinity) {
                // Slot 1 of the affinity map is used for actor2.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // The local copy pins this pass to one sync, matching the other workers.
                WorkerSync sync = workerSync;
                int lastStride = 0;
                int checkpoint = 0;
                while (lastStride < size) {
                    evbelix_stride_actor2(lastStride, lastStride + stride);
                    lastStride += stride;
                    // actor2 yields:
                    checkpoint += 4;
                    // Advances by 4 per stride, exactly as the other workers do, so the counts
                    // line up.
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // Slice 1 spans size/4 up to 2*size/4.
                    evbelix_ni_consume_final(stateCounter, ss, rs, s, size, 1);
                    break;
                } 
                evbelix_consume_reinit(stateCounter, ss, rs, s, size, 1);
                // The rebuild can come from any worker, whichever wins tryStartUpdate.
                if (sync.tryStartUpdate()) {
                    // can rebuild
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return stateCounter;
        }

        /**
         * Calls actor2 on each state in [lastStride, nextStride); actor2 takes no result argument.
         */
        private void evbelix_stride_actor2(int lastStride, int nextStride) {
            final L1_L2__S1_S2__S2__S2_Test[] ss = this.ss;
            final LLLL_Result[] rs = this.rs;
            L1_L2__S1_S2__S2__S2_Test s;
            for (int j = lastStride; j < nextStride; j++) {
                s = ss[j];
                s.actor2();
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
     * This thread will drive the action to actor3
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        /**
         * The same arrays again; this worker calls actor3 and consumes slice 2.
         */
        L1_L2__S1_S2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1_S2__S2__S2_Test s;

        public EvbelixThread_actor3(L1_L2__S1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3(){
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLLL_Result> stateCounter = new Counter<>();
            if (config.localAffinity) {
                // Slot 2 of the affinity map is used for actor3.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int lastStride = 0;
                int checkpoint = 0;
                while (lastStride < size) {
                    evbelix_stride_actor3(lastStride, lastStride + stride);
                    lastStride += stride;
                    // actor3 yields:
                    checkpoint += 4;
                    // Uses the same checkpoint sequence as the other workers.
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // Slice 2 spans 2*size/4 up to 3*size/4.
                    evbelix_ni_consume_final(stateCounter, ss, rs, s, size, 2);
                    break;
                } 
                evbelix_consume_reinit(stateCounter, ss, rs, s, size, 2);
                if (sync.tryStartUpdate()) {
                    // can rebuild
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // postUpdate is reached on every non-stopping pass.
                sync.postUpdate();
            }
            return stateCounter;
        }

        /**
         * Calls actor3 on each state in [lastStride, nextStride).
         */
        private void evbelix_stride_actor3(int lastStride, int nextStride) {
            final L1_L2__S1_S2__S2__S2_Test[] ss = this.ss;
            final LLLL_Result[] rs = this.rs;
            L1_L2__S1_S2__S2__S2_Test s;
            for (int j = lastStride; j < nextStride; j++) {
                s = ss[j];
                s.actor3();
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
     * This thread will drive the action to actor4
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        /**
         * The same arrays again; this worker calls actor4 and consumes slice 3, which ends at
         * size.
         */
        L1_L2__S1_S2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1_S2__S2__S2_Test s;

        public EvbelixThread_actor4(L1_L2__S1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4(){
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLLL_Result> stateCounter = new Counter<>();
            if (config.localAffinity) {
                // Slot 3 of the affinity map is used for actor4.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int lastStride = 0;
                int checkpoint = 0;
                while (lastStride < size) {
                    evbelix_stride_actor4(lastStride, lastStride + stride);
                    lastStride += stride;
                    // actor4 yields:
                    checkpoint += 4;
                    // Uses the same checkpoint sequence as the other workers.
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // Slice 3 spans 3*size/4 up to size, so it picks up any remainder from the
                    // integer division.
                    evbelix_ni_consume_final(stateCounter, ss, rs, s, size, 3);
                    break;
                } 
                evbelix_consume_reinit(stateCounter, ss, rs, s, size, 3);
                if (sync.tryStartUpdate()) {
                    // can rebuild
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called on the old sync after any rebuild, like the other workers.
                sync.postUpdate();
            }
            return stateCounter;
        }

        /**
         * Calls actor4 on each state in [lastStride, nextStride).
         */
        private void evbelix_stride_actor4(int lastStride, int nextStride) {
            final L1_L2__S1_S2__S2__S2_Test[] ss = this.ss;
            final LLLL_Result[] rs = this.rs;
            L1_L2__S1_S2__S2__S2_Test s;
            for (int j = lastStride; j < nextStride; j++) {
                s = ss[j];
                s.actor4();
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
