/*
 * Runs a four-thread stress test in which actor1 to actor4 act concurrently on the same state
 * object, and tallies each arbiter outcome into a Counter. sanityCheck first runs the four actors
 * once on a single state, then sizes the stride count by timing and measuring allocation of a
 * trial batch. internalRun allocates strideSize times strideCount state and result pairs and
 * starts four workers that sweep them stride by stride, waiting at a shared WorkerSync checkpoint
 * after each stride. After a full sweep each worker judges and records its quarter of the pairs,
 * then resets them for the next round. The volatile workerSync field is the only round-to-round
 * coordination point, and control.stopping ends the run once config.time has passed.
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
 * Four actors share each state object; actor1 and actor2 also write into the result, while actor3
 * and actor4 receive no result.
 */
public final class L1_S2__L2_S1__S1__S2_Test_jcstress extends Runner<LLLL_Result> {

    // Replaced by the worker that wins the update after each round; workers read it at round start.
    volatile WorkerSync workerSync;

    public L1_S2__L2_S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so a failing actor stops sanityCheck before any resource
     * estimation is done.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once for the API check. Field t is passed null by the only caller shown; purge
     * drops all three references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__L2_S1__S1__S2_Test t;
        L1_S2__L2_S1__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__L2_S1__S1__S2_Test t, L1_S2__L2_S1__S1__S2_Test s, LLLL_Result r) {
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
        L1_S2__L2_S1__S1__S2_Test t;
        L1_S2__L2_S1__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__L2_S1__S1__S2_Test t, L1_S2__L2_S1__S1__S2_Test s, LLLL_Result r) {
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
        L1_S2__L2_S1__S1__S2_Test t;
        L1_S2__L2_S1__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__L2_S1__S1__S2_Test t, L1_S2__L2_S1__S1__S2_Test s, LLLL_Result r) {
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
        L1_S2__L2_S1__S1__S2_Test t;
        L1_S2__L2_S1__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__L2_S1__S1__S2_Test t, L1_S2__L2_S1__S1__S2_Test s, LLLL_Result r) {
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
     * Runs all four actors concurrently on one state and one result, then records a single outcome
     * into the caller's counter. Threads are joined in order 1 to 4; the first stored throwable
     * found in that order is rethrown, and the threads after it are then neither joined nor
     * purged.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_S2__L2_S1__S1__S2_Test t = new L1_S2__L2_S1__S1__S2_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread ta1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread ta2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread ta3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread ta4 = new EvbelixThread_APICheck_actor4(null, t, r);
        ta1.start();
        ta2.start();
        ta3.start();
        ta4.start();
        ta1.join();
        if (ta1.throwable() != null) throw ta1.throwable();
        ta1.purge();
        ta2.join();
        if (ta2.throwable() != null) throw ta2.throwable();
        ta2.purge();
        ta3.join();
        if (ta3.throwable() != null) throw ta3.throwable();
        ta3.purge();
        ta4.join();
        if (ta4.throwable() != null) throw ta4.throwable();
        ta4.purge();
        // The arbiter runs only after all four joins, so it sees every actor's effects on the
        // shared state and result.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every pair in the arrays and returns the bytes reported allocated across
     * that loop, for the resource estimator.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__L2_S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long r = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The value is an after-minus-before difference, so allocation that happened before
            // the loop is not counted.
            return AllocProfileSupport.getAllocatedBytes() - r;
        }

        /**
         * Visits indices 0 to size-1, so size must not exceed either array's length.
         */
        private void evbelix_check_actor1(L1_S2__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__L2_S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long r = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - r;
        }

        private void evbelix_check_actor2(L1_S2__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__L2_S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long r = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - r;
        }

        private void evbelix_check_actor3(L1_S2__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__L2_S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long r = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - r;
        }

        private void evbelix_check_actor4(L1_S2__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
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
     * Lets the config try a given batch size and report its cost: est[0] collects allocated bytes
     * and est[1] elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Uses += on both slots, so repeated calls with the same array add up. For example, two
         * calls with 1000 pairs each leave the combined cost of 2000 pairs in est.
         */
        @Override
        public void runWith(int count, long[] est) {
            long t1 = System.nanoTime();
            long a = AllocProfileSupport.getAllocatedBytes();
            L1_S2__L2_S1__S1__S2_Test[] ss = new L1_S2__L2_S1__S1__S2_Test[count];
            LLLL_Result[] rs = new LLLL_Result[count];
            // Every index gets a fresh state and result before any thread starts, so no actor ever
            // sees a null slot.
            for (int c = 0; c < count; c++) {
                L1_S2__L2_S1__S1__S2_Test s = new L1_S2__L2_S1__S1__S2_Test();
                rs[c] = new LLLL_Result();
                ss[c] = s;
            }
            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            LongThread t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);
            t_actor1.start();
            t_actor2.start();
            t_actor3.start();
            t_actor4.start();
            // An interrupt while joining skips adding that thread's bytes and skips its purge, and
            // estimation carries on with the next thread.
            try {
                t_actor1.join();
                est[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException ex) {
            }
            try {
                t_actor2.join();
                est[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException ex) {
            }
            try {
                t_actor3.join();
                est[0] += t_actor3.result();
                t_actor3.purge();
            } catch (InterruptedException ex) {
            }
            try {
                t_actor4.join();
                est[0] += t_actor4.result();
                t_actor4.purge();
            } catch (InterruptedException ex) {
            }
            // All arbiters run only after the four joins, and only then are the outcomes recorded,
            // so the trial batch also feeds the same counter as the API check.
            for (int c = 0; c < count; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < count; c++) {
                counter.record(rs[c], 1);
            }
            long t2 = System.nanoTime();
            long b = AllocProfileSupport.getAllocatedBytes();
            // The overall delta spans from before the arrays were built to after recording, so
            // setup, arbiter and recording allocations are included along with the per-thread
            // amounts added above.
            est[0] += b - a;
            est[1] += t2 - t1;
        }

    }

    /**
     * Hands the estimator to the config, which decides the batch sizes to try and adjusts its own
     * stride count from the reported costs.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Starts the four workers, lets them run for config.time milliseconds, raises control.stopping
     * and returns the threads. The workers may still be finishing their last rounds when this
     * returns.
     */
    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 5 give 500 state and result pairs, swept in
        // five strides of 100 each round.
        int allStridesSize = config.strideSize * config.strideCount;
        L1_S2__L2_S1__S1__S2_Test[] ss = new L1_S2__L2_S1__S1__S2_Test[allStridesSize];
        LLLL_Result[] rs = new LLLL_Result[allStridesSize];
        for (int s = 0; s < allStridesSize; s++) {
            ss[s] = new L1_S2__L2_S1__S1__S2_Test();
            rs[s] = new LLLL_Result();
        }

        // The first sync is built with stopping false, so at least one full round always runs
        // before any worker can take the final branch.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so a replacement sync built during the first round
        // carries stopping false.
        control.stopping = false;

        // Binding failures are ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);

        // The t argument is null for every worker. Each worker gets the same two arrays and works
        // on all indices during the sweep.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLLL_Result> t : threads) {
            t.start();
        }

        // With config.time 0 or below there is no wait, so stopping is raised at once and the
        // first round ends the run. An interrupted sleep also raises it early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers do not read this flag directly. It is copied into the next WorkerSync built by
        // the winner of tryStartUpdate, so the round that uses that sync is the last.
        control.stopping = true;
        return threads;
    }

    /**
     * Judges and records one quarter of the pairs without resetting them, since no round follows.
     * The stride argument is the quarter number 0 to 3 and size is the total pair count.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_S2__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S2__L2_S1__S1__S2_Test t, int size, int stride) {
        // Integer division splits the range with no gaps or overlaps even when size is not a
        // multiple of 4. For size 10 the quarters are 0..2, 2..5, 5..7 and 7..10.
        int startIdx = stride * size / 4;
        int endIdx = (stride + 1) * size / 4;
        for (int i = startIdx; i < endIdx; i++) {
            LLLL_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }


    /**
     * Uses the same quarter split as the final pass, but after each pair is judged and recorded it
     * clears the state and result fields so the next round starts from null.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_S2__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S2__L2_S1__S1__S2_Test t, int size, int stride) {
        int startIdx = stride * size / 4;
        int endIdx = (stride + 1) * size / 4;
        for (int i = startIdx; i < endIdx; i++) {
            LLLL_Result r = rs[i];
            L1_S2__L2_S1__S1__S2_Test s = ss[i];
            s.arbiter(r);
            // Cleared only after the arbiter has read the state, so the outcome reflects this
            // round.
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            // Cleared after record has been given the result. Moving these lines above the record
            // call would tally cleared values.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }


    /**
     * Worker that runs actor1. It pins to affinity slot 0 when local affinity is on, and at round
     * end it judges quarter 0 of the pairs.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_S2__L2_S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__L2_S1__S1__S2_Test t;

        public EvbelixThread_actor1(L1_S2__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S2__L2_S1__S1__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds until a round's sync says stopping. Each round is one full sweep of all
         * pairs, then judging and resetting this worker's quarter, then a shared sync swap.
         * Returns the outcomes this worker recorded.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int size = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Taken once per round, so every checkpoint of the round and the stopping test use
                // the same sync object even if another worker has already installed the next one.
                WorkerSync sync = workerSync;
                int c = 0;
                // With 500 pairs and stride size 100, the loop visits starts 0, 100, 200, 300 and
                // 400.
                for (int s = 0; s < totalSize; s += size) {
                    evbelix_stride_actor1(s, s + size);
                    // All four workers keep c in step, so after the k-th stride each of them
                    // passes the same value 4k to the same sync.
                    c += 4;
                    sync.awaitCheckpoint(c);
                }
                // Every worker reads stopping from the same sync object it used this round, so all
                // four take the final branch in the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                    break;
                }
                // Resets only this worker's quarter. The other three workers reset theirs, so
                // together all pairs are reset.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
                // Only the worker that wins the update replaces workerSync. The new sync copies
                // control.stopping as it reads at that moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, winner or not, after the possible swap. The next round
                // then reads workerSync again at the top of the loop.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor1 on each pair in the half-open range start to end-1, using local copies of
         * the arrays for the loop.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S2__L2_S1__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int s = start; s < end; s++) {
                int newTrap;
                L1_S2__L2_S1__S1__S2_Test t = ss[s];
                LLLL_Result r = rs[s];

                // Read the result first so a missing one fails before the actor runs.
                newTrap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        /**
         * Drops the array references once the worker is done, so the pairs are no longer reachable
         * through this thread.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor2, identical in flow to the actor1 worker but using affinity slot 1 and
     * judging quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_S2__L2_S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__L2_S1__S1__S2_Test t;

        public EvbelixThread_actor2(L1_S2__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S2__L2_S1__S1__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round loop as actor1. Its quarter index 1 must differ from the other workers' so
         * every pair is judged exactly once per round.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int size = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int c = 0;
                for (int s = 0; s < totalSize; s += size) {
                    evbelix_stride_actor2(s, s + size);
                    c += 4;
                    sync.awaitCheckpoint(c);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Like the actor1 stride but calls actor2, which also receives the result for that index.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S2__L2_S1__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int s = start; s < end; s++) {
                int newTrap;
                L1_S2__L2_S1__S1__S2_Test t = ss[s];
                LLLL_Result r = rs[s];

                // Read the result first so a missing one fails before the actor runs.
                newTrap = r.evbelix_trap;
                t.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor3, using affinity slot 2 and quarter 2. Its actor does not take a result
     * object.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_S2__L2_S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__L2_S1__S1__S2_Test t;

        public EvbelixThread_actor3(L1_S2__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S2__L2_S1__S1__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as the other workers. It still joins every checkpoint, so it stays
         * in step with the workers that write results.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int size = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int c = 0;
                for (int s = 0; s < totalSize; s += size) {
                    evbelix_stride_actor3(s, s + size);
                    c += 4;
                    sync.awaitCheckpoint(c);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Only the state is touched here. The result array is not read in this loop, so there is
         * no result read before the call.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S2__L2_S1__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int s = start; s < end; s++) {
                L1_S2__L2_S1__S1__S2_Test t = ss[s];
                t.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor4, using affinity slot 3 and judging the last quarter, which ends at the
     * total size.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_S2__L2_S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__L2_S1__S1__S2_Test t;

        public EvbelixThread_actor4(L1_S2__L2_S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S2__L2_S1__S1__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round loop, with quarter index 3. For 500 pairs its quarter covers indices 375 to
         * 499.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int size = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int c = 0;
                for (int s = 0; s < totalSize; s += size) {
                    evbelix_stride_actor4(s, s + size);
                    c += 4;
                    sync.awaitCheckpoint(c);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor4 on each state in the stride without touching the result array.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S2__L2_S1__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int s = start; s < end; s++) {
                L1_S2__L2_S1__S1__S2_Test t = ss[s];
                t.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

}
