/*
 * Runs the two actors of DoubleViewTest at the same time against shared MyState objects and
 * tallies the J_Result values they produce. sanityCheck first runs one pairing on plain threads
 * and rethrows any failure. It then passes a TestResourceEstimator to config.adjustStrideCount,
 * which measures allocation and time for batches of pairings. internalRun builds len = strideSize
 * * strideCount state/result pairs, starts one CounterThread per actor, and sets control.stopping
 * after config.time milliseconds. The workers walk the arrays stride by stride and meet at
 * WorkerSync checkpoints. At the end of each round, each worker records and resets its own half of
 * the results.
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

public final class DirectByteBufferViewsAtomicityTests_DoubleViewTest_evbelix extends Runner<J_Result> {

    /**
     * Both worker threads share this field. It is volatile so that a WorkerSync installed by one
     * worker at the end of a round is seen by the other when it reads the field at the start of
     * the next round.
     */
    volatile WorkerSync workerSync;

    public DirectByteBufferViewsAtomicityTests_DoubleViewTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<J_Result> counter) throws Throwable {
        // The API check runs first, so a failing actor surfaces as a thrown error before any
        // sizing work begins.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the single shared state. r is held only so purge can drop it, because
     * actor1 receives just the state.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.DoubleViewTest t;
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState s;
        J_Result r;
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.DoubleViewTest t, org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState s, J_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            t.actor1(s);
        }
        /**
         * Drops the references once the caller has joined the thread and checked its throwable.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor2 once on the shared state, writing its outcome into the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.DoubleViewTest t;
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState s;
        J_Result r;
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.DoubleViewTest t, org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState s, J_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            t.actor2(s, r);
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Runs one state with one result through both actors on two threads.
     */
    private void evbelix_sanityCheck_API(Counter<J_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState s = new org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState();
        J_Result r = new J_Result();
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.DoubleViewTest t = new org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.DoubleViewTest();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        // Threads are joined in start order. A throwable from either actor is rethrown before
        // anything is recorded, so a failed pairing never reaches the counter.
        a0.join();
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        counter.record(r, 1);
    }


    /**
     * Reports the bytes allocated while actor1 runs over the first size states, using
     * AllocProfileSupport readings taken before and after.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ss;
        J_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            // This is the difference of two readings: 1,000 before and 1,480 after gives 480,
            // which runWith adds into cnts[0].
            return a2 - a1;
        }
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
            // The instance is created between the two readings, so its own allocation is part of
            // the returned figure.
            org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.DoubleViewTest t = new org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.DoubleViewTest();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c]);
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Does the same as the actor1 measuring thread, but calls actor2 so each lr[c] receives an
     * outcome.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ss;
        J_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }
        private void evbelix_check_actor2(org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.DoubleViewTest t = new org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.DoubleViewTest();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Runs one batch of size pairings on two fresh threads. It adds allocated bytes into cnts[0]
     * and elapsed nanoseconds into cnts[1], accumulating rather than overwriting.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<J_Result> counter;
        public TestResourceEstimator(Counter<J_Result> counter) {
            this.counter = counter;
        }
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ls = new org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[size];
            J_Result[] lr = new J_Result[size];
            org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.DoubleViewTest test = new org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.DoubleViewTest();
            // Each index gets its own state and result, so the two threads pair up on index c
            // only.
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState s = new org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState();
                J_Result r = new J_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // Each join has its own try. An interrupt while waiting on the first thread still lets
            // the second be joined; only the interrupted thread's bytes are left out.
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
            // Every result from the sizing batch is recorded, so these runs also count toward the
            // totals.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] gets both per-thread figures plus the whole-span figure read on this thread.
            // For example, thread figures of 480 and 520 with a span of 9,000 add 10,000.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<J_Result> counter) throws Throwable {
        // The estimator is bound to this counter, so results produced during stride sizing land in
        // the same counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<J_Result>> internalRun() {
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.DoubleViewTest test = new org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.DoubleViewTest();
        // With strideSize 100 and strideCount 4, len is 400 pairs, walked in four strides of 100.
        int len = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ls = new org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[len];
        J_Result[] lr = new J_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState();
            lr[c] = new J_Result();
        }
        // The first WorkerSync has stopping false and two parties. It must exist before the
        // threads start because each worker reads workerSync at the top of its first round.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset here so that WorkerSync instances created by workers keep running until the timed
        // wait below ends.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failure to bind is ignored and the run continues without binding.
                AffinitySupport.tryBind();
            } catch (Exception ignored) {
            }
        }
        ArrayList<CounterThread<J_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<J_Result> t : threads) {
            t.start();
        }
        // With time at zero or below there is no wait. Because the first WorkerSync carries
        // stopping false, every worker still finishes at least one round that reinitialises.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ignored) {
            }
        }
        // Workers read this only when building the next WorkerSync, so they stop at the end of the
        // round that uses it. The threads are returned still running.
        control.stopping = true;
        return threads;
    }

    /**
     * Records this actor's half of the results without reinitialising; this runs on the stopping
     * round. a selects the half: with len 400, a = 0 covers 0..199 and a = 1 covers 200..399. With
     * len 5 the halves are 0..1 and 2..4, so each index belongs to exactly one actor. (a + 1) *
     * len must fit in an int.
     */
    public static void evbelix_ni_consume_final(Counter<J_Result> cnt, org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ls, J_Result[] lr, org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.DoubleViewTest test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            J_Result r = lr[c];
            org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same split as the final consume. Each state is replaced by a new MyState and r1 is
     * zeroed after recording, so the next round starts fresh and no earlier value is carried over.
     */
    public static void evbelix_consume_reinit(Counter<J_Result> cnt, org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ls, J_Result[] lr, org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.DoubleViewTest test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            J_Result r = lr[c];
            org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState s = ls[c];
            ls[c] = new org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState();
            // Recording must come before the reset of r1, or the zeroed value would be counted
            // instead of the actor's outcome.
            cnt.record(r, 1);
            r.r1 = 0;
        }
    }

    /**
     * This class is non-static so it can read config, control and workerSync of the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<J_Result> {

        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ss;
        J_Result[] rs;
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.DoubleViewTest test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs, org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.DoubleViewTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over rounds. Each round walks all strides, then either returns the counter on a
         * stopping sync or reinitialises its half and continues.
         */
        private Counter<J_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<J_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Actor1 is pinned to the first entry of the affinity map and actor2 to the
                // second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // workerSync is read once per round, so the checkpoints and the stopping check all
                // use one instance even if the other worker replaces the field.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // Both workers await the same sequence of values, one per stride. When
                    // strideCount is 4, the sequence is 2, 4, 6, 8.
                    sync.awaitCheckpoint(check += 2);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
                // The worker consumes only its own half, so the two workers never touch the same
                // index while resetting.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // When tryStartUpdate returns true, this worker installs the next sync carrying
                // the current control.stopping. postUpdate follows the swap.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Fields are copied to locals before the loop. Actor1 needs only the state, so no result
         * is read.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.DoubleViewTest lt = test;
            org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ls = ss;
            J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState s = ls[c];
                lt.actor1(s);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<J_Result> {

        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ss;
        J_Result[] rs;
        org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.DoubleViewTest test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs, org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.DoubleViewTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * This mirrors the actor1 loop, binding to the second affinity entry and consuming the
         * upper half (a = 1).
         */
        private Counter<J_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<J_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    sync.awaitCheckpoint(check += 2);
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

        /**
         * Applies actor2 to each index in [start, end), writing its outcome into the result at the
         * same index as its state.
         */
        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.DoubleViewTest lt = test;
            org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState[] ls = ss;
            J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomicity.buffers.DirectByteBufferViewsAtomicityTests.MyState s = ls[c];
                J_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor2(s, r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
