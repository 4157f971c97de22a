/*
 * Drives a four-actor test on L1_S1_L2__S1__S1__S2_Test through the Runner lifecycle. sanityCheck
 * first runs every actor once on a single shared instance and arbitrates it. It then lets the
 * config resize strideCount from a TestResourceEstimator trial. internalRun allocates strideSize ×
 * strideCount test/result pairs, starts four CounterThreads that sweep all pairs stride by stride
 * and meet at WorkerSync checkpoints, then sleeps config.time ms and sets control.stopping. After
 * each sweep every thread arbitrates, records and resets its own quarter of the pairs, and the
 * shared workerSync field is replaced by one that carries the stop flag to the workers.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.Iterator;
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
 * Each actor index has three runner shapes here: an APICheck VoidThread for one call, a
 * ResourceCheck LongThread that measures allocation, and a CounterThread for the timed run. Only
 * actor1 receives an IIII_Result; actors 2 to 4 take no arguments.
 */
public final class L1_S1_L2__S1__S1__S2_Test_jcstress extends Runner<IIII_Result> {
   /**
    * Read by each worker at the start of every sweep and replaced between sweeps by the worker
    * whose tryStartUpdate returns true. Volatile so a replacement is seen by the other workers on
    * their next read; internalRun writes the first one before starting them.
    */
   volatile WorkerSync workerSync;

   public L1_S1_L2__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
      super(config);
   }

   /**
    * The API check runs before the resource check, so a failing actor or arbiter throws before any
    * sizing trial is spent; both record into the same counter.
    */
   public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
      this.evbelix_sanityCheck_API(counter);
      this.evbelix_sanityCheck_Resource(counter);
   }

   /**
    * One test and one result are shared by all four threads, so this is a single concurrent pass.
    * Threads are joined in order 1 to 4 and the first stored throwable is rethrown at once, which
    * leaves any later threads unjoined; only when all four finish without a throwable is the
    * arbiter run and one sample recorded.
    */
   private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
      L1_S1_L2__S1__S1__S2_Test test = new L1_S1_L2__S1__S1__S2_Test();
      IIII_Result result = new IIII_Result();
      // The first constructor argument fills the thread's t field with null; internalRun works
      // through s and r.
      VoidThread thread1 = new L1_S1_L2__S1__S1__S2_Test_jcstress.EvbelixThread_APICheck_actor1(null, test, result);
      VoidThread thread2 = new L1_S1_L2__S1__S1__S2_Test_jcstress.EvbelixThread_APICheck_actor2(null, test, result);
      VoidThread thread3 = new L1_S1_L2__S1__S1__S2_Test_jcstress.EvbelixThread_APICheck_actor3(null, test, result);
      VoidThread thread4 = new L1_S1_L2__S1__S1__S2_Test_jcstress.EvbelixThread_APICheck_actor4(null, test, result);
      thread1.start();
      thread2.start();
      thread3.start();
      thread4.start();
      thread1.join();
      Throwable throwable = thread1.throwable();
      if(throwable != null) {
         throw throwable;
      } else {
         thread1.purge();
         thread2.join();
         throwable = thread2.throwable();
         if(throwable != null) {
            throw throwable;
         } else {
            thread2.purge();
            thread3.join();
            throwable = thread3.throwable();
            if(throwable != null) {
               throw throwable;
            } else {
               thread3.purge();
               thread4.join();
               throwable = thread4.throwable();
               if(throwable != null) {
                  throw throwable;
               } else {
                  thread4.purge();
                  // The arbiter runs only after every thread has been joined, so it reads the
                  // final state of the shared test and result.
                  test.arbiter(result);
                  counter.record(result, 1L);
               }
            }
         }
      }
   }

   private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
      // adjustStrideCount drives the estimator, whose runWith records each trial's arbitrated
      // results into this same counter.
      this.config.adjustStrideCount(new L1_S1_L2__S1__S1__S2_Test_jcstress.TestResourceEstimator(counter));
   }

   public ArrayList<CounterThread<IIII_Result>> internalRun() {
      // One test/result pair per slot; for example strideSize 100 and strideCount 4 give 400
      // pairs, which every worker sweeps in four strides per round.
      int size = this.config.strideSize * this.config.strideCount;
      L1_S1_L2__S1__S1__S2_Test[] tests = new L1_S1_L2__S1__S1__S2_Test[size];
      IIII_Result[] results = new IIII_Result[size];

      // Every slot gets its own pair up front and all four workers index into these same arrays,
      // so slot i is where the four actors meet.
      for(int i = 0; i < size; ++i) {
         tests[i] = new L1_S1_L2__S1__S1__S2_Test();
         results[i] = new IIII_Result();
      }

      // Built for 4 parties with stopping false, so the first sweep's stop test sees false; the
      // stop request set below reaches workers through a later WorkerSync constructed from
      // control.stopping.
      this.workerSync = new WorkerSync(false, 4, this.config.spinLoopStyle);
      // Cleared before the workers start, since each replacement WorkerSync copies this flag when
      // it is built.
      this.control.stopping = false;
      if(this.config.localAffinity) {
         // Binding here is best effort: any Exception from tryBind is dropped and the run
         // continues.
         try {
            AffinitySupport.tryBind();
         } catch (Exception e) {
            ;
         }
      }

      // Threads are added in actor order 1 to 4; each worker passes its own fixed index 0 to 3 to
      // the consume helpers to pick its quarter, and uses the same index into localAffinityMap.
      ArrayList threads = new ArrayList(4);
      threads.add(new L1_S1_L2__S1__S1__S2_Test_jcstress.EvbelixThread_actor1(tests, results, null));
      threads.add(new L1_S1_L2__S1__S1__S2_Test_jcstress.EvbelixThread_actor2(tests, results, null));
      threads.add(new L1_S1_L2__S1__S1__S2_Test_jcstress.EvbelixThread_actor3(tests, results, null));
      threads.add(new L1_S1_L2__S1__S1__S2_Test_jcstress.EvbelixThread_actor4(tests, results, null));
      Iterator iterator = threads.iterator();

      while(iterator.hasNext()) {
         CounterThread thread = (CounterThread)iterator.next();
         thread.start();
      }

      // With time 0 or negative there is no sleep and stopping is set at once; workers still
      // finish the sweep in progress and stop only after seeing a WorkerSync built with stopping
      // true. An interrupt just cuts the sleep short.
      if(this.config.time > 0) {
         try {
            TimeUnit.MILLISECONDS.sleep(this.config.time);
         } catch (InterruptedException e) {
            ;
         }
      }

      // The threads are returned still running; they stop once a swapped-in WorkerSync carries
      // this flag, and each one's Counter holds what it recorded.
      this.control.stopping = true;
      return threads;
   }

   /**
    * Final-round collection for worker index 0 to 3: it arbitrates and records its contiguous
    * quarter of the slots without resetting them, since no further sweep follows. The bounds use
    * integer division, so for size 10 the four ranges are 0-2, 2-5, 5-7 and 7-10, which tile the
    * array with no gap or overlap even when size is not a multiple of 4.
    */
   public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S1_L2__S1__S1__S2_Test[] tests, IIII_Result[] results, L1_S1_L2__S1__S1__S2_Test test, int size, int index) {
      int start = index * size / 4;
      int end = (index + 1) * size / 4;

      for(int i = start; i < end; ++i) {
         IIII_Result result = results[i];
         tests[i].arbiter(result);
         counter.record(result, 1L);
      }

   }

   /**
    * Same quarter split as evbelix_ni_consume_final, but each slot is reset after recording so the
    * next sweep can reuse it. Test fields x1 and x2 and result fields r1 to r4 are zeroed, and
    * recording happens before the result is cleared, so the counter sees the arbitrated values.
    */
   public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S1_L2__S1__S1__S2_Test[] tests, IIII_Result[] results, L1_S1_L2__S1__S1__S2_Test test, int size, int index) {
      int start = index * size / 4;
      int end = (index + 1) * size / 4;

      for(int i = start; i < end; ++i) {
         IIII_Result result = results[i];
         L1_S1_L2__S1__S1__S2_Test current = tests[i];
         current.arbiter(result);
         current.x1 = 0;
         current.x2 = 0;
         counter.record(result, 1L);
         result.r1 = 0;
         result.r2 = 0;
         result.r3 = 0;
         result.r4 = 0;
      }

   }

   /**
    * Runs actor3 once on the shared test s; purge clears the references after the join so the
    * thread object no longer keeps the test reachable.
    */
   private static class EvbelixThread_APICheck_actor3 extends VoidThread {
      L1_S1_L2__S1__S1__S2_Test t;
      L1_S1_L2__S1__S1__S2_Test s;
      IIII_Result r;

      public EvbelixThread_APICheck_actor3(L1_S1_L2__S1__S1__S2_Test t, L1_S1_L2__S1__S1__S2_Test s, IIII_Result r) {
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
    * Runs actor4 once on the shared test s, with the same purge behaviour as the other API-check
    * threads.
    */
   private static class EvbelixThread_APICheck_actor4 extends VoidThread {
      L1_S1_L2__S1__S1__S2_Test t;
      L1_S1_L2__S1__S1__S2_Test s;
      IIII_Result r;

      public EvbelixThread_APICheck_actor4(L1_S1_L2__S1__S1__S2_Test t, L1_S1_L2__S1__S1__S2_Test s, IIII_Result r) {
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
    * Runs actor2 once on the shared test s, with the same purge behaviour as the other API-check
    * threads.
    */
   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      L1_S1_L2__S1__S1__S2_Test t;
      L1_S1_L2__S1__S1__S2_Test s;
      IIII_Result r;

      public EvbelixThread_APICheck_actor2(L1_S1_L2__S1__S1__S2_Test t, L1_S1_L2__S1__S1__S2_Test s, IIII_Result r) {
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

   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      L1_S1_L2__S1__S1__S2_Test t;
      L1_S1_L2__S1__S1__S2_Test s;
      IIII_Result r;

      public EvbelixThread_APICheck_actor1(L1_S1_L2__S1__S1__S2_Test t, L1_S1_L2__S1__S1__S2_Test s, IIII_Result r) {
         super("EvbelixThread_APICheck_actor1");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      public void internalRun() {
         // actor1 is the only actor handed the shared result, so it is the only one here that
         // writes into r directly.
         this.s.actor1(this.r);
      }

      public void purge() {
         this.t = null;
         this.s = null;
         this.r = null;
      }
   }

   /**
    * Timed worker for actor1 with index 0. It repeats full sweeps over all slots until it sees a
    * stopping WorkerSync, then returns its Counter of results recorded for slots 0 to size/4.
    */
   public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
      L1_S1_L2__S1__S1__S2_Test[] ss;
      IIII_Result[] rs;
      L1_S1_L2__S1__S1__S2_Test test;

      public EvbelixThread_actor1(L1_S1_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1_L2__S1__S1__S2_Test test) {
         super("EvbelixThread_actor1");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<IIII_Result> internalRun() {
         return this.evbelix_iteration_actor1();
      }

      private Counter<IIII_Result> evbelix_iteration_actor1() {
         // Same product as in internalRun, so size equals the length of the shared arrays.
         int size = L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize * L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideCount;
         int strideSize = L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize;
         Counter counter = new Counter();
         // Pins this worker to localAffinityMap entry 0; the other workers use entries 1 to 3.
         if(L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinityMap[0]);
         }

         while(true) {
            int checkpoint = 0;
            // Captured once per round: the stride waits, the stopping test and postUpdate all go
            // through this instance even if the field is replaced meanwhile.
            WorkerSync sync = L1_S1_L2__S1__S1__S2_Test_jcstress.this.workerSync;

            int start;
            // For strideSize 100 and size 400 this runs strides 0-100 through 300-400 and passes
            // checkpoints 4, 8, 12 and 16; the step of 4 matches the party count given to
            // WorkerSync.
            for(start = 0; start < size; start += strideSize) {
               this.evbelix_stride_actor1(start, start + strideSize);
               checkpoint += 4;
               sync.awaitCheckpoint(checkpoint);
            }

            // The stop test comes only after a full sweep, so this worker has run actor1 on every
            // slot before the final collection.
            if(sync.stopping) {
               L1_S1_L2__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, size, 0);
               return counter;
            }

            // Collects and resets this worker's quarter before the next sweep reuses those slots.
            L1_S1_L2__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, size, 0);
            // The worker for which tryStartUpdate returns true installs the next WorkerSync,
            // copying control.stopping at that moment; that copy is how the main thread's stop
            // request reaches the next round.
            if(sync.tryStartUpdate()) {
               L1_S1_L2__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1_L2__S1__S1__S2_Test_jcstress.this.control.stopping, 4, L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.spinLoopStyle);
            }

            // Every worker calls postUpdate on the old sync, whether or not it installed the
            // replacement, before looping back to read workerSync again.
            sync.postUpdate();
         }
      }

      private void evbelix_stride_actor1(int start, int end) {
         L1_S1_L2__S1__S1__S2_Test[] ss = this.ss;
         IIII_Result[] rs = this.rs;

         // Each slot pairs its own test with its own result, so actor1 writes only into the result
         // of the slot it is running.
         for(int i = start; i < end; ++i) {
            L1_S1_L2__S1__S1__S2_Test test = ss[i];
            IIII_Result result = rs[i];
            // touch the result before the actor writes to it
            int evbelix_trap = result.evbelix_trap;
            test.actor1(result);
         }

      }

      /**
       * Drops the array references so the finished thread object no longer keeps the slots
       * reachable.
       */
      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }

   /**
    * Same round structure as the actor1 worker, with index 1, localAffinityMap entry 1 and the
    * second quarter of the slots. actor2 takes no result, so rs is used only by the consume
    * helpers.
    */
   public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
      L1_S1_L2__S1__S1__S2_Test[] ss;
      IIII_Result[] rs;
      L1_S1_L2__S1__S1__S2_Test test;

      public EvbelixThread_actor2(L1_S1_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1_L2__S1__S1__S2_Test test) {
         super("EvbelixThread_actor2");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<IIII_Result> internalRun() {
         return this.evbelix_iteration_actor2();
      }

      private Counter<IIII_Result> evbelix_iteration_actor2() {
         int size = L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize * L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideCount;
         int strideSize = L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize;
         Counter counter = new Counter();
         if(L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinityMap[1]);
         }

         while(true) {
            int checkpoint = 0;
            WorkerSync sync = L1_S1_L2__S1__S1__S2_Test_jcstress.this.workerSync;

            int start;
            for(start = 0; start < size; start += strideSize) {
               this.evbelix_stride_actor2(start, start + strideSize);
               checkpoint += 4;
               sync.awaitCheckpoint(checkpoint);
            }

            if(sync.stopping) {
               // Index 1 selects slots size/4 up to size/2 for this worker's final collection.
               L1_S1_L2__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, size, 1);
               return counter;
            }

            L1_S1_L2__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, size, 1);
            if(sync.tryStartUpdate()) {
               L1_S1_L2__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1_L2__S1__S1__S2_Test_jcstress.this.control.stopping, 4, L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      private void evbelix_stride_actor2(int start, int end) {
         L1_S1_L2__S1__S1__S2_Test[] ss = this.ss;
         IIII_Result[] rs = this.rs;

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
    * Same round structure as the actor1 worker, with index 2, localAffinityMap entry 2 and the
    * third quarter of the slots.
    */
   public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
      L1_S1_L2__S1__S1__S2_Test[] ss;
      IIII_Result[] rs;
      L1_S1_L2__S1__S1__S2_Test test;

      public EvbelixThread_actor3(L1_S1_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1_L2__S1__S1__S2_Test test) {
         super("EvbelixThread_actor3");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<IIII_Result> internalRun() {
         return this.evbelix_iteration_actor3();
      }

      private Counter<IIII_Result> evbelix_iteration_actor3() {
         int size = L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize * L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideCount;
         int strideSize = L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize;
         Counter counter = new Counter();
         if(L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinityMap[2]);
         }

         while(true) {
            int checkpoint = 0;
            WorkerSync sync = L1_S1_L2__S1__S1__S2_Test_jcstress.this.workerSync;

            int start;
            for(start = 0; start < size; start += strideSize) {
               this.evbelix_stride_actor3(start, start + strideSize);
               checkpoint += 4;
               sync.awaitCheckpoint(checkpoint);
            }

            if(sync.stopping) {
               L1_S1_L2__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, size, 2);
               return counter;
            }

            L1_S1_L2__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, size, 2);
            if(sync.tryStartUpdate()) {
               L1_S1_L2__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1_L2__S1__S1__S2_Test_jcstress.this.control.stopping, 4, L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      private void evbelix_stride_actor3(int start, int end) {
         L1_S1_L2__S1__S1__S2_Test[] ss = this.ss;
         IIII_Result[] rs = this.rs;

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
    * Same round structure as the actor1 worker, with index 3, localAffinityMap entry 3 and the
    * last quarter, ending at size.
    */
   public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
      L1_S1_L2__S1__S1__S2_Test[] ss;
      IIII_Result[] rs;
      L1_S1_L2__S1__S1__S2_Test test;

      public EvbelixThread_actor4(L1_S1_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1_L2__S1__S1__S2_Test test) {
         super("EvbelixThread_actor4");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<IIII_Result> internalRun() {
         return this.evbelix_iteration_actor4();
      }

      private Counter<IIII_Result> evbelix_iteration_actor4() {
         int size = L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize * L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideCount;
         int strideSize = L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.strideSize;
         Counter counter = new Counter();
         if(L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.localAffinityMap[3]);
         }

         while(true) {
            int checkpoint = 0;
            WorkerSync sync = L1_S1_L2__S1__S1__S2_Test_jcstress.this.workerSync;

            int start;
            for(start = 0; start < size; start += strideSize) {
               this.evbelix_stride_actor4(start, start + strideSize);
               checkpoint += 4;
               sync.awaitCheckpoint(checkpoint);
            }

            if(sync.stopping) {
               L1_S1_L2__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, size, 3);
               return counter;
            }

            L1_S1_L2__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, size, 3);
            if(sync.tryStartUpdate()) {
               L1_S1_L2__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1_L2__S1__S1__S2_Test_jcstress.this.control.stopping, 4, L1_S1_L2__S1__S1__S2_Test_jcstress.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      private void evbelix_stride_actor4(int start, int end) {
         L1_S1_L2__S1__S1__S2_Test[] ss = this.ss;
         IIII_Result[] rs = this.rs;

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

   /**
    * Runs actor4 over all size slots in a single pass with no checkpoints, and returns the change
    * in getAllocatedBytes across that pass as its result.
    */
   private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
      L1_S1_L2__S1__S1__S2_Test[] ss;
      IIII_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor4(L1_S1_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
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

      private void evbelix_check_actor4(L1_S1_L2__S1__S1__S2_Test[] tests, IIII_Result[] results, int size) {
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
    * Same single measured pass as the other resource checks, calling actor3 on every slot.
    */
   private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
      L1_S1_L2__S1__S1__S2_Test[] ss;
      IIII_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor3(L1_S1_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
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

      private void evbelix_check_actor3(L1_S1_L2__S1__S1__S2_Test[] tests, IIII_Result[] results, int size) {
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
    * Same single measured pass as the other resource checks, calling actor2 on every slot.
    */
   private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      L1_S1_L2__S1__S1__S2_Test[] ss;
      IIII_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor2(L1_S1_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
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

      private void evbelix_check_actor2(L1_S1_L2__S1__S1__S2_Test[] tests, IIII_Result[] results, int size) {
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
    * Same single measured pass for actor1, the only resource check that writes into results[i].
    */
   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      L1_S1_L2__S1__S1__S2_Test[] ss;
      IIII_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor1(L1_S1_L2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor1");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      public long internalRun() {
         long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor1(this.ss, this.rs, this.size);
         return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
      }

      private void evbelix_check_actor1(L1_S1_L2__S1__S1__S2_Test[] tests, IIII_Result[] results, int size) {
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
    * Trial run used for sizing: builds size fresh pairs, runs all four actors over them
    * concurrently once, then arbitrates and records every slot and adds allocation and time
    * figures to counts.
    */
   private static class TestResourceEstimator implements ResourceEstimator {
      final Counter<IIII_Result> counter;

      public TestResourceEstimator(Counter<IIII_Result> counter) {
         this.counter = counter;
      }

      /**
       * counts[0] gets each worker's own byte delta and then the getAllocatedBytes delta across
       * the whole call; counts[1] gets elapsed nanoseconds. Both are added to rather than set, so
       * a caller can sum several trials in one array.
       */
      public void runWith(int size, long[] counts) {
         long startTime = System.nanoTime();
         // startBytes is read before the arrays and pairs are allocated, so their allocation falls
         // inside the measured delta.
         long startBytes = AllocProfileSupport.getAllocatedBytes();
         L1_S1_L2__S1__S1__S2_Test[] tests = new L1_S1_L2__S1__S1__S2_Test[size];
         IIII_Result[] results = new IIII_Result[size];

         for(int i = 0; i < size; ++i) {
            L1_S1_L2__S1__S1__S2_Test test = new L1_S1_L2__S1__S1__S2_Test();
            results[i] = new IIII_Result();
            tests[i] = test;
         }

         LongThread thread1 = new L1_S1_L2__S1__S1__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor1(tests, results, size);
         LongThread thread2 = new L1_S1_L2__S1__S1__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor2(tests, results, size);
         LongThread thread3 = new L1_S1_L2__S1__S1__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor3(tests, results, size);
         LongThread thread4 = new L1_S1_L2__S1__S1__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor4(tests, results, size);
         thread1.start();
         thread2.start();
         thread3.start();
         thread4.start();

         // An interrupted join skips that thread's result and purge, and the trial goes on to the
         // next thread.
         try {
            thread1.join();
            counts[0] += thread1.result();
            thread1.purge();
         } catch (InterruptedException e) {
            ;
         }

         try {
            thread2.join();
            counts[0] += thread2.result();
            thread2.purge();
         } catch (InterruptedException e) {
            ;
         }

         try {
            thread3.join();
            counts[0] += thread3.result();
            thread3.purge();
         } catch (InterruptedException e) {
            ;
         }

         try {
            thread4.join();
            counts[0] += thread4.result();
            thread4.purge();
         } catch (InterruptedException e) {
            ;
         }

         // Arbitration starts only after all four joins, and recording is a separate pass after
         // every slot has been arbitrated.
         for(int i = 0; i < size; ++i) {
            tests[i].arbiter(results[i]);
         }

         for(int i = 0; i < size; ++i) {
            this.counter.record(results[i], 1L);
         }

         // The end readings come after recording, so counter work is included in both the time and
         // the byte figures.
         long endTime = System.nanoTime();
         long endBytes = AllocProfileSupport.getAllocatedBytes();
         counts[0] += endBytes - startBytes;
         counts[1] += endTime - startTime;
      }
   }
}
