/*
 * Runs CompareAndExchangeAcquireLong as a two-thread stress test: one worker calls actor1 and the
 * other calls actor2 on the same array of state objects, one stride at a time. After a full pass
 * each worker runs the arbiter on its half of the slots and records those results into its own
 * Counter. It then either reinitialises its half for another pass or, once the captured WorkerSync
 * is stopping, returns its counts. The shared workerSync field hands each pass over to the next,
 * and sanityCheck runs an API check and stride sizing before internalRun.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.CAETest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJJ_Result;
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
 * Drives two actors over CompareAndExchangeAcquireLong state objects, with one state and one
 * JJJ_Result per slot, and counts what the arbiter leaves in each result.
 */
public final class CompareAndExchangeAcquireLong_evbelix extends Runner<JJJ_Result> {

  /**
   * Replaced once per pass by whichever worker wins tryStartUpdate. It is volatile so that the
   * other worker sees the new instance when it reads the field at the top of a pass.
   */
  volatile WorkerSync workerSync;

  public CompareAndExchangeAcquireLong_evbelix(ForkedTestConfig config) {
    super(config);
  }

  /**
   * The API check runs the actors once before the resource check sizes the strides.
   */
  public void sanityCheck(Counter<JJJ_Result> result) throws Throwable{
    evbelix_sanityCheck_API(result);
    evbelix_sanityCheck_Resource(result);
  }

  /**
   * Runs actor1 once for the API check. t is stored but only s and r are used, and purge drops all
   * three references.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    CompareAndExchangeAcquireLong t;
    CompareAndExchangeAcquireLong s;
    JJJ_Result r;

    public EvbelixThread_APICheck_actor1(CompareAndExchangeAcquireLong t, CompareAndExchangeAcquireLong s, JJJ_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    /**
     * Runs on the started thread. The caller reads any failure back through throwable() after
     * join.
     */
    public void internalRun() {
      s.actor1(r);
    }

    @Override
    public void purge(){
      t = null;
      s = null;
      r = null;
    }
  }

  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    CompareAndExchangeAcquireLong t;
    CompareAndExchangeAcquireLong s;
    JJJ_Result r;

    public EvbelixThread_APICheck_actor2(CompareAndExchangeAcquireLong t, CompareAndExchangeAcquireLong s, JJJ_Result r) {
      super("EvbelixThread_APICheck_actor2");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    public void internalRun() {
      s.actor2(r);
    }

    @Override
    public void purge(){
      t = null;
      s = null;
      r = null;
    }
  }

  private void evbelix_sanityCheck_API(Counter<JJJ_Result> result) throws Throwable{
    // One shared state and one shared result, so both actors race on the same object exactly once.
    CompareAndExchangeAcquireLong s = new CompareAndExchangeAcquireLong();

    JJJ_Result r = new JJJ_Result();

    // These threads use only s, so the t slot is left null.
    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);

    t1.start();
    t2.start();

    // A failure in the first actor is rethrown before the second is joined.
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

    // The arbiter runs only after both actors are joined, so r3 reflects the final state.
    s.arbiter1(r);
    // Recorded with count 1, so the API check adds a single outcome to the counter.
    result.record(r, 1L);
  }

  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    CompareAndExchangeAcquireLong[] ss;
    JJJ_Result[] rs;
    int stride;

    public EvbelixThread_ResourceCheck_actor1(CompareAndExchangeAcquireLong[] ss, JJJ_Result[] rs, int stride){
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.stride = stride;
    }

    @Override
    public long internalRun(){
      // Measures only what this worker allocates while running its actors, as the difference
      // between two readings on this thread.
      long startAllocated = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, stride);
      return AllocProfileSupport.getAllocatedBytes() - startAllocated;
    }

    private void evbelix_check_actor1(CompareAndExchangeAcquireLong[] localSS, JJJ_Result[] localRS, int stride){
      // Runs actor1 over every slot in order, while the other thread runs actor2 over the same
      // slots concurrently.
      for (int i = 0; i < stride; i++) {
        localSS[i].actor1(localRS[i]);
      }
    }

    @Override
    public void purge(){
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    CompareAndExchangeAcquireLong[] ss;
    JJJ_Result[] rs;
    int stride;

    public EvbelixThread_ResourceCheck_actor2(CompareAndExchangeAcquireLong[] ss, JJJ_Result[] rs, int stride){
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.stride = stride;
    }

    @Override
    public long internalRun(){
      long startAllocated = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, stride);
      return AllocProfileSupport.getAllocatedBytes() - startAllocated;
    }

    private void evbelix_check_actor2(CompareAndExchangeAcquireLong[] localSS, JJJ_Result[] localRS, int stride){
      for (int i = 0; i < stride; i++) {
        localSS[i].actor2(localRS[i]);
      }
    }

    @Override
    public void purge(){
      ss = null;
      rs = null;
    }
  }

  /**
   * A measuring callback for config.adjustStrideCount. Every slot it runs is also recorded into
   * the shared counter.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    private final Counter<JJJ_Result> result;

    public TestResourceEstimator(Counter<JJJ_Result> result) {
      this.result = result;
    }

    /**
     * Adds allocated bytes to d[0] and elapsed nanoseconds to d[1]. Both are accumulated, not
     * overwritten.
     */
    public void runWith(int stride, long[] d) {
      long startTime = System.nanoTime();
      long startAllocated = AllocProfileSupport.getAllocatedBytes();
      // Fresh states and results for each trial, so an earlier trial leaves no values behind.
      CompareAndExchangeAcquireLong[] ss = new CompareAndExchangeAcquireLong[stride];
      JJJ_Result[] rs = new JJJ_Result[stride];
      for (int c = 0; c < stride; c++) {
        CompareAndExchangeAcquireLong s = new CompareAndExchangeAcquireLong();
        JJJ_Result r = new JJJ_Result();
        rs[c] = r;
        ss[c] = s;
      }

      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);

      t1.start();
      t2.start();

      // An interrupted join skips that thread's allocation count and its purge.
      try {
        t1.join();
        d[0] += t1.result();
        t1.purge();
      } catch (InterruptedException e) {
        // do nothing
      }
      try {
        t2.join();
        d[0] += t2.result();
        t2.purge();
      }catch (InterruptedException e) {
        // do nothing
      }

      // Runs after both joins return, so each arbiter sees both actors' effects for its slot.
      for (int c = 0; c < stride; c++) {
        ss[c].arbiter1(rs[c]);
      }

      for (int c = 0; c < stride; c++) {
        result.record(rs[c], 1L);
      }

      long stopTime = System.nanoTime();
      long stopAllocated = AllocProfileSupport.getAllocatedBytes();
      // This span covers the arrays, the state objects and the arbiter pass on this thread. Worker
      // allocations were already added through t1.result() and t2.result().
      d[0] += stopAllocated - startAllocated;
      d[1] += stopTime - startTime;
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<JJJ_Result> result) throws Throwable{
    TestResourceEstimator est = new TestResourceEstimator(result);
    // Stride sizing is delegated to the config, with this estimator as its measuring callback.
    config.adjustStrideCount(est);
  }

  @Override
  public ArrayList<CounterThread<JJJ_Result>> internalRun() {
    // The workers read these same config values again, so the arrays built here match their loop
    // bounds.
    int strideSize = config.strideSize;
    int strideCount = config.strideCount;

    // Every slot holds one state object. For example, strideSize 100 and strideCount 10 give 1000
    // slots. The product is computed in int.
    int totalStride = strideSize * strideCount;

    // Both workers share these two arrays. Between passes only the state objects are replaced,
    // while the result objects are zeroed and reused.
    CompareAndExchangeAcquireLong[] ss = new CompareAndExchangeAcquireLong[totalStride];
    JJJ_Result[] rs = new JJJ_Result[totalStride];
    for (int c = 0; c < totalStride; c++) {
      ss[c] = new CompareAndExchangeAcquireLong();
      rs[c] = new JJJ_Result();
    }

    // Two parties, one per actor.
    this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
    // Cleared before the workers start, so the first sync is not created already stopping.
    control.stopping = false;

    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // do nothing: it's best effort
      }
    }

    // The list order matches the thread number each worker passes when consuming results: 0 for
    // actor1 and 1 for actor2.
    ArrayList<CounterThread<JJJ_Result>> threads = new ArrayList<>(2);
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    for (CounterThread<?> th : threads) {
      th.start();
    }

    // Workers keep iterating until a newly created WorkerSync picks up the stopping flag set
    // below.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // do nothing
      }
    }
    // Any sync created after this point carries true. The workers finish that sync's full pass,
    // consume it without reinitialising, and return.
    control.stopping = true;

    // Returned while the workers are still running. Their counts come back from each thread's
    // internalRun.
    return threads;
  }

  public static void evbelix_ni_consume_final(Counter<JJJ_Result> result, CompareAndExchangeAcquireLong[] ss, JJJ_Result[] rs, CompareAndExchangeAcquireLong test, int totalStride, int threadnum) {
    int threads = 2;
    // Splits the slots between the two workers with no gap or overlap. For 1000 slots, thread 0
    // takes 0..499 and thread 1 takes 500..999. For 7 slots, they take 0..2 and 3..6.
    int start = threadnum * totalStride / threads;
    int end = (threadnum + 1) * totalStride / threads;
    // Each slot's arbiter runs on the worker that owns that half, not necessarily on the one that
    // ran its actor. This relies on the checkpoint wait after the last stride of the pass.
    for (int i = start; i < end; i++) {
      JJJ_Result r = rs[i];
      CompareAndExchangeAcquireLong s = ss[i];
      s.arbiter1(r);
      result.record(r, 1L);
    }
  }

  /**
   * Order matters: arbiter, then record, then replace the state and zero the result. This way the
   * next iteration starts from fresh values without losing this one.
   */
  public static void evbelix_consume_reinit(Counter<JJJ_Result> result, CompareAndExchangeAcquireLong[] ss, JJJ_Result[] rs, CompareAndExchangeAcquireLong test, int totalStride, int threadnum) {
    int threads = 2;
    // Uses the same split as the final pass, so each worker recycles only the slots it has just
    // recorded.
    int start = threadnum * totalStride / threads;
    int end = (threadnum + 1) * totalStride / threads;
    for (int i = start; i < end; i++) {
      JJJ_Result r = rs[i];
      CompareAndExchangeAcquireLong s = ss[i];
      s.arbiter1(r);
      // The old state is dropped only after its arbiter has read it, and the next pass's actors
      // work on this fresh object.
      ss[i] = new CompareAndExchangeAcquireLong();
      result.record(r, 1L);
      // Zeroing all three fields lets the result object be reused without a stale witness or final
      // value carrying into the next pass.
      r.r1 = 0;r.r2 = 0;r.r3 = 0;
    }
  }

  /**
   * Worker for actor1. As an inner class it reads config, control and workerSync from the
   * enclosing runner.
   */
  public class EvbelixThread_actor1 extends CounterThread<JJJ_Result> {
    CompareAndExchangeAcquireLong[] ss;
    JJJ_Result[] rs;
    CompareAndExchangeAcquireLong test;

    public EvbelixThread_actor1(CompareAndExchangeAcquireLong[] ss, JJJ_Result[] rs, CompareAndExchangeAcquireLong test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    public Counter<JJJ_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private Counter<JJJ_Result> evbelix_iteration_actor1() {
      // strideStep equals strideSize, so one pass takes strideCount strides. For example, 1000
      // slots with strideSize 100 give ten strides and ten checkpoint waits.
      int strideSize = config.strideSize;
      int strideCount = config.strideCount;
      int totalStride = strideSize * strideCount;
      int strideStep = config.strideSize;
      // A per-worker counter, returned at the end and never shared with the other worker.
      Counter<JJJ_Result> result = new Counter<>();
      if (config.localAffinity) {
              // Actor 1 uses affinity map entry 0, and actor 2 uses entry 1.
              AffinitySupport.bind(config.localAffinityMap[0]);
      }

      while (true) {
        // Read once per iteration, because the other worker may install a new WorkerSync during
        // this iteration.
        WorkerSync sync = workerSync;
        // Restarts at 0 for each captured sync. After the last stride of a pass it equals 2 *
        // strideCount, for example 20 for ten strides.
        int localCheckpoint = 0;
        for (int stride = 0; stride < totalStride; stride += strideStep) {
          evbelix_stride_actor1(stride, stride + strideStep);
          // The checkpoint grows by the worker count, 2, for each stride. Both actors must finish
          // a stride before either moves on.
          localCheckpoint += 2;
          sync.awaitCheckpoint(localCheckpoint);
        }

        // The final pass consumes results without reinitialising, since no further iteration
        // follows.
        if (sync.stopping) {
          // Thread number 0 takes the lower half of the slots.
          evbelix_ni_consume_final(result, ss, rs, null, totalStride, 0);
          return result;
        }

        // Thread 0 recycles the lower half of the slots for the next pass.
        evbelix_consume_reinit(result, ss, rs, null, totalStride, 0);

        // Only one worker wins the claim and creates the next sync, carrying the current stopping
        // flag. Both workers still call postUpdate.
        if (sync.tryStartUpdate()) {
          // Successfully claimed the worker sync.
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    private void evbelix_stride_actor1(int start, int end) {
      CompareAndExchangeAcquireLong[] localSS = this.ss;
      JJJ_Result[] localRS = this.rs;
      for (int i = start; i < end; i++) {
        CompareAndExchangeAcquireLong s = localSS[i];
        JJJ_Result r = localRS[i];
        int trap = r.evbelix_trap;
        // Each call writes its witness into the slot's own result, so no two slots share a result.
        s.actor1(r);
      }
    }

    @Override
    public void purge(){
      ss = null;
      rs = null;
      test = null;
    }
  }

  /**
   * Mirrors actor1's worker. It differs only in calling actor2, binding affinity map entry 1, and
   * consuming with thread number 1.
   */
  public class EvbelixThread_actor2 extends CounterThread<JJJ_Result> {
    CompareAndExchangeAcquireLong[] ss;
    JJJ_Result[] rs;
    CompareAndExchangeAcquireLong test;

    public EvbelixThread_actor2(CompareAndExchangeAcquireLong[] ss, JJJ_Result[] rs, CompareAndExchangeAcquireLong test) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    public Counter<JJJ_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<JJJ_Result> evbelix_iteration_actor2() {
      int strideSize = config.strideSize;
      int strideCount = config.strideCount;
      int totalStride = strideSize * strideCount;
      int strideStep = config.strideSize;
      Counter<JJJ_Result> result = new Counter<>();
      if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[1]);
      }

      while (true) {
        // Captured once per pass, as in actor1's loop.
        WorkerSync sync = workerSync;
        int localCheckpoint = 0;
        for (int stride = 0; stride < totalStride; stride += strideStep) {
          evbelix_stride_actor2(stride, stride + strideStep);
          localCheckpoint += 2;
          // Uses the same increment of 2 as actor1, so both workers ask for the same checkpoint
          // after each stride.
          sync.awaitCheckpoint(localCheckpoint);
        }

        if (sync.stopping) {
          // Thread number 1 takes the upper half of the slots, for example 500..999 of 1000.
          evbelix_ni_consume_final(result, ss, rs, null, totalStride, 1);
          return result;
        }

        // Thread 1 recycles the upper half of the slots for the next pass.
        evbelix_consume_reinit(result, ss, rs, null, totalStride, 1);

        // The claim is contested with actor1's worker. The loser creates no sync but still calls
        // postUpdate.
        if (sync.tryStartUpdate()) {
          // Successfully claimed the worker sync.
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    private void evbelix_stride_actor2(int start, int end) {
      CompareAndExchangeAcquireLong[] localSS = this.ss;
      JJJ_Result[] localRS = this.rs;
      for (int i = start; i < end; i++) {
        CompareAndExchangeAcquireLong s = localSS[i];
        JJJ_Result r = localRS[i];
        int trap = r.evbelix_trap;
        // Writes only this slot's result, alongside actor1's writes to the same result object.
        s.actor2(r);
      }
    }

    @Override
    public void purge(){
      ss = null;
      rs = null;
      test = null;
    }
  }
}
