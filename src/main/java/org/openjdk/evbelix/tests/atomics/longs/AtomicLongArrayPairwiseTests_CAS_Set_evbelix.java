/*
 * Runs a two-actor stress test of AtomicLongArrayPairwiseTests.CAS_Set and tallies each JJ_Result
 * outcome in a Counter. sanityCheck first runs both actors once on a single shared state so
 * exceptions surface early. It then gives config.adjustStrideCount an estimator that reports
 * allocated bytes and elapsed nanoseconds for a trial size. internalRun builds
 * strideSize*strideCount state/result pairs and starts two CounterThreads that sweep the same
 * arrays stride by stride, meeting at WorkerSync checkpoints, then sets control.stopping after
 * config.time ms. After each round, each worker records and resets its own half of the results,
 * and the shared workerSync is replaced by whichever worker wins tryStartUpdate.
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
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class AtomicLongArrayPairwiseTests_CAS_Set_evbelix extends Runner<JJ_Result> {
    /**
     * Both workers read this at the start of every round, and one worker replaces it per round;
     * volatile makes that replacement visible to the other worker.
     */
    volatile WorkerSync workerSync;
    public AtomicLongArrayPairwiseTests_CAS_Set_evbelix(ForkedTestConfig config) {
        super(config);
    }
    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The single-shot API run goes first, so an exception thrown by an actor is reported
        // before any sizing work is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once for the API check; purge clears the references after the thread has
     * been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.CAS_Set t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.CAS_Set t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            t.actor1(s, r);
        }
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
}

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.CAS_Set t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.CAS_Set t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
}

    /**
     * Both actors share one S and one JJ_Result, so their writes meet in the same result object.
     * Each thread's throwable is rethrown right after its join, before that thread is purged.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.CAS_Set t = new AtomicLongArrayPairwiseTests.CAS_Set();

        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(t, s, r);

        actor1Thread.start();
        actor2Thread.start();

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

        // The one combined outcome is recorded with weight 1.
        counter.record(r, 1);
    }



    /**
     * Sweeps the whole array with actor1 and returns how many bytes AllocProfileSupport reports
     * were allocated during the sweep.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // The actor holder is created once per thread, outside the timed loop. Both resource
            // threads index the same ls and lr, so actor1 and actor2 hit the same S at each c
            // without any checkpoint between them.
            AtomicLongArrayPairwiseTests.CAS_Set t = new AtomicLongArrayPairwiseTests.CAS_Set();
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
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.CAS_Set t = new AtomicLongArrayPairwiseTests.CAS_Set();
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
     * runWith adds allocated bytes to cnts[0] and elapsed nanoseconds to cnts[1], and records
     * every outcome it produces into counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;
        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }
        @Override
        public void runWith(int size, long[] cnts) {
            final long time1 = System.nanoTime();
            final long alloc1 = AllocProfileSupport.getAllocatedBytes();

            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.CAS_Set t = new AtomicLongArrayPairwiseTests.CAS_Set();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            // Both threads are started before either is joined, so the two sweeps overlap.
            actor1Thread.start();
            actor2Thread.start();

            // On interruption the thread's allocation figure is not added and the thread is not
            // purged.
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

            // All size outcomes are recorded after both joins, so no result is read while an actor
            // may still write it.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            final long time2 = System.nanoTime();
            final long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] ends up with both worker deltas plus this thread's own delta, which covers
            // the arrays and objects built above.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {

        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.CAS_Set test = new AtomicLongArrayPairwiseTests.CAS_Set();

        // Total number of state/result pairs; for example, strideSize 10 and strideCount 4 give 40
        // pairs, swept in 4 strides of 10.
        final int len = config.strideSize * config.strideCount;

        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first round's sync always starts with stopping false. The 2 matches the two threads
        // created below.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // This is cleared before the workers start, so the first update at the end of round one
        // does not copy a stale true.
        control.stopping = false;

        // A failed bind is swallowed, and the test runs without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // continue anyway
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        // Both workers share the same arrays and the same CAS_Set instance; actor1 and actor2 meet
        // on each S at equal indices.
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With time 0 or less there is no sleep. If control.stopping is already true when the
        // first round's update runs, the workers stop after the second sweep.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // fall-through
            }
        }
        // The threads are still running when returned; they stop only once a round's sync carries
        // stopping true.
        control.stopping = true;

        return threads;
    }

    /**
     * Records the outcomes of this actor's half without resetting anything, and is used on the
     * last round. The half is [actorIndex*len/2, (actorIndex+1)*len/2): len 40 gives 0..19 and
     * 20..39, and len 5 gives 0..1 and 2..4, so every index is counted exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.CAS_Set test, int len, int actorIndex) {
        final int left  = (actorIndex    ) * len / 2;
        final int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            
                cnt.record(r, 1);
            
        }
    }

    /**
     * Each worker handles only its own half, so the two workers never write the same slot here.
     * The result is recorded before r1 and r2 are zeroed; reversing the order would count zeros.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.CAS_Set test, int len, int actorIndex) {
        final int left  = (actorIndex    ) * len / 2;
        final int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            
            // A fresh S gives the next round default initial state.
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Declared as an inner class because it reads config, control and workerSync from the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.CAS_Set test;
        
        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.CAS_Set test) {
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
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();

            // Binds this worker to the first entry of the affinity map; actor2 takes the second.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is captured once, so this whole round uses one checkpoint object even
                // after the other worker installs the next one.
                WorkerSync sync = workerSync;

                // Checkpoint values start at 2 and rise by 2 per stride; strideCount 3 gives 2, 4,
                // 6. Both workers use the same sequence, which is what lets them meet after each
                // stride.
                for (int start = 0, check = 2; start < len; start += stride, check += 2) {
                    evbelix_stride_actor1(start, (start + stride));
                    sync.awaitCheckpoint(check);
                }
                // The decision reads the round's sync, not control.stopping, so both workers end
                // on the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // one worker installs the sync for the next round
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both workers call this, the winner included, after the possible replacement.
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Copies the fields into locals before the loop. It runs actor1 over [start, end) on the
         * shared arrays.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.CAS_Set lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                // touch result and state before running the actor
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 256;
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
    /**
     * Mirror of EvbelixThread_actor1 running actor2, using index 1 for its half and its affinity
     * slot.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.CAS_Set test;
        
        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.CAS_Set test) {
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
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Uses the second affinity entry, so the two workers can be placed on different
                // CPUs.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                for (int start = 0, check = 2; start < len; start += stride, check += 2) {
                    evbelix_stride_actor2(start, (start + stride));
                    sync.awaitCheckpoint(check);
                }
                // Final and reinit passes use actorIndex 1, the upper half of the arrays.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                // one worker installs the sync for the next round
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.CAS_Set lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                // touch result and state before running the actor
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 256;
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
