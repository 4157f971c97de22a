/*
 * Runs a two-thread test over LoadLoadFenceString objects, with actor1 and actor2 applied to the
 * same instance and actor2 filling an LL_Result, then tallies the results in a Counter.
 * sanityCheck first runs one instance on two fresh threads, then times a sized batch so the config
 * can adjust its stride count. internalRun allocates strideSize * strideCount instance/result
 * pairs and starts two CounterThreads. Each thread walks the whole array in strides, meeting the
 * other at WorkerSync checkpoints. After each pass both drain their half of the results, until a
 * pass ends with the sync marked stopping.
 */
package org.openjdk.evbelix.tests.fences.varHandles.LoadLoadFenceTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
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

public final class LoadLoadFenceString_evbelix extends Runner<LL_Result> {
  /**
   * Shared by both workers: each reads it at the start of a pass, and only the thread whose
   * tryStartUpdate succeeds replaces it, so volatile makes the new sync visible to the other
   * thread.
   */
  volatile WorkerSync workerSync;

  public LoadLoadFenceString_evbelix(ForkedTestConfig config) {
    super(config);
  }

  /**
   * The single-run check comes before the resource estimate, so an exception from actor1 or actor2
   * surfaces before any batch is sized.
   */
  @Override
  public void sanityCheck(Counter<LL_Result> result) throws Throwable {
    evbelix_sanityCheck_API(result);
    evbelix_sanityCheck_Resource(result);
  }

  /**
   * Sanity-check wrapper that calls actor1 once; t and r are held only so purge can clear them.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    LoadLoadFenceString t;
    LoadLoadFenceString s;
    LL_Result r;
    
    public EvbelixThread_APICheck_actor1(LoadLoadFenceString t, LoadLoadFenceString s, LL_Result r) {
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
      t = null;
      s = null;
      r = null;
    }
  }
  /**
   * Sanity-check wrapper that calls actor2 once with the shared result.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    LoadLoadFenceString t;
    LoadLoadFenceString s;
    LL_Result r;
    public EvbelixThread_APICheck_actor2(LoadLoadFenceString t, LoadLoadFenceString s, LL_Result r) {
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
   * Both threads share one instance and one result, so the recorded value is whatever actor2 saw
   * while actor1 ran concurrently.
   */
  private void evbelix_sanityCheck_API(Counter<LL_Result> result) throws Throwable {
    LoadLoadFenceString s = new LoadLoadFenceString();
    LL_Result r = new LL_Result();
    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
    t1.start();
    t2.start();
    t1.join();
    // A throwable from the first thread is rethrown before the second is joined or purged.
    if (t1.throwable() != null) throw t1.throwable();
    t1.purge();
    t2.join();
    if (t2.throwable() != null) throw t2.throwable();
    t2.purge();
    result.record(r, 1);
  }

  /**
   * Runs actor1 over every instance and returns the bytes AllocProfileSupport reports as allocated
   * during the loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    LoadLoadFenceString[] ss;
    LL_Result[] rs;
    int size;
    
    public EvbelixThread_ResourceCheck_actor1(LoadLoadFenceString[] ss, LL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    @Override
    public long internalRun() {
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startAlloc;
    }
    private void evbelix_check_actor1(LoadLoadFenceString[] ss, LL_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        LoadLoadFenceString s = ss[i];
        s.actor1();
      }
    }
    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }
  /**
   * Same as the actor1 check but calls actor2, pairing instance i with result i.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    LoadLoadFenceString[] ss;
    LL_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor2(LoadLoadFenceString[] ss, LL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    @Override
    public long internalRun() {
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startAlloc;
    }
    private void evbelix_check_actor2(LoadLoadFenceString[] ss, LL_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        LoadLoadFenceString s = ss[i];
        LL_Result r = rs[i];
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
   * Used by config.adjustStrideCount to measure a batch of the given size: results[0] gathers
   * allocated bytes and results[1] elapsed nanoseconds.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<LL_Result> result;
    public TestResourceEstimator(Counter<LL_Result> result) {
      this.result = result;
    }
    @Override
    public void runWith(int size, long[] results) {
      long tStart = System.nanoTime();
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      LoadLoadFenceString[] ss = new LoadLoadFenceString[size];
      LL_Result[] rs = new LL_Result[size];
      for (int i = 0; i < size; i++) {
        LoadLoadFenceString s = new LoadLoadFenceString();
        LL_Result r = new LL_Result();
        ss[i] = s;
        rs[i] = r;
      }
      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      t1.start();
      t2.start();
      try {
        t1.join();
        // If join is interrupted, this thread's allocation is not added and it is not purged; the
        // run continues with the other thread.
        results[0] += t1.result();
        t1.purge();
      } catch (InterruptedException e) {} 
      try {
        t2.join();
        results[0] += t2.result();
        t2.purge();
      } catch (InterruptedException e) {} 
      // Recording waits until both joins have returned, so each result is read after actor2 has
      // written it.
      for (int i = 0; i < size; i++) {
        LL_Result r = rs[i];
        result.record(r, 1);
      }
      long tEnd = System.nanoTime();
      long endAlloc = AllocProfileSupport.getAllocatedBytes();
      // This total covers the arrays and objects built above as well, on top of the per-thread
      // figures already added.
      results[0] += (endAlloc - startAlloc);
      results[1] += (tEnd - tStart);
    }
  }

  /**
   * The estimator records into the same counter, so batch results count alongside the single
   * sanity run.
   */
  private void evbelix_sanityCheck_Resource(Counter<LL_Result> result) throws Throwable {
    TestResourceEstimator estimate = new TestResourceEstimator(result);
    config.adjustStrideCount(estimate);
  }

  @Override
  public ArrayList<CounterThread<LL_Result>> internalRun() {
    // For example, strideSize 100 and strideCount 10 give 1000 pairs, walked by both threads in 10
    // strides.
    int size = config.strideSize * config.strideCount;
    LoadLoadFenceString[] ss = new LoadLoadFenceString[size];
    LL_Result[] rs = new LL_Result[size];
    for (int i = 0; i < size; i++) {
      ss[i] = new LoadLoadFenceString();
      rs[i] = new LL_Result();
    }
    // The first sync is built with false, so the first pass always ends in reinit and not in the
    // final drain.
    workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
    control.stopping = false;
    // A failed bind here is ignored; each worker still binds itself to its own localAffinityMap
    // entry.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // Do nothing.
      }
    }
    ArrayList<CounterThread<LL_Result>> threads = new ArrayList<>(2);
    // The test argument is passed as null to both workers.
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    for (CounterThread<LL_Result> t : threads) {
      t.start();
    }
    // With time 0 or less, stopping is set at once. Workers still finish the first pass under the
    // initial sync, and the sync that replaces it carries stopping = true, so the second pass ends
    // with the final drain.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {}
    }
    // The threads are returned still running; they stop on their own at the end of a pass.
    control.stopping = true;
    return threads;
  }

  /**
   * Records, without clearing, the slice of results owned by threadNum, so the two threads split
   * the array between them.
   */
  public static void evbelix_ni_consume_final(Counter<LL_Result> result, LoadLoadFenceString[] ss, LL_Result[] rs, LoadLoadFenceString test, int size, int threadNum) {
    // Drain the results
    int from = size * threadNum / 2;
    // Thread 0 gets [0, size/2) and thread 1 gets [size/2, size); with size 7 that is [0, 3) and
    // [3, 7), so every index is drained exactly once.
    int to = size * (threadNum + 1) / 2;
    for (int index = from; index < to; index++) {
      LL_Result r = rs[index];
      LoadLoadFenceString s = ss[index];
      result.record(r, 1);
    }
  }

  /**
   * Same slicing as the final drain, but it also resets each instance and result for the next
   * pass.
   */
  public static void evbelix_consume_reinit(Counter<LL_Result> result, LoadLoadFenceString[] ss, LL_Result[] rs, LoadLoadFenceString test, int size, int threadNum) {
    int from = size * threadNum / 2;
    int to = size * (threadNum + 1) / 2;
    for (int index = from; index < to; index++) {
      LL_Result r = rs[index];
      LoadLoadFenceString s = ss[index];
      // The state is nulled before the next pass so that actor1 and actor2 start again from null
      // fields.
      s.x = null;
      s.field = null;
      result.record(r, 1);
      // These are cleared only after record, so the count reflects this pass's values and the next
      // pass starts from null.
      r.r1 = null;
      r.r2 = null;
    }
  }

  /**
   * Inner, not static, so it reads config, control and the shared workerSync of the enclosing
   * runner.
   */
  public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
    LoadLoadFenceString[] ss;
    LL_Result[] rs;
    LoadLoadFenceString test;
    
    public EvbelixThread_actor1(LoadLoadFenceString[] ss, LL_Result[] rs, LoadLoadFenceString test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }
    @Override
    public Counter<LL_Result> internalRun() {
      return evbelix_iteration_actor1();
    }
    private Counter<LL_Result> evbelix_iteration_actor1() {
      // Thread index 0 selects both the affinity entry and the first half of the array to drain.
      int size = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      int threadNum = 0;
      Counter<LL_Result> result = new Counter<>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[threadNum]);
      }
      outer:
      while (true) {
        // The sync is captured once per pass; a replacement installed during this pass is used
        // only from the next pass.
        WorkerSync sync = workerSync;
        int workerSyncPhase = 0;
        for (int index = 0; index < size; index += strideSize) {
          evbelix_stride_actor1(index, index + strideSize);
          // The phase grows by two per stride, reaching 2 * strideCount by the end of a pass, and
          // both workers pass the same sequence.
          workerSyncPhase += 2;
          sync.awaitCheckpoint(workerSyncPhase);
        }
        // A stopping flag on this pass's sync leads to the final drain and exit instead of another
        // pass.
        if (sync.stopping) {
          LoadLoadFenceString_evbelix.evbelix_ni_consume_final(result, ss, rs, test, size, threadNum);
          break outer;
        }
        // The reinit step has to finish before postUpdate, so the other thread cannot start the
        // next pass on uncleared entries.
        LoadLoadFenceString_evbelix.evbelix_consume_reinit(result, ss, rs, test, size, threadNum);
        // Only one thread wins tryStartUpdate and builds the next sync, capturing control.stopping
        // as it stands at that moment.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        // Both threads call this whether or not they won the update.
        sync.postUpdate();
      }
      return result;
    }
    private void evbelix_stride_actor1(int from, int to) {
      LoadLoadFenceString[] ss = this.ss;
      LL_Result[] rs = this.rs;
      for (int index = from; index < to; index++) {
        LoadLoadFenceString s = ss[index];
        s.actor1();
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
   * Mirror of actor1 with thread index 1: it calls actor2 with the paired result and drains the
   * second half of the array.
   */
  public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
    LoadLoadFenceString[] ss;
    LL_Result[] rs;
    LoadLoadFenceString test;
    public EvbelixThread_actor2(LoadLoadFenceString[] ss, LL_Result[] rs, LoadLoadFenceString test) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }
    @Override
    public Counter<LL_Result> internalRun() {
      return evbelix_iteration_actor2();
    }
    private Counter<LL_Result> evbelix_iteration_actor2() {
      int size = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      int threadNum = 1;
      Counter<LL_Result> result = new Counter<>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[threadNum]);
      }
      outer:
      while (true) {
        WorkerSync sync = workerSync;
        int workerSyncPhase = 0;
        for (int index = 0; index < size; index += strideSize) {
          evbelix_stride_actor2(index, index + strideSize);
          workerSyncPhase += 2;
          sync.awaitCheckpoint(workerSyncPhase);
        }
        if (sync.stopping) {
          LoadLoadFenceString_evbelix.evbelix_ni_consume_final(result, ss, rs, test, size, threadNum);
          break outer;
        }
        LoadLoadFenceString_evbelix.evbelix_consume_reinit(result, ss, rs, test, size, threadNum);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
      return result;
    }
    private void evbelix_stride_actor2(int from, int to) {
      LoadLoadFenceString[] ss = this.ss;
      LL_Result[] rs = this.rs;
      for (int index = from; index < to; index++) {
        LoadLoadFenceString s = ss[index];
        LL_Result r = rs[index];
        int trap = r.evbelix_trap;
        s.actor2(r);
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
