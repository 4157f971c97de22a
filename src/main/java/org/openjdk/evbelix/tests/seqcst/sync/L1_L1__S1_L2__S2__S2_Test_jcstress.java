/*
 * Runs a four-actor concurrency test over many separate instances of the test class and tallies
 * the five-int outcomes that the actors and the arbiter leave in each result object. sanityCheck
 * first runs a single instance on four fresh threads and records its verdict, then hands a
 * resource estimator to the config to size the strides. internalRun builds strideSize *
 * strideCount instances, starts four worker threads over the shared arrays, sleeps for config.time
 * and then raises control.stopping. Each worker walks the whole array stride by stride and meets
 * the others at a checkpoint after each stride. It then judges and counts its own quarter of the
 * results, and either resets that quarter for another round or returns its counter once the
 * round's WorkerSync says to stop. The shared workerSync field is swapped for a new one between
 * rounds, and the new one carries the stop flag read at that moment.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
import org.openjdk.evbelix.infra.runners.WorkerSync;

public final class L1_L1__S1_L2__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIIII_Result> {
  /**
   * The WorkerSync for the current round; each worker reads it once per round, and one worker
   * replaces it between rounds, so it is volatile to make the replacement visible to the others.
   */
  volatile WorkerSync workerSync;

  public L1_L1__S1_L2__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(org.openjdk.evbelix.util.Counter<IIIII_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Runs actor1 once on the shared instance for the single-instance check; t is only held so that
   * purge can clear it, and the shown caller passes null for it.
   */
  private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
    org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test t;
    org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test s;
    IIIII_Result r;
    public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test s, IIIII_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      // s and r are the same objects handed to the other three check threads, so all actors race
      // on one instance.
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
   * Same as the actor1 check thread, but it calls actor2 with the shared result.
   */
  private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
    org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test t;
    org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test s;
    IIIII_Result r;
    public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test s, IIIII_Result r) {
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

  /**
   * Calls actor3, which takes no result argument, so r here is kept only to be cleared by purge.
   */
  private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
    org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test t;
    org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test s;
    IIIII_Result r;
    public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test s, IIIII_Result r) {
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

  /**
   * Calls actor4, which like actor3 writes no result argument; r is kept only for purge.
   */
  private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
    org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test t;
    org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test s;
    IIIII_Result r;
    public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test s, IIIII_Result r) {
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
   * Builds one instance and one result, starts all four actors before joining any, and judges the
   * result only after every thread has been joined. Threads are joined in actor order, so a
   * failure in an earlier actor is thrown before the later threads are joined or purged.
   */
  private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIIII_Result> counter) throws Throwable {

    org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test test = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test();
    IIIII_Result r = new IIIII_Result();

    org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
    org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
    org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
    org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, r);

    t1.start();
    t2.start();
    t3.start();
    t4.start();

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

    // arbiter runs after all four joins, so it sees the state left by every actor; the outcome is
    // recorded once, with weight 1.
    test.arbiter(r);
    counter.record(r, 1);

  }

  /**
   * Runs actor1 over the first size instances one after another and returns the bytes this thread
   * allocated meanwhile, taken as the difference of two getAllocatedBytes readings.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
    org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startTime;
    }

    /**
     * ss and rs must hold at least size elements; with size 0 the loop does nothing and the thread
     * reports only the allocation between its two readings.
     */
    private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor1(rs[i]);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Same measurement as the actor1 thread, applied to actor2 with each instance's result object.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
    org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startTime;
    }

    private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
   * Same measurement for actor3; rs is passed in but never read, since actor3 takes no result.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
    org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startTime;
    }

    /**
     * Walks the instances in index order, with no checkpoint between calls.
     */
    private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor3();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Same measurement for actor4, which also ignores rs.
   */
  private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
    org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, size);
      return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startTime;
    }

    /**
     * Walks the first size instances in index order, just as the other resource threads do.
     */
    private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor4();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Measures one run over size fresh instances. res[0] gains bytes allocated and res[1] gains
   * nanoseconds, and both are added to what the caller already holds rather than overwriting it.
   */
  private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

    /**
     * Shared with sanityCheck, so every estimation run adds its outcomes to the same tally.
     */
    final org.openjdk.evbelix.util.Counter<IIIII_Result> counter;

    public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIIII_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] res) {

      // Both readings are taken before the arrays are allocated, so the setup cost falls inside
      // the measured time and bytes.
      long time = System.nanoTime();
      long bytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

      org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[size];
      IIIII_Result[] rs = new IIIII_Result[size];

      // Each index gets its own instance and result, so the four threads only ever share objects
      // at the same index.
      for (int i = 0; i < size; i++) {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test();
        rs[i] = new IIIII_Result();
        ss[i] = s;
      }

      org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
      org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

      t1.start();
      t2.start();
      t3.start();
      t4.start();

      // If a join is interrupted, that thread's byte count is neither added nor purged, and the
      // next join still runs.
      try {
        t1.join();
        // res[0] gets each worker's own allocation; the calling thread's allocation is added
        // separately below.
        res[0] += t1.result();
        t1.purge();
      } catch (InterruptedException ie) { }
      try {
        t2.join();
        res[0] += t2.result();
        t2.purge();
      } catch (InterruptedException ie) { }
      try {
        t3.join();
        res[0] += t3.result();
        t3.purge();
      } catch (InterruptedException ie) { }
      try {
        t4.join();
        res[0] += t4.result();
        t4.purge();
      } catch (InterruptedException ie) { }

      // Judged only after all joins, so each arbiter sees the finished state of all four actors.
      for (int i = 0; i < size; i++) {
        ss[i].arbiter(rs[i]);
      }

      // Every outcome is recorded with weight 1, in the same counter sanityCheck was given.
      for (int i = 0; i < size; i++) {
        counter.record(rs[i], 1);
      }

      time = System.nanoTime() - time;
      bytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - bytes;

      // Example: if the four workers report 100 bytes each and this thread's own reading grows by
      // 500, res[0] rises by 400 + 500 = 900.
      res[0] += bytes;
      res[1] += time;

    }
  }

  /**
   * The config decides what sizes to try with the estimator and how to use the totals it returns.
   */
  private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIIII_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  @Override
  public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result>> internalRun() {
    // Example: strideSize 100 and strideCount 40 give 4000 instances; a product past the int range
    // would wrap around.
    int totalSize = (config.strideSize * config.strideCount);
    org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[totalSize];
    IIIII_Result[] rs = new IIIII_Result[totalSize];

    for (int i = 0; i < totalSize; i++) {
      ss[i] = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test();
      rs[i] = new IIIII_Result();
    }
    // The first round's sync is built with stopping false and four parties, so each worker
    // finishes at least one round that ends in a reset.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    // Cleared before any worker starts, so a sync built by an early round update does not pick up
    // a stop from an earlier run.
    control.stopping = false;
    // Binding the calling thread is best effort; any exception is ignored and the run goes on
    // unbound.
    if (config.localAffinity) {
      try {
        org.openjdk.evbelix.os.AffinitySupport.tryBind();
      } catch (Exception e) { }
    }
    ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result>> allThreads = new ArrayList<>(4);
    // All four workers get the same arrays; the test argument is null and is not read by the shown
    // workers.
    allThreads.add(new EvbelixThread_actor1(ss, rs, null));
    allThreads.add(new EvbelixThread_actor2(ss, rs, null));
    allThreads.add(new EvbelixThread_actor3(ss, rs, null));
    allThreads.add(new EvbelixThread_actor4(ss, rs, null));
    for (org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> t : allThreads) {
      t.start();
    }
    // With config.time of 0 or less there is no sleep and the stop flag is set at once, though the
    // first round still completes.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException ie) { }
    }
    // Workers read this flag only when a new WorkerSync is built between rounds, so they stop at
    // the end of a later round, not at once; the caller gets the threads to collect their
    // counters.
    control.stopping = true;
    return allThreads;
  }

  /**
   * Judges and counts one quarter of the instances without resetting them, for the final round.
   * Example: totalSize 10 gives slices [0,2), [2,5), [5,7) and [7,10) for thread ids 0 to 3, which
   * cover every index exactly once; test is not read.
   */
  public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test test, int totalSize, int threadId) {
    int base = (threadId * totalSize) / 4;
    int max  = ((threadId + 1) * totalSize) / 4;
    for (int i = base; i < max; i++) {
      {
        IIIII_Result r = rs[i];
        {
          ss[i].arbiter(r);
          counter.record(r, 1);

        }
      }

    }
  }

  /**
   * Judges and counts one quarter, like evbelix_ni_consume_final, then resets it for the next
   * round, using the same slice bounds.
   */
  public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test test, int totalSize, int threadId) {
    int base = (threadId * totalSize) / 4;
    int max  = ((threadId + 1) * totalSize) / 4;
    for (int i = base; i < max; i++) {
      {
        IIIII_Result r = rs[i];
        {
          L1_L1__S1_L2__S2__S2_Test s = ss[i];
          {
            // arbiter must run before x1 and x2 are zeroed, since it judges the state the actors
            // left; only these two fields of the instance are reset here.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            // record is called while r still holds this round's values; r1 to r5 are zeroed only
            // after it.
            counter.record(r, 1);

            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
          }
        }
      }

    }
  }

  /**
   * A worker for actor1 using slot 0 of the affinity map and quarter 0 of the results; being an
   * inner class, it reads config, control and workerSync from the enclosing runner.
   */
  public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
    org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test test;
    public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    /**
     * Repeats rounds until one ends with a stopping sync, and returns only the counts gathered by
     * this thread.
     */
    private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor1() {
      int localTotalSize = config.strideSize * config.strideCount;
      int localStrideSize = config.strideSize;
      org.openjdk.evbelix.util.Counter<IIIII_Result> localCounter = new org.openjdk.evbelix.util.Counter<>();
      if (config.localAffinity) {
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
      }

      {
        WorkerSync l_ws;
        do {
          // Read once per round, so every checkpoint in the round uses the same object even if
          // another worker installs the next one.
          l_ws = workerSync;
          int count = 0;
          // Example: strideSize 100 and strideCount 3 give strides [0,100), [100,200) and
          // [200,300), with checkpoint counts 4, 8 and 12.
          for (int stride_start = 0; stride_start < localTotalSize; stride_start += localStrideSize) {
            {
              evbelix_stride_actor1(stride_start, stride_start + localStrideSize);
              // Grows by four per stride, one for each worker, and this target is passed to the
              // checkpoint.
              count+=4;
              l_ws.awaitCheckpoint(count);
            }
          }
          // The decision comes from the round's own sync rather than control.stopping, so all four
          // workers make the same choice for this round.
          if (l_ws.stopping) {
            evbelix_ni_consume_final(localCounter, ss, rs, null, localTotalSize, 0);
            return localCounter;
          }
          evbelix_consume_reinit(localCounter, ss, rs, null, localTotalSize, 0);
          // Whichever call returns true builds the next round's sync, copying control.stopping as
          // it stands now.
          if (l_ws.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          // Called by every worker, whether or not it built the replacement.
          l_ws.postUpdate();
        } while (true);
      }

    }

    /**
     * Runs actor1 on each index in [start, end), with the arrays copied into locals first.
     */
    private void evbelix_stride_actor1(int start, int end) {
      org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
      IIIII_Result[]  rs = this.rs;
      for (int i = start; i < end; i++) {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test s = ss[i];
        IIIII_Result   r = rs[i];
        int isTraped = r.evbelix_trap;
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
   * A worker for actor2, using affinity slot 1 and result quarter 1, and following the same round
   * protocol as the actor1 worker.
   */
  public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
    org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test test;
    public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test test) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor2() {
      int localTotalSize = config.strideSize * config.strideCount;
      int localStrideSize = config.strideSize;
      org.openjdk.evbelix.util.Counter<IIIII_Result> localCounter = new org.openjdk.evbelix.util.Counter<>();
      if (config.localAffinity) {
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
      }

      {
        WorkerSync l_ws;
        do {
          // Taken once per round, like the actor1 worker, so that its checkpoints and stop check
          // use one object.
          l_ws = workerSync;
          int count = 0;
          for (int stride_start = 0; stride_start < localTotalSize; stride_start += localStrideSize) {
            {
              evbelix_stride_actor2(stride_start, stride_start + localStrideSize);
              count+=4;
              l_ws.awaitCheckpoint(count);
            }
          }
          // Worker 1 judges and returns its own quarter only when this round's sync is stopping.
          if (l_ws.stopping) {
            evbelix_ni_consume_final(localCounter, ss, rs, null, localTotalSize, 1);
            return localCounter;
          }
          evbelix_consume_reinit(localCounter, ss, rs, null, localTotalSize, 1);
          if (l_ws.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          l_ws.postUpdate();
        } while (true);
      }

    }

    /**
     * Calls actor2 with each index's result, over the range [start, end).
     */
    private void evbelix_stride_actor2(int start, int end) {
      org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
      IIIII_Result[]  rs = this.rs;
      for (int i = start; i < end; i++) {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test s = ss[i];
        IIIII_Result   r = rs[i];
        int isTraped = r.evbelix_trap;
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
   * A worker for actor3, using affinity slot 2 and result quarter 2; its strides pass no result,
   * but it still judges and resets quarter 2.
   */
  public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
    org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test test;
    public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test test) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor3() {
      int localTotalSize = config.strideSize * config.strideCount;
      int localStrideSize = config.strideSize;
      org.openjdk.evbelix.util.Counter<IIIII_Result> localCounter = new org.openjdk.evbelix.util.Counter<>();
      if (config.localAffinity) {
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
      }

      {
        WorkerSync l_ws;
        do {
          l_ws = workerSync;
          int count = 0;
          for (int stride_start = 0; stride_start < localTotalSize; stride_start += localStrideSize) {
            {
              evbelix_stride_actor3(stride_start, stride_start + localStrideSize);
              count+=4;
              l_ws.awaitCheckpoint(count);
            }
          }
          // All four workers check the same sync for this round, so worker 2 stops in the same
          // round as the others.
          if (l_ws.stopping) {
            evbelix_ni_consume_final(localCounter, ss, rs, null, localTotalSize, 2);
            return localCounter;
          }
          evbelix_consume_reinit(localCounter, ss, rs, null, localTotalSize, 2);
          if (l_ws.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          l_ws.postUpdate();
        } while (true);
      }

    }

    /**
     * Calls actor3 on each instance in [start, end); rs is copied into a local but not read.
     */
    private void evbelix_stride_actor3(int start, int end) {
      org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
      IIIII_Result[]  rs = this.rs;
      for (int i = start; i < end; i++) {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test s = ss[i];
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
   * A worker for actor4, using affinity slot 3 and the last quarter, which ends at totalSize even
   * when totalSize is not a multiple of four.
   */
  public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
    org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test test;
    public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test test) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor4();
    }

    private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor4() {
      int localTotalSize = config.strideSize * config.strideCount;
      int localStrideSize = config.strideSize;
      org.openjdk.evbelix.util.Counter<IIIII_Result> localCounter = new org.openjdk.evbelix.util.Counter<>();
      if (config.localAffinity) {
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
      }

      {
        WorkerSync l_ws;
        do {
          l_ws = workerSync;
          int count = 0;
          for (int stride_start = 0; stride_start < localTotalSize; stride_start += localStrideSize) {
            {
              evbelix_stride_actor4(stride_start, stride_start + localStrideSize);
              count+=4;
              l_ws.awaitCheckpoint(count);
            }
          }
          if (l_ws.stopping) {
            // Thread id 3 covers indices from 3*totalSize/4 up to totalSize, so any remainder from
            // the division goes to this worker.
            evbelix_ni_consume_final(localCounter, ss, rs, null, localTotalSize, 3);
            return localCounter;
          }
          evbelix_consume_reinit(localCounter, ss, rs, null, localTotalSize, 3);
          if (l_ws.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          l_ws.postUpdate();
        } while (true);
      }

    }

    /**
     * Calls actor4 on each instance in [start, end) and, like actor3, does not touch results.
     */
    private void evbelix_stride_actor4(int start, int end) {
      org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
      IIIII_Result[]  rs = this.rs;
      for (int i = start; i < end; i++) {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1_L2__S2__S2_Test s = ss[i];
        s.actor4();
      }

    }

    /**
     * Drops the array references and the unused test reference, so the arrays no longer stay
     * reachable through this thread.
     */
    @Override
    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
  }
}
