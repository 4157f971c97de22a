/*
 * Runs a four-actor concurrency test over many shared objects and tallies the four-int results
 * each object ends with. Before the timed run, sanityCheck runs each actor once on its own thread,
 * then lets config size the stride count through a resource estimator. internalRun allocates
 * strideSize*strideCount test and result objects and starts four worker threads. The workers walk
 * the same arrays in strides, meeting at WorkerSync checkpoints, and keep doing rounds until a
 * WorkerSync with stopping set is installed. After each round, each worker judges and records its
 * own quarter of the objects and resets them for reuse.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

/**
 * Runner that drives L1_L2__S1_S1__S2__S2_Test through actors actor1..actor4 and collects
 * IIII_Result outcomes into Counters.
 */
public final class L1_L2__S1_S1__S2__S2_Test_jcstress extends Runner<IIII_Result> {

  /**
   * Shared by all four workers and swapped for a fresh instance after each round; volatile so a
   * replacement written by one worker is seen by the others when they read it at the top of their
   * next round.
   */
  volatile WorkerSync workerSync;

  public L1_L2__S1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Runs actor1 once on a single shared test object; the other APICheck classes do the same for
   * actors 2 to 4.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {

    public EvbelixThread_APICheck_actor1(L1_L2__S1_S1__S2__S2_Test o, L1_L2__S1_S1__S2__S2_Test s, IIII_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.owner = o;
      this.s = s;
      this.r = r;
    }

    L1_L2__S1_S1__S2__S2_Test owner;
    L1_L2__S1_S1__S2__S2_Test s;
    IIII_Result r;

    @Override
    public void internalRun() {
      // Only actor1 is handed the result object; actors 2 to 4 take no argument here.
      s.actor1(r);
    }

    @Override
    public void purge() {
      // Drops references once the thread is joined, so the test and result objects are no longer
      // reachable through it.
      owner = null;
      s = null;
      r = null;
    }
  }

  private static class EvbelixThread_APICheck_actor2 extends VoidThread {

    public EvbelixThread_APICheck_actor2(L1_L2__S1_S1__S2__S2_Test o, L1_L2__S1_S1__S2__S2_Test s, IIII_Result r) {
      super("EvbelixThread_APICheck_actor2");
      this.owner = o;
      this.s = s;
      this.r = r;
    }

    L1_L2__S1_S1__S2__S2_Test owner;
    L1_L2__S1_S1__S2__S2_Test s;
    IIII_Result r;

    @Override
    public void internalRun() {
      s.actor2();
    }

    @Override
    public void purge() {
      owner = null;
      s = null;
      r = null;
    }
  }

  private static class EvbelixThread_APICheck_actor3 extends VoidThread {

    public EvbelixThread_APICheck_actor3(L1_L2__S1_S1__S2__S2_Test o, L1_L2__S1_S1__S2__S2_Test s, IIII_Result r) {
      super("EvbelixThread_APICheck_actor3");
      this.owner = o;
      this.s = s;
      this.r = r;
    }

    L1_L2__S1_S1__S2__S2_Test owner;
    L1_L2__S1_S1__S2__S2_Test s;
    IIII_Result r;

    @Override
    public void internalRun() {
      s.actor3();
    }

    @Override
    public void purge() {
      owner = null;
      s = null;
      r = null;
    }
  }

  private static class EvbelixThread_APICheck_actor4 extends VoidThread {

    public EvbelixThread_APICheck_actor4(L1_L2__S1_S1__S2__S2_Test o, L1_L2__S1_S1__S2__S2_Test s, IIII_Result r) {
      super("EvbelixThread_APICheck_actor4");
      this.owner = o;
      this.s = s;
      this.r = r;
    }

    L1_L2__S1_S1__S2__S2_Test owner;
    L1_L2__S1_S1__S2__S2_Test s;
    IIII_Result r;

    @Override
    public void internalRun() {
      s.actor4();
    }

    @Override
    public void purge() {
      owner = null;
      s = null;
      r = null;
    }
  }

  /**
   * Runs each actor exactly once, each on its own thread, against one test object and one result,
   * then records that single outcome with weight 1.
   */
  private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
    L1_L2__S1_S1__S2__S2_Test s = new L1_L2__S1_S1__S2__S2_Test();
    IIII_Result r = new IIII_Result();
    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r );
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r );
    VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r );
    VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r );
    // All four threads start before any join, so the actors can overlap in time.
    t1.start();
    t2.start();
    t3.start();
    t4.start();
    // Joins happen in actor order; the first thread in that order with a stored throwable has it
    // rethrown, and later threads are not joined or purged.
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
    // arbiter runs only after all four joins, so it sees every actor's completed writes.
    s.arbiter(r);
    counter.record(r, 1);
  }

  /**
   * Runs actor1 over the first size objects and returns the change in
   * AllocProfileSupport.getAllocatedBytes across that loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

    public EvbelixThread_ResourceCheck_actor1(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    L1_L2__S1_S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    @Override
    public long internalRun() {
      long time = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - time;
    }

    private void evbelix_check_actor1(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int strideSize) {
      // strideSize is the size given by the estimator, so only indices 0..size-1 are touched.
      for (int l = 0; l < strideSize; l++) {
        ss[l].actor1(rs[l]);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

    public EvbelixThread_ResourceCheck_actor2(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    L1_L2__S1_S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    @Override
    public long internalRun() {
      long time = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - time;
    }

    private void evbelix_check_actor2(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int strideSize) {
      for (int l = 0; l < strideSize; l++) {
        ss[l].actor2();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

    public EvbelixThread_ResourceCheck_actor3(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    L1_L2__S1_S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    @Override
    public long internalRun() {
      long time = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - time;
    }

    private void evbelix_check_actor3(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int strideSize) {
      for (int l = 0; l < strideSize; l++) {
        ss[l].actor3();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

    public EvbelixThread_ResourceCheck_actor4(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    L1_L2__S1_S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    @Override
    public long internalRun() {
      long time = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - time;
    }

    private void evbelix_check_actor4(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int strideSize) {
      for (int l = 0; l < strideSize; l++) {
        ss[l].actor4();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Lets config measure how much memory and time a run of a given size takes, recording each
   * outcome into the counter as it goes.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<IIII_Result> counter;

    public TestResourceEstimator(Counter<IIII_Result> counter) {
      this.counter = counter;
    }

    /**
     * Adds bytes to out[0] and elapsed nanoseconds to out[1]; it adds rather than assigns, so
     * several runs can be summed into one array.
     */
    @Override
    public void runWith(int size, long[] out) {
      long startTime = System.nanoTime();
      long startBytes = AllocProfileSupport.getAllocatedBytes();

      // One fresh test object and result per slot, so each index is an independent trial.
      L1_L2__S1_S1__S2__S2_Test[] ss = new L1_L2__S1_S1__S2__S2_Test[size];
      IIII_Result[] rs = new IIII_Result[size];
      for (int c = 0; c < size; c++) {
        L1_L2__S1_S1__S2__S2_Test s = new L1_L2__S1_S1__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        rs[c] = r;
        ss[c] = s;
      }

      // Every actor thread gets the same arrays; actor k calls actor k on every object, so each
      // object sees all four actors once.
      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
      LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
      t1.start();
      t2.start();
      t3.start();
      t4.start();

      try {
        // If a join is interrupted, that thread's byte count is not added and its purge is
        // skipped; the method carries on with the next thread.
        t1.join();
        out[0] += t1.result();
        t1.purge();
      } catch (InterruptedException e) {
        // do nothing;
      }
      try {
        t2.join();
        out[0] += t2.result();
        t2.purge();
      } catch (InterruptedException e) {
        // do nothing;
      }
      try {
        t3.join();
        out[0] += t3.result();
        t3.purge();
      } catch (InterruptedException e) {
        // do nothing;
      }
      try {
        t4.join();
        out[0] += t4.result();
        t4.purge();
      } catch (InterruptedException e) {
        // do nothing;
      }

      // Judging starts only after all four joins, so arbiter sees every object after all actors
      // have finished with it.
      for (int c = 0; c < size; c++) {
        ss[c].arbiter(rs[c]);
      }

      // Each of the size outcomes is recorded with weight 1.
      for (int c = 0; c < size; c++) {
        counter.record(rs[c], 1);
      }

      long stopTime = System.nanoTime();
      long stopBytes = AllocProfileSupport.getAllocatedBytes();

      // out[0] ends up holding the four per-thread byte deltas plus the delta measured on this
      // thread from start to finish.
      out[0] += stopBytes - startBytes;
      out[1] += stopTime - startTime;
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
    // config calls the estimator with sizes of its own choosing and updates its stride count from
    // the totals.
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  @Override
  public ArrayList<CounterThread<IIII_Result>> internalRun() {
    // With strideSize 100 and strideCount 4 this gives 400 objects, walked by every worker in 4
    // strides of 100.
    int _totalStrides = config.strideSize * config.strideCount;
    L1_L2__S1_S1__S2__S2_Test[] ss = new L1_L2__S1_S1__S2__S2_Test[_totalStrides];
    IIII_Result[] rs = new IIII_Result[_totalStrides];
    for (int c = 0; c < _totalStrides; c++) {
      ss[c] = new L1_L2__S1_S1__S2__S2_Test();
      rs[c] = new IIII_Result();
    }

    // The first WorkerSync is built with stopping false and a party count of 4, one per worker.
    this.workerSync = new WorkerSync( false, 4, config.spinLoopStyle );
    // Reset before the workers start, so a flag left true by an earlier run does not end this one
    // after its first round.
    control.stopping = false;

    // A failure to bind is ignored and the run continues unbound.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception ex) {
        // Do nothing
      }
    }

    // The list order matches the worker index 0..3 each thread uses for its affinity slot and its
    // quarter of the results.
    ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    threads.add(new EvbelixThread_actor4(ss, rs, null));
    for (CounterThread<IIII_Result> t : threads) {
      t.start();
    }

    // A time of zero or less skips the sleep, so stopping is raised at once and the workers finish
    // after the round in which a stopping WorkerSync is installed.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        /* nothing to do */
      }
    }

    // Workers do not read this flag directly; it is copied into the next WorkerSync one of them
    // builds, and they stop after completing the round that uses it.
    control.stopping = true;

    return threads;
  }

  /**
   * Judges and records this worker's quarter of the objects without resetting them, since no
   * further round will use them.
   */
  public static void evbelix_ni_consume_final(Counter<IIII_Result> consumer, L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1_S1__S2__S2_Test r, int _totalStrides, int index) {
    // The bounds split the index range into four contiguous pieces that cover it exactly; with 10
    // objects, index 0..3 get [0,2), [2,5), [5,7) and [7,10).
    int strideStart = _totalStrides * index / 4;
    int strideStop  = _totalStrides * (index + 1) / 4;
    for (int c = strideStart; c < strideStop; c++) {
      IIII_Result _r = rs[c];
      ss[c].arbiter(_r);
      consumer.record(_r, 1);
    }
  }

  /**
   * Judges and records this worker's quarter, then zeroes the test state and the result so the
   * next round starts each object afresh.
   */
  public static void evbelix_consume_reinit(Counter<IIII_Result> consumer, L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1_S1__S2__S2_Test r, int _totalStrides, int index) {
    int strideStart = _totalStrides * index / 4;
    int strideStop  = _totalStrides * (index + 1) / 4;
    for (int c = strideStart; c < strideStop; c++) {
      IIII_Result _r = rs[c];
      L1_L2__S1_S1__S2__S2_Test s = ss[c];
      s.arbiter(_r);
      // Reset happens after arbiter has read the state, so the judged values are those from the
      // round just finished.
      s.x1 = 0;
      s.x2 = 0;
      consumer.record(_r, 1);
      // The result is cleared only after record has been called on it.
      _r.r1 = 0;
      _r.r2 = 0;
      _r.r3 = 0;
      _r.r4 = 0;
    }
  }

  /**
   * Worker for actor1, bound to affinity slot 0 and owning quarter 0 of the results; the actor2..4
   * classes differ only in actor, slot and quarter.
   */
  public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

    public EvbelixThread_actor1(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1_S1__S2__S2_Test test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    L1_L2__S1_S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L2__S1_S1__S2__S2_Test test;

    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    /**
     * Each loop pass is one round over all objects; the pass ends in a break only when the
     * WorkerSync read at its start has stopping set.
     */
    private Counter<IIII_Result> evbelix_iteration_actor1() {
      int _totalStrides = config.strideSize * config.strideCount;
      int _stride       = config.strideSize;

      Counter<IIII_Result> consumer = new Counter<>();

      // Binding happens once, before the first round, on this worker's own thread.
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[0]);
      }

      while (true) {
        // Read once per round, so every checkpoint and the stop test in this round use the same
        // object even if another worker installs a new one meanwhile.
        WorkerSync sync = L1_L2__S1_S1__S2__S2_Test_jcstress.this.workerSync;
        int checkpoint = 0;

        // With strideSize 100 and 400 objects this makes four stride calls: [0,100), [100,200),
        // [200,300), [300,400).
        for (int c = 0; c < _totalStrides; c += _stride) {
          evbelix_stride_actor1(c, c + _stride);
          checkpoint += 4;
          // The value passed grows by 4 per stride, so with strideCount 4 the checkpoints are 4,
          // 8, 12 and 16.
          sync.awaitCheckpoint(checkpoint);
        }

        // Results are consumed only after the last checkpoint of the round, so no worker judges
        // objects another worker may still be running an actor on.
        if (sync.stopping) {
          evbelix_ni_consume_final(consumer, ss, rs, null, _totalStrides, 0);
          break;
        } else {
          // This worker handles only its quarter, so the four workers together judge and reset
          // every object exactly once per round.
          evbelix_consume_reinit(consumer, ss, rs, null, _totalStrides, 0);
          // Only a worker for which tryStartUpdate returns true builds the replacement, copying
          // the current stop flag into it.
          if (sync.tryStartUpdate()) {
            L1_L2__S1_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__S1_S1__S2__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
          }
          // Called by every worker, whether or not it built the replacement, before it reads
          // workerSync again.
          sync.postUpdate();
        }

      }

      return consumer;
    }

    /**
     * Calls actor1 on each object in [from, to) with its matching result.
     */
    private void evbelix_stride_actor1(int from, int to) {
      final L1_L2__S1_S1__S2__S2_Test[] ss = L1_L2__S1_S1__S2__S2_Test_jcstress.EvbelixThread_actor1.this.ss;
      final IIII_Result[] rs = L1_L2__S1_S1__S2__S2_Test_jcstress.EvbelixThread_actor1.this.rs;
      for (int c = from; c < to; c++) {
        L1_L2__S1_S1__S2__S2_Test s = ss[c];
        IIII_Result r = rs[c];
        int l = r.evbelix_trap;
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
   * Worker for actor2, bound to slot 1 and owning quarter 1; actor2 is called with no result
   * argument.
   */
  public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

    public EvbelixThread_actor2(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1_S1__S2__S2_Test test) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    L1_L2__S1_S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L2__S1_S1__S2__S2_Test test;

    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<IIII_Result> evbelix_iteration_actor2() {
      int _totalStrides = config.strideSize * config.strideCount;
      int _stride       = config.strideSize;

      Counter<IIII_Result> consumer = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }

      while (true) {
        WorkerSync sync = L1_L2__S1_S1__S2__S2_Test_jcstress.this.workerSync;
        int checkpoint = 0;

        for (int c = 0; c < _totalStrides; c += _stride) {
          evbelix_stride_actor2(c, c + _stride);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }

        if (sync.stopping) {
          evbelix_ni_consume_final(consumer, ss, rs, null, _totalStrides, 1);
          break;
        } else {
          evbelix_consume_reinit(consumer, ss, rs, null, _totalStrides, 1);
          if (sync.tryStartUpdate()) {
            L1_L2__S1_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__S1_S1__S2__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
          }
          sync.postUpdate();
        }

      }

      return consumer;
    }

    /**
     * Calls actor2 on each object in [from, to); rs is read into a local but not used in the loop.
     */
    private void evbelix_stride_actor2(int from, int to) {
      final L1_L2__S1_S1__S2__S2_Test[] ss = L1_L2__S1_S1__S2__S2_Test_jcstress.EvbelixThread_actor2.this.ss;
      final IIII_Result[] rs = L1_L2__S1_S1__S2__S2_Test_jcstress.EvbelixThread_actor2.this.rs;
      for (int c = from; c < to; c++) {
        ss[c].actor2();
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
   * Worker for actor3, bound to slot 2 and owning quarter 2.
   */
  public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

    public EvbelixThread_actor3(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1_S1__S2__S2_Test test) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    L1_L2__S1_S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L2__S1_S1__S2__S2_Test test;

    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    private Counter<IIII_Result> evbelix_iteration_actor3() {
      int _totalStrides = config.strideSize * config.strideCount;
      int _stride       = config.strideSize;

      Counter<IIII_Result> consumer = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }

      while (true) {
        WorkerSync sync = L1_L2__S1_S1__S2__S2_Test_jcstress.this.workerSync;
        int checkpoint = 0;

        for (int c = 0; c < _totalStrides; c += _stride) {
          evbelix_stride_actor3(c, c + _stride);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }

        if (sync.stopping) {
          evbelix_ni_consume_final(consumer, ss, rs, null, _totalStrides, 2);
          break;
        } else {
          evbelix_consume_reinit(consumer, ss, rs, null, _totalStrides, 2);
          if (sync.tryStartUpdate()) {
            L1_L2__S1_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__S1_S1__S2__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
          }
          sync.postUpdate();
        }

      }

      return consumer;
    }

    /**
     * Calls actor3 on each object in [from, to).
     */
    private void evbelix_stride_actor3(int from, int to) {
      final L1_L2__S1_S1__S2__S2_Test[] ss = L1_L2__S1_S1__S2__S2_Test_jcstress.EvbelixThread_actor3.this.ss;
      final IIII_Result[] rs = L1_L2__S1_S1__S2__S2_Test_jcstress.EvbelixThread_actor3.this.rs;
      for (int c = from; c < to; c++) {
        ss[c].actor3();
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
   * Worker for actor4, bound to slot 3 and owning quarter 3.
   */
  public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {

    public EvbelixThread_actor4(L1_L2__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1_S1__S2__S2_Test test) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    L1_L2__S1_S1__S2__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L2__S1_S1__S2__S2_Test test;

    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor4();
    }

    private Counter<IIII_Result> evbelix_iteration_actor4() {
      int _totalStrides = config.strideSize * config.strideCount;
      int _stride       = config.strideSize;

      Counter<IIII_Result> consumer = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[3]);
      }

      while (true) {
        WorkerSync sync = L1_L2__S1_S1__S2__S2_Test_jcstress.this.workerSync;
        int checkpoint = 0;

        for (int c = 0; c < _totalStrides; c += _stride) {
          evbelix_stride_actor4(c, c + _stride);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }

        if (sync.stopping) {
          evbelix_ni_consume_final(consumer, ss, rs, null, _totalStrides, 3);
          break;
        } else {
          evbelix_consume_reinit(consumer, ss, rs, null, _totalStrides, 3);
          if (sync.tryStartUpdate()) {
            L1_L2__S1_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__S1_S1__S2__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
          }
          sync.postUpdate();
        }

      }

      return consumer;
    }

    /**
     * Calls actor4 on each object in [from, to).
     */
    private void evbelix_stride_actor4(int from, int to) {
      final L1_L2__S1_S1__S2__S2_Test[] ss = L1_L2__S1_S1__S2__S2_Test_jcstress.EvbelixThread_actor4.this.ss;
      final IIII_Result[] rs = L1_L2__S1_S1__S2__S2_Test_jcstress.EvbelixThread_actor4.this.rs;
      for (int c = from; c < to; c++) {
        ss[c].actor4();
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
