/*
 * Runs a two-thread stress harness in which one worker calls actor1 and the other calls actor2 on
 * each StringTest in a shared array, with results kept in a matching ZIL_Result array. internalRun
 * builds the arrays, starts both workers, sleeps for the configured time and then sets
 * control.stopping. Each worker walks the array one stride at a time and waits at a WorkerSync
 * checkpoint after each stride. After a full pass, each worker records its half of the results
 * into its own Counter and resets them, or, once the current WorkerSync reports stopping, records
 * them without resetting and exits. sanityCheck first runs a single pair of actors, then a sizing
 * run through TestResourceEstimator.
 */
package org.openjdk.evbelix.tests.copy.arraycopy.arrays.small.plain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZIL_Result;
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

public final class StringTest_evbelix extends Runner<ZIL_Result> {
   /**
    * Shared by both workers and reread at the start of every pass. One worker replaces it between
    * passes, so volatile makes the new instance visible to the other worker.
    */
   volatile WorkerSync workerSync;

   public StringTest_evbelix(ForkedTestConfig config) {
      super(config);
   }

   /**
    * Runs the single-instance API check first, then the resource sizing check. Both record into
    * the same counter.
    */
   public void sanityCheck(Counter<ZIL_Result> results) throws Throwable {
      this.evbelix_sanityCheck_API(results);
      this.evbelix_sanityCheck_Resource(results);
   }

   private void evbelix_sanityCheck_API(Counter<ZIL_Result> results) throws Throwable {
      StringTest ss = new StringTest();
      ZIL_Result rs = new ZIL_Result();
      VoidThread tA = new StringTest_evbelix.EvbelixThread_APICheck_actor1(null, ss, rs);
      VoidThread tB = new StringTest_evbelix.EvbelixThread_APICheck_actor2(null, ss, rs);
      tA.start();
      tB.start();
      // Only tA is joined before its error is checked. If tA failed, its throwable is rethrown
      // without joining or purging tB.
      tA.join();
      Throwable t = tA.throwable();
      if(t != null) {
         throw t;
      } else {
         tA.purge();
         tB.join();
         t = tB.throwable();
         if(t != null) {
            throw t;
         } else {
            tB.purge();
            // The one result from this single run is counted once.
            results.record(rs, 1L);
         }
      }
   }

   private void evbelix_sanityCheck_Resource(Counter<ZIL_Result> counter) throws Throwable {
      // The estimator's runWith is given to config.adjustStrideCount, which decides what depths to
      // try with it.
      this.config.adjustStrideCount(new StringTest_evbelix.TestResourceEstimator(counter));
   }

   public ArrayList<CounterThread<ZIL_Result>> internalRun() {
      // Total number of test instances, for example strideSize 4 × strideCount 3 = 12, which the
      // workers walk as 3 strides of 4.
      int length = this.config.strideSize * this.config.strideCount;
      StringTest[] ss = new StringTest[length];
      ZIL_Result[] rs = new ZIL_Result[length];

      int worker;
      for(worker = 0; worker < length; ++worker) {
         ss[worker] = new StringTest();
         rs[worker] = new ZIL_Result();
      }

      // The first sync object starts with stopping false and two parties. Both workers read it on
      // their first pass.
      this.workerSync = new WorkerSync(false, 2, this.config.spinLoopStyle);
      this.control.stopping = false;
      // Binding is best effort: any exception from tryBind is swallowed and the run goes on
      // unbound.
      if(this.config.localAffinity) {
         try {
            AffinitySupport.tryBind();
         } catch (Exception e) {
            ;
         }
      }

      ArrayList workers = new ArrayList(2);
      workers.add(new StringTest_evbelix.EvbelixThread_actor1(ss, rs, null));
      workers.add(new StringTest_evbelix.EvbelixThread_actor2(ss, rs, null));
      Iterator iterator = workers.iterator();

      while(iterator.hasNext()) {
         CounterThread<ZIL_Result> counterThread = (CounterThread)iterator.next();
         counterThread.start();
      }

      // The run length is config.time milliseconds. With a value of 0 or less, stopping is set
      // straight after the workers start, so they stop after about one pass. An interrupt simply
      // ends the wait early.
      if(this.config.time > 0) {
         try {
            TimeUnit.MILLISECONDS.sleep(this.config.time);
         } catch (InterruptedException e) {
            ;
         }
      }

      // The workers do not read this flag directly. It is copied into the next WorkerSync that a
      // worker builds after a pass, and the pass that follows is their last one.
      this.control.stopping = true;
      return workers;
   }

   public static void evbelix_ni_consume_final(Counter<ZIL_Result> results, StringTest[] ss, ZIL_Result[] rs, StringTest s, int strideCount, int offset) {
      // Splits the index range in half by offset, for example length 12 gives 0..6 for offset 0
      // and 6..12 for offset 1. With length 7 it gives 0..3 and 3..7, so every index is covered
      // exactly once. The strideCount argument here is the total element count.
      int start = offset * strideCount / 2;
      int end = (offset + 1) * strideCount / 2;

      for(int index = start; index < end; ++index) {
         ZIL_Result r = rs[index];
         StringTest t = ss[index];
         results.record(r, 1L);
      }

   }

   public static void evbelix_consume_reinit(Counter<ZIL_Result> results, StringTest[] ss, ZIL_Result[] rs, StringTest s, int strideCount, int offset) {
      int start = offset * strideCount / 2;
      int end = (offset + 1) * strideCount / 2;

      // Same split as the final consume. After recording, it clears the instance and the result
      // fields so the next pass starts from the same state.
      for(int index = start; index < end; ++index) {
         ZIL_Result r = rs[index];
         StringTest t = ss[index];
         // Clears the copy field set during the pass before the slot is reused.
         t.copy = null;
         results.record(r, 1L);
         // These resets come after record, so the values just counted are not lost.
         r.r1 = false;
         r.r2 = 0;
         r.r3 = null;
      }

   }

   public class EvbelixThread_actor1 extends CounterThread<ZIL_Result> {
      StringTest[] ss;
      ZIL_Result[] rs;
      StringTest s;

      public EvbelixThread_actor1(StringTest[] ss, ZIL_Result[] rs, StringTest s) {
         super("EvbelixThread_actor1");
         this.ss = ss;
         this.rs = rs;
         this.s = s;
      }

      public Counter<ZIL_Result> internalRun() {
         return this.evbelix_iteration_actor1();
      }

      private Counter<ZIL_Result> evbelix_iteration_actor1() {
         StringTest[] ss = this.ss;
         ZIL_Result[] rs = this.rs;
         // strideCount holds the total element count, not the number of strides. The loop below
         // steps through it strideSize at a time.
         int strideCount = StringTest_evbelix.this.config.strideSize * StringTest_evbelix.this.config.strideCount;
         int strideSize = StringTest_evbelix.this.config.strideSize;
         Counter<ZIL_Result> results = new Counter();
         boolean isFinal = false;
         if(StringTest_evbelix.this.config.localAffinity) {
            // Worker 0 takes the first entry of the affinity map, and the actor2 worker takes the
            // second.
            AffinitySupport.bind(StringTest_evbelix.this.config.localAffinityMap[0]);
         }

         do {
            // The sync object is read once per pass, so a replacement published mid-pass is only
            // seen on the next pass.
            WorkerSync sync = StringTest_evbelix.this.workerSync;
            int checkpoint = 0;

            for(int i = 0; i < strideCount; i += strideSize) {
               this.evbelix_stride_actor1(i, i + strideSize);
               // The checkpoint target rises by 2 per stride, matching the party count given to
               // WorkerSync. Both workers must use the same sequence, or awaitCheckpoint targets
               // drift apart.
               checkpoint += 2;
               sync.awaitCheckpoint(checkpoint);
            }

            // The stop check happens only after a full pass, so a stopping run always ends on a
            // complete set of strides.
            if(sync.stopping) {
               isFinal = true;
               // Offset 0 records the lower half of the results. No reset is done because the
               // arrays are not used again.
               StringTest_evbelix.evbelix_ni_consume_final(results, ss, rs, null, strideCount, 0);
               break;
            }

            StringTest_evbelix.evbelix_consume_reinit(results, ss, rs, null, strideCount, 0);
            // Only the worker for which tryStartUpdate returns true builds the next WorkerSync,
            // which carries the current control.stopping value. Both workers call postUpdate
            // either way.
            if(sync.tryStartUpdate()) {
               StringTest_evbelix.this.workerSync = new WorkerSync(StringTest_evbelix.this.control.stopping, 2, StringTest_evbelix.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         } while(!isFinal);

         return results;
      }

      private void evbelix_stride_actor1(int from, int to) {
         StringTest[] ss = this.ss;
         ZIL_Result[] rs = this.rs;

         for(int i = from; i < to; ++i) {
            StringTest s = ss[i];
            s.actor1();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.s = null;
      }
   }

   public class EvbelixThread_actor2 extends CounterThread<ZIL_Result> {
      StringTest[] ss;
      ZIL_Result[] rs;
      StringTest s;

      public EvbelixThread_actor2(StringTest[] ss, ZIL_Result[] rs, StringTest s) {
         super("EvbelixThread_actor2");
         this.ss = ss;
         this.rs = rs;
         this.s = s;
      }

      public Counter<ZIL_Result> internalRun() {
         return this.evbelix_iteration_actor2();
      }

      private Counter<ZIL_Result> evbelix_iteration_actor2() {
         StringTest[] ss = this.ss;
         ZIL_Result[] rs = this.rs;
         int strideCount = StringTest_evbelix.this.config.strideSize * StringTest_evbelix.this.config.strideCount;
         int strideSize = StringTest_evbelix.this.config.strideSize;
         Counter<ZIL_Result> results = new Counter();
         boolean isFinal = false;
         if(StringTest_evbelix.this.config.localAffinity) {
            AffinitySupport.bind(StringTest_evbelix.this.config.localAffinityMap[1]);
         }

         do {
            // Mirrors actor1's loop step for step. The checkpoint sequence and the stop test must
            // stay in step with it, or the two workers desynchronize.
            WorkerSync sync = StringTest_evbelix.this.workerSync;
            int checkpoint = 0;

            for(int i = 0; i < strideCount; i += strideSize) {
               this.evbelix_stride_actor2(i, i + strideSize);
               checkpoint += 2;
               sync.awaitCheckpoint(checkpoint);
            }

            if(sync.stopping) {
               isFinal = true;
               // Offset 1 records the upper half, so the two workers together cover every index
               // once.
               StringTest_evbelix.evbelix_ni_consume_final(results, ss, rs, null, strideCount, 1);
               break;
            }

            StringTest_evbelix.evbelix_consume_reinit(results, ss, rs, null, strideCount, 1);
            // The same update rule as actor1: whichever worker wins tryStartUpdate publishes the
            // replacement.
            if(sync.tryStartUpdate()) {
               StringTest_evbelix.this.workerSync = new WorkerSync(StringTest_evbelix.this.control.stopping, 2, StringTest_evbelix.this.config.spinLoopStyle);
            }

            sync.postUpdate();
         } while(!isFinal);

         return results;
      }

      private void evbelix_stride_actor2(int from, int to) {
         StringTest[] ss = this.ss;
         ZIL_Result[] rs = this.rs;

         for(int i = from; i < to; ++i) {
            StringTest s = ss[i];
            ZIL_Result r = rs[i];
            int trap = r.evbelix_trap;
            // Only actor2 receives the result object. actor1 runs on the StringTest alone.
            s.actor2(r);
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
         this.s = null;
      }
   }

   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      StringTest t;
      StringTest s;
      ZIL_Result r;

      public EvbelixThread_APICheck_actor1(StringTest t, StringTest s, ZIL_Result r) {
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

   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      StringTest t;
      StringTest s;
      ZIL_Result r;

      public EvbelixThread_APICheck_actor2(StringTest t, StringTest s, ZIL_Result r) {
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

   private static class TestResourceEstimator implements ResourceEstimator {
      final Counter<ZIL_Result> counter;

      public TestResourceEstimator(Counter<ZIL_Result> counter) {
         this.counter = counter;
      }

      /**
       * Runs depth instance pairs once through both actors on fresh threads, then records each
       * result. It adds allocated bytes into bytes[0] and elapsed nanoseconds into bytes[1],
       * accumulating rather than overwriting.
       */
      public void runWith(int depth, long[] bytes) {
         long startTime = System.nanoTime();
         long startMem = AllocProfileSupport.getAllocatedBytes();
         StringTest[] ss = new StringTest[depth];
         ZIL_Result[] rs = new ZIL_Result[depth];

         for(int counterThread0Purge = 0; counterThread0Purge < depth; ++counterThread0Purge) {
            StringTest t = new StringTest();
            ZIL_Result r = new ZIL_Result();
            rs[counterThread0Purge] = r;
            ss[counterThread0Purge] = t;
         }

         StringTest_evbelix.EvbelixThread_ResourceCheck_actor1 thread0 = new StringTest_evbelix.EvbelixThread_ResourceCheck_actor1(ss, rs, depth);
         StringTest_evbelix.EvbelixThread_ResourceCheck_actor2 thread1 = new StringTest_evbelix.EvbelixThread_ResourceCheck_actor2(ss, rs, depth);
         thread0.start();
         thread1.start();

         try {
            thread0.join();
            // Each thread's own allocation delta is added after its join. An interrupt skips the
            // add and the purge for that thread.
            bytes[0] += thread0.result();
            thread0.purge();
         } catch (InterruptedException e) {
            ;
         }

         try {
            thread1.join();
            bytes[0] += thread1.result();
            thread1.purge();
         } catch (InterruptedException e) {
            ;
         }

         int counterThread1Purge = 0;

         // Every result is recorded once, after both threads have finished writing.
         while(counterThread1Purge < depth) {
            ZIL_Result res0 = rs[counterThread1Purge];
            this.counter.record(res0, 1L);
            ++counterThread1Purge;
         }

         long endTime = System.nanoTime();
         long endMem = AllocProfileSupport.getAllocatedBytes();
         // The whole-method allocation delta is added on top of the per-thread figures already
         // added above.
         bytes[0] += endMem - startMem;
         bytes[1] += endTime - startTime;
      }
   }

   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      StringTest[] ss;
      ZIL_Result[] rs;
      int limit;

      public EvbelixThread_ResourceCheck_actor1(StringTest[] ss, ZIL_Result[] rs, int limit) {
         super("EvbelixThread_ResourceCheck_actor1");
         this.ss = ss;
         this.rs = rs;
         this.limit = limit;
      }

      /**
       * Returns only the bytes allocated while this thread ran its loop. runWith adds that figure
       * into bytes[0].
       */
      public long internalRun() {
         long startMem = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor1(this.ss, this.rs, this.limit);
         long endMem = AllocProfileSupport.getAllocatedBytes();
         return endMem - startMem;
      }

      private void evbelix_check_actor1(StringTest[] ss, ZIL_Result[] rs, int limit) {
         for(int index = 0; index < limit; ++index) {
            StringTest s = ss[index];
            s.actor1();
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      StringTest[] ss;
      ZIL_Result[] rs;
      int limit;

      public EvbelixThread_ResourceCheck_actor2(StringTest[] ss, ZIL_Result[] rs, int limit) {
         super("EvbelixThread_ResourceCheck_actor2");
         this.ss = ss;
         this.rs = rs;
         this.limit = limit;
      }

      public long internalRun() {
         long startMem = AllocProfileSupport.getAllocatedBytes();
         this.evbelix_check_actor2(this.ss, this.rs, this.limit);
         long endMem = AllocProfileSupport.getAllocatedBytes();
         // Same measurement as the actor1 thread, covering the actor2 calls.
         return endMem - startMem;
      }

      private void evbelix_check_actor2(StringTest[] ss, ZIL_Result[] rs, int limit) {
         for(int index = 0; index < limit; ++index) {
            StringTest s = ss[index];
            ZIL_Result r = rs[index];
            s.actor2(r);
         }

      }

      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }
}
