/*
 * Drives a two-thread test over GetAndSetString. actor1 and actor2 each run across a shared array
 * of test instances, arbiter1 then fills each LLL_Result, and a Counter tallies each result.
 * sanityCheck runs one instance through both actors and then hands a resource estimator to the
 * config. internalRun then allocates strideSize times strideCount instances and starts two workers
 * that move stride by stride, meeting at WorkerSync checkpoints. After each pass each worker
 * arbitrates and records its own half of the arrays, and one of them publishes a fresh WorkerSync
 * carrying the current stop flag; a pass finished under a stopping sync ends the run.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.GetAndSetTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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

public final class GetAndSetString_evbelix extends Runner<LLL_Result> {
  /**
   * Sync for the current pass, read by both workers at the start of each pass and replaced by
   * whichever wins tryStartUpdate; volatile so the other worker sees the replacement.
   */
  volatile WorkerSync workerSync;

  public GetAndSetString_evbelix(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
    // The single-instance API run comes first, so a failing actor surfaces before any sizing work
    // is done.
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Wraps one call of actor1 for the API check; the caller reads throwable() after join to surface
   * failures.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    GetAndSetString t;
    GetAndSetString s;
    LLL_Result r;

    public EvbelixThread_APICheck_actor1(GetAndSetString t, GetAndSetString s, LLL_Result r) {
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
      t = null;
      s = null;
      r = null;
    }
  }

  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    GetAndSetString t;
    GetAndSetString s;
    LLL_Result r;

    public EvbelixThread_APICheck_actor2(GetAndSetString t, GetAndSetString s, LLL_Result r) {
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
   * Both actors run concurrently on one fresh instance, and arbiter1 runs only after both joins so
   * it sees their final effects; exactly one result is recorded.
   */
  private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
      GetAndSetString s = new GetAndSetString();
      LLL_Result r = new LLL_Result();

      VoidThread th1 = new EvbelixThread_APICheck_actor1(null, s, r);
      VoidThread th2 = new EvbelixThread_APICheck_actor2(null, s, r);
      th1.start();
      th2.start();
      th1.join();
      // Rethrows before purge, so a failing actor aborts the check without recording a result.
      if (th1.throwable() != null) throw th1.throwable();
      th1.purge();
      th2.join();
      if (th2.throwable() != null) throw th2.throwable();
      th2.purge();
      s.arbiter1(r);
      counter.record(r, 1L);
  }

  /**
   * Runs actor1 over every instance and returns the bytes that AllocProfileSupport reports as
   * allocated during that loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    GetAndSetString[] ss;
    LLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(GetAndSetString[] ss, LLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long start = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - start;
    }

    private void evbelix_check_actor1(GetAndSetString[] ss, LLL_Result[] rs, int size) {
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
    GetAndSetString[] ss;
    LLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(GetAndSetString[] ss, LLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long start = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - start;
    }

    private void evbelix_check_actor2(GetAndSetString[] ss, LLL_Result[] rs, int size) {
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

  /**
   * Estimator whose runWith performs one full round at the given size, adding bytes into sink[0]
   * and elapsed nanoseconds into sink[1].
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<LLL_Result> counter;

    public TestResourceEstimator(Counter<LLL_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] sink) {
      // Totals are taken around the whole round, so sink[0] gets both actor deltas plus this outer
      // delta: actors reporting 100 and 200 with an outer delta of 1000 add 1300.
      long time = System.nanoTime();
      long mem = AllocProfileSupport.getAllocatedBytes();
      GetAndSetString[] ss = new GetAndSetString[size];
      LLL_Result[] rs = new LLL_Result[size];
      for (int i = 0; i < size; i ++) {
        GetAndSetString s = new GetAndSetString();
        LLL_Result r = new LLL_Result();
        rs[i] = r;
        ss[i] = s;
      }
      LongThread th1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread th2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      th1.start();
      th2.start();
      // If join is interrupted, that thread's bytes are left out and it is not purged, but the
      // round still completes.
      try {
        th1.join();
        sink[0] += th1.result();
        th1.purge();
      } catch (InterruptedException e) {
        // ignore
      }
      try {
        th2.join();
        sink[0] += th2.result();
        th2.purge();
      } catch (InterruptedException e) {
        // ignore
      }
      // Arbitration waits until both joins, so each instance is read after both actors finished
      // with it.
      for (int i = 0; i < size; i ++) {
        ss[i].arbiter1(rs[i]);
      }
      for (int c = 0; c < size; c++) {
        counter.record(rs[c], 1);
      }
      long timeF = System.nanoTime();
      long memF = AllocProfileSupport.getAllocatedBytes();
      sink[0] += (memF - mem);
      sink[1] += (timeF - time);
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
    TestResourceEstimator est = new TestResourceEstimator(counter);
    config.adjustStrideCount(est);
  }

  @Override
  public ArrayList<CounterThread<LLL_Result>> internalRun() {
    // Total slot count; strideSize 100 and strideCount 5 give 500 instances and results.
    int l = config.strideSize * config.strideCount;

    GetAndSetString[] ss = new GetAndSetString[l];
    LLL_Result[] rs = new LLL_Result[l];

    for (int i = 0; i < l; i ++) {
      ss[i] = new GetAndSetString();
      rs[i] = new LLL_Result();
    }

    // Two parties and a non-stopping start, so the first pass never ends the run.
    workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
    // Cleared so the WorkerSync published after the first pass does not carry a stop flag left
    // from an earlier run.
    control.stopping = false;

    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // tough luck
      }
    }

    ArrayList<CounterThread<LLL_Result>> helpers = new ArrayList<>(2);

    // The inner worker classes read config, control and workerSync from this runner; the test
    // argument is passed as null.
    helpers.add(new EvbelixThread_actor1(ss, rs, null));
    helpers.add(new EvbelixThread_actor2(ss, rs, null));

    for (CounterThread<LLL_Result> helper : helpers) helper.start();

    // With time at zero or below, stop is set at once, yet workers still run two passes: the first
    // under the initial non-stopping sync, the second under the sync built from control.stopping.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // ignore; test takes a little bit longer
      }
    }

    control.stopping = true; // make sure everybody stops, just in case
    return helpers;
  }

  /**
   * Final pass: each id arbitrates and records its half without reinitialising. With l = 7, id 0
   * covers indices 0 to 2 and id 1 covers 3 to 6, so odd lengths are fully covered.
   */
  public static void evbelix_ni_consume_final(Counter<LLL_Result> c, GetAndSetString[] ss, LLL_Result[] rs, GetAndSetString test, int l, int id) {
      // Exhaust remaining results.
      int start = l * id / 2;
      int end = l * (id + 1) / 2;
      for (int i = start; i < end; i++) {
        LLL_Result r = rs[i];
        GetAndSetString t = ss[i];
        t.arbiter1(r);
        c.record(r, 1);
      }
  }

  /**
   * Same split as the final consume, but each instance is replaced and its result object reused
   * for the next pass.
   */
  public static void evbelix_consume_reinit(Counter<LLL_Result> c, GetAndSetString[] ss, LLL_Result[] rs, GetAndSetString test, int l, int id) {
      int start = l * id / 2;
      int end = l * (id + 1) / 2;
      for (int i = start; i < end; i++) {
        LLL_Result r = rs[i];
        GetAndSetString t = ss[i];
        t.arbiter1(r);
        ss[i] = new GetAndSetString();
        c.record(r, 1);
        // Result fields are cleared after recording so the next pass starts from nulls.
        r.r1 = null;
        r.r2 = null;
        r.r3 = null;
      }
  }

/**
 * Non-static inner class so it can reach the runner's config, control and workerSync; it runs
 * actor1, binds to the first affinity slot and consumes the first half.
 */
public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
  GetAndSetString[] ss;
  LLL_Result[] rs;
  GetAndSetString test;

  public EvbelixThread_actor1(GetAndSetString[] ss, LLL_Result[] rs, GetAndSetString test) {
    super("EvbelixThread_actor1");
    this.ss = ss;
    this.rs = rs;
    this.test = test;
  }

  @Override
  public Counter<LLL_Result> internalRun() {
    return evbelix_iteration_actor1();
  }

  private Counter<LLL_Result> evbelix_iteration_actor1() {
    WorkerSync sync;
    int l = config.strideSize * config.strideCount;
    int sz = config.strideSize;
    int lastLocalSync;

    Counter<LLL_Result> c =  new Counter<>();

    if (config.localAffinity) {
      AffinitySupport.bind(config.localAffinityMap[0]);
    }

    while (true) {
      // Snapshot taken once per pass, so the whole pass uses one sync even after the other worker
      // publishes a new one.
      sync = workerSync;
      lastLocalSync = 0;

      for (int c0 = 0; c0 < l; c0 += sz) {
        evbelix_stride_actor1(c0, c0 + sz);
        // After k strides the checkpoint value is 2k; l = 500 and sz = 100 give checkpoints 2, 4,
        // 6, 8, 10.
        lastLocalSync += 2; // two increments per stride
        sync.awaitCheckpoint(lastLocalSync);
      }

      // The stopping flag was fixed when this sync was built, so a stop set mid-pass takes effect
      // only in the pass after the next update.
      if (sync.stopping) {
        evbelix_ni_consume_final(c, ss, rs, test, l, 0);
        break;
      }

      evbelix_consume_reinit(c, ss, rs, test, l, 0);

      // Only the winner publishes the new sync, built from control.stopping at this moment; both
      // workers still call postUpdate.
      if (sync.tryStartUpdate()) {
        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
      }
      sync.postUpdate();
    }

    return c;
  }

  /**
   * Runs actor1 over the half-open range c0 to c1 of the shared arrays.
   */
  private void evbelix_stride_actor1(int c0, int c1) {
    GetAndSetString[] ss = this.ss;
    LLL_Result[] rs = this.rs;

    for (int c = c0; c < c1; c++) {
        GetAndSetString t = ss[c];
        LLL_Result r = rs[c];
        final int trap = r.evbelix_trap;
        t.actor1(r);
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
 * Mirror of the actor1 worker: runs actor2, binds to the second affinity slot and consumes the
 * second half of the arrays (id 1).
 */
public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
  GetAndSetString[] ss;
  LLL_Result[] rs;
  GetAndSetString test;

  public EvbelixThread_actor2(GetAndSetString[] ss, LLL_Result[] rs, GetAndSetString test) {
    super("EvbelixThread_actor2");
    this.ss = ss;
    this.rs = rs;
    this.test = test;
  }

  @Override
  public Counter<LLL_Result> internalRun() {
    return evbelix_iteration_actor2();
  }

  /**
   * Same pass loop as actor1's, so both workers build identical checkpoint sequences from the same
   * stride size and count.
   */
  private Counter<LLL_Result> evbelix_iteration_actor2() {
    WorkerSync sync;
    int l = config.strideSize * config.strideCount;
    int sz = config.strideSize;
    int lastLocalSync;

    Counter<LLL_Result> c =  new Counter<>();

    if (config.localAffinity) {
      AffinitySupport.bind(config.localAffinityMap[1]);
    }

    while (true) {
      sync = workerSync;
      lastLocalSync = 0;

      for (int c0 = 0; c0 < l; c0 += sz) {
        evbelix_stride_actor2(c0, c0 + sz);
        lastLocalSync += 2; // two increments per stride
        sync.awaitCheckpoint(lastLocalSync);
      }

      if (sync.stopping) {
        evbelix_ni_consume_final(c, ss, rs, test, l, 1);
        break;
      }

      evbelix_consume_reinit(c, ss, rs, test, l, 1);

      // Either worker may win this race, so the replacement sync can come from either side.
      if (sync.tryStartUpdate()) {
        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
      }
      sync.postUpdate();
    }

    return c;
  }

  private void evbelix_stride_actor2(int c0, int c1) {
    GetAndSetString[] ss = this.ss;
    LLL_Result[] rs = this.rs;

    for (int c = c0; c < c1; c++) {
        GetAndSetString t = ss[c];
        LLL_Result r = rs[c];
        final int trap = r.evbelix_trap;
        t.actor2(r);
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
