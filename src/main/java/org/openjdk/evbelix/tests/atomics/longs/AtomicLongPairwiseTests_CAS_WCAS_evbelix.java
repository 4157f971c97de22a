/*
 * Runs actor1 and actor2 of AtomicLongPairwiseTests.CAS_WCAS on two threads against shared S state
 * objects, and tallies each JJ_Result into a Counter. sanityCheck first runs both actors once on a
 * single state object, then runs them over arrays while measuring allocated bytes and elapsed
 * nanoseconds, and hands that estimator to config.adjustStrideCount. internalRun allocates
 * strideSize * strideCount state/result pairs, starts two worker threads, sleeps config.time
 * milliseconds, then raises control.stopping. Each worker walks the arrays stride by stride,
 * checking in at the shared WorkerSync, then records its half of the results; a successful
 * tryStartUpdate swaps in a new WorkerSync for the next pass.
 */
package org.openjdk.evbelix.tests.atomics.longs;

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

public final class AtomicLongPairwiseTests_CAS_WCAS_evbelix extends Runner<JJ_Result> {

    /**
     * Shared by both workers and replaced between passes; volatile so a WorkerSync published by
     * one worker is seen by the other when it re-reads the field at the top of its next pass.
     */
    volatile WorkerSync workerSync;


    public AtomicLongPairwiseTests_CAS_WCAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check runs before the resource check, so both write into the same counter in
        // that order.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps one call of actor1 for the API check; it shares t, s and r with the actor2 wrapper so
     * both actors act on the same objects.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        AtomicLongPairwiseTests.CAS_WCAS t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.CAS_WCAS t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        AtomicLongPairwiseTests.CAS_WCAS t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.CAS_WCAS t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
     * Starts both actors once, concurrently, on one fresh S and one shared JJ_Result, then records
     * that single outcome with weight 1. Thread1 is joined and checked first, so if it threw, its
     * throwable propagates before thread2 is joined or purged.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.CAS_WCAS t = new AtomicLongPairwiseTests.CAS_WCAS();

        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);

        thread1.start();
        thread2.start();

        thread1.join();
        if (thread1.throwable() != null) throw thread1.throwable();
        thread1.purge();

        thread2.join();
        if (thread2.throwable() != null) throw thread2.throwable();
        thread2.purge();

        // Recorded only after both threads finished without error, so r holds both actors' writes.
        counter.record(r, 1);

    }

    /**
     * Runs actor1 over the first size pairs and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that run.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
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
            long allocBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Each resource-check thread builds its own CAS_WCAS, so here actor1 and actor2 run on
            // different test instances while sharing the S and JJ_Result arrays.
            AtomicLongPairwiseTests.CAS_WCAS t = new AtomicLongPairwiseTests.CAS_WCAS();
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

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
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
            long allocBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.CAS_WCAS t = new AtomicLongPairwiseTests.CAS_WCAS();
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
     * Given a size, builds size state/result pairs, runs both actors over them, records every
     * result, and adds bytes to cnts[0] and nanoseconds to cnts[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Both threads receive these same arrays, so index c is the pair that actor1 and
            // actor2 meet on.
            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];

            AtomicLongPairwiseTests.CAS_WCAS t = new AtomicLongPairwiseTests.CAS_WCAS();
            for (int c = 0; c < size; c++) {
                AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            thread1.start();
            thread2.start();

            // If the join is interrupted, this thread's allocation figure and its purge are
            // skipped and the estimator carries on.
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {}

            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {}

            // Results are read only after both joins, so each lr[c] reflects both actors.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // cnts[0] thus gets the two per-thread deltas plus the whole-call delta, which also
            // spans array allocation and recording; cnts[1] gets the elapsed wall time of the
            // whole call.
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public java.util.ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.CAS_WCAS test = new AtomicLongPairwiseTests.CAS_WCAS();

        // Total pairs for one pass; for example strideSize 100 and strideCount 10 give 1000, split
        // 0..499 and 500..999 between the two actors when results are consumed.
        int len = config.strideSize * config.strideCount;
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first sync always starts with stopping false, so every worker completes at least one
        // pass before it can see a stop.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, because new WorkerSync objects copy this flag.
        control.stopping = false;
        // Binding failures are ignored so a run without affinity support still proceeds.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // swallow
            }
        }

        java.util.ArrayList<CounterThread<JJ_Result>> threads = new java.util.ArrayList<>(2);

        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With time 0 or less, stopping is raised at once; workers still finish the first pass and
        // then one more, since the stop reaches them only through the next WorkerSync.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass through
            }
        }
        control.stopping = true;

        // The threads are returned still running; the stop takes effect only after they finish
        // their current pass.
        return threads;
    }

    /**
     * Records the results of this actor's half without resetting anything. Bounds use integer
     * division: for len 7, actor 0 covers 0..2 and actor 1 covers 3..6, so every index is recorded
     * exactly once across the two actors.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.CAS_WCAS test, int len, int actor) {
        int left = actor * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Same half split as above, but after recording it puts a fresh S in the slot and zeroes r1
     * and r2 so the next pass starts from clean state. The halves are disjoint, so the two workers
     * never write the same slot.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.CAS_WCAS test, int len, int actor) {
        int left = actor * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongPairwiseTests.S();
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

  /**
   * Inner (non-static) class so it reads config, control and workerSync of the enclosing runner.
   */
  public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
    AtomicLongPairwiseTests.S[] ss;
    JJ_Result[] rs;
    AtomicLongPairwiseTests.CAS_WCAS test;

    public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.CAS_WCAS test) {
                 super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<JJ_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private org.openjdk.evbelix.util.Counter<JJ_Result> evbelix_iteration_actor1() {
      final int len = config.strideSize * config.strideCount;
      final int stride = config.strideSize;
      org.openjdk.evbelix.util.Counter<JJ_Result> counter = new org.openjdk.evbelix.util.Counter<>();

      if (config.localAffinity) {
	// Actor1 takes the first entry of the affinity map; actor2 takes the second.
	org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
      }

      do {
        // Read once per pass so every checkpoint and the stop test below use the same sync even if
        // another worker replaces the field.
        final WorkerSync sync = workerSync;
        int check = 0;
        // Check grows by 2 per stride, matching the two workers; with strideCount 3 the
        // checkpoints awaited are 2, 4 and 6.
        for (int start = 0; start < len; start += stride) {
          evbelix_stride_actor1(start, start + stride);

          // Check in at the checkpoint after each stride.
          check += 2;
          sync.awaitCheckpoint(check);
        }

        // No more strides? Wait for the new work to appear, or break out if we are done.
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
          // exit from the main loop
          return counter;
        }

        // Results are consumed and reset before the sync is swapped, so the next pass never sees
        // this pass's values.
        evbelix_consume_reinit(counter, ss, rs, test, len, 0);
        // Only a worker whose tryStartUpdate succeeds publishes the next sync, copying the current
        // control.stopping into it.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        // Called whether or not this worker published the new sync.
        sync.postUpdate();
      } while (true);
    }

    private void evbelix_stride_actor1(int start, int end) {
       // Fields are copied into locals so the loop works on fixed references.
       final AtomicLongPairwiseTests.CAS_WCAS lt = test; // local state
       final AtomicLongPairwiseTests.S[] ls = ss;
        final JJ_Result[] lr = rs;
      
       for (int c = start; c < end; c++) {
          AtomicLongPairwiseTests.S s = ls[c];
          JJ_Result r = lr[c];

	  int trap_r = r.evbelix_trap;

	  lt.actor1(s, r);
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
   * Mirror of EvbelixThread_actor1 that calls actor2 and owns the upper half of the arrays when
   * results are consumed.
   */
  public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
    AtomicLongPairwiseTests.S[] ss;
    JJ_Result[] rs;
    AtomicLongPairwiseTests.CAS_WCAS test;

    public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.CAS_WCAS test) {
                 super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override
    public org.openjdk.evbelix.util.Counter<JJ_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private org.openjdk.evbelix.util.Counter<JJ_Result> evbelix_iteration_actor2() {
      final int len = config.strideSize * config.strideCount;
      final int stride = config.strideSize;
      org.openjdk.evbelix.util.Counter<JJ_Result> counter = new org.openjdk.evbelix.util.Counter<>();

      if (config.localAffinity) {
	// Second affinity-map entry, so the two workers can be pinned apart.
	org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
      }

      do {
        // Same single read per pass as in actor1, keeping both workers on the same sync object for
        // a pass.
        final WorkerSync sync = workerSync;
        int check = 0;
        for (int start = 0; start < len; start += stride) {
          evbelix_stride_actor2(start, start + stride);

          // Check in at the checkpoint after each stride.
          check += 2;
          sync.awaitCheckpoint(check);
        }

        // No more strides? Wait for the new work to appear, or break out if we are done.
        if (sync.stopping) {
          // Actor index 1 selects the upper half, from len / 2 up to len.
          evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
          // exit from the main loop
          return counter;
        }

        // Resets only the upper half; actor1 handles the lower half.
        evbelix_consume_reinit(counter, ss, rs, test, len, 1);
        // Either worker may win this; the loser only calls postUpdate below.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        sync.postUpdate();
      } while (true);
    }

    private void evbelix_stride_actor2(int start, int end) {
       // Local copies, as in actor1's stride loop.
       final AtomicLongPairwiseTests.CAS_WCAS lt = test; // local state
       final AtomicLongPairwiseTests.S[] ls = ss;
        final JJ_Result[] lr = rs;
      
       for (int c = start; c < end; c++) {
          AtomicLongPairwiseTests.S s = ls[c];
          JJ_Result r = lr[c];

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
