/*
 * Drives a four-actor concurrency stress test over S1__S1_L1_L2__S2__S2_Test instances and counts
 * the IIII_Result outcomes its arbiter produces. sanityCheck first runs each actor once on a
 * single shared instance. It then times a resource run whose figures reach
 * config.adjustStrideCount. internalRun fills arrays of totalStrides instances and results, starts
 * four workers that each apply one actor across every element stride by stride, waits config.time
 * milliseconds and raises control.stopping. Workers meet at WorkerSync checkpoints and each
 * arbitrates and records a quarter of the elements per round; the round whose sync carries the
 * stopping flag is their last.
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

public final class S1__S1_L1_L2__S2__S2_Test_jcstress extends Runner<IIII_Result> {
  /**
   * Shared by the four workers. It is volatile so that a replacement installed by one worker
   * between rounds is seen by the others when they read it at the top of their next round.
   */
  volatile WorkerSync workerSync;
  public S1__S1_L1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  /**
   * Runs the single-instance API check before the resource check; an exception thrown by either
   * one propagates out of sanityCheck.
   */
  @Override
  public void sanityCheck(Counter<IIII_Result> result) throws Throwable {
    evbelix_sanityCheck_API(result);
    evbelix_sanityCheck_Resource(result);
  }

  /**
   * Each APICheck thread runs its actor once on the shared instance s, and only the actor2 variant
   * hands over the result r. purge drops all three references so the thread object stops holding
   * them after join.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    S1__S1_L1_L2__S2__S2_Test t;
    S1__S1_L1_L2__S2__S2_Test s;
    IIII_Result r;
    public EvbelixThread_APICheck_actor1(S1__S1_L1_L2__S2__S2_Test t, S1__S1_L1_L2__S2__S2_Test s, IIII_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t;
      this.s = s;
      this.r = r;
          }
    @Override
    public void internalRun() {
      s.actor1();
    }
    @Override
    public void purge() {
      t = null;
      s = null;
      r = null;
    }
  }
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    S1__S1_L1_L2__S2__S2_Test t;
    S1__S1_L1_L2__S2__S2_Test s;
    IIII_Result r;
    public EvbelixThread_APICheck_actor2(S1__S1_L1_L2__S2__S2_Test t, S1__S1_L1_L2__S2__S2_Test s, IIII_Result r) {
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
    S1__S1_L1_L2__S2__S2_Test t;
    S1__S1_L1_L2__S2__S2_Test s;
    IIII_Result r;
    public EvbelixThread_APICheck_actor3(S1__S1_L1_L2__S2__S2_Test t, S1__S1_L1_L2__S2__S2_Test s, IIII_Result r) {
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
    S1__S1_L1_L2__S2__S2_Test t;
    S1__S1_L1_L2__S2__S2_Test s;
    IIII_Result r;
    public EvbelixThread_APICheck_actor4(S1__S1_L1_L2__S2__S2_Test t, S1__S1_L1_L2__S2__S2_Test s, IIII_Result r) {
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
   * Runs the four actors concurrently, once each, on one instance and one result. Joins go in
   * order t1 to t4 and the first stored throwable is rethrown, so any later threads are then left
   * unjoined. The single result is recorded with count 1.
   */
  private void evbelix_sanityCheck_API(Counter<IIII_Result> result) throws Throwable {
    S1__S1_L1_L2__S2__S2_Test s = new S1__S1_L1_L2__S2__S2_Test();
    IIII_Result r = new IIII_Result();

    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
    VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
    VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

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

    // Every actor thread has joined by this point, so arbiter sees the completed effects of all
    // four.
    s.arbiter(r);
    result.record(r, 1);
  }

  /**
   * Runs actor1 over the first size elements and returns the difference between the
   * AllocProfileSupport readings taken around that loop. A reading of 1024 before and 4096 after
   * gives 3072.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    S1__S1_L1_L2__S2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
          }
    @Override
    public long internalRun() {
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      long endAlloc = AllocProfileSupport.getAllocatedBytes();

      return endAlloc - startAlloc;
    }

    private void evbelix_check_actor1(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
      for (int i = 0; i < count; i++) {
        ss[i].actor1();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Same shape as the actor1 variant, but it passes each element its own result rs[i]. It is the
   * only resource thread that hands results to an actor.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    S1__S1_L1_L2__S2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
          }
    @Override
    public long internalRun() {
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      long endAlloc = AllocProfileSupport.getAllocatedBytes();

      return endAlloc - startAlloc;
    }

    private void evbelix_check_actor2(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
      for (int i = 0; i < count; i++) {
        ss[i].actor2(rs[i]);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Runs actor3 over the first size elements and returns the allocation difference measured around
   * the loop.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    S1__S1_L1_L2__S2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
          }
    @Override
    public long internalRun() {
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      long endAlloc = AllocProfileSupport.getAllocatedBytes();

      return endAlloc - startAlloc;
    }

    private void evbelix_check_actor3(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
      for (int i = 0; i < count; i++) {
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
   * Runs actor4 over the first size elements and returns the allocation difference measured around
   * the loop.
   */
  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    S1__S1_L1_L2__S2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor4(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
          }
    @Override
    public long internalRun() {
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, size);
      long endAlloc = AllocProfileSupport.getAllocatedBytes();

      return endAlloc - startAlloc;
    }

    private void evbelix_check_actor4(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
      for (int i = 0; i < count; i++) {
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
   * Performs one trial run of the test at a requested size. Outcomes of these trials go into the
   * same counter that sanityCheck was given.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<IIII_Result> counter;

    public TestResourceEstimator(Counter<IIII_Result> counter) {
      this.counter = counter;
    }

    /**
     * Adds allocated bytes to resources[0] and elapsed nanoseconds to resources[1]. Both are added
     * to, not overwritten, so values from earlier calls stay in the sums.
     */
    @Override
    public void runWith(int size, long[] resources) {
      long startTime = System.nanoTime();
      long startAlloc = AllocProfileSupport.getAllocatedBytes();

      S1__S1_L1_L2__S2__S2_Test[] ss = new S1__S1_L1_L2__S2__S2_Test[size];
      IIII_Result[] rs = new IIII_Result[size];
      // Every slot gets a fresh instance and result before any thread starts, so the actors never
      // see a null element.
      for (int c = 0; c < size; c++) {
        S1__S1_L1_L2__S2__S2_Test s = new S1__S1_L1_L2__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        rs[c] = r;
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

      // If a join is interrupted, that thread's byte count is not added and its purge is skipped;
      // the trial still goes on to arbitrate.
      try {
        t1.join();
        resources[0] += t1.result();
        t1.purge();
      } catch (InterruptedException e) {
        // Do nothing
      }

      try {
        t2.join();
        resources[0] += t2.result();
        t2.purge();
      } catch (InterruptedException e) {
        // Do nothing
      }

      try {
        t3.join();
        resources[0] += t3.result();
        t3.purge();
      } catch (InterruptedException e) {
        // Do nothing
      }

      try {
        t4.join();
        resources[0] += t4.result();
        t4.purge();
      } catch (InterruptedException e) {
        // Do nothing
      }

      // Arbitration begins only after all four join attempts. It is done for every element before
      // any recording starts.
      for (int c = 0; c < size; c++) {
        S1__S1_L1_L2__S2__S2_Test s = ss[c];
        IIII_Result r = rs[c];
        s.arbiter(r);
      }
      for (int c = 0; c < size; c++) {
        counter.record(rs[c], 1);
      }

      long endTime = System.nanoTime();
      long endAlloc = AllocProfileSupport.getAllocatedBytes();
      // This addition spans the whole trial from the first reading, on top of the four per-thread
      // figures already added above.
      resources[0] += endAlloc - startAlloc;
      resources[1] += endTime - startTime;
    }
  }

  /**
   * Hands the estimator to the config. Any runWith calls it makes record their outcomes into the
   * same result counter.
   */
  private void evbelix_sanityCheck_Resource(Counter<IIII_Result> result) throws Throwable {
    ResourceEstimator estimator = new TestResourceEstimator(result);
    config.adjustStrideCount(estimator);
  }

  @Override
  public ArrayList<CounterThread<IIII_Result>> internalRun() {
    // All workers share strideSize * strideCount elements. For example, stride size 4 and count 3
    // give 12 instances, which each worker walks as 3 strides of 4.
    int totalStrides = config.strideSize * config.strideCount;
    S1__S1_L1_L2__S2__S2_Test[] ss = new S1__S1_L1_L2__S2__S2_Test[totalStrides];
    IIII_Result[] rs = new IIII_Result[totalStrides];
    for (int c = 0; c < totalStrides; c++) {
      S1__S1_L1_L2__S2__S2_Test s = new S1__S1_L1_L2__S2__S2_Test();
      IIII_Result r = new IIII_Result();
      ss[c] = s;
      rs[c] = r;
    }

    // The first sync is built with stopping false, so each worker's first round ends in reinit
    // rather than the final consume. The 4 matches the four workers added below.
    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
    // Cleared before the workers start, because the sync that each worker swaps in after its round
    // copies this flag.
    control.stopping = false;
    // Failures are ignored here, whereas the per-worker bind calls inside the worker loops are not
    // wrapped in a try.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // Binding failures are ignored
      }
    }
    ArrayList<CounterThread<IIII_Result>> workers = new ArrayList<>(4);
    workers.add(new EvbelixThread_actor1(ss, rs, null));
    workers.add(new EvbelixThread_actor2(ss, rs, null));
    workers.add(new EvbelixThread_actor3(ss, rs, null));
    workers.add(new EvbelixThread_actor4(ss, rs, null));
    for (CounterThread<IIII_Result> worker : workers) {
      worker.start();
    }
    // With a time of 0 or less there is no wait, and stopping is raised at once.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
          //do nothing
      }
    }
    // The workers are returned still running. The next sync one of them creates copies this flag,
    // and that ends their loops after one more round.
    control.stopping = true;
    return workers;
  }

  /**
   * Arbitrates and records this worker's quarter of the elements without resetting them, for the
   * last round. The bounds use integer division: with totalStrides 10, gindex 0 to 3 get [0,2),
   * [2,5), [5,7) and [7,10). One slice's end equals the next slice's start, so the slices meet
   * with no gap or overlap. The s parameter is not read.
   */
  public static void evbelix_ni_consume_final(Counter<IIII_Result> result, S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L2__S2__S2_Test s, int totalStrides, int gindex) {
    int shift = gindex * totalStrides / 4;
    int ended = (gindex + 1) * totalStrides / 4;
    for (int index = shift; index < ended; index++) {
      IIII_Result r = rs[index];
      S1__S1_L1_L2__S2__S2_Test s1 = ss[index];
      s1.arbiter(r);
      result.record(r, 1);
    }
  }
  /**
   * Uses the same quarter split as the final consume, then zeroes x1, x2 and r1 to r4 so the next
   * round starts each element from zero.
   */
  public static void evbelix_consume_reinit(Counter<IIII_Result> result, S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L2__S2__S2_Test s, int totalStrides, int gindex) {
    int shift = gindex * totalStrides / 4;
    int ended = (gindex + 1) * totalStrides / 4;
    for (int index = shift; index < ended; index++) {
      IIII_Result r = rs[index];
      S1__S1_L1_L2__S2__S2_Test s1 = ss[index];
      s1.arbiter(r);
      s1.x1 = 0;
      s1.x2 = 0;
      // The fields of r are cleared only after record has been called with it.
      result.record(r, 1);
      r.r1 = 0;
      r.r2 = 0;
      r.r3 = 0;
      r.r4 = 0;
    }
  }
  /**
   * Worker for actor1, using affinity slot 0 and consume slice 0. internalRun constructs it with s
   * as null.
   */
  public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
    S1__S1_L1_L2__S2__S2_Test[] ss;
    IIII_Result[] rs;
    S1__S1_L1_L2__S2__S2_Test s;
    public EvbelixThread_actor1(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L2__S2__S2_Test s) {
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
     * Reads workerSync once per round into sync, so the whole round uses one object even if
     * another worker replaces the field. step rises by 4 per stride, the same 4 given to the
     * WorkerSync constructor, before each awaitCheckpoint.
     */
    private Counter<IIII_Result> evbelix_iteration_actor1() {
      int totalStrides = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<IIII_Result> counter = new Counter<IIII_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
        int step = 0;
        for (int stride = 0; stride < totalStrides; stride += strideSize) {
          evbelix_stride_actor1(stride, stride + strideSize);
          step += 4;
          sync.awaitCheckpoint(step);
        }
        // The flag comes from this round's sync, which all four workers read from the same field,
        // so a round ends in either the final consume or reinit.
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 0);
          return counter;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 0);
        }
        // Only a worker whose tryStartUpdate returns true builds the next sync, and it copies the
        // current control.stopping into it. Every worker then calls postUpdate on the old sync
        // before the loop reads the field again.
        if (sync.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    /**
     * Applies actor1 to elements [started, ended); for example, stride 8 with stride size 4 covers
     * indices 8 to 11.
     */
    private void evbelix_stride_actor1(int started, int ended) {
      S1__S1_L1_L2__S2__S2_Test[] ss = this.ss;
      IIII_Result[] rs = this.rs;
      S1__S1_L1_L2__S2__S2_Test s;
      for (int i = started; i < ended; i++) {
        s = ss[i];
        s.actor1();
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
   * Worker for actor2, using affinity slot 1 and consume slice 1. Unlike the others, it passes
   * each element's result to the actor.
   */
  public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
    S1__S1_L1_L2__S2__S2_Test[] ss;
    IIII_Result[] rs;
    S1__S1_L1_L2__S2__S2_Test s;
    public EvbelixThread_actor2(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L2__S2__S2_Test s) {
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
     * Same round structure as the actor1 worker: a stride loop with checkpoints, then the final
     * consume or reinit for slice 1, then the sync swap.
     */
    private Counter<IIII_Result> evbelix_iteration_actor2() {
      int totalStrides = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<IIII_Result> counter = new Counter<IIII_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
        int step = 0;
        for (int stride = 0; stride < totalStrides; stride += strideSize) {
          evbelix_stride_actor2(stride, stride + strideSize);
          step += 4;
          sync.awaitCheckpoint(step);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 1);
          return counter;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 1);
        }
        if (sync.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    /**
     * Applies actor2 to elements [started, ended), pairing ss[i] with rs[i] at the same index that
     * the consume step later arbitrates.
     */
    private void evbelix_stride_actor2(int started, int ended) {
      S1__S1_L1_L2__S2__S2_Test[] ss = this.ss;
      IIII_Result[] rs = this.rs;
      S1__S1_L1_L2__S2__S2_Test s;
      IIII_Result r;
      int evbelix_trap;
      for (int i = started; i < ended; i++) {
        s = ss[i];
        r = rs[i];
        evbelix_trap = r.evbelix_trap;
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
   * Worker for actor3, using affinity slot 2 and consume slice 2.
   */
  public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
    S1__S1_L1_L2__S2__S2_Test[] ss;
    IIII_Result[] rs;
    S1__S1_L1_L2__S2__S2_Test s;
    public EvbelixThread_actor3(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L2__S2__S2_Test s) {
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
     * Same round structure as the other workers, consuming slice 2 of the shared arrays.
     */
    private Counter<IIII_Result> evbelix_iteration_actor3() {
      int totalStrides = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<IIII_Result> counter = new Counter<IIII_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }
      while (true) {
        org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
        int step = 0;
        for (int stride = 0; stride < totalStrides; stride += strideSize) {
          evbelix_stride_actor3(stride, stride + strideSize);
          step += 4;
          sync.awaitCheckpoint(step);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 2);
          return counter;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 2);
        }
        if (sync.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    /**
     * Applies actor3 to elements [started, ended) of the shared instance array.
     */
    private void evbelix_stride_actor3(int started, int ended) {
      S1__S1_L1_L2__S2__S2_Test[] ss = this.ss;
      IIII_Result[] rs = this.rs;
      S1__S1_L1_L2__S2__S2_Test s;
      for (int i = started; i < ended; i++) {
        s = ss[i];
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
   * Worker for actor4, using affinity slot 3 and consume slice 3, which runs up to totalStrides
   * itself.
   */
  public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
    S1__S1_L1_L2__S2__S2_Test[] ss;
    IIII_Result[] rs;
    S1__S1_L1_L2__S2__S2_Test s;
    public EvbelixThread_actor4(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L2__S2__S2_Test s) {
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
     * Same round structure as the other workers, consuming slice 3, which ends exactly at
     * totalStrides.
     */
    private Counter<IIII_Result> evbelix_iteration_actor4() {
      int totalStrides = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<IIII_Result> counter = new Counter<IIII_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[3]);
      }
      while (true) {
        org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
        int step = 0;
        for (int stride = 0; stride < totalStrides; stride += strideSize) {
          evbelix_stride_actor4(stride, stride + strideSize);
          step += 4;
          sync.awaitCheckpoint(step);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 3);
          return counter;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 3);
        }
        if (sync.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    /**
     * Applies actor4 to elements [started, ended) of the shared instance array.
     */
    private void evbelix_stride_actor4(int started, int ended) {
      S1__S1_L1_L2__S2__S2_Test[] ss = this.ss;
      IIII_Result[] rs = this.rs;
      S1__S1_L1_L2__S2__S2_Test s;
      for (int i = started; i < ended; i++) {
        s = ss[i];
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
