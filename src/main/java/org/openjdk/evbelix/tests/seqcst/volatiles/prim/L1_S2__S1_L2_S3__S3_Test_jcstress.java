/*
 * Runs a three-actor concurrency test on arrays of L1_S2__S1_L2_S3__S3_Test states paired with
 * IIIII_Result objects. A sanity check first runs each actor once on a shared state, then lets
 * config.adjustStrideCount size the run through an estimator that measures allocation and time.
 * internalRun starts three CounterThreads that sweep the arrays stride by stride and meet at
 * WorkerSync checkpoints. At the end of each round each thread runs the arbiter on a third of the
 * slots and records the outcome. That third is reset for the next round unless the round's sync
 * says stop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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
 * Each nested worker thread is created and started by this runner, and internalRun hands the three
 * CounterThreads back to the caller without joining them.
 */
public final class L1_S2__S1_L2_S3__S3_Test_jcstress extends Runner<IIIII_Result> {


    /**
     * Volatile because one worker thread replaces it between rounds and the others must see the
     * new instance when they begin the next round.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1_L2_S3__S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the API check first, so an exception from any actor or the arbiter stops the run before
     * any stride count is chosen.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on a single shared state, and purge clears the references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1_L2_S3__S3_Test t;
        L1_S2__S1_L2_S3__S3_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1_L2_S3__S3_Test t, L1_S2__S1_L2_S3__S3_Test s, IIIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1_L2_S3__S3_Test t;
        L1_S2__S1_L2_S3__S3_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1_L2_S3__S3_Test t, L1_S2__S1_L2_S3__S3_Test s, IIIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1_L2_S3__S3_Test t;
        L1_S2__S1_L2_S3__S3_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1_L2_S3__S3_Test t, L1_S2__S1_L2_S3__S3_Test s, IIIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * All three actors share one state and one result, and the arbiter runs only after every
     * thread has been joined, so the recorded result reflects one complete execution.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_S2__S1_L2_S3__S3_Test _jcs_state_obj = new L1_S2__S1_L2_S3__S3_Test();
        IIIII_Result _jcs_result = new IIIII_Result();

        VoidThread t1;
        VoidThread t2;

        t1 = new EvbelixThread_APICheck_actor1(null, _jcs_state_obj, _jcs_result);
        t2 = new EvbelixThread_APICheck_actor2(null, _jcs_state_obj, _jcs_result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, _jcs_state_obj, _jcs_result);

        // All three threads are started before any join so that the actors can run concurrently.
        t1.start();
        t2.start();
        t3.start();

        // Joins run in order t1, t2, t3, and the first throwable found is rethrown, so a failure
        // in t3 surfaces only after t1 and t2 have joined cleanly.
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();

        _jcs_state_obj.arbiter(_jcs_result);
        counter.record(_jcs_result, 1);
    }

    /**
     * Runs actor1 over all size slots and returns the bytes allocated by that sweep, measured as
     * the difference between the counters read before and after it.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1_L2_S3__S3_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1_L2_S3__S3_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;

        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return (b - a);
        }

        private void evbelix_check_actor1(L1_S2__S1_L2_S3__S3_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1_L2_S3__S3_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1_L2_S3__S3_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;

        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return (b - a);
        }

        private void evbelix_check_actor2(L1_S2__S1_L2_S3__S3_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1_L2_S3__S3_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1_L2_S3__S3_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;

        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return (b - a);
        }

        private void evbelix_check_actor3(L1_S2__S1_L2_S3__S3_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Lets the stride count be tuned: for a given size it runs a full round and adds the
     * allocation total to samples[0] and the elapsed nanoseconds to samples[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * samples[0] receives each thread's own allocation delta and then the delta for the whole
         * call, so per-thread allocation is counted twice.
         */
        @Override
        public void runWith(int size, long[] samples) {
            long start_time = System.nanoTime();
            long start_a = AllocProfileSupport.getAllocatedBytes();

            L1_S2__S1_L2_S3__S3_Test[] states = new L1_S2__S1_L2_S3__S3_Test[size];
            IIIII_Result[] results = new IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S2__S1_L2_S3__S3_Test s =  new L1_S2__S1_L2_S3__S3_Test();
                IIIII_Result r = new IIIII_Result();
                states[c] = s;
                results[c] = r;
            }

LongThread t1 = new EvbelixThread_ResourceCheck_actor1(states, results, size);
LongThread t2 = new EvbelixThread_ResourceCheck_actor2(states, results, size);
LongThread t3 = new EvbelixThread_ResourceCheck_actor3(states, results, size);

            t1.start();
t2.start();
t3.start();

            // An interrupted join skips that thread's result and purge, and the method carries on
            // to the next thread.
            try {
                t1.join();
                samples[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t2.join();
                samples[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t3.join();
                samples[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }


            // The arbiter for each slot runs only after all three joins, so it sees the final
            // writes of every actor.
            for (int c = 0; c < size; c++) {
                states[c].arbiter(results[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(results[c], 1);
            }

            long delta_time = System.nanoTime() - start_time;
            long delta_a = AllocProfileSupport.getAllocatedBytes() - start_a;

            samples[0] += delta_a;
            samples[1] += delta_time;
        }
    }

    /**
     * Wraps the counter in an estimator and hands it to config.adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns as soon as the timed window ends, and the workers finish their current round on
     * their own.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {

        // size is an exact multiple of strideSize, so each stride loop ends exactly at size. For
        // example, strideSize 4 and strideCount 3 give 12 slots in three strides.
        int size = config.strideSize * config.strideCount;
        L1_S2__S1_L2_S3__S3_Test[] states = new L1_S2__S1_L2_S3__S3_Test[size];
        IIIII_Result[] results = new IIIII_Result[size];
        for (int c = 0; c < size; c++) {
            L1_S2__S1_L2_S3__S3_Test s =  new L1_S2__S1_L2_S3__S3_Test();
            IIIII_Result r = new IIIII_Result();
            states[c] = s;
            results[c] = r;
        }

        // This first sync is built with stopping false, so at least one full round runs before any
        // thread can exit.
        this.workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;

        // A failure to bind is swallowed, and the test then runs without affinity.
        if(config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Something went wrong during the setup.
            }
        }
        ArrayList<CounterThread<IIIII_Result>> challengeThreads = new ArrayList<>(3);

// base is passed as null and is not read by the worker loops.
challengeThreads.add(new EvbelixThread_actor1(states, results, null));
challengeThreads.add(new EvbelixThread_actor2(states, results, null));
challengeThreads.add(new EvbelixThread_actor3(states, results, null));

        for (CounterThread<IIIII_Result> c : challengeThreads) {
            c.start();
        }

        // Let workers blast
        if (config.time > 0) {
            // Workers run rounds for config.time milliseconds. If the time is zero or less,
            // stopping is set at once.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers do not read this flag directly. It is copied into the next WorkerSync, so the
        // threads exit at the end of the round that follows the next sync replacement.
        control.stopping = true;

        return challengeThreads;
    }

    /**
     * Final consumption: runs the arbiter and records each slot in this thread's third without
     * resetting it, since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_S2__S1_L2_S3__S3_Test[] states,
                                          IIIII_Result[] results, L1_S2__S1_L2_S3__S3_Test base, int size, int tenantId) {
        // Multiplying before dividing gives the remainder to the last slice. With size 10 the
        // slices are 0..3, 3..6 and 6..10, so every index is covered exactly once.
        int from = (tenantId    ) * size / 3;
        int to   = (tenantId + 1) * size / 3;
        for (int c = from; c < to; c++) {
            IIIII_Result result = results[c];
            L1_S2__S1_L2_S3__S3_Test localState = states[c];
            localState.arbiter(result);
            counter.record(result, 1);
        }
    }

    /**
     * Same partition as the final consumption, but after recording, each slot's state and result
     * are zeroed so the next round starts from zero values.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_S2__S1_L2_S3__S3_Test[] states,
                                          IIIII_Result[] results, L1_S2__S1_L2_S3__S3_Test base, int size, int tenantId) {
        int from = (tenantId    ) * size / 3;
        int to   = (tenantId + 1) * size / 3;
        for (int c = from; c < to; c++) {
            IIIII_Result result = results[c];
            L1_S2__S1_L2_S3__S3_Test localState = states[c];
            localState.arbiter(result);
            // The reset comes after the arbiter, so the arbiter sees this round's values.
            localState.x1 = 0;
            localState.x2 = 0;
            localState.x3 = 0;
            counter.record(result, 1);

            // Results are cleared only after counter.record, so the recorded outcome is this
            // round's.
            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
            result.r4 = 0;
            result.r5 = 0;
        }
    }

/**
 * Inner (non-static) class so it can read the enclosing runner's workerSync, config and control.
 */
public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {

    L1_S2__S1_L2_S3__S3_Test[] ss;
    IIIII_Result[] rs;

    L1_S2__S1_L2_S3__S3_Test base;
    public EvbelixThread_actor1(L1_S2__S1_L2_S3__S3_Test[] ss, IIIII_Result[] rs, L1_S2__S1_L2_S3__S3_Test base) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.base = base;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
        return evbelix_iteration_actor1();
    }

    /**
     * Loops over rounds. Each round sweeps all strides, consumes this thread's third (tenant 0)
     * and either exits or moves to a new sync.
     */
    private Counter<IIIII_Result> evbelix_iteration_actor1() {
        int size = config.strideSize * config.strideCount;
        int stride = config.strideSize;

        Counter<IIIII_Result> counter = new Counter<>();

        // Each actor binds to its own entry in localAffinityMap: index 0 here, 1 for actor2 and 2
        // for actor3.
        if (config.localAffinity) {
             AffinitySupport.bind(config.localAffinityMap[0]);
        }

        main_loop:
        while (true) {
            // Read once into a local variable so that the whole round uses one sync, even if
            // another thread replaces workerSync during it.
            WorkerSync sync = workerSync;
            int v = 0;

            for (int c = 0; c < size; c += stride) {
                evbelix_stride_actor1(c, c + stride);

                // The checkpoint value grows by 3 per stride (3, 6, 9 and so on), matching the
                // party count of 3 given to WorkerSync.
                v += 3;
                sync.awaitCheckpoint(v);
            }

            // The stop decision comes from the sync captured for this round, so all three threads
            // decide the same way.
            boolean isStopping = sync.stopping;

            if (isStopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, size,0);
                break main_loop;
            }

            evbelix_consume_reinit(counter, ss, rs, null, size,0);
            // When tryStartUpdate returns true, this thread installs a new sync that carries the
            // current control.stopping value. postUpdate is then called on the old sync in every
            // case.
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        return counter;
    }

    /**
     * Runs actor1 on slots from inclusive to to exclusive, pairing each state with the result at
     * the same index.
     */
    private void evbelix_stride_actor1(int from, int to) {
        final L1_S2__S1_L2_S3__S3_Test[] pStates = this.ss;
        final IIIII_Result[] pResults = this.rs;

        for (int c = from; c < to; c++) {
            L1_S2__S1_L2_S3__S3_Test s = pStates[c];
            IIIII_Result r = pResults[c];
            int lock = r.evbelix_trap;
            s.actor1(r);
        }

    }

    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
        this.base = null;
    }
}

/**
 * Same round loop as actor1 but calls actor2 and consumes the middle third (tenant 1).
 */
public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {

    L1_S2__S1_L2_S3__S3_Test[] ss;
    IIIII_Result[] rs;

    L1_S2__S1_L2_S3__S3_Test base;
    public EvbelixThread_actor2(L1_S2__S1_L2_S3__S3_Test[] ss, IIIII_Result[] rs, L1_S2__S1_L2_S3__S3_Test base) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.base = base;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    private Counter<IIIII_Result> evbelix_iteration_actor2() {
        int size = config.strideSize * config.strideCount;
        int stride = config.strideSize;

        Counter<IIIII_Result> counter = new Counter<>();

        if (config.localAffinity) {
             AffinitySupport.bind(config.localAffinityMap[1]);
        }

        main_loop:
        while (true) {
            WorkerSync sync = workerSync;
            int v = 0;

            for (int c = 0; c < size; c += stride) {
                evbelix_stride_actor2(c, c + stride);

                v += 3;
                sync.awaitCheckpoint(v);
            }

            boolean isStopping = sync.stopping;

            if (isStopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, size,1);
                break main_loop;
            }

            evbelix_consume_reinit(counter, ss, rs, null, size,1);
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        return counter;
    }

    private void evbelix_stride_actor2(int from, int to) {
        final L1_S2__S1_L2_S3__S3_Test[] pStates = this.ss;
        final IIIII_Result[] pResults = this.rs;

        for (int c = from; c < to; c++) {
            L1_S2__S1_L2_S3__S3_Test s = pStates[c];
            IIIII_Result r = pResults[c];
            int lock = r.evbelix_trap;
            s.actor2(r);
        }

    }

    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
        this.base = null;
    }
}

/**
 * Same round loop but calls actor3, which takes no result, and consumes the last third (tenant 2).
 */
public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {

    L1_S2__S1_L2_S3__S3_Test[] ss;
    IIIII_Result[] rs;

    L1_S2__S1_L2_S3__S3_Test base;
    public EvbelixThread_actor3(L1_S2__S1_L2_S3__S3_Test[] ss, IIIII_Result[] rs, L1_S2__S1_L2_S3__S3_Test base) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.base = base;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
        return evbelix_iteration_actor3();
    }

    private Counter<IIIII_Result> evbelix_iteration_actor3() {
        int size = config.strideSize * config.strideCount;
        int stride = config.strideSize;

        Counter<IIIII_Result> counter = new Counter<>();

        if (config.localAffinity) {
             AffinitySupport.bind(config.localAffinityMap[2]);
        }

        main_loop:
        while (true) {
            WorkerSync sync = workerSync;
            int v = 0;

            for (int c = 0; c < size; c += stride) {
                evbelix_stride_actor3(c, c + stride);

                v += 3;
                sync.awaitCheckpoint(v);
            }

            boolean isStopping = sync.stopping;

            if (isStopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, size,2);
                break main_loop;
            }

            evbelix_consume_reinit(counter, ss, rs, null, size,2);
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        return counter;
    }

    private void evbelix_stride_actor3(int from, int to) {
        final L1_S2__S1_L2_S3__S3_Test[] pStates = this.ss;
        final IIIII_Result[] pResults = this.rs;

        // Only the state is touched here because actor3 takes no result argument.
        for (int c = from; c < to; c++) {
            L1_S2__S1_L2_S3__S3_Test s = pStates[c];
            s.actor3();
        }

    }

    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
        this.base = null;
    }
}

}
