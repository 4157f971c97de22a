/*
 * Runs a four-actor concurrency test on instances of S1__S1_S2__S2__S2_S2_Test and tallies the
 * II_Result outcomes that each instance's arbiter produces. sanityCheck first runs the four actors
 * once on a single shared instance. It then hands the config a resource estimator that times the
 * actors and measures their allocation over arrays of instances. internalRun builds strideSize *
 * strideCount instance/result pairs, starts one worker per actor over the same arrays, sleeps for
 * the configured time and raises control.stopping. Workers walk the arrays stride by stride,
 * passing checkpoints of a shared volatile WorkerSync, then each scores its own quarter of the
 * slots and either resets them for another round or returns its counter.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.infra.results.II_Result;

public final class S1__S1_S2__S2__S2_S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<II_Result> {

  /**
   * Replaced between rounds by the worker that wins tryStartUpdate; volatile so the other workers
   * read the new object when they begin their next round. Each replacement copies control.stopping
   * as it stands at that moment.
   */
  volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

  public S1__S1_S2__S2__S2_S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
    super(config);
  }

  /**
   * The API check runs before the resource check; an exception from the first propagates and the
   * second is never reached.
   */
  @Override
  public void sanityCheck(org.openjdk.evbelix.util.Counter<II_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  };

  /**
   * One-shot thread that calls actor1 on the shared instance during the API check; the actor2 to
   * actor4 classes below differ only in which actor they call.
   */
  private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
    S1__S1_S2__S2__S2_S2_Test t;
    S1__S1_S2__S2__S2_S2_Test s;
    II_Result r;

    public EvbelixThread_APICheck_actor1(S1__S1_S2__S2__S2_S2_Test t, S1__S1_S2__S2__S2_S2_Test s, II_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      s.actor1();
    }

    /**
     * Dropping the references lets the test instance and result be collected while this thread
     * object is still reachable.
     */
    @Override
    public void purge() {
      t = null;
      s = null;
      r = null;
    }
  }

  private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
    S1__S1_S2__S2__S2_S2_Test t;
    S1__S1_S2__S2__S2_S2_Test s;
    II_Result r;

    public EvbelixThread_APICheck_actor2(S1__S1_S2__S2__S2_S2_Test t, S1__S1_S2__S2__S2_S2_Test s, II_Result r) {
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
    S1__S1_S2__S2__S2_S2_Test t;
    S1__S1_S2__S2__S2_S2_Test s;
    II_Result r;

    public EvbelixThread_APICheck_actor3(S1__S1_S2__S2__S2_S2_Test t, S1__S1_S2__S2__S2_S2_Test s, II_Result r) {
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
    S1__S1_S2__S2__S2_S2_Test t;
    S1__S1_S2__S2__S2_S2_Test s;
    II_Result r;

    public EvbelixThread_APICheck_actor4(S1__S1_S2__S2__S2_S2_Test t, S1__S1_S2__S2__S2_S2_Test s, II_Result r) {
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
   * Runs each actor once, concurrently, against one shared instance and one result, then scores
   * it, so a failing actor surfaces before the long run starts. The counter receives exactly one
   * outcome from this call.
   */
  private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<II_Result> counter) throws Throwable {
    S1__S1_S2__S2__S2_S2_Test s = new S1__S1_S2__S2__S2_S2_Test();
    II_Result r = new II_Result();
    org.openjdk.evbelix.infra.runners.VoidThread executor1 = new EvbelixThread_APICheck_actor1(null, s, r);
    org.openjdk.evbelix.infra.runners.VoidThread executor2 = new EvbelixThread_APICheck_actor2(null, s, r);
    org.openjdk.evbelix.infra.runners.VoidThread executor3 = new EvbelixThread_APICheck_actor3(null, s, r);
    org.openjdk.evbelix.infra.runners.VoidThread executor4 = new EvbelixThread_APICheck_actor4(null, s, r);
    // All four threads are started before any join, so the actors can overlap on the shared
    // instance.
    executor1.start();
    executor2.start();
    executor3.start();
    executor4.start();
    // Joins go in actor order and the first stored throwable is rethrown at once; if actor1 and
    // actor3 both fail, actor1's failure is the one reported and the later threads are not joined
    // here.
    executor1.join();
    if (executor1.throwable() != null) {
      throw executor1.throwable();
    }
    executor1.purge();
    executor2.join();
    if (executor2.throwable() != null) {
      throw executor2.throwable();
    }
    executor2.purge();
    executor3.join();
    if (executor3.throwable() != null) {
      throw executor3.throwable();
    }
    executor3.purge();
    executor4.join();
    if (executor4.throwable() != null) {
      throw executor4.throwable();
    }
    executor4.purge();
    // arbiter runs only after every actor thread has been joined, so it sees all of their writes
    // to s and r.
    s.arbiter(r);
    counter.record(r, 1);
  };

  /**
   * Runs actor1 over the first size instances and returns the difference between two readings of
   * AllocProfileSupport.getAllocatedBytes taken around that loop; the actor2 to actor4 classes
   * follow the same shape.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
    S1__S1_S2__S2__S2_S2_Test[] ss;
    II_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long bytesBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss,rs,size);
      long bytesAfter = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      // For example, readings of 1000 and 1480 give 480, which TestResourceEstimator adds into
      // estimate[0].
      return (bytesAfter - bytesBefore);
    }

    private void evbelix_check_actor1(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
      // size must not exceed ss.length; TestResourceEstimator passes the array length, so every
      // slot is visited.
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

  private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
    S1__S1_S2__S2__S2_S2_Test[] ss;
    II_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long bytesBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss,rs,size);
      long bytesAfter = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      return (bytesAfter - bytesBefore);
    }

    /**
     * Same loop as actor1's, calling actor2 on every slot.
     */
    private void evbelix_check_actor2(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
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

  private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
    S1__S1_S2__S2__S2_S2_Test[] ss;
    II_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long bytesBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss,rs,size);
      long bytesAfter = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      return (bytesAfter - bytesBefore);
    }

    /**
     * Same loop as actor1's, calling actor3 on every slot.
     */
    private void evbelix_check_actor3(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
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

  private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
    S1__S1_S2__S2__S2_S2_Test[] ss;
    II_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor4(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long bytesBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss,rs,size);
      long bytesAfter = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      return (bytesAfter - bytesBefore);
    }

    /**
     * Same loop as actor1's, calling actor4 on every slot.
     */
    private void evbelix_check_actor4(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, int size) {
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
   * Estimator handed to config.adjustStrideCount. Each runWith call runs the four actors over idx
   * fresh instances, adds measured bytes into estimate[0] and elapsed nanoseconds into
   * estimate[1], so estimate needs at least two elements.
   */
  private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
    final org.openjdk.evbelix.util.Counter<II_Result> counter;

    public TestResourceEstimator(org.openjdk.evbelix.util.Counter<II_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int idx, long[] estimate) {
      // Time and bytes are read before the arrays are allocated, so creating the idx
      // instance/result pairs is counted in both totals.
      long timeBefore = System.nanoTime();
      long bytesBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      S1__S1_S2__S2__S2_S2_Test[] ss = new S1__S1_S2__S2__S2_S2_Test[idx];
      II_Result[] rs = new II_Result[idx];
      for (int c = 0; c < idx; c++) {
        S1__S1_S2__S2__S2_S2_Test s = new S1__S1_S2__S2__S2_S2_Test();
        II_Result r = new II_Result();
        ss[c] = s;
        rs[c] = r;
      }
      // All four threads share the same arrays, and each walks every slot with its own actor.
      org.openjdk.evbelix.infra.runners.LongThread executor1 = new EvbelixThread_ResourceCheck_actor1(ss,rs,idx);
      org.openjdk.evbelix.infra.runners.LongThread executor2 = new EvbelixThread_ResourceCheck_actor2(ss,rs,idx);
      org.openjdk.evbelix.infra.runners.LongThread executor3 = new EvbelixThread_ResourceCheck_actor3(ss,rs,idx);
      org.openjdk.evbelix.infra.runners.LongThread executor4 = new EvbelixThread_ResourceCheck_actor4(ss,rs,idx);
      executor1.start();
      executor2.start();
      executor3.start();
      executor4.start();
      // An interrupted join skips that thread's byte count and purge but does not stop the rest of
      // the estimate.
      try {
        executor1.join();
        estimate[0] += executor1.result();
        executor1.purge();
      } catch (InterruptedException e) {
        // skip
      }
      try {
        executor2.join();
        estimate[0] += executor2.result();
        executor2.purge();
      } catch (InterruptedException e) {
        // skip
      }
      try {
        executor3.join();
        estimate[0] += executor3.result();
        executor3.purge();
      } catch (InterruptedException e) {
        // skip
      }
      try {
        executor4.join();
        estimate[0] += executor4.result();
        executor4.purge();
      } catch (InterruptedException e) {
        // skip
      }
      // Scoring follows the four joins, so arbiter sees each slot after the actors' passes; with
      // idx of 0 both loops are skipped and only the outer time and byte deltas are added.
      for (int c = 0; c < idx; c++) {
        ss[c].arbiter(rs[c]);
      }
      for (int c = 0; c < idx; c++) {
        counter.record(rs[c], 1);
      }
      long timeAfter = System.nanoTime();
      long bytesAfter = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      // estimate[0] gains both the per-thread deltas above and this overall delta from the calling
      // thread; thread results of 100, 120, 90 and 110 plus an overall 2000 add 2420.
      estimate[0] += bytesAfter - bytesBefore;
      estimate[1] += timeAfter - timeBefore;
    }
  }

  private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<II_Result> counter) throws Throwable {
    // Outcomes recorded by every estimator run land in the same counter as the API check's
    // outcome.
    config.adjustStrideCount(new TestResourceEstimator(counter));
  };

  /*
    ============================= Running Test Internals =============================

   */

  @Override
  public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<II_Result>> internalRun() {
    // One instance/result pair per slot: strideSize 3 and strideCount 2 give 6 slots, which every
    // worker walks as two strides.
    int size = config.strideSize * config.strideCount;
    S1__S1_S2__S2__S2_S2_Test[] ss = new S1__S1_S2__S2__S2_S2_Test[size];
    II_Result[] rs = new II_Result[size];
    for (int c = 0; c < size; c++) {
      ss[c] = new S1__S1_S2__S2__S2_S2_Test();
      rs[c] = new II_Result();
    }
    // Published before any worker starts, so each worker's first read of workerSync sees this
    // object, with stopping false and the same 4 that the workers add to their checkpoint value
    // per stride.
    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
    // Cleared before the workers start because replacement WorkerSync objects copy this flag; left
    // true, the second round would be the last.
    control.stopping = false;
    // A failed bind is swallowed, so affinity never stops the run.
    if (config.localAffinity) {
      try {
        org.openjdk.evbelix.os.AffinitySupport.tryBind();
      } catch (Exception e) {
        // <ignore>
      }
    }
    java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<II_Result>> executors = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<II_Result>>(4);
    executors.add(new EvbelixThread_actor1(ss, rs, null));
    executors.add(new EvbelixThread_actor2(ss, rs, null));
    executors.add(new EvbelixThread_actor3(ss, rs, null));
    executors.add(new EvbelixThread_actor4(ss, rs, null));
    for (org.openjdk.evbelix.infra.runners.CounterThread<II_Result> executor : executors) {
      executor.start();
    }
    // The first WorkerSync carries stopping false, so workers finish at least one round and exit
    // only after a round whose WorkerSync was created once this flag was already true; with time
    // of 0 or less that is the second round.
    if (config.time > 0) {
      try {
        java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // <ignore>
      }
    }
    // Workers never read this flag directly; it reaches them only through the stopping value of
    // the next WorkerSync one of them builds.
    control.stopping = true;
    // The threads are returned without being joined and may still be running; each one's counter
    // is the result of its internalRun.
    return executors;
  }

  /**
   * Scores worker workerId's quarter of the slots without resetting them, for the final round. The
   * bounds use integer division, so the quarters cover 0 to size with no gap or overlap: size 10
   * gives [0,2), [2,5), [5,7) and [7,10) for workerIds 0 to 3.
   */
  public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<II_Result> counter, S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1_S2__S2__S2_S2_Test t, int size, int workerId) {
    int from = size * workerId / 4;
    int to = size * (workerId + 1) / 4;
    for (int c = from; c < to; c++) {
      II_Result result = rs[c];
      ss[c].arbiter(result);
      counter.record(result, 1);
    }
  }

  /**
   * Same split as evbelix_ni_consume_final, but it also clears each slot so the arrays can be
   * reused for the next round.
   */
  public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<II_Result> counter, S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1_S2__S2__S2_S2_Test t, int size, int workerId) {
    // These bounds match evbelix_ni_consume_final, so within a round each slot is scored and reset
    // by exactly one worker.
    int from = size * workerId / 4;
    int to = size * (workerId + 1) / 4;
    for (int c = from; c < to; c++) {
      II_Result result = rs[c];
      S1__S1_S2__S2__S2_S2_Test s = ss[c];
      s.arbiter(result);
      // x1 and x2 go back to zero only after arbiter has read the instance, ready for the next
      // round's actors.
      s.x1 = 0;
      s.x2 = 0;
      // record is given the result before r1 and r2 are zeroed, so it gets the values arbiter
      // left.
      counter.record(result, 1);
      result.r1 = 0;
      result.r2 = 0;
    }
  }

  /**
   * Inner rather than static because it reads the enclosing runner's config, control and
   * workerSync; actor2 to actor4 differ only in the actor called, the affinity map index and the
   * workerId passed to the consume methods.
   */
  public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {
    S1__S1_S2__S2__S2_S2_Test[] ss;
    II_Result[] rs;
    S1__S1_S2__S2__S2_S2_Test test;

    public EvbelixThread_actor1(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1_S2__S2__S2_S2_Test test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<II_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private org.openjdk.evbelix.util.Counter<II_Result> evbelix_iteration_actor1() {
      // totalSize is a multiple of size, so the stride walk ends exactly at it: the last call
      // covers [totalSize - size, totalSize).
      int totalSize = config.strideSize * config.strideCount;
      int size = config.strideSize;
      org.openjdk.evbelix.util.Counter<II_Result> counter = new org.openjdk.evbelix.util.Counter<II_Result>();
      // Worker 0 binds to the first entry of localAffinityMap; the other workers use entries 1 to
      // 3.
      if (config.localAffinity) {
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        // Read once per round so every checkpoint and the stopping test in that round use the same
        // object, even after another worker replaces the field.
        org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
        int cp = 0;
        for (int c = 0; c < totalSize; c += size) {
          evbelix_stride_actor1(c,c + size);
          // The checkpoint value grows by 4 per stride, so with two strides the calls pass 4 and
          // then 8.
          cp += 4;
          sync.awaitCheckpoint(cp);
        }
        // Only this round's WorkerSync decides the exit, and it is checked after the round has run
        // in full.
        if (sync.stopping) {
          evbelix_ni_consume_final(counter,ss,rs,null,totalSize,0);
          return counter;
        }
        evbelix_consume_reinit(counter,ss,rs,null,totalSize,0);
        // Only a worker for which tryStartUpdate returns true builds the next WorkerSync, taking
        // control.stopping at that moment; postUpdate is then called by every worker, winner or
        // not.
        if (sync.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    private void evbelix_stride_actor1(int from, int to) {
      S1__S1_S2__S2__S2_S2_Test[] ss = this.ss;
      II_Result[] rs = this.rs;
      for (int c = from; c < to; c++) {
        ss[c].actor1();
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
   * Same loop as EvbelixThread_actor1, using affinity entry 1, workerId 1 and actor2.
   */
  public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {
    S1__S1_S2__S2__S2_S2_Test[] ss;
    II_Result[] rs;
    S1__S1_S2__S2__S2_S2_Test test;

    public EvbelixThread_actor2(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1_S2__S2__S2_S2_Test test) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<II_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    /**
     * Same round structure as actor1's, scoring the second quarter of the slots.
     */
    private org.openjdk.evbelix.util.Counter<II_Result> evbelix_iteration_actor2() {
      int totalSize = config.strideSize * config.strideCount;
      int size = config.strideSize;
      org.openjdk.evbelix.util.Counter<II_Result> counter = new org.openjdk.evbelix.util.Counter<II_Result>();
      if (config.localAffinity) {
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
        int cp = 0;
        for (int c = 0; c < totalSize; c += size) {
          evbelix_stride_actor2(c,c + size);
          cp += 4;
          sync.awaitCheckpoint(cp);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counter,ss,rs,null,totalSize,1);
          return counter;
        }
        evbelix_consume_reinit(counter,ss,rs,null,totalSize,1);
        if (sync.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    private void evbelix_stride_actor2(int from, int to) {
      S1__S1_S2__S2__S2_S2_Test[] ss = this.ss;
      II_Result[] rs = this.rs;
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
   * Same loop as EvbelixThread_actor1, using affinity entry 2, workerId 2 and actor3.
   */
  public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {
    S1__S1_S2__S2__S2_S2_Test[] ss;
    II_Result[] rs;
    S1__S1_S2__S2__S2_S2_Test test;

    public EvbelixThread_actor3(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1_S2__S2__S2_S2_Test test) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<II_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    /**
     * Same round structure as actor1's, scoring the third quarter of the slots.
     */
    private org.openjdk.evbelix.util.Counter<II_Result> evbelix_iteration_actor3() {
      int totalSize = config.strideSize * config.strideCount;
      int size = config.strideSize;
      org.openjdk.evbelix.util.Counter<II_Result> counter = new org.openjdk.evbelix.util.Counter<II_Result>();
      if (config.localAffinity) {
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
      }
      while (true) {
        org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
        int cp = 0;
        for (int c = 0; c < totalSize; c += size) {
          evbelix_stride_actor3(c,c + size);
          cp += 4;
          sync.awaitCheckpoint(cp);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counter,ss,rs,null,totalSize,2);
          return counter;
        }
        evbelix_consume_reinit(counter,ss,rs,null,totalSize,2);
        if (sync.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    private void evbelix_stride_actor3(int from, int to) {
      S1__S1_S2__S2__S2_S2_Test[] ss = this.ss;
      II_Result[] rs = this.rs;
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
   * Same loop as EvbelixThread_actor1, using affinity entry 3, workerId 3 and actor4.
   */
  public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {
    S1__S1_S2__S2__S2_S2_Test[] ss;
    II_Result[] rs;
    S1__S1_S2__S2__S2_S2_Test test;

    public EvbelixThread_actor4(S1__S1_S2__S2__S2_S2_Test[] ss, II_Result[] rs, S1__S1_S2__S2__S2_S2_Test test) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<II_Result> internalRun() {
      return evbelix_iteration_actor4();
    }

    /**
     * Same round structure as actor1's; workerId 3 scores the last quarter, which ends at
     * totalSize.
     */
    private org.openjdk.evbelix.util.Counter<II_Result> evbelix_iteration_actor4() {
      int totalSize = config.strideSize * config.strideCount;
      int size = config.strideSize;
      org.openjdk.evbelix.util.Counter<II_Result> counter = new org.openjdk.evbelix.util.Counter<II_Result>();
      if (config.localAffinity) {
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
      }
      while (true) {
        org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
        int cp = 0;
        for (int c = 0; c < totalSize; c += size) {
          evbelix_stride_actor4(c,c + size);
          cp += 4;
          sync.awaitCheckpoint(cp);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counter,ss,rs,null,totalSize,3);
          return counter;
        }
        evbelix_consume_reinit(counter,ss,rs,null,totalSize,3);
        if (sync.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    private void evbelix_stride_actor4(int from, int to) {
      S1__S1_S2__S2__S2_S2_Test[] ss = this.ss;
      II_Result[] rs = this.rs;
      for (int c = from; c < to; c++) {
        ss[c].actor4();
      }
    }

    /**
     * Clears the array and test references once the thread's work is done, as the other workers
     * do.
     */
    @Override
    public void purge() {
      ss = null;
      rs = null;
      test = null;
    }
  }

}
