/*
 * Drives a four-actor concurrency test over instances of S1__S1__S1_S2_S2__S2_Test and tallies the
 * LL_Result outcomes in counters. sanityCheck first runs each actor once on a single instance,
 * then hands a resource estimator to config.adjustStrideCount. internalRun allocates
 * strideSize*strideCount instances and starts four workers that each call their own actor method
 * on every instance, stride by stride, meeting at WorkerSync checkpoints. Between rounds each
 * worker judges and clears its quarter of the instances, and one worker installs a fresh
 * WorkerSync. The shared control.stopping flag, raised after config.time milliseconds, ends the
 * run.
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

public final class S1__S1__S1_S2_S2__S2_Test_jcstress extends Runner<LL_Result> {

  /**
   * Shared by all four workers and replaced once per round; it is volatile so a worker starting a
   * round reads the instance another worker just installed. Each worker copies it into a local
   * breaker and uses that copy for the whole round.
   */
  volatile WorkerSync workerSync;

  public S1__S1__S1_S2_S2__S2_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<LL_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Wraps actor1 for the one-shot API check; owner is always passed as null by the caller in this
   * class, and only test is used when running.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    S1__S1__S1_S2_S2__S2_Test owner;
    S1__S1__S1_S2_S2__S2_Test test;
    LL_Result result;
    public EvbelixThread_APICheck_actor1(S1__S1__S1_S2_S2__S2_Test owner, S1__S1__S1_S2_S2__S2_Test test, LL_Result result) {
      super("EvbelixThread_APICheck_actor1");
      this.owner = owner;
      this.test = test;
      this.result = result;
    }
    public void internalRun() {
      test.actor1();
    }
    /**
     * Drops the references so the test instance and result are no longer reachable through the
     * finished thread object.
     */
    public void purge() {
      owner = null;
      test = null;
      result = null;
    }
  }

  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    S1__S1__S1_S2_S2__S2_Test owner;
    S1__S1__S1_S2_S2__S2_Test test;
    LL_Result result;
    public EvbelixThread_APICheck_actor2(S1__S1__S1_S2_S2__S2_Test owner, S1__S1__S1_S2_S2__S2_Test test, LL_Result result) {
      super("EvbelixThread_APICheck_actor2");
      this.owner = owner;
      this.test = test;
      this.result = result;
    }
    public void internalRun() {
      test.actor2();
    }
    public void purge() {
      owner = null;
      test = null;
      result = null;
    }
  }

  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    S1__S1__S1_S2_S2__S2_Test owner;
    S1__S1__S1_S2_S2__S2_Test test;
    LL_Result result;
    public EvbelixThread_APICheck_actor3(S1__S1__S1_S2_S2__S2_Test owner, S1__S1__S1_S2_S2__S2_Test test, LL_Result result) {
      super("EvbelixThread_APICheck_actor3");
      this.owner = owner;
      this.test = test;
      this.result = result;
    }
    public void internalRun() {
      test.actor3();
    }
    public void purge() {
      owner = null;
      test = null;
      result = null;
    }
  }

  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    S1__S1__S1_S2_S2__S2_Test owner;
    S1__S1__S1_S2_S2__S2_Test test;
    LL_Result result;
    public EvbelixThread_APICheck_actor4(S1__S1__S1_S2_S2__S2_Test owner, S1__S1__S1_S2_S2__S2_Test test, LL_Result result) {
      super("EvbelixThread_APICheck_actor4");
      this.owner = owner;
      this.test = test;
      this.result = result;
    }
    public void internalRun() {
      test.actor4();
    }
    public void purge() {
      owner = null;
      test = null;
      result = null;
    }
  }

  /**
   * Runs all four actors concurrently on one shared instance and one result, then judges and
   * records that single outcome with a count of 1.
   */
  private void evbelix_sanityCheck_API(Counter<LL_Result> counter) throws Throwable {
    S1__S1__S1_S2_S2__S2_Test test = new S1__S1__S1_S2_S2__S2_Test();
    LL_Result result = new LL_Result();
    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
    VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
    VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
    t1.start();
    t2.start();
    t3.start();
    t4.start();
    // Threads are joined in actor order, and the first stored throwable found is rethrown at once.
    // For example, if t2 failed, t3 and t4 are never joined or purged, and no outcome is recorded.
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
    t3.join();
    if (t3.throwable() != null) {
      throw t3.throwable();
    }
    t3.purge();
    t4.join();
    if (t4.throwable() != null) {
      throw t4.throwable();
    }
    t4.purge();
    // arbiter runs only after every actor thread has joined, so it sees all four actors' effects
    // on the instance.
    test.arbiter(result);
    counter.record(result, 1);
  }

  /**
   * Used only for sizing: unlike the timed workers it runs actor1 over every instance with no
   * checkpoints, and it reports the bytes this thread allocated while doing so.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    S1__S1__S1_S2_S2__S2_Test[] ss;
    LL_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S2_S2__S2_Test[] ss, LL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    public long internalRun() {
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      // The difference of two allocation counter readings taken on this thread, so it counts only
      // allocations made by the actor calls in between.
      return AllocProfileSupport.getAllocatedBytes() - startBytes;
    }
    private void evbelix_check_actor1(S1__S1__S1_S2_S2__S2_Test[] ss, LL_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        ss[c].actor1();
      }
    }
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    S1__S1__S1_S2_S2__S2_Test[] ss;
    LL_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S2_S2__S2_Test[] ss, LL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    public long internalRun() {
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startBytes;
    }
    private void evbelix_check_actor2(S1__S1__S1_S2_S2__S2_Test[] ss, LL_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        ss[c].actor2();
      }
    }
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    S1__S1__S1_S2_S2__S2_Test[] ss;
    LL_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S2_S2__S2_Test[] ss, LL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    public long internalRun() {
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startBytes;
    }
    private void evbelix_check_actor3(S1__S1__S1_S2_S2__S2_Test[] ss, LL_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        ss[c].actor3();
      }
    }
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    S1__S1__S1_S2_S2__S2_Test[] ss;
    LL_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S2_S2__S2_Test[] ss, LL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    public long internalRun() {
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startBytes;
    }
    private void evbelix_check_actor4(S1__S1__S1_S2_S2__S2_Test[] ss, LL_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        ss[c].actor4();
      }
    }
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Lets the config measure the cost of a trial run of a given size; outcomes it produces are
   * recorded into the real counter as well.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<LL_Result> counter;
    public TestResourceEstimator(Counter<LL_Result> counter) {
      this.counter = counter;
    }
    /**
     * results is accumulated into, not overwritten: index 0 gains allocated bytes and index 1
     * gains elapsed nanoseconds, so repeated calls sum. Each instance gets its own result object,
     * and all four actor threads run over the full array at once.
     */
    public void runWith(int iters, long[] results) {
      long startTime = System.nanoTime();
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      S1__S1__S1_S2_S2__S2_Test[] ss = new S1__S1__S1_S2_S2__S2_Test[iters];
      LL_Result[] rs = new LL_Result[iters];
      for (int c = 0; c < iters; c++) {
        S1__S1__S1_S2_S2__S2_Test s = new S1__S1__S1_S2_S2__S2_Test();
        LL_Result r = new LL_Result();
        rs[c] = r;
        ss[c] = s;
      }
      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
      LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
      LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);
      t1.start();
      t2.start();
      t3.start();
      t4.start();
      // An interrupted join is swallowed, which leaves that thread's bytes out of results[0] and
      // skips its purge, but the remaining threads are still joined.
      try {
        t1.join();
        results[0] += t1.result();
        t1.purge();
      } catch (InterruptedException ie) {
       // Do nothing
      }
      try {
        t2.join();
        results[0] += t2.result();
        t2.purge();
      } catch (InterruptedException ie) {
       // Do nothing
      }
      try {
        t3.join();
        results[0] += t3.result();
        t3.purge();
      } catch (InterruptedException ie) {
       // Do nothing
      }
      try {
        t4.join();
        results[0] += t4.result();
        t4.purge();
      } catch (InterruptedException ie) {
       // Do nothing
      }
      // All instances are judged before any is recorded, and both loops run only after every actor
      // thread has been joined.
      for (int c = 0; c < iters; c++) {
        ss[c].arbiter(rs[c]);
      }
      for (int c = 0; c < iters; c++) {
        counter.record(rs[c], 1);
      }
      long stopTime = System.nanoTime();
      long stopBytes = AllocProfileSupport.getAllocatedBytes();
      // This adds the bytes allocated on the calling thread across the whole call, including the
      // arrays and instances, on top of each actor thread's own count added above.
      results[0] += stopBytes - startBytes;
      results[1] += stopTime - startTime;
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<LL_Result> counter) throws Throwable {
    // Sizing happens inside the sanity check, so the stride count used by internalRun is whatever
    // the config holds after this call.
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  /**
   * Starts the workers and returns them while they are still running; it does not wait for them to
   * finish.
   */
  public ArrayList<CounterThread<LL_Result>> internalRun() {
    // Total instances per round. For example, strideSize 4 and strideCount 3 give 12 instances,
    // walked by each worker as strides [0,4), [4,8) and [8,12).
    int rSize = config.strideSize * config.strideCount;
    S1__S1__S1_S2_S2__S2_Test[] ss = new S1__S1__S1_S2_S2__S2_Test[rSize];
    LL_Result[] rs = new LL_Result[rSize];
    for (int c = 0; c < rSize; c++) {
      ss[c] = new S1__S1__S1_S2_S2__S2_Test();
      rs[c] = new LL_Result();
    }
    // The first WorkerSync is created with stopping false, so every worker completes at least one
    // round and one consume_reinit before it can take the final path.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    // Cleared before any worker starts, because workers copy this flag into each new WorkerSync
    // they create.
    control.stopping = false;
    if (config.localAffinity) {
      try {
        // Binding failure is ignored; the run goes ahead without affinity for this thread.
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // couldn't bind, that's fine.
      }
    }
    ArrayList<CounterThread<LL_Result>> threads = new ArrayList<CounterThread<LL_Result>>(4);
    // The single-instance argument is always null here; the consume methods accept it but do not
    // read it.
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    threads.add(new EvbelixThread_actor4(ss, rs, null));
    for (CounterThread<LL_Result> t : threads) {
      t.start();
    }
    // With time zero or negative the flag is raised at once, so workers stop after the round that
    // picks up the resulting WorkerSync.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // Swallow.
      }
    }
    // Workers do not read this directly; it takes effect when a worker next builds a WorkerSync,
    // whose stopping value then ends the following round.
    control.stopping = true;
    return threads;
  }

  /**
   * Judges and records one quarter of the instances without clearing them, used only on a worker's
   * last round.
   */
  public static void evbelix_ni_consume_final(Counter<LL_Result> counter, S1__S1__S1_S2_S2__S2_Test[] ss, LL_Result[] rs, S1__S1__S1_S2_S2__S2_Test s, int rSize, int level) {
    // Integer division splits rSize into four contiguous, non-overlapping slices that together
    // cover every index. For rSize 10: level 0 takes [0,2), level 1 [2,5), level 2 [5,7), level 3
    // [7,10).
    int slice = (level * rSize) / 4;
    int chunk = ((level + 1) * rSize) / 4;
    for (int c = slice; c < chunk; c++) {
      LL_Result r = rs[c];
      ss[c].arbiter(r);
      counter.record(r, 1);
    }
  }

  /**
   * Same quarter split as the final variant, but after judging and recording it sets the instance
   * fields x1, x2 and the result fields r1, r2 back to null, so the arrays can be reused for the
   * next round without reallocating.
   */
  public static void evbelix_consume_reinit(Counter<LL_Result> counter, S1__S1__S1_S2_S2__S2_Test[] ss, LL_Result[] rs, S1__S1__S1_S2_S2__S2_Test s, int rSize, int level) {
    int slice = (level * rSize) / 4;
    int chunk = ((level + 1) * rSize) / 4;
    for (int c = slice; c < chunk; c++) {
      LL_Result r = rs[c];
      S1__S1__S1_S2_S2__S2_Test s0 = ss[c];
      s0.arbiter(r);
      s0.x1 = null;
      s0.x2 = null;
      // Recording happens before r1 and r2 are cleared, so the counter sees the values the arbiter
      // left.
      counter.record(r, 1);
      r.r1 = null;
      r.r2 = null;
    }
  }

  /**
   * Inner class so it can read the runner's config, control and workerSync; all four worker
   * classes differ only in the actor method they call, the affinity slot and the consume level.
   */
  public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
    S1__S1__S1_S2_S2__S2_Test[] ss;
    LL_Result[] rs;
    S1__S1__S1_S2_S2__S2_Test s;
    public EvbelixThread_actor1(S1__S1__S1_S2_S2__S2_Test[] ss, LL_Result[] rs, S1__S1__S1_S2_S2__S2_Test s) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }
    public Counter<LL_Result> internalRun() {
      return evbelix_iteration_actor1();
    }
    private Counter<LL_Result> evbelix_iteration_actor1() {
      int rSize = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<LL_Result> localCounter = new Counter<LL_Result>();
      // Slot 0 of the affinity map belongs to this worker; the other workers use slots 1, 2 and 3.
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        WorkerSync breaker = workerSync;
        int total = 0;
        // Strides advance by strideSize, so the range end c+strideSize reaches rSize exactly
        // because rSize is strideSize times strideCount.
        for (int c = 0; c < rSize; c += strideSize) {
          evbelix_stride_actor1(c, (c+strideSize));
          // The checkpoint number rises by 4 per stride, the same figure given as the worker count
          // to WorkerSync; after k strides it is 4k, so every worker passes the same sequence of
          // values.
          total += 4;
          breaker.awaitCheckpoint(total);
        }
        // The stopping value comes from the breaker captured at the start of this round, not from
        // control.stopping, so all workers on the same breaker take the same branch.
        if (breaker.stopping) {
          S1__S1__S1_S2_S2__S2_Test_jcstress.evbelix_ni_consume_final(localCounter, ss, rs, s, rSize, 0);
          return localCounter;
        }
        // Each worker consumes only its own quarter, at level 0 here, so the four workers together
        // judge every instance exactly once per round.
        S1__S1__S1_S2_S2__S2_Test_jcstress.evbelix_consume_reinit(localCounter, ss, rs, s, rSize, 0);
        // Only the worker for which tryStartUpdate returns true installs the next WorkerSync,
        // carrying the current control.stopping; postUpdate is then called by every worker,
        // including that one.
        if (breaker.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        breaker.postUpdate();
      }
    }
    /**
     * Copies the arrays into locals before the loop; the actor runs on every instance in [start,
     * end).
     */
    private void evbelix_stride_actor1(int start, int end) {
      S1__S1__S1_S2_S2__S2_Test[] ss = this.ss;
      LL_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
        ss[c].actor1();
      }
    }
    /**
     * Clears the arrays and the single-instance reference so they are not kept reachable through
     * the thread after it finishes.
     */
    public void purge() {
      ss = null;
      rs = null;
      s = null;
    }
  }

  /**
   * Same round structure as the first worker, but it calls actor2, binds to affinity slot 1 and
   * consumes quarter 1.
   */
  public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
    S1__S1__S1_S2_S2__S2_Test[] ss;
    LL_Result[] rs;
    S1__S1__S1_S2_S2__S2_Test s;
    public EvbelixThread_actor2(S1__S1__S1_S2_S2__S2_Test[] ss, LL_Result[] rs, S1__S1__S1_S2_S2__S2_Test s) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }
    public Counter<LL_Result> internalRun() {
      return evbelix_iteration_actor2();
    }
    private Counter<LL_Result> evbelix_iteration_actor2() {
      int rSize = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<LL_Result> localCounter = new Counter<LL_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        WorkerSync breaker = workerSync;
        int total = 0;
        for (int c = 0; c < rSize; c += strideSize) {
          evbelix_stride_actor2(c, (c+strideSize));
          total += 4;
          breaker.awaitCheckpoint(total);
        }
        if (breaker.stopping) {
          S1__S1__S1_S2_S2__S2_Test_jcstress.evbelix_ni_consume_final(localCounter, ss, rs, s, rSize, 1);
          return localCounter;
        }
        S1__S1__S1_S2_S2__S2_Test_jcstress.evbelix_consume_reinit(localCounter, ss, rs, s, rSize, 1);
        if (breaker.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        breaker.postUpdate();
      }
    }
    private void evbelix_stride_actor2(int start, int end) {
      S1__S1__S1_S2_S2__S2_Test[] ss = this.ss;
      LL_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
        ss[c].actor2();
      }
    }
    public void purge() {
      ss = null;
      rs = null;
      s = null;
    }
  }

  /**
   * Same round structure as the first worker, but it calls actor3, binds to affinity slot 2 and
   * consumes quarter 2.
   */
  public class EvbelixThread_actor3 extends CounterThread<LL_Result> {
    S1__S1__S1_S2_S2__S2_Test[] ss;
    LL_Result[] rs;
    S1__S1__S1_S2_S2__S2_Test s;
    public EvbelixThread_actor3(S1__S1__S1_S2_S2__S2_Test[] ss, LL_Result[] rs, S1__S1__S1_S2_S2__S2_Test s) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }
    public Counter<LL_Result> internalRun() {
      return evbelix_iteration_actor3();
    }
    private Counter<LL_Result> evbelix_iteration_actor3() {
      int rSize = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<LL_Result> localCounter = new Counter<LL_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }
      while (true) {
        WorkerSync breaker = workerSync;
        int total = 0;
        for (int c = 0; c < rSize; c += strideSize) {
          evbelix_stride_actor3(c, (c+strideSize));
          total += 4;
          breaker.awaitCheckpoint(total);
        }
        if (breaker.stopping) {
          S1__S1__S1_S2_S2__S2_Test_jcstress.evbelix_ni_consume_final(localCounter, ss, rs, s, rSize, 2);
          return localCounter;
        }
        S1__S1__S1_S2_S2__S2_Test_jcstress.evbelix_consume_reinit(localCounter, ss, rs, s, rSize, 2);
        if (breaker.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        breaker.postUpdate();
      }
    }
    private void evbelix_stride_actor3(int start, int end) {
      S1__S1__S1_S2_S2__S2_Test[] ss = this.ss;
      LL_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
        ss[c].actor3();
      }
    }
    public void purge() {
      ss = null;
      rs = null;
      s = null;
    }
  }

  /**
   * Same round structure as the first worker, but it calls actor4, binds to affinity slot 3 and
   * consumes the last quarter, which ends at rSize.
   */
  public class EvbelixThread_actor4 extends CounterThread<LL_Result> {
    S1__S1__S1_S2_S2__S2_Test[] ss;
    LL_Result[] rs;
    S1__S1__S1_S2_S2__S2_Test s;
    public EvbelixThread_actor4(S1__S1__S1_S2_S2__S2_Test[] ss, LL_Result[] rs, S1__S1__S1_S2_S2__S2_Test s) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }
    public Counter<LL_Result> internalRun() {
      return evbelix_iteration_actor4();
    }
    private Counter<LL_Result> evbelix_iteration_actor4() {
      int rSize = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<LL_Result> localCounter = new Counter<LL_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[3]);
      }
      while (true) {
        WorkerSync breaker = workerSync;
        int total = 0;
        for (int c = 0; c < rSize; c += strideSize) {
          evbelix_stride_actor4(c, (c+strideSize));
          total += 4;
          breaker.awaitCheckpoint(total);
        }
        if (breaker.stopping) {
          S1__S1__S1_S2_S2__S2_Test_jcstress.evbelix_ni_consume_final(localCounter, ss, rs, s, rSize, 3);
          return localCounter;
        }
        S1__S1__S1_S2_S2__S2_Test_jcstress.evbelix_consume_reinit(localCounter, ss, rs, s, rSize, 3);
        if (breaker.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        breaker.postUpdate();
      }
    }
    private void evbelix_stride_actor4(int start, int end) {
      S1__S1__S1_S2_S2__S2_Test[] ss = this.ss;
      LL_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
        ss[c].actor4();
      }
    }
    public void purge() {
      ss = null;
      rs = null;
      s = null;
    }
  }

}
