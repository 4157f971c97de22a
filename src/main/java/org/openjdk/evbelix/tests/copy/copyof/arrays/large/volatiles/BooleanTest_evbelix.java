/*
 * Runs BooleanTest's two actors against each other and tallies their ZII_Result outcomes.
 * sanityCheck first runs both actors once on one state, then hands a TestResourceEstimator to the
 * config, which runs batches of states and adds allocated bytes and elapsed time to gcData.
 * internalRun builds strideSize * strideCount state/result pairs and starts one thread per actor.
 * Each thread walks the pairs stride by stride, calling awaitCheckpoint on a shared WorkerSync
 * after every stride. After each full pass each thread records its half of the pairs, and a thread
 * leaves its loop once the WorkerSync it read has stopping set.
 */
package org.openjdk.evbelix.tests.copy.copyof.arrays.large.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZII_Result;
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

public final class BooleanTest_evbelix extends Runner<ZII_Result> {
    /**
     * Shared by both worker threads and replaced between passes by whichever thread's
     * tryStartUpdate succeeds; volatile so the new reference one thread writes is visible to the
     * other's next read.
     */
    volatile WorkerSync workerSync;

    public BooleanTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * An exception rethrown by the API run propagates out, so the resource check only runs after
     * both actors completed once without error.
     */
    @Override
    public void sanityCheck(Counter<ZII_Result> counter) throws Throwable {

        // initial dry-run: API check
        evbelix_sanityCheck_API(counter);

        // second dry-run: Resource check
        evbelix_sanityCheck_Resource(counter);

    }

    /***************** Dry-run API test ********************/

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        /**
         * t is passed null at construction; s is the state the actor runs on and r the result
         * shared with the other actor's thread.
         */
        BooleanTest t;
        BooleanTest s;
        ZII_Result r;

        public EvbelixThread_APICheck_actor1(BooleanTest t, BooleanTest s, ZII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        /**
         * Drops the references so the state and result are no longer reachable through this thread
         * object.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        BooleanTest t;
        BooleanTest s;
        ZII_Result r;

        public EvbelixThread_APICheck_actor2(BooleanTest t, BooleanTest s, ZII_Result r) {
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
     * Runs actor1 and actor2 concurrently, once each, on one fresh state sharing one result, and
     * records that single outcome.
     */
    private void evbelix_sanityCheck_API(Counter<ZII_Result> counter) throws Throwable {
                BooleanTest _t = new BooleanTest();
        ZII_Result _r = new ZII_Result();
        VoidThread ct1 = new EvbelixThread_APICheck_actor1(null, _t, _r);
        VoidThread ct2 = new EvbelixThread_APICheck_actor2(null, _t, _r);

        ct1.start();
        ct2.start();
        // Each thread is joined and any throwable it reports is rethrown before the next thread is
        // checked, so a failing actor ends sanityCheck with nothing recorded.
        ct1.join();
        if (ct1.throwable() != null) {
            throw ct1.throwable();
        }
        ct1.purge();
        ct2.join();
        if (ct2.throwable() != null) {
            throw ct2.throwable();
        }
        ct2.purge();
        // Recorded only after both joins, so _r holds whatever actor2 finally wrote.
        counter.record(_r, 1);
    }

    /***************** Dry-run Resource estimation test ********************/


    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        BooleanTest[] ss;
        ZII_Result[] rs;
        int ssSize;

        public EvbelixThread_ResourceCheck_actor1(BooleanTest[] ss, ZII_Result[] rs, int ssSize) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.ssSize = ssSize;
        }

        @Override
        public long internalRun() {
            // The allocation reading before and after the whole batch gives this thread's byte
            // count, which runWith adds to gcData[0].
            long currentAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, ssSize);
            return AllocProfileSupport.getAllocatedBytes() - currentAlloc;
        }

        /**
         * Runs actor1 on every state in index order, with no checkpoints between states.
         */
        private void evbelix_check_actor1(BooleanTest[] ss, ZII_Result[] rs, int ssSize) {
            for (int o = 0; o < ssSize; o++) {
        ss[o].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        BooleanTest[] ss;
        ZII_Result[] rs;
        int ssSize;

        public EvbelixThread_ResourceCheck_actor2(BooleanTest[] ss, ZII_Result[] rs, int ssSize) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.ssSize = ssSize;
        }

        @Override
        public long internalRun() {
            long currentAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, ssSize);
            return AllocProfileSupport.getAllocatedBytes() - currentAlloc;
        }

        private void evbelix_check_actor2(BooleanTest[] ss, ZII_Result[] rs, int ssSize) {
            for (int o = 0; o < ssSize; o++) {
        // Each state is paired with the result at the same index, so rs[o] receives ss[o]'s
        // outcome.
        ss[o].actor2(rs[o]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

  /**
   * For a given batch size, builds that many state/result pairs, runs both actors over the batch
   * once, records every result into the sanity counter and adds bytes and nanoseconds to gcData.
   */
  private static class TestResourceEstimator implements ResourceEstimator {

            final Counter<ZII_Result> counter;

            public TestResourceEstimator(Counter<ZII_Result> counter) {
                this.counter = counter;
            }

        @Override
        public void runWith(int ssSize, long[] gcData) {
            long testMemStart = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // One fresh state and result per slot, so each actor pair works on its own copy field.
            BooleanTest[] ss = new BooleanTest[ssSize];
            ZII_Result[] rs = new ZII_Result[ssSize];

            for (int c = 0; c < ssSize; c++) {
              BooleanTest t = new BooleanTest();
              rs[c] = new ZII_Result();
              ss[c] = t;
            }

            // evbelix API dry-run
            LongThread ct1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, ssSize);
            LongThread ct2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, ssSize);
            ct1.start();
            ct2.start();

            try {
                // An interrupted join skips that thread's byte addition and purge; runWith still
                // goes on to record the results.
                ct1.join();
                gcData[0] += ct1.result();
                ct1.purge();
            } catch (InterruptedException e) {
            }

            try {
                ct2.join();
                gcData[0] += ct2.result();
                ct2.purge();
            } catch (InterruptedException e) {
            }

            // adjust the counter with the results
            for (int o = 0; o < ssSize; o++) {
              ZII_Result r2 = rs[o];
              counter.record(r2, 1);
            }

            long endTestMemStart = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // set the accumulators
            gcData[0] += (endAlloc - startAlloc);
            // gcData[1] collects elapsed nanoseconds for the whole call, from building the arrays
            // through recording results.
            gcData[1] += (endTestMemStart - testMemStart);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /*************** Long runs of the test interesting aspects ***********************/

    @Override
    public ArrayList<CounterThread<ZII_Result>> internalRun() {
        // ssSize is an exact multiple of strideSize, so the stride loops end exactly at ssSize:
        // strideSize 3 and strideCount 4 give 12 pairs walked as 0-3, 3-6, 6-9, 9-12.
        int ssSize = config.strideSize * config.strideCount;
        BooleanTest[] ss = new BooleanTest[ssSize];
        ZII_Result[] rs = new ZII_Result[ssSize];

        for (int c = 0; c < ssSize; c++) {
          ss[c] = new BooleanTest();

          rs[c] = new ZII_Result();
        }

        // Built with stopping false; later instances take control.stopping as it is when they are
        // made.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored and the run goes on unpinned.
        if (config.localAffinity) {
          try {
            AffinitySupport.tryBind();
          } catch (Exception e) {
            // no worries
          }
        }
        ArrayList<CounterThread<ZII_Result>> tl = new ArrayList<>(2);
        // The test argument is null; the consume helpers take it but never read it.
        tl.add(new EvbelixThread_actor1(ss, rs, null));
        tl.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<ZII_Result> t : tl) {
            t.start();
        }

        if (config.time > 0) {
          try {
            TimeUnit.MILLISECONDS.sleep(config.time);
          } catch (InterruptedException e) {
            // interrupted: stop waiting early
          }
        }
        // This does not halt the workers directly: it is copied into the next WorkerSync made at a
        // pass boundary, and a worker leaves its loop after the pass that uses that sync. The
        // threads are returned without being joined.
        control.stopping = true;
        return tl;
    }

    /**
     * Last pass: records this thread's half of the results without clearing them or the states.
     */
    public static void evbelix_ni_consume_final(Counter<ZII_Result> counter, BooleanTest[] ss, ZII_Result[] rs, BooleanTest state_, int ssSize, int aff) {

        // Splits [0, ssSize) by aff: with ssSize 5, aff 0 takes 0 and 1 and aff 1 takes 2 to 4, so
        // the two threads cover each index once.
        int start = ssSize * aff / 2;
        int end = ssSize * (aff + 1) / 2;

        for (int o = start; o < end; o++) {
          ZII_Result r2 = rs[o];
          BooleanTest s_ = ss[o];
          counter.record(r2, 1);
        }
    }

    /**
     * Between passes: records this thread's half, then clears each copy and result so the next
     * pass starts from null, false, 0, 0.
     */
    public static void evbelix_consume_reinit(Counter<ZII_Result> counter, BooleanTest[] ss, ZII_Result[] rs, BooleanTest state_, int ssSize, int aff) {

        int start = ssSize * aff / 2;
        int end = ssSize * (aff + 1) / 2;

        for (int o = start; o < end; o++) {
          ZII_Result r2 = rs[o];

          // reset states
          ss[o] .copy = null;

          // Recorded before the fields are cleared, so the counted outcome is the one actor2 wrote
          // in this pass.
          counter.record(r2, 1);
          r2.r1 = false;
          r2.r2 = 0;
          r2.r3 = 0;
        }
    }

        /**
         * Worker that runs actor1 over every state and records and resets the lower half (aff 0)
         * of the pairs between passes.
         */
        public class EvbelixThread_actor1 extends CounterThread<ZII_Result> {

        BooleanTest[] ss;
        ZII_Result[] rs;
        BooleanTest test;

          public EvbelixThread_actor1(BooleanTest[] ss, ZII_Result[] rs, BooleanTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
             this.test = test;
          }

        @Override
        public Counter<ZII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZII_Result> evbelix_iteration_actor1() {
          WorkerSync sync;
          int syncState;
          int ssSize = config.strideSize * config.strideCount;
          int ssStep = config.strideSize;
          Counter<ZII_Result> counter = new Counter<>();

          if (config.localAffinity) {
            // Pins to the first affinity map entry; the actor2 worker uses the second.
            AffinitySupport.bind(config.localAffinityMap[0]);
          }

          // One iteration is one full pass over all pairs under the WorkerSync read at its start.
          while (true) {
             sync = workerSync;
             syncState = 0;

             // run test
             for (int c = 0; c < ssSize; c += ssStep) {
                evbelix_stride_actor1(c, c + ssStep);
                // syncState grows by two per stride, and the other worker passes the same sequence
                // on the same sync, so each stride ends at a checkpoint both share.
                syncState += 2;
                sync.awaitCheckpoint(syncState);
             }

             // adjust counters
             if (sync.stopping) {
               //consume the last run
               evbelix_ni_consume_final(counter, ss, rs, test, ssSize, 0);
               break;
             }
             // Not stopping: record and reset the lower half, then whichever worker wins
             // tryStartUpdate installs a fresh WorkerSync carrying the current control.stopping
             // before postUpdate.
             evbelix_consume_reinit(counter, ss, rs, test, ssSize, 0);
             if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
             }
             sync.postUpdate();
          }

          return counter;
        }

        private void evbelix_stride_actor1(int start, int end) {
            BooleanTest[] ss = this.ss;
            ZII_Result[] rs = this.rs;

        for (int o = start; o < end; o++) {
           ss[o].actor1();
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
       * Counterpart of the actor1 worker: it runs actor2 with each state's own result and handles
       * the upper half (aff 1).
       */
      public class EvbelixThread_actor2 extends CounterThread<ZII_Result> {

        BooleanTest[] ss;
        ZII_Result[] rs;
        BooleanTest test;

          public EvbelixThread_actor2(BooleanTest[] ss, ZII_Result[] rs, BooleanTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
             this.test = test;
          }

        @Override
        public Counter<ZII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZII_Result> evbelix_iteration_actor2() {
          WorkerSync sync;
          int syncState;
          int ssSize = config.strideSize * config.strideCount;
          int ssStep = config.strideSize;
          Counter<ZII_Result> counter = new Counter<>();

          if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
          }

          while (true) {
             sync = workerSync;
             syncState = 0;

             // run test
             for (int c = 0; c < ssSize; c += ssStep) {
                evbelix_stride_actor2(c, c + ssStep);
                syncState += 2;
                sync.awaitCheckpoint(syncState);
             }

             // adjust counters
             if (sync.stopping) {
               //consume the last run
               evbelix_ni_consume_final(counter, ss, rs, test, ssSize, 1);
               break;
             }
             evbelix_consume_reinit(counter, ss, rs, test, ssSize, 1);
             // Same replacement step as in the actor1 worker; only the winner of tryStartUpdate
             // makes the new WorkerSync.
             if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
             }
             sync.postUpdate();
          }

          return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            BooleanTest[] ss = this.ss;
            ZII_Result[] rs = this.rs;

        for (int o = start; o < end; o++) {
          // read from states array
          BooleanTest s_ = ss[o];
          // read from results array
          ZII_Result r2 = rs[o];
          int k = r2.evbelix_trap;
           // actor2 writes its outcome for ss[o] into rs[o], which consume_reinit or the final
           // consume records later.
           s_.actor2(r2);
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
