/*
 * Drives the three actors of S1__S1_L2_L3__S3_S2_Test and counts the outcomes the arbiter reports.
 * sanityCheck runs each actor once on real threads and then lets the config size the stride count
 * from timed trial runs. internalRun builds every state and result pair up front, starts one
 * worker per actor and returns them still running, setting control.stopping after config.time
 * milliseconds. Workers walk the strides in step at WorkerSync checkpoints. Between rounds each
 * worker scores and resets its own third of the pairs, and one of them installs the next sync,
 * which carries the stop request.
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

/**
 * Only actor2 and the arbiter are handed a result object. The runner itself touches result fields
 * only to zero them between rounds.
 */
public final class S1__S1_L2_L3__S3_S2_Test_evbelix extends Runner<IIIII_Result> {

  /**
   * This is volatile because workers replace it between rounds and all of them must see the new
   * sync.
   */
  volatile WorkerSync workerSync;

  /**
   * argc is handed to Runner. The config field read by every method below is inherited from there,
   * not stored here.
   */
  public S1__S1_L2_L3__S3_S2_Test_evbelix(ForkedTestConfig argc) {
    super(argc);
  }

 /**
  * The API check comes first and may throw, in which case resource sizing never runs. Both checks
  * record their outcomes into the same counter.
  */
 public void sanityCheck(Counter<IIIII_Result> evbelix_results) throws Throwable {
   evbelix_sanityCheck_API(evbelix_results);
   evbelix_sanityCheck_Resource(evbelix_results);
 }

 /**
  * Wraps one call of actor1 in its own VoidThread for the API check. The fields are set once in
  * the constructor and cleared by purge, after which internalRun would find s null.
  */
 static private class EvbelixThread_APICheck_actor1 extends VoidThread {
   S1__S1_L2_L3__S3_S2_Test t;
   S1__S1_L2_L3__S3_S2_Test s;
   IIIII_Result r;

   public EvbelixThread_APICheck_actor1(S1__S1_L2_L3__S3_S2_Test t, S1__S1_L2_L3__S3_S2_Test s, IIIII_Result r) {
     super("EvbelixThread_APICheck_actor1");
     this.t = t;
     this.s = s;
     this.r = r;
   }

   /**
    * The caller later asks throwable() whether this call failed.
    */
   public void internalRun() {
     s.actor1();
   }

   /**
    * Clearing the references lets the test instance and result be collected even while the thread
    * object itself is still referenced.
    */
   public void purge() {
     t = null;
     s = null;
     r = null;
   }
 }

 /**
  * Same shape as the actor1 wrapper, but it passes the shared result r to actor2.
  */
 static private class EvbelixThread_APICheck_actor2 extends VoidThread {
   S1__S1_L2_L3__S3_S2_Test t;
   S1__S1_L2_L3__S3_S2_Test s;
   IIIII_Result r;

   public EvbelixThread_APICheck_actor2(S1__S1_L2_L3__S3_S2_Test t, S1__S1_L2_L3__S3_S2_Test s, IIIII_Result r) {
     super("EvbelixThread_APICheck_actor2");
     this.t = t;
     this.s = s;
     this.r = r;
   }

   public void internalRun() {
     s.actor2(r);
   }

   public void purge() {
     t = null;
     s = null;
     r = null;
   }
 }

 /**
  * Same shape again for actor3, which takes no result.
  */
 static private class EvbelixThread_APICheck_actor3 extends VoidThread {
   S1__S1_L2_L3__S3_S2_Test t;
   S1__S1_L2_L3__S3_S2_Test s;
   IIIII_Result r;

   public EvbelixThread_APICheck_actor3(S1__S1_L2_L3__S3_S2_Test t, S1__S1_L2_L3__S3_S2_Test s, IIIII_Result r) {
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
   * This runs each actor once on one fresh instance, each in its own thread. The threads are
   * joined in actor order and the first failure found is rethrown before the arbiter runs and one
   * result is recorded.
   */
  private void evbelix_sanityCheck_API(Counter<IIIII_Result> evbelix_results) throws Throwable {
    // A fresh instance and result give the same zeroed starting point that consume_reinit restores
    // between rounds.
    S1__S1_L2_L3__S3_S2_Test t = new S1__S1_L2_L3__S3_S2_Test();
    IIIII_Result r = new IIIII_Result();
    // All three wrappers share t and r, so whatever actor2 and later the arbiter put into r ends
    // up in the one result that is recorded.
    VoidThread evbelix_thread_actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
    VoidThread evbelix_thread_actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
    VoidThread evbelix_thread_actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
    // Starting order does not fix running order, and the three actors may overlap in any way the
    // scheduler allows.
    evbelix_thread_actor1.start();
    evbelix_thread_actor2.start();
    evbelix_thread_actor3.start();
    evbelix_thread_actor1.join();
    if (evbelix_thread_actor1.throwable() != null) {
      throw evbelix_thread_actor1.throwable();
    }
    // Purge runs only after a successful join. A thread that threw keeps its references.
    evbelix_thread_actor1.purge();
    evbelix_thread_actor2.join();
    if (evbelix_thread_actor2.throwable() != null) {
      throw evbelix_thread_actor2.throwable();
    }
    evbelix_thread_actor2.purge();
    evbelix_thread_actor3.join();
    if (evbelix_thread_actor3.throwable() != null) {
      throw evbelix_thread_actor3.throwable();
    }
    evbelix_thread_actor3.purge();
    t.arbiter(r);
    evbelix_results.record(r, 1);
  }

  /**
   * Runs actor1 across every instance in one unbroken pass, with no strides or checkpoints, so the
   * estimator sees the plain cost of the actor loop.
   */
  static private class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    S1__S1_L2_L3__S3_S2_Test[] ss;
    IIIII_Result[] rs;
    /**
     * The number of leading entries of ss to run. runWith passes the full array length.
     */
    int ssize;

    public EvbelixThread_ResourceCheck_actor1(S1__S1_L2_L3__S3_S2_Test[] ss, IIIII_Result[] rs, int ssize) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.ssize = ssize;
    }

    /**
     * Only bytes allocated while this thread runs the actor loop are counted.
     */
    public long internalRun() {
      long startMem = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, ssize);
      return AllocProfileSupport.getAllocatedBytes() - startMem;
    }

    /**
     * ss[i] must be non-null for every i below size. runWith fills every slot before it starts the
     * threads.
     */
    private void evbelix_check_actor1(S1__S1_L2_L3__S3_S2_Test[] ss, IIIII_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor1();
      }
    }

    /**
     * ssize is a primitive and stays as it is. Only the array references are dropped.
     */
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Same as the actor1 resource thread, but it passes rs[i] so that actor2 writes into the result
   * paired with each instance.
   */
  static private class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    S1__S1_L2_L3__S3_S2_Test[] ss;
    IIIII_Result[] rs;
    int ssize;

    public EvbelixThread_ResourceCheck_actor2(S1__S1_L2_L3__S3_S2_Test[] ss, IIIII_Result[] rs, int ssize) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.ssize = ssize;
    }

    public long internalRun() {
      long startMem = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, ssize);
      return AllocProfileSupport.getAllocatedBytes() - startMem;
    }

    private void evbelix_check_actor2(S1__S1_L2_L3__S3_S2_Test[] ss, IIIII_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor2(rs[i]);
      }
    }

    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Same as the actor1 resource thread, for actor3.
   */
  static private class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    S1__S1_L2_L3__S3_S2_Test[] ss;
    IIIII_Result[] rs;
    int ssize;

    public EvbelixThread_ResourceCheck_actor3(S1__S1_L2_L3__S3_S2_Test[] ss, IIIII_Result[] rs, int ssize) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.ssize = ssize;
    }

    public long internalRun() {
      long startMem = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, ssize);
      return AllocProfileSupport.getAllocatedBytes() - startMem;
    }

    private void evbelix_check_actor3(S1__S1_L2_L3__S3_S2_Test[] ss, IIIII_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor3();
      }
    }

    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * runWith is its only method. Each call performs one complete trial run of ssize instances and
   * records every outcome in the counter given at construction.
   */
  static private class TestResourceEstimator implements ResourceEstimator {
    final Counter<IIIII_Result> counter;
    public TestResourceEstimator(Counter<IIIII_Result> counter) {
      this.counter = counter;
    }
    /**
     * trackers[0] collects the allocation of each worker thread plus the total for the whole call.
     * trackers[1] collects the elapsed nanoseconds.
     */
    public void runWith(int ssize, long[] trackers) {
      // Time and allocation are sampled before the arrays are built, so setup and scoring fall
      // inside the measured window.
      long startTime = System.nanoTime();
      long startMem = AllocProfileSupport.getAllocatedBytes();
      // With ssize 0 the arrays are empty and every loop is skipped, so only thread start and join
      // costs are measured.
      S1__S1_L2_L3__S3_S2_Test[] ss = new S1__S1_L2_L3__S3_S2_Test[ssize];
      IIIII_Result[] rs = new IIIII_Result[ssize];
      for (int i = 0; i < ssize; i++) {
        S1__S1_L2_L3__S3_S2_Test s = new S1__S1_L2_L3__S3_S2_Test();
        IIIII_Result r = new IIIII_Result();
        ss[i] = s;
        rs[i] = r;
      }
      // All three threads get the same arrays and each runs its actor on every instance, so
      // instance i sees all three actors race.
      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, ssize);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, ssize);
      LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, ssize);
      t1.start();
      t2.start();
      t3.start();
      // If the join is interrupted, that thread's allocation is not added and it is not purged.
      try {
        t1.join();
        // result() is the allocation delta that the thread's internalRun returned.
        trackers[0] += t1.result();
        t1.purge();
      } catch (InterruptedException e) { }
      try {
        t2.join();
        trackers[0] += t2.result();
        t2.purge();
      } catch (InterruptedException e) { }
      try {
        t3.join();
        trackers[0] += t3.result();
        t3.purge();
      } catch (InterruptedException e) { }
      // The arbiter runs only after all three joins, so it sees the final values the actors left.
      for (int i = 0; i < ssize; i++) {
        ss[i].arbiter(rs[i]);
      }
      for (int i = 0; i < ssize; i++) {
        counter.record(rs[i], 1);
      }
      long stopTime = System.nanoTime();
      long stopMem = AllocProfileSupport.getAllocatedBytes();
      trackers[0] += (stopMem - startMem);
      // trackers[1] grows by the wall-clock nanoseconds of the whole call, including thread
      // startup.
      trackers[1] += (stopTime - startTime);
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> evbelix_results) throws Throwable {
    // The estimator shares evbelix_results, so outcomes from the sizing runs are counted alongside
    // the one from the API check.
    config.adjustStrideCount(new TestResourceEstimator(evbelix_results));
  }

  public ArrayList<CounterThread<IIIII_Result>> internalRun() {
    // Every instance for all strides is allocated up front, strideSize times strideCount of them,
    // so the measured loop itself does not allocate.
    S1__S1_L2_L3__S3_S2_Test[] ss = new S1__S1_L2_L3__S3_S2_Test[config.strideSize * config.strideCount];
    // ss[i] and rs[i] always belong together, for every stride and every round.
    IIIII_Result[] rs = new IIIII_Result[config.strideSize * config.strideCount];
    // With strideSize 100 and strideCount 4 this builds 400 pairs, which each round treats as four
    // strides of 100.
    for (int i = 0; i < config.strideSize * config.strideCount; i++) {
      S1__S1_L2_L3__S3_S2_Test s = new S1__S1_L2_L3__S3_S2_Test();
      IIIII_Result r = new IIIII_Result();
      ss[i] = s;
      rs[i] = r;
    }
    // The first sync is created with stopping false, so each worker runs at least one full round
    // even when config.time is zero or less.
    workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
    // The stop flag is cleared before the workers start, so a value left from an earlier run
    // cannot end this one early.
    control.stopping = false;
    if (config.localAffinity) {
      try {
        // Failure to bind is ignored, and the run continues unbound.
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // Do nothing
      }
    }
    // One worker per actor, listed in actor order.
    ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList(3);
    // All three workers share the same two arrays, so a given index is one instance that the three
    // actors race on.
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    // Each worker starts on the first sync at once. Nothing here waits for the workers to be
    // ready.
    for (CounterThread<IIIII_Result> t : threads) {
      t.start();
    }
    if (config.time > 0) {
      try {
        // An interrupt only cuts the wait short, and the stop request below is raised either way.
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
      }
    }
    // The threads are returned while still running. The caller is left to join them and collect
    // their counters.
    control.stopping = true;
    return threads;
  }

  /**
   * The arbiter fills rs[i] from the state the actors left, and that result is counted as is. The
   * product (num + 1) * stride_size is formed before the division, so it must fit in an int.
   */
  static public void evbelix_ni_consume_final(Counter<IIIII_Result> evbelix_consumer, S1__S1_L2_L3__S3_S2_Test[] ss, IIIII_Result[] rs, S1__S1_L2_L3__S3_S2_Test t, int stride_size, int num) {
    // Each of the three workers takes its own third of the stride. With stride_size 10 the bounds
    // are 0–3, 3–6 and 6–10, so integer division covers every index exactly once and the last
    // third absorbs the remainder.
    for (int i = (num) * stride_size / 3; i < (num + 1) * stride_size / 3; i++) {
      IIIII_Result r = rs[i];
      ss[i].arbiter(r);
      evbelix_consumer.record(r, 1);
    }
  }

 /**
  * Uses the same thirds as consume_final, so across the three workers every instance is scored and
  * reset exactly once per round.
  */
 static public void evbelix_consume_reinit(Counter<IIIII_Result> evbelix_consumer, S1__S1_L2_L3__S3_S2_Test[] ss, IIIII_Result[] rs, S1__S1_L2_L3__S3_S2_Test t, int stride_size, int num) {
   // The arbiter must read the state before it is zeroed, and the result must be recorded before
   // its fields are cleared. Otherwise the count would hold zeros instead of the outcome the
   // actors produced.
   for (int i = (num) * stride_size / 3; i < (num + 1) * stride_size / 3; i++) {
     IIIII_Result r = rs[i];
     S1__S1_L2_L3__S3_S2_Test s = ss[i];
     s.arbiter(r);
     // Resetting the state and the results lets the same instances be reused in the next round
     // without allocating again.
     s.x1 = 0;
     s.x2 = 0;
     s.x3 = 0;
     evbelix_consumer.record(r, 1);
     // All five result fields are zeroed, so a field that the next round does not write cannot
     // carry over an old value.
     r.r1 = 0;
     r.r2 = 0;
     r.r3 = 0;
     r.r4 = 0;
     r.r5 = 0;
   }
 }

  /**
   * An inner rather than static class, so it can read the runner's config, control and workerSync.
   * internalRun returns this worker's outcome counter when it stops.
   */
  public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
    S1__S1_L2_L3__S3_S2_Test[] ss;
    IIIII_Result[] rs;
    /**
     * internalRun always passes null here.
     */
    S1__S1_L2_L3__S3_S2_Test t;

    public EvbelixThread_actor1(S1__S1_L2_L3__S3_S2_Test[] ss, IIIII_Result[] rs, S1__S1_L2_L3__S3_S2_Test t) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.t = t;
    }

    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private Counter<IIIII_Result> evbelix_iteration_actor1() {
      // Despite its name, this is the total instance count for a round, strideSize times
      // strideCount, and it bounds the stride loop.
      int strideSize = config.strideSize * config.strideCount;
      // This holds the length of one stride and is used as the loop step.
      int strideMask = config.strideSize;
      // Each worker counts into its own Counter, and no other thread records into it.
      Counter<IIIII_Result> evbelix_consumer = new Counter<IIIII_Result>();
      if (config.localAffinity) {
        // Each actor binds to its own slot in localAffinityMap: index 0, 1 or 2.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        // workerSync is read once per round so that every stride in the round waits on the same
        // sync, even after another worker has installed a new one.
        WorkerSync sync = workerSync;
        // With strideCount 4 the checkpoint targets are 3, 6, 9 and 12. They restart from 0 each
        // round, along with the sync.
        int checks = 0;
        // c steps through 0, strideSize, 2 × strideSize and so on. The total is a multiple of
        // strideSize, so the last stride ends exactly at the array end.
        for (int c = 0; c < strideSize; c += strideMask) {
          evbelix_stride_actor1(c, c + strideMask);
          // The checkpoint target grows by 3 for each stride, one per worker. All three threads
          // finish stride k before any thread starts stride k + 1.
          sync.awaitCheckpoint(checks += 3);
        }
        // Stop is checked only after a full round, so the last round's results are still consumed
        // by the final pass below.
        if (sync.stopping) {
          break;
        }
        // This runs only after the last checkpoint of the round, when every actor has finished
        // every stride, so the arbiter reads state that no actor is still writing. Worker 0
        // handles indices from 0 up to one third of the total.
        S1__S1_L2_L3__S3_S2_Test_evbelix.evbelix_consume_reinit(evbelix_consumer, ss, rs, null, strideSize, 0);
        // Only the worker that wins tryStartUpdate replaces the sync. The new sync copies
        // control.stopping, which is how a stop request reaches the workers at the next round.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        // Every worker calls postUpdate, whether or not it won, after its own reinit and before it
        // rereads workerSync at the top of the loop.
        sync.postUpdate();
      }
      // The final pass records results without resetting, because no further round will reuse the
      // instances.
      S1__S1_L2_L3__S3_S2_Test_evbelix.evbelix_ni_consume_final(evbelix_consumer, ss, rs, null, strideSize, 0);
      // The counter is handed back through internalRun to whatever joins this thread.
      return evbelix_consumer;
    }

    /**
     * Runs actor1 on the half-open range from start to end of the shared array.
     */
    private void evbelix_stride_actor1(int start, int end) {
      S1__S1_L2_L3__S3_S2_Test[] ss = this.ss;
      IIIII_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
      ss[c].actor1();
      }
    }

    public void purge() {
      ss = null;
      rs = null;
      t = null;
    }
  }

  /**
   * Same round protocol as actor1, with affinity slot 1 and the middle third of each round's
   * instances.
   */
  public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
    S1__S1_L2_L3__S3_S2_Test[] ss;
    IIIII_Result[] rs;
    S1__S1_L2_L3__S3_S2_Test t;

    public EvbelixThread_actor2(S1__S1_L2_L3__S3_S2_Test[] ss, IIIII_Result[] rs, S1__S1_L2_L3__S3_S2_Test t) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.t = t;
    }

    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<IIIII_Result> evbelix_iteration_actor2() {
      int strideSize = config.strideSize * config.strideCount;
      int strideMask = config.strideSize;
      Counter<IIIII_Result> evbelix_consumer = new Counter<IIIII_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        WorkerSync sync = workerSync;
        int checks = 0;
        for (int c = 0; c < strideSize; c += strideMask) {
          evbelix_stride_actor2(c, c + strideMask);
          sync.awaitCheckpoint(checks += 3);
        }
        if (sync.stopping) {
          break;
        }
        // With 400 instances, worker 1 scores and resets indices 133 to 265.
        S1__S1_L2_L3__S3_S2_Test_evbelix.evbelix_consume_reinit(evbelix_consumer, ss, rs, null, strideSize, 1);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
      S1__S1_L2_L3__S3_S2_Test_evbelix.evbelix_ni_consume_final(evbelix_consumer, ss, rs, null, strideSize, 1);
      return evbelix_consumer;
    }

    private void evbelix_stride_actor2(int start, int end) {
      S1__S1_L2_L3__S3_S2_Test[] ss = this.ss;
      IIIII_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
        S1__S1_L2_L3__S3_S2_Test s = ss[c];
        IIIII_Result r = rs[c];
        int ret = r.evbelix_trap;
      // actor2 writes into the result paired with its instance, rs[c].
      s.actor2(r);
      }
    }

    public void purge() {
      ss = null;
      rs = null;
      t = null;
    }
  }

  /**
   * Same protocol again, with affinity slot 2 and the last third, which also takes any remainder.
   */
  public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
    S1__S1_L2_L3__S3_S2_Test[] ss;
    IIIII_Result[] rs;
    S1__S1_L2_L3__S3_S2_Test t;

    public EvbelixThread_actor3(S1__S1_L2_L3__S3_S2_Test[] ss, IIIII_Result[] rs, S1__S1_L2_L3__S3_S2_Test t) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.t = t;
    }

    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    private Counter<IIIII_Result> evbelix_iteration_actor3() {
      int strideSize = config.strideSize * config.strideCount;
      int strideMask = config.strideSize;
      Counter<IIIII_Result> evbelix_consumer = new Counter<IIIII_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }
      while (true) {
        WorkerSync sync = workerSync;
        int checks = 0;
        for (int c = 0; c < strideSize; c += strideMask) {
          evbelix_stride_actor3(c, c + strideMask);
          sync.awaitCheckpoint(checks += 3);
        }
        if (sync.stopping) {
          break;
        }
        // With 400 instances, worker 2 covers indices 266 to 399, one more than each of the other
        // two.
        S1__S1_L2_L3__S3_S2_Test_evbelix.evbelix_consume_reinit(evbelix_consumer, ss, rs, null, strideSize, 2);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
      S1__S1_L2_L3__S3_S2_Test_evbelix.evbelix_ni_consume_final(evbelix_consumer, ss, rs, null, strideSize, 2);
      return evbelix_consumer;
    }

    private void evbelix_stride_actor3(int start, int end) {
      S1__S1_L2_L3__S3_S2_Test[] ss = this.ss;
      IIIII_Result[] rs = this.rs;
      for (int c = start; c < end; c++) {
      ss[c].actor3();
      }
    }

    public void purge() {
      ss = null;
      rs = null;
      t = null;
    }
  }

}
