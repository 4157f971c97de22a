/*
 * Runs a four-actor concurrency test on S1__S1__S1_L1__S1_L1_Test instances and tallies the
 * LLL_Result outcomes in Counters. sanityCheck first runs each actor once on a single shared
 * instance, then hands a TestResourceEstimator to config.adjustStrideCount so batches can be sized
 * by time and allocation. internalRun allocates strideSize*strideCount instance/result pairs,
 * starts four CounterThreads, sleeps for config.time and then sets control.stopping. Each worker
 * runs its actor over the whole array stride by stride, meeting the other three at WorkerSync
 * checkpoints, and then arbitrates and records only its own quarter of the array. Workers share
 * the volatile workerSync, which is replaced between rounds by whichever worker wins
 * tryStartUpdate.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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
 * Runner specialised for LLL_Result; every thread count, checkpoint step and slice divisor below
 * is the fixed number 4, one per actor.
 */
public final class S1__S1__S1_L1__S1_L1_Test_jcstress extends Runner<LLL_Result> {
   /**
    * Shared by all four workers and swapped between rounds; volatile so a worker that reads it at
    * the top of a round sees the instance installed by the winner of tryStartUpdate.
    */
   volatile WorkerSync workerSync;

   public S1__S1__S1_L1__S1_L1_Test_jcstress(ForkedTestConfig config) {
      super(config);
   }

   /**
    * The API check runs before the resource check, and any Throwable from an actor thread
    * propagates out of here.
    */
   public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
      this.evbelix_sanityCheck_API(counter);
      this.evbelix_sanityCheck_Resource(counter);
   }

   /**
    * Runs actor1 exactly once on the shared test instance; owner is always passed as null by
    * evbelix_sanityCheck_API.
    */
   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      S1__S1__S1_L1__S1_L1_Test owner;
      S1__S1__S1_L1__S1_L1_Test test;
      LLL_Result result;

      public EvbelixThread_APICheck_actor1(S1__S1__S1_L1__S1_L1_Test owner, S1__S1__S1_L1__S1_L1_Test test, LLL_Result result) {
         super("EvbelixThread_APICheck_actor1");
         this.owner = owner;
         this.test = test;
         this.result = result;
      }

      public void internalRun() {
         this.test.actor1();
      }

      /**
       * Drops references so a joined thread object no longer keeps the test instance and result
       * reachable.
       */
      public void purge() {
         this.owner = null;
         this.test = null;
         this.result = null;
      }
   }

   /**
    * Same shape as the actor1 checker, but calls actor2, which also takes no result argument.
    */
   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      S1__S1__S1_L1__S1_L1_Test owner;
      S1__S1__S1_L1__S1_L1_Test test;
      LLL_Result result;

      public EvbelixThread_APICheck_actor2(S1__S1__S1_L1__S1_L1_Test owner, S1__S1__S1_L1__S1_L1_Test test, LLL_Result result) {
         super("EvbelixThread_APICheck_actor2");
         this.owner = owner;
         this.test = test;
         this.result = result;
      }

      public void internalRun() {
         this.test.actor2();
      }

      public void purge() {
         this.owner = null;
         this.test = null;
         this.result = null;
      }
   }

   /**
    * Calls actor3 with the shared result, so this actor writes into the LLL_Result that arbiter
    * later completes.
    */
   private static class EvbelixThread_APICheck_actor3 extends VoidThread {
      S1__S1__S1_L1__S1_L1_Test owner;
      S1__S1__S1_L1__S1_L1_Test test;
      LLL_Result result;

      public EvbelixThread_APICheck_actor3(S1__S1__S1_L1__S1_L1_Test owner, S1__S1__S1_L1__S1_L1_Test test, LLL_Result result) {
         super("EvbelixThread_APICheck_actor3");
         this.owner = owner;
         this.test = test;
         this.result = result;
      }

      public void internalRun() {
         this.test.actor3(this.result);
      }

      public void purge() {
         this.owner = null;
         this.test = null;
         this.result = null;
      }
   }

   /**
    * Calls actor4 with the shared result, the same way actor3 does.
    */
   private static class EvbelixThread_APICheck_actor4 extends VoidThread {
      S1__S1__S1_L1__S1_L1_Test owner;
      S1__S1__S1_L1__S1_L1_Test test;
      LLL_Result result;

      public EvbelixThread_APICheck_actor4(S1__S1__S1_L1__S1_L1_Test owner, S1__S1__S1_L1__S1_L1_Test test, LLL_Result result) {
         super("EvbelixThread_APICheck_actor4");
         this.owner = owner;
         this.test = test;
         this.result = result;
      }

      public void internalRun() {
         this.test.actor4(this.result);
      }

      public void purge() {
         this.owner = null;
         this.test = null;
         this.result = null;
      }
   }

   /**
    * All four threads are started before any join, so the actors may overlap on the one instance.
    * Joins run in order 1 to 4; the first non-null throwable is rethrown at once, leaving later
    * threads unjoined and unpurged.
    */
   private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
      S1__S1__S1_L1__S1_L1_Test iterationTest = new S1__S1__S1_L1__S1_L1_Test();
      LLL_Result result = new LLL_Result();
      VoidThread t1 = new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_APICheck_actor1((S1__S1__S1_L1__S1_L1_Test)null, iterationTest, result);
      VoidThread t2 = new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_APICheck_actor2((S1__S1__S1_L1__S1_L1_Test)null, iterationTest, result);
      VoidThread t3 = new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_APICheck_actor3((S1__S1__S1_L1__S1_L1_Test)null, iterationTest, result);
      VoidThread t4 = new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_APICheck_actor4((S1__S1__S1_L1__S1_L1_Test)null, iterationTest, result);
      t1.start();
      t2.start();
      t3.start();
      t4.start();
      t1.join();
      if(t1.throwable() != null) {
         throw t1.throwable();
      } else {
         t1.purge();
         t2.join();
         if(t2.throwable() != null) {
            throw t2.throwable();
         } else {
            t2.purge();
            t3.join();
            if(t3.throwable() != null) {
               throw t3.throwable();
            } else {
               t3.purge();
               t4.join();
               if(t4.throwable() != null) {
                  throw t4.throwable();
               } else {
                  t4.purge();
                  // arbiter runs only after all four joins, so by the join happens-before rule it
                  // sees every actor's writes; the outcome then counts once.
                  iterationTest.arbiter(result);
                  counter.record(result, 1L);
               }
            }
         }
      }
   }

   /**
    * Runs actor1 over a batch and returns the bytes allocated while doing so, measured around the
    * loop only.
    */
   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      S1__S1__S1_L1__S1_L1_Test[] tests;
      LLL_Result[] results;
      int len;

      public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L1__S1_L1_Test[] tests, LLL_Result[] results, int len) {
         super("EvbelixThread_ResourceCheck_actor1");
         this.tests = tests;
         this.results = results;
         this.len = len;
      }

      public long internalRun() {
         long startBytes = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor1(this.tests, this.results, this.len);
         // Example: 1000 bytes reported before and 1480 after gives a result of 480.
         return AllocProfileSupport.getAllocatedBytes() - startBytes;
      }

      /**
       * results is never read for actors 1 and 2, which take no result argument.
       */
      private void evbelix_check_actor1(S1__S1__S1_L1__S1_L1_Test[] tests, LLL_Result[] results, int len) {
         for(int c = 0; c < len; ++c) {
            tests[c].actor1();
         }

      }

      /**
       * len is left as is because it holds no reference.
       */
      public void purge() {
         this.tests = null;
         this.results = null;
      }
   }

   /**
    * Same as the actor1 resource thread, but calls actor2.
    */
   private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      S1__S1__S1_L1__S1_L1_Test[] tests;
      LLL_Result[] results;
      int len;

      public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L1__S1_L1_Test[] tests, LLL_Result[] results, int len) {
         super("EvbelixThread_ResourceCheck_actor2");
         this.tests = tests;
         this.results = results;
         this.len = len;
      }

      public long internalRun() {
         long startBytes = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor2(this.tests, this.results, this.len);
         return AllocProfileSupport.getAllocatedBytes() - startBytes;
      }

      private void evbelix_check_actor2(S1__S1__S1_L1__S1_L1_Test[] tests, LLL_Result[] results, int len) {
         for(int c = 0; c < len; ++c) {
            tests[c].actor2();
         }

      }

      public void purge() {
         this.tests = null;
         this.results = null;
      }
   }

   /**
    * Same as the actor1 resource thread, but passes results[c] to actor3 for each index.
    */
   private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
      S1__S1__S1_L1__S1_L1_Test[] tests;
      LLL_Result[] results;
      int len;

      public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L1__S1_L1_Test[] tests, LLL_Result[] results, int len) {
         super("EvbelixThread_ResourceCheck_actor3");
         this.tests = tests;
         this.results = results;
         this.len = len;
      }

      public long internalRun() {
         long startBytes = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor3(this.tests, this.results, this.len);
         return AllocProfileSupport.getAllocatedBytes() - startBytes;
      }

      private void evbelix_check_actor3(S1__S1__S1_L1__S1_L1_Test[] tests, LLL_Result[] results, int len) {
         for(int c = 0; c < len; ++c) {
            tests[c].actor3(results[c]);
         }

      }

      public void purge() {
         this.tests = null;
         this.results = null;
      }
   }

   /**
    * Same as the actor3 resource thread, but calls actor4.
    */
   private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
      S1__S1__S1_L1__S1_L1_Test[] tests;
      LLL_Result[] results;
      int len;

      public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L1__S1_L1_Test[] tests, LLL_Result[] results, int len) {
         super("EvbelixThread_ResourceCheck_actor4");
         this.tests = tests;
         this.results = results;
         this.len = len;
      }

      public long internalRun() {
         long startBytes = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor4(this.tests, this.results, this.len);
         return AllocProfileSupport.getAllocatedBytes() - startBytes;
      }

      private void evbelix_check_actor4(S1__S1__S1_L1__S1_L1_Test[] tests, LLL_Result[] results, int len) {
         for(int c = 0; c < len; ++c) {
            tests[c].actor4(results[c]);
         }

      }

      public void purge() {
         this.tests = null;
         this.results = null;
      }
   }

   /**
    * Lets config.adjustStrideCount measure one batch of a given size; runWith adds bytes into
    * elements[0] and nanoseconds into elements[1].
    */
   private static class TestResourceEstimator implements ResourceEstimator {
      final Counter<LLL_Result> counter;

      public TestResourceEstimator(Counter<LLL_Result> counter) {
         this.counter = counter;
      }

      /**
       * elements needs at least two slots, and values are added rather than stored, so the
       * caller's totals accumulate over calls. Example: thread results 200, 300, 0 and 100 plus a
       * whole-method byte delta of 5000 add 5600 to elements[0].
       */
      public void runWith(int size, long[] elements) {
         long startTime = System.nanoTime();
         long startBytes = AllocProfileSupport.getAllocatedBytes();
         S1__S1__S1_L1__S1_L1_Test[] tests = new S1__S1__S1_L1__S1_L1_Test[size];
         LLL_Result[] results = new LLL_Result[size];

         int c;
         // Every pair is built before any thread starts, so construction is not inside the
         // per-thread byte counts.
         for(c = 0; c < size; ++c) {
            S1__S1__S1_L1__S1_L1_Test test = new S1__S1__S1_L1__S1_L1_Test();
            LLL_Result result = new LLL_Result();
            results[c] = result;
            tests[c] = test;
         }

         LongThread t1 = new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_ResourceCheck_actor1(tests, results, size);
         LongThread t2 = new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_ResourceCheck_actor2(tests, results, size);
         LongThread t3 = new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_ResourceCheck_actor3(tests, results, size);
         LongThread t4 = new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_ResourceCheck_actor4(tests, results, size);
         t1.start();
         t2.start();
         t3.start();
         t4.start();

         // Each join has its own try: an interrupt skips that thread's byte count and purge, and
         // the method goes on to the next thread.
         try {
            t1.join();
            elements[0] += t1.result();
            t1.purge();
         } catch (InterruptedException e) {
            ;
         }

         try {
            t2.join();
            elements[0] += t2.result();
            t2.purge();
         } catch (InterruptedException e) {
            ;
         }

         try {
            t3.join();
            elements[0] += t3.result();
            t3.purge();
         } catch (InterruptedException e) {
            ;
         }

         try {
            t4.join();
            elements[0] += t4.result();
            t4.purge();
         } catch (InterruptedException e) {
            ;
         }

         // Arbitration waits until all four joins are done, and then each of the size results is
         // recorded with weight 1.
         for(c = 0; c < size; ++c) {
            tests[c].arbiter(results[c]);
         }

         for(c = 0; c < size; ++c) {
            this.counter.record(results[c], 1L);
         }

         // Stop readings come after recording, so elements[1] covers allocation, the threads,
         // arbitration and recording.
         long stopTime = System.nanoTime();
         long stopBytes = AllocProfileSupport.getAllocatedBytes();
         elements[0] += stopBytes - startBytes;
         elements[1] += stopTime - startTime;
      }
   }

   /**
    * The estimator shares the counter given to sanityCheck, so any outcome runWith records lands
    * in that counter.
    */
   private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
      this.config.adjustStrideCount(new S1__S1__S1_L1__S1_L1_Test_jcstress.TestResourceEstimator(counter));
   }

   public ArrayList<CounterThread<LLL_Result>> internalRun() {
      // Example: strideSize 100 and strideCount 8 give len 800; each worker passes 8 checkpoints
      // per round and then consumes a 200-entry slice.
      int len = this.config.strideSize * this.config.strideCount;
      S1__S1__S1_L1__S1_L1_Test[] tests = new S1__S1__S1_L1__S1_L1_Test[len];
      LLL_Result[] results = new LLL_Result[len];

      for(int c = 0; c < len; ++c) {
         S1__S1__S1_L1__S1_L1_Test test = new S1__S1__S1_L1__S1_L1_Test();
         LLL_Result result = new LLL_Result();
         tests[c] = test;
         results[c] = result;
      }

      // Built for 4 parties with stopping false, and stored before any worker starts, so each
      // worker's first read of workerSync finds it.
      this.workerSync = new WorkerSync(false, 4, this.config.spinLoopStyle);
      this.control.stopping = false;
      // A failed bind is ignored and the run goes on without it.
      if(this.config.localAffinity) {
         try {
            AffinitySupport.tryBind();
         } catch (Exception e) {
            ;
         }
      }

      // Raw list returned as ArrayList<CounterThread<LLL_Result>> so the caller can join the
      // workers and collect their counters; insertion order actor1 to actor4 matches slice indexes
      // 0 to 3.
      ArrayList startThreads = new ArrayList(4);
      // The last argument fills the worker's test field, which stays null.
      startThreads.add(new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_actor1(tests, results, (S1__S1__S1_L1__S1_L1_Test)null));
      startThreads.add(new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_actor2(tests, results, (S1__S1__S1_L1__S1_L1_Test)null));
      startThreads.add(new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_actor3(tests, results, (S1__S1__S1_L1__S1_L1_Test)null));
      startThreads.add(new S1__S1__S1_L1__S1_L1_Test_jcstress.EvbelixThread_actor4(tests, results, (S1__S1__S1_L1__S1_L1_Test)null));
      Iterator iterator = startThreads.iterator();

      while(iterator.hasNext()) {
         CounterThread thr = (CounterThread)iterator.next();
         thr.start();
      }

      // With time 0 or less there is no sleep, and stopping is set right after the threads start.
      if(this.config.time > 0L) {
         try {
            TimeUnit.MILLISECONDS.sleep(this.config.time);
         } catch (InterruptedException e) {
            ;
         }
      }

      // Workers test sync.stopping, not this flag; it reaches them only as the argument given when
      // a worker builds the next WorkerSync, so a round already under way always finishes.
      this.control.stopping = true;
      return startThreads;
   }

   /**
    * Final pass: arbitrates and records slice idx without resetting anything, because the workers
    * return afterwards. Bounds chain from one idx to the next, so the four slices cover 0..len
    * with no overlap. Example with len 10: idx 0 covers 0..2, idx 1 covers 2..5, idx 2 covers 5..7
    * and idx 3 covers 7..10.
    */
   public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, S1__S1__S1_L1__S1_L1_Test[] tests, LLL_Result[] results, S1__S1__S1_L1__S1_L1_Test ignore, int len, int idx) {
      int start = idx * len / 4;
      int end = (idx + 1) * len / 4;

      for(int c = start; c < end; ++c) {
         LLL_Result result = results[c];
         tests[c].arbiter(result);
         counter.record(result, 1L);
      }

   }

   /**
    * Same slicing as evbelix_ni_consume_final, but every instance is put back to its starting
    * state for the next round.
    */
   public static void evbelix_consume_reinit(Counter<LLL_Result> counter, S1__S1__S1_L1__S1_L1_Test[] tests, LLL_Result[] results, S1__S1__S1_L1__S1_L1_Test ignore, int len, int idx) {
      int start = idx * len / 4;
      int end = (idx + 1) * len / 4;

      for(int c = start; c < end; ++c) {
         LLL_Result result = results[c];
         S1__S1__S1_L1__S1_L1_Test test = tests[c];
         // arbiter must run before x1 and r1..r3 are cleared, and the result is recorded while
         // r1..r3 still hold this round's values.
         test.arbiter(result);
         // Resets the instance field the actors act on, so the next round starts from null.
         test.x1 = null;
         counter.record(result, 1L);
         result.r1 = null;
         result.r2 = null;
         result.r3 = null;
      }

   }

   /**
    * Inner class, so it reads config, control and workerSync of the enclosing runner; it drives
    * actor1 and owns slice index 0.
    */
   public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
      S1__S1__S1_L1__S1_L1_Test[] tests;
      LLL_Result[] results;
      S1__S1__S1_L1__S1_L1_Test test;

      public EvbelixThread_actor1(S1__S1__S1_L1__S1_L1_Test[] tests, LLL_Result[] results, S1__S1__S1_L1__S1_L1_Test test) {
         super("EvbelixThread_actor1");
         this.tests = tests;
         this.results = results;
         this.test = test;
      }

      /**
       * Returns only when a round ends with sync.stopping set; the counter holds every outcome
       * from slice 0 over all rounds.
       */
      public Counter<LLL_Result> internalRun() {
         return this.evbelix_iteration_actor1();
      }

      /**
       * Each round runs actor1 on every stride and, after each stride, waits for the shared
       * checkpoint count to reach 4 more. Example: len 800 and stride 100 await 4, 8 and so on up
       * to 32, so no worker starts a stride until all four have finished the previous one.
       */
      private Counter<LLL_Result> evbelix_iteration_actor1() {
         int len = S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.strideSize * S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.strideCount;
         int stride = S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.strideSize;
         // Created per worker and never shared, so record calls on it need no cross-thread
         // coordination.
         Counter counter = new Counter();
         if(S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.localAffinity) {
            // Workers 1 to 4 bind to localAffinityMap entries 0 to 3.
            AffinitySupport.bind(S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.localAffinityMap[0]);
         }

         while(true) {
            // Read once per round, so all checkpoints and the stopping test of this round use the
            // same object, even after another worker installs a replacement.
            WorkerSync sync = S1__S1__S1_L1__S1_L1_Test_jcstress.this.workerSync;
            int checkpointNeeded = 0;

            int startStride;
            for(startStride = 0; startStride < len; startStride += stride) {
               int endStride = startStride + stride;
               this.evbelix_stride_actor1(startStride, endStride);
               checkpointNeeded += 4;
               sync.awaitCheckpoint(checkpointNeeded);
            }

            // Checked only after the last checkpoint, so a round is never cut short mid-array.
            if(sync.stopping) {
               S1__S1__S1_L1__S1_L1_Test_jcstress.evbelix_ni_consume_final(counter, this.tests, this.results, (S1__S1__S1_L1__S1_L1_Test)null, len, 0);
               return counter;
            }

            // Slices come only after the final checkpoint, which every worker reaches only once
            // all four have finished every stride, so no actor is still writing to these entries.
            S1__S1__S1_L1__S1_L1_Test_jcstress.evbelix_consume_reinit(counter, this.tests, this.results, (S1__S1__S1_L1__S1_L1_Test)null, len, 0);
            // Only the worker that wins tryStartUpdate installs the next WorkerSync, and it does
            // so before calling postUpdate on the old one.
            if(sync.tryStartUpdate()) {
               S1__S1__S1_L1__S1_L1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_L1__S1_L1_Test_jcstress.this.control.stopping, 4, S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      /**
       * endStride never passes len, because len is a whole number of strides.
       */
      private void evbelix_stride_actor1(int startStride, int endStride) {
         S1__S1__S1_L1__S1_L1_Test[] tests = this.tests;
         LLL_Result[] results = this.results;

         for(int c = startStride; c < endStride; ++c) {
            tests[c].actor1();
         }

      }

      /**
       * Nulls references so a finished thread no longer keeps the arrays reachable.
       */
      public void purge() {
         this.tests = null;
         this.results = null;
         this.test = null;
      }
   }

   /**
    * Same loop as EvbelixThread_actor1, but it calls actor2, binds to localAffinityMap[1] and
    * consumes slice 1.
    */
   public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
      S1__S1__S1_L1__S1_L1_Test[] tests;
      LLL_Result[] results;
      S1__S1__S1_L1__S1_L1_Test test;

      public EvbelixThread_actor2(S1__S1__S1_L1__S1_L1_Test[] tests, LLL_Result[] results, S1__S1__S1_L1__S1_L1_Test test) {
         super("EvbelixThread_actor2");
         this.tests = tests;
         this.results = results;
         this.test = test;
      }

      public Counter<LLL_Result> internalRun() {
         return this.evbelix_iteration_actor2();
      }

      /**
       * Identical control flow to evbelix_iteration_actor1; the checkpoint step is also 4, so all
       * workers agree on every target.
       */
      private Counter<LLL_Result> evbelix_iteration_actor2() {
         int len = S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.strideSize * S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.strideCount;
         int stride = S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.strideSize;
         Counter counter = new Counter();
         if(S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.localAffinityMap[1]);
         }

         while(true) {
            WorkerSync sync = S1__S1__S1_L1__S1_L1_Test_jcstress.this.workerSync;
            int checkpointNeeded = 0;

            int startStride;
            for(startStride = 0; startStride < len; startStride += stride) {
               int endStride = startStride + stride;
               this.evbelix_stride_actor2(startStride, endStride);
               checkpointNeeded += 4;
               sync.awaitCheckpoint(checkpointNeeded);
            }

            if(sync.stopping) {
               S1__S1__S1_L1__S1_L1_Test_jcstress.evbelix_ni_consume_final(counter, this.tests, this.results, (S1__S1__S1_L1__S1_L1_Test)null, len, 1);
               return counter;
            }

            // Slice 1 is reset here, so each entry is cleared by exactly one worker per round.
            S1__S1__S1_L1__S1_L1_Test_jcstress.evbelix_consume_reinit(counter, this.tests, this.results, (S1__S1__S1_L1__S1_L1_Test)null, len, 1);
            if(sync.tryStartUpdate()) {
               S1__S1__S1_L1__S1_L1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_L1__S1_L1_Test_jcstress.this.control.stopping, 4, S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      private void evbelix_stride_actor2(int startStride, int endStride) {
         S1__S1__S1_L1__S1_L1_Test[] tests = this.tests;
         LLL_Result[] results = this.results;

         for(int c = startStride; c < endStride; ++c) {
            tests[c].actor2();
         }

      }

      public void purge() {
         this.tests = null;
         this.results = null;
         this.test = null;
      }
   }

   /**
    * Same loop as EvbelixThread_actor1, but it calls actor3 with results[c], binds to
    * localAffinityMap[2] and consumes slice 2.
    */
   public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
      S1__S1__S1_L1__S1_L1_Test[] tests;
      LLL_Result[] results;
      S1__S1__S1_L1__S1_L1_Test test;

      public EvbelixThread_actor3(S1__S1__S1_L1__S1_L1_Test[] tests, LLL_Result[] results, S1__S1__S1_L1__S1_L1_Test test) {
         super("EvbelixThread_actor3");
         this.tests = tests;
         this.results = results;
         this.test = test;
      }

      public Counter<LLL_Result> internalRun() {
         return this.evbelix_iteration_actor3();
      }

      private Counter<LLL_Result> evbelix_iteration_actor3() {
         int len = S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.strideSize * S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.strideCount;
         int stride = S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.strideSize;
         Counter counter = new Counter();
         if(S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.localAffinityMap[2]);
         }

         while(true) {
            WorkerSync sync = S1__S1__S1_L1__S1_L1_Test_jcstress.this.workerSync;
            int checkpointNeeded = 0;

            int startStride;
            for(startStride = 0; startStride < len; startStride += stride) {
               int endStride = startStride + stride;
               this.evbelix_stride_actor3(startStride, endStride);
               checkpointNeeded += 4;
               sync.awaitCheckpoint(checkpointNeeded);
            }

            if(sync.stopping) {
               S1__S1__S1_L1__S1_L1_Test_jcstress.evbelix_ni_consume_final(counter, this.tests, this.results, (S1__S1__S1_L1__S1_L1_Test)null, len, 2);
               return counter;
            }

            // Slice 2 is reset here, after the last checkpoint of the round.
            S1__S1__S1_L1__S1_L1_Test_jcstress.evbelix_consume_reinit(counter, this.tests, this.results, (S1__S1__S1_L1__S1_L1_Test)null, len, 2);
            if(sync.tryStartUpdate()) {
               S1__S1__S1_L1__S1_L1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_L1__S1_L1_Test_jcstress.this.control.stopping, 4, S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      /**
       * Each entry pairs tests[c] with results[c]; the same indexes are arbitrated later, so
       * actor3's writes land in the result its instance is judged with.
       */
      private void evbelix_stride_actor3(int startStride, int endStride) {
         S1__S1__S1_L1__S1_L1_Test[] tests = this.tests;
         LLL_Result[] results = this.results;

         for(int c = startStride; c < endStride; ++c) {
            S1__S1__S1_L1__S1_L1_Test test = tests[c];
            LLL_Result result = results[c];
            int trap = result.evbelix_trap;
            test.actor3(result);
         }

      }

      public void purge() {
         this.tests = null;
         this.results = null;
         this.test = null;
      }
   }

   /**
    * Same loop as EvbelixThread_actor3, but it calls actor4, binds to localAffinityMap[3] and
    * consumes slice 3.
    */
   public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
      S1__S1__S1_L1__S1_L1_Test[] tests;
      LLL_Result[] results;
      S1__S1__S1_L1__S1_L1_Test test;

      public EvbelixThread_actor4(S1__S1__S1_L1__S1_L1_Test[] tests, LLL_Result[] results, S1__S1__S1_L1__S1_L1_Test test) {
         super("EvbelixThread_actor4");
         this.tests = tests;
         this.results = results;
         this.test = test;
      }

      public Counter<LLL_Result> internalRun() {
         return this.evbelix_iteration_actor4();
      }

      private Counter<LLL_Result> evbelix_iteration_actor4() {
         int len = S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.strideSize * S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.strideCount;
         int stride = S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.strideSize;
         Counter counter = new Counter();
         if(S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.localAffinityMap[3]);
         }

         while(true) {
            WorkerSync sync = S1__S1__S1_L1__S1_L1_Test_jcstress.this.workerSync;
            int checkpointNeeded = 0;

            int startStride;
            for(startStride = 0; startStride < len; startStride += stride) {
               int endStride = startStride + stride;
               this.evbelix_stride_actor4(startStride, endStride);
               checkpointNeeded += 4;
               sync.awaitCheckpoint(checkpointNeeded);
            }

            if(sync.stopping) {
               S1__S1__S1_L1__S1_L1_Test_jcstress.evbelix_ni_consume_final(counter, this.tests, this.results, (S1__S1__S1_L1__S1_L1_Test)null, len, 3);
               return counter;
            }

            // Slice 3 ends at len, so it also takes any remainder the integer division leaves.
            S1__S1__S1_L1__S1_L1_Test_jcstress.evbelix_consume_reinit(counter, this.tests, this.results, (S1__S1__S1_L1__S1_L1_Test)null, len, 3);
            if(sync.tryStartUpdate()) {
               S1__S1__S1_L1__S1_L1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_L1__S1_L1_Test_jcstress.this.control.stopping, 4, S1__S1__S1_L1__S1_L1_Test_jcstress.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      /**
       * Like the actor3 stride, each call pairs tests[c] with results[c] at the same index.
       */
      private void evbelix_stride_actor4(int startStride, int endStride) {
         S1__S1__S1_L1__S1_L1_Test[] tests = this.tests;
         LLL_Result[] results = this.results;

         for(int c = startStride; c < endStride; ++c) {
            S1__S1__S1_L1__S1_L1_Test test = tests[c];
            LLL_Result result = results[c];
            int trap = result.evbelix_trap;
            test.actor4(result);
         }

      }

      public void purge() {
         this.tests = null;
         this.results = null;
         this.test = null;
      }
   }
}
