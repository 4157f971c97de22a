/*
 * Drives a four-actor concurrency test against L1_L1__L2_L1__S1__S2_Test instances and tallies
 * each IIIIII_Result outcome in a Counter. sanityCheck first runs every actor once on its own
 * thread, then hands a TestResourceEstimator to config.adjustStrideCount so stride sizing can use
 * measured allocation and time. internalRun allocates strideSize*strideCount test/result pairs and
 * starts four CounterThreads that sweep them stride by stride through a shared volatile
 * WorkerSync. It then sleeps for config.time milliseconds and raises control.stopping. Between
 * sweeps each worker runs arbiter on, records and resets its own quarter of the pairs, and one
 * worker publishes a fresh WorkerSync carrying the current stop flag.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIIII_Result;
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

public final class L1_L1__L2_L1__S1__S2_Test_jcstress extends Runner<IIIIII_Result> {
  /**
   * Replaced once per round by whichever worker wins tryStartUpdate; volatile so the other workers
   * see the new object when they read it at the start of their next round.
   */
  volatile WorkerSync workerSync;

  public L1_L1__L2_L1__S1__S2_Test_jcstress(ForkedTestConfig conf) { super(conf); }

  @Override
  public void sanityCheck(Counter<IIIIII_Result> counter) throws Throwable {
    // The API check rethrows any actor failure, so a failing actor ends sanityCheck before the
    // resource check and stride sizing start.
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Runs actor1 once on the shared instance; t is only cleared by purge, and every API-check
   * caller passes null for it.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_L1__L2_L1__S1__S2_Test t;
    L1_L1__L2_L1__S1__S2_Test s;
    IIIIII_Result r;

    public EvbelixThread_APICheck_actor1(L1_L1__L2_L1__S1__S2_Test t, L1_L1__L2_L1__S1__S2_Test s, IIIIII_Result r) {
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

  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_L1__L2_L1__S1__S2_Test t;
    L1_L1__L2_L1__S1__S2_Test s;
    IIIIII_Result r;

    public EvbelixThread_APICheck_actor2(L1_L1__L2_L1__S1__S2_Test t, L1_L1__L2_L1__S1__S2_Test s, IIIIII_Result r) {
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

  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    L1_L1__L2_L1__S1__S2_Test t;
    L1_L1__L2_L1__S1__S2_Test s;
    IIIIII_Result r;

    public EvbelixThread_APICheck_actor3(L1_L1__L2_L1__S1__S2_Test t, L1_L1__L2_L1__S1__S2_Test s, IIIIII_Result r) {
      super("EvbelixThread_APICheck_actor3");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      // actor3 takes no result argument, so r is held here only to be cleared by purge.
      s.actor3();
    }

    @Override
    public void purge() {
      t = null;
      s = null;
      r = null;
    }
  }

  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    L1_L1__L2_L1__S1__S2_Test t;
    L1_L1__L2_L1__S1__S2_Test s;
    IIIIII_Result r;

    public EvbelixThread_APICheck_actor4(L1_L1__L2_L1__S1__S2_Test t, L1_L1__L2_L1__S1__S2_Test s, IIIIII_Result r) {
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
   * All four threads share one test instance and one result, so the actors can interleave on the
   * same state; arbiter runs only after the joins, and exactly one outcome is recorded.
   */
  private void evbelix_sanityCheck_API(Counter<IIIIII_Result> counter) throws Throwable {
    L1_L1__L2_L1__S1__S2_Test s = new L1_L1__L2_L1__S1__S2_Test();
    IIIIII_Result r = new IIIIII_Result();
    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
    VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
    VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

    t1.start();
    t2.start();
    t3.start();
    t4.start();

    // Joins in actor order; a throwable from an earlier thread is rethrown before the later
    // threads are joined or purged.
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
    // Thread.join gives happens-before, so arbiter sees the final writes of all four actors.
    s.arbiter(r);
    counter.record(r, 1L);
  }

  /**
   * Resource-check worker: runs actor1 over the first strideSize pairs and returns the difference
   * of two AllocProfileSupport byte readings taken around that loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_L1__L2_L1__S1__S2_Test[] ss;
    IIIIII_Result[] rs;
    int strideSize;

    public EvbelixThread_ResourceCheck_actor1(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int strideSize) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.strideSize = strideSize;
    }

    @Override
    public long internalRun() {
      long allocs = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, strideSize);
      return AllocProfileSupport.getAllocatedBytes() - allocs;
    }

    /**
     * Indexes both arrays up to strideSize-1 with no bounds check, so strideSize must not exceed
     * either array's length; TestResourceEstimator passes the array size itself.
     */
    private void evbelix_check_actor1(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int strideSize) {
      for (int c = 0; c < strideSize; c++) {
        ss[c].actor1(rs[c]);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_L1__L2_L1__S1__S2_Test[] ss;
    IIIIII_Result[] rs;
    int strideSize;

    public EvbelixThread_ResourceCheck_actor2(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int strideSize) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.strideSize = strideSize;
    }

    @Override
    public long internalRun() {
      long allocs = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, strideSize);
      return AllocProfileSupport.getAllocatedBytes() - allocs;
    }

    private void evbelix_check_actor2(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int strideSize) {
      for (int c = 0; c < strideSize; c++) {
        ss[c].actor2(rs[c]);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Same measurement as the actor1 worker, but actor3 is called without a result, so rs is never
   * indexed.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_L1__L2_L1__S1__S2_Test[] ss;
    IIIIII_Result[] rs;
    int strideSize;

    public EvbelixThread_ResourceCheck_actor3(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int strideSize) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.strideSize = strideSize;
    }

    @Override
    public long internalRun() {
      long allocs = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, strideSize);
      return AllocProfileSupport.getAllocatedBytes() - allocs;
    }

    private void evbelix_check_actor3(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int strideSize) {
      for (int c = 0; c < strideSize; c++) {
        ss[c].actor3();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    L1_L1__L2_L1__S1__S2_Test[] ss;
    IIIIII_Result[] rs;
    int strideSize;

    public EvbelixThread_ResourceCheck_actor4(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int strideSize) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.strideSize = strideSize;
    }

    @Override
    public long internalRun() {
      long allocs = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, strideSize);
      return AllocProfileSupport.getAllocatedBytes() - allocs;
    }

    private void evbelix_check_actor4(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, int strideSize) {
      for (int c = 0; c < strideSize; c++) {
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
   * Runs one trial of size pairs for config.adjustStrideCount: allocs[0] accumulates bytes and
   * allocs[1] nanoseconds, each added to rather than overwritten.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<IIIIII_Result> counter;

    public TestResourceEstimator(Counter<IIIIII_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] allocs) {
      long time1 = System.nanoTime();
      long l1 = AllocProfileSupport.getAllocatedBytes();
      L1_L1__L2_L1__S1__S2_Test[] ss = new L1_L1__L2_L1__S1__S2_Test[size];
      IIIIII_Result[] rs = new IIIIII_Result[size];
      for (int c = 0; c < size; c++) {
        L1_L1__L2_L1__S1__S2_Test s = new L1_L1__L2_L1__S1__S2_Test();
        rs[c] = new IIIIII_Result();
        ss[c] = s;
      }
      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
      LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
      t1.start();
      t2.start();
      t3.start();
      t4.start();
      // An interrupted join skips that thread's result and purge but still moves on to the next
      // thread.
      try {
        t1.join();
        allocs[0] += t1.result();
        t1.purge();
      } catch (InterruptedException ie) {
        // Interrupted.
      }
      try {
        t2.join();
        allocs[0] += t2.result();
        t2.purge();
      } catch (InterruptedException ie) {
        // Interrupted.
      }
      try {
        t3.join();
        allocs[0] += t3.result();
        t3.purge();
      } catch (InterruptedException ie) {
        // Interrupted.
      }
      try {
        t4.join();
        allocs[0] += t4.result();
        t4.purge();
      } catch (InterruptedException ie) {
        // Interrupted.
      }
      // arbiter runs only after the joins, then every pair is recorded, so each trial adds size
      // outcomes to counter.
      for (int c = 0; c < size; c++) {
        ss[c].arbiter(rs[c]);
      }
      for (int c = 0; c < size; c++) {
        counter.record(rs[c], 1L);
      }
      long time2 = System.nanoTime();
      long l2 = AllocProfileSupport.getAllocatedBytes();
      // The whole-trial allocation, including the arrays and objects built above, is added to
      // allocs[0] on top of the per-thread sums already there.
      allocs[0] += (l2 - l1);
      allocs[1] += (time2 - time1);
    }
  }

  /**
   * config.adjustStrideCount decides how runWith is called; the counter given here receives the
   * outcomes of every trial it runs.
   */
  private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  @Override
  public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
    // Total number of pairs; each worker walks all of them, strideSize at a time, in every round.
    int count = (config.strideSize * config.strideCount);

    L1_L1__L2_L1__S1__S2_Test[] ss = new L1_L1__L2_L1__S1__S2_Test[count];
    IIIIII_Result[] rs = new IIIIII_Result[count];

    for (int c = 0; c < count; c++) {
      ss[c] = new L1_L1__L2_L1__S1__S2_Test();
      rs[c] = new IIIIII_Result();
    }

    // The first WorkerSync is always created not stopping; 4 matches the number of worker threads
    // added below.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

    // Cleared before the threads start, since each successor WorkerSync copies this flag when a
    // round ends.
    control.stopping = false;

    // A binding failure is ignored and the run proceeds; workers still call AffinitySupport.bind
    // themselves when localAffinity is set.
    if (config.localAffinity) {
      try {
          AffinitySupport.tryBind();
      } catch (Exception e) {
          // ignore
      }
    }

    ArrayList<CounterThread<IIIIII_Result>> threads = new ArrayList<>(4);

    // Every worker gets the same two arrays, so pair c is shared by all four actors; t is null for
    // each.
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    threads.add(new EvbelixThread_actor4(ss, rs, null));

    for (CounterThread<IIIIII_Result> r : threads) r.start();

    // Every run makes at least two full sweeps: the initial WorkerSync never carries stopping, so
    // the stop is seen only through a successor built after this flag is raised. With time 0,
    // round one runs under the initial sync, round two under a stopping successor, then workers
    // exit.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // Could be interrupted on timeout
      }
    }

    control.stopping = true;

    // Returns while workers may still be running; each exits on its own once it finishes a round
    // under a stopping WorkerSync.
    return threads;
  }

  /**
   * Records this worker's quarter of the pairs after the last sweep without resetting them. The
   * bounds split strideSize (here always the total pair count) by integer division so the four
   * slices tile it exactly: for 10 pairs, tid 0 gets 0..2, tid 1 gets 2..5, tid 2 gets 5..7 and
   * tid 3 gets 7..10.
   */
  public static void evbelix_ni_consume_final(Counter<IIIIII_Result> counter, L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L1__S1__S2_Test sample, int strideSize, int tid) {
    int c0 = (strideSize * tid) / 4;
    int c1 = (strideSize * (tid + 1)) / 4;
    for (int c = c0; c < c1; c++) {
      IIIIII_Result r = rs[c];
      ss[c].arbiter(r);
      counter.record(r, 1L);
    }
  }

  /**
   * Same slicing as evbelix_ni_consume_final, but readies each pair for the next sweep: arbiter
   * reads the test state before x1 and x2 are zeroed, and the result is recorded before its six
   * fields are cleared; swapping either order would judge or record zeroed values.
   */
  public static void evbelix_consume_reinit(Counter<IIIIII_Result> counter, L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L1__S1__S2_Test sample, int strideSize, int tid) {
    int c0 = (strideSize * tid) / 4;
    int c1 = (strideSize * (tid + 1)) / 4;
    for (int c = c0; c < c1; c++) {
      IIIIII_Result r = rs[c];
      L1_L1__L2_L1__S1__S2_Test s = ss[c];
      s.arbiter(r);
      s.x1 = 0; s.x2 = 0;
      counter.record(r, 1L);
      r.r1 = 0; r.r2 = 0; r.r3 = 0; r.r4 = 0; r.r5 = 0; r.r6 = 0; 
    }
  }

  /**
   * Non-static so it can read the runner's config, control and workerSync; the other three workers
   * differ only in which actor they call, which localAffinityMap slot they bind to and which tid
   * slice they consume.
   */
  public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
    L1_L1__L2_L1__S1__S2_Test[] ss;
    IIIIII_Result[] rs;
    L1_L1__L2_L1__S1__S2_Test t;

    public EvbelixThread_actor1(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L1__S1__S2_Test t) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.t = t;
    }

    @Override
    public Counter<IIIIII_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private Counter<IIIIII_Result> evbelix_iteration_actor1() {
      int strideLimit = (config.strideSize * config.strideCount);
      int strideSize = config.strideSize;
      Counter<IIIIII_Result> counter = new Counter<IIIIII_Result>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[0]);
      }

      while (true) {
        // Read once per round, so every stride and the stop test of this round use the same
        // WorkerSync even after another worker publishes its successor.
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int strideIndex = 0; strideIndex < strideLimit; strideIndex += strideSize) {
          evbelix_stride_actor1(strideIndex, strideIndex + strideSize);
          // The awaited value rises by 4, the worker count, per stride: with strideCount 3 one
          // round awaits 4, 8 and 12.
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }
        // Only a WorkerSync created after control.stopping was set carries stopping; then the last
        // sweep's pairs are recorded without reset and the counter is returned.
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, strideLimit, 0);
          return counter;
        }
        evbelix_consume_reinit(counter, ss, rs, null, strideLimit, 0);
        // Only the worker for which tryStartUpdate succeeds publishes the next WorkerSync, copying
        // the current stop flag; every worker then calls postUpdate on the old one before its next
        // round.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    /**
     * Runs actor1 on pairs start to end-1 of the shared arrays; the other workers run their actors
     * over the same indices.
     */
    private void evbelix_stride_actor1(int start, int end) {
      L1_L1__L2_L1__S1__S2_Test[] ss = this.ss;
      IIIIII_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
        L1_L1__L2_L1__S1__S2_Test s = ss[c];
        IIIIII_Result r = rs[c];
        int evbelix_trap = r.evbelix_trap;
        s.actor1(r);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      t = null;
    }
  }

  public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
    L1_L1__L2_L1__S1__S2_Test[] ss;
    IIIIII_Result[] rs;
    L1_L1__L2_L1__S1__S2_Test t;

    public EvbelixThread_actor2(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L1__S1__S2_Test t) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.t = t;
    }

    @Override
    public Counter<IIIIII_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    /**
     * Same round loop as the actor1 worker, binding to localAffinityMap[1] and consuming slice tid
     * 1.
     */
    private Counter<IIIIII_Result> evbelix_iteration_actor2() {
      int strideLimit = (config.strideSize * config.strideCount);
      int strideSize = config.strideSize;
      Counter<IIIIII_Result> counter = new Counter<IIIIII_Result>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }

      while (true) {
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int strideIndex = 0; strideIndex < strideLimit; strideIndex += strideSize) {
          evbelix_stride_actor2(strideIndex, strideIndex + strideSize);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, strideLimit, 1);
          return counter;
        }
        evbelix_consume_reinit(counter, ss, rs, null, strideLimit, 1);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    private void evbelix_stride_actor2(int start, int end) {
      L1_L1__L2_L1__S1__S2_Test[] ss = this.ss;
      IIIIII_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
        L1_L1__L2_L1__S1__S2_Test s = ss[c];
        IIIIII_Result r = rs[c];
        int evbelix_trap = r.evbelix_trap;
        s.actor2(r);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      t = null;
    }
  }

  public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
    L1_L1__L2_L1__S1__S2_Test[] ss;
    IIIIII_Result[] rs;
    L1_L1__L2_L1__S1__S2_Test t;

    public EvbelixThread_actor3(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L1__S1__S2_Test t) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.t = t;
    }

    @Override
    public Counter<IIIIII_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    /**
     * Same round loop as the actor1 worker, binding to localAffinityMap[2] and consuming slice tid
     * 2.
     */
    private Counter<IIIIII_Result> evbelix_iteration_actor3() {
      int strideLimit = (config.strideSize * config.strideCount);
      int strideSize = config.strideSize;
      Counter<IIIIII_Result> counter = new Counter<IIIIII_Result>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }

      while (true) {
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int strideIndex = 0; strideIndex < strideLimit; strideIndex += strideSize) {
          evbelix_stride_actor3(strideIndex, strideIndex + strideSize);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, strideLimit, 2);
          return counter;
        }
        evbelix_consume_reinit(counter, ss, rs, null, strideLimit, 2);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    /**
     * Calls actor3, which takes no result, on each pair from start to end-1.
     */
    private void evbelix_stride_actor3(int start, int end) {
      L1_L1__L2_L1__S1__S2_Test[] ss = this.ss;
      IIIIII_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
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

  public class EvbelixThread_actor4 extends CounterThread<IIIIII_Result> {
    L1_L1__L2_L1__S1__S2_Test[] ss;
    IIIIII_Result[] rs;
    L1_L1__L2_L1__S1__S2_Test t;

    public EvbelixThread_actor4(L1_L1__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L1__L2_L1__S1__S2_Test t) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.t = t;
    }

    @Override
    public Counter<IIIIII_Result> internalRun() {
      return evbelix_iteration_actor4();
    }

    /**
     * Same round loop as the actor1 worker, binding to localAffinityMap[3] and consuming slice tid
     * 3, the slice that ends at the last pair.
     */
    private Counter<IIIIII_Result> evbelix_iteration_actor4() {
      int strideLimit = (config.strideSize * config.strideCount);
      int strideSize = config.strideSize;
      Counter<IIIIII_Result> counter = new Counter<IIIIII_Result>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[3]);
      }

      while (true) {
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int strideIndex = 0; strideIndex < strideLimit; strideIndex += strideSize) {
          evbelix_stride_actor4(strideIndex, strideIndex + strideSize);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, strideLimit, 3);
          return counter;
        }
        evbelix_consume_reinit(counter, ss, rs, null, strideLimit, 3);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    private void evbelix_stride_actor4(int start, int end) {
      L1_L1__L2_L1__S1__S2_Test[] ss = this.ss;
      IIIIII_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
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
