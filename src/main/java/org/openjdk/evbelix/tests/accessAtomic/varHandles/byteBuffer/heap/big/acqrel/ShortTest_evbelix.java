/*
 * Runs a two-actor concurrency test on ShortTest objects. A sanity pass first runs each actor
 * once, then times and sizes batches so the stride count can be tuned. The main run builds len =
 * strideSize * strideCount test and result pairs and starts two worker threads. Both workers sweep
 * the whole array stride by stride and meet at a checkpoint after each stride through the shared
 * workerSync. After each full sweep each worker records and resets its own half of the results,
 * until the stopping flag the main thread raises after the configured time reaches them.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.acqrel;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.S_Result;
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

public final class ShortTest_evbelix extends Runner<S_Result> {

  /**
   * Synchronizer for the current generation, shared by both workers. Each worker reads it once per
   * generation, and the worker whose tryStartUpdate succeeds writes a replacement while the other
   * may be reading it.
   */
  volatile WorkerSync workerSync;

  public ShortTest_evbelix(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<S_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Runs actor1 once on the shared instance. The t and r references are only held until purge
   * clears them.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {

    ShortTest t;
    ShortTest s;
    S_Result r;

    public EvbelixThread_APICheck_actor1(ShortTest t, ShortTest s, S_Result r) {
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
   * Runs actor2 once, writing into the shared result r.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {

    ShortTest t;
    ShortTest s;
    S_Result r;

    public EvbelixThread_APICheck_actor2(ShortTest t, ShortTest s, S_Result r) {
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
   * Runs both actors in parallel on one fresh ShortTest and S_Result, rethrows anything either
   * thread captured, and records the single result with count 1.
   */
  private void evbelix_sanityCheck_API(Counter<S_Result> counter) throws Throwable {
    ShortTest s = new ShortTest();
    S_Result r = new S_Result();
    VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, s, r);
    thread1.start();
    thread2.start();
    thread1.join();
      // A failure captured by thread1 is thrown here, before thread2 is joined or purged.
      if (thread1.throwable() != null) { throw thread1.throwable(); } thread1.purge();
    thread2.join();
      if (thread2.throwable() != null) { throw thread2.throwable(); } thread2.purge();
    counter.record(r, 1L);
  }

  /**
   * Calls actor1 on the first size elements and returns the difference in AllocProfileSupport's
   * allocated-byte reading taken around that loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

    ShortTest[] ss;
    S_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(ShortTest[] ss, S_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startObj = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startObj;
    }

    private void evbelix_check_actor1(ShortTest[] ss, S_Result[] rs, int size) {
      ShortTest[] a = ss;
      for (int i = 0; i < size; i++) {
        a[i].actor1();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Counterpart of the actor1 batch thread: calls actor2 with the result slot at the same index.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

    ShortTest[] ss;
    S_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(ShortTest[] ss, S_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startObj = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startObj;
    }

    private void evbelix_check_actor2(ShortTest[] ss, S_Result[] rs, int size) {
      ShortTest[] a = ss;
      S_Result[] r = rs;
      for (int i = 0; i < size; i++) {
        a[i].actor2(r[i]);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Estimator handed to adjustStrideCount. Each runWith call builds count fresh pairs, runs both
   * actors over them in parallel, and records every result.
   */
  private static class TestResourceEstimator implements ResourceEstimator {

    final Counter<S_Result> counter;

    public TestResourceEstimator(Counter<S_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int count, long[] objBytesMsec) {
      long startMsec = System.nanoTime();
      long startObj = AllocProfileSupport.getAllocatedBytes();
      ShortTest[] a = new ShortTest[count];
      S_Result[] r = new S_Result[count];
      for (int i = 0; i < count; i++) {
        ShortTest s = new ShortTest();
        S_Result ri = new S_Result();

        a[i] = s;
        r[i] = ri;
      }
      LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(a, r, count);
      LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(a, r, count);

      thread1.start();
      thread2.start();
      // If a join is interrupted, that thread's byte count and purge are skipped.
      try { thread1.join(); objBytesMsec[0] += thread1.result(); thread1.purge(); } catch (InterruptedException ie) {}
      try { thread2.join(); objBytesMsec[0] += thread2.result(); thread2.purge(); } catch (InterruptedException ie) {}

      for (int i = 0; i < count; i++) {
        counter.record(r[i], 1L);
      }

      long stopMsec = System.nanoTime();
      long stopObj = AllocProfileSupport.getAllocatedBytes();
      // The whole-method allocation reading is added on top of the per-thread amounts already
      // added.
      objBytesMsec[0] += stopObj - startObj;
      objBytesMsec[1] += (stopMsec - startMsec);
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<S_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  @Override
  public ArrayList<CounterThread<S_Result>> internalRun() {
      // Total slots in the array; for example, strideSize 5 and strideCount 4 give 20 test/result
      // pairs.
      int len = config.strideSize * config.strideCount;

      ShortTest[] a = new ShortTest[len];
      S_Result[] r = new S_Result[len];

      for (int c = 0; c < len; c++) {
        a[c] = new ShortTest();
        r[c] = new S_Result();
      }

      // The first generation's sync is built for two workers with stopping false. Later ones take
      // control.stopping at the time they are built.
      workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
      control.stopping = false;

      if (config.localAffinity) {
        try {
          // A binding failure is ignored, and the run goes on unbound.
          AffinitySupport.tryBind();
        } catch (Exception e) {
          // failed to bind, continue.
        }
      }

      ArrayList<CounterThread<S_Result>> threads = new ArrayList<>(2);
      threads.add(new EvbelixThread_actor1(a, r, null));
      threads.add(new EvbelixThread_actor2(a, r, null));

      for (CounterThread<S_Result> ct : threads) ct.start();

      // When time is zero or negative there is no sleep, and stopping is raised right after the
      // threads start.
      if (config.time > 0) {
        try{
          TimeUnit.MILLISECONDS.sleep(config.time);
        } catch(InterruptedException e) {
        }
      }

      control.stopping = true;

      // The threads are returned still running. Nothing here joins them.
      return threads;
  }

  /**
   * Records the results of half number off, without resetting them. For len 10, off 0 covers 0..4
   * and off 1 covers 5..9; for len 7 they cover 0..2 and 3..6, so the halves meet with no gap or
   * overlap.
   */
  public static void evbelix_ni_consume_final(Counter<S_Result> counter, ShortTest[] ss, S_Result[] rs, ShortTest test, int len, int off) {
    int mask = off * len / 2;
    int newmask = (off + 1) * len / 2;
    for (int s = mask; s < newmask; s++) {
      S_Result r1 = rs[s];
      ShortTest t = ss[s];
      counter.record(r1, 1);
    }
  }

  /**
   * Same split as the final consume, but each visited slot also gets a new ShortTest and its r1 is
   * zeroed, so the next generation starts from fresh state.
   */
  public static void evbelix_consume_reinit(Counter<S_Result> counter, ShortTest[] ss, S_Result[] rs, ShortTest test, int len, int off) {
    int mask = off * len / 2;
    int newmask = (off + 1) * len / 2;
    for (int s = mask; s < newmask; s++) {
      S_Result r1 = rs[s];
      ShortTest t = ss[s];
      ss[s] = new ShortTest();
      counter.record(r1, 1);
      r1.r1 = 0;
    }
  }

  /**
   * Worker that calls actor1 over the full array and owns the first half of the results.
   */
  public class EvbelixThread_actor1 extends CounterThread<S_Result> {

    ShortTest[] ss;
    S_Result[] rs;
    ShortTest test;

    public EvbelixThread_actor1(ShortTest[] ss, S_Result[] rs, ShortTest test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<S_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private Counter<S_Result> evbelix_iteration_actor1() {
      int len = config.strideSize * config.strideCount;
      int stride = config.strideSize;

      Counter<S_Result> counter = new Counter<>();

      if (config.localAffinity) {
        // Bound to the first entry of localAffinityMap. The actor2 worker uses the second.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }

      while (true) {
        // Generation cycle
        WorkerSync ws = workerSync;

        // Interleaved claim pass-through
        int claim = 0;
        // Every worker covers every stride. For len 20 and stride 5 there are four strides with
        // claims 2, 4, 6 and 8, stepping by two, the worker count given to WorkerSync.
        for (int s = 0; s < len; s += stride) {
          evbelix_stride_actor1(s, s + stride);
          claim += 2;
          ws.awaitCheckpoint(claim);
        }

        // Stopping is checked only after a full sweep. The last generation's results are recorded
        // but not reset.
        if (ws.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, len, 0);
          break;
        }

        // This half is recorded and reset before the update handshake below.
        evbelix_consume_reinit(counter, ss, rs, null, len, 0);

        // See if we should start the new generation
        if (ws.tryStartUpdate()) {
          // The new sync captures control.stopping at this moment, so the generation after the
          // main thread raises it sees stopping.
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }

        ws.postUpdate();
      }

      return counter;
    }

    private void evbelix_stride_actor1(int c, int newc) {
      ShortTest[] a = ss;
      S_Result[] r = rs;
      for (int s = c; s < newc; s++) {
        a[s].actor1();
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
   * Worker that calls actor2 with each slot's result and owns the second half of the results.
   */
  public class EvbelixThread_actor2 extends CounterThread<S_Result> {

    ShortTest[] ss;
    S_Result[] rs;
    ShortTest test;

    public EvbelixThread_actor2(ShortTest[] ss, S_Result[] rs, ShortTest test) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<S_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<S_Result> evbelix_iteration_actor2() {
      int len = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<S_Result> counter = new Counter<>();

      if (config.localAffinity) {
        // Bound to the second entry of localAffinityMap.
        AffinitySupport.bind(config.localAffinityMap[1]);
      }

      while (true) {
        // Generation cycle
        WorkerSync ws = workerSync;
  
        // Interleaved claim pass-through
        int claim = 0;
        for (int s = 0; s < len; s += stride) {
          evbelix_stride_actor2(s, s + stride);
          claim += 2;
          ws.awaitCheckpoint(claim);
        }

        if (ws.stopping) {
          // Offset 1 selects the upper half, from len/2 to len.
          evbelix_ni_consume_final(counter, ss, rs, null, len, 1);
          break;
        }

        evbelix_consume_reinit(counter, ss, rs, null, len, 1);

        // See if we should start the new generation
        if (ws.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }

        ws.postUpdate();
      }

      return counter;
    }

    /**
     * Each actor2 call receives the result slot at the same index as its test object.
     */
    private void evbelix_stride_actor2(int c, int newc) {
      ShortTest[] a = ss;
      S_Result[] r = rs;
      for (int s = c; s < newc; s++) {
        ShortTest   t  = a[s];
        S_Result r0 = r[s];
        int evbelix_trap = r0.evbelix_trap;
        t.actor2(r0);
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
