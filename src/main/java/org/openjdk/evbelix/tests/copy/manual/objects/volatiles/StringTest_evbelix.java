/*
 * Runs a two-actor concurrency test over arrays of StringTest objects paired with L_Result objects
 * and counts how often each result value occurs. sanityCheck first runs both actors once on a
 * single instance and rethrows any failure, then lets a resource estimator run trial sizes so the
 * config can settle the stride count. internalRun builds strideSize*strideCount slots, starts one
 * worker per actor, sleeps for the configured time and then raises the stop flag. Each worker
 * sweeps all slots stride by stride and waits at a checkpoint on the shared WorkerSync after each
 * stride. After every full round it records its half of the results, and a new WorkerSync is
 * installed so a later round can carry the stop flag.
 */
package org.openjdk.evbelix.tests.copy.manual.objects.volatiles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.L_Result;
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

public final class StringTest_evbelix extends Runner<L_Result> {
   /**
    * Both workers share this object. internalRun creates it with stopping false, and the worker
    * whose tryStartUpdate returns true replaces it after each round, so it is volatile for the
    * other worker to see the new object at the top of its next round.
    */
   volatile WorkerSync workerSync;

   public StringTest_evbelix(ForkedTestConfig config) {
      super(config);
   }

   /**
    * The API check runs before the resource check, so a throwable from either actor ends the
    * method before any stride sizing happens.
    */
   public void sanityCheck(Counter<L_Result> counter) throws Throwable {
      this.evbelix_sanityCheck_API(counter);
      this.evbelix_sanityCheck_Resource(counter);
   }

   private void evbelix_sanityCheck_API(Counter<L_Result> counter) throws Throwable {
      StringTest test = new StringTest();
      L_Result result = new L_Result();
      // The test goes in the second constructor argument, the one the APICheck threads call their
      // actor on; the first argument is null and unused by their internalRun.
      VoidThread thread1 = new StringTest_evbelix.EvbelixThread_APICheck_actor1(null, test, result);
      VoidThread thread2 = new StringTest_evbelix.EvbelixThread_APICheck_actor2(null, test, result);
      thread1.start();
      thread2.start();
      thread1.join();
      // Thread 1 is joined and checked first; if it failed, its throwable is rethrown and thread 2
      // is never joined or purged here.
      if(thread1.throwable() != null) {
         throw thread1.throwable();
      } else {
         thread1.purge();
         thread2.join();
         if(thread2.throwable() != null) {
            throw thread2.throwable();
         } else {
            thread2.purge();
            // The combined result is counted once, and only after both actors finished without a
            // throwable.
            counter.record(result, 1L);
         }
      }
   }

   private void evbelix_sanityCheck_Resource(Counter<L_Result> counter) throws Throwable {
      ResourceEstimator estimator = new StringTest_evbelix.TestResourceEstimator(counter);
      // The estimator goes to the config, which may call runWith with trial sizes; internalRun
      // later reads the strideCount the config holds.
      this.config.adjustStrideCount(estimator);
   }

   public ArrayList<CounterThread<L_Result>> internalRun() {
      // With strideSize 50 and strideCount 4, size is 200, and each worker round covers all 200
      // slots in 4 strides.
      int size = this.config.strideSize * this.config.strideCount;
      StringTest[] tests = new StringTest[size];
      L_Result[] results = new L_Result[size];

      for(int i = 0; i < size; ++i) {
         tests[i] = new StringTest();
         results[i] = new L_Result();
      }

      // Two parties and a cleared stop flag. control.stopping is reset too, so replacement syncs
      // built from it also start out not stopping.
      this.workerSync = new WorkerSync(false, 2, this.config.spinLoopStyle);
      this.control.stopping = false;
      // A binding failure on the launching thread is ignored; each worker binds itself from
      // localAffinityMap.
      if(this.config.localAffinity) {
         try {
            AffinitySupport.tryBind();
         } catch (Exception e) {
            ;
         }
      }

      ArrayList threads = new ArrayList(2);
      threads.add(new StringTest_evbelix.EvbelixThread_actor1(tests, results, null));
      threads.add(new StringTest_evbelix.EvbelixThread_actor2(tests, results, null));
      Iterator iterator = threads.iterator();

      while(iterator.hasNext()) {
         CounterThread thread = (CounterThread)iterator.next();
         thread.start();
      }

      // An interrupted sleep just ends the wait early, and a time of zero or less requests the
      // stop at once.
      if(this.config.time > 0) {
         try {
            TimeUnit.MILLISECONDS.sleep(this.config.time);
         } catch (InterruptedException e) {
            ;
         }
      }

      // Workers never read this flag directly. It reaches them through the next WorkerSync built
      // in their round loop, whose stopping value they check after a round. The threads are
      // returned still running.
      this.control.stopping = true;
      return threads;
   }

   // Each of the two actors records its own half of the results.
   public static void evbelix_ni_consume_final(Counter<L_Result> counter, StringTest[] tests, L_Result[] results, StringTest test, int size, int actorIndex) {
      // Integer division splits [0, size) into two adjacent halves: size 7 gives actor 0 slots 0
      // to 2 and actor 1 slots 3 to 6, so every slot is recorded exactly once per round.
      int from = size * actorIndex / 2;
      int to = (actorIndex + 1) * size / 2;

      for(int i = from; i < to; ++i) {
         L_Result result = results[i];
         StringTest current = tests[i];
         counter.record(result, 1L);
      }

   }

   // Records this actor's half of the results and resets the state for the next round.
   public static void evbelix_consume_reinit(Counter<L_Result> counter, StringTest[] tests, L_Result[] results, StringTest test, int size, int actorIndex) {
      // This uses the same half split as evbelix_ni_consume_final, so the two workers never reset
      // the same slot.
      int from = size * actorIndex / 2;
      int to = (actorIndex + 1) * size / 2;

      for(int i = from; i < to; ++i) {
         L_Result result = results[i];
         StringTest current = tests[i];
         // The result is recorded before r1 is cleared, and copy is nulled on the test object, so
         // the next round's actors start from those fields cleared.
         current.copy = null;
         counter.record(result, 1L);
         result.r1 = null;
      }

   }

   /**
    * Worker for actor 2. It loops over rounds until a stopping sync is seen, then returns its
    * counter.
    */
   public class EvbelixThread_actor2 extends CounterThread<L_Result> {
      StringTest[] ss;
      L_Result[] rs;
      StringTest t;

      public EvbelixThread_actor2(StringTest[] ss, L_Result[] rs, StringTest t) {
         super("EvbelixThread_actor2");
         this.ss = ss;
         this.rs = rs;
         this.t = t;
      }

      public Counter<L_Result> internalRun() {
         return this.evbelix_iteration_actor2();
      }

      private Counter<L_Result> evbelix_iteration_actor2() {
         StringTest[] tests = this.ss;
         L_Result[] results = this.rs;
         // This is computed the same way as in internalRun, so it matches the array length as long
         // as the config's stride values have not changed since the arrays were built.
         int size = StringTest_evbelix.this.config.strideSize * StringTest_evbelix.this.config.strideCount;
         int strideSize = StringTest_evbelix.this.config.strideSize;
         Counter counter = new Counter();
         if (StringTest_evbelix.this.config.localAffinity) {
            // Actor 2 binds to the second affinity entry; actor 1 uses the first.
            AffinitySupport.bind(StringTest_evbelix.this.config.localAffinityMap[1]);
         }

         while(true) {
            // The field is read afresh each round because the previous round may have installed a
            // new sync.
            WorkerSync sync = StringTest_evbelix.this.workerSync;
            int checkpoint = 0;

            for(int start = 0; start < size; start += strideSize) {
               int end = start + strideSize;
               this.evbelix_stride_actor2(tests, results, start, end);
               // Checkpoints advance by 2 per stride: with 3 strides, the sync is awaited at 2, 4
               // and 6.
               checkpoint += 2;
               sync.awaitCheckpoint(checkpoint);
            }

            // The stop flag is the one fixed when this round's sync was built. On a stopping
            // round, the worker records its half without resetting and returns.
            if (sync.stopping) {
               StringTest_evbelix.evbelix_ni_consume_final(counter, tests, results, null, size, 1);
               return counter;
            }

            // Otherwise the worker records and resets its half. If its tryStartUpdate returns
            // true, it builds the next sync from the current control.stopping before postUpdate.
            StringTest_evbelix.evbelix_consume_reinit(counter, tests, results, null, size, 1);
            if (sync.tryStartUpdate()) {
               StringTest_evbelix.this.workerSync = new WorkerSync(StringTest_evbelix.this.control.stopping, 2, StringTest_evbelix.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      private void evbelix_stride_actor2(StringTest[] tests, L_Result[] results, int start, int end) {
         StringTest[] t0 = tests;
         L_Result[] r0 = results;

         // Actor 2 writes into each slot's result object. The trap field is read per slot before
         // the call.
         for(int i = start; i < end; ++i) {
            StringTest t = t0[i];
            L_Result r = r0[i];
            int trap = r.evbelix_trap;
            t.actor2(r);
         }

      }

      /**
       * Drops the array references once the run is over.
       */
      public void purge() {
         this.ss = null;
         this.rs = null;
         this.t = null;
      }
   }

   /**
    * Worker for actor 1, with the same round, checkpoint and consume logic as actor 2 but using
    * index 0.
    */
   public class EvbelixThread_actor1 extends CounterThread<L_Result> {
      StringTest[] ss;
      L_Result[] rs;
      StringTest t;

      public EvbelixThread_actor1(StringTest[] ss, L_Result[] rs, StringTest t) {
         super("EvbelixThread_actor1");
         this.ss = ss;
         this.rs = rs;
         this.t = t;
      }

      public Counter<L_Result> internalRun() {
         return this.evbelix_iteration_actor1();
      }

      private Counter<L_Result> evbelix_iteration_actor1() {
         StringTest[] tests = this.ss;
         L_Result[] results = this.rs;
         int size = StringTest_evbelix.this.config.strideSize * StringTest_evbelix.this.config.strideCount;
         int strideSize = StringTest_evbelix.this.config.strideSize;
         Counter counter = new Counter();
         if (StringTest_evbelix.this.config.localAffinity) {
            AffinitySupport.bind(StringTest_evbelix.this.config.localAffinityMap[0]);
         }

         while(true) {
            WorkerSync sync = StringTest_evbelix.this.workerSync;
            int checkpoint = 0;

            for(int start = 0; start < size; start += strideSize) {
               int end = start + strideSize;
               this.evbelix_stride_actor1(tests, results, start, end);
               checkpoint += 2;
               // Same checkpoint sequence as actor 2, so both workers pass the same values for
               // each stride.
               sync.awaitCheckpoint(checkpoint);
            }

            if (sync.stopping) {
               StringTest_evbelix.evbelix_ni_consume_final(counter, tests, results, null, size, 0);
               return counter;
            }

            StringTest_evbelix.evbelix_consume_reinit(counter, tests, results, null, size, 0);
            if (sync.tryStartUpdate()) {
               StringTest_evbelix.this.workerSync = new WorkerSync(StringTest_evbelix.this.control.stopping, 2, StringTest_evbelix.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      /**
       * Calls actor1 on each test in the stride; it takes no result, so the results array is not
       * touched here.
       */
      private void evbelix_stride_actor1(StringTest[] tests, L_Result[] results, int start, int end) {
         StringTest[] t0 = tests;
         L_Result[] r0 = results;
         int i = start;

         while(i < end) {
            StringTest t = t0[i];
            t.actor1();
            ++i;
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.t = null;
      }
   }

   private static class TestResourceEstimator implements ResourceEstimator {
      final Counter<L_Result> counter;

      public TestResourceEstimator(Counter<L_Result> counter) {
         this.counter = counter;
      }

      /**
       * Builds size fresh slots and runs both actors over all of them on two threads. It records
       * every result, then adds to totals[0] the bytes each thread reports plus the change seen
       * across the whole call, and to totals[1] the elapsed nanoseconds.
       */
      public void runWith(int size, long[] totals) {
         long startTime = System.nanoTime();
         long startBytes = AllocProfileSupport.getAllocatedBytes();
         StringTest[] tests = new StringTest[size];
         L_Result[] results = new L_Result[size];

         for(int i = 0; i < size; ++i) {
            StringTest test = new StringTest();
            L_Result result = new L_Result();
            results[i] = result;
            tests[i] = test;
         }

         LongThread thread1 = new StringTest_evbelix.EvbelixThread_ResourceCheck_actor1(tests, results, size);
         LongThread thread2 = new StringTest_evbelix.EvbelixThread_ResourceCheck_actor2(tests, results, size);
         thread1.start();
         thread2.start();

         try {
            thread1.join();
            // The thread's result is the allocation difference it measured around its own actor
            // loop.
            totals[0] += thread1.result();
            thread1.purge();
         } catch (InterruptedException e) {
            ;
         }

         // If a join is interrupted, that thread's bytes and purge are skipped, but the other
         // thread and the recording still proceed.
         try {
            thread2.join();
            totals[0] += thread2.result();
            thread2.purge();
         } catch (InterruptedException e) {
            ;
         }

         // Every trial result goes into the counter handed to sanityCheck.
         for(int i = 0; i < size; ++i) {
            this.counter.record(results[i], 1L);
         }

         long endTime = System.nanoTime();
         long endBytes = AllocProfileSupport.getAllocatedBytes();
         totals[0] += endBytes - startBytes;
         totals[1] += endTime - startTime;
      }
   }

   /**
    * Runs actor2 over all size slots in a single pass, with no strides, checkpoints or resets.
    */
   private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      StringTest[] ss;
      L_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor2(StringTest[] ss, L_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor2");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      /**
       * Returns the allocation difference reported by AllocProfileSupport around the actor loop.
       */
      public long internalRun() {
         long startBytes = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor2(this.ss, this.rs, this.size);
         long endBytes = AllocProfileSupport.getAllocatedBytes();
         return endBytes - startBytes;
      }

      private void evbelix_check_actor2(StringTest[] tests, L_Result[] results, int size) {
         StringTest[] t0 = tests;
         L_Result[] r0 = results;
         int i = 0;

         for(int end = size; i < end; ++i) {
            StringTest t = t0[i];
            L_Result r = r0[i];
            t.actor2(r);
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   /**
    * Same single pass as the actor 2 resource thread, but calls actor1 with no result.
    */
   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      StringTest[] ss;
      L_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor1(StringTest[] ss, L_Result[] rs, int size) {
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

      private void evbelix_check_actor1(StringTest[] tests, L_Result[] results, int size) {
         StringTest[] t0 = tests;
         int i = 0;

         for(int end = size; i < end; ++i) {
            StringTest t = t0[i];
            t.actor1();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      StringTest t;
      StringTest s;
      L_Result r;

      public EvbelixThread_APICheck_actor2(StringTest t, StringTest s, L_Result r) {
         super("EvbelixThread_APICheck_actor2");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      /**
       * Runs actor2 once on the shared test, writing into the shared result.
       */
      public void internalRun() {
         this.s.actor2(this.r);
      }

      public void purge() {
         this.t = null;
         this.s = null;
         this.r = null;
      }
   }

   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      StringTest t;
      StringTest s;
      L_Result r;

      public EvbelixThread_APICheck_actor1(StringTest t, StringTest s, L_Result r) {
         super("EvbelixThread_APICheck_actor1");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      /**
       * Runs actor1 once on the shared test; it takes no result.
       */
      public void internalRun() {
         this.s.actor1();
      }

      public void purge() {
         this.t = null;
         this.s = null;
         this.r = null;
      }
   }
}
