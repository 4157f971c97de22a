/*
 * Runs a four-actor concurrency test over arrays of test objects and result holders, counting how
 * often each outcome occurs. sanityCheck first runs each actor once on its own thread against one
 * shared instance, then runs a resource estimate whose allocation and time figures go to
 * config.adjustStrideCount. internalRun allocates strideSize*strideCount object/result pairs,
 * starts four CounterThreads, sleeps for config.time milliseconds and then sets control.stopping.
 * Each worker walks the whole array in strides and waits on the shared WorkerSync after each
 * stride. After each full pass it consumes its quarter of the results, and the shared workerSync
 * field is replaced by one worker per pass.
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

public final class L1_L1__S1__S1_S2__S2_Test_jcstress extends Runner<IIII_Result> {

  /**
   * Shared by all four workers and volatile, so a replacement written by one worker after a pass
   * is visible when the others reread it at the top of their loop. Each pass works only with the
   * object it read at its start.
   */
  volatile WorkerSync workerSync;

  public L1_L1__S1__S1_S2__S2_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Each API-check thread calls one actor method once on the shared test instance; of the four,
   * only actor1 is handed the result object.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_L1__S1__S1_S2__S2_Test t;
    L1_L1__S1__S1_S2__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor1(L1_L1__S1__S1_S2__S2_Test t, L1_L1__S1__S1_S2__S2_Test s, IIII_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      s.actor1(r);
    }

    /**
     * Drops the references so the test instance and result can be collected once the thread has
     * been joined.
     */
    @Override
    public void purge() {
      t = null;
      s = null;
      r = null;
    }
  }

  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_L1__S1__S1_S2__S2_Test t;
    L1_L1__S1__S1_S2__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor2(L1_L1__S1__S1_S2__S2_Test t, L1_L1__S1__S1_S2__S2_Test s, IIII_Result r) {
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

  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    L1_L1__S1__S1_S2__S2_Test t;
    L1_L1__S1__S1_S2__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor3(L1_L1__S1__S1_S2__S2_Test t, L1_L1__S1__S1_S2__S2_Test s, IIII_Result r) {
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

  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    L1_L1__S1__S1_S2__S2_Test t;
    L1_L1__S1__S1_S2__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor4(L1_L1__S1__S1_S2__S2_Test t, L1_L1__S1__S1_S2__S2_Test s, IIII_Result r) {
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
   * All four actors run concurrently on the same instance and result, and are joined in order; the
   * first failure in join order is rethrown. arbiter runs only after every thread has been joined,
   * so it sees the actors' completed writes (Thread.join gives happens-before). Exactly one result
   * is recorded with count 1.
   */
  private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {

    L1_L1__S1__S1_S2__S2_Test s = new L1_L1__S1__S1_S2__S2_Test();
    IIII_Result r = new IIII_Result();

    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
    VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
    VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

    t1.start();
    t2.start();
    t3.start();
    t4.start();
    t1.join();
    // throwable() holds whatever internalRun threw; rethrowing here skips the purge of this thread
    // and the joins of the later ones.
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

    s.arbiter(r);
    counter.record(r, 1L);
  }

  /**
   * Runs actor1 over the first size entries and returns the bytes this thread allocated during
   * that loop, taken as the difference of two AllocProfileSupport readings; for example, readings
   * of 1000 and 1400 give 400.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_L1__S1__S1_S2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(L1_L1__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      // The reading is taken inside internalRun, so it reflects this worker thread's allocation
      // rather than the thread that started it.
      long startMem = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startMem;
    }

    private void evbelix_check_actor1(L1_L1__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
   * Same measurement as the actor1 check thread, but actor2 takes no result, so rs is carried only
   * to be purged.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_L1__S1__S1_S2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(L1_L1__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startMem = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startMem;
    }

    private void evbelix_check_actor2(L1_L1__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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

  /**
   * Same measurement pattern, running actor3 over every index below size.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_L1__S1__S1_S2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(L1_L1__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startMem = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startMem;
    }

    private void evbelix_check_actor3(L1_L1__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
   * Same measurement pattern, running actor4 over every index below size.
   */
  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    L1_L1__S1__S1_S2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor4(L1_L1__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startMem = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startMem;
    }

    private void evbelix_check_actor4(L1_L1__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
   * For a given size, builds fresh arrays, runs all four actors over them concurrently, arbitrates
   * and records every result, and adds allocated bytes into results[0] and elapsed nanoseconds
   * into results[1]. Both slots are updated with +=, so repeated calls with the same array
   * accumulate.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<IIII_Result> counter;

    public TestResourceEstimator(Counter<IIII_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] results) {
      final long startTime = System.nanoTime();
      // These readings are taken on the calling thread, so endMem - startMem covers the array
      // setup, arbiter and record work done here, while each worker's own allocation is added
      // separately from its result().
      final long startMem = AllocProfileSupport.getAllocatedBytes();

      final L1_L1__S1__S1_S2__S2_Test[] ss = new L1_L1__S1__S1_S2__S2_Test[size];
      final IIII_Result[] rs = new IIII_Result[size];
      for (int i = 0; i < size; i++) {
        ss[i] = new L1_L1__S1__S1_S2__S2_Test();
        rs[i] = new IIII_Result();
      }

      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
      LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
      t1.start();
      t2.start();
      t3.start();
      t4.start();

      // If the join is interrupted, that thread's bytes are not added and it is not purged, but
      // the remaining joins are still attempted.
      try {
        t1.join();
        results[0] += t1.result();
        t1.purge();
      } catch (InterruptedException e) {
        // nothing to do here
      }
      try {
        t2.join();
        results[0] += t2.result();
        t2.purge();
      } catch (InterruptedException e) {
        // nothing to do here
      }
      try {
        t3.join();
        results[0] += t3.result();
        t3.purge();
      } catch (InterruptedException e) {
        // nothing to do here
      }
      try {
        t4.join();
        results[0] += t4.result();
        t4.purge();
      } catch (InterruptedException e) {
        // nothing to do here
      }

      // Arbiters run only after the four join attempts; all arbiters finish before any result is
      // recorded.
      for (int i = 0; i < size; i++) {
        ss[i].arbiter(rs[i]);
      }
      for (int i = 0; i < size; i++) {
        counter.record(rs[i], 1);
      }

      final long endTime = System.nanoTime();
      final long endMem = AllocProfileSupport.getAllocatedBytes();

      // Total bytes are the workers' sum plus this thread's own delta; for example, workers
      // reporting 100, 0, 0, 0 and a local delta of 5000 add 5100.
      results[0] += (endMem - startMem);
      results[1] += endTime - startTime;
    }
  }

  /**
   * The counter passed in receives every result recorded by whatever estimator runs
   * adjustStrideCount performs.
   */
  private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
    ResourceEstimator estimator = new TestResourceEstimator(counter);
    config.adjustStrideCount(estimator);
  }

  @Override
  public ArrayList<CounterThread<IIII_Result>> internalRun() {
    // For example, strideSize 64 and strideCount 10 give 640 pairs; every worker recomputes the
    // same size from config, so the arrays and the workers' loops agree.
    int size = config.strideSize * config.strideCount;
    final L1_L1__S1__S1_S2__S2_Test[] ss = new L1_L1__S1__S1_S2__S2_Test[size];
    final IIII_Result[] rs = new IIII_Result[size];
    for (int i = 0; i < size; i++) {
      ss[i] = new L1_L1__S1__S1_S2__S2_Test();
      rs[i] = new IIII_Result();
    }

    // The first WorkerSync is created not stopping for four parties, and control.stopping is
    // cleared so replacements created during the run are not stopping until the sleep ends.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    control.stopping = false;

    // A binding failure is swallowed and the run continues unbound.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // Abandon if caught.
      }
    }

    ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
    // The last argument is null because the workers take their instances from ss by index.
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    threads.add(new EvbelixThread_actor4(ss, rs, null));
    for (CounterThread t : threads) {
      t.start();
    }

    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // Pass on, finish this test iteration.
      }
    }

    // Setting the flag does not end the current pass: a worker copies it into the next WorkerSync
    // it creates, and workers return only after a pass whose WorkerSync was created with this flag
    // true.
    control.stopping = true;
    return threads;
  }

  /**
   * Splits the indices into four contiguous slices by myId with start = size*myId/4 and end =
   * size*(myId+1)/4; for size 10 the slices are [0,2), [2,5), [5,7) and [7,10), covering each
   * index once. Used on the last pass, so nothing is reset after arbitrating and recording.
   */
  public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L1__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1__S1_S2__S2_Test test, int size, int myId) {
    int start, end;
    start = size * myId / 4;
    end = size * (myId + 1) / 4;
    for (int i = start; i < end; i++) {
      IIII_Result rs_local = rs[i];
      ss[i].arbiter(rs_local);
      counter.record(rs_local, 1);
    }
  }

  /**
   * Uses the same four-way slicing as the final consume, but after arbitrating and recording it
   * sets x1, x2 and r1 to r4 back to zero, so the next pass starts every pair from that state. The
   * test fields are cleared only after arbiter has read them, and the result fields only after
   * counter.record has been called with them.
   */
  public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L1__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1__S1_S2__S2_Test test, int size, int myId) {
    int start, end;
    start = size * myId / 4;
    end = size * (myId + 1) / 4;
    for (int i = start; i < end; i++) {
      IIII_Result rs_local = rs[i];
      L1_L1__S1__S1_S2__S2_Test ss_local = ss[i];
      ss_local.arbiter(rs_local);
      ss_local.x1 = 0;
      ss_local.x2 = 0;

      counter.record(rs_local, 1);
      rs_local.r1 = 0;
      rs_local.r2 = 0;
      rs_local.r3 = 0;
      rs_local.r4 = 0;
    }
  }

  /**
   * Worker running actor1; threadId 0 selects both its affinity slot and its consume slice, and
   * its counter is returned only after a stopping pass.
   */
  public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
    L1_L1__S1__S1_S2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L1__S1__S1_S2__S2_Test s;

    public EvbelixThread_actor1(L1_L1__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1__S1_S2__S2_Test s) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private Counter<IIII_Result> evbelix_iteration_actor1() {
      final int size = config.strideSize * config.strideCount;
      final int stride = config.strideSize;

      final Counter<IIII_Result> counter = new Counter<>();
      final int threadId = 0;

      if (config.localAffinity) {
        // The bind happens on the worker thread itself, once, before the first pass.
        AffinitySupport.bind(config.localAffinityMap[threadId]);
      }

      while (true) {
        // Read once per pass, so a replacement published mid-pass by another worker is not used
        // until the next pass.
        WorkerSync sync = workerSync;

        int k = 0;
        // After each stride the worker waits on the sync with k, which grows by 4 per stride; with
        // strideCount 10 the values passed are 4, 8, up to 40.
        for (int i = 0; i < size; i += stride) {
          evbelix_stride_actor1(i, i + stride);
          k += 4;
          sync.awaitCheckpoint(k);
        }

        // Taken from the WorkerSync used for this pass, not from control.stopping directly.
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, size,threadId);
          return counter;
        } else {
          // Results are consumed and reset in this worker's slice only; other slices belong to the
          // other three workers.
          evbelix_consume_reinit(counter, ss, rs, null, size,threadId);
          // Only the worker whose tryStartUpdate succeeds publishes the next WorkerSync, built
          // from the current control.stopping; every worker then calls postUpdate.
          if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      }
    }

    private void evbelix_stride_actor1(int start, int end) {
      L1_L1__S1__S1_S2__S2_Test[] ss_local = ss;
      IIII_Result[] rs_local = rs;
      for (int i = start; i < end; i++) {
        L1_L1__S1__S1_S2__S2_Test s = ss_local[i];
        IIII_Result r = rs_local[i];

        int trap = r.evbelix_trap;
        // actor1 is the one actor given the result object, so only this worker writes results
        // during a pass.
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
   * Worker running actor2 with threadId 1; its loop and consume steps match those of the actor1
   * worker.
   */
  public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
    L1_L1__S1__S1_S2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L1__S1__S1_S2__S2_Test s;

    public EvbelixThread_actor2(L1_L1__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1__S1_S2__S2_Test s) {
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
      final int stride = config.strideSize;

      final Counter<IIII_Result> counter = new Counter<>();
      final int threadId = 1;

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[threadId]);
      }

      while (true) {
        WorkerSync sync = workerSync;

        int k = 0;
        for (int i = 0; i < size; i += stride) {
          // Each stride covers indices [i, i+stride), so the last stride ends exactly at size
          // because size is a multiple of stride.
          evbelix_stride_actor2(i, i + stride);
          k += 4;
          sync.awaitCheckpoint(k);
        }

        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, size,threadId);
          return counter;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, size,threadId);
          if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      }
    }

    /**
     * actor2 takes no result, so only ss is indexed here.
     */
    private void evbelix_stride_actor2(int start, int end) {
      L1_L1__S1__S1_S2__S2_Test[] ss_local = ss;
      IIII_Result[] rs_local = rs;
      for (int i = start; i < end; i++) {
        L1_L1__S1__S1_S2__S2_Test s = ss_local[i];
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
   * Worker running actor3 with threadId 2, following the same per-pass checkpoint and consume
   * sequence.
   */
  public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
    L1_L1__S1__S1_S2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L1__S1__S1_S2__S2_Test s;

    public EvbelixThread_actor3(L1_L1__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1__S1_S2__S2_Test s) {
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
      final int stride = config.strideSize;

      final Counter<IIII_Result> counter = new Counter<>();
      final int threadId = 2;

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[threadId]);
      }

      while (true) {
        WorkerSync sync = workerSync;

        int k = 0;
        for (int i = 0; i < size; i += stride) {
          evbelix_stride_actor3(i, i + stride);
          k += 4;
          sync.awaitCheckpoint(k);
        }

        if (sync.stopping) {
          // Consumes the third slice, from size*2/4 to size*3/4, and returns this worker's
          // counter.
          evbelix_ni_consume_final(counter, ss, rs, null, size,threadId);
          return counter;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, size,threadId);
          if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      }
    }

    /**
     * Calls actor3 on every instance in the stride; no result object is involved.
     */
    private void evbelix_stride_actor3(int start, int end) {
      L1_L1__S1__S1_S2__S2_Test[] ss_local = ss;
      IIII_Result[] rs_local = rs;
      for (int i = start; i < end; i++) {
        L1_L1__S1__S1_S2__S2_Test s = ss_local[i];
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
   * Worker running actor4 with threadId 3, which owns the last slice from size*3/4 up to size.
   */
  public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
    L1_L1__S1__S1_S2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L1__S1__S1_S2__S2_Test s;

    public EvbelixThread_actor4(L1_L1__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1__S1_S2__S2_Test s) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor4();
    }

    private Counter<IIII_Result> evbelix_iteration_actor4() {
      final int size = config.strideSize * config.strideCount;
      final int stride = config.strideSize;

      final Counter<IIII_Result> counter = new Counter<>();
      final int threadId = 3;

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[threadId]);
      }

      while (true) {
        WorkerSync sync = workerSync;

        int k = 0;
        for (int i = 0; i < size; i += stride) {
          evbelix_stride_actor4(i, i + stride);
          k += 4;
          sync.awaitCheckpoint(k);
        }

        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, size,threadId);
          return counter;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, size,threadId);
          // Whichever of the four workers wins tryStartUpdate creates the replacement; the others
          // keep the old sync until their next loop iteration reads the field.
          if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      }
    }

    /**
     * Calls actor4 on every instance in the stride; no result object is involved.
     */
    private void evbelix_stride_actor4(int start, int end) {
      L1_L1__S1__S1_S2__S2_Test[] ss_local = ss;
      IIII_Result[] rs_local = rs;
      for (int i = start; i < end; i++) {
        L1_L1__S1__S1_S2__S2_Test s = ss_local[i];
        s.actor4();
      }
    }

    /**
     * Clears the arrays and instance so they can be collected once the runner is done with this
     * thread.
     */
    @Override
    public void purge() {
      ss = null;
      rs = null;
      s = null;
    }

  }

}
