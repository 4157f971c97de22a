/*
 * Drives a four-thread concurrency test on L1_L2__S1__S1_S1__S2_Test state objects and counts the
 * IIII_Result outcomes. sanityCheck first runs each of the four actor methods once on one shared
 * state. It then hands the configuration a resource estimator that times batch runs and measures
 * their allocation. internalRun allocates strideCount times strideSize state/result pairs and
 * starts four counter threads. Each thread calls one actor on every pair, stride by stride, and
 * meets the others at WorkerSync checkpoints after each stride. Between rounds each thread runs
 * arbiter on its own quarter of the pairs, records and resets them, and the stopping flag of the
 * round's WorkerSync ends the loop.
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

/**
 * Runner specialised for the four-int result type; the Runner base supplies config and control,
 * which every thread below reads.
 */
public final class L1_L2__S1__S1_S1__S2_Test_jcstress extends Runner<IIII_Result> {
  /**
   * Replaced at the end of each round by whichever actor thread wins tryStartUpdate. It is
   * volatile so that the other threads' read at the top of the next round sees the new object.
   * internalRun installs the first one, with stopping false and four parties.
   */
  volatile WorkerSync workerSync;

  public L1_L2__S1__S1_S1__S2_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
    // Runs the one-shot API check before resource estimation, so a throwable from any actor there
    // propagates before any estimation run starts.
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * One-shot thread for the API check. It calls actor1 once on the shared state and passes r,
   * because actor1 is the only actor that receives the result object.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_L2__S1__S1_S1__S2_Test t;
    L1_L2__S1__S1_S1__S2_Test s;

    IIII_Result r;

    public EvbelixThread_APICheck_actor1(L1_L2__S1__S1_S1__S2_Test t, L1_L2__S1__S1_S1__S2_Test s, IIII_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      // Any exception thrown here is captured by VoidThread and read back through throwable() in
      // evbelix_sanityCheck_API.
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
   * One-shot thread for actor2. It stores r but does not pass it to actor2, and purge clears r
   * along with s.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_L2__S1__S1_S1__S2_Test t;
    L1_L2__S1__S1_S1__S2_Test s;

    IIII_Result r;

    public EvbelixThread_APICheck_actor2(L1_L2__S1__S1_S1__S2_Test t, L1_L2__S1__S1_S1__S2_Test s, IIII_Result r) {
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
   * One-shot thread for actor3, the same shape as the actor2 thread: r is kept but not passed to
   * the actor.
   */
  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    L1_L2__S1__S1_S1__S2_Test t;
    L1_L2__S1__S1_S1__S2_Test s;

    IIII_Result r;

    public EvbelixThread_APICheck_actor3(L1_L2__S1__S1_S1__S2_Test t, L1_L2__S1__S1_S1__S2_Test s, IIII_Result r) {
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
   * One-shot thread for actor4. r is kept but not passed to the actor, and purge drops all three
   * references.
   */
  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    L1_L2__S1__S1_S1__S2_Test t;
    L1_L2__S1__S1_S1__S2_Test s;

    IIII_Result r;

    public EvbelixThread_APICheck_actor4(L1_L2__S1__S1_S1__S2_Test t, L1_L2__S1__S1_S1__S2_Test s, IIII_Result r) {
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
   * All four threads share one state s and one result r. All are started before any is joined, so
   * the actors can overlap.
   */
  private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
    L1_L2__S1__S1_S1__S2_Test s = new L1_L2__S1__S1_S1__S2_Test();
    IIII_Result r = new IIII_Result();

    VoidThread thr1A = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread thr2A = new EvbelixThread_APICheck_actor2(null, s, r);
    VoidThread thr3A = new EvbelixThread_APICheck_actor3(null, s, r);
    VoidThread thr4A = new EvbelixThread_APICheck_actor4(null, s, r);
    thr1A.start();
    thr2A.start();
    thr3A.start();
    thr4A.start();
    // Joins run in order 1 to 4, and the first failing thread in that order rethrows its throwable
    // before the later threads are joined.
    thr1A.join();
    if (thr1A.throwable() != null)
        throw thr1A.throwable();
    thr1A.purge();
    thr2A.join();
    if (thr2A.throwable() != null)
        throw thr2A.throwable();
    thr2A.purge();
    thr3A.join();
    if (thr3A.throwable() != null)
        throw thr3A.throwable();
    thr3A.purge();
    thr4A.join();
    if (thr4A.throwable() != null)
        throw thr4A.throwable();
    thr4A.purge();

    // arbiter runs only after all four joins, so the join happens-before edges make every actor's
    // writes visible to it.
    s.arbiter(r);

    // Exactly one outcome is recorded, with count 1.
    counter.record(r, 1L);
  }

  /**
   * Estimation thread that runs actor1 over all size pairs in one pass and returns the
   * allocated-bytes delta around that loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
     L1_L2__S1__S1_S1__S2_Test[] ss;
     IIII_Result[] rs;
     int size;

    public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      // The byte count is sampled before and after the loop, so setup and thread start-up fall
      // outside the figure this thread returns.
      long before = AllocProfileSupport.getAllocatedBytes();

      evbelix_check_actor1(ss, rs, size);

      return AllocProfileSupport.getAllocatedBytes() - before;
    }

    private void evbelix_check_actor1(L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        // actor1 is the only actor given its matching result object rs[i].
        ss[i].actor1(rs[i]);
      }
    }

    @Override
    public void purge() {
      ss=null;
      rs=null;
    }
  }

  /**
   * Estimation thread for actor2. It walks the same ss array as the other three but never touches
   * rs.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
     L1_L2__S1__S1_S1__S2_Test[] ss;
     IIII_Result[] rs;
     int size;

    public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long before = AllocProfileSupport.getAllocatedBytes();

      evbelix_check_actor2(ss, rs, size);

      return AllocProfileSupport.getAllocatedBytes() - before;
    }

    private void evbelix_check_actor2(L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor2();
      }
    }

    @Override
    public void purge() {
      ss=null;
      rs=null;
    }
  }

  /**
   * Estimation thread for actor3, following the same before/after byte sampling as actor1.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
     L1_L2__S1__S1_S1__S2_Test[] ss;
     IIII_Result[] rs;
     int size;

    public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long before = AllocProfileSupport.getAllocatedBytes();

      evbelix_check_actor3(ss, rs, size);

      return AllocProfileSupport.getAllocatedBytes() - before;
    }

    private void evbelix_check_actor3(L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor3();
      }
    }

    @Override
    public void purge() {
      ss=null;
      rs=null;
    }
  }

  /**
   * Estimation thread for actor4. It returns its allocation delta through LongThread.result().
   */
  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
     L1_L2__S1__S1_S1__S2_Test[] ss;
     IIII_Result[] rs;
     int size;

    public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long before = AllocProfileSupport.getAllocatedBytes();

      evbelix_check_actor4(ss, rs, size);

      return AllocProfileSupport.getAllocatedBytes() - before;
    }

    private void evbelix_check_actor4(L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor4();
      }
    }

    @Override
    public void purge() {
      ss=null;
      rs=null;
    }
  }

  /**
   * Estimator whose runs record their outcomes into the sanity counter passed in. Each runWith
   * call adds allocation to ns[0] and elapsed nanoseconds to ns[1].
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<IIII_Result> counter;

    public TestResourceEstimator(Counter<IIII_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] ns) {
      // Both clocks start before the arrays are built, so pair allocation and thread set-up are
      // included in the whole-call figures.
      long startTime = System.nanoTime();
      long startMem = AllocProfileSupport.getAllocatedBytes();

      L1_L2__S1__S1_S1__S2_Test[] ss = new L1_L2__S1__S1_S1__S2_Test[size];
      IIII_Result[] rs = new IIII_Result[size];
      for (int c = 0; c < size; c++) {
        L1_L2__S1__S1_S1__S2_Test s = new L1_L2__S1__S1_S1__S2_Test();
        IIII_Result r = new IIII_Result();
        rs[c] = r;
        ss[c] = s;
      }


      // Every thread receives the same arrays; all four work on the same pairs, as they do in the
      // real run.
      LongThread thr1A = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread thr2A = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      LongThread thr3A = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
      LongThread thr4A = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
      thr1A.start();
      thr2A.start();
      thr3A.start();
      thr4A.start();
      // Each join is in its own try block. An interrupted join skips that thread's result and
      // purge, and moves on to the next thread.
      try {
        thr1A.join();
        // Per-thread allocation is added to ns[0] as well as the whole-call delta below; for
        // example, thread results 0, 0, 0, 0 and a whole-call delta of 4096 add 4096 to ns[0].
        ns[0] += thr1A.result();
        thr1A.purge();
      } catch (InterruptedException ie) {}
      try {
        thr2A.join();
        ns[0] += thr2A.result();
        thr2A.purge();
      } catch (InterruptedException ie) {}
      try {
        thr3A.join();
        ns[0] += thr3A.result();
        thr3A.purge();
      } catch (InterruptedException ie) {}
      try {
        thr4A.join();
        ns[0] += thr4A.result();
        thr4A.purge();
      } catch (InterruptedException ie) {}

      // Arbitration for all pairs finishes before any pair is recorded, and only after all four
      // joins have been attempted.
      for (int c = 0; c < size; c++) {
        ss[c].arbiter(rs[c]);
      }

      for (int c = 0; c < size; c++) {
        counter.record(rs[c], 1L);
      }

      long stopTime = System.nanoTime();
      long stopMem = AllocProfileSupport.getAllocatedBytes();

      // ns[0] accumulates bytes and ns[1] nanoseconds. Both are added to the existing values, so
      // callers can sum several runs into one array.
      ns[0] += stopMem - startMem;
      ns[1] += stopTime - startTime;
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
    // The estimator is bound to the same counter, so its outcomes are also recorded into the
    // sanity counter.
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  @Override
  public ArrayList<CounterThread<IIII_Result>> internalRun() {
    // Total number of pairs. For example, strideCount 3 and strideSize 4 give 12 pairs, which each
    // thread runs as three strides of four with checkpoints 4, 8 and 12.
    int strideTotal = config.strideCount * config.strideSize;
    L1_L2__S1__S1_S1__S2_Test[] ss = new L1_L2__S1__S1_S1__S2_Test[strideTotal];
    IIII_Result[] rs = new IIII_Result[strideTotal];
    for (int c = 0; c < strideTotal; c++) {
      ss[c] = new L1_L2__S1__S1_S1__S2_Test();
      rs[c] = new IIII_Result();
    }
    // This must be set before the threads start, since each thread reads the field at the top of
    // its first round. It starts with stopping false, so every thread always completes at least
    // one round with reinit.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    // Reset before start. A round winner reads control.stopping when it builds the next
    // WorkerSync.
    control.stopping = false;
    // A failure to bind here is ignored; each actor thread still binds itself to its own
    // affinity-map entry later.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // continue
      }
    }
    ArrayList<CounterThread<IIII_Result>> listT = new ArrayList<>(4);
      // List order matches the quarter number each thread consumes: actor1 takes quarter 0 and
      // actor4 takes quarter 3.
      listT.add(new EvbelixThread_actor1(ss, rs, null));
      listT.add(new EvbelixThread_actor2(ss, rs, null));
      listT.add(new EvbelixThread_actor3(ss, rs, null));
      listT.add(new EvbelixThread_actor4(ss, rs, null));
    for (CounterThread<IIII_Result> t : listT) {
      t.start();
    }
    // Sleeps for config.time milliseconds. With 0 or less the sleep is skipped and stopping is set
    // at once, but the first round still runs to completion.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // Do nothing, we are stopping anyway
      }
    }
    // Threads see this only through the stopping flag of the next WorkerSync a round winner
    // creates, not by reading control directly.
    control.stopping=true;
    // Returns the threads still running. Their results are the per-thread counters returned when
    // they stop.
    return listT;
  }
  /**
   * Final, non-resetting consume. Thread num arbitrates and records its own slice
   * [num*strideTotal/4, (num+1)*strideTotal/4).
   */
  public static void evbelix_ni_consume_final(
                Counter<IIII_Result> counter,
                L1_L2__S1__S1_S1__S2_Test[] ss,
                IIII_Result[] rs,
                L1_L2__S1__S1_S1__S2_Test dummy,
                int strideTotal, int num) {

                // The slices chain end to start, so each index is covered once. For strideTotal 10
                // the bounds are 0, 2, 5, 7, 10, giving quarters of 2, 3, 2 and 3 pairs. The
                // products fit in int only while 4*strideTotal does.
                int strideStart = num * strideTotal / 4;
                int strideEnd = (num + 1) * strideTotal / 4;
      for (int c = strideStart; c < strideEnd; c++) {
        IIII_Result r = rs[c];
        ss[c].arbiter(r);
        counter.record(r, 1L);
      }
  }

  /**
   * Per-round consume for thread num's slice. It arbitrates, records and then zeroes the state and
   * result fields, so the next round starts from a clean state.
   */
  public static void evbelix_consume_reinit(
                  Counter<IIII_Result> counter,
                  L1_L2__S1__S1_S1__S2_Test[] ss,
                  IIII_Result[] rs,
                  L1_L2__S1__S1_S1__S2_Test dummy,
                  int strideTotal, int num) {

                  int strideStart = num * strideTotal / 4;
                  int strideEnd = (num + 1) * strideTotal / 4;
      for (int c = strideStart; c < strideEnd; c++) {
        IIII_Result r = rs[c];
        L1_L2__S1__S1_S1__S2_Test s = ss[c];
        // arbiter must run before x1 and x2 are zeroed, so it judges the state this round's actors
        // left behind.
        s.arbiter(r);
        s.x1 = 0;
        s.x2 = 0;
        // Recording comes before the result fields are cleared, so the counter receives this
        // round's r1 to r4 values.
        counter.record(r, 1L);

        r.r1 = 0;
        r.r2 = 0;
        r.r3 = 0;
        r.r4 = 0;
      }
  }

  /**
   * Main-run worker for actor1. It loops in rounds over all strides and returns its counter when a
   * round's WorkerSync says stop.
   */
  public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
    L1_L2__S1__S1_S1__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L2__S1__S1_S1__S2_Test s;

    public EvbelixThread_actor1(L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1_S1__S2_Test t) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      s = t;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private Counter<IIII_Result> evbelix_iteration_actor1() {
      int strideTotal = config.strideCount * config.strideSize;
      int strideSize = config.strideSize;
      Counter<IIII_Result> counter = new Counter<>();
      if (config.localAffinity) {
        // Binds this thread to entry 0 of the local affinity map; threads 2, 3 and 4 use entries
        // 1, 2 and 3.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }

      while (true) {
        // This round's sync object is read once into a local. The winner can replace the field
        // mid-round, but this thread keeps checkpointing and checking stopping on the same object.
        WorkerSync workerSync = L1_L2__S1__S1_S1__S2_Test_jcstress.this.workerSync;

        int checkpoint = 0;
        // Execute strides
        for (int strideStart = 0; strideStart < strideTotal; strideStart += strideSize) {

          int strideEnd = strideStart + strideSize;
          evbelix_stride_actor1(strideStart, strideEnd);

          // The checkpoint grows by 4, the party count given to WorkerSync, per stride. After
          // stride k every thread waits at 4*k, which keeps the four threads on the same stride.
          checkpoint += 4;
          workerSync.awaitCheckpoint(checkpoint);
        }

        // All strides are done!
        if (workerSync.stopping) {
          // Stopping consumes this thread's quarter 0 without resetting it, then ends the thread
          // with its counter.
          L1_L2__S1__S1_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, strideTotal, 0);
          return counter;
        }

        // Do per-thread consume/reinit work
        L1_L2__S1__S1_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, strideTotal, 0);

        // The thread that wins the update prepares the sync state for the next round
        if (workerSync.tryStartUpdate()) {
          // Only the winning thread builds the next sync, taking the current control.stopping, so
          // all four threads see the same stop decision next round.
          L1_L2__S1__S1_S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }

        // Every thread calls this, including the winner, after the swap has been attempted.
        workerSync.postUpdate();
      }
    }

    /**
     * Runs actor1 on each pair in [strideStart, strideEnd), passing the matching result.
     */
    private void evbelix_stride_actor1(int strideStart, int strideEnd) {
        L1_L2__S1__S1_S1__S2_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        for (int c = strideStart; c < strideEnd; c++) {
          L1_L2__S1__S1_S1__S2_Test s = ss[c];
          IIII_Result r = rs[c];
          int trap = r.evbelix_trap;
          s.actor1(r);
        }
    }

    @Override
    public void purge() {
      ss=null;
          rs=null;
      s = null;
    }
  }
  /**
   * Main-run worker for actor2. Its round loop is the same as actor1's, but it consumes quarter 1.
   */
  public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
    L1_L2__S1__S1_S1__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L2__S1__S1_S1__S2_Test s;

    public EvbelixThread_actor2(L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1_S1__S2_Test t) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      s = t;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<IIII_Result> evbelix_iteration_actor2() {
      int strideTotal = config.strideCount * config.strideSize;
      int strideSize = config.strideSize;
      Counter<IIII_Result> counter = new Counter<>();
      if (config.localAffinity) {
        // actor2 binds to affinity-map entry 1.
        AffinitySupport.bind(config.localAffinityMap[1]);
      }

      while (true) {
        WorkerSync workerSync = L1_L2__S1__S1_S1__S2_Test_jcstress.this.workerSync;

        int checkpoint = 0;
        // Execute strides
        for (int strideStart = 0; strideStart < strideTotal; strideStart += strideSize) {

          int strideEnd = strideStart + strideSize;
          evbelix_stride_actor2(strideStart, strideEnd);

          checkpoint += 4;
          // Same per-stride barrier: the checkpoint reaches 4 times the number of strides done.
          workerSync.awaitCheckpoint(checkpoint);
        }

        // All strides are done!
        if (workerSync.stopping) {
          // Final consume of quarter 1, from strideTotal/4 up to 2*strideTotal/4.
          L1_L2__S1__S1_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, strideTotal, 1);
          return counter;
        }

        // Do per-thread consume/reinit work
        L1_L2__S1__S1_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, strideTotal, 1);

        // The thread that wins the update prepares the sync state for the next round
        if (workerSync.tryStartUpdate()) {
          // Only the thread that wins tryStartUpdate installs the next sync, carrying the current
          // control.stopping.
          L1_L2__S1__S1_S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }

        workerSync.postUpdate();
      }
    }

    private void evbelix_stride_actor2(int strideStart, int strideEnd) {
        L1_L2__S1__S1_S1__S2_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        for (int c = strideStart; c < strideEnd; c++) {
          L1_L2__S1__S1_S1__S2_Test s = ss[c];
          // actor2 takes no result; rs is read only by the consume methods.
          s.actor2();
        }
    }

    @Override
    public void purge() {
      ss=null;
          rs=null;
      s = null;
    }
  }
  /**
   * Main-run worker for actor3. It runs the same round loop and consumes quarter 2.
   */
  public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
    L1_L2__S1__S1_S1__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L2__S1__S1_S1__S2_Test s;

    public EvbelixThread_actor3(L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1_S1__S2_Test t) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      s = t;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    private Counter<IIII_Result> evbelix_iteration_actor3() {
      int strideTotal = config.strideCount * config.strideSize;
      int strideSize = config.strideSize;
      Counter<IIII_Result> counter = new Counter<>();
      if (config.localAffinity) {
        // actor3 binds to affinity-map entry 2.
        AffinitySupport.bind(config.localAffinityMap[2]);
      }

      while (true) {
        WorkerSync workerSync = L1_L2__S1__S1_S1__S2_Test_jcstress.this.workerSync;

        int checkpoint = 0;
        // Execute strides
        for (int strideStart = 0; strideStart < strideTotal; strideStart += strideSize) {

          int strideEnd = strideStart + strideSize;
          evbelix_stride_actor3(strideStart, strideEnd);

          checkpoint += 4;
          workerSync.awaitCheckpoint(checkpoint);
        }

        // All strides are done!
        if (workerSync.stopping) {
          // Final consume of quarter 2, from 2*strideTotal/4 up to 3*strideTotal/4.
          L1_L2__S1__S1_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, strideTotal, 2);
          return counter;
        }

        // Do per-thread consume/reinit work
        L1_L2__S1__S1_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, strideTotal, 2);

        // The thread that wins the update prepares the sync state for the next round
        if (workerSync.tryStartUpdate()) {
          // Next-round sync creation, reached only by the tryStartUpdate winner.
          L1_L2__S1__S1_S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }

        workerSync.postUpdate();
      }
    }

    private void evbelix_stride_actor3(int strideStart, int strideEnd) {
        L1_L2__S1__S1_S1__S2_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        for (int c = strideStart; c < strideEnd; c++) {
          L1_L2__S1__S1_S1__S2_Test s = ss[c];
          // actor3 takes no result object.
          s.actor3();
        }
    }

    @Override
    public void purge() {
      ss=null;
          rs=null;
      s = null;
    }
  }
  /**
   * Main-run worker for actor4. It runs the same round loop and consumes the last quarter.
   */
  public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
    L1_L2__S1__S1_S1__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L2__S1__S1_S1__S2_Test s;

    public EvbelixThread_actor4(L1_L2__S1__S1_S1__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1_S1__S2_Test t) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      s = t;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor4();
    }

    private Counter<IIII_Result> evbelix_iteration_actor4() {
      int strideTotal = config.strideCount * config.strideSize;
      int strideSize = config.strideSize;
      Counter<IIII_Result> counter = new Counter<>();
      if (config.localAffinity) {
        // actor4 binds to affinity-map entry 3.
        AffinitySupport.bind(config.localAffinityMap[3]);
      }

      while (true) {
        WorkerSync workerSync = L1_L2__S1__S1_S1__S2_Test_jcstress.this.workerSync;

        int checkpoint = 0;
        // Execute strides
        for (int strideStart = 0; strideStart < strideTotal; strideStart += strideSize) {

          int strideEnd = strideStart + strideSize;
          evbelix_stride_actor4(strideStart, strideEnd);

          checkpoint += 4;
          workerSync.awaitCheckpoint(checkpoint);
        }

        // All strides are done!
        if (workerSync.stopping) {
          // Final consume of quarter 3, which ends at strideTotal, so this slice absorbs any
          // rounding remainder.
          L1_L2__S1__S1_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, strideTotal, 3);
          return counter;
        }

        // Do per-thread consume/reinit work
        L1_L2__S1__S1_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, strideTotal, 3);

        // The thread that wins the update prepares the sync state for the next round
        if (workerSync.tryStartUpdate()) {
          // Next-round sync creation, reached only by the tryStartUpdate winner.
          L1_L2__S1__S1_S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }

        workerSync.postUpdate();
      }
    }

    private void evbelix_stride_actor4(int strideStart, int strideEnd) {
        L1_L2__S1__S1_S1__S2_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        for (int c = strideStart; c < strideEnd; c++) {
          L1_L2__S1__S1_S1__S2_Test s = ss[c];
          // actor4 takes no result object; its effects reach r only through arbiter.
          s.actor4();
        }
    }

    @Override
    public void purge() {
      ss=null;
          rs=null;
      s = null;
    }
  }
}
