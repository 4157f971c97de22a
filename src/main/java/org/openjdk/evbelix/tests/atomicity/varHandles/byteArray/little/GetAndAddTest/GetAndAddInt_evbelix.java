/*
 * Drives the GetAndAddInt test and counts how often each (r1, r2, r3) outcome occurs. A sanity
 * pass first runs both actors once on real threads and then a scaled resource estimate, and any
 * actor error is rethrown. The main run allocates strideSize * strideCount state/result pairs that
 * the two worker threads share. In each round the workers run their actor over every pair stride
 * by stride, stepping through checkpoints of a shared WorkerSync. Each worker then applies the
 * arbiter to its half of the pairs and records the results. Rounds repeat, with fresh states,
 * until a WorkerSync built after internalRun sets control.stopping reports stopping; each worker
 * then returns its counter.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.little.GetAndAddTest;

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

public final class GetAndAddInt_evbelix extends Runner<III_Result> {
  public GetAndAddInt_evbelix(ForkedTestConfig var_config) {
    super(var_config);
  }

  /**
   * The API check runs first, so an actor that throws stops the run before any stride sizing is
   * done.
   */
  public void sanityCheck(Counter<III_Result> var_result) throws Throwable {
    evbelix_sanityCheck_API(var_result);
    evbelix_sanityCheck_Resource(var_result);
  }

  /**
   * Runs actor1 once on the shared state s, writing r1 into r; purge clears the references once
   * the thread has been joined.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    GetAndAddInt t;
    GetAndAddInt s;
    III_Result r;

    public EvbelixThread_APICheck_actor1(GetAndAddInt var_t, GetAndAddInt var_s, III_Result var_r) {
      super("EvbelixThread_APICheck_actor1");
      t = var_t;
      s = var_s;
      r = var_r;
    }

    public void internalRun() {
      s.actor1(r);
    }

    public void purge() {
      t = null;
      s = null;
      r = null;
    }
  }

  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    GetAndAddInt t;
    GetAndAddInt s;
    III_Result r;

    public EvbelixThread_APICheck_actor2(GetAndAddInt var_t, GetAndAddInt var_s, III_Result var_r) {
      super("EvbelixThread_APICheck_actor2");
      t = var_t;
      s = var_s;
      r = var_r;
    }

    public void internalRun() {
      s.actor2(r);
    }

    public void purge() {
      t = null;
      s = null;
      r = null;
    }
  }

  /**
   * Both actors run concurrently on a single state, and the arbiter runs only after both joins, so
   * r3 reflects both adds; the result is then counted once.
   */
  private void evbelix_sanityCheck_API(Counter<III_Result> var_result) throws Throwable {
    GetAndAddInt var_s = new GetAndAddInt();
    III_Result var_r = new III_Result();
    VoidThread var_t1 = new EvbelixThread_APICheck_actor1(null, var_s, var_r);
    VoidThread var_t2 = new EvbelixThread_APICheck_actor2(null, var_s, var_r);
    var_t1.start();
    var_t2.start();
    var_t1.join();
    // Errors are checked in join order: if actor1 threw, the method rethrows before joining
    // actor2.
    if (var_t1.throwable() != null) {
      throw var_t1.throwable();
    }
    var_t1.purge();
    var_t2.join();
    if (var_t2.throwable() != null) {
      throw var_t2.throwable();
    }
    var_t2.purge();
    var_s.arbiter1(var_r);
    var_result.record(var_r, 1);
  }

  /**
   * Runs actor1 over the first size pairs and returns the bytes its own thread allocated during
   * that loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    GetAndAddInt[] ss;
    III_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(GetAndAddInt[] var_ss, III_Result[] var_rs,
        int var_size) {
      super("EvbelixThread_ResourceCheck_actor1");
      ss = var_ss;
      rs = var_rs;
      size = var_size;
    }

    public long internalRun() {
      long bytesStart = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes()-bytesStart;
    }

    private void evbelix_check_actor1(GetAndAddInt[] var_ss, III_Result[] var_rs, int size) {
      for (int c = 0; c < size; c++) {
        var_ss[c].actor1(var_rs[c]);
      }
    }

    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    GetAndAddInt[] ss;
    III_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(GetAndAddInt[] var_ss, III_Result[] var_rs,
        int var_size) {
      super("EvbelixThread_ResourceCheck_actor2");
      ss = var_ss;
      rs = var_rs;
      size = var_size;
    }

    public long internalRun() {
      long bytesStart = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes()-bytesStart;
    }

    private void evbelix_check_actor2(GetAndAddInt[] var_ss, III_Result[] var_rs, int size) {
      for (int c = 0; c < size; c++) {
        var_ss[c].actor2(var_rs[c]);
      }
    }

    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Lets the config measure the cost of a given scale: var_work[0] gains allocated bytes and
   * var_work[1] gains elapsed nanoseconds.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<III_Result> counter;

    public TestResourceEstimator(Counter<III_Result> var_counter) {
      this.counter = var_counter;
    }

    public void runWith(int var_scale, long[] var_work) {
      long var_start_c = System.nanoTime();
      long var_start_b = AllocProfileSupport.getAllocatedBytes();
      GetAndAddInt[] var_ss = new GetAndAddInt[var_scale];
      III_Result[] var_rs = new III_Result[var_scale];
      for (int c = 0; c < var_scale; c++) {
        GetAndAddInt var_s = new GetAndAddInt();
        III_Result var_r = new III_Result();
        var_ss[c] = var_s;
        var_rs[c] = var_r;
      }
      LongThread var_t1 = new EvbelixThread_ResourceCheck_actor1(var_ss, var_rs, var_scale);
      LongThread var_t2 = new EvbelixThread_ResourceCheck_actor2(var_ss, var_rs, var_scale);
      var_t1.start();
      var_t2.start();
      // If the join is interrupted, that thread's byte count is not added and it is not purged;
      // the estimate simply goes on.
      try {
        var_t1.join();
        var_work[0] += var_t1.result();
        var_t1.purge();
      } catch (InterruptedException e) {
      }
      try {
        var_t2.join();
        var_work[0] += var_t2.result();
        var_t2.purge();
      } catch (InterruptedException e) {
      }
      // Arbiters run only after both actor threads have been joined, so each r3 sees both adds on
      // its own state.
      for (int c = 0; c < var_scale; c++) {
        var_ss[c].arbiter1(var_rs[c]);
      }
      for (int c = 0; c < var_scale; c++) {
        counter.record(var_rs[c], 1);
      }
      long var_stop_c = System.nanoTime();
      long var_stop_b = AllocProfileSupport.getAllocatedBytes();
      // This adds the byte delta for the whole call, including the arrays built above, on top of
      // the per-thread counts.
      var_work[0] += var_stop_b - var_start_b;
      var_work[1] += var_stop_c - var_start_c;
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<III_Result> var_result) throws Throwable {
    // The estimator is given to the config's adjustStrideCount, which invokes runWith to tune the
    // stride settings; results recorded there go into var_result.
    this.config.adjustStrideCount(new TestResourceEstimator(var_result));
  }

  // --------------------------------- INTERNAL BOOKKEEPINS
  // ------------------------------------

  volatile WorkerSync workerSync;

  /**
   * For example, strideSize 100 and strideCount 10 give 1000 pairs. The threads are returned still
   * running, after the configured time has passed and stopping has been set.
   */
  public ArrayList<CounterThread<III_Result>> internalRun() {
    final int var_STRIDE_COUNT = this.config.strideSize * this.config.strideCount;
    final GetAndAddInt[] var_ss = new GetAndAddInt[var_STRIDE_COUNT];
    final III_Result[] var_rs = new III_Result[var_STRIDE_COUNT];
    for (int c = 0; c < var_STRIDE_COUNT; c++) {
      GetAndAddInt var_s = new GetAndAddInt();
      var_ss[c] = var_s;
      III_Result var_r = new III_Result();
      var_rs[c] = var_r;
    }
    // The first WorkerSync is built with stopping false and for two workers, so at least one full
    // round always runs.
    this.workerSync = new WorkerSync(false, 2, this.config.spinLoopStyle);
    this.control.stopping = false;
    // Binding failures are ignored, and the run goes on without affinity.
    if (this.config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
      }
    }
    ArrayList<CounterThread<III_Result>> threads = new ArrayList<CounterThread<III_Result>>(2);
    threads.add(new EvbelixThread_actor1(var_ss, var_rs, null));
    threads.add(new EvbelixThread_actor2(var_ss, var_rs, null));
    for (CounterThread<III_Result> t : threads) {
      t.start();
    }
    // If time is 0 or less, stopping is set at once.
    if (this.config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(this.config.time);
      } catch (InterruptedException e) {
      }
    }
    // Workers see this only through a WorkerSync that a worker builds from control.stopping at the
    // end of a round.
    this.control.stopping = true;
    return threads;
  }

  /**
   * Splits the pairs between the two workers by thread index. With 1000 pairs, thread 0 takes 0 to
   * 499 and thread 1 takes 500 to 999; with 7 pairs the split is 0 to 2 and 3 to 6. Each pair gets
   * its arbiter and is recorded, with no reset, because this is the last round.
   */
  public static void evbelix_ni_consume_final(Counter<III_Result> var_c, GetAndAddInt[] var_ss,
      III_Result[] var_rs, GetAndAddInt var_tmp, int var_stride_count, int var_thread_index) {
    int var_start = (var_thread_index * var_stride_count) / 2;
    int var_end = ((var_thread_index + 1) * var_stride_count) / 2;
    for (int c = var_start; c < var_end; c++) {
      III_Result var_r = var_rs[c];
      var_ss[c].arbiter1(var_r);
      var_c.record(var_r, 1);
    }
  }

  /**
   * Same half-split as the final consume, but each slot is also reset for the next round.
   */
  public static void evbelix_consume_reinit(Counter<III_Result> var_c, GetAndAddInt[] var_ss,
      III_Result[] var_rs, GetAndAddInt var_tmp, int var_stride_count, int var_thread_index) {
    int var_start = (var_thread_index * var_stride_count) / 2;
    int var_end = ((var_thread_index + 1) * var_stride_count) / 2;
    for (int c = var_start; c < var_end; c++) {
      III_Result var_r = var_rs[c];
      var_ss[c].arbiter1(var_r);
      // A new instance has a zeroed array, so the next round again starts the int at 0.
      var_ss[c] = new GetAndAddInt();
      var_c.record(var_r, 1);
      // Results are cleared after recording, so stale values cannot carry into the next round's
      // counts.
      var_r.r1 = 0;
      var_r.r2 = 0;
      var_r.r3 = 0;
    }
  }

  /**
   * Worker for actor1; it shares ss and rs with the actor2 worker and accumulates its own counter
   * over all rounds.
   */
  public class EvbelixThread_actor1 extends CounterThread<III_Result> {
    GetAndAddInt[] ss;
    III_Result[] rs;
    GetAndAddInt test;

    public EvbelixThread_actor1(GetAndAddInt[] var_ss, III_Result[] var_rs,
        GetAndAddInt var_test) {
      super("EvbelixThread_actor1");
      ss = var_ss;
      rs = var_rs;
      test = var_test;
    }

    public Counter<III_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    /**
     * Each round re-reads workerSync at the top, because one worker may have replaced it at the
     * end of the previous round.
     */
    private Counter<III_Result> evbelix_iteration_actor1() {
      final int var_STRIDE_COUNT = (config).strideSize * (config).strideCount;
      final int var_STRIDE_SIZE = (config).strideSize;
      Counter<III_Result> var_c = new Counter<III_Result>();
      if ((config).localAffinity) {
        // Worker 0 binds to the first entry of the affinity map; actor2 uses the second.
        AffinitySupport.bind((config).localAffinityMap[0]);
      }
      do {
        final WorkerSync var_s = workerSync;
        final III_Result[] var_rs = this.rs;
        final GetAndAddInt[] var_ss = this.ss;
        final GetAndAddInt var_tmp = this.test;
        int var_checkpoint = 0;
        for (int c = 0; c < var_STRIDE_COUNT; c += var_STRIDE_SIZE) {
          int var_start = c;
          int var_end = c+var_STRIDE_SIZE;
          evbelix_stride_actor1(var_start, var_end);
          // The checkpoint rises by 2 per stride, matching the two workers the WorkerSync was
          // built for, so neither thread moves to the next stride until the other has caught up.
          var_checkpoint += 2;
          var_s.awaitCheckpoint(var_checkpoint);
        }
        // stopping is checked only after a full pass over all strides, so every pair is acted on
        // before results are consumed.
        if (var_s.stopping) {
          final int var_thread_index = 0;
          evbelix_ni_consume_final(var_c, var_ss, var_rs, var_tmp, var_STRIDE_COUNT,
              var_thread_index);
          return var_c;
        } else {
          final int var_thread_index = 0;
          evbelix_consume_reinit(var_c, var_ss, var_rs, var_tmp, var_STRIDE_COUNT,
              var_thread_index);
        }
        // Only the worker whose tryStartUpdate succeeds builds the next WorkerSync, copying the
        // current control.stopping. Both workers then call postUpdate on the old one before
        // looping.
        if (var_s.tryStartUpdate()) {
          workerSync = new WorkerSync(GetAndAddInt_evbelix.this.control.stopping,
              2, GetAndAddInt_evbelix.this.config.spinLoopStyle);
        }
        var_s.postUpdate();
      } while (true);
    }

    private void evbelix_stride_actor1(int var_start, int var_end) {
      final GetAndAddInt[] var_ss = this.ss;
      final III_Result[] var_rs = this.rs;
      for (int var_index = var_start; var_index < var_end; var_index++) {
        final GetAndAddInt var_s = var_ss[var_index];
        final III_Result var_r = var_rs[var_index];
        final int var_fence = var_r.evbelix_trap;
        var_s.actor1(var_r);
      }
    }

    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
  }

  /**
   * Mirror of the actor1 worker: it runs actor2, binds to affinity map entry 1, and consumes the
   * second half of the pairs.
   */
  public class EvbelixThread_actor2 extends CounterThread<III_Result> {
    GetAndAddInt[] ss;
    III_Result[] rs;
    GetAndAddInt test;

    public EvbelixThread_actor2(GetAndAddInt[] var_ss, III_Result[] var_rs,
        GetAndAddInt var_test) {
      super("EvbelixThread_actor2");
      ss = var_ss;
      rs = var_rs;
      test = var_test;
    }

    public Counter<III_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<III_Result> evbelix_iteration_actor2() {
      final int var_STRIDE_COUNT = (config).strideSize * (config).strideCount;
      final int var_STRIDE_SIZE = (config).strideSize;
      Counter<III_Result> var_c = new Counter<III_Result>();
      if ((config).localAffinity) {
        AffinitySupport.bind((config).localAffinityMap[1]);
      }
      do {
        final WorkerSync var_s = workerSync;
        final III_Result[] var_rs = this.rs;
        final GetAndAddInt[] var_ss = this.ss;
        final GetAndAddInt var_tmp = this.test;
        int var_checkpoint = 0;
        for (int c = 0; c < var_STRIDE_COUNT; c += var_STRIDE_SIZE) {
          int var_start = c;
          int var_end = c+var_STRIDE_SIZE;
          evbelix_stride_actor2(var_start, var_end);
          var_checkpoint += 2;
          // Uses the same checkpoint sequence as actor1, so the two workers finish each stride in
          // step.
          var_s.awaitCheckpoint(var_checkpoint);
        }
        if (var_s.stopping) {
          // Index 1 selects the upper half, from stride_count / 2 up to stride_count.
          final int var_thread_index = 1;
          evbelix_ni_consume_final(var_c, var_ss, var_rs, var_tmp, var_STRIDE_COUNT,
              var_thread_index);
          return var_c;
        } else {
          final int var_thread_index = 1;
          evbelix_consume_reinit(var_c, var_ss, var_rs, var_tmp, var_STRIDE_COUNT,
              var_thread_index);
        }
        if (var_s.tryStartUpdate()) {
          workerSync = new WorkerSync(GetAndAddInt_evbelix.this.control.stopping,
              2, GetAndAddInt_evbelix.this.config.spinLoopStyle);
        }
        var_s.postUpdate();
      } while (true);
    }

    private void evbelix_stride_actor2(int var_start, int var_end) {
      final GetAndAddInt[] var_ss = this.ss;
      final III_Result[] var_rs = this.rs;
      for (int var_index = var_start; var_index < var_end; var_index++) {
        final GetAndAddInt var_s = var_ss[var_index];
        final III_Result var_r = var_rs[var_index];
        final int var_fence = var_r.evbelix_trap;
        var_s.actor2(var_r);
      }
    }

    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
  }
}
