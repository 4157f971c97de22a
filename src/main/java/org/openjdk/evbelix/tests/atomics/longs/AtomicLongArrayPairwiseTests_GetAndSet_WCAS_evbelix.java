/*
 * Runs the two actors of GetAndSet_WCAS at the same time against shared S objects and counts each
 * JJ_Result outcome. sanityCheck first runs both actors once on a single S, then hands a
 * ResourceEstimator to config.adjustStrideCount so it can measure time and allocation. internalRun
 * allocates len = strideSize * strideCount state/result pairs and starts two CounterThreads that
 * walk those arrays stride by stride, meeting at WorkerSync checkpoints. It then sleeps
 * config.time ms and raises control.stopping. Between rounds each worker consumes and resets its
 * own half of the arrays, and it returns its Counter once a round ends on a stopping sync.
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

public final class AtomicLongArrayPairwiseTests_GetAndSet_WCAS_evbelix extends Runner<JJ_Result> {
  /**
   * Read by each worker at the start of a round and replaced between rounds by whichever worker
   * wins tryStartUpdate; volatile so the other worker's next read sees the new instance.
   */
  volatile WorkerSync workerSync;

  public AtomicLongArrayPairwiseTests_GetAndSet_WCAS_evbelix(ForkedTestConfig config) {
    super(config);
  }
  
  @Override
  public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
    // The single-shot API check runs before the resource measurement.
    evbelix_sanityCheck_API(cnt);
    evbelix_sanityCheck_Resource(cnt);
  }
  
  /**
   * Runs actor1 exactly once on the given test, state and result; purge drops the references once
   * the caller has joined it.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    AtomicLongArrayPairwiseTests.GetAndSet_WCAS t;
    AtomicLongArrayPairwiseTests.S s;
    JJ_Result r;
    
    public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.GetAndSet_WCAS t, AtomicLongArrayPairwiseTests.S s,
                                          JJ_Result r) {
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
    AtomicLongArrayPairwiseTests.GetAndSet_WCAS t;
    AtomicLongArrayPairwiseTests.S s;
    JJ_Result r;
    
    public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.GetAndSet_WCAS t, AtomicLongArrayPairwiseTests.S s,
                                          JJ_Result r) {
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
   * Both actors share one fresh S and one JJ_Result. A throwable from either thread is rethrown
   * right after its join, so a failing actor aborts the check before the result is recorded.
   */
  private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
    AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
    JJ_Result r = new JJ_Result();
    AtomicLongArrayPairwiseTests.GetAndSet_WCAS t = new AtomicLongArrayPairwiseTests.GetAndSet_WCAS();
    
    
    VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
    VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
    
    a0.start();
    a1.start();
    
    a0.join();
    if (a0.throwable() != null) {
      throw a0.throwable();
    }
    a0.purge();
    a1.join();
    if (a1.throwable() != null) {
      throw a1.throwable();
    }
    a1.purge();
    
    cnt.record(r, 1);
  }
  
  /**
   * Returns the difference between two AllocProfileSupport readings taken around a run of actor1
   * over all size pairs.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    AtomicLongArrayPairwiseTests.S[] ss;
    JJ_Result[] rs;
    int size;
    
    public EvbelixThread_ResourceCheck_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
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
    
    private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
      // Each resource thread builds its own test instance, whereas internalRun gives both workers
      // the same one.
      AtomicLongArrayPairwiseTests.GetAndSet_WCAS t = new AtomicLongArrayPairwiseTests.GetAndSet_WCAS();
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
    AtomicLongArrayPairwiseTests.S[] ss;
    JJ_Result[] rs;
    int size;
    
    public EvbelixThread_ResourceCheck_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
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
    
    private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
      AtomicLongArrayPairwiseTests.GetAndSet_WCAS t = new AtomicLongArrayPairwiseTests.GetAndSet_WCAS();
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
   * runWith adds to cnts[0] the allocated bytes and to cnts[1] the elapsed nanoseconds of one run
   * over size pairs, and records every result in counter. It adds rather than assigns, so repeated
   * calls accumulate.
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
      AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
      JJ_Result[] lr = new JJ_Result[size];
      new AtomicLongArrayPairwiseTests.GetAndSet_WCAS();
      for (int c = 0; c < size; c++) {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        lr[c] = r;
        ls[c] = s;
      }
      
      // Both threads get the same arrays, so pair c is touched by actor1 and actor2, as in the
      // real run.
      LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
      LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
      
      a0.start();
      a1.start();
      
      try {
        a0.join();
        // cnts[0] collects each worker's own reported delta, and later also the calling thread's
        // delta taken around the whole method.
        cnts[0] += a0.result();
        a0.purge();
      } catch (InterruptedException e) {
        // do nothing
      }
      try {
        a1.join();
        cnts[0] += a1.result();
        a1.purge();
      } catch (InterruptedException e) {
        // do nothing
      }
      for (int c = 0; c < size; c++) {
        counter.record(lr[c], 1);
      }
      
      long time2 = System.nanoTime();
      long alloc2 = AllocProfileSupport.getAllocatedBytes();
      cnts[0] += alloc2 - alloc1;
      cnts[1] += time2 - time1;
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
    // Results recorded during estimation go into the same Counter as the API check.
    config.adjustStrideCount(new TestResourceEstimator(cnt));
  } 


  @Override
  public ArrayList<CounterThread<JJ_Result>> internalRun() {
    AtomicLongArrayPairwiseTests.GetAndSet_WCAS test = new AtomicLongArrayPairwiseTests.GetAndSet_WCAS();
    
    // For example, strideSize 100 and strideCount 5 give 500 pairs, walked as five strides of 100.
    int len = config.strideSize * config.strideCount;
    
    AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
    JJ_Result[] lr = new JJ_Result[len];
    
    for (int c = 0; c < len; c++) {
      ls[c] = new AtomicLongArrayPairwiseTests.S();
      lr[c] = new JJ_Result();
    }
    
    // Two parties, one for each worker added below; the first sync is built with stopping false.
    workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
    // Cleared before the workers start. They only pick it up when a new WorkerSync is built
    // between rounds, so a stop takes effect at a round boundary.
    control.stopping = false;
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
    
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException ex) {
        // do nothing
      }
    }
    control.stopping = true;
    
    // The threads are returned while they may still be running their final rounds.
    return threads;
  }
  
  /**
   * Records the results of half a of the arrays without resetting them, since the run is over.
   * With integer division, len 5 gives a=0 the range [0,2) and a=1 the range [2,5): the halves
   * neither overlap nor leave a gap.
   */
  public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndSet_WCAS test, int len, int a) {
    int left = a * len / 2;
    int right = (a + 1) * len / 2;
    for (int c = left; c < right; c++) {
      JJ_Result r = lr[c];
      AtomicLongArrayPairwiseTests.S s = ls[c];
      cnt.record(r, 1);
    }
  }
  
  /**
   * Uses the same half split as above. Each result is recorded before r1 and r2 are zeroed and a
   * fresh S replaces the old one, so the next round starts from new state and no outcome is lost.
   */
  public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndSet_WCAS test, int len, int a) {
    int left = a * len / 2;
    int right = (a + 1) * len / 2;
    for (int c = left; c < right; c++) {
      JJ_Result r = lr[c];
      AtomicLongArrayPairwiseTests.S s = ls[c];
      ls[c] = new AtomicLongArrayPairwiseTests.S();
      cnt.record(r, 1);
      r.r1 = 0L;
      r.r2 = 0L;
    }
  }
  
  /**
   * A non-static inner class, so it reads the enclosing runner's config, control and workerSync.
   */
  public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
    AtomicLongArrayPairwiseTests.S[] ss;
    JJ_Result[] rs;
    AtomicLongArrayPairwiseTests.GetAndSet_WCAS test;
    
    public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs,
                                 AtomicLongArrayPairwiseTests.GetAndSet_WCAS test) {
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
     * One pass over all strides makes a round. The value passed to awaitCheckpoint rises by 2 per
     * stride, matching the party count given to WorkerSync.
     */
    private Counter<JJ_Result> evbelix_iteration_actor1() {
      int len = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<JJ_Result> cnt = new Counter<>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        // Captured once per round, so the whole round uses one instance even if the other worker
        // swaps workerSync.
        WorkerSync sync = workerSync;
        int check = 0;
        for (int c = 0; c < len; c += stride) {
          evbelix_stride_actor1(c, c + stride);
          check += 2;
          sync.awaitCheckpoint(check);
        }
        
        if (sync.stopping) {
          evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
          return cnt;
        }

        // actor1 always takes half 0 and actor2 half 1, so the two workers never reset the same
        // indices.
        evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
        // Only the winner of tryStartUpdate builds the next sync, copying control.stopping into
        // it. Both workers then call postUpdate.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }
    
    /**
     * Runs actor1 on indices [s, e). The fields are copied to locals first, and requireNonNull
     * throws NullPointerException if a slot holds no S.
     */
    private void evbelix_stride_actor1(int s, int e) {
      AtomicLongArrayPairwiseTests.GetAndSet_WCAS lt = test;
      AtomicLongArrayPairwiseTests.S[] ls = ss;
      JJ_Result[] lr = rs;
      
      for (int c = s; c < e; c++) {
        AtomicLongArrayPairwiseTests.S s2 = ls[c];
        JJ_Result r = lr[c];
        int trap = r.evbelix_trap;
        Objects.requireNonNull(s2);
        lt.actor1(s2, r);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      test = null;

    }
  }
    
  /**
   * Mirrors EvbelixThread_actor1 but calls actor2, binds to affinity slot 1 and consumes half 1.
   */
  public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
    AtomicLongArrayPairwiseTests.S[] ss;
    JJ_Result[] rs;
    AtomicLongArrayPairwiseTests.GetAndSet_WCAS test;
    
    public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs,
                                 AtomicLongArrayPairwiseTests.GetAndSet_WCAS test) {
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
        // As in actor1, one sync instance serves the whole round.
        WorkerSync sync = workerSync;
        int check = 0;
        for (int c = 0; c < len; c += stride) {
          evbelix_stride_actor2(c, c + stride);
          check += 2;
          sync.awaitCheckpoint(check);
        }
        
        if (sync.stopping) {
          evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
          return cnt;
        }

        // Half 1 is [len/2, len), the complement of actor1's half.
        evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }
    
    private void evbelix_stride_actor2(int s, int e) {
      AtomicLongArrayPairwiseTests.GetAndSet_WCAS lt = test;
      AtomicLongArrayPairwiseTests.S[] ls = ss;
      JJ_Result[] lr = rs;
      
      for (int c = s; c < e; c++) {
        AtomicLongArrayPairwiseTests.S s2 = ls[c];
        JJ_Result r = lr[c];
        int trap = r.evbelix_trap;
        Objects.requireNonNull(s2);
        lt.actor2(s2, r);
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
