/*
 * Drives the three-actor test class through a runner. A sanity check first runs each actor once on
 * a shared state, then sizes the workload from a trial run's time and allocation. internalRun then
 * starts three worker threads over preallocated arrays of states and results. Each worker walks
 * the arrays in strides and meets the others at a WorkerSync checkpoint after every stride. It
 * then runs the arbiter on its third of the elements, records them and resets them for the next
 * round. The volatile workerSync field hands each round's sync object to all workers, and
 * control.stopping, set after config.time, ends the loop.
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

public final class L1_L1_S2__S1__S2_Test_jcstress extends Runner<IIII_Result> {

  /**
   * Replaced once per round by whichever worker wins tryStartUpdate; volatile so every worker
   * reads the newest instance when a round starts.
   */
  volatile WorkerSync workerSync;

  public L1_L1_S2__S1__S2_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    /**
     * evbelix_sanityCheck_API passes null here; only s and r are used by internalRun.
     */
    L1_L1_S2__S1__S2_Test t;
    L1_L1_S2__S1__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor1(L1_L1_S2__S1__S2_Test t, L1_L1_S2__S1__S2_Test s, IIII_Result r) {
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


  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_L1_S2__S1__S2_Test t;
    L1_L1_S2__S1__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor2(L1_L1_S2__S1__S2_Test t, L1_L1_S2__S1__S2_Test s, IIII_Result r) {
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


  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    L1_L1_S2__S1__S2_Test t;
    L1_L1_S2__S1__S2_Test s;
    IIII_Result r;

    public EvbelixThread_APICheck_actor3(L1_L1_S2__S1__S2_Test t, L1_L1_S2__S1__S2_Test s, IIII_Result r) {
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
   * All three threads share one state and one result, so this is a single concurrent execution.
   * Joins go in actor order and rethrow the first throwable found in that order. The arbiter runs
   * only after every join has returned, and the single outcome is recorded once.
   */
  private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
    L1_L1_S2__S1__S2_Test s = new L1_L1_S2__S1__S2_Test();
    IIII_Result r = new IIII_Result();
    VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
    VoidThread a3 = new EvbelixThread_APICheck_actor3(null, s, r);
    a1.start();
    a2.start();
    a3.start();
    a1.join();
    if (a1.throwable() != null) {
      throw a1.throwable();
    }
    a1.purge();
    a2.join();
    if (a2.throwable() != null) {
      throw a2.throwable();
    }
    a2.purge();
    a3.join();
    if (a3.throwable() != null) {
      throw a3.throwable();
    }
    a3.purge();
    s.arbiter(r);
    counter.record(r, 1);
  }

  /**
   * Unlike the API check, this thread sweeps every element of the arrays and returns the
   * allocation difference measured around the sweep.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_L1_S2__S1__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(L1_L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      // The difference of the two getAllocatedBytes readings is the result later added into
      // stats[0].
      long stat = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - stat;
    }


    private void evbelix_check_actor1(L1_L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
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
    L1_L1_S2__S1__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(L1_L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long stat = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - stat;
    }


    private void evbelix_check_actor2(L1_L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor2();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_L1_S2__S1__S2_Test[] ss;
    IIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(L1_L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long stat = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - stat;
    }


    private void evbelix_check_actor3(L1_L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor3();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Passed to config.adjustStrideCount, which calls runWith with trial sizes and reads the
   * accumulated stats: index 0 collects allocated bytes and index 1 collects elapsed nanoseconds.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<IIII_Result> counter;

    public TestResourceEstimator(Counter<IIII_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] stats) {
      long nStart = System.nanoTime();
      long gStart = AllocProfileSupport.getAllocatedBytes();

      // Fresh state and result objects per element, matching the layout that internalRun builds,
      // so the trial reflects the real run's footprint.
      L1_L1_S2__S1__S2_Test[] ss = new L1_L1_S2__S1__S2_Test[size];
      IIII_Result[] rs = new IIII_Result[size];
      for (int c = 0; c < size; c++) {
        L1_L1_S2__S1__S2_Test s = new L1_L1_S2__S1__S2_Test();
        rs[c] = new IIII_Result();
        ss[c] = s;
      }
      LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
      // Actors run concurrently over the whole array without stride checkpoints; only allocation
      // and time matter here.
      a1.start();
      a2.start();
      a3.start();
      try {
        a1.join();
        stats[0] += a1.result();
        a1.purge();
      } catch (InterruptedException e) {
        // do nothing
      }
      try {
        a2.join();
        stats[0] += a2.result();
        a2.purge();
      } catch (InterruptedException e) {
        // do nothing
      }
      try {
        a3.join();
        stats[0] += a3.result();
        a3.purge();
      } catch (InterruptedException e) {
        // do nothing
      }

      // Arbiter and recording happen after all joins, so each element holds the final values of
      // its three actor calls.
      for (int c = 0; c < size; c++) {
        ss[c].arbiter(rs[c]);
      }

      for (int c = 0; c < size; c++) {
        counter.record(rs[c], 1);
      }

      long nEnd = System.nanoTime();
      long gEnd = AllocProfileSupport.getAllocatedBytes();
      // This adds the full span's allocation on top of the per-thread sums already in stats[0].
      // stats[1] gets wall time from before allocation to after recording.
      stats[0] += (gEnd - gStart);
      stats[1] += (nEnd - nStart);
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  @Override
  public ArrayList<CounterThread<IIII_Result>> internalRun() {
    // Total element count. For example, strideSize 10 with strideCount 5 gives 50 states, all of
    // which every actor touches each round.
    int sizePart = config.strideSize * config.strideCount;
    L1_L1_S2__S1__S2_Test[] ss = new L1_L1_S2__S1__S2_Test[sizePart];
    IIII_Result[] rs = new IIII_Result[sizePart];
    for (int c = 0; c < sizePart; c++) {
      L1_L1_S2__S1__S2_Test s = new L1_L1_S2__S1__S2_Test();
      rs[c] = new IIII_Result();
      ss[c] = s;
    }
    // The first round's sync starts with stopping false and 3 workers, one per actor thread.
    workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
    control.stopping = false;

    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
      }
    }
    ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(3);
    // The third argument is null; the workers use only the arrays.
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    for (CounterThread<IIII_Result> t: threads) {
      t.start();
    }
    // The main thread only sleeps; the workers keep cycling rounds during this time.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
      }
    }
    // Only syncs created after this point carry stopping true. Workers finish the round in
    // progress and one more round on the new sync, then take the final consume branch. The threads
    // are returned without being joined.
    control.stopping = true;
    return threads;
  }

  // consumes this actor's share of the results for the last time, without reinitializing the state
  public static void evbelix_ni_consume_final(Counter<IIII_Result> counter,
                         L1_L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S2_Test s, int sizePart, int index) {
    // Splits the array into three contiguous slices by integer division; each worker passes its
    // own index. With sizePart 50: index 0 covers 0 to 16, index 1 covers 16 to 33, index 2 covers
    // 33 to 50. Each limit equals the next offset, and the last limit is sizePart, so every
    // element is consumed exactly once with no overlap.
    int offset = (index * sizePart) / 3;
    int limit  = ((index + 1) * sizePart) / 3;
    for (int c = offset; c < limit; c++) {
      IIII_Result r = rs[c];
      ss[c].arbiter(r);
      counter.record(r, 1);
    }
  }

  /**
   * Same slicing as the final consume. It runs after the last checkpoint of a round, so all three
   * actors have finished with every element, including those outside this worker's slice.
   */
  public static void evbelix_consume_reinit(Counter<IIII_Result> counter,
                         L1_L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S2_Test s, int sizePart, final int index) {
    int offset = (index * sizePart) / 3;
    int limit  = ((index + 1) * sizePart) / 3;
    for (int c = offset; c < limit; c++) {
      IIII_Result r = rs[c];

      // consume the result
      L1_L1_S2__S1__S2_Test s2 = ss[c];
      s2.arbiter(r);

      // reinit the state
      s2.x1 = 0;
      s2.x2 = 0;
      counter.record(r, 1);

      // clear the result fields
      r.r1 = 0;
      r.r2 = 0;
      r.r3 = 0;
      r.r4 = 0;
    }
  }

  /**
   * Inner class so it can read the runner's config, control and workerSync. Actors 2 and 3 follow
   * the same round structure with indices 1 and 2.
   */
  public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

    L1_L1_S2__S1__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L1_S2__S1__S2_Test s;

    public EvbelixThread_actor1(L1_L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S2_Test s) {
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
      int sizePart = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<IIII_Result> counter;
      counter = new Counter<IIII_Result>();
      if (config.localAffinity) {
        // Each actor binds to its own slot of the affinity map: 0, 1 and 2 for the three actors.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }

      while (true) {
        // Acquire the current workerSync for this round
        final WorkerSync workerSync = L1_L1_S2__S1__S2_Test_jcstress.this.workerSync;

        // Each stride is a checkpoint shared by all 3 actors
        int strideCounter = 0;
        for (int c = 0; c < sizePart; c+= strideSize) {
          evbelix_stride_actor1(c, c + strideSize);

          // The checkpoint value grows by 3 per stride, the same worker count given to the
          // WorkerSync constructor. For example, after the second stride each actor waits at 6.
          strideCounter += 3;

          workerSync.awaitCheckpoint(strideCounter);
        }

        // stopping is fixed when the sync is created. Once it is true, this round's results are
        // consumed without reset and the counter is returned, ending the thread.
        if (workerSync.stopping) {
          // The very last batch of the iteration for the stopped test
          evbelix_ni_consume_final(counter, ss, rs, null, sizePart, 0);
          return counter;
        }

        // Consume the current state of the test
        evbelix_consume_reinit(counter, ss, rs, null, sizePart, 0);

        // Only a worker for which tryStartUpdate returns true creates the next sync, copying the
        // current control.stopping into it. Every worker still calls postUpdate.
        if (workerSync.tryStartUpdate()) {
          // Publish the new workerSync for the next round
          L1_L1_S2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        // Announce we are done with the update
        workerSync.postUpdate();
      }
    }

    /**
     * Runs actor1 on elements from up to, but not including, to. Each element has its own state
     * and result, so strides never share objects.
     */
    private void evbelix_stride_actor1(int from, int to) {
      L1_L1_S2__S1__S2_Test[] ss = this.ss;
      IIII_Result[] rs = this.rs;

      for (int c = from; c < to; c++) {
        L1_L1_S2__S1__S2_Test s = ss[c];
        IIII_Result r = rs[c];
        int t = r.evbelix_trap;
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
  public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

    L1_L1_S2__S1__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L1_S2__S1__S2_Test s;

    public EvbelixThread_actor2(L1_L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S2_Test s) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    /**
     * Identical round protocol to actor1, using affinity slot 1 and consume slice 1.
     */
    private Counter<IIII_Result> evbelix_iteration_actor2() {
      int sizePart = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<IIII_Result> counter;
      counter = new Counter<IIII_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }

      while (true) {
        // Acquire the current workerSync for this round
        final WorkerSync workerSync = L1_L1_S2__S1__S2_Test_jcstress.this.workerSync;

        // Each stride is a checkpoint shared by all 3 actors
        int strideCounter = 0;
        for (int c = 0; c < sizePart; c+= strideSize) {
          evbelix_stride_actor2(c, c + strideSize);

          strideCounter += 3;

          workerSync.awaitCheckpoint(strideCounter);
        }

        if (workerSync.stopping) {
          // The very last batch of the iteration for the stopped test
          evbelix_ni_consume_final(counter, ss, rs, null, sizePart, 1);
          return counter;
        }

        // Consume the current state of the test
        evbelix_consume_reinit(counter, ss, rs, null, sizePart, 1);

        if (workerSync.tryStartUpdate()) {
          // Publish the new workerSync for the next round
          L1_L1_S2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        // Announce we are done with the update
        workerSync.postUpdate();
      }
    }

    /**
     * actor2 only stores to x1, so the result array is not used in this loop.
     */
    private void evbelix_stride_actor2(int from, int to) {
      L1_L1_S2__S1__S2_Test[] ss = this.ss;
      IIII_Result[] rs = this.rs;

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
  public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

    L1_L1_S2__S1__S2_Test[] ss;
    IIII_Result[] rs;
    L1_L1_S2__S1__S2_Test s;

    public EvbelixThread_actor3(L1_L1_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S2_Test s) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    /**
     * Identical round protocol to actor1, using affinity slot 2 and consume slice 2.
     */
    private Counter<IIII_Result> evbelix_iteration_actor3() {
      int sizePart = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<IIII_Result> counter;
      counter = new Counter<IIII_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }

      while (true) {
        // Acquire the current workerSync for this round
        final WorkerSync workerSync = L1_L1_S2__S1__S2_Test_jcstress.this.workerSync;

        // Each stride is a checkpoint shared by all 3 actors
        int strideCounter = 0;
        for (int c = 0; c < sizePart; c+= strideSize) {
          evbelix_stride_actor3(c, c + strideSize);

          strideCounter += 3;

          workerSync.awaitCheckpoint(strideCounter);
        }

        if (workerSync.stopping) {
          // The very last batch of the iteration for the stopped test
          evbelix_ni_consume_final(counter, ss, rs, null, sizePart, 2);
          return counter;
        }

        // Consume the current state of the test
        evbelix_consume_reinit(counter, ss, rs, null, sizePart, 2);

        if (workerSync.tryStartUpdate()) {
          // Publish the new workerSync for the next round
          L1_L1_S2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        // Announce we are done with the update
        workerSync.postUpdate();
      }
    }

    /**
     * actor3 only stores to x2, so the result array is not used in this loop.
     */
    private void evbelix_stride_actor3(int from, int to) {
      L1_L1_S2__S1__S2_Test[] ss = this.ss;
      IIII_Result[] rs = this.rs;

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
}
