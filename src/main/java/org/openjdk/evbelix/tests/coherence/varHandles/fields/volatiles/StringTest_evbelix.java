/*
 * Runs a two-thread stress test of StringTest. Both threads work on the same objects: actor1 calls
 * its method, and actor2 calls its own and writes the outcome into an LL_Result, and these results
 * are tallied in Counters. Before the run, sanityCheck makes one concurrent pass on a single
 * object, then gives the config an estimator that times trial runs and samples their allocation.
 * internalRun builds strideSize*strideCount object/result pairs, starts both actors, sleeps for
 * the configured time and then raises control.stopping. The actors walk the arrays stride by
 * stride and meet at checkpoints of the shared volatile WorkerSync; after each pass each actor
 * tallies and resets its own half, and one of them installs a fresh WorkerSync that carries the
 * current stop flag.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.fields.volatiles;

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

public final class StringTest_evbelix extends Runner<LL_Result> {

  /**
   * Shared by both actor threads. Each reads it once per pass into a local, so a whole pass uses
   * one instance; replacing it is how a new pass, and the stop flag, reach both threads.
   */
  volatile WorkerSync workerSync;

  public StringTest_evbelix(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<LL_Result> counter) throws Throwable {
    // The API check runs first, so an actor that throws surfaces before the estimator starts its
    // timed batches.
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Static thread that runs actor1 once on the single API-check object; t and r are held only so
   * purge can drop them.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    StringTest t;
    StringTest s;
    LL_Result r;
    
    public EvbelixThread_APICheck_actor1(StringTest t, StringTest s, LL_Result r) {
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

  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    StringTest t;
    StringTest s;
    LL_Result r;
    
    public EvbelixThread_APICheck_actor2(StringTest t, StringTest s, LL_Result r) {
      super("EvbelixThread_APICheck_actor2");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      // actor2 is the only actor handed the result object, so the outcome recorded for the check
      // comes from this call.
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
   * Both threads share one StringTest and one LL_Result; a throwable from either is rethrown to
   * the caller, and the single result is recorded with count 1 only after both joins return
   * cleanly.
   */
  private void evbelix_sanityCheck_API(Counter<LL_Result> counter) throws Throwable {
    StringTest s = new StringTest();
    LL_Result r = new LL_Result();
    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
    t1.start();
    t2.start();
    t1.join();
    if (t1.throwable() != null)
      throw t1.throwable();
    t1.purge();
    t2.join();
    if (t2.throwable() != null)
      throw t2.throwable();
    t2.purge();
    counter.record(r, 1);
  }

  /**
   * Returns the bytes allocated while running actor1 over the first size objects, sampled just
   * before and after the loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    StringTest[] ss;
    LL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(StringTest[] ss, LL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startSample = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      long endSample = AllocProfileSupport.getAllocatedBytes();
      // For example, samples of 1000 and 1480 add 480 bytes to the estimate.
      return (endSample - startSample);
    }

    private void evbelix_check_actor1(StringTest[] ss, LL_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor1();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }    
  }

  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    StringTest[] ss;
    LL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(StringTest[] ss, LL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startSample = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      long endSample = AllocProfileSupport.getAllocatedBytes();
      return (endSample - startSample);
    }

    private void evbelix_check_actor2(StringTest[] ss, LL_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor2(rs[i]);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }    
  }

  /**
   * Adapter the config calls with trial sizes; each call adds allocated bytes to result[0] and
   * elapsed nanoseconds to result[1], so repeated calls accumulate into the same array.
   */
  private static class TestResourceEstimator implements ResourceEstimator {

    final Counter<LL_Result> counter;

    public TestResourceEstimator(Counter<LL_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] result) {
      long startTime      = System.nanoTime();
      long startAllocated = AllocProfileSupport.getAllocatedBytes();
      StringTest[] s1 = new StringTest[size];
      LL_Result[] r = new LL_Result[size];
      // Fresh pairs for every trial, so no state carries over between sizes.
      for(int i = 0; i < size; i++) {
        StringTest t = new StringTest();
        LL_Result rr = new LL_Result();
        r[i] = rr;
        s1[i] = t;
      }
      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(s1, r, size);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(s1, r, size);
      t1.start();
      t2.start();
      try {
        t1.join();
        result[0] += t1.result();
        t1.purge();
      } catch (InterruptedException e) {
      }
      try {
        t2.join();
        result[0] += t2.result();
        t2.purge();
      } catch (InterruptedException e) {
      }
      // Trial outcomes are recorded into the same counter that sanityCheck was given.
      for (int i = 0; i < size; i++) {
        counter.record(r[i], 1);
      }
      long endTime      = System.nanoTime();
      long endAllocated = AllocProfileSupport.getAllocatedBytes();
      // The allocation of the whole method, including the arrays built above, is added on top of
      // the two thread samples.
      result[0] += (endAllocated - startAllocated);
      result[1] += (endTime - startTime);
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<LL_Result> counter) throws Throwable {
    TestResourceEstimator estimator = new TestResourceEstimator(counter);
    // adjustStrideCount drives runWith; internalRun later sizes its arrays from
    // config.strideCount.
    config.adjustStrideCount(estimator);
  }

  @Override
  public ArrayList<CounterThread<LL_Result>> internalRun() {
    // Both actors recompute this same product, so the arrays and their loops agree on length; for
    // example, strideSize 100 and strideCount 4 give 400 pairs.
    int totalObjects = config.strideSize * config.strideCount;

    StringTest ss[] = new StringTest[totalObjects];
    LL_Result rs[] = new LL_Result[totalObjects];
    for (int i = 0; i < totalObjects; i++) {
      ss[i] = new StringTest();
      rs[i] = new LL_Result();
    }

    // The first sync is built with stopping false, so every run makes at least two passes: this
    // one, then one under a sync built later from control.stopping.
    workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
    control.stopping = false;

    // A failure to bind is ignored and the run proceeds unbound.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
      }
    }
    ArrayList<CounterThread<LL_Result>> threads = new ArrayList<>(2);
    // These are inner classes because the actors read config, control and workerSync of this
    // runner; null fills the test slot.
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    for (CounterThread<LL_Result> thread : threads) {
      thread.start();
    }

    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {      }
    }
    // The actors do not see this directly; it reaches them only through the next WorkerSync built
    // in their loops.
    control.stopping = true;
    return threads;
  }

  /**
   * Final tally: records each result in this actor's half once and leaves it uncleared. actorNum 0
   * takes [0, total/2) and 1 takes [total/2, total); for example, a total of 7 gives 0..3 and
   * 3..7, so odd totals are still fully covered.
   */
  public static void evbelix_ni_consume_final(Counter<LL_Result> consumer, StringTest[] ss, LL_Result[] rs, StringTest s, int totalObjects, int actorNum) {
    int before = actorNum * totalObjects / 2;
    int after = (actorNum + 1) * totalObjects / 2;
    for (int o = before; o < after; o++) {
      LL_Result r = rs[o];
      StringTest t = ss[o];
      consumer.record(r, 1);
    }
  }

  /**
   * Uses the same halves as the final tally, but after recording it sets the test field and both
   * result slots back to null so the next pass starts from the same state.
   */
  public static void evbelix_consume_reinit(Counter<LL_Result> consumer, StringTest[] ss, LL_Result[] rs, StringTest s, int totalObjects, int actorNum) {
    int before = actorNum * totalObjects / 2;
    int after = (actorNum + 1) * totalObjects / 2;
    for (int o = before; o < after; o++) {
      LL_Result r = rs[o];
      ss[o].x = null;
      consumer.record(r, 1);
      r.r1 = null;
      r.r2 = null;
    }
  }

  /**
   * Runs actor1 over every object each pass and tallies the lower half of the results; actor2's
   * class mirrors it with the upper half and the second affinity slot.
   */
  public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
    StringTest[] ss;
    LL_Result[] rs;
    StringTest test;

    public EvbelixThread_actor1(StringTest[] ss, LL_Result[] rs, StringTest test) {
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
      int totalObjects = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<LL_Result> consumer = new Counter<>();
    
      if (config.localAffinity) {
        // Pins this thread to the first entry of the affinity map.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
    
      while (true) {
        // Read once per pass, so a sync swapped in by the other thread mid-pass cannot change the
        // checkpoints this pass waits on.
        WorkerSync sync = workerSync;
        int checks = 0;
        for (int c = 0; c < totalObjects; c += strideSize) {
          evbelix_stride_actor1(c, c + strideSize);
          // Both actors add the same 2 per stride, so the k-th stride of each waits on the same
          // value 2k.
          checks += 2;
          sync.awaitCheckpoint(checks);
        }
      // stopping was fixed when this sync was built, so the flag seen here lags control.stopping
      // by at least one pass.
      if (sync.stopping) {
        evbelix_ni_consume_final(consumer, ss, rs, null, totalObjects, 0);
        return consumer;
      }
      evbelix_consume_reinit(consumer, ss, rs, null, totalObjects, 0);
      // Only the caller that wins tryStartUpdate publishes the next sync; both call postUpdate
      // whatever the outcome.
      if (sync.tryStartUpdate()) {
        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
      }
        sync.postUpdate();
      }
    }

    /**
     * Runs actor1 on indices [started, stopAt), reading the arrays through locals.
     */
    private void evbelix_stride_actor1(int started, int stopAt) {
      StringTest[] ss = this.ss;
      LL_Result[] rs = this.rs;
    
        for (int i = started; i < stopAt; i++) {
          ss[i].actor1();
        }
    }

    /**
     * Clears references so the shared arrays are not kept reachable through this thread object.
     */
    @Override
    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
  }

  public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
    StringTest[] ss;
    LL_Result[] rs;
    StringTest test;

    public EvbelixThread_actor2(StringTest[] ss, LL_Result[] rs, StringTest test) {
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
      int totalObjects = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<LL_Result> consumer = new Counter<>();
    
      if (config.localAffinity) {
        // Pins this thread to the second affinity entry, apart from actor1.
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
    
      while (true) {
        WorkerSync sync = workerSync;
        int checks = 0;
        for (int c = 0; c < totalObjects; c += strideSize) {
          evbelix_stride_actor2(c, c + strideSize);
          checks += 2;
          sync.awaitCheckpoint(checks);
        }
      if (sync.stopping) {
        // actorNum 1 selects the upper half, the half actor1 does not tally.
        evbelix_ni_consume_final(consumer, ss, rs, null, totalObjects, 1);
        return consumer;
      }
      evbelix_consume_reinit(consumer, ss, rs, null, totalObjects, 1);
      if (sync.tryStartUpdate()) {
        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
      }
        sync.postUpdate();
      }
    }

    private void evbelix_stride_actor2(int started, int stopAt) {
      StringTest[] ss = this.ss;
      LL_Result[] rs = this.rs;
    
        // actor2 writes into rs[i], which is paired by index with ss[i], so each tallied result
        // belongs to exactly one test object.
        for (int i = started; i < stopAt; i++) {
          StringTest test = ss[i];
          LL_Result result = rs[i];
          int result_evbelix_trap = result.evbelix_trap;
          test.actor2(result);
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
