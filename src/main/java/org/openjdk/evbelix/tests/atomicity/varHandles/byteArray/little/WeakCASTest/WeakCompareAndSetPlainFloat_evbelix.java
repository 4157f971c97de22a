/*
 * Runs the WeakCompareAndSetPlainFloat test state under a harness: two actor threads each call
 * their own actor method on the same array of state objects, index by index, and wait on a shared
 * WorkerSync after every stride. sanityCheck first runs a single state once so that any exception
 * surfaces. It then hands a resource estimator to the config. internalRun builds the arrays,
 * starts both CounterThreads, sleeps for the configured time and raises control.stopping. After
 * each round, each thread runs arbiter1 and records outcomes for its half of the indices, then
 * either resets that half for another round or returns its Counter.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.little.WeakCASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZF_Result;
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

public final class WeakCompareAndSetPlainFloat_evbelix extends Runner<ZZF_Result> {
    /**
     * Shared by both actor threads and replaced between rounds; being volatile, the instance one
     * thread installs is seen by the other when it next reads the field.
     */
    volatile WorkerSync workerSync;

    public WeakCompareAndSetPlainFloat_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZZF_Result> counter) throws Throwable {
        // The API check runs first and rethrows any actor failure, so the resource estimation is
        // never reached when an actor throws.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        WeakCompareAndSetPlainFloat t;
        WeakCompareAndSetPlainFloat s;
        ZZF_Result r;

        public EvbelixThread_APICheck_actor1(WeakCompareAndSetPlainFloat t, WeakCompareAndSetPlainFloat s, ZZF_Result r) {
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
        WeakCompareAndSetPlainFloat t;
        WeakCompareAndSetPlainFloat s;
        ZZF_Result r;

        public EvbelixThread_APICheck_actor2(WeakCompareAndSetPlainFloat t, WeakCompareAndSetPlainFloat s, ZZF_Result r) {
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
     * Runs one state with both actors on separate threads and rethrows a throwable recorded by
     * either thread. arbiter1 runs only after both joins, so it sees the final value, and the
     * single outcome is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<ZZF_Result> counter) throws Throwable {
        WeakCompareAndSetPlainFloat s = new WeakCompareAndSetPlainFloat();
        ZZF_Result r = new ZZF_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        
        t1.start();
        t2.start();

        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();

        s.arbiter1(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every index and returns the bytes allocated between the two
     * AllocProfileSupport readings around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        WeakCompareAndSetPlainFloat[] ss;
        ZZF_Result[] rs;
        int length;

        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetPlainFloat[] ss, ZZF_Result[] rs, int length) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.length = length;
        }

        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, length);
            long endAllocated = AllocProfileSupport.getAllocatedBytes();
            return endAllocated - startAllocated;
        }

        private void evbelix_check_actor1(WeakCompareAndSetPlainFloat[] ss, ZZF_Result[] rs, int length) {
            for (int i = 0; i < length; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Calls actor2 on the same states the actor1 check uses, so each index is hit by both threads.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        WeakCompareAndSetPlainFloat[] ss;
        ZZF_Result[] rs;
        int length;

        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetPlainFloat[] ss, ZZF_Result[] rs, int length) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.length = length;
        }

        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, length);
            long endAllocated = AllocProfileSupport.getAllocatedBytes();
            return endAllocated - startAllocated;
        }

        private void evbelix_check_actor2(WeakCompareAndSetPlainFloat[] ss, ZZF_Result[] rs, int length) {
            for (int i = 0; i < length; i++) {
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
     * Lets the config run trials of a chosen length; every trial records its outcomes into the
     * counter given to sanityCheck.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZF_Result> counter;

        public TestResourceEstimator(Counter<ZZF_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds each actor thread's allocation and then the allocation over the whole trial to
         * results[0], and the elapsed nanoseconds to results[1]. For length 0 no states are built
         * and both loops do nothing.
         */
        @Override
        public void runWith(int length, long[] results) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            WeakCompareAndSetPlainFloat[] ss = new WeakCompareAndSetPlainFloat[length];
            ZZF_Result[] rs = new ZZF_Result[length];
            for (int i = 0; i < length; i++) {
                WeakCompareAndSetPlainFloat s = new WeakCompareAndSetPlainFloat();
                ZZF_Result r = new ZZF_Result();
                rs[i] = r;
                ss[i] = s;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, length);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, length);
            
            t1.start();
            t2.start();

            // If the join is interrupted, that thread's allocation is not added and it is not
            // purged, but the trial carries on.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex) {
                // Skip
            }
            
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex) {
                // Skip
            }

            // Arbiter calls run only after both joins, and every result is recorded with a count
            // of one.
            for (int i = 0; i < length; i++) {
                ss[i].arbiter1(rs[i]);
            }
            for (int i = 0; i < length; i++) {
                counter.record(rs[i], 1);
            }

            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            results[0] += (endAlloc - startAlloc);
            results[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZZF_Result> counter) throws Throwable {
        // The estimator is driven through adjustStrideCount; internalRun later reads strideSize
        // and strideCount from the same config.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<ZZF_Result>> internalRun() {
        // Example: strideSize 4 and strideCount 3 give 12 states and 12 results, one pair per
        // index, shared by both actors.
        final int testSize = (config.strideSize * config.strideCount);
        WeakCompareAndSetPlainFloat[] ss = new WeakCompareAndSetPlainFloat[testSize];
        ZZF_Result[] rs = new ZZF_Result[testSize];
        for (int i = 0; i < testSize; i++) {
            WeakCompareAndSetPlainFloat s = new WeakCompareAndSetPlainFloat();
            ZZF_Result r = new ZZF_Result();
            ss[i] = s;
            rs[i] = r;
        }
        // The first WorkerSync always starts with stopping false, so each thread runs at least two
        // rounds: stopping only reaches a thread through a WorkerSync built later from
        // control.stopping.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // skip
            }
        }
        ArrayList<CounterThread<ZZF_Result>> threads = new ArrayList<>(2);
        // The s argument is null; the actors work on the per-index states in ss.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<ZZF_Result> t : threads) {
            t.start();
        }

        // With time 0 or less there is no sleep, so stopping is raised at once and the threads
        // stop after their second round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // skip
            }
        }
        control.stopping = true;
        // The threads are returned while still running; they are not joined here.
        return threads;
    }

    /**
     * Splits the indices into two halves by integer division: for testSize 12, thread 0 takes
     * [0,6) and thread 1 takes [6,12); for 7, [0,3) and [3,7). Each index is judged and recorded
     * by exactly one thread, and nothing is reset since the run is ending.
     */
    public static void evbelix_ni_consume_final(Counter<ZZF_Result> counter, WeakCompareAndSetPlainFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetPlainFloat s, final int testSize, int threadNum) {
        final int indexCur = testSize * threadNum / 2;
        final int indexNext = testSize * (threadNum + 1) / 2;
        for (int index = indexCur; index < indexNext; index++) {
            ZZF_Result r = rs[index];
            ss[index].arbiter1(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same split as the final consume. After recording, it puts a fresh state at each index and
     * clears the result to false, false, 0.0f, so the next round starts from new values.
     */
    public static void evbelix_consume_reinit(Counter<ZZF_Result> counter, WeakCompareAndSetPlainFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetPlainFloat s, final int testSize, int threadNum) {
        final int indexCur = testSize * threadNum / 2;
        final int indexNext = testSize * (threadNum + 1) / 2;
        for (int index = indexCur; index < indexNext; index++) {
            ZZF_Result r = rs[index];
            WeakCompareAndSetPlainFloat s1 = ss[index];
            s1.arbiter1(r);
            ss[index] = new WeakCompareAndSetPlainFloat();
            counter.record(r, 1);

            r.r1 = false;
            r.r2 = false;
            r.r3 = 0.0f;
        }
    }

    /**
     * Worker for actor1. It binds to localAffinityMap[0] and consumes half 0 of the index split.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZF_Result> {
        WeakCompareAndSetPlainFloat[] ss;
        ZZF_Result[] rs;
        WeakCompareAndSetPlainFloat s;

        public EvbelixThread_actor1(WeakCompareAndSetPlainFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetPlainFloat s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<ZZF_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZZF_Result> evbelix_iteration_actor1() {
            // effectiveStrideSize equals strideSize, so the strides tile [0, testSize) with no gap
            // or overlap: strideSize 4 with testSize 12 gives [0,4), [4,8), [8,12).
            final int testSize = (config.strideCount * config.strideSize);
            final int effectiveStrideSize = (config.strideSize * 1);
            final WeakCompareAndSetPlainFloat[] ss = this.ss;
            final ZZF_Result[] rs = this.rs;
            final WeakCompareAndSetPlainFloat s = this.s;
            final Counter<ZZF_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so the whole round, including the stopping check, uses one
                // WorkerSync even if the other thread installs a new one meanwhile.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int strideStart = 0; strideStart < testSize; strideStart += config.strideSize) {
                    final int strideEnd = strideStart + effectiveStrideSize;
                    evbelix_stride_actor1(strideStart, strideEnd);
                    // checkpoint grows by 2 per stride, matching the worker count given to
                    // WorkerSync, and the thread waits on it after each stride before moving on.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // This sync was built with stopping set, so this is the last round: the thread
                    // records its half and returns without resetting.
                    evbelix_ni_consume_final(counter, ss, rs, s, testSize, 0);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, s, testSize, 0);
                // Only the thread for which tryStartUpdate returns true builds the next
                // WorkerSync, copying the current control.stopping; both threads call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on each index in [strideStart, strideEnd). The other thread runs actor2 on
         * the same indices, so each state gets one call from each actor per round.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            WeakCompareAndSetPlainFloat[] ss = this.ss;
            ZZF_Result[] rs = this.rs;
            for (int index = strideStart; index < strideEnd; index++) {
                WeakCompareAndSetPlainFloat s = ss[index];
                ZZF_Result r = rs[index];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor2. It binds to localAffinityMap[1] and consumes half 1 of the index split.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZF_Result> {
        WeakCompareAndSetPlainFloat[] ss;
        ZZF_Result[] rs;
        WeakCompareAndSetPlainFloat s;

        public EvbelixThread_actor2(WeakCompareAndSetPlainFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetPlainFloat s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<ZZF_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZF_Result> evbelix_iteration_actor2() {
            final int testSize = (config.strideCount * config.strideSize);
            final int effectiveStrideSize = (config.strideSize * 1);
            final WeakCompareAndSetPlainFloat[] ss = this.ss;
            final ZZF_Result[] rs = this.rs;
            final WeakCompareAndSetPlainFloat s = this.s;
            final Counter<ZZF_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int strideStart = 0; strideStart < testSize; strideStart += config.strideSize) {
                    final int strideEnd = strideStart + effectiveStrideSize;
                    evbelix_stride_actor2(strideStart, strideEnd);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, testSize, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, s, testSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            WeakCompareAndSetPlainFloat[] ss = this.ss;
            ZZF_Result[] rs = this.rs;
            for (int index = strideStart; index < strideEnd; index++) {
                WeakCompareAndSetPlainFloat s = ss[index];
                ZZF_Result r = rs[index];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
