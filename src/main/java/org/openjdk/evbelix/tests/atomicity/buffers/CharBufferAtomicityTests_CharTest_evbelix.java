/*
 * Drives a two-actor concurrency test on CharBufferAtomicityTests.CharTest, where actor1 acts on a
 * shared MyState and actor2 acts on the same MyState and writes a J_Result that is tallied in a
 * Counter. sanityCheck first runs both actors once on a single state and then runs a sizing trial
 * through config.adjustStrideCount. internalRun then fills arrays of strideSize*strideCount
 * state/result pairs and starts two worker threads that sweep them stride by stride. The workers
 * share the volatile workerSync field and swap in a new WorkerSync between rounds. They stop after
 * a round run under a stopping sync, and each counts the results from its own half of the arrays.
 */
package org.openjdk.evbelix.tests.atomicity.buffers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.J_Result;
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

public final class CharBufferAtomicityTests_CharTest_evbelix extends Runner<J_Result> {

    /**
     * Both workers read this once per round into a local. Between rounds the worker that wins
     * tryStartUpdate replaces it, and volatile makes that write visible to the other worker's next
     * read.
     */
    volatile WorkerSync workerSync;

    public CharBufferAtomicityTests_CharTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<J_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the shared state. r is held only so purge can drop it, because actor1
     * takes no result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.CharTest t;
        org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState s;
        J_Result r;

        public EvbelixThread_APICheck_actor1(
                CharBufferAtomicityTests.CharTest t,
                CharBufferAtomicityTests.MyState s,
                J_Result r)
        {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor2 once. Of the two actors, only actor2 is given the J_Result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.CharTest t;
        org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState s;
        J_Result r;

        public EvbelixThread_APICheck_actor2(
                CharBufferAtomicityTests.CharTest t,
                CharBufferAtomicityTests.MyState s,
                J_Result r)
        {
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
     * Both actors share one state and one result and run concurrently. Each thread is joined and
     * its throwable rethrown before it is purged, so actor1's failure is reported first if both
     * fail. The single result is recorded once, and only after both threads succeed.
     */
    private void evbelix_sanityCheck_API(Counter<J_Result> cnt) throws Throwable {
        org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState s = new org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState();
        J_Result r = new J_Result();
        org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.CharTest t = new org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.CharTest();
        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(t, s, r);
        actor1Thread.start();
        actor2Thread.start();
        actor1Thread.join();
        if (actor1Thread.throwable() != null) {
            throw actor1Thread.throwable();
        }
        actor1Thread.purge();
        actor2Thread.join();
        if (actor2Thread.throwable() != null) {
            throw actor2Thread.throwable();
        }
        actor2Thread.purge();
        cnt.record(r, 1);
    }
    /**
     * Sizing-trial worker for actor1. It sweeps all size states with one fresh CharTest and
     * returns the difference of AllocProfileSupport.getAllocatedBytes() around the sweep.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(
                CharBufferAtomicityTests.MyState[] ss,
                J_Result[] rs,
                int size)
        {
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

        private void evbelix_check_actor1(
                org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState[] ls,
                J_Result[] lr,
                int size)
        {
            // This CharTest is private to this thread, separate from the ones the other trial
            // worker and the estimator create.
            org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.CharTest t = new org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.CharTest();

            for (int c = 0; c < size; c++) {
                t.actor1(ls[c]);
            }
        }

        /**
         * Drops the array references so they can be collected. size is a primitive and needs no
         * clearing.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Works like the actor1 trial worker, except each call also gets the result at the same index,
     * so actor2 writes into lr[c].
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(
                CharBufferAtomicityTests.MyState[] ss,
                J_Result[] rs,
                int size)
        {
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

        private void evbelix_check_actor2(
                org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState[] ls,
                J_Result[] lr,
                int size)
        {
            org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.CharTest t = new org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.CharTest();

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
     * Measures one sizing trial for config.adjustStrideCount: the allocation and elapsed time of
     * running both actors over size fresh pairs.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<J_Result> cnt;

        public TestResourceEstimator(Counter<J_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState[] ls = new org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState[size];
            J_Result[] lr = new J_Result[size];
            org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.CharTest test = new org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.CharTest();

            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState s = new org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState();
                J_Result r = new J_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            actor1Thread.start();
            actor2Thread.start();
            // actor1 is joined before actor2. An interrupt while waiting skips that thread's byte
            // count and purge, but the trial carries on.
            try {
                
                actor1Thread.join();
                cnts[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException e) {
            }
            try {
                
                actor2Thread.join();
                cnts[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException e) {
            }

            // Results are counted only after the joins above, once actor2 has finished writing
            // them.
            for (int c = 0; c < size; c++) {
                J_Result r = lr[c];
                cnt.record(r, 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            // The whole-trial allocation delta, which spans building the arrays, states and
            // results here, is added on top of the per-thread sweep figures.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<J_Result> cnt) throws Throwable {
        // The estimator holds this same counter, so results from the sizing trials land in the
        // same cnt as the API check.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<J_Result>> internalRun() {
        org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.CharTest test = new org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.CharTest();

        // Both workers walk every index. For example, strideSize 4 and strideCount 3 give len 12,
        // swept as the strides [0,4), [4,8) and [8,12).
        int len = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState[] ls = new org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState[len];
        J_Result[] lr = new J_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState();
            lr[c] = new J_Result();
        }

        // The sync is built for two workers with stopping false, so the first round never ends the
        // run.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        // A failure to bind affinity is ignored, and the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<J_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<J_Result> t : threads) {
            t.start();
        }

        // The main thread sleeps for config.time ms while the workers run. With a time of 0 or
        // less, or on an interrupt, it moves on to set the stop flag at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // honor it
            }
        }

        // Workers see this flag only when a new WorkerSync is built from it between rounds. Each
        // worker therefore finishes its current round and then a round under a stopping sync
        // before returning its Counter.
        control.stopping = true;
        return threads;
    }

    /**
     * Final tally with no reinit. It records each result in this actor's half, [actorIndex*len/2,
     * (actorIndex+1)*len/2). For len 7, actor 0 takes 0 to 2 and actor 1 takes 3 to 6, so the
     * halves cover every index exactly once even when len is odd.
     */
    public static void evbelix_ni_consume_final(
            Counter<J_Result> cnt,
            org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState[] ls,
            J_Result[] lr,
            CharBufferAtomicityTests.CharTest test,
            int len, int actorIndex)
    {

        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;

        for (int c = left; c < right; c++) {
            J_Result r = lr[c];
            org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Between rounds, each worker handles only its own half. It records each result, puts a fresh
     * MyState at that index and zeroes r1. The halves don't overlap, so the two workers never
     * write the same slot.
     */
    public static void evbelix_consume_reinit(
            Counter<J_Result> cnt,
            org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState[] ls,
            J_Result[] lr,
            CharBufferAtomicityTests.CharTest test,
            int len, int actorIndex)
    {

        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;

        for (int c = left; c < right; c++) {
            J_Result r = lr[c];
            org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState s = ls[c];
            ls[c] = new org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState();
            cnt.record(r, 1);
            r.r1 = 0; // clean up for next round
        }
    }

    /**
     * Main worker for actor1. It repeats full sweeps over all pairs until a round runs under a
     * stopping WorkerSync. As an inner class it reads config, control and workerSync of the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<J_Result> {
        org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.CharTest test;
        

        public EvbelixThread_actor1(
                org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState[] ss,
                J_Result[] rs,
                org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.CharTest test)
        {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<J_Result> evbelix_iteration_actor1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<J_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Binds to the first entry of localAffinityMap, while actor2's worker uses the
                // second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The field is read once per round, so the checkpoints, the stop test and the
                // update all use the same WorkerSync even after another worker replaces the field.
                final WorkerSync sync = workerSync;

                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // check grows by 2 per stride, matching the worker count given to WorkerSync.
                    // With strideCount 3, the values passed are 2, 4 and 6.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // Stopping is tested only after every stride is done, so a round is never cut
                // short.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
                    return cnt;
                }

                // This worker reinitialises only its lower half, while the other worker handles
                // the upper half.
                evbelix_consume_reinit(cnt, ss, rs, test, len, 0);

                // The worker whose tryStartUpdate returns true installs the next WorkerSync, which
                // carries the current control.stopping. Both workers then call postUpdate on the
                // old sync before starting the next round.
                if (sync.tryStartUpdate()) {
                    CharBufferAtomicityTests_CharTest_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 on each state in [start, end). The fields are copied into final locals
         * before the loop.
         */
        private void evbelix_stride_actor1(
                final int start,
                final int end)
        {
            final org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.CharTest lt = test;
            final org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState[] ls = ss;
            final J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                final org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState s = ls[c];
                lt.actor1(s);
            }
        }

        /**
         * Clears the arrays and the test so the finished worker holds no references to them.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Runs the same round loop as the actor1 worker, but uses affinity map entry 1 and the upper
     * half of the arrays when counting.
     */
    public class EvbelixThread_actor2 extends CounterThread<J_Result> {
        org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.CharTest test;
        

        public EvbelixThread_actor2(
                org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState[] ss,
                J_Result[] rs,
                org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.CharTest test)
        {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<J_Result> evbelix_iteration_actor2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<J_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Binds to the second entry of localAffinityMap.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync sync = workerSync;

                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
                    return cnt;
                }

                // This worker reinitialises only its upper half, with actorIndex 1.
                evbelix_consume_reinit(cnt, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    CharBufferAtomicityTests_CharTest_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor2 with the state and result at each index in [start, end). Within the run,
         * only this worker writes the results.
         */
        private void evbelix_stride_actor2(
                final int start,
                final int end)
        {
            final org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.CharTest lt = test;
            final org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState[] ls = ss;
            final J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                final org.openjdk.evbelix.tests.atomicity.buffers.CharBufferAtomicityTests.MyState s = ls[c];
                final J_Result r = lr[c];
                final int trap_r = r.evbelix_trap;
                lt.actor2(s, r);
            }
        }

        /**
         * Clears the arrays and the test so the finished worker holds no references to them.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
