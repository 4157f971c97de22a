/*
 * Runs a two-thread race on DirectByteBufferViewsAtomicityTests.IntViewTest and tallies its
 * outcomes. actor1 acts on a MyState, actor2 acts on the same MyState and writes a J_Result, and
 * every J_Result is counted in a Counter. sanityCheck runs the actors once on a single state, then
 * through a resource estimator that measures bytes and time for a given batch size. internalRun
 * fills arrays of strideSize * strideCount states and results and starts two worker threads. The
 * workers move through the arrays stride by stride, meeting at a checkpoint after each stride, and
 * a shared WorkerSync carrying a stopping flag is replaced between rounds.
 */
package org.openjdk.evbelix.tests.atomicity.buffers;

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

public final class DirectByteBufferViewsAtomicityTests_IntViewTest_evbelix extends Runner<J_Result> {

   /**
    * Both workers read this once at the start of each round. It is volatile so that a replacement
    * installed by one worker is seen by the other. Each new instance copies control.stopping when
    * it is made.
    */
   volatile WorkerSync workerSync;

   public DirectByteBufferViewsAtomicityTests_IntViewTest_evbelix(ForkedTestConfig config) {
      super(config);
   }

   @Override
   public void sanityCheck(Counter<J_Result> counter) throws Throwable {
      // The API check runs first. If an actor throws there, the exception propagates and the
      // resource check never runs.
      evbelix_sanityCheck_API(counter);
      evbelix_sanityCheck_Resource(counter);
   }

   /**
    * Calls actor1 once on the shared state. The result is held only so that purge can drop it
    * along with the rest.
    */
   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      DirectByteBufferViewsAtomicityTests.IntViewTest t;
      DirectByteBufferViewsAtomicityTests.MyState s;
      J_Result r;

      public EvbelixThread_APICheck_actor1(DirectByteBufferViewsAtomicityTests.IntViewTest t, DirectByteBufferViewsAtomicityTests.MyState s, J_Result r) {
         super("EvbelixThread_APICheck_actor1");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      @Override
      public void internalRun() {
            t.actor1(s);
      }

      @Override
      public void purge() {
         this.t = null;
         this.s = null;
         this.r = null;
      }
   }

   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      DirectByteBufferViewsAtomicityTests.IntViewTest t;
      DirectByteBufferViewsAtomicityTests.MyState s;
      J_Result r;

      public EvbelixThread_APICheck_actor2(DirectByteBufferViewsAtomicityTests.IntViewTest t, DirectByteBufferViewsAtomicityTests.MyState s, J_Result r) {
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
         this.t = null;
         this.s = null;
         this.r = null;
      }
   }

   /**
    * Both actors race once on one state and one result. Each thread is joined before its throwable
    * is read. actor1's failure is rethrown first, so if both threads fail, actor2's failure is
    * never rethrown. The single outcome is recorded with count 1.
    */
   private void evbelix_sanityCheck_API(Counter<J_Result> counter) throws Throwable {
      DirectByteBufferViewsAtomicityTests.MyState s = new DirectByteBufferViewsAtomicityTests.MyState();
      J_Result r = new J_Result();
      DirectByteBufferViewsAtomicityTests.IntViewTest t = new DirectByteBufferViewsAtomicityTests.IntViewTest();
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
      counter.record(r, 1L);
   }

   /**
    * Returns the change in AllocProfileSupport.getAllocatedBytes across its loop. That figure
    * includes the IntViewTest instance the helper creates.
    */
   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      DirectByteBufferViewsAtomicityTests.MyState[] ss;
      J_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor1(DirectByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs, int size) {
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
          return a2 - a1;
      }

      private void evbelix_check_actor1(DirectByteBufferViewsAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
         // Each measuring thread uses its own test instance. actor1 takes only the state, so lr is
         // not read here.
         DirectByteBufferViewsAtomicityTests.IntViewTest t = new DirectByteBufferViewsAtomicityTests.IntViewTest();
          for (int c = 0; c < size; c++) {
            t.actor1(ls[c]);
          }
      }

      @Override
      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      DirectByteBufferViewsAtomicityTests.MyState[] ss;
      J_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor2(DirectByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs, int size) {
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
          return a2 - a1;
      }

      private void evbelix_check_actor2(DirectByteBufferViewsAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
         // actor2 writes into lr[c], the same slot later recorded by runWith after both threads
         // are joined.
         DirectByteBufferViewsAtomicityTests.IntViewTest t = new DirectByteBufferViewsAtomicityTests.IntViewTest();
          for (int c = 0; c < size; c++) {
            t.actor2(ls[c], lr[c]);
          }
      }

      @Override
      public void purge() {
         this.ss = null;
         this.rs = null;
      }
   }

   /**
    * runWith adds bytes to cnts[0] and nanoseconds to cnts[1], so the caller must pass an array of
    * at least two elements. Results are recorded into the counter given at construction.
    */
   private static class TestResourceEstimator implements ResourceEstimator {

      final Counter<J_Result> counter;

      public TestResourceEstimator(Counter<J_Result> counter) {
         this.counter = counter;
      }

      @Override
      public void runWith(int size, long[] cnts) {
          // Time and allocation are sampled around the whole run, including array setup, thread
          // creation and recording.
          long time1 = System.nanoTime();
          long alloc1 = AllocProfileSupport.getAllocatedBytes();
          DirectByteBufferViewsAtomicityTests.MyState[] ls = new DirectByteBufferViewsAtomicityTests.MyState[size];
          J_Result[] lr = new J_Result[size];
          DirectByteBufferViewsAtomicityTests.IntViewTest t = new DirectByteBufferViewsAtomicityTests.IntViewTest();
          // Every slot gets its own fresh state and result, so the two threads meet only at
          // matching indices.
          for (int c = 0; c < size; c++) {
            DirectByteBufferViewsAtomicityTests.MyState s = new DirectByteBufferViewsAtomicityTests.MyState();
            J_Result r = new J_Result();
            lr[c] = r;
            ls[c] = s;
          }
          LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
          LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
          a0.start();
          a1.start();
          // If the join is interrupted, that thread's byte count is not added and it is not
          // purged. Recording still goes ahead below.
          try {
            a0.join();
            cnts[0] += a0.result();
            a0.purge();
          } catch (InterruptedException e) {
              // Do not care
          }
          try {
            a1.join();
            cnts[0] += a1.result();
            a1.purge();
          } catch (InterruptedException e) {
              // Do not care
          }
          // Each result is recorded once, after both joins, so it holds its final value when no
          // interrupt occurred.
          for (int c = 0; c < size; c++) {
            this.counter.record(lr[c], 1L);
          }
          long time2 = System.nanoTime();
          long alloc2 = AllocProfileSupport.getAllocatedBytes();
          // cnts[0] gets both per-thread deltas plus this outer delta taken over the whole run.
          cnts[0] += alloc2 - alloc1;
          cnts[1] += time2 - time1;
      }

   }

   private void evbelix_sanityCheck_Resource(Counter<J_Result> counter) throws Throwable {
      // Passes the estimator to config.adjustStrideCount. Any outcomes it records go into the same
      // counter as the API check.
      config.adjustStrideCount(new TestResourceEstimator(counter));
   }

   @Override
   public ArrayList<CounterThread<J_Result>> internalRun() {
      DirectByteBufferViewsAtomicityTests.IntViewTest test = new DirectByteBufferViewsAtomicityTests.IntViewTest();
      // Gives the total number of slots. For example, strideSize 256 and strideCount 40 give 10240
      // states and 10240 results.
      int len = config.strideSize * config.strideCount;
      DirectByteBufferViewsAtomicityTests.MyState[] ls = new DirectByteBufferViewsAtomicityTests.MyState[len];
      J_Result[] lr = new J_Result[len];
      for (int c = 0; c < len; c++) {
         ls[c] = new DirectByteBufferViewsAtomicityTests.MyState();
         lr[c] = new J_Result();
      }
      // The first round starts with stopping false and two parties.
      this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
      this.control.stopping = false;
      // A failure to bind affinity is ignored and the run goes on unbound.
      if (config.localAffinity) {
         try {
             AffinitySupport.tryBind();
         } catch (Exception e) {
         }
      }
      ArrayList<CounterThread<J_Result>> threads = new ArrayList<>(2);
      threads.add(new EvbelixThread_actor1(ls, lr, test));
      threads.add(new EvbelixThread_actor2(ls, lr, test));
      for (CounterThread<J_Result> t : threads) {
         t.start();
      }
      // When time is 0 or less there is no sleep, so stopping is set almost at once.
      if (config.time > 0) {
         try {
            TimeUnit.MILLISECONDS.sleep(config.time);
         } catch (InterruptedException e) {
         }
      }
      // This does not end the current round. The next WorkerSync created copies the flag, so the
      // workers complete one more full round under that sync, then tally and exit. The threads may
      // still be running when they are returned.
      this.control.stopping = true;
      return threads;
   }

   /**
    * Records each result in half a of the arrays, without resetting, for the final round. With len
    * 7, a=0 covers slots 0–2 (left 0, right 3) and a=1 covers slots 3–6 (left 3, right 7), so the
    * halves never overlap.
    */
   public static void evbelix_ni_consume_final(Counter<J_Result> cnt, DirectByteBufferViewsAtomicityTests.MyState[] ls, J_Result[] lr, DirectByteBufferViewsAtomicityTests.IntViewTest test, int len, int a) {
      int left = a * len / 2;
      int right = (a + 1)*len / 2;
      for (int c = left; c < right; c++) {
          J_Result r = lr[c];
          DirectByteBufferViewsAtomicityTests.MyState s = ls[c];
          cnt.record(r, 1L);
      }
   }

   /**
    * Records each result in half a of the arrays, like the method above, then readies those slots
    * for the next round. Each worker resets only its own half, so the workers never write the same
    * slot here.
    */
   public static void evbelix_consume_reinit(Counter<J_Result> cnt, DirectByteBufferViewsAtomicityTests.MyState[] ls, J_Result[] lr, DirectByteBufferViewsAtomicityTests.IntViewTest test, int len, int a) {
      int left = a * len / 2;
      int right = (a + 1)*len / 2;
      for (int c = left; c < right; c++) {
          J_Result r = lr[c];
          DirectByteBufferViewsAtomicityTests.MyState s = ls[c];
          cnt.record(r, 1L);
          // The state is replaced with a new object rather than cleared, and r1 is zeroed, so the
          // next round starts from a fresh state and result.
          ls[c] = new DirectByteBufferViewsAtomicityTests.MyState();
          r.r1 = 0;
      }
   }

   /**
    * This is an inner class because it reads the runner's config, workerSync and control.
    */
   public class EvbelixThread_actor1 extends CounterThread<J_Result> {
      DirectByteBufferViewsAtomicityTests.MyState[] ss;
      J_Result[] rs;
      DirectByteBufferViewsAtomicityTests.IntViewTest test;

      public EvbelixThread_actor1(DirectByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs, DirectByteBufferViewsAtomicityTests.IntViewTest test) {
         super("EvbelixThread_actor1");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      @Override
      public Counter<J_Result> internalRun() {
         return evbelix_iteration_actor1();
      }

      private Counter<J_Result> evbelix_iteration_actor1() {
         // This must match the length of the arrays built in internalRun. Both are computed from
         // the same config fields.
         int len = config.strideSize * config.strideCount;
         int stride = config.strideSize;
         Counter<J_Result> counter = new Counter<>();
         if (config.localAffinity) {
             AffinitySupport.bind(config.localAffinityMap[0]);
         }

         while (true) {
             // The sync is read once per round. A replacement installed mid-round affects only the
             // next round.
             WorkerSync sync = DirectByteBufferViewsAtomicityTests_IntViewTest_evbelix.this.workerSync;

             int check = 0;
             for (int start = 0; start < len; start += stride) {
                 evbelix_stride_actor1(start, start + stride);
                 // check rises by 2 per stride in both workers, so they await the same sequence of
                 // values: 2, 4, 6 and so on.
                 check += 2;
                 sync.awaitCheckpoint(check);
             }

             // stopping was fixed when this sync was made, so both workers take the same branch.
             if (sync.stopping) {
                 evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                 break;
             } else {
                 evbelix_consume_reinit(counter, ss, rs, test, len, 0);
             }

             // Only a worker for which tryStartUpdate returns true installs the next sync, copying
             // the current control.stopping into it. Each worker has already reset its half before
             // this.
             if (sync.tryStartUpdate()) {
                 workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
             }

             // Both workers call postUpdate on the old sync before looping back to read the field
             // again.
             sync.postUpdate();
         }

         return counter;
      }

      private void evbelix_stride_actor1(int start, int end) {
          // The fields are copied into locals before the tight loop.
          DirectByteBufferViewsAtomicityTests.IntViewTest lt = test;
          DirectByteBufferViewsAtomicityTests.MyState[] ls = ss;
          J_Result[] lr = rs;
          for (int c = start; c < end; c++) {
            DirectByteBufferViewsAtomicityTests.MyState s = ls[c];
            lt.actor1(s);
          }
      }

      @Override
      public void purge() {
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }

   public class EvbelixThread_actor2 extends CounterThread<J_Result> {
      DirectByteBufferViewsAtomicityTests.MyState[] ss;
      J_Result[] rs;
      DirectByteBufferViewsAtomicityTests.IntViewTest test;

      public EvbelixThread_actor2(DirectByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs, DirectByteBufferViewsAtomicityTests.IntViewTest test) {
         super("EvbelixThread_actor2");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      @Override
      public Counter<J_Result> internalRun() {
         return evbelix_iteration_actor2();
      }

      private Counter<J_Result> evbelix_iteration_actor2() {
         int len = config.strideSize * config.strideCount;
         int stride = config.strideSize;
         Counter<J_Result> counter = new Counter<>();
         if (config.localAffinity) {
             // actor2 binds to slot 1 of the affinity map, while actor1 uses slot 0.
             AffinitySupport.bind(config.localAffinityMap[1]);
         }

         while (true) {
             WorkerSync sync = DirectByteBufferViewsAtomicityTests_IntViewTest_evbelix.this.workerSync;

             int check = 0;
             for (int start = 0; start < len; start += stride) {
                 evbelix_stride_actor2(start, start + stride);
                 check += 2;
                 sync.awaitCheckpoint(check);
             }

             if (sync.stopping) {
                 // actor2 handles the upper half (a=1), and actor1 handles the lower half.
                 evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                 break;
             } else {
                 evbelix_consume_reinit(counter, ss, rs, test, len, 1);
             }

             if (sync.tryStartUpdate()) {
                 workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
             }

             sync.postUpdate();
         }

         return counter;
      }

      /**
       * Works only on indices start to end−1 of the shared arrays, the same range actor1 covers in
       * the same stride.
       */
      private void evbelix_stride_actor2(int start, int end) {
          DirectByteBufferViewsAtomicityTests.IntViewTest lt = test;
          DirectByteBufferViewsAtomicityTests.MyState[] ls = ss;
          J_Result[] lr = rs;
          for (int c = start; c < end; c++) {
            DirectByteBufferViewsAtomicityTests.MyState s = ls[c];
            J_Result r = lr[c];
            int trap_r = r.evbelix_trap;
            lt.actor2(s, r);
          }
      }

      @Override
      public void purge() {
         // The arrays and test are dropped so the thread no longer holds them.
         this.ss = null;
         this.rs = null;
         this.test = null;
      }
   }
}
