/*
 * Runs two actor methods of ShortTest concurrently over arrays of state objects and tallies the
 * SS_Result values they produce. sanityCheck first runs one actor pair in two plain threads. It
 * then hands a resource estimator to config.adjustStrideCount, which times and measures allocation
 * for trial batches. internalRun allocates strideSize*strideCount state/result pairs and starts
 * one CounterThread per actor. It sleeps for config.time and then raises control.stopping. Each
 * worker walks every state in strides, meeting the other at WorkerSync checkpoints. It then
 * records its half of the results and reinitialises them, until it sees a WorkerSync whose
 * stopping flag is set.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.big.volatiles;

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
     * Shared round barrier for both workers. Each worker reads it once per round, and a worker
     * that wins tryStartUpdate replaces it. The volatile keeps a replacement visible to the other
     * worker at the start of its next round.
     */
    volatile WorkerSync workerSync;

    public ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<SS_Result> counter) throws Throwable {
        // The single-pair API check runs before the resource sizing, so an actor that throws fails
        // here before any batches are built.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state s; the only caller passes null for t.
     */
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
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor2 once, letting it write its outcome into the shared result r.
     */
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
     * Both threads share one fresh state and result. Throwables captured by each thread are
     * rethrown only after its join. The single result is then recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<SS_Result> counter) throws Throwable {
        ShortTest s = new ShortTest();
        SS_Result r = new SS_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);;

        t1.start();
        t2.start();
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
        counter.record(r, 1);
    }

    /**
     * Returns the AllocProfileSupport byte count taken after calling actor1 on entries 0..size-1,
     * minus the count taken before.
     */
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
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor1(ShortTest[] ss, SS_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirrors the actor1 check but calls actor2 with the matching result at each index, and
     * returns the allocation difference.
     */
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
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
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

    /**
     * Used by config.adjustStrideCount. Each runWith call builds size fresh pairs, runs both
     * actors over them and adds the cost into the overflows array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<SS_Result> counter;

        public TestResourceEstimator(Counter<SS_Result> counter) {
            this.counter = counter;
        }

        /**
         * overflows[0] gains each thread's measured allocation plus this call's total allocation
         * difference. overflows[1] gains the elapsed nanoseconds of the whole call.
         */
        @Override
        public void runWith(int size, long[] overflows) {
            long startTimeNs = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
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
            // If the join is interrupted, that thread's allocation is not added and purge is
            // skipped.
            try {
                t1.join();
                overflows[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }
            try {
                t2.join();
                overflows[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }
            // Every result is recorded with count 1, so one call adds size entries to the counter.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long finishTimeNs = System.nanoTime();
            long finishAlloc = AllocProfileSupport.getAllocatedBytes();
            overflows[0] += (finishAlloc - startAlloc);
            overflows[1] += (finishTimeNs - startTimeNs);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<SS_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<SS_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 10 give 1000 pairs. Each worker runs its
        // actor on all 1000 but records only its own 500.
        int size = config.strideSize * config.strideCount;
        ShortTest[] ss = new ShortTest[size];
        SS_Result[] rs = new SS_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new ShortTest();
            rs[c] = new SS_Result();
        }
        // Created before the workers start so their first read of the field finds it. Its stopping
        // flag is false, so the first round can never be the last.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Workers read control.stopping only when they install a replacement WorkerSync. The stop
        // request therefore takes effect one round after it is set.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing
            }
        }
        ArrayList<CounterThread<SS_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<SS_Result> entry : threads) {
            entry.start();
        }

        // With time at zero or below, stopping is raised right away and the workers still finish
        // the rounds they are in.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
        // The threads are returned still running; this method does not join them.
        control.stopping = true;
        return threads;
    }

    /**
     * Records results in the slice tid*size/2 up to (tid+1)*size/2. Integer division keeps the two
     * slices disjoint and covering: size 5 gives 0..1 for tid 0 and 2..4 for tid 1. Unlike the
     * reinit variant, it leaves the states and results as they are.
     */
    public static void evbelix_ni_consume_final(Counter<SS_Result> counter, ShortTest[] ss, SS_Result[] rs, ShortTest s, int size, int tid) {
        int start = tid * size / 2;
        int end = (tid + 1) * size / 2;
        for (int i = start; i < end; i++) {
            SS_Result result = rs[i];
            ShortTest state = ss[i];
            counter.record(result, 1);
        }
    }
    /**
     * Uses the same slicing but also swaps in a fresh ShortTest. It clears r1 and r2 only after
     * recording, so the next round starts from initial values without losing this round's outcome.
     */
    public static void evbelix_consume_reinit(Counter<SS_Result> counter, ShortTest[] ss, SS_Result[] rs, ShortTest s, int size, int tid) {
        int start = tid * size / 2;
        int end = (tid + 1) * size / 2;
        for (int i = start; i < end; i++) {
            SS_Result result = rs[i];
            ShortTest state = ss[i];
            ss[i] = new ShortTest();
            counter.record(result, 1);
            result.r1 = 0;
            result.r2 = 0;
        }
    }

    /**
     * An inner class so it can reach config, control and the outer workerSync field.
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

        /**
         * One round runs actor1 over all count states, calling awaitCheckpoint after each stride
         * with hits raised by 2. Both workers pass the same sequence of values, for example 2, 4,
         * ..., 20 for stride 100 and count 1000. The stopping check comes only after a full pass,
         * so no slice is recorded half-run.
         */
        private Counter<SS_Result> evbelix_iteration_actor1() {
            int count = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<SS_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Entry 0 of the affinity map belongs to this actor.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Reading the volatile once keeps the whole round on one sync, even if the other
                // worker replaces the field.
                WorkerSync workerSync = ShortTest_evbelix.this.workerSync;
                int hits = 0;
                int c = 0;
                // count is a multiple of stride, so e never passes count.
                while (c < count) {
                    int e = c + stride;
                    evbelix_stride_actor1(c, e);
                    hits += 2;
                    c = e;
                    workerSync.awaitCheckpoint(hits);
                }
                if (workerSync.stopping) {
                    // tid 0 records the first half; the other worker records the second.
                    ShortTest_evbelix.evbelix_ni_consume_final(counter, ss, rs, null, count, 0);
                    return counter;
                }
                ShortTest_evbelix.evbelix_consume_reinit(counter, ss, rs, null, count, 0);
                // A true result makes this worker install a new WorkerSync carrying the current
                // control.stopping. postUpdate is still called on the sync used for this round.
                boolean forceReport = workerSync.tryStartUpdate();
                if (forceReport) {
                    ShortTest_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        /**
         * Applies actor1 to states start..end-1; actor1 takes no result argument.
         */
        private void evbelix_stride_actor1(int start, int end) {
            ShortTest[] ss = this.ss;
            SS_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ShortTest s = ss[c];
                s.actor1();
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

        /**
         * Same round structure as actor1, with affinity entry 1 and slice tid 1.
         */
        private Counter<SS_Result> evbelix_iteration_actor2() {
            int count = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<SS_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync workerSync = ShortTest_evbelix.this.workerSync;
                int hits = 0;
                int c = 0;
                while (c < count) {
                    int e = c + stride;
                    evbelix_stride_actor2(c, e);
                    hits += 2;
                    c = e;
                    workerSync.awaitCheckpoint(hits);
                }
                if (workerSync.stopping) {
                    // tid 1 records the upper half, starting at count/2.
                    ShortTest_evbelix.evbelix_ni_consume_final(counter, ss, rs, null, count, 1);
                    return counter;
                }
                ShortTest_evbelix.evbelix_consume_reinit(counter, ss, rs, null, count, 1);
                boolean forceReport = workerSync.tryStartUpdate();
                if (forceReport) {
                    ShortTest_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        /**
         * Calls actor2 on each state with the result at the same index.
         */
        private void evbelix_stride_actor2(int start, int end) {
            ShortTest[] ss = this.ss;
            SS_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ShortTest s = ss[c];
                SS_Result r = rs[c];
                int t = r.evbelix_trap;
                s.actor2(r);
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
