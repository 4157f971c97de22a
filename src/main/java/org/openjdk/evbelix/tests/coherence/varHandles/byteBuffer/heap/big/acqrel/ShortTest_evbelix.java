/*
 * Runs ShortTest's actor1 and actor2 against each other on two threads and tallies the SS_Result
 * objects they fill in. A sanity pass first runs both actors once on one shared instance, then
 * hands config a ResourceEstimator that runs batches while measuring allocated bytes and elapsed
 * time. The main run allocates strideSize * strideCount instance pairs and starts one
 * CounterThread per actor. The threads sweep the arrays stride by stride and meet at a shared
 * WorkerSync after each stride. Between rounds each thread records and resets its half of the
 * results. The loop ends once a WorkerSync created after control.stopping turned true has its
 * stopping flag set.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.heap.big.acqrel;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.SS_Result;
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

public final class ShortTest_evbelix extends Runner<SS_Result> {
    /**
     * Volatile because internalRun assigns it and the actor threads replace it between rounds;
     * each thread re-reads it at the start of every round.
     */
    volatile WorkerSync workerSync;
    public ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<SS_Result> counter) throws Throwable {
        // The API check runs first, so an exception from either actor surfaces before any batch is
        // allocated for sizing.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        ShortTest t;
        ShortTest s;
        SS_Result r;

        public EvbelixThread_APICheck_actor1(ShortTest t, ShortTest s, SS_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            this.s.actor1();
        }


        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        ShortTest t;
        ShortTest s;
        SS_Result r;

        public EvbelixThread_APICheck_actor2(ShortTest t, ShortTest s, SS_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            this.s.actor2(r);
        }


        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs each actor once on one shared ShortTest and SS_Result, on two threads, and rethrows
     * whatever an actor threw. The single filled result is recorded with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<SS_Result> counter) throws Throwable {
        ShortTest s = new ShortTest();
        SS_Result r = new SS_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        // The thread is purged only after a clean join, which drops its references to the test
        // objects.
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        counter.record(r, 1L);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        ShortTest[] ss;
        SS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(ShortTest[] ss, SS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Allocated bytes are sampled around the loop, and the difference becomes this
            // thread's result, which the estimator adds into its size estimate.
            long b = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a = AllocProfileSupport.getAllocatedBytes();
            return a - b;
        }

        private void evbelix_check_actor1(ShortTest[] ss, SS_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // actor1 takes no result, so rs is held here but not indexed.
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        ShortTest[] ss;
        SS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(ShortTest[] ss, SS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long b = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a = AllocProfileSupport.getAllocatedBytes();
            return a - b;
        }

        private void evbelix_check_actor2(ShortTest[] ss, SS_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<SS_Result> counter;

        public TestResourceEstimator(Counter<SS_Result> counter) {
            this.counter = counter;
        }

        /**
         * Both slots accumulate rather than overwrite. Slot 0 gains both threads' allocation
         * deltas plus the whole call's delta; for example, threads reporting 800 and 1200 bytes
         * within a 5000-byte call add 7000. Slot 1 gains the elapsed nanoseconds.
         */
        @Override
        public void runWith(int size, long[] sizeEstimate) {
            long l1 = System.nanoTime();
            long b1 = AllocProfileSupport.getAllocatedBytes();

            ShortTest[] ss = new ShortTest[size];
            SS_Result[] rs = new SS_Result[size];
            for (int c = 0; c < size; c++) {
                ShortTest s = new ShortTest();
                SS_Result r = new SS_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();
            // An interrupted join skips that thread's byte count and purge instead of failing the
            // estimate.
            try {
                t1.join();
                sizeEstimate[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                sizeEstimate[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            // Results are recorded only after both joins, so each of the size entries is counted
            // once, with both actors done.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }

            long l2 = System.nanoTime();
            long b2 = AllocProfileSupport.getAllocatedBytes();
            sizeEstimate[0] += b2 - b1;
            sizeEstimate[1] += l2 - l1;
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<SS_Result> counter) throws Throwable {
        // Results from every batch the estimator runs land in the same counter as the API check's
        // result.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<SS_Result>> internalRun() {
        // Both actors sweep all of these indices each round, strideSize at a time.
        int size = config.strideSize * config.strideCount;

        ShortTest[] ss = new ShortTest[size];
        SS_Result[] rs = new SS_Result[size];
        for (int c = 0; c < size; c++) {
            ShortTest s = new ShortTest();
            SS_Result r = new SS_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // The WorkerSync has two parties, one per actor. It is created before the threads start,
        // so their first read of workerSync finds it.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start. WorkerSyncs built between rounds receive this flag as
        // their first argument.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        ArrayList<CounterThread<SS_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<SS_Result> t : threads) {
            t.start();
        }

        // With a non-positive time there is no sleep and stopping is set right away, but each
        // thread still completes the pass it is in, because the loop checks only after a full
        // pass.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }

        control.stopping = true;
        // The threads are returned still running; this method does not join them.
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<SS_Result> counter, ShortTest[] ss, SS_Result[] rs, ShortTest s, int size, int threadIndex) {
        // Multiplying before dividing lets odd sizes split without gaps. For size 7, thread 0
        // takes indices 0 to 2 and thread 1 takes 3 to 6.
        int from = threadIndex * size / 2;
        int to   = (threadIndex + 1) * size / 2;
        for (int c = from; c < to; c++) {
            SS_Result r = rs[c];
            ShortTest ctr = ss[c];
            counter.record(r, 1L);
        }
    }


    public static void evbelix_consume_reinit(Counter<SS_Result> counter, ShortTest[] ss, SS_Result[] rs, ShortTest s, int size, int threadIndex) {
        int from = threadIndex * size / 2;
        int to   = (threadIndex + 1) * size / 2;
        for (int c = from; c < to; c++) {
            SS_Result r = rs[c];
            ShortTest ctr = ss[c];
            // The fresh ShortTest and the zeroed r1 and r2 give the next round clean state. Each
            // thread resets only its own half, so the two threads never write the same index here.
            ss[c] = new ShortTest();
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
        }
    }


    /**
     * An inner class, so it can read config, control and the enclosing workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<SS_Result> {

        ShortTest[] ss;
        SS_Result[] rs;
        ShortTest test;

        public EvbelixThread_actor1(ShortTest[] ss, SS_Result[] rs, ShortTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<SS_Result> evbelix_iteration_actor1() {
            final int total = config.strideSize * config.strideCount;
            final int pivot = config.strideSize;
            WorkerSync s = null;
            int a;
            Counter<SS_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                int checkpoint = 0;
                // Re-read each round so that both threads follow the replacement installed at the
                // end of the previous round.
                s = ShortTest_evbelix.this.workerSync;
                for (a = 0; a < total; a += pivot) {
                    evbelix_stride_actor1(a, a + pivot);
                    // The checkpoint rises by 2 per stride. With total 300 and pivot 100, one pass
                    // waits at 2, 4 and 6.
                    checkpoint += 2;
                    s.awaitCheckpoint(checkpoint);
                }
                // This is the only exit. Because it is checked after a full pass, every round
                // sweeps all total indices.
                if (s.stopping) {
                    break;
                }
                // This thread records and resets only half 0; actor2's thread handles half 1.
                ShortTest_evbelix.evbelix_consume_reinit(cnt, ss, rs, null, total, 0);
                // The thread for which tryStartUpdate returns true installs the next round's
                // WorkerSync, seeded with the current control.stopping. postUpdate is called on
                // both paths.
                if (s.tryStartUpdate()) {
                    ShortTest_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            // The last round's results are recorded without a reset, again for half 0 only.
            evbelix_ni_consume_final(cnt, ss, rs, null, total, 0);
            return cnt;
        }

        private void evbelix_stride_actor1(int from, int to) {
            ShortTest[] ss = this.ss;
            SS_Result[] rs = this.rs;
            for (int a = from; a < to; a++) {
                ss[a].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<SS_Result> {

        ShortTest[] ss;
        SS_Result[] rs;
        ShortTest test;

        public EvbelixThread_actor2(ShortTest[] ss, SS_Result[] rs, ShortTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<SS_Result> evbelix_iteration_actor2() {
            final int total = config.strideSize * config.strideCount;
            final int pivot = config.strideSize;
            WorkerSync s = null;
            int a;
            Counter<SS_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Binds to entry 1 of the affinity map, while actor1 uses entry 0.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                int checkpoint = 0;
                s = ShortTest_evbelix.this.workerSync;
                for (a = 0; a < total; a += pivot) {
                    evbelix_stride_actor2(a, a + pivot);
                    checkpoint += 2;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    break;
                }
                // Half 1 of the indices, matching the split used for actor1's half 0.
                ShortTest_evbelix.evbelix_consume_reinit(cnt, ss, rs, null, total, 1);
                if (s.tryStartUpdate()) {
                    ShortTest_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            // The final round's results for half 1 are recorded without a reset.
            evbelix_ni_consume_final(cnt, ss, rs, null, total, 1);
            return cnt;
        }

        private void evbelix_stride_actor2(int from, int to) {
            ShortTest[] ss = this.ss;
            SS_Result[] rs = this.rs;
            for (int a = from; a < to; a++) {
                ShortTest test = ss[a];
                SS_Result r = rs[a];
                int trap = r.evbelix_trap;
                test.actor2(r);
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
