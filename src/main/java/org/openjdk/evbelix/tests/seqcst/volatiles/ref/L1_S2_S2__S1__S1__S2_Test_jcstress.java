/*
 * Runs a four-actor concurrency test on L1_S2_S2__S1__S1__S2_Test instances and counts the
 * LLL_Result outcomes. sanityCheck first runs each actor once on one shared instance so that
 * exceptions surface. It then lets TestResourceEstimator measure allocation and time so the config
 * can size its strides. internalRun allocates strideSize*strideCount instance/result pairs, which
 * four worker threads share; each thread sweeps every pair stride by stride and meets the others
 * at WorkerSync checkpoints, then arbitrates and records its own quarter. The volatile workerSync
 * is replaced between rounds, and the control.stopping flag set after the sleep ends the loop.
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

public final class L1_S2_S2__S1__S1__S2_Test_jcstress extends Runner<LLL_Result> {
  /**
   * Barrier for the current round, shared by all four workers. It is volatile because one worker
   * replaces it while the others read it at the start of their next round. Each round copies it
   * into a local ws, so a replacement made mid-round does not change which barrier that round
   * waits on.
   */
  volatile WorkerSync workerSync;
  public L1_S2_S2__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }
  
  @Override
  public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
    // The API check goes first and rethrows any actor exception before the resource estimate runs.
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }
  
  /**
   * Runs actor1 once on the shared instance and writes into r. The t field is only ever passed
   * null here.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_S2_S2__S1__S1__S2_Test t;
    L1_S2_S2__S1__S1__S2_Test s;
    LLL_Result r;
    public EvbelixThread_APICheck_actor1(L1_S2_S2__S1__S1__S2_Test t, L1_S2_S2__S1__S1__S2_Test s, LLL_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t; this.s = s; this.r = r;
    }
    
    @Override
    public void internalRun() {
      // actor1 is the only actor that receives the result object; actors 2 to 4 take no arguments.
      s.actor1(r);
    }
    
    @Override
    public void purge() {
      // Drops the references after the join so the instance and result are no longer reachable
      // through the finished thread.
      t = null;
      s = null;
      r = null;
    }
  }
  
  /**
   * Same as the actor1 checker, but it calls actor2, which takes no result.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_S2_S2__S1__S1__S2_Test t;
    L1_S2_S2__S1__S1__S2_Test s;
    LLL_Result r;
    public EvbelixThread_APICheck_actor2(L1_S2_S2__S1__S1__S2_Test t, L1_S2_S2__S1__S1__S2_Test s, LLL_Result r) {
      super("EvbelixThread_APICheck_actor2");
      this.t = t; this.s = s; this.r = r;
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
  
  /**
   * Same shape, but it calls actor3.
   */
  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    L1_S2_S2__S1__S1__S2_Test t;
    L1_S2_S2__S1__S1__S2_Test s;
    LLL_Result r;
    public EvbelixThread_APICheck_actor3(L1_S2_S2__S1__S1__S2_Test t, L1_S2_S2__S1__S1__S2_Test s, LLL_Result r) {
      super("EvbelixThread_APICheck_actor3");
      this.t = t; this.s = s; this.r = r;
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
   * Same shape, but it calls actor4.
   */
  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    L1_S2_S2__S1__S1__S2_Test t;
    L1_S2_S2__S1__S1__S2_Test s;
    LLL_Result r;
    public EvbelixThread_APICheck_actor4(L1_S2_S2__S1__S1__S2_Test t, L1_S2_S2__S1__S1__S2_Test s, LLL_Result r) {
      super("EvbelixThread_APICheck_actor4");
      this.t = t; this.s = s; this.r = r;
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
   * Starts all four actors at once on a single instance and result. It then joins them in index
   * order and rethrows a stored throwable as soon as one is found. The first failing actor by
   * index, not by time, therefore aborts the check, and arbiter is never reached.
   */
  private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
    L1_S2_S2__S1__S1__S2_Test s = new L1_S2_S2__S1__S1__S2_Test();
    LLL_Result r = new LLL_Result();
    
    VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
    VoidThread t_actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
    VoidThread t_actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
    
    t_actor1.start();
    t_actor2.start();
    t_actor3.start();
    t_actor4.start();
    t_actor1.join();
    
    if (t_actor1.throwable() != null) {
      throw t_actor1.throwable();
    }
    t_actor1.purge();
    
    t_actor2.join();
    
    if (t_actor2.throwable() != null) {
      throw t_actor2.throwable();
    }
    t_actor2.purge();
    
    t_actor3.join();
    
    if (t_actor3.throwable() != null) {
      throw t_actor3.throwable();
    }
    t_actor3.purge();
    
    t_actor4.join();
    
    if (t_actor4.throwable() != null) {
      throw t_actor4.throwable();
    }
    t_actor4.purge();
    
    // arbiter runs only after all four joins, so the join ordering makes every actor's writes
    // visible to it.
    s.arbiter(r);
    
    // A passing API check adds exactly one sample to the counter.
    counter.record(r, 1);
  }
  
  /**
   * Measures the bytes returned by getAllocatedBytes around a pass of actor1 over the first x
   * pairs, and returns the after-minus-before difference.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_S2_S2__S1__S1__S2_Test[] ss;
    LLL_Result[] rs;
    int x;
    public EvbelixThread_ResourceCheck_actor1(L1_S2_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, int x) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss; this.rs = rs; this.x = x;
    }
    
    @Override
    public long internalRun() {
      long a = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, x);
      return AllocProfileSupport.getAllocatedBytes() - a;
    }
    
    /**
     * The parameters shadow the fields of the same names and are the same arrays.
     */
    private void evbelix_check_actor1(L1_S2_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, int x) {
      // No barrier between pairs here, so the four threads move through the arrays at their own
      // pace and meet on each pair in any order.
      for (int c = 0; c < x; c++) {
        ss[c].actor1(rs[c]);
      }
    }
    
    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }
  
  /**
   * Allocation-measuring pass for actor2 over the first x pairs.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_S2_S2__S1__S1__S2_Test[] ss;
    LLL_Result[] rs;
    int x;
    public EvbelixThread_ResourceCheck_actor2(L1_S2_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, int x) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss; this.rs = rs; this.x = x;
    }
    
    @Override
    public long internalRun() {
      long a = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, x);
      return AllocProfileSupport.getAllocatedBytes() - a;
    }
    
    private void evbelix_check_actor2(L1_S2_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, int x) {
      for (int c = 0; c < x; c++) {
        ss[c].actor2();
      }
    }
    
    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }
  
  /**
   * Allocation-measuring pass for actor3 over the first x pairs.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_S2_S2__S1__S1__S2_Test[] ss;
    LLL_Result[] rs;
    int x;
    public EvbelixThread_ResourceCheck_actor3(L1_S2_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, int x) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss; this.rs = rs; this.x = x;
    }
    
    @Override
    public long internalRun() {
      long a = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, x);
      return AllocProfileSupport.getAllocatedBytes() - a;
    }
    
    private void evbelix_check_actor3(L1_S2_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, int x) {
      for (int c = 0; c < x; c++) {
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
   * Allocation-measuring pass for actor4 over the first x pairs.
   */
  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    L1_S2_S2__S1__S1__S2_Test[] ss;
    LLL_Result[] rs;
    int x;
    public EvbelixThread_ResourceCheck_actor4(L1_S2_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, int x) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss; this.rs = rs; this.x = x;
    }
    
    @Override
    public long internalRun() {
      long a = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, x);
      return AllocProfileSupport.getAllocatedBytes() - a;
    }
    
    private void evbelix_check_actor4(L1_S2_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, int x) {
      for (int c = 0; c < x; c++) {
        ss[c].actor4();
      }
    }
    
    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }
  
  /**
   * Estimator that adjustStrideCount calls. Each runWith(x, m) builds x fresh pairs and runs the
   * four measuring threads over them. It then arbitrates and records every pair, and adds bytes to
   * m[0] and elapsed nanoseconds to m[1]. The values in m are added to, not overwritten.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<LLL_Result> counter;
    public TestResourceEstimator(Counter<LLL_Result> counter) {
      this.counter = counter;
    }
    
    @Override
    public void runWith(int x, long[] m) {
      // Timing and the outer allocation reading start before the arrays are built, so both include
      // the setup.
      long t1 = System.nanoTime();
      long mem1 = AllocProfileSupport.getAllocatedBytes();
      L1_S2_S2__S1__S1__S2_Test[] ss = new L1_S2_S2__S1__S1__S2_Test[x];
      LLL_Result[] rs = new LLL_Result[x];
      for (int c = 0; c < x; c++) {
        L1_S2_S2__S1__S1__S2_Test sc = new L1_S2_S2__S1__S1__S2_Test();
        LLL_Result rc = new LLL_Result();
        rs[c] = rc;
        ss[c] = sc;
      }
      LongThread ta1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, x);
      LongThread ta2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, x);
      LongThread ta3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, x);
      LongThread ta4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, x);
      ta1.start();
      ta2.start();
      ta3.start();
      ta4.start();
      // If a join is interrupted, that thread's allocation is not added and the thread is not
      // purged, but the remaining joins still run.
      try {
        ta1.join();
        m[0] += ta1.result();
        ta1.purge();
      } catch (InterruptedException e) {
      }
      try {
        ta2.join();
        m[0] += ta2.result();
        ta2.purge();
      } catch (InterruptedException e) {
      }
      try {
        ta3.join();
        m[0] += ta3.result();
        ta3.purge();
      } catch (InterruptedException e) {
      }
      try {
        ta4.join();
        m[0] += ta4.result();
        ta4.purge();
      } catch (InterruptedException e) {
      }
      // Arbitration waits until every join has been attempted, so all actors have usually finished
      // with each pair.
      for (int c = 0; c < x; c++) {
        ss[c].arbiter(rs[c]);
      }
      for (int c = 0; c < x; c++) counter.record(rs[c], 1);
      long t2 = System.nanoTime();
      long mem2 = AllocProfileSupport.getAllocatedBytes();
      // m[0] gets both the per-thread deltas added above and this overall before/after delta.
      m[0] += (mem2 - mem1);
      m[1] += (t2 - t1);
    }
  }
  
  private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
    // Hands the estimator to the config, which decides how to use the measurements.
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }
  
  @Override
  public ArrayList<CounterThread<LLL_Result>> internalRun() {
    // Total pair count: for example, strideSize 100 and strideCount 10 give 1000 pairs, and all
    // four threads sweep all of them.
    int strides = config.strideSize * config.strideCount;
    L1_S2_S2__S1__S1__S2_Test[] ss = new L1_S2_S2__S1__S1__S2_Test[strides];
    LLL_Result[] rs = new LLL_Result[strides];
    for (int c = 0; c < strides; c++) {
      ss[c] = new L1_S2_S2__S1__S1__S2_Test();
      rs[c] = new LLL_Result();
    }
    // First barrier for four parties, created with stopping false, so at least one full round runs
    // before any stop.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    // Reset before the threads start so an earlier stop does not end the first rounds.
    control.stopping = false;
    // Binding is best effort: a failure is ignored and the run continues unbound.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // Catch all exceptions, continue running
      }
    }
    ArrayList<CounterThread<LLL_Result>> list = new ArrayList<>(4);
    // s is passed null; the consume methods take it but never read it.
    list.add(new EvbelixThread_actor1(ss, rs, null));
    list.add(new EvbelixThread_actor2(ss, rs, null));
    list.add(new EvbelixThread_actor3(ss, rs, null));
    list.add(new EvbelixThread_actor4(ss, rs, null));
    for (CounterThread<LLL_Result> t : list) {
      t.start();
    }
    // The main thread sleeps for config.time milliseconds and then sets control.stopping. Workers
    // only see the flag through the next barrier created after it is set, so they finish the round
    // that uses that barrier. With time 0 or less, stopping is set at once.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
      }
    }
    control.stopping = true;
    return list;
  }
  
  /**
   * Last pass over this thread's slice: it arbitrates and records without clearing. The slice runs
   * from index*strides/4 up to (index+1)*strides/4. With strides 10, indexes 0 to 3 get [0,2),
   * [2,5), [5,7) and [7,10), which cover every pair exactly once.
   */
  public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, L1_S2_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, L1_S2_S2__S1__S1__S2_Test s, int strides, int index) {
    for (int c = (index * strides) / 4, max = ((index + 1) * strides) / 4; c < max; c++) {
      LLL_Result r = rs[c];
      ss[c].arbiter(r);
      counter.record(r, 1);
    }
  }
  
  /**
   * Same slice as the final pass, but after recording it nulls x1 and x2 on the test object and r1
   * to r3 on the result, so the next round starts from cleared fields. record is called before the
   * result is cleared, so it sees this round's values.
   */
  public static void evbelix_consume_reinit(Counter<LLL_Result> counter, L1_S2_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, L1_S2_S2__S1__S1__S2_Test s, int strides, int index) {
    for (int c = (index * strides) / 4, max = ((index + 1) * strides) / 4; c < max; c++) {
      L1_S2_S2__S1__S1__S2_Test s2;
      LLL_Result r = rs[c];
      s2 = ss[c];
      s2.arbiter(r);
      s2.x1 = null; 
      s2.x2 = null; 
      counter.record(r, 1);
      r.r1 = null;
      r.r2 = null;
      r.r3 = null;
    }
  }
  
  /**
   * Worker for actor1. It is an inner class because it reads config, control and workerSync of the
   * enclosing runner.
   */
  public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
    L1_S2_S2__S1__S1__S2_Test[] ss;
    LLL_Result[] rs;
    L1_S2_S2__S1__S1__S2_Test s;
    
    public EvbelixThread_actor1(L1_S2_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, L1_S2_S2__S1__S1__S2_Test s) {
      super("EvbelixThread_actor1");
      this.ss = ss; this.rs = rs; this.s = s;
    }
    
    @Override
    public Counter<LLL_Result> internalRun() {
      return evbelix_iteration_actor1();
    }
    
    /**
     * Loops over rounds until a round's barrier says stopping, then returns this thread's counts
     * for its quarter.
     */
    private Counter<LLL_Result> evbelix_iteration_actor1() {
      int strides = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<LLL_Result> cnt = new Counter<>();
      if (config.localAffinity) {
        // Pins this thread to localAffinityMap[0]; the other workers use indexes 1 to 3.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      for (;;) {
        { 
          WorkerSync ws = workerSync; 
          int cp = 0; 
          for (int c1 = 0; c1 < strides; c1 += strideSize) { 
            evbelix_stride_actor1(c1, c1 + strideSize); 
            // The checkpoint target grows by 4 for each stride, one per thread; the third stride,
            // for example, waits on 12.
            cp += 4; 
            ws.awaitCheckpoint(cp); 
          } 
          // The decision comes from the barrier snapshot, not from control.stopping, so all four
          // threads that shared this barrier make the same choice.
          if (ws.stopping) {
            evbelix_ni_consume_final(cnt, ss, rs, s, strides, 0);
            return cnt;
          }
          // Only this thread's quarter is cleared. All threads have passed the last checkpoint, so
          // no actor is still running on these pairs in this round.
          evbelix_consume_reinit(cnt, ss, rs, s, strides, 0);
          // The thread for which tryStartUpdate returns true installs the next barrier, which
          // copies control.stopping at that moment.
          if (ws.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          // Every thread calls postUpdate on the old barrier, whether or not it installed the new
          // one.
          ws.postUpdate();
        }
      }
    }
    
    private void evbelix_stride_actor1(int start, int end) {
      L1_S2_S2__S1__S1__S2_Test[] ss = this.ss;
      LLL_Result[] rs = this.rs;
      // Only actor1 writes into the per-pair result.
      for (int c = start; c < end; c++) {
        L1_S2_S2__S1__S1__S2_Test s = ss[c];
        LLL_Result r = rs[c];
        int trap = r.evbelix_trap;
        s.actor1(r);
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
   * Worker for actor2. It has the same round structure as actor1, with slice index 1.
   */
  public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
    L1_S2_S2__S1__S1__S2_Test[] ss;
    LLL_Result[] rs;
    L1_S2_S2__S1__S1__S2_Test s;
    
    public EvbelixThread_actor2(L1_S2_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, L1_S2_S2__S1__S1__S2_Test s) {
      super("EvbelixThread_actor2");
      this.ss = ss; this.rs = rs; this.s = s;
    }
    
    @Override
    public Counter<LLL_Result> internalRun() {
      return evbelix_iteration_actor2();
    }
    
    private Counter<LLL_Result> evbelix_iteration_actor2() {
      int strides = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<LLL_Result> cnt = new Counter<>();
      if (config.localAffinity) {
        // Pins to localAffinityMap[1].
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      for (;;) {
        { 
          WorkerSync ws = workerSync; 
          int cp = 0; 
          for (int c1 = 0; c1 < strides; c1 += strideSize) { 
            evbelix_stride_actor2(c1, c1 + strideSize); 
            cp += 4; 
            ws.awaitCheckpoint(cp); 
          } 
          if (ws.stopping) {
            evbelix_ni_consume_final(cnt, ss, rs, s, strides, 1);
            return cnt;
          }
          evbelix_consume_reinit(cnt, ss, rs, s, strides, 1);
          if (ws.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          ws.postUpdate();
        }
      }
    }
    
    /**
     * actor2 takes no result, so only the test object is read.
     */
    private void evbelix_stride_actor2(int start, int end) {
      L1_S2_S2__S1__S1__S2_Test[] ss = this.ss;
      LLL_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
        L1_S2_S2__S1__S1__S2_Test s = ss[c];
        s.actor2();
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
   * Worker for actor3, with slice index 2.
   */
  public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
    L1_S2_S2__S1__S1__S2_Test[] ss;
    LLL_Result[] rs;
    L1_S2_S2__S1__S1__S2_Test s;
    
    public EvbelixThread_actor3(L1_S2_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, L1_S2_S2__S1__S1__S2_Test s) {
      super("EvbelixThread_actor3");
      this.ss = ss; this.rs = rs; this.s = s;
    }
    
    @Override
    public Counter<LLL_Result> internalRun() {
      return evbelix_iteration_actor3();
    }
    
    private Counter<LLL_Result> evbelix_iteration_actor3() {
      int strides = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<LLL_Result> cnt = new Counter<>();
      if (config.localAffinity) {
        // Pins to localAffinityMap[2].
        AffinitySupport.bind(config.localAffinityMap[2]);
      }
      for (;;) {
        { 
          WorkerSync ws = workerSync; 
          int cp = 0; 
          for (int c1 = 0; c1 < strides; c1 += strideSize) { 
            evbelix_stride_actor3(c1, c1 + strideSize); 
            cp += 4; 
            ws.awaitCheckpoint(cp); 
          } 
          if (ws.stopping) {
            evbelix_ni_consume_final(cnt, ss, rs, s, strides, 2);
            return cnt;
          }
          evbelix_consume_reinit(cnt, ss, rs, s, strides, 2);
          if (ws.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          ws.postUpdate();
        }
      }
    }
    
    /**
     * Calls actor3 on each pair in [start, end).
     */
    private void evbelix_stride_actor3(int start, int end) {
      L1_S2_S2__S1__S1__S2_Test[] ss = this.ss;
      LLL_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
        L1_S2_S2__S1__S1__S2_Test s = ss[c];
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
   * Worker for actor4, with slice index 3, the last quarter of the arrays.
   */
  public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
    L1_S2_S2__S1__S1__S2_Test[] ss;
    LLL_Result[] rs;
    L1_S2_S2__S1__S1__S2_Test s;
    
    public EvbelixThread_actor4(L1_S2_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, L1_S2_S2__S1__S1__S2_Test s) {
      super("EvbelixThread_actor4");
      this.ss = ss; this.rs = rs; this.s = s;
    }
    
    @Override
    public Counter<LLL_Result> internalRun() {
      return evbelix_iteration_actor4();
    }
    
    private Counter<LLL_Result> evbelix_iteration_actor4() {
      int strides = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<LLL_Result> cnt = new Counter<>();
      if (config.localAffinity) {
        // Pins to localAffinityMap[3].
        AffinitySupport.bind(config.localAffinityMap[3]);
      }
      for (;;) {
        { 
          WorkerSync ws = workerSync; 
          int cp = 0; 
          for (int c1 = 0; c1 < strides; c1 += strideSize) { 
            evbelix_stride_actor4(c1, c1 + strideSize); 
            cp += 4; 
            ws.awaitCheckpoint(cp); 
          } 
          if (ws.stopping) {
            evbelix_ni_consume_final(cnt, ss, rs, s, strides, 3);
            return cnt;
          }
          evbelix_consume_reinit(cnt, ss, rs, s, strides, 3);
          if (ws.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          ws.postUpdate();
        }
      }
    }
    
    /**
     * Calls actor4 on each pair in [start, end).
     */
    private void evbelix_stride_actor4(int start, int end) {
      L1_S2_S2__S1__S1__S2_Test[] ss = this.ss;
      LLL_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
        L1_S2_S2__S1__S1__S2_Test s = ss[c];
        s.actor4();
      }
    }
    
    /**
     * Clears references once the thread is no longer needed.
     */
    @Override
    public void purge() {
      ss = null;
      rs = null;
      s = null;
    }
  }
  
}
