/*
 * Runs the two actor methods of WeakCompareAndSetReleaseInt at the same time on two threads, then
 * calls arbiter1 on each instance and tallies its ZZI_Result outcome in a Counter. sanityCheck
 * runs one instance on fresh threads, then hands a resource estimator to config.adjustStrideCount.
 * internalRun fills arrays of strideSize*strideCount instances and results, starts one
 * CounterThread per actor, sleeps for config.time, then raises control.stopping. Each worker walks
 * the arrays stride by stride, meeting the other at WorkerSync checkpoints. At the end of a round
 * each worker arbitrates and records half of the slots, and either returns its counter or resets
 * its half and waits on a replacement WorkerSync.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.big.WeakCASContendStrongTest;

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

public final class WeakCompareAndSetReleaseInt_evbelix extends Runner<ZZI_Result> {
  /**
   * Replaced at the end of each round; workers copy it into a local at the start of a round, so a
   * round runs against one WorkerSync from start to end.
   */
  volatile WorkerSync workerSync;

  public WeakCompareAndSetReleaseInt_evbelix(ForkedTestConfig config) {
    super(config);
  }

  /**
   * The single-instance API run comes first, so an exception from an actor or the arbiter surfaces
   * before any sizing work starts.
   */
  @Override
  public void sanityCheck(Counter<ZZI_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    WeakCompareAndSetReleaseInt t;
    WeakCompareAndSetReleaseInt s;
    ZZI_Result r;

    public EvbelixThread_APICheck_actor1(WeakCompareAndSetReleaseInt t, WeakCompareAndSetReleaseInt s, ZZI_Result r) {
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
    WeakCompareAndSetReleaseInt t;
    WeakCompareAndSetReleaseInt s;
    ZZI_Result r;

    public EvbelixThread_APICheck_actor2(WeakCompareAndSetReleaseInt t, WeakCompareAndSetReleaseInt s, ZZI_Result r) {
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

  private void evbelix_sanityCheck_API(Counter<ZZI_Result> counter) throws Throwable {
    WeakCompareAndSetReleaseInt s = new WeakCompareAndSetReleaseInt();
    ZZI_Result r = new ZZI_Result();
    // The first argument is null; internalRun only touches s and r.
    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
    t1.start();
    t2.start();
    // t1 is joined and its throwable rethrown before t2 is joined, so if actor1 fails, actor2's
    // error is never checked.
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
    // arbiter1 runs only after both joins, so it sees every write both actors made to s and r.
    s.arbiter1(r);
    counter.record(r, 1);
  }

  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    WeakCompareAndSetReleaseInt[] ss;
    ZZI_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      // The thread's own result is the number of bytes it allocated while running its loop.
      long sum = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return (AllocProfileSupport.getAllocatedBytes() - sum);
    }

    private void evbelix_check_actor1(WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        ss[c].actor1(rs[c]);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    WeakCompareAndSetReleaseInt[] ss;
    ZZI_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long sum = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return (AllocProfileSupport.getAllocatedBytes() - sum);
    }

    private void evbelix_check_actor2(WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        ss[c].actor2(rs[c]);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<ZZI_Result> counter;
    public TestResourceEstimator(Counter<ZZI_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] data) {
      // around iteration
      long curBytes = System.nanoTime();
      long allBytes = AllocProfileSupport.getAllocatedBytes();

      // counted loop iteration
      WeakCompareAndSetReleaseInt[] ss = new WeakCompareAndSetReleaseInt[size];
      ZZI_Result[] rs = new ZZI_Result[size];
      for (int c1 = 0; c1 < size; c1++) {
        WeakCompareAndSetReleaseInt s = new WeakCompareAndSetReleaseInt();
        rs[c1] = new ZZI_Result();
        ss[c1] = s;
      }
      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      t1.start();
      t2.start();
      try {
        t1.join();
        // If a join is interrupted, that thread's byte count is not added and purge is skipped for
        // it.
        data[0] += t1.result();
        t1.purge();
      } catch (InterruptedException e) {
      }
      try {
        t2.join();
        data[0] += t2.result();
        t2.purge();
      } catch (InterruptedException e) {
      }
      // Every slot is arbitrated only after both threads have finished, then recorded once.
      for (int c1 = 0; c1 < size; c1++) {
        ss[c1].arbiter1(rs[c1]);
      }
      for (int c1 = 0; c1 < size; c1++) {
        counter.record(rs[c1], 1);
      }

      // around iteration
      long curTime = System.nanoTime();
      long curEndBytes = AllocProfileSupport.getAllocatedBytes();
      // data[0] gets the bytes from this whole call on top of the per-thread counts added above.
      data[0] += (curEndBytes - allBytes);
      data[1] += (curTime - curBytes);
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<ZZI_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  @Override
  public ArrayList<CounterThread<ZZI_Result>> internalRun() {
    // Each round covers this many slots; with strideSize 4 and strideCount 3 that is 12.
    final int _size = config.strideSize*config.strideCount;
    final WeakCompareAndSetReleaseInt[] ss = new WeakCompareAndSetReleaseInt[_size];
    final ZZI_Result[] rs = new ZZI_Result[_size];
    for (int c = 0; c < _size; c++) {
      WeakCompareAndSetReleaseInt s = new WeakCompareAndSetReleaseInt();
      ss[c] = s;
      rs[c] = new ZZI_Result();
    }
    // Built with 2 to match the two worker threads added below, and with stopping false so the
    // first round is not the last.
    workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
    // Reset before the workers start; a later WorkerSync copies this flag, which is how the
    // workers learn when to stop.
    control.stopping = false;

    if (config.localAffinity) {
      // Failure to bind is ignored and the run goes on unbound.
      try { AffinitySupport.tryBind(); } catch (Exception e) { }
    }

    ArrayList<CounterThread<ZZI_Result>> list = new ArrayList<>(2);
    list.add(new EvbelixThread_actor1(ss, rs, null));
    list.add(new EvbelixThread_actor2(ss, rs, null));

    for (CounterThread<ZZI_Result> t : list) {
      t.start();
    }

    // All the worker threads are now running, let them loose for the stride

    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
      }
    }
    // The round that is running now still completes; the flag is passed on through the next
    // WorkerSync a worker creates.
    control.stopping = true;
    return list;
  }


  public static void evbelix_ni_consume_final(Counter<ZZI_Result> counter, WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, WeakCompareAndSetReleaseInt test, int size, int sa) {
    // Splits the slots between the two workers: with size 11, sa 0 covers 0 to 4 and sa 1 covers 5
    // to 10, so together they cover every slot exactly once.
    int chunkStart = sa * size / 2;
    int chunkEnd = (sa + 1) * size / 2;
    for (int c = chunkStart; c < chunkEnd; c++) {
      ZZI_Result r = rs[c];
      ss[c].arbiter1(r);
      counter.record(r, 1);
    }
  }

  public static void evbelix_consume_reinit(Counter<ZZI_Result> counter, WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, WeakCompareAndSetReleaseInt test, int size, int sa) {
    int chunkStart = sa * size / 2;
    int chunkEnd = (sa + 1) * size / 2;
    // Arbitrates and records each slot before replacing the instance, so the result describes the
    // finished round.
    for (int c = chunkStart; c < chunkEnd; c++) {
      ZZI_Result r = rs[c];
      ss[c].arbiter1(r);
      ss[c] = new WeakCompareAndSetReleaseInt();
      counter.record(r, 1);
      // Clears the result fields so the next round writes into false, false, 0 rather than old
      // values.
      r.r1 = false;
      r.r2 = false;
      r.r3 = 0;
    }
  }

  public class EvbelixThread_actor1 extends CounterThread<ZZI_Result> {
    WeakCompareAndSetReleaseInt[] ss;
    ZZI_Result[] rs;
    WeakCompareAndSetReleaseInt test;

    public EvbelixThread_actor1(WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, WeakCompareAndSetReleaseInt test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<ZZI_Result> internalRun() {
      // The counter it returns holds only the slots in this worker's half, summed over every
      // round.
      return evbelix_iteration_actor1();
    }

    private Counter<ZZI_Result> evbelix_iteration_actor1() {
      final int _size = config.strideSize*config.strideCount;
      final int _stride = config.strideSize;
      final Counter<ZZI_Result> _counter = new Counter<>();
      if (config.localAffinity) {
        // actor1 binds to entry 0 of localAffinityMap and actor2 to entry 1.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      for(;;) {
        WorkerSync _workerSync = workerSync;
        int start = 0;
        // With stride 4 and size 12, strides start at 0, 4 and 8 and the checkpoint values are 2,
        // 4 and 6; the loop relies on size being a whole number of strides.
        for (int c = 0; c < _size; c+=_stride) {
          evbelix_stride_actor1(c, c+_stride);
          start+=2;
          _workerSync.awaitCheckpoint(start);
        }
        // The stopping flag is read from the local copy, so both workers decide on the same
        // WorkerSync.
        if (_workerSync.stopping) {
          evbelix_ni_consume_final(_counter, ss, rs, null, _size, 0);
          return _counter;
        } else {
          // Each worker resets only its half, so the two workers never write the same slot while
          // consuming.
          evbelix_consume_reinit(_counter, ss, rs, null, _size, 0);
          // When tryStartUpdate returns true, this thread publishes a new WorkerSync carrying the
          // current control.stopping; postUpdate is called on the old one whether or not this
          // thread made the replacement.
          if (_workerSync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
          }
          _workerSync.postUpdate();
        }
      }
    }

    private void evbelix_stride_actor1(int start, int end) {
      WeakCompareAndSetReleaseInt[] ss = this.ss;
      ZZI_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
        // The slot is read through local copies of the array fields so purge cannot null them
        // mid-stride.
        WeakCompareAndSetReleaseInt s = ss[c];
        ZZI_Result r = rs[c];
        final int trap = r.evbelix_trap;
        s.actor1(r);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
  }

  public class EvbelixThread_actor2 extends CounterThread<ZZI_Result> {
    WeakCompareAndSetReleaseInt[] ss;
    ZZI_Result[] rs;
    WeakCompareAndSetReleaseInt test;

    public EvbelixThread_actor2(WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, WeakCompareAndSetReleaseInt test) {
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
      final int _size = config.strideSize*config.strideCount;
      final int _stride = config.strideSize;
      final Counter<ZZI_Result> _counter = new Counter<>();
      if (config.localAffinity) {
        // Binds to the second affinity entry, the counterpart of actor1's entry 0.
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      for(;;) {
        WorkerSync _workerSync = workerSync;
        int start = 0;
        for (int c = 0; c < _size; c+=_stride) {
          evbelix_stride_actor2(c, c+_stride);
          start+=2;
          _workerSync.awaitCheckpoint(start);
        }
        if (_workerSync.stopping) {
          // sa 1 picks the upper half of the slots, leaving the lower half to actor1.
          evbelix_ni_consume_final(_counter, ss, rs, null, _size, 1);
          return _counter;
        } else {
          evbelix_consume_reinit(_counter, ss, rs, null, _size, 1);
          if (_workerSync.tryStartUpdate()) {
            // A new WorkerSync is created only on the branch where tryStartUpdate returns true;
            // the flag it copies decides whether the next round is the last.
            workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
          }
          _workerSync.postUpdate();
        }
      }
    }

    private void evbelix_stride_actor2(int start, int end) {
      WeakCompareAndSetReleaseInt[] ss = this.ss;
      ZZI_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
        WeakCompareAndSetReleaseInt s = ss[c];
        ZZI_Result r = rs[c];
        final int trap = r.evbelix_trap;
        // Each slot pairs this actor2 call with actor1 on the same instance and result in the
        // other thread.
        s.actor2(r);
      }
    }

    @Override
    public void purge() {
      // Drops the array references so the arrays can be collected after the run.
      ss = null;
      rs = null;
      test = null;
    }
  }
}
