/*
 * Drives the concurrency test on L1_S2__L2_S1__S1_Test state objects. sanityCheck first runs the
 * three actors once on a single instance, then lets config size the stride count through the
 * resource estimator, whose trial runs also record outcomes. internalRun allocates strideSize
 * times strideCount state and result slots and starts three worker threads; in each round every
 * worker runs its actor over all slots stride by stride, meeting the others at checkpoints of a
 * shared WorkerSync. After a round each worker runs the arbiter and records one third of the
 * slots, and the stop request set by the main thread after config.time reaches the workers through
 * the sync published for the next round.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

/**
 * Runs the three actors over preallocated state arrays in rounds. The arbiter and result recording
 * are split among the same three threads.
 */
public final class L1_S2__L2_S1__S1_Test_evbelix extends  org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIII_Result> {
  /**
   * One worker publishes a new instance each round, and the others read it at the start of their
   * next round, so the field is volatile.
   */
  volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

  /**
   * config is held by the superclass; its stride sizes, time and affinity settings are read by the
   * sanity checks, internalRun and every worker.
   */
  public L1_S2__L2_S1__S1_Test_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
    super(config);
  }

  /**
   * The API check runs first; if any actor throws there, the throwable propagates from here and
   * the resource check never runs.
   */
  @Override
  public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Runs actor1 once on the shared instance s, writing into r; a throwable from the actor is read
   * through throwable() after the join.
   */
  private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
    L1_S2__L2_S1__S1_Test t;
    L1_S2__L2_S1__S1_Test s;
    org.openjdk.evbelix.infra.results.IIII_Result r;

    public EvbelixThread_APICheck_actor1(L1_S2__L2_S1__S1_Test t, L1_S2__L2_S1__S1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      s.actor1(r);
    }

    /**
     * Called only after a join with no throwable, so the thread has already finished with these
     * references.
     */
    @Override
    public void purge() {
      t = null;
      s = null;
      r = null;
    }
  }

  /**
   * Same wrapper as above, calling actor2.
   */
  private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
    L1_S2__L2_S1__S1_Test t;
    L1_S2__L2_S1__S1_Test s;
    org.openjdk.evbelix.infra.results.IIII_Result r;

    public EvbelixThread_APICheck_actor2(L1_S2__L2_S1__S1_Test t, L1_S2__L2_S1__S1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
   * Same wrapper, calling actor3, which takes no result object.
   */
  private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
    L1_S2__L2_S1__S1_Test t;
    L1_S2__L2_S1__S1_Test s;
    org.openjdk.evbelix.infra.results.IIII_Result r;

    public EvbelixThread_APICheck_actor3(L1_S2__L2_S1__S1_Test t, L1_S2__L2_S1__S1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
   * Every thread is joined before the arbiter runs, so the arbiter sees all actor writes.
   */
  private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
    // One state and one result object are shared by all three threads, so the actors run
    // concurrently on one instance and write into the same result.
    L1_S2__L2_S1__S1_Test s = new L1_S2__L2_S1__S1_Test();
    org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
    org.openjdk.evbelix.infra.runners.VoidThread T1 = new EvbelixThread_APICheck_actor1(null, s, r);
    org.openjdk.evbelix.infra.runners.VoidThread T2 = new EvbelixThread_APICheck_actor2(null, s, r);
    org.openjdk.evbelix.infra.runners.VoidThread T3 = new EvbelixThread_APICheck_actor3(null, s, r);
    // All threads start before any join, so the actors may overlap.
    T1.start();
    T2.start();
    T3.start();
    // Threads are joined in order, and the first recorded throwable is rethrown, which skips the
    // remaining joins.
    T1.join();
    if (T1.throwable() != null) throw T1.throwable();
    // purge is reached only when the thread finished without a throwable.
    T1.purge();
    T2.join();
    if (T2.throwable() != null) throw T2.throwable();
    T2.purge();
    T3.join();
    if (T3.throwable() != null) throw T3.throwable();
    T3.purge();
    s.arbiter(r);
    // The single outcome is recorded once into the caller's counter.
    counter.record(r, 1);
  }

  /**
   * Runs actor1 over every preallocated slot and returns the bytes it allocated; the estimator
   * adds that number to its byte total.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
    L1_S2__L2_S1__S1_Test [] ss;
    org.openjdk.evbelix.infra.results.IIII_Result [] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(L1_S2__L2_S1__S1_Test [] ss, org.openjdk.evbelix.infra.results.IIII_Result [] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      // Counts the bytes this thread allocates while running the actor over all slots.
      final long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      final long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      return endBytes - startBytes;
    }

    /**
     * Slots are visited in index order with no coordination, so the other two actor threads may be
     * on the same slot at the same moment.
     */
    private void evbelix_check_actor1(L1_S2__L2_S1__S1_Test [] ss, org.openjdk.evbelix.infra.results.IIII_Result [] rs, int size) {
      for (int c = 0; c < size; c++) {
        L1_S2__L2_S1__S1_Test t = ss[c];
        org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
        t.actor1(r);
      }
    }

    /**
     * Drops the arrays once the estimator has read the result.
     */
    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Same as the actor1 check thread, calling actor2.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
    L1_S2__L2_S1__S1_Test [] ss;
    org.openjdk.evbelix.infra.results.IIII_Result [] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(L1_S2__L2_S1__S1_Test [] ss, org.openjdk.evbelix.infra.results.IIII_Result [] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      final long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      final long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      return endBytes - startBytes;
    }

    private void evbelix_check_actor2(L1_S2__L2_S1__S1_Test [] ss, org.openjdk.evbelix.infra.results.IIII_Result [] rs, int size) {
      for (int c = 0; c < size; c++) {
        L1_S2__L2_S1__S1_Test t = ss[c];
        org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
        t.actor2(r);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Same check thread for actor3; only the state array is indexed, since actor3 takes no result.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
    L1_S2__L2_S1__S1_Test [] ss;
    org.openjdk.evbelix.infra.results.IIII_Result [] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(L1_S2__L2_S1__S1_Test [] ss, org.openjdk.evbelix.infra.results.IIII_Result [] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      final long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      final long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      return endBytes - startBytes;
    }

    private void evbelix_check_actor3(L1_S2__L2_S1__S1_Test [] ss, org.openjdk.evbelix.infra.results.IIII_Result [] rs, int size) {
      for (int c = 0; c < size; c++) {
        L1_S2__L2_S1__S1_Test t = ss[c];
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
   * Handed to config.adjustStrideCount. Each runWith call does one complete pass over count fresh
   * slots, running actors, arbiter and recording, and adds the cost into timings.
   */
  private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
    /**
     * The same counter given to sanityCheck, so outcomes from every trial run are recorded along
     * with the API check's.
     */
    final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter;

    public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) {
      this.counter = counter;
    }


    /**
     * timings[0] accumulates allocated bytes: each thread's own count plus the whole-run total.
     * timings[1] accumulates wall-clock nanoseconds.
     */
    @Override
    public void runWith(int count, long[] timings) {
      // Time and bytes are sampled before the slot arrays are allocated, so the whole-run numbers
      // include setup.
      final long start = System.nanoTime();
      final long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      L1_S2__L2_S1__S1_Test[] ss = new L1_S2__L2_S1__S1_Test[count];
      org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[count];
      for (int c = 0; c < count; c++) {
        // Fresh objects per slot, so every trial starts from zero-valued state as the main run
        // does.
        L1_S2__L2_S1__S1_Test s = new L1_S2__L2_S1__S1_Test();
        org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
        rs[c] = r;
        ss[c] = s;
      }
      // All three threads get the same arrays and count, so each visits every slot.
      org.openjdk.evbelix.infra.runners.LongThread T1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
      org.openjdk.evbelix.infra.runners.LongThread T2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
      org.openjdk.evbelix.infra.runners.LongThread T3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
      T1.start();
      T2.start();
      T3.start();
      // If a join is interrupted, that thread's bytes are not added and its arrays are not
      // released.
      try {
        T1.join();
        // result() is the byte difference returned by internalRun. For example, thread counts of
        // 100, 0 and 0 and a run total of 5000 add 5100 to timings[0].
        timings[0] += T1.result();
        T1.purge();
      } catch (InterruptedException e) {
        // Ignore
      }
      try {
        T2.join();
        timings[0] += T2.result();
        T2.purge();
      } catch (InterruptedException e) {
        // Ignore
      }
      try {
        T3.join();
        timings[0] += T3.result();
        T3.purge();
      } catch (InterruptedException e) {
        // Ignore
      }
      // The arbiter runs only after all three joins, so it reads final values.
      for (int c = 0; c < count; c++) {
        L1_S2__L2_S1__S1_Test s = ss[c];
        org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
        s.arbiter(r);
      }
      // Recording is a separate loop after every arbiter call, so each result is complete when
      // recorded.
      for (int c = 0; c < count; c++) {
        counter.record(rs[c], 1);
      }
      // End samples follow recording, so the counter's cost is part of the measured time and
      // bytes.
      final long end = System.nanoTime();
      final long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      timings[0] += (endBytes - startBytes);
      timings[1] += (end - start);
    }
  }

  /**
   * Runs only after the API check passed; internalRun later reads config.strideCount to size its
   * arrays.
   */
  private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }


  /**
   * Returns the three started threads without waiting for them; each thread's counter holds only
   * the outcomes of its own slice.
   */
  @Override
  public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> internalRun() {
    // All state is allocated up front, so the timed loop allocates nothing. For example,
    // strideSize 100 and strideCount 50 give 5000 slots.
    final int totalRuns = config.strideSize * config.strideCount;
    L1_S2__L2_S1__S1_Test[] ss = new L1_S2__L2_S1__S1_Test[totalRuns];
    org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[totalRuns];
    for (int c = 0; c < totalRuns; c++) {
      L1_S2__L2_S1__S1_Test s = new L1_S2__L2_S1__S1_Test();
      org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
      ss[c] = s;
      rs[c] = r;
    }
    // The count 3 matches the three actor threads. A stop flag of false lets the first round run.
    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 3, config.spinLoopStyle);
    // Cleared before the workers start, because a worker copies control.stopping into each new
    // WorkerSync; a stale true would be copied into the second round's sync and end the run there.
    control.stopping = false;
    // With localAffinity the main thread is bound too, before the workers start and bind
    // themselves.
    if (config.localAffinity) {
      // Bind current thread
      try {
        // A failed bind is ignored, and the main thread runs unbound.
        org.openjdk.evbelix.os.AffinitySupport.tryBind();
      } catch (Exception e) {
        // <ignore>
      }
    }
    // List order matches consumer ids 0, 1 and 2.
    java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> threads = new java.util.ArrayList(3);
    // All three workers share ss and rs; actor1 and actor2 write into rs[c], while the actor3
    // worker touches only ss[c].
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> counterThread : threads) {
      counterThread.start();
    }
    // A config.time of zero or less skips the sleep, and stopping is requested at once. An
    // interrupt ends the sleep early.
    if (config.time > 0) {
      try {
        java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
      }
    }
    // Workers do not read this flag directly. It is copied into the next WorkerSync at the end of
    // a round.
    control.stopping = true;
    // The workers finish on their own once they see the stop request in a later round's sync, so
    // they may still be running here.
    return threads;
  }


  /**
   * Consumer k handles slots from k*totalRuns/3 up to (k+1)*totalRuns/3. Multiplying before
   * dividing makes the three slices cover every slot with no gap. For totalRuns 10 the slices are
   * 0..3, 3..6 and 6..10.
   */
  public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, L1_S2__L2_S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S2__L2_S1__S1_Test localS, int totalRuns, int consumerId) {
    final int from = consumerId * totalRuns / 3;
    final int to = (consumerId + 1) * totalRuns / 3;
    for (int c = from; c < to; c++) {
      final org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
      final L1_S2__L2_S1__S1_Test s = ss[c];
      s.arbiter(r);
      // Slots are not reset here, since no round follows this pass.
      counter.record(r, 1);
    }
  }

  /**
   * Same slicing as the final pass, but each slot is reset to zero for the next round.
   */
  public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, L1_S2__L2_S1__S1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S2__L2_S1__S1_Test localS, int totalRuns, int consumerId) {
    // The slices are disjoint, so no slot is read or reset by two consumers.
    final int from = consumerId * totalRuns / 3;
    final int to = (consumerId + 1) * totalRuns / 3;
    for (int c = from; c < to; c++) {
      final org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
      final L1_S2__L2_S1__S1_Test s = ss[c];
      // The arbiter must read x1 and x2 before they are cleared.
      s.arbiter(r);
      // Zeroing x1 and x2 makes the instance match a freshly constructed one, since new int fields
      // start at zero, so every round starts from the same state.
      s.x1 = 0;
      s.x2 = 0;
      counter.record(r, 1);
      // The result is recorded before its fields are cleared.
      r.r1 = 0;
      r.r2 = 0;
      r.r3 = 0;
      r.r4 = 0;
    }
  }

  /**
   * Runs actor1 over every slot, one stride at a time, then takes consumer slice 0.
   */
  public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
    L1_S2__L2_S1__S1_Test [] ss;
    org.openjdk.evbelix.infra.results.IIII_Result [] rs;
    L1_S2__L2_S1__S1_Test localS;

    public EvbelixThread_actor1(L1_S2__L2_S1__S1_Test [] ss, org.openjdk.evbelix.infra.results.IIII_Result [] rs, L1_S2__L2_S1__S1_Test  localS) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.localS = localS;
    }

    /**
     * The returned counter is this thread's own, holding the outcomes of its slice across every
     * round.
     */
    @Override
    public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor1() {
      // totalRuns must equal the array length set in the outer internalRun, so strideSize and
      // strideCount must not change while workers run.
      final int totalRuns = config.strideSize * config.strideCount;
      final int strideSize = config.strideSize;
      // threadState minus 2 gives this thread's consumer id and affinity map index: 0, 1 and 2 for
      // the three actor threads.
      int threadState = 2;
      // A counter per thread means recording needs no locking between the workers.
      final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
      if (config.localAffinity) {
        // Each worker binds itself once, before its first round, using its own map entry.
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[threadState - 2]);
      }
      while (true) {
        // The instance is read once per round, so every stride and the stop decision in a round
        // use the same sync.
        final org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
        // check restarts at zero each round because every round uses a fresh WorkerSync.
        int check = 0;
        // With strideSize 4 and strideCount 3, strides cover 0..4, 4..8 and 8..12, and the
        // checkpoint targets are 3, 6 and 9.
        for (int c = 0; c < totalRuns; c += strideSize) {
          evbelix_stride_actor1(c, c + strideSize);
          // The target rises by 3 per stride, one arrival per actor thread. After stride k it is
          // 3k, so no thread runs ahead by more than one stride.
          check += 3;
          sync.awaitCheckpoint(check);
        }
        // The stop flag comes from the shared sync, not from control, so all three threads choose
        // the final pass in the same round.
        if (sync.stopping) {
          L1_S2__L2_S1__S1_Test_evbelix.evbelix_ni_consume_final(counter, ss, rs, this.localS, totalRuns, threadState - 2);
          break;
        }
        // This runs only after the last checkpoint, when all actors have finished every slot, so
        // any thread may read any slice.
        L1_S2__L2_S1__S1_Test_evbelix.evbelix_consume_reinit(counter, ss, rs, this.localS, totalRuns, threadState - 2);
        // Only one thread succeeds here and publishes the next round's sync, carrying the current
        // stop request.
        if (sync.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        // All three workers call postUpdate, winner or not, before the loop reads workerSync for
        // the next round.
        sync.postUpdate();
      }
      // The stop branch is the loop's only break, so this is reached right after the final consume
      // pass.
      return counter;
    }

    private void evbelix_stride_actor1(int from, int to) {
      // The fields are copied to locals so the loop reads them only once.
      L1_S2__L2_S1__S1_Test [] ss = this.ss;
      org.openjdk.evbelix.infra.results.IIII_Result [] rs = this.rs;
      for (int c = from; c < to; c++) {
        L1_S2__L2_S1__S1_Test s = ss[c];
        org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
        int trap = r.evbelix_trap;
        s.actor1(r);
      }
    }

    /**
     * Drops the array references so the state can be collected while the thread object is still
     * held.
     */
    @Override
    public void purge() {
      ss = null;
      rs = null;
      localS = null;
    }
  }

  /**
   * Same loop as the actor1 worker, running actor2, with consumer slice 1 and affinity map index
   * 1.
   */
  public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
    L1_S2__L2_S1__S1_Test [] ss;
    org.openjdk.evbelix.infra.results.IIII_Result [] rs;
    L1_S2__L2_S1__S1_Test localS;

    public EvbelixThread_actor2(L1_S2__L2_S1__S1_Test [] ss, org.openjdk.evbelix.infra.results.IIII_Result [] rs, L1_S2__L2_S1__S1_Test  localS) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.localS = localS;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor2() {
      final int totalRuns = config.strideSize * config.strideCount;
      final int strideSize = config.strideSize;
      // threadState 3 gives consumer id and map index 1.
      int threadState = 3;
      final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
      if (config.localAffinity) {
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[threadState - 2]);
      }
      while (true) {
        final org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
        int check = 0;
        for (int c = 0; c < totalRuns; c += strideSize) {
          evbelix_stride_actor2(c, c + strideSize);
          check += 3;
          sync.awaitCheckpoint(check);
        }
        if (sync.stopping) {
          L1_S2__L2_S1__S1_Test_evbelix.evbelix_ni_consume_final(counter, ss, rs, this.localS, totalRuns, threadState - 2);
          break;
        }
        L1_S2__L2_S1__S1_Test_evbelix.evbelix_consume_reinit(counter, ss, rs, this.localS, totalRuns, threadState - 2);
        if (sync.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
      return counter;
    }

    /**
     * Same stride loop as actor1's, calling actor2.
     */
    private void evbelix_stride_actor2(int from, int to) {
      L1_S2__L2_S1__S1_Test [] ss = this.ss;
      org.openjdk.evbelix.infra.results.IIII_Result [] rs = this.rs;
      for (int c = from; c < to; c++) {
        L1_S2__L2_S1__S1_Test s = ss[c];
        org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
        int trap = r.evbelix_trap;
        s.actor2(r);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      localS = null;
    }
  }

  /**
   * Same loop again, running actor3, with consumer slice 2 and affinity map index 2.
   */
  public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
    L1_S2__L2_S1__S1_Test [] ss;
    org.openjdk.evbelix.infra.results.IIII_Result [] rs;
    L1_S2__L2_S1__S1_Test localS;

    public EvbelixThread_actor3(L1_S2__L2_S1__S1_Test [] ss, org.openjdk.evbelix.infra.results.IIII_Result [] rs, L1_S2__L2_S1__S1_Test  localS) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.localS = localS;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor3() {
      final int totalRuns = config.strideSize * config.strideCount;
      final int strideSize = config.strideSize;
      // threadState 4 gives consumer id 2, the last slice, which ends at totalRuns and so takes
      // any remainder; for totalRuns 11 the slices are 0..3, 3..7 and 7..11.
      int threadState = 4;
      final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
      if (config.localAffinity) {
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[threadState - 2]);
      }
      while (true) {
        final org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
        int check = 0;
        for (int c = 0; c < totalRuns; c += strideSize) {
          evbelix_stride_actor3(c, c + strideSize);
          check += 3;
          sync.awaitCheckpoint(check);
        }
        if (sync.stopping) {
          L1_S2__L2_S1__S1_Test_evbelix.evbelix_ni_consume_final(counter, ss, rs, this.localS, totalRuns, threadState - 2);
          break;
        }
        L1_S2__L2_S1__S1_Test_evbelix.evbelix_consume_reinit(counter, ss, rs, this.localS, totalRuns, threadState - 2);
        if (sync.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
      return counter;
    }

    /**
     * actor3 takes no result, so only the state array is read in the stride.
     */
    private void evbelix_stride_actor3(int from, int to) {
      L1_S2__L2_S1__S1_Test [] ss = this.ss;
      org.openjdk.evbelix.infra.results.IIII_Result [] rs = this.rs;
      for (int c = from; c < to; c++) {
        L1_S2__L2_S1__S1_Test s = ss[c];
        s.actor3();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      localS = null;
    }
  }
}
