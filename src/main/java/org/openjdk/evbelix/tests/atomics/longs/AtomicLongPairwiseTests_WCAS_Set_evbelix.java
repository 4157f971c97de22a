/*
 * Runs two actors of a test class concurrently over arrays of state and result objects, and counts
 * how often each result outcome appears. sanityCheck first runs both actors once on a single pair
 * of objects, then hands stride sizing to the config through a resource estimator. internalRun
 * builds the arrays, starts two counter threads, sleeps for config.time milliseconds and then sets
 * control.stopping. Each worker walks the arrays stride by stride, waiting at checkpoints of a
 * shared WorkerSync. After each full pass, each worker records and resets its own half of the
 * results, and one worker publishes the next barrier with the current stop flag.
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

public final class AtomicLongPairwiseTests_WCAS_Set_evbelix extends Runner<JJ_Result> {

  /**
   * Barrier for the current pass. It is volatile because a worker replaces it between passes, and
   * both workers reread it at the top of each loop.
   */
  volatile WorkerSync workerSync;

  public AtomicLongPairwiseTests_WCAS_Set_evbelix(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
    // The single-pair API check runs before resource sizing, so a failing actor throws before any
    // stride sizing work.
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    AtomicLongPairwiseTests.WCAS_Set t;
    AtomicLongPairwiseTests.S s;
    JJ_Result r;

    public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.WCAS_Set t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
      t = null;
      s = null;
      r = null;
    }
  }
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    AtomicLongPairwiseTests.WCAS_Set t;
    AtomicLongPairwiseTests.S s;
    JJ_Result r;

    public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.WCAS_Set t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
   * Both actors share one state and one result object. The outcome is recorded with weight 1 only
   * after each thread has been joined without a stored throwable.
   */
  private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
    AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
    JJ_Result r = new JJ_Result();
    AtomicLongPairwiseTests.WCAS_Set t = new AtomicLongPairwiseTests.WCAS_Set();

    VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
    VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);

    a0.start();
    a1.start();

    a0.join();
    // a0's throwable is checked before a1 is joined, so a failure in a0 is the one that gets
    // reported.
    if (a0.throwable() != null) { throw a0.throwable(); }

    a0.purge();

    a1.join();
    if (a1.throwable() != null) { throw a1.throwable(); }

    a1.purge();

    counter.record(r, 1L);
  }

  /**
   * Returns the difference between two AllocProfileSupport.getAllocatedBytes() readings, taken
   * before and after the actor1 loop.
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
      long a1 = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      long a2 = AllocProfileSupport.getAllocatedBytes();
      return a2 - a1;
    }

    /**
     * Index c pairs ls[c] with lr[c], and one instance t serves every call. size must not exceed
     * either array length.
     */
    private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
      AtomicLongPairwiseTests.WCAS_Set t = new AtomicLongPairwiseTests.WCAS_Set();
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
      long a1 = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      long a2 = AllocProfileSupport.getAllocatedBytes();
      return a2 - a1;
    }

    private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
      AtomicLongPairwiseTests.WCAS_Set t = new AtomicLongPairwiseTests.WCAS_Set();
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
   * Each runWith call performs a full two-thread run over size fresh pairs. It adds allocation to
   * cnts[0] and elapsed nanoseconds to cnts[1], and records every outcome into counter.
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

      AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
      JJ_Result[] lr = new JJ_Result[size];

      // Its construction falls inside the measured time and allocation window; the instance is not
      // kept.
      new AtomicLongPairwiseTests.WCAS_Set();
      for (int c = 0; c < size; c++) {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        lr[c] = r;
        ls[c] = s;
      }

      LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
      LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

      a0.start();
      a1.start();
      try {
        a0.join();
        // An interrupted join skips both adding this thread's count and purging it.
        cnts[0] += a0.result();
        a0.purge();
      } catch (InterruptedException e) {
        ;
      }
      try {
        a1.join();
        cnts[0] += a1.result();
        a1.purge();
      } catch (InterruptedException e) {
        ;
      }

      // Results are recorded only after both joins, so each lr[c] is counted once both actors have
      // finished with it.
      for (int c = 0; c < size; c++) {
        counter.record(lr[c], 1L);
      }

      long time2 = System.nanoTime();
      long alloc2 = AllocProfileSupport.getAllocatedBytes();

      // Deltas are added rather than assigned, so repeated calls with the same cnts array
      // accumulate.
      cnts[0] += (alloc2 - alloc1);
      cnts[1] += (time2 - time1);
    }
  } 

  private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  @Override
  public ArrayList<CounterThread<JJ_Result>> internalRun() {
    AtomicLongPairwiseTests.WCAS_Set test = new AtomicLongPairwiseTests.WCAS_Set();
    // With strideSize 100 and strideCount 4, len is 400 pairs, each with its own state and result
    // object.
    int len = config.strideSize * config.strideCount;
    AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
    JJ_Result[] lr = new JJ_Result[len];
    for (int c = 0; c < len; c++) {
      ls[c] = new AtomicLongPairwiseTests.S();
      lr[c] = new JJ_Result();
    }

    // The first barrier for the two workers is built with stopping false, so at least one full
    // pass always runs with reinitialization.
    workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
    control.stopping = false;

    // A binding failure is swallowed and the run continues unbound.
    if (config.localAffinity) {
      // Enable local affinity
      try {
        AffinitySupport.tryBind();
      } catch (Exception nse) {
        // expected
      }
    }

    ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
    // Both workers get the same arrays and test instance. Each worker's own index (0 or 1) decides
    // which half of the results it records.
    threads.add(new EvbelixThread_actor1(ls, lr, test));
    threads.add(new EvbelixThread_actor2(ls, lr, test));

    for (CounterThread<JJ_Result> t : threads) {
      t.start();
    }

    // When config.time is zero or less, the stop flag is raised at once. The workers still finish
    // the first pass, because the first barrier carries stopping false.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // do nothing
      }
    }

    // Workers never read this flag directly. It reaches them only when a worker builds the next
    // WorkerSync, so a stop takes effect on the pass after the current barrier.
    control.stopping = true;
    return threads;
  }

  /**
   * Records each result in worker a's half without resetting anything; it is used on the last
   * pass. For example, with len 10, worker 0 takes indices 0 to 4 and worker 1 takes 5 to 9.
   */
  public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.WCAS_Set test, int len, int a) {
    int left = a * len / 2;
    int right = (a + 1) * len / 2;

    for (int c = left; c < right; c++) {
      JJ_Result r = lr[c];
      AtomicLongPairwiseTests.S s = ls[c];

      cnt.record(r, 1L);
    }
  }
  /**
   * Worker a owns indices a*len/2 up to (a+1)*len/2. With len 7, worker 0 gets 0 to 2 and worker 1
   * gets 3 to 6, so no index is skipped or shared. Each state is replaced with a fresh S, while
   * the result object is reused after zeroing.
   */
  public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.WCAS_Set test, int len, int a) {
    int left = a * len / 2;
    int right = (a + 1) * len / 2;

    for (int c = left; c < right; c++) {
      // read results
      JJ_Result r = lr[c];
      AtomicLongPairwiseTests.S s = ls[c];

      // reinit state objects
      ls[c] = new AtomicLongPairwiseTests.S();
      // Recording happens before r1 and r2 are zeroed, so the counter sees this pass's values.
      cnt.record(r, 1L);

      // reinit result state
      r.r1 = 0L;
      r.r2 = 0L;
    }
  }


  public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
    AtomicLongPairwiseTests.S[] ss;
    JJ_Result[] rs;
    AtomicLongPairwiseTests.WCAS_Set test;

    public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.WCAS_Set test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<JJ_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    /**
     * Worker 0's loop: one pass over all strides per barrier, repeated until a barrier reports
     * stopping.
     */
    private Counter<JJ_Result> evbelix_iteration_actor1() {
      int len = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<JJ_Result> counter = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[0]);
      }

      while (true) {
        WorkerSync sync = workerSync;

        int check = 0;

        // With strideSize 100 and len 400, this runs 4 strides and waits on checkpoints 2, 4, 6
        // and 8 of the same barrier. The count restarts at 0 for each new barrier.
        for (int start = 0; start < len; start += stride) {

          // go in sub-strides
          evbelix_stride_actor1(start, start + stride);
          
          // each worker ticks the checkpoint twice per stride
          check += 2;

          sync.awaitCheckpoint(check);
        }

        // stopping is fixed when the barrier is built, so both workers see the same value for a
        // pass. The final pass records results without reinitializing.
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
          break;
        }

        evbelix_consume_reinit(counter, ss, rs, test, len, 0);

        // Only the worker that wins tryStartUpdate publishes the next barrier, capturing
        // control.stopping at that moment. Both workers then call postUpdate on the old barrier.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        sync.postUpdate();
      }

      return counter;
    }

    private void evbelix_stride_actor1(int start, int end) {
      AtomicLongPairwiseTests.WCAS_Set lt = test;
      AtomicLongPairwiseTests.S[] ls = ss;
      JJ_Result[] lr = rs;
      for (int c = start; c < end; c++) {
        // read the state
        AtomicLongPairwiseTests.S s = ls[c];
        JJ_Result r = lr[c];

        int trap_r = r.evbelix_trap;

        // make the call
        lt.actor1(s, r);

      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }

  }

  public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
    AtomicLongPairwiseTests.S[] ss;
    JJ_Result[] rs;
    AtomicLongPairwiseTests.WCAS_Set test;

    public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.WCAS_Set test) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<JJ_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    /**
     * Mirrors actor1 but uses affinity slot 1 and worker index 1, which takes the upper half of
     * the arrays.
     */
    private Counter<JJ_Result> evbelix_iteration_actor2() {
      int len = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<JJ_Result> counter = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }

      while (true) {
        WorkerSync sync = workerSync;

        int check = 0;

        for (int start = 0; start < len; start += stride) {

          // go in sub-strides
          evbelix_stride_actor2(start, start + stride);
          
          // each worker ticks the checkpoint twice per stride
          check += 2;

          sync.awaitCheckpoint(check);
        }

        if (sync.stopping) {
          // With index 1, this records the upper half of the results, from len/2 to len.
          evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
          break;
        }

        evbelix_consume_reinit(counter, ss, rs, test, len, 1);

        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        sync.postUpdate();
      }

      return counter;
    }

    /**
     * Walks the same index range over the same arrays as actor1, so within a stride both actors
     * work on the same state and result objects.
     */
    private void evbelix_stride_actor2(int start, int end) {
      AtomicLongPairwiseTests.WCAS_Set lt = test;
      AtomicLongPairwiseTests.S[] ls = ss;
      JJ_Result[] lr = rs;
      for (int c = start; c < end; c++) {
        // read the state
        AtomicLongPairwiseTests.S s = ls[c];
        JJ_Result r = lr[c];

        int trap_r = r.evbelix_trap;

        // make the call
        lt.actor2(s, r);

      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }

  }


}
