/*
 * Runs a four-actor concurrency test over arrays of S1__S1__S1_S1_S2__S2_Test instances, each
 * paired with an LL_Result that an arbiter fills and a Counter tallies. sanityCheck first runs
 * every actor once on a single instance, then hands an allocation and timing estimator to
 * config.adjustStrideCount. internalRun then allocates strideSize * strideCount instances, starts
 * four worker threads, sleeps for the configured time and raises control.stopping. Each worker
 * runs its own actor stride by stride and awaits checkpoints on the shared volatile WorkerSync.
 * After a round it judges, records and resets its own quarter of the instances, and one worker
 * installs a fresh WorkerSync, until a round's sync reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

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

public final class S1__S1__S1_S1_S2__S2_Test_jcstress extends Runner<LL_Result> {

  /**
   * Read by every worker at the start of each round and replaced by one worker between rounds;
   * volatile, so a replacement written by one thread is seen by the others when they next read it.
   */
  volatile WorkerSync workerSync;

  public S1__S1__S1_S1_S2__S2_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  /**
   * The API check runs before the resource check, so an exception from an actor or the arbiter
   * surfaces before the estimator is built.
   */
  @Override
  public void sanityCheck(Counter<LL_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Calls actor1 once on the instance it is given; purge nulls all three references after the
   * caller has joined the thread.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    S1__S1__S1_S1_S2__S2_Test owner;
    S1__S1__S1_S1_S2__S2_Test test;
    LL_Result result;
    public EvbelixThread_APICheck_actor1(S1__S1__S1_S1_S2__S2_Test owner, S1__S1__S1_S1_S2__S2_Test test, LL_Result result) {
      super("EvbelixThread_APICheck_actor1");
      this.owner = owner;
      this.test = test;
      this.result = result;
    }

    @Override
    public void internalRun() {
      test.actor1();
    }

    @Override
    public void purge() {
      owner = null;
      test = null;
      result = null;
    }
  }

  /**
   * Same shape as the actor1 check thread, calling actor2 instead.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    S1__S1__S1_S1_S2__S2_Test owner;
    S1__S1__S1_S1_S2__S2_Test test;
    LL_Result result;
    public EvbelixThread_APICheck_actor2(S1__S1__S1_S1_S2__S2_Test owner, S1__S1__S1_S1_S2__S2_Test test, LL_Result result) {
      super("EvbelixThread_APICheck_actor2");
      this.owner = owner;
      this.test = test;
      this.result = result;
    }

    @Override
    public void internalRun() {
      test.actor2();
    }

    @Override
    public void purge() {
      owner = null;
      test = null;
      result = null;
    }
  }

  /**
   * Same shape as the actor1 check thread, calling actor3 instead.
   */
  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    S1__S1__S1_S1_S2__S2_Test owner;
    S1__S1__S1_S1_S2__S2_Test test;
    LL_Result result;
    public EvbelixThread_APICheck_actor3(S1__S1__S1_S1_S2__S2_Test owner, S1__S1__S1_S1_S2__S2_Test test, LL_Result result) {
      super("EvbelixThread_APICheck_actor3");
      this.owner = owner;
      this.test = test;
      this.result = result;
    }

    @Override
    public void internalRun() {
      test.actor3();
    }

    @Override
    public void purge() {
      owner = null;
      test = null;
      result = null;
    }
  }

  /**
   * Same shape as the actor1 check thread, calling actor4 instead.
   */
  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    S1__S1__S1_S1_S2__S2_Test owner;
    S1__S1__S1_S1_S2__S2_Test test;
    LL_Result result;
    public EvbelixThread_APICheck_actor4(S1__S1__S1_S1_S2__S2_Test owner, S1__S1__S1_S1_S2__S2_Test test, LL_Result result) {
      super("EvbelixThread_APICheck_actor4");
      this.owner = owner;
      this.test = test;
      this.result = result;
    }

    @Override
    public void internalRun() {
      test.actor4();
    }

    @Override
    public void purge() {
      owner = null;
      test = null;
      result = null;
    }
  }

  /**
   * All four threads share one test and one result, so the actors race on a single instance. The
   * threads are joined in order 1 to 4, and a throwable held by a thread is rethrown before the
   * next thread is inspected.
   */
  private void evbelix_sanityCheck_API(Counter<LL_Result> counter) throws Throwable {
    S1__S1__S1_S1_S2__S2_Test test = new S1__S1__S1_S1_S2__S2_Test();
    LL_Result result = new LL_Result();

    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
    VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
    VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);

    t1.start();
    t2.start();
    t3.start();
    t4.start();

    t1.join();
    if (t1.throwable() != null) { throw t1.throwable(); }
    t1.purge();
    t2.join();
    if (t2.throwable() != null) { throw t2.throwable(); }
    t2.purge();
    t3.join();
    if (t3.throwable() != null) { throw t3.throwable(); }
    t3.purge();
    t4.join();
    if (t4.throwable() != null) { throw t4.throwable(); }
    t4.purge();
    // The arbiter runs only after all four joins, and join gives it a happens-before view of every
    // actor's writes to the instance.
    test.arbiter(result);

    // A passing check adds exactly one sample, with count 1, to the counter.
    counter.record(result, 1L);
  }

  /**
   * Runs actor1 over all size instances in one pass rather than in strides. Its LongThread result
   * is the change in AllocProfileSupport.getAllocatedBytes across that loop; for example, readings
   * of 1000 and 1480 return 480.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    S1__S1__S1_S1_S2__S2_Test[] tests;
    LL_Result[] results;
    int size;
    public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S1_S2__S2_Test[] tests, LL_Result[] results, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.tests = tests;
      this.results = results;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(tests, results, size);
      return AllocProfileSupport.getAllocatedBytes() - startBytes;
    }

    private void evbelix_check_actor1(S1__S1__S1_S1_S2__S2_Test[] tests, LL_Result[] results, int size) {
      for (int i = 0; i < size; i++) {
        tests[i].actor1();
      }
    }

    @Override
    public void purge() {
      tests = null;
      results = null;
    }
  }

  /**
   * Same as the actor1 resource thread, calling actor2 on every instance.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    S1__S1__S1_S1_S2__S2_Test[] tests;
    LL_Result[] results;
    int size;
    public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S1_S2__S2_Test[] tests, LL_Result[] results, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.tests = tests;
      this.results = results;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(tests, results, size);
      return AllocProfileSupport.getAllocatedBytes() - startBytes;
    }

    private void evbelix_check_actor2(S1__S1__S1_S1_S2__S2_Test[] tests, LL_Result[] results, int size) {
      for (int i = 0; i < size; i++) {
        tests[i].actor2();
      }
    }

    @Override
    public void purge() {
      tests = null;
      results = null;
    }
  }

  /**
   * Same as the actor1 resource thread, calling actor3 on every instance.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    S1__S1__S1_S1_S2__S2_Test[] tests;
    LL_Result[] results;
    int size;
    public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S1_S2__S2_Test[] tests, LL_Result[] results, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.tests = tests;
      this.results = results;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(tests, results, size);
      return AllocProfileSupport.getAllocatedBytes() - startBytes;
    }

    private void evbelix_check_actor3(S1__S1__S1_S1_S2__S2_Test[] tests, LL_Result[] results, int size) {
      for (int i = 0; i < size; i++) {
        tests[i].actor3();
      }
    }

    @Override
    public void purge() {
      tests = null;
      results = null;
    }
  }

  /**
   * Same as the actor1 resource thread, calling actor4 on every instance.
   */
  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    S1__S1__S1_S1_S2__S2_Test[] tests;
    LL_Result[] results;
    int size;
    public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S1_S2__S2_Test[] tests, LL_Result[] results, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.tests = tests;
      this.results = results;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(tests, results, size);
      return AllocProfileSupport.getAllocatedBytes() - startBytes;
    }

    private void evbelix_check_actor4(S1__S1__S1_S1_S2__S2_Test[] tests, LL_Result[] results, int size) {
      for (int i = 0; i < size; i++) {
        tests[i].actor4();
      }
    }

    @Override
    public void purge() {
      tests = null;
      results = null;
    }
  }

  /**
   * runWith builds size fresh instances and runs the four actors concurrently over all of them. It
   * then judges and records every outcome into the shared counter and adds bytes to data[0] and
   * nanoseconds to data[1]. Values are added, not assigned, so totals accumulate over repeated
   * calls.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<LL_Result> counter;

    public TestResourceEstimator(Counter<LL_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] data) {
      // Both start readings are taken before the arrays are allocated, so allocation and
      // construction count toward the bytes and the time.
      long startTime = System.nanoTime();
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      S1__S1__S1_S1_S2__S2_Test[] tests = new S1__S1__S1_S1_S2__S2_Test[size];
      LL_Result[] results = new LL_Result[size];
      for (int i = 0; i < size; i++) {
        S1__S1__S1_S1_S2__S2_Test test = new S1__S1__S1_S1_S2__S2_Test();
        LL_Result result = new LL_Result();
        results[i] = result;
        tests[i] = test;
      }

      LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(tests, results, size);
      LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(tests, results, size);
      LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(tests, results, size);
      LongThread t_actor4 = new EvbelixThread_ResourceCheck_actor4(tests, results, size);

      t_actor1.start();
      t_actor2.start();
      t_actor3.start();
      t_actor4.start();

      // Each join has its own try block. An interrupt while waiting for one thread skips that
      // thread's byte figure and purge, but the remaining threads are still joined.
      try {
        t_actor1.join();
        data[0] += t_actor1.result();
        t_actor1.purge();
      } catch (InterruptedException ie) {}
      try {
        t_actor2.join();
        data[0] += t_actor2.result();
        t_actor2.purge();
      } catch (InterruptedException ie) {}
      try {
        t_actor3.join();
        data[0] += t_actor3.result();
        t_actor3.purge();
      } catch (InterruptedException ie) {}
      try {
        t_actor4.join();
        data[0] += t_actor4.result();
        t_actor4.purge();
      } catch (InterruptedException ie) {}

      // All arbiters run only after all four joins, so each sees every actor's writes. All judging
      // finishes before any recording starts.
      for (int i = 0; i < size; i++) {
        tests[i].arbiter(results[i]);
      }
      for (int i = 0; i < size; i++) {
        counter.record(results[i], 1L);
      }

      long stopTime = System.nanoTime();
      long stopBytes = AllocProfileSupport.getAllocatedBytes();

      // data[0] receives each thread's own figure plus the whole-run delta measured here. For
      // example, thread figures 100, 120, 80 and 90 plus a run delta of 5000 add 5390.
      data[0] += stopBytes - startBytes;
      data[1] += stopTime - startTime;
    }
  }

  /**
   * Any outcomes produced through the estimator's runWith are recorded into the same counter as
   * the API check.
   */
  private void evbelix_sanityCheck_Resource(Counter<LL_Result> counter) throws Throwable {
    ResourceEstimator estimator = new TestResourceEstimator(counter);
    config.adjustStrideCount(estimator);
  }

  /**
   * The instance and result arrays are shared by all four workers. Every actor touches every
   * index, but each index is judged and reset by exactly one worker.
   */
  @Override
  public ArrayList<CounterThread<LL_Result>> internalRun() {
    // For example, strideSize 100 and strideCount 4 give 400 instances, walked by each worker as
    // four strides of 100.
    int strides = config.strideSize * config.strideCount;
    S1__S1__S1_S1_S2__S2_Test[] tests = new S1__S1__S1_S1_S2__S2_Test[strides];
    LL_Result[] results = new LL_Result[strides];
    for (int c = 0; c < strides; c++) {
      tests[c] = new S1__S1__S1_S1_S2__S2_Test();
      results[c] = new LL_Result();
    }

    // The 4 matches the number of worker threads started below. false is passed as the stopping
    // flag here, while replacements built by the workers pass control.stopping as it is at that
    // moment.
    this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    // Cleared before any worker starts, so replacement syncs built during the sleep carry false.
    control.stopping = false;

    // Binds the calling thread; a failure here is ignored, whereas the per-worker bind inside each
    // iteration method is not wrapped in a try.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // binding is best-effort
      }
    }

    ArrayList<CounterThread<LL_Result>> list = new ArrayList<>(4);
    list.add(new EvbelixThread_actor1(tests, results, null));
    list.add(new EvbelixThread_actor2(tests, results, null));
    list.add(new EvbelixThread_actor3(tests, results, null));
    list.add(new EvbelixThread_actor4(tests, results, null));

    for (CounterThread t : list) {
      t.start();
    }
    // With a time of zero or less there is no sleep, and stopping is raised immediately.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // an interrupted sleep just ends the run early
      }
    }
    // Workers learn of this only through a WorkerSync built after this point, so the run ends at a
    // round boundary. The returned threads may still be running.
    control.stopping = true;
    return list;
  }

  public static void evbelix_ni_consume_final(
    Counter<LL_Result> counter,
    S1__S1__S1_S1_S2__S2_Test[] tests,
    LL_Result[] results,
    S1__S1__S1_S1_S2__S2_Test test,
    int size, int index) {
    // The split is done in int arithmetic. For size 10, index 0 takes 0..1, index 1 takes 2..4,
    // index 2 takes 5..6 and index 3 takes 7..9. The bounds are contiguous and the last one equals
    // size, so every slot is covered once even when size is not a multiple of 4. size * 4 must fit
    // in an int.
    int from = (size *  index      / 4);
    int to =   (size * (index + 1) / 4);
    for (int c = from; c < to; c++) {
      LL_Result r = results[c];
      tests[c].arbiter(r);
      counter.record(r, 1L);
    }
  }

  public static void evbelix_consume_reinit(
    Counter<LL_Result> counter,
    S1__S1__S1_S1_S2__S2_Test[] tests,
    LL_Result[] results,
    S1__S1__S1_S1_S2__S2_Test test,
    int size, int index) {
    // This uses the same quarter split as evbelix_ni_consume_final, so each instance is judged
    // and reset by exactly one thread.
    int from = (size * index       / 4);
    int to =   (size * (index + 1) / 4);
    for (int c = from; c < to; c++) {
      LL_Result r = results[c];
      S1__S1__S1_S1_S2__S2_Test t = tests[c];
      // The arbiter runs before x1 and x2 are nulled, so it judges the state the actors left. The
      // result reaches counter.record before r1 and r2 are reset, leaving both objects with null
      // fields for the next round.
      t.arbiter(r);
      t.x1 = null;
      t.x2 = null;
      counter.record(r, 1L);
      r.r1 = null;
      r.r2 = null;
    }
  }

  /**
   * Non-static, so it can read config, control and the runner's workerSync; internalRun passes
   * null for test.
   */
  public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
    S1__S1__S1_S1_S2__S2_Test[] tests;
    LL_Result[] results;
    S1__S1__S1_S1_S2__S2_Test test;

    public EvbelixThread_actor1(S1__S1__S1_S1_S2__S2_Test[] tests, LL_Result[] results, S1__S1__S1_S1_S2__S2_Test test) {
      super("EvbelixThread_actor1");
      this.tests = tests;
      this.results = results;
      this.test = test;
    }
    @Override
    public Counter<LL_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private Counter<LL_Result> evbelix_iteration_actor1() {
      int size = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<LL_Result> counter = new Counter<LL_Result>();

      // Worker 0 uses slot 0 of localAffinityMap; the other workers use slots 1, 2 and 3.
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[0]);
      }

      WorkerSync sync;
      do {
        // Re-read at the top of each round, so a round uses the sync installed after the previous
        // one.
        sync = workerSync;
        int checkpoint = 0;
        // size is a whole multiple of stride, so the last stride ends exactly at size. For
        // example, stride 5 and size 10 give strides [0,5) and [5,10).
        for (int c = 0; c < size; c += stride) {
          evbelix_stride_actor1(c, c + stride);
          // Grows by 4, the worker count, after each stride; strideCount 3 makes this worker await
          // 4, 8 and then 12.
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }

        // On a stopping round the quarter is judged and recorded without a reset, and the loop
        // ends. Otherwise it is reset for reuse.
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, tests, results, null, size, 0);
          break;
        } else {
          evbelix_consume_reinit(counter, tests, results, null, size, 0);
          // The replacement is installed only by a thread for which tryStartUpdate returns true.
          // postUpdate is called by this worker whether or not it installed one.
          if (sync.tryStartUpdate()) {
            S1__S1__S1_S1_S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      } while (true);

      return counter;
    }

    /**
     * The fields are copied into locals once per stride instead of being read on every element.
     */
    private void evbelix_stride_actor1(int from, int to) {
      final S1__S1__S1_S1_S2__S2_Test[] tests = this.tests;
      final LL_Result[] results = this.results;
      for (int c = from; c < to; c++) {
        tests[c].actor1();
      }
    }

    /**
     * Drops the arrays and the test reference once the thread's work is done.
     */
    @Override
    public void purge() {
      tests = null;
      results = null;
      test = null;
    }
  }

  /**
   * Same loop as the actor1 worker, running actor2 and owning quarter index 1.
   */
  public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
    S1__S1__S1_S1_S2__S2_Test[] tests;
    LL_Result[] results;
    S1__S1__S1_S1_S2__S2_Test test;

    public EvbelixThread_actor2(S1__S1__S1_S1_S2__S2_Test[] tests, LL_Result[] results, S1__S1__S1_S1_S2__S2_Test test) {
      super("EvbelixThread_actor2");
      this.tests = tests;
      this.results = results;
      this.test = test;
    }
    @Override
    public Counter<LL_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<LL_Result> evbelix_iteration_actor2() {
      int size = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<LL_Result> counter = new Counter<LL_Result>();

      if (config.localAffinity) {
        // Worker 1 binds to slot 1 of localAffinityMap.
        AffinitySupport.bind(config.localAffinityMap[1]);
      }

      WorkerSync sync;
      do {
        sync = workerSync;
        int checkpoint = 0;
        for (int c = 0; c < size; c += stride) {
          evbelix_stride_actor2(c, c + stride);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }

        if (sync.stopping) {
          // Index 1 selects the second quarter, the same range that evbelix_consume_reinit resets
          // on ordinary rounds.
          evbelix_ni_consume_final(counter, tests, results, null, size, 1);
          break;
        } else {
          evbelix_consume_reinit(counter, tests, results, null, size, 1);
          if (sync.tryStartUpdate()) {
            S1__S1__S1_S1_S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      } while (true);

      return counter;
    }

    private void evbelix_stride_actor2(int from, int to) {
      final S1__S1__S1_S1_S2__S2_Test[] tests = this.tests;
      final LL_Result[] results = this.results;
      for (int c = from; c < to; c++) {
        tests[c].actor2();
      }
    }

    @Override
    public void purge() {
      tests = null;
      results = null;
      test = null;
    }
  }

  /**
   * Same loop as the actor1 worker, running actor3 and owning quarter index 2.
   */
  public class EvbelixThread_actor3 extends CounterThread<LL_Result> {
    S1__S1__S1_S1_S2__S2_Test[] tests;
    LL_Result[] results;
    S1__S1__S1_S1_S2__S2_Test test;

    public EvbelixThread_actor3(S1__S1__S1_S1_S2__S2_Test[] tests, LL_Result[] results, S1__S1__S1_S1_S2__S2_Test test) {
      super("EvbelixThread_actor3");
      this.tests = tests;
      this.results = results;
      this.test = test;
    }
    @Override
    public Counter<LL_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    private Counter<LL_Result> evbelix_iteration_actor3() {
      int size = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<LL_Result> counter = new Counter<LL_Result>();

      if (config.localAffinity) {
        // Worker 2 binds to slot 2 of localAffinityMap.
        AffinitySupport.bind(config.localAffinityMap[2]);
      }

      WorkerSync sync;
      do {
        sync = workerSync;
        int checkpoint = 0;
        for (int c = 0; c < size; c += stride) {
          evbelix_stride_actor3(c, c + stride);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }

        if (sync.stopping) {
          // Index 2 selects the third quarter, the same range used by evbelix_consume_reinit
          // below.
          evbelix_ni_consume_final(counter, tests, results, null, size, 2);
          break;
        } else {
          evbelix_consume_reinit(counter, tests, results, null, size, 2);
          if (sync.tryStartUpdate()) {
            S1__S1__S1_S1_S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      } while (true);

      return counter;
    }

    private void evbelix_stride_actor3(int from, int to) {
      final S1__S1__S1_S1_S2__S2_Test[] tests = this.tests;
      final LL_Result[] results = this.results;
      for (int c = from; c < to; c++) {
        tests[c].actor3();
      }
    }

    @Override
    public void purge() {
      tests = null;
      results = null;
      test = null;
    }
  }

  /**
   * Same loop as the actor1 worker, running actor4 and owning quarter index 3, whose upper bound
   * is size itself.
   */
  public class EvbelixThread_actor4 extends CounterThread<LL_Result> {
    S1__S1__S1_S1_S2__S2_Test[] tests;
    LL_Result[] results;
    S1__S1__S1_S1_S2__S2_Test test;

    public EvbelixThread_actor4(S1__S1__S1_S1_S2__S2_Test[] tests, LL_Result[] results, S1__S1__S1_S1_S2__S2_Test test) {
      super("EvbelixThread_actor4");
      this.tests = tests;
      this.results = results;
      this.test = test;
    }
    @Override
    public Counter<LL_Result> internalRun() {
      return evbelix_iteration_actor4();
    }

    private Counter<LL_Result> evbelix_iteration_actor4() {
      int size = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<LL_Result> counter = new Counter<LL_Result>();

      if (config.localAffinity) {
        // Worker 3 binds to slot 3 of localAffinityMap.
        AffinitySupport.bind(config.localAffinityMap[3]);
      }

      WorkerSync sync;
      do {
        sync = workerSync;
        int checkpoint = 0;
        for (int c = 0; c < size; c += stride) {
          evbelix_stride_actor4(c, c + stride);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }

        if (sync.stopping) {
          // Index 3 ends at size, so any remainder left when size is not divisible by 4 is judged
          // here.
          evbelix_ni_consume_final(counter, tests, results, null, size, 3);
          break;
        } else {
          evbelix_consume_reinit(counter, tests, results, null, size, 3);
          if (sync.tryStartUpdate()) {
            S1__S1__S1_S1_S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          sync.postUpdate();
        }
      } while (true);

      return counter;
    }

    private void evbelix_stride_actor4(int from, int to) {
      final S1__S1__S1_S1_S2__S2_Test[] tests = this.tests;
      final LL_Result[] results = this.results;
      for (int c = from; c < to; c++) {
        tests[c].actor4();
      }
    }

    @Override
    public void purge() {
      tests = null;
      results = null;
      test = null;
    }
  }
}
