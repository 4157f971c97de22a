/*
 * Runs a four-actor concurrency test over instances of S1__S1__S1_S2_S2__S2_Test and tallies the
 * II_Result outcomes in Counter objects. sanityCheck first runs each actor once on one shared
 * instance, then gives config.adjustStrideCount an estimator that times a batch run and measures
 * its allocation. internalRun builds shared arrays of instances and results, starts four worker
 * threads, sleeps for config.time milliseconds and then raises control.stopping. Each worker runs
 * its actor over the whole array stride by stride, meeting the others at WorkerSync checkpoints.
 * Between rounds each worker judges and resets its own quarter, and one worker publishes the next
 * WorkerSync in the volatile field. Each worker fills its own counter and returns it, so no
 * counter is shared during the run.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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
 * config and control are used here without a declaration in this class, so they come from Runner;
 * the worker classes below are inner classes so they can read them and workerSync.
 */
public final class S1__S1__S1_S2_S2__S2_Test_jcstress extends Runner<II_Result> {

   /**
    * Replaced at the end of each round by the worker that wins tryStartUpdate. It is volatile so
    * that each worker's read at the top of a round sees the latest published instance.
    */
   volatile WorkerSync workerSync;

   public S1__S1__S1_S2_S2__S2_Test_jcstress(ForkedTestConfig config) {
       super(config);
       
   }

   @Override
   public void sanityCheck(Counter<II_Result> counter) throws Throwable {
       // The single-instance API run comes first, so an exception from any actor or from the
       // arbiter propagates before the batch estimation starts.
       evbelix_sanityCheck_API(counter);
       evbelix_sanityCheck_Resource(counter);
   }

  /**
   * Runs actor1 once on the shared instance; evbelix_sanityCheck_API reads any failure back
   * through throwable() after join.
   */
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      S1__S1__S1_S2_S2__S2_Test t;
      S1__S1__S1_S2_S2__S2_Test s;
      II_Result r;
      
      public EvbelixThread_APICheck_actor1(S1__S1__S1_S2_S2__S2_Test t, S1__S1__S1_S2_S2__S2_Test s, II_Result r) {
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
          t = null;
          s = null;
          r = null;
      }
  }

  /**
   * Same as the actor1 API thread, but it calls actor2.
   */
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      S1__S1__S1_S2_S2__S2_Test t;
      S1__S1__S1_S2_S2__S2_Test s;
      II_Result r;
      
      public EvbelixThread_APICheck_actor2(S1__S1__S1_S2_S2__S2_Test t, S1__S1__S1_S2_S2__S2_Test s, II_Result r) {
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
   * Same as the actor1 API thread, but it calls actor3.
   */
  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
      S1__S1__S1_S2_S2__S2_Test t;
      S1__S1__S1_S2_S2__S2_Test s;
      II_Result r;
      
      public EvbelixThread_APICheck_actor3(S1__S1__S1_S2_S2__S2_Test t, S1__S1__S1_S2_S2__S2_Test s, II_Result r) {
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
   * Same as the actor1 API thread, but it calls actor4.
   */
  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
      S1__S1__S1_S2_S2__S2_Test t;
      S1__S1__S1_S2_S2__S2_Test s;
      II_Result r;
      
      public EvbelixThread_APICheck_actor4(S1__S1__S1_S2_S2__S2_Test t, S1__S1__S1_S2_S2__S2_Test s, II_Result r) {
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
   * All four threads share one instance s and one result r, so each actor runs exactly once and
   * concurrently on the same state; a single outcome is then recorded with count 1.
   */
  private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
      S1__S1__S1_S2_S2__S2_Test s = new S1__S1__S1_S2_S2__S2_Test();
      II_Result r = new II_Result();

      VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, s, r);
      VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, s, r);
      VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, s, r);
      VoidThread thread4 = new EvbelixThread_APICheck_actor4(null, s, r);
      thread1.start();
      thread2.start();
      thread3.start();
      thread4.start();

      // Threads are joined in start order, and a non-null throwable is rethrown at once, before
      // any later thread is joined or purged.
      thread1.join();
      if (thread1.throwable() != null) {
          throw thread1.throwable();
      }
      thread1.purge();

      thread2.join();
      if (thread2.throwable() != null) {
          throw thread2.throwable();
      }
      thread2.purge();

      thread3.join();
      if (thread3.throwable() != null) {
          throw thread3.throwable();
      }
      thread3.purge();

      thread4.join();
      if (thread4.throwable() != null) {
          throw thread4.throwable();
      }
      thread4.purge();

      // The arbiter must come after every join, because join makes the actors' writes visible to
      // this thread before r is filled from them.
      s.arbiter(r);
      counter.record(r, 1);

  }
  
  /**
   * Runs actor1 on every instance in the batch and returns the change in
   * AllocProfileSupport.getAllocatedBytes(), read on this worker before and after the loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      S1__S1__S1_S2_S2__S2_Test[] ss;
      II_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor1");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
      }

      @Override
      public long internalRun() {
          long start = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor1(ss, rs, size);
          return AllocProfileSupport.getAllocatedBytes() - start;
      }

      /**
       * Walks indices 0 to size - 1 in order; runWith sets size to the length of both arrays.
       */
      private void evbelix_check_actor1(S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs, int size) {
          for (int t = 0; t < size; t++) {
              S1__S1__S1_S2_S2__S2_Test s = ss[t];
              s.actor1();
          }
      }

      @Override
      public void purge() {
          ss = null;
          rs = null;
      }
  }

  /**
   * Same as the actor1 batch thread, but it calls actor2.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      S1__S1__S1_S2_S2__S2_Test[] ss;
      II_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor2");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
      }

      @Override
      public long internalRun() {
          long start = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor2(ss, rs, size);
          return AllocProfileSupport.getAllocatedBytes() - start;
      }

      private void evbelix_check_actor2(S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs, int size) {
          for (int t = 0; t < size; t++) {
              S1__S1__S1_S2_S2__S2_Test s = ss[t];
              s.actor2();
          }
      }

      @Override
      public void purge() {
          ss = null;
          rs = null;
      }
  }

  /**
   * Same as the actor1 batch thread, but it calls actor3.
   */
  private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
      S1__S1__S1_S2_S2__S2_Test[] ss;
      II_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor3");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
      }

      @Override
      public long internalRun() {
          long start = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor3(ss, rs, size);
          return AllocProfileSupport.getAllocatedBytes() - start;
      }

      private void evbelix_check_actor3(S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs, int size) {
          for (int t = 0; t < size; t++) {
              S1__S1__S1_S2_S2__S2_Test s = ss[t];
              s.actor3();
          }
      }

      @Override
      public void purge() {
          ss = null;
          rs = null;
      }
  }

  /**
   * Same as the actor1 batch thread, but it calls actor4.
   */
  private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
      S1__S1__S1_S2_S2__S2_Test[] ss;
      II_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor4");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
      }

      @Override
      public long internalRun() {
          long start = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor4(ss, rs, size);
          return AllocProfileSupport.getAllocatedBytes() - start;
      }

      private void evbelix_check_actor4(S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs, int size) {
          for (int t = 0; t < size; t++) {
              S1__S1__S1_S2_S2__S2_Test s = ss[t];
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
   * Measures one batch run of a given size and adds to results rather than overwriting them:
   * results[0] gathers allocated bytes and results[1] gathers elapsed nanoseconds, so several runs
   * can be summed into one array.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
      final Counter<II_Result> counter;

      public TestResourceEstimator(Counter<II_Result> counter) {
          this.counter = counter;
      }

      @Override
      public void runWith(int size, long[] results) {
          // Timing and the outer allocation reading start before the arrays are built, so creating
          // size instances and results counts toward both totals.
          long start = System.nanoTime();
          long mem = AllocProfileSupport.getAllocatedBytes();

          // With size 3, three fresh instances and three results are built, and each of the four
          // threads then runs its actor on all three.
          S1__S1__S1_S2_S2__S2_Test[] ss = new S1__S1__S1_S2_S2__S2_Test[size];
          II_Result[] rs = new II_Result[size];
          for (int t = 0; t < size; t++) {
              S1__S1__S1_S2_S2__S2_Test s = new S1__S1__S1_S2_S2__S2_Test();
              II_Result r = new II_Result();

              ss[t] = s;
              rs[t] = r;
          }

          LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
          LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
          LongThread thread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
          LongThread thread4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
          thread1.start();
          thread2.start();
          thread3.start();
          thread4.start();

          // An interrupt during this join is swallowed: the thread's byte count is not added, it
          // is not purged, and the method moves on to the next join.
          try {
              thread1.join();
              results[0] += thread1.result();
              thread1.purge();
          } catch (InterruptedException e) {
              // do nothing
          }

          try {
              thread2.join();
              results[0] += thread2.result();
              thread2.purge();
          } catch (InterruptedException e) {
              // do nothing
          }

          try {
              thread3.join();
              results[0] += thread3.result();
              thread3.purge();
          } catch (InterruptedException e) {
              // do nothing
          }

          try {
              thread4.join();
              results[0] += thread4.result();
              thread4.purge();
          } catch (InterruptedException e) {
              // do nothing
          }

          // Judging waits until all four joins are done, so each instance holds its final state
          // when the arbiter reads it.
          for (int t = 0; t < size; t++) {
              ss[t].arbiter(rs[t]);
          }

          // Each result is recorded once with count 1 in the counter passed to the estimator, the
          // same counter the API check used.
          for (int t = 0; t < size; t++) {
              counter.record(rs[t], 1);
          }

          long finish = System.nanoTime();
          mem = AllocProfileSupport.getAllocatedBytes() - mem;

          // results[0] receives the four per-thread deltas added above plus this whole-run delta
          // read on the calling thread; results[1] receives the wall time from start to finish.
          results[0] += mem;
          results[1] += finish - start;
      }
  }

  private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
      // The estimator holds the sanityCheck counter, so every outcome recorded by runWith lands in
      // that counter.
      config.adjustStrideCount(new TestResourceEstimator(counter));
  }

    public ArrayList<CounterThread<II_Result>> internalRun() {
        // Total instances per round. With strideSize 10 and strideCount 3 this is 30, and each
        // worker walks all 30 in three strides.
        int stride = config.strideSize * config.strideCount;
        S1__S1__S1_S2_S2__S2_Test[] ss = new S1__S1__S1_S2_S2__S2_Test[stride];
        II_Result[] rs = new II_Result[stride];

        // Every slot gets its own instance and result; the workers index these arrays by position
        // in their stride and consume loops.
        for (int t = 0; t < stride; t++) {
            ss[t] = new S1__S1__S1_S2_S2__S2_Test();
            rs[t] = new II_Result();
        }

        // Built with stopping false and a count of 4, matching the four workers and the step of 4
        // in their checkpoint values. It must be assigned before the threads start, because each
        // worker reads workerSync first.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so a WorkerSync built at the end of a round copies
        // false until the sleep below ends.
        control.stopping = false;
        
        // A binding failure is ignored, so the test still runs unbound when tryBind throws.
        if(config.localAffinity) {
            try {
              AffinitySupport.tryBind();
            } catch (Exception e) {
              // do nothing
            }
        }

        ArrayList<CounterThread<II_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<?> t : threads) {
            t.start();
        }

        // When config.time is zero or less there is no sleep, and stopping is raised right after
        // the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Only raises the flag; the threads are still running when they are returned. Workers see
        // the flag only through the next WorkerSync one of them builds, which copies
        // control.stopping.
        control.stopping = true;
        return threads;
    }
    
    /**
     * Judges and records this worker's quarter after the last round without resetting anything,
     * since no later round uses the instances. With totalSize 30, worker 0 covers indices 0 to 6,
     * worker 1 covers 7 to 14, worker 2 covers 15 to 21 and worker 3 covers 22 to 29.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter, S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2_S2__S2_Test l, int totalSize, int t) {
       int spos = t * totalSize / 4;
       int epos = (t + 1) * totalSize / 4;
       for (int c = spos; c < epos; c++) {
        II_Result r = rs[c];
        ss[c].arbiter(r);
        counter.record(r, 1);
       }
    }


    /**
     * Between rounds, each worker judges and resets only its own quarter, so the four workers
     * never touch the same instance here. It uses the same split as evbelix_ni_consume_final.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2_S2__S2_Test l, int totalSize, int t) {
       // Bounds use integer division, so an uneven total spreads the remainder. With totalSize 10
       // the ranges are 0 to 1, 2 to 4, 5 to 6 and 7 to 9, and together they cover every index
       // once.
       int spos = t * totalSize / 4;
       int epos = (t + 1) * totalSize / 4;
       for (int c = spos; c < epos; c++) {
        II_Result r = rs[c];
        S1__S1__S1_S2_S2__S2_Test s = ss[c];
        // The arbiter must read the state before x1 and x2 go back to 0; that zeroing is the state
        // the next round's actors start from.
        s.arbiter(r);
        s.x1 = 0;
        s.x2 = 0;

        // Recorded before r1 and r2 are cleared, so record is given the judged outcome, and the
        // result object starts the next round at zero.
        counter.record(r, 1);

        // deep reinit of the state clean-up
        if(true) {
          r.r1 = 0;
          r.r2 = 0;
        }
       }
    }


    /**
     * Worker for actor1, which owns quarter 0 in both consume steps and returns its private
     * counter when its loop ends.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1__S1__S1_S2_S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2_S2__S2_Test l;

        public EvbelixThread_actor1(S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2_S2__S2_Test l) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.l = l;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs actor1 over the whole array. It then either breaks because the round's
         * WorkerSync is stopping, or judges and resets quarter 0 and helps replace workerSync.
         * After the break, quarter 0 is judged once more without a reset.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            final int totalSize  = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<II_Result> l_counter = new Counter<>();
            WorkerSync l_sync;
            
            // Binds to the first entry of localAffinityMap; the other workers use entries 1, 2 and
            // 3.
            if (config.localAffinity)
                AffinitySupport.bind(config.localAffinityMap[0]);
            
            int l_c, l_pos;

            for (;;) {
                // Read once per round into a local, so this round's checkpoints and stopping test
                // all use the same instance even after another worker publishes a new one.
                l_sync = workerSync;
                l_c = 0;
                for (l_pos = 0; l_pos < totalSize; l_pos += strideSize) {
                    evbelix_stride_actor1(l_pos, l_pos + strideSize);
                    // l_c grows by the worker count on each stride: with three strides it passes
                    // 4, 8 and 12 to awaitCheckpoint, the same sequence every worker uses.
                    l_c += 4;
                    l_sync.awaitCheckpoint(l_c);
                }

                // Tested only after a full pass, so a stopping round still runs actor1 on every
                // instance; those results go to evbelix_ni_consume_final instead of being reset.
                if (l_sync.stopping) break;

              evbelix_consume_reinit(l_counter, ss, rs, l, totalSize, 0);

                // Only the worker whose tryStartUpdate returns true builds the next WorkerSync,
                // copying control.stopping at that moment. A raised flag therefore ends the loop
                // after the following full round.
                if (l_sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                
                // Every worker, winner or not, calls postUpdate on the old sync before rereading
                // workerSync at the top of the loop.
                l_sync.postUpdate();
            }

            // Runs once, after the stopping round; quarter 0 is judged and recorded into
            // l_counter, and nothing is reset.
            evbelix_ni_consume_final(l_counter, ss, rs, l, totalSize, 0);

            return l_counter;
        }

        /**
         * Runs actor1 on indices spos to epos - 1 in order. epos never exceeds totalSize, because
         * totalSize is strideSize times strideCount and l_pos steps by strideSize from 0.
         */
        private void evbelix_stride_actor1(int spos, int epos) {
            final S1__S1__S1_S2_S2__S2_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;

            int spos_l = spos;
            int epos_l = epos;
            
            for (int c = spos_l; c < epos_l; c++) {
                S1__S1__S1_S2_S2__S2_Test s = ss[c];

                s.actor1();
            }
        }

        /**
         * Drops this thread's references to the shared arrays, so the thread object no longer
         * keeps them reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            l = null;
        }
    }

    /**
     * Same round loop as the actor1 worker, but it calls actor2, binds to localAffinityMap[1] and
     * owns quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1__S1__S1_S2_S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2_S2__S2_Test l;

        public EvbelixThread_actor2(S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2_S2__S2_Test l) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.l = l;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<II_Result> evbelix_iteration_actor2() {
            final int totalSize  = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<II_Result> l_counter = new Counter<>();
            WorkerSync l_sync;
            
            if (config.localAffinity)
                AffinitySupport.bind(config.localAffinityMap[1]);
            
            int l_c, l_pos;

            for (;;) {
                l_sync = workerSync;
                l_c = 0;
                for (l_pos = 0; l_pos < totalSize; l_pos += strideSize) {
                    evbelix_stride_actor2(l_pos, l_pos + strideSize);
                    l_c += 4;
                    l_sync.awaitCheckpoint(l_c);
                }

                if (l_sync.stopping) break;

              // Index 1 selects the second quarter, the same range evbelix_ni_consume_final uses
              // for this worker below.
              evbelix_consume_reinit(l_counter, ss, rs, l, totalSize, 1);

                if (l_sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                
                l_sync.postUpdate();
            }

            evbelix_ni_consume_final(l_counter, ss, rs, l, totalSize, 1);

            return l_counter;
        }

        private void evbelix_stride_actor2(int spos, int epos) {
            final S1__S1__S1_S2_S2__S2_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;

            int spos_l = spos;
            int epos_l = epos;
            
            for (int c = spos_l; c < epos_l; c++) {
                S1__S1__S1_S2_S2__S2_Test s = ss[c];

                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            l = null;
        }
    }

    /**
     * Same round loop as the actor1 worker, but it calls actor3, binds to localAffinityMap[2] and
     * owns quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1__S1__S1_S2_S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2_S2__S2_Test l;

        public EvbelixThread_actor3(S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2_S2__S2_Test l) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.l = l;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<II_Result> evbelix_iteration_actor3() {
            final int totalSize  = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<II_Result> l_counter = new Counter<>();
            WorkerSync l_sync;
            
            if (config.localAffinity)
                AffinitySupport.bind(config.localAffinityMap[2]);
            
            int l_c, l_pos;

            for (;;) {
                l_sync = workerSync;
                l_c = 0;
                for (l_pos = 0; l_pos < totalSize; l_pos += strideSize) {
                    evbelix_stride_actor3(l_pos, l_pos + strideSize);
                    l_c += 4;
                    l_sync.awaitCheckpoint(l_c);
                }

                if (l_sync.stopping) break;

              // Index 2 selects the third quarter; for totalSize 30 that is indices 15 to 21.
              evbelix_consume_reinit(l_counter, ss, rs, l, totalSize, 2);

                if (l_sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                
                l_sync.postUpdate();
            }

            evbelix_ni_consume_final(l_counter, ss, rs, l, totalSize, 2);

            return l_counter;
        }

        private void evbelix_stride_actor3(int spos, int epos) {
            final S1__S1__S1_S2_S2__S2_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;

            int spos_l = spos;
            int epos_l = epos;
            
            for (int c = spos_l; c < epos_l; c++) {
                S1__S1__S1_S2_S2__S2_Test s = ss[c];

                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            l = null;
        }
    }

    /**
     * Same round loop as the actor1 worker, but it calls actor4, binds to localAffinityMap[3] and
     * owns the last quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1__S1__S1_S2_S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_S2_S2__S2_Test l;

        public EvbelixThread_actor4(S1__S1__S1_S2_S2__S2_Test[] ss, II_Result[] rs, S1__S1__S1_S2_S2__S2_Test l) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.l = l;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<II_Result> evbelix_iteration_actor4() {
            final int totalSize  = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<II_Result> l_counter = new Counter<>();
            WorkerSync l_sync;
            
            if (config.localAffinity)
                AffinitySupport.bind(config.localAffinityMap[3]);
            
            int l_c, l_pos;

            for (;;) {
                l_sync = workerSync;
                l_c = 0;
                for (l_pos = 0; l_pos < totalSize; l_pos += strideSize) {
                    evbelix_stride_actor4(l_pos, l_pos + strideSize);
                    l_c += 4;
                    l_sync.awaitCheckpoint(l_c);
                }

                if (l_sync.stopping) break;

              // Index 3 selects the last quarter, whose end is always exactly totalSize, because 4
              // * totalSize / 4 equals totalSize.
              evbelix_consume_reinit(l_counter, ss, rs, l, totalSize, 3);

                if (l_sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                
                l_sync.postUpdate();
            }

            // Last quarter judged once after the stopping round, so together the four workers
            // record every instance of that round exactly once.
            evbelix_ni_consume_final(l_counter, ss, rs, l, totalSize, 3);

            return l_counter;
        }

        private void evbelix_stride_actor4(int spos, int epos) {
            final S1__S1__S1_S2_S2__S2_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;

            int spos_l = spos;
            int epos_l = epos;
            
            for (int c = spos_l; c < epos_l; c++) {
                S1__S1__S1_S2_S2__S2_Test s = ss[c];

                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            l = null;
        }
    }

}
