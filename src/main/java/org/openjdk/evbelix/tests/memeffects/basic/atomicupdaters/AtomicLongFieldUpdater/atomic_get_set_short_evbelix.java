/*
 * Stress-runs atomic_get_set_short on two threads, one calling actor1 and the other calling actor2
 * with a JS_Result on the same state object, and tallies how often each result shows up.
 * sanityCheck first runs one pair on a single state. It then lets the config size the stride count
 * through an estimator that times a batch run and measures its allocation. internalRun fills
 * parallel arrays of states and results, starts both workers, sleeps for the configured time and
 * then raises control.stopping. Workers walk the arrays stride by stride under a shared
 * WorkerSync, and after each full pass each one records and resets its own half of the slots.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomicupdaters.AtomicLongFieldUpdater;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JS_Result;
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

public final class atomic_get_set_short_evbelix extends Runner<JS_Result> {

  /**
   * Replaced between passes by whichever worker wins tryStartUpdate; volatile so the other worker
   * sees the new object when it rereads the field at the top of its next pass.
   */
  volatile WorkerSync workerSync;

  public atomic_get_set_short_evbelix(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<JS_Result> result) throws Throwable {
    // The single-pair check runs before the resource sizing, so an actor that throws stops
    // sanityCheck before any batch is built.
    evbelix_sanityCheck_API(result);
    evbelix_sanityCheck_Resource(result);
  }

  /**
   * Runs actor1 once on the shared state; t and r are held only so purge can drop them.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    atomic_get_set_short t;
    atomic_get_set_short s;
    JS_Result r;

    public EvbelixThread_APICheck_actor1(atomic_get_set_short t, atomic_get_set_short s, JS_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t;
      this.s = s;
      this.r = r;

    }

    @Override
    public void internalRun() {

      s.actor1();
    }
    @Override
    public void purge() {
      t = null;
      s = null;
      r = null;
    }
  }

  /**
   * Runs actor2 once, writing its outcome into the shared JS_Result.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    atomic_get_set_short t;
    atomic_get_set_short s;
    JS_Result r;

    public EvbelixThread_APICheck_actor2(atomic_get_set_short t, atomic_get_set_short s, JS_Result r) {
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
   * Both threads start before either is joined so the two actors can overlap on one state, and the
   * result is recorded with count 1 only after both have finished. A throwable from the first
   * thread is rethrown before the second is joined.
   */
  private void evbelix_sanityCheck_API(Counter<JS_Result> result) throws Throwable {
    atomic_get_set_short state = new atomic_get_set_short();
    JS_Result r = new JS_Result();

    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, state, r);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, state, r);

    t1.start();
    t2.start();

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

    result.record(r, 1L);
  }

  /**
   * Runs actor1 over the first size slots and returns the bytes this thread allocated during the
   * loop, taken as the difference of two AllocProfileSupport readings.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    atomic_get_set_short[] ss;
    JS_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(atomic_get_set_short[] ss, JS_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      // Holds an allocated-byte reading, not a time.
      long startTime = AllocProfileSupport.getAllocatedBytes();

      evbelix_check_actor1(ss, rs, size);

      long endTime = AllocProfileSupport.getAllocatedBytes();
      return endTime - startTime;
    }

    private void evbelix_check_actor1(atomic_get_set_short[] ss, JS_Result[] rs, int size)  {
      for (int i = 0; i < size; i++) {
        ss[i].actor1();
      }
    }
    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Runs actor2 over the first size slots, pairing ss[i] with rs[i], and returns this thread's
   * allocated bytes for the loop.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    atomic_get_set_short[] ss;
    JS_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(atomic_get_set_short[] ss, JS_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startTime = AllocProfileSupport.getAllocatedBytes();

      evbelix_check_actor2(ss, rs, size);

      long endTime = AllocProfileSupport.getAllocatedBytes();
      return endTime - startTime;
    }

    private void evbelix_check_actor2(atomic_get_set_short[] ss, JS_Result[] rs, int size)  {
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
   * Used by config.adjustStrideCount: each call runs size fresh pairs on two threads, adding
   * allocated bytes to extras[0] and elapsed nanoseconds to extras[1].
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<JS_Result> counter;

    public TestResourceEstimator(Counter<JS_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] extras) {
      long runtimeStart = System.nanoTime();
      long allocatedStart = AllocProfileSupport.getAllocatedBytes();
      // Array and object setup falls inside the measured window, so its time and allocation count
      // toward the totals.
      atomic_get_set_short[] ss = new atomic_get_set_short[size];
      JS_Result[] rs = new JS_Result[size];
      for (int c = 0; c < size; c++) {
        atomic_get_set_short state = new atomic_get_set_short();
        JS_Result r = new JS_Result();
        ss[c] = state;
        rs[c] = r;
      }
      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      t1.start();
      t2.start();
      // If a join is interrupted, that thread's byte figure is not added and it is not purged, but
      // the run carries on.
      try {
        t1.join();
        extras[0] += t1.result();
        t1.purge();
      } catch (InterruptedException ie) {
        // Ignore
      }
      try {
        t2.join();
        extras[0] += t2.result();
        t2.purge();
      } catch (InterruptedException ie) {
        // Ignore
      }
      // Each slot is recorded with weight 1, so a run of size 100 adds 100 observations to the
      // counter.
      for (int c = 0; c < size; c++) {
        counter.record(rs[c], 1L);
      }
      long runtimeEnd = System.nanoTime();
      long allocatedEnd = AllocProfileSupport.getAllocatedBytes();
      // extras[0] gets both the workers' own byte counts and the caller's delta over the whole
      // run.
      extras[0] += allocatedEnd - allocatedStart;
      extras[1] += runtimeEnd - runtimeStart;
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<JS_Result> result) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(result));
  }

  @Override
  public ArrayList<CounterThread<JS_Result>> internalRun() {
    // The arrays hold strideSize times strideCount slots; for example 8 strides of 100 give 800
    // state/result pairs shared by both workers.
    final int stride = config.strideSize * config.strideCount;
    atomic_get_set_short[] ss = new atomic_get_set_short[stride];
    JS_Result[] rs = new JS_Result[stride];
    for (int s = 0; s < stride; s++) {
      ss[s] = new atomic_get_set_short();
      rs[s] = new JS_Result();
    }

    // The first sync is built with stopping false, so every run has at least one full pass
    // followed by a reinit before any worker can stop.
    workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

    // Workers never read this flag directly; it only reaches them when it is copied into the next
    // WorkerSync after a pass.
    control.stopping = false;

    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception ex) {
        // Ignore
      }
    }

    ArrayList<CounterThread<JS_Result>> threads = new ArrayList<>(2);
    // Both workers share the same arrays, and test is passed as null.
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));

    for (CounterThread<JS_Result> t : threads) {
      t.start();
    }

    // With a time of zero or less the stop flag is raised at once, yet workers still finish the
    // passes they are in, since they see stopping only through the sync they hold.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // Don't care
      }
    }

    // Copied into the next WorkerSync built after a pass; the pass run under that sync is the last
    // one.
    control.stopping = true;

    return threads;
  }

  /**
   * Records this worker's half of the results without resetting them, after the final pass. Worker
   * 0 takes indices from 0 up to stride/2 and worker 1 the rest; for stride 7 that is 0..2 and
   * 3..6, so an odd count leaves no slot out.
   */
  public static void evbelix_ni_consume_final(Counter<JS_Result> totals, atomic_get_set_short[] ss, JS_Result[] rs, atomic_get_set_short test, int stride, int workerId) {
    for (int index = workerId * stride / 2; index < (workerId + 1) * stride / 2; index++) {
      JS_Result r = rs[index];
      atomic_get_set_short s = ss[index];
      {
        totals.record(r, 1L);
      }
    }
  }

  /**
   * Records this worker's half of the results, then gives each slot a fresh state object and
   * zeroed result fields so the next round starts from defaults. The index split is the same as in
   * evbelix_ni_consume_final.
   */
  public static void evbelix_consume_reinit(Counter<JS_Result> totals, atomic_get_set_short[] ss, JS_Result[] rs, atomic_get_set_short test, int stride, int workerId) {
    for (int index = workerId * stride / 2; index < (workerId + 1) * stride / 2; index++) {
      JS_Result r = rs[index];
      atomic_get_set_short s = ss[index];
      // Only this worker touches these indices here, so swapping in the new state cannot race the
      // other worker's consume.
      ss[index] = new atomic_get_set_short();
      {
        totals.record(r, 1L);
      }
      {
        r.r1 = 0L;
        r.r2 = 0;
      }
    }
  }

  /**
   * Worker that calls actor1 on every slot of the arrays and returns its own Counter when the loop
   * ends.
   */
  public class EvbelixThread_actor1 extends CounterThread<JS_Result> {
    atomic_get_set_short[] ss;
    JS_Result[] rs;
    atomic_get_set_short test;

    public EvbelixThread_actor1(atomic_get_set_short[] ss, JS_Result[] rs, atomic_get_set_short test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }
    @Override
    public Counter<JS_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    /**
     * Each pass runs every stride and waits at a checkpoint after each one, so the two workers
     * move through the array in step. Reading workerSync once per pass keeps the same sync for the
     * whole pass even if the other worker replaces the field.
     */
    private Counter<JS_Result> evbelix_iteration_actor1() {
      int totalWork = config.strideSize * config.strideCount;
      int stride = config.strideSize;

      Counter<JS_Result> totals = new Counter<JS_Result>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int work = 0; work < totalWork; work += stride) {
          evbelix_stride_actor1(work, work + stride);
          // The target rises by two per stride, matching the two workers the sync was built for.
          checkpoint += 2;
          sync.awaitCheckpoint(checkpoint);
        }

        
        // The stop flag is read from this pass's sync, so a stop requested mid-pass takes effect
        // only after a later sync carries it.
        if (sync.stopping) {
          atomic_get_set_short_evbelix.evbelix_ni_consume_final(totals, ss, rs, null, totalWork, 0);
          break;
        }

        atomic_get_set_short_evbelix.evbelix_consume_reinit(totals, ss, rs, null, totalWork, 0);

        // Only the worker that wins tryStartUpdate builds the next sync, copying control.stopping
        // into it; both workers then call postUpdate.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }

        sync.postUpdate();
      }
      return totals;
    }

    private void evbelix_stride_actor1(int fromIndex, int tillIndex) {
      atomic_get_set_short[] ss = this.ss;
      JS_Result[] rs = this.rs;
      // Covers fromIndex up to but not including tillIndex; rs is not read on this side.
      for (int index = fromIndex; index < tillIndex; index++) {
        atomic_get_set_short s = ss[index];
{
s.actor1();
}
      }
    }

        @Override
    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
  }

  /**
   * Counterpart of the actor1 worker that passes each slot's JS_Result to actor2 and consumes the
   * upper half of the slots as worker 1.
   */
  public class EvbelixThread_actor2 extends CounterThread<JS_Result> {
    atomic_get_set_short[] ss;
    JS_Result[] rs;
    atomic_get_set_short test;

    public EvbelixThread_actor2(atomic_get_set_short[] ss, JS_Result[] rs, atomic_get_set_short test) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }
    @Override
    public Counter<JS_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<JS_Result> evbelix_iteration_actor2() {
      int totalWork = config.strideSize * config.strideCount;
      int stride = config.strideSize;

      Counter<JS_Result> totals = new Counter<JS_Result>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int work = 0; work < totalWork; work += stride) {
          evbelix_stride_actor2(work, work + stride);
          checkpoint += 2;
          sync.awaitCheckpoint(checkpoint);
        }

        
        if (sync.stopping) {
          atomic_get_set_short_evbelix.evbelix_ni_consume_final(totals, ss, rs, null, totalWork, 1);
          break;
        }

        atomic_get_set_short_evbelix.evbelix_consume_reinit(totals, ss, rs, null, totalWork, 1);

        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }

        sync.postUpdate();
      }
      return totals;
    }

    private void evbelix_stride_actor2(int fromIndex, int tillIndex) {
      atomic_get_set_short[] ss = this.ss;
      JS_Result[] rs = this.rs;
      // Pairs ss[index] with rs[index], so each result reflects the state at that same index.
      for (int index = fromIndex; index < tillIndex; index++) {
        atomic_get_set_short s = ss[index];
        JS_Result r = rs[index];
        int t = r.evbelix_trap;
{
s.actor2(r);
}
      }
    }

        @Override
    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
  }

}
