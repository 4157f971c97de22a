/*
 * Runs a four-actor concurrency test on S1__S1_L2_L1__S2__S2_Test objects and tallies each
 * IIII_Result outcome into counters. sanityCheck first drives one instance through all four actors
 * and arbiter on fresh threads. It then hands config an estimator that times a run of a given size
 * and measures its allocation. internalRun builds strideSize*strideCount object/result pairs,
 * starts one CounterThread per actor, sleeps for config.time and raises control.stopping. Each
 * worker walks the shared arrays stride by stride, meeting the others at checkpoints on the shared
 * workerSync, then judges and records its quarter of the results and either resets them for
 * another round or stops.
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

public final class S1__S1_L2_L1__S2__S2_Test_jcstress extends Runner<IIII_Result> {
  /**
   * Replaced between rounds by whichever worker wins tryStartUpdate. It is volatile so the other
   * workers read the new object when their next round begins, while each keeps its local copy for
   * the round it is in.
   */
  volatile WorkerSync workerSync;

  public S1__S1_L2_L1__S2__S2_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  /**
   * The API check runs first and rethrows any actor failure, so the resource estimate is only
   * taken after one full run has succeeded.
   */
  public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }


  /**
   * Runs actor1 once on the single shared instance; evbelix_sanityCheck_API passes null for t.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    S1__S1_L2_L1__S2__S2_Test t;
    S1__S1_L2_L1__S2__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor1(S1__S1_L2_L1__S2__S2_Test t, S1__S1_L2_L1__S2__S2_Test s, IIII_Result r) {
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

  /**
   * Same shape as the actor1 check thread, but actor2 is the only actor here that is handed the
   * result object.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    S1__S1_L2_L1__S2__S2_Test t;
    S1__S1_L2_L1__S2__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor2(S1__S1_L2_L1__S2__S2_Test t, S1__S1_L2_L1__S2__S2_Test s, IIII_Result r) {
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

  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    S1__S1_L2_L1__S2__S2_Test t;
    S1__S1_L2_L1__S2__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor3(S1__S1_L2_L1__S2__S2_Test t, S1__S1_L2_L1__S2__S2_Test s, IIII_Result r) {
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

  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    S1__S1_L2_L1__S2__S2_Test t;
    S1__S1_L2_L1__S2__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor4(S1__S1_L2_L1__S2__S2_Test t, S1__S1_L2_L1__S2__S2_Test s, IIII_Result r) {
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
   * All four actors are started on one fresh object and result before any is joined, so they may
   * overlap. Joins go in actor order and the first stored throwable found is thrown, so a later
   * actor's failure surfaces only if every earlier actor finished without one.
   */
  private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
    S1__S1_L2_L1__S2__S2_Test sc = new S1__S1_L2_L1__S2__S2_Test();
    IIII_Result r = new IIII_Result();
    VoidThread t;
    t = new EvbelixThread_APICheck_actor1(null, sc, r);
    EvbelixThread_APICheck_actor2 actor2 = new EvbelixThread_APICheck_actor2(null, sc, r);
    EvbelixThread_APICheck_actor3 actor3 = new EvbelixThread_APICheck_actor3(null, sc, r);
    EvbelixThread_APICheck_actor4 actor4 = new EvbelixThread_APICheck_actor4(null, sc, r);
    t.start();
    actor2.start();
    actor3.start();
    actor4.start();
    t.join();
    if (t.throwable() != null) {
      throw t.throwable();
    }
    // References are dropped only after the thread's throwable has been checked.
    t.purge();
    actor2.join();
    if (actor2.throwable() != null) {
      throw actor2.throwable();
    }
    actor2.purge();
    actor3.join();
    if (actor3.throwable() != null) {
      throw actor3.throwable();
    }
    actor3.purge();
    actor4.join();
    if (actor4.throwable() != null) {
      throw actor4.throwable();
    }
    actor4.purge();
    // arbiter runs only after all four joins, so it sees the result of every actor; the single
    // outcome is then counted once.
    sc.arbiter(r);
    counter.record(r, 1);
  }


  /**
   * Runs actor1 over the first seqId objects and returns the difference between the allocated-byte
   * readings taken before and after.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    S1__S1_L2_L1__S2__S2_Test[] s1;
    IIII_Result[] s2;
    int seqId;

    public EvbelixThread_ResourceCheck_actor1(S1__S1_L2_L1__S2__S2_Test[] s1, IIII_Result[] s2, int seqId) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.s1 = s1;
      this.s2 = s2;
      this.seqId = seqId;
    }

    @Override
    public long internalRun() {
      long before = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(s1, s2, seqId);
      // Example: a reading of 1000 before and 1480 after returns 480.
      return AllocProfileSupport.getAllocatedBytes() - before;
    }




    /**
     * Loops over exactly seqId entries, so both arrays must hold at least that many or the loop
     * throws ArrayIndexOutOfBoundsException.
     */
    private void evbelix_check_actor1(S1__S1_L2_L1__S2__S2_Test[] ss, IIII_Result[] rs, int seqId) {
      for (int index = 0; index < seqId; index++) {
        S1__S1_L2_L1__S2__S2_Test s = ss[index];
        s.actor1();
      }
    }

    @Override
    public void purge() {
      s1 = null;
      s2 = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    S1__S1_L2_L1__S2__S2_Test[] s1;
    IIII_Result[] s2;
    int seqId;

    public EvbelixThread_ResourceCheck_actor2(S1__S1_L2_L1__S2__S2_Test[] s1, IIII_Result[] s2, int seqId) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.s1 = s1;
      this.s2 = s2;
      this.seqId = seqId;
    }

    @Override
    public long internalRun() {
      long before = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(s1, s2, seqId);
      return AllocProfileSupport.getAllocatedBytes() - before;
    }




    /**
     * Each object is paired with the result at the same index, so entry i's outcome lands in
     * rs[i].
     */
    private void evbelix_check_actor2(S1__S1_L2_L1__S2__S2_Test[] ss, IIII_Result[] rs, int seqId) {
      for (int index = 0; index < seqId; index++) {
        S1__S1_L2_L1__S2__S2_Test s = ss[index];
        IIII_Result r = rs[index];
        s.actor2(r);
      }
    }

    @Override
    public void purge() {
      s1 = null;
      s2 = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    S1__S1_L2_L1__S2__S2_Test[] s1;
    IIII_Result[] s2;
    int seqId;

    public EvbelixThread_ResourceCheck_actor3(S1__S1_L2_L1__S2__S2_Test[] s1, IIII_Result[] s2, int seqId) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.s1 = s1;
      this.s2 = s2;
      this.seqId = seqId;
    }

    @Override
    public long internalRun() {
      long before = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(s1, s2, seqId);
      return AllocProfileSupport.getAllocatedBytes() - before;
    }




    private void evbelix_check_actor3(S1__S1_L2_L1__S2__S2_Test[] ss, IIII_Result[] rs, int seqId) {
      for (int index = 0; index < seqId; index++) {
        S1__S1_L2_L1__S2__S2_Test s = ss[index];
        s.actor3();
      }
    }

    @Override
    public void purge() {
      s1 = null;
      s2 = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    S1__S1_L2_L1__S2__S2_Test[] s1;
    IIII_Result[] s2;
    int seqId;

    public EvbelixThread_ResourceCheck_actor4(S1__S1_L2_L1__S2__S2_Test[] s1, IIII_Result[] s2, int seqId) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.s1 = s1;
      this.s2 = s2;
      this.seqId = seqId;
    }

    @Override
    public long internalRun() {
      long before = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(s1, s2, seqId);
      return AllocProfileSupport.getAllocatedBytes() - before;
    }




    private void evbelix_check_actor4(S1__S1_L2_L1__S2__S2_Test[] ss, IIII_Result[] rs, int seqId) {
      for (int index = 0; index < seqId; index++) {
        S1__S1_L2_L1__S2__S2_Test s = ss[index];
        s.actor4();
      }
    }

    @Override
    public void purge() {
      s1 = null;
      s2 = null;
    }
  }

  /**
   * Measures one run of seqId iterations for config.adjustStrideCount. out[0] accumulates
   * allocated bytes and out[1] elapsed nanoseconds, both added on top of whatever the caller
   * already stored there.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<IIII_Result> counter;

    public TestResourceEstimator(Counter<IIII_Result> counter) {
      this.counter = counter;
    }

    /**
     * Setup, the four actor threads, judging and recording all fall between the t0/a0 and t1/a1
     * readings, so the totals cover the whole run and not just the actors.
     */
    public void runWith(int seqId, long[] out) {
      long t0 = System.nanoTime();

      long a0 = AllocProfileSupport.getAllocatedBytes();
      S1__S1_L2_L1__S2__S2_Test[] s1 = new S1__S1_L2_L1__S2__S2_Test[seqId];
      IIII_Result[] s2 = new IIII_Result[seqId];
      // A fresh object and result per index, so iterations share no state.
      for (int index = 0; index < seqId; index++) {
        S1__S1_L2_L1__S2__S2_Test init1 = new S1__S1_L2_L1__S2__S2_Test();
        IIII_Result init2 = new IIII_Result();
        s1[index] = init1;
        s2[index] = init2;
      }

      LongThread t;
      t = new EvbelixThread_ResourceCheck_actor1(s1, s2, seqId);
      EvbelixThread_ResourceCheck_actor2 actor2 = new EvbelixThread_ResourceCheck_actor2(s1, s2, seqId);
      EvbelixThread_ResourceCheck_actor3 actor3 = new EvbelixThread_ResourceCheck_actor3(s1, s2, seqId);
      EvbelixThread_ResourceCheck_actor4 actor4 = new EvbelixThread_ResourceCheck_actor4(s1, s2, seqId);
      t.start();
      actor2.start();
      actor3.start();
      actor4.start();
      // Each join has its own try, so an interrupt while waiting on one thread skips only that
      // thread's result and purge, then moves on to the next thread.
      try {
        t.join();
        // Each actor thread's own allocation is added on top of the run-wide figure added at the
        // end.
        out[0] += t.result();
        t.purge();
      } catch (InterruptedException e) {
      }
      try {
        actor2.join();
        out[0] += actor2.result();
        actor2.purge();
      } catch (InterruptedException e) {
      }
      try {
        actor3.join();
        out[0] += actor3.result();
        actor3.purge();
      } catch (InterruptedException e) {
      }
      try {
        actor4.join();
        out[0] += actor4.result();
        actor4.purge();
      } catch (InterruptedException e) {
      }

      // Judging starts only after every actor thread has been joined; recording follows in a
      // separate pass over the same indices.
      for (int index = 0; index < seqId; index++) {
        S1__S1_L2_L1__S2__S2_Test r = s1[index];
        r.arbiter(s2[index]);
      }
      for (int index = 0; index < seqId; index++) {
        counter.record(s2[index], 1);
      }

      long t1 = System.nanoTime();
      long a1 = AllocProfileSupport.getAllocatedBytes();

      // Example: a0 of 5000 and a1 of 9000 add 4000 bytes; t0 and t1 taken 10 ms apart add
      // 10,000,000 ns.
      out[0] += a1 - a0;
      out[1] += t1 - t0;
    }
  }

  /**
   * Outcomes the estimator records go to the same counter as the API check's.
   */
  private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  /**
   * Returns the threads while they may still be running; their counters are obtained from the
   * returned list.
   */
  public ArrayList<CounterThread<IIII_Result>> internalRun() {
    // Example: strideSize 100 and strideCount 50 give 5000 pairs, all allocated up front and
    // reused every round.
    int cnt = config.strideSize * config.strideCount;
    S1__S1_L2_L1__S2__S2_Test[] s1 = new S1__S1_L2_L1__S2__S2_Test[cnt];
    IIII_Result[] s2 = new IIII_Result[cnt];
    for (int index = 0; index < cnt; index++) {
      s1[index] = new S1__S1_L2_L1__S2__S2_Test();
      s2[index] = new IIII_Result();
    }

    // Stays null; the workers also pass null when consuming.
    S1__S1_L2_L1__S2__S2_Test arbiter = null;
    // Built with stopping false for 4 workers. Every thread reads this field at the start of its
    // first round, so it must be set before the threads start.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    // Cleared here so a stop flag left from an earlier run does not end this one at once.
    control.stopping = false;
    // With localAffinity set, each worker later also binds itself to its own entry of
    // localAffinityMap.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // Ignore any issues with trying to set affinity
      }
    }
    ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
    threads.add(new EvbelixThread_actor1(s1, s2, arbiter));
    threads.add(new EvbelixThread_actor2(s1, s2, arbiter));
    threads.add(new EvbelixThread_actor3(s1, s2, arbiter));
    threads.add(new EvbelixThread_actor4(s1, s2, arbiter));

    // The threads start in actor order, but nothing here waits for them; they coordinate only
    // through workerSync.
    for (CounterThread<IIII_Result> t : threads) {
      t.start();
    }

    // With config.time of zero or less there is no sleep and the stop flag is raised straight
    // away.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // Halt the test
      }
    }
    // Workers only see this flag through a WorkerSync built after it is set, so they finish the
    // round in progress, and possibly one more, before stopping.
    control.stopping = true;
    return threads;
  }



/**
 * Judges and records one worker's quarter of the results without resetting them, for the final
 * round. Bounds use integer division: with seqId 10, subIds 0 to 3 get [0,2), [2,5), [5,7) and
 * [7,10), which together cover every index exactly once.
 */
public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1__S1_L2_L1__S2__S2_Test[] s1, IIII_Result[] s2, S1__S1_L2_L1__S2__S2_Test arbiter, int seqId, int subId) {
    int from = subId * seqId / 4;
    int to = (subId + 1) * seqId / 4;
    for (int index = from; index < to; index++) {
      IIII_Result r = s2[index];
      S1__S1_L2_L1__S2__S2_Test s = s1[index];
      s.arbiter(r);
      counter.record(r, 1);
    }
  }

/**
 * Uses the same split as evbelix_ni_consume_final. After judging and recording each pair, it
 * zeroes x1, x2 and r1 to r4, so the next round starts again from zeros.
 */
public static void evbelix_consume_reinit(Counter<IIII_Result> counter, S1__S1_L2_L1__S2__S2_Test[] s1, IIII_Result[] s2, S1__S1_L2_L1__S2__S2_Test arbiter, int seqId, int subId) {
    int from = subId * seqId / 4;
    int to = (subId + 1) * seqId / 4;
    for (int index = from; index < to; index++) {
      IIII_Result r = s2[index];
      S1__S1_L2_L1__S2__S2_Test s = s1[index];
      s.arbiter(r);
      s.x1 = 0;
      s.x2 = 0;
      // The record must come before the result fields are cleared, or zeros would be counted
      // instead of the outcome.
      counter.record(r, 1);
      r.r1 = 0;
      r.r2 = 0;
      r.r3 = 0;
      r.r4 = 0;
    }
  }

/**
 * Inner, not static, so it reads config and the outer workerSync through the enclosing runner; it
 * runs actor1 and owns quarter 0 of the results.
 */
public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
    S1__S1_L2_L1__S2__S2_Test[] s1;
    IIII_Result[] s2;
    S1__S1_L2_L1__S2__S2_Test arbiter;

    public EvbelixThread_actor1(S1__S1_L2_L1__S2__S2_Test[] s1, IIII_Result[] s2, S1__S1_L2_L1__S2__S2_Test arbiter) {
      super("EvbelixThread_actor1");
      this.s1 = s1;
      this.s2 = s2;
      this.arbiter = arbiter;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private Counter<IIII_Result> evbelix_iteration_actor1() {
      // Recomputed from config, so it must match the array length built in internalRun.
      int cnt = config.strideSize * config.strideCount;
      int chunk = config.strideSize;
      // Each worker fills its own counter; the four counters come back separately through the
      // thread list.
      Counter<IIII_Result> counter = new Counter<>();

      // Entry 0 of the map; the other workers use entries 1 to 3.
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      WorkerSync workerSync;
      while (true) {
        // Read once per round into a local, so the checkpoints and the stop test all use the same
        // object even after another worker swaps the field.
        workerSync = S1__S1_L2_L1__S2__S2_Test_jcstress.this.workerSync;
        int checkpoint = 0;
        // Example: cnt 5000 and chunk 100 give 50 strides, and this worker passes checkpoints 4,
        // 8, up to 200. Every worker passes the same values, growing by 4, the worker count, per
        // stride.
        for (int base = 0; base < cnt; base += chunk) {
          evbelix_stride_actor1(base, base + chunk);

          checkpoint += 4;
          workerSync.awaitCheckpoint(checkpoint);
        }
        // This flag is the control.stopping value copied when this WorkerSync was built.
        if (workerSync.stopping) {
          evbelix_ni_consume_final(counter, s1, s2, null, cnt, 0);
          break;
        }
        // Each worker resets only its own quarter; together the four calls reset the whole arrays.
        evbelix_consume_reinit(counter, s1, s2, null, cnt, 0);

        // Only a worker whose tryStartUpdate returns true builds the next WorkerSync, carrying the
        // current control.stopping. Every worker then calls postUpdate on the old object before
        // its next round reads the field.
        if (workerSync.tryStartUpdate()) {
          S1__S1_L2_L1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_L2_L1__S2__S2_Test_jcstress.this.control.stopping, 4, S1__S1_L2_L1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
        }
        workerSync.postUpdate();
      }
      return counter;
    }

/**
 * The arrays are copied into locals before the loop walks the half-open range [from, to).
 */
private void evbelix_stride_actor1(int from, int to) {
    S1__S1_L2_L1__S2__S2_Test[] s1 = this.s1;
    IIII_Result[] s2 = this.s2;
    for (int index = from; index < to; index++) {
      s1[index].actor1();
    }
}

    @Override
    public void purge() {
      s1 = null;
      s2 = null;
      arbiter = null;
    }
  }

/**
 * Worker for actor2: same round loop as actor1, with affinity entry 1 and quarter 1 of the
 * results.
 */
public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
    S1__S1_L2_L1__S2__S2_Test[] s1;
    IIII_Result[] s2;
    S1__S1_L2_L1__S2__S2_Test arbiter;

    public EvbelixThread_actor2(S1__S1_L2_L1__S2__S2_Test[] s1, IIII_Result[] s2, S1__S1_L2_L1__S2__S2_Test arbiter) {
      super("EvbelixThread_actor2");
      this.s1 = s1;
      this.s2 = s2;
      this.arbiter = arbiter;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<IIII_Result> evbelix_iteration_actor2() {
      int cnt = config.strideSize * config.strideCount;
      int chunk = config.strideSize;
      Counter<IIII_Result> counter = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      WorkerSync workerSync;
      while (true) {
        workerSync = S1__S1_L2_L1__S2__S2_Test_jcstress.this.workerSync;
        int checkpoint = 0;
        for (int base = 0; base < cnt; base += chunk) {
          evbelix_stride_actor2(base, base + chunk);

          checkpoint += 4;
          workerSync.awaitCheckpoint(checkpoint);
        }
        if (workerSync.stopping) {
          evbelix_ni_consume_final(counter, s1, s2, null, cnt, 1);
          break;
        }
        evbelix_consume_reinit(counter, s1, s2, null, cnt, 1);

        if (workerSync.tryStartUpdate()) {
          S1__S1_L2_L1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_L2_L1__S2__S2_Test_jcstress.this.control.stopping, 4, S1__S1_L2_L1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
        }
        workerSync.postUpdate();
      }
      return counter;
    }

/**
 * Object and result come from the same index, so each actor2 call writes into its own result.
 */
private void evbelix_stride_actor2(int from, int to) {
    S1__S1_L2_L1__S2__S2_Test[] s1 = this.s1;
    IIII_Result[] s2 = this.s2;
    for (int index = from; index < to; index++) {
      S1__S1_L2_L1__S2__S2_Test s = s1[index];
      IIII_Result r = s2[index];
      // Touch the result so a missing one fails here rather than inside the actor
      int a = r.evbelix_trap;
      s.actor2(r);
    }
}

    @Override
    public void purge() {
      s1 = null;
      s2 = null;
      arbiter = null;
    }
  }

/**
 * Worker for actor3: same round loop as actor1, with affinity entry 2 and quarter 2 of the
 * results.
 */
public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
    S1__S1_L2_L1__S2__S2_Test[] s1;
    IIII_Result[] s2;
    S1__S1_L2_L1__S2__S2_Test arbiter;

    public EvbelixThread_actor3(S1__S1_L2_L1__S2__S2_Test[] s1, IIII_Result[] s2, S1__S1_L2_L1__S2__S2_Test arbiter) {
      super("EvbelixThread_actor3");
      this.s1 = s1;
      this.s2 = s2;
      this.arbiter = arbiter;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    private Counter<IIII_Result> evbelix_iteration_actor3() {
      int cnt = config.strideSize * config.strideCount;
      int chunk = config.strideSize;
      Counter<IIII_Result> counter = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }
      WorkerSync workerSync;
      while (true) {
        workerSync = S1__S1_L2_L1__S2__S2_Test_jcstress.this.workerSync;
        int checkpoint = 0;
        // Strides must be walked in step with the others: every worker passes the same checkpoint
        // values in the same order.
        for (int base = 0; base < cnt; base += chunk) {
          evbelix_stride_actor3(base, base + chunk);

          checkpoint += 4;
          workerSync.awaitCheckpoint(checkpoint);
        }
        if (workerSync.stopping) {
          evbelix_ni_consume_final(counter, s1, s2, null, cnt, 2);
          break;
        }
        evbelix_consume_reinit(counter, s1, s2, null, cnt, 2);

        if (workerSync.tryStartUpdate()) {
          S1__S1_L2_L1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_L2_L1__S2__S2_Test_jcstress.this.control.stopping, 4, S1__S1_L2_L1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
        }
        workerSync.postUpdate();
      }
      return counter;
    }

private void evbelix_stride_actor3(int from, int to) {
    S1__S1_L2_L1__S2__S2_Test[] s1 = this.s1;
    IIII_Result[] s2 = this.s2;
    for (int index = from; index < to; index++) {
      s1[index].actor3();
    }
}

    @Override
    public void purge() {
      s1 = null;
      s2 = null;
      arbiter = null;
    }
  }

/**
 * Worker for actor4: same round loop as actor1, with affinity entry 3 and quarter 3 of the
 * results.
 */
public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
    S1__S1_L2_L1__S2__S2_Test[] s1;
    IIII_Result[] s2;
    S1__S1_L2_L1__S2__S2_Test arbiter;

    public EvbelixThread_actor4(S1__S1_L2_L1__S2__S2_Test[] s1, IIII_Result[] s2, S1__S1_L2_L1__S2__S2_Test arbiter) {
      super("EvbelixThread_actor4");
      this.s1 = s1;
      this.s2 = s2;
      this.arbiter = arbiter;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor4();
    }

    private Counter<IIII_Result> evbelix_iteration_actor4() {
      int cnt = config.strideSize * config.strideCount;
      int chunk = config.strideSize;
      Counter<IIII_Result> counter = new Counter<>();

      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[3]);
      }
      WorkerSync workerSync;
      while (true) {
        workerSync = S1__S1_L2_L1__S2__S2_Test_jcstress.this.workerSync;
        int checkpoint = 0;
        for (int base = 0; base < cnt; base += chunk) {
          evbelix_stride_actor4(base, base + chunk);

          checkpoint += 4;
          workerSync.awaitCheckpoint(checkpoint);
        }
        // Passing 3 makes this worker handle the last quarter, which ends at cnt itself, so no
        // index is left over when cnt is not divisible by 4.
        if (workerSync.stopping) {
          evbelix_ni_consume_final(counter, s1, s2, null, cnt, 3);
          break;
        }
        evbelix_consume_reinit(counter, s1, s2, null, cnt, 3);

        if (workerSync.tryStartUpdate()) {
          S1__S1_L2_L1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_L2_L1__S2__S2_Test_jcstress.this.control.stopping, 4, S1__S1_L2_L1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
        }
        workerSync.postUpdate();
      }
      return counter;
    }

/**
 * The range is half-open, so consecutive strides from the round loop never overlap.
 */
private void evbelix_stride_actor4(int from, int to) {
    S1__S1_L2_L1__S2__S2_Test[] s1 = this.s1;
    IIII_Result[] s2 = this.s2;
    for (int index = from; index < to; index++) {
      s1[index].actor4();
    }
}

    @Override
    public void purge() {
      s1 = null;
      s2 = null;
      arbiter = null;
    }
  }
}
