/*
 * Runs two actor methods of the test type at the same time over arrays of per-trial state and
 * result objects, and tallies the result outcomes in counters. The sanity pass first runs both
 * actors once on fresh objects, then hands the config an estimator that times batch runs and
 * measures their allocation. The main run builds strideSize * strideCount state/result pairs and
 * starts two counter threads that walk the arrays stride by stride, meeting at a shared WorkerSync
 * after each stride. Each round, each thread records its half of the results and resets it, and a
 * round that sees stopping records its half and returns its counter.
 */
package org.openjdk.evbelix.tests.atomicity.buffers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.J_Result;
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

public final class ByteBufferAtomicityTests_IntTest_evbelix extends Runner<J_Result> {

    /**
     * Both worker threads read this once per round, and a thread whose tryStartUpdate succeeds
     * replaces it. The field is volatile so the other thread sees the replacement when it reads
     * the field at the start of the next round.
     */
    volatile WorkerSync workerSync;

    public ByteBufferAtomicityTests_IntTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<J_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once for the API check; actor1 takes only the state, so r is held here only so
     * that purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ByteBufferAtomicityTests.IntTest t;
        ByteBufferAtomicityTests.MyState s;
        J_Result r;

        public EvbelixThread_APICheck_actor1(ByteBufferAtomicityTests.IntTest t, ByteBufferAtomicityTests.MyState s, J_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor2 once for the API check; actor2 fills the shared result r that the caller
     * records.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ByteBufferAtomicityTests.IntTest t;
        ByteBufferAtomicityTests.MyState s;
        J_Result r;

        public EvbelixThread_APICheck_actor2(ByteBufferAtomicityTests.IntTest t, ByteBufferAtomicityTests.MyState s, J_Result r) {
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
     * Both actors get the same state and result, so the recorded result reflects one concurrent
     * run. The threads are joined in order, the first captured throwable is rethrown, and the
     * single result is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<J_Result> cnt) throws Throwable {
        ByteBufferAtomicityTests.MyState s = new ByteBufferAtomicityTests.MyState();
        J_Result r = new J_Result();
        ByteBufferAtomicityTests.IntTest t = new ByteBufferAtomicityTests.IntTest();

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
        cnt.record(r, 1);
    }

    /**
     * Returns the bytes allocated on this thread while it runs actor1 over every state, taken as
     * the difference between two AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        ByteBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(ByteBufferAtomicityTests.MyState[] ss, J_Result[] rs, int size) {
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
            return a2 - a1;
        }

        /**
         * A fresh test object applies actor1 to states 0 through size - 1, in the same index order
         * that actor2 uses.
         */
        private void evbelix_check_actor1(ByteBufferAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
            ByteBufferAtomicityTests.IntTest t = new ByteBufferAtomicityTests.IntTest();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

        /**
         * Same measurement as the actor1 variant, but for actor2, which also writes into the
         * matching result.
         */
        private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        ByteBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(ByteBufferAtomicityTests.MyState[] ss, J_Result[] rs, int size) {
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

        /**
         * actor2 pairs ls[c] with lr[c], so the result at each index belongs to the state at the
         * same index.
         */
        private void evbelix_check_actor2(ByteBufferAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
            ByteBufferAtomicityTests.IntTest t = new ByteBufferAtomicityTests.IntTest();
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
     * Given to config.adjustStrideCount; each runWith call adds bytes to cnts[0] and nanoseconds
     * to cnts[1] for a batch of the given size.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<J_Result> counter;

        public TestResourceEstimator(Counter<J_Result> counter) {
            this.counter = counter;
        }

        /**
         * For size 3, three state/result pairs are made, both threads run over them, and three
         * results are recorded. cnts[0] gets each thread's measured bytes plus the allocation
         * difference across this whole method, and cnts[1] gets the elapsed time.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            ByteBufferAtomicityTests.MyState[] ls = new ByteBufferAtomicityTests.MyState[size];
            J_Result[] lr = new J_Result[size];
            ByteBufferAtomicityTests.IntTest t = new ByteBufferAtomicityTests.IntTest();

            for (int c = 0; c < size; c++) {
                ByteBufferAtomicityTests.MyState s = new ByteBufferAtomicityTests.MyState();
                J_Result r = new J_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            a0.start();
            a1.start();
            // If the join is interrupted, that thread's bytes are not added and purge is not
            // called for it.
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

            // Recording happens only after both joins have been attempted, so results written by
            // actor2 are counted here.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<J_Result> cnt) throws Throwable {
        // The config chooses its stride count from runs of this estimator, and outcomes from those
        // runs go into cnt.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

	@SuppressWarnings({"WhileLoopReplaceableByForEach","unchecked"})
	@Override
	public ArrayList<CounterThread<J_Result>> internalRun() {
        ByteBufferAtomicityTests.IntTest test = new ByteBufferAtomicityTests.IntTest();
        // For strideSize 100 and strideCount 4, len is 400, so 400 state/result pairs are
        // allocated up front.
        int len = config.strideSize * config.strideCount;
        ByteBufferAtomicityTests.MyState[] ls = new ByteBufferAtomicityTests.MyState[len];
        J_Result[]   lr = new J_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new ByteBufferAtomicityTests.MyState();
            lr[c] = new J_Result();
        }
        // The first sync starts with stopping false for two parties. Later syncs copy
        // control.stopping when one of the workers replaces this one.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the workers start, so a replacement sync made in the first round does not
        // inherit a stale true.
        control.stopping = false;
        if (config.localAffinity) {
            try { AffinitySupport.tryBind(); } catch (Exception e) { /* do not care */ }
        }
        ArrayList<CounterThread<J_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<J_Result> t : threads) {
            t.start();
        }
        // With time 0 or less there is no sleep and stopping is set at once. Workers see it only
        // through a sync created at a later round update, so the round in progress always
        // finishes.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // pass
            }
        }
        control.stopping = true;
        // The threads are still running when returned; each one's counter comes from its
        // internalRun.
        return threads;
	}

    /**
     * Parameter a picks half of the arrays: for len 5, a = 0 covers indices 0 to 1 and a = 1
     * covers 2 to 4. It records each result without resetting anything, because it is used only on
     * the final round.
     */
    public static void evbelix_ni_consume_final(Counter<J_Result> cnt, ByteBufferAtomicityTests.MyState[] ls, J_Result[] lr, ByteBufferAtomicityTests.IntTest test, int len, int a) {
        int left  = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            J_Result r = lr[c];
            ByteBufferAtomicityTests.MyState s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Covers the same half as the final variant, but after recording it replaces the state with a
     * new one and zeroes r.r1, so the next round starts from fresh objects.
     */
    public static void evbelix_consume_reinit(Counter<J_Result> cnt, ByteBufferAtomicityTests.MyState[] ls, J_Result[] lr, ByteBufferAtomicityTests.IntTest test, int len, int a) {
        int left  = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            J_Result r = lr[c];
            ByteBufferAtomicityTests.MyState s = ls[c];
            ls[c] = new ByteBufferAtomicityTests.MyState();
            cnt.record(r, 1);
                r.r1 = 0;
        }
    }

    /**
     * Inner class, so it reads the enclosing config, workerSync and control fields directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<J_Result> {
        ByteBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        ByteBufferAtomicityTests.IntTest test;

        public EvbelixThread_actor1(ByteBufferAtomicityTests.MyState[] ss, J_Result[] rs, ByteBufferAtomicityTests.IntTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        @SuppressWarnings("UnusedAssignment")
        private Counter<J_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<J_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Binds to the first entry of the affinity map; actor2 uses the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Within a round the checkpoint number goes 2, 4, and so on up to 2 * strideCount,
            // once per stride.
            while (true) {
                    // Re-read workerSync every round
            WorkerSync sync = workerSync;
                int c = 0;
                for (int start = 0; start < len; start += stride) {
                        evbelix_stride_actor1(start, start + stride);
                        c += 2;
                        sync.awaitCheckpoint(c);
                    }

                    // Stopping is checked only after the full pass, so the final round's results
                    // are complete before they are recorded.
                    if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                        return counter;
                    }

                // Only this thread's half is reset, and only after every stride checkpoint of the
                // round has been passed.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                    // When tryStartUpdate succeeds here, this thread installs the next round's
                    // sync, copying the current control.stopping into it.
                    if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }

                    // Called whether or not this thread did the update.
                    sync.postUpdate();
                }
            }

            private void evbelix_stride_actor1(int start, int end) {
                // Copies the fields to locals before the loop over indices start to end - 1.
                ByteBufferAtomicityTests.IntTest lt = test;
                ByteBufferAtomicityTests.MyState[] ls = ss;
                J_Result[] lr = rs;
                for (int c = start; c < end; c++) {
                    ByteBufferAtomicityTests.MyState s = ls[c];
                    lt.actor1(s);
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
     * Mirror of the actor1 worker, but it handles the second half of the results and binds to the
     * second affinity entry.
     */
    public class EvbelixThread_actor2 extends CounterThread<J_Result> {
        ByteBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        ByteBufferAtomicityTests.IntTest test;

        public EvbelixThread_actor2(ByteBufferAtomicityTests.MyState[] ss, J_Result[] rs, ByteBufferAtomicityTests.IntTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        @SuppressWarnings("UnusedAssignment")
        private Counter<J_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<J_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            // Same round structure as actor1, so the checkpoint numbers of the two threads match
            // stride for stride.
            while (true) {
                    // Re-read workerSync every round
            WorkerSync sync = workerSync;
                int c = 0;
                for (int start = 0; start < len; start += stride) {
                        evbelix_stride_actor2(start, start + stride);
                        c += 2;
                        sync.awaitCheckpoint(c);
                    }

                    if (sync.stopping) {
                    // Passes a = 1, so this thread records the upper half, from len / 2 to len -
                    // 1.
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

            private void evbelix_stride_actor2(int start, int end) {
                ByteBufferAtomicityTests.IntTest lt = test;
                ByteBufferAtomicityTests.MyState[] ls = ss;
                J_Result[] lr = rs;
                // Each result is written by actor2 at the same index as its state, which is what
                // the consume methods record later.
                for (int c = start; c < end; c++) {
                    ByteBufferAtomicityTests.MyState s = ls[c];
                    J_Result r = lr[c];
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
