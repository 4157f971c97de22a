/*
 * Drives L1_L2__L1_S2__S1_Test under load. sanityCheck first runs each actor once on its own
 * thread and then tunes the stride count through a resource estimate. internalRun starts three
 * worker threads that share arrays of test states and results. Each worker runs its actor over the
 * arrays in stride-sized blocks and meets the others at a WorkerSync checkpoint after each block.
 * After a full pass each worker hands one third of the pairs to the arbiter and the counter and
 * resets them, and one worker installs a fresh WorkerSync; a stopping flag set after config.time
 * milliseconds ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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

public final class L1_L2__L1_S2__S1_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Volatile so that a WorkerSync installed by one worker between passes becomes visible to the
     * other two, which read it once at the top of each pass.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L1_S2__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        // If an actor throws here, the exception propagates and the resource check below does not
        // run.
        evbelix_sanityCheck_API(counter);
        // Results produced while estimating resources go into the same counter as the API check
        // result.
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Validate basic API workings, or blow up trying.
     *
     * @param counter results counter
     * @throws Throwable if things are bad
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        // One state and one result are shared by all three actors, so each actor runs exactly once
        // against them.
        L1_L2__L1_S2__S1_Test t = new L1_L2__L1_S2__S1_Test();
        IIIII_Result r = new IIIII_Result();
  
        // The first constructor argument is null; each thread calls its actor on the second
        // argument, s.
        VoidThread JT_actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread JT_actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread JT_actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
  
        JT_actor1.start();
        JT_actor2.start();
        JT_actor3.start();
  
        // Threads are joined in start order; a throwable from an actor is rethrown at once, so the
        // later threads are not joined and the arbiter does not run.
        JT_actor1.join();
        if (JT_actor1.throwable() != null) {
          throw JT_actor1.throwable();
        }
        JT_actor1.purge();
  
        JT_actor2.join();
        if (JT_actor2.throwable() != null) {
          throw JT_actor2.throwable();
        }
        JT_actor2.purge();
  
        JT_actor3.join();
        if (JT_actor3.throwable() != null) {
          throw JT_actor3.throwable();
        }
        JT_actor3.purge();
  
        // The arbiter runs only after all three joins, so it reads the final x1 and x2; the single
        // result is recorded with count 1.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 once for the API check; purge is called after the join to drop the references
     * this thread holds.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test t;
      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test s;
      IIIII_Result r;
  
      public EvbelixThread_APICheck_actor1(L1_L2__L1_S2__S1_Test t, L1_L2__L1_S2__S1_Test s, IIIII_Result r) {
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
     * Same as the actor1 check thread, but it calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test t;
      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test s;
      IIIII_Result r;
  
      public EvbelixThread_APICheck_actor2(L1_L2__L1_S2__S1_Test t, L1_L2__L1_S2__S1_Test s, IIIII_Result r) {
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
     * Calls actor3, which takes no result; r is held here only to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test t;
      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test s;
      IIIII_Result r;
  
      public EvbelixThread_APICheck_actor3(L1_L2__L1_S2__S1_Test t, L1_L2__L1_S2__S1_Test s, IIIII_Result r) {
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
     * Measures one run over the given number of strides; runWith adds allocated bytes to
     * counterArr[0] and elapsed nanoseconds to counterArr[1] rather than overwriting them, so
     * repeated calls accumulate.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int strides, long[] counterArr) {
            long before = System.nanoTime();
            long beforeAlloc = AllocProfileSupport.getAllocatedBytes();

            // Every state and result pair is allocated before any actor thread starts, so the
            // threads only index into ready arrays.
            L1_L2__L1_S2__S1_Test[] ss = new L1_L2__L1_S2__S1_Test[strides];
            IIIII_Result[] rs = new IIIII_Result[strides];
            for (int c = 0; c < strides; c++) {
                L1_L2__L1_S2__S1_Test s = new L1_L2__L1_S2__S1_Test();
                IIIII_Result r = new IIIII_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread JT_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strides);
            LongThread JT_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strides);
            LongThread JT_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strides);
  
            JT_actor1.start();
            JT_actor2.start();
            JT_actor3.start();
  
            // If a join is interrupted, that thread's byte count is not added and the thread is
            // not purged.
            try {
              JT_actor1.join();
              counterArr[0] += JT_actor1.result();
              JT_actor1.purge();
            } catch (InterruptedException ie) {
              // <---- THIS SHOULD NOT HAPPEN FOR SANE TESTS, OTHERWISE ESTIMATES MAY BE OFF
            }
            try {
              JT_actor2.join();
              counterArr[0] += JT_actor2.result();
              JT_actor2.purge();
            } catch (InterruptedException ie) {
              // <---- THIS SHOULD NOT HAPPEN FOR SANE TESTS, OTHERWISE ESTIMATES MAY BE OFF
            }
            try {
              JT_actor3.join();
              counterArr[0] += JT_actor3.result();
              JT_actor3.purge();
            } catch (InterruptedException ie) {
              // <---- THIS SHOULD NOT HAPPEN FOR SANE TESTS, OTHERWISE ESTIMATES MAY BE OFF
            }
  
            // The arbiter and recording run after all three joins, so each pair holds the final
            // values of its run.
            for (int c = 0; c < strides; c++) {
              ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < strides; c++) {
              counter.record(rs[c], 1);
            }
            long after = System.nanoTime();
            long afterAlloc = AllocProfileSupport.getAllocatedBytes();
            // The allocation and time measured around the whole run are added on top of the
            // per-thread byte counts already summed above.
            counterArr[0] += (afterAlloc - beforeAlloc);
            counterArr[1] += (after - before);
        }
    }

    /**
     * Runs actor1 once over every stride and returns the difference between the byte counts
     * AllocProfileSupport reports before and after that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test[] ss;
        IIIII_Result[] rs;
        int strides;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test[] ss, IIIII_Result[] rs, int strides) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.strides = strides;
        }
        @Override
        public long internalRun() {
            long beforeAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, strides);
            long afterAlloc = AllocProfileSupport.getAllocatedBytes();
            return afterAlloc - beforeAlloc;
        }
        private void evbelix_check_actor1(L1_L2__L1_S2__S1_Test[] ss, IIIII_Result[] rs, int strides) {
            for (int c = 0; c < strides; c++) {
                L1_L2__L1_S2__S1_Test s = ss[c];
                IIIII_Result r = rs[c];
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
     * Same as the actor1 resource thread, but it runs actor2 on each state and result pair.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test[] ss;
        IIIII_Result[] rs;
        int strides;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test[] ss, IIIII_Result[] rs, int strides) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.strides = strides;
        }
        @Override
        public long internalRun() {
            long beforeAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, strides);
            long afterAlloc = AllocProfileSupport.getAllocatedBytes();
            return afterAlloc - beforeAlloc;
        }
        private void evbelix_check_actor2(L1_L2__L1_S2__S1_Test[] ss, IIIII_Result[] rs, int strides) {
            for (int c = 0; c < strides; c++) {
                L1_L2__L1_S2__S1_Test s = ss[c];
                IIIII_Result r = rs[c];
                s.actor2(r);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test[] ss;
        IIIII_Result[] rs;
        int strides;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test[] ss, IIIII_Result[] rs, int strides) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.strides = strides;
        }
        @Override
        public long internalRun() {
            long beforeAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, strides);
            long afterAlloc = AllocProfileSupport.getAllocatedBytes();
            return afterAlloc - beforeAlloc;
        }
        /**
         * actor3 takes no result, so this loop reads only ss.
         */
        private void evbelix_check_actor3(L1_L2__L1_S2__S1_Test[] ss, IIIII_Result[] rs, int strides) {
            for (int c = 0; c < strides; c++) {
                L1_L2__L1_S2__S1_Test s = ss[c];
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
     * Validate memory usage pattern.
     *
     * @param counter result counter
     * @throws Throwable if anything is bad
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        // config.adjustStrideCount receives an estimator that records every result it produces
        // into the counter passed to sanityCheck.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Total pairs per pass; for example, strideSize 4 and strideCount 3 give 12 pairs, which
        // each worker covers in three blocks of 4.
        final int strides = config.strideSize * config.strideCount;

        L1_L2__L1_S2__S1_Test[] ss = new L1_L2__L1_S2__S1_Test[strides];
        IIIII_Result[] rs = new IIIII_Result[strides];
        // Every state and result exists before any actor starts; the same objects are reused each
        // iteration and reset by evbelix_consume_reinit.
        for (int c = 0; c < strides; c++) {
            ss[c] = new L1_L2__L1_S2__S1_Test();
            rs[c] = new IIIII_Result();
        }

        // Built for three parties, one per actor thread, and with stopping false, so the first
        // pass always runs to completion.
        this.workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        this.control.stopping = false;

        // Binding failures are ignored, so the run goes on without affinity when tryBind throws.
        if (config.localAffinity) {
        try {
            AffinitySupport.tryBind();
        } catch (Exception e) {
            // ignore
        }
        }

        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(3);

        // All three workers share the same ss and rs arrays; the null last argument leaves each
        // thread's test field null.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<IIIII_Result> c : threads) {
            c.start();
        }

        // The first WorkerSync carries false, so at least one full pass and one reinit happen even
        // when config.time is 0 or less and stopping is set at once.
        if (config.time > 0) {
        try {
            TimeUnit.MILLISECONDS.sleep(config.time);
        } catch (InterruptedException e) {
            // ignore
        }
        }

        // Workers see this only through the next WorkerSync built in a tryStartUpdate branch,
        // which is given control.stopping; a pass already under way runs to its end.
        this.control.stopping = true;

        // The threads are returned while still running; each one ends after a pass whose
        // WorkerSync reports stopping.
        return threads;
    }

    /**
     * Final consume for one worker: it runs the arbiter and records each pair in its third of the
     * arrays without resetting anything. The offset, 0 to 2, picks the third: with strides 10 the
     * ranges are 0-3, 3-6 and 6-10, so integer division leaves no gap or overlap and the last
     * third takes the remainder.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2__L1_S2__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1_Test test, int strides, int offset) {
        int begin = offset   * strides / 3;
        int end   = (offset+1) * strides / 3;
        for (int c = begin; c < end; c++) {
            IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same thirds as evbelix_ni_consume_final, but also resets each pair to zero for the
     * next pass.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2__L1_S2__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1_Test test, int strides, int offset) {
        int begin = offset   * strides / 3;
        int end   = (offset+1) * strides / 3;
        for (int c = begin; c < end; c++) {
            IIIII_Result r = rs[c];
            L1_L2__L1_S2__S1_Test s = ss[c];
            // The arbiter must read x1 and x2 before they are zeroed below, or every record would
            // show 0 in r4 and r5.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);

            // The result fields are cleared only after the record call, so the next pass starts
            // from all-zero fields.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * An inner rather than static class, so it reads the runner's config, control and volatile
     * workerSync. It drives actor1, binds to localAffinityMap[0] and consumes the first third of
     * the arrays (offset 0).
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S2__S1_Test test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
        return evbelix_iteration_actor1();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            final int strides = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            
            int off;
            
            final Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
            // Each pass takes a snapshot of workerSync, so a replacement that another worker
            // installs later does not affect this pass.
            WorkerSync sync = workerSync;
            int checkpoint = 0;

            // checkpoint grows by 3 per block, one for each WorkerSync party, so all three workers
            // pass the same values 3, 6, 9 and so on; with 12 pairs and stride 4 the pass ends at
            // checkpoint 9.
            for (off = 0; off < strides; off += stride) {
                // <--------- BEGIN: Current thread is probably running here
                evbelix_stride_actor1(off, off+stride);
                checkpoint += 3;
                sync.awaitCheckpoint(checkpoint);
            }

            // Stopping is read from this pass's snapshot, so all three workers take the final
            // consume and exit at the end of the same pass.
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, strides, 0);
                break;
            }

            // Each worker resets only its own third, so the three calls together cover every pair
            // exactly once.
            evbelix_consume_reinit(counter, ss, rs, null, strides, 0);

            // Only the worker for which tryStartUpdate returns true builds the next WorkerSync,
            // giving it the current control.stopping so the next pass can end the loop.
            if (sync.tryStartUpdate()) {
                // SYNC BEGIN: Let's re-initialize the workerSync for next iteration
                L1_L2__L1_S2__S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                // SYNC END
            } else {
                // wait for everyone else to update workerSync
            }

            sync.postUpdate();
            // <--------- END: Current thread may block here at any moment, waiting for workerSync update.
            }
            return counter;
        }

        /**
         * Runs actor1 on the pairs from start to end-1 of the shared arrays; strides is a multiple
         * of stride, so the last block ends exactly at strides.
         */
        private void evbelix_stride_actor1(int start, int end) {
            final org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test[] ss = this.ss;
            final IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test s = ss[c];
                IIIII_Result r = rs[c];

                int tmp = r.evbelix_trap;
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

    /**
     * Same loop as EvbelixThread_actor1, but it runs actor2, binds to localAffinityMap[1] and
     * consumes the second third of the arrays (offset 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S2__S1_Test test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
        return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            final int strides = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            
            int off;
            
            final Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
            WorkerSync sync = workerSync;
            int checkpoint = 0;

            for (off = 0; off < strides; off += stride) {
                // <--------- BEGIN: Current thread is probably running here
                evbelix_stride_actor2(off, off+stride);
                checkpoint += 3;
                sync.awaitCheckpoint(checkpoint);
            }

            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, strides, 1);
                break;
            }

            evbelix_consume_reinit(counter, ss, rs, null, strides, 1);

            if (sync.tryStartUpdate()) {
                // SYNC BEGIN: Let's re-initialize the workerSync for next iteration
                L1_L2__L1_S2__S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                // SYNC END
            } else {
                // wait for everyone else to update workerSync
            }

            sync.postUpdate();
            // <--------- END: Current thread may block here at any moment, waiting for workerSync update.
            }
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            final org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test[] ss = this.ss;
            final IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test s = ss[c];
                IIIII_Result r = rs[c];

                int tmp = r.evbelix_trap;
                s.actor2(r);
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
     * Same loop again, for actor3, with affinity slot 2 and the last third (offset 2); its stride
     * loop touches only the states because actor3 takes no result.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S2__S1_Test test;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
        return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            final int strides = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            
            int off;
            
            final Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
            WorkerSync sync = workerSync;
            int checkpoint = 0;

            for (off = 0; off < strides; off += stride) {
                // <--------- BEGIN: Current thread is probably running here
                evbelix_stride_actor3(off, off+stride);
                checkpoint += 3;
                sync.awaitCheckpoint(checkpoint);
            }

            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, strides, 2);
                break;
            }

            evbelix_consume_reinit(counter, ss, rs, null, strides, 2);

            if (sync.tryStartUpdate()) {
                // SYNC BEGIN: Let's re-initialize the workerSync for next iteration
                L1_L2__L1_S2__S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                // SYNC END
            } else {
                // wait for everyone else to update workerSync
            }

            sync.postUpdate();
            // <--------- END: Current thread may block here at any moment, waiting for workerSync update.
            }
            return counter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            final org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test[] ss = this.ss;
            final IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L1_S2__S1_Test s = ss[c];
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
}
