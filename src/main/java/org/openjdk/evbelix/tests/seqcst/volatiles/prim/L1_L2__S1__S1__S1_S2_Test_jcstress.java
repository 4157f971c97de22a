/*
 * Runs a four-actor concurrency test over L1_L2__S1__S1__S1_S2_Test objects and tallies the
 * IIII_Result outcomes that arbiter produces. sanityCheck first runs the four actors once on a
 * single instance. It then hands a TestResourceEstimator to config.adjustStrideCount, which runs
 * the actors over arrays of fresh instances and adds up allocated bytes and elapsed nanoseconds.
 * internalRun builds strideSize*strideCount instance/result pairs, starts one CounterThread per
 * actor, sleeps for config.time milliseconds and then sets control.stopping. The workers share the
 * ss and rs arrays and the volatile workerSync, wait on its checkpoints after each stride, and
 * after each round each worker arbitrates and records its own quarter of the indices, returning
 * its Counter after a round whose WorkerSync reports stopping.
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

public final class L1_L2__S1__S1__S1_S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Read once per round by each of the four workers and replaced by whichever worker's
     * tryStartUpdate succeeds; volatile makes that replacement visible to the other workers.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1__S1__S1_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }


    /**
     * The API check runs first; if it throws, adjustStrideCount is never reached and no resource
     * estimate is made.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }


    /**
     * Runs actor1 once on the shared instance; actor1 is the only actor given the result, the API
     * check passes t as null, and purge drops all three references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1__S1__S1_S2_Test t;
        L1_L2__S1__S1__S1_S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S1__S1_S2_Test t, L1_L2__S1__S1__S1_S2_Test s, IIII_Result r) {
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


    /**
     * Same shape as the actor1 API thread, but actor2 is called without the result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1__S1__S1_S2_Test t;
        L1_L2__S1__S1__S1_S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S1__S1_S2_Test t, L1_L2__S1__S1__S1_S2_Test s, IIII_Result r) {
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
     * Same shape as the actor1 API thread, but actor3 is called without the result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1__S1__S1_S2_Test t;
        L1_L2__S1__S1__S1_S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S1__S1_S2_Test t, L1_L2__S1__S1__S1_S2_Test s, IIII_Result r) {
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
     * Same shape as the actor1 API thread, but actor4 is called without the result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1__S1__S1_S2_Test t;
        L1_L2__S1__S1__S1_S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S1__S1_S2_Test t, L1_L2__S1__S1__S1_S2_Test s, IIII_Result r) {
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
     * A single instance and a single result are shared by all four actors, so this check makes
     * each actor call once and yields exactly one recorded outcome.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L2__S1__S1__S1_S2_Test s = new L1_L2__S1__S1__S1_S2_Test();

        IIII_Result r = new IIII_Result();

        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s,r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s,r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s,r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s,r);

        // All four threads start before any join, so the actor calls may overlap.
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();

        // Joins go in actor order; if an actor failed, its throwable is rethrown at once and the
        // actors after it are neither joined nor purged here.
        actor1.join();
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        actor1.purge();

        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();

        actor3.join();
        if (actor3.throwable() != null) {
            throw actor3.throwable();
        }
        actor3.purge();

        actor4.join();
        if (actor4.throwable() != null) {
            throw actor4.throwable();
        }
        actor4.purge();

        // arbiter runs only after all four actors have been joined, and its single outcome is
        // recorded with count 1.
        s.arbiter(r);

        counter.record(r, 1);
    }




  /**
   * Runs actor1 over every index of the shared arrays and returns the difference in
   * AllocProfileSupport's allocated-byte reading across that loop, which runWith adds to its
   * totals.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      L1_L2__S1__S1__S1_S2_Test[] ss;
      IIII_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor1");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
      }

      @Override
      public long internalRun() {
          long startAlloc = AllocProfileSupport.getAllocatedBytes();

          evbelix_check_actor1(ss, rs, size);

          long endAlloc = AllocProfileSupport.getAllocatedBytes();
          return (endAlloc - startAlloc);
      }

      /**
       * Index i pairs ss[i] with rs[i]; size must not exceed either array's length, which holds
       * because runWith builds both arrays with length totalStride.
       */
      private void evbelix_check_actor1(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, int size) {
          for (int i = 0; i < size; i++) {
              ss[i].actor1(rs[i]);
          }
      }

      /**
       * Only the array references are dropped; size is a primitive and keeps nothing reachable.
       */
      @Override
      public void purge() {
          this.ss = null;
          this.rs = null;
      }
  }


  /**
   * Same allocation measurement as the actor1 resource thread, calling actor2 on each instance
   * without a result.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      L1_L2__S1__S1__S1_S2_Test[] ss;
      IIII_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor2");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
      }

      @Override
      public long internalRun() {
          long startAlloc = AllocProfileSupport.getAllocatedBytes();

          evbelix_check_actor2(ss, rs, size);

          long endAlloc = AllocProfileSupport.getAllocatedBytes();
          return (endAlloc - startAlloc);
      }

      private void evbelix_check_actor2(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, int size) {
          for (int i = 0; i < size; i++) {
              ss[i].actor2();
          }
      }

      @Override
      public void purge() {
          this.ss = null;
          this.rs = null;
      }
  }


  /**
   * Same allocation measurement as the actor1 resource thread, calling actor3 on each instance
   * without a result.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
      L1_L2__S1__S1__S1_S2_Test[] ss;
      IIII_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor3");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
      }

      @Override
      public long internalRun() {
          long startAlloc = AllocProfileSupport.getAllocatedBytes();

          evbelix_check_actor3(ss, rs, size);

          long endAlloc = AllocProfileSupport.getAllocatedBytes();
          return (endAlloc - startAlloc);
      }

      private void evbelix_check_actor3(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, int size) {
          for (int i = 0; i < size; i++) {
              ss[i].actor3();
          }
      }

      @Override
      public void purge() {
          this.ss = null;
          this.rs = null;
      }
  }


  /**
   * Same allocation measurement as the actor1 resource thread, calling actor4 on each instance
   * without a result.
   */
  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
      L1_L2__S1__S1__S1_S2_Test[] ss;
      IIII_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor4");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
      }

      @Override
      public long internalRun() {
          long startAlloc = AllocProfileSupport.getAllocatedBytes();

          evbelix_check_actor4(ss, rs, size);

          long endAlloc = AllocProfileSupport.getAllocatedBytes();
          return (endAlloc - startAlloc);
      }

      private void evbelix_check_actor4(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, int size) {
          for (int i = 0; i < size; i++) {
              ss[i].actor4();
          }
      }

      @Override
      public void purge() {
          this.ss = null;
          this.rs = null;
      }
  }


  /**
   * Passed to config.adjustStrideCount; each runWith call is one trial at a given totalStride, and
   * its outcomes go into the same counter the sanity check was given.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
      final Counter<IIII_Result> counter;
      public TestResourceEstimator(Counter<IIII_Result> counter) {
          this.counter = counter;
      }

      /**
       * totalResources[0] accumulates allocated bytes and totalResources[1] accumulates elapsed
       * nanoseconds; both are only added to, so the caller supplies and owns their starting
       * values.
       */
      @Override
      public void runWith(int totalStride, long[] totalResources) {
          // addr holds the System.nanoTime start stamp; its difference from endAddr becomes the
          // time added to totalResources[1].
          long addr = System.nanoTime();
          long startAlloc = AllocProfileSupport.getAllocatedBytes();

          // Every index gets a fresh instance and result; with totalStride 0 the arrays are empty,
          // the actors loop zero times, and only the timing and the allocation readings are added.
          L1_L2__S1__S1__S1_S2_Test[] ss = new L1_L2__S1__S1__S1_S2_Test[totalStride];
          IIII_Result[] rs = new IIII_Result[totalStride];
          for (int c = 0; c < totalStride; c++) {
              L1_L2__S1__S1__S1_S2_Test s = new L1_L2__S1__S1__S1_S2_Test();

              rs[c] = new IIII_Result();
              ss[c] = s;
          }

      LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, totalStride);
      LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, totalStride);
      LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, totalStride);
      LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, totalStride);

        // The four threads walk the same arrays from index 0 and start before any join, so their
        // calls may overlap on the same instances.
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();

          // If a join is interrupted, that actor's allocation result is not added and its purge is
          // skipped, but the remaining actors are still joined.
          try {
              actor1.join();
              totalResources[0] += actor1.result();
              actor1.purge();
          } catch (InterruptedException ie) {
              // ignore
          }
          try {
              actor2.join();
              totalResources[0] += actor2.result();
              actor2.purge();
          } catch (InterruptedException ie) {
              // ignore
          }
          try {
              actor3.join();
              totalResources[0] += actor3.result();
              actor3.purge();
          } catch (InterruptedException ie) {
              // ignore
          }
          try {
              actor4.join();
              totalResources[0] += actor4.result();
              actor4.purge();
          } catch (InterruptedException ie) {
              // ignore
          }

          // Arbitration happens only after all joins, over every index, and recording follows in a
          // separate pass with count 1 per result.
          for (int c = 0; c < totalStride; c++) {
              L1_L2__S1__S1__S1_S2_Test s = ss[c];
              IIII_Result r = rs[c];
              s.arbiter(r);
          }

          for (int c = 0; c < totalStride; c++) {
              this.counter.record(rs[c], 1L);
          }

          long endAddr = System.nanoTime();
          long endAlloc = AllocProfileSupport.getAllocatedBytes();

          // This delta spans the whole method, from array setup through recording, and is added on
          // top of the per-actor deltas already summed above.
          totalResources[0] += (endAlloc - startAlloc);
          totalResources[1] += (endAddr - addr);
      }
  }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // Perform the estimation to figure out which stride count we fit in
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);

      }

    /**
     * Each index c owns one instance ss[c] and one result rs[c]; strideSize 5 and strideCount 2
     * give ten pairs at indices 0 to 9.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        int totalStride = config.strideSize * config.strideCount;

        L1_L2__S1__S1__S1_S2_Test[] ss = new L1_L2__S1__S1__S1_S2_Test[totalStride];
        IIII_Result[] rs = new IIII_Result[totalStride];
        for (int c = 0; c < totalStride; c++) {
            ss[c] = new L1_L2__S1__S1__S1_S2_Test();
            rs[c] = new IIII_Result();
        }

        // The first round's WorkerSync is built for four workers with stopping false; it must be
        // in place before the threads start, since each reads workerSync at the top of its loop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the workers start; workers copy this flag into each replacement
        // WorkerSync, so setting it later is what ends the run.
        control.stopping = false;
        // A binding failure is ignored and the run continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore;
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);

        // Every worker shares ss and rs and gets a null s; actor1 to actor4 consume quarters 0 to
        // 3 of the indices.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> thr : threads) {
            thr.start();
        }

        // With time 0 or less, or an interrupted sleep, the stop flag is raised right away, yet
        // the first round still runs because its WorkerSync was built with stopping false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // bail out
            }
        }

        // Raising the flag does not cut the current round short; the next WorkerSync built from it
        // carries stopping, and the workers end after that round with final consumption.
        control.stopping = true;

        // The threads are returned while they may still be running a round.
        return threads;
    }


/**
 * Splits the indices into four contiguous ranges by idx using integer division; with totalStrides
 * 10, idx 0 to 3 get [0,2), [2,5), [5,7) and [7,10), so across the four workers every index is
 * arbitrated and recorded exactly once. Nothing is reset, as no round follows.
 */
public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1__S1_S2_Test s, int totalStrides, int idx) {
    int start = (idx + 0) * totalStrides / 4;
    int finish = (idx + 1) * totalStrides / 4;
    for (int c = start; c < finish; c++) {
        IIII_Result r = rs[c];
        ss[c].arbiter(r);
        counter.record(r, 1);
    }
}

/**
 * Uses the same quarter split as the final pass, but resets each instance's x1 and x2 to 0 after
 * arbiter, and each result's r1 to r4 to 0 after recording, so the next round starts every pair
 * from zeros.
 */
public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1__S1_S2_Test s, int totalStrides, int idx) {
    int start = (idx + 0) * totalStrides / 4;
    int finish = (idx + 1) * totalStrides / 4;
    for (int c = start; c < finish; c++) {
        IIII_Result r = rs[c];
        L1_L2__S1__S1__S1_S2_Test s_ = ss[c];
        s_.arbiter(r);
        s_.x1 = 0;
        s_.x2 = 0;
        // The result is zeroed only after arbiter has filled it and record has been called with
        // it.
        counter.record(r, 1);
        r.r1 = 0;
        r.r2 = 0;
        r.r3 = 0;
        r.r4 = 0;
    }
}


  /**
   * An inner class, so it reads config, control and workerSync of the enclosing runner; it runs
   * actor1 and consumes quarter 0.
   */
  public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
      L1_L2__S1__S1__S1_S2_Test[] ss;
      IIII_Result[] rs;

      L1_L2__S1__S1__S1_S2_Test s;

      public EvbelixThread_actor1(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1__S1_S2_Test s) {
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
          // totalStrides is the index count strideSize*strideCount, so stepping by stride covers
          // it in whole slices.
          final int totalStrides = L1_L2__S1__S1__S1_S2_Test_jcstress.this.config.strideSize * L1_L2__S1__S1__S1_S2_Test_jcstress.this.config.strideCount;
          final int stride =L1_L2__S1__S1__S1_S2_Test_jcstress.this.config.strideSize;
          Counter<IIII_Result> counter = new Counter<>();

          // Binds to slot 0 of localAffinityMap; the other three workers use slots 1 to 3.
          if (L1_L2__S1__S1__S1_S2_Test_jcstress.this.config.localAffinity) {
              org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
          }

          while(true) {
              // Read once per round so that every checkpoint and the stop test in this round use
              // the same object, even after another worker replaces workerSync.
              WorkerSync sync = workerSync;

              int cp = 0;
              // After each slice of stride indices, the checkpoint target grows by 4, the worker
              // count given to WorkerSync; strideSize 5 and strideCount 2 run [0,5) then [5,10)
              // with targets 4 and 8, and strideSize 0 runs no slices and no checkpoints.
              for (int c = 0; c < totalStrides; c += stride) {
                  evbelix_stride_actor1(c, c + stride);
                  cp += 4;
                  sync.awaitCheckpoint(cp);
              }

              // The stop test comes after the last checkpoint, so this worker consumes its quarter
              // only once the round's slices are done; a stopping round returns the counter
              // without resetting anything.
              if (sync.stopping) {
                  evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 0);
                  return counter;
              } else {
                  evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 0);

                  // Only the worker whose tryStartUpdate succeeds builds the next WorkerSync,
                  // copying control.stopping into it; every worker then calls postUpdate on the
                  // old sync before reading workerSync for the next round.
                  if (sync.tryStartUpdate()) {
                      workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                  }
                  sync.postUpdate();
              }

          }

      }

      /**
       * The arrays are copied into locals for the loop; actor1 is the only actor that receives the
       * result object rs[c].
       */
      private void evbelix_stride_actor1(int from, int to) {L1_L2__S1__S1__S1_S2_Test[] ss = this.ss;
          IIII_Result[] rs = this.rs;

          for (int c = from; c < to; c++) {
              L1_L2__S1__S1__S1_S2_Test s = ss[c];
              IIII_Result r = rs[c];
              int t = r.evbelix_trap;
              s.actor1(r);
          }
      }

      /**
       * Drops the array and instance references held by this thread object.
       */
      @Override
      public void purge() {
          ss = null;
          rs = null;
          s = null;
      }
  }

  /**
   * Same round loop as the actor1 worker, with affinity slot 1, actor2 calls that take no result,
   * and consumption quarter 1.
   */
  public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
      L1_L2__S1__S1__S1_S2_Test[] ss;
      IIII_Result[] rs;

      L1_L2__S1__S1__S1_S2_Test s;

      public EvbelixThread_actor2(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1__S1_S2_Test s) {
          super("EvbelixThread_actor2");
          this.ss = ss;
          this.rs = rs;
          this.s = s;
      }

      @Override
      public Counter<IIII_Result> internalRun() {
          return evbelix_iteration_actor2();
      }

      private Counter<IIII_Result> evbelix_iteration_actor2() {
          final int totalStrides = L1_L2__S1__S1__S1_S2_Test_jcstress.this.config.strideSize * L1_L2__S1__S1__S1_S2_Test_jcstress.this.config.strideCount;
          final int stride =L1_L2__S1__S1__S1_S2_Test_jcstress.this.config.strideSize;
          Counter<IIII_Result> counter = new Counter<>();

          if (L1_L2__S1__S1__S1_S2_Test_jcstress.this.config.localAffinity) {
              org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
          }

          while(true) {
              WorkerSync sync = workerSync;

              int cp = 0;
              for (int c = 0; c < totalStrides; c += stride) {
                  evbelix_stride_actor2(c, c + stride);
                  cp += 4;
                  sync.awaitCheckpoint(cp);
              }

              if (sync.stopping) {
                  evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 1);
                  return counter;
              } else {
                  evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 1);

                  if (sync.tryStartUpdate()) {
                      workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                  }
                  sync.postUpdate();
              }

          }

      }

      /**
       * Calls actor2 on each instance in [from, to); the result array is not passed to it.
       */
      private void evbelix_stride_actor2(int from, int to) {L1_L2__S1__S1__S1_S2_Test[] ss = this.ss;
          IIII_Result[] rs = this.rs;

          for (int c = from; c < to; c++) {
              L1_L2__S1__S1__S1_S2_Test s = ss[c];
              s.actor2();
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
   * Same round loop as the actor1 worker, with affinity slot 2, actor3 calls that take no result,
   * and consumption quarter 2.
   */
  public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
      L1_L2__S1__S1__S1_S2_Test[] ss;
      IIII_Result[] rs;

      L1_L2__S1__S1__S1_S2_Test s;

      public EvbelixThread_actor3(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1__S1_S2_Test s) {
          super("EvbelixThread_actor3");
          this.ss = ss;
          this.rs = rs;
          this.s = s;
      }

      @Override
      public Counter<IIII_Result> internalRun() {
          return evbelix_iteration_actor3();
      }

      private Counter<IIII_Result> evbelix_iteration_actor3() {
          final int totalStrides = L1_L2__S1__S1__S1_S2_Test_jcstress.this.config.strideSize * L1_L2__S1__S1__S1_S2_Test_jcstress.this.config.strideCount;
          final int stride =L1_L2__S1__S1__S1_S2_Test_jcstress.this.config.strideSize;
          Counter<IIII_Result> counter = new Counter<>();

          if (L1_L2__S1__S1__S1_S2_Test_jcstress.this.config.localAffinity) {
              org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
          }

          while(true) {
              WorkerSync sync = workerSync;

              int cp = 0;
              for (int c = 0; c < totalStrides; c += stride) {
                  evbelix_stride_actor3(c, c + stride);
                  cp += 4;
                  sync.awaitCheckpoint(cp);
              }

              if (sync.stopping) {
                  evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 2);
                  return counter;
              } else {
                  evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 2);

                  if (sync.tryStartUpdate()) {
                      workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                  }
                  sync.postUpdate();
              }

          }

      }

      /**
       * Calls actor3 on each instance in [from, to); the result array is not passed to it.
       */
      private void evbelix_stride_actor3(int from, int to) {L1_L2__S1__S1__S1_S2_Test[] ss = this.ss;
          IIII_Result[] rs = this.rs;

          for (int c = from; c < to; c++) {
              L1_L2__S1__S1__S1_S2_Test s = ss[c];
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
   * Same round loop as the actor1 worker, with affinity slot 3, actor4 calls that take no result,
   * and consumption quarter 3, the last range, which always ends at totalStrides.
   */
  public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
      L1_L2__S1__S1__S1_S2_Test[] ss;
      IIII_Result[] rs;

      L1_L2__S1__S1__S1_S2_Test s;

      public EvbelixThread_actor4(L1_L2__S1__S1__S1_S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1__S1_S2_Test s) {
          super("EvbelixThread_actor4");
          this.ss = ss;
          this.rs = rs;
          this.s = s;
      }

      @Override
      public Counter<IIII_Result> internalRun() {
          return evbelix_iteration_actor4();
      }

      private Counter<IIII_Result> evbelix_iteration_actor4() {
          final int totalStrides = L1_L2__S1__S1__S1_S2_Test_jcstress.this.config.strideSize * L1_L2__S1__S1__S1_S2_Test_jcstress.this.config.strideCount;
          final int stride =L1_L2__S1__S1__S1_S2_Test_jcstress.this.config.strideSize;
          Counter<IIII_Result> counter = new Counter<>();

          if (L1_L2__S1__S1__S1_S2_Test_jcstress.this.config.localAffinity) {
              org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
          }

          while(true) {
              WorkerSync sync = workerSync;

              int cp = 0;
              for (int c = 0; c < totalStrides; c += stride) {
                  evbelix_stride_actor4(c, c + stride);
                  cp += 4;
                  sync.awaitCheckpoint(cp);
              }

              if (sync.stopping) {
                  evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 3);
                  return counter;
              } else {
                  evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 3);

                  if (sync.tryStartUpdate()) {
                      workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                  }
                  sync.postUpdate();
              }

          }

      }

      /**
       * Calls actor4 on each instance in [from, to); the result array is not passed to it.
       */
      private void evbelix_stride_actor4(int from, int to) {L1_L2__S1__S1__S1_S2_Test[] ss = this.ss;
          IIII_Result[] rs = this.rs;

          for (int c = from; c < to; c++) {
              L1_L2__S1__S1__S1_S2_Test s = ss[c];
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
