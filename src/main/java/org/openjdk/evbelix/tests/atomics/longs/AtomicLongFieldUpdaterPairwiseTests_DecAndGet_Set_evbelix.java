/*
 * Runs a two-thread stress test of the DecAndGet_Set pair. Each worker thread calls its own actor
 * method on a shared array of S objects, slot by slot, and the pair writes its outcome into that
 * slot's JJ_Result, which is later tallied in a Counter. Before the timed run, sanityCheck runs
 * both actors once on one slot to surface exceptions, then feeds a resource estimator that
 * measures allocated bytes and elapsed time. internalRun builds the slots, starts both workers,
 * sleeps for the configured time and then raises control.stopping. The workers meet at a
 * WorkerSync checkpoint after every stride, and between rounds each one counts and resets its own
 * half of the slots.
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

public final class AtomicLongFieldUpdaterPairwiseTests_DecAndGet_Set_evbelix extends Runner<JJ_Result> {

    /**
     * Volatile so that a replacement installed by one worker is seen by the other. Each worker
     * copies it into a local at the top of a round, so a whole round uses one instance.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_DecAndGet_Set_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check runs first, so an actor that throws fails the test before any sizing work
        // is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once for the API check, on the test, state and result objects it is
     * given.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_Set t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.DecAndGet_Set t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
            // Drops the references once the thread has been joined, so this thread object no
            // longer keeps the test objects reachable.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Counterpart of the actor1 wrapper that runs actor2 once on the same shared objects.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_Set t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.DecAndGet_Set t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
     * Both threads share one S and one JJ_Result, so they race on the same state just as in the
     * real run, and the single outcome is recorded with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_Set t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_Set();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);

        a0.start();
        a1.start();

        a0.join();
        // A non-null throwable means the actor threw, and it is rethrown to the caller of
        // sanityCheck before the thread is purged.
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();

        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();

        counter.record(r, 1);
    }

    /**
     * Reports as its long result the bytes counted by AllocProfileSupport across one pass of
     * actor1 over all size slots.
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
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            // For example, readings of 1000 and 1640 give 640 bytes for this pass.
            return a2 - a1;
        }

        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Each resource thread makes its own DecAndGet_Set, unlike internalRun, where both
            // workers share a single instance.
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_Set t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_Set();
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
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_Set t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_Set();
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
     * Each runWith call adds bytes to cnts[0] and nanoseconds to cnts[1] with +=, so repeated
     * calls accumulate into the same array.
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

            // These slot allocations fall between alloc1 and alloc2, so they are included in the
            // bytes added at the end.
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_Set t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_Set();
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            a0.start();
            a1.start();

            try {
                a0.join();
                // cnts[0] receives the worker's own reported bytes here, and later also the whole
                // delta measured around the method.
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
              // do nothing
            }

            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
              // do nothing
            }


            // Records every slot once, only after both workers have been joined, so each result
            // holds both actors' writes.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            cnts[0] += (alloc2 - alloc1);
            // For example, time1 = 5000 and time2 = 12000 add 7000 ns to cnts[1].
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // The estimator records its results into the same counter that the API check uses.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_Set test = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_Set();
        // For example, strideSize 10 and strideCount 4 give 40 slots, which each worker walks in
        // four strides per round.
        int len = config.strideSize * config.strideCount;

        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first WorkerSync is created with stopping false for two workers, so at least one
        // full round always runs.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the workers start, because each replacement WorkerSync copies
        // control.stopping when it is created.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failed bind is ignored, and the run goes on unbound.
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

        // When time is zero or negative there is no sleep, and stopping is raised at once. The
        // workers still finish the round they are in.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
              // do nothing
            }
        }

        // Returns while the workers may still be running. They stop after the first round whose
        // WorkerSync was built once this flag was set.
        control.stopping = true;
        return threads;
    }

    /**
     * Records worker a's half of the slots without resetting them, since no further round follows.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.DecAndGet_Set test, int len, int a) {
        int left  = a * len / 2;
        // The two halves cover every slot exactly once. For len = 41, a = 0 gives slots 0 to 19
        // and a = 1 gives 20 to 40.
        int right = (a+1) * len / 2;

        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Records worker a's half, then gives each slot a fresh S and zeroes r1 and r2 so the next
     * round starts from the initial state.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.DecAndGet_Set test, int len, int a) {
        int left  = a * len / 2;
        int right = (a+1) * len / 2;

        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            // The record happens before r1 and r2 are zeroed, so the counted values are those of
            // the round just finished.
            cnt.record(r, 1);
            r.r1 = 0L;
            r.r2 = 0L;
        }
    }

    /**
     * An inner class, so it reads the runner's config, workerSync and control directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_Set test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.DecAndGet_Set test) {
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
            // Worker 0 binds to the first entry of the affinity map, and actor2 uses the second.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);
            while (true) {
                WorkerSync sync = workerSync;
                for (int c = 0, check = 0; c < len; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // check grows by two per stride, the same as the worker count given to
                    // WorkerSync, so the third stride waits on 6.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // stopping was fixed when this WorkerSync was built, so both workers see the same
                // value and either both break or both continue.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                }

                // Worker 0 touches only the lower half, so the two workers never reset the same
                // slot.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the worker that wins tryStartUpdate builds the next WorkerSync, capturing
                // control.stopping at that moment. Both workers then call postUpdate.
                if (sync.tryStartUpdate()) workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Calls actor1 on slots start through end minus one, reading the shared fields into locals
         * first.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_Set lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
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
     * Mirror of the actor1 worker that calls actor2 and owns the upper half of the slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_Set test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.DecAndGet_Set test) {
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
            // Binds to the second entry of the affinity map.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);
            while (true) {
                WorkerSync sync = workerSync;
                // Uses the same checkpoint sequence as actor1, so both workers pass each stride
                // boundary together.
                for (int c = 0, check = 0; c < len; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                }

                // Worker 1 resets only the upper half of the slots.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Calls actor2 on the same slot range that actor1 covers in its stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_Set lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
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
