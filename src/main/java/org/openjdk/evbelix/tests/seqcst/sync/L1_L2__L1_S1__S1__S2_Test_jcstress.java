/*
 * Runs four actor methods of the L1_L2__L1_S1__S1__S2_Test class concurrently on many fresh
 * instances, then has that class's arbiter fill an IIIII_Result per instance, and counts how often
 * each result occurs. A sanity pass first runs each actor once on one instance and then measures
 * allocation and time for batches through a resource estimator. The main run builds arrays ss and
 * rs of strideSize times strideCount rows and starts four worker threads that walk the rows stride
 * by stride. The workers share a volatile WorkerSync, which they replace between rounds. Each
 * worker judges and counts its own quarter of the rows, and the runner stops them by setting
 * control.stopping.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
import org.openjdk.evbelix.infra.runners.WorkerSync;

/**
 * Runner specialised for IIIII_Result, using config for sizes, affinity and run time, and control
 * for the stop flag.
 */
public final class L1_L2__L1_S1__S1__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIIII_Result> {

    /**
     * Volatile so each worker sees the replacement WorkerSync another worker installs between
     * rounds; each round reads it once into a local and uses that one instance throughout.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L1_S1__S1__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an actor that throws aborts the sanity pass before any batch
     * measuring starts.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIIII_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * One-shot thread that runs actor1 on the sample instance with the sample result; t is stored
     * but not read by internalRun, and purge clears all three references.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() { s.actor1(r); }

        @Override
        public void purge() { t = null; s = null; r = null; }
    }

    /**
     * Same as the actor1 check thread but calls actor2, which also writes into the shared sample
     * result.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() { s.actor2(r); }

        @Override
        public void purge() { t = null; s = null; r = null; }
    }

    /**
     * Calls actor3, which takes no result argument, so r is only held and cleared here.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() { s.actor3(); }

        @Override
        public void purge() { t = null; s = null; r = null; }
    }

    /**
     * Calls actor4, which, like actor3, takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() { s.actor4(); }

        @Override
        public void purge() { t = null; s = null; r = null; }
    }

    /**
     * Runs all four actors once, concurrently, on a single instance and records the one judged
     * outcome into cnt with count 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIIII_Result> cnt) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test sampleInstance = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test();
        IIIII_Result sampleResult = new IIIII_Result();
        // All four threads share sampleInstance and sampleResult, so the actors touch the same
        // state just as in the real run.
        org.openjdk.evbelix.infra.runners.VoidThread sanity1 = new EvbelixThread_APICheck_actor1(null, sampleInstance, sampleResult);
        org.openjdk.evbelix.infra.runners.VoidThread sanity2 = new EvbelixThread_APICheck_actor2(null, sampleInstance, sampleResult);
        org.openjdk.evbelix.infra.runners.VoidThread sanity3 = new EvbelixThread_APICheck_actor3(null, sampleInstance, sampleResult);
        org.openjdk.evbelix.infra.runners.VoidThread sanity4 = new EvbelixThread_APICheck_actor4(null, sampleInstance, sampleResult);
        sanity1.start();
        sanity2.start();
        sanity3.start();
        sanity4.start();
        // Threads are joined in order 1 to 4; if one has a stored throwable it is rethrown at
        // once, and the threads after it are neither joined nor purged.
        sanity1.join();
        if (sanity1.throwable() != null) {
            throw sanity1.throwable();
        }
        sanity1.purge();
        sanity2.join();
        if (sanity2.throwable() != null) {
            throw sanity2.throwable();
        }
        sanity2.purge();
        sanity3.join();
        if (sanity3.throwable() != null) {
            throw sanity3.throwable();
        }
        sanity3.purge();
        sanity4.join();
        if (sanity4.throwable() != null) {
            throw sanity4.throwable();
        }
        sanity4.purge();
        // The arbiter runs only after all four joins return, so it sees every actor's finished
        // writes before filling sampleResult.
        sampleInstance.arbiter(sampleResult);
        cnt.record(sampleResult, 1L);
    }

    /**
     * Runs actor1 over the first size rows and returns how many bytes that loop allocated on this
     * thread.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            // The count is read before and after the loop, so the return is the loop's own
            // allocation; for example, readings of 1000 and then 1480 give 480.
            long objs = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - objs;
        }

        /**
         * Row i of ss always pairs with row i of rs; the arrays must hold at least size entries.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * Drops the array references after the join so they can be collected; size is kept.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measuring pattern as the actor1 resource thread, calling actor2 with each row's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long objs = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - objs;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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

    /**
     * Same measuring pattern, calling actor3, which takes no result, so rs is passed along but
     * only cleared in purge.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long objs = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - objs;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Same measuring pattern, calling actor4 with no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long objs = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - objs;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Estimator handed to config; each runWith call runs one batch of the given size through all
     * four actors and adds its outcomes to cnt.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<IIIII_Result> cnt;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIIII_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * measure[0] gathers allocated bytes and measure[1] elapsed nanoseconds; both are added
         * to, not overwritten, so repeated calls accumulate.
         */
        @Override
        public void runWith(int size, long[] measure) {
            long start = System.nanoTime();
            // Taken before building the arrays, so the final delta also counts the instances and
            // results created here.
            long objs = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Every row gets a fresh instance and result, so no state carries over from another
            // batch.
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test s = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test();
                IIIII_Result r = new IIIII_Result();
                rs[c] = r;
                ss[c] = s;
            }

            // All four threads share the same ss and rs, so the actors race on matching rows just
            // as in the real run.
            EvbelixThread_ResourceCheck_actor1 t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            EvbelixThread_ResourceCheck_actor2 t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            EvbelixThread_ResourceCheck_actor3 t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            EvbelixThread_ResourceCheck_actor4 t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's byte count is not added and it is not
            // purged; the method still goes on to the next thread.
            try {
                t1.join();
                measure[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) { /* Ignore */ }
            try {
                t2.join();
                measure[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) { /* Ignore */ }
            try {
                t3.join();
                measure[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) { /* Ignore */ }
            try {
                t4.join();
                measure[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) { /* Ignore */ }


            // Judging starts only after all four joins, so every row has its final actor writes.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Each row adds one count, so a batch of size rows adds size counts to cnt.
            for (int c = 0; c < size; c++) {
                cnt.record(rs[c], 1L);
            }

            // The end readings come after judging and recording, so measure[1] covers setup, the
            // actor run, judging and counting.
            long finish = System.nanoTime();
            long objs_after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // measure[0] thus holds the per-thread actor allocation plus this thread's whole-batch
            // delta.
            measure[0] += (objs_after - objs);
            measure[1] += (finish - start);
        }
    }

    /**
     * Passes the estimator to config.adjustStrideCount; any runWith calls it makes record outcomes
     * into the same cnt.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIIII_Result> cnt) throws Throwable {
        TestResourceEstimator est = new TestResourceEstimator(cnt);
        config.adjustStrideCount(est);
    }
    /**
     * Sets up the shared rows and sync, starts the four workers, waits config.time milliseconds,
     * then raises the stop flag and returns the still-running threads.
     */
    @Override
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result>> internalRun() {
        // Total rows; for example, strideSize 50 and strideCount 4 give 200 rows, walked in 4
        // strides of 50.
        int threadsToRun = config.strideSize * config.strideCount;
        final org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[threadsToRun];
        final IIIII_Result[] rs = new IIIII_Result[threadsToRun];
        for (int c = 0; c < threadsToRun; c++) {
            ss[c] = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test();
            rs[c] = new IIIII_Result();
        }
        // Created with stopping false and 4 parties, one per worker; the first round therefore
        // runs to completion even if control.stopping is set right after.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because workers copy this flag into each replacement
        // WorkerSync they create.
        control.stopping = false;
        // Binding is only attempted; any exception is swallowed and the run goes on unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // pass
            }
        }

        // The workers get null for sEmb; the list order matches threadId 0 to 3 used in the
        // consume calls.
        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result>> list = new ArrayList<>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> t : list) {
            t.start();
        }
        // With config.time of zero or less there is no wait, and the stop flag is set right after
        // the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { /* Ignore */ }
        }
        // The stop reaches workers only through a WorkerSync created after this write; workers
        // finish the round in progress and then do the final consume.
        control.stopping = true;
        return list;
    }

    /**
     * Judges and records this thread's quarter of the rows without resetting them; used on the
     * last round, when no further round reuses the rows.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIIII_Result> cnt, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test sEmb, int threadsToRun, int threadId) {
        // Integer division splits the rows into four adjoining ranges; with threadsToRun 10 the
        // ranges are 0 to 2, 2 to 5, 5 to 7 and 7 to 10, covering every row exactly once.
        int start = threadId * threadsToRun / 4;
        int end = (threadId + 1) * threadsToRun / 4;
        for (int index = start; index < end; index++) {
            IIIII_Result r = rs[index];
            ss[index].arbiter(r);
            cnt.record(r, 1L);
        }
    }

    /**
     * Uses the same four-way split as evbelix_ni_consume_final. Each row is judged and recorded,
     * then returned to all-zero state so the next round starts from a fresh initial state.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIIII_Result> cnt, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test sEmb, int threadsToRun, int threadId) {
        int start = threadId * threadsToRun / 4;
        int end = (threadId + 1) * threadsToRun / 4;
        for (int index = start; index < end; index++) {
            IIIII_Result r = rs[index];
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test s = ss[index];
            // The arbiter must run before the reset below, since it reads the instance's state to
            // fill r.
            s.arbiter(r);
            // Only x1 and x2 are reset on the instance, so these are the fields the next round
            // needs back at zero.
            s.x1 = 0;
            s.x2 = 0;
            // Recording comes before r is cleared, so the counted outcome is the judged one, not
            // zeros.
            cnt.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }



    /**
     * Worker 0: repeatedly runs actor1 over all rows stride by stride, then judges and counts rows
     * in the first quarter, until a stopping round ends it.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test sEmb;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test sEmb) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.sEmb = sEmb;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Returns this worker's own Counter; the runner receives one Counter per worker.
         */
        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor1() {
            int threadsToRun = L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.strideSize * L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.strideCount;
            int threadsToIterate = L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
            if (L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.localAffinity) {
                // Binds to entry 0 of localAffinityMap, so the map needs at least four entries
                // when localAffinity is on.
                org.openjdk.evbelix.os.AffinitySupport.bind(L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round so every checkpoint in the round goes through the same sync,
                // even if another worker installs a new one.
                WorkerSync sync = L1_L2__L1_S1__S1__S2_Test_jcstress.this.workerSync;
                int expected = 0;
                // runTo never passes threadsToRun because threadsToRun is an exact multiple of the
                // stride size.
                for (int index = 0; index < threadsToRun; index += threadsToIterate) {
                    int runTo = index + threadsToIterate;
                    evbelix_stride_actor1(index, runTo);
                    // expected rises by 4 per stride, matching the 4 parties of the WorkerSync;
                    // with 3 strides the values passed are 4, 8 and 12.
                    expected += 4;
                    sync.awaitCheckpoint(expected);
                }
                // The flag comes from the sync used in this round, so all four workers see the
                // same value and all end on the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, threadsToRun, 0);
                    return cnt;
                }

                // Clears this worker's quarter so the next round starts from zeroed instances and
                // results.
                evbelix_consume_reinit(cnt, ss, rs, null, threadsToRun, 0);

                // Only a worker for which tryStartUpdate returns true installs the replacement,
                // which carries the current control.stopping value.
                if (sync.tryStartUpdate()) {
                    L1_L2__L1_S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__L1_S1__S1__S2_Test_jcstress.this.control.stopping, 4, L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the round's old sync before the next round
                // reads workerSync again.
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on rows start up to stop, pairing each instance with the result at the same
         * index.
         */
        private void evbelix_stride_actor1(int start, int stop) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int index = start; index < stop; index++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test s = ss[index];
                IIIII_Result r = rs[index];
                int t = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the references once the thread is done, so the arrays can be collected.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sEmb = null;
        }
    }

    /**
     * Worker 1: same round loop as worker 0, calling actor2 with results, binding to
     * localAffinityMap[1] and consuming the second quarter.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test sEmb;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test sEmb) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.sEmb = sEmb;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Identical control flow to the actor1 loop; only the stride method and threadId 1 differ.
         */
        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor2() {
            int threadsToRun = L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.strideSize * L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.strideCount;
            int threadsToIterate = L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
            if (L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = L1_L2__L1_S1__S1__S2_Test_jcstress.this.workerSync;
                int expected = 0;
                for (int index = 0; index < threadsToRun; index += threadsToIterate) {
                    int runTo = index + threadsToIterate;
                    evbelix_stride_actor2(index, runTo);
                    expected += 4;
                    sync.awaitCheckpoint(expected);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, threadsToRun, 1);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, threadsToRun, 1);

                if (sync.tryStartUpdate()) {
                    L1_L2__L1_S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__L1_S1__S1__S2_Test_jcstress.this.control.stopping, 4, L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor2 on rows start up to stop, passing each row's result.
         */
        private void evbelix_stride_actor2(int start, int stop) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int index = start; index < stop; index++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test s = ss[index];
                IIIII_Result r = rs[index];
                int t = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sEmb = null;
        }
    }

    /**
     * Worker 2: same round loop, calling actor3 without results, binding to localAffinityMap[2]
     * and consuming the third quarter.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test sEmb;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test sEmb) {
            super("EvbelixThread_actor3");
            this.ss = ss; this.rs = rs; this.sEmb = sEmb;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Identical control flow to the other workers, with threadId 2 passed to both consume
         * calls.
         */
        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor3() {
            int threadsToRun = L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.strideSize * L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.strideCount;
            int threadsToIterate = L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
            if (L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = L1_L2__L1_S1__S1__S2_Test_jcstress.this.workerSync;
                int expected = 0;
                for (int index = 0; index < threadsToRun; index += threadsToIterate) {
                    int runTo = index + threadsToIterate;
                    evbelix_stride_actor3(index, runTo);
                    expected += 4;
                    sync.awaitCheckpoint(expected);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, threadsToRun, 2);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, threadsToRun, 2);

                if (sync.tryStartUpdate()) {
                    L1_L2__L1_S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__L1_S1__S1__S2_Test_jcstress.this.control.stopping, 4, L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor3 takes no result, so only the instance row is read; rs is fetched but not used in
         * the loop.
         */
        private void evbelix_stride_actor3(int start, int stop) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int index = start; index < stop; index++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test s = ss[index];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sEmb = null;
        }
    }

    /**
     * Worker 3: same round loop, calling actor4 without results, binding to localAffinityMap[3]
     * and consuming the last quarter.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test sEmb;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test sEmb) {
            super("EvbelixThread_actor4");
            this.ss = ss; this.rs = rs; this.sEmb = sEmb;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Identical control flow to the other workers, with threadId 3 passed to both consume
         * calls.
         */
        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor4() {
            int threadsToRun = L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.strideSize * L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.strideCount;
            int threadsToIterate = L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIII_Result> cnt = new org.openjdk.evbelix.util.Counter<>();
            if (L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = L1_L2__L1_S1__S1__S2_Test_jcstress.this.workerSync;
                int expected = 0;
                for (int index = 0; index < threadsToRun; index += threadsToIterate) {
                    int runTo = index + threadsToIterate;
                    evbelix_stride_actor4(index, runTo);
                    expected += 4;
                    sync.awaitCheckpoint(expected);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, threadsToRun, 3);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, threadsToRun, 3);

                if (sync.tryStartUpdate()) {
                    L1_L2__L1_S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__L1_S1__S1__S2_Test_jcstress.this.control.stopping, 4, L1_L2__L1_S1__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor4 on rows start up to stop; like actor3 it takes only the instance.
         */
        private void evbelix_stride_actor4(int start, int stop) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int index = start; index < stop; index++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L1_S1__S1__S2_Test s = ss[index];
                s.actor4();
            }
        }

        /**
         * Clears the arrays and sEmb once the thread is done, as the other workers do.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sEmb = null;
        }
    }

}
