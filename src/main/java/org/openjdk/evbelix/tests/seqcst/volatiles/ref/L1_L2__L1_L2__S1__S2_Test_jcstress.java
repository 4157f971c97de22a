/*
 * Runs four threads that each call one actor method of L1_L2__L1_L2__S1__S2_Test on shared arrays
 * of test instances, then has the arbiter fill each LLLLLL_Result and tallies the outcomes in a
 * Counter. sanityCheck runs first: one pass of all four actors on a single instance, then a sized
 * trial whose allocation and timing go into smallCounters through config.adjustStrideCount.
 * internalRun then starts the long-running worker classes, which sweep the arrays stride by
 * stride, pass WorkerSync checkpoints and split each round's arbitration into four quarters. The
 * WorkerSync is shared through a volatile field and replaced between rounds, and the stop flag set
 * in control reaches the workers only through that replacement.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLLL_Result;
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
 * The config and control fields used below are not declared here, so they come from Runner; config
 * is the ForkedTestConfig passed to the constructor.
 */
public final class L1_L2__L1_L2__S1__S2_Test_jcstress extends Runner<LLLLLL_Result> {
    /**
     * Each worker reads this once per round into a local. It is written at start by internalRun
     * and later by the worker whose tryStartUpdate returns true. Because it is volatile, each
     * replacement is visible to the other workers at their next read.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L1_L2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLLLL_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the shared instance s, writing into the shared result r, for the
     * single-instance API check.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__L1_L2__S1__S2_Test t;
        L1_L2__L1_L2__S1__S2_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L1_L2__S1__S2_Test t, L1_L2__L1_L2__S1__S2_Test s, LLLLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references so the test instance and result no longer stay reachable through
         * this thread object.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same single call as the actor1 thread, but for actor2, which also writes into r.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__L1_L2__S1__S2_Test t;
        L1_L2__L1_L2__S1__S2_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L1_L2__S1__S2_Test t, L1_L2__L1_L2__S1__S2_Test s, LLLLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * actor3 takes no result argument, so r is only held here and cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__L1_L2__S1__S2_Test t;
        L1_L2__L1_L2__S1__S2_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L1_L2__S1__S2_Test t, L1_L2__L1_L2__S1__S2_Test s, LLLLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Single call of actor4, which, like actor3, is not given the result.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__L1_L2__S1__S2_Test t;
        L1_L2__L1_L2__S1__S2_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__L1_L2__S1__S2_Test t, L1_L2__L1_L2__S1__S2_Test s, LLLLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor4();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Smoke pass on one test object and one result. All four actors run concurrently, then the
     * threads are joined in order 1 to 4, and the first stored throwable found in that order is
     * rethrown, which leaves any later threads unjoined and unpurged. Only when all four finish
     * without a throwable does the arbiter fill r, which is then recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLLL_Result> result) throws Throwable {
        L1_L2__L1_L2__S1__S2_Test test = new L1_L2__L1_L2__S1__S2_Test();
        LLLLLL_Result r = new LLLLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, r);

        // All four threads start before any join so that the actors can overlap on the same
        // instance.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        } else {
            t1.purge();
        }
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        } else {
            t2.purge();
        }
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        } else {
            t3.purge();
        }
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        } else {
            t4.purge();
        }

        // The arbiter runs after every join; each join orders that thread's writes before this
        // call.
        test.arbiter(r);
        result.record(r, 1);
    }

    /**
     * Runs actor1 over the first size pairs and returns the difference of two
     * AllocProfileSupport.getAllocatedBytes readings taken around the loop. runWith adds this to
     * smallCounters[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L1_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        /**
         * Pairs ss[i] with result[i], so both arrays must hold at least size entries.
         */
        private void evbelix_check_actor1(L1_L2__L1_L2__S1__S2_Test[] ss, LLLLLL_Result[] result, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__L1_L2__S1__S2_Test s = ss[i];
                LLLLLL_Result r = result[i];
                s.actor1(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same allocation measurement as the actor1 resource thread, but for actor2, which writes into
     * each pair's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L1_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor2(L1_L2__L1_L2__S1__S2_Test[] ss, LLLLLL_Result[] result, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__L1_L2__S1__S2_Test s = ss[i];
                LLLLLL_Result r = result[i];
                s.actor2(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement for actor3; it takes no result, so rs is only held here and cleared by
     * purge.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L1_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor3(L1_L2__L1_L2__S1__S2_Test[] ss, LLLLLL_Result[] result, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__L1_L2__S1__S2_Test s = ss[i];
                s.actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Allocation measurement for actor4, which, like actor3, only touches the test instances.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__L1_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor4(L1_L2__L1_L2__S1__S2_Test[] ss, LLLLLL_Result[] result, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__L1_L2__S1__S2_Test s = ss[i];
                s.actor4();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Sizing trial handed to config.adjustStrideCount. runWith records every outcome into counter
     * and adds into smallCounters: index 0 for bytes, index 1 for nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Builds size fresh instance and result pairs, runs the four actors concurrently over all
         * of them, then arbitrates and records every pair. smallCounters[0] gets each thread's own
         * byte delta plus the delta across the whole method. For example, if the threads report
         * 100, 0, 50 and 0 bytes and the method as a whole 400, it rises by 550.
         */
        public void runWith(int size, long[] smallCounters) {
            // The start readings come before the arrays are allocated, so building the arrays and
            // objects counts toward both totals.
            long rsT = System.nanoTime();
            long rsB = AllocProfileSupport.getAllocatedBytes();

            L1_L2__L1_L2__S1__S2_Test[] ss = new L1_L2__L1_L2__S1__S2_Test[size];
            LLLLLL_Result[] rs = new  LLLLLL_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L2__L1_L2__S1__S2_Test s = new L1_L2__L1_L2__S1__S2_Test();
                LLLLLL_Result r = new LLLLLL_Result();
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
            try {
                t1.join();
                smallCounters[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                smallCounters[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                smallCounters[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                smallCounters[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration waits until after all four joins, and every pair is arbitrated before
            // any is recorded.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long reT = System.nanoTime();
            long reB = AllocProfileSupport.getAllocatedBytes();

            smallCounters[0] += (reB - rsB);
            smallCounters[1] += (reT - rsT);
        }
    }

    /**
     * Passes result through, so outcomes from the sizing trial are recorded in the same Counter as
     * the API check's single result.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLLL_Result> result) throws Throwable {
        TestResourceEstimator translator = new TestResourceEstimator(result);
        config.adjustStrideCount(translator);
    }

    /**
     * Allocates strideSize * strideCount pairs shared by all four workers, starts the workers,
     * lets them run for config.time milliseconds, then sets control.stopping and returns the
     * threads without joining them. For example, strideSize 50 and strideCount 4 give 200 pairs,
     * swept in four strides of 50.
     */
    public
    ArrayList<CounterThread<LLLLLL_Result>> internalRun() {
        int tl = config.strideSize * config.strideCount;
        L1_L2__L1_L2__S1__S2_Test[] ss = new L1_L2__L1_L2__S1__S2_Test[tl];
        LLLLLL_Result[] rs = new LLLLLL_Result[tl];
        for (int c = 0; c < tl; c++) {
            ss[c] = new L1_L2__L1_L2__S1__S2_Test();
            rs[c] = new LLLLLL_Result();
        }

        // The first WorkerSync starts unstopped with 4, one per worker. control.stopping is
        // cleared as well, because later replacements copy their flag from it.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        control.stopping = false;

        // A failed bind attempt does not stop the run.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<LLLLLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLLLL_Result> t : threads) {
            t.start();
        }

        // With config.time of zero or less, no sleep happens and stopping is set right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Workers never read control directly. The flag is copied into the next WorkerSync a
        // worker builds, and workers act on it only after a full pass under that instance. So no
        // worker stops during its first round, which runs under the initial unstopped WorkerSync.
        control.stopping = true;

        return threads;
    }

    /**
     * Final consume for worker id: arbitrates and records its quarter of the pairs, with no reset
     * because no round follows. Bounds run from id*tl/4 to (id+1)*tl/4, so neighbouring quarters
     * share edges and together cover 0 to tl exactly. For tl 10 the ranges are [0,2), [2,5), [5,7)
     * and [7,10).
     */
    public static
    void evbelix_ni_consume_final(Counter<LLLLLL_Result> a, L1_L2__L1_L2__S1__S2_Test ss[], LLLLLL_Result rs[], L1_L2__L1_L2__S1__S2_Test t, int tl, int id) {
        int start = id * tl / 4;
        int end = (id + 1) * tl / 4;
        for (int c = start; c < end; c++) {
            L1_L2__L1_L2__S1__S2_Test s = ss[c];
            LLLLLL_Result r = rs[c];
            s.arbiter(r);
            a.record(r, 1);
        }
    }

    /**
     * Mid-run consume: the same quarter split as the final version, but afterwards it resets each
     * instance's x1 and x2 and each result's six fields to null, so the next pass starts from
     * cleared state.
     */
    public static
    void evbelix_consume_reinit(Counter<LLLLLL_Result> a, L1_L2__L1_L2__S1__S2_Test ss[], LLLLLL_Result rs[], L1_L2__L1_L2__S1__S2_Test t, int tl, int id) {
        int start = id * tl / 4;
        int end = (id + 1) * tl / 4;
        for (int c = start; c < end; c++) {
            LLLLLL_Result r = rs[c];
            L1_L2__L1_L2__S1__S2_Test s = ss[c];
            // The arbiter runs before x1 and x2 are cleared, and record is handed r before its
            // fields are nulled, so both work on this round's values.
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            a.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
            r.r6 = null;
        }
    }

    /**
     * Long-running worker for actor1 with id 0. It reads config and workerSync through the
     * enclosing runner, which is why it is an inner class rather than a static nested one, and it
     * returns its own Counter when it stops.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLLL_Result> {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2__L1_L2__S1__S2_Test t;

        public EvbelixThread_actor1(L1_L2__L1_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L2__L1_L2__S1__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round sweeps all tl pairs stride by stride, passing awaitCheckpoint a count that
         * rises by 4 per stride, the party count given to WorkerSync. It then either finishes with
         * quarter 0 or resets quarter 0 and rereads the shared WorkerSync. For example, tl 6 and
         * strideSize 3 give strides [0,3) and [3,6), with counts 4 and 8.
         */
        private Counter<LLLLLL_Result> evbelix_iteration_actor1() {
            int tl = L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.strideSize * L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.strideSize;
            Counter<LLLLLL_Result> a = new Counter<>();

            if (L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.localAffinity) {
                // localAffinityMap slot 0 belongs to this worker; the other workers use slots 1 to
                // 3.
                AffinitySupport.bind(L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }

            while (true) {
                // Copied once so the whole round, including postUpdate, uses the same object even
                // after another worker replaces the field.
                WorkerSync s = L1_L2__L1_L2__S1__S2_Test_jcstress.this.workerSync;

                int csCount = 0;
                // tl is strideSize times strideCount, so the last stride ends exactly at tl.
                for (int c = 0; c < tl; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    csCount += 4;
                    s.awaitCheckpoint(csCount);
                }

                // Checked only after the full pass and its last checkpoint, so the final consume
                // follows a complete sweep.
                if (s.stopping) {
                    L1_L2__L1_L2__S1__S2_Test_jcstress.evbelix_ni_consume_final(a, ss, rs, null, tl, 0);
                    return a;
                }

                // Only quarter 0 is consumed here; the other three workers consume the other
                // quarters of the same arrays.
                L1_L2__L1_L2__S1__S2_Test_jcstress.evbelix_consume_reinit(a, ss, rs, null, tl, 0);

                // Only the worker whose tryStartUpdate returns true builds the next WorkerSync,
                // copying control.stopping into it; every worker then calls postUpdate on the old
                // one.
                if (s.tryStartUpdate()) {
                    L1_L2__L1_L2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__L1_L2__S1__S2_Test_jcstress.this.control.stopping, 4, L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Runs actor1 on pairs [start, end), giving each instance its own result.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L2__L1_L2__S1__S2_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__L1_L2__S1__S2_Test s = ss[c];
                LLLLLL_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Releases the shared arrays so they are not kept reachable through this thread object.
         */
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Same round structure as EvbelixThread_actor1, with affinity slot 1 and quarter 1 of the
     * arbitration.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLLL_Result> {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2__L1_L2__S1__S2_Test t;

        public EvbelixThread_actor2(L1_L2__L1_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L2__L1_L2__S1__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLLL_Result> evbelix_iteration_actor2() {
            int tl = L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.strideSize * L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.strideSize;
            Counter<LLLLLL_Result> a = new Counter<>();

            if (L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = L1_L2__L1_L2__S1__S2_Test_jcstress.this.workerSync;

                int csCount = 0;
                for (int c = 0; c < tl; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    csCount += 4;
                    s.awaitCheckpoint(csCount);
                }

                // A stopped round consumes quarter 1 one last time without resetting it, then
                // returns this worker's Counter.
                if (s.stopping) {
                    L1_L2__L1_L2__S1__S2_Test_jcstress.evbelix_ni_consume_final(a, ss, rs, null, tl, 1);
                    return a;
                }

                L1_L2__L1_L2__S1__S2_Test_jcstress.evbelix_consume_reinit(a, ss, rs, null, tl, 1);

                // The replacement copies whatever control.stopping holds at this moment.
                if (s.tryStartUpdate()) {
                    L1_L2__L1_L2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__L1_L2__S1__S2_Test_jcstress.this.control.stopping, 4, L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * actor2 also writes into the result of each pair it visits.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_L2__L1_L2__S1__S2_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__L1_L2__S1__S2_Test s = ss[c];
                LLLLLL_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Worker for actor3 with id 2. Its strides touch only the instances, yet it still arbitrates,
     * records and resets quarter 2 of the results.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLLL_Result> {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2__L1_L2__S1__S2_Test t;

        public EvbelixThread_actor3(L1_L2__L1_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L2__L1_L2__S1__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLLL_Result> evbelix_iteration_actor3() {
            int tl = L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.strideSize * L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.strideSize;
            Counter<LLLLLL_Result> a = new Counter<>();

            if (L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = L1_L2__L1_L2__S1__S2_Test_jcstress.this.workerSync;

                int csCount = 0;
                for (int c = 0; c < tl; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    csCount += 4;
                    s.awaitCheckpoint(csCount);
                }

                // The stop decision uses the flag of the WorkerSync read at the start of this
                // round.
                if (s.stopping) {
                    L1_L2__L1_L2__S1__S2_Test_jcstress.evbelix_ni_consume_final(a, ss, rs, null, tl, 2);
                    return a;
                }

                L1_L2__L1_L2__S1__S2_Test_jcstress.evbelix_consume_reinit(a, ss, rs, null, tl, 2);

                // Same replacement step as the other workers, so any of the four may build the
                // next WorkerSync.
                if (s.tryStartUpdate()) {
                    L1_L2__L1_L2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__L1_L2__S1__S2_Test_jcstress.this.control.stopping, 4, L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Runs actor3 on instances [start, end); actor3 takes no result.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_L2__L1_L2__S1__S2_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__L1_L2__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Worker for actor4 with id 3. It binds to affinity slot 3 and handles the last quarter, which
     * ends at tl.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLLL_Result> {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2__L1_L2__S1__S2_Test t;

        public EvbelixThread_actor4(L1_L2__L1_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L2__L1_L2__S1__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLLLL_Result> evbelix_iteration_actor4() {
            int tl = L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.strideSize * L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.strideSize;
            Counter<LLLLLL_Result> a = new Counter<>();

            if (L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync s = L1_L2__L1_L2__S1__S2_Test_jcstress.this.workerSync;

                int csCount = 0;
                for (int c = 0; c < tl; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    csCount += 4;
                    s.awaitCheckpoint(csCount);
                }

                // Quarter 3 runs from 3*tl/4 to tl, so any remainder of tl divided by 4 falls in
                // this worker's share.
                if (s.stopping) {
                    L1_L2__L1_L2__S1__S2_Test_jcstress.evbelix_ni_consume_final(a, ss, rs, null, tl, 3);
                    return a;
                }

                L1_L2__L1_L2__S1__S2_Test_jcstress.evbelix_consume_reinit(a, ss, rs, null, tl, 3);

                if (s.tryStartUpdate()) {
                    L1_L2__L1_L2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__L1_L2__S1__S2_Test_jcstress.this.control.stopping, 4, L1_L2__L1_L2__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                // postUpdate is called on the WorkerSync of the finished round, not on the
                // replacement.
                s.postUpdate();
            }
        }

        /**
         * Runs actor4 on instances [start, end); like actor3, it is not given the results.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_L2__L1_L2__S1__S2_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__L1_L2__S1__S2_Test s = ss[c];
                s.actor4();
            }
        }

        /**
         * Releases the shared arrays after this worker finishes.
         */
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }
}
