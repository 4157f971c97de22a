/*
 * Runs a four-actor concurrency test on L1_L2__L2_S2__S1__S1_Test instances, each paired with an
 * LLLLL_Result, and tallies each outcome the arbiter leaves in a Counter. sanityCheck runs first:
 * it runs the four actors once on a single shared instance, then hands a resource estimator to the
 * config so the stride count can be adjusted. internalRun builds strideSize times strideCount
 * slots and starts four CounterThread workers. It then sleeps for config.time milliseconds and
 * raises control.stopping. Each worker runs its actor over every stride, meeting the others at
 * WorkerSync checkpoints, then judges, records and resets its own quarter of the slots, until the
 * current WorkerSync reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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

public final class L1_L2__L2_S2__S1__S1_Test_jcstress extends Runner<LLLLL_Result> {
   /**
    * Shared by the four workers and replaced between passes by whichever worker wins
    * tryStartUpdate; volatile so each worker's read at the top of a pass sees the newest instance.
    */
   volatile WorkerSync workerSync;

   public L1_L2__L2_S2__S1__S1_Test_jcstress(ForkedTestConfig config) {
      super(config);
   }

   /**
    * The API check runs before the resource check, and any actor's exception propagates out, so
    * the resource check never runs after a failed API check.
    */
   public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
      evbelix_sanityCheck_API(counter);
      evbelix_sanityCheck_Resource(counter);
   }

   /**
    * Runs actor1 once on the shared instance s with the shared result r; t is never read here and
    * every caller passes null for it.
    */
   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      L1_L2__L2_S2__S1__S1_Test t;
      L1_L2__L2_S2__S1__S1_Test s;
      LLLLL_Result r;

      public EvbelixThread_APICheck_actor1(L1_L2__L2_S2__S1__S1_Test t, L1_L2__L2_S2__S1__S1_Test s, LLLLL_Result r) {
         super("EvbelixThread_APICheck_actor1");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      public void internalRun() {
         this.s.actor1(this.r);
      }

      /**
       * Drops the references once the thread has been joined, so this thread object no longer
       * keeps the test instance and result reachable.
       */
      public void purge() {
         this.t = null;
         this.s = null;
         this.r = null;
      }
   }

   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      L1_L2__L2_S2__S1__S1_Test t;
      L1_L2__L2_S2__S1__S1_Test s;
      LLLLL_Result r;

      public EvbelixThread_APICheck_actor2(L1_L2__L2_S2__S1__S1_Test t, L1_L2__L2_S2__S1__S1_Test s, LLLLL_Result r) {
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
    * actor3 takes no result argument, so r is only held here so it can be cleared in purge.
    */
   private static class EvbelixThread_APICheck_actor3 extends VoidThread {
      L1_L2__L2_S2__S1__S1_Test t;
      L1_L2__L2_S2__S1__S1_Test s;
      LLLLL_Result r;

      public EvbelixThread_APICheck_actor3(L1_L2__L2_S2__S1__S1_Test t, L1_L2__L2_S2__S1__S1_Test s, LLLLL_Result r) {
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
      L1_L2__L2_S2__S1__S1_Test t;
      L1_L2__L2_S2__S1__S1_Test s;
      LLLLL_Result r;

      public EvbelixThread_APICheck_actor4(L1_L2__L2_S2__S1__S1_Test t, L1_L2__L2_S2__S1__S1_Test s, LLLLL_Result r) {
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
    * All four threads are started before any is joined, so the actors can overlap on the one
    * instance t. Joins go in order A to D; the first throwable found is rethrown, and the threads
    * after it are then not joined or purged.
    */
   private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
      L1_L2__L2_S2__S1__S1_Test t = new L1_L2__L2_S2__S1__S1_Test();
      LLLLL_Result r = new LLLLL_Result();
      VoidThread threadA = new EvbelixThread_APICheck_actor1((L1_L2__L2_S2__S1__S1_Test)null, t, r);
      VoidThread threadB = new EvbelixThread_APICheck_actor2((L1_L2__L2_S2__S1__S1_Test)null, t, r);
      VoidThread threadC = new EvbelixThread_APICheck_actor3((L1_L2__L2_S2__S1__S1_Test)null, t, r);
      VoidThread threadD = new EvbelixThread_APICheck_actor4((L1_L2__L2_S2__S1__S1_Test)null, t, r);
      threadA.start();
      threadB.start();
      threadC.start();
      threadD.start();
      threadA.join();
      if(threadA.throwable() != null) {
         throw threadA.throwable();
      } else {
         threadA.purge();
         threadB.join();
         if(threadB.throwable() != null) {
            throw threadB.throwable();
         } else {
            threadB.purge();
            threadC.join();
            if(threadC.throwable() != null) {
               throw threadC.throwable();
            } else {
               threadC.purge();
               threadD.join();
               if(threadD.throwable() != null) {
                  throw threadD.throwable();
               } else {
                  threadD.purge();
                  // The arbiter runs only after all four joins, and Thread.join gives it a
                  // happens-before edge to every actor's writes. The single outcome is then
                  // recorded with count 1.
                  t.arbiter(r);
                  counter.record(r,0x1L);
               }
            }
         }
      }
   }

   /**
    * Runs actor1 over the first size slots. It returns the difference between
    * AllocProfileSupport.getAllocatedBytes readings taken just before and just after that loop.
    */
   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      L1_L2__L2_S2__S1__S1_Test[] ss;
      LLLLL_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor1(L1_L2__L2_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, int size) {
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

      /**
       * Slot c of ss is always paired with slot c of rs, the same pairing the other three check
       * threads and runWith use.
       */
      private void evbelix_check_actor1(L1_L2__L2_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, int size) {
         for(int c = 0; c < size; ++c) {
            L1_L2__L2_S2__S1__S1_Test s = ss[c];
            LLLLL_Result r = rs[c];
            s.actor1(r);
         }

      }

      /**
       * Only the arrays are cleared; size is a primitive and holds nothing reachable.
       */
      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      L1_L2__L2_S2__S1__S1_Test[] ss;
      LLLLL_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor2(L1_L2__L2_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, int size) {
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

      private void evbelix_check_actor2(L1_L2__L2_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, int size) {
         for(int c = 0; c < size; ++c) {
            L1_L2__L2_S2__S1__S1_Test s = ss[c];
            LLLLL_Result r = rs[c];
            s.actor2(r);
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   /**
    * Same shape as the actor1 check thread, but actor3 takes no result, so rs is passed in and
    * never read.
    */
   private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
      L1_L2__L2_S2__S1__S1_Test[] ss;
      LLLLL_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor3(L1_L2__L2_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, int size) {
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

      private void evbelix_check_actor3(L1_L2__L2_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, int size) {
         for(int c = 0; c < size; ++c) {
            L1_L2__L2_S2__S1__S1_Test s = ss[c];
            s.actor3();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
      L1_L2__L2_S2__S1__S1_Test[] ss;
      LLLLL_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor4(L1_L2__L2_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, int size) {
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

      private void evbelix_check_actor4(L1_L2__L2_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, int size) {
         for(int c = 0; c < size; ++c) {
            L1_L2__L2_S2__S1__S1_Test s = ss[c];
            s.actor4();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   /**
    * Given to config.adjustStrideCount. Its runWith runs one complete round of the test over count
    * fresh slots and adds the measured cost into the caller's track array.
    */
   private static class TestResourceEstimator implements ResourceEstimator {
      final Counter<LLLLL_Result> counter;

      public TestResourceEstimator(Counter<LLLLL_Result> counter) {
         this.counter = counter;
      }

      /**
       * track[0] gains each worker thread's own allocation delta plus the delta over the whole
       * method, and track[1] gains the elapsed nanoseconds. For example, with count 3 it builds 3
       * instance/result pairs, each actor runs 3 times, and the arbiter runs and records 3 times.
       */
      public void runWith(int count, long[] track) {
         long startTime = System.nanoTime();
         long startBytes = AllocProfileSupport.getAllocatedBytes();
         L1_L2__L2_S2__S1__S1_Test[] ss = new L1_L2__L2_S2__S1__S1_Test[count];
         LLLLL_Result[] rs = new LLLLL_Result[count];

         for(int c = 0; c < count; ++c) {
            L1_L2__L2_S2__S1__S1_Test s = new L1_L2__L2_S2__S1__S1_Test();
            LLLLL_Result r = new LLLLL_Result();
            rs[c] = r;
            ss[c] = s;
         }

         // All four threads share the same two arrays and walk slots 0 to count-1, so every slot
         // is touched by all four actors.
         LongThread threadA = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
         LongThread threadB = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
         LongThread threadC = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
         LongThread threadD = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);
         threadA.start();
         threadB.start();
         threadC.start();
         threadD.start();

         // If the join is interrupted, that thread's allocation delta is not added and it is not
         // purged, and the method goes on to the next thread.
         try {
            threadA.join();
            track[0] += threadA.result();
            threadA.purge();
         } catch (InterruptedException e) {
            ;
         }

         try {
            threadB.join();
            track[0] += threadB.result();
            threadB.purge();
         } catch (InterruptedException e) {
            ;
         }

         try {
            threadC.join();
            track[0] += threadC.result();
            threadC.purge();
         } catch (InterruptedException e) {
            ;
         }

         try {
            threadD.join();
            track[0] += threadD.result();
            threadD.purge();
         } catch (InterruptedException e) {
            ;
         }

         // Judging starts only after all four joins, so the arbiter sees the actors' finished
         // writes for every slot.
         for(int c = 0; c < count; ++c) {
            L1_L2__L2_S2__S1__S1_Test s = ss[c];
            LLLLL_Result r = rs[c];
            s.arbiter(r);
         }

         // Recording is kept as a separate loop after all arbiter calls, each outcome with count
         // 1.
         for(int c = 0; c < count; ++c) {
            LLLLL_Result r = rs[c];
            this.counter.record(r,0x1L);
         }

         // Both end readings are taken after recording, so the Counter's own work is included in
         // the time and byte totals.
         long endTime = System.nanoTime();
         long endBytes = AllocProfileSupport.getAllocatedBytes();
         track[0] += endBytes - startBytes;
         track[1] += endTime - startTime;
      }
   }

   private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
      this.config.adjustStrideCount(new TestResourceEstimator(counter));
   }

   /**
    * maxStride is the total slot count. For example, strideSize 10 and strideCount 4 give 40
    * instance/result pairs, walked by each worker in 4 strides of 10.
    */
   public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
      int maxStride = this.config.strideSize * this.config.strideCount;
      L1_L2__L2_S2__S1__S1_Test[] ss = new L1_L2__L2_S2__S1__S1_Test[maxStride];
      LLLLL_Result[] rs = new LLLLL_Result[maxStride];

      for(int c = 0; c < maxStride; ++c) {
         ss[c] = new L1_L2__L2_S2__S1__S1_Test();
         rs[c] = new LLLLL_Result();
      }

      // The first WorkerSync is built with stopping false and four parties, so every worker
      // completes at least one full pass.
      this.workerSync = new WorkerSync(false, 4, this.config.spinLoopStyle);
      this.control.stopping = false;
      // Binds the calling thread when local affinity is on; a failure to bind is ignored and the
      // run goes on unbound.
      if(this.config.localAffinity) {
         try {
            AffinitySupport.tryBind();
         } catch (Exception e) {
            ;
         }
      }

      ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList(4);
      threads.add(0, new EvbelixThread_actor1(ss, rs, (L1_L2__L2_S2__S1__S1_Test)null));
      threads.add(1, new EvbelixThread_actor2(ss, rs, (L1_L2__L2_S2__S1__S1_Test)null));
      threads.add(2, new EvbelixThread_actor3(ss, rs, (L1_L2__L2_S2__S1__S1_Test)null));
      threads.add(3, new EvbelixThread_actor4(ss, rs, (L1_L2__L2_S2__S1__S1_Test)null));

      for(CounterThread<LLLLL_Result> thread : threads) {
         thread.start();
      }

      // With time zero or less there is no sleep, and stopping is raised right after the threads
      // start.
      if(this.config.time > 0) {
         try {
            TimeUnit.MILLISECONDS.sleep((long)this.config.time);
         } catch (InterruptedException e) {
            ;
         }
      }

      // Only control.stopping changes here. Workers see it when a later WorkerSync is built from
      // it between passes, and the list is returned without joining them.
      this.control.stopping = true;
      return threads;
   }

   /**
    * Used on the final pass: judges and records this worker's quarter without clearing anything,
    * since no further pass follows. With maxStride 10, ids 0 to 3 get slots [0,2), [2,5), [5,7)
    * and [7,10). Because the integer bounds only grow with id, the four ranges cover every slot
    * once with no overlap.
    */
   public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, L1_L2__L2_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, L1_L2__L2_S2__S1__S1_Test _dummy_, int maxStride, int id) {
      int from = id * maxStride / 4;
      int to = (id + 1) * maxStride / 4;

      for(int c = from; c < to; ++c) {
         LLLLL_Result r = rs[c];
         L1_L2__L2_S2__S1__S1_Test s = ss[c];
         s.arbiter(r);
         counter.record(r,0x1L);
      }

   }

   /**
    * Judges and records this worker's quarter, then resets those slots to null so the next pass's
    * actors start from the same state as freshly built objects.
    */
   public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, L1_L2__L2_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, L1_L2__L2_S2__S1__S1_Test _dummy_, int maxStride, int id) {
      // This is the same split as in evbelix_ni_consume_final, so the slots this worker clears
      // are exactly the slots it judged and recorded.
      int from = id * maxStride / 4;
      int to = (id + 1) * maxStride / 4;

      for(int c = from; c < to; ++c) {
         LLLLL_Result r = rs[c];
         L1_L2__L2_S2__S1__S1_Test s = ss[c];
         s.arbiter(r);
         // The instance fields are nulled only after arbiter has read them for this slot.
         s.x1 = null;
         s.x2 = null;
         counter.record(r,0x1L);
         // The result fields are nulled only after record has taken the outcome, so the counted
         // value is the one the actors and arbiter left.
         r.r1 = null;
         r.r2 = null;
         r.r3 = null;
         r.r4 = null;
         r.r5 = null;
      }

   }

   /**
    * An inner (non-static) class, so it can reach the runner's config, control and workerSync.
    * This is the worker for actor1: affinity map slot 0 and quarter id 0. test is always null from
    * internalRun.
    */
   public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
      L1_L2__L2_S2__S1__S1_Test[] ss;
      LLLLL_Result[] rs;
      L1_L2__L2_S2__S1__S1_Test test;

      public EvbelixThread_actor1(L1_L2__L2_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, L1_L2__L2_S2__S1__S1_Test test) {
         super("EvbelixThread_actor1");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<LLLLL_Result> internalRun() {
         return this.evbelix_iteration_actor1();
      }

      /**
       * Each pass runs actor1 over every stride. After each stride it bumps checkpoint by 4, the
       * party count given to WorkerSync, and awaits it. With strideCount 3 the checkpoints are 4,
       * 8 and 12, and a pass has exactly strideCount strides because maxStride is strideSize times
       * strideCount.
       */
      private Counter<LLLLL_Result> evbelix_iteration_actor1() {
         int maxStride = L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.strideSize * L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.strideCount;
         int stride = L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.strideSize;
         Counter<LLLLL_Result> counter = new Counter();
         if(L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.localAffinityMap[0]);
         }

         while(true) {
            // The field is read once per pass into a local, so all checkpoints and the stopping
            // test in that pass use the same WorkerSync even if another worker installs a new one.
            WorkerSync sync = L1_L2__L2_S2__S1__S1_Test_jcstress.this.workerSync;
            int checkpoint = 0;

            for(int c = 0; c < maxStride; c += stride) {
               this.evbelix_stride_actor1(c, c + stride);
               checkpoint += 4;
               sync.awaitCheckpoint(checkpoint);
            }

            // stopping is fixed when the WorkerSync is built, so every worker sharing this sync
            // takes the same branch at the end of the pass.
            if(sync.stopping) {
               L1_L2__L2_S2__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, (L1_L2__L2_S2__S1__S1_Test)null, maxStride, 0);
               return counter;
            }

            // The reset covers only this worker's quarter. Only the worker for which
            // tryStartUpdate returns true builds the next WorkerSync, carrying the current
            // control.stopping, and each worker then calls postUpdate on the old one.
            L1_L2__L2_S2__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, (L1_L2__L2_S2__S1__S1_Test)null, maxStride, 0);
            if(sync.tryStartUpdate()) {
               L1_L2__L2_S2__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__L2_S2__S1__S1_Test_jcstress.this.control.stopping, 4, L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      /**
       * Runs actor1 on slots from to to-1, using local copies of the array fields in the loop.
       */
      private void evbelix_stride_actor1(int from, int to) {
         L1_L2__L2_S2__S1__S1_Test[] ss = this.ss;
         LLLLL_Result[] rs = this.rs;

         int c;
         for(c = from; c < to; ++c) {
            L1_L2__L2_S2__S1__S1_Test s = ss[c];
            LLLLL_Result r = rs[c];
            int evbelix_trap = r.evbelix_trap;
            s.actor1(r);
         }

      }

      /**
       * Clears the arrays and the test reference once the thread is done with them.
       */
      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }

   /**
    * Same loop as the actor1 worker, but it runs actor2, binds to affinity map slot 1 and judges
    * quarter id 1.
    */
   public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
      L1_L2__L2_S2__S1__S1_Test[] ss;
      LLLLL_Result[] rs;
      L1_L2__L2_S2__S1__S1_Test test;

      public EvbelixThread_actor2(L1_L2__L2_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, L1_L2__L2_S2__S1__S1_Test test) {
         super("EvbelixThread_actor2");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<LLLLL_Result> internalRun() {
         return this.evbelix_iteration_actor2();
      }

      private Counter<LLLLL_Result> evbelix_iteration_actor2() {
         int maxStride = L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.strideSize * L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.strideCount;
         int stride = L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.strideSize;
         Counter<LLLLL_Result> counter = new Counter();
         if(L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.localAffinityMap[1]);
         }

         while(true) {
            WorkerSync sync = L1_L2__L2_S2__S1__S1_Test_jcstress.this.workerSync;
            int checkpoint = 0;

            for(int c = 0; c < maxStride; c += stride) {
               this.evbelix_stride_actor2(c, c + stride);
               checkpoint += 4;
               sync.awaitCheckpoint(checkpoint);
            }

            // The id passed to the consume methods must match this worker's index in the threads
            // list, so the four quarters are each handled exactly once.
            if(sync.stopping) {
               L1_L2__L2_S2__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, (L1_L2__L2_S2__S1__S1_Test)null, maxStride, 1);
               return counter;
            }

            L1_L2__L2_S2__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, (L1_L2__L2_S2__S1__S1_Test)null, maxStride, 1);
            if(sync.tryStartUpdate()) {
               L1_L2__L2_S2__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__L2_S2__S1__S1_Test_jcstress.this.control.stopping, 4, L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      private void evbelix_stride_actor2(int from, int to) {
         L1_L2__L2_S2__S1__S1_Test[] ss = this.ss;
         LLLLL_Result[] rs = this.rs;

         int c;
         for(c = from; c < to; ++c) {
            L1_L2__L2_S2__S1__S1_Test s = ss[c];
            LLLLL_Result r = rs[c];
            int evbelix_trap = r.evbelix_trap;
            s.actor2(r);
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }

   /**
    * Same loop as the actor1 worker, but it runs actor3, binds to affinity map slot 2 and judges
    * quarter id 2.
    */
   public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
      L1_L2__L2_S2__S1__S1_Test[] ss;
      LLLLL_Result[] rs;
      L1_L2__L2_S2__S1__S1_Test test;

      public EvbelixThread_actor3(L1_L2__L2_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, L1_L2__L2_S2__S1__S1_Test test) {
         super("EvbelixThread_actor3");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<LLLLL_Result> internalRun() {
         return this.evbelix_iteration_actor3();
      }

      private Counter<LLLLL_Result> evbelix_iteration_actor3() {
         int maxStride = L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.strideSize * L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.strideCount;
         int stride = L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.strideSize;
         Counter<LLLLL_Result> counter = new Counter();
         if(L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.localAffinityMap[2]);
         }

         while(true) {
            WorkerSync sync = L1_L2__L2_S2__S1__S1_Test_jcstress.this.workerSync;
            int checkpoint = 0;

            for(int c = 0; c < maxStride; c += stride) {
               this.evbelix_stride_actor3(c, c + stride);
               checkpoint += 4;
               sync.awaitCheckpoint(checkpoint);
            }

            if(sync.stopping) {
               L1_L2__L2_S2__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, (L1_L2__L2_S2__S1__S1_Test)null, maxStride, 2);
               return counter;
            }

            L1_L2__L2_S2__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, (L1_L2__L2_S2__S1__S1_Test)null, maxStride, 2);
            if(sync.tryStartUpdate()) {
               L1_L2__L2_S2__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__L2_S2__S1__S1_Test_jcstress.this.control.stopping, 4, L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      /**
       * actor3 takes no result argument, so only the instance array is used for each slot.
       */
      private void evbelix_stride_actor3(int from, int to) {
         L1_L2__L2_S2__S1__S1_Test[] ss = this.ss;
         LLLLL_Result[] rs = this.rs;

         int c;
         for(c = from; c < to; ++c) {
            L1_L2__L2_S2__S1__S1_Test s = ss[c];
            s.actor3();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }

   /**
    * Same loop as the actor1 worker, but it runs actor4, binds to affinity map slot 3 and judges
    * the last quarter, id 3, which always ends at maxStride.
    */
   public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
      L1_L2__L2_S2__S1__S1_Test[] ss;
      LLLLL_Result[] rs;
      L1_L2__L2_S2__S1__S1_Test test;

      public EvbelixThread_actor4(L1_L2__L2_S2__S1__S1_Test[] ss, LLLLL_Result[] rs, L1_L2__L2_S2__S1__S1_Test test) {
         super("EvbelixThread_actor4");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<LLLLL_Result> internalRun() {
         return this.evbelix_iteration_actor4();
      }

      private Counter<LLLLL_Result> evbelix_iteration_actor4() {
         int maxStride = L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.strideSize * L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.strideCount;
         int stride = L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.strideSize;
         Counter<LLLLL_Result> counter = new Counter();
         if(L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.localAffinityMap[3]);
         }

         while(true) {
            WorkerSync sync = L1_L2__L2_S2__S1__S1_Test_jcstress.this.workerSync;
            int checkpoint = 0;

            for(int c = 0; c < maxStride; c += stride) {
               this.evbelix_stride_actor4(c, c + stride);
               checkpoint += 4;
               sync.awaitCheckpoint(checkpoint);
            }

            if(sync.stopping) {
               L1_L2__L2_S2__S1__S1_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, (L1_L2__L2_S2__S1__S1_Test)null, maxStride, 3);
               return counter;
            }

            L1_L2__L2_S2__S1__S1_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, (L1_L2__L2_S2__S1__S1_Test)null, maxStride, 3);
            if(sync.tryStartUpdate()) {
               L1_L2__L2_S2__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__L2_S2__S1__S1_Test_jcstress.this.control.stopping, 4, L1_L2__L2_S2__S1__S1_Test_jcstress.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      /**
       * actor4 takes no result argument, so only the instance array is used for each slot.
       */
      private void evbelix_stride_actor4(int from, int to) {
         L1_L2__L2_S2__S1__S1_Test[] ss = this.ss;
         LLLLL_Result[] rs = this.rs;

         int c;
         for(c = from; c < to; ++c) {
            L1_L2__L2_S2__S1__S1_Test s = ss[c];
            s.actor4();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }
}
