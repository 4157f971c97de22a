/*
 * Runs a four-thread stress test over the shown test type, giving each test instance its own
 * IIII_Result, in two phases. sanityCheck first runs each actor once on a single instance and
 * rethrows any thread failure, then hands a ResourceEstimator to config.adjustStrideCount.
 * internalRun then fills arrays of strideCount * strideSize instances and results, starts four
 * CounterThreads that sweep the arrays stride by stride, and sets control.stopping after
 * config.time milliseconds. Workers coordinate through the shared volatile workerSync. Between
 * rounds, each worker judges and records only its own quarter of the arrays.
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

public final class L1_L1__S1_S2__S2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Replaced at the end of a round by whichever worker's tryStartUpdate returns true; volatile
     * so each worker reading it at the top of its next round sees the newly installed object.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }


    /**
     * Both checks feed the same counter: the API check records one result, and the estimator
     * records one per instance each time runWith is called.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Single-shot thread for the API check; actor1 is the only actor that is passed the result
     * object.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_L1__S1_S2__S2__S2_Test t;
        L1_L1__S1_S2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__S1_S2__S2__S2_Test t, L1_L1__S1_S2__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * Runs on the started thread; a Throwable it raises is read back through throwable() after
         * join.
         */
        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references after join, so the finished thread object no longer keeps the test
         * instance and result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same shape as the actor1 thread, but actor2 is called without the result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_L1__S1_S2__S2__S2_Test t;
        L1_L1__S1_S2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__S1_S2__S2__S2_Test t, L1_L1__S1_S2__S2__S2_Test s, IIII_Result r) {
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
     * Same shape as the actor2 thread, calling actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_L1__S1_S2__S2__S2_Test t;
        L1_L1__S1_S2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__S1_S2__S2__S2_Test t, L1_L1__S1_S2__S2__S2_Test s, IIII_Result r) {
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
     * Same shape as the actor2 thread, calling actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        L1_L1__S1_S2__S2__S2_Test t;
        L1_L1__S1_S2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__S1_S2__S2__S2_Test t, L1_L1__S1_S2__S2__S2_Test s, IIII_Result r) {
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
     * Runs all four actors concurrently on one fresh instance, then judges it with arbiter and
     * records the outcome once. Threads are joined in order 1 to 4, and the first failure found in
     * that order is rethrown at once. When that happens, later threads are not joined, and arbiter
     * and record are never reached for this instance.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> result) throws Throwable {
        L1_L1__S1_S2__S2__S2_Test t = new L1_L1__S1_S2__S2__S2_Test();
        IIII_Result r = new IIII_Result();

        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread thread4 = new EvbelixThread_APICheck_actor4(null, t, r);

        // All four are started before any join, so the actors can overlap instead of running one
        // after another.
        thread1.start();
        thread2.start();
        thread3.start();
        thread4.start();

        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();

        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();

        thread3.join();
        if (thread3.throwable() != null) {
            throw thread3.throwable();
        }
        thread3.purge();

        thread4.join();
        if (thread4.throwable() != null) {
            throw thread4.throwable();
        }
        thread4.purge();

 
        // Reached only after all four joins returned without a failure, so arbiter runs after
        // every actor call has finished.
        t.arbiter(r);
        result.record(r, 1L);
    }

    /**
     * Estimation worker: runs actor1 over the first size entries and returns the difference of two
     * AllocProfileSupport.getAllocatedBytes readings taken before and after the sweep.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_L1__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long m2 = AllocProfileSupport.getAllocatedBytes();
            return (m2 - m1);
        }

        /**
         * Touches indices 0 to size-1 only, so size must not exceed either array's length; size 0
         * calls nothing.
         */
        private void evbelix_check_actor1(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * Clears the array references so they can be collected once the estimator is done; size is
         * left as is.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }
    /**
     * Same as the actor1 estimation worker, but calls actor2, which does not take a result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L1__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long m2 = AllocProfileSupport.getAllocatedBytes();
            return (m2 - m1);
        }

        private void evbelix_check_actor2(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same as the actor2 estimation worker, calling actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_L1__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long m2 = AllocProfileSupport.getAllocatedBytes();
            return (m2 - m1);
        }

        private void evbelix_check_actor3(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same as the actor2 estimation worker, calling actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_L1__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long m2 = AllocProfileSupport.getAllocatedBytes();
            return (m2 - m1);
        }

        private void evbelix_check_actor4(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Measures the cost of one trial of a given size. It builds size fresh instance/result pairs,
     * runs the four estimation threads over them, then judges and records every pair. Finally it
     * adds allocated bytes to results[0] and elapsed nanoseconds to results[1]. Values are added
     * rather than assigned, so repeated calls accumulate in the caller's array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            long t1 = System.nanoTime();
            long m1 = AllocProfileSupport.getAllocatedBytes();

            L1_L1__S1_S2__S2__S2_Test[] ss = new L1_L1__S1_S2__S2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int i = 0; i < size; i++) {
                L1_L1__S1_S2__S2__S2_Test t = new L1_L1__S1_S2__S2__S2_Test();
                IIII_Result r;
                r = new IIII_Result();
                rs[i] = r;
                ss[i] = t;
            }

            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread thread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread thread4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            thread1.start();
            thread2.start();
            thread3.start();
            thread4.start();

            // Each join sits in its own try, so an interrupt while waiting on one thread skips
            // that thread's contribution and purge, but the remaining threads are still joined.
            try {
                thread1.join();
                // results[0] receives each worker's measured bytes on top of the whole-call
                // allocation added at the end.
                results[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                thread2.join();
                results[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                thread3.join();
                results[0] += thread3.result();
                thread3.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                thread4.join();
                results[0] += thread4.result();
                thread4.purge();
            } catch (InterruptedException e) {
                // ignore
            }
 
            // Every arbiter call finishes before any record, and both passes go in index order.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }

            // End readings are taken after recording, so both totals include setup, the
            // four-thread sweep, arbiter and counter work; for example, a call lasting 30 ms adds
            // 30000000 to results[1].
            long t2 = System.nanoTime();
            long m2 = AllocProfileSupport.getAllocatedBytes();
            results[0] += (m2 - m1);
            results[1] += (t2 - t1);
        }
    }

    /**
     * When and with what size runWith is called is left to config.adjustStrideCount; whatever
     * runWith records lands in the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> result) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(result);
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {

        int strideCount = config.strideCount;
        int strideSize = config.strideSize;
        // Example: strideCount 10 and strideSize 100 give 1000 instance/result pairs, which each
        // worker sweeps 100 at a time.
        int totalCount = strideCount * strideSize;

        L1_L1__S1_S2__S2__S2_Test[] ss = new L1_L1__S1_S2__S2__S2_Test[totalCount];
        IIII_Result[] rs = new IIII_Result[totalCount];
        for (int i = 0; i < totalCount; i++) {
            L1_L1__S1_S2__S2__S2_Test t = new L1_L1__S1_S2__S2__S2_Test();
            IIII_Result r = new IIII_Result();
            ss[i] = t;
            rs[i] = r;
        }

        // Built for four parties, matching the four workers added below, with its stop flag false.
        // control.stopping is cleared before the threads start, because its value is copied into
        // every replacement WorkerSync.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // Failures from tryBind are swallowed, so the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // swallow exception
            }
        }

        ArrayList<CounterThread<IIII_Result>> l =
            new ArrayList<CounterThread<IIII_Result>>(4);
        // All workers share the same ss and rs arrays: each worker's actor visits every index,
        // while judging and recording are split by thread index.
        l.add(new EvbelixThread_actor1(ss, rs, null));
        l.add(new EvbelixThread_actor2(ss, rs, null));
        l.add(new EvbelixThread_actor3(ss, rs, null));
        l.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : l) {
            t.start();
        }

        // With a time of 0 or less, the stop flag is set right after the threads start; an
        // interrupted sleep also ends the wait early without an error.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Return normally
            }
        }
        // Returns the started threads; this method does not join them.
        control.stopping = true;

        return l;
    }

    /**
     * Final consume: judges and records this thread's quarter without resetting anything, since no
     * further round follows. With totalCount 10, the bounds from ithread*totalCount/4 are 0, 2, 5,
     * 7 and 10. Integer division thus makes the four slices cover every index exactly once, even
     * when totalCount is not divisible by 4.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter,
                                                 L1_L1__S1_S2__S2__S2_Test[] ss,
                                                 IIII_Result[] rs,
                                                 L1_L1__S1_S2__S2__S2_Test test,
                                                 int totalCount,
                                                 int ithread) {
        int from = ithread * totalCount / 4;
        int to = (ithread + 1) * totalCount / 4;
        for (int c = from; c < to; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(rs[c], 1);
        }
    }


    /**
     * Between-round consume over the same quarter as above. After arbiter, it zeroes the
     * instance's x1 and x2. After record, it zeroes the result's r1 to r4. This lets the same
     * objects be reused in the next round without reallocation. Recording before zeroing means the
     * counter receives the values that the actors and arbiter left.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter,
                                               L1_L1__S1_S2__S2__S2_Test[] ss,
                                               IIII_Result[] rs,
                                               L1_L1__S1_S2__S2__S2_Test test,
                                               int totalCount,
                                               int ithread) {
        int from = ithread * totalCount / 4;
        int to = (ithread + 1) * totalCount / 4;
        for (int c = from; c < to; c++) {
            IIII_Result r = rs[c];
            L1_L1__S1_S2__S2__S2_Test t = ss[c];
            t.arbiter(r);

            t.x1 = 0;
            t.x2 = 0;

            counter.record(rs[c], 1);
            

            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;

        }
    }




   /**
    * Worker for actor1; as an inner class, it reads config, control and workerSync from the
    * enclosing runner. It returns its own Counter, filled with results from quarter 0 of the
    * arrays.
    */
   public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

      L1_L1__S1_S2__S2__S2_Test[] ss;
      IIII_Result[] rs;
      L1_L1__S1_S2__S2__S2_Test test;


      public EvbelixThread_actor1(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S2__S2__S2_Test test) {
         super("EvbelixThread_actor1");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      @Override
      public Counter<IIII_Result> internalRun() {
         return evbelix_iteration_actor1();
      }

      /**
       * Repeats rounds until the round's WorkerSync reports stopping. Each round sweeps all
       * strides, then consumes this thread's quarter, then takes part in replacing the WorkerSync.
       */
      private Counter<IIII_Result> evbelix_iteration_actor1() {

         int strideCount = config.strideCount;
         int strideSize = config.strideSize;
         int totalCount = strideCount * strideSize;

         Counter<IIII_Result> counter = new Counter<IIII_Result>();

         // Uses slot 0 of localAffinityMap; the other workers use slots 1 to 3.
         if (config.localAffinity) {
             AffinitySupport.bind(config.localAffinityMap[0]);
         }

         while (true) {
             // Read once per round into a local, so the stride waits, the stop test and postUpdate
             // in that round all use one object, even after another worker replaces the field.
             WorkerSync workerSync = L1_L1__S1_S2__S2__S2_Test_jcstress.this.workerSync;

             int checkpoint = 0;
             // After each stride, the checkpoint grows by 4, the party count given to WorkerSync:
             // with strideCount 3, the waits are at 4, 8 and then 12.
             for (int c = 0; c < totalCount; c += strideSize) {
                 evbelix_stride_actor1(c, c + strideSize);
                 checkpoint += 4;
                 workerSync.awaitCheckpoint(checkpoint);
             }

              // The stop decision reads the round's WorkerSync rather than control.stopping. That
              // flag comes from control.stopping as copied when this WorkerSync was built, so a
              // stop set after the sleep takes effect only through a later WorkerSync.
              if (workerSync.stopping) {
                 evbelix_ni_consume_final(counter, ss, rs, test, totalCount, 0);
                 break;
             }

             evbelix_consume_reinit(counter, ss, rs, test, totalCount, 0);

             // When tryStartUpdate returns true, this worker installs the next WorkerSync, copying
             // the current control.stopping; the new object is picked up at the top of the next
             // round.
             if (workerSync.tryStartUpdate()) {
                 L1_L1__S1_S2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1_S2__S2__S2_Test_jcstress.this.control.stopping, 4, L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
             }

             // Called on the round's own object, after any replacement has been installed.
             workerSync.postUpdate();
         }

         return counter;
      }

      private void evbelix_stride_actor1(int from, int to) {
          L1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
          IIII_Result[] rs = this.rs;
 
          // Every index in the stride is visited, so all four actors run on each instance; only
          // actor1 receives the result object.
          for (int c = from; c < to; c++) {
              L1_L1__S1_S2__S2__S2_Test s = ss[c];
              IIII_Result r = rs[c];

              final int trap = r.evbelix_trap;
              s.actor1(r);
          }
    }



     /**
      * Clears the arrays and test reference once the thread's work has ended.
      */
     @Override
      public void purge() {
         ss = null;
         rs = null;
         test = null;
      }
   }

   /**
    * Worker for actor2: affinity slot 1, quarter 1 of the arrays, and otherwise the same round
    * loop as the actor1 worker.
    */
   public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

      L1_L1__S1_S2__S2__S2_Test[] ss;
      IIII_Result[] rs;
      L1_L1__S1_S2__S2__S2_Test test;


      public EvbelixThread_actor2(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S2__S2__S2_Test test) {
         super("EvbelixThread_actor2");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      @Override
      public Counter<IIII_Result> internalRun() {
         return evbelix_iteration_actor2();
      }

      private Counter<IIII_Result> evbelix_iteration_actor2() {

         int strideCount = config.strideCount;
         int strideSize = config.strideSize;
         int totalCount = strideCount * strideSize;

         Counter<IIII_Result> counter = new Counter<IIII_Result>();

         if (config.localAffinity) {
             AffinitySupport.bind(config.localAffinityMap[1]);
         }

         while (true) {
             WorkerSync workerSync = L1_L1__S1_S2__S2__S2_Test_jcstress.this.workerSync;

             int checkpoint = 0;
             for (int c = 0; c < totalCount; c += strideSize) {
                 evbelix_stride_actor2(c, c + strideSize);
                 checkpoint += 4;
                 workerSync.awaitCheckpoint(checkpoint);
             }

              if (workerSync.stopping) {
                 evbelix_ni_consume_final(counter, ss, rs, test, totalCount, 1);
                 break;
             }

             evbelix_consume_reinit(counter, ss, rs, test, totalCount, 1);

             if (workerSync.tryStartUpdate()) {
                 L1_L1__S1_S2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1_S2__S2__S2_Test_jcstress.this.control.stopping, 4, L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
             }

             workerSync.postUpdate();
         }

         return counter;
      }

      private void evbelix_stride_actor2(int from, int to) {
          L1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
          IIII_Result[] rs = this.rs;
 
          for (int c = from; c < to; c++) {
              L1_L1__S1_S2__S2__S2_Test s = ss[c];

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

   /**
    * Worker for actor3: affinity slot 2, quarter 2 of the arrays, and otherwise the same round
    * loop as the actor1 worker.
    */
   public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

      L1_L1__S1_S2__S2__S2_Test[] ss;
      IIII_Result[] rs;
      L1_L1__S1_S2__S2__S2_Test test;


      public EvbelixThread_actor3(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S2__S2__S2_Test test) {
         super("EvbelixThread_actor3");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      @Override
      public Counter<IIII_Result> internalRun() {
         return evbelix_iteration_actor3();
      }

      private Counter<IIII_Result> evbelix_iteration_actor3() {

         int strideCount = config.strideCount;
         int strideSize = config.strideSize;
         int totalCount = strideCount * strideSize;

         Counter<IIII_Result> counter = new Counter<IIII_Result>();

         if (config.localAffinity) {
             AffinitySupport.bind(config.localAffinityMap[2]);
         }

         while (true) {
             WorkerSync workerSync = L1_L1__S1_S2__S2__S2_Test_jcstress.this.workerSync;

             int checkpoint = 0;
             for (int c = 0; c < totalCount; c += strideSize) {
                 evbelix_stride_actor3(c, c + strideSize);
                 checkpoint += 4;
                 workerSync.awaitCheckpoint(checkpoint);
             }

              if (workerSync.stopping) {
                 evbelix_ni_consume_final(counter, ss, rs, test, totalCount, 2);
                 break;
             }

             evbelix_consume_reinit(counter, ss, rs, test, totalCount, 2);

             if (workerSync.tryStartUpdate()) {
                 L1_L1__S1_S2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1_S2__S2__S2_Test_jcstress.this.control.stopping, 4, L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
             }

             workerSync.postUpdate();
         }

         return counter;
      }

      private void evbelix_stride_actor3(int from, int to) {
          L1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
          IIII_Result[] rs = this.rs;
 
          for (int c = from; c < to; c++) {
              L1_L1__S1_S2__S2__S2_Test s = ss[c];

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

   /**
    * Worker for actor4: affinity slot 3, quarter 3 of the arrays, and otherwise the same round
    * loop as the actor1 worker.
    */
   public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {

      L1_L1__S1_S2__S2__S2_Test[] ss;
      IIII_Result[] rs;
      L1_L1__S1_S2__S2__S2_Test test;


      public EvbelixThread_actor4(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S2__S2__S2_Test test) {
         super("EvbelixThread_actor4");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      @Override
      public Counter<IIII_Result> internalRun() {
         return evbelix_iteration_actor4();
      }

      private Counter<IIII_Result> evbelix_iteration_actor4() {

         int strideCount = config.strideCount;
         int strideSize = config.strideSize;
         int totalCount = strideCount * strideSize;

         Counter<IIII_Result> counter = new Counter<IIII_Result>();

         if (config.localAffinity) {
             AffinitySupport.bind(config.localAffinityMap[3]);
         }

         while (true) {
             WorkerSync workerSync = L1_L1__S1_S2__S2__S2_Test_jcstress.this.workerSync;

             int checkpoint = 0;
             for (int c = 0; c < totalCount; c += strideSize) {
                 evbelix_stride_actor4(c, c + strideSize);
                 checkpoint += 4;
                 workerSync.awaitCheckpoint(checkpoint);
             }

              if (workerSync.stopping) {
                 evbelix_ni_consume_final(counter, ss, rs, test, totalCount, 3);
                 break;
             }

             evbelix_consume_reinit(counter, ss, rs, test, totalCount, 3);

             if (workerSync.tryStartUpdate()) {
                 L1_L1__S1_S2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1_S2__S2__S2_Test_jcstress.this.control.stopping, 4, L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
             }

             workerSync.postUpdate();
         }

         return counter;
      }

      private void evbelix_stride_actor4(int from, int to) {
          L1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
          IIII_Result[] rs = this.rs;
 
          for (int c = from; c < to; c++) {
              L1_L1__S1_S2__S2__S2_Test s = ss[c];

              s.actor4();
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
