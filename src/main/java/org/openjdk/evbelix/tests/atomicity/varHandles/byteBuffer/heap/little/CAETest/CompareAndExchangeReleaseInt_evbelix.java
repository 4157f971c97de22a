/*
 * Runs two actor threads against shared arrays of CompareAndExchangeReleaseInt instances and
 * tallies the III_Result each instance ends with into a Counter. sanityCheck first runs a single
 * instance once, rethrowing any actor failure, and then builds a TestResourceEstimator that
 * measures allocation and time for a given batch size and hands it to config.adjustStrideCount.
 * internalRun allocates strideSize * strideCount instances, starts one worker per actor, sleeps
 * for config.time milliseconds and then raises control.stopping. Each worker sweeps the whole
 * array stride by stride, meeting the other worker at WorkerSync checkpoints. After each pass it
 * consumes its half of the results, and the loop ends once a pass runs under a WorkerSync created
 * with stopping set.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest;

import java.util.concurrent.TimeUnit;

public final class CompareAndExchangeReleaseInt_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.III_Result> {

    /**
     * Shared by both workers and replaced between passes. Each worker reads it once per pass into
     * a local, so a replacement made during a pass does not affect the pass in progress.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public CompareAndExchangeReleaseInt_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an actor that throws fails the run before any resource
     * estimation starts.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws java.lang.Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Thread that calls actor1 exactly once on the instance it is given and stores the outcome in
     * the shared III_Result.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt t;
        org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt t,
                org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt s,
                org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references so the test instance and result can be collected once the thread
         * object is no longer needed.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Counterpart of the actor1 check thread that calls actor2 once on the same instance and
     * result.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt t;
        org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt t,
                org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt s,
                org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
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
     * Single-instance smoke run: both actors share one instance and one result, and arbiter1 and
     * the count of 1 are recorded only after both threads have joined without a throwable.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws java.lang.Throwable {
        org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt s =
                new org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt();
        org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        // Both threads are started before either is joined, so the two actor calls can overlap.
        t1.start();
        t2.start();
        t1.join();
        // A failure inside the thread is stored, not thrown, so it has to be pulled out and
        // rethrown here to reach the caller.
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        // arbiter1 runs only after both joins, so it sees the writes from both actors.
        s.arbiter1(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size instances and returns the bytes reported as allocated during
     * that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt[] ss,
                org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The reading is taken just around the actor loop, so setup and thread start are left
            // out of the returned figure.
            long bytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        private void evbelix_check_actor1(
                org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt[] ss,
                org.openjdk.evbelix.infra.results.III_Result[] rs,
                int size) {
            // The loop walks indexes 0 to size - 1 in order. The arrays must hold at least size
            // entries.
            for (int t = 0; t < size; t++) {
                ss[t].actor1(rs[t]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread that calls actor2 on the same instances and results.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt[] ss,
                org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        private void evbelix_check_actor2(
                org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt[] ss,
                org.openjdk.evbelix.infra.results.III_Result[] rs,
                int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor2(rs[t]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs one batch of a given size and adds its cost into the caller's array, recording every
     * outcome into the shared counter as well.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) {
            this.counter = counter;
        }

        /**
         * vals[0] collects bytes and vals[1] collects nanoseconds. Both are added to rather than
         * overwritten, so repeated calls accumulate.
         */
        public void runWith(int size, long[] vals) {
            long start = System.nanoTime();
            long startB = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt[] ss = new org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt[size];
            org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[size];
            // A fresh instance and a fresh result are made for each index, so no state carries
            // over from an earlier batch.
            for (int i = 0; i < size; i++) {
                org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt e =
                        new org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt();
                rs[i] = new org.openjdk.evbelix.infra.results.III_Result();
                ss[i] = e;
            }
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();
            // If the join is interrupted, the thread's byte figure is not added and purge is
            // skipped. The batch still goes on to arbitration.
            try {
                t1.join();
                vals[0] += t1.result();
                t1.purge();
            } catch (java.lang.InterruptedException ie) {
                /* Ignore interrupts */
            }
            try {
                t2.join();
                vals[0] += t2.result();
                t2.purge();
            } catch (java.lang.InterruptedException ie) {
                /* Ignore interrupts */
            }
            // Arbitration starts only after both joins, so every result holds both actors' writes
            // before arbiter1 reads it.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter1(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            // The bytes on this thread from startB to endB are added on top of the two actor
            // threads' own figures. For example, actors reporting 800 and 900 bytes with a local
            // delta of 5000 add 6700 to vals[0].
            long stop = System.nanoTime();
            long endB = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            vals[0] += endB - startB;
            vals[1] += stop - start;
        }
    }

    /**
     * Passes the estimator to config.adjustStrideCount. That call decides what sizes to run it
     * with and how to use the totals.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws java.lang.Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the started workers without joining them. Their counters are obtained from the
     * returned threads.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>> internalRun() {
        // Every worker sweeps this whole range. For example, strideSize 3 and strideCount 4 give
        // 12 instances, swept in four strides of three.
        int totalCount = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt[] ss = new org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt[totalCount];
        org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[totalCount];
        for (int c = 0; c < totalCount; c++) {
            org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt e =
                    new org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt();
            org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
            ss[c] = e;
            rs[c] = r;
        }
        // The first sync object is created with stopping false and a party count of 2, one for
        // each worker.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the workers start, so a new WorkerSync created from it keeps stopping false
        // until the sleep below ends.
        control.stopping = false;
        // Affinity binding here is attempted once and any exception is ignored. The workers do
        // their own binding from localAffinityMap.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (java.lang.Exception e1) {
                /* Binding is best-effort */
            }
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>> threads =
                new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>>(2);
        // Both workers get the same two arrays, so for each index actor1 and actor2 run on the
        // same instance and result.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread t : threads) {
            t.start();
        }
        // With time zero or less there is no sleep, and stopping is raised right after the threads
        // start. An interrupt also cuts the sleep short.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (java.lang.InterruptedException e) {
                /* Fall-through */
              }
          }
          // Workers do not read this directly. It reaches them when the next WorkerSync is built
          // from control.stopping, after which they finish one more pass and stop.
          control.stopping = true;
          return threads;
      }

    /**
     * Final consume for one worker's half: it runs arbiter1 and records each result, but leaves
     * the instances and results as they are because no further pass follows.
     */
    public static void evbelix_ni_consume_final(
      org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter,
      org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt[] ss,
      org.openjdk.evbelix.infra.results.III_Result[] rs,
      org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt t,
      int totalCount, int thread) {
      // The halves meet exactly even for odd sizes. With totalCount 7, thread 0 takes 0 to 3 and
      // thread 1 takes 3 to 7. With totalCount 12, they take 0 to 6 and 6 to 12.
      int rStart = (thread * totalCount / 2);
      int rEnd   = ((thread + 1) * totalCount / 2);
      for (int c = rStart; c < rEnd; c++) {
          org.openjdk.evbelix.infra.results.III_Result r = rs[c];
          ss[c].arbiter1(r);
          counter.record(r, 1);
      }
    }

    /**
     * Consumes one worker's half and readies it for the next pass by swapping in a new instance
     * and clearing the result fields.
     */
    public static void evbelix_consume_reinit(
      org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter,
      org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt[] ss,
      org.openjdk.evbelix.infra.results.III_Result[] rs,
      org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt t,
      int totalCount, int thread) {
      int rStart = (thread * totalCount / 2);
      int rEnd   = ((thread + 1) * totalCount / 2);
      for (int c = rStart; c < rEnd; c++) {
          org.openjdk.evbelix.infra.results.III_Result r = rs[c];
          ss[c].arbiter1(r);
          // The new instance replaces the old one only after arbiter1 has read it, so each pass
          // starts from a freshly built object.
          ss[c] = new org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt();
          counter.record(r, 1);
          // Cleared after the record call, so the counter gets the observed values and the next
          // pass starts every result at zero.
          r.r1 = 0;
          r.r2 = 0;
          r.r3 = 0;
      }
    }    
    /**
     * Inner class, not static, because the loop reads config, control and the runner's workerSync.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt[] ss,
                org.openjdk.evbelix.infra.results.III_Result[] rs,
                org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats full passes over the arrays until a pass runs under a sync object whose stopping
         * flag is set. It returns everything recorded across all passes.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor1() {
            int s = config.strideSize * config.strideCount;
            int sz = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter =
                    new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result>();

            // Bind to appointed CPU.
            if (config.localAffinity) {
                // Uses entry 0 of the affinity map, while the actor2 worker uses entry 1.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read the current sync object from the volatile field.
                org.openjdk.evbelix.infra.runners.WorkerSync s1 = workerSync;

                int iterationSteps = 0;
                // Works in slices of strideSize. For example, with s = 12 and sz = 3 the slices
                // are [0,3), [3,6), [6,9) and [9,12).
                for (int j = 0; j < s; j += sz) {
                    evbelix_stride_actor1(j, j + sz);
                    // Grows by 2 per slice, the same figure as the party count given to
                    // WorkerSync, giving checkpoint values 2, 4, 6 and 8 in the example above.
                    iterationSteps += 2;
                    s1.awaitCheckpoint(iterationSteps);
                }

                // stopping is fixed when the WorkerSync is built, so both workers in a pass see
                // the same value and both take the same branch.
                if (s1.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, s, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, s, 0);
                }
                // It is time to re-run the loop
                if (s1.tryStartUpdate()) {
                    // Only the worker for which tryStartUpdate returns true publishes the next
                    // sync object. It copies the current control.stopping into it.
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                // Called by each worker whether or not it published the new object, before it
                // loops back to read workerSync again.
                s1.postUpdate();
            }

            return counter;
        }

        /**
         * Calls actor1 on each index in [start, end). It copies the fields into locals first so
         * the loop reads the arrays from locals instead of going through this.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt t = ss[c];
                org.openjdk.evbelix.infra.results.III_Result r = rs[c];
                int trap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

   /**
    * Mirror of EvbelixThread_actor1 that runs actor2 and consumes the second half of the arrays.
    */
   public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt[] ss,
                org.openjdk.evbelix.infra.results.III_Result[] rs,
                org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = t;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass, checkpoint and update loop as the actor1 worker, using thread index 1 for
         * consumption.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor2() {
            int s = config.strideSize * config.strideCount;
            int sz = config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter =
                    new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result>();

            // Bind to appointed CPU.
            if (config.localAffinity) {
                // Uses the second affinity map entry, so the two workers are bound to different
                // map slots.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Read the current sync object from the volatile field.
                org.openjdk.evbelix.infra.runners.WorkerSync s1 = workerSync;

                int iterationSteps = 0;
                for (int j = 0; j < s; j += sz) {
                    evbelix_stride_actor2(j, j + sz);
                    iterationSteps += 2;
                    s1.awaitCheckpoint(iterationSteps);
                }

                if (s1.stopping) {
                    // Index 1 selects the upper half of the arrays, which is disjoint from the
                    // half consumed by the actor1 worker.
                    evbelix_ni_consume_final(counter, ss, rs, test, s, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, s, 1);
                }
                // It is time to re-run the loop
                if (s1.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                s1.postUpdate();
            }

            return counter;
        }

        /**
         * Calls actor2 on each index in [start, end). These are the same instances the actor1
         * worker covers in its matching slice.
         */
        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.CAETest.CompareAndExchangeReleaseInt t = ss[c];
                org.openjdk.evbelix.infra.results.III_Result r = rs[c];
                int trap = r.evbelix_trap;
                t.actor2(r);
            }
        }

        /**
         * Clears the array and test references so the instances can be collected after the thread
         * is done.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
