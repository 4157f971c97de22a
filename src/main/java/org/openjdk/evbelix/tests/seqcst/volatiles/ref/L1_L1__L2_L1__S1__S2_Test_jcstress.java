/*
 * Runs a four-thread stress test over arrays of L1_L1__L2_L1__S1__S2_Test states. actor1 and
 * actor2 each receive the LLLLLL_Result for their slot, actor3 and actor4 take none, and arbiter
 * is called on each result before it is counted. sanityCheck first runs every actor once on a
 * single state, then hands a TestResourceEstimator to the config, which runs timed and
 * allocation-measured trials. internalRun allocates strideSize * strideCount slots, starts four
 * workers that sweep the arrays stride by stride, sleeps for config.time milliseconds, and then
 * raises control.stopping. Workers meet at checkpoints on the shared workerSync, which one of them
 * replaces after each round, and the stop flag reaches them only through that replacement.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLLL_Result;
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
 * The Runner is typed on LLLLLL_Result, so every Counter in this class tallies six-field results
 * produced by arbiter.
 */
public final class L1_L1__L2_L1__S1__S2_Test_jcstress extends Runner<LLLLLL_Result> {

   /**
    * This field is volatile because a worker swaps in a new WorkerSync between rounds and the
    * other workers must see it when they start their next round. It is first set in internalRun
    * before any worker starts.
    */
   volatile WorkerSync workerSync;

   public L1_L1__L2_L1__S1__S2_Test_jcstress(ForkedTestConfig config) {
      super(config);
   }

   /**
    * The order is fixed: the single-shot API run comes first, so a throwable from any actor
    * surfaces before the resource trials run many copies of the state.
    */
   public void sanityCheck(Counter<LLLLLL_Result> counter) throws Throwable {
      evbelix_sanityCheck_API(counter);
      evbelix_sanityCheck_Resource(counter);
   }

   /**
    * This is a one-shot thread that runs actor1 once on the shared state. The field t is always
    * passed as null by evbelix_sanityCheck_API, so only s and r are used.
    */
   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      L1_L1__L2_L1__S1__S2_Test t;
      L1_L1__L2_L1__S1__S2_Test s;
      LLLLLL_Result r;

      public EvbelixThread_APICheck_actor1(L1_L1__L2_L1__S1__S2_Test test, L1_L1__L2_L1__S1__S2_Test testStore, LLLLLL_Result result) {
         super("EvbelixThread_APICheck_actor1");
         this.t = test;
         this.s = testStore;
         this.r = result;
      }

      public void internalRun() {
         s.actor1(r);
      }

      /**
       * Purging drops the references once the thread has been joined, so the state and result are
       * not kept reachable through a finished thread object.
       */
      @Override
      public void purge() {
         this.t = null;
         this.s = null;
         this.r = null;
      }
   }

   /**
    * This is the one-shot counterpart for actor2, which receives the same result object as actor1.
    */
   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      L1_L1__L2_L1__S1__S2_Test t;
      L1_L1__L2_L1__S1__S2_Test s;
      LLLLLL_Result r;

      public EvbelixThread_APICheck_actor2(L1_L1__L2_L1__S1__S2_Test test, L1_L1__L2_L1__S1__S2_Test testStore, LLLLLL_Result result) {
         super("EvbelixThread_APICheck_actor2");
         this.t = test;
         this.s = testStore;
         this.r = result;
      }

      public void internalRun() {
         s.actor2(r);
      }

      @Override
      public void purge() {
         this.t = null;
         this.s = null;
         this.r = null;
      }
   }

   /**
    * This is the one-shot thread for actor3, which takes no result argument. r is kept only so
    * that all four API-check threads share one shape.
    */
   private static class EvbelixThread_APICheck_actor3 extends VoidThread {
      L1_L1__L2_L1__S1__S2_Test t;
      L1_L1__L2_L1__S1__S2_Test s;
      LLLLLL_Result r;

      public EvbelixThread_APICheck_actor3(L1_L1__L2_L1__S1__S2_Test test, L1_L1__L2_L1__S1__S2_Test testStore, LLLLLL_Result result) {
         super("EvbelixThread_APICheck_actor3");
         this.t = test;
         this.s = testStore;
         this.r = result;
      }

      public void internalRun() {
         s.actor3();
      }

      @Override
      public void purge() {
         this.t = null;
         this.s = null;
         this.r = null;
      }
   }

   /**
    * This is the one-shot thread for actor4, which also runs without a result argument.
    */
   private static class EvbelixThread_APICheck_actor4 extends VoidThread {
      L1_L1__L2_L1__S1__S2_Test t;
      L1_L1__L2_L1__S1__S2_Test s;
      LLLLLL_Result r;

      public EvbelixThread_APICheck_actor4(L1_L1__L2_L1__S1__S2_Test test, L1_L1__L2_L1__S1__S2_Test testStore, LLLLLL_Result result) {
         super("EvbelixThread_APICheck_actor4");
         this.t = test;
         this.s = testStore;
         this.r = result;
      }

      public void internalRun() {
         s.actor4();
      }

      @Override
      public void purge() {
         this.t = null;
         this.s = null;
         this.r = null;
      }
   }

   /**
    * One state and one result are shared by all four actors, so this run exercises the real
    * interleaving once. It records exactly one outcome with count 1.
    */
   private void evbelix_sanityCheck_API(Counter<LLLLLL_Result> counter) throws Throwable {

      L1_L1__L2_L1__S1__S2_Test t = new L1_L1__L2_L1__S1__S2_Test();
      LLLLLL_Result rl = new LLLLLL_Result();

      VoidThread threadActor1 = new EvbelixThread_APICheck_actor1(null, t, rl);
      VoidThread threadActor2 = new EvbelixThread_APICheck_actor2(null, t, rl);
      VoidThread threadActor3 = new EvbelixThread_APICheck_actor3(null, t, rl);
      VoidThread threadActor4 = new EvbelixThread_APICheck_actor4(null, t, rl);

      // All four threads are started before any join, so the actors can overlap rather than run
      // one after another.
      threadActor1.start(); threadActor2.start(); threadActor3.start(); threadActor4.start();
      // Joins run in actor order, and each thread's throwable is checked before the next join. If,
      // for example, actor1 and actor3 both failed, only actor1's throwable is rethrown, and the
      // later threads are left unjoined and unpurged.
      threadActor1.join(); if (threadActor1.throwable() != null) { throw threadActor1.throwable(); } threadActor1.purge();
      threadActor2.join(); if (threadActor2.throwable() != null) { throw threadActor2.throwable(); } threadActor2.purge();
      threadActor3.join(); if (threadActor3.throwable() != null) { throw threadActor3.throwable(); } threadActor3.purge();
      threadActor4.join(); if (threadActor4.throwable() != null) { throw threadActor4.throwable(); } threadActor4.purge();

      // arbiter runs only after all four joins, so it sees every actor's effects before the result
      // is recorded.
      t.arbiter(rl);
      counter.record(rl, 1);

   }


   /**
    * This trial thread runs actor1 over the first size slots and returns the bytes it allocated
    * while doing so.
    */
   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      L1_L1__L2_L1__S1__S2_Test[] ss;
      LLLLLL_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor1(L1_L1__L2_L1__S1__S2_Test[] states, LLLLLL_Result[] results, int size) {
         super("EvbelixThread_ResourceCheck_actor1");
         this.ss = states;
         this.rs = results;
         this.size = size;
      }

      /**
       * The allocation delta is taken on this thread around the actor loop alone, so thread start
       * and join costs fall outside it.
       */
      public long internalRun() {
         long before = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor1(ss, rs, size);
         long after = AllocProfileSupport.getAllocatedBytes();
         return after - before;
      }

      /**
       * Slot i of ss is always paired with slot i of rs, which is the same pairing the real
       * workers use.
       */
      private void evbelix_check_actor1(L1_L1__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
         for (int i = 0; i < size; i++) {
            ss[i].actor1(rs[i]);
         }
      }

      /**
       * size is not cleared because it is a primitive; only the array references are dropped.
       */
      @Override
      public void purge() {
         ss = null;
         rs = null;
      }

   }

   /**
    * This is the trial thread for actor2, and it measures the same way as the actor1 version.
    */
   private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      L1_L1__L2_L1__S1__S2_Test[] ss;
      LLLLLL_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor2(L1_L1__L2_L1__S1__S2_Test[] states, LLLLLL_Result[] results, int size) {
         super("EvbelixThread_ResourceCheck_actor2");
         this.ss = states;
         this.rs = results;
         this.size = size;
      }

      public long internalRun() {
         long before = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor2(ss, rs, size);
         long after = AllocProfileSupport.getAllocatedBytes();
         return after - before;
      }

      private void evbelix_check_actor2(L1_L1__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
         for (int i = 0; i < size; i++) {
            ss[i].actor2(rs[i]);
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
      }

   }

   /**
    * This is the trial thread for actor3. It is handed rs for symmetry but never reads it.
    */
   private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
      L1_L1__L2_L1__S1__S2_Test[] ss;
      LLLLLL_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor3(L1_L1__L2_L1__S1__S2_Test[] states, LLLLLL_Result[] results, int size) {
         super("EvbelixThread_ResourceCheck_actor3");
         this.ss = states;
         this.rs = results;
         this.size = size;
      }

      public long internalRun() {
         long before = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor3(ss, rs, size);
         long after = AllocProfileSupport.getAllocatedBytes();
         return after - before;
      }

      private void evbelix_check_actor3(L1_L1__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
         for (int i = 0; i < size; i++) {
            ss[i].actor3();
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
      }

   }

   /**
    * This is the trial thread for actor4, which, like actor3, calls its actor without a result.
    */
   private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
      L1_L1__L2_L1__S1__S2_Test[] ss;
      LLLLLL_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor4(L1_L1__L2_L1__S1__S2_Test[] states, LLLLLL_Result[] results, int size) {
         super("EvbelixThread_ResourceCheck_actor4");
         this.ss = states;
         this.rs = results;
         this.size = size;
      }

      public long internalRun() {
         long before = AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor4(ss, rs, size);
         long after = AllocProfileSupport.getAllocatedBytes();
         return after - before;
      }

      private void evbelix_check_actor4(L1_L1__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
         for (int i = 0; i < size; i++) {
            ss[i].actor4();
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
      }

   }

   /**
    * This ResourceEstimator gives the config a way to try a given array size and learn what it
    * costs. Trial outcomes are recorded into the same counter the sanity check uses.
    */
   private static class TestResourceEstimator implements ResourceEstimator {

      final Counter<LLLLLL_Result> counter;

      public TestResourceEstimator(Counter<LLLLLL_Result> counter) {
         this.counter = counter;
      }

      /**
       * out[0] accumulates allocated bytes and out[1] accumulates elapsed nanoseconds. Both use
       * +=, so a caller can sum several runs into one array.
       */
      public void runWith(int size, long[] out) {
         long startTime = System.nanoTime();

         // This allocation snapshot is taken before the arrays are built, so the final delta
         // includes the arrays and all size state and result objects.
         long gcIter = AllocProfileSupport.getAllocatedBytes();
         L1_L1__L2_L1__S1__S2_Test[] ss = new L1_L1__L2_L1__S1__S2_Test[size];
         LLLLLL_Result[] rs = new LLLLLL_Result[size];


            // Every slot gets a fresh state and result, which matches how internalRun fills its
            // arrays.
            for (int i = 0; i < size; i++) {
               L1_L1__L2_L1__S1__S2_Test s = new L1_L1__L2_L1__S1__S2_Test();
               LLLLLL_Result r = new LLLLLL_Result();

               ss[i] = s;
               rs[i] = r;
            }

         LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
         LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
         LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
         LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);


         // The threads are all started before the first join, so the four actor loops can run
         // concurrently over the same slots.
         t1.start();t2.start();t3.start();t4.start();
         // Each thread's own allocation delta is added to out[0] as it finishes. If the join is
         // interrupted, that thread's share is skipped and it is not purged.
         try { t1.join(); out[0] += t1.result(); t1.purge(); } catch (InterruptedException e) { }
         try { t2.join(); out[0] += t2.result(); t2.purge(); } catch (InterruptedException e) { }
         try { t3.join(); out[0] += t3.result(); t3.purge(); } catch (InterruptedException e) { }
         try { t4.join(); out[0] += t4.result(); t4.purge(); } catch (InterruptedException e) { }


         // arbiter runs only after all four joins, so each slot's result reflects every actor.
         for (int i = 0; i < size; i++) {
            L1_L1__L2_L1__S1__S2_Test s = ss[i];
            LLLLLL_Result r = rs[i];
               s.arbiter(r);
         }

         for (int i = 0; i < size; i++) {
            counter.record(rs[i], 1);
         }

         long stopTime = System.nanoTime();
         long gcCapture = AllocProfileSupport.getAllocatedBytes();
         // The whole-run allocation delta is added on top of the per-thread deltas already summed
         // above. With per-thread deltas of 1000, 2000, 0 and 0 bytes and a whole-run delta of
         // 50000, out[0] grows by 53000.
         out[0] += gcCapture - gcIter;
         // Elapsed time covers setup, all four threads, arbitration and recording, but not the two
         // allocation reads taken just before.
         out[1] += stopTime - startTime;
      }
   }

   /**
    * adjustStrideCount decides how often to call the estimator and what sizes to pass it; nothing
    * is returned here.
    */
   private void evbelix_sanityCheck_Resource(Counter<LLLLLL_Result> counter) throws Throwable {
      config.adjustStrideCount(new TestResourceEstimator(counter));
   }

   /**
    * The returned threads are still running; this method sets the stop flag and leaves the joining
    * to its caller.
    */
   public ArrayList<CounterThread<LLLLLL_Result>> internalRun() {

      // This size is recomputed identically inside each worker, so the workers and these arrays
      // always agree on their length.
      final int size = config.strideSize * config.strideCount;
      L1_L1__L2_L1__S1__S2_Test[] ss = new L1_L1__L2_L1__S1__S2_Test[size];
      LLLLLL_Result[] rs = new LLLLLL_Result[size];

      for (int i = 0; i < size; i++) {
         ss[i] = new L1_L1__L2_L1__S1__S2_Test();
         rs[i] = new LLLLLL_Result();
      }

      // Prepare the common testing infrastructure
      workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
      // The flag must be cleared before the workers start, because each replacement WorkerSync
      // copies control.stopping into its own stop flag.
      control.stopping = false;

      // Do the local affinity dance
      if (config.localAffinity) {
         try {
            // Binding is attempted only when localAffinity is on, and any exception leaves this
            // thread unbound without stopping the run.
            AffinitySupport.tryBind();
         } catch (Exception e) {
            // Binding failures are ignored.
         }
      }



      // The testing threads themselves:
      ArrayList<CounterThread<LLLLLL_Result>> threads = new ArrayList<>(4);

      // The list order fixes each worker's role: index k runs actor k+1, binds to
      // localAffinityMap[k] and consumes quarter k of the arrays.
      threads.add(new EvbelixThread_actor1(ss, rs, null));
      threads.add(new EvbelixThread_actor2(ss, rs, null));
      threads.add(new EvbelixThread_actor3(ss, rs, null));
      threads.add(new EvbelixThread_actor4(ss, rs, null));

      // Launch them!
      for (CounterThread<LLLLLL_Result> t : threads) {
               t.start();
      }

      // Wait the specified time, then wrap up
      if (config.time > 0) {
         // With a time of zero or less, the stop flag is raised right after launch, so workers
         // still finish at least the round in progress.
         try { TimeUnit.MILLISECONDS.sleep(config.time); } catch (InterruptedException ex) { }
      }

      // Setting this does not stop the current round. The next worker to win tryStartUpdate builds
      // a WorkerSync whose stopping flag is true, and every worker then does its final consume on
      // the round after that.
      control.stopping = true;

      // The threads are stopping themselves, let the handler know about that
      return threads;
   }

   /**
    * Each worker consumes only quarter tid of the slots on the final round. The states are not
    * reset because no further rounds follow.
    */
   public static void evbelix_ni_consume_final(Counter<LLLLLL_Result> counter, L1_L1__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L1__L2_L1__S1__S2_Test l, int size, int tid) {

      // Integer division makes the quarters contiguous and non-overlapping. For size 10, tid 0
      // gets [0,2), tid 1 gets [2,5), tid 2 gets [5,7) and tid 3 gets [7,10), so every slot is
      // counted exactly once.
      int from = tid * size / 4;
      int to = (tid + 1) * size / 4;

      for (int i = from; i < to; i++) {
         LLLLLL_Result r = rs[i];

         ss[i].arbiter(r);
         counter.record(r, 1);
      }
   }

   /**
    * Between rounds, this consumes quarter tid of the slots and resets them for reuse, because the
    * arrays are allocated once in internalRun and never rebuilt.
    */
   public static void evbelix_consume_reinit(Counter<LLLLLL_Result> counter, L1_L1__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L1__L2_L1__S1__S2_Test l, int size, int tid) {

      int from = tid * size / 4;
      int to = (tid + 1) * size / 4;

      for (int i = from; i < to; i++) {
         LLLLLL_Result r = rs[i];
         L1_L1__L2_L1__S1__S2_Test s = ss[i];


         // arbiter runs before any field is cleared, so it still sees the values the actors left
         // in this round.
         s.arbiter(r);

         // Purge the object being consumed, if can.
         s.x1 = null; s.x2 = null;
         // The result is recorded before its fields are nulled, so the counter is handed the
         // arbitrated values rather than cleared ones.
         counter.record(r, 1);
         // Clearing all six result fields gives the next round's actors the same starting values
         // as a freshly built result.
         r.r1 = null; r.r2 = null; r.r3 = null; r.r4 = null; r.r5 = null; r.r6 = null;
      }
   }

   /**
    * This is an inner, non-static class, so it reads config, control and workerSync from the
    * enclosing runner. The field l is always null when internalRun builds it.
    */
   public class EvbelixThread_actor1 extends CounterThread<LLLLLL_Result> {
       L1_L1__L2_L1__S1__S2_Test[] ss;
       LLLLLL_Result[] rs;
       L1_L1__L2_L1__S1__S2_Test l;
      public EvbelixThread_actor1(L1_L1__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L1__L2_L1__S1__S2_Test l) {
         super("EvbelixThread_actor1");
         this.ss = ss;
         this.rs = rs;
         this.l = l;
      }

      public Counter<LLLLLL_Result> internalRun() {
         return evbelix_iteration_actor1();
      }

      /**
       * Each loop pass is one round over all size slots, and the counter persists across rounds
       * until stop.
       */
      private Counter<LLLLLL_Result> evbelix_iteration_actor1() {
         final int size = config.strideSize * config.strideCount;
         final int step = config.strideSize;

         Counter<LLLLLL_Result> counter = new Counter<>();

         // Worker 0 binds to the first entry of localAffinityMap; the other workers use entries 1
         // to 3.
         if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[0]); }

         for (;;) {
            int ct = 0;
            // The sync is read once per round, so every checkpoint and the stop test in this round
            // use the same object even after another worker replaces the field.
            final WorkerSync s = L1_L1__L2_L1__S1__S2_Test_jcstress.this.workerSync;

            // Because size is strideSize * strideCount, c + step never passes size. For example,
            // strideSize 100 and strideCount 3 give strides [0,100), [100,200) and [200,300).
            for (int c = 0; c < size; c += step) {
               evbelix_stride_actor1(c, c + step);
               // The checkpoint count grows by 4 per stride, matching the four workers the sync
               // was built for. Three strides therefore wait on 4, 8 and 12.
               ct += 4;
               s.awaitCheckpoint(ct);
            }

            // The stop flag is read from this round's sync, which was created with the value of
            // control.stopping at the time it replaced the previous one.
            if (s.stopping) {
               evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
               break;
            } else {
               evbelix_consume_reinit(counter, ss, rs, null, size, 0);
            }

            // Only the worker for which tryStartUpdate returns true installs the next sync. The
            // others continue with the postUpdate call on the old one.
            if (s.tryStartUpdate()) {
               L1_L1__L2_L1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }

            // postUpdate is called on the sync this worker used for the round, not on the
            // replacement it may just have installed.
            s.postUpdate();
         }

         return counter;
      }

      /**
       * The arrays are copied to locals once, so the loop does not reread the fields for each
       * slot.
       */
      private void evbelix_stride_actor1(int from, int to) {
      L1_L1__L2_L1__S1__S2_Test[] ss = this.ss;
      LLLLLL_Result[] rs = this.rs;

         for (int i = from; i < to; i++) {
            L1_L1__L2_L1__S1__S2_Test s = ss[i];
            LLLLLL_Result r = rs[i];
            // Touch the result before running the actor
            int trap = r.evbelix_trap;
            // actor1 runs on slot i at the same time as the other workers run their actors on the
            // same slot within this stride.
            s.actor1(r);
         }
      }

      /**
       * l is cleared along with the arrays, although this worker never reads it.
       */
      @Override
      public void purge() {
         ss = null;
         rs = null;
         l = null;
      }

   }

   /**
    * This worker runs actor2, is bound to affinity entry 1 and consumes quarter 1; its round
    * protocol is the same as actor1's.
    */
   public class EvbelixThread_actor2 extends CounterThread<LLLLLL_Result> {
       L1_L1__L2_L1__S1__S2_Test[] ss;
       LLLLLL_Result[] rs;
       L1_L1__L2_L1__S1__S2_Test l;
      public EvbelixThread_actor2(L1_L1__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L1__L2_L1__S1__S2_Test l) {
         super("EvbelixThread_actor2");
         this.ss = ss;
         this.rs = rs;
         this.l = l;
      }

      public Counter<LLLLLL_Result> internalRun() {
         return evbelix_iteration_actor2();
      }

      private Counter<LLLLLL_Result> evbelix_iteration_actor2() {
         final int size = config.strideSize * config.strideCount;
         final int step = config.strideSize;

         Counter<LLLLLL_Result> counter = new Counter<>();

         if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[1]); }

         for (;;) {
            int ct = 0;
            final WorkerSync s = L1_L1__L2_L1__S1__S2_Test_jcstress.this.workerSync;

            for (int c = 0; c < size; c += step) {
               evbelix_stride_actor2(c, c + step);
               ct += 4;
               s.awaitCheckpoint(ct);
            }

            // The stop branch does the final consume and leaves the loop before any new sync is
            // installed.
            if (s.stopping) {
               evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
               break;
            } else {
               evbelix_consume_reinit(counter, ss, rs, null, size, 1);
            }

            if (s.tryStartUpdate()) {
               L1_L1__L2_L1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }

            s.postUpdate();
         }

         return counter;
      }

      private void evbelix_stride_actor2(int from, int to) {
      L1_L1__L2_L1__S1__S2_Test[] ss = this.ss;
      LLLLLL_Result[] rs = this.rs;

         for (int i = from; i < to; i++) {
            L1_L1__L2_L1__S1__S2_Test s = ss[i];
            LLLLLL_Result r = rs[i];
            // Touch the result before running the actor
            int trap = r.evbelix_trap;
            s.actor2(r);
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
         l = null;
      }

   }

   /**
    * This worker runs actor3, uses affinity entry 2 and consumes quarter 2. Its actor takes no
    * result.
    */
   public class EvbelixThread_actor3 extends CounterThread<LLLLLL_Result> {
       L1_L1__L2_L1__S1__S2_Test[] ss;
       LLLLLL_Result[] rs;
       L1_L1__L2_L1__S1__S2_Test l;
      public EvbelixThread_actor3(L1_L1__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L1__L2_L1__S1__S2_Test l) {
         super("EvbelixThread_actor3");
         this.ss = ss;
         this.rs = rs;
         this.l = l;
      }

      public Counter<LLLLLL_Result> internalRun() {
         return evbelix_iteration_actor3();
      }

      private Counter<LLLLLL_Result> evbelix_iteration_actor3() {
         final int size = config.strideSize * config.strideCount;
         final int step = config.strideSize;

         Counter<LLLLLL_Result> counter = new Counter<>();

         if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[2]); }

         for (;;) {
            int ct = 0;
            final WorkerSync s = L1_L1__L2_L1__S1__S2_Test_jcstress.this.workerSync;

            for (int c = 0; c < size; c += step) {
               evbelix_stride_actor3(c, c + step);
               ct += 4;
               s.awaitCheckpoint(ct);
            }

            if (s.stopping) {
               evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
               break;
            } else {
               evbelix_consume_reinit(counter, ss, rs, null, size, 2);
            }

            if (s.tryStartUpdate()) {
               L1_L1__L2_L1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }

            s.postUpdate();
         }

         return counter;
      }

      private void evbelix_stride_actor3(int from, int to) {
      L1_L1__L2_L1__S1__S2_Test[] ss = this.ss;
      LLLLLL_Result[] rs = this.rs;

         // Unlike actor1 and actor2, this loop reads no result field before calling the actor,
         // because actor3 receives none.
         for (int i = from; i < to; i++) {
            L1_L1__L2_L1__S1__S2_Test s = ss[i];
            s.actor3();
         }
      }

      @Override
      public void purge() {
         ss = null;
         rs = null;
         l = null;
      }

   }

   /**
    * This worker runs actor4, uses affinity entry 3 and consumes the last quarter, which takes any
    * remainder left by the integer split.
    */
   public class EvbelixThread_actor4 extends CounterThread<LLLLLL_Result> {
       L1_L1__L2_L1__S1__S2_Test[] ss;
       LLLLLL_Result[] rs;
       L1_L1__L2_L1__S1__S2_Test l;
      public EvbelixThread_actor4(L1_L1__L2_L1__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L1__L2_L1__S1__S2_Test l) {
         super("EvbelixThread_actor4");
         this.ss = ss;
         this.rs = rs;
         this.l = l;
      }

      public Counter<LLLLLL_Result> internalRun() {
         return evbelix_iteration_actor4();
      }

      private Counter<LLLLLL_Result> evbelix_iteration_actor4() {
         final int size = config.strideSize * config.strideCount;
         final int step = config.strideSize;

         Counter<LLLLLL_Result> counter = new Counter<>();

         if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[3]); }

         for (;;) {
            int ct = 0;
            final WorkerSync s = L1_L1__L2_L1__S1__S2_Test_jcstress.this.workerSync;

            for (int c = 0; c < size; c += step) {
               evbelix_stride_actor4(c, c + step);
               ct += 4;
               s.awaitCheckpoint(ct);
            }

            // Worker 3 passes tid 3, so its final range runs up to size itself.
            if (s.stopping) {
               evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
               break;
            } else {
               evbelix_consume_reinit(counter, ss, rs, null, size, 3);
            }

            if (s.tryStartUpdate()) {
               L1_L1__L2_L1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }

            s.postUpdate();
         }

         return counter;
      }

      private void evbelix_stride_actor4(int from, int to) {
      L1_L1__L2_L1__S1__S2_Test[] ss = this.ss;
      LLLLLL_Result[] rs = this.rs;

         for (int i = from; i < to; i++) {
            L1_L1__L2_L1__S1__S2_Test s = ss[i];
            // actor4 is called on each slot in the stride without a result object.
            s.actor4();
         }
      }

      /**
       * After purging, this worker keeps no reference to the shared arrays. Its counter has
       * already been returned from internalRun.
       */
      @Override
      public void purge() {
         ss = null;
         rs = null;
         l = null;
      }

   }

}
