/*
 * Runs a four-thread concurrency test over arrays of L1_L1__L2_L2__S1__S2_Test objects and
 * IIIIII_Result slots, tallying every arbitrated outcome in a Counter. sanityCheck runs each actor
 * once on one shared instance and rethrows any error, then passes a resource estimator to
 * config.adjustStrideCount, which feeds trial outcomes into the same counter. internalRun
 * allocates strideSize * strideCount pairs, starts four CounterThreads, sleeps for config.time
 * milliseconds and raises control.stopping. The workers step through strides together through the
 * shared volatile workerSync. After each pass every worker consumes its own quarter of the arrays,
 * and one worker installs a fresh WorkerSync that carries the current stop flag.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIIII_Result;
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

public final class L1_L1__L2_L2__S1__S2_Test_jcstress extends Runner<IIIIII_Result> {
    /**
     * Barrier for the current pass. It is volatile because one worker replaces it while the others
     * read it at the start of their next pass. internalRun creates the first one with stopping
     * false and four parties, one per actor thread.
     */
    volatile WorkerSync workerSync;

    public L1_L1__L2_L2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIIII_Result> result) throws Throwable{
        // The API check runs first and throws on failure, so a failing actor stops the check
        // before any resource trials run.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the shared instance s with result r. The field t is read only by purge,
     * and evbelix_sanityCheck_API always passes null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__L2_L2__S1__S2_Test t;
        L1_L1__L2_L2__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__L2_L2__S1__S2_Test t, L1_L1__L2_L2__S1__S2_Test s, IIIIII_Result r) {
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
        L1_L1__L2_L2__S1__S2_Test t;
        L1_L1__L2_L2__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__L2_L2__S1__S2_Test t, L1_L1__L2_L2__S1__S2_Test s, IIIIII_Result r) {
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
     * actor3 takes no result argument, so r is held here only to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__L2_L2__S1__S2_Test t;
        L1_L1__L2_L2__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__L2_L2__S1__S2_Test t, L1_L1__L2_L2__S1__S2_Test s, IIIIII_Result r) {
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
     * Same shape as the actor3 check thread, calling actor4 instead.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__L2_L2__S1__S2_Test t;
        L1_L1__L2_L2__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__L2_L2__S1__S2_Test t, L1_L1__L2_L2__S1__S2_Test s, IIIIII_Result r) {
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
     * All four actors share one test object and one result, so this shows that each actor method
     * runs to completion, not that any particular interleaving occurs. Threads are joined in
     * order, and the first stored throwable found is rethrown, which skips the remaining joins,
     * the arbiter and the record.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> counter) throws Throwable{
        L1_L1__L2_L2__S1__S2_Test _t = new L1_L1__L2_L2__S1__S2_Test();
        IIIIII_Result _r = new IIIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, _t, _r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, _t, _r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, _t, _r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, _t, _r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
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
        // arbiter runs only after all four joins, so it sees every actor's writes. The single
        // outcome is then recorded with count 1.
        _t.arbiter(_r);
        counter.record(_r, 1);
    }

    /**
     * Runs actor1 over the first size test objects and returns the difference between
     * AllocProfileSupport readings taken just before and just after that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        /**
         * Index c pairs ss[c] with rs[c], so size must not exceed either array length.
         */
        private void evbelix_check_actor1(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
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
        L1_L1__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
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
     * actor3 writes no result, so rs is carried along but never indexed here.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor3(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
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
        L1_L1__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor4(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int size) {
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
     * Trial run used by config.adjustStrideCount. For a given size it builds size fresh pairs,
     * runs all four actors over them on separate threads, arbitrates and records every pair, and
     * adds the cost into res.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] res) {
            long startTime = System.nanoTime();
            long startAllocatedBytes = AllocProfileSupport.getAllocatedBytes();

            L1_L1__L2_L2__S1__S2_Test[] ss = new L1_L1__L2_L2__S1__S2_Test[size];
            IIIIII_Result[] rs = new IIIIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L1__L2_L2__S1__S2_Test _s = new L1_L1__L2_L2__S1__S2_Test();
                IIIIII_Result _r = new IIIIII_Result();
                rs[c] = _r;
                ss[c] = _s;
            }

            // Each thread walks the whole array from index 0 with no stride barrier, so every pair
            // is touched by all four actors in whatever order the threads happen to run.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }

            // Arbiters run only after the joins. Every result is then recorded once, so each call
            // adds exactly size outcomes to the counter.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            // Time and allocation are read after arbitration and recording, so res[1] spans setup,
            // the four threads and consumption.
            long finalTime = System.nanoTime();
            long finalAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
            res[0] += (finalAllocatedBytes - startAllocatedBytes);
            res[1] += (finalTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> counter) throws Throwable{
        // The estimator records into the sanity check's counter, so trial outcomes join the single
        // API-check outcome.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
        // The total number of test slots. Each worker recomputes strideSize * strideCount the same
        // way, so all of them agree on the array bounds.
        int locs = config.strideSize * config.strideCount;
        L1_L1__L2_L2__S1__S2_Test[] ss = new L1_L1__L2_L2__S1__S2_Test[locs];
        IIIIII_Result[] rs = new IIIIII_Result[locs];
        for (int c = 0; c < locs; c++) {
            ss[c] = new L1_L1__L2_L2__S1__S2_Test();
            rs[c] = new IIIIII_Result();
        }
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start, so any WorkerSync a worker creates copies false until
        // the sleep below ends.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Any exception from tryBind is swallowed, and the run proceeds without binding.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }

        // null is passed for s; the workers read that field only in purge.
        ArrayList<CounterThread<IIIIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIIIII_Result> thread : threads) {
            thread.start();
        }

        // If time is 0 or less, stopping is raised at once. Workers only learn of it through a
        // WorkerSync created afterwards, so each still finishes the pass under the first sync,
        // which has stopping false, plus the pass under its replacement.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // mute
            }
        }
        // Workers never poll this flag directly. A worker copies it into the next WorkerSync it
        // installs, and the loop exits after a pass whose captured sync reports stopping.
        control.stopping = true;
        return threads;
    }

    /**
     * Final consumption for worker id. It arbitrates and records that worker's quarter without
     * resetting, because no pass follows. Slices are [id*locs/4, (id+1)*locs/4). For locs 10 they
     * are [0,2), [2,5), [5,7) and [7,10), so the four ids cover every index exactly once even when
     * locs is not a multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<IIIIII_Result> counter, L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L2__S1__S2_Test s, int locs, int id) {
        int off = (id * locs / 4);
        int lim = (((id + 1) * locs / 4));
        for (int c = off; c < lim; c++) {
            IIIIII_Result rr = rs[c];
            ss[c].arbiter(rr);
            counter.record(rr, 1);
        }
    }

    /**
     * Same quarter as evbelix_ni_consume_final. After recording, it zeroes x1, x2 and r1 through
     * r6 so that every slot starts the next pass from that zero state.
     */
    public static void evbelix_consume_reinit(Counter<IIIIII_Result> counter, L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L2__S1__S2_Test s, int locs, int id) {
        int off = (id * locs / 4);
        int lim = (((id + 1) * locs / 4));
        for (int c = off; c < lim; c++) {
            IIIIII_Result rr = rs[c];
            L1_L1__L2_L2__S1__S2_Test ss_lc = ss[c];
            ss_lc.arbiter(rr);
            ss_lc.x1 = 0;
            ss_lc.x2 = 0;
            // Recording comes before the zeroing below, so the counter is handed the arbitrated
            // values rather than zeros.
            counter.record(rr, 1);
            rr.r1 = 0;
            rr.r2 = 0;
            rr.r3 = 0;
            rr.r4 = 0;
            rr.r5 = 0;
            rr.r6 = 0;
        }
    }

    /**
     * Worker for actor1. It is an inner class so that it can read config, control and workerSync
     * of the enclosing runner. Its id 0 selects both affinity slot 0 and the first quarter of the
     * arrays during consumption.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
        L1_L1__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L1__L2_L2__S1__S2_Test s;
        public EvbelixThread_actor1(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L2__S1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor1() {
            // Each pass runs actor1 over every stride and waits in awaitCheckpoint after each one.
            // checkpoint rises by 4, the party count, per stride, so with strideCount 3 the waits
            // are at 4, 8 and 12.
            int _locs = config.strideSize * config.strideCount;
            int _s = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<IIIIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per pass, so a replacement installed mid-pass by another
                // worker is not seen until the next pass.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < _locs; c += _s) {
                        evbelix_stride_actor1(c, c + _s);
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                }
                // By the time this is reached, the last checkpoint wait has returned, and each
                // worker consumes only its own quarter, so the four quarters do not overlap.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, _locs, 0);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, _locs, 0);
                // The worker for which tryStartUpdate returns true installs the next WorkerSync,
                // copying the current control.stopping. Every worker then calls postUpdate on the
                // old sync before looping.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }           return counter;
        }

        /**
         * Runs actor1 on indices from up to, but not including, to. The caller passes c and c +
         * _s, so each call covers exactly one stride.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L1__L2_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__L2_L2__S1__S2_Test _t = ss[c];
                IIIIII_Result _r = rs[c];
                int evbelixOff = _r.evbelix_trap;
                _t.actor1(_r);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same loop as actor1, with id 1 selecting affinity slot 1 and the second quarter of the
     * arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
        L1_L1__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L1__L2_L2__S1__S2_Test s;
        public EvbelixThread_actor2(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L2__S1__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor2() {
            int _locs = config.strideSize * config.strideCount;
            int _s = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<IIIIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < _locs; c += _s) {
                        evbelix_stride_actor2(c, c + _s);
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, _locs, 1);
                    break;
                }
                // Resets the second quarter only; the other quarters are reset concurrently by
                // their own workers.
                evbelix_consume_reinit(counter, ss, rs, null, _locs, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }           return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L1__L2_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__L2_L2__S1__S2_Test _t = ss[c];
                IIIIII_Result _r = rs[c];
                int evbelixOff = _r.evbelix_trap;
                _t.actor2(_r);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor3 with id 2. Its stride calls actor3 without a result, yet it still
     * arbitrates, records and resets its quarter of results like the other workers.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
        L1_L1__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L1__L2_L2__S1__S2_Test s;
        public EvbelixThread_actor3(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L2__S1__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor3() {
            int _locs = config.strideSize * config.strideCount;
            int _s = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<IIIIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < _locs; c += _s) {
                        evbelix_stride_actor3(c, c + _s);
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, _locs, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, _locs, 2);
                // The same race as in the other workers: whichever thread wins tryStartUpdate
                // creates the next generation's sync for all four.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }           return counter;
        }

        /**
         * Only ss is indexed, because actor3 has no result argument.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L1__L2_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__L2_L2__S1__S2_Test _t = ss[c];
                _t.actor3();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor4 with id 3, whose quarter runs from 3*locs/4 up to locs, so it always ends
     * exactly at the array end.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIIII_Result> {
        L1_L1__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L1__L2_L2__S1__S2_Test s;
        public EvbelixThread_actor4(L1_L1__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L2__S1__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor4() {
            int _locs = config.strideSize * config.strideCount;
            int _s = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<IIIIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < _locs; c += _s) {
                        evbelix_stride_actor4(c, c + _s);
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // The last quarter is consumed here without a reset before the thread returns
                    // its counter.
                    evbelix_ni_consume_final(counter, ss, rs, null, _locs, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, _locs, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }           return counter;
        }

        /**
         * As with actor3, only the test objects are touched; rs is fetched but not indexed.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L1__L2_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__L2_L2__S1__S2_Test _t = ss[c];
                _t.actor4();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
