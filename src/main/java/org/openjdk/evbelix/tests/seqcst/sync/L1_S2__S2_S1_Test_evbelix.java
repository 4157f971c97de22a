/*
 * Runs a two-actor test in a forked harness. A sanity pass first runs each actor once, then sizes
 * the work through a resource estimator. The main run builds strideSize times strideCount state
 * and result pairs shared by two worker threads. In each round both workers walk the arrays stride
 * by stride, meeting at a checkpoint of the shared WorkerSync after every stride, then each runs
 * the arbiter on its half of the slots and records it. Rounds repeat until a round's sync carries
 * stopping, after which each worker returns its own counter to the caller of internalRun.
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

/**
 * Each generation runs two actor threads over shared arrays of test states and results, then each
 * thread judges and counts its own half of the slots.
 */
public final class L1_S2__S2_S1_Test_evbelix extends Runner<III_Result> {

  /**
   * Volatile because actors re-read it each round, and whichever wins tryStartUpdate publishes a
   * fresh instance for the next round.
   */
  volatile WorkerSync workerSync;

  public L1_S2__S2_S1_Test_evbelix(ForkedTestConfig config) {
    super(config);
  }

  /**
   * The API check runs first, so a throwable from an actor propagates before any resource
   * estimation. Both steps record into the same counter.
   */
  @Override
  public void sanityCheck(Counter<III_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Thread wrapper for one actor1 call on a single state and result. purge clears the references
   * once the thread has been joined.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {

    
    L1_S2__S2_S1_Test t;
    L1_S2__S2_S1_Test s;
    III_Result r;

    public EvbelixThread_APICheck_actor1(L1_S2__S2_S1_Test t, L1_S2__S2_S1_Test s, III_Result r) {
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
   * Wrapper for one actor2 call. actor2 takes no argument, so only the state is passed to the
   * call.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {

    
    L1_S2__S2_S1_Test t;
    L1_S2__S2_S1_Test s;
    III_Result r;

    public EvbelixThread_APICheck_actor2(L1_S2__S2_S1_Test t, L1_S2__S2_S1_Test s, III_Result r) {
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
      this.t = null;
      this.s = null;
      this.r = null;
    }

  }

  /**
   * Runs one instance of each actor once, so an exception in the test code surfaces before any
   * timed run.
   */
  private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
      L1_S2__S2_S1_Test s = new L1_S2__S2_S1_Test();
      III_Result r = new III_Result();
      
      // Both threads share the one state and result, and neither gets an outer test reference.
      VoidThread t0 = new EvbelixThread_APICheck_actor1(null, s, r);
      VoidThread t1 = new EvbelixThread_APICheck_actor2(null, s, r);
      
      // Both start before either is joined, so the two actor calls may overlap. If t0 failed, its
      // throwable is rethrown before t1 is joined or purged.
      t0.start(); t1.start();
      t0.join();
      if (t0.throwable() != null)
        throw t0.throwable();
      t0.purge();
      t1.join();
      if (t1.throwable() != null)
        throw t1.throwable();
      t1.purge();
      // The arbiter reads the state only after both joins, so it sees each actor's finished
      // writes, and the one result is counted once.
      s.arbiter(r);
      counter.record(r, 1L);
  }

  /**
   * Runs actor1 over the first size slots in index order and returns the change in
   * AllocProfileSupport's allocated-byte reading across that loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

    L1_S2__S2_S1_Test[] ss;
    III_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(L1_S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long base = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - base;
    }

    private void evbelix_check_actor1(L1_S2__S2_S1_Test[] ts, III_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ts[i].actor1(rs[i]);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }

  }

  /**
   * Counterpart for actor2. It walks the same slots but passes no result to actor2.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

    L1_S2__S2_S1_Test[] ss;
    III_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(L1_S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long base = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - base;
    }

    private void evbelix_check_actor2(L1_S2__S2_S1_Test[] ts, III_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ts[i].actor2();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }

  }

  /**
   * Estimator whose runs also record every outcome into the sanity-check counter, so estimation
   * rounds add to the same counts as the API check.
   */
  private static class TestResourceEstimator implements ResourceEstimator {

    final Counter<III_Result> counter;

    public TestResourceEstimator(Counter<III_Result> counter) {
      this.counter = counter;
    }

    /**
     * Adds allocated bytes to base[0] and elapsed nanoseconds to base[1]. Callers may pass the
     * same array across several calls.
     */
    @Override
    public void runWith(int s, long[] base) {
      // The timed window opens before the arrays are built, so state allocation falls into both
      // the byte total and the time total.
      long startTime = System.nanoTime();
      long startMem = AllocProfileSupport.getAllocatedBytes();
      
      L1_S2__S2_S1_Test[] ss = new L1_S2__S2_S1_Test[s];
      III_Result[] rs = new III_Result[s];
      
      for (int i = 0; i < s; i++) {
        L1_S2__S2_S1_Test obj = new L1_S2__S2_S1_Test();
        III_Result r = new III_Result();
        ss[i] = obj;
        rs[i] = r;
      }

      LongThread[] threads = new LongThread[2];
      threads[0] = new EvbelixThread_ResourceCheck_actor1(ss, rs, s);
      threads[1] = new EvbelixThread_ResourceCheck_actor2(ss, rs, s);

      for (LongThread thread : threads) {
        thread.start();
      }
      // An interrupted join skips that thread's byte count and its purge. base[0] receives each
      // actor's own delta here and later also the whole window's delta.
      try {threads[0].join(); base[0] += threads[0].result(); threads[0].purge();} catch (InterruptedException e) { /* pass */ }
      try {threads[1].join(); base[0] += threads[1].result(); threads[1].purge();} catch (InterruptedException e) { /* pass */ }

      // The arbiter runs only after both joins, so it sees both actors' final writes.
      for (int i = 0; i < s; i++) {
        ss[i].arbiter(rs[i]);
      }

      for (int i = 0; i < s; i++) {
        III_Result r = rs[i];
        counter.record(r, 1L);
      }
      long stopTime = System.nanoTime();
      long stopMem = AllocProfileSupport.getAllocatedBytes();

      base[0] += (stopMem - startMem);
      base[1] += (stopTime - startTime);
    }

  }

  private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {

    ResourceEstimator estimator = new TestResourceEstimator(counter);
    // adjustStrideCount receives the estimator, so every runWith call, and every outcome it
    // records, happens inside that call.
    config.adjustStrideCount(estimator);
  }

  @Override
  public ArrayList<CounterThread<III_Result>> internalRun() {
    // Example: strideSize 4 and strideCount 3 give 12 slots, walked as three strides of 4.
    L1_S2__S2_S1_Test[] ts = new L1_S2__S2_S1_Test[config.strideSize * config.strideCount];
    III_Result[]        rs = new III_Result[config.strideSize * config.strideCount];
    // Every slot gets its own fresh state and result. The same objects are reset and reused across
    // all rounds.
    for (int i = 0; i < config.strideSize * config.strideCount; i++) {
      ts[i] = new L1_S2__S2_S1_Test();
      rs[i] = new III_Result();
    }

    // The first generation always starts with stopping false. Later generations copy
    // control.stopping at the moment they are created.
    workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
    // Reset before the threads start so a true value left by an earlier run does not end this run
    // after one round.
    control.stopping = false;

    // A binding failure is ignored and the run continues unbound. The workers bind themselves
    // later from localAffinityMap.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) { /* pass */ }
    }

    // Workers get null for their single-state reference and work on the shared arrays.
    ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(2);
    threads.add(new EvbelixThread_actor1(ts, rs, null));
    threads.add(new EvbelixThread_actor2(ts, rs, null));

    for (CounterThread<III_Result> thread : threads) {
      thread.start();
    }

    // With no positive time, stopping is set at once and the actors finish after their current
    // round.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) { /* pass */ }
    }
    control.stopping = true;

    // The threads are still running here. The caller must join them to collect their counters.
    return threads;
  }

  /**
   * Last-round consume: each worker runs the arbiter on its own share of slots and records the
   * result without resetting anything, because no round follows.
   */
  public static void evbelix_ni_consume_final(Counter<III_Result> counter,
        L1_S2__S2_S1_Test[] ss, III_Result[] rs,
        L1_S2__S2_S1_Test saved,
        int arraySize, int actorId) {
    // Halves the slots by actor. Example: arraySize 7 gives actor 0 slots 0..2 and actor 1 slots
    // 3..6, so an odd size still covers every slot exactly once.
    int start = actorId * arraySize / 2;
    // For actorId 1 the limit is arraySize itself, so the last slot is included. (actorId + 1)
    // times arraySize must fit in an int.
    int limit = (actorId + 1) * arraySize / 2;
    for (int i = start; i < limit; i++) {
      III_Result r = rs[i];
      ss[i].arbiter(r);
      counter.record(r, 1L);
    }
  }

  /**
   * Same split as the final consume, but it also zeroes the state and result fields so the slots
   * can be reused next round.
   */
  public static void evbelix_consume_reinit(Counter<III_Result> counter,
        L1_S2__S2_S1_Test[] ss, III_Result[] rs,
        L1_S2__S2_S1_Test saved,
        int arraySize, int actorId) {
    int start = actorId * arraySize / 2;
    int limit = (actorId + 1) * arraySize / 2;
    for (int i = start; i < limit; i++) {
      III_Result r = rs[i];
      L1_S2__S2_S1_Test s = ss[i];
      s.arbiter(r);
      // Zeroing both fields gives the next round's actors the same starting state a freshly built
      // object has.
      s.x1 = 0;
      s.x2 = 0;
      // The result is recorded before its fields are cleared.
      counter.record(r, 1L);
      // All three result fields are cleared, so values from this round cannot carry into the next
      // round's record.
      r.r1 = 0;
      r.r2 = 0;
      r.r3 = 0;
    }
  }

  /**
   * An inner class, so it reads config, control and the runner's workerSync field directly.
   */
  public class EvbelixThread_actor1 extends CounterThread<III_Result> {
  
    L1_S2__S2_S1_Test[] ss;
    III_Result[] rs;
    L1_S2__S2_S1_Test t;
  
    public EvbelixThread_actor1(
        L1_S2__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S2_S1_Test t) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.t = t;
    }
  
    @Override
    public Counter<III_Result> internalRun() {
      return evbelix_iteration_actor1();
    }
  
    private Counter<III_Result> evbelix_iteration_actor1() {
      int arraySize  = config.strideSize * config.strideCount;
      int actorSize  = config.strideSize;
      // Each worker keeps a private counter, filled by its own consume calls and returned when it
      // stops.
      Counter<III_Result> counter = new Counter<>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        // Read once per round, so all strides and the stop test of this round use the same sync
        // even if the other worker installs a new one.
        WorkerSync workerSync = L1_S2__S2_S1_Test_evbelix.this.workerSync;
        // Both actors wait at the same checkpoint after every stride, so neither moves into the
        // next stride early. The checkpoint number grows by 2 per stride.
        for (int i = 0, s0 = 0; i < arraySize; s0 += 2, i += actorSize) {
          // Example: with strideSize 4, the first stride covers slots 0 to 3 and waits at
          // checkpoint 2, and the second covers 4 to 7 and waits at 4.
          evbelix_stride_actor1(i, i + actorSize);
          workerSync.awaitCheckpoint(s0 + 2);
        }
        // This check comes after the last checkpoint, so both actors have finished every slot
        // before any arbiter runs.
        if (workerSync.stopping) {
          // Actor id 0 consumes the lower half of the slots.
          evbelix_ni_consume_final(counter, ss, rs, null, arraySize, 0);
          return counter;
        } else {
          evbelix_consume_reinit(counter, ss, rs, null, arraySize, 0);
          // Only one thread installs the new sync. postUpdate then makes both threads wait, so
          // neither reads the field before it is replaced.
          if (workerSync.tryStartUpdate()) {
            L1_S2__S2_S1_Test_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
          }
          workerSync.postUpdate();
        }
      }
    }

    /**
     * Runs actor1 on slots from start up to limit, exclusive, each with the result at the same
     * index.
     */
    private void evbelix_stride_actor1(int start, int limit) {
      L1_S2__S2_S1_Test[] ss = this.ss;
      III_Result[] rs = this.rs;
      for (int i = start; i < limit; i++) {
        L1_S2__S2_S1_Test s = ss[i];
        III_Result r = rs[i];
        // touch the result before running the actor
        int evbelix_trap = r.evbelix_trap;
        s.actor1(r);
      }
    }

    /**
     * Clears the array references after the thread has finished.
     */
    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
      this.t = null;
    }
  
  }
  
  /**
   * Mirror of actor1's worker with affinity entry 1 and actor id 1, so it consumes the upper half
   * of the slots.
   */
  public class EvbelixThread_actor2 extends CounterThread<III_Result> {
  
    L1_S2__S2_S1_Test[] ss;
    III_Result[] rs;
    L1_S2__S2_S1_Test t;
  
    public EvbelixThread_actor2(
        L1_S2__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S2_S1_Test t) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.t = t;
    }
  
    @Override
    public Counter<III_Result> internalRun() {
      return evbelix_iteration_actor2();
    }
  
    private Counter<III_Result> evbelix_iteration_actor2() {
      int arraySize  = config.strideSize * config.strideCount;
      int actorSize  = config.strideSize;
      Counter<III_Result> counter = new Counter<>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        WorkerSync workerSync = L1_S2__S2_S1_Test_evbelix.this.workerSync;
        // Uses the same checkpoint sequence as actor1 (2, 4, 6 and so on), so the two threads meet
        // at every stride.
        for (int i = 0, s1 = 0; i < arraySize; s1 += 2, i += actorSize) {
          evbelix_stride_actor2(i, i + actorSize);
          workerSync.awaitCheckpoint(s1 + 2);
        }
        // Actor 2 reads the same stopping flag as actor 1, so both threads take the same branch in
        // the same round.
        if (workerSync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, arraySize, 1);
          return counter;
        } else {
          // Actor id 1 resets and records the upper half while actor1 handles the lower half, so
          // no slot is consumed by both.
          evbelix_consume_reinit(counter, ss, rs, null, arraySize, 1);
          if (workerSync.tryStartUpdate()) {
            L1_S2__S2_S1_Test_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
          }
          workerSync.postUpdate();
        }
      }
    }

    /**
     * actor2 takes no result, so only the state array is read per slot.
     */
    private void evbelix_stride_actor2(int start, int limit) {
      L1_S2__S2_S1_Test[] ss = this.ss;
      III_Result[] rs = this.rs;
      for (int i = start; i < limit; i++) {
        L1_S2__S2_S1_Test s = ss[i];
        s.actor2();
      }
    }

    @Override
    public void purge() {
      this.ss = null;
      this.rs = null;
      this.t = null;
    }
  
  }

}
