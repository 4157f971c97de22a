/*
 * Runs the ByteTest stress test's two actors concurrently on ByteBufferAtomicityTests.MyState
 * objects and tallies each J_Result outcome in a Counter. sanityCheck first runs both actors once
 * on a single state, then times and measures allocation over arrays so the config can size
 * strides. internalRun fills one array of states and one of results, starts the two CounterThreads
 * and lets them loop over stride batches in step through a shared WorkerSync until
 * control.stopping is set. Each thread records and resets only its own half of the arrays between
 * rounds, and replaces the sync object when it wins tryStartUpdate.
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
import org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class ByteBufferAtomicityTests_ByteTest_evbelix extends Runner<J_Result> {
    /**
     * Holds the sync for the current round; it is volatile because either worker may swap in a new
     * instance between rounds and the other must see it.
     */
    volatile WorkerSync workerSync;

    public ByteBufferAtomicityTests_ByteTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<J_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the shared test, state and result for the API sanity check; purge drops
     * the references after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ByteBufferAtomicityTests.ByteTest t;
        MyState s;
        J_Result r;

        public EvbelixThread_APICheck_actor1(ByteBufferAtomicityTests.ByteTest t, MyState s, J_Result r) {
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
        ByteBufferAtomicityTests.ByteTest t;
        MyState s;
        J_Result r;

        public EvbelixThread_APICheck_actor2(ByteBufferAtomicityTests.ByteTest t, MyState s, J_Result r) {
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
     * Starts both actors on one state and one result, then joins each one and rethrows whatever it
     * threw, so an actor that fails on this single run fails sanityCheck. The result is recorded
     * once, only after both actors have finished.
     */
    private void evbelix_sanityCheck_API(Counter<J_Result> cnt) throws Throwable {
        MyState s = new MyState();
        J_Result r = new J_Result();
        ByteBufferAtomicityTests.ByteTest t = new ByteBufferAtomicityTests.ByteTest();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        a0.join();
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        cnt.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size entries and returns the bytes that this thread allocated
     * while doing so, as reported by AllocProfileSupport.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        MyState[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(MyState[] ss, J_Result[] rs, int size) {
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

        private void evbelix_check_actor1(MyState[] ls, J_Result[] lr, int size) {
            // A fresh ByteTest is used here, so this pass never shares a test instance with the
            // actor2 thread.
            ByteBufferAtomicityTests.ByteTest t = new ByteBufferAtomicityTests.ByteTest();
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
        MyState[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(MyState[] ss, J_Result[] rs, int size) {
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

        private void evbelix_check_actor2(MyState[] ls, J_Result[] lr, int size) {
            ByteBufferAtomicityTests.ByteTest t = new ByteBufferAtomicityTests.ByteTest();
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
     * Measures one run of both actors over size fresh states, adding the bytes allocated to
     * cnts[0] and the elapsed nanoseconds to cnts[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<J_Result> cnt;

        public TestResourceEstimator(Counter<J_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            MyState[] ls = new MyState[size];
            J_Result[] lr = new J_Result[size];
            ByteBufferAtomicityTests.ByteTest t = new ByteBufferAtomicityTests.ByteTest();
            // Each state and result pair is built before any thread starts, so the allocation both
            // actors report covers only the actor calls.
            for (int c = 0; c < size; c++) {
                MyState s = new MyState();
                J_Result r = new J_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // An interrupted join is ignored, which leaves that thread's allocation out of cnts[0]
            // and skips its purge.
            try { a0.join(); cnts[0] += a0.result(); a0.purge(); } catch (InterruptedException ex) {}
            try { a1.join(); cnts[0] += a1.result(); a1.purge(); } catch (InterruptedException ex) {}
            for (int c = 0; c < size; c++) {
                cnt.record(lr[c], 1L);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] gains both the per-thread deltas and this outer delta, and the outer delta
            // also includes the arrays and objects built above.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    /**
     * Passes an estimator whose runWith reports allocation and time for a given batch size to
     * config.adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<J_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<J_Result>> internalRun() {
        ByteBufferAtomicityTests.ByteTest test = new ByteBufferAtomicityTests.ByteTest();
        // One slot per test instance: for example strideSize 4 and strideCount 3 give 12 states
        // and 12 results, which both actors share by index.
        int len = config.strideSize * config.strideCount;
        MyState[] ls = new MyState[len];
        J_Result[] lr = new J_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new MyState();
            lr[c] = new J_Result();
        }
        // The first sync starts with stopping false, so every worker completes at least one full
        // round before it checks for stopping.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
            // A failure to bind the calling thread is swallowed, so the test still runs without
            // affinity.
            try { AffinitySupport.tryBind(); } catch (Exception ex) {}
        }
        ArrayList<CounterThread<J_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<J_Result> t : threads) t.start();
        if (config.time > 0) {
            try { TimeUnit.MILLISECONDS.sleep(config.time); } catch (InterruptedException ex) {}
        }
        control.stopping = true;
        return threads;
    }
    /**
     * Records, without resetting, the results in half a of the arrays after the last round. For
     * len 7, a=0 covers indices 0 to 2 and a=1 covers 3 to 6, so the halves never overlap and
     * never leave a gap.
     */
    public static void evbelix_ni_consume_final(Counter<J_Result> cnt, MyState[] ls, J_Result[] lr, ByteBufferAtomicityTests.ByteTest test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            J_Result r = lr[c];
            MyState s = ls[c];
            cnt.record(r, 1L);
        }
    }
    /**
     * Records the same half as the final consume, then gives each slot a fresh MyState and clears
     * r1, so the next round starts from new state. Each result is recorded before r1 is reset.
     */
    public static void evbelix_consume_reinit(Counter<J_Result> cnt, MyState[] ls, J_Result[] lr, ByteBufferAtomicityTests.ByteTest test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            J_Result r = lr[c];
            MyState s = ls[c];
            ls[c] = new MyState();
            cnt.record(r, 1L);
            r.r1 = 0;
        }
    }

    /**
     * An inner, non-static class, so it reads config, control and workerSync from the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<J_Result> {
        MyState[] ss;
        J_Result[] rs;
        ByteBufferAtomicityTests.ByteTest test;

        public EvbelixThread_actor1(MyState[] ss, J_Result[] rs, ByteBufferAtomicityTests.ByteTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<J_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<J_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Binds this thread to the first affinity slot; actor2 uses the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // The sync is read once per round, so a replacement published by either thread
                // only takes effect from the next round.
                WorkerSync sync = workerSync;
                int check = 0;
                // With strideSize 4 and len 12, it runs strides [0,4), [4,8) and [8,12) and waits
                // at checkpoints 2, 4 and 6, matching the values actor2 uses.
                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // The final round's results are recorded without the reinit, and the Counter is
                // returned to the caller of internalRun.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
                // If tryStartUpdate returns true, this thread publishes the next round's sync,
                // copying control.stopping into it, which is how a stop request reaches the
                // sync.stopping check above. postUpdate is called on the old sync either way.
                if (sync.tryStartUpdate()) workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 on each index in [start, end), reading the fields into locals once per
         * stride.
         */
        private void evbelix_stride_actor1(int start, int end) {
            ByteBufferAtomicityTests.ByteTest lt = test;
            MyState[] ls = ss;
            J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                MyState s = ls[c];
                J_Result r = lr[c];
                int trap_r = r.evbelix_trap;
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
     * Mirrors EvbelixThread_actor1 for actor2. It uses affinity slot 1 and consumes the upper half
     * of the arrays, while sharing the same sync checkpoints.
     */
    public class EvbelixThread_actor2 extends CounterThread<J_Result> {
        MyState[] ss;
        J_Result[] rs;
        ByteBufferAtomicityTests.ByteTest test;

        public EvbelixThread_actor2(MyState[] ss, J_Result[] rs, ByteBufferAtomicityTests.ByteTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<J_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<J_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                // Takes the same local snapshot of workerSync as actor1, so both threads wait on
                // one sync object within a round.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
                // Only the thread whose tryStartUpdate returns true replaces workerSync. The other
                // thread just calls postUpdate on the same old sync.
                if (sync.tryStartUpdate()) workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                sync.postUpdate();
            }
        }

        /**
         * Calls actor2 on each index in [start, end), on the same states and results that actor1
         * touches at those indices.
         */
        private void evbelix_stride_actor2(int start, int end) {
            ByteBufferAtomicityTests.ByteTest lt = test;
            MyState[] ls = ss;
            J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                MyState s = ls[c];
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
