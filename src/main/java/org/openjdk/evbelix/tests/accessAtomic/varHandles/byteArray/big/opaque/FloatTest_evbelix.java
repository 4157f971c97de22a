/*
 * Drives FloatTest's actors over two worker threads that share arrays of states and results:
 * actor1 writes each state, and actor2 reads each one into its own F_Result. internalRun allocates
 * one state and one result per slot, starts the workers, sleeps, and then raises control.stopping
 * without waiting for them. The workers meet at a WorkerSync checkpoint after every stride.
 * Between rounds each worker records and resets its half of the slots, and one of them publishes
 * the next WorkerSync carrying the current stop flag. Before all this, sanityCheck runs each actor
 * once and lets the config's stride count be tuned by timed unsynchronised runs.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.opaque;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.F_Result;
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
 * Runs FloatTest's two actors on separate threads over arrays of states and results, and counts
 * each result's outcome.
 */
public final class FloatTest_evbelix extends Runner<F_Result> {

    /**
     * Volatile because both workers read it, and the one that wins tryStartUpdate replaces it
     * between rounds.
     */
    volatile WorkerSync workerSync;

    public FloatTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the estimator, so a throwing actor fails fast; both add their
     * results to counter.
     */
    @Override
    public void sanityCheck(Counter<F_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread that calls actor1 on s once; purge drops its references after the caller has
     * read throwable().
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        FloatTest t, s;
        F_Result r;
        public EvbelixThread_APICheck_actor1(FloatTest t, FloatTest s, F_Result r) {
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
     * One-shot thread that calls actor2 on s once, writing the observed value into r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        FloatTest t, s;
        F_Result r;
        public EvbelixThread_APICheck_actor2(FloatTest t, FloatTest s, F_Result r) {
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
     * Runs each actor once on one shared state so API errors surface before the timed run. Each
     * thread is joined before its throwable is checked, and the single result is recorded with
     * count 1.
     */
    private void evbelix_sanityCheck_API(Counter<F_Result> counter) throws Throwable {
        // A single state is shared by both threads, so actor2 may see the initial value or
        // actor1's write.
        FloatTest t = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.opaque.FloatTest();
        F_Result r = new F_Result();
        // The t slot is passed as null; these threads only use s and r.
        VoidThread tActor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread tActor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        tActor1.start();
        tActor2.start();
        // Joining actor1 first means its exception wins when both actors throw.
        tActor1.join();
        if (tActor1.throwable() != null) throw tActor1.throwable();
        tActor1.purge();
        tActor2.join();
        if (tActor2.throwable() != null) throw tActor2.throwable();
        tActor2.purge();
        // Reached only if neither actor threw; the one observation is counted once.
        counter.record(r, 1);
    }

    /**
     * Resource-check worker for actor1: one straight pass over every state with no stride
     * checkpoints, returning the bytes allocated during that pass.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        FloatTest[] ss;
        F_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(FloatTest[] ss, F_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Only the actor loop is inside the allocation window; the arrays were built earlier
            // by the estimator's thread.
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endAllocated = AllocProfileSupport.getAllocatedBytes();
            return (endAllocated - startAllocated);
        }

        /**
         * r is not used here; actor1 takes no result.
         */
        private void evbelix_check_actor1(FloatTest[] ss, F_Result[] r, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource-check worker for actor2, measured the same way as actor1's.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        FloatTest[] ss;
        F_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(FloatTest[] ss, F_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Same allocation window as actor1's thread.
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endAllocated = AllocProfileSupport.getAllocatedBytes();
            return (endAllocated - startAllocated);
        }

        private void evbelix_check_actor2(FloatTest[] ss, F_Result[] r, int size) {
            for (int c = 0; c < size; c++) {
                // Index c pairs each state with its own result, so no two calls write the same
                // F_Result.
                ss[c].actor2(r[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Handed to adjustStrideCount. Each runWith call is a complete unsynchronised run at the given
     * size, and its results also land in counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final org.openjdk.evbelix.util.Counter<F_Result> counter;

        public TestResourceEstimator(Counter<F_Result> counter) {
            this.counter = counter;
        }

        /**
         * refs[0] accumulates allocated bytes and refs[1] accumulates elapsed nanoseconds. If a
         * join is interrupted, that thread's bytes are not added and it is not purged.
         */
        @Override
        public void runWith(int size, long[] refs) {
            // The clock starts before any allocation, so refs[1] covers building the arrays, both
            // actors and recording.
            long startTime = System.nanoTime();
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            // New arrays on every call, so each state starts at its initial value and each result
            // is fresh.
            FloatTest[] ss = new FloatTest[size];
            F_Result[] rs = new F_Result[size];
            for (int c = 0; c < size; c++) {
                FloatTest s = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.opaque.FloatTest();
                rs[c] = new F_Result();
                ss[c] = s;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();
            // Both threads are already running, so actor1 and actor2 calls on the same state can
            // overlap.
            try {
                t1.join();
                refs[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { /* ignore */ }
            try {
                t2.join();
                refs[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { /* ignore */ }
            // Recorded after the joins return, once actor2's thread has written each slot.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long endTime = System.nanoTime();
            long endAllocated = AllocProfileSupport.getAllocatedBytes();
            // Adds this thread's own allocation, including the arrays and states, on top of what
            // the two workers reported.
            refs[0] += (endAllocated - startAllocated);
            refs[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<F_Result> counter) throws Throwable {
        // Results recorded while estimating go into the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<F_Result>> internalRun() {
        // Holds one state and one result per slot across all strides. For example, strideSize 4
        // and strideCount 3 give 12 slots.
        FloatTest[] ss = new FloatTest[config.strideSize * config.strideCount];
        F_Result[] rs = new F_Result[config.strideSize * config.strideCount];
        for (int c = 0; c < config.strideSize * config.strideCount; c++) {
            ss[c] = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.opaque.FloatTest();
            rs[c] = new F_Result();
        }
        // Built before the threads start, so both workers find a sync at their first read.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start; new syncs copy this flag when a round ends.
        control.stopping = false;
        // A failed bind is swallowed; each worker still binds itself later from localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) { /* ignore */ }
        }
        ArrayList<CounterThread<F_Result>> threads = new ArrayList<>(2);
        // test is null; each slot's own state is used instead.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        // Workers start before the sleep, so the configured time is spent while they run rounds.
        for (CounterThread<F_Result> ct : threads) {
            ct.start();
        }
        // With time 0 or less there is no sleep. The first sync is still built with stopping
        // false, so each worker runs at least two full passes.
        if (config.time > 0) {
            try {
                // An interrupt ends the sleep early; the stop flag is still raised below.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { /* ignore */ }
        }
        // Workers see this only through a sync built later, so they keep running until a round
        // under such a sync completes.
        control.stopping = true;
        // The threads are returned still running; this only raises the stop flag.
        return threads;
    }

    /**
     * Worker running actor1 as id 0. As an inner class it reads config, control and workerSync of
     * the enclosing runner. It binds to affinity entry 0, and actor2's worker to entry 1, so
     * localAffinityMap needs at least two entries.
     */
    public class EvbelixThread_actor1 extends CounterThread<F_Result> {
        FloatTest[] ss;
        F_Result[] rs;
        FloatTest test;
        public EvbelixThread_actor1(FloatTest[] ss, F_Result[] rs, FloatTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<F_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Returns counts for the lower half of the slots over all rounds. A round under a sync
         * with stopping false ends in consume-and-reinit. The first round whose sync has stopping
         * true is counted after the loop instead.
         */
        private Counter<F_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<F_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round so every checkpoint of a pass uses the same sync, even after
                // the other worker publishes a new one.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // Since size is a whole multiple of stride, the last call ends exactly at size and
                // never runs past the arrays.
                for (int l = 0; l < size; l += stride) {
                    evbelix_stride_actor1(l, l + stride);
                    // Steps by 2, matching the 2 workers given to WorkerSync. For example, 3
                    // strides wait on checkpoints 2, 4 and 6.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Checked only after a full pass, so every slot has run both actors before its
                // results are counted.
                if (sync.stopping) {
                    // Leaves before consume_reinit and before any new sync is published, so the
                    // final pass keeps its states.
                    break;
                }
                // Each worker consumes and reinitialises only its own half of the slots, so the
                // two never touch the same slot.
                evbelix_consume_reinit(counter, ss, rs, test, size, 0);
                // Only one worker publishes the next sync; both then call postUpdate on the old
                // one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Counts the final pass's lower half; states and results stay as they are, since no
            // pass follows.
            evbelix_ni_consume_final(counter, ss, rs, test, size, 0);
            return counter;
        }

        /**
         * Calls actor1 on slots from `from` up to but not including `to`.
         */
        private void evbelix_stride_actor1(int from, int to) {
            FloatTest[] ss = this.ss;
            F_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                FloatTest s = ss[c];
                s.actor1();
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
     * Worker running actor2 as id 1: it binds to affinity entry 1 and counts the upper half of the
     * slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<F_Result> {
        FloatTest[] ss;
        F_Result[] rs;
        FloatTest test;
        public EvbelixThread_actor2(FloatTest[] ss, F_Result[] rs, FloatTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<F_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1's worker; both must derive the same size and stride so
         * that they wait on the same checkpoint values.
         */
        private Counter<F_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<F_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Read once per round, as in actor1's worker.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int l = 0; l < size; l += stride) {
                    evbelix_stride_actor2(l, l + stride);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Both workers test the same sync object, so they break on the same round.
                if (sync.stopping) {
                    break;
                }
                // Id 1 handles slots from size/2 up to size; for size 12 that is 6..11.
                evbelix_consume_reinit(counter, ss, rs, test, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Runs after the break, counting the final pass's upper half.
            evbelix_ni_consume_final(counter, ss, rs, test, size, 1);
            return counter;
        }

        /**
         * Passes each slot's own result, so the value read for slot c lands in rs[c] for counting
         * after the pass.
         */
        private void evbelix_stride_actor2(int from, int to) {
            FloatTest[] ss = this.ss;
            F_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                FloatTest s = ss[c];
                F_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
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
     * strideSize here is the total slot count. For size 11, actor 0 takes [0, 5) and actor 1 takes
     * [5, 11), so odd sizes still cover every slot. The last pass is recorded without reinit.
     */
    public static void evbelix_ni_consume_final(Counter<F_Result> counter, FloatTest[] ss, F_Result[] rs, FloatTest test, int strideSize, int actor) {
        final int from = actor * strideSize / 2;
        final int to = (actor + 1) * strideSize / 2;
        for (int c = from; c < to; c++) {
            final F_Result r = rs[c];
            FloatTest s = ss[c];
            // No reset here; the arrays keep the final observations after return.
            counter.record(r, 1);
        }
    }

    /**
     * Called only between passes, after the last checkpoint of a round, so both actors have
     * already run on every slot.
     */
    public static void evbelix_consume_reinit(Counter<F_Result> counter, FloatTest[] ss, F_Result[] rs, FloatTest test, int strideSize, int actor) {
        // Same split as evbelix_ni_consume_final; for strideSize 12, actor 0 handles 0..5 and
        // actor 1 handles 6..11.
        final int from = actor * strideSize / 2;
        final int to = (actor + 1) * strideSize / 2;
        for (int c = from; c < to; c++) {
            final F_Result r = rs[c];
            FloatTest s = ss[c];
            // A fresh state replaces the used one so the next pass starts on an untouched
            // instance.
            ss[c] = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.opaque.FloatTest();
            // Recorded before the reset below, otherwise the observed value would be lost.
            counter.record(r, 1);
            // Resets the reused result so the next pass does not carry over this one's value.
            r.r1 = 0.0F;
        }
    }

}
