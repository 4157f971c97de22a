/*
 * Runs one four-actor concurrency test over L1_L1_S1__S1__S2__S2_Test state objects, each paired
 * with an LLLL_Result. sanityCheck first runs every actor once on a single pair, then passes trial
 * runs through TestResourceEstimator to config.adjustStrideCount. internalRun builds
 * strideSize*strideCount pairs, starts four CounterThread workers, sleeps for config.time
 * milliseconds and raises control.stopping. Workers step through the shared arrays stride by
 * stride and meet at WorkerSync checkpoints. After each full pass every worker arbitrates, records
 * and resets its own quarter of the pairs, and the volatile workerSync field is replaced between
 * passes to carry the stop flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import org.openjdk.evbelix.infra.results.LLLL_Result;

public final class L1_L1_S1__S1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<LLLL_Result> {

  /**
   * Shared by all four workers and replaced between passes. Being volatile, a WorkerSync published
   * by one worker is seen by the others at the top of their next pass.
   */
  volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

  public L1_L1_S1__S1__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
    super(config);
  }

  /**
   * The API check runs first, so a throwable from any actor escapes before the resource check and
   * the estimator are ever used.
   */
  @Override
  public void sanityCheck(org.openjdk.evbelix.util.Counter<LLLL_Result> results) throws Throwable {
    evbelix_sanityCheck_API(results);
    evbelix_sanityCheck_Resource(results);
  }

  /**
   * Runs actor1 once on s, writing into r. The caller passes null for t, and internalRun uses only
   * s and r. purge drops all three references once the thread has been joined.
   */
  private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
    L1_L1_S1__S1__S2__S2_Test t;
    L1_L1_S1__S1__S2__S2_Test s;
    LLLL_Result r;
    public EvbelixThread_APICheck_actor1(L1_L1_S1__S1__S2__S2_Test t, L1_L1_S1__S1__S2__S2_Test s, LLLL_Result r) {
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

  /**
   * Same shape as the actor1 check thread, but it calls actor2 on s with no result argument.
   */
  private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
    L1_L1_S1__S1__S2__S2_Test t;
    L1_L1_S1__S1__S2__S2_Test s;
    LLLL_Result r;
    public EvbelixThread_APICheck_actor2(L1_L1_S1__S1__S2__S2_Test t, L1_L1_S1__S1__S2__S2_Test s, LLLL_Result r) {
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

  /**
   * Same shape as the actor2 check thread, calling actor3 on s.
   */
  private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
    L1_L1_S1__S1__S2__S2_Test t;
    L1_L1_S1__S1__S2__S2_Test s;
    LLLL_Result r;
    public EvbelixThread_APICheck_actor3(L1_L1_S1__S1__S2__S2_Test t, L1_L1_S1__S1__S2__S2_Test s, LLLL_Result r) {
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

  /**
   * Same shape as the actor2 check thread, calling actor4 on s.
   */
  private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
    L1_L1_S1__S1__S2__S2_Test t;
    L1_L1_S1__S1__S2__S2_Test s;
    LLLL_Result r;
    public EvbelixThread_APICheck_actor4(L1_L1_S1__S1__S2__S2_Test t, L1_L1_S1__S1__S2__S2_Test s, LLLL_Result r) {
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
   * Runs all four actors concurrently against one shared state and one shared result, so each
   * actor method is called once outside the timed loop. If the calls complete, exactly one result
   * is arbitrated and counted.
   */
  private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<LLLL_Result> results) throws Throwable {
    L1_L1_S1__S1__S2__S2_Test t = new L1_L1_S1__S1__S2__S2_Test();
    LLLL_Result s = new LLLL_Result();
    // t is null for every check thread, so the shared state reaches each thread only through its s
    // argument.
    Thread actor1_1 = new EvbelixThread_APICheck_actor1(null, t, s);
    Thread actor2_1 = new EvbelixThread_APICheck_actor2(null, t, s);
    Thread actor3_1 = new EvbelixThread_APICheck_actor3(null, t, s);
    Thread actor4_1 = new EvbelixThread_APICheck_actor4(null, t, s);
    // All four threads are started before any join, so the actors can overlap.
    actor1_1.start();
    actor2_1.start();
    actor3_1.start();
    actor4_1.start();
    // Threads are joined in actor order. The first one found with a throwable has it rethrown at
    // once, and threads later in the order are then left unjoined. A thread is purged only when it
    // finished without a throwable.
    actor1_1.join();
    if (((org.openjdk.evbelix.infra.runners.VoidThread)actor1_1).throwable() != null) {
        throw ((org.openjdk.evbelix.infra.runners.VoidThread)actor1_1).throwable();
    } else {
        ((org.openjdk.evbelix.infra.runners.VoidThread)actor1_1).purge();
    }
    actor2_1.join();
    if (((org.openjdk.evbelix.infra.runners.VoidThread)actor2_1).throwable() != null) {
        throw ((org.openjdk.evbelix.infra.runners.VoidThread)actor2_1).throwable();
    } else {
        ((org.openjdk.evbelix.infra.runners.VoidThread)actor2_1).purge();
    }
    actor3_1.join();
    if (((org.openjdk.evbelix.infra.runners.VoidThread)actor3_1).throwable() != null) {
        throw ((org.openjdk.evbelix.infra.runners.VoidThread)actor3_1).throwable();
    } else {
        ((org.openjdk.evbelix.infra.runners.VoidThread)actor3_1).purge();
    }
    actor4_1.join();
    if (((org.openjdk.evbelix.infra.runners.VoidThread)actor4_1).throwable() != null) {
        throw ((org.openjdk.evbelix.infra.runners.VoidThread)actor4_1).throwable();
    } else {
        ((org.openjdk.evbelix.infra.runners.VoidThread)actor4_1).purge();
    }
    // arbiter runs only after every actor thread has been joined, so it sees all four actors'
    // effects on t and s.
    t.arbiter(s);
    // Records the single arbitrated result with a count of 1.
    results.record(s, 1L);
  }

  /**
   * Runs actor1 over the first size pairs and returns the bytes allocated during that loop. It
   * takes getAllocatedBytes before and after the loop and returns the difference.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
    L1_L1_S1__S1__S2__S2_Test[] ss;
    LLLL_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor1(L1_L1_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }
    @Override
    public long internalRun() {
        long v = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor1(ss, rs, size);
        return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - v;
    }
    /**
     * Requires ss and rs to hold at least size non-null entries, or the loop fails with an index
     * or null error.
     */
    private void evbelix_check_actor1(L1_L1_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            ss[i].actor1(rs[i]);
        }
    }
    /**
     * Only the array references are cleared. size is a primitive and holds nothing to release.
     */
    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
  }

  /**
   * Same as the actor1 resource thread, but it calls actor2 with no result argument.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
    L1_L1_S1__S1__S2__S2_Test[] ss;
    LLLL_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor2(L1_L1_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }
    @Override
    public long internalRun() {
        long v = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor2(ss, rs, size);
        return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - v;
    }
    private void evbelix_check_actor2(L1_L1_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            ss[i].actor2();
        }
    }
    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
  }

  /**
   * Same as the actor2 resource thread, calling actor3.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
    L1_L1_S1__S1__S2__S2_Test[] ss;
    LLLL_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor3(L1_L1_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor3");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }
    @Override
    public long internalRun() {
        long v = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor3(ss, rs, size);
        return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - v;
    }
    private void evbelix_check_actor3(L1_L1_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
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

  /**
   * Same as the actor2 resource thread, calling actor4.
   */
  private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
    L1_L1_S1__S1__S2__S2_Test[] ss;
    LLLL_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor4(L1_L1_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor4");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }
    @Override
    public long internalRun() {
        long v = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor4(ss, rs, size);
        return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - v;
    }
    private void evbelix_check_actor4(L1_L1_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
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
   * Lets config.adjustStrideCount try a given number of pairs and learn how long the run took and
   * how many bytes it allocated. The arbitrated results of each trial are also recorded into the
   * shared counter.
   */
  private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
    final org.openjdk.evbelix.util.Counter<LLLL_Result> results;
    public TestResourceEstimator(org.openjdk.evbelix.util.Counter<LLLL_Result> results) {
        this.results = results;
    }
    @Override
    public void runWith(int size, long[] elapsed) {
        // Both start marks are taken before the arrays are built, so allocating the pairs is
        // counted in the totals.
        long t_start = java.lang.System.nanoTime();
        long v_start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

        L1_L1_S1__S1__S2__S2_Test[] ss = new L1_L1_S1__S1__S2__S2_Test[size];
        LLLL_Result[] rs = new LLLL_Result[size];
        for (int c = 0; c < size; c++) {
        L1_L1_S1__S1__S2__S2_Test s = new L1_L1_S1__S1__S2__S2_Test();
        LLLL_Result r = new LLLL_Result();
        ss[c] = s;
        rs[c] = r;
        }
        // Each thread receives the same arrays and walks all size pairs with its own actor.
        org.openjdk.evbelix.infra.runners.LongThread actor1_1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
        org.openjdk.evbelix.infra.runners.LongThread actor2_1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
        org.openjdk.evbelix.infra.runners.LongThread actor3_1 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
        org.openjdk.evbelix.infra.runners.LongThread actor4_1 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
        actor1_1.start();
        actor2_1.start();
        actor3_1.start();
        actor4_1.start();
        // An interrupted join skips both adding that thread's byte count and purging it. The
        // remaining threads are still joined in order.
        try {
            actor1_1.join();
            elapsed[0] += actor1_1.result();
            actor1_1.purge();
        } catch (InterruptedException e) {
        }
        try {
            actor2_1.join();
            elapsed[0] += actor2_1.result();
            actor2_1.purge();
        } catch (InterruptedException e) {
        }
        try {
            actor3_1.join();
            elapsed[0] += actor3_1.result();
            actor3_1.purge();
        } catch (InterruptedException e) {
        }
        try {
            actor4_1.join();
            elapsed[0] += actor4_1.result();
            actor4_1.purge();
        } catch (InterruptedException e) {
        }
        // Arbitration waits until every join above has returned.
        for (int i = 0; i < size; i++) {
            ss[i].arbiter(rs[i]);
        }
        for (int i = 0; i < size; i++) {
            results.record(rs[i], 1L);
        }

        long t_end = java.lang.System.nanoTime();
        long v_end = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
        // This whole-run byte delta is added on top of the per-thread deltas already summed into
        // elapsed[0].
        elapsed[0] += (v_end - v_start);
        elapsed[1] += (t_end - t_start);
    }
 };

  /**
   * The estimator's runWith results feed config.adjustStrideCount.
   */
  private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<LLLL_Result> results) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(results));
  }

  @Override
  public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLLL_Result>> internalRun() {
    // Total number of state/result pairs, which are split into strideCount strides of strideSize.
    // For example, strideSize 4 and strideCount 3 give 12 pairs. The product is computed in int.
    int ssSize = config.strideSize * config.strideCount;
    L1_L1_S1__S1__S2__S2_Test[] ss = new L1_L1_S1__S1__S2__S2_Test[ssSize];
    LLLL_Result[] rs = new LLLL_Result[ssSize];
    for (int c = 0; c < ssSize; c++) {
      ss[c] = new L1_L1_S1__S1__S2__S2_Test();
      rs[c] = new LLLL_Result();
    }
    // The sync is built with stopping false and a party count of 4, and it is published before any
    // worker starts, so every worker's first pass reads this instance.
    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);


    // Cleared before the workers start. Any WorkerSync built during a run copies this flag.
    control.stopping = false;

    // A failure to bind affinity in the launching thread is ignored and the run continues. Each
    // worker binds its own affinity later.
    if (config.localAffinity) {
        try {
            org.openjdk.evbelix.os.AffinitySupport.tryBind();
        } catch (Exception e) {
            // Swallow exceptions
        }
    }

    java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLLL_Result>> threads = new java.util.ArrayList<>(4);
    // t is passed as null to every worker. The consume methods receive it but read only ss and rs.
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    threads.add(new EvbelixThread_actor4(ss, rs, null));

    for (org.openjdk.evbelix.infra.runners.CounterThread<LLLL_Result> t : threads) {
      t.start();
    }

    // With config.time of 0 or less there is no sleep, and the stop flag is raised right after the
    // threads start.
    if (config.time > 0) {
      try {
        java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // do nothing
      }
    }

    // Workers act on this flag only when a later WorkerSync is constructed from control.stopping.
    // The threads in the returned list may still be running.
    control.stopping = true;

    return threads;
  }

  /**
   * Arbitrates and records one quarter of the pairs without resetting them, for the last pass
   * before a worker exits. The part value, from 0 to 3, picks the quarter.
   */
  public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<LLLL_Result> results, L1_L1_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L1_S1__S1__S2__S2_Test t, int size, int part) {
    // The bounds split [0, size) into four adjacent ranges with no overlap or gap. For size 10
    // they are [0,2), [2,5), [5,7) and [7,10), because part*size/4 gives 0, 2, 5, 7 and 10. The
    // products are computed in int.
    int s_c = part * size / 4;
    int e_c = (part + 1) * size / 4;
    for (int c = s_c; c < e_c; c++) {
      LLLL_Result r = rs[c];
      ss[c].arbiter(r);
      results.record(r, 1);
    }
  }

  /**
   * Uses the same quarter bounds as evbelix_ni_consume_final. It arbitrates and records each pair,
   * then clears the state and result fields so the next pass starts from null values.
   */
  public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<LLLL_Result> results, L1_L1_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L1_S1__S1__S2__S2_Test t, int size, int part) {
    int s_c = part * size / 4;
    int e_c = (part + 1) * size / 4;
    for (int c = s_c; c < e_c; c++) {
      LLLL_Result r = rs[c];
      L1_L1_S1__S1__S2__S2_Test s = ss[c];
      // Arbitration runs before x1 and x2 are cleared, so it sees the values the actors left.
      s.arbiter(r);
      s.x1 = null;
      s.x2 = null;
      // r is handed to record before r1..r4 are set to null.
      results.record(r, 1);
      r.r1 = null;
      r.r2 = null;
      r.r3 = null;
      r.r4 = null;
    }
  }

  /**
   * Worker for actor1. It is an inner class, so it reads the enclosing runner's config, control
   * and workerSync. It calls actor1 with the result and uses quarter 0 and affinity slot 0.
   */
  public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLL_Result> {
      L1_L1_S1__S1__S2__S2_Test[] ss;
      LLLL_Result[] rs;
      L1_L1_S1__S1__S2__S2_Test t;
      public EvbelixThread_actor1(L1_L1_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L1_S1__S1__S2__S2_Test t) {
          super("EvbelixThread_actor1");
          this.ss = ss;
          this.rs = rs;
          this.t = t;
      }
      @Override
      public org.openjdk.evbelix.util.Counter<LLLL_Result> internalRun() {
          return evbelix_iteration_actor1();
      }
      /**
       * Each loop iteration is one pass over all pairs. The loop returns this worker's counter
       * once a pass ends under a sync whose stopping flag is set.
       */
      private org.openjdk.evbelix.util.Counter<LLLL_Result> evbelix_iteration_actor1() {
          int ssSize = config.strideSize * config.strideCount;
          int ssStride = config.strideSize;
          org.openjdk.evbelix.util.Counter<LLLL_Result> results = new org.openjdk.evbelix.util.Counter<>();
          if (config.localAffinity) {
            // Each worker binds to its own entry of localAffinityMap, and actor1 uses entry 0.
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
          }
          while (true) {
              // The sync is read once per pass, so this pass keeps one instance even after another
              // worker publishes a replacement.
              org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
              int localSyncSubCount = 0;
              for (int c = 0; c < ssSize; c += ssStride) {
                evbelix_stride_actor1(c, c + ssStride);
                // The checkpoint value grows by 4, the party count, after each stride. With
                // strideCount 3 the values passed are 4, 8 and 12.
                localSyncSubCount += 4;
                sync.awaitCheckpoint(localSyncSubCount);
              }
              // A stopping sync ends the loop after final consumption of quarter 0, with no reset.
              if (sync.stopping) {
                evbelix_ni_consume_final(results, ss, rs, t, ssSize, 0);
                break;
              }
              // Each worker handles only its own quarter, so the four workers together process
              // every pair once per pass.
              evbelix_consume_reinit(results, ss, rs, t, ssSize, 0);
              // When tryStartUpdate returns true, this worker publishes the next pass's sync,
              // copying the current control.stopping flag. After control.stopping is raised, this
              // is the way a set stop flag reaches a sync.
              if (sync.tryStartUpdate()) {
                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
              }
              // postUpdate is called by every worker, whether or not it built the new sync.
              sync.postUpdate();
          }
          return results;
      }
      /**
       * Runs actor1 on the pairs from tc_start up to tc_end, passing each pair's result object.
       */
      private void evbelix_stride_actor1(int tc_start, int tc_end) {
          L1_L1_S1__S1__S2__S2_Test[] ss = this.ss;
          LLLL_Result[] rs = this.rs;
          for (int c = tc_start; c < tc_end; c++) {
              L1_L1_S1__S1__S2__S2_Test s = ss[c];
              LLLL_Result r = rs[c];
              // The result's evbelix_trap field is read before each actor1 call.
              int trap = r.evbelix_trap;

              s.actor1(r);
          }
      }
      /**
       * Clears the array and state references. The counter already returned from internalRun is
       * not affected.
       */
      @Override
      public void purge() {
          ss = null;
          rs = null;
          t = null;
      }
  }
  /**
   * Worker for actor2. It works like the actor1 worker but calls actor2 without a result and uses
   * quarter 1 and affinity slot 1.
   */
  public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLL_Result> {
      L1_L1_S1__S1__S2__S2_Test[] ss;
      LLLL_Result[] rs;
      L1_L1_S1__S1__S2__S2_Test t;
      public EvbelixThread_actor2(L1_L1_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L1_S1__S1__S2__S2_Test t) {
          super("EvbelixThread_actor2");
          this.ss = ss;
          this.rs = rs;
          this.t = t;
      }
      @Override
      public org.openjdk.evbelix.util.Counter<LLLL_Result> internalRun() {
          return evbelix_iteration_actor2();
      }
      private org.openjdk.evbelix.util.Counter<LLLL_Result> evbelix_iteration_actor2() {
          int ssSize = config.strideSize * config.strideCount;
          int ssStride = config.strideSize;
          org.openjdk.evbelix.util.Counter<LLLL_Result> results = new org.openjdk.evbelix.util.Counter<>();
          if (config.localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
          }
          while (true) {
              org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
              int localSyncSubCount = 0;
              for (int c = 0; c < ssSize; c += ssStride) {
                evbelix_stride_actor2(c, c + ssStride);
                localSyncSubCount += 4;
                sync.awaitCheckpoint(localSyncSubCount);
              }
              if (sync.stopping) {
                // Part 1 selects the second quarter, from size/4 up to 2*size/4.
                evbelix_ni_consume_final(results, ss, rs, t, ssSize, 1);
                break;
              }
              evbelix_consume_reinit(results, ss, rs, t, ssSize, 1);
              if (sync.tryStartUpdate()) {
                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
              }
              sync.postUpdate();
          }
          return results;
      }
      private void evbelix_stride_actor2(int tc_start, int tc_end) {
          L1_L1_S1__S1__S2__S2_Test[] ss = this.ss;
          LLLL_Result[] rs = this.rs;
          for (int c = tc_start; c < tc_end; c++) {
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
   * Worker for actor3. It works like the actor2 worker but calls actor3 and uses quarter 2 and
   * affinity slot 2.
   */
  public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLL_Result> {
      L1_L1_S1__S1__S2__S2_Test[] ss;
      LLLL_Result[] rs;
      L1_L1_S1__S1__S2__S2_Test t;
      public EvbelixThread_actor3(L1_L1_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L1_S1__S1__S2__S2_Test t) {
          super("EvbelixThread_actor3");
          this.ss = ss;
          this.rs = rs;
          this.t = t;
      }
      @Override
      public org.openjdk.evbelix.util.Counter<LLLL_Result> internalRun() {
          return evbelix_iteration_actor3();
      }
      private org.openjdk.evbelix.util.Counter<LLLL_Result> evbelix_iteration_actor3() {
          int ssSize = config.strideSize * config.strideCount;
          int ssStride = config.strideSize;
          org.openjdk.evbelix.util.Counter<LLLL_Result> results = new org.openjdk.evbelix.util.Counter<>();
          if (config.localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
          }
          while (true) {
              org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
              int localSyncSubCount = 0;
              for (int c = 0; c < ssSize; c += ssStride) {
                evbelix_stride_actor3(c, c + ssStride);
                localSyncSubCount += 4;
                sync.awaitCheckpoint(localSyncSubCount);
              }
              if (sync.stopping) {
                // Part 2 selects the third quarter, from 2*size/4 up to 3*size/4.
                evbelix_ni_consume_final(results, ss, rs, t, ssSize, 2);
                break;
              }
              evbelix_consume_reinit(results, ss, rs, t, ssSize, 2);
              if (sync.tryStartUpdate()) {
                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
              }
              sync.postUpdate();
          }
          return results;
      }
      private void evbelix_stride_actor3(int tc_start, int tc_end) {
          L1_L1_S1__S1__S2__S2_Test[] ss = this.ss;
          LLLL_Result[] rs = this.rs;
          for (int c = tc_start; c < tc_end; c++) {
              ss[c].actor3();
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
   * Worker for actor4. It works like the actor2 worker but calls actor4 and uses quarter 3 and
   * affinity slot 3.
   */
  public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLL_Result> {
      L1_L1_S1__S1__S2__S2_Test[] ss;
      LLLL_Result[] rs;
      L1_L1_S1__S1__S2__S2_Test t;
      public EvbelixThread_actor4(L1_L1_S1__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L1_S1__S1__S2__S2_Test t) {
          super("EvbelixThread_actor4");
          this.ss = ss;
          this.rs = rs;
          this.t = t;
      }
      @Override
      public org.openjdk.evbelix.util.Counter<LLLL_Result> internalRun() {
          return evbelix_iteration_actor4();
      }
      private org.openjdk.evbelix.util.Counter<LLLL_Result> evbelix_iteration_actor4() {
          int ssSize = config.strideSize * config.strideCount;
          int ssStride = config.strideSize;
          org.openjdk.evbelix.util.Counter<LLLL_Result> results = new org.openjdk.evbelix.util.Counter<>();
          if (config.localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
          }
          while (true) {
              org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
              int localSyncSubCount = 0;
              for (int c = 0; c < ssSize; c += ssStride) {
                evbelix_stride_actor4(c, c + ssStride);
                localSyncSubCount += 4;
                sync.awaitCheckpoint(localSyncSubCount);
              }
              if (sync.stopping) {
                // Part 3 selects the last quarter, from 3*size/4 up to size, so any remainder from
                // the integer division falls inside these four ranges.
                evbelix_ni_consume_final(results, ss, rs, t, ssSize, 3);
                break;
              }
              evbelix_consume_reinit(results, ss, rs, t, ssSize, 3);
              if (sync.tryStartUpdate()) {
                workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
              }
              sync.postUpdate();
          }
          return results;
      }
      private void evbelix_stride_actor4(int tc_start, int tc_end) {
          L1_L1_S1__S1__S2__S2_Test[] ss = this.ss;
          LLLL_Result[] rs = this.rs;
          for (int c = tc_start; c < tc_end; c++) {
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
