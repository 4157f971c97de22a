/*
 * Runs a four-thread stress test in which each worker calls one actor method on every object of a
 * shared array of test instances. `arbiter` and a per-thread `Counter` then tally the outcomes.
 * `sanityCheck` first runs the four actors once on a single fresh instance so that any exception
 * surfaces early. It then hands an estimator to the config, which times a trial run and measures
 * its allocation to settle the stride count. `internalRun` allocates the state and result arrays,
 * starts the four `CounterThread`s, sleeps for `config.time` milliseconds and then raises
 * `control.stopping`. Workers meet at `WorkerSync` checkpoints after each stride, and after each
 * full pass every worker consumes its own quarter of the slots, either resetting them for another
 * pass or recording them and exiting.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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

public final class L1_S1__S1__S1__S1_L1_Test_jcstress extends Runner<III_Result> {

    /**
     * Shared by all four workers and replaced between passes; volatile so that each worker reading
     * it at the top of a pass sees the object installed by whichever worker won `tryStartUpdate`.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S1__S1__S1_L1_Test_jcstress(ForkedTestConfig config) {
      super(config);
    }

    /**
     * The API check runs first, so an exception from any actor or from `arbiter` stops the run
     * before resource estimation starts.
     */
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
      evbelix_sanityCheck_API(counter);
      evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs `actor1` once on the shared instance `s` with the shared result `r`; the caller passes
     * null for `t`.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      L1_S1__S1__S1__S1_L1_Test t; L1_S1__S1__S1__S1_L1_Test s; III_Result r;
      public EvbelixThread_APICheck_actor1(L1_S1__S1__S1__S1_L1_Test t, L1_S1__S1__S1__S1_L1_Test s, III_Result r) {
        super("EvbelixThread_APICheck_actor1");
        this.t = t; this.s = s; this.r = r;
      }
      public void internalRun() {
        s.actor1(r);
      }
      /**
       * Dropping the references after the join lets the test object and result be collected while
       * the harness goes on.
       */
      public void purge() { t = null; s = null; r = null; }
    }

    /**
     * Same shape as the `actor1` wrapper, but `actor2` takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      L1_S1__S1__S1__S1_L1_Test t; L1_S1__S1__S1__S1_L1_Test s; III_Result r;
      public EvbelixThread_APICheck_actor2(L1_S1__S1__S1__S1_L1_Test t, L1_S1__S1__S1__S1_L1_Test s, III_Result r) {
        super("EvbelixThread_APICheck_actor2");
        this.t = t; this.s = s; this.r = r;
      }
      public void internalRun() {
        s.actor2();
      }
      public void purge() { t = null; s = null; r = null; }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
      L1_S1__S1__S1__S1_L1_Test t; L1_S1__S1__S1__S1_L1_Test s; III_Result r;
      public EvbelixThread_APICheck_actor3(L1_S1__S1__S1__S1_L1_Test t, L1_S1__S1__S1__S1_L1_Test s, III_Result r) {
        super("EvbelixThread_APICheck_actor3");
        this.t = t; this.s = s; this.r = r;
      }
      public void internalRun() {
        s.actor3();
      }
      public void purge() { t = null; s = null; r = null; }
    }

    /**
     * Like the `actor1` wrapper, `actor4` is given the shared result object.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
      L1_S1__S1__S1__S1_L1_Test t; L1_S1__S1__S1__S1_L1_Test s; III_Result r;
      public EvbelixThread_APICheck_actor4(L1_S1__S1__S1__S1_L1_Test t, L1_S1__S1__S1__S1_L1_Test s, III_Result r) {
        super("EvbelixThread_APICheck_actor4");
        this.t = t; this.s = s; this.r = r;
      }
      public void internalRun() {
        s.actor4(r);
      }
      public void purge() { t = null; s = null; r = null; }
    }

    /**
     * All four threads are started before any join, so the actors run concurrently on one
     * instance. Joins go in order 1 to 4 and rethrow the first failure found in that order: if th1
     * failed, th2 to th4 are not joined here, and a failure in th3 is only seen after th1 and th2
     * were joined cleanly.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
      L1_S1__S1__S1__S1_L1_Test t = new L1_S1__S1__S1__S1_L1_Test();
      III_Result r = new III_Result();
      VoidThread th1 = new EvbelixThread_APICheck_actor1(null, t, r);
      VoidThread th2 = new EvbelixThread_APICheck_actor2(null, t, r);
      VoidThread th3 = new EvbelixThread_APICheck_actor3(null, t, r);
      VoidThread th4 = new EvbelixThread_APICheck_actor4(null, t, r);
      th1.start();
      th2.start();
      th3.start();
      th4.start();
      th1.join();
      if (th1.throwable() != null) {
        throw th1.throwable();
      }
      th1.purge();
      th2.join();
      if (th2.throwable() != null) {
        throw th2.throwable();
      }
      th2.purge();
      th3.join();
      if (th3.throwable() != null) {
        throw th3.throwable();
      }
      th3.purge();
      th4.join();
      if (th4.throwable() != null) {
        throw th4.throwable();
      }
      th4.purge();
      // `arbiter` runs only after all four joins, which give it a happens-before edge to every
      // actor's writes; exactly one outcome is then recorded with count 1.
      t.arbiter(r);
      counter.record(r, 1L);
    }


    /**
     * Runs `actor1` over every slot of the arrays and returns the difference between two
     * `AllocProfileSupport` readings taken around the loop; for example, readings of 1000 and 1400
     * return 400.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      L1_S1__S1__S1__S1_L1_Test[] ss; III_Result[] rs; int size;
      public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = ss; this.rs = rs; this.size = size;
      }
      public long internalRun() {
        long before = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor1(ss, rs, size);
        long after = AllocProfileSupport.getAllocatedBytes();
        return (after - before);
      }
      private void evbelix_check_actor1(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] rs, int size) {
        L1_S1__S1__S1__S1_L1_Test t; III_Result r;
        for (int c = 0; c < size; c++) {
          t = ss[c];
          r = rs[c];
          t.actor1(r);
        }
      }
      public void purge() { ss = null; rs = null; }
    }

    /**
     * Touches only `ss`; `rs` is kept so all four resource threads share one constructor shape.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      L1_S1__S1__S1__S1_L1_Test[] ss; III_Result[] rs; int size;
      public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = ss; this.rs = rs; this.size = size;
      }
      public long internalRun() {
        long before = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor2(ss, rs, size);
        long after = AllocProfileSupport.getAllocatedBytes();
        return (after - before);
      }
      private void evbelix_check_actor2(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] rs, int size) {
        L1_S1__S1__S1__S1_L1_Test t;
        for (int c = 0; c < size; c++) {
          t = ss[c];
          t.actor2();
        }
      }
      public void purge() { ss = null; rs = null; }
    }

    /**
     * Same as the `actor2` resource thread but calls `actor3`.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
      L1_S1__S1__S1__S1_L1_Test[] ss; III_Result[] rs; int size;
      public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor3");
        this.ss = ss; this.rs = rs; this.size = size;
      }
      public long internalRun() {
        long before = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor3(ss, rs, size);
        long after = AllocProfileSupport.getAllocatedBytes();
        return (after - before);
      }
      private void evbelix_check_actor3(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] rs, int size) {
        L1_S1__S1__S1__S1_L1_Test t;
        for (int c = 0; c < size; c++) {
          t = ss[c];
          t.actor3();
        }
      }
      public void purge() { ss = null; rs = null; }
    }

    /**
     * Like the `actor1` resource thread, this pairs each instance with the result at the same
     * index.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
      L1_S1__S1__S1__S1_L1_Test[] ss; III_Result[] rs; int size;
      public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor4");
        this.ss = ss; this.rs = rs; this.size = size;
      }
      public long internalRun() {
        long before = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor4(ss, rs, size);
        long after = AllocProfileSupport.getAllocatedBytes();
        return (after - before);
      }
      private void evbelix_check_actor4(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] rs, int size) {
        L1_S1__S1__S1__S1_L1_Test t; III_Result r;
        for (int c = 0; c < size; c++) {
          t = ss[c];
          r = rs[c];
          t.actor4(r);
        }
      }
      public void purge() { ss = null; rs = null; }
    }

    /**
     * Handed to `config.adjustStrideCount`, which drives `runWith`; results produced during
     * estimation are recorded into the sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Accumulates into `vals` rather than overwriting them: `vals[0]` gains bytes allocated
         * and `vals[1]` gains elapsed nanoseconds. Each call builds `stride` fresh instance and
         * result pairs, runs the four actors concurrently over the whole array, and then
         * arbitrates and records every pair.
         */
        public void runWith(int stride, long[] vals) {
          long startTime = System.nanoTime();
          long startAlloc = AllocProfileSupport.getAllocatedBytes();
          L1_S1__S1__S1__S1_L1_Test[] ss = new L1_S1__S1__S1__S1_L1_Test[stride];
          III_Result[] rs = new III_Result[stride];
          for (int c = 0; c < stride; c++) {
            L1_S1__S1__S1__S1_L1_Test s = new L1_S1__S1__S1__S1_L1_Test();
            III_Result r = new III_Result();
            ss[c] = s;
            rs[c] = r;
          }
          LongThread th1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
          LongThread th2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
          LongThread th3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);
          LongThread th4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, stride);
          th1.start();
          th2.start();
          th3.start();
          th4.start();
          // An `InterruptedException` is swallowed. That thread's allocation is then not added and
          // its `purge` is skipped, but the later joins still run.
          try {
            th1.join();
            vals[0] += th1.result();
            th1.purge();
          } catch (InterruptedException e) {}
          try {
            th2.join();
            vals[0] += th2.result();
            th2.purge();
          } catch (InterruptedException e) {}
          try {
            th3.join();
            vals[0] += th3.result();
            th3.purge();
          } catch (InterruptedException e) {}
          try {
            th4.join();
            vals[0] += th4.result();
            th4.purge();
          } catch (InterruptedException e) {}
          // Arbitration waits until the joins have returned, so each `arbiter` call follows the
          // actor writes it inspects.
          for (int c = 0; c < stride; c++) {
            ss[c].arbiter(rs[c]);
          }
          // Recording is a separate pass after every `arbiter` call has finished.
          for (int c = 0; c < stride; c++) {
            counter.record(rs[c], 1L);
          }
          // The end readings come after recording, so `vals[0]` and `vals[1]` include the setup
          // and counting work of this call as well as the per-thread amounts added above.
          long endTime = System.nanoTime();
          long endAlloc = AllocProfileSupport.getAllocatedBytes();
          vals[0] += (endAlloc - startAlloc);
          vals[1] += (endTime - startTime);
        }
    }

    /**
     * The estimator shares the caller's counter, so estimation outcomes are counted along with the
     * API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
      config.adjustStrideCount(new TestResourceEstimator(counter));
    }

  /**
   * Builds the shared arrays, starts the workers, waits for the configured time and signals stop.
   * For example, a `strideSize` of 256 and a `strideCount` of 4 give 1024 instance and result
   * pairs, walked in four strides of 256.
   */
  public ArrayList<CounterThread<III_Result>> internalRun() {
    // Init state:
    int totalStride = config.strideSize * config.strideCount;
    L1_S1__S1__S1__S1_L1_Test[] ss = new L1_S1__S1__S1__S1_L1_Test[totalStride];
    III_Result[]
      evbelix_result_reorder_1 = new III_Result[totalStride];
// Every slot gets its own instance and result, so all four workers reach the same objects through
// the same index.
for (int c = 0; c < totalStride; c++) {
      ss[c] = new L1_S1__S1__S1__S1_L1_Test();
      evbelix_result_reorder_1[c] = new III_Result();

}

    // Built before the threads start, since each worker reads `workerSync` at the top of its first
    // pass; the party count 4 matches the four workers.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    // Cleared before the workers start, because later `WorkerSync` objects take their stopping
    // flag from `control.stopping`.
    control.stopping = false;
    // Binds the calling thread when local affinity is requested; a failure is ignored and the run
    // goes on unbound.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {}
    }

    ArrayList<CounterThread<III_Result>> threads = new ArrayList<CounterThread<III_Result>>(4);
// Each worker gets the same two arrays and a null instance reference; it picks its objects by
// index from `ss`.
threads.add(new EvbelixThread_actor1(ss, evbelix_result_reorder_1, null));

threads.add(new EvbelixThread_actor2(ss, evbelix_result_reorder_1, null));

threads.add(new EvbelixThread_actor3(ss, evbelix_result_reorder_1, null));

threads.add(new EvbelixThread_actor4(ss, evbelix_result_reorder_1, null));


    for (CounterThread<III_Result> th : threads) {
      th.start();
    }
    // A non-positive `time` skips the sleep, and an interrupt cuts it short. Either way the stop
    // flag is raised at once, but the first sync was built with stopping false, so the workers
    // still finish that pass, reinitialise, and run one more pass under a sync built after the
    // flag went up.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
      }
    }
    // Returns the threads without joining them; each worker's counter is the value its own
    // `internalRun` returns.
    control.stopping = true;
    return threads;
  }

    /**
     * Each `actorId` owns the slots from `actorId*totalStride/4` up to
     * `(actorId+1)*totalStride/4`. Multiplying before dividing makes the four ranges tile the
     * array with no gap or overlap; for `totalStride` 10 they are [0,2), [2,5), [5,7) and [7,10).
     * Outcomes are arbitrated and recorded but not reset, because no further pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] evbelix_result_reorder_1, L1_S1__S1__S1__S1_L1_Test t, int totalStride, int actorId) {
        L1_S1__S1__S1__S1_L1_Test test;
        III_Result r;
        int strideStart = actorId * totalStride / 4;
        int strideEnd = (actorId + 1) * totalStride / 4;
        for (int c = strideStart; c < strideEnd; c++) {
            r = evbelix_result_reorder_1[c];
            test = ss[c];
            test.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final consume. `record` is called before `r1`, `r2` and
     * `r3` are zeroed, and `x1` on the instance is zeroed too, so the next pass starts from zeroed
     * values in every owned slot.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] evbelix_result_reorder_1, L1_S1__S1__S1__S1_L1_Test t, int totalStride, int actorId) {
        L1_S1__S1__S1__S1_L1_Test test;
        III_Result r;
        int strideStart = actorId * totalStride / 4;
        int strideEnd = (actorId + 1) * totalStride / 4;
        for (int c = strideStart; c < strideEnd; c++) {
            r = evbelix_result_reorder_1[c];
            test = ss[c];
            test.arbiter(r);
            test.x1 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

/**
 * A non-static inner class, so it reads the enclosing runner's `config`, `control` and
 * `workerSync` directly.
 */
public class EvbelixThread_actor1 extends CounterThread<III_Result> {
  L1_S1__S1__S1__S1_L1_Test[] ss; III_Result[] evbelix_result_reorder_1; L1_S1__S1__S1__S1_L1_Test t;
  public EvbelixThread_actor1(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] evbelix_result_reorder_1, L1_S1__S1__S1__S1_L1_Test t) {
    super("EvbelixThread_actor1");
    this.ss = ss; this.evbelix_result_reorder_1 = evbelix_result_reorder_1; this.t = t;
  }
  public Counter<III_Result> internalRun() {
    return evbelix_iteration_actor1();
  }
  /**
   * A pass walks all strides in order, and after each stride the target `next` rises by 4, one per
   * worker. With three strides the checkpoints are 4, 8 and 12, so no worker starts stride k+1 of
   * a pass before the checkpoint for stride k returns.
   */
  private Counter<III_Result> evbelix_iteration_actor1() {
      int totalStride = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<III_Result> counter = new Counter<III_Result>();
      // Worker 1 pins to map entry 0; the other workers use entries 1, 2 and 3.
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
          // Read once per pass, so every checkpoint and the stopping test in this pass use the
          // same sync object even after another worker installs a new one.
          WorkerSync sync = workerSync;
          // Run the stride.
          int next = 0;
          for (int c = 0; c < totalStride; c += stride) {
              evbelix_stride_actor1
                  (c, c + stride);
              next += 4;
              sync.awaitCheckpoint(next);
          }
          // Consumption follows the last checkpoint of the pass, and each worker handles only its
          // own quarter, so the four workers never arbitrate or reset the same slot.
          if (sync.stopping) {
              evbelix_ni_consume_final(counter, ss, evbelix_result_reorder_1, null, totalStride, 0);
              break;
          } else {
              evbelix_consume_reinit(counter, ss, evbelix_result_reorder_1, null, totalStride, 0);
              // Only the worker whose `tryStartUpdate` succeeds publishes a new sync, carrying the
              // current `control.stopping`. Every worker then calls `postUpdate` on the old sync
              // before looping back to read `workerSync` again.
              if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
              }
              sync.postUpdate();
          }
      }
      return counter;
  }

  /**
   * Runs `actor1` on each slot in [from, to), pairing every instance with the result at the same
   * index.
   */
  private void evbelix_stride_actor1(int from, int to) {
    L1_S1__S1__S1__S1_L1_Test[] ss = this.ss;
    III_Result[] evbelix_result_reorder_1 = this.evbelix_result_reorder_1;
    L1_S1__S1__S1__S1_L1_Test t;
    III_Result r;
    int evbelix_trap;
    for (int c = from; c < to; c++) {
      t = ss[c];
      r = evbelix_result_reorder_1[c];
            evbelix_trap = r.evbelix_trap;
      t.actor1(r);
    }
  }
  public void purge() { ss = null; evbelix_result_reorder_1 = null; t = null; }
}

/**
 * Same loop as the `actor1` worker but with quarter 1 and affinity entry 1; its actor takes no
 * result, yet it still consumes and resets results in its own quarter.
 */
public class EvbelixThread_actor2 extends CounterThread<III_Result> {
  L1_S1__S1__S1__S1_L1_Test[] ss; III_Result[] evbelix_result_reorder_1; L1_S1__S1__S1__S1_L1_Test t;
  public EvbelixThread_actor2(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] evbelix_result_reorder_1, L1_S1__S1__S1__S1_L1_Test t) {
    super("EvbelixThread_actor2");
    this.ss = ss; this.evbelix_result_reorder_1 = evbelix_result_reorder_1; this.t = t;
  }
  public Counter<III_Result> internalRun() {
    return evbelix_iteration_actor2();
  }
  private Counter<III_Result> evbelix_iteration_actor2() {
      int totalStride = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<III_Result> counter = new Counter<III_Result>();
      // Pins this worker to map entry 1.
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
          WorkerSync sync = workerSync;
          // Run the stride.
          int next = 0;
          for (int c = 0; c < totalStride; c += stride) {
              evbelix_stride_actor2
                  (c, c + stride);
              next += 4;
              sync.awaitCheckpoint(next);
          }
          if (sync.stopping) {
              evbelix_ni_consume_final(counter, ss, evbelix_result_reorder_1, null, totalStride, 1);
              break;
          } else {
              evbelix_consume_reinit(counter, ss, evbelix_result_reorder_1, null, totalStride, 1);
              if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
              }
              sync.postUpdate();
          }
      }
      return counter;
  }

  /**
   * Touches only the instances in [from, to); the result array is copied to a local but never read
   * here.
   */
  private void evbelix_stride_actor2(int from, int to) {
    L1_S1__S1__S1__S1_L1_Test[] ss = this.ss;
    III_Result[] evbelix_result_reorder_1 = this.evbelix_result_reorder_1;
    L1_S1__S1__S1__S1_L1_Test t;
    for (int c = from; c < to; c++) {
      t = ss[c];
      t.actor2();
    }
  }
  public void purge() { ss = null; evbelix_result_reorder_1 = null; t = null; }
}

/**
 * Same loop as the other workers, with quarter 2 and affinity entry 2, calling `actor3` without a
 * result.
 */
public class EvbelixThread_actor3 extends CounterThread<III_Result> {
  L1_S1__S1__S1__S1_L1_Test[] ss; III_Result[] evbelix_result_reorder_1; L1_S1__S1__S1__S1_L1_Test t;
  public EvbelixThread_actor3(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] evbelix_result_reorder_1, L1_S1__S1__S1__S1_L1_Test t) {
    super("EvbelixThread_actor3");
    this.ss = ss; this.evbelix_result_reorder_1 = evbelix_result_reorder_1; this.t = t;
  }
  public Counter<III_Result> internalRun() {
    return evbelix_iteration_actor3();
  }
  private Counter<III_Result> evbelix_iteration_actor3() {
      int totalStride = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<III_Result> counter = new Counter<III_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }
      while (true) {
          WorkerSync sync = workerSync;
          // Run the stride.
          int next = 0;
          for (int c = 0; c < totalStride; c += stride) {
              evbelix_stride_actor3
                  (c, c + stride);
              next += 4;
              sync.awaitCheckpoint(next);
          }
          if (sync.stopping) {
              evbelix_ni_consume_final(counter, ss, evbelix_result_reorder_1, null, totalStride, 2);
              break;
          } else {
              evbelix_consume_reinit(counter, ss, evbelix_result_reorder_1, null, totalStride, 2);
              if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
              }
              sync.postUpdate();
          }
      }
      return counter;
  }

  /**
   * Calls `actor3` on each instance in [from, to).
   */
  private void evbelix_stride_actor3(int from, int to) {
    L1_S1__S1__S1__S1_L1_Test[] ss = this.ss;
    III_Result[] evbelix_result_reorder_1 = this.evbelix_result_reorder_1;
    L1_S1__S1__S1__S1_L1_Test t;
    for (int c = from; c < to; c++) {
      t = ss[c];
      t.actor3();
    }
  }
  public void purge() { ss = null; evbelix_result_reorder_1 = null; t = null; }
}

/**
 * Same loop as the `actor1` worker, with quarter 3 and affinity entry 3; `actor4` is given the
 * result at each slot.
 */
public class EvbelixThread_actor4 extends CounterThread<III_Result> {
  L1_S1__S1__S1__S1_L1_Test[] ss; III_Result[] evbelix_result_reorder_1; L1_S1__S1__S1__S1_L1_Test t;
  public EvbelixThread_actor4(L1_S1__S1__S1__S1_L1_Test[] ss, III_Result[] evbelix_result_reorder_1, L1_S1__S1__S1__S1_L1_Test t) {
    super("EvbelixThread_actor4");
    this.ss = ss; this.evbelix_result_reorder_1 = evbelix_result_reorder_1; this.t = t;
  }
  public Counter<III_Result> internalRun() {
    return evbelix_iteration_actor4();
  }
  private Counter<III_Result> evbelix_iteration_actor4() {
      int totalStride = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<III_Result> counter = new Counter<III_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[3]);
      }
      while (true) {
          WorkerSync sync = workerSync;
          // Run the stride.
          int next = 0;
          for (int c = 0; c < totalStride; c += stride) {
              evbelix_stride_actor4
                  (c, c + stride);
              next += 4;
              sync.awaitCheckpoint(next);
          }
          if (sync.stopping) {
              // Worker 4 owns the last quarter, which ends exactly at `totalStride` because
              // `4*totalStride/4` equals `totalStride`.
              evbelix_ni_consume_final(counter, ss, evbelix_result_reorder_1, null, totalStride, 3);
              break;
          } else {
              evbelix_consume_reinit(counter, ss, evbelix_result_reorder_1, null, totalStride, 3);
              if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
              }
              sync.postUpdate();
          }
      }
      return counter;
  }

  /**
   * Runs `actor4` on each slot in [from, to) with the matching result, as the `actor1` stride loop
   * does.
   */
  private void evbelix_stride_actor4(int from, int to) {
    L1_S1__S1__S1__S1_L1_Test[] ss = this.ss;
    III_Result[] evbelix_result_reorder_1 = this.evbelix_result_reorder_1;
    L1_S1__S1__S1__S1_L1_Test t;
    III_Result r;
    int evbelix_trap;
    for (int c = from; c < to; c++) {
      t = ss[c];
      r = evbelix_result_reorder_1[c];
            evbelix_trap = r.evbelix_trap;
      t.actor4(r);
    }
  }
  public void purge() { ss = null; evbelix_result_reorder_1 = null; t = null; }
}

}
