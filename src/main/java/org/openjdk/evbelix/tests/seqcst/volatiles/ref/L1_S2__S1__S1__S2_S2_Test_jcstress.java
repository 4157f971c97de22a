/*
 * Runs the four actor methods of L1_S2__S1__S1__S2_S2_Test at the same time on four threads and
 * counts the outcomes that its arbiter leaves in LLL_Result objects. sanityCheck first runs each
 * actor once on one shared instance and rethrows any thread failure. It then hands a timed,
 * allocation-measuring trial run to the config through TestResourceEstimator. internalRun builds
 * stride instance/result pairs, starts the four EvbelixThread workers and raises control.stopping
 * after config.time milliseconds. Each worker walks the whole array batch by batch, meeting the
 * others at WorkerSync checkpoints, then arbitrates, records and resets its own quarter of the
 * pairs, round after round, until a round runs under a barrier marked stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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

public final class L1_S2__S1__S1__S2_S2_Test_jcstress extends Runner<LLL_Result> {

  /**
   * Barrier shared by the four workers for the current round. It is volatile because one worker
   * replaces it between rounds and the others read the new one at the top of their next loop
   * iteration.
   */
  volatile WorkerSync workerSync;

  public L1_S2__S1__S1__S2_S2_Test_jcstress(ForkedTestConfig c) {
    super(c);
  }

  @Override
  public void sanityCheck(Counter<LLL_Result> c) throws Throwable {
    evbelix_sanityCheck_API(c);
    evbelix_sanityCheck_Resource(c);
  }

  /**
   * Runs actor1 once on the shared instance, passing the shared result. The other APICheck threads
   * differ only in which actor they call, and actors 2 to 4 take no result.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_S2__S1__S1__S2_S2_Test t;
    L1_S2__S1__S1__S2_S2_Test s;
    LLL_Result r;

    public EvbelixThread_APICheck_actor1(L1_S2__S1__S1__S2_S2_Test t, L1_S2__S1__S1__S2_S2_Test s, LLL_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t;
      this.s = s;
      this.r = r;
    }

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
    L1_S2__S1__S1__S2_S2_Test t;
    L1_S2__S1__S1__S2_S2_Test s;
    LLL_Result r;

    public EvbelixThread_APICheck_actor2(L1_S2__S1__S1__S2_S2_Test t, L1_S2__S1__S1__S2_S2_Test s, LLL_Result r) {
      super("EvbelixThread_APICheck_actor2");
      this.t = t;
      this.s = s;
      this.r = r;
    }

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
    L1_S2__S1__S1__S2_S2_Test t;
    L1_S2__S1__S1__S2_S2_Test s;
    LLL_Result r;

    public EvbelixThread_APICheck_actor3(L1_S2__S1__S1__S2_S2_Test t, L1_S2__S1__S1__S2_S2_Test s, LLL_Result r) {
      super("EvbelixThread_APICheck_actor3");
      this.t = t;
      this.s = s;
      this.r = r;
    }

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
    L1_S2__S1__S1__S2_S2_Test t;
    L1_S2__S1__S1__S2_S2_Test s;
    LLL_Result r;

    public EvbelixThread_APICheck_actor4(L1_S2__S1__S1__S2_S2_Test t, L1_S2__S1__S1__S2_S2_Test s, LLL_Result r) {
      super("EvbelixThread_APICheck_actor4");
      this.t = t;
      this.s = s;
      this.r = r;
    }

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
   * All four threads start before any is joined, so the actors can overlap on the one instance.
   * Joins go in order 1 to 4 and rethrow the first failure found in that order, so a later
   * thread's error surfaces only if the earlier ones succeeded. The arbiter runs only after all
   * four joins, and that single outcome is recorded once.
   */
  private void evbelix_sanityCheck_API(Counter<LLL_Result> c) throws Throwable {
    L1_S2__S1__S1__S2_S2_Test test = new L1_S2__S1__S1__S2_S2_Test();
    LLL_Result r = new LLL_Result();
    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
    VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
    VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, r);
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
    test.arbiter(r);
    c.record(r, 1);
  }

  /**
   * Runs actor1 over the first size pairs and returns the bytes allocated while doing so, taken as
   * the difference between two AllocProfileSupport readings around the loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_S2__S1__S1__S2_S2_Test[] ss;
    LLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1__S2_S2_Test[] ss, LLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    public long internalRun() {
      long befCounted = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - befCounted;
    }

    private void evbelix_check_actor1(L1_S2__S1__S1__S2_S2_Test[] ss, LLL_Result[] rs, int size) {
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
    L1_S2__S1__S1__S2_S2_Test[] ss;
    LLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1__S2_S2_Test[] ss, LLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    public long internalRun() {
      long befCounted = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - befCounted;
    }

    private void evbelix_check_actor2(L1_S2__S1__S1__S2_S2_Test[] ss, LLL_Result[] rs, int size) {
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
    L1_S2__S1__S1__S2_S2_Test[] ss;
    LLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1__S2_S2_Test[] ss, LLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    public long internalRun() {
      long befCounted = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - befCounted;
    }

    private void evbelix_check_actor3(L1_S2__S1__S1__S2_S2_Test[] ss, LLL_Result[] rs, int size) {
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

  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    L1_S2__S1__S1__S2_S2_Test[] ss;
    LLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1__S2_S2_Test[] ss, LLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    public long internalRun() {
      long befCounted = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - befCounted;
    }

    private void evbelix_check_actor4(L1_S2__S1__S1__S2_S2_Test[] ss, LLL_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        ss[i].actor4();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<LLL_Result> c;

    public TestResourceEstimator(Counter<LLL_Result> c) {
      this.c = c;
    }

    /**
     * Adds to res[0] the allocated bytes and to res[1] the elapsed nanoseconds of one trial over
     * size pairs. res[0] receives each worker's own measured allocation, plus the change in the
     * caller's readings across setup, arbitration and recording. Both slots are added to, never
     * overwritten, so several trials accumulate into the same array.
     */
    public void runWith(int size, long res[]) {
      long befTs = System.nanoTime();
      long befCounted = AllocProfileSupport.getAllocatedBytes();
      L1_S2__S1__S1__S2_S2_Test[] ss = new L1_S2__S1__S1__S2_S2_Test[size];
      LLL_Result[] rs = new LLL_Result[size];
      for (int i = 0; i < size; i++) {
        L1_S2__S1__S1__S2_S2_Test s = new L1_S2__S1__S1__S2_S2_Test();
        rs[i] = new LLL_Result();
        ss[i] = s;
      }
      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
      LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
      t1.start();
      t2.start();
      t3.start();
      t4.start();
      // If a join is interrupted, that thread's allocation is not added and it is not purged, but
      // the remaining joins still go ahead.
      try {
        t1.join();
        res[0] += t1.result();
        t1.purge();
      } catch (InterruptedException ex) { }
      try {
        t2.join();
        res[0] += t2.result();
        t2.purge();
      } catch (InterruptedException ex) { }
      try {
        t3.join();
        res[0] += t3.result();
        t3.purge();
      } catch (InterruptedException ex) { }
      try {
        t4.join();
        res[0] += t4.result();
        t4.purge();
      } catch (InterruptedException ex) { }
      // Arbitration starts only after all four joins, so each arbiter call sees what every actor
      // left in its pair.
      for (int i = 0; i < size; i++) {
        ss[i].arbiter(rs[i]);
      }
      for (int i = 0; i < size; i++) {
        c.record(rs[i], 1);
      }
      long aftTs = System.nanoTime();
      long aftCounted = AllocProfileSupport.getAllocatedBytes();
      res[0] += (aftCounted - befCounted);
      res[1] += (aftTs - befTs);
    }
  }

  private void evbelix_sanityCheck_Resource(Counter<LLL_Result> c) throws Throwable {
    // Every trial the estimator runs also records its outcomes into c, so this sizing pass adds to
    // the same counter as the API check.
    config.adjustStrideCount(new TestResourceEstimator(c));
  }

  public ArrayList<CounterThread<LLL_Result>> internalRun() {
    // One pair per stride element. For example, strideSize 100 and strideCount 5 give 500
    // instance/result pairs, and all four workers share the same arrays.
    int stride = config.strideSize * config.strideCount;
    L1_S2__S1__S1__S2_S2_Test[] ss = new L1_S2__S1__S1__S2_S2_Test[stride];
    LLL_Result[] rs = new LLL_Result[stride];
    for (int i = 0; i < stride; i++) {
      L1_S2__S1__S1__S2_S2_Test s = new L1_S2__S1__S1__S2_S2_Test();
      LLL_Result r = new LLL_Result();
      ss[i] = s;
      rs[i] = r;
    }
    // Four parties, one per worker. Because this first barrier is built with stopping false, the
    // first round always ends in consume_reinit rather than returning.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    control.stopping = false;
    if (config.localAffinity) {
      try {
        // A failed binding is ignored and the run continues without it.
        AffinitySupport.tryBind();
      } catch (Exception ex) { }
    }
    ArrayList<CounterThread<LLL_Result>> threadHolder = new ArrayList<CounterThread<LLL_Result>>(4);
    // sAux is always null here, and the consume methods receive null for it as well.
    threadHolder.add(new EvbelixThread_actor1(ss, rs, null));
    threadHolder.add(new EvbelixThread_actor2(ss, rs, null));
    threadHolder.add(new EvbelixThread_actor3(ss, rs, null));
    threadHolder.add(new EvbelixThread_actor4(ss, rs, null));
    for (CounterThread t : threadHolder) {
      t.start();
    }
    // With config.time of zero or less, the flag is raised at once. Workers see it only through
    // the stopping field of a WorkerSync built after this point, so they keep running full rounds
    // until a round under such a barrier ends.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException ex) {
      }
    }
    control.stopping = true;
    return threadHolder;
  }

  /**
   * Final pass, with no reset. Each worker takes the slice [threadNum*size/4,
   * (threadNum+1)*size/4). With size 10 the slices are [0,2), [2,5), [5,7) and [7,10), so integer
   * division still covers every index exactly once.
   */
  public static void evbelix_ni_consume_final(Counter<LLL_Result> c,
                  L1_S2__S1__S1__S2_S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1__S2_S2_Test sAux, int size,
                  int threadNum) {
    int startI = threadNum * size / 4;
    int endI = (threadNum + 1) * size / 4;
    for (int i = startI; i < endI; i++) {
      LLL_Result r = rs[i];
      ss[i].arbiter(r);
      c.record(r, 1);
    }
  }

  /**
   * Uses the same quarter slices as the final pass. Each pair is arbitrated and recorded before
   * x1, x2 and r1 to r3 are cleared, so the next round's actors start from null fields while the
   * recorded outcome is already counted.
   */
  public static void evbelix_consume_reinit(Counter<LLL_Result> c,
                  L1_S2__S1__S1__S2_S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1__S2_S2_Test sAux, int size,
                  int threadNum) {
    int startI = threadNum * size / 4;
    int endI = (threadNum + 1) * size / 4;
    for (int i = startI; i < endI; i++) {
      LLL_Result r = rs[i];
      L1_S2__S1__S1__S2_S2_Test s = ss[i];
      s.arbiter(r);
      s.x1 = null;
      s.x2 = null;
      c.record(r, 1);
      r.r1 = null;
      r.r2 = null;
      r.r3 = null;
    }
  }

  /**
   * Inner, not static, so it reads the enclosing runner's config, control and current workerSync.
   */
  public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
    L1_S2__S1__S1__S2_S2_Test[] ss;
    LLL_Result[] rs;
    L1_S2__S1__S1__S2_S2_Test sAux;

    public EvbelixThread_actor1(L1_S2__S1__S1__S2_S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1__S2_S2_Test sAux) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.sAux = sAux;
    }

    public Counter<LLL_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    /**
     * Returns this worker's counter only once it has consumed its quarter under a stopping
     * barrier. Until then, rounds repeat over the same arrays.
     */
    private Counter<LLL_Result> evbelix_iteration_actor1() {
      int stride = config.strideSize * config.strideCount;
      int batchSize = config.strideSize;
      Counter<LLL_Result> c = new Counter<>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        // Read once per round, so every batch of this round waits on the same barrier even if
        // another worker installs a new one.
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int c1 = 0; c1 < stride; c1 += batchSize) {
          evbelix_stride_actor1(c1, c1 + batchSize);
          // Grows by 4 per batch, matching the four parties of the barrier. For example, with
          // strideSize 100 and strideCount 5, the waits are on checkpoints 4, 8, 12, 16 and 20.
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }
        // The decision comes from the barrier used for this round, not from control.stopping
        // directly, so all four workers make the same choice.
        if (sync.stopping) {
          evbelix_ni_consume_final(c, ss, rs, null, stride, 0);
          return c;
        } else {
          evbelix_consume_reinit(c, ss, rs, null, stride, 0);
        }
        // Only the worker that wins tryStartUpdate builds the next barrier, copying the current
        // control.stopping into it. Every worker calls postUpdate on the old barrier before
        // reading workerSync again.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    /**
     * Only actor1 is given the result object, and each index i pairs ss[i] with rs[i].
     */
    private void evbelix_stride_actor1(int c1, int c2) {
      L1_S2__S1__S1__S2_S2_Test[] ss = this.ss;
      LLL_Result[] rs = this.rs;
      for (int i = c1; i < c2; i++) {
        L1_S2__S1__S1__S2_S2_Test s = ss[i];
        LLL_Result r = rs[i];
        int evbelix_trap = r.evbelix_trap;
        s.actor1(r);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      sAux = null;
    }
  }

  public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
    L1_S2__S1__S1__S2_S2_Test[] ss;
    LLL_Result[] rs;
    L1_S2__S1__S1__S2_S2_Test sAux;

    public EvbelixThread_actor2(L1_S2__S1__S1__S2_S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1__S2_S2_Test sAux) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.sAux = sAux;
    }

    public Counter<LLL_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    /**
     * Follows the same round loop as actor1's, but binds to localAffinityMap[1] and consumes the
     * second quarter of the pairs.
     */
    private Counter<LLL_Result> evbelix_iteration_actor2() {
      int stride = config.strideSize * config.strideCount;
      int batchSize = config.strideSize;
      Counter<LLL_Result> c = new Counter<>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int c1 = 0; c1 < stride; c1 += batchSize) {
          evbelix_stride_actor2(c1, c1 + batchSize);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(c, ss, rs, null, stride, 1);
          return c;
        } else {
          evbelix_consume_reinit(c, ss, rs, null, stride, 1);
        }
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    /**
     * Calls actor2 on each instance in [c1, c2). c2 never exceeds stride because the caller steps
     * by strideSize up to strideSize*strideCount.
     */
    private void evbelix_stride_actor2(int c1, int c2) {
      L1_S2__S1__S1__S2_S2_Test[] ss = this.ss;
      LLL_Result[] rs = this.rs;
      for (int i = c1; i < c2; i++) {
        ss[i].actor2();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      sAux = null;
    }
  }

  public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
    L1_S2__S1__S1__S2_S2_Test[] ss;
    LLL_Result[] rs;
    L1_S2__S1__S1__S2_S2_Test sAux;

    public EvbelixThread_actor3(L1_S2__S1__S1__S2_S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1__S2_S2_Test sAux) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.sAux = sAux;
    }

    public Counter<LLL_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    /**
     * Follows the same round loop, binding to localAffinityMap[2] and consuming the third quarter
     * of the pairs.
     */
    private Counter<LLL_Result> evbelix_iteration_actor3() {
      int stride = config.strideSize * config.strideCount;
      int batchSize = config.strideSize;
      Counter<LLL_Result> c = new Counter<>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }
      while (true) {
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int c1 = 0; c1 < stride; c1 += batchSize) {
          evbelix_stride_actor3(c1, c1 + batchSize);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(c, ss, rs, null, stride, 2);
          return c;
        } else {
          evbelix_consume_reinit(c, ss, rs, null, stride, 2);
        }
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    /**
     * Calls actor3 on each instance in [c1, c2), which is one batch of the current round.
     */
    private void evbelix_stride_actor3(int c1, int c2) {
      L1_S2__S1__S1__S2_S2_Test[] ss = this.ss;
      LLL_Result[] rs = this.rs;
      for (int i = c1; i < c2; i++) {
        ss[i].actor3();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      sAux = null;
    }
  }

  public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
    L1_S2__S1__S1__S2_S2_Test[] ss;
    LLL_Result[] rs;
    L1_S2__S1__S1__S2_S2_Test sAux;

    public EvbelixThread_actor4(L1_S2__S1__S1__S2_S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1__S2_S2_Test sAux) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.sAux = sAux;
    }

    public Counter<LLL_Result> internalRun() {
      return evbelix_iteration_actor4();
    }

    /**
     * Follows the same round loop, binding to localAffinityMap[3] and consuming the last quarter,
     * whose end index is size itself.
     */
    private Counter<LLL_Result> evbelix_iteration_actor4() {
      int stride = config.strideSize * config.strideCount;
      int batchSize = config.strideSize;
      Counter<LLL_Result> c = new Counter<>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[3]);
      }
      while (true) {
        WorkerSync sync = workerSync;
        int checkpoint = 0;
        for (int c1 = 0; c1 < stride; c1 += batchSize) {
          evbelix_stride_actor4(c1, c1 + batchSize);
          checkpoint += 4;
          sync.awaitCheckpoint(checkpoint);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(c, ss, rs, null, stride, 3);
          return c;
        } else {
          evbelix_consume_reinit(c, ss, rs, null, stride, 3);
        }
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    /**
     * Calls actor4 on each instance in [c1, c2), which is one batch of the current round.
     */
    private void evbelix_stride_actor4(int c1, int c2) {
      L1_S2__S1__S1__S2_S2_Test[] ss = this.ss;
      LLL_Result[] rs = this.rs;
      for (int i = c1; i < c2; i++) {
        ss[i].actor4();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      sAux = null;
    }
  }

}
