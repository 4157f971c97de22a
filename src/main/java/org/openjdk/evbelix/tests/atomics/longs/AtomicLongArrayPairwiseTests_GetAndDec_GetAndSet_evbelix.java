/*
 * Runs two actor methods of one GetAndDec_GetAndSet instance at the same time against many fresh S
 * objects and tallies the JJ_Result outcomes into counters. sanityCheck first runs both actors
 * once on a single shared S, then hands a resource estimator to the config. internalRun allocates
 * strideSize * strideCount S/JJ_Result pairs, starts one worker per actor, sleeps for config.time
 * milliseconds and then sets control.stopping. Each worker walks the arrays stride by stride and
 * meets the other at checkpoints through the shared workerSync. After each full pass, each worker
 * consumes and resets its own half of the slots, and the worker that wins tryStartUpdate installs
 * the next WorkerSync, which carries the current stop flag.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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

public final class AtomicLongArrayPairwiseTests_GetAndDec_GetAndSet_evbelix extends Runner<JJ_Result> {

  /**
   * Replaced after every round by the worker whose tryStartUpdate succeeds; volatile so a worker
   * reading it at the top of its loop sees a reference published by the other thread.
   */
  volatile WorkerSync workerSync;

  public AtomicLongArrayPairwiseTests_GetAndDec_GetAndSet_evbelix(ForkedTestConfig config) {
    super(config);
  }

  /**
   * The API run comes first, so a throwable from either actor propagates before any resource
   * estimation starts.
   */
  @Override
  public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
    evbelix_sanityCheck_API(cnt);
    evbelix_sanityCheck_Resource(cnt);
  }

  /**
   * Runs actor1 once on the t, s and r it is given; purge drops those references after the join.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    AtomicLongArrayPairwiseTests.GetAndDec_GetAndSet t;
    AtomicLongArrayPairwiseTests.S s;
    JJ_Result r;

    public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.GetAndDec_GetAndSet t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      t.actor1(s, r);
    }

    @Override
    public void purge() {
      this.t = null;
      this.s = null;
      this.r = null;
    }
  }

  /**
   * Counterpart of the actor1 helper that runs actor2 on the same shared objects.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    AtomicLongArrayPairwiseTests.GetAndDec_GetAndSet t;
    AtomicLongArrayPairwiseTests.S s;
    JJ_Result r;

    public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.GetAndDec_GetAndSet t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
   * Both actors share one S and one JJ_Result here, so the single recorded outcome holds both
   * actors' writes once both threads have joined.
   */
  private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
    AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
    JJ_Result   r = new JJ_Result();
    AtomicLongArrayPairwiseTests.GetAndDec_GetAndSet t = new AtomicLongArrayPairwiseTests.GetAndDec_GetAndSet();

    VoidThread[] helper = new VoidThread[2];
    helper[0] = new EvbelixThread_APICheck_actor1(t, s, r);
    helper[1] = new EvbelixThread_APICheck_actor2(t, s, r);
    // Both threads start before either is joined, so the two actors can overlap on the shared S.
    for (VoidThread t1 : helper) t1.start();
    for (VoidThread t1 : helper) {
      t1.join();
      // Throwables are checked in join order, so actor1's failure is rethrown before actor2's is
      // looked at.
      if (t1.throwable() != null) throw t1.throwable();
      t1.purge();
    }

    cnt.record(r, 1);
  }

  /**
   * Returns the change in AllocProfileSupport.getAllocatedBytes across one batch of actor1 calls
   * over the first size slots.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    AtomicLongArrayPairwiseTests.S[] ss;
    JJ_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long before = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      long after = AllocProfileSupport.getAllocatedBytes();
      return after - before;
    }

    /**
     * One test instance serves the whole batch, as in internalRun, where a single instance is
     * shared by both workers.
     */
    private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
      AtomicLongArrayPairwiseTests.GetAndDec_GetAndSet t = new AtomicLongArrayPairwiseTests.GetAndDec_GetAndSet();
      for (int c = 0; c < size; c++) {
        t.actor1(ls[c], lr[c]);
      }
    }

    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
    }
  }

  /**
   * Same measurement as the actor1 helper, but for actor2 over the same slots.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    AtomicLongArrayPairwiseTests.S[] ss;
    JJ_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long before = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      long after = AllocProfileSupport.getAllocatedBytes();
      return after - before;
    }

    private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
      AtomicLongArrayPairwiseTests.GetAndDec_GetAndSet t = new AtomicLongArrayPairwiseTests.GetAndDec_GetAndSet();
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
   * runWith adds allocated bytes to res[0] and elapsed nanoseconds to res[1]; it adds rather than
   * assigns, so res gathers totals across calls.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<JJ_Result> counter;

    public TestResourceEstimator(Counter<JJ_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] res) {
      long startTs = System.nanoTime();
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      // Every slot gets its own fresh S and JJ_Result before the helpers start, so the two helpers
      // meet only on matching indices.
      AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
      JJ_Result[] lr = new JJ_Result[size];
      AtomicLongArrayPairwiseTests.GetAndDec_GetAndSet t = new AtomicLongArrayPairwiseTests.GetAndDec_GetAndSet();
      for (int c = 0; c < size; c++) {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result     r = new JJ_Result();
        lr[c] = r;
        ls[c] = s;
      }
      LongThread[] helper = new LongThread[2];
      helper[0] = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
      helper[1] = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
      for (LongThread t1 : helper) t1.start();
      for (LongThread t1 : helper) {
        // If a join is interrupted, that helper's byte count is not added and it is not purged.
        try {
          t1.join();
          res[0] += t1.result();
          t1.purge();
        } catch (InterruptedException e) {}
      }
      // Outcomes are recorded only after both joins, when each result holds what both actors
      // wrote.
      for (int c = 0; c < size; c++) {
        counter.record(lr[c], 1);
      }
      long endTs = System.nanoTime();
      long endAlloc = AllocProfileSupport.getAllocatedBytes();
      // On top of the per-helper deltas, res[0] also gets the delta measured on the calling thread
      // across the whole run, including the setup of the arrays.
      res[0] += endAlloc - startAlloc;
      res[1] += endTs - startTs;
    }
  }

  /**
   * Any outcomes produced by runWith calls made through adjustStrideCount are recorded into cnt as
   * well.
   */
  private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
    TestResourceEstimator est = new TestResourceEstimator(cnt);
    config.adjustStrideCount(est);
  }

  /**
   * Example: strideSize 10 and strideCount 5 give len 50, so 50 S/JJ_Result pairs are built before
   * any worker starts. If config.time is 0 or less, no sleep happens and stopping is set at once.
   * The threads are returned still running and are not joined here.
   */
  @Override
  public ArrayList<CounterThread<JJ_Result>> internalRun() {
    AtomicLongArrayPairwiseTests.GetAndDec_GetAndSet test = new AtomicLongArrayPairwiseTests.GetAndDec_GetAndSet();
    int len = config.strideSize * config.strideCount;
    AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
    JJ_Result[]               lr = new JJ_Result[len];
    for (int c = 0; c < len; c++) {
      ls[c] = new AtomicLongArrayPairwiseTests.S();
      lr[c] = new JJ_Result();
    }
    // The first WorkerSync is built with stopping false and two parties before the threads exist,
    // so both workers read the same instance on their first round.
    workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
    control.stopping = false;
    // A failure to bind affinity is ignored and the run goes on unbound.
    if (config.localAffinity) { try { AffinitySupport.tryBind(); } catch (Exception e) {} }
    ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
    threads.add(new EvbelixThread_actor1(ls, lr, test));
    threads.add(new EvbelixThread_actor2(ls, lr, test));
    for (CounterThread<JJ_Result> t : threads) t.start();
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {}
    }
    control.stopping = true;
    return threads;
  }

  /**
   * index selects a half of [0, len) without resetting it: with len 50, index 0 covers 0..24 and
   * index 1 covers 25..49; with odd len 51, index 1 gets 25..50, one slot more.
   */
  public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndDec_GetAndSet test, int len, int index) {
    int left  = (index * len / 2);
    int right = ((index + 1) * len / 2);
    for (int c = left; c < right; c++) {
      JJ_Result r = lr[c];
      AtomicLongArrayPairwiseTests.S s = ls[c];
      cnt.record(r, 1);
    }
  }

  /**
   * Uses the same split as the final consume, so the two workers' writes here fall on separate
   * slots. Each slot gets a fresh S, and r1 and r2 are zeroed after recording, so the next round
   * starts from new state.
   */
  public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndDec_GetAndSet test, int len, int index) {
    int left  = (index * len / 2);
    int right = ((index + 1) * len / 2);
    for (int c = left; c < right; c++) {
      JJ_Result r = lr[c];
      AtomicLongArrayPairwiseTests.S s = ls[c];

      ls[c] = new AtomicLongArrayPairwiseTests.S();
      cnt.record(r, 1);

      r.r1 = 0;
      r.r2 = 0;
    }
  }

  /**
   * Worker for actor1; it always takes half index 0 and affinity slot 0, and returns its own
   * counter.
   */
  public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
    AtomicLongArrayPairwiseTests.S[] ss;
    JJ_Result[] rs;
    AtomicLongArrayPairwiseTests.GetAndDec_GetAndSet test;
    public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndDec_GetAndSet test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<JJ_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private Counter<JJ_Result> evbelix_iteration_actor1() {
      int len = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<JJ_Result> cnt = new Counter<>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        // Read once per round so all checkpoints and the update in this round use one instance,
        // even after the field is replaced.
        WorkerSync sync = workerSync;
        int check = 0;
        for (int c = 0; c < len; c += stride) {
          // make a checkpoint
          evbelix_stride_actor1(c, c + stride);
          // check grows by 2 per stride, so strideCount 5 gives checkpoints 2, 4, 6, 8 and 10.
          check += 2;
          sync.awaitCheckpoint(check);
        }
        // Stopping is tested only after a full pass, so the last pass's results go to
        // ni_consume_final instead of being reset.
        if (sync.stopping) {
          break;
        }
        // consume and reinit
        evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
        // The new sync copies control.stopping as it is now, so once internalRun sets the flag,
        // the round run on that sync ends the loop.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
      evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
      return cnt;
    }

    /**
     * Reading r.evbelix_trap dereferences r, and requireNonNull checks s, so an empty slot throws
     * before the actor runs.
     */
    private void evbelix_stride_actor1(int left, int right) {
      AtomicLongArrayPairwiseTests.GetAndDec_GetAndSet lt = test;
      AtomicLongArrayPairwiseTests.S[] ls = ss;
      JJ_Result[] lr = rs;
      for (int c = left; c < right; c++) {
        AtomicLongArrayPairwiseTests.S s = ls[c];
        JJ_Result r = lr[c];
        int trap_r = r.evbelix_trap;
        Objects.requireNonNull(s);
        int trap_s = 256;
        lt.actor1(s, r);
      }
    }

    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
      this.test = null;
    }
  }
  /**
   * Mirror of the actor1 worker for actor2, using half index 1 and affinity slot 1.
   */
  public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
    AtomicLongArrayPairwiseTests.S[] ss;
    JJ_Result[] rs;
    AtomicLongArrayPairwiseTests.GetAndDec_GetAndSet test;
    public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndDec_GetAndSet test) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<JJ_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<JJ_Result> evbelix_iteration_actor2() {
      int len = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<JJ_Result> cnt = new Counter<>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        // Same single read per round as in actor1, so both workers wait on the same sync.
        WorkerSync sync = workerSync;
        int check = 0;
        for (int c = 0; c < len; c += stride) {
          // make a checkpoint
          evbelix_stride_actor2(c, c + stride);
          check += 2;
          sync.awaitCheckpoint(check);
        }
        if (sync.stopping) {
          break;
        }
        // consume and reinit
        evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
      evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
      return cnt;
    }

    /**
     * Same null checks as the actor1 stride, applied before each actor2 call.
     */
    private void evbelix_stride_actor2(int left, int right) {
      AtomicLongArrayPairwiseTests.GetAndDec_GetAndSet lt = test;
      AtomicLongArrayPairwiseTests.S[] ls = ss;
      JJ_Result[] lr = rs;
      for (int c = left; c < right; c++) {
        AtomicLongArrayPairwiseTests.S s = ls[c];
        JJ_Result r = lr[c];
        int trap_r = r.evbelix_trap;
        Objects.requireNonNull(s);
        int trap_s = 256;
        lt.actor2(s, r);
      }
    }

    /**
     * Clears the arrays and the test instance so they are not held past this thread's run.
     */
    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
      this.test = null;
    }
  }

}
