/*
 * Drives DoubleTest in two phases. A sanity phase runs each actor once and then lets a resource
 * estimator size the stride count. A timed phase then races actor1 and actor2 over arrays of
 * instances. In the timed phase, each actor thread walks every slot stride by stride, meeting the
 * other thread at WorkerSync checkpoints, and then tallies and resets its own half of the
 * DD_Result array. The shared workerSync is replaced between rounds, and the stop flag it carries
 * makes both threads leave after the same round.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteArray.little.acqrel;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.DD_Result;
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
 * Runs the two actors of DoubleTest over arrays of instances and tallies the pairs of doubles that
 * actor2 records into each DD_Result.
 */
public final class DoubleTest_evbelix extends Runner<DD_Result> {

    /**
     * Written by the runner before the actor threads start, and after that only by the actor that
     * wins tryStartUpdate. It is volatile so the other actor reads the replacement at the start of
     * its next round.
     */
    volatile WorkerSync workerSync;

    public DoubleTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check must pass before the resource check runs. A throwable from either one ends the
     * sanity phase.
     */
    @Override
    public void sanityCheck(Counter<DD_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on s. Any throwable is kept for the caller, which reads it through
     * throwable() after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        DoubleTest t;
        DoubleTest s;
        DD_Result r;

        public EvbelixThread_APICheck_actor1(DoubleTest t, DoubleTest s, DD_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            // Clearing the references lets the instance and result be collected once the sanity
            // check is done with them.
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        DoubleTest t;
        DoubleTest s;
        DD_Result r;

        public EvbelixThread_APICheck_actor2(DoubleTest t, DoubleTest s, DD_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            // actor2 writes its two reads into r, the same result the caller records.
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Runs each actor once on a single instance. The first exception from an actor is rethrown
     * before anything is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<DD_Result> counter) throws Throwable {
        DoubleTest s1 = new DoubleTest();
        DD_Result r1 = new DD_Result();
        // Both threads get the same s1 and r1, so the two actors race on a single instance.
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s1, r1);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s1, r1);
        a1.start();
        a2.start();
        // a1 is joined first. If it threw, the method rethrows without joining a2 or recording r1.
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();
        // There is one observation, so the count is 1.
        counter.record(r1, 1L);
    }

    /**
     * Runs actor1 over all size slots and returns the bytes allocated during that loop only, which
     * runWith adds to costs[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        DoubleTest[] ss;
        DD_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(DoubleTest[] ss, DD_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor1(DoubleTest[] ss, DD_Result[] rs, int size) {
            // actor1 takes no result, so rs is not indexed here.
            for (int c = 0; c < size; c++) {
                DoubleTest s = ss[c];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Runs actor2 over all size slots, writing each result into rs at the same index, and returns
     * the allocation measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        DoubleTest[] ss;
        DD_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(DoubleTest[] ss, DD_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor2(DoubleTest[] ss, DD_Result[] rs, int size) {
            // The same index c pairs each instance with its result.
            for (int c = 0; c < size; c++) {
                DoubleTest s = ss[c];
                DD_Result r = rs[c];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Used by adjustStrideCount to measure what a run of a given size costs. It records every
     * outcome into the same counter as the API check.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<DD_Result> c;

        public TestResourceEstimator(Counter<DD_Result> c) {
            this.c = c;
        }

        /**
         * costs[0] gathers allocated bytes: each actor thread's own measurement plus this thread's
         * setup and recording. costs[1] gathers the elapsed nanoseconds.
         */
        @Override
        public void runWith(int size, long[] costs) {
            // Timing and allocation start before the arrays are built, so setup, both actor
            // threads and recording are all counted.
            long time = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            DoubleTest[] ss = new DoubleTest[size];
            DD_Result[] rs = new DD_Result[size];
            for (int c = 0; c < size; c++) {
                DoubleTest s = new DoubleTest();
                DD_Result r = new DD_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            a1.start();
            a2.start();
            try {
                a1.join();
                costs[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) { /* do nothing */ }
            try {
                a2.join();
                costs[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) { /* do nothing */ }
            // Recording happens only after both joins, so every result is read after both actors
            // have finished.
            for (int c = 0; c < size; c++) {
                // Every slot's result is recorded with count 1.
                this.c.record(rs[c], 1L);
            }
            time = System.nanoTime() - time;
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // Each += adds to what costs already holds, so repeated calls accumulate into the
            // caller's array.
            costs[0] += (endAlloc - startAlloc);
            costs[1] += time;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<DD_Result> counter) throws Throwable {
        // The estimator's measured costs are used to size the stride count for the real run.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Sets up all instances, starts one thread per actor, waits config.time milliseconds, raises
     * control.stopping and returns the still-running threads. Each thread's tally is the Counter
     * that its internalRun returns.
     */
    @SuppressWarnings({"unchecked", "UnusedAssignment"})
    @Override
    public ArrayList<CounterThread<DD_Result>> internalRun() {
        // One instance per slot across all strides. For example, strideSize 100 and strideCount 4
        // give 400 instances and 4 checkpoints per round.
        int totalThreads = config.strideSize * config.strideCount;
        // Slot c holds instance ss[c] and its result rs[c]. Both actors index the same slots.
        DoubleTest[] ss = new DoubleTest[totalThreads];
        DD_Result[] rs = new DD_Result[totalThreads];
        for (int c = 0; c < totalThreads; c++) {
            DoubleTest s = new DoubleTest();
            DD_Result r = new DD_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // Two participants, one per actor. It starts not stopping, so at least one full round
        // always runs.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared so that the first update reads false. It is raised again after the sleep.
        control.stopping = false;
        // A failed bind is ignored, and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) { /* ignore exceptions */ }
        }
        ArrayList<CounterThread<DD_Result>> threads = new ArrayList<>(2);
        // Both threads share the same arrays, and testData is passed as null.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<DD_Result> t : threads) {
            t.start();
        }
        // With config.time at 0 or less, stopping may be raised before the first round ends. That
        // round still ends in consume_reinit, because its WorkerSync was built with false, so the
        // stop takes effect one round later.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) { /* do nothing */ }
        }
        // The threads are returned still running. They stop on the round after a new WorkerSync
        // picks up this flag.
        control.stopping = true;
        return threads;
    }

    /**
     * Records the last round's results for one half without resetting them. The counter already
     * holds the earlier rounds.
     */
    public static void evbelix_ni_consume_final(Counter<DD_Result> counter, DoubleTest[] ss, DD_Result[] rs, DoubleTest testData, int totalThreads, int threadNum) {
        // Splits the instances between the two actors without overlap. With 10 instances, thread 0
        // takes [0, 5) and thread 1 takes [5, 10). With 7, it is [0, 3) and [3, 7). Multiplying
        // before dividing gives the remainder to the last range.
        int start = threadNum * totalThreads / 2;
        int end = (threadNum + 1) * totalThreads / 2;
        for (int c = start; c < end; c++) {
            DD_Result r = rs[c];
            DoubleTest s = ss[c];
            counter.record(r, 1L);
        }
    }

    /**
     * Records this half's results, then gives each slot a new DoubleTest and zeroes both result
     * values for the next round. Recording must come first, or the counter would tally the zeros.
     */
    public static void evbelix_consume_reinit(Counter<DD_Result> counter, DoubleTest[] ss, DD_Result[] rs, DoubleTest testData, int totalThreads, int threadNum) {
        int start = threadNum * totalThreads / 2;
        int end = (threadNum + 1) * totalThreads / 2;
        for (int c = start; c < end; c++) {
            DD_Result r = rs[c];
            DoubleTest s = ss[c];
            // The old instance is dropped, so the next round runs against a freshly constructed
            // DoubleTest.
            s = new DoubleTest();
            ss[c] = s;
            counter.record(r, 1L);
            // Zeroing the result makes values left from the previous round impossible to tell
            // apart from values written in this round only if zero is written. The reset keeps
            // every round starting from the same state.
            r.r1 = 0.0D;
            r.r2 = 0.0D;
        }
    }

    /**
     * An inner class because it reads the runner's config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<DD_Result> {
        DoubleTest[] ss;
        DD_Result[] rs;
        DoubleTest testData;

        public EvbelixThread_actor1(DoubleTest[] ss, DD_Result[] rs, DoubleTest testData) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.testData = testData;
        }

        @Override
        public Counter<DD_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        @SuppressWarnings({"unchecked", "UnusedAssignment"})
        private Counter<DD_Result> evbelix_iteration_actor1() {
            // Recomputed from config, so it matches the array length built in the runner's
            // internalRun.
            int totalThreads = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<DD_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Actor1 takes affinity slot 0 and actor2 takes slot 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so every checkpoint in the round uses the same object even
                // after the other actor replaces workerSync.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // With strideSize 100 and strideCount 4, the steps are 0, 100, 200 and 300, and
                // the checkpoints are 2, 4, 6 and 8.
                for (int step = 0; step < totalThreads; step += strideSize) {
                    evbelix_stride_actor1(step, step + strideSize);
                    // Both actors use the same checkpoint sequence 2, 4, 6..., one value per
                    // stride. Their barrier values must stay in step or one side waits forever.
                    sync.awaitCheckpoint(checkpoint += 2);
                }
                // Tests the stopping flag held by this round's WorkerSync, not control.stopping,
                // so both actors leave after the same round and neither waits at a checkpoint the
                // other never reaches.
                if (sync.stopping) {
                    // Thread 0 finishes with the lower half, [0, totalThreads / 2).
                    evbelix_ni_consume_final(counter, ss, rs, testData, totalThreads, 0);
                    return counter;
                }
                // Each actor records and resets only its own half, so the next round starts on
                // fresh DoubleTest instances and zeroed results with no shared writes.
                evbelix_consume_reinit(counter, ss, rs, testData, totalThreads, 0);
                // Only the actor that wins tryStartUpdate installs the next WorkerSync. It copies
                // control.stopping at that moment, which fixes the stop decision for the whole
                // next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both actors call postUpdate, whether or not they installed the new WorkerSync.
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on slots [start, stop), which is one stride of the round.
         */
        private void evbelix_stride_actor1(int start, int stop) {
            // Local copies of the fields for the duration of the stride loop.
            DoubleTest[] ss = this.ss;
            DD_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                DoubleTest s = ss[c];
                s.actor1();
            }
        }

        /**
         * Drops the array references once the thread is done.
         */
        @Override
        public void purge() {
            ss = null; rs = null; testData = null;
        }
    }

    /**
     * Mirrors EvbelixThread_actor1, but binds to affinity slot 1, passes each result to actor2 and
     * consumes the upper half as thread 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<DD_Result> {
        DoubleTest[] ss;
        DD_Result[] rs;
        DoubleTest testData;

        public EvbelixThread_actor2(DoubleTest[] ss, DD_Result[] rs, DoubleTest testData) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.testData = testData;
        }

        @Override
        public Counter<DD_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        @SuppressWarnings({"unchecked", "UnusedAssignment"})
        private Counter<DD_Result> evbelix_iteration_actor2() {
            // Uses the same stride walk and checkpoint sequence as actor1, so the two threads meet
            // at every barrier.
            int totalThreads = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<DD_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int step = 0; step < totalThreads; step += strideSize) {
                    evbelix_stride_actor2(step, step + strideSize);
                    sync.awaitCheckpoint(checkpoint += 2);
                }
                if (sync.stopping) {
                    // Thread 1 records [totalThreads / 2, totalThreads), the half that actor1
                    // leaves.
                    evbelix_ni_consume_final(counter, ss, rs, testData, totalThreads, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, testData, totalThreads, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int stop) {
            DoubleTest[] ss = this.ss;
            DD_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                DoubleTest s = ss[c];
                DD_Result r = rs[c];
                final int evbelix_trap = r.evbelix_trap;
                // actor2 fills r1 and r2 of the result at the same slot as the instance.
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; testData = null;
        }
    }

}
