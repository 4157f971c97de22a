/*
 * Runs four actor methods concurrently on S1__S1__S1_S2_S1__S2_Test objects and tallies each
 * arbitrated LL_Result in a Counter. sanityCheck comes first: it runs every actor once on one
 * shared object, then lets TestResourceEstimator time trial batches so config can adjust its
 * stride count. internalRun then builds strideSize*strideCount object/result pairs, starts one
 * CounterThread per actor and returns them after config.time milliseconds. Workers step through
 * the same arrays stride by stride, meeting at a WorkerSync checkpoint after each stride, and
 * after a full pass each one arbitrates, records and resets its own quarter. The volatile
 * workerSync field is the shared state, replaced once per pass; control.stopping reaches workers
 * only through the instance built at that point.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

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

public final class S1__S1__S1_S2_S1__S2_Test_jcstress extends Runner<LL_Result> {
   /**
    * Read afresh by each worker at the top of every pass; volatile so that an instance swapped in
    * by one worker is seen by the other three on their next pass.
    */
   volatile WorkerSync workerSync;

   public S1__S1__S1_S2_S1__S2_Test_jcstress(ForkedTestConfig config) {
      super(config);
   }

   /**
    * Runs the API check before the resource check, so the actors are shown to run and arbitrate
    * once before any batch is timed.
    */
   public void sanityCheck(Counter<LL_Result> counter) throws Throwable {
      this.evbelix_sanityCheck_API(counter);
      this.evbelix_sanityCheck_Resource(counter);
   }

   /**
    * One object and one result are shared by all four threads, so a single outcome is recorded
    * with count 1 once arbitration finishes.
    */
   private void evbelix_sanityCheck_API(Counter<LL_Result> counter) throws Throwable {
      S1__S1__S1_S2_S1__S2_Test s = new S1__S1__S1_S2_S1__S2_Test();
      LL_Result r = new LL_Result();
      // The first constructor argument is null for each check thread; only the shared object s is
      // used by internalRun.
      VoidThread t1 = new S1__S1__S1_S2_S1__S2_Test_jcstress.EvbelixThread_APICheck_actor1(null, s, r);
      VoidThread t2 = new S1__S1__S1_S2_S1__S2_Test_jcstress.EvbelixThread_APICheck_actor2(null, s, r);
      VoidThread t3 = new S1__S1__S1_S2_S1__S2_Test_jcstress.EvbelixThread_APICheck_actor3(null, s, r);
      VoidThread t4 = new S1__S1__S1_S2_S1__S2_Test_jcstress.EvbelixThread_APICheck_actor4(null, s, r);
      t1.start();
      t2.start();
      t3.start();
      t4.start();
      // Threads are joined in actor order and the first stored throwable is rethrown at once, so
      // later threads are not joined or purged in that case and no result is recorded.
      t1.join();
      if (t1.throwable() != null) {
         throw t1.throwable();
      } else {
         t1.purge();
         t2.join();
         if (t2.throwable() != null) {
            throw t2.throwable();
         } else {
            t2.purge();
            t3.join();
            if (t3.throwable() != null) {
               throw t3.throwable();
            } else {
               t3.purge();
               t4.join();
               if (t4.throwable() != null) {
                  throw t4.throwable();
               } else {
                  t4.purge();
                  // arbiter runs only after all four joins, so it sees every actor's effect on s
                  // before the result is counted.
                  s.arbiter(r);
                  counter.record(r, 1L);
               }
            }
         }
      }
   }

   /**
    * Calls actor1 once on the shared object; purge drops the references once the thread has been
    * joined.
    */
   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      S1__S1__S1_S2_S1__S2_Test t;
      S1__S1__S1_S2_S1__S2_Test s;
      LL_Result r;

      public EvbelixThread_APICheck_actor1(S1__S1__S1_S2_S1__S2_Test t, S1__S1__S1_S2_S1__S2_Test s, LL_Result r) {
         super("EvbelixThread_APICheck_actor1");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      public void internalRun() {
         this.s.actor1();
      }

      public void purge() {
         this.t = null;
         this.s = null;
         this.r = null;
      }
   }

   /**
    * Same shape as the actor1 check thread, calling actor2.
    */
   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      S1__S1__S1_S2_S1__S2_Test t;
      S1__S1__S1_S2_S1__S2_Test s;
      LL_Result r;

      public EvbelixThread_APICheck_actor2(S1__S1__S1_S2_S1__S2_Test t, S1__S1__S1_S2_S1__S2_Test s, LL_Result r) {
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

   /**
    * Same shape as the actor1 check thread, calling actor3.
    */
   private static class EvbelixThread_APICheck_actor3 extends VoidThread {
      S1__S1__S1_S2_S1__S2_Test t;
      S1__S1__S1_S2_S1__S2_Test s;
      LL_Result r;

      public EvbelixThread_APICheck_actor3(S1__S1__S1_S2_S1__S2_Test t, S1__S1__S1_S2_S1__S2_Test s, LL_Result r) {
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
    * Same shape as the actor1 check thread, calling actor4.
    */
   private static class EvbelixThread_APICheck_actor4 extends VoidThread {
      S1__S1__S1_S2_S1__S2_Test t;
      S1__S1__S1_S2_S1__S2_Test s;
      LL_Result r;

      public EvbelixThread_APICheck_actor4(S1__S1__S1_S2_S1__S2_Test t, S1__S1__S1_S2_S1__S2_Test s, LL_Result r) {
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
    * Hands an estimator bound to the caller's counter to config.adjustStrideCount; runWith below
    * is the entry it offers for trial batch sizes.
    */
   private void evbelix_sanityCheck_Resource(Counter<LL_Result> counter) throws Throwable {
      this.config.adjustStrideCount(new S1__S1__S1_S2_S1__S2_Test_jcstress.TestResourceEstimator(counter));
   }

   /**
    * Runs actor1 on the first count objects in order; the four helpers below differ only in the
    * actor they call, and rs is passed along but not read.
    */
   private static void evbelix_check_actor1(S1__S1__S1_S2_S1__S2_Test[] ss, LL_Result[] rs, int count) {
      for(int c = 0; c < count; ++c) {
         ss[c].actor1();
      }

   }

   private static void evbelix_check_actor2(S1__S1__S1_S2_S1__S2_Test[] ss, LL_Result[] rs, int count) {
      for(int c = 0; c < count; ++c) {
         ss[c].actor2();
      }

   }

   private static void evbelix_check_actor3(S1__S1__S1_S2_S1__S2_Test[] ss, LL_Result[] rs, int count) {
      for(int c = 0; c < count; ++c) {
         ss[c].actor3();
      }

   }

   private static void evbelix_check_actor4(S1__S1__S1_S2_S1__S2_Test[] ss, LL_Result[] rs, int count) {
      for(int c = 0; c < count; ++c) {
         ss[c].actor4();
      }

   }

   /**
    * Runs the actor1 helper over a trial batch and returns the growth in allocated bytes around
    * that call alone, excluding thread start-up.
    */
   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      S1__S1__S1_S2_S1__S2_Test[] ss;
      LL_Result[] rs;
      int count;

      public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S2_S1__S2_Test[] ss, LL_Result[] rs, int count) {
         super("EvbelixThread_ResourceCheck_actor1");
         this.ss = ss;
         this.rs = rs;
         this.count = count;
      }

      /**
       * The difference is taken on the running thread itself, so only work done inside
       * evbelix_check_actor1 falls between the two readings.
       */
      public long internalRun() {
         long before = AllocProfileSupport.getAllocatedBytes();
         S1__S1__S1_S2_S1__S2_Test_jcstress.evbelix_check_actor1(this.ss, this.rs, this.count);
         return AllocProfileSupport.getAllocatedBytes() - before;
      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      S1__S1__S1_S2_S1__S2_Test[] ss;
      LL_Result[] rs;
      int count;

      public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S2_S1__S2_Test[] ss, LL_Result[] rs, int count) {
         super("EvbelixThread_ResourceCheck_actor2");
         this.ss = ss;
         this.rs = rs;
         this.count = count;
      }

      public long internalRun() {
         long before = AllocProfileSupport.getAllocatedBytes();
         S1__S1__S1_S2_S1__S2_Test_jcstress.evbelix_check_actor2(this.ss, this.rs, this.count);
         return AllocProfileSupport.getAllocatedBytes() - before;
      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
      S1__S1__S1_S2_S1__S2_Test[] ss;
      LL_Result[] rs;
      int count;

      public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S2_S1__S2_Test[] ss, LL_Result[] rs, int count) {
         super("EvbelixThread_ResourceCheck_actor3");
         this.ss = ss;
         this.rs = rs;
         this.count = count;
      }

      public long internalRun() {
         long before = AllocProfileSupport.getAllocatedBytes();
         S1__S1__S1_S2_S1__S2_Test_jcstress.evbelix_check_actor3(this.ss, this.rs, this.count);
         return AllocProfileSupport.getAllocatedBytes() - before;
      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
      S1__S1__S1_S2_S1__S2_Test[] ss;
      LL_Result[] rs;
      int count;

      public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S2_S1__S2_Test[] ss, LL_Result[] rs, int count) {
         super("EvbelixThread_ResourceCheck_actor4");
         this.ss = ss;
         this.rs = rs;
         this.count = count;
      }

      public long internalRun() {
         long before = AllocProfileSupport.getAllocatedBytes();
         S1__S1__S1_S2_S1__S2_Test_jcstress.evbelix_check_actor4(this.ss, this.rs, this.count);
         return AllocProfileSupport.getAllocatedBytes() - before;
      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   /**
    * Holds the counter from sanityCheck so that trial runs also feed their outcomes into it.
    */
   private static class TestResourceEstimator implements ResourceEstimator {
      final Counter<LL_Result> counter;

      public TestResourceEstimator(Counter<LL_Result> counter) {
         this.counter = counter;
      }

      /**
       * Builds size fresh pairs, runs the four actors on them in parallel threads, arbitrates and
       * records each pair, then adds to rettime: index 0 gets each thread's allocated bytes plus
       * the bytes allocated over the whole call, index 1 the elapsed nanoseconds. For size 50 the
       * counter receives 50 records.
       */
      public void runWith(int size, long[] rettime) {
         long time = System.nanoTime();
         long bytes = AllocProfileSupport.getAllocatedBytes();
         // Both clock readings are taken before the arrays are allocated, so array and object
         // creation count toward the added time and bytes.
         S1__S1__S1_S2_S1__S2_Test[] localSS = new S1__S1__S1_S2_S1__S2_Test[size];
         LL_Result[] localRS = new LL_Result[size];

         int c;
         for(c = 0; c < size; ++c) {
            S1__S1__S1_S2_S1__S2_Test s = new S1__S1__S1_S2_S1__S2_Test();
            LL_Result r = new LL_Result();
            localRS[c] = r;
            localSS[c] = s;
         }

         // All four threads receive the same two arrays, so every object is touched by each actor,
         // as in the main run.
         LongThread t1 = new S1__S1__S1_S2_S1__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor1(localSS, localRS, size);
         LongThread t2 = new S1__S1__S1_S2_S1__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor2(localSS, localRS, size);
         LongThread t3 = new S1__S1__S1_S2_S1__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor3(localSS, localRS, size);
         LongThread t4 = new S1__S1__S1_S2_S1__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor4(localSS, localRS, size);
         t1.start();
         t2.start();
         t3.start();
         t4.start();

         // An interrupted join is swallowed; that thread's byte count is then not added and it is
         // not purged, but the remaining threads are still joined.
         try {
            t1.join();
            rettime[0] += t1.result();
            t1.purge();
         } catch (InterruptedException e) {
         }

         try {
            t2.join();
            rettime[0] += t2.result();
            t2.purge();
         } catch (InterruptedException e) {
         }

         try {
            t3.join();
            rettime[0] += t3.result();
            t3.purge();
         } catch (InterruptedException e) {
         }

         try {
            t4.join();
            rettime[0] += t4.result();
            t4.purge();
         } catch (InterruptedException e) {
         }

         // Arbitration happens only after all joins, so each result reflects all four actors on
         // its object.
         for(c = 0; c < size; ++c) {
            localSS[c].arbiter(localRS[c]);
         }

         // Recording is a separate pass after arbitration; every pair is recorded once with count
         // 1.
         for(c = 0; c < size; ++c) {
            this.counter.record(localRS[c], 1L);
         }

         // Time and bytes cover the whole call including thread start, joins, arbitration and
         // recording.
         time = System.nanoTime() - time;
         bytes = AllocProfileSupport.getAllocatedBytes() - bytes;
         rettime[0] += bytes;
         rettime[1] += time;
      }
   }

   /**
    * Returns the started threads without joining them; each returns its Counter from internalRun
    * when it stops.
    */
   public ArrayList<CounterThread<LL_Result>> internalRun() {
      // Total number of object/result pairs; workers walk it in strides of strideSize, so with
      // strideSize 100 and strideCount 10 there are 1000 pairs and 10 strides per pass.
      int allStride = this.config.strideSize * this.config.strideCount;
      S1__S1__S1_S2_S1__S2_Test[] ss = new S1__S1__S1_S2_S1__S2_Test[allStride];
      LL_Result[] rs = new LL_Result[allStride];

      for(int c = 0; c < allStride; ++c) {
         ss[c] = new S1__S1__S1_S2_S1__S2_Test();
         rs[c] = new LL_Result();
      }

      // The first sync is built with a false stop flag and a party count of 4, one per worker
      // thread started below.
      this.workerSync = new WorkerSync(false, 4, this.config.spinLoopStyle);
      this.control.stopping = false;
      // A failed bind is ignored and the run continues unbound.
      if (this.config.localAffinity) {
         try {
            AffinitySupport.tryBind();
         } catch (Exception e) {
         }
      }

      // The s argument is null for every worker; they work only on the shared arrays.
      ArrayList<CounterThread<LL_Result>> list = new ArrayList(4);
      list.add(this.new EvbelixThread_actor1(ss, rs, null));
      list.add(this.new EvbelixThread_actor2(ss, rs, null));
      list.add(this.new EvbelixThread_actor3(ss, rs, null));
      list.add(this.new EvbelixThread_actor4(ss, rs, null));
      Iterator<CounterThread<LL_Result>> iterator = list.iterator();

      while(iterator.hasNext()) {
         CounterThread<LL_Result> trd = iterator.next();
         trd.start();
      }

      // A time of zero or less skips the sleep, so stopping is raised right after the threads
      // start; an interrupted sleep also ends the wait early.
      if (this.config.time > 0) {
         try {
            TimeUnit.MILLISECONDS.sleep(this.config.time);
         } catch (InterruptedException e) {
         }
      }

      // Workers do not read this flag directly; it is copied into the next WorkerSync that a
      // worker creates after finishing a pass, and that instance's stopping field ends the loop
      // one pass later.
      this.control.stopping = true;
      return list;
   }

   // Each of the 4 actors consumes its own quarter of the results.
   public static void evbelix_ni_consume_final(Counter<LL_Result> counter, S1__S1__S1_S2_S1__S2_Test[] ss, LL_Result[] rs, S1__S1__S1_S2_S1__S2_Test s, int allStride, int index) {
      // Integer division splits the range into four contiguous slices that cover it exactly. With
      // allStride 10, indices 0 to 3 get [0,2), [2,5), [5,7) and [7,10).
      int newStart = index * allStride / 4;
      int newEnd = (index + 1) * allStride / 4;

      // Used only on the final pass, so objects and results are left as they are after recording.
      for(int c = newStart; c < newEnd; ++c) {
         LL_Result r = rs[c];
         ss[c].arbiter(r);
         counter.record(r, 1L);
      }

   }

   /**
    * Same quarter split as evbelix_ni_consume_final, but used between passes: after arbitration
    * and recording it clears the object's fields and the result's fields so the next pass starts
    * from nulls.
    */
   public static void evbelix_consume_reinit(Counter<LL_Result> counter, S1__S1__S1_S2_S1__S2_Test[] ss, LL_Result[] rs, S1__S1__S1_S2_S1__S2_Test s, int allStride, int index) {
      int newStart = index * allStride / 4;
      int newEnd = (index + 1) * allStride / 4;

      for(int c = newStart; c < newEnd; ++c) {
         LL_Result r = rs[c];
         S1__S1__S1_S2_S1__S2_Test s0 = ss[c];
         s0.arbiter(r);
         // Clearing comes after arbiter, which reads the object's state produced by the actors.
         s0.x1 = null;
         s0.x2 = null;
         // record is given r itself, so it runs before r1 and r2 are cleared.
         counter.record(r, 1L);
         r.r1 = null;
         r.r2 = null;
      }

   }

   /**
    * Worker that runs actor4 over every stride of the shared arrays and, after each pass, handles
    * quarter index 3 of the results.
    */
   public class EvbelixThread_actor4 extends CounterThread<LL_Result> {
      S1__S1__S1_S2_S1__S2_Test[] ss;
      LL_Result[] rs;
      S1__S1__S1_S2_S1__S2_Test s;

      public EvbelixThread_actor4(S1__S1__S1_S2_S1__S2_Test[] ss, LL_Result[] rs, S1__S1__S1_S2_S1__S2_Test s) {
         super("EvbelixThread_actor4");
         this.ss = ss;
         this.rs = rs;
         this.s = s;
      }

      public Counter<LL_Result> internalRun() {
         return this.evbelix_iteration_actor4();
      }

      /**
       * Loops over passes until a pass ends on a sync whose stopping flag is set, then returns the
       * counter it filled across all passes.
       */
      private Counter<LL_Result> evbelix_iteration_actor4() {
         int allStride = S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.strideSize * S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.strideCount;
         int stepStride = S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.strideSize;
         Counter<LL_Result> counter = new Counter();
         if (S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.localAffinity) {
            // Index 3 of localAffinityMap belongs to this fourth actor; the other workers use
            // indices 0 to 2.
            AffinitySupport.bind(S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.localAffinityMap[3]);
         }

         while(true) {
            // The sync is captured once per pass, so a replacement made during this pass only
            // takes effect on the next iteration.
            WorkerSync sync = S1__S1__S1_S2_S1__S2_Test_jcstress.this.workerSync;
            int lastCheckpoint = 0;

            int test;
            int step;
            // With allStride 1000 and stride 100 this runs 10 strides; after stride k the
            // checkpoint target is 4k, so no worker starts a stride until all four have ended the
            // one before.
            for(test = 0; test < allStride; test += stepStride) {
               step = test + stepStride;
               this.evbelix_stride_actor4(test, step);
               lastCheckpoint += 4;
               sync.awaitCheckpoint(lastCheckpoint);
            }

            // Once stopping is seen, the last pass's results are recorded without reset and the
            // thread exits.
            if (sync.stopping) {
               S1__S1__S1_S2_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, allStride, 3);
               return counter;
            }

            // Each worker consumes only its own quarter, and only after the last checkpoint, so no
            // other actor is still touching those entries.
            S1__S1__S1_S2_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, allStride, 3);
            // A worker for which tryStartUpdate returns true installs the next sync, copying the
            // current control.stopping value into it.
            if (sync.tryStartUpdate()) {
               S1__S1__S1_S2_S1__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_S2_S1__S2_Test_jcstress.this.control.stopping, 4, S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.spinLoopStyle);
            }

            // postUpdate is called on the old sync by every worker, whether or not it built the
            // new one, before the field is reread at the loop top.
            sync.postUpdate();
         }
      }

      /**
       * Calls actor4 on indices begin up to but not including end; rs is loaded but not read here.
       */
      private void evbelix_stride_actor4(int begin, int end) {
         S1__S1__S1_S2_S1__S2_Test[] ss = this.ss;
         LL_Result[] rs = this.rs;

         for(int c = begin; c < end; ++c) {
            ss[c].actor4();
         }

      }

      /**
       * Drops array references so the objects are not kept alive by the finished thread.
       */
      public void purge() {
         this.ss = null;
         this.rs = null;
         this.s = null;
      }
   }

   /**
    * Worker for actor1; same loop as the actor4 worker, with affinity index 0 and result quarter
    * 0.
    */
   public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
      S1__S1__S1_S2_S1__S2_Test[] ss;
      LL_Result[] rs;
      S1__S1__S1_S2_S1__S2_Test s;

      public EvbelixThread_actor1(S1__S1__S1_S2_S1__S2_Test[] ss, LL_Result[] rs, S1__S1__S1_S2_S1__S2_Test s) {
         super("EvbelixThread_actor1");
         this.ss = ss;
         this.rs = rs;
         this.s = s;
      }

      public Counter<LL_Result> internalRun() {
         return this.evbelix_iteration_actor1();
      }

      /**
       * Mirrors the actor4 iteration; the first quarter of each pass's results is arbitrated here.
       */
      private Counter<LL_Result> evbelix_iteration_actor1() {
         int allStride = S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.strideSize * S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.strideCount;
         int stepStride = S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.strideSize;
         Counter<LL_Result> counter = new Counter();
         if (S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.localAffinityMap[0]);
         }

         while(true) {
            WorkerSync sync = S1__S1__S1_S2_S1__S2_Test_jcstress.this.workerSync;
            int lastCheckpoint = 0;

            int test;
            int step;
            for(test = 0; test < allStride; test += stepStride) {
               step = test + stepStride;
               this.evbelix_stride_actor1(test, step);
               lastCheckpoint += 4;
               sync.awaitCheckpoint(lastCheckpoint);
            }

            if (sync.stopping) {
               S1__S1__S1_S2_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, allStride, 0);
               return counter;
            }

            S1__S1__S1_S2_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, allStride, 0);
            if (sync.tryStartUpdate()) {
               S1__S1__S1_S2_S1__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_S2_S1__S2_Test_jcstress.this.control.stopping, 4, S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      private void evbelix_stride_actor1(int begin, int end) {
         S1__S1__S1_S2_S1__S2_Test[] ss = this.ss;
         LL_Result[] rs = this.rs;

         for(int c = begin; c < end; ++c) {
            ss[c].actor1();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.s = null;
      }
   }

   /**
    * Worker for actor3; same loop as the actor4 worker, with affinity index 2 and result quarter
    * 2.
    */
   public class EvbelixThread_actor3 extends CounterThread<LL_Result> {
      S1__S1__S1_S2_S1__S2_Test[] ss;
      LL_Result[] rs;
      S1__S1__S1_S2_S1__S2_Test s;

      public EvbelixThread_actor3(S1__S1__S1_S2_S1__S2_Test[] ss, LL_Result[] rs, S1__S1__S1_S2_S1__S2_Test s) {
         super("EvbelixThread_actor3");
         this.ss = ss;
         this.rs = rs;
         this.s = s;
      }

      public Counter<LL_Result> internalRun() {
         return this.evbelix_iteration_actor3();
      }

      /**
       * Mirrors the actor4 iteration; the third quarter of each pass's results is arbitrated here.
       */
      private Counter<LL_Result> evbelix_iteration_actor3() {
         int allStride = S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.strideSize * S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.strideCount;
         int stepStride = S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.strideSize;
         Counter<LL_Result> counter = new Counter();
         if (S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.localAffinityMap[2]);
         }

         while(true) {
            WorkerSync sync = S1__S1__S1_S2_S1__S2_Test_jcstress.this.workerSync;
            int lastCheckpoint = 0;

            int test;
            int step;
            for(test = 0; test < allStride; test += stepStride) {
               step = test + stepStride;
               this.evbelix_stride_actor3(test, step);
               lastCheckpoint += 4;
               sync.awaitCheckpoint(lastCheckpoint);
            }

            if (sync.stopping) {
               S1__S1__S1_S2_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, allStride, 2);
               return counter;
            }

            S1__S1__S1_S2_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, allStride, 2);
            if (sync.tryStartUpdate()) {
               S1__S1__S1_S2_S1__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_S2_S1__S2_Test_jcstress.this.control.stopping, 4, S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      private void evbelix_stride_actor3(int begin, int end) {
         S1__S1__S1_S2_S1__S2_Test[] ss = this.ss;
         LL_Result[] rs = this.rs;

         for(int c = begin; c < end; ++c) {
            ss[c].actor3();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.s = null;
      }
   }

   /**
    * Worker for actor2; same loop as the actor4 worker, with affinity index 1 and result quarter
    * 1.
    */
   public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
      S1__S1__S1_S2_S1__S2_Test[] ss;
      LL_Result[] rs;
      S1__S1__S1_S2_S1__S2_Test s;

      public EvbelixThread_actor2(S1__S1__S1_S2_S1__S2_Test[] ss, LL_Result[] rs, S1__S1__S1_S2_S1__S2_Test s) {
         super("EvbelixThread_actor2");
         this.ss = ss;
         this.rs = rs;
         this.s = s;
      }

      public Counter<LL_Result> internalRun() {
         return this.evbelix_iteration_actor2();
      }

      /**
       * Mirrors the actor4 iteration; the second quarter of each pass's results is arbitrated
       * here.
       */
      private Counter<LL_Result> evbelix_iteration_actor2() {
         int allStride = S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.strideSize * S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.strideCount;
         int stepStride = S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.strideSize;
         Counter<LL_Result> counter = new Counter();
         if (S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.localAffinity) {
            AffinitySupport.bind(S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.localAffinityMap[1]);
         }

         while(true) {
            WorkerSync sync = S1__S1__S1_S2_S1__S2_Test_jcstress.this.workerSync;
            int lastCheckpoint = 0;

            int test;
            int step;
            for(test = 0; test < allStride; test += stepStride) {
               step = test + stepStride;
               this.evbelix_stride_actor2(test, step);
               lastCheckpoint += 4;
               sync.awaitCheckpoint(lastCheckpoint);
            }

            if (sync.stopping) {
               S1__S1__S1_S2_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, allStride, 1);
               return counter;
            }

            S1__S1__S1_S2_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, allStride, 1);
            if (sync.tryStartUpdate()) {
               S1__S1__S1_S2_S1__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_S2_S1__S2_Test_jcstress.this.control.stopping, 4, S1__S1__S1_S2_S1__S2_Test_jcstress.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         }
      }

      private void evbelix_stride_actor2(int begin, int end) {
         S1__S1__S1_S2_S1__S2_Test[] ss = this.ss;
         LL_Result[] rs = this.rs;

         for(int c = begin; c < end; ++c) {
            ss[c].actor2();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.s = null;
      }
   }
}
