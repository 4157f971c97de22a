/*
 * Runs the CompareAndSetByte state under two worker threads and counts each ZZB_Result outcome,
 * whose reset values show two booleans and a byte. The API check runs the actors once on a single
 * state. The resource check builds size states per trial, times them and measures their
 * allocation, which feeds the config's stride sizing. The timed run shares one array of
 * strideSize*strideCount states between both workers, which move through it in strides joined by
 * WorkerSync checkpoints. At the end of each pass every worker judges and records its half. It
 * resets that half unless the round's sync is stopping, in which case it returns its counter.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.CASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZB_Result;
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

public final class CompareAndSetByte_evbelix extends Runner<ZZB_Result> {
    /**
     * The sync of the current round, replaced by whichever worker wins tryStartUpdate. It is
     * volatile so that each worker's read at the start of a round sees the latest published
     * instance.
     */
    volatile WorkerSync workerSync;

    public CompareAndSetByte_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Both checks record into the caller's counter, with the API run first.
     */
    @Override
    public void sanityCheck(Counter<ZZB_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread that calls actor1 on the given state. The caller reads its throwable, if
     * any, after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CompareAndSetByte test;
        CompareAndSetByte state;
        ZZB_Result result;

        public EvbelixThread_APICheck_actor1(CompareAndSetByte test, CompareAndSetByte state, ZZB_Result result) { super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.state = state;
            this.result = result;
        }
        @Override
        public void internalRun() {
            state.actor1(result);
        }
        /**
         * Drops the references held by this thread once the caller has finished with it.
         */
        @Override
        public void purge() {
            test = null;
            state = null;
            result = null;
        }
    }

    /**
     * Same as the actor1 API thread, calling actor2 on the same state and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        CompareAndSetByte test;
        CompareAndSetByte state;
        ZZB_Result result;

        public EvbelixThread_APICheck_actor2(CompareAndSetByte test, CompareAndSetByte state, ZZB_Result result) { super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.state = state;
            this.result = result;
        }
        @Override
        public void internalRun() {
            state.actor2(result);
        }
        @Override
        public void purge() {
            test = null;
            state = null;
            result = null;
        }
    }

    /**
     * Runs each actor once on a single state, then the arbiter after both threads are joined. A
     * throwable from an actor is rethrown before the arbiter runs.
     */
    private void evbelix_sanityCheck_API(Counter<ZZB_Result> counter) throws Throwable {
        // One state and one result are shared by both actors, so their compare-and-set calls race
        // on the same element.
        CompareAndSetByte state = new CompareAndSetByte();
        ZZB_Result result = new ZZB_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, state, result);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, state, result);
        a1.start();
        a2.start();
            a1.join();
            if (a1.throwable() != null) {
                throw a1.throwable();
            }
            a1.purge();
            a2.join();
            if (a2.throwable() != null) {
                throw a2.throwable();
            }
            a2.purge();
        state.arbiter1(result);
        counter.record(result, 1L);
    }

    /**
     * Runs actor1 over every state of one trial and reports the bytes that loop allocated as its
     * result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CompareAndSetByte[] states;
        ZZB_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(CompareAndSetByte[] states, ZZB_Result[] results, int size) { super("EvbelixThread_ResourceCheck_actor1");
            this.states = states;
            this.results = results;
            this.size = size;
        }
        @Override
        public long internalRun() {
            // Only the allocation of the actor loop is counted here. Setup and the arbiter are
            // counted by the caller.
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(states, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        /**
         * Visits indexes 0 to size-1 in order. The actor2 thread walks the same range, so every
         * state is hit by both actors.
         */
        private void evbelix_check_actor1(CompareAndSetByte[] states, ZZB_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                states[c].actor1(results[c]);
            }
        }
        @Override
        public void purge() {
            states = null;
            results = null;
        }
    }

    /**
     * Mirrors the actor1 resource thread, running actor2 over the same states at the same time.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CompareAndSetByte[] states;
        ZZB_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(CompareAndSetByte[] states, ZZB_Result[] results, int size) { super("EvbelixThread_ResourceCheck_actor2");
            this.states = states;
            this.results = results;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(states, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor2(CompareAndSetByte[] states, ZZB_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                states[c].actor2(results[c]);
            }
        }
        @Override
        public void purge() {
            states = null;
            results = null;
        }
    }

    /**
     * Each call to runWith is one measured trial of size states, and its outcomes go into the
     * shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZB_Result> counter;

        public TestResourceEstimator(Counter<ZZB_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds the trial's allocated bytes to bytes[0] and its elapsed nanoseconds to bytes[1].
         * Neither is reset, so the caller sees totals over all its calls.
         */
        @Override
        public void runWith(int size, long[] bytes) {
            long startCpu = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            // The arrays and states made here are allocated between startAlloc and stopAlloc, so
            // they count towards the trial.
            CompareAndSetByte[] states = new CompareAndSetByte[size];
            ZZB_Result[] results = new ZZB_Result[size];
            for (int c = 0; c < size; c++) {
                CompareAndSetByte state = new CompareAndSetByte();
                results[c] = new ZZB_Result();
                states[c] = state;
            }
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(states, results, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(states, results, size);
            // Both threads walk the same arrays concurrently from index 0 upward.
            a1.start();
            a2.start();
                try {
                    a1.join();
                    // If the join is interrupted, this thread's allocation is not added and it is
                    // not purged.
                    bytes[0] += a1.result();
                    a1.purge();
                } catch (InterruptedException ie) {
                    // ignore
                }
                try {
                    a2.join();
                    bytes[0] += a2.result();
                    a2.purge();
                } catch (InterruptedException ie) {
                    // ignore
                }
            // The arbiters run only after both actor threads have been joined.
            for (int c = 0; c < size; c++) {
                states[c].arbiter1(results[c]);
            }
            // Each state yields one sample, so a trial records exactly size outcomes.
            for (int c = 0; c < size; c++) {
                counter.record(results[c], 1L);
            }
            // The timing spans setup, both actor threads, arbitration and recording.
            long stopCpu = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            // Take observed influence from arbiters
            bytes[0] += (stopAlloc - startAlloc);
            bytes[1] += (stopCpu - startCpu);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZZB_Result> counter) throws Throwable {
        // The estimator records its outcomes into the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<ZZB_Result>> internalRun() {
        // Each actor iterates over the whole array in strides, so the array length must be a whole
        // number of strides. This product guarantees that.
        int s_size = config.strideSize * config.strideCount;
        // Both workers share these two arrays for the whole run. Only evbelix_consume_reinit swaps
        // entries, and only within the calling worker's half.
        CompareAndSetByte[] states = new CompareAndSetByte[s_size];
        ZZB_Result[] results = new ZZB_Result[s_size];
        for (int c = 0; c < s_size; c++) {
            states[c] = new CompareAndSetByte();
            results[c] = new ZZB_Result();
        }
        // The sync is for two workers and starts as not stopping, matching control.stopping below.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        // If binding fails, the run continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // no affinity
            }
        }
        ArrayList<CounterThread<ZZB_Result>> workers = new ArrayList<>(2);
            workers.add(new EvbelixThread_actor1(states, results, null));
            workers.add(new EvbelixThread_actor2(states, results, null));
        // The workers start only after workerSync and control.stopping have been set, so their
        // first round always sees a sync that is not stopping.
        for (CounterThread<ZZB_Result> w : workers) {
            w.start();
        }

        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Workers notice this flag only at the end of a round, through the next WorkerSync. The
        // returned workers may still be running.
        control.stopping = true;
        return workers;
    }

    /**
     * Final-round consume. It arbitrates and records without replacing states or clearing results,
     * because no later round runs.
     */
    public static void evbelix_ni_consume_final(Counter<ZZB_Result> result, CompareAndSetByte[] states, ZZB_Result[] results, CompareAndSetByte test, int s_size, int p_p) {
        // Each of the two workers consumes one half of the array; p_p picks the half. With s_size
        // = 5: p_p 0 takes [0,2) and p_p 1 takes [2,5). Every index is covered once, even for odd
        // sizes.
        int low = (p_p * s_size) / 2;
        int high = ((p_p + 1)  * s_size) / 2;
        for (int c = low; c < high; c++) {
            ZZB_Result r = results[c];
                states[c].arbiter1(r);
            result.record(r, 1L);
        }
    }

    /**
     * Non-final consume for one half: arbitrate, swap in a new state, record, then reset the
     * result for reuse.
     */
    public static void evbelix_consume_reinit(Counter<ZZB_Result> result, CompareAndSetByte[] states, ZZB_Result[] results, CompareAndSetByte test, int s_size, int p_p) {
        int low = (p_p * s_size) / 2;
        int high = ((p_p + 1)  * s_size) / 2;
        for (int c = low; c < high; c++) {
            ZZB_Result r = results[c];
                states[c].arbiter1(r);
                // A fresh state object gives the next round the same starting values as the first
                // round.
                states[c] = new CompareAndSetByte();
            // The outcome is recorded before the fields are reset, so the count reflects the
            // arbiter's result.
            result.record(r, 1L);
                // These are the defaults a new ZZB_Result starts with.
                r.r1 = false;
                r.r2 = false;
                r.r3 = 0;
        }
    }

    /**
     * This is an inner class because it reads config, workerSync and control from the runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZB_Result> {
        CompareAndSetByte[] states;
        ZZB_Result[] results;
        CompareAndSetByte test;

        public EvbelixThread_actor1(CompareAndSetByte[] states, ZZB_Result[] results, CompareAndSetByte test) {
            super("EvbelixThread_actor1");
            this.states = states;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<ZZB_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over rounds until a round's sync is stopping, then returns the counter holding
         * this worker's half of every round.
         */
        private Counter<ZZB_Result> evbelix_iteration_actor1() {
        // The same length the runner allocated, since both are computed from config.
        int s_size = config.strideSize * config.strideCount;
      final int STRIDE_SIZE = config.strideSize;
        Counter<ZZB_Result> result = new Counter<>();
        if (config.localAffinity) {
            // Actor1 takes slot 0 of the affinity map and actor2 takes slot 1.
            AffinitySupport.bind(config.localAffinityMap[0]);
        }
        while (true) {
          // The volatile field is read once per round. The whole round then uses one WorkerSync,
          // even if the other worker replaces the field midway.
          WorkerSync sync = workerSync;
          int checkpoint = 0;
          // With strideSize 3 and strideCount 2, the strides are [0,3) and [3,6), and the
          // checkpoints passed are 2 and 4.
          for (int c = 0; c < s_size; c+=STRIDE_SIZE) {
            int limit = c + STRIDE_SIZE;
            evbelix_stride_actor1(c, limit);
            // Both workers pass the same checkpoint numbers in the same order. A worker does not
            // start the next stride until the sync lets it past this checkpoint.
            sync.awaitCheckpoint(checkpoint += 2);
          }
          // The stop flag comes from the sync of this round. That flag was copied from
          // control.stopping when the sync was created, so both workers see the same answer.
          if (sync.stopping) {
              evbelix_ni_consume_final(result, states, results, null, s_size, 0);
            return result;
          } else {
            // The arbiter runs only after every stride has passed its checkpoint. Each worker then
            // judges and resets its own half, so no index is touched by both workers.
            evbelix_consume_reinit(result, states, results, null, s_size, 0);
            // Only the worker that wins tryStartUpdate publishes the next sync. It carries the
            // current stop flag into the next round.
            if (sync.tryStartUpdate()) {
              workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
            }
            // Called by both workers on the old sync, after the winner has already published its
            // replacement.
            sync.postUpdate();
          }
        }
      }

        /**
         * Applies actor1 to each index from start up to stop, exclusive, reading the arrays
         * through locals.
         */
        private void evbelix_stride_actor1(int start, int stop) {
            CompareAndSetByte[] states = this.states;
            ZZB_Result[] results = this.results;
            for (int c = start; c < stop; c++) {
                CompareAndSetByte state = states[c];
                ZZB_Result r = results[c];
                int trap = r.evbelix_trap;
                state.actor1(r);
            }
        }

        @Override
        public void purge() {
            states = null;
            results = null;
            test = null;
        }
    }

    /**
     * Worker for actor2. Its round loop matches actor1's, but it binds to affinity slot 1, calls
     * actor2 and consumes the upper half.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZB_Result> {
        CompareAndSetByte[] states;
        ZZB_Result[] results;
        CompareAndSetByte test;

        public EvbelixThread_actor2(CompareAndSetByte[] states, ZZB_Result[] results, CompareAndSetByte test) {
            super("EvbelixThread_actor2");
            this.states = states;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<ZZB_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZB_Result> evbelix_iteration_actor2() {
        int s_size = config.strideSize * config.strideCount;
      final int STRIDE_SIZE = config.strideSize;
        Counter<ZZB_Result> result = new Counter<>();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
        }
        while (true) {
          WorkerSync sync = workerSync;
          int checkpoint = 0;
          // Must produce the same checkpoint sequence as actor1's loop, so both workers wait on
          // matching numbers.
          for (int c = 0; c < s_size; c+=STRIDE_SIZE) {
            int limit = c + STRIDE_SIZE;
            evbelix_stride_actor2(c, limit);
            sync.awaitCheckpoint(checkpoint += 2);
          }
          if (sync.stopping) {
              // p_p 1 selects the upper half, [s_size/2, s_size).
              evbelix_ni_consume_final(result, states, results, null, s_size, 1);
            return result;
          } else {
            evbelix_consume_reinit(result, states, results, null, s_size, 1);
            // Either worker can win. The loser only goes on to postUpdate.
            if (sync.tryStartUpdate()) {
              workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
            }
            sync.postUpdate();
          }
        }
      }

        /**
         * Applies actor2 to each index from start up to stop, exclusive.
         */
        private void evbelix_stride_actor2(int start, int stop) {
            CompareAndSetByte[] states = this.states;
            ZZB_Result[] results = this.results;
            for (int c = start; c < stop; c++) {
                CompareAndSetByte state = states[c];
                ZZB_Result r = results[c];
                int trap = r.evbelix_trap;
                state.actor2(r);
            }
        }

        /**
         * Drops this worker's references to the shared arrays.
         */
        @Override
        public void purge() {
            states = null;
            results = null;
            test = null;
        }
    }

}
