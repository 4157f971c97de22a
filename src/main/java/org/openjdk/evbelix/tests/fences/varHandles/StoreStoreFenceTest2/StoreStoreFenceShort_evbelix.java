/*
 * Runs the two actors of StoreStoreFenceShort at the same time over arrays of state and result
 * objects, and tallies what actor2 observed. sanityCheck first runs one pair of actors on a single
 * object, rethrowing any failure. It then lets the config tune strideCount through a resource
 * estimator that measures allocation and time. internalRun allocates strideSize*strideCount pairs,
 * starts one worker per actor, sleeps for config.time milliseconds and then sets control.stopping.
 * Each worker walks every stride, meeting the other at WorkerSync checkpoints. It then either
 * records and resets its half of the results, or records them and exits once its round's sync
 * reports stopping.
 */
package org.openjdk.evbelix.tests.fences.varHandles.StoreStoreFenceTest2;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.SS_Result;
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

public final class StoreStoreFenceShort_evbelix extends Runner<SS_Result> {
    /**
     * Both workers read this field, and one of them replaces it between rounds. Each round copies
     * it into a local first, so both workers finish the round against the same instance even if
     * the field changes meanwhile.
     */
    volatile WorkerSync workerSync;

    public StoreStoreFenceShort_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<SS_Result> counter) throws Throwable {
        // A single actor pair runs first, so an exception in actor code surfaces here before any
        // sizing or timed run starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);

    }
    /**
     * Wraps a single actor1 call for the API check; purge drops the references once the caller has
     * joined the thread.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        StoreStoreFenceShort t;
        StoreStoreFenceShort s;
        SS_Result r;

        public EvbelixThread_APICheck_actor1(StoreStoreFenceShort t, StoreStoreFenceShort s, SS_Result r) {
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
     * Like the actor1 wrapper, but passes the shared result, so actor2's reads land in the
     * SS_Result that the check records.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        StoreStoreFenceShort t;
        StoreStoreFenceShort s;
        SS_Result r;

        public EvbelixThread_APICheck_actor2(StoreStoreFenceShort t, StoreStoreFenceShort s, SS_Result r) {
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
    private void evbelix_sanityCheck_API(Counter<SS_Result> counter) throws Throwable {
        StoreStoreFenceShort ssfs = new StoreStoreFenceShort();
        SS_Result r = new SS_Result();
        // Both threads share ssfs and r, so their accesses race on one instance exactly as in the
        // real run.
        VoidThread actor1Thread0 = new EvbelixThread_APICheck_actor1(null, ssfs, r);
        VoidThread actor2Thread1 = new EvbelixThread_APICheck_actor2(null, ssfs, r);
        actor1Thread0.start();
        actor2Thread1.start();
        // Each thread is joined and any throwable it captured is rethrown before its references
        // are purged. The single outcome is recorded only after both threads have finished.
        actor1Thread0.join();
        if (actor1Thread0.throwable() != null) {
            throw actor1Thread0.throwable();
        }
        actor1Thread0.purge();
        actor2Thread1.join();
        if (actor2Thread1.throwable() != null) {
            throw actor2Thread1.throwable();
        }
        actor2Thread1.purge();
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size states and returns the change in AllocProfileSupport's
     * allocated-byte count across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        StoreStoreFenceShort[] ss;
        SS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(StoreStoreFenceShort[] ss, SS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(StoreStoreFenceShort[] ss, SS_Result[] rs, int size) {
            
            for (int i = 0; i < size; i++) {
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
     * Same as the actor1 resource thread, but each actor2 call writes into the result at the same
     * index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        StoreStoreFenceShort[] ss;
        SS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(StoreStoreFenceShort[] ss, SS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(StoreStoreFenceShort[] ss, SS_Result[] rs, int size) {
            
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
     * Sizes a trial run for the config. Each runWith call builds size fresh pairs, races the two
     * actors over them and records every outcome into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<SS_Result> counter;

        public TestResourceEstimator(Counter<SS_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to the caller's estimate array rather than overwriting it. estimate[0] gets both
         * actor allocation deltas plus the allocation across the whole call, and estimate[1] gets
         * the elapsed nanoseconds. For example, size 1000 creates 1000 states and 1000 results and
         * records 1000 outcomes.
         */
        @Override
        public void runWith(int size, long[] estimate) {
            final long startTime = System.nanoTime();
            final long startAlloc = AllocProfileSupport.getAllocatedBytes();

            StoreStoreFenceShort[] ss = new StoreStoreFenceShort[size];
            SS_Result[] rs = new SS_Result[size];
            for (int i = 0; i < size; i++) {
                StoreStoreFenceShort s = new StoreStoreFenceShort();
                SS_Result r = new SS_Result();
                rs[i] = r;
                ss[i] = s;
            }

            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            actor1.start();
            actor2.start();
            try {
                actor1.join();
                estimate[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {}
            try {
                actor2.join();
                estimate[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {}

            // Recording happens after both actors have been joined, so each result is counted once
            // actor2 has written it.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            final long estimatedTime = System.nanoTime() - startTime;
            final long estimatedAlloc = AllocProfileSupport.getAllocatedBytes() - startAlloc;
            estimate[0] += estimatedAlloc;
            estimate[1] += estimatedTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<SS_Result> counter) throws Throwable {
        // Whatever sizes adjustStrideCount passes to runWith, each call records real outcomes into
        // this same counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<SS_Result>> internalRun() {
        final int strideSize = config.strideSize;
        final int strideCount = config.strideCount;
        // This is the number of state/result pairs shared by both workers. For example, strideSize
        // 100 and strideCount 50 give 5000 pairs, walked in 50 strides of 100.
        final int totalSize = strideSize * strideCount;

        StoreStoreFenceShort[] ss = new StoreStoreFenceShort[totalSize];
        SS_Result[] rs = new SS_Result[totalSize];
        for (int i = 0; i < totalSize; i++) {
            ss[i] = new StoreStoreFenceShort();
            rs[i] = new SS_Result();
        }

        // Two parties, one per actor thread; the initial sync is built with false for stopping.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        
        // The flag is cleared before the workers start because each replacement sync copies
        // control.stopping. Setting it to true after the sleep is what ends the workers' loops.
        control.stopping = false;
        
        // A failed affinity bind is not fatal; the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore!
            }
        }

        ArrayList<CounterThread<SS_Result>> threads = new ArrayList<>(2);
        
        // Both workers get the same arrays, and t is null.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        
        for (CounterThread<SS_Result> t : threads) {
            t.start();
        }
        // With time 0 or less, the stop flag is set right after the workers start. An interrupted
        // sleep also moves straight to stopping.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Cancelled, wrap up
            }
        }
        control.stopping = true;

        // The threads are returned without being joined.
        return threads;
    }

    /**
     * Records this thread's half of the results without resetting them, for the final round. For
     * example, totalSize 7 gives indices 0 to 2 to thread 0 (7*0/2 to 7*1/2) and 3 to 6 to thread
     * 1 (7*1/2 to 7*2/2). The two halves never overlap and together cover every index.
     */
    public static void evbelix_ni_consume_final(Counter<SS_Result> totals, StoreStoreFenceShort[] ss, SS_Result[] rs, StoreStoreFenceShort sample, int totalSize, int threadId) {
        final int start = totalSize * threadId / 2;
        final int end = totalSize * (threadId+1) / 2;
        for (int i = start; i < end; i++) {
            final SS_Result r = rs[i];
            final StoreStoreFenceShort s = ss[i];
            totals.record(r, 1);
        }
    }
    /**
     * Uses the same split as the final consume, but zeroes both state fields before counting and
     * both result fields after, so the next round starts from zeroed objects.
     */
    public static void evbelix_consume_reinit(Counter<SS_Result> totals, StoreStoreFenceShort[] ss, SS_Result[] rs, StoreStoreFenceShort sample, int totalSize, int threadId) {
        final int start = totalSize * threadId / 2;
        final int end = totalSize * (threadId+1) / 2;
        for (int i = start; i < end; i++) {
            final SS_Result r = rs[i];
            final StoreStoreFenceShort s = ss[i];
            s.y = 0;
            s.field = 0;
            totals.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * An inner class so it can read the runner's config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<SS_Result> {
        StoreStoreFenceShort[] ss;
        SS_Result[] rs;
        StoreStoreFenceShort t;

        public EvbelixThread_actor1(StoreStoreFenceShort[] ss, SS_Result[] rs, StoreStoreFenceShort t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<SS_Result> evbelix_iteration_actor1() {
            final int strideSize = config.strideSize;
            final int strideCount = config.strideCount;
            final int totalSize = strideSize * strideCount;

            // Stride-related stuff
            int stride_i, stride_c = 0;
            int actorSize = strideSize;

            Counter<SS_Result> counter = new Counter<>();

            // Specialize master
            if (config.localAffinity) {
                // TODO: Bind only once.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Each round runs actor1 over every stride and passes a checkpoint after each one. For
            // strideCount 3 the values passed are 2, 4 and 6, and actor2 passes the same values.
            while (true) {
                WorkerSync s = workerSync;

                stride_i = 0;
                stride_c = 0;
                while (stride_c < strideCount) {
                    // Sample iteration
                    evbelix_stride_actor1(stride_i, stride_i + actorSize);
                    stride_i += actorSize;
                    stride_c += 1;
                    s.awaitCheckpoint(2 * stride_c);
                }
                
                // This round's sync decides the exit. If stopping is set, the results are counted
                // without a reset and the loop ends; otherwise this thread resets its half and
                // takes part in setting up the next sync.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 0);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, t, totalSize, 0);

                // Only the thread whose tryStartUpdate succeeds builds the next sync, which
                // carries the current control.stopping so the following round can see a stop
                // request. Both threads call postUpdate.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }

            return counter;
        }

        /**
         * Calls actor1 on each state in the half-open range [start, end).
         */
        private void evbelix_stride_actor1(int start, int end) {
            StoreStoreFenceShort[] ss = this.ss;
            SS_Result[] rs = this.rs;
            

            for (int i = start; i < end; i++) {
                ss[i].actor1();
            }
        }
        

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    /**
     * Mirrors the actor1 worker, binding to localAffinityMap[1] and using threadId 1, so it
     * consumes the upper half of the results.
     */
    public class EvbelixThread_actor2 extends CounterThread<SS_Result> {
        StoreStoreFenceShort[] ss;
        SS_Result[] rs;
        StoreStoreFenceShort t;

        public EvbelixThread_actor2(StoreStoreFenceShort[] ss, SS_Result[] rs, StoreStoreFenceShort t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<SS_Result> evbelix_iteration_actor2() {
            final int strideSize = config.strideSize;
            final int strideCount = config.strideCount;
            final int totalSize = strideSize * strideCount;

            // Stride-related stuff
            int stride_i, stride_c = 0;
            int actorSize = strideSize;

            Counter<SS_Result> counter = new Counter<>();

            // Specialize master
            if (config.localAffinity) {
                // TODO: Bind only once.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;

                stride_i = 0;
                stride_c = 0;
                while (stride_c < strideCount) {
                    // Sample iteration
                    evbelix_stride_actor2(stride_i, stride_i + actorSize);
                    stride_i += actorSize;
                    stride_c += 1;
                    s.awaitCheckpoint(2 * stride_c);
                }
                
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalSize, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, t, totalSize, 1);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }

            return counter;
        }

        /**
         * Calls actor2 on each index in [start, end), writing into the matching result.
         */
        private void evbelix_stride_actor2(int start, int end) {
            StoreStoreFenceShort[] ss = this.ss;
            SS_Result[] rs = this.rs;
            

            for (int i = start; i < end; i++) {
                StoreStoreFenceShort s = ss[i];
                SS_Result r = rs[i];
                // LOAD opaque ID into local var to make sure it remains in the inner loop.
                // This protects from incorrect JIT unswitch of opaque ID loops.
                // This form is needed since we cannot easily shove opaque ID access
                // inside the loop.
                int opaque_id = r.evbelix_trap;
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
