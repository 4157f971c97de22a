/*
 * Drives the three actors and the arbiter of L1_S1_S1__S1__S1_Test across several threads and
 * counts the LL_Result outcomes they produce. sanityCheck first runs each actor once on a single
 * object, then hands a TestResourceEstimator to the config, which times full passes over fresh
 * arrays and sums their allocation. internalRun fills shared arrays of test objects and results,
 * starts three CounterThread workers, and sleeps for the configured time before raising
 * control.stopping. Each worker walks every slot in strides, meeting the others at WorkerSync
 * checkpoints. After each round it runs the arbiter over its third of the slots, records them and
 * resets them; when the round's sync is stopping it records one last time and returns its counter.
 * The shared workerSync field is replaced by one worker between rounds, and that is how the stop
 * request reaches the workers.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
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

public final class L1_S1_S1__S1__S1_Test_evbelix extends Runner<LL_Result> {
  /**
   * Volatile so that a sync published by one worker between rounds is seen by the other workers
   * when they read it at the start of the next round. internalRun sets the first one before any
   * worker starts.
   */
  volatile WorkerSync workerSync;

  public L1_S1_S1__S1__S1_Test_evbelix(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<LL_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * API-check thread that calls actor1 once on the shared object, writing into the shared result.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_S1_S1__S1__S1_Test first;
    L1_S1_S1__S1__S1_Test test;
    LL_Result result;

    public EvbelixThread_APICheck_actor1(L1_S1_S1__S1__S1_Test first, L1_S1_S1__S1__S1_Test test, LL_Result result) {
      super("EvbelixThread_APICheck_actor1");
      this.first = first;
      this.test = test;
      this.result = result;
    }

    @Override
    public void internalRun() {
      test.actor1(result);
    }

    @Override
    public void purge() {
      first = null;
      test = null;
      result = null;
    }
  }

  /**
   * Same as the actor1 API thread, but it calls actor2, which takes no result.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_S1_S1__S1__S1_Test first;
    L1_S1_S1__S1__S1_Test test;
    LL_Result result;

    public EvbelixThread_APICheck_actor2(L1_S1_S1__S1__S1_Test first, L1_S1_S1__S1__S1_Test test, LL_Result result) {
      super("EvbelixThread_APICheck_actor2");
      this.first = first;
      this.test = test;
      this.result = result;
    }

    @Override
    public void internalRun() {
      test.actor2();
    }

    @Override
    public void purge() {
      first = null;
      test = null;
      result = null;
    }
  }

  /**
   * Same pattern again, but for actor3.
   */
  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    L1_S1_S1__S1__S1_Test first;
    L1_S1_S1__S1__S1_Test test;
    LL_Result result;

    public EvbelixThread_APICheck_actor3(L1_S1_S1__S1__S1_Test first, L1_S1_S1__S1__S1_Test test, LL_Result result) {
      super("EvbelixThread_APICheck_actor3");
      this.first = first;
      this.test = test;
      this.result = result;
    }

    @Override
    public void internalRun() {
      test.actor3();
    }

    @Override
    public void purge() {
      first = null;
      test = null;
      result = null;
    }
  }

  /**
   * Runs each actor once on a single fresh object to surface exceptions before timing. Joins run
   * in actor order and rethrow the first failure found. The arbiter runs only after all three
   * joins.
   */
  private void evbelix_sanityCheck_API(Counter<LL_Result> counter) throws Throwable {
    L1_S1_S1__S1__S1_Test test = new L1_S1_S1__S1__S1_Test();
    LL_Result result = new LL_Result();
    // All three threads share one object and one result, so their calls race on it once before any
    // timing.
    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
    VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
    t1.start();
    t2.start();
    t3.start();
    t1.join();
    // If t1 failed, the method throws here without joining t2 or t3.
    if (t1.throwable() != null) throw t1.throwable();
    t1.purge();
    t2.join();
    if (t2.throwable() != null) throw t2.throwable();
    t2.purge();
    t3.join();
    if (t3.throwable() != null) throw t3.throwable();
    t3.purge();
    test.arbiter(result);
    // The sanity run gives one outcome, recorded with count 1 into the caller's counter.
    counter.record(result, 1L);
  }

  /**
   * Resource-check thread that calls actor1 on every slot in order and returns the allocation
   * difference measured around that loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_S1_S1__S1__S1_Test[] ss;
    LL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(L1_S1_S1__S1__S1_Test[] ss, LL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      // Only the actor loop is measured, so the bytes used to set up the arrays are not counted
      // here.
      long allocatedStart = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      // For readings of 1000 and 1480 bytes this returns 480, which runWith adds to details[0].
      return AllocProfileSupport.getAllocatedBytes() - allocatedStart;
    }

    private void evbelix_check_actor1(L1_S1_S1__S1__S1_Test[] ss, LL_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        L1_S1_S1__S1__S1_Test t = ss[c];
        LL_Result r = rs[c];
        t.actor1(r);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Same as the actor1 resource thread, but it calls actor2, which writes no result.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_S1_S1__S1__S1_Test[] ss;
    LL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(L1_S1_S1__S1__S1_Test[] ss, LL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long allocatedStart = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - allocatedStart;
    }

    private void evbelix_check_actor2(L1_S1_S1__S1__S1_Test[] ss, LL_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        L1_S1_S1__S1__S1_Test t = ss[c];
        t.actor2();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Same pattern for actor3.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_S1_S1__S1__S1_Test[] ss;
    LL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(L1_S1_S1__S1__S1_Test[] ss, LL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long allocatedStart = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - allocatedStart;
    }

    private void evbelix_check_actor3(L1_S1_S1__S1__S1_Test[] ss, LL_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        L1_S1_S1__S1__S1_Test t = ss[c];
        t.actor3();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Handed to the config by evbelix_sanityCheck_Resource. Each runWith call does one pass of all
   * three actors over size fresh objects, with no strides or checkpoints, and records every
   * outcome in counter.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<LL_Result> counter;

    public TestResourceEstimator(Counter<LL_Result> counter) {
      this.counter = counter;
    }

    /**
     * details[0] collects the bytes reported by each worker plus the bytes measured across the
     * whole call. details[1] collects the elapsed nanoseconds. Both are added to, not overwritten.
     */
    @Override
    public void runWith(int size, long[] details) {
      long timeStampStart = System.nanoTime();
      long allocatedStart = AllocProfileSupport.getAllocatedBytes();
      L1_S1_S1__S1__S1_Test[] ss = new L1_S1_S1__S1__S1_Test[size];
      LL_Result[] rs = new LL_Result[size];
      // Objects are made anew on every call, so no call sees state left by an earlier one. A size
      // of 0 gives empty arrays and worker loops that do nothing.
      for (int c = 0; c < size; c++) {
        L1_S1_S1__S1__S1_Test t = new L1_S1_S1__S1__S1_Test();
        LL_Result r = new LL_Result();
        rs[c] = r;
        ss[c] = t;
      }
      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
      // All three threads walk every slot from 0 upward, so the same object can be touched by
      // several actors at once.
      t1.start();
      t2.start();
      t3.start();
      try {
        t1.join();
        // An interrupted join skips both the add to details[0] and purge for that thread; the next
        // join still runs.
        details[0] += t1.result();
        t1.purge();
      } catch (InterruptedException e) {
        // tolerable
      }
      try {
        t2.join();
        details[0] += t2.result();
        t2.purge();
      } catch (InterruptedException e) {
        // tolerable
      }
      try {
        t3.join();
        details[0] += t3.result();
        t3.purge();
      } catch (InterruptedException e) {
        // tolerable
      }
      // The arbiter must wait until every worker has joined so it reads final field values.
      for (int c = 0; c < size; c++) {
        ss[c].arbiter(rs[c]);
      }
      // Recording comes after all the arbiter calls, so every result is complete before it is
      // counted.
      for (int c = 0; c < size; c++) {
        counter.record(rs[c], 1L);
      }
      long timeStampEnd = System.nanoTime();
      long allocatedEnd = AllocProfileSupport.getAllocatedBytes();
      // This whole-call difference covers the setup and the worker loops, on top of the per-worker
      // values already added. For example, workers reporting 100, 200 and 300 with a whole-call
      // difference of 5000 raise details[0] by 5600.
      details[0] += (allocatedEnd - allocatedStart);
      // details[1] gains the wall time of the whole call, with setup and recording included.
      details[1] += (timeStampEnd - timeStampStart);
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<LL_Result> counter) throws Throwable {
    // The estimator records into the same counter that was handed to sanityCheck, so every runWith
    // call the config makes adds outcomes there.
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  @Override
  public ArrayList<CounterThread<LL_Result>> internalRun() {
    // Every worker walks all of these slots, and each slot is reused in every round. (strideSize *
    // strideCount) must stay below Integer.MAX_VALUE / 3 so that the slice bounds in the consume
    // methods do not overflow.
    int size = config.strideSize * config.strideCount;
    // Every slot gets its own test object and result before any worker starts. Afterwards the
    // workers only read array entries and never replace them.
    L1_S1_S1__S1__S1_Test[] ss = new L1_S1_S1__S1__S1_Test[size];
    LL_Result[] rs = new LL_Result[size];
    for (int c = 0; c < size; c++) {
      L1_S1_S1__S1__S1_Test s = new L1_S1_S1__S1__S1_Test();
      LL_Result r = new LL_Result();
      ss[c] = s;
      rs[c] = r;
    }
    // The worker count here must match the three actors and the step of 3 used for each
    // checkpoint.
    this.workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
    // Reset before the workers start. The first sync was built with false, and later syncs copy
    // this flag, so it must stay false until the sleep ends.
    control.stopping = false;
    if (config.localAffinity) {
      try {
        // Called on the thread running internalRun; each worker later binds itself to its own
        // localAffinityMap entry.
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // binding failures are ignored
      }
    }
    ArrayList<CounterThread<LL_Result>> threads = new ArrayList<CounterThread<LL_Result>>(3);
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    // Threads start only after workerSync and control.stopping are set, so each worker's first
    // read of workerSync sees this run's sync.
    for (CounterThread<LL_Result> t : threads) {
      t.start();
    }
    // When time is zero or less, stopping is set at once, so the workers finish after the round
    // they are in.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // safe to ignore
      }
    }
    // Workers only see this flag through the next WorkerSync they build. The round already running
    // is always completed and counted in full.
    control.stopping = true;

    // Returned right after the flag is set, so workers may still be in their last round; each one
    // returns its own counter from internalRun.
    return threads;
  }

  /**
   * Used for the final round only: it runs the arbiter and records each slot in this actor's
   * slice, and leaves the fields as they are because no round follows.
   */
  @SuppressWarnings("UnusedParameters")
  public static void evbelix_ni_consume_final(Counter<LL_Result> cnt, L1_S1_S1__S1__S1_Test[] ss, LL_Result[] rs, L1_S1_S1__S1__S1_Test seed, int stopped_size, int actorId) {
    // The slot range is split among the three actors. For example, 10 slots give [0,3), [3,6) and
    // [6,10), so every slot is handled exactly once.
    int slice_start = actorId * stopped_size / 3;
    int slice_end   = (actorId + 1) * stopped_size / 3;
    for (int c = slice_start; c < slice_end; c++) {
      LL_Result r = rs[c];
      ss[c].arbiter(r);
      cnt.record(r, 1L);
    }
  }

  /**
   * Every slot is recorded, then reset to null so the next round starts from the state a fresh
   * object has.
   */
  @SuppressWarnings("UnusedParameters")
  public static void evbelix_consume_reinit(Counter<LL_Result> cnt, L1_S1_S1__S1__S1_Test[] ss, LL_Result[] rs, L1_S1_S1__S1__S1_Test seed, int stopped_size, int actorId) {
    int slice_start = actorId * stopped_size / 3;
    int slice_end   = (actorId + 1) * stopped_size / 3;
    // The slices of the three actors are disjoint, so no two workers reset the same slot.
    for (int c = slice_start; c < slice_end; c++) {
      LL_Result r = rs[c];
      L1_S1_S1__S1__S1_Test state = ss[c];
      state.arbiter(r);
      // The arbiter has already copied x1 into r, so clearing it here loses nothing for this
      // round.
      state.x1 = null;
      // This must run before r1 and r2 are cleared, or the counter would record the emptied result.
      cnt.record(r, 1L);
      r.r1 = null;
      r.r2 = null;
    }
  }

  /**
   * Timed worker for actor1. As a non-static inner class, it reads the runner's config, control
   * and workerSync directly.
   */
  public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
    L1_S1_S1__S1__S1_Test[] ss;
    LL_Result[] rs;
    /**
     * Holds the seed (null in this file) and passes it on to the consume methods.
     */
    L1_S1_S1__S1__S1_Test test;

    public EvbelixThread_actor1(L1_S1_S1__S1__S1_Test[] ss, LL_Result[] rs, L1_S1_S1__S1__S1_Test seed) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = seed;
    }

    @Override
    public Counter<LL_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private Counter<LL_Result> evbelix_iteration_actor1() {
      // threadId picks this actor's consume slice and its affinity map entry, so it must be
      // distinct for each actor.
      int threadId = 0, size = config.strideCount * config.strideSize, stride = config.strideSize;
      // Each worker keeps its own counter, so recording needs no coordination between workers. The
      // counter is returned only when a stopping round ends.
      Counter<LL_Result> cnt = new Counter<LL_Result>();
      if (config.localAffinity) {
        // Entry 0 pairs with threadId 0; actor2 and actor3 use entries 1 and 2.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      for (;;) {
        // Read once per round so every stride and the stop check in this round use the same sync
        // object.
        WorkerSync sync = workerSync;
        // With strideSize 2 and strideCount 3, size is 6, the strides are [0,2), [2,4) and [4,6),
        // and the checkpoints awaited are 3, 6 and 9.
        int checkpoint = 0;
        // size is a whole multiple of stride, so the strides cover every slot exactly. A stride of
        // zero would never end.
        for (int check = 0; check < size; check += stride) {
          evbelix_stride_actor1(check, check + stride);
          // Each of the three workers adds one per stride, so after stride k the awaited count is
          // 3*k.
          checkpoint += 3;
          sync.awaitCheckpoint(checkpoint);
        }
        // Checked only after the last stride, so a stop ends the loop at a round boundary.
        if (sync.stopping) {
          // No reset and no new sync here: the slice is recorded one last time and this worker
          // exits.
          evbelix_ni_consume_final(cnt, ss, rs, test, size, threadId);
          return cnt;
        } else {
          // This actor's slice is reset before postUpdate, so all slots are clean before any
          // worker begins the next round.
          evbelix_consume_reinit(cnt, ss, rs, test, size, threadId);
          // Only the thread that wins tryStartUpdate publishes the next sync. It copies
          // control.stopping, which is how a stop request reaches the workers.
          if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
          }
          // Every worker calls this on the round's sync, whether or not it published the next one.
          sync.postUpdate();
        }
      }
    }

    /**
     * Runs actor1 over slots s to e-1, and each call writes into the result of its own slot.
     */
    private void evbelix_stride_actor1(int s, int e) {
      for (int c = s; c < e; c++) {
        L1_S1_S1__S1__S1_Test t = ss[c];
        LL_Result r = rs[c];
        int trap = rs[c].evbelix_trap;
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
   * Timed worker for actor2. It runs the same round loop as EvbelixThread_actor1 with threadId 1
   * and affinity entry 1; its strides call actor2, which writes no result.
   */
  public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
    L1_S1_S1__S1__S1_Test[] ss;
    LL_Result[] rs;
    L1_S1_S1__S1__S1_Test test;

    public EvbelixThread_actor2(L1_S1_S1__S1__S1_Test[] ss, LL_Result[] rs, L1_S1_S1__S1__S1_Test seed) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.test = seed;
    }

    @Override
    public Counter<LL_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<LL_Result> evbelix_iteration_actor2() {
      int threadId = 1, size = config.strideCount * config.strideSize, stride = config.strideSize;
      Counter<LL_Result> cnt = new Counter<LL_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      for (;;) {
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int check = 0; check < size; check += stride) {
          evbelix_stride_actor2(check, check + stride);
          checkpoint += 3;
          sync.awaitCheckpoint(checkpoint);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(cnt, ss, rs, test, size, threadId);
          return cnt;
        } else {
          evbelix_consume_reinit(cnt, ss, rs, test, size, threadId);
          if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      }
    }

    private void evbelix_stride_actor2(int s, int e) {
      for (int c = s; c < e; c++) {
        L1_S1_S1__S1__S1_Test t = ss[c];
        t.actor2();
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
   * Timed worker for actor3. It runs the same round loop with threadId 2 and affinity entry 2; its
   * strides call actor3, which takes no result.
   */
  public class EvbelixThread_actor3 extends CounterThread<LL_Result> {
    L1_S1_S1__S1__S1_Test[] ss;
    LL_Result[] rs;
    L1_S1_S1__S1__S1_Test test;

    public EvbelixThread_actor3(L1_S1_S1__S1__S1_Test[] ss, LL_Result[] rs, L1_S1_S1__S1__S1_Test seed) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.test = seed;
    }

    @Override
    public Counter<LL_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    private Counter<LL_Result> evbelix_iteration_actor3() {
      int threadId = 2, size = config.strideCount * config.strideSize, stride = config.strideSize;
      Counter<LL_Result> cnt = new Counter<LL_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }
      for (;;) {
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int check = 0; check < size; check += stride) {
          evbelix_stride_actor3(check, check + stride);
          checkpoint += 3;
          sync.awaitCheckpoint(checkpoint);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(cnt, ss, rs, test, size, threadId);
          return cnt;
        } else {
          evbelix_consume_reinit(cnt, ss, rs, test, size, threadId);
          if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      }
    }

    private void evbelix_stride_actor3(int s, int e) {
      for (int c = s; c < e; c++) {
        L1_S1_S1__S1__S1_Test t = ss[c];
        t.actor3();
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
