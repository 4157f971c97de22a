/*
 * Runs the two actors of AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set against shared S
 * objects and tallies the JJ_Result outcomes. sanityCheck first runs each actor once on a single
 * S, then hands a TestResourceEstimator to config.adjustStrideCount to time and size batch runs.
 * internalRun allocates strideSize*strideCount S/JJ_Result pairs, starts one CounterThread per
 * actor, and sets control.stopping after config.time milliseconds. Each worker sweeps the whole
 * array stride by stride in lockstep through the shared volatile WorkerSync, then counts and
 * recycles its own half of the results before the next round.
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

public final class AtomicLongFieldUpdaterPairwiseTests_GetAndInc_Set_evbelix extends Runner<JJ_Result> {

    /**
     * Replaced at the end of each round by whichever worker wins tryStartUpdate; volatile so each
     * worker reads the new instance at the top of its next round.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_GetAndInc_Set_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // A Throwable from either actor aborts here, so the resource sizing only runs after both
        // actors completed once.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the objects it is given; purge drops the references after the
     * join so they can be collected.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
     * Both actors share one S and one JJ_Result, so the single recorded result comes from a real
     * concurrent run. Each thread is joined and its throwable rethrown before moving on; if
     * thread1 failed, thread2 is left unjoined and nothing is recorded.
     */
    private void evbelix_sanityCheck_API(final Counter<JJ_Result> counter) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set t = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set();

        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);

        thread1.start();
        thread2.start();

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
     * Runs actor1 over the first size elements and returns the difference between
     * AllocProfileSupport.getAllocatedBytes readings taken before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // One GetAndInc_Set instance is reused for every element.
            AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set t = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set();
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
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set t = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set();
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
     * Used by config.adjustStrideCount to measure a batch of the given size; cnts[0] collects
     * allocated bytes and cnts[1] elapsed nanoseconds, both added to whatever values the caller
     * passed in.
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

            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set t = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set();
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            thread1.start();
            thread2.start();

            // An interrupted join skips adding that thread's allocation and skips its purge, but
            // the other thread is still joined.
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {}
            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {}
            // Results are recorded only after the joins, so each record sees what both actors
            // wrote when neither join was interrupted.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // Adds the allocation seen around the whole call, including the arrays built above, on
            // top of the two workers' own deltas.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += time2 - time1;
        }
    }
    private void evbelix_sanityCheck_Resource(final Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set test = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set();

        // Example: strideSize 4 and strideCount 3 give 12 slots, which each worker sweeps in
        // strides starting at 0, 4 and 8.
        final int len = (config.strideSize * config.strideCount);
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first round's WorkerSync starts with stopping false, so at least one full round
        // always runs; 2 matches the two worker threads started below.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, since each later WorkerSync copies control.stopping
        // when it is created.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Binding failures are ignored; the run continues without affinity for this
                // thread.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With time 0 or less, stopping is set without waiting, and the workers still finish the
        // round they are in.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers see this only through the next WorkerSync built from it, so the returned threads
        // may still be running.
        control.stopping = true;
        return threads;
    }

    /**
     * Splits len into two halves by part: with len 7, part 0 covers indices 0 to 2 and part 1
     * covers 3 to 6, so the two workers together record every slot exactly once. Used on the last
     * round, where the S objects are left in place.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set test, int len, int part) {
        int left = part * len / 2;
        int right = (part + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            cnt.record(r,1);
        }
    }
    /**
     * Same split as evbelix_ni_consume_final, but also prepares each slot for the next round; each
     * worker writes only its own half, so the two never write the same index.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set test, int len, int part) {
        int left = part * len / 2;
        int right = (part + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            // no need to check, replace instead
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            // Recorded before r1 and r2 are zeroed, so the counter sees this round's values.
            cnt.record(r, 1);
            // recycle result objects
            r.r1 = 0L;
            r.r2 = 0L;
        }
    }


    /**
     * Non-static so it can read the outer config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round sweeps all len slots, not just this worker's half, so actor1 runs on every S;
         * only the consumption afterwards is split by part.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            final int len = (config.strideSize * config.strideCount);
            final int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // actor1 binds to the first entry of the affinity map and actor2 to the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round so the whole round, including the stopping check below, uses
                // the same instance even after the other worker replaces the field.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // check rises by 2 per stride, and the other worker passes the same values;
                    // with 3 strides the checkpoints are 2, 4 and 6.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // stopping is read from the round's own WorkerSync, so a round already under way
                // is always completed before exiting, and both workers take this branch in the
                // same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
                // Runs only after the round's last checkpoint, then the loop starts the next round
                // on the same arrays.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // Only the worker for which tryStartUpdate returns true creates the next
                // WorkerSync, which carries the current control.stopping; both workers call
                // postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            // Copies the fields into locals so the inner loop does not reread this thread's fields
            // for each element.
            AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                // trap on previous results, to break the live result tail
                int trap_r = r.evbelix_trap;
                // trap on previous state
                long trap_s = s.v;
                lt.actor1(s, r);
            }
        }

        @Override
        public void purge() {
            // Clears the array and test references once the thread is done so they can be
            // collected.
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Mirror of EvbelixThread_actor1: runs actor2, binds to localAffinityMap[1] and consumes the
     * upper half of the slots (part 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set test) {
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
         * Same round structure as evbelix_iteration_actor1; the checkpoint values must stay
         * identical in both workers.
         */
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            final int len = (config.strideSize * config.strideCount);
            final int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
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
                if (sync.stopping) {
                    // Part 1 covers indices from len/2 up to len, the complement of actor1's half.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    // Either worker may win tryStartUpdate, so both carry the same replacement
                    // logic.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Same stride sweep as actor1, over the same slots and S objects, calling actor2 instead.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndInc_Set lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                // trap on previous results, to break the live result tail
                int trap_r = r.evbelix_trap;
                // trap on previous state
                long trap_s = s.v;
                lt.actor2(s, r);
            }
        }

        @Override
        public void purge() {
            // Clears the same references as EvbelixThread_actor1.purge.
            ss = null;
            rs = null;
            test = null;
        }
    }
}
