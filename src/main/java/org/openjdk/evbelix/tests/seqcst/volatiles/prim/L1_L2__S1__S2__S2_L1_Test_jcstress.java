/*
 * Drives many instances of L1_L2__S1__S2__S2_L1_Test through four concurrent actor methods and
 * tallies the resulting IIIII_Result values in Counter objects. internalRun allocates strideSize *
 * strideCount test/result pairs, starts one CounterThread per actor, waits config.time
 * milliseconds and then sets control.stopping. Workers walk the shared arrays stride by stride and
 * meet at WorkerSync checkpoints. At the end of each pass each worker arbitrates and records its
 * own quarter, resetting it unless stopping. sanityCheck first runs one instance on four plain
 * threads, then lets a resource estimator time a sized batch to adjust the stride count.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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

public final class L1_L2__S1__S2__S2_L1_Test_jcstress extends Runner<IIIII_Result> {
    public L1_L2__S1__S2__S2_L1_Test_jcstress(ForkedTestConfig config) {
      super(config);
    }

    /**
     * Shared sync for the current pass; volatile because each worker reads it at the start of
     * every pass while the worker that wins tryStartUpdate replaces it with a fresh instance for
     * the next pass.
     */
    volatile WorkerSync workerSync; 

    /**
     * Runs the single-shot API check first, so a throwable from any actor surfaces before the
     * resource estimator allocates and runs larger batches.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps actor1 for the API check. It passes the shared result object, as the actor4 wrapper
     * does, while actor2 and actor3 are called without it; purge drops the references once the
     * thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      L1_L2__S1__S2__S2_L1_Test   other; 
      L1_L2__S1__S2__S2_L1_Test test;
      IIIII_Result result;

      public EvbelixThread_APICheck_actor1(L1_L2__S1__S2__S2_L1_Test  other, L1_L2__S1__S2__S2_L1_Test  test, IIIII_Result result) {
        super("EvbelixThread_APICheck_actor1");
              this.other = other;
              this.test = test;
              this.result = result;
            }


      @Override
      public void internalRun() {
              test.actor1(result);
            }

      @Override
      public void purge() {
              other = null;
              test = null;
              result = null;
            }
    }

    /**
     * Runs actor2 without the result object, on the same instance as the other three API-check
     * threads.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      L1_L2__S1__S2__S2_L1_Test   other; 
      L1_L2__S1__S2__S2_L1_Test test;
      IIIII_Result result;

      public EvbelixThread_APICheck_actor2(L1_L2__S1__S2__S2_L1_Test  other, L1_L2__S1__S2__S2_L1_Test  test, IIIII_Result result) {
        super("EvbelixThread_APICheck_actor2");
              this.other = other;
              this.test = test;
              this.result = result;
            }


      @Override
      public void internalRun() {
              test.actor2();
            }

      @Override
      public void purge() {
              other = null;
              test = null;
              result = null;
            }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
      L1_L2__S1__S2__S2_L1_Test   other; 
      L1_L2__S1__S2__S2_L1_Test test;
      IIIII_Result result;

      public EvbelixThread_APICheck_actor3(L1_L2__S1__S2__S2_L1_Test  other, L1_L2__S1__S2__S2_L1_Test  test, IIIII_Result result) {
        super("EvbelixThread_APICheck_actor3");
              this.other = other;
              this.test = test;
              this.result = result;
            }


      @Override
      public void internalRun() {
              test.actor3();
            }

      @Override
      public void purge() {
              other = null;
              test = null;
              result = null;
            }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
      L1_L2__S1__S2__S2_L1_Test   other; 
      L1_L2__S1__S2__S2_L1_Test test;
      IIIII_Result result;

      public EvbelixThread_APICheck_actor4(L1_L2__S1__S2__S2_L1_Test  other, L1_L2__S1__S2__S2_L1_Test  test, IIIII_Result result) {
        super("EvbelixThread_APICheck_actor4");
              this.other = other;
              this.test = test;
              this.result = result;
            }


      @Override
      public void internalRun() {
              test.actor4(result);
            }

      @Override
      public void purge() {
              other = null;
              test = null;
              result = null;
            }
    }

    /**
     * Exercises one fresh test instance with all four actors and then runs arbiter on the shared
     * result, recording it with count 1 into the counter.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L2__S1__S2__S2_L1_Test test = new L1_L2__S1__S2__S2_L1_Test();
        IIIII_Result result = new IIIII_Result();

        VoidThread jct1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread jct2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread jct3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread jct4 = new EvbelixThread_APICheck_actor4(null, test, result);
        // All four threads are started before any join, so the actors can overlap on the same
        // instance.
        jct1.start();
        jct2.start();
        jct3.start();
        jct4.start();

        // Joins happen in thread order, so if several actors threw, the throwable of the
        // lowest-numbered thread is rethrown and later threads are neither checked nor purged.
        jct1.join();
        if (jct1.throwable() != null) throw jct1.throwable();
        jct1.purge();
        jct2.join();
        if (jct2.throwable() != null) throw jct2.throwable();
        jct2.purge();
        jct3.join();
        if (jct3.throwable() != null) throw jct3.throwable();
        jct3.purge();
        jct4.join();
        if (jct4.throwable() != null) throw jct4.throwable();
        jct4.purge();

        // arbiter runs only after every join succeeded, so it sees the final values written by all
        // four actors.
        test.arbiter(result);
        counter.record(result, 1L);
    }

    /**
     * Resource-check thread for actor1: calls actor1 on each of the first size instances and
     * returns how many bytes the allocation profiler reports across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      L1_L2__S1__S2__S2_L1_Test[] ss; 
      IIIII_Result[] rs; 
      int size;

      public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
              this.ss = ss;
              this.rs = rs;
              this.size = size;
            }


      /**
       * The return value is the difference of two getAllocatedBytes readings taken on this thread
       * around the loop; the estimator adds it into array[0].
       */
      @Override
      public long internalRun() {
      long start = AllocProfileSupport.getAllocatedBytes();
              evbelix_check_actor1(ss, rs, size);
      return (AllocProfileSupport.getAllocatedBytes() - start);
            }

      /**
       * Visits indices 0 through size - 1 in order; both arrays must hold at least size entries.
       */
      private void evbelix_check_actor1(L1_L2__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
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

    /**
     * Same shape as the actor1 resource thread, calling actor2 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      L1_L2__S1__S2__S2_L1_Test[] ss; 
      IIIII_Result[] rs; 
      int size;

      public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor2");
              this.ss = ss;
              this.rs = rs;
              this.size = size;
            }


      @Override
      public long internalRun() {
      long start = AllocProfileSupport.getAllocatedBytes();
              evbelix_check_actor2(ss, rs, size);
      return (AllocProfileSupport.getAllocatedBytes() - start);
            }

      private void evbelix_check_actor2(L1_L2__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
              for (int c = 0; c < size; c++) {
                ss[c].actor2();
              }
            }

      @Override
      public void purge() {
              ss = null;
              rs = null;
            }
    }

    /**
     * Calls actor3 for each of the size instances and reports the allocation delta like the other
     * resource threads.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
      L1_L2__S1__S2__S2_L1_Test[] ss; 
      IIIII_Result[] rs; 
      int size;

      public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor3");
              this.ss = ss;
              this.rs = rs;
              this.size = size;
            }


      @Override
      public long internalRun() {
      long start = AllocProfileSupport.getAllocatedBytes();
              evbelix_check_actor3(ss, rs, size);
      return (AllocProfileSupport.getAllocatedBytes() - start);
            }

      private void evbelix_check_actor3(L1_L2__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Calls actor4 with the matching result object for each index and reports the allocation
     * delta.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
      L1_L2__S1__S2__S2_L1_Test[] ss; 
      IIIII_Result[] rs; 
      int size;

      public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor4");
              this.ss = ss;
              this.rs = rs;
              this.size = size;
            }


      @Override
      public long internalRun() {
      long start = AllocProfileSupport.getAllocatedBytes();
              evbelix_check_actor4(ss, rs, size);
      return (AllocProfileSupport.getAllocatedBytes() - start);
            }

      private void evbelix_check_actor4(L1_L2__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Runs one sized batch of the whole test for config.adjustStrideCount, adding allocated bytes
     * to array[0] and elapsed nanoseconds to array[1], and records every arbitrated result into
     * the given counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;
        
          public TestResourceEstimator(Counter<IIIII_Result> counter) {
              this.counter = counter;
            }

        /**
         * Both readings are taken before allocation, so building the pairs is counted too.
         * Example: size 1000 allocates 1000 test objects and 1000 results before the four threads
         * each sweep all 1000 indices.
         */
        @Override
        public void runWith(int size, long[] array) {
            long dt = System.nanoTime();
            long da = AllocProfileSupport.getAllocatedBytes();

            // allocate the test objects
            L1_L2__S1__S2__S2_L1_Test[] ss = new L1_L2__S1__S2__S2_L1_Test[size];
            // Index c pairs ss[c] with rs[c]; every thread works on the same pair at the same
            // index.
            IIIII_Result[] rs = new IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L2__S1__S2__S2_L1_Test s = new L1_L2__S1__S2__S2_L1_Test();
                IIIII_Result r = new IIIII_Result();
                rs[c] = r;
                ss[c] = s;
            }

          // fire up the task
          LongThread jct1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
          // Unlike the main run there is no stride checkpoint here: each thread sweeps all size
          // instances at its own pace.
          LongThread jct2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
          LongThread jct3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
          LongThread jct4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
          jct1.start();
          jct2.start();
          jct3.start();
          jct4.start();
          // If a join is interrupted, that thread's allocation figure is not added and its purge
          // is skipped, but the remaining threads are still joined.
          try {
              jct1.join();
              array[0] += jct1.result();
              jct1.purge();
          } catch (InterruptedException e) {
             }
          try {
              jct2.join();
              array[0] += jct2.result();
              jct2.purge();
          } catch (InterruptedException e) {
             }
          try {
              jct3.join();
              array[0] += jct3.result();
              jct3.purge();
          } catch (InterruptedException e) {
             }
          try {
              jct4.join();
              array[0] += jct4.result();
              jct4.purge();
          } catch (InterruptedException e) {
             }

          // record (an optional) arbitration results into the counter
          for (int c = 0; c < size; c++) {
              // Arbitration and recording happen on the calling thread after all join attempts,
              // once per index with count 1.
              L1_L2__S1__S2__S2_L1_Test s = ss[c];
              IIIII_Result r = rs[c];
              s.arbiter(r);
              counter.record(r, 1L);
            }

        // array[0] receives both the per-thread deltas added above and this overall delta from the
        // calling thread, while array[1] gets the wall time of the whole batch, allocation
        // included.
        long dtf = System.nanoTime();
        long daf = AllocProfileSupport.getAllocatedBytes();
        array[0] += daf - da;
        array[1] += dtf - dt;
          }
    }

    /**
     * The config receives the estimator; the strideCount that internalRun later multiplies is read
     * back from config.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        // Estimate and adjust the stride count accordingly
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the started workers, which may still be finishing their last pass; each worker's
     * Counter is produced by its own internalRun.
     */
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Every worker recomputes this same product, so the array length and each worker's loop
        // bounds agree. Example: strideSize 100 and strideCount 50 give 5000 pairs, walked in 50
        // strides of 100.
        final int totalSize = config.strideSize * config.strideCount;

        // allocate the test objects
        L1_L2__S1__S2__S2_L1_Test[] ss = new L1_L2__S1__S2__S2_L1_Test[totalSize];
        IIIII_Result[] rs = new IIIII_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            L1_L2__S1__S2__S2_L1_Test s = new L1_L2__S1__S2__S2_L1_Test();
            IIIII_Result r = new IIIII_Result();
            rs[c] = r;
            ss[c] = s;
        }

        // The 4 is the number of workers added below, each of which advances its checkpoint by 4
        // per stride; the first sync is built with stopping false.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so a sync built by a worker during the timed window
        // carries false and passes continue.
        control.stopping = false;
        // Binding here applies to the calling thread; any exception is swallowed and the run
        // proceeds without it.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore, either the support is off, or we failed to bind.
            }
        }

        // All four workers share the same ss and rs arrays; the third argument, test, is null.
        ArrayList<CounterThread<IIIII_Result>> workers = new ArrayList<>(4);
        workers.add(new EvbelixThread_actor1(ss, rs, null));
        workers.add(new EvbelixThread_actor2(ss, rs, null));
        workers.add(new EvbelixThread_actor3(ss, rs, null));
        workers.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIIII_Result> wrapper : workers) {
            wrapper.start();
        }

        // With time zero or negative no sleep happens, and stopping is set right after the workers
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers check stopping on their WorkerSync, and new syncs are built from this flag at
        // the end of a pass, so a worker returns only after completing a full pass.
        control.stopping = true;
        return workers;
    }

    /**
     * Final accounting for worker fid: arbitrates and records its quarter of the indices without
     * resetting them. With totalSize 10, fid 0 gets 0..1, fid 1 gets 2..4, fid 2 gets 5..6 and fid
     * 3 gets 7..9, so the four ranges meet end to start and cover every index once.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2__S2_L1_Test test, final int totalSize, int fid) {
        final int fidSize = 4;
        final int start = (totalSize * fid) / fidSize;
        final int end = (totalSize * (fid + 1)) / fidSize;
        for (int c = start; c < end; c++) {
            IIIII_Result r = rs[c];
            L1_L2__S1__S2__S2_L1_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Same quarter split as the final consume, but after recording it zeroes test fields x1 and x2
     * and result fields r1 to r5 so the next pass starts each pair from zero.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2__S2_L1_Test test, final int totalSize, int fid) {
        final int fidSize = 4;
        final int start = (totalSize * fid) / fidSize;
        final int end = (totalSize * (fid + 1)) / fidSize;
        for (int c = start; c < end; c++) {
            IIIII_Result r = rs[c];
            L1_L2__S1__S2__S2_L1_Test s = ss[c];
            s.arbiter(r);
            // The reset comes after arbiter, which still needs the values left by the actors.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1L);
            // Zeroing comes after record, so the counter is given the result holding the values
            // this pass produced.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Worker for actor1; as an inner class it reads config, control and workerSync of the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S2__S2_L1_Test[] ss; 
        IIIII_Result[] rs; 
        L1_L2__S1__S2__S2_L1_Test test;

        public EvbelixThread_actor1(L1_L2__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2__S2_L1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each outer iteration is one pass over all totalSize pairs; the counter built here
         * accumulates every pass of this worker and is returned when a pass ends with stopping
         * set.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            final int totalSize = config.strideSize * config.strideCount;
            final int totalStride = config.strideSize;

            Counter<IIIII_Result> result = new Counter<>();

            // Worker 0 binds to the first entry of localAffinityMap; the other workers use entries
            // 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while(true) {
                // Read once per pass, so every checkpoint of this pass uses the same sync even
                // after another worker installs a new one.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // Strides cover c up to c + strideSize; because totalSize is strideSize *
                // strideCount, the last stride ends exactly at totalSize.
                for (int c = 0; c < totalSize; c+= totalStride) {
                       int stopStride = c + totalStride;
                       evbelix_stride_actor1(c, stopStride);
                
                    // After the k-th stride the value passed is 4k, for example 12 after the third
                    // stride, matching the party count 4 given to WorkerSync.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
    
                // Returning here is the only exit from the loop, and the final consume leaves the
                // arrays unreset.
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, test, totalSize, 0);
                    return result;
                }
    
                // Each worker handles only its own quarter, so together the four workers
                // arbitrate, record and reset every pair once per pass.
                evbelix_consume_reinit(result, ss, rs, test, totalSize, 0);    
                // Only when tryStartUpdate returns true does this worker publish a new sync, built
                // from the current control.stopping, for the next pass.
                if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
    
                // Called by every worker whether or not it made the update.
                sync.postUpdate();
            }
        }

        /**
         * Copies the fields into locals before the loop; indices come from the caller's stride
         * bounds.
         */
        private void evbelix_stride_actor1(int startStride, int stopStride) {
            L1_L2__S1__S2__S2_L1_Test[] localSS = ss;
            IIIII_Result[] localRS = rs;
            for (int c = startStride; c < stopStride; c++) {
                L1_L2__S1__S2__S2_L1_Test s = localSS[c];
                IIIII_Result r = localRS[c];
                       final int t = r.evbelix_trap;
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
     * Worker for actor2 with the same pass structure as the actor1 worker, using fid 1 and
     * affinity entry 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S2__S2_L1_Test[] ss; 
        IIIII_Result[] rs; 
        L1_L2__S1__S2__S2_L1_Test test;

        public EvbelixThread_actor2(L1_L2__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2__S2_L1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Identical to the actor1 pass loop except for fid 1 and localAffinityMap[1]; its
         * checkpoint step of 4 must stay in step with the other workers.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            final int totalSize = config.strideSize * config.strideCount;
            final int totalStride = config.strideSize;

            Counter<IIIII_Result> result = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while(true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c+= totalStride) {
                       int stopStride = c + totalStride;
                       evbelix_stride_actor2(c, stopStride);
                
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
    
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, test, totalSize, 1);
                    return result;
                }
    
                evbelix_consume_reinit(result, ss, rs, test, totalSize, 1);    
                if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
    
                sync.postUpdate();
            }
        }

        /**
         * Calls actor2 on each instance of the stride in index order.
         */
        private void evbelix_stride_actor2(int startStride, int stopStride) {
            L1_L2__S1__S2__S2_L1_Test[] localSS = ss;
            IIIII_Result[] localRS = rs;
            for (int c = startStride; c < stopStride; c++) {
                L1_L2__S1__S2__S2_L1_Test s = localSS[c];
                IIIII_Result r = localRS[c];
                       
                       s.actor2();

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
     * Worker for actor3, using fid 2 and affinity entry 2; like actor2 its actor is called without
     * a result.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S2__S2_L1_Test[] ss; 
        IIIII_Result[] rs; 
        L1_L2__S1__S2__S2_L1_Test test;

        public EvbelixThread_actor3(L1_L2__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2__S2_L1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass loop as the other workers; its quarter of indices in the final and reinit
         * consumes is fid 2.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            final int totalSize = config.strideSize * config.strideCount;
            final int totalStride = config.strideSize;

            Counter<IIIII_Result> result = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while(true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c+= totalStride) {
                       int stopStride = c + totalStride;
                       evbelix_stride_actor3(c, stopStride);
                
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
    
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, test, totalSize, 2);
                    return result;
                }
    
                evbelix_consume_reinit(result, ss, rs, test, totalSize, 2);    
                if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
    
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int startStride, int stopStride) {
            L1_L2__S1__S2__S2_L1_Test[] localSS = ss;
            IIIII_Result[] localRS = rs;
            for (int c = startStride; c < stopStride; c++) {
                L1_L2__S1__S2__S2_L1_Test s = localSS[c];
                IIIII_Result r = localRS[c];
                       
                       s.actor3();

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
     * Worker for actor4, using fid 3 and affinity entry 3; it passes rs[c] to actor4, as the
     * actor1 worker does for actor1.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S2__S2_L1_Test[] ss; 
        IIIII_Result[] rs; 
        L1_L2__S1__S2__S2_L1_Test test;

        public EvbelixThread_actor4(L1_L2__S1__S2__S2_L1_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2__S2_L1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same pass loop; as fid 3 its quarter runs from totalSize * 3 / 4 up to totalSize itself.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            final int totalSize = config.strideSize * config.strideCount;
            final int totalStride = config.strideSize;

            Counter<IIIII_Result> result = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while(true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c+= totalStride) {
                       int stopStride = c + totalStride;
                       evbelix_stride_actor4(c, stopStride);
                
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
    
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, test, totalSize, 3);
                    return result;
                }
    
                evbelix_consume_reinit(result, ss, rs, test, totalSize, 3);    
                if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
    
                sync.postUpdate();
            }
        }

        /**
         * Runs actor4 over the stride, passing the result at the same index.
         */
        private void evbelix_stride_actor4(int startStride, int stopStride) {
            L1_L2__S1__S2__S2_L1_Test[] localSS = ss;
            IIIII_Result[] localRS = rs;
            for (int c = startStride; c < stopStride; c++) {
                L1_L2__S1__S2__S2_L1_Test s = localSS[c];
                IIIII_Result r = localRS[c];
                       final int t = r.evbelix_trap;
                       s.actor4(r);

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
