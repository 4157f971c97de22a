/*
 * Drives a three-actor test through the Runner harness in two phases. sanityCheck first runs each
 * actor once on a fresh state, then hands a resource estimator to config.adjustStrideCount, which
 * builds arrays of state/result pairs, runs one allocation-measuring thread per actor over them
 * and records the arbitrated outcomes. internalRun then starts three long-lived workers that share
 * one flat array of pairs and step through it stride by stride under the current WorkerSync; at
 * each round's end every worker arbitrates, records and zeroes its own third. The main thread
 * sleeps for config.time, sets control.stopping and returns the workers, and each worker yields
 * its own Counter of outcomes.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

/**
 * Runs the three actors of L3_S2__S1__S1_L2_S3_Test over shared arrays of state and result
 * objects; each worker thread returns its own counter.
 */
public final class L3_S2__S1__S1_L2_S3_Test_evbelix extends Runner<IIIII_Result> {

  /**
   * Shared by all three workers and replaced at each round's end. It is volatile so that a worker
   * entering the next round reads the sync built by whichever worker won tryStartUpdate.
   */
  volatile WorkerSync workerSync;

  public L3_S2__S1__S1_L2_S3_Test_evbelix(ForkedTestConfig config) {
    super(config);
  }

  /**
   * The API check runs first, so a throwable from any actor aborts the check before stride sizing
   * starts. Both checks record into the same counter.
   */
  @Override
  public void sanityCheck(org.openjdk.evbelix.util.Counter<IIIII_Result> result) throws Throwable {
    evbelix_sanityCheck_API(result);
    evbelix_sanityCheck_Resource(result);
  }

  /**
   * The API check calls actor1 exactly once. purge drops the references so the objects can be
   * collected.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    /**
     * internalRun reads s and r. The API check passes null for t.
     */
    L3_S2__S1__S1_L2_S3_Test t;
    L3_S2__S1__S1_L2_S3_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor1(L3_S2__S1__S1_L2_S3_Test t, L3_S2__S1__S1_L2_S3_Test s, IIIII_Result r) {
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

  /**
   * Same shape as the actor1 checker. internalRun ignores r because actor2 takes no argument.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L3_S2__S1__S1_L2_S3_Test t;
    L3_S2__S1__S1_L2_S3_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor2(L3_S2__S1__S1_L2_S3_Test t, L3_S2__S1__S1_L2_S3_Test s, IIIII_Result r) {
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

  /**
   * Same shape again, passing the shared result object to actor3.
   */
  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    L3_S2__S1__S1_L2_S3_Test t;
    L3_S2__S1__S1_L2_S3_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor3(L3_S2__S1__S1_L2_S3_Test t, L3_S2__S1__S1_L2_S3_Test s, IIIII_Result r) {
      super("EvbelixThread_APICheck_actor3");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      s.actor3(r);
    }

    @Override
    public void purge() {
      t = null;
      s = null;
      r = null;
    }
  }

  /**
   * Runs each actor once on one fresh state and rethrows the first failure in join order. Only
   * after all three joins does the arbiter run and the single outcome get recorded.
   */
  private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIIII_Result> counter) throws Throwable {
    L3_S2__S1__S1_L2_S3_Test s = new L3_S2__S1__S1_L2_S3_Test();
    IIIII_Result r = new IIIII_Result();
    // All three checkers share one state and one result, so every actor that writes r writes into
    // the same object.
    VoidThread threadActor1 = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread threadActor2 = new EvbelixThread_APICheck_actor2(null, s, r);
    VoidThread threadActor3 = new EvbelixThread_APICheck_actor3(null, s, r);
    // Every thread starts before any join, so the actors may overlap on the shared state as they
    // would in a real run.
    threadActor1.start();
    threadActor2.start();
    threadActor3.start();
    // Joins go in actor order, so a throwable from actor1 is rethrown before actor2 or actor3 is
    // joined or purged.
    threadActor1.join();
    if (threadActor1.throwable() != null) {
        throw threadActor1.throwable();
    }
    // purge clears the thread's fields, while the local s and r stay live for the arbiter.
    threadActor1.purge();
    threadActor2.join();
    if (threadActor2.throwable() != null) {
        throw threadActor2.throwable();
    }
    threadActor2.purge();
    threadActor3.join();
    if (threadActor3.throwable() != null) {
        throw threadActor3.throwable();
    }
    threadActor3.purge();
    // Because it runs after all three joins, the arbiter sees every actor's writes. The outcome is
    // recorded once, with count 1.
    s.arbiter(r);
    counter.record(r, 1);
  }

  /**
   * Its long result is the number of bytes this thread allocated while running actor1 over every
   * element of the shared arrays.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L3_S2__S1__S1_L2_S3_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(L3_S2__S1__S1_L2_S3_Test[] ss, IIIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      // Counts only bytes allocated by this thread around the loop over every element.
      long startTime = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      long endTime = AllocProfileSupport.getAllocatedBytes();
      return (endTime - startTime);
    }

    /**
     * Element i pairs state ss[i] with result rs[i]. size must not exceed the length of either
     * array.
     */
    private void evbelix_check_actor1(L3_S2__S1__S1_L2_S3_Test[] ss, IIIII_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor1(rs[i]);
      }
    }

    @Override
    public void purge() {
      // size is a primitive and needs no clearing.
      ss = null;
      rs = null;
    }
  }

  /**
   * Same allocation measurement for actor2, whose loop reads only the state array.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L3_S2__S1__S1_L2_S3_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(L3_S2__S1__S1_L2_S3_Test[] ss, IIIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startTime = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      long endTime = AllocProfileSupport.getAllocatedBytes();
      return (endTime - startTime);
    }

    private void evbelix_check_actor2(L3_S2__S1__S1_L2_S3_Test[] ss, IIIII_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor2();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Same allocation measurement for actor3, passing each element's result.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L3_S2__S1__S1_L2_S3_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(L3_S2__S1__S1_L2_S3_Test[] ss, IIIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startTime = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      long endTime = AllocProfileSupport.getAllocatedBytes();
      return (endTime - startTime);
    }

    private void evbelix_check_actor3(L3_S2__S1__S1_L2_S3_Test[] ss, IIIII_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor3(rs[i]);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Handed to config.adjustStrideCount, which sizes strides from the cost this estimator measures.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    /**
     * Receives every outcome the estimator runs produce, so sizing runs also add to the test's
     * results.
     */
    final org.openjdk.evbelix.util.Counter<IIIII_Result> counter;

    public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIIII_Result> counter) {
      this.counter = counter;
    }

    /**
     * Each call adds allocated bytes to res[0] and elapsed nanoseconds to res[1]. res[0] gets each
     * actor's bytes plus the whole run's bytes seen on this thread.
     */
    @Override
    public void runWith(int stride, long[] res) {
      // Both readings are taken before the arrays are built, so both building and running the
      // stride count toward res[0] and res[1].
      long startTime = System.nanoTime();
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      // One fresh state/result pair per element. For example, stride 2 gives two of each, and
      // every actor thread loops twice.
      L3_S2__S1__S1_L2_S3_Test[] ss = new L3_S2__S1__S1_L2_S3_Test[stride];
      IIIII_Result[] rs = new IIIII_Result[stride];
      for (int c = 0; c < stride; c++) {
        L3_S2__S1__S1_L2_S3_Test s = new L3_S2__S1__S1_L2_S3_Test();
        IIIII_Result r = new IIIII_Result();
        ss[c] = s;
        rs[c] = r;
      }
      // All three threads share the same arrays, so for each index the actors race on one state.
      LongThread threadActor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
      LongThread threadActor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
      LongThread threadActor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);
      threadActor1.start();
      threadActor2.start();
      threadActor3.start();
      // If a join is interrupted, that actor's bytes are not added and its thread is not purged.
      try {
        threadActor1.join();
        // result() is the byte count returned by that thread's internalRun.
        res[0] += threadActor1.result();
        threadActor1.purge();
      } catch (InterruptedException e) {
        // do nothing
      }
      try {
        threadActor2.join();
        res[0] += threadActor2.result();
        threadActor2.purge();
      } catch (InterruptedException e) {
        // do nothing
      }
      try {
        threadActor3.join();
        res[0] += threadActor3.result();
        threadActor3.purge();
      } catch (InterruptedException e) {
        // do nothing
      }
      // The arbiter runs only after all joins, so it sees every actor's writes for each element.
      for (int v = 0; v < stride; v++) {
        ss[v].arbiter(rs[v]);
      }
      // Recording comes after every arbiter call, and each element adds a count of 1.
      for (int v = 0; v < stride; v++) {
        counter.record(rs[v], 1);
      }
      long endTime = System.nanoTime();
      long endAlloc = AllocProfileSupport.getAllocatedBytes();
      // This delta is measured on the calling thread, apart from the actor threads' deltas added
      // above.
      res[0] += (endAlloc - startAlloc);
      res[1] += (endTime - startTime);
    }
  }

  /**
   * Sizing is left to config. Every stride it tries runs through TestResourceEstimator.runWith and
   * records into counter.
   */
  private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIIII_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  @Override
  public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result>> internalRun() {
    // One flat array spans all strides and is reused every round. For example, strideSize 100 and
    // strideCount 5 give 500 state/result pairs.
    final int stride = (config.strideSize * config.strideCount);
    // All three workers hold these same arrays, so index c is one test instance for every actor.
    L3_S2__S1__S1_L2_S3_Test[] ss = new L3_S2__S1__S1_L2_S3_Test[stride];
    IIIII_Result[] rs = new IIIII_Result[stride];
    for (int c = 0; c < stride; c++) {
      L3_S2__S1__S1_L2_S3_Test s = new L3_S2__S1__S1_L2_S3_Test();
      IIIII_Result r = new IIIII_Result();
      ss[c] = s;
      rs[c] = r;
    }
    // Three parties, one per actor. The first sync is built not stopping, so the first round
    // always runs.
    workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
    // Cleared before the workers start, so no sync built during the run inherits a stale stop.
    control.stopping = false;
    // A binding failure is ignored and the run continues unpinned.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // cannot bind this thread, continue without it
      }
    }
    ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(3);
    // Each worker receives the shared arrays and null for sample. The actor number fixes its
    // affinity slot and its third of the array.
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    // Workers start only after the arrays are filled and the first sync is published in
    // workerSync.
    for (org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> t : threads) {
      t.start();
    }
    // Workers see stopping only through a WorkerSync built at a round's end. They finish that
    // whole round before returning, and with time 0 or less the flag is set at once.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // stop early
      }
    }
    // From here on, the next WorkerSync a worker builds carries stopping as true, which makes that
    // round the last.
    control.stopping = true;
    // The threads are still running when they are returned. Each one ends its internalRun with its
    // own Counter.
    return threads;
  }

  /**
   * Final-round consumer for one worker. It arbitrates and records its third of the pairs without
   * zeroing them, because the workers return right after. sample is not read.
   */
  public static void evbelix_ni_consume_final(
    org.openjdk.evbelix.util.Counter<IIIII_Result> counter,
    L3_S2__S1__S1_L2_S3_Test[] ss,
    IIIII_Result[] rs,
    L3_S2__S1__S1_L2_S3_Test sample,
    int stride,
    int group
  ) {
    // Each worker arbitrates and records only its own third. Integer division tiles the array with
    // no gap or overlap: stride 10 gives [0,3), [3,6) and [6,10).
    int chunkStart = group * stride / 3;
    int chunkEnd = (group + 1) * stride / 3;
    // group 0, 1 or 2 picks the third. stride here is the full array length, not
    // config.strideSize.
    for (int c = chunkStart; c < chunkEnd; c++) {
      IIIII_Result r = rs[c];
      ss[c].arbiter(r);
      counter.record(r, 1);
    }
  }

  /**
   * Between-round consumer. It does what the final consumer does and also zeroes each state and
   * result, so the next round starts from zero.
   */
  public static void evbelix_consume_reinit(
    org.openjdk.evbelix.util.Counter<IIIII_Result> counter,
    L3_S2__S1__S1_L2_S3_Test[] ss,
    IIIII_Result[] rs,
    L3_S2__S1__S1_L2_S3_Test sample,
    int stride,
    int group
  ) {
    // Same split into thirds as the final consume.
    int chunkStart = group * stride / 3;
    int chunkEnd = (group + 1) * stride / 3;
    for (int c = chunkStart; c < chunkEnd; c++) {
      IIIII_Result r = rs[c];
      L3_S2__S1__S1_L2_S3_Test s = ss[c];
      // The arbiter reads the state before it is zeroed, and r is recorded before its fields are
      // cleared. The next round then starts from zeroed objects.
      s.arbiter(r);
      s.x1 = 0;
      s.x2 = 0;
      s.x3 = 0;
      counter.record(r, 1);
      // All five result fields are cleared, including r5.
      r.r1 = 0;
      r.r2 = 0;
      r.r3 = 0;
      r.r4 = 0;
      r.r5 = 0;
    }
  }

  /**
   * Declared as an inner class, not static, so it reads the runner's config, control and
   * workerSync directly.
   */
  public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
    L3_S2__S1__S1_L2_S3_Test[] ss;
    IIIII_Result[] rs;
    L3_S2__S1__S1_L2_S3_Test sample;

    public EvbelixThread_actor1(
      L3_S2__S1__S1_L2_S3_Test[] ss,
      IIIII_Result[] rs,
      L3_S2__S1__S1_L2_S3_Test sample
    ) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.sample = sample;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor1() {
      // len is a whole multiple of str, so the stride loop below ends exactly at len. For example,
      // strideSize 100 and strideCount 5 give strides starting at 0, 100, 200, 300 and 400.
      final int len = config.strideSize * config.strideCount;
      final int str = config.strideSize;
      // One counter per worker, filled only from this worker's third during consumes and returned
      // at the end.
      org.openjdk.evbelix.util.Counter<IIIII_Result> result = new org.openjdk.evbelix.util.Counter<>();
      if (config.localAffinity) {
        // Each actor pins to its own entry of localAffinityMap: 0, 1 or 2.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      // Each pass is one round over all strides.
      while (true) {
        // Read once, so every stride in the round uses the same sync even after another worker
        // installs a new one.
        final WorkerSync s = workerSync;
        int checkpoint = 0;
        for (int c = 0; c < len; c += str) {
          evbelix_stride_actor1(c, c + str);
          // The target grows by 3 per stride, one per worker. With strideCount 4, the checkpoints
          // are 3, 6, 9 and 12.
          checkpoint += 3;
          // Waits on this round's sync for the checkpoint before the next stride begins.
          s.awaitCheckpoint(checkpoint);
        }
        // stopping was fixed when this sync was built, not read from control here.
        if (s.stopping) {
          // The last round arbitrates and records without zeroing, then returns the counter.
          evbelix_ni_consume_final(result, ss, rs, null, len, 0);
          return result;
        }
        // Zeroes this worker's third so it can be reused next round.
        evbelix_consume_reinit(result, ss, rs, null, len, 0);
        // Only the worker that wins tryStartUpdate builds the next sync, copying control.stopping
        // at that moment.
        if (s.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        // Every worker calls postUpdate, winner or not, before looping back to read workerSync
        // again.
        s.postUpdate();
      }
    }

    /**
     * Runs actor1 on the elements from start up to end, exclusive, each with its paired result.
     */
    private void evbelix_stride_actor1(int start, int end) {
      L3_S2__S1__S1_L2_S3_Test[] ss = this.ss;
      IIIII_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
        L3_S2__S1__S1_L2_S3_Test s = ss[c];
        IIIII_Result r = rs[c];
        int tr = r.evbelix_trap;
        s.actor1(r);
      }
    }

    @Override
    public void purge() {
      // Drops the array references this thread holds.
      ss = null;
      rs = null;
      sample = null;
    }
  }

  /**
   * Same worker loop as actor1, running actor2 on affinity slot 1.
   */
  public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
    L3_S2__S1__S1_L2_S3_Test[] ss;
    IIIII_Result[] rs;
    L3_S2__S1__S1_L2_S3_Test sample;

    public EvbelixThread_actor2(
      L3_S2__S1__S1_L2_S3_Test[] ss,
      IIIII_Result[] rs,
      L3_S2__S1__S1_L2_S3_Test sample
    ) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.sample = sample;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    /**
     * Same round loop as actor1, using group 1. actor2 takes no result object.
     */
    private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor2() {
      final int len = config.strideSize * config.strideCount;
      final int str = config.strideSize;
      org.openjdk.evbelix.util.Counter<IIIII_Result> result = new org.openjdk.evbelix.util.Counter<>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        final WorkerSync s = workerSync;
        int checkpoint = 0;
        for (int c = 0; c < len; c += str) {
          evbelix_stride_actor2(c, c + str);
          checkpoint += 3;
          s.awaitCheckpoint(checkpoint);
        }
        if (s.stopping) {
          evbelix_ni_consume_final(result, ss, rs, null, len, 1);
          return result;
        }
        evbelix_consume_reinit(result, ss, rs, null, len, 1);
        if (s.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        s.postUpdate();
      }
    }

    /**
     * Only the state array is touched, because actor2 writes no result.
     */
    private void evbelix_stride_actor2(int start, int end) {
      L3_S2__S1__S1_L2_S3_Test[] ss = this.ss;
      IIIII_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
        L3_S2__S1__S1_L2_S3_Test s = ss[c];
        s.actor2();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      sample = null;
    }
  }

  /**
   * Same worker loop as actor1, running actor3 on affinity slot 2.
   */
  public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
    L3_S2__S1__S1_L2_S3_Test[] ss;
    IIIII_Result[] rs;
    L3_S2__S1__S1_L2_S3_Test sample;

    public EvbelixThread_actor3(
      L3_S2__S1__S1_L2_S3_Test[] ss,
      IIIII_Result[] rs,
      L3_S2__S1__S1_L2_S3_Test sample
    ) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.sample = sample;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    /**
     * Same round loop as actor1, using group 2.
     */
    private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor3() {
      final int len = config.strideSize * config.strideCount;
      final int str = config.strideSize;
      org.openjdk.evbelix.util.Counter<IIIII_Result> result = new org.openjdk.evbelix.util.Counter<>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }
      while (true) {
        final WorkerSync s = workerSync;
        int checkpoint = 0;
        for (int c = 0; c < len; c += str) {
          evbelix_stride_actor3(c, c + str);
          checkpoint += 3;
          s.awaitCheckpoint(checkpoint);
        }
        if (s.stopping) {
          evbelix_ni_consume_final(result, ss, rs, null, len, 2);
          return result;
        }
        evbelix_consume_reinit(result, ss, rs, null, len, 2);
        if (s.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        s.postUpdate();
      }
    }

    /**
     * Runs actor3 on the elements from start up to end, exclusive, each with its paired result.
     */
    private void evbelix_stride_actor3(int start, int end) {
      L3_S2__S1__S1_L2_S3_Test[] ss = this.ss;
      IIIII_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
        L3_S2__S1__S1_L2_S3_Test s = ss[c];
        IIIII_Result r = rs[c];
        int tr = r.evbelix_trap;
        s.actor3(r);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      sample = null;
    }
  }

}
