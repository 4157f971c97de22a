/*
 * Runs a four-actor stress test over arrays of L1_S1_L1__S1__S1__S1_Test objects, each paired by
 * index with an LLL_Result, and tallies the arbitrated results in a Counter. sanityCheck goes
 * first: it runs each actor once in its own thread on one shared object, then hands a
 * TestResourceEstimator to the config, which measures time and allocation for a batch. internalRun
 * then allocates strideSize * strideCount pairs and starts four CounterThreads, each walking every
 * stride with its own actor and meeting the others at a WorkerSync checkpoint after each stride.
 * After each full pass, each thread arbitrates, records and resets its own quarter of the pairs,
 * and one thread installs a fresh WorkerSync. The loop ends once a WorkerSync carries the stopping
 * flag set by internalRun after config.time milliseconds.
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

public final class L1_S1_L1__S1__S1__S1_Test_jcstress extends Runner<LLL_Result> {

  /**
   * Each worker reads this once at the start of every pass, and whichever worker wins
   * tryStartUpdate replaces it. It is volatile so that the other workers see the replacement on
   * their next pass.
   */
  volatile WorkerSync workerSync;

  public L1_S1_L1__S1__S1__S1_Test_jcstress(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<LLL_Result> results) throws Throwable {
    evbelix_sanityCheck_API(results);
    evbelix_sanityCheck_Resource(results);
  }

  /**
   * Runs actor1 once against the shared object. The t field is never read, and
   * evbelix_sanityCheck_API passes null for it.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_S1_L1__S1__S1__S1_Test t;
    L1_S1_L1__S1__S1__S1_Test s;
    LLL_Result r;

    public EvbelixThread_APICheck_actor1(L1_S1_L1__S1__S1__S1_Test t, L1_S1_L1__S1__S1__S1_Test s, LLL_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      // actor1 is the only actor that takes the result holder; actor2 to actor4 take no arguments.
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
    L1_S1_L1__S1__S1__S1_Test t;
    L1_S1_L1__S1__S1__S1_Test s;
    LLL_Result r;

    public EvbelixThread_APICheck_actor2(L1_S1_L1__S1__S1__S1_Test t, L1_S1_L1__S1__S1__S1_Test s, LLL_Result r) {
      super("EvbelixThread_APICheck_actor2");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      // actor2 gets nothing from r; the result is filled only through actor1 and the arbiter.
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
    L1_S1_L1__S1__S1__S1_Test t;
    L1_S1_L1__S1__S1__S1_Test s;
    LLL_Result r;

    public EvbelixThread_APICheck_actor3(L1_S1_L1__S1__S1__S1_Test t, L1_S1_L1__S1__S1__S1_Test s, LLL_Result r) {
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
    L1_S1_L1__S1__S1__S1_Test t;
    L1_S1_L1__S1__S1__S1_Test s;
    LLL_Result r;

    public EvbelixThread_APICheck_actor4(L1_S1_L1__S1__S1__S1_Test t, L1_S1_L1__S1__S1__S1_Test s, LLL_Result r) {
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
   * Runs the four actors concurrently on one fresh object and one result, joins them in order 1 to
   * 4, arbitrates and records a single result. This checks that each actor method runs without
   * throwing before the stride machinery is used.
   */
  private void evbelix_sanityCheck_API(Counter<LLL_Result> results) throws Throwable {
    L1_S1_L1__S1__S1__S1_Test s = new L1_S1_L1__S1__S1__S1_Test();
    LLL_Result r = new LLL_Result();

    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
    VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
    VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

    t1.start();
    t2.start();
    t3.start();
    t4.start();

    t1.join();
    // Failures are rethrown in join order, so a failure in t1 is reported ahead of one in t2 even
    // if t2 failed first. Any threads after the failing one are not joined or purged.
    if (t1.throwable() != null) throw t1.throwable();
    t1.purge();

    t2.join();
    if (t2.throwable() != null) throw t2.throwable();
    t2.purge();

    t3.join();
    if (t3.throwable() != null) throw t3.throwable();
    t3.purge();

    t4.join();
    if (t4.throwable() != null) throw t4.throwable();
    t4.purge();

    // The arbiter runs only after all four joins, so it reads the state left by every actor.
    s.arbiter(r);
    results.record(r, 1);
  }


  /**
   * The ResourceCheck threads run their actor over the first size pairs and return the
   * allocated-byte difference measured around that loop as their long result.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_S1_L1__S1__S1__S1_Test[] ss;
    LLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(L1_S1_L1__S1__S1__S1_Test[] ss, LLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      // The start reading is taken before the loop and subtracted after it. Only the loop's
      // allocations count, not the thread's setup.
      long start = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss,rs,size);
      return AllocProfileSupport.getAllocatedBytes() - start;
    }

    private void evbelix_check_actor1(L1_S1_L1__S1__S1__S1_Test[] ss, LLL_Result[] rs, int size) {
      // Index i pairs ss[i] with rs[i]. For example, size 3 runs actor1 on ss[0..2] with rs[0..2].
      for (int i = 0; i < size; i++) {
        final L1_S1_L1__S1__S1__S1_Test s = ss[i];
        final LLL_Result r = rs[i];
        s.actor1(r);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_S1_L1__S1__S1__S1_Test[] ss;
    LLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(L1_S1_L1__S1__S1__S1_Test[] ss, LLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long start = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss,rs,size);
      return AllocProfileSupport.getAllocatedBytes() - start;
    }

    private void evbelix_check_actor2(L1_S1_L1__S1__S1__S1_Test[] ss, LLL_Result[] rs, int size) {
      // The loop runs actor2 on each object; rs is kept only so the purge has the same shape as
      // the other threads.
      for (int i = 0; i < size; i++) {
        final L1_S1_L1__S1__S1__S1_Test s = ss[i];
        s.actor2();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_S1_L1__S1__S1__S1_Test[] ss;
    LLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(L1_S1_L1__S1__S1__S1_Test[] ss, LLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long start = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss,rs,size);
      return AllocProfileSupport.getAllocatedBytes() - start;
    }

    private void evbelix_check_actor3(L1_S1_L1__S1__S1__S1_Test[] ss, LLL_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        final L1_S1_L1__S1__S1__S1_Test s = ss[i];
        s.actor3();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    L1_S1_L1__S1__S1__S1_Test[] ss;
    LLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor4(L1_S1_L1__S1__S1__S1_Test[] ss, LLL_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long start = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss,rs,size);
      return AllocProfileSupport.getAllocatedBytes() - start;
    }

    private void evbelix_check_actor4(L1_S1_L1__S1__S1__S1_Test[] ss, LLL_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
        final L1_S1_L1__S1__S1__S1_Test s = ss[i];
        s.actor4();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Estimates cost for a batch size. Each runWith call adds bytes to counts[0] and elapsed
   * nanoseconds to counts[1]. The results it records go into the same Counter that sanityCheck
   * received.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<LLL_Result> results;

    public TestResourceEstimator(Counter<LLL_Result> results) {
      this.results = results;
    }

    @Override
    public void runWith(int targetCount, long[] counts) {
      long startNanos = System.nanoTime();
      long startBytes = AllocProfileSupport.getAllocatedBytes();

      L1_S1_L1__S1__S1__S1_Test[] ss = new L1_S1_L1__S1__S1__S1_Test[targetCount];
      LLL_Result[] rs = new LLL_Result[targetCount];
      for (int i = 0; i < targetCount; i++) {
        L1_S1_L1__S1__S1__S1_Test s = new L1_S1_L1__S1__S1__S1_Test();
        LLL_Result r = new LLL_Result();
        ss[i] = s;
        rs[i] = r;
      }

      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, targetCount);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, targetCount);
      LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, targetCount);
      LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, targetCount);

      t1.start();
      t2.start();
      t3.start();
      t4.start();

      // An interrupted join is swallowed. That thread's bytes are then not added to counts[0] and
      // it is not purged, and the method moves on to the next thread.
      try {
        t1.join();
        counts[0] += t1.result();
        t1.purge();
      } catch (InterruptedException e) {
      }
      try {
        t2.join();
        counts[0] += t2.result();
        t2.purge();
      } catch (InterruptedException e) {
      }
      try {
        t3.join();
        counts[0] += t3.result();
        t3.purge();
      } catch (InterruptedException e) {
      }
      try {
        t4.join();
        counts[0] += t4.result();
        t4.purge();
      } catch (InterruptedException e) {
      }

      // Arbitration starts only after every worker has been joined, and recording starts only
      // after every pair has been arbitrated.
      for (int i = 0; i < targetCount; i++) {
          L1_S1_L1__S1__S1__S1_Test s = ss[i];
          LLL_Result r = rs[i];
          s.arbiter(r);
      }

      for (int i = 0; i < targetCount; i++) {
          LLL_Result r = rs[i];
          results.record(r, 1);
      }

      long endNanos = System.nanoTime();
      long endBytes = AllocProfileSupport.getAllocatedBytes();

      counts[0] += (endBytes - startBytes);
      counts[1] += (endNanos - startNanos);
    }
  }

  /**
   * Passes the config an estimator that shares this run's result counter. Whatever stride count
   * the config ends up with is read by internalRun through config.strideCount.
   */
  private void evbelix_sanityCheck_Resource(Counter<LLL_Result> results) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(results));
  }

  @Override
  public ArrayList<CounterThread<LLL_Result>> internalRun() {
    // The pool size is the stride size times the stride count, computed in int. For example,
    // strideSize 100 and strideCount 10 give 1000 pairs.
    int totalCount = config.strideSize * config.strideCount;
    L1_S1_L1__S1__S1__S1_Test[] ss = new L1_S1_L1__S1__S1__S1_Test[totalCount];
    LLL_Result[] rs = new LLL_Result[totalCount];

    for (int i = 0; i < totalCount; i++) {
      ss[i] = new L1_S1_L1__S1__S1__S1_Test();
      rs[i] = new LLL_Result();
    }

    // A fresh WorkerSync for four workers, created with stopping false, so the first pass never
    // ends the loop.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    // Cleared before the threads start, because workers copy control.stopping into each
    // replacement WorkerSync.
    control.stopping = false;

    // Binding failures are ignored, so the run continues without affinity.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // ignored
      }
    }

    ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);
    // Each worker shares the same two arrays and gets null for its test field.
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    threads.add(new EvbelixThread_actor4(ss, rs, null));
    

    for (CounterThread<LLL_Result> thread : threads) {
      thread.start();
    }

    // With config.time at 0 or less there is no sleep, and stopping is set right away. Even then
    // each worker completes at least two passes: the first WorkerSync carries false, and only its
    // replacement picks up true.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // ignored
      }
    }
    // Workers see this only through the next WorkerSync created in tryStartUpdate, not directly.
    // The method returns without joining the started threads.
    control.stopping = true;
    return threads;
  }
  
  /**
   * Arbitrates and records the pairs in [lo, hi) without resetting them, and is used on the last
   * pass. Integer division splits the range into quarters that together cover each index once. For
   * totalCount 10, parts 0 to 3 get [0,2), [2,5), [5,7) and [7,10).
   */
  public static void evbelix_ni_consume_final(Counter<LLL_Result> counter,
                                               L1_S1_L1__S1__S1__S1_Test[] ss, LLL_Result[] rs,
                                               L1_S1_L1__S1__S1__S1_Test test,
                                               int totalCount, int part) {
    int lo = part * totalCount       / 4;
    int hi = (part + 1) * totalCount / 4;

    for (int i = lo; i < hi; i++) {
      LLL_Result result = rs[i];
      ss[i].arbiter(result);
      counter.record(result, 1);
    }
  }

  /**
   * Uses the same quarter split as evbelix_ni_consume_final. After arbitrating and recording each
   * pair, it sets x1 and r1..r3 to null, so the next pass starts every pair from nulls again.
   */
  public static void evbelix_consume_reinit(Counter<LLL_Result> counter,
                                               L1_S1_L1__S1__S1__S1_Test[] ss, LLL_Result[] rs,
                                               L1_S1_L1__S1__S1__S1_Test test,
                                               int totalCount, int part) {
    int lo = part * totalCount       / 4;
    int hi = (part + 1) * totalCount / 4;

    for (int i = lo; i < hi; i++) {
      LLL_Result result = rs[i];
      L1_S1_L1__S1__S1__S1_Test tt = ss[i];
      tt.arbiter(result);
      tt.x1 = null;
      // Recording happens before the result fields are cleared, so record is given the arbitrated
      // values.
      counter.record(result, 1);
      result.r1 = null;
      result.r2 = null;
      result.r3 = null;
    }
  }
    
      /**
       * An inner class, because it reads config, control and the outer workerSync field. It
       * returns its own Counter holding every result from quarter 0.
       */
      public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        L1_S1_L1__S1__S1__S1_Test[] ss;
        LLL_Result[] rs;
        L1_S1_L1__S1__S1__S1_Test test;

        public EvbelixThread_actor1(L1_S1_L1__S1__S1__S1_Test[] ss, LLL_Result[] rs, L1_S1_L1__S1__S1__S1_Test test) {
          super("EvbelixThread_actor1");
          this.ss = ss;
          this.rs = rs;
          this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
          return evbelix_iteration_actor1();
        }

        private Counter<LLL_Result> evbelix_iteration_actor1() {
          // The pool size is recomputed from config with the same formula internalRun used to size
          // the arrays.
          final int totalCount = config.strideSize * config.strideCount;
          final int strideSize = config.strideSize;

          Counter<LLL_Result> counter = new Counter<>();

          if (config.localAffinity) {
            // Worker 1 uses affinity map slot 0; workers 2 to 4 use slots 1 to 3.
            AffinitySupport.bind(config.localAffinityMap[0]);
          }

          while (true) {
            // The field is read once per pass, so this worker uses one sync object for the whole
            // pass even if another worker has already installed the next one.
            final WorkerSync sync = workerSync;

            int checkpoint = 0;
            // The checkpoint target rises by 4, one per worker, after each stride. For example,
            // totalCount 1000 and strideSize 100 give 10 strides, with targets 4, 8, ..., 40.
            for (int c = 0; c < totalCount; c += strideSize) {

              evbelix_stride_actor1(c, c + strideSize);

              checkpoint += 4;
              sync.awaitCheckpoint(checkpoint);
            }

            // The stopping value was fixed when this sync was created. When it is true, this
            // worker consumes its quarter without resetting and leaves the loop.
            if (sync.stopping) {
              evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 0);
              break;
            }

            // Consume, collect and reset the state.
            evbelix_consume_reinit(counter, ss, rs, null, totalCount, 0);

            // Only the worker that wins tryStartUpdate creates the next WorkerSync, copying the
            // current control.stopping into it. Every worker then calls postUpdate before starting
            // the next pass.
            if (sync.tryStartUpdate()) {
              workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
          }
          return counter;
        }

        /**
         * Runs actor1 for each index in [lo, hi), pairing the object with the result at the same
         * index.
         */
        private void evbelix_stride_actor1(int lo, int hi) {
          final L1_S1_L1__S1__S1__S1_Test[] ss = this.ss;
          final LLL_Result[] rs = this.rs;

          for (int c = lo; c < hi; c++) {
            final L1_S1_L1__S1__S1__S1_Test s = ss[c];
            final LLL_Result r = rs[c];
            final int trap = r.evbelix_trap;
            s.actor1(r);
          }
        }

        @Override
        public void purge() {
          ss = null;
          rs = null;
          test = null;
        }
      }
    
      /**
       * Same pass structure as EvbelixThread_actor1, but it runs actor2 and consumes quarter 1.
       */
      public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        L1_S1_L1__S1__S1__S1_Test[] ss;
        LLL_Result[] rs;
        L1_S1_L1__S1__S1__S1_Test test;

        public EvbelixThread_actor2(L1_S1_L1__S1__S1__S1_Test[] ss, LLL_Result[] rs, L1_S1_L1__S1__S1__S1_Test test) {
          super("EvbelixThread_actor2");
          this.ss = ss;
          this.rs = rs;
          this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
          return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
          final int totalCount = config.strideSize * config.strideCount;
          final int strideSize = config.strideSize;

          Counter<LLL_Result> counter = new Counter<>();

          if (config.localAffinity) {
            // Worker 2 uses affinity map slot 1.
            AffinitySupport.bind(config.localAffinityMap[1]);
          }

          while (true) {
            final WorkerSync sync = workerSync;

            int checkpoint = 0;
            for (int c = 0; c < totalCount; c += strideSize) {

              evbelix_stride_actor2(c, c + strideSize);

              checkpoint += 4;
              sync.awaitCheckpoint(checkpoint);
            }

            if (sync.stopping) {
              // On the last pass, part 1 arbitrates and records [totalCount/4, totalCount/2).
              evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 1);
              break;
            }

            // Consume, collect and reset the state.
            evbelix_consume_reinit(counter, ss, rs, null, totalCount, 1);

            if (sync.tryStartUpdate()) {
              workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
          }
          return counter;
        }

        private void evbelix_stride_actor2(int lo, int hi) {
          final L1_S1_L1__S1__S1__S1_Test[] ss = this.ss;
          final LLL_Result[] rs = this.rs;

          for (int c = lo; c < hi; c++) {
            final L1_S1_L1__S1__S1__S1_Test s = ss[c];
            s.actor2();
          }
        }

        @Override
        public void purge() {
          ss = null;
          rs = null;
          test = null;
        }
      }
    
      /**
       * Same pass structure, but it runs actor3 and consumes quarter 2.
       */
      public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        L1_S1_L1__S1__S1__S1_Test[] ss;
        LLL_Result[] rs;
        L1_S1_L1__S1__S1__S1_Test test;

        public EvbelixThread_actor3(L1_S1_L1__S1__S1__S1_Test[] ss, LLL_Result[] rs, L1_S1_L1__S1__S1__S1_Test test) {
          super("EvbelixThread_actor3");
          this.ss = ss;
          this.rs = rs;
          this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
          return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
          final int totalCount = config.strideSize * config.strideCount;
          final int strideSize = config.strideSize;

          Counter<LLL_Result> counter = new Counter<>();

          if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
          }

          while (true) {
            final WorkerSync sync = workerSync;

            int checkpoint = 0;
            for (int c = 0; c < totalCount; c += strideSize) {

              evbelix_stride_actor3(c, c + strideSize);

              checkpoint += 4;
              sync.awaitCheckpoint(checkpoint);
            }

            if (sync.stopping) {
              // On the last pass, part 2 arbitrates and records [totalCount/2, 3*totalCount/4).
              evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 2);
              break;
            }

            // Consume, collect and reset the state.
            evbelix_consume_reinit(counter, ss, rs, null, totalCount, 2);

            if (sync.tryStartUpdate()) {
              workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
          }
          return counter;
        }

        private void evbelix_stride_actor3(int lo, int hi) {
          final L1_S1_L1__S1__S1__S1_Test[] ss = this.ss;
          final LLL_Result[] rs = this.rs;

          for (int c = lo; c < hi; c++) {
            final L1_S1_L1__S1__S1__S1_Test s = ss[c];
            s.actor3();
          }
        }

        @Override
        public void purge() {
          ss = null;
          rs = null;
          test = null;
        }
      }
    
      /**
       * Same pass structure, but it runs actor4 and consumes quarter 3.
       */
      public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        L1_S1_L1__S1__S1__S1_Test[] ss;
        LLL_Result[] rs;
        L1_S1_L1__S1__S1__S1_Test test;

        public EvbelixThread_actor4(L1_S1_L1__S1__S1__S1_Test[] ss, LLL_Result[] rs, L1_S1_L1__S1__S1__S1_Test test) {
          super("EvbelixThread_actor4");
          this.ss = ss;
          this.rs = rs;
          this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
          return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4() {
          final int totalCount = config.strideSize * config.strideCount;
          final int strideSize = config.strideSize;

          Counter<LLL_Result> counter = new Counter<>();

          if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[3]);
          }

          while (true) {
            final WorkerSync sync = workerSync;

            int checkpoint = 0;
            for (int c = 0; c < totalCount; c += strideSize) {

              evbelix_stride_actor4(c, c + strideSize);

              checkpoint += 4;
              sync.awaitCheckpoint(checkpoint);
            }

            if (sync.stopping) {
              // Part 3's upper bound is 4 * totalCount / 4, which is totalCount, so the last
              // quarter reaches the end of the arrays.
              evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 3);
              break;
            }

            // Consume, collect and reset the state.
            evbelix_consume_reinit(counter, ss, rs, null, totalCount, 3);

            if (sync.tryStartUpdate()) {
              workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
          }
          return counter;
        }

        private void evbelix_stride_actor4(int lo, int hi) {
          final L1_S1_L1__S1__S1__S1_Test[] ss = this.ss;
          final LLL_Result[] rs = this.rs;

          for (int c = lo; c < hi; c++) {
            final L1_S1_L1__S1__S1__S1_Test s = ss[c];
            s.actor4();
          }
        }

        @Override
        public void purge() {
          // Clearing the fields releases this thread's hold on the shared arrays.
          ss = null;
          rs = null;
          test = null;
        }
      }
    
}
