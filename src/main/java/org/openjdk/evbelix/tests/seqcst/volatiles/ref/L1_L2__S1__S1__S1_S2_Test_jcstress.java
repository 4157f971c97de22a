/*
 * Runs a four-actor concurrency test over arrays of L1_L2__S1__S1__S1_S2_Test states and
 * LLLL_Result records, first checking it and sizing it, then running it for a set time.
 * sanityCheck runs each actor once on a single state, then hands a TestResourceEstimator to the
 * config, which adjusts the stride count from measured allocation and time. internalRun allocates
 * strideSize*strideCount state/result pairs and starts four CounterThreads; each one calls one
 * actor method on every index, stride by stride. It then sleeps for config.time and raises
 * control.stopping. Between rounds each thread judges and resets its own quarter of the arrays,
 * and one thread replaces the WorkerSync held in the shared volatile field.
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
 * Actor 1 is the only actor that writes into the result record; actors 2 to 4 act on the state
 * alone, and arbiter completes the result afterwards.
 */
public final class L1_L2__S1__S1__S1_S2_Test_jcstress extends Runner<LLLL_Result> {

    public L1_L2__S1__S1__S1_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Shared by all four worker threads and read once at the start of each round. Between rounds
     * one thread replaces it, so every thread in a round works against the same sync object.
     */
    volatile WorkerSync workerSync;

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an exception from an actor or arbiter
        // surfaces before any sizing work starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Each API-check thread runs its actor once on the single shared state. The t field is only
     * stored and then cleared.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1__S1__S1_S2_Test t;
        L1_L2__S1__S1__S1_S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S1__S1_S2_Test t, L1_L2__S1__S1__S1_S2_Test s, LLLL_Result r) {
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
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1__S1__S1_S2_Test t;
        L1_L2__S1__S1__S1_S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S1__S1_S2_Test t, L1_L2__S1__S1__S1_S2_Test s, LLLL_Result r) {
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
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1__S1__S1_S2_Test t;
        L1_L2__S1__S1__S1_S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S1__S1_S2_Test t, L1_L2__S1__S1__S1_S2_Test s, LLLL_Result r) {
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
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1__S1__S1_S2_Test t;
        L1_L2__S1__S1__S1_S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S1__S1_S2_Test t, L1_L2__S1__S1__S1_S2_Test s, LLLL_Result r) {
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
     * Runs each actor method exactly once, concurrently, on one fresh state and result. It then
     * calls arbiter and records a single outcome, so a broken actor fails fast.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_L2__S1__S1__S1_S2_Test test = new L1_L2__S1__S1__S1_S2_Test();
        LLLL_Result res = new LLLL_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, test, res);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, test, res);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, test, res);
        VoidThread a4 = new EvbelixThread_APICheck_actor4(null, test, res);
        // All four start before any join, so the actors can overlap just as they do in the real
        // run.
        a1.start();
        a2.start();
        a3.start();
        a4.start();
        a1.join();
        // Joins go in actor order. If a thread reports a throwable it is rethrown at once, and the
        // later threads are not joined or purged.
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();
        a3.join();
        if (a3.throwable() != null) throw a3.throwable();
        a3.purge();
        a4.join();
        if (a4.throwable() != null) throw a4.throwable();
        a4.purge();
        // arbiter runs only after all four joins, so it sees every actor's writes.
        test.arbiter(res);
        counter.record(res, 1);
    }
    /**
     * Each resource-check thread runs its actor over the whole array and returns the bytes it
     * allocated. Allocation is measured around the loop only, not around thread startup.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1__S1__S1_S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1__S1_S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The difference between the counter readings before and after the loop becomes this
            // thread's result, which runWith adds to objects[0].
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocs;
        }

        private void evbelix_check_actor1(L1_L2__S1__S1__S1_S2_Test[] ss, LLLL_Result[] rs, int size) {
            // Covers every index from 0 to size-1 in a single pass, with no strides or
            // checkpoints, unlike the worker threads.
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1__S1__S1_S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1__S1_S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocs;
        }

        private void evbelix_check_actor2(L1_L2__S1__S1__S1_S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1__S1__S1_S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1__S1_S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocs;
        }

        private void evbelix_check_actor3(L1_L2__S1__S1__S1_S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S1__S1__S1_S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1__S1_S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocs;
        }

        private void evbelix_check_actor4(L1_L2__S1__S1__S1_S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Lets the config probe the cost of a given array size. objects[0] accumulates allocated bytes
     * and objects[1] accumulates elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] objects) {
            // The timer and the allocation counter start before the arrays are built, so the setup
            // cost is included in both totals.
            long startNanos = System.nanoTime();
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            L1_L2__S1__S1__S1_S2_Test[] ss = new L1_L2__S1__S1__S1_S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            for (int i = 0; i < size; i++) {
                L1_L2__S1__S1__S1_S2_Test s = new L1_L2__S1__S1__S1_S2_Test();
                LLLL_Result r = new LLLL_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            try {
                actor1.join();
                // Each actor's own allocation is added here. If a join is interrupted, that
                // actor's result and purge are skipped, and the next actor is still joined.
                objects[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor2.join();
                objects[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor3.join();
                objects[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor4.join();
                objects[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
            }
            // Every index is judged only after all four threads are joined, and all arbiter calls
            // finish before any outcome is recorded.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long endNanos = System.nanoTime();
            long endAllocs = AllocProfileSupport.getAllocatedBytes();
            // The overall allocation delta is added on top of the per-actor amounts already in
            // objects[0], so actor allocation is counted in both.
            objects[0] += endAllocs - startAllocs;
            objects[1] += endNanos - startNanos;
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        // The config calls back into runWith with sizes of its choosing and updates strideCount
        // from what it measures; internalRun later reads that value.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Size is always a whole number of strides. For example, strideSize 256 and strideCount 4
        // give 1024 pairs, run as four strides of 256.
        int size = config.strideSize * config.strideCount;
        L1_L2__S1__S1__S1_S2_Test[] ss = new L1_L2__S1__S1__S1_S2_Test[size];
        LLLL_Result[] rs = new LLLL_Result[size];
        for (int i = 0; i < size; i++) {
            L1_L2__S1__S1__S1_S2_Test s = new L1_L2__S1__S1__S1_S2_Test();
            LLLL_Result r = new LLLL_Result();
            ss[i] = s;
            rs[i] = r;
        }
        // The sync starts with stopping false and is sized for four workers, matching the four
        // actors created below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // control.stopping is cleared before any worker starts, so the first replacement sync does
        // not inherit a stop request from an earlier run.
        control.stopping = false;
        // A failed bind attempt is ignored and the run continues without it.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                
            }
        }
        ArrayList<CounterThread<LLLL_Result>> list = new ArrayList<CounterThread<LLLL_Result>>(4);
        EvbelixThread_actor1 t1 = new EvbelixThread_actor1(ss, rs, null);
        list.add(t1);
        EvbelixThread_actor2 t2 = new EvbelixThread_actor2(ss, rs, null);
        list.add(t2);
        EvbelixThread_actor3 t3 = new EvbelixThread_actor3(ss, rs, null);
        list.add(t3);
        EvbelixThread_actor4 t4 = new EvbelixThread_actor4(ss, rs, null);
        list.add(t4);
        for (CounterThread<LLLL_Result> t : list) {
            t.start();
        }
        // If time is zero or less, stopping is raised right after the threads start. An
        // interrupted sleep also ends the wait early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                
            }
        }
        // Workers do not read this flag directly. It reaches them only through the next WorkerSync
        // a worker builds between rounds, so they finish the current round first.
        control.stopping = true;
        // The threads are returned without being joined here.
        return list;
    }

    
    /**
     * Judges and records this worker's quarter of the arrays without clearing anything; it is used
     * once, after the last round. Bounds are size*me/4 up to size*(me+1)/4. For size 10 this gives
     * 0-2, 2-5, 5-7 and 7-10, so the four quarters cover every index once.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter,
            L1_L2__S1__S1__S1_S2_Test[] ss,
            LLLL_Result[] rs,
            L1_L2__S1__S1__S1_S2_Test currentTest,
            int size,
            int me) {
        int from = size * me / 4;
        int to = size * (me + 1) / 4;
        for (int i = from; i < to; i++) {
            LLLL_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Uses the same quarter split as evbelix_ni_consume_final, so each index is judged by exactly
     * one thread per round.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter,
            L1_L2__S1__S1__S1_S2_Test[] ss,
            LLLL_Result[] rs,
            L1_L2__S1__S1__S1_S2_Test currentTest,
            int size,
            int me) {
        int from = size * me / 4;
        int to = size * (me + 1) / 4;
        for (int i = from; i < to; i++) {
            LLLL_Result r = rs[i];
            L1_L2__S1__S1__S1_S2_Test s = ss[i];
            // arbiter must see the actors' values before the fields are cleared, and the record is
            // taken before the result fields are nulled.
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            // Clearing the state and result fields resets each pair to nulls, so the next round's
            // outcome never carries values from this one.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }
    /**
     * Worker for actor 1 and quarter 0. It is an inner class because it reads config, control and
     * workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S1__S1_S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S1__S1_S2_Test test;

        public EvbelixThread_actor1(L1_L2__S1__S1__S1_S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1__S1_S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            // The same size formula as internalRun, so the loop covers exactly the arrays
            // allocated there.
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            int checkpoint;
            // Thread 0 binds to the first entry of localAffinityMap; the other workers use entries
            // 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // The volatile field is read once per round. A replacement made mid-round by
                // another thread is not seen until the next round.
                WorkerSync sync = workerSync;
                checkpoint = 0;
                // After each stride the checkpoint grows by 4, one per worker. With four strides
                // the values passed are 4, 8, 12 and 16.
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // The stop check happens only after a full pass over the arrays, so the last
                // round's results are complete when they are consumed.
                if (sync.stopping) {
                    break;
                }
                // This round's results are judged and cleared before postUpdate, so this quarter
                // is already reset when the next round starts.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only the thread whose tryStartUpdate succeeds replaces the shared sync. The new
                // sync takes the current control.stopping, which is how a stop request reaches the
                // workers.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // After the stopping round, this thread scores its quarter once more without
            // resetting. The counter holds every round this thread judged.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
            return counter;
        }

        /**
         * Runs actor1 on indices from up to to, exclusive. The only caller passes whole strides
         * within the array bounds.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__S1__S1__S1_S2_Test[] states = ss;
            LLLL_Result[] results = rs;
            for (int i = from; i < to; i++) {
                L1_L2__S1__S1__S1_S2_Test s = states[i];
                LLLL_Result r = results[i];
                int words = r.evbelix_trap;
                // Actor 1 is passed its result record; the other actors' stride loops pass
                // nothing.
                s.actor1(r);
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
     * Worker for actor 2 and quarter 1. Its loop matches actor 1 step for step, differing only in
     * the affinity slot, the quarter index and the actor called.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S1__S1_S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S1__S1_S2_Test test;

        public EvbelixThread_actor2(L1_L2__S1__S1__S1_S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1__S1_S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            int checkpoint;
            if (config.localAffinity) {
                // Affinity slot 1 matches this worker's quarter index 1 in the consume calls
                // below.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__S1__S1__S1_S2_Test[] states = ss;
            LLLL_Result[] results = rs;
            for (int i = from; i < to; i++) {
                L1_L2__S1__S1__S1_S2_Test s = states[i];
                // actor2 takes no result; its effect is seen only through the state, when arbiter
                // runs later.
                s.actor2();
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
     * Worker for actor 3 and quarter 2, with the same round, checkpoint and sync-replacement
     * protocol as the other three.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S1__S1_S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S1__S1_S2_Test test;

        public EvbelixThread_actor3(L1_L2__S1__S1__S1_S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1__S1_S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            int checkpoint;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // The final consume covers quarter 2 only. Together with the other workers' final
            // calls, it covers the whole array.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__S1__S1__S1_S2_Test[] states = ss;
            LLLL_Result[] results = rs;
            for (int i = from; i < to; i++) {
                L1_L2__S1__S1__S1_S2_Test s = states[i];
                s.actor3();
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
     * Worker for actor 4 and quarter 3. It uses the last affinity slot and the last quarter, which
     * ends exactly at size.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S1__S1_S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S1__S1_S2_Test test;

        public EvbelixThread_actor4(L1_L2__S1__S1__S1_S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1__S1_S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            int checkpoint;
            if (config.localAffinity) {
                // localAffinityMap must hold at least four entries when localAffinity is set,
                // because this worker reads index 3.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
            return counter;
        }

        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__S1__S1__S1_S2_Test[] states = ss;
            LLLL_Result[] results = rs;
            for (int i = from; i < to; i++) {
                L1_L2__S1__S1__S1_S2_Test s = states[i];
                // actor4 works on the state alone, like actors 2 and 3.
                s.actor4();
            }
        }

        @Override
        public void purge() {
            // Dropping the array references after the run lets the states and results be freed
            // even while the thread object is still referenced.
            ss = null;
            rs = null;
            test = null;
        }
    }
}
