/*
 * Runs the two actor methods of volatile_short_short at the same time on separate threads and
 * tallies each SS_Result outcome in a Counter. sanityCheck first runs a single pair of actor calls
 * on one instance, then hands a TestResourceEstimator to config.adjustStrideCount so it can run
 * trial batches. internalRun allocates strideSize * strideCount instances with matching results,
 * starts one worker per actor, sleeps for config.time and then sets control.stopping. The workers
 * walk the shared arrays stride by stride, synchronising through the shared volatile workerSync
 * field. After each full pass each worker records and resets its own half of the results, and a
 * worker returns its counter once a pass ends on a WorkerSync whose stopping flag is set.
 */
package org.openjdk.evbelix.tests.memeffects.basic.volatiles;

import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.SS_Result;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;

public final class volatile_short_short_evbelix extends org.openjdk.evbelix.infra.runners.Runner<SS_Result> {
    /**
     * Shared by both workers and replaced between passes; each worker reads it once per pass into
     * a local, so one pass always uses one WorkerSync even if the other worker swaps the field
     * midway.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public volatile_short_short_evbelix(ForkedTestConfig config) {
        super(config);
    }
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<SS_Result> counter) throws Throwable {
        // The API check runs before the resource check, so a failing actor call is thrown before
        // any timed batch runs.
        evbelix_sanityCheck_API(counter);

        evbelix_sanityCheck_Resource(counter);

    }
    /**
     * Runs actor1 once on the single instance from evbelix_sanityCheck_API; it keeps t and r only
     * so that purge can clear them.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        public EvbelixThread_APICheck_actor1(volatile_short_short t, volatile_short_short s, SS_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        volatile_short_short t;
        volatile_short_short s;
        SS_Result r;
        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            // Clearing the fields after join lets the instance and result be collected even while
            // the thread object is still referenced.
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Runs actor2 once, handing it the shared result object that actor2 writes into.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        public EvbelixThread_APICheck_actor2(volatile_short_short t, volatile_short_short s, SS_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        volatile_short_short t;
        volatile_short_short s;
        SS_Result r;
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

    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<SS_Result> counter) throws Throwable {
        volatile_short_short t = null;
        // A single fresh instance and result are shared by both threads; t stays null because
        // neither API-check thread reads it.
        volatile_short_short s = new volatile_short_short();
        SS_Result r = new SS_Result();

        org.openjdk.evbelix.infra.runners.VoidThread pt1 = new EvbelixThread_APICheck_actor1(t, s, r);

        org.openjdk.evbelix.infra.runners.VoidThread pt2 = new EvbelixThread_APICheck_actor2(t, s, r);


        pt1.start();
        pt2.start();

        // Each join comes before its throwable check, so a throwable raised inside the actor is
        // read only after the thread has finished and is then rethrown to the caller of
        // sanityCheck.
        pt1.join(); if (pt1.throwable() != null) throw pt1.throwable();
        pt1.purge();

        pt2.join(); if (pt2.throwable() != null) throw pt2.throwable();
        pt2.purge();

        // Records the one outcome only after both threads have joined, so r holds the final values
        // from actor2.
        counter.record(r, 1);
    }

    /**
     * One of two trial threads started by TestResourceEstimator; internalRun returns the number of
     * bytes this thread allocated while calling actor1 across the whole batch.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        public EvbelixThread_ResourceCheck_actor1(volatile_short_short[] ss, SS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        volatile_short_short[] ss;
        SS_Result[] rs;
        int size;
        @Override
        public long internalRun() {
            final long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            final long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // The result is the difference of two AllocProfileSupport readings taken around the
            // loop, so allocation before or after the loop is not counted.
            return (endBytes - startBytes);
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

        private void evbelix_check_actor1(volatile_short_short[] ss, SS_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

    }

    /**
     * Mirrors EvbelixThread_ResourceCheck_actor1 but calls actor2, pairing each instance ss[i]
     * with its own result rs[i].
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        public EvbelixThread_ResourceCheck_actor2(volatile_short_short[] ss, SS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        volatile_short_short[] ss;
        SS_Result[] rs;
        int size;
        @Override
        public long internalRun() {
            final long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            final long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (endBytes - startBytes);
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

        private void evbelix_check_actor2(volatile_short_short[] ss, SS_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

    }

    /**
     * Runs one trial batch of stride instances per runWith call and adds its cost to the caller's
     * bytes array: slot 0 collects allocated bytes and slot 1 collects elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<SS_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<SS_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int stride, long[] bytes) {
            final long evbelix_check_start_time = System.nanoTime();
            final long evbelix_check_baseline = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            volatile_short_short[] ss = new volatile_short_short[stride];
            SS_Result[] rs = new SS_Result[stride];
            // Every index gets a fresh instance and result before either thread starts, so the
            // threads never see a null slot.
            for (int i = 0; i < stride; i++) {
                volatile_short_short s = new volatile_short_short();
                SS_Result r = new SS_Result();
                ss[i] = s;
                rs[i] = r;
            }

            EvbelixThread_ResourceCheck_actor1 JCTHREAD_0_0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            EvbelixThread_ResourceCheck_actor2 JCTHREAD_0_1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);


            JCTHREAD_0_0.start();
            JCTHREAD_0_1.start();

            try {
                JCTHREAD_0_0.join();
                // Adds the per-thread allocation delta to bytes[0] once the thread has finished.
                bytes[0] += JCTHREAD_0_0.result();
                JCTHREAD_0_0.purge();
            } catch (InterruptedException e) {}

            try {
                JCTHREAD_0_1.join();
                bytes[0] += JCTHREAD_0_1.result();
                JCTHREAD_0_1.purge();
            } catch (InterruptedException e) {}

            // Outcomes are recorded only after both threads are joined, so each rs[i] holds its
            // final values.
            for (int i = 0; i < stride; i++) {
                counter.record(rs[i], 1);
            }
            final long evbelix_check_end_time = System.nanoTime();

            final long evbelix_check_end = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Also adds the whole batch's allocation from the baseline taken before the arrays
            // were built, so bytes[0] includes the per-thread deltas plus this total.
            bytes[0] += evbelix_check_end - evbelix_check_baseline;
            bytes[1] += evbelix_check_end_time - evbelix_check_start_time;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<SS_Result> counter) throws Throwable {
        // adjustStrideCount decides how often and with what stride runWith is called; counter
        // collects the outcomes of every trial run.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<SS_Result>> internalRun() {
        // Both workers index the same arrays; total is a whole multiple of strideSize, so the
        // stride loops end exactly at total.
        int total = config.strideSize * config.strideCount;
        volatile_short_short[] ss = new volatile_short_short[total];
        SS_Result[] rs = new SS_Result[total];
        for (int i = 0; i < total; i++) {
            ss[i] = new volatile_short_short();
            rs[i] = new SS_Result();
        }
        // The first WorkerSync starts with stopping false for two parties; later ones are built by
        // a worker from control.stopping.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // If thread affinity is requested, apply it now
        if (config.localAffinity) {
            // Try to bind ourselves to a CPU. We don't really care if this is success or not;
            // if it fails, we can still run the test.
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // Nothing to do if we fail.
            }
        }
        // Capacity 2 matches the two workers; neither gets a test instance, so both pass null
        // through to the consume methods.
        final java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<SS_Result>> threads = new java.util.ArrayList<>(2);

  threads.add(new EvbelixThread_actor1(ss, rs, null));
  threads.add(new EvbelixThread_actor2(ss, rs, null));


        for (org.openjdk.evbelix.infra.runners.CounterThread<SS_Result> evbelix_t : threads) {
            evbelix_t.start();
        }
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // The workers see this flag only through the next WorkerSync one of them creates, so they
        // finish the current pass and one more before returning. The threads are returned still
        // running, without a join.
        control.stopping = true;
        return threads;
    }


  /**
   * Final consume: records worker id's half of the results without resetting anything. The split
   * uses integer division, e.g. total 7 gives id 0 the range 0..3 and id 1 the range 3..7, so the
   * two halves never overlap and together cover every index.
   */
  public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<SS_Result> evbelix_counter, volatile_short_short[] evbelix_array, SS_Result[] evbelix_results, volatile_short_short evbelix_topLevel, int total, int id) {
    int range_from = id * total / 2;
    int range_to = (id + 1) * total / 2;
    for (int evbelix_index = range_from; evbelix_index < range_to; evbelix_index++) {
      SS_Result evbelix_result = evbelix_results[evbelix_index];
      volatile_short_short t = evbelix_array[evbelix_index];
      evbelix_counter.record(evbelix_result, 1);
    }

  }

  /**
   * Same split as evbelix_ni_consume_final, but after recording it zeroes the instance fields f
   * and a and the result fields r1 and r2 so the next pass starts from the same state.
   */
  public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<SS_Result> evbelix_counter, volatile_short_short[] evbelix_array, SS_Result[] evbelix_results, volatile_short_short evbelix_topLevel, int total, int id) {
    int range_from = id * total / 2;
    int range_to = (id + 1) * total / 2;
    for (int evbelix_index = range_from; evbelix_index < range_to; evbelix_index++) {
      SS_Result evbelix_result = evbelix_results[evbelix_index];
      volatile_short_short t = evbelix_array[evbelix_index];
      t.f = 0;
      t.a = 0;
      // Recording has to come before the reset; in the other order every outcome would be recorded
      // as zeros.
      evbelix_counter.record(evbelix_result, 1);
      evbelix_result.r1 = 0;
      evbelix_result.r2 = 0;
    }

  }


  /**
   * An inner, non-static class, because it reads config, control and workerSync from the enclosing
   * runner; it runs actor1 over every index in each pass.
   */
  public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<SS_Result> {
    volatile_short_short[] ss;
    SS_Result[] rs;
    volatile_short_short test;

    public EvbelixThread_actor1 (volatile_short_short[] ss, SS_Result[] rs, volatile_short_short test) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override // MAIN LOOP
    public org.openjdk.evbelix.util.Counter<SS_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private org.openjdk.evbelix.util.Counter<SS_Result> evbelix_iteration_actor1() {
      int total = config.strideSize * config.strideCount;
      int s_size = config.strideSize;

      org.openjdk.evbelix.util.Counter<SS_Result> evbelix_consumed_counter = new org.openjdk.evbelix.util.Counter<>();

        // If processor affinity is requested, apply it now
        if (config.localAffinity) {
            // Worker 0 binds to the first entry of localAffinityMap and worker 1 to the second.
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
        }

      while (true) {
        // Taking one snapshot per pass keeps the checkpoints, the stopping check and postUpdate on
        // the same sync object.
        org.openjdk.evbelix.infra.runners.WorkerSync evbelix_sync = workerSync;
        int local_check = 0;
        for (int evbelix_s = 0; evbelix_s < total; evbelix_s += s_size) {
          evbelix_stride_actor1(evbelix_s, evbelix_s + s_size);
          // The checkpoint value rises by 2, the party count the WorkerSync was built with, after
          // every stride, giving each stride its own value, e.g. 2, 4 and 6 for three strides.
          local_check += 2;
          evbelix_sync.awaitCheckpoint(local_check);
        }
        // stopping is read from the snapshot, which reflects control.stopping as it was when that
        // WorkerSync was created.
        if (evbelix_sync.stopping) {
          volatile_short_short_evbelix.evbelix_ni_consume_final(evbelix_consumed_counter, ss, rs, test, total, 0);
          return evbelix_consumed_counter;
        } else {
          volatile_short_short_evbelix.evbelix_consume_reinit(evbelix_consumed_counter, ss, rs, test, total, 0);
        }
        // Only the worker for which tryStartUpdate returns true builds the next WorkerSync; both
        // then call postUpdate on the old one before starting the next pass.
        if (evbelix_sync.tryStartUpdate()) {
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        evbelix_sync.postUpdate();
      }
    }

    // Note that we cache the local references to array and results.
    private void evbelix_stride_actor1(int from, int to) {
      volatile_short_short[] ss = this.ss;
      SS_Result[] rs = this.rs;

        for (int i = from; i < to; i++) {

  ss[i].actor1();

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
   * Same pass structure as EvbelixThread_actor1, but calls actor2 with each index's own result and
   * consumes the second half of the arrays.
   */
  public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<SS_Result> {
    volatile_short_short[] ss;
    SS_Result[] rs;
    volatile_short_short test;

    public EvbelixThread_actor2 (volatile_short_short[] ss, SS_Result[] rs, volatile_short_short test) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.test = test;
    }

    @Override // MAIN LOOP
    public org.openjdk.evbelix.util.Counter<SS_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    private org.openjdk.evbelix.util.Counter<SS_Result> evbelix_iteration_actor2() {
      int total = config.strideSize * config.strideCount;
      int s_size = config.strideSize;

      org.openjdk.evbelix.util.Counter<SS_Result> evbelix_consumed_counter = new org.openjdk.evbelix.util.Counter<>();

        // If processor affinity is requested, apply it now
        if (config.localAffinity) {
            // Binds to the second affinity entry, so the two workers can be placed on separate
            // CPUs.
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
        }

      while (true) {
        org.openjdk.evbelix.infra.runners.WorkerSync evbelix_sync = workerSync;
        int local_check = 0;
        for (int evbelix_s = 0; evbelix_s < total; evbelix_s += s_size) {
          evbelix_stride_actor2(evbelix_s, evbelix_s + s_size);
          local_check += 2;
          evbelix_sync.awaitCheckpoint(local_check);
        }
        if (evbelix_sync.stopping) {
          volatile_short_short_evbelix.evbelix_ni_consume_final(evbelix_consumed_counter, ss, rs, test, total, 1);
          return evbelix_consumed_counter;
        } else {
          volatile_short_short_evbelix.evbelix_consume_reinit(evbelix_consumed_counter, ss, rs, test, total, 1);
        }
        if (evbelix_sync.tryStartUpdate()) {
          // The new sync picks up control.stopping, which is how the stop request set in
          // internalRun reaches both workers.
          workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        evbelix_sync.postUpdate();
      }
    }

    // Note that we cache the local references to array and results.
    private void evbelix_stride_actor2(int from, int to) {
      volatile_short_short[] ss = this.ss;
      SS_Result[] rs = this.rs;

        for (int i = from; i < to; i++) {

                // Each index pairs instance ss[i] with result rs[i]; actor1 never touches rs, so
                // only actor2 writes outcomes.
                volatile_short_short s = ss[i];
                SS_Result r = rs[i];
                // Read the trap before the actual actor call
                int METHOD_TRAP = r.evbelix_trap;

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
