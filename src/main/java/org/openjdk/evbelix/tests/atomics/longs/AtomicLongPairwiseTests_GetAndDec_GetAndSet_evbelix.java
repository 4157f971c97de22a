/*
 * Runs a two-thread stress test in which `actor1` and `actor2` of one
 * `AtomicLongPairwiseTests.GetAndDec_GetAndSet` instance are called on each shared `S`, and
 * tallies the observed `JJ_Result` values in `Counter`s. `sanityCheck` first runs both actors once
 * on a single state, then times and measures allocation of batch runs so the config can size its
 * strides. `internalRun` then fills arrays of states and results, starts two worker threads that
 * sweep every index stride by stride, and meets them at `WorkerSync` checkpoints. After each full
 * sweep every worker records its half of the results, and it either resets state for another round
 * or returns its counter once stopping is signalled.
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

public final class AtomicLongPairwiseTests_GetAndDec_GetAndSet_evbelix extends Runner<JJ_Result> {

/**
 * Volatile because each round's `WorkerSync` is created by one thread and picked up by the other
 * worker at the start of its next sweep.
 */
volatile WorkerSync workerSync;

  public AtomicLongPairwiseTests_GetAndDec_GetAndSet_evbelix(ForkedTestConfig config) {
    super(config);
  }

  /**
   * The API check runs before the resource check, so a throwing actor fails fast before any batch
   * sizing is attempted.
   */
  @Override
  public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }



    /**
     * Runs `actor1` once for the API check; `purge` drops the references after the thread is
     * joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

      AtomicLongPairwiseTests.GetAndDec_GetAndSet t;
      AtomicLongPairwiseTests.S s;
      JJ_Result r;

      public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.GetAndDec_GetAndSet t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
        this.t = null;
        this.s = null;
        this.r = null;
      }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

      AtomicLongPairwiseTests.GetAndDec_GetAndSet t;
      AtomicLongPairwiseTests.S s;
      JJ_Result r;

      public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.GetAndDec_GetAndSet t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
        this.t = null;
        this.s = null;
        this.r = null;
      }
    }

  /**
   * Both threads share one `S` and one result, so the recorded outcome reflects a single real
   * concurrent pairing.
   */
  private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
    AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
    JJ_Result r = new JJ_Result();
    AtomicLongPairwiseTests.GetAndDec_GetAndSet t = new AtomicLongPairwiseTests.GetAndDec_GetAndSet();

    VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
    VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);

    thread1.start();
    thread2.start();

    // A throwable captured inside the worker is rethrown here, so thread2 is not joined or purged
    // if thread1 failed.
    thread1.join();
    if (thread1.throwable() != null) throw thread1.throwable();
    thread1.purge();
    thread2.join();
    if (thread2.throwable() != null) throw thread2.throwable();
    thread2.purge();

    // The single outcome is counted with weight 1, like every batch entry recorded later.
    counter.record(r, 1);
  }


    /**
     * Each call returns the bytes allocated while this thread ran `actor1` over all `size`
     * entries, read before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

      AtomicLongPairwiseTests.S[] ss;
      JJ_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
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

      /**
       * A fresh test instance per thread; every index is visited in order, mirroring the full
       * sweep each worker does in `internalRun`.
       */
      private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
        AtomicLongPairwiseTests.GetAndDec_GetAndSet t = new AtomicLongPairwiseTests.GetAndDec_GetAndSet();
        for (int c = 0; c < size; c++) {
          t.actor1(ls[c], lr[c]);
        }
      }

      @Override
      public void purge() {
        this.ss = null;
        this.rs = null;
      }

    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

      AtomicLongPairwiseTests.S[] ss;
      JJ_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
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

      private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
        AtomicLongPairwiseTests.GetAndDec_GetAndSet t = new AtomicLongPairwiseTests.GetAndDec_GetAndSet();
        for (int c = 0; c < size; c++) {
          t.actor2(ls[c], lr[c]);
        }
      }

      @Override
      public void purge() {
        this.ss = null;
        this.rs = null;
      }

    }

    /**
     * Lets `config.adjustStrideCount` probe candidate sizes: each `runWith` call adds allocated
     * bytes into `cnts[0]` and elapsed nanoseconds into `cnts[1]`.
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
        // States and results are allocated between the two measurements, so their cost is part of
        // the totals added below.
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
        JJ_Result[] lr = new JJ_Result[size];

        AtomicLongPairwiseTests.GetAndDec_GetAndSet t = new AtomicLongPairwiseTests.GetAndDec_GetAndSet();

        for (int c = 0; c < size; c++) {
          AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
          JJ_Result r = new JJ_Result();
          lr[c] = r;
          ls[c] = s;
        }

        LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
        LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

        thread1.start();
        thread2.start();
        // If a join is interrupted, that thread's byte count is not added and it is not purged;
        // the estimate simply continues.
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

        // Every batch outcome is recorded, so the probe runs also feed the sanity counter.
        for (int c = 0; c < size; c++) {
          counter.record(lr[c], 1);
        }

        long time2 = System.nanoTime();
        long alloc2 = AllocProfileSupport.getAllocatedBytes();
        // `cnts[0]` receives this whole-call allocation delta on top of the per-thread figures
        // added above.
        cnts[0] += (alloc2 - alloc1);
        cnts[1] += (time2 - time1);
      }
    }

    /**
     * The estimator is passed the same counter used by the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
      config.adjustStrideCount(new TestResourceEstimator(counter));
    }
  /**
   * Returns as soon as the run time has elapsed and `control.stopping` is set; the threads are
   * still running and finish their current sweep before returning their counters.
   */
  @Override
  public ArrayList<CounterThread<JJ_Result>> internalRun() {
    AtomicLongPairwiseTests.GetAndDec_GetAndSet test = new AtomicLongPairwiseTests.GetAndDec_GetAndSet();
    // `len` is a whole multiple of `strideSize`, so `start + stride` in the stride loops never
    // passes the array end.
    int len = config.strideSize * config.strideCount;
    final AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
    final JJ_Result[] lr = new JJ_Result[len];
    for (int c = 0; c < len; c++) {
      ls[c] = new AtomicLongPairwiseTests.S();
      lr[c] = new JJ_Result();
    }

    // The first sync starts with stopping false; later ones copy `control.stopping` when a worker
    // replaces them.
    workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
    control.stopping = false;
    // A failed bind is ignored, so the test still runs without affinity.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // do nothing
      }
    }

    ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
    threads.add(new EvbelixThread_actor1(ls, lr, test));
    threads.add(new EvbelixThread_actor2(ls, lr, test));

    for (CounterThread<JJ_Result> t : threads) {
      t.start();
    }

    // With `config.time` of zero or less there is no sleep, so stopping is set right after the
    // threads start and they typically do just one sweep.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // do nothing
      }
    }

    control.stopping = true;

    return threads;
  }

  /* Consumption */
  public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndDec_GetAndSet test, int len, int actorIndex) {
    // Each actor records half of the indices: for `len` 7, actor 0 takes 0*7/2=0 to 7/2=3 and
    // actor 1 takes 3 to 14/2=7. Integer division keeps the halves adjacent and non-overlapping
    // even for odd lengths.
    int left = actorIndex * len / 2;
    int right = (actorIndex + 1) * len / 2;
    for (int c = left; c < right; c++) {
      JJ_Result r = lr[c];
      AtomicLongPairwiseTests.S s = ls[c];
      cnt.record(r, 1);
    }
  }

  /**
   * Same split as the final consume, but each slot also gets a fresh `S` and a zeroed result so
   * the next round starts from initial values.
   */
  public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndDec_GetAndSet test, int len, int actorIndex) {
    int left = actorIndex * len / 2;
    int right = (actorIndex + 1) * len / 2;
    for (int c = left; c < right; c++) {
      JJ_Result r = lr[c];
      AtomicLongPairwiseTests.S s = ls[c];
      ls[c] = new AtomicLongPairwiseTests.S();
      cnt.record(r, 1);
      // The result is recorded before being cleared, so both fields must be reset after `record`
      // reads them.
      r.r1 = 0;
r.r2 = 0;
    }
  }

  /**
   * Inner (non-static) so it can read the runner's `config`, `control` and current `workerSync`.
   */
  public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {

    AtomicLongPairwiseTests.S[] ss;
    JJ_Result[] rs;
    AtomicLongPairwiseTests.GetAndDec_GetAndSet test;

    public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndDec_GetAndSet test) {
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
      final int len = config.strideSize * config.strideCount;
      final int stride = config.strideSize;

      Counter<JJ_Result> counter = new Counter<>();

      if (config.localAffinity) {
        // Worker 0 binds to the first affinity map entry; `actor2`'s worker uses the second.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }

      for (;;) {
        // The sync is read once per round, so all checkpoints in a sweep use the same instance
        // even if a new one is published meanwhile.
        WorkerSync sync = workerSync;
        int check = 0;
        for (int start = 0; start < len; start += stride) {
          evbelix_stride_actor1(start, start+stride);
          // The checkpoint value grows by 2 per stride, matching the worker count of 2 given to
          // every `WorkerSync`.
          check += 2;
          sync.awaitCheckpoint(check);
        }

        // The stop decision comes from the sync of the round just finished, so both workers see
        // the same flag and end on the same round.
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
          return counter;
        } else {
          evbelix_consume_reinit(counter, ss, rs, test, len, 0);
          // Only a thread whose `tryStartUpdate` returns true publishes the next sync;
          // `postUpdate` is still called by every thread.
          if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      }
    }

    /**
     * Walks indices `start` to `end - 1` of the shared arrays, calling `actor1` on each state; the
     * other worker calls `actor2` on the same indices.
     */
    private void evbelix_stride_actor1(int start, int end) {
      AtomicLongPairwiseTests.GetAndDec_GetAndSet      lt = test;
      AtomicLongPairwiseTests.S    []ls = ss;
      JJ_Result[]lr = rs;
      for (int c = start; c < end; c++) {
        AtomicLongPairwiseTests.S s   = ls[c];
        JJ_Result        r = lr[c];
        int trap_r = r.evbelix_trap;
        lt.actor1(s, r);
      }
    }

    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
      this.test = null;
    }
  }

  /**
   * Same structure as `EvbelixThread_actor1`, but it calls `actor2`, uses affinity entry 1 and
   * consumes the upper half of the results.
   */
  public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {

    AtomicLongPairwiseTests.S[] ss;
    JJ_Result[] rs;
    AtomicLongPairwiseTests.GetAndDec_GetAndSet test;

    public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndDec_GetAndSet test) {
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
      final int len = config.strideSize * config.strideCount;
      final int stride = config.strideSize;

      Counter<JJ_Result> counter = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }

      for (;;) {
        WorkerSync sync = workerSync;
        int check = 0;
        for (int start = 0; start < len; start += stride) {
          evbelix_stride_actor2(start, start+stride);
          check += 2;
          sync.awaitCheckpoint(check);
        }

        if (sync.stopping) {
          // Actor index 1 selects the second half of the arrays for recording.
          evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
          return counter;
        } else {
          evbelix_consume_reinit(counter, ss, rs, test, len, 1);
          if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      }
    }

    /**
     * Touches the same indices as the `actor1` stride, so each `S` gets one call from each actor
     * per round.
     */
    private void evbelix_stride_actor2(int start, int end) {
      AtomicLongPairwiseTests.GetAndDec_GetAndSet      lt = test;
      AtomicLongPairwiseTests.S    []ls = ss;
      JJ_Result[]lr = rs;
      for (int c = start; c < end; c++) {
        AtomicLongPairwiseTests.S s   = ls[c];
        JJ_Result        r = lr[c];
        int trap_r = r.evbelix_trap;
        lt.actor2(s, r);
      }
    }

    /**
     * Clearing the array and test references lets them be collected once the thread's counter has
     * been taken.
     */
    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
      this.test = null;
    }
  }
}
