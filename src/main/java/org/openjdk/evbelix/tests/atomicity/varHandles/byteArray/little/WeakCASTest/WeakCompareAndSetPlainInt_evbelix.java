/*
 * Runs the WeakCompareAndSetPlainInt test in a sanity phase and then a timed run. The sanity phase
 * fires actor1 and actor2 once on one state, then lets config.adjustStrideCount size the run
 * through TestResourceEstimator trials. internalRun builds strideSize * strideCount state and
 * result pairs and starts one thread per actor. It returns those threads still running, after
 * config.time has passed and control.stopping is set. Each thread runs rounds over every state
 * stride by stride, passes a WorkerSync checkpoint after each stride, then arbitrates and records
 * its own half. The threads share the state arrays and the workerSync field.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.little.WeakCASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZI_Result;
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

/**
 * Runner for two actors working on shared WeakCompareAndSetPlainInt states. Each state gets one
 * ZZI_Result, which arbiter1 fills in and the counter records.
 */
public final class WeakCompareAndSetPlainInt_evbelix extends Runner<ZZI_Result> {

  /**
   * Built in internalRun and replaced between rounds by the actor that wins tryStartUpdate. It is
   * volatile so the other actor reads the new sync when its next round starts.
   */
  volatile WorkerSync workerSync;

  public WeakCompareAndSetPlainInt_evbelix(ForkedTestConfig config) {
    super(config);
  }

  

  /**
   * The API check runs first, so a throwing actor fails before any sizing work. The resource check
   * then lets the config adjust the stride count.
   */
  @Override

  public void sanityCheck(Counter<ZZI_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Runs actor1 once for the API check. Field t is only stored and cleared, and the check always
   * passes null for it.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {

    WeakCompareAndSetPlainInt t;
    WeakCompareAndSetPlainInt s;
    ZZI_Result r;

    /**
     * Holds its references until purge, so the state and result stay reachable through the thread
     * until the check drops them.
     */
    public EvbelixThread_APICheck_actor1(WeakCompareAndSetPlainInt t, WeakCompareAndSetPlainInt s, ZZI_Result r) {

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

  private static class EvbelixThread_APICheck_actor2 extends VoidThread {

    WeakCompareAndSetPlainInt t;
    WeakCompareAndSetPlainInt s;
    ZZI_Result r;

    public EvbelixThread_APICheck_actor2(WeakCompareAndSetPlainInt t, WeakCompareAndSetPlainInt s, ZZI_Result r) {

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
   * Runs a single state once, with each actor on its own thread. A throwable from either actor is
   * rethrown, and arbiter1 runs only after both joins. The t argument stays null.
   */
  private void evbelix_sanityCheck_API(Counter<ZZI_Result> counter) throws Throwable {
    ZZI_Result r =  null;

    WeakCompareAndSetPlainInt s =  null;

    WeakCompareAndSetPlainInt t =  null;
    s =  new WeakCompareAndSetPlainInt();

    r =  new ZZI_Result();

    // Both threads get the same state and result, so the two actors race once on a single slot.
    VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
    VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);

    thread1.start();
    thread2.start();
    // thread1 is joined and checked before thread2. If both actors throw, actor1's throwable is
    // the one rethrown.
    thread1.join();
    if (thread1.throwable() != null)
        throw thread1.throwable();
    thread1.purge();
    thread2.join();
    if (thread2.throwable() != null)
        throw thread2.throwable();
    thread2.purge();
    // arbiter1 runs on the calling thread, after both joins have returned.
    s.arbiter1(r);
    counter.record(r, 1);
  }

  /**
   * Sizing-trial thread for actor1. It walks every index of the shared arrays from 0 to size - 1
   * while the actor2 thread walks the same indexes.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

    WeakCompareAndSetPlainInt[] ss;
    ZZI_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      // Allocation is sampled just around this actor's loop, so the result is the bytes its actor1
      // calls allocated.
      long before = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - before;
    }

    

    /**
     * Runs actor1 once per index with no checkpoints, so the two actors may drift apart across
     * indexes during a trial.
     */
    private void evbelix_check_actor1(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, int size) {
       for (int i = 0; i < size; i++) {
 
          WeakCompareAndSetPlainInt s =  ss[i];
 
          ZZI_Result r =  rs[i];
 
          
 
          s.actor1(r);
 
       }
 
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }

  }

  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

    WeakCompareAndSetPlainInt[] ss;
    ZZI_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long before = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - before;
    }

    

    private void evbelix_check_actor2(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, int size) {
       for (int i = 0; i < size; i++) {
 
          WeakCompareAndSetPlainInt s =  ss[i];
 
          ZZI_Result r =  rs[i];
 
          
 
          s.actor2(r);
 
       }
 
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }

  }

  /**
   * Measures one trial of a given size for config.adjustStrideCount and adds its cost into the
   * results array the config passes in.
   */
  private static class TestResourceEstimator implements ResourceEstimator {

    final Counter<ZZI_Result> counter;

    public TestResourceEstimator(Counter<ZZI_Result> counter) {
      this.counter = counter;
    }

    /**
     * results[0] accumulates allocated bytes and results[1] accumulates elapsed nanoseconds. Both
     * actors walk the same arrays, so every index is shared by the two threads.
     */
    @Override
    public void runWith(int size, long[] results) {
      long startTime = System.nanoTime();
      long startAlloc = AllocProfileSupport.getAllocatedBytes();

      // The arrays are built inside the timed span, so their allocation and construction count
      // toward both results.
      WeakCompareAndSetPlainInt[] ss = new WeakCompareAndSetPlainInt[size];
      ZZI_Result[] rs = new ZZI_Result[size];
      for (int i = 0; i < size; i++) {
        WeakCompareAndSetPlainInt s = new WeakCompareAndSetPlainInt();
        ZZI_Result r = new ZZI_Result();
        ss[i] = s;
        rs[i] = r;
      }

      LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      actor1.start();
      actor2.start();
      try {
        actor1.join();
        // If a join is interrupted, that actor's bytes are not added and its purge is skipped. The
        // trial still goes on to arbitration.
        results[0] += actor1.result();
        actor1.purge();
      } catch (InterruptedException e) {
        // Ignore interrupted execution
      }
      try {
        actor2.join();
        results[0] += actor2.result();
        actor2.purge();
      } catch (InterruptedException e) {
        // Ignore interrupted execution
      }
      // Arbitration waits until both actors have been joined, so no actor is still writing to a
      // result.
      for (int i = 0; i < size; i++) {
        // Arbitration runs on this thread, one state at a time, before any outcome of the trial is
        // recorded.
        ss[i].arbiter1(rs[i]);
      }
      for (int i = 0; i < size; i++) {
        // Every trial's outcomes go into the counter that was given to sanityCheck.
        counter.record(rs[i], 1);
      }

      long endTime = System.nanoTime();
      long endAlloc = AllocProfileSupport.getAllocatedBytes();

      // This whole-trial delta spans array setup, both actor loops, arbitration and recording. It
      // is added on top of each actor's own bytes already summed above.
      results[0] += endAlloc - startAlloc;
      results[1] += endTime - startTime;
    }

  }

  /**
   * How many trials run, and at which sizes, is decided by adjustStrideCount. Each trial calls
   * runWith.
   */
  private void evbelix_sanityCheck_Resource(Counter<ZZI_Result> counter) throws Throwable {
    TestResourceEstimator estimator = new TestResourceEstimator(counter);
    config.adjustStrideCount(estimator);
  }

  
  @Override

  public ArrayList<CounterThread<ZZI_Result>> internalRun() {
    // For example, strideSize 100 and strideCount 10 give 1000 states per round, and both actors
    // touch every one.
    int stateCount = config.strideSize * config.strideCount;

    // Sized for the whole run. Each actor thread later arbitrates only its own half of these
    // arrays.
    WeakCompareAndSetPlainInt[] ss = new WeakCompareAndSetPlainInt[stateCount];
    ZZI_Result[] rs = new ZZI_Result[stateCount];
    // Each index gets its own state and result. The result is reused across rounds, and the state
    // is kept until reinit replaces it.
    for (int c = 0; c < stateCount; c++) {
      WeakCompareAndSetPlainInt s = new WeakCompareAndSetPlainInt();
      ss[c] = s;
      ZZI_Result r = new ZZI_Result();
      rs[c] = r;
    }

    // The sync has two parties, one per actor. It is published before the threads start, so their
    // first round sees it.
    workerSync =new WorkerSync(false, 2, config.spinLoopStyle);
    // Reset before the threads start. The first WorkerSync is built with false, so the first round
    // never ends the run.
    control.stopping = false;

    // A bind failure is ignored and the run goes on unbound.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // OK to pass
      }
    }

    ArrayList<CounterThread<ZZI_Result>> threads =new ArrayList<>(2);
    // Both actor threads get the same arrays. null is passed as test, and the threads never read
    // it.
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    for (CounterThread<ZZI_Result> t : threads) {
      t.start();
    }
    // With time 0 or less, stopping is set at once, but the workers still finish the round they
    // are in.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // Ignore interrupted exception
      }
    }
    // Workers never read control.stopping directly. It reaches them only when a round's winner
    // builds the next WorkerSync from it. So after this line each worker still finishes the round
    // in progress and at least one more, whose sync carries true, before the final consume.
    control.stopping = true;
    
    // The threads are returned still running. They exit after a round whose WorkerSync carries
    // stopping.
    return threads;
  }

  

  /**
   * Actor c consumes the slice [s*c/2, (c+1)*s/2) of the s states. For s = 1001, actor 0 takes [0,
   * 500) and actor 1 takes [500, 1001), so each index is consumed exactly once.
   */
  public static void evbelix_ni_consume_final(Counter<ZZI_Result> counter, WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt test, int s, int c) {
    
      int from = s * c / 2;
      int to = (c + 1) * s / 2;
      for (int i = from; i < to; i++) {
        ZZI_Result r = rs[i];
        ss[i].arbiter1(r);
        counter.record(r, 1);
      }
  }

  /**
   * Same split as the final consume. Each consumed state is replaced by a fresh instance so the
   * next round starts from a new object.
   */
  public static void evbelix_consume_reinit(Counter<ZZI_Result> counter, WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt test, int s, int c) {
    
      int from = s * c / 2;
      int to = (c + 1) * s / 2;
      for (int i = from; i < to; i++) {
        ZZI_Result r = rs[i];
        ss[i].arbiter1(r);
        // Only slots in this actor's half are replaced, so the two actors write disjoint indexes
        // of ss.
        ss[i] = new WeakCompareAndSetPlainInt();
        counter.record(r, 1);
        
        // The result is cleared only after it is recorded, so the next round begins from false,
        // false, 0.
        r.r1 = false;
        r.r2 = false;
        r.r3 = 0;
      }
  }

  /**
   * Non-static because it reads config, workerSync and control from the runner.
   */
  public class EvbelixThread_actor1 extends CounterThread<ZZI_Result> {

    WeakCompareAndSetPlainInt[] ss;
    ZZI_Result[] rs;
    WeakCompareAndSetPlainInt test;

    public EvbelixThread_actor1(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<ZZI_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private Counter<ZZI_Result> evbelix_iteration_actor1() {
    // This count must match the array length built in internalRun, since the stride loop visits
    // every index below it.
    int stateCount = config.strideSize * config.strideCount;

      int s = config.strideSize;

      Counter<ZZI_Result> counter = new Counter<>();

      if (config.localAffinity) {
        // Actor 1 binds to slot 0 of localAffinityMap, and actor 2 to slot 1.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }

      while (true) {
        // Read once per round, so every checkpoint in the round uses the same sync even if the
        // other actor publishes a new one.
        WorkerSync sync = workerSync;
        int checkpoints = 0;

        // For strideSize 100 and strideCount 10, c runs 0, 100, ..., 900 and the last checkpoint
        // target is 20. Each stride covers indexes c to c + s - 1.
        for (int c = 0; c < stateCount; c += s) {
          evbelix_stride_actor1(c, c + s);
          // The target grows by 2 per stride, matching the two parties of the WorkerSync.
          checkpoints += 2;
          sync.awaitCheckpoint(checkpoints);
        }

        // On stop, states are consumed without reinit because no later round will use them.
        if (sync.stopping) {
          // Actor 1 passes c = 0, so it arbitrates and records the lower half of the states,
          // indexes 0 to stateCount / 2 - 1.
          evbelix_ni_consume_final(counter, ss, rs, null, stateCount, 0);
          break;
        } else {
          // Otherwise this half is arbitrated, recorded and reset, and the same arrays serve the
          // next round.
          evbelix_consume_reinit(counter, ss, rs, null, stateCount, 0);
          // Only the actor that wins tryStartUpdate publishes the next WorkerSync, which carries
          // the current control.stopping. Both actors call postUpdate.
          if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      }
    return counter;
    }

    /**
     * Walks indexes from through to - 1. Because stateCount is a multiple of strideSize, to never
     * exceeds the array length.
     */
    private void evbelix_stride_actor1(int from, int to) {
       WeakCompareAndSetPlainInt[] ss = this.ss;
       ZZI_Result[] rs = this.rs;
       for (int c = from; c < to; c++) {
          WeakCompareAndSetPlainInt s =  ss[c];
          ZZI_Result r =  rs[c];
          
          // Trap the test from hoisting the stride loop 
          int trap = r.evbelix_trap;
          
          s.actor1(r);
       }
    }

    /**
     * Dropping the array references lets the states be collected while the thread object is still
     * referenced.
     */
    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
      this.test = null;
    }

  }

  /**
   * Mirrors the actor1 thread. It binds to slot 1 of localAffinityMap, runs actor2 over the same
   * states, and consumes the upper half, indexes stateCount / 2 through stateCount - 1.
   */
  public class EvbelixThread_actor2 extends CounterThread<ZZI_Result> {

    WeakCompareAndSetPlainInt[] ss;
    ZZI_Result[] rs;
    WeakCompareAndSetPlainInt test;

    public EvbelixThread_actor2(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt test) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<ZZI_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<ZZI_Result> evbelix_iteration_actor2() {
    int stateCount = config.strideSize * config.strideCount;

      int s = config.strideSize;

      Counter<ZZI_Result> counter = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }

      while (true) {
        WorkerSync sync = workerSync;
        int checkpoints = 0;

        for (int c = 0; c < stateCount; c += s) {
          evbelix_stride_actor2(c, c + s);
          checkpoints += 2;
          sync.awaitCheckpoint(checkpoints);
        }

        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, stateCount, 1);
          break;
        } else {
          // c = 1 selects the upper half, which is disjoint from actor 1's half.
          evbelix_consume_reinit(counter, ss, rs, null, stateCount, 1);
          if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      }
    return counter;
    }

    private void evbelix_stride_actor2(int from, int to) {
       WeakCompareAndSetPlainInt[] ss = this.ss;
       ZZI_Result[] rs = this.rs;
       for (int c = from; c < to; c++) {
          WeakCompareAndSetPlainInt s =  ss[c];
          ZZI_Result r =  rs[c];
          
          // Trap the test from hoisting the stride loop 
          int trap = r.evbelix_trap;
          
          s.actor2(r);
       }
    }

    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
      this.test = null;
    }

  }

}
