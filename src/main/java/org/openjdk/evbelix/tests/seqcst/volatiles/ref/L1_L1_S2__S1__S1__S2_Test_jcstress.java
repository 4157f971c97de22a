/*
 * Runs a four-actor concurrency test over L1_L1_S2__S1__S1__S2_Test objects and tallies each
 * instance's arbitrated LLLL_Result in a Counter. sanityCheck first runs every actor once on a
 * single shared instance. It then hands a ResourceEstimator to config.adjustStrideCount, which
 * runs all actors over arrays of a given size while measuring allocation and elapsed time.
 * internalRun allocates strideSize * strideCount instance/result pairs, starts one CounterThread
 * per actor, and sets control.stopping after config.time milliseconds. Each worker walks the whole
 * array in strideSize chunks, meeting the others at WorkerSync checkpoints, then arbitrates and
 * records its own quarter; one worker installs a fresh WorkerSync per round until a round's sync
 * carries the stopping flag.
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
 * Test instances and results are shared by index across all four actor threads: slot c of ss
 * always pairs with slot c of rs, and every actor touches every slot during a round.
 */
public final class L1_L1_S2__S1__S1__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Read by each worker at the top of every round and replaced by exactly one worker between
     * rounds; volatile so the replacement is seen by the others when they start the next round.
     */
    volatile WorkerSync workerSync;

    public L1_L1_S2__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * One-shot thread for the API check; actor1 is the only actor that receives the result object,
     * so it alone writes into r. The t field is always passed as null by evbelix_sanityCheck_API.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1_S2__S1__S1__S2_Test t;
        L1_L1_S2__S1__S1__S2_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor1(L1_L1_S2__S1__S1__S2_Test t, L1_L1_S2__S1__S1__S2_Test s, LLLL_Result r) {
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
            // Drops the thread's references to the test and result once it has been joined.
            this.s = null;
            this.t = null;
            this.r = null;
        }
    }

    /**
     * One-shot API-check thread for actor2, which takes no result argument; r is held only so the
     * four check threads share one constructor shape.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1_S2__S1__S1__S2_Test t;
        L1_L1_S2__S1__S1__S2_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor2(L1_L1_S2__S1__S1__S2_Test t, L1_L1_S2__S1__S1__S2_Test s, LLLL_Result r) {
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
            this.s = null;
            this.t = null;
            this.r = null;
        }
    }

    /**
     * One-shot API-check thread for actor3; same shape as the other API-check threads, calling
     * only actor3 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1_S2__S1__S1__S2_Test t;
        L1_L1_S2__S1__S1__S2_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor3(L1_L1_S2__S1__S1__S2_Test t, L1_L1_S2__S1__S1__S2_Test s, LLLL_Result r) {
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
            this.s = null;
            this.t = null;
            this.r = null;
        }
    }

    /**
     * One-shot API-check thread for actor4; same shape as the other API-check threads, calling
     * only actor4 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1_S2__S1__S1__S2_Test t;
        L1_L1_S2__S1__S1__S2_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor4(L1_L1_S2__S1__S1__S2_Test t, L1_L1_S2__S1__S1__S2_Test s, LLLL_Result r) {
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
            this.s = null;
            this.t = null;
            this.r = null;
        }
    }

    /**
     * All four actors run concurrently on the same single instance, but only one outcome is
     * recorded, so this checks that the actor and arbiter methods can be called, not how often
     * outcomes occur.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> result) throws Throwable {
        L1_L1_S2__S1__S1__S2_Test test = new L1_L1_S2__S1__S1__S2_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread t_actor3 = new EvbelixThread_APICheck_actor3(null, test, r);
        VoidThread t_actor4 = new EvbelixThread_APICheck_actor4(null, test, r);
        t_actor1.start();
        t_actor2.start();
        t_actor3.start();
        t_actor4.start();
        // Threads are joined in actor order, and the first stored throwable found in that order is
        // rethrown; later threads are then left unjoined and unpurged.
        t_actor1.join();
        if (t_actor1.throwable() != null) {
            throw t_actor1.throwable();
        }
        t_actor1.purge();
        t_actor2.join();
        if (t_actor2.throwable() != null) {
            throw t_actor2.throwable();
        }
        t_actor2.purge();
        t_actor3.join();
        if (t_actor3.throwable() != null) {
            throw t_actor3.throwable();
        }
        t_actor3.purge();
        t_actor4.join();
        if (t_actor4.throwable() != null) {
            throw t_actor4.throwable();
        }
        t_actor4.purge();
        // The arbiter runs only after all four joins, so it sees every actor's writes before
        // filling in the result.
        test.arbiter(r);
        result.record(r, 1);
    }

    /**
     * Sizing thread for actor1: runs the actor across the first size slots and returns the bytes
     * allocated while doing so, as reported by AllocProfileSupport before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1_S2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_L1_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long sizeStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The return value is the allocation delta; TestResourceEstimator adds it into
            // resources[0].
            return AllocProfileSupport.getAllocatedBytes() - sizeStart;
        }

        private void evbelix_check_actor1(L1_L1_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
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
    
    /**
     * Sizing thread for actor2; same measurement as the actor1 thread, but calls actor2() without
     * touching rs.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1_S2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_L1_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long sizeStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - sizeStart;
        }

        private void evbelix_check_actor2(L1_L1_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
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
    
    /**
     * Sizing thread for actor3; same measurement as the actor1 thread, calling actor3() on each of
     * the first size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1_S2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_L1_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long sizeStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - sizeStart;
        }

        private void evbelix_check_actor3(L1_L1_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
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
    
    /**
     * Sizing thread for actor4; same measurement as the actor1 thread, calling actor4() on each of
     * the first size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1_S2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_L1_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long sizeStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - sizeStart;
        }

        private void evbelix_check_actor4(L1_L1_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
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
     * Callback given to config.adjustStrideCount: each runWith call executes one full round of
     * size instances and adds its cost into the caller's resources array, whose index 0 gathers
     * bytes and index 1 gathers nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] resources) {
            // Start marks are taken before the arrays are built, so the totals added at the end
            // include array and object allocation as well as the actor runs.
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            // A fresh pair of arrays is built on every call; size sets both array lengths, and a
            // size of 0 runs the threads over nothing and records no results.
            L1_L1_S2__S1__S1__S2_Test[] ss = new L1_L1_S2__S1__S1__S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L1_S2__S1__S1__S2_Test s = new L1_L1_S2__S1__S1__S2_Test();
                rs[c] = new LLLL_Result();
                ss[c] = s;
            }

            // All four threads share the same arrays, so each slot is exercised by every actor
            // concurrently, just as in the timed run.
            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t_actor1.start();
            t_actor2.start();
            t_actor3.start();
            t_actor4.start();
            // If a join is interrupted, that thread's allocation is neither added nor purged, and
            // the method goes on to the next thread.
            try {
                t_actor1.join();
                resources[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t_actor2.join();
                resources[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t_actor3.join();
                resources[0] += t_actor3.result();
                t_actor3.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t_actor4.join();
                resources[0] += t_actor4.result();
                t_actor4.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            
            // The arbiter pass runs only after all joins, so each result reflects the final state
            // of its instance.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Every arbitrated result is recorded once into the shared counter, so sizing runs add
            // to the same tallies as the API check.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // resources[0] gets both the per-thread allocation deltas added above and this
            // whole-call delta, so allocation inside the actor threads can be counted twice; for
            // example, 100 bytes per thread plus 500 overall gives 900.
            resources[0] += endBytes - startBytes;
            // Elapsed wall time covers setup, the actor runs, arbitration and recording.
            resources[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> result) throws Throwable {
        TestResourceEstimator re = new TestResourceEstimator(result);
        // The config decides the stride count from what the estimator reports; the test arrays
        // used by internalRun are sized from strideSize and strideCount afterwards.
        config.adjustStrideCount(re);
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Total slots per round; for example, strideSize 10 and strideCount 3 give 30
        // instance/result pairs.
        int stride = config.strideSize * config.strideCount;

        L1_L1_S2__S1__S1__S2_Test[] ss = new L1_L1_S2__S1__S1__S2_Test[stride];
        LLLL_Result[] rs = new LLLL_Result[stride];
        for (int c = 0; c < stride; c++) {
            L1_L1_S2__S1__S1__S2_Test s = new L1_L1_S2__S1__S1__S2_Test();
            rs[c] = new LLLL_Result();
            ss[c] = s;
        }

        // The first sync is created with stopping false and 4 participants, one per actor thread.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start so that any sync built between rounds reflects this run,
        // not a previous one.
        control.stopping = false;
        if (config.localAffinity) {
            // Exceptions from binding are ignored, so a run continues without affinity when
            // binding fails.
            try { AffinitySupport.tryBind(); } catch (Exception e) {}
        }
        ArrayList<CounterThread<LLLL_Result>> ts = new ArrayList<>(4);
        // The local_test argument is null for all four workers; they operate only on the shared
        // arrays.
        ts.add(new EvbelixThread_actor1(ss, rs, null));
        ts.add(new EvbelixThread_actor2(ss, rs, null));
        ts.add(new EvbelixThread_actor3(ss, rs, null));
        ts.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLLL_Result> t : ts) {
            t.start();
        }

        // Explicit sleep for the running time
        if (config.time > 0) {
            // An interrupted sleep just ends the wait early; control.stopping is still set below.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Workers do not read this flag directly; it reaches them only through the stopping value
        // of the next WorkerSync a worker creates, so at least one more full round runs after this
        // line.
        control.stopping = true;
        return ts;
    }

    /**
     * Arbitrates and records one quarter of the slots without resetting them, since the calling
     * worker returns straight afterwards and the arrays are not run again.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_L1_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_L1_S2__S1__S1__S2_Test srcTest, int stride, int index) {
        // Integer division splits the stride into four contiguous, non-overlapping ranges that
        // cover it all; with stride 30, indexes 0 to 3 get [0,7), [7,15), [15,22) and [22,30).
        int ss_start = stride * index / 4;
        int ss_end = stride * (index + 1) / 4;
        for (int c = ss_start; c < ss_end; c++) {
            LLLL_Result r = rs[c];
            {
                L1_L1_S2__S1__S1__S2_Test s = ss[c];
                s.arbiter(r);
                counter.record(r, 1);

            }
        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final, but after recording it also clears the
     * instance and result fields so the slot can be run again in the next round.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_L1_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_L1_S2__S1__S1__S2_Test srcTest, int stride, int index) {
        int ss_start = stride * index / 4;
        int ss_end = stride * (index + 1) / 4;
        for (int c = ss_start; c < ss_end; c++) {
            LLLL_Result r = rs[c];
            {
                L1_L1_S2__S1__S1__S2_Test s = ss[c];
                s.arbiter(r);
                // x1 and x2 are cleared only after arbiter has read them, so the next round's
                // actors start from null fields.
                s.x1 = null;
                s.x2 = null;
                counter.record(r, 1);

            }
            {
                // The result fields are cleared after record, so the counter has already taken
                // this round's values before they are reset.
                r.r1 = null;
                r.r2 = null;
                r.r3 = null;
                r.r4 = null;
            }
        }
    }

    /**
     * Timed worker for actor1; an inner class because it reads config, control and the shared
     * workerSync of the runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {

        L1_L1_S2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L1_S2__S1__S1__S2_Test local_test;

        public EvbelixThread_actor1(L1_L1_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_L1_S2__S1__S1__S2_Test local_test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.local_test = local_test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            // Worker loops recompute the stride from config, which matches the array length
            // allocated in internalRun as long as the config is not changed in between.
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            // Worker k binds to localAffinityMap[k], here index 0 for actor1.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per round into a local, so a replacement installed
                // mid-round by another worker does not affect this round's checkpoints.
                WorkerSync sync = workerSync;
                int v = 0;
                // One chunk per pass; with strideSize 10 and stride 30 this runs slots [0,10),
                // [10,20) and [20,30).
                for (int c = 0; c < stride; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // v grows by 4 per chunk, matching the 4 participants, so the checkpoints for
                    // three chunks are 4, 8 and 12.
                    v += 4;
                    sync.awaitCheckpoint(v);
                }
                // Only a sync created after control.stopping was set has this flag, so the final
                // round still runs every chunk before each worker consumes its quarter and
                // returns.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 0);
                    return counter;
                }
                // Consume the results
                evbelix_consume_reinit(counter, ss, rs, null, stride, 0);

                // Set up the sync for the next round
                if (sync.tryStartUpdate()) {
                    // Only the worker for which tryStartUpdate succeeds builds the next sync,
                    // copying the current control.stopping into it.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, including the one that built the new sync, before it
                // goes back to read workerSync for the next round.
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on slots [start, end) with the paired result, since actor1 is the only actor
         * that writes into rs.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L1_S2__S1__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L1_S2__S1__S1__S2_Test t = ss[c];
                LLLL_Result r = rs[c];
                int trap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            local_test = null;
        }
    }

    /**
     * Timed worker for actor2; same round, checkpoint and consume structure as the actor1 worker,
     * with affinity slot 1 and consume quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {

        L1_L1_S2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L1_S2__S1__S1__S2_Test local_test;

        public EvbelixThread_actor2(L1_L1_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_L1_S2__S1__S1__S2_Test local_test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.local_test = local_test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Index 1 of the affinity map belongs to the second actor thread.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int v = 0;
                for (int c = 0; c < stride; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    v += 4;
                    sync.awaitCheckpoint(v);
                }
                if (sync.stopping) {
                    // Quarter 1 covers [stride/4, stride*2/4), so each worker arbitrates a
                    // distinct quarter.
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 1);
                    return counter;
                }
                // Consume the results
                evbelix_consume_reinit(counter, ss, rs, null, stride, 1);

                // Set up the sync for the next round
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor2 on slots [start, end); actor2 takes no result argument.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_L1_S2__S1__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L1_S2__S1__S1__S2_Test t = ss[c];
                t.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            local_test = null;
        }
    }

    /**
     * Timed worker for actor3; same round, checkpoint and consume structure as the actor1 worker,
     * with affinity slot 2 and consume quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {

        L1_L1_S2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L1_S2__S1__S1__S2_Test local_test;

        public EvbelixThread_actor3(L1_L1_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_L1_S2__S1__S1__S2_Test local_test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.local_test = local_test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Index 2 of the affinity map belongs to the third actor thread.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int v = 0;
                for (int c = 0; c < stride; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    v += 4;
                    sync.awaitCheckpoint(v);
                }
                if (sync.stopping) {
                    // Quarter 2 covers [stride*2/4, stride*3/4).
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 2);
                    return counter;
                }
                // Consume the results
                evbelix_consume_reinit(counter, ss, rs, null, stride, 2);

                // Set up the sync for the next round
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on slots [start, end); actor3 takes no result argument.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_L1_S2__S1__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L1_S2__S1__S1__S2_Test t = ss[c];
                t.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            local_test = null;
        }
    }

    /**
     * Timed worker for actor4; same round, checkpoint and consume structure as the actor1 worker,
     * with affinity slot 3 and consume quarter 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {

        L1_L1_S2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L1_S2__S1__S1__S2_Test local_test;

        public EvbelixThread_actor4(L1_L1_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_L1_S2__S1__S1__S2_Test local_test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.local_test = local_test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Index 3 of the affinity map belongs to the fourth actor thread.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int v = 0;
                for (int c = 0; c < stride; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    v += 4;
                    sync.awaitCheckpoint(v);
                }
                if (sync.stopping) {
                    // Quarter 3 ends at stride itself, so the last slot is always covered even
                    // when stride is not divisible by four.
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 3);
                    return counter;
                }
                // Consume the results
                evbelix_consume_reinit(counter, ss, rs, null, stride, 3);

                // Set up the sync for the next round
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on slots [start, end); actor4 takes no result argument.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_L1_S2__S1__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L1_S2__S1__S1__S2_Test t = ss[c];
                t.actor4();
            }
        }

        /**
         * Drops the worker's references to the shared arrays after it has finished.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            local_test = null;
        }
    }

}
