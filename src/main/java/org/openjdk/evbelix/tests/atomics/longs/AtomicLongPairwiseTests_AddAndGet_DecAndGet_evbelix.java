/*
 * Runs the actor1 and actor2 methods of AtomicLongPairwiseTests.AddAndGet_DecAndGet on two threads
 * against shared S objects and tallies each JJ_Result into a Counter. sanityCheck first runs a
 * single pair once, then hands a TestResourceEstimator to config.adjustStrideCount, which can time
 * and measure allocation of runs of a chosen size. internalRun builds strideSize * strideCount
 * state/result pairs, starts one worker per actor, sleeps for config.time milliseconds and then
 * raises control.stopping. Each worker walks every index in strides, calling awaitCheckpoint on
 * the current WorkerSync after each stride; after a pass it records and resets its own half of the
 * results. One worker then installs a new WorkerSync carrying the current stopping flag, and the
 * pass run under a stopping sync records its half without reset and returns.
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

public final class AtomicLongPairwiseTests_AddAndGet_DecAndGet_evbelix extends Runner<JJ_Result> {

   /**
    * Swapped by whichever worker wins tryStartUpdate; volatile so the other worker sees the new
    * object when it reads the field at the start of its next pass.
    */
   volatile WorkerSync workerSync;

   public AtomicLongPairwiseTests_AddAndGet_DecAndGet_evbelix(ForkedTestConfig config) {
      super(config);
   }

   /**
    * Both checks feed the same counter: one single-pair run, then whatever runs the estimator is
    * asked for.
    */
   @Override
   public void sanityCheck(@SuppressWarnings("rawtypes") Counter<JJ_Result> counter) throws Throwable {
      evbelix_sanityCheck_API(counter);
      evbelix_sanityCheck_Resource(counter);
   }
   /**
    * Runs actor1 once on the state and result shared with the actor2 thread, so both actors touch
    * the same S and JJ_Result.
    */
   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      AtomicLongPairwiseTests.AddAndGet_DecAndGet t;
      AtomicLongPairwiseTests.S s;
      JJ_Result r;

      public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.AddAndGet_DecAndGet t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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

   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      AtomicLongPairwiseTests.AddAndGet_DecAndGet t;
      AtomicLongPairwiseTests.S s;
      JJ_Result r;

      public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.AddAndGet_DecAndGet t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
    * Runs one actor1/actor2 pair on two threads and records the single result once. A throwable
    * from a0 is rethrown before a1 is joined.
    */
   private void evbelix_sanityCheck_API(@SuppressWarnings("rawtypes") Counter<JJ_Result> counter) throws Throwable {
      AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
      JJ_Result r = new JJ_Result();

      AtomicLongPairwiseTests.AddAndGet_DecAndGet t = new AtomicLongPairwiseTests.AddAndGet_DecAndGet();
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

      // One S and one JJ_Result means exactly one result to record here.
      counter.record(r, 1);
   }

   /**
    * Returns the bytes that AllocProfileSupport reports as allocated between the start and end of
    * its actor1 loop over the first size entries.
    */
   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      AtomicLongPairwiseTests.S[] ss;
      JJ_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor1");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      @Override
      public long internalRun() {
         long a1 = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor1(ss, rs, size);
         long a2 = AllocProfileSupport.getAllocatedBytes();
         return (a2 - a1);
      }

      /**
       * A fresh test object is made per run; each index pairs ls[c] with lr[c], and the actor2
       * thread walks the same indices.
       */
      private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
         AtomicLongPairwiseTests.AddAndGet_DecAndGet t = new AtomicLongPairwiseTests.AddAndGet_DecAndGet();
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

   private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      AtomicLongPairwiseTests.S[] ss;
      JJ_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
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
         return (a2 - a1);
      }

      private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
         AtomicLongPairwiseTests.AddAndGet_DecAndGet t = new AtomicLongPairwiseTests.AddAndGet_DecAndGet();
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
    * Lets the config probe a batch of a given size: each call adds allocated bytes to cnts[0] and
    * elapsed nanoseconds to cnts[1], so repeated calls accumulate.
    */
   private static class TestResourceEstimator implements ResourceEstimator {

      final @SuppressWarnings("rawtypes") Counter<JJ_Result> counter;

      public TestResourceEstimator(@SuppressWarnings("rawtypes") Counter<JJ_Result> counter) {
         this.counter = counter;
      }

      @Override
      @SuppressWarnings({"UnusedAssignment", "UnusedDeclaration"})
      public void runWith(int size, long[] cnts) {
         // Measurements start before the arrays are filled, so allocation and time for building
         // size S/JJ_Result pairs are included.
         long time1 = System.nanoTime();
         long alloc1 = AllocProfileSupport.getAllocatedBytes();
         AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
         JJ_Result[] lr = new JJ_Result[size];
         AtomicLongPairwiseTests.AddAndGet_DecAndGet t = new AtomicLongPairwiseTests.AddAndGet_DecAndGet();
         for (int c = 0; c < size; c++) {
            AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
            JJ_Result r = new JJ_Result();
            lr[c] = r;
            ls[c] = s;
         }
         // Both threads get the same arrays and walk the same indices concurrently.
         LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
         LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

         a0.start();
         a1.start();
         try {
            a0.join();
            // Adds the thread's own allocation delta; the whole-run delta is also added at the
            // end, so cnts[0] includes both.
            cnts[0] += a0.result();
            a0.purge();
         } catch (InterruptedException ex) {
            // do nothing
         }

         try {
            a1.join();
            cnts[0] += a1.result();
            a1.purge();
         } catch (InterruptedException ex) {
            // do nothing
         }

         // Results are recorded only after both joins, so each entry holds the outcome of both
         // actors.
         for (int c = 0; c < size; c++) {
            counter.record(lr[c], 1);
         }

         long time2 = System.nanoTime();
         long alloc2 = AllocProfileSupport.getAllocatedBytes();
         // For example, alloc1 = 1000 and alloc2 = 5000 add 4000 bytes here, on top of the two
         // thread deltas added above.
         cnts[0] += (alloc2 - alloc1);
         cnts[1] += (time2 - time1);
      }

   }

   private void evbelix_sanityCheck_Resource(@SuppressWarnings("rawtypes") final Counter<JJ_Result> counter) throws Throwable {
      // The estimator's counter is the one passed to sanityCheck, so results from these probe runs
      // are recorded there too.
      config.adjustStrideCount(new TestResourceEstimator(counter));
   }

   @Override
   public ArrayList<CounterThread<JJ_Result>> internalRun() {
      AtomicLongPairwiseTests.AddAndGet_DecAndGet test = new AtomicLongPairwiseTests.AddAndGet_DecAndGet();
      // For example strideSize 100 and strideCount 4 give 400 pairs, walked in four strides of
      // 100.
      int len = config.strideSize * config.strideCount;
      AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
      JJ_Result[] lr = new JJ_Result[len];
      for (int c = 0; c < len; c++) {
         ls[c] = new AtomicLongPairwiseTests.S();
         lr[c] = new JJ_Result();
      }
      // The first sync always starts with stopping false, so each worker finishes at least one
      // pass through reinit before it can see a stopping sync.
      workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

      // Reset before the workers start, because new syncs copy this flag when they are installed.
      control.stopping = false;
      if (config.localAffinity) {
         try {
            AffinitySupport.tryBind();
         } catch (Exception ex) {
            // do nothing
         }
      }

      ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
      threads.add(new EvbelixThread_actor1(ls, lr, test));
      threads.add(new EvbelixThread_actor2(ls, lr, test));
      for (CounterThread<JJ_Result> t : threads) {
         t.start();
      }

      // With time zero or less, stopping is raised as soon as both threads have started.
      if (config.time > 0) {
         try {
            TimeUnit.MILLISECONDS.sleep(config.time);
         } catch (InterruptedException ex) {
            // do nothing
         }
      }

      // Workers do not read this directly; it takes effect only through the next WorkerSync built
      // in the workers' update step.
      control.stopping = true;
      return threads;
   }

   /**
    * Records this worker's half of the results without resetting them; called only on the final,
    * stopping pass.
    */
   @SuppressWarnings("SuspiciousMethodInvocation")
   public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.AddAndGet_DecAndGet test, int len, int a) {
      // For a = 0 the range is [0, len/2), for a = 1 it is [len/2, len); with len 7 that is 0..2
      // and 3..6, so the halves never overlap.
      int left = a * len / 2;
      int right = (a + 1) * len / 2;
      for (int c = left; c < right; c++) {
         JJ_Result r = lr[c];
         AtomicLongPairwiseTests.S s = ls[c];
         cnt.record(r, 1);
      }
   }

   /**
    * Records this worker's half, then readies those indices for the next pass by installing a new
    * S and zeroing r1 and r2.
    */
   @SuppressWarnings("SuspiciousMethodInvocation")
   public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.AddAndGet_DecAndGet test, int len, int a) {

      int left = a * len / 2;
      int right = (a+1) * len / 2;
      for (int c = left; c < right; c++) {
         JJ_Result r = lr[c];
         AtomicLongPairwiseTests.S s = ls[c];
         // The old S is dropped, so the next pass starts both actors on a newly constructed object
         // at this index.
         ls[c] = new AtomicLongPairwiseTests.S();

         cnt.record(r, 1);
         // Reinitialize the test state here.
         r.r1 = 0;
         r.r2 = 0;
      }
   }

   /**
    * Worker for actor1; it runs over every index, not just its half, and owns indices [0, len/2)
    * when recording.
    */
   public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
      AtomicLongPairwiseTests.S[] ss;
      JJ_Result[] rs;
      AtomicLongPairwiseTests.AddAndGet_DecAndGet test;

      public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.AddAndGet_DecAndGet test) {
         super("EvbelixThread_actor1");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      @Override
      public Counter<JJ_Result> internalRun() {
         return evbelix_iteration_actor1();
      }

      /**
       * Loops pass after pass until a pass runs under a sync whose stopping flag is set, then
       * returns the counter holding all its recorded results.
       */
      private Counter<JJ_Result> evbelix_iteration_actor1() {
         final int len = config.strideSize * config.strideCount;
         final int stride = config.strideSize;
         Counter<JJ_Result> counter = new Counter<>();

         if (config.localAffinity) {
            // Pins this worker to entry 0 of localAffinityMap; the actor2 worker uses entry 1.
            AffinitySupport.bind(config.localAffinityMap[0]);
         }

         while (true) {
            // Read once per pass so every checkpoint in the pass uses the same sync even after the
            // field is replaced.
            WorkerSync sync = workerSync;

            int check = 0;
            // With 400 pairs and stride 100, check takes the values 2, 4, 6 and 8, growing by two
            // per stride to match the two workers the sync was built for.
            for (int c = 0; c < len; c += stride) {
               evbelix_stride_actor1(c, c + stride);
               check += 2;
               sync.awaitCheckpoint(check);
            }

            // The stopping flag comes from the sync used for this pass, so the final pass's
            // results are recorded but not reset.
            if (sync.stopping) {
               evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
               return counter;
            }

            evbelix_consume_reinit(counter, ss, rs, test, len, 0);

            // Only the worker that wins the update installs the next sync object.
            if (sync.tryStartUpdate()) {
               workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);          
            }   
            // Called by both workers whether or not they won the update.
            sync.postUpdate();
         }
      }

      /**
       * Runs actor1 over [start, end) using local copies of the fields.
       */
      private void evbelix_stride_actor1(int start, int end) {
         AtomicLongPairwiseTests.AddAndGet_DecAndGet lt = test;
         AtomicLongPairwiseTests.S[] ls = ss;
         JJ_Result[] lr = rs;
         for (int c = start; c < end; c++) {
            AtomicLongPairwiseTests.S s = ls[c];
            JJ_Result r = lr[c];
            int trap_r = r.evbelix_trap;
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
    * Worker for actor2; same pass structure as the actor1 worker, but it records indices [len/2,
    * len).
    */
   public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
      AtomicLongPairwiseTests.S[] ss;
      JJ_Result[] rs;
      AtomicLongPairwiseTests.AddAndGet_DecAndGet test;

      public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.AddAndGet_DecAndGet test) {
         super("EvbelixThread_actor2");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      @Override
      public Counter<JJ_Result> internalRun() {
         return evbelix_iteration_actor2();
      }

      private Counter<JJ_Result> evbelix_iteration_actor2() {
         final int len = config.strideSize * config.strideCount;
         final int stride = config.strideSize;
         Counter<JJ_Result> counter = new Counter<>();

         // Pins this worker to entry 1 of localAffinityMap.
         if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
         }

         while (true) {
            WorkerSync sync = workerSync;

            int check = 0;
            for (int c = 0; c < len; c += stride) {
               evbelix_stride_actor2(c, c + stride);
               check += 2;
               sync.awaitCheckpoint(check);
            }

            // Uses a = 1, so this worker consumes the upper half of the arrays.
            if (sync.stopping) {
               evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
               return counter;
            }

            // Resets only the upper half; the actor1 worker resets the lower half.
            evbelix_consume_reinit(counter, ss, rs, test, len, 1);

            // Only the worker that wins the update installs the next sync object.
            if (sync.tryStartUpdate()) {
               workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);          
            }   
            sync.postUpdate();
         }
      }

      /**
       * Runs actor2 over [start, end) on the same indices the actor1 worker walks.
       */
      private void evbelix_stride_actor2(int start, int end) {
         AtomicLongPairwiseTests.AddAndGet_DecAndGet lt = test;
         AtomicLongPairwiseTests.S[] ls = ss;
         JJ_Result[] lr = rs;
         for (int c = start; c < end; c++) {
            AtomicLongPairwiseTests.S s = ls[c];
            JJ_Result r = lr[c];
            int trap_r = r.evbelix_trap;
            lt.actor2(s, r);
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
         test = null;
      }

   }
}
