/*
 * Runs a four-actor concurrency test over arrays of L1_S1_L2__S1__S1__S2_Test instances and
 * LLLL_Result objects, then tallies each arbitrated result in a Counter. sanityCheck first runs
 * every actor once in its own thread on a single instance. It then hands a TestResourceEstimator
 * to config.adjustStrideCount; the estimator reports bytes allocated and nanoseconds spent for a
 * given array size. internalRun allocates strideSize * strideCount pairs, starts four
 * CounterThreads and sleeps for config.time milliseconds. It then sets control.stopping and
 * returns the still-running threads. Each worker passes over every index in strides, meeting the
 * others at the current workerSync after each stride, and arbitrates and records only its own
 * quarter of the indices.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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
 * Runner specialised for LLLL_Result; the config, control and Counter types it uses come from
 * Runner and the runners package.
 */
public final class L1_S1_L2__S1__S1__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Coordination object for the current pass, created for 4 parties. It is volatile because
     * every worker reads it at the start of each pass, while whichever worker wins tryStartUpdate
     * swaps in a fresh one between passes.
     */
    volatile WorkerSync workerSync;

    public L1_S1_L2__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception from any actor or from the arbiter surfaces before
     * the resource estimation begins.
     */
    @Override public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once against the shared instance s. actor1 is the only actor that
     * receives the result object r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        public EvbelixThread_APICheck_actor1(L1_S1_L2__S1__S1__S2_Test t, L1_S1_L2__S1__S1__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        L1_S1_L2__S1__S1__S2_Test t;
        L1_S1_L2__S1__S1__S2_Test s;
        LLLL_Result r;

        /**
         * Any exception thrown here is read back through throwable() after join by
         * evbelix_sanityCheck_API.
         */
        @Override public void internalRun() {
            s.actor1(r);
        }

        /**
         * Clears the references once the thread has been joined, so the finished thread object no
         * longer keeps the instance and result reachable.
         */
        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but actor2 takes no argument, so r is held only so
     * purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        public EvbelixThread_APICheck_actor2(L1_S1_L2__S1__S1__S2_Test t, L1_S1_L2__S1__S1__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        L1_S1_L2__S1__S1__S2_Test t;
        L1_S1_L2__S1__S1__S2_Test s;
        LLLL_Result r;

        @Override public void internalRun() {
            s.actor2();
        }

        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor2 check thread, calling actor3 once on s.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        public EvbelixThread_APICheck_actor3(L1_S1_L2__S1__S1__S2_Test t, L1_S1_L2__S1__S1__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        L1_S1_L2__S1__S1__S2_Test t;
        L1_S1_L2__S1__S1__S2_Test s;
        LLLL_Result r;

        @Override public void internalRun() {
            s.actor3();
        }

        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor2 check thread, calling actor4 once on s.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        public EvbelixThread_APICheck_actor4(L1_S1_L2__S1__S1__S2_Test t, L1_S1_L2__S1__S1__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        L1_S1_L2__S1__S1__S2_Test t;
        L1_S1_L2__S1__S1__S2_Test s;
        LLLL_Result r;

        @Override public void internalRun() {
            s.actor4();
        }

        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs one instance of the test with one result through all four actors concurrently, then
     * arbitrates and records that single outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_S1_L2__S1__S1__S2_Test t = new L1_S1_L2__S1__S1__S2_Test();

        // The single result object is shared by the actor1 thread and the arbiter; the other
        // actors only touch the test instance.
        LLLL_Result r = new LLLL_Result();
        // The first constructor argument is passed as null; each check thread reads only s and r.
        VoidThread thread_actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread thread_actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread thread_actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread thread_actor4 = new EvbelixThread_APICheck_actor4(null, t, r);

        // All four threads start before any join, so the actors can overlap in time instead of
        // running one after another.
        thread_actor1.start();
        thread_actor2.start();
        thread_actor3.start();
        thread_actor4.start();

        // Joins happen in actor order and the first stored throwable is rethrown at once. For
        // example, if actor3 fails, actors 1 and 2 are joined and purged first, and actor4 is then
        // neither joined nor purged.
        thread_actor1.join();
        if (thread_actor1.throwable() != null) {
            throw thread_actor1.throwable();
        }
        thread_actor1.purge();

        thread_actor2.join();
        if (thread_actor2.throwable() != null) {
            throw thread_actor2.throwable();
        }
        thread_actor2.purge();

        thread_actor3.join();
        if (thread_actor3.throwable() != null) {
            throw thread_actor3.throwable();
        }
        thread_actor3.purge();

        thread_actor4.join();
        if (thread_actor4.throwable() != null) {
            throw thread_actor4.throwable();
        }
        thread_actor4.purge();

        // The arbiter runs only after all four joins, so it sees every write the actors made to t
        // and r.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Calls actor1 across the first size instance/result pairs and returns the change in
     * AllocProfileSupport.getAllocatedBytes measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        public EvbelixThread_ResourceCheck_actor1(L1_S1_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        L1_S1_L2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        @Override public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

            long after = AllocProfileSupport.getAllocatedBytes();
            // This difference is added to new_dependent_bytes[0] by TestResourceEstimator.runWith.
            return after - before;
        }

        /**
         * Expects ss and rs to hold at least size entries each; with size 0 the loop body never
         * runs.
         */
        private void evbelix_check_actor1(L1_S1_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            
        
        for (int i = 0; i < size; i++) {
            ss[i].actor1(rs[i]);
        }
        
        
        }

        /**
         * size is a primitive and is left as is; only the array references are cleared.
         */
        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measuring shape as the actor1 resource thread, but calls actor2, which takes no result
     * argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        public EvbelixThread_ResourceCheck_actor2(L1_S1_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        L1_S1_L2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        @Override public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);

            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        /**
         * rs is passed in but never read here, because actor2 takes no result.
         */
        private void evbelix_check_actor2(L1_S1_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            
        
        for (int i = 0; i < size; i++) {
            ss[i].actor2();
        }
        
        
        }

        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measuring shape as the actor2 resource thread, calling actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        public EvbelixThread_ResourceCheck_actor3(L1_S1_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        L1_S1_L2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        @Override public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(ss, rs, size);

            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor3(L1_S1_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            
        
        for (int i = 0; i < size; i++) {
            ss[i].actor3();
        }
        
        
        }

        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measuring shape as the actor2 resource thread, calling actor4 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        public EvbelixThread_ResourceCheck_actor4(L1_S1_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        L1_S1_L2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        @Override public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor4(ss, rs, size);

            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor4(L1_S1_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            
        
        for (int i = 0; i < size; i++) {
            ss[i].actor4();
        }
        
        
        }

        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the config try different array sizes. Each trial runs the full actor, arbiter and
     * record cycle and accumulates its cost into the caller's array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Accumulates into new_dependent_bytes: index 0 receives bytes and index 1 receives
         * elapsed nanoseconds. Both use += so repeated calls keep adding to the same array.
         */
        @Override public void runWith(int size, long[] new_dependent_bytes) {
            long start_time = System.nanoTime();
            // Read before the arrays are built, so their allocation is included in the whole-run
            // byte delta.
            long start_allocs = AllocProfileSupport.getAllocatedBytes();

            L1_S1_L2__S1__S1__S2_Test[] ss = new L1_S1_L2__S1__S1__S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];

            // Every index gets its own test instance and its own result, so no two slots share
            // state.
            for (int i = 0; i < size; i++) {
                L1_S1_L2__S1__S1__S2_Test s = new L1_S1_L2__S1__S1__S2_Test();
                rs[i] = new LLLL_Result();
                ss[i] = s;
            }

            // All four threads are given the same arrays and size, so each actor walks every
            // index.
            LongThread thread_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread thread_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread thread_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread thread_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            // All threads start before the first join, so the actors run concurrently on the same
            // instances.
            thread_actor1.start();
            thread_actor2.start();
            thread_actor3.start();
            thread_actor4.start();

            // If a join is interrupted, that actor's byte count and purge are skipped and the
            // method moves on to the next thread.
            try {
                thread_actor1.join();
                // Adds the allocation measured inside the actor thread to the running byte total.
                new_dependent_bytes[0] += thread_actor1.result();
                thread_actor1.purge();
            } catch (InterruptedException ignore) {
            }

            try {
                thread_actor2.join();
                new_dependent_bytes[0] += thread_actor2.result();
                thread_actor2.purge();
            } catch (InterruptedException ignore) {
            }

            try {
                thread_actor3.join();
                new_dependent_bytes[0] += thread_actor3.result();
                thread_actor3.purge();
            } catch (InterruptedException ignore) {
            }

            try {
                thread_actor4.join();
                new_dependent_bytes[0] += thread_actor4.result();
                thread_actor4.purge();
            } catch (InterruptedException ignore) {
            }

            // Arbitration waits until every join has returned, so each arbiter call sees that
            // slot's completed actor writes.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            // Every slot is recorded once with count 1, after all slots have been arbitrated.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long stop_time = System.nanoTime();
            long stop_allocs = AllocProfileSupport.getAllocatedBytes();

            // The whole-run delta is added on top of the per-thread deltas already summed into
            // index 0 above.
            new_dependent_bytes[0] += stop_allocs - start_allocs;
            new_dependent_bytes[1] += stop_time - start_time;
        }

    }

    /**
     * The counter given here receives the results recorded during each estimator trial.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Prepares the shared arrays and the first WorkerSync, starts the four workers, and returns
     * them after the run time has passed and stopping is set.
     */
    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // For example, strideSize 3 and strideCount 2 give 6 slots, which each worker walks as
        // strides [0,3) and [3,6).
        int size = config.strideSize * config.strideCount;
        L1_S1_L2__S1__S1__S2_Test[] ss = new L1_S1_L2__S1__S1__S2_Test[size];
        LLLL_Result[] rs = new LLLL_Result[size];

        for (int i = 0; i < size; i++) {
            ss[i] = new L1_S1_L2__S1__S1__S2_Test();
            rs[i] = new LLLL_Result();
        }

        // The first sync object is built with false and 4 parties before any worker starts, so
        // each worker's first read of workerSync finds it.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Reset before the threads start, so a stop flag left from earlier use does not end the
        // first pass at once.
        control.stopping = false;
        // Binding failures are swallowed; the run continues without binding this thread.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // ignored
            }
        }
        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
        // The last constructor argument is null; the workers read only ss and rs.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLL_Result> t : threads) {
            t.start();
        }

        // A zero or negative time skips the sleep, so stopping is set almost immediately after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ignore) {
            }
        }
        // Workers only see this flag through the next WorkerSync built in their update step. The
        // threads are returned still running, and each one returns its Counter once it finishes a
        // pass whose sync has stopping set.
        control.stopping = true;
        return threads;
    }

    /**
     * Final consumption for worker id: arbitrates and records slots [id*size/4, (id+1)*size/4)
     * without resetting anything. For size 10 the quarters are [0,2), [2,5), [5,7) and [7,10), so
     * ids 0 to 3 together cover every slot exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_S1_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S1_L2__S1__S1__S2_Test ignore, int size, int id) {
        int start = id * size / 4;
        int end = (id + 1) * size / 4;
        for (int i = start; i < end; i++) {
            LLLL_Result r = rs[i];

            // Each slot is handled by exactly one worker, so one worker's arbiter and record never
            // race with another's on the same slot.
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Between-pass consumption for worker id over the same quarter as evbelix_ni_consume_final:
     * arbitrate, record, then reset the slot for the next pass.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_S1_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S1_L2__S1__S1__S2_Test ignore, int size, int id) {
        int start = id * size / 4;
        int end = (id + 1) * size / 4;
        for (int i = start; i < end; i++) {
            LLLL_Result r = rs[i];
            L1_S1_L2__S1__S1__S2_Test s = ss[i];

            // The arbiter reads the state left by this pass before any field is cleared.
            s.arbiter(r);

            // Nulling x1 and x2 returns the instance to its starting field values, so the next
            // pass does not begin from the previous pass's writes.
            s.x1 = null;
            s.x2 = null;

            // Recording happens before the result fields are cleared, so the counted outcome is
            // the arbitrated one.
            counter.record(r, 1);

            // All four result fields are nulled, so a slot left unwritten in the next pass reads
            // null rather than a stale value.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Worker for actor1. As a non-static inner class it reads config, control and workerSync from
     * the enclosing runner, and it returns its own Counter when it stops.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_S1_L2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1_L2__S1__S1__S2_Test test;

        public EvbelixThread_actor1(L1_S1_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S1_L2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats passes over all slots until a pass ends on a sync whose stopping flag is set.
         * After every other pass it arbitrates, records and resets its quarter (id 0), then helps
         * publish the next sync.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int size = L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize * L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideCount;
            int stride = L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();
            // Worker 0 uses entry 0 of localAffinityMap; the other workers use entries 1 to 3.
            if (L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per pass, so every checkpoint and the update step of this
                // pass use the same object even if another worker replaces the field meanwhile.
                WorkerSync s = L1_S1_L2__S1__S1__S2_Test_jcstress.this.workerSync;

                int progress = 0;
                // Since size is an exact multiple of stride, the last stride ends exactly at size.
                // For strideCount 2, progress is 4 after the first stride and 8 after the second;
                // the step is the same 4 given to WorkerSync as its party count.
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    progress += 4;
                    s.awaitCheckpoint(progress);
                }

                // Stopping now?
                if (s.stopping) {
                    // yes, consume what is left, and finish
                    L1_S1_L2__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    // This worker's result holds only its own quarter of the final pass plus the
                    // quarters recorded in all earlier passes.
                    return counter;
                }

                // No, do housekeeping, refresh the test instances,
                // and publish the new work request.
                L1_S1_L2__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 0);

                // Only the worker whose tryStartUpdate returns true builds the next sync; it
                // carries the current control.stopping into it, which is how the stop request from
                // internalRun reaches the workers.
                if (s.tryStartUpdate()) {
                    L1_S1_L2__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1_L2__S1__S1__S2_Test_jcstress.this.control.stopping, 4, L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old sync, winner or not, before looping
                // back to read workerSync again.
                s.postUpdate();
            }
        }

        /**
         * Runs actor1 on slots [from, to); the arrays are copied into locals before the loop.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S1_L2__S1__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S1_L2__S1__S1__S2_Test s = ss[i];
                LLLL_Result r = rs[i];
                int trap = r.evbelix_trap;
                
        // actor1 is the only actor that writes into the slot's result object.
        s.actor1(r);
        
        }
        }

        /**
         * Clears the array references after the thread has finished, so the arrays are not kept
         * reachable through it.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    /**
     * Worker for actor2, identical in flow to the actor1 worker but bound to localAffinityMap
     * entry 1 and consuming the second quarter (id 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_S1_L2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1_L2__S1__S1__S2_Test test;

        public EvbelixThread_actor2(L1_S1_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S1_L2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass, stop and update sequence as the actor1 worker. Only the stride body, the
         * affinity entry and the id passed to the consume methods differ.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int size = L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize * L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideCount;
            int stride = L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();
            if (L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = L1_S1_L2__S1__S1__S2_Test_jcstress.this.workerSync;

                int progress = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    progress += 4;
                    s.awaitCheckpoint(progress);
                }

                // Stopping now?
                if (s.stopping) {
                    // yes, consume what is left, and finish
                    L1_S1_L2__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }

                // No, do housekeeping, refresh the test instances,
                // and publish the new work request.
                L1_S1_L2__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 1);

                if (s.tryStartUpdate()) {
                    L1_S1_L2__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1_L2__S1__S1__S2_Test_jcstress.this.control.stopping, 4, L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Calls actor2 on each instance in [from, to); results are not touched, so rs is unused in
         * the loop.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_S1_L2__S1__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S1_L2__S1__S1__S2_Test s = ss[i];
                
        s.actor2();
        
        }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    /**
     * Worker for actor3, identical in flow to the actor1 worker but bound to localAffinityMap
     * entry 2 and consuming the third quarter (id 2).
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_S1_L2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1_L2__S1__S1__S2_Test test;

        public EvbelixThread_actor3(L1_S1_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S1_L2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass, stop and update sequence as the other workers, with id 2 for both consume
         * methods.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int size = L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize * L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideCount;
            int stride = L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();
            if (L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = L1_S1_L2__S1__S1__S2_Test_jcstress.this.workerSync;

                int progress = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor3(i, i + stride);
                    progress += 4;
                    s.awaitCheckpoint(progress);
                }

                // Stopping now?
                if (s.stopping) {
                    // yes, consume what is left, and finish
                    L1_S1_L2__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    return counter;
                }

                // No, do housekeeping, refresh the test instances,
                // and publish the new work request.
                L1_S1_L2__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 2);

                if (s.tryStartUpdate()) {
                    L1_S1_L2__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1_L2__S1__S1__S2_Test_jcstress.this.control.stopping, 4, L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Calls actor3 on each instance in [from, to) without touching the results.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_S1_L2__S1__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S1_L2__S1__S1__S2_Test s = ss[i];
                
        s.actor3();
        
        }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    /**
     * Worker for actor4, bound to localAffinityMap entry 3 and consuming the last quarter (id 3),
     * whose end (4*size/4) is always size.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_S1_L2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1_L2__S1__S1__S2_Test test;

        public EvbelixThread_actor4(L1_S1_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S1_L2__S1__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same pass, stop and update sequence as the other workers, with id 3 for both consume
         * methods.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int size = L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize * L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideCount;
            int stride = L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();
            if (L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync s = L1_S1_L2__S1__S1__S2_Test_jcstress.this.workerSync;

                int progress = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor4(i, i + stride);
                    progress += 4;
                    s.awaitCheckpoint(progress);
                }

                // Stopping now?
                if (s.stopping) {
                    // yes, consume what is left, and finish
                    L1_S1_L2__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    return counter;
                }

                // No, do housekeeping, refresh the test instances,
                // and publish the new work request.
                L1_S1_L2__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 3);

                if (s.tryStartUpdate()) {
                    L1_S1_L2__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1_L2__S1__S1__S2_Test_jcstress.this.control.stopping, 4, L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Calls actor4 on each instance in [from, to) without touching the results.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_S1_L2__S1__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S1_L2__S1__S1__S2_Test s = ss[i];
                
        s.actor4();
        
        }
        }

        /**
         * Clears the references once this worker has finished, like the other workers' purge.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
