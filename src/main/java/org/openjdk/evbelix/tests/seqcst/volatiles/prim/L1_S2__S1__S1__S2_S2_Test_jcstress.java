/*
 * Drives a four-actor concurrency test on L1_S2__S1__S1__S2_S2_Test objects and tallies the
 * III_Result values its arbiter produces. sanityCheck first runs each actor once on one shared
 * instance, then hands a TestResourceEstimator to the config so runWith can measure allocation and
 * time for a given array size. internalRun allocates strideSize*strideCount test/result pairs,
 * starts four CounterThread workers over those shared arrays, sleeps for config.time milliseconds
 * and raises control.stopping. Each worker walks every slot in strides and meets the others at
 * WorkerSync checkpoints. It then arbitrates, records and resets its own quarter of the slots.
 * Between rounds one worker swaps the volatile workerSync for a fresh one, and a round whose sync
 * reports stopping ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class L1_S2__S1__S1__S2_S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<III_Result> {

  /**
   * Shared by all four workers: each round reads it once into a local, and the worker whose
   * tryStartUpdate succeeds replaces it. Because the field is volatile, the replacement is visible
   * to the others when they reread it at the top of their loop.
   */
  volatile WorkerSync workerSync;

  public L1_S2__S1__S1__S2_S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) { super(config); }

  @Override
  public void sanityCheck(org.openjdk.evbelix.util.Counter<III_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Runs actor1 once for the API check; actor1 is the only actor given the result object, while
   * actors 2 to 4 take no arguments.
   */
  private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

    L1_S2__S1__S1__S2_S2_Test t;

    L1_S2__S1__S1__S2_S2_Test s;

    III_Result r;

    public EvbelixThread_APICheck_actor1(L1_S2__S1__S1__S2_S2_Test t, L1_S2__S1__S1__S2_S2_Test s, III_Result r) {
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
      // Clears references after the thread has been joined, so the finished thread no longer holds
      // the test and result objects.
      t = null;
      s = null;
      r = null;
    }
  }

  private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

    L1_S2__S1__S1__S2_S2_Test t;

    L1_S2__S1__S1__S2_S2_Test s;

    III_Result r;

    public EvbelixThread_APICheck_actor2(L1_S2__S1__S1__S2_S2_Test t, L1_S2__S1__S1__S2_S2_Test s, III_Result r) {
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

  private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {

    L1_S2__S1__S1__S2_S2_Test t;

    L1_S2__S1__S1__S2_S2_Test s;

    III_Result r;

    public EvbelixThread_APICheck_actor3(L1_S2__S1__S1__S2_S2_Test t, L1_S2__S1__S1__S2_S2_Test s, III_Result r) {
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

  private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {

    L1_S2__S1__S1__S2_S2_Test t;

    L1_S2__S1__S1__S2_S2_Test s;

    III_Result r;

    public EvbelixThread_APICheck_actor4(L1_S2__S1__S1__S2_S2_Test t, L1_S2__S1__S1__S2_S2_Test s, III_Result r) {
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
   * Single-shot check: one fresh test and result, four threads started back to back, then joined
   * in order actor1 to actor4.
   */
  private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<III_Result> counter) throws Throwable {
    L1_S2__S1__S1__S2_S2_Test s = new L1_S2__S1__S1__S2_S2_Test();
    III_Result r = new III_Result();
    // The first constructor argument is null here; internalRun uses only s and r.
    org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
    org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
    org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
    org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
    t1.start();
    t2.start();
    t3.start();
    t4.start();
    // A throwable from an earlier thread is rethrown before later threads are joined, so the
    // failure reported is the first in join order, not necessarily the first in time.
    t1.join();
    if (t1.throwable() != null)
      throw t1.throwable();
    t1.purge();
    t2.join();
    if (t2.throwable() != null)
      throw t2.throwable();
    t2.purge();
    t3.join();
    if (t3.throwable() != null)
      throw t3.throwable();
    t3.purge();
    t4.join();
    if (t4.throwable() != null)
      throw t4.throwable();
    t4.purge();
    // arbiter runs only after all four joins, so by the Java memory model it sees every actor's
    // writes; exactly one result is recorded.
    s.arbiter(r);
    counter.record(r, 1L);
  }

  /**
   * Resource-check worker: runs actor1 over every slot in index order and returns the
   * AllocProfileSupport byte delta taken around that loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

    L1_S2__S1__S1__S2_S2_Test[] ss;

    III_Result[] rs;

    int size;

    public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startTime = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startTime;
    }

    /**
     * ss and rs must each hold at least size entries, otherwise the loop throws
     * ArrayIndexOutOfBoundsException; with size 0 it does nothing.
     */
    private void evbelix_check_actor1(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        L1_S2__S1__S1__S2_S2_Test s = ss[c];
        III_Result r = rs[c];
        s.actor1(r);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

    L1_S2__S1__S1__S2_S2_Test[] ss;

    III_Result[] rs;

    int size;

    public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startTime = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startTime;
    }

    private void evbelix_check_actor2(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        L1_S2__S1__S1__S2_S2_Test s = ss[c];
        s.actor2();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {

    L1_S2__S1__S1__S2_S2_Test[] ss;

    III_Result[] rs;

    int size;

    public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startTime = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startTime;
    }

    private void evbelix_check_actor3(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        L1_S2__S1__S1__S2_S2_Test s = ss[c];
        s.actor3();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {

    L1_S2__S1__S1__S2_S2_Test[] ss;

    III_Result[] rs;

    int size;

    public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startTime = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startTime;
    }

    private void evbelix_check_actor4(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        L1_S2__S1__S1__S2_S2_Test s = ss[c];
        s.actor4();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Performs one full trial round for a candidate size: build the arrays, run the four actors on
   * their own threads, arbitrate and record, adding bytes and nanoseconds into mem.
   */
  private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

    final org.openjdk.evbelix.util.Counter<III_Result> counter;

    public TestResourceEstimator(org.openjdk.evbelix.util.Counter<III_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] mem) {
      long startNanos = System.nanoTime();
      long startMem = AllocProfileSupport.getAllocatedBytes();
      // Every slot gets fresh objects; with size 0 the four threads still start and join but their
      // loops do no work.
      L1_S2__S1__S1__S2_S2_Test[] ss = new L1_S2__S1__S1__S2_S2_Test[size];
      III_Result[] rs = new III_Result[size];
      for (int c = 0; c < size; c++) {
        L1_S2__S1__S1__S2_S2_Test s = new L1_S2__S1__S1__S2_S2_Test();
        III_Result r = new III_Result();
        rs[c] = r;
        ss[c] = s;
      }
      // All four threads share the same arrays, so every slot is driven by all four actors
      // concurrently, as in a real run.
      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
      LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
      t1.start();
      t2.start();
      t3.start();
      t4.start();
      // An InterruptedException from join skips that thread's result and purge, so its bytes are
      // left out of mem[0].
      try {
        t1.join();
        mem[0] += t1.result();
        t1.purge();
      } catch (InterruptedException ie) { /* swallow */ }
      try {
        t2.join();
        mem[0] += t2.result();
        t2.purge();
      } catch (InterruptedException ie) { /* swallow */ }
      try {
        t3.join();
        mem[0] += t3.result();
        t3.purge();
      } catch (InterruptedException ie) { /* swallow */ }
      try {
        t4.join();
        mem[0] += t4.result();
        t4.purge();
      } catch (InterruptedException ie) { /* swallow */ }
      // Arbitration starts only after all four join attempts have returned; a separate pass then
      // records each result once into the estimator's counter.
      for (int c = 0; c < size; c++) {
        L1_S2__S1__S1__S2_S2_Test s = ss[c];
        III_Result r = rs[c];
        s.arbiter(r);
      }
      for (int c = 0; c < size; c++) {
        III_Result r = rs[c];
        counter.record(r, 1L);
      }
      long stopNanos = System.nanoTime();
      long stopMem = AllocProfileSupport.getAllocatedBytes();
      // This whole-round delta is added on top of the four per-thread deltas added after each
      // join.
      mem[0] += stopMem - startMem;
      mem[1] += stopNanos - startNanos;
    }
  }

  private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<III_Result> counter) throws Throwable {
    // Results from every runWith call made through this estimator are recorded into the given
    // counter.
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  @Override
  public java.util.ArrayList<CounterThread<III_Result>> internalRun() {
    // Example: strideSize 100 and strideCount 3 give size 300, so each worker makes three stride
    // passes of 100 slots per round.
    int size = config.strideSize * config.strideCount;
    L1_S2__S1__S1__S2_S2_Test[] ss = new L1_S2__S1__S1__S2_S2_Test[size];
    III_Result[] rs = new III_Result[size];
    for (int c = 0; c < size; c++) {
      ss[c] = new L1_S2__S1__S1__S2_S2_Test();
      rs[c] = new III_Result();
    }

    // Four parties, and the first sync is built with a literal false rather than control.stopping.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    // Reset before the workers start, because each round-end sync copies control.stopping and a
    // leftover true would end the run after one round.
    control.stopping = false;
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // Ignore, binding is best-effort
      }
    }

    // List order matches the id each worker passes to the consume methods and the localAffinityMap
    // index it binds to, 0 for actor1 through 3 for actor4.
    java.util.ArrayList<CounterThread<III_Result>> queue = new java.util.ArrayList<>(4);
    queue.add(new EvbelixThread_actor1(ss, rs, null));
    queue.add(new EvbelixThread_actor2(ss, rs, null));
    queue.add(new EvbelixThread_actor3(ss, rs, null));
    queue.add(new EvbelixThread_actor4(ss, rs, null));
    for (CounterThread r : queue) {
      r.start();
    }

    // With time 0 or negative the sleep is skipped, so stopping is raised at once and the workers
    // end after the round whose sync picks it up.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // Someone woke us up. No matter, just stop.
      }
    }
    // Workers read this flag only when building the next WorkerSync at a round end, so a round
    // already in progress always completes.
    control.stopping = true;

    // The returned threads may still be running at this point.
    return queue;
  }

  /**
   * Final-round consumer: arbitrates and records this worker's quarter of the slots without
   * resetting any fields, since the loop breaks right after.
   */
  public static void evbelix_ni_consume_final(final org.openjdk.evbelix.util.Counter<III_Result> counter, final L1_S2__S1__S1__S2_S2_Test[] ss, final III_Result[] rs, final L1_S2__S1__S1__S2_S2_Test test, final int size, final int id) {
    // Integer division splits size into four contiguous ranges; for size 10 they are [0,2), [2,5),
    // [5,7) and [7,10), so uneven sizes still cover every slot exactly once.
    int from = (id * size / 4);
    int to = ((id + 1) * size / 4);
    for (int c = from; c < to; c++) {
      III_Result r = rs[c];
      ss[c].arbiter(r);
      counter.record(r, 1L);
    }
  }

  public static void evbelix_consume_reinit(final org.openjdk.evbelix.util.Counter<III_Result> counter, final L1_S2__S1__S1__S2_S2_Test[] ss, final III_Result[] rs, final L1_S2__S1__S1__S2_S2_Test test, final int size, final int id) {
    // Same slicing as evbelix_ni_consume_final: each worker consumes only its quarter, and the
    // four workers together cover every slot once per round.
    int from = (id * size / 4);
    int to = ((id + 1) * size / 4);
    for (int c = from; c < to; c++) {
      III_Result r = rs[c];
      L1_S2__S1__S1__S2_S2_Test s = ss[c];
      s.arbiter(r);
      // Test fields are zeroed only after arbiter has read them, so the next round's actors start
      // from zero.
      s.x1 = 0;
      s.x2 = 0;
      counter.record(r, 1L);
      // Result fields are cleared after the record call, so the next round's actors and arbiter
      // write into zeroed slots.
      r.r1 = 0;
      r.r2 = 0;
      r.r3 = 0;
    }
  }

  /**
   * Inner rather than static because it reads the runner's config, workerSync and control; the
   * test field is null in every construction in this file.
   */
  public class EvbelixThread_actor1 extends CounterThread<III_Result> {

    L1_S2__S1__S1__S2_S2_Test[] ss;

    III_Result[] rs;

    L1_S2__S1__S1__S2_S2_Test test;

    public EvbelixThread_actor1(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1__S2_S2_Test test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<III_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private org.openjdk.evbelix.util.Counter<III_Result> evbelix_iteration_actor1() {
      // Recomputed from config; it must match the length of the arrays internalRun built, or the
      // stride loop indexes past them.
      int size = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      org.openjdk.evbelix.util.Counter<III_Result> counter = new org.openjdk.evbelix.util.Counter<>();

      int checkpoint;
      // Pins this worker to its own entry of localAffinityMap, index 0 for actor1.
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        checkpoint = 0;

        // Read the volatile field once so the whole round uses one sync even if another worker
        // replaces workerSync meanwhile.
        WorkerSync sync = workerSync;
        for (int c = 0; c < size; c += stride) {
          evbelix_stride_actor1(c, c + stride);
          // The checkpoint grows by four per stride, one per worker; with strideCount 3 the round
          // awaits 4, 8 and 12.
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }

        // All four workers hold the same sync object here, so they test one shared stopping flag
        // for this round.
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
          break;
        }

        // Consumes only this worker's quarter, id 0, before the next round overwrites the slots.
        evbelix_consume_reinit(counter, ss, rs, null, size, 0);

        // Wait for next update.
        if (sync.tryStartUpdate()) {
          // Built only by the worker whose tryStartUpdate returned true; copying control.stopping
          // is how the main thread's stop request reaches the next round.
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        // Every worker calls this, including the one that built the new sync, before rereading
        // workerSync at the top of the loop.
        sync.postUpdate();
      }

      return counter;
    }

    /**
     * Runs actor1 on slots [start, end); the arrays are copied to locals so the loop does not
     * reread the fields.
     */
    private void evbelix_stride_actor1(int start, int end) {
      L1_S2__S1__S1__S2_S2_Test[] ss = this.ss;
      III_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
        L1_S2__S1__S1__S2_S2_Test s = ss[c];
        III_Result r = rs[c];
        // Touch the result object before the actor runs.
        int evbelix_trap = r.evbelix_trap;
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

  public class EvbelixThread_actor2 extends CounterThread<III_Result> {

    L1_S2__S1__S1__S2_S2_Test[] ss;

    III_Result[] rs;

    L1_S2__S1__S1__S2_S2_Test test;

    public EvbelixThread_actor2(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1__S2_S2_Test test) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<III_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    /**
     * Same round structure as actor1, with id 1 for consumption and localAffinityMap[1] for
     * binding.
     */
    private org.openjdk.evbelix.util.Counter<III_Result> evbelix_iteration_actor2() {
      int size = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      org.openjdk.evbelix.util.Counter<III_Result> counter = new org.openjdk.evbelix.util.Counter<>();

      int checkpoint;
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        checkpoint = 0;

        WorkerSync sync = workerSync;
        for (int c = 0; c < size; c += stride) {
          evbelix_stride_actor2(c, c + stride);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }

        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
          break;
        }

        // Consumes quarter id 1; the other workers handle the remaining three quarters
        // concurrently.
        evbelix_consume_reinit(counter, ss, rs, null, size, 1);

        // Wait for next update.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }

      return counter;
    }

    /**
     * Calls actor2 on each slot in [start, end) with no result argument.
     */
    private void evbelix_stride_actor2(int start, int end) {
      L1_S2__S1__S1__S2_S2_Test[] ss = this.ss;
      III_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
        L1_S2__S1__S1__S2_S2_Test s = ss[c];
        s.actor2();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
  }

  public class EvbelixThread_actor3 extends CounterThread<III_Result> {

    L1_S2__S1__S1__S2_S2_Test[] ss;

    III_Result[] rs;

    L1_S2__S1__S1__S2_S2_Test test;

    public EvbelixThread_actor3(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1__S2_S2_Test test) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<III_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    /**
     * Same round structure as actor1, with id 2 for consumption and localAffinityMap[2] for
     * binding.
     */
    private org.openjdk.evbelix.util.Counter<III_Result> evbelix_iteration_actor3() {
      int size = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      org.openjdk.evbelix.util.Counter<III_Result> counter = new org.openjdk.evbelix.util.Counter<>();

      int checkpoint;
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }
      while (true) {
        checkpoint = 0;

        WorkerSync sync = workerSync;
        for (int c = 0; c < size; c += stride) {
          evbelix_stride_actor3(c, c + stride);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }

        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
          break;
        }

        // Consumes quarter id 2 of the slots.
        evbelix_consume_reinit(counter, ss, rs, null, size, 2);

        // Wait for next update.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }

      return counter;
    }

    /**
     * Calls actor3 on each slot in [start, end) with no result argument.
     */
    private void evbelix_stride_actor3(int start, int end) {
      L1_S2__S1__S1__S2_S2_Test[] ss = this.ss;
      III_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
        L1_S2__S1__S1__S2_S2_Test s = ss[c];
        s.actor3();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
  }

  public class EvbelixThread_actor4 extends CounterThread<III_Result> {

    L1_S2__S1__S1__S2_S2_Test[] ss;

    III_Result[] rs;

    L1_S2__S1__S1__S2_S2_Test test;

    public EvbelixThread_actor4(L1_S2__S1__S1__S2_S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1__S2_S2_Test test) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<III_Result> internalRun() {
      return evbelix_iteration_actor4();
    }

    /**
     * Same round structure as actor1, with id 3 for consumption and localAffinityMap[3] for
     * binding.
     */
    private org.openjdk.evbelix.util.Counter<III_Result> evbelix_iteration_actor4() {
      int size = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      org.openjdk.evbelix.util.Counter<III_Result> counter = new org.openjdk.evbelix.util.Counter<>();

      int checkpoint;
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[3]);
      }
      while (true) {
        checkpoint = 0;

        WorkerSync sync = workerSync;
        for (int c = 0; c < size; c += stride) {
          evbelix_stride_actor4(c, c + stride);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }

        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
          break;
        }

        // Consumes the last quarter, id 3, which ends at size because (3+1)*size/4 equals size.
        evbelix_consume_reinit(counter, ss, rs, null, size, 3);

        // Wait for next update.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }

      return counter;
    }

    /**
     * Calls actor4 on each slot in [start, end) with no result argument.
     */
    private void evbelix_stride_actor4(int start, int end) {
      L1_S2__S1__S1__S2_S2_Test[] ss = this.ss;
      III_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
        L1_S2__S1__S1__S2_S2_Test s = ss[c];
        s.actor4();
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
