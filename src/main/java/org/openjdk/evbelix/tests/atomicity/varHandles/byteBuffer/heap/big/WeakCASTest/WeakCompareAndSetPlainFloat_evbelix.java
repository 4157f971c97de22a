/*
 * Runs the WeakCompareAndSetPlainFloat race under load and gathers its outcomes. sanityCheck first
 * runs both actors once on one state, then times a batch so the config can size its strides.
 * internalRun then starts two worker threads that apply actor1 and actor2 to every slot of shared
 * state and result arrays, stride by stride, waiting at each WorkerSync checkpoint. After each
 * full pass each worker judges and records its own half of the slots, and resets them for the next
 * round unless that round was the last. Stop requests flow from control.stopping into the next
 * WorkerSync, and each worker returns its own Counter.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.big.WeakCASTest;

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

/**
 * Runs the WeakCompareAndSetPlainFloat test. Two actor threads share arrays of state and result
 * objects, and arbiter1 judges every slot once both actors are done with it.
 */
public final class WeakCompareAndSetPlainFloat_evbelix extends Runner<ZZF_Result> {

    /**
     * Replaced once per round by whichever worker wins tryStartUpdate. Volatile so the other
     * worker sees the new instance when it reads this field at the start of its next round.
     */
    volatile WorkerSync workerSync;

    public WeakCompareAndSetPlainFloat_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first. If it throws, the resource estimate is never run.
     */
    @Override
    public void sanityCheck(Counter<ZZF_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Runs actor1 once on s, writing into r. The caller reads any failure back through throwable()
     * after joining.
     */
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

        /**
         * Dropping the references lets the state and result be collected even while this thread
         * object stays reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Mirror of the actor1 check thread, calling actor2 on the same s and r.
     */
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
     * Runs each actor once on its own thread against a single shared state. A throwable from
     * either actor is rethrown here.
     */
    private void evbelix_sanityCheck_API(Counter<ZZF_Result> counter) throws Throwable {
            // One state and one result are shared by both threads, so the two actors really
            // contend on the same object.
            WeakCompareAndSetPlainFloat t = new WeakCompareAndSetPlainFloat();

            ZZF_Result r = new ZZF_Result();
            VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
            VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
            t1.start();
            t2.start();
            // t1 is joined first. If it threw, the method rethrows before t2 is joined or checked.
            t1.join();
            if (t1.throwable() != null) {
                throw t1.throwable();
            }
            // Purge drops the references the thread object still holds.
            t1.purge();
            t2.join();
            if (t2.throwable() != null) {
                throw t2.throwable();
            }
            t2.purge();
            // The arbiter runs only after both joins, so it sees every write the actors made.
            t.arbiter1(r);
            // Each sanity run counts as a single observation.
            counter.record(r, 1);
    }
    /**
     * Applies actor1 to every slot once and returns the bytes allocated during that loop as its
     * long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        WeakCompareAndSetPlainFloat[] ss;
        ZZF_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetPlainFloat[] ss, ZZF_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Allocation is measured only around the actor loop, so creating the thread is left
            // out.
            long totalBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - totalBytes;
        }

        /**
         * Walks all slots in index order with no barrier, so the two actor threads may be at
         * different slots at any moment.
         */
        private void evbelix_check_actor1(WeakCompareAndSetPlainFloat[] ss, ZZF_Result[] rs, int totalSize) {
            for (int index = 0; index < totalSize; index++) {
                WeakCompareAndSetPlainFloat s = ss[index];
                ZZF_Result r = rs[index];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Mirror of the actor1 resource thread, calling actor2 on the same arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        WeakCompareAndSetPlainFloat[] ss;
        ZZF_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetPlainFloat[] ss, ZZF_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long totalBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - totalBytes;
        }

        private void evbelix_check_actor2(WeakCompareAndSetPlainFloat[] ss, ZZF_Result[] rs, int totalSize) {
            for (int index = 0; index < totalSize; index++) {
                WeakCompareAndSetPlainFloat s = ss[index];
                ZZF_Result r = rs[index];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Keeps the runner's counter so results from the estimate batch are recorded alongside the API
     * check result.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZF_Result> counter;

        public TestResourceEstimator(Counter<ZZF_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds allocated bytes into selfEstimates[0] and elapsed nanoseconds into
         * selfEstimates[1]. Both values accumulate across calls and are never overwritten.
         */
        @Override
        public void runWith(int totalSize, long[] selfEstimates) {
            // Timing and allocation tracking start before the arrays are built, so setup cost is
            // part of both estimates.
            long totalStart = System.nanoTime();
            long totalBytes = AllocProfileSupport.getAllocatedBytes();
            WeakCompareAndSetPlainFloat[] ss = new WeakCompareAndSetPlainFloat[totalSize];
            ZZF_Result[] rs = new ZZF_Result[totalSize];
            // Every slot gets a fresh state and result, so each pair of actor calls starts from
            // the initial values.
            for (int index = 0; index < totalSize; index++) {
                WeakCompareAndSetPlainFloat s = new WeakCompareAndSetPlainFloat();
                ZZF_Result r = new ZZF_Result();
                ss[index] = s;
                rs[index] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, totalSize);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, totalSize);
            // Both threads are started before either join, so their loops overlap.
            t1.start();
            t2.start();
            try {
                t1.join();
                // The actor's own allocation delta is added to the total measured around the whole
                // run.
                selfEstimates[0] += t1.result();
                // If the join is interrupted, this thread's estimate and purge are skipped without
                // notice.
                t1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                t2.join();
                // Like t1, this thread's allocation delta is added only if its join completes.
                selfEstimates[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // pass
            }
            // Judging waits until both actor threads have finished with every slot.
            for (int index = 0; index < totalSize; index++) {
                WeakCompareAndSetPlainFloat s = ss[index];
                ZZF_Result r = rs[index];
                // The arbiter fills r3 from the state that both actors have finished with.
                s.arbiter1(r);
            }
            // Recording runs in a separate pass after all slots are judged.
            for (int index = 0; index < totalSize; index++) {
                ZZF_Result r = rs[index];
                counter.record(r, 1);
            }
            long totalEnd = System.nanoTime();
            long totalBytesEnd = AllocProfileSupport.getAllocatedBytes();
            // selfEstimates[0] ends up holding both actor deltas plus this thread's delta from
            // start to finish. selfEstimates[1] holds the wall time of the whole batch, including
            // setup and recording.
            selfEstimates[0] += totalBytesEnd - totalBytes;
            selfEstimates[1] += totalEnd - totalStart;
        }
    }
    /**
     * The estimator lets the config choose the stride count from measured cost.
     */
    private void evbelix_sanityCheck_Resource(Counter<ZZF_Result> counter) throws Throwable {
            ResourceEstimator e = new TestResourceEstimator(counter);
            config.adjustStrideCount(e);
    }
    /**
     * Builds the shared arrays, starts both workers, sleeps for the run time and then requests a
     * stop. It returns the threads without joining them, and each thread's Counter carries that
     * worker's half of the results.
     */
    @Override
    public ArrayList<CounterThread<ZZF_Result>> internalRun() {
        // The workers stride through this total in steps of strideSize. Because it is an exact
        // product, every stride is full.
        int totalSize = config.strideSize * config.strideCount;
        // These arrays are shared by both workers for the whole run. Later rounds replace state
        // elements in place but never reallocate the arrays.
        WeakCompareAndSetPlainFloat[] ss = new WeakCompareAndSetPlainFloat[totalSize];
        ZZF_Result[] rs = new ZZF_Result[totalSize];
        for (int index = 0; index < totalSize; index++) {
            WeakCompareAndSetPlainFloat s = new WeakCompareAndSetPlainFloat();
            ZZF_Result r = new ZZF_Result();
            ss[index] = s;
            rs[index] = r;
        }
        // The first sync always has stopping false. So even with a zero run time, the workers
        // finish one full round, build a stopping sync, and run one more round before the final
        // consume.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, so the first rounds use the live-stop flag as false.
        // Set again after the run time, so the workers finish at their next round boundary.
        control.stopping = false;
        if (config.localAffinity) {
            // Binding is best effort. If it fails, the run goes on unbound.
            try {
                // Binds the calling thread before the workers exist. Each worker later binds
                // itself to its own map entry.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // pass
            }
        }
        ArrayList<CounterThread<ZZF_Result>> threads = new ArrayList<>(2);
        // The list order matches the thread ids 0 and 1 that each worker passes to the consume
        // methods.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<ZZF_Result> t : threads) {
            t.start();
        }
        // With no positive run time there is no sleep and the stop is requested at once. The
        // workers still complete the rounds already started.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }
        control.stopping = true;
        return threads;
    }
    /**
     * Judges and records slots without resetting them. Each worker calls it with its own threadId
     * on the round whose sync has stopping set.
     */
    public static void evbelix_ni_consume_final(Counter<ZZF_Result> counter, WeakCompareAndSetPlainFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetPlainFloat t, int totalSize, int threadId) {
        // Each of the two workers consumes its own half of the shared arrays. Integer division
        // makes thread 0's end equal thread 1's start, so nothing overlaps and nothing is missed,
        // even for odd sizes: with totalSize 7, thread 0 takes 0..2 and thread 1 takes 3..6.
        int startIndex = threadId * totalSize / 2;
        int endIndex = (threadId + 1) * totalSize / 2;
        for (int index = startIndex; index < endIndex; index++) {
            ZZF_Result r = rs[index];
            WeakCompareAndSetPlainFloat s = ss[index];
            // The arbiter must run before recording, so r3 is set when the result is counted.
            s.arbiter1(r);
            counter.record(r, 1);
        }
    }
    /**
     * Same split as the final consume. It judges and records each result, then gives the slot a
     * new state object and zeroed result fields so the next round starts from the initial state.
     */
    public static void evbelix_consume_reinit(Counter<ZZF_Result> counter, WeakCompareAndSetPlainFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetPlainFloat t, int totalSize, int threadId) {
        int startIndex = threadId * totalSize / 2;
        int endIndex = (threadId + 1) * totalSize / 2;
        for (int index = startIndex; index < endIndex; index++) {
            ZZF_Result r = rs[index];
            WeakCompareAndSetPlainFloat s = ss[index];
            s.arbiter1(r);
            // The state is swapped only after the arbiter has read it, so the next round's actors
            // see a new, untouched object.
            ss[index] = new WeakCompareAndSetPlainFloat();
            // Recording has to come before the fields are reset, or the counter would only ever
            // see false, false, 0.
            counter.record(r, 1);
            // The result object is reused across rounds rather than reallocated, so its fields are
            // cleared by hand.
            r.r1 = false;
            r.r2 = false;
            r.r3 = 0;
        }
    }
    /**
     * Inner, not static, so it reads config, control and workerSync from the enclosing runner. It
     * applies actor1 to every slot and consumes the lower half.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZF_Result> {
        WeakCompareAndSetPlainFloat[] ss;
        ZZF_Result[] rs;
        WeakCompareAndSetPlainFloat t;

        public EvbelixThread_actor1(WeakCompareAndSetPlainFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetPlainFloat t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<ZZF_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZZF_Result> evbelix_iteration_actor1() {
            // Computed the same way as in internalRun, so the loop bounds match the array length.
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZZF_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Actor 1 takes entry 0 of the affinity map and actor 2 takes entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round. The other worker may swap in a new WorkerSync at any time,
                // and both actors must keep waiting on the same object until the round ends.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // Worked case: strideSize 4 and strideCount 3 give totalSize 12. Strides 0..3,
                // 4..7 and 8..11 are followed by checkpoints 2, 4 and 6.
                for (int index = 0; index < totalSize; index += strideSize) {
                    evbelix_stride_actor1(index, index + strideSize);
                    // The checkpoint rises by 2 per stride, matching the two workers given to
                    // WorkerSync. Both actors must step it the same way.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                // The stopping flag was fixed when this sync was built. The last round only judges
                // and records, because no further round will reuse the slots.
                if (sync.stopping) {
                    // Thread id 0 judges slots from 0 up to half of totalSize.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                    break;
                }
                // Resets only this worker's half, so the two workers never write the same slot
                // here.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
                // Only one worker wins the update and installs the next sync. That sync takes the
                // current stop request, so a stop is seen one round later.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both workers, whether or not they won the update.
                sync.postUpdate();
            }
            // Holds only the slots this worker judged, which is half of every round.
            return counter;
        }

        /**
         * Runs actor1 on slots from startIndex up to, but not including, endIndex. The array
         * fields are copied to locals before the loop.
         */
        private void evbelix_stride_actor1(int startIndex, int endIndex) {
            WeakCompareAndSetPlainFloat[] ss = this.ss;
            ZZF_Result[] rs = this.rs;
            for (int index = startIndex; index < endIndex; index++) {
                WeakCompareAndSetPlainFloat s = ss[index];
                ZZF_Result r = rs[index];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the array references once the harness is done with this thread.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    /**
     * Mirror of the actor1 worker that binds to affinity entry 1, runs actor2, and consumes the
     * upper half as thread id 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZF_Result> {
        WeakCompareAndSetPlainFloat[] ss;
        ZZF_Result[] rs;
        WeakCompareAndSetPlainFloat t;

        public EvbelixThread_actor2(WeakCompareAndSetPlainFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetPlainFloat t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<ZZF_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Must step its checkpoints and read workerSync exactly as actor1 does, or the two workers
         * would wait on different counts.
         */
        private Counter<ZZF_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZZF_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Read once per round, for the same reason as in actor1.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int index = 0; index < totalSize; index += strideSize) {
                    evbelix_stride_actor2(index, index + strideSize);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // Thread id 1 judges slots from half of totalSize up to the end. For an odd
                    // totalSize it gets the extra slot.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
                // At most one of the two workers installs the next sync, and it carries the
                // current stop request.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor2 on slots from startIndex up to, but not including, endIndex, on the same
         * arrays actor1 is walking.
         */
        private void evbelix_stride_actor2(int startIndex, int endIndex) {
            WeakCompareAndSetPlainFloat[] ss = this.ss;
            ZZF_Result[] rs = this.rs;
            for (int index = startIndex; index < endIndex; index++) {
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
            t = null;
        }
    }

}
