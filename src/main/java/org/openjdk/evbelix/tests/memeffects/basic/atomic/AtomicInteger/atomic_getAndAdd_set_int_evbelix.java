/*
 * Counts the outcomes of two concurrent actors over many test objects. sanityCheck first runs both
 * actors once on a single object, then hands a resource estimator to config.adjustStrideCount;
 * both record into the given counter. internalRun fills strideSize * strideCount slots, installs a
 * two-party WorkerSync, starts one worker per actor, sleeps for config.time and sets
 * control.stopping. The workers meet at a checkpoint after each stride. At each pass end each
 * worker counts and resets its own half of the slots, and one installs a new WorkerSync whose
 * copied stopping flag makes the following pass the last.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicInteger;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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
 * Runs atomic_getAndAdd_set_int with two actor threads over arrays of test objects. For each slot, one
 * thread calls actor1() and the other calls actor2(r) on the same object, and the outcome is held
 * in that slot's II_Result.
 */
public final class atomic_getAndAdd_set_int_evbelix extends Runner<II_Result> {
    /**
     * Holds the current pass's sync. It is volatile because the worker that wins tryStartUpdate
     * replaces it and the other worker reads it at the start of its next pass.
     */
    volatile WorkerSync workerSync;

    public atomic_getAndAdd_set_int_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
                // The API check runs first, so an exception from an actor surfaces before the
                // resource run.
                evbelix_sanityCheck_API(counter);
                // Outcomes from estimator runs land in the same counter as the API check's single
                // record.
                evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared object; t is always null when built by
     * evbelix_sanityCheck_API.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        atomic_getAndAdd_set_int t;
        atomic_getAndAdd_set_int s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(atomic_getAndAdd_set_int t, atomic_getAndAdd_set_int s, II_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Calls actor2 with the shared result, so r receives the outcome.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        atomic_getAndAdd_set_int t;
        atomic_getAndAdd_set_int s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(atomic_getAndAdd_set_int t, atomic_getAndAdd_set_int s, II_Result r) {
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
     * Runs each actor once on a single fresh object. Any throwable from an actor is rethrown
     * before the result is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
       	// A fresh object, separate from any used by the resource run.
       	atomic_getAndAdd_set_int test = new atomic_getAndAdd_set_int();
       	II_Result r = new II_Result();
        // Both threads get the same test and r.
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, test, r);
        actor1.start();
        actor2.start();
        // actor1 is joined and checked before actor2 is joined.
        actor1.join();
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        // purge runs only if the thread did not throw.
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();
        // Only reached when neither actor threw.
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over every slot, and internalRun returns the bytes allocated across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        atomic_getAndAdd_set_int[] ss;
        II_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor1(atomic_getAndAdd_set_int[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;

            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor1(atomic_getAndAdd_set_int[] ss, II_Result[] rs, int size) {

            for (int i = 0; i < size; i++) {
                // actor1 is called with no result, so only ss is indexed.
                ss[i].actor1();

            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Like the actor1 resource thread, but passes rs[i] to actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        atomic_getAndAdd_set_int[] ss;
        II_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor2(atomic_getAndAdd_set_int[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;

            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor2(atomic_getAndAdd_set_int[] ss, II_Result[] rs, int size) {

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
     * Its runWith builds a fresh batch of size slots, runs both actors once over it and records
     * every outcome into counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        /**
         * Counter from sanityCheck; runWith records size outcomes into it on each call.
         */
        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] ticks) {
            // ticks[0] sums allocated bytes and ticks[1] elapsed nanoseconds. Each call adds to
            // what is already there.
            long startAll = System.nanoTime();
            // Taken before the arrays are filled, so their allocation counts toward the closing
            // delta.
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            atomic_getAndAdd_set_int[] ss = new atomic_getAndAdd_set_int[size];
            II_Result[] rs = new II_Result[size];
            for (int i = 0; i < size; i++) {
                // Each slot gets its own object and result.
                atomic_getAndAdd_set_int t = new atomic_getAndAdd_set_int();
                rs[i] = new II_Result();

                ss[i] = t;
            }

            // Declared as LongThread, so result and purge are reachable without casts.
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            actor1.start();
            actor2.start();
            try {
                actor1.join();
                // Each thread's own allocation delta is added here, on top of the whole-call delta
                // added at the end, so ticks[0] counts those bytes twice.
                ticks[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e1) {
            }
            try {
                actor2.join();
                ticks[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e1) {
            }

            // Recorded only after both joins, so every slot holds the result of both actors unless
            // a join was interrupted.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);

            }
            long endAll = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // Covers array building, both actor runs and the recording loop.
            ticks[0] += (endAlloc - startAlloc);
            ticks[1] += (endAll - startAll);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        // The estimator records into counter, so any runs that adjustStrideCount makes add their
        // outcomes there.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {

        // Number of test objects per pass. For example, strideSize 100 with strideCount 5 gives
        // 500 slots, run as five strides of 100.
        int totalStrides = config.strideSize * config.strideCount;
        // The int product must fit in an int, and each worker recomputes the same value.
        atomic_getAndAdd_set_int[] ss = new atomic_getAndAdd_set_int[totalStrides];
        II_Result[] rs = new II_Result[totalStrides];
        // All slots are filled before workerSync is built and the threads start.
        for (int i = 0; i < totalStrides; i++) {
            atomic_getAndAdd_set_int t = new atomic_getAndAdd_set_int();
            ss[i] = t;
            rs[i] = new II_Result();
        }

        // Built for 2 parties, one per actor, with stopping false so the first pass never ends the
        // run.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Workers copy this flag into every later WorkerSync they build, so it must be false
        // before they start.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Exceptions from tryBind are ignored and the threads still start.
                AffinitySupport.tryBind();
            } catch (Exception e) {

            }
        }
        // Index 0 is the actor1 worker and index 1 the actor2 worker, matching the threadNum each
        // passes to the consume calls.
        ArrayList<CounterThread<II_Result>> threads = new ArrayList<>(2);
        // The third argument is null for both workers.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread t : threads) {
            t.start();
        }
        // With time zero or less there is no sleep, and stopping is set right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers see this only through the next WorkerSync they create, so they finish the pass
        // in progress and one more before stopping. The threads are returned while still running.
        control.stopping = true;
        return threads;
    }

    /**
     * Used on the final pass only. It counts this thread's share of rs without replacing anything
     * in ss or clearing rs.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter, atomic_getAndAdd_set_int[] ss, II_Result[] rs, atomic_getAndAdd_set_int t, int totalStrides, int threadNum) {

        int length = totalStrides;
        int threads = 2;
        // Splits the slots between the two actors without overlap. Thread 0 takes [0, length/2)
        // and thread 1 takes [length/2, length); with length 7 that is 0..2 and 3..6, so every
        // index is recorded exactly once.
        int from = (threadNum) * length / threads;
        int to = (threadNum + 1) * length / threads;
        for (int i = from; i < to; i++) {
            II_Result r = rs[i];
            atomic_getAndAdd_set_int s = ss[i];

            // Each slot in the share adds one count.
            counter.record(r, 1);
        }
    }

    /**
     * Called at the end of every pass that is not the last, by each worker with its own threadNum.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, atomic_getAndAdd_set_int[] ss, II_Result[] rs, atomic_getAndAdd_set_int t, int totalStrides, int threadNum) {

        int length = totalStrides;
        int threads = 2;
        // Same split as the final pass, so each actor replaces only its own half of ss and clears
        // only its own half of rs, and the two threads never write the same slot here.
        int from = (threadNum) * length / threads;
        int to = (threadNum + 1) * length / threads;
        for (int i = from; i < to; i++) {
            II_Result r = rs[i];
            atomic_getAndAdd_set_int s = ss[i];

            // A fresh test object makes the next pass start from constructor state, not from the
            // state this pass left behind.
            ss[i] = new atomic_getAndAdd_set_int();

            counter.record(r, 1);
            // Fields are cleared only after record, so the values from this pass are the ones
            // counted and the next pass starts each slot from zero.
            r.r1 = 0; r.r2 = 0;
        }
    }

    /**
     * Worker for actor1. As an inner class it reads workerSync, config and control from this
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        atomic_getAndAdd_set_int[] ss;
        II_Result[] rs;

        atomic_getAndAdd_set_int test;

        public EvbelixThread_actor1(atomic_getAndAdd_set_int[] ss, II_Result[] rs, atomic_getAndAdd_set_int test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;

            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {

            return evbelix_iteration_actor1();
        }
        private Counter<II_Result> evbelix_iteration_actor1() {

            // Same product as internalRun's array length, so the strides cover the arrays exactly.
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            // Local to this worker, kept across passes and returned when the loop breaks.
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Entry 0 of the affinity map is for actor1 and entry 1 for actor2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The volatile field is read once per pass, so all checkpoints and the stop and
                // update decisions in this pass use the same WorkerSync even after a new one is
                // installed.
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                // With totalStrides 500 and strideSize 100, i takes 0, 100, 200, 300 and 400.
                for (int i = 0; i < totalStrides; i+=strideSize) {
                    // Covers slots [i, i + strideSize), so the last stride ends at totalStrides.
                    evbelix_stride_actor1(i, i + strideSize);
                    // Grows by 2 per finished stride, one for each actor. With strideCount 3 the
                    // values passed are 2, 4 and 6.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                // This flag comes from the WorkerSync of this pass. On the last pass results are
                // only recorded, because the arrays are not run again.
                if (sync.stopping) {
                    // threadNum 0 takes the lower half of the slots.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 0);
                    break;
                }
                // On a pass that is not the last, this half is counted and then reset for the next
                // pass.
                evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 0);
                // Whichever call returns true installs the next WorkerSync. It copies the current
                // control.stopping, so the pass after the run time has elapsed ends the loop.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                // Called by both actors whether or not they installed the new WorkerSync.
                sync.postUpdate();
            }

            // Reached only through the break on a stopping pass.
            return counter;
        }

        /**
         * Calls actor1 on each slot in [from, to) and leaves the results untouched.
         */
        private void evbelix_stride_actor1(int from, int to) {

            atomic_getAndAdd_set_int[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int j = from; j < to; j++) {
                ss[j].actor1();

            }
        }
        @Override
        public void purge() {

            // Clears the references so the arrays are not held through this thread object.
            ss = null;
            rs = null;

            test = null;
        }
    }
    /**
     * Worker for actor2. It mirrors the actor1 worker but passes each slot's result to actor2.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        atomic_getAndAdd_set_int[] ss;
        II_Result[] rs;

        atomic_getAndAdd_set_int test;

        public EvbelixThread_actor2(atomic_getAndAdd_set_int[] ss, II_Result[] rs, atomic_getAndAdd_set_int test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;

            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {

            return evbelix_iteration_actor2();
        }
        private Counter<II_Result> evbelix_iteration_actor2() {

            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to entry 1, the actor2 entry of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Read once per pass, as in the actor1 worker.
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                // Same stride walk as actor1, over the same slots.
                for (int i = 0; i < totalStrides; i+=strideSize) {
                    evbelix_stride_actor2(i, i + strideSize);
                    // Same step of 2 as actor1, so both workers reach their checkpoints with the
                    // same values.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // threadNum 1 takes the upper half, [length/2, length).
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 1);
                // Whichever worker wins installs the next sync, and the other goes on to
                // postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                // Both workers reach postUpdate on every pass that is not the last.
                sync.postUpdate();
            }

            // Holds every outcome this worker counted, from all passes including the last.
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {

            // Local copies of the array fields, used for the whole stride loop.
            atomic_getAndAdd_set_int[] ss = this.ss;
            II_Result[] rs = this.rs;

            for (int j = from; j < to; j++) {
                atomic_getAndAdd_set_int t = ss[j];
                II_Result r = rs[j];
                int trap = r.evbelix_trap;
                // Writes the outcome into slot j's result.
                t.actor2(r);

            }
        }
        @Override
        public void purge() {

            // Drops the array references once the worker is done with them.
            ss = null;
            rs = null;

            test = null;
        }
    }
}
