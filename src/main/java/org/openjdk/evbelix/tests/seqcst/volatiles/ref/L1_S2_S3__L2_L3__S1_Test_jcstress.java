/*
 * Drives the test class on three worker threads and tallies the outcomes seen. A sanity pass first
 * runs each actor once on a single instance, then has TestResourceEstimator measure allocation and
 * time for arrays of a given size so that config.adjustStrideCount can size the run. internalRun
 * fills arrays of strideSize * strideCount instances, starts one CounterThread per actor, sleeps
 * for the configured time and raises control.stopping. Each worker walks every stride, meeting the
 * others at WorkerSync checkpoints, then judges and records its own third of the array. On a
 * continuing pass it also resets that third to null, and one worker installs a fresh WorkerSync
 * for the next pass.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLLL_Result;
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

public final class L1_S2_S3__L2_L3__S1_Test_jcstress extends Runner<LLLLLL_Result> {

  /**
   * Read by every worker at the start of each pass and replaced by whichever worker wins
   * tryStartUpdate, so it is volatile to make the replacement visible to the other two.
   */
  volatile WorkerSync workerSync;

  public L1_S2_S3__L2_L3__S1_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<LLLLLL_Result> collector) throws Throwable {
    evbelix_sanityCheck_API(collector);
    evbelix_sanityCheck_Resource(collector);
  }

  /**
   * One-shot wrapper that calls actor1 once on the shared instance and result; the t field is
   * passed null by the sanity check and only cleared in purge.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      L1_S2_S3__L2_L3__S1_Test t;
      L1_S2_S3__L2_L3__S1_Test s;
      LLLLLL_Result r;

      public EvbelixThread_APICheck_actor1(L1_S2_S3__L2_L3__S1_Test t, L1_S2_S3__L2_L3__S1_Test s, LLLLLL_Result r) {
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
      L1_S2_S3__L2_L3__S1_Test t;
      L1_S2_S3__L2_L3__S1_Test s;
      LLLLLL_Result r;

      public EvbelixThread_APICheck_actor2(L1_S2_S3__L2_L3__S1_Test t, L1_S2_S3__L2_L3__S1_Test s, LLLLLL_Result r) {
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
      L1_S2_S3__L2_L3__S1_Test t;
      L1_S2_S3__L2_L3__S1_Test s;
      LLLLLL_Result r;

      public EvbelixThread_APICheck_actor3(L1_S2_S3__L2_L3__S1_Test t, L1_S2_S3__L2_L3__S1_Test s, LLLLLL_Result r) {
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
   * All three actors share one instance and one result, so this exercises the real concurrent
   * calls once before any measurement. Each thread is joined and its throwable rethrown before the
   * next is checked, so the first failing actor in join order aborts the check. The arbiter runs
   * only after all joins, so it reads the final values.
   */
  private void evbelix_sanityCheck_API(Counter<LLLLLL_Result> collector) throws Throwable {
      L1_S2_S3__L2_L3__S1_Test s = new L1_S2_S3__L2_L3__S1_Test();
      LLLLLL_Result r = new LLLLLL_Result();
      VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
      VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
      VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
      actor1.start();
      actor2.start();
      actor3.start();
      actor1.join();
      if (actor1.throwable() != null) throw actor1.throwable();
      actor1.purge();
      actor2.join();
      if (actor2.throwable() != null) throw actor2.throwable();
      actor2.purge();
      actor3.join();
      if (actor3.throwable() != null) throw actor3.throwable();
      actor3.purge();
      s.arbiter(r);
      collector.record(r, 1L);
  }

    /**
     * Runs actor1 over the first size elements and returns the bytes this thread allocated while
     * doing so, measured around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_S2_S3__L2_L3__S1_Test[] ss;
    LLLLLL_Result[] rs;

    int size;

      public EvbelixThread_ResourceCheck_actor1(L1_S2_S3__L2_L3__S1_Test[] ss, LLLLLL_Result[] rs, int s) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = s;
    }

    @Override
    public long internalRun() {
      long before = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - before;
    }

      private void evbelix_check_actor1(L1_S2_S3__L2_L3__S1_Test[] ss, LLLLLL_Result[] rs, int s) {
        for (int c = 0; c < s; c++) {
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
    L1_S2_S3__L2_L3__S1_Test[] ss;
    LLLLLL_Result[] rs;

    int size;

      public EvbelixThread_ResourceCheck_actor2(L1_S2_S3__L2_L3__S1_Test[] ss, LLLLLL_Result[] rs, int s) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = s;
    }

    @Override
    public long internalRun() {
      long before = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - before;
    }

      private void evbelix_check_actor2(L1_S2_S3__L2_L3__S1_Test[] ss, LLLLLL_Result[] rs, int s) {
        for (int c = 0; c < s; c++) {
          ss[c].actor2(rs[c]);
        }
      }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_S2_S3__L2_L3__S1_Test[] ss;
    LLLLLL_Result[] rs;

    int size;

      public EvbelixThread_ResourceCheck_actor3(L1_S2_S3__L2_L3__S1_Test[] ss, LLLLLL_Result[] rs, int s) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = s;
    }

    @Override
    public long internalRun() {
      long before = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - before;
    }

      private void evbelix_check_actor3(L1_S2_S3__L2_L3__S1_Test[] ss, LLLLLL_Result[] rs, int s) {
        for (int c = 0; c < s; c++) {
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
     * Gives config.adjustStrideCount a way to try a candidate array size; every call also records
     * real outcomes into the same collector as the sanity check.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLLL_Result> collector;

    public TestResourceEstimator(Counter<LLLLLL_Result> collector) {
      this.collector = collector;
    }

    /**
     * counters[0] receives each actor thread's own allocated bytes plus the bytes measured on this
     * thread across the whole method, and counters[1] receives the elapsed nanoseconds from start
     * to end.
     */
    @Override
    public void runWith(int size, long[] counters) {
      long start = System.nanoTime();
      long beforeAlloc = AllocProfileSupport.getAllocatedBytes();
      L1_S2_S3__L2_L3__S1_Test[] ss = new L1_S2_S3__L2_L3__S1_Test[size];
      LLLLLL_Result[] rs = new LLLLLL_Result[size];
      for (int c = 0; c < size; c++) {
        L1_S2_S3__L2_L3__S1_Test s = new L1_S2_S3__L2_L3__S1_Test();
        LLLLLL_Result r = new LLLLLL_Result();
        rs[c] = r;
        ss[c] = s;
      }
      LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
      actor1.start();
      actor2.start();
      actor3.start();
      // If a join is interrupted, the exception is dropped, so that actor's bytes are not added
      // and its purge is skipped.
      try {
        actor1.join();
        counters[0] += actor1.result();
        actor1.purge();
      } catch (InterruptedException e) { /* ignore */ }
      try {
        actor2.join();
        counters[0] += actor2.result();
        actor2.purge();
      } catch (InterruptedException e) { /* ignore */ }
      try {
        actor3.join();
        counters[0] += actor3.result();
        actor3.purge();
      } catch (InterruptedException e) { /* ignore */ }
      // Arbiters run only after all three joins, then every result is recorded once.
      for (int c = 0; c < size; c++) {
        ss[c].arbiter(rs[c]);
      }
      for (int c = 0; c < size; c++) {
        collector.record(rs[c], 1L);
      }
      long end = System.nanoTime();
      long afterAlloc = AllocProfileSupport.getAllocatedBytes();
      long sumAlloc = afterAlloc - beforeAlloc;
      long ttf = end - start;
      counters[0] += sumAlloc;
      counters[1] += ttf;
    }
  }

  /**
   * The estimator is handed to the config, which calls runWith as it needs and may change
   * strideCount before internalRun reads it.
   */
  private void evbelix_sanityCheck_Resource(Counter<LLLLLL_Result> collector) throws Throwable {
      ResourceEstimator estimate = new TestResourceEstimator(collector);
      config.adjustStrideCount(estimate);
  }

  @Override
  public ArrayList<CounterThread<LLLLLL_Result>> internalRun() {
    // One instance and one result per slot, for example 4 strides of 100 give 400 slots that each
    // actor walks in order.
    int size = config.strideSize * config.strideCount;
    L1_S2_S3__L2_L3__S1_Test[] ss = new L1_S2_S3__L2_L3__S1_Test[size];
    LLLLLL_Result[] rs = new LLLLLL_Result[size];
    for (int c = 0; c < size; c++) {
      ss[c] = new L1_S2_S3__L2_L3__S1_Test();
      rs[c] = new LLLLLL_Result();
    }

    // Built for 3 parties, one per actor thread, and with stopping false, so the first pass always
    // runs to completion and then continues.
    workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
    control.stopping = false;

    // A failure to bind is swallowed and the run goes on unbound.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // failed to do a thread binding
      }
    }

    ArrayList<CounterThread<LLLLLL_Result>> threads = new ArrayList<CounterThread<LLLLLL_Result>>(3);

    // Passing null for the single instance leaves each worker working only through the arrays.
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));

    for (CounterThread t : threads) {
      t.start();
    }

    // With a time of zero or less, no sleep happens and stopping is raised at once.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) { /* ignore */ }
    }

    // Workers never read control.stopping directly; they see it only when a winning worker copies
    // it into the next WorkerSync, so at least one more pass runs after this point.
    control.stopping = true;

    // Returns the started threads without waiting for them to finish.
    return threads;
  }

  /**
   * Splits the array into three contiguous thirds by index smu, so the workers together judge each
   * slot once; with size 10 the ranges are 0 to 3, 3 to 6 and 6 to 10. Used on the last pass, so
   * nothing is reset.
   */
  public static void evbelix_ni_consume_final(Counter<LLLLLL_Result> collector, L1_S2_S3__L2_L3__S1_Test[] ss, LLLLLL_Result[] rs, L1_S2_S3__L2_L3__S1_Test s, int size, int smu) {
    int start = (smu * size) / 3;
    int end = ((smu + 1) * size) / 3;
    for (int c = start; c < end; c++) {
      LLLLLL_Result r = rs[c];
      ss[c].arbiter(r);
      collector.record(r, 1L);
    }
  }

  /**
   * Uses the same three-way split as evbelix_ni_consume_final, but after the arbiter reads and the
   * outcome is recorded it sets every test field and result field back to null, which restores the
   * initial state for the next pass.
   */
  public static void evbelix_consume_reinit(Counter<LLLLLL_Result> collector, L1_S2_S3__L2_L3__S1_Test[] ss, LLLLLL_Result[] rs, L1_S2_S3__L2_L3__S1_Test s, int size, int smu) {
    int start = (smu * size) / 3;
    int end = ((smu + 1) * size) / 3;
    for (int c = start; c < end; c++) {
      LLLLLL_Result r = rs[c];
      L1_S2_S3__L2_L3__S1_Test s_ = ss[c];
      s_.arbiter(r);
      // Resetting must follow the arbiter, since the arbiter reads these fields.
      s_.x1 = null;
      s_.x2 = null;
      s_.x3 = null;
      collector.record(r, 1L);
      r.r1 = null;
      r.r2 = null;
      r.r3 = null;
      r.r4 = null;
      r.r5 = null;
      r.r6 = null;
    }
  }

  /**
   * Worker for actor1 and owner of the first third (smu 0) when results are consumed.
   */
  public class EvbelixThread_actor1 extends CounterThread<LLLLLL_Result> {
    L1_S2_S3__L2_L3__S1_Test[] ss;
    LLLLLL_Result[] rs;
    L1_S2_S3__L2_L3__S1_Test s;

      public EvbelixThread_actor1(L1_S2_S3__L2_L3__S1_Test[] ss, LLLLLL_Result[] rs, L1_S2_S3__L2_L3__S1_Test s) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public Counter<LLLLLL_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    /**
     * Repeats whole passes over the arrays until a pass ends on a WorkerSync whose stopping flag
     * is set, returning the outcomes this worker recorded.
     */
    private Counter<LLLLLL_Result> evbelix_iteration_actor1() {
      int strideCount = config.strideCount;
      int strideSize = config.strideSize;
      int size = strideCount * strideSize;
      Counter<LLLLLL_Result> c = new Counter<LLLLLL_Result>();
      if (config.localAffinity) {
        // Affinity map entry 0 belongs to actor1, 1 to actor2 and 2 to actor3.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        // The WorkerSync is read once per pass, so a replacement installed by another worker only
        // takes effect on the next pass.
        WorkerSync sync = workerSync;
        int js = 0;

        // The checkpoint target grows by 3 after each stride, matching the 3 parties given to
        // WorkerSync, so the three threads pass stride boundaries together; with 4 strides the
        // targets are 3, 6, 9 and 12.
        for (int stride = 0; stride < size; stride += strideSize) {
          evbelix_stride_actor1(stride, stride + strideSize);
          js += 3;
          sync.awaitCheckpoint(js);
        }

        // Every worker has passed the last checkpoint here, so all actor calls on the arrays are
        // done before any slot is judged.
        if (sync.stopping) {
          evbelix_ni_consume_final(c, ss, rs, null, size, 0);
          break;
        }

        evbelix_consume_reinit(c, ss, rs, null, size, 0);

        // Only one worker should replace the shared WorkerSync; it carries control.stopping
        // forward, and postUpdate is called by all three in either case.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
      return c;
    }

    /**
     * Calls actor1 on each slot in from to the exclusive to, pairing slot c of ss with slot c of
     * rs.
     */
    private void evbelix_stride_actor1(int from, int to) {
      L1_S2_S3__L2_L3__S1_Test[] ss = this.ss;
      LLLLLL_Result[] rs = this.rs;
      for (int c = from; c < to; c++) {
        L1_S2_S3__L2_L3__S1_Test s = ss[c];
        LLLLLL_Result r = rs[c];
        int trap = r.evbelix_trap;
        s.actor1(r);
      }
    }

    /**
     * Drops the array references so they are not kept reachable through the thread object.
     */
    @Override
    public void purge() {
      ss = null;
      rs = null;
      s = null;
    }
  }

  /**
   * Worker for actor2, handling the second third (smu 1) of the consumption and reset, and
   * otherwise identical to actor1's loop.
   */
  public class EvbelixThread_actor2 extends CounterThread<LLLLLL_Result> {
    L1_S2_S3__L2_L3__S1_Test[] ss;
    LLLLLL_Result[] rs;
    L1_S2_S3__L2_L3__S1_Test s;

      public EvbelixThread_actor2(L1_S2_S3__L2_L3__S1_Test[] ss, LLLLLL_Result[] rs, L1_S2_S3__L2_L3__S1_Test s) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public Counter<LLLLLL_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<LLLLLL_Result> evbelix_iteration_actor2() {
      int strideCount = config.strideCount;
      int strideSize = config.strideSize;
      int size = strideCount * strideSize;
      Counter<LLLLLL_Result> c = new Counter<LLLLLL_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        WorkerSync sync = workerSync;
        int js = 0;

        for (int stride = 0; stride < size; stride += strideSize) {
          evbelix_stride_actor2(stride, stride + strideSize);
          js += 3;
          sync.awaitCheckpoint(js);
        }

        if (sync.stopping) {
          evbelix_ni_consume_final(c, ss, rs, null, size, 1);
          break;
        }

        evbelix_consume_reinit(c, ss, rs, null, size, 1);

        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
      return c;
    }

    private void evbelix_stride_actor2(int from, int to) {
      L1_S2_S3__L2_L3__S1_Test[] ss = this.ss;
      LLLLLL_Result[] rs = this.rs;
      for (int c = from; c < to; c++) {
        L1_S2_S3__L2_L3__S1_Test s = ss[c];
        LLLLLL_Result r = rs[c];
        int trap = r.evbelix_trap;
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
   * Worker for actor3, handling the last third (smu 2), which also takes any remainder when size
   * is not divisible by 3.
   */
  public class EvbelixThread_actor3 extends CounterThread<LLLLLL_Result> {
    L1_S2_S3__L2_L3__S1_Test[] ss;
    LLLLLL_Result[] rs;
    L1_S2_S3__L2_L3__S1_Test s;

      public EvbelixThread_actor3(L1_S2_S3__L2_L3__S1_Test[] ss, LLLLLL_Result[] rs, L1_S2_S3__L2_L3__S1_Test s) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public Counter<LLLLLL_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    private Counter<LLLLLL_Result> evbelix_iteration_actor3() {
      int strideCount = config.strideCount;
      int strideSize = config.strideSize;
      int size = strideCount * strideSize;
      Counter<LLLLLL_Result> c = new Counter<LLLLLL_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }
      while (true) {
        WorkerSync sync = workerSync;
        int js = 0;

        for (int stride = 0; stride < size; stride += strideSize) {
          evbelix_stride_actor3(stride, stride + strideSize);
          js += 3;
          sync.awaitCheckpoint(js);
        }

        if (sync.stopping) {
          evbelix_ni_consume_final(c, ss, rs, null, size, 2);
          break;
        }

        evbelix_consume_reinit(c, ss, rs, null, size, 2);

        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
      return c;
    }

    /**
     * actor3 takes no result argument, so this stride touches only the instances.
     */
    private void evbelix_stride_actor3(int from, int to) {
      L1_S2_S3__L2_L3__S1_Test[] ss = this.ss;
      for (int c = from; c < to; c++) {
        L1_S2_S3__L2_L3__S1_Test s = ss[c];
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

}
