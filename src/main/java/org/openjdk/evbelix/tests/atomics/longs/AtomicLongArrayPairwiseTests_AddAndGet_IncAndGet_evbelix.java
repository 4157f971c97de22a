/*
 * Runs a two-actor concurrency test in which actor1 and actor2 of
 * AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet work on shared S objects and write into
 * JJ_Result objects. sanityCheck first runs both actors once on a single pair, then hands a
 * TestResourceEstimator to config.adjustStrideCount so timing and allocation can be measured.
 * internalRun allocates strideSize*strideCount state/result pairs, starts two worker threads,
 * sleeps config.time milliseconds and then raises control.stopping. Each worker walks the whole
 * array in strides, meeting the other at a WorkerSync checkpoint after every stride. It then
 * tallies and resets its own half of the results, and either returns its counter or joins in
 * swapping in a fresh WorkerSync.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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

public final class AtomicLongArrayPairwiseTests_AddAndGet_IncAndGet_evbelix extends Runner<JJ_Result> {

    /**
     * Read by both workers at the start of each round. Between rounds, the worker whose
     * tryStartUpdate succeeds replaces it, so it is volatile.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_AddAndGet_IncAndGet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API run comes first, so an exception from a plain actor call surfaces before any
        // sizing work is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps one call of actor1 for the API check. purge drops the references once the thread has
     * been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Both threads share one S and one JR_Result, so the outcome reflects their concurrent run.
     * Exceptions are rethrown from thread1 first, so a failure in thread2 only surfaces if thread1
     * finished cleanly. The single result is recorded once into the counter.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet t = new AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        thread1.start();
        thread2.start();
        // thread2 may still be running here; it is joined only after thread1's outcome has been
        // checked.
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every element of the shared arrays and returns the byte delta that
     * AllocProfileSupport reports around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }


        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Each thread builds its own test instance; only the S and JJ_Result arrays are shared
            // with the other actor.
            AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet t = new AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }


        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet t = new AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Sizing probe for config.adjustStrideCount: it runs both actors over arrays of a requested
     * size and records every result into the sanity counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * cnts[0] gathers bytes: each worker's own measured delta plus the caller's delta over the
         * whole call. cnts[1] gathers the elapsed nanoseconds. Both arrays are indexed 0..size-1,
         * so a size of zero starts the threads with empty loops and records nothing.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet t = new AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            thread1.start();
            thread2.start();
            // If the join is interrupted, that thread's byte count is not added and it is not
            // purged, but the estimate still goes on.
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {/* ignore */}
            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {/* ignore */}
            // Each result is recorded once, so the sanity counter also receives size outcomes from
            // every probe.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet test = new AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet();
        // For example, strideSize 100 and strideCount 10 give 1000 state/result pairs, used by
        // both actors in every round.
        int len = config.strideSize * config.strideCount;
        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        };
        // The party count of 2 matches the two worker threads. The first sync is built with
        // stopping false, so the first round never ends the run.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // The flag is cleared before the workers start. It is read only when a worker builds the
        // next WorkerSync.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With a time of zero or less, stopping is raised at once. Even then the workers complete
        // at least two rounds: the first under the initial sync, and the next under one built
        // after the flag was seen.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue
            }
        }
        control.stopping = true;
        return threads;
    }

    /**
     * Records the actor's half of the results without resetting them, for the final round. The
     * halves are [actor*len/2, (actor+1)*len/2). With len 1000, actor 0 gets 0..499 and actor 1
     * gets 500..999. With len 7, actor 0 gets 0..2 and actor 1 gets 3..6, so the halves never
     * overlap.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet test, int len, int actor) {
        int left = actor*len/2;
        int right = (actor+1)*len/2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];

            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same half-split as the final tally. Each actor replaces only its own S objects and
     * resets only its own results, so the two workers never write the same element here.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet test, int len, int actor) {
        int left = actor*len/2;
        int right = (actor+1)*len/2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];

            ls[c] = new AtomicLongArrayPairwiseTests.S();
            // The result is recorded before r1 and r2 are zeroed, so the counter sees this round's
            // values and the next round starts from 0.
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;

        }
    }

    /**
     * Inner class, so it reads config, control and workerSync from the enclosing runner. It drives
     * actor1 and consumes the first half of the arrays.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result>  {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Builds one counter for the whole run and returns it once a round runs under a WorkerSync
         * whose stopping flag is set.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            // Pins this worker to the first entry of the affinity map; actor2 uses the second.
            if (config.localAffinity)
                AffinitySupport.bind(config.localAffinityMap[0]);
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                // check grows by 2 per stride because two workers arrive at each checkpoint. With
                // strideCount 3 the awaited values are 2, 4 and 6. Both actors must cover the same
                // strides in the same order, or the checkpoints would not match.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // The flag is taken from the round's own sync object, not from control, so both
                // workers see the same answer and stop in the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                // Done before the sync swap, so the other worker cannot start a new round on
                // elements this one has not yet tallied.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // Only the worker that wins tryStartUpdate builds the next sync and copies
                // control.stopping into it. Both then call postUpdate before rereading workerSync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            // The fields are copied into locals once per stride rather than read on each element.
            final AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                // touch result and state so a missing element fails before the actor runs
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                @SuppressWarnings("UnusedAssignment") int trap_s = 256;
                lt.actor1(s, r);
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
     * Mirror of EvbelixThread_actor2's partner: it drives actor2, binds to the second affinity
     * entry and tallies the upper half of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result>  {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity)
                AffinitySupport.bind(config.localAffinityMap[1]);
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                // The stride and checkpoint sequence must match actor1's exactly, so both workers
                // meet at the same check values.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }

                // Actor index 1 selects the upper half, [len/2, len), leaving the lower half to
                // actor1.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Applies actor2 to the elements in [start, end), which are the same ones actor1 handles
         * in its matching stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
            final AtomicLongArrayPairwiseTests.AddAndGet_IncAndGet lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                // touch result and state so a missing element fails before the actor runs
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                @SuppressWarnings("UnusedAssignment") int trap_s = 256;
                lt.actor2(s, r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
