/*
 * Runs a four-actor concurrency test on instances of L1_S1__L2_S1__S2__S2_Test and tallies the
 * outcomes as IIII_Result counts. sanityCheck first runs all four actors once on a single instance
 * so that exceptions surface. It then times a batch run and measures its allocation through
 * TestResourceEstimator, so config can adjust the stride count. internalRun fills arrays of
 * strideSize * strideCount instances and results, starts one CounterThread per actor, sleeps for
 * config.time milliseconds and raises control.stopping. Workers walk the arrays stride by stride,
 * meeting at WorkerSync checkpoints; at each round end every worker judges and records its own
 * quarter, and resets it unless stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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

public final class L1_S1__L2_S1__S2__S2_Test_jcstress extends Runner<IIII_Result> {
  /**
   * Barrier for the current round. It is volatile because one worker replaces it at each round end
   * and all four re-read it at the start of the next round.
   */
  volatile WorkerSync workerSync;
  public L1_S1__L2_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }
  /**
   * The API check runs before the resource check, so an exception from any actor ends the sanity
   * check before any timing is done.
   */
  @Override
  public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }
  /**
   * Runs actor1 once against the single instance and result shared by all four API-check threads.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_S1__L2_S1__S2__S2_Test t;
    L1_S1__L2_S1__S2__S2_Test s;
    IIII_Result r;
    public EvbelixThread_APICheck_actor1(L1_S1__L2_S1__S2__S2_Test t, L1_S1__L2_S1__S2__S2_Test s, IIII_Result r) {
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
     * Drops the references so the finished thread no longer keeps the instance and result
     * reachable.
     */
    @Override
    public void purge() {
      this.t = null;
      this.s = null;
      this.r = null;
    }
  }
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_S1__L2_S1__S2__S2_Test t;
    L1_S1__L2_S1__S2__S2_Test s;
    IIII_Result r;
    public EvbelixThread_APICheck_actor2(L1_S1__L2_S1__S2__S2_Test t, L1_S1__L2_S1__S2__S2_Test s, IIII_Result r) {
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
      this.t = null;
      this.s = null;
      this.r = null;
    }
  }
  /**
   * Same as the other API-check threads, except that actor3 is invoked without the result object.
   */
  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    L1_S1__L2_S1__S2__S2_Test t;
    L1_S1__L2_S1__S2__S2_Test s;
    IIII_Result r;
    public EvbelixThread_APICheck_actor3(L1_S1__L2_S1__S2__S2_Test t, L1_S1__L2_S1__S2__S2_Test s, IIII_Result r) {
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
      this.t = null;
      this.s = null;
      this.r = null;
    }
  }
  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    L1_S1__L2_S1__S2__S2_Test t;
    L1_S1__L2_S1__S2__S2_Test s;
    IIII_Result r;
    public EvbelixThread_APICheck_actor4(L1_S1__L2_S1__S2__S2_Test t, L1_S1__L2_S1__S2__S2_Test s, IIII_Result r) {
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
      this.t = null;
      this.s = null;
      this.r = null;
    }
  }
  /**
   * Builds one instance and one result, runs the four actors on it concurrently once, then records
   * the arbiter's verdict with weight 1.
   */
  private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
    L1_S1__L2_S1__S2__S2_Test s = new L1_S1__L2_S1__S2__S2_Test();
    IIII_Result r = new IIII_Result();
    VoidThread evbelix_actor1_t = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread evbelix_actor2_t = new EvbelixThread_APICheck_actor2(null, s, r);
    VoidThread evbelix_actor3_t = new EvbelixThread_APICheck_actor3(null, s, r);
    VoidThread evbelix_actor4_t = new EvbelixThread_APICheck_actor4(null, s, r);
    evbelix_actor1_t.start();
    evbelix_actor2_t.start();
    evbelix_actor3_t.start();
    evbelix_actor4_t.start();
    // Joins in actor order and rethrows the first throwable met in that order; any threads after
    // the failing one are left unjoined.
    evbelix_actor1_t.join();
    if (evbelix_actor1_t.throwable() != null) {
      throw evbelix_actor1_t.throwable();
    }
    evbelix_actor1_t.purge();
    evbelix_actor2_t.join();
    if (evbelix_actor2_t.throwable() != null) {
      throw evbelix_actor2_t.throwable();
    }
    evbelix_actor2_t.purge();
    evbelix_actor3_t.join();
    if (evbelix_actor3_t.throwable() != null) {
      throw evbelix_actor3_t.throwable();
    }
    evbelix_actor3_t.purge();
    evbelix_actor4_t.join();
    if (evbelix_actor4_t.throwable() != null) {
      throw evbelix_actor4_t.throwable();
    }
    evbelix_actor4_t.purge();
    // arbiter runs only after all four joins, so it sees every actor's finished writes.
    s.arbiter(r);
    counter.record(r, 1);
  }
  /**
   * Runs actor1 over every index of the shared arrays with no barrier. It returns the difference
   * in AllocProfileSupport's allocated-byte figure taken around the loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_S1__L2_S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor1(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    @Override
    public long internalRun() {
      long before = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - before;
    }
    private void evbelix_check_actor1(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        ss[c].actor1(rs[c]);
      }
    }
    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
    }
  }
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_S1__L2_S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor2(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    @Override
    public long internalRun() {
      long before = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - before;
    }
    private void evbelix_check_actor2(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        ss[c].actor2(rs[c]);
      }
    }
    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
    }
  }
  /**
   * Same as the other resource-check threads, but actor3 takes no result, so rs is held and never
   * indexed.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_S1__L2_S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor3(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    @Override
    public long internalRun() {
      long before = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - before;
    }
    private void evbelix_check_actor3(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        ss[c].actor3();
      }
    }
    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
    }
  }
  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    L1_S1__L2_S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor4(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    @Override
    public long internalRun() {
      long before = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - before;
    }
    private void evbelix_check_actor4(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        ss[c].actor4();
      }
    }
    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
    }
  }
  /**
   * Measures one batch of nIters fresh instances for config.adjustStrideCount. results[0]
   * accumulates allocated bytes and results[1] elapsed nanoseconds, both added onto whatever the
   * caller left there.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<IIII_Result> counter;
    public TestResourceEstimator(Counter<IIII_Result> counter) {
      this.counter = counter;
    }
    @Override
    public void runWith(int nIters, long[] results) {
      // Timing and allocation start before the arrays are built, so the figures include
      // construction, thread start-up, arbitration and recording.
      long time = System.nanoTime();
      long alloc = AllocProfileSupport.getAllocatedBytes();
      L1_S1__L2_S1__S2__S2_Test[] ss = new L1_S1__L2_S1__S2__S2_Test[nIters];
      IIII_Result[] rs = new IIII_Result[nIters];
      for (int c = 0; c < nIters; c++) {
        L1_S1__L2_S1__S2__S2_Test s = new L1_S1__L2_S1__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        rs[c] = r;
        ss[c] = s;
      }
      // All four threads get the same arrays and nIters, so each actor sweeps every index
      // concurrently with the others.
      LongThread evbelix_actor1_t = new EvbelixThread_ResourceCheck_actor1(ss, rs, nIters);
      LongThread evbelix_actor2_t = new EvbelixThread_ResourceCheck_actor2(ss, rs, nIters);
      LongThread evbelix_actor3_t = new EvbelixThread_ResourceCheck_actor3(ss, rs, nIters);
      LongThread evbelix_actor4_t = new EvbelixThread_ResourceCheck_actor4(ss, rs, nIters);
      evbelix_actor1_t.start();
      evbelix_actor2_t.start();
      evbelix_actor3_t.start();
      evbelix_actor4_t.start();
      // If a join is interrupted, that actor's bytes are left out of results[0] and its purge is
      // skipped; the method then moves on to the next actor.
      try {
        evbelix_actor1_t.join();
        results[0] += evbelix_actor1_t.result();
        evbelix_actor1_t.purge();
      } catch (InterruptedException ie) { }
      try {
        evbelix_actor2_t.join();
        results[0] += evbelix_actor2_t.result();
        evbelix_actor2_t.purge();
      } catch (InterruptedException ie) { }
      try {
        evbelix_actor3_t.join();
        results[0] += evbelix_actor3_t.result();
        evbelix_actor3_t.purge();
      } catch (InterruptedException ie) { }
      try {
        evbelix_actor4_t.join();
        results[0] += evbelix_actor4_t.result();
        evbelix_actor4_t.purge();
      } catch (InterruptedException ie) { }
      // Judging starts only after every actor thread has been joined or its join interrupted.
      for (int c = 0; c < nIters; c++) {
        ss[c].arbiter(rs[c]);
      }
      for (int c = 0; c < nIters; c++) {
        counter.record(rs[c], 1);
      }
      time = System.nanoTime() - time;
      alloc = AllocProfileSupport.getAllocatedBytes() - alloc;
      // results[0] receives both the per-thread figures added above and this difference measured
      // across the whole method.
      results[0] += alloc;
      results[1] += time;
    }
  }
  /**
   * The runs the estimator performs also record their outcomes into counter, alongside the API
   * check's single outcome.
   */
  private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
    TestResourceEstimator est = new TestResourceEstimator(counter);
    config.adjustStrideCount(est);
  }
  @Override
  public ArrayList<CounterThread<IIII_Result>> internalRun() {
    // Holds one instance and one result per index. For example, strideSize 50 and strideCount 4
    // give 200 slots, walked as 4 strides of 50 in every round.
    L1_S1__L2_S1__S2__S2_Test[] ss = new L1_S1__L2_S1__S2__S2_Test[config.strideSize * config.strideCount];
    IIII_Result[] rs = new IIII_Result[config.strideSize * config.strideCount];
    for (int c = 0; c < config.strideSize * config.strideCount; c++) {
      ss[c] = new L1_S1__L2_S1__S2__S2_Test();
      rs[c] = new IIII_Result();
    }
    // Creates the first barrier, not stopping and sized for four workers. control.stopping is
    // cleared so a leftover flag does not end the run early.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    control.stopping = false;
    // A binding failure is ignored and the run proceeds unbound.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) { }
    }
    ArrayList<CounterThread<IIII_Result>> threads = new ArrayList();
    // The third argument is null because workers take their instances from ss and never use s.
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    threads.add(new EvbelixThread_actor4(ss, rs, null));
    for (CounterThread t : threads) {
      t.start();
    }
    // The first WorkerSync is built with stopping false, so the stop can reach workers only
    // through a replacement published at a round end.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
      }
    }
    // The workers are not joined here; the returned threads may still be running and stop at a
    // later round end.
    control.stopping = true;
    return threads;
  }
  /**
   * Final pass for worker trap: judges and records its slice with no reset, since no round
   * follows. base * (trap + 1) must fit in an int. With base 10 the bounds are 0, 2, 5, 7 and 10,
   * so trap 1 covers indices 2 to 4.
   */
  public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S1__S2__S2_Test s, int base, int trap) {
    int from = (base * trap) / 4;
    int to = (base * (trap + 1)) / 4;
    for (int c = from; c < to; c++) {
      IIII_Result r = rs[c];
      ss[c].arbiter(r);
      counter.record(r, 1);
    }
  }
  public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S1__S2__S2_Test s, int base, int trap) {
    // Uses the same slicing as evbelix_ni_consume_final, so across the four actors every object
    // is reset exactly once per round and none is touched by two workers.
    int from = (base * trap) / 4;
    int to = (base * (trap + 1)) / 4;
    for (int c = from; c < to; c++) {
      IIII_Result r = rs[c];
      L1_S1__L2_S1__S2__S2_Test s1 = ss[c];
      // arbiter must read the actors' values before x1 and x2 are zeroed for the next round.
      s1.arbiter(r);
      s1.x1 = 0;
      s1.x2 = 0;
      // Recording comes before r1..r4 are cleared, so each slot starts the next round at zero only
      // after its outcome has been tallied.
      counter.record(r, 1);
      r.r1 = 0;
      r.r2 = 0;
      r.r3 = 0;
      r.r4 = 0;
    }
  }
  /**
   * Worker for actor1. It is an inner class so it can read the runner's config, control and
   * current workerSync.
   */
  public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
    L1_S1__L2_S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_S1__L2_S1__S2__S2_Test s;
    public EvbelixThread_actor1(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S1__S2__S2_Test s) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }
    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor1();
    }
    private Counter<IIII_Result> evbelix_iteration_actor1() {
      // Every round covers all indices in strides. For example, nIters 200 with strideSize 50
      // gives checkpoints 4, 8, 12 and 16.
      int nIters = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<IIII_Result> counter = new Counter();
      if (config.localAffinity) {
        // Pinned to entry 0 of localAffinityMap; the workers for actors 2 to 4 use entries 1 to 3.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        // The volatile field is read once per round, so the replacement installed at a round end
        // takes effect only on the next pass.
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int c = 0; c < nIters; c += strideSize) {
          evbelix_stride_actor1(c, c + strideSize);
          // The checkpoint grows by 4, the worker count given to WorkerSync, after every stride,
          // so all four workers wait on the same value at the end of the same stride.
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }
        // The stop decision comes from the round's sync rather than control.stopping, so all four
        // workers take the same branch in the same round.
        if (sync.stopping) {
          // Trap 0 selects the first quarter of the arrays.
          evbelix_ni_consume_final(counter, ss, rs, null, nIters, 0);
          return counter;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, nIters, 0);
          // Only the worker that wins tryStartUpdate publishes the next WorkerSync, carrying
          // control.stopping as it reads now. All four then call postUpdate on the old sync.
          if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      }
    }
    /**
     * Runs actor1 on each instance in [from, to) with the result at the same index.
     */
    private void evbelix_stride_actor1(int from, int to) {
      L1_S1__L2_S1__S2__S2_Test[] ss = this.ss;
      IIII_Result[] rs = this.rs;
      for (int c = from; c < to; c++) {
        L1_S1__L2_S1__S2__S2_Test s = ss[c];
        IIII_Result r = rs[c];
        int trap = r.evbelix_trap;
        s.actor1(r);
      }
    }
    /**
     * Drops this worker's references to the shared arrays.
     */
    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
      this.s = null;
    }
  }
  /**
   * Same round loop as the actor1 worker, using affinity entry 1 and slice 1 at each round end.
   */
  public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
    L1_S1__L2_S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_S1__L2_S1__S2__S2_Test s;
    public EvbelixThread_actor2(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S1__S2__S2_Test s) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }
    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor2();
    }
    private Counter<IIII_Result> evbelix_iteration_actor2() {
      int nIters = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<IIII_Result> counter = new Counter();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int c = 0; c < nIters; c += strideSize) {
          evbelix_stride_actor2(c, c + strideSize);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, nIters, 1);
          return counter;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, nIters, 1);
          if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      }
    }
    /**
     * Runs actor2 on each instance in [from, to) with the result at the same index.
     */
    private void evbelix_stride_actor2(int from, int to) {
      L1_S1__L2_S1__S2__S2_Test[] ss = this.ss;
      IIII_Result[] rs = this.rs;
      for (int c = from; c < to; c++) {
        L1_S1__L2_S1__S2__S2_Test s = ss[c];
        IIII_Result r = rs[c];
        int trap = r.evbelix_trap;
        s.actor2(r);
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
   * Same round loop for actor3, using affinity entry 2 and slice 2; slice 2 is still judged and
   * recorded here even though actor3 takes no result.
   */
  public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
    L1_S1__L2_S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_S1__L2_S1__S2__S2_Test s;
    public EvbelixThread_actor3(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S1__S2__S2_Test s) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }
    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor3();
    }
    private Counter<IIII_Result> evbelix_iteration_actor3() {
      int nIters = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<IIII_Result> counter = new Counter();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }
      while (true) {
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int c = 0; c < nIters; c += strideSize) {
          evbelix_stride_actor3(c, c + strideSize);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, nIters, 2);
          return counter;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, nIters, 2);
          if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      }
    }
    /**
     * actor3 takes no result, so only the instances in [from, to) are touched.
     */
    private void evbelix_stride_actor3(int from, int to) {
      L1_S1__L2_S1__S2__S2_Test[] ss = this.ss;
      IIII_Result[] rs = this.rs;
      for (int c = from; c < to; c++) {
        L1_S1__L2_S1__S2__S2_Test s = ss[c];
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
  /**
   * Same round loop for actor4, using affinity entry 3 and the last slice, which ends exactly at
   * nIters.
   */
  public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
    L1_S1__L2_S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_S1__L2_S1__S2__S2_Test s;
    public EvbelixThread_actor4(L1_S1__L2_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S1__S2__S2_Test s) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }
    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor4();
    }
    private Counter<IIII_Result> evbelix_iteration_actor4() {
      int nIters = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<IIII_Result> counter = new Counter();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[3]);
      }
      while (true) {
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int c = 0; c < nIters; c += strideSize) {
          evbelix_stride_actor4(c, c + strideSize);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, nIters, 3);
          return counter;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, nIters, 3);
          if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      }
    }
    /**
     * actor4, like actor3, is called on each instance in [from, to) without a result.
     */
    private void evbelix_stride_actor4(int from, int to) {
      L1_S1__L2_S1__S2__S2_Test[] ss = this.ss;
      IIII_Result[] rs = this.rs;
      for (int c = from; c < to; c++) {
        L1_S1__L2_S1__S2__S2_Test s = ss[c];
        s.actor4();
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
