/*
 * Runs a four-actor concurrency test over arrays of test states and result holders, then runs each
 * state's arbiter and tallies its result in a Counter. sanityCheck runs first: it calls the four
 * actors once on a single state to surface exceptions, then hands a TestResourceEstimator to
 * config.adjustStrideCount. internalRun starts four CounterThreads that share the state and result
 * arrays and move stride by stride through checkpoints on the shared volatile workerSync. After
 * config.time milliseconds it raises control.stopping, which reaches the workers through the next
 * WorkerSync one of them publishes, and they finish with a final tally.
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

public final class L1_S1__S1_S2__S2__S2_Test_jcstress extends Runner<III_Result> {

/**
 * Replaced between passes by a worker whose tryStartUpdate returned true; volatile so every worker
 * that reads it at the top of its loop sees the newly published instance.
 */
volatile WorkerSync workerSync;

public L1_S1__S1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
  super(config);
}

@Override
public void sanityCheck(Counter<III_Result> counter) throws Throwable {
  // The API check runs before the resource check, so an exception from an actor or the arbiter on
  // one instance is thrown before any stride sizing starts.
  evbelix_sanityCheck_API(counter);
  evbelix_sanityCheck_Resource(counter);
}

/**
 * Runs actor1 once on the state shared by all four API-check threads, writing into the shared
 * result; purge clears the references after the join.
 */
private static class EvbelixThread_APICheck_actor1 extends VoidThread {
  L1_S1__S1_S2__S2__S2_Test t;
  L1_S1__S1_S2__S2__S2_Test s;
  III_Result r;

  public EvbelixThread_APICheck_actor1(L1_S1__S1_S2__S2__S2_Test t, L1_S1__S1_S2__S2__S2_Test s, III_Result r) {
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
 * Same wrapper as for actor1, but actor2 takes no result argument.
 */
private static class EvbelixThread_APICheck_actor2 extends VoidThread {
  L1_S1__S1_S2__S2__S2_Test t;
  L1_S1__S1_S2__S2__S2_Test s;
  III_Result r;

  public EvbelixThread_APICheck_actor2(L1_S1__S1_S2__S2__S2_Test t, L1_S1__S1_S2__S2__S2_Test s, III_Result r) {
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
 * Same wrapper as for actor1, calling actor3 with no result argument.
 */
private static class EvbelixThread_APICheck_actor3 extends VoidThread {
  L1_S1__S1_S2__S2__S2_Test t;
  L1_S1__S1_S2__S2__S2_Test s;
  III_Result r;

  public EvbelixThread_APICheck_actor3(L1_S1__S1_S2__S2__S2_Test t, L1_S1__S1_S2__S2__S2_Test s, III_Result r) {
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
 * Same wrapper as for actor1, calling actor4 with no result argument.
 */
private static class EvbelixThread_APICheck_actor4 extends VoidThread {
  L1_S1__S1_S2__S2__S2_Test t;
  L1_S1__S1_S2__S2__S2_Test s;
  III_Result r;

  public EvbelixThread_APICheck_actor4(L1_S1__S1_S2__S2__S2_Test t, L1_S1__S1_S2__S2__S2_Test s, III_Result r) {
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
 * Threads are joined in the order t1 to t4, and the first throwable found is rethrown at once, so
 * later threads are not joined or purged in that case.
 */
private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
  L1_S1__S1_S2__S2__S2_Test s = new L1_S1__S1_S2__S2__S2_Test();
  III_Result r = new III_Result();
  VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
  VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
  VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
  VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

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

  // The arbiter runs only after all four joins return, so join's happens-before ordering makes
  // every actor's writes visible to it; the single outcome is recorded with count 1.
  s.arbiter(r);
  counter.record(r, 1);

}

/**
 * Resource-check worker: calls actor1 on elements 0 to size-1 and returns, as its long result, the
 * change in AllocProfileSupport.getAllocatedBytes across that loop.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
  L1_S1__S1_S2__S2__S2_Test[] ss;
  III_Result[] rs;
  int size;

  public EvbelixThread_ResourceCheck_actor1(L1_S1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
    super("EvbelixThread_ResourceCheck_actor1");
    this.ss = ss;
    this.rs = rs;
    this.size = size;
  }

  @Override
  public long internalRun() {
    // The two readings bracket only the actor loop, not the thread start or the array setup done
    // by the estimator.
    long bytes = AllocProfileSupport.getAllocatedBytes();
    evbelix_check_actor1(ss, rs, size);
    return AllocProfileSupport.getAllocatedBytes() - bytes;
  }

  private void evbelix_check_actor1(L1_S1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
    for (int c = 0; c < size; c++) {
      ss[c].actor1(rs[c]);
    }
  }

  @Override
  public void purge() {
    ss = null;
    rs = null;
  }
}

/**
 * Same pattern as the actor1 resource worker, calling actor2 on every element.
 */
private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
  L1_S1__S1_S2__S2__S2_Test[] ss;
  III_Result[] rs;
  int size;

  public EvbelixThread_ResourceCheck_actor2(L1_S1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
    super("EvbelixThread_ResourceCheck_actor2");
    this.ss = ss;
    this.rs = rs;
    this.size = size;
  }

  @Override
  public long internalRun() {
    long bytes = AllocProfileSupport.getAllocatedBytes();
    evbelix_check_actor2(ss, rs, size);
    return AllocProfileSupport.getAllocatedBytes() - bytes;
  }

  private void evbelix_check_actor2(L1_S1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
    for (int c = 0; c < size; c++) {
      ss[c].actor2();
    }
  }

  @Override
  public void purge() {
    ss = null;
    rs = null;
  }
}

/**
 * Same pattern as the actor1 resource worker, calling actor3 on every element.
 */
private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
  L1_S1__S1_S2__S2__S2_Test[] ss;
  III_Result[] rs;
  int size;

  public EvbelixThread_ResourceCheck_actor3(L1_S1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
    super("EvbelixThread_ResourceCheck_actor3");
    this.ss = ss;
    this.rs = rs;
    this.size = size;
  }

  @Override
  public long internalRun() {
    long bytes = AllocProfileSupport.getAllocatedBytes();
    evbelix_check_actor3(ss, rs, size);
    return AllocProfileSupport.getAllocatedBytes() - bytes;
  }

  private void evbelix_check_actor3(L1_S1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
    for (int c = 0; c < size; c++) {
      ss[c].actor3();
    }
  }

  @Override
  public void purge() {
    ss = null;
    rs = null;
  }
}

/**
 * Same pattern as the actor1 resource worker, calling actor4 on every element.
 */
private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
  L1_S1__S1_S2__S2__S2_Test[] ss;
  III_Result[] rs;
  int size;

  public EvbelixThread_ResourceCheck_actor4(L1_S1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
    super("EvbelixThread_ResourceCheck_actor4");
    this.ss = ss;
    this.rs = rs;
    this.size = size;
  }

  @Override
  public long internalRun() {
    long bytes = AllocProfileSupport.getAllocatedBytes();
    evbelix_check_actor4(ss, rs, size);
    return AllocProfileSupport.getAllocatedBytes() - bytes;
  }

  private void evbelix_check_actor4(L1_S1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
    for (int c = 0; c < size; c++) {
      ss[c].actor4();
    }
  }

  @Override
  public void purge() {
    ss = null;
    rs = null;
  }
}

/**
 * Resource estimator given to config.adjustStrideCount; each runWith puts size elements through
 * all four actors, the arbiter and the shared counter.
 */
private static class TestResourceEstimator implements ResourceEstimator {

  final Counter<III_Result> counter;

  public TestResourceEstimator(Counter<III_Result> counter) {
    this.counter = counter;
  }

  /**
   * Adds to res[0] and res[1] rather than overwriting them, so repeated calls accumulate. res[0]
   * gets each worker's loop allocation plus the whole-method difference from startMem to endMem,
   * and res[1] gets elapsed nanoseconds.
   */
  @Override
  public void runWith(int size, long[] res) {
    long startTime = System.nanoTime();
    long startMem = AllocProfileSupport.getAllocatedBytes();

    // Each index gets its own state and result, so the four workers, all walking 0 to size-1, meet
    // on the same element at the same index.
    final L1_S1__S1_S2__S2__S2_Test[] ss = new L1_S1__S1_S2__S2__S2_Test[size];
    final III_Result[] rs = new III_Result[size];
    for (int c = 0; c < size; c++) {
      L1_S1__S1_S2__S2__S2_Test s = new L1_S1__S1_S2__S2__S2_Test();
      III_Result r = new III_Result();
      ss[c] = s;
      rs[c] = r;
    }
    final LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
    final LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
    final LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
    final LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
    t1.start();
    t2.start();
    t3.start();
    t4.start();
    // An interrupted join skips both adding that worker's result and its purge; the remaining
    // workers are still joined.
    try {
      t1.join();
      res[0] += t1.result();
      t1.purge();
    } catch (InterruptedException ex) {
      // nothing
    }
    try {
      t2.join();
      res[0] += t2.result();
      t2.purge();
    } catch (InterruptedException ex) {
      // nothing
    }
    try {
      t3.join();
      res[0] += t3.result();
      t3.purge();
    } catch (InterruptedException ex) {
      // nothing
    }
    try {
      t4.join();
      res[0] += t4.result();
      t4.purge();
    } catch (InterruptedException ex) {
      // nothing
    }

    // Arbitration and recording follow all four join attempts, so each result holds what the
    // actors wrote for that index.
    for (int c = 0; c < size; c++) {
      ss[c].arbiter(rs[c]);
    }

    for (int c = 0; c < size; c++) {
      counter.record(rs[c], 1);
    }

    // The end readings come after the counter updates, so res[1] covers setup, the concurrent run,
    // arbitration and recording.
    long endTime = System.nanoTime();
    long endMem = AllocProfileSupport.getAllocatedBytes();

    res[0] += (endMem - startMem);
    res[1] += (endTime - startTime);
  }
}

/**
 * The estimator shares this counter, so outcomes produced while sizing strides are recorded as
 * well.
 */
private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
  final TestResourceEstimator est = new TestResourceEstimator(counter);
  config.adjustStrideCount(est);
}

@Override
public ArrayList<CounterThread<III_Result>> internalRun() {
  // Example: strideSize 3 and strideCount 2 give 6 elements, which each worker processes as
  // strides [0,3) and [3,6).
  int strides = config.strideSize*config.strideCount;
  final L1_S1__S1_S2__S2__S2_Test[] ss = new L1_S1__S1_S2__S2__S2_Test[strides];
  final III_Result[] rs = new III_Result[strides];
  for (int c = 0; c < strides; c++) {
    L1_S1__S1_S2__S2__S2_Test s = new L1_S1__S1_S2__S2__S2_Test();
    III_Result r = new III_Result();
    ss[c] = s;
    rs[c] = r;
  }

  final L1_S1__S1_S2__S2__S2_Test s = null;

  // Created with stopping false before any worker starts, with 4 matching the worker count. The
  // first pass therefore always goes through evbelix_consume_reinit rather than ending the run.
  workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
  // Cleared before the workers start, because each WorkerSync they publish copies
  // control.stopping.
  control.stopping = false;

  // A binding failure on the calling thread is ignored; the workers' own bind calls are not
  // wrapped this way.
  if (config.localAffinity) {
    try {
      AffinitySupport.tryBind();
    } catch (Exception ex) {
      // nothing
    }
  }
  final ArrayList<CounterThread<III_Result>> r = new ArrayList<>(4);
  r.add(new EvbelixThread_actor1(ss, rs, s));
  r.add(new EvbelixThread_actor2(ss, rs, s));
  r.add(new EvbelixThread_actor3(ss, rs, s));
  r.add(new EvbelixThread_actor4(ss, rs, s));

  for (CounterThread<III_Result> t : r) {
    t.start();
  }

  // With config.time of zero or less there is no sleep, and stopping is raised right after the
  // workers start.
  if (config.time > 0) {
    try {
      TimeUnit.MILLISECONDS.sleep(config.time);
    } catch (InterruptedException e) {
      // do nothing
    }
  }
  // Workers never read this flag directly. It takes effect when a worker publishes the next
  // WorkerSync, and the pass run with that instance is the last.
  control.stopping = true;
  // Returned without joining, so the workers may still be running.
  return r;
}

/**
 * Final tally for one worker: runs the arbiter and records each result in this worker's share,
 * with no reset because no pass follows. With 10 elements, ids 0 to 3 take [0,2), [2,5), [5,7) and
 * [7,10). The shares cover every index exactly once even when strides is not divisible by 4.
 */
public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1_S2__S2__S2_Test s, int strides, int myId) {
  final int from = ((myId + 0) * strides / 4);
  final int to   = ((myId + 1) * strides / 4);
  for (int c = from; c < to; c++) {
    III_Result r = rs[c];
    ss[c].arbiter(r);
    counter.record(r, 1);
  }
}

/**
 * Uses the same index split as evbelix_ni_consume_final, so each element is tallied by exactly one
 * worker per pass.
 */
public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1_S2__S2__S2_Test s, int strides, int myId) {
  final int from = ((myId + 0) * strides / 4);
  final int to   = ((myId + 1) * strides / 4);
  for (int c = from; c < to; c++) {
    III_Result r = rs[c];
    L1_S1__S1_S2__S2__S2_Test t = ss[c];
    // The arbiter and record run before the fields are zeroed, so the tally reflects this pass.
    // Zeroing x1 and x2 afterwards starts the next pass from 0.
    t.arbiter(r);
    t.x1 = 0;
    t.x2 = 0;
    counter.record(r, 1);
    // These resets must follow counter.record, or the counter would see zeros instead of this
    // pass's outcome.
    r.r1 = 0;
    r.r2 = 0;
    r.r3 = 0;
  }
}

/**
 * Worker for actor1. As an inner class it reads config, control and workerSync from the enclosing
 * runner.
 */
public class EvbelixThread_actor1 extends CounterThread<III_Result> {
L1_S1__S1_S2__S2__S2_Test[] ss;
III_Result[] rs;
L1_S1__S1_S2__S2__S2_Test s;

  public EvbelixThread_actor1(L1_S1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1_S2__S2__S2_Test s) {
    super("EvbelixThread_actor1");
    this.ss = ss;
    this.rs = rs;
    this.s = s;
  }

  @Override
  public Counter<III_Result> internalRun() {
    return evbelix_iteration_actor1();
  }

  /**
   * Each pass calls actor1 on every element, stride by stride, waiting at a checkpoint after each
   * stride. It then either tallies its share and exits, or tallies with reset and rotates the
   * WorkerSync.
   */
  private Counter<III_Result> evbelix_iteration_actor1() {
    final int strides = config.strideSize * config.strideCount;
    final int myId = 0;
    final int step = config.strideSize;
    final Counter<III_Result> counter = new Counter<>();
    if (config.localAffinity) {
      // Not wrapped in a try, so a binding exception propagates out of internalRun and ends this
      // worker.
      AffinitySupport.bind(config.localAffinityMap[myId]);
    }
    while (true) {
      // Re-read workerSync on every iteration
      WorkerSync w = workerSync;
      int cp = 0;
      // strides is strideSize times strideCount, so c + step never passes the array end. The
      // checkpoint target grows by 4, the worker count, per stride: with two strides the targets
      // are 4 and 8.
      for (int c = 0; c < strides; c += step) {
        evbelix_stride_actor1(c, c + step);
        cp += 4;
        w.awaitCheckpoint(cp);
      }

      // When the run is stopping, consume the final results and exit
      if (w.stopping) {
        // The last pass's results are tallied here with no reset, and the loop exits.
        evbelix_ni_consume_final(counter, ss, rs, null, strides, myId);
        break;
      }

      // Consume this thread's share of the results and reset the state for the next pass.
      evbelix_consume_reinit(counter, ss, rs, null, strides, myId);

      // The thread that wins the update publishes a fresh WorkerSync; then wake up the waiters.
      if (w.tryStartUpdate()) {
        // control.stopping is read at publication, so a stop raised during this pass applies to
        // the next pass, which then ends the run.
        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
      }
      // Every worker calls this, including the one that published; that worker's write to
      // workerSync comes before its own call.
      w.postUpdate();
    }
    return counter;
  }

  /**
   * Calls actor1 on [from, to), passing each element's own result holder, which the arbiter later
   * reads through the same index.
   */
  private void evbelix_stride_actor1(int from, int to) {
    L1_S1__S1_S2__S2__S2_Test[] ss = this.ss;
    III_Result[] rs = this.rs;
    for (int c = from; c < to; c++) {
      L1_S1__S1_S2__S2__S2_Test st = ss[c];
      III_Result res = rs[c];
      int trSeed = res.evbelix_trap;
      st.actor1(res);
    }
  }

/**
 * Drops the array references so the finished thread no longer keeps them reachable.
 */
@Override
  public void purge() {
    ss = null;
    rs = null;
    s = null;
  }
}

/**
 * Same loop as the actor1 worker, calling actor2 with myId 1.
 */
public class EvbelixThread_actor2 extends CounterThread<III_Result> {
L1_S1__S1_S2__S2__S2_Test[] ss;
III_Result[] rs;
L1_S1__S1_S2__S2__S2_Test s;

  public EvbelixThread_actor2(L1_S1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1_S2__S2__S2_Test s) {
    super("EvbelixThread_actor2");
    this.ss = ss;
    this.rs = rs;
    this.s = s;
  }

  @Override
  public Counter<III_Result> internalRun() {
    return evbelix_iteration_actor2();
  }

  private Counter<III_Result> evbelix_iteration_actor2() {
    final int strides = config.strideSize * config.strideCount;
    // myId 1 selects localAffinityMap[1] and, for 8 elements, the tally share [2,4).
    final int myId = 1;
    final int step = config.strideSize;
    final Counter<III_Result> counter = new Counter<>();
    if (config.localAffinity) {
      AffinitySupport.bind(config.localAffinityMap[myId]);
    }
    while (true) {
      // Re-read workerSync on every iteration
      WorkerSync w = workerSync;
      int cp = 0;
      for (int c = 0; c < strides; c += step) {
        evbelix_stride_actor2(c, c + step);
        cp += 4;
        w.awaitCheckpoint(cp);
      }

      // When the run is stopping, consume the final results and exit
      if (w.stopping) {
        evbelix_ni_consume_final(counter, ss, rs, null, strides, myId);
        break;
      }

      // Consume this thread's share of the results and reset the state for the next pass.
      evbelix_consume_reinit(counter, ss, rs, null, strides, myId);

      // The thread that wins the update publishes a fresh WorkerSync; then wake up the waiters.
      if (w.tryStartUpdate()) {
        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
      }
      w.postUpdate();
    }
    return counter;
  }

  private void evbelix_stride_actor2(int from, int to) {
    L1_S1__S1_S2__S2__S2_Test[] ss = this.ss;
    III_Result[] rs = this.rs;
    for (int c = from; c < to; c++) {
      ss[c].actor2();
    }
  }

@Override
  public void purge() {
    ss = null;
    rs = null;
    s = null;
  }
}

/**
 * Same loop as the actor1 worker, calling actor3 with myId 2.
 */
public class EvbelixThread_actor3 extends CounterThread<III_Result> {
L1_S1__S1_S2__S2__S2_Test[] ss;
III_Result[] rs;
L1_S1__S1_S2__S2__S2_Test s;

  public EvbelixThread_actor3(L1_S1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1_S2__S2__S2_Test s) {
    super("EvbelixThread_actor3");
    this.ss = ss;
    this.rs = rs;
    this.s = s;
  }

  @Override
  public Counter<III_Result> internalRun() {
    return evbelix_iteration_actor3();
  }

  private Counter<III_Result> evbelix_iteration_actor3() {
    final int strides = config.strideSize * config.strideCount;
    // myId 2 selects localAffinityMap[2] and, for 8 elements, the tally share [4,6).
    final int myId = 2;
    final int step = config.strideSize;
    final Counter<III_Result> counter = new Counter<>();
    if (config.localAffinity) {
      AffinitySupport.bind(config.localAffinityMap[myId]);
    }
    while (true) {
      // Re-read workerSync on every iteration
      WorkerSync w = workerSync;
      int cp = 0;
      for (int c = 0; c < strides; c += step) {
        evbelix_stride_actor3(c, c + step);
        cp += 4;
        w.awaitCheckpoint(cp);
      }

      // When the run is stopping, consume the final results and exit
      if (w.stopping) {
        evbelix_ni_consume_final(counter, ss, rs, null, strides, myId);
        break;
      }

      // Consume this thread's share of the results and reset the state for the next pass.
      evbelix_consume_reinit(counter, ss, rs, null, strides, myId);

      // The thread that wins the update publishes a fresh WorkerSync; then wake up the waiters.
      if (w.tryStartUpdate()) {
        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
      }
      w.postUpdate();
    }
    return counter;
  }

  private void evbelix_stride_actor3(int from, int to) {
    L1_S1__S1_S2__S2__S2_Test[] ss = this.ss;
    III_Result[] rs = this.rs;
    for (int c = from; c < to; c++) {
      ss[c].actor3();
    }
  }

@Override
  public void purge() {
    ss = null;
    rs = null;
    s = null;
  }
}

/**
 * Same loop as the actor1 worker, calling actor4 with myId 3.
 */
public class EvbelixThread_actor4 extends CounterThread<III_Result> {
L1_S1__S1_S2__S2__S2_Test[] ss;
III_Result[] rs;
L1_S1__S1_S2__S2__S2_Test s;

  public EvbelixThread_actor4(L1_S1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1_S2__S2__S2_Test s) {
    super("EvbelixThread_actor4");
    this.ss = ss;
    this.rs = rs;
    this.s = s;
  }

  @Override
  public Counter<III_Result> internalRun() {
    return evbelix_iteration_actor4();
  }

  private Counter<III_Result> evbelix_iteration_actor4() {
    final int strides = config.strideSize * config.strideCount;
    // myId 3 selects localAffinityMap[3] and the last share, which always ends at strides because
    // (3+1)*strides/4 equals strides.
    final int myId = 3;
    final int step = config.strideSize;
    final Counter<III_Result> counter = new Counter<>();
    if (config.localAffinity) {
      AffinitySupport.bind(config.localAffinityMap[myId]);
    }
    while (true) {
      // Re-read workerSync on every iteration
      WorkerSync w = workerSync;
      int cp = 0;
      for (int c = 0; c < strides; c += step) {
        evbelix_stride_actor4(c, c + step);
        cp += 4;
        w.awaitCheckpoint(cp);
      }

      // When the run is stopping, consume the final results and exit
      if (w.stopping) {
        evbelix_ni_consume_final(counter, ss, rs, null, strides, myId);
        break;
      }

      // Consume this thread's share of the results and reset the state for the next pass.
      evbelix_consume_reinit(counter, ss, rs, null, strides, myId);

      // The thread that wins the update publishes a fresh WorkerSync; then wake up the waiters.
      if (w.tryStartUpdate()) {
        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
      }
      w.postUpdate();
    }
    return counter;
  }

  /**
   * Calls actor4 on [from, to). actor4 takes no result argument, so only the arbiter fills that
   * element's result.
   */
  private void evbelix_stride_actor4(int from, int to) {
    L1_S1__S1_S2__S2__S2_Test[] ss = this.ss;
    III_Result[] rs = this.rs;
    for (int c = from; c < to; c++) {
      ss[c].actor4();
    }
  }

/**
 * Drops the array references so the finished thread no longer keeps them reachable.
 */
@Override
  public void purge() {
    ss = null;
    rs = null;
    s = null;
  }
}

}
