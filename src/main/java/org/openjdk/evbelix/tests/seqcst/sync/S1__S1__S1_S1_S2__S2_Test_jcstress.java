/*
 * Runs four actor methods of S1__S1__S1_S1_S2__S2_Test at the same time over many test instances
 * and tallies the II_Result each instance yields. sanityCheck first runs the four actors once on
 * one instance, then hands a resource estimator to the config so it can adjust the stride count.
 * internalRun allocates strideSize * strideCount instances and results, starts four
 * CounterThreads, sleeps for config.time milliseconds and then sets control.stopping. Each worker
 * calls its actor on every instance stride by stride, meeting the others at checkpoints of the
 * shared workerSync. It then judges and records its own quarter of the results, and one worker
 * installs a fresh WorkerSync for the next round.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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
 * Runner subclass bound to II_Result; config and control are inherited fields that every method
 * here reads.
 */
public final class S1__S1__S1_S1_S2__S2_Test_jcstress extends Runner<II_Result> {
   /**
    * Shared by all four workers and replaced after each round; volatile so a reference swapped in
    * by one worker is seen by the others when they read it at the top of their next round.
    */
   volatile WorkerSync workerSync;

   public S1__S1__S1_S1_S2__S2_Test_jcstress(ForkedTestConfig config) {
      super(config);
   }

   /**
    * Two phases in fixed order: the one-shot API run, then the resource estimate, which may change
    * config.strideCount before internalRun reads it.
    */
   public void sanityCheck(Counter<II_Result> counter) throws Throwable {
      this.evbelix_sanityCheck_API(counter);
      this.evbelix_sanityCheck_Resource(counter);
   }

   /**
    * Runs each actor exactly once on a single shared test and result, on four threads, then
    * applies arbiter and records one sample. The first field of each thread is passed null; only
    * the test and result are used.
    */
   private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
      S1__S1__S1_S1_S2__S2_Test test = new S1__S1__S1_S1_S2__S2_Test();
      II_Result result = new II_Result();
      VoidThread thread1 = new S1__S1__S1_S1_S2__S2_Test_jcstress.EvbelixThread_APICheck_actor1(null, test, result);
      VoidThread thread2 = new S1__S1__S1_S1_S2__S2_Test_jcstress.EvbelixThread_APICheck_actor2(null, test, result);
      VoidThread thread3 = new S1__S1__S1_S1_S2__S2_Test_jcstress.EvbelixThread_APICheck_actor3(null, test, result);
      VoidThread thread4 = new S1__S1__S1_S1_S2__S2_Test_jcstress.EvbelixThread_APICheck_actor4(null, test, result);
      // All four start before any join, so the actors can overlap as they do in the real run.
      thread1.start();
      thread2.start();
      thread3.start();
      thread4.start();
      // Threads are joined in order; a throwable from an earlier thread is rethrown at once, so
      // later threads are not joined or purged on that path.
      thread1.join();
      if(thread1.throwable() != null) {
         throw thread1.throwable();
      } else {
         // purge only nulls the thread's references to the test and result; the local variables
         // still hold them for arbiter below.
         thread1.purge();
         thread2.join();
         if(thread2.throwable() != null) {
            throw thread2.throwable();
         } else {
            thread2.purge();
            thread3.join();
            if(thread3.throwable() != null) {
               throw thread3.throwable();
            } else {
               thread3.purge();
               thread4.join();
               if(thread4.throwable() != null) {
                  throw thread4.throwable();
               } else {
                  thread4.purge();
                  // arbiter runs only after all four joins have succeeded, so it sees every
                  // actor's effect.
                  test.arbiter(result);
                  counter.record(result, 1L);
               }
            }
         }
      }
   }

   /**
    * The estimator records into the same counter, so its samples join the ones from the API check.
    */
   private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
      this.config.adjustStrideCount(new S1__S1__S1_S1_S2__S2_Test_jcstress.TestResourceEstimator(counter));
   }

   /**
    * Sets up one round of the stress run and returns the four worker threads; they keep running
    * after return until they observe the stopping flag.
    */
   public ArrayList<CounterThread<II_Result>> internalRun() {
      // Total instance count; with strideSize 5 and strideCount 4 this is 20, and every worker
      // runs its actor on all 20 per round.
      int size = this.config.strideSize * this.config.strideCount;
      S1__S1__S1_S1_S2__S2_Test[] tests = new S1__S1__S1_S1_S2__S2_Test[size];
      II_Result[] results = new II_Result[size];

      // Each index gets its own test and result, so the work at index i by one actor pairs with
      // the same index for the other actors.
      for(int i = 0; i < size; ++i) {
         tests[i] = new S1__S1__S1_S1_S2__S2_Test();
         results[i] = new II_Result();
      }

      // The 4 is the worker count; the first argument is false here, while replacements made by
      // the workers pass control.stopping instead.
      this.workerSync = new WorkerSync(false, 4, this.config.spinLoopStyle);
      // Cleared before the workers start; a stale true would end the run after the first round.
      this.control.stopping = false;
      if(this.config.localAffinity) {
         // Process-wide binding is best effort: any exception is swallowed and the run continues
         // unbound.
         try {
            AffinitySupport.tryBind();
         } catch (Exception e) {
            ;
         }
      }

      // Raw ArrayList holding the four CounterThreads; index in the list matches the actor number
      // and the partition index each worker consumes.
      ArrayList threads = new ArrayList(4);
      threads.add(this.new EvbelixThread_actor1(tests, results, (S1__S1__S1_S1_S2__S2_Test)null));
      threads.add(this.new EvbelixThread_actor2(tests, results, (S1__S1__S1_S1_S2__S2_Test)null));
      threads.add(this.new EvbelixThread_actor3(tests, results, (S1__S1__S1_S1_S2__S2_Test)null));
      threads.add(this.new EvbelixThread_actor4(tests, results, (S1__S1__S1_S1_S2__S2_Test)null));
      Iterator iterator = threads.iterator();

      while(iterator.hasNext()) {
         CounterThread thread = (CounterThread)iterator.next();
         thread.start();
      }

      // With time 0 or less there is no sleep, so stopping is set at once and the workers end
      // after their first full round.
      if(this.config.time > 0) {
         try {
            TimeUnit.MILLISECONDS.sleep((long)this.config.time);
         } catch (InterruptedException e) {
            ;
         }
      }

      // Workers read this flag only through the WorkerSync they build between rounds, so they stop
      // at a round boundary, never mid-stride.
      this.control.stopping = true;
      return threads;
   }

   /**
    * Last consumption when stopping: judges and records the slice for this worker without
    * resetting anything, since no further round will reuse the instances.
    */
   public static void evbelix_ni_consume_final(Counter<II_Result> counter, S1__S1__S1_S1_S2__S2_Test[] tests, II_Result[] results, S1__S1__S1_S1_S2__S2_Test test, int size, int index) {
      // Integer split into four slices; for size 10, indexes 0..3 get [0,2), [2,5), [5,7) and
      // [7,10), which together cover every instance once with no overlap.
      int start = index * size / 4;
      int end = (index + 1) * size / 4;
      int i = start;

      while(i < end) {
         II_Result result = results[i];
         tests[i].arbiter(result);
         counter.record(result, 1L);
         ++i;
      }

   }

   /**
    * Consumption between rounds: judges and records this worker's slice, then zeroes the test
    * fields x1 and x2 and the result fields r1 and r2 so the next round starts from the same
    * state.
    */
   public static void evbelix_consume_reinit(Counter<II_Result> counter, S1__S1__S1_S1_S2__S2_Test[] tests, II_Result[] results, S1__S1__S1_S1_S2__S2_Test test, int size, int index) {
      int start = index * size / 4;
      int end = (index + 1) * size / 4;
      int i = start;

      while(i < end) {
         II_Result result = results[i];
         S1__S1__S1_S1_S2__S2_Test current = tests[i];
         // arbiter must run before the reset, and record must run before r1 and r2 are cleared, or
         // zeros would be tallied instead of the observed values.
         current.arbiter(result);
         current.x1 = 0;
         current.x2 = 0;
         counter.record(result, 1L);
         result.r1 = 0;
         result.r2 = 0;
         ++i;
      }

   }

   /**
    * One-shot thread for the API check; internalRun calls actor1 on s, and the other three
    * APICheck classes differ only in which actor they call.
    */
   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      S1__S1__S1_S1_S2__S2_Test t;
      S1__S1__S1_S1_S2__S2_Test s;
      II_Result r;

      public EvbelixThread_APICheck_actor1(S1__S1__S1_S1_S2__S2_Test t, S1__S1__S1_S1_S2__S2_Test s, II_Result r) {
         super("EvbelixThread_APICheck_actor1");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      public void internalRun() {
         this.s.actor1();
      }

      /**
       * Drops the references so the test and result are not held by the finished thread object.
       */
      public void purge() {
         this.t = null;
         this.s = null;
         this.r = null;
      }
   }

   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      S1__S1__S1_S1_S2__S2_Test t;
      S1__S1__S1_S1_S2__S2_Test s;
      II_Result r;

      public EvbelixThread_APICheck_actor2(S1__S1__S1_S1_S2__S2_Test t, S1__S1__S1_S1_S2__S2_Test s, II_Result r) {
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

   private static class EvbelixThread_APICheck_actor3 extends VoidThread {
      S1__S1__S1_S1_S2__S2_Test t;
      S1__S1__S1_S1_S2__S2_Test s;
      II_Result r;

      public EvbelixThread_APICheck_actor3(S1__S1__S1_S1_S2__S2_Test t, S1__S1__S1_S1_S2__S2_Test s, II_Result r) {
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

   private static class EvbelixThread_APICheck_actor4 extends VoidThread {
      S1__S1__S1_S1_S2__S2_Test t;
      S1__S1__S1_S1_S2__S2_Test s;
      II_Result r;

      public EvbelixThread_APICheck_actor4(S1__S1__S1_S1_S2__S2_Test t, S1__S1__S1_S1_S2__S2_Test s, II_Result r) {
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
    * Resource-estimation worker: runs actor1 over every instance and returns how many bytes this
    * thread allocated while doing so.
    */
   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      S1__S1__S1_S1_S2__S2_Test[] ss;
      II_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor1");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      /**
       * The byte count is the difference of two readings taken on this thread around the actor
       * loop.
       */
      public long internalRun() {
         long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor1(this.ss, this.rs, this.size);
         return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
      }

      /**
       * Covers indexes 0 to size-1; results is passed in but the loop only calls the actor.
       */
      private void evbelix_check_actor1(S1__S1__S1_S1_S2__S2_Test[] tests, II_Result[] results, int size) {
         for(int i = 0; i < size; ++i) {
            tests[i].actor1();
         }

      }

      /**
       * size is an int and is left as is; only the array references are dropped.
       */
      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   /**
    * Same as the actor1 resource worker but calls actor2.
    */
   private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      S1__S1__S1_S1_S2__S2_Test[] ss;
      II_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor2");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      public long internalRun() {
         long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor2(this.ss, this.rs, this.size);
         return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
      }

      private void evbelix_check_actor2(S1__S1__S1_S1_S2__S2_Test[] tests, II_Result[] results, int size) {
         for(int i = 0; i < size; ++i) {
            tests[i].actor2();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   /**
    * Same as the actor1 resource worker but calls actor3.
    */
   private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
      S1__S1__S1_S1_S2__S2_Test[] ss;
      II_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor3");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      public long internalRun() {
         long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor3(this.ss, this.rs, this.size);
         return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
      }

      private void evbelix_check_actor3(S1__S1__S1_S1_S2__S2_Test[] tests, II_Result[] results, int size) {
         for(int i = 0; i < size; ++i) {
            tests[i].actor3();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   /**
    * Same as the actor1 resource worker but calls actor4.
    */
   private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
      S1__S1__S1_S1_S2__S2_Test[] ss;
      II_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor4");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      public long internalRun() {
         long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor4(this.ss, this.rs, this.size);
         return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
      }

      private void evbelix_check_actor4(S1__S1__S1_S1_S2__S2_Test[] tests, II_Result[] results, int size) {
         for(int i = 0; i < size; ++i) {
            tests[i].actor4();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   /**
    * Estimator given to config.adjustStrideCount; each runWith call runs all four actors over a
    * batch of the given size and adds its costs into the caller's array.
    */
   private static class TestResourceEstimator implements ResourceEstimator {
      final Counter<II_Result> counter;

      public TestResourceEstimator(Counter<II_Result> counter) {
         this.counter = counter;
      }

      /**
       * cnts[0] accumulates bytes allocated and cnts[1] elapsed nanoseconds; both are added to,
       * not overwritten, so the caller can sum several calls.
       */
      public void runWith(int size, long[] cnts) {
         // Start readings are taken before the arrays are built, so allocation and time for setup,
         // the actors, arbiter and recording are all included.
         long startTime = System.nanoTime();
         long startAllocated = AllocProfileSupport.getAllocatedBytes();
         S1__S1__S1_S1_S2__S2_Test[] tests = new S1__S1__S1_S1_S2__S2_Test[size];
         II_Result[] results = new II_Result[size];

         for(int i = 0; i < size; ++i) {
            S1__S1__S1_S1_S2__S2_Test test = new S1__S1__S1_S1_S2__S2_Test();
            results[i] = new II_Result();
            tests[i] = test;
         }

         // Each of the four threads gets the same arrays and runs its own actor over every index.
         LongThread thread1 = new S1__S1__S1_S1_S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor1(tests, results, size);
         LongThread thread2 = new S1__S1__S1_S1_S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor2(tests, results, size);
         LongThread thread3 = new S1__S1__S1_S1_S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor3(tests, results, size);
         LongThread thread4 = new S1__S1__S1_S1_S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor4(tests, results, size);
         thread1.start();
         thread2.start();
         thread3.start();
         thread4.start();

         // An interrupted join is swallowed; that thread's byte count is then not added and it is
         // not purged.
         try {
            thread1.join();
            // Per-thread allocation is added here and the overall delta is added again at the end,
            // so cnts[0] counts worker allocation on top of the whole-run figure.
            cnts[0] += thread1.result();
            thread1.purge();
         } catch (InterruptedException e) {
            ;
         }

         try {
            thread2.join();
            cnts[0] += thread2.result();
            thread2.purge();
         } catch (InterruptedException e) {
            ;
         }

         try {
            thread3.join();
            cnts[0] += thread3.result();
            thread3.purge();
         } catch (InterruptedException e) {
            ;
         }

         try {
            thread4.join();
            cnts[0] += thread4.result();
            thread4.purge();
         } catch (InterruptedException e) {
            ;
         }

         // Judging waits until every thread has been joined, so each result reflects all four
         // actors.
         for(int i = 0; i < size; ++i) {
            S1__S1__S1_S1_S2__S2_Test test = tests[i];
            test.arbiter(results[i]);
         }

         // Recording is a separate pass after all judging, into the counter shared with
         // sanityCheck.
         for(int i = 0; i < size; ++i) {
            this.counter.record(results[i], 1L);
         }

         long endTime = System.nanoTime();
         long endAllocated = AllocProfileSupport.getAllocatedBytes();
         // Overall deltas for this call: for example, readings of 1000 and 5000 bytes add 4000 to
         // cnts[0].
         cnts[0] += endAllocated - startAllocated;
         cnts[1] += endTime - startTime;
      }
   }

   /**
    * Main worker for actor1; inner class, so it reads config, control and workerSync from the
    * enclosing runner and consumes partition 0.
    */
   public class EvbelixThread_actor1 extends CounterThread<II_Result> {
      S1__S1__S1_S1_S2__S2_Test[] ss;
      II_Result[] rs;
      S1__S1__S1_S1_S2__S2_Test test;

      public EvbelixThread_actor1(S1__S1__S1_S1_S2__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S1_S2__S2_Test test) {
         super("EvbelixThread_actor1");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      /**
       * The returned counter holds only what this worker recorded from its own slice.
       */
      public Counter<II_Result> internalRun() {
         return this.evbelix_iteration_actor1();
      }

      /**
       * Loops over rounds until a round ends with stopping set, then returns its counter.
       */
      private Counter<II_Result> evbelix_iteration_actor1() {
         int size = S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.strideSize * S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.strideCount;
         int strideSize = S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.strideSize;
         // A fresh counter per worker, so recording needs no sharing between workers.
         Counter counter = new Counter();
         // Binds this thread to the first entry of localAffinityMap; the other workers use entries
         // 1 to 3.
         if(S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.localAffinityMap[0]);
         }

         while(true) {
            // The sync is read once per round, so a replacement stored by another worker during
            // this round is only picked up at the next round.
            WorkerSync sync = S1__S1__S1_S1_S2__S2_Test_jcstress.this.workerSync;
            int checkpoint = 0;

            // With strideCount 3 the checkpoints passed are 4, 8 and 12: one step of 4 per stride,
            // one for each worker.
            for(int start = 0; start < size; start += strideSize) {
               this.evbelix_stride_actor1(start, start + strideSize);
               // Waiting after each stride holds this worker back until the others have reached
               // the same checkpoint, keeping the four actors working on the same stride.
               checkpoint += 4;
               sync.awaitCheckpoint(checkpoint);
            }

            // Checked only after the whole round, so every instance has been run by all actors
            // before the final consumption.
            if(sync.stopping) {
               S1__S1__S1_S1_S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, (S1__S1__S1_S1_S2__S2_Test)null, size, 0);
               return counter;
            }

            // Reset happens before the new sync is published, so this worker's slice is clean
            // before the next round can begin.
            S1__S1__S1_S1_S2__S2_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, (S1__S1__S1_S1_S2__S2_Test)null, size, 0);
            // Only the worker whose tryStartUpdate returns true builds the replacement; the others
            // keep the old sync for postUpdate.
            if(sync.tryStartUpdate()) {
               S1__S1__S1_S1_S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_S1_S2__S2_Test_jcstress.this.control.stopping, 4, S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.spinLoopStyle);
            }

            // Every worker calls postUpdate on the sync of the round just finished, whether or not
            // it built the replacement.
            sync.postUpdate();
         }
      }

      /**
       * Calls actor1 on each index in [start, end); locals hold the arrays for the loop.
       */
      private void evbelix_stride_actor1(int start, int end) {
         S1__S1__S1_S1_S2__S2_Test[] ss = this.ss;
         II_Result[] rs = this.rs;

         for(int i = start; i < end; ++i) {
            ss[i].actor1();
         }

      }

      /**
       * Clears all three references once the worker is finished with them.
       */
      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }

   /**
    * Same as the actor1 worker but calls actor2, binds to localAffinityMap[1] and consumes
    * partition 1.
    */
   public class EvbelixThread_actor2 extends CounterThread<II_Result> {
      S1__S1__S1_S1_S2__S2_Test[] ss;
      II_Result[] rs;
      S1__S1__S1_S1_S2__S2_Test test;

      public EvbelixThread_actor2(S1__S1__S1_S1_S2__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S1_S2__S2_Test test) {
         super("EvbelixThread_actor2");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<II_Result> internalRun() {
         return this.evbelix_iteration_actor2();
      }

      /**
       * Same round and checkpoint loop as actor1, passing index 1 to the consume methods.
       */
      private Counter<II_Result> evbelix_iteration_actor2() {
         int size = S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.strideSize * S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.strideCount;
         int strideSize = S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.strideSize;
         Counter counter = new Counter();
         if(S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.localAffinityMap[1]);
         }

         while(true) {
            WorkerSync sync = S1__S1__S1_S1_S2__S2_Test_jcstress.this.workerSync;
            int checkpoint = 0;

            for(int start = 0; start < size; start += strideSize) {
               this.evbelix_stride_actor2(start, start + strideSize);
               checkpoint += 4;
               sync.awaitCheckpoint(checkpoint);
            }

            if(sync.stopping) {
               S1__S1__S1_S1_S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, (S1__S1__S1_S1_S2__S2_Test)null, size, 1);
               return counter;
            }

            S1__S1__S1_S1_S2__S2_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, (S1__S1__S1_S1_S2__S2_Test)null, size, 1);
            if(sync.tryStartUpdate()) {
               S1__S1__S1_S1_S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_S1_S2__S2_Test_jcstress.this.control.stopping, 4, S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      private void evbelix_stride_actor2(int start, int end) {
         S1__S1__S1_S1_S2__S2_Test[] ss = this.ss;
         II_Result[] rs = this.rs;

         for(int i = start; i < end; ++i) {
            ss[i].actor2();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }

   /**
    * Same as the actor1 worker but calls actor3, binds to localAffinityMap[2] and consumes
    * partition 2.
    */
   public class EvbelixThread_actor3 extends CounterThread<II_Result> {
      S1__S1__S1_S1_S2__S2_Test[] ss;
      II_Result[] rs;
      S1__S1__S1_S1_S2__S2_Test test;

      public EvbelixThread_actor3(S1__S1__S1_S1_S2__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S1_S2__S2_Test test) {
         super("EvbelixThread_actor3");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<II_Result> internalRun() {
         return this.evbelix_iteration_actor3();
      }

      /**
       * Same round and checkpoint loop as actor1, passing index 2 to the consume methods.
       */
      private Counter<II_Result> evbelix_iteration_actor3() {
         int size = S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.strideSize * S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.strideCount;
         int strideSize = S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.strideSize;
         Counter counter = new Counter();
         if(S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.localAffinityMap[2]);
         }

         while(true) {
            WorkerSync sync = S1__S1__S1_S1_S2__S2_Test_jcstress.this.workerSync;
            int checkpoint = 0;

            for(int start = 0; start < size; start += strideSize) {
               this.evbelix_stride_actor3(start, start + strideSize);
               checkpoint += 4;
               sync.awaitCheckpoint(checkpoint);
            }

            if(sync.stopping) {
               S1__S1__S1_S1_S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, (S1__S1__S1_S1_S2__S2_Test)null, size, 2);
               return counter;
            }

            S1__S1__S1_S1_S2__S2_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, (S1__S1__S1_S1_S2__S2_Test)null, size, 2);
            if(sync.tryStartUpdate()) {
               S1__S1__S1_S1_S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_S1_S2__S2_Test_jcstress.this.control.stopping, 4, S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      private void evbelix_stride_actor3(int start, int end) {
         S1__S1__S1_S1_S2__S2_Test[] ss = this.ss;
         II_Result[] rs = this.rs;

         for(int i = start; i < end; ++i) {
            ss[i].actor3();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }

   /**
    * Same as the actor1 worker but calls actor4, binds to localAffinityMap[3] and consumes
    * partition 3, the last slice, whose end is exactly size.
    */
   public class EvbelixThread_actor4 extends CounterThread<II_Result> {
      S1__S1__S1_S1_S2__S2_Test[] ss;
      II_Result[] rs;
      S1__S1__S1_S1_S2__S2_Test test;

      public EvbelixThread_actor4(S1__S1__S1_S1_S2__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S1_S2__S2_Test test) {
         super("EvbelixThread_actor4");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<II_Result> internalRun() {
         return this.evbelix_iteration_actor4();
      }

      /**
       * Same round and checkpoint loop as actor1, passing index 3 to the consume methods.
       */
      private Counter<II_Result> evbelix_iteration_actor4() {
         int size = S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.strideSize * S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.strideCount;
         int strideSize = S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.strideSize;
         Counter counter = new Counter();
         if(S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.localAffinityMap[3]);
         }

         while(true) {
            WorkerSync sync = S1__S1__S1_S1_S2__S2_Test_jcstress.this.workerSync;
            int checkpoint = 0;

            for(int start = 0; start < size; start += strideSize) {
               this.evbelix_stride_actor4(start, start + strideSize);
               checkpoint += 4;
               sync.awaitCheckpoint(checkpoint);
            }

            if(sync.stopping) {
               S1__S1__S1_S1_S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, (S1__S1__S1_S1_S2__S2_Test)null, size, 3);
               return counter;
            }

            S1__S1__S1_S1_S2__S2_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, (S1__S1__S1_S1_S2__S2_Test)null, size, 3);
            // As with the other workers, any of the four may win tryStartUpdate; the stopping
            // value it copies is the one visible at that moment.
            if(sync.tryStartUpdate()) {
               S1__S1__S1_S1_S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_S1_S2__S2_Test_jcstress.this.control.stopping, 4, S1__S1__S1_S1_S2__S2_Test_jcstress.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      private void evbelix_stride_actor4(int start, int end) {
         S1__S1__S1_S1_S2__S2_Test[] ss = this.ss;
         II_Result[] rs = this.rs;

         for(int i = start; i < end; ++i) {
            ss[i].actor4();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }
}
