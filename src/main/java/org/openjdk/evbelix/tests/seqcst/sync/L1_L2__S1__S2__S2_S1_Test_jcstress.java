/*
 * Runs a four-thread concurrency test on L1_L2__S1__S2__S2_S1_Test objects and tallies the
 * IIII_Result each instance produces. A sanity pass first runs every actor once on one shared
 * instance, then hands a TestResourceEstimator to config.adjustStrideCount. The main run builds
 * strideSize * strideCount instance/result pairs and starts four CounterThreads that sweep them
 * stride by stride, kept in step by a shared volatile WorkerSync. After each full pass, each
 * thread arbitrates, records and resets its own quarter of the pairs, then starts another pass.
 * Once control.stopping is set after config.time milliseconds, the next round ends the loop.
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
 * Runner for the four-actor test. Per-thread work lives in nested thread classes. The static ones
 * are used only by the sanity checks. The inner ones drive the timed run and read config, control
 * and workerSync from the enclosing instance.
 */
public final class L1_L2__S1__S2__S2_S1_Test_jcstress extends Runner<IIII_Result> {

    public L1_L2__S1__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Barrier shared by the four main-run threads for the current round. It is volatile because
     * one thread replaces it at the end of each round and the others must see the new instance
     * when they reread it at the top of their loop.
     */
    volatile WorkerSync workerSync;

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared instance and is the only API-check actor handed the result.
     * t is stored but never read, and the caller passes null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1__S2__S2_S1_Test t;
        L1_L2__S1__S2__S2_S1_Test s;
        IIII_Result r;


        public EvbelixThread_APICheck_actor1(L1_L2__S1__S2__S2_S1_Test t, L1_L2__S1__S2__S2_S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references so the test and result objects are no longer held through this
         * thread object after it has been joined.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Calls actor2 once on the shared instance; r is kept only to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1__S2__S2_S1_Test t;
        L1_L2__S1__S2__S2_S1_Test s;
        IIII_Result r;


        public EvbelixThread_APICheck_actor2(L1_L2__S1__S2__S2_S1_Test t, L1_L2__S1__S2__S2_S1_Test s, IIII_Result r) {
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
     * Calls actor3 once on the shared instance; r is kept only to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1__S2__S2_S1_Test t;
        L1_L2__S1__S2__S2_S1_Test s;
        IIII_Result r;


        public EvbelixThread_APICheck_actor3(L1_L2__S1__S2__S2_S1_Test t, L1_L2__S1__S2__S2_S1_Test s, IIII_Result r) {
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
     * Calls actor4 once on the shared instance; r is kept only to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1__S2__S2_S1_Test t;
        L1_L2__S1__S2__S2_S1_Test s;
        IIII_Result r;


        public EvbelixThread_APICheck_actor4(L1_L2__S1__S2__S2_S1_Test t, L1_L2__S1__S2__S2_S1_Test s, IIII_Result r) {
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
     * Exercises every actor exactly once on a single fresh instance and result, then arbitrates
     * and records that one outcome. Any exception an actor raises surfaces here rather than inside
     * the timed run.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L2__S1__S2__S2_S1_Test test = new L1_L2__S1__S2__S2_S1_Test();
        IIII_Result result = new IIII_Result();

        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread a4 = new EvbelixThread_APICheck_actor4(null, test, result);

        // All four are started before any join, so the actors can overlap on the shared instance.
        a1.start();
        a2.start();
        a3.start();
        a4.start();

        // Joins happen in order a1 to a4. If a1 failed, its throwable is thrown before a2 to a4
        // are joined or purged.
        a1.join(); if (a1.throwable() != null) throw a1.throwable(); a1.purge();
        a2.join(); if (a2.throwable() != null) throw a2.throwable(); a2.purge();
        a3.join(); if (a3.throwable() != null) throw a3.throwable(); a3.purge();
        a4.join(); if (a4.throwable() != null) throw a4.throwable(); a4.purge();

        // Runs only after all four joins, so the arbiter sees every actor's writes. Exactly one
        // result is recorded with weight 1.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Runs actor1 over every instance in the arrays without any barrier and returns the bytes
     * AllocProfileSupport reports as allocated during that sweep.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1__S2__S2_S1_Test[] sss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S2__S2_S1_Test[] sss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.sss = sss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The two reads bracket only the actor loop, so thread start-up is outside the
            // measured difference.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(sss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        /**
         * Walks indices 0 to size-1; sss and rs must each hold at least size non-null elements.
         */
        private void evbelix_check_actor1(final L1_L2__S1__S2__S2_S1_Test[] sss, final IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                sss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            sss = null;
            rs = null;
        }
    }


    /**
     * Same as the actor1 resource thread but calls actor2, which takes no result, so rs is held
     * only until purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1__S2__S2_S1_Test[] sss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S2__S2_S1_Test[] sss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.sss = sss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(sss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor2(final L1_L2__S1__S2__S2_S1_Test[] sss, final IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                sss[c].actor2();
            }
        }

        @Override
        public void purge() {
            sss = null;
            rs = null;
        }
    }


    /**
     * Resource-check counterpart for actor3; like actor2, it never touches rs.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1__S2__S2_S1_Test[] sss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S2__S2_S1_Test[] sss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.sss = sss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(sss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor3(final L1_L2__S1__S2__S2_S1_Test[] sss, final IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                sss[c].actor3();
            }
        }

        @Override
        public void purge() {
            sss = null;
            rs = null;
        }
    }


    /**
     * Resource-check counterpart for actor4; like actor2, it never touches rs.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S1__S2__S2_S1_Test[] sss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S2__S2_S1_Test[] sss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.sss = sss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(sss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor4(final L1_L2__S1__S2__S2_S1_Test[] sss, final IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                sss[c].actor4();
            }
        }

        @Override
        public void purge() {
            sss = null;
            rs = null;
        }
    }


    /**
     * Measures one full pass of size instances. It adds allocation to results[0] and elapsed
     * nanoseconds to results[1], and records every outcome in the counter it was built with.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Both start marks are taken before the arrays are allocated, so setup cost is
            // included in the totals added at the end.
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();

            L1_L2__S1__S2__S2_S1_Test[] sss = new L1_L2__S1__S2__S2_S1_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L2__S1__S2__S2_S1_Test s = new L1_L2__S1__S2__S2_S1_Test();
                IIII_Result r = new IIII_Result();

                sss[c] = s;
                rs[c] = r;
            }

            // Unlike the main run, these threads are not synchronised per stride. Each sweeps all
            // size instances at its own pace.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(sss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(sss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(sss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(sss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's byte count is not added and it is not
            // purged, but the remaining threads are still joined.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
                // Nothing to do
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
                // Nothing to do
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {
                // Nothing to do
            }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {
                // Nothing to do
            }

            // Arbitration starts only after all joins. Interrupted joins fall through, so this is
            // the first point where all actor sweeps are expected to be done.
            for (int c = 0; c < size; c++) {
                sss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }


            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            // results[0] gets the whole-run allocation delta on top of the per-thread deltas added
            // above. For example, threads reporting 100 bytes each plus a whole-run delta of 1000
            // add 1400 in total.
            results[0] += endMem - startMem;
            results[1] += endTime - startTime;
        }
    }

    /**
     * Delegates to the config, which calls back into runWith with sizes of its choosing.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 5 give 500 pairs, which every thread sweeps
        // in 5 strides of 100.
        int totalSize = config.strideSize * config.strideCount;
        L1_L2__S1__S2__S2_S1_Test[] sss = new L1_L2__S1__S2__S2_S1_Test[totalSize];
        IIII_Result[] rs = new IIII_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            L1_L2__S1__S2__S2_S1_Test s = new L1_L2__S1__S2__S2_S1_Test();
            IIII_Result r = new IIII_Result();
            sss[c] = s;
            rs[c] = r;
        }


        // Must exist before the threads start, since each reads workerSync as its first step in
        // every round.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // Binding failures are ignored, and the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing
            }
        }
                // Thread order fixes each thread's index: actor1 to actor4 use affinity slots and
                // result quarters 0 to 3.
                ArrayList<CounterThread<IIII_Result>> endThreads = new ArrayList<CounterThread<IIII_Result>>(4);
        endThreads.add(new EvbelixThread_actor1(sss, rs, null));
        endThreads.add(new EvbelixThread_actor2(sss, rs, null));
        endThreads.add(new EvbelixThread_actor3(sss, rs, null));
        endThreads.add(new EvbelixThread_actor4(sss, rs, null));

        for (CounterThread<IIII_Result> t : endThreads) {
            t.start();
        }

        // When config.time is zero or negative, there is no sleep and the stop flag is raised
        // almost at once. The first round still completes and goes through reinit, because its
        // WorkerSync was built with false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }

        // Only WorkerSync instances built after this point carry the stop flag. A round already
        // under way finishes normally, and the threads stop at the end of the following round.
        control.stopping = true;

        return endThreads;
    }

    /**
     * Arbitrates and records the quarter of the pairs owned by threadNum without resetting them;
     * used on the last round. With totalSize 10, threads 0 to 3 get [0,2), [2,5), [5,7) and
     * [7,10), which covers every index exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter,
                       L1_L2__S1__S2__S2_S1_Test[] sss, IIII_Result[] rs,
                       L1_L2__S1__S2__S2_S1_Test sample,
                       int totalSize, int threadNum) {
        // Multiplying before dividing spreads any remainder across threads. The products stay
        // within int range only while totalSize * 4 fits in an int.
        int start = (totalSize * threadNum)      / 4;
        int stop  = (totalSize * (threadNum + 1)) / 4;
        for (int c = start; c < stop; c++) {
            IIII_Result r = rs[c];
            evbelix_ni_arbiter_final(sss[c], r);
            counter.record(r, 1);
        }
    }
    /**
     * A separate method gives this call site its own frame, apart from the loop above.
     */
    private static void evbelix_ni_arbiter_final(L1_L2__S1__S2__S2_S1_Test t, IIII_Result r) {
        t.arbiter(r);
    }


    /**
     * Per-round consumer with the same quarter split as the final one. Each pair is arbitrated,
     * recorded and then reset, so the same objects can be reused in the next pass.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter,
                       L1_L2__S1__S2__S2_S1_Test[] sss, IIII_Result[] rs,
                       L1_L2__S1__S2__S2_S1_Test sample,
                       int totalSize, int threadNum) {
        int start = (totalSize * threadNum)      / 4;
        int stop  = (totalSize * (threadNum + 1)) / 4;
        for (int c = start; c < stop; c++) {
            IIII_Result r = rs[c];
            L1_L2__S1__S2__S2_S1_Test t = sss[c];
            evbelix_consume_reinit_final(t, r);
            counter.record(r, 1);
            // Resetting after record keeps the recorded values intact. Resetting first would
            // record zeros.
            evbelix_reinit(t, r);
        }
    }
    private static void evbelix_consume_reinit_final(L1_L2__S1__S2__S2_S1_Test t, IIII_Result r) {
        t.arbiter(r);
    }
    /**
     * Returns the test fields and all four result slots to 0, the starting state the next pass
     * expects.
     */
    private static void evbelix_reinit(L1_L2__S1__S2__S2_S1_Test t, IIII_Result r) {
        t.x1 = 0;
        t.x2 = 0;
        r.r1 = 0;
        r.r2 = 0;
        r.r3 = 0;
        r.r4 = 0;
    }

    /**
     * Inner class so it can reach config, control and workerSync. Runs actor1 over every instance
     * each round, then consumes result quarter 0, and returns its own Counter when the run stops.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L2__S1__S2__S2_S1_Test[] sss;
        IIII_Result[] rs;
        L1_L2__S1__S2__S2_S1_Test sample;

        public EvbelixThread_actor1(L1_L2__S1__S2__S2_S1_Test[] sss, IIII_Result[] rs, L1_L2__S1__S2__S2_S1_Test sample) {
            super("EvbelixThread_actor1");
            this.sss = sss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops in rounds. Each round sweeps all strides in step with the other three threads,
         * checks the stop flag, consumes its quarter, and helps publish the next WorkerSync.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to this thread; the other actors use slots 1
                // to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Reading the shared field once per round means a replacement made by another
                // thread mid-round does not change which barrier this round uses.
                WorkerSync sync = workerSync;
                int c1;
                int c2;

                int ct = 0;
                // After stride k, ct equals 4k, a running total that grows by four per stride,
                // matching the four parties the WorkerSync was built for.
                for (int c = 0; c < totalSize; c += strideSize) {
                    c1 = c;
                    c2 = c + strideSize;
                    evbelix_stride_actor1(c1, c2);
                    ct += 4;
                    sync.awaitCheckpoint(ct);
                }

                // Tested only after the full sweep, so every instance has seen all four actors
                // before the final consume.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, sss, rs, sample, totalSize, 0);
                    break;
                }

                // Touches only quarter 0, so the four threads reset disjoint index ranges in
                // parallel.
                evbelix_consume_reinit(counter, sss, rs, sample, totalSize, 0);

                // Pick up the next guy
                if (sync.tryStartUpdate()) {
                    // Only the thread that wins tryStartUpdate builds the next barrier. It copies
                    // the current value of control.stopping, which is how the stop request reaches
                    // the workers.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by winner and losers alike after the update attempt, before any thread
                // starts the next round.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Copies the fields into locals once, then applies actor1 to each index in [c1, c2),
         * passing the paired result.
         */
        private void evbelix_stride_actor1(int c1, int c2) {
            L1_L2__S1__S2__S2_S1_Test[] sss = this.sss;
            IIII_Result[] rs = this.rs;
            for (int c = c1; c < c2; c++) {
                L1_L2__S1__S2__S2_S1_Test s = sss[c];
                IIII_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;

                evbelix_actor1_final(s, r);
            }
        }
        private void evbelix_actor1_final(L1_L2__S1__S2__S2_S1_Test s, IIII_Result r) {
            s.actor1(r);
        }



        @Override
        public void purge() {
            sss = null;
            rs = null;
            sample = null;
        }
    }



    /**
     * Same round structure as the actor1 thread, but runs actor2, uses affinity slot 1 and
     * consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L2__S1__S2__S2_S1_Test[] sss;
        IIII_Result[] rs;
        L1_L2__S1__S2__S2_S1_Test sample;

        public EvbelixThread_actor2(L1_L2__S1__S2__S2_S1_Test[] sss, IIII_Result[] rs, L1_L2__S1__S2__S2_S1_Test sample) {
            super("EvbelixThread_actor2");
            this.sss = sss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Identical protocol to the actor1 loop. Only the actor called and the thread index 1
         * differ.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int c1;
                int c2;

                int ct = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    c1 = c;
                    c2 = c + strideSize;
                    evbelix_stride_actor2(c1, c2);
                    ct += 4;
                    sync.awaitCheckpoint(ct);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, sss, rs, sample, totalSize, 1);
                    break;
                }

                // Touches only quarter 1, disjoint from the other threads' ranges.
                evbelix_consume_reinit(counter, sss, rs, sample, totalSize, 1);

                // Pick up the next guy
                if (sync.tryStartUpdate()) {
                    // The winning thread among the four builds the next barrier carrying the
                    // current stop flag.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * actor2 takes no result, so only the instance array is used in the loop.
         */
        private void evbelix_stride_actor2(int c1, int c2) {
            L1_L2__S1__S2__S2_S1_Test[] sss = this.sss;
            IIII_Result[] rs = this.rs;
            for (int c = c1; c < c2; c++) {
                L1_L2__S1__S2__S2_S1_Test s = sss[c];
                evbelix_actor2_final(s);
            }
        }
        private void evbelix_actor2_final(L1_L2__S1__S2__S2_S1_Test s) {
            s.actor2();
        }



        @Override
        public void purge() {
            sss = null;
            rs = null;
            sample = null;
        }
    }



    /**
     * Same round structure as the actor1 thread, but runs actor3, uses affinity slot 2 and
     * consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L2__S1__S2__S2_S1_Test[] sss;
        IIII_Result[] rs;
        L1_L2__S1__S2__S2_S1_Test sample;

        public EvbelixThread_actor3(L1_L2__S1__S2__S2_S1_Test[] sss, IIII_Result[] rs, L1_L2__S1__S2__S2_S1_Test sample) {
            super("EvbelixThread_actor3");
            this.sss = sss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Identical protocol to the actor1 loop, with thread index 2 passed to both consumers.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int c1;
                int c2;

                int ct = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    c1 = c;
                    c2 = c + strideSize;
                    evbelix_stride_actor3(c1, c2);
                    ct += 4;
                    sync.awaitCheckpoint(ct);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, sss, rs, sample, totalSize, 2);
                    break;
                }

                evbelix_consume_reinit(counter, sss, rs, sample, totalSize, 2);

                // Pick up the next guy
                if (sync.tryStartUpdate()) {
                    // Whichever thread wins the update builds the next barrier, so this may or may
                    // not be the one that publishes it.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * actor3 takes no result, so only the instance array is used in the loop.
         */
        private void evbelix_stride_actor3(int c1, int c2) {
            L1_L2__S1__S2__S2_S1_Test[] sss = this.sss;
            IIII_Result[] rs = this.rs;
            for (int c = c1; c < c2; c++) {
                L1_L2__S1__S2__S2_S1_Test s = sss[c];
                evbelix_actor3_final(s);
            }
        }
        private void evbelix_actor3_final(L1_L2__S1__S2__S2_S1_Test s) {
            s.actor3();
        }



        @Override
        public void purge() {
            sss = null;
            rs = null;
            sample = null;
        }
    }



    /**
     * Same round structure as the actor1 thread, but runs actor4, uses affinity slot 3 and
     * consumes the last quarter, which always ends at totalSize.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L2__S1__S2__S2_S1_Test[] sss;
        IIII_Result[] rs;
        L1_L2__S1__S2__S2_S1_Test sample;

        public EvbelixThread_actor4(L1_L2__S1__S2__S2_S1_Test[] sss, IIII_Result[] rs, L1_L2__S1__S2__S2_S1_Test sample) {
            super("EvbelixThread_actor4");
            this.sss = sss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Identical protocol to the actor1 loop, with thread index 3 passed to both consumers.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int c1;
                int c2;

                int ct = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    c1 = c;
                    c2 = c + strideSize;
                    evbelix_stride_actor4(c1, c2);
                    ct += 4;
                    sync.awaitCheckpoint(ct);
                }

                if (sync.stopping) {
                    // Index 3 gives stop = totalSize * 4 / 4 = totalSize, so the final consume
                    // reaches the last pair.
                    evbelix_ni_consume_final(counter, sss, rs, sample, totalSize, 3);
                    break;
                }

                evbelix_consume_reinit(counter, sss, rs, sample, totalSize, 3);

                // Pick up the next guy
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * actor4 takes no result, so only the instance array is used in the loop.
         */
        private void evbelix_stride_actor4(int c1, int c2) {
            L1_L2__S1__S2__S2_S1_Test[] sss = this.sss;
            IIII_Result[] rs = this.rs;
            for (int c = c1; c < c2; c++) {
                L1_L2__S1__S2__S2_S1_Test s = sss[c];
                evbelix_actor4_final(s);
            }
        }
        private void evbelix_actor4_final(L1_L2__S1__S2__S2_S1_Test s) {
            s.actor4();
        }



        /**
         * Clears the array references once the thread has been joined, so they can be collected.
         */
        @Override
        public void purge() {
            sss = null;
            rs = null;
            sample = null;
        }
    }


}
