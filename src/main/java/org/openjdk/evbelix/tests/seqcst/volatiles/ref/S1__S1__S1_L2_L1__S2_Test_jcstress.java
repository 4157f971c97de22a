/*
 * Runs a four-actor concurrency test on S1__S1__S1_L2_L1__S2_Test instances and tallies
 * LLLL_Result outcomes in Counter objects. sanityCheck first runs the four actors once on a single
 * instance and rethrows any actor failure. It then has the config size the stride count through an
 * estimator that times trial runs and measures their allocation. internalRun fills two parallel
 * arrays of strideSize * strideCount test and result objects, starts one CounterThread per actor,
 * and sets control.stopping after config.time milliseconds. Workers step through the arrays in
 * stride-sized chunks and meet at WorkerSync checkpoints; after each full pass, each worker
 * arbitrates and records its own quarter of the indices.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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

public final class S1__S1__S1_L2_L1__S2_Test_jcstress extends Runner<LLLL_Result> {

  /**
   * Shared by all four workers for the current round. It is volatile so that a replacement
   * installed by one worker between rounds is seen by the others when they re-read it at the top
   * of their loop.
   */
  volatile WorkerSync workerSync;

  public S1__S1__S1_L2_L1__S2_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
    // The API check runs before the resource sizing, so an actor that throws fails the test before
    // any trial runs are made.
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Single-shot thread for the API check. Only s is used when it runs, and purge drops all three
   * references after the thread is joined.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {

    S1__S1__S1_L2_L1__S2_Test t;
    S1__S1__S1_L2_L1__S2_Test s;
    LLLL_Result r;

    public EvbelixThread_APICheck_actor1(S1__S1__S1_L2_L1__S2_Test t, S1__S1__S1_L2_L1__S2_Test s, LLLL_Result r) {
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

  private static class EvbelixThread_APICheck_actor2 extends VoidThread {

    S1__S1__S1_L2_L1__S2_Test t;
    S1__S1__S1_L2_L1__S2_Test s;
    LLLL_Result r;

    public EvbelixThread_APICheck_actor2(S1__S1__S1_L2_L1__S2_Test t, S1__S1__S1_L2_L1__S2_Test s, LLLL_Result r) {
      super("EvbelixThread_APICheck_actor2");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      s.actor2();
    }

    @Override
    public void purge() {
      t = null;
      s = null;
      r = null;
    }

  }

  private static class EvbelixThread_APICheck_actor3 extends VoidThread {

    S1__S1__S1_L2_L1__S2_Test t;
    S1__S1__S1_L2_L1__S2_Test s;
    LLLL_Result r;

    public EvbelixThread_APICheck_actor3(S1__S1__S1_L2_L1__S2_Test t, S1__S1__S1_L2_L1__S2_Test s, LLLL_Result r) {
      super("EvbelixThread_APICheck_actor3");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      // actor3 is the only actor that is handed the result object, in this check and in the stress
      // loop.
      s.actor3(r);
    }

    @Override
    public void purge() {
      t = null;
      s = null;
      r = null;
    }

  }

  private static class EvbelixThread_APICheck_actor4 extends VoidThread {

    S1__S1__S1_L2_L1__S2_Test t;
    S1__S1__S1_L2_L1__S2_Test s;
    LLLL_Result r;

    public EvbelixThread_APICheck_actor4(S1__S1__S1_L2_L1__S2_Test t, S1__S1__S1_L2_L1__S2_Test s, LLLL_Result r) {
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
   * Runs all four actors concurrently on one fresh instance and one result, then joins them in
   * actor order. The first throwable found is rethrown at once, which skips the arbiter and leaves
   * the later threads unjoined.
   */
  private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
    S1__S1__S1_L2_L1__S2_Test t = new S1__S1__S1_L2_L1__S2_Test();
    LLLL_Result r = new LLLL_Result();
    VoidThread evbelixThread_actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
    VoidThread evbelixThread_actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
    VoidThread evbelixThread_actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
    VoidThread evbelixThread_actor4 = new EvbelixThread_APICheck_actor4(null, t, r);
    evbelixThread_actor1.start();
    evbelixThread_actor2.start();
    evbelixThread_actor3.start();
    evbelixThread_actor4.start();
    evbelixThread_actor1.join();
    if (evbelixThread_actor1.throwable() != null) {
      throw evbelixThread_actor1.throwable();
    }
    evbelixThread_actor1.purge();
    evbelixThread_actor2.join();
    if (evbelixThread_actor2.throwable() != null) {
      throw evbelixThread_actor2.throwable();
    }
    evbelixThread_actor2.purge();
    evbelixThread_actor3.join();
    if (evbelixThread_actor3.throwable() != null) {
      throw evbelixThread_actor3.throwable();
    }
    evbelixThread_actor3.purge();
    evbelixThread_actor4.join();
    if (evbelixThread_actor4.throwable() != null) {
      throw evbelixThread_actor4.throwable();
    }
    evbelixThread_actor4.purge();
    // The arbiter runs only after all four joins have returned without error. The single outcome
    // is recorded with a count of 1.
    t.arbiter(r);
    counter.record(r, 1);
  }

  /**
   * Trial-run thread for the resource estimate. It runs actor1 over the first size instances and
   * returns the change in AllocProfileSupport.getAllocatedBytes measured around the loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

    S1__S1__S1_L2_L1__S2_Test[] ss;
    LLLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2_L1__S2_Test[] ss, LLLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long allocated = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      // Only the actor loop lies between the two readings, so thread setup is not part of the
      // returned delta.
      return AllocProfileSupport.getAllocatedBytes() - allocated;
    }

    private void evbelix_check_actor1(S1__S1__S1_L2_L1__S2_Test[] ss, LLLL_Result[] rs, int count) {
      for (int c = 0; c < count; c++) {
        ss[c].actor1();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }

  }

  /**
   * Same pattern as the actor1 trial thread, calling actor2 on each instance.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

    S1__S1__S1_L2_L1__S2_Test[] ss;
    LLLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2_L1__S2_Test[] ss, LLLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long allocated = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - allocated;
    }

    private void evbelix_check_actor2(S1__S1__S1_L2_L1__S2_Test[] ss, LLLL_Result[] rs, int count) {
      for (int c = 0; c < count; c++) {
        ss[c].actor2();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }

  }

  /**
   * Same pattern as the actor1 trial thread, except each instance's actor3 gets the result at the
   * same index.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

    S1__S1__S1_L2_L1__S2_Test[] ss;
    LLLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2_L1__S2_Test[] ss, LLLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long allocated = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - allocated;
    }

    private void evbelix_check_actor3(S1__S1__S1_L2_L1__S2_Test[] ss, LLLL_Result[] rs, int count) {
      for (int c = 0; c < count; c++) {
        // ss and rs are parallel: index c pairs one test instance with its result.
        ss[c].actor3(rs[c]);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }

  }

  /**
   * Same pattern as the actor1 trial thread, calling actor4 on each instance.
   */
  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

    S1__S1__S1_L2_L1__S2_Test[] ss;
    LLLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2_L1__S2_Test[] ss, LLLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long allocated = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - allocated;
    }

    private void evbelix_check_actor4(S1__S1__S1_L2_L1__S2_Test[] ss, LLLL_Result[] rs, int count) {
      for (int c = 0; c < count; c++) {
        ss[c].actor4();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }

  }

  /**
   * Passed to config.adjustStrideCount. Each runWith call performs one complete trial with size
   * instances, adding its allocation and elapsed time into results and its outcomes into counter.
   */
  private static class TestResourceEstimator implements ResourceEstimator {

    final Counter<LLLL_Result> counter;

    public TestResourceEstimator(Counter<LLLL_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] results) {
      // Both readings start before the arrays are built, so setup, the actor runs, arbitration and
      // recording are all inside the measured span.
      long time = System.nanoTime();
      long score = AllocProfileSupport.getAllocatedBytes();

      S1__S1__S1_L2_L1__S2_Test ss[] = new S1__S1__S1_L2_L1__S2_Test[size];
      LLLL_Result rs[] = new LLLL_Result[size];
      for (int c = 0; c < size; c++) {
        ss[c] = new S1__S1__S1_L2_L1__S2_Test();
        rs[c] = new LLLL_Result();
      }

      LongThread evbelixThread_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread evbelixThread_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      LongThread evbelixThread_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
      LongThread evbelixThread_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
      evbelixThread_actor1.start();
      evbelixThread_actor2.start();
      evbelixThread_actor3.start();
      evbelixThread_actor4.start();
      // Each join has its own catch. An interrupted join skips adding that thread's result and
      // skips its purge, but the remaining threads are still joined.
      try {
        evbelixThread_actor1.join();
        results[0] += evbelixThread_actor1.result();
        evbelixThread_actor1.purge();
      } catch (InterruptedException e) {}
      try {
        evbelixThread_actor2.join();
        results[0] += evbelixThread_actor2.result();
        evbelixThread_actor2.purge();
      } catch (InterruptedException e) {}
      try {
        evbelixThread_actor3.join();
        results[0] += evbelixThread_actor3.result();
        evbelixThread_actor3.purge();
      } catch (InterruptedException e) {}
      try {
        evbelixThread_actor4.join();
        results[0] += evbelixThread_actor4.result();
        evbelixThread_actor4.purge();
      } catch (InterruptedException e) {}

      // Arbitration starts only after all joins, then every outcome is recorded; with size 100 the
      // counter gains 100 entries per call.
      for (int c = 0; c < size; c++) {
        ss[c].arbiter(rs[c]);
      }

      for (int c = 0; c < size; c++) {
        counter.record(rs[c], 1);
      }

      // results[0] ends up with the four per-thread deltas plus this method's own delta, and
      // results[1] with elapsed nanoseconds. Both are added to rather than assigned, so the
      // caller's array accumulates totals across calls.
      score = AllocProfileSupport.getAllocatedBytes() - score;
      time = System.nanoTime() - time;
      results[0] += score;
      results[1] += time;
    }

  }

  private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
    // Besides choosing the stride count, the trial runs record their outcomes into the same
    // counter the sanity check uses.
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  @Override
  public ArrayList<CounterThread<LLLL_Result>> internalRun() {
    // Total instance count. For example, strideSize 50 and strideCount 20 give 1000 test/result
    // pairs, which all workers share and reuse every round.
    int numStrides = config.strideSize * config.strideCount;
    S1__S1__S1_L2_L1__S2_Test ss[] = new S1__S1__S1_L2_L1__S2_Test[numStrides];
    LLLL_Result rs[] = new LLLL_Result[numStrides];
    for (int c = 0; c < numStrides; c++) {
      ss[c] = new S1__S1__S1_L2_L1__S2_Test();
      rs[c] = new LLLL_Result();
    }
    // Built before any worker starts, with stopping false and a party count of 4 that matches the
    // four threads added below.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    // Reset before the workers start so a flag left set by an earlier run cannot end this one.
    control.stopping = false;
    if (config.localAffinity) {
      try {
        // A binding failure is swallowed and the run continues unbound.
        AffinitySupport.tryBind();
      } catch (Exception ex) {}
    }
    ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
    // Every worker gets the same two arrays; the third argument is null for all of them.
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    threads.add(new EvbelixThread_actor4(ss, rs, null));
    for (CounterThread<LLLL_Result> t : threads) {
      t.start();
    }
    // Workers never read control.stopping directly. Its value is copied into the next WorkerSync
    // built between rounds, and workers exit after finishing the round that runs on that instance.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {}
    }
    control.stopping = true;
    return threads;
  }

  /**
   * Final-round consumer. It arbitrates and records this actor's quarter [actor*stride/4,
   * (actor+1)*stride/4) without clearing anything, since no round follows. Callers pass the full
   * array length as stride. With stride 10 the quarters are 0-2, 2-5, 5-7 and 7-10: each stop
   * equals the next start and actor 3 ends at stride, so each index is handled by exactly one
   * actor.
   */
  public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, S1__S1__S1_L2_L1__S2_Test[] ss, LLLL_Result[] rs, S1__S1__S1_L2_L1__S2_Test t, int stride, int actor) {
    // Multiplying before dividing keeps the quarters contiguous even when stride is not a multiple
    // of 4.
    int chunkStart = actor * stride / 4;
    int chunkStop = (actor + 1) * stride / 4;
    for (int c = chunkStart; c < chunkStop; c++) {
      LLLL_Result r = rs[c];
      ss[c].arbiter(r);
      counter.record(r, 1);
    }
  }

  /**
   * Uses the same quarter split as the final consumer. After recording, it resets the instance's
   * x1 and x2 and the result's r1 to r4 to null, so the next round reuses both arrays from a reset
   * state.
   */
  public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, S1__S1__S1_L2_L1__S2_Test[] ss, LLLL_Result[] rs, S1__S1__S1_L2_L1__S2_Test t, int stride, int actor) {
    int chunkStart = actor * stride / 4;
    int chunkStop = (actor + 1) * stride / 4;
    for (int c = chunkStart; c < chunkStop; c++) {
      LLLL_Result r = rs[c];
      S1__S1__S1_L2_L1__S2_Test s = ss[c];
      s.arbiter(r);
      // The instance fields are cleared only after arbiter has read them, and the result fields
      // only after record.
      s.x1 = null;
      s.x2 = null;
      counter.record(r, 1);
      r.r1 = null;
      r.r2 = null;
      r.r3 = null;
      r.r4 = null;
    }
  }

  /**
   * Inner (non-static) worker for actor1, because it reads config, control and workerSync through
   * the enclosing runner.
   */
  public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {

    S1__S1__S1_L2_L1__S2_Test[] ss;
    LLLL_Result[] rs;
    S1__S1__S1_L2_L1__S2_Test t;

    public EvbelixThread_actor1(S1__S1__S1_L2_L1__S2_Test[] ss, LLLL_Result[] rs, S1__S1__S1_L2_L1__S2_Test t) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.t = t;
    }

    @Override
    public Counter<LLLL_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private Counter<LLLL_Result> evbelix_iteration_actor1() {
      S1__S1__S1_L2_L1__S2_Test_jcstress _evbelix = S1__S1__S1_L2_L1__S2_Test_jcstress.this;
      int numStrides = _evbelix.config.strideSize * _evbelix.config.strideCount;
      int stride = _evbelix.config.strideSize;
      int checkpoint, nextCheckpoint;
      Counter<LLLL_Result> counter = new Counter<>();
      if (_evbelix.config.localAffinity) {
        // Pinned to the first affinity map entry; the other workers use entries 1 to 3.
        AffinitySupport.bind(_evbelix.config.localAffinityMap[0]);
      }
      for (;;) {
        // Read once per round, so every chunk of the round waits on the same WorkerSync even if
        // another worker replaces the field.
        WorkerSync sync = _evbelix.workerSync;
        // Starts at 0 each round because each round waits on a different WorkerSync instance.
        checkpoint = 0;
        for (int chunkStart = 0; chunkStart < numStrides; chunkStart += stride) {
          int chunkStop = chunkStart + stride;
          evbelix_stride_actor1(chunkStart, chunkStop);
          // The target grows by 4, the worker count, per chunk. With strideCount 3 the awaited
          // values are 4, 8 and 12.
          nextCheckpoint = checkpoint + 4;
          sync.awaitCheckpoint(nextCheckpoint);
          checkpoint = nextCheckpoint;
        }
        // stopping was fixed when this WorkerSync was built, so all four workers take the same
        // branch for a given round.
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, numStrides, 0);
          break;
        } else {
          // Each worker reinitialises only its own quarter, so together the four calls cover every
          // index once before the next round.
          evbelix_consume_reinit(counter, ss, rs, null, numStrides, 0);
          // Only the worker whose tryStartUpdate succeeds builds the next WorkerSync, carrying the
          // current control.stopping. Every worker, successful or not, then calls postUpdate
          // before looping back to read the field.
          if (sync.tryStartUpdate()) {
            _evbelix.workerSync = new WorkerSync(_evbelix.control.stopping, 4, _evbelix.config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      }
      return counter;
    }

    /**
     * Runs actor1 on the half-open chunk [chunkStart, chunkStop); copying the fields to locals
     * keeps the loop on fixed array references.
     */
    private void evbelix_stride_actor1(int chunkStart, int chunkStop) {
      S1__S1__S1_L2_L1__S2_Test[] ss = this.ss;
      LLLL_Result[] rs = this.rs;
      for (int c = chunkStart; c < chunkStop; c++) {
        ss[c].actor1();
      }
    }

    /**
     * Dropping the array references lets the test data be collected once the runner has finished
     * with this thread.
     */
    @Override
    public void purge() {
      ss = null;
      rs = null;
      t = null;
    }

  }

  /**
   * Inner worker for actor2, the same as actor1 apart from the actor it runs, affinity entry 1 and
   * quarter 1.
   */
  public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {

    S1__S1__S1_L2_L1__S2_Test[] ss;
    LLLL_Result[] rs;
    S1__S1__S1_L2_L1__S2_Test t;

    public EvbelixThread_actor2(S1__S1__S1_L2_L1__S2_Test[] ss, LLLL_Result[] rs, S1__S1__S1_L2_L1__S2_Test t) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.t = t;
    }

    @Override
    public Counter<LLLL_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<LLLL_Result> evbelix_iteration_actor2() {
      S1__S1__S1_L2_L1__S2_Test_jcstress _evbelix = S1__S1__S1_L2_L1__S2_Test_jcstress.this;
      int numStrides = _evbelix.config.strideSize * _evbelix.config.strideCount;
      int stride = _evbelix.config.strideSize;
      int checkpoint, nextCheckpoint;
      Counter<LLLL_Result> counter = new Counter<>();
      if (_evbelix.config.localAffinity) {
        AffinitySupport.bind(_evbelix.config.localAffinityMap[1]);
      }
      for (;;) {
        WorkerSync sync = _evbelix.workerSync;
        checkpoint = 0;
        for (int chunkStart = 0; chunkStart < numStrides; chunkStart += stride) {
          int chunkStop = chunkStart + stride;
          evbelix_stride_actor2(chunkStart, chunkStop);
          nextCheckpoint = checkpoint + 4;
          sync.awaitCheckpoint(nextCheckpoint);
          checkpoint = nextCheckpoint;
        }
        if (sync.stopping) {
          // Actor index 1 selects the second quarter of the indices.
          evbelix_ni_consume_final(counter, ss, rs, null, numStrides, 1);
          break;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, numStrides, 1);
          if (sync.tryStartUpdate()) {
            _evbelix.workerSync = new WorkerSync(_evbelix.control.stopping, 4, _evbelix.config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      }
      return counter;
    }

    /**
     * Runs actor2 on the half-open chunk [chunkStart, chunkStop).
     */
    private void evbelix_stride_actor2(int chunkStart, int chunkStop) {
      S1__S1__S1_L2_L1__S2_Test[] ss = this.ss;
      LLLL_Result[] rs = this.rs;
      for (int c = chunkStart; c < chunkStop; c++) {
        ss[c].actor2();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      t = null;
    }

  }

  /**
   * Inner worker for actor3, using affinity entry 2 and quarter 2; unlike the other workers, it
   * also reads the result at each index.
   */
  public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {

    S1__S1__S1_L2_L1__S2_Test[] ss;
    LLLL_Result[] rs;
    S1__S1__S1_L2_L1__S2_Test t;

    public EvbelixThread_actor3(S1__S1__S1_L2_L1__S2_Test[] ss, LLLL_Result[] rs, S1__S1__S1_L2_L1__S2_Test t) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.t = t;
    }

    @Override
    public Counter<LLLL_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    private Counter<LLLL_Result> evbelix_iteration_actor3() {
      S1__S1__S1_L2_L1__S2_Test_jcstress _evbelix = S1__S1__S1_L2_L1__S2_Test_jcstress.this;
      int numStrides = _evbelix.config.strideSize * _evbelix.config.strideCount;
      int stride = _evbelix.config.strideSize;
      int checkpoint, nextCheckpoint;
      Counter<LLLL_Result> counter = new Counter<>();
      if (_evbelix.config.localAffinity) {
        AffinitySupport.bind(_evbelix.config.localAffinityMap[2]);
      }
      for (;;) {
        WorkerSync sync = _evbelix.workerSync;
        checkpoint = 0;
        for (int chunkStart = 0; chunkStart < numStrides; chunkStart += stride) {
          int chunkStop = chunkStart + stride;
          evbelix_stride_actor3(chunkStart, chunkStop);
          nextCheckpoint = checkpoint + 4;
          sync.awaitCheckpoint(nextCheckpoint);
          checkpoint = nextCheckpoint;
        }
        if (sync.stopping) {
          // Actor index 2 selects the third quarter of the indices.
          evbelix_ni_consume_final(counter, ss, rs, null, numStrides, 2);
          break;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, numStrides, 2);
          if (sync.tryStartUpdate()) {
            _evbelix.workerSync = new WorkerSync(_evbelix.control.stopping, 4, _evbelix.config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      }
      return counter;
    }

    /**
     * Runs actor3 on each instance in the chunk together with the result at the same index.
     */
    private void evbelix_stride_actor3(int chunkStart, int chunkStop) {
      S1__S1__S1_L2_L1__S2_Test[] ss = this.ss;
      LLLL_Result[] rs = this.rs;
      for (int c = chunkStart; c < chunkStop; c++) {
        S1__S1__S1_L2_L1__S2_Test s = ss[c];
        LLLL_Result r = rs[c];
        int dummy = r.evbelix_trap;
        // Only this worker passes a result object into its actor; the others leave rs to the
        // consume step.
        s.actor3(r);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      t = null;
    }

  }

  /**
   * Inner worker for actor4, using affinity entry 3 and the last quarter, which ends exactly at
   * numStrides.
   */
  public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {

    S1__S1__S1_L2_L1__S2_Test[] ss;
    LLLL_Result[] rs;
    S1__S1__S1_L2_L1__S2_Test t;

    public EvbelixThread_actor4(S1__S1__S1_L2_L1__S2_Test[] ss, LLLL_Result[] rs, S1__S1__S1_L2_L1__S2_Test t) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.t = t;
    }

    @Override
    public Counter<LLLL_Result> internalRun() {
      return evbelix_iteration_actor4();
    }

    private Counter<LLLL_Result> evbelix_iteration_actor4() {
      S1__S1__S1_L2_L1__S2_Test_jcstress _evbelix = S1__S1__S1_L2_L1__S2_Test_jcstress.this;
      int numStrides = _evbelix.config.strideSize * _evbelix.config.strideCount;
      int stride = _evbelix.config.strideSize;
      int checkpoint, nextCheckpoint;
      Counter<LLLL_Result> counter = new Counter<>();
      if (_evbelix.config.localAffinity) {
        AffinitySupport.bind(_evbelix.config.localAffinityMap[3]);
      }
      for (;;) {
        WorkerSync sync = _evbelix.workerSync;
        checkpoint = 0;
        for (int chunkStart = 0; chunkStart < numStrides; chunkStart += stride) {
          int chunkStop = chunkStart + stride;
          evbelix_stride_actor4(chunkStart, chunkStop);
          nextCheckpoint = checkpoint + 4;
          sync.awaitCheckpoint(nextCheckpoint);
          checkpoint = nextCheckpoint;
        }
        if (sync.stopping) {
          // Actor index 3 covers indices from 3*numStrides/4 up to numStrides.
          evbelix_ni_consume_final(counter, ss, rs, null, numStrides, 3);
          break;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, numStrides, 3);
          if (sync.tryStartUpdate()) {
            _evbelix.workerSync = new WorkerSync(_evbelix.control.stopping, 4, _evbelix.config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      }
      return counter;
    }

    /**
     * Runs actor4 on the half-open chunk [chunkStart, chunkStop).
     */
    private void evbelix_stride_actor4(int chunkStart, int chunkStop) {
      S1__S1__S1_L2_L1__S2_Test[] ss = this.ss;
      LLLL_Result[] rs = this.rs;
      for (int c = chunkStart; c < chunkStop; c++) {
        ss[c].actor4();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      t = null;
    }

  }

}
