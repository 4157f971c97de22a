/*
 * Runs the four actor methods of a shared-state test object at the same time over many instances,
 * and tallies the four-int outcomes that each instance's arbiter leaves in its result. sanityCheck
 * first runs every actor once on a single instance and rethrows anything a thread threw. It then
 * hands the config an estimator that times and measures allocation for trial runs. internalRun
 * builds the instance and result arrays, starts four CounterThreads, sleeps for config.time, and
 * then raises control.stopping. Each worker sweeps the whole array stride by stride, waiting at
 * checkpoints on the shared WorkerSync. Between sweeps it arbitrates and records its own quarter,
 * then resets that quarter, until a WorkerSync created after the stop carries stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

public final class L1_L1_S1__S1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIII_Result> { 
  /**
   * Each worker reads this at the start of every sweep, and the worker whose tryStartUpdate
   * succeeds replaces it. Being volatile, the replacement is visible to every worker's next read.
   */
  volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync; 

  public L1_L1_S1__S1__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) { 
    super(config); 
  } 


  @Override
  public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws java.lang.Throwable {
  evbelix_sanityCheck_API(counter);
  evbelix_sanityCheck_Resource(counter);


  } 

  /**
   * Runs actor1 once on the shared instance; the other APICheck classes differ only in which actor
   * they call.
   */
  private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread { 

  L1_L1_S1__S1__S2__S2_Test t;
  L1_L1_S1__S1__S2__S2_Test s;
  org.openjdk.evbelix.infra.results.IIII_Result r;

    public EvbelixThread_APICheck_actor1(L1_L1_S1__S1__S2__S2_Test t, L1_L1_S1__S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) { 
      super("EvbelixThread_APICheck_actor1");
    this.t = t;
    this.s = s;
    this.r = r;

    } 

    @Override
    public void internalRun() {
      // actor1 is the only actor given the result object; actors 2 to 4 take no argument.
      s.actor1(r);
    } 

    @Override
    public void purge() {
    // Drops the references once the thread has been joined, so the instance and result can be
    // collected.
    t = null;
    s = null;
    r = null;
    } 
  } 

  private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread { 

  L1_L1_S1__S1__S2__S2_Test t;
  L1_L1_S1__S1__S2__S2_Test s;
  org.openjdk.evbelix.infra.results.IIII_Result r;

    public EvbelixThread_APICheck_actor2(L1_L1_S1__S1__S2__S2_Test t, L1_L1_S1__S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) { 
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

  private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread { 

  L1_L1_S1__S1__S2__S2_Test t;
  L1_L1_S1__S1__S2__S2_Test s;
  org.openjdk.evbelix.infra.results.IIII_Result r;

    public EvbelixThread_APICheck_actor3(L1_L1_S1__S1__S2__S2_Test t, L1_L1_S1__S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) { 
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
    public void purge() {
    t = null;
    s = null;
    r = null;
    } 
  } 

  private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread { 

  L1_L1_S1__S1__S2__S2_Test t;
  L1_L1_S1__S1__S2__S2_Test s;
  org.openjdk.evbelix.infra.results.IIII_Result r;

    public EvbelixThread_APICheck_actor4(L1_L1_S1__S1__S2__S2_Test t, L1_L1_S1__S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) { 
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
   * Uses one instance and one result for all four threads, so the single outcome recorded reflects
   * one concurrent execution of every actor.
   */
  private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws java.lang.Throwable {
  L1_L1_S1__S1__S2__S2_Test test = new L1_L1_S1__S1__S2__S2_Test();
  org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
  org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
  org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
  org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
  org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, r);

  t1.start();
  t2.start();
  t3.start();
  t4.start();

  // Threads are joined in order, and an exception from t1 is rethrown before t2 to t4 are joined.
  t1.join();
  if (t1.throwable() != null) throw t1.throwable();

  t1.purge();
  t2.join();
  if (t2.throwable() != null) throw t2.throwable();

  t2.purge();
  t3.join();
  if (t3.throwable() != null) throw t3.throwable();

  t3.purge();
  t4.join();
  if (t4.throwable() != null) throw t4.throwable();

  t4.purge();
  // arbiter runs only after all four joins, so it sees every write the actors made; the outcome is
  // recorded with a count of 1.
  test.arbiter(r);

  counter.record(r, 1L);
 
  } 

  /**
   * Like the other ResourceCheck threads, runs its actor over every instance and returns the bytes
   * getAllocatedBytes reports as allocated during that loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread { 

  L1_L1_S1__S1__S2__S2_Test[] ss;
  org.openjdk.evbelix.infra.results.IIII_Result[] rs;
  int size;

    public EvbelixThread_ResourceCheck_actor1(L1_L1_S1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) { 
      super("EvbelixThread_ResourceCheck_actor1");
    this.ss = ss;
    this.rs = rs;
    this.size = size;

    } 

    @Override
    public long internalRun() {
    // The result is the difference of two readings: 1000 before and 1480 after gives 480 bytes for
    // the loop.
    long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
    evbelix_check_actor1(ss, rs, size);
    return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
    } 

  private void evbelix_check_actor1(L1_L1_S1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
    // Walks every index from 0 to size-1 with no checkpoint waits, unlike the stride loop in the
    // timed run.
    for (int i = 0; i < size; i++) ss[i].actor1(rs[i]);
  } 

    @Override
    public void purge() {
    ss = null;
    rs = null;
    } 
  } 

  private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread { 

  L1_L1_S1__S1__S2__S2_Test[] ss;
  org.openjdk.evbelix.infra.results.IIII_Result[] rs;
  int size;

    public EvbelixThread_ResourceCheck_actor2(L1_L1_S1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) { 
      super("EvbelixThread_ResourceCheck_actor2");
    this.ss = ss;
    this.rs = rs;
    this.size = size;

    } 

    @Override
    public long internalRun() {
    long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
    evbelix_check_actor2(ss, rs, size);
    return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
    } 

  /**
   * actor2 ignores the result array; rs is held only so purge can release it.
   */
  private void evbelix_check_actor2(L1_L1_S1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
    for (int i = 0; i < size; i++) ss[i].actor2();
  } 

    @Override
    public void purge() {
    ss = null;
    rs = null;
    } 
  } 

  private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread { 

  L1_L1_S1__S1__S2__S2_Test[] ss;
  org.openjdk.evbelix.infra.results.IIII_Result[] rs;
  int size;

    public EvbelixThread_ResourceCheck_actor3(L1_L1_S1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) { 
      super("EvbelixThread_ResourceCheck_actor3");
    this.ss = ss;
    this.rs = rs;
    this.size = size;

    } 

    @Override
    public long internalRun() {
    long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
    evbelix_check_actor3(ss, rs, size);
    return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
    } 

  private void evbelix_check_actor3(L1_L1_S1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
    for (int i = 0; i < size; i++) ss[i].actor3();
  } 

    @Override
    public void purge() {
    ss = null;
    rs = null;
    } 
  } 

  private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread { 

  L1_L1_S1__S1__S2__S2_Test[] ss;
  org.openjdk.evbelix.infra.results.IIII_Result[] rs;
  int size;

    public EvbelixThread_ResourceCheck_actor4(L1_L1_S1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) { 
      super("EvbelixThread_ResourceCheck_actor4");
    this.ss = ss;
    this.rs = rs;
    this.size = size;

    } 

    @Override
    public long internalRun() {
    long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
    evbelix_check_actor4(ss, rs, size);
    return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
    } 

  private void evbelix_check_actor4(L1_L1_S1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
    for (int i = 0; i < size; i++) ss[i].actor4();
  } 

    @Override
    public void purge() {
    ss = null;
    rs = null;
    } 
  } 

  /**
   * Trial runner: runWith adds allocated bytes to res[0] and elapsed nanoseconds to res[1], and
   * records every trial outcome in the counter it was built with.
   */
  private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
    final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter;

    public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) {
        this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] res) {
    // Both readings are taken before the arrays are built, so the figures include creating size
    // instances and results.
    long startTime = System.nanoTime();
    long startMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
    L1_L1_S1__S1__S2__S2_Test[] ss = new L1_L1_S1__S1__S2__S2_Test[size];
    org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
    for (int i = 0; i < size; i++) {
      ss[i] = new L1_L1_S1__S1__S2__S2_Test();
      rs[i] = new org.openjdk.evbelix.infra.results.IIII_Result();
    }

    // All four threads share the same arrays, so instance i is touched by every actor, as in the
    // timed run.
    org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
    org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
    org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
    org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

    t1.start();
    t2.start();
    t3.start();
    t4.start();

    // An interrupted join skips the add and the purge for that thread, so its bytes are left out
    // of res[0].
    try {
            t1.join();
            res[0] += t1.result();
            t1.purge();
        } catch (InterruptedException e) {
        }
    try {
            t2.join();
            res[0] += t2.result();
            t2.purge();
        } catch (InterruptedException e) {
        }
    try {
            t3.join();
            res[0] += t3.result();
            t3.purge();
        } catch (InterruptedException e) {
        }
    try {
            t4.join();
            res[0] += t4.result();
            t4.purge();
        } catch (InterruptedException e) {
        }

    // Arbitration waits until every join has returned, so each arbiter sees the writes of all four
    // actors.
    for (int i = 0; i < size; i++) {
      ss[i].arbiter(rs[i]);
    }

    for (int i = 0; i < size; i++) {
      this.counter.record(rs[i], 1);
    }

    long endTime = System.nanoTime();
    long endMem = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
    // res[0] gets both the per-thread deltas added above and this method's own start-to-end delta:
    // four threads reporting 100 each plus an own delta of 2000 adds 2400. The values are summed
    // into the array rather than assigned.
    res[0] += endMem - startMem;
    res[1] += endTime - startTime;
    }
  }

  private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws java.lang.Throwable {
  // Trial outcomes land in the same counter that the API check recorded into.
  config.adjustStrideCount(new TestResourceEstimator(counter));
  } 

  @Override
  public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> internalRun() { 

  // The array length is the stride size times the stride count; for example, 256 × 40 gives 10240
  // instances. Workers recompute the same product, so their indices match.
  int size = config.strideSize * config.strideCount;

  L1_L1_S1__S1__S2__S2_Test[] ss = new L1_L1_S1__S1__S2__S2_Test[size];
  org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];

  // Every slot gets its own fresh instance and result, so no two indices share state.
  for (int c = 0; c < ss.length; c++) {
        ss[c] = new L1_L1_S1__S1__S2__S2_Test();
        rs[c] = new org.openjdk.evbelix.infra.results.IIII_Result();
  }

  // 4 matches the number of worker threads. The first sync starts with stopping false, so the
  // first sweep always takes the reinit path.
  workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
  // Cleared before the workers start, so a stop left over from an earlier run cannot end this one
  // at once.
  control.stopping = false;
  // A failed bind is ignored, and the run continues without local binding.
  if (config.localAffinity) {
    try {
      org.openjdk.evbelix.os.AffinitySupport.tryBind();
    } catch (java.lang.Exception e) {
      // do nothing
    }
  }
  java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> threads = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>>(4);
  threads.add(new EvbelixThread_actor1(ss, rs, null));
  threads.add(new EvbelixThread_actor2(ss, rs, null));
  threads.add(new EvbelixThread_actor3(ss, rs, null));
  threads.add(new EvbelixThread_actor4(ss, rs, null));

  for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> t : threads) {
        t.start();
  }

  // With config.time at zero or below there is no sleep, and stopping is raised right after the
  // threads start.
  if (config.time > 0) {
        try {
            java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
        } catch (InterruptedException e) {
            // do nothing
        }
  }

  // Workers see the stop only through a WorkerSync created after this write. The threads are
  // returned while they may still be running.
  control.stopping = true;
  return threads;
  } 


  /**
   * Final pass for worker id: arbitrates and records indices from id*size/4 up to (id+1)*size/4
   * without resetting. For size 10 the ranges are [0,2), [2,5), [5,7) and [7,10), which cover
   * every index exactly once.
   */
  public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> c, L1_L1_S1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_L1_S1__S1__S2__S2_Test t, int size, int id) { 
    int from = id       * size / 4;
    int to   = (id + 1) * size / 4;
    for (int i = from; i < to; i++) {
    org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
    ss[i].arbiter(r);
    c.record(r, 1L);
    }
  } 

  /**
   * Same quarter split as the final pass. After arbitrating each slot, it zeroes x1 and x2 and the
   * four result ints, so the next sweep starts from zero state.
   */
  public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> c, L1_L1_S1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_L1_S1__S1__S2__S2_Test t, int size, int id) { 
    int from = id       * size / 4;
    int to   = (id + 1) * size / 4;
    for (int i = from; i < to; i++) {
    org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
    L1_L1_S1__S1__S2__S2_Test s = ss[i];
        s.arbiter(r);
        s.x1 = 0;
    s.x2 = 0;
    // Recording happens before r1 to r4 are cleared, so the counter receives the values the
    // arbiter left.
    c.record(r, 1L);
        r.r1 = 0;
    r.r2 = 0;
    r.r3 = 0;
    r.r4 = 0;
    }
  } 


  /**
   * Inner class, so it reads the outer config, control and workerSync directly; its sweeps cover
   * every index, while consumption covers only quarter 0.
   */
  public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> { 

  L1_L1_S1__S1__S2__S2_Test[] ss;
  org.openjdk.evbelix.infra.results.IIII_Result[] rs;
  L1_L1_S1__S1__S2__S2_Test t;

    public EvbelixThread_actor1(L1_L1_S1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_L1_S1__S1__S2__S2_Test t) { 
      super("EvbelixThread_actor1");
    this.ss = ss;
    this.rs = rs;
    this.t = t;

    } 

    @Override
    public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
        return evbelix_iteration_actor1();
    } 

  private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor1() {
    final int size = config.strideSize * config.strideCount;
    final int stride = config.strideSize;
    org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> c = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
    if (config.localAffinity) {
        // Worker N binds to localAffinityMap[N-1]; this worker uses entry 0.
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
    }

    while (true) {
            // The snapshot keeps one sync object for the whole sweep, even if another worker
            // replaces the field in the middle.
            org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;

            int checkpoint = 0;
            // checkpoint grows by 4, the worker count, after each stride. With three strides,
            // every worker waits on 4, 8 and then 12.
            for (int c2 = 0; c2 < size; c2 += stride) {
        evbelix_stride_actor1(c2, c2 + stride);

                checkpoint += 4;
                s.awaitCheckpoint(checkpoint);
      }

      // stopping is read from the snapshot, which reflects control.stopping when that sync was
      // created.
      if (s.stopping) {
        evbelix_ni_consume_final(c, ss, rs, null, size, 0);
        return c;
      }

      // Quarter 0 is arbitrated, recorded and reset before the sync update, so the next sweep
      // starts on zeroed slots.
      evbelix_consume_reinit(c, ss, rs, null, size, 0);
      // Only a worker whose tryStartUpdate returns true installs the new sync, carrying the
      // current control.stopping. Every worker calls postUpdate whether or not it won.
      if (s.tryStartUpdate()) {
                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
      }
      s.postUpdate();
    }
  } 

  private void evbelix_stride_actor1(int from, int to) {
    final L1_L1_S1__S1__S2__S2_Test[] ss = this.ss;
    final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

    for (int c = from; c < to; c++) {
     final L1_L1_S1__S1__S2__S2_Test s = ss[c];
     final org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
     final int r1 = r.evbelix_trap;

    // actor1 writes its observations into this slot's result; arbiter later reads the same object.
    s.actor1(r);
    }
  } 

    @Override
    public void purge() {
    // Clears the array references once the worker is done, so the arrays can be collected.
    ss = null;
    rs = null;
    t = null;
    } 
  } 

  /**
   * Same sweep and sync protocol as actor1, running actor2 and consuming quarter 1.
   */
  public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> { 

  L1_L1_S1__S1__S2__S2_Test[] ss;
  org.openjdk.evbelix.infra.results.IIII_Result[] rs;
  L1_L1_S1__S1__S2__S2_Test t;

    public EvbelixThread_actor2(L1_L1_S1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_L1_S1__S1__S2__S2_Test t) { 
      super("EvbelixThread_actor2");
    this.ss = ss;
    this.rs = rs;
    this.t = t;

    } 

    @Override
    public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
        return evbelix_iteration_actor2();
    } 

  private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor2() {
    final int size = config.strideSize * config.strideCount;
    final int stride = config.strideSize;
    org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> c = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
    if (config.localAffinity) {
        // Binds to map entry 1.
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
    }

    while (true) {
            org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;

            int checkpoint = 0;
            for (int c2 = 0; c2 < size; c2 += stride) {
        evbelix_stride_actor2(c2, c2 + stride);

                checkpoint += 4;
                s.awaitCheckpoint(checkpoint);
      }

      if (s.stopping) {
        // id 1 selects the range from size/4 up to 2*size/4.
        evbelix_ni_consume_final(c, ss, rs, null, size, 1);
        return c;
      }

      evbelix_consume_reinit(c, ss, rs, null, size, 1);
      if (s.tryStartUpdate()) {
                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
      }
      s.postUpdate();
    }
  } 

  private void evbelix_stride_actor2(int from, int to) {
    final L1_L1_S1__S1__S2__S2_Test[] ss = this.ss;
    final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

    for (int c = from; c < to; c++) {
     final L1_L1_S1__S1__S2__S2_Test s = ss[c];

    // actor2 takes no result; only actor1 and the arbiter touch the result objects.
    s.actor2();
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
   * Same protocol, running actor3 and consuming quarter 2.
   */
  public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> { 

  L1_L1_S1__S1__S2__S2_Test[] ss;
  org.openjdk.evbelix.infra.results.IIII_Result[] rs;
  L1_L1_S1__S1__S2__S2_Test t;

    public EvbelixThread_actor3(L1_L1_S1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_L1_S1__S1__S2__S2_Test t) { 
      super("EvbelixThread_actor3");
    this.ss = ss;
    this.rs = rs;
    this.t = t;

    } 

    @Override
    public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
        return evbelix_iteration_actor3();
    } 

  private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor3() {
    final int size = config.strideSize * config.strideCount;
    final int stride = config.strideSize;
    org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> c = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
    if (config.localAffinity) {
        // Binds to map entry 2.
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
    }

    while (true) {
            org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;

            int checkpoint = 0;
            for (int c2 = 0; c2 < size; c2 += stride) {
        evbelix_stride_actor3(c2, c2 + stride);

                checkpoint += 4;
                s.awaitCheckpoint(checkpoint);
      }

      if (s.stopping) {
        // id 2 selects the range from 2*size/4 up to 3*size/4.
        evbelix_ni_consume_final(c, ss, rs, null, size, 2);
        return c;
      }

      evbelix_consume_reinit(c, ss, rs, null, size, 2);
      if (s.tryStartUpdate()) {
                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
      }
      s.postUpdate();
    }
  } 

  private void evbelix_stride_actor3(int from, int to) {
    final L1_L1_S1__S1__S2__S2_Test[] ss = this.ss;
    final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

    for (int c = from; c < to; c++) {
     final L1_L1_S1__S1__S2__S2_Test s = ss[c];

    s.actor3();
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
   * Same protocol, running actor4 and consuming the last quarter.
   */
  public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> { 

  L1_L1_S1__S1__S2__S2_Test[] ss;
  org.openjdk.evbelix.infra.results.IIII_Result[] rs;
  L1_L1_S1__S1__S2__S2_Test t;

    public EvbelixThread_actor4(L1_L1_S1__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_L1_S1__S1__S2__S2_Test t) { 
      super("EvbelixThread_actor4");
    this.ss = ss;
    this.rs = rs;
    this.t = t;

    } 

    @Override
    public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
        return evbelix_iteration_actor4();
    } 

  private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor4() {
    final int size = config.strideSize * config.strideCount;
    final int stride = config.strideSize;
    org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> c = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
    if (config.localAffinity) {
        // Binds to map entry 3, so the map needs at least four entries when localAffinity is on.
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
    }

    while (true) {
            org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;

            int checkpoint = 0;
            for (int c2 = 0; c2 < size; c2 += stride) {
        evbelix_stride_actor4(c2, c2 + stride);

                checkpoint += 4;
                s.awaitCheckpoint(checkpoint);
      }

      if (s.stopping) {
        // id 3 ends at 4*size/4, which equals size, so the last quarter reaches the final index
        // even when size is not a multiple of 4.
        evbelix_ni_consume_final(c, ss, rs, null, size, 3);
        return c;
      }

      evbelix_consume_reinit(c, ss, rs, null, size, 3);
      if (s.tryStartUpdate()) {
                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
      }
      s.postUpdate();
    }
  } 

  private void evbelix_stride_actor4(int from, int to) {
    final L1_L1_S1__S1__S2__S2_Test[] ss = this.ss;
    final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

    for (int c = from; c < to; c++) {
     final L1_L1_S1__S1__S2__S2_Test s = ss[c];

    s.actor4();
    }
  } 

    @Override
    public void purge() {
    // Clears the references after the run, as the other workers do.
    ss = null;
    rs = null;
    t = null;
    } 
  } 
}
