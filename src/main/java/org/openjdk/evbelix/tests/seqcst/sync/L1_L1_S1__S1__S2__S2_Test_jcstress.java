/*
 * Runs four actor methods of L1_L1_S1__S1__S2__S2_Test concurrently over large arrays of test
 * instances, then has the arbiter settle each instance into an IIII_Result and tallies how often
 * each result occurs. sanityCheck runs first: it executes each actor once and feeds a resource
 * estimate to the config. internalRun then builds arrays of strideSize * strideCount instances and
 * starts four CounterThreads that share them, each running its own actor. The threads meet at
 * WorkerSync checkpoints after every stride, and each consumes a fixed quarter of the arrays after
 * every pass. A pass ends the run only when its WorkerSync was created after control.stopping
 * became true.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class L1_L1_S1__S1__S2__S2_Test_jcstress extends Runner<IIII_Result> {
  /**
   * Every worker reads this once at the top of each pass, and only the thread that wins
   * tryStartUpdate replaces it. The field is volatile so the other workers see the replacement on
   * their next pass.
   */
  volatile WorkerSync workerSync;
  public L1_L1_S1__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<IIII_Result> ref) throws Throwable {
      evbelix_sanityCheck_API(ref);
      evbelix_sanityCheck_Resource(ref);
  }

  /**
   * Runs actor1 once on the instance shared by all four API-check threads, passing the shared
   * result object.
   */
  private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
    L1_L1_S1__S1__S2__S2_Test t;
    L1_L1_S1__S1__S2__S2_Test s;
    IIII_Result r;
    public EvbelixThread_APICheck_actor1(L1_L1_S1__S1__S2__S2_Test t, L1_L1_S1__S1__S2__S2_Test s, IIII_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      // Only actor1 receives the result object; actors 2 to 4 act on the test instance alone.
      s.actor1(r);
    }

    @Override
    public void purge() {
      // Drops the references so the test instance and result can be collected while the thread
      // object is still reachable.
      t = null; s = null; r = null;
    }
  }

  private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
    L1_L1_S1__S1__S2__S2_Test t;
    L1_L1_S1__S1__S2__S2_Test s;
    IIII_Result r;
    public EvbelixThread_APICheck_actor2(L1_L1_S1__S1__S2__S2_Test t, L1_L1_S1__S1__S2__S2_Test s, IIII_Result r) {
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
      t = null; s = null; r = null;
    }
  }

  private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
    L1_L1_S1__S1__S2__S2_Test t;
    L1_L1_S1__S1__S2__S2_Test s;
    IIII_Result r;
    public EvbelixThread_APICheck_actor3(L1_L1_S1__S1__S2__S2_Test t, L1_L1_S1__S1__S2__S2_Test s, IIII_Result r) {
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
      t = null; s = null; r = null;
    }
  }

  private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
    L1_L1_S1__S1__S2__S2_Test t;
    L1_L1_S1__S1__S2__S2_Test s;
    IIII_Result r;
    public EvbelixThread_APICheck_actor4(L1_L1_S1__S1__S2__S2_Test t, L1_L1_S1__S1__S2__S2_Test s, IIII_Result r) {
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
      t = null; s = null; r = null;
    }
  }

    /**
     * Runs each actor exactly once on a single fresh instance, with no stride batching or
     * checkpoints, then records the arbiter's outcome once into ref.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> ref) throws Throwable {
      L1_L1_S1__S1__S2__S2_Test sut = new L1_L1_S1__S1__S2__S2_Test();
      IIII_Result r = new IIII_Result();
      org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, sut, r);
      org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, sut, r);
      org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, sut, r);
      org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, sut, r);
      // All four threads start before any join, so the actors can overlap on the shared instance.
      t1.start();
      t2.start();
      t3.start();
      t4.start();
      // Threads are joined in actor order, and the first non-null throwable found in that order is
      // rethrown. A later thread's failure is then never examined.
      t1.join();
      if (t1.throwable() != null) throw t1.throwable();
      t1.purge();
      t2.join();
      if (t2.throwable() != null) throw t2.throwable();
      t2.purge();
      t3.join();
      if (t3.throwable() != null) throw t3.throwable();
      t3.purge();
      t4.join();
      if (t4.throwable() != null) throw t4.throwable();
      t4.purge();
      // The arbiter runs only after all four joins, so it sees every write the actors made.
      sut.arbiter(r);
      ref.record(r, 1);
    }

  /**
   * Runs actor1 over the first size entries and returns the difference between two
   * AllocProfileSupport.getAllocatedBytes readings taken around the loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
    L1_L1_S1__S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor1(L1_L1_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
          long startTime = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor1(ss, rs, size);
          long stopTime = AllocProfileSupport.getAllocatedBytes();
          return stopTime - startTime;
    }

    /**
     * The caller must pass arrays with at least size entries. Index i pairs ss[i] with rs[i].
     */
    private void evbelix_check_actor1(L1_L1_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        L1_L1_S1__S1__S2__S2_Test s = ss[i];
        IIII_Result r = rs[i];
        s.actor1(r);
      }
    }

    @Override
    public void purge() {
      ss = null; rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
    L1_L1_S1__S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor2(L1_L1_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
          long startTime = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor2(ss, rs, size);
          long stopTime = AllocProfileSupport.getAllocatedBytes();
          return stopTime - startTime;
    }

    /**
     * Same loop as actor1, but actor2 is called on the instance alone and rs is not read.
     */
    private void evbelix_check_actor2(L1_L1_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        L1_L1_S1__S1__S2__S2_Test s = ss[i];
        s.actor2();
      }
    }

    @Override
    public void purge() {
      ss = null; rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
    L1_L1_S1__S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor3(L1_L1_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
          long startTime = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor3(ss, rs, size);
          long stopTime = AllocProfileSupport.getAllocatedBytes();
          return stopTime - startTime;
    }

    private void evbelix_check_actor3(L1_L1_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        L1_L1_S1__S1__S2__S2_Test s = ss[i];
        s.actor3();
      }
    }

    @Override
    public void purge() {
      ss = null; rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
    L1_L1_S1__S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor4(L1_L1_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
          long startTime = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor4(ss, rs, size);
          long stopTime = AllocProfileSupport.getAllocatedBytes();
          return stopTime - startTime;
    }

    private void evbelix_check_actor4(L1_L1_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        L1_L1_S1__S1__S2__S2_Test s = ss[i];
        s.actor4();
      }
    }

    @Override
    public void purge() {
      ss = null; rs = null;
    }
  }

  /**
   * Measures one full round of the test at a given size, adding allocation to costs[0] and elapsed
   * nanoseconds to costs[1]. Both slots are accumulated, so repeated calls sum.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<IIII_Result> ref;
    public TestResourceEstimator(Counter<IIII_Result> ref) {
      this.ref = ref;
    }

    @Override
    public void runWith(int size, long[] costs) {
      // The wall clock and allocation readings start before the arrays are built, so the cost of
      // filling them is counted too.
      long startReal = System.nanoTime();
      long startTime = AllocProfileSupport.getAllocatedBytes();

      L1_L1_S1__S1__S2__S2_Test[] ss = new L1_L1_S1__S1__S2__S2_Test[size];
      IIII_Result[] rs = new IIII_Result[size];

      for (int i = 0; i < size; i++) {
        L1_L1_S1__S1__S2__S2_Test sut = new L1_L1_S1__S1__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        ss[i] = sut;
        rs[i] = r;
      }

      // All four threads share the same arrays and each walks every index, which matches how the
      // real run is arranged.
      org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
      org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

      t1.start();
      t2.start();
      t3.start();
      t4.start();

      // Each join is followed by adding that thread's measured allocation to costs[0]. If the join
      // is interrupted, that thread's result is not added.
      try {
        t1.join();
        costs[0] += t1.result();
        t1.purge();
      } catch (InterruptedException e) {

      }
      try {
        t2.join();
        costs[0] += t2.result();
        t2.purge();
      } catch (InterruptedException e) {

      }
      try {
        t3.join();
        costs[0] += t3.result();
        t3.purge();
      } catch (InterruptedException e) {

      }
      try {
        t4.join();
        costs[0] += t4.result();
        t4.purge();
      } catch (InterruptedException e) {

      }
      
      // Arbiters run only after every join, so each instance has been touched by all four actors.
      for (int i = 0; i < size; i++) {
        L1_L1_S1__S1__S2__S2_Test sut = ss[i];
        IIII_Result r = rs[i];
        sut.arbiter(r);
      }
      
      for (int i = 0; i < size; i++) {
        IIII_Result r = rs[i];
        // Each outcome is recorded with weight 1 into the counter passed to the estimator.
        ref.record(r, 1);
      }
      
      long stopReal = System.nanoTime();
      long stopTime = AllocProfileSupport.getAllocatedBytes();
      // costs[0] also receives the thread deltas added above. With size 1000, costs[0] grows by
      // the four thread deltas plus this whole-method delta, and costs[1] grows by the elapsed
      // nanoseconds.
      costs[0] += (stopTime - startTime);
      costs[1] += (stopReal - startReal);
    }
  }    

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> ref) throws Throwable {
      // Hands the estimator to the config together with ref, so any runs made during the estimate
      // record their outcomes into ref.
      config.adjustStrideCount(new TestResourceEstimator(ref));
    }

  @Override
  public ArrayList<CounterThread<IIII_Result>> internalRun() {
    // Every worker and consumer uses this same product, for example 100 * 50 = 5000 instances and
    // 5000 results.
    int totalSize = config.strideSize * config.strideCount;
    L1_L1_S1__S1__S2__S2_Test[] ss = new L1_L1_S1__S1__S2__S2_Test[totalSize];
    IIII_Result[] rs = new IIII_Result[totalSize];
    for (int i = 0; i < totalSize; i++) {
      ss[i] = new L1_L1_S1__S1__S2__S2_Test();
      rs[i] = new IIII_Result();
    }
    
    // Must be set before the threads start, because each worker reads workerSync at the top of its
    // first pass. The 4 matches the number of workers, and stopping starts false.
    this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    // Cleared before the threads start. A stop flag left over from an earlier run would otherwise
    // be copied into the first renewed WorkerSync.
    control.stopping = false;

    if (config.localAffinity) {
      try {
        // Binding failures are swallowed, and the run continues unbound.
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // Ignore.
      }
    }

    // All four threads get the same ss and rs arrays. The test argument is null for each of them.
    ArrayList<CounterThread<IIII_Result>> ts = new ArrayList<>(4);
    ts.add(new EvbelixThread_actor1(ss, rs, null));
    ts.add(new EvbelixThread_actor2(ss, rs, null));
    ts.add(new EvbelixThread_actor3(ss, rs, null));
    ts.add(new EvbelixThread_actor4(ss, rs, null));

    for (CounterThread<IIII_Result> t : ts) {
      t.start();
    }

    // Workers run for config.time milliseconds. With time 0 or less, stopping is set right after
    // the threads start.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // Ignore.
      }
    }
    // Workers do not read this flag directly. It is copied into the next WorkerSync that a worker
    // creates, so each worker finishes at least its current pass after the flag is set.
    control.stopping = true;

    // The threads are still running when they are returned. Each one's counter becomes available
    // when its internalRun returns.
    return ts;
  }

  /**
   * Final consumption after the last pass: settles and records one quarter of the arrays without
   * resetting anything, because the arrays are not walked again.
   */
  public static void evbelix_ni_consume_final(Counter<IIII_Result> c, L1_L1_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1_S1__S1__S2__S2_Test sut, int totalSize, int offset) {
    // The offset picks a quarter. Consecutive offsets share a bound, so the four slices cover 0 to
    // totalSize with no overlap. With totalSize 10: offset 0 gives 0..2, 1 gives 2..5, 2 gives
    // 5..7 and 3 gives 7..10. offset * totalSize must fit in an int.
    int from = offset * totalSize / 4;
    int to = (offset + 1) * totalSize / 4;
      for (int i = from; i < to; i++) {
        IIII_Result r = rs[i];
        ss[i].arbiter(r);
        c.record(r, 1);
      }
  }

  /**
   * Consumption between passes: settles, records and then resets one quarter so the same instances
   * and results can be reused in the next pass.
   */
  public static void evbelix_consume_reinit(Counter<IIII_Result> c, L1_L1_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1_S1__S1__S2__S2_Test sut, int totalSize, int offset) {
    int from = offset * totalSize / 4;
    int to = (offset + 1) * totalSize / 4;
      for (int i = from; i < to; i++) {
        IIII_Result r = rs[i];
        L1_L1_S1__S1__S2__S2_Test s = ss[i];
        // The arbiter must read the actors' values before the fields are zeroed on the next line.
        s.arbiter(r);
        s.x1 = 0; s.x2 = 0;
        // Recording happens before the result fields are zeroed, so the counter sees the arbiter's
        // values.
        c.record(r, 1);
        r.r1 = 0; r.r2 = 0; r.r3 = 0; r.r4 = 0;
      }
  }

  /**
   * Worker for actor1. It walks every stride of the shared arrays, and after each pass it consumes
   * only slice 0 of the arrays.
   */
  public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
    L1_L1_S1__S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L1_S1__S1__S2__S2_Test test;
    
    public EvbelixThread_actor1(L1_L1_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1_S1__S1__S2__S2_Test test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }
    
    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor1();
    }
    
        /**
         * Repeats passes over the whole array until a pass's WorkerSync carries stopping, then
         * returns the counter holding every outcome from this thread's slice.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
          int totalSize = config.strideSize * config.strideCount;
          int strideSize = config.strideSize;
          Counter<IIII_Result> counter = new Counter<IIII_Result>();
          
          if (config.localAffinity) {
            // Each actor binds to its own entry of localAffinityMap: index 0 here, and 1, 2 and 3
            // for the other actors.
            AffinitySupport.bind(config.localAffinityMap[0]);
          }
          
          while (true) {
            // Held in a local so that every checkpoint and the stop check in this pass use one
            // WorkerSync, even after another thread publishes a new one.
            WorkerSync sync = workerSync;
            int lcs = 0;
            // lcs grows by 4 per stride, once for each worker. With strideCount 3, the checkpoints
            // are 4, 8 and 12.
            for (int base = 0; base < totalSize; base += strideSize) {
              evbelix_stride_actor1(base, base + strideSize);
              lcs += 4;
              sync.awaitCheckpoint(lcs);
            }
            // All workers in a pass share one sync, so they all see the same stopping value and
            // either all return or all continue.
            if (sync.stopping) {
              evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
              return counter;
            } else {
              // Resets slice 0 for reuse. The other three slices are reset by the other workers.
              evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
            }
            WorkerSync newSync = null;
            // Only the winner of tryStartUpdate builds the next WorkerSync, copying
            // control.stopping at this moment into it.
            if (sync.tryStartUpdate()) {
              newSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
              workerSync = newSync;
            }
            // Called by every worker, winner or not, after the new sync has been published.
            sync.postUpdate();
          }
        }

      /**
       * Runs actor1 on indices from up to but not including to, passing each instance's own
       * result.
       */
      private void evbelix_stride_actor1(int from, int to) {
        L1_L1_S1__S1__S2__S2_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        for (int i = from; i < to; i++) {
          L1_L1_S1__S1__S2__S2_Test s = ss[i];
          IIII_Result r = rs[i];
          int trap = r.evbelix_trap;
          s.actor1(r);
        }
      }

      @Override
      public void purge() {
        ss = null; rs = null; test = null;
      }
  }
  public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
    L1_L1_S1__S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L1_S1__S1__S2__S2_Test test;
    
    public EvbelixThread_actor2(L1_L1_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1_S1__S1__S2__S2_Test test) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }
    
    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor2();
    }
    
        /**
         * Same pass structure as actor1, but it consumes slice 1 and binds to localAffinityMap[1].
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
          int totalSize = config.strideSize * config.strideCount;
          int strideSize = config.strideSize;
          Counter<IIII_Result> counter = new Counter<IIII_Result>();
          
          if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
          }
          
          while (true) {
            WorkerSync sync = workerSync;
            int lcs = 0;
            for (int base = 0; base < totalSize; base += strideSize) {
              evbelix_stride_actor2(base, base + strideSize);
              lcs += 4;
              sync.awaitCheckpoint(lcs);
            }
            if (sync.stopping) {
              evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
              return counter;
            } else {
              evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
            }
            WorkerSync newSync = null;
            if (sync.tryStartUpdate()) {
              newSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
              workerSync = newSync;
            }
            sync.postUpdate();
          }
        }

      /**
       * actor2 is called on each instance alone, and its result is left to the arbiter.
       */
      private void evbelix_stride_actor2(int from, int to) {
        L1_L1_S1__S1__S2__S2_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        for (int i = from; i < to; i++) {
          L1_L1_S1__S1__S2__S2_Test s = ss[i];
          s.actor2();
        }
      }

      @Override
      public void purge() {
        ss = null; rs = null; test = null;
      }
  }
  public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
    L1_L1_S1__S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L1_S1__S1__S2__S2_Test test;
    
    public EvbelixThread_actor3(L1_L1_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1_S1__S1__S2__S2_Test test) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }
    
    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor3();
    }
    
        /**
         * Same pass structure, but it consumes slice 2 and binds to localAffinityMap[2].
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
          int totalSize = config.strideSize * config.strideCount;
          int strideSize = config.strideSize;
          Counter<IIII_Result> counter = new Counter<IIII_Result>();
          
          if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
          }
          
          while (true) {
            WorkerSync sync = workerSync;
            int lcs = 0;
            for (int base = 0; base < totalSize; base += strideSize) {
              evbelix_stride_actor3(base, base + strideSize);
              lcs += 4;
              sync.awaitCheckpoint(lcs);
            }
            if (sync.stopping) {
              evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
              return counter;
            } else {
              evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
            }
            WorkerSync newSync = null;
            if (sync.tryStartUpdate()) {
              newSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
              workerSync = newSync;
            }
            sync.postUpdate();
          }
        }

      private void evbelix_stride_actor3(int from, int to) {
        L1_L1_S1__S1__S2__S2_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        for (int i = from; i < to; i++) {
          L1_L1_S1__S1__S2__S2_Test s = ss[i];
          s.actor3();
        }
      }

      @Override
      public void purge() {
        ss = null; rs = null; test = null;
      }
  }
  public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
    L1_L1_S1__S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L1_S1__S1__S2__S2_Test test;
    
    public EvbelixThread_actor4(L1_L1_S1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1_S1__S1__S2__S2_Test test) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }
    
    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor4();
    }
    
        /**
         * Same pass structure, but it consumes slice 3, the last quarter up to totalSize, and
         * binds to localAffinityMap[3].
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
          int totalSize = config.strideSize * config.strideCount;
          int strideSize = config.strideSize;
          Counter<IIII_Result> counter = new Counter<IIII_Result>();
          
          if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[3]);
          }
          
          while (true) {
            WorkerSync sync = workerSync;
            int lcs = 0;
            for (int base = 0; base < totalSize; base += strideSize) {
              evbelix_stride_actor4(base, base + strideSize);
              lcs += 4;
              sync.awaitCheckpoint(lcs);
            }
            if (sync.stopping) {
              evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
              return counter;
            } else {
              evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);
            }
            WorkerSync newSync = null;
            if (sync.tryStartUpdate()) {
              newSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
              workerSync = newSync;
            }
            sync.postUpdate();
          }
        }

      /**
       * Runs actor4 across one stride of instances and does not read the result array.
       */
      private void evbelix_stride_actor4(int from, int to) {
        L1_L1_S1__S1__S2__S2_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        for (int i = from; i < to; i++) {
          L1_L1_S1__S1__S2__S2_Test s = ss[i];
          s.actor4();
        }
      }

      @Override
      public void purge() {
        ss = null; rs = null; test = null;
      }
  }
}
