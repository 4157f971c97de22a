/*
 * Runs a four-actor concurrency test. Each actor thread applies its own actor method to a shared
 * array of test states, and an arbiter folds each state into its result, which is tallied in a
 * Counter. sanityCheck first runs all four actors once on one state, then lets the config size the
 * run through an estimator that times and measures allocation of trial runs. internalRun builds
 * strideSize*strideCount states, installs a four-way WorkerSync, starts the four CounterThreads,
 * sleeps for config.time and then raises control.stopping. Workers walk the array stride by
 * stride, meeting at checkpoints, and each consumes its quarter per round.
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
 * Runner typed to IIIII_Result, so every counter, result array and thread here carries results
 * with fields r1 through r5.
 */
public final class L1_L2__L2_S1__S1__S2_Test_jcstress extends Runner<IIIII_Result> {
  /**
   * The config given here is read later as the inherited config field for stride sizes, run time
   * and affinity.
   */
  public L1_L2__L2_S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

  /**
   * The API check runs first, so an exception from any actor or the arbiter propagates before any
   * stride sizing starts; both checks record into the same counter.
   */
  @Override
  public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Runs actor1 once on the single shared state, writing into the shared result; the caller joins
   * it and then reads throwable().
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
L1_L2__L2_S1__S1__S2_Test t;
L1_L2__L2_S1__S1__S2_Test s;
IIIII_Result r;
public EvbelixThread_APICheck_actor1(L1_L2__L2_S1__S1__S2_Test t, L1_L2__L2_S1__S1__S2_Test s, IIIII_Result r) {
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
      this.t = null;
      this.s = null;
      this.r = null;
  }
    }

  /**
   * Same shape as the actor1 check thread, but calls actor2 with the shared result.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
L1_L2__L2_S1__S1__S2_Test t;
L1_L2__L2_S1__S1__S2_Test s;
IIIII_Result r;
public EvbelixThread_APICheck_actor2(L1_L2__L2_S1__S1__S2_Test t, L1_L2__L2_S1__S1__S2_Test s, IIIII_Result r) {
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
      this.t = null;
      this.s = null;
      this.r = null;
  }
    }

  /**
   * actor3 is called without the result, so r is only held and then cleared by purge.
   */
  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
L1_L2__L2_S1__S1__S2_Test t;
L1_L2__L2_S1__S1__S2_Test s;
IIIII_Result r;
public EvbelixThread_APICheck_actor3(L1_L2__L2_S1__S1__S2_Test t, L1_L2__L2_S1__S1__S2_Test s, IIIII_Result r) {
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
      this.t = null;
      this.s = null;
      this.r = null;
  }
    }

  /**
   * Same as the actor3 check thread, but runs actor4, which also takes no result.
   */
  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
L1_L2__L2_S1__S1__S2_Test t;
L1_L2__L2_S1__S1__S2_Test s;
IIIII_Result r;
public EvbelixThread_APICheck_actor4(L1_L2__L2_S1__S1__S2_Test t, L1_L2__L2_S1__S1__S2_Test s, IIIII_Result r) {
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
      this.t = null;
      this.s = null;
      this.r = null;
  }
    }

  /**
   * All four actors race once on one state and one result; the threads are joined in actor order
   * and the arbiter runs last, giving exactly one recorded outcome.
   */
  private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
L1_L2__L2_S1__S1__S2_Test t = null;
L1_L2__L2_S1__S1__S2_Test s = new L1_L2__L2_S1__S1__S2_Test();
IIIII_Result r = new IIIII_Result();
VoidThread actor1_thread = new EvbelixThread_APICheck_actor1(t, s, r);
VoidThread actor2_thread = new EvbelixThread_APICheck_actor2(t, s, r);
VoidThread actor3_thread = new EvbelixThread_APICheck_actor3(t, s, r);
VoidThread actor4_thread = new EvbelixThread_APICheck_actor4(t, s, r);
actor1_thread.start();
actor2_thread.start();
actor3_thread.start();
actor4_thread.start();
actor1_thread.join();
// Checked in actor order, so if several actors fail, the throwable of the lowest-numbered one
// whose join completes first is rethrown.
if (actor1_thread.throwable() != null) throw actor1_thread.throwable();
actor1_thread.purge();
actor2_thread.join();
if (actor2_thread.throwable() != null) throw actor2_thread.throwable();
actor2_thread.purge();
actor3_thread.join();
if (actor3_thread.throwable() != null) throw actor3_thread.throwable();
actor3_thread.purge();
actor4_thread.join();
if (actor4_thread.throwable() != null) throw actor4_thread.throwable();
actor4_thread.purge();
// The arbiter runs only after all four joins, so it sees every actor's writes before the single
// result is counted once.
s.arbiter(r);
counter.record(r, 1L);
      }


  /**
   * Runs actor1 over the first size states and returns the change in
   * AllocProfileSupport.getAllocatedBytes() across that loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
L1_L2__L2_S1__S1__S2_Test[] ss;
IIIII_Result[] rs;
int size;

public EvbelixThread_ResourceCheck_actor1(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
        }

@Override
public long internalRun() {
        long alloc1, alloc2;
        alloc1 = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      alloc2 = AllocProfileSupport.getAllocatedBytes();
        return alloc2 - alloc1;
    }

    /**
     * Visits indices 0 to max-1 in order, so ss and rs must each hold at least max entries.
     */
    private void evbelix_check_actor1(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int max) {
        for (int c = 0; c < max; c++) {
      ss[c].actor1(rs[c]);
    }
  }

  @Override
  public void purge() {
      this.ss = null;
      this.rs = null;
  }
    }

  /**
   * Same as the actor1 resource thread, but applies actor2 to each state and its result.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
L1_L2__L2_S1__S1__S2_Test[] ss;
IIIII_Result[] rs;
int size;

public EvbelixThread_ResourceCheck_actor2(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
        }

@Override
public long internalRun() {
        long alloc1, alloc2;
        alloc1 = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      alloc2 = AllocProfileSupport.getAllocatedBytes();
        return alloc2 - alloc1;
    }

    private void evbelix_check_actor2(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int max) {
        for (int c = 0; c < max; c++) {
      ss[c].actor2(rs[c]);
    }
  }

  @Override
  public void purge() {
      this.ss = null;
      this.rs = null;
  }
    }

  /**
   * actor3 takes no result, so rs is passed in but never indexed by this loop.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
L1_L2__L2_S1__S1__S2_Test[] ss;
IIIII_Result[] rs;
int size;

public EvbelixThread_ResourceCheck_actor3(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor3");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
        }

@Override
public long internalRun() {
        long alloc1, alloc2;
        alloc1 = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      alloc2 = AllocProfileSupport.getAllocatedBytes();
        return alloc2 - alloc1;
    }

    private void evbelix_check_actor3(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int max) {
        for (int c = 0; c < max; c++) {
      ss[c].actor3();
    }
  }

  @Override
  public void purge() {
      this.ss = null;
      this.rs = null;
  }
    }

  /**
   * Same as the actor3 resource thread, but applies actor4 to every state.
   */
  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
L1_L2__L2_S1__S1__S2_Test[] ss;
IIIII_Result[] rs;
int size;

public EvbelixThread_ResourceCheck_actor4(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor4");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
        }

@Override
public long internalRun() {
        long alloc1, alloc2;
        alloc1 = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, size);
      alloc2 = AllocProfileSupport.getAllocatedBytes();
        return alloc2 - alloc1;
    }

    private void evbelix_check_actor4(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, int max) {
        for (int c = 0; c < max; c++) {
      ss[c].actor4();
    }
  }

  @Override
  public void purge() {
      this.ss = null;
      this.rs = null;
  }
    }






  /**
   * Lets the config trial one run of a chosen size; runWith adds bytes to counts[0] and elapsed
   * nanoseconds to counts[1], so counts needs two slots and totals build up across calls.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
final Counter<IIIII_Result> counter;

    public TestResourceEstimator(Counter<IIIII_Result> counter) {
        this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] counts) {
        // Start readings are taken before the arrays are built, so setup, actor runs, arbiter and
        // recording all fall inside the measured span.
        long cpuStart = System.nanoTime();
        long allocStart = AllocProfileSupport.getAllocatedBytes();
        L1_L2__L2_S1__S1__S2_Test[] ss = new L1_L2__L2_S1__S1__S2_Test[size];
        IIIII_Result[] rs = new IIIII_Result[size];
    // Every index gets a fresh state and result, so the four actors start from new objects on each
    // trial.
    for (int c = 0; c < size; c++) {
      L1_L2__L2_S1__S1__S2_Test s = new L1_L2__L2_S1__S1__S2_Test();
      IIIII_Result r = new IIIII_Result();
        ss[c] = s;
        rs[c] = r;
        }

        LongThread actor1_thread = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
        LongThread actor2_thread = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
        LongThread actor3_thread = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
        LongThread actor4_thread = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
        actor1_thread.start();
        actor2_thread.start();
        actor3_thread.start();
        actor4_thread.start();
    // If a join is interrupted, that actor's allocation is not added and its thread is not purged;
    // the method goes on to the next actor.
    try {
      actor1_thread.join();
        // Each actor's loop allocation is added here, on top of the whole-run difference added to
        // counts[0] at the end.
        counts[0] += actor1_thread.result();
      actor1_thread.purge();
      } catch (InterruptedException e) { }
    try {
      actor2_thread.join();
        counts[0] += actor2_thread.result();
      actor2_thread.purge();
      } catch (InterruptedException e) { }
    try {
      actor3_thread.join();
        counts[0] += actor3_thread.result();
      actor3_thread.purge();
      } catch (InterruptedException e) { }
    try {
      actor4_thread.join();
        counts[0] += actor4_thread.result();
      actor4_thread.purge();
      } catch (InterruptedException e) { }
    // The arbiter pass starts only after all four joins, and recording runs as a separate pass
    // over every index afterwards.
    for (int c = 0; c < size; c++) {
      L1_L2__L2_S1__S1__S2_Test s = ss[c];
    s.arbiter(rs[c]);
    }
    for (int c = 0; c < size; c++) {
      counter.record(rs[c], 1L);
    }
        long cpuEnd = System.nanoTime();
        long allocEnd = AllocProfileSupport.getAllocatedBytes();
        // Example: allocStart 1000 and allocEnd 5000 add 4000 to counts[0]; a 200 ns span adds 200
        // to counts[1].
        counts[0] += (allocEnd - allocStart);
        counts[1] += (cpuEnd - cpuStart);
        }
        }

  /**
   * Any runWith calls the config makes record their results into this sanity counter.
   */
  private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
      config.adjustStrideCount(new TestResourceEstimator(counter));
      }

    /*
        ==============================DRIVER CODE========================================
    */

  @Override
  public ArrayList<CounterThread<IIIII_Result>> internalRun() {
      // Example: strideSize 100 and strideCount 4 give 400 states, which each actor covers in four
      // strides of 100 per round.
      int s = config.strideSize * config.strideCount;
      L1_L2__L2_S1__S1__S2_Test[] ss = new L1_L2__L2_S1__S1__S2_Test[s];
      IIIII_Result[] rs = new IIIII_Result[s];
    for (int c = 0; c < s; c++) {
      ss[c] = new L1_L2__L2_S1__S1__S2_Test();
      rs[c] = new IIIII_Result();
    }

      // Must be set before any worker starts, since each worker reads workerSync at the top of its
      // loop; 4 matches the four workers and the per-stride checkpoint step.
      workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
      // Cleared before start so replacement syncs built by workers carry false until the timer
      // below ends.
      control.stopping = false;
    if (config.localAffinity) {
      try {
        // A bind failure is ignored, so the run goes on unbound.
        AffinitySupport.tryBind();
        } catch (Exception e) {
        // drown
      }
    }
      ArrayList<CounterThread<IIIII_Result>> 
        threads = new ArrayList<>(4);
      // Workers get the whole arrays and a null s; each picks its slice of the arrays by index.
      threads.add(new EvbelixThread_actor1(ss, rs, null));
      threads.add(new EvbelixThread_actor2(ss, rs, null));
      threads.add(new EvbelixThread_actor3(ss, rs, null));
      threads.add(new EvbelixThread_actor4(ss, rs, null));
    for (CounterThread<IIIII_Result> thread : threads) {
        thread.start();
        }
      // With time 0 or less there is no sleep, and the stop flag is raised right after the threads
      // start.
      if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
        } catch (InterruptedException e) {
        // do nothing
      }
    }
      // Workers do not read this flag directly; it reaches them through the WorkerSync built from
      // control.stopping at the next round change, and the first sync was built with false.
      control.stopping = true;
      // The threads are returned without being joined; each ends on its own once a round finishes
      // under a stopping sync.
      return threads;
      }

    /**
     * Volatile so a sync published by one worker is seen by the others when they read the field at
     * the top of their next round.
     */
    volatile WorkerSync workerSync;

  /**
   * Actor actorId owns indices actorId*size/4 up to (actorId+1)*size/4; for size 10 this gives
   * 0-1, 2-4, 5-6 and 7-9, covering each index once. Results are judged and recorded without
   * resetting, since no round follows.
   */
  public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2__L2_S1__S1__S2_Test[] states, IIIII_Result[] result, L1_L2__L2_S1__S1__S2_Test s, int size, int actorId) {
      for (int c = actorId * size / 4, end = (actorId + 1) * size / 4; c < end ; c++) {
          IIIII_Result r = result[c];
      states[c].arbiter(r);
      counter.record(r, 1L);
    }
  }

  /**
   * Consumes this worker's quarter as evbelix_ni_consume_final does, then zeroes the state and
   * result so the next round starts from zero.
   */
  public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2__L2_S1__S1__S2_Test[] states, IIIII_Result[] result, L1_L2__L2_S1__S1__S2_Test s, int size, int actorId) {
      // Uses the same quarter split as the final consume, so the four workers never touch the same
      // index here.
      for (int c = actorId * size / 4, end = (actorId + 1) * size / 4; c < end ; c++) {
          IIIII_Result r = result[c];
          L1_L2__L2_S1__S1__S2_Test t = states[c];
      t.arbiter(r);
      // The state is cleared only after the arbiter has read it, and before this worker's next
      // stride reuses the index.
      t.x1 = 0;
      t.x2 = 0;
      // Recorded before r1 to r5 are cleared, so the counter sees this round's outcome.
      counter.record(r, 1L);
      r.r1 = 0;
      r.r2 = 0;
      r.r3 = 0;
      r.r4 = 0;
      r.r5 = 0;
    }
  }

  /**
   * An inner class because it reads the runner's config, workerSync and control fields.
   */
  public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
L1_L2__L2_S1__S1__S2_Test[] ss;
      IIIII_Result[] rs;
      L1_L2__L2_S1__S1__S2_Test s;
      
        public EvbelixThread_actor1(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S1__S1__S2_Test s) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
        return evbelix_iteration_actor1();
      }

      // actor1 started
      private Counter<IIIII_Result> evbelix_iteration_actor1() {
          int size = config.strideSize * config.strideCount;
          int stride = config.strideSize;
          Counter<IIIII_Result> counter = new Counter<>();
        if (config.localAffinity) {
          // Each worker binds to its own slot of localAffinityMap, index 0 to 3 by actor number.
          AffinitySupport.bind(config.localAffinityMap[0]);
        }
        while (true) {
            // Read once per round so every stride wait and the stop test of this round use the
            // same sync, even if another worker publishes a new one meanwhile.
            WorkerSync sync = workerSync;
          int checkpoint = 0;
          for (int c = 0; c < size; c += stride) {
            evbelix_stride_actor1(c, c + stride);
            checkpoint += 4;
            sync.awaitCheckpoint(checkpoint);
          }
          // A stopping sync ends the loop: this worker judges and records its quarter once more
          // and returns its counter.
          if (sync.stopping) {
            evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
            return counter;
          } else {
            evbelix_consume_reinit(counter, ss, rs, null, size, 0);
            // Only the worker for which tryStartUpdate returns true publishes the next sync, built
            // from control.stopping; every worker calls postUpdate either way.
            if (sync.tryStartUpdate()) {
              workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
          }
        }
      }

      /**
       * The second argument is the exclusive end index c + stride, not the array size; for example
       * (200, 300) runs indices 200 to 299.
       */
      private void evbelix_stride_actor1(int c, int size) {
          L1_L2__L2_S1__S1__S2_Test[] ss = this.ss;
          IIIII_Result[] rs = this.rs;
        for (int evbelix_trap = c; evbelix_trap < size; evbelix_trap++) {
          L1_L2__L2_S1__S1__S2_Test s = ss[evbelix_trap];
          IIIII_Result r = rs[evbelix_trap];
          int t = r.evbelix_trap;
          s.actor1(r);
        }
      }

      // actor1 finished

      @Override
      public void purge() {
          this.ss = null;
          this.rs = null;
          this.s = null;
          }

      }

  /**
   * Same round loop as actor1, but it applies actor2, binds to affinity slot 1 and consumes
   * quarter 1.
   */
  public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
L1_L2__L2_S1__S1__S2_Test[] ss;
      IIIII_Result[] rs;
      L1_L2__L2_S1__S1__S2_Test s;
      
        public EvbelixThread_actor2(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S1__S1__S2_Test s) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
        return evbelix_iteration_actor2();
      }

      // actor2 started
      private Counter<IIIII_Result> evbelix_iteration_actor2() {
          int size = config.strideSize * config.strideCount;
          int stride = config.strideSize;
          Counter<IIIII_Result> counter = new Counter<>();
        if (config.localAffinity) {
          AffinitySupport.bind(config.localAffinityMap[1]);
        }
        while (true) {
            WorkerSync sync = workerSync;
          int checkpoint = 0;
          // Checkpoints advance in the same steps as in the other workers, so all four wait on
          // matching values for each stride.
          for (int c = 0; c < size; c += stride) {
            evbelix_stride_actor2(c, c + stride);
            checkpoint += 4;
            sync.awaitCheckpoint(checkpoint);
          }
          if (sync.stopping) {
            evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
            return counter;
          } else {
            evbelix_consume_reinit(counter, ss, rs, null, size, 1);
            if (sync.tryStartUpdate()) {
              workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
          }
        }
      }

      /**
       * Runs actor2 on indices c up to the exclusive end, passing each state its own result.
       */
      private void evbelix_stride_actor2(int c, int size) {
          L1_L2__L2_S1__S1__S2_Test[] ss = this.ss;
          IIIII_Result[] rs = this.rs;
        for (int evbelix_trap = c; evbelix_trap < size; evbelix_trap++) {
          L1_L2__L2_S1__S1__S2_Test s = ss[evbelix_trap];
          IIIII_Result r = rs[evbelix_trap];
          int t = r.evbelix_trap;
          s.actor2(r);
        }
      }

      // actor2 finished

      @Override
      public void purge() {
          this.ss = null;
          this.rs = null;
          this.s = null;
          }

      }

  /**
   * Same round loop as actor1, but it applies actor3, binds to affinity slot 2 and consumes
   * quarter 2.
   */
  public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
L1_L2__L2_S1__S1__S2_Test[] ss;
      IIIII_Result[] rs;
      L1_L2__L2_S1__S1__S2_Test s;
      
        public EvbelixThread_actor3(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S1__S1__S2_Test s) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
        return evbelix_iteration_actor3();
      }

      // actor3 started
      private Counter<IIIII_Result> evbelix_iteration_actor3() {
          int size = config.strideSize * config.strideCount;
          int stride = config.strideSize;
          Counter<IIIII_Result> counter = new Counter<>();
        if (config.localAffinity) {
          AffinitySupport.bind(config.localAffinityMap[2]);
        }
        while (true) {
            WorkerSync sync = workerSync;
          int checkpoint = 0;
          for (int c = 0; c < size; c += stride) {
            evbelix_stride_actor3(c, c + stride);
            checkpoint += 4;
            sync.awaitCheckpoint(checkpoint);
          }
          if (sync.stopping) {
            evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
            return counter;
          } else {
            evbelix_consume_reinit(counter, ss, rs, null, size, 2);
            if (sync.tryStartUpdate()) {
              workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
          }
        }
      }

      /**
       * actor3 takes no result, so only the state array is indexed in this loop.
       */
      private void evbelix_stride_actor3(int c, int size) {
          L1_L2__L2_S1__S1__S2_Test[] ss = this.ss;
          IIIII_Result[] rs = this.rs;
        for (int evbelix_trap = c; evbelix_trap < size; evbelix_trap++) {
          ss[evbelix_trap].actor3();
        }
      }

      // actor3 finished

      @Override
      public void purge() {
          this.ss = null;
          this.rs = null;
          this.s = null;
          }

      }

  /**
   * Same round loop as actor1, but it applies actor4, binds to affinity slot 3 and consumes the
   * last quarter, which ends at size.
   */
  public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
L1_L2__L2_S1__S1__S2_Test[] ss;
      IIIII_Result[] rs;
      L1_L2__L2_S1__S1__S2_Test s;
      
        public EvbelixThread_actor4(L1_L2__L2_S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S1__S1__S2_Test s) {
        super("EvbelixThread_actor4");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
        return evbelix_iteration_actor4();
      }

      // actor4 started
      private Counter<IIIII_Result> evbelix_iteration_actor4() {
          int size = config.strideSize * config.strideCount;
          int stride = config.strideSize;
          Counter<IIIII_Result> counter = new Counter<>();
        if (config.localAffinity) {
          AffinitySupport.bind(config.localAffinityMap[3]);
        }
        while (true) {
            WorkerSync sync = workerSync;
          int checkpoint = 0;
          for (int c = 0; c < size; c += stride) {
            evbelix_stride_actor4(c, c + stride);
            checkpoint += 4;
            sync.awaitCheckpoint(checkpoint);
          }
          if (sync.stopping) {
            evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
            return counter;
          } else {
            evbelix_consume_reinit(counter, ss, rs, null, size, 3);
            if (sync.tryStartUpdate()) {
              workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
          }
        }
      }

      /**
       * actor4 takes no result either; each state from c up to the exclusive end is run once.
       */
      private void evbelix_stride_actor4(int c, int size) {
          L1_L2__L2_S1__S1__S2_Test[] ss = this.ss;
          IIIII_Result[] rs = this.rs;
        for (int evbelix_trap = c; evbelix_trap < size; evbelix_trap++) {
          ss[evbelix_trap].actor4();
        }
      }

      // actor4 finished

      @Override
      public void purge() {
          this.ss = null;
          this.rs = null;
          this.s = null;
          }

      }

}
