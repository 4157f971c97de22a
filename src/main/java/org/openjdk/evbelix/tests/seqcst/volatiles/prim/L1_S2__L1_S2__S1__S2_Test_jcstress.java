/*
 * Runs a four-actor concurrency test on L1_S2__L1_S2__S1__S2_Test objects and counts the
 * IIII_Result outcomes in Counter objects. sanityCheck first runs each actor once, then passes a
 * resource estimator to config.adjustStrideCount. internalRun then allocates
 * strideSize*strideCount state/result pairs and starts four CounterThreads that sweep the array
 * stride by stride, each calling awaitCheckpoint on a shared WorkerSync after every stride. After
 * each pass every thread judges, records and resets its own quarter of the pairs, and one thread
 * replaces the volatile workerSync. Once a WorkerSync carries a true stopping flag, the threads
 * record their last pass without resetting it and return their counters.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.infra.results.IIII_Result;

/**
 * Runner over IIII_Result, so each counter built here keys outcomes by that four-int result type.
 */
public final class L1_S2__L1_S2__S1__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIII_Result> {

  public L1_S2__L1_S2__S1__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
    super(config);
  }

  /**
   * The API check runs first, so an exception thrown by any actor stops the sanity check before
   * the resource estimator runs; both checks record into the same counter c.
   */
  @Override
  public void sanityCheck(org.openjdk.evbelix.util.Counter<IIII_Result> c) throws Throwable {
    evbelix_sanityCheck_API(c);
    evbelix_sanityCheck_Resource(c);
  }

  /**
   * Runs actor1 exactly once on a shared state object and result; evbelix_sanityCheck_API always
   * passes null as t.
   */
  private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
    L1_S2__L1_S2__S1__S2_Test t;
    L1_S2__L1_S2__S1__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor1(L1_S2__L1_S2__S1__S2_Test t, L1_S2__L1_S2__S1__S2_Test s, IIII_Result r) {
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
      // Clears the references once the thread has been joined, so the thread object no longer
      // keeps the state and result reachable.
      t = null;
      s = null;
      r = null;
    }
  }

  private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
    L1_S2__L1_S2__S1__S2_Test t;
    L1_S2__L1_S2__S1__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor2(L1_S2__L1_S2__S1__S2_Test t, L1_S2__L1_S2__S1__S2_Test s, IIII_Result r) {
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

  private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
    L1_S2__L1_S2__S1__S2_Test t;
    L1_S2__L1_S2__S1__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor3(L1_S2__L1_S2__S1__S2_Test t, L1_S2__L1_S2__S1__S2_Test s, IIII_Result r) {
      super("EvbelixThread_APICheck_actor3");
      this.t = t;
      this.s = s;
      this.r = r;
    }
    @Override
    public void internalRun() {
      // actor3 and actor4 are called without the result object, while actor1 and actor2 receive
      // it.
      s.actor3();
    }

    @Override
    public void purge() {
      t = null;
      s = null;
      r = null;
    }
  }

  private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
    L1_S2__L1_S2__S1__S2_Test t;
    L1_S2__L1_S2__S1__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor4(L1_S2__L1_S2__S1__S2_Test t, L1_S2__L1_S2__S1__S2_Test s, IIII_Result r) {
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
   * All four actors race once on a single state object and a single result. The arbiter and the
   * single record into c run only after every thread has joined without a throwable.
   */
  private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> c) throws Throwable {
    L1_S2__L1_S2__S1__S2_Test s = new L1_S2__L1_S2__S1__S2_Test();
    IIII_Result r = new IIII_Result();

    org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
    org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
    org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
    org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

    t1.start();
    t2.start();
    t3.start();
    t4.start();

    // Threads are joined in the fixed order 1 to 4. If t1 threw, its throwable is rethrown at
    // once, and t2 to t4 are then neither joined nor purged here.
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
    t3.join();
    if (t3.throwable() != null) {
      throw t3.throwable();
    }
    t3.purge();
    t4.join();
    if (t4.throwable() != null) {
      throw t4.throwable();
    }
    t4.purge();

    // The arbiter runs after all four joins, so it sees the state as every actor left it.
    s.arbiter(r);
    c.record(r, 1L);
  }

  /**
   * Runs one actor over the first count state/result pairs and returns the bytes its own thread
   * allocated while doing so.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
    L1_S2__L1_S2__S1__S2_Test[] ss;
    IIII_Result[] rs;
    int count;

    public EvbelixThread_ResourceCheck_actor1(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int count) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.count = count;
    }

    @Override
    public long internalRun() {
      long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, count);
      // The result is the difference of two samples taken around the loop; for example, 1000
      // before and 1640 after returns 640.
      return (org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes);
    }

    private void evbelix_check_actor1(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int count) {
      for (int i = 0; i < count; i++) {
        ss[i].actor1(rs[i]);
      }
    }

    /**
     * count is a primitive and is left as is; only the array references are dropped.
     */
    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
    L1_S2__L1_S2__S1__S2_Test[] ss;
    IIII_Result[] rs;
    int count;

    public EvbelixThread_ResourceCheck_actor2(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int count) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.count = count;
    }

    @Override
    public long internalRun() {
      long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, count);
      return (org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes);
    }

    private void evbelix_check_actor2(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int count) {
      for (int i = 0; i < count; i++) {
        ss[i].actor2(rs[i]);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
    L1_S2__L1_S2__S1__S2_Test[] ss;
    IIII_Result[] rs;
    int count;

    public EvbelixThread_ResourceCheck_actor3(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int count) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.count = count;
    }

    @Override
    public long internalRun() {
      long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, count);
      return (org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes);
    }

    private void evbelix_check_actor3(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int count) {
      for (int i = 0; i < count; i++) {
        ss[i].actor3();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
    L1_S2__L1_S2__S1__S2_Test[] ss;
    IIII_Result[] rs;
    int count;

    public EvbelixThread_ResourceCheck_actor4(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int count) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.count = count;
    }

    @Override
    public long internalRun() {
      long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, count);
      return (org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes);
    }

    private void evbelix_check_actor4(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int count) {
      for (int i = 0; i < count; i++) {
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
   * Performs one sized trial for the stride tuning. Each runWith call adds to arr[0] (bytes) and
   * arr[1] (nanoseconds) instead of overwriting them, so a caller can sum the totals over repeated
   * calls.
   */
  private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
    final org.openjdk.evbelix.util.Counter<IIII_Result> counter;

    public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIII_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int n, long[] arr) {
      // Both start samples are taken before the arrays are allocated, so the cost of allocating
      // them is included in the totals.
      long startNanos = System.nanoTime();
      long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

      // Every index gets its own fresh state and result, so the n actor calls on one index never
      // share objects with any other index.
      L1_S2__L1_S2__S1__S2_Test[] ss = new L1_S2__L1_S2__S1__S2_Test[n];
      IIII_Result[] rs = new IIII_Result[n];
      for (int i = 0; i < n; i++) {
        L1_S2__L1_S2__S1__S2_Test s = new L1_S2__L1_S2__S1__S2_Test();
        rs[i] = new IIII_Result();
        ss[i] = s;
      }

      org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, n);
      org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, n);
      org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, n);
      org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, n);

      t1.start();
      t2.start();
      t3.start();
      t4.start();

      // If a join is interrupted, that thread's byte count is not added and its purge is skipped,
      // but the remaining threads are still joined.
      try {
        t1.join();
        arr[0] += t1.result();
        t1.purge();
      } catch (InterruptedException ex) {}
      try {
        t2.join();
        arr[0] += t2.result();
        t2.purge();
      } catch (InterruptedException ex) {}
      try {
        t3.join();
        arr[0] += t3.result();
        t3.purge();
      } catch (InterruptedException ex) {}
      try {
        t4.join();
        arr[0] += t4.result();
        t4.purge();
      } catch (InterruptedException ex) {}

      // Arbiters run only after all four joins, and each of the n results is recorded once into
      // the counter that config.adjustStrideCount supplied.
      for (int i = 0; i < n; i++) {
        ss[i].arbiter(rs[i]);
      }
      for (int i = 0; i < n; i++) {
        counter.record(rs[i], 1L);
      }

      long endNanos = System.nanoTime();
      long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      // arr[0] receives both the per-thread counts added above and this thread's own allocation
      // over the whole call; for example, 400 reported by the workers plus 1200 measured here adds
      // 1600 in total.
      arr[0] = arr[0] + (endBytes - startBytes);
      arr[1] = arr[1] + (endNanos - startNanos);
    }
  }

  /**
   * Results produced while config.adjustStrideCount tries stride sizes are recorded into c through
   * the estimator's counter.
   */
  private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> c) throws Throwable {
    TestResourceEstimator res = new TestResourceEstimator(c);
    config.adjustStrideCount(res);
  }

  /**
   * Allocates size = strideSize * strideCount pairs; for example, 256 * 4 gives 1024. It then
   * starts the four workers, sleeps config.time ms, sets control.stopping and returns threads that
   * are still running. If config.time <= 0 there is no sleep, and stopping is set right after the
   * threads start.
   */
  @Override
  public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result>> internalRun() {
    int ssSize = config.strideSize * (config.strideCount);
    L1_S2__L1_S2__S1__S2_Test[] ss = new L1_S2__L1_S2__S1__S2_Test[ssSize];
    IIII_Result[] rs = new IIII_Result[ssSize];
    for (int i = 0; i < ssSize; i++) {
      ss[i] = new L1_S2__L1_S2__S1__S2_Test();
      rs[i] = new IIII_Result();
    }
    // The first WorkerSync has stopping false and 4 parties, one for each worker thread.
    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
    // Reset before any worker starts, because the workers copy control.stopping into each
    // replacement WorkerSync they build.
    control.stopping = false;
    if (config.localAffinity) {
      try {
        // A failure to bind affinity here is ignored and the run continues unbound.
        org.openjdk.evbelix.os.AffinitySupport.tryBind();
      } catch (Exception e) {}
    }

    java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result>> threads = new java.util.ArrayList<>(4);
    // Every worker shares the same ss and rs arrays, and each is given null as its s field.
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    threads.add(new EvbelixThread_actor4(ss, rs, null));
    for (org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> thread : threads) {
      thread.start();
    }

    if (config.time > 0) {
      try {
        java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {}
    }
    
    // Workers do not stop right away: the flag reaches them only through the next WorkerSync built
    // after this write, and they run one full pass on that sync before returning.
    control.stopping = true;
    return threads;
  }

  /**
   * Judges and records the quarter of the pairs that belongs to worker id, with no reset. The
   * bounds size*id/4 and size*(id+1)/4 tile the array with no gap or overlap even when size is not
   * a multiple of 4; for example, size 10 gives slices 0-2, 2-5, 5-7 and 7-10.
   */
  public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIII_Result> c,
                                 L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S2_Test s,
                                 int size, int id) {
    int bs = size * id / 4;
    int be = size * (id + 1) / 4;
    for (int i = bs; i < be; i++) {
      IIII_Result r = rs[i];
      ss[i].arbiter(r);
      c.record(r, 1L);
    }
  }
  /**
   * Same quarter slicing as evbelix_ni_consume_final, but each pair is also cleared after it is
   * recorded, ready for the next pass.
   */
  public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIII_Result> c,
                                 L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S2_Test s,
                                 int size, int id) {
    int bs = size * id / 4;
    int be = size * (id + 1) / 4;
    for (int i = bs; i < be; i++) {
      IIII_Result r = rs[i];
      L1_S2__L1_S2__S1__S2_Test s0 = (ss[i]);
      s0.arbiter(r);

      // Zeroing x1, x2 and r1 to r4 gives every pair the same all-zero starting point on the next
      // pass; c.record has already been called for r before r1 to r4 are cleared.
      s0.x1 = (0);
      s0.x2 = (0);      c.record(r, 1L);
      r.r1 = (0);
      r.r2 = (0);
      r.r3 = (0);
      r.r4 = (0);}
  }

  /**
   * An inner class rather than a static one, because it reads config, control and workerSync from
   * the enclosing runner.
   */
  public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
    L1_S2__L1_S2__S1__S2_Test[] ss;
    IIII_Result[] rs;
    L1_S2__L1_S2__S1__S2_Test s;

    public EvbelixThread_actor1(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S2_Test s) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

  /**
   * Each loop iteration is one pass over every stride, then a consume step, then a possible
   * WorkerSync swap. The loop exits only through the stopping branch.
   */
  private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor1() {
      int size = config.strideSize * (config.strideCount);
      int bs = config.strideSize;
      org.openjdk.evbelix.util.Counter<IIII_Result> c = new org.openjdk.evbelix.util.Counter<>();

      // Each actor binds to its own entry of localAffinityMap, indices 0 to 3 for actors 1 to 4.
      if (config.localAffinity) {
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        // workerSync is read once per pass, so every checkpoint and the stopping test in this pass
        // use the same sync object, even if another worker swaps the field in the meantime.
        org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

        int pos = 0;
        // size is strideSize * strideCount, so the loop runs exactly strideCount strides of bs
        // elements and never indexes past the array.
        for (int c0 = 0; c0 < size; c0 += bs) {
          evbelix_stride_actor1(c0, c0 + bs);

          pos += 4;
          // pos grows by 4 per stride, giving 4, 8, 12 and so on, and all four workers pass the
          // same sequence of positions.
          sync.awaitCheckpoint(pos);
        }

        // stopping is fixed when a WorkerSync is built, so this branch is taken on the first pass
        // that runs on a sync created after control.stopping became true.
        if (sync.stopping) {
          evbelix_ni_consume_final(c, ss, rs, null, size, 0);
          return c;
        }

        // The actor1 thread consumes quarter 0; the other workers use ids 1, 2 and 3, so together
        // they cover every pair once per pass.
        evbelix_consume_reinit(c, ss, rs, null, size, 0);

        // Only the worker for which tryStartUpdate succeeds builds the replacement sync; every
        // worker calls postUpdate, whichever way that test went.
        if (sync.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    /**
     * Runs actor1 over indices c0 up to but not including c1, using local copies of the array
     * fields.
     */
    private void evbelix_stride_actor1(int c0, int c1) {
      L1_S2__L1_S2__S1__S2_Test[] ss_local = ss;
      IIII_Result[] rs_local = rs;
      for (int c = c0; c < c1; c++) {
        L1_S2__L1_S2__S1__S2_Test s = ss_local[c];
        IIII_Result r = rs_local[c];
        // Touch the result before the actor runs
        final int t = r.evbelix_trap;
        
        s.actor1(r);
      }
    }

    /**
     * Drops the shared arrays once the thread's counter has been taken.
     */
    @Override
    public void purge() {
      ss = null;
      rs = null;
      s = null;
    }
  }

  public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
    L1_S2__L1_S2__S1__S2_Test[] ss;
    IIII_Result[] rs;
    L1_S2__L1_S2__S1__S2_Test s;

    public EvbelixThread_actor2(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S2_Test s) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

  /**
   * Same pass structure as actor1, but with affinity index 1 and quarter id 1.
   */
  private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor2() {
      int size = config.strideSize * (config.strideCount);
      int bs = config.strideSize;
      org.openjdk.evbelix.util.Counter<IIII_Result> c = new org.openjdk.evbelix.util.Counter<>();

      if (config.localAffinity) {
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

        int pos = 0;
        for (int c0 = 0; c0 < size; c0 += bs) {
          evbelix_stride_actor2(c0, c0 + bs);

          pos += 4;
          sync.awaitCheckpoint(pos);
        }

        if (sync.stopping) {
          // On the stopping pass this worker records quarter 1 and returns without resetting it.
          evbelix_ni_consume_final(c, ss, rs, null, size, 1);
          return c;
        }

        evbelix_consume_reinit(c, ss, rs, null, size, 1);

        if (sync.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    /**
     * Runs actor2 on the stride c0 up to but not including c1, reading the result field of each
     * pair before the call.
     */
    private void evbelix_stride_actor2(int c0, int c1) {
      L1_S2__L1_S2__S1__S2_Test[] ss_local = ss;
      IIII_Result[] rs_local = rs;
      for (int c = c0; c < c1; c++) {
        L1_S2__L1_S2__S1__S2_Test s = ss_local[c];
        IIII_Result r = rs_local[c];
        // Touch the result before the actor runs
        final int t = r.evbelix_trap;
        
        s.actor2(r);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      s = null;
    }
  }

  public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
    L1_S2__L1_S2__S1__S2_Test[] ss;
    IIII_Result[] rs;
    L1_S2__L1_S2__S1__S2_Test s;

    public EvbelixThread_actor3(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S2_Test s) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

  /**
   * Same pass structure, with affinity index 2 and quarter id 2, although this actor's stride loop
   * never touches the results.
   */
  private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor3() {
      int size = config.strideSize * (config.strideCount);
      int bs = config.strideSize;
      org.openjdk.evbelix.util.Counter<IIII_Result> c = new org.openjdk.evbelix.util.Counter<>();

      if (config.localAffinity) {
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
      }
      while (true) {
        org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

        int pos = 0;
        for (int c0 = 0; c0 < size; c0 += bs) {
          evbelix_stride_actor3(c0, c0 + bs);

          pos += 4;
          sync.awaitCheckpoint(pos);
        }

        if (sync.stopping) {
          evbelix_ni_consume_final(c, ss, rs, null, size, 2);
          return c;
        }

        // This worker still judges, records and resets quarter 2 of the results, even though
        // actor3 itself writes none of them.
        evbelix_consume_reinit(c, ss, rs, null, size, 2);

        if (sync.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    /**
     * Only the state array is read, because actor3 is called without a result argument.
     */
    private void evbelix_stride_actor3(int c0, int c1) {
      L1_S2__L1_S2__S1__S2_Test[] ss_local = ss;
      IIII_Result[] rs_local = rs;
      for (int c = c0; c < c1; c++) {
        L1_S2__L1_S2__S1__S2_Test s = ss_local[c];
        s.actor3();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      s = null;
    }
  }

  public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
    L1_S2__L1_S2__S1__S2_Test[] ss;
    IIII_Result[] rs;
    L1_S2__L1_S2__S1__S2_Test s;

    public EvbelixThread_actor4(L1_S2__L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L1_S2__S1__S2_Test s) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor4();
    }

  /**
   * Same pass structure, with affinity index 3 and quarter id 3, the last slice, which ends
   * exactly at size.
   */
  private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor4() {
      int size = config.strideSize * (config.strideCount);
      int bs = config.strideSize;
      org.openjdk.evbelix.util.Counter<IIII_Result> c = new org.openjdk.evbelix.util.Counter<>();

      if (config.localAffinity) {
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
      }
      while (true) {
        org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

        int pos = 0;
        for (int c0 = 0; c0 < size; c0 += bs) {
          evbelix_stride_actor4(c0, c0 + bs);

          pos += 4;
          sync.awaitCheckpoint(pos);
        }

        if (sync.stopping) {
          evbelix_ni_consume_final(c, ss, rs, null, size, 3);
          return c;
        }

        // Quarter 3 runs to size*4/4 = size, so the last element is covered even when size is not
        // divisible by 4.
        evbelix_consume_reinit(c, ss, rs, null, size, 3);

        if (sync.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    /**
     * Only the state array is read, because actor4 is called without a result argument.
     */
    private void evbelix_stride_actor4(int c0, int c1) {
      L1_S2__L1_S2__S1__S2_Test[] ss_local = ss;
      IIII_Result[] rs_local = rs;
      for (int c = c0; c < c1; c++) {
        L1_S2__L1_S2__S1__S2_Test s = ss_local[c];
        s.actor4();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      s = null;
    }
  }

  /**
   * Set in internalRun before the workers start and replaced at most once per pass by the worker
   * whose tryStartUpdate succeeds; being volatile, the new sync is visible to the other workers
   * when they read the field at the start of their next pass.
   */
  volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
}
