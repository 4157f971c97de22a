/*
 * Drives a four-actor concurrency test over arrays of fresh test objects and III_Result holders,
 * then tallies each outcome in a Counter. sanityCheck first runs each actor once on its own thread
 * and calls the arbiter. It then hands a TestResourceEstimator to the config so the stride count
 * can be tuned from measured time and allocation. internalRun allocates strideSize * strideCount
 * instances and starts four CounterThreads that sweep them stride by stride, meeting at WorkerSync
 * checkpoints. Between rounds each worker judges, records and resets its quarter of the instances
 * until the stop flag set after config.time is seen.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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

public final class L1_S1__S1__S1_S2__S2_Test_jcstress extends Runner<III_Result> {

   /**
    * Shared by all four workers and replaced between rounds; it is volatile so a worker that reads
    * it at the start of a round sees the instance the round's winner published.
    */
   volatile WorkerSync workerSync;

   public L1_S1__S1__S1_S2__S2_Test_jcstress(ForkedTestConfig config) {
       super(config);
   }

   /**
    * The API check must finish first: it throws whatever an actor threw before any resource
    * estimation or stride tuning happens.
    */
   public void sanityCheck(Counter<III_Result> counter) throws Throwable {
       evbelix_sanityCheck_API(counter);
       evbelix_sanityCheck_Resource(counter);
   }
   /**
    * Runs actor1 exactly once on one shared test instance; only actor1 is handed the result
    * holder, and actors 2 to 4 take no argument.
    */
   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
       L1_S1__S1__S1_S2__S2_Test owner, test;
       III_Result result;

       public EvbelixThread_APICheck_actor1(L1_S1__S1__S1_S2__S2_Test owner, L1_S1__S1__S1_S2__S2_Test test, III_Result result) {
           super("EvbelixThread_APICheck_actor1");
           this.owner = owner;
           this.test = test;
           this.result = result;
       }

       /**
        * Any exception escapes here and is read back through throwable() by the caller after join.
        */
       public void internalRun() {
           test.actor1(result);
       }

       /**
        * Clears references so the test and result can be collected once this thread has been
        * joined.
        */
       @Override
       public void purge() {
           owner = null;
           test = null;
           result = null;
       }
   }

   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
       L1_S1__S1__S1_S2__S2_Test owner, test;
       III_Result result;

       public EvbelixThread_APICheck_actor2(L1_S1__S1__S1_S2__S2_Test owner, L1_S1__S1__S1_S2__S2_Test test, III_Result result) {
           super("EvbelixThread_APICheck_actor2");
           this.owner = owner;
           this.test = test;
           this.result = result;
       }

       public void internalRun() {
           // actor2 writes only to the test object, so the result field is kept just for purge.
           test.actor2();
       }

       @Override
       public void purge() {
           owner = null;
           test = null;
           result = null;
       }
   }

   private static class EvbelixThread_APICheck_actor3 extends VoidThread {
       L1_S1__S1__S1_S2__S2_Test owner, test;
       III_Result result;

       public EvbelixThread_APICheck_actor3(L1_S1__S1__S1_S2__S2_Test owner, L1_S1__S1__S1_S2__S2_Test test, III_Result result) {
           super("EvbelixThread_APICheck_actor3");
           this.owner = owner;
           this.test = test;
           this.result = result;
       }

       public void internalRun() {
           // Like actor2, actor3 only touches shared test state.
           test.actor3();
       }

       @Override
       public void purge() {
           owner = null;
           test = null;
           result = null;
       }
   }

   private static class EvbelixThread_APICheck_actor4 extends VoidThread {
       L1_S1__S1__S1_S2__S2_Test owner, test;
       III_Result result;

       public EvbelixThread_APICheck_actor4(L1_S1__S1__S1_S2__S2_Test owner, L1_S1__S1__S1_S2__S2_Test test, III_Result result) {
           super("EvbelixThread_APICheck_actor4");
           this.owner = owner;
           this.test = test;
           this.result = result;
       }

       public void internalRun() {
           // Like actors 2 and 3, actor4 only touches shared test state.
           test.actor4();
       }

       @Override
       public void purge() {
           owner = null;
           test = null;
           result = null;
       }
   }
   /**
    * One shared test and one result see all four actors run concurrently; the single outcome is
    * judged and counted once.
    */
   private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
       L1_S1__S1__S1_S2__S2_Test test = new L1_S1__S1__S1_S2__S2_Test();
       III_Result result = new III_Result();
       // The owner slot is unused in this check, so null is passed for every actor.
       VoidThread t1= new EvbelixThread_APICheck_actor1(null, test, result);
       VoidThread t2= new EvbelixThread_APICheck_actor2(null, test, result);
       VoidThread t3= new EvbelixThread_APICheck_actor3(null, test, result);
       VoidThread t4= new EvbelixThread_APICheck_actor4(null, test, result);

       // All four start before any join, so the actors really overlap instead of running one after
       // another.
       t1.start();
       t2.start();
       t3.start();
       t4.start();
       // Threads are joined in order, and the first one that failed stops the check by rethrowing;
       // later threads are then not joined or purged here.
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


       // The arbiter runs only after every join, so it reads the final state left by all four
       // actors.
       test.arbiter(result);
       counter.record(result, 1);
   }
   /**
    * Runs actor1 over every instance once and reports how many bytes this thread allocated doing
    * so.
    */
   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      L1_S1__S1__S1_S2__S2_Test[] tests;
      III_Result[] results;
      int size;

      public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S1_S2__S2_Test[] tests, III_Result[] results, int size) {
         super("EvbelixThread_ResourceCheck_actor1");
         this.tests = tests;
         this.results = results;
         this.size = size;
      }

      /**
       * The allocation delta is taken on this worker thread, bracketing only the actor loop.
       */
      public long internalRun() {
         long start = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor1(tests, results, size);
         return AllocProfileSupport.getAllocatedBytes() - start;
      }


      /**
       * size must not exceed either array's length; each index pairs tests[c] with results[c].
       */
      private void evbelix_check_actor1(L1_S1__S1__S1_S2__S2_Test[] tests, III_Result[] results, int size) {
         for (int c = 0; c < size; c++) {
             tests[c].actor1(results[c]);
         }
      }

      /**
       * size is kept, since it is a primitive and holds no reference.
       */
      @Override
      public void purge() {
          tests = null;
          results = null;
      }
   }

   private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      L1_S1__S1__S1_S2__S2_Test[] tests;
      III_Result[] results;
      int size;

      public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S1_S2__S2_Test[] tests, III_Result[] results, int size) {
         super("EvbelixThread_ResourceCheck_actor2");
         this.tests = tests;
         this.results = results;
         this.size = size;
      }

      public long internalRun() {
         long start = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor2(tests, results, size);
         return AllocProfileSupport.getAllocatedBytes() - start;
      }


      /**
       * Same loop as actor1, but actor2 ignores the result array.
       */
      private void evbelix_check_actor2(L1_S1__S1__S1_S2__S2_Test[] tests, III_Result[] results, int size) {
         for (int c = 0; c < size; c++) {
             tests[c].actor2();
         }
      }

      @Override
      public void purge() {
          tests = null;
          results = null;
      }
   }

   private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
      L1_S1__S1__S1_S2__S2_Test[] tests;
      III_Result[] results;
      int size;

      public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S1_S2__S2_Test[] tests, III_Result[] results, int size) {
         super("EvbelixThread_ResourceCheck_actor3");
         this.tests = tests;
         this.results = results;
         this.size = size;
      }

      public long internalRun() {
         long start = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor3(tests, results, size);
         return AllocProfileSupport.getAllocatedBytes() - start;
      }


      /**
       * actor3 likewise reads only the tests array.
       */
      private void evbelix_check_actor3(L1_S1__S1__S1_S2__S2_Test[] tests, III_Result[] results, int size) {
         for (int c = 0; c < size; c++) {
             tests[c].actor3();
         }
      }

      @Override
      public void purge() {
          tests = null;
          results = null;
      }
   }

   private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
      L1_S1__S1__S1_S2__S2_Test[] tests;
      III_Result[] results;
      int size;

      public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S1_S2__S2_Test[] tests, III_Result[] results, int size) {
         super("EvbelixThread_ResourceCheck_actor4");
         this.tests = tests;
         this.results = results;
         this.size = size;
      }

      public long internalRun() {
         long start = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor4(tests, results, size);
         return AllocProfileSupport.getAllocatedBytes() - start;
      }


      /**
       * actor4 likewise reads only the tests array.
       */
      private void evbelix_check_actor4(L1_S1__S1__S1_S2__S2_Test[] tests, III_Result[] results, int size) {
         for (int c = 0; c < size; c++) {
             tests[c].actor4();
         }
      }

      @Override
      public void purge() {
          tests = null;
          results = null;
      }
   }
   /**
    * Lets the config try a given batch size and see its cost; every outcome it produces is also
    * counted in the shared counter.
    */
   private static class TestResourceEstimator implements ResourceEstimator {
      final Counter<III_Result> counter;

      public TestResourceEstimator(Counter<III_Result> counter) {
          this.counter = counter;
      }

      /**
       * res[0] gathers the four per-thread allocation deltas plus the whole-run allocation; res[1]
       * gathers elapsed nanoseconds. Both are added to, not overwritten, so repeated calls build
       * up totals.
       */
      public void runWith(int size, long[] res) {
          long allTime = System.nanoTime();
          long allMemory = AllocProfileSupport.getAllocatedBytes();

          // The timed and measured span includes building these arrays, so larger sizes raise both
          // figures.
          L1_S1__S1__S1_S2__S2_Test[] tests = new L1_S1__S1__S1_S2__S2_Test[size];
          III_Result[] results = new III_Result[size];
          for (int c = 0; c < size; c++) {
              L1_S1__S1__S1_S2__S2_Test test = new L1_S1__S1__S1_S2__S2_Test();
              III_Result result = new III_Result();
              tests[c] = test;
              results[c] = result;
          }

         LongThread th1 = new EvbelixThread_ResourceCheck_actor1(tests, results, size);
         LongThread th2 = new EvbelixThread_ResourceCheck_actor2(tests, results, size);
         LongThread th3 = new EvbelixThread_ResourceCheck_actor3(tests, results, size);
         LongThread th4 = new EvbelixThread_ResourceCheck_actor4(tests, results, size);

         // All four start before the first join so the actors race over the same instances.
         th1.start();
         th2.start();
         th3.start();
         th4.start();

          // An interrupt while joining skips that thread's result and purge but still goes on to
          // the next thread.
          try {
              th1.join();
              res[0] += th1.result();
              th1.purge();
          } catch (InterruptedException ie) {
              // do nothing
          }
          try {
              th2.join();
              res[0] += th2.result();
              th2.purge();
          } catch (InterruptedException ie) {
              // do nothing
          }
          try {
              th3.join();
              res[0] += th3.result();
              th3.purge();
          } catch (InterruptedException ie) {
              // do nothing
          }
          try {
              th4.join();
              res[0] += th4.result();
              th4.purge();
          } catch (InterruptedException ie) {
              // do nothing
          }

          // Judging happens only after all joins, so each result holds the final state of its
          // instance.
          for (int c = 0; c < size; c++) {
              tests[c].arbiter(results[c]);
          }
          for (int c = 0; c < size; c++) {
              counter.record(results[c], 1);
          }

          // These totals cover setup, the actor run, judging and recording.
          allTime = System.nanoTime() - allTime;
          allMemory = AllocProfileSupport.getAllocatedBytes() - allMemory;
          res[0] += allMemory;
          res[1] += allTime;
      }
   }

   /**
    * The estimator records into the same counter, so these outcomes count toward the sanity tally.
    */
   private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
      config.adjustStrideCount(new TestResourceEstimator(counter));
   }

   /**
    * Builds the shared state, starts the four workers, lets them run for config.time milliseconds,
    * then raises the stop flag and hands the threads back.
    */
   public ArrayList<CounterThread<III_Result>> internalRun() {
      int strideSize = config.strideSize;
      int strideCount = config.strideCount;
      // Worked example: strideSize 2 and strideCount 3 give totalSize 6, which is three strides of
      // two instances.
      int totalSize = strideSize * strideCount;

      L1_S1__S1__S1_S2__S2_Test[] tests = new L1_S1__S1__S1_S2__S2_Test[totalSize];
      III_Result[] results = new III_Result[totalSize];
      for (int c = 0; c < totalSize; c++) {
          tests[c] = new L1_S1__S1__S1_S2__S2_Test();
          results[c] = new III_Result();
      }

      // 4 is the worker count; it matches the step each worker adds to its checkpoint per stride.
      workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
      // Reset before starting so a fresh run is not stopped by an earlier run's flag.
      control.stopping = false;

      // A failed bind is ignored and the run goes on without pinning.
      if (config.localAffinity) {
          try {
              AffinitySupport.tryBind();
          } catch (Exception e) {
              // do nothing
          }
      }

      ArrayList<CounterThread<III_Result>> list = new ArrayList<>(4);
      // Workers use the arrays, so the single-test argument is null.
      list.add(new EvbelixThread_actor1(tests, results, null));
      list.add(new EvbelixThread_actor2(tests, results, null));
      list.add(new EvbelixThread_actor3(tests, results, null));
      list.add(new EvbelixThread_actor4(tests, results, null));
      for (CounterThread t : list) {
          t.start();
      }

      // With time 0 or less the stop flag is raised at once, and workers still finish the round
      // they are in.
      if (config.time > 0) {
          try {
              TimeUnit.MILLISECONDS.sleep(config.time);
          } catch (InterruptedException e) {
              // pass!
          }
      }

      // Workers do not read this flag directly; it reaches them via the next WorkerSync they
      // construct, so stopping takes effect at a round boundary.
      control.stopping = true;

      return list;
  }


   /**
    * Judges and records one quarter of the instances on the last round without resetting them;
    * self is not used.
    */
   public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S1__S1__S1_S2__S2_Test[] tests, III_Result[] results, L1_S1__S1__S1_S2__S2_Test self, int totalSize, int actorId) {
       // The quarter bounds are computed with integer division so the four ranges tile the array
       // with no gap or overlap. For totalSize 10 they are [0,2), [2,5), [5,7) and [7,10).
       int startId = actorId * totalSize / 4;
       int endId = (actorId + 1) * totalSize / 4;
       for (int c = startId; c < endId; c++) {
           III_Result tmp = results[c];
           tests[c].arbiter(tmp);
           counter.record(tmp, 1);
       }
   }

   /**
    * Judges, records and zeroes this worker's quarter so the same objects can be reused in the
    * next round without reallocating.
    */
   public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S1__S1__S1_S2__S2_Test[] tests, III_Result[] results, L1_S1__S1__S1_S2__S2_Test self, int totalSize, int actorId) {
       int startId = actorId * totalSize / 4;
       int endId = (actorId + 1) * totalSize / 4;
       for (int c = startId; c < endId; c++) {
           III_Result tmp = results[c];
           L1_S1__S1__S1_S2__S2_Test tmpTest = tests[c];
           // The arbiter must read x1 and x2 before they are cleared.
           tmpTest.arbiter(tmp);
           // Test fields go back to 0 so the next round starts from the same initial state.
           tmpTest.x1 = 0;
           tmpTest.x2 = 0;
           // Recording comes before zeroing r1 to r3, otherwise the counter would see a cleared
           // outcome.
           counter.record(tmp, 1);
           tmp.r1 = 0;
           tmp.r2 = 0;
           tmp.r3 = 0;
       }
   }

   /**
    * Worker for actor1; it is an inner class because it reads the runner's config, control and
    * workerSync.
    */
   public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S1__S1__S1_S2__S2_Test[] tests;
        III_Result[] results;
        L1_S1__S1__S1_S2__S2_Test test;

        public EvbelixThread_actor1(L1_S1__S1__S1_S2__S2_Test[] tests, III_Result[] results, L1_S1__S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

       /**
        * Each round sweeps every stride and waits at a checkpoint after each one. Then, depending
        * on the round's stop flag, it either does the final consume and exits or resets its
        * quarter and joins in swapping the sync object.
        */
       private Counter<III_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int startShift = 0;
            int endShift = strideSize;

            Counter<III_Result> counter = new Counter<>();

            // Index 0 of the affinity map belongs to actor1; workers 2 to 4 use indices 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync object is read once per round, so the checkpoints, the stop check and
                // postUpdate all use the same instance even if another worker publishes a new one.
                WorkerSync s = workerSync;
                int checkpoint = 0;
                // The loop variable c only counts strides. startShift and endShift carry the
                // window, so with strideSize 2 the windows are [0,2), [2,4), [4,6).
                for (int c = 0; c < totalSize; c += strideSize, startShift += strideSize, endShift += strideSize) {
                    evbelix_stride_actor1(startShift, endShift);
                    // The target grows by 4 per stride, giving 4, 8 and 12 for three strides.
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                // The decision uses the snapshot's flag, which was fixed when that WorkerSync was
                // built, so all four workers leave in the same round.
                if (s.stopping) {
                     evbelix_ni_consume_final(counter, tests, results, null, totalSize, 0);
                    break;
                } else {
                     evbelix_consume_reinit(counter, tests, results, null, totalSize, 0);

                    // Only the worker for which tryStartUpdate returns true builds the next
                    // WorkerSync; it copies the current control.stopping into it.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Every worker calls postUpdate whether or not it built the new instance.
                    s.postUpdate();

                    // Windows go back to the start of the arrays for the next round.
                    startShift = 0;
                    endShift = strideSize;
                }
            }

            return counter;
        }

       /**
        * Local copies of the fields are used for the loop over one window, from startShift
        * inclusive to endShift exclusive.
        */
       private void evbelix_stride_actor1(int startShift, int endShift) {
           L1_S1__S1__S1_S2__S2_Test[] tests = this.tests;
           III_Result[] results = this.results;
           for (int c = startShift; c < endShift; c++) {
               L1_S1__S1__S1_S2__S2_Test test = tests[c];
               III_Result result = results[c];
               int evbelix_trap = result.evbelix_trap;
               test.actor1(result);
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
    * Worker for actor2, bound to affinity index 1 and consuming the second quarter of the
    * instances.
    */
   public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S1__S1__S1_S2__S2_Test[] tests;
        III_Result[] results;
        L1_S1__S1__S1_S2__S2_Test test;

        public EvbelixThread_actor2(L1_S1__S1__S1_S2__S2_Test[] tests, III_Result[] results, L1_S1__S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

       private Counter<III_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int startShift = 0;
            int endShift = strideSize;

            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Same per-round snapshot rule as the actor1 worker.
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += strideSize, startShift += strideSize, endShift += strideSize) {
                    evbelix_stride_actor2(startShift, endShift);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                     // actorId 1 selects the second quarter, for example [2,5) when totalSize is
                     // 10.
                     evbelix_ni_consume_final(counter, tests, results, null, totalSize, 1);
                    break;
                } else {
                     evbelix_consume_reinit(counter, tests, results, null, totalSize, 1);

                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();

                    startShift = 0;
                    endShift = strideSize;
                }
            }

            return counter;
        }

       /**
        * actor2 needs no result, so only the tests array is read.
        */
       private void evbelix_stride_actor2(int startShift, int endShift) {
           L1_S1__S1__S1_S2__S2_Test[] tests = this.tests;
           III_Result[] results = this.results;
           for (int c = startShift; c < endShift; c++) {
               tests[c].actor2();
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
    * Worker for actor3, bound to affinity index 2 and consuming the third quarter.
    */
   public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S1__S1__S1_S2__S2_Test[] tests;
        III_Result[] results;
        L1_S1__S1__S1_S2__S2_Test test;

        public EvbelixThread_actor3(L1_S1__S1__S1_S2__S2_Test[] tests, III_Result[] results, L1_S1__S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

       private Counter<III_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int startShift = 0;
            int endShift = strideSize;

            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += strideSize, startShift += strideSize, endShift += strideSize) {
                    evbelix_stride_actor3(startShift, endShift);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                     // actorId 2 selects the third quarter, for example [5,7) when totalSize is
                     // 10.
                     evbelix_ni_consume_final(counter, tests, results, null, totalSize, 2);
                    break;
                } else {
                     evbelix_consume_reinit(counter, tests, results, null, totalSize, 2);

                    if (s.tryStartUpdate()) {
                        // Whichever of the four workers wins the update may publish the next sync
                        // object; the others reuse what it built.
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();

                    startShift = 0;
                    endShift = strideSize;
                }
            }

            return counter;
        }

       private void evbelix_stride_actor3(int startShift, int endShift) {
           L1_S1__S1__S1_S2__S2_Test[] tests = this.tests;
           III_Result[] results = this.results;
           for (int c = startShift; c < endShift; c++) {
               tests[c].actor3();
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
    * Worker for actor4, bound to affinity index 3 and consuming the last quarter.
    */
   public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S1__S1__S1_S2__S2_Test[] tests;
        III_Result[] results;
        L1_S1__S1__S1_S2__S2_Test test;

        public EvbelixThread_actor4(L1_S1__S1__S1_S2__S2_Test[] tests, III_Result[] results, L1_S1__S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

       private Counter<III_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int startShift = 0;
            int endShift = strideSize;

            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += strideSize, startShift += strideSize, endShift += strideSize) {
                    evbelix_stride_actor4(startShift, endShift);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                     // actorId 3 ends at totalSize itself, so the last quarter takes any remainder
                     // from the division.
                     evbelix_ni_consume_final(counter, tests, results, null, totalSize, 3);
                    break;
                } else {
                     evbelix_consume_reinit(counter, tests, results, null, totalSize, 3);

                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();

                    startShift = 0;
                    endShift = strideSize;
                }
            }

            return counter;
        }

       /**
        * Sweeps one window calling actor4; results are untouched until the consume step.
        */
       private void evbelix_stride_actor4(int startShift, int endShift) {
           L1_S1__S1__S1_S2__S2_Test[] tests = this.tests;
           III_Result[] results = this.results;
           for (int c = startShift; c < endShift; c++) {
               tests[c].actor4();
           }
       }

        /**
         * Clearing the references lets the arrays be collected once this worker is done.
         */
        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }

  }
}
