/*
 * Runs a four-thread concurrency test over many instances of the test class: a sanity phase first,
 * then a timed run. The sanity phase runs each actor once on one instance and records the
 * arbiter's verdict, then hands an estimator to the config that runs all actors over arrays of
 * instances while counting allocated bytes and elapsed nanoseconds. internalRun builds strideSize
 * * strideCount instance/result pairs shared by four worker threads. Each worker walks the arrays
 * stride by stride, meeting the others at a checkpoint after every stride, then arbitrates and
 * records its own quarter of the pairs. The volatile workerSync is replaced between passes, and
 * control.stopping, raised after config.time milliseconds, is copied into the next WorkerSync so
 * that each worker returns its counter.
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

public final class L1_L1__L1_L1__S1__S1_Test_jcstress extends Runner<IIIII_Result>
{
  /**
   * Shared by all four workers and swapped by whichever worker wins tryStartUpdate; volatile so
   * the new instance is seen when each worker rereads it at the top of its next pass.
   */
  volatile WorkerSync workerSync;

  public L1_L1__L1_L1__S1__S1_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  /**
   * The API check runs before the resource check, and any throwable captured from an actor in the
   * API check propagates out of here.
   */
  public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable
  {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Runs actor1 once on the shared instance s, writing into the shared result r; purge drops the
   * references once the thread has been joined.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread
  {
    L1_L1__L1_L1__S1__S1_Test t;
    L1_L1__L1_L1__S1__S1_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor1(L1_L1__L1_L1__S1__S1_Test t,
                                                   L1_L1__L1_L1__S1__S1_Test s,
                                                   IIIII_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun()
    {
        s.actor1(r);
    }

    @Override
    public void purge() {
      s = null;
      t = null;
      r= null;
    }
  }
  /**
   * Same as the actor1 variant, but calls actor2 with the shared result.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread
  {
    L1_L1__L1_L1__S1__S1_Test t;
    L1_L1__L1_L1__S1__S1_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor2(L1_L1__L1_L1__S1__S1_Test t,
                                                   L1_L1__L1_L1__S1__S1_Test s,
                                                   IIIII_Result r) {
      super("EvbelixThread_APICheck_actor2");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun()
    {
        s.actor2(r);
    }

    @Override
    public void purge() {
      s = null;
      t = null;
      r= null;
    }
  }
  /**
   * Same shape as the other API-check threads; actor3 takes no result argument, so r is only held,
   * never passed on.
   */
  private static class EvbelixThread_APICheck_actor3 extends VoidThread
  {
    L1_L1__L1_L1__S1__S1_Test t;
    L1_L1__L1_L1__S1__S1_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor3(L1_L1__L1_L1__S1__S1_Test t,
                                                   L1_L1__L1_L1__S1__S1_Test s,
                                                   IIIII_Result r) {
      super("EvbelixThread_APICheck_actor3");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun()
    {
        s.actor3();
    }

    @Override
    public void purge() {
      s = null;
      t = null;
      r= null;
    }
  }
  /**
   * Same shape as the actor3 variant, calling actor4 with no result argument.
   */
  private static class EvbelixThread_APICheck_actor4 extends VoidThread
  {
    L1_L1__L1_L1__S1__S1_Test t;
    L1_L1__L1_L1__S1__S1_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor4(L1_L1__L1_L1__S1__S1_Test t,
                                                   L1_L1__L1_L1__S1__S1_Test s,
                                                   IIIII_Result r) {
      super("EvbelixThread_APICheck_actor4");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun()
    {
        s.actor4();
    }

    @Override
    public void purge() {
      s = null;
      t = null;
      r= null;
    }
  }

  /**
   * One instance and one result are shared by all four actors, which start together; the arbiter
   * runs only after all four joins, so it sees every actor's writes, and its verdict is recorded
   * exactly once.
   */
  private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable
  {
    L1_L1__L1_L1__S1__S1_Test test = new L1_L1__L1_L1__S1__S1_Test();
    IIIII_Result r = new IIIII_Result();

    final VoidThread t1;
    final VoidThread t2;
    final VoidThread t3;
    final VoidThread t4;

        t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        t2 = new EvbelixThread_APICheck_actor2(null, test, r);
        t3 = new EvbelixThread_APICheck_actor3(null, test, r);
        t4 = new EvbelixThread_APICheck_actor4(null, test, r);

    t1.start();
    t2.start();
    t3.start();
    t4.start();

    // Joins run in order t1 to t4, and each throwable is rethrown as soon as it is seen, so a
    // failure in an earlier thread throws before the later threads are joined or purged.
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

    counter.record(r, 1L);
  }

  /**
   * Runs actor1 over the first size pairs and returns the change in
   * AllocProfileSupport.getAllocatedBytes() measured around that loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread
  {
    L1_L1__L1_L1__S1__S1_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(L1_L1__L1_L1__S1__S1_Test[] ss,
                                               IIIII_Result[] rs,
                                               int size)
    {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun()
    {
      long before = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - before;
    }

    private void evbelix_check_actor1(L1_L1__L1_L1__S1__S1_Test[] ss,
                                       IIIII_Result[] rs,
                                       int size)
    {
        // Index c pairs ss[c] with rs[c], so size must not exceed the length of either array.
        for (int c = 0; c < size; c++) {
          L1_L1__L1_L1__S1__S1_Test s = ss[c];
          IIIII_Result r = rs[c];
            s.actor1(r);
        }
    }

    @Override
    public void purge() {
      rs = null;
      ss = null;
    }
  }
  /**
   * Same as the actor1 resource thread, calling actor2 with each paired result.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread
  {
    L1_L1__L1_L1__S1__S1_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(L1_L1__L1_L1__S1__S1_Test[] ss,
                                               IIIII_Result[] rs,
                                               int size)
    {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun()
    {
      long before = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - before;
    }

    private void evbelix_check_actor2(L1_L1__L1_L1__S1__S1_Test[] ss,
                                       IIIII_Result[] rs,
                                       int size)
    {
        for (int c = 0; c < size; c++) {
          L1_L1__L1_L1__S1__S1_Test s = ss[c];
          IIIII_Result r = rs[c];
            s.actor2(r);
        }
    }

    @Override
    public void purge() {
      rs = null;
      ss = null;
    }
  }
  /**
   * Same shape as the other resource threads; actor3 takes no result, so only ss is read in the
   * loop.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread
  {
    L1_L1__L1_L1__S1__S1_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(L1_L1__L1_L1__S1__S1_Test[] ss,
                                               IIIII_Result[] rs,
                                               int size)
    {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun()
    {
      long before = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - before;
    }

    private void evbelix_check_actor3(L1_L1__L1_L1__S1__S1_Test[] ss,
                                       IIIII_Result[] rs,
                                       int size)
    {
        for (int c = 0; c < size; c++) {
          L1_L1__L1_L1__S1__S1_Test s = ss[c];

            s.actor3();
        }
    }

    @Override
    public void purge() {
      rs = null;
      ss = null;
    }
  }
  /**
   * Same shape as the actor3 resource thread, calling actor4 on each instance.
   */
  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread
  {
    L1_L1__L1_L1__S1__S1_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor4(L1_L1__L1_L1__S1__S1_Test[] ss,
                                               IIIII_Result[] rs,
                                               int size)
    {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun()
    {
      long before = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - before;
    }

    private void evbelix_check_actor4(L1_L1__L1_L1__S1__S1_Test[] ss,
                                       IIIII_Result[] rs,
                                       int size)
    {
        for (int c = 0; c < size; c++) {
          L1_L1__L1_L1__S1__S1_Test s = ss[c];

            s.actor4();
        }
    }

    @Override
    public void purge() {
      rs = null;
      ss = null;
    }
  }

  /**
   * Each runWith call adds bytes to stats[0] and nanoseconds to stats[1], so stats needs at least
   * two slots; every arbiter verdict produced is also recorded into counter.
   */
  private static class TestResourceEstimator implements ResourceEstimator
  {
    final Counter<IIIII_Result> counter;

    public TestResourceEstimator(Counter<IIIII_Result> counter)
    {
      this.counter = counter;
    }

    public void runWith(int size, long[] stats) {
      long startTime = System.nanoTime();
      long allocBefore = AllocProfileSupport.getAllocatedBytes();

      // Fresh pairs are built for every call, so results from an earlier size never mix into this
      // run.
      L1_L1__L1_L1__S1__S1_Test[] ss = new L1_L1__L1_L1__S1__S1_Test[size];
      IIIII_Result[] rs = new IIIII_Result[size];

      for (int c = 0; c < size; c++) {
        L1_L1__L1_L1__S1__S1_Test t = new L1_L1__L1_L1__S1__S1_Test();
        IIIII_Result r = new IIIII_Result();

        ss[c] = t;
        rs[c] = r;
      }

      final LongThread t1;
      final LongThread t2;
      final LongThread t3;
      final LongThread t4;

        t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
        t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
        t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
        t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

      t1.start();
      t2.start();
      t3.start();
      t4.start();

        // An InterruptedException while joining skips that thread's result and purge, but the
        // remaining threads are still joined.
        try {
          t1.join();
          // stats[0] gets each thread's own allocation delta here, and later the whole-run delta
          // as well.
          stats[0] += t1.result();
          t1.purge();
        } catch (InterruptedException e) {
          // failed; do not update the stats
        }
        try {
          t2.join();
          stats[0] += t2.result();
          t2.purge();
        } catch (InterruptedException e) {
          // failed; do not update the stats
        }
        try {
          t3.join();
          stats[0] += t3.result();
          t3.purge();
        } catch (InterruptedException e) {
          // failed; do not update the stats
        }
        try {
          t4.join();
          stats[0] += t4.result();
          t4.purge();
        } catch (InterruptedException e) {
          // failed; do not update the stats
        }

      // The arbiter runs for each pair only after all four threads have been joined; recording
      // happens in a separate loop after every pair has been arbitrated.
      for (int c = 0; c < size; c++) {
        L1_L1__L1_L1__S1__S1_Test t = ss[c];
        IIIII_Result r = rs[c];

        t.arbiter(r);
      }
      for (int c = 0; c < size; c++) {
        counter.record(rs[c], 1L);
      }

      long stopTime = System.nanoTime();
      long allocAfter = AllocProfileSupport.getAllocatedBytes();

      // The whole-run delta also covers building the arrays and the arbiter and record loops, not
      // just the actor loops.
      stats[0] += (allocAfter - allocBefore);
      stats[1] += (stopTime - startTime);
    }
  }

  /**
   * Gives config.adjustStrideCount an estimator bound to counter, so every runWith call it makes
   * also records arbiter results.
   */
  private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable
  {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  public ArrayList<CounterThread<IIIII_Result>> internalRun()
  {
    // For example, strideSize 256 and strideCount 40 give 10240 pairs, which each worker covers as
    // 40 strides per pass.
    int size = config.strideSize * config.strideCount;

    L1_L1__L1_L1__S1__S1_Test[] ss = new L1_L1__L1_L1__S1__S1_Test[size];
    IIIII_Result[] rs = new IIIII_Result[size];

    for (int c = 0; c < size; c++) {
      L1_L1__L1_L1__S1__S1_Test t = new L1_L1__L1_L1__S1__S1_Test();
      IIIII_Result r = new IIIII_Result();

      ss[c] = t;
      rs[c] = r;
    }

    // Starts with stopping false and four parties, one per worker.
    this.workerSync = new WorkerSync(false,
                                     4,
                                     config.spinLoopStyle);
    // Reset before the workers start, so a stop flag left from an earlier run cannot end this one
    // at once.
    control.stopping = false;
    if (config.localAffinity) {
      // Binding failures are ignored, and the run goes on unbound.
      try { AffinitySupport.tryBind(); } catch (Exception e) {}
    }

    final CounterThread<IIIII_Result> t1;
    final CounterThread<IIIII_Result> t2;
    final CounterThread<IIIII_Result> t3;
    final CounterThread<IIIII_Result> t4;

        t1 = new EvbelixThread_actor1(ss, rs, null);
        t2 = new EvbelixThread_actor2(ss, rs, null);
        t3 = new EvbelixThread_actor3(ss, rs, null);
        t4 = new EvbelixThread_actor4(ss, rs, null);

    ArrayList<CounterThread<IIIII_Result>> r = new ArrayList<CounterThread<IIIII_Result>>(4);
    r.add(t1);
    r.add(t2);
    r.add(t3);
    r.add(t4);

    for (CounterThread<IIIII_Result> t : r) {
      t.start();
    }

    // With time at most zero, stopping is raised right after the start. The WorkerSync in use
    // still says false, so each worker finishes its pass and reinitialises; the replacement
    // WorkerSync then carries stopping true into the next pass.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {}
    }
    control.stopping = true;

    // Returns while the workers may still be running; each worker's internalRun returns its
    // counter after its final pass.
    return r;
  }

  /**
   * Shard bounds: with size 10, shard 0 covers 0 to 2, shard 1 covers 2 to 5, shard 2 covers 5 to
   * 7 and shard 3 covers 7 to 10. The end of one shard always equals the start of the next, so the
   * four shards cover every index exactly once.
   */
  public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter,
                                            L1_L1__L1_L1__S1__S1_Test[] ss,
                                            IIIII_Result[] rs,
                                            L1_L1__L1_L1__S1__S1_Test t,
                                            int size,
                                            int myShard)
  {
      int from = myShard * size / 4;
      int to = ((myShard + 1) * size) / 4;

      for (int c = from; c < to; c++) {
        IIIII_Result r = rs[c];

          L1_L1__L1_L1__S1__S1_Test s = ss[c];
          s.arbiter(r);

        counter.record(r, 1L);
      }
  }
  /**
   * Uses the same shard bounds as the final consume, but after recording each result it zeroes the
   * state the next pass relies on.
   */
  public static void evbelix_consume_reinit(Counter<IIIII_Result> counter,
                                            L1_L1__L1_L1__S1__S1_Test[] ss,
                                            IIIII_Result[] rs,
                                            L1_L1__L1_L1__S1__S1_Test t,
                                            int size,
                                            int myShard)
  {
      int from = myShard * size / 4;
      int to = ((myShard + 1) * size) / 4;

      for (int c = from; c < to; c++) {
        IIIII_Result r = rs[c];

          L1_L1__L1_L1__S1__S1_Test s = ss[c];
          s.arbiter(r);
          // On the test instance only x1 is zeroed before the next pass.
          s.x1 = 0;


          // Recording comes before the result fields are zeroed, so record reads the arbiter's
          // values.
          counter.record(r, 1L);
          r.r1 = 0;
          r.r2 = 0;
          r.r3 = 0;
          r.r4 = 0;
          r.r5 = 0;
      }
  }

  /**
   * Inner, not static, because it reads the enclosing config, control and workerSync.
   */
  public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
    L1_L1__L1_L1__S1__S1_Test[] ss;
    IIIII_Result[] rs;
    L1_L1__L1_L1__S1__S1_Test t;

    public EvbelixThread_actor1(L1_L1__L1_L1__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L1__L1_L1__S1__S1_Test t) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.t = t;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private Counter<IIIII_Result> evbelix_iteration_actor1() {
      // Must match the size used to build the arrays in internalRun, or the stride loop would run
      // past or stop short of them.
      final int size = config.strideSize * config.strideCount;
      final int stride = config.strideSize;
      final Counter<IIIII_Result> counter = new Counter<IIIII_Result>();
      if (config.localAffinity) {
        // Actor k binds to localAffinityMap[k - 1].
        AffinitySupport.bind(config.localAffinityMap[0]);
      }

      while (true) {
        // Read once per pass, so every checkpoint in the pass and the stopping test use the same
        // WorkerSync.
        final WorkerSync workerSync = L1_L1__L1_L1__S1__S1_Test_jcstress.this.workerSync;
        int offset = 0;
        int check = 0;
        // With size 1024 and stride 256 there are four strides, and the checkpoint values are 4,
        // 8, 12 and 16.
        while (offset < size) {
          evbelix_stride_actor1(offset, offset + stride);
          // Grows by 4 per stride, one count per worker, matching the four parties given to
          // WorkerSync.
          check += 4;
          workerSync.awaitCheckpoint(check);
          offset += stride;
        }

        // stopping is read from this pass's WorkerSync, whose value was fixed when it was created.
        if (workerSync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
          return counter;
        } else {
          evbelix_consume_reinit(counter,  ss, rs, null, size, 0);
          // Only the winning worker publishes a new WorkerSync, taking control.stopping as it
          // stands at that moment; every worker, the winner included, then calls postUpdate on the
          // old one.
          if (workerSync.tryStartUpdate()) {
            L1_L1__L1_L1__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          workerSync.postUpdate();
        }
      }
    }

    /**
     * Walks indexes offset up to limit, with limit excluded, calling actor1 on each pair.
     */
    private void evbelix_stride_actor1(int offset, int limit) {
        L1_L1__L1_L1__S1__S1_Test[] ss = this.ss;
        IIIII_Result[] rs = this.rs;

      for (int c = offset; c < limit; c++) {
        L1_L1__L1_L1__S1__S1_Test s = ss[c];
        IIIII_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
          s.actor1(r);
      }
    }

    @Override
    public void purge() {
      rs = null;
      ss = null;
      t = null;
    }
  }
  /**
   * Same loop as actor1 but with affinity slot 1 and shard 1 of the consume steps.
   */
  public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
    L1_L1__L1_L1__S1__S1_Test[] ss;
    IIIII_Result[] rs;
    L1_L1__L1_L1__S1__S1_Test t;

    public EvbelixThread_actor2(L1_L1__L1_L1__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L1__L1_L1__S1__S1_Test t) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.t = t;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private Counter<IIIII_Result> evbelix_iteration_actor2() {
      final int size = config.strideSize * config.strideCount;
      final int stride = config.strideSize;
      final Counter<IIIII_Result> counter = new Counter<IIIII_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }

      while (true) {
        final WorkerSync workerSync = L1_L1__L1_L1__S1__S1_Test_jcstress.this.workerSync;
        int offset = 0;
        int check = 0;
        while (offset < size) {
          evbelix_stride_actor2(offset, offset + stride);
          check += 4;
          workerSync.awaitCheckpoint(check);
          offset += stride;
        }

        if (workerSync.stopping) {
          // Shard 1 arbitrates and records only the second quarter of the pairs.
          evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
          return counter;
        } else {
          evbelix_consume_reinit(counter,  ss, rs, null, size, 1);
          if (workerSync.tryStartUpdate()) {
            // Same single-winner replacement of the shared WorkerSync as in the actor1 loop.
            L1_L1__L1_L1__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          workerSync.postUpdate();
        }
      }
    }

    private void evbelix_stride_actor2(int offset, int limit) {
        L1_L1__L1_L1__S1__S1_Test[] ss = this.ss;
        IIIII_Result[] rs = this.rs;

      for (int c = offset; c < limit; c++) {
        L1_L1__L1_L1__S1__S1_Test s = ss[c];
        IIIII_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
          s.actor2(r);
      }
    }

    @Override
    public void purge() {
      rs = null;
      ss = null;
      t = null;
    }
  }
  /**
   * Same loop as actor1 but with affinity slot 2 and shard 2; its stride step calls actor3 with no
   * result argument.
   */
  public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
    L1_L1__L1_L1__S1__S1_Test[] ss;
    IIIII_Result[] rs;
    L1_L1__L1_L1__S1__S1_Test t;

    public EvbelixThread_actor3(L1_L1__L1_L1__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L1__L1_L1__S1__S1_Test t) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.t = t;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor3();
    }

    private Counter<IIIII_Result> evbelix_iteration_actor3() {
      final int size = config.strideSize * config.strideCount;
      final int stride = config.strideSize;
      final Counter<IIIII_Result> counter = new Counter<IIIII_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[2]);
      }

      while (true) {
        final WorkerSync workerSync = L1_L1__L1_L1__S1__S1_Test_jcstress.this.workerSync;
        int offset = 0;
        int check = 0;
        while (offset < size) {
          evbelix_stride_actor3(offset, offset + stride);
          check += 4;
          workerSync.awaitCheckpoint(check);
          offset += stride;
        }

        if (workerSync.stopping) {
          // Shard 2 handles the third quarter of the pairs.
          evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
          return counter;
        } else {
          evbelix_consume_reinit(counter,  ss, rs, null, size, 2);
          if (workerSync.tryStartUpdate()) {
            L1_L1__L1_L1__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          workerSync.postUpdate();
        }
      }
    }

    /**
     * Reads only ss, because actor3 takes no result.
     */
    private void evbelix_stride_actor3(int offset, int limit) {
        L1_L1__L1_L1__S1__S1_Test[] ss = this.ss;
        IIIII_Result[] rs = this.rs;

      for (int c = offset; c < limit; c++) {
        L1_L1__L1_L1__S1__S1_Test s = ss[c];

          s.actor3();
      }
    }

    @Override
    public void purge() {
      rs = null;
      ss = null;
      t = null;
    }
  }
  /**
   * Same loop as actor3 but with affinity slot 3 and shard 3, calling actor4.
   */
  public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
    L1_L1__L1_L1__S1__S1_Test[] ss;
    IIIII_Result[] rs;
    L1_L1__L1_L1__S1__S1_Test t;

    public EvbelixThread_actor4(L1_L1__L1_L1__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L1__L1_L1__S1__S1_Test t) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.t = t;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor4();
    }

    private Counter<IIIII_Result> evbelix_iteration_actor4() {
      final int size = config.strideSize * config.strideCount;
      final int stride = config.strideSize;
      final Counter<IIIII_Result> counter = new Counter<IIIII_Result>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[3]);
      }

      while (true) {
        final WorkerSync workerSync = L1_L1__L1_L1__S1__S1_Test_jcstress.this.workerSync;
        int offset = 0;
        int check = 0;
        while (offset < size) {
          evbelix_stride_actor4(offset, offset + stride);
          check += 4;
          workerSync.awaitCheckpoint(check);
          offset += stride;
        }

        if (workerSync.stopping) {
          // Shard 3 ends at size itself, so it also takes any pairs left over when size is not a
          // multiple of four.
          evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
          return counter;
        } else {
          evbelix_consume_reinit(counter,  ss, rs, null, size, 3);
          if (workerSync.tryStartUpdate()) {
            L1_L1__L1_L1__S1__S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
          }
          workerSync.postUpdate();
        }
      }
    }

    /**
     * Like the actor3 stride step, it reads only the instance array.
     */
    private void evbelix_stride_actor4(int offset, int limit) {
        L1_L1__L1_L1__S1__S1_Test[] ss = this.ss;
        IIIII_Result[] rs = this.rs;

      for (int c = offset; c < limit; c++) {
        L1_L1__L1_L1__S1__S1_Test s = ss[c];

          s.actor4();
      }
    }

    @Override
    public void purge() {
      rs = null;
      ss = null;
      t = null;
    }
  }
}
