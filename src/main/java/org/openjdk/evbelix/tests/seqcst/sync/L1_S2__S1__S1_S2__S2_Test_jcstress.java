/*
 * Runs a four-actor concurrency test over L1_S2__S1__S1_S2__S2_Test objects: a one-shot API check,
 * an allocation and time estimate, and a timed main run. In the main run, all four worker threads
 * share one array of test objects and one array of III_Result objects. Each worker runs its own
 * actor over every slot, one stride at a time, and meets the other workers at WorkerSync
 * checkpoints. After each pass, each worker arbitrates, counts and resets its own quarter of the
 * slots. The shared volatile workerSync is swapped between passes, and it carries the stop flag
 * that ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

/**
 * Extends Runner with III_Result as the recorded outcome type. The config, control and counter
 * plumbing come from the superclass.
 */
public final class L1_S2__S1__S1_S2__S2_Test_jcstress extends Runner<III_Result> {

  /**
   * Volatile so that a WorkerSync published by one worker between passes is seen by the other
   * three at the start of their next pass.
   */
  volatile WorkerSync workerSync;

  public L1_S2__S1__S1_S2__S2_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  /**
   * Runs the single-instance API check first and then the resource estimate, both recording into
   * the same counter.
   */
  @Override
  public void sanityCheck(Counter<III_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Runs actor1 once on a shared test, passing the shared result; outer is stored only so that
   * purge can drop it.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_S2__S1__S1_S2__S2_Test outer;
    L1_S2__S1__S1_S2__S2_Test test;
    III_Result result;

    public EvbelixThread_APICheck_actor1(L1_S2__S1__S1_S2__S2_Test outer, L1_S2__S1__S1_S2__S2_Test test, III_Result result) {
      super("EvbelixThread_APICheck_actor1");
      this.outer = outer;
      this.test = test;
      this.result = result;
    }

    public void internalRun() {
      test.actor1(result);
    }

    @Override
    public void purge() {
      this.test = null;
      this.outer = null;
      this.result = null;
    }
  }

  /**
   * Same shape as the actor1 check thread, but actor2 takes no result argument, so result is held
   * only to be released in purge.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_S2__S1__S1_S2__S2_Test outer;
    L1_S2__S1__S1_S2__S2_Test test;
    III_Result result;

    public EvbelixThread_APICheck_actor2(L1_S2__S1__S1_S2__S2_Test outer, L1_S2__S1__S1_S2__S2_Test test, III_Result result) {
      super("EvbelixThread_APICheck_actor2");
      this.outer = outer;
      this.test = test;
      this.result = result;
    }

    public void internalRun() {
      test.actor2();
    }

    @Override
    public void purge() {
      this.test = null;
      this.outer = null;
      this.result = null;
    }
  }

  /**
   * Calls actor3 once with no arguments; the fields exist only to be cleared by purge.
   */
  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    L1_S2__S1__S1_S2__S2_Test outer;
    L1_S2__S1__S1_S2__S2_Test test;
    III_Result result;

    public EvbelixThread_APICheck_actor3(L1_S2__S1__S1_S2__S2_Test outer, L1_S2__S1__S1_S2__S2_Test test, III_Result result) {
      super("EvbelixThread_APICheck_actor3");
      this.outer = outer;
      this.test = test;
      this.result = result;
    }

    public void internalRun() {
      test.actor3();
    }

    @Override
    public void purge() {
      this.test = null;
      this.outer = null;
      this.result = null;
    }
  }

  /**
   * Calls actor4 once with no arguments; it mirrors the other three API check threads.
   */
  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    L1_S2__S1__S1_S2__S2_Test outer;
    L1_S2__S1__S1_S2__S2_Test test;
    III_Result result;

    public EvbelixThread_APICheck_actor4(L1_S2__S1__S1_S2__S2_Test outer, L1_S2__S1__S1_S2__S2_Test test, III_Result result) {
      super("EvbelixThread_APICheck_actor4");
      this.outer = outer;
      this.test = test;
      this.result = result;
    }

    public void internalRun() {
      test.actor4();
    }

    @Override
    public void purge() {
      this.test = null;
      this.outer = null;
      this.result = null;
    }
  }

  /**
   * Runs all four actors concurrently on one test object and one result, then arbitrates and
   * records exactly one outcome.
   */
  private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
    L1_S2__S1__S1_S2__S2_Test test = new L1_S2__S1__S1_S2__S2_Test();
    III_Result result = new III_Result();
    VoidThread evbelix_thread1 = new EvbelixThread_APICheck_actor1(null, test, result);
    VoidThread evbelix_thread2 = new EvbelixThread_APICheck_actor2(null, test, result);
    VoidThread evbelix_thread3 = new EvbelixThread_APICheck_actor3(null, test, result);
    VoidThread evbelix_thread4 = new EvbelixThread_APICheck_actor4(null, test, result);

    // All four threads are started before any join, so the actors can overlap.
    evbelix_thread1.start();
    evbelix_thread2.start();
    evbelix_thread3.start();
    evbelix_thread4.start();
    // Threads are joined in actor order, and the first throwable found in that order is rethrown.
    // A later thread's throwable is then never examined, and the threads not yet reached are left
    // unpurged.
    evbelix_thread1.join();
    if (evbelix_thread1.throwable() != null)
      throw evbelix_thread1.throwable(); else evbelix_thread1.purge();
    evbelix_thread2.join();
    if (evbelix_thread2.throwable() != null)
      throw evbelix_thread2.throwable(); else evbelix_thread2.purge();
    evbelix_thread3.join();
    if (evbelix_thread3.throwable() != null)
      throw evbelix_thread3.throwable(); else evbelix_thread3.purge();
    evbelix_thread4.join();
    if (evbelix_thread4.throwable() != null)
      throw evbelix_thread4.throwable(); else evbelix_thread4.purge();
    // The arbiter runs only after all four joins, so it sees every actor's effects on the test.
    test.arbiter(result);
    counter.record(result, 1L);
  }

  /**
   * Runs actor1 over the first size slots and returns the change in
   * AllocProfileSupport.getAllocatedBytes across that loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_S2__S1__S1_S2__S2_Test[] tests;
    III_Result[] results;
    int size;

    public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1_S2__S2_Test[] tests, III_Result[] results, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.tests = tests;
      this.results = results;
      this.size = size;
    }

    @Override
    public long internalRun() {
      // The byte reading is taken just before and after the loop, so the returned difference
      // covers only the actor calls and their loop.
      long allocated = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(tests, results, size);
      return AllocProfileSupport.getAllocatedBytes() - allocated;
    }

    /**
     * Slot d pairs tests[d] with results[d]; size must not exceed either array's length.
     */
    private void evbelix_check_actor1(L1_S2__S1__S1_S2__S2_Test[] tests, III_Result[] results, int size) {
      for (int d = 0; d < size; d++) {
        L1_S2__S1__S1_S2__S2_Test test = tests[d];
        III_Result result = results[d];
        test.actor1(result);
      }
    }

    @Override
    public void purge() {
      this.tests = null;
      this.results = null;
    }
  }

  /**
   * Runs actor2 over the first size slots; it never reads results, but holds the array so that all
   * four check threads take the same arguments.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_S2__S1__S1_S2__S2_Test[] tests;
    III_Result[] results;
    int size;

    public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1_S2__S2_Test[] tests, III_Result[] results, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.tests = tests;
      this.results = results;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long allocated = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(tests, results, size);
      return AllocProfileSupport.getAllocatedBytes() - allocated;
    }

    /**
     * Only tests is indexed here, because actor2 takes no result.
     */
    private void evbelix_check_actor2(L1_S2__S1__S1_S2__S2_Test[] tests, III_Result[] results, int size) {
      for (int d = 0; d < size; d++) {
        L1_S2__S1__S1_S2__S2_Test test = tests[d];
        test.actor2();
      }
    }

    @Override
    public void purge() {
      this.tests = null;
      this.results = null;
    }
  }

  /**
   * Runs actor3 over the first size slots and returns the measured allocation, as the actor1
   * thread does.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_S2__S1__S1_S2__S2_Test[] tests;
    III_Result[] results;
    int size;

    public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1_S2__S2_Test[] tests, III_Result[] results, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.tests = tests;
      this.results = results;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long allocated = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(tests, results, size);
      return AllocProfileSupport.getAllocatedBytes() - allocated;
    }

    private void evbelix_check_actor3(L1_S2__S1__S1_S2__S2_Test[] tests, III_Result[] results, int size) {
      for (int d = 0; d < size; d++) {
        L1_S2__S1__S1_S2__S2_Test test = tests[d];
        test.actor3();
      }
    }

    @Override
    public void purge() {
      this.tests = null;
      this.results = null;
    }
  }

  /**
   * Runs actor4 over the first size slots and returns the measured allocation, as the actor1
   * thread does.
   */
  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    L1_S2__S1__S1_S2__S2_Test[] tests;
    III_Result[] results;
    int size;

    public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1_S2__S2_Test[] tests, III_Result[] results, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.tests = tests;
      this.results = results;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long allocated = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(tests, results, size);
      return AllocProfileSupport.getAllocatedBytes() - allocated;
    }

    private void evbelix_check_actor4(L1_S2__S1__S1_S2__S2_Test[] tests, III_Result[] results, int size) {
      for (int d = 0; d < size; d++) {
        L1_S2__S1__S1_S2__S2_Test test = tests[d];
        test.actor4();
      }
    }

    @Override
    public void purge() {
      this.tests = null;
      this.results = null;
    }
  }

  /**
   * Holds the counter that every outcome of its runs is recorded into.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final org.openjdk.evbelix.util.Counter<III_Result> counter;

    public TestResourceEstimator(Counter<III_Result> counter) {
      this.counter = counter;
    }

    /**
     * Fills sz fresh slots and runs the four resource threads over them. It then arbitrates and
     * records every slot and adds the cost to data. data[0] collects bytes and data[1] collects
     * nanoseconds, and both are added to rather than overwritten, so repeated calls build up
     * totals.
     */
    public void runWith(int sz, long[] data) {
      // Start readings are taken before the arrays are built, so their allocation and time count
      // toward the totals.
      long startTime = System.nanoTime();
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      L1_S2__S1__S1_S2__S2_Test[] tests = new L1_S2__S1__S1_S2__S2_Test[sz];
      III_Result[] results = new III_Result[sz];
      // Each slot gets its own new test and result, so no slot carries state from an earlier run.
      for (int c = 0; c < sz; c++) {
        L1_S2__S1__S1_S2__S2_Test test = new L1_S2__S1__S1_S2__S2_Test();
        III_Result result = new III_Result();
        tests[c] = test;
        results[c] = result;
      }
      // All four threads get the same two arrays and the same sz, so each actor visits every slot.
      LongThread evbelix_thread1 = new EvbelixThread_ResourceCheck_actor1(tests, results, sz);
      LongThread evbelix_thread2 = new EvbelixThread_ResourceCheck_actor2(tests, results, sz);
      LongThread evbelix_thread3 = new EvbelixThread_ResourceCheck_actor3(tests, results, sz);
      LongThread evbelix_thread4 = new EvbelixThread_ResourceCheck_actor4(tests, results, sz);

      evbelix_thread1.start();
      evbelix_thread2.start();
      evbelix_thread3.start();
      evbelix_thread4.start();
      // If a join is interrupted, that thread's byte count is not added and it is not purged, and
      // the method carries on with the next thread.
      try {
        evbelix_thread1.join();
        data[0] += evbelix_thread1.result();
        evbelix_thread1.purge();
      } catch (InterruptedException ie) {
        // Continue
      }
      try {
        evbelix_thread2.join();
        data[0] += evbelix_thread2.result();
        evbelix_thread2.purge();
      } catch (InterruptedException ie) {
        // Continue
      }
      try {
        evbelix_thread3.join();
        data[0] += evbelix_thread3.result();
        evbelix_thread3.purge();
      } catch (InterruptedException ie) {
        // Continue
      }
      try {
        evbelix_thread4.join();
        data[0] += evbelix_thread4.result();
        evbelix_thread4.purge();
      } catch (InterruptedException ie) {
        // Continue
      }
      // Arbitration happens only after all four joins have been attempted, so each result reflects
      // the actors that finished.
      for (int c = 0; c < sz; c++) {
        L1_S2__S1__S1_S2__S2_Test test = tests[c];
        III_Result result = results[c];
        test.arbiter(result);
      }
      // A second pass records every result with a count of 1; sz slots add sz outcomes to the
      // counter.
      for (int c = 0; c < sz; c++) {
        L1_S2__S1__S1_S2__S2_Test test = tests[c];
        III_Result result = results[c];
        counter.record(result, 1L);
      }
      long endTime = System.nanoTime();
      long endBytes = AllocProfileSupport.getAllocatedBytes();
      // The whole-run byte difference is added on top of the per-thread sums already in data[0].
      // For example, threads reporting 100, 0, 0 and 0 bytes and a whole-run difference of 500 add
      // 600 in total.
      data[0] = data[0] + (endBytes - startBytes);
      data[1] = data[1] + (endTime - startTime);
    }
  }

  /**
   * Passes the estimator to the config's adjustStrideCount, and outcomes recorded by runWith go to
   * the given counter.
   */
  private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  /**
   * Builds the shared slots and starts the four workers. It lets them run for config.time
   * milliseconds and then raises the stop flag. The threads are returned started but not joined.
   */
  @Override
  public ArrayList<CounterThread<III_Result>> internalRun() {
    // The total slot count is strideSize times strideCount. For example, a stride of 256 with 40
    // strides gives 10240 slots, and each worker makes 40 stride steps per pass.
    int size = config.strideSize * config.strideCount;
    L1_S2__S1__S1_S2__S2_Test[] tests = new L1_S2__S1__S1_S2__S2_Test[size];
    III_Result[] results = new III_Result[size];
    for (int c = 0; c < size; c++) {
      tests[c] = new L1_S2__S1__S1_S2__S2_Test();
      results[c] = new III_Result();
    }
    // The first WorkerSync is built with stopping false and 4 as its second argument, the same 4
    // used whenever a worker publishes a replacement.
    this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    // The flag is cleared before any worker starts, because workers copy control.stopping into
    // each new WorkerSync.
    this.control.stopping = false;
    // Binding this thread is attempted only when local affinity is configured, and any exception
    // is ignored.
    if (config.localAffinity) {
      try {
        org.openjdk.evbelix.os.AffinitySupport.tryBind();
      } catch (Exception ex) {
        // Continue
      }
    }

    // Each worker gets the shared arrays and a null single test; the list is sized for exactly
    // four threads.
    ArrayList<CounterThread<III_Result>> evbelix_threads = new ArrayList<>(4);
    evbelix_threads.add(new EvbelixThread_actor1(tests, results, null));
    evbelix_threads.add(new EvbelixThread_actor2(tests, results, null));
    evbelix_threads.add(new EvbelixThread_actor3(tests, results, null));
    evbelix_threads.add(new EvbelixThread_actor4(tests, results, null));

    for (CounterThread t : evbelix_threads) {
      t.start();
    }
    // A zero or negative time skips the sleep, so the stop flag is raised right after the start.
    // An interrupted sleep also ends the wait early.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException ex) {
        // Continue
      }
    }
    // Setting this does not stop the workers directly. It takes effect only when a worker next
    // copies control.stopping into a new WorkerSync, so each worker finishes at least one more
    // full pass.
    this.control.stopping = true;
    return evbelix_threads;
  }

  /**
   * Arbitrates and records this worker's quarter of the slots without resetting them; the workers
   * call it once, after their loops end.
   */
  public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<III_Result> counter, L1_S2__S1__S1_S2__S2_Test[] tests, III_Result[] results, L1_S2__S1__S1_S2__S2_Test Test1, int size, int tid) {
    // The bounds tid*size/4 to (tid+1)*size/4 join up across tid 0 to 3, so every slot is handled
    // exactly once. For size 10 this gives slots 0–1, 2–4, 5–6 and 7–9. The products stay within
    // int only while 4*size does.
    for (int c = (tid * size / 4); c < ((tid+1) * size / 4); c++) {
      III_Result result = results[c];
      L1_S2__S1__S1_S2__S2_Test test = tests[c];
      test.arbiter(result);
      counter.record(result, 1L);
    }
  }

  /**
   * Arbitrates, records and then zeroes this worker's quarter of the slots, so the next pass
   * starts every slot from zero values.
   */
  public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<III_Result> counter, L1_S2__S1__S1_S2__S2_Test[] tests, III_Result[] results, L1_S2__S1__S1_S2__S2_Test Test1, int size, int tid) {
    for (int c = (tid * size / 4); c < ((tid+1) * size / 4); c++) {
      III_Result result = results[c];
      L1_S2__S1__S1_S2__S2_Test test = tests[c];
      // The arbiter must read the test before x1 and x2 are cleared, or it would see only the
      // reset values.
      test.arbiter(result);
      test.x1 = 0;
      test.x2 = 0;
      // The result is recorded before r1, r2 and r3 are cleared, so the counter gets the
      // arbitrated values.
      counter.record(result, 1L);
      result.r1 = 0;
      result.r2 = 0;
      result.r3 = 0;
    }
  }

  /**
   * An inner class, so it reads the runner's config, control and workerSync directly; it runs
   * actor1 over all shared slots.
   */
  public class EvbelixThread_actor1 extends CounterThread<III_Result> {
    private L1_S2__S1__S1_S2__S2_Test[] tests;
    private III_Result[] results;
    private L1_S2__S1__S1_S2__S2_Test test;

    public EvbelixThread_actor1(L1_S2__S1__S1_S2__S2_Test[] tests, III_Result[] results, L1_S2__S1__S1_S2__S2_Test Test1) {
      super("EvbelixThread_actor1");
      this.tests = tests;
      this.results = results;
      this.test = Test1;
    }

    @Override
    public Counter<III_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private Counter<III_Result> evbelix_iteration_actor1() {
      // size here is the same strideSize times strideCount product that internalRun used to
      // allocate the arrays.
      final int size = config.strideSize * config.strideCount;
      final int strideSize = config.strideSize;
      org.openjdk.evbelix.util.Counter<III_Result> counter = new org.openjdk.evbelix.util.Counter<>();
      // Binds to entry 0 of localAffinityMap; the other workers use entries 1 to 3.
      if (config.localAffinity) {
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        // The current WorkerSync is read once per pass, so a replacement published mid-pass does
        // not change which object this pass waits on.
        WorkerSync sync = workerSync;
        int lops = 0;
        for (int base = 0; base < size; base += strideSize) {
          evbelix_stride_actor1(base, base + strideSize);
          // The running value 4, 8, 12 and so on is passed after each stride, so all four workers
          // supply the same sequence of checkpoint values.
          sync.awaitCheckpoint(lops += 4);
        }
        // The stop flag is read from this pass's WorkerSync, so every worker sees the same
        // decision for the same pass.
        if (sync.stopping) {
          break;
        }
        // Worker 0 takes slots from 0 up to size/4 for arbitration, counting and reset.
        L1_S2__S1__S1_S2__S2_Test_jcstress.evbelix_consume_reinit(counter, tests, results, null, size, 0);
        // Only a thread whose tryStartUpdate returns true publishes a new WorkerSync, and it
        // snapshots control.stopping into it.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        // postUpdate is called on the old WorkerSync, whether or not this thread published the new
        // one.
        sync.postUpdate();
      }
      // The final pass is arbitrated and recorded but not reset, and the counter holds only this
      // worker's quarter across all passes.
      L1_S2__S1__S1_S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, tests, results, null, size, 0);
      return counter;
    }

    /**
     * Runs actor1 on slots base up to end, passing each slot's own result.
     */
    private void evbelix_stride_actor1(int base, int end) {
      L1_S2__S1__S1_S2__S2_Test[] tests = this.tests;
      III_Result[] results = this.results;
      for (int d = base; d < end; d++) {
        L1_S2__S1__S1_S2__S2_Test test = tests[d];
        III_Result result = results[d];
        int ct = result.evbelix_trap;
        test.actor1(result);
      }
    }

    /**
     * Drops the array and test references so they are no longer reachable through this thread
     * object.
     */
    @Override
    public void purge() {
      this.tests = null;
      this.results = null;
      this.test = null;
    }
  }

  /**
   * The worker for actor2; it follows actor1's loop, but with affinity entry 1 and slot quarter 1.
   */
  public class EvbelixThread_actor2 extends CounterThread<III_Result> {
    private L1_S2__S1__S1_S2__S2_Test[] tests;
    private III_Result[] results;
    private L1_S2__S1__S1_S2__S2_Test test;

    public EvbelixThread_actor2(L1_S2__S1__S1_S2__S2_Test[] tests, III_Result[] results, L1_S2__S1__S1_S2__S2_Test Test1) {
      super("EvbelixThread_actor2");
      this.tests = tests;
      this.results = results;
      this.test = Test1;
    }

    @Override
    public Counter<III_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    /**
     * The pass and stop logic are the same as in actor1's loop, so the four loops stay in step at
     * every checkpoint.
     */
    private Counter<III_Result> evbelix_iteration_actor2() {
      final int size = config.strideSize * config.strideCount;
      final int strideSize = config.strideSize;
      org.openjdk.evbelix.util.Counter<III_Result> counter = new org.openjdk.evbelix.util.Counter<>();
      if (config.localAffinity) {
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        WorkerSync sync = workerSync;
        int lops = 0;
        for (int base = 0; base < size; base += strideSize) {
          evbelix_stride_actor2(base, base + strideSize);
          sync.awaitCheckpoint(lops += 4);
        }
        if (sync.stopping) {
          break;
        }
        // Worker 1 handles slots from size/4 up to size/2.
        L1_S2__S1__S1_S2__S2_Test_jcstress.evbelix_consume_reinit(counter, tests, results, null, size, 1);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
      L1_S2__S1__S1_S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, tests, results, null, size, 1);
      return counter;
    }

    /**
     * actor2 takes no result, so only tests is read in this stride.
     */
    private void evbelix_stride_actor2(int base, int end) {
      L1_S2__S1__S1_S2__S2_Test[] tests = this.tests;
      III_Result[] results = this.results;
      for (int d = base; d < end; d++) {
        L1_S2__S1__S1_S2__S2_Test test = tests[d];
        test.actor2();
      }
    }

    @Override
    public void purge() {
      this.tests = null;
      this.results = null;
      this.test = null;
    }
  }

  /**
   * The worker for actor3; it uses affinity entry 2 and slot quarter 2.
   */
  public class EvbelixThread_actor3 extends CounterThread<III_Result> {
    private L1_S2__S1__S1_S2__S2_Test[] tests;
    private III_Result[] results;
    private L1_S2__S1__S1_S2__S2_Test test;

    public EvbelixThread_actor3(L1_S2__S1__S1_S2__S2_Test[] tests, III_Result[] results, L1_S2__S1__S1_S2__S2_Test Test1) {
      super("EvbelixThread_actor3");
      this.tests = tests;
      this.results = results;
      this.test = Test1;
    }

    @Override
    public Counter<III_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    /**
     * Its loop matches the other workers in stride count and checkpoint values, which the shared
     * WorkerSync relies on.
     */
    private Counter<III_Result> evbelix_iteration_actor3() {
      final int size = config.strideSize * config.strideCount;
      final int strideSize = config.strideSize;
      org.openjdk.evbelix.util.Counter<III_Result> counter = new org.openjdk.evbelix.util.Counter<>();
      if (config.localAffinity) {
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
      }
      while (true) {
        WorkerSync sync = workerSync;
        int lops = 0;
        for (int base = 0; base < size; base += strideSize) {
          evbelix_stride_actor3(base, base + strideSize);
          sync.awaitCheckpoint(lops += 4);
        }
        if (sync.stopping) {
          break;
        }
        // Worker 2 handles slots from size/2 up to 3*size/4.
        L1_S2__S1__S1_S2__S2_Test_jcstress.evbelix_consume_reinit(counter, tests, results, null, size, 2);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
      L1_S2__S1__S1_S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, tests, results, null, size, 2);
      return counter;
    }

    /**
     * Runs actor3 with no arguments on slots base up to end.
     */
    private void evbelix_stride_actor3(int base, int end) {
      L1_S2__S1__S1_S2__S2_Test[] tests = this.tests;
      III_Result[] results = this.results;
      for (int d = base; d < end; d++) {
        L1_S2__S1__S1_S2__S2_Test test = tests[d];
        test.actor3();
      }
    }

    @Override
    public void purge() {
      this.tests = null;
      this.results = null;
      this.test = null;
    }
  }

  /**
   * The worker for actor4; it uses affinity entry 3 and the last slot quarter.
   */
  public class EvbelixThread_actor4 extends CounterThread<III_Result> {
    private L1_S2__S1__S1_S2__S2_Test[] tests;
    private III_Result[] results;
    private L1_S2__S1__S1_S2__S2_Test test;

    public EvbelixThread_actor4(L1_S2__S1__S1_S2__S2_Test[] tests, III_Result[] results, L1_S2__S1__S1_S2__S2_Test Test1) {
      super("EvbelixThread_actor4");
      this.tests = tests;
      this.results = results;
      this.test = Test1;
    }

    @Override
    public Counter<III_Result> internalRun() {
      return evbelix_iteration_actor4();
    }

    /**
     * Its loop is the same as the other three workers'.
     */
    private Counter<III_Result> evbelix_iteration_actor4() {
      final int size = config.strideSize * config.strideCount;
      final int strideSize = config.strideSize;
      org.openjdk.evbelix.util.Counter<III_Result> counter = new org.openjdk.evbelix.util.Counter<>();
      if (config.localAffinity) {
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
      }
      while (true) {
        WorkerSync sync = workerSync;
        int lops = 0;
        for (int base = 0; base < size; base += strideSize) {
          evbelix_stride_actor4(base, base + strideSize);
          sync.awaitCheckpoint(lops += 4);
        }
        if (sync.stopping) {
          break;
        }
        // Worker 3 handles slots from 3*size/4 up to size, which takes any remainder when size is
        // not a multiple of 4.
        L1_S2__S1__S1_S2__S2_Test_jcstress.evbelix_consume_reinit(counter, tests, results, null, size, 3);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
      // Final consumption for the last quarter, with no reset.
      L1_S2__S1__S1_S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, tests, results, null, size, 3);
      return counter;
    }

    /**
     * Runs actor4 with no arguments on slots base up to end.
     */
    private void evbelix_stride_actor4(int base, int end) {
      L1_S2__S1__S1_S2__S2_Test[] tests = this.tests;
      III_Result[] results = this.results;
      for (int d = base; d < end; d++) {
        L1_S2__S1__S1_S2__S2_Test test = tests[d];
        test.actor4();
      }
    }

    @Override
    public void purge() {
      this.tests = null;
      this.results = null;
      this.test = null;
    }
  }
}
