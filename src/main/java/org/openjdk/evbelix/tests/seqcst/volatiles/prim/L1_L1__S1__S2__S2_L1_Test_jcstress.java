/*
 * Runs a four-thread concurrency test over L1_L1__S1__S2__S2_L1_Test state objects, with each
 * thread calling one of actor1 to actor4 and arbiter then writing an IIIII_Result that is tallied
 * in a Counter. sanityCheck first runs every actor once on a single shared state, then hands a
 * resource estimator to the config so it can measure bytes and time for a batch of states.
 * internalRun allocates strideSize * strideCount states and starts four worker threads that share
 * the volatile workerSync. Each worker walks the whole array in strides and waits at a checkpoint
 * after each stride. After a full pass each worker consumes and resets only its own quarter of the
 * array, and one worker installs a fresh WorkerSync; a pass that starts after control.stopping is
 * set ends the run.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

public final class L1_L1__S1__S2__S2_L1_Test_jcstress extends Runner<IIIII_Result> {
  /**
   * Read by each worker at the start of every pass and replaced by whichever worker wins
   * tryStartUpdate; volatile so the replacement is visible to the other three on their next read.
   */
  volatile WorkerSync workerSync;
  public L1_L1__S1__S2__S2_L1_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

/**
 * Calls actor1 once on the shared state, passing the shared result object so actor1 can write into
 * it.
 */
private
static
class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_L1__S1__S2__S2_L1_Test t; // test instance
    L1_L1__S1__S2__S2_L1_Test s;
    IIIII_Result r;
    public EvbelixThread_APICheck_actor1(L1_L1__S1__S2__S2_L1_Test t, L1_L1__S1__S2__S2_L1_Test s, IIIII_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t;
      this.s = s;
      this.r = r;
    }
    public void internalRun() {
      s.actor1(r);
    }
    public void purge() {
      t = null;
      s = null;
      r = null;
    }
  }

/**
 * actor2 is called without the result, so r is held here only until purge clears it.
 */
private
static
class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_L1__S1__S2__S2_L1_Test t; // test instance
    L1_L1__S1__S2__S2_L1_Test s;
    IIIII_Result r;
    public EvbelixThread_APICheck_actor2(L1_L1__S1__S2__S2_L1_Test t, L1_L1__S1__S2__S2_L1_Test s, IIIII_Result r) {
      super("EvbelixThread_APICheck_actor2");
      this.t = t;
      this.s = s;
      this.r = r;
    }
    public void internalRun() {
      s.actor2();
    }
    public void purge() {
      t = null;
      s = null;
      r = null;
    }
  }

private
static
class EvbelixThread_APICheck_actor3 extends VoidThread {
    L1_L1__S1__S2__S2_L1_Test t; // test instance
    L1_L1__S1__S2__S2_L1_Test s;
    IIIII_Result r;
    public EvbelixThread_APICheck_actor3(L1_L1__S1__S2__S2_L1_Test t, L1_L1__S1__S2__S2_L1_Test s, IIIII_Result r) {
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
 * Like the actor1 thread, actor4 receives the shared result and may write into it.
 */
private
static
class EvbelixThread_APICheck_actor4 extends VoidThread {
    L1_L1__S1__S2__S2_L1_Test t; // test instance
    L1_L1__S1__S2__S2_L1_Test s;
    IIIII_Result r;
    public EvbelixThread_APICheck_actor4(L1_L1__S1__S2__S2_L1_Test t, L1_L1__S1__S2__S2_L1_Test s, IIIII_Result r) {
      super("EvbelixThread_APICheck_actor4");
      this.t = t;
      this.s = s;
      this.r = r;
    }
    public void internalRun() {
      s.actor4(r);
    }
    public void purge() {
      t = null;
      s = null;
      r = null;
    }
  }

/**
 * All four threads share one state and one result, so this runs each actor exactly once and
 * records a single outcome.
 */
private
void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
    L1_L1__S1__S2__S2_L1_Test state = new L1_L1__S1__S2__S2_L1_Test();
    IIIII_Result result = new IIIII_Result();
    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, state, result);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, state, result);
    VoidThread t3 = new EvbelixThread_APICheck_actor3(null, state, result);
    VoidThread t4 = new EvbelixThread_APICheck_actor4(null, state, result);
    // Every thread is started before any join, so the four actors can interleave on the shared
    // state.
    t1.start();
    t2.start();
    t3.start();
    t4.start();
    // Joins are made in actor order; the first failing thread in that order rethrows its
    // throwable, and threads after it are then neither joined nor purged.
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
    // arbiter runs only after all four joins, so it reads the state as the actors left it.
    state.arbiter(result);
    counter.record(result, 1L);
  }

/**
 * Runs actor1 across indices 0 to size-1 in order and returns the difference between two
 * AllocProfileSupport.getAllocatedBytes readings taken around that loop.
 */
private
static
class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_L1__S1__S2__S2_L1_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(L1_L1__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    public long internalRun() {
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startBytes;
    }
    /**
     * threadNum receives the size passed to the constructor, so both arrays must have at least
     * that many elements.
     */
    private void evbelix_check_actor1(L1_L1__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, int threadNum) {
      for (int i = 0; i < threadNum; i++) {
        ss[i].actor1(rs[i]);
      }
    }
    public void purge() {
      ss = null;
      rs = null;
    }
  }

/**
 * Same measurement as the actor1 thread, but actor2 takes no result, so rs is never read.
 */
private
static
class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_L1__S1__S2__S2_L1_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(L1_L1__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    public long internalRun() {
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startBytes;
    }
    private void evbelix_check_actor2(L1_L1__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, int threadNum) {
      for (int i = 0; i < threadNum; i++) {
        ss[i].actor2();
      }
    }
    public void purge() {
      ss = null;
      rs = null;
    }
  }

/**
 * Same pattern as the actor2 thread, calling actor3 on each state.
 */
private
static
class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_L1__S1__S2__S2_L1_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(L1_L1__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    public long internalRun() {
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startBytes;
    }
    private void evbelix_check_actor3(L1_L1__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, int threadNum) {
      for (int i = 0; i < threadNum; i++) {
        ss[i].actor3();
      }
    }
    public void purge() {
      ss = null;
      rs = null;
    }
  }

/**
 * Same pattern as the actor1 thread, passing each rs[i] into actor4.
 */
private
static
class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    L1_L1__S1__S2__S2_L1_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor4(L1_L1__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }
    public long internalRun() {
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - startBytes;
    }
    private void evbelix_check_actor4(L1_L1__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, int threadNum) {
      for (int i = 0; i < threadNum; i++) {
        ss[i].actor4(rs[i]);
      }
    }
    public void purge() {
      ss = null;
      rs = null;
    }
  }

/**
 * Runs a batch of count independent states through all four actors and adds the measured cost to
 * limits.
 */
private static
class TestResourceEstimator implements ResourceEstimator {
    final Counter<IIIII_Result> counter;

    public TestResourceEstimator(Counter<IIIII_Result> counter) {
      this.counter = counter;
    }

    /**
     * limits[0] accumulates bytes and limits[1] nanoseconds; both are added to, never reset, so
     * repeated calls build up totals.
     */
    public void runWith(int count, long[] limits) {
      long start = System.nanoTime();
      long startBytes = AllocProfileSupport.getAllocatedBytes();
      // Each index gets its own state and result, so with count 3 the four threads each call their
      // actor on indices 0, 1 and 2 while working on the same three objects.
      L1_L1__S1__S2__S2_L1_Test[] ss = new L1_L1__S1__S2__S2_L1_Test[count];
      IIIII_Result[] rs = new IIIII_Result[count];
      for (int i = 0; i < count; i++) {
        L1_L1__S1__S2__S2_L1_Test state = new L1_L1__S1__S2__S2_L1_Test();
        rs[i] = new IIIII_Result();
        ss[i] = state;
      }
      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
      LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
      LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);
      t1.start();
      t2.start();
      t3.start();
      t4.start();
      // If a join is interrupted, the bytes for that thread are not added and the thread is not
      // purged.
      try {
        t1.join();
        limits[0] += t1.result();
        t1.purge();
      } catch (InterruptedException ie) {}
      try {
        t2.join();
        limits[0] += t2.result();
        t2.purge();
      } catch (InterruptedException ie) {}
      try {
        t3.join();
        limits[0] += t3.result();
        t3.purge();
      } catch (InterruptedException ie) {}
      try {
        t4.join();
        limits[0] += t4.result();
        t4.purge();
      } catch (InterruptedException ie) {}
      // Arbitration happens only after all four threads are joined, and every result is then
      // recorded once in the caller's counter.
      for (int i = 0; i < count; i++) {
        ss[i].arbiter(rs[i]);
      }
      for (int i = 0; i < count; i++) {
        counter.record(rs[i], 1L);
      }
      long finish = System.nanoTime();
      long finishBytes = AllocProfileSupport.getAllocatedBytes();
      // Besides the per-thread counts, limits[0] also gets the bytes measured on this calling
      // thread from before allocation of the arrays until after recording.
      limits[0] += finishBytes - startBytes;
      limits[1] += finish - start;
    }
  }

/**
 * The counter passed in is shared with the estimator, so outcomes from any runWith calls made by
 * config.adjustStrideCount land in the same counter as the API check.
 */
private
void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
    TestResourceEstimator est = new TestResourceEstimator(counter);
    config.adjustStrideCount(est);
  }

/**
 * Starts the four workers, sleeps for config.time milliseconds, and then raises control.stopping;
 * it returns the threads without joining them, leaving their counters to be collected by the
 * caller.
 */
public
ArrayList<CounterThread<IIIII_Result>> internalRun() {
    // For example, strideSize 2 and strideCount 3 give 6 states, walked by each worker as strides
    // [0,2), [2,4) and [4,6).
    int size = (config.strideSize * config.strideCount);
    L1_L1__S1__S2__S2_L1_Test[] ss = new L1_L1__S1__S2__S2_L1_Test[size];
    IIIII_Result[] rs = new IIIII_Result[size];
    for (int i = 0; i < size; i++) {
      L1_L1__S1__S2__S2_L1_Test state = new L1_L1__S1__S2__S2_L1_Test();
      ss[i] = state;
      rs[i] = new IIIII_Result();
    }
    // The first sync is created with stopping false and a party count of 4, which matches the four
    // workers below and the step of 4 in their checkpoints.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    // Reset before the workers start, so a flag left over from an earlier use of control cannot
    // end the first pass.
    control.stopping = false;
    // A failed bind on this thread is ignored; each worker binds separately to its own entry in
    // localAffinityMap.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {}
    }
    ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(4);
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    threads.add(new EvbelixThread_actor4(ss, rs, null));
    for (CounterThread<IIIII_Result> t : threads) {
      t.start();
    }
    // With a time of zero or less there is no sleep, so stopping is raised immediately and the
    // workers finish after their first completed pass.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {}
    }
    // Workers do not read this flag directly; it is copied into the next WorkerSync that a worker
    // creates, and that sync's stopping field ends the loop.
    control.stopping = true;
    return threads;
  }

/**
 * Final consumption for worker index: arbitrates and records its slice of states without resetting
 * anything, since no further pass follows.
 */
public static
void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L1__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S2__S2_L1_Test t, int length, int index) {
    // Slices meet at shared bounds, so every index is covered exactly once; with length 10 the
    // slices are [0,2), [2,5), [5,7) and [7,10). (index + 1) * length must fit in an int.
    int start = (index * length) / 4;
    int stop  = ((index + 1) * length) / 4;
    for (int i = start; i < stop; i++) {
      IIIII_Result r = rs[i];
      ss[i].arbiter(r);
      counter.record(r, 1L);
    }
  }

public static
void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L1__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S2__S2_L1_Test t, int length, int index) {
    // Uses the same slice bounds as the final consume, so the four workers reset disjoint parts of
    // the arrays.
    int start = (index * length) / 4;
    int stop  = ((index + 1) * length) / 4;
    for (int i = start; i < stop; i++) {
      IIIII_Result r = rs[i];
      L1_L1__S1__S2__S2_L1_Test s = ss[i];
      /* Consume and reinitialize test objects */
s.arbiter(r);
// State fields are zeroed only after arbiter has read them, so the next pass starts from zero.
s.x1 = 0;
s.x2 = 0;
      counter.record(r, 1L);
      // The counter records r before its fields are cleared, so the tally holds the values
      // observed in this pass.
      r.r1 = 0;
      r.r2 = 0;
      r.r3 = 0;
      r.r4 = 0;
      r.r5 = 0;
    }
  }

/**
 * Inner, non-static class: it reads config, control and workerSync from the enclosing runner, and
 * it is worker index 0, which owns the first quarter of the arrays.
 */
public
class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
    L1_L1__S1__S2__S2_L1_Test[] ss;
    IIIII_Result[] rs;
    L1_L1__S1__S2__S2_L1_Test s;
    public EvbelixThread_actor1(L1_L1__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S2__S2_L1_Test s) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }
    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor1();
    }
    /**
     * Each loop iteration is one full pass over all states followed by either a final consume or a
     * consume-and-reset of this worker's quarter.
     */
    private Counter<IIIII_Result> evbelix_iteration_actor1() {
      int size = (config.strideSize * config.strideCount);
      int str_size = config.strideSize;
      Counter<IIIII_Result> counter = new Counter<IIIII_Result>();
      int checkpoint;
      WorkerSync sync;
      // Binds this worker to affinity map entry 0; the other workers use entries 1, 2 and 3.
      if (config.localAffinity) {
          AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        // Reads the volatile field once per pass, so the whole pass uses one sync even if another
        // worker replaces the field meanwhile.
        sync = workerSync;
        checkpoint = 0;
        // The checkpoint grows by 4 after each stride, reaching 4 * strideCount at the end of the
        // pass; with 3 strides the awaited values are 4, 8 and 12.
        for (int i = 0; i < size; i += str_size) {
          evbelix_stride_actor1(i, i + str_size);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }
        // The stop decision comes from the sync used for this pass, so all four workers leave on
        // the same pass.
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
          break;
        }
        // Runs only after the last checkpoint of the pass has been awaited, so it acts on this
        // worker's quarter after all four actor loops for the pass.
        evbelix_consume_reinit(counter, ss, rs, null, size, 0);
        // A new sync carries the current control.stopping, so setting the flag ends the run on the
        // pass that starts after this replacement.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        // Called by every worker on the old sync, whether or not it won the update.
        sync.postUpdate();
      }
      return counter;
    }
    /**
     * Calls actor1 for each index in [from, to), passing that index's result so actor1 can write
     * into it.
     */
    private void evbelix_stride_actor1(int from, int to) {
      L1_L1__S1__S2__S2_L1_Test[] ss = this.ss;
      IIIII_Result[] rs = this.rs;
      for (int i = from; i < to; i++) {
        L1_L1__S1__S2__S2_L1_Test s = ss[i];
        IIIII_Result r = rs[i];
        int trap = r.evbelix_trap;
        s.actor1(r);
      }
    }
    /**
     * Drops the array and state references held by this thread object.
     */
    public void purge() {
      ss = null;
      rs = null;
      s = null;
    }
  }

/**
 * Worker index 1: binds to affinity entry 1 and consumes the second quarter; otherwise the pass
 * logic matches the actor1 worker.
 */
public
class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
    L1_L1__S1__S2__S2_L1_Test[] ss;
    IIIII_Result[] rs;
    L1_L1__S1__S2__S2_L1_Test s;
    public EvbelixThread_actor2(L1_L1__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S2__S2_L1_Test s) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }
    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor2();
    }
    private Counter<IIIII_Result> evbelix_iteration_actor2() {
      int size = (config.strideSize * config.strideCount);
      int str_size = config.strideSize;
      Counter<IIIII_Result> counter = new Counter<IIIII_Result>();
      int checkpoint;
      WorkerSync sync;
      if (config.localAffinity) {
          AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        sync = workerSync;
        checkpoint = 0;
        for (int i = 0; i < size; i += str_size) {
          evbelix_stride_actor2(i, i + str_size);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
          break;
        }
        evbelix_consume_reinit(counter, ss, rs, null, size, 1);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
      return counter;
    }
    /**
     * actor2 takes no result, so only the state array is read here.
     */
    private void evbelix_stride_actor2(int from, int to) {
      L1_L1__S1__S2__S2_L1_Test[] ss = this.ss;
      IIIII_Result[] rs = this.rs;
      for (int i = from; i < to; i++) {
        ss[i].actor2();
      }
    }
    public void purge() {
      ss = null;
      rs = null;
      s = null;
    }
  }

/**
 * Worker index 2: binds to affinity entry 2 and consumes the third quarter, calling actor3 without
 * a result.
 */
public
class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
    L1_L1__S1__S2__S2_L1_Test[] ss;
    IIIII_Result[] rs;
    L1_L1__S1__S2__S2_L1_Test s;
    public EvbelixThread_actor3(L1_L1__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S2__S2_L1_Test s) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }
    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor3();
    }
    private Counter<IIIII_Result> evbelix_iteration_actor3() {
      int size = (config.strideSize * config.strideCount);
      int str_size = config.strideSize;
      Counter<IIIII_Result> counter = new Counter<IIIII_Result>();
      int checkpoint;
      WorkerSync sync;
      if (config.localAffinity) {
          AffinitySupport.bind(config.localAffinityMap[2]);
      }
      while (true) {
        sync = workerSync;
        checkpoint = 0;
        for (int i = 0; i < size; i += str_size) {
          evbelix_stride_actor3(i, i + str_size);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
          break;
        }
        evbelix_consume_reinit(counter, ss, rs, null, size, 2);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
      return counter;
    }
    private void evbelix_stride_actor3(int from, int to) {
      L1_L1__S1__S2__S2_L1_Test[] ss = this.ss;
      IIIII_Result[] rs = this.rs;
      for (int i = from; i < to; i++) {
        ss[i].actor3();
      }
    }
    public void purge() {
      ss = null;
      rs = null;
      s = null;
    }
  }

/**
 * Worker index 3: binds to affinity entry 3 and consumes the last quarter, whose stop bound equals
 * size.
 */
public
class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
    L1_L1__S1__S2__S2_L1_Test[] ss;
    IIIII_Result[] rs;
    L1_L1__S1__S2__S2_L1_Test s;
    public EvbelixThread_actor4(L1_L1__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S2__S2_L1_Test s) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }
    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor4();
    }
    private Counter<IIIII_Result> evbelix_iteration_actor4() {
      int size = (config.strideSize * config.strideCount);
      int str_size = config.strideSize;
      Counter<IIIII_Result> counter = new Counter<IIIII_Result>();
      int checkpoint;
      WorkerSync sync;
      if (config.localAffinity) {
          AffinitySupport.bind(config.localAffinityMap[3]);
      }
      while (true) {
        sync = workerSync;
        checkpoint = 0;
        for (int i = 0; i < size; i += str_size) {
          evbelix_stride_actor4(i, i + str_size);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
          break;
        }
        evbelix_consume_reinit(counter, ss, rs, null, size, 3);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
      return counter;
    }
    /**
     * Calls actor4 for each index in [from, to), passing that index's result so actor4 can write
     * into it.
     */
    private void evbelix_stride_actor4(int from, int to) {
      L1_L1__S1__S2__S2_L1_Test[] ss = this.ss;
      IIIII_Result[] rs = this.rs;
      for (int i = from; i < to; i++) {
        L1_L1__S1__S2__S2_L1_Test s = ss[i];
        IIIII_Result r = rs[i];
        int trap = r.evbelix_trap;
        s.actor4(r);
      }
    }
    public void purge() {
      ss = null;
      rs = null;
      s = null;
    }
  }

}
