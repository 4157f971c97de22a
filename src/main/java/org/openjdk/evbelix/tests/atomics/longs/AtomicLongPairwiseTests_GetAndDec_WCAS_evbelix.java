/*
 * Drives a two-actor concurrency test of AtomicLongPairwiseTests.GetAndDec_WCAS over arrays of S
 * state objects and JJ_Result slots. sanityCheck first runs each actor once on a single shared
 * state, then hands a resource estimator to the config so it can size strides from measured
 * allocation and time. internalRun fills the arrays, starts two counter threads, sleeps for the
 * configured time and then sets control.stopping. Each worker passes over every stride, waiting on
 * the shared WorkerSync after each one. Between passes it records and resets its half of the
 * results, and one worker installs a new WorkerSync that carries the current stopping flag.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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

public final class AtomicLongPairwiseTests_GetAndDec_WCAS_evbelix extends Runner<JJ_Result> {

    /**
     * Swapped between passes by whichever worker wins tryStartUpdate; volatile so the other
     * worker's read at the top of its next pass sees the new instance.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_GetAndDec_WCAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

      /**
       * Runs actor1 exactly once on the objects it was given; purge drops the references once the
       * thread has been joined.
       */
      private static class EvbelixThread_APICheck_actor1 extends VoidThread {
          AtomicLongPairwiseTests.GetAndDec_WCAS t;
          AtomicLongPairwiseTests.S s;
          JJ_Result r;

          public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.GetAndDec_WCAS t, AtomicLongPairwiseTests.S s, JJ_Result r) {
              super("EvbelixThread_APICheck_actor1");
              this.t = t;
              this.s = s;
              this.r = r;
          }

          @Override
          public void internalRun() {
              t.actor1(s, r);
          }

          @Override
          public void purge() {
              t = null;
              s = null;
              r = null;
          }
      }

      /**
       * Same as the actor1 wrapper, but calls actor2.
       */
      private static class EvbelixThread_APICheck_actor2 extends VoidThread {
          AtomicLongPairwiseTests.GetAndDec_WCAS t;
          AtomicLongPairwiseTests.S s;
          JJ_Result r;

          public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.GetAndDec_WCAS t, AtomicLongPairwiseTests.S s, JJ_Result r) {
              super("EvbelixThread_APICheck_actor2");
              this.t = t;
              this.s = s;
              this.r = r;
          }

          @Override
          public void internalRun() {
              t.actor2(s, r);
          }

          @Override
          public void purge() {
              t = null;
              s = null;
              r = null;
          }
      }

      /**
       * Both actors share one S and one JJ_Result, so the recorded result reflects one concurrent
       * execution. Each thread's throwable is rethrown right after its join, so an exception in
       * either actor fails sanityCheck and the result is not recorded.
       */
      private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
          AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
          JJ_Result r = new JJ_Result();
          AtomicLongPairwiseTests.GetAndDec_WCAS t = new AtomicLongPairwiseTests.GetAndDec_WCAS();

          VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(t, s, r);
          VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(t, s, r);

          actor1Thread.start();
          actor2Thread.start();
          actor1Thread.join();
          if (actor1Thread.throwable() != null) throw actor1Thread.throwable();
          actor1Thread.purge();
          actor2Thread.join();
          if (actor2Thread.throwable() != null) throw actor2Thread.throwable();
          actor2Thread.purge();

          counter.record(r, 1L);
      }

      /**
       * Runs actor1 over elements 0 to size-1 with its own fresh test instance and returns the
       * bytes allocated during that loop.
       */
      private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
          AtomicLongPairwiseTests.S[] ss;
          JJ_Result[] rs;
          int size;

          public EvbelixThread_ResourceCheck_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
              super("EvbelixThread_ResourceCheck_actor1");
              this.ss = ss;
              this.rs = rs;
              this.size = size;
          }

          @Override
          public long internalRun() {
              long allocBefore = AllocProfileSupport.getAllocatedBytes();
              evbelix_check_actor1(ss, rs, size);
              long allocAfter = AllocProfileSupport.getAllocatedBytes();
              // The result is the allocation delta taken across the loop alone, so thread start-up
              // is not included.
              return allocAfter - allocBefore;
          }

          private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
              AtomicLongPairwiseTests.GetAndDec_WCAS t = new AtomicLongPairwiseTests.GetAndDec_WCAS();
              for (int c = 0; c < size; c++) {
                  t.actor1(ls[c], lr[c]);
              }
          }

          @Override
          public void purge() {
              ss = null;
              rs = null;
          }
      }

      /**
       * Mirror of the actor1 resource thread; it runs actor2 over the same arrays.
       */
      private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
          AtomicLongPairwiseTests.S[] ss;
          JJ_Result[] rs;
          int size;

          public EvbelixThread_ResourceCheck_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
              super("EvbelixThread_ResourceCheck_actor2");
              this.ss = ss;
              this.rs = rs;
              this.size = size;
          }

          @Override
          public long internalRun() {
              long allocBefore = AllocProfileSupport.getAllocatedBytes();
              evbelix_check_actor2(ss, rs, size);
              long allocAfter = AllocProfileSupport.getAllocatedBytes();
              return allocAfter - allocBefore;
          }

          private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
              AtomicLongPairwiseTests.GetAndDec_WCAS t = new AtomicLongPairwiseTests.GetAndDec_WCAS();
              for (int c = 0; c < size; c++) {
                  t.actor2(ls[c], lr[c]);
              }
          }

          @Override
          public void purge() {
              ss = null;
              rs = null;
          }
      }

      /**
       * Given to config.adjustStrideCount. Each runWith call adds allocated bytes to cnts[0] and
       * elapsed nanoseconds to cnts[1] for a run over size elements. cnts[0] gets each actor
       * thread's returned figure plus the overall delta measured on the calling thread.
       */
      private static class TestResourceEstimator implements ResourceEstimator {
          final Counter<JJ_Result> counter;

          public TestResourceEstimator(Counter<JJ_Result> counter) {
              this.counter = counter;
          }

          @Override
          public void runWith(int size, long[] cnts) {
              long time1 = System.nanoTime();
              long alloc1 = AllocProfileSupport.getAllocatedBytes();

              AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
              JJ_Result[] lr = new JJ_Result[size];
              // The instance is discarded, but its allocation falls inside the alloc1 to alloc2
              // window.
              new AtomicLongPairwiseTests.GetAndDec_WCAS();
              // Populate state
              for (int c = 0; c < size; c++) {
                  AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                  JJ_Result r = new JJ_Result();
                  lr[c] = r;
                  ls[c] = s;
              }

              LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
              LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

              actor1Thread.start();
              actor2Thread.start();
              // An interrupted join is swallowed and skips the result and purge for that thread
              // only; the other thread is still joined.
              try {
                  actor1Thread.join();
                  cnts[0] += actor1Thread.result();
                  actor1Thread.purge();
              } catch (InterruptedException e) {
              }
              try {
                  actor2Thread.join();
                  cnts[0] += actor2Thread.result();
                  actor2Thread.purge();
              } catch (InterruptedException e) {
              }

              // Every slot is recorded once, so each runWith call adds size entries to the
              // counter.
              for (int c = 0; c < size; c++) {
                  counter.record(lr[c], 1L);
              }

              long time2 = System.nanoTime();
              long alloc2 = AllocProfileSupport.getAllocatedBytes();
              cnts[0] += (alloc2 - alloc1);
              cnts[1] += (time2 - time1);
          }
      }

      private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
          config.adjustStrideCount(new TestResourceEstimator(counter));
      }

      @Override
      public ArrayList<CounterThread<JJ_Result>> internalRun() {
          AtomicLongPairwiseTests.GetAndDec_WCAS test = new AtomicLongPairwiseTests.GetAndDec_WCAS();
          // For example, strideSize 100 and strideCount 4 give 400 elements, and each worker pass
          // runs its actor over all 400.
          int len = config.strideSize* config.strideCount;
          AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
          JJ_Result[] lr = new JJ_Result[len];
          // Populate state
          for (int c = 0; c < len; c++) {
              ls[c] = new AtomicLongPairwiseTests.S();
              lr[c] = new JJ_Result();
          }
          // Created before the threads start, so both workers read the same instance on their
          // first pass.
          workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
          // Reset before the workers start. Any WorkerSync a worker installs between passes copies
          // this flag, which is how the later stop reaches the workers.
          control.stopping = false;
          // Binds the calling thread when local affinity is on; a failure is ignored and the run
          // continues unbound.
          if (config.localAffinity) {
              try {
                  AffinitySupport.tryBind();
              } catch (Exception e) {
                  // bind failed: continue without binding
              }
          }
          ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
          threads.add(new EvbelixThread_actor1(ls, lr, test));
          threads.add(new EvbelixThread_actor2(ls, lr, test));
          for (CounterThread<JJ_Result> t : threads) {
              t.start();
          }

          // With config.time of zero or less there is no sleep, and stopping is set right after
          // the threads start.
          if (config.time > 0) {
              try {
                  TimeUnit.MILLISECONDS.sleep(config.time);
              } catch (InterruptedException e) {
              }
          }
          control.stopping = true;

          // The threads are not joined here; the caller receives them still running.
          return threads;
      }
      /**
       * Records the results of this actor's half without resetting them. Actor 0 covers [0, len/2)
       * and actor 1 covers [len/2, len). For len 5 that is 0..1 and 2..4, so the halves never
       * overlap and together cover every index.
       */
      public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndDec_WCAS test, int len, int actor) {
          int left = (actor + 0)*len/2;
          int right = (actor + 1)*len/2;
          for (int c = left; c < right; c++) {
              JJ_Result r = lr[c];
              AtomicLongPairwiseTests.S s = ls[c];
              cnt.record(r, 1L);
          }
      }

      /**
       * Records this actor's half, then gives each slot a fresh S and zeroes r1 and r2, so the
       * next pass starts from new state. The two workers use disjoint halves, so they never write
       * the same index.
       */
      public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndDec_WCAS test, int len, int actor) {
          int left = (actor + 0)*len/2;
          int right = (actor + 1)*len/2;
          for (int c = left; c < right; c++) {
              JJ_Result r = lr[c];
              AtomicLongPairwiseTests.S s = ls[c];
              ls[c] = new AtomicLongPairwiseTests.S();
              // Recording comes before the reset so the counter sees the values from the finished
              // pass.
              cnt.record(r, 1L);
              r.r1 = 0L;
              r.r2 = 0L;
          }
      }

      /**
       * Worker for actor1. It binds to localAffinityMap[0] and owns half 0 for recording and
       * reinitialising.
       */
      public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
          AtomicLongPairwiseTests.S[] ss;
          JJ_Result[] rs;
          AtomicLongPairwiseTests.GetAndDec_WCAS test;

          public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndDec_WCAS test) {
              super("EvbelixThread_actor1");
              this.ss = ss;
              this.rs = rs;
              this.test = test;
          }

          @Override
          public Counter<JJ_Result> internalRun() {
              return evbelix_iteration_actor1();
          }
                          /**
                           * Each pass takes the current WorkerSync and runs every stride, waiting
                           * at a checkpoint after each one. With three strides the checkpoint
                           * values are 2, 4 and 6.
                           */
                          private Counter<JJ_Result> evbelix_iteration_actor1() {
              int len = config.strideSize* config.strideCount;
              int stride = config.strideSize;
              Counter<JJ_Result> counter = new Counter<JJ_Result>();
              if (AtomicLongPairwiseTests_GetAndDec_WCAS_evbelix.this.config.localAffinity) {
                  AffinitySupport.bind(AtomicLongPairwiseTests_GetAndDec_WCAS_evbelix.this.config.localAffinityMap[0]);
              }
              while (true) {
                  // The local copy keeps one WorkerSync for the whole pass even if the other
                  // worker replaces the field meanwhile.
                  WorkerSync sync = workerSync;
                  int check = 0;
                  for (int start = 0; start < len; start += stride) {
                      evbelix_stride_actor1(start, start + stride);
                      check += 2;
                      sync.awaitCheckpoint(check);
                  }
                  // Stopping is checked only after a full pass, so every element has been through
                  // actor1 before the final recording.
                  if (sync.stopping) break;
                  evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                  // start update
                  if (sync.tryStartUpdate()) {
                      // The new instance takes control.stopping as it is at this moment. After
                      // internalRun sets it true, the next installed WorkerSync ends both loops
                      // after their following pass.
                      workerSync = new WorkerSync(control.stopping, 2, AtomicLongPairwiseTests_GetAndDec_WCAS_evbelix.this.config.spinLoopStyle);
                  }
                  sync.postUpdate();
              }
              // Records the last pass's results for half 0 and leaves them unreset.
              evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
              return counter;
          }

                          /**
                           * Runs actor1 on indices start to end-1, reading the fields into locals
                           * once per stride.
                           */
                          private void evbelix_stride_actor1(int start, int end) {
              AtomicLongPairwiseTests.GetAndDec_WCAS lt = test;
              AtomicLongPairwiseTests.S[] ls = ss;
              JJ_Result[] lr = rs;
              for (int c = start; c < end; c++) {
                  AtomicLongPairwiseTests.S s = ls[c];
                  JJ_Result r = lr[c];
                  // Reading r.evbelix_trap dereferences the slot, so a null result throws here
                  // before actor1 runs.
                  int trap_r = r.evbelix_trap;
                  lt.actor1(s, r);
              }
          }

          /**
           * Clears the arrays and test instance once the caller is done with this thread.
           */
          @Override
          public void purge() {
              ss = null;
              rs = null;
              test = null;
          }
      }
      /**
       * Worker for actor2. It mirrors actor1 but binds to localAffinityMap[1] and owns half 1.
       */
      public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
          AtomicLongPairwiseTests.S[] ss;
          JJ_Result[] rs;
          AtomicLongPairwiseTests.GetAndDec_WCAS test;

          public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndDec_WCAS test) {
              super("EvbelixThread_actor2");
              this.ss = ss;
              this.rs = rs;
              this.test = test;
          }

          @Override
          public Counter<JJ_Result> internalRun() {
              return evbelix_iteration_actor2();
          }
                          /**
                           * The loop is the same as actor1's, so both workers reach each
                           * checkpoint value in the same order.
                           */
                          private Counter<JJ_Result> evbelix_iteration_actor2() {
              int len = config.strideSize* config.strideCount;
              int stride = config.strideSize;
              Counter<JJ_Result> counter = new Counter<JJ_Result>();
              if (AtomicLongPairwiseTests_GetAndDec_WCAS_evbelix.this.config.localAffinity) {
                  AffinitySupport.bind(AtomicLongPairwiseTests_GetAndDec_WCAS_evbelix.this.config.localAffinityMap[1]);
              }
              while (true) {
                  WorkerSync sync = workerSync;
                  int check = 0;
                  for (int start = 0; start < len; start += stride) {
                      evbelix_stride_actor2(start, start + stride);
                      check += 2;
                      sync.awaitCheckpoint(check);
                  }
                  if (sync.stopping) break;
                  // Reinitialises half 1, which is disjoint from the half actor1 resets in the
                  // same gap between passes.
                  evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                  // start update
                  if (sync.tryStartUpdate()) {
                      workerSync = new WorkerSync(control.stopping, 2, AtomicLongPairwiseTests_GetAndDec_WCAS_evbelix.this.config.spinLoopStyle);
                  }
                  sync.postUpdate();
              }
              // Records the last pass's results for half 1 and leaves them unreset.
              evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
              return counter;
          }

                          private void evbelix_stride_actor2(int start, int end) {
              AtomicLongPairwiseTests.GetAndDec_WCAS lt = test;
              AtomicLongPairwiseTests.S[] ls = ss;
              JJ_Result[] lr = rs;
              for (int c = start; c < end; c++) {
                  AtomicLongPairwiseTests.S s = ls[c];
                  JJ_Result r = lr[c];
                  // Reading the trap field fails on a null slot before actor2 runs.
                  int trap_r = r.evbelix_trap;
                  lt.actor2(s, r);
              }
          }

          @Override
          public void purge() {
              ss = null;
              rs = null;
              test = null;
          }
      }

}
