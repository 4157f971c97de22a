/*
 * Drives a four-thread stress run over the L1_S1__L1_S2__S1__S2_Test actors and tallies the
 * IIII_Result outcomes. sanityCheck first runs a single instance once with all four actors, then
 * times and measures allocation over batches through a ResourceEstimator given to
 * config.adjustStrideCount. internalRun allocates strideSize*strideCount instances and result
 * holders, starts four CounterThreads, sleeps for config.time milliseconds and then raises
 * control.stopping. Each worker steps through the shared arrays in strides and meets the others at
 * WorkerSync checkpoints. At the end of each round it arbitrates and records its quarter of the
 * results, then one worker installs the next WorkerSync.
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

public final class L1_S1__L1_S2__S1__S2_Test_jcstress extends Runner<IIII_Result> {


    /**
     * Shared by all four workers, which read it once at the start of each round. Volatile so that
     * a replacement installed by the worker that wins tryStartUpdate is seen by the others on
     * their next read. internalRun sets it before any worker starts.
     */
    volatile WorkerSync workerSync;

    public L1_S1__L1_S2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /*
     * ============================= WHITE-BOX API CHECK ==============================
     */

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * Every construction in this class passes null for t; the actor always runs against s.
         */
        L1_S1__L1_S2__S1__S2_Test t;
        L1_S1__L1_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__L1_S2__S1__S2_Test t, L1_S1__L1_S2__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 and actor2 are handed the shared result holder, while actor3 and actor4 take
            // no argument.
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
        L1_S1__L1_S2__S1__S2_Test t;
        L1_S1__L1_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__L1_S2__S1__S2_Test t, L1_S1__L1_S2__S1__S2_Test s, IIII_Result r) {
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
        L1_S1__L1_S2__S1__S2_Test t;
        L1_S1__L1_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__L1_S2__S1__S2_Test t, L1_S1__L1_S2__S1__S2_Test s, IIII_Result r) {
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
        L1_S1__L1_S2__S1__S2_Test t;
        L1_S1__L1_S2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__L1_S2__S1__S2_Test t, L1_S1__L1_S2__S1__S2_Test s, IIII_Result r) {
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
     * Runs one fresh instance with all four actors on the same h and r, then arbitrates once and
     * records a single outcome into the caller's counter.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S1__L1_S2__S1__S2_Test h = new L1_S1__L1_S2__S1__S2_Test();
        IIII_Result r = new IIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, h, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, h, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, h, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, h, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        t1.join();
        // Threads are joined in order, so a throwable from t1 is rethrown before t2 to t4 are
        // joined or purged.
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();

        // arbiter runs only after all four joins, so the join edges make every actor's writes
        // visible to it.
        h.arbiter(r);
        counter.record(r, 1);

    }

    /*
     * ============================= WHITE-BOX RESOURCE CHECK ==============================
     */

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * ss and rs are parallel arrays shared by all four resource threads; index c of one pairs
         * with index c of the other.
         */
        L1_S1__L1_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The allocation counter is read before and after the loop, and the difference becomes
            // this thread's result, which runWith adds into bytes[0].
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(L1_S1__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__L1_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(L1_S1__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__L1_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(L1_S1__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[c];
                // actor3 does not take a result, so rs is never read in this loop.
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__L1_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(L1_S1__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[c];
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
     * Each runWith call builds size fresh instance and result pairs and runs the four actor
     * threads over all of them. It then arbitrates and records every result. Allocated bytes go
     * into bytes[0] and elapsed nanoseconds into bytes[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] bytes) {
            // The time and allocation marks are taken before the arrays are built, so the
            // end-of-run delta also counts the setup allocations.
            long tStart = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            L1_S1__L1_S2__S1__S2_Test[] ss = new L1_S1__L1_S2__S1__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S1__L1_S2__S1__S2_Test s = new L1_S1__L1_S2__S1__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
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

            // An interrupted join is swallowed, which skips adding that thread's byte count and
            // skips its purge.
            try {
                t1.join();
                bytes[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                bytes[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                bytes[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            try {
                t4.join();
                bytes[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {}

            // Arbitration waits until all four joins are done, so each arbiter call sees the
            // finished writes of every actor on that pair.
            for (int c = 0; c < size; c++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.arbiter(r);
            }

            // Every one of the size results is recorded exactly once, with weight 1.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long tEnd = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // Both slots are updated with +=, so repeated calls with the same array add up.
            // bytes[0] ends up holding the four per-thread deltas plus this thread's whole-run
            // delta.
            bytes[0] += (endBytes - startBytes);
            bytes[1] += (tEnd - tStart);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        TestResourceEstimator r = new TestResourceEstimator(counter);
        // The counter passed in receives every result produced by the estimator runs that
        // adjustStrideCount triggers.
        config.adjustStrideCount(r);
    }

    /*
     * ============================= STRIDE LOOP ==============================
     */

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Total number of instances; for example, strideSize 100 and strideCount 4 gives 400.
        // Because it is a whole multiple of strideSize, the workers' stride loops end exactly at
        // the array end.
        final int ss = config.strideSize * config.strideCount;

        // Instances and results are allocated once, here, and reused in every round; each round's
        // consume step zeroes them.
        L1_S1__L1_S2__S1__S2_Test[] ss2 = new L1_S1__L1_S2__S1__S2_Test[ss];
        IIII_Result[] rs2 = new IIII_Result[ss];
        for (int c = 0; c < ss; c++) {
            ss2[c] = new L1_S1__L1_S2__S1__S2_Test();
            rs2[c] = new IIII_Result();
        }

        // The party count 4 matches the four workers added below. The first sync carries
        // stopping=false, so the first round always completes and continues into another.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, because each replacement WorkerSync copies
        // control.stopping at the moment it is created.
        control.stopping = false;

        // A failed bind is ignored; each worker still binds itself to its own localAffinityMap
        // entry.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        // h is passed as null to every worker; the consume helpers receive null for h as well.
        threads.add(new EvbelixThread_actor1(ss2, rs2, null));
        threads.add(new EvbelixThread_actor2(ss2, rs2, null));
        threads.add(new EvbelixThread_actor3(ss2, rs2, null));
        threads.add(new EvbelixThread_actor4(ss2, rs2, null));
        for (CounterThread t : threads) {
            t.start();
        }

        // With time <= 0 there is no sleep. The workers still run at least two full passes: the
        // first sync has stopping false, and the next one is built after control.stopping turns
        // true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Setting stopping does not interrupt any worker. It takes effect only through the next
        // WorkerSync a worker creates, whose round is then the last.
        control.stopping = true;

        // The threads are returned while they may still be running. Each one's counter comes from
        // its own internalRun.
        return threads;
    }

    /**
     * Splits the arrays into four slices by index. With size 10, index 0 covers [0,2), index 1
     * [2,5), index 2 [5,7) and index 3 [7,10), so the slices never overlap and together cover
     * every element. It arbitrates and records without resetting, because no round follows. h is
     * not read.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S1__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S1__S2_Test h, int size, int index) {
        int start = index * size / 4;
        int end = (index + 1) * size / 4;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final consume. record is called before r's fields are
     * zeroed, and x1 and x2 are cleared after arbiter reads them. That leaves each pair at zero
     * for the next round's actors.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S1__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S1__S2_Test h, int size, int index) {
        int start = index * size / 4;
        int end = (index + 1) * size / 4;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            L1_S1__L1_S2__S1__S2_Test s = ss[c];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /*
     * ============================= THREAD DEFINITIONS ==============================
     */

    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        /**
         * Each worker shares the same ss and rs arrays with the other three workers and with
         * internalRun.
         */
        L1_S1__L1_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__L1_S2__S1__S2_Test h;

        public EvbelixThread_actor1(L1_S1__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S1__S2_Test h) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.h = h;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs every stride with a checkpoint after each one, then checks the round's
         * stopping flag. If the run continues, the worker consumes and resets its quarter, may
         * install the next WorkerSync, and calls postUpdate. The stopping round ends with a final
         * consume and no reset.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            boolean stopping;

            Counter<IIII_Result> l_counter = new Counter<>();

            if (config.localAffinity) {
                // Worker n binds to localAffinityMap[n-1]; this worker uses slot 0.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            do {
                // The volatile field is read once per round, so every stride in this round uses
                // the same sync even if another worker replaces the field meanwhile.
                WorkerSync sync = workerSync;

                int checkpointStart = 0;

                // With size 400 and stride 100 there are four strides: [0,100), [100,200),
                // [200,300) and [300,400).
                for (int s = 0; s < size; s += stride) {
                    evbelix_stride_actor1(
                    s, s + stride);

                    // The checkpoint target grows by 4 per stride, matching the four parties: 4,
                    // 8, 12 and 16 in the example above.
                    checkpointStart += 4;
                    sync.awaitCheckpoint(checkpointStart);
                }
                // Stopping is read only after the whole pass, so a round is never cut off partway
                // through the arrays.
                stopping = sync.stopping;

                if (stopping) {
                    break;
                }

                // Index 0 selects this worker's quarter, and this call runs only after the round's
                // last checkpoint.
                evbelix_consume_reinit(l_counter, ss, rs, null, size, 0);

                // Only the worker for which tryStartUpdate returns true creates the next sync. The
                // new sync takes the current control.stopping, which decides whether the next
                // round is the last.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Every worker calls postUpdate, whether or not it created the new sync.
                sync.postUpdate();
            } while (true);

            // The final round's results are recorded without being zeroed, since no more strides
            // run.
            evbelix_ni_consume_final(l_counter, ss, rs, null, size, 0);

            return l_counter;
        }

        private void evbelix_stride_actor1(int start, int end) {
            L1_S1__L1_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Dropping the array references lets them be collected once the runner no longer holds
         * this thread.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            h = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S1__L1_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__L1_S2__S1__S2_Test h;

        public EvbelixThread_actor2(L1_S1__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S1__S2_Test h) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.h = h;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            boolean stopping;

            Counter<IIII_Result> l_counter = new Counter<>();

            if (config.localAffinity) {
                // This worker binds to slot 1 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            do {
                WorkerSync sync = workerSync;

                int checkpointStart = 0;

                for (int s = 0; s < size; s += stride) {
                    evbelix_stride_actor2(
                    s, s + stride);

                    checkpointStart += 4;
                    sync.awaitCheckpoint(checkpointStart);
                }
                stopping = sync.stopping;

                if (stopping) {
                    break;
                }

                // Index 1 selects the second quarter, for example [2,5) when size is 10.
                evbelix_consume_reinit(l_counter, ss, rs, null, size, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            } while (true);

            // The final consume uses the same index as the per-round consume, so each element is
            // arbitrated by exactly one worker.
            evbelix_ni_consume_final(l_counter, ss, rs, null, size, 1);

            return l_counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            L1_S1__L1_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            h = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S1__L1_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__L1_S2__S1__S2_Test h;

        public EvbelixThread_actor3(L1_S1__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S1__S2_Test h) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.h = h;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            boolean stopping;

            Counter<IIII_Result> l_counter = new Counter<>();

            if (config.localAffinity) {
                // This worker binds to slot 2 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            do {
                WorkerSync sync = workerSync;

                int checkpointStart = 0;

                for (int s = 0; s < size; s += stride) {
                    evbelix_stride_actor3(
                    s, s + stride);

                    checkpointStart += 4;
                    sync.awaitCheckpoint(checkpointStart);
                }
                stopping = sync.stopping;

                if (stopping) {
                    break;
                }

                // Index 2 selects the third quarter of the arrays.
                evbelix_consume_reinit(l_counter, ss, rs, null, size, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            } while (true);

            evbelix_ni_consume_final(l_counter, ss, rs, null, size, 2);

            return l_counter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            L1_S1__L1_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[c];
                // actor3 takes no result, so only the instance array is touched during a stride.
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            h = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S1__L1_S2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__L1_S2__S1__S2_Test h;

        public EvbelixThread_actor4(L1_S1__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S1__S2_Test h) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.h = h;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            boolean stopping;

            Counter<IIII_Result> l_counter = new Counter<>();

            if (config.localAffinity) {
                // This worker binds to slot 3, the last entry a worker reads from
                // localAffinityMap.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            do {
                WorkerSync sync = workerSync;

                int checkpointStart = 0;

                for (int s = 0; s < size; s += stride) {
                    evbelix_stride_actor4(
                    s, s + stride);

                    checkpointStart += 4;
                    sync.awaitCheckpoint(checkpointStart);
                }
                stopping = sync.stopping;

                if (stopping) {
                    break;
                }

                // Index 3 selects the last quarter. Its end is exactly size, because 4*size/4
                // equals size.
                evbelix_consume_reinit(l_counter, ss, rs, null, size, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            } while (true);

            evbelix_ni_consume_final(l_counter, ss, rs, null, size, 3);

            return l_counter;
        }

        private void evbelix_stride_actor4(int start, int end) {
            L1_S1__L1_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[c];
                // actor4 takes no result, so only the instance array is touched during a stride.
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            h = null;
        }
    }

}
