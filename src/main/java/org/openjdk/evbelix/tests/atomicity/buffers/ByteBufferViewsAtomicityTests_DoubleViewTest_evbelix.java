/*
 * Stress-runs the two actors of ByteBufferViewsAtomicityTests.DoubleViewTest against shared
 * MyState objects and tallies the J_Result values they leave. sanityCheck first runs both actors
 * once on a single state, then hands a TestResourceEstimator to the config so it can measure time
 * and allocation over batches. internalRun builds one state and one result per slot, starts one
 * CounterThread per actor, sleeps for the configured time and raises control.stopping. Both actor
 * threads walk every slot stride by stride, meeting at WorkerSync checkpoints, and after each full
 * pass each thread records and resets only its own half of the slots.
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

/**
 * Only actor2 writes into a J_Result; actor1 is given the state alone.
 */
public final class ByteBufferViewsAtomicityTests_DoubleViewTest_evbelix extends Runner<J_Result> {

    /**
     * Synchronizer for the current pass. Both actor threads read it at the top of each pass, and
     * the thread that wins tryStartUpdate replaces it. It is volatile so the replacement is
     * visible to the other thread.
     */
    volatile WorkerSync workerSync;

    public ByteBufferViewsAtomicityTests_DoubleViewTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<J_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    // API checks. Call actors directly.

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * The test, state and result come from the constructor. r is stored and cleared by purge
         * but is never passed to actor1.
         */
        ByteBufferViewsAtomicityTests.DoubleViewTest t;
        ByteBufferViewsAtomicityTests.MyState s;
        J_Result r;

        public EvbelixThread_APICheck_actor1(ByteBufferViewsAtomicityTests.DoubleViewTest t, ByteBufferViewsAtomicityTests.MyState s, J_Result r) {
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
            // The caller invokes purge only after join and after checking throwable.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ByteBufferViewsAtomicityTests.DoubleViewTest t;
        ByteBufferViewsAtomicityTests.MyState s;
        J_Result r;

        public EvbelixThread_APICheck_actor2(ByteBufferViewsAtomicityTests.DoubleViewTest t, ByteBufferViewsAtomicityTests.MyState s, J_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // s is the same object actor1 receives, so the two calls race on one state, and r is
            // the only outcome recorded.
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private void evbelix_sanityCheck_API(Counter<J_Result> counter) throws Throwable {
        // One state, one result and one test object are shared by both threads, so the actors run
        // exactly once each, with no strides or checkpoints.
        ByteBufferViewsAtomicityTests.MyState s = new ByteBufferViewsAtomicityTests.MyState();
        J_Result r = new J_Result();
        ByteBufferViewsAtomicityTests.DoubleViewTest t = new ByteBufferViewsAtomicityTests.DoubleViewTest();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        // A throwable from a0 is rethrown before a1 is joined.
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
        // The single outcome is recorded with count 1 after both threads have finished.
        counter.record(r, 1);
    }

    // Resource checks. Run each actor over a batch of states and measure allocation and time.

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * The state and result arrays are shared with the other resource thread; size is the
         * number of leading slots to run.
         */
        ByteBufferViewsAtomicityTests.MyState[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(ByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Returns the bytes allocated while the loop ran, as the difference of two readings;
            // for example, 1000 before and 1640 after gives 640.
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor1(ByteBufferViewsAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
            // A fresh test object is made for each call, and each state in ls[0..size) gets one
            // actor1 call in index order.
            ByteBufferViewsAtomicityTests.DoubleViewTest t = new ByteBufferViewsAtomicityTests.DoubleViewTest();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        ByteBufferViewsAtomicityTests.MyState[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(ByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs, int size) {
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

        private void evbelix_check_actor2(ByteBufferViewsAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
            ByteBufferViewsAtomicityTests.DoubleViewTest t = new ByteBufferViewsAtomicityTests.DoubleViewTest();
            for (int c = 0; c < size; c++) {
                // Slot c pairs state ls[c] with result lr[c], the same state index actor1's thread
                // uses.
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Lets the config run both actors over a batch of the given size. cnts[0] accumulates
     * allocated bytes and cnts[1] accumulates elapsed nanoseconds across calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<J_Result> counter;

        public TestResourceEstimator(Counter<J_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            // The outer timer and allocation reading start before the arrays are built, so setup
            // cost is included in both totals.
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            ByteBufferViewsAtomicityTests.MyState[] ls = new ByteBufferViewsAtomicityTests.MyState[size];
            J_Result[] lr = new J_Result[size];
            ByteBufferViewsAtomicityTests.DoubleViewTest t = new ByteBufferViewsAtomicityTests.DoubleViewTest();
            for (int c = 0; c < size; c++) {
                ByteBufferViewsAtomicityTests.MyState s = new ByteBufferViewsAtomicityTests.MyState();
                J_Result r = new J_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // If a join is interrupted, that thread's allocation is not added and its purge is
            // skipped, but the batch still finishes.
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
            // Results are recorded only after both joins have returned or been interrupted.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] receives both the per-thread deltas added above and this whole-batch delta;
            // cnts[1] gets the nanoseconds from before setup to after recording.
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<J_Result> counter) throws Throwable {
        // The estimator records into the same counter the API check used.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<J_Result>> internalRun() {
        ByteBufferViewsAtomicityTests.DoubleViewTest test = new ByteBufferViewsAtomicityTests.DoubleViewTest();
        // Every slot across all strides gets its own state and result; for example, strideSize 100
        // and strideCount 4 give 400 slots.
        int len = config.strideSize * config.strideCount;
        ByteBufferViewsAtomicityTests.MyState[] ls = new ByteBufferViewsAtomicityTests.MyState[len];
        J_Result[] lr = new J_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new ByteBufferViewsAtomicityTests.MyState();
            lr[c] = new J_Result();
        }
        // Two parties, matching the two actor threads. The first sync starts unstopped, and
        // clearing control.stopping means syncs built later in the run also start unstopped until
        // the sleep ends.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A binding failure is ignored, and the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // no binding available
            }
        }
        ArrayList<CounterThread<J_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<J_Result> t : threads) {
            t.start();
        }
        // config.time is in milliseconds; a value of 0 or less means no wait.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // break
            }
        }
        // The actors see this flag only through the next WorkerSync built after tryStartUpdate.
        // The sync they are using was made earlier with the old value, so they finish at least the
        // current pass and one more.
        control.stopping = true;
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<J_Result> cnt, ByteBufferViewsAtomicityTests.MyState[] ls, J_Result[] lr, ByteBufferViewsAtomicityTests.DoubleViewTest test, int len, int a) {
        // a picks one half of the slots. With len 400, a = 0 covers [0, 200) and a = 1 covers
        // [200, 400). With an odd len of 5, they get [0, 2) and [2, 5), so each slot is counted
        // exactly once.
        int left = (a * len / 2);
        int right = ((a + 1) * len / 2);
        for (int c = left; c < right; c++) {
            J_Result r = lr[c];
            ByteBufferViewsAtomicityTests.MyState s = ls[c];
            // On the final pass, results are counted but states are left in place, because no
            // further pass follows.
            cnt.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<J_Result> cnt, ByteBufferViewsAtomicityTests.MyState[] ls, J_Result[] lr, ByteBufferViewsAtomicityTests.DoubleViewTest test, int len, int a) {
        int left = (a * len / 2);
        int right = ((a + 1) * len / 2);
        for (int c = left; c < right; c++) {
            J_Result r = lr[c];
            ByteBufferViewsAtomicityTests.MyState s = ls[c];
            // Replacing the state means the next pass runs both actors on a fresh MyState for this
            // slot.
            ls[c] = new ByteBufferViewsAtomicityTests.MyState(); // re-init the object
            cnt.record(r, 1);
            r.r1 = 0; // Reset the tracker, will be set only by reader
        }
    }

    public class EvbelixThread_actor1 extends CounterThread<J_Result> {
        ByteBufferViewsAtomicityTests.MyState[] ss;
        J_Result[] rs;
        ByteBufferViewsAtomicityTests.DoubleViewTest test;

        public EvbelixThread_actor1(ByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs, ByteBufferViewsAtomicityTests.DoubleViewTest test) {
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
            // Both actors compute the same len and stride, so they walk the same slots in the same
            // order.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<J_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Actor1 binds to entry 0 of the affinity map, and actor2 binds to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is read once per pass, so a replacement installed during this pass
                // takes effect only on the next one.
                WorkerSync sync = workerSync;
                // handle this stride
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The checkpoint value grows by two per stride, the same as the party count
                    // given to WorkerSync; with four strides, for example, the waits are at 2, 4,
                    // 6 and 8.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // stopping is the value this sync was built with, so the final pass runs under the
                // first sync created after control.stopping was set.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
                // Actor1 records and resets only the lower half (a = 0); actor2's thread handles
                // the upper half.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the thread for which tryStartUpdate succeeds builds the next sync, carrying
                // the current control.stopping value. Both threads then call postUpdate on the old
                // sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            ByteBufferViewsAtomicityTests.DoubleViewTest lt = test;
            ByteBufferViewsAtomicityTests.MyState[] ls = ss;
            J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                ByteBufferViewsAtomicityTests.MyState s = ls[c];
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

    public class EvbelixThread_actor2 extends CounterThread<J_Result> {
        ByteBufferViewsAtomicityTests.MyState[] ss;
        J_Result[] rs;
        ByteBufferViewsAtomicityTests.DoubleViewTest test;

        public EvbelixThread_actor2(ByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs, ByteBufferViewsAtomicityTests.DoubleViewTest test) {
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
            // This is the same loop as actor1's, except that it uses affinity entry 1, consumes
            // the upper half (a = 1) and calls actor2 with each slot's result.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<J_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                // handle this stride
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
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
            ByteBufferViewsAtomicityTests.DoubleViewTest lt = test;
            ByteBufferViewsAtomicityTests.MyState[] ls = ss;
            J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                ByteBufferViewsAtomicityTests.MyState s = ls[c];
                J_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                // actor2 fills lr[c] for every slot, including the lower half that actor1's thread
                // later records and resets.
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
