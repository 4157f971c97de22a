/*
 * Runs a two-thread stress test in which actor1 and actor2 of one GetAndDec_GetAndInc instance act
 * on shared S objects, and counts each JJ_Result outcome. sanityCheck first runs the pair once on
 * a single S. It then lets the config size the stride count through an estimator that measures
 * elapsed time and allocation. internalRun fills parallel S and result arrays, starts both
 * workers, sleeps for the configured time and then raises control.stopping. Each worker walks the
 * whole array stride by stride, meets the other at WorkerSync checkpoints, and then records its
 * half of the results, either resetting them for another pass or finishing.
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

public final class AtomicLongFieldUpdaterPairwiseTests_GetAndDec_GetAndInc_evbelix extends Runner<JJ_Result> {
    /**
     * Both workers read this field at the start of each round, and whichever one wins
     * tryStartUpdate replaces it. Volatile makes the replacement visible to the other thread.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_GetAndDec_GetAndInc_evbelix(ForkedTestConfig config) { super(config); }

   @Override
   public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
       // The API check runs first, so a throwable from either actor propagates before any stride
       // sizing is done.
       evbelix_sanityCheck_API(cnt);
       evbelix_sanityCheck_Resource(cnt);
   }

    /**
     * Runs actor1 once on the shared objects. purge nulls the references once the thread has been
     * joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndInc t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndInc t,
                AtomicLongFieldUpdaterPairwiseTests.S s,
                JJ_Result r) { super("EvbelixThread_APICheck_actor1");this.t = t; this.s = s; this.r = r; }
        @Override
        public void internalRun() {
            t.actor1(s, r);
        }
        @Override
        public void purge() { t = null; s = null; r = null; }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndInc t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndInc t,
                AtomicLongFieldUpdaterPairwiseTests.S s,
                JJ_Result r) { super("EvbelixThread_APICheck_actor2");this.t = t; this.s = s; this.r = r; }
        @Override
        public void internalRun() {
            t.actor2(s, r);
        }
        @Override
        public void purge() { t = null; s = null; r = null; }
    }
    /**
     * Both threads share one S, one result and one test instance. a0 is joined and checked before
     * a1, so a failure in actor1 is thrown even if actor2 also failed. The single result is
     * recorded with count 1 only after both joins, when both actors have written it.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndInc t = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndInc();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        a0.join();
        if (a0.throwable() != null) {
            throw a0.throwable();
        }
        a0.purge();
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();
        counter.record(r, 1);
    }

    /**
     * internalRun returns the difference between two AllocProfileSupport readings taken around the
     * loop over all size entries.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss,
                JJ_Result[] rs,
                int size
        ) {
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
            return (a2 - a1);
        }
        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Each thread builds its own test instance here, whereas the main run shares one
            // instance between both actors.
            AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndInc t = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndInc();
            for (int c = 0; c < size; ++c) {
                t.actor1(ls[c], lr[c]);
            }
        }
        @Override
        public void purge() { ss = null; rs = null; }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss,
                JJ_Result[] rs,
                int size
        ) {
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
            return (a2 - a1);
        }
        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndInc t = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndInc();
            for (int c = 0; c < size; ++c) {
                t.actor2(ls[c], lr[c]);
            }
        }
        @Override
        public void purge() { ss = null; rs = null; }
    }
    /**
     * runWith adds allocated bytes to cnts[0] and elapsed nanoseconds to cnts[1] for one run over
     * size entries, and records every result into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;
        public TestResourceEstimator(Counter<JJ_Result> counter) { this.counter = counter; }
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndInc test = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndInc();
            for (int c = 0; c < size; ++c) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // If a join is interrupted, that thread's allocation result is not added and purge is
            // skipped. All results are still recorded below.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
            }
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
            }
            for (int c = 0; c < size; ++c) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] receives both per-thread deltas and this outer delta, which spans array
            // setup, the runs and recording.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

   @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndInc test = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndInc();
        // Entry count is strideSize times strideCount; for example 100 times 10 gives 1000
        // entries, which both actors walk in full.
        int len = config.strideSize * config.strideCount;
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; ++c) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // The first instance is built with false. Replacements pass control.stopping in that
        // position, and workers end once sync.stopping is set.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the threads start, so a stop left over from a previous call does not end
        // this run at once.
        control.stopping = false;
        // A failed bind is ignored and the run continues unbound.
        if (config.localAffinity) try {
            AffinitySupport.tryBind();
        } catch (Exception e) {}
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) t.start();
        // With time at or below zero there is no sleep and stopping is raised at once. Workers
        // only see it through a WorkerSync built after it is set.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        control.stopping = true;
        return threads;
    }

    /**
     * Records this actor's half without resetting anything. a = 0 covers [0, len/2) and a = 1
     * covers [len/2, len); for len 7 that is 0..2 and 3..6, so odd lengths leave no gap or
     * overlap.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr,
                         AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndInc test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; ++c) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }
    /**
     * Uses the same half split as the final pass. The split means the two workers never record or
     * reset the same entry.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr,
                         AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndInc test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; ++c) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            // A fresh S replaces the used one so the next pass starts from a new object. The
            // result is recorded before r1 and r2 are zeroed, so the counted values are the ones
            // the actors wrote.
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }
    /**
     * An inner class, so it reads the enclosing runner's config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss; JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndInc test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndInc test) {
            super("EvbelixThread_actor1"); this.ss = ss;this.rs = rs; this.test = test;
        }
        @Override
        public Counter<JJ_Result> internalRun() { return evbelix_iteration_actor1(); }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize*config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            // Pins this worker to the CPU at index 0 of the affinity map.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);
            while (true) {
                // Takes one snapshot per round, so every checkpoint in the round uses the same
                // instance even after the field is replaced.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The checkpoint number rises by 2 per stride; 10 strides wait at 2, 4, and so
                    // on up to 20.
                    sync.awaitCheckpoint(check += 2);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                }
                // Only this actor's half is reset before the sync update.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the thread that wins tryStartUpdate installs the next WorkerSync. It
                // carries the current control.stopping, so a stop raised during this round ends
                // the next one.
                if (sync.tryStartUpdate()) workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                sync.postUpdate();
            }
            return counter;
        }
        private void evbelix_stride_actor1(int start, int end) {
            // Copies the fields to locals so the loop reads each field once per stride, not once
            // per entry.
            AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndInc lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; ++c) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
{ int trap_r = r.evbelix_trap; }{ long trap_s = s.v; }
                // The block just above reads r.evbelix_trap and s.v into locals that are
                // discarded, touching both objects before the actor call.
                lt.actor1(s, r);
            }
        }
        @Override
        public void purge() { ss = null; rs = null; test = null; }
    }
    /**
     * Mirrors the first worker, with affinity index 1 and half index 1, the upper part of the
     * arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss; JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndInc test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndInc test) {
            super("EvbelixThread_actor2"); this.ss = ss;this.rs = rs; this.test = test;
        }
        @Override
        public Counter<JJ_Result> internalRun() { return evbelix_iteration_actor2(); }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize*config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            // Pins this worker to the CPU at index 1 of the affinity map.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    sync.awaitCheckpoint(check += 2);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                }
                // Resets only the upper half, which the first worker never touches.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                sync.postUpdate();
            }
            return counter;
        }
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndInc lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; ++c) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
{ int trap_r = r.evbelix_trap; }{ long trap_s = s.v; }
                // Same discarded reads of the trap field and s.v as in the first worker precede
                // this call.
                lt.actor2(s, r);
            }
        }
        @Override
        public void purge() { ss = null; rs = null; test = null; }
    }
}
