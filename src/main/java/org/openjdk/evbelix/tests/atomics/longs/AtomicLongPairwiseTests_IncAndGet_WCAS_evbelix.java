/*
 * Runs a two-actor concurrency test in which each actor thread repeatedly applies its side of
 * AtomicLongPairwiseTests.IncAndGet_WCAS to shared arrays of S states and JJ_Result slots, and the
 * observed results are tallied in Counter objects. sanityCheck runs first: it executes both actors
 * once on a single state so that any exception surfaces, then passes a TestResourceEstimator to
 * config.adjustStrideCount, which times and measures the allocations of a sized run. internalRun
 * then allocates strideSize*strideCount slot pairs, starts both CounterThreads, sleeps for
 * config.time milliseconds and raises control.stopping. Each worker walks the arrays stride by
 * stride, meeting the other at WorkerSync checkpoints, then records its half of the slots; the
 * thread that wins tryStartUpdate installs a fresh WorkerSync.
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

public final class AtomicLongPairwiseTests_IncAndGet_WCAS_evbelix extends Runner<JJ_Result> {

    /**
     * Volatile so that both workers see the replacement WorkerSync written by whichever thread
     * wins tryStartUpdate. Each pass reads it once into a local, so all checkpoints of that pass
     * use one object.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_IncAndGet_WCAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an actor that throws stops sanityCheck
        // before any sizing work is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread that runs actor1 against the test, state and result it is given. purge nulls
     * those references so the finished thread object no longer holds test data.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongPairwiseTests.IncAndGet_WCAS t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.IncAndGet_WCAS t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
     * Same as the actor1 one-shot thread, but calls actor2 on the same shared state and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongPairwiseTests.IncAndGet_WCAS t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.IncAndGet_WCAS t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
     * Both actors share one S and one JJ_Result and are started back to back. a0 is joined and
     * checked before a1, so if both throw, a0's throwable is the one rethrown, and nothing is
     * recorded.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.IncAndGet_WCAS t = new AtomicLongPairwiseTests.IncAndGet_WCAS();

        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();

        a0.join();
        if (a0.throwable() != null) throw a0.throwable();
      a0.purge();

        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
      a1.purge();

        // Records the single observed outcome with weight 1 only after both threads have finished
        // cleanly.
        counter.record(r, 1L);
    }

    /**
     * Thread that runs actor1 over the first size slots and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop.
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
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocEnd = AllocProfileSupport.getAllocatedBytes();
            return allocEnd - allocStart;
        }

        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Each resource-check thread builds its own IncAndGet_WCAS, whereas in internalRun
            // both workers share one test instance.
            AtomicLongPairwiseTests.IncAndGet_WCAS t = new AtomicLongPairwiseTests.IncAndGet_WCAS();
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
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocEnd = AllocProfileSupport.getAllocatedBytes();
            return allocEnd - allocStart;
        }

        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.IncAndGet_WCAS t = new AtomicLongPairwiseTests.IncAndGet_WCAS();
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
     * Sizing probe: runWith(size, cnts) runs both actors over size fresh slot pairs and adds bytes
     * to cnts[0] and nanoseconds to cnts[1]. It adds to the counts rather than overwriting them,
     * so repeated calls accumulate.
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
            new AtomicLongPairwiseTests.IncAndGet_WCAS();
            for (int c = 0; c < size; c++) {
                AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // If a join is interrupted, that actor's allocation figure and purge are skipped and
            // the method continues with the other thread.
            try { a0.join(); cnts[0] += a0.result(); a0.purge(); } catch (InterruptedException e) {}try { a1.join(); cnts[0] += a1.result(); a1.purge(); } catch (InterruptedException e) {}

            // Every slot is recorded once after both actors are joined, so the counter sees
            // complete results.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1L);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] grows by both actor figures plus the allocation difference measured around
            // the whole method. For example, actors reporting 100 and 200 bytes with an outer
            // difference of 50 add 350.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    /**
     * config.adjustStrideCount drives the estimator, and the config.strideCount it leaves behind
     * is what internalRun later multiplies by strideSize.
     */
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.IncAndGet_WCAS test = new AtomicLongPairwiseTests.IncAndGet_WCAS();
        // Total slot count; for example, strideSize 100 and strideCount 50 give 5000 S/JJ_Result
        // pairs.
        int len = config.strideSize * config.strideCount;
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
          ls[c] = new AtomicLongPairwiseTests.S();
          lr[c] = new JJ_Result();
        }

        // The first WorkerSync is built for 2 parties with false as its first argument, and it is
        // published before either worker starts, because workers read the field at the top of each
        // pass.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start; later WorkerSync instances are built from this flag.
        control.stopping = false;
        if (config.localAffinity) {
          try {
            // A failed bind is ignored and the test runs unbound.
            AffinitySupport.tryBind();
          } catch (Exception e) {
          }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // With config.time of zero or less, stopping is raised at once, right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // The threads are returned without being joined; control.stopping reaches them only
        // through the next WorkerSync a worker builds.
        control.stopping = true;

        return threads;
    }

    /**
     * Splits [0, len) by actorIndex: with len 5, actor 0 gets [0, 2) and actor 1 gets [2, 5), so
     * the halves never overlap and together cover every slot. Each result is recorded once and
     * left unchanged, since no further pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.IncAndGet_WCAS test, int len, int actorIndex) {
        int left  = (actorIndex+0)*len/2;
        int right = (actorIndex+1)*len/2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];

            cnt.record(r, 1L);
        }
    }

  /**
   * Uses the same half-split as the final consume, but after recording each result it swaps in a
   * fresh S and zeroes r1 and r2. The result must be recorded before it is zeroed, or the counter
   * would see zeros.
   */
  public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.IncAndGet_WCAS test, int len, int actorIndex) {
    int left  = (actorIndex+0)*len/2;
    int right = (actorIndex+1)*len/2;
    for (int c = left; c < right; c++) {
      JJ_Result r = lr[c];
      AtomicLongPairwiseTests.S s = ls[c];

      ls[c] = new AtomicLongPairwiseTests.S();

      cnt.record(r, 1L);

      r.r1 = 0L;
      r.r2 = 0L;
    }
  }

    /**
     * Inner (non-static) class because it reads the outer config, control and workerSync. It binds
     * to localAffinityMap[0] and owns the first half of the slots when consuming.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.IncAndGet_WCAS test;

        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.IncAndGet_WCAS test) {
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
         * Each loop iteration is one pass over all len slots; the method returns only from a pass
         * whose WorkerSync reports stopping.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize*config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                WorkerSync sync = AtomicLongPairwiseTests_IncAndGet_WCAS_evbelix.this.workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // check grows by 2 per stride, one step for each worker, so both threads pass
                    // the same sequence 2, 4, 6, … to awaitCheckpoint.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // On the stopping pass, the slots are recorded without reinitialization and the
                // counter is returned as this thread's result.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                // Only this worker's half is reset; the other worker handles the rest before
                // either starts the next pass.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // Only the thread for which tryStartUpdate succeeds publishes a new WorkerSync,
                // carrying the current control.stopping; both threads call postUpdate on the old
                // one.
                if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
          AtomicLongPairwiseTests.IncAndGet_WCAS lt = test;
          AtomicLongPairwiseTests.S[] ls = ss;
          JJ_Result[] lr = rs;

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
     * Mirrors the actor1 worker, but binds to localAffinityMap[1], calls actor2 and consumes the
     * second half of the slots (actorIndex 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.IncAndGet_WCAS test;

        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.IncAndGet_WCAS test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize*config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = AtomicLongPairwiseTests_IncAndGet_WCAS_evbelix.this.workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }

                // Resets only the upper half, [len/2, len), which the actor1 worker never touches.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                // Uses the same single-winner handoff as actor1, so exactly one WorkerSync
                // replacement is attempted per pass whichever thread arrives first.
                if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
          AtomicLongPairwiseTests.IncAndGet_WCAS lt = test;
          AtomicLongPairwiseTests.S[] ls = ss;
          JJ_Result[] lr = rs;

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
