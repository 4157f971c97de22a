/*
 * Runs a three-actor concurrency test over arrays of L1_S2__S1_L2__S2_Test states and IIII_Result
 * records, and tallies each arbiter result into Counter objects. sanityCheck first runs every
 * actor once on a single state and rethrows any failure, then gives a TestResourceEstimator to the
 * config for trial runs. internalRun allocates strideSize * strideCount states, starts one
 * CounterThread per actor, sleeps for config.time and then raises control.stopping. Each worker
 * walks the arrays stride by stride and meets the others at WorkerSync checkpoints. Each round
 * ends with every worker arbitrating and recording its own third of the indices before the shared
 * workerSync is replaced.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

public final class L1_S2__S1_L2__S2_Test_jcstress extends Runner<IIII_Result> {
  /**
   * Shared round barrier. It is volatile because workers reread it at the top of every round and
   * one worker replaces it between rounds, so the others must see the new instance.
   */
  volatile WorkerSync workerSync;
  
  public L1_S2__S1_L2__S2_Test_jcstress(final ForkedTestConfig config) {
    super(config); 
  }
  
  @Override
  public void sanityCheck(final Counter<IIII_Result> counter) throws Throwable {
    // If the API check throws, the exception propagates and the resource check is never reached.
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }
  
  /**
   * Runs actor1 once on the shared state s, writing into r; purge drops all three references once
   * the thread has been joined.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_S2__S1_L2__S2_Test t;
    L1_S2__S1_L2__S2_Test s;
    IIII_Result r;
    
    public EvbelixThread_APICheck_actor1(final L1_S2__S1_L2__S2_Test t, final L1_S2__S1_L2__S2_Test s, final IIII_Result r) {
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
  
  /**
   * Same as the actor1 wrapper, but calls actor2 on s with r.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_S2__S1_L2__S2_Test t;
    L1_S2__S1_L2__S2_Test s;
    IIII_Result r;
    
    public EvbelixThread_APICheck_actor2(final L1_S2__S1_L2__S2_Test t, final L1_S2__S1_L2__S2_Test s, final IIII_Result r) {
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
  
  /**
   * actor3 takes no result argument, so r is held here only so that purge can clear it.
   */
  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    L1_S2__S1_L2__S2_Test t;
    L1_S2__S1_L2__S2_Test s;
    IIII_Result r;
    
    public EvbelixThread_APICheck_actor3(final L1_S2__S1_L2__S2_Test t, final L1_S2__S1_L2__S2_Test s, final IIII_Result r) {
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
  
  /**
   * Runs the three actors concurrently on one fresh state and result, then joins them in the order
   * a1, a2, a3. The first joined thread that holds a throwable aborts the check, so a failure in a
   * later actor is reported only if the earlier ones succeeded. The arbiter runs only after all
   * three joins, so it sees every actor's writes, and the single outcome is recorded with count 1.
   */
  private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
    L1_S2__S1_L2__S2_Test t = new L1_S2__S1_L2__S2_Test();
    IIII_Result r = new IIII_Result();
    
    VoidThread a1 = new EvbelixThread_APICheck_actor1(null, t, r);
    VoidThread a2 = new EvbelixThread_APICheck_actor2(null, t, r);
    VoidThread a3 = new EvbelixThread_APICheck_actor3(null, t, r);
    
    a1.start();
    a2.start();
    a3.start();
    
    a1.join();
    if (a1.throwable() != null) {
      throw a1.throwable();
    }
    a1.purge();
    
    a2.join();
    if (a2.throwable() != null) {
      throw a2.throwable();
    }
    a2.purge();
    
    a3.join();
    if (a3.throwable() != null) {
      throw a3.throwable();
    }
    a3.purge();
    
    t.arbiter(r);
    counter.record(r, 1L);
  }
  /**
   * Runs actor1 over indices 0 to size-1 on its own thread and returns the bytes allocated around
   * that loop, as reported by AllocProfileSupport.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_S2__S1_L2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;
    
    public EvbelixThread_ResourceCheck_actor1(final L1_S2__S1_L2__S2_Test[] ss, final IIII_Result[] rs, final int size) {
      super("EvbelixThread_ResourceCheck_actor1"); 
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    
    @Override
    public long internalRun() {
      final long startedAt = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      final long doneAt = AllocProfileSupport.getAllocatedBytes();
      // Difference of two readings: for example, 5000 before and 5600 after gives 600 bytes.
      return doneAt - startedAt;
    }
    
    private void evbelix_check_actor1(final L1_S2__S1_L2__S2_Test[] ss, final IIII_Result[] rs, final int size) {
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
  
  /**
   * Same as the actor1 resource thread, but drives actor2.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_S2__S1_L2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;
    
    public EvbelixThread_ResourceCheck_actor2(final L1_S2__S1_L2__S2_Test[] ss, final IIII_Result[] rs, final int size) {
      super("EvbelixThread_ResourceCheck_actor2"); 
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    
    @Override
    public long internalRun() {
      final long startedAt = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      final long doneAt = AllocProfileSupport.getAllocatedBytes();
      return doneAt - startedAt;
    }
    
    private void evbelix_check_actor2(final L1_S2__S1_L2__S2_Test[] ss, final IIII_Result[] rs, final int size) {
      for (int i = 0; i < size; i++) {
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
   * Same as the actor1 resource thread, but drives actor3, which takes no result.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_S2__S1_L2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;
    
    public EvbelixThread_ResourceCheck_actor3(final L1_S2__S1_L2__S2_Test[] ss, final IIII_Result[] rs, final int size) {
      super("EvbelixThread_ResourceCheck_actor3"); 
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    
    @Override
    public long internalRun() {
      final long startedAt = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      final long doneAt = AllocProfileSupport.getAllocatedBytes();
      return doneAt - startedAt;
    }
    
    private void evbelix_check_actor3(final L1_S2__S1_L2__S2_Test[] ss, final IIII_Result[] rs, final int size) {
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
  
  /**
   * Trial runner passed to config.adjustStrideCount. Each runWith call runs one full round over
   * size fresh states and adds its cost into the caller's array.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<IIII_Result> counter;
    
    public TestResourceEstimator(final Counter<IIII_Result> counter) {
      super(); 
      this.counter = counter;
    }
    
    /**
     * results[0] gathers allocated bytes and results[1] gathers elapsed nanoseconds. Both are
     * added to rather than overwritten, so repeated calls sum up. The byte total includes each
     * actor thread's own allocation plus the calling thread's delta around the whole run.
     */
    @Override
    public void runWith(final int size, final long[] results) {
      final long t1 = System.nanoTime();
      final long d1 = AllocProfileSupport.getAllocatedBytes();
      
      L1_S2__S1_L2__S2_Test[] ss = new L1_S2__S1_L2__S2_Test[size];
      IIII_Result[] rs = new IIII_Result[size];
      for (int i = 0; i < size; i++) {
        final L1_S2__S1_L2__S2_Test t = new L1_S2__S1_L2__S2_Test();
        rs[i] = new IIII_Result();
        ss[i] = t;
      }
      
      final LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      final LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      final LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
      
      a1.start();
      a2.start();
      a3.start();
      
      // An interrupted join skips both the addition and the purge for that actor, so its bytes are
      // left out of results[0].
      try {
        a1.join();
        results[0] += a1.result();
        a1.purge();
      } catch (InterruptedException e) {
      }
      try {
        a2.join();
        results[0] += a2.result();
        a2.purge();
      } catch (InterruptedException e) {
      }
      try {
        a3.join();
        results[0] += a3.result();
        a3.purge();
      } catch (InterruptedException e) {
      }
      
      // Arbiters run only after every join, so each state holds all actors' writes; outcomes go
      // into the counter given to the estimator.
      for (int i = 0; i < size; i++) {
        ss[i].arbiter(rs[i]);
      }
      for (int i = 0; i < size; i++) {
        IIII_Result r = rs[i];
        counter.record(r, 1L);
      }
      
      final long t2 = System.nanoTime();
      final long d2 = AllocProfileSupport.getAllocatedBytes();
      
      results[0] += (d2 - d1);
      results[1] += (t2 - t1);
    }
    
  }
  /**
   * This call may change the stride settings that internalRun later reads to size its arrays.
   */
  private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }
  
  @Override
  public ArrayList<CounterThread<IIII_Result>> internalRun() {
    // Number of states per round: for example, strideSize 100 and strideCount 10 give 1000 states,
    // and the same objects are reused every round.
    final int size = config.strideSize * config.strideCount;
    
    final L1_S2__S1_L2__S2_Test[] ss = new L1_S2__S1_L2__S2_Test[size];
    final IIII_Result[] rs = new IIII_Result[size];
    for (int i = 0; i < size; i++) {
      final L1_S2__S1_L2__S2_Test t = new L1_S2__S1_L2__S2_Test();
      final IIII_Result r = new IIII_Result();
      ss[i] = t;
      rs[i] = r;
    }
    
    // The first sync starts with stopping false and 3 parties, one per worker. control.stopping is
    // reset so that the syncs built between rounds start from false.
    workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
    control.stopping = false;
    
    // Binding is best effort: any exception is ignored and the run goes on.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
      }
    }
    
    final ArrayList<CounterThread<IIII_Result>> works = new ArrayList<>(3);
    // Each worker gets null as s and works only on the shared ss and rs arrays.
    works.add(new EvbelixThread_actor1(ss, rs, null));
    works.add(new EvbelixThread_actor2(ss, rs, null));
    works.add(new EvbelixThread_actor3(ss, rs, null));
    
    for (CounterThread<IIII_Result> c : works) {
      c.start();
    }
    
    // With time 0 or less the flag is raised at once, but workers still finish the round begun
    // under the initial sync, whose stopping is false.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
      }
    }
    
    control.stopping = true;
    
    // The threads are returned still running, without being joined.
    return works;
  }
  
  /**
   * Splits the indices into three contiguous ranges by roleIndex. For example, size 10 gives
   * [0,3), [3,6) and [6,10); the last end is exactly size, so every index is arbitrated exactly
   * once. Used on the final round, so nothing is reset.
   */
  public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2__S1_L2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L2__S2_Test s, int size, int roleIndex) {
    final int roleStart = roleIndex * size / 3;
    final int roleEnd = (roleIndex + 1) * size / 3;
    for (int i = roleStart; i < roleEnd; i++) {
      IIII_Result r = rs[i];
      ss[i].arbiter(r);
      counter.record(r, 1L);
    }
  }
  
  /**
   * Uses the same range split as evbelix_ni_consume_final. After arbitrating and recording each
   * entry, it zeroes x1, x2 and all four result fields so the next round starts clean. The result
   * must be recorded before it is cleared.
   */
  public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2__S1_L2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L2__S2_Test s, int size, int roleIndex) {
    final int roleStart = roleIndex * size / 3;
    final int roleEnd = (roleIndex + 1) * size / 3;
    for (int i = roleStart; i < roleEnd; i++) {
      IIII_Result r = rs[i];
      L1_S2__S1_L2__S2_Test test = ss[i];
      test.arbiter(r);
      test.x1 = 0;
      test.x2 = 0;
      counter.record(r, 1L);
      r.r1 = 0;
      r.r2 = 0;
      r.r3 = 0;
      r.r4 = 0;
    }
  }
  
  
  
  
  /**
   * Worker for actor1. It is an inner class so it can read the runner's config, control and
   * workerSync fields.
   */
  public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
    L1_S2__S1_L2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_S2__S1_L2__S2_Test s;
    
    public EvbelixThread_actor1(final L1_S2__S1_L2__S2_Test[] ss, final IIII_Result[] rs, final L1_S2__S1_L2__S2_Test s) {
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
     * Loops over rounds until a sync marked stopping is seen, then returns the outcomes this
     * worker recorded across all rounds.
     */
    private Counter<IIII_Result> evbelix_iteration_actor1() {
      final int size = config.strideSize * config.strideCount;
      final int stepSize = config.strideSize;
      
      Counter<IIII_Result> counter = new Counter<>();
      
      if (config.localAffinity) {
        // Pins this worker to entry 0 of the affinity map; the actor2 and actor3 workers use
        // entries 1 and 2.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      
      while (true) {
        // Read once per round, so every checkpoint and the stop test in this round use the same
        // sync even if another worker publishes a new one.
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int i = 0; i < size; i += stepSize) {
          evbelix_stride_actor1(i, i + stepSize);
          // The target grows by 3 per stride, one per party. With size 1000 and stride 100, the
          // targets run 3, 6, ..., 30.
          checkpoint += 3;
          sync.awaitCheckpoint(checkpoint);
        }
        
        // On the final round, consume without resetting and return, with no new sync published.
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
          return counter;
        }
        
        // Each worker handles only its own third, so the three together cover the whole array
        // without overlap.
        evbelix_consume_reinit(counter, ss, rs, null, size, 0);
        // The first worker to get here publishes the sync for the next round
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }
    
    /**
     * Calls actor1 on indices from to to-1, with the shared arrays copied into locals first.
     */
    private void evbelix_stride_actor1(int from, int to) {
      final L1_S2__S1_L2__S2_Test[] ss = this.ss;
      final IIII_Result[] rs = this.rs;
      for (int i = from; i < to; i++) {
        L1_S2__S1_L2__S2_Test s = ss[i];
        IIII_Result r = rs[i];
        int evbelix_trap = r.evbelix_trap;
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
   * Worker for actor2; it matches the actor1 worker but uses role index 1 and affinity entry 1.
   */
  public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
    L1_S2__S1_L2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_S2__S1_L2__S2_Test s;
    
    public EvbelixThread_actor2(final L1_S2__S1_L2__S2_Test[] ss, final IIII_Result[] rs, final L1_S2__S1_L2__S2_Test s) {
      super("EvbelixThread_actor2"); 
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }
    
    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor2();
    }
    
    private Counter<IIII_Result> evbelix_iteration_actor2() {
      final int size = config.strideSize * config.strideCount;
      final int stepSize = config.strideSize;
      
      Counter<IIII_Result> counter = new Counter<>();
      
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      
      while (true) {
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int i = 0; i < size; i += stepSize) {
          evbelix_stride_actor2(i, i + stepSize);
          checkpoint += 3;
          sync.awaitCheckpoint(checkpoint);
        }
        
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
          return counter;
        }
        
        evbelix_consume_reinit(counter, ss, rs, null, size, 1);
        // The first worker to get here publishes the sync for the next round
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }
    
    private void evbelix_stride_actor2(int from, int to) {
      final L1_S2__S1_L2__S2_Test[] ss = this.ss;
      final IIII_Result[] rs = this.rs;
      for (int i = from; i < to; i++) {
        L1_S2__S1_L2__S2_Test s = ss[i];
        IIII_Result r = rs[i];
        int evbelix_trap = r.evbelix_trap;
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
   * Worker for actor3; it uses role index 2 and affinity entry 2.
   */
  public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
    L1_S2__S1_L2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_S2__S1_L2__S2_Test s;
    
    public EvbelixThread_actor3(final L1_S2__S1_L2__S2_Test[] ss, final IIII_Result[] rs, final L1_S2__S1_L2__S2_Test s) {
      super("EvbelixThread_actor3"); 
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }
    
    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor3();
    }
    
    private Counter<IIII_Result> evbelix_iteration_actor3() {
      final int size = config.strideSize * config.strideCount;
      final int stepSize = config.strideSize;
      
      Counter<IIII_Result> counter = new Counter<>();
      
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }
      
      while (true) {
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int i = 0; i < size; i += stepSize) {
          evbelix_stride_actor3(i, i + stepSize);
          checkpoint += 3;
          sync.awaitCheckpoint(checkpoint);
        }
        
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
          return counter;
        }
        
        evbelix_consume_reinit(counter, ss, rs, null, size, 2);
        // The first worker to get here publishes the sync for the next round
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }
    
    /**
     * actor3 takes no result, so only the state array is indexed.
     */
    private void evbelix_stride_actor3(int from, int to) {
      final L1_S2__S1_L2__S2_Test[] ss = this.ss;
      final IIII_Result[] rs = this.rs;
      for (int i = from; i < to; i++) {
        L1_S2__S1_L2__S2_Test s = ss[i];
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
}
