/*
 * Drives a four-actor concurrency test over many L1_S1_L2__S1__S2__S2_Test instances, each paired
 * with an LLLL_Result, and tallies the outcomes in Counter objects. sanityCheck first runs every
 * actor once on a single instance, then gives config a resource estimator that times and measures
 * allocation for batches of instances. internalRun allocates strideSize × strideCount
 * instance/result pairs and starts four CounterThreads. Each thread sweeps the whole array stride
 * by stride, pausing at a shared volatile WorkerSync after every stride. internalRun then sleeps
 * for the configured time and raises control.stopping. Between rounds each worker arbitrates,
 * records and resets its own quarter of the array; once its WorkerSync reports stopping, it
 * records that quarter one last time and returns its counter.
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

/**
 * Runner specialised to LLLL_Result; the main actor threads are inner classes so they can read
 * config, control and workerSync of the enclosing runner.
 */
public final class L1_S1_L2__S1__S2__S2_Test_jcstress extends Runner<LLLL_Result> {

  public L1_S1_L2__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(final Counter<LLLL_Result> c) throws Throwable {
    evbelix_sanityCheck_API(c);
    evbelix_sanityCheck_Resource(c);
  }

  /**
   * Thread wrapper for one call of actor1 during the API check; actor1 is the only actor that is
   * handed the result object.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_S1_L2__S1__S2__S2_Test t;
    L1_S1_L2__S1__S2__S2_Test s;
    LLLL_Result r;

    public EvbelixThread_APICheck_actor1(L1_S1_L2__S1__S2__S2_Test t, L1_S1_L2__S1__S2__S2_Test s, LLLL_Result r) {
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
      this.t = null;
      this.s = null;
      this.r = null;
    }
  }

  /**
   * Same wrapper as for actor1, but it calls actor2, which takes no argument.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_S1_L2__S1__S2__S2_Test t;
    L1_S1_L2__S1__S2__S2_Test s;
    LLLL_Result r;

    public EvbelixThread_APICheck_actor2(L1_S1_L2__S1__S2__S2_Test t, L1_S1_L2__S1__S2__S2_Test s, LLLL_Result r) {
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
      this.t = null;
      this.s = null;
      this.r = null;
    }
  }

  /**
   * Same wrapper as for actor1, but it calls actor3, which takes no argument.
   */
  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    L1_S1_L2__S1__S2__S2_Test t;
    L1_S1_L2__S1__S2__S2_Test s;
    LLLL_Result r;

    public EvbelixThread_APICheck_actor3(L1_S1_L2__S1__S2__S2_Test t, L1_S1_L2__S1__S2__S2_Test s, LLLL_Result r) {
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

  /**
   * Same wrapper as for actor1, but it calls actor4, which takes no argument.
   */
  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    L1_S1_L2__S1__S2__S2_Test t;
    L1_S1_L2__S1__S2__S2_Test s;
    LLLL_Result r;

    public EvbelixThread_APICheck_actor4(L1_S1_L2__S1__S2__S2_Test t, L1_S1_L2__S1__S2__S2_Test s, LLLL_Result r) {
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
   * Builds one instance and one result and starts all four actor threads before joining any, so
   * their calls can overlap. It then joins them in order 1 to 4, rethrowing the first stored
   * throwable it meets in that order.
   */
  private void evbelix_sanityCheck_API(final Counter<LLLL_Result> c) throws Throwable {
    L1_S1_L2__S1__S2__S2_Test s = new L1_S1_L2__S1__S2__S2_Test();
    LLLL_Result r = new LLLL_Result();
    VoidThread th1 = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread th2 = new EvbelixThread_APICheck_actor2(null, s, r);
    VoidThread th3 = new EvbelixThread_APICheck_actor3(null, s, r);
    VoidThread th4 = new EvbelixThread_APICheck_actor4(null, s, r);

    th1.start();
    th2.start();
    th3.start();
    th4.start();

    th1.join();
    if (th1.throwable() != null) {
      throw th1.throwable();
    }
    th1.purge();

    th2.join();
    if (th2.throwable() != null) {
      throw th2.throwable();
    }
    th2.purge();

    th3.join();
    if (th3.throwable() != null) {
      throw th3.throwable();
    }
    th3.purge();

    th4.join();
    if (th4.throwable() != null) {
      throw th4.throwable();
    }
    th4.purge();

    // arbiter runs only after all four joins, so it sees every actor's writes; the single outcome
    // is then counted once.
    s.arbiter(r);
    c.record(r, 1);
  }

  /**
   * Runs actor1 over the first sCount instances and returns the difference between the
   * allocated-byte readings taken before and after that loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_S1_L2__S1__S2__S2_Test[] ss;
    LLLL_Result[] rs;
    int sCount;

    public EvbelixThread_ResourceCheck_actor1(L1_S1_L2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int sCount) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.sCount = sCount;
    }

    @Override
    public long internalRun() {
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, sCount);
      long stopAlloc = AllocProfileSupport.getAllocatedBytes();
      return stopAlloc - startAlloc;
    }

    private void evbelix_check_actor1(L1_S1_L2__S1__S2__S2_Test[] tests, LLLL_Result[] rs, int sCount) {
      for (int i = 0; i < sCount; i++) {
        L1_S1_L2__S1__S2__S2_Test s = tests[i];
        LLLL_Result r = rs[i];
        s.actor1(r);
      }
    }

    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
    }
  }

  /**
   * Like the actor1 resource thread, but it calls actor2, which takes no result, so rs is carried
   * but not read in the loop.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_S1_L2__S1__S2__S2_Test[] ss;
    LLLL_Result[] rs;
    int sCount;

    public EvbelixThread_ResourceCheck_actor2(L1_S1_L2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int sCount) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.sCount = sCount;
    }

    @Override
    public long internalRun() {
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, sCount);
      long stopAlloc = AllocProfileSupport.getAllocatedBytes();
      return stopAlloc - startAlloc;
    }

    private void evbelix_check_actor2(L1_S1_L2__S1__S2__S2_Test[] tests, LLLL_Result[] rs, int sCount) {
      for (int i = 0; i < sCount; i++) {
        L1_S1_L2__S1__S2__S2_Test s = tests[i];
        s.actor2();
      }
    }

    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
    }
  }

  /**
   * Like the actor1 resource thread, but it calls actor3 on each of the first sCount instances.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_S1_L2__S1__S2__S2_Test[] ss;
    LLLL_Result[] rs;
    int sCount;

    public EvbelixThread_ResourceCheck_actor3(L1_S1_L2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int sCount) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.sCount = sCount;
    }

    @Override
    public long internalRun() {
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, sCount);
      long stopAlloc = AllocProfileSupport.getAllocatedBytes();
      return stopAlloc - startAlloc;
    }

    private void evbelix_check_actor3(L1_S1_L2__S1__S2__S2_Test[] tests, LLLL_Result[] rs, int sCount) {
      for (int i = 0; i < sCount; i++) {
        L1_S1_L2__S1__S2__S2_Test s = tests[i];
        s.actor3();
      }
    }

    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
    }
  }

  /**
   * Like the actor1 resource thread, but it calls actor4 on each of the first sCount instances.
   */
  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    L1_S1_L2__S1__S2__S2_Test[] ss;
    LLLL_Result[] rs;
    int sCount;

    public EvbelixThread_ResourceCheck_actor4(L1_S1_L2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int sCount) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.sCount = sCount;
    }

    @Override
    public long internalRun() {
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, sCount);
      long stopAlloc = AllocProfileSupport.getAllocatedBytes();
      return stopAlloc - startAlloc;
    }

    private void evbelix_check_actor4(L1_S1_L2__S1__S2__S2_Test[] tests, LLLL_Result[] rs, int sCount) {
      for (int i = 0; i < sCount; i++) {
        L1_S1_L2__S1__S2__S2_Test s = tests[i];
        s.actor4();
      }
    }

    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
    }
  }


  /**
   * Measures one batch of sCount instances: triple[0] accumulates allocated bytes and triple[1]
   * accumulates elapsed nanoseconds, while triple[2] is not touched here.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<LLLL_Result> c;
    public TestResourceEstimator(Counter<LLLL_Result> c) {
      this.c = c;
    }

    @Override
    public void runWith(int sCount, long[] triple) {
      // Both readings start before the arrays are allocated, so the batch cost covers creating the
      // instances and results as well as running, arbitrating and recording them.
      long startResc = System.nanoTime();
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      L1_S1_L2__S1__S2__S2_Test[] ss = new L1_S1_L2__S1__S2__S2_Test[sCount];
      LLLL_Result[] rs = new LLLL_Result[sCount];

      for (int i = 0; i < sCount; i++) {
        L1_S1_L2__S1__S2__S2_Test s = new L1_S1_L2__S1__S2__S2_Test();
        LLLL_Result r = new LLLL_Result();
        ss[i] = s;
        rs[i] = r;
      }

      LongThread th1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, sCount);
      LongThread th2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, sCount);
      LongThread th3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, sCount);
      LongThread th4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, sCount);
      th1.start();
      th2.start();
      th3.start();
      th4.start();

      // Each join sits in its own try, so an interrupt while waiting for one thread skips only
      // that thread's bytes and purge, and the remaining threads are still joined.
      try {
        th1.join();
        // The per-thread allocation delta is added on top of the outer delta that is added at the
        // end.
        triple[0] += th1.result();
        th1.purge();
      } catch (InterruptedException e) {}
      try {
        th2.join();
        triple[0] += th2.result();
        th2.purge();
      } catch (InterruptedException e) {}
      try {
        th3.join();
        triple[0] += th3.result();
        th3.purge();
      } catch (InterruptedException e) {}
      try {
        th4.join();
        triple[0] += th4.result();
        th4.purge();
      } catch (InterruptedException e) {}

      // Arbitration waits until all four threads have been joined; with sCount 2, it arbitrates
      // instances 0 and 1 and records two outcomes into c.
      for (int i = 0; i < sCount; i++) {
        ss[i].arbiter(rs[i]);
      }
      for (int i = 0; i < sCount; i++) {
        c.record(rs[i], 1);
      }

      long stopResc = System.nanoTime();
      long stopAlloc = AllocProfileSupport.getAllocatedBytes();
      triple[0] += (stopAlloc - startAlloc);
      triple[1] += (stopResc - startResc);
    }
  }

  /**
   * Hands config.adjustStrideCount an estimator that records into c, so outcomes produced while
   * measuring are counted alongside the API-check result.
   */
  private void evbelix_sanityCheck_Resource(final Counter<LLLL_Result> c) throws Throwable {
    {
      ResourceEstimator estimator = new TestResourceEstimator(c);
      config.adjustStrideCount(estimator);
    }
  }

  /**
   * Sets up one run. For example, strideSize 100 and strideCount 5 give 500 instance/result pairs,
   * and all four threads receive the same two arrays.
   */
  @Override
  public ArrayList<CounterThread<LLLL_Result>> internalRun() {
    int totalThreads = config.strideSize * config.strideCount;

    L1_S1_L2__S1__S2__S2_Test[] ss = new L1_S1_L2__S1__S2__S2_Test[totalThreads];
    LLLL_Result[] rs = new LLLL_Result[totalThreads];

    for (int i = 0; i < totalThreads; i++) {
      ss[i] = new L1_S1_L2__S1__S2__S2_Test();
      rs[i] = new LLLL_Result();
    }

    // Assigned before any thread starts, so each worker's first read of the volatile field sees
    // this instance; the false matches the control.stopping cleared on the next line.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    control.stopping = false;
    if (config.localAffinity) {
      // A failed bind is ignored, and the run continues without affinity.
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // Pity
      }
    }

    ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
    // The threads differ only in which actor they call, which quarter they consume and which
    // affinity slot they bind to.
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    threads.add(new EvbelixThread_actor4(ss, rs, null));

    for (Thread th : threads) {
      th.start();
    }

    // With a time of zero or below there is no sleep, and control.stopping is raised right after
    // the threads start.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // Pity
      }
    }

    // Workers read control.stopping only when building a replacement WorkerSync, and they decide
    // to stop from sync.stopping. The threads are returned while they may still be running.
    control.stopping = true;
    return threads;
  }

  /**
   * Final tally for one quarter: arbitrates and records without resetting, since no round follows.
   * With integer division, totalThreads 10 gives [0,2), [2,5), [5,7) and [7,10) for consumeSync 0
   * to 3, so the quarters meet without gaps or overlap even when totalThreads isn't a multiple of
   * 4. totalThreads times 4 must fit in an int.
   */
  public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_S1_L2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S1_L2__S1__S2__S2_Test aux, int totalThreads, int consumeSync) {
    int startIdx = (totalThreads * consumeSync) / 4;
    int endIdx = (totalThreads * (consumeSync + 1)) / 4;
    for (int i = startIdx; i < endIdx; i++) {
      LLLL_Result r = rs[i];
      ss[i].arbiter(r);
      counter.record(r, 1);
    }
  }

    /**
     * Between rounds each actor arbitrates, records and then resets its own quarter, sliced as in
     * evbelix_ni_consume_final. Arbiter must run before x1 and x2 are cleared, and record before
     * r1..r4 are cleared; otherwise the recorded outcome would reflect the reset instead of the
     * round.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_S1_L2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S1_L2__S1__S2__S2_Test aux, int totalThreads, int consumeSync) {
    int startIdx = (totalThreads * consumeSync) / 4;
    int endIdx = (totalThreads * (consumeSync + 1)) / 4;
    for (int i = startIdx; i < endIdx; i++) {
      LLLL_Result r = rs[i];
      L1_S1_L2__S1__S2__S2_Test s = ss[i];
      s.arbiter(r);
        // Setting x1 and x2 to null returns the instance to null fields, so the next round's
        // actors start from reset state rather than from this round's writes.
        s.x1 = null;
        s.x2 = null;
      counter.record(r, 1);
        r.r1 = null;
        r.r2 = null;
        r.r3 = null;
        r.r4 = null;
    }
  }

    /**
     * Worker for actor1; it consumes quarter 0 and binds to localAffinityMap[0].
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
    L1_S1_L2__S1__S2__S2_Test[] ss;
    LLLL_Result[] rs;
    L1_S1_L2__S1__S2__S2_Test aux;

    public EvbelixThread_actor1(L1_S1_L2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S1_L2__S1__S2__S2_Test aux) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.aux = aux;
    }

    @Override
    public Counter<LLLL_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    /**
     * Each round sweeps every instance, not just this worker's quarter. For example, strideSize 3
     * and strideCount 2 run [0,3) then [3,6) and pass progress 4 then 8 to awaitCheckpoint.
     */
    private Counter<LLLL_Result> evbelix_iteration_actor1() {
      L1_S1_L2__S1__S2__S2_Test[] ss = this.ss;
      LLLL_Result[] rs = this.rs;

      int totalThreads = config.strideCount * config.strideSize;
      int strideSize = config.strideSize;
      int offset = 0;
      Counter<LLLL_Result> counter = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[0]);
      }

      WorkerSync sync;
      while (true) {
        // Read once per round, so the whole sweep and the end-of-round decision use the same
        // WorkerSync even if another worker installs a replacement meanwhile.
        sync = workerSync;
        int progress = 0;
        for (int i = offset; i < totalThreads; i += strideSize) {
          evbelix_stride_actor1(i, i + strideSize);
          // Progress grows by 4 per stride, the same 4 that is passed as the worker count whenever
          // a WorkerSync is created.
          progress += 4;
          sync.awaitCheckpoint(progress);
        }

        if (!sync.stopping) {
          // Resets only slice 0; each of the other workers resets its own slice.
          evbelix_consume_reinit(counter, ss, rs, null, totalThreads, 0);

          // Only a worker for which tryStartUpdate returns true builds the replacement, from the
          // current control.stopping. Every worker still calls postUpdate on the old sync.
          if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          sync.postUpdate();
        } else {
          // On stop, the quarter is recorded without reset, and the counter, which holds every
          // round of this worker's quarter, is returned.
          evbelix_ni_consume_final(counter, ss, rs, null, totalThreads, 0);
          return counter;
        }

      }
    }

    private void evbelix_stride_actor1(int startIdx, int endIdx) {
      L1_S1_L2__S1__S2__S2_Test[] ss = this.ss;
      LLLL_Result[] rs = this.rs;
      // Calls actor1 on each instance from startIdx up to but excluding endIdx, passing each one
      // its paired result.
      for (int i = startIdx; i < endIdx; i++) {
        L1_S1_L2__S1__S2__S2_Test s = ss[i];
        LLLL_Result r = rs[i];
        // touch the result's trap field before running the actor
        int trap = r.evbelix_trap;
        s.actor1(r);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      aux = null;
    }
  }


  /**
   * Worker for actor2: same round structure as the actor1 worker, calling actor2 without a result,
   * consuming quarter 1 and binding to localAffinityMap[1].
   */
  public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
    L1_S1_L2__S1__S2__S2_Test[] ss;
    LLLL_Result[] rs;
    L1_S1_L2__S1__S2__S2_Test aux;

    public EvbelixThread_actor2(L1_S1_L2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S1_L2__S1__S2__S2_Test aux) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.aux = aux;
    }

    @Override
    public Counter<LLLL_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<LLLL_Result> evbelix_iteration_actor2() {
      L1_S1_L2__S1__S2__S2_Test[] ss = this.ss;
      LLLL_Result[] rs = this.rs;

      int totalThreads = config.strideCount * config.strideSize;
      int strideSize = config.strideSize;
      int offset = 0;
      Counter<LLLL_Result> counter = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }

      WorkerSync sync;
      while (true) {
        sync = workerSync;
        int progress = 0;
        for (int i = offset; i < totalThreads; i += strideSize) {
          evbelix_stride_actor2(i, i + strideSize);
          progress += 4;
          sync.awaitCheckpoint(progress);
        }

        if (!sync.stopping) {
          // consumeSync 1 selects the second slice, for example [2,5) when totalThreads is 10.
          evbelix_consume_reinit(counter, ss, rs, null, totalThreads, 1);

          if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          sync.postUpdate();
        } else {
          evbelix_ni_consume_final(counter, ss, rs, null, totalThreads, 1);
          return counter;
        }

      }
    }

    private void evbelix_stride_actor2(int startIdx, int endIdx) {
      L1_S1_L2__S1__S2__S2_Test[] ss = this.ss;
      LLLL_Result[] rs = this.rs;
      for (int i = startIdx; i < endIdx; i++) {
        L1_S1_L2__S1__S2__S2_Test s = ss[i];
        s.actor2();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      aux = null;
    }
  }


  /**
   * Worker for actor3: same round structure as the actor1 worker, consuming quarter 2 and binding
   * to localAffinityMap[2].
   */
  public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
    L1_S1_L2__S1__S2__S2_Test[] ss;
    LLLL_Result[] rs;
    L1_S1_L2__S1__S2__S2_Test aux;

    public EvbelixThread_actor3(L1_S1_L2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S1_L2__S1__S2__S2_Test aux) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.aux = aux;
    }

    @Override
    public Counter<LLLL_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    private Counter<LLLL_Result> evbelix_iteration_actor3() {
      L1_S1_L2__S1__S2__S2_Test[] ss = this.ss;
      LLLL_Result[] rs = this.rs;

      int totalThreads = config.strideCount * config.strideSize;
      int strideSize = config.strideSize;
      int offset = 0;
      Counter<LLLL_Result> counter = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }

      WorkerSync sync;
      while (true) {
        sync = workerSync;
        int progress = 0;
        for (int i = offset; i < totalThreads; i += strideSize) {
          evbelix_stride_actor3(i, i + strideSize);
          progress += 4;
          sync.awaitCheckpoint(progress);
        }

        if (!sync.stopping) {
          // consumeSync 2 selects the third slice, for example [5,7) when totalThreads is 10.
          evbelix_consume_reinit(counter, ss, rs, null, totalThreads, 2);

          if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          sync.postUpdate();
        } else {
          evbelix_ni_consume_final(counter, ss, rs, null, totalThreads, 2);
          return counter;
        }

      }
    }

    private void evbelix_stride_actor3(int startIdx, int endIdx) {
      L1_S1_L2__S1__S2__S2_Test[] ss = this.ss;
      LLLL_Result[] rs = this.rs;
      for (int i = startIdx; i < endIdx; i++) {
        L1_S1_L2__S1__S2__S2_Test s = ss[i];
        s.actor3();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      aux = null;
    }
  }


  /**
   * Worker for actor4: same round structure as the actor1 worker, consuming quarter 3 and binding
   * to localAffinityMap[3].
   */
  public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
    L1_S1_L2__S1__S2__S2_Test[] ss;
    LLLL_Result[] rs;
    L1_S1_L2__S1__S2__S2_Test aux;

    public EvbelixThread_actor4(L1_S1_L2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S1_L2__S1__S2__S2_Test aux) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.aux = aux;
    }

    @Override
    public Counter<LLLL_Result> internalRun() {
      return evbelix_iteration_actor4();
    }

    private Counter<LLLL_Result> evbelix_iteration_actor4() {
      L1_S1_L2__S1__S2__S2_Test[] ss = this.ss;
      LLLL_Result[] rs = this.rs;

      int totalThreads = config.strideCount * config.strideSize;
      int strideSize = config.strideSize;
      int offset = 0;
      Counter<LLLL_Result> counter = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[3]);
      }

      WorkerSync sync;
      while (true) {
        sync = workerSync;
        int progress = 0;
        for (int i = offset; i < totalThreads; i += strideSize) {
          evbelix_stride_actor4(i, i + strideSize);
          progress += 4;
          sync.awaitCheckpoint(progress);
        }

        if (!sync.stopping) {
          evbelix_consume_reinit(counter, ss, rs, null, totalThreads, 3);

          if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          sync.postUpdate();
        } else {
          // The last slice ends at totalThreads*4/4, which is totalThreads itself, so the final
          // tally covers every instance up to the end of the array.
          evbelix_ni_consume_final(counter, ss, rs, null, totalThreads, 3);
          return counter;
        }

      }
    }

    private void evbelix_stride_actor4(int startIdx, int endIdx) {
      L1_S1_L2__S1__S2__S2_Test[] ss = this.ss;
      LLLL_Result[] rs = this.rs;
      for (int i = startIdx; i < endIdx; i++) {
        L1_S1_L2__S1__S2__S2_Test s = ss[i];
        s.actor4();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      aux = null;
    }
  }

  /**
   * Volatile so that a WorkerSync installed by internalRun or by one worker is seen by the others
   * on their next read at the top of the round loop.
   */
  volatile WorkerSync workerSync;

}
