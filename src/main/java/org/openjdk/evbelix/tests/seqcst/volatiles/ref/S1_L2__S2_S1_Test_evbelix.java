/*
 * Drives the two-actor test S1_L2__S2_S1_Test. sanityCheck first runs each actor once in its own
 * thread on one shared instance, then hands a TestResourceEstimator to config.adjustStrideCount.
 * internalRun builds strideSize * strideCount instances and result holders, starts two workers
 * over those shared arrays, sleeps for config.time and then sets control.stopping. Each worker
 * calls its actor on every instance, stride by stride, and meets the other at WorkerSync
 * checkpoints. After each round a worker runs the arbiter on its half, records into its own
 * Counter and resets that half, until a sync built after the stop request ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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
 * => Actual test
 *
 * @see org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L2__S2_S1_Test
 */
public final class S1_L2__S2_S1_Test_evbelix extends Runner<LLL_Result> {

  /**
   * Replaced between rounds by whichever actor wins tryStartUpdate. Both actors read it at the
   * start of each round, so it must be volatile for the replacement to be seen.
   */
  volatile WorkerSync workerSync;

  public S1_L2__S2_S1_Test_evbelix(ForkedTestConfig config) {
    super(config);
  }

  /**
   * The API run goes first. If an actor throws there, the exception leaves this method before any
   * resource estimation, and both steps record into the same counter.
   */
  @Override
  public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Runs actor1 once on s in its own thread, passing r for its result; purge drops the references
   * after the join.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    S1_L2__S2_S1_Test t, s;
    LLL_Result r;

    public EvbelixThread_APICheck_actor1(S1_L2__S2_S1_Test t, S1_L2__S2_S1_Test s, LLL_Result r) {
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
   * The actor2 counterpart; actor2 is called with no argument.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    S1_L2__S2_S1_Test t, s;
    LLL_Result r;

    public EvbelixThread_APICheck_actor2(S1_L2__S2_S1_Test t, S1_L2__S2_S1_Test s, LLL_Result r) {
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
   * Runs each actor once on a fresh instance. Either thread's failure is rethrown before the
   * arbiter runs. A test whose actors fail outright therefore stops here rather than in the timed
   * run.
   */
  private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
    // One instance and one result are shared by both threads, so the two actors race on the same
    // fields as in a timed round.
    S1_L2__S2_S1_Test s = new S1_L2__S2_S1_Test();
    LLL_Result r = new LLL_Result();
    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
    t1.start();
    t2.start();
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
    s.arbiter(r);
    // Counted once, with weight 1, alongside the outcomes the estimator records later.
    counter.record(r, 1L);
  }

  /**
   * Runs actor1 over every instance in index order and returns how much
   * AllocProfileSupport.getAllocatedBytes() grew across that loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    S1_L2__S2_S1_Test[] ss;
    LLL_Result[] rs;

    int size;

    public EvbelixThread_ResourceCheck_actor1(S1_L2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long start = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      long end = AllocProfileSupport.getAllocatedBytes();
      // Example: readings of 1000 before and 1600 after return 600.
      return (end - start);
    }

    private void evbelix_check_actor1(S1_L2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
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

  /**
   * The actor2 counterpart; its loop calls actor2 with no result.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    S1_L2__S2_S1_Test[] ss;
    LLL_Result[] rs;

    int size;

    public EvbelixThread_ResourceCheck_actor2(S1_L2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long start = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      long end = AllocProfileSupport.getAllocatedBytes();
      return (end - start);
    }

    private void evbelix_check_actor2(S1_L2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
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
   * Handed to config.adjustStrideCount. Each runWith call builds size fresh instances, runs both
   * actors over all of them at once, then applies the arbiter and records every outcome in
   * counter.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<LLL_Result> counter;

    public TestResourceEstimator(Counter<LLL_Result> counter) {
      this.counter = counter;
    }

    /**
     * results[0] accumulates bytes: each actor's own allocation plus the allocation of the whole
     * run. results[1] accumulates elapsed nanoseconds for the whole run.
     */
    @Override
    public void runWith(int size, long[] results) {
      // Both readings are taken before the arrays are built, so setup time and bytes are part of
      // the totals.
      long gcTime = System.nanoTime();
      long gcMem = AllocProfileSupport.getAllocatedBytes();
      S1_L2__S2_S1_Test[] ss = new S1_L2__S2_S1_Test[size];
      LLL_Result[] rs = new LLL_Result[size];
      for (int i = 0; i < size; i++) {
        S1_L2__S2_S1_Test s = new S1_L2__S2_S1_Test();
        rs[i] = new LLL_Result();
        ss[i] = s;
      }
      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

      t1.start();
      t2.start();
      try {
        // An interrupted join skips this worker's bytes and its purge; the second join and the
        // arbiter pass still run.
        t1.join(); results[0] += t1.result(); t1.purge();
      } catch (InterruptedException ie) {}
      try {
        t2.join(); results[0] += t2.result(); t2.purge();
      } catch (InterruptedException ie) {}

      // The arbiter runs only after both joins, so it sees the final state of every instance.
      for (int i = 0; i < size; i++) {
        ss[i].arbiter(rs[i]);
      }
      // Recording is a separate pass that starts only after every arbiter call.
      for (int i = 0; i < size; i++) {
        counter.record(rs[i], 1L);
      }
      long newGcTime = System.nanoTime();
      long newGcMem = AllocProfileSupport.getAllocatedBytes();
      // Example: 5000 bytes at the start and 9000 here add 4000, on top of the per-actor amounts
      // added above.
      results[0] += newGcMem - gcMem;
      results[1] += newGcTime - gcTime;
    }
  }

  /**
   * The estimator shares the caller's counter, so its outcomes land next to the one from the API
   * check.
   */
  private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  @Override
  public ArrayList<CounterThread<LLL_Result>> internalRun() {
    // Every actor walks all instances, stride by stride. For example, strideSize 100 and
    // strideCount 4 give 400 instances and 4 checkpoints per round.
    int size = config.strideSize * config.strideCount;
    // Built once and reused every round; evbelix_consume_reinit nulls the fields and results
    // between rounds.
    S1_L2__S2_S1_Test[] ss = new S1_L2__S2_S1_Test[size];
    LLL_Result[] rs = new LLL_Result[size];
    for (int i = 0; i < size; i++) {
      S1_L2__S2_S1_Test s = new S1_L2__S2_S1_Test();
      rs[i] = new LLL_Result();
      ss[i] = s;
    }

    // The first argument is what workers later read as sync.stopping, so the first round is never
    // the last; 2 is the number of workers.
    workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

    // Cleared before the workers start, so that rounds keep going until the sleep below ends.
    control.stopping = false;

    
    // Failure to bind is ignored; the run proceeds unbound.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // Continue without binding
      }
    }
    

    // Both workers share ss and rs. test is passed as null, and the consume methods also receive
    // null for it.
    ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(2);
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));

    for (CounterThread ct : threads) {
      ct.start();
    }

    // With a time of zero or less the sleep is skipped, and stopping is set right after the
    // workers start.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // break prematurely
      }
    }

    // Workers see this only through the next WorkerSync they build, so they finish at least the
    // current round.
    control.stopping = true;

    // The threads are returned still running; each one's internalRun returns its Counter when it
    // finishes.
    return threads;
  }

  /**
   * Runs the arbiter on this worker's slice and records each result, with no reset, since the
   * worker returns right after.
   */
  public static void evbelix_ni_consume_final(
      Counter<LLL_Result> ctr, S1_L2__S2_S1_Test[] ss, LLL_Result[] rs, S1_L2__S2_S1_Test test, int size, int id) {
    // Each of the two actors consumes one half, and integer division leaves no gap or overlap. For
    // size 5, id 0 takes 0..1 and id 1 takes 2..4.
    int from = id * size / 2;
    int to = (id + 1) * size / 2;
    for (int i = from; i < to; i++) {
      LLL_Result r = rs[i];
      ss[i].arbiter(r);
      ctr.record(r, 1L);
    }
  }

  /**
   * Unlike the final pass, this resets each instance and result so the next round starts from
   * null.
   */
  public static void evbelix_consume_reinit(
      Counter<LLL_Result> ctr, S1_L2__S2_S1_Test[] ss, LLL_Result[] rs, S1_L2__S2_S1_Test test, int size, int id) {
    // Same split as the final pass, so across both workers every index is consumed once per round.
    int from = id * size / 2;
    int to = (id + 1) * size / 2;
    for (int i = from; i < to; i++) {
      LLL_Result r = rs[i];
      S1_L2__S2_S1_Test s = ss[i];
      // Runs before the fields are nulled, so the arbiter sees this round's state.
      s.arbiter(r);
      // Reset state and result for the next round
      s.x1 = null;
      s.x2 = null;
      // Recorded before r1, r2 and r3 are cleared; the reverse order would count null results.
      ctr.record(r, 1L);
      r.r1 = null;
      r.r2 = null;
      r.r3 = null;
    }
  }

  /**
   * Non-static, so the loop can read config, control and workerSync from the enclosing runner.
   * EvbelixThread_actor2 differs only in its actor call, consume id and affinity slot.
   */
  public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
    S1_L2__S2_S1_Test[] ss;
    LLL_Result[] rs;
    S1_L2__S2_S1_Test test;

    public EvbelixThread_actor1(S1_L2__S2_S1_Test[] ss, LLL_Result[] rs, S1_L2__S2_S1_Test test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<LLL_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private Counter<LLL_Result> evbelix_iteration_actor1() {
      // Same product as in internalRun, so the strides cover ss and rs exactly.
      int size = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      // Each worker counts into its own Counter, so recording needs no sharing between threads.
      Counter<LLL_Result> ctr = new Counter<LLL_Result>();

      
      if (config.localAffinity) {
        // Each actor binds to its own slot in the affinity map: actor1 to 0, actor2 to 1.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      

      // One pass per round; the only exit is the stopping branch below.
      while (true) {
        // Read once per round so that every checkpoint of the round uses the same sync object,
        // even after the other actor replaces the field.
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        // Example: size 400 and stride 100 run 0..99, 100..199, 200..299 and 300..399, awaiting
        // checkpoints 2, 4, 6 and 8.
        for (int s = 0; s < size; s += stride) {
          evbelix_stride_actor1(s, s + stride);
          // Grows by 2 per stride, matching the worker count given to WorkerSync.
          checkpoint += 2;
          // Both workers await the same values, so they move through the round in step, stride by
          // stride.
          sync.awaitCheckpoint(checkpoint);
        }

        // stopping was fixed when this WorkerSync was built. The last round is consumed without
        // reset and the counts are returned.
        if (sync.stopping) {
          // id 0 takes the lower half; the other worker passes id 1.
          S1_L2__S2_S1_Test_evbelix.evbelix_ni_consume_final(ctr, ss, rs, null, size, 0);
          return ctr;
        } else {
          // This half is consumed and reset before postUpdate is called.
          S1_L2__S2_S1_Test_evbelix.evbelix_consume_reinit(ctr, ss, rs, null, size, 0);
          // Only a thread whose tryStartUpdate succeeds publishes the next WorkerSync. Both
          // threads call postUpdate.
          if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      }
    }

    /**
     * Covers indices from `from` inclusive to `to` exclusive; each instance is called with its own
     * result holder.
     */
    private void evbelix_stride_actor1(int from, int to) {
      S1_L2__S2_S1_Test[] ss = this.ss;
      LLL_Result[] rs = this.rs;
      for (int i = from; i < to; i++) {
        S1_L2__S2_S1_Test s = ss[i];
        LLL_Result r = rs[i];
        int evbelix_trap = r.evbelix_trap;
        s.actor1(r);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
  }

  /**
   * Mirror of EvbelixThread_actor1, with consume id 1, affinity slot 1, and actor2 called with no
   * result.
   */
  public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
    S1_L2__S2_S1_Test[] ss;
    LLL_Result[] rs;
    S1_L2__S2_S1_Test test;

    public EvbelixThread_actor2(S1_L2__S2_S1_Test[] ss, LLL_Result[] rs, S1_L2__S2_S1_Test test) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<LLL_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<LLL_Result> evbelix_iteration_actor2() {
      int size = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<LLL_Result> ctr = new Counter<LLL_Result>();

      
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      

      while (true) {
        // Read once per round, as in actor1's loop.
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int s = 0; s < size; s += stride) {
          evbelix_stride_actor2(s, s + stride);
          checkpoint += 2;
          sync.awaitCheckpoint(checkpoint);
        }

        if (sync.stopping) {
          S1_L2__S2_S1_Test_evbelix.evbelix_ni_consume_final(ctr, ss, rs, null, size, 1);
          return ctr;
        } else {
          S1_L2__S2_S1_Test_evbelix.evbelix_consume_reinit(ctr, ss, rs, null, size, 1);
          if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      }
    }

    /**
     * Same index range rule as actor1's stride; only ss is indexed.
     */
    private void evbelix_stride_actor2(int from, int to) {
      S1_L2__S2_S1_Test[] ss = this.ss;
      LLL_Result[] rs = this.rs;
      for (int i = from; i < to; i++) {
        ss[i].actor2();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
  }

}
