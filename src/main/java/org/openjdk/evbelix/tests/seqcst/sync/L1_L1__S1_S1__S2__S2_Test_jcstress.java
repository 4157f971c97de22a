/*
 * Drives a four-actor concurrency test over the L1_L1__S1_S1__S2__S2_Test state class and tallies
 * outcomes in a Counter of IIII_Result. sanityCheck first runs each actor once on its own thread,
 * then hands config.adjustStrideCount an estimator that measures time and allocation of trial
 * batches. internalRun allocates strideSize * strideCount state/result pairs and starts four
 * CounterThreads that all walk the shared arrays stride by stride, checkpointing on the shared
 * workerSync after each stride. After every full pass each thread arbitrates, records and resets
 * its own quarter of the arrays, and the stop request flows from control.stopping into each newly
 * built WorkerSync.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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
 * Beyond the config and control it gets from Runner, its only state is workerSync, which the inner
 * counter threads reach through the enclosing instance.
 */
public final class L1_L1__S1_S1__S2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Every counter thread reads this at the top of each pass, and the thread that wins
     * sync.tryStartUpdate() replaces it. Volatile means the replacement one worker writes is seen
     * by the others on their next read. internalRun sets it before starting any thread, so the
     * first pass never reads null.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

   @Override
   public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
      // The API check runs first; a throwable from any actor there propagates out, and the
      // resource estimation is then never reached.
      evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
   }



    /**
     * Runs actor1 once against the shared state s, passing the shared result r; of the four actors
     * only actor1 takes the result object.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_L1__S1_S1__S2__S2_Test t;
        L1_L1__S1_S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__S1_S1__S2__S2_Test t, L1_L1__S1_S1__S2__S2_Test s, IIII_Result r) {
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
     * Same shape as the actor1 check thread, but actor2 is called with no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_L1__S1_S1__S2__S2_Test t;
        L1_L1__S1_S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__S1_S1__S2__S2_Test t, L1_L1__S1_S1__S2__S2_Test s, IIII_Result r) {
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
     * Same shape as the other check threads, calling actor3 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_L1__S1_S1__S2__S2_Test t;
        L1_L1__S1_S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__S1_S1__S2__S2_Test t, L1_L1__S1_S1__S2__S2_Test s, IIII_Result r) {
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
     * Same shape as the other check threads, calling actor4 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        L1_L1__S1_S1__S2__S2_Test t;
        L1_L1__S1_S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__S1_S1__S2__S2_Test t, L1_L1__S1_S1__S2__S2_Test s, IIII_Result r) {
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
     * Single-shot check on one shared state object. All four threads start before any is joined,
     * so the actors may overlap. Joins go in order t1 to t4, and the first non-null throwable is
     * rethrown at once, leaving the later threads unjoined and unpurged.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L1__S1_S1__S2__S2_Test s = new L1_L1__S1_S1__S2__S2_Test();
        IIII_Result r = new IIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();

        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();

        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();

        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();

        // arbiter runs only after all four joins, so it sees the state left by every actor. The
        // single outcome is recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1);
    }


    /**
     * Runs actor1 over indices 0 to size-1 in order. It returns only the bytes allocated between
     * the two AllocProfileSupport reads around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_L1__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1_S1__S2__S2_Test[] ss,
                                                   IIII_Result[] rs,
                                                   int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }

        private void evbelix_check_actor1(L1_L1__S1_S1__S2__S2_Test[] ss,
                                           IIII_Result[] rs,
                                           int size) {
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

    /**
     * Like the actor1 resource thread but calls actor2 on each state; its return value is likewise
     * the allocation delta of the loop alone.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L1__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1_S1__S2__S2_Test[] ss,
                                                   IIII_Result[] rs,
                                                   int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }

        private void evbelix_check_actor2(L1_L1__S1_S1__S2__S2_Test[] ss,
                                           IIII_Result[] rs,
                                           int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Like the actor1 resource thread but calls actor3 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_L1__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1_S1__S2__S2_Test[] ss,
                                                   IIII_Result[] rs,
                                                   int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }

        private void evbelix_check_actor3(L1_L1__S1_S1__S2__S2_Test[] ss,
                                           IIII_Result[] rs,
                                           int size) {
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
     * Like the actor1 resource thread but calls actor4 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_L1__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1_S1__S2__S2_Test[] ss,
                                                   IIII_Result[] rs,
                                                   int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }

        private void evbelix_check_actor4(L1_L1__S1_S1__S2__S2_Test[] ss,
                                           IIII_Result[] rs,
                                           int size) {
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
     * Estimator passed to config.adjustStrideCount. Each runWith call pushes one trial batch of
     * size fresh pairs through all four actors and adds its cost into consumed: slot 0 for bytes,
     * slot 1 for nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        /**
         * Receives every trial outcome, so the estimation runs also add results to the counter
         * that was passed to sanityCheck.
         */
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] consumed) {
            // The start marks are taken before the arrays are built, so array and object
            // allocation counts toward both the byte total and the elapsed time.
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            L1_L1__S1_S1__S2__S2_Test[] ss = new L1_L1__S1_S1__S2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int i = 0; i < size; i++) {
                L1_L1__S1_S1__S2__S2_Test s = new L1_L1__S1_S1__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[i] = s;
                rs[i] = r;
            }

            // All four threads share the same arrays and start before any join, so different
            // actors on the same index may run concurrently.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's result and purge are skipped and the method
            // moves on to the next thread.
            try {
                t1.join();
                // Each worker's own allocation delta is summed into slot 0, and this thread's
                // whole-method delta is added to the same slot at the end. With four workers at
                // 100 bytes each and a method delta of 500, slot 0 grows by 900.
                consumed[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // let it go
            }

            try {
                t2.join();
                consumed[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // let it go
            }

            try {
                t3.join();
                consumed[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // let it go
            }

            try {
                t4.join();
                consumed[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // let it go
            }


            // Arbitration starts only after every join has returned, and every index is arbitrated
            // before any is recorded.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            // Each of the size results is recorded with weight 1, so a trial of size 1000 adds
            // 1000 counts.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            consumed[0] += (endBytes - startBytes);
            // Slot 1 gets the wall time from before allocation to after recording.
            consumed[1] += (endTime - startTime);
        }
    }

    /**
     * Delegates to config.adjustStrideCount with the estimator. internalRun later reads
     * config.strideSize and config.strideCount to size its arrays.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

   @Override
   public ArrayList<CounterThread<IIII_Result>> internalRun() {
         // For example, strideSize 256 and strideCount 40 give 10240 pairs, all allocated up front
         // and shared by the four threads. The product is computed in int.
         int size = config.strideSize * config.strideCount;
         L1_L1__S1_S1__S2__S2_Test[] ss = new L1_L1__S1_S1__S2__S2_Test[size];
         IIII_Result[] rs = new IIII_Result[size];
         for (int index = 0; index < size; index++) {
           L1_L1__S1_S1__S2__S2_Test s = new L1_L1__S1_S1__S2__S2_Test();
           IIII_Result r = new IIII_Result();
           ss[index] = s;
           rs[index] = r;
         }
      // Built before any thread starts. The worker count 4 matches the four threads added below,
      // and the first argument is the slot that later syncs fill from control.stopping.
      workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
      // Cleared before the threads start, so any WorkerSync a worker builds before the timed wait
      // ends carries false.
      control.stopping = false;
      // With local affinity on, this thread tries to bind itself and ignores failures; each worker
      // later binds to its own localAffinityMap entry.
      if (config.localAffinity) {
         try {
            AffinitySupport.tryBind();
         } catch (Exception e) {
            // binding failures are ignored
         }
      }
      ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
      threads.add(new EvbelixThread_actor1(ss, rs, null));
      threads.add(new EvbelixThread_actor2(ss, rs, null));
      threads.add(new EvbelixThread_actor3(ss, rs, null));
      threads.add(new EvbelixThread_actor4(ss, rs, null));
      for (CounterThread<IIII_Result> c : threads) {
         c.start();
      }
      // The run lasts config.time milliseconds. With zero or less, the stop flag is raised right
      // after the threads start, and an interrupted sleep also ends the wait early.
      if (config.time > 0) {
         try {
            TimeUnit.MILLISECONDS.sleep(config.time);
         } catch (InterruptedException e) {
            // bail out
         }
      }
      // This does not halt the workers directly. It is copied into the next WorkerSync a worker
      // builds, and workers check only their sync's flag after a full pass. The threads are
      // returned without being joined.
      control.stopping = true;
      return threads;
   }

    /**
     * Called once per thread after its loop ends, to arbitrate and record its quarter of the last
     * pass without resetting anything. The bounds are index*size/4 to (index+1)*size/4 in integer
     * division; for size 10 the quarters are 0-2, 2-5, 5-7 and 7-10, so uneven sizes still cover
     * every index once. The product stays exact only while 4 * size fits in an int.
     */
    public static void evbelix_ni_consume_final(
            Counter<IIII_Result> counter,
            L1_L1__S1_S1__S2__S2_Test[] ss,
            IIII_Result[] rs,
            L1_L1__S1_S1__S2__S2_Test s,
            int size,
            int index)
    {
        int start = (index + 0) * size / 4;
        int end   = (index + 1) * size / 4;
        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Per-pass consumer. For each index in this thread's quarter it arbitrates, records, then
     * zeroes x1, x2 and r1 to r4, so the next pass starts every pair from zero.
     */
    public static void evbelix_consume_reinit(
            Counter<IIII_Result> counter,
            L1_L1__S1_S1__S2__S2_Test[] ss,
            IIII_Result[] rs,
            L1_L1__S1_S1__S2__S2_Test s,
            int size,
            int index)
    {
        // This uses the same quarter split as evbelix_ni_consume_final, so the four threads
        // together reset every index exactly once per pass and no two threads touch the same
        // index.
        int start = (index + 0) * size / 4;
        int end   = (index + 1) * size / 4;
        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];
            L1_L1__S1_S1__S2__S2_Test s1 = ss[i];
            s1.arbiter(r);
            // The state is reset only after arbiter has run on it, so arbiter sees this pass's
            // values rather than zeros.
            s1.x1 = 0;
            s1.x2 = 0;
            counter.record(r, 1);
            // r is zeroed only after counter.record(r, 1) has been called with it.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }


   /**
    * Worker for actor1, bound to localAffinityMap[0] and owning quarter 0 for consumption. It runs
    * actor1 over every index of every stride, not only its quarter.
    */
   public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

        L1_L1__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1_S1__S2__S2_Test s;

      public EvbelixThread_actor1(L1_L1__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S1__S2__S2_Test s) {
         super("EvbelixThread_actor1");
          this.ss = ss;
          this.rs = rs;
          this.s = s;
         }

      @Override
      public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
         }

         private Counter<IIII_Result> evbelix_iteration_actor1() {

            // With strideSize 4 and strideCount 3, size is 12 and the loop below makes three
            // strides per pass.
            int size = L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.strideSize * L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.strideCount;
            int stride = config.strideSize;

            // Each worker has its own Counter, which internalRun returns when the loop ends.
            Counter<IIII_Result> counter = new Counter<>();

            if (L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }

            while (true) {
               // Re-read on every pass, so every checkpoint of a pass uses the sync installed by
               // the previous pass's winner.
               WorkerSync sync = L1_L1__S1_S1__S2__S2_Test_jcstress.this.workerSync;
               int strideSync = 0;
               // Because size is strideSize times strideCount, the last stride ends exactly at
               // size; for the example above the strides are [0,4), [4,8) and [8,12).
               for (int c = 0; c < size; c += stride) {
                      evbelix_stride_actor1(c, c + stride);
                      // After the k-th stride the value passed is 4k, the same sequence in all
                      // four workers, e.g. 4, 8 and 12 for three strides.
                      strideSync += 4;
                      sync.awaitCheckpoint(strideSync);
                  }
               // Stopping is checked only after a full pass over all strides. A pass is never cut
               // short, and its results are consumed by evbelix_ni_consume_final after the loop.
               if (sync.stopping) {
                      break;
                  }

                  // Quarter 0 is consumed and reset here; the other workers do quarters 1 to 3 at
                  // the same point.
                  evbelix_consume_reinit(counter, ss, rs, s, size, 0);
                  // Only a thread for which tryStartUpdate returns true builds the next
                  // WorkerSync, copying control.stopping into it. Every worker then calls
                  // postUpdate on the old sync, whether or not it won.
                  if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                  sync.postUpdate();
               }
            // After the stop, quarter 0 of the last pass is arbitrated and recorded but not reset.
            evbelix_ni_consume_final(counter, ss, rs, s, size, 0);
              return counter;
            }

        /**
         * Runs actor1 on indices from (inclusive) to to (exclusive), passing each index's matching
         * result.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L1__S1_S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L1__S1_S1__S2__S2_Test evbelix_s = ss[i];
                IIII_Result evbelix_r = rs[i];
                // touch the result's trap field before running the actor
                int evbelix_trap = evbelix_r.evbelix_trap;
                evbelix_s.actor1(evbelix_r);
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
    * Same pass loop as the actor1 worker, bound to localAffinityMap[1] and consuming quarter 1; it
    * calls actor2, which takes no result.
    */
   public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

        L1_L1__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1_S1__S2__S2_Test s;

      public EvbelixThread_actor2(L1_L1__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S1__S2__S2_Test s) {
         super("EvbelixThread_actor2");
          this.ss = ss;
          this.rs = rs;
          this.s = s;
         }

      @Override
      public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
         }

         private Counter<IIII_Result> evbelix_iteration_actor2() {

            int size = L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.strideSize * L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.strideCount;
            int stride = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            if (L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }

            while (true) {
               WorkerSync sync = L1_L1__S1_S1__S2__S2_Test_jcstress.this.workerSync;
               int strideSync = 0;
               for (int c = 0; c < size; c += stride) {
                      evbelix_stride_actor2(c, c + stride);
                      strideSync += 4;
                      sync.awaitCheckpoint(strideSync);
                  }
               if (sync.stopping) {
                      break;
                  }

                  // Index 1 selects the second quarter; for size 12 that is indices 3 to 5.
                  evbelix_consume_reinit(counter, ss, rs, s, size, 1);
                  if (sync.tryStartUpdate()) {
                        // The new sync is written to the shared field, not to the local sync,
                        // which stays in use until postUpdate below.
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                  sync.postUpdate();
               }
            evbelix_ni_consume_final(counter, ss, rs, s, size, 1);
              return counter;
            }

        /**
         * actor2 receives no result, so only ss is indexed here.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L1__S1_S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L1__S1_S1__S2__S2_Test evbelix_s = ss[i];
                evbelix_s.actor2();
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
    * Same pass loop as the actor1 worker, bound to localAffinityMap[2] and consuming quarter 2; it
    * calls actor3.
    */
   public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

        L1_L1__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1_S1__S2__S2_Test s;

      public EvbelixThread_actor3(L1_L1__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S1__S2__S2_Test s) {
         super("EvbelixThread_actor3");
          this.ss = ss;
          this.rs = rs;
          this.s = s;
         }

      @Override
      public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
         }

         private Counter<IIII_Result> evbelix_iteration_actor3() {

            int size = L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.strideSize * L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.strideCount;
            int stride = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            if (L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }

            while (true) {
               WorkerSync sync = L1_L1__S1_S1__S2__S2_Test_jcstress.this.workerSync;
               int strideSync = 0;
               for (int c = 0; c < size; c += stride) {
                      evbelix_stride_actor3(c, c + stride);
                      strideSync += 4;
                      sync.awaitCheckpoint(strideSync);
                  }
               if (sync.stopping) {
                      break;
                  }

                  // Index 2 selects the third quarter; for size 12 that is indices 6 to 8.
                  evbelix_consume_reinit(counter, ss, rs, s, size, 2);
                  if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                  sync.postUpdate();
               }
            // Quarter 2 of the final pass is arbitrated and recorded once, without reset.
            evbelix_ni_consume_final(counter, ss, rs, s, size, 2);
              return counter;
            }

        /**
         * actor3 receives no result, so only ss is indexed here.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L1__S1_S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L1__S1_S1__S2__S2_Test evbelix_s = ss[i];
                evbelix_s.actor3();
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
    * Same pass loop as the actor1 worker, bound to localAffinityMap[3] and consuming the last
    * quarter; it calls actor4.
    */
   public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {

        L1_L1__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1_S1__S2__S2_Test s;

      public EvbelixThread_actor4(L1_L1__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S1__S2__S2_Test s) {
         super("EvbelixThread_actor4");
          this.ss = ss;
          this.rs = rs;
          this.s = s;
         }

      @Override
      public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
         }

         private Counter<IIII_Result> evbelix_iteration_actor4() {

            int size = L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.strideSize * L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.strideCount;
            int stride = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            if (L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L1__S1_S1__S2__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }

            while (true) {
               WorkerSync sync = L1_L1__S1_S1__S2__S2_Test_jcstress.this.workerSync;
               int strideSync = 0;
               for (int c = 0; c < size; c += stride) {
                      evbelix_stride_actor4(c, c + stride);
                      strideSync += 4;
                      sync.awaitCheckpoint(strideSync);
                  }
               if (sync.stopping) {
                      break;
                  }

                  // Index 3 selects the last quarter, which ends at size; for size 12 that is
                  // indices 9 to 11.
                  evbelix_consume_reinit(counter, ss, rs, s, size, 3);
                  if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                  sync.postUpdate();
               }
            // Quarter 3 of the final pass is arbitrated and recorded once, without reset.
            evbelix_ni_consume_final(counter, ss, rs, s, size, 3);
              return counter;
            }

        /**
         * actor4 receives no result, so only ss is indexed here.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L1__S1_S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L1__S1_S1__S2__S2_Test evbelix_s = ss[i];
                evbelix_s.actor4();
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
