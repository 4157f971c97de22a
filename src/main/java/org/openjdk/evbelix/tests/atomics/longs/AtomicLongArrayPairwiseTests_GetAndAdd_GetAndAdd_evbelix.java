/*
 * Runs a two-actor concurrency test in which actor1 and actor2 of GetAndAdd_GetAndAdd work on the
 * same S element and write into the same JJ_Result, and tallies the observed results in Counter
 * objects. sanityCheck first runs both actors once on a single element so exceptions surface
 * early. It then hands an allocation and timing estimator to the config to adjust the stride
 * count. internalRun allocates strideSize * strideCount element pairs, starts one CounterThread
 * per actor, sleeps for config.time milliseconds and then raises control.stopping. Each actor
 * walks the arrays stride by stride, meeting the other at a WorkerSync checkpoint after every
 * stride, then records and resets its own half of the results before the next round.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.Objects;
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

public final class AtomicLongArrayPairwiseTests_GetAndAdd_GetAndAdd_evbelix extends Runner<JJ_Result> {
  /**
   * Replaced between rounds by whichever actor wins tryStartUpdate; volatile so the other actor
   * reads the new instance at the top of its next round.
   */
  volatile WorkerSync workerSync;
  public AtomicLongArrayPairwiseTests_GetAndAdd_GetAndAdd_evbelix(ForkedTestConfig config) { super(config); }
  /**
   * The API check runs before the resource check; an exception from either actor propagates out of
   * the first, and the second is then not reached.
   */
  @Override public void sanityCheck(Counter<JJ_Result> counter) throws Throwable { evbelix_sanityCheck_API(counter); evbelix_sanityCheck_Resource(counter); }
  /**
   * Runs actor1 exactly once on the shared state and result; purge drops the references after the
   * join.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndAdd_GetAndAdd t; org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s; JJ_Result r;
    public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndAdd_GetAndAdd t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s, JJ_Result r) { super("EvbelixThread_APICheck_actor1"); this.t = t; this.s = s; this.r = r; }
    @Override public void internalRun() { t.actor1(s, r); }
    @Override public void purge() { t = null; s = null; r = null; }
  }
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndAdd_GetAndAdd t; org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s; JJ_Result r;
    public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndAdd_GetAndAdd t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s, JJ_Result r) { super("EvbelixThread_APICheck_actor2"); this.t = t; this.s = s; this.r = r; }
    @Override public void internalRun() { t.actor2(s, r); }
    @Override public void purge() { t = null; s = null; r = null; }
  }
  /**
   * Both threads share one S and one JJ_Result, so the recorded outcome reflects whatever
   * interleaving happened in this single run. The threads are joined in order, and a throwable
   * stored by actor1 is rethrown before actor2 is joined.
   */
  private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
    org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S();
    JJ_Result r = new JJ_Result();
    org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndAdd_GetAndAdd t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndAdd_GetAndAdd();
    VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(t, s, r);
    VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(t, s, r);
    actor1Thread.start();
    actor2Thread.start();
    actor1Thread.join();
    if (actor1Thread.throwable() != null) throw actor1Thread.throwable();
    actor1Thread.purge();
    actor2Thread.join();
    if (actor2Thread.throwable() != null) throw actor2Thread.throwable();
    actor2Thread.purge();
    counter.record(r, 1L);
  }
  /**
   * Runs actor1 over every element and returns the bytes allocated while doing so, taken as the
   * difference of two AllocProfileSupport readings.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss; JJ_Result[] rs; int size;
    public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor1"); this.ss = ss; this.rs = rs; this.size = size; }
    @Override public long internalRun() {
      long allocStart = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      long allocEnd = AllocProfileSupport.getAllocatedBytes();
      return allocEnd - allocStart;
    }
    /**
     * One test instance serves all size elements; element c of ls is always paired with element c
     * of lr.
     */
    private void evbelix_check_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
      org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndAdd_GetAndAdd t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndAdd_GetAndAdd();
      for (int c = 0; c < size; c++) {
        t.actor1(ls[c], lr[c]);
      }
    }
    /**
     * size holds no reference, so only the arrays are cleared.
     */
    @Override public void purge() { ss = null; rs = null; }
  }
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss; JJ_Result[] rs; int size;
    public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor2"); this.ss = ss; this.rs = rs; this.size = size; }
    @Override public long internalRun() {
      long allocStart = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      long allocEnd = AllocProfileSupport.getAllocatedBytes();
      return allocEnd - allocStart;
    }
    private void evbelix_check_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
      org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndAdd_GetAndAdd t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndAdd_GetAndAdd();
      for (int c = 0; c < size; c++) {
        t.actor2(ls[c], lr[c]);
      }
    }
    @Override public void purge() { ss = null; rs = null; }
  }
  /**
   * Passed to config.adjustStrideCount; each runWith call performs a full pass over size elements
   * and adds its cost to cnts.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<JJ_Result> counter;
    public TestResourceEstimator(Counter<JJ_Result> counter) {
      this.counter = counter;
    }
    /**
     * cnts[0] collects bytes and cnts[1] nanoseconds. Bytes enter cnts[0] twice: once from each
     * actor thread's own measurement, and again from the difference alloc2 - alloc1 taken around
     * the whole call. For example, actor figures of 100 and 120 and a call total of 5000 add 5220
     * to cnts[0].
     */
    @Override public void runWith(int size, long[] cnts) {
      long time1 = System.nanoTime();
      long alloc1 = AllocProfileSupport.getAllocatedBytes();
      // Allocate state
      org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[size];
      JJ_Result[] lr = new JJ_Result[size];
      new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndAdd_GetAndAdd();
      // Each element gets its own fresh S and JJ_Result, so no state carries over from earlier
      // estimator calls.
      for (int c = 0; c < size; c++) {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        lr[c] = r;
        ls[c] = s;
      }
      // Allocate the rigs and start the threads
      LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
      LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
      actor1Thread.start();
      actor2Thread.start();
      // Wait for the actors and collect their allocations
      try {
        // An interrupted join skips adding that actor's allocation and its purge, but the results
        // are still recorded below.
        actor1Thread.join();
        cnts[0] += actor1Thread.result();
        actor1Thread.purge();
      } catch (InterruptedException e) { /* does nothing */ }
      try {
        actor2Thread.join();
        cnts[0] += actor2Thread.result();
        actor2Thread.purge();
      } catch (InterruptedException e) { /* does nothing */ }
      // Every element is recorded once, with a count of 1, after both actors have been joined.
      for (int c = 0; c < size; c++) {
        counter.record(lr[c], 1L);
      }
      // Time and allocation cover the whole call, including array setup and recording.
      long time2 = System.nanoTime();
      long alloc2 = AllocProfileSupport.getAllocatedBytes();
      cnts[0] += (alloc2 - alloc1);
      cnts[1] += (time2 - time1);
    }
  }
  private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }
  @Override public ArrayList<CounterThread<JJ_Result>> internalRun() {
    org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndAdd_GetAndAdd test = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndAdd_GetAndAdd();
    // Prepare state
    int len = config.strideSize * config.strideCount;
    // Example: strideSize 100 and strideCount 4 give 400 element pairs, walked as four strides of
    // 100.
    org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[len];
    JJ_Result[] lr = new JJ_Result[len];
    for (int c = 0; c < len; c++) {
      ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S();
      lr[c] = new JJ_Result();
    }
    // Prepare crossing point
    workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
    // Cleared before the actors start; each replacement WorkerSync built between rounds takes its
    // stopping flag from this field.
    control.stopping = false;
    // Try to bind the current thread; failures are ignored
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // do nothing
      }
    }
    // Both threads receive the same arrays and the same test instance, so each element is acted on
    // by both actors.
    ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
    threads.add(new EvbelixThread_actor1(ls, lr, test));
    threads.add(new EvbelixThread_actor2(ls, lr, test));
    for (CounterThread<JJ_Result> t : threads) {
      t.start();
    }
    // With config.time of 0 or less the flag is raised at once; the actors still stop only after a
    // round whose WorkerSync was built once the flag was seen.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) { /* does nothing */ }
    }
    control.stopping = true;
    // The threads are returned while still running.
    return threads;
  }
  /**
   * threadIndex selects a half: left = threadIndex*len/2, right = (threadIndex+1)*len/2. For len
   * 401, thread 0 records 0..199 and thread 1 records 200..400, so an odd element goes to thread 1
   * and every element is recorded exactly once. Used on the last round, so states and results are
   * left untouched.
   */
  public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndAdd_GetAndAdd test, int len, int threadIndex) {
    int left = threadIndex * len / 2;
    int right = (threadIndex + 1) * len / 2;
    for (int c = left; c < right; c++) {
      JJ_Result r = lr[c];
      org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = ls[c];
      cnt.record(r, 1L);
    }
  }
  /**
   * Same split as the final consume, but each state in the half is replaced by a fresh S, and its
   * result is recorded and then has r1 and r2 set to 0 for the next round. Each actor touches only
   * its own index range, so the two halves never overlap.
   */
  public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndAdd_GetAndAdd test, int len, int threadIndex) {
    int left = threadIndex * len / 2;
    int right = (threadIndex + 1) * len / 2;
    for (int c = left; c < right; c++) {
      JJ_Result r = lr[c];
      org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = ls[c];
      ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S();
      cnt.record(r, 1L);
      r.r1 = 0L;
      r.r2 = 0L;
    }
  }

  /**
   * Inner rather than static so it can read config, control and the volatile workerSync of the
   * enclosing runner.
   */
  public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
    org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss; JJ_Result[] rs;
    org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndAdd_GetAndAdd test;
    public EvbelixThread_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndAdd_GetAndAdd test) { super("EvbelixThread_actor1"); this.ss = ss; this.rs = rs; this.test = test; }
    @Override public Counter<JJ_Result> internalRun() { return evbelix_iteration_actor1(); }
    /**
     * Each round runs every stride with a checkpoint after each, then either finishes or resets
     * this thread's half and rotates the WorkerSync.
     */
    private Counter<JJ_Result> evbelix_iteration_actor1() {
      int len = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<JJ_Result> counter = new Counter<>();
      // actor1 binds to affinity map entry 0; actor2 uses entry 1.
      if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);
      while (true) {
        // Read once per round so every checkpoint in the round, and the stopping test, use the
        // same instance even if the other actor replaces the field.
        WorkerSync sync = workerSync;
        int check = 0;
        for (int start = 0; start < len; start += stride) {
          // check grows by 2 per stride, so with 4 strides a round awaits checkpoints 2, 4, 6 and
          // 8. Both actors walk the same index ranges in the same order, so element c is handled
          // by both within stride c / strideSize.
          evbelix_stride_actor1(start, start + stride); check += 2;
          sync.awaitCheckpoint(check);
        }
        // The flag was fixed when this WorkerSync was created, so both actors reach the same
        // decision on whether this is the last round.
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
          return counter;
        }
        evbelix_consume_reinit(counter, ss, rs, test, len, 0);
        // Only the actor for which tryStartUpdate returns true builds the next WorkerSync, using
        // the current control.stopping; both actors call postUpdate.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }
    /**
     * Fields are copied into locals once per stride, and elements are handled in index order from
     * start up to, but not including, end.
     */
    private void evbelix_stride_actor1(int start, int end) {
      org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndAdd_GetAndAdd lt = test;
      org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls = ss;
      JJ_Result[] lr = rs;
      for (int c = start; c < end; c++) {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = ls[c];
        JJ_Result r = lr[c];
        // Touch the result and the state so a missing element fails before the actor runs
        int trap_r = r.evbelix_trap;
        Objects.requireNonNull(s);
        int trap_s = 256;
        lt.actor1(s, r);
      }
    }
    @Override public void purge() { ss = null; rs = null; test = null; }
  }
  /**
   * Mirror of EvbelixThread_actor1 that calls actor2, binds to affinity map entry 1 and uses
   * threadIndex 1, so it consumes the upper half of the arrays.
   */
  public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
    org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss; JJ_Result[] rs;
    org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndAdd_GetAndAdd test;
    public EvbelixThread_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndAdd_GetAndAdd test) { super("EvbelixThread_actor2"); this.ss = ss; this.rs = rs; this.test = test; }
    @Override public Counter<JJ_Result> internalRun() { return evbelix_iteration_actor2(); }
    private Counter<JJ_Result> evbelix_iteration_actor2() {
      int len = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<JJ_Result> counter = new Counter<>();
      if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);
      while (true) {
        WorkerSync sync = workerSync;
        int check = 0;
        for (int start = 0; start < len; start += stride) {
          evbelix_stride_actor2(start, start + stride); check += 2;
          // Uses the same checkpoint sequence as actor1, so the two actors meet at matching values
          // after each stride.
          sync.awaitCheckpoint(check);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
          return counter;
        }
        // Resets only indices from len/2 upward, leaving the lower half to actor1.
        evbelix_consume_reinit(counter, ss, rs, test, len, 1);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }
    private void evbelix_stride_actor2(int start, int end) {
      org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.GetAndAdd_GetAndAdd lt = test;
      org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls = ss;
      JJ_Result[] lr = rs;
      for (int c = start; c < end; c++) {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = ls[c];
        JJ_Result r = lr[c];
        // Touch the result and the state so a missing element fails before the actor runs
        int trap_r = r.evbelix_trap;
        Objects.requireNonNull(s);
        int trap_s = 256;
        lt.actor2(s, r);
      }
    }
    @Override public void purge() { ss = null; rs = null; test = null; }
  }
}
