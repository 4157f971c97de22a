/*
 * Drives the GetAndSetShort test on two actor threads. sanityCheck first runs each actor once on a
 * single state, then sizes a batch run through a ResourceEstimator that measures allocation and
 * time. internalRun builds strideSize times strideCount states and results, starts one
 * CounterThread per actor, sleeps for config.time, then raises control.stopping. The actors walk
 * all states stride by stride and meet at WorkerSync checkpoints. After each pass each actor
 * arbitrates, records and resets its own half, and the stop flag reaches them only through the
 * next WorkerSync that the winning actor publishes.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.GetAndSetTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.SSS_Result;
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
 * Runner for the GetAndSetShort test: two actors each call getAndSet on a shared state, then
 * arbiter1 records the final field value.
 */
public final class GetAndSetShort_evbelix extends Runner<SSS_Result> {
    /**
     * Volatile because the actor that wins tryStartUpdate replaces it each round, and both actors
     * re-read it at the top of their loop.
     */
    volatile WorkerSync workerSync;

    /**
     * Keeps config in the Runner, and the stride, time and affinity settings read below all come
     * from it.
     */
    public GetAndSetShort_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so if an actor throws there, the resource check never runs.
     */
    @Override
    public void sanityCheck(Counter<SSS_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on its own thread for the API check, and purge drops the references after
     * the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        GetAndSetShort t;
        GetAndSetShort s;
        SSS_Result r;

        public EvbelixThread_APICheck_actor1(GetAndSetShort t, GetAndSetShort s, SSS_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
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

    /**
     * Runs actor2 once on its own thread for the API check.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        GetAndSetShort t;
        GetAndSetShort s;
        SSS_Result r;

        public EvbelixThread_APICheck_actor2(GetAndSetShort t, GetAndSetShort s, SSS_Result r) {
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
     * Runs one state through both actors and then the arbiter, to show the test methods can be
     * called, and records the single result.
     */
    private void evbelix_sanityCheck_API(Counter<SSS_Result> counter) throws Throwable {
        GetAndSetShort state = new GetAndSetShort();
        SSS_Result r = new SSS_Result();

        // Only the state argument is used by the actor; the first argument stays null.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, state, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, state, r);

        // Both threads start before either one is joined, so the two actor calls can overlap on
        // the shared state.
        t1.start();
        t2.start();

        t1.join();
        // Join before checking throwable so an actor's failure is rethrown before any result is
        // recorded.
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();

        // t2 is joined only if t1 did not throw, so a failure in t1 leaves t2 unjoined.
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();

        // Runs only after both actors have joined, so it reads the field after both getAndSet
        // calls.
        state.arbiter1(r);
        // Records this one result with a count of 1.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every state in index order, and internalRun returns the bytes allocated
     * during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        GetAndSetShort[] states;
        SSS_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(GetAndSetShort[] states, SSS_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.states = states;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The difference of the two readings is reported as this actor's allocated bytes for
            // the whole loop.
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(states, results, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        /**
         * Takes the arrays as parameters, so the measured loop reads only locals.
         */
        private void evbelix_check_actor1(GetAndSetShort[] states, SSS_Result[] results, int size) {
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
     * Counterpart of the actor1 resource thread that calls actor2 on every state.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        GetAndSetShort[] states;
        SSS_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(GetAndSetShort[] states, SSS_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.states = states;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(states, results, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor2(GetAndSetShort[] states, SSS_Result[] results, int size) {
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
     * Measures one batch run of a given size for config.adjustStrideCount. It adds allocated bytes
     * into counts[0] and elapsed nanoseconds into counts[1], and records every result it produces
     * into counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<SSS_Result> counter;

        public TestResourceEstimator(Counter<SSS_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] counts) {
            // Both readings are taken before the states are built, so the cost of building them is
            // included in the totals.
            long tS = System.nanoTime();
            long iS = AllocProfileSupport.getAllocatedBytes();

            // Create states
            GetAndSetShort[] states = new GetAndSetShort[size];
            SSS_Result[] results = new SSS_Result[size];
            // The caller chooses size; a size of 0 builds empty arrays, and the actor loops then
            // return at once.
            for (int o = 0; o < size; o++) {
                GetAndSetShort t = new GetAndSetShort();
                SSS_Result r = new SSS_Result();
                results[o] = r;
                states[o] = t;
            }

            // Each thread walks the full arrays, so every state gets both actor calls.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(states, results, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(states, results, size);

            t1.start();
            t2.start();

            // If interrupted, this actor's allocation count is not added and the thread is not
            // purged.
            try {
                t1.join();
                counts[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                counts[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}

            // Runs after both join attempts, on the calling thread.
            for (int o = 0; o < size; o++) {
                states[o].arbiter1(results[o]);
            }
            for (int o = 0; o < size; o++) {
                counter.record(results[o], 1);
            }

            long tE = System.nanoTime();
            long iE = AllocProfileSupport.getAllocatedBytes();

            // counts[0] sums the actors' allocation deltas plus the delta measured here; counts[1]
            // is elapsed nanoseconds for the whole run.
            counts[0] += iE - iS;
            counts[1] += tE - tS;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<SSS_Result> counter) throws Throwable {
        // The estimator records into the same counter that the API check used.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the started actor threads right after raising the stop flag, so the actors may still
     * be finishing passes when this returns.
     */
    @Override
    public ArrayList<CounterThread<SSS_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 10 give 1000 states, walked in 10 strides of
        // 100.
        int length = config.strideSize * config.strideCount;

        // Create states
        GetAndSetShort[] states = new GetAndSetShort[length];
        SSS_Result[] results = new SSS_Result[length];
        for (int o = 0; o < length; o++) {
            GetAndSetShort t = new GetAndSetShort();
            SSS_Result r = new SSS_Result();
            states[o] = t;
            results[o] = r;
        }

        // Two parties, matching the two actor threads; the first sync always has stopping false.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the actors start so a stop flag from an earlier run cannot end this one
        // early.
        control.stopping = false;
        // Binding failures are ignored, and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<SSS_Result>> threads = new ArrayList<>(2);

        // Both threads get the same arrays, so every pass hits each state with both actors; null
        // is passed for the test argument.
        threads.add(new EvbelixThread_actor1(states, results, null));
        threads.add(new EvbelixThread_actor2(states, results, null));

        // Both actors begin before the sleep, so config.time sets how long they run before the
        // stop flag is raised.
        for (CounterThread<SSS_Result> t : threads) {
            t.start();
        }

        // With time 0 or less there is no sleep, but each actor still completes at least two full
        // passes, because the first sync never stops.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Actors only see this through the next WorkerSync created in tryStartUpdate, not
        // directly.
        control.stopping = true;

        return threads;
    }

    /**
     * Arbitrates and records one actor's half of the states for the last pass, and leaves the
     * states and results unchanged.
     */
    public static void evbelix_ni_consume_final(Counter<SSS_Result> counter, GetAndSetShort[] states, SSS_Result[] results, GetAndSetShort test, int length, int srcNum) {
        // Each actor consumes half the states. For length 7: srcNum 0 takes indices 0 to 2 and
        // srcNum 1 takes 3 to 6, so together they cover every index once.
        int startIdx = (srcNum + 0) * length / 2;
        // Needs 2 * length to fit in an int, because for srcNum 1 length is multiplied by 2 before
        // the division.
        int endIdx = (srcNum + 1) * length / 2;

        // Called only after the last stride's checkpoint, so both actors have finished writing
        // every index, including the other actor's half.
        for (int t = startIdx; t < endIdx; t++) {
            // Reads states and results at the same index, so the two arrays must have the same
            // length.
            SSS_Result r = results[t];
            GetAndSetShort s = states[t];
            s.arbiter1(r);
            counter.record(r, 1);
        }
    }

    /**
     * Works like evbelix_ni_consume_final but also zeroes each state's field and result after
     * recording, so the half is ready for another pass.
     */
    public static void evbelix_consume_reinit(Counter<SSS_Result> counter, GetAndSetShort[] states, SSS_Result[] results, GetAndSetShort test, int length, int srcNum) {
        int startIdx = (srcNum + 0) * length / 2;
        int endIdx = (srcNum + 1) * length / 2;

        for (int t = startIdx; t < endIdx; t++) {
            SSS_Result r = results[t];
            GetAndSetShort s = states[t];
            // The arbiter reads the field before it is reset, and the result is recorded before r1
            // to r3 are cleared; swapping either pair loses the round's outcome.
            s.arbiter1(r);
            // Returns each state and result to zero so the next pass starts from the same initial
            // values.
            s.field = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * An inner class rather than a static one, so it can read the runner's config, control and
     * workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<SSS_Result> {
        GetAndSetShort[] states;
        SSS_Result[] results;
        GetAndSetShort test;

        public EvbelixThread_actor1(GetAndSetShort[] states, SSS_Result[] results, GetAndSetShort test) {
            super("EvbelixThread_actor1");
            this.states = states;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<SSS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats full passes until a pass runs under a sync whose stopping flag is set, then
         * returns every result this actor recorded.
         */
        private Counter<SSS_Result> evbelix_iteration_actor1() {
            // Must equal the array length built in internalRun, or the strides would run past the
            // arrays or leave states untouched.
            int length = config.strideSize * config.strideCount;
            // Each stride covers strideSize consecutive indices before the next checkpoint.
            int stride = config.strideSize;

            // Collects only the results from this actor's half, while actor2 keeps its own counter
            // for the other half.
            Counter<SSS_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // actor1 uses slot 0 of the affinity map and actor2 uses slot 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Restarts at 0 every pass, in step with the sync read just below.
                int check = 0;
                // Local copy: the whole pass uses one sync even if the other actor publishes a new
                // one.
                WorkerSync sync = workerSync;
    
                int strideOff;
                // Needs strideSize greater than 0; with length 1000 and stride 100 this runs ten
                // strides, the last one ending at 1000.
                for (strideOff = 0; strideOff < length; strideOff += stride) {
                    evbelix_stride_actor1(strideOff, strideOff + stride);
                    // Both actors advance check by the same amount per stride, so they meet at the
                    // same checkpoint after each stride.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
    
                // Checked only after all strides are done, so a stop request never cuts a pass
                // short.
                if (sync.stopping) {
                    GetAndSetShort_evbelix.evbelix_ni_consume_final(counter, states, results, null, length, 0);
                    break;
                }

                // actor1 handles only the lower half, srcNum 0, so its resets never touch the
                // indices actor2 is consuming.
                GetAndSetShort_evbelix.evbelix_consume_reinit(counter, states, results, null, length, 0);

                // Only the actor that wins publishes the next sync, which captures the current
                // control.stopping.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
    
                // Called whether or not this actor won tryStartUpdate.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor1 on each state in the slice, paired with the result at the same index.
         */
        private void evbelix_stride_actor1(int start, int end) {
            GetAndSetShort[] states = this.states;
            SSS_Result[] results = this.results;

            // Covers start to end - 1 only; each stride is a disjoint slice of the arrays.
            for (int index = start; index < end; index++) {
                GetAndSetShort t = states[index];
                SSS_Result r = results[index];
                int trap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        /**
         * Drops the array and test references once the thread is done.
         */
        @Override
        public void purge() {
            states = null;
            results = null;
            test = null;
        }
    }

    /**
     * Mirrors EvbelixThread_actor1, but calls actor2, uses affinity slot 1 and consumes the upper
     * half of the arrays with srcNum 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<SSS_Result> {
        GetAndSetShort[] states;
        SSS_Result[] results;
        GetAndSetShort test;

        public EvbelixThread_actor2(GetAndSetShort[] states, SSS_Result[] results, GetAndSetShort test) {
            super("EvbelixThread_actor2");
            this.states = states;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<SSS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<SSS_Result> evbelix_iteration_actor2() {
            int length = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<SSS_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                int check = 0;
                WorkerSync sync = workerSync;
    
                int strideOff;
                for (strideOff = 0; strideOff < length; strideOff += stride) {
                    evbelix_stride_actor2(strideOff, strideOff + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
    
                // actor2 consumes the upper half, srcNum 1, which holds the extra index when
                // length is odd.
                if (sync.stopping) {
                    GetAndSetShort_evbelix.evbelix_ni_consume_final(counter, states, results, null, length, 1);
                    break;
                }

                GetAndSetShort_evbelix.evbelix_consume_reinit(counter, states, results, null, length, 1);

                // Either actor may win here, and the loser picks up the new sync when the next
                // pass reads workerSync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
    
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Walks the slice the same way as actor1, but calls actor2.
         */
        private void evbelix_stride_actor2(int start, int end) {
            GetAndSetShort[] states = this.states;
            SSS_Result[] results = this.results;

            for (int index = start; index < end; index++) {
                GetAndSetShort t = states[index];
                SSS_Result r = results[index];
                int trap = r.evbelix_trap;
                t.actor2(r);
            }
        }

        @Override
        public void purge() {
            states = null;
            results = null;
            test = null;
        }
    }

}
