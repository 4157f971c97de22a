/*
 * Drives the test class L1_L1__L2_S2__S1__S2_Test with four concurrent actor threads and tallies
 * the outcomes its arbiter leaves in IIIII_Result objects. sanityCheck first runs the four actors
 * once on a single instance. It then measures allocation and time over batches so the config can
 * adjust its stride count. internalRun builds strideSize × strideCount instance/result pairs,
 * starts one CounterThread per actor and raises control.stopping after config.time milliseconds.
 * The workers step through the shared arrays stride by stride, meeting at a shared volatile
 * WorkerSync. At the end of each round each worker arbitrates, counts and resets its own quarter
 * of the arrays, until a round's sync reports stopping.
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
 * Runner subclass for IIIII_Result; its worker classes are inner (non-static) so they can read
 * config, control and workerSync directly.
 */
public final class L1_L1__L2_S2__S1__S2_Test_jcstress extends Runner<IIIII_Result> {

  /**
   * Shared by all four workers for the current round. Each worker reads it once per round into a
   * local, and the worker that wins tryStartUpdate replaces it, so volatile makes the new instance
   * visible to the others for the next round.
   */
  volatile WorkerSync workerSync;

    public L1_L1__L2_S2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an exception thrown by any actor
        // surfaces before any batch sizing is attempted.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

  /**
   * Runs actor1 once against the single shared instance and result during the API check.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_L1__L2_S2__S1__S2_Test t;
    L1_L1__L2_S2__S1__S2_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor1(L1_L1__L2_S2__S1__S2_Test t, L1_L1__L2_S2__S1__S2_Test s, IIIII_Result r) {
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
        // Called only after a successful join, so the checked instance and result are no longer
        // reachable through the finished thread object.
        t = null;
        s = null;
        r = null;
    }

  }

  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_L1__L2_S2__S1__S2_Test t;
    L1_L1__L2_S2__S1__S2_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor2(L1_L1__L2_S2__S1__S2_Test t, L1_L1__L2_S2__S1__S2_Test s, IIIII_Result r) {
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
    L1_L1__L2_S2__S1__S2_Test t;
    L1_L1__L2_S2__S1__S2_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor3(L1_L1__L2_S2__S1__S2_Test t, L1_L1__L2_S2__S1__S2_Test s, IIIII_Result r) {
        super("EvbelixThread_APICheck_actor3");
        this.t = t;
        this.s = s;
        this.r = r;
    }

    @Override
    public void internalRun() {
      // actor3 is called with no result argument, unlike actor1 and actor2; the same holds for
      // actor4 below.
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
    L1_L1__L2_S2__S1__S2_Test t;
    L1_L1__L2_S2__S1__S2_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor4(L1_L1__L2_S2__S1__S2_Test t, L1_L1__L2_S2__S1__S2_Test s, IIIII_Result r) {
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
   * Runs all four actors concurrently on one fresh instance and one result, then arbitrates and
   * records that single outcome. Threads are joined in order 1 to 4 and the first throwable found
   * is rethrown at once; later threads are then neither joined nor purged, and nothing is
   * recorded.
   */
  private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
    L1_L1__L2_S2__S1__S2_Test s = new L1_L1__L2_S2__S1__S2_Test();
    IIIII_Result r = new IIIII_Result();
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
    } else {
        t1.purge();
    }
    t2.join();
    if (t2.throwable() != null) {
        throw t2.throwable();
    } else {
        t2.purge();
    }
    t3.join();
    if (t3.throwable() != null) {
        throw t3.throwable();
    } else {
        t3.purge();
    }
    t4.join();
    if (t4.throwable() != null) {
        throw t4.throwable();
    } else {
        t4.purge();
    }
    // arbiter runs only after all four joins, so it sees every actor's effects on s and r.
    s.arbiter(r);
    // Records exactly one observation, with weight 1, for this run.
    counter.record(r, 1L);
  }

  /**
   * Resource-check worker that runs actor1 over the first amount pairs and returns the bytes it
   * allocated on its own thread.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_L1__L2_S2__S1__S2_Test[] ss;
    IIIII_Result[] rs;
    int amount;

    public EvbelixThread_ResourceCheck_actor1(L1_L1__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int amount) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = ss;
        this.rs = rs;
        this.amount = amount;
    }

    @Override
    public long internalRun() {
        // Allocated bytes are read before and after the loop on this thread; the difference, e.g.
        // 4096 - 1024 = 3072, becomes this thread's result() for the estimator.
        long startAlloc = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor1(ss, rs, amount);
        long endAlloc = AllocProfileSupport.getAllocatedBytes();
        return endAlloc - startAlloc;
    }

        private void evbelix_check_actor1(L1_L1__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int amount) {
          // amount must not exceed the length of ss or rs; runWith builds both arrays with exactly
          // amount entries.
          for (int i = 0; i < amount; i++) {
            ss[i].actor1(rs[i]);
          }
        }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }

  }

  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_L1__L2_S2__S1__S2_Test[] ss;
    IIIII_Result[] rs;
    int amount;

    public EvbelixThread_ResourceCheck_actor2(L1_L1__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int amount) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = ss;
        this.rs = rs;
        this.amount = amount;
    }

    @Override
    public long internalRun() {
        long startAlloc = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor2(ss, rs, amount);
        long endAlloc = AllocProfileSupport.getAllocatedBytes();
        return endAlloc - startAlloc;
    }

        private void evbelix_check_actor2(L1_L1__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int amount) {
          for (int i = 0; i < amount; i++) {
            ss[i].actor2(rs[i]);
          }
        }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }

  }

  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_L1__L2_S2__S1__S2_Test[] ss;
    IIIII_Result[] rs;
    int amount;

    public EvbelixThread_ResourceCheck_actor3(L1_L1__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int amount) {
        super("EvbelixThread_ResourceCheck_actor3");
        this.ss = ss;
        this.rs = rs;
        this.amount = amount;
    }

    @Override
    public long internalRun() {
        long startAlloc = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor3(ss, rs, amount);
        long endAlloc = AllocProfileSupport.getAllocatedBytes();
        return endAlloc - startAlloc;
    }

        private void evbelix_check_actor3(L1_L1__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int amount) {
          for (int i = 0; i < amount; i++) {
            // Only ss is indexed here, since actor3 takes no result.
            ss[i].actor3();
          }
        }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }

  }

  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    L1_L1__L2_S2__S1__S2_Test[] ss;
    IIIII_Result[] rs;
    int amount;

    public EvbelixThread_ResourceCheck_actor4(L1_L1__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int amount) {
        super("EvbelixThread_ResourceCheck_actor4");
        this.ss = ss;
        this.rs = rs;
        this.amount = amount;
    }

    @Override
    public long internalRun() {
        long startAlloc = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor4(ss, rs, amount);
        long endAlloc = AllocProfileSupport.getAllocatedBytes();
        return endAlloc - startAlloc;
    }

        private void evbelix_check_actor4(L1_L1__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int amount) {
          for (int i = 0; i < amount; i++) {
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
   * Estimator handed to config.adjustStrideCount. Each runWith call executes a full batch of
   * amount instances on four threads and adds the batch's cost into the given resources array.
   */
  private static class TestResourceEstimator implements ResourceEstimator {

    final Counter<IIIII_Result> counter;

    public TestResourceEstimator(Counter<IIIII_Result> counter) {
        this.counter = counter;
    }

    @Override
    public void runWith(int amount, long[] resources) {
      long startTime = System.nanoTime();
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      L1_L1__L2_S2__S1__S2_Test[] ss = new L1_L1__L2_S2__S1__S2_Test[amount];
      IIIII_Result[] rs = new IIIII_Result[amount];
      // All pairs are created before any thread starts, so their allocation is charged to this
      // thread's delta rather than to an actor's.
      for (int c = 0; c < amount; c++) {
        L1_L1__L2_S2__S1__S2_Test s = new L1_L1__L2_S2__S1__S2_Test();
        IIIII_Result r = new IIIII_Result();
        rs[c] = r;
        ss[c] = s;
      }
      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, amount);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, amount);
      LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, amount);
      LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, amount);
      t1.start();
      t2.start();
      t3.start();
      t4.start();
      // If a join is interrupted, that thread's result is not added and the thread is not purged;
      // the remaining threads are still joined.
      try {
          t1.join();
          resources[0] += t1.result();
          t1.purge();
      } catch (InterruptedException e) {}
      try {
          t2.join();
          resources[0] += t2.result();
          t2.purge();
      } catch (InterruptedException e) {}
      try {
          t3.join();
          resources[0] += t3.result();
          t3.purge();
      } catch (InterruptedException e) {}
      try {
          t4.join();
          resources[0] += t4.result();
          t4.purge();
      } catch (InterruptedException e) {}
      // Arbitration follows all four joins, so each arbiter call sees the finished effects of
      // every actor on its pair.
      for (int c = 0; c < amount; c++) {
        ss[c].arbiter(rs[c]);
      }
      for (int c = 0; c < amount; c++) {
        counter.record(rs[c], 1L);
      }
      long endTime = System.nanoTime();
      long endAlloc = AllocProfileSupport.getAllocatedBytes();
      // Adds this thread's own allocation (arrays, pairs, thread objects) on top of the four
      // per-thread figures; e.g. worker totals of 3000 plus 5000 here add 8000 to resources[0].
      resources[0] += endAlloc - startAlloc;
      resources[1] += endTime - startTime;
    }

  }

  private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
    // Batch sizing is driven by the estimator, which records its outcomes into the same counter as
    // the API check.
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Total pairs per round; e.g. strideSize 64 and strideCount 4 give 256 pairs, and each
        // worker steps through them in 4 strides.
        int interval = config.strideSize * config.strideCount;
        L1_L1__L2_S2__S1__S2_Test[] ss = new L1_L1__L2_S2__S1__S2_Test[interval];
        IIIII_Result[] rs = new IIIII_Result[interval];
        // Every pair is created up front and reused in each round; evbelix_consume_reinit zeroes
        // them between rounds instead of reallocating.
        for (int c = 0; c < interval; c++) {
          ss[c] = new L1_L1__L2_S2__S1__S2_Test();
          rs[c] = new IIIII_Result();
        }
        // The first round's sync is built with stopping false, so every worker completes at least
        // one full round before it can return.
        workerSync = new WorkerSync(false, 4, this.config.spinLoopStyle);
        control.stopping = false;
        // Binding is attempted on the calling thread, and any failure is ignored; each worker
        // later binds itself through localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<CounterThread<IIIII_Result>>(4);
        // Each worker gets the same two arrays and null for s; all of its work goes through ss and
        // rs.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIIII_Result> t : threads) t.start();
        // With time 0 or less there is no wait before the stop flag is raised.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {

            }
        }
        // Workers never read control.stopping directly. The flag reaches them only when a later
        // WorkerSync is built from it at the end of a round.
        control.stopping = true;
        // Threads are returned while they may still be running; nothing here joins them.
        return threads;
    }

        /**
         * Final pass for one worker: it arbitrates and records its quarter of the pairs without
         * resetting them, because no further round follows. The chunk bounds use integer division,
         * so for interval 10 the chunks 0 to 3 cover indices 0-1, 2-4, 5-6 and 7-9, each index
         * exactly once.
         */
        public static void evbelix_ni_consume_final(Counter<IIIII_Result> evbelix_localCounter, L1_L1__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S2__S1__S2_Test s, int interval, int chunk) {
          int start = chunk * interval / 4;
          int finish = (chunk + 1) * interval / 4;
          for (int i = start; i < finish; i++) {
            IIIII_Result r = rs[i];
            ss[i].arbiter(r);
            evbelix_localCounter.record(r, 1L);
          }
        }
        /**
         * Uses the same quarter split as evbelix_ni_consume_final, but after recording each pair
         * it zeroes that pair's fields so the next round starts from zero.
         */
        public static void evbelix_consume_reinit(Counter<IIIII_Result> evbelix_localCounter, L1_L1__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S2__S1__S2_Test s, int interval, int chunk) {
          int start = chunk * interval / 4;
          int finish = (chunk + 1) * interval / 4;
          for (int i = start; i < finish; i++) {
            IIIII_Result r = rs[i];
            L1_L1__L2_S2__S1__S2_Test s2 = ss[i];
            s2.arbiter(r);
            // Instance fields are cleared only after arbiter has read them.
            s2.x1 = 0;s2.x2 = 0;
            evbelix_localCounter.record(r, 1L);
            // Results are cleared only after record, so the counted value is the arbitrated one.
            r.r1 = 0;r.r2 = 0;r.r3 = 0;r.r4 = 0;r.r5 = 0;
          }
        }

/**
 * Worker for actor1; after its strides it handles chunk 0 of each consume step.
 */
public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
      L1_L1__L2_S2__S1__S2_Test[] ss;
      IIIII_Result[] rs;
    L1_L1__L2_S2__S1__S2_Test s;

    public EvbelixThread_actor1(L1_L1__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S2__S1__S2_Test s) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

/**
 * Loops over rounds until a round's sync reports stopping, then returns a counter holding this
 * worker's quarter of every round.
 */
private Counter<IIIII_Result> evbelix_iteration_actor1() {
      // Recomputed from config here; it must equal the array length built in internalRun, or the
      // stride loop would index past the arrays.
      final int interval = config.strideSize * config.strideCount;
      final int strideSize = config.strideSize;
      Counter<IIIII_Result> evbelix_localCounter = new Counter<IIIII_Result>();
      if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
      // The sync is captured once per round, so a replacement published by another worker does not
      // affect this round's checkpoints.
      WorkerSync sync = workerSync;
      int phaseCount = 0;
      // phaseCount grows by 4 per stride, matching the 4 given to WorkerSync; with strideCount 4
      // it passes 4, 8, 12 and 16 to awaitCheckpoint.
      for (int a = 0; a < interval; a += strideSize) {
        evbelix_stride_actor1(a, (a + strideSize)); phaseCount += 4;
        sync.awaitCheckpoint(phaseCount);
      }
      // stopping is read from this round's sync rather than from control, so a stop request takes
      // effect only through a sync created after it was raised.
      if (sync.stopping) {
        evbelix_ni_consume_final(evbelix_localCounter, ss, rs, null, interval, 0);
        return evbelix_localCounter;
      } else {
        evbelix_consume_reinit(evbelix_localCounter, ss, rs, null, interval, 0);
        // Only the worker whose tryStartUpdate succeeds publishes the next sync, taking the
        // current control.stopping. Every worker, winner or not, then calls postUpdate on the old
        // sync.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
      }
    }

/**
 * Runs actor1 on pairs a through upto - 1; because interval is a whole number of strides, upto
 * never passes the array end.
 */
private void evbelix_stride_actor1(int a, int upto) {
      L1_L1__L2_S2__S1__S2_Test[] ss = this.ss;
      IIIII_Result[] rs = this.rs;
      for (int c = a; c < upto; c++) {
        L1_L1__L2_S2__S1__S2_Test s = ss[c];
        IIIII_Result r = rs[c];
        int emp = r.evbelix_trap;
        s.actor1(r);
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
 * Worker for actor2, consuming chunk 1; it otherwise follows the same round protocol as actor1's
 * worker.
 */
public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
      L1_L1__L2_S2__S1__S2_Test[] ss;
      IIIII_Result[] rs;
    L1_L1__L2_S2__S1__S2_Test s;

    public EvbelixThread_actor2(L1_L1__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S2__S1__S2_Test s) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

private Counter<IIIII_Result> evbelix_iteration_actor2() {
      final int interval = config.strideSize * config.strideCount;
      final int strideSize = config.strideSize;
      Counter<IIIII_Result> evbelix_localCounter = new Counter<IIIII_Result>();
      if (config.localAffinity) {
            // Each worker binds to its own entry of localAffinityMap, index 1 for this one.
            AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
      WorkerSync sync = workerSync;
      int phaseCount = 0;
      for (int a = 0; a < interval; a += strideSize) {
        evbelix_stride_actor2(a, (a + strideSize)); phaseCount += 4;
        sync.awaitCheckpoint(phaseCount);
      }
      if (sync.stopping) {
        evbelix_ni_consume_final(evbelix_localCounter, ss, rs, null, interval, 1);
        return evbelix_localCounter;
      } else {
        evbelix_consume_reinit(evbelix_localCounter, ss, rs, null, interval, 1);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
      }
    }

private void evbelix_stride_actor2(int a, int upto) {
      L1_L1__L2_S2__S1__S2_Test[] ss = this.ss;
      IIIII_Result[] rs = this.rs;
      for (int c = a; c < upto; c++) {
        L1_L1__L2_S2__S1__S2_Test s = ss[c];
        IIIII_Result r = rs[c];
        int emp = r.evbelix_trap;
        s.actor2(r);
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
 * Worker for actor3, consuming chunk 2; its strides call actor3 without a result argument.
 */
public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
      L1_L1__L2_S2__S1__S2_Test[] ss;
      IIIII_Result[] rs;
    L1_L1__L2_S2__S1__S2_Test s;

    public EvbelixThread_actor3(L1_L1__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S2__S1__S2_Test s) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

private Counter<IIIII_Result> evbelix_iteration_actor3() {
      final int interval = config.strideSize * config.strideCount;
      final int strideSize = config.strideSize;
      Counter<IIIII_Result> evbelix_localCounter = new Counter<IIIII_Result>();
      if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
      }
      while (true) {
      WorkerSync sync = workerSync;
      int phaseCount = 0;
      for (int a = 0; a < interval; a += strideSize) {
        evbelix_stride_actor3(a, (a + strideSize)); phaseCount += 4;
        sync.awaitCheckpoint(phaseCount);
      }
      if (sync.stopping) {
        evbelix_ni_consume_final(evbelix_localCounter, ss, rs, null, interval, 2);
        return evbelix_localCounter;
      } else {
        evbelix_consume_reinit(evbelix_localCounter, ss, rs, null, interval, 2);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
      }
    }

private void evbelix_stride_actor3(int a, int upto) {
      L1_L1__L2_S2__S1__S2_Test[] ss = this.ss;
      IIIII_Result[] rs = this.rs;
      for (int c = a; c < upto; c++) {
        L1_L1__L2_S2__S1__S2_Test s = ss[c];
        s.actor3();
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
 * Worker for actor4, consuming chunk 3; like actor3's worker, it passes no result to its actor.
 */
public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
      L1_L1__L2_S2__S1__S2_Test[] ss;
      IIIII_Result[] rs;
    L1_L1__L2_S2__S1__S2_Test s;

    public EvbelixThread_actor4(L1_L1__L2_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L2_S2__S1__S2_Test s) {
        super("EvbelixThread_actor4");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor4();
    }

private Counter<IIIII_Result> evbelix_iteration_actor4() {
      final int interval = config.strideSize * config.strideCount;
      final int strideSize = config.strideSize;
      Counter<IIIII_Result> evbelix_localCounter = new Counter<IIIII_Result>();
      if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[3]);
      }
      while (true) {
      WorkerSync sync = workerSync;
      int phaseCount = 0;
      for (int a = 0; a < interval; a += strideSize) {
        evbelix_stride_actor4(a, (a + strideSize)); phaseCount += 4;
        sync.awaitCheckpoint(phaseCount);
      }
      if (sync.stopping) {
        evbelix_ni_consume_final(evbelix_localCounter, ss, rs, null, interval, 3);
        return evbelix_localCounter;
      } else {
        evbelix_consume_reinit(evbelix_localCounter, ss, rs, null, interval, 3);
        // Any of the four workers may win tryStartUpdate; the replacement sync is built the same
        // way whichever one wins.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
      }
    }

private void evbelix_stride_actor4(int a, int upto) {
      L1_L1__L2_S2__S1__S2_Test[] ss = this.ss;
      IIIII_Result[] rs = this.rs;
      for (int c = a; c < upto; c++) {
        L1_L1__L2_S2__S1__S2_Test s = ss[c];
        s.actor4();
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
