/*
 * Runs the WeakCompareAndSetInt state class as a two-thread stress test. internalRun allocates
 * size = strideSize * strideCount state/result pairs, starts one worker per actor, sleeps for the
 * configured time and then raises control.stopping. Each worker walks the shared arrays stride by
 * stride, calling its actor on every pair and awaiting a checkpoint on the current WorkerSync
 * after each stride. At the end of a pass it runs the arbiter and records results for its own
 * half, then either reinitialises that half or, if the sync reports stopping, records and exits.
 * sanityCheck runs first, on a single pair and then through a resource estimate that tunes the
 * stride count.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.big.WeakCASTest;

import org.openjdk.evbelix.infra.results.ZZI_Result;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;

/**
 * Runner over ZZI_Result outcomes; the worker inner classes are non-static, so they read config,
 * control and workerSync of this runner.
 */
public final class WeakCompareAndSetInt_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.ZZI_Result> {

  /**
   * Shared by both workers for the current pass; volatile, so a sync published by the worker that
   * wins tryStartUpdate is seen by the other worker when it next reads this field at the top of a
   * pass.
   */
  volatile WorkerSync workerSync;

  public WeakCompareAndSetInt_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZI_Result> counter) throws java.lang.Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  /**
   * Runs actor1 once on the state shared with the actor2 thread, writing into the same result
   * object.
   */
  private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

      WeakCompareAndSetInt t;
      WeakCompareAndSetInt s;
      ZZI_Result r;

      public EvbelixThread_APICheck_actor1(WeakCompareAndSetInt t, WeakCompareAndSetInt s, ZZI_Result r) {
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
          // Clears the references, so the state and result are no longer reachable through this
          // thread object once it has been joined.
          t = null;
          s = null;
          r = null;
      }
  }

  private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

      WeakCompareAndSetInt t;
      WeakCompareAndSetInt s;
      ZZI_Result r;

      public EvbelixThread_APICheck_actor2(WeakCompareAndSetInt t, WeakCompareAndSetInt s, ZZI_Result r) {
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
   * Both threads are started before either is joined, so the two actors can overlap; a throwable
   * from either worker is rethrown before anything is recorded.
   */
  private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZI_Result> counter) throws java.lang.Throwable {
      WeakCompareAndSetInt s = new WeakCompareAndSetInt();
      ZZI_Result r = new ZZI_Result();
      org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
      org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
      t1.start();
      t2.start();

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

      // arbiter1 reads the final value only after both actors have finished, then the single
      // outcome is recorded with count 1.
      s.arbiter1(r);
      counter.record(r, 1);
  }

  /**
   * Runs actor1 across all size pairs and reports as its result the change in getAllocatedBytes
   * measured around that loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

      WeakCompareAndSetInt[] ss;
      ZZI_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor1");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
      }

      @Override
      public long internalRun() {
          long beforeAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor1(ss, rs, size);
          long afterAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
          return afterAlloc - beforeAlloc;
      }

     private void evbelix_check_actor1(WeakCompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
         for (int c = 0; c < size; c++) {
              ss[c].actor1(rs[c]);
         }
     }

      @Override
      public void purge() {
          ss = null;
          rs = null;
      }
  }

  private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

      WeakCompareAndSetInt[] ss;
      ZZI_Result[] rs;
      int size;

      public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor2");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
      }

      @Override
      public long internalRun() {
          long beforeAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor2(ss, rs, size);
          long afterAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
          return afterAlloc - beforeAlloc;
      }

     private void evbelix_check_actor2(WeakCompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
         for (int c = 0; c < size; c++) {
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
   * Measures one trial run of a given size for adjustStrideCount: res[0] accumulates allocated
   * bytes and res[1] elapsed nanoseconds, both added to whatever the caller already placed there.
   */
  private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
      final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZI_Result> counter;

      public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZI_Result> counter) {
          this.counter = counter;
      }

      @Override
      public void runWith(int size, long[] res) {
          long startTime = java.lang.System.nanoTime();
          long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

          WeakCompareAndSetInt[] ss = new WeakCompareAndSetInt[size];
          ZZI_Result[] rs = new ZZI_Result[size];
          for (int c = 0; c < size; c++) {
              WeakCompareAndSetInt s = new WeakCompareAndSetInt();
              ZZI_Result r = new ZZI_Result();
              ss[c] = s;
              rs[c] = r;
          }

          LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
          LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
          t1.start();
          t2.start();

          try {
              t1.join();
              res[0] = res[0] + t1.result();
              t1.purge();
          } catch (java.lang.InterruptedException ie) {
          }
          try {
              t2.join();
              res[0] = res[0] + t2.result();
              t2.purge();
          } catch (java.lang.InterruptedException ie) {
          }

          // Arbitration follows the two joins, so in a normal run each arbiter reads a pair that
          // both actors have finished with.
          for (int c = 0; c < size; c++) {
             ss[c].arbiter1(rs[c]);
          }

          for (int c = 0; c < size; c++) {
              counter.record(rs[c], 1);
          }

          long endTime = java.lang.System.nanoTime();
          long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
          // res[0] receives the allocation delta over the whole trial, on top of the two worker
          // deltas added after the joins.
          res[0] = res[0] + (endAlloc - startAlloc);
          res[1] = res[1] + (endTime - startTime);
      }
  }

  private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZI_Result> counter) throws java.lang.Throwable {
      // The estimator records into the same counter, so outcomes from trial runs are counted along
      // with the API check's outcome.
      config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  @Override
  public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.ZZI_Result>> internalRun() {

      // Example: strideSize 256 and strideCount 4 give 1024 pairs; each worker runs 4 strides of
      // 256 per pass and awaits checkpoints 2, 4, 6 and 8.
      int size = config.strideSize * config.strideCount;

      WeakCompareAndSetInt[] ss = new WeakCompareAndSetInt[size];
      ZZI_Result[] rs = new ZZI_Result[size];
      for (int c = 0; c < size; c++) {
          WeakCompareAndSetInt s = new WeakCompareAndSetInt();
          ZZI_Result r = new ZZI_Result();
          ss[c] = s;
          rs[c] = r;
      }

      // The first sync is made for 2 workers and not stopping; control.stopping is reset before
      // the workers start, because each new sync a worker publishes takes this flag.
      workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
      control.stopping = false;

      // Exceptions from tryBind are caught, so the run goes on unbound.
      if (config.localAffinity) {
          try {
              org.openjdk.evbelix.os.AffinitySupport.tryBind();
          } catch (java.lang.Exception e) { }
      }

      java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.ZZI_Result>> threads = new java.util.ArrayList<>(2);

      // Both workers get the shared arrays and a null test object; actor1 takes index 0 and actor2
      // index 1, both in the affinity map and in the half split.
      threads.add(new EvbelixThread_actor1(ss, rs, null));
      threads.add(new EvbelixThread_actor2(ss, rs, null));

      for (org.openjdk.evbelix.infra.runners.CounterThread t1 : threads) {
          t1.start();
      }

      // The main thread waits out the run time while the workers loop; with a time of 0 or less
      // the stop flag is raised at once.
      if (config.time > 0) {
          try {
              java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
          } catch (java.lang.InterruptedException e) { }
      }

      // Workers see this only through a WorkerSync created after this point, so each finishes at
      // least the pass in progress.
      control.stopping = true;

      // Returned while still running; each thread's counter of outcomes is the value its
      // internalRun returns.
      return threads;
  }

  /**
   * Final consume: worker id arbitrates and records indices from size*id/2 up to size*(id+1)/2
   * without reinitialising. Example with size 5: id 0 takes 0 and 1, id 1 takes 2, 3 and 4, so the
   * halves meet with no gap or overlap.
   */
  public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZI_Result> counter,
                             WeakCompareAndSetInt[] ss,
                             ZZI_Result[] rs,
                             WeakCompareAndSetInt test,
                             int size, int id) {
      int base = size * id / 2;
      int max  = size * (id + 1) / 2;
      for (int c = base; c < max; c++) {
          ZZI_Result r = rs[c];
          ss[c].arbiter1(r);
          counter.record(r, 1);
      }
  }

  public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZI_Result> counter,
                             WeakCompareAndSetInt[] ss,
                             ZZI_Result[] rs,
                             WeakCompareAndSetInt test,
                             int size, int id) {
      // The split is the same as in evbelix_ni_consume_final. Each worker consumes and
      // reinitialises only its own half.
      int base = size * id / 2;
      int max  = size * (id + 1) / 2;
      for (int c = base; c < max; c++) {
          ZZI_Result r = rs[c];
          ss[c].arbiter1(r);
          // Puts a fresh state object at each index for the next pass; the result fields are
          // cleared only after record, and the same result object is reused next pass.
          ss[c] = new WeakCompareAndSetInt();
          counter.record(r, 1);
          r.r1 = false;
          r.r2 = false;
          r.r3 = 0;
      }
  }

  /**
   * Worker for actor1: loops over passes until a sync reports stopping, then returns its own
   * Counter of outcomes from the lower half.
   */
  public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.ZZI_Result> {

      WeakCompareAndSetInt[] ss;
      ZZI_Result[] rs;
      WeakCompareAndSetInt test;

      public EvbelixThread_actor1(WeakCompareAndSetInt[] ss, ZZI_Result[] rs, WeakCompareAndSetInt test) {
          super("EvbelixThread_actor1");
          this.ss = ss;
          this.rs = rs;
          this.test = test;
      }

      @Override
      public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZI_Result> internalRun() {
          return evbelix_iteration_actor1();
      }

      private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZI_Result> evbelix_iteration_actor1() {
          int size = config.strideSize * config.strideCount;
          int stride = config.strideSize;
          org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZI_Result> counter = new org.openjdk.evbelix.util.Counter<>();

          // Pinned to localAffinityMap[0] when local affinity is on; actor2 uses entry 1.
          if (config.localAffinity) {
              org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
          }

          while (true) {
              // Read once per pass, so every checkpoint and the stop check in this pass use one
              // sync, even after the other worker publishes the next.
              WorkerSync sync = workerSync;
              int checkpoint = 0;

              /*
               * Execute the actual stride.
               * Checkpoint after every stride.
               */
              for (int base = 0; base < size; base += stride) {
                  evbelix_stride_actor1(base, base + stride);
                  // Both workers step checkpoint by the same 2 after each stride, so they await
                  // the same sequence of values on the shared sync.
                  checkpoint += 2;
                  sync.awaitCheckpoint(checkpoint);
              }

              /*
               * Has the test been asked to stop?
               * Consume and exit.
               */
              if (sync.stopping) {
                  // On stop, records the lower half one last time and leaves without
                  // reinitialising or publishing a new sync.
                  evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                  break;
              }

              /*
               * Consume and reinit.
               */
              evbelix_consume_reinit(counter, ss, rs, null, size, 0);

              /*
               * Coordinate with the other threads; only one
               * thread publishes the next WorkerSync.
               */
              if (sync.tryStartUpdate()) {
                  // Built from control.stopping, so once the main thread has raised it, the pass
                  // using this sync runs to its end and then takes the final-consume exit.
                  workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
              }
              // Called by both workers, the winner included, after any publish.
              sync.postUpdate();
          }

          return counter;
      }

      private void evbelix_stride_actor1(int base, int max) {
          WeakCompareAndSetInt[] ss = this.ss;
          ZZI_Result[] rs = this.rs;

          for (int c = base; c < max; c++) {
              WeakCompareAndSetInt s = ss[c];
              ZZI_Result r = rs[c];

              int trap = r.evbelix_trap;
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
   * Mirrors the actor1 worker, with actor2, affinity entry 1 and the upper half of the arrays (id
   * 1).
   */
  public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.ZZI_Result> {

      WeakCompareAndSetInt[] ss;
      ZZI_Result[] rs;
      WeakCompareAndSetInt test;

      public EvbelixThread_actor2(WeakCompareAndSetInt[] ss, ZZI_Result[] rs, WeakCompareAndSetInt test) {
          super("EvbelixThread_actor2");
          this.ss = ss;
          this.rs = rs;
          this.test = test;
      }

      @Override
      public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZI_Result> internalRun() {
          return evbelix_iteration_actor2();
      }

      private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZI_Result> evbelix_iteration_actor2() {
          int size = config.strideSize * config.strideCount;
          int stride = config.strideSize;
          org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZZI_Result> counter = new org.openjdk.evbelix.util.Counter<>();

          if (config.localAffinity) {
              org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
          }

          while (true) {
              WorkerSync sync = workerSync;
              int checkpoint = 0;

              /*
               * Execute the actual stride.
               * Checkpoint after every stride.
               */
              for (int base = 0; base < size; base += stride) {
                  evbelix_stride_actor2(base, base + stride);
                  checkpoint += 2;
                  sync.awaitCheckpoint(checkpoint);
              }

              /*
               * Has the test been asked to stop?
               * Consume and exit.
               */
              if (sync.stopping) {
                  // Id 1 records the upper half, from size/2 up to size.
                  evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                  break;
              }

              /*
               * Consume and reinit.
               */
              evbelix_consume_reinit(counter, ss, rs, null, size, 1);

              /*
               * Coordinate with the other threads; only one
               * thread publishes the next WorkerSync.
               */
              if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
              }
              sync.postUpdate();
          }

          return counter;
      }

      private void evbelix_stride_actor2(int base, int max) {
          WeakCompareAndSetInt[] ss = this.ss;
          ZZI_Result[] rs = this.rs;

          for (int c = base; c < max; c++) {
              WeakCompareAndSetInt s = ss[c];
              ZZI_Result r = rs[c];

              int trap = r.evbelix_trap;
                       s.actor2(r);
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
