/*
 * Drives the GetAndSet_Set test's two actors against shared S states and JJ_Result slots and
 * tallies the outcomes in Counters. sanityCheck first runs both actors once on one state to
 * surface exceptions, then hands config a TestResourceEstimator that times a full unsynchronised
 * run and measures its allocation. internalRun builds strideSize * strideCount slots, starts one
 * CounterThread per actor, sleeps config.time milliseconds and raises control.stopping. Each
 * worker sweeps the slots stride by stride, waiting at a WorkerSync checkpoint after each, then
 * records its half of the results; the stop flag reaches the workers only through the WorkerSync
 * swapped in between passes.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.Objects;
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
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndSet_Set;
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Harness for org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests$GetAndSet_Set
 */
public final class AtomicLongArrayPairwiseTests_GetAndSet_Set_evbelix extends Runner<JJ_Result> {

    /**
     * Shared by both workers; each reads it once per pass into a local, and the worker that wins
     * tryStartUpdate replaces it. Being volatile, a replacement written by one worker thread is
     * seen by the other on its next read.
     */
    volatile WorkerSync workerSync; 

    public AtomicLongArrayPairwiseTests_GetAndSet_Set_evbelix(ForkedTestConfig config) {
        super(config);
    }
    
    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check runs before resource sizing; a throwable from either actor propagates out
        // of sanityCheck and sizing is not reached.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the single state and result built by evbelix_sanityCheck_API; the caller
     * reads any failure back through throwable() after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        GetAndSet_Set t;
        S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(GetAndSet_Set t, S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        /**
         * Drops the references so the finished thread object no longer holds the test, state or
         * result.
         */
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same as the actor1 wrapper but calls actor2 on the same t, s and r, so both actors race on
     * one state.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        GetAndSet_Set t;
        S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(GetAndSet_Set t, S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Both actors work on one S and one JJ_Result at the same time. Each thread is joined in turn;
     * a stored throwable is rethrown at once, otherwise the thread is purged. The single result is
     * recorded with count 1 only after both joins, so it holds writes from both actors.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        S s = new S(); 
        JJ_Result r = new JJ_Result(); 
        GetAndSet_Set t = new GetAndSet_Set();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        a0.join();
        if (a0.throwable() != null) { throw a0.throwable(); } else { a0.purge(); }
        a1.join();
        if (a1.throwable() != null) { throw a1.throwable(); } else { a1.purge(); }
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over slots 0 to size-1 with its own GetAndSet_Set and no checkpoints, returning
     * the bytes this thread allocated during that loop as read from AllocProfileSupport.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            // Difference of the two readings; e.g. 1000 before and 1480 after gives 480.
            return a2 - a1;
        }

        private void evbelix_check_actor1(S[] ls, JJ_Result[] lr, int size) {
            GetAndSet_Set t = new GetAndSet_Set();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread; both threads walk the same ls and lr arrays at the
     * same time, so each slot sees both actors.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(S[] ls, JJ_Result[] lr, int size) {
            GetAndSet_Set t = new GetAndSet_Set();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Passed to config.adjustStrideCount; each runWith call performs one run over size slots and
     * records every result into the sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to cnts[0] the bytes allocated by each worker thread plus the bytes allocated on
         * this thread across the whole call, and to cnts[1] the elapsed nanoseconds. Both entries
         * are added to, not overwritten, so the caller's array accumulates over calls. For size
         * 100 the call fills 100 fresh S and JJ_Result pairs before starting the threads.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            S[] ls = new S[size];
            JJ_Result[] lr = new JJ_Result[size];
            GetAndSet_Set t = new GetAndSet_Set();
            for (int c = 0; c < size; c++) {
                S s = new S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // Each join is followed by adding that thread's byte count and purging it; if the join
            // is interrupted, that thread's count and purge are skipped.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch(InterruptedException e) {}
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch(InterruptedException e) {}
            // Results are recorded only after both threads are joined, so each slot holds both
            // actors' writes.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // This outer delta covers the array setup, thread objects and recording, which the
            // per-thread counts do not.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }


    /**
     * Returns the started, still running threads without joining them.
     */
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        
        GetAndSet_Set test = new GetAndSet_Set();

        // One slot per iteration of a pass; e.g. strideSize 4 and strideCount 3 give 12 slots,
        // swept as [0,4), [4,8), [8,12).
        int len = config.strideSize * config.strideCount;

        S[] ls = new S[len];
        JJ_Result[] lr = new JJ_Result[len];

        for (int c = 0; c < len; c++) {
            ls[c] = new S();
            lr[c] = new JJ_Result();
        }

        // The first WorkerSync is built with stopping false for the 2 workers, so at least one
        // full pass runs even if control.stopping is raised at once.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Cleared before the workers start, since each later WorkerSync copies control.stopping
        // when it is created.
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

        // With time zero or less no sleep happens and stopping is raised right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers see this only through the next WorkerSync one of them creates, so they finish
        // the pass under way and then at least one more before returning.
        control.stopping = true;
        return threads;
    }


    /**
     * Final tally for a stopping worker: records the results in this actor's half of the slots
     * without resetting them. Actor 0 takes [0, len/2) and actor 1 [len/2, len); for len 7 that is
     * [0,3) and [3,7), so every slot is counted once even when len is odd.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, GetAndSet_Set test, int len, int actor) {
        int left  = (actor    ) * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Each worker handles its own half of the slots, split as in evbelix_ni_consume_final. The
     * result is recorded before its fields are zeroed, and each slot gets a fresh S so the next
     * pass does not start from this pass's state.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, GetAndSet_Set test, int len, int actor) {
        int left  = (actor    ) * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            S s = ls[c];
            ls[c] = new S();
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }



    /**
     * Non-static so it can read the runner's config and workerSync; runs actor1 on every slot of
     * each pass and returns its Counter once a pass ends under a stopping WorkerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {

        S[] ss;
        JJ_Result[] rs;
        GetAndSet_Set test;

        public EvbelixThread_actor1(S[] ss, JJ_Result[] rs, GetAndSet_Set test) {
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
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();

            // Binds to the first entry of the affinity map; the actor2 thread uses the second.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass, so a replacement published mid-pass by the other worker does
                // not change the sync used for this pass's checkpoints.
                WorkerSync sync = workerSync;
                // Checkpoint numbers start at 2 and rise by 2 per stride, e.g. 2, 4, 6 for three
                // strides; this worker waits at the checkpoint after each stride before starting
                // the next.
                for (int check = 2, start = 0; start < len; start += stride, check += 2) {
                    evbelix_stride_actor1(start, start + stride);
                    sync.awaitCheckpoint(check);
                }

                // Actor index 0 selects the lower half of the slots for recording; the other
                // worker records the upper half, so each result is counted once per pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                }
                
                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, carrying the current control.stopping; both workers then call
                // postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Copies the fields into locals once per stride before the loop.
         */
        private void evbelix_stride_actor1(int start, int end) {
            GetAndSet_Set lt = test;
            S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                S s = ls[c];
                JJ_Result r = lr[c];
                // Reading r.evbelix_trap and calling requireNonNull(s) make a null result or state
                // slot fail with a NullPointerException here, before the actor runs.
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 256;
                lt.actor1(s, r);
            }
        }

        /**
         * Drops the slot arrays and test once the thread is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }


    
    /**
     * Counterpart of EvbelixThread_actor1 running actor2, with actor index 1, affinity map entry 1
     * and the upper half of the slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {

        S[] ss;
        JJ_Result[] rs;
        GetAndSet_Set test;

        public EvbelixThread_actor2(S[] ss, JJ_Result[] rs, GetAndSet_Set test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }


        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                for (int check = 2, start = 0; start < len; start += stride, check += 2) {
                    evbelix_stride_actor2(start, start + stride);
                    sync.awaitCheckpoint(check);
                }

                // Same stop handling as actor1 but with index 1, covering [len/2, len).
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                }
                
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            GetAndSet_Set lt = test;
            S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                S s = ls[c];
                JJ_Result r = lr[c];
                // Same null checks as in actor1's stride loop.
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 256;
                lt.actor2(s, r);
            }
        }

        /**
         * Drops the slot arrays and test once the thread is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
