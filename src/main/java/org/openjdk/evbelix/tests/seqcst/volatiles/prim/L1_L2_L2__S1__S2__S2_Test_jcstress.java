/*
 * Runs a four-actor concurrency stress test over arrays of test objects and five-int results, and
 * tallies each observed outcome into counters. sanityCheck first runs every actor once on its own
 * thread, then times a batch of pairs through a resource estimator. internalRun builds strideSize
 * times strideCount test/result pairs, starts one worker per actor, and raises the stopping flag
 * after the configured time. Workers walk the arrays stride by stride and wait at shared
 * checkpoints, then each arbitrates and records its own quarter of the pairs. A shared volatile
 * WorkerSync is swapped between rounds and carries the stopping flag into the next round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.Iterator;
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

public final class L1_L2_L2__S1__S2__S2_Test_jcstress extends Runner<IIIII_Result> {
   /**
    * Read by all four workers at the start of each round. The worker whose tryStartUpdate succeeds
    * replaces it, and the replacement copies control.stopping at that moment, which is how the
    * stop request from internalRun reaches the workers.
    */
   volatile WorkerSync workerSync;

   public L1_L2_L2__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
      super(config);
   }

   /**
    * The API check runs before the resource check, so an exception from any actor method
    * propagates out before the estimator is built.
    */
   public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
      this.evbelix_sanityCheck_API(counter);
      this.evbelix_sanityCheck_Resource(counter);
   }

   /**
    * Runs each actor once against one shared test and result, each on its own thread, so an
    * exception an actor method throws surfaces here. Threads are joined in order 1 to 4, and the
    * first stored throwable found is rethrown. The first constructor argument is null for every
    * thread.
    */
   private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
      L1_L2_L2__S1__S2__S2_Test test = new L1_L2_L2__S1__S2__S2_Test();
      IIIII_Result result = new IIIII_Result();
      VoidThread thread1 = new L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor1(null, test, result);
      VoidThread thread2 = new L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor2(null, test, result);
      VoidThread thread3 = new L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor3(null, test, result);
      VoidThread thread4 = new L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor4(null, test, result);
      thread1.start();
      thread2.start();
      thread3.start();
      thread4.start();
      thread1.join();
      if (thread1.throwable() != null) {
         throw thread1.throwable();
      } else {
         // Clears the thread's references once its outcome has been checked.
         thread1.purge();
         thread2.join();
         if (thread2.throwable() != null) {
            throw thread2.throwable();
         } else {
            thread2.purge();
            thread3.join();
            if (thread3.throwable() != null) {
               throw thread3.throwable();
            } else {
               thread3.purge();
               thread4.join();
               if (thread4.throwable() != null) {
                  throw thread4.throwable();
               } else {
                  thread4.purge();
                  // arbiter runs only after all four joins, so every actor has finished before the
                  // result is judged and recorded once.
                  test.arbiter(result);
                  counter.record(result, 1L);
               }
            }
         }
      }
   }

   private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
      // Binds the estimator to this same counter, so the outcomes it records while estimating land
      // alongside the API-check outcome.
      this.config.adjustStrideCount(new L1_L2_L2__S1__S2__S2_Test_jcstress.TestResourceEstimator(counter));
   }

   public ArrayList<CounterThread<IIIII_Result>> internalRun() {
      // With strideSize 100 and strideCount 3, total is 300 pairs, and every worker walks all 300
      // in three strides per round.
      int total = this.config.strideSize * this.config.strideCount;
      L1_L2_L2__S1__S2__S2_Test[] tests = new L1_L2_L2__S1__S2__S2_Test[total];
      IIIII_Result[] results = new IIIII_Result[total];

      // Every index gets its own fresh test and result, so the four actors meet only on the same
      // index.
      for(int index = 0; index < total; ++index) {
         tests[index] = new L1_L2_L2__S1__S2__S2_Test();
         results[index] = new IIIII_Result();
      }

      // Four parties, one per actor, created in the not-stopping state. It must exist before any
      // worker starts, because each worker reads it on entry.
      this.workerSync = new WorkerSync(false, 4, this.config.spinLoopStyle);
      // Cleared before the workers start and raised again after the timed sleep.
      this.control.stopping = false;
      // A binding failure is ignored and the run continues unbound.
      if (this.config.localAffinity) {
         try {
            AffinitySupport.tryBind();
         } catch (Exception e) {
            ;
         }
      }

      // The order actor1 to actor4 matches the actorIndex values 0 to 3 that the workers use to
      // pick their slice.
      ArrayList threads = new ArrayList(4);
      threads.add(new L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_actor1(tests, results, null));
      threads.add(new L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_actor2(tests, results, null));
      threads.add(new L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_actor3(tests, results, null));
      threads.add(new L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_actor4(tests, results, null));
      Iterator iterator = threads.iterator();

      while(iterator.hasNext()) {
         CounterThread thread = (CounterThread)iterator.next();
         thread.start();
      }

      // With a time of zero or less there is no sleep, so stopping is raised at once and the first
      // replacement WorkerSync already carries it. An interrupted sleep also ends the timed phase
      // early.
      if (this.config.time > 0) {
         try {
            TimeUnit.MILLISECONDS.sleep((long)this.config.time);
         } catch (InterruptedException e) {
            ;
         }
      }

      // Workers see this flag only through the next WorkerSync they install, so each one finishes
      // its current round first. The list is returned while the threads may still be running.
      this.control.stopping = true;
      return threads;
   }

   /**
    * Final-round consumer that arbitrates and records this actor's quarter of the pairs without
    * resetting them, since no round follows. Integer division makes the four slices tile [0,
    * total) with no gap or overlap. For total 10 the slices are [0,2), [2,5), [5,7) and [7,10).
    * The test argument is not read.
    */
   public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2_L2__S1__S2__S2_Test[] tests, IIIII_Result[] results, L1_L2_L2__S1__S2__S2_Test test, int total, int actorIndex) {
      int start = actorIndex * total / 4;
      int end = (actorIndex + 1) * total / 4;

      for(int index = start; index < end; ++index) {
         IIIII_Result result = results[index];
         L1_L2_L2__S1__S2__S2_Test current = tests[index];
         current.arbiter(result);
         counter.record(result, 1L);
      }

   }

   /**
    * Uses the same slice as the final consumer, but after recording it zeroes the test's x1 and x2
    * and all five result fields, so the next round starts from the initial state.
    */
   public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2_L2__S1__S2__S2_Test[] tests, IIIII_Result[] results, L1_L2_L2__S1__S2__S2_Test test, int total, int actorIndex) {
      int start = actorIndex * total / 4;
      int end = (actorIndex + 1) * total / 4;

      for(int index = start; index < end; ++index) {
         IIIII_Result result = results[index];
         L1_L2_L2__S1__S2__S2_Test current = tests[index];
         current.arbiter(result);
         // Shared test state goes back to zero so the next round's actors begin from the same
         // values.
         current.x1 = 0;
         current.x2 = 0;
         // The record must come before r1 to r5 are zeroed, or the counter would tally zeros
         // instead of the observed outcome.
         counter.record(result, 1L);
         result.r1 = 0;
         result.r2 = 0;
         result.r3 = 0;
         result.r4 = 0;
         result.r5 = 0;
      }

   }

   /**
    * Passed to adjustStrideCount. runWith runs all four actors over size fresh pairs and adds
    * allocated bytes to totals[0] and elapsed nanoseconds to totals[1].
    */
   private static class TestResourceEstimator implements ResourceEstimator {
      final Counter<IIIII_Result> counter;

      public TestResourceEstimator(Counter<IIIII_Result> counter) {
         this.counter = counter;
      }

      /**
       * Actors run concurrently over the whole batch with no strides or checkpoints. Arbitration
       * and recording happen only after all four threads are joined, and time and allocation are
       * sampled around the entire sequence.
       */
      public void runWith(int size, long[] totals) {
         long startTime = System.nanoTime();
         long startBytes = AllocProfileSupport.getAllocatedBytes();
         L1_L2_L2__S1__S2__S2_Test[] tests = new L1_L2_L2__S1__S2__S2_Test[size];
         IIIII_Result[] results = new IIIII_Result[size];

         for(int index = 0; index < size; ++index) {
            L1_L2_L2__S1__S2__S2_Test test = new L1_L2_L2__S1__S2__S2_Test();
            results[index] = new IIIII_Result();
            tests[index] = test;
         }

         LongThread thread1 = new L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor1(tests, results, size);
         LongThread thread2 = new L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor2(tests, results, size);
         LongThread thread3 = new L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor3(tests, results, size);
         LongThread thread4 = new L1_L2_L2__S1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor4(tests, results, size);
         thread1.start();
         thread2.start();
         thread3.start();
         thread4.start();

         // An interrupted join skips that thread's byte count and purge, and the method goes on to
         // the next thread.
         try {
            thread1.join();
            totals[0] += thread1.result();
            thread1.purge();
         } catch (InterruptedException e) {
            ;
         }

         try {
            thread2.join();
            totals[0] += thread2.result();
            thread2.purge();
         } catch (InterruptedException e) {
            ;
         }

         try {
            thread3.join();
            totals[0] += thread3.result();
            thread3.purge();
         } catch (InterruptedException e) {
            ;
         }

         try {
            thread4.join();
            totals[0] += thread4.result();
            thread4.purge();
         } catch (InterruptedException e) {
            ;
         }

         int index;
         // Every result is arbitrated first, and only then are all of them recorded, in a second
         // pass.
         for(index = 0; index < size; ++index) {
            tests[index].arbiter(results[index]);
         }

         for(index = 0; index < size; ++index) {
            this.counter.record(results[index], 1L);
         }

         long endTime = System.nanoTime();
         long endBytes = AllocProfileSupport.getAllocatedBytes();
         // totals[0] receives both the per-thread byte figures and the difference seen by this
         // thread across the whole batch.
         totals[0] += endBytes - startBytes;
         totals[1] += endTime - startTime;
      }
   }

   /**
    * Runs actor4 over every test in one pass and returns the allocation difference that
    * AllocProfileSupport reports around the loop.
    */
   private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
      L1_L2_L2__S1__S2__S2_Test[] ss;
      IIIII_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor4(L1_L2_L2__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor4");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      public long internalRun() {
         long startBytes = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor4(this.ss, this.rs, this.size);
         long endBytes = AllocProfileSupport.getAllocatedBytes();
         return endBytes - startBytes;
      }

      private void evbelix_check_actor4(L1_L2_L2__S1__S2__S2_Test[] tests, IIIII_Result[] results, int size) {
         for(int index = 0; index < size; ++index) {
            tests[index].actor4();
         }

      }

      /**
       * Drops the arrays so the estimator's thread no longer keeps them reachable after its result
       * is read.
       */
      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   /**
    * Same as the actor4 resource thread, but it calls actor3 on each test.
    */
   private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
      L1_L2_L2__S1__S2__S2_Test[] ss;
      IIIII_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor3(L1_L2_L2__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor3");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      public long internalRun() {
         long startBytes = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor3(this.ss, this.rs, this.size);
         long endBytes = AllocProfileSupport.getAllocatedBytes();
         return endBytes - startBytes;
      }

      private void evbelix_check_actor3(L1_L2_L2__S1__S2__S2_Test[] tests, IIIII_Result[] results, int size) {
         for(int index = 0; index < size; ++index) {
            tests[index].actor3();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   /**
    * Same pattern for actor2, with no result argument.
    */
   private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      L1_L2_L2__S1__S2__S2_Test[] ss;
      IIIII_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor2(L1_L2_L2__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor2");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      public long internalRun() {
         long startBytes = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor2(this.ss, this.rs, this.size);
         long endBytes = AllocProfileSupport.getAllocatedBytes();
         return endBytes - startBytes;
      }

      private void evbelix_check_actor2(L1_L2_L2__S1__S2__S2_Test[] tests, IIIII_Result[] results, int size) {
         for(int index = 0; index < size; ++index) {
            tests[index].actor2();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   /**
    * The only resource thread that passes each result to its actor, because actor1 writes into the
    * result.
    */
   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      L1_L2_L2__S1__S2__S2_Test[] ss;
      IIIII_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor1(L1_L2_L2__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor1");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      public long internalRun() {
         long startBytes = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor1(this.ss, this.rs, this.size);
         long endBytes = AllocProfileSupport.getAllocatedBytes();
         return endBytes - startBytes;
      }

      private void evbelix_check_actor1(L1_L2_L2__S1__S2__S2_Test[] tests, IIIII_Result[] results, int size) {
         for(int index = 0; index < size; ++index) {
            tests[index].actor1(results[index]);
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   /**
    * Calls actor4 once on s. t and r are stored but are only cleared by purge.
    */
   private static class EvbelixThread_APICheck_actor4 extends VoidThread {
      L1_L2_L2__S1__S2__S2_Test t;
      L1_L2_L2__S1__S2__S2_Test s;
      IIIII_Result r;

      public EvbelixThread_APICheck_actor4(L1_L2_L2__S1__S2__S2_Test t, L1_L2_L2__S1__S2__S2_Test s, IIIII_Result r) {
         super("EvbelixThread_APICheck_actor4");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      public void internalRun() {
         this.s.actor4();
      }

      public void purge() {
         this.t = null;
         this.s = null;
         this.r = null;
      }
   }

   /**
    * Calls actor3 once on s, with no result involved.
    */
   private static class EvbelixThread_APICheck_actor3 extends VoidThread {
      L1_L2_L2__S1__S2__S2_Test t;
      L1_L2_L2__S1__S2__S2_Test s;
      IIIII_Result r;

      public EvbelixThread_APICheck_actor3(L1_L2_L2__S1__S2__S2_Test t, L1_L2_L2__S1__S2__S2_Test s, IIIII_Result r) {
         super("EvbelixThread_APICheck_actor3");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      public void internalRun() {
         this.s.actor3();
      }

      public void purge() {
         this.t = null;
         this.s = null;
         this.r = null;
      }
   }

   /**
    * Calls actor2 once on s, with no result involved.
    */
   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      L1_L2_L2__S1__S2__S2_Test t;
      L1_L2_L2__S1__S2__S2_Test s;
      IIIII_Result r;

      public EvbelixThread_APICheck_actor2(L1_L2_L2__S1__S2__S2_Test t, L1_L2_L2__S1__S2__S2_Test s, IIIII_Result r) {
         super("EvbelixThread_APICheck_actor2");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      public void internalRun() {
         this.s.actor2();
      }

      public void purge() {
         this.t = null;
         this.s = null;
         this.r = null;
      }
   }

   /**
    * The only API-check thread whose actor is handed r, so the result written here is the one
    * arbiter later reads.
    */
   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      L1_L2_L2__S1__S2__S2_Test t;
      L1_L2_L2__S1__S2__S2_Test s;
      IIIII_Result r;

      public EvbelixThread_APICheck_actor1(L1_L2_L2__S1__S2__S2_Test t, L1_L2_L2__S1__S2__S2_Test s, IIIII_Result r) {
         super("EvbelixThread_APICheck_actor1");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      public void internalRun() {
         this.s.actor1(this.r);
      }

      public void purge() {
         this.t = null;
         this.s = null;
         this.r = null;
      }
   }

   /**
    * Worker for actor4. As an inner class it reads the enclosing runner's config, workerSync and
    * control. The test field is null, as passed by internalRun.
    */
   public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
      L1_L2_L2__S1__S2__S2_Test[] ss;
      IIIII_Result[] rs;
      L1_L2_L2__S1__S2__S2_Test test;

      public EvbelixThread_actor4(L1_L2_L2__S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L2__S1__S2__S2_Test test) {
         super("EvbelixThread_actor4");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<IIIII_Result> internalRun() {
         return this.evbelix_iteration_actor4();
      }

      /**
       * Loops one round at a time: run every stride, then either consume the final slice and
       * return, or consume, reset, help rotate WorkerSync and start over.
       */
      private Counter<IIIII_Result> evbelix_iteration_actor4() {
         int total = L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.strideSize * L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.strideCount;
         int strideSize = L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.strideSize;
         // Selects quarter 3 of the pairs to consume and entry 3 of the affinity map.
         int actorIndex = 3;
         Counter counter = new Counter();
         if (L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.localAffinityMap[3]);
         }

         while(true) {
            // Read once per round, so a replacement installed during this round is used only from
            // the next one.
            WorkerSync sync = L1_L2_L2__S1__S2__S2_Test_jcstress.this.workerSync;
            int checkpoint = 0;
            int start = 0;

            // For total 300 and strideSize 100, this runs strides [0,100), [100,200) and
            // [200,300).
            while(start < total) {
               this.evbelix_stride_actor4(start, start + strideSize);
               start += strideSize;
               // The checkpoint grows by the party count 4 after each stride, so three strides
               // await 4, 8 and 12.
               checkpoint += 4;
               sync.awaitCheckpoint(checkpoint);
            }

            // A stopping sync was created after control.stopping was raised. This round's results
            // are consumed without a reset, and the counter becomes the thread's result.
            if (sync.stopping) {
               L1_L2_L2__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(
                  counter, this.ss, this.rs, null, total, actorIndex);
               return counter;
            }

            L1_L2_L2__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(
               counter, this.ss, this.rs, null, total, actorIndex);
            // Only the thread whose tryStartUpdate succeeds installs the next WorkerSync, copying
            // the current stop request into it.
            if (sync.tryStartUpdate()) {
               L1_L2_L2__S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(
                  L1_L2_L2__S1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
            }

            // Called on the old sync by every worker, whether or not it installed the replacement.
            sync.postUpdate();
         }
      }

      /**
       * Calls actor4 on each test in [start, end). The caller guarantees end does not exceed
       * total, because total is a whole number of strides.
       */
      private void evbelix_stride_actor4(int start, int end) {
         L1_L2_L2__S1__S2__S2_Test[] tests = this.ss;
         IIIII_Result[] results = this.rs;

         for(int index = start; index < end; ++index) {
            tests[index].actor4();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }

   /**
    * Worker for actor3. Its loop matches the actor4 worker except for the actor called and its
    * actorIndex.
    */
   public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
      L1_L2_L2__S1__S2__S2_Test[] ss;
      IIIII_Result[] rs;
      L1_L2_L2__S1__S2__S2_Test test;

      public EvbelixThread_actor3(L1_L2_L2__S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L2__S1__S2__S2_Test test) {
         super("EvbelixThread_actor3");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<IIIII_Result> internalRun() {
         return this.evbelix_iteration_actor3();
      }

      private Counter<IIIII_Result> evbelix_iteration_actor3() {
         int total = L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.strideSize * L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.strideCount;
         int strideSize = L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.strideSize;
         // Selects quarter 2 of the pairs and entry 2 of the affinity map.
         int actorIndex = 2;
         Counter counter = new Counter();
         if (L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.localAffinityMap[2]);
         }

         while(true) {
            // Captured once per round, so every checkpoint in this round waits on the same sync.
            WorkerSync sync = L1_L2_L2__S1__S2__S2_Test_jcstress.this.workerSync;
            int checkpoint = 0;
            int start = 0;

            while(start < total) {
               this.evbelix_stride_actor3(start, start + strideSize);
               start += strideSize;
               // The checkpoint advances in steps of the party count, in lockstep with the other
               // workers.
               checkpoint += 4;
               sync.awaitCheckpoint(checkpoint);
            }

            // A stop is noticed only after a full round of strides has completed.
            if (sync.stopping) {
               L1_L2_L2__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(
                  counter, this.ss, this.rs, null, total, actorIndex);
               return counter;
            }

            // Resets only this worker's quarter. The other three quarters are reset by the other
            // workers.
            L1_L2_L2__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(
               counter, this.ss, this.rs, null, total, actorIndex);
            // At most one winner installs the replacement sync.
            if (sync.tryStartUpdate()) {
               L1_L2_L2__S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(
                  L1_L2_L2__S1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      private void evbelix_stride_actor3(int start, int end) {
         L1_L2_L2__S1__S2__S2_Test[] tests = this.ss;
         IIIII_Result[] results = this.rs;

         for(int index = start; index < end; ++index) {
            tests[index].actor3();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }

   /**
    * Worker for actor2, built the same way as the other workers.
    */
   public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
      L1_L2_L2__S1__S2__S2_Test[] ss;
      IIIII_Result[] rs;
      L1_L2_L2__S1__S2__S2_Test test;

      public EvbelixThread_actor2(L1_L2_L2__S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L2__S1__S2__S2_Test test) {
         super("EvbelixThread_actor2");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<IIIII_Result> internalRun() {
         return this.evbelix_iteration_actor2();
      }

      private Counter<IIIII_Result> evbelix_iteration_actor2() {
         int total = L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.strideSize * L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.strideCount;
         int strideSize = L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.strideSize;
         // Selects quarter 1 of the pairs and entry 1 of the affinity map.
         int actorIndex = 1;
         Counter counter = new Counter();
         if (L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.localAffinityMap[1]);
         }

         while(true) {
            // Captured once per round, so a replacement installed during this round is picked up
            // only by the next one.
            WorkerSync sync = L1_L2_L2__S1__S2__S2_Test_jcstress.this.workerSync;
            int checkpoint = 0;
            int start = 0;

            while(start < total) {
               this.evbelix_stride_actor2(start, start + strideSize);
               start += strideSize;
               // The awaited value equals 4 times the number of strides finished so far.
               checkpoint += 4;
               sync.awaitCheckpoint(checkpoint);
            }

            // The final round's slice is recorded without a reset.
            if (sync.stopping) {
               L1_L2_L2__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(
                  counter, this.ss, this.rs, null, total, actorIndex);
               return counter;
            }

            // This round's slice is recorded and reset before the sync is rotated.
            L1_L2_L2__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(
               counter, this.ss, this.rs, null, total, actorIndex);
            // The new sync inherits whatever stop request is pending at this moment.
            if (sync.tryStartUpdate()) {
               L1_L2_L2__S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(
                  L1_L2_L2__S1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      private void evbelix_stride_actor2(int start, int end) {
         L1_L2_L2__S1__S2__S2_Test[] tests = this.ss;
         IIIII_Result[] results = this.rs;

         for(int index = start; index < end; ++index) {
            tests[index].actor2();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }

   /**
    * Worker for actor1, the only actor that writes into a result object.
    */
   public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
      L1_L2_L2__S1__S2__S2_Test[] ss;
      IIIII_Result[] rs;
      L1_L2_L2__S1__S2__S2_Test test;

      public EvbelixThread_actor1(L1_L2_L2__S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L2__S1__S2__S2_Test test) {
         super("EvbelixThread_actor1");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<IIIII_Result> internalRun() {
         return this.evbelix_iteration_actor1();
      }

      private Counter<IIIII_Result> evbelix_iteration_actor1() {
         int total = L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.strideSize * L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.strideCount;
         int strideSize = L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.strideSize;
         // Selects quarter 0 of the pairs and entry 0 of the affinity map.
         int actorIndex = 0;
         Counter counter = new Counter();
         if (L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.localAffinityMap[0]);
         }

         while(true) {
            // Captured once per round. The awaited checkpoints restart from 4 on each new sync.
            WorkerSync sync = L1_L2_L2__S1__S2__S2_Test_jcstress.this.workerSync;
            int checkpoint = 0;
            int start = 0;

            while(start < total) {
               this.evbelix_stride_actor1(start, start + strideSize);
               start += strideSize;
               // Same checkpoint step of 4 as the other three workers.
               checkpoint += 4;
               sync.awaitCheckpoint(checkpoint);
            }

            // Once stopping is seen, this worker returns after consuming its final slice.
            if (sync.stopping) {
               L1_L2_L2__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(
                  counter, this.ss, this.rs, null, total, actorIndex);
               return counter;
            }

            // The reset here zeroes the result fields that actor1 fills during the next round.
            L1_L2_L2__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(
               counter, this.ss, this.rs, null, total, actorIndex);
            // Only one of the four workers wins the update.
            if (sync.tryStartUpdate()) {
               L1_L2_L2__S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(
                  L1_L2_L2__S1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_L2_L2__S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      /**
       * Unlike the other stride methods, this one indexes the results array, because actor1 takes
       * the result object.
       */
      private void evbelix_stride_actor1(int start, int end) {
         L1_L2_L2__S1__S2__S2_Test[] tests = this.ss;
         IIIII_Result[] results = this.rs;

         for(int index = start; index < end; ++index) {
            L1_L2_L2__S1__S2__S2_Test test = tests[index];
            IIIII_Result result = results[index];
            // touch the result object before the actor writes to it
            int trap = result.evbelix_trap;
            test.actor1(result);
         }

      }

      /**
       * Drops the arrays and the test reference so they are not held after the run.
       */
      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }
}
