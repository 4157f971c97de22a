/*
 * Runs a three-thread stress test over many independent test/result pairs and tallies the outcomes
 * in Counters. sanityCheck first runs each actor once on its own thread and then the arbiter. It
 * then lets the config tune its stride count with an estimator that times one full pass and
 * measures allocation. internalRun builds strideSize × strideCount pairs, starts one worker per
 * actor and raises control.stopping after config.time ms. Each worker runs its actor over every
 * pair stride by stride, waiting at a shared WorkerSync checkpoint after each stride. It then
 * judges, records and resets its own third of the pairs and repeats until the WorkerSync says
 * stop.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIIII_Result;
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

public final class L3_L1__S1_L2_S3__S2_Test_jcstress extends Runner<IIIIII_Result> {
   /**
    * Shared by all three workers and replaced between rounds; volatile so that a replacement
    * written by one worker is seen by the others when they read the field at the top of their next
    * round.
    */
   volatile WorkerSync workerSync;

   public L3_L1__S1_L2_S3__S2_Test_jcstress(ForkedTestConfig config) {
      super(config);
   }

   /**
    * The API check runs first, so a failing actor throws here before the resource estimator tunes
    * the config's stride count.
    */
   public void sanityCheck(Counter<IIIIII_Result> counter) throws Throwable {
      this.evbelix_sanityCheck_API(counter);
      this.evbelix_sanityCheck_Resource(counter);
   }

   /**
    * Runs each actor once on one fresh test and joins the threads in order 1, 2, 3, rethrowing the
    * first stored throwable found; the arbiter and the single record happen only after all three
    * threads have joined without one.
    */
   private void evbelix_sanityCheck_API(Counter<IIIIII_Result> counter) throws Throwable {
      L3_L1__S1_L2_S3__S2_Test test = new L3_L1__S1_L2_S3__S2_Test();
      IIIIII_Result result = new IIIIII_Result();
      // The first argument is null; each thread calls its actor on the second, the shared test.
      VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, test, result);
      VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, test, result);
      VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, test, result);
      thread1.start();
      thread2.start();
      thread3.start();
      thread1.join();
      if (thread1.throwable() != null) {
         throw thread1.throwable();
      } else {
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
               // Runs after every join, so by the Java memory model's join rule the arbiter sees
               // all actor writes before the result is recorded.
               test.arbiter(result);
               counter.record(result, 1L);
            }
         }
      }
   }

   private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> counter) throws Throwable {
      // The estimator records into this same counter, so outcomes produced while sizing strides
      // are tallied too.
      this.config.adjustStrideCount(new L3_L1__S1_L2_S3__S2_Test_jcstress.TestResourceEstimator(counter));
   }

   /**
    * Returns the three started workers once the run time has elapsed and stopping is raised; the
    * workers may still be finishing their last rounds.
    */
   public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
      // For example, strideSize 2 and strideCount 5 give 10 pairs, which each worker sweeps as
      // strides [0,2), [2,4) … [8,10).
      int size = this.config.strideSize * this.config.strideCount;
      L3_L1__S1_L2_S3__S2_Test[] tests = new L3_L1__S1_L2_S3__S2_Test[size];
      IIIIII_Result[] results = new IIIIII_Result[size];

      for(int i = 0; i < size; ++i) {
         L3_L1__S1_L2_S3__S2_Test test = new L3_L1__S1_L2_S3__S2_Test();
         IIIIII_Result result = new IIIIII_Result();
         tests[i] = test;
         results[i] = result;
      }

      // The first WorkerSync is built with stopping false and with 3 for the three worker threads.
      this.workerSync = new WorkerSync(false, 3, this.config.spinLoopStyle);
      // Cleared before any worker starts, because each replacement WorkerSync copies this flag.
      this.control.stopping = false;
      if (this.config.localAffinity) {
         try {
            // A binding failure is ignored and the run proceeds unbound.
            AffinitySupport.tryBind();
         } catch (Exception e) {
            ;
         }
      }

      ArrayList threads = new ArrayList(3);
      threads.add(this.new EvbelixThread_actor1(tests, results, null));
      threads.add(this.new EvbelixThread_actor2(tests, results, null));
      threads.add(this.new EvbelixThread_actor3(tests, results, null));
      Iterator iterator = threads.iterator();

      while(iterator.hasNext()) {
         CounterThread thread = (CounterThread)iterator.next();
         thread.start();
      }

      // With a time of 0 or less, stopping is raised at once, but the workers still complete at
      // least the first round, whose WorkerSync was built with stopping false.
      if (this.config.time > 0) {
         try {
            TimeUnit.MILLISECONDS.sleep((long)this.config.time);
         } catch (InterruptedException e) {
            // An interrupt cuts the wait short and the run stops early.
            ;
         }
      }

      // Workers never read this flag directly; it takes effect only when the next WorkerSync is
      // built from it. Each worker therefore runs one full round on a WorkerSync created after
      // this point, and only then does its final consume.
      this.control.stopping = true;
      return threads;
   }

   /**
    * Judges and records the index-th third of the pairs without resetting them, since no round
    * follows. With size 10, indexes 0, 1 and 2 get [0,3), [3,6) and [6,10), so the last third
    * takes the remainder and every pair is consumed exactly once.
    */
   public static void evbelix_ni_consume_final(Counter<IIIIII_Result> counter, L3_L1__S1_L2_S3__S2_Test[] tests, IIIIII_Result[] results, L3_L1__S1_L2_S3__S2_Test test, int size, int index) {
      int from = index * size / 3;
      int to = (index + 1) * size / 3;

      for(int i = from; i < to; ++i) {
         IIIIII_Result result = results[i];
         tests[i].arbiter(result);
         counter.record(result, 1L);
      }

   }

   /**
    * Uses the same thirds as the final consume but readies each pair for the next round. The x
    * fields are cleared after the arbiter has read them, and the r fields are cleared only after
    * record has taken the result.
    */
   public static void evbelix_consume_reinit(Counter<IIIIII_Result> counter, L3_L1__S1_L2_S3__S2_Test[] tests, IIIIII_Result[] results, L3_L1__S1_L2_S3__S2_Test test, int size, int index) {
      int from = index * size / 3;
      int to = (index + 1) * size / 3;

      for(int i = from; i < to; ++i) {
         IIIIII_Result result = results[i];
         L3_L1__S1_L2_S3__S2_Test current = tests[i];
         current.arbiter(result);
         current.x3 = 0;
         current.x1 = 0;
         current.x2 = 0;
         counter.record(result, 1L);
         result.r1 = 0;
         result.r2 = 0;
         result.r3 = 0;
         result.r4 = 0;
         result.r5 = 0;
         result.r6 = 0;
      }

   }

   /**
    * Measures one pass of all three actors over fresh pairs, adding bytes to cnts[0] and
    * nanoseconds to cnts[1], and records the outcomes into the counter.
    */
   private static class TestResourceEstimator implements ResourceEstimator {
      final Counter<IIIIII_Result> counter;

      public TestResourceEstimator(Counter<IIIIII_Result> counter) {
         this.counter = counter;
      }

      /**
       * cnts needs at least two entries; the totals are added to rather than overwritten, so
       * repeated calls accumulate.
       */
      public void runWith(int size, long[] cnts) {
         long startTime = System.nanoTime();
         long startAlloc = AllocProfileSupport.getAllocatedBytes();
         L3_L1__S1_L2_S3__S2_Test[] tests = new L3_L1__S1_L2_S3__S2_Test[size];
         IIIIII_Result[] results = new IIIIII_Result[size];

         for(int i = 0; i < size; ++i) {
            L3_L1__S1_L2_S3__S2_Test test = new L3_L1__S1_L2_S3__S2_Test();
            IIIIII_Result result = new IIIIII_Result();
            results[i] = result;
            tests[i] = test;
         }

         LongThread thread1 = new L3_L1__S1_L2_S3__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor1(tests, results, size);
         LongThread thread2 = new L3_L1__S1_L2_S3__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor2(tests, results, size);
         LongThread thread3 = new L3_L1__S1_L2_S3__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor3(tests, results, size);
         thread1.start();
         thread2.start();
         thread3.start();
         int i = 0;

         // Joins in actor order; an interrupted join skips that thread's count and purge, but the
         // method carries on.
         try {
            thread1.join();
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

         // The arbiter runs on every pair only after all three threads have joined; all results
         // are then recorded in a second pass.
         for(i = 0; i < size; ++i) {
            tests[i].arbiter(results[i]);
         }

         for(i = 0; i < size; ++i) {
            this.counter.record(results[i], 1L);
         }

         long endTime = System.nanoTime();
         long endAlloc = AllocProfileSupport.getAllocatedBytes();
         // cnts[0] thus gets each actor thread's own reported bytes plus the change in
         // getAllocatedBytes measured across this whole method.
         cnts[0] += endAlloc - startAlloc;
         cnts[1] += endTime - startTime;
      }
   }

   /**
    * Runs actor3 over all size tests in a single pass with no checkpoints and reports the bytes
    * allocated meanwhile.
    */
   private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
      L3_L1__S1_L2_S3__S2_Test[] ss;
      IIIIII_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor3(L3_L1__S1_L2_S3__S2_Test[] ss, IIIIII_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor3");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      public long internalRun() {
         long startAlloc = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor3(this.ss, this.rs, this.size);
         // The difference in getAllocatedBytes taken around the loop.
         return AllocProfileSupport.getAllocatedBytes() - startAlloc;
      }

      private void evbelix_check_actor3(L3_L1__S1_L2_S3__S2_Test[] tests, IIIIII_Result[] results, int size) {
         for(int i = 0; i < size; ++i) {
            tests[i].actor3();
         }

      }

      /**
       * Drops the array references after the join so the thread object no longer keeps the
       * estimator's arrays alive.
       */
      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   /**
    * Runs actor2 over every pair in a single pass, passing each pair's result, and reports the
    * allocation delta.
    */
   private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      L3_L1__S1_L2_S3__S2_Test[] ss;
      IIIIII_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor2(L3_L1__S1_L2_S3__S2_Test[] ss, IIIIII_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor2");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      public long internalRun() {
         long startAlloc = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor2(this.ss, this.rs, this.size);
         return AllocProfileSupport.getAllocatedBytes() - startAlloc;
      }

      private void evbelix_check_actor2(L3_L1__S1_L2_S3__S2_Test[] tests, IIIIII_Result[] results, int size) {
         for(int i = 0; i < size; ++i) {
            tests[i].actor2(results[i]);
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   /**
    * Runs actor1 over every pair in a single pass, passing each pair's result, and reports the
    * allocation delta.
    */
   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      L3_L1__S1_L2_S3__S2_Test[] ss;
      IIIIII_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor1(L3_L1__S1_L2_S3__S2_Test[] ss, IIIIII_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor1");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      public long internalRun() {
         long startAlloc = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor1(this.ss, this.rs, this.size);
         return AllocProfileSupport.getAllocatedBytes() - startAlloc;
      }

      private void evbelix_check_actor1(L3_L1__S1_L2_S3__S2_Test[] tests, IIIIII_Result[] results, int size) {
         for(int i = 0; i < size; ++i) {
            tests[i].actor1(results[i]);
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   /**
    * Sanity-check thread that calls actor3 once on s; purge clears all three references after the
    * join.
    */
   private static class EvbelixThread_APICheck_actor3 extends VoidThread {
      L3_L1__S1_L2_S3__S2_Test t;
      L3_L1__S1_L2_S3__S2_Test s;
      IIIIII_Result r;

      public EvbelixThread_APICheck_actor3(L3_L1__S1_L2_S3__S2_Test t, L3_L1__S1_L2_S3__S2_Test s, IIIIII_Result r) {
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
    * Sanity-check thread that calls actor2 once on s with the shared result r.
    */
   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      L3_L1__S1_L2_S3__S2_Test t;
      L3_L1__S1_L2_S3__S2_Test s;
      IIIIII_Result r;

      public EvbelixThread_APICheck_actor2(L3_L1__S1_L2_S3__S2_Test t, L3_L1__S1_L2_S3__S2_Test s, IIIIII_Result r) {
         super("EvbelixThread_APICheck_actor2");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      public void internalRun() {
         this.s.actor2(this.r);
      }

      public void purge() {
         this.t = null;
         this.s = null;
         this.r = null;
      }
   }

   /**
    * Sanity-check thread that calls actor1 once on s with the shared result r.
    */
   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      L3_L1__S1_L2_S3__S2_Test t;
      L3_L1__S1_L2_S3__S2_Test s;
      IIIIII_Result r;

      public EvbelixThread_APICheck_actor1(L3_L1__S1_L2_S3__S2_Test t, L3_L1__S1_L2_S3__S2_Test s, IIIIII_Result r) {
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
    * Worker for actor3, an inner class so that it can read the outer config, control and
    * workerSync; it returns its Counter when a round ends on a stopping WorkerSync.
    */
   public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
      L3_L1__S1_L2_S3__S2_Test[] ss;
      IIIIII_Result[] rs;
      L3_L1__S1_L2_S3__S2_Test test;

      public EvbelixThread_actor3(L3_L1__S1_L2_S3__S2_Test[] ss, IIIIII_Result[] rs, L3_L1__S1_L2_S3__S2_Test test) {
         super("EvbelixThread_actor3");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<IIIIII_Result> internalRun() {
         return this.evbelix_iteration_actor3();
      }

      private Counter<IIIIII_Result> evbelix_iteration_actor3() {
         int size = L3_L1__S1_L2_S3__S2_Test_jcstress.this.config.strideSize * L3_L1__S1_L2_S3__S2_Test_jcstress.this.config.strideCount;
         int strideSize = L3_L1__S1_L2_S3__S2_Test_jcstress.this.config.strideSize;
         Counter counter = new Counter();
         if (L3_L1__S1_L2_S3__S2_Test_jcstress.this.config.localAffinity) {
            // Slot 2 of localAffinityMap is this worker's CPU; the actor1 and actor2 workers use
            // slots 0 and 1.
            AffinitySupport.bind(L3_L1__S1_L2_S3__S2_Test_jcstress.this.config.localAffinityMap[2]);
         }

         while(true) {
            // Read once per round, so every stride and the update below use the same WorkerSync
            // even if another worker installs a new one meanwhile.
            WorkerSync workerSync = L3_L1__S1_L2_S3__S2_Test_jcstress.this.workerSync;

            int checkpoint = 0;
            int start;
            for(start = 0; start < size; start += strideSize) {
               this.evbelix_stride_actor3(start, start + strideSize);
               // The checkpoint rises by 3, the worker count, per stride: after strides 1, 2 and 3
               // it awaits 3, 6 and 9, the same targets the other two workers use.
               checkpoint += 3;
               workerSync.awaitCheckpoint(checkpoint);
            }

            if (workerSync.stopping) {
               L3_L1__S1_L2_S3__S2_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, size, 2);
               return counter;
            }

            // Index 2 means this worker judges and resets pairs [2·size/3, size).
            L3_L1__S1_L2_S3__S2_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, size, 2);
            // Only the worker for which tryStartUpdate returns true builds the next WorkerSync,
            // copying the current control.stopping; every worker then calls postUpdate.
            if (workerSync.tryStartUpdate()) {
               L3_L1__S1_L2_S3__S2_Test_jcstress.this.workerSync = new WorkerSync(L3_L1__S1_L2_S3__S2_Test_jcstress.this.control.stopping, 3, L3_L1__S1_L2_S3__S2_Test_jcstress.this.config.spinLoopStyle);
            }

            workerSync.postUpdate();
         }
      }

      private void evbelix_stride_actor3(int from, int to) {
         L3_L1__S1_L2_S3__S2_Test[] ss = this.ss;
         IIIIII_Result[] rs = this.rs;

         // Calls actor3 with no result, since this actor takes none.
         for(int i = from; i < to; ++i) {
            ss[i].actor3();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }

   public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
      L3_L1__S1_L2_S3__S2_Test[] ss;
      IIIIII_Result[] rs;
      L3_L1__S1_L2_S3__S2_Test test;

      public EvbelixThread_actor2(L3_L1__S1_L2_S3__S2_Test[] ss, IIIIII_Result[] rs, L3_L1__S1_L2_S3__S2_Test test) {
         super("EvbelixThread_actor2");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<IIIIII_Result> internalRun() {
         return this.evbelix_iteration_actor2();
      }

      private Counter<IIIIII_Result> evbelix_iteration_actor2() {
         int size = L3_L1__S1_L2_S3__S2_Test_jcstress.this.config.strideSize * L3_L1__S1_L2_S3__S2_Test_jcstress.this.config.strideCount;
         int strideSize = L3_L1__S1_L2_S3__S2_Test_jcstress.this.config.strideSize;
         Counter counter = new Counter();
         if (L3_L1__S1_L2_S3__S2_Test_jcstress.this.config.localAffinity) {
            // Slot 1 of localAffinityMap belongs to the actor2 worker.
            AffinitySupport.bind(L3_L1__S1_L2_S3__S2_Test_jcstress.this.config.localAffinityMap[1]);
         }

         while(true) {
            WorkerSync workerSync = L3_L1__S1_L2_S3__S2_Test_jcstress.this.workerSync;

            int checkpoint = 0;
            int start;
            for(start = 0; start < size; start += strideSize) {
               this.evbelix_stride_actor2(start, start + strideSize);
               checkpoint += 3;
               workerSync.awaitCheckpoint(checkpoint);
            }

            if (workerSync.stopping) {
               L3_L1__S1_L2_S3__S2_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, size, 1);
               return counter;
            }

            // Index 1 covers pairs [size/3, 2·size/3).
            L3_L1__S1_L2_S3__S2_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, size, 1);
            if (workerSync.tryStartUpdate()) {
               L3_L1__S1_L2_S3__S2_Test_jcstress.this.workerSync = new WorkerSync(L3_L1__S1_L2_S3__S2_Test_jcstress.this.control.stopping, 3, L3_L1__S1_L2_S3__S2_Test_jcstress.this.config.spinLoopStyle);
            }

            workerSync.postUpdate();
         }
      }

      private void evbelix_stride_actor2(int from, int to) {
         L3_L1__S1_L2_S3__S2_Test[] ss = this.ss;
         IIIIII_Result[] rs = this.rs;

         for(int i = from; i < to; ++i) {
            L3_L1__S1_L2_S3__S2_Test test = ss[i];
            IIIIII_Result result = rs[i];
            int evbelix_trap = result.evbelix_trap;
            test.actor2(result);
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }

   public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
      L3_L1__S1_L2_S3__S2_Test[] ss;
      IIIIII_Result[] rs;
      L3_L1__S1_L2_S3__S2_Test test;

      public EvbelixThread_actor1(L3_L1__S1_L2_S3__S2_Test[] ss, IIIIII_Result[] rs, L3_L1__S1_L2_S3__S2_Test test) {
         super("EvbelixThread_actor1");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<IIIIII_Result> internalRun() {
         return this.evbelix_iteration_actor1();
      }

      private Counter<IIIIII_Result> evbelix_iteration_actor1() {
         int size = L3_L1__S1_L2_S3__S2_Test_jcstress.this.config.strideSize * L3_L1__S1_L2_S3__S2_Test_jcstress.this.config.strideCount;
         int strideSize = L3_L1__S1_L2_S3__S2_Test_jcstress.this.config.strideSize;
         Counter counter = new Counter();
         if (L3_L1__S1_L2_S3__S2_Test_jcstress.this.config.localAffinity) {
            // Slot 0 of localAffinityMap belongs to the actor1 worker.
            AffinitySupport.bind(L3_L1__S1_L2_S3__S2_Test_jcstress.this.config.localAffinityMap[0]);
         }

         while(true) {
            WorkerSync workerSync = L3_L1__S1_L2_S3__S2_Test_jcstress.this.workerSync;

            int checkpoint = 0;
            int start;
            for(start = 0; start < size; start += strideSize) {
               this.evbelix_stride_actor1(start, start + strideSize);
               checkpoint += 3;
               workerSync.awaitCheckpoint(checkpoint);
            }

            if (workerSync.stopping) {
               L3_L1__S1_L2_S3__S2_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, size, 0);
               return counter;
            }

            // Index 0 covers pairs [0, size/3).
            L3_L1__S1_L2_S3__S2_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, size, 0);
            if (workerSync.tryStartUpdate()) {
               L3_L1__S1_L2_S3__S2_Test_jcstress.this.workerSync = new WorkerSync(L3_L1__S1_L2_S3__S2_Test_jcstress.this.control.stopping, 3, L3_L1__S1_L2_S3__S2_Test_jcstress.this.config.spinLoopStyle);
            }

            workerSync.postUpdate();
         }
      }

      private void evbelix_stride_actor1(int from, int to) {
         L3_L1__S1_L2_S3__S2_Test[] ss = this.ss;
         IIIIII_Result[] rs = this.rs;

         for(int i = from; i < to; ++i) {
            L3_L1__S1_L2_S3__S2_Test test = ss[i];
            IIIIII_Result result = rs[i];
            int evbelix_trap = result.evbelix_trap;
            test.actor1(result);
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }
}
