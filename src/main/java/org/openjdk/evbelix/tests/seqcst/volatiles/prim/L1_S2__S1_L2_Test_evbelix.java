/*
 * Drives L1_S2__S1_L2_Test through the Runner lifecycle in two phases. First a sanity pass runs
 * both actors once, then sizes strides through a ResourceEstimator. Then a timed run starts two
 * CounterThreads, each running one actor over a shared array of instances. The threads meet at a
 * WorkerSync checkpoint after every stride, and at each round's end each thread runs the arbiter
 * on its own half, counts outcomes in its own Counter and, unless stopping, resets that half.
 * Replacing the WorkerSync each round is how control.stopping reaches the threads, which
 * internalRun returns still running.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;

/**
 * Runs L1_S2__S1_L2_Test with two worker threads, one per actor, over an array of instances. Each
 * index is one trial, and its arbiter runs only after both actors have passed it.
 */
public final class L1_S2__S1_L2_Test_evbelix extends Runner<IIII_Result> {
  /**
   * Shared by both actor threads and replaced once per round; volatile so the replacement written
   * at a round's end is seen by the other thread's read at the top of its next round.
   */
  volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
  public L1_S2__S1_L2_Test_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig conf) { super(conf); }
  /**
   * The API check runs first, so an actor that throws fails the test before the longer resource
   * estimation starts.
   */
  @Override
  public void sanityCheck(Counter<IIII_Result> result) throws Throwable {
    evbelix_sanityCheck_API(result);
    evbelix_sanityCheck_Resource(result);
  }

  /**
   * Single-shot thread for the API check: runs actor1 once on s with result r, and whatever it
   * throws is kept for the caller to read through throwable().
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_S2__S1_L2_Test t;
    L1_S2__S1_L2_Test s;
    IIII_Result r;
    public EvbelixThread_APICheck_actor1(L1_S2__S1_L2_Test t, L1_S2__S1_L2_Test s, IIII_Result r) {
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
      // Dropping the references after the join keeps the finished thread from holding the instance
      // and result.
      t = null;
      s = null;
      r = null;
    }
  }
  /**
   * Same as the actor1 check thread, but calls actor2.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_S2__S1_L2_Test t;
    L1_S2__S1_L2_Test s;
    IIII_Result r;
    public EvbelixThread_APICheck_actor2(L1_S2__S1_L2_Test t, L1_S2__S1_L2_Test s, IIII_Result r) {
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
   * Runs each actor once on its own thread against a single instance and rethrows the first
   * failure. The arbiter runs only after both joins, so it sees both actors' stores.
   */
  private void evbelix_sanityCheck_API(Counter<IIII_Result> result) throws Throwable {
    L1_S2__S1_L2_Test t = new L1_S2__S1_L2_Test();
    IIII_Result r = new IIII_Result();
    VoidThread t1, t2;
    t1 = new EvbelixThread_APICheck_actor1(null, t, r);
    t2 = new EvbelixThread_APICheck_actor2(null, t, r);
    t1.start();
    t2.start();
    t1.join();
    // The joins are checked in order, so if both actors throw, actor1's throwable is the one
    // rethrown and actor2's is not examined.
    if (t1.throwable() != null) throw t1.throwable();
    t1.purge();
    t2.join();
    if (t2.throwable() != null) throw t2.throwable();
    t2.purge();
    t.arbiter(r);
    // The single API-check outcome goes into the same counter the resource estimator later records
    // into.
    result.record(r, 1L);
  }
  /**
   * Returns the bytes this thread allocated while running actor1 over the whole array.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_S2__S1_L2_Test[] ss;
    IIII_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor1(L1_S2__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      // The counter is read right around the loop, so thread startup is not part of the returned
      // difference.
      long t1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - t1;
    }
    private void evbelix_check_actor1(L1_S2__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
      for (int sIter = 0; sIter < size; sIter++) {

        // Unlike the timed run, there is no checkpoint between indices here, so the two threads
        // may be far apart in the array.
        ss[sIter].actor1(rs[sIter]);
      }
    }
    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }
  /**
   * Same measurement as the actor1 resource thread, done for actor2.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_S2__S1_L2_Test[] ss;
    IIII_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor2(L1_S2__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long t1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - t1;
    }
    private void evbelix_check_actor2(L1_S2__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
      for (int sIter = 0; sIter < size; sIter++) {

        ss[sIter].actor2(rs[sIter]);
      }
    }
    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }
  /**
   * Lets the config try a given size by running the full cycle on fresh instances: both actors on
   * their own threads, then the arbiter and a record for every index.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<IIII_Result> result;
    public TestResourceEstimator(Counter<IIII_Result> result) {
      this.result = result;
    }

    @Override
    public void runWith(int size, long[] results) {
      // Both baselines are taken before the arrays are built, so setup, arbiters and recording
      // count toward time and bytes as well.
      long t1 = System.nanoTime();
      long t2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      L1_S2__S1_L2_Test[] t = new L1_S2__S1_L2_Test[size];
      IIII_Result[] r = new IIII_Result[size];
      for (int c = 0; c < size; c++) {
        L1_S2__S1_L2_Test ts = new L1_S2__S1_L2_Test();
        r[c] = new IIII_Result();
        t[c] = ts;
      }
      LongThread t1_case1, t1_case2;
      t1_case1 = new EvbelixThread_ResourceCheck_actor1(t, r, size);
      // Both threads get the same arrays, so actor1 and actor2 meet on each instance.
      t1_case2 = new EvbelixThread_ResourceCheck_actor2(t, r, size);
      t1_case1.start();
      t1_case2.start();
      // An interrupted join is ignored, which leaves that thread's bytes out of results[0].
      try {
        t1_case1.join();
        // results must have at least two entries; index 0 gathers bytes and index 1 nanoseconds,
        // added to whatever the caller already holds.
        results[0] += t1_case1.result();
        t1_case1.purge();
      } catch (InterruptedException e) {
      }
      try {
        t1_case2.join();
        results[0] += t1_case2.result();
        t1_case2.purge();
      } catch (InterruptedException e) {
      }
      // Arbiters run only after both joins, so each sees both actors' stores for its index.
      for (int c = 0; c < size; c++) {
        t[c].arbiter(r[c]);
      }
      for (int c = 0; c < size; c++) {
        result.record(r[c], 1);
      }
      long t2_t = System.nanoTime();
      long t2_a = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
      // This adds the bytes counted on the estimator's own thread since t2 on top of the two actor
      // threads' totals added above.
      results[0] += t2_a - t2;
      results[1] += t2_t - t1;
    }
  }
  private void evbelix_sanityCheck_Resource(Counter<IIII_Result> result) throws Throwable {
    // Each runWith call the config makes performs the full actor-arbiter cycle and records its
    // outcomes into result.
    config.adjustStrideCount(new TestResourceEstimator(result));
  }

  @Override
  public ArrayList<CounterThread<IIII_Result>> internalRun() {
    int strideSize = config.strideSize;
    // One instance per trial across all strides. For example, strideSize 100 and strideCount 10
    // give 1000 instances, which are reused every round.
    int totalSize = strideSize * config.strideCount;
    L1_S2__S1_L2_Test[] ss = new L1_S2__S1_L2_Test[totalSize];
    IIII_Result[] rs = new IIII_Result[totalSize];
    for (int c = 0; c < totalSize; c++) {
      ss[c] = new L1_S2__S1_L2_Test();
      rs[c] = new IIII_Result();
    }
    // Two parties, matching the two actor threads started below.
    workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
    // Reset before the threads start; a true left from an earlier run would be copied into the
    // first round's replacement WorkerSync and stop the run one round later.
    control.stopping = false;
    if (config.localAffinity) {
      // Binding is best effort; a failure only costs locality.
      try {
        org.openjdk.evbelix.os.AffinitySupport.tryBind();
      } catch (Exception iae) {
      }
    }
    ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(2);
    // s is null for both threads; each works through the shared ss and rs arrays by index.
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    for (CounterThread<IIII_Result> t : threads) {
      t.start();
    }
    if (config.time > 0) {
      try {
        // An interrupted sleep just ends the timed phase early.
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
      }
    }
    // The threads are still running on return. They act on the stop at a later round boundary, and
    // the caller must join them to collect their counts.
    control.stopping = true;
    return threads;
  }
  /**
   * Final-round consume: runs the arbiter and records each outcome in this thread's half, but
   * leaves fields and results as they are, since no round follows.
   */
  public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_result,
                                               L1_S2__S1_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L2_Test s,
                                               int strideSize, int tid) {
    // The caller passes the total instance count here, so tid 0 takes the first half and tid 1 the
    // rest. For 1000 that is [0,500) and [500,1000); for 7 it is [0,3) and [3,7). One end equals
    // the next start, so the ranges never overlap or leave gaps.
    int start = tid * strideSize / 2;
    int end = (tid + 1) * strideSize / 2;
    for (int c = start; c < end; c++) {
      IIII_Result r = rs[c];
      ss[c].arbiter(r);
      evbelix_result.record(r, 1L);
    }
  }
  /**
   * Same split as above, but each instance is put back to the initial state the outcomes assume
   * (x1 = x2 = 0) so the next round starts fresh.
   */
  public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_result,
                                             L1_S2__S1_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L2_Test s,
                                             int strideSize, int tid) {
    int start = tid * strideSize / 2;
    int end = (tid + 1) * strideSize / 2;
    for (int c = start; c < end; c++) {
      IIII_Result r = rs[c];
      L1_S2__S1_L2_Test t = ss[c];
      t.arbiter(r);
      // Resets must follow the arbiter and the record. Resetting x1 or x2 earlier would make r3
      // or r4 0, and resetting r earlier would record zeros.
      t.x1 = 0; t.x2 = 0; evbelix_result.record(r, 1L);
      r.r1 = 0; r.r2 = 0; r.r3 = 0; r.r4 = 0;
    }
  }
  /**
   * Non-static, so it reads the runner's config, control and workerSync field directly; its
   * Counter gathers the outcomes of its half of the array across all rounds.
   */
  public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
    L1_S2__S1_L2_Test[] ss;
    IIII_Result[] rs;
    L1_S2__S1_L2_Test s;

    public EvbelixThread_actor1(L1_S2__S1_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L2_Test s) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private Counter<IIII_Result> evbelix_iteration_actor1() {
      // Sizes are read once when the thread starts, so the strides walk the same totalSize that
      // internalRun used to build the arrays.
      int strideCount = config.strideCount;
      int strideSize = config.strideSize;
      int totalSize = strideCount * strideSize;
      Counter<IIII_Result> evbelix_result_actor1 = new Counter<>();
      if (config.localAffinity) {
        // Each actor thread pins itself to its own entry of the affinity map.
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        // The stage starts again at 0 each round, matching a WorkerSync that is new for the round.
        int evbelix_syncStage = 0;
        org.openjdk.evbelix.infra.runners.WorkerSync evbelix_sync = workerSync;
        // Both threads wait at a checkpoint after every stride, so neither gets more than one
        // stride ahead. This keeps both actors on the same instances at about the same time. The
        // stage grows by 2 per stride.
        for (int c = 0; c < totalSize; c += strideSize) {
          evbelix_stride_actor1(c, c + strideSize);
          evbelix_sync.awaitCheckpoint(evbelix_syncStage += 2);
        }
        // stopping holds the value this round's WorkerSync was built with. A stop request
        // therefore takes effect only in a round that started after the sync was replaced.
        if (evbelix_sync.stopping) {
          evbelix_ni_consume_final(evbelix_result_actor1, ss, rs, s, totalSize, 0);
          break;
        }
        // Consumption starts only after the last checkpoint, when both actors are done with every
        // instance, and the two threads touch disjoint halves.
        evbelix_consume_reinit(evbelix_result_actor1, ss, rs, s, totalSize, 0);
        // Only one thread wins the update and installs a new WorkerSync carrying the current
        // control.stopping. The local copy keeps this round on the old one.
        if (evbelix_sync.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        // Both threads call this whatever tryStartUpdate returned, and before the next round
        // rereads workerSync.
        evbelix_sync.postUpdate();
      }
      return evbelix_result_actor1;
    }

    /**
     * Runs actor1 on indices [i1, i2) in order; with strideSize 100 the second stride covers
     * indices 100 to 199.
     */
    private void evbelix_stride_actor1(int i1, int i2) {
      L1_S2__S1_L2_Test[] ss = this.ss;
      IIII_Result[] rs = this.rs;
      {
        for (int sIter = i1; sIter < i2; sIter++) {
          L1_S2__S1_L2_Test s = ss[sIter];
          IIII_Result r = rs[sIter];
					int evbelix_affinity = r.evbelix_trap;
          s.actor1(r);
        }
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
   * Mirror of the actor1 thread: same loop and checkpoints, but it binds to affinity entry 1, runs
   * actor2, and consumes the upper half as tid 1.
   */
  public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
    L1_S2__S1_L2_Test[] ss;
    IIII_Result[] rs;
    L1_S2__S1_L2_Test s;

    public EvbelixThread_actor2(L1_S2__S1_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L2_Test s) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<IIII_Result> evbelix_iteration_actor2() {
      int strideCount = config.strideCount;
      int strideSize = config.strideSize;
      int totalSize = strideCount * strideSize;
      Counter<IIII_Result> evbelix_result_actor2 = new Counter<>();
      if (config.localAffinity) {
        org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        int evbelix_syncStage = 0;
        org.openjdk.evbelix.infra.runners.WorkerSync evbelix_sync = workerSync;
        for (int c = 0; c < totalSize; c += strideSize) {
          evbelix_stride_actor2(c, c + strideSize);
          evbelix_sync.awaitCheckpoint(evbelix_syncStage += 2);
        }
        if (evbelix_sync.stopping) {
          evbelix_ni_consume_final(evbelix_result_actor2, ss, rs, s, totalSize, 1);
          break;
        }
        evbelix_consume_reinit(evbelix_result_actor2, ss, rs, s, totalSize, 1);
        if (evbelix_sync.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        evbelix_sync.postUpdate();
      }
      return evbelix_result_actor2;
    }

    /**
     * Runs actor2 on indices [i1, i2), the same range actor1 walks in the matching stride.
     */
    private void evbelix_stride_actor2(int i1, int i2) {
      L1_S2__S1_L2_Test[] ss = this.ss;
      IIII_Result[] rs = this.rs;
      {
        for (int sIter = i1; sIter < i2; sIter++) {
          L1_S2__S1_L2_Test s = ss[sIter];
          IIII_Result r = rs[sIter];
					int evbelix_affinity = r.evbelix_trap;
          s.actor2(r);
        }
      }
    }
    @Override
    public void purge() {
      ss = null;
      rs = null;
      s = null;
    }
  }
}
