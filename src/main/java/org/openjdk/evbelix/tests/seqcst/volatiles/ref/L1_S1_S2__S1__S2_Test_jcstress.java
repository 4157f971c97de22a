/*
 * Drives L1_S1_S2__S1__S2_Test with three worker threads, each running one actor over shared
 * arrays of test instances and results, stride by stride, meeting at a WorkerSync checkpoint after
 * every stride. After each full pass every worker runs the arbiter over its third of the indices,
 * records outcomes in its own Counter and resets that third. internalRun starts the workers,
 * sleeps for config.time and raises control.stopping, which a later WorkerSync carries so the
 * workers end with a pass that records without resetting. sanityCheck first runs each actor once,
 * then a sizing run through the config.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;

import org.openjdk.evbelix.infra.results.LLL_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class L1_S1_S2__S1__S2_Test_jcstress extends Runner<LLL_Result> {

   /**
    * Round barrier shared by the three workers; volatile because the thread that wins
    * tryStartUpdate replaces it mid-run and the others read it again at the start of their next
    * pass.
    */
   volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

   public L1_S1_S2__S1__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
      super(config);
   }

   /**
    * The API check runs first, and a throwable from any actor leaves sanityCheck before the sizing
    * run happens.
    */
   @Override
   public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
      evbelix_sanityCheck_API(counter);
      evbelix_sanityCheck_Resource(counter);
   }

   /**
    * Runs actor1 once on the shared instance, writing r1 into the shared result; owner is passed
    * as null by the API check.
    */
   private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

      L1_S1_S2__S1__S2_Test owner;
      L1_S1_S2__S1__S2_Test test;
      LLL_Result result;

      public EvbelixThread_APICheck_actor1(L1_S1_S2__S1__S2_Test owner, L1_S1_S2__S1__S2_Test  test, LLL_Result result) {
         super("EvbelixThread_APICheck_actor1");
         this.owner  = owner;
         this.test   = test;
         this.result = result;
      }

      @Override
      public void internalRun() {
         test.actor1(result);
      }

      /**
       * Drops the references once the thread is done so the objects are no longer reachable
       * through it.
       */
      @Override
      public void purge() {
          owner = null;
          test = null;
          result = null;
      }

   }

   /**
    * Same shape as the actor1 check thread, but calls actor2, which ignores the result object.
    */
   private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

      L1_S1_S2__S1__S2_Test owner;
      L1_S1_S2__S1__S2_Test test;
      LLL_Result result;

      public EvbelixThread_APICheck_actor2(L1_S1_S2__S1__S2_Test owner, L1_S1_S2__S1__S2_Test  test, LLL_Result result) {
         super("EvbelixThread_APICheck_actor2");
         this.owner  = owner;
         this.test   = test;
         this.result = result;
      }

      @Override
      public void internalRun() {
         test.actor2();
      }

      @Override
      public void purge() {
          owner = null;
          test = null;
          result = null;
      }

   }

   /**
    * Calls actor3 once; like actor2, it never touches the result.
    */
   private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {

      L1_S1_S2__S1__S2_Test owner;
      L1_S1_S2__S1__S2_Test test;
      LLL_Result result;

      public EvbelixThread_APICheck_actor3(L1_S1_S2__S1__S2_Test owner, L1_S1_S2__S1__S2_Test  test, LLL_Result result) {
         super("EvbelixThread_APICheck_actor3");
         this.owner  = owner;
         this.test   = test;
         this.result = result;
      }

      @Override
      public void internalRun() {
         test.actor3();
      }

      @Override
      public void purge() {
          owner = null;
          test = null;
          result = null;
      }

   }

   /**
    * Runs each actor once on one fresh instance in its own thread, waits for all three, then calls
    * the arbiter and records the single outcome; all three threads share instance t and result r,
    * so the arbiter reads the fields after every actor's writes.
    */
   private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
      L1_S1_S2__S1__S2_Test t = new L1_S1_S2__S1__S2_Test();
      LLL_Result r = new LLL_Result();

      org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
      org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
      org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);

      t1.start();
      t2.start();
      t3.start();

      // Joins in order t1, t2, t3 and rethrows the first stored throwable found, so a failure in
      // t1 is reported even if t2 or t3 also failed; later threads are then neither joined nor
      // purged.
      t1.join();
      if (t1.throwable() != null) throw t1.throwable();
      t1.purge();

      t2.join();
      if (t2.throwable() != null) throw t2.throwable();
      t2.purge();

      t3.join();
      if (t3.throwable() != null) throw t3.throwable();
      t3.purge();

      t.arbiter(r);

      counter.record(r, 1);
   }

   /**
    * Runs actor1 over the first size entries of the arrays and returns how many bytes were
    * allocated while doing so.
    */
   private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

      L1_S1_S2__S1__S2_Test[] tests;
      LLL_Result[] results;
      int size;

      public EvbelixThread_ResourceCheck_actor1(L1_S1_S2__S1__S2_Test[]  tests, LLL_Result[] results, int size) {
         super("EvbelixThread_ResourceCheck_actor1");
         this.tests = tests;
         this.results = results;
         this.size = size;
      }

      @Override
      public long internalRun() {
         // Allocation is the difference of two getAllocatedBytes readings taken around the loop,
         // e.g. 1000 before and 1480 after yields 480.
         long a = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor1(tests, results, size);
         return AllocProfileSupport.getAllocatedBytes() - a;
      }

      private void evbelix_check_actor1(L1_S1_S2__S1__S2_Test[]  tests, LLL_Result[] r, int s) {
        for (int c = 0; c < s; c++) {
            tests[c].actor1(r[c]);
        }
      }

      @Override
      public void purge() {
          tests = null;
          results = null;
      }

   }

   /**
    * Same loop as the actor1 sizing thread, calling actor2 on every instance.
    */
   private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

      L1_S1_S2__S1__S2_Test[] tests;
      LLL_Result[] results;
      int size;

      public EvbelixThread_ResourceCheck_actor2(L1_S1_S2__S1__S2_Test[]  tests, LLL_Result[] results, int size) {
         super("EvbelixThread_ResourceCheck_actor2");
         this.tests = tests;
         this.results = results;
         this.size = size;
      }

      @Override
      public long internalRun() {
         long a = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor2(tests, results, size);
         return AllocProfileSupport.getAllocatedBytes() - a;
      }

      private void evbelix_check_actor2(L1_S1_S2__S1__S2_Test[]  tests, LLL_Result[] r, int s) {
        for (int c = 0; c < s; c++) {
            tests[c].actor2();
        }
      }

      @Override
      public void purge() {
          tests = null;
          results = null;
      }

   }

   /**
    * Same loop again, calling actor3 on every instance.
    */
   private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {

      L1_S1_S2__S1__S2_Test[] tests;
      LLL_Result[] results;
      int size;

      public EvbelixThread_ResourceCheck_actor3(L1_S1_S2__S1__S2_Test[]  tests, LLL_Result[] results, int size) {
         super("EvbelixThread_ResourceCheck_actor3");
         this.tests = tests;
         this.results = results;
         this.size = size;
      }

      @Override
      public long internalRun() {
         long a = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor3(tests, results, size);
         return AllocProfileSupport.getAllocatedBytes() - a;
      }

      private void evbelix_check_actor3(L1_S1_S2__S1__S2_Test[]  tests, LLL_Result[] r, int s) {
        for (int c = 0; c < s; c++) {
            tests[c].actor3();
        }
      }

      @Override
      public void purge() {
          tests = null;
          results = null;
      }

   }

   /**
    * Sizing probe handed to config.adjustStrideCount; each runWith call plays one full pass over s
    * fresh instances and adds its cost into the caller's array.
    */
   private static class TestResourceEstimator implements ResourceEstimator {
     final Counter<LLL_Result> counter;

     public TestResourceEstimator(Counter<LLL_Result> counter) {
       this.counter = counter;
     }

     /**
      * result[0] gains allocated bytes (the three actor threads' deltas plus this thread's delta
      * across the whole call) and result[1] gains elapsed nanoseconds; both are added to, not
      * overwritten, so values from earlier calls are kept. Outcomes also go into the sanity
      * counter.
      */
     @Override
     @SuppressWarnings("unchecked")
     public void runWith(int s, long[] result) {
         long t1 = System.nanoTime();
         long a1 = AllocProfileSupport.getAllocatedBytes();

         L1_S1_S2__S1__S2_Test[] tests = new L1_S1_S2__S1__S2_Test[s];
         LLL_Result[] results = new LLL_Result[s];
         for (int i = 0; i < s; i++) {
           L1_S1_S2__S1__S2_Test test = new L1_S1_S2__S1__S2_Test();
           results[i] = new LLL_Result();
           tests[i] = test;
         }

         LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(tests, results, s);
         LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(tests, results, s);
         LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(tests, results, s);
         t_actor1.start();
         t_actor2.start();
         t_actor3.start();

         // An interrupted join is swallowed: that thread's allocation is then not added and it is
         // not purged, but the method carries on.
         try {
            t_actor1.join();
            result[0] += t_actor1.result();
            t_actor1.purge();
         } catch (InterruptedException e) {}
         try {
            t_actor2.join();
            result[0] += t_actor2.result();
            t_actor2.purge();
         } catch (InterruptedException e) {}
         try {
            t_actor3.join();
            result[0] += t_actor3.result();
            t_actor3.purge();
         } catch (InterruptedException e) {}

         // The arbiter pass starts only after the three join attempts, so each result gets the
         // fields its instance holds once the actors are done; recording follows in a separate
         // loop.
         for (int c = 0; c < s; c++) {
            tests[c].arbiter(results[c]);
         }
         for (int c = 0; c < s; c++) {
            counter.record(results[c], 1);
         }

         long t2 = System.nanoTime();
         long a2 = AllocProfileSupport.getAllocatedBytes();


         // a1 was read before the arrays were built, so this delta also counts allocating the
         // tests, results and thread objects.
         result[0] += (a2 - a1);
         result[1] += (t2 - t1);
     }
   }

   /**
    * The estimator records into the same counter as the API check.
    */
   private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
      config.adjustStrideCount(new TestResourceEstimator(counter));
   }

   /**
    * Allocates strideSize * strideCount instances and results up front, e.g. 4 * 3 gives 12 of
    * each, which the workers reuse on every pass; it returns once control.stopping is raised,
    * without joining the threads.
    */
   @Override
   @SuppressWarnings("unchecked")
   public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result>> internalRun() {

      int totalSize = config.strideSize * config.strideCount;
      L1_S1_S2__S1__S2_Test[] tests = new L1_S1_S2__S1__S2_Test[totalSize];
      LLL_Result[] results = new LLL_Result[totalSize];
      for (int i = 0; i < totalSize; i++) {
         tests[i] = new L1_S1_S2__S1__S2_Test();
         results[i] = new LLL_Result();
      }
      // The first WorkerSync is built with stopping false and three parties; later ones are built
      // by the workers from control.stopping.
      workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 3, config.spinLoopStyle);

      control.stopping = false;
      // Binding failures are ignored, so the run continues unbound.
      if (config.localAffinity) {
          try {
              org.openjdk.evbelix.os.AffinitySupport.tryBind();
          } catch (Exception e) {
              // Ignore
          }
      }

      ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(3);
      threads.add(new EvbelixThread_actor1(tests, results, null));
      threads.add(new EvbelixThread_actor2(tests, results, null));
      threads.add(new EvbelixThread_actor3(tests, results, null));

      for (CounterThread<LLL_Result> t : threads) {
        t.start();
      }

      // With time 0 or less no sleep happens and stopping is raised at once; the workers still run
      // at least two passes, because the initial WorkerSync has stopping false and only a later
      // one can carry true.
      if (config.time > 0) {
         try {
            java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
         } catch (InterruptedException e) {
         }
      }

      // Workers read this flag only when building the next WorkerSync, and a worker exits after
      // finishing a pass under a WorkerSync whose stopping is true.
      control.stopping = true;

      return threads;
   }

   // <--------------------- ACTOR HELPERS ----------------------->

   public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, L1_S1_S2__S1__S2_Test[] tests, LLL_Result[] r, L1_S1_S2__S1__S2_Test test, int totalSize, int threadNum) {
      // Splits indices into three contiguous slices by integer division; with totalSize 10,
      // threadNum 0 gets 0..2, 1 gets 3..5 and 2 gets 6..9, so the slices cover every index once.
      // Results are recorded without clearing, as this is the last pass.
      int from = threadNum * totalSize / 3;
      int to = (threadNum + 1) * totalSize / 3;
      for (int c = from; c < to; c++) {
         LLL_Result result = r[c];
         tests[c].arbiter(result);
         counter.record(result, 1);
      }
   }

   /**
    * Same slicing as the final consume, but after recording it resets the instance and its result
    * for the next pass.
    */
   public static void evbelix_consume_reinit(Counter<LLL_Result> counter, L1_S1_S2__S1__S2_Test[] tests, LLL_Result[] r, L1_S1_S2__S1__S2_Test test, int totalSize, int threadNum) {
      int from = threadNum * totalSize / 3;
      int to = (threadNum + 1) * totalSize / 3;
      for (int c = from; c < to; c++) {
         LLL_Result result = r[c];
         L1_S1_S2__S1__S2_Test t = tests[c];
         t.arbiter(result);
         // Fields go back to null, their initial value, so each pass starts every instance from
         // the same state as a fresh object.
         t.x1 = null;
         t.x2 = null;
         counter.record(result, 1);
         result.r1 = null;
         result.r2 = null;
         result.r3 = null;
      }
   }

   /**
    * Worker for actor1, bound to affinity slot 0 and consuming slice 0; an inner class, so it
    * reads the runner's config, control and workerSync directly.
    */
   public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result> {

      L1_S1_S2__S1__S2_Test[] tests;
      LLL_Result[] results;
      L1_S1_S2__S1__S2_Test test;

      public EvbelixThread_actor1(L1_S1_S2__S1__S2_Test[]  tests, LLL_Result[] results, L1_S1_S2__S1__S2_Test test) {
         super("EvbelixThread_actor1");
         this.tests = tests;
         this.results = results;
         this.test = test;
      }

      @Override
      public Counter<LLL_Result> internalRun() {
         return evbelix_iteration_actor1();
      }

      /**
       * Returns this thread's own Counter, holding outcomes only for slice 0 across all passes.
       */
      private Counter<LLL_Result> evbelix_iteration_actor1() {
         L1_S1_S2__S1__S2_Test[] tests = this.tests;
         LLL_Result[] r = this.results;

         int totalSize = config.strideSize * config.strideCount;
         int strideSize = config.strideSize;
         Counter<LLL_Result> counter = new Counter<>();

         if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[0]);
         }

         while (true) {
            // Read once per pass so every checkpoint in the pass uses the same WorkerSync even
            // after another thread replaces the field.
            org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
            int checkpoint = 0;

            // Runs the actor one stride at a time and waits after each; with strideSize 4 and
            // totalSize 12 it covers indices 0-3, 4-7 and 8-11 and awaits checkpoints 3, 6 and 9,
            // the target growing by the WorkerSync's three parties each stride.
            for (int c = 0; c < totalSize; c += strideSize) {
               evbelix_stride_actor1(c, c + strideSize);
               checkpoint += 3;
               sync.awaitCheckpoint(checkpoint);
            }

            // Checked only after a full pass, so the final pass is completed and its slice
            // recorded before the loop exits.
            if (sync.stopping) {
               evbelix_ni_consume_final(counter, tests, r, null, totalSize, 0);
               break;
            }

            evbelix_consume_reinit(counter, tests, r, null, totalSize, 0);
            // After resetting its slice, the thread for which tryStartUpdate succeeds publishes a
            // new WorkerSync carrying the current control.stopping; each thread then calls
            // postUpdate on the old one.
            if (sync.tryStartUpdate()) {
               workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
            }
            sync.postUpdate();
         }

         return counter;
      }

      /**
       * Applies actor1 to indices from (inclusive) up to to (exclusive), each with its own result.
       */
      private void evbelix_stride_actor1(int from, int to) {
         L1_S1_S2__S1__S2_Test[] tests = this.tests;
         LLL_Result[] r = this.results;
         L1_S1_S2__S1__S2_Test t;
         LLL_Result result;

         for (int c = from; c < to; c++) {
            t = tests[c];
            result = r[c];
            int trap = result.evbelix_trap;
            t.actor1(result);
         }
      }

      @Override
      public void purge() {
          tests = null;
          results = null;
          test = null;
      }

   }

   /**
    * Worker for actor2: same pass structure as actor1's, with affinity slot 1 and consumption
    * slice 1.
    */
   public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result> {

      L1_S1_S2__S1__S2_Test[] tests;
      LLL_Result[] results;
      L1_S1_S2__S1__S2_Test test;

      public EvbelixThread_actor2(L1_S1_S2__S1__S2_Test[]  tests, LLL_Result[] results, L1_S1_S2__S1__S2_Test test) {
         super("EvbelixThread_actor2");
         this.tests = tests;
         this.results = results;
         this.test = test;
      }

      @Override
      public Counter<LLL_Result> internalRun() {
         return evbelix_iteration_actor2();
      }

      private Counter<LLL_Result> evbelix_iteration_actor2() {
         L1_S1_S2__S1__S2_Test[] tests = this.tests;
         LLL_Result[] r = this.results;

         int totalSize = config.strideSize * config.strideCount;
         int strideSize = config.strideSize;
         Counter<LLL_Result> counter = new Counter<>();

         if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
         }

         while (true) {
            org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
            int checkpoint = 0;

            for (int c = 0; c < totalSize; c += strideSize) {
               evbelix_stride_actor2(c, c + strideSize);
               checkpoint += 3;
               sync.awaitCheckpoint(checkpoint);
            }

            if (sync.stopping) {
               evbelix_ni_consume_final(counter, tests, r, null, totalSize, 1);
               break;
            }

            evbelix_consume_reinit(counter, tests, r, null, totalSize, 1);
            if (sync.tryStartUpdate()) {
               workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
            }
            sync.postUpdate();
         }

         return counter;
      }

      /**
       * actor2 takes no result, so only the instances are touched.
       */
      private void evbelix_stride_actor2(int from, int to) {
         L1_S1_S2__S1__S2_Test[] tests = this.tests;
         LLL_Result[] r = this.results;
         L1_S1_S2__S1__S2_Test t;

         for (int c = from; c < to; c++) {
            t = tests[c];
            t.actor2();
         }
      }

      @Override
      public void purge() {
          tests = null;
          results = null;
          test = null;
      }

   }

   /**
    * Worker for actor3, using affinity slot 2 and consumption slice 2.
    */
   public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result> {

      L1_S1_S2__S1__S2_Test[] tests;
      LLL_Result[] results;
      L1_S1_S2__S1__S2_Test test;

      public EvbelixThread_actor3(L1_S1_S2__S1__S2_Test[]  tests, LLL_Result[] results, L1_S1_S2__S1__S2_Test test) {
         super("EvbelixThread_actor3");
         this.tests = tests;
         this.results = results;
         this.test = test;
      }

      @Override
      public Counter<LLL_Result> internalRun() {
         return evbelix_iteration_actor3();
      }

      private Counter<LLL_Result> evbelix_iteration_actor3() {
         L1_S1_S2__S1__S2_Test[] tests = this.tests;
         LLL_Result[] r = this.results;

         int totalSize = config.strideSize * config.strideCount;
         int strideSize = config.strideSize;
         Counter<LLL_Result> counter = new Counter<>();

         if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
         }

         while (true) {
            org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
            int checkpoint = 0;

            for (int c = 0; c < totalSize; c += strideSize) {
               evbelix_stride_actor3(c, c + strideSize);
               checkpoint += 3;
               sync.awaitCheckpoint(checkpoint);
            }

            if (sync.stopping) {
               evbelix_ni_consume_final(counter, tests, r, null, totalSize, 2);
               break;
            }

            evbelix_consume_reinit(counter, tests, r, null, totalSize, 2);
            if (sync.tryStartUpdate()) {
               workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
            }
            sync.postUpdate();
         }

         return counter;
      }

      private void evbelix_stride_actor3(int from, int to) {
         L1_S1_S2__S1__S2_Test[] tests = this.tests;
         LLL_Result[] r = this.results;
         L1_S1_S2__S1__S2_Test t;

         for (int c = from; c < to; c++) {
            t = tests[c];
            t.actor3();
         }
      }

      @Override
      public void purge() {
          tests = null;
          results = null;
          test = null;
      }

   }
}
