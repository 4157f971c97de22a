/*
 * Drives a four-actor concurrency test on L1_L2_S2__S1__S1__S2_Test states and tallies each
 * state's IIII_Result outcome in a Counter. sanityCheck first runs the four actors once on one
 * state. It then measures allocation and time over arrays of states so the stride count can be
 * tuned. internalRun fills totalStride states, starts one CounterThread per actor and, after
 * config.time milliseconds, raises control.stopping. Each worker walks every state stride by
 * stride, meeting the others at WorkerSync checkpoints, then arbitrates, records and resets its
 * own quarter, until a round's WorkerSync reports stopping; the volatile workerSync is the state
 * all four share and replace between rounds.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

public final class L1_L2_S2__S1__S1__S2_Test_jcstress extends Runner<IIII_Result> {

  /**
   * Read by every worker at the top of each round and replaced between rounds; volatile so that a
   * replacement written by one worker is visible to the others when they next read it.
   */
  volatile WorkerSync workerSync;

  public L1_L2_S2__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  /**
   * The single-state API check runs first, so a throwing actor or arbiter fails before any
   * resource measurement starts.
   */
  @Override
  public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Runs actor1 once on the shared state; actor1 is the only actor that is handed the result
   * object.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_L2_S2__S1__S1__S2_Test t;
    L1_L2_S2__S1__S1__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor1(L1_L2_S2__S1__S1__S2_Test t, L1_L2_S2__S1__S1__S2_Test s, IIII_Result r) {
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
   * Runs actor2 once on the shared state, without the result object.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_L2_S2__S1__S1__S2_Test t;
    L1_L2_S2__S1__S1__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor2(L1_L2_S2__S1__S1__S2_Test t, L1_L2_S2__S1__S1__S2_Test s, IIII_Result r) {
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
   * Runs actor3 once on the shared state, without the result object.
   */
  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    L1_L2_S2__S1__S1__S2_Test t;
    L1_L2_S2__S1__S1__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor3(L1_L2_S2__S1__S1__S2_Test t, L1_L2_S2__S1__S1__S2_Test s, IIII_Result r) {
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
   * Runs actor4 once on the shared state, without the result object.
   */
  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    L1_L2_S2__S1__S1__S2_Test t;
    L1_L2_S2__S1__S1__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor4(L1_L2_S2__S1__S1__S2_Test t, L1_L2_S2__S1__S1__S2_Test s, IIII_Result r) {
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
   * Runs the four actors concurrently, once, on a single fresh state and result, then arbitrates
   * and records that one outcome. Threads are joined in start order and the first throwable found
   * in that order is rethrown, so a later thread's failure surfaces only if the earlier ones
   * succeeded. purge drops each thread's references right after its join.
   */
  private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
    L1_L2_S2__S1__S1__S2_Test test = new L1_L2_S2__S1__S1__S2_Test();
    IIII_Result result = new IIII_Result();
    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
    VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
    VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
    t1.start();
    t2.start();
    t3.start();
    t4.start();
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
    t3.join();
    if (t3.throwable() != null) {
      throw t3.throwable();
    }
    t3.purge();
    t4.join();
    if (t4.throwable() != null) {
      throw t4.throwable();
    }
    t4.purge();
    // arbiter runs only after all four joins have returned, so every actor has finished with test
    // and result.
    test.arbiter(result);
    counter.record(result, 1);
  }

  /**
   * Runs actor1 over the first size states and returns the bytes AllocProfileSupport reports as
   * allocated across that loop only, excluding thread setup.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_L2_S2__S1__S1__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(L1_L2_S2__S1__S1__S2_Test[] ss,
                                                                       IIII_Result[] rs,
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

    private void evbelix_check_actor1(L1_L2_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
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
   * Same measurement as the actor1 check, looping actor2 over the states.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_L2_S2__S1__S1__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(L1_L2_S2__S1__S1__S2_Test[] ss,
                                                                       IIII_Result[] rs,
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

    private void evbelix_check_actor2(L1_L2_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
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
   * Same measurement as the actor1 check, looping actor3 over the states.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_L2_S2__S1__S1__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(L1_L2_S2__S1__S1__S2_Test[] ss,
                                                                       IIII_Result[] rs,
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

    private void evbelix_check_actor3(L1_L2_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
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
   * Same measurement as the actor1 check, looping actor4 over the states.
   */
  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    L1_L2_S2__S1__S1__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor4(L1_L2_S2__S1__S1__S2_Test[] ss,
                                                                       IIII_Result[] rs,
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

    private void evbelix_check_actor4(L1_L2_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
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
   * Estimator handed to config.adjustStrideCount; every outcome its trials produce is recorded
   * into the sanity counter it holds.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<IIII_Result> counter;

    public TestResourceEstimator(Counter<IIII_Result> counter) {
      this.counter = counter;
    }

    /**
     * Builds size fresh states and results, runs the four actors over all of them on separate
     * threads, then arbitrates and records each result. It adds measured bytes to tryResults[0]
     * and elapsed nanoseconds to tryResults[1], accumulating across calls rather than overwriting.
     */
    @Override
    public void runWith(int size, long[] tryResults) {
      long startNanos = System.nanoTime();
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      L1_L2_S2__S1__S1__S2_Test[] ss = new L1_L2_S2__S1__S1__S2_Test[size];
      IIII_Result[] rs = new IIII_Result[size];
      for (int i = 0; i < size; i++) {
        L1_L2_S2__S1__S1__S2_Test s = new L1_L2_S2__S1__S1__S2_Test();
        IIII_Result r = new IIII_Result();
        ss[i] = s;
        rs[i] = r;
      }
      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
      LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
      t1.start();
      t2.start();
      t3.start();
      t4.start();
      try {
        t1.join();
        // tryResults[0] gains each actor thread's own allocation delta, read through result()
        // after its join.
        tryResults[0] += t1.result();
        t1.purge();
      } catch (InterruptedException ignore) {}
      try {
        t2.join();
        tryResults[0] += t2.result();
        t2.purge();
      } catch (InterruptedException ignore) {}
      try {
        t3.join();
        tryResults[0] += t3.result();
        t3.purge();
      } catch (InterruptedException ignore) {}
      try {
        t4.join();
        tryResults[0] += t4.result();
        t4.purge();
      } catch (InterruptedException ignore) {}
      // Arbitration waits until every join is done; e.g. size 3 gives three arbiter calls followed
      // by three counter records.
      for (int i = 0; i < size; i++) {
        ss[i].arbiter(rs[i]);
      }
      for (int i = 0; i < size; i++) {
        counter.record(rs[i], 1);
      }
      long endBytes = AllocProfileSupport.getAllocatedBytes();
      // This delta spans the array setup, the thread work, arbitration and recording, and is added
      // on top of the four per-thread deltas.
      long realBytes = (endBytes - startBytes);

      tryResults[0] += realBytes;

      long endNanos = System.nanoTime();
      // Elapsed time covers the whole trial, from before allocation to after recording.
      tryResults[1] += endNanos - startNanos;
    }
  }

  /**
   * Any trial that adjustStrideCount runs through the estimator also records its outcomes into
   * counter.
   */
  private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  /**
   * Allocates one state and one result per slot, e.g. strideSize 100 and strideCount 5 give 500 of
   * each, all shared by the four workers.
   */
  @Override
  public ArrayList<CounterThread<IIII_Result>> internalRun() {
    int threads = 4;
    int totalStride = config.strideSize * config.strideCount;
    L1_L2_S2__S1__S1__S2_Test[] ss = new L1_L2_S2__S1__S1__S2_Test[totalStride];
    IIII_Result[] rs = new IIII_Result[totalStride];
    for (int i = 0; i < totalStride; i++) {
      ss[i] = new L1_L2_S2__S1__S1__S2_Test();
      rs[i] = new IIII_Result();
    }
    // The first round's WorkerSync is built with stopping false, so that round always ends in
    // consume_reinit and the loop goes on.
    workerSync = new WorkerSync(false, threads, config.spinLoopStyle);
    // Cleared before any worker starts, because workers copy it into each new WorkerSync they
    // build.
    control.stopping = false;
    // A failed bind is ignored and the test runs unbound.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // do not do anything
      }
    }
    
    ArrayList<CounterThread<IIII_Result>> res = new ArrayList<CounterThread<IIII_Result>>(threads);
    // Workers get null for s; they read states only from ss.
    res.add(new EvbelixThread_actor1(ss, rs, null));
    res.add(new EvbelixThread_actor2(ss, rs, null));
    res.add(new EvbelixThread_actor3(ss, rs, null));
    res.add(new EvbelixThread_actor4(ss, rs, null));

    for (CounterThread<IIII_Result> t : res) {
      t.start();
    }

    // With config.time zero or negative there is no sleep and the stop flag is raised at once.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // do nothing
      }
    }
    // Workers see this only through the stopping value of a WorkerSync built after it; the
    // returned threads may still be running their last round.
    control.stopping = true;
    return res;
  }

  /**
   * Arbitrates and records this thread's share of states without resetting them, for the last
   * round. Thread k takes indices from k*totalStride/4 up to (k+1)*totalStride/4; e.g. totalStride
   * 10 gives 0–1, 2–4, 5–6 and 7–9, so each index falls in exactly one share.
   */
  public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, final L1_L2_S2__S1__S1__S2_Test[] ss, final IIII_Result[] rs, L1_L2_S2__S1__S1__S2_Test s, int totalStride, int currentThread) {
    int schedLow = currentThread * totalStride / 4;
    int schedHigh = (currentThread + 1) * totalStride / 4;
    for (int c = schedLow; c < schedHigh; c++) {
      IIII_Result r = rs[c];

      final L1_L2_S2__S1__S1__S2_Test s0 = ss[c];
      s0.arbiter(r);
      counter.record(r, 1);
    }
  }
  /**
   * Same split as evbelix_ni_consume_final, but after recording each outcome it zeroes x1 and x2
   * on the state and r1 to r4 on the result, so the next round starts from zeroed fields.
   */
  public static void evbelix_consume_reinit(Counter<IIII_Result> counter, final L1_L2_S2__S1__S1__S2_Test[] ss, final IIII_Result[] rs, L1_L2_S2__S1__S1__S2_Test s, int totalStride, int currentThread) {
    int schedLow = currentThread * totalStride / 4;
    int schedHigh = (currentThread + 1) * totalStride / 4;
    for (int c = schedLow; c < schedHigh; c++) {
      IIII_Result r = rs[c];
      {
        final L1_L2_S2__S1__S1__S2_Test s0 = ss[c];
        s0.arbiter(r);
        // The state is reset only after arbiter has read it.
        s0.x1 = 0;
        
        s0.x2 = 0;
        
        counter.record(r, 1);
        // Result fields are cleared only after record, so the counter is given this round's
        // values.
        r.r1 = 0;
        r.r2 = 0;
        r.r3 = 0;
        r.r4 = 0;
      }
    }
  }

  /**
   * Worker for actor1; as an inner class it reads config, control and workerSync of the enclosing
   * runner.
   */
  public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
    L1_L2_S2__S1__S1__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L2_S2__S1__S1__S2_Test s;
    public EvbelixThread_actor1(L1_L2_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S1__S2_Test s) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }
    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor1();
    }
    /**
     * Repeats rounds until a round's WorkerSync reports stopping, then returns this thread's
     * tally. Affinity uses slot 0 of localAffinityMap, one slot per actor.
     */
    private Counter<IIII_Result> evbelix_iteration_actor1() {
      int totalStride = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<IIII_Result> counter = new Counter<>();
      int curStride;
      int checkpoint;
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        // Taken once per round, so every stride and checkpoint of this round uses the same
        // instance even if another worker replaces workerSync meanwhile.
        WorkerSync s = workerSync;
        checkpoint = 0;
        for (curStride = 0; curStride < totalStride; curStride += strideSize) {
          evbelix_stride_actor1(curStride, curStride + strideSize);
          // The target grows by the worker count each stride, e.g. 4, 8 and 12 for strideCount 3.
          checkpoint += 4;
          s.awaitCheckpoint(checkpoint);
        }
        // Checked only after the last checkpoint, so the consume step below runs once this thread
        // has passed the wait that follows the final stride.
        if (s.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 0);
          break;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, totalStride, 0);
        }
        // When tryStartUpdate returns true, this worker builds the next round's WorkerSync from
        // control.stopping as it is now; workerSync is written before postUpdate is called on the
        // old instance.
        if (s.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        s.postUpdate();
         } 
      return counter;
    }

     /**
      * Runs actor1 on the states in [curStride, nextStride), passing each one its matching result;
      * the fields are copied to locals before the loop.
      */
     private void evbelix_stride_actor1(int curStride, int nextStride) {
      L1_L2_S2__S1__S1__S2_Test[] ss = this.ss;
      IIII_Result[] rs = this.rs;
      for (int t = curStride; t < nextStride; t++) {
        final L1_L2_S2__S1__S1__S2_Test s0 = ss[t];
        IIII_Result r = rs[t];
         int evbelix_trap = r.evbelix_trap;
              
        s0.actor1(r);
      }
    }
    /**
     * Drops the array references once the worker is done.
     */
    @Override
    public void purge() {
      ss = null;
      rs = null;
      s = null;
    }
  } 
  public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
    L1_L2_S2__S1__S1__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L2_S2__S1__S1__S2_Test s;
    public EvbelixThread_actor2(L1_L2_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S1__S2_Test s) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }
    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor2();
    }
    /**
     * Same round loop as actor1, with affinity slot 1 and consume share 1.
     */
    private Counter<IIII_Result> evbelix_iteration_actor2() {
      int totalStride = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<IIII_Result> counter = new Counter<>();
      int curStride;
      int checkpoint;
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        WorkerSync s = workerSync;
        checkpoint = 0;
        for (curStride = 0; curStride < totalStride; curStride += strideSize) {
          evbelix_stride_actor2(curStride, curStride + strideSize);
          checkpoint += 4;
          s.awaitCheckpoint(checkpoint);
        }
        if (s.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 1);
          break;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, totalStride, 1);
        }
        if (s.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        s.postUpdate();
         } 
      return counter;
    }

     /**
      * Runs actor2 on each state in [curStride, nextStride); actor2 takes no result.
      */
     private void evbelix_stride_actor2(int curStride, int nextStride) {
      L1_L2_S2__S1__S1__S2_Test[] ss = this.ss;
      IIII_Result[] rs = this.rs;
      for (int t = curStride; t < nextStride; t++) {
        final L1_L2_S2__S1__S1__S2_Test s0 = ss[t];
        
        s0.actor2();
      }
    }
    @Override
    public void purge() {
      ss = null;
      rs = null;
      s = null;
    }
  } 
  public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
    L1_L2_S2__S1__S1__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L2_S2__S1__S1__S2_Test s;
    public EvbelixThread_actor3(L1_L2_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S1__S2_Test s) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }
    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor3();
    }
    /**
     * Same round loop as actor1, with affinity slot 2 and consume share 2.
     */
    private Counter<IIII_Result> evbelix_iteration_actor3() {
      int totalStride = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<IIII_Result> counter = new Counter<>();
      int curStride;
      int checkpoint;
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }
      while (true) {
        WorkerSync s = workerSync;
        checkpoint = 0;
        for (curStride = 0; curStride < totalStride; curStride += strideSize) {
          evbelix_stride_actor3(curStride, curStride + strideSize);
          checkpoint += 4;
          s.awaitCheckpoint(checkpoint);
        }
        if (s.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 2);
          break;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, totalStride, 2);
        }
        if (s.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        s.postUpdate();
         } 
      return counter;
    }

     /**
      * Runs actor3 on each state in [curStride, nextStride); actor3 takes no result.
      */
     private void evbelix_stride_actor3(int curStride, int nextStride) {
      L1_L2_S2__S1__S1__S2_Test[] ss = this.ss;
      IIII_Result[] rs = this.rs;
      for (int t = curStride; t < nextStride; t++) {
        final L1_L2_S2__S1__S1__S2_Test s0 = ss[t];
        
        s0.actor3();
      }
    }
    @Override
    public void purge() {
      ss = null;
      rs = null;
      s = null;
    }
  } 
  public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
    L1_L2_S2__S1__S1__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L2_S2__S1__S1__S2_Test s;
    public EvbelixThread_actor4(L1_L2_S2__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S1__S2_Test s) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }
    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor4();
    }
    /**
     * Same round loop as actor1, with affinity slot 3 and consume share 3, the last quarter of the
     * states.
     */
    private Counter<IIII_Result> evbelix_iteration_actor4() {
      int totalStride = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<IIII_Result> counter = new Counter<>();
      int curStride;
      int checkpoint;
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[3]);
      }
      while (true) {
        WorkerSync s = workerSync;
        checkpoint = 0;
        for (curStride = 0; curStride < totalStride; curStride += strideSize) {
          evbelix_stride_actor4(curStride, curStride + strideSize);
          checkpoint += 4;
          s.awaitCheckpoint(checkpoint);
        }
        if (s.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 3);
          break;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, totalStride, 3);
        }
        if (s.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        s.postUpdate();
         } 
      return counter;
    }

     /**
      * Runs actor4 on each state in [curStride, nextStride); actor4 takes no result.
      */
     private void evbelix_stride_actor4(int curStride, int nextStride) {
      L1_L2_S2__S1__S1__S2_Test[] ss = this.ss;
      IIII_Result[] rs = this.rs;
      for (int t = curStride; t < nextStride; t++) {
        final L1_L2_S2__S1__S1__S2_Test s0 = ss[t];
        
        s0.actor4();
      }
    }
    @Override
    public void purge() {
      ss = null;
      rs = null;
      s = null;
    }
  } }
