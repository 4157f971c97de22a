/*
 * Runs a four-thread stress test over instances of S1__S1_S1_S1__S2__S2_Test, each thread calling
 * one actor method and the arbiter's results being tallied in II_Result counters. A sanity pass
 * first runs all four actors once on a single instance, then hands a resource estimator to the
 * config that measures allocation and time for a batch of a given size. The main run preallocates
 * strideSize * strideCount instances shared by four CounterThreads, which walk them in strides and
 * meet at WorkerSync checkpoints. Between rounds each thread arbitrates, records and resets its
 * own quarter of the instances. A new WorkerSync is published each round until control.stopping is
 * seen.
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
 * Runner specialised for II_Result; the shared arrays and the volatile workerSync are what tie the
 * four inner worker threads together during internalRun.
 */
public final class S1__S1_S1_S1__S2__S2_Test_jcstress extends Runner<II_Result> {

/**
 * Current round's synchronizer, read once per round by each worker and replaced by whichever
 * worker wins tryStartUpdate; volatile so the replacement is seen by the other three threads.
 */
volatile WorkerSync workerSync;
  
    public S1__S1_S1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
      super(config);
    }

    /**
     * The API check runs before the resource check, so a failing actor call surfaces as a thrown
     * error before any sizing work starts.
     */
    @Override
    public void sanityCheck(Counter<II_Result> ref_counter__Public_Field_Access) throws java.lang.Throwable{
      evbelix_sanityCheck_API(ref_counter__Public_Field_Access);
      evbelix_sanityCheck_Resource(ref_counter__Public_Field_Access);
    }

    /**
     * Runs actor1 once on the shared instance s; t and r are stored only so purge can drop them
     * after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      S1__S1_S1_S1__S2__S2_Test t;
      S1__S1_S1_S1__S2__S2_Test s;
      II_Result r;

      public EvbelixThread_APICheck_actor1(S1__S1_S1_S1__S2__S2_Test t, S1__S1_S1_S1__S2__S2_Test s, II_Result r) {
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
     * Same as the actor1 API thread but calls actor2 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      S1__S1_S1_S1__S2__S2_Test t;
      S1__S1_S1_S1__S2__S2_Test s;
      II_Result r;

      public EvbelixThread_APICheck_actor2(S1__S1_S1_S1__S2__S2_Test t, S1__S1_S1_S1__S2__S2_Test s, II_Result r) {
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
     * Same pattern, calling actor3 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
      S1__S1_S1_S1__S2__S2_Test t;
      S1__S1_S1_S1__S2__S2_Test s;
      II_Result r;

      public EvbelixThread_APICheck_actor3(S1__S1_S1_S1__S2__S2_Test t, S1__S1_S1_S1__S2__S2_Test s, II_Result r) {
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
     * Same pattern, calling actor4 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
      S1__S1_S1_S1__S2__S2_Test t;
      S1__S1_S1_S1__S2__S2_Test s;
      II_Result r;

      public EvbelixThread_APICheck_actor4(S1__S1_S1_S1__S2__S2_Test t, S1__S1_S1_S1__S2__S2_Test s, II_Result r) {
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
     * Builds one test instance and one result, lets all four actors run on it concurrently, then
     * arbitrates and records exactly one outcome with count 1.
     */
    private void evbelix_sanityCheck_API(final Counter<II_Result> ref_counter__Public_Field_Access) throws java.lang.Throwable{
        S1__S1_S1_S1__S2__S2_Test comp_logic__Access = new S1__S1_S1_S1__S2__S2_Test();
        II_Result output__Access = new II_Result();
        VoidThread ref_actor1__Access = new EvbelixThread_APICheck_actor1(null, comp_logic__Access, output__Access);
        VoidThread ref_actor2__Access = new EvbelixThread_APICheck_actor2(null, comp_logic__Access, output__Access);
        VoidThread ref_actor3__Access = new EvbelixThread_APICheck_actor3(null, comp_logic__Access, output__Access);
        VoidThread ref_actor4__Access = new EvbelixThread_APICheck_actor4(null, comp_logic__Access, output__Access);
        // All four threads are started before any join so the actor calls can overlap in time.
        ref_actor1__Access.start();
        ref_actor2__Access.start();
        ref_actor3__Access.start();
        ref_actor4__Access.start();
        // Joins happen in actor order; the first thread found with a non-null throwable has it
        // rethrown, and the threads after it are then neither joined nor purged.
        ref_actor1__Access.join();
        if (ref_actor1__Access.throwable() != null) {
            throw ref_actor1__Access.throwable();
        }
        ref_actor1__Access.purge();
        ref_actor2__Access.join();
        if (ref_actor2__Access.throwable() != null) {
            throw ref_actor2__Access.throwable();
        }
        ref_actor2__Access.purge();
        ref_actor3__Access.join();
        if (ref_actor3__Access.throwable() != null) {
            throw ref_actor3__Access.throwable();
        }
        ref_actor3__Access.purge();
        ref_actor4__Access.join();
        if (ref_actor4__Access.throwable() != null) {
            throw ref_actor4__Access.throwable();
        }
        ref_actor4__Access.purge();
        // arbiter runs only after every actor thread has joined, so it reads the instance after
        // all four actor calls are done.
        comp_logic__Access.arbiter(output__Access);
        ref_counter__Public_Field_Access.record(output__Access, 1L);
    }

    /**
     * Runs actor1 over the first size instances and returns the bytes allocated on its own thread
     * while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor1");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
        }

        @Override
        public long internalRun() {
          // Allocation is sampled just before and after the loop so the returned delta covers only
          // the actor calls.
          final long before__Resource = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor1(ss, rs, size);
          return AllocProfileSupport.getAllocatedBytes() - before__Resource;
        }

        /**
         * The result array prs is passed along but the loop only calls actor1 on pss[0] to
         * pss[psize - 1].
         */
        private void evbelix_check_actor1(S1__S1_S1_S1__S2__S2_Test[] pss, II_Result[] prs, int psize) {
          for (int c = 0; c < psize; c++) {
              pss[c].actor1();
          }
        }

        @Override
        public void purge() {
          ss = null;
          rs = null;
        }
      }

      /**
       * Same as the actor1 resource thread but calls actor2 on each instance.
       */
      private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor2");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
        }

        @Override
        public long internalRun() {
          final long before__Resource = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor2(ss, rs, size);
          return AllocProfileSupport.getAllocatedBytes() - before__Resource;
        }

        private void evbelix_check_actor2(S1__S1_S1_S1__S2__S2_Test[] pss, II_Result[] prs, int psize) {
          for (int c = 0; c < psize; c++) {
              pss[c].actor2();
          }
        }

        @Override
        public void purge() {
          ss = null;
          rs = null;
        }
      }

      /**
       * Same pattern, calling actor3 on each instance.
       */
      private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor3");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
        }

        @Override
        public long internalRun() {
          final long before__Resource = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor3(ss, rs, size);
          return AllocProfileSupport.getAllocatedBytes() - before__Resource;
        }

        private void evbelix_check_actor3(S1__S1_S1_S1__S2__S2_Test[] pss, II_Result[] prs, int psize) {
          for (int c = 0; c < psize; c++) {
              pss[c].actor3();
          }
        }

        @Override
        public void purge() {
          ss = null;
          rs = null;
        }
      }

      /**
       * Same pattern, calling actor4 on each instance.
       */
      private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S1_S1__S2__S2_Test[] ss, II_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor4");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
        }

        @Override
        public long internalRun() {
          final long before__Resource = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor4(ss, rs, size);
          return AllocProfileSupport.getAllocatedBytes() - before__Resource;
        }

        private void evbelix_check_actor4(S1__S1_S1_S1__S2__S2_Test[] pss, II_Result[] prs, int psize) {
          for (int c = 0; c < psize; c++) {
              pss[c].actor4();
          }
        }

        @Override
        public void purge() {
          ss = null;
          rs = null;
        }
      }

      /**
       * Measures one batch run for a given size; every result it produces is recorded into the
       * counter it was built with.
       */
      private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> ref_counter__Public_Field_Access;

        public TestResourceEstimator(Counter<II_Result> ref_counter__Public_Field_Access) {
          this.ref_counter__Public_Field_Access = ref_counter__Public_Field_Access;
        }

        /**
         * sink_array_long[0] gathers allocated bytes and sink_array_long[1] gathers elapsed
         * nanoseconds, both added to rather than overwritten, so the caller can sum several runs.
         */
        @Override
        public void runWith(int size, long[] sink_array_long) {
          final long before__Time = System.nanoTime();
          final long before__Resource = AllocProfileSupport.getAllocatedBytes();
          // Instances and results are created inside the timed window, so their allocation counts
          // toward the total taken at the end.
          S1__S1_S1_S1__S2__S2_Test[] pss = new S1__S1_S1_S1__S2__S2_Test[size];
          II_Result[] prs = new II_Result[size];
          for (int c = 0; c < size; c++) {
            S1__S1_S1_S1__S2__S2_Test ss = new S1__S1_S1_S1__S2__S2_Test();
            prs[c] = new II_Result();
            pss[c] = ss;
          }
          // The four threads share the same arrays, so each instance is touched by all four
          // actors.
          EvbelixThread_ResourceCheck_actor1 t1__Resource = new EvbelixThread_ResourceCheck_actor1(pss, prs, size);
          EvbelixThread_ResourceCheck_actor2 t2__Resource = new EvbelixThread_ResourceCheck_actor2(pss, prs, size);
          EvbelixThread_ResourceCheck_actor3 t3__Resource = new EvbelixThread_ResourceCheck_actor3(pss, prs, size);
          EvbelixThread_ResourceCheck_actor4 t4__Resource = new EvbelixThread_ResourceCheck_actor4(pss, prs, size);
          t1__Resource.start();
          t2__Resource.start();
          t3__Resource.start();
          t4__Resource.start();

          // Each thread's own allocation delta is added as soon as it joins; if the join is
          // interrupted, that thread's result is not added and the thread is not purged.
          try {
            t1__Resource.join();
            sink_array_long[0] += t1__Resource.result();
            t1__Resource.purge();
          } catch (InterruptedException e) {
            // continue
          }
          try {
            t2__Resource.join();
            sink_array_long[0] += t2__Resource.result();
            t2__Resource.purge();
          } catch (InterruptedException e) {
            // continue
          }
          try {
            t3__Resource.join();
            sink_array_long[0] += t3__Resource.result();
            t3__Resource.purge();
          } catch (InterruptedException e) {
            // continue
          }
          try {
            t4__Resource.join();
            sink_array_long[0] += t4__Resource.result();
            t4__Resource.purge();
          } catch (InterruptedException e) {
            // continue
          }

          // Arbitration runs only after all joins, and every result is arbitrated before any is
          // recorded.
          for (int c = 0; c < size; c++) {
            pss[c].arbiter(prs[c]);
          }
          for (int c = 0; c < size; c++) {
            ref_counter__Public_Field_Access.record(prs[c], 1);
          }

          // The final totals span creation, threads, arbitration and recording; the whole-run
          // allocation delta is added to slot 0 on top of the per-thread deltas added above.
          final long after__Time = System.nanoTime();
          final long after__Resource = AllocProfileSupport.getAllocatedBytes();
          sink_array_long[0] += after__Resource - before__Resource;
          sink_array_long[1] += after__Time - before__Time;
        }
      }
    /**
     * Passes the config an estimator tied to the caller's counter, so any results it records land
     * in the sanity-check counter.
     */
    private void evbelix_sanityCheck_Resource(final Counter<II_Result> ref_counter__Public_Field_Access) throws java.lang.Throwable{
      TestResourceEstimator sanity_checker = new TestResourceEstimator(ref_counter__Public_Field_Access);
      config.adjustStrideCount(sanity_checker);
    }

    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // onceSize is the number of instances each round walks, e.g. strideSize 4 and strideCount
        // 5 give 20; every instance and result is allocated here once and reused across rounds.
        final int _onceSize__U = config.strideSize * config.strideCount;
        S1__S1_S1_S1__S2__S2_Test[] _once_ss__U = new S1__S1_S1_S1__S2__S2_Test[_onceSize__U];
        II_Result[] _once_rs__U = new II_Result[_onceSize__U];
        for (int c = 0; c < _onceSize__U; c++) {
          _once_ss__U[c] = new S1__S1_S1_S1__S2__S2_Test();
          _once_rs__U[c] = new II_Result();
        }

        // The first synchronizer starts with stopping false and 4 parties, one per worker thread.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        this.control.stopping = false;

        // A failed bind is swallowed, so the run goes on without this binding.
        if (config.localAffinity) {
          try {
            AffinitySupport.tryBind();
          } catch (Exception e) {
            // Ignore if fail to bind
          }
        }

        // All four workers share the same two arrays; passing null for t leaves their t field
        // unset.
        ArrayList<CounterThread<II_Result>> test_list__U = new ArrayList<CounterThread<II_Result>>(4);
        test_list__U.add(new EvbelixThread_actor1(_once_ss__U, _once_rs__U, null));
        test_list__U.add(new EvbelixThread_actor2(_once_ss__U, _once_rs__U, null));
        test_list__U.add(new EvbelixThread_actor3(_once_ss__U, _once_rs__U, null));
        test_list__U.add(new EvbelixThread_actor4(_once_ss__U, _once_rs__U, null));

        for (CounterThread<II_Result> t : test_list__U) {
          t.start();
        }
        // The calling thread sleeps for config.time milliseconds while the workers run; an
        // interrupt just ends the wait early.
        if (config.time > 0) {
          try {
            TimeUnit.MILLISECONDS.sleep(config.time);
          } catch (InterruptedException e) {
            // Let us wrap up the test then
          }
        }
        // Workers pick up the stop request through the next WorkerSync they create, which copies
        // control.stopping; rounds already under way run to their end. The threads are returned
        // still running.
        control.stopping = true;
        return test_list__U;
      }

      /**
       * Arbitrates and records one quarter of the instances without resetting them, used on the
       * last round. Indices run from psize*tid/4 up to psize*(tid+1)/4; with psize 10 the four
       * quarters are 0..1, 2..4, 5..6 and 7..9, so integer division covers every index exactly
       * once even when psize is not a multiple of 4. psize*4 must fit in an int.
       */
      public static void evbelix_ni_consume_final(Counter<II_Result> counter, S1__S1_S1_S1__S2__S2_Test[] pss, II_Result[] prs, S1__S1_S1_S1__S2__S2_Test ___actorAccess, int psize, int tidIncrement) {
        int chunkSize = psize * tidIncrement / 4;
        int chunk = psize * (tidIncrement + 1) / 4;
        for (int i = chunkSize; i < chunk; i++) {
          II_Result res = prs[i];
          pss[i].arbiter(res);
          counter.record(res, 1);
        }
      }

      /**
       * Same quarter split as the final consumer, but after recording it zeroes x1, x2, r1 and r2
       * so the instance and result can be reused in the next round.
       */
      public static void evbelix_consume_reinit(Counter<II_Result> counter, S1__S1_S1_S1__S2__S2_Test[] pss, II_Result[] prs, S1__S1_S1_S1__S2__S2_Test ___actorAccess, int psize, int tidIncrement) {
        int chunkSize = psize * tidIncrement / 4;
        int chunk = psize * (tidIncrement + 1) / 4;
        for (int i = chunkSize; i < chunk; i++) {
          II_Result res = prs[i];
          S1__S1_S1_S1__S2__S2_Test ss = pss[i];
          ss.arbiter(res);
          // The fields are reset only after arbiter has read the instance, so this round's outcome
          // is seen before the values are cleared.
          ss.x1 = 0;
          ss.x2 = 0;
          counter.record(res, 1);
          // record is called before r1 and r2 are cleared, so the counter is given this round's
          // values.
          res.r1 = 0;
          res.r2 = 0;
        }
      }

      /**
       * Worker that runs actor1 over every instance each round and owns quarter 0 of the
       * arbitration and reset work.
       */
      public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1__S1_S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S1_S1__S2__S2_Test t;

        public EvbelixThread_actor1(S1__S1_S1_S1__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1_S1__S2__S2_Test t) {
            super("EvbelixThread_actor1");
          this.ss = ss;
          this.rs = rs;
          this.t = t;
        }

        @Override
        public Counter<II_Result> internalRun() {
          return evbelix_iteration_actor1();
        }

        private Counter<II_Result> evbelix_iteration_actor1() {
          // onceSize must match the size allocated in internalRun, since strides index the shared
          // arrays up to it.
          final int onceSize = config.strideSize * config.strideCount;
          final int strideNum = config.strideSize;
          Counter<II_Result> counter = new Counter<II_Result>();

          // tidIncrement picks both this worker's quarter of the arrays and its entry in
          // localAffinityMap.
          final int tidIncrement = 0;

          if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[tidIncrement]);
          }

          for (;;) {
            // workerSync is copied once per round so all checkpoints, the stopping check and
            // postUpdate in this round use the same object even after another worker publishes a
            // new one.
            WorkerSync workerSyncLocal = workerSync;
            int n = 0;

            // Run the actor in strides, syncing with the other workers after each one
            for (int i = 0; i < onceSize; i+= strideNum) {
              evbelix_stride_actor1(i, i + strideNum);
              // n grows by 4 per stride, matching the 4 parties the synchronizer was made with;
              // after three strides the checkpoint is 12.
              n += 4;
              workerSyncLocal.awaitCheckpoint(n);
            }

            // stopping was fixed when this synchronizer was created, so all four workers see the
            // same value and take the same branch in the same round.
            if (workerSyncLocal.stopping) {
              evbelix_ni_consume_final(counter, ss, rs, t, onceSize, tidIncrement);
              return counter;
            }

            // Each worker arbitrates, records and resets only its own quarter, so the four
            // counters together cover every instance once per round.
            evbelix_consume_reinit(counter, ss, rs, t, onceSize, tidIncrement);

            // Only the worker that wins tryStartUpdate builds the next synchronizer, copying the
            // current control.stopping into it.
            if (workerSyncLocal.tryStartUpdate()) {
              workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }

            // postUpdate follows the optional replacement, so the new workerSync is written before
            // this worker finishes the update step.
            workerSyncLocal.postUpdate();
          }
        }

        /**
         * Calls actor1 on the instances from left to right - 1; right is i + strideNum, so
         * onceSize must be a multiple of strideSize, which holds since it is their product.
         */
        private void evbelix_stride_actor1(int left, int right) {
          S1__S1_S1_S1__S2__S2_Test[] pss = this.ss;
          II_Result[] prs = this.rs;
          for (int c = left; c < right; c++) {
              pss[c].actor1();
          }
        }

        @Override
        public void purge() {
          ss = null;
          rs = null;
          t = null;
        }
      }

      /**
       * Same round loop as the actor1 worker but runs actor2 and owns quarter 1 of the arrays.
       */
      public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1__S1_S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S1_S1__S2__S2_Test t;

        public EvbelixThread_actor2(S1__S1_S1_S1__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1_S1__S2__S2_Test t) {
            super("EvbelixThread_actor2");
          this.ss = ss;
          this.rs = rs;
          this.t = t;
        }

        @Override
        public Counter<II_Result> internalRun() {
          return evbelix_iteration_actor2();
        }

        private Counter<II_Result> evbelix_iteration_actor2() {
          final int onceSize = config.strideSize * config.strideCount;
          final int strideNum = config.strideSize;
          Counter<II_Result> counter = new Counter<II_Result>();

          // tidIncrement 1 gives this worker indices psize/4 up to psize*2/4 and the second
          // affinity map entry.
          final int tidIncrement = 1;

          if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[tidIncrement]);
          }

          for (;;) {
            WorkerSync workerSyncLocal = workerSync;
            int n = 0;

            // Run the actor in strides, syncing with the other workers after each one
            for (int i = 0; i < onceSize; i+= strideNum) {
              evbelix_stride_actor2(i, i + strideNum);
              n += 4;
              workerSyncLocal.awaitCheckpoint(n);
            }

            if (workerSyncLocal.stopping) {
              evbelix_ni_consume_final(counter, ss, rs, t, onceSize, tidIncrement);
              return counter;
            }

            evbelix_consume_reinit(counter, ss, rs, t, onceSize, tidIncrement);

            if (workerSyncLocal.tryStartUpdate()) {
              workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }

            workerSyncLocal.postUpdate();
          }
        }

        /**
         * Calls actor2 on each instance in the half-open range left to right.
         */
        private void evbelix_stride_actor2(int left, int right) {
          S1__S1_S1_S1__S2__S2_Test[] pss = this.ss;
          II_Result[] prs = this.rs;
          for (int c = left; c < right; c++) {
              pss[c].actor2();
          }
        }

        @Override
        public void purge() {
          ss = null;
          rs = null;
          t = null;
        }
      }

      /**
       * Same round loop but runs actor3 and owns quarter 2 of the arrays.
       */
      public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1__S1_S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S1_S1__S2__S2_Test t;

        public EvbelixThread_actor3(S1__S1_S1_S1__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1_S1__S2__S2_Test t) {
            super("EvbelixThread_actor3");
          this.ss = ss;
          this.rs = rs;
          this.t = t;
        }

        @Override
        public Counter<II_Result> internalRun() {
          return evbelix_iteration_actor3();
        }

        private Counter<II_Result> evbelix_iteration_actor3() {
          final int onceSize = config.strideSize * config.strideCount;
          final int strideNum = config.strideSize;
          Counter<II_Result> counter = new Counter<II_Result>();

          // tidIncrement 2 gives this worker indices psize*2/4 up to psize*3/4 and the third
          // affinity map entry.
          final int tidIncrement = 2;

          if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[tidIncrement]);
          }

          for (;;) {
            WorkerSync workerSyncLocal = workerSync;
            int n = 0;

            // Run the actor in strides, syncing with the other workers after each one
            for (int i = 0; i < onceSize; i+= strideNum) {
              evbelix_stride_actor3(i, i + strideNum);
              n += 4;
              workerSyncLocal.awaitCheckpoint(n);
            }

            if (workerSyncLocal.stopping) {
              evbelix_ni_consume_final(counter, ss, rs, t, onceSize, tidIncrement);
              return counter;
            }

            evbelix_consume_reinit(counter, ss, rs, t, onceSize, tidIncrement);

            if (workerSyncLocal.tryStartUpdate()) {
              workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }

            workerSyncLocal.postUpdate();
          }
        }

        /**
         * Calls actor3 on each instance in the half-open range left to right.
         */
        private void evbelix_stride_actor3(int left, int right) {
          S1__S1_S1_S1__S2__S2_Test[] pss = this.ss;
          II_Result[] prs = this.rs;
          for (int c = left; c < right; c++) {
              pss[c].actor3();
          }
        }

        @Override
        public void purge() {
          ss = null;
          rs = null;
          t = null;
        }
      }

      /**
       * Same round loop but runs actor4 and owns the last quarter of the arrays.
       */
      public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1__S1_S1_S1__S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S1_S1__S2__S2_Test t;

        public EvbelixThread_actor4(S1__S1_S1_S1__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1_S1__S2__S2_Test t) {
            super("EvbelixThread_actor4");
          this.ss = ss;
          this.rs = rs;
          this.t = t;
        }

        @Override
        public Counter<II_Result> internalRun() {
          return evbelix_iteration_actor4();
        }

        private Counter<II_Result> evbelix_iteration_actor4() {
          final int onceSize = config.strideSize * config.strideCount;
          final int strideNum = config.strideSize;
          Counter<II_Result> counter = new Counter<II_Result>();

          // tidIncrement 3 makes the chunk end at psize*4/4, which equals psize, so this worker
          // picks up any remainder left by the integer division.
          final int tidIncrement = 3;

          if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[tidIncrement]);
          }

          for (;;) {
            WorkerSync workerSyncLocal = workerSync;
            int n = 0;

            // Run the actor in strides, syncing with the other workers after each one
            for (int i = 0; i < onceSize; i+= strideNum) {
              evbelix_stride_actor4(i, i + strideNum);
              n += 4;
              workerSyncLocal.awaitCheckpoint(n);
            }

            if (workerSyncLocal.stopping) {
              evbelix_ni_consume_final(counter, ss, rs, t, onceSize, tidIncrement);
              return counter;
            }

            evbelix_consume_reinit(counter, ss, rs, t, onceSize, tidIncrement);

            if (workerSyncLocal.tryStartUpdate()) {
              workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }

            workerSyncLocal.postUpdate();
          }
        }

        /**
         * Calls actor4 on each instance in the half-open range left to right.
         */
        private void evbelix_stride_actor4(int left, int right) {
          S1__S1_S1_S1__S2__S2_Test[] pss = this.ss;
          II_Result[] prs = this.rs;
          for (int c = left; c < right; c++) {
              pss[c].actor4();
          }
        }

        /**
         * Drops the array references once the worker has returned its counter, so the instances
         * can be collected.
         */
        @Override
        public void purge() {
          ss = null;
          rs = null;
          t = null;
        }
      }
  }
