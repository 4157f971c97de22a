/*
 * Runs a four-actor concurrency test on many independent test objects at once and tallies the
 * outcomes. sanityCheck runs first: the API check runs each actor once on one shared instance and
 * rethrows any failure, then the resource check gives config.adjustStrideCount an estimator that
 * measures allocation and time. internalRun builds strideSize * strideCount pairs of test and
 * result objects, starts four worker threads over the same arrays, sleeps for config.time
 * milliseconds and then raises control.stopping. Workers move through the arrays stride by stride
 * with a shared WorkerSync, and between rounds each one arbitrates, records and resets its own
 * quarter of the pairs.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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
 * Runner code for test org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L1__L1_S1__S2__S2_Test.
 */
public final class L1_L1__L1_S1__S2__S2_Test_jcstress extends Runner<IIIII_Result> {

  /**
   * Volatile because a worker that wins tryStartUpdate replaces it between rounds, and all four
   * workers read it again at the start of every round.
   */
  volatile WorkerSync workerSync;

  public L1_L1__L1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  /**
   * The API check runs before the resource check, so an actor that throws fails the run before any
   * stride sizing is measured.
   */
  public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Runs actor1 once on the shared instance s with the shared result r; purge clears every
   * reference once the thread has been joined.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_L1__L1_S1__S2__S2_Test t;
    L1_L1__L1_S1__S2__S2_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor1(L1_L1__L1_S1__S2__S2_Test t, L1_L1__L1_S1__S2__S2_Test s, IIIII_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    public void internalRun() {
      s.actor1(r);
    }

    public void purge() {
      s = null;
      t = null;
      r = null;
    }
  }

  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_L1__L1_S1__S2__S2_Test t;
    L1_L1__L1_S1__S2__S2_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor2(L1_L1__L1_S1__S2__S2_Test t, L1_L1__L1_S1__S2__S2_Test s, IIIII_Result r) {
      super("EvbelixThread_APICheck_actor2");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    public void internalRun() {
      s.actor2(r);
    }

    public void purge() {
      s = null;
      t = null;
      r = null;
    }
  }

  /**
   * actor3 takes no result object, so r is held here only to be cleared by purge.
   */
  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    L1_L1__L1_S1__S2__S2_Test t;
    L1_L1__L1_S1__S2__S2_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor3(L1_L1__L1_S1__S2__S2_Test t, L1_L1__L1_S1__S2__S2_Test s, IIIII_Result r) {
      super("EvbelixThread_APICheck_actor3");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    public void internalRun() {
      s.actor3();
    }

    public void purge() {
      s = null;
      t = null;
      r = null;
    }
  }

  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    L1_L1__L1_S1__S2__S2_Test t;
    L1_L1__L1_S1__S2__S2_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor4(L1_L1__L1_S1__S2__S2_Test t, L1_L1__L1_S1__S2__S2_Test s, IIIII_Result r) {
      super("EvbelixThread_APICheck_actor4");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    public void internalRun() {
      s.actor4();
    }

    public void purge() {
      s = null;
      t = null;
      r = null;
    }
  }

  /**
   * All four actors share one test instance and one result, so this runs the test methods once on
   * the same state before arbiter reads the outcome.
   */
  private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
    L1_L1__L1_S1__S2__S2_Test t = new L1_L1__L1_S1__S2__S2_Test(); IIIII_Result r = new IIIII_Result();
    VoidThread a0 = new EvbelixThread_APICheck_actor1(null, t, r);
    VoidThread a1 = new EvbelixThread_APICheck_actor2(null, t, r);
    VoidThread a2 = new EvbelixThread_APICheck_actor3(null, t, r);
    VoidThread a3 = new EvbelixThread_APICheck_actor4(null, t, r);

    // All four threads are started before any join, so the actors can overlap rather than run one
    // after another.
    a0.start();
    a1.start();
    a2.start();
    a3.start();
    // Joins go in actor order and the first stored throwable is rethrown at once, so an error from
    // an earlier actor is thrown before the later actors are joined.
    a0.join();
    Throwable throwable0 = a0.throwable();
    if (throwable0 != null) {
      throw throwable0;
    }
    a0.purge();
    a1.join();
    Throwable throwable1 = a1.throwable();
    if (throwable1 != null) {
      throw throwable1;
    }
    a1.purge();
    a2.join();
    Throwable throwable2 = a2.throwable();
    if (throwable2 != null) {
      throw throwable2;
    }
    a2.purge();
    a3.join();
    Throwable throwable3 = a3.throwable();
    if (throwable3 != null) {
      throw throwable3;
    }
    a3.purge();

    // arbiter runs only after all four joins have returned without error, and the single outcome
    // is recorded with a count of 1.
    t.arbiter(r);
    counter.record(r, 1);
  }

  /**
   * Runs actor1 over every pair and returns the difference between two getAllocatedBytes readings
   * taken on this thread around the loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_L1__L1_S1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    public long internalRun() {
      long bytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      // With readings of 1000 before and 1400 after, the thread reports 400 bytes.
      return AllocProfileSupport.getAllocatedBytes() - bytes;
    }

    private void evbelix_check_actor1(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        ss[c].actor1(rs[c]);
      }
    }

    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_L1__L1_S1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    public long internalRun() {
      long bytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - bytes;
    }

    private void evbelix_check_actor2(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        ss[c].actor2(rs[c]);
      }
    }

    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_L1__L1_S1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    public long internalRun() {
      long bytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - bytes;
    }

    private void evbelix_check_actor3(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        ss[c].actor3();
      }
    }

    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    L1_L1__L1_S1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor4(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    public long internalRun() {
      long bytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - bytes;
    }

    private void evbelix_check_actor4(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        ss[c].actor4();
      }
    }

    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Sizes a trial run: runWith is called with a pair count, and it adds to the caller's results
   * array rather than overwriting it.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<IIIII_Result> counter;
    public TestResourceEstimator(Counter<IIIII_Result> counter) {
      this.counter = counter;
    }

    /**
     * results[0] gathers allocated bytes, made up of the four actor threads' own figures plus this
     * thread's growth from start to end; results[1] gathers elapsed nanoseconds.
     */
    public void runWith(int size, long[] results) {
      long startTime = System.nanoTime();
      long startAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
      L1_L1__L1_S1__S2__S2_Test[] ss = new L1_L1__L1_S1__S2__S2_Test[size];
      IIIII_Result[] rs = new IIIII_Result[size];
      // Every pair is built before any actor thread starts, so object creation is counted only in
      // this thread's allocation figure.
      for (int c = 0; c < size; c++) {
        L1_L1__L1_S1__S2__S2_Test t = new L1_L1__L1_S1__S2__S2_Test();
        rs[c] = new IIIII_Result();
        ss[c] = t;
      }
      LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      LongThread a2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
      LongThread a3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
      a0.start();
      a1.start();
      a2.start();
      a3.start();
      // If a join is interrupted, that thread's byte figure is not added and its purge is skipped;
      // the remaining threads are still joined.
      try {
        a0.join();
        results[0] += a0.result();
        a0.purge();
      } catch (InterruptedException ie) {
        // Ignore exception
      }
      try {
        a1.join();
        results[0] += a1.result();
        a1.purge();
      } catch (InterruptedException ie) {
        // Ignore exception
      }
      try {
        a2.join();
        results[0] += a2.result();
        a2.purge();
      } catch (InterruptedException ie) {
        // Ignore exception
      }
      try {
        a3.join();
        results[0] += a3.result();
        a3.purge();
      } catch (InterruptedException ie) {
        // Ignore exception
      }

      // Every pair is arbitrated first, and the outcomes are recorded in a second loop, so the
      // whole run passes through the counter.
      for (int c = 0; c < size; c++) {
        ss[c].arbiter(rs[c]);
      }

      for (int c = 0; c < size; c++) {
        counter.record(rs[c], 1);
      }
      long endTime = System.nanoTime();
      long endAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
      // This difference covers the arrays, the pairs, the thread objects and the arbiter and
      // record work done on this thread.
      results[0] += (endAllocatedBytes - startAllocatedBytes);
      results[1] += (endTime - startTime);
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
    // The estimator records outcomes into the same counter that the API check used.
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  /**
   * Returns while the four workers may still be running; the caller gets each thread's Counter
   * from the returned list.
   */
  public ArrayList<CounterThread<IIIII_Result>> internalRun() {
    // Every worker works on the same shared arrays of this length, for example 4 strides of 100
    // pairs giving 400 pairs.
    final int size = config.strideSize * config.strideCount;
    L1_L1__L1_S1__S2__S2_Test[] ss = new L1_L1__L1_S1__S2__S2_Test[size];
    IIIII_Result[] rs = new IIIII_Result[size];
    for (int c = 0; c < size; c++) {
      ss[c] = new L1_L1__L1_S1__S2__S2_Test();
      rs[c] = new IIIII_Result();
    }

    // The first WorkerSync is built with stopping false and is sized for four workers, matching
    // the four threads added below.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    // Cleared before the threads start, so that a WorkerSync built during this run does not carry
    // a stop request from an earlier one.
    control.stopping = false;

    // A failure to bind here is ignored and the run goes on without this binding.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // Ignore exception
      }
    }

    ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(4);
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    threads.add(new EvbelixThread_actor4(ss, rs, null));

    for (CounterThread thread : threads) {
      thread.start();
    }

    // An interrupted sleep ends the timed phase early instead of failing.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // Ignore exception
      }
    }

    // Workers do not read this flag directly; it reaches them only through the stopping value of
    // the next WorkerSync that a worker builds, so they stop at the end of a later round.
    control.stopping = true;
    return threads;
  }

  /**
   * Arbitrates and records quarter delta of the pairs without resetting them, because the worker
   * returns right afterwards. Here strideSize receives the total pair count: with 10 pairs the
   * quarters are 0..1, 2..4, 5..6 and 7..9, and integer division keeps them adjacent, without
   * overlap, and ending at 10.
   */
  public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S1__S2__S2_Test rrs2, int strideSize, int delta) {
    int start = (delta * strideSize)    / 4;
    int end   = ((delta+1) * strideSize)/ 4;
    for (int c = start; c < end; c++) {
      IIIII_Result r0 = rs[c];
      ss[c].arbiter(r0);
      counter.record(r0, 1);
    }
  }

  /**
   * Splits the pairs into the same quarters as the final consume, but also returns each pair to
   * zero so the arrays can be used again in the next round.
   */
  public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S1__S2__S2_Test test, int strideSize, int delta) {
    int start = (delta * strideSize)    / 4;
    int end   = ((delta+1) * strideSize)/ 4;
    for (int c = start; c < end; c++) {
      IIIII_Result r0 = rs[c];
      L1_L1__L1_S1__S2__S2_Test s0 = ss[c];
      s0.arbiter(r0);
      // Cleared only after arbiter has run on this pair, so arbiter sees the values the actors
      // left behind.
      s0.x1 = 0;
      s0.x2 = 0;
      counter.record(r0, 1);
      // The result fields are zeroed after record has taken the result, so the next round begins
      // from zeroed results.
      r0.r1 = 0;
      r0.r2 = 0;
      r0.r3 = 0;
      r0.r4 = 0;
      r0.r5 = 0;
    }
  }

  /**
   * Simple public API call into actor1 in iterating context.
   */
  public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
    L1_L1__L1_S1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    L1_L1__L1_S1__S2__S2_Test test;

    public EvbelixThread_actor1(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S1__S2__S2_Test test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    /**
     * Declared non-static because the worker reads the runner's config, workerSync and control
     * fields.
     */
    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    // iterate
    private Counter<IIIII_Result> evbelix_iteration_actor1() {
      // delta is one stride, so each round takes size / delta strides, for example 400 / 100
      // giving 4.
      final int size = config.strideSize * config.strideCount;
      final int delta = config.strideSize;

      L1_L1__L1_S1__S2__S2_Test[] ss = this.ss;
      IIIII_Result[] rs = this.rs;
      L1_L1__L1_S1__S2__S2_Test rrs2 = this.test;

      Counter<IIIII_Result> counter = new Counter();

      // Each worker binds to its own entry in localAffinityMap, indexed 0 to 3 by actor.
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        // Read once per round into a local, so the whole round uses the same sync object even
        // after another worker installs a new one.
        WorkerSync sync = workerSync;
        int l = 0;
        // After each stride l grows by 4, the worker count passed to WorkerSync, so with 4 strides
        // this worker passes 4, 8, 12 and 16 to awaitCheckpoint, the same sequence as the other
        // three workers.
        for (int i = 0; i < size; i += delta) {
          evbelix_stride_actor1(i, i + delta);
          l += 4;
          sync.awaitCheckpoint(l);
        }
        // Checked only after all strides of the round have been run, so even a stopping round
        // processes every pair before the final consume.
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, rrs2, size, 0);
          return counter;
        }
        // This worker consumes quarter 0 only, so each pair is recorded by exactly one worker in
        // each round.
        evbelix_consume_reinit(counter, ss, rs, rrs2, size, 0);
        // Only the worker for which tryStartUpdate returns true builds the next WorkerSync,
        // copying the current control.stopping into it; every worker then calls postUpdate on the
        // old sync.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    // stride
    private void evbelix_stride_actor1(int start, int end) {
      // The array fields are copied into final locals once per stride instead of being read from
      // the fields for each element.
      final L1_L1__L1_S1__S2__S2_Test[] l_ss = ss;
      final IIIII_Result[] l_rs = rs;
      for (int c = start; c < end; c++) {
        L1_L1__L1_S1__S2__S2_Test s = l_ss[c];
        IIIII_Result r = l_rs[c];
        int r_evbelix_trap = r.evbelix_trap;
        s.actor1(r);
      }
    }

    /**
     * Drops the array references so they are no longer reachable through this thread object.
     */
    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
  }

  /**
   * Simple public API call into actor2 in iterating context.
   */
  public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
    L1_L1__L1_S1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    L1_L1__L1_S1__S2__S2_Test test;

    public EvbelixThread_actor2(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S1__S2__S2_Test test) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    // iterate
    private Counter<IIIII_Result> evbelix_iteration_actor2() {
      final int size = config.strideSize * config.strideCount;
      final int delta = config.strideSize;

      L1_L1__L1_S1__S2__S2_Test[] ss = this.ss;
      IIIII_Result[] rs = this.rs;
      L1_L1__L1_S1__S2__S2_Test rrs2 = this.test;

      Counter<IIIII_Result> counter = new Counter();

      if (config.localAffinity) {
        // actor2 takes affinity map entry 1, and it uses quarter index 1 when consuming below.
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        WorkerSync sync = workerSync;
        int l = 0;
        for (int i = 0; i < size; i += delta) {
          evbelix_stride_actor2(i, i + delta);
          l += 4;
          sync.awaitCheckpoint(l);
        }
        if (sync.stopping) {
          // Quarter index 1 covers the second quarter of the pairs, for example 100..199 out of
          // 400.
          evbelix_ni_consume_final(counter, ss, rs, rrs2, size, 1);
          return counter;
        }
        evbelix_consume_reinit(counter, ss, rs, rrs2, size, 1);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    // stride
    private void evbelix_stride_actor2(int start, int end) {
      final L1_L1__L1_S1__S2__S2_Test[] l_ss = ss;
      final IIIII_Result[] l_rs = rs;
      for (int c = start; c < end; c++) {
        L1_L1__L1_S1__S2__S2_Test s = l_ss[c];
        IIIII_Result r = l_rs[c];
        int r_evbelix_trap = r.evbelix_trap;
        s.actor2(r);
      }
    }

    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
  }

  /**
   * Simple public API call into actor3 in iterating context.
   */
  public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
    L1_L1__L1_S1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    L1_L1__L1_S1__S2__S2_Test test;

    public EvbelixThread_actor3(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S1__S2__S2_Test test) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    // iterate
    private Counter<IIIII_Result> evbelix_iteration_actor3() {
      final int size = config.strideSize * config.strideCount;
      final int delta = config.strideSize;

      L1_L1__L1_S1__S2__S2_Test[] ss = this.ss;
      IIIII_Result[] rs = this.rs;
      L1_L1__L1_S1__S2__S2_Test rrs2 = this.test;

      Counter<IIIII_Result> counter = new Counter();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }
      while (true) {
        WorkerSync sync = workerSync;
        int l = 0;
        for (int i = 0; i < size; i += delta) {
          evbelix_stride_actor3(i, i + delta);
          l += 4;
          sync.awaitCheckpoint(l);
        }
        if (sync.stopping) {
          // Quarter index 2 covers the third quarter, for example 200..299 out of 400.
          evbelix_ni_consume_final(counter, ss, rs, rrs2, size, 2);
          return counter;
        }
        evbelix_consume_reinit(counter, ss, rs, rrs2, size, 2);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    // stride
    private void evbelix_stride_actor3(int start, int end) {
      final L1_L1__L1_S1__S2__S2_Test[] l_ss = ss;
      final IIIII_Result[] l_rs = rs;
      for (int c = start; c < end; c++) {
        L1_L1__L1_S1__S2__S2_Test s = l_ss[c];
        // actor3 takes no result object, so the result array is never indexed in this loop.
        s.actor3();
      }
    }

    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
  }

  /**
   * Simple public API call into actor4 in iterating context.
   */
  public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
    L1_L1__L1_S1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    L1_L1__L1_S1__S2__S2_Test test;

    public EvbelixThread_actor4(L1_L1__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S1__S2__S2_Test test) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor4();
    }

    // iterate
    private Counter<IIIII_Result> evbelix_iteration_actor4() {
      final int size = config.strideSize * config.strideCount;
      final int delta = config.strideSize;

      L1_L1__L1_S1__S2__S2_Test[] ss = this.ss;
      IIIII_Result[] rs = this.rs;
      L1_L1__L1_S1__S2__S2_Test rrs2 = this.test;

      Counter<IIIII_Result> counter = new Counter();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[3]);
      }
      while (true) {
        WorkerSync sync = workerSync;
        int l = 0;
        for (int i = 0; i < size; i += delta) {
          evbelix_stride_actor4(i, i + delta);
          l += 4;
          sync.awaitCheckpoint(l);
        }
        if (sync.stopping) {
          // Quarter index 3 reaches the last pair, because its end is 4 * size / 4, which is size.
          evbelix_ni_consume_final(counter, ss, rs, rrs2, size, 3);
          return counter;
        }
        evbelix_consume_reinit(counter, ss, rs, rrs2, size, 3);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    // stride
    private void evbelix_stride_actor4(int start, int end) {
      final L1_L1__L1_S1__S2__S2_Test[] l_ss = ss;
      final IIIII_Result[] l_rs = rs;
      for (int c = start; c < end; c++) {
        L1_L1__L1_S1__S2__S2_Test s = l_ss[c];
        // Like actor3, actor4 acts only on the test object and leaves the result to arbiter.
        s.actor4();
      }
    }

    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
  }

}
