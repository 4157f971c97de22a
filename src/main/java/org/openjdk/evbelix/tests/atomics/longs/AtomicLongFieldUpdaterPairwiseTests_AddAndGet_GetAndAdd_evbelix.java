/*
 * Runs a two-thread stress test in which one actor method and a second actor method work on shared
 * S objects and write into JJ_Result objects, then counts how often each result occurs.
 * sanityCheck runs first: it runs both actors once on fresh objects, then hands a resource
 * estimator to the config so the stride count can be tuned. internalRun then fills arrays of
 * strideSize times strideCount slots and starts one CounterThread per actor. It sleeps for the
 * configured time and then raises control.stopping. Each round, the two threads walk the arrays
 * stride by stride, meeting at WorkerSync checkpoints. Each thread records and resets its own half
 * of the slots, and a fresh WorkerSync is published for the next round.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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

public final class AtomicLongFieldUpdaterPairwiseTests_AddAndGet_GetAndAdd_evbelix extends Runner<JJ_Result> {

   public AtomicLongFieldUpdaterPairwiseTests_AddAndGet_GetAndAdd_evbelix(ForkedTestConfig config) {
      super(config);
   }

   @Override
   public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
      evbelix_sanityCheck_API(counter);
      evbelix_sanityCheck_Resource(counter);
   }

   /**
    * Runs actor1 once on the given objects for the API sanity check; purge drops the references
    * after the thread has been joined.
    */
   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndAdd t;
      AtomicLongFieldUpdaterPairwiseTests.S s;
      JJ_Result r;

      public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndAdd t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
         super("EvbelixThread_APICheck_actor1");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      @Override
      public void internalRun() {
         t.actor1(s, r);
      }

      @Override
      public void purge() {
         t = null;
         s = null;
         r = null;
      }
   }

   /**
    * Same as the actor1 check thread, but calls actor2 on the same shared S and JJ_Result.
    */
   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndAdd t;
      AtomicLongFieldUpdaterPairwiseTests.S s;
      JJ_Result r;

      public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndAdd t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
         super("EvbelixThread_APICheck_actor2");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      @Override
      public void internalRun() {
         t.actor2(s, r);
      }

      @Override
      public void purge() {
         t = null;
         s = null;
         r = null;
      }
   }

   /**
    * Both threads share one S, one JJ_Result and one test instance, so the single recorded result
    * reflects the two actors running together. A throwable from the first actor is rethrown before
    * the second thread is joined.
    */
   private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
      AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
      JJ_Result r = new JJ_Result();
      AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndAdd t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndAdd();
      VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
      VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
      a0.start();
      a1.start();
      a0.join();
      if (a0.throwable() != null) {
         throw a0.throwable();
      }
      a0.purge();
      a1.join();
      if (a1.throwable() != null) {
         throw a1.throwable();
      }
      a1.purge();
      counter.record(r, 1);
   }

   /**
    * Runs actor1 over every slot of the given arrays and returns the number of bytes allocated
    * during that loop, as reported by AllocProfileSupport.
    */
   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      AtomicLongFieldUpdaterPairwiseTests.S[] ss;
      JJ_Result[] rs;
      int size;

       public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor1");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      @Override
      public long internalRun() {
         // The allocation reading is taken on this thread before and after the loop, so the
         // difference covers only this actor's work.
         long a1 = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor1(ss, rs, size);
         long a2 = AllocProfileSupport.getAllocatedBytes();
         return a2 - a1;
      }

      private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
         AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndAdd t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndAdd();
         for (int c = 0; c < size; c++) {
            t.actor1(ls[c], lr[c]);
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
      }

   }

   /**
    * Mirror of the actor1 resource thread that runs actor2 over the same arrays and returns its
    * allocation delta.
    */
   private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      AtomicLongFieldUpdaterPairwiseTests.S[] ss;
      JJ_Result[] rs;
      int size;

       public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor2");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      @Override
      public long internalRun() {
         long a1 = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor2(ss, rs, size);
         long a2 = AllocProfileSupport.getAllocatedBytes();
         return a2 - a1;
      }

      private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
         AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndAdd t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndAdd();
         for (int c = 0; c < size; c++) {
            t.actor2(ls[c], lr[c]);
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
      }

   }

   /**
    * Runs one full pass of both actors over size fresh slots and adds the cost to cnts. cnts[0]
    * collects allocated bytes and cnts[1] collects elapsed nanoseconds.
    */
   private static class TestResourceEstimator implements ResourceEstimator {

      final Counter<JJ_Result> counter;

      public TestResourceEstimator(Counter<JJ_Result> counter) {
         this.counter = counter;
      }

      @Override
      public void runWith(int size, long[] cnts) {
         long time1 = System.nanoTime();
         long alloc1 = AllocProfileSupport.getAllocatedBytes();

         // Each slot gets its own S and JJ_Result, so slot c is touched by actor1 and actor2
         // together and by no other slot's work.
         AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
         JJ_Result[] lr = new JJ_Result[size];
         AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndAdd test = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndAdd();
         for (int c = 0; c < size; c++) {
            AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
            JJ_Result r = new JJ_Result();
            lr[c] = r;
            ls[c] = s;
         }

         LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
         LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
         a0.start();
         a1.start();

         // If a join is interrupted, that thread's allocation is left out of cnts[0] and its purge
         // is skipped, but recording still goes on.
         try {
            a0.join();
            cnts[0] += a0.result();
            a0.purge();
         } catch (InterruptedException e) {
            // do nothing
         }
         try {
            a1.join();
            cnts[0] += a1.result();
            a1.purge();
         } catch (InterruptedException e) {
            // do nothing
         }

         // Every slot is recorded with count 1, so size results reach the counter on each call.
         for (int c = 0; c < size; c++) {
            counter.record(lr[c], 1);
         }

         long time2 = System.nanoTime();
         long alloc2 = AllocProfileSupport.getAllocatedBytes();
         // This outer delta is read on the calling thread and is added on top of the two actor
         // deltas already summed above.
         cnts[0] += (alloc2 - alloc1);
         cnts[1] += (time2 - time1);
      }
   }

   /**
    * The config's adjustStrideCount receives an estimator whose runWith reports allocation and
    * time for a given size; results recorded there go to the sanity counter.
    */
   private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
      config.adjustStrideCount(new TestResourceEstimator(counter));
   }

   /**
    * Volatile so that a WorkerSync replaced by one actor thread is seen by the other at the top of
    * its next round.
    */
   volatile WorkerSync workerSync;

   @Override
   public ArrayList<CounterThread<JJ_Result>> internalRun() {
      AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndAdd test = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndAdd();
      // Total slots per round; for example, strideSize 100 and strideCount 10 give 1000 slots,
      // walked in 10 strides.
      int len = config.strideSize * config.strideCount;
      AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
      JJ_Result[] lr = new JJ_Result[len];
      for (int c = 0; c < len; c++) {
         ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
         lr[c] = new JJ_Result();
      }

      // The first sync is built with stopping false, so at least one full round runs before either
      // thread can stop.
      workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
      control.stopping = false;
      // Failure to bind affinity is ignored, and the run goes on unbound.
      if (config.localAffinity) {
         try {
            AffinitySupport.tryBind();
         } catch (Exception e) {
            // do nothing
         }
      }

      ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<CounterThread<JJ_Result>>(2);
      threads.add(new EvbelixThread_actor1(ls, lr, test));
      threads.add(new EvbelixThread_actor2(ls, lr, test));

      for (CounterThread<JJ_Result> t : threads) {
         t.start();
      }

      // With a time of zero or less, stopping is raised at once, and the threads stop after the
      // round that sees it. The threads are returned still running, without a join.
      if (config.time > 0) {
         try {
            TimeUnit.MILLISECONDS.sleep(config.time);
         } catch (InterruptedException e) {
            // do nothing
         }
      }

      control.stopping = true;

      return threads;
   }

   /**
    * Records each result in this actor's half of the slots without resetting anything. left is
    * a*len/2 and right is (a+1)*len/2. With len 7, actor 0 takes 0..2 and actor 1 takes 3..6, so
    * the halves cover every slot once even for odd len.
    */
   public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndAdd test, int len, int a) {
      int left = (a * len / 2);
      int right = ((a + 1) * len / 2);
      for (int c = left; c < right; c++) {
         JJ_Result r = lr[c];
         AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
         cnt.record(r, 1);
      }
   }

   /**
    * Over the same half as above, swaps in a fresh S, records the result, then zeroes r1 and r2 so
    * the next round starts from clean state. The record has to come before the reset, or the
    * zeroed values would be counted.
    */
   public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndAdd test, int len, int a) {
      int left = (a * len / 2);
      int right = ((a + 1) * len / 2);
      for (int c = left; c < right; c++) {
         JJ_Result r = lr[c];
         AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
         ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
         cnt.record(r, 1);
         r.r1 = 0;
         r.r2 = 0;
      }
   }

   /**
    * Worker for actor1: it keeps running rounds over the whole array until a round's WorkerSync
    * says stop, and returns the counts for slot half 0.
    */
   public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
      AtomicLongFieldUpdaterPairwiseTests.S[] ss;
      JJ_Result[] rs;
      AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndAdd test;

       public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndAdd test) {
         super("EvbelixThread_actor1");
         this.ss = ss;
         this.rs = rs;
         this.test = test;

      }

      @Override
      public Counter<JJ_Result> internalRun() {
         return evbelix_iteration_actor1();
      }

      /*
       * Iteration running routine
       */
      private Counter<JJ_Result> evbelix_iteration_actor1() {
         // A stride size that does not divide evenly cannot occur, because len is built as
         // strideSize times strideCount, so the last stride ends exactly at len.
         int len = config.strideSize * config.strideCount;
         int stride = config.strideSize;
         Counter<JJ_Result> counter = new Counter<JJ_Result>();

         if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[0]);
         }

         while (true) {
            // Pick up the current worker, and do the test:
            WorkerSync sync = workerSync;
            int check = 0;
            for (int start = 0; start < len; start += stride) {
               evbelix_stride_actor1(start, (start + stride));
               // The checkpoint value rises by 2 after each stride, matching the two workers given
               // to WorkerSync. Both threads pass the same sequence, so neither moves past a
               // checkpoint the other has not reached.
               check += 2;
               sync.awaitCheckpoint(check);
            }
            // Done with the stride.

            // Check if they asked us to stop:
            if (sync.stopping) {
               evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
               break;
            }

            // Record this half's results and reset its state for the next round
            evbelix_consume_reinit(counter, ss, rs, test, len, 0);

            // Initiate the new run, or start waiting for others
            if (sync.tryStartUpdate()) {
               workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
            }
            sync.postUpdate();
         }

         return counter;
      }

      /**
       * Runs actor1 on slots start up to end - 1, reading the fields into locals first. The S and
       * JJ_Result fields are read before each actor call.
       */
      private void evbelix_stride_actor1(int start, int end) {
         AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndAdd lt = test;
         AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
         JJ_Result[] lr = rs;

         for (int c = start; c < end; c++) {
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            JJ_Result r = lr[c];
            int trap_r = r.evbelix_trap;
            long trap_s = s.v;

            lt.actor1(s, r);
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
         test = null;
      }
   }

   /**
    * Worker for actor2: it uses the same round and checkpoint protocol as actor1, and consumes
    * slot half 1.
    */
   public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
      AtomicLongFieldUpdaterPairwiseTests.S[] ss;
      JJ_Result[] rs;
      AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndAdd test;

       public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndAdd test) {
         super("EvbelixThread_actor2");
         this.ss = ss;
         this.rs = rs;
         this.test = test;

      }

      @Override
      public Counter<JJ_Result> internalRun() {
         return evbelix_iteration_actor2();
      }

      /*
       * Iteration running routine
       */
      private Counter<JJ_Result> evbelix_iteration_actor2() {
         int len = config.strideSize * config.strideCount;
         int stride = config.strideSize;
         Counter<JJ_Result> counter = new Counter<JJ_Result>();

         if (config.localAffinity) {
            // Binds to the second entry of the affinity map, while actor1 takes the first.
            AffinitySupport.bind(config.localAffinityMap[1]);
         }

         while (true) {
            // Pick up the current worker, and do the test:
            WorkerSync sync = workerSync;
            int check = 0;
            for (int start = 0; start < len; start += stride) {
               evbelix_stride_actor2(start, (start + stride));
               check += 2;
               sync.awaitCheckpoint(check);
            }
            // Done with the stride.

            // Check if they asked us to stop:
            if (sync.stopping) {
               evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
               break;
            }

            // Record this half's results and reset its state for the next round
            evbelix_consume_reinit(counter, ss, rs, test, len, 1);

            // Initiate the new run, or start waiting for others
            if (sync.tryStartUpdate()) {
               workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
            }
            sync.postUpdate();
         }

         return counter;
      }

      /**
       * Runs actor2 on slots start up to end - 1, reading the S and JJ_Result fields before each
       * call, as the actor1 stride does.
       */
      private void evbelix_stride_actor2(int start, int end) {
         AtomicLongFieldUpdaterPairwiseTests.AddAndGet_GetAndAdd lt = test;
         AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
         JJ_Result[] lr = rs;

         for (int c = start; c < end; c++) {
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            JJ_Result r = lr[c];
            int trap_r = r.evbelix_trap;
            long trap_s = s.v;

            lt.actor2(s, r);
         }
      }

      /**
       * Drops the array and test references once the runner is done with this thread.
       */
      @Override
      public void purge() {
         ss = null;
         rs = null;
         test = null;
      }
   }


}
