/*
 * Runs the atomic_get_set_double state class under the harness. sanityCheck first runs each actor
 * once on a single state, then hands a resource estimator to the config, which measures allocation
 * and time over arrays of states. internalRun then starts two CounterThreads that share one array
 * of states, one array of results and a volatile WorkerSync. The threads run actor1 and actor2
 * over the arrays one stride at a time; after each full pass each thread records and resets its
 * half of the results. After config.time, internalRun raises control.stopping; the next WorkerSync
 * installed carries it to the threads, which then return their counts.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicInteger;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ID_Result;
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

public final  class  atomic_get_set_double_evbelix extends Runner<ID_Result> {

  /**
   * Shared by both actor threads. Each pass reads it once, and whichever thread wins
   * tryStartUpdate replaces it, so a new instance is published for the next pass.
   */
  volatile WorkerSync workerSync;

  public atomic_get_set_double_evbelix(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<ID_Result> cnt) throws Throwable {
    evbelix_sanityCheck_API(cnt);
    evbelix_sanityCheck_Resource(cnt);
  }

  /**
   * Thread predicate for atomic_get_set_double#actor1
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    atomic_get_set_double test;
    
    atomic_get_set_double s;
    ID_Result r;

    public EvbelixThread_APICheck_actor1(atomic_get_set_double test, atomic_get_set_double s, ID_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.test = test;
      
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      s.actor1();
    }

    @Override
    public void purge() {
      this.test = null;
      
      this.s = null;
      this.r = null;
    }
  }

  /**
   * Thread predicate for atomic_get_set_double#actor2
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    atomic_get_set_double test;
    
    atomic_get_set_double s;
    ID_Result r;

    public EvbelixThread_APICheck_actor2(atomic_get_set_double test, atomic_get_set_double s, ID_Result r) {
      super("EvbelixThread_APICheck_actor2");
      this.test = test;
      
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      s.actor2(r);
    }

    @Override
    public void purge() {
      this.test = null;
      
      this.s = null;
      this.r = null;
    }
  }

  /**
   * Runs one actor1 and one actor2 concurrently on a fresh state. Any throwable from either thread
   * is rethrown before counting, so a failing actor ends the check instead of recording a result.
   */
  private void evbelix_sanityCheck_API(Counter<ID_Result> cnt) throws Throwable {
    atomic_get_set_double s = new atomic_get_set_double();
    ID_Result r = new ID_Result();

    // No test instance is needed here, so null goes into the unused test field.
    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);

    t1.start();
    t2.start();
    t1.join();
    if (t1.throwable() != null) {
      throw t1.throwable();
    }
    // Drops the thread's references only after join, once the run is finished.
    t1.purge();
    t2.join();
    if (t2.throwable() != null) {
      throw t2.throwable();
    }
    t2.purge();

    // The single result is recorded once, so the API check adds exactly one sample.
    cnt.record(r, 1);
  }

  /**
   * Thread predicate for atomic_get_set_double#actor1
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    /**
     * Array of testing states
     */
    atomic_get_set_double[] ss;

    /**
     * Array of testing results
     */
    ID_Result[] rs;

    /**
     * Elements to work with
     */
    int size;

    public EvbelixThread_ResourceCheck_actor1(atomic_get_set_double[] ss, ID_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      // The allocation counter is read just before and after the loop, so the returned delta
      // covers only the actor calls, not thread setup.
      long then = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      long now = AllocProfileSupport.getAllocatedBytes();
      return now - then;
    }
    
    /**
     * This is the actual predicate that would be checked by EvbeLix machinery.
     *
     * @param ss      Array of testing states
     * @param rs      Array of testing results
     * @param size    |ss| == |rs|, for convenience
     */
    private void evbelix_check_actor1(atomic_get_set_double[] ss, ID_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor1();
      }
    }

    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
    }
  }

  /**
   * Thread predicate for atomic_get_set_double#actor2
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    /**
     * Array of testing states
     */
    atomic_get_set_double[] ss;

    /**
     * Array of testing results
     */
    ID_Result[] rs;

    /**
     * Elements to work with
     */
    int size;

    public EvbelixThread_ResourceCheck_actor2(atomic_get_set_double[] ss, ID_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long then = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      long now = AllocProfileSupport.getAllocatedBytes();
      return now - then;
    }
    
    /**
     * This is the actual predicate that would be checked by EvbeLix machinery.
     *
     * @param ss      Array of testing states
     * @param rs      Array of testing results
     * @param size    |ss| == |rs|, for convenience
     */
    private void evbelix_check_actor2(atomic_get_set_double[] ss, ID_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor2(rs[i]);
      }
    }

    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
    }
  }

  /**
   * Fills objects[0] with allocated bytes and objects[1] with elapsed nanoseconds for one run over
   * size states. Both slots accumulate with +=, so repeated calls sum up.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<ID_Result> cnt;

    public TestResourceEstimator(Counter<ID_Result> cnt) {
      this.cnt = cnt;
    }

    @Override
    public void runWith(int size, long[] objects) {
      long t1 = System.nanoTime();
      long then = AllocProfileSupport.getAllocatedBytes();
      atomic_get_set_double[] ss = new atomic_get_set_double[size];
      ID_Result[] rs = new ID_Result[size];
      for (int i = 0; i < size; i++) {
        atomic_get_set_double s = new atomic_get_set_double();
        ID_Result r = new ID_Result();
        rs[i] = r;
        ss[i] = s;
      }

      LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

      t_actor1.start();
      t_actor2.start();
      // If the join is interrupted, that thread's byte count is not added and purge is skipped;
      // the run goes on with the other thread.
      try {
        t_actor1.join();
        objects[0] += t_actor1.result();
        t_actor1.purge();
      } catch (InterruptedException e) {
        // do nothing
      }
      try {
        t_actor2.join();
        objects[0] += t_actor2.result();
        t_actor2.purge();
      } catch (InterruptedException e) {
        // do nothing
      }

      // Every slot is recorded once after both threads have been joined, so a size of 0 records
      // nothing.
      for (int i = 0; i < size; i++) {
        cnt.record(rs[i], 1);
      }

      long now = System.nanoTime();
      // Reuses then to hold the whole-run allocation delta, which also includes the arrays and
      // states built above. It is added on top of the per-thread deltas.
      then = AllocProfileSupport.getAllocatedBytes() - then;
      objects[0] += then;
      objects[1] += now - t1;
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<ID_Result> cnt) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(cnt));
  }

  @Override
  public ArrayList<CounterThread<ID_Result>> internalRun() {
    // Total slots per pass, for example strideSize 4 and strideCount 3 give 12 states and 12
    // results.
    int actors = config.strideSize * config.strideCount;

    final atomic_get_set_double[] ss = new atomic_get_set_double[actors];
    final ID_Result[] rs = new ID_Result[actors];
    
    for (int i = 0; i < actors; i++) {
      
      ss[i] = new atomic_get_set_double();
      rs[i] = new ID_Result();
      
    }
    
        // Built for two parties, one per actor thread, and not stopping, so the first pass runs
        // normally.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
    
    // Must be cleared before the threads start, because they copy it into each new WorkerSync.
    control.stopping = false;

    // Binding failures are swallowed, so the run goes ahead without affinity.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // no error
      }
    }
           
    ArrayList<CounterThread<ID_Result>> active = new ArrayList<>(2);

    
    active.add(new EvbelixThread_actor1(ss, rs, null));
    
    active.add(new EvbelixThread_actor2(ss, rs, null));
    

    for (CounterThread<ID_Result> t : active) {
      t.start();
    }

    // With a time of zero or less there is no sleep, and stopping is raised right after the
    // threads start.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // do nothing
      }
    }

    control.stopping = true;
 
    // The threads are returned still running; they stop on their own after a pass that sees the
    // stop flag.
    return active;
  }
   public static
  void evbelix_ni_consume_final(Counter<ID_Result> cnt, atomic_get_set_double[] ss, ID_Result[] rs, atomic_get_set_double test,  int actors, int index) {
    // Thread index 0 takes [0, actors/2) and index 1 takes [actors/2, actors), so each slot is
    // consumed by exactly one thread. With 12 slots that gives 0..6 and 6..12; with 5 it gives
    // 0..2 and 2..5.
    int from = index * actors / 2;
    int to   = (index+1) * actors / 2;
    for (int i = from; i < to; i++) {
         ID_Result r = rs[i];
         atomic_get_set_double s = ss[i];
         
         cnt.record(r, 1);
        }
  }
   /**
    * Same split as the final consume, but each consumed slot also gets a fresh state, and its
    * result fields are zeroed after recording. The next pass then starts from default values.
    */
   public static
  void evbelix_consume_reinit(Counter<ID_Result> cnt, atomic_get_set_double[] ss, ID_Result[] rs, atomic_get_set_double test, int actors, int index) {
    int from = index * actors / 2;
    int to   = (index+1) * actors / 2;
    for (int i = from; i < to; i++) {
         ID_Result r = rs[i];
         atomic_get_set_double s = ss[i];
         
         ss[i] = new atomic_get_set_double();
         cnt.record(r, 1);
         r.r1 = 0; r.r2 = 0.0; 
        }
  }

  /**
   * Thread predicate for atomic_get_set_double#actor1
   */
  public class EvbelixThread_actor1 extends CounterThread<ID_Result> {
    /**
     * Array of testing states
     */
    atomic_get_set_double[] ss;

    /**
     * Array of testing results
     */
    ID_Result[] rs;

    /**
     * Instance of test
     */
    atomic_get_set_double test;

    public EvbelixThread_actor1(atomic_get_set_double[] ss, ID_Result[] rs, atomic_get_set_double test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<ID_Result> internalRun() {
      return evbelix_iteration_actor1();
    }
    private Counter<ID_Result> evbelix_iteration_actor1() {
    
      // Same arithmetic as in internalRun, so both threads walk the same slot range in the same
      // stride steps.
      int actors = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      
      Counter<ID_Result> cnt = new Counter<>();
    
         if (config.localAffinity) {
           // Uses affinity map entry 0; actor2 uses entry 1.
           AffinitySupport.bind(config.localAffinityMap[0]);
         }
    
      while (true) {
          // Read once into a local, so the whole pass uses one WorkerSync even if the other thread
          // replaces the field meanwhile.
          WorkerSync s = workerSync;
          int checkpoint = 0;
          // After each stride the running checkpoint grows by 2 and is awaited on the shared
          // WorkerSync. With three strides the values are 2, 4 and 6.
          for (int c = 0; c < actors; c+= stride) {
              evbelix_stride_actor1(c, c + stride);
              checkpoint += 2;
              s.awaitCheckpoint(checkpoint);
          }

        // The stop flag is checked only after a full pass, so the last pass is recorded without
        // reinitialising its slots.
        if (s.stopping) {
        evbelix_ni_consume_final(cnt, ss, rs, null,  actors, 0);
    
          return cnt;
        }
    
        evbelix_consume_reinit(cnt, ss, rs, null,  actors, 0);
    
    
        
        // Only the thread for which tryStartUpdate returns true installs the next WorkerSync. It
        // copies the current control.stopping into it, so a stop request takes effect on the next
        // pass. Both threads then call postUpdate.
        if (s.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        s.postUpdate();
      }
    }

    private void evbelix_stride_actor1(int c, int c_u) {
        // Copies the fields into locals before the loop; the stride covers the half-open range [c,
        // c_u).
        atomic_get_set_double[] ss_t = this.ss;
    
        ID_Result[] rs_t = this.rs;
        for (int i = c; i < c_u; i++) {
          
        atomic_get_set_double s = ss_t[i];
        

          
        s.actor1();
        }
    }
    
    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
      this.test = null;
    }
  }
  
    /**
     * Thread predicate for atomic_get_set_double#actor2
     */
    public class EvbelixThread_actor2 extends CounterThread<ID_Result> {
      /**
       * Array of testing states
       */
      atomic_get_set_double[] ss;

      /**
       * Array of testing results
       */
      ID_Result[] rs;

      /**
       * Instance of test
       */
      atomic_get_set_double test;

   public EvbelixThread_actor2(atomic_get_set_double[] ss, ID_Result[] rs, atomic_get_set_double test) {
          super("EvbelixThread_actor2");
          this.ss = ss;
          this.rs = rs;
          this.test = test;
        }

      @Override
      public Counter<ID_Result> internalRun() {
        return evbelix_iteration_actor2();
      }
      private Counter<ID_Result> evbelix_iteration_actor2() {
    
        int actors = config.strideSize * config.strideCount;
        int stride = config.strideSize;
      
        Counter<ID_Result> cnt = new Counter<>();
    
         if (config.localAffinity) {
           AffinitySupport.bind(config.localAffinityMap[1]);
         }
    
        // Mirrors actor1's loop with index 1, so this thread consumes the upper half of the slots.
        while (true) {
            WorkerSync s = workerSync;
            int checkpoint = 0;
            for (int c = 0; c < actors; c+= stride) {
                evbelix_stride_actor2(c, c + stride);
                checkpoint += 2;
                s.awaitCheckpoint(checkpoint);
            }
    
          if (s.stopping) {
            evbelix_ni_consume_final(cnt, ss, rs, null,  actors, 1);
            return cnt;
          }
    
          evbelix_consume_reinit(cnt, ss, rs, null,  actors, 1);
        
    
          if (s.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
          }
          s.postUpdate();
        }
      }

      private void evbelix_stride_actor2(int c, int c_u) {
          atomic_get_set_double[] ss_t = this.ss;
    
          ID_Result[] rs_t = this.rs;
          for (int i = c; i < c_u; i++) {
            
          atomic_get_set_double s = ss_t[i];
          ID_Result r = rs_t[i];
          // Reads evbelix_trap from the result before passing it to actor2, which writes into the
          // same result slot.
          int _trap = r.evbelix_trap; s.actor2(r);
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
