/*
 * Runs a two-thread stress test in which actor1 and actor2 of many GetAndSetInt instances race,
 * each instance writing into its own III_Result, which arbiter1 finalises before it is counted.
 * The sanity check runs one instance once to prove the API works, then lets a resource estimator
 * time and measure allocation for trial batch sizes. The measured run allocates
 * strideSize*strideCount instances, and both worker threads walk them stride by stride, meeting at
 * shared WorkerSync checkpoints. After each full pass each worker arbitrates and records its half
 * of the results, then either rebuilds that half for another pass or stops once the run time has
 * elapsed.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.big.GetAndSetTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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

public final class GetAndSetInt_evbelix extends Runner<III_Result> {
  /**
   * Shared rendezvous object for the current pass; volatile so a replacement built by one worker
   * is seen by the other when it reads the field at the top of its next pass.
   */
  volatile WorkerSync workerSync;

  public GetAndSetInt_evbelix(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<III_Result> counter) throws Throwable {
    // The single-instance API check runs before the resource sizing, so a broken test fails before
    // any batch is allocated.
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Runs actor1 once on one instance for the API check; the t slot is passed but never read, and
   * purge drops all references after the join.
   */
  private static 
  class EvbelixThread_APICheck_actor1
  extends VoidThread {
    GetAndSetInt t;
    GetAndSetInt s;
    III_Result r;
  
    public EvbelixThread_APICheck_actor1(GetAndSetInt t, GetAndSetInt s, III_Result r) {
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
  private static 
  class EvbelixThread_APICheck_actor2
  extends VoidThread {
    GetAndSetInt t;
    GetAndSetInt s;
    III_Result r;
  
    public EvbelixThread_APICheck_actor2(GetAndSetInt t, GetAndSetInt s, III_Result r) {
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
   * Starts both actors on one shared instance and result, joins each and rethrows whatever it
   * threw, and only then calls arbiter1, so the arbiter sees both actors' writes.
   */
  private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
    GetAndSetInt gasi = new GetAndSetInt();
    III_Result result = new III_Result();
  
    VoidThread tActor1 = new EvbelixThread_APICheck_actor1(null, gasi, result);
    VoidThread tActor2 = new EvbelixThread_APICheck_actor2(null, gasi, result);
  
    tActor1.start();
    tActor2.start();
    tActor1.join();
    if (tActor1.throwable() != null) {
      throw tActor1.throwable();
    }
    tActor1.purge();
    tActor2.join();
    if (tActor2.throwable() != null) {
      throw tActor2.throwable();
    }
    tActor2.purge();
  
    gasi.arbiter1(result);
    counter.record(result, 1);
  }
  
  
  /**
   * Runs actor1 over the first size instances and returns the bytes allocated while doing so, as
   * reported by AllocProfileSupport.
   */
  private static 
  class EvbelixThread_ResourceCheck_actor1
  extends LongThread {
    GetAndSetInt[] ss; III_Result[] rs; int size;
  
    public EvbelixThread_ResourceCheck_actor1(GetAndSetInt[] ss, III_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss; this.rs = rs; this.size = size;
    }
    
    @Override
    public long internalRun() {
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startBytes;
    }
  
    private void evbelix_check_actor1(GetAndSetInt[] selfs, III_Result[] results, int size) {
      
      for (int c = 0; c < size; c++) {
        selfs[c].actor1(results[c]);
      }
      
    }
  
    @Override
    public void purge() {
      ss = null; rs = null;
    }
  }
  
  
  private static 
  class EvbelixThread_ResourceCheck_actor2
  extends LongThread {
    GetAndSetInt[] ss; III_Result[] rs; int size;
  
    public EvbelixThread_ResourceCheck_actor2(GetAndSetInt[] ss, III_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss; this.rs = rs; this.size = size;
    }
    
    @Override
    public long internalRun() {
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startBytes;
    }
  
    private void evbelix_check_actor2(GetAndSetInt[] selfs, III_Result[] results, int size) {
      
      for (int c = 0; c < size; c++) {
        selfs[c].actor2(results[c]);
      }
      
    }
  
    @Override
    public void purge() {
      ss = null; rs = null;
    }
  }
  
  
  /**
   * Lets the config try stride counts by running whole batches and reporting their cost.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
  
    final Counter<III_Result> counter;
  
    public TestResourceEstimator(Counter<III_Result> counter) {
      this.counter = counter;
    }
  
    /**
     * Adds to ticks[0] the bytes allocated by each actor thread plus those of the whole batch, and
     * to ticks[1] the elapsed nanoseconds; the caller's array accumulates across calls.
     */
    @Override
    public void runWith(int stride, long[] ticks) {
      long startTime  = System.nanoTime();
      long startBytes = AllocProfileSupport.getAllocatedBytes();
  
      GetAndSetInt[] ss = new GetAndSetInt[stride];
      III_Result[] rs = new III_Result[stride];
  
      for (int c = 0; c < stride; c++) {
        GetAndSetInt t = new GetAndSetInt();
        III_Result r = new III_Result();
        ss[c] = t;
        rs[c] = r;
      }
  
      // Both threads get the same arrays, so element c is raced by actor1 and actor2 just as in
      // the measured run.
      LongThread tActor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
      LongThread tActor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
  
      tActor1.start();
      tActor2.start();
  
      try {
        tActor1.join();
        ticks[0] += tActor1.result();
        tActor1.purge();
      } catch (InterruptedException e) {  
      }
  
      try {
        tActor2.join();
        ticks[0] += tActor2.result();
        tActor2.purge();
      } catch (InterruptedException e) { 
      }
  
      // Arbitration runs only after both joins, so every result holds both actors' writes before
      // it is recorded.
      for (int c = 0; c < stride; c++) {
        ss[c].arbiter1(rs[c]);
      }
  
      for (int c = 0; c < stride; c++) {
        counter.record(rs[c], 1L);
      }
  
      long endTime = System.nanoTime();
      long endBytes = AllocProfileSupport.getAllocatedBytes();
      ticks[0] += (endBytes - startBytes);
      ticks[1] += (endTime - startTime);
    }
      
  }
  
  
  private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }
  
  /**
   * Starts the workers, sleeps for config.time milliseconds if positive, then raises the stop flag
   * and returns the still-running threads.
   */
  @Override
  public ArrayList<CounterThread<III_Result>> internalRun() {
    // Total number of instances; each pass covers all of them in strideCount strides of
    // strideSize.
    final int size = config.strideSize * config.strideCount;
    GetAndSetInt[] ss = new GetAndSetInt[size];
    III_Result[] rs = new III_Result[size];
    for (int c = 0; c < size; c++) {
      ss[c] = new GetAndSetInt();
      rs[c] = new III_Result();
    }
    // The first rendezvous and a cleared stop flag must be set before the workers start, since
    // each reads workerSync on entry to its loop.
    workerSync = new WorkerSync(false, 2, config.spinLoopStyle); control.stopping = false;
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
            
      }
    }
    ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(2);
    threads.add(
        new EvbelixThread_actor1(ss, rs, null)
    );
    threads.add(
        new EvbelixThread_actor2(ss, rs, null)
    );
  
    for (CounterThread ct : threads) {
      ct.start();
    }
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException ie) {
        // nothing to do here
      }
    }
    // Later WorkerSync objects are built from control.stopping, so setting it here makes the next
    // pass the last.
    control.stopping = true;
  
    return threads;
  }
  /**
   * Arbitrates and records one thread's half without rebuilding anything; for size 7, thread 0
   * handles indices 0 to 2 and thread 1 handles 3 to 6, so every index is covered once.
   */
  public static void evbelix_ni_consume_final(Counter<III_Result> counter, GetAndSetInt[] ss, III_Result[] rs, GetAndSetInt test, int size, int thread_id) {
    final int from = (thread_id*size) / 2;
    final int to = ((thread_id + 1) * size) / 2;
  
    for (int c = from; c < to; c++) {
      III_Result r = rs[c];
      ss[c].arbiter1(r);
      counter.record(r, 1L);
    }
  }
  
  /**
   * Same split as the final consume, but after recording each result it swaps in a fresh instance
   * and zeroes the result, so the next pass starts from new state.
   */
  public static void evbelix_consume_reinit(Counter<III_Result> counter, GetAndSetInt[] ss, III_Result[] rs, GetAndSetInt test, int size, int thread_id) {
    final int from = (thread_id*size) / 2;
    final int to = ((thread_id + 1) * size) / 2;
  
    for (int c = from; c < to; c++) {
      final III_Result r = rs[c];
      ss[c].arbiter1(r);
      // A new instance rather than a reused one keeps state left by the previous race out of the
      // next pass.
      ss[c] = new GetAndSetInt();
      counter.record(r, 1L);
      // Reset only after record, so the counter sees this pass's values.
      r.r1 = 0;
      r.r2 = 0;
      r.r3 = 0;
    }
  }
              
  /**
   * Worker that applies actor1 to every instance; test is always passed as null here.
   */
  public class EvbelixThread_actor1
    extends CounterThread<III_Result> {
    GetAndSetInt[] ss; III_Result[] rs; GetAndSetInt test;
    
    public EvbelixThread_actor1(GetAndSetInt[] ss, III_Result[] rs, GetAndSetInt test) {
      super("EvbelixThread_actor1");
      this.ss = ss; this.rs = rs; this.test = test;
    }
    
    @Override
    public Counter<III_Result> internalRun() {
      return evbelix_iteration_actor1();
    }
      
    /**
     * Counts into a thread-local Counter that is returned when the loop ends, so the two workers
     * never share counting state.
     */
    private Counter<III_Result> evbelix_iteration_actor1() {
      final int size = config.strideSize * config.strideCount;
      final int strideSize = config.strideSize;
      Counter<III_Result> counter = new Counter<>();
      if (config.localAffinity) {
        // Index 0 of the affinity map is this worker's slot; actor2 uses index 1.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        WorkerSync pair = workerSync;
        int checkpoint = 0;
        // Checkpoints grow by 2 per stride in both workers, so both pass the same value sequence
        // to the shared WorkerSync after finishing the same stride.
        for (int c = 0; c < size; c += strideSize) {
          evbelix_stride_actor1(c, c + strideSize);
          checkpoint += 2;
          pair.awaitCheckpoint(checkpoint);
        }
        // Both workers read stopping from the same pair object, so they agree on whether this pass
        // is the last.
        if (pair.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
          break;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, size, 0);
          // Whichever worker wins tryStartUpdate publishes the next WorkerSync, carrying the
          // current stop flag; both then call postUpdate before rereading the field.
          if (pair.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
          }
          pair.postUpdate();
        }  // end else
      }
      return counter;
    }
      
    /**
     * Runs actor1 on indices from (inclusive) to to (exclusive), using local copies of the array
     * fields in the loop.
     */
    private void evbelix_stride_actor1(int from, int to) {
      GetAndSetInt[] ss = this.ss; 
      III_Result[] rs = this.rs;
      
      for (int c = from; c < to; c++) {
        GetAndSetInt t = ss[c];
        III_Result r = rs[c];
        int r_trap = r.evbelix_trap;
        t.actor1(r);
        
      }
    }
  
    @Override
    public void purge() {
      ss = null; rs = null; test = null;
    }
  
  }
  /**
   * Mirror of the actor1 worker for actor2; it consumes the upper half of the results (thread_id
   * 1).
   */
  public class EvbelixThread_actor2
    extends CounterThread<III_Result> {
    GetAndSetInt[] ss; III_Result[] rs; GetAndSetInt test;
    
    public EvbelixThread_actor2(GetAndSetInt[] ss, III_Result[] rs, GetAndSetInt test) {
      super("EvbelixThread_actor2");
      this.ss = ss; this.rs = rs; this.test = test;
    }
    
    @Override
    public Counter<III_Result> internalRun() {
      return evbelix_iteration_actor2();
    }
      
    private Counter<III_Result> evbelix_iteration_actor2() {
      final int size = config.strideSize * config.strideCount;
      final int strideSize = config.strideSize;
      Counter<III_Result> counter = new Counter<>();
      if (config.localAffinity) {
        // Second affinity slot, paired with index 0 used by the actor1 worker.
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        WorkerSync pair = workerSync;
        int checkpoint = 0;
        // Must use the same stride walk and checkpoint step as the actor1 worker, or the two would
        // wait on different checkpoint values.
        for (int c = 0; c < size; c += strideSize) {
          evbelix_stride_actor2(c, c + strideSize);
          checkpoint += 2;
          pair.awaitCheckpoint(checkpoint);
        }
        // On the last pass the instances are left as they are, since no further stride will touch
        // them.
        if (pair.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
          break;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, size, 1);
          if (pair.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
          }
          pair.postUpdate();
        }  // end else
      }
      return counter;
    }
      
    /**
     * Same stride walk as actor1 but calling actor2 on the same element, which is what makes the
     * two race on each instance.
     */
    private void evbelix_stride_actor2(int from, int to) {
      GetAndSetInt[] ss = this.ss; 
      III_Result[] rs = this.rs;
      
      for (int c = from; c < to; c++) {
        GetAndSetInt t = ss[c];
        III_Result r = rs[c];
        int r_trap = r.evbelix_trap;
        t.actor2(r);
        
      }
    }
  
    /**
     * Drops the array references once the thread's counter has been collected.
     */
    @Override
    public void purge() {
      ss = null; rs = null; test = null;
    }
  
  }
}
