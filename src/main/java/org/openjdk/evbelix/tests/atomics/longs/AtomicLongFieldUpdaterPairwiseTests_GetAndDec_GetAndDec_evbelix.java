/*
 * Runs two actor methods of one shared test object at the same time over arrays of state and
 * result objects, and tallies each result in a Counter. sanityCheck first runs each actor once on
 * a single pair of objects, then hands a TestResourceEstimator to the config, which records
 * results and adds up allocation and time. internalRun fills len = strideSize * strideCount pairs,
 * publishes a WorkerSync for two parties, starts two CounterThreads, sleeps config.time
 * milliseconds and then sets control.stopping. Each worker walks every index stride by stride,
 * meeting the other at checkpoints. After a full pass each worker records its half of the results,
 * and one worker replaces the shared WorkerSync.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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
 * Harness for org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec
 */
public final class AtomicLongFieldUpdaterPairwiseTests_GetAndDec_GetAndDec_evbelix extends Runner<JJ_Result> {

  /**
   * Shared by internalRun and both workers. Each worker reads it once per pass into a local, so a
   * replacement written by one worker takes effect for both on their next pass; volatile makes
   * that write visible.
   */
  volatile WorkerSync workerSync;

  public AtomicLongFieldUpdaterPairwiseTests_GetAndDec_GetAndDec_evbelix(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
    // The API check runs before the resource check, so a failure thrown by an actor stops the
    // sanity check before any estimation runs.
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Runs actor1 once on the objects it was given; VoidThread keeps any throwable for the caller to
   * read after join.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec t;
    AtomicLongFieldUpdaterPairwiseTests.S s;
    JJ_Result r;

    public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      t.actor1(s, r);
    }

    @Override
    public void purge() {
      // Drops references to the test, state and result once the caller has joined the thread and
      // checked it.
      t = null;
      s = null;
      r = null;
    }
  }

  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec t;
    AtomicLongFieldUpdaterPairwiseTests.S s;
    JJ_Result r;

    public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
      super("EvbelixThread_APICheck_actor2");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      t.actor2(s, r);
    }

    @Override
    public void purge() {
      t = null;
      s = null;
      r = null;
    }
  }

  /**
   * Both threads start before either is joined, so the two actors may overlap on the single shared
   * S and JJ_Result. If thread1 failed, its throwable is rethrown before thread2 is joined or
   * checked.
   */
  private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
    AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
    JJ_Result r = new JJ_Result();

    AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec t = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec();

    VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
    VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);

    thread1.start();
    thread2.start();
    thread1.join();
    if (thread1.throwable() != null) {
      throw thread1.throwable();
    }
    thread1.purge();
    thread2.join();
    if (thread2.throwable() != null) {
      throw thread2.throwable();
    }
    thread2.purge();

    // Exactly one outcome is recorded, and only when neither thread threw.
    counter.record(r, 1);
  }

  /**
   * Returns the difference of AllocProfileSupport.getAllocatedBytes() taken around a loop that
   * runs actor1 on the first size pairs.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    AtomicLongFieldUpdaterPairwiseTests.S[] ss;
    JJ_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long before = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      long after = AllocProfileSupport.getAllocatedBytes();
      return (after - before);
    }

    private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
      // Each resource thread makes its own test object; only the state and result arrays are
      // shared with the other thread.
      AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec t = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec();
      for (int c = 0; c < size; c++) {
        t.actor1(ls[c], lr[c]);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    AtomicLongFieldUpdaterPairwiseTests.S[] ss;
    JJ_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long before = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      long after = AllocProfileSupport.getAllocatedBytes();
      return (after - before);
    }

    private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
      AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec t = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec();
      for (int c = 0; c < size; c++) {
        t.actor2(ls[c], lr[c]);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Each runWith call adds two kinds of bytes to cnts[0]: what each thread reports and the
   * whole-run difference. It adds elapsed nanoseconds to cnts[1]. Example: threads report 100 and
   * 200 and the whole run 1000, so cnts[0] grows by 1300.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<JJ_Result> counter;

    public TestResourceEstimator(Counter<JJ_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] cnts) {
      long time1 = System.nanoTime();
      long alloc1 = AllocProfileSupport.getAllocatedBytes();

      AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
      JJ_Result[] lr = new JJ_Result[size];

      AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec t = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec();

      for (int c = 0; c < size; c++) {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        lr[c] = r;
        ls[c] = s;
      }

      LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
      LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
      thread1.start();
      thread2.start();
      // If the join is interrupted, that thread's bytes are not added and it is not purged, but
      // the method goes on.
      try {
        thread1.join();
        cnts[0] += thread1.result();
        thread1.purge();
      } catch (InterruptedException e) {
        // do nothing
      }
      try {
        thread2.join();
        cnts[0] += thread2.result();
        thread2.purge();
      } catch (InterruptedException e) {
        // do nothing
      }

      // Results are recorded only after both joins, so each entry holds the outcome of both
      // actors. These runs go into the same counter as the sanity-check outcomes.
      for (int c = 0; c < size; c++) {
        counter.record(lr[c], 1);
      }

      long time2 = System.nanoTime();
      long alloc2 = AllocProfileSupport.getAllocatedBytes();
      cnts[0] += (alloc2 - alloc1);
      cnts[1] += (time2 - time1);
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  @Override
  public ArrayList<CounterThread<JJ_Result>> internalRun() {
    AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec test = new AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec();
    // Example: strideSize 4 and strideCount 3 give 12 pairs. Each worker runs its actor on all 12,
    // in three strides of 4.
    final int len = config.strideSize * config.strideCount;
    AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
    JJ_Result[] lr = new JJ_Result[len];
    for (int c = 0; c < len; c++) {
      ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
      lr[c] = new JJ_Result();
    }

    // Made before the workers start, so their first read of workerSync sees this object.
    workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
    // Cleared so that any WorkerSync a worker makes during the timed window gets false.
    control.stopping = false;

    // Tries to bind the launching thread; any exception is ignored and the run continues.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception ex) {
        // ignore
      }
    }

    ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
    threads.add(new EvbelixThread_actor1(ls, lr, test));
    threads.add(new EvbelixThread_actor2(ls, lr, test));
    for (CounterThread<JJ_Result> t : threads) {
      t.start();
    }

    // With time 0 or less there is no sleep, and stopping is set at once.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // pass through.
      }
    }
    // A WorkerSync made by a worker after this point gets true, so the pass that uses it is the
    // last one.
    control.stopping = true;
    return threads;
  }

  /**
   * Records the results in this actor's half without resetting them. With len 12, actor 0 covers 0
   * to 5 and actor 1 covers 6 to 11. With len 7, 7/2 = 3, so actor 0 gets 0 to 2 and actor 1 gets
   * 3 to 6. Every index falls in exactly one half.
   */
  public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec test, int len, int actor) {
    int left = actor * len / 2;
    int right = (actor + 1) * len / 2;
    for (int c = left; c < right; c++) {
      JJ_Result r = lr[c];
      AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
      cnt.record(r, 1);
    }
  }

  /**
   * Uses the same halves as the final pass, so the two workers never touch the same index. Each
   * result is recorded before it is reset.
   */
  public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec test, int len, int actor) {
    int left = actor * len / 2;
    int right = (actor + 1) * len / 2;
    for (int c = left; c < right; c++) {
      JJ_Result r = lr[c];
      AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
      // The state object is replaced, but the result object is reused with r1 and r2 set back to
      // zero for the next pass.
      ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
      cnt.record(r, 1);
      r.r1 = 0L;
      r.r2 = 0L;
    }
  }

  public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
    AtomicLongFieldUpdaterPairwiseTests.S[] ss;
    JJ_Result[] rs;
    AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec test;

    public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<JJ_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private Counter<JJ_Result> evbelix_iteration_actor1() {
      int len = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<JJ_Result> counter = new Counter<>();
      if (config.localAffinity) {
        // Binds this worker to entry 0 of the affinity map; actor2 uses entry 1.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        // Taken once per pass, so every checkpoint and the stopping test in this pass use the same
        // object.
        WorkerSync sync = workerSync;
        int check = 0;
        for (int start = 0; start < len; start += stride) {
          evbelix_stride_actor1(start, start + stride);
          // check grows by 2 after each stride. With three strides the values passed are 2, 4 and
          // 6.
          check += 2;
          sync.awaitCheckpoint(check);
        }
        // Results are consumed only after the last checkpoint of the pass. On a stopping pass this
        // worker returns its counter without resetting anything.
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
          return counter;
        } else {
          evbelix_consume_reinit(counter, ss, rs, test, len, 0);
        }
        // A new WorkerSync is stored only by the worker whose tryStartUpdate returns true. It is
        // written before postUpdate, and it takes the current control.stopping value.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    private void evbelix_stride_actor1(int start, int end) {
      AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec lt = test;
      AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
      JJ_Result[] lr = rs;

      for (int c = start; c < end; c++) {
        AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
        JJ_Result r = lr[c];
        // Read the result and state objects before running the actor.
        int trap_r = r.evbelix_trap;
        long trap_s = s.v;
        lt.actor1(s, r);
      }
    }

    /**
     * Clears the arrays and test object; the runner holds this thread's counter separately.
     */
    @Override
    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
  }

  /**
   * Mirror of EvbelixThread_actor1. It runs actor2, binds to affinity entry 1 and consumes the
   * upper half (actor index 1).
   */
  public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
    AtomicLongFieldUpdaterPairwiseTests.S[] ss;
    JJ_Result[] rs;
    AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec test;

    public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec test) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<JJ_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<JJ_Result> evbelix_iteration_actor2() {
      int len = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<JJ_Result> counter = new Counter<>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        // Taken once per pass; a WorkerSync published by actor1 during this pass takes effect on
        // the next one.
        WorkerSync sync = workerSync;
        int check = 0;
        for (int start = 0; start < len; start += stride) {
          evbelix_stride_actor2(start, start + stride);
          check += 2;
          sync.awaitCheckpoint(check);
        }
        // When stopping, only indexes len/2 up to len are recorded before this worker returns.
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
          return counter;
        } else {
          evbelix_consume_reinit(counter, ss, rs, test, len, 1);
        }
        // Only one worker stores a new WorkerSync for the next pass, which gets control.stopping
        // as it stands now.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    private void evbelix_stride_actor2(int start, int end) {
      AtomicLongFieldUpdaterPairwiseTests.GetAndDec_GetAndDec lt = test;
      AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
      JJ_Result[] lr = rs;

      for (int c = start; c < end; c++) {
        AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
        JJ_Result r = lr[c];
        // Read the result and state objects before running the actor.
        int trap_r = r.evbelix_trap;
        long trap_s = s.v;
        lt.actor2(s, r);
      }
    }

    @Override
    public void purge() {
      // Drops this worker's references to the arrays and test object.
      ss = null;
      rs = null;
      test = null;
    }
  }

}
