/*
 * Runs four actor methods of L1_L2_S1__S1__S2__S2_Test at the same time, each on its own thread,
 * over shared arrays of test and LLLL_Result instances. It then calls arbiter on each instance and
 * tallies the results in a Counter. Before the timed run, sanityCheck executes one instance on
 * four plain threads and rethrows anything they threw, then hands a TestResourceEstimator to
 * config.adjustStrideCount. internalRun fills the arrays with strideSize times strideCount
 * instances and starts four CounterThreads that meet at a WorkerSync checkpoint after every
 * stride. It then sleeps for config.time milliseconds and raises control.stopping, which reaches
 * the workers through the next WorkerSync that one of them installs between rounds.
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
 * Runner parameterised with LLLL_Result; the config and control used throughout are inherited from
 * Runner or its supertypes, since this class declares neither.
 */
public final class L1_L2_S1__S1__S2__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Synchronizer for the current round, read by each worker at the start of every round and
     * replaced by one worker between rounds; volatile so a replacement written by one worker is
     * visible to the others when they read it next.
     */
    volatile WorkerSync workerSync;

    public L1_L2_S1__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception from any actor ends the call before stride sizing
     * starts; exceptions propagate to the caller.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Each of the four APICheck classes calls one actor method once on the same object s; only
     * actor1 is given the result r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2_S1__S1__S2__S2_Test t;
        L1_L2_S1__S1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2_S1__S1__S2__S2_Test t, L1_L2_S1__S1__S2__S2_Test s, LLLL_Result r) {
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
            // Drops the references so this finished thread object no longer keeps the test and
            // result reachable.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2_S1__S1__S2__S2_Test t;
        L1_L2_S1__S1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2_S1__S1__S2__S2_Test t, L1_L2_S1__S1__S2__S2_Test s, LLLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2_S1__S1__S2__S2_Test t;
        L1_L2_S1__S1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2_S1__S1__S2__S2_Test t, L1_L2_S1__S1__S2__S2_Test s, LLLL_Result r) {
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
        L1_L2_S1__S1__S2__S2_Test t;
        L1_L2_S1__S1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2_S1__S1__S2__S2_Test t, L1_L2_S1__S1__S2__S2_Test s, LLLL_Result r) {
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
     * Runs one test instance with all four actors on separate threads, then judges and records
     * that single outcome, so each actor method runs once before the timed run.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_L2_S1__S1__S2__S2_Test test = new L1_L2_S1__S1__S2__S2_Test();
        LLLL_Result result = new LLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
        // All four threads are started before any join, so the actor calls may overlap.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in start order; if t1 failed, its throwable is rethrown before t2 to
        // t4 are joined, so only the first failure in this order surfaces.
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
        // arbiter runs only after all four joins returned without a throwable; join gives
        // happens-before, so arbiter sees every actor's writes.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Resource-check worker for actor1: calls actor1 on each of the first size instances and
     * reports how many bytes AllocProfileSupport counted meanwhile.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2_S1__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_L2_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The difference covers only the loop; TestResourceEstimator adds it to
            // timeAndBytes[0].
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(L1_L2_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            // Indexes 0 to size-1, so ss and rs must hold at least size elements; runWith
            // allocates them with exactly size.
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

    /**
     * Same as the actor1 check, except that actor2 is given only the test object; rs is stored and
     * purged but not passed.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2_S1__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_L2_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_L2_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2_S1__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_L2_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_L2_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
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
        L1_L2_S1__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_L2_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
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

        private void evbelix_check_actor4(L1_L2_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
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
     * Sizing probe handed to config.adjustStrideCount: each runWith call does one full run over
     * size fresh instances, records their outcomes in the shared counter and adds its cost to
     * timeAndBytes.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * timeAndBytes[0] collects bytes and timeAndBytes[1] nanoseconds, both added to rather
         * than overwritten, so a caller can sum several calls. Example: actor threads reporting
         * 100, 200, 0 and 50 bytes plus 1000 bytes measured between startBytes and finishBytes
         * make index 0 grow by 1350.
         */
        @Override
        public void runWith(int size, long[] timeAndBytes) {
            long start = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            // New arrays on each call, so every size is measured from newly constructed instances.
            final L1_L2_S1__S1__S2__S2_Test[] ss1 = new L1_L2_S1__S1__S2__S2_Test[size];
            final LLLL_Result[] rs1 = new LLLL_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L2_S1__S1__S2__S2_Test s = new L1_L2_S1__S1__S2__S2_Test();
                LLLL_Result r = new LLLL_Result();
                rs1[c] = r;
                ss1[c] = s;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss1, rs1, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss1, rs1, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss1, rs1, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss1, rs1, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each join has its own try: if one is interrupted, that thread's bytes are not added
            // and it is not purged, but the next thread is still joined.
            try {
                t1.join();
                timeAndBytes[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {}
            try {
                t2.join();
                timeAndBytes[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {}
            try {
                t3.join();
                timeAndBytes[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {}
            try {
                t4.join();
                timeAndBytes[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {}
            // Every result is judged in one pass after all joins, and only then does a second pass
            // record them.
            for (int c = 0; c < size; c++) {
                ss1[c].arbiter(rs1[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs1[c], 1);
            }
            // The span from start to finish covers allocation, the thread runs, arbitration and
            // recording, all measured from the calling thread.
            long finish = System.nanoTime();
            long finishBytes = AllocProfileSupport.getAllocatedBytes();
            timeAndBytes[0] += finishBytes - startBytes;
            timeAndBytes[1] += finish - start;
        }
    }

    /**
     * The estimator records into the same counter as the API check, so outcomes from the sizing
     * runs are tallied alongside that single result.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new L1_L2_S1__S1__S2__S2_Test_jcstress.TestResourceEstimator(counter));
    }

    /**
     * Sets up and launches the timed run and returns the still-running workers without joining
     * them; the caller collects each thread's Counter.
     */
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Instances per round; example: strideSize 50 and strideCount 8 give 400, which every
        // worker walks in 8 strides of 50.
        final int maxIterations = config.strideSize * config.strideCount;
        final L1_L2_S1__S1__S2__S2_Test[] ss = new L1_L2_S1__S1__S2__S2_Test[maxIterations];
        final LLLL_Result[] rs = new LLLL_Result[maxIterations];
        for (int c = 0; c < maxIterations; c++) {
            ss[c] = new L1_L2_S1__S1__S2__S2_Test();
            rs[c] = new LLLL_Result();
        }

        // Must be in place before the threads start, since each worker reads workerSync at the top
        // of its first round; it is built with false in the slot that workers later fill from
        // control.stopping.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared here so any sync the workers build stays non-stopping until the sleep ends.
        control.stopping = false;

        // A failed bind of the calling thread is ignored and the run proceeds; each worker later
        // binds itself to its own entry of localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
            }
        }

        // List order is actor1 to actor4, matching actorId 0 to 3, which selects each worker's
        // share of the results.
        final ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : threads) t.start();

        // With time zero or below, no sleep happens and stopping is raised at once; an interrupted
        // sleep also ends the wait early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }

        // Workers never read control.stopping directly; they stop only at the end of a round whose
        // sync was built after this write.
        control.stopping = true;
        return threads;
    }

    /**
     * Final pass for worker actorId: judges and records its quarter without clearing anything,
     * since no round follows. Multiply-then-divide makes the four ranges meet exactly: with
     * maxIterations 10 they are 0-2, 2-5, 5-7 and 7-10, covering each index once although 10 is
     * not a multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_L2_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S1__S1__S2__S2_Test test, final int maxIterations, int actorId) {
        int from = actorId * maxIterations / 4;
        int to = (actorId + 1) * maxIterations / 4;
        for (int c = from; c < to; c++) {
            LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Per-round pass over the same quarter as the final pass: judges and records each result, then
     * sets the test and result fields back to null before the next round reuses the instances.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_L2_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S1__S1__S2__S2_Test test, final int maxIterations, int actorId) {
        int from = actorId * maxIterations / 4;
        int to = (actorId + 1) * maxIterations / 4;
        for (int c = from; c < to; c++) {
            LLLL_Result r = rs[c];
            L1_L2_S1__S1__S2__S2_Test s = ss[c];
            s.arbiter(r);

            // Cleared only after arbiter has run on this instance.
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            // The result is cleared only after record has been called with it, so the counter is
            // handed the values arbiter left.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }
    

    /**
     * Timed worker for actor1, actorId 0; as an inner class it reads the enclosing runner's
     * config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_L2_S1__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2_S1__S1__S2__S2_Test test;


        public EvbelixThread_actor1(L1_L2_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs rounds until a round's sync is stopping, and returns a Counter holding only this
         * worker's quarter of every round's outcomes.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            final int maxIterations = config.strideSize * config.strideCount;
            final int size = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            // Uses entry 0 while the other workers use entries 1 to 3, so the map needs at least
            // four entries when localAffinity is set.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round so all strides and the stopping check in this round use the
                // same sync, even after another worker installs a new one.
                final WorkerSync sync = workerSync;

                // Grows by 4 per stride, one per worker: after stride k the checkpoint is passed
                // 4k, so with 8 strides the targets are 4, 8, up to 32.
                int expectedSyncCount = 0;
                for (int c = 0; c < maxIterations; c += size) {
                    evbelix_stride_actor1(c, c + size);
                    expectedSyncCount += 4;
                    sync.awaitCheckpoint(expectedSyncCount);
                }

                // Checked only after all strides, so a stopping round still runs in full before
                // the final pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, maxIterations, 0);
                    return counter;
                }

                // Each worker judges and resets only its own quarter, so the four passes touch
                // disjoint indices; a worker reaches here only after the round's last checkpoint.
                evbelix_consume_reinit(counter, ss, rs, null, maxIterations, 0);

                // One worker installs a fresh sync for the next round
                if (sync.tryStartUpdate()) {
                    // Built from the current control.stopping, which is how the main thread's stop
                    // request reaches the workers.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, including the one that installed the replacement, before
                // it loops back and reads workerSync again.
                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 on each instance from from to to-1, passing the result at the same index.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2_S1__S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2_S1__S1__S2__S2_Test test = ss[c];

                LLLL_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                test.actor1(r);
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
     * Worker for actor2, actorId 1; same round structure as actor1, but its stride calls actor2
     * with no result argument and it binds to localAffinityMap[1].
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_L2_S1__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2_S1__S1__S2__S2_Test test;


        public EvbelixThread_actor2(L1_L2_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            final int maxIterations = config.strideSize * config.strideCount;
            final int size = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync sync = workerSync;

                int expectedSyncCount = 0;
                for (int c = 0; c < maxIterations; c += size) {
                    evbelix_stride_actor2(c, c + size);
                    expectedSyncCount += 4;
                    sync.awaitCheckpoint(expectedSyncCount);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, maxIterations, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, maxIterations, 1);

                // One worker installs a fresh sync for the next round
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor2 on each instance in the half-open range from to to.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2_S1__S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2_S1__S1__S2__S2_Test test = ss[c];
                test.actor2();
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
     * Worker for actor3, actorId 2, binding to localAffinityMap[2]; it finalizes and resets the
     * third quarter of the arrays.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_L2_S1__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2_S1__S1__S2__S2_Test test;


        public EvbelixThread_actor3(L1_L2_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            final int maxIterations = config.strideSize * config.strideCount;
            final int size = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                final WorkerSync sync = workerSync;

                int expectedSyncCount = 0;
                for (int c = 0; c < maxIterations; c += size) {
                    evbelix_stride_actor3(c, c + size);
                    expectedSyncCount += 4;
                    sync.awaitCheckpoint(expectedSyncCount);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, maxIterations, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, maxIterations, 2);

                // One worker installs a fresh sync for the next round
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on each instance in the half-open range from to to.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2_S1__S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2_S1__S1__S2__S2_Test test = ss[c];
                test.actor3();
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
     * Worker for actor4, actorId 3, binding to localAffinityMap[3].
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_L2_S1__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2_S1__S1__S2__S2_Test test;


        public EvbelixThread_actor4(L1_L2_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * The loop ends only through the stopping branch, where actorId 3 makes this worker
         * finalize the top quarter, from 3*maxIterations/4 up to maxIterations.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            final int maxIterations = config.strideSize * config.strideCount;
            final int size = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                final WorkerSync sync = workerSync;

                int expectedSyncCount = 0;
                for (int c = 0; c < maxIterations; c += size) {
                    evbelix_stride_actor4(c, c + size);
                    expectedSyncCount += 4;
                    sync.awaitCheckpoint(expectedSyncCount);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, maxIterations, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, maxIterations, 3);

                // One worker installs a fresh sync for the next round
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each instance in the half-open range from to to.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2_S1__S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2_S1__S1__S2__S2_Test test = ss[c];
                test.actor4();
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
