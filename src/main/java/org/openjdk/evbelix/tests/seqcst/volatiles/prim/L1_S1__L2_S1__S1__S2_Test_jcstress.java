/*
 * Runs four actor methods of a shared test-state object at the same time, many times over, and
 * tallies the four-int results that each arbiter call leaves behind. sanityCheck runs first: it
 * executes one instance on four threads to surface exceptions, then hands a timing and allocation
 * estimator to the config so it can adjust the stride count. internalRun allocates
 * strideSize*strideCount state/result pairs and starts four CounterThreads that share them. It
 * sleeps for config.time ms and then raises control.stopping. Each worker walks the arrays stride
 * by stride, meeting the others at WorkerSync checkpoints; after a full pass it arbitrates and
 * records its quarter of the pairs.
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

public final class L1_S1__L2_S1__S1__S2_Test_jcstress extends Runner<IIII_Result> {

  /**
   * The current pass's synchronizer; a worker replaces it between passes and the others pick it up
   * at the top of their loop, so it is volatile for visibility across the four threads.
   */
  volatile WorkerSync workerSync;

  public L1_S1__L2_S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  
  /**
   * Runs the single-instance API check before the resource check, so an exception thrown by any
   * actor aborts the run before the config is tuned.
   */
  @Override
  public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  
  /**
   * One-shot thread for the API check that calls actor1 on the shared state with the shared
   * result; the t field is stored and cleared but never read here.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_S1__L2_S1__S1__S2_Test t;
    L1_S1__L2_S1__S1__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor1(L1_S1__L2_S1__S1__S2_Test t, L1_S1__L2_S1__S1__S2_Test s, IIII_Result r) {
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
     * Drops the references once the thread has been joined, so the state and result can be
     * collected.
     */
    @Override
    public void purge() {
      t = null;
      s = null;
      r = null;
    }
  }

  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_S1__L2_S1__S1__S2_Test t;
    L1_S1__L2_S1__S1__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor2(L1_S1__L2_S1__S1__S2_Test t, L1_S1__L2_S1__S1__S2_Test s, IIII_Result r) {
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
    L1_S1__L2_S1__S1__S2_Test t;
    L1_S1__L2_S1__S1__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor3(L1_S1__L2_S1__S1__S2_Test t, L1_S1__L2_S1__S1__S2_Test s, IIII_Result r) {
      super("EvbelixThread_APICheck_actor3");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    /**
     * actor3 takes no result argument, so r is held only to be cleared in purge.
     */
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

  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    L1_S1__L2_S1__S1__S2_Test t;
    L1_S1__L2_S1__S1__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor4(L1_S1__L2_S1__S1__S2_Test t, L1_S1__L2_S1__S1__S2_Test s, IIII_Result r) {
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
   * Executes each actor exactly once on its own thread against a single state/result pair, then
   * arbitrates and records that one outcome.
   */
  private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
    L1_S1__L2_S1__S1__S2_Test t = null;
    L1_S1__L2_S1__S1__S2_Test s = new L1_S1__L2_S1__S1__S2_Test();
    IIII_Result r = new IIII_Result();
    // t is null for every thread; all four share the same s and r.
    VoidThread t1 = new EvbelixThread_APICheck_actor1(t, s, r);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(t, s, r);
    VoidThread t3 = new EvbelixThread_APICheck_actor3(t, s, r);
    VoidThread t4 = new EvbelixThread_APICheck_actor4(t, s, r);
    // All four threads start before any join, so the actors can run concurrently on the shared
    // state.
    t1.start();
    t2.start();
    t3.start();
    t4.start();
    // Threads are joined in order 1 to 4, and the first stored throwable found is rethrown; later
    // threads are not purged in that case.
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
    // arbiter runs only after all four joins, so it reads the state after every actor has
    // finished.
    s.arbiter(r);
    counter.record(r, 1);
  }

  /**
   * Resource-check worker that runs actor1 over the first iters pairs and reports the bytes
   * counted by AllocProfileSupport across that loop as its long result.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_S1__L2_S1__S1__S2_Test[] ss;
    IIII_Result[] rs;
    int iters;

    public EvbelixThread_ResourceCheck_actor1(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int iters) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.iters = iters;
    }

    @Override
    public long internalRun() {
      // The returned value is the end reading minus the start reading, taken around the loop only.
      long startAllocated = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, iters);
      long endAllocated = AllocProfileSupport.getAllocatedBytes();
      return (endAllocated - startAllocated);
    }

    /**
     * Assumes both arrays hold at least iters elements; index i pairs state i with result i,
     * matching the other three workers.
     */
    private void evbelix_check_actor1(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int iters) {
      for (int i = 0; i < iters; i++) {
          L1_S1__L2_S1__S1__S2_Test s = ss[i];
          IIII_Result r = rs[i];
          s.actor1(r);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_S1__L2_S1__S1__S2_Test[] ss;
    IIII_Result[] rs;
    int iters;

    public EvbelixThread_ResourceCheck_actor2(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int iters) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.iters = iters;
    }

    @Override
    public long internalRun() {
      long startAllocated = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, iters);
      long endAllocated = AllocProfileSupport.getAllocatedBytes();
      return (endAllocated - startAllocated);
    }

    private void evbelix_check_actor2(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int iters) {
      for (int i = 0; i < iters; i++) {
          L1_S1__L2_S1__S1__S2_Test s = ss[i];
          IIII_Result r = rs[i];
          s.actor2(r);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_S1__L2_S1__S1__S2_Test[] ss;
    IIII_Result[] rs;
    int iters;

    public EvbelixThread_ResourceCheck_actor3(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int iters) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.iters = iters;
    }

    @Override
    public long internalRun() {
      long startAllocated = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, iters);
      long endAllocated = AllocProfileSupport.getAllocatedBytes();
      return (endAllocated - startAllocated);
    }

    private void evbelix_check_actor3(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int iters) {
      // Only the state array is indexed, since actor3 takes no result.
      for (int i = 0; i < iters; i++) {
          L1_S1__L2_S1__S1__S2_Test s = ss[i];
          s.actor3();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    L1_S1__L2_S1__S1__S2_Test[] ss;
    IIII_Result[] rs;
    int iters;

    public EvbelixThread_ResourceCheck_actor4(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int iters) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.iters = iters;
    }

    @Override
    public long internalRun() {
      long startAllocated = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, iters);
      long endAllocated = AllocProfileSupport.getAllocatedBytes();
      return (endAllocated - startAllocated);
    }

    private void evbelix_check_actor4(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int iters) {
      for (int i = 0; i < iters; i++) {
          L1_S1__L2_S1__S1__S2_Test s = ss[i];
          s.actor4();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Measures one batch of iters instances for the config's stride adjustment, and also records
   * each batch's outcomes into the counter it was built with.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<IIII_Result> counter;

    public TestResourceEstimator(Counter<IIII_Result> counter) {
      this.counter = counter;
    }

    /**
     * results[0] accumulates allocated bytes and results[1] elapsed nanoseconds; both are added
     * to, so repeated calls sum into the same array.
     */
    @Override
    public void runWith(int iters, long[] results) {
      long startTime = System.nanoTime();
      long startAllocated = AllocProfileSupport.getAllocatedBytes();

      // Every state and result object is created before any worker starts, so the workers only run
      // the actors.
      L1_S1__L2_S1__S1__S2_Test[] sArr = new L1_S1__L2_S1__S1__S2_Test[iters];
      IIII_Result[] rArr = new IIII_Result[iters];
      for (int i = 0; i < iters; i++) {
        L1_S1__L2_S1__S1__S2_Test s = new L1_S1__L2_S1__S1__S2_Test();
        IIII_Result r = new IIII_Result();
        sArr[i] = s;
        rArr[i] = r;
      }
      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(sArr, rArr, iters);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(sArr, rArr, iters);
      LongThread t3 = new EvbelixThread_ResourceCheck_actor3(sArr, rArr, iters);
      LongThread t4 = new EvbelixThread_ResourceCheck_actor4(sArr, rArr, iters);
      t1.start();
      t2.start();
      t3.start();
      t4.start();
      // An interrupted join skips that thread's result and purge and moves on to the next thread.
      try {
        t1.join();
        results[0] += t1.result();
        t1.purge();
      } catch (InterruptedException e) {
      }
      try {
        t2.join();
        results[0] += t2.result();
        t2.purge();
      } catch (InterruptedException e) {
      }
      try {
        t3.join();
        results[0] += t3.result();
        t3.purge();
      } catch (InterruptedException e) {
      }
      try {
        t4.join();
        results[0] += t4.result();
        t4.purge();
      } catch (InterruptedException e) {
      }

      // Arbitration waits until all four joins have returned, so each pair is judged after every
      // actor has touched it.
      for (int i = 0; i < iters; i++) {
        sArr[i].arbiter(rArr[i]);
      }
      // Recording happens in a second loop after all pairs have been arbitrated.
      for (int i = 0; i < iters; i++) {
        counter.record(rArr[i], 1);
      }

      long endTime = System.nanoTime();
      long endAllocated = AllocProfileSupport.getAllocatedBytes();
      // Adds the difference for the whole call, including array setup, arbitration and recording,
      // on top of the per-worker figures already summed above.
      results[0] += (endAllocated - startAllocated);
      results[1] += (endTime - startTime);
    }
  }

  /**
   * Passes the estimator to the config, which calls runWith and changes strideCount; internalRun
   * later reads strideCount, so this must run first.
   */
  private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
    this.config.adjustStrideCount(new TestResourceEstimator(counter));
  }
  
  /**
   * Sets up the shared arrays and synchronizer, starts the four workers, lets them run for
   * config.time ms, then signals stop and returns the threads.
   */
  @Override
  public ArrayList<CounterThread<IIII_Result>> internalRun() {
    // For example, strideSize 100 and strideCount 8 give 800 pairs, which every worker walks in
    // each pass.
    int totalRuns = this.config.strideSize * this.config.strideCount;
    L1_S1__L2_S1__S1__S2_Test[] ss = new L1_S1__L2_S1__S1__S2_Test[totalRuns];
    IIII_Result[] rs = new IIII_Result[totalRuns];
    for (int i = 0; i < totalRuns; i++) {
        ss[i] = new L1_S1__L2_S1__S1__S2_Test();
        rs[i] = new IIII_Result();
    }
    // The first synchronizer is built with stopping false and four parties, so every worker
    // completes at least one full pass and one reinit before it can stop.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    // Cleared before the threads start, so a synchronizer created at the end of the first pass
    // does not copy a stop flag left over from an earlier run.
    control.stopping = false;
    // Binding is best effort: any exception leaves the thread unbound and the run continues.
    if (config.localAffinity) {
        try {
          AffinitySupport.tryBind();
        } catch (Exception ex) {
        }
    }
    // The list order matches the ids 0 to 3 that each worker uses to pick its quarter and its
    // affinity-map entry.
    ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    threads.add(new EvbelixThread_actor4(ss, rs, null));
    for (CounterThread t : threads) {
        t.start();
    }
    // With time 0 or less there is no sleep, and stop is signalled at once.
    if (this.config.time > 0) {
        try {
            TimeUnit.MILLISECONDS.sleep(this.config.time);
        } catch (InterruptedException ex) {
            //ignore
        }
    }
    // Workers see this flag only through the next WorkerSync that some worker creates, so they
    // finish the pass under way before returning.
    control.stopping = true;
    return threads;
  }

  /**
   * Arbitrates and records one quarter of the pairs without resetting them, for the last pass.
   * With totalRuns 10, id 1 covers 10/4=2 up to 20/4=5 (indices 2 to 4) and id 3 covers 7 to 9.
   * The floor bounds chain, so the four quarters cover every index exactly once; the s parameter
   * is overwritten on each step.
   */
  public static void evbelix_ni_consume_final( Counter<IIII_Result> counter, L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S1__S1__S2_Test s, int totalRuns, int id) {
      int r_off = id * totalRuns / 4;
      int r_term = (id + 1) * totalRuns / 4;
      for (int i = r_off; i < r_term; i++) {
          IIII_Result r = rs[i];
          s = ss[i];
          s.arbiter(r);
          counter.record(r, 1);
      }
  }
  /**
   * Same quarter split as the final consume, but each pair is reset after recording so the next
   * pass starts again from zeroed fields.
   */
  public static void evbelix_consume_reinit( Counter<IIII_Result> counter, L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S1__S1__S2_Test s, int totalRuns, int id) {
      int r_off = id * totalRuns / 4;
      int r_term = (id + 1) * totalRuns / 4;
      for (int i = r_off; i < r_term; i++) {
          IIII_Result r = rs[i];
          s = ss[i];
          s.arbiter(r);
          // Resets the two state fields that are read here; arbiter has already run, so its
          // reading is not affected.
          s.x1 = 0;
          s.x2 = 0;
          // record runs before the result fields are zeroed, so it sees the values this pass
          // produced.
          counter.record(r, 1);
          r.r1 = 0;
          r.r2 = 0;
          r.r3 = 0;
          r.r4 = 0;
      }
  }
  /**
   * Long-running worker for actor1 with id 0; it is an inner class because it reads config,
   * control and workerSync from the enclosing runner.
   */
  public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
      L1_S1__L2_S1__S1__S2_Test[] ss;
      IIII_Result[] rs;
      L1_S1__L2_S1__S1__S2_Test s;

      public EvbelixThread_actor1(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S1__S1__S2_Test s) {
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
       * Loops over passes: each pass runs every stride with checkpoint waits, then this thread
       * consumes its quarter, and stops only when the synchronizer of that pass says so.
       */
      private Counter<IIII_Result> evbelix_iteration_actor1() {
          int totalRuns = config.strideSize * config.strideCount;
          int stride = config.strideSize;
          Counter<IIII_Result> c = new Counter<>();
          // Index 0 of the affinity map belongs to this worker; the other workers use 1, 2 and 3.
          if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[0]);
          }
          WorkerSync sync;
          while (true) {
              // Read once per pass, so all strides and the stop test in this pass use the same
              // synchronizer even if another worker installs a new one meanwhile.
              sync = workerSync;

              int cp = 0;
              // totalRuns is an exact multiple of stride, so i + stride never passes the array
              // end.
              for (int i = 0; i < totalRuns; i += stride) {
                  evbelix_stride_actor1(i, i + stride);
                  // cp rises by the party count after every stride, so with three strides the
                  // values awaited are 4, 8 and 12.
                  cp += 4;
                  sync.awaitCheckpoint(cp);
              }

              // The stop test happens after the checkpoints, so all four workers make the same
              // decision for a given pass.
              if (sync.stopping) {
                  evbelix_ni_consume_final(c, ss, rs, null, totalRuns, 0);
                  return c;
              }
              // Consumes and resets this thread's quarter before the synchronizer is swapped, so
              // the next pass starts from zeroed pairs.
              evbelix_consume_reinit(c, ss, rs, null, totalRuns, 0);
              // When tryStartUpdate returns true, this thread installs the next synchronizer and
              // copies the current control.stopping into it; that flag decides whether the
              // following pass is the last one.
              if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
              }
              // Called by every worker, whether or not it installed the new synchronizer.
              sync.postUpdate();
          }
      }

      /**
       * Copies the arrays into locals and calls actor1 on each index in from to to-1.
       */
      private void evbelix_stride_actor1(int from, int to) {
          L1_S1__L2_S1__S1__S2_Test[] ss = this.ss;
          IIII_Result[] rs = this.rs;
          for (int i = from; i < to; i++) {
              L1_S1__L2_S1__S1__S2_Test s = ss[i];
              IIII_Result r = rs[i];
              int r_trap = r.evbelix_trap;
              s.actor1(r);
          }

      }
      /**
       * Clears the array references once the thread is no longer needed.
       */
      @Override
      public void purge() {
          ss = null;
          rs = null;
          s = null;
      }


  }

  /**
   * Same loop as the actor1 worker, but it runs actor2 with id 1, which selects affinity-map entry
   * 1 and the second quarter of the pairs.
   */
  public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
      L1_S1__L2_S1__S1__S2_Test[] ss;
      IIII_Result[] rs;
      L1_S1__L2_S1__S1__S2_Test s;

      public EvbelixThread_actor2(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S1__S1__S2_Test s) {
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
          int totalRuns = config.strideSize * config.strideCount;
          int stride = config.strideSize;
          Counter<IIII_Result> c = new Counter<>();
          if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[1]);
          }
          WorkerSync sync;
          while (true) {
              sync = workerSync;

              int cp = 0;
              for (int i = 0; i < totalRuns; i += stride) {
                  evbelix_stride_actor2(i, i + stride);
                  cp += 4;
                  sync.awaitCheckpoint(cp);
              }

              if (sync.stopping) {
                  evbelix_ni_consume_final(c, ss, rs, null, totalRuns, 1);
                  return c;
              }
              evbelix_consume_reinit(c, ss, rs, null, totalRuns, 1);
              if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
              }
              sync.postUpdate();
          }
      }

      private void evbelix_stride_actor2(int from, int to) {
          L1_S1__L2_S1__S1__S2_Test[] ss = this.ss;
          IIII_Result[] rs = this.rs;
          for (int i = from; i < to; i++) {
              L1_S1__L2_S1__S1__S2_Test s = ss[i];
              IIII_Result r = rs[i];
              int r_trap = r.evbelix_trap;
              s.actor2(r);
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
   * Same loop, with actor3 and id 2.
   */
  public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
      L1_S1__L2_S1__S1__S2_Test[] ss;
      IIII_Result[] rs;
      L1_S1__L2_S1__S1__S2_Test s;

      public EvbelixThread_actor3(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S1__S1__S2_Test s) {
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
          int totalRuns = config.strideSize * config.strideCount;
          int stride = config.strideSize;
          Counter<IIII_Result> c = new Counter<>();
          if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[2]);
          }
          WorkerSync sync;
          while (true) {
              sync = workerSync;

              int cp = 0;
              for (int i = 0; i < totalRuns; i += stride) {
                  evbelix_stride_actor3(i, i + stride);
                  cp += 4;
                  sync.awaitCheckpoint(cp);
              }

              if (sync.stopping) {
                  evbelix_ni_consume_final(c, ss, rs, null, totalRuns, 2);
                  return c;
              }
              evbelix_consume_reinit(c, ss, rs, null, totalRuns, 2);
              if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
              }
              sync.postUpdate();
          }
      }

      /**
       * actor3 takes no result, so only the state array is indexed.
       */
      private void evbelix_stride_actor3(int from, int to) {
          L1_S1__L2_S1__S1__S2_Test[] ss = this.ss;
          IIII_Result[] rs = this.rs;
          for (int i = from; i < to; i++) {
              L1_S1__L2_S1__S1__S2_Test s = ss[i];
              s.actor3();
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
   * Same loop, with actor4 and id 3; this worker consumes the last quarter, which ends at
   * totalRuns.
   */
  public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
      L1_S1__L2_S1__S1__S2_Test[] ss;
      IIII_Result[] rs;
      L1_S1__L2_S1__S1__S2_Test s;

      public EvbelixThread_actor4(L1_S1__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S1__S1__S2_Test s) {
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
          int totalRuns = config.strideSize * config.strideCount;
          int stride = config.strideSize;
          Counter<IIII_Result> c = new Counter<>();
          if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[3]);
          }
          WorkerSync sync;
          while (true) {
              sync = workerSync;

              int cp = 0;
              for (int i = 0; i < totalRuns; i += stride) {
                  evbelix_stride_actor4(i, i + stride);
                  cp += 4;
                  sync.awaitCheckpoint(cp);
              }

              if (sync.stopping) {
                  evbelix_ni_consume_final(c, ss, rs, null, totalRuns, 3);
                  return c;
              }
              evbelix_consume_reinit(c, ss, rs, null, totalRuns, 3);
              if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
              }
              sync.postUpdate();
          }
      }

      /**
       * Like actor3, actor4 takes no result, so only the states are touched.
       */
      private void evbelix_stride_actor4(int from, int to) {
          L1_S1__L2_S1__S1__S2_Test[] ss = this.ss;
          IIII_Result[] rs = this.rs;
          for (int i = from; i < to; i++) {
              L1_S1__L2_S1__S1__S2_Test s = ss[i];
              s.actor4();
          }

      }
      @Override
      public void purge() {
          ss = null;
          rs = null;
          s = null;
      }


  }

}
