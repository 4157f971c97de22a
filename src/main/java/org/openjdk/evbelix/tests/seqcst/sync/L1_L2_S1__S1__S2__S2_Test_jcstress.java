/*
 * Runs a four-thread stress test over arrays of L1_L2_S1__S1__S2__S2_Test states, counting each
 * IIII_Result outcome that the state's arbiter produces. sanityCheck first runs all four actor
 * methods once on a single state, then builds a TestResourceEstimator and hands it to the config
 * to size the run. internalRun then fills stateCount states and results, starts one CounterThread
 * per actor and sets control.stopping after config.time milliseconds. Each worker walks every
 * state stride by stride, waits at a WorkerSync checkpoint after each stride, and then scores and
 * resets its own quarter of the arrays. The volatile workerSync field is the one piece of state
 * all four workers share and replace between rounds.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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
 * Runner typed on IIII_Result; every actor thread and every check in this class uses that result
 * type and one shared config.
 */
public final class L1_L2_S1__S1__S2__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Read by each worker at the top of a round and replaced by the worker that wins
     * tryStartUpdate. It is volatile so the other workers see the new reference when they start
     * their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L2_S1__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so a state that throws from an actor or
     * arbiter fails here, before any stride sizing or timed run.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared state. Only actor1 takes the result object; the other three
     * actor methods take no argument.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2_S1__S1__S2__S2_Test t;
        L1_L2_S1__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2_S1__S1__S2__S2_Test t, L1_L2_S1__S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
s.actor1(r);
        }

        /**
         * Drops the thread's references once it has been joined and checked.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but calls the argument-less actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2_S1__S1__S2__S2_Test t;
        L1_L2_S1__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2_S1__S1__S2__S2_Test t, L1_L2_S1__S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
s.actor2();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same pattern as the other check threads, calling actor3 once.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2_S1__S1__S2__S2_Test t;
        L1_L2_S1__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2_S1__S1__S2__S2_Test t, L1_L2_S1__S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
s.actor3();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same pattern again, calling actor4 once; it is the last thread joined by the API check.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2_S1__S1__S2__S2_Test t;
        L1_L2_S1__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2_S1__S1__S2__S2_Test t, L1_L2_S1__S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
s.actor4();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * All four threads act on one state and one result. Threads are joined in actor order, and the
     * first throwable found is rethrown, which skips the arbiter and the record call. Only when
     * all four finish cleanly does the arbiter fill the result, which is then recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L2_S1__S1__S2__S2_Test test = new L1_L2_S1__S1__S2__S2_Test();
        IIII_Result result = new IIII_Result();
        VoidThread actor1_thread = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread actor2_thread = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread actor3_thread = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread actor4_thread = new EvbelixThread_APICheck_actor4(null, test, result);
        actor1_thread.start();
        actor2_thread.start();
        actor3_thread.start();
        actor4_thread.start();
        // Joining before reading throwable() makes sure the thread has finished and any exception
        // it caught is visible here.
        actor1_thread.join();
        if (actor1_thread.throwable() != null) {
            throw actor1_thread.throwable();
        }
        actor1_thread.purge();
        actor2_thread.join();
        if (actor2_thread.throwable() != null) {
            throw actor2_thread.throwable();
        }
        actor2_thread.purge();
        actor3_thread.join();
        if (actor3_thread.throwable() != null) {
            throw actor3_thread.throwable();
        }
        actor3_thread.purge();
        actor4_thread.join();
        if (actor4_thread.throwable() != null) {
            throw actor4_thread.throwable();
        }
        actor4_thread.purge();
        // Runs only after all four joins, so the arbiter sees the state after every actor has run.
        test.arbiter(result);
        counter.record(result, 1L);
    }

    /**
     * Resource-check thread that runs actor1 over every state in the arrays and returns how many
     * bytes it allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2_S1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The value is a byte count despite the variable name; the return value is the
            // difference between the readings taken before and after the loop.
            long startTime = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

            long endTime = AllocProfileSupport.getAllocatedBytes();
            return endTime - startTime;
        }

        /**
         * Iterates from 0 to localSize, so both arrays must hold at least localSize entries. Index
         * i pairs the state with the result of the same index.
         */
        private void evbelix_check_actor1(L1_L2_S1__S1__S2__S2_Test[] localSs, IIII_Result[] localRs, int localSize) {
for (int i = 0; i < localSize; i++) {
    localSs[i].actor1(localRs[i]);
}
        }

        /**
         * The int size is kept; only the two array references are dropped.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measuring pattern as the actor1 resource thread, calling actor2 on each state; the
     * results array is not touched by the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2_S1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTime = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);

            long endTime = AllocProfileSupport.getAllocatedBytes();
            return endTime - startTime;
        }

        private void evbelix_check_actor2(L1_L2_S1__S1__S2__S2_Test[] localSs, IIII_Result[] localRs, int localSize) {
for (int i = 0; i < localSize; i++) {
    localSs[i].actor2();
}
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measuring pattern, calling actor3 on each of the first size states.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2_S1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTime = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(ss, rs, size);

            long endTime = AllocProfileSupport.getAllocatedBytes();
            return endTime - startTime;
        }

        private void evbelix_check_actor3(L1_L2_S1__S1__S2__S2_Test[] localSs, IIII_Result[] localRs, int localSize) {
for (int i = 0; i < localSize; i++) {
    localSs[i].actor3();
}
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measuring pattern, calling actor4 on each of the first size states.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2_S1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTime = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor4(ss, rs, size);

            long endTime = AllocProfileSupport.getAllocatedBytes();
            return endTime - startTime;
        }

        private void evbelix_check_actor4(L1_L2_S1__S1__S2__S2_Test[] localSs, IIII_Result[] localRs, int localSize) {
for (int i = 0; i < localSize; i++) {
    localSs[i].actor4();
}
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator that does one complete, untimed run over size fresh states and adds its cost into
     * the caller's costs array. Outcomes from this run are recorded in the same counter used by
     * the API check.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * costs[0] collects allocated bytes and costs[1] elapsed nanoseconds. Both are added to,
         * never assigned, so the caller can sum several calls into one array.
         */
        @Override
        public void runWith(int size, long[] costs) {
            // The clock and byte readings are taken before any allocation, so the array and object
            // creation below count toward this call's cost.
            long before = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            // Each index gets its own state and its own result, so the four threads share a state
            // only at the same index.
            L1_L2_S1__S1__S2__S2_Test[] ss = new L1_L2_S1__S1__S2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L2_S1__S1__S2__S2_Test t = new L1_L2_S1__S1__S2__S2_Test();
                rs[c] = new IIII_Result();
                ss[c] = t;
            }

            // All four threads get the same arrays and size, and each calls its own actor on every
            // state.
            LongThread actor1_thread = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2_thread = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3_thread = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4_thread = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            actor1_thread.start();
            actor2_thread.start();
            actor3_thread.start();
            actor4_thread.start();
            // If a join is interrupted, that thread's byte count is not added and it is not
            // purged; the method still goes on to the arbiter and record loops.
            try {
                actor1_thread.join();
                costs[0] += actor1_thread.result();
                actor1_thread.purge();
            } catch (InterruptedException ie) {
                // pass
            }
            try {
                actor2_thread.join();
                costs[0] += actor2_thread.result();
                actor2_thread.purge();
            } catch (InterruptedException ie) {
                // pass
            }
            try {
                actor3_thread.join();
                costs[0] += actor3_thread.result();
                actor3_thread.purge();
            } catch (InterruptedException ie) {
                // pass
            }
            try {
                actor4_thread.join();
                costs[0] += actor4_thread.result();
                actor4_thread.purge();
            } catch (InterruptedException ie) {
                // pass
            }

            // The arbiter loop runs only after all four joins have been attempted, so every state
            // has normally been through all four actors.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long after = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            // Adds the whole-call byte delta to costs[0] on top of the per-thread deltas added
            // after each join.
            costs[0] += (endBytes - startBytes);
            costs[1] += (after - before);
        }
    }

    /**
     * The estimator carries the counter, so outcomes from the sizing run are recorded alongside
     * the API-check outcome.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the four started threads without joining them. By the time it returns,
     * control.stopping has been set.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 3 give 300 states and results, each allocated
        // once here and reused every round.
        int stateCount = config.strideSize * config.strideCount;

        L1_L2_S1__S1__S2__S2_Test[] tests = new L1_L2_S1__S1__S2__S2_Test[stateCount];
        IIII_Result[] results = new IIII_Result[stateCount];

        for (int c = 0; c < stateCount; c++) {
            tests[c] = new L1_L2_S1__S1__S2__S2_Test();
            results[c] = new IIII_Result();
        }

        // The first sync is built with false and four parties, one per actor thread.
        workerSync = new WorkerSync(false, 1 + 1 + 1 + 1, config.spinLoopStyle);
        // Cleared before the workers start, so the first replacement WorkerSync built from
        // control.stopping does not ask them to stop.
        control.stopping = false;

        // Binding failures are swallowed, so the run continues without affinity when tryBind
        // throws.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // pass
            }
        }

        // The null third argument leaves each thread's test field unset; the workers only read the
        // shared arrays.
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(1 + 1 + 1 + 1);
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        threads.add(new EvbelixThread_actor3(tests, results, null));
        threads.add(new EvbelixThread_actor4(tests, results, null));

        for (CounterThread thread : threads) {
            thread.start();
        }

        // A time of zero or less skips the sleep, and stopping is set at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore. Whatever is the result, stop everything.
            }
        }

        // From here, any WorkerSync a worker creates carries stopping set to true.
        control.stopping = true;
        return threads;
    }

    /**
     * Worker for actor1. It is an inner class, so it reads config, control and workerSync from the
     * enclosing runner, and it is the only worker that passes a result to its actor.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L2_S1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S1__S1__S2__S2_Test test;

        public EvbelixThread_actor1(L1_L2_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
           return evbelix_iteration_actor1();
        }

        @SuppressWarnings("unchecked")
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // Recomputed from config in each worker, so all four use the same stateCount and
            // stride bounds as the arrays built in internalRun.
            int stateCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            // Index 0 of the affinity map belongs to this worker; the other workers use 1, 2 and
            // 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Copied to a local so that every checkpoint, the stopping test and the update in
                // this round use one WorkerSync, even if another worker replaces the field.
                WorkerSync sync = workerSync;
                int lastSyncPoint = 0;

                // With stateCount 300 and strideSize 100 the strides are [0,100), [100,200) and
                // [200,300). Each state is touched by every worker before the round ends.
                for (int start = 0; start < stateCount; start += strideSize) {
                    int end = start + strideSize;
                    evbelix_stride_actor1(start, end);
                    // Grows by the party count of four per stride, so the checkpoints in the
                    // example are 4, 8 and 12. The same counts must be used by all four workers or
                    // the checkpoints would not line up.
                    lastSyncPoint += 1 + 1 + 1 + 1;
                    sync.awaitCheckpoint(lastSyncPoint);
                }

                // Reads the stopping flag of this round's sync, not control.stopping. A stop
                // request therefore ends the run only in the round whose WorkerSync was built
                // after control.stopping became true.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stateCount, 0);
                    return counter;
                } else {
                    // Thread index 0 selects the first quarter of the arrays, so the four workers
                    // score and reset disjoint ranges.
                    evbelix_consume_reinit(counter, ss, rs, null, stateCount, 0);
                }

                // Only the worker that wins tryStartUpdate builds the next WorkerSync, passing the
                // current control.stopping to it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 1 + 1 + 1 + 1, config.spinLoopStyle);
                }

                // Called by every worker, winner or not, before it goes back to read workerSync
                // for the next round.
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on each state in [start, end) with the result at the same index. The arrays
         * are read through locals taken at the start of the stride.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L2_S1__S1__S2__S2_Test[] states = ss;
            IIII_Result[] results = rs;

            for (int c = start; c < end; c++) {
                L1_L2_S1__S1__S2__S2_Test state = states[c];
                IIII_Result result = results[c];
                int dummy = result.evbelix_trap;
state.actor1(result);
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
     * Worker for actor2; its round structure matches actor1's, with thread index 1 and affinity
     * slot 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L2_S1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S1__S1__S2__S2_Test test;

        public EvbelixThread_actor2(L1_L2_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
           return evbelix_iteration_actor2();
        }

        /**
         * Passes index 1 to both consume methods, so this worker owns the second quarter of the
         * arrays.
         */
        @SuppressWarnings("unchecked")
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int stateCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int lastSyncPoint = 0;

                for (int start = 0; start < stateCount; start += strideSize) {
                    int end = start + strideSize;
                    evbelix_stride_actor2(start, end);
                    lastSyncPoint += 1 + 1 + 1 + 1;
                    sync.awaitCheckpoint(lastSyncPoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stateCount, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, stateCount, 1);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 1 + 1 + 1 + 1, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Calls actor2 on each state in [start, end); no result is passed to this actor.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_L2_S1__S1__S2__S2_Test[] states = ss;
            IIII_Result[] results = rs;

            for (int c = start; c < end; c++) {
states[c].actor2();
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
     * Worker for actor3, with thread index 2 for its quarter of the arrays and affinity slot 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L2_S1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S1__S1__S2__S2_Test test;

        public EvbelixThread_actor3(L1_L2_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
           return evbelix_iteration_actor3();
        }

        @SuppressWarnings("unchecked")
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int stateCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int lastSyncPoint = 0;

                for (int start = 0; start < stateCount; start += strideSize) {
                    int end = start + strideSize;
                    evbelix_stride_actor3(start, end);
                    lastSyncPoint += 1 + 1 + 1 + 1;
                    sync.awaitCheckpoint(lastSyncPoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stateCount, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, stateCount, 2);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 1 + 1 + 1 + 1, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int start, int end) {
            L1_L2_S1__S1__S2__S2_Test[] states = ss;
            IIII_Result[] results = rs;

            for (int c = start; c < end; c++) {
states[c].actor3();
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
     * Worker for actor4, with thread index 3. It owns the last quarter, which runs to stateCount.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L2_S1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S1__S1__S2__S2_Test test;

        public EvbelixThread_actor4(L1_L2_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
           return evbelix_iteration_actor4();
        }

        @SuppressWarnings("unchecked")
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int stateCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int lastSyncPoint = 0;

                for (int start = 0; start < stateCount; start += strideSize) {
                    int end = start + strideSize;
                    evbelix_stride_actor4(start, end);
                    lastSyncPoint += 1 + 1 + 1 + 1;
                    sync.awaitCheckpoint(lastSyncPoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stateCount, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, stateCount, 3);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 1 + 1 + 1 + 1, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int start, int end) {
            L1_L2_S1__S1__S2__S2_Test[] states = ss;
            IIII_Result[] results = rs;

            for (int c = start; c < end; c++) {
states[c].actor4();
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
     * Final scoring step for one worker: for each index in its quarter, the arbiter fills the
     * result and the counter records it. State and result are left as they are, since no further
     * round follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter,
                                              L1_L2_S1__S1__S2__S2_Test[] ss,
                                              IIII_Result[] rs,
                                              L1_L2_S1__S1__S2__S2_Test test,
                                              int stateCount,
                                              int threadId) {

        // Multiplying before dividing keeps the ranges gap-free. Example with stateCount 10: the
        // bounds are 0, 2, 5, 7, 10, so the quarters are [0,2), [2,5), [5,7) and [7,10). The
        // arithmetic is int, so the bounds stay exact only while four times stateCount fits in an
        // int.
        int loc = threadId * stateCount / (1 + 1 + 1 + 1);
        int loc_next = (threadId + 1) * stateCount / (1 + 1 + 1 + 1);

        // Each index falls in exactly one worker's range, so each result is recorded once per
        // round.
        for (int c = loc; c < loc_next; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }

    }

/**
 * Per-round scoring step for one worker. It scores its quarter like the final step, then zeroes
 * state fields x1 and x2 and result fields r1 to r4 in place, so the same objects can be reused in
 * the next round.
 */
public static void evbelix_consume_reinit(Counter<IIII_Result> counter,
                                           L1_L2_S1__S1__S2__S2_Test[] ss,
                                           IIII_Result[] rs,
                                           L1_L2_S1__S1__S2__S2_Test test,
                                           int stateCount,
                                           int threadId) {

    // Same quarter bounds as the final step, so the index that a worker resets is the same one it
    // would score at the end.
    int loc = threadId * stateCount / (1 + 1 + 1 + 1);
    int loc_next = (threadId + 1) * stateCount / (1 + 1 + 1 + 1);

            for (int c = loc; c < loc_next; c++) {
                IIII_Result r = rs[c];
                L1_L2_S1__S1__S2__S2_Test s = ss[c];
// The arbiter runs before x1 and x2 are zeroed, so it sees the state the four actors left.
s.arbiter(r);
                // Only x1, x2 and r1 to r4 are zeroed here; any other field on the state or result
                // keeps its value into the next round.
                s.x1 = 0;
s.x2 = 0;
                // The record call comes before r1 to r4 are zeroed, so it is made with the values
                // this round produced.
                counter.record(r, 1);
                r.r1 = 0;
r.r2 = 0;
r.r3 = 0;
r.r4 = 0;
            }

        }

}
