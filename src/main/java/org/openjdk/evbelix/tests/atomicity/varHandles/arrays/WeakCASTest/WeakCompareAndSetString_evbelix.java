/*
 * Runs a two-thread concurrency test on WeakCompareAndSetString objects and records each
 * ZZL_Result outcome in counters. sanityCheck first runs one actor pair on a single object, then a
 * sizing pass through config.adjustStrideCount. internalRun fills shared arrays of test objects
 * and results and starts two CounterThread workers, one calling actor1 and one calling actor2 at
 * every index, stride by stride. It then sleeps for config.time and sets control.stopping. After
 * each full pass, each worker arbitrates and records its half of the arrays, resets that half and
 * helps swap the shared workerSync; the final pass is recorded without a reset.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZL_Result;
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

public final class WeakCompareAndSetString_evbelix extends Runner<ZZL_Result> {

    /**
     * Both workers and internalRun share this field. Each worker copies it once per pass, and the
     * worker whose tryStartUpdate succeeds replaces it. It is volatile so that the other worker
     * sees the replacement.
     */
    volatile WorkerSync workerSync;

    public WeakCompareAndSetString_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZZL_Result> counter) throws Throwable {
        // The API check runs before the resource check, so a throwing actor fails here before any
        // sizing work starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared object for the API check. purge drops its references after
     * the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        WeakCompareAndSetString t;
        WeakCompareAndSetString s;
        ZZL_Result r;

        public EvbelixThread_APICheck_actor1(WeakCompareAndSetString t, WeakCompareAndSetString s, ZZL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        WeakCompareAndSetString t;
        WeakCompareAndSetString s;
        ZZL_Result r;

        public EvbelixThread_APICheck_actor2(WeakCompareAndSetString t, WeakCompareAndSetString s, ZZL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs both actors at the same time on one new object that shares one result. arbiter1 is
     * called only after both threads have joined, so it sees the writes of both actors, and the
     * single outcome is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<ZZL_Result> counter) throws Throwable {
        WeakCompareAndSetString wcasString = new WeakCompareAndSetString();
        ZZL_Result r = new ZZL_Result();
        VoidThread evbelixThread1 = new EvbelixThread_APICheck_actor1(null, wcasString, r);
        VoidThread evbelixThread2 = new EvbelixThread_APICheck_actor2(null, wcasString, r);
        evbelixThread1.start();
        evbelixThread2.start();
        evbelixThread1.join();
        // A throwable caught inside the thread is rethrown here, so an actor failure aborts the
        // sanity check instead of being recorded as an outcome.
        if (evbelixThread1.throwable() != null) throw evbelixThread1.throwable();
        evbelixThread1.purge();
        evbelixThread2.join();
        if (evbelixThread2.throwable() != null) throw evbelixThread2.throwable();
        evbelixThread2.purge();
        wcasString.arbiter1(r);
        counter.record(r, 1);
    }

    /**
     * Calls actor1 at every index in order and returns the bytes allocated between the two
     * AllocProfileSupport readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread  {
        WeakCompareAndSetString[] ss;
        ZZL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetString[] ss, ZZL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The result is the difference of the two readings; for example, readings of 1000 and
            // 1640 give 640.
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(WeakCompareAndSetString[] ss, ZZL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread  {
        WeakCompareAndSetString[] ss;
        ZZL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetString[] ss, ZZL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(WeakCompareAndSetString[] ss, ZZL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Used by config.adjustStrideCount. For a trial size it runs one complete pass, adds allocated
     * bytes to results[0] and elapsed nanoseconds to results[1], and records outcomes in the same
     * counter as the API check.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZL_Result> counter;

        public TestResourceEstimator(Counter<ZZL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            WeakCompareAndSetString[] ss = new WeakCompareAndSetString[size];
            ZZL_Result[] rs = new ZZL_Result[size];
            for (int i = 0; i < size; i++) {
                WeakCompareAndSetString s = new WeakCompareAndSetString();
                ZZL_Result r = new ZZL_Result();
                rs[i] = r;
                ss[i] = s;
            }
            LongThread evbelixThread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread evbelixThread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            evbelixThread1.start();
            evbelixThread2.start();
            // If the join is interrupted, that thread's allocation is not added and it is not
            // purged, but the method still goes on to arbitration.
            try {
                evbelixThread1.join();
                results[0] += evbelixThread1.result();
                evbelixThread1.purge();
            } catch (InterruptedException e) {
                // ignore.
            }
            try {
                evbelixThread2.join();
                results[0] += evbelixThread2.result();
                evbelixThread2.purge();
            } catch (InterruptedException e) {
                // ignore.
            }
            // Arbitration waits until both joins have finished, so each result reflects both
            // actors.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter1(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // results[0] collects the deltas reported by the workers plus this method's own
            // start-to-end delta. Both slots use +=, so repeated calls add up.
            results[0] += (endBytes - startBytes);
            results[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZZL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<ZZL_Result>> internalRun() {
        // The total slot count is strideSize times strideCount; for example, 256 * 10 gives 2560
        // slots, which the workers walk 256 at a time.
        int size = config.strideSize * config.strideCount;
        WeakCompareAndSetString[] ss = new WeakCompareAndSetString[size];
        ZZL_Result[] rs = new ZZL_Result[size];
        for (int i = 0; i < size; i++) {
            WeakCompareAndSetString s = new WeakCompareAndSetString();
            ZZL_Result r = new ZZL_Result();
            ss[i] = s;
            rs[i] = r;
        }
        // The sync is created before any worker starts, so both workers read the same first
        // object, and it starts with stopping set to false.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failure to bind is ignored and the run continues without binding.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore.
            }
        }
        // Index 0 runs actor1 and index 1 runs actor2. The threads are returned while still
        // running; they stop only through control.stopping.
        ArrayList<CounterThread<ZZL_Result>> threads = new ArrayList<CounterThread<ZZL_Result>>(2);
        //noinspection ConstantConditions
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        //noinspection ConstantConditions
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<ZZL_Result> evbelixThread : threads) {
            evbelixThread.start();
        }
        // With time at or below zero there is no sleep. The first sync was still built with false,
        // so each worker consumes at least one pass through evbelix_consume_reinit before a sync
        // built with stopping set to true can end its loop.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore.
            }
        }
        control.stopping = true;
        return threads;
    }

    /**
     * Splits [0, size) by threadId using integer division. For size 2560, thread 0 takes indices 0
     * to 1280 and thread 1 takes 1280 to 2560. For size 5, thread 0 takes 0 to 2 and thread 1
     * takes 2 to 5, so each index is covered exactly once. Nothing is reset, because this handles
     * the last pass.
     */
    public static void evbelix_ni_consume_final(Counter<ZZL_Result> counter, WeakCompareAndSetString[] ss, ZZL_Result[] rs, WeakCompareAndSetString test, int size, int threadId) {
        int from = threadId * size / 2;
        int to   = (threadId + 1) * size / 2;
        for (int iter = from; iter < to; iter++) {
            ZZL_Result r = rs[iter];
            ss[iter].arbiter1(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same half split as the final consume. After arbitrating each slot, it records the
     * result and only then clears r1, r2 and r3, so the next pass starts from empty fields.
     */
    public static void evbelix_consume_reinit(Counter<ZZL_Result> counter, WeakCompareAndSetString[] ss, ZZL_Result[] rs, WeakCompareAndSetString test, int size, int threadId) {
        int from = threadId * size / 2;
        int to   = (threadId + 1) * size / 2;
        for (int iter = from; iter < to; iter++) {
            ZZL_Result r = rs[iter];
            ss[iter].arbiter1(r);
            // A new instance replaces the used one, so no state from the finished pass carries
            // into the next pass.
            ss[iter] = new WeakCompareAndSetString();
            counter.record(r, 1);
            r.r1 = false;
            r.r2 = false;
            r.r3 = null;
        }
    }

    /**
     * An inner class, so it reads config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZL_Result>{

        WeakCompareAndSetString[] ss;
        ZZL_Result[] rs;
        WeakCompareAndSetString test;

        public EvbelixThread_actor1(WeakCompareAndSetString[] ss, ZZL_Result[] rs, WeakCompareAndSetString test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass runs actor1 one stride at a time and waits at checkpoints 2, 4, 6 and so on
         * after each stride. If the pass's sync reports stopping, the loop exits. Otherwise the
         * worker consumes and resets its lower half, takes part in the sync swap and starts again.
         */
        private Counter<ZZL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZZL_Result> counter = new Counter<ZZL_Result>();
            if (config.localAffinity) {
                // Pins this worker to the first entry of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The local copy keeps a whole pass on one sync, even if the other worker installs
                // a new one partway through.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                // Passing threadId 0 selects the lower half; the actor2 worker handles the upper
                // half, so every slot is reset each pass.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // When tryStartUpdate returns true, this worker installs the next sync with the
                // current control.stopping value, so a stop request ends the loop after the
                // following pass. postUpdate runs whether or not the update was won.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // The pass that ended the loop is recorded here, and its objects are not replaced.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
            return counter;
        }

        private void evbelix_stride_actor1(int from, int to) {
            WeakCompareAndSetString[] ss = this.ss;
            ZZL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                WeakCompareAndSetString s = ss[i];
                ZZL_Result r = rs[i];
                int u = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the array references so that they can be collected after the run.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Same as the actor1 worker, except that it calls actor2, binds to the second affinity entry
     * and consumes the upper half (threadId 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZL_Result>{

        WeakCompareAndSetString[] ss;
        ZZL_Result[] rs;
        WeakCompareAndSetString test;

        public EvbelixThread_actor2(WeakCompareAndSetString[] ss, ZZL_Result[] rs, WeakCompareAndSetString test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Follows the same pass, checkpoint and swap sequence as actor1, so both workers reach the
         * same checkpoints and share each sync.
         */
        private Counter<ZZL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZZL_Result> counter = new Counter<ZZL_Result>();
            if (config.localAffinity) {
                // Pins this worker to the second entry of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                // Passing threadId 1 selects the upper half of the arrays, from size / 2 up to
                // size.
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Records the upper half of the last pass without resetting it.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            WeakCompareAndSetString[] ss = this.ss;
            ZZL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                WeakCompareAndSetString s = ss[i];
                ZZL_Result r = rs[i];
                int u = r.evbelix_trap;
                s.actor2(r);
            }
        }

        /**
         * Clears the array references so that they can be collected after the run.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
