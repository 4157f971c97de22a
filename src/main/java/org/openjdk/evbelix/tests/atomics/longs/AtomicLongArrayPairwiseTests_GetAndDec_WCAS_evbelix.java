/*
 * Runs a two-thread concurrency test. Each thread calls one actor method, actor1 or actor2, of a
 * GetAndDec_WCAS object against shared S state objects, and the outcomes written into JJ_Result
 * slots are tallied in Counter instances. sanityCheck first runs one pair of actors once. It then
 * hands a TestResourceEstimator to the config to measure allocation and time for trial sizes.
 * internalRun builds strideSize*strideCount state/result pairs, starts two CounterThreads, sleeps
 * for config.time milliseconds and raises control.stopping. Each thread walks all strides with
 * WorkerSync checkpoints between them, and between rounds it records and resets its half of the
 * slots.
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

public final class AtomicLongArrayPairwiseTests_GetAndDec_WCAS_evbelix extends Runner<JJ_Result> {

    /**
     * Shared by both worker threads and replaced between rounds. It is volatile so each thread
     * reads the newest instance at the top of a round, and each round copies it into a local so
     * the whole round works with one instance.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_GetAndDec_WCAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        // The API check runs before the resource check, and a throwable from either propagates out
        // of sanityCheck.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Calls actor1 once on the single S and JJ_Result built in evbelix_sanityCheck_API. purge
     * drops the references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndDec_WCAS t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.GetAndDec_WCAS t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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

    /**
     * Counterpart of the actor1 API thread, calling actor2 on the same t, s and r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndDec_WCAS t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.GetAndDec_WCAS t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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

    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();

        AtomicLongArrayPairwiseTests.GetAndDec_WCAS t = new AtomicLongArrayPairwiseTests.GetAndDec_WCAS();

        // Both threads get the same t, s and r, so the two actor methods act on one shared state
        // and one result.
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);

        a0.start();
        a1.start();
        // Each throwable is rethrown right after its own join, so an actor1 failure surfaces
        // before a1 is joined or purged.
        a0.join();
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();

        // Records the single combined outcome with weight 1.
        cnt.record(r, 1);
    }

    /**
     * Runs actor1 over every slot in sequence and returns the change in
     * AllocProfileSupport.getAllocatedBytes() measured around that loop.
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
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }

        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // A fresh test object is created here, so the two resource threads call different
            // GetAndDec_WCAS instances while sharing the S and JJ_Result arrays.
            AtomicLongArrayPairwiseTests.GetAndDec_WCAS t = new AtomicLongArrayPairwiseTests.GetAndDec_WCAS();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            // size is a primitive and stays. Only the array references are dropped.
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread for actor2. Both index the same ls and lr slots, so
     * slot c receives calls from both actors.
     */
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
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.GetAndDec_WCAS t = new AtomicLongArrayPairwiseTests.GetAndDec_WCAS();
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
     * Lets config.adjustStrideCount try a given size. runWith adds bytes to cnts[0] and elapsed
     * nanoseconds to cnts[1], and records every result into the sanity counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.GetAndDec_WCAS t = new AtomicLongArrayPairwiseTests.GetAndDec_WCAS();
            for (int c = 0; c < size; c++) {
                // One fresh S and JJ_Result per slot, so each slot is an independent test
                // instance.
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            a0.start();
            a1.start();

            // A thread's allocation delta is added only if its join returns normally. purge
            // releases the arrays after the result is read.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {}

            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {}

            // Results are recorded only after both joins, so each slot holds what both actors
            // wrote.
            for (int c = 0; c < size; c++) {
            	counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // Besides the two per-thread deltas, cnts[0] also gets the delta measured around the
            // whole of runWith, which covers array setup and recording.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.GetAndDec_WCAS test = new AtomicLongArrayPairwiseTests.GetAndDec_WCAS();

        // Every round covers all len slots. For example, strideSize 100 and strideCount 5 give 500
        // pairs, split 250/250 between the actors when consuming.
        int len = config.strideSize * config.strideCount;
        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first WorkerSync is created not stopping, with 2 matching the two actor threads.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start. Threads copy control.stopping into each new WorkerSync
        // they create, which is how the stop request reaches their loops.
        control.stopping = false;

        if (config.localAffinity) {
            // Binding failures are swallowed, and the run continues unbound.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        // Both threads share the same ls, lr and test objects.
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls,lr,test));
        threads.add(new EvbelixThread_actor2(ls,lr,test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // Even with time zero the threads are not cut off. They stop only after a round run under
        // a WorkerSync created once this flag is true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing.
            }
        }

        control.stopping = true;
        // Returns while the threads may still be running.
        return threads;
    }

    /**
     * Records this actor's half of the last round's slots without resetting them. For a = 0 the
     * range is [0, len/2), for a = 1 it is [len/2, len). With len 7, actor 0 takes 0..2 and actor
     * 1 takes 3..6, so no slot is missed or doubled.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndDec_WCAS test, int len, int a) {
        int left  = (a + 0) * len / 2 + 0;
        int right = (a + 1) * len / 2 + 0;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Same split as evbelix_ni_consume_final, so each actor consumes only its own half and no
     * slot is recorded twice.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndDec_WCAS test, int len, int a) {
        int left  = (a + 0) * len / 2 + 0;
        int right = (a + 1) * len / 2 + 0;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            // A new S for the next round, so each slot starts from fresh state. The JJ_Result
            // object is reused instead.
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            cnt.record(r, 1);
            // Zeroed only after recording, so the counter sees this round's outcome and the next
            // round starts from 0.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Actor1 worker: calls actor1 on every slot each round, waiting at a WorkerSync checkpoint
     * after each stride.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndDec_WCAS test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndDec_WCAS test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Binds to the first entry of localAffinityMap, while actor2 uses the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // Checkpoint values grow by 2 per stride. With strideCount 3 they are 2, 4 and
                    // 6, the same sequence in both threads.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // The stop flag is checked only after all strides of a round. On the final round
                // the results go to evbelix_ni_consume_final, which records them without
                // resetting.
                if (sync.stopping) break;
                // Runs only after every stride of the round has passed its checkpoint, and before
                // the WorkerSync swap.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only a thread for which tryStartUpdate returns true installs the next
                // WorkerSync, carrying the current control.stopping into it. Both threads then
                // call postUpdate on the old one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Reached once a round's sync reports stopping, after that round's strides have all
            // been checkpointed.
            evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
            return counter;
        }

        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndDec_WCAS lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[]  lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                // Throws NullPointerException if a slot holds no S.
                Objects.requireNonNull(s);
                int trap_s = 256;
                // One actor1 call per slot per round, while the other thread calls actor2 on the
                // same s and r.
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
     * Actor2 worker, identical to the actor1 worker except for the actor call, the affinity map
     * entry and the upper half it consumes.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndDec_WCAS test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndDec_WCAS test) {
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

            if (config.localAffinity) {
                // Second entry of localAffinityMap.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) break;
                // a = 1 selects the upper half, [len/2, len).
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                // The same update rule as actor1, so whichever thread wins tryStartUpdate creates
                // the shared replacement.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Records the upper half of the final round without resetting it.
            evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndDec_WCAS lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[]  lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 256;
                // Mirrors actor1's stride loop, calling actor2 on the same slots.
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
