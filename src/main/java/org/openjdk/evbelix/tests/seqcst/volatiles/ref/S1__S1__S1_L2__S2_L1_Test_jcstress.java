/*
 * Runs a four-actor concurrency test over S1__S1__S1_L2__S2_L1_Test instances and counts the
 * LLLL_Result each one produces. sanityCheck first runs one instance on four plain threads, so any
 * exception surfaces. It then hands a TestResourceEstimator to the config so the stride count can
 * be adjusted. internalRun fills arrays of strideSize * strideCount fresh instances and results
 * and starts four inner worker threads; each calls one actor method on every instance, stride by
 * stride, meeting at WorkerSync checkpoints. Between rounds each worker runs arbiter and records
 * results for its quarter of the arrays, and a round whose sync is stopping returns that worker's
 * counter.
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

public final class S1__S1__S1_L2__S2_L1_Test_jcstress extends Runner<LLLL_Result> {
  /**
   * Shared by all four workers and volatile, so a replacement installed by whichever worker wins
   * tryStartUpdate is seen by the others when they read it at the start of their next round.
   */
  volatile WorkerSync workerSync;

  /* SANITY checks */

  public S1__S1__S1_L2__S2_L1_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
    // The API check runs first, so a Throwable from an actor or arbiter propagates out before any
    // sizing work is done.
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

/**
 * Runs actor1 once on the shared instance s; purge nulls t, s and r after the join so the thread
 * object no longer keeps the test instance reachable.
 */
private static class EvbelixThread_APICheck_actor1 extends VoidThread {
  S1__S1__S1_L2__S2_L1_Test t;
  S1__S1__S1_L2__S2_L1_Test s;
  LLLL_Result r;

  public EvbelixThread_APICheck_actor1(
      S1__S1__S1_L2__S2_L1_Test t,
      S1__S1__S1_L2__S2_L1_Test s,
      LLLL_Result r) {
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

/**
 * Same shape as the actor1 check thread but calls actor2, which likewise takes no result argument.
 */
private static class EvbelixThread_APICheck_actor2 extends VoidThread {
  S1__S1__S1_L2__S2_L1_Test t;
  S1__S1__S1_L2__S2_L1_Test s;
  LLLL_Result r;

  public EvbelixThread_APICheck_actor2(
      S1__S1__S1_L2__S2_L1_Test t,
      S1__S1__S1_L2__S2_L1_Test s,
      LLLL_Result r) {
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
 * Passes the shared result r to actor3, so this thread and the actor4 thread write into the same
 * LLLL_Result that arbiter later completes.
 */
private static class EvbelixThread_APICheck_actor3 extends VoidThread {
  S1__S1__S1_L2__S2_L1_Test t;
  S1__S1__S1_L2__S2_L1_Test s;
  LLLL_Result r;

  public EvbelixThread_APICheck_actor3(
      S1__S1__S1_L2__S2_L1_Test t,
      S1__S1__S1_L2__S2_L1_Test s,
      LLLL_Result r) {
    super("EvbelixThread_APICheck_actor3");
    this.t = t;
    this.s = s;
    this.r = r;
  }

  @Override
  public void internalRun() {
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
  S1__S1__S1_L2__S2_L1_Test t;
  S1__S1__S1_L2__S2_L1_Test s;
  LLLL_Result r;

  public EvbelixThread_APICheck_actor4(
      S1__S1__S1_L2__S2_L1_Test t,
      S1__S1__S1_L2__S2_L1_Test s,
      LLLL_Result r) {
    super("EvbelixThread_APICheck_actor4");
    this.t = t;
    this.s = s;
    this.r = r;
  }

  @Override
  public void internalRun() {
    s.actor4(r);
  }

  @Override
  public void purge() {
    t = null;
    s = null;
    r = null;
  }
}

  /**
   * Runs the four actors once, concurrently, on a single fresh instance and rethrows any Throwable
   * an actor thread recorded; t is passed as null because these threads never read it.
   */
  private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
    S1__S1__S1_L2__S2_L1_Test s = new S1__S1__S1_L2__S2_L1_Test();
    LLLL_Result r = new LLLL_Result();
    VoidThread sct1 = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread sct2 = new EvbelixThread_APICheck_actor2(null, s, r);
    VoidThread sct3 = new EvbelixThread_APICheck_actor3(null, s, r);
    VoidThread sct4 = new EvbelixThread_APICheck_actor4(null, s, r);

    // All four are started before any join, so the actors can overlap on s.
    sct1.start();
    sct2.start();
    sct3.start();
    sct4.start();

    // Threads are joined in actor order; the first throwable found in that order is thrown at
    // once, and the remaining threads are not joined here.
    sct1.join();
    if (sct1.throwable() != null) {
      throw sct1.throwable();
    }
    sct1.purge();
    sct2.join();
    if (sct2.throwable() != null) {
      throw sct2.throwable();
    }
    sct2.purge();
    sct3.join();
    if (sct3.throwable() != null) {
      throw sct3.throwable();
    }
    sct3.purge();
    sct4.join();
    if (sct4.throwable() != null) {
      throw sct4.throwable();
    }
    sct4.purge();
    // arbiter runs only after all four joins, so it sees every actor's writes; the filled result
    // is then recorded once.
    s.arbiter(r);
    counter.record(r, 1);
  }

/**
 * Resource-check worker for actor1: walks all size instances and returns how far getAllocatedBytes
 * grew across that loop.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
  S1__S1__S1_L2__S2_L1_Test[] ss;
  LLLL_Result[] rs;
  int size;

  public EvbelixThread_ResourceCheck_actor1(
      S1__S1__S1_L2__S2_L1_Test[] ss,
      LLLL_Result[] rs,
      int size) {
    super("EvbelixThread_ResourceCheck_actor1");
    this.ss = ss;
    this.rs = rs;
    this.size = size;
  }

  @Override
  public long internalRun() {
    long startBytes = AllocProfileSupport.getAllocatedBytes();
    evbelix_check_actor1(ss, rs, size);
    return AllocProfileSupport.getAllocatedBytes() - startBytes;
  }

  private void evbelix_check_actor1(
      S1__S1__S1_L2__S2_L1_Test[] ss,
      LLLL_Result[] rs,
      int size) {
      // size must not exceed ss.length; with size 0 the loop does nothing and only the delta
      // around an empty loop is reported.
      for (int t = 0; t < size; t++) {
        ss[t].actor1();
      }
  }

  @Override
  public void purge() {
    ss = null;
    rs = null;
  }
}

/**
 * Resource-check worker for actor2; like actor1's, it reports the allocation delta around its
 * loop.
 */
private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
  S1__S1__S1_L2__S2_L1_Test[] ss;
  LLLL_Result[] rs;
  int size;

  public EvbelixThread_ResourceCheck_actor2(
      S1__S1__S1_L2__S2_L1_Test[] ss,
      LLLL_Result[] rs,
      int size) {
    super("EvbelixThread_ResourceCheck_actor2");
    this.ss = ss;
    this.rs = rs;
    this.size = size;
  }

  @Override
  public long internalRun() {
    long startBytes = AllocProfileSupport.getAllocatedBytes();
    evbelix_check_actor2(ss, rs, size);
    return AllocProfileSupport.getAllocatedBytes() - startBytes;
  }

  private void evbelix_check_actor2(
      S1__S1__S1_L2__S2_L1_Test[] ss,
      LLLL_Result[] rs,
      int size) {
      for (int t = 0; t < size; t++) {
        ss[t].actor2();
      }
  }

  @Override
  public void purge() {
    ss = null;
    rs = null;
  }
}

/**
 * Each actor3 call gets the result paired with its instance by index, rs[t], unlike actor1 and
 * actor2, which take none.
 */
private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
  S1__S1__S1_L2__S2_L1_Test[] ss;
  LLLL_Result[] rs;
  int size;

  public EvbelixThread_ResourceCheck_actor3(
      S1__S1__S1_L2__S2_L1_Test[] ss,
      LLLL_Result[] rs,
      int size) {
    super("EvbelixThread_ResourceCheck_actor3");
    this.ss = ss;
    this.rs = rs;
    this.size = size;
  }

  @Override
  public long internalRun() {
    long startBytes = AllocProfileSupport.getAllocatedBytes();
    evbelix_check_actor3(ss, rs, size);
    return AllocProfileSupport.getAllocatedBytes() - startBytes;
  }

  private void evbelix_check_actor3(
      S1__S1__S1_L2__S2_L1_Test[] ss,
      LLLL_Result[] rs,
      int size) {
      for (int t = 0; t < size; t++) {
        ss[t].actor3(rs[t]);
      }
  }

  @Override
  public void purge() {
    ss = null;
    rs = null;
  }
}

/**
 * Same as the actor3 resource worker but calls actor4, so both write into the same rs[t] for each
 * index.
 */
private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
  S1__S1__S1_L2__S2_L1_Test[] ss;
  LLLL_Result[] rs;
  int size;

  public EvbelixThread_ResourceCheck_actor4(
      S1__S1__S1_L2__S2_L1_Test[] ss,
      LLLL_Result[] rs,
      int size) {
    super("EvbelixThread_ResourceCheck_actor4");
    this.ss = ss;
    this.rs = rs;
    this.size = size;
  }

  @Override
  public long internalRun() {
    long startBytes = AllocProfileSupport.getAllocatedBytes();
    evbelix_check_actor4(ss, rs, size);
    return AllocProfileSupport.getAllocatedBytes() - startBytes;
  }

  private void evbelix_check_actor4(
      S1__S1__S1_L2__S2_L1_Test[] ss,
      LLLL_Result[] rs,
      int size) {
      for (int t = 0; t < size; t++) {
        ss[t].actor4(rs[t]);
      }
  }

  @Override
  public void purge() {
    ss = null;
    rs = null;
  }
}
    /**
     * Trial run used for sizing: runWith builds size instances, runs the same four-actor work once
     * over all of them, then records every result into the counter given at construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<LLLL_Result> counter;
    public TestResourceEstimator(Counter<LLLL_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] extras) {
      // Time and allocation are read before the arrays are built, so the totals added to extras
      // include setup, the four actor threads and the arbiter pass.
      long startTime = System.nanoTime();
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      S1__S1__S1_L2__S2_L1_Test[] ss = new S1__S1__S1_L2__S2_L1_Test[size];
      LLLL_Result[] rs = new LLLL_Result[size];

      for (int i = 0; i < size; i++) {
        S1__S1__S1_L2__S2_L1_Test s = new S1__S1__S1_L2__S2_L1_Test();
        LLLL_Result r = new LLLL_Result();
        ss[i] = s;
        rs[i] = r;
      }
      LongThread sct1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread sct2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      LongThread sct3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
      LongThread sct4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

      sct1.start();
      sct2.start();
      sct3.start();
      sct4.start();

      // Each join adds that thread's own allocation delta to extras[0]; if the join is
      // interrupted, that delta is not added, the thread is not purged, and the run carries on
      // with the next thread.
      try {
        sct1.join();
        extras[0] += sct1.result();
        sct1.purge();
      } catch (InterruptedException e) {
        // do nothing
      }
      try {
        sct2.join();
        extras[0] += sct2.result();
        sct2.purge();
      } catch (InterruptedException e) {
        // do nothing
      }
      try {
        sct3.join();
        extras[0] += sct3.result();
        sct3.purge();
      } catch (InterruptedException e) {
        // do nothing
      }
      try {
        sct4.join();
        extras[0] += sct4.result();
        sct4.purge();
      } catch (InterruptedException e) {
        // do nothing
      }

      // arbiter runs for every index only after all joins, then each result is recorded with count
      // 1.
      for (int i = 0; i < size; i++) {
        ss[i].arbiter(rs[i]);
      }
      for (int i = 0; i < size; i++) {
        counter.record(rs[i], 1);
      }

      long endTime = System.nanoTime();
      long endBytes = AllocProfileSupport.getAllocatedBytes();

      // extras[0] gets the thread-reported deltas plus the whole-run delta, and extras[1] the
      // elapsed nanoseconds; both are added to, not overwritten, so repeated calls accumulate.
      extras[0] += endBytes - startBytes;
      extras[1] += endTime - startTime;
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  @Override
  public ArrayList<CounterThread<LLLL_Result>> internalRun() {
    // For example, strideSize 50 and strideCount 20 give 1000 instance/result pairs, all allocated
    // up front and reused every round; the product is computed in int.
    int totalInvocations = config.strideSize * config.strideCount;
    S1__S1__S1_L2__S2_L1_Test[] ss = new S1__S1__S1_L2__S2_L1_Test[totalInvocations];
    LLLL_Result[] rs = new LLLL_Result[totalInvocations];
    for (int t = 0; t < totalInvocations; t++) {
      S1__S1__S1_L2__S2_L1_Test s = new S1__S1__S1_L2__S2_L1_Test();
      LLLL_Result r = new LLLL_Result();
      ss[t] = s;
      rs[t] = r;
    }

    // Four parties, one per worker; later replacements pass control.stopping as the first
    // argument, and here it is false, matching control.stopping being cleared on the next line.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    control.stopping = false;

    // A failed bind is ignored and the run continues without it.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // do nothing
      }
    }

    ArrayList<CounterThread<LLLL_Result>> list = new ArrayList<>(4);

    // All workers share the same ss and rs arrays; the third argument s is null and the worker
    // loops do not read it.
    CounterThread<LLLL_Result> t1 = new EvbelixThread_actor1(ss, rs, null);
    list.add(t1);
    CounterThread<LLLL_Result> t2 = new EvbelixThread_actor2(ss, rs, null);
    list.add(t2);
    CounterThread<LLLL_Result> t3 = new EvbelixThread_actor3(ss, rs, null);
    list.add(t3);
    CounterThread<LLLL_Result> t4 = new EvbelixThread_actor4(ss, rs, null);
    list.add(t4);

    for (CounterThread<LLLL_Result> t : list) {
      t.start();
    }

    // The main thread only sleeps for config.time milliseconds while workers run rounds; with 0 or
    // less it sets stopping at once, and an interrupt just ends the sleep early.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // do nothing
      }
    }

    // Workers are not halted mid-round: one sees stopping only through the next WorkerSync built
    // after this write, and ends once that sync's round is done. The list is returned while they
    // may still be running.
    control.stopping = true;
    return list;
  }

  /**
   * This is used only on the last round, so it skips the reset that evbelix_consume_reinit does.
   */
  public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, S1__S1__S1_L2__S2_L1_Test[] ss, LLLL_Result[] rs, S1__S1__S1_L2__S2_L1_Test s, int size, int threadNum) {
    // Each worker takes a quarter of the indices: for size 10, threads 0 to 3 get [0,2), [2,5),
    // [5,7) and [7,10). The last bound is size because 4 * size / 4 == size, as long as (threadNum
    // + 1) * size fits in an int, so no index is skipped or shared.
    int before = (threadNum + 0) * size / 4;
    int after  = (threadNum + 1) * size / 4;
    for (int t = before; t < after; t++) {
      LLLL_Result r = rs[t];
      S1__S1__S1_L2__S2_L1_Test c = ss[t];

      c.arbiter(r);
      counter.record(r, 1);
    }
  }

  /**
   * Per-round consumer for this worker's quarter: runs arbiter, records the result, then clears
   * fields so the same objects start from null in the next round.
   */
  public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, S1__S1__S1_L2__S2_L1_Test[] ss, LLLL_Result[] rs, S1__S1__S1_L2__S2_L1_Test s, int size, int threadNum) {
    int before = (threadNum + 0) * size / 4;
    int after  = (threadNum + 1) * size / 4;
    for (int t = before; t < after; t++) {
      LLLL_Result r = rs[t];
      S1__S1__S1_L2__S2_L1_Test c = ss[t];

      c.arbiter(r);

      // x1 and x2 are cleared only after arbiter has read the instance, so they are null again
      // before the actors run next round.
      c.x1 = null;
      c.x2 = null;

      // record is called before r1 to r4 are nulled, so it receives r as the actors and arbiter
      // left it.
      counter.record(r, 1);

      r.r1 = null;
      r.r2 = null;
      r.r3 = null;
      r.r4 = null;
    }
  }

  /**
   * Inner class, so it reads the runner's config, workerSync and control directly. The actor2 to
   * actor4 workers repeat this loop, differing in the actor called, the affinity slot, the quarter
   * consumed and, for actor3 and actor4, the trap read.
   */
  public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
    S1__S1__S1_L2__S2_L1_Test[] ss;
    LLLL_Result[] rs;
    S1__S1__S1_L2__S2_L1_Test s;

    public EvbelixThread_actor1(
        S1__S1__S1_L2__S2_L1_Test[] ss,
        LLLL_Result[] rs,
        S1__S1__S1_L2__S2_L1_Test s) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public Counter<LLLL_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private Counter<LLLL_Result> evbelix_iteration_actor1() {
      int len = config.strideSize * config.strideCount;
      int stride = config.strideSize;

      Counter<LLLL_Result> counter = new Counter<>();

      if (config.localAffinity) {
        // Worker k binds to localAffinityMap[k], so the map must hold at least four entries when
        // localAffinity is set.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }

      while (true) {
        // Reading the field once per round keeps every stride of this round on the same sync, even
        // if another worker installs a new one meanwhile.
        WorkerSync ws = workerSync;

        // After stride k the checkpoint value is 4*(k+1): for strideCount 3 that is 4, 8, 12, and
        // every worker passes the same sequence. Since len is stride times strideCount, c + stride
        // never passes len.
        for (int c = 0, ri = 0; c < len; c += stride, ri += 4) {
          evbelix_stride_actor1(c, c + stride);
          ws.awaitCheckpoint(ri + 4);
        }

        // stopping is read from this round's snapshot, not from control, so a worker ends only in
        // a round whose sync was built after control.stopping became true.
        if (ws.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, len, 0);
          return counter;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, len, 0);
          // Only the caller for which tryStartUpdate returns true builds the next sync, copying
          // control.stopping into it; every worker calls postUpdate either way.
          if (ws.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          ws.postUpdate();
        }
      }
    }

    private void evbelix_stride_actor1(int c, int last) {
      S1__S1__S1_L2__S2_L1_Test[] ss = this.ss;
      LLLL_Result[] rs = this.rs;
      for (int i = c; i < last; i++) {
        ss[i].actor1();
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
   * Same loop as actor1's worker, using affinity slot 1 and consuming the second quarter of the
   * arrays.
   */
  public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
    S1__S1__S1_L2__S2_L1_Test[] ss;
    LLLL_Result[] rs;
    S1__S1__S1_L2__S2_L1_Test s;

    public EvbelixThread_actor2(
        S1__S1__S1_L2__S2_L1_Test[] ss,
        LLLL_Result[] rs,
        S1__S1__S1_L2__S2_L1_Test s) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public Counter<LLLL_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<LLLL_Result> evbelix_iteration_actor2() {
      int len = config.strideSize * config.strideCount;
      int stride = config.strideSize;

      Counter<LLLL_Result> counter = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }

      while (true) {
        WorkerSync ws = workerSync;

        for (int c = 0, ri = 0; c < len; c += stride, ri += 4) {
          evbelix_stride_actor2(c, c + stride);
          ws.awaitCheckpoint(ri + 4);
        }

        if (ws.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, len, 1);
          return counter;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, len, 1);
          if (ws.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          ws.postUpdate();
        }
      }
    }

    private void evbelix_stride_actor2(int c, int last) {
      S1__S1__S1_L2__S2_L1_Test[] ss = this.ss;
      LLLL_Result[] rs = this.rs;
      for (int i = c; i < last; i++) {
        ss[i].actor2();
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
   * Worker for actor3, using slot 2 and the third quarter; its stride hands each instance the
   * result at the same index.
   */
  public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
    S1__S1__S1_L2__S2_L1_Test[] ss;
    LLLL_Result[] rs;
    S1__S1__S1_L2__S2_L1_Test s;

    public EvbelixThread_actor3(
        S1__S1__S1_L2__S2_L1_Test[] ss,
        LLLL_Result[] rs,
        S1__S1__S1_L2__S2_L1_Test s) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public Counter<LLLL_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    private Counter<LLLL_Result> evbelix_iteration_actor3() {
      int len = config.strideSize * config.strideCount;
      int stride = config.strideSize;

      Counter<LLLL_Result> counter = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }

      while (true) {
        WorkerSync ws = workerSync;

        for (int c = 0, ri = 0; c < len; c += stride, ri += 4) {
          evbelix_stride_actor3(c, c + stride);
          ws.awaitCheckpoint(ri + 4);
        }

        if (ws.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, len, 2);
          return counter;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, len, 2);
          if (ws.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          ws.postUpdate();
        }
      }
    }

    private void evbelix_stride_actor3(int c, int last) {
      S1__S1__S1_L2__S2_L1_Test[] ss = this.ss;
      LLLL_Result[] rs = this.rs;
      for (int i = c; i < last; i++) {
        // touch the result before the actor runs
        int trap = rs[i].evbelix_trap;
        // actor3 writes into rs[i], the same object actor4 gets for that index, and the consume
        // step later reads it through arbiter and record.
        ss[i].actor3(rs[i]);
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
   * Worker for actor4, using slot 3 and consuming the last quarter, which always ends at len.
   */
  public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
    S1__S1__S1_L2__S2_L1_Test[] ss;
    LLLL_Result[] rs;
    S1__S1__S1_L2__S2_L1_Test s;

    public EvbelixThread_actor4(
        S1__S1__S1_L2__S2_L1_Test[] ss,
        LLLL_Result[] rs,
        S1__S1__S1_L2__S2_L1_Test s) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public Counter<LLLL_Result> internalRun() {
      return evbelix_iteration_actor4();
    }

    private Counter<LLLL_Result> evbelix_iteration_actor4() {
      int len = config.strideSize * config.strideCount;
      int stride = config.strideSize;

      Counter<LLLL_Result> counter = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[3]);
      }

      while (true) {
        WorkerSync ws = workerSync;

        for (int c = 0, ri = 0; c < len; c += stride, ri += 4) {
          evbelix_stride_actor4(c, c + stride);
          ws.awaitCheckpoint(ri + 4);
        }

        if (ws.stopping) {
          // threadNum 3 gives the range [3*len/4, len), e.g. [750, 1000) for len 1000.
          evbelix_ni_consume_final(counter, ss, rs, null, len, 3);
          return counter;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, len, 3);
          if (ws.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          ws.postUpdate();
        }
      }
    }

    private void evbelix_stride_actor4(int c, int last) {
      S1__S1__S1_L2__S2_L1_Test[] ss = this.ss;
      LLLL_Result[] rs = this.rs;
      for (int i = c; i < last; i++) {
        // touch the result before the actor runs
        int trap = rs[i].evbelix_trap;
        ss[i].actor4(rs[i]);
      }
    }

    /**
     * Dropping the array references lets the instances be collected once the caller no longer
     * holds them, even while this thread object is still referenced.
     */
    @Override
    public void purge() {
      ss = null;
      rs = null;
      s = null;
    }
  }
}
