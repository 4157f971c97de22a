/*
 * Drives the WeakCompareAndSetPlainDouble state under two concurrent actor threads. Each thread
 * calls its actor method on every slot of shared state and result arrays, then the arbiter reads
 * each slot's double field into the result, and a Counter tallies the distinct outcomes.
 * sanityCheck runs the actors once on a single state and then lets config.adjustStrideCount size
 * the arrays through a measuring estimator. internalRun builds strideSize × strideCount slots,
 * starts both workers and sets control.stopping after config.time ms. The workers meet at
 * WorkerSync checkpoints after each stride, consume and reset their half of the slots between
 * passes, and swap in a fresh shared WorkerSync that carries the stop flag forward.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.WeakCASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZD_Result;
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
 * Runs the WeakCompareAndSetPlainDouble state with two actor threads over arrays of states and results,
 * then has an arbiter read each state once both actors have finished with it.
 */
public final class WeakCompareAndSetPlainDouble_evbelix extends Runner<ZZD_Result> {

  /**
   * Replaced after each pass by whichever worker wins tryStartUpdate. Volatile so the other worker
   * sees the new instance when it starts its next pass.
   */
  volatile WorkerSync workerSync;

  /**
   * The config passed up supplies stride sizes, run time, affinity and spin style to every later
   * method.
   */
  public WeakCompareAndSetPlainDouble_evbelix(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<ZZD_Result> counter) throws Throwable {
    // The API check goes first, so a thrown actor failure ends sanityCheck before any resource
    // measurement.
    evbelix_sanityCheck_API(counter);
    // Both checks add their outcomes to the same counter.
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Runs actor1 once on the single API-check state; purge afterwards drops its three references.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {

    WeakCompareAndSetPlainDouble t;
    WeakCompareAndSetPlainDouble s;
    ZZD_Result r;

    public EvbelixThread_APICheck_actor1(WeakCompareAndSetPlainDouble t, WeakCompareAndSetPlainDouble s, ZZD_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      // A failure here surfaces through throwable(), which evbelix_sanityCheck_API checks after
      // join and rethrows.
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
   * Counterpart wrapper that calls actor2 on the same s and r.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {

    WeakCompareAndSetPlainDouble t;
    WeakCompareAndSetPlainDouble s;
    ZZD_Result r;

    public EvbelixThread_APICheck_actor2(WeakCompareAndSetPlainDouble t, WeakCompareAndSetPlainDouble s, ZZD_Result r) {
      super("EvbelixThread_APICheck_actor2");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      // Works on the same s and r as the actor1 wrapper, so the two calls can race.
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
   * Runs each actor once on a single state and rethrows any actor failure. The arbiter runs only
   * after both threads have joined, so its reading covers both updates.
   */
  private void evbelix_sanityCheck_API(Counter<ZZD_Result> counter) throws Throwable {
    // A single fresh state, so the outcome depends only on these two actor calls.
    WeakCompareAndSetPlainDouble s = new WeakCompareAndSetPlainDouble();
    ZZD_Result r = new ZZD_Result();
    // The first argument is null because these checks use only s and r.
    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
    // Both threads start before the first join, letting the actors overlap.
    t1.start();
    t2.start();
    t1.join();
    if (t1.throwable() != null) {
      throw t1.throwable();
    }
    // Reached only if actor1 left no throwable; purge then releases the references.
    t1.purge();
    t2.join();
    if (t2.throwable() != null) {
      throw t2.throwable();
    }
    t2.purge();
    // The arbiter copies the final double into r, and the one outcome is recorded.
    s.arbiter1(r);
    counter.record(r, 1);
  }

  /**
   * Runs actor1 across all slots and returns the byte difference around the sweep; runWith adds it
   * into metrics[0].
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

    WeakCompareAndSetPlainDouble[] ss;
    ZZD_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetPlainDouble[] ss, ZZD_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long id = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      // Difference of two readings that bracket only the sweep loop.
      return AllocProfileSupport.getAllocatedBytes() - id;
    }

    private void evbelix_check_actor1(WeakCompareAndSetPlainDouble[] ss, ZZD_Result[] rs, int size) {
      // Slots are visited in order with no pause between them or coordination with actor2.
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
   * Same sweep as the actor1 resource thread, calling actor2 instead.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

    WeakCompareAndSetPlainDouble[] ss;
    ZZD_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetPlainDouble[] ss, ZZD_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long id = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - id;
    }

    private void evbelix_check_actor2(WeakCompareAndSetPlainDouble[] ss, ZZD_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        // Indexes match actor1's sweep, so each state sees both actors.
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
   * Estimator handed to config.adjustStrideCount; every runWith call builds fresh arrays of the
   * given size, runs both actors, and also feeds every outcome into counter.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<ZZD_Result> counter;

    public TestResourceEstimator(Counter<ZZD_Result> counter) {
      this.counter = counter;
    }

    /**
     * metrics[0] gets the bytes reported by each actor thread plus the difference measured here.
     * metrics[1] gets elapsed wall time in nanoseconds.
     */
    @Override
    public void runWith(int size, long[] metrics) {
      long wallStartTimeLocal = System.nanoTime();
      long memStartTimeLocal  = AllocProfileSupport.getAllocatedBytes();
      // Allocated after memStartTimeLocal, so the arrays count towards metrics[0].
      WeakCompareAndSetPlainDouble[] ss = new WeakCompareAndSetPlainDouble[size];
      ZZD_Result[] rs = new ZZD_Result[size];

      for (int i = 0; i < size; i++) {
        WeakCompareAndSetPlainDouble s = new WeakCompareAndSetPlainDouble();
        rs[i] = new ZZD_Result();
        ss[i] = s;
      }

      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

      t1.start();
      t2.start();

      // If the join is interrupted, this thread's result and purge are both skipped.
      try {
        t1.join();
        // Adds this thread's reported bytes; if the threads report 80 and 120 and 4000 is measured
        // around the run, metrics[0] rises by 4200.
        metrics[0] += t1.result();
        t1.purge();
      } catch (InterruptedException e) {
        // do nothing
      }

      try {
        t2.join();
        metrics[0] += t2.result();
        t2.purge();
      } catch (InterruptedException e) {
        // do nothing
      }

      // The arbiter runs only after both actors have been joined, so every state holds both
      // updates before it is read.
      for (int c = 0; c < size; c++) {
        ss[c].arbiter1(rs[c]);
      }

      for (int c = 0; c < size; c++) {
        counter.record(rs[c], 1);
      }

      long wallEndTimeLocal = System.nanoTime();
      long memEndTimeLocal = AllocProfileSupport.getAllocatedBytes();

      // Covers setup, both actors and the arbiter pass, on top of the per-thread figures already
      // added.
      metrics[0] += memEndTimeLocal - memStartTimeLocal;
      metrics[1] += wallEndTimeLocal - wallStartTimeLocal;
    }

  }

  /**
   * Only measurement happens in the estimator; config.adjustStrideCount applies the result.
   */
  private void evbelix_sanityCheck_Resource(Counter<ZZD_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  @Override
  public ArrayList<CounterThread<ZZD_Result>> internalRun() {
    // Each actor sweeps the whole array, stride by stride. For example, strideSize 256 and
    // strideCount 4 give 1024 slots.
    final int size = config.strideSize * config.strideCount;

    // One state and one result per slot, shared by both workers; each worker later consumes only
    // its half.
    WeakCompareAndSetPlainDouble[] ss = new WeakCompareAndSetPlainDouble[size];
    ZZD_Result[] rs = new ZZD_Result[size];
    for (int i = 0; i < size; i++) {
      ss[i] = new org.openjdk.evbelix.tests.atomicity.varHandles.fields.WeakCASTest.WeakCompareAndSetPlainDouble();
      rs[i] = new ZZD_Result();
    }
    // Only the first sync is built here, stop flag false and two parties; the workers build the
    // later ones.
    workerSync = new WorkerSync(false, 2 /* number of actor-workers */, config.spinLoopStyle);
    // This is cleared before the workers start. Each new WorkerSync copies this flag, and that is
    // how workers learn to stop after the sleep below.
    control.stopping = false;

    if (config.localAffinity) {
      try {
        // A bind failure here is ignored; the workers still try their own bind.
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // do nothing
      }
    }

    ArrayList<CounterThread<ZZD_Result>> results = new ArrayList<>(2);

    // Both workers share the same ss and rs, so each slot's state is hit by both actors.
    results.add(new EvbelixThread_actor1(ss, rs, null));
    results.add(new EvbelixThread_actor2(ss, rs, null));

    for (CounterThread<ZZD_Result> result : results) {
      result.start();
    }

    // With time 0 or less there is no sleep, and stopping is set as soon as both threads have
    // started.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // Bail out.
      }
    }
    // Workers see this only via the next WorkerSync built after it, so each finishes a full pass
    // before stopping.
    control.stopping = true;

    // The threads may still be running when returned; each worker's counter is what its
    // internalRun returns.
    return results;
  }

  /**
   * Called once per worker after its loop ends, and leaves state and results as they are.
   */
  public static void evbelix_ni_consume_final(Counter<ZZD_Result> counter, WeakCompareAndSetPlainDouble[] ss, ZZD_Result[] rs, WeakCompareAndSetPlainDouble test, int size, int actor) {
    // Each actor consumes its own half of the slots. For size 5, actor 0 gets [0,2) and actor 1
    // gets [2,5), so every slot is consumed exactly once.
    int start = actor * size / 2;
    // Integer division makes both halves meet at size/2, so no slot is skipped or counted twice.
    int end = (actor + 1) * size / 2;
    for (int c = start; c < end; c++) {
      ZZD_Result r = rs[c];
      WeakCompareAndSetPlainDouble s = ss[c];
      s.arbiter1(r);
      counter.record(r, 1);
    }
  }

  /**
   * After the arbiter runs and the result is recorded, the state and the result are reset. This
   * lets the next pass start from field 0.0 and cleared results. Recording must come before the
   * reset.
   */
  public static void evbelix_consume_reinit(Counter<ZZD_Result> counter, WeakCompareAndSetPlainDouble[] ss, ZZD_Result[] rs, WeakCompareAndSetPlainDouble test, int size, int actor) {
    // Same split as the final consume, so each worker resets only its own slots.
    int start = actor * size / 2;
    int end = (actor + 1) * size / 2;
    for (int c = start; c < end; c++) {
      ZZD_Result r = rs[c];
      WeakCompareAndSetPlainDouble s = ss[c];
      s.arbiter1(r);
      // Placed after the arbiter read, otherwise every slot would record 0.0 instead of the value
      // the actors left.
      s.field = 0.0;
      counter.record(r, 1);
      r.r1 = false;
      r.r2 = false;
      r.r3 = 0.0;
    }
  }

  /**
   * Non-static, so it can use config, control and the runner's shared workerSync.
   */
  public class EvbelixThread_actor1 extends CounterThread<ZZD_Result> {

    WeakCompareAndSetPlainDouble[] ss;
    ZZD_Result[] rs;
    WeakCompareAndSetPlainDouble test;

    public EvbelixThread_actor1(WeakCompareAndSetPlainDouble[] ss, ZZD_Result[] rs, WeakCompareAndSetPlainDouble test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<ZZD_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private Counter<ZZD_Result> evbelix_iteration_actor1() {
      // Same size formula as internalRun, so the strides span exactly the built arrays.
      final int size = config.strideSize * config.strideCount;
      final int strideSize = config.strideSize;

      // This worker's own counter, filled by the consume calls and returned when the loop ends.
      Counter<ZZD_Result> counter = new Counter<>();

      if (config.localAffinity) {
        // Actor 1 uses affinity slot 0 and actor 2 uses slot 1.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }

      while (true) {
        // Read once per pass, so both strides and the checks below use the same sync even if the
        // shared field is replaced midway.
        WorkerSync workerSync = WeakCompareAndSetPlainDouble_evbelix.this.workerSync;
        // Starts at 0 each pass; with strideCount 3 the checkpoints awaited are 2, 4 and 6.
        int checkPoint = 0;
        for (int i = 0; i < size; i += strideSize) {
          evbelix_stride_actor1(i, i + strideSize);
          // Raised by 2 per stride, matching the two workers the sync was built for.
          checkPoint += 2;
          // Both workers await the same checkpoint sequence on the same sync instance.
          workerSync.awaitCheckpoint(checkPoint);
        }
        // A stopped pass skips reinit, so the final consume below records the last pass's results
        // as they were left.
        if (workerSync.stopping)
          break;
        // Actor index 0 takes slots [0, size/2), leaving the upper half to actor2.
        evbelix_consume_reinit(counter, ss, rs, test, size, 0);
        // Only the worker that wins tryStartUpdate installs a fresh sync. It carries over the
        // current stopping flag.
        if (workerSync.tryStartUpdate()) {
          WeakCompareAndSetPlainDouble_evbelix.this.workerSync = new WorkerSync(WeakCompareAndSetPlainDouble_evbelix.this.control.stopping, 2,
              config.spinLoopStyle);
        }
        // Every worker calls this, whether or not it installed the new sync.
        workerSync.postUpdate();
      }
      // Counts the lower half of the final pass, which was never reset.
      evbelix_ni_consume_final(counter, ss, rs, test, size, 0);
      return counter;
    }

    private void evbelix_stride_actor1(int start, int end) {
      WeakCompareAndSetPlainDouble[] s = ss;
      ZZD_Result[] r = rs;
      for (int c = start; c < end; c++) {
        WeakCompareAndSetPlainDouble s00 = s[c];
        ZZD_Result r00 = r[c];
        // Reads r00 before the actor call. The value is never used.
        int trap = r00.evbelix_trap;
        // Nothing orders this call against actor2 on the same slot within the stride.
        s00.actor1(r00);
      }
    }

    /**
     * Drops the array references so they no longer stay reachable through this thread object.
     */
    @Override
    public void purge() {
      // Clearing these lets the arrays be collected once the runner drops its own references.
      ss = null;
      rs = null;
      test = null;
    }
  }

  /**
   * Mirror of actor1's worker, calling actor2, binding to affinity slot 1 and consuming the upper
   * half.
   */
  public class EvbelixThread_actor2 extends CounterThread<ZZD_Result> {

    WeakCompareAndSetPlainDouble[] ss;
    ZZD_Result[] rs;
    WeakCompareAndSetPlainDouble test;

    public EvbelixThread_actor2(WeakCompareAndSetPlainDouble[] ss, ZZD_Result[] rs, WeakCompareAndSetPlainDouble test) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<ZZD_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<ZZD_Result> evbelix_iteration_actor2() {
      final int size = config.strideSize * config.strideCount;
      final int strideSize = config.strideSize;

      Counter<ZZD_Result> counter = new Counter<>();

      if (config.localAffinity) {
        // Affinity slot 1, pairing with actor1's slot 0.
        AffinitySupport.bind(config.localAffinityMap[1]);
      }

      while (true) {
        WorkerSync workerSync = WeakCompareAndSetPlainDouble_evbelix.this.workerSync;
        int checkPoint = 0;
        for (int i = 0; i < size; i += strideSize) {
          evbelix_stride_actor2(i, i + strideSize);
          checkPoint += 2;
          workerSync.awaitCheckpoint(checkPoint);
        }
        if (workerSync.stopping)
          break;
        // Actor index 1 takes slots [size/2, size); with size 5 that is [2, 5).
        evbelix_consume_reinit(counter, ss, rs, test, size, 1);
        if (workerSync.tryStartUpdate()) {
          WeakCompareAndSetPlainDouble_evbelix.this.workerSync = new WorkerSync(WeakCompareAndSetPlainDouble_evbelix.this.control.stopping, 2,
              config.spinLoopStyle);
        }
        workerSync.postUpdate();
      }
      // Upper-half counterpart of actor1's final consume.
      evbelix_ni_consume_final(counter, ss, rs, test, size, 1);
      return counter;
    }

    private void evbelix_stride_actor2(int start, int end) {
      WeakCompareAndSetPlainDouble[] s = ss;
      ZZD_Result[] r = rs;
      for (int c = start; c < end; c++) {
        WeakCompareAndSetPlainDouble s00 = s[c];
        ZZD_Result r00 = r[c];
        int trap = r00.evbelix_trap;
        // Hits the same s00 that actor1 hits at this index.
        s00.actor2(r00);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      // Releases the reference even though it is null whenever internalRun created this thread.
      test = null;
    }
  }


}
