/*
 * Runs a two-thread test in which actor1 and actor2 of one shared WCAS_WCAS instance are called
 * over the same arrays of S objects and JJ_Result slots, and counts how often each result occurs.
 * sanityCheck first runs both actors once on a single pair and rethrows any failure, then hands an
 * allocation-and-time estimator to config.adjustStrideCount. internalRun fills strideSize *
 * strideCount pairs, starts one CounterThread per actor, sleeps config.time milliseconds, sets
 * control.stopping and returns the threads while they are still running. The threads go through
 * the arrays stride by stride, meeting at WorkerSync checkpoints, and between rounds each one
 * records and resets its own half of the arrays.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.Objects;

public final class AtomicLongArrayPairwiseTests_WCAS_WCAS_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.JJ_Result> {
  /**
   * Both actor threads read this at the start of every round, and it is replaced between rounds by
   * whichever actor wins tryStartUpdate, so it is volatile.
   */
  volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
  
  public AtomicLongArrayPairwiseTests_WCAS_WCAS_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config_) {
    super(config_);
  }
  
  /**
   * The API check runs before the resource check, so an exception from either actor surfaces
   * before any sizing work is done.
   */
  public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt) throws Throwable {
    evbelix_sanityCheck_API(cnt);
    evbelix_sanityCheck_Resource(cnt);
  }
  
  /**
   * Runs actor1 once for the API check; purge drops the references once the thread has been
   * joined.
   */
  private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
    AtomicLongArrayPairwiseTests.WCAS_WCAS t;
    AtomicLongArrayPairwiseTests.S s;
    org.openjdk.evbelix.infra.results.JJ_Result r;
    
    public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.WCAS_WCAS t, AtomicLongArrayPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t;
      this.s = s;
      this.r = r;
    }
    
    public void internalRun() {
      t.actor1(s, r);
    }
    
    public void purge() {
      t = null;
      s = null;
      r = null;
    }
  }
  
  /**
   * Same as the actor1 API thread, but calls actor2 on the same shared t, s and r.
   */
  private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
    AtomicLongArrayPairwiseTests.WCAS_WCAS t;
    AtomicLongArrayPairwiseTests.S s;
    org.openjdk.evbelix.infra.results.JJ_Result r;
    
    public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.WCAS_WCAS t, AtomicLongArrayPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
      super("EvbelixThread_APICheck_actor2");
      this.t = t;
      this.s = s;
      this.r = r;
    }
    
    public void internalRun() {
      t.actor2(s, r);
    }
    
    public void purge() {
      t = null;
      s = null;
      r = null;
    }
  }
  
  /**
   * Both threads share one S and one JR_Result, so actor1 and actor2 really run concurrently on
   * the same data. Each thread is joined in turn and its throwable is rethrown before the next is
   * checked, so a failure in actor1 is reported even if actor2 also failed. The single result is
   * recorded with count 1 only if neither thread threw.
   */
  private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt) throws Throwable {
    AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
    org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();
    AtomicLongArrayPairwiseTests.WCAS_WCAS t = new AtomicLongArrayPairwiseTests.WCAS_WCAS();
    org.openjdk.evbelix.infra.runners.VoidThread t_1 = new EvbelixThread_APICheck_actor1(t, s, r);
    org.openjdk.evbelix.infra.runners.VoidThread t_2 = new EvbelixThread_APICheck_actor2(t, s, r);
    t_1.start();
    t_2.start();
    t_1.join();
    if (t_1.throwable() != null) throw t_1.throwable();
    t_1.purge();
    t_2.join();
    if (t_2.throwable() != null) throw t_2.throwable();
    t_2.purge();
    cnt.record(r, 1);
  }
  
  /**
   * Returns the bytes allocated while actor1 runs over every pair, measured with
   * AllocProfileSupport on this thread only.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
    AtomicLongArrayPairwiseTests.S[] ss;
    org.openjdk.evbelix.infra.results.JJ_Result[] rs;
    int size;
    
    public EvbelixThread_ResourceCheck_actor1(AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    
    /**
     * Reading the allocation counter before and after the loop makes the return value cover only
     * the loop's allocations. For example, readings of 1000 and 4200 give 3200.
     */
    public long internalRun() {
      long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      return after - before;
    }
    
    /**
     * Uses its own WCAS_WCAS instance, not the one the actor2 resource thread uses, and walks all
     * size pairs from index 0.
     */
    private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
      AtomicLongArrayPairwiseTests.WCAS_WCAS t = new AtomicLongArrayPairwiseTests.WCAS_WCAS();
      for (int c = 0; c < size; c++) {
        t.actor1(ls[c], lr[c]);
      }
    }
    
    public void purge() {
      ss = null;
      rs = null;
    }
  }
  
  /**
   * Mirror of the actor1 resource thread; it measures allocations made by actor2 over the same
   * arrays.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
    AtomicLongArrayPairwiseTests.S[] ss;
    org.openjdk.evbelix.infra.results.JJ_Result[] rs;
    int size;
    
    public EvbelixThread_ResourceCheck_actor2(AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    
    public long internalRun() {
      long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      return after - before;
    }
    
    private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
      AtomicLongArrayPairwiseTests.WCAS_WCAS t = new AtomicLongArrayPairwiseTests.WCAS_WCAS();
      for (int c = 0; c < size; c++) {
        t.actor2(ls[c], lr[c]);
      }
    }
    
    public void purge() {
      ss = null;
      rs = null;
    }
  }
  
  /**
   * Lets the configuration measure what a batch of a given size costs, by running the real actors
   * over freshly built arrays.
   */
  private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
    final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt;
    
    public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt) {
      this.cnt = cnt;
    }
    
    /**
     * overhead[0] collects allocated bytes and overhead[1] elapsed nanoseconds; both are added to,
     * never reset, so the caller owns zeroing them. The allocation total counts each thread's own
     * measured bytes plus this thread's bytes between alloc1 and alloc2, which include the arrays
     * built here.
     */
    public void runWith(int size, long[] overhead) {
      long time1 = System.nanoTime();
      long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
      org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[size];
      // This instance is never passed to the threads; each resource thread creates its own.
      AtomicLongArrayPairwiseTests.WCAS_WCAS t = new AtomicLongArrayPairwiseTests.WCAS_WCAS();
      for (int c = 0; c < size; c++) {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();
        lr[c] = r;
        ls[c] = s;
      }
      org.openjdk.evbelix.infra.runners.LongThread t_1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
      org.openjdk.evbelix.infra.runners.LongThread t_2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
      t_1.start();
      t_2.start();
      // If the join is interrupted, that thread's allocation is not added and it is not purged,
      // but the method still goes on to the second thread.
      try {
        t_1.join();
        overhead[0] += t_1.result();
        t_1.purge();
      } catch (InterruptedException ex) {
      }
      try {
        t_2.join();
        overhead[0] += t_2.result();
        t_2.purge();
      } catch (InterruptedException ex) {
      }
      // Every result is recorded with count 1, even for a zero size, which records nothing.
      for (int c = 0; c < size; c++) {
        cnt.record(lr[c], 1);
      }
      long time2 = System.nanoTime();
      long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      overhead[0] += alloc2 - alloc1;
      overhead[1] += time2 - time1;
    }
  }
  
  /**
   * Only passes the estimator to adjustStrideCount; how often runWith is called, and with which
   * sizes, is decided there.
   */
  private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt) throws Throwable {
    TestResourceEstimator e = new TestResourceEstimator(cnt);
    config.adjustStrideCount(e);
  }
  
  /**
   * len is strideSize * strideCount; for example 100 * 10 gives 1000 pairs, all built before any
   * thread starts.
   */
  public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> internalRun() {
    AtomicLongArrayPairwiseTests.WCAS_WCAS test = new AtomicLongArrayPairwiseTests.WCAS_WCAS();
    int len = config.strideSize * config.strideCount;
    AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
    org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[len];
    for (int c = 0; c < len; c++) {
      ls[c] = new AtomicLongArrayPairwiseTests.S();
      lr[c] = new org.openjdk.evbelix.infra.results.JJ_Result();
    }
    // Built with stopping false and 2 parties, matching the two actor threads added below.
    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
    control.stopping = false;
    if (config.localAffinity) {
      try {
        org.openjdk.evbelix.os.AffinitySupport.tryBind();
      } catch (Exception e) {
        // swallow
      }
    }
    java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> threads = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>>(2);
    threads.add(new EvbelixThread_actor1(ls, lr, test));
    threads.add(new EvbelixThread_actor2(ls, lr, test));
    for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> t : threads) {
      t.start();
    }
    // With a time of zero or less there is no sleep, so stopping is set right after the threads
    // start and they finish after their next round.
    if (config.time > 0) {
      try {
        java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (java.lang.InterruptedException ie) {}
    }
    // Setting this does not stop the threads directly. It only affects the WorkerSync created at
    // the next update, so the threads run on until a round whose sync reports stopping.
    control.stopping = true;
    return threads;
  }
  
  /**
   * Records the results of one actor's half without resetting them; it is used after the last
   * round. The bounds split len between actors 0 and 1 with no gap or overlap: len 7 gives 0..3
   * for actor 0 and 3..7 for actor 1. The product (actor + 1) * len must fit in an int, so len
   * must stay below half of Integer.MAX_VALUE.
   */
  public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, AtomicLongArrayPairwiseTests.WCAS_WCAS test, int len, int actor) {
    int left = actor * len / 2;
    int right = (actor + 1) * len / 2;
    for (int c = left; c < right; c++) {
      org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
      AtomicLongArrayPairwiseTests.S s = ls[c];
      cnt.record(r, 1);
    }
  }
  
  /**
   * Run between rounds, so the next round starts from fresh S objects and zeroed r1 and r2. Each
   * actor resets only its own half, so the whole array is reset only when both actors have done
   * their part.
   */
  public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, AtomicLongArrayPairwiseTests.WCAS_WCAS test, int len, int actor) {
    int left = actor * len / 2;
    int right = (actor + 1) * len / 2;
    for (int c = left; c < right; c++) {
      org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
      AtomicLongArrayPairwiseTests.S s = ls[c];
      ls[c] = new AtomicLongArrayPairwiseTests.S();
      // The count is recorded before r1 and r2 are zeroed, so it holds this round's values.
      cnt.record(r, 1);
      r.r1 = 0L;
      r.r2 = 0L;
    }
  }
  
  public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
    AtomicLongArrayPairwiseTests.S[] ss;
    org.openjdk.evbelix.infra.results.JJ_Result[] rs;
    AtomicLongArrayPairwiseTests.WCAS_WCAS test;
    
    public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, AtomicLongArrayPairwiseTests.WCAS_WCAS test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }
    
    public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
      return evbelix_iteration_actor1();
    }
    
    /**
     * Each thread keeps its own Counter, which internalRun returns for the caller to merge.
     */
    private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor1() {
      int len = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result>();
      if (config.localAffinity) {
        // Actor1 takes slot 0 of the affinity map and actor2 takes slot 1, so each actor gets its
        // own CPU binding.
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
      }
      int check, start, end;
      org.openjdk.evbelix.infra.runners.WorkerSync sync;
      while (true) {
        // The sync is copied once per round, so a replacement installed by the other actor does
        // not change the checkpoints of the round in progress.
        sync = workerSync;
        check = 0;
        for (start = 0; start < len; start = end) {
          end = start + stride;
          evbelix_stride_actor1(start, end);
          // check grows by 2 after each stride, once per party. With 10 strides the last
          // checkpoint waits for 20.
          check += 2;
          sync.awaitCheckpoint(check);
        }
        // stopping is checked only after a full pass, so the last round's results are recorded by
        // evbelix_ni_consume_final and not reset.
        if (sync.stopping) {
          break;
        }
        evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
        // Only the actor that wins tryStartUpdate installs the next WorkerSync. It copies
        // control.stopping, which is how the stop request set in internalRun reaches the threads.
        if (sync.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
      evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
      return cnt;
    }
    
    /**
     * Fields are copied into locals before the loop, and each index in start..end-1 is used once.
     * end never passes len, because len is a whole multiple of the stride.
     */
    private void evbelix_stride_actor1(int start, int end) {
          org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.WCAS_WCAS lt = test;
    AtomicLongArrayPairwiseTests.S[] ls = ss;
    org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
      for (int c = start; c < end; c++) {
        AtomicLongArrayPairwiseTests.S s = ls[c];
        org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
        int trap_r = r.evbelix_trap;
            // A null S slot throws NullPointerException here, before actor1 is called.
            Objects.requireNonNull(s);
            int trap_s = 256;
        lt.actor1(s, r);
      }
    }
    
    /**
     * Clears the arrays and the test so they can be collected once the thread's counter has been
     * taken.
     */
    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
  }
  
  public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
    AtomicLongArrayPairwiseTests.S[] ss;
    org.openjdk.evbelix.infra.results.JJ_Result[] rs;
    AtomicLongArrayPairwiseTests.WCAS_WCAS test;
    
    public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, AtomicLongArrayPairwiseTests.WCAS_WCAS test) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }
    
    public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
      return evbelix_iteration_actor2();
    }
    
    /**
     * Same round structure as actor1, but it uses affinity slot 1 and consumes the upper half of
     * the arrays, from len/2 to len.
     */
    private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor2() {
      int len = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result>();
      if (config.localAffinity) {
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
      }
      int check, start, end;
      org.openjdk.evbelix.infra.runners.WorkerSync sync;
      while (true) {
        sync = workerSync;
        check = 0;
        for (start = 0; start < len; start = end) {
          end = start + stride;
          evbelix_stride_actor2(start, end);
          check += 2;
          sync.awaitCheckpoint(check);
        }
        if (sync.stopping) {
          break;
        }
        // Actor index 1 picks the upper half; actor1 resets the lower half in its own call.
        evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
        if (sync.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
      evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
      return cnt;
    }
    
    /**
     * Walks the same indices and the same S objects as actor1's stride, so in each stride the two
     * actors act on the same objects at once.
     */
    private void evbelix_stride_actor2(int start, int end) {
          org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.WCAS_WCAS lt = test;
    AtomicLongArrayPairwiseTests.S[] ls = ss;
    org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
      for (int c = start; c < end; c++) {
        AtomicLongArrayPairwiseTests.S s = ls[c];
        org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
        int trap_r = r.evbelix_trap;
            Objects.requireNonNull(s);
            int trap_s = 256;
        lt.actor2(s, r);
      }
    }
    
    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
  }
}
