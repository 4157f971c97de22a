/*
 * Drives a two-actor concurrency test over arrays of state and result pairs, then tallies the
 * observed outcomes. A sanity pass first runs one pair to surface exceptions, then runs growing
 * arrays so the config can size the strides from allocation and time figures. In the timed run,
 * two worker threads walk every index in stride order, meeting at a checkpoint after each stride.
 * At the end of each pass, each worker judges and records its own half of the pairs and resets
 * them. The runner signals stop through control.stopping, and that flag reaches the workers only
 * through the next WorkerSync one of them publishes.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.FFF_Result;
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
 * Runs two actors over arrays of state/result pairs. Each result is judged by arbiter1 only after
 * both actors have finished that pair, and the outcomes are tallied in a Counter.
 */
public final class CompareAndExchangeReleaseFloat_evbelix extends Runner<FFF_Result> {
    /**
     * Volatile, so a WorkerSync published by one worker is seen by the other worker's read at the
     * top of its next pass.
     */
    volatile WorkerSync workerSync;
    /**
     * Runner keeps the config, and every stride size, stride count, affinity and time setting
     * below is read from it.
     */
    public CompareAndExchangeReleaseFloat_evbelix(ForkedTestConfig config) {
        super(config);
    }
    /**
     * The API check runs before the resource check, so an exception from an actor call stops the
     * run before any sizing is done.
     */
    public void sanityCheck(Counter<FFF_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CompareAndExchangeReleaseFloat t, s; FFF_Result r;
        public EvbelixThread_APICheck_actor1(CompareAndExchangeReleaseFloat t, CompareAndExchangeReleaseFloat s, FFF_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }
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
        CompareAndExchangeReleaseFloat t, s; FFF_Result r;
        public EvbelixThread_APICheck_actor2(CompareAndExchangeReleaseFloat t, CompareAndExchangeReleaseFloat s, FFF_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }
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
     * Runs one state once, with both actors concurrently, to surface exceptions from the actor
     * calls before any timed run.
     */
    private void evbelix_sanityCheck_API(Counter<FFF_Result> counter) throws Throwable {
        // A single state and result, shared by both actors, as in one slot of the timed run.
        CompareAndExchangeReleaseFloat evbelix_l_state = new CompareAndExchangeReleaseFloat();

        FFF_Result evbelix_l_result = new FFF_Result();

        // null goes in the t slot because internalRun only uses s and r.
        VoidThread evbelix_l_thread1 = new EvbelixThread_APICheck_actor1(null, evbelix_l_state, evbelix_l_result);
        VoidThread evbelix_l_thread2 = new EvbelixThread_APICheck_actor2(null, evbelix_l_state, evbelix_l_result);

        // Both threads start before either join, so the two actor calls can overlap.
        evbelix_l_thread1.start();
        evbelix_l_thread2.start();

        // The first actor is joined and its throwable rethrown before waiting on the second, so an
        // actor1 failure is reported first.
        evbelix_l_thread1.join();
        if (evbelix_l_thread1.throwable() != null) {
            throw evbelix_l_thread1.throwable();
        }

        // purge comes after the throwable check, so a thread that failed is not purged before the
        // exception propagates.
        evbelix_l_thread1.purge();
        evbelix_l_thread2.join();
        if (evbelix_l_thread2.throwable() != null) {
            throw evbelix_l_thread2.throwable();
        }
        evbelix_l_thread2.purge();

        // arbiter1 runs only after both joins, so it reads the state both actors left behind.
        evbelix_l_state.arbiter1(evbelix_l_result);
        // Counts this one outcome with weight 1 in the same counter the timed run's caller passed
        // in.
        counter.record(evbelix_l_result, 1);
    }
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * size is passed separately, and the loop runs up to it, so both arrays must hold at least
         * size entries.
         */
        CompareAndExchangeReleaseFloat[] ss; FFF_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor1(CompareAndExchangeReleaseFloat[] ss, FFF_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        public long internalRun() {
            // The difference of two readings taken around the actor loop.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
        /**
         * Runs every index in order with no checkpoints, so the two actors may be at different
         * indices at any moment.
         */
        private void evbelix_check_actor1(CompareAndExchangeReleaseFloat[] ss, FFF_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                CompareAndExchangeReleaseFloat subs = ss[c];
                FFF_Result subr = rs[c];
                subs.actor1(subr);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CompareAndExchangeReleaseFloat[] ss; FFF_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor2(CompareAndExchangeReleaseFloat[] ss, FFF_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
        private void evbelix_check_actor2(CompareAndExchangeReleaseFloat[] ss, FFF_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                CompareAndExchangeReleaseFloat subs = ss[c];
                FFF_Result subr = rs[c];
                subs.actor2(subr);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * The counter passed in here also receives every outcome produced while estimating resources.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<FFF_Result> counter;
        public TestResourceEstimator(Counter<FFF_Result> counter) {
            this.counter = counter;
        }
        /**
         * Adds allocated bytes to out[0] and elapsed nanoseconds to out[1]. Both use +=, so the
         * caller must zero them. Per-thread figures and the whole-run figure are both added to
         * out[0].
         */
        public void runWith(int size, long[] out) {
            // Both readings are taken before the arrays are built, so the time and bytes for
            // allocating the pairs are part of the whole-run figures.
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            CompareAndExchangeReleaseFloat[] evbelix_l_states = new CompareAndExchangeReleaseFloat[size];
            FFF_Result[] evbelix_l_results = new FFF_Result[size];
            for (int c = 0; c < size; c++) {
                CompareAndExchangeReleaseFloat subs = new CompareAndExchangeReleaseFloat();
                FFF_Result subr = new FFF_Result();
                evbelix_l_states[c] = subs;
                evbelix_l_results[c] = subr;
            }
            // Both threads get the same arrays, so each index is hit by actor1 and actor2
            // concurrently.
            LongThread evbelix_l_thread1 = new EvbelixThread_ResourceCheck_actor1(evbelix_l_states, evbelix_l_results, size);
            LongThread evbelix_l_thread2 = new EvbelixThread_ResourceCheck_actor2(evbelix_l_states, evbelix_l_results, size);
            evbelix_l_thread1.start();
            evbelix_l_thread2.start();
            try {
                evbelix_l_thread1.join();
                out[0] += evbelix_l_thread1.result();
                evbelix_l_thread1.purge();
            } catch (InterruptedException e) {
            }
            try {
                evbelix_l_thread2.join();
                out[0] += evbelix_l_thread2.result();
                evbelix_l_thread2.purge();
            } catch (InterruptedException e) {
            }
            // Arbiters run after both joins, as in the timed run, so every result is complete
            // before it is recorded.
            for (int c = 0; c < size; c++) {
                CompareAndExchangeReleaseFloat subs = evbelix_l_states[c];
                FFF_Result subr = evbelix_l_results[c];
                subs.arbiter1(subr);
            }
            for (int c = 0; c < size; c++) {
                counter.record(evbelix_l_results[c], 1);
            }
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // For example, thread figures of 1000 and 1200 bytes and a whole-run difference of
            // 5000 add 7200 to out[0].
            out[0] += (endBytes - startBytes);
            out[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<FFF_Result> counter) throws Throwable {
        // The estimator is handed to the config, which calls runWith to set the stride count.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    public ArrayList<CounterThread<FFF_Result>> internalRun() {
        // Read once here for allocation, and each worker reads the same two fields again to derive
        // the same total.
        int evbelix_l_stride_size = config.strideSize;
        int evbelix_l_stride_count = config.strideCount;
        // The product must fit in an int. For example, stride size 100 with 40 strides gives 4000
        // pairs.
        int evbelix_l_total_size = evbelix_l_stride_size * evbelix_l_stride_count;
        // Every pair is allocated before the workers start, so the arrays are never resized while
        // they run.
        CompareAndExchangeReleaseFloat[] evbelix_l_states = new CompareAndExchangeReleaseFloat[evbelix_l_total_size];
        FFF_Result[] evbelix_l_results = new FFF_Result[evbelix_l_total_size];
        for (int c = 0; c < evbelix_l_total_size; c++) {
            evbelix_l_states[c] = new CompareAndExchangeReleaseFloat();
            evbelix_l_results[c] = new FFF_Result();
        }
        // Not stopping, with two workers, so the first pass always runs to completion.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, so each new WorkerSync built from it keeps them
        // running until the sleep ends.
        control.stopping = false;
        // Binds the calling thread only, and each worker binds itself to its own map entry when it
        // starts.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<FFF_Result>> evbelix_l_v_threads = new ArrayList<CounterThread<FFF_Result>>(2);
        // Both workers share one pair of arrays and get null as test. Each runs every index, and
        // only the consume step splits the indices between them.
        evbelix_l_v_threads.add(new EvbelixThread_actor1(evbelix_l_states, evbelix_l_results, null));evbelix_l_v_threads.add(new EvbelixThread_actor2(evbelix_l_states, evbelix_l_results, null));
        for (CounterThread<FFF_Result> evbelix_l_s_thread : evbelix_l_v_threads) {
            evbelix_l_s_thread.start();
        }
        // With time 0 or less there is no wait, and stop is requested right after the start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers see this only through the next WorkerSync, built from control.stopping after a
        // pass. So the pass in progress ends with reinit, and one more full pass runs before the
        // final consume.
        control.stopping = true;
        // The workers may still be running when the list is returned.
        return evbelix_l_v_threads;
    }
    /**
     * Unlike reinit, this leaves the states and results as they are, because no pass follows it.
     */
    public static void evbelix_ni_consume_final(Counter<FFF_Result> counter, CompareAndExchangeReleaseFloat[] ss, FFF_Result[] rs, CompareAndExchangeReleaseFloat t, int evbelix_l_total_size, int c) {
        // Worker 0 takes [0, total/2) and worker 1 takes [total/2, total). One range ends where
        // the other begins, so every index is consumed exactly once. Total 5 gives 0..1 and 2..4.
        int evbelix_l_s_from = c * evbelix_l_total_size / 2;
        // (c + 1) * total can reach 2 * total, which must stay within int range. Total 4000 gives
        // 0..1999 and 2000..3999.
        int evbelix_l_s_to = (c + 1) * evbelix_l_total_size / 2;
        for (int evbelix_l_c = evbelix_l_s_from; evbelix_l_c < evbelix_l_s_to; evbelix_l_c++) {
            FFF_Result r = rs[evbelix_l_c];
            // The arbiter fills in its field of r before the result is recorded.
            ss[evbelix_l_c].arbiter1(r);
            counter.record(r, 1);
        }
    }
    /**
     * Same split as the final consume, but each pair is reset for the next pass.
     */
    public static void evbelix_consume_reinit(Counter<FFF_Result> counter, CompareAndExchangeReleaseFloat[] ss, FFF_Result[] rs, CompareAndExchangeReleaseFloat t, int evbelix_l_total_size, int c) {
        int evbelix_l_s_from = c * evbelix_l_total_size / 2;
        int evbelix_l_s_to = (c + 1) * evbelix_l_total_size / 2;
        for (int evbelix_l_c = evbelix_l_s_from; evbelix_l_c < evbelix_l_s_to; evbelix_l_c++) {
            FFF_Result evbelix_l_r = rs[evbelix_l_c];
            // The arbiter must see the old state before it is replaced.
            ss[evbelix_l_c].arbiter1(evbelix_l_r);
            // A new instance, so the next pass runs on a newly constructed state rather than the
            // one both actors already ran on.
            ss[evbelix_l_c] = new CompareAndExchangeReleaseFloat();
            // Recorded before the fields are cleared, so the counted outcome is the one observed.
            counter.record(evbelix_l_r, 1);
            // Zeroed so the next pass starts every result from 0.
            evbelix_l_r.r1 = 0;
            evbelix_l_r.r2 = 0;
            evbelix_l_r.r3 = 0;
        }
    }
    /**
     * An inner class, so it reads the enclosing runner's config, workerSync and control directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<FFF_Result> {
        CompareAndExchangeReleaseFloat[] ss;
        FFF_Result[] rs;
        CompareAndExchangeReleaseFloat test;
        public EvbelixThread_actor1(CompareAndExchangeReleaseFloat[] ss, FFF_Result[] rs, CompareAndExchangeReleaseFloat test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        public Counter<FFF_Result> internalRun() {
            return evbelix_iteration_actor1();

        }
        private Counter<FFF_Result> evbelix_iteration_actor1() {
            // Same product as in internalRun, so both workers and the allocation agree on the
            // array length.
            int evbelix_l_total_size = config.strideSize * config.strideCount;
            int evbelix_l_stride_size = config.strideSize;
            Counter<FFF_Result> evbelix_l_counter = new Counter<FFF_Result>();
            if (config.localAffinity) {
                // Worker 0 is pinned to the first entry of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            WorkerSync evbelix_l_sync;
            // The only exit is the break taken when the current WorkerSync says stopping.
            while (true) {
                // Re-read each pass to pick up the WorkerSync published at the end of the previous
                // pass.
                evbelix_l_sync = workerSync;
                int evbelix_l_guarantee = 0;
                // With stride size 100 and 40 strides, c takes 0, 100, …, 3900, and the last
                // checkpoint target is 80.
                for (int c = 0; c < evbelix_l_total_size; c += evbelix_l_stride_size) {
                    evbelix_stride_actor1(c, c + evbelix_l_stride_size);
                    // The target rises by 2, the worker count given to WorkerSync, for each
                    // stride. After 3 strides it is 6.
                    evbelix_l_guarantee += 2;
                    evbelix_l_sync.awaitCheckpoint(evbelix_l_guarantee);
                }
                // Checked only after a full pass, so every index is run by both actors before
                // anything is consumed. The last pass is consumed without reinit.
                if (evbelix_l_sync.stopping) {
                    // c = 0 selects the lower half of the indices.
                    evbelix_ni_consume_final(evbelix_l_counter, ss, rs, null, evbelix_l_total_size, 0);
                    break;
                }
                // Each worker consumes only its own half, so the two never write the same slot.
                evbelix_consume_reinit(evbelix_l_counter, ss, rs, null, evbelix_l_total_size, 0);
                // Only the worker that wins tryStartUpdate publishes the next WorkerSync. It
                // copies control.stopping, and that is how a stop request reaches the loop.
                if (evbelix_l_sync.tryStartUpdate()) {
                    // Built with two workers, the same count as the checkpoint increments above.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both workers whether or not they won the update.
                evbelix_l_sync.postUpdate();
            }
            // Holds only the outcomes from this worker's half across all passes.
            return evbelix_l_counter;
        }
        /**
         * Runs indices from evbelix_l_from inclusive to evbelix_l_to exclusive, matching one
         * stride of the pass loop.
         */
        private void evbelix_stride_actor1(int evbelix_l_from, int evbelix_l_to) {
            CompareAndExchangeReleaseFloat[] states = ss;
            FFF_Result[] results = rs;
            for (int c = evbelix_l_from; c < evbelix_l_to; c++) {
                CompareAndExchangeReleaseFloat subs = states[c];
                FFF_Result subr = results[c];
                int t = subr.evbelix_trap;
                subs.actor1(subr);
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
     * Mirrors actor1 except for the actor call, affinity map entry 1 and the upper half in
     * consumption.
     */
    public class EvbelixThread_actor2 extends CounterThread<FFF_Result> {
        CompareAndExchangeReleaseFloat[] ss;
        FFF_Result[] rs;
        CompareAndExchangeReleaseFloat test;
        public EvbelixThread_actor2(CompareAndExchangeReleaseFloat[] ss, FFF_Result[] rs, CompareAndExchangeReleaseFloat test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        public Counter<FFF_Result> internalRun() {
            return evbelix_iteration_actor2();

        }
        private Counter<FFF_Result> evbelix_iteration_actor2() {
            int evbelix_l_total_size = config.strideSize * config.strideCount;
            int evbelix_l_stride_size = config.strideSize;
            Counter<FFF_Result> evbelix_l_counter = new Counter<FFF_Result>();
            if (config.localAffinity) {
                // Worker 1 is pinned to the second entry of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            WorkerSync evbelix_l_sync;
            while (true) {
                // Like actor1, re-read at the start of each pass.
                evbelix_l_sync = workerSync;
                int evbelix_l_guarantee = 0;
                // Both workers walk the same strides in the same order, so after stride k both
                // wait on the same target, 2k.
                for (int c = 0; c < evbelix_l_total_size; c += evbelix_l_stride_size) {
                    evbelix_stride_actor2(c, c + evbelix_l_stride_size);
                    evbelix_l_guarantee += 2;
                    evbelix_l_sync.awaitCheckpoint(evbelix_l_guarantee);
                }
                // Same as actor1, but consuming the upper half (c = 1).
                if (evbelix_l_sync.stopping) {
                    evbelix_ni_consume_final(evbelix_l_counter, ss, rs, null, evbelix_l_total_size, 1);
                    break;
                }
                evbelix_consume_reinit(evbelix_l_counter, ss, rs, null, evbelix_l_total_size, 1);
                if (evbelix_l_sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                evbelix_l_sync.postUpdate();
            }
            return evbelix_l_counter;
        }
        private void evbelix_stride_actor2(int evbelix_l_from, int evbelix_l_to) {
            CompareAndExchangeReleaseFloat[] states = ss;
            FFF_Result[] results = rs;
            for (int c = evbelix_l_from; c < evbelix_l_to; c++) {
                CompareAndExchangeReleaseFloat subs = states[c];
                FFF_Result subr = results[c];
                int t = subr.evbelix_trap;
                subs.actor2(subr);
            }
        }
        /**
         * Drops the array references once the thread is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
