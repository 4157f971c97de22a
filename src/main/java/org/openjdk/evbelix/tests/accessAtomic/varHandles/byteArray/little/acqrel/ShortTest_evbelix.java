/*
 * Drives a two-actor concurrency test on ShortTest objects, with each pair's outcome held in an
 * S_Result and tallied in a Counter. sanityCheck first runs both actors once on fresh objects,
 * then lets an estimator measure allocation and time so the config can adjust the stride count.
 * internalRun fills arrays of test objects and results, starts one worker per actor, sleeps for
 * the configured time and then raises control.stopping. The workers walk the arrays in strides,
 * meeting at WorkerSync checkpoints after each stride. Between passes each worker records and
 * resets its own half, and one of them installs a fresh WorkerSync.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.acqrel;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.S_Result;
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

public final class ShortTest_evbelix extends Runner<S_Result> {

  /**
   * Shared by both workers and read fresh at the top of each pass. The worker that wins
   * tryStartUpdate replaces it, so the next pass uses a new barrier.
   */
  volatile WorkerSync workerSync;

  public ShortTest_evbelix(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<S_Result> counter) throws Throwable {
    // The API check runs before the resource check, so a failure in a single actor call stops the
    // run before any sizing work starts.
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    ShortTest t;
    ShortTest s;
    S_Result r;

    public EvbelixThread_APICheck_actor1(ShortTest t, ShortTest s, S_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    public void internalRun() {
              s.actor1();
    }

    public void purge() {
      t = null;
      s = null;
      r = null;
    }
  }

  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    ShortTest t;
    ShortTest s;
    S_Result r;

    public EvbelixThread_APICheck_actor2(ShortTest t, ShortTest s, S_Result r) {
      super("EvbelixThread_APICheck_actor2");
      this.t = t;
      this.s = s;
      this.r = r;
    }

    public void internalRun() {
              s.actor2(r);
    }

    public void purge() {
      t = null;
      s = null;
      r = null;
    }
  }

  /**
   * Runs actor1 and actor2 once each on one shared ShortTest in two threads. The first throwable
   * from either thread is rethrown, in thread order. Only if both succeed is the single result
   * recorded with count 1.
   */
  private void evbelix_sanityCheck_API(Counter<S_Result> counter) throws Throwable {
    ShortTest s = new ShortTest();
    S_Result r = new S_Result();

    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);

    t1.start();
    t2.start();

    t1.join();
    if (t1.throwable() != null) throw t1.throwable();
    t1.purge();

    t2.join();
    if (t2.throwable() != null) throw t2.throwable();
    t2.purge();

    // Reached only after both joins, so both actors have finished writing r.
    counter.record(r, 1);
  }
  /**
   * Runs actor1 over the first size elements and returns how many bytes were allocated while doing
   * so.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    ShortTest[] ss;
    S_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(ShortTest[] ss, S_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    public long internalRun() {
      long before = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor1(ss, rs, size);
      // The value is the change in AllocProfileSupport's byte count across the loop, not a count
      // of objects.
      return AllocProfileSupport.getAllocatedBytes() - before;
    }

    private void evbelix_check_actor1(ShortTest[] ss, S_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
          ss[i].actor1();
      }
    }

    public void purge() {
      ss = null;
      rs = null;
    }
  }

  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    ShortTest[] ss;
    S_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(ShortTest[] ss, S_Result[] rs, int size) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.size = size;
    }

    public long internalRun() {
      long before = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor2(ss, rs, size);
      return AllocProfileSupport.getAllocatedBytes() - before;
    }

    private void evbelix_check_actor2(ShortTest[] ss, S_Result[] rs, int size) {
      for (int i = 0; i < size; i++) {
          ss[i].actor2(rs[i]);
      }
    }

    public void purge() {
      ss = null;
      rs = null;
    }
  }

  /**
   * Runs one sizing trial for config.adjustStrideCount and adds its costs into the caller's array.
   * Slot 0 collects bytes and slot 1 collects nanoseconds.
   */
  private static class TestResourceEstimator implements ResourceEstimator {

    final Counter<S_Result> counter;

    public TestResourceEstimator(Counter<S_Result> counter) {
      this.counter = counter;

    }

    @Override
    public void runWith(int size, long[] costs) {
      // The time and byte baselines are taken before the arrays are allocated, so the totals below
      // include setting up the arrays.
      long t_init = System.nanoTime();
      long b_init = AllocProfileSupport.getAllocatedBytes();

      ShortTest[] ss = new ShortTest[size];
      S_Result[] rs = new S_Result[size];

      for (int i = 0; i < size; i++) {
        ShortTest s = new ShortTest();
        S_Result r = new S_Result();
        ss[i] = s;
        rs[i] = r;
      }

      LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

      t1.start();
      t2.start();

      try {
        t1.join();
        costs[0] += t1.result();
        t1.purge();
      } catch (InterruptedException e) {}

      try {
        t2.join();
        costs[0] += t2.result();
        t2.purge();
      } catch (InterruptedException e) {}

      // Results are recorded only after both threads have been joined (or their join was
      // interrupted).
      for (int i = 0; i < size; i++) {
        S_Result r = rs[i];
        counter.record(r, 1);
      }

      long t_done = System.nanoTime();
      long b_done = AllocProfileSupport.getAllocatedBytes();
      costs[0] += (b_done - b_init);
      costs[1] += (t_done - t_init);
    }

  }

  private void evbelix_sanityCheck_Resource(Counter<S_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  @Override
  public ArrayList<CounterThread<S_Result>> internalRun() {
    // Total number of test instances, strideSize times strideCount. Each worker runs over all of
    // them, one stride at a time.
    final int size = config.strideSize * config.strideCount;
    ShortTest[] ss = new ShortTest[size];
    S_Result[] rs = new S_Result[size];

    for (int i = 0; i < size; i++) {
      ShortTest s = new ShortTest();
      S_Result r = new S_Result();
      ss[i] = s;
      rs[i] = r;
    }

    // Two parties, one for each worker thread. A false stop flag lets the first pass run.
    workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
    control.stopping = false;

    if (config.localAffinity) {
      try {
        // Binding is best effort here. If it throws, the test still runs unbound.
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // do nothing, let it go
      }
    }

    ArrayList<CounterThread<S_Result>> workers = new ArrayList<>(2);
        // Both workers get the same arrays and a null inst.
        workers.add(new EvbelixThread_actor1(ss, rs, null));
        workers.add(new EvbelixThread_actor2(ss, rs, null));

    for (CounterThread<S_Result> th : workers) {
      th.start();
    }

    // A time of zero or less skips the sleep, so stopping is raised almost at once and the workers
    // leave after their first full pass.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // do nothing
      }
    }

    control.stopping = true;
    return workers;
  }

    /**
     * Final tally for worker tid (0 or 1). It records its half of rs with count 1 and, unlike the
     * reinit variant, resets nothing. For example, with size 10, tid 0 covers indexes 0 to 4 and
     * tid 1 covers 5 to 9.
     */
    public static void evbelix_ni_consume_final(Counter<S_Result> counter, ShortTest[] ss, S_Result[] rs, ShortTest inst, int size, int tid) {
        int from = tid * size / 2;
        int to   = (tid + 1) * size / 2;
        for (int index = from; index < to; index++) {
            S_Result r = rs[index];
            ShortTest s = ss[index];
        counter.record(r, 1);
          }
      }
    
    /**
     * Records this worker's half of the results, then swaps in a fresh ShortTest and clears r1 so
     * the next pass starts from new state. For an odd size of 7, tid 0 gets indexes 0 to 2 and tid
     * 1 gets 3 to 6. Together the halves always cover the whole array exactly once.
     */
    public static void evbelix_consume_reinit(Counter<S_Result> counter, ShortTest[] ss, S_Result[] rs, ShortTest inst, int size, int tid) {
      int from = tid * size / 2;
      int to   = (tid + 1) * size / 2;
      for (int index = from; index < to; index++) {
        S_Result r = rs[index];
              ShortTest s = ss[index];
              ss[index] = new ShortTest();
        counter.record(r, 1);
        r.r1 = 0;
          }
      }
    
    /**
     * Inner class, so it reads the enclosing runner's config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<S_Result> {

    ShortTest[] ss;
    S_Result[] rs;
    ShortTest inst;

    public EvbelixThread_actor1(ShortTest[] ss, S_Result[] rs, ShortTest inst) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.inst = inst;
    }

    public Counter<S_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

    private Counter<S_Result> evbelix_iteration_actor1() {
        final int size = config.strideSize * config.strideCount;
              final int stride = config.strideSize;

              Counter<S_Result> counter = new Counter<>();

              if (config.localAffinity) {
                // Slot 0 of the affinity map is for this worker, and slot 1 is for actor2's
                // worker.
                AffinitySupport.bind(config.localAffinityMap[0]);
              }

              while (true) {
                // The barrier is captured once per pass, so a replacement made during this pass
                // takes effect only on the next one.
                WorkerSync sync = workerSync;
                  int checkpoint = 0;

                  // 1. Run tests
                  for (int index = 0; index < size; index += stride) {
                      evbelix_stride_actor1(index, index + stride);
                      // The checkpoint goes up by 2 per stride, matching the two parties. Both
                      // workers must use the same step and stride count, or one would wait
                      // forever.
                      checkpoint += 2;
                      sync.awaitCheckpoint(checkpoint);
                  }

                  // 2. Check if we are done
                  if (sync.stopping) {
                    break;
                  }

                  // 3. Consume and reinit
                  evbelix_consume_reinit(counter, ss, rs, inst, size, 0);


                  // 4. Cycle the iteration
                  if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                  }
                  // Both workers call this whether or not they won, so neither starts the next
                  // pass until the new barrier is published.
                  sync.postUpdate();
              }

              // Records the last pass's results, which were skipped when the loop broke before
              // consume-and-reinit.
              evbelix_ni_consume_final(counter, ss, rs, inst, size, 0);
              return counter;
      }

    private void evbelix_stride_actor1(int index, int end) {
          ShortTest[] ss = this.ss;
          S_Result[] rs = this.rs;
            for (int i = index; i < end; i++) {
                ss[i].actor1();
        }
    }

    public void purge() {
      ss = null;
      rs = null;
      inst = null;
    }

    }
    
    public class EvbelixThread_actor2 extends CounterThread<S_Result> {

    ShortTest[] ss;
    S_Result[] rs;
    ShortTest inst;

    public EvbelixThread_actor2(ShortTest[] ss, S_Result[] rs, ShortTest inst) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.inst = inst;
    }

    public Counter<S_Result> internalRun() {
      return evbelix_iteration_actor2();
    }

    /**
     * Same loop as actor1's worker, but it binds to affinity slot 1 and consumes the upper half
     * with tid 1.
     */
    private Counter<S_Result> evbelix_iteration_actor2() {
        final int size = config.strideSize * config.strideCount;
              final int stride = config.strideSize;

              Counter<S_Result> counter = new Counter<>();

              if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
              }

              while (true) {
                WorkerSync sync = workerSync;
                  int checkpoint = 0;

                  // 1. Run tests
                  for (int index = 0; index < size; index += stride) {
                      evbelix_stride_actor2(index, index + stride);
                      checkpoint += 2;
                      sync.awaitCheckpoint(checkpoint);
                  }

                  // 2. Check if we are done
                  if (sync.stopping) {
                    break;
                  }

                  // 3. Consume and reinit
                  evbelix_consume_reinit(counter, ss, rs, inst, size, 1);


                  // 4. Cycle the iteration
                  if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                  }
                  sync.postUpdate();
              }

              evbelix_ni_consume_final(counter, ss, rs, inst, size, 1);
              return counter;
      }

    private void evbelix_stride_actor2(int index, int end) {
          ShortTest[] ss = this.ss;
          S_Result[] rs = this.rs;
            for (int i = index; i < end; i++) {
                ShortTest s = ss[i];
        S_Result r = rs[i];

        // The trap field is read into a local before each actor2 call. The value itself is not
        // used afterwards.
        int evbelix_trap_assert = r.evbelix_trap;
                s.actor2(r);
        }
    }

    public void purge() {
      ss = null;
      rs = null;
      inst = null;
    }

    }
    
}
