/*
 * Runs the two actor methods of a GetAndAdd_GetAndInc test at the same time on two threads over
 * shared arrays of S objects and JJ_Result objects, and tallies each JJ_Result outcome in a
 * Counter. sanityCheck first runs each actor once on its own thread, then gives a resource
 * estimator to config.adjustStrideCount. internalRun then fills arrays of length strideSize times
 * strideCount, starts the two CounterThreads, sleeps for config.time milliseconds and sets
 * control.stopping. Each worker walks the arrays stride by stride and meets the other at
 * checkpoints on the shared workerSync. After each round it records and resets its half of the
 * results, and a thread that wins tryStartUpdate publishes a new WorkerSync that carries the
 * current stopping flag.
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

public final class AtomicLongArrayPairwiseTests_GetAndAdd_GetAndInc_evbelix extends Runner<JJ_Result> {

    /**
     * Shared by both worker threads for one round at a time; volatile so that a replacement set by
     * one thread is seen by the other when it next reads the field.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_GetAndAdd_GetAndInc_evbelix(ForkedTestConfig config) { super(config); }

    /**
     * Runs the single-shot API check before the resource check, so an exception from either actor
     * surfaces before stride sizing begins.
     */
    @Override public void sanityCheck(Counter<JJ_Result> counter) throws Throwable { evbelix_sanityCheck_API(counter); evbelix_sanityCheck_Resource(counter); }

    /**
     * Runs actor1 once for the API check; purge drops its references once the thread has been
     * joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndAdd_GetAndInc t;

        AtomicLongArrayPairwiseTests.S s;

        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.GetAndAdd_GetAndInc t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) { super("EvbelixThread_APICheck_actor1"); this.t = t; this.s = s; this.r = r; }

        @Override public void internalRun() { t.actor1(s, r); }

        @Override public void purge() { t = null; s = null; r = null; }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndAdd_GetAndInc t;

        AtomicLongArrayPairwiseTests.S s;

        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.GetAndAdd_GetAndInc t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) { super("EvbelixThread_APICheck_actor2"); this.t = t; this.s = s; this.r = r; }

        @Override public void internalRun() { t.actor2(s, r); }

        @Override public void purge() { t = null; s = null; r = null; }
    }

    /**
     * Both threads share one S, one JJ_Result and one test instance, so the recorded result
     * reflects one concurrent execution of both actors.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.GetAndAdd_GetAndInc t = new AtomicLongArrayPairwiseTests.GetAndAdd_GetAndInc();
        VoidThread actor1Thread, actor2Thread;
        actor1Thread = new EvbelixThread_APICheck_actor1(t, s, r);
        actor2Thread = new EvbelixThread_APICheck_actor2(t, s, r);
        actor1Thread.start();
        actor2Thread.start();
        actor1Thread.join();
        // Rethrows actor1's failure as soon as it is joined, before waiting on actor2.
        if (actor1Thread.throwable() != null) { throw actor1Thread.throwable(); }
        actor1Thread.purge();
        actor2Thread.join();
        if (actor2Thread.throwable() != null) { throw actor2Thread.throwable(); }
        actor2Thread.purge();
        // Exactly one outcome is recorded, with a count of 1.
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over every index up to size and returns the byte difference read from
     * AllocProfileSupport before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;

        JJ_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor1"); this.ss = ss; this.rs = rs; this.size = size; }

        @Override public long internalRun() { long allocBefore = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor1(ss, rs, size); long allocAfter = AllocProfileSupport.getAllocatedBytes(); return allocAfter - allocBefore; }

        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.GetAndAdd_GetAndInc t = new AtomicLongArrayPairwiseTests.GetAndAdd_GetAndInc();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override public void purge() { ss = null; rs = null; }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;

        JJ_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor2"); this.ss = ss; this.rs = rs; this.size = size; }

        @Override public long internalRun() { long allocBefore = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor2(ss, rs, size); long allocAfter = AllocProfileSupport.getAllocatedBytes(); return allocAfter - allocBefore; }

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.GetAndAdd_GetAndInc t = new AtomicLongArrayPairwiseTests.GetAndAdd_GetAndInc();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override public void purge() { ss = null; rs = null; }
    }

    /**
     * Lets config time a trial run of a given size; cnts[0] collects allocated bytes and cnts[1]
     * collects elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) { this.counter = counter; }

        /**
         * Builds size fresh pairs, runs both actors over all of them on two threads, records every
         * result, then adds the measured costs into cnts.
         */
        @Override public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.GetAndAdd_GetAndInc t = new AtomicLongArrayPairwiseTests.GetAndAdd_GetAndInc();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread actor1Thread, actor2Thread;
            actor1Thread = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            actor2Thread = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            actor1Thread.start();
            actor2Thread.start();
            try {
                actor1Thread.join();
                // Adds the allocation reported by the actor thread itself, on top of the outer
                // measurement taken from alloc1 to alloc2 below.
                cnts[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException e) { }
            try {
                actor2Thread.join();
                cnts[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException e) { }
            // Recording happens only after both joins, so each result holds what both actors wrote
            // to it.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1L);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // The outer window covers array setup, thread start, joins and recording, together
            // with whatever the actor threads reported above.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    /**
     * config uses the estimator to choose strideCount; internalRun reads that value afterwards.
     */
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable { config.adjustStrideCount(new TestResourceEstimator(counter)); }

    @Override public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.GetAndAdd_GetAndInc test = new AtomicLongArrayPairwiseTests.GetAndAdd_GetAndInc();
        // One pair per slot; for example, strideSize 4 and strideCount 3 give 12 pairs, walked in
        // three strides.
        int len = config.strideSize * config.strideCount;
        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // Starts not stopping and is sized for two workers, matching the two threads added below.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) { }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { }
        }
        // The workers observe this only through a WorkerSync created after this point, so each
        // finishes its current round before exiting.
        control.stopping = true;
        return threads;
    }

    /**
     * Final pass: records this thread's half of the results without reinitialising anything. Index
     * 0 takes [0, len/2) and index 1 takes [len/2, len); for len 7 that gives 0..2 and 3..6.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndAdd_GetAndInc test, int len, int index) {
        // Integer division puts the odd element in the second half, so the two ranges never
        // overlap and together cover every index.
        int left = (index * len)/2;
        int right = ((index+1) * len)/2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            
            cnt.record(r, 1L);
        }
    }

    /**
     * Per-round pass over the same half-range as the final pass; records each result, then
     * prepares the slot for the next round.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndAdd_GetAndInc test, int len, int index) {
        int left = (index * len)/2;
        int right = ((index+1) * len)/2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            // Each slot gets a new S instance so the next round starts from freshly constructed
            // state, while the JJ_Result objects are reused.
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            cnt.record(r, 1L);
            
            // Zeroing r1 and r2 stops values from this round leaking into the next round's
            // recorded outcomes.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Worker for actor1; it is an inner class so that it can read config, control and workerSync
     * from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;

        JJ_Result[] rs;

        AtomicLongArrayPairwiseTests.GetAndAdd_GetAndInc test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndAdd_GetAndInc test) { super("EvbelixThread_actor1"); this.ss = ss; this.rs = rs; this.test = test; }

        @Override public Counter<JJ_Result> internalRun() { return evbelix_iteration_actor1(); }

        /**
         * Loops round after round until a round's WorkerSync reports stopping, and returns the
         * Counter holding every outcome this thread recorded.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Pins this thread to the first entry of the affinity map; actor2 uses the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // Read once per round so that the whole round uses the same sync object, even if
                // the other thread replaces the field in the meantime.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // Checkpoints rise by 2 after each stride, so three strides wait on 2, 4 and
                    // 6; both threads pass the same sequence of values.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // A stopping sync was created after control.stopping became true, so this is the
                // last round; the final pass records without resetting.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
                // Only this thread's half is recorded and reset, so the two threads never touch
                // the same result slot in this phase.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                if (sync.tryStartUpdate()) {
                    // The new sync copies control.stopping as it is now; if it is true, the next
                    // round becomes the final one for both threads.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called whether or not this thread made the update, so that both threads finish
                // the hand-over on the same sync object.
                sync.postUpdate();
            }
        }

        /**
         * Applies actor1 to each slot in [start, end), copying the fields into locals first; the
         * other thread works through the same slots with actor2.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndAdd_GetAndInc lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
             for (int c = start; c < end; c++) {
                 AtomicLongArrayPairwiseTests.S s = ls[c];
                 JJ_Result r = lr[c];
                  int trap_r = r.evbelix_trap;
                  @SuppressWarnings("unused") int trap_s = s.evbelix_trap;
                 lt.actor1(s, r);
             }
        }

        @Override public void purge() { ss = null; rs = null; test = null; }
    }

    /**
     * Worker for actor2; it mirrors EvbelixThread_actor1, but binds to the second affinity entry
     * and consumes the upper half of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;

        JJ_Result[] rs;

        AtomicLongArrayPairwiseTests.GetAndAdd_GetAndInc test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndAdd_GetAndInc test) { super("EvbelixThread_actor2"); this.ss = ss; this.rs = rs; this.test = test; }

        @Override public Counter<JJ_Result> internalRun() { return evbelix_iteration_actor2(); }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Uses the second map entry, so with local affinity on, the two actors are pinned
                // separately.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Index 1 selects the upper half, [len/2, len), which complements actor1's
                    // index 0.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Same stride walk as actor1, calling actor2 on the same S and JJ_Result pairs.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndAdd_GetAndInc lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
             for (int c = start; c < end; c++) {
                 AtomicLongArrayPairwiseTests.S s = ls[c];
                 JJ_Result r = lr[c];
                  int trap_r = r.evbelix_trap;
                  @SuppressWarnings("unused") int trap_s = s.evbelix_trap;
                 lt.actor2(s, r);
             }
        }

        @Override public void purge() { ss = null; rs = null; test = null; }
    }

}
