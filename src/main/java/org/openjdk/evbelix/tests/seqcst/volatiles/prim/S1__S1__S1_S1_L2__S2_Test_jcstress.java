/*
 * Runs the four actor methods of S1__S1__S1_S1_L2__S2_Test concurrently over shared arrays of test
 * instances and III_Result slots, and tallies how often each result appears. sanityCheck first
 * runs each actor once on a single instance, then lets a resource estimator drive
 * config.adjustStrideCount. internalRun allocates strideSize*strideCount instance/result pairs and
 * starts four CounterThreads, one per actor. Each thread sweeps the arrays stride by stride,
 * meeting at WorkerSync checkpoints, then judges and records its own quarter of the slots. The
 * volatile workerSync and control.stopping are the state the threads share; control.stopping
 * reaches the workers only through the next WorkerSync they pick up.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

public final class S1__S1__S1_S1_L2__S2_Test_jcstress extends Runner<III_Result> {
  /**
   * Volatile so that a WorkerSync installed by one worker is seen by the others when they reread
   * the field at the start of their next round; it stays null until internalRun assigns it.
   */
  volatile WorkerSync workerSync;
  
  public S1__S1__S1_S1_L2__S2_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }
  
  /**
   * The API check runs before the resource check; if any actor throws there, the throwable
   * propagates and adjustStrideCount is never reached.
   */
  @Override
  public void sanityCheck(Counter<III_Result> cnt) throws Throwable {
    evbelix_sanityCheck_API(cnt);
    evbelix_sanityCheck_Resource(cnt);
  }
  
  /*
   ************************************** API SANITY **************************************
   */
  
  @SuppressWarnings("InnerClassMayBeStatic")
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    /**
     * t is always passed null by evbelix_sanityCheck_API, and r is unused by actor1; only s drives
     * the call.
     */
    S1__S1__S1_S1_L2__S2_Test t;
    S1__S1__S1_S1_L2__S2_Test s;
    III_Result r;
    
    public EvbelixThread_APICheck_actor1(S1__S1__S1_S1_L2__S2_Test t, S1__S1__S1_S1_L2__S2_Test s, III_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t;
      this.s = s;
      this.r = r;
    }
    
    @Override
    public void internalRun() {
      s.actor1();
    }
    
    @Override
    public void purge() {
      // Dropping the references lets the test instance and result be collected even while this
      // thread object is still held.
      t = null;
      s = null;
      r = null;
    }
  }
  
  @SuppressWarnings("InnerClassMayBeStatic")
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    S1__S1__S1_S1_L2__S2_Test t;
    S1__S1__S1_S1_L2__S2_Test s;
    III_Result r;
    
    public EvbelixThread_APICheck_actor2(S1__S1__S1_S1_L2__S2_Test t, S1__S1__S1_S1_L2__S2_Test s, III_Result r) {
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
      t = null;
      s = null;
      r = null;
    }
  }
  
  @SuppressWarnings("InnerClassMayBeStatic")
  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    S1__S1__S1_S1_L2__S2_Test t;
    S1__S1__S1_S1_L2__S2_Test s;
    III_Result r;
    
    public EvbelixThread_APICheck_actor3(S1__S1__S1_S1_L2__S2_Test t, S1__S1__S1_S1_L2__S2_Test s, III_Result r) {
      super("EvbelixThread_APICheck_actor3");
      this.t = t;
      this.s = s;
      this.r = r;
    }
    
    @Override
    public void internalRun() {
      // Only actor3 is handed the result slot; the other three actors take no argument.
      s.actor3(r);
    }
    
    @Override
    public void purge() {
      t = null;
      s = null;
      r = null;
    }
  }
  
  @SuppressWarnings("InnerClassMayBeStatic")
  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    S1__S1__S1_S1_L2__S2_Test t;
    S1__S1__S1_S1_L2__S2_Test s;
    III_Result r;
    
    public EvbelixThread_APICheck_actor4(S1__S1__S1_S1_L2__S2_Test t, S1__S1__S1_S1_L2__S2_Test s, III_Result r) {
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
      t = null;
      s = null;
      r = null;
    }
  }
  
  /**
   * All four threads share one test instance and one result, so the actors run against the same
   * state at once, as they do in the real run.
   */
  private void evbelix_sanityCheck_API(Counter<III_Result> cnt) throws Throwable {
    S1__S1__S1_S1_L2__S2_Test test = new S1__S1__S1_S1_L2__S2_Test();
    III_Result result = new III_Result();
    
    VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, test, result);
    VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, test, result);
    VoidThread t_actor3 = new EvbelixThread_APICheck_actor3(null, test, result);
    VoidThread t_actor4 = new EvbelixThread_APICheck_actor4(null, test, result);
    
    // Every thread is started before any join, so the four actors overlap instead of running one
    // after another.
    t_actor1.start();
    t_actor2.start();
    t_actor3.start();
    t_actor4.start();
    
    // Joins go in actor order. If actor1 threw, its throwable is rethrown at once and the later
    // threads are neither checked nor purged, so the first failure in this order is the one
    // reported.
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
    
    // arbiter runs only after all four joins, so it sees the finished state of the shared instance
    // and result.
    test.arbiter(result);
    
    cnt.record(result, 1L);
  }
  
  /*
   ************************************** RESOURCE SANITY **************************************
   */
  
  @SuppressWarnings("InnerClassMayBeStatic")
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    /**
     * ss and rs are shared with the other three resource workers; size is how many leading entries
     * this worker visits.
     */
    S1__S1__S1_S1_L2__S2_Test[] ss;
    III_Result[] rs;
    int size;
    
    public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    
    @Override
    public long internalRun() {
      // The difference in allocated bytes around the loop becomes this thread's result(), which
      // runWith adds into args[0].
      long startAl = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startAl;
    }
    
    private void evbelix_check_actor1(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, int size) {
      // Visits indices 0 to size-1, so both arrays must hold at least size entries; with size 0
      // nothing runs and the delta covers only the empty loop.
      for (int i = 0; i < size; i++) {
        ss[i].actor1();
      }
    }
    
    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }
  
  @SuppressWarnings("InnerClassMayBeStatic")
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    S1__S1__S1_S1_L2__S2_Test[] ss;
    III_Result[] rs;
    int size;
    
    public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    
    @Override
    public long internalRun() {
      long startAl = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startAl;
    }
    
    private void evbelix_check_actor2(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor2();
      }
    }
    
    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }
  
  @SuppressWarnings("InnerClassMayBeStatic")
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    S1__S1__S1_S1_L2__S2_Test[] ss;
    III_Result[] rs;
    int size;
    
    public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    
    @Override
    public long internalRun() {
      long startAl = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startAl;
    }
    
    private void evbelix_check_actor3(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        // actor3 is the only resource worker that uses rs; it writes into the slot at the same
        // index as its instance.
        ss[i].actor3(rs[i]);
      }
    }
    
    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }
  
  @SuppressWarnings("InnerClassMayBeStatic")
  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    S1__S1__S1_S1_L2__S2_Test[] ss;
    III_Result[] rs;
    int size;
    
    public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    
    @Override
    public long internalRun() {
      long startAl = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startAl;
    }
    
    private void evbelix_check_actor4(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor4();
      }
    }
    
    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }
  
  /**
   * Lets config.adjustStrideCount try out sizes: each runWith call runs a full mini test over sz
   * pairs and records its outcomes into the same counter the API check used.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<III_Result> cnt;
    
    public TestResourceEstimator(Counter<III_Result> cnt) {
      this.cnt = cnt;
    }
    
    /**
     * Values are added to args, not assigned, so repeated calls accumulate: args[0] gathers
     * allocated bytes and args[1] elapsed nanoseconds.
     */
    @Override
    public void runWith(int sz, long[] args) {
      long startTime = System.nanoTime();
      long startAl = AllocProfileSupport.getAllocatedBytes();
      // The arrays and instances are created after the start readings, so their allocation and
      // creation time count toward this call.
      S1__S1__S1_S1_L2__S2_Test[] ss = new S1__S1__S1_S1_L2__S2_Test[sz];
      III_Result[] rs = new III_Result[sz];
      for (int i = 0; i < sz; i++) {
        S1__S1__S1_S1_L2__S2_Test s = new S1__S1__S1_S1_L2__S2_Test();
        rs[i] = new III_Result();
        ss[i] = s;
      }
      
      // Each worker walks all sz instances in one pass, with no strides or checkpoints, unlike the
      // regular run.
      LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, sz);
      LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, sz);
      LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, sz);
      LongThread t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, sz);
      
      t_actor1.start();
      t_actor2.start();
      t_actor3.start();
      t_actor4.start();
      
      // If a join is interrupted, that worker's bytes are not added and it is not purged, but the
      // remaining joins still go ahead.
      try {
        t_actor1.join();
        args[0] += t_actor1.result();
        t_actor1.purge();
      } catch (InterruptedException e) {
        // do nothing
      }
      try {
        t_actor2.join();
        args[0] += t_actor2.result();
        t_actor2.purge();
      } catch (InterruptedException e) {
        // do nothing
      }
      try {
        t_actor3.join();
        args[0] += t_actor3.result();
        t_actor3.purge();
      } catch (InterruptedException e) {
        // do nothing
      }
      try {
        t_actor4.join();
        args[0] += t_actor4.result();
        t_actor4.purge();
      } catch (InterruptedException e) {
        // do nothing
      }
      // Every slot is judged only after all four joins, then every slot is recorded once with
      // weight 1.
      for (int i = 0; i < sz; i++) {
        ss[i].arbiter(rs[i]);
      }
      for (int i = 0; i < sz; i++) {
        cnt.record(rs[i], 1L);
      }
      long endTime = System.nanoTime();
      long endAl = AllocProfileSupport.getAllocatedBytes();
      // args[0] receives both each worker's own reported delta and the change measured around the
      // whole call.
      args[0] += endAl - startAl;
      args[1] += endTime - startTime;
    }
  }
  
  private void evbelix_sanityCheck_Resource(Counter<III_Result> cnt) throws Throwable {
    final TestResourceEstimator est = new TestResourceEstimator(cnt);
    // The estimator is handed over; how many calls it gets and which sizes it tries are decided by
    // config.
    config.adjustStrideCount(est);
  }
  
  /*
   ************************************** REGULAR RUNNING **************************************
   */
  
  @Override
  public ArrayList<CounterThread<III_Result>> internalRun() {
    // One instance/result pair per slot across all strides; for example, strideSize 64 and
    // strideCount 4 give 256 pairs. The product must fit in an int.
    S1__S1__S1_S1_L2__S2_Test[] ss = new S1__S1__S1_S1_L2__S2_Test[config.strideSize * config.strideCount];
    III_Result[] rs = new III_Result[config.strideSize * config.strideCount];
    for (int i = 0; i < config.strideSize * config.strideCount; i++) {
      ss[i] = new S1__S1__S1_S1_L2__S2_Test();
      rs[i] = new III_Result();
    }
    // The first barrier starts with stopping false and expects 4 workers, one per actor thread.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    // Cleared before the threads start because later WorkerSyncs copy control.stopping when they
    // are created.
    control.stopping = false;
    if (config.localAffinity) {
      try {
        // A failure to bind is ignored and the run continues unbound.
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // bad luck
      }
    }
    ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
    // All four threads share the same ss and rs arrays; the test argument is null for each of
    // them.
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    threads.add(new EvbelixThread_actor4(ss, rs, null));
    for (CounterThread<III_Result> t : threads) {
      t.start();
    }
    // Let other threads work for some time
    if (config.time > 0) {
      // With time 0 or below, stopping is set right after the threads start, and the workers
      // finish after the round that picks it up.
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException exc) {
        // bad luck
      }
    }
    // The threads are still running when they are returned; their counters are obtained from the
    // returned threads.
    control.stopping = true;
    return threads;
  }
  
  public static void evbelix_ni_consume_final(Counter<III_Result> cnt, S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S1_L2__S2_Test test, int strideSize, int arenaOffset) {
    // Splits the range into four back-to-back quarters by integer division. With strideSize 10:
    // offset 0 gives 0..2, offset 1 gives 2..5, offset 2 gives 5..7, offset 3 gives 7..10, so
    // every index falls in exactly one quarter. 4*strideSize must not overflow int.
    int absoluteIdx_from = arenaOffset * strideSize / 4;
    int absoluteIdx_to = (arenaOffset + 1) * strideSize / 4;
    for (int i = absoluteIdx_from; i < absoluteIdx_to; i++) {
      // Slots are judged and recorded but not reset, because this call ends the run.
      III_Result r = rs[i];
      ss[i].arbiter(r);
      cnt.record(r, 1L);
    }
  }
  
  /**
   * Same quarter split as evbelix_ni_consume_final. Each slot is judged and recorded, then its
   * state is zeroed so the next round starts from fresh values.
   */
  public static void evbelix_consume_reinit(Counter<III_Result> cnt, S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S1_L2__S2_Test test, int strideSize, int arenaOffset) {
    // The bounds match evbelix_ni_consume_final, so a worker judges the same slots in every round.
    int absoluteIdx_from = arenaOffset * strideSize / 4;
    int absoluteIdx_to = (arenaOffset + 1) * strideSize / 4;
    for (int i = absoluteIdx_from; i < absoluteIdx_to; i++) {
      III_Result r = rs[i];
      S1__S1__S1_S1_L2__S2_Test s = ss[i];
      s.arbiter(r);
      // The instance fields are zeroed only after arbiter has used this slot.
      s.x1 = 0;
      s.x2 = 0;
      cnt.record(r, 1L);
      // The result fields are cleared only after record has taken r, so the recorded outcome
      // reflects this round.
      r.r1 = 0;
      r.r2 = 0;
      r.r3 = 0;
    }
  }
  
  @SuppressWarnings("InnerClassMayBeStatic")
  public class EvbelixThread_actor1 extends CounterThread<III_Result> {
    S1__S1__S1_S1_L2__S2_Test[] ss;
    III_Result[] rs;
    S1__S1__S1_S1_L2__S2_Test test;
    
    public EvbelixThread_actor1(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S1_L2__S2_Test test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }
    
    @Override
    public Counter<III_Result> internalRun() {
      return evbelix_iteration_actor1();
    }
    
    private Counter<III_Result> evbelix_iteration_actor1() {
      int stride_count = config.strideCount;
      int stride_size = config.strideSize;
      // The whole array length; it is later passed as strideSize to the consume methods so that
      // each worker takes a quarter of all slots.
      int stride_total = stride_size * stride_count;
      Counter<III_Result> cnt = new Counter<>();
      if (config.localAffinity) {
        // Actor index 0 selects entry 0 of the affinity map; the other workers use entries 1 to 3.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      do {
        // Read once per round into a local, so that every checkpoint and the stopping test in this
        // round use the same barrier even if another worker replaces the field.
        WorkerSync sync = workerSync;
        int syncCounter = 0;
        
        // Stride starts step by stride_size; with size 64 and count 4 the starts are 0, 64, 128
        // and 192.
        for (int stride_start = 0; stride_start < stride_total; stride_start += stride_size) {
          evbelix_stride_actor1(stride_start, stride_start + stride_size);
          // The checkpoint target rises by 4 per stride, the same 4 given as the worker count when
          // each WorkerSync is built.
          syncCounter += 4;
          sync.awaitCheckpoint(syncCounter);
        }
        
        // A barrier created after control.stopping turned true carries stopping true, so this
        // branch is taken at the end of the round that used it.
        if (sync.stopping) {
          // Offset 0 means this worker judges and records the first quarter of the slots.
          evbelix_ni_consume_final(cnt, ss, rs, test, stride_total, 0);
          return cnt;
        }
        
        // Between rounds the worker judges, records and resets its quarter, so the next sweep
        // starts from zeroed state.
        evbelix_consume_reinit(cnt, ss, rs, test, stride_total, 0);
        // A worker for which tryStartUpdate returns true installs the next barrier, copying the
        // current control.stopping into it.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        // Called by every worker, whether or not it installed the new barrier.
        sync.postUpdate();
      } while (true);
    }
    
    private void evbelix_stride_actor1(int start, int end) {
      S1__S1__S1_S1_L2__S2_Test[] ss = this.ss;
      III_Result[] rs = this.rs;
      for (int i = start; i < end; i++) {
        // actor1 is called on each instance of the stride in index order, without a result slot.
        ss[i].actor1();
      }
    }
    
    @Override
    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
    
  }
  
  @SuppressWarnings("InnerClassMayBeStatic")
  public class EvbelixThread_actor2 extends CounterThread<III_Result> {
    S1__S1__S1_S1_L2__S2_Test[] ss;
    III_Result[] rs;
    S1__S1__S1_S1_L2__S2_Test test;
    
    public EvbelixThread_actor2(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S1_L2__S2_Test test) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }
    
    @Override
    public Counter<III_Result> internalRun() {
      return evbelix_iteration_actor2();
    }
    
    private Counter<III_Result> evbelix_iteration_actor2() {
      int stride_count = config.strideCount;
      int stride_size = config.strideSize;
      int stride_total = stride_size * stride_count;
      Counter<III_Result> cnt = new Counter<>();
      if (config.localAffinity) {
        // Actor index 1 takes entry 1 of the affinity map.
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      do {
        WorkerSync sync = workerSync;
        int syncCounter = 0;
        
        for (int stride_start = 0; stride_start < stride_total; stride_start += stride_size) {
          evbelix_stride_actor2(stride_start, stride_start + stride_size);
          syncCounter += 4;
          sync.awaitCheckpoint(syncCounter);
        }
        
        if (sync.stopping) {
          // Offset 1 takes the second quarter of the slots.
          evbelix_ni_consume_final(cnt, ss, rs, test, stride_total, 1);
          return cnt;
        }
        
        evbelix_consume_reinit(cnt, ss, rs, test, stride_total, 1);
        if (sync.tryStartUpdate()) {
          // Same swap as in actor1; control.stopping travels to the workers through this new
          // barrier.
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      } while (true);
    }
    
    private void evbelix_stride_actor2(int start, int end) {
      S1__S1__S1_S1_L2__S2_Test[] ss = this.ss;
      III_Result[] rs = this.rs;
      for (int i = start; i < end; i++) {
        ss[i].actor2();
      }
    }
    
    @Override
    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
    
  }
  
  @SuppressWarnings("InnerClassMayBeStatic")
  public class EvbelixThread_actor3 extends CounterThread<III_Result> {
    S1__S1__S1_S1_L2__S2_Test[] ss;
    III_Result[] rs;
    S1__S1__S1_S1_L2__S2_Test test;
    
    public EvbelixThread_actor3(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S1_L2__S2_Test test) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }
    
    @Override
    public Counter<III_Result> internalRun() {
      return evbelix_iteration_actor3();
    }
    
    private Counter<III_Result> evbelix_iteration_actor3() {
      int stride_count = config.strideCount;
      int stride_size = config.strideSize;
      int stride_total = stride_size * stride_count;
      Counter<III_Result> cnt = new Counter<>();
      if (config.localAffinity) {
        // Actor index 2 takes entry 2 of the affinity map.
        AffinitySupport.bind(config.localAffinityMap[2]);
      }
      do {
        WorkerSync sync = workerSync;
        int syncCounter = 0;
        
        for (int stride_start = 0; stride_start < stride_total; stride_start += stride_size) {
          evbelix_stride_actor3(stride_start, stride_start + stride_size);
          syncCounter += 4;
          sync.awaitCheckpoint(syncCounter);
        }
        
        if (sync.stopping) {
          // Offset 2 takes the third quarter of the slots.
          evbelix_ni_consume_final(cnt, ss, rs, test, stride_total, 2);
          return cnt;
        }
        
        evbelix_consume_reinit(cnt, ss, rs, test, stride_total, 2);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      } while (true);
    }
    
    private void evbelix_stride_actor3(int start, int end) {
      S1__S1__S1_S1_L2__S2_Test[] ss = this.ss;
      III_Result[] rs = this.rs;
      for (int i = start; i < end; i++) {
        S1__S1__S1_S1_L2__S2_Test s = ss[i];
        III_Result r = rs[i];
        int evbelix_trap = r.evbelix_trap;
        // actor3 gets the result slot with the same index as its instance, which is where arbiter
        // and the reset later work.
        s.actor3(r);
      }
    }
    
    @Override
    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
    
  }
  
  @SuppressWarnings("InnerClassMayBeStatic")
  public class EvbelixThread_actor4 extends CounterThread<III_Result> {
    S1__S1__S1_S1_L2__S2_Test[] ss;
    III_Result[] rs;
    S1__S1__S1_S1_L2__S2_Test test;
    
    public EvbelixThread_actor4(S1__S1__S1_S1_L2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S1_L2__S2_Test test) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }
    
    @Override
    public Counter<III_Result> internalRun() {
      return evbelix_iteration_actor4();
    }
    
    private Counter<III_Result> evbelix_iteration_actor4() {
      int stride_count = config.strideCount;
      int stride_size = config.strideSize;
      int stride_total = stride_size * stride_count;
      Counter<III_Result> cnt = new Counter<>();
      if (config.localAffinity) {
        // Actor index 3 takes the last entry of the affinity map.
        AffinitySupport.bind(config.localAffinityMap[3]);
      }
      do {
        WorkerSync sync = workerSync;
        int syncCounter = 0;
        
        for (int stride_start = 0; stride_start < stride_total; stride_start += stride_size) {
          evbelix_stride_actor4(stride_start, stride_start + stride_size);
          syncCounter += 4;
          sync.awaitCheckpoint(syncCounter);
        }
        
        if (sync.stopping) {
          // Offset 3 takes the final quarter, ending at stride_total.
          evbelix_ni_consume_final(cnt, ss, rs, test, stride_total, 3);
          return cnt;
        }
        
        evbelix_consume_reinit(cnt, ss, rs, test, stride_total, 3);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      } while (true);
    }
    
    private void evbelix_stride_actor4(int start, int end) {
      S1__S1__S1_S1_L2__S2_Test[] ss = this.ss;
      III_Result[] rs = this.rs;
      for (int i = start; i < end; i++) {
        // actor4 is called on each instance in the stride, with no result slot, like actor1 and
        // actor2.
        ss[i].actor4();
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
