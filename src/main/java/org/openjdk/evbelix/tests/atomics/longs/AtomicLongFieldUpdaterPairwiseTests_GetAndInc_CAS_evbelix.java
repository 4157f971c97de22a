/*
 * Runs the two actor methods of one GetAndInc_CAS object on two threads at once, over shared
 * arrays of S objects and JJ_Result holders, and counts how often each result appears. sanityCheck
 * first runs one actor pair on a single S and result to surface exceptions, then lets a
 * ResourceEstimator time and measure allocation so the config can adjust its stride count.
 * internalRun then allocates the arrays, starts both worker threads and sleeps for config.time
 * before setting control.stopping. Each worker walks the arrays in strides, meeting the other at
 * WorkerSync checkpoints, and at the end of every pass counts its half of the results and either
 * returns or refills that half and starts another pass.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.Iterator;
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

/**
 * A Runner specialised to JJ_Result; the two actors share one test object and the same element at
 * each index, and each worker later owns only one half of the arrays when consuming results.
 */
public final class AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix extends Runner<JJ_Result> {
   /**
    * Volatile because workers replace it between passes; each worker reads it once at the start of
    * a pass and uses that instance until the pass ends.
    */
   volatile WorkerSync workerSync;

   public AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix(ForkedTestConfig config) {
      super(config);
   }

   /**
    * The API check must come first, so an actor that throws fails the run before any timing or
    * stride sizing happens.
    */
   public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
      this.evbelix_sanityCheck_API(counter);
      this.evbelix_sanityCheck_Resource(counter);
   }

   private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
      AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
      JJ_Result r = new JJ_Result();
      AtomicLongFieldUpdaterPairwiseTests.GetAndInc_CAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_CAS();
      VoidThread a0 = new AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.EvbelixThread_APICheck_actor1(t, s, r);
      VoidThread a1 = new AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.EvbelixThread_APICheck_actor2(t, s, r);
      a0.start();
      a1.start();
      // a0 is joined and checked before a1, so if a0 threw, that throwable is rethrown and a1 is
      // neither joined nor purged.
      a0.join();
      if (a0.throwable() != null) {
         throw a0.throwable();
      } else {
         a0.purge();
         a1.join();
         if (a1.throwable() != null) {
            throw a1.throwable();
         } else {
            a1.purge();
            // Only reached when neither actor threw; the single combined result is recorded once.
            counter.record(r, 1L);
         }
      }
   }

   private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
      // The estimator records every result it produces into the same counter the API check used.
      this.config.adjustStrideCount(new AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.TestResourceEstimator(counter));
   }

   /**
    * Returns the started threads; no worker stops until control.stopping is set at the end of this
    * method and seen through a WorkerSync.
    */
   public ArrayList<CounterThread<JJ_Result>> internalRun() {
      AtomicLongFieldUpdaterPairwiseTests.GetAndInc_CAS test = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_CAS();
      // Always a whole multiple of strideSize, so every stride in the workers ends exactly at len;
      // for example strideSize 3 and strideCount 4 give 12 elements.
      int len = this.config.strideSize * this.config.strideCount;
      AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
      JJ_Result[] lr = new JJ_Result[len];

      for(int c = 0; c < len; ++c) {
         ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
         lr[c] = new JJ_Result();
      }

      // The first WorkerSync starts with stopping false and two parties, one for each worker
      // thread.
      this.workerSync = new WorkerSync(false, 2, this.config.spinLoopStyle);
      this.control.stopping = false;
      // A failure to bind here is ignored; the workers bind themselves again with
      // AffinitySupport.bind if localAffinity is set.
      if (this.config.localAffinity) {
         try {
            AffinitySupport.tryBind();
         } catch (Exception e) {
            ;
         }
      }

      // Raw list of the two CounterThreads; actor1 is added first, then actor2.
      ArrayList threads = new ArrayList(2);
      threads.add(new AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.EvbelixThread_actor1(ls, lr, test));
      threads.add(new AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.EvbelixThread_actor2(ls, lr, test));
      Iterator it = threads.iterator();

      while(it.hasNext()) {
         CounterThread t = (CounterThread)it.next();
         t.start();
      }

      // An interrupted sleep is swallowed, so stopping is still set and the run ends early rather
      // than failing.
      if (this.config.time > 0L) {
         try {
            TimeUnit.MILLISECONDS.sleep(this.config.time);
         } catch (InterruptedException e) {
            ;
         }
      }

      // Workers do not read this flag directly; it is copied into the next WorkerSync built after
      // a pass, whose stopping field they check.
      this.control.stopping = true;
      return threads;
   }

   /**
    * Records the results in worker a's half without resetting them; used on the final pass, when
    * the arrays will not be reused.
    */
   public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndInc_CAS test, int len, int a) {
      // Splits [0, len) into two halves: with len 7, worker 0 takes indices 0 to 2 and worker 1
      // takes 3 to 6, so the halves neither overlap nor leave a gap.
      int left = a * len / 2;
      int right = (a + 1) * len / 2;

      for(int c = left; c < right; ++c) {
         JJ_Result r = lr[c];
         AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
         cnt.record(r, 1L);
      }

   }

   /**
    * Same half split as the final consumer, but also prepares each element of the half for the
    * next pass.
    */
   public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndInc_CAS test, int len, int a) {
      int left = a * len / 2;
      int right = (a + 1) * len / 2;

      for(int c = left; c < right; ++c) {
         JJ_Result r = lr[c];
         AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
         // A fresh S replaces the old one so the next pass starts from a newly built object.
         ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
         // The result must be recorded before r1 and r2 are cleared; the JJ_Result object itself
         // is kept and reused.
         cnt.record(r, 1L);
         r.r1 = 0L;
         r.r2 = 0L;
      }

   }

   /**
    * Runs actor1 once on one S and result for the API check; a throwable from the actor is read
    * back by the caller through throwable().
    */
   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      AtomicLongFieldUpdaterPairwiseTests.GetAndInc_CAS t;
      AtomicLongFieldUpdaterPairwiseTests.S s;
      JJ_Result r;

      public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.GetAndInc_CAS t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
         super("EvbelixThread_APICheck_actor1");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      public void internalRun() {
         this.t.actor1(this.s, this.r);
      }

      /**
       * Drops the references after the thread is joined so the thread object no longer holds the
       * test objects.
       */
      public void purge() {
         this.t = null;
         this.s = null;
         this.r = null;
      }
   }

   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      AtomicLongFieldUpdaterPairwiseTests.GetAndInc_CAS t;
      AtomicLongFieldUpdaterPairwiseTests.S s;
      JJ_Result r;

      public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.GetAndInc_CAS t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
         super("EvbelixThread_APICheck_actor2");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      public void internalRun() {
         this.t.actor2(this.s, this.r);
      }

      public void purge() {
         this.t = null;
         this.s = null;
         this.r = null;
      }
   }

   /**
    * Runs actor1 over a whole array of size elements and reports how many bytes were allocated
    * while doing so.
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

      /**
       * The allocation counter is read just before and after the loop, so the returned value
       * covers only the actor calls.
       */
      public long internalRun() {
         long alloc1 = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor1(this.ss, this.rs, this.size);
         long alloc2 = AllocProfileSupport.getAllocatedBytes();
         return alloc2 - alloc1;
      }

      private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
         // Builds its own GetAndInc_CAS; the actor2 thread builds a separate one, so only the S
         // and result arrays are shared.
         AtomicLongFieldUpdaterPairwiseTests.GetAndInc_CAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_CAS();

         for(int c = 0; c < size; ++c) {
            t.actor1(ls[c], lr[c]);
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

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

      public long internalRun() {
         long alloc1 = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor2(this.ss, this.rs, this.size);
         long alloc2 = AllocProfileSupport.getAllocatedBytes();
         return alloc2 - alloc1;
      }

      private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
         AtomicLongFieldUpdaterPairwiseTests.GetAndInc_CAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_CAS();

         for(int c = 0; c < size; ++c) {
            t.actor2(ls[c], lr[c]);
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   /**
    * Measures one trial of a given size for adjustStrideCount, feeding allocation and time totals
    * into the array it is given.
    */
   private static class TestResourceEstimator implements ResourceEstimator {
      final Counter<JJ_Result> counter;

      public TestResourceEstimator(Counter<JJ_Result> counter) {
         this.counter = counter;
      }

      /**
       * Adds allocated bytes into cnts[0] and elapsed nanoseconds into cnts[1]; both slots are
       * accumulated, never overwritten.
       */
      public void runWith(int size, long[] cnts) {
         long time1 = System.nanoTime();
         long alloc1 = AllocProfileSupport.getAllocatedBytes();
         AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
         JJ_Result[] lr = new JJ_Result[size];
         AtomicLongFieldUpdaterPairwiseTests.GetAndInc_CAS test = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_CAS();

         for(int c = 0; c < size; ++c) {
            AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
            JJ_Result r = new JJ_Result();
            lr[c] = r;
            ls[c] = s;
         }

         LongThread a0 = new AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.EvbelixThread_ResourceCheck_actor1(ls, lr, size);
         LongThread a1 = new AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.EvbelixThread_ResourceCheck_actor2(ls, lr, size);
         a0.start();
         a1.start();

         // If the join is interrupted, that thread's allocation figure is not added and the thread
         // is not purged.
         try {
            a0.join();
            cnts[0] += a0.result();
            a0.purge();
         } catch (InterruptedException e) {
            ;
         }

         try {
            a1.join();
            cnts[0] += a1.result();
            a1.purge();
         } catch (InterruptedException e) {
            ;
         }

         // Results are recorded only after both threads have been joined, into the counter given
         // at construction.
         for(int c = 0; c < size; ++c) {
            this.counter.record(lr[c], 1L);
         }

         long time2 = System.nanoTime();
         long alloc2 = AllocProfileSupport.getAllocatedBytes();
         // Includes the whole span measured on this thread, setup and counting as well, on top of
         // the per-thread figures added above.
         cnts[0] += alloc2 - alloc1;
         cnts[1] += time2 - time1;
      }
   }

   /**
    * Worker for actor1; an inner class because it reads config, control and workerSync from the
    * enclosing runner.
    */
   public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
      AtomicLongFieldUpdaterPairwiseTests.S[] ss;
      JJ_Result[] rs;
      AtomicLongFieldUpdaterPairwiseTests.GetAndInc_CAS test;

      public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndInc_CAS test) {
         super("EvbelixThread_actor1");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<JJ_Result> internalRun() {
         return this.evbelix_iteration_actor1();
      }

      private Counter<JJ_Result> evbelix_iteration_actor1() {
         // len and stride are read from config once, so a later config change does not affect a
         // running worker.
         int len = AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.this.config.strideSize * AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.this.config.strideCount;
         int stride = AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.this.config.strideSize;
         Counter counter = new Counter();
         // Binds to the first entry of localAffinityMap; the actor2 worker uses the second.
         if (AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.this.config.localAffinity) {
            AffinitySupport.bind(AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.this.config.localAffinityMap[0]);
         }

         while(true) {
            // The instance captured here is used for every checkpoint and the stopping test of
            // this pass, even if the other worker swaps in a new one meanwhile.
            WorkerSync sync = AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.this.workerSync;
            int check = 0;

            // With strideSize 3 and len 12 this runs four strides, passing checkpoint values 2, 4,
            // 6 and 8.
            for(int start = 0; start < len; start += stride) {
               this.evbelix_stride_actor1(start, start + stride);
               check += 2;
               // The value grows by two per stride, matching the two parties given when the
               // WorkerSync was built, so both workers finish a stride before either starts the
               // next.
               sync.awaitCheckpoint(check);
            }

            // stopping comes from the WorkerSync captured at the start of this pass, so a stop
            // request takes effect only at the end of a full pass.
            if (sync.stopping) {
               AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.evbelix_ni_consume_final(counter, this.ss, this.rs, this.test, len, 0);
               return counter;
            }

            // Index 0 selects the lower half of the arrays; the actor2 worker passes 1 for the
            // upper half.
            AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.evbelix_consume_reinit(counter, this.ss, this.rs, this.test, len, 0);
            // When tryStartUpdate returns true, this worker builds the next WorkerSync, copying
            // the current control.stopping into it so a later pass can end the loop.
            if (sync.tryStartUpdate()) {
               AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.this.workerSync = new WorkerSync(AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.this.control.stopping, 2, AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.this.config.spinLoopStyle);
            }

            // Called whether or not this worker built the new WorkerSync.
            sync.postUpdate();
         }
      }

      private void evbelix_stride_actor1(int start, int end) {
         AtomicLongFieldUpdaterPairwiseTests.GetAndInc_CAS lt = this.test;
         AtomicLongFieldUpdaterPairwiseTests.S[] ls = this.ss;
         JJ_Result[] lr = this.rs;

         for(int c = start; c < end; ++c) {
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            JJ_Result r = lr[c];
            // touch the objects before the actor runs
            int trap_r = r.evbelix_trap;
            long trap_s = s.v;
            lt.actor1(s, r);
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }

   /**
    * Worker for actor2, identical to the actor1 worker except for the actor it calls, its affinity
    * entry and the half it consumes.
    */
   public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
      AtomicLongFieldUpdaterPairwiseTests.S[] ss;
      JJ_Result[] rs;
      AtomicLongFieldUpdaterPairwiseTests.GetAndInc_CAS test;

      public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndInc_CAS test) {
         super("EvbelixThread_actor2");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<JJ_Result> internalRun() {
         return this.evbelix_iteration_actor2();
      }

      /**
       * Follows the same pass and checkpoint sequence as the actor1 worker, so both reach the same
       * checkpoint values in the same order.
       */
      private Counter<JJ_Result> evbelix_iteration_actor2() {
         int len = AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.this.config.strideSize * AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.this.config.strideCount;
         int stride = AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.this.config.strideSize;
         Counter counter = new Counter();
         // Uses the second entry of localAffinityMap.
         if (AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.this.config.localAffinity) {
            AffinitySupport.bind(AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.this.config.localAffinityMap[1]);
         }

         while(true) {
            WorkerSync sync = AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.this.workerSync;
            int check = 0;

            for(int start = 0; start < len; start += stride) {
               this.evbelix_stride_actor2(start, start + stride);
               check += 2;
               sync.awaitCheckpoint(check);
            }

            if (sync.stopping) {
               // Index 1 selects the upper half, from len / 2 to len.
               AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.evbelix_ni_consume_final(counter, this.ss, this.rs, this.test, len, 1);
               return counter;
            }

            // Refills only the upper half; the actor1 worker refills the lower half before the
            // next pass.
            AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.evbelix_consume_reinit(counter, this.ss, this.rs, this.test, len, 1);
            if (sync.tryStartUpdate()) {
               AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.this.workerSync = new WorkerSync(AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.this.control.stopping, 2, AtomicLongFieldUpdaterPairwiseTests_GetAndInc_CAS_evbelix.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      private void evbelix_stride_actor2(int start, int end) {
         AtomicLongFieldUpdaterPairwiseTests.GetAndInc_CAS lt = this.test;
         AtomicLongFieldUpdaterPairwiseTests.S[] ls = this.ss;
         JJ_Result[] lr = this.rs;

         for(int c = start; c < end; ++c) {
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            JJ_Result r = lr[c];
            // touch the objects before the actor runs
            int trap_r = r.evbelix_trap;
            long trap_s = s.v;
            lt.actor2(s, r);
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }
}
