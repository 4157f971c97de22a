/*
 * Runs a four-actor concurrency test over arrays of L1_S1__S1__S1_S2__S2_Test instances paired
 * index by index with LLL_Result holders, then arbitrates each pair and tallies the outcomes in a
 * Counter. The sanity check first runs one instance on four plain threads so an exception surfaces
 * early, then gives a resource estimator to config.adjustStrideCount, which feeds it trial sizes.
 * internalRun allocates strideSize * strideCount pairs, publishes a WorkerSync, starts four
 * CounterThreads and sleeps config.time milliseconds before setting control.stopping. Each actor
 * thread sweeps every stride, awaits a checkpoint after each one, then arbitrates, records and
 * resets its own quarter of the pairs. At the end of each pass, the thread that wins
 * tryStartUpdate replaces the shared volatile workerSync.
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

public final class L1_S1__S1__S1_S2__S2_Test_jcstress extends Runner<LLL_Result>  {
  /**
   * Shared by the four actor threads, which re-read it at the top of every pass; volatile so a
   * replacement written by one thread is seen by the others on their next read.
   */
  volatile WorkerSync workerSync;
  
  public L1_S1__S1__S1_S2__S2_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }
  @Override
  public void sanityCheck(Counter<LLL_Result> cnt) throws Throwable {
    // The API run goes first, so an exception thrown by an actor or by arbiter ends the check
    // before any sizing work is done.
    evbelix_sanityCheck_API(cnt);
    evbelix_sanityCheck_Resource(cnt);
  }
  
  /**
   * Runs actor1 once on the shared instance with the shared result; the caller passes null for t,
   * which is only ever cleared by purge.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_S1__S1__S1_S2__S2_Test t;
    L1_S1__S1__S1_S2__S2_Test s;
    LLL_Result r;

    public EvbelixThread_APICheck_actor1(L1_S1__S1__S1_S2__S2_Test t, L1_S1__S1__S1_S2__S2_Test s, LLL_Result r) {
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
      t = null;  s = null;  r = null;
    }
  }
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_S1__S1__S1_S2__S2_Test t;
    L1_S1__S1__S1_S2__S2_Test s;
    LLL_Result r;

    public EvbelixThread_APICheck_actor2(L1_S1__S1__S1_S2__S2_Test t, L1_S1__S1__S1_S2__S2_Test s, LLL_Result r) {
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
      t = null;  s = null;  r = null;
    }
  }
  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    L1_S1__S1__S1_S2__S2_Test t;
    L1_S1__S1__S1_S2__S2_Test s;
    LLL_Result r;

    public EvbelixThread_APICheck_actor3(L1_S1__S1__S1_S2__S2_Test t, L1_S1__S1__S1_S2__S2_Test s, LLL_Result r) {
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
      t = null;  s = null;  r = null;
    }
  }
  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    L1_S1__S1__S1_S2__S2_Test t;
    L1_S1__S1__S1_S2__S2_Test s;
    LLL_Result r;

    public EvbelixThread_APICheck_actor4(L1_S1__S1__S1_S2__S2_Test t, L1_S1__S1__S1_S2__S2_Test s, LLL_Result r) {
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
      t = null;  s = null;  r = null;
    }
  }
  
  /**
   * All four threads are started before any join so the actors can overlap. Joins happen in order
   * 1 to 4, and the first stored throwable in that order is rethrown. Arbiter runs only after all
   * four have finished, and exactly one result is recorded.
   */
  private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
    L1_S1__S1__S1_S2__S2_Test s = new L1_S1__S1__S1_S2__S2_Test();
    LLL_Result r = new LLL_Result();
    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
    VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
    VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
    t1.start();
    t2.start();
    t3.start();
    t4.start();
    t1.join();  if (t1.throwable() != null) throw t1.throwable(); t1.purge();
    t2.join();  if (t2.throwable() != null) throw t2.throwable(); t2.purge();
    t3.join();  if (t3.throwable() != null) throw t3.throwable(); t3.purge();
    t4.join();  if (t4.throwable() != null) throw t4.throwable(); t4.purge();
    s.arbiter(r);
    counter.record(r, 1);
  }
  
  /**
   * Runs actor1 on every instance with its matching result and returns the difference of two
   * AllocProfileSupport readings taken around the loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_S1__S1__S1_S2__S2_Test[] ss;
    LLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    
    @Override
    public long internalRun() {
      // Despite the names, startTime and endTime hold allocated-byte readings, not times, so the
      // returned value is a byte count.
      long startTime = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      long endTime = AllocProfileSupport.getAllocatedBytes();
      return (endTime - startTime);
    }
    
    private void evbelix_check_actor1(L1_S1__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor1(rs[i]);
      }
    }
    
    @Override
    public void purge() {
      ss = null;  rs = null;
    }
  }
  /**
   * Same shape as the actor1 check, but actor2 takes no result, so rs is held only to be cleared
   * by purge.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_S1__S1__S1_S2__S2_Test[] ss;
    LLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    
    @Override
    public long internalRun() {
      long startTime = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      long endTime = AllocProfileSupport.getAllocatedBytes();
      return (endTime - startTime);
    }
    
    private void evbelix_check_actor2(L1_S1__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor2();
      }
    }
    
    @Override
    public void purge() {
      ss = null;  rs = null;
    }
  }
  /**
   * Same shape as the actor2 check, calling actor3 on each instance.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_S1__S1__S1_S2__S2_Test[] ss;
    LLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    
    @Override
    public long internalRun() {
      long startTime = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      long endTime = AllocProfileSupport.getAllocatedBytes();
      return (endTime - startTime);
    }
    
    private void evbelix_check_actor3(L1_S1__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor3();
      }
    }
    
    @Override
    public void purge() {
      ss = null;  rs = null;
    }
  }
  /**
   * Same shape as the actor2 check, calling actor4 on each instance.
   */
  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    L1_S1__S1__S1_S2__S2_Test[] ss;
    LLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    
    @Override
    public long internalRun() {
      long startTime = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, size);
      long endTime = AllocProfileSupport.getAllocatedBytes();
      return (endTime - startTime);
    }
    
    private void evbelix_check_actor4(L1_S1__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor4();
      }
    }
    
    @Override
    public void purge() {
      ss = null;  rs = null;
    }
  }
  
  /**
   * Handed to config.adjustStrideCount. Each runWith call adds allocated bytes to results[0] and
   * elapsed nanoseconds to results[1], and records every trial outcome into the counter it was
   * built with.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<LLL_Result> counter;
    
    public TestResourceEstimator(Counter<LLL_Result> counter) {
      this.counter = counter;
    }
    
    /**
     * Both readings are taken before the arrays are allocated, so the totals include building size
     * fresh pairs, the four thread runs, arbitration and recording.
     */
    @Override
    public void runWith(int size, long[] results) {
      long runTime = System.nanoTime();
      long allocTime = AllocProfileSupport.getAllocatedBytes();
      L1_S1__S1__S1_S2__S2_Test[] ss = new L1_S1__S1__S1_S2__S2_Test[size];
      LLL_Result[] rs = new LLL_Result[size];
      for (int c = 0; c < size; c++) {
        L1_S1__S1__S1_S2__S2_Test s = new L1_S1__S1__S1_S2__S2_Test();
        LLL_Result r = new LLL_Result();
        ss[c] = s;
        rs[c] = r;
      }
      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
      LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
      // All four threads start before any join, so the actors run over the same instances at the
      // same time, as in the real run.
      t1.start();
      t2.start();
      t3.start();
      t4.start();
      try{
        t1.join();
        results[0] += t1.result();
        t1.purge();
      } catch (InterruptedException ex) {}
      try{
        t2.join();
        results[0] += t2.result();
        t2.purge();
      } catch (InterruptedException ex) {}
      try{
        t3.join();
        results[0] += t3.result();
        t3.purge();
      } catch (InterruptedException ex) {}
      try{
        t4.join();
        results[0] += t4.result();
        t4.purge();
      } catch (InterruptedException ex) {}
      // Arbitration waits until every join has returned, so each instance is judged only after all
      // four actors have finished with it.
      for (int c = 0; c < size; c++) {
        L1_S1__S1__S1_S2__S2_Test s = ss[c];
        LLL_Result r = rs[c];
        s.arbiter(r);
      }
      // Every pair is recorded once, so a run with size 50 adds 50 to the counter's totals.
      for (int c = 0; c < size; c++) {
        LLL_Result r = rs[c];
        counter.record(r, 1);
      }
      long afterRun = System.nanoTime();
      long finalTime = AllocProfileSupport.getAllocatedBytes();
      // results[0] receives the four per-thread byte deltas plus the delta across the whole call.
      // For example, thread deltas of 10, 20, 30 and 40 and a whole-call delta of 500 add 600 in
      // total.
      results[0] += (finalTime - allocTime);
      results[1] += (afterRun - runTime);
    }
  }
  private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
    TestResourceEstimator est = new TestResourceEstimator(counter);
    // Trial outcomes go into the same counter passed to sanityCheck.
    config.adjustStrideCount(est);
  }
  
  @Override
  public ArrayList<CounterThread<LLL_Result>> internalRun() {
    // Example: strideSize 10 and strideCount 8 give 80 pairs. Each actor thread walks 8 strides of
    // 10 per pass.
    int size = config.strideSize * config.strideCount;
    L1_S1__S1__S1_S2__S2_Test[] ss = new L1_S1__S1__S1_S2__S2_Test[size];
    LLL_Result[] rs = new LLL_Result[size];
    for (int c = 0; c < size; c++) {
      L1_S1__S1__S1_S2__S2_Test s = new L1_S1__S1__S1_S2__S2_Test();
      ss[c] = s;
      LLL_Result r = new LLL_Result();
      rs[c] = r;
    }
    // A fresh WorkerSync is built before any thread starts, so the first read of workerSync in
    // every actor sees this object. The 4 matches the number of threads added below.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    // Cleared before the threads start, so any WorkerSync built from control.stopping during early
    // passes carries false.
    control.stopping = false;
    if (config.localAffinity) {
      try {
        // Binds the calling thread when local affinity is on. Any failure is ignored, so the test
        // runs unbound instead of aborting.
        AffinitySupport.tryBind();
      } catch (Exception e) { /* Ignore */ }
    }
    // The list order gives actor1 to actor4, matching stride ids 0 to 3 and affinity map slots 0
    // to 3 used inside the threads.
    ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<CounterThread<LLL_Result>>(4);
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    threads.add(new EvbelixThread_actor4(ss, rs, null));
    for (CounterThread<LLL_Result> t : threads) {
      t.start();
    }
    // With time zero or negative there is no sleep, and stopping is set right after the threads
    // start.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) { /* Ignore */ }
    }
    control.stopping = true;
    // The threads are returned without being joined. Their counters come from their internalRun
    // results.
    return threads;
  }

  // Each of the 4 actor threads arbitrates and records its own share of the results.
  public static void evbelix_ni_consume_final(Counter<LLL_Result> c, L1_S1__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1__S1_S2__S2_Test s, int totalSize, int strideId) {
    // strideId is always in (0..THREADS-1)
    int start = strideId * totalSize / 4;
    // Splits totalSize into four contiguous slices; each slice's end is the next slice's start, so
    // every index is consumed exactly once. Example: totalSize 10 gives slices 0..2, 2..5, 5..7
    // and 7..10.
    int end = (strideId + 1) * totalSize / 4;
    for (int i = start; i < end; i++) {
      LLL_Result r = rs[i];
      // The final pass only arbitrates and records, with no reset, since no further pass follows.
      ss[i].arbiter(r);
      c.record(r, 1);
    }
  }

  public static void evbelix_consume_reinit(Counter<LLL_Result> c, L1_S1__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1__S1_S2__S2_Test s, int totalSize, int strideId) {
    // strideId is always in (0..THREADS-1)
    int start = strideId * totalSize / 4;
    // Same quarter split as the final consumer, so each thread resets only pairs that no other
    // thread touches in this phase.
    int end = (strideId + 1) * totalSize / 4;
    for (int i = start; i < end; i++) {
      LLL_Result r = rs[i];
      L1_S1__S1__S1_S2__S2_Test s0 = ss[i];
      s0.arbiter(r);
      // Arbiter runs before the state is reset for the next iteration.
      s0.x1 = null;
      s0.x2 = null;
      c.record(r, 1);
      // The result's fields are nulled after recording, so the next pass starts every result from
      // null.
      r.r1 = null;
      r.r2 = null;
      r.r3 = null;
    }
  }

  /**
   * Inner, not static, so it reads config, control and workerSync of the enclosing runner.
   * internalRun passes null for test.
   */
  public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
    L1_S1__S1__S1_S2__S2_Test[] ss;
    LLL_Result[] rs;
    L1_S1__S1__S1_S2__S2_Test test;

    public EvbelixThread_actor1(L1_S1__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1__S1_S2__S2_Test test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<LLL_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private Counter<LLL_Result> evbelix_iteration_actor1() {
      // All four threads compute the same totalSize and stride, so they take the same number of
      // checkpoints per pass.
      int totalSize = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<LLL_Result> cnt = new Counter<LLL_Result>();
      if (config.localAffinity) {
        // Slot 0 of the affinity map belongs to actor1; the other actors use slots 1 to 3.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        WorkerSync s = workerSync; // read the volatile once per iteration
        int checkpoint = 0;

        // main stride run
        for (int r = 0; r < totalSize; r += stride) {
          evbelix_stride_actor1(r, r + stride);
          // The checkpoint target grows by 4 after each stride in every actor. With strideCount 3,
          // the targets awaited are 4, 8 and 12.
          checkpoint += 4;
          s.awaitCheckpoint(checkpoint);
        }
        // Stopping is read from the WorkerSync fetched at the top of this pass, not from control,
        // so all threads sharing that object decide alike.
        if (s.stopping) {
          evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 0);
          break;
        }
        // Stride id 0 means this thread consumes and resets the first quarter of the pairs.
        evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 0);
        // Only the winner of tryStartUpdate publishes a replacement, but every thread calls
        // postUpdate on the object it used this pass.
        if (s.tryStartUpdate()) {
          // Reinitialize WorkerSync state for new checkpoints!
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        s.postUpdate();
      }
      return cnt;
    }
    /**
     * Runs actor1 on each index in [checkpointStart, checkpointEnd), passing that index's result
     * holder.
     */
    private void evbelix_stride_actor1(int checkpointStart, int checkpointEnd) {
        L1_S1__S1__S1_S2__S2_Test[] ss = this.ss;
        LLL_Result[] rs = this.rs;
        for (int r = checkpointStart; r < checkpointEnd; r++) {
          L1_S1__S1__S1_S2__S2_Test s = ss[r];
          LLL_Result result = rs[r];
          int newOff = result.evbelix_trap;
          s.actor1(result);
      }
    }
    @Override
    public void purge() {
      ss = null;  rs = null;  test = null;
    }
  }
  /**
   * Same loop as actor1, using affinity slot 1 and stride id 1. actor2 takes no result, so only
   * the instances are touched during strides.
   */
  public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
    L1_S1__S1__S1_S2__S2_Test[] ss;
    LLL_Result[] rs;
    L1_S1__S1__S1_S2__S2_Test test;

    public EvbelixThread_actor2(L1_S1__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1__S1_S2__S2_Test test) {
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
      int totalSize = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<LLL_Result> cnt = new Counter<LLL_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        WorkerSync s = workerSync; // read the volatile once per iteration
        int checkpoint = 0;

        // main stride run
        for (int r = 0; r < totalSize; r += stride) {
          evbelix_stride_actor2(r, r + stride);
          checkpoint += 4;
          s.awaitCheckpoint(checkpoint);
        }
        if (s.stopping) {
          evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 1);
          break;
        }
        evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 1);
        if (s.tryStartUpdate()) {
          // Reinitialize WorkerSync state for new checkpoints!
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        s.postUpdate();
      }
      return cnt;
    }
    /**
     * Runs actor2 on each instance in the half-open index range.
     */
    private void evbelix_stride_actor2(int checkpointStart, int checkpointEnd) {
        L1_S1__S1__S1_S2__S2_Test[] ss = this.ss;
        LLL_Result[] rs = this.rs;
        for (int r = checkpointStart; r < checkpointEnd; r++) {
        L1_S1__S1__S1_S2__S2_Test s = ss[r];
          s.actor2();
      }
    }
    @Override
    public void purge() {
      ss = null;  rs = null;  test = null;
    }
  }
  /**
   * Same loop as actor2, using affinity slot 2 and stride id 2.
   */
  public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
    L1_S1__S1__S1_S2__S2_Test[] ss;
    LLL_Result[] rs;
    L1_S1__S1__S1_S2__S2_Test test;

    public EvbelixThread_actor3(L1_S1__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1__S1_S2__S2_Test test) {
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
      int totalSize = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<LLL_Result> cnt = new Counter<LLL_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }
      while (true) {
        WorkerSync s = workerSync; // read the volatile once per iteration
        int checkpoint = 0;

        // main stride run
        for (int r = 0; r < totalSize; r += stride) {
          evbelix_stride_actor3(r, r + stride);
          checkpoint += 4;
          s.awaitCheckpoint(checkpoint);
        }
        if (s.stopping) {
          evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 2);
          break;
        }
        evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 2);
        if (s.tryStartUpdate()) {
          // Reinitialize WorkerSync state for new checkpoints!
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        s.postUpdate();
      }
      return cnt;
    }
    private void evbelix_stride_actor3(int checkpointStart, int checkpointEnd) {
        L1_S1__S1__S1_S2__S2_Test[] ss = this.ss;
        LLL_Result[] rs = this.rs;
        for (int r = checkpointStart; r < checkpointEnd; r++) {
        L1_S1__S1__S1_S2__S2_Test s = ss[r];
          s.actor3();
      }
    }
    @Override
    public void purge() {
      ss = null;  rs = null;  test = null;
    }
  }
  /**
   * Same loop as actor2, using affinity slot 3 and stride id 3, so this thread owns the last
   * quarter, including any remainder from the integer split.
   */
  public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
    L1_S1__S1__S1_S2__S2_Test[] ss;
    LLL_Result[] rs;
    L1_S1__S1__S1_S2__S2_Test test;

    public EvbelixThread_actor4(L1_S1__S1__S1_S2__S2_Test[] ss, LLL_Result[] rs, L1_S1__S1__S1_S2__S2_Test test) {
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
      int totalSize = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<LLL_Result> cnt = new Counter<LLL_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[3]);
      }
      while (true) {
        WorkerSync s = workerSync; // read the volatile once per iteration
        int checkpoint = 0;

        // main stride run
        for (int r = 0; r < totalSize; r += stride) {
          evbelix_stride_actor4(r, r + stride);
          checkpoint += 4;
          s.awaitCheckpoint(checkpoint);
        }
        if (s.stopping) {
          evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 3);
          break;
        }
        evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 3);
        if (s.tryStartUpdate()) {
          // Reinitialize WorkerSync state for new checkpoints!
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        s.postUpdate();
      }
      return cnt;
    }
    /**
     * Runs actor4 on each instance in the half-open index range.
     */
    private void evbelix_stride_actor4(int checkpointStart, int checkpointEnd) {
        L1_S1__S1__S1_S2__S2_Test[] ss = this.ss;
        LLL_Result[] rs = this.rs;
        for (int r = checkpointStart; r < checkpointEnd; r++) {
        L1_S1__S1__S1_S2__S2_Test s = ss[r];
          s.actor4();
      }
    }
    @Override
    public void purge() {
      ss = null;  rs = null;  test = null;
    }
  }
}
