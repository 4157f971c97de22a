/*
 * Drives a three-actor concurrency stress test. It allocates an array of test-state objects and
 * matching six-int result holders, and three worker threads each run one actor method over every
 * element, stride by stride. Each worker then applies the arbiter to its own third of the elements
 * and tallies outcomes into its own Counter. The workers wait at a shared WorkerSync checkpoint
 * after each stride, and between passes one of them publishes a replacement WorkerSync.
 * internalRun sets control.stopping after the configured time, so a later replacement carries the
 * stop flag. Before the real run, sanityCheck runs the actors once on a single instance and then
 * hands a resource estimator to the config.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;

public final class L1_S3__S1_L2_L3__S2_Test_jcstress extends Runner<IIIIII_Result> {

    /**
     * Volatile so that a replacement written by one worker between passes is visible to the others
     * when they next read it.
     */
    volatile WorkerSync workerSync;

    public L1_S3__S1_L2_L3__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIIII_Result> result) throws Throwable {
        // The API check runs first, so a throwing actor fails sanityCheck before any stride sizing
        // is attempted.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Single Actor Thread
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

      /**
       * Only cleared in purge; the API check passes null for it.
       */
      L1_S3__S1_L2_L3__S2_Test owner;
      L1_S3__S1_L2_L3__S2_Test test;
      IIIIII_Result result;

      public EvbelixThread_APICheck_actor1(L1_S3__S1_L2_L3__S2_Test owner, L1_S3__S1_L2_L3__S2_Test test, IIIIII_Result result) {
        super("EvbelixThread_APICheck_actor1");
        this.owner = owner;
        this.test = test;
        this.result = result;
      }

      @Override
      public void internalRun() {
        // Shares test and result with the other two API-check threads, so the three actor calls
        // race on one instance.
        test.actor1(result);
      }

      @Override
      public void purge() {
        this.owner = null;
        this.test = null;
        this.result = null;
      }

    }

    /**
     * Single Actor Thread
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

      L1_S3__S1_L2_L3__S2_Test owner;
      L1_S3__S1_L2_L3__S2_Test test;
      IIIIII_Result result;

      public EvbelixThread_APICheck_actor2(L1_S3__S1_L2_L3__S2_Test owner, L1_S3__S1_L2_L3__S2_Test test, IIIIII_Result result) {
        super("EvbelixThread_APICheck_actor2");
        this.owner = owner;
        this.test = test;
        this.result = result;
      }

      @Override
      public void internalRun() {
        test.actor2(result);
      }

      @Override
      public void purge() {
        this.owner = null;
        this.test = null;
        this.result = null;
      }

    }

    /**
     * Single Actor Thread
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

      L1_S3__S1_L2_L3__S2_Test owner;
      L1_S3__S1_L2_L3__S2_Test test;
      IIIIII_Result result;

      public EvbelixThread_APICheck_actor3(L1_S3__S1_L2_L3__S2_Test owner, L1_S3__S1_L2_L3__S2_Test test, IIIIII_Result result) {
        super("EvbelixThread_APICheck_actor3");
        this.owner = owner;
        this.test = test;
        this.result = result;
      }

      @Override
      public void internalRun() {
        // actor3 takes no result, so this thread only writes shared state.
        test.actor3();
      }

      @Override
      public void purge() {
        this.owner = null;
        this.test = null;
        this.result = null;
      }

    }

    /**
     * API sanity check: runs every actor once on a single test instance,
     * then the arbiter, and records the outcome.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> counter) throws Throwable {
        // One instance and one result are shared by all three threads, and the outcome is recorded
        // once with count 1.
        L1_S3__S1_L2_L3__S2_Test test = new L1_S3__S1_L2_L3__S2_Test();
        IIIIII_Result result = new IIIIII_Result();

        org.openjdk.evbelix.infra.runners.VoidThread thread1 =
            new EvbelixThread_APICheck_actor1(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread thread2 =
            new EvbelixThread_APICheck_actor2(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread thread3 =
            new EvbelixThread_APICheck_actor3(null, test, result);

        // All three start before any join, so the actors can overlap.
        thread1.start();
        thread2.start();
        thread3.start();

        // Joins go in thread order; the first stored throwable found is rethrown, and the threads
        // after it are then neither joined nor purged.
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

        // The arbiter runs only after all three joins, so it reads the state left once every actor
        // has finished.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Single Actor Thread
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

      L1_S3__S1_L2_L3__S2_Test[] tests;
      IIIIII_Result[] results;

      int size;

      public EvbelixThread_ResourceCheck_actor1(L1_S3__S1_L2_L3__S2_Test[] tests, IIIIII_Result[] results, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.tests = tests;
        this.results = results;
        this.size = size;
      }

      @Override
      public long internalRun() {
        // The difference between the readings taken around the loop is returned as this thread's
        // result.
        long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor1(tests, results, size);
        return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
      }

      /**
       * Sanity check method for the actor1 actor method.
       */
      private void evbelix_check_actor1(L1_S3__S1_L2_L3__S2_Test[] tests, IIIIII_Result[] results, int size) {
        // Walks indices 0 to size-1; tests and results must each hold at least size entries, which
        // runWith ensures by allocating both at exactly size.
        for (int i = 0; i < size; i++) {
            tests[i].actor1(results[i]);
        }
      }

      @Override
      public void purge() {
        this.tests = null;
        this.results = null;
      }

    }

    /**
     * Single Actor Thread
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

      L1_S3__S1_L2_L3__S2_Test[] tests;
      IIIIII_Result[] results;

      int size;

      public EvbelixThread_ResourceCheck_actor2(L1_S3__S1_L2_L3__S2_Test[] tests, IIIIII_Result[] results, int size) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.tests = tests;
        this.results = results;
        this.size = size;
      }

      @Override
      public long internalRun() {
        long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor2(tests, results, size);
        return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
      }

      /**
       * Sanity check method for the actor2 actor method.
       */
      private void evbelix_check_actor2(L1_S3__S1_L2_L3__S2_Test[] tests, IIIIII_Result[] results, int size) {
        for (int i = 0; i < size; i++) {
            tests[i].actor2(results[i]);
        }
      }

      @Override
      public void purge() {
        this.tests = null;
        this.results = null;
      }

    }

    /**
     * Single Actor Thread
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {

      L1_S3__S1_L2_L3__S2_Test[] tests;
      IIIIII_Result[] results;

      int size;

      public EvbelixThread_ResourceCheck_actor3(L1_S3__S1_L2_L3__S2_Test[] tests, IIIIII_Result[] results, int size) {
        super("EvbelixThread_ResourceCheck_actor3");
        this.tests = tests;
        this.results = results;
        this.size = size;
      }

      @Override
      public long internalRun() {
        long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor3(tests, results, size);
        return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
      }

      /**
       * Sanity check method for the actor3 actor method.
       */
      private void evbelix_check_actor3(L1_S3__S1_L2_L3__S2_Test[] tests, IIIIII_Result[] results, int size) {
        for (int i = 0; i < size; i++) {
            tests[i].actor3();
        }
      }

      @Override
      public void purge() {
        this.tests = null;
        this.results = null;
      }

    }

    /**
     * Resource estimator
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        /**
         * Receives every arbitrated result from each runWith call, so estimation runs add to the
         * same tallies as the API check.
         */
        final Counter<IIIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Builds size fresh instances, runs the three actors over all of them in parallel, then
         * arbitrates and records each one. details[0] gains allocated bytes and details[1] gains
         * elapsed nanoseconds; both use +=, so details carries sums across calls. With size 0 the
         * threads loop zero times and only the bookkeeping cost is added.
         */
        @Override
        public void runWith(int size, long[] details) {

            // Prepare for the run: freeze the time/allocation.
            long testStartTime = System.nanoTime();
            // Read before the arrays are allocated, so the setup allocation of the whole run lands
            // in details[0].
            long testStartAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Prepare state for run.
            L1_S3__S1_L2_L3__S2_Test[] tests = new L1_S3__S1_L2_L3__S2_Test[size];
            IIIIII_Result[] results = new IIIIII_Result[size];
            // Every slot gets its own test and result, so no two indices share state.
            for (int i = 0; i < size; i++) {
                L1_S3__S1_L2_L3__S2_Test test = new L1_S3__S1_L2_L3__S2_Test();
                IIIIII_Result result = new IIIIII_Result();
                results[i] = result;
                tests[i] = test;
            }

            LongThread thread1 =
                new EvbelixThread_ResourceCheck_actor1(tests, results, size);
            LongThread thread2 =
                new EvbelixThread_ResourceCheck_actor2(tests, results, size);
            LongThread thread3 =
                new EvbelixThread_ResourceCheck_actor3(tests, results, size);

            thread1.start();
            thread2.start();
            thread3.start();

            // Each join is guarded separately: an interrupted join skips that thread's bytes and
            // purge, but the next thread and the arbiter still run.
            try {
                thread1.join();
                // Per-thread bytes are added on top of the overall count added at the end.
                details[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // it was interrupted, drop the result
            }

            try {
                thread2.join();
                details[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // it was interrupted, drop the result
            }

            try {
                thread3.join();
                details[0] += thread3.result();
                thread3.purge();
            } catch (InterruptedException e) {
                // it was interrupted, drop the result
            }

            // Run the arbiter
            for (int i = 0; i < size; i++) {
                // Arbitration starts only after every join has returned or been interrupted.
                tests[i].arbiter(results[i]);
            }

            // Record the results
            for (int i = 0; i < size; i++) {
                // Each result counts once, so a run of size n adds n observations.
                counter.record(results[i], 1);
            }

            // All done.
            long testFinishTime = System.nanoTime();
            long testFinishAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Allocation from start to finish, including arrays and threads, joins the per-thread
            // counts already in details[0].
            details[0] += (testFinishAlloc - testStartAlloc);
            details[1] += (testFinishTime - testStartTime);
        }
    }

    /**
     * Resource sanity check: lets the config adjust the stride count
     * using the resource estimator.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> counter) throws Throwable {
        // Any runWith calls the config makes record their outcomes into counter as well.
        TestResourceEstimator est = new TestResourceEstimator(counter);
        config.adjustStrideCount(est);
    }

    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
        // One slot per element of every stride; for example, strideSize 100 and strideCount 5 give
        // 500 instances, which the workers walk as five strides of 100.
        int totalSize = config.strideSize * config.strideCount;

        L1_S3__S1_L2_L3__S2_Test[] tests = new L1_S3__S1_L2_L3__S2_Test[totalSize];
        IIIIII_Result[] results = new IIIIII_Result[totalSize];

        for (int i = 0; i < totalSize; i++) {
            tests[i] = new L1_S3__S1_L2_L3__S2_Test();
            results[i] = new IIIIII_Result();
        }

        // Built before any worker starts, so each one's first read finds a ready sync. The 3
        // matches the three workers and the step by which each checkpoint grows.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before start, so replacement syncs built during the run copy false until the
        // timer ends.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Failures are swallowed, so the run continues without binding.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Binding is best-effort; ignore failures.
            }
        }

        ArrayList<CounterThread<IIIIII_Result>> threads = new ArrayList<>(3);
        // The third argument is null for all three, so each worker's test field stays null.
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        threads.add(new EvbelixThread_actor3(tests, results, null));
        // The threads are started here but not joined; the list is handed back to the caller.
        for (CounterThread<IIIIII_Result> thread : threads) {
            thread.start();
        }

        // Let the threads loose on the tests for given time
        if (config.time > 0) {
            try {
                // A time of zero or less skips the sleep, so stopping is set right after start; an
                // interrupt ends the sleep early in the same way.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // OK to interrupt
            }
        }
        // Workers never read this flag directly. It reaches them through the next WorkerSync a
        // worker builds from control.stopping, and the pass on that sync then ends in final
        // consumption.
        control.stopping = true;

        return threads;
    }

    

    /**
     * Worker id takes the indices from id*totalSize/3 up to (id+1)*totalSize/3; with integer
     * division the three slices tile the array exactly. For totalSize 10, id 0 gets 0..2, id 1
     * gets 3..5 and id 2 gets 6..9. Instances and results are left as they are, since no pass
     * follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIIII_Result> counter, L1_S3__S1_L2_L3__S2_Test[] tests, IIIIII_Result[] results, L1_S3__S1_L2_L3__S2_Test test, int totalSize, int id) {
        int start = (id * totalSize / 3);
        int end = ((id+1) * totalSize / 3);
        for (int index = start; index < end; index++) {
            IIIIII_Result result = results[index];

            // The arbiter fills the result from the final fields before it is counted.
            tests[index].arbiter(result);

            counter.record(result, 1);
        }
    }

    /**
     * Uses the same slicing as evbelix_ni_consume_final, so each worker consumes a disjoint third
     * and no index is arbitrated twice in a pass.
     */
    public static void evbelix_consume_reinit(Counter<IIIIII_Result> counter, L1_S3__S1_L2_L3__S2_Test[] tests, IIIIII_Result[] results, L1_S3__S1_L2_L3__S2_Test test, int totalSize, int id) {
        int start = (id * totalSize / 3);
        int end = ((id+1) * totalSize / 3);
        for (int index = start; index < end; index++) {
            IIIIII_Result result = results[index];
            L1_S3__S1_L2_L3__S2_Test r = tests[index];

            r.arbiter(result);

            // Zeroed after the arbiter has read them, so the next pass starts every instance from
            // the initial state.
            r.x1 = 0;
            r.x3 = 0;
            r.x2 = 0;

            // Recorded before the result is zeroed; swapping these steps would count all-zero
            // outcomes.
            counter.record(result, 1);

            // Cleared so that values from this pass cannot carry into the next one if a field goes
            // unwritten.
            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
            result.r4 = 0;
            result.r5 = 0;
            result.r6 = 0;
        }
    }

/**
 * Worker for actor1: it runs actor1 over each stride, waits at the checkpoint, then consumes slice
 * 0. It returns its own Counter, so the three workers' tallies stay separate.
 */
public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {

  L1_S3__S1_L2_L3__S2_Test[] tests;
  IIIIII_Result[] results;

  L1_S3__S1_L2_L3__S2_Test test;

  public EvbelixThread_actor1(L1_S3__S1_L2_L3__S2_Test[] tests, IIIIII_Result[] results, L1_S3__S1_L2_L3__S2_Test test) {
    super("EvbelixThread_actor1");
    this.tests = tests;
    this.results = results;
    this.test = test;
  }

  @Override
  public Counter<IIIIII_Result> internalRun() {
    return evbelix_iteration_actor1();
  }

  /**
   * The loop that runs THE WHOLE ITERATION.
   */
  private Counter<IIIIII_Result> evbelix_iteration_actor1() {
    // Uses the same product as internalRun, so the loop bounds match the allocated array length.
    final int totalSize = config.strideSize * config.strideCount;
    final int strideSize = config.strideSize;

    L1_S3__S1_L2_L3__S2_Test currentTest = null;

    // Prepare the counter for this iteration...
    Counter<IIIIII_Result> counter = new Counter<IIIIII_Result>();
    if (config.localAffinity) {
       // Pins this worker to entry 0 of the affinity map; actor2 and actor3 use entries 1 and 2.
       AffinitySupport.bind(config.localAffinityMap[0]);
    }

    // Iterate the state until stopping.
    while (true) {
      // Use local to have the frozen barrier for stopping loop.
      WorkerSync sync = workerSync;
      // Reset every pass; the targets passed to awaitCheckpoint grow by 3 per stride, for example
      // 3, 6 and 9 when strideCount is 3.
      int checkpoint = 0;

      for (int stride = 0; stride < totalSize; stride += strideSize) {
        // The checkpoint wait follows every stride, including the last, before any consumption
        // begins.
        evbelix_stride_actor1(stride, stride + strideSize);
        checkpoint += 3;
        sync.awaitCheckpoint(checkpoint);
      }

      // Do the consume work.
      if (sync.stopping) {
        // Consume the final state
        L1_S3__S1_L2_L3__S2_Test_jcstress.evbelix_ni_consume_final(counter, tests, results, currentTest, totalSize, 0);
        // The loop ends only after the final slice is consumed, so the returned counter includes
        // the last pass.
        break;
      } else {
        // Consume and reset each instance
        L1_S3__S1_L2_L3__S2_Test_jcstress.evbelix_consume_reinit(counter, tests, results, currentTest, totalSize, 0);

        // Arrive and leave if updates are not happening.
        if (sync.tryStartUpdate()) {
          // Only the thread whose tryStartUpdate succeeds publishes the next sync; it copies
          // control.stopping, which is how the stop request reaches the workers.
          workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        // Called whether or not this thread made the update.
        sync.postUpdate();
      }
    }

    return counter;
  }

  

  /**
   * Stride method
   */
  private void evbelix_stride_actor1(int start, int end) {
    final L1_S3__S1_L2_L3__S2_Test[] tests = this.tests;
    final IIIIII_Result[] results = this.results;
    for (int c = start; c < end; c++) {
      L1_S3__S1_L2_L3__S2_Test r = tests[c];
      IIIIII_Result result = results[c];
      int trap = result.evbelix_trap;
      
        r.actor1(result);
    }
  }

  @Override
  public void purge() {
    // Drops the array references once the worker is done, so the shared state is no longer
    // reachable through this thread.
    tests = null;
    results = null;
    test = null;
  }

}

/**
 * Same structure as the actor1 worker, but it runs actor2, uses affinity entry 1 and consumes
 * slice 1.
 */
public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {

  L1_S3__S1_L2_L3__S2_Test[] tests;
  IIIIII_Result[] results;

  L1_S3__S1_L2_L3__S2_Test test;

  public EvbelixThread_actor2(L1_S3__S1_L2_L3__S2_Test[] tests, IIIIII_Result[] results, L1_S3__S1_L2_L3__S2_Test test) {
    super("EvbelixThread_actor2");
    this.tests = tests;
    this.results = results;
    this.test = test;
  }

  @Override
  public Counter<IIIIII_Result> internalRun() {
    return evbelix_iteration_actor2();
  }

  /**
   * The loop that runs THE WHOLE ITERATION.
   */
  private Counter<IIIIII_Result> evbelix_iteration_actor2() {
    final int totalSize = config.strideSize * config.strideCount;
    final int strideSize = config.strideSize;

    L1_S3__S1_L2_L3__S2_Test currentTest = null;

    // Prepare the counter for this iteration...
    Counter<IIIIII_Result> counter = new Counter<IIIIII_Result>();
    if (config.localAffinity) {
       // Entry 1 keeps this worker on a different mapped CPU from the other two.
       AffinitySupport.bind(config.localAffinityMap[1]);
    }

    // Iterate the state until stopping.
    while (true) {
      // Use local to have the frozen barrier for stopping loop.
      WorkerSync sync = workerSync;
      int checkpoint = 0;

      for (int stride = 0; stride < totalSize; stride += strideSize) {
        evbelix_stride_actor2(stride, stride + strideSize);
        checkpoint += 3;
        sync.awaitCheckpoint(checkpoint);
      }

      // Do the consume work.
      if (sync.stopping) {
        // Consume the final state
        L1_S3__S1_L2_L3__S2_Test_jcstress.evbelix_ni_consume_final(counter, tests, results, currentTest, totalSize, 1);
        break;
      } else {
        // Consume and reset each instance
        L1_S3__S1_L2_L3__S2_Test_jcstress.evbelix_consume_reinit(counter, tests, results, currentTest, totalSize, 1);

        // Arrive and leave if updates are not happening.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    return counter;
  }

  

  /**
   * Stride method
   */
  private void evbelix_stride_actor2(int start, int end) {
    final L1_S3__S1_L2_L3__S2_Test[] tests = this.tests;
    final IIIIII_Result[] results = this.results;
    for (int c = start; c < end; c++) {
      L1_S3__S1_L2_L3__S2_Test r = tests[c];
      IIIIII_Result result = results[c];
      int trap = result.evbelix_trap;
      
        r.actor2(result);
    }
  }

  @Override
  public void purge() {
    tests = null;
    results = null;
    test = null;
  }

}

/**
 * Same structure as the actor1 worker, but it runs actor3, uses affinity entry 2 and consumes
 * slice 2.
 */
public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {

  L1_S3__S1_L2_L3__S2_Test[] tests;
  IIIIII_Result[] results;

  L1_S3__S1_L2_L3__S2_Test test;

  public EvbelixThread_actor3(L1_S3__S1_L2_L3__S2_Test[] tests, IIIIII_Result[] results, L1_S3__S1_L2_L3__S2_Test test) {
    super("EvbelixThread_actor3");
    this.tests = tests;
    this.results = results;
    this.test = test;
  }

  @Override
  public Counter<IIIIII_Result> internalRun() {
    return evbelix_iteration_actor3();
  }

  /**
   * The loop that runs THE WHOLE ITERATION.
   */
  private Counter<IIIIII_Result> evbelix_iteration_actor3() {
    final int totalSize = config.strideSize * config.strideCount;
    final int strideSize = config.strideSize;

    L1_S3__S1_L2_L3__S2_Test currentTest = null;

    // Prepare the counter for this iteration...
    Counter<IIIIII_Result> counter = new Counter<IIIIII_Result>();
    if (config.localAffinity) {
       AffinitySupport.bind(config.localAffinityMap[2]);
    }

    // Iterate the state until stopping.
    while (true) {
      // Use local to have the frozen barrier for stopping loop.
      WorkerSync sync = workerSync;
      int checkpoint = 0;

      for (int stride = 0; stride < totalSize; stride += strideSize) {
        evbelix_stride_actor3(stride, stride + strideSize);
        checkpoint += 3;
        sync.awaitCheckpoint(checkpoint);
      }

      // Do the consume work.
      if (sync.stopping) {
        // Consume the final state
        L1_S3__S1_L2_L3__S2_Test_jcstress.evbelix_ni_consume_final(counter, tests, results, currentTest, totalSize, 2);
        break;
      } else {
        // Consume and reset each instance
        L1_S3__S1_L2_L3__S2_Test_jcstress.evbelix_consume_reinit(counter, tests, results, currentTest, totalSize, 2);

        // Arrive and leave if updates are not happening.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }

    return counter;
  }

  

  /**
   * Stride method
   */
  private void evbelix_stride_actor3(int start, int end) {
    final L1_S3__S1_L2_L3__S2_Test[] tests = this.tests;
    final IIIIII_Result[] results = this.results;
    for (int c = start; c < end; c++) {
        // Only the shared fields are written; the results at these indices are filled by the other
        // actors and the arbiter.
        tests[c].actor3();
    }
  }

  @Override
  public void purge() {
    tests = null;
    results = null;
    test = null;
  }

}

}
