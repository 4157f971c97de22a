/*
 * Drives the atomic_get_compareAndSet_int actors for the harness and tallies their ZI_Result
 * outcomes. sanityCheck runs each actor once on one state. It then lets config pick the stride
 * count by timing a TestResourceEstimator over fresh arrays. internalRun builds strideSize *
 * strideCount state and result pairs, starts one CounterThread per actor, sleeps for config.time
 * and then sets control.stopping. The workers step through the shared arrays stride by stride and
 * meet at WorkerSync checkpoints. Between rounds each worker records its slots, puts new states in
 * them and clears their results, until a round runs under a stopping WorkerSync.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicBoolean;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZI_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Runs the two actors against the same arrays of state and result objects, stride by stride. Each
 * round's results are split in half between the two actor threads for counting.
 */
public final class atomic_get_compareAndSet_int_evbelix extends org.openjdk.evbelix.infra.runners.Runner<ZI_Result> {
    /**
     * Volatile so that a WorkerSync replaced by one actor is seen by the other when it starts its
     * next round.
     */
    volatile WorkerSync workerSync;

    /**
     * Hands config to Runner; strideSize, strideCount, time, localAffinity and spinLoopStyle are
     * all read later through that inherited field.
     */
    public atomic_get_compareAndSet_int_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZI_Result> counter) throws Throwable {
        // If either actor throws here, sanityCheck ends before the sizing pass ever reaches
        // config.adjustStrideCount.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * API-check thread that calls actor1 once; evbelix_sanityCheck_API passes null for t.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        @SuppressWarnings("unused")
        atomic_get_compareAndSet_int t;
        atomic_get_compareAndSet_int s;
        ZI_Result r;

        public EvbelixThread_APICheck_actor1(atomic_get_compareAndSet_int t, atomic_get_compareAndSet_int s, ZI_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        /**
         * Clears the thread's references once it has been joined.
         */
        @Override
        public void purge() {
            this.s = null;
            this.r = null;
            this.t = null;
        }
    }

    /**
     * Same as the actor1 check thread, but passes the shared result to actor2, which is where the
     * recorded outcome comes from.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        @SuppressWarnings("unused")
        atomic_get_compareAndSet_int t;
        atomic_get_compareAndSet_int s;
        ZI_Result r;

        public EvbelixThread_APICheck_actor2(atomic_get_compareAndSet_int t, atomic_get_compareAndSet_int s, ZI_Result r) {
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
            this.s = null;
            this.r = null;
            this.t = null;
        }
    }

    private void evbelix_sanityCheck_API(Counter<ZI_Result> counter) throws Throwable {
        atomic_get_compareAndSet_int s = new atomic_get_compareAndSet_int();
        ZI_Result r = new ZI_Result();
        // The API check runs each actor once on one shared state, so that exceptions surface
        // before any timed run.
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicBoolean.atomic_get_compareAndSet_int_evbelix.EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicBoolean.atomic_get_compareAndSet_int_evbelix.EvbelixThread_APICheck_actor2(null, s, r);
        // Started back to back with no barrier, so the actors may overlap or run one after the
        // other.
        t1.start();
        t2.start();
        // Joins and rethrows in actor order, so if both actors fail, only actor1's throwable is
        // reported.
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        // purge runs only after a join with no throwable; if t1 threw, t2 is never joined here.
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        // The single API-check outcome is counted like any other result.
        counter.record(r, 1);
    }

    /**
     * Sizing thread for actor1: runs it once on each of slots 0 to size-1, with no checkpoints.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        atomic_get_compareAndSet_int[] ss;
        ZI_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(atomic_get_compareAndSet_int[] ss, ZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Returns only the bytes allocated while this actor loop runs.
            long then = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long now = AllocProfileSupport.getAllocatedBytes();
            return now - then;
        }

        /**
         * size is the number of slots to run; runWith passes the length it gave both arrays.
         */
        private void evbelix_check_actor1(atomic_get_compareAndSet_int[] ss, ZI_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor1 sizing thread, but calls actor2 with the result at the same index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        atomic_get_compareAndSet_int[] ss;
        ZI_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(atomic_get_compareAndSet_int[] ss, ZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long then = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long now = AllocProfileSupport.getAllocatedBytes();
            return now - then;
        }

        private void evbelix_check_actor2(atomic_get_compareAndSet_int[] ss, ZI_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // Each state's actor2 fills the result at the same index, which runWith later
                // records.
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Estimator given to config; every outcome it produces goes into the counter it was built
     * with.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZI_Result> counter;

        public TestResourceEstimator(Counter<ZI_Result> counter) {
            this.counter = counter;
        }

        /**
         * Runs both actors once over `size` fresh states with no stride checkpoints. It adds
         * allocated bytes to result[0] and elapsed nanoseconds to result[1].
         */
        @Override
        public void runWith(int size, long[] result) {
            // The clock starts before the arrays are built, so result[1] covers setup, both
            // threads and recording; with size 100, that is 100 state and result pairs.
            long testStart = System.nanoTime();

            // Allocation is sampled on this thread before any array is built.
            long l = AllocProfileSupport.getAllocatedBytes();
            atomic_get_compareAndSet_int[] ss = new atomic_get_compareAndSet_int[size];
            ZI_Result[] rs = new ZI_Result[size];
            for (int c = 0; c < size; c++) {
                atomic_get_compareAndSet_int t = new atomic_get_compareAndSet_int();
                ZI_Result r = new ZI_Result();
                ss[c] = t;
                rs[c] = r;
            }
            LongThread t1 = new org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicBoolean.atomic_get_compareAndSet_int_evbelix.EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicBoolean.atomic_get_compareAndSet_int_evbelix.EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            // Both threads start before either join and run over the whole arrays at once, with no
            // WorkerSync.
            t1.start();
            t2.start();
            try {
                // If a join is interrupted, that thread's allocation is not added and its purge is
                // skipped.
                t1.join();
                // result() is what the thread's internalRun returned, the bytes allocated in its
                // actor loop.
                result[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            // t2 is joined even if the join on t1 was interrupted.
            try {
                t2.join();
                result[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}

            // Outcomes of the sizing run also go into the sanity-check counter.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long testFinish = System.nanoTime();
            long lNow = AllocProfileSupport.getAllocatedBytes();
            // This adds allocation from array setup and result recording on this thread, on top of
            // what the actor threads reported.
            result[0] += (lNow - l);
            result[1] += (testFinish - testStart);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZI_Result> counter) throws Throwable {
        // The estimator is handed to config, which can call runWith at whatever sizes it tries.
        config.adjustStrideCount(new org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicBoolean.atomic_get_compareAndSet_int_evbelix.TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<ZI_Result>> internalRun() {
        // The number of state instances per round. For example, strideSize 10 and strideCount 5
        // give 50 instances.
        int totalThreads = config.strideSize * config.strideCount;

        // Index c pairs a state with a result: actor2 of ss[c] writes into rs[c], even after
        // evbelix_consume_reinit replaces ss[c].
        atomic_get_compareAndSet_int[] ss = new atomic_get_compareAndSet_int[totalThreads];
        ZI_Result[] rs = new ZI_Result[totalThreads];
        // Every slot starts with its own fresh state and result.
        for (int c = 0; c < totalThreads; c++) {
            ss[c] = new atomic_get_compareAndSet_int();
            rs[c] = new ZI_Result();
        }

        // Two parties, one per actor. It starts out not stopping.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Cleared before the workers start, because each replacement WorkerSync copies this flag.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failed bind is ignored, and the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }

        // One thread per actor, actor1 first; both get the same two arrays and null for test.
        ArrayList<CounterThread<ZI_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        
        // Started before the sleep, so config.time is roughly how long they run before the stop is
        // requested.
        for (CounterThread t : threads) {
            t.start();
        }

        // Workers notice the stop only through the next WorkerSync they build. They finish the
        // current round, then leave their loops.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        
        // With time 0 or less this is set at once, but the workers still run at least one full
        // round, since the first WorkerSync is built with stopping false.
        control.stopping = true;
        // The threads are returned still running, so the caller has to collect their counters.
        return threads;
    }

    /**
     * Last-round consumer: records each result in one half and leaves states and results
     * untouched. Callers pass the actor index, 0 or 1, as moffset, and null for test.
     */
    public static void evbelix_ni_consume_final(Counter<org.openjdk.evbelix.infra.results.ZI_Result> counter, atomic_get_compareAndSet_int[] ss, ZI_Result[] rs, atomic_get_compareAndSet_int test, int totalThreads, int moffset) {
        // moffset picks a half. With totalThreads 50, moffset 0 covers 0 to 24 and moffset 1
        // covers 25 to 49. With 5, the halves are 0 to 1 and 2 to 4, with no gap and no overlap.
        int fromIndex = moffset * totalThreads / 2;
        int toIndex = (moffset + 1) * totalThreads / 2;

        for (int c = fromIndex; c < toIndex; c++) {
            ZI_Result r = rs[c];
            atomic_get_compareAndSet_int s = ss[c];

            counter.record(r, 1);
        }
    }

    /**
     * Between rounds: uses the same halves as evbelix_ni_consume_final, so the two actors never
     * record or replace the same slot.
     */
    public static void evbelix_consume_reinit(Counter<org.openjdk.evbelix.infra.results.ZI_Result> counter, atomic_get_compareAndSet_int[] ss, ZI_Result[] rs, atomic_get_compareAndSet_int test, int totalThreads, int moffset) {
        int fromIndex = moffset * totalThreads / 2;
        int toIndex = (moffset + 1) * totalThreads / 2;

        for (int c = fromIndex; c < toIndex; c++) {
            ZI_Result r = rs[c];
            atomic_get_compareAndSet_int s = ss[c];
            // A fresh state for the next round, so no values from the previous round carry over.
            ss[c] = new atomic_get_compareAndSet_int();

            // The result is recorded before its fields are reset to their defaults for reuse.
            counter.record(r, 1);
            // Only the result is cleared; the old state is dropped, since ss[c] now holds the new
            // one.
            r.r1 = false;
            r.r2 = 0;
        }
    }

    /**
     * Worker for actor1. As an inner class it reads config, control and workerSync of the
     * enclosing runner; internalRun passes null for test.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZI_Result> {
        atomic_get_compareAndSet_int[] ss;
        ZI_Result[] rs;
        atomic_get_compareAndSet_int test;

        public EvbelixThread_actor1(atomic_get_compareAndSet_int[] ss, ZI_Result[] rs, atomic_get_compareAndSet_int test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZI_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZI_Result> evbelix_iteration_actor1() {
            // totalThreads is a multiple of stride, so the last stride ends exactly at the array
            // end: with strideSize 10 and strideCount 5, strides start at 0, 10, 20, 30 and 40.
            int totalThreads = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            // One counter for the whole run, gaining this actor's half after every round and
            // returned at the end.
            Counter<ZI_Result> counter = new Counter<ZI_Result>();

            if (config.localAffinity) {
                // actor1 takes entry 0 of the affinity map, and actor2 takes entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Set in every round before the stopping check, so it is assigned whenever the loop
            // breaks.
            int moffset;
            while (true) {
                // Counts restart at 0 each round, because each round may use a new WorkerSync.
                int checkpoint = 0;
                // Read once per round, because the other actor may replace workerSync during this
                // round.
                WorkerSync sync = workerSync;
                // The checkpoint grows by the actor count after each stride. Neither actor starts
                // a stride until both have finished the one before.
                for (int fromIndex = 0; fromIndex < totalThreads; fromIndex += stride) {
                    evbelix_stride_actor1(fromIndex, fromIndex + stride);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                // 0 selects the lower half: slots 0 to 24 when totalThreads is 50.
                moffset = 0;
                // Stopping is checked only after a full round, so that round's results are still
                // counted below.
                if (sync.stopping) {
                    // Breaking here skips evbelix_consume_reinit and the WorkerSync update for the
                    // last round.
                    break;
                }

                // Each actor consumes and reinitialises only its own half, before reaching
                // postUpdate.
                evbelix_consume_reinit(counter, ss, rs, null, totalThreads, moffset);
                // Only the actor that wins tryStartUpdate publishes the next WorkerSync. It
                // carries the current control.stopping.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both actors call this whether or not they won tryStartUpdate; the next round
                // then reads workerSync again.
                sync.postUpdate();
            }

            // The last round is counted without reinitialising, since no further round follows.
            evbelix_ni_consume_final(counter, ss, rs, null, totalThreads, moffset);
            return counter;
        }

        /**
         * Runs actor1 on slots fromIndex to toIndex-1, using local copies of the arrays.
         */
        private void evbelix_stride_actor1(int fromIndex, int toIndex) {
            atomic_get_compareAndSet_int[] ss = this.ss;
            ZI_Result[] rs = this.rs;

            for (int c = fromIndex; c < toIndex; c++) {
                atomic_get_compareAndSet_int s = ss[c];
                s.actor1();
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
     * Mirror of the actor1 worker, with affinity entry 1, calls to actor2 that pass each slot's
     * result, and moffset 1 for the upper half.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZI_Result> {
        atomic_get_compareAndSet_int[] ss;
        ZI_Result[] rs;
        atomic_get_compareAndSet_int test;

        public EvbelixThread_actor2(atomic_get_compareAndSet_int[] ss, ZI_Result[] rs, atomic_get_compareAndSet_int test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZI_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZI_Result> evbelix_iteration_actor2() {
            // Same length and stride as actor1 computes, so both walk identical stride boundaries.
            int totalThreads = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<ZI_Result> counter = new Counter<ZI_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            int moffset;
            while (true) {
                int checkpoint = 0;
                WorkerSync sync = workerSync;
                for (int fromIndex = 0; fromIndex < totalThreads; fromIndex += stride) {
                    evbelix_stride_actor2(fromIndex, fromIndex + stride);
                    checkpoint += 2;
                    // The same 2, 4, 6 sequence as actor1, so both wait on matching checkpoint
                    // counts at each stride end.
                    sync.awaitCheckpoint(checkpoint);
                }
                moffset = 1;
                if (sync.stopping) {
                    break;
                }

                // Records, replaces and clears only slots 25 to 49 when totalThreads is 50, while
                // actor1 handles 0 to 24.
                evbelix_consume_reinit(counter, ss, rs, null, totalThreads, moffset);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Counts the upper half of the stopping round without replacing any state.
            evbelix_ni_consume_final(counter, ss, rs, null, totalThreads, moffset);
            return counter;
        }

        /**
         * Each state's actor2 writes into the result at the same index, which the consume methods
         * later record.
         */
        private void evbelix_stride_actor2(int fromIndex, int toIndex) {
            atomic_get_compareAndSet_int[] ss = this.ss;
            ZI_Result[] rs = this.rs;

            for (int c = fromIndex; c < toIndex; c++) {
                atomic_get_compareAndSet_int s = ss[c];
                ZI_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        /**
         * Drops this worker's references to the shared arrays.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
