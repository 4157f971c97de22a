/*
 * Stress-runs four actor methods of one test class at the same time, one thread per actor, each
 * working over shared arrays of test instances and result objects. sanityCheck first runs every
 * actor once on a single instance and rethrows any failure, then hands a resource estimator to the
 * config to size the strides. internalRun fills the arrays, starts four CounterThreads that move
 * through them in lockstep on a shared WorkerSync, sleeps for the configured time, sets
 * control.stopping and returns the still-running threads. After each full pass, every thread
 * arbitrates and records its own quarter of the arrays into a private Counter and clears those
 * slots for reuse. One thread then installs a fresh WorkerSync. A thread returns its counter after
 * the first pass whose WorkerSync reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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

public final class L1_L1__S1__S2__S2_L2_Test_jcstress extends Runner<LLLLL_Result> {
  /**
   * Every actor thread reads this once at the start of each pass, and whichever thread wins
   * tryStartUpdate replaces it. It is volatile so that the new instance is seen by the other three
   * threads on their next pass.
   */
  volatile WorkerSync workerSync;

  public L1_L1__S1__S2__S2_L2_Test_jcstress(ForkedTestConfig conf) {
    super(conf);
  }

  @Override
  public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {

    // Runs all four actors once, concurrently, on one test instance and records the arbitrated
    // outcome.
    evbelix_sanityCheck_API(counter);

    // Runs the estimator through config.adjustStrideCount, and its results go to the same counter.
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Single-shot thread for the API check: internalRun calls actor1 once with the shared result,
   * and purge drops every reference so the objects can be collected after the join.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_L1__S1__S2__S2_L2_Test holder;
    L1_L1__S1__S2__S2_L2_Test test;
    LLLLL_Result result;
    public EvbelixThread_APICheck_actor1(L1_L1__S1__S2__S2_L2_Test holder, L1_L1__S1__S2__S2_L2_Test test, LLLLL_Result result) {
      super("EvbelixThread_APICheck_actor1");
      this.holder = holder;
      this.test = test;
      this.result = result;
    }
    @Override
    public void internalRun() {
      test.actor1(result);
    }
    @Override
    public void purge() {
      holder = null;
      test = null;
      result = null;
    }
  }
  /**
   * Same shape as the actor1 check thread, but actor2 takes no result argument, so the stored
   * result is only cleared by purge.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_L1__S1__S2__S2_L2_Test holder;
    L1_L1__S1__S2__S2_L2_Test test;
    LLLLL_Result result;
    public EvbelixThread_APICheck_actor2(L1_L1__S1__S2__S2_L2_Test holder, L1_L1__S1__S2__S2_L2_Test test, LLLLL_Result result) {
      super("EvbelixThread_APICheck_actor2");
      this.holder = holder;
      this.test = test;
      this.result = result;
    }
    @Override
    public void internalRun() {
      test.actor2();
    }
    @Override
    public void purge() {
      holder = null;
      test = null;
      result = null;
    }
  }
  /**
   * Single-shot check thread for actor3, which, like actor2, is called without the result.
   */
  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    L1_L1__S1__S2__S2_L2_Test holder;
    L1_L1__S1__S2__S2_L2_Test test;
    LLLLL_Result result;
    public EvbelixThread_APICheck_actor3(L1_L1__S1__S2__S2_L2_Test holder, L1_L1__S1__S2__S2_L2_Test test, LLLLL_Result result) {
      super("EvbelixThread_APICheck_actor3");
      this.holder = holder;
      this.test = test;
      this.result = result;
    }
    @Override
    public void internalRun() {
      test.actor3();
    }
    @Override
    public void purge() {
      holder = null;
      test = null;
      result = null;
    }
  }
  /**
   * Single-shot check thread for actor4, which receives the shared result just as actor1 does.
   */
  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    L1_L1__S1__S2__S2_L2_Test holder;
    L1_L1__S1__S2__S2_L2_Test test;
    LLLLL_Result result;
    public EvbelixThread_APICheck_actor4(L1_L1__S1__S2__S2_L2_Test holder, L1_L1__S1__S2__S2_L2_Test test, LLLLL_Result result) {
      super("EvbelixThread_APICheck_actor4");
      this.holder = holder;
      this.test = test;
      this.result = result;
    }
    @Override
    public void internalRun() {
      test.actor4(result);
    }
    @Override
    public void purge() {
      holder = null;
      test = null;
      result = null;
    }
  }

  /**
   * All four threads share one test and one result, so the actors race exactly as in the real run,
   * only once.
   */
  private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
    L1_L1__S1__S2__S2_L2_Test test = new L1_L1__S1__S2__S2_L2_Test();
    LLLLL_Result result = new LLLLL_Result();
    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
    VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
    VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
    // All four are started before any join so that the actors overlap in time instead of running
    // one after another.
    t1.start();
    t2.start();
    t3.start();
    t4.start();
    // Threads are joined in actor order. A throwable from an earlier thread is rethrown before the
    // later threads are joined or purged.
    t1.join();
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
    // arbiter runs only after all four joins, and Thread.join gives it a happens-before edge to
    // every write the actors made.
    test.arbiter(result);
    // Exactly one outcome is recorded per API check.
    counter.record(result, 1);
  }

  /**
   * Resource-check thread that runs actor1 over the first size slots and returns how many bytes
   * this thread allocated while doing so.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_L1__S1__S2__S2_L2_Test[] tests;
    LLLLL_Result[] results;
    int size;

    public EvbelixThread_ResourceCheck_actor1(L1_L1__S1__S2__S2_L2_Test[] tests, LLLLL_Result[] results, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.tests = tests;
      this.results = results;
      this.size = size;
    }
    @Override
    public long internalRun() {
      // The result is the difference of two readings of the allocation counter; for example,
      // 10,000 before and 10,640 after gives 640 bytes.
      long total = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(tests, results, size);
      return AllocProfileSupport.getAllocatedBytes() - total;
    }
    private void evbelix_check_actor1(L1_L1__S1__S2__S2_L2_Test[] tests,
                                       LLLLL_Result[] results,
                                       int localStride) {
      // localStride is the size passed to the constructor, which runWith sets to its stride, so
      // every slot of the arrays is visited.
      for (int i = 0; i < localStride; i++) {
        tests[i].actor1(results[i]);
      }
    }
    @Override
    public void purge() {
      tests = null;
      results = null;
    }
  }
  /**
   * Same as the actor1 resource thread, but actor2 is called without a result, so results is held
   * only to be cleared by purge.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_L1__S1__S2__S2_L2_Test[] tests;
    LLLLL_Result[] results;
    int size;

    public EvbelixThread_ResourceCheck_actor2(L1_L1__S1__S2__S2_L2_Test[] tests, LLLLL_Result[] results, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.tests = tests;
      this.results = results;
      this.size = size;
    }
    @Override
    public long internalRun() {
      long total = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(tests, results, size);
      return AllocProfileSupport.getAllocatedBytes() - total;
    }
    private void evbelix_check_actor2(L1_L1__S1__S2__S2_L2_Test[] tests,
                                       LLLLL_Result[] results,
                                       int localStride) {
      for (int i = 0; i < localStride; i++) {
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
   * Resource-check thread for actor3, again without a result argument.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_L1__S1__S2__S2_L2_Test[] tests;
    LLLLL_Result[] results;
    int size;

    public EvbelixThread_ResourceCheck_actor3(L1_L1__S1__S2__S2_L2_Test[] tests, LLLLL_Result[] results, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.tests = tests;
      this.results = results;
      this.size = size;
    }
    @Override
    public long internalRun() {
      long total = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(tests, results, size);
      return AllocProfileSupport.getAllocatedBytes() - total;
    }
    private void evbelix_check_actor3(L1_L1__S1__S2__S2_L2_Test[] tests,
                                       LLLLL_Result[] results,
                                       int localStride) {
      for (int i = 0; i < localStride; i++) {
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
   * Resource-check thread for actor4, which writes into results[i] like actor1.
   */
  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    L1_L1__S1__S2__S2_L2_Test[] tests;
    LLLLL_Result[] results;
    int size;

    public EvbelixThread_ResourceCheck_actor4(L1_L1__S1__S2__S2_L2_Test[] tests, LLLLL_Result[] results, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.tests = tests;
      this.results = results;
      this.size = size;
    }
    @Override
    public long internalRun() {
      long total = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(tests, results, size);
      return AllocProfileSupport.getAllocatedBytes() - total;
    }
    private void evbelix_check_actor4(L1_L1__S1__S2__S2_L2_Test[] tests,
                                       LLLLL_Result[] results,
                                       int localStride) {
      for (int i = 0; i < localStride; i++) {
        tests[i].actor4(results[i]);
      }
    }
    @Override
    public void purge() {
      tests = null;
      results = null;
    }
  }


  /**
   * Estimator handed to config.adjustStrideCount. Each runWith call does one full four-thread pass
   * over stride fresh instances and adds allocated bytes to d[0] and elapsed nanoseconds to d[1].
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<LLLLL_Result> counter;

    public TestResourceEstimator(Counter<LLLLL_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int stride, long[] d) {
      long t1 = System.nanoTime();
      // Taken before the arrays and instances are built, so their allocation counts toward d[0]
      // through the t3 - t2 term.
      long t2 = AllocProfileSupport.getAllocatedBytes();
      L1_L1__S1__S2__S2_L2_Test[] tests = new L1_L1__S1__S2__S2_L2_Test[stride];
      LLLLL_Result[] results = new LLLLL_Result[stride];
      // Each slot gets its own test and result, so no two slots share state during the pass.
      for (int i = 0; i < stride; i++) {
        L1_L1__S1__S2__S2_L2_Test test = new L1_L1__S1__S2__S2_L2_Test();
        LLLLL_Result r = new LLLLL_Result();results[i] = r;
        tests[i] = test;
      }

      LongThread t1_actorThread1 = new EvbelixThread_ResourceCheck_actor1(tests, results, stride);
      LongThread t1_actorThread2 = new EvbelixThread_ResourceCheck_actor2(tests, results, stride);
      LongThread t1_actorThread3 = new EvbelixThread_ResourceCheck_actor3(tests, results, stride);
      LongThread t1_actorThread4 = new EvbelixThread_ResourceCheck_actor4(tests, results, stride);

      // All four threads start before the first join, so the actors run concurrently over the same
      // slots.
      t1_actorThread1.start();
      t1_actorThread2.start();
      t1_actorThread3.start();
      t1_actorThread4.start();

      // If a join is interrupted, that thread's byte count is not added and its purge is skipped,
      // but the remaining threads are still joined.
      try {
        t1_actorThread1.join();
        d[0] += t1_actorThread1.result();
        t1_actorThread1.purge();
      } catch (InterruptedException e) {
      }
      try {
        t1_actorThread2.join();
        d[0] += t1_actorThread2.result();
        t1_actorThread2.purge();
      } catch (InterruptedException e) {
      }
      try {
        t1_actorThread3.join();
        d[0] += t1_actorThread3.result();
        t1_actorThread3.purge();
      } catch (InterruptedException e) {
      }
      try {
        t1_actorThread4.join();
        d[0] += t1_actorThread4.result();
        t1_actorThread4.purge();
      } catch (InterruptedException e) {
      }
      // Outcomes are arbitrated only after all actor threads are joined. The slots are then
      // recorded in a second loop, one count per slot.
      for (int i = 0; i < stride; i++) {
        tests[i].arbiter(results[i]);
      }
      for (int i = 0; i < stride; i++) {
        counter.record(results[i], 1);
      }

      // Both readings are taken after recording, so d[1] covers building the arrays, thread start
      // and join, arbitration and recording.
      long t2b = System.nanoTime();
      long t3 = AllocProfileSupport.getAllocatedBytes();
      // This adds the bytes allocated on the calling thread between t2 and t3, on top of the
      // per-actor amounts added above.
      d[0] += (t3 - t2);
      d[1] += (t2b - t1);
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  @Override
  public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
    // Total number of slots, for example strideSize 100 times strideCount 4 gives 400 test/result
    // pairs.
    int strides = config.strideSize * config.strideCount;
    L1_L1__S1__S2__S2_L2_Test[] tests = new L1_L1__S1__S2__S2_L2_Test[strides];
    LLLLL_Result[] results = new LLLLL_Result[strides];
    for (int i = 0; i < strides; i++) {
      tests[i] = new L1_L1__S1__S2__S2_L2_Test();
      results[i] = new LLLLL_Result();
    }
    // Four parties, one per actor thread. The first instance starts with stopping false.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    // Reset before the threads start, so a previous run's true value cannot be copied into a
    // replacement WorkerSync during the first passes.
    control.stopping = false;
    // Binding is attempted only when local affinity is configured, and any exception is swallowed,
    // so a failed bind does not stop the run.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) { }
    }
    ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<>(4);
    // Each thread gets the shared arrays and a null single test, since the per-slot tests come
    // from the arrays.
    threads.add(new EvbelixThread_actor1(tests, results, null));
    threads.add(new EvbelixThread_actor2(tests, results, null));
    threads.add(new EvbelixThread_actor3(tests, results, null));
    threads.add(new EvbelixThread_actor4(tests, results, null));
    for (CounterThread<LLLLL_Result> t : threads) {
      t.start();
    }

    // With a time of zero or less there is no sleep, and stopping is set almost at once.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
      }
    }
    // Workers never read this flag directly. It takes effect only when a thread builds the next
    // WorkerSync from control.stopping, and the threads stop at the end of the pass that uses that
    // instance.
    control.stopping = true;
    return threads;
  }

  /**
   * Final consumption for one thread: it arbitrates and records slots from
   * started_threads*strides/4 up to (started_threads+1)*strides/4 without clearing them, because
   * no further pass will reuse them.
   */
  public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter,
                                               L1_L1__S1__S2__S2_L2_Test[] tests,
                                               LLLLL_Result[] results,
                                               L1_L1__S1__S2__S2_L2_Test holder,
                                               int strides, int started_threads) {
    // With strides 10, indices 0, 1, 2 and 3 give the ranges 0-2, 2-5, 5-7 and 7-10. Each range
    // starts where the previous one ended and the last ends at strides, so the four threads cover
    // every slot exactly once.
    int started_strides = started_threads * strides / 4;
    int stopped_strides = (started_threads + 1) * strides / 4;

    for (int i = started_strides; i < stopped_strides; i++) {
      LLLLL_Result result = results[i];
      L1_L1__S1__S2__S2_L2_Test test = tests[i];
      test.arbiter(result);
      counter.record(result, 1);
    }
  }

  /**
   * Same quarter split as the final consumer, but after recording, each slot is cleared so the
   * next pass starts every test and result from null fields.
   */
  public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter,
                                             L1_L1__S1__S2__S2_L2_Test[] tests,
                                             LLLLL_Result[] results,
                                             L1_L1__S1__S2__S2_L2_Test holder,
                                             int strides, int started_threads) {
    int started_strides = started_threads * strides / 4;
    int stopped_strides = (started_threads + 1) * strides / 4;

    for (int i = started_strides; i < stopped_strides; i++) {
      LLLLL_Result result = results[i];
      L1_L1__S1__S2__S2_L2_Test test = tests[i];
      test.arbiter(result);
      // The test fields are cleared only after arbiter has read the outcome of this pass.
      test.x1 = null;test.x2 = null;
      counter.record(result, 1);
      // The result fields are cleared after record, because record reads the result, and before
      // the next pass writes it again.
      result.r1 = null;result.r2 = null;result.r3 = null;result.r4 = null;result.r5 = null;
    }
  }

  /**
   * Inner, not static, class so that each pass can read the runner's config, control and current
   * workerSync. This thread runs actor1 over all slots and consumes quarter 0.
   */
  public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
    L1_L1__S1__S2__S2_L2_Test[] tests;
    LLLLL_Result[] results;
    L1_L1__S1__S2__S2_L2_Test test;
    public EvbelixThread_actor1(L1_L1__S1__S2__S2_L2_Test[] tests, LLLLL_Result[] results, L1_L1__S1__S2__S2_L2_Test test) {
      super("EvbelixThread_" + "actor1");this.tests = tests;this.results = results;this.test = test;
    }
    @Override
    public Counter<LLLLL_Result> internalRun() {
      return evbelix_iteration_actor1();
    }
    private Counter<LLLLL_Result> evbelix_iteration_actor1() {
      // strides is the total slot count, and localStride is the step between checkpoints; for
      // example, 400 and 100 give four checkpoints per pass.
      int strides = L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize * L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideCount;
      int localStride = L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize;
      Counter<LLLLL_Result> counter = new Counter<>();

      if (L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinity) {
        // Each actor thread uses its own entry of the affinity map, index 0 for actor1.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      do {
        // Read once per pass, so every checkpoint and the stopping test in this pass use the same
        // instance even after a peer replaces the field.
        WorkerSync workerSync = L1_L1__S1__S2__S2_L2_Test_jcstress.this.workerSync;
        int started_threads = 0;
        for (int s = 0; s < strides; s += localStride) {
          evbelix_stride_actor1(s, s + localStride);
          // The count grows by 4, one per party, so after the n-th block of slots it is 4n, for
          // example 4, 8, 12 and 16 over four blocks.
          started_threads += 4;
          // synchronize with peers:
          workerSync.awaitCheckpoint(started_threads);
        }
        // stopping on this instance was copied from control.stopping when it was created, so the
        // last pass still consumes its quarter before the counter is returned.
        if (workerSync.stopping) {
          evbelix_ni_consume_final(counter, tests, results, null, strides, 0);
          return counter;
        }
        // This thread consumes only quarter 0, while the other three threads consume the other
        // quarters in parallel.
        evbelix_consume_reinit(counter, tests, results, null, strides, 0);
        // Only one thread wins the update and builds the replacement, which picks up
        // control.stopping as it is at that moment.
        if (workerSync.tryStartUpdate()) {
          L1_L1__S1__S2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1__S2__S2_L2_Test_jcstress.this.control.stopping, 4, L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.spinLoopStyle);
        }
        // Called on the pass's own instance by every thread, winner or not, before the loop reads
        // the field again.
        workerSync.postUpdate();
      } while(true);
    }
    /**
     * Runs actor1 on slots from inclusive to exclusive, writing into the matching result.
     */
    private void evbelix_stride_actor1(int from, int to) {
      L1_L1__S1__S2__S2_L2_Test[] tests = this.tests;
      LLLLL_Result[] results = this.results;
      for (int i = from; i < to; i++) {
        L1_L1__S1__S2__S2_L2_Test test = tests[i];
        LLLLL_Result r = results[i];
        final int evbelixOld = r.evbelix_trap;
        test.actor1(r);
      }
    }
    @Override
    public void purge() {
      this.tests = null;this.results = null;this.test = null;
    }
  }

  /**
   * Same pass loop as actor1, with affinity index 1 and consumption of quarter 1. actor2 is called
   * without a result.
   */
  public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
    L1_L1__S1__S2__S2_L2_Test[] tests;
    LLLLL_Result[] results;
    L1_L1__S1__S2__S2_L2_Test test;
    public EvbelixThread_actor2(L1_L1__S1__S2__S2_L2_Test[] tests, LLLLL_Result[] results, L1_L1__S1__S2__S2_L2_Test test) {
      super("EvbelixThread_" + "actor2");this.tests = tests;this.results = results;this.test = test;
    }
    @Override
    public Counter<LLLLL_Result> internalRun() {
      return evbelix_iteration_actor2();
    }
    private Counter<LLLLL_Result> evbelix_iteration_actor2() {
      int strides = L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize * L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideCount;
      int localStride = L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize;
      Counter<LLLLL_Result> counter = new Counter<>();

      if (L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      do {
        WorkerSync workerSync = L1_L1__S1__S2__S2_L2_Test_jcstress.this.workerSync;
        int started_threads = 0;
        // Every thread walks the same block boundaries, so all four work on the same slots between
        // two checkpoints.
        for (int s = 0; s < strides; s += localStride) {
          evbelix_stride_actor2(s, s + localStride);
          started_threads += 4;
          // synchronize with peers:
          workerSync.awaitCheckpoint(started_threads);
        }
        if (workerSync.stopping) {
          evbelix_ni_consume_final(counter, tests, results, null, strides, 1);
          return counter;
        }
        // Quarter 1 here, so together with the other threads' indices 0, 2 and 3 every slot is
        // consumed once per pass.
        evbelix_consume_reinit(counter, tests, results, null, strides, 1);
        if (workerSync.tryStartUpdate()) {
          L1_L1__S1__S2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1__S2__S2_L2_Test_jcstress.this.control.stopping, 4, L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.spinLoopStyle);
        }
        workerSync.postUpdate();
      } while(true);
    }
    /**
     * Only the test array is read, since actor2 takes no result.
     */
    private void evbelix_stride_actor2(int from, int to) {
      L1_L1__S1__S2__S2_L2_Test[] tests = this.tests;
      LLLLL_Result[] results = this.results;
      for (int i = from; i < to; i++) {
        L1_L1__S1__S2__S2_L2_Test test = tests[i];
        test.actor2();
      }
    }
    @Override
    public void purge() {
      this.tests = null;this.results = null;this.test = null;
    }
  }

  /**
   * Same pass loop with affinity index 2 and quarter 2. actor3 is called without a result.
   */
  public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
    L1_L1__S1__S2__S2_L2_Test[] tests;
    LLLLL_Result[] results;
    L1_L1__S1__S2__S2_L2_Test test;
    public EvbelixThread_actor3(L1_L1__S1__S2__S2_L2_Test[] tests, LLLLL_Result[] results, L1_L1__S1__S2__S2_L2_Test test) {
      super("EvbelixThread_" + "actor3");this.tests = tests;this.results = results;this.test = test;
    }
    @Override
    public Counter<LLLLL_Result> internalRun() {
      return evbelix_iteration_actor3();
    }
    private Counter<LLLLL_Result> evbelix_iteration_actor3() {
      int strides = L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize * L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideCount;
      int localStride = L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize;
      Counter<LLLLL_Result> counter = new Counter<>();

      if (L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }
      do {
        WorkerSync workerSync = L1_L1__S1__S2__S2_L2_Test_jcstress.this.workerSync;
        int started_threads = 0;
        for (int s = 0; s < strides; s += localStride) {
          evbelix_stride_actor3(s, s + localStride);
          started_threads += 4;
          // synchronize with peers:
          workerSync.awaitCheckpoint(started_threads);
        }
        // The thread leaves only after the pass ends and only on a stopping instance, so it never
        // stops between checkpoints.
        if (workerSync.stopping) {
          evbelix_ni_consume_final(counter, tests, results, null, strides, 2);
          return counter;
        }
        // Quarter 2 of the slots is arbitrated, recorded and cleared by this thread.
        evbelix_consume_reinit(counter, tests, results, null, strides, 2);
        if (workerSync.tryStartUpdate()) {
          L1_L1__S1__S2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1__S2__S2_L2_Test_jcstress.this.control.stopping, 4, L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.spinLoopStyle);
        }
        workerSync.postUpdate();
      } while(true);
    }
    /**
     * Runs actor3 on each slot in the range.
     */
    private void evbelix_stride_actor3(int from, int to) {
      L1_L1__S1__S2__S2_L2_Test[] tests = this.tests;
      LLLLL_Result[] results = this.results;
      for (int i = from; i < to; i++) {
        L1_L1__S1__S2__S2_L2_Test test = tests[i];
        test.actor3();
      }
    }
    @Override
    public void purge() {
      this.tests = null;this.results = null;this.test = null;
    }
  }

  /**
   * Same pass loop with affinity index 3 and quarter 3. actor4 writes into each slot's result.
   */
  public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
    L1_L1__S1__S2__S2_L2_Test[] tests;
    LLLLL_Result[] results;
    L1_L1__S1__S2__S2_L2_Test test;
    public EvbelixThread_actor4(L1_L1__S1__S2__S2_L2_Test[] tests, LLLLL_Result[] results, L1_L1__S1__S2__S2_L2_Test test) {
      super("EvbelixThread_" + "actor4");this.tests = tests;this.results = results;this.test = test;
    }
    @Override
    public Counter<LLLLL_Result> internalRun() {
      return evbelix_iteration_actor4();
    }
    private Counter<LLLLL_Result> evbelix_iteration_actor4() {
      int strides = L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize * L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideCount;
      int localStride = L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize;
      Counter<LLLLL_Result> counter = new Counter<>();

      if (L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[3]);
      }
      do {
        WorkerSync workerSync = L1_L1__S1__S2__S2_L2_Test_jcstress.this.workerSync;
        int started_threads = 0;
        for (int s = 0; s < strides; s += localStride) {
          evbelix_stride_actor4(s, s + localStride);
          started_threads += 4;
          // synchronize with peers:
          workerSync.awaitCheckpoint(started_threads);
        }
        // Any of the four threads may have built this instance, but all of them read the same
        // stopping value from it.
        if (workerSync.stopping) {
          evbelix_ni_consume_final(counter, tests, results, null, strides, 3);
          return counter;
        }
        // Quarter 3 ends at strides itself, so this thread takes any slots left over by the
        // integer division.
        evbelix_consume_reinit(counter, tests, results, null, strides, 3);
        // The loser threads skip creation and go straight to postUpdate on the old instance.
        if (workerSync.tryStartUpdate()) {
          L1_L1__S1__S2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1__S2__S2_L2_Test_jcstress.this.control.stopping, 4, L1_L1__S1__S2__S2_L2_Test_jcstress.this.config.spinLoopStyle);
        }
        workerSync.postUpdate();
      } while(true);
    }
    /**
     * Runs actor4 on slots from inclusive to exclusive, passing each slot's result.
     */
    private void evbelix_stride_actor4(int from, int to) {
      L1_L1__S1__S2__S2_L2_Test[] tests = this.tests;
      LLLLL_Result[] results = this.results;
      for (int i = from; i < to; i++) {
        L1_L1__S1__S2__S2_L2_Test test = tests[i];
        LLLLL_Result r = results[i];
        final int evbelixOld = r.evbelix_trap;
        test.actor4(r);
      }
    }
    /**
     * Drops the array and test references after the thread finishes, so the slots can be
     * collected.
     */
    @Override
    public void purge() {
      this.tests = null;this.results = null;this.test = null;
    }
  }
}
