/*
 * Runs a four-actor concurrency test whose actors 1 and 2 write into an LLLL_Result and whose
 * actors 3 and 4 take no result; an arbiter finishes each result before it is counted. sanityCheck
 * runs every actor once on one shared object, then builds an estimator that runs all actors over
 * an array and reports allocation and time. internalRun fills capacity = strideSize * strideCount
 * test/result pairs, starts one CounterThread per actor and sets control.stopping once config.time
 * has passed. Workers step through the array stride by stride, meeting at a shared WorkerSync
 * checkpoint after each stride, and count and reset their own quarter after each round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Runner specialised for LLLL_Result; the static nested threads serve sanityCheck, and the inner
 * EvbelixThread_actorN classes serve internalRun and read config, control and workerSync from this
 * runner.
 */
public final class L1_S2__L2_S2__S1__S1_Test_jcstress extends Runner<LLLL_Result> {

   /**
    * Replaced between rounds by whichever worker wins tryStartUpdate; volatile so every worker
    * sees the new instance when it reads this field at the start of its next round.
    */
   volatile WorkerSync workerSync;

   public L1_S2__L2_S2__S1__S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig spec) {
      super(spec);
   }

   @Override
   public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
      evbelix_sanityCheck_API(counter);
      evbelix_sanityCheck_Resource(counter);
   }

   /**
    * Calls actor1 once with the shared result; any throwable is kept by the VoidThread base and
    * read back through throwable() after join.
    */
   private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

      L1_S2__L2_S2__S1__S1_Test t;
      L1_S2__L2_S2__S1__S1_Test s;
      LLLL_Result r;

      public EvbelixThread_APICheck_actor1(L1_S2__L2_S2__S1__S1_Test t,
                                            L1_S2__L2_S2__S1__S1_Test s,
                                            LLLL_Result r) {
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
       * Drops the held references once the caller has joined this thread.
       */
      @Override
      public void purge() {
         t = null;
         s = null;
         r = null;
      }

   }

   private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

      L1_S2__L2_S2__S1__S1_Test t;
      L1_S2__L2_S2__S1__S1_Test s;
      LLLL_Result r;

      public EvbelixThread_APICheck_actor2(L1_S2__L2_S2__S1__S1_Test t,
                                            L1_S2__L2_S2__S1__S1_Test s,
                                            LLLL_Result r) {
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

   /**
    * actor3 takes no result argument, so r is held here but never passed to the actor.
    */
   private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {

      L1_S2__L2_S2__S1__S1_Test t;
      L1_S2__L2_S2__S1__S1_Test s;
      LLLL_Result r;

      public EvbelixThread_APICheck_actor3(L1_S2__L2_S2__S1__S1_Test t,
                                            L1_S2__L2_S2__S1__S1_Test s,
                                            LLLL_Result r) {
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

   private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {

      L1_S2__L2_S2__S1__S1_Test t;
      L1_S2__L2_S2__S1__S1_Test s;
      LLLL_Result r;

      public EvbelixThread_APICheck_actor4(L1_S2__L2_S2__S1__S1_Test t,
                                            L1_S2__L2_S2__S1__S1_Test s,
                                            LLLL_Result r) {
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
    * All four actors run at once against one test object and one result, then the arbiter runs and
    * the single outcome is recorded.
    */
   private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
      L1_S2__L2_S2__S1__S1_Test t = new L1_S2__L2_S2__S1__S1_Test();
      LLLL_Result r = new LLLL_Result();
      org.openjdk.evbelix.infra.runners.VoidThread t1;
      org.openjdk.evbelix.infra.runners.VoidThread t2;
      org.openjdk.evbelix.infra.runners.VoidThread t3;
      org.openjdk.evbelix.infra.runners.VoidThread t4;

      // The first constructor argument is null in each case; internalRun uses only s and r.
      t1 = new EvbelixThread_APICheck_actor1(null, t, r);
      t2 = new EvbelixThread_APICheck_actor2(null, t, r);
      t3 = new EvbelixThread_APICheck_actor3(null, t, r);
      t4 = new EvbelixThread_APICheck_actor4(null, t, r);

      // Every thread is started before any join, so the four actors can overlap on the same
      // object.
      t1.start();
      t2.start();
      t3.start();
      t4.start();

      // Joins go in actor order, and the first throwable found is rethrown at once, leaving the
      // later threads unjoined and unpurged.
      t1.join();
      if (t1.throwable() != null) {
         throw t1.throwable();
      }
      t1.purge();

      t2.join();
      if (t2.throwable() != null) {
         throw t2.throwable();
      }
      t2.purge();

      t3.join();
      if (t3.throwable() != null) {
         throw t3.throwable();
      }
      t3.purge();

      t4.join();
      if (t4.throwable() != null) {
         throw t4.throwable();
      }
      t4.purge();

      // Run single arbiter.
      t.arbiter(r);
      // Exactly one outcome is recorded, with count 1.
      counter.record(r, 1);
   }

   /**
    * Runs actor1 over the first size elements and returns the change in
    * AllocProfileSupport.getAllocatedBytes across that loop.
    */
   private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
      L1_S2__L2_S2__S1__S1_Test[] ss;
      LLLL_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor1(L1_S2__L2_S2__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor1");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      @Override
      public long internalRun() {
         long a = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor1(ss, rs, size);
         return AllocProfileSupport.getAllocatedBytes() - a;
      }

      /**
       * Index s pairs ss[s] with rs[s], so both arrays must hold at least size elements.
       */
      private void evbelix_check_actor1(L1_S2__L2_S2__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
         for (int s = 0; s < size; s++) {
            ss[s].actor1(rs[s]);
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
      }

   }

   private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
      L1_S2__L2_S2__S1__S1_Test[] ss;
      LLLL_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor2(L1_S2__L2_S2__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor2");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      @Override
      public long internalRun() {
         long a = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor2(ss, rs, size);
         return AllocProfileSupport.getAllocatedBytes() - a;
      }

      private void evbelix_check_actor2(L1_S2__L2_S2__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
         for (int s = 0; s < size; s++) {
            ss[s].actor2(rs[s]);
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
      }

   }

   /**
    * actor3 needs no result, so rs is held but not read in the loop.
    */
   private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
      L1_S2__L2_S2__S1__S1_Test[] ss;
      LLLL_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor3(L1_S2__L2_S2__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor3");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      @Override
      public long internalRun() {
         long a = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor3(ss, rs, size);
         return AllocProfileSupport.getAllocatedBytes() - a;
      }

      private void evbelix_check_actor3(L1_S2__L2_S2__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
         for (int s = 0; s < size; s++) {
            ss[s].actor3();
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
      }

   }

   private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
      L1_S2__L2_S2__S1__S1_Test[] ss;
      LLLL_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor4(L1_S2__L2_S2__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
         super("EvbelixThread_ResourceCheck_actor4");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      @Override
      public long internalRun() {
         long a = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor4(ss, rs, size);
         return AllocProfileSupport.getAllocatedBytes() - a;
      }

      private void evbelix_check_actor4(L1_S2__L2_S2__S1__S1_Test[] ss, LLLL_Result[] rs, int size) {
         for (int s = 0; s < size; s++) {
            ss[s].actor4();
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
      }

   }

   /**
    * Builds fresh arrays of a given size, runs all four actors over them, and adds the bytes and
    * nanoseconds used into the caller's resources array.
    */
   private static class TestResourceEstimator implements ResourceEstimator {

      final Counter<LLLL_Result> counter;

      public TestResourceEstimator(Counter<LLLL_Result> counter) {
         this.counter = counter;
      }

      @Override
      public void runWith(int size, long[] resources) {
         // Start marks are taken before the arrays are filled, so allocation and time for setup
         // are included in the totals.
         long t_start = System.nanoTime();
         long a_start = AllocProfileSupport.getAllocatedBytes();

         // Resource state: array containing the entire run
         L1_S2__L2_S2__S1__S1_Test[] ss = new L1_S2__L2_S2__S1__S1_Test[size];
         LLLL_Result[] rs = new LLLL_Result[size];
         // Every slot gets its own test object and result, so each index is an independent trial.
         for (int s = 0; s < size; s++) {
            ss[s] = new L1_S2__L2_S2__S1__S1_Test();
            rs[s] = new LLLL_Result();
         }

         org.openjdk.evbelix.infra.runners.LongThread t1;
         org.openjdk.evbelix.infra.runners.LongThread t2;
         org.openjdk.evbelix.infra.runners.LongThread t3;
         org.openjdk.evbelix.infra.runners.LongThread t4;

         t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
         t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
         t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
         t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

         // All four start before any join so the actors run concurrently over the same arrays.
         t1.start();
         t2.start();
         t3.start();
         t4.start();

         // If join is interrupted, that thread's allocation result is not added and the thread is
         // not purged; the method carries on with the next thread.
         try {
            t1.join();
            resources[0] += t1.result();
            t1.purge();
         } catch (InterruptedException e) {
         }

         try {
            t2.join();
            resources[0] += t2.result();
            t2.purge();
         } catch (InterruptedException e) {
         }

         try {
            t3.join();
            resources[0] += t3.result();
            t3.purge();
         } catch (InterruptedException e) {
         }

         try {
            t4.join();
            resources[0] += t4.result();
            t4.purge();
         } catch (InterruptedException e) {
         }

         // The arbiter runs only after all joins, so each element sees the writes of every actor
         // that finished.
         for (int s = 0; s < size; s++) {
            ss[s].arbiter(rs[s]);
         }
         // Each element is recorded with count 1, giving size outcomes per call.
         for (int s = 0; s < size; s++) {
            counter.record(rs[s], 1);
         }

         long t_end = System.nanoTime();
         long a_end = AllocProfileSupport.getAllocatedBytes();

         // resources[0] thus holds the per-thread deltas plus this whole-call delta; resources[1]
         // holds wall time from the first start mark.
         resources[0] += a_end - a_start;
         resources[1] += t_end - t_start;
      }
   };

   private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
      TestResourceEstimator estimator = new TestResourceEstimator(counter);
      // The estimator is handed to config.adjustStrideCount, which receives it as a
      // ResourceEstimator.
      config.adjustStrideCount(estimator);
   }

   /**
    * Starts the four workers and returns them without joining; each thread's Counter is read later
    * from the returned list.
    */
   @Override
   public java.util.ArrayList<CounterThread<LLLL_Result>> internalRun() {
      // Thread state: array containing the entire run
      L1_S2__L2_S2__S1__S1_Test[] ss = new L1_S2__L2_S2__S1__S1_Test[config.strideSize * config.strideCount];
      LLLL_Result[] rs = new LLLL_Result[config.strideSize * config.strideCount];
      // capacity = strideSize * strideCount; for example strideSize 5 and strideCount 4 give 20
      // pairs, all built before any worker starts.
      for (int c = 0; c < config.strideSize * config.strideCount; c++) {
         ss[c] = new L1_S2__L2_S2__S1__S1_Test();
         rs[c] = new LLLL_Result();
      }

      // Created before the threads start so every worker finds a sync for its first round; the
      // count 4 matches the four workers.
      workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
      // Cleared before start so a value left from an earlier run does not end the first rounds
      // early.
      control.stopping = false;

      try {
         // An exception from binding is caught below, and the run continues unbound.
         if (config.localAffinity) {
            AffinitySupport.tryBind();;
         }
      } catch (Exception e) {
         // binding failures are ignored
      }

      java.util.ArrayList<CounterThread<LLLL_Result>> tl = new java.util.ArrayList<>(4);
      // tlocal is passed as null to every worker.
      tl.add(new EvbelixThread_actor1(ss, rs, null));
      tl.add(new EvbelixThread_actor2(ss, rs, null));
      tl.add(new EvbelixThread_actor3(ss, rs, null));
      tl.add(new EvbelixThread_actor4(ss, rs, null));

      for (CounterThread<LLLL_Result> t : tl) {
         t.start();
      }

      // With config.time of zero or less there is no sleep and stopping is set at once, so the
      // workers still finish their current round and the next.
      if (config.time > 0) {
         try {
            TimeUnit.MILLISECONDS.sleep(config.time);
         } catch (InterruptedException e) {
         }
      }

      // Workers read this only when a new WorkerSync is built, so it takes effect through the next
      // sync rather than mid-round.
      control.stopping = true;

      return tl;
   }

   /**
    * Runs the arbiter and records outcomes for this thread's quarter without resetting anything;
    * used once, after the loop ends.
    */
   public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_S2__L2_S2__S1__S1_Test[] A, LLLL_Result[] R, L1_S2__L2_S2__S1__S1_Test tlocal, int capacity, int threadId) {

      // Spread out the loop. 4 is the number of threads involved in calling the actors.
      int strideStart = threadId * capacity / 4;
      // Example with capacity 10: threadId 0 covers 0..1, 1 covers 2..4, 2 covers 5..6, 3 covers
      // 7..9; each end equals the next start and the last end is capacity, so no index is missed
      // or shared.
      int strideEnd = (threadId + 1) * capacity / 4;

      // Each thread touches only its own range, so the four workers can consume at the same time
      // without overlap.
      for (int c = strideStart; c < strideEnd; c++) {
         LLLL_Result r = R[c];
         A[c].arbiter(r);
         counter.record(r, 1);
      }

   }

   /**
    * Counts this thread's quarter and then clears the fields so the next round starts from the
    * same state.
    */
   public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_S2__L2_S2__S1__S1_Test[] A, LLLL_Result[] R, L1_S2__L2_S2__S1__S1_Test tlocal, int capacity, int threadId) {

      // Spread out the loop. 4 is the number of threads involved in calling the actors.
      int strideStart = threadId * capacity / 4;
      int strideEnd = (threadId + 1) * capacity / 4;

      for (int c = strideStart; c < strideEnd; c++) {
         LLLL_Result r = R[c];
         L1_S2__L2_S2__S1__S1_Test t = A[c];
         // The arbiter runs before any field is cleared, so it sees the state the actors left.
         t.arbiter(r);
         // Only x1 and x2 are reset on the test object before it is reused.
         t.x1 = null; t.x2 = null;
         // The result is recorded before its four fields are set to null.
         counter.record(r, 1);
         r.r1 = null; r.r2 = null; r.r3 = null; r.r4 = null;
      }

   }

   /**
    * Inner class so it can read config, control and workerSync of the enclosing runner.
    */
   public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLL_Result> {
      L1_S2__L2_S2__S1__S1_Test[] ss;
      LLLL_Result[] rs;
      L1_S2__L2_S2__S1__S1_Test tlocal;

      public EvbelixThread_actor1(L1_S2__L2_S2__S1__S1_Test[] ss, LLLL_Result[] rs, L1_S2__L2_S2__S1__S1_Test tlocal) {
         super("EvbelixThread_actor1");
         this.ss = ss;
         this.rs = rs;
         this.tlocal = tlocal;
      }

      @Override
      public Counter<LLLL_Result> internalRun() {
         return evbelix_iteration_actor1();
      }

      /**
       * Returns this thread's own Counter, holding every outcome from its quarter across all
       * rounds.
       */
      private Counter<LLLL_Result> evbelix_iteration_actor1() {
         // stride divides capacity exactly, so c + stride in the loop below never passes capacity.
         int capacity = config.strideSize * config.strideCount;
         int stride = config.strideSize;
         Counter<LLLL_Result> cnt = new Counter<LLLL_Result>();
         if (config.localAffinity) {
            // Slot 0 of localAffinityMap belongs to actor1; the other workers use slots 1 to 3.
            AffinitySupport.bind(config.localAffinityMap[0]);
         }

         while (true) {
            // Read once per round so every checkpoint in this round uses the same sync even if
            // another worker replaces the field.
            WorkerSync sync = workerSync;
            int checkpoint = 0;

            for (int c = 0; c < capacity; c += stride) {
               evbelix_stride_actor1(c, c + stride);
               // After the k-th stride checkpoint is 4k; with capacity 20 and stride 5 the
               // checkpoints are 4, 8, 12 and 16.
               checkpoint += 4;
               sync.awaitCheckpoint(checkpoint);
            }

            // Checked only after all strides have run, so the last round's results are still in
            // the arrays and are counted by evbelix_ni_consume_final instead of being reset.
            if (sync.stopping) break;

            // threadId 0 selects the first quarter; each worker resets a distinct quarter once all
            // strides have passed their checkpoints.
            evbelix_consume_reinit(cnt, ss, rs, tlocal, capacity, 0);

            // Only the thread for which tryStartUpdate returns true builds the next sync,
            // capturing control.stopping as it stands at that moment.
            if (sync.tryStartUpdate()) {
               workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }

            // Every worker calls postUpdate, winner or not, before it reads workerSync again for
            // the next round.
            sync.postUpdate();

         }

         // Runs after the break, so the last round's outcomes are counted once and left in place.
         evbelix_ni_consume_final(cnt, ss, rs, tlocal, capacity, 0);
         return cnt;
      }

      /**
       * Runs actor1 on indices l up to r - 1; the arrays are copied into locals before the loop.
       */
      private void evbelix_stride_actor1(int l, int r) {
         L1_S2__L2_S2__S1__S1_Test[] ss = this.ss;
         LLLL_Result[] rs = this.rs;
         for (int c = l; c < r; c++) {
            L1_S2__L2_S2__S1__S1_Test s = ss[c];
            LLLL_Result res = rs[c];
            int evbelix_trap = res.evbelix_trap;
            s.actor1(res);
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
         tlocal = null;
      }
   }

   /**
    * Same round and checkpoint scheme as actor1, with affinity slot 1 and quarter index 1.
    */
   public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLL_Result> {
      L1_S2__L2_S2__S1__S1_Test[] ss;
      LLLL_Result[] rs;
      L1_S2__L2_S2__S1__S1_Test tlocal;

      public EvbelixThread_actor2(L1_S2__L2_S2__S1__S1_Test[] ss, LLLL_Result[] rs, L1_S2__L2_S2__S1__S1_Test tlocal) {
         super("EvbelixThread_actor2");
         this.ss = ss;
         this.rs = rs;
         this.tlocal = tlocal;
      }

      @Override
      public Counter<LLLL_Result> internalRun() {
         return evbelix_iteration_actor2();
      }

      private Counter<LLLL_Result> evbelix_iteration_actor2() {
         int capacity = config.strideSize * config.strideCount;
         int stride = config.strideSize;
         Counter<LLLL_Result> cnt = new Counter<LLLL_Result>();
         if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
         }

         while (true) {
            WorkerSync sync = workerSync;
            int checkpoint = 0;

            for (int c = 0; c < capacity; c += stride) {
               evbelix_stride_actor2(c, c + stride);
               checkpoint += 4;
               sync.awaitCheckpoint(checkpoint);
            }

            if (sync.stopping) break;

            evbelix_consume_reinit(cnt, ss, rs, tlocal, capacity, 1);

            if (sync.tryStartUpdate()) {
               workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }

            sync.postUpdate();

         }

         evbelix_ni_consume_final(cnt, ss, rs, tlocal, capacity, 1);
         return cnt;
      }

      private void evbelix_stride_actor2(int l, int r) {
         L1_S2__L2_S2__S1__S1_Test[] ss = this.ss;
         LLLL_Result[] rs = this.rs;
         for (int c = l; c < r; c++) {
            L1_S2__L2_S2__S1__S1_Test s = ss[c];
            LLLL_Result res = rs[c];
            int evbelix_trap = res.evbelix_trap;
            s.actor2(res);
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
         tlocal = null;
      }
   }

   /**
    * Same scheme with affinity slot 2 and quarter index 2; actor3 takes no result.
    */
   public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLL_Result> {
      L1_S2__L2_S2__S1__S1_Test[] ss;
      LLLL_Result[] rs;
      L1_S2__L2_S2__S1__S1_Test tlocal;

      public EvbelixThread_actor3(L1_S2__L2_S2__S1__S1_Test[] ss, LLLL_Result[] rs, L1_S2__L2_S2__S1__S1_Test tlocal) {
         super("EvbelixThread_actor3");
         this.ss = ss;
         this.rs = rs;
         this.tlocal = tlocal;
      }

      @Override
      public Counter<LLLL_Result> internalRun() {
         return evbelix_iteration_actor3();
      }

      private Counter<LLLL_Result> evbelix_iteration_actor3() {
         int capacity = config.strideSize * config.strideCount;
         int stride = config.strideSize;
         Counter<LLLL_Result> cnt = new Counter<LLLL_Result>();
         if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
         }

         while (true) {
            WorkerSync sync = workerSync;
            int checkpoint = 0;

            for (int c = 0; c < capacity; c += stride) {
               evbelix_stride_actor3(c, c + stride);
               checkpoint += 4;
               sync.awaitCheckpoint(checkpoint);
            }

            if (sync.stopping) break;

            evbelix_consume_reinit(cnt, ss, rs, tlocal, capacity, 2);

            if (sync.tryStartUpdate()) {
               workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }

            sync.postUpdate();

         }

         evbelix_ni_consume_final(cnt, ss, rs, tlocal, capacity, 2);
         return cnt;
      }

      /**
       * rs is loaded but not read, since actor3 is called without a result.
       */
      private void evbelix_stride_actor3(int l, int r) {
         L1_S2__L2_S2__S1__S1_Test[] ss = this.ss;
         LLLL_Result[] rs = this.rs;
         for (int c = l; c < r; c++) {
            L1_S2__L2_S2__S1__S1_Test s = ss[c];
            s.actor3();
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
         tlocal = null;
      }
   }

   /**
    * Same scheme with affinity slot 3 and quarter index 3, the last quarter, which ends at
    * capacity.
    */
   public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLL_Result> {
      L1_S2__L2_S2__S1__S1_Test[] ss;
      LLLL_Result[] rs;
      L1_S2__L2_S2__S1__S1_Test tlocal;

      public EvbelixThread_actor4(L1_S2__L2_S2__S1__S1_Test[] ss, LLLL_Result[] rs, L1_S2__L2_S2__S1__S1_Test tlocal) {
         super("EvbelixThread_actor4");
         this.ss = ss;
         this.rs = rs;
         this.tlocal = tlocal;
      }

      @Override
      public Counter<LLLL_Result> internalRun() {
         return evbelix_iteration_actor4();
      }

      private Counter<LLLL_Result> evbelix_iteration_actor4() {
         int capacity = config.strideSize * config.strideCount;
         int stride = config.strideSize;
         Counter<LLLL_Result> cnt = new Counter<LLLL_Result>();
         if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[3]);
         }

         while (true) {
            WorkerSync sync = workerSync;
            int checkpoint = 0;

            for (int c = 0; c < capacity; c += stride) {
               evbelix_stride_actor4(c, c + stride);
               checkpoint += 4;
               sync.awaitCheckpoint(checkpoint);
            }

            if (sync.stopping) break;

            evbelix_consume_reinit(cnt, ss, rs, tlocal, capacity, 3);

            if (sync.tryStartUpdate()) {
               workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }

            sync.postUpdate();

         }

         evbelix_ni_consume_final(cnt, ss, rs, tlocal, capacity, 3);
         return cnt;
      }

      /**
       * Calls actor4 on indices l up to r - 1 with no result argument.
       */
      private void evbelix_stride_actor4(int l, int r) {
         L1_S2__L2_S2__S1__S1_Test[] ss = this.ss;
         LLLL_Result[] rs = this.rs;
         for (int c = l; c < r; c++) {
            L1_S2__L2_S2__S1__S1_Test s = ss[c];
            s.actor4();
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
         tlocal = null;
      }
   }

}
