/*
 * Runs a four-actor stress test on objects of type S1__S1_L2__S2__S2_L2_Test and tallies each
 * four-int outcome in a Counter. sanityCheck first runs each actor once on a single shared state,
 * then hands an estimator to config.adjustStrideCount, which runs every actor over batches of
 * fresh states. internalRun builds strideSize * strideCount state/result pairs and starts four
 * workers over the same arrays, each calling its own actor on every index stride by stride. The
 * workers wait on a shared WorkerSync after each stride. After each round, each worker arbitrates,
 * records and resets its own quarter of the arrays. The loop repeats until a round's WorkerSync
 * carries the stop flag.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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
 * Runner typed on four-int results; it owns the round-to-round sync shared by the timed workers,
 * and the thread classes used by both the sanity check and the timed run.
 */
public final class S1__S1_L2__S2__S2_L2_Test_jcstress extends Runner<IIII_Result> {

        public S1__S1_L2__S2__S2_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
                }

        /**
         * Sync for the current round; volatile because one worker replaces it between rounds and
         * the other three must see the new object when they next read it.
         */
        volatile WorkerSync workerSync;

        /**
         * The API check runs before the resource check, so a throwable from any actor in the
         * single-shot run escapes here and the estimation never starts.
         */
        @Override
        public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {

            evbelix_sanityCheck_API(counter);
            evbelix_sanityCheck_Resource(counter);




        }

  /**
   * Single-shot thread for the API check that calls actor1 once on the shared state; t arrives as
   * null and r is only held so purge can clear it.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    S1__S1_L2__S2__S2_L2_Test t;
    S1__S1_L2__S2__S2_L2_Test s;
    IIII_Result r;
    public EvbelixThread_APICheck_actor1(S1__S1_L2__S2__S2_L2_Test t, S1__S1_L2__S2__S2_L2_Test s, IIII_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      s.actor1();
    }

    @Override
    public void purge() {
      // Cleared after join so the thread object no longer keeps the state and result reachable.
      t = null;
      s = null;
      r = null;
    }
  }

  /**
   * Same pattern as the actor1 thread, except that actor2 is given the shared result r to write
   * into.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    S1__S1_L2__S2__S2_L2_Test t;
    S1__S1_L2__S2__S2_L2_Test s;
    IIII_Result r;
    public EvbelixThread_APICheck_actor2(S1__S1_L2__S2__S2_L2_Test t, S1__S1_L2__S2__S2_L2_Test s, IIII_Result r) {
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

  /**
   * Single-shot thread for actor3, which takes no result argument, like actor1.
   */
  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    S1__S1_L2__S2__S2_L2_Test t;
    S1__S1_L2__S2__S2_L2_Test s;
    IIII_Result r;
    public EvbelixThread_APICheck_actor3(S1__S1_L2__S2__S2_L2_Test t, S1__S1_L2__S2__S2_L2_Test s, IIII_Result r) {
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
   * Single-shot thread for actor4, which, like actor2, writes into the shared result.
   */
  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    S1__S1_L2__S2__S2_L2_Test t;
    S1__S1_L2__S2__S2_L2_Test s;
    IIII_Result r;
    public EvbelixThread_APICheck_actor4(S1__S1_L2__S2__S2_L2_Test t, S1__S1_L2__S2__S2_L2_Test s, IIII_Result r) {
      super("EvbelixThread_APICheck_actor4");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      s.actor4(r);
    }

    @Override
    public void purge() {
      t = null;
      s = null;
      r = null;
    }
  }

  /**
   * Uses one fresh state and result for all four actors, joins the threads in order and rethrows
   * the first throwable found in that order. Only when all four succeed does it arbitrate and
   * record the single outcome with count 1.
   */
  private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
    S1__S1_L2__S2__S2_L2_Test s = new S1__S1_L2__S2__S2_L2_Test();
    IIII_Result r = new IIII_Result();
    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
    VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
    VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
    // All four threads start before any join, so the actors can overlap on the same state.
    t1.start(); t2.start(); t3.start(); t4.start();
    t1.join(); if (t1.throwable() != null) throw t1.throwable(); t1.purge();
    t2.join(); if (t2.throwable() != null) throw t2.throwable(); t2.purge();
    t3.join(); if (t3.throwable() != null) throw t3.throwable(); t3.purge();
    t4.join(); if (t4.throwable() != null) throw t4.throwable(); t4.purge();
    // The arbiter runs only after every join, so it sees all four actors' writes to s and r.
    s.arbiter(r);
    counter.record(r, 1);
  }


  /**
   * Resource-check worker that runs actor1 on all size states and returns how many bytes
   * getAllocatedBytes reports as allocated across that loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    S1__S1_L2__S2__S2_L2_Test[] ss;
    IIII_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor1(S1__S1_L2__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startState = AllocProfileSupport.getAllocatedBytes();

      evbelix_check_actor1(ss, rs, size);

      long finishState = AllocProfileSupport.getAllocatedBytes();
      // Delta of the two readings, e.g. 5000 before and 5480 after gives 480.
      return finishState - startState;
    }

    /**
     * Index c runs from 0 to size - 1, so ss must hold at least size entries.
     */
    private void evbelix_check_actor1(S1__S1_L2__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        ss[c].actor1();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Resource-check worker for actor2, which needs the result paired with each state.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    S1__S1_L2__S2__S2_L2_Test[] ss;
    IIII_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor2(S1__S1_L2__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startState = AllocProfileSupport.getAllocatedBytes();

      evbelix_check_actor2(ss, rs, size);

      long finishState = AllocProfileSupport.getAllocatedBytes();
      return finishState - startState;
    }

    private void evbelix_check_actor2(S1__S1_L2__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        // The state and result share index c, the same pairing the estimator later passes to the
        // arbiter.
        ss[c].actor2(rs[c]);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Resource-check worker for actor3; rs is kept only so purge can clear it.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    S1__S1_L2__S2__S2_L2_Test[] ss;
    IIII_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor3(S1__S1_L2__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startState = AllocProfileSupport.getAllocatedBytes();

      evbelix_check_actor3(ss, rs, size);

      long finishState = AllocProfileSupport.getAllocatedBytes();
      return finishState - startState;
    }

    private void evbelix_check_actor3(S1__S1_L2__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        ss[c].actor3();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Resource-check worker for actor4, measured the same way as the other three.
   */
  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    S1__S1_L2__S2__S2_L2_Test[] ss;
    IIII_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor4(S1__S1_L2__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    @Override
    public long internalRun() {
      long startState = AllocProfileSupport.getAllocatedBytes();

      evbelix_check_actor4(ss, rs, size);

      long finishState = AllocProfileSupport.getAllocatedBytes();
      return finishState - startState;
    }

    private void evbelix_check_actor4(S1__S1_L2__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
      for (int c = 0; c < size; c++) {
        ss[c].actor4(rs[c]);
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
    }
  }

    /**
     * Estimator passed to config.adjustStrideCount. Each runWith call runs one complete round on
     * size fresh pairs and adds to metrics: bytes go to metrics[0] and elapsed nanoseconds to
     * metrics[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
      final Counter<IIII_Result> counter;

      public TestResourceEstimator(Counter<IIII_Result> counter) {
        this.counter = counter;
      }

        @Override
        public void runWith(int size, long[] metrics) {
          // The clock starts before allocation, so metrics[1] covers allocation, the four actor
          // threads, arbitration and recording.
          long startAlloc = System.nanoTime();
          long startState = AllocProfileSupport.getAllocatedBytes();

          // allocate the state:
          S1__S1_L2__S2__S2_L2_Test[] ss = new S1__S1_L2__S2__S2_L2_Test[size];
          IIII_Result[] rs = new IIII_Result[size];
          // Every index gets its own state/result pair, so no two indices share an object.
          for (int c = 0; c < size; c++) {
            S1__S1_L2__S2__S2_L2_Test s = new S1__S1_L2__S2__S2_L2_Test();
            IIII_Result r = new IIII_Result();
            rs[c] = r;
            ss[c] = s;
          }

          LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
          LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
          LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
          LongThread t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

          t_actor1.start();
          t_actor2.start();
          t_actor3.start();
          t_actor4.start();

          // Threads are joined in start order; if a join is interrupted, that thread's bytes are
          // not added and it is not purged.
          try {
            t_actor1.join();
            metrics[0] += t_actor1.result();
            t_actor1.purge();
          } catch (InterruptedException e) { /* ignore */ }

          try {
            t_actor2.join();
            metrics[0] += t_actor2.result();
            t_actor2.purge();
          } catch (InterruptedException e) { /* ignore */ }

          try {
            t_actor3.join();
            metrics[0] += t_actor3.result();
            t_actor3.purge();
          } catch (InterruptedException e) { /* ignore */ }

          try {
            t_actor4.join();
            metrics[0] += t_actor4.result();
            t_actor4.purge();
          } catch (InterruptedException e) { /* ignore */ }

          // arbitrate the states:
          for (int c = 0; c < size; c++) {
            ss[c].arbiter(rs[c]);
          }
          // Every pair is recorded once with count 1, so the counter grows by size per call.
          for (int c = 0; c < size; c++) {
            counter.record(rs[c], 1);
          }

          long endAlloc = System.nanoTime();
          long endState = AllocProfileSupport.getAllocatedBytes();

          // metrics[0] ends up as the sum of the four per-thread deltas plus the delta this thread
          // measured over the whole call.
          metrics[0] += (endState - startState);
          metrics[1] += (endAlloc - startAlloc);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
      // How the estimator's numbers change the stride count is decided inside config.
      config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
      // For example, strideSize 100 and strideCount 50 give 5000 pairs. The product must fit in an
      // int.
      int totalExamples = config.strideSize * config.strideCount;
      S1__S1_L2__S2__S2_L2_Test[] ss = new S1__S1_L2__S2__S2_L2_Test[totalExamples];
      IIII_Result[] rs = new IIII_Result[totalExamples];
      for (int c = 0; c < totalExamples; c++) {
        S1__S1_L2__S2__S2_L2_Test s = new S1__S1_L2__S2__S2_L2_Test();
        IIII_Result r = new IIII_Result();
        rs[c] = r;
        ss[c] = s;
      }

      // The first sync is built with stopping false, so every worker finishes at least one full
      // round before it can see a stop.
      workerSync = new WorkerSync(false,4, config.spinLoopStyle);
      control.stopping = false;

      // A failed bind is ignored and the run goes on without that affinity.
      if (config.localAffinity) {
        try {
          AffinitySupport.tryBind();
        } catch (Exception e) {
          /* pass */
        }
      }

      ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(4);
      // All four workers get the same ss and rs arrays, and each calls only its own actor on every
      // index.
      threads.add(new EvbelixThread_actor1(ss, rs, null));
      threads.add(new EvbelixThread_actor2(ss, rs, null));
      threads.add(new EvbelixThread_actor3(ss, rs, null));
      threads.add(new EvbelixThread_actor4(ss, rs, null));

      for (CounterThread mt : threads) {
        mt.start();
      }

      // Workers keep looping through the sleep; with a time of zero or less the stop flag is set
      // immediately.
      if (config.time > 0) {
        try {
          TimeUnit.MILLISECONDS.sleep(config.time);
        } catch (InterruptedException e) {
        }
      }

      // Workers never read control.stopping directly. The flag reaches them only through the next
      // WorkerSync built at the end of a round, so the returned threads may still be running.
      control.stopping = true;
      return threads;
    }

    /**
     * Arbitrates and records one quarter without resetting, since no round follows. With
     * totalExamples 10, the bounds are [0,2), [2,5), [5,7) and [7,10) for tid 0 to 3, which cover
     * every index once. The product totalExamples * (tid + 1) must fit in an int.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1__S1_L2__S2__S2_L2_Test[] ss, IIII_Result[] rs, S1__S1_L2__S2__S2_L2_Test s, int totalExamples, int tid) {
        int begin = (totalExamples * tid) / 4;
        int end = (totalExamples * (tid + 1)) / 4;
        for (int c = begin; c < end; c++) {
            IIII_Result t = rs[c];
            ss[c].arbiter(t);
            counter.record(t, 1);
        }
    }

    /**
     * Same quarter split as the final consume, but it also zeroes each state and result so the
     * next round starts from zeros.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, S1__S1_L2__S2__S2_L2_Test[] ss, IIII_Result[] rs, S1__S1_L2__S2__S2_L2_Test s, int totalExamples, int tid) {
        final int begin = (totalExamples * tid) / 4;
        final int end = (totalExamples * (tid + 1)) / 4;
        for (int c = begin; c < end; c++) {
            IIII_Result t = rs[c];
            S1__S1_L2__S2__S2_L2_Test st = ss[c];
            st.arbiter(t);
            // Zeroing x1 and x2 comes after the arbiter, which must read them first.
            st.x1 = st.x2 = 0;
            counter.record(t, 1);
            // Recording comes before zeroing, so the counted result is the one the arbiter just
            // filled in.
            t.r1 = t.r2 = t.r3 = t.r4 = 0;
        }
    }

	/**
	 * Timed worker for actor1. It is an inner class so it can read config, workerSync and control
	 * of the enclosing runner; its tid for quarters and affinity is 0.
	 */
	public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
            S1__S1_L2__S2__S2_L2_Test[] ss;
            IIII_Result[] rs;
            S1__S1_L2__S2__S2_L2_Test s;

            public EvbelixThread_actor1(S1__S1_L2__S2__S2_L2_Test[] ss, IIII_Result[] rs, S1__S1_L2__S2__S2_L2_Test s) {
                       super("EvbelixThread_actor1");
                this.rs = rs;
                this.ss = ss;
                this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // Recomputed here from config, so it matches the array size built in internalRun only
            // if config does not change between the two.
            int totalExamples = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The volatile field is read once per round. The strides, checkpoints, stop check
                // and update all use this one sync object, even if another worker publishes a new
                // one during the round.
                WorkerSync lcl = workerSync;

                int cnt = 0;
                // With strideSize 3 and strideCount 4, the strides are [0,3), [3,6), [6,9) and
                // [9,12). The last one ends exactly at totalExamples because that value is a
                // multiple of strideSize.
                for (int c = 0; c < totalExamples; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                     // cnt rises by 4 per stride, the same worker count given to the WorkerSync
                     // constructor; in the example above it reaches 16.
                     cnt += 4;
                     lcl.awaitCheckpoint(cnt);
                }

                // Stopping is taken from the round's sync, not from control. All workers that read
                // the same sync therefore take the stop branch in the same round.
                if (lcl.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalExamples, 0);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalExamples, 0);

                // Publish a fresh sync carrying the current stop flag
                if (lcl.tryStartUpdate()) {
                    // Only the worker for which tryStartUpdate returns true builds the replacement
                    // sync, copying control.stopping as it stands now.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // postUpdate is called by every worker, whether or not it built the replacement.
                lcl.postUpdate();
            }
        }

        /**
         * Local copies of the arrays are read once per stride rather than from the fields on every
         * iteration.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1_L2__S2__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor1();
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
	 * Timed worker for actor2, tid 1; it binds to localAffinityMap[1] and consumes the second
	 * quarter.
	 */
	public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
            S1__S1_L2__S2__S2_L2_Test[] ss;
            IIII_Result[] rs;
            S1__S1_L2__S2__S2_L2_Test s;

            public EvbelixThread_actor2(S1__S1_L2__S2__S2_L2_Test[] ss, IIII_Result[] rs, S1__S1_L2__S2__S2_L2_Test s) {
                       super("EvbelixThread_actor2");
                this.rs = rs;
                this.ss = ss;
                this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int totalExamples = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync lcl = workerSync;

                int cnt = 0;
                for (int c = 0; c < totalExamples; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                     cnt += 4;
                     lcl.awaitCheckpoint(cnt);
                }

                if (lcl.stopping) {
                    // Final consume over [totalExamples/4, totalExamples*2/4) with no reset.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalExamples, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalExamples, 1);

                // Publish a fresh sync carrying the current stop flag
                if (lcl.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                lcl.postUpdate();
            }
        }

        /**
         * Passes each state its paired result, the same index pairing the arbiter uses.
         */
        private void evbelix_stride_actor2(int from, int to) {
            S1__S1_L2__S2__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1_L2__S2__S2_L2_Test s = ss[c];
                IIII_Result r = rs[c];
                int t = r.evbelix_trap;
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
	 * Timed worker for actor3, tid 2; it follows the same round, checkpoint and stop protocol as
	 * the actor1 worker.
	 */
	public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
            S1__S1_L2__S2__S2_L2_Test[] ss;
            IIII_Result[] rs;
            S1__S1_L2__S2__S2_L2_Test s;

            public EvbelixThread_actor3(S1__S1_L2__S2__S2_L2_Test[] ss, IIII_Result[] rs, S1__S1_L2__S2__S2_L2_Test s) {
                       super("EvbelixThread_actor3");
                this.rs = rs;
                this.ss = ss;
                this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int totalExamples = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync lcl = workerSync;

                int cnt = 0;
                for (int c = 0; c < totalExamples; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                     cnt += 4;
                     // Must count exactly as the other three workers do, or their checkpoint
                     // targets would differ.
                     lcl.awaitCheckpoint(cnt);
                }

                if (lcl.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalExamples, 2);
                    return counter;
                }

                // Resets the third quarter, from totalExamples*2/4 up to totalExamples*3/4.
                evbelix_consume_reinit(counter, ss, rs, null, totalExamples, 2);

                // Publish a fresh sync carrying the current stop flag
                if (lcl.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                lcl.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1__S1_L2__S2__S2_L2_Test[] ss = this.ss;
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

	/**
	 * Timed worker for actor4, tid 3; its quarter runs up to totalExamples itself, so the top
	 * indices left over by integer division land here.
	 */
	public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
            S1__S1_L2__S2__S2_L2_Test[] ss;
            IIII_Result[] rs;
            S1__S1_L2__S2__S2_L2_Test s;

            public EvbelixThread_actor4(S1__S1_L2__S2__S2_L2_Test[] ss, IIII_Result[] rs, S1__S1_L2__S2__S2_L2_Test s) {
                       super("EvbelixThread_actor4");
                this.rs = rs;
                this.ss = ss;
                this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int totalExamples = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync lcl = workerSync;

                int cnt = 0;
                for (int c = 0; c < totalExamples; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                     cnt += 4;
                     lcl.awaitCheckpoint(cnt);
                }

                if (lcl.stopping) {
                    // With totalExamples 10 this final consume covers indices 7 to 9.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalExamples, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalExamples, 3);

                // Publish a fresh sync carrying the current stop flag
                if (lcl.tryStartUpdate()) {
                    // A new sync is built only by the worker that won tryStartUpdate; the other
                    // workers pick it up on their next read of workerSync.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                lcl.postUpdate();
            }
        }

        /**
         * Calls actor4 with the result paired at each index of the stride.
         */
        private void evbelix_stride_actor4(int from, int to) {
            S1__S1_L2__S2__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1_L2__S2__S2_L2_Test s = ss[c];
                IIII_Result r = rs[c];
                int t = r.evbelix_trap;
                s.actor4(r);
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
