/*
 * Runs a two-actor concurrency test in which actor1 and actor2 of
 * AtomicLongPairwiseTests.AddAndGet_IncAndGet act on shared S objects and write JJ_Result objects,
 * whose outcomes are tallied in Counters. sanityCheck first runs one pair of plain threads on a
 * single S. It then passes the config a resource estimator that measures allocated bytes and
 * elapsed nanoseconds. internalRun allocates strideSize*strideCount state/result pairs, starts one
 * CounterThread per actor, sleeps for config.time milliseconds, then sets control.stopping and
 * returns the threads. Both workers walk the same arrays stride by stride, meeting at WorkerSync
 * checkpoints, and the volatile workerSync field is swapped for a fresh instance between rounds.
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

public final class AtomicLongPairwiseTests_AddAndGet_IncAndGet_evbelix extends Runner<JJ_Result> {
  /**
   * Shared by both workers and replaced between rounds by whichever worker gets true from
   * tryStartUpdate; volatile so the other worker sees the new instance when it reads the field at
   * the start of its next round.
   */
  volatile WorkerSync workerSync;

  public AtomicLongPairwiseTests_AddAndGet_IncAndGet_evbelix(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
    // The API check runs first, so an actor that throws fails the sanity check before any resource
    // measurement happens.
    evbelix_sanityCheck_API(cnt);
    evbelix_sanityCheck_Resource(cnt);
  }

  /**
   * Runs actor1 once; after join the caller reads throwable() and rethrows it if set.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    AtomicLongPairwiseTests.AddAndGet_IncAndGet t;
    AtomicLongPairwiseTests.S s;
    JJ_Result r;

    public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.AddAndGet_IncAndGet t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
      // Drops the references this thread object holds so the state and result are no longer
      // reachable through it.
      t = null;
      s = null;
      r =  null;
    }
  }

  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    AtomicLongPairwiseTests.AddAndGet_IncAndGet t;
    AtomicLongPairwiseTests.S s;
    JJ_Result r;

    public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.AddAndGet_IncAndGet t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
      r =  null;
    }
  }

  /**
   * Runs both actors once, concurrently, on one S and one JJ_Result, rethrows a failure from
   * actor1 before looking at actor2, and records the single outcome with count 1.
   */
  private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
    AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
    JJ_Result r = new JJ_Result();
    AtomicLongPairwiseTests.AddAndGet_IncAndGet t = new AtomicLongPairwiseTests.AddAndGet_IncAndGet();
    VoidThread t1 = new EvbelixThread_APICheck_actor1(t, s, r);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(t, s, r);
    t1.start();
    t2.start();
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
    cnt.record(r, 1);
  }

  /**
   * Returns the bytes allocated around the actor1 loop as the difference of two
   * AllocProfileSupport readings; e.g. readings of 1000 and 1480 give 480.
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
      long alloc1 = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      long alloc2 = AllocProfileSupport.getAllocatedBytes();
      return alloc2 - alloc1;
    }

    private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
      // One test instance serves the whole loop; ls and lr must each hold at least size entries.
      AtomicLongPairwiseTests.AddAndGet_IncAndGet t = new AtomicLongPairwiseTests.AddAndGet_IncAndGet();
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
      long alloc1 = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      long alloc2 = AllocProfileSupport.getAllocatedBytes();
      return alloc2 - alloc1;
    }

    private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
      AtomicLongPairwiseTests.AddAndGet_IncAndGet t = new AtomicLongPairwiseTests.AddAndGet_IncAndGet();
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
   * Handed to config.adjustStrideCount; each runWith call adds allocated bytes into cnts[0] and
   * elapsed nanoseconds into cnts[1], and records all size results into the shared counter.
   */
  private static class TestResourceEstimator implements ResourceEstimator {

    final Counter<JJ_Result> counter;

    public TestResourceEstimator(Counter<JJ_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] cnts) {
      long t_start = System.nanoTime();
      long a_start = AllocProfileSupport.getAllocatedBytes();
      AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
      JJ_Result[] lr = new JJ_Result[size];
      AtomicLongPairwiseTests.AddAndGet_IncAndGet t = new AtomicLongPairwiseTests.AddAndGet_IncAndGet();
      for (int c = 0; c < size; c++) {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        lr[c] = r;
        ls[c] = s;
      }
      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
      t1.start();
      t2.start();
      // If a join is interrupted, that thread's figure is not added and it is not purged, but the
      // method still goes on to record results and timings.
      try {
        t1.join();
        cnts[0] += t1.result();
        t1.purge();
      } catch (InterruptedException e) {}
      try {
        t2.join();
        cnts[0] += t2.result();
        t2.purge();
      } catch (InterruptedException e) {}
      // Recording happens only after both joins, so every slot has been written by both actors
      // before it is counted.
      for (int c = 0; c < size; c++) {
        counter.record(lr[c], 1L);
      }
      long t_end = System.nanoTime();
      long a_end = AllocProfileSupport.getAllocatedBytes();
      // cnts[0] ends up with both per-thread allocation deltas plus the delta read around the
      // whole call, which also covers the array setup and recording.
      cnts[0] += (a_end - a_start);
      cnts[1] += (t_end - t_start);
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
    // The estimator shares cnt, so outcomes from its trial runs are counted along with the API
    // check's single outcome.
    config.adjustStrideCount(new TestResourceEstimator(cnt));
  }

  @Override
  public ArrayList<CounterThread<JJ_Result>> internalRun() {
    AtomicLongPairwiseTests.AddAndGet_IncAndGet test = new AtomicLongPairwiseTests.AddAndGet_IncAndGet();
    // Both workers index the same len-long arrays; e.g. strideSize 10 and strideCount 4 give 40
    // slots, walked in 4 strides of 10.
    int len = config.strideSize * config.strideCount;
    AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
    JJ_Result[] lr = new JJ_Result[len];
    for (int c = 0; c < len; c++) {
      ls[c] = new AtomicLongPairwiseTests.S();
      lr[c] = new JJ_Result();
    }
    // Must exist before the workers start, since each reads workerSync at the top of its first
    // round; the 2 matches the two workers added below.
    workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
    control.stopping = false;
    // A binding failure here is ignored and the run proceeds unbound.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {}
    }
    ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
    threads.add(new EvbelixThread_actor1(ls, lr, test));
    threads.add(new EvbelixThread_actor2(ls, lr, test));
    for (CounterThread<JJ_Result> t : threads) {
      t.start();
    }
    // While control.stopping is false, each new WorkerSync is built with stopping false; once it
    // is set, the next sync created carries true and the workers return after that round.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) { }
    }
    control.stopping = true;
    return threads;
  }

  
  /**
   * Splits the slots into halves by actorIndex: actor 0 records [0, len/2) and actor 1 records
   * [len/2, len); e.g. len 41 gives 0..19 and 20..40. State is not reset because no further round
   * follows.
   */
  public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.AddAndGet_IncAndGet test, int len, int actorIndex) {
    int left  = actorIndex * len / 2;
    int right = (actorIndex + 1) * len / 2;
    for (int c = left; c < right; c++) {
      JJ_Result r = lr[c];
      AtomicLongPairwiseTests.S s = ls[c];
      
      cnt.record(r, 1);
    }
  }
  
  /**
   * Uses the same half split, but after recording each result it gives the slot a fresh S and
   * zeroes r1 and r2 for the next round; as each worker touches only its own half, the two never
   * write the same slot here.
   */
  public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.AddAndGet_IncAndGet test, int len, int actorIndex) {
    int left  = actorIndex * len / 2;
    int right = (actorIndex + 1) * len / 2;
    for (int c = left; c < right; c++) {
      JJ_Result r = lr[c];
      AtomicLongPairwiseTests.S s = ls[c];
      ls[c] = new AtomicLongPairwiseTests.S();
      cnt.record(r, 1);
      r.r1 = 0L;
      r.r2 = 0L;
    }
  }
  
  /**
   * Worker for actor1: repeats rounds over all len slots until a round's sync reports stopping,
   * then returns its Counter with outcomes from the first half of the arrays across all rounds.
   */
  public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
    AtomicLongPairwiseTests.S[] ss;
    JJ_Result[] rs;
    AtomicLongPairwiseTests.AddAndGet_IncAndGet test;
    public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.AddAndGet_IncAndGet test) {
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
      Counter<JJ_Result> cnt = new Counter<>();
      if (config.localAffinity) {
        // Slot 0 of the affinity map belongs to actor1.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }

      while (true) {
        // Read once per round so this worker keeps using the same instance for the whole round,
        // even after a new one is installed.
        WorkerSync sync = workerSync;
        int check = 0;
        for (int start = 0; start < len; start += stride) {
          evbelix_stride_actor1(start, start + stride);
          
          // Passes 2, 4, 6, and so on as strides finish, the same sequence as the other worker, so
          // both use identical checkpoint numbers in the same order.
          check += 2;
          sync.awaitCheckpoint(check);
        }
        // The stopping flag was fixed when this sync was created, so both workers see the same
        // value and end on the same round.
        if (sync.stopping) {
          evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
          return cnt;
        } else {
          evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
        }
        // Only the worker that gets true installs the next WorkerSync, reading control.stopping at
        // that moment; both workers call postUpdate afterwards.
        boolean lastUpdate = sync.tryStartUpdate();
        if (lastUpdate) {
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }
    
    /**
     * Runs actor1 on slots [start, end); end stays within len because len is a whole number of
     * strides.
     */
    private void evbelix_stride_actor1(int start, int end) {
      AtomicLongPairwiseTests.AddAndGet_IncAndGet lt = test;
      AtomicLongPairwiseTests.S[] ls = ss;
      JJ_Result[] lr = rs;
          for (int c = start; c < end; c++) {
        AtomicLongPairwiseTests.S s = ls[c];
        JJ_Result r = lr[c];
        int trap_r = r.evbelix_trap;
        lt.actor1(s, r);
      }
    }

    /**
     * Clears the array and test references once the thread's work is no longer needed.
     */
    @Override
    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
  }

  /**
   * Mirrors the actor1 worker, differing only in using affinity slot 1, calling actor2 and
   * consuming the second half of the arrays (actorIndex 1).
   */
  public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
    AtomicLongPairwiseTests.S[] ss;
    JJ_Result[] rs;
    AtomicLongPairwiseTests.AddAndGet_IncAndGet test;
    public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.AddAndGet_IncAndGet test) {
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
      Counter<JJ_Result> cnt = new Counter<>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }

      while (true) {
        WorkerSync sync = workerSync;
        int check = 0;
        for (int start = 0; start < len; start += stride) {
          evbelix_stride_actor2(start, start + stride);
          
          check += 2;
          sync.awaitCheckpoint(check);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
          return cnt;
        } else {
          evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
        }
        boolean lastUpdate = sync.tryStartUpdate();
        if (lastUpdate) {
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }
    
    /**
     * Runs actor2 on slots [start, end), the same slots actor1 visits in its matching stride.
     */
    private void evbelix_stride_actor2(int start, int end) {
      AtomicLongPairwiseTests.AddAndGet_IncAndGet lt = test;
      AtomicLongPairwiseTests.S[] ls = ss;
      JJ_Result[] lr = rs;
          for (int c = start; c < end; c++) {
        AtomicLongPairwiseTests.S s = ls[c];
        JJ_Result r = lr[c];
        int trap_r = r.evbelix_trap;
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
