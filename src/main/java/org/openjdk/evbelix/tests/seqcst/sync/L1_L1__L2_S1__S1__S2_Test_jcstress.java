/*
 * Drives a concurrency test with four actors over instances of L1_L1__L2_S1__S1__S2_Test, where
 * actor1 and actor2 write into an IIIII_Result, actor3 and actor4 take none, and arbiter completes
 * each result afterwards. sanityCheck runs first: one instance on four plain threads, then a
 * sizing pass that feeds allocation and timing figures to config.adjustStrideCount. internalRun
 * then allocates the instance and result arrays and starts four CounterThreads. It lets them run
 * for config.time milliseconds and raises control.stopping. Each worker sweeps the whole array
 * stride by stride, meeting the others at WorkerSync checkpoints, and consumes and resets only its
 * own quarter of the array after each round.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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
 * Runner specialised to IIIII_Result, so each recorded outcome is the five-int result object
 * filled by the actors and arbiter.
 */
public final class L1_L1__L2_S1__S1__S2_Test_jcstress extends Runner<IIIII_Result> {


    /**
     * Current round's barrier, shared by all four workers. Each worker reads it once at the top of
     * a round, and the worker that wins tryStartUpdate replaces it for the next round, hence
     * volatile.
     */
    volatile WorkerSync workerSync;

    public L1_L1__L2_S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Order matters: the API check runs the actors once before the resource pass sizes the
     * strides, so a throwing actor surfaces before any sizing work is done.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> currentRun) throws Throwable {
        evbelix_sanityCheck_API(currentRun);
        evbelix_sanityCheck_Resource(currentRun);
    }



    /**
     * Runs actor1 once on the shared instance for the API check. The four APICheck classes differ
     * only in which actor method they call, and actor3 and actor4 ignore the result they hold.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__L2_S1__S1__S2_Test t;
        L1_L1__L2_S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__L2_S1__S1__S2_Test t, L1_L1__L2_S1__S1__S2_Test s, IIIII_Result r) {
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
        L1_L1__L2_S1__S1__S2_Test t;
        L1_L1__L2_S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__L2_S1__S1__S2_Test t, L1_L1__L2_S1__S1__S2_Test s, IIIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__L2_S1__S1__S2_Test t;
        L1_L1__L2_S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__L2_S1__S1__S2_Test t, L1_L1__L2_S1__S1__S2_Test s, IIIII_Result r) {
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
        L1_L1__L2_S1__S1__S2_Test t;
        L1_L1__L2_S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__L2_S1__S1__S2_Test t, L1_L1__L2_S1__S1__S2_Test s, IIIII_Result r) {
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
     * All four actors share a single instance and a single result, so this exercises one real
     * interleaving rather than a batch.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L1__L2_S1__S1__S2_Test s = new L1_L1__L2_S1__S1__S2_Test();
        IIIII_Result r = new IIIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Threads are joined in fixed order and the first stored throwable is rethrown at once, so
        // later threads are then neither checked nor purged.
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

        // arbiter runs only after every actor thread has joined, so it sees all actor writes
        // before the single outcome is recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1);

    }



    /**
     * Runs actor1 over the first size slots and returns the bytes allocated by the calling thread
     * during that loop, as reported by AllocProfileSupport.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Reading the allocation counter before and after the loop leaves the setup of the
            // thread itself out of the figure.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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

        private void evbelix_check_actor4(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the config measure one batch of a given size. It runs all four actors over fresh
     * arrays, records every outcome into the shared counter, and accumulates bytes in
     * interference[0] and nanoseconds in interference[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * interference is read-modify-written with +=, so callers can sum several runs into the
         * same two slots; it needs at least two elements.
         */
        @Override
        public void runWith(int size, long[] interference) {
            long start = System.nanoTime();
            long beforeAlloc = AllocProfileSupport.getAllocatedBytes();

            // Instances and results are created before the timer stops, so their allocation and
            // construction time are part of both accumulated figures.
            L1_L1__L2_S1__S1__S2_Test[]     ss = new L1_L1__L2_S1__S1__S2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L1__L2_S1__S1__S2_Test obj = new L1_L1__L2_S1__S1__S2_Test();
                IIIII_Result   r = new IIIII_Result();
                ss[c] = obj;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // An interrupted join skips both adding that thread's allocation and its purge, and
            // the method carries on with the next thread.
            try {
                t1.join();
                interference[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t2.join();
                interference[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t3.join();
                interference[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t4.join();
                interference[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Arbitration over all slots starts only after all four joins, so each slot's actors
            // have finished writing when arbiter reads it.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                IIIII_Result r = rs[c];
                counter.record(r, 1);
            }

            long end = System.nanoTime();
            long afterAlloc = AllocProfileSupport.getAllocatedBytes();

            // Per-thread allocation was already added above, and this adds the total seen by the
            // calling thread over setup, arbitration and recording, so interference[0] holds both.
            interference[0] += (afterAlloc - beforeAlloc);
            interference[1] += (end - start);
        }
    }

    /**
     * Side effect only: the estimator records real outcomes into counter while the config picks a
     * stride count.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the started workers as soon as stopping is raised. The workers then finish the round
     * they are in, plus at most one more, before their counters are complete.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        int strideItersUnadjusted = config.strideSize;
        // The array length is strideSize times strideCount, e.g. strideSize 100 and strideCount 3
        // give 300 slots, swept in three strides of 100.
        int strideItersNorm = strideItersUnadjusted * config.strideCount;

        L1_L1__L2_S1__S1__S2_Test[] ss = new L1_L1__L2_S1__S1__S2_Test[strideItersNorm];
        IIIII_Result[] rs = new IIIII_Result[strideItersNorm];
        for (int c = 0; c < strideItersNorm; c++) {
            ss[c] = new L1_L1__L2_S1__S1__S2_Test();
            rs[c] = new IIIII_Result();
        }

        // The first barrier is built with stopping false and 4 parties, one per actor thread, so
        // no worker can stop after its first round.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, since each later WorkerSync copies control.stopping
        // when it is built.
        control.stopping = false;

        // Exceptions from tryBind are swallowed, so a failed bind leaves the run going unbound.
        if (config.localAffinity) {
            try { AffinitySupport.tryBind(); } catch (Exception e) {}
        }

        // The list order (actor1 to actor4) is the order the caller gets the counters back in.
        ArrayList<CounterThread<IIIII_Result>> counters = new ArrayList<>(4);
        counters.add(new EvbelixThread_actor1(ss, rs, null));
        counters.add(new EvbelixThread_actor2(ss, rs, null));
        counters.add(new EvbelixThread_actor3(ss, rs, null));
        counters.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<?> counter : counters) {
            counter.start();
        }

        // A non-positive config.time skips the sleep, so stopping is raised immediately and the
        // workers end at the first barrier built with it set.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }


        // Workers do not read control.stopping directly; it only reaches them through the next
        // WorkerSync built in tryStartUpdate, whose stopping field ends the loop.
        control.stopping = true;

        return counters;
    }

    /**
     * Final pass for worker idx: arbitrates and records its quarter of the slots without resetting
     * them, since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S1__S1__S2_Test sample, int strideItersNorm, int idx) {
        // Integer division splits the array into four contiguous quarters that cover it exactly,
        // e.g. 10 slots give idx 0 → 0..2, 1 → 2..5, 2 → 5..7, 3 → 7..10.
        int strideSizeStart = (strideItersNorm * idx) / 4;
        int strideSizeEnd   = (strideItersNorm * (idx + 1)) / 4;
        for (int c = strideSizeStart; c < strideSizeEnd; c++) {
            IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);

        }
    }
    /**
     * Per-round pass for worker idx over the same quarter as the final pass: arbitrate, record,
     * then zero the state so the next round starts each slot from scratch.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S1__S1__S2_Test sample, int strideItersNorm, int idx) {
        int strideSizeStart = (strideItersNorm * idx) / 4;
        int strideSizeEnd   = (strideItersNorm * (idx + 1)) / 4;
        for (int c = strideSizeStart; c < strideSizeEnd; c++) {
            IIIII_Result r = rs[c];
            L1_L1__L2_S1__S1__S2_Test s = ss[c];
            s.arbiter(r);
            // The instance fields are zeroed only after arbiter has read them. Resetting first
            // would make arbiter see the cleared values.
            s.x1 = 0;
            s.x2 = 0;

            counter.record(r, 1);

            // The result is cleared only after counter.record, so the recorded outcome carries
            // this round's values.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;

        }
    }

    /**
     * Worker for actor1. Each round it runs actor1 on every slot of the shared arrays, then
     * handles only quarter 0 of them at round end.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L2_S1__S1__S2_Test sample;

        public EvbelixThread_actor1(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S1__S1__S2_Test sample) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops round after round until it sees a WorkerSync whose stopping flag is set, and
         * returns the counter holding every outcome from its quarter.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int strideItersUnadjusted = config.strideSize;
            int strideItersNorm = strideItersUnadjusted * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();
            // Worker n binds to localAffinityMap[n], so the map needs at least four entries when
            // localAffinity is on.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Taken once per round so the whole round, including the checks below, uses one
                // barrier even if another worker publishes a new one meanwhile.
                WorkerSync sync = workerSync;
                int counted = 0;
                // strideItersNorm is a multiple of strideSize, so the strides end exactly at the
                // array length.
                for (int strideSizeStart = 0; strideSizeStart < strideItersNorm; strideSizeStart += strideSize) {
                    int strideSizeEnd   = strideSizeStart + strideSize;
                    evbelix_stride_actor1(strideSizeStart, strideSizeEnd);
                    // counted grows by 4 per stride, the number of parties given to WorkerSync.
                    // With three strides the checkpoints are 4, 8 and 12.
                    counted += 4;
                    sync.awaitCheckpoint(counted);
                }
                // The stopping flag is fixed when the barrier is built, so all four workers see
                // the same value for a round and all take the same branch.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, sample, strideItersNorm, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, sample, strideItersNorm, 0);
                }

                // Only the worker that wins tryStartUpdate publishes the next barrier. It captures
                // control.stopping at that moment, which is how the stop request reaches the
                // workers.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, winner or not, after the publish attempt.
                sync.postUpdate();

            }

            return counter;
        }


        /**
         * Runs actor1 on slots [strideSizeStart, strideSizeEnd), reading the arrays into locals
         * once per stride.
         */
        private void evbelix_stride_actor1(int strideSizeStart, int strideSizeEnd) {
            L1_L1__L2_S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = strideSizeStart; c < strideSizeEnd; c++) {
                L1_L1__L2_S1__S1__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int trapVal = r.evbelix_trap;
                s.actor1(r);
            }
        }


        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
     }
    /**
     * Worker for actor2, the same round loop as actor1 but handling quarter 1 and binding to
     * localAffinityMap[1].
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L2_S1__S1__S2_Test sample;

        public EvbelixThread_actor2(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S1__S1__S2_Test sample) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int strideItersUnadjusted = config.strideSize;
            int strideItersNorm = strideItersUnadjusted * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int counted = 0;
                for (int strideSizeStart = 0; strideSizeStart < strideItersNorm; strideSizeStart += strideSize) {
                    int strideSizeEnd   = strideSizeStart + strideSize;
                    evbelix_stride_actor2(strideSizeStart, strideSizeEnd);
                    counted += 4;
                    sync.awaitCheckpoint(counted);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, sample, strideItersNorm, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, sample, strideItersNorm, 1);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

            }

            return counter;
        }


        private void evbelix_stride_actor2(int strideSizeStart, int strideSizeEnd) {
            L1_L1__L2_S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = strideSizeStart; c < strideSizeEnd; c++) {
                L1_L1__L2_S1__S1__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int trapVal = r.evbelix_trap;
                s.actor2(r);
            }
        }


        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
     }
    /**
     * Worker for actor3, which handles quarter 2. Its stride calls actor3 without a result, so
     * only arbiter and the other actors fill the results.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L2_S1__S1__S2_Test sample;

        public EvbelixThread_actor3(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S1__S1__S2_Test sample) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int strideItersUnadjusted = config.strideSize;
            int strideItersNorm = strideItersUnadjusted * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int counted = 0;
                for (int strideSizeStart = 0; strideSizeStart < strideItersNorm; strideSizeStart += strideSize) {
                    int strideSizeEnd   = strideSizeStart + strideSize;
                    evbelix_stride_actor3(strideSizeStart, strideSizeEnd);
                    counted += 4;
                    sync.awaitCheckpoint(counted);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, sample, strideItersNorm, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, sample, strideItersNorm, 2);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

            }

            return counter;
        }


        /**
         * Only the instance array is touched here. The result slots for these indices are written
         * by the other actors and by arbiter.
         */
        private void evbelix_stride_actor3(int strideSizeStart, int strideSizeEnd) {
            L1_L1__L2_S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = strideSizeStart; c < strideSizeEnd; c++) {
                L1_L1__L2_S1__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }


        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
     }
    /**
     * Worker for actor4, which handles the last quarter, up to strideItersNorm, and binds to
     * localAffinityMap[3].
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L1__L2_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L2_S1__S1__S2_Test sample;

        public EvbelixThread_actor4(L1_L1__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S1__S1__S2_Test sample) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int strideItersUnadjusted = config.strideSize;
            int strideItersNorm = strideItersUnadjusted * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int counted = 0;
                for (int strideSizeStart = 0; strideSizeStart < strideItersNorm; strideSizeStart += strideSize) {
                    int strideSizeEnd   = strideSizeStart + strideSize;
                    evbelix_stride_actor4(strideSizeStart, strideSizeEnd);
                    counted += 4;
                    sync.awaitCheckpoint(counted);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, sample, strideItersNorm, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, sample, strideItersNorm, 3);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

            }

            return counter;
        }


        /**
         * Like actor3, calls actor4 on each slot in the stride without passing a result.
         */
        private void evbelix_stride_actor4(int strideSizeStart, int strideSizeEnd) {
            L1_L1__L2_S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = strideSizeStart; c < strideSizeEnd; c++) {
                L1_L1__L2_S1__S1__S2_Test s = ss[c];
                s.actor4();
            }
        }


        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
     }
}
