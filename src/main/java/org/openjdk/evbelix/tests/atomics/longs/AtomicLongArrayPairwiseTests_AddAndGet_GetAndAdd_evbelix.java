/*
 * Runs the AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd test on two concurrent threads, one
 * calling actor1 and one calling actor2, over arrays of shared S state objects and JJ_Result
 * results, and tallies each outcome in a Counter. sanityCheck first runs both actors once on a
 * single pair, then passes an estimator to config that times a full pass and measures its
 * allocation. internalRun builds strideSize*strideCount pairs, starts both workers, sleeps
 * config.time milliseconds and then sets control.stopping. Each worker sweeps the whole array
 * stride by stride, meeting the other at WorkerSync checkpoints, then records and resets its own
 * half before the next round.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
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

public final class AtomicLongArrayPairwiseTests_AddAndGet_GetAndAdd_evbelix extends Runner<JJ_Result> {

    /**
     * Shared by both workers and replaced between rounds; it is volatile so the new instance
     * written by one worker is seen by the other when it rereads the field at the top of its next
     * round.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_AddAndGet_GetAndAdd_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        // The single-pair API run comes before the resource run, and both record into the same
        // cnt.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 exactly once on the shared test, state and result objects; purge clears the
     * references after the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;


        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;


        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Both actors share one S and one JJ_Result, so the one recorded outcome is their joint
     * result. A throwable from actor1 is rethrown before actor2 is joined or purged.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongArrayPairwiseTests.S t1 = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r1 = new JJ_Result();

        AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd t = new AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd();

        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, t1, r1);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, t1, r1);

        a0.start();
        a1.start();

        a0.join();
        if (a0.throwable() != null) {
            throw a0.throwable();
        }
        a0.purge();
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();

        cnt.record(r1, 1);
    }

    /**
     * LongThread whose result is the number of bytes this thread allocated while running actor1
     * over all size pairs.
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

        /**
         * A fresh test object is used, and actor1 runs on every index from 0 to size-1,
         * sequentially, against the same arrays actor2 is working through concurrently.
         */
        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd t = new AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Mirror of the actor1 resource thread, running actor2 over the same arrays.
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
            AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd t = new AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Estimator handed to config.adjustStrideCount; runWith adds bytes to sink[0] and nanoseconds
     * to sink[1] rather than overwriting them.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<JJ_Result> cnt;

        public TestResourceEstimator(Counter<JJ_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int size, long[] sink) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd tobj = new AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S t = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = t;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();

            // If join is interrupted, that actor's allocation is not added and its references are
            // not purged; the method still goes on to the other actor and the recording loop.
            try {
                a0.join();
                sink[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                a1.join();
                sink[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            // Every result is recorded once, only after both actors have been joined.
            for (int c = 0; c < size; c++) {
                cnt.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            sink[0] += alloc2 - alloc1;
            sink[1] += (time2 - time1);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd test = new AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd();
        // Total number of state/result pairs; for example strideSize 4 and strideCount 3 give 12
        // pairs, swept in three strides of four.
        int len = config.strideSize * config.strideCount;
        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // First round's sync starts with stopping false and two parties, so every run completes at
        // least one full sweep and reinit before it can stop.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start so that a WorkerSync created during the first round
        // picks up false unless the timed sleep below has already finished.
        control.stopping = false;
        // Binding failure is ignored; the workers still call AffinitySupport.bind themselves when
        // localAffinity is set.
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
        // With time 0 or less, stopping is set straight away; the first round still uses the false
        // sync, and the sync built after it carries true, so the workers finish after their second
        // round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        // Workers do not read this directly; it reaches them through the next WorkerSync built
        // from control.stopping.
        control.stopping = true;
        return threads;
    }


    /**
     * Records results for half a of the array without resetting anything. With len 12, a 0 covers
     * indices 0 to 5 and a 1 covers 6 to 11; with len 7, integer division gives 0 to 2 and 3 to 6,
     * so the halves never overlap and together cover every index.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd tobj, int len, int a) {
        int left = (a * len / 2);
        int right = ((a + 1) * len / 2);
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S t = ls[c];
            cnt.record(r, 1);
        }
    }


    /**
     * Uses the same half split as evbelix_ni_consume_final, records each result, then replaces the
     * state object with a new S and zeroes r1 and r2 so the next round starts from fresh state and
     * cleared results.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd tobj, int len, int a) {
        int left = (a * len / 2);
        int right = ((a + 1) * len / 2);
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S t = ls[c];
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;

        }
    }


    /**
     * Inner, not static, so it reads config, workerSync and control of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {

        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd test) {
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
            // Same length as the arrays built in internalRun; the sweep assumes len is a whole
            // number of strides.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // actor1 binds to entry 0 of the affinity map and actor2 to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for (; ; ) {
                // Read once per round, so a replacement made mid-round by the other worker does
                // not affect this round's checkpoints or stopping flag.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // Both workers pass the same sequence 2, 4, 6 and so on, so with three strides
                    // each waits on checkpoints 2, 4 and 6 of this round's sync.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // The stopping flag is fixed when the sync is built, so a round ends the run only
                // if control.stopping was already true when the previous round replaced the sync.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
                    break;
                }
                // Consumes half 0 only; actor2 consumes half 1, so each index is recorded by
                // exactly one worker per round.
                evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
                // Whichever worker's tryStartUpdate returns true builds the next sync, with the
                // current control.stopping, before postUpdate is called.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);

                }
                sync.postUpdate();
            }
            return cnt;
        }
        /**
         * Runs actor1 over indices start to end-1, using locals copied from the fields; each state
         * and result object's evbelix_trap field is read before the actor call.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S t = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                int trap_s = t.evbelix_trap;
                lt.actor1(t, r);
            }
        }

        /**
         * Drops the array and test references so they are no longer held through this thread
         * object.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }


    /**
     * Mirror of EvbelixThread_actor1 running actor2, using affinity entry 1 and consuming half 1
     * of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {

        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd test) {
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
            Counter<JJ_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            // Same round structure as actor1: sweep, checkpoint, then finish or reinit its half
            // and possibly install the next WorkerSync.
            for (; ; ) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    // Must advance in step with actor1's check values, since both wait on the same
                    // sync for the same stride boundaries.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
                    break;
                }
                // Resets indices from len/2 up to len-1, the half actor1 never consumes.
                evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);

                }
                sync.postUpdate();
            }
            return cnt;
        }
        /**
         * Runs actor2 over indices start to end-1 of the same arrays actor1 sweeps, so both actors
         * act on each pair within a stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.AddAndGet_GetAndAdd lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S t = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                int trap_s = t.evbelix_trap;
                lt.actor2(t, r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
