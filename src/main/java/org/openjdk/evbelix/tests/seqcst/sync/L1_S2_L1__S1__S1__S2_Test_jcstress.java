/*
 * Runs a four-actor concurrency test over L1_S2_L1__S1__S1__S2_Test states and tallies the
 * IIII_Result outcomes in a Counter. sanityCheck first runs every actor once on a single shared
 * state. It then runs all four actors over a batch of fresh states while measuring bytes and
 * nanoseconds for config.adjustStrideCount. internalRun allocates strideSize * strideCount states,
 * starts one CounterThread per actor, sleeps for config.time milliseconds and raises
 * control.stopping. The workers share the volatile workerSync: each stride ends with an
 * awaitCheckpoint call, and after each full round every worker judges and resets its quarter of
 * the states before a new WorkerSync is installed.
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
 * Test for org.openjdk.evbelix.tests.seqcst.sync.L1_S2_L1__S1__S1__S2_Test
 */

public final class L1_S2_L1__S1__S1__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared round coordinator, replaced by whichever worker wins tryStartUpdate at the end of a
     * round. It is volatile so the other workers see the new instance when they reread it at the
     * top of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_S2_L1__S1__S1__S2_Test_jcstress(ForkedTestConfig forkedConfig) {
        super(forkedConfig);
    }

    /**
     * Runs the single-instance API check before the batched resource check. Both record into the
     * same counter, and a Throwable from either propagates to the caller.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once against the shared state s, passing the shared result r; only
     * evbelix_sanityCheck_API constructs it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_L1__S1__S1__S2_Test t;
        L1_S2_L1__S1__S1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_S2_L1__S1__S1__S2_Test t, L1_S2_L1__S1__S1__S2_Test s, IIII_Result r) {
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
     * Same shape as the actor1 wrapper, but actor2 takes no result argument, so r is held only to
     * be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_L1__S1__S1__S2_Test t;
        L1_S2_L1__S1__S1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_S2_L1__S1__S1__S2_Test t, L1_S2_L1__S1__S1__S2_Test s, IIII_Result r) {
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
     * Same shape as the actor2 wrapper, calling actor3 on the shared state.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_L1__S1__S1__S2_Test t;
        L1_S2_L1__S1__S1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_S2_L1__S1__S1__S2_Test t, L1_S2_L1__S1__S1__S2_Test s, IIII_Result r) {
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
     * Same shape as the actor2 wrapper, calling actor4 on the shared state.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2_L1__S1__S1__S2_Test t;
        L1_S2_L1__S1__S1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_S2_L1__S1__S1__S2_Test t, L1_S2_L1__S1__S1__S2_Test s, IIII_Result r) {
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

    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S2_L1__S1__S1__S2_Test t = new L1_S2_L1__S1__S1__S2_Test();
        IIII_Result r = new IIII_Result();
        // The first constructor argument is null; internalRun reads only s, and r is read only by
        // actor1.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, t, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins in actor order and rethrows the first failure found in that order, so an exception
        // from t1 is thrown before t2 is even joined.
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
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        // arbiter runs only after all four joins, so it sees every actor's effects on t and r.
        t.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size entries of the shared arrays and returns the allocation
     * delta measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_L1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            // The measured span is just the loop call, not the thread's construction or start.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }
        private void evbelix_check_actor1(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            // Index i pairs state ss[i] with result rs[i]; size must not exceed either array
            // length.
            for (int i = 0; i < size; i++) {
                L1_S2_L1__S1__S1__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                s.actor1(r);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Like the actor1 variant, but calls actor2 with no result; rs is stored and purged but not
     * read.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_L1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }
        private void evbelix_check_actor2(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2_L1__S1__S1__S2_Test s = ss[i];
                s.actor2();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Like the actor2 variant, calling actor3 on each of the first size states.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_L1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }
        private void evbelix_check_actor3(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2_L1__S1__S1__S2_Test s = ss[i];
                s.actor3();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Like the actor2 variant, calling actor4 on each of the first size states.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2_L1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }
        private void evbelix_check_actor4(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2_L1__S1__S1__S2_Test s = ss[i];
                s.actor4();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Builds a trial batch of spawn states, runs all four actors over it and reports its costs
     * through the caller's result array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;
        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int spawn, long[] result) {
            // result[0] accumulates allocated bytes and result[1] elapsed nanoseconds; both use
            // +=, so values already in the array are added to, not replaced.
            long timeBefore = System.nanoTime();
            long before = AllocProfileSupport.getAllocatedBytes();
            L1_S2_L1__S1__S1__S2_Test[] ss = new L1_S2_L1__S1__S1__S2_Test[spawn];
            IIII_Result[] rs = new IIII_Result[spawn];
            // Every index gets its own fresh state and result, so the actors share a state only at
            // the same index.
            for (int c = 0; c < spawn; c++) {
                L1_S2_L1__S1__S1__S2_Test s = new L1_S2_L1__S1__S1__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, spawn);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, spawn);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, spawn);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, spawn);
            // All four start before any join, so the actors working on one index may overlap.
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join skips that thread's byte count and purge, but the code still
            // goes on to join the remaining threads.
            try {
                t1.join();
                result[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
                // Ignored, continue with the next thread
            }
            try {
                t2.join();
                result[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
                // Ignored, continue with the next thread
            }
            try {
                t3.join();
                result[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {
                // Ignored, continue with the next thread
            }
            try {
                t4.join();
                result[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {
                // Ignored, continue with the next thread
            }
            // Judging starts only after all joins, and recording runs in a separate pass after
            // every arbiter call.
            for (int c = 0; c < spawn; c++) {
                L1_S2_L1__S1__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.arbiter(r);
            }
            for (int c = 0; c < spawn; c++) {
                IIII_Result r = rs[c];
                counter.record(r, 1);
            }
            long timeAfter = System.nanoTime();
            long after = AllocProfileSupport.getAllocatedBytes();
            // Adds this thread's allocation over the whole trial to the per-actor deltas added
            // above. For spawn = 0 the arrays are empty and every loop does nothing.
            result[0] += (after - before);
            result[1] += (timeAfter - timeBefore);
        }
    }
                
    /**
     * Hands the estimator to config.adjustStrideCount; each runWith call records its outcomes into
     * counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // All four workers walk the same size slots in strides of strideSize; e.g. strideSize 2
        // and strideCount 3 give 6 slots, visited as [0,2), [2,4), [4,6).
        int size = config.strideSize * config.strideCount;
        L1_S2_L1__S1__S1__S2_Test[] ss = new L1_S2_L1__S1__S1__S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_S2_L1__S1__S1__S2_Test();
            rs[c] = new IIII_Result();
        }

        // The first coordinator starts with stopping false, so every worker completes at least one
        // full round and one reinit before it can stop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start; each later WorkerSync copies this flag when it is built.
        control.stopping = false;

        // Binding failures are swallowed, so a failed bind does not abort the run.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(4);
        // Each worker gets the same ss and rs arrays and a null sample; its thread id is fixed per
        // class, actor1 = 0 through actor4 = 3.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : threads) {
            t.start();
        }

        // With config.time of zero or less there is no wait, and stopping is raised at once. The
        // first round still ends with stopping false, the next WorkerSync is built with stopping
        // true, and the workers quit after that second round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignored, stop the run early
            }
        }

        // The threads are returned still running; each exits only at the end of a round whose
        // WorkerSync was built after this flag read true.
        control.stopping = true;
        return threads;
    }


    /**
     * Final pass: judges and records this thread's quarter of the slots without resetting them,
     * since no further round uses them.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S1__S2_Test sample, int size, int threadId) {
        // We are about to finish. The current iteration data is in active results/states
        int start = threadId * size / 4;
        // Splitting by threadId * size / 4 covers every slot exactly once even when size is not a
        // multiple of 4; e.g. size 10 gives [0,2), [2,5), [5,7), [7,10) for ids 0 to 3.
        int end   = (threadId + 1) * size / 4;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Between rounds: judges and records this thread's quarter of the slots, then zeroes the state
     * and result fields so the next round starts from zero.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S1__S2_Test sample, int size, int threadId) {
        int start = threadId * size / 4;
        int end   = (threadId + 1) * size / 4;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            // The state reset comes after arbiter has read the state, so the verdict reflects this
            // round.
            ss[c].x1 = 0;
            ss[c].x2 = 0;
            counter.record(r, 1);
            // The result fields are cleared only after record has been called on r, so the
            // recorded outcome holds this round's values.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }


    /**
     * Worker for actor1 with thread id 0; it is an inner class so it can read config, control and
     * the shared workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2_L1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L1__S1__S1__S2_Test sample;

        public EvbelixThread_actor1(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S1__S2_Test sample) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }


        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int size   = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<IIII_Result>();

            // Pins this worker to entry 0 of localAffinityMap when local affinity is on.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round so every checkpoint and the stop test in this round use the
                // same coordinator, even if another worker installs a new one.
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                // After each stride the target given to awaitCheckpoint rises by 4, one per
                // worker, so with strideCount 3 the targets are 4, 8 and 12.
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor1(base, base + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The stop decision comes from this round's coordinator, not from a direct read of
                // control.stopping.
                if (sync.stopping) {
                    L1_S2_L1__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sample, size, 0);
                    return counter;
                }

                // Each worker judges and resets only its own quarter, so the four calls together
                // cover all slots.
                L1_S2_L1__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sample, size, 0);

                // When tryStartUpdate returns true, this worker builds the next coordinator and
                // copies the current control.stopping into it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Every worker calls postUpdate on the old coordinator, whether or not it
                // installed the new one.
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on slots [start, end), giving each state the result at the same index.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S2_L1__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2_L1__S1__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int lastId = r.evbelix_trap;
                s.actor1(r);
            }
        }
        @Override
        public void purge() {
// Drops the array references so the finished thread no longer keeps the states and results
// reachable.
ss = null; rs = null; sample = null; 
        }
    }
    /**
     * Worker for actor2 with thread id 1. It uses the same round and checkpoint logic as the
     * actor1 worker, but its strides call actor2 without a result.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2_L1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L1__S1__S1__S2_Test sample;

        public EvbelixThread_actor2(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S1__S2_Test sample) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }


        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int size   = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<IIII_Result>();

            // Pins this worker to entry 1 of localAffinityMap.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor2(base, base + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Thread id 1 selects the second quarter of the slots for the final judging.
                    L1_S2_L1__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sample, size, 1);
                    return counter;
                }

                L1_S2_L1__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sample, size, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Calls actor2 on each state in [start, end); rs is copied locally but not read.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S2_L1__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2_L1__S1__S1__S2_Test s = ss[c];
                s.actor2();
            }
        }
        @Override
        public void purge() {
ss = null; rs = null; sample = null; 
        }
    }
    /**
     * Worker for actor3 with thread id 2, using the same round logic as the other workers.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2_L1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L1__S1__S1__S2_Test sample;

        public EvbelixThread_actor3(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S1__S2_Test sample) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }


        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int size   = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<IIII_Result>();

            // Pins this worker to entry 2 of localAffinityMap.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor3(base, base + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    L1_S2_L1__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sample, size, 2);
                    return counter;
                }

                // Thread id 2 selects the third quarter of the slots for judging and reset.
                L1_S2_L1__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sample, size, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on each state in [start, end); no result is passed.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S2_L1__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2_L1__S1__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }
        @Override
        public void purge() {
ss = null; rs = null; sample = null; 
        }
    }
    /**
     * Worker for actor4 with thread id 3, the last of the four counted by WorkerSync.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2_L1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L1__S1__S1__S2_Test sample;

        public EvbelixThread_actor4(L1_S2_L1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L1__S1__S1__S2_Test sample) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }


        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int size   = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<IIII_Result>();

            // Pins this worker to entry 3 of localAffinityMap, so the map needs at least four
            // entries when local affinity is on.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor4(base, base + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    L1_S2_L1__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sample, size, 3);
                    return counter;
                }

                // Thread id 3 takes the final quarter, which ends at size itself.
                L1_S2_L1__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sample, size, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each state in [start, end); no result is passed.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S2_L1__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2_L1__S1__S1__S2_Test s = ss[c];
                s.actor4();
            }
        }
        @Override
        public void purge() {
// Drops the array references once this worker has returned its counter.
ss = null; rs = null; sample = null; 
        }
    }
}
