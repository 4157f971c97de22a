/*
 * Runs a four-actor concurrency test on L1_S1__L1_S2__S2__S2_Test objects and tallies each
 * LLLL_Result its arbiter produces. sanityCheck first runs one instance with all four actors on
 * fresh threads, then lets the config size the stride count through an estimator that times a
 * trial run and measures its allocation. internalRun then allocates strideSize*strideCount
 * instance/result pairs, starts four workers that each apply one actor to every pair, sleeps for
 * the configured time and raises the stop flag. The workers meet at WorkerSync checkpoints after
 * each stride, each arbitrates and records a quarter of the pairs per round, and they share a
 * fresh WorkerSync for every round until one carries the stop flag.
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
 * A concrete runner for L1_S1__L1_S2__S2__S2_Test
 */
public final class L1_S1__L1_S2__S2__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Barrier for the current round, shared by the four workers; volatile because the worker whose
     * tryStartUpdate returns true swaps in a new one while the others read it at the top of their
     * next round.
     */
    volatile WorkerSync workerSync;

    public L1_S1__L1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check; a throwable from any actor in the API check
     * propagates out, so the estimator never runs.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on s, writing into r, and lets the caller read throwable() after join;
     * purge drops the references so the finished thread keeps nothing alive.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__L1_S2__S2__S2_Test t;
        L1_S1__L1_S2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__L1_S2__S2__S2_Test t,
                                              L1_S1__L1_S2__S2__S2_Test s,
                                              LLLL_Result r) {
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
            // Called by the API check only after join and a clean throwable check.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 checker but calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__L1_S2__S2__S2_Test t;
        L1_S1__L1_S2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__L1_S2__S2__S2_Test t,
                                              L1_S1__L1_S2__S2__S2_Test s,
                                              LLLL_Result r) {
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
     * Calls actor3, which takes no result argument; r is held only so purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__L1_S2__S2__S2_Test t;
        L1_S1__L1_S2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__L1_S2__S2__S2_Test t,
                                              L1_S1__L1_S2__S2__S2_Test s,
                                              LLLL_Result r) {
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
     * Calls actor4, which like actor3 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__L1_S2__S2__S2_Test t;
        L1_S1__L1_S2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__L1_S2__S2__S2_Test t,
                                              L1_S1__L1_S2__S2__S2_Test s,
                                              LLLL_Result r) {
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
     * All four actors run at once on one shared instance and one shared result, so the check
     * exercises the real call shapes. Threads are joined in actor order and the first throwable
     * found in that order is rethrown: if actor2 and actor3 both fail, actor2's throwable escapes
     * and threads 3 and 4 are neither joined nor purged.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_S1__L1_S2__S2__S2_Test t = new L1_S1__L1_S2__S2__S2_Test();
        LLLL_Result r = new LLLL_Result();

        VoidThread jcth_1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread jcth_2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread jcth_3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread jcth_4 = new EvbelixThread_APICheck_actor4(null, t, r);

        jcth_1.start();
        jcth_2.start();
        jcth_3.start();
        jcth_4.start();

        jcth_1.join();
        if (jcth_1.throwable() != null) {
            throw jcth_1.throwable();
        }
        jcth_1.purge();

        jcth_2.join();
        if (jcth_2.throwable() != null) {
            throw jcth_2.throwable();
        }
        jcth_2.purge();

        jcth_3.join();
        if (jcth_3.throwable() != null) {
            throw jcth_3.throwable();
        }
        jcth_3.purge();

        jcth_4.join();
        if (jcth_4.throwable() != null) {
            throw jcth_4.throwable();
        }
        jcth_4.purge();

        // Arbitration waits until every actor thread has joined, so it sees the state all four
        // left, and exactly one outcome is recorded.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Applies actor1 to all size pairs in order and returns, as its long result, the difference
     * between two AllocProfileSupport.getAllocatedBytes readings taken around that pass.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__L1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // Only the loop falls between the two readings, so the value excludes this thread's
            // construction and start.
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * Walks indices 0 to size-1; ss and rs must both hold at least size entries.
         */
        private void evbelix_check_actor1(L1_S1__L1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__L1_S2__S2__S2_Test s = ss[i];
                LLLL_Result r = rs[i];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 checker, but each pair goes through actor2 with its result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__L1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * Index i pairs ss[i] with rs[i], the same slot pairing the other actor checkers use.
         */
        private void evbelix_check_actor2(L1_S1__L1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__L1_S2__S2__S2_Test s = ss[i];
                LLLL_Result r = rs[i];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement, calling actor3 on each instance; rs is kept only for purge.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__L1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * actor3 takes no result, so only ss is read.
         */
        private void evbelix_check_actor3(L1_S1__L1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__L1_S2__S2__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement, calling actor4 on each instance; rs is kept only for purge.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__L1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * actor4 takes no result, so only ss is read.
         */
        private void evbelix_check_actor4(L1_S1__L1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S1__L1_S2__S2__S2_Test s = ss[i];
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
     * Handed to config.adjustStrideCount; each runWith call performs a full trial of size pairs
     * and adds bytes into timeAlloc[0] and nanoseconds into timeAlloc[1]. Outcomes of the trial go
     * into the same counter sanityCheck received.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] timeAlloc) {
            // Both start readings come before the arrays are built, so setup time and the calling
            // side's setup allocation are included in the totals.
            long tStart = System.nanoTime();
            long aStart = AllocProfileSupport.getAllocatedBytes();

            L1_S1__L1_S2__S2__S2_Test[] ss = new L1_S1__L1_S2__S2__S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];

            // Every slot gets a fresh instance and result, so no trial reuses state from an
            // earlier call.
            for (int c = 0; c < size; c++) {
                L1_S1__L1_S2__S2__S2_Test s = new L1_S1__L1_S2__S2__S2_Test();
                LLLL_Result r = new LLLL_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            // All four threads start before any join, so the actors run concurrently over the same
            // pairs.
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's bytes are not added and it is not purged;
            // the method carries on with the next thread.
            try {
                t1.join();
                timeAlloc[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }

            try {
                t2.join();
                timeAlloc[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }

            try {
                t3.join();
                timeAlloc[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { }

            try {
                t4.join();
                timeAlloc[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) { }

            // Arbitration runs only after all joins, so each arbiter sees what all four actors
            // wrote to its slot.
            for (int c = 0; c < size; c++) {
                L1_S1__L1_S2__S2__S2_Test s = ss[c];
                LLLL_Result r = rs[c];
                s.arbiter(r);
            }

            // Each of the size results is recorded once, so a trial with size 100 adds 100
            // outcomes to the counter.
            for (int c = 0; c < size; c++) {
                LLLL_Result r = rs[c];
                counter.record(r, 1);
            }

            long tEnd = System.nanoTime();
            long aEnd = AllocProfileSupport.getAllocatedBytes();

            // The += keeps sums across repeated calls, so the config sees totals over every trial
            // it runs.
            timeAlloc[0] += (aEnd - aStart);
            timeAlloc[1] += (tEnd - tStart);
        }
    }

    /**
     * config.adjustStrideCount drives the estimator; internalRun later reads config.strideCount to
     * size the real run.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Allocates every pair up front and reuses it in each round; with strideSize 10 and
     * strideCount 5, size is 50 and each stride covers 10 slots. The returned list holds the four
     * started workers, whose counters come from their own internalRun.
     */
    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        int size = config.strideSize * config.strideCount;

        L1_S1__L1_S2__S2__S2_Test[] ss = new L1_S1__L1_S2__S2__S2_Test[size];
        LLLL_Result[] rs = new LLLL_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_S1__L1_S2__S2__S2_Test();
            rs[c] = new LLLL_Result();
        }

        // Created before any worker starts, so every worker's first read of workerSync sees it;
        // its stopping flag is false, so at least one full round always runs.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start so replacement syncs built during the sleep carry false.
        control.stopping = false;

        // A failed bind is ignored; the workers still run without pinning.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) { }
        }

        ArrayList<CounterThread<LLLL_Result>> list = new ArrayList<>(4);
        // Each worker gets the same two arrays, so all four actors act on the same slots.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLL_Result> t: list) t.start();

        // With time of zero or less there is no sleep and the stop flag rises at once; workers
        // still finish their first round, and the last round is the first whose sync was built
        // after this flag became true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { }
        }

        // Workers see this only through a WorkerSync created after it, never directly.
        control.stopping = true;
        return list;
    }

    /**
     * Arbitrates and records the slots in worker index's quarter without resetting them, used for
     * the last round. The chunk bounds use index*size/4, so with size 50 the workers take 0..12,
     * 12..25, 25..37 and 37..50; each end equals the next start, so every slot is handled exactly
     * once.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_S1__L1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S1__L1_S2__S2__S2_Test t, int size, int index) {
        int chunkStart = index * size / 4;
        int chunkEnd = (index + 1) * size / 4;
        for (int c = chunkStart; c < chunkEnd; c++) {
            LLLL_Result r = rs[c];
            L1_S1__L1_S2__S2__S2_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as the final consumer, but after recording it sets x1, x2 and r1..r4 back
     * to null so the slot starts the next round from that state. Arbiter and record both run on a
     * slot before any of its fields are nulled, so they act on the values this round left behind.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_S1__L1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S1__L1_S2__S2__S2_Test t, int size, int index) {
        int chunkStart = index * size / 4;
        int chunkEnd = (index + 1) * size / 4;
        for (int c = chunkStart; c < chunkEnd; c++) {
            LLLL_Result r = rs[c];
            L1_S1__L1_S2__S2__S2_Test s = ss[c];
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Inner class because it reads the runner's config, control and workerSync. Applies actor1 to
     * every slot, stride by stride, and consumes quarter 0 after each round.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__L1_S2__S2__S2_Test t;

        public EvbelixThread_actor1(L1_S1__L1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S1__L1_S2__S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

        /**
         * Each round walks all localSize slots in strides, calling awaitCheckpoint after each one;
         * iteration grows by 4 per stride, so three strides give checkpoints 4, 8 and 12, the same
         * sequence every worker passes.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int localStrideCount = config.strideCount;
            int localStrideSize = config.strideSize;
            int localSize = localStrideCount * localStrideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            // Pins this worker to the first entry of the affinity map; workers 2, 3 and 4 take
            // entries 1, 2 and 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // this thread is sync-ed with control thread
                WorkerSync sync = workerSync;

                // Starts at zero each round because each round uses a fresh sync.
                int iteration = 0;
                for (int base = 0; base < localSize; base += localStrideSize) {
                    // run the stride
                    evbelix_stride_actor1(base, base + localStrideSize);
                    iteration += 4;

                    // wait for synchronization point
                    sync.awaitCheckpoint(iteration);
                }

                // check if we want to stop
                if (sync.stopping) {
                    // record the final results
                    evbelix_ni_consume_final(counter, ss, rs, null, localSize, 0);
                    // The final round ends without tryStartUpdate or postUpdate, since no further
                    // round follows.
                    break;
                }

                // record the main results, and reset the state for the next iteration
                evbelix_consume_reinit(counter, ss, rs, null, localSize, 0);

                // signal that further iterations are possible
                if (sync.tryStartUpdate()) {
                    // Only the worker whose tryStartUpdate returns true builds the next sync,
                    // copying control.stopping at that moment; the others pick it up when they
                    // reread workerSync.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // wait for this thread, and other threads as well
                sync.postUpdate();
            }

            // Holds quarter 0's outcomes from every round this worker completed.
            return counter;
        }

        /**
         * Copies the arrays to locals and runs slots base up to max, excluding max.
         */
        private void evbelix_stride_actor1(int base, int max) {
            L1_S1__L1_S2__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = base; i < max; i++) {
                L1_S1__L1_S2__S2__S2_Test s = ss[i];
                LLLL_Result r = rs[i];

                int check = r.evbelix_trap;
                s.actor1(r);
            }
        }
    }

    /**
     * Same loop as the actor1 worker, but calls actor2, binds to affinity entry 1 and consumes
     * quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__L1_S2__S2__S2_Test t;

        public EvbelixThread_actor2(L1_S1__L1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S1__L1_S2__S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

        /**
         * Must use the same stride size and checkpoint sequence as the other workers, or
         * awaitCheckpoint calls would not line up.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int localStrideCount = config.strideCount;
            int localStrideSize = config.strideSize;
            int localSize = localStrideCount * localStrideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // this thread is sync-ed with control thread
                WorkerSync sync = workerSync;

                int iteration = 0;
                for (int base = 0; base < localSize; base += localStrideSize) {
                    // run the stride
                    evbelix_stride_actor2(base, base + localStrideSize);
                    iteration += 4;

                    // wait for synchronization point
                    sync.awaitCheckpoint(iteration);
                }

                // check if we want to stop
                if (sync.stopping) {
                    // record the final results
                    evbelix_ni_consume_final(counter, ss, rs, null, localSize, 1);
                    break;
                }

                // record the main results, and reset the state for the next iteration
                evbelix_consume_reinit(counter, ss, rs, null, localSize, 1);

                // signal that further iterations are possible
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // wait for this thread, and other threads as well
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Walks the same slot range as the other workers for this stride, passing each result to
         * actor2.
         */
        private void evbelix_stride_actor2(int base, int max) {
            L1_S1__L1_S2__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = base; i < max; i++) {
                L1_S1__L1_S2__S2__S2_Test s = ss[i];
                LLLL_Result r = rs[i];

                int check = r.evbelix_trap;
                s.actor2(r);
            }
        }
    }

    /**
     * Same loop, calling actor3, binding to affinity entry 2 and consuming quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__L1_S2__S2__S2_Test t;

        public EvbelixThread_actor3(L1_S1__L1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S1__L1_S2__S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

        /**
         * Reads stride settings from config at start, so all rounds of this worker use one size.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int localStrideCount = config.strideCount;
            int localStrideSize = config.strideSize;
            int localSize = localStrideCount * localStrideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                // this thread is sync-ed with control thread
                WorkerSync sync = workerSync;

                int iteration = 0;
                for (int base = 0; base < localSize; base += localStrideSize) {
                    // run the stride
                    evbelix_stride_actor3(base, base + localStrideSize);
                    iteration += 4;

                    // wait for synchronization point
                    sync.awaitCheckpoint(iteration);
                }

                // check if we want to stop
                if (sync.stopping) {
                    // record the final results
                    evbelix_ni_consume_final(counter, ss, rs, null, localSize, 2);
                    break;
                }

                // record the main results, and reset the state for the next iteration
                evbelix_consume_reinit(counter, ss, rs, null, localSize, 2);

                // signal that further iterations are possible
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // wait for this thread, and other threads as well
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * actor3 takes no result, so only the instance array is read.
         */
        private void evbelix_stride_actor3(int base, int max) {
            L1_S1__L1_S2__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = base; i < max; i++) {
                L1_S1__L1_S2__S2__S2_Test s = ss[i];

                s.actor3();
            }
        }
    }

    /**
     * Same loop, calling actor4, binding to affinity entry 3 and consuming quarter 3, the chunk
     * that always ends at size.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__L1_S2__S2__S2_Test t;

        public EvbelixThread_actor4(L1_S1__L1_S2__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S1__L1_S2__S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

        /**
         * Follows the same round protocol as the other three workers, which the shared sync
         * requires.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int localStrideCount = config.strideCount;
            int localStrideSize = config.strideSize;
            int localSize = localStrideCount * localStrideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                // this thread is sync-ed with control thread
                WorkerSync sync = workerSync;

                int iteration = 0;
                for (int base = 0; base < localSize; base += localStrideSize) {
                    // run the stride
                    evbelix_stride_actor4(base, base + localStrideSize);
                    iteration += 4;

                    // wait for synchronization point
                    sync.awaitCheckpoint(iteration);
                }

                // check if we want to stop
                if (sync.stopping) {
                    // record the final results
                    evbelix_ni_consume_final(counter, ss, rs, null, localSize, 3);
                    break;
                }

                // record the main results, and reset the state for the next iteration
                evbelix_consume_reinit(counter, ss, rs, null, localSize, 3);

                // signal that further iterations are possible
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // wait for this thread, and other threads as well
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * actor4 takes no result, so only the instance array is read for this stride.
         */
        private void evbelix_stride_actor4(int base, int max) {
            L1_S1__L1_S2__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = base; i < max; i++) {
                L1_S1__L1_S2__S2__S2_Test s = ss[i];

                s.actor4();
            }
        }
    }

}
