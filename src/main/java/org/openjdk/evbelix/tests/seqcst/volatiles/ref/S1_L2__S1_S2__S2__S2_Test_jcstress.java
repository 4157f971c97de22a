/*
 * Runs a four-actor concurrency test on a test object and tallies the LLL_Result outcomes into
 * counters. sanityCheck first runs all four actors once on a single object, then hands a resource
 * estimator to the config so it can size strides. internalRun fills two parallel arrays of test
 * objects and results, starts four CounterThreads, and sleeps for config.time before raising
 * control.stopping. Each worker thread walks the arrays stride by stride and meets the others at
 * WorkerSync checkpoints. After each full pass, each thread arbitrates and records one quarter of
 * the arrays. Every thread reads the shared volatile workerSync, and a thread replaces it between
 * passes.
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
 * Only actor1 receives the LLL_Result during the actor phase. actor2, actor3 and actor4 take no
 * arguments, and arbiter is always called after all four actors have touched an element.
 */
public final class S1_L2__S1_S2__S2__S2_Test_jcstress extends Runner<LLL_Result> {

  /**
   * Every worker re-reads this field at the start of each pass. A worker that wins tryStartUpdate
   * replaces it, and the field is volatile so the new instance is visible to the other three
   * threads.
   */
  volatile WorkerSync workerSync;

  public S1_L2__S1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<LLL_Result> result) throws Throwable {
    evbelix_sanityCheck_API(result);
    evbelix_sanityCheck_Resource(result);
  }

  /**
   * Wraps one actor call for the single-shot API check: internalRun invokes the actor on s, and
   * purge drops the references once the thread is joined.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    S1_L2__S1_S2__S2__S2_Test t;
    S1_L2__S1_S2__S2__S2_Test s;
    LLL_Result  r;

    public EvbelixThread_APICheck_actor1(S1_L2__S1_S2__S2__S2_Test t, S1_L2__S1_S2__S2__S2_Test s, LLL_Result r) {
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
    S1_L2__S1_S2__S2__S2_Test t;
    S1_L2__S1_S2__S2__S2_Test s;
    LLL_Result  r;

    public EvbelixThread_APICheck_actor2(S1_L2__S1_S2__S2__S2_Test t, S1_L2__S1_S2__S2__S2_Test s, LLL_Result r) {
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
  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    S1_L2__S1_S2__S2__S2_Test t;
    S1_L2__S1_S2__S2__S2_Test s;
    LLL_Result  r;

    public EvbelixThread_APICheck_actor3(S1_L2__S1_S2__S2__S2_Test t, S1_L2__S1_S2__S2__S2_Test s, LLL_Result r) {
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
  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    S1_L2__S1_S2__S2__S2_Test t;
    S1_L2__S1_S2__S2__S2_Test s;
    LLL_Result  r;

    public EvbelixThread_APICheck_actor4(S1_L2__S1_S2__S2__S2_Test t, S1_L2__S1_S2__S2__S2_Test s, LLL_Result r) {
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
   * Runs all four actors concurrently on one fresh object and one result. It joins them in order 1
   * to 4 and rethrows the first throwable it finds. Only after every join does it call arbiter and
   * record the outcome once.
   */
  private void evbelix_sanityCheck_API(Counter<LLL_Result> result) throws Throwable {
    S1_L2__S1_S2__S2__S2_Test test = new S1_L2__S1_S2__S2__S2_Test();
    LLL_Result sampleResult = new LLL_Result();

    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, sampleResult);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, sampleResult);
    VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, sampleResult);
    VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, sampleResult);

    t1.start();
    t2.start();
    t3.start();
    t4.start();

    // The join comes before throwable() so the check sees the finished run. If t1 failed, t2 to t4
    // are never joined or purged before the rethrow.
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
    // Arbiter runs only after all four joins, so it observes every actor's writes through the
    // happens-before edge that Thread.join provides.
    test.arbiter(sampleResult);

    result.record(sampleResult, 1L);
  }
  /**
   * Runs actor1 over every element of the shared arrays in one pass. It returns the change in
   * AllocProfileSupport's allocated-byte count across that pass.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    S1_L2__S1_S2__S2__S2_Test[] ss;
    LLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(S1_L2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
    }

    private void evbelix_check_actor1(S1_L2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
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
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    S1_L2__S1_S2__S2__S2_Test[] ss;
    LLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(S1_L2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
    }

    private void evbelix_check_actor2(S1_L2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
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
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    S1_L2__S1_S2__S2__S2_Test[] ss;
    LLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(S1_L2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
    }

    private void evbelix_check_actor3(S1_L2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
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
  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    S1_L2__S1_S2__S2__S2_Test[] ss;
    LLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor4(S1_L2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
    }

    private void evbelix_check_actor4(S1_L2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, int size) {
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
   * Feeds trial runs to config.adjustStrideCount. Each runWith call records real outcomes into the
   * shared counter, and it also reports cost through the results array.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<LLL_Result> counter;

    public TestResourceEstimator(Counter<LLL_Result> counter) {
      this.counter = counter;
    }

    /**
     * Builds count fresh object/result pairs and runs the four actors concurrently over all of
     * them. It then arbitrates and records each pair. It adds bytes to results[0] and nanoseconds
     * to results[1] with +=, so totals accumulate across repeated calls.
     */
    @Override
    public void runWith(int count, long[] results) {
      long startTime = System.nanoTime();
      long startMem = AllocProfileSupport.getAllocatedBytes();

      S1_L2__S1_S2__S2__S2_Test[] ss = new S1_L2__S1_S2__S2__S2_Test[count];
      LLL_Result[] rs = new LLL_Result[count];

      for (int i = 0; i < count; i++) {
        S1_L2__S1_S2__S2__S2_Test s = new S1_L2__S1_S2__S2__S2_Test();
        LLL_Result r = new LLL_Result();

        ss[i] = s;
        rs[i] = r;
      }

      // All four threads share the same arrays, so element i is touched by every actor, just as in
      // the timed run.
      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
      LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
      LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);

      t1.start();
      t2.start();
      t3.start();
      t4.start();

      try {
        t1.join();
        // If a join is interrupted, that thread's byte count is not added and its purge is
        // skipped; the remaining joins still run.
        results[0] += t1.result();
        t1.purge();
      } catch (InterruptedException e) {
        // do nothing
      }
      try {
        t2.join();
        results[0] += t2.result();
        t2.purge();
      } catch (InterruptedException e) {
        // do nothing
      }
      try {
        t3.join();
        results[0] += t3.result();
        t3.purge();
      } catch (InterruptedException e) {
        // do nothing
      }
      try {
        t4.join();
        results[0] += t4.result();
        t4.purge();
      } catch (InterruptedException e) {
        // do nothing
      }

      // Arbitration waits for the four joins, so every element has been visited by all actors
      // before its result is judged.
      for (int i = 0; i < count; i++) {
        ss[i].arbiter(rs[i]);
      }

      for (int i = 0; i < count; i++) {
        counter.record(rs[i], 1L);
      }

      long endTime = System.nanoTime();
      long endMem = AllocProfileSupport.getAllocatedBytes();

      // results[0] receives the per-actor deltas above plus this runner-side delta. The
      // runner-side delta spans the whole call, including array construction.
      results[0] += (endMem - startMem);
      results[1] += (endTime - startTime);
    }
  }


  /**
   * Estimator outcomes go into the same counter that received the API-check sample.
   */
  private void evbelix_sanityCheck_Resource(Counter<LLL_Result> result) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(result));
  }
  @Override
  public ArrayList<CounterThread<LLL_Result>> internalRun() {
    // For example, strideSize 100 and strideCount 5 give 500 slots, walked by each worker as 5
    // strides of 100.
    int capacity = config.strideSize * config.strideCount;
    S1_L2__S1_S2__S2__S2_Test[] ss = new S1_L2__S1_S2__S2__S2_Test[capacity];
    LLL_Result[] rs = new LLL_Result[capacity];

    for (int c = 0; c < capacity; c++) {
      ss[c] = new S1_L2__S1_S2__S2__S2_Test();
      rs[c] = new LLL_Result();
    }

    // The party count of 4 matches the four worker threads added below. The first instance is
    // built with stopping false, so at least one full pass always completes before any worker can
    // return.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    control.stopping = false;

    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // do nothing
      }
    }

    ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);

    // test is passed as null; the consume methods accept it but read only ss and rs.
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    threads.add(new EvbelixThread_actor4(ss, rs, null));

    for (CounterThread t : threads) t.start();

    // With time at or below zero, the sleep is skipped and stopping is raised at once.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // do nothing
      }
    }

    // Workers never read control.stopping directly. It is copied into the next WorkerSync when one
    // is built between passes, so the stop takes effect only at a pass boundary.
    control.stopping = true;

    return threads;
  }
  /**
   * Arbitrates and records this thread's quarter of the arrays without resetting them, since no
   * further pass follows.
   */
  public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, S1_L2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, S1_L2__S1_S2__S2__S2_Test test, int capacity, int tid) {
    // Integer division tiles the range without gaps or overlap. With capacity 10, tids 0 to 3 get
    // [0,2), [2,5), [5,7) and [7,10), because each slice's end equals the next slice's start.
    int from = (capacity * tid) / 4;
    int to   = (capacity * (tid + 1)) / 4;
    for (int c = from; c < to; c++) {
      LLL_Result r = rs[c];
      ss[c].arbiter(r);
      counter.record(r, 1L);
    }
  }

  /**
   * Same slicing as the final consume, but it also nulls the test object's x1/x2 and the result's
   * r1 to r3. This way the next pass starts from the same null state as freshly built objects.
   */
  public static void evbelix_consume_reinit(Counter<LLL_Result> counter, S1_L2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, S1_L2__S1_S2__S2__S2_Test test, int capacity, int tid) {
    int from = (capacity * tid) / 4;
    int to   = (capacity * (tid + 1)) / 4;
    for (int c = from; c < to; c++) {
      LLL_Result r = rs[c];
      S1_L2__S1_S2__S2__S2_Test s = ss[c];
      s.arbiter(r);
      // The test fields are cleared only after arbiter has read them for this element.
      s.x1 = null;
      s.x2 = null;
      counter.record(r, 1L);
      // The result fields are cleared only after record has received r.
      r.r1 = null;
      r.r2 = null;
      r.r3 = null;
    }
  }


  /**
   * Inner, not static, because it reads the enclosing runner's config, control and workerSync.
   */
  public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
    S1_L2__S1_S2__S2__S2_Test[] ss;
    LLL_Result[] rs;
    S1_L2__S1_S2__S2__S2_Test test;

    public EvbelixThread_actor1(S1_L2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, S1_L2__S1_S2__S2__S2_Test test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<LLL_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    /**
     * Loops over full passes until the sync for a pass reports stopping. It then does the final
     * consume on slice 0 and returns its counter.
     */
    private Counter<LLL_Result> evbelix_iteration_actor1() {
      int capacity = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<LLL_Result> counter = new Counter<>();
      if (config.localAffinity) {
        // bind to specific CPU
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        // A local copy keeps this whole pass on one WorkerSync even if another thread installs a
        // new one meanwhile.
        WorkerSync sync = workerSync;

        int cycle = 0;
        // cycle grows by 4 per stride, so with strideCount 3 the checkpoints passed are 4, 8 and
        // 12.
        for (int sc = 0; sc < capacity; sc += stride) {
          evbelix_stride_actor1(sc, sc + stride);
          cycle += 4;
          sync.awaitCheckpoint(cycle);
        }

        // Stopping is checked only after every stride of the pass, so no element is left
        // half-processed.
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, test, capacity, 0);
          return counter;
        }

        // reinit for next iteration
        evbelix_consume_reinit(counter, ss, rs, test, capacity, 0);

        // try perform the update
        boolean update = sync.tryStartUpdate();

        // Only the thread for which tryStartUpdate returns true builds the replacement, seeded
        // with the current control.stopping.
        if (update) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        // Every thread calls postUpdate whether or not it built the replacement, before looping
        // back to re-read workerSync.
        sync.postUpdate();
      }
    }

    /**
     * Applies actor1 to each element in [from, to), passing that element's own result.
     */
    private void evbelix_stride_actor1(int from, int to) {
      S1_L2__S1_S2__S2__S2_Test[] ss = this.ss;
      LLL_Result[] rs = this.rs;

      for (int c = from; c < to; c++) {
        S1_L2__S1_S2__S2__S2_Test s = ss[c];
        LLL_Result r = rs[c];
        boolean trap = (r.evbelix_trap != 0);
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
   * Same pass structure as actor1, but it uses slice 1 and affinity entry 1, and it calls actor2
   * with no result.
   */
  public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
    S1_L2__S1_S2__S2__S2_Test[] ss;
    LLL_Result[] rs;
    S1_L2__S1_S2__S2__S2_Test test;

    public EvbelixThread_actor2(S1_L2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, S1_L2__S1_S2__S2__S2_Test test) {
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
      int capacity = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<LLL_Result> counter = new Counter<>();
      // Entry 1 of localAffinityMap is the CPU for this second worker.
      if (config.localAffinity) {
        // bind to specific CPU
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        WorkerSync sync = workerSync;

        int cycle = 0;
        for (int sc = 0; sc < capacity; sc += stride) {
          evbelix_stride_actor2(sc, sc + stride);
          cycle += 4;
          sync.awaitCheckpoint(cycle);
        }

        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, test, capacity, 1);
          return counter;
        }

        // reinit for next iteration
        evbelix_consume_reinit(counter, ss, rs, test, capacity, 1);

        // try perform the update
        boolean update = sync.tryStartUpdate();

        if (update) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    /**
     * Applies actor2 to each element in [from, to); the result slot is read but not handed to the
     * actor.
     */
    private void evbelix_stride_actor2(int from, int to) {
      S1_L2__S1_S2__S2__S2_Test[] ss = this.ss;
      LLL_Result[] rs = this.rs;

      for (int c = from; c < to; c++) {
        S1_L2__S1_S2__S2__S2_Test s = ss[c];
        LLL_Result r = rs[c];
        s.actor2();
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
   * Same pass structure as actor1, but it uses slice 2 and affinity entry 2, and it calls actor3
   * with no result.
   */
  public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
    S1_L2__S1_S2__S2__S2_Test[] ss;
    LLL_Result[] rs;
    S1_L2__S1_S2__S2__S2_Test test;

    public EvbelixThread_actor3(S1_L2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, S1_L2__S1_S2__S2__S2_Test test) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<LLL_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    private Counter<LLL_Result> evbelix_iteration_actor3() {
      int capacity = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<LLL_Result> counter = new Counter<>();
      if (config.localAffinity) {
        // bind to specific CPU
        AffinitySupport.bind(config.localAffinityMap[2]);
      }
      while (true) {
        WorkerSync sync = workerSync;

        int cycle = 0;
        for (int sc = 0; sc < capacity; sc += stride) {
          evbelix_stride_actor3(sc, sc + stride);
          cycle += 4;
          sync.awaitCheckpoint(cycle);
        }

        if (sync.stopping) {
          // tid 2 selects the third quarter of the arrays.
          evbelix_ni_consume_final(counter, ss, rs, test, capacity, 2);
          return counter;
        }

        // reinit for next iteration
        evbelix_consume_reinit(counter, ss, rs, test, capacity, 2);

        // try perform the update
        boolean update = sync.tryStartUpdate();

        if (update) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    /**
     * Applies actor3 to each element in [from, to).
     */
    private void evbelix_stride_actor3(int from, int to) {
      S1_L2__S1_S2__S2__S2_Test[] ss = this.ss;
      LLL_Result[] rs = this.rs;

      for (int c = from; c < to; c++) {
        S1_L2__S1_S2__S2__S2_Test s = ss[c];
        LLL_Result r = rs[c];
        s.actor3();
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
   * Same pass structure as actor1, but it uses slice 3 and affinity entry 3, and it calls actor4
   * with no result.
   */
  public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
    S1_L2__S1_S2__S2__S2_Test[] ss;
    LLL_Result[] rs;
    S1_L2__S1_S2__S2__S2_Test test;

    public EvbelixThread_actor4(S1_L2__S1_S2__S2__S2_Test[] ss, LLL_Result[] rs, S1_L2__S1_S2__S2__S2_Test test) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<LLL_Result> internalRun() {
      return evbelix_iteration_actor4();
    }

    private Counter<LLL_Result> evbelix_iteration_actor4() {
      int capacity = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<LLL_Result> counter = new Counter<>();
      if (config.localAffinity) {
        // bind to specific CPU
        AffinitySupport.bind(config.localAffinityMap[3]);
      }
      while (true) {
        WorkerSync sync = workerSync;

        int cycle = 0;
        for (int sc = 0; sc < capacity; sc += stride) {
          evbelix_stride_actor4(sc, sc + stride);
          cycle += 4;
          sync.awaitCheckpoint(cycle);
        }

        if (sync.stopping) {
          // tid 3 selects the last quarter, whose end is exactly capacity.
          evbelix_ni_consume_final(counter, ss, rs, test, capacity, 3);
          return counter;
        }

        // reinit for next iteration
        evbelix_consume_reinit(counter, ss, rs, test, capacity, 3);

        // try perform the update
        boolean update = sync.tryStartUpdate();

        if (update) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    /**
     * Applies actor4 to each element in [from, to).
     */
    private void evbelix_stride_actor4(int from, int to) {
      S1_L2__S1_S2__S2__S2_Test[] ss = this.ss;
      LLL_Result[] rs = this.rs;

      for (int c = from; c < to; c++) {
        S1_L2__S1_S2__S2__S2_Test s = ss[c];
        LLL_Result r = rs[c];
        s.actor4();
      }
    }

    /**
     * Clears the array and test references so they can be collected after the runner collects this
     * thread's counter.
     */
    @Override
    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
  }
}
