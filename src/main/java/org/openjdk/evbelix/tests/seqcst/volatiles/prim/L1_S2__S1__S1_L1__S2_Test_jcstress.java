/*
 * Runs a four-thread stress test on L1_S2__S1__S1_L1__S2_Test instances and tallies the
 * IIII_Result outcomes that arbiter produces. Each thread calls one actor method on every slot of
 * shared arrays of test and result objects. sanityCheck first runs the actors once on a single
 * instance. It then times a batch through TestResourceEstimator so that config can set the stride
 * count. internalRun fills the arrays, starts the four workers, sleeps for the configured time and
 * raises control.stopping. Workers move through the arrays stride by stride, meeting at WorkerSync
 * checkpoints, then each judges, records and resets its own quarter of the slots, until a round
 * built with stopping set makes them return their counters.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.WorkerSync;

public final class L1_S2__S1__S1_L1__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIII_Result> {
  /**
   * Shared round coordinator for the four worker threads. It is volatile because one worker swaps
   * in a new instance between rounds, and the others read it again at the top of their next round.
   */
  volatile WorkerSync workerSync;

  public L1_S2__S1__S1_L1__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
    super(config);
  }

    /*
     * =====================================================================================================================
     *
     * SANITY CHECK
     *
     * =====================================================================================================================
     */

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        // The API check runs first, so a failing actor method surfaces on a single instance before
        // the batch-sized resource run is attempted.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /*
     * =============================================================================
     * ACTOR CHECK
     * =============================================================================
     */

    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1__S1_L1__S2_Test t;
        L1_S2__S1__S1_L1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1_L1__S2_Test t, L1_S2__S1__S1_L1__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 and actor3 are passed the shared result object, while actor2 and actor4 take
            // no arguments, so only the odd-numbered actors can write outcomes.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Drops the references once the thread has been joined, so the test and result objects
            // become collectable.
            t = null; s = null; r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1__S1_L1__S2_Test t;
        L1_S2__S1__S1_L1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1_L1__S2_Test t, L1_S2__S1__S1_L1__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
            t = null; s = null; r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1__S1_L1__S2_Test t;
        L1_S2__S1__S1_L1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1_L1__S2_Test t, L1_S2__S1__S1_L1__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1__S1_L1__S2_Test t;
        L1_S2__S1__S1_L1__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S1_L1__S2_Test t, L1_S2__S1__S1_L1__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
            t = null; s = null; r = null;
        }

    }

    /**
     * Runs every actor exactly once, concurrently, on one fresh test instance and result. Any
     * exception is rethrown, and the single outcome is recorded with a count of 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        L1_S2__S1__S1_L1__S2_Test s = new L1_S2__S1__S1_L1__S2_Test();
        org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();

        // The first constructor argument is stored but never read by internalRun, so null is
        // passed for it.
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four are started before any join so that the actor calls can overlap, as they do in
        // the real run.
        t1.start(); t2.start(); t3.start(); t4.start();
        // Joins happen in actor order. A throwable from an earlier thread is rethrown before the
        // later threads are joined or purged.
        t1.join(); if (t1.throwable() != null) { throw t1.throwable(); }; t1.purge();
        t2.join(); if (t2.throwable() != null) { throw t2.throwable(); }; t2.purge();
        t3.join(); if (t3.throwable() != null) { throw t3.throwable(); }; t3.purge();
        t4.join(); if (t4.throwable() != null) { throw t4.throwable(); }; t4.purge();
        // arbiter runs only after all four joins, so it sees every write the actors made.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /*
     * =============================================================================
     * RESOURCE CHECK
     * =============================================================================
     */

    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1_L1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The value returned is the difference between two allocation readings taken around
            // the loop, so it covers only the bytes allocated while the actor calls ran.
            long startMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }

        /**
         * Calls actor1 on slots 0 through size-1, pairing each test object with the result at the
         * same index.
         */
        private void evbelix_check_actor1(L1_S2__S1__S1_L1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            L1_S2__S1__S1_L1__S2_Test tt;
            org.openjdk.evbelix.infra.results.IIII_Result r;
            for (int c = 0; c < size; c++) {
                tt = ss[c]; 
                r = rs[c]; 
                tt.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1_L1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }

        private void evbelix_check_actor2(L1_S2__S1__S1_L1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            L1_S2__S1__S1_L1__S2_Test tt;
            org.openjdk.evbelix.infra.results.IIII_Result r;
            for (int c = 0; c < size; c++) {
                tt = ss[c]; 
                r = rs[c]; 
                tt.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1_L1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }

        private void evbelix_check_actor3(L1_S2__S1__S1_L1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            L1_S2__S1__S1_L1__S2_Test tt;
            org.openjdk.evbelix.infra.results.IIII_Result r;
            for (int c = 0; c < size; c++) {
                tt = ss[c]; 
                r = rs[c]; 
                tt.actor3(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1_L1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }

        private void evbelix_check_actor4(L1_S2__S1__S1_L1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            L1_S2__S1__S1_L1__S2_Test tt;
            org.openjdk.evbelix.infra.results.IIII_Result r;
            for (int c = 0; c < size; c++) {
                tt = ss[c]; 
                r = rs[c]; 
                tt.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }

    }

    /**
     * Supplies runWith, which performs one complete batch of the test at a given size and adds its
     * measured cost into a caller-owned array.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Accumulates into objectCountAndBytes rather than overwriting it: index 0 gains allocated
         * bytes and index 1 gains elapsed nanoseconds, so repeated calls add up.
         */
        @Override
        public void runWith(int size, long[] objectCountAndBytes) {
            long startTime = System.nanoTime();
            long startMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // These arrays and their objects are created after startMem is read, so their
            // allocation counts toward the batch cost.
            L1_S2__S1__S1_L1__S2_Test[] ss = new L1_S2__S1__S1_L1__S2_Test[size];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S2__S1__S1_L1__S2_Test s = new L1_S2__S1__S1_L1__S2_Test();
                org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            // All four threads share the same arrays, so every slot is touched by each actor, as
            // in the timed run.
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start(); t2.start(); t3.start(); t4.start();
            // Each worker's own allocation delta is added to index 0. If the join is interrupted,
            // that thread's result and purge are skipped.
            try { t1.join(); objectCountAndBytes[0] += t1.result(); t1.purge(); } catch(InterruptedException e) {}
            try { t2.join(); objectCountAndBytes[0] += t2.result(); t2.purge(); } catch(InterruptedException e) {}
            try { t3.join(); objectCountAndBytes[0] += t3.result(); t3.purge(); } catch(InterruptedException e) {}
            try { t4.join(); objectCountAndBytes[0] += t4.result(); t4.purge(); } catch(InterruptedException e) {}

            // Outcomes are judged only after every worker has been joined.
            for (int c = 0; c < size; c++) {
               ss[c].arbiter(rs[c]);
            }

            // Every outcome of the batch is recorded once in the counter passed to sanityCheck, so
            // the resource run also contributes results.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // This second addition covers the whole method, including array setup, judging and
            // recording, on top of the per-thread deltas already added above.
            objectCountAndBytes[0] += (endMem - startMem);
            objectCountAndBytes[1] += (endTime - startTime);
        }
    }

    /**
     * Hands an estimator to config, which uses it to adjust config.strideCount before internalRun
     * reads it.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    /*
     * =====================================================================================================================
     *
     * EXECUTION PROPER
     *
     * =====================================================================================================================
     */

   @Override
   public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> internalRun() {
       // The arrays hold strideCount strides of strideSize slots. For example, a strideSize of 100
       // and a strideCount of 5 give 500 slots.
       int size = config.strideSize * config.strideCount;

       L1_S2__S1__S1_L1__S2_Test[] ss = new L1_S2__S1__S1_L1__S2_Test[size];
       org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];

       for (int c = 0; c < size; c++) {
           L1_S2__S1__S1_L1__S2_Test s = new L1_S2__S1__S1_L1__S2_Test();
           org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
           ss[c] = s;
           rs[c] = r;
       }

       // The first round's coordinator is created for 4 parties with stopping false, so at least
       // one full round runs before any worker can exit.
       workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
       // Reset before the workers start, so a stop flag left over from an earlier use of this
       // runner cannot end the first rounds.
       control.stopping = false;

       // A failure to bind here is swallowed. The per-worker bind calls inside each thread are not
       // wrapped this way.
       if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
            }
       }

        // The list is ordered actor1 to actor4, matching the id values 0 to 3 that each worker
        // uses for its quarter of the slots.
        ArrayList<CounterThread<IIII_Result>> list = new ArrayList<>(4);
        // null is passed as the single shared instance because every worker reads its test objects
        // from ss.
        EvbelixThread_actor1 t1 = new EvbelixThread_actor1(ss, rs, null);
        list.add(t1);
        EvbelixThread_actor2 t2 = new EvbelixThread_actor2(ss, rs, null);
        list.add(t2);
        EvbelixThread_actor3 t3 = new EvbelixThread_actor3(ss, rs, null);
        list.add(t3);
        EvbelixThread_actor4 t4 = new EvbelixThread_actor4(ss, rs, null);
        list.add(t4);
        t1.start(); t2.start(); t3.start(); t4.start();

        // A non-positive time skips the sleep, so stopping is raised at once and the workers still
        // finish at least their first round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers never read control.stopping directly. It reaches them only when a worker builds
        // the next WorkerSync, so they stop at a round boundary rather than mid-stride.
        control.stopping = true;

        // The threads are returned still running and unjoined, and each one's counter is its
        // internalRun result.
        return list;
    }

    /**
     * Judges and records this worker's share of slots without resetting them, because this is the
     * last round and the objects are not reused.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, L1_S2__S1__S1_L1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S2__S1__S1_L1__S2_Test s, int totalSize, int id) {
        // Splits totalSize into four contiguous ranges with no gaps or overlap. For totalSize 10
        // the bounds are 0, 2, 5, 7 and 10, giving ids 0 to 3 ranges of 2, 3, 2 and 3 slots.
        int begin = (totalSize * id) / 4;
        int  end = (totalSize * (id + 1)) / 4;
        for (int c = begin; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            L1_S2__S1__S1_L1__S2_Test t = ss[c];
            t.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as the final consume, but each slot is reset after it is recorded so the
     * next round starts from zero state.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, L1_S2__S1__S1_L1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S2__S1__S1_L1__S2_Test s, int totalSize, int id) {
        int begin = (totalSize * id) / 4;
        int  end = (totalSize * (id + 1)) / 4;
        for (int c = begin; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            L1_S2__S1__S1_L1__S2_Test t = ss[c];
            // arbiter must run before x1 and x2 are zeroed, since it is the last step to see this
            // round's values.
            t.arbiter(r);
            t.x1 = 0; t.x2 = 0; 
            // Recording happens before r1 to r4 are cleared, so the counter receives this round's
            // outcome rather than zeros.
            counter.record(r, 1);
            r.r1 = 0; r.r2 = 0; r.r3 = 0; r.r4 = 0;
        }
    }

    /**
     * Worker that applies actor1 to every slot each round and owns slots in quarter 0 for judging.
     * It is an inner class because it reads config, control and workerSync from the runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S2__S1__S1_L1__S2_Test s;

        public EvbelixThread_actor1(L1_S2__S1__S1_L1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S2__S1__S1_L1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor1() {
            // Both values are read once per worker. totalSize is an exact multiple of stride, so
            // the last stride ends exactly at totalSize and never reads past the arrays.
            final int totalSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            
            // Pins this worker to the CPU given by slot 0 of the affinity map. actors 2 to 4 use
            // slots 1 to 3.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The coordinator is read once per round, so a replacement published mid-round
                // cannot affect this round's checkpoints.
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                // If strideSize is 0, totalSize is also 0, and this loop does not run.
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The checkpoint rises by 4, one per worker, after each stride. With
                    // strideCount 3 the targets are 4, 8 and 12, so no worker starts stride k+1
                    // until all four have finished stride k.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The flag belongs to this round's coordinator, so all four workers see the same
                // value and take the same branch.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 0);
                    return counter;
                } else {
                    // Only slots in this worker's quarter are judged and reset. The other three
                    // workers handle the remaining quarters, so each slot is consumed once per
                    // round.
                    evbelix_consume_reinit(counter, ss, rs, s, totalSize, 0);
                }

                // Only a worker for which tryStartUpdate returns true publishes the next
                // coordinator, carrying the current control.stopping value into it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Called by every worker, whether or not it built the replacement, before the next
                // round begins.
                sync.postUpdate();
            }
        }

        /**
         * The arrays are copied into locals so the loop does not reload the fields. Slots in
         * [start, end) are passed to actor1 with their matching results.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S2__S1__S1_L1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1__S1_L1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; s = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, but it calls actor2, binds to affinity slot 1 and
     * consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S2__S1__S1_L1__S2_Test s;

        public EvbelixThread_actor2(L1_S2__S1__S1_L1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S2__S1__S1_L1__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor2() {
            final int totalSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            
            if (config.localAffinity) {
                // Affinity slot 1 matches this worker's position in the list built by internalRun.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Id 1 selects the second quarter. For totalSize 10 that is slots 2 to 4.
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, totalSize, 1);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * actor2 takes no result argument, so only the test object at each index is used.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S2__S1__S1_L1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1__S1_L1__S2_Test s = ss[c];
                IIII_Result r = rs[c];

                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; s = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, but it calls actor3 with the slot's result, binds
     * to affinity slot 2 and consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S2__S1__S1_L1__S2_Test s;

        public EvbelixThread_actor3(L1_S2__S1__S1_L1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S2__S1__S1_L1__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor3() {
            final int totalSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Id 2 selects the third quarter. For totalSize 10 that is slots 5 and 6.
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, totalSize, 2);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Passes each slot's result to actor3, as the actor1 worker does for actor1.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S2__S1__S1_L1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1__S1_L1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor3(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; s = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, but it calls actor4, binds to affinity slot 3 and
     * consumes the last quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S2__S1__S1_L1__S2_Test s;

        public EvbelixThread_actor4(L1_S2__S1__S1_L1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S2__S1__S1_L1__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor4() {
            final int totalSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Id 3 selects the last quarter, whose end bound (totalSize * 4) / 4 is
                    // exactly totalSize. The final slot is therefore always included.
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, totalSize, 3);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * actor4 takes no result argument, so only the test object at each index is used.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S2__S1__S1_L1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1__S1_L1__S2_Test s = ss[c];
                IIII_Result r = rs[c];

                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; s = null;
        }
    }

}
