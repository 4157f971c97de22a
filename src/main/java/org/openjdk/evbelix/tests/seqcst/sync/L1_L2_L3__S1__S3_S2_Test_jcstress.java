/*
 * Runs the L1_L2_L3__S1__S3_S2_Test state class under three concurrent actor threads and tallies
 * each IIIIII_Result outcome in a Counter. sanityCheck first runs one instance through all three
 * actors. It then hands a TestResourceEstimator to config.adjustStrideCount. internalRun builds
 * roundSize instances and results, starts three CounterThreads, and sets control.stopping after
 * config.time. Each worker walks the shared ss/rs arrays stride by stride and meets the others at
 * WorkerSync checkpoints. It then arbitrates and counts its third of the round, and either resets
 * that third for another round or returns its Counter once the round's WorkerSync is stopping.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class L1_L2_L3__S1__S3_S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIIIII_Result> {
/**
 * Shared by all three workers. Each worker reads it once at the start of a round, and the worker
 * that wins tryStartUpdate replaces it. Being volatile lets the other workers see the new instance
 * when they start their next round.
 */
volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

public L1_L2_L3__S1__S3_S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) { super(config); }

/**
 * The single-instance API check runs before the resource check; a throwable from any actor
 * propagates out of this method.
 */
public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> counter) throws java.lang.Throwable {
  evbelix_sanityCheck_API(counter);
  evbelix_sanityCheck_Resource(counter);
}

////////////////////////////////////////////////////////////////////////////////////////

private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
  org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test t;
  /**
   * The instance the actor is invoked on; r receives the values actor1 writes.
   */
  org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test s;
  org.openjdk.evbelix.infra.results.IIIIII_Result r;
  
  public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test s, org.openjdk.evbelix.infra.results.IIIIII_Result r) {
    super("EvbelixThread_APICheck_actor1");
    this.t = t;
    this.s = s;
    this.r = r;
  }
  
  /**
   * Calls actor1 on the shared instance with the shared result. The caller inspects throwable()
   * after join.
   */
  public void internalRun() {
    s.actor1(r);
  }
  
  /**
   * Drops the references so the finished thread no longer holds the instance or result.
   */
  public void purge() {
    t = null;
    s = null;
    r = null;
  }
}

private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
  org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test t;
  org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test s;
  org.openjdk.evbelix.infra.results.IIIIII_Result r;
  
  public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test s, org.openjdk.evbelix.infra.results.IIIIII_Result r) {
    super("EvbelixThread_APICheck_actor2");
    this.t = t;
    this.s = s;
    this.r = r;
  }
  
  public void internalRun() {
    // actor2 takes no result argument, so r is carried only to match the other check threads.
    s.actor2();
  }
  
  public void purge() {
    t = null;
    s = null;
    r = null;
  }
}

private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
  org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test t;
  org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test s;
  org.openjdk.evbelix.infra.results.IIIIII_Result r;
  
  public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test s, org.openjdk.evbelix.infra.results.IIIIII_Result r) {
    super("EvbelixThread_APICheck_actor3");
    this.t = t;
    this.s = s;
    this.r = r;
  }
  
  public void internalRun() {
    s.actor3();
  }
  
  public void purge() {
    t = null;
    s = null;
    r = null;
  }
}

/**
 * Runs one fresh instance with all three actors concurrently on one shared result. Joins go in the
 * order t0, t1, t2, and the first failure found in that order is rethrown, so the arbiter and
 * counter are reached only if all three succeed. The outcome is recorded exactly once.
 */
private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> counter) throws java.lang.Throwable {
  org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test t = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test();
  org.openjdk.evbelix.infra.results.IIIIII_Result result = new org.openjdk.evbelix.infra.results.IIIIII_Result();
  EvbelixThread_APICheck_actor1 t0 = new EvbelixThread_APICheck_actor1(null, t, result);
  EvbelixThread_APICheck_actor2 t1 = new EvbelixThread_APICheck_actor2(null, t, result);
  EvbelixThread_APICheck_actor3 t2 = new EvbelixThread_APICheck_actor3(null, t, result);

  // All three are started before any join so the actors can overlap.
  t0.start();
  t1.start();
  t2.start();

  t0.join();
  if (t0.throwable() != null) throw t0.throwable();
  t0.purge();

  t1.join();
  if (t1.throwable() != null) throw t1.throwable();
  t1.purge();

  t2.join();
  if (t2.throwable() != null) throw t2.throwable();
  t2.purge();

  // Runs after every join, so the arbiter sees all actor writes through join's happens-before
  // edge.
  t.arbiter(result);
  counter.record(result, 1);
}

////////////////////////////////////////////////////////////////////////////////////////

private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
  /**
   * Shared with the other two resource threads; this thread calls actor1 on ss[i] with rs[i] for
   * each i below sz.
   */
  org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[] ss;
  org.openjdk.evbelix.infra.results.IIIIII_Result[] rs;
  int sz;

  public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIIII_Result[] rs, int sz) {
    super("EvbelixThread_ResourceCheck_actor1");
    this.ss = ss;
    this.rs = rs;
    this.sz = sz;
  }

  /**
   * Returns only the bytes allocated while the actor loop ran, as the difference of two
   * getAllocatedBytes readings.
   */
  public long internalRun() {
    long a = AllocProfileSupport.getAllocatedBytes();
    evbelix_check_actor1(ss, rs, sz);
    return AllocProfileSupport.getAllocatedBytes() - a;
  }

  private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIIII_Result[] rs, int sz) {
    for (int i = 0; i < sz; i++) {
      ss[i].actor1(rs[i]);
    }
  }

  /**
   * sz is left as is; only the array references are dropped.
   */
  public void purge() {
    ss = null;
    rs = null;
  }
}

private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
  /**
   * Same arrays as the other resource threads; actor2 is invoked on ss[i] for each i below sz,
   * without a result.
   */
  org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[] ss;
  org.openjdk.evbelix.infra.results.IIIIII_Result[] rs;
  int sz;

  public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIIII_Result[] rs, int sz) {
    super("EvbelixThread_ResourceCheck_actor2");
    this.ss = ss;
    this.rs = rs;
    this.sz = sz;
  }

  public long internalRun() {
    long a = AllocProfileSupport.getAllocatedBytes();
    evbelix_check_actor2(ss, rs, sz);
    return AllocProfileSupport.getAllocatedBytes() - a;
  }

  private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIIII_Result[] rs, int sz) {
    for (int i = 0; i < sz; i++) {
      ss[i].actor2();
    }
  }

  public void purge() {
    ss = null;
    rs = null;
  }
}

private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
  /**
   * Same arrays as the other resource threads; actor3 is invoked on ss[i] for each i below sz,
   * without a result.
   */
  org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[] ss;
  org.openjdk.evbelix.infra.results.IIIIII_Result[] rs;
  int sz;

  public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIIII_Result[] rs, int sz) {
    super("EvbelixThread_ResourceCheck_actor3");
    this.ss = ss;
    this.rs = rs;
    this.sz = sz;
  }

  public long internalRun() {
    long a = AllocProfileSupport.getAllocatedBytes();
    evbelix_check_actor3(ss, rs, sz);
    return AllocProfileSupport.getAllocatedBytes() - a;
  }

  private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIIII_Result[] rs, int sz) {
    for (int i = 0; i < sz; i++) {
      ss[i].actor3();
    }
  }

  public void purge() {
    ss = null;
    rs = null;
  }
}

/**
 * Given to config.adjustStrideCount. Each runWith call runs sz instances through all three actors,
 * records their outcomes in the sanity counter, and adds cost figures to r.
 */
private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
  final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> counter;

  public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> counter) {
    this.counter = counter;
  }

  /**
   * r[0] gains each thread's own allocation plus the bytes allocated over the whole call; r[1]
   * gains the elapsed nanoseconds. Both are added to, not overwritten, so figures build up across
   * calls. With sz 0 no actor runs and only setup and thread cost is added.
   */
  public void runWith(int sz, long[] r) {
    long beforeTime = System.nanoTime();
    long beforeMem = AllocProfileSupport.getAllocatedBytes();
    // The arrays and instances are allocated inside the measured window, so their bytes and time
    // count toward r.
    org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[sz];
    org.openjdk.evbelix.infra.results.IIIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIIII_Result[sz];
    for (int i = 0; i < sz; i++) {
      org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test t = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test();
      org.openjdk.evbelix.infra.results.IIIIII_Result res = new org.openjdk.evbelix.infra.results.IIIIII_Result();
      ss[i] = t;
      rs[i] = res;
    }
    EvbelixThread_ResourceCheck_actor1 t0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, sz);
    EvbelixThread_ResourceCheck_actor2 t1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, sz);
    EvbelixThread_ResourceCheck_actor3 t2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, sz);

    // All threads start before any join so the three actors run concurrently over the same arrays.
    t0.start();
    t1.start();
    t2.start();

    // An interrupted join skips that thread's result and purge, so its bytes are not added to
    // r[0].
    try {
      t0.join();
      r[0] += t0.result();
      t0.purge();
    } catch (InterruptedException e) {
    }
    try {
      t1.join();
      r[0] += t1.result();
      t1.purge();
    } catch (InterruptedException e) {
    }
    try {
      t2.join();
      r[0] += t2.result();
      t2.purge();
    } catch (InterruptedException e) {
    }

    // Arbiters run only after all joins, so every actor's writes to each instance are visible.
    for (int i = 0; i < sz; i++) {
      ss[i].arbiter(rs[i]);
    }
    // Outcomes are recorded after all arbiter calls have filled r4..r6.
    for (int i = 0; i < sz; i++) {
      counter.record(rs[i], 1);
    }
    long afterTime = System.nanoTime();
    long afterMem = AllocProfileSupport.getAllocatedBytes();

    r[0] += afterMem - beforeMem;
    r[1] += afterTime - beforeTime;
  }
}

/**
 * The estimator shares this counter, so outcomes produced while sizing the stride count are
 * counted as well.
 */
private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> counter) throws java.lang.Throwable {
  config.adjustStrideCount(new TestResourceEstimator(counter));
}

////////////////////////////////////////////////////////////////////////////////////////

public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIIII_Result>> internalRun() {
  // Example: strideSize 100 and strideCount 30 give 3000 instances, each paired with its own
  // result at the same index.
  int roundSize = config.strideSize * config.strideCount;
  org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[roundSize];
  org.openjdk.evbelix.infra.results.IIIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIIII_Result[roundSize];
  for (int i = 0; i < roundSize; i++) {
    ss[i] = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test();
    rs[i] = new org.openjdk.evbelix.infra.results.IIIIII_Result();
  }
  // The first round's WorkerSync is built with stopping false and three parties. Later rounds use
  // replacements created by the workers.
  workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 3, config.spinLoopStyle);
  // Cleared before the workers start, so a flag left set from earlier cannot leak into a
  // WorkerSync built during this run.
  control.stopping = false;

  // A failed bind is ignored and the run continues without binding.
  if (config.localAffinity) {
    try {
      AffinitySupport.tryBind();
    } catch (java.lang.Exception e) {
      // quietly ignore
    }
  }
  java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIIII_Result>> threads =
      new java.util.ArrayList<>(3);

  // List order gives the workers tids 0, 1 and 2, which choose their consumption slices. The third
  // argument is null because each worker uses the whole ss/rs arrays.
  threads.add(new EvbelixThread_actor1(ss, rs, null));
  threads.add(new EvbelixThread_actor2(ss, rs, null));
  threads.add(new EvbelixThread_actor3(ss, rs, null));

  for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIIII_Result> ct : threads) {
    ct.start();
  }

  // The thread list is returned only after this sleep. With time 0 or less, stopping is set
  // immediately.
  if (config.time > 0) {
    try {
      java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
    } catch (java.lang.InterruptedException e) {
      // quietly ignore
    }
  }
  // Workers do not read this directly. It is copied into the next WorkerSync a worker creates, so
  // the first round always reinitialises, and the earliest possible final round is the second.
  control.stopping = true;
 return threads;
}

/**
 * Arbitrates and counts the tid-th third of the round without resetting it; used on the last
 * round. Multiplying before dividing makes the three slices cover every index; for example,
 * roundSize 10 gives 0–3, 3–6 and 6–10.
 */
public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test s, int roundSize, int tid) {
  int begin = tid * roundSize / 3;
  int end = (tid + 1) * roundSize / 3;
  org.openjdk.evbelix.infra.results.IIIIII_Result r;
  for (int i = begin; i < end; i++) {
    r = rs[i];
    ss[i].arbiter(r);
    counter.record(r, 1);
  }
}

/**
 * Uses the same slice split as evbelix_ni_consume_final. The arbiter runs before x1..x3 are
 * zeroed, so it reads the round's final values. record is called before r1..r6 are zeroed. After
 * this, every instance and result in the slice starts the next round from zero.
 */
public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test s, int roundSize, int tid) {
  int begin = tid * roundSize / 3;
  int end = (tid + 1) * roundSize / 3;
  org.openjdk.evbelix.infra.results.IIIIII_Result r;
  org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test t;
  for (int i = begin; i < end; i++) {
    r = rs[i];
    t = ss[i];
    t.arbiter(r);
    t.x1 = 0;
    t.x2 = 0;
    t.x3 = 0;
    counter.record(r, 1);
    r.r1 = 0;
    r.r2 = 0;
    r.r3 = 0;
    r.r4 = 0;
    r.r5 = 0;
    r.r6 = 0;
  }
}

////////////////////////////////////////////////////////////////////////////////////////

public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIIII_Result> {
  org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[] ss;
  org.openjdk.evbelix.infra.results.IIIIII_Result[] rs;
  org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test s;

  public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test s) {
    super("EvbelixThread_actor1");
    this.ss = ss;
    this.rs = rs;
    this.s = s;
  }

  public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> internalRun() {
    return evbelix_iteration_actor1();
  }

  /**
   * Repeats rounds until the snapshot WorkerSync reports stopping. Each round runs strides of
   * strideSize and waits at a checkpoint after each one. For example, strideSize 100 and
   * strideCount 3 give offsets 0, 100 and 200 with checkpoint values 3, 6 and 9.
   */
  private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> evbelix_iteration_actor1() {
    final int roundSize = config.strideSize * config.strideCount;
    final int strideSize = config.strideSize;
    org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
    int lStride;
    // Each worker binds to its own entry: index 0 here, 1 for actor2, 2 for actor3.
    if (config.localAffinity) {
      AffinitySupport.bind(config.localAffinityMap[0]);
    }
    for (;;) {
      // Taken once per round because the field may be replaced during this round's update; the
      // checkpoint, stopping and postUpdate calls must all use the same instance.
      org.openjdk.evbelix.infra.runners.WorkerSync evbelix_ws = workerSync;
      int evbelix_st = 0;
      int evbelix_offset = 0;
      for (; evbelix_offset < roundSize; evbelix_offset = lStride) {
        lStride = evbelix_offset + strideSize;
        evbelix_stride_actor1(evbelix_offset, lStride);
        // Grows by 3 per stride, matching the three parties passed to WorkerSync.
        evbelix_st += 3;
        evbelix_ws.awaitCheckpoint(evbelix_st);
      }
      // On a stopping round, slice 0 is counted without reset and this worker's Counter becomes
      // the thread's result.
      if (evbelix_ws.stopping) {
        evbelix_ni_consume_final(counter, ss, rs, null, roundSize, 0);
        return counter;
      } else {
        evbelix_consume_reinit(counter, ss, rs, null, roundSize, 0);
        // When tryStartUpdate returns true, this worker publishes a new WorkerSync carrying the
        // current control.stopping. Every worker then calls postUpdate on the old instance before
        // starting the next round.
        if (evbelix_ws.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        evbelix_ws.postUpdate();
      }
    }
  }

  /**
   * Runs actor1 on indices from to to−1 with their results. The other workers use the same
   * offsets, so within a stride all three actors hit the same instances.
   */
  private void evbelix_stride_actor1(int from, int to) {
    org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[] ss = this.ss;
    org.openjdk.evbelix.infra.results.IIIIII_Result[] rs = this.rs;
    org.openjdk.evbelix.infra.results.IIIIII_Result r;
    org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test s;
    for (int i = from; i < to; i++) {
      s = ss[i];
      r = rs[i];
      // touch the result before the actor runs
      int evbelix_trap = r.evbelix_trap;
      s.actor1(r);
    }
  }

  /**
   * Drops the array references once the thread's Counter has been produced.
   */
  public void purge() {
    ss = null;
    rs = null;
    s = null;
  }
}

public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIIII_Result> {
  org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[] ss;
  org.openjdk.evbelix.infra.results.IIIIII_Result[] rs;
  org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test s;

  public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test s) {
    super("EvbelixThread_actor2");
    this.ss = ss;
    this.rs = rs;
    this.s = s;
  }

  public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> internalRun() {
    return evbelix_iteration_actor2();
  }

  /**
   * Same round loop as actor1. It binds to localAffinityMap[1] and consumes slice tid 1, from
   * roundSize/3 up to 2·roundSize/3.
   */
  private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> evbelix_iteration_actor2() {
    final int roundSize = config.strideSize * config.strideCount;
    final int strideSize = config.strideSize;
    org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
    int lStride;
    if (config.localAffinity) {
      AffinitySupport.bind(config.localAffinityMap[1]);
    }
    for (;;) {
      org.openjdk.evbelix.infra.runners.WorkerSync evbelix_ws = workerSync;
      int evbelix_st = 0;
      int evbelix_offset = 0;
      for (; evbelix_offset < roundSize; evbelix_offset = lStride) {
        lStride = evbelix_offset + strideSize;
        evbelix_stride_actor2(evbelix_offset, lStride);
        evbelix_st += 3;
        evbelix_ws.awaitCheckpoint(evbelix_st);
      }
      if (evbelix_ws.stopping) {
        evbelix_ni_consume_final(counter, ss, rs, null, roundSize, 1);
        return counter;
      } else {
        evbelix_consume_reinit(counter, ss, rs, null, roundSize, 1);
        if (evbelix_ws.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        evbelix_ws.postUpdate();
      }
    }
  }

  private void evbelix_stride_actor2(int from, int to) {
    org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[] ss = this.ss;
    org.openjdk.evbelix.infra.results.IIIIII_Result[] rs = this.rs;
    org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test s;
    // actor2 is called without a result; r1..r6 are filled by actor1 and the arbiter.
    for (int i = from; i < to; i++) {
      s = ss[i];
      s.actor2();
    }
  }

  public void purge() {
    ss = null;
    rs = null;
    s = null;
  }
}

public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIIII_Result> {
  org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[] ss;
  org.openjdk.evbelix.infra.results.IIIIII_Result[] rs;
  org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test s;

  public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test s) {
    super("EvbelixThread_actor3");
    this.ss = ss;
    this.rs = rs;
    this.s = s;
  }

  public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> internalRun() {
    return evbelix_iteration_actor3();
  }

  /**
   * Same round loop as actor1. It binds to localAffinityMap[2] and consumes slice tid 2, which
   * runs to roundSize and so takes any remainder of the division by 3.
   */
  private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> evbelix_iteration_actor3() {
    final int roundSize = config.strideSize * config.strideCount;
    final int strideSize = config.strideSize;
    org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
    int lStride;
    if (config.localAffinity) {
      AffinitySupport.bind(config.localAffinityMap[2]);
    }
    for (;;) {
      org.openjdk.evbelix.infra.runners.WorkerSync evbelix_ws = workerSync;
      int evbelix_st = 0;
      int evbelix_offset = 0;
      for (; evbelix_offset < roundSize; evbelix_offset = lStride) {
        lStride = evbelix_offset + strideSize;
        evbelix_stride_actor3(evbelix_offset, lStride);
        evbelix_st += 3;
        evbelix_ws.awaitCheckpoint(evbelix_st);
      }
      if (evbelix_ws.stopping) {
        evbelix_ni_consume_final(counter, ss, rs, null, roundSize, 2);
        return counter;
      } else {
        evbelix_consume_reinit(counter, ss, rs, null, roundSize, 2);
        if (evbelix_ws.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        evbelix_ws.postUpdate();
      }
    }
  }

  private void evbelix_stride_actor3(int from, int to) {
    org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test[] ss = this.ss;
    org.openjdk.evbelix.infra.results.IIIIII_Result[] rs = this.rs;
    org.openjdk.evbelix.tests.seqcst.sync.L1_L2_L3__S1__S3_S2_Test s;
    // actor3 is called without a result, once for each index in the stride.
    for (int i = from; i < to; i++) {
      s = ss[i];
      s.actor3();
    }
  }

  public void purge() {
    ss = null;
    rs = null;
    s = null;
  }
}

}
