/*
 * Runs a four-actor concurrency test on L1_S1__S1__S1__S1_L1_Test objects and tallies each
 * III_Result outcome in a Counter. sanityCheck first runs one instance through all four actors and
 * the arbiter on plain threads. It then hands a resource estimator to config.adjustStrideCount,
 * and each estimator trial races the actors over a fresh batch. The main run allocates
 * strideSize*strideCount paired test and result objects, shared by four worker threads that each
 * call their own actor on every element, stride by stride, against a shared WorkerSync. After each
 * round every worker arbitrates, records and resets its own quarter of the elements, and a worker
 * whose tryStartUpdate succeeds installs a fresh WorkerSync that copies control.stopping; a round
 * run under a WorkerSync whose stopping is true is the last.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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
 * III_Result is the outcome type throughout, so every Counter here tallies III_Result values.
 */
public final class L1_S1__S1__S1__S1_L1_Test_jcstress extends Runner<III_Result> {
    /**
     * Read once at the top of every round by each worker and replaced between rounds by another
     * worker; volatile so that the replacement written by one thread is seen by the others on
     * their next read.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S1__S1__S1_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // The API check runs first; any throwable from it propagates out of sanityCheck before the
        // resource check starts.
        evbelix_sanityCheck_API(counter); // API sanity check
        evbelix_sanityCheck_Resource(counter); // Resources sanity check
    }

    /**
     * Calls actor1 once on the sanity instance with the shared result; purge drops the held
     * references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__S1__S1__S1_L1_Test t;
        L1_S1__S1__S1__S1_L1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1__S1__S1_L1_Test t, L1_S1__S1__S1__S1_L1_Test s, III_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the actor1 thread, but actor2 takes no result, so r is only held and cleared.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__S1__S1__S1_L1_Test t;
        L1_S1__S1__S1__S1_L1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1__S1__S1_L1_Test t, L1_S1__S1__S1__S1_L1_Test s, III_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the actor2 thread; actor3 also takes no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__S1__S1__S1_L1_Test t;
        L1_S1__S1__S1__S1_L1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1__S1__S1_L1_Test t, L1_S1__S1__S1__S1_L1_Test s, III_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the actor1 thread; actor4 receives the shared result like actor1.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__S1__S1__S1_L1_Test t;
        L1_S1__S1__S1__S1_L1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1__S1__S1_L1_Test t, L1_S1__S1__S1__S1_L1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        // One test instance and one result are shared by all four actor threads, so the arbiter at
        // the end sees the combined effect of a single racing execution.
        L1_S1__S1__S1__S1_L1_Test s = new L1_S1__S1__S1__S1_L1_Test();
        III_Result r = new III_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four threads start before any join, so the actor calls can overlap.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins run in actor order; the first throwable found in that order is rethrown, and the
        // threads after it are then neither checked nor purged.
        t1.join();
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

        // Reached only when all four threads finished without a throwable; exactly one outcome is
        // recorded.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Measures allocation for a batch: runs actor1 over indices 0 to size-1 and returns the
     * difference in AllocProfileSupport's byte count across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__S1__S1__S1_L1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Readings bracket only the actor loop; runWith adds the value from result() into
            // estimates[0].
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }
        /**
         * size must not exceed the length of ss or rs; runWith builds both arrays with exactly
         * size elements.
         */
        private void evbelix_check_actor1(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }
        @Override
        public void purge() {
            // Only the arrays are dropped; size is a primitive and holds nothing to release.
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but actor2 takes no result, so rs is passed along and
     * never indexed.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S1__S1__S1_L1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] rs, int size) {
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
        private void evbelix_check_actor2(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor2 resource thread, calling actor3 instead.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S1__S1__S1_L1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] rs, int size) {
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
        private void evbelix_check_actor3(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, calling actor4 with rs[i].
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__S1__S1__S1_L1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] rs, int size) {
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
        private void evbelix_check_actor4(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4(rs[i]);
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Trial runner for stride sizing: every runWith call races all four actors over a fresh batch
     * and records each outcome into the counter given at construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] estimates) {
            // Both readings are taken before allocation, so the totals include building the arrays
            // and their contents.
            long start = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();

            L1_S1__S1__S1__S1_L1_Test[] ss = new L1_S1__S1__S1__S1_L1_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S1__S1__S1__S1_L1_Test s = new L1_S1__S1__S1__S1_L1_Test();
                III_Result r = new III_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            // All four threads start before any join, so the four actors race over every element.
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An InterruptedException from a join skips that thread's result and purge, and the
            // method moves on to the next thread.
            try {
                t1.join();
                // Each worker adds its own allocation delta from around its actor loop.
                estimates[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                estimates[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                estimates[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            try {
                t4.join();
                estimates[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {}
            // Arbitration runs after the join attempts, over every element in index order.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Every element is recorded once, so each runWith call adds exactly size outcomes to
            // counter.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long end = System.nanoTime();
            // End readings come after recording, so the totals cover setup, racing, arbitration
            // and recording; startMem 1000 and endMem 5000 would add 4000 to estimates[0] on top
            // of the per-thread deltas.
            long endMem = AllocProfileSupport.getAllocatedBytes();
            estimates[0] += (endMem - startMem);
            estimates[1] += (end - start);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // Each trial reports into the same counter that the API check has already recorded into.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total element count: strideSize 100 and strideCount 5 give 500 pairs, which each worker
        // walks as five strides of 100.
        int size = config.strideSize*config.strideCount;
        L1_S1__S1__S1__S1_L1_Test[] ss = new L1_S1__S1__S1__S1_L1_Test[size];
        III_Result[] rs = new III_Result[size];
        // Element c pairs ss[c] with rs[c]; all four actors work on the same index c.
        for (int c = 0; c < size; c++) {
            L1_S1__S1__S1__S1_L1_Test s = new L1_S1__S1__S1__S1_L1_Test();
            III_Result r = new III_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // The first round's WorkerSync always has stopping false, so no worker can exit after the
        // first round.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, since every replacement WorkerSync copies this flag.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failed bind is ignored and the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        // List positions 0 to 3 match the actor numbers, the affinity slots and the quarter
        // indices used when consuming.
        ArrayList<CounterThread<III_Result>>list = new ArrayList(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : list) {
            t.start();
        }

        // With config.time zero or negative the sleep is skipped and stopping is set right after
        // the threads start.
        if (config.time > 0) {
            try {
                // An interrupt only ends the wait early; stopping is still set below.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {

            }
        }
        // Returns without joining; the workers see the stop only through a WorkerSync created
        // after this write.
        control.stopping = true;
        return list;
    }

    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] rs, L1_S1__S1__S1__S1_L1_Test controlInstance, int size, int actorIndex) {
        // Splits size into four contiguous quarters by integer division: with size 10, actors 0 to
        // 3 get [0,2), [2,5), [5,7) and [7,10), so every index belongs to exactly one actor.
        int from = actorIndex*size / 4;
        int to = (actorIndex+1)*size / 4;
        for (int c = from; c < to; c++) {
            III_Result r = rs[c];
            // Final round: results are arbitrated and recorded without clearing, since no round
            // follows.
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] rs, L1_S1__S1__S1__S1_L1_Test controlInstance, int size, int actorIndex) {
        // Same quarter split as evbelix_ni_consume_final, so each worker arbitrates only the
        // elements it owns.
        int from = actorIndex*size / 4;
        int to = (actorIndex+1)*size / 4;
        for (int c = from; c < to; c++) {
            III_Result r = rs[c];
            L1_S1__S1__S1__S1_L1_Test s = ss[c];
            // The arbiter runs before x1 is cleared, and the result is recorded before r1, r2 and
            // r3 are cleared, so the tally holds this round's values and the next round's actors
            // start from zero.
            s.arbiter(r);
            s.x1 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Inner rather than static because the round loop reads config, control and workerSync from
     * the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S1__S1__S1__S1_L1_Test[] ss;
        III_Result[] rs;
        L1_S1__S1__S1__S1_L1_Test test;

        public EvbelixThread_actor1(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] rs, L1_S1__S1__S1__S1_L1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            // Recomputed from the same config as internalRun, so size matches the array length and
            // the stride loop stays in bounds.
            int size = config.strideSize*config.strideCount;
            int step = config.strideSize;

            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Binds to affinity slot 0; the other workers use slots 1, 2 and 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            int check = 0;
            while (true) {
                // A single snapshot per round, so the checkpoints and the stop test all use one
                // WorkerSync even if another worker replaces the field meanwhile.
                WorkerSync sync = workerSync;
                check = 0;
                // Because size is strideSize*strideCount, this runs strideCount times and c+step
                // never passes size.
                for (int c = 0; c < size; c += step) {
                    evbelix_stride_actor1(c, c+step);
                    // The value grows by 4 per stride, the worker count given to WorkerSync; with
                    // strideCount 3, the checkpoints passed are 4, 8 and 12.
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                // stopping was fixed when this WorkerSync was created, so a round started before
                // the stop flag was set still ends in another full round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                }
                // Quarter 0 belongs to actor1; the next round reuses the same objects after reset.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only a worker whose tryStartUpdate returns true creates the replacement, copying
                // the current control.stopping into it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old sync, including the one that installed
                // the replacement.
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor1(int from, int to) {
            // Array fields are copied to locals before the loop over the range [from, to).
            L1_S1__S1__S1__S1_L1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__S1__S1__S1_L1_Test s = ss[c];
                III_Result r = rs[c];
                int t = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S1__S1__S1__S1_L1_Test[] ss;
        III_Result[] rs;
        L1_S1__S1__S1__S1_L1_Test test;

        public EvbelixThread_actor2(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] rs, L1_S1__S1__S1__S1_L1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        /**
         * Same round loop as actor1, using affinity slot 1 and quarter index 1.
         */
        @Override
        public Counter<III_Result> internalRun() {
            int size = config.strideSize*config.strideCount;
            int step = config.strideSize;

            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            int check = 0;
            while (true) {
                WorkerSync sync = workerSync;
                check = 0;
                for (int c = 0; c < size; c += step) {
                    evbelix_stride_actor2(c, c+step);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            // actor2 takes no result, so only ss is indexed in this loop.
            L1_S1__S1__S1__S1_L1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__S1__S1__S1_L1_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S1__S1__S1__S1_L1_Test[] ss;
        III_Result[] rs;
        L1_S1__S1__S1__S1_L1_Test test;

        public EvbelixThread_actor3(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] rs, L1_S1__S1__S1__S1_L1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        /**
         * Same round loop as actor1, using affinity slot 2 and quarter index 2.
         */
        @Override
        public Counter<III_Result> internalRun() {
            int size = config.strideSize*config.strideCount;
            int step = config.strideSize;

            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            int check = 0;
            while (true) {
                WorkerSync sync = workerSync;
                check = 0;
                for (int c = 0; c < size; c += step) {
                    evbelix_stride_actor3(c, c+step);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            // actor3 takes no result, so only ss is indexed in this loop.
            L1_S1__S1__S1__S1_L1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__S1__S1__S1_L1_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S1__S1__S1__S1_L1_Test[] ss;
        III_Result[] rs;
        L1_S1__S1__S1__S1_L1_Test test;

        public EvbelixThread_actor4(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] rs, L1_S1__S1__S1__S1_L1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        /**
         * Same round loop as actor1, using affinity slot 3 and the last quarter, which ends
         * exactly at size.
         */
        @Override
        public Counter<III_Result> internalRun() {
            int size = config.strideSize*config.strideCount;
            int step = config.strideSize;

            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            int check = 0;
            while (true) {
                WorkerSync sync = workerSync;
                check = 0;
                for (int c = 0; c < size; c += step) {
                    evbelix_stride_actor4(c, c+step);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int from, int to) {
            // Array fields are copied to locals; actor4 receives the paired result rs[c] like
            // actor1.
            L1_S1__S1__S1__S1_L1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__S1__S1__S1_L1_Test s = ss[c];
                III_Result r = rs[c];
                int t = r.evbelix_trap;
                s.actor4(r);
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
