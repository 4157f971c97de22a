/*
 * Runs one multi-threaded stress test with four actors on a shared array of test objects. Each
 * actor calls its own method on every element, and an arbiter then fills in the IIIII_Result that
 * is tallied in a Counter. A sanity phase first runs all four actors once on a single object. It
 * then sizes the run through a ResourceEstimator that measures allocated bytes and elapsed time.
 * internalRun starts four worker threads that sweep the arrays stride by stride in lockstep
 * through a WorkerSync, which is replaced after every pass, and sets control.stopping after
 * config.time milliseconds so that the workers finish the current pass and return.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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

public final class L1_L2__L1_S1__S1__S2_Test_jcstress extends Runner<IIIII_Result> {
  /**
   * Holds the sync object for the current pass. Whichever worker wins tryStartUpdate writes it,
   * and every worker reads it at the start of each pass, so it must be volatile for all four
   * threads to see the replacement.
   */
  volatile WorkerSync workerSync;

  public L1_L2__L1_S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  /**
   * Runs the API check before the resource check, so that adjustStrideCount only sizes a test
   * whose actors have already run once without throwing.
   */
  @Override
  public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Runs actor1 once on a single shared test object for the API check. The spare field is kept
   * only so that purge can drop it along with the test and result.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_L2__L1_S1__S1__S2_Test spare;
    L1_L2__L1_S1__S1__S2_Test test;
    IIIII_Result result;

    public EvbelixThread_APICheck_actor1(L1_L2__L1_S1__S1__S2_Test spare, L1_L2__L1_S1__S1__S2_Test test, IIIII_Result result) {
      super("EvbelixThread_APICheck_actor1");
      this.spare  = spare;
      this.test   = test;
      this.result = result;
    }

    @Override
    public void internalRun() {
      test.actor1(result);
    }

    @Override
    public void purge() {
      spare  = null;
      test   = null;
      result = null;
    }
  }

  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_L2__L1_S1__S1__S2_Test spare;
    L1_L2__L1_S1__S1__S2_Test test;
    IIIII_Result result;

    public EvbelixThread_APICheck_actor2(L1_L2__L1_S1__S1__S2_Test spare, L1_L2__L1_S1__S1__S2_Test test, IIIII_Result result) {
      super("EvbelixThread_APICheck_actor2");
      this.spare  = spare;
      this.test   = test;
      this.result = result;
    }

    @Override
    public void internalRun() {
      test.actor2(result);
    }

    @Override
    public void purge() {
      spare  = null;
      test   = null;
      result = null;
    }
  }

  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    L1_L2__L1_S1__S1__S2_Test spare;
    L1_L2__L1_S1__S1__S2_Test test;
    IIIII_Result result;

    public EvbelixThread_APICheck_actor3(L1_L2__L1_S1__S1__S2_Test spare, L1_L2__L1_S1__S1__S2_Test test, IIIII_Result result) {
      super("EvbelixThread_APICheck_actor3");
      this.spare  = spare;
      this.test   = test;
      this.result = result;
    }

    @Override
    public void internalRun() {
      // actor3 takes no result argument, so the result held here is only released by purge.
      test.actor3();
    }

    @Override
    public void purge() {
      spare  = null;
      test   = null;
      result = null;
    }
  }

  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    L1_L2__L1_S1__S1__S2_Test spare;
    L1_L2__L1_S1__S1__S2_Test test;
    IIIII_Result result;

    public EvbelixThread_APICheck_actor4(L1_L2__L1_S1__S1__S2_Test spare, L1_L2__L1_S1__S1__S2_Test test, IIIII_Result result) {
      super("EvbelixThread_APICheck_actor4");
      this.spare  = spare;
      this.test   = test;
      this.result = result;
    }

    @Override
    public void internalRun() {
      test.actor4();
    }

    @Override
    public void purge() {
      spare  = null;
      test   = null;
      result = null;
    }
  }

  /**
   * Starts all four actors on one test object and one result at the same time, so their calls can
   * interleave. The arbiter runs only after every thread has been joined.
   */
  private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
    L1_L2__L1_S1__S1__S2_Test test = new L1_L2__L1_S1__S1__S2_Test();
    IIIII_Result result = new IIIII_Result();
    VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, test, result);
    VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, test, result);
    VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, test, result);
    VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, test, result);
    actor1.start();
    actor2.start();
    actor3.start();
    actor4.start();
    // Joins in actor order and rethrows the first Throwable found. If actor1 failed, actors 2 to 4
    // are never joined or purged here.
    actor1.join();
    if (actor1.throwable() != null) {
      throw actor1.throwable();
    }
    actor1.purge();
    actor2.join();
    if (actor2.throwable() != null) {
      throw actor2.throwable();
    }
    actor2.purge();
    actor3.join();
    if (actor3.throwable() != null) {
      throw actor3.throwable();
    }
    actor3.purge();
    actor4.join();
    if (actor4.throwable() != null) {
      throw actor4.throwable();
    }
    actor4.purge();
    test.arbiter(result);
    // Records exactly one sample, which proves that arbiter and record accept the filled result.
    counter.record(result, 1);
  }

  /**
   * Runs actor1 over the first size elements for the resource estimate and returns the bytes it
   * allocated while doing so.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_L2__L1_S1__S1__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss   = ss;
      this.rs   = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      // The allocation counter is read before and after the loop on this worker thread. The
      // difference is therefore what the loop itself allocated, not what the setup allocated.
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startBytes;
    }

    private void evbelix_check_actor1(L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        L1_L2__L1_S1__S1__S2_Test test = ss[c];
        IIIII_Result res = rs[c];
        test.actor1(res);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_L2__L1_S1__S1__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss   = ss;
      this.rs   = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startBytes;
    }

    private void evbelix_check_actor2(L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        L1_L2__L1_S1__S1__S2_Test test = ss[c];
        IIIII_Result res = rs[c];
        test.actor2(res);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_L2__L1_S1__S1__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss   = ss;
      this.rs   = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startBytes;
    }

    private void evbelix_check_actor3(L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        L1_L2__L1_S1__S1__S2_Test test = ss[c];
        // Each element is used without its result, because actor3 does not take one.
        test.actor3();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    L1_L2__L1_S1__S1__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor4(L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss   = ss;
      this.rs   = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startBytes;
    }

    private void evbelix_check_actor4(L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        L1_L2__L1_S1__S1__S2_Test test = ss[c];
        test.actor4();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Lets the config try different stride sizes. Each trial builds fresh arrays, runs the four
   * actors across them, and reports the cost into the caller's results array.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<IIIII_Result> counter;

    public TestResourceEstimator(Counter<IIIII_Result> counter) {
      this.counter = counter;
    }

    /**
     * results[0] collects allocated bytes and results[1] collects nanoseconds. Both use +=, so
     * repeated calls add up unless the caller resets them.
     */
    @Override
    public void runWith(int size, long[] results) {
      long startTime  = System.nanoTime();
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      L1_L2__L1_S1__S1__S2_Test[] ss = new L1_L2__L1_S1__S1__S2_Test[size];
      IIIII_Result[] rs = new IIIII_Result[size];
      for (int c = 0; c < size; c++) {
        L1_L2__L1_S1__S1__S2_Test test = new L1_L2__L1_S1__S1__S2_Test();
        IIIII_Result res = new IIIII_Result();
        rs[c] = res;
        ss[c] = test;
      }
      LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
      LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
      actor1.start();
      actor2.start();
      actor3.start();
      actor4.start();
      // An interrupted join skips both the result and the purge for that actor, and its allocation
      // is then left out of results[0].
      try {
        actor1.join();
        results[0] += actor1.result();
        actor1.purge();
      } catch (InterruptedException e) {
        // Nothing
      }
      try {
        actor2.join();
        results[0] += actor2.result();
        actor2.purge();
      } catch (InterruptedException e) {
        // Nothing
      }
      try {
        actor3.join();
        results[0] += actor3.result();
        actor3.purge();
      } catch (InterruptedException e) {
        // Nothing
      }
      try {
        actor4.join();
        results[0] += actor4.result();
        actor4.purge();
      } catch (InterruptedException e) {
        // Nothing
      }
      // Arbitration starts only after all four joins have returned, so every actor has finished
      // with each element. Recording is done in a separate loop afterward.
      for (int c = 0; c < size; c++) {
        ss[c].arbiter(rs[c]);
      }
      for (int c = 0; c < size; c++) {
        counter.record(rs[c], 1);
      }
      long finalTime  = System.nanoTime();
      long finalBytes = AllocProfileSupport.getAllocatedBytes();
      // This adds the bytes allocated on the calling thread across the whole trial to the workers'
      // own totals. Elapsed time covers setup, thread start, joins, arbitration and recording.
      results[0] += finalBytes - startBytes;
      results[1] += finalTime - startTime;
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
    // The estimator holds the same counter, so every trial sample also goes into the sanity
    // counter.
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  @Override
  public ArrayList<CounterThread<IIIII_Result>> internalRun() {
    // The arrays are allocated once and reused in every pass. For example, strideSize 100 and
    // strideCount 5 give 500 elements, which each worker sweeps in 5 strides.
    int capacity = config.strideSize * config.strideCount;
    L1_L2__L1_S1__S1__S2_Test[] ss = new L1_L2__L1_S1__S1__S2_Test[capacity];
    IIIII_Result[] rs = new IIIII_Result[capacity];
    for (int c = 0; c < capacity; c++) {
      ss[c] = new L1_L2__L1_S1__S1__S2_Test();
      rs[c] = new IIIII_Result();
    }
    // Prepare worker synchronization protocol
    workerSync = new WorkerSync(false, /* actors: */ 4, config.spinLoopStyle);
    // This must be cleared before the threads start. Workers copy control.stopping into each new
    // WorkerSync, so a stale true value would end the run after the first pass.
    control.stopping = false;

    // A failure to bind is ignored, and the run goes on unbound.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
      }
    }

    ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(4);
    // The worker threads are inner classes because they read config, control and workerSync from
    // this runner. The test argument is null and is never read.
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    threads.add(new EvbelixThread_actor4(ss, rs, null));

    for (CounterThread<IIIII_Result> t : threads) {
      t.start();
    }

    // Melt everyone using timer
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // Nothing to do
      }
    }

    control.stopping = true;
    // The threads are returned while still running. Each one stops only at the end of a pass whose
    // WorkerSync was created after this flag was set.
    return threads;
  }

  /**
   * Same slice split as evbelix_consume_reinit, but with no reset, since no pass follows.
   */
  public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S1__S1__S2_Test sampleObj, int capacity, int actorId) {
    // The integer division splits the capacity into four contiguous slices with no overlap. For
    // capacity 10 the slices are 0–2, 2–5, 5–7 and 7–10. The products are computed in int, so
    // capacity times 4 must fit in an int.
    int low  = actorId * capacity / 4;
    int high = (actorId + 1) * capacity / 4;
    for (int c = low; c < high; c++) {
      IIIII_Result r = rs[c];
      ss[c].arbiter(r);
      counter.record(r, 1);
    }
  }

  /**
   * Each worker arbitrates, records and resets only its own quarter, so every element is counted
   * once per pass and cleared before the next pass reuses it.
   */
  public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S1__S1__S2_Test sampleObj, int capacity, int actorId) {
    int low  = actorId * capacity / 4;
    int high = (actorId + 1) * capacity / 4;
    for (int c = low; c < high; c++) {
      IIIII_Result r = rs[c];
      L1_L2__L1_S1__S1__S2_Test s = ss[c];
      s.arbiter(r);
// The arbiter has already read the test state, so it can be reset to zero here for the next pass.
s.x1 = 0;
s.x2 = 0;
      counter.record(r, 1);
// The result is cleared only after counter.record, so the recorded sample holds the values the
// arbiter saw.
r.r1 = 0;
r.r2 = 0;
r.r3 = 0;
r.r4 = 0;
r.r5 = 0;
    }
  }

  /**
   * A long-running worker for actor1. It sweeps the whole array each pass, then consumes slice 0
   * into its own counter. It returns that counter once it sees a pass marked stopping.
   */
  public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
    L1_L2__L1_S1__S1__S2_Test[] ss;
    IIIII_Result[] rs;
    L1_L2__L1_S1__S1__S2_Test test;

    public EvbelixThread_actor1(L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S1__S1__S2_Test test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private Counter<IIIII_Result> evbelix_iteration_actor1() {
      // All four workers compute the same capacity and stride from config, so their strides and
      // checkpoints line up.
      int capacity   = config.strideSize * config.strideCount;
      int stepSize   = config.strideSize;
      Counter<IIIII_Result> counter = new Counter<>();

      if (config.localAffinity) {
        // Slot 0 of the affinity map belongs to actor1. The other workers use slots 1 to 3.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }

      while (true) {
        // The sync object is read once per pass, so all strides and the stopping check use the
        // same object even if another worker replaces the field in the meantime.
        WorkerSync sync = workerSync;
        int ticks = 0;

        // After each stride the worker waits at a checkpoint whose value grows by 4, the actor
        // count. For example, 5 strides reach checkpoint 20.
        for (int c = 0; c < capacity; c += stepSize) {
          evbelix_stride_actor1(c, c + stepSize);
          ticks += 4;
          sync.awaitCheckpoint(ticks);
        }

        // The stopping value was fixed when this sync was created. Every worker therefore sees the
        // same value for a pass and leaves after the same pass.
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, capacity, 0);
          return counter;
        }

        // This runs only when no stop is set, and it clears the slice so the next pass starts from
        // zeroed objects and results.
        evbelix_consume_reinit(counter, ss, rs, null, capacity, 0);

        // Exactly which worker builds the next WorkerSync is decided by tryStartUpdate. The new
        // object picks up control.stopping as it is at that moment.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        // Every worker calls this, whether or not it built the replacement, before it rereads
        // workerSync at the top of the loop.
        sync.postUpdate();
      }
    }

    private void evbelix_stride_actor1(int lo, int hi) {
      // The fields are copied into locals once per stride, so the inner loop does not reread them
      // on every element.
      L1_L2__L1_S1__S1__S2_Test[] ss = this.ss;
      IIIII_Result[] rs = this.rs;
      for (int c = lo; c < hi; c++) {
        L1_L2__L1_S1__S1__S2_Test s = ss[c];
        IIIII_Result r = rs[c];
int t = r.evbelix_trap;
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

  /**
   * Works the same way as the actor1 worker, but calls actor2, uses affinity slot 1, and consumes
   * slice 1.
   */
  public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
    L1_L2__L1_S1__S1__S2_Test[] ss;
    IIIII_Result[] rs;
    L1_L2__L1_S1__S1__S2_Test test;

    public EvbelixThread_actor2(L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S1__S1__S2_Test test) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<IIIII_Result> evbelix_iteration_actor2() {
      int capacity   = config.strideSize * config.strideCount;
      int stepSize   = config.strideSize;
      Counter<IIIII_Result> counter = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }

      while (true) {
        WorkerSync sync = workerSync;
        int ticks = 0;

        for (int c = 0; c < capacity; c += stepSize) {
          evbelix_stride_actor2(c, c + stepSize);
          ticks += 4;
          sync.awaitCheckpoint(ticks);
        }

        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, capacity, 1);
          return counter;
        }

        evbelix_consume_reinit(counter, ss, rs, null, capacity, 1);

        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    private void evbelix_stride_actor2(int lo, int hi) {
      L1_L2__L1_S1__S1__S2_Test[] ss = this.ss;
      IIIII_Result[] rs = this.rs;
      for (int c = lo; c < hi; c++) {
        L1_L2__L1_S1__S1__S2_Test s = ss[c];
        IIIII_Result r = rs[c];
int t = r.evbelix_trap;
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

  /**
   * Works the same way as the actor1 worker, but calls actor3 without a result, uses affinity slot
   * 2, and consumes slice 2.
   */
  public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
    L1_L2__L1_S1__S1__S2_Test[] ss;
    IIIII_Result[] rs;
    L1_L2__L1_S1__S1__S2_Test test;

    public EvbelixThread_actor3(L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S1__S1__S2_Test test) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    private Counter<IIIII_Result> evbelix_iteration_actor3() {
      int capacity   = config.strideSize * config.strideCount;
      int stepSize   = config.strideSize;
      Counter<IIIII_Result> counter = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }

      while (true) {
        WorkerSync sync = workerSync;
        int ticks = 0;

        for (int c = 0; c < capacity; c += stepSize) {
          evbelix_stride_actor3(c, c + stepSize);
          ticks += 4;
          sync.awaitCheckpoint(ticks);
        }

        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, capacity, 2);
          return counter;
        }

        evbelix_consume_reinit(counter, ss, rs, null, capacity, 2);

        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    private void evbelix_stride_actor3(int lo, int hi) {
      L1_L2__L1_S1__S1__S2_Test[] ss = this.ss;
      IIIII_Result[] rs = this.rs;
      for (int c = lo; c < hi; c++) {
        L1_L2__L1_S1__S1__S2_Test s = ss[c];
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

  /**
   * Works the same way as the actor1 worker, but calls actor4 without a result, uses affinity slot
   * 3, and consumes the last slice, which ends exactly at capacity.
   */
  public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
    L1_L2__L1_S1__S1__S2_Test[] ss;
    IIIII_Result[] rs;
    L1_L2__L1_S1__S1__S2_Test test;

    public EvbelixThread_actor4(L1_L2__L1_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S1__S1__S2_Test test) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor4();
    }

    private Counter<IIIII_Result> evbelix_iteration_actor4() {
      int capacity   = config.strideSize * config.strideCount;
      int stepSize   = config.strideSize;
      Counter<IIIII_Result> counter = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[3]);
      }

      while (true) {
        WorkerSync sync = workerSync;
        int ticks = 0;

        for (int c = 0; c < capacity; c += stepSize) {
          evbelix_stride_actor4(c, c + stepSize);
          ticks += 4;
          sync.awaitCheckpoint(ticks);
        }

        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, capacity, 3);
          return counter;
        }

        evbelix_consume_reinit(counter, ss, rs, null, capacity, 3);

        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    private void evbelix_stride_actor4(int lo, int hi) {
      L1_L2__L1_S1__S1__S2_Test[] ss = this.ss;
      IIIII_Result[] rs = this.rs;
      for (int c = lo; c < hi; c++) {
        L1_L2__L1_S1__S1__S2_Test s = ss[c];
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
