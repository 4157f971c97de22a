/*
 * Stress-runs two actors, actor1 and actor2 of AtomicLongPairwiseTests.DecAndGet_GetAndSet, on two
 * threads against shared S objects, and tallies every JJ_Result in a Counter. sanityCheck first
 * runs each actor once on fresh threads so their exceptions surface. It then gives the config a
 * resource estimator that measures allocated bytes and elapsed time. internalRun allocates len =
 * strideSize * strideCount state/result pairs and starts both workers, then sets control.stopping
 * after config.time milliseconds. Each worker walks every index stride by stride, meeting the
 * other at WorkerSync checkpoints; after each full pass it records its own half of the results and
 * either resets that half or returns.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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

public final class AtomicLongPairwiseTests_DecAndGet_GetAndSet_evbelix extends Runner<JJ_Result> {
    /**
     * Shared checkpoint object for the current pass. internalRun sets it once, and a worker
     * replaces it between passes. Each worker reads it once at the start of a pass, so a
     * replacement takes effect only on the next pass.
     */
    volatile WorkerSync workerSync;
    public AtomicLongPairwiseTests_DecAndGet_GetAndSet_evbelix(ForkedTestConfig config) { super(config); }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an exception thrown by an actor is
        // rethrown before any stride tuning.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    // ------------------------ API sanity checks ------------------------------

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongPairwiseTests.DecAndGet_GetAndSet t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.DecAndGet_GetAndSet t, AtomicLongPairwiseTests.S s, JJ_Result r) { super("EvbelixThread_APICheck_actor1"); this.t = t; this.s = s; this.r = r; }
        @Override public void internalRun() { t.actor1(s, r); }
        @Override public void purge() { t = null; s = null; r = null; }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongPairwiseTests.DecAndGet_GetAndSet t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.DecAndGet_GetAndSet t, AtomicLongPairwiseTests.S s, JJ_Result r) { super("EvbelixThread_APICheck_actor2"); this.t = t; this.s = s; this.r = r; }
        @Override public void internalRun() { t.actor2(s, r); }
        @Override public void purge() { t = null; s = null; r = null; }
    }

    /**
     * Both actors share one S and one JJ_Result, so this single concurrent run records exactly one
     * outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.DecAndGet_GetAndSet t = new AtomicLongPairwiseTests.DecAndGet_GetAndSet();
        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(t, s, r);
        actor1Thread.start();
        actor2Thread.start();
        // actor1 is joined and checked first, so its throwable is rethrown in preference to any
        // from actor2.
        actor1Thread.join();
            if (actor1Thread.throwable() != null) {
                throw actor1Thread.throwable();
            }
            actor1Thread.purge();
        actor2Thread.join();
            if (actor2Thread.throwable() != null) {
                throw actor2Thread.throwable();
            }
            actor2Thread.purge();
        cnt.record(r, 1);
    }

    // ------------------------ Resource sanity checks -------------------------

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor1"); this.ss = ss; this.rs = rs; this.size = size; }

        /**
         * Returns the difference between AllocProfileSupport.getAllocatedBytes readings taken
         * around the loop, so array setup is not counted here.
         */
        @Override public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Each resource-check thread builds its own test instance, whereas in internalRun both
            // workers share one.
            AtomicLongPairwiseTests.DecAndGet_GetAndSet t = new AtomicLongPairwiseTests.DecAndGet_GetAndSet();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c] );
            }
        }

        @Override public void purge() { ss = null; rs = null; }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor2"); this.ss = ss; this.rs = rs; this.size = size; }

        @Override public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.DecAndGet_GetAndSet t = new AtomicLongPairwiseTests.DecAndGet_GetAndSet();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c] );
            }
        }

        @Override public void purge() { ss = null; rs = null; }
    }

    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;
        public TestResourceEstimator(Counter<JJ_Result> counter) { this.counter = counter; }

        /**
         * Fills cnts[0] with bytes and cnts[1] with nanoseconds. cnts[0] receives both per-thread
         * deltas plus the caller's own before/after delta, so with thread deltas 100 and 120 and a
         * caller delta 500 it grows by 720.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongPairwiseTests.DecAndGet_GetAndSet t = new AtomicLongPairwiseTests.DecAndGet_GetAndSet();
            for (int c = 0; c < size; c++) {
                AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            actor1Thread.start();
            actor2Thread.start();
            // If interrupted, this thread's bytes are not added and purge is skipped; the estimate
            // still completes.
            try {
                actor1Thread.join();
                cnts[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                actor2Thread.join();
                cnts[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            // Recording waits until both joins, so each result holds the writes of both actors.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // Outcomes recorded by runWith go into the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.DecAndGet_GetAndSet test = new AtomicLongPairwiseTests.DecAndGet_GetAndSet();
        // For example, strideSize 10 and strideCount 4 give 40 pairs, processed as strides [0,10),
        // [10,20), [20,30), [30,40).
        int len = config.strideSize * config.strideCount;
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // Created with false as its first argument, while replacements made by workers pass
        // control.stopping instead.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, because workers copy it into each replacement
        // WorkerSync.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Binding failures are ignored, and the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<CounterThread<JJ_Result>>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With time 0 or less, stopping is set at once. Workers still finish the first pass, whose
        // sync was built with false, then run one more pass under a replacement built after
        // stopping was set, and only then return.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // Ignore
            }
        }

        control.stopping = true;

        // Returns right after signalling stop, without waiting; the threads may still be running.
        return threads;

    }

    // ------------------------ Common code -------------------------

    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.DecAndGet_GetAndSet test, int len, int actor) {
        // Actor 0 owns [0, len/2) and actor 1 owns [len/2, len). With len 7, integer division
        // gives 0..3 for actor 0 and 3..7 for actor 1, so every index is owned once.
        int left = len * actor / 2;
        int right = len * (actor + 1) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Records each result in the actor's half, then gives that index a new S and zeroes r1 and r2
     * so the next pass starts from fresh state. Recording must come before the reset, or the zeros
     * would be counted.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.DecAndGet_GetAndSet test, int len, int actor) {
        int left = len * actor / 2;
        int right = len * (actor + 1) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            // Each actor resets only its own half, although both actors touch every index in the
            // next pass.
            ls[c] = new AtomicLongPairwiseTests.S();
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    // ------------------------ Threads code -------------------------

    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        // Iteration-local state
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.DecAndGet_GetAndSet test;

        /**
         * Receives the same arrays and test instance as EvbelixThread_actor2; the two threads
         * differ only in which actor method they call and which half they consume.
         */
        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.DecAndGet_GetAndSet test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
            // Recomputed from config; it must match the length internalRun used for the arrays, or
            // the stride loop would run past them.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Pins this worker to the first entry of the affinity map; actor2 uses the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for (;;) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start+stride);
                    // check grows by 2 per stride, so with four strides the values passed are 2,
                    // 4, 6, 8, and both workers pass the same sequence for the same sync.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // The stopping flag belongs to the sync used for this pass, so a stop requested
                // mid-pass only ends the run on a later pass.
                if (sync.stopping) {
                    // The final pass records results but does not reset them, because no further
                    // pass follows.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // When tryStartUpdate returns true, this worker installs the sync for the next
                // pass. postUpdate is called by each worker either way.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        private  void evbelix_stride_actor1(int start, int end) {
            // Copies fields into locals before the per-element loop.
            AtomicLongPairwiseTests.DecAndGet_GetAndSet lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor1(s, r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        // Iteration-local state
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.DecAndGet_GetAndSet test;

        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.DecAndGet_GetAndSet test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass structure as actor1. It differs only in the affinity slot, the actor method
         * called and the half of the results it consumes.
         */
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Uses the second affinity map entry, so the map needs at least two entries when
                // localAffinity is set.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start+stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Actor index 1 makes this worker consume the upper half [len/2, len).
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                // Either worker may install the next sync; the one whose tryStartUpdate returns
                // true does so.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        private  void evbelix_stride_actor2(int start, int end) {
            // Mirrors evbelix_stride_actor1 for the same index range, calling actor2 on the same S
            // and result objects.
            AtomicLongPairwiseTests.DecAndGet_GetAndSet lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor2(s, r);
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
