/*
 * Drives a four-actor concurrency test over instances of L1_L2__L1_S1__S2__S2_Test and counts each
 * outcome its arbiter leaves in an IIIII_Result. sanityCheck runs first. It runs each actor once
 * on one shared instance in four plain threads, then lets the config size its strides from
 * measured time and allocation. internalRun then allocates strideSize*strideCount instances,
 * starts four CounterThreads, sleeps for the configured time and raises control.stopping. The
 * threads walk the same arrays stride by stride and meet at checkpoints of a shared WorkerSync;
 * between rounds each one records and resets its own quarter of the arrays.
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

public final class L1_L2__L1_S1__S2__S2_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * The first instance is built in internalRun with stopping false. Later ones come from
     * whichever actor thread wins tryStartUpdate. The field is volatile so the other three threads
     * see the replacement when they reread it at the top of their round loop.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        // The API pass runs first, so an exception from any actor or the arbiter surfaces before
        // the resource pass starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Makes a single actor1 call on the instance shared by all four API-check threads, passing the
     * shared result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L1_S1__S2__S2_Test unused;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L1_S1__S2__S2_Test unused, L1_L2__L1_S1__S2__S2_Test t, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.unused = unused;
            this.t = t;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(r);
        }

        /**
         * Dropping the references means the finished thread object no longer keeps the instance
         * and result reachable.
         */
        @Override
        public void purge() {
            unused = null;
            t = null;
            r = null;
        }

        L1_L2__L1_S1__S2__S2_Test t;
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L1_S1__S2__S2_Test unused;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L1_S1__S2__S2_Test unused, L1_L2__L1_S1__S2__S2_Test t, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.unused = unused;
            this.t = t;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(r);
        }

        @Override
        public void purge() {
            unused = null;
            t = null;
            r = null;
        }

        L1_L2__L1_S1__S2__S2_Test t;
    }

    /**
     * actor3 is called without a result, so of the four API-check threads only actor1 and actor2
     * pass r on.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L1_S1__S2__S2_Test unused;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L1_S1__S2__S2_Test unused, L1_L2__L1_S1__S2__S2_Test t, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.unused = unused;
            this.t = t;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor3();
        }

        @Override
        public void purge() {
            unused = null;
            t = null;
            r = null;
        }

        L1_L2__L1_S1__S2__S2_Test t;
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__L1_S1__S2__S2_Test unused;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__L1_S1__S2__S2_Test unused, L1_L2__L1_S1__S2__S2_Test t, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.unused = unused;
            this.t = t;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor4();
        }

        @Override
        public void purge() {
            unused = null;
            t = null;
            r = null;
        }

        L1_L2__L1_S1__S2__S2_Test t;
    }

    /**
     * Builds one instance and one result and starts all four actors before any join, so their
     * calls may overlap. Joins run in order 1 to 4, and a stored throwable is rethrown right after
     * its join, which leaves the later threads unjoined and unpurged. Exactly one outcome is
     * recorded on success.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L2__L1_S1__S2__S2_Test t = new L1_L2__L1_S1__S2__S2_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, t, r);

        t1.start(); t2.start(); t3.start(); t4.start();
        t1.join(); if (t1.throwable() != null) { throw t1.throwable(); } t1.purge();
        t2.join(); if (t2.throwable() != null) { throw t2.throwable(); } t2.purge();
        t3.join(); if (t3.throwable() != null) { throw t3.throwable(); } t3.purge();
        t4.join(); if (t4.throwable() != null) { throw t4.throwable(); } t4.purge();

        // Runs only after all four threads have finished, so the arbiter sees the state every
        // actor left behind.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Each resource thread returns, as its long result, the allocation measured around its loop
     * over the first size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__L1_S1__S2__S2_Test[] t;
        IIIII_Result[] r;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L1_S1__S2__S2_Test[] t, IIIII_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.t = t;
            this.r = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The difference between two AllocProfileSupport.getAllocatedBytes() readings taken
            // around the loop becomes this thread's result.
            long ma = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(t, r, size);
            ma = AllocProfileSupport.getAllocatedBytes() - ma;
            return ma;
        }

        /**
         * Pairs instance c with result c, the same pairing the other three threads use, so all
         * four actors act on each instance.
         */
        private void evbelix_check_actor1(L1_L2__L1_S1__S2__S2_Test[] t, IIIII_Result[] r, int size) {
            for (int c = 0; c < size; c++) {
                t[c].actor1(r[c]);
            }
        }

        @Override
        public void purge() {
            t = null;
            r = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L1_S1__S2__S2_Test[] t;
        IIIII_Result[] r;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L1_S1__S2__S2_Test[] t, IIIII_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.t = t;
            this.r = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long ma = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(t, r, size);
            ma = AllocProfileSupport.getAllocatedBytes() - ma;
            return ma;
        }

        private void evbelix_check_actor2(L1_L2__L1_S1__S2__S2_Test[] t, IIIII_Result[] r, int size) {
            for (int c = 0; c < size; c++) {
                t[c].actor2(r[c]);
            }
        }

        @Override
        public void purge() {
            t = null;
            r = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L1_S1__S2__S2_Test[] t;
        IIIII_Result[] r;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L1_S1__S2__S2_Test[] t, IIIII_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.t = t;
            this.r = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long ma = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(t, r, size);
            ma = AllocProfileSupport.getAllocatedBytes() - ma;
            return ma;
        }

        /**
         * actor3 gets no result, so r[c] is filled only through actor1, actor2 and the arbiter.
         */
        private void evbelix_check_actor3(L1_L2__L1_S1__S2__S2_Test[] t, IIIII_Result[] r, int size) {
            for (int c = 0; c < size; c++) {
                t[c].actor3();
            }
        }

        @Override
        public void purge() {
            t = null;
            r = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__L1_S1__S2__S2_Test[] t;
        IIIII_Result[] r;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__L1_S1__S2__S2_Test[] t, IIIII_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.t = t;
            this.r = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long ma = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(t, r, size);
            ma = AllocProfileSupport.getAllocatedBytes() - ma;
            return ma;
        }

        private void evbelix_check_actor4(L1_L2__L1_S1__S2__S2_Test[] t, IIIII_Result[] r, int size) {
            for (int c = 0; c < size; c++) {
                t[c].actor4();
            }
        }

        @Override
        public void purge() {
            t = null;
            r = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount. Each runWith call is a full trial over d fresh instances
     * that adds its cost into res. Outcomes from the trial are recorded into the counter given at
     * construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Both slots are added to, not assigned, so repeated calls with the same array accumulate:
         * res[0] gathers allocation and res[1] elapsed nanoseconds.
         */
        @Override
        public void runWith(int d, long[] res) {
            long nanos = System.nanoTime();
            long mem = AllocProfileSupport.getAllocatedBytes();

            // Instances and results are created inside the measured window, so their allocation
            // counts toward mem.
            L1_L2__L1_S1__S2__S2_Test[] t = new L1_L2__L1_S1__S2__S2_Test[d];
            IIIII_Result[] r = new IIIII_Result[d];
            for (int c = 0; c < d; c++) {
                L1_L2__L1_S1__S2__S2_Test test = new L1_L2__L1_S1__S2__S2_Test();
                r[c] = new IIIII_Result();
                t[c] = test;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(t, r, d);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(t, r, d);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(t, r, d);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(t, r, d);

            // All four threads start before any join, so they run over the same d instances at
            // once. The join order only fixes the order in which their counts are added to res[0].
            t1.start(); t2.start(); t3.start(); t4.start();
            try {
                t1.join();
                // result() is read only after join returns. If join is interrupted, the catch
                // skips both the add and the purge for that thread.
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // should not come, ignore
            }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // should not come, ignore
            }
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // should not come, ignore
            }
            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // should not come, ignore
            }

            // The arbiter runs for every index after all joins. Recording is a separate pass, so
            // each of the d results is recorded once.
            for (int c = 0; c < d; c++) {
                t[c].arbiter(r[c]);
            }

            for (int c = 0; c < d; c++) {
                counter.record(r[c], 1);
            }

            nanos = System.nanoTime() - nanos;
            mem = AllocProfileSupport.getAllocatedBytes() - mem;

            // res[0] thus gets each thread's loop allocation plus the allocation of the whole
            // call, which already spans those loops and the setup. res[1] gets the wall time of
            // the whole call; for example, a call taking 2,000,000 ns adds 2,000,000 to res[1].
            res[0] += mem;
            res[1] += nanos;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        // The resource pass leaves stride sizing to the config, and every outcome produced while
        // probing still lands in counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Instances per round: for example, strideSize 100 and strideCount 10 give 1000 instances,
        // walked in 10 strides of 100.
        int totalStrides = config.strideSize * config.strideCount;

        L1_L2__L1_S1__S2__S2_Test[] t = new L1_L2__L1_S1__S2__S2_Test[totalStrides];
        IIIII_Result[] r = new IIIII_Result[totalStrides];
        for (int c = 0; c < totalStrides; c++) {
            t[c] = new L1_L2__L1_S1__S2__S2_Test();
            r[c] = new IIIII_Result();
        }

        // The first WorkerSync always has stopping false, so at least two rounds run. The first is
        // recorded and reset; a later one, whose sync was built after control.stopping turned
        // true, ends the loop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is swallowed and the run continues. Each actor thread later binds itself
        // to its own entry of localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(4);
        // All four threads get the same two arrays and a null test, so they index the same
        // instances.
        threads.add(new EvbelixThread_actor1(t, r, null));
        threads.add(new EvbelixThread_actor2(t, r, null));
        threads.add(new EvbelixThread_actor3(t, r, null));
        threads.add(new EvbelixThread_actor4(t, r, null));
        for (CounterThread thread : threads) thread.start();

        // With time 0 or less the sleep is skipped and stopping is raised at once. The threads
        // still run until a WorkerSync built after that point reaches them.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Threads read control.stopping only when building the next WorkerSync, so setting it ends
        // the run one round later. The returned threads have not been joined here.
        control.stopping = true;
        return threads;
    }

    /**
     * Final consume after the last round: it uses the same split as evbelix_consume_reinit but
     * does no reset, because no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2__L1_S1__S2__S2_Test[] t, IIIII_Result[] r, L1_L2__L1_S1__S2__S2_Test test, int totalStrides, int tid) {
        // Covers only the quarter for tid, so the four per-thread counters together record every
        // index once.
        int end = (tid+1)*totalStrides/4;
        for (int c = tid*totalStrides/4; c < end; c++) {
            IIIII_Result ri = r[c];
            t[c].arbiter(ri);
            counter.record(ri, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2__L1_S1__S2__S2_Test[] t, IIIII_Result[] r, L1_L2__L1_S1__S2__S2_Test test, int totalStrides, int tid) {
        // Multiplying before dividing makes the four quarters meet with no gap or overlap. For
        // example, totalStrides 10 gives tid 0 indexes 0-1, tid 1 2-4, tid 2 5-6 and tid 3 7-9.
        // The product (tid+1)*totalStrides has to fit in an int.
        int end = (tid+1)*totalStrides/4;
        for (int c = tid*totalStrides/4; c < end; c++) {
            IIIII_Result ri = r[c];
            L1_L2__L1_S1__S2__S2_Test  ti = t[c];
            // The arbiter reads the instance before x1 and x2 are cleared below.
            ti.arbiter(ri);
            // Only x1 and x2 are reset for the next round; no other state of the instance is
            // touched here.
            ti.x1 = 0;ti.x2 = 0;
            // Recorded after the arbiter and before r1..r5 are zeroed, so the counted outcome is
            // the one the arbiter completed.
            counter.record(ri, 1);
            // Zeroing r1..r5 gives the next round fresh results without allocating new objects.
            ri.r1 = 0;
            ri.r2 = 0;
            ri.r3 = 0;
            ri.r4 = 0;
            ri.r5 = 0;
        }
    }

    /**
     * Non-static, so it reads the runner's config, control and shared workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S1__S2__S2_Test[] t;
        IIIII_Result[] r;
        L1_L2__L1_S1__S2__S2_Test test;

        public EvbelixThread_actor1(L1_L2__L1_S1__S2__S2_Test[] t, IIIII_Result[] r, L1_L2__L1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.t = t;
            this.r = r;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            // Math.min below cuts the last stride at totalStrides; when totalStrides is a multiple
            // of capacity, every stride is full.
            int totalStrides = config.strideSize * config.strideCount;
            int capacity = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Actor 1 binds to slot 0 of the map; the other actors use slots 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            WorkerSync sync;
            while (true) {
                // Reread each round so a replacement published by the previous round's winner is
                // picked up.
                sync = workerSync;
                int lastStart = 0;
                int count = 0;
                while (lastStart < totalStrides) {
                    evbelix_stride_actor1(lastStart, Math.min(lastStart + capacity, totalStrides));
                    lastStart += capacity;
                    // count grows by 4 per stride, matching the four parties the WorkerSync was
                    // built with. With 10 strides the checkpoints passed are 4, 8, and so on up to
                    // 40.
                    count += 4;
                    sync.awaitCheckpoint(count);
                }

                // all done, nothing to do
                if (sync.stopping) {
                    // The stopping flag is fixed when this WorkerSync is built. The round that
                    // sees it is the last one, and its results are left for
                    // evbelix_ni_consume_final.
                    break;
                }

                // Records and resets quarter 0 before postUpdate; the other threads do the same
                // for quarters 1 to 3.
                evbelix_consume_reinit(counter, t, r, test, totalStrides, 0);

                // Only the thread for which tryStartUpdate returns true builds the next
                // WorkerSync. It copies control.stopping at that moment, which decides whether the
                // next round is the last.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Every thread calls this, winner or not, after the winner's write to workerSync.
                sync.postUpdate();
            }

            // Reached only after a round whose sync had stopping set. Those results were never
            // recorded, so they are recorded here without a reset.
            evbelix_ni_consume_final(counter, t, r, test, totalStrides, 0);
            return counter;
        }

        /**
         * Copies the arrays into locals and runs actor1 on indexes start to end-1, each with its
         * own result.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L2__L1_S1__S2__S2_Test[] t = this.t;
            IIIII_Result[] r = this.r;
            for (int c = start; c < end; c++) {
                L1_L2__L1_S1__S2__S2_Test test = t[c];
                IIIII_Result ri = r[c];
                int trap = ri.evbelix_trap;
                test.actor1(ri);
            }
        }

        /**
         * Clearing the fields means the finished thread no longer keeps the shared arrays
         * reachable.
         */
        @Override
        public void purge() {
            t = null;
            r = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S1__S2__S2_Test[] t;
        IIIII_Result[] r;
        L1_L2__L1_S1__S2__S2_Test test;

        public EvbelixThread_actor2(L1_L2__L1_S1__S2__S2_Test[] t, IIIII_Result[] r, L1_L2__L1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.t = t;
            this.r = r;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int totalStrides = config.strideSize * config.strideCount;
            int capacity = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Actor 2 binds to slot 1 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            WorkerSync sync;
            while (true) {
                sync = workerSync;
                int lastStart = 0;
                int count = 0;
                while (lastStart < totalStrides) {
                    // Walks the same strides in the same order as actor 1, so the checkpoint
                    // counts match across threads.
                    evbelix_stride_actor2(lastStart, Math.min(lastStart + capacity, totalStrides));
                    lastStart += capacity;
                    count += 4;
                    sync.awaitCheckpoint(count);
                }

                // all done, nothing to do
                if (sync.stopping) {
                    break;
                }

                // Records and resets quarter 1 of the arrays.
                evbelix_consume_reinit(counter, t, r, test, totalStrides, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            // Records quarter 1 of the final round without a reset.
            evbelix_ni_consume_final(counter, t, r, test, totalStrides, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            L1_L2__L1_S1__S2__S2_Test[] t = this.t;
            IIIII_Result[] r = this.r;
            for (int c = start; c < end; c++) {
                L1_L2__L1_S1__S2__S2_Test test = t[c];
                IIIII_Result ri = r[c];
                // The value read here is held in a local and not used afterwards.
                int trap = ri.evbelix_trap;
                test.actor2(ri);
            }
        }

        @Override
        public void purge() {
            t = null;
            r = null;
            test = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S1__S2__S2_Test[] t;
        IIIII_Result[] r;
        L1_L2__L1_S1__S2__S2_Test test;

        public EvbelixThread_actor3(L1_L2__L1_S1__S2__S2_Test[] t, IIIII_Result[] r, L1_L2__L1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.t = t;
            this.r = r;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int totalStrides = config.strideSize * config.strideCount;
            int capacity = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Actor 3 binds to slot 2 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            WorkerSync sync;
            while (true) {
                sync = workerSync;
                int lastStart = 0;
                int count = 0;
                while (lastStart < totalStrides) {
                    evbelix_stride_actor3(lastStart, Math.min(lastStart + capacity, totalStrides));
                    lastStart += capacity;
                    count += 4;
                    sync.awaitCheckpoint(count);
                }

                // all done, nothing to do
                if (sync.stopping) {
                    break;
                }

                // Records and resets quarter 2 of the arrays.
                evbelix_consume_reinit(counter, t, r, test, totalStrides, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            evbelix_ni_consume_final(counter, t, r, test, totalStrides, 2);
            return counter;
        }

        /**
         * actor3 takes no result, so r is read into a local but never indexed in this loop.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_L2__L1_S1__S2__S2_Test[] t = this.t;
            IIIII_Result[] r = this.r;
            for (int c = start; c < end; c++) {
                t[c].actor3();
            }
        }

        @Override
        public void purge() {
            t = null;
            r = null;
            test = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S1__S2__S2_Test[] t;
        IIIII_Result[] r;
        L1_L2__L1_S1__S2__S2_Test test;

        public EvbelixThread_actor4(L1_L2__L1_S1__S2__S2_Test[] t, IIIII_Result[] r, L1_L2__L1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.t = t;
            this.r = r;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int totalStrides = config.strideSize * config.strideCount;
            int capacity = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Actor 4 binds to slot 3 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            WorkerSync sync;
            while (true) {
                sync = workerSync;
                int lastStart = 0;
                int count = 0;
                while (lastStart < totalStrides) {
                    evbelix_stride_actor4(lastStart, Math.min(lastStart + capacity, totalStrides));
                    lastStart += capacity;
                    count += 4;
                    sync.awaitCheckpoint(count);
                }

                // all done, nothing to do
                if (sync.stopping) {
                    break;
                }

                // Records and resets quarter 3, the last, which ends at totalStrides exactly.
                evbelix_consume_reinit(counter, t, r, test, totalStrides, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            evbelix_ni_consume_final(counter, t, r, test, totalStrides, 3);
            return counter;
        }

        /**
         * Like actor 3, actor 4 is called with no result, so outcomes come only from actor1,
         * actor2 and the arbiter.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_L2__L1_S1__S2__S2_Test[] t = this.t;
            IIIII_Result[] r = this.r;
            for (int c = start; c < end; c++) {
                t[c].actor4();
            }
        }

        @Override
        public void purge() {
            t = null;
            r = null;
            test = null;
        }
    }

}
