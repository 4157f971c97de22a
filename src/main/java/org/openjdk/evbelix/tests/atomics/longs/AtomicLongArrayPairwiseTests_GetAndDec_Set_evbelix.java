/*
 * Races actor1 and actor2 of a GetAndDec_Set test against each other over pairs of shared state S
 * and result JJ_Result objects, and tallies how often each result occurs. sanityCheck first runs
 * one pair of actors on a single state, then hands config a resource estimator that times a batch
 * and counts its allocations. internalRun builds strideSize * strideCount pairs, starts two worker
 * threads, sleeps config.time milliseconds and then raises control.stopping. The workers walk the
 * arrays stride by stride, meeting at WorkerSync checkpoints. After each pass, each worker records
 * and resets its own half of the slots, and one worker publishes a new WorkerSync carrying the
 * stopping flag.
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

public final  class AtomicLongArrayPairwiseTests_GetAndDec_Set_evbelix extends Runner<JJ_Result> {

    /**
     * Shared by both workers and replaced after every pass; volatile so a worker starting a new
     * pass reads the WorkerSync published by the other worker.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_GetAndDec_Set_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The single-pair API run happens before the resource estimate, so a throwable from an
        // actor surfaces before any batch is sized.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the state and result it shares with the actor2 thread; purge drops the
     * references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndDec_Set t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.GetAndDec_Set t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
            this.t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndDec_Set t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.GetAndDec_Set t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
            s = null;
            r = null;
        }
    }

    /**
     * Both threads write into the same s and r, so the one recorded result holds the outcome of
     * both actors for a single race.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongArrayPairwiseTests.S s =
                new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();

        AtomicLongArrayPairwiseTests.GetAndDec_Set t = new AtomicLongArrayPairwiseTests.GetAndDec_Set();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);

        thread1.start();
        thread2.start();

        // thread1 is joined and its throwable rethrown before thread2 is joined, so a failure in
        // actor1 leaves thread2 unjoined here.
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();

        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every prepared slot and returns how far AllocProfileSupport's byte count
     * moved during the loop.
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
            AtomicLongArrayPairwiseTests.GetAndDec_Set t = new AtomicLongArrayPairwiseTests.GetAndDec_Set();
            // Slot c of ls is paired with lr[c], and the actor2 thread walks the same indices, so
            // both actors contend on each pair.
            for (int c = 0; c < size; c++) t.actor1(ls[c], lr[c]);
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
            AtomicLongArrayPairwiseTests.GetAndDec_Set t = new AtomicLongArrayPairwiseTests.GetAndDec_Set();
            for (int c = 0; c < size; c++) t.actor2(ls[c], lr[c]);
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one batch of a given size for config: cnts[0] accumulates allocated bytes and
     * cnts[1] accumulates elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            // All state and result objects are built before either thread starts, so the thread
            // loops only index into ready arrays.
            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];

            AtomicLongArrayPairwiseTests.GetAndDec_Set t = new AtomicLongArrayPairwiseTests.GetAndDec_Set();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s =
                        new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            thread1.start();
            thread2.start();

            // If the join is interrupted, that thread's byte count is not added and the thread is
            // not purged.
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException ignored) {}
            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException ignored) {}
            // Results are recorded only after both joins, so each r carries the writes of both
            // actors.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] gets the two thread counts plus this outer delta; for example, thread counts
            // of 100 and 200 with an outer delta of 1000 raise cnts[0] by 1300.
            cnts[0] += alloc2 - alloc1;
            cnts[1] += (time2 - time1);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.GetAndDec_Set test = new AtomicLongArrayPairwiseTests.GetAndDec_Set();
        // Total slot count. For example, strideSize 10 and strideCount 3 give 30 pairs, walked in
        // three strides of 10.
        int len = config.strideSize * config.strideCount;
        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first sync starts with stopping false, so the workers always run at least one pass
        // before they can see a stop.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, because each replacement WorkerSync copies
        // control.stopping when a worker builds it.
        control.stopping = false;

        // A failed tryBind is ignored, and the run proceeds without thread binding.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // No luck
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));


        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With a time of zero or less, the sleep is skipped and stopping is raised at once.
        // Workers still finish the pass they are in, because they see the flag only through the
        // next WorkerSync.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        control.stopping = true;
        return threads;
    }


    /**
     * Splits the slots by actorIndex: with len 7, index 0 takes [0, 3) and index 1 takes [3, 7).
     * Integer division covers each slot exactly once. This final consume records results without
     * resetting them.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndDec_Set test, int len, int actorIndex) {
        int left  = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;

        // consume phase
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Same split as the final consume. Each result is recorded before its fields are zeroed, and
     * its S is replaced, so the next pass starts every pair from a fresh state.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndDec_Set test, int len, int actorIndex) {
        int left  = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;

        // consume phase
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            cnt.record(r, 1);
            r.r1 = r.r2 = 0;
        }
    }


    /**
     * Inner class, so it reads config, control and workerSync from the enclosing runner on every
     * pass.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndDec_Set test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndDec_Set test) {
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
            // Recomputed from config, so it matches the array length built in internalRun.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            
            if (config.localAffinity) {
                // actor1 binds to entry 0 of the affinity map; actor2 binds to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            while (true) {
                // Read once per pass, so a replacement published mid-pass takes effect only at the
                // next pass.
                WorkerSync sync = workerSync;
                int check = 0;
                // The checkpoint value rises by 2 after each stride. Both workers compute the same
                // sequence, for example 2, 4, 6 for three strides, so neither starts stride k+1
                // before both reach checkpoint k.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // The stop decision comes from this pass's sync, not from control.stopping
                // directly, so both workers agree on whether this pass was the last.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the worker whose tryStartUpdate succeeds builds the next sync, capturing
                // control.stopping as it stands at that moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                // Both workers call postUpdate whether or not they built the replacement.
                sync.postUpdate();
            }
        }

        /**
         * Copies the fields to locals before the hot loop over one stride.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndDec_Set lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                // Reading evbelix_trap dereferences r, so a null result slot fails here, before
                // actor1 runs; requireNonNull does the same for s.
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
     * Mirrors EvbelixThread_actor1 but runs actor2 and uses actorIndex 1, the upper half of the
     * slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndDec_Set test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndDec_Set test) {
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
                // Binds to the second affinity entry, keeping the two workers on separate mapped
                // CPUs when local affinity is on.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    // Must follow the same checkpoint sequence as actor1, or the two workers would
                    // wait on different values.
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Records the upper half of the slots, from len / 2 up to len, without
                    // resetting them.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                // Either worker may win this and publish the next sync; the loser just proceeds to
                // postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndDec_Set lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                // Same null guards as actor1 before actor2 touches the pair.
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
