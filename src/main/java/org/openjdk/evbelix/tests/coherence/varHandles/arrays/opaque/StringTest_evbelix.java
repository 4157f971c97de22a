/*
 * Runs a two-thread test over StringTest objects: one thread calls actor1 on every test object,
 * and the other calls actor2 on every object, handing it a paired LL_Result to fill. Outcomes are
 * tallied in Counter objects. sanityCheck first runs a single instance on two plain threads, so
 * any exception surfaces. It then gives the config an estimator that measures allocation and time.
 * internalRun allocates strideSize*strideCount test/result pairs, starts both worker threads,
 * sleeps for config.time milliseconds and then raises control.stopping. The workers walk the
 * arrays stride by stride and meet at WorkerSync checkpoints; after each full pass, each worker
 * records and resets its own half, and one of them installs a fresh WorkerSync.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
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

public final class StringTest_evbelix extends Runner<org.openjdk.evbelix.infra.results.LL_Result> {
   /**
    * Both workers read this field at the start of each pass, and one of them replaces it between
    * passes; volatile makes the replacement visible to the other worker.
    */
   volatile WorkerSync workerSync;

   public StringTest_evbelix(ForkedTestConfig config) {
      super(config);
   }

   /**
    * The API check runs first; if an actor throws, the throwable propagates and the resource check
    * never runs.
    */
   public void sanityCheck(Counter<org.openjdk.evbelix.infra.results.LL_Result> counter) throws Throwable {
      this.evbelix_sanityCheck_API(counter);
      this.evbelix_sanityCheck_Resource(counter);
   }

   private void evbelix_sanityCheck_API(Counter<org.openjdk.evbelix.infra.results.LL_Result> counter) throws Throwable {
      org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest test = new org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest();
      org.openjdk.evbelix.infra.results.LL_Result result = new org.openjdk.evbelix.infra.results.LL_Result();
      // The first argument fills field t, which the thread never reads; the test object goes into
      // s, and the shared result goes into r, which only actor2 passes on.
      StringTest_evbelix.EvbelixThread_APICheck_actor1 thread1 = new StringTest_evbelix.EvbelixThread_APICheck_actor1(null, test, result);
      StringTest_evbelix.EvbelixThread_APICheck_actor2 thread2 = new StringTest_evbelix.EvbelixThread_APICheck_actor2(null, test, result);
      thread1.start();
      thread2.start();
      thread1.join();
      // If actor1 failed, its throwable is rethrown straight away, before thread2 is joined.
      if(thread1.throwable() != null) {
         throw thread1.throwable();
      } else {
         thread1.purge();
         thread2.join();
         if(thread2.throwable() != null) {
            throw thread2.throwable();
         } else {
            thread2.purge();
            // The result is recorded once, only after both actors finished without throwing.
            counter.record(result, 1L);
         }
      }
   }

   private void evbelix_sanityCheck_Resource(Counter<org.openjdk.evbelix.infra.results.LL_Result> counter) throws Throwable {
      // The estimator's runWith adds allocated bytes into ls[0] and elapsed nanoseconds into
      // ls[1], recording its results into this same counter.
      config.adjustStrideCount(new StringTest_evbelix.TestResourceEstimator(counter));
   }

   public ArrayList<CounterThread<org.openjdk.evbelix.infra.results.LL_Result>> internalRun() {
      // Total pairs per pass, e.g. strideSize 256 and strideCount 4 give 1024 test/result pairs,
      // indexed 0..1023.
      int size = this.config.strideSize * this.config.strideCount;
      org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest[] tests = new org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest[size];
      org.openjdk.evbelix.infra.results.LL_Result[] results = new org.openjdk.evbelix.infra.results.LL_Result[size];

      for(int index = 0; index < size; ++index) {
         tests[index] = new org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest();
         results[index] = new org.openjdk.evbelix.infra.results.LL_Result();
      }

      // The sync is created before the threads start, so both workers pick up the same instance
      // for their first pass; stopping starts false and there are 2 parties.
      this.workerSync = new WorkerSync(false, 2, this.config.spinLoopStyle);
      // Workers never read control.stopping directly; it reaches them only when a new WorkerSync
      // is built from it between passes.
      this.control.stopping = false;
      if(this.config.localAffinity) {
         try {
            // A failure to bind is ignored, and the run continues without affinity.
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

      // With time at zero or below there is no sleep. Because the first sync always carries
      // stopping=false, every run still completes at least one pass ending in consume_reinit
      // before a later sync can carry the stop.
      if(this.config.time > 0) {
         try {
            TimeUnit.MILLISECONDS.sleep((long)this.config.time);
         } catch (InterruptedException e) {
            ;
         }
      }

      // Only syncs created after this point carry stopping=true, so the workers stop at the end of
      // the pass that uses such a sync.
      this.control.stopping = true;
      return threads;
   }

   // Each of the two actors records its own half of the results.
   public static void evbelix_ni_consume_final(Counter<org.openjdk.evbelix.infra.results.LL_Result> counter, org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest[] tests, org.openjdk.evbelix.infra.results.LL_Result[] results, org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest test, int size, int actorIndex) {
      // Integer division splits the range without gaps or overlap, even for odd sizes: with size
      // 5, actor 0 gets [0,2) and actor 1 gets [2,5).
      int start = actorIndex * size / 2;
      int end = (actorIndex + 1) * size / 2;

      for(int index = start; index < end; ++index) {
         org.openjdk.evbelix.infra.results.LL_Result result = results[index];
         org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest current = tests[index];
         counter.record(result, 1L);
      }

   }

   // Records this actor's half of the results, then resets tests and results for the next round.
   public static void evbelix_consume_reinit(Counter<org.openjdk.evbelix.infra.results.LL_Result> counter, org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest[] tests, org.openjdk.evbelix.infra.results.LL_Result[] results, org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest test, int size, int actorIndex) {
      int start = actorIndex * size / 2;
      int end = (actorIndex + 1) * size / 2;

      for(int index = start; index < end; ++index) {
         org.openjdk.evbelix.infra.results.LL_Result result = results[index];
         org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest current = tests[index];
         // A fresh test object replaces the used one, so the next pass starts from a newly
         // constructed instance.
         tests[index] = new org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest();
         counter.record(result, 1L);
         // Fields are cleared only after record has seen this pass's values, so results from one
         // pass never leak into the next.
         result.r1 = null;
         result.r2 = null;
      }

   }

   /**
    * Runs actor1 once on s for the API check; purge drops all references once the thread has been
    * joined.
    */
   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest t;
      org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest s;
      org.openjdk.evbelix.infra.results.LL_Result r;

      public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest t, org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest s, org.openjdk.evbelix.infra.results.LL_Result r) {
         super("EvbelixThread_APICheck_actor1");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      /**
       * actor1 takes no result argument, so r is not used here.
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

   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest t;
      org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest s;
      org.openjdk.evbelix.infra.results.LL_Result r;

      public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest t, org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest s, org.openjdk.evbelix.infra.results.LL_Result r) {
         super("EvbelixThread_APICheck_actor2");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      public void internalRun() {
         // r is the result shared with the first API thread; counter.record reads it after both
         // threads are joined.
         this.s.actor2(this.r);
      }

      public void purge() {
         this.t = null;
         this.s = null;
         this.r = null;
      }
   }

   /**
    * The class is non-static so it can reach the enclosing runner's config, control and
    * workerSync.
    */
   public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.LL_Result> {
      org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest[] ss;
      org.openjdk.evbelix.infra.results.LL_Result[] rs;
      org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest test;

      public EvbelixThread_actor1(org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest[] ss, org.openjdk.evbelix.infra.results.LL_Result[] rs, org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest test) {
         super("EvbelixThread_actor1");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<org.openjdk.evbelix.infra.results.LL_Result> internalRun() {
         return this.evbelix_iteration_actor1();
      }

      private Counter<org.openjdk.evbelix.infra.results.LL_Result> evbelix_iteration_actor1() {
         int size = StringTest_evbelix.this.config.strideSize * StringTest_evbelix.this.config.strideCount;
         int strideSize = StringTest_evbelix.this.config.strideSize;
         Counter counter = new Counter();
         if(StringTest_evbelix.this.config.localAffinity) {
            // actor1 binds to the first affinity slot, and actor2 binds to the second.
            AffinitySupport.bind(StringTest_evbelix.this.config.localAffinityMap[0]);
         }

         while(true) {
            // The field is read once per pass, so every checkpoint in this pass uses the same
            // instance even if the other worker swaps the field.
            WorkerSync sync = StringTest_evbelix.this.workerSync;
            int checkpoint = 0;

            for(int start = 0; start < size; start += strideSize) {
               this.evbelix_stride_actor1(start, start + strideSize);
               // The checkpoint target rises by 2 after each stride: 2, 4, 6 and so on, up to
               // 2*strideCount at the end of the pass.
               checkpoint += 2;
               sync.awaitCheckpoint(checkpoint);
            }

            // This flag was fixed when the sync was created, so both workers see the same value
            // for this pass and end together.
            if(sync.stopping) {
               // Actor index 0 records the lower half of the results, leaving the results and
               // tests untouched.
               StringTest_evbelix.evbelix_ni_consume_final(counter, this.ss, this.rs, null, size, 0);
               return counter;
            }

            StringTest_evbelix.evbelix_consume_reinit(counter, this.ss, this.rs, null, size, 0);
            // Only the worker for which tryStartUpdate succeeds builds the next sync, copying the
            // current control.stopping into it.
            if(sync.tryStartUpdate()) {
               StringTest_evbelix.this.workerSync = new WorkerSync(StringTest_evbelix.this.control.stopping, 2, StringTest_evbelix.this.config.spinLoopStyle);
            }

            // Both workers call postUpdate on the old sync, whether or not they installed the new
            // one.
            sync.postUpdate();
         }
      }

      private void evbelix_stride_actor1(int start, int end) {
         org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest[] ss = this.ss;
         org.openjdk.evbelix.infra.results.LL_Result[] rs = this.rs;

         // Runs actor1 on each test in [start, end); the end is exclusive, so consecutive strides
         // cover the array exactly once.
         for(int index = start; index < end; ++index) {
            org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest current = ss[index];
            current.actor1();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }

   private static class TestResourceEstimator implements ResourceEstimator {
      final Counter<org.openjdk.evbelix.infra.results.LL_Result> counter;

      public TestResourceEstimator(Counter<org.openjdk.evbelix.infra.results.LL_Result> counter) {
         this.counter = counter;
      }

      /**
       * Builds size fresh pairs and runs each actor over all of them on its own thread, without
       * strides or checkpoints. Every result is recorded, and then the bytes and time spent are
       * added to ls.
       */
      public void runWith(int size, long[] ls) {
         long startTime = System.nanoTime();
         long startBytes = AllocProfileSupport.getAllocatedBytes();
         org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest[] tests = new org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest[size];
         org.openjdk.evbelix.infra.results.LL_Result[] results = new org.openjdk.evbelix.infra.results.LL_Result[size];

         for(int index = 0; index < size; ++index) {
            org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest test = new org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest();
            org.openjdk.evbelix.infra.results.LL_Result result = new org.openjdk.evbelix.infra.results.LL_Result();
            results[index] = result;
            tests[index] = test;
         }

         StringTest_evbelix.EvbelixThread_ResourceCheck_actor1 thread1 = new StringTest_evbelix.EvbelixThread_ResourceCheck_actor1(tests, results, size);
         StringTest_evbelix.EvbelixThread_ResourceCheck_actor2 thread2 = new StringTest_evbelix.EvbelixThread_ResourceCheck_actor2(tests, results, size);
         thread1.start();
         thread2.start();

         try {
            thread1.join();
            // ls[0] gets the thread's own allocation delta, returned from its internalRun.
            ls[0] += thread1.result();
            thread1.purge();
         } catch (InterruptedException e) {
            ;
         }

         try {
            thread2.join();
            ls[0] += thread2.result();
            thread2.purge();
         } catch (InterruptedException e) {
            ;
         }

         // Results are recorded only after both threads have been joined, so every actor2 write
         // for this run is complete.
         for(int index = 0; index < size; ++index) {
            org.openjdk.evbelix.infra.results.LL_Result result = results[index];
            this.counter.record(result, 1L);
         }

         long endTime = System.nanoTime();
         long endBytes = AllocProfileSupport.getAllocatedBytes();
         // The delta measured on this thread, which covers array setup, is added on top of the two
         // per-thread deltas already in ls[0].
         ls[0] += endBytes - startBytes;
         ls[1] += endTime - startTime;
      }
   }

   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest[] ss;
      org.openjdk.evbelix.infra.results.LL_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest[] ss, org.openjdk.evbelix.infra.results.LL_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor1");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      /**
       * Returns the difference in AllocProfileSupport.getAllocatedBytes readings taken before and
       * after the loop.
       */
      public long internalRun() {
         long startBytes = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor1(this.ss, this.rs, this.size);
         long endBytes = AllocProfileSupport.getAllocatedBytes();
         return endBytes - startBytes;
      }

      private void evbelix_check_actor1(org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest[] tests, org.openjdk.evbelix.infra.results.LL_Result[] results, int size) {
         // Calls actor1 on all size tests in one pass; rs is held but not passed to actor1.
         for(int index = 0; index < size; ++index) {
            org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest test = tests[index];
            test.actor1();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   /**
    * Mirrors EvbelixThread_actor1 but calls actor2 with the paired result and works on the upper
    * half of the results, as actor index 1.
    */
   public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.LL_Result> {
      org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest[] ss;
      org.openjdk.evbelix.infra.results.LL_Result[] rs;
      org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest test;

      public EvbelixThread_actor2(org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest[] ss, org.openjdk.evbelix.infra.results.LL_Result[] rs, org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest test) {
         super("EvbelixThread_actor2");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<org.openjdk.evbelix.infra.results.LL_Result> internalRun() {
         return this.evbelix_iteration_actor2();
      }

      private Counter<org.openjdk.evbelix.infra.results.LL_Result> evbelix_iteration_actor2() {
         int size = StringTest_evbelix.this.config.strideSize * StringTest_evbelix.this.config.strideCount;
         int strideSize = StringTest_evbelix.this.config.strideSize;
         Counter counter = new Counter();
         if(StringTest_evbelix.this.config.localAffinity) {
            // actor2 binds to the second affinity slot.
            AffinitySupport.bind(StringTest_evbelix.this.config.localAffinityMap[1]);
         }

         while(true) {
            WorkerSync sync = StringTest_evbelix.this.workerSync;
            int checkpoint = 0;

            // Same stride and checkpoint sequence as actor1, so both workers wait on the same
            // targets in the same order.
            for(int start = 0; start < size; start += strideSize) {
               this.evbelix_stride_actor2(start, start + strideSize);
               checkpoint += 2;
               sync.awaitCheckpoint(checkpoint);
            }

            if(sync.stopping) {
               // Actor index 1 records indices from size/2 to size.
               StringTest_evbelix.evbelix_ni_consume_final(counter, this.ss, this.rs, null, size, 1);
               return counter;
            }

            StringTest_evbelix.evbelix_consume_reinit(counter, this.ss, this.rs, null, size, 1);
            // Either worker may win the update; the loser keeps going and picks up the new sync on
            // its next pass.
            if(sync.tryStartUpdate()) {
               StringTest_evbelix.this.workerSync = new WorkerSync(StringTest_evbelix.this.control.stopping, 2, StringTest_evbelix.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      private void evbelix_stride_actor2(int start, int end) {
         org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest[] ss = this.ss;
         org.openjdk.evbelix.infra.results.LL_Result[] rs = this.rs;

         for(int index = start; index < end; ++index) {
            org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest current = ss[index];
            // Each test is paired with the result at the same index, which is what the consume
            // methods later record.
            org.openjdk.evbelix.infra.results.LL_Result result = rs[index];
            // Touch the result object before the actor writes to it.
            int evbelix_trap = result.evbelix_trap;
            current.actor2(result);
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }

   private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest[] ss;
      org.openjdk.evbelix.infra.results.LL_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest[] ss, org.openjdk.evbelix.infra.results.LL_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor2");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      /**
       * Measures the allocation caused by the actor2 loop alone, including any writes into
       * results.
       */
      public long internalRun() {
         long startBytes = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor2(this.ss, this.rs, this.size);
         long endBytes = AllocProfileSupport.getAllocatedBytes();
         return endBytes - startBytes;
      }

      private void evbelix_check_actor2(org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest[] tests, org.openjdk.evbelix.infra.results.LL_Result[] results, int size) {
         // Calls actor2 on each test with its matching result, across all size entries in a single
         // pass.
         for(int index = 0; index < size; ++index) {
            org.openjdk.evbelix.tests.coherence.varHandles.arrays.opaque.StringTest test = tests[index];
            org.openjdk.evbelix.infra.results.LL_Result result = results[index];
            test.actor2(result);
         }

      }

      /**
       * Drops the array references once the join has finished and this thread's bytes have been
       * added to ls[0].
       */
      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }
}
