/*
 * Drives the three-actor test: sanityCheck first runs each actor once on its own thread, then runs
 * a resource-estimation pass that records into the same counter. internalRun allocates size =
 * strideSize * strideCount state/result pairs, starts one worker per actor, sleeps for config.time
 * and then raises control.stopping. Each worker runs its actor over every pair, stride by stride,
 * syncing on checkpoints of the shared WorkerSync. After each round it arbitrates, records and
 * clears its own third of the pairs, and one worker publishes a fresh WorkerSync that carries the
 * current stop flag. When a round's sync is stopping, each worker arbitrates and records its third
 * without clearing, then returns its counter.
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

public final class S1_L2_L3__S2_S1__S3_Test_jcstress extends Runner<LLLLL_Result> {

  /**
   * Shared by all three workers and replaced between rounds; volatile so the replacement published
   * by one worker is seen by the others when they start the next round.
   */
  volatile WorkerSync workerSync;

  /**
   * One thread per actor; also the per-stride checkpoint increment and the number of thirds the
   * pairs are split into when consuming.
   */
  final static int THREADS = 3;

  public S1_L2_L3__S2_S1__S3_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<LLLLL_Result> result) throws Throwable {
    // The API check runs before the resource check, so a thread that throws in an actor stops the
    // run before any estimation.
    evbelix_sanityCheck_API(result);
    evbelix_sanityCheck_Resource(result);
  }

  /**
   * Runs actor1 once on a shared instance. The callers shown pass t as null; only s and r are
   * used.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    S1_L2_L3__S2_S1__S3_Test t;
    S1_L2_L3__S2_S1__S3_Test s;
    LLLLL_Result r;

    public EvbelixThread_APICheck_actor1(S1_L2_L3__S2_S1__S3_Test t, S1_L2_L3__S2_S1__S3_Test s, LLLLL_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t;
      this.s = s;
      this.r = r;
    }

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
    S1_L2_L3__S2_S1__S3_Test t;
    S1_L2_L3__S2_S1__S3_Test s;
    LLLLL_Result r;

    public EvbelixThread_APICheck_actor2(S1_L2_L3__S2_S1__S3_Test t, S1_L2_L3__S2_S1__S3_Test s, LLLLL_Result r) {
      super("EvbelixThread_APICheck_actor2");
      this.t = t;
      this.s = s;
      this.r = r;
    }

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
    S1_L2_L3__S2_S1__S3_Test t;
    S1_L2_L3__S2_S1__S3_Test s;
    LLLLL_Result r;

    public EvbelixThread_APICheck_actor3(S1_L2_L3__S2_S1__S3_Test t, S1_L2_L3__S2_S1__S3_Test s, LLLLL_Result r) {
      super("EvbelixThread_APICheck_actor3");
      this.t = t;
      this.s = s;
      this.r = r;
    }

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
   * Runs every actor exactly once on a single state/result pair, then the arbiter, then records
   * one result with count 1.
   */
  private void evbelix_sanityCheck_API(Counter<LLLLL_Result> result) throws Throwable {
    S1_L2_L3__S2_S1__S3_Test t = new S1_L2_L3__S2_S1__S3_Test();
    LLLLL_Result r = new LLLLL_Result();
    VoidThread threadActor1 = new EvbelixThread_APICheck_actor1(null, t, r);
    VoidThread threadActor2 = new EvbelixThread_APICheck_actor2(null, t, r);
    VoidThread threadActor3 = new EvbelixThread_APICheck_actor3(null, t, r);
    threadActor1.start();
    threadActor2.start();
    threadActor3.start();
    // Joins happen in actor order, and the first throwable found is rethrown, so a later thread's
    // error is not reported if an earlier one also failed.
    threadActor1.join(); if (threadActor1.throwable() != null) { throw threadActor1.throwable(); } threadActor1.purge();
    threadActor2.join(); if (threadActor2.throwable() != null) { throw threadActor2.throwable(); } threadActor2.purge();
    threadActor3.join(); if (threadActor3.throwable() != null) { throw threadActor3.throwable(); } threadActor3.purge();
    // The arbiter runs only after all three joins, so it reads the final values of x1, x2 and x3.
    t.arbiter(r);
    result.record(r, 1L);
  }

  /**
   * Runs actor1 over all size instances and returns how many bytes were allocated meanwhile, as
   * the difference between two AllocProfileSupport readings.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    S1_L2_L3__S2_S1__S3_Test[] ss;
    LLLLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(S1_L2_L3__S2_S1__S3_Test[] ss, LLLLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    public long internalRun() {
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startAlloc;
    }

    private void evbelix_check_actor1(S1_L2_L3__S2_S1__S3_Test[] ss, LLLLL_Result[] rs, int size) {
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
  /**
   * Same as the actor1 check, but calls actor2, which takes no result object.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    S1_L2_L3__S2_S1__S3_Test[] ss;
    LLLLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(S1_L2_L3__S2_S1__S3_Test[] ss, LLLLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    public long internalRun() {
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startAlloc;
    }

    private void evbelix_check_actor2(S1_L2_L3__S2_S1__S3_Test[] ss, LLLLL_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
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
   * Same as the actor1 check, but calls actor3, which takes no result object.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    S1_L2_L3__S2_S1__S3_Test[] ss;
    LLLLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(S1_L2_L3__S2_S1__S3_Test[] ss, LLLLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    public long internalRun() {
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startAlloc;
    }

    private void evbelix_check_actor3(S1_L2_L3__S2_S1__S3_Test[] ss, LLLLL_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        ss[c].actor3();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Estimates the cost of one run of the given size: estimates[0] collects bytes and estimates[1]
   * collects nanoseconds, both added to the array rather than overwriting it.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<LLLLL_Result> counter;

    public TestResourceEstimator(Counter<LLLLL_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] estimates) {
      // Time and allocation are measured across the whole pass, including building the pairs,
      // running the threads, arbitrating and recording.
      long time = System.nanoTime();
      long alloc = AllocProfileSupport.getAllocatedBytes();
      S1_L2_L3__S2_S1__S3_Test[] ss = new S1_L2_L3__S2_S1__S3_Test[size];
      LLLLL_Result[] rs = new LLLLL_Result[size];
      for (int c = 0; c < size; c++) {
        S1_L2_L3__S2_S1__S3_Test obj = new S1_L2_L3__S2_S1__S3_Test();
        LLLLL_Result res = new LLLLL_Result();
        ss[c] = obj;
        rs[c] = res;
      }
      LongThread threadActor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread threadActor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      LongThread threadActor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
      threadActor1.start();
      threadActor2.start();
      threadActor3.start();
      try {
        threadActor1.join(); estimates[0] += threadActor1.result(); threadActor1.purge();
      } catch (InterruptedException e) {} try {
        threadActor2.join(); estimates[0] += threadActor2.result(); threadActor2.purge();
      } catch (InterruptedException e) {} try {
        threadActor3.join(); estimates[0] += threadActor3.result(); threadActor3.purge();
      } catch (InterruptedException e) {}
      // Arbitration waits until all joins are done, so every pair has seen all three actors.
      for (int r = 0; r < size; r++) {
        ss[r].arbiter(rs[r]);
      }
      // Every estimated result also goes into the sanity-check counter.
      for (int r = 0; r < size; r++) {
        counter.record(rs[r], 1L);
      }
      time = System.nanoTime() - time;
      alloc = AllocProfileSupport.getAllocatedBytes() - alloc;
      estimates[0] += alloc;
      estimates[1] += time;
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> result) throws Throwable {
    // The estimator is built around the same counter the API check recorded into.
    config.adjustStrideCount(new TestResourceEstimator(result));
  }

  @Override
  public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
    // Example: strideSize 100 and strideCount 4 give 400 pairs, which workers run in 4 strides of
    // 100.
    final int size = config.strideSize * config.strideCount;
    S1_L2_L3__S2_S1__S3_Test[] ss = new S1_L2_L3__S2_S1__S3_Test[size];
    LLLLL_Result[] rs = new LLLLL_Result[size];
    for (int c = 0; c < size; c++) {
      ss[c] = new S1_L2_L3__S2_S1__S3_Test();
      rs[c] = new LLLLL_Result();
    }
    // The first sync is built with stopping false, so workers always finish at least one clearing
    // round before they can see a stop.
    workerSync = new WorkerSync(false, THREADS, config.spinLoopStyle);
    control.stopping = false;
    if (config.localAffinity) {
      // Binding failures are ignored; the run goes on unbound.
      try { AffinitySupport.tryBind(); } catch (Exception e) {}
    }
    ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<>(THREADS);
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    for (CounterThread<LLLLL_Result> t : threads) {
      t.start();
    }
    // A time of zero or less skips the sleep, so stopping is raised right after the threads start.
    if (config.time > 0) {
      try { TimeUnit.MILLISECONDS.sleep(config.time); } catch (InterruptedException e) { /* ignore */ }
    }
    // Workers read this flag only when a new WorkerSync is built, so it takes effect from the
    // round after the next sync swap.
    control.stopping = true;
    return threads;
  }

  /**
   * Arbitrates and records this thread's third of the pairs without clearing them, for the final
   * round.
   */
  public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, S1_L2_L3__S2_S1__S3_Test[] ss, LLLLL_Result[] rs, S1_L2_L3__S2_S1__S3_Test s, int size, int threadId) {
    // Multiplying before dividing makes the thirds cover every index exactly once. Example: with
    // size 400, thread 0 gets 0 to 133, thread 1 gets 133 to 266 and thread 2 gets 266 to 400.
    int strideStart = (threadId*size / THREADS);
    int strideEnd = ((threadId+1)*size / THREADS);
    for (int c = strideStart; c < strideEnd; c++) {
      LLLLL_Result r = rs[c];
      ss[c].arbiter(r);
      counter.record(r, 1L);
    }
  }

  /**
   * Arbitrates and records this thread's third, then resets both the state fields and the result
   * fields to null so the pair can be reused in the next round.
   */
  public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, S1_L2_L3__S2_S1__S3_Test[] ss, LLLLL_Result[] rs, S1_L2_L3__S2_S1__S3_Test s, int size, int threadId) {
    int strideStart = (threadId*size / THREADS);
    int strideEnd = ((threadId+1)*size / THREADS);
    for (int c = strideStart; c < strideEnd; c++) {
      LLLLL_Result r = rs[c];
      S1_L2_L3__S2_S1__S3_Test sc = ss[c];
      sc.arbiter(r);
      sc.x1 = null;
      sc.x2 = null;
      sc.x3 = null;
      // The result is recorded before its fields are cleared; the same result object is reused
      // next round.
      counter.record(r, 1L);
      r.r1 = null;
      r.r2 = null;
      r.r3 = null;
      r.r4 = null;
      r.r5 = null;
    }
  }

  /**
   * Worker for actor1. It binds to localAffinityMap[0] and consumes the first third of the pairs.
   */
  public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
    S1_L2_L3__S2_S1__S3_Test[] ss;
    LLLLL_Result[] rs;
    S1_L2_L3__S2_S1__S3_Test s;

    public EvbelixThread_actor1(S1_L2_L3__S2_S1__S3_Test[] ss, LLLLL_Result[] rs, S1_L2_L3__S2_S1__S3_Test s) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public Counter<LLLLL_Result> internalRun() {
      return evbelix_iteration_actor1();
    }
    private Counter<LLLLL_Result> evbelix_iteration_actor1() {
      // Every worker derives the same size and stride from config, so they walk the pairs in step.
      final int size = config.strideSize * config.strideCount;
      final int stride = config.strideSize;
      final Counter<LLLLL_Result> counterResult = new Counter<LLLLL_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      do {
        // The sync is read once per round, so a replacement published mid-round is not used until
        // the next iteration.
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        // The checkpoint grows by THREADS per stride, giving every worker the same target for the
        // same stride. Example: 3 after the first stride, 6 after the second.
        for (int n = 0; n < size; n += stride) {
          evbelix_stride_actor1(n, n + stride);
          checkpoint += THREADS;
          sync.awaitCheckpoint(checkpoint);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counterResult, ss, rs, null, size, 0);
          return counterResult;
        }
        evbelix_consume_reinit(counterResult, ss, rs, null, size, 0);
        // The worker for which tryStartUpdate returns true publishes a new sync carrying the
        // current control.stopping value. Every worker then calls postUpdate on the old sync.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, THREADS, config.spinLoopStyle);
        }
        sync.postUpdate();
      } while (true);
    }

    /**
     * Runs actor1 on each pair in the half-open range from start to end, with its result object.
     */
    private void evbelix_stride_actor1(int start, int end) {
      final S1_L2_L3__S2_S1__S3_Test[] ss = this.ss;
      final LLLLL_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
        S1_L2_L3__S2_S1__S3_Test s = ss[c];
        LLLLL_Result r = rs[c];
        int l = r.evbelix_trap;
        s.actor1(r);
      }
    }

    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
      this.s = null;
    }
  }

  /**
   * Worker for actor2. It binds to localAffinityMap[1] and consumes the second third of the pairs.
   */
  public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
    S1_L2_L3__S2_S1__S3_Test[] ss;
    LLLLL_Result[] rs;
    S1_L2_L3__S2_S1__S3_Test s;

    public EvbelixThread_actor2(S1_L2_L3__S2_S1__S3_Test[] ss, LLLLL_Result[] rs, S1_L2_L3__S2_S1__S3_Test s) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public Counter<LLLLL_Result> internalRun() {
      return evbelix_iteration_actor2();
    }
    private Counter<LLLLL_Result> evbelix_iteration_actor2() {
      final int size = config.strideSize * config.strideCount;
      final int stride = config.strideSize;
      final Counter<LLLLL_Result> counterResult = new Counter<LLLLL_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      do {
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int n = 0; n < size; n += stride) {
          evbelix_stride_actor2(n, n + stride);
          checkpoint += THREADS;
          sync.awaitCheckpoint(checkpoint);
        }
        // The stop check comes after the whole round, so the final round's writes are arbitrated
        // too.
        if (sync.stopping) {
          evbelix_ni_consume_final(counterResult, ss, rs, null, size, 1);
          return counterResult;
        }
        evbelix_consume_reinit(counterResult, ss, rs, null, size, 1);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, THREADS, config.spinLoopStyle);
        }
        sync.postUpdate();
      } while (true);
    }

    /**
     * Only the state is needed, because actor2 writes no results.
     */
    private void evbelix_stride_actor2(int start, int end) {
      final S1_L2_L3__S2_S1__S3_Test[] ss = this.ss;
      final LLLLL_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
        S1_L2_L3__S2_S1__S3_Test s = ss[c];
        s.actor2();
      }
    }

    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
      this.s = null;
    }
  }

  /**
   * Worker for actor3. It binds to localAffinityMap[2] and consumes the last third of the pairs.
   */
  public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
    S1_L2_L3__S2_S1__S3_Test[] ss;
    LLLLL_Result[] rs;
    S1_L2_L3__S2_S1__S3_Test s;

    public EvbelixThread_actor3(S1_L2_L3__S2_S1__S3_Test[] ss, LLLLL_Result[] rs, S1_L2_L3__S2_S1__S3_Test s) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public Counter<LLLLL_Result> internalRun() {
      return evbelix_iteration_actor3();
    }
    private Counter<LLLLL_Result> evbelix_iteration_actor3() {
      final int size = config.strideSize * config.strideCount;
      final int stride = config.strideSize;
      final Counter<LLLLL_Result> counterResult = new Counter<LLLLL_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }
      do {
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int n = 0; n < size; n += stride) {
          evbelix_stride_actor3(n, n + stride);
          checkpoint += THREADS;
          sync.awaitCheckpoint(checkpoint);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counterResult, ss, rs, null, size, 2);
          return counterResult;
        }
        // Clearing happens before the sync swap, so this third is reset before any worker moves on
        // to the next round's sync.
        evbelix_consume_reinit(counterResult, ss, rs, null, size, 2);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, THREADS, config.spinLoopStyle);
        }
        sync.postUpdate();
      } while (true);
    }

    /**
     * Runs actor3 on each state in the half-open range from start to end.
     */
    private void evbelix_stride_actor3(int start, int end) {
      final S1_L2_L3__S2_S1__S3_Test[] ss = this.ss;
      final LLLLL_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
        S1_L2_L3__S2_S1__S3_Test s = ss[c];
        s.actor3();
      }
    }

    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
      this.s = null;
    }
  }

}
