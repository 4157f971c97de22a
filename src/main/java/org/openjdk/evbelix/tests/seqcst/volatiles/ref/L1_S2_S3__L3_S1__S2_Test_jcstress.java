/*
 * Drives the three-actor volatile test. sanityCheck first runs each actor once on a single
 * instance in its own thread and then the arbiter, and next hands a resource estimator to the
 * config so it can size the stride count. internalRun allocates strideSize times strideCount test
 * instances with matching results, starts one CounterThread per actor, sleeps for config.time
 * milliseconds and then raises control.stopping. Each thread runs its actor over every instance
 * stride by stride, meeting the others at WorkerSync checkpoints after each stride. At the end of
 * a round each thread runs the arbiter over its own third of the instances and records the
 * results, resetting them for the next round unless that round's WorkerSync says stop.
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

public final class L1_S2_S3__L3_S1__S2_Test_jcstress extends Runner<LLLLL_Result> {

   /**
    * Shared by the three actor threads and replaced between rounds; volatile so that a replacement
    * written by one thread is seen when the others re-read the field at the start of their next
    * round.
    */
   volatile WorkerSync workerSync;

   public L1_S2_S3__L3_S1__S2_Test_jcstress(ForkedTestConfig config) {
      super(config);
   }

   @Override
   public void sanityCheck(Counter<LLLLL_Result> l_result) throws Throwable {
      evbelix_sanityCheck_API(l_result);
      evbelix_sanityCheck_Resource(l_result);
   }

   /**
    * Runs actor1 once for the API check; the caller passes null for t, and internalRun uses s and
    * r.
    */
   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      L1_S2_S3__L3_S1__S2_Test t;
      L1_S2_S3__L3_S1__S2_Test s;
      LLLLL_Result r;

      public EvbelixThread_APICheck_actor1(L1_S2_S3__L3_S1__S2_Test t, L1_S2_S3__L3_S1__S2_Test s, LLLLL_Result r) {
         super("EvbelixThread_APICheck_actor1");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      @Override
      public void internalRun() {
         s.actor1(r);
      }

      /**
       * Drops the references this thread object holds once it has been joined.
       */
      @Override
      public void purge() {
         t = null;
         s = null;
         r = null;
      }
   }

   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      L1_S2_S3__L3_S1__S2_Test t;
      L1_S2_S3__L3_S1__S2_Test s;
      LLLLL_Result r;

      public EvbelixThread_APICheck_actor2(L1_S2_S3__L3_S1__S2_Test t, L1_S2_S3__L3_S1__S2_Test s, LLLLL_Result r) {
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
      L1_S2_S3__L3_S1__S2_Test t;
      L1_S2_S3__L3_S1__S2_Test s;
      LLLLL_Result r;

      public EvbelixThread_APICheck_actor3(L1_S2_S3__L3_S1__S2_Test t, L1_S2_S3__L3_S1__S2_Test s, LLLLL_Result r) {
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

   /**
    * Builds one instance and one result shared by the three API-check threads, so every actor's
    * writes land in the same object; the arbiter runs after all three joins return without a
    * throwable, and the outcome is recorded with count 1 into the same counter the resource check
    * later fills.
    */
   private void evbelix_sanityCheck_API(Counter<LLLLL_Result> l_result) throws Throwable {
      L1_S2_S3__L3_S1__S2_Test s = new L1_S2_S3__L3_S1__S2_Test();
      LLLLL_Result r = new LLLLL_Result();
      VoidThread jcth_0 = new EvbelixThread_APICheck_actor1(null, s, r);
      VoidThread jcth_1 = new EvbelixThread_APICheck_actor2(null, s, r);
      VoidThread jcth_2 = new EvbelixThread_APICheck_actor3(null, s, r);
      jcth_0.start();
      jcth_1.start();
      jcth_2.start();
      jcth_0.join();
      if (jcth_0.throwable() != null) { throw jcth_0.throwable(); }
      jcth_0.purge();
      jcth_1.join();
      if (jcth_1.throwable() != null) { throw jcth_1.throwable(); }
      jcth_1.purge();
      jcth_2.join();
      if (jcth_2.throwable() != null) { throw jcth_2.throwable(); }
      jcth_2.purge();
      // Thread.join gives the arbiter a happens-before edge from every actor's writes, so it reads
      // the final x1, x2 and x3.
      s.arbiter(r);
      l_result.record(r, 1);
   }

   /**
    * Runs actor1 over every instance of the batch and returns the change in
    * AllocProfileSupport.getAllocatedBytes() measured around that loop; TestResourceEstimator adds
    * it to res[0].
    */
   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      L1_S2_S3__L3_S1__S2_Test[] ss;
      LLLLL_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor1(L1_S2_S3__L3_S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor1");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      @Override
      public long internalRun() {
         // The byte count brackets the actor loop alone, not thread start or join.
         long startBytes = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor1(ss, rs, size);
         long endBytes = AllocProfileSupport.getAllocatedBytes();
         return (endBytes - startBytes);
      }

      private void evbelix_check_actor1(L1_S2_S3__L3_S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
         for (int c = 0; c < size; c++) {
            ss[c].actor1(rs[c]);
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
      }
   }

   private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      L1_S2_S3__L3_S1__S2_Test[] ss;
      LLLLL_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor2(L1_S2_S3__L3_S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor2");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      @Override
      public long internalRun() {
         long startBytes = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor2(ss, rs, size);
         long endBytes = AllocProfileSupport.getAllocatedBytes();
         return (endBytes - startBytes);
      }

      private void evbelix_check_actor2(L1_S2_S3__L3_S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
         for (int c = 0; c < size; c++) {
            ss[c].actor2(rs[c]);
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
      }
   }

   private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
      L1_S2_S3__L3_S1__S2_Test[] ss;
      LLLLL_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor3(L1_S2_S3__L3_S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor3");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      @Override
      public long internalRun() {
         long startBytes = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor3(ss, rs, size);
         long endBytes = AllocProfileSupport.getAllocatedBytes();
         return (endBytes - startBytes);
      }

      private void evbelix_check_actor3(L1_S2_S3__L3_S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
         for (int c = 0; c < size; c++) {
            ss[c].actor3();
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
      }
   }

   /**
    * Lets the config measure one batch: runWith(size, res) builds size fresh instances, runs the
    * three resource-check threads over all of them at once, then runs the arbiter and records each
    * result, adding bytes to res[0] and elapsed nanoseconds to res[1].
    */
   private static class TestResourceEstimator implements ResourceEstimator {

      final Counter<LLLLL_Result> l_result;

      public TestResourceEstimator(Counter<LLLLL_Result> l_result) {
         this.l_result = l_result;
      }

      @Override
      public void runWith(int size, long[] res) {
         // Time and bytes here cover the whole call, including allocating the size instances and
         // the arbiter and record passes.
         final long beforeTime = System.nanoTime();
         final long beforeBytes = AllocProfileSupport.getAllocatedBytes();
         L1_S2_S3__L3_S1__S2_Test[] ss = new L1_S2_S3__L3_S1__S2_Test[size];
         LLLLL_Result[] rs = new LLLLL_Result[size];
         for (int c = 0; c < size; c++) {
            L1_S2_S3__L3_S1__S2_Test s = new L1_S2_S3__L3_S1__S2_Test();
            LLLLL_Result r = new LLLLL_Result();
            rs[c] = r;
            ss[c] = s;
         }

         // The three threads share the same arrays, so each instance is worked on by all three
         // actors concurrently.
         LongThread jcth_0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
         LongThread jcth_1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
         LongThread jcth_2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
         jcth_0.start();
         jcth_1.start();
         jcth_2.start();
         // If a join is interrupted, that thread's byte count is not added and it is not purged;
         // the next join still runs.
         try {
            jcth_0.join();
            res[0] += jcth_0.result();
            jcth_0.purge();
         } catch (InterruptedException e) {
         }
         try {
            jcth_1.join();
            res[0] += jcth_1.result();
            jcth_1.purge();
         } catch (InterruptedException e) {
         }
         try {
            jcth_2.join();
            res[0] += jcth_2.result();
            jcth_2.purge();
         } catch (InterruptedException e) {
         }
         // The arbiter pass starts after the three join attempts, so each instance holds its final
         // state.
         for (int c = 0; c < size; c++) {
            ss[c].arbiter(rs[c]);
         }
         for (int c = 0; c < size; c++) {
            l_result.record(rs[c], 1);
         }
         final long afterTime = System.nanoTime();
         final long afterBytes = AllocProfileSupport.getAllocatedBytes();
         // res[0] thus receives the three per-thread byte counts plus the whole call's byte delta,
         // and res[1] the whole call's time; both use +=, so repeated calls accumulate into the
         // same array.
         res[0] += (afterBytes - beforeBytes);
         res[1] += (afterTime - beforeTime);
      }

   }

   private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> l_result) throws Throwable {
      // adjustStrideCount receives the estimator and decides how to call it; any runWith call also
      // records its outcomes into l_result.
      config.adjustStrideCount(new TestResourceEstimator(l_result));
   }

   @Override
   public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
      // strides is the total number of instances per round, e.g. strideSize 100 and strideCount 30
      // give 3000; each actor thread recomputes the same product from config.
      final int strides = config.strideSize * config.strideCount;
      L1_S2_S3__L3_S1__S2_Test[] ss = new L1_S2_S3__L3_S1__S2_Test[strides];
      LLLLL_Result[] rs = new LLLLL_Result[strides];
      for (int c = 0; c < strides; c++) {
         L1_S2_S3__L3_S1__S2_Test s = new L1_S2_S3__L3_S1__S2_Test();
         LLLLL_Result r = new LLLLL_Result();
         ss[c] = s;
         rs[c] = r;
      }

      // The initial sync is built with stopping false for three workers, so at least one full
      // round runs and is reinitialised before any stop can be seen.
      workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
      // Reset before the threads start, because each replacement WorkerSync copies
      // control.stopping.
      control.stopping = false;
      if (config.localAffinity) {
         // A failed bind is ignored and the run goes on.
         try {
            AffinitySupport.tryBind();
         } catch (Exception e) {
         }
      }
      ArrayList<CounterThread<LLLLL_Result>> jcth_threads = new ArrayList<>(3);
      // s is passed as null; the stride loops read instances from ss.
      jcth_threads.add(new EvbelixThread_actor1(ss, rs, null));
      jcth_threads.add(new EvbelixThread_actor2(ss, rs, null));
      jcth_threads.add(new EvbelixThread_actor3(ss, rs, null));
      for (CounterThread thread : jcth_threads) { thread.start(); }
      // With config.time at zero or below there is no sleep and stopping is raised at once.
      if (config.time > 0) {
         try {
            TimeUnit.MILLISECONDS.sleep(config.time);
         } catch (InterruptedException e) {
         }
      }
      // Threads see this flag only through the next WorkerSync built from control.stopping, so
      // each finishes the round it is in and stops at the end of a round whose sync carries
      // stopping true; the list is returned without joining the threads.
      control.stopping = true;
      return jcth_threads;
   }

   /**
    * Used for the last round: runs the arbiter and records the result for this actor's slice
    * without resetting anything, since no round follows.
    */
   public static void evbelix_ni_consume_final(Counter<LLLLL_Result> l_result, L1_S2_S3__L3_S1__S2_Test[] ss,
                                                LLLLL_Result[] rs, L1_S2_S3__L3_S1__S2_Test s, int strides, int actor) {
      // Each actor index takes a third of the instances: with strides 10, actor 0 gets 0..2, actor
      // 1 gets 3..5 and actor 2 gets 6..9, since 1*10/3 is 3, 2*10/3 is 6 and 3*10/3 is 10;
      // adjacent ranges share boundaries, so every index is consumed once across the three
      // threads.
      int begin = actor * strides / 3;
      int end = (actor + 1) * strides / 3;
      for (int c = begin; c < end; c++) {
         LLLLL_Result r = rs[c];
         final L1_S2_S3__L3_S1__S2_Test l_s = ss[c];
         l_s.arbiter(r);
         l_result.record(r, 1);
      }
   }

   /**
    * Same slice as the final consumer, but afterwards it puts the test and result fields back to
    * null, the defaults of a new instance, so the next round starts from the same state; a
    * leftover x1 of "3" would otherwise be read by actor1 before actor2 writes it.
    */
   public static void evbelix_consume_reinit(Counter<LLLLL_Result> l_result, L1_S2_S3__L3_S1__S2_Test[] ss,
                                              LLLLL_Result[] rs, L1_S2_S3__L3_S1__S2_Test s, int strides, int actor) {
      int begin = actor * strides / 3;
      int end = (actor + 1) * strides / 3;
      for (int c = begin; c < end; c++) {
         LLLLL_Result r = rs[c];
         final L1_S2_S3__L3_S1__S2_Test l_s = ss[c];
         l_s.arbiter(r);
         // Cleared after the arbiter has copied them into r.
         l_s.x1 = null;
         l_s.x2 = null;
         l_s.x3 = null;
         l_result.record(r, 1);
         // Result fields are cleared after record has been called with r.
         r.r1 = null;
         r.r2 = null;
         r.r3 = null;
         r.r4 = null;
         r.r5 = null;
      }
   }

   // ------------------------------------ Single actor thread ------------------------------------

   public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {

      L1_S2_S3__L3_S1__S2_Test[] ss;
      LLLLL_Result[] rs;
      L1_S2_S3__L3_S1__S2_Test s;

      public EvbelixThread_actor1(L1_S2_S3__L3_S1__S2_Test[] ss, LLLLL_Result[] rs, L1_S2_S3__L3_S1__S2_Test s) {
         super("EvbelixThread_actor1");
         this.ss = ss;
         this.rs = rs;
         this.s = s;
      }

      @Override
      public Counter<LLLLL_Result> internalRun() {
         return evbelix_iteration_actor1();
      }

      /**
       * Each pass of the outer loop is one round over all strides instances: actor1 runs stride by
       * stride, and after each stride ctr grows by 3, the worker count given to WorkerSync, before
       * awaiting that checkpoint, so the three threads meet at each stride boundary; with
       * strideCount 30 the checkpoints are 3, 6, and so on up to 90.
       */
      private Counter<LLLLL_Result> evbelix_iteration_actor1() {
         final int strides = config.strideSize * config.strideCount;
         final int strideSize = config.strideSize;
         Counter<LLLLL_Result> l_result = new Counter<>();
         // Try to bind localAffinity
         if (config.localAffinity) {
            // Actor1 binds to entry 0 of localAffinityMap; actor2 and actor3 use entries 1 and 2.
            AffinitySupport.bind(config.localAffinityMap[0]);
         }
         int ctr = 0;
         for (;;) {
            // Read once per round, so every checkpoint and the stopping test in this round use the
            // same WorkerSync even after another thread publishes the next one.
            WorkerSync sync = workerSync;

            // Execute stride
            ctr = 0;
            for (int c = 0; c < strides; c += strideSize) {
               evbelix_stride_actor1(c, c+strideSize);
               ctr += 3;
               sync.awaitCheckpoint(ctr);
            }

            // Read out the counters; stop if stopping, otherwise reinit
            if (sync.stopping) {
               evbelix_ni_consume_final(l_result, ss, rs, null, strides, 0);
               break;
            }

            // Consumption follows the last checkpoint of the round; the slice covers instances
            // that all three actors wrote during it.
            evbelix_consume_reinit(l_result, ss, rs, null, strides, 0);

            // Wait for worker sync to stop/advance.
            if (sync.tryStartUpdate()) {
               workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
            }
            sync.postUpdate();
         }
         return l_result;
      }

      /**
       * Runs actor1 on instances c to ce-1 with their matching results, e.g. c 200 and ce 300
       * cover one stride of 100.
       */
      private void evbelix_stride_actor1(int c, int ce) {
         L1_S2_S3__L3_S1__S2_Test[] ss = this.ss;
         LLLLL_Result[] rs = this.rs;
         for (int i = c; i < ce; i++) {
            L1_S2_S3__L3_S1__S2_Test s = ss[i];
            LLLLL_Result r = rs[i];
            final int trap = r.evbelix_trap;
            s.actor1(r);
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
         s = null;
      }
   }

   // ------------------------------------ Single actor thread ------------------------------------

   public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {

      L1_S2_S3__L3_S1__S2_Test[] ss;
      LLLLL_Result[] rs;
      L1_S2_S3__L3_S1__S2_Test s;

      public EvbelixThread_actor2(L1_S2_S3__L3_S1__S2_Test[] ss, LLLLL_Result[] rs, L1_S2_S3__L3_S1__S2_Test s) {
         super("EvbelixThread_actor2");
         this.ss = ss;
         this.rs = rs;
         this.s = s;
      }

      @Override
      public Counter<LLLLL_Result> internalRun() {
         return evbelix_iteration_actor2();
      }

      /**
       * Same round loop as actor1, with affinity entry 1 and slice index 1 when consuming.
       */
      private Counter<LLLLL_Result> evbelix_iteration_actor2() {
         final int strides = config.strideSize * config.strideCount;
         final int strideSize = config.strideSize;
         Counter<LLLLL_Result> l_result = new Counter<>();
         // Try to bind localAffinity
         if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
         }
         int ctr = 0;
         for (;;) {
            WorkerSync sync = workerSync;

            // Execute stride
            ctr = 0;
            for (int c = 0; c < strides; c += strideSize) {
               evbelix_stride_actor2(c, c+strideSize);
               ctr += 3;
               sync.awaitCheckpoint(ctr);
            }

            // Read out the counters; stop if stopping, otherwise reinit
            if (sync.stopping) {
               evbelix_ni_consume_final(l_result, ss, rs, null, strides, 1);
               break;
            }

            evbelix_consume_reinit(l_result, ss, rs, null, strides, 1);

            // Wait for worker sync to stop/advance.
            if (sync.tryStartUpdate()) {
               workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
            }
            sync.postUpdate();
         }
         return l_result;
      }

      private void evbelix_stride_actor2(int c, int ce) {
         L1_S2_S3__L3_S1__S2_Test[] ss = this.ss;
         LLLLL_Result[] rs = this.rs;
         for (int i = c; i < ce; i++) {
            L1_S2_S3__L3_S1__S2_Test s = ss[i];
            LLLLL_Result r = rs[i];
            final int trap = r.evbelix_trap;
            s.actor2(r);
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
         s = null;
      }
   }

   // ------------------------------------ Single actor thread ------------------------------------

   public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {

      L1_S2_S3__L3_S1__S2_Test[] ss;
      LLLLL_Result[] rs;
      L1_S2_S3__L3_S1__S2_Test s;

      public EvbelixThread_actor3(L1_S2_S3__L3_S1__S2_Test[] ss, LLLLL_Result[] rs, L1_S2_S3__L3_S1__S2_Test s) {
         super("EvbelixThread_actor3");
         this.ss = ss;
         this.rs = rs;
         this.s = s;
      }

      @Override
      public Counter<LLLLL_Result> internalRun() {
         return evbelix_iteration_actor3();
      }

      /**
       * Same round loop with affinity entry 2 and slice index 2; consuming that slice runs the
       * arbiter on results actor3 never touches, since actor3 writes x2 and takes no result.
       */
      private Counter<LLLLL_Result> evbelix_iteration_actor3() {
         final int strides = config.strideSize * config.strideCount;
         final int strideSize = config.strideSize;
         Counter<LLLLL_Result> l_result = new Counter<>();
         // Try to bind localAffinity
         if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
         }
         int ctr = 0;
         for (;;) {
            WorkerSync sync = workerSync;

            // Execute stride
            ctr = 0;
            for (int c = 0; c < strides; c += strideSize) {
               evbelix_stride_actor3(c, c+strideSize);
               ctr += 3;
               sync.awaitCheckpoint(ctr);
            }

            // Read out the counters; stop if stopping, otherwise reinit
            if (sync.stopping) {
               evbelix_ni_consume_final(l_result, ss, rs, null, strides, 2);
               break;
            }

            evbelix_consume_reinit(l_result, ss, rs, null, strides, 2);

            // Wait for worker sync to stop/advance.
            if (sync.tryStartUpdate()) {
               workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
            }
            sync.postUpdate();
         }
         return l_result;
      }

      /**
       * actor3 takes no result, so the loop indexes ss alone.
       */
      private void evbelix_stride_actor3(int c, int ce) {
         L1_S2_S3__L3_S1__S2_Test[] ss = this.ss;
         LLLLL_Result[] rs = this.rs;
         for (int i = c; i < ce; i++) {
            L1_S2_S3__L3_S1__S2_Test s = ss[i];
            s.actor3();
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
         s = null;
      }
   }

}
