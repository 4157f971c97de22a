/*
 * Runs a two-actor concurrency test in which actor1 and actor2 of DecAndGet_GetAndInc act on
 * shared S instances, and tallies each JJ_Result outcome in a Counter. sanityCheck first runs the
 * actors once on one S, then passes a resource estimator to the config; the estimator measures
 * allocated bytes and elapsed time. internalRun builds strideSize*strideCount pairs of S and
 * JJ_Result, starts one CounterThread per actor, sleeps for the configured time, then sets
 * control.stopping. Each actor walks the arrays stride by stride, meeting the other at WorkerSync
 * checkpoints, then records and resets its half of the results before the next round.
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
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndInc;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class AtomicLongPairwiseTests_DecAndGet_GetAndInc_evbelix extends Runner<JJ_Result> {

    /**
     * Volatile because it is replaced during a run by whichever actor wins tryStartUpdate, and
     * both actors read it again at the start of each round.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_DecAndGet_GetAndInc_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        DecAndGet_GetAndInc t; AtomicLongPairwiseTests.S s; JJ_Result r;
        public EvbelixThread_APICheck_actor1(DecAndGet_GetAndInc t, AtomicLongPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1"); this.t = t; this.s = s; this.r = r;
        }
        public void internalRun() {
            t.actor1(s, r);
        }
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        DecAndGet_GetAndInc t; AtomicLongPairwiseTests.S s; JJ_Result r;
        public EvbelixThread_APICheck_actor2(DecAndGet_GetAndInc t, AtomicLongPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2"); this.t = t; this.s = s; this.r = r;
        }
        public void internalRun() {
            t.actor2(s, r);
        }
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Runs each actor once on its own thread against one shared S and one JJ_Result. It rethrows
     * the first actor's Throwable, then the second's, and records the single outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();

        DecAndGet_GetAndInc t = new DecAndGet_GetAndInc();
        VoidThread a0, a1;
        a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        a1 = new EvbelixThread_APICheck_actor2(t, s, r);

        a0.start(); a1.start();
        // throwable() is read only after join, once the thread has finished. purge then drops the
        // thread's references to the test objects.
        a0.join(); if (a0.throwable() != null) throw a0.throwable(); a0.purge();
        a1.join(); if (a1.throwable() != null) throw a1.throwable(); a1.purge();

        cnt.record(r, 1);
    }

    
    /**
     * Runs actor1 over every slot and returns the bytes allocated between the two
     * AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongPairwiseTests.S[] ss; JJ_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1"); this.ss = ss; this.rs = rs; this.size = size;
        }
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }
        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            DecAndGet_GetAndInc t = new DecAndGet_GetAndInc();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }
        public void purge() {
            ss = null; rs = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongPairwiseTests.S[] ss; JJ_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2"); this.ss = ss; this.rs = rs; this.size = size;
        }
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }
        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            DecAndGet_GetAndInc t = new DecAndGet_GetAndInc();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * For a given size, runWith builds size S/JJ_Result pairs and runs both actors over them on
     * two threads. It records every result into the shared cnt, then adds bytes to cnts[0] and
     * nanoseconds to cnts[1]. It only adds to these slots, so repeated calls accumulate, and cnts
     * needs at least two elements.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> cnt;

        public TestResourceEstimator(Counter<JJ_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            DecAndGet_GetAndInc t = new DecAndGet_GetAndInc();
            for (int c = 0; c < size; c++) {
                AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            {
                LongThread a0, a1;
                a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
                a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
                a0.start(); a1.start();
                // If join is interrupted, that actor's allocation is not added and its purge is
                // skipped.
                try { a0.join(); cnts[0] += a0.result(); a0.purge(); } catch (InterruptedException ie) { }
                try { a1.join(); cnts[0] += a1.result(); a1.purge(); } catch (InterruptedException ie) { }
            }
            {
                for (int c = 0; c < size; c++) {
                    cnt.record(lr[c], 1);
                }
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] gets both the per-actor thread allocations and the allocation measured on
            // this thread around the whole run.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        // The estimator records into the same cnt as the API check, so both sanity passes add to
        // one tally.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {

        DecAndGet_GetAndInc test = new DecAndGet_GetAndInc();

        // Total slots, for example strideSize 100 and strideCount 4 give 400. Strides cover all
        // 400, and each actor later consumes half of them: actor index 0 takes 0..199 and index 1
        // takes 200..399.
        int len = config.strideSize * config.strideCount;

        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first WorkerSync is created non-stopping for two workers.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // control.stopping is cleared before the threads start, so each WorkerSync created during
        // the run copies false until the sleep below ends.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failed bind is ignored, and the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // don't care
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);

        threads.add(new EvbelixThread_actor1(ls, lr, test));

        threads.add(new EvbelixThread_actor2(ls, lr, test));


        for (CounterThread<JJ_Result> thread : threads) {
            thread.start();
        }

        // With time at or below zero there is no sleep, so stopping is set right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue execution
            }
        }

        // Setting this does not end the current round. Only a WorkerSync built after this point
        // carries stopping=true, and the actors return after finishing a round under it. The
        // threads are returned while they may still be running.
        control.stopping = true;

        return threads;
    }

    /**
     * Records each result in this actor's half without resetting anything; it is used on the final
     * round. The bounds use integer division so odd lengths still cover every slot once. For len
     * 7, index 0 gets 0*7/2=0 to 1*7/2=3, and index 1 gets 3 to 7.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, DecAndGet_GetAndInc test, int len, int actorIndex) {
        int left  = (actorIndex + 0) * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Records each result in this actor's half, then prepares the slot for the next round. It puts
     * in a fresh S so the actors start from new state, and zeroes r1 and r2 so old values are not
     * counted again.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, DecAndGet_GetAndInc test, int len, int actorIndex) {
        int left  = (actorIndex + 0) * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c]; AtomicLongPairwiseTests.S s = ls[c];

            ls[c] = new AtomicLongPairwiseTests.S();

            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    
    /**
     * Runs actor1 in repeated rounds over all strides and returns its Counter once a round ends
     * under a stopping WorkerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> { 
        AtomicLongPairwiseTests.S[] ss; 
        JJ_Result[] rs; 
        DecAndGet_GetAndInc test;

        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, DecAndGet_GetAndInc test) { 
            super("EvbelixThread_actor1"); this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<JJ_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                // Actor1 binds to localAffinityMap[0], and actor2 uses index 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so this actor uses the same WorkerSync for the whole round
                // even if the field is replaced.
                WorkerSync sync = workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // check rises by 2 per stride, matching the two workers given to WorkerSync.
                    // With four strides the checkpoints are 2, 4, 6 and 8.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // Steps in order: return with the final tally if this round's sync is stopping;
                // otherwise record and reset this actor's half. Next, only the actor that wins
                // tryStartUpdate publishes a new WorkerSync built from control.stopping. Both then
                // call postUpdate on the old sync.
                if (sync.stopping) { evbelix_ni_consume_final(cnt, ss, rs, test, len, 0); return cnt; } evbelix_consume_reinit(cnt, ss, rs, test, len, 0); if (sync.tryStartUpdate()) { workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle); } sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) { 
            // The fields are copied to locals before the loop.
            DecAndGet_GetAndInc lt = test; AtomicLongPairwiseTests.S[] ls = ss; JJ_Result[] lr = rs; 
            for (int c = start; c < end; c++) { 
                AtomicLongPairwiseTests.S s = ls[c]; JJ_Result r = lr[c]; 
                /* evbelix_trap_actor1 */ int trap_r = r.evbelix_trap; 
                lt.actor1(s, r); 
            } 
        }
        @Override
        public void purge() { ss = null; rs = null; test = null; }
    }
    
    /**
     * Mirrors EvbelixThread_actor1 but calls actor2, binds to affinity index 1 and consumes the
     * upper half of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> { 
        AtomicLongPairwiseTests.S[] ss; 
        JJ_Result[] rs; 
        DecAndGet_GetAndInc test;

        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, DecAndGet_GetAndInc test) { 
            super("EvbelixThread_actor2"); this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<JJ_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                // Actor2 takes the second affinity entry, so the two actors can be placed on
                // different CPUs.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // Same round-ending sequence as actor1, with actor index 1 selecting the upper
                // half for consume and reset.
                if (sync.stopping) { evbelix_ni_consume_final(cnt, ss, rs, test, len, 1); return cnt; } evbelix_consume_reinit(cnt, ss, rs, test, len, 1); if (sync.tryStartUpdate()) { workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle); } sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) { 
            // The fields are copied to locals before the loop, as in actor1's stride method.
            DecAndGet_GetAndInc lt = test; AtomicLongPairwiseTests.S[] ls = ss; JJ_Result[] lr = rs; 
            for (int c = start; c < end; c++) { 
                AtomicLongPairwiseTests.S s = ls[c]; JJ_Result r = lr[c]; 
                /* evbelix_trap_actor2 */ int trap_r = r.evbelix_trap; 
                lt.actor2(s, r); 
            } 
        }
        @Override
        public void purge() { ss = null; rs = null; test = null; }
    }
}
