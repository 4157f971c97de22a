/*
 * Runs a two-actor concurrency test in which actor1 and actor2 of a Set_Set test act on a shared S
 * state and each write into a J_Result. internalRun allocates strideSize × strideCount
 * state/result pairs, starts two worker threads, lets them run for config.time milliseconds and
 * then raises control.stopping. Each worker runs its actor over every pair stride by stride,
 * pausing at WorkerSync checkpoints so both threads stay on the same stride. After every round
 * each worker calls arbiter1 on its own half of the pairs, records the results and resets that
 * half, until a round's WorkerSync reports stopping. sanityCheck first runs both actors once on
 * single-shot threads, then sizes the stride count through a resource estimator.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.J_Result;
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

public final class AtomicLongPairwiseTests_Set_Set_evbelix extends Runner<J_Result> {
   /**
    * Shared by both workers and replaced once per round; volatile so a replacement written by one
    * worker is seen by the other on its next read.
    */
   volatile WorkerSync workerSync;

   public AtomicLongPairwiseTests_Set_Set_evbelix(ForkedTestConfig config) {
      super(config);
   }

   /**
    * The single API run comes first, so an exception thrown by an actor or the arbiter surfaces
    * before any resource sizing.
    */
   public void sanityCheck(Counter<J_Result> cnt) throws Throwable {
      this.evbelix_sanityCheck_API(cnt);
      this.evbelix_sanityCheck_Resource(cnt);
   }

   /**
    * Runs actor1 and actor2 once each on one fresh S and J_Result, on separate threads, then
    * arbitrates and records that single outcome.
    */
   private void evbelix_sanityCheck_API(Counter<J_Result> cnt) throws Throwable {
      AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
      J_Result r = new J_Result();
      AtomicLongPairwiseTests.Set_Set t = new AtomicLongPairwiseTests.Set_Set();
      VoidThread a0 = new AtomicLongPairwiseTests_Set_Set_evbelix.EvbelixThread_APICheck_actor1(t, s, r);
      VoidThread a1 = new AtomicLongPairwiseTests_Set_Set_evbelix.EvbelixThread_APICheck_actor2(t, s, r);
      a0.start();
      a1.start();
      // a0 is joined and checked before a1, so if both threads fail only a0's throwable is
      // rethrown, and a1 is then neither joined nor purged.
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
            // Arbitration waits until both joins succeed, so arbiter1 sees both actors' writes.
            t.arbiter1(s, r);
            cnt.record(r, 1L);
         }
      }
   }

   /**
    * Hands config a TestResourceEstimator, which records its results into the same counter as the
    * API run.
    */
   private void evbelix_sanityCheck_Resource(Counter<J_Result> cnt) throws Throwable {
      this.config.adjustStrideCount(new AtomicLongPairwiseTests_Set_Set_evbelix.TestResourceEstimator(cnt));
   }

   public ArrayList<CounterThread<J_Result>> internalRun() {
      AtomicLongPairwiseTests.Set_Set test = new AtomicLongPairwiseTests.Set_Set();
      // Total pairs across all strides; for example strideSize 100 and strideCount 4 give 400 S
      // and J_Result objects.
      int len = this.config.strideSize * this.config.strideCount;
      AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
      J_Result[] lr = new J_Result[len];

      for(int c = 0; c < len; ++c) {
         ls[c] = new AtomicLongPairwiseTests.S();
         lr[c] = new J_Result();
      }

      // Built with stopping false and a party count of 2, one for each worker added below.
      this.workerSync = new WorkerSync(false, 2, this.config.spinLoopStyle);
      this.control.stopping = false;
      if (this.config.localAffinity) {
         // A failure to bind affinity is ignored and the run goes on unbound.
         try {
            AffinitySupport.tryBind();
         } catch (Exception e) {
            ;
         }
      }

      ArrayList<CounterThread<J_Result>> threads = new ArrayList(2);
      threads.add(new AtomicLongPairwiseTests_Set_Set_evbelix.EvbelixThread_actor1(ls, lr, test));
      threads.add(new AtomicLongPairwiseTests_Set_Set_evbelix.EvbelixThread_actor2(ls, lr, test));

      for(CounterThread<J_Result> t : threads) {
         t.start();
      }

      // With time 0 or less, stopping is raised at once, and workers finish as soon as a round's
      // WorkerSync carries that flag.
      if (this.config.time > 0) {
         try {
            TimeUnit.MILLISECONDS.sleep(this.config.time);
         } catch (InterruptedException e) {
            ;
         }
      }

      // This only takes effect when a worker creates the next WorkerSync from control.stopping, so
      // the workers can run one more round after it.
      this.control.stopping = true;
      return threads;
   }

   /**
    * Worker a (0 or 1) arbitrates and records its half of the pairs without resetting them, for
    * use in the last round only.
    */
   public static void evbelix_ni_consume_final(Counter<J_Result> cnt, AtomicLongPairwiseTests.S[] ls, J_Result[] lr, AtomicLongPairwiseTests.Set_Set test, int len, int a) {
      // Integer division splits the pairs exactly: for len 7, a 0 covers [0, 3) and a 1 covers [3,
      // 7), so no index is missed or counted twice.
      int left = a * len / 2;
      int right = (a + 1) * len / 2;

      for(int c = left; c < right; ++c) {
         J_Result r = lr[c];
         AtomicLongPairwiseTests.S s = ls[c];
         test.arbiter1(s, r);
         cnt.record(r, 1L);
      }

   }

   /**
    * Same split as evbelix_ni_consume_final. It also replaces each S and zeroes r1 so the next
    * round starts from fresh state. The final consume skips this because nothing runs after it.
    */
   public static void evbelix_consume_reinit(Counter<J_Result> cnt, AtomicLongPairwiseTests.S[] ls, J_Result[] lr, AtomicLongPairwiseTests.Set_Set test, int len, int a) {
      int left = a * len / 2;
      int right = (a + 1) * len / 2;

      for(int c = left; c < right; ++c) {
         J_Result r = lr[c];
         AtomicLongPairwiseTests.S s = ls[c];
         test.arbiter1(s, r);
         // A fresh S is put in place only after arbiter1 has read the old one, so the next round's
         // actors never see state left over from this round.
         ls[c] = new AtomicLongPairwiseTests.S();
         cnt.record(r, 1L);
         // r1 is zeroed after record, so the counter sees this round's value before the slot is
         // reused.
         r.r1 = 0L;
      }

   }

   /**
    * Measures the cost of running both actors over a given number of pairs, reporting allocated
    * bytes and elapsed nanoseconds back through cnts.
    */
   private static class TestResourceEstimator implements ResourceEstimator {
      final Counter<J_Result> counter;

      public TestResourceEstimator(Counter<J_Result> counter) {
         this.counter = counter;
      }

      /**
       * cnts[0] receives allocation bytes and cnts[1] elapsed nanoseconds; both are added to, so
       * repeated calls sum up.
       */
      public void runWith(int size, long[] cnts) {
         long time1 = System.nanoTime();
         long alloc1 = AllocProfileSupport.getAllocatedBytes();
         AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
         J_Result[] lr = new J_Result[size];
         AtomicLongPairwiseTests.Set_Set t = new AtomicLongPairwiseTests.Set_Set();

         for(int c = 0; c < size; ++c) {
            AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
            J_Result r = new J_Result();
            lr[c] = r;
            ls[c] = s;
         }

         LongThread a0 = new AtomicLongPairwiseTests_Set_Set_evbelix.EvbelixThread_ResourceCheck_actor1(ls, lr, size);
         LongThread a1 = new AtomicLongPairwiseTests_Set_Set_evbelix.EvbelixThread_ResourceCheck_actor2(ls, lr, size);
         a0.start();
         a1.start();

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

         int c;
         // Arbitration runs only after both threads are joined, and recording runs only once every
         // result has been arbitrated.
         for(c = 0; c < size; ++c) {
            t.arbiter1(ls[c], lr[c]);
         }

         for(c = 0; c < size; ++c) {
            this.counter.record(lr[c], 1L);
         }

         long time2 = System.nanoTime();
         long alloc2 = AllocProfileSupport.getAllocatedBytes();
         // The time span covers allocating the arrays, running both threads, arbitrating and
         // recording.
         cnts[0] += alloc2 - alloc1;
         cnts[1] += time2 - time1;
      }
   }

   /**
    * Runs actor1 once for the API check; it holds only the references it is given.
    */
   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      AtomicLongPairwiseTests.Set_Set t;
      AtomicLongPairwiseTests.S s;
      J_Result r;

      public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.Set_Set t, AtomicLongPairwiseTests.S s, J_Result r) {
         super("EvbelixThread_APICheck_actor1");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      public void internalRun() {
         this.t.actor1(this.s, this.r);
      }

      /**
       * Dropping references after the join lets the test objects be collected while the checks go
       * on.
       */
      public void purge() {
         this.t = null;
         this.s = null;
         this.r = null;
      }
   }

   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      AtomicLongPairwiseTests.Set_Set t;
      AtomicLongPairwiseTests.S s;
      J_Result r;

      public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.Set_Set t, AtomicLongPairwiseTests.S s, J_Result r) {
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
    * Runs actor1 over all size pairs and returns the bytes allocated between the two readings
    * taken on this thread.
    */
   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      AtomicLongPairwiseTests.S[] ss;
      J_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor1(AtomicLongPairwiseTests.S[] ss, J_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor1");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      public long internalRun() {
         long a1 = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor1(this.ss, this.rs, this.size);
         long a2 = AllocProfileSupport.getAllocatedBytes();
         return a2 - a1;
      }

      private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, J_Result[] lr, int size) {
         // Each resource thread makes its own Set_Set rather than sharing one with the estimator.
         AtomicLongPairwiseTests.Set_Set t = new AtomicLongPairwiseTests.Set_Set();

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
      AtomicLongPairwiseTests.S[] ss;
      J_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor2(AtomicLongPairwiseTests.S[] ss, J_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor2");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      public long internalRun() {
         long a1 = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor2(this.ss, this.rs, this.size);
         long a2 = AllocProfileSupport.getAllocatedBytes();
         return a2 - a1;
      }

      private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, J_Result[] lr, int size) {
         AtomicLongPairwiseTests.Set_Set t = new AtomicLongPairwiseTests.Set_Set();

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
    * An inner class, so it can read the runner's config, control and current workerSync; it always
    * works on pairs in half 0 and is bound to affinity slot 0.
    */
   public class EvbelixThread_actor1 extends CounterThread<J_Result> {
      AtomicLongPairwiseTests.S[] ss;
      J_Result[] rs;
      AtomicLongPairwiseTests.Set_Set test;

      public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, J_Result[] rs, AtomicLongPairwiseTests.Set_Set test) {
         super("EvbelixThread_actor1");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<J_Result> internalRun() {
         return this.evbelix_iteration_actor1();
      }

      private Counter<J_Result> evbelix_iteration_actor1() {
         // Recomputed from config on each call; it must match the array length set up in
         // internalRun.
         int len = AtomicLongPairwiseTests_Set_Set_evbelix.this.config.strideSize * AtomicLongPairwiseTests_Set_Set_evbelix.this.config.strideCount;
         int stride = AtomicLongPairwiseTests_Set_Set_evbelix.this.config.strideSize;
         Counter<J_Result> counter = new Counter();
         if (AtomicLongPairwiseTests_Set_Set_evbelix.this.config.localAffinity) {
            AffinitySupport.bind(AtomicLongPairwiseTests_Set_Set_evbelix.this.config.localAffinityMap[0]);
         }

         while(true) {
            // Read once per round, so a replacement written during this round does not change the
            // sync used for this round's checkpoints or for its stopping check.
            WorkerSync sync = AtomicLongPairwiseTests_Set_Set_evbelix.this.workerSync;
            int check = 0;

            for(int start = 0; start < len; start += stride) {
               this.evbelix_stride_actor1(start, start + stride);
               // check rises by 2 for each stride, matching the party count of 2; with strideCount
               // 3 the checkpoints are 2, 4 and 6.
               check += 2;
               sync.awaitCheckpoint(check);
            }

            // The stopping flag is fixed when this WorkerSync is created, so both workers see the
            // same value and finish in the same round.
            if (sync.stopping) {
               AtomicLongPairwiseTests_Set_Set_evbelix.evbelix_ni_consume_final(counter, this.ss, this.rs, this.test, len, 0);
               return counter;
            }

            // Only half 0 is consumed here, and the other worker consumes half 1, so every pair is
            // arbitrated and reset once per round.
            AtomicLongPairwiseTests_Set_Set_evbelix.evbelix_consume_reinit(counter, this.ss, this.rs, this.test, len, 0);
            // Only the worker that wins tryStartUpdate installs the next WorkerSync, copying the
            // current control.stopping into it.
            if (sync.tryStartUpdate()) {
               AtomicLongPairwiseTests_Set_Set_evbelix.this.workerSync = new WorkerSync(AtomicLongPairwiseTests_Set_Set_evbelix.this.control.stopping, 2, AtomicLongPairwiseTests_Set_Set_evbelix.this.config.spinLoopStyle);
            }

            // Called on the round's own sync whether or not this worker made the new one.
            sync.postUpdate();
         }
      }

      /**
       * Applies actor1 to the pairs in [start, end), with the test, states and results copied into
       * locals.
       */
      private void evbelix_stride_actor1(int start, int end) {
         AtomicLongPairwiseTests.Set_Set lt = this.test;
         AtomicLongPairwiseTests.S[] ls = this.ss;
         J_Result[] lr = this.rs;

         for(int c = start; c < end; ++c) {
            AtomicLongPairwiseTests.S s = ls[c];
            J_Result r = lr[c];
            int trap_r = r.evbelix_trap;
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
    * Mirrors EvbelixThread_actor1 but runs actor2, uses affinity slot 1 and consumes half 1 of the
    * pairs.
    */
   public class EvbelixThread_actor2 extends CounterThread<J_Result> {
      AtomicLongPairwiseTests.S[] ss;
      J_Result[] rs;
      AtomicLongPairwiseTests.Set_Set test;

      public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, J_Result[] rs, AtomicLongPairwiseTests.Set_Set test) {
         super("EvbelixThread_actor2");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<J_Result> internalRun() {
         return this.evbelix_iteration_actor2();
      }

      private Counter<J_Result> evbelix_iteration_actor2() {
         int len = AtomicLongPairwiseTests_Set_Set_evbelix.this.config.strideSize * AtomicLongPairwiseTests_Set_Set_evbelix.this.config.strideCount;
         int stride = AtomicLongPairwiseTests_Set_Set_evbelix.this.config.strideSize;
         Counter<J_Result> counter = new Counter();
         if (AtomicLongPairwiseTests_Set_Set_evbelix.this.config.localAffinity) {
            // Slot 1 of the affinity map, while the actor1 thread takes slot 0.
            AffinitySupport.bind(AtomicLongPairwiseTests_Set_Set_evbelix.this.config.localAffinityMap[1]);
         }

         while(true) {
            WorkerSync sync = AtomicLongPairwiseTests_Set_Set_evbelix.this.workerSync;
            int check = 0;

            for(int start = 0; start < len; start += stride) {
               this.evbelix_stride_actor2(start, start + stride);
               check += 2;
               sync.awaitCheckpoint(check);
            }

            if (sync.stopping) {
               // Half index 1 covers [len/2, len), the pairs half 0 leaves out.
               AtomicLongPairwiseTests_Set_Set_evbelix.evbelix_ni_consume_final(counter, this.ss, this.rs, this.test, len, 1);
               return counter;
            }

            AtomicLongPairwiseTests_Set_Set_evbelix.evbelix_consume_reinit(counter, this.ss, this.rs, this.test, len, 1);
            if (sync.tryStartUpdate()) {
               // The same replacement as in actor1; only the winner of tryStartUpdate in a round
               // runs this line.
               AtomicLongPairwiseTests_Set_Set_evbelix.this.workerSync = new WorkerSync(AtomicLongPairwiseTests_Set_Set_evbelix.this.control.stopping, 2, AtomicLongPairwiseTests_Set_Set_evbelix.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      private void evbelix_stride_actor2(int start, int end) {
         AtomicLongPairwiseTests.Set_Set lt = this.test;
         AtomicLongPairwiseTests.S[] ls = this.ss;
         J_Result[] lr = this.rs;

         for(int c = start; c < end; ++c) {
            AtomicLongPairwiseTests.S s = ls[c];
            J_Result r = lr[c];
            int trap_r = r.evbelix_trap;
            lt.actor2(s, r);
         }

      }

      /**
       * Clears the arrays and the test so they can be collected after the thread is done.
       */
      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }
}
