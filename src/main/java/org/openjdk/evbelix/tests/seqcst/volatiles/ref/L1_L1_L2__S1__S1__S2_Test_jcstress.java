/*
 * Drives a four-thread stress run of L1_L1_L2__S1__S1__S2_Test and tallies the LLLLL_Result values
 * it produces. sanityCheck first runs each actor once on a single instance and rethrows any
 * failure, then lets config size the stride count through an estimator that times trial batches
 * and measures their allocation. internalRun allocates strideSize times strideCount
 * instance/result pairs, starts one CounterThread per actor, sleeps for config.time milliseconds
 * and raises control.stopping. Each worker walks the whole array stride by stride, meeting the
 * others at WorkerSync checkpoints, then judges and records its own quarter of the results. The
 * shared workerSync field is swapped every round, and that swap is how the stop flag reaches the
 * workers.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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
 * Runner typed to LLLLL_Result; the four worker classes below mirror each other and differ only in
 * which actor they call, which affinity slot they bind to and which quarter of the arrays they
 * judge.
 */
public final class L1_L1_L2__S1__S1__S2_Test_jcstress extends Runner<LLLLL_Result> {
    /**
     * Replaced once per round by whichever worker wins tryStartUpdate; it is volatile so the
     * replacement written by that worker is seen by the others when they read it at the top of
     * their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L1_L2__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 on the shared instance, passing the shared result, since actor1 is the only
     * actor here that takes one; purge drops the references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1_L2__S1__S1__S2_Test t;
        L1_L1_L2__S1__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1_L2__S1__S1__S2_Test t, L1_L1_L2__S1__S1__S2_Test s, LLLLL_Result r) {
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

    /**
     * Same shape as the actor1 check thread, but calls actor2, which takes no argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1_L2__S1__S1__S2_Test t;
        L1_L1_L2__S1__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1_L2__S1__S1__S2_Test t, L1_L1_L2__S1__S1__S2_Test s, LLLLL_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor3 with no argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1_L2__S1__S1__S2_Test t;
        L1_L1_L2__S1__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1_L2__S1__S1__S2_Test t, L1_L1_L2__S1__S1__S2_Test s, LLLLL_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor4 with no argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1_L2__S1__S1__S2_Test t;
        L1_L1_L2__S1__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1_L2__S1__S1__S2_Test t, L1_L1_L2__S1__S1__S2_Test s, LLLLL_Result r) {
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
     * All four threads start before any join, so the actors can overlap on the one target. Joins
     * go in actor order and the first non-null throwable found is rethrown, leaving later threads
     * unjoined. Only after all four joins does arbiter see the result, and one record call adds it
     * to counter with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        L1_L1_L2__S1__S1__S2_Test  target = new L1_L1_L2__S1__S1__S2_Test();
        LLLLL_Result r = new LLLLL_Result();
        VoidThread t1  = new EvbelixThread_APICheck_actor1(null, target, r);
        VoidThread t2  = new EvbelixThread_APICheck_actor2(null, target, r);
        VoidThread t3  = new EvbelixThread_APICheck_actor3(null, target, r);
        VoidThread t4  = new EvbelixThread_APICheck_actor4(null, target, r);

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

        target.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Measures one actor over a whole batch: internalRun returns the change in
     * AllocProfileSupport.getAllocatedBytes across running actor1 on every index below size, and
     * runWith adds that figure to info[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startGCs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startGCs;
        }

        /**
         * Index i pairs tests[i] with results[i], so size must not exceed either array's length.
         */
        private void evbelix_check_actor1(L1_L1_L2__S1__S1__S2_Test[] tests, LLLLL_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor1(results[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * As the actor1 resource thread, but loops over actor2, which takes no result, so the results
     * array is carried only to be cleared in purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startGCs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startGCs;
        }

        private void evbelix_check_actor2(L1_L1_L2__S1__S1__S2_Test[] tests, LLLLL_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * As the actor1 resource thread, but loops over actor3 with no argument.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startGCs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startGCs;
        }

        private void evbelix_check_actor3(L1_L1_L2__S1__S1__S2_Test[] tests, LLLLL_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * As the actor1 resource thread, but loops over actor4 with no argument.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startGCs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startGCs;
        }

        private void evbelix_check_actor4(L1_L1_L2__S1__S1__S2_Test[] tests, LLLLL_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount to try a batch size: runWith builds size fresh pairs,
     * runs the four actors concurrently over the whole batch, then judges and records every
     * result.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Both info slots are added to rather than overwritten, so repeated calls accumulate:
         * info[0] gains each actor thread's allocation figure plus the figure taken around the
         * entire call, and info[1] gains the elapsed nanoseconds of the entire call, including
         * setup, arbiter and recording.
         */
        @Override
        public void runWith(int size, long[] info) {
            long startTime = System.nanoTime();
            long startGCs = AllocProfileSupport.getAllocatedBytes();

            // Pairs are new on every call, so each trial size starts from freshly constructed
            // instances and results.
            L1_L1_L2__S1__S1__S2_Test[] ss = new L1_L1_L2__S1__S1__S2_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];
            for (int i = 0; i < size; i++) {
                L1_L1_L2__S1__S1__S2_Test  target = new L1_L1_L2__S1__S1__S2_Test ();
                rs[i] = new LLLLL_Result();
                ss[i] = target;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // Joins go in actor order; if a join is interrupted, that thread's figure is not added
            // to info[0], it is not purged, and the method moves on to the next thread.
            try {
                t1.join();
                info[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t2.join();
                info[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t3.join();
                info[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t4.join();
                info[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // arbiter runs only after the join loop, once per index, with the result that index's
            // actor1 wrote into.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            // Recording is a separate pass after every arbiter call, each result counted once with
            // weight 1.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long endTime   = System.nanoTime();
            long endGCs = AllocProfileSupport.getAllocatedBytes();

            info[0] += (endGCs - startGCs);
            info[1] += (endTime - startTime);
        }
    }

    /**
     * The estimator carries counter, so results from trial batches land in the same counter as the
     * API check result.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        TestResourceEstimator resourceEstimator = new TestResourceEstimator(counter);

        config.adjustStrideCount(resourceEstimator);
    }

    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {

        // Example: strideSize 100 and strideCount 40 give 4000 pairs, all allocated up front and
        // reused round after round.
        int totalLen = config.strideSize * config.strideCount;
        final L1_L1_L2__S1__S1__S2_Test[] ss = new L1_L1_L2__S1__S1__S2_Test[totalLen];
        final LLLLL_Result[] rs = new LLLLL_Result[totalLen];
        for (int i = 0; i < totalLen; i++) {
            ss[i] = new L1_L1_L2__S1__S1__S2_Test ();
            rs[i] = new LLLLL_Result();
        }

        // A fresh WorkerSync for four workers with stopping false, together with the reset of
        // control.stopping, means the first round never ends the run; later WorkerSync instances
        // copy control.stopping when they are created.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // A failure to bind is ignored and the run continues unbound; each worker binds itself
        // separately later.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // OK
            }
        }

        // List order is actor1 to actor4; each worker uses its own fixed index 0 to 3 for its
        // affinity slot and for its quarter of the arrays.
        ArrayList<CounterThread<LLLLL_Result>> list = new ArrayList<>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLLL_Result> t : list) {
            t.start();
        }

        // Workers learn of the flag only through a WorkerSync created after it is set, so each
        // still completes the round that WorkerSync governs before returning.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // do nothing
            }
        }

        control.stopping = true;

        // Returned while the workers may still be running; each thread's counter is whatever its
        // internalRun returns.
        return list;
    }

    /**
     * Judges and records this thread's quarter without clearing anything. Bounds use integer
     * division: totalLen 10 gives [0,2), [2,5), [5,7) and [7,10) for threads 0 to 3, covering
     * every index exactly once even when totalLen is not a multiple of four.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, L1_L1_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1_L2__S1__S1__S2_Test t, int totalLen, int threadNum) {
        int stride = 4;
        int start = threadNum * totalLen / stride;
        int end = (threadNum + 1) * totalLen / stride;
        for (int c = start; c < end; c++) {
            LLLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final, but after judging and recording each pair it
     * nulls the instance's x1 and x2 and the result's five fields, so the next round runs the
     * actors on reset objects.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, L1_L1_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1_L2__S1__S1__S2_Test t, int totalLen, int threadNum) {
        int stride = 4;
        int start = threadNum * totalLen / stride;
        int end = (threadNum + 1) * totalLen / stride;
        for (int c = start; c < end; c++) {
            LLLLL_Result r = rs[c];
            L1_L1_L2__S1__S1__S2_Test s = ss[c];
            // The reset follows arbiter and record, so neither of them is handed the cleared
            // fields.
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }

    /**
     * Worker for actor1: repeats rounds over the whole shared array until a round's WorkerSync
     * reports stopping, then returns its own counter holding the results of quarter 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1_L2__S1__S1__S2_Test t;

        public EvbelixThread_actor1(L1_L1_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1_L2__S1__S1__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            // Same product as the array length in internalRun, so a round visits every allocated
            // pair.
            final int totalLen = L1_L1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize * L1_L1_L2__S1__S1__S2_Test_jcstress.this.config.strideCount;
            final int strideSize = L1_L1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize;
            // Each worker records into its own Counter, so recording needs no sharing between
            // workers.
            Counter<LLLLL_Result> counter = new Counter<>();
            // Binds to slot 0 of localAffinityMap; unlike the bind in internalRun, an exception
            // here is not caught.
            if (L1_L1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }
            do {
                // The WorkerSync is read once per round, so a replacement installed during this
                // round takes effect only in the next.
                WorkerSync ws = L1_L1_L2__S1__S1__S2_Test_jcstress.this.workerSync;
                int c = 0;
                // c rises by four per stride, one per worker given to WorkerSync; with strideCount
                // 3 the checkpoints passed are 4, 8 and 12, counted within the round.
                for (int m = 0; m < totalLen; m += strideSize) {
                    evbelix_stride_actor1(m, m + strideSize);
                    c += 4;
                    ws.awaitCheckpoint(c);
                }

                // stopping comes from this round's WorkerSync, not from control, so all four
                // workers make the same choice for the round.
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalLen, 0);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, t, totalLen, 0);

                // Only the thread for which tryStartUpdate returns true installs the next
                // WorkerSync, copying control.stopping at that moment; every thread then calls
                // postUpdate on the old instance.
                if (ws.tryStartUpdate()) {
                    L1_L1_L2__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            } while (true);
        }

        /**
         * Runs actor1 on indices from from (inclusive) to to (exclusive), each with the result at
         * the same index.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L1_L2__S1__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1_L2__S1__S1__S2_Test s = ss[c];
                LLLLL_Result l = rs[c];
                int flag = l.evbelix_trap;
                s.actor1(l);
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
     * Same round loop as the actor1 worker, using affinity slot 1 and quarter 1 for judging.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1_L2__S1__S1__S2_Test t;

        public EvbelixThread_actor2(L1_L1_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1_L2__S1__S1__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            final int totalLen = L1_L1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize * L1_L1_L2__S1__S1__S2_Test_jcstress.this.config.strideCount;
            final int strideSize = L1_L1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (L1_L1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }
            do {
                WorkerSync ws = L1_L1_L2__S1__S1__S2_Test_jcstress.this.workerSync;
                int c = 0;
                for (int m = 0; m < totalLen; m += strideSize) {
                    evbelix_stride_actor2(m, m + strideSize);
                    c += 4;
                    ws.awaitCheckpoint(c);
                }

                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalLen, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, t, totalLen, 1);

                if (ws.tryStartUpdate()) {
                    L1_L1_L2__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            } while (true);
        }

        /**
         * Calls actor2 on each instance in the stride; the results array is not touched here.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L1_L2__S1__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1_L2__S1__S1__S2_Test s = ss[c];
                s.actor2();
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
     * Same round loop as the actor1 worker, using affinity slot 2 and quarter 2 for judging.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1_L2__S1__S1__S2_Test t;

        public EvbelixThread_actor3(L1_L1_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1_L2__S1__S1__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            final int totalLen = L1_L1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize * L1_L1_L2__S1__S1__S2_Test_jcstress.this.config.strideCount;
            final int strideSize = L1_L1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (L1_L1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }
            do {
                WorkerSync ws = L1_L1_L2__S1__S1__S2_Test_jcstress.this.workerSync;
                int c = 0;
                for (int m = 0; m < totalLen; m += strideSize) {
                    evbelix_stride_actor3(m, m + strideSize);
                    c += 4;
                    ws.awaitCheckpoint(c);
                }

                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalLen, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, t, totalLen, 2);

                if (ws.tryStartUpdate()) {
                    L1_L1_L2__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            } while (true);
        }

        /**
         * Calls actor3 on each instance in the stride with no result.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L1_L2__S1__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1_L2__S1__S1__S2_Test s = ss[c];
                s.actor3();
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
     * Same round loop as the actor1 worker, using affinity slot 3 and quarter 3; its quarter ends
     * exactly at totalLen, since 4 * totalLen / 4 equals totalLen.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1_L2__S1__S1__S2_Test t;

        public EvbelixThread_actor4(L1_L1_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1_L2__S1__S1__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
            final int totalLen = L1_L1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize * L1_L1_L2__S1__S1__S2_Test_jcstress.this.config.strideCount;
            final int strideSize = L1_L1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (L1_L1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }
            do {
                WorkerSync ws = L1_L1_L2__S1__S1__S2_Test_jcstress.this.workerSync;
                int c = 0;
                for (int m = 0; m < totalLen; m += strideSize) {
                    evbelix_stride_actor4(m, m + strideSize);
                    c += 4;
                    ws.awaitCheckpoint(c);
                }

                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalLen, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, t, totalLen, 3);

                if (ws.tryStartUpdate()) {
                    L1_L1_L2__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            } while (true);
        }

        /**
         * Calls actor4 on each instance in the stride with no result.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L1_L2__S1__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1_L2__S1__S1__S2_Test s = ss[c];
                s.actor4();
            }
        }

        /**
         * Drops the array references so this thread object no longer keeps the pairs reachable
         * after the run.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

}
