/*
 * Runs a two-thread stress test on AtomicLongArrayPairwiseTests.AddAndGet_Set: one thread calls
 * actor1 and the other actor2 on the same array of S states, and each JJ_Result outcome is tallied
 * in a Counter. sanityCheck runs the actors once, then hands a TestResourceEstimator to
 * config.adjustStrideCount. internalRun fills strideSize * strideCount slots, starts both threads,
 * sleeps config.time milliseconds and sets control.stopping. Each round, both threads walk every
 * slot stride by stride, meeting at WorkerSync checkpoints. Each thread then records and resets
 * its own half; in a round whose WorkerSync is stopping, it records its half and returns its
 * counter.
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

public final class AtomicLongArrayPairwiseTests_AddAndGet_Set_evbelix extends Runner<JJ_Result> {

    /**
     * Both actor threads share this for one round. The thread that wins tryStartUpdate swaps in a
     * fresh one, and volatile makes that swap visible when the other thread rereads the field at
     * the top of its next round.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_AddAndGet_Set_evbelix(ForkedTestConfig config) {
        super(config);
            }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
            }

    /**
     * Runs actor1 once on the single state and result that the API check shares with actor2.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.AddAndGet_Set t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.AddAndGet_Set t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
            // Drops references so the test objects can be collected once the thread is done.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.AddAndGet_Set t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.AddAndGet_Set t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
     * Runs each actor once, on two threads, against one shared S and JJ_Result. A Throwable from
     * either actor is rethrown as is; when both succeed, the single result is recorded once with
     * weight 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.AddAndGet_Set t = new AtomicLongArrayPairwiseTests.AddAndGet_Set();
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
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size slots and returns the number of bytes that
     * AllocProfileSupport reports were allocated during that loop.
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
            // One AddAndGet_Set instance serves every slot; only the state and the result change
            // per index.
            AtomicLongArrayPairwiseTests.AddAndGet_Set t = new AtomicLongArrayPairwiseTests.AddAndGet_Set();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                t.actor1(s, r);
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
            AtomicLongArrayPairwiseTests.AddAndGet_Set t = new AtomicLongArrayPairwiseTests.AddAndGet_Set();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                t.actor2(s, r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures trial runs of a given size for adjustStrideCount, and records their outcomes into
     * the same counter the sanity check uses.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * Runs both actors over size fresh slots and adds its figures into cnts. cnts[0] gets the
         * bytes each actor thread reports plus the bytes allocated over the whole call as seen
         * from this thread. cnts[1] gets the elapsed nanoseconds. For size 100, both threads walk
         * the same 100 slots and all 100 results are recorded.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.AddAndGet_Set t = new AtomicLongArrayPairwiseTests.AddAndGet_Set();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            // Both threads start before either is joined, so the two actors run over the same
            // slots at the same time.
            actor1Thread.start();
            actor2Thread.start();
            try {
                actor1Thread.join();
                cnts[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException e) { }
            try {
                actor2Thread.join();
                cnts[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException e) { }
            // Results are recorded only after both joins.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // Passes the estimator to config; its trial runs record their outcomes into counter as
        // well.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        // One test instance is shared by both actor threads.
        AtomicLongArrayPairwiseTests.AddAndGet_Set test = new AtomicLongArrayPairwiseTests.AddAndGet_Set();
        // For example, strideSize 4 and strideCount 3 give 12 slots, walked as strides 0-3, 4-7
        // and 8-11.
        int len = config.strideSize * config.strideCount;
        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // The first round's WorkerSync is built not stopping, for two workers; the actors build
        // the later ones.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start, so rounds keep going until the sleep below ends.
        control.stopping = false;
                        // Any exception from tryBind is swallowed so the run goes ahead.
                        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) { // suppress. this is benign.
            }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // With config.time of zero or less there is no wait at all.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // The actors learn of this through the WorkerSync that one of them builds from
        // control.stopping after a round, so the round in progress runs to its end.
        control.stopping = true;
        // The threads are returned while still running; each one's counter is the result of its
        // internalRun.
        return threads;
    }

    /**
     * Records the results in this actor's half of the slots without resetting anything; it is used
     * in the final round. For len 12, actorIndex 0 covers 0-5 and actorIndex 1 covers 6-11. With
     * an odd len of 7 the split is 0-2 and 3-6, so each slot is counted by exactly one actor.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.AddAndGet_Set test, int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Records each result in this actor's half, then gives the slot a new S and zeroes r1 and r2,
     * so the next round starts from fresh values. The halves are split as in
     * evbelix_ni_consume_final, so the two threads never reset the same slot.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.AddAndGet_Set test, int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            cnt.record(r, 1);
            r.r1 = 0; // state transition
            r.r2 = 0; // state transition
        }
    }

    /**
     * Runs actor1 on every slot, stride by stride. Between rounds it owns index 0 of the affinity
     * map and the lower half of the slots.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.AddAndGet_Set test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.AddAndGet_Set test) {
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
            // Recomputed from config, so it matches the array length that internalRun allocated.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            // Each pass of this loop is one round over all slots.
            for (;;) {
                // Reread every round, because the previous round may have installed a new
                // WorkerSync.
                WorkerSync sync = AtomicLongArrayPairwiseTests_AddAndGet_Set_evbelix.this.workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // With three strides the checkpoint values are 2, 4 and 6. actor2 passes the
                    // same sequence, so both await the same checkpoints in step.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // Both actors read this from the same sync object for the round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the thread for which tryStartUpdate returns true builds the next
                // WorkerSync, carrying the current control.stopping into it; both threads then
                // call postUpdate.
                if (sync.tryStartUpdate()) {
                    AtomicLongArrayPairwiseTests_AddAndGet_Set_evbelix.this.workerSync = new WorkerSync(AtomicLongArrayPairwiseTests_AddAndGet_Set_evbelix.this.control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            // The fields are copied into locals once per stride instead of being read on every
            // slot.
            AtomicLongArrayPairwiseTests.AddAndGet_Set lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                // A slot without state fails here with NullPointerException before actor1 runs.
                Objects.requireNonNull(s);
                int trap_s = 256;
                lt.actor1(s, r);
            }
        }

        @Override
        public void purge() {
            // Clears the arrays and the test so they can be collected after the run.
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Mirror of EvbelixThread_actor1 that calls actor2, binds to affinity map index 1 and owns the
     * upper half of the slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.AddAndGet_Set test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.AddAndGet_Set test) {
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
            for (;;) {
                WorkerSync sync = AtomicLongArrayPairwiseTests_AddAndGet_Set_evbelix.this.workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    // This must advance exactly as it does in actor1, by two per stride, or the
                    // two threads would await different checkpoint values.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // actorIndex 1 selects the upper half of the slots, from len/2 to len.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                // As in actor1, whichever thread wins tryStartUpdate installs the next WorkerSync.
                if (sync.tryStartUpdate()) {
                    AtomicLongArrayPairwiseTests_AddAndGet_Set_evbelix.this.workerSync = new WorkerSync(AtomicLongArrayPairwiseTests_AddAndGet_Set_evbelix.this.control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.AddAndGet_Set lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                // A slot without state fails here before actor2 runs.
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
