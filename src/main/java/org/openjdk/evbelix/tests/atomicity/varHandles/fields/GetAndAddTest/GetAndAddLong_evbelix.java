/*
 * Runs a two-thread stress test on GetAndAddLong. One worker thread calls actor1 and the other
 * calls actor2 on the same arrays of state objects and result holders, working through them one
 * stride at a time and meeting at checkpoints on a shared WorkerSync. After each pass, each worker
 * calls the arbiter on its half of the arrays, records the results, and resets those objects; then
 * the thread that wins tryStartUpdate publishes a fresh WorkerSync for the next pass. Before a
 * run, sanityCheck calls both actors once on throwaway threads and then lets a resource estimator
 * adjust the stride count; internalRun starts the workers, sleeps for the configured time, and
 * raises the stopping flag.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.GetAndAddTest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJJ_Result;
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

public final class GetAndAddLong_evbelix extends Runner<JJJ_Result> {
   /**
    * Both workers read this field at the start of each pass, and the winner of tryStartUpdate
    * replaces it between passes; it is volatile so the other worker sees the new instance on its
    * next read.
    */
   volatile WorkerSync workerSync;

   public GetAndAddLong_evbelix(ForkedTestConfig config) {
      super(config);
   }

   /**
    * The API check runs first, so an exception thrown by an actor or the arbiter stops the check
    * before the resource estimation starts.
    */
   public void sanityCheck(Counter<JJJ_Result> result) throws Throwable {
      this.evbelix_sanityCheck_API(result);
      this.evbelix_sanityCheck_Resource(result);
   }

   private void evbelix_sanityCheck_API(Counter<JJJ_Result> counter) throws Throwable {
      GetAndAddLong s = new GetAndAddLong();
      JJJ_Result r = new JJJ_Result();
      // Both threads share one state object and one result holder, so this single pair sees the
      // actors race exactly once.
      VoidThread a1 = new GetAndAddLong_evbelix.EvbelixThread_APICheck_actor1(null, s, r);
      VoidThread a2 = new GetAndAddLong_evbelix.EvbelixThread_APICheck_actor2(null, s, r);
      a1.start();
      a2.start();
      // actor1 is joined and its failure rethrown before actor2 is joined; if actor1 threw, actor2
      // is left unjoined.
      a1.join();
      Throwable throwable = a1.throwable();
      if (throwable != null) {
         throw throwable;
      } else {
         a1.purge();
         a2.join();
         throwable = a2.throwable();
         if (throwable != null) {
            throw throwable;
         } else {
            a2.purge();
            // The arbiter runs only after both joins, so it sees the effects of both actors before
            // the result is counted once.
            s.arbiter1(r);
            counter.record(r, 1L);
         }
      }
   }

   private void evbelix_sanityCheck_Resource(Counter<JJJ_Result> counter) throws Throwable {
      // The estimator records its results into the same counter, so its sample pairs show up in
      // the sanity-check tally.
      this.config.adjustStrideCount(new GetAndAddLong_evbelix.TestResourceEstimator(counter));
   }

   public ArrayList<CounterThread<JJJ_Result>> internalRun() {
      // Every index gets its own state and result pair; for example strideSize 100 and strideCount
      // 10 give 1000 pairs, shared by both workers.
      int size = this.config.strideSize * this.config.strideCount;
      GetAndAddLong[] ss = new GetAndAddLong[size];
      JJJ_Result[] rs = new JJJ_Result[size];

      for(int c = 0; c < size; ++c) {
         ss[c] = new GetAndAddLong();
         rs[c] = new JJJ_Result();
      }

      // The first sync is built with stopping false and two parties, so at least one full pass
      // runs before any stop can take effect.
      this.workerSync = new WorkerSync(false, 2, this.config.spinLoopStyle);
      this.control.stopping = false;
      if (this.config.localAffinity) {
         try {
            // A failed bind is ignored and the test runs without affinity.
            AffinitySupport.tryBind();
         } catch (Exception e) {
         }
      }

      ArrayList<CounterThread<JJJ_Result>> threadList = new ArrayList(2);
      threadList.add(new GetAndAddLong_evbelix.EvbelixThread_actor1(ss, rs, null));
      threadList.add(new GetAndAddLong_evbelix.EvbelixThread_actor2(ss, rs, null));
      Iterator iterator = threadList.iterator();

      while(iterator.hasNext()) {
         CounterThread<JJJ_Result> thread = (CounterThread)iterator.next();
         thread.start();
      }

      if (this.config.time > 0) {
         try {
            // An interrupt only shortens the wait; stopping is raised either way.
            TimeUnit.MILLISECONDS.sleep(this.config.time);
         } catch (InterruptedException e) {
         }
      }

      // Workers do not read this flag directly. It is copied into the next WorkerSync built in
      // tryStartUpdate, so the pass after that one is the last.
      this.control.stopping = true;
      return threadList;
   }

   public static void evbelix_ni_consume_final(Counter<JJJ_Result> counter, GetAndAddLong[] ss, JJJ_Result[] rs, GetAndAddLong test, int limit, int index) {
      // The range [0, limit) is split into two halves by index. For limit 7, index 0 covers 0..2
      // (7*0/2 to 7/2) and index 1 covers 3..6, so each element is consumed by exactly one worker.
      int index_from = index * limit / 2;
      int index_to = (index + 1) * limit / 2;

      for(int c = index_from; c < index_to; ++c) {
         JJJ_Result r = rs[c];
         ss[c].arbiter1(r);
         counter.record(r, 1L);
      }

   }

   /**
    * Used between passes: it judges and records each pair in this worker's half, then zeroes the
    * shared field and the three result slots so the next pass starts from 0.
    */
   public static void evbelix_consume_reinit(Counter<JJJ_Result> counter, GetAndAddLong[] ss, JJJ_Result[] rs, GetAndAddLong test, int limit, int index) {
      int index_from = index * limit / 2;
      int index_to = (index + 1) * limit / 2;

      for(int c = index_from; c < index_to; ++c) {
         JJJ_Result r = rs[c];
         GetAndAddLong s = ss[c];
         s.arbiter1(r);
         // The reset follows the arbiter, so the final value of the field is judged before it is
         // cleared.
         s.field = 0L;
         counter.record(r, 1L);
         r.r1 = 0L;
         r.r2 = 0L;
         r.r3 = 0L;
      }

   }

   private static class TestResourceEstimator implements ResourceEstimator {
      final Counter<JJJ_Result> counter;

      public TestResourceEstimator(Counter<JJJ_Result> counter) {
         this.counter = counter;
      }

      /**
       * out[0] accumulates allocated bytes (each actor thread's own count plus the allocation over
       * the whole call), and out[1] accumulates elapsed nanoseconds.
       */
      public void runWith(int size, long[] out) {
         long start_ns = System.nanoTime();
         long start_alloc = AllocProfileSupport.getAllocatedBytes();
         GetAndAddLong[] ss = new GetAndAddLong[size];
         JJJ_Result[] rs = new JJJ_Result[size];

         for(int c = 0; c < size; ++c) {
            GetAndAddLong s = new GetAndAddLong();
            JJJ_Result r = new JJJ_Result();
            ss[c] = s;
            rs[c] = r;
         }

         LongThread a1 = new GetAndAddLong_evbelix.EvbelixThread_ResourceCheck_actor1(ss, rs, size);
         LongThread a2 = new GetAndAddLong_evbelix.EvbelixThread_ResourceCheck_actor2(ss, rs, size);
         a1.start();
         a2.start();

         // If the join is interrupted, that thread's allocation count is not added and the thread
         // is not purged.
         try {
            a1.join();
            out[0] += a1.result();
            a1.purge();
         } catch (InterruptedException e) {
         }

         try {
            a2.join();
            out[0] += a2.result();
            a2.purge();
         } catch (InterruptedException e) {
         }

         // All arbiters run after both joins, so no arbiter sees a pair that an actor is still
         // updating.
         for(int c = 0; c < size; ++c) {
            ss[c].arbiter1(rs[c]);
         }

         for(int c = 0; c < size; ++c) {
            this.counter.record(rs[c], 1L);
         }

         long end_ns = System.nanoTime();
         long end_alloc = AllocProfileSupport.getAllocatedBytes();
         out[0] += end_alloc - start_alloc;
         out[1] += end_ns - start_ns;
      }
   }

   private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      GetAndAddLong[] ss;
      JJJ_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor2(GetAndAddLong[] ss, JJJ_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor2");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      /**
       * Returns the bytes this thread allocated while calling actor2 over every pair, measured
       * from inside the thread.
       */
      public long internalRun() {
         long start_alloc = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor2(this.ss, this.rs, this.size);
         long end_alloc = AllocProfileSupport.getAllocatedBytes();
         return end_alloc - start_alloc;
      }

      /**
       * Goes through the pairs in order with no checkpoints, so the two actors race loosely rather
       * than stride by stride.
       */
      private void evbelix_check_actor2(GetAndAddLong[] ss, JJJ_Result[] rs, int limit) {
         for(int c = 0; c < limit; ++c) {
            GetAndAddLong s = ss[c];
            JJJ_Result r = rs[c];
            s.actor2(r);
         }

      }

      /**
       * Drops the array references so the joined thread no longer keeps the sample arrays alive.
       */
      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      GetAndAddLong[] ss;
      JJJ_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor1(GetAndAddLong[] ss, JJJ_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor1");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      public long internalRun() {
         long start_alloc = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor1(this.ss, this.rs, this.size);
         long end_alloc = AllocProfileSupport.getAllocatedBytes();
         return end_alloc - start_alloc;
      }

      private void evbelix_check_actor1(GetAndAddLong[] ss, JJJ_Result[] rs, int limit) {
         for(int c = 0; c < limit; ++c) {
            GetAndAddLong s = ss[c];
            JJJ_Result r = rs[c];
            s.actor1(r);
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   /**
    * This is an inner class so it can read the enclosing config, control and workerSync on every
    * pass.
    */
   public class EvbelixThread_actor2 extends CounterThread<JJJ_Result> {
      GetAndAddLong[] ss;
      JJJ_Result[] rs;
      GetAndAddLong test;

      public EvbelixThread_actor2(GetAndAddLong[] ss, JJJ_Result[] rs, GetAndAddLong test) {
         super("EvbelixThread_actor2");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<JJJ_Result> internalRun() {
         return this.evbelix_iteration_actor2();
      }

      private Counter<JJJ_Result> evbelix_iteration_actor2() {
         int limit = GetAndAddLong_evbelix.this.config.strideSize * GetAndAddLong_evbelix.this.config.strideCount;
         int stride = GetAndAddLong_evbelix.this.config.strideSize;
         Counter<JJJ_Result> result = new Counter();
         if (GetAndAddLong_evbelix.this.config.localAffinity) {
            // actor2 pins to the second affinity slot and actor1 to the first, so the two workers
            // land on the mapped CPUs.
            AffinitySupport.bind(GetAndAddLong_evbelix.this.config.localAffinityMap[1]);
         }

         while(true) {
            // The sync is read once per pass, so every checkpoint in the pass and the stop check
            // use the same instance even if the field is replaced.
            WorkerSync sync = GetAndAddLong_evbelix.this.workerSync;
            int check = 0;

            for(int index = 0; index < limit; index += stride) {
               this.evbelix_stride_actor2(index, index + stride);
               // The checkpoint target grows by 2 per stride, matching the two workers; with
               // strideCount 10 the last target in a pass is 20.
               check += 2;
               sync.awaitCheckpoint(check);
            }

            // This flag was fixed when this sync was created, so both workers make the same
            // decision for the same pass.
            if (sync.stopping) {
               // Index 1 selects the second half; the final consume leaves the state objects
               // untouched because no further pass follows.
               GetAndAddLong_evbelix.evbelix_ni_consume_final(result, this.ss, this.rs, null, limit, 1);
               return result;
            }

            GetAndAddLong_evbelix.evbelix_consume_reinit(result, this.ss, this.rs, null, limit, 1);
            // Only the thread that wins tryStartUpdate publishes a new sync, and it captures
            // control.stopping at that moment.
            if (sync.tryStartUpdate()) {
               GetAndAddLong_evbelix.this.workerSync = new WorkerSync(GetAndAddLong_evbelix.this.control.stopping, 2, GetAndAddLong_evbelix.this.config.spinLoopStyle);
            }

            // Both workers call this whether or not they won the update.
            sync.postUpdate();
         }
      }

      private void evbelix_stride_actor2(int from, int to) {
         GetAndAddLong[] ss = this.ss;
         JJJ_Result[] rs = this.rs;

         for(int c = from; c < to; ++c) {
            GetAndAddLong s = ss[c];
            JJJ_Result r = rs[c];
            // touch the result object before running the actor
            int trap = r.evbelix_trap;
            s.actor2(r);
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }

   public class EvbelixThread_actor1 extends CounterThread<JJJ_Result> {
      GetAndAddLong[] ss;
      JJJ_Result[] rs;
      GetAndAddLong test;

      public EvbelixThread_actor1(GetAndAddLong[] ss, JJJ_Result[] rs, GetAndAddLong test) {
         super("EvbelixThread_actor1");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public Counter<JJJ_Result> internalRun() {
         return this.evbelix_iteration_actor1();
      }

      private Counter<JJJ_Result> evbelix_iteration_actor1() {
         int limit = GetAndAddLong_evbelix.this.config.strideSize * GetAndAddLong_evbelix.this.config.strideCount;
         int stride = GetAndAddLong_evbelix.this.config.strideSize;
         Counter<JJJ_Result> result = new Counter();
         if (GetAndAddLong_evbelix.this.config.localAffinity) {
            // actor1 uses the first affinity slot and index 0, which is the first half of the
            // arrays, when consuming.
            AffinitySupport.bind(GetAndAddLong_evbelix.this.config.localAffinityMap[0]);
         }

         while(true) {
            WorkerSync sync = GetAndAddLong_evbelix.this.workerSync;
            int check = 0;

            for(int index = 0; index < limit; index += stride) {
               this.evbelix_stride_actor1(index, index + stride);
               check += 2;
               sync.awaitCheckpoint(check);
            }

            if (sync.stopping) {
               // On the last pass, actor1 judges and records the first half of the pairs without
               // resetting them.
               GetAndAddLong_evbelix.evbelix_ni_consume_final(result, this.ss, this.rs, null, limit, 0);
               return result;
            }

            // While actor2 resets the second half, this call judges, records and resets the first
            // half, so the two workers never touch the same pairs here.
            GetAndAddLong_evbelix.evbelix_consume_reinit(result, this.ss, this.rs, null, limit, 0);
            if (sync.tryStartUpdate()) {
               GetAndAddLong_evbelix.this.workerSync = new WorkerSync(GetAndAddLong_evbelix.this.control.stopping, 2, GetAndAddLong_evbelix.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      private void evbelix_stride_actor1(int from, int to) {
         GetAndAddLong[] ss = this.ss;
         JJJ_Result[] rs = this.rs;

         for(int c = from; c < to; ++c) {
            GetAndAddLong s = ss[c];
            JJJ_Result r = rs[c];
            // touch the result object before running the actor
            int trap = r.evbelix_trap;
            s.actor1(r);
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }

   /**
    * Calls actor2 once on the single pair shared with the actor1 check thread, for the API sanity
    * check.
    */
   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      GetAndAddLong test;
      GetAndAddLong s;
      JJJ_Result r;

      public EvbelixThread_APICheck_actor2(GetAndAddLong test, GetAndAddLong s, JJJ_Result r) {
         super("EvbelixThread_APICheck_actor2");
         this.test = test;
         this.s = s;
         this.r = r;
      }

      public void internalRun() {
         this.s.actor2(this.r);
      }

      /**
       * Clears all references once the thread has been joined, as evbelix_sanityCheck_API does.
       */
      public void purge() {
         this.test = null;
         this.s = null;
         this.r = null;
      }
   }

   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      GetAndAddLong test;
      GetAndAddLong s;
      JJJ_Result r;

      public EvbelixThread_APICheck_actor1(GetAndAddLong test, GetAndAddLong s, JJJ_Result r) {
         super("EvbelixThread_APICheck_actor1");
         this.test = test;
         this.s = s;
         this.r = r;
      }

      /**
       * Calls actor1 once on the shared pair; any exception is picked up through throwable() after
       * the join.
       */
      public void internalRun() {
         this.s.actor1(this.r);
      }

      public void purge() {
         this.test = null;
         this.s = null;
         this.r = null;
      }
   }
}
