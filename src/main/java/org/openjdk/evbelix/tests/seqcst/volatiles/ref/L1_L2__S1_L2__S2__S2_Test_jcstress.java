/*
 * Runs the four actor methods of L1_L2__S1_L2__S2__S2_Test at the same time over shared arrays of
 * test objects and LLLLL_Result holders, then counts each outcome that arbiter leaves in the
 * result. sanityCheck runs first: it runs one instance on four plain threads, then a full-size run
 * through TestResourceEstimator that config.adjustStrideCount uses for allocation and timing.
 * internalRun allocates every object once and starts four CounterThreads, which walk the arrays
 * stride by stride and meet at WorkerSync checkpoints. After each pass every worker arbitrates,
 * records and resets its own quarter of the arrays, and one worker publishes a new WorkerSync that
 * carries control.stopping. The main thread sleeps for config.time milliseconds and then sets that
 * flag; workers return their counters after a pass that ran under a stopping barrier.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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
 * config (stride sizes, time, affinity, spin style) and control (the shared stopping flag) are
 * inherited from Runner; the constructor only hands the ForkedTestConfig on.
 */
public final class L1_L2__S1_L2__S2__S2_Test_jcstress extends Runner<LLLLL_Result> {

  /**
   * Barrier for the current pass. Each worker reads it once at the top of a pass, and the worker
   * that wins tryStartUpdate replaces it. It is volatile so the other workers read the new
   * instance on their next pass.
   */
  volatile WorkerSync workerSync;

  public L1_L2__S1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  /*
   * ======================= SANITY CHECK =======================
   */

  @Override
  public void sanityCheck(Counter<LLLLL_Result> result) throws Throwable {
    // The API check runs before the resource check, so an actor or arbiter that throws shows up on
    // a single instance before totalIters instances are allocated.
    evbelix_sanityCheck_API(result);
    evbelix_sanityCheck_Resource(result);
  }

  /**
   * One-shot thread that calls actor1 on the shared test object with the shared result; purge
   * drops its references once the thread has been joined.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_L2__S1_L2__S2__S2_Test t;
    L1_L2__S1_L2__S2__S2_Test s;
    LLLLL_Result r;

    public EvbelixThread_APICheck_actor1(L1_L2__S1_L2__S2__S2_Test t, L1_L2__S1_L2__S2__S2_Test s, LLLLL_Result r) {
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
    public void purge(){
      t = null;
      s = null;
      r = null;
    }
  }
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_L2__S1_L2__S2__S2_Test t;
    L1_L2__S1_L2__S2__S2_Test s;
    LLLLL_Result r;

    public EvbelixThread_APICheck_actor2(L1_L2__S1_L2__S2__S2_Test t, L1_L2__S1_L2__S2__S2_Test s, LLLLL_Result r) {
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
    public void purge(){
      t = null;
      s = null;
      r = null;
    }
  }
  /**
   * Same shape as the actor1 wrapper, but actor3 takes no result argument.
   */
  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    L1_L2__S1_L2__S2__S2_Test t;
    L1_L2__S1_L2__S2__S2_Test s;
    LLLLL_Result r;

    public EvbelixThread_APICheck_actor3(L1_L2__S1_L2__S2__S2_Test t, L1_L2__S1_L2__S2__S2_Test s, LLLLL_Result r) {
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
    public void purge(){
      t = null;
      s = null;
      r = null;
    }
  }
  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    L1_L2__S1_L2__S2__S2_Test t;
    L1_L2__S1_L2__S2__S2_Test s;
    LLLLL_Result r;

    public EvbelixThread_APICheck_actor4(L1_L2__S1_L2__S2__S2_Test t, L1_L2__S1_L2__S2__S2_Test s, LLLLL_Result r) {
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
    public void purge(){
      t = null;
      s = null;
      r = null;
    }
  }

  /**
   * All four actors run at once on one test object and one result. Threads are joined in the order
   * a, b, c, d, and the first non-null throwable found is rethrown.
   */
  private void evbelix_sanityCheck_API(Counter<LLLLL_Result> result) throws Throwable {
    L1_L2__S1_L2__S2__S2_Test s = new L1_L2__S1_L2__S2__S2_Test();
    LLLLL_Result r = new LLLLL_Result();
    VoidThread a;
    VoidThread b;
    VoidThread c;
    VoidThread d;

    a = new EvbelixThread_APICheck_actor1(null, s, r);
    b = new EvbelixThread_APICheck_actor2(null, s, r);
    c = new EvbelixThread_APICheck_actor3(null, s, r);
    d = new EvbelixThread_APICheck_actor4(null, s, r);

    a.start();
    b.start();
    c.start();
    d.start();

    a.join();
    if (a.throwable() != null) {
      throw a.throwable();
    }
    a.purge();
    b.join();
    if (b.throwable() != null) {
      throw b.throwable();
    }
    b.purge();
    c.join();
    if (c.throwable() != null) {
      throw c.throwable();
    }
    c.purge();
    d.join();
    if (d.throwable() != null) {
      throw d.throwable();
    }
    d.purge();

    // Each join gives a happens-before edge from that actor's writes, so arbiter runs after all
    // four joins and sees every actor's effects; the single outcome is recorded with count 1.
    s.arbiter(r);
    result.record(r, 1);
  }

  /**
   * Runs actor1 over every instance in index order and returns the bytes AllocProfileSupport
   * reports as allocated across that loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_L2__S1_L2__S2__S2_Test[] ss;
    LLLLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(L1_L2__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      // The difference between the two readings is what this thread allocated while running the
      // actors, excluding thread setup.
      return AllocProfileSupport.getAllocatedBytes() - startAlloc;
    }

    private void evbelix_check_actor1(L1_L2__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
      ss[i].actor1(rs[i]);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_L2__S1_L2__S2__S2_Test[] ss;
    LLLLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(L1_L2__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startAlloc;
    }

    private void evbelix_check_actor2(L1_L2__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_L2__S1_L2__S2__S2_Test[] ss;
    LLLLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(L1_L2__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startAlloc;
    }

    private void evbelix_check_actor3(L1_L2__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    L1_L2__S1_L2__S2__S2_Test[] ss;
    LLLLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor4(L1_L2__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startAlloc;
    }

    private void evbelix_check_actor4(L1_L2__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
   * Passed to config.adjustStrideCount. runWith does one complete run over totalIters fresh
   * instances and adds its measurements into the caller's array.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<LLLLL_Result> counter;

    public TestResourceEstimator(Counter<LLLLL_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int totalIters, long[] results) {
      // results[0] collects allocated bytes and results[1] elapsed nanoseconds. Both use +=, so
      // the values add onto whatever the array already holds.
      long startTime = System.nanoTime();
      long startAlloc = AllocProfileSupport.getAllocatedBytes();

      L1_L2__S1_L2__S2__S2_Test[] ss = new L1_L2__S1_L2__S2__S2_Test[totalIters];
      LLLLL_Result[] rs = new LLLLL_Result[totalIters];
      // Every iteration gets its own new test object and result; nothing is reused here.
      for (int i = 0; i < totalIters; i++) {
        L1_L2__S1_L2__S2__S2_Test s;
        s = new L1_L2__S1_L2__S2__S2_Test();
        rs[i] = new LLLLL_Result();
        ss[i] = s;
      }

      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, totalIters);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, totalIters);
      LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, totalIters);
      LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, totalIters);
      // All four threads walk the same arrays from index 0 with no barrier between them, so how
      // far apart they run is left to scheduling.
      t1.start();
      t2.start();
      t3.start();
      t4.start();

      // Each thread's own allocation delta is added to results[0]; if the join is interrupted,
      // that thread's result and purge are skipped.
      try {
        t1.join();
        results[0] += t1.result();
        t1.purge();
      } catch (InterruptedException e) {
      }
      try {
        t2.join();
        results[0] += t2.result();
        t2.purge();
      } catch (InterruptedException e) {
      }
      try {
        t3.join();
        results[0] += t3.result();
        t3.purge();
      } catch (InterruptedException e) {
      }
      try {
        t4.join();
        results[0] += t4.result();
        t4.purge();
      } catch (InterruptedException e) {
      }

      // arbiter and record run on the calling thread, over every index, only after all four joins.
      for (int i = 0; i < totalIters; i++) {
        ss[i].arbiter(rs[i]);
      }
      for (int i = 0; i < totalIters; i++) {
        counter.record(rs[i], 1);
      }

      long endTime = System.nanoTime();
      long endAlloc = AllocProfileSupport.getAllocatedBytes();

      // The delta on the calling thread covers array setup, arbiter and record, and is added on
      // top of the four per-thread deltas.
      results[0] += (endAlloc - startAlloc);
      results[1] += (endTime - startTime);
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> result) throws Throwable {
    // Outcomes from the estimator's run are recorded into the same counter as the API check.
    config.adjustStrideCount(new TestResourceEstimator(result));
  }

  /*
   * ======================= ACTUAL TESTING =======================
   */

  @Override
  public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
    // Every object and result is allocated up front and reused across rounds by
    // evbelix_consume_reinit.
    int totalIters = config.strideSize * config.strideCount;
    // Example: strideSize 10 and strideCount 3 give totalIters 30, so each pass runs three strides
    // of ten indices.
    L1_L2__S1_L2__S2__S2_Test[] ss = new L1_L2__S1_L2__S2__S2_Test[totalIters];
    LLLLL_Result[] rs = new LLLLL_Result[totalIters];
    for (int i = 0; i < totalIters; i++) {
      ss[i] = new L1_L2__S1_L2__S2__S2_Test();
      rs[i] = new LLLLL_Result();
    }

    // The first barrier is built with stopping false, so the first pass never ends the workers;
    // even with config.time at 0, at least two passes over the arrays run. The party count 4
    // matches the four workers.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    // Cleared before any worker starts, because workers copy this flag into each new WorkerSync.
    control.stopping = false;

    // A binding failure on this thread is ignored; each worker later binds itself to its own entry
    // of localAffinityMap.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // ignore
      }
    }

    ArrayList<CounterThread<LLLLL_Result>> list = new ArrayList<CounterThread<LLLLL_Result>>(4);
    list.add(new EvbelixThread_actor1(ss, rs, null));
    list.add(new EvbelixThread_actor2(ss, rs, null));
    list.add(new EvbelixThread_actor3(ss, rs, null));
    list.add(new EvbelixThread_actor4(ss, rs, null));
    for (CounterThread counterThread : list) {
      counterThread.start();
    }

    // With time 0 or less there is no sleep, and stopping is set right after the threads start.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // do nothing
      }
    }

    // Workers never read this flag directly. It takes effect only when the next WorkerSync is
    // built from it, so workers finish the pass under way and run at least one more.
    control.stopping = true;

    // The threads are still running when the list is returned; each one's counter is whatever its
    // internalRun returns.
    return list;
  }

  /**
   * Consumes the final residual result: runs the arbiter and updates the counters.
   */
  public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, L1_L2__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1_L2__S2__S2_Test current, int totalIters, int reducerId) {
    // Example with totalIters 30: reducerId 0 gets indices 0 to 7, 1 gets 7 to 15, 2 gets 15 to 22
    // and 3 gets 22 to 30. Integer division makes the slices adjacent with no gap or overlap, and
    // the last slice ends exactly at totalIters.
    int startIndex = (reducerId * totalIters) / 4;
    int endIndex = ((reducerId + 1) * totalIters) / 4;
    // Arbitrates and records this slice's last pass without resetting it, since no pass follows.
    for (int i = startIndex; i < endIndex; i++) {
      LLLLL_Result r = rs[i];
      L1_L2__S1_L2__S2__S2_Test s = ss[i];
      s.arbiter(r);
      counter.record(r, 1);
    }
  }

  /**
   * Consumes the previous iteration: update the counters and reset the test objects.
   */
  public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, L1_L2__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1_L2__S2__S2_Test current, int totalIters, int reducerId) {
    // Uses the same four-way split as evbelix_ni_consume_final. Each worker resets only its own
    // slice, so the whole array is reset only once all four have run this.
    int startIndex = (reducerId * totalIters) / 4;
    int endIndex = ((reducerId + 1) * totalIters) / 4;
    for (int i = startIndex; i < endIndex; i++) {
      LLLLL_Result r = rs[i];
      L1_L2__S1_L2__S2__S2_Test s = ss[i];
      s.arbiter(r);
      // x1 and x2 are cleared only after arbiter has read the finished pass, and r1 to r5 only
      // after record, so the next pass starts from null fields on every index of this slice.
      s.x1 = null;
      s.x2 = null;
      counter.record(r, 1);
      r.r1 = null;
      r.r2 = null;
      r.r3 = null;
      r.r4 = null;
      r.r5 = null;
    }
  }

  /**
   * Worker for actor1. It is a non-static inner class so it can read config, control and
   * workerSync of the enclosing runner.
   */
  public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
    L1_L2__S1_L2__S2__S2_Test[] ss;
    LLLLL_Result[] rs;
    L1_L2__S1_L2__S2__S2_Test current;

    public EvbelixThread_actor1(L1_L2__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1_L2__S2__S2_Test current) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.current = current;
    }

    @Override
    public Counter<LLLLL_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    /**
     * Each turn of the outer loop is one pass over all totalIters indices in strides. The pass
     * ends either with a final consume and return, or with a reset and a barrier swap.
     */
    private Counter<LLLLL_Result> evbelix_iteration_actor1() {
      int totalIters = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<LLLLL_Result> counter = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[0]);
      }

      for (;;) {
        // Read once per pass, so every checkpoint and the stopping test use the same barrier even
        // after another worker publishes a replacement.
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int index = 0; index < totalIters; index += strideSize) {
          evbelix_stride_actor1(index, index + strideSize);
          // checkpoint grows by 4, the WorkerSync party count, per stride; with three strides the
          // awaited values are 4, 8 and 12.
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }
        // All four workers test the same sync's stopping, which was copied from control.stopping
        // when that sync was built, so they all leave on the same pass.
        if (sync.stopping) {
          // reducerId 0 handles indices from 0 up to totalIters/4.
          evbelix_ni_consume_final(counter, ss, rs, null, totalIters, 0);
          return counter;
        }
        evbelix_consume_reinit(counter, ss, rs, null, totalIters, 0);
        // Only one worker wins tryStartUpdate and publishes the next barrier with the current
        // control.stopping; every worker, winner or not, calls postUpdate.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    /**
     * Copies the array fields into locals for the loop and runs actor1 on each index in [from,
     * to).
     */
    private void evbelix_stride_actor1(int from, int to) {
      L1_L2__S1_L2__S2__S2_Test[] ss = this.ss;
      LLLLL_Result[] rs = this.rs;
      for (int index1 = from; index1 < to; index1++) {
        L1_L2__S1_L2__S2__S2_Test s = ss[index1];
        LLLLL_Result r = rs[index1];
        int trap = r.evbelix_trap;
        s.actor1(r);
      }
    }

    @Override
    public void purge(){
      ss = null;
      rs = null;
      current = null;
    }
  }
  /**
   * Same loop as the actor1 worker with actor2, affinity entry 1 and reducerId 1, so its consume
   * covers the second quarter of the arrays.
   */
  public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
    L1_L2__S1_L2__S2__S2_Test[] ss;
    LLLLL_Result[] rs;
    L1_L2__S1_L2__S2__S2_Test current;

    public EvbelixThread_actor2(L1_L2__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1_L2__S2__S2_Test current) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.current = current;
    }

    @Override
    public Counter<LLLLL_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<LLLLL_Result> evbelix_iteration_actor2() {
      int totalIters = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<LLLLL_Result> counter = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }

      for (;;) {
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int index = 0; index < totalIters; index += strideSize) {
          evbelix_stride_actor2(index, index + strideSize);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }
        if (sync.stopping) {
          // reducerId 1 handles indices from totalIters/4 up to 2*totalIters/4.
          evbelix_ni_consume_final(counter, ss, rs, null, totalIters, 1);
          return counter;
        }
        evbelix_consume_reinit(counter, ss, rs, null, totalIters, 1);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    private void evbelix_stride_actor2(int from, int to) {
      L1_L2__S1_L2__S2__S2_Test[] ss = this.ss;
      LLLLL_Result[] rs = this.rs;
      for (int index1 = from; index1 < to; index1++) {
        L1_L2__S1_L2__S2__S2_Test s = ss[index1];
        LLLLL_Result r = rs[index1];
        int trap = r.evbelix_trap;
        s.actor2(r);
      }
    }

    @Override
    public void purge(){
      ss = null;
      rs = null;
      current = null;
    }
  }
  /**
   * actor3 takes no result, so its strides read only ss. It still consumes and resets the third
   * quarter, including the results at those indices.
   */
  public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
    L1_L2__S1_L2__S2__S2_Test[] ss;
    LLLLL_Result[] rs;
    L1_L2__S1_L2__S2__S2_Test current;

    public EvbelixThread_actor3(L1_L2__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1_L2__S2__S2_Test current) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.current = current;
    }

    @Override
    public Counter<LLLLL_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    private Counter<LLLLL_Result> evbelix_iteration_actor3() {
      int totalIters = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<LLLLL_Result> counter = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }

      for (;;) {
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int index = 0; index < totalIters; index += strideSize) {
          evbelix_stride_actor3(index, index + strideSize);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, totalIters, 2);
          return counter;
        }
        evbelix_consume_reinit(counter, ss, rs, null, totalIters, 2);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    /**
     * Index range [from, to); rs is not read here.
     */
    private void evbelix_stride_actor3(int from, int to) {
      L1_L2__S1_L2__S2__S2_Test[] ss = this.ss;
      LLLLL_Result[] rs = this.rs;
      for (int index1 = from; index1 < to; index1++) {
        L1_L2__S1_L2__S2__S2_Test s = ss[index1];
        s.actor3();
      }
    }

    @Override
    public void purge(){
      ss = null;
      rs = null;
      current = null;
    }
  }
  /**
   * Uses affinity entry 3 and reducerId 3. Its quarter ends exactly at totalIters, because
   * (3+1)*totalIters/4 equals totalIters.
   */
  public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
    L1_L2__S1_L2__S2__S2_Test[] ss;
    LLLLL_Result[] rs;
    L1_L2__S1_L2__S2__S2_Test current;

    public EvbelixThread_actor4(L1_L2__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1_L2__S2__S2_Test current) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.current = current;
    }

    @Override
    public Counter<LLLLL_Result> internalRun() {
      return evbelix_iteration_actor4();
    }

    private Counter<LLLLL_Result> evbelix_iteration_actor4() {
      int totalIters = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<LLLLL_Result> counter = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[3]);
      }

      for (;;) {
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int index = 0; index < totalIters; index += strideSize) {
          evbelix_stride_actor4(index, index + strideSize);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, totalIters, 3);
          return counter;
        }
        evbelix_consume_reinit(counter, ss, rs, null, totalIters, 3);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    /**
     * Same as the actor3 stride except for the loop variable name; rs is not read.
     */
    private void evbelix_stride_actor4(int from, int to) {
      L1_L2__S1_L2__S2__S2_Test[] ss = this.ss;
      LLLLL_Result[] rs = this.rs;
      for (int index2 = from; index2 < to; index2++) {
        L1_L2__S1_L2__S2__S2_Test s = ss[index2];
        s.actor4();
      }
    }

    /**
     * Drops the array references once the thread is done, so the arrays are not kept reachable
     * through the thread object.
     */
    @Override
    public void purge(){
      ss = null;
      rs = null;
      current = null;
    }
  }

}
