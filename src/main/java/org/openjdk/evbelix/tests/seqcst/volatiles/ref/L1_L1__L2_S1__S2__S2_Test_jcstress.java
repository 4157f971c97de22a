/*
 * Runs a four-actor concurrency test: four threads each call one actor method on many shared test
 * instances, and the arbiter turns each instance's outcome into a result that is tallied. Before
 * the real run, sanityCheck runs all four actors once on a single instance, then has a resource
 * estimator time a short batch and measure its allocation. internalRun fills parallel arrays of
 * test instances and results, starts the four worker threads, sleeps for the configured time and
 * then raises control.stopping. The workers move through the arrays stride by stride in step
 * through a shared WorkerSync, which is replaced between rounds. Each worker tallies its own
 * quarter of the arrays into a private Counter.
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

/**
 * The runner's type argument is the result type each test instance writes into and the arbiter
 * completes.
 */
public final class L1_L1__L2_S1__S2__S2_Test_jcstress extends Runner<LLLLL_Result> {
   /**
    * Volatile because the worker threads read it at the top of each round, and whichever thread
    * wins tryStartUpdate replaces it with a fresh WorkerSync.
    */
   volatile WorkerSync workerSync;

   public L1_L1__L2_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
      super(config);
   }


   /**
    * Runs the single-instance API check first and then the resource check, so an exception from an
    * actor or the arbiter surfaces before any stride-count tuning.
    */
   @Override
   public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
      evbelix_sanityCheck_API(counter);
      evbelix_sanityCheck_Resource(counter);
   }

   /**
    * Runs actor1 once on the shared instance s with the shared result r; the API check passes null
    * for t and only s and r are used.
    */
   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      L1_L1__L2_S1__S2__S2_Test t;
      L1_L1__L2_S1__S2__S2_Test s;
      LLLLL_Result r;

      public EvbelixThread_APICheck_actor1(L1_L1__L2_S1__S2__S2_Test t, L1_L1__L2_S1__S2__S2_Test s, LLLLL_Result r) {
         super("EvbelixThread_APICheck_actor1");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      @Override
      public void internalRun() {
         s.actor1(r);
      }

      @Override
      public void purge() {
         // Drops the references once the thread has been joined.
         t = null;
         s = null;
         r = null;
      }
   }


   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      L1_L1__L2_S1__S2__S2_Test t;
      L1_L1__L2_S1__S2__S2_Test s;
      LLLLL_Result r;

      public EvbelixThread_APICheck_actor2(L1_L1__L2_S1__S2__S2_Test t, L1_L1__L2_S1__S2__S2_Test s, LLLLL_Result r) {
         super("EvbelixThread_APICheck_actor2");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      @Override
      public void internalRun() {
         s.actor2(r);
      }

      @Override
      public void purge() {
         t = null;
         s = null;
         r = null;
      }
   }


   private static class EvbelixThread_APICheck_actor3 extends VoidThread {
      L1_L1__L2_S1__S2__S2_Test t;
      L1_L1__L2_S1__S2__S2_Test s;
      LLLLL_Result r;

      public EvbelixThread_APICheck_actor3(L1_L1__L2_S1__S2__S2_Test t, L1_L1__L2_S1__S2__S2_Test s, LLLLL_Result r) {
         super("EvbelixThread_APICheck_actor3");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      @Override
      public void internalRun() {
         s.actor3();
      }

      @Override
      public void purge() {
         t = null;
         s = null;
         r = null;
      }
   }


   private static class EvbelixThread_APICheck_actor4 extends VoidThread {
      L1_L1__L2_S1__S2__S2_Test t;
      L1_L1__L2_S1__S2__S2_Test s;
      LLLLL_Result r;

      public EvbelixThread_APICheck_actor4(L1_L1__L2_S1__S2__S2_Test t, L1_L1__L2_S1__S2__S2_Test s, LLLLL_Result r) {
         super("EvbelixThread_APICheck_actor4");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      @Override
      public void internalRun() {
         s.actor4();
      }

      @Override
      public void purge() {
         t = null;
         s = null;
         r = null;
      }
   }


   /**
    * All four actors run on one instance and one result at the same time; each thread is joined,
    * and any throwable it caught is rethrown before the arbiter runs.
    */
   private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
      L1_L1__L2_S1__S2__S2_Test t = new L1_L1__L2_S1__S2__S2_Test();
      LLLLL_Result r = new LLLLL_Result();
      VoidThread jcth1 = new EvbelixThread_APICheck_actor1(null, t, r);
      VoidThread jcth2 = new EvbelixThread_APICheck_actor2(null, t, r);
      VoidThread jcth3 = new EvbelixThread_APICheck_actor3(null, t, r);
      VoidThread jcth4 = new EvbelixThread_APICheck_actor4(null, t, r);
      
      // All four threads start before any join, so the actors really do overlap rather than
      // running one after another.
      jcth1.start();
      jcth2.start();
      jcth3.start();
      jcth4.start();

      // Joins happen in actor order, so the first failing actor in that order is the one whose
      // throwable gets rethrown.
      jcth1.join();
      if (jcth1.throwable() != null) throw jcth1.throwable();
      jcth1.purge();

      jcth2.join();
      if (jcth2.throwable() != null) throw jcth2.throwable();
      jcth2.purge();

      jcth3.join();
      if (jcth3.throwable() != null) throw jcth3.throwable();
      jcth3.purge();

      jcth4.join();
      if (jcth4.throwable() != null) throw jcth4.throwable();
      jcth4.purge();

      // The arbiter runs only after every actor thread has finished, so it sees each actor's final
      // writes; the one completed result is recorded with a count of 1.
      t.arbiter(r);
      counter.record(r, 1L);
   }

   /**
    * Measures the bytes allocated while actor1 runs over the first size entries of the arrays, and
    * returns that number as the thread's long result.
    */
   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      L1_L1__L2_S1__S2__S2_Test[] ss;
      LLLLL_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor1(L1_L1__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor1");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      @Override
      public long internalRun() {
         // The allocation counter is read before and after the loop, so the returned value is the
         // difference across the actor calls alone.
         long startAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor1(ss, rs, size);
         return AllocProfileSupport.getAllocatedBytes() - startAllocatedBytes;
      }

      private void evbelix_check_actor1(L1_L1__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
         // Indexes ss and rs together, so both arrays must hold at least size entries.
         for (int i = 0; i < size; i++) {
            ss[i].actor1(rs[i]);
         }
      }

      @Override
      public void purge() { ss = null; rs = null; }
   }


   private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      L1_L1__L2_S1__S2__S2_Test[] ss;
      LLLLL_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor2(L1_L1__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor2");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      @Override
      public long internalRun() {
         long startAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor2(ss, rs, size);
         return AllocProfileSupport.getAllocatedBytes() - startAllocatedBytes;
      }

      private void evbelix_check_actor2(L1_L1__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
         for (int i = 0; i < size; i++) {
            ss[i].actor2(rs[i]);
         }
      }

      @Override
      public void purge() { ss = null; rs = null; }
   }


   /**
    * Actor3 takes no result argument, so rs is carried here but never read.
    */
   private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
      L1_L1__L2_S1__S2__S2_Test[] ss;
      LLLLL_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor3(L1_L1__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor3");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      @Override
      public long internalRun() {
         long startAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor3(ss, rs, size);
         return AllocProfileSupport.getAllocatedBytes() - startAllocatedBytes;
      }

      private void evbelix_check_actor3(L1_L1__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
         for (int i = 0; i < size; i++) {
            ss[i].actor3();
         }
      }

      @Override
      public void purge() { ss = null; rs = null; }
   }


   private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
      L1_L1__L2_S1__S2__S2_Test[] ss;
      LLLLL_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor4(L1_L1__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor4");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      @Override
      public long internalRun() {
         long startAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor4(ss, rs, size);
         return AllocProfileSupport.getAllocatedBytes() - startAllocatedBytes;
      }

      private void evbelix_check_actor4(L1_L1__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
         for (int i = 0; i < size; i++) {
            ss[i].actor4();
         }
      }

      @Override
      public void purge() { ss = null; rs = null; }
   }


   /**
    * Used as the callback for config.adjustStrideCount. Each runWith call builds strides fresh
    * instances, runs all four actors over them concurrently, arbitrates and records every result,
    * and adds to the caller's two-slot array.
    */
   private static class TestResourceEstimator implements ResourceEstimator {
      final Counter<LLLLL_Result> counter;

      public TestResourceEstimator(Counter<LLLLL_Result> counter) {
         this.counter = counter;
      }

      @Override
      public void runWith(int strides, long[] result) {
         // Time and allocation baselines are taken before the arrays are built, so the totals
         // below include building the instances and results.
         long start = System.nanoTime();
         long startAlloc = AllocProfileSupport.getAllocatedBytes();
         L1_L1__L2_S1__S2__S2_Test[] ss = new L1_L1__L2_S1__S2__S2_Test[strides];
         LLLLL_Result[] rs = new LLLLL_Result[strides];
         for (int i = 0; i < strides; i++) {
            L1_L1__L2_S1__S2__S2_Test s = new L1_L1__L2_S1__S2__S2_Test();
            LLLLL_Result r = new LLLLL_Result();
            ss[i] = s;
            rs[i] = r;
         }
         // Every thread gets the same arrays and the same strides, so each instance is touched by
         // all four actors once.
         LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strides);
         LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strides);
         LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strides);
         LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strides);
         
         t1.start();
         t2.start();
         t3.start();
         t4.start();

         // If a join is interrupted, that thread's allocation is not added to result[0] and the
         // thread is not purged; the exception is swallowed and the next join still runs.
         try { t1.join(); result[0] += t1.result(); t1.purge(); } catch (InterruptedException e) { }
         try { t2.join(); result[0] += t2.result(); t2.purge(); } catch (InterruptedException e) { }
         try { t3.join(); result[0] += t3.result(); t3.purge(); } catch (InterruptedException e) { }
         try { t4.join(); result[0] += t4.result(); t4.purge(); } catch (InterruptedException e) { }

         // Arbitration runs only after all four joins, then every result is recorded once. For
         // strides = 3, the counter gains 3 entries per call.
         for (int i = 0; i < strides; i++) {
            ss[i].arbiter(rs[i]);
         }
         for (int i = 0; i < strides; i++) {
            counter.record(rs[i], 1L);
         }

         // result[0] collects the per-thread byte counts plus the whole-call allocation delta, and
         // result[1] collects the elapsed nanoseconds. Both use +=, so repeated calls add up.
         long stop = System.nanoTime();
         long stopAlloc = AllocProfileSupport.getAllocatedBytes();
         result[0] += (stopAlloc - startAlloc);
         result[1] += (stop - start);
      }
   }

   private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
      TestResourceEstimator estimator = new TestResourceEstimator(counter);
      // The estimator records into the same counter the sanity check was given.
      config.adjustStrideCount(estimator);
   }

   @Override
   public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
      // Instances and results are created once, up front, and reused in every round. For example,
      // a strideSize of 100 and a strideCount of 5 gives 500 of each.
      final int totalStrides = config.strideSize * config.strideCount;
      L1_L1__L2_S1__S2__S2_Test[] ss = new L1_L1__L2_S1__S2__S2_Test[totalStrides];
      LLLLL_Result[] rs = new LLLLL_Result[totalStrides];
      for (int i = 0; i < totalStrides; i++) {
         ss[i] = new L1_L1__L2_S1__S2__S2_Test();
         rs[i] = new LLLLL_Result();
      }
      // The first WorkerSync is built with stopping false, so every worker completes at least one
      // full round and one reinit pass before it can see a stop.
      workerSync = new WorkerSync(false, 4, this.config.spinLoopStyle);
      control.stopping = false;
      // The calling thread tries to bind itself and ignores any failure; the workers bind
      // themselves separately, each to its own entry of localAffinityMap.
      if (config.localAffinity) {
         try {
            AffinitySupport.tryBind();
         } catch (Exception e) {
            // Do nothing.
         }
      }
      
      // Each thread gets null for its single-instance field; the workers only use the ss and rs
      // arrays.
      ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<>(4);
      threads.add(new EvbelixThread_actor1(ss, rs, null));
      threads.add(new EvbelixThread_actor2(ss, rs, null));
      threads.add(new EvbelixThread_actor3(ss, rs, null));
      threads.add(new EvbelixThread_actor4(ss, rs, null));
      
      for (CounterThread<LLLLL_Result> t : threads) {
         t.start();
      }

      // With a time of 0 or less there is no sleep, and stopping is raised straight after the
      // starts. The workers still run their first round under the initial non-stopping sync.
      if (config.time > 0) {
         try {
            TimeUnit.MILLISECONDS.sleep(config.time);
         } catch (InterruptedException e) {
            // Do nothing.
         }
      }
      // Workers do not read this flag directly. It reaches them only through the next WorkerSync
      // built after tryStartUpdate, so the stop takes effect from the round after the one in
      // progress.
      control.stopping = true;
      return threads;
   }

   // Each actor consumes its own quarter of the results.
   public static void evbelix_ni_consume_final(Counter<LLLLL_Result> consumer, L1_L1__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L2_S1__S2__S2_Test s, int totalStrides, int actorId) {
      // Same split as in evbelix_consume_reinit. No reset is done here because this is the last
      // round and the arrays are not reused.
      final int to = (totalStrides * (1 + actorId)) / 4;
      // With totalStrides = 10, actors 0 to 3 get the ranges [0,2), [2,5), [5,7) and [7,10). One
      // actor's upper bound is the next actor's lower bound, so the quarters neither overlap nor
      // leave gaps.
      final int from = (totalStrides * actorId) / 4;

      for (int i = from; i < to; i++) {
         LLLLL_Result r = rs[i];

         ss[i].arbiter(r);
         consumer.record(r, 1L);
      }
   }

   /**
    * Called between rounds. It arbitrates and records this actor's quarter, then resets the
    * instance fields and the result fields to null so the same objects can be reused in the next
    * round.
    */
   public static void evbelix_consume_reinit(Counter<LLLLL_Result> consumer, L1_L1__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L2_S1__S2__S2_Test s, int totalStrides, int actorId) {
      final int to = (totalStrides * (1 + actorId)) / 4;
      final int from = (totalStrides * actorId) / 4;
      for (int i = from; i < to; i++) {
         LLLLL_Result r = rs[i];
         L1_L1__L2_S1__S2__S2_Test s2 = ss[i];
         s2.arbiter(r);
         // The instance fields are cleared after the arbiter has read the outcome but before the
         // next round's actors write again.
         s2.x1 = null;
         s2.x2 = null;
         consumer.record(r, 1L);
         // The result fields are cleared only after record, so the counter sees the arbitrated
         // values first.
         r.r1 = null;
         r.r2 = null;
         r.r3 = null;
         r.r4 = null;
         r.r5 = null;
      }
   }

/**
 * A non-static inner class, because it reads the outer runner's config, control and workerSync
 * fields. The thread's Counter return value holds only the results in its own quarter.
 */
public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
   L1_L1__L2_S1__S2__S2_Test[] ss;
   LLLLL_Result[] rs;
   L1_L1__L2_S1__S2__S2_Test s;
   public EvbelixThread_actor1(L1_L1__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L2_S1__S2__S2_Test s) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
   }

   @Override
   public Counter<LLLLL_Result> internalRun() {
      return evbelix_iteration_actor1();
   }

   private Counter<LLLLL_Result> evbelix_iteration_actor1() {
         // The thread recomputes the same totalStrides as internalRun, so its loop bounds match
         // the array length.
         final int totalStrides = config.strideSize * config.strideCount;
         final int size = config.strideSize;
         Counter<LLLLL_Result> c = new Counter<>();
         // Each worker binds to its own slot of localAffinityMap: index 0 here, and 1, 2 and 3 for
         // the other actors.
         if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[0]);
         }

         for (;;) {
            // The sync is read into a local once per round, so a replacement published by another
            // thread midway does not change the object this thread waits on until the next round.
            WorkerSync sync = workerSync;
            int mySync = 0;

            // Each step covers one stride of size entries. With a size of 100 and a totalStrides
            // of 500, there are five strides and five checkpoint waits per round.
            for (int o = 0; o < totalStrides; o += size) {
               evbelix_stride_actor1(o, o + size);
               // mySync rises by 4 after each stride, the same worker count given to the
               // WorkerSync constructor, so after stride k this thread waits for checkpoint 4k.
               mySync += 4;
               sync.awaitCheckpoint(mySync);
            }

            // The stopping value comes from the sync captured at the top of this round, so the
            // stop is seen only once a sync built after control.stopping went true has been
            // published.
            if (sync.stopping) {
               evbelix_ni_consume_final(c, ss, rs, s, totalStrides, 0);
               break;
            }

            // After the reinit pass, exactly one thread whose tryStartUpdate call succeeds
            // publishes the next sync, carrying the current control.stopping value. postUpdate is
            // then called by every thread, whether or not it won.
            evbelix_consume_reinit(c, ss, rs, s, totalStrides, 0);
            if (sync.tryStartUpdate()) {
               workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
         }

         return c;
   }

   /**
    * Runs actor1 on the entries from index from up to, but not including, index to. The harness
    * field evbelix_trap is read from each result just before the actor call.
    */
   private void evbelix_stride_actor1(int from, int to) {
      L1_L1__L2_S1__S2__S2_Test[] ss = this.ss;
      LLLLL_Result[] rs = this.rs;
      
      for (int i = from; i < to; i++) {
                  L1_L1__L2_S1__S2__S2_Test s = ss[i];
      LLLLL_Result r = rs[i];
      final int evbelix_trap = r.evbelix_trap;
      s.actor1(r);
         }

   }

   @Override
   public void purge() { ss = null; rs = null; s = null; }
}

/**
 * The same round structure as actor1, but this thread binds to affinity slot 1 and consumes
 * quarter 1 of the arrays.
 */
public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
   L1_L1__L2_S1__S2__S2_Test[] ss;
   LLLLL_Result[] rs;
   L1_L1__L2_S1__S2__S2_Test s;
   public EvbelixThread_actor2(L1_L1__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L2_S1__S2__S2_Test s) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
   }

   @Override
   public Counter<LLLLL_Result> internalRun() {
      return evbelix_iteration_actor2();
   }

   private Counter<LLLLL_Result> evbelix_iteration_actor2() {
         final int totalStrides = config.strideSize * config.strideCount;
         final int size = config.strideSize;
         Counter<LLLLL_Result> c = new Counter<>();
         if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
         }

         for (;;) {
            WorkerSync sync = workerSync;
            int mySync = 0;

            for (int o = 0; o < totalStrides; o += size) {
               evbelix_stride_actor2(o, o + size);
               mySync += 4;
               sync.awaitCheckpoint(mySync);
            }

            if (sync.stopping) {
               evbelix_ni_consume_final(c, ss, rs, s, totalStrides, 1);
               break;
            }

            evbelix_consume_reinit(c, ss, rs, s, totalStrides, 1);
            if (sync.tryStartUpdate()) {
               workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
         }

         return c;
   }

   private void evbelix_stride_actor2(int from, int to) {
      L1_L1__L2_S1__S2__S2_Test[] ss = this.ss;
      LLLLL_Result[] rs = this.rs;
      
      for (int i = from; i < to; i++) {
                  L1_L1__L2_S1__S2__S2_Test s = ss[i];
      LLLLL_Result r = rs[i];
      final int evbelix_trap = r.evbelix_trap;
      s.actor2(r);
         }

   }

   @Override
   public void purge() { ss = null; rs = null; s = null; }
}

/**
 * The same round structure as actor1 for slot and quarter 2, except that actor3 takes no result,
 * so its stride loop touches only ss.
 */
public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
   L1_L1__L2_S1__S2__S2_Test[] ss;
   LLLLL_Result[] rs;
   L1_L1__L2_S1__S2__S2_Test s;
   public EvbelixThread_actor3(L1_L1__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L2_S1__S2__S2_Test s) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
   }

   @Override
   public Counter<LLLLL_Result> internalRun() {
      return evbelix_iteration_actor3();
   }

   private Counter<LLLLL_Result> evbelix_iteration_actor3() {
         final int totalStrides = config.strideSize * config.strideCount;
         final int size = config.strideSize;
         Counter<LLLLL_Result> c = new Counter<>();
         if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
         }

         for (;;) {
            WorkerSync sync = workerSync;
            int mySync = 0;

            for (int o = 0; o < totalStrides; o += size) {
               evbelix_stride_actor3(o, o + size);
               mySync += 4;
               sync.awaitCheckpoint(mySync);
            }

            if (sync.stopping) {
               evbelix_ni_consume_final(c, ss, rs, s, totalStrides, 2);
               break;
            }

            evbelix_consume_reinit(c, ss, rs, s, totalStrides, 2);
            if (sync.tryStartUpdate()) {
               workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
         }

         return c;
   }

   /**
    * Only the instances are visited here; rs is held for the consume pass, where this thread
    * arbitrates and records quarter 2.
    */
   private void evbelix_stride_actor3(int from, int to) {
      L1_L1__L2_S1__S2__S2_Test[] ss = this.ss;
      LLLLL_Result[] rs = this.rs;
      
      for (int i = from; i < to; i++) {
                  ss[i].actor3();
                  }

   }

   @Override
   public void purge() { ss = null; rs = null; s = null; }
}

/**
 * The same round structure as actor3 for slot and quarter 3, with actor4 called on each instance
 * in the stride and no result passed.
 */
public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
   L1_L1__L2_S1__S2__S2_Test[] ss;
   LLLLL_Result[] rs;
   L1_L1__L2_S1__S2__S2_Test s;
   public EvbelixThread_actor4(L1_L1__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L2_S1__S2__S2_Test s) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
   }

   @Override
   public Counter<LLLLL_Result> internalRun() {
      return evbelix_iteration_actor4();
   }

   private Counter<LLLLL_Result> evbelix_iteration_actor4() {
         final int totalStrides = config.strideSize * config.strideCount;
         final int size = config.strideSize;
         Counter<LLLLL_Result> c = new Counter<>();
         if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[3]);
         }

         for (;;) {
            WorkerSync sync = workerSync;
            int mySync = 0;

            for (int o = 0; o < totalStrides; o += size) {
               evbelix_stride_actor4(o, o + size);
               mySync += 4;
               sync.awaitCheckpoint(mySync);
            }

            if (sync.stopping) {
               evbelix_ni_consume_final(c, ss, rs, s, totalStrides, 3);
               break;
            }

            evbelix_consume_reinit(c, ss, rs, s, totalStrides, 3);
            if (sync.tryStartUpdate()) {
               workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
         }

         return c;
   }

   private void evbelix_stride_actor4(int from, int to) {
      L1_L1__L2_S1__S2__S2_Test[] ss = this.ss;
      LLLLL_Result[] rs = this.rs;
      
      for (int i = from; i < to; i++) {
                  ss[i].actor4();
                  }

   }

   /**
    * Drops the array and instance references once the harness no longer needs this thread's state.
    */
   @Override
   public void purge() { ss = null; rs = null; s = null; }
}

}
