/*
 * Runs a four-actor concurrency test over arrays of test objects and tallies the II_Result that
 * each object's arbiter produces. sanityCheck first runs the four actors once, in four threads, on
 * one shared object, then passes an estimator to config.adjustStrideCount that times a batch run
 * and measures its allocation. internalRun allocates strideSize * strideCount objects, starts four
 * CounterThreads and sleeps for config.time before setting control.stopping. Each worker walks the
 * shared arrays stride by stride and meets the others at WorkerSync checkpoints. After a full
 * pass, each worker arbitrates, counts and resets its own quarter of the objects, and one worker
 * installs a fresh shared WorkerSync.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class S1__S1_S2__S2__S2_S1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.II_Result> {

    /**
     * Each worker reads this at the start of every pass, and whichever worker wins tryStartUpdate
     * replaces it. It is volatile so that a replacement written by one worker is seen by the other
     * three on their next pass.
     */
    volatile WorkerSync workerSync;
    
   public S1__S1_S2__S2__S2_S1_Test_jcstress(ForkedTestConfig c) {
      super(c);
   }

   @Override
   public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.II_Result> counter) throws Throwable {
      // The single-run API check comes first, so an exception thrown by any actor surfaces from
      // one plain run before the batch estimate starts.
      evbelix_sanityCheck_API(counter);
      evbelix_sanityCheck_Resource(counter);
   }

   
   /**
    * Runs actor1 exactly once on the shared object s. purge clears all three references, so the
    * finished thread object no longer keeps the test object or result reachable.
    */
   private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S2__S2__S2_S1_Test t;
        S1__S1_S2__S2__S2_S1_Test s;
        org.openjdk.evbelix.infra.results.II_Result r;
        public EvbelixThread_APICheck_actor1(S1__S1_S2__S2__S2_S1_Test t, S1__S1_S2__S2__S2_S1_Test s, org.openjdk.evbelix.infra.results.II_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
   /**
    * Same shape as the actor1 check thread, but it calls actor2.
    */
   private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S2__S2__S2_S1_Test t;
        S1__S1_S2__S2__S2_S1_Test s;
        org.openjdk.evbelix.infra.results.II_Result r;
        public EvbelixThread_APICheck_actor2(S1__S1_S2__S2__S2_S1_Test t, S1__S1_S2__S2__S2_S1_Test s, org.openjdk.evbelix.infra.results.II_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
   /**
    * Same shape as the actor1 check thread, but it calls actor3.
    */
   private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S2__S2__S2_S1_Test t;
        S1__S1_S2__S2__S2_S1_Test s;
        org.openjdk.evbelix.infra.results.II_Result r;
        public EvbelixThread_APICheck_actor3(S1__S1_S2__S2__S2_S1_Test t, S1__S1_S2__S2__S2_S1_Test s, org.openjdk.evbelix.infra.results.II_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
   /**
    * Same shape as the actor1 check thread, but it calls actor4.
    */
   private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S2__S2__S2_S1_Test t;
        S1__S1_S2__S2__S2_S1_Test s;
        org.openjdk.evbelix.infra.results.II_Result r;
        public EvbelixThread_APICheck_actor4(S1__S1_S2__S2__S2_S1_Test t, S1__S1_S2__S2__S2_S1_Test s, org.openjdk.evbelix.infra.results.II_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
   /**
    * All four threads share one test object and one result, so a single concurrent run drives
    * every actor against the same state.
    */
   private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.II_Result> counter) throws Throwable {
        S1__S1_S2__S2__S2_S1_Test s = new S1__S1_S2__S2__S2_S1_Test();
        org.openjdk.evbelix.infra.results.II_Result r = new org.openjdk.evbelix.infra.results.II_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        
        // Threads are joined in order, so if t1 failed, its throwable is rethrown even when a
        // later thread also failed. The threads after the failing one are then never joined or
        // purged here.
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
        
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        
        // The arbiter runs only after all four joins. Thread.join gives it a happens-before view
        // of every actor's writes.
        s.arbiter(r);
        
        // Records exactly one sample for this single run.
        counter.record(r, 1L);

    }
   /**
    * Calls actor1 on entries 0 to size-1 and reports the difference in
    * AllocProfileSupport.getAllocatedBytes() read before and after the loop. size must not exceed
    * ss.length, or the loop throws ArrayIndexOutOfBoundsException.
    */
   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S2__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // This delta becomes the value that runWith later reads through result().
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(S1__S1_S2__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
   /**
    * Same as the actor1 resource thread, but it calls actor2 on each entry.
    */
   private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S2__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(S1__S1_S2__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
   /**
    * Same as the actor1 resource thread, but it calls actor3 on each entry.
    */
   private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S2__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(S1__S1_S2__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
   /**
    * Same as the actor1 resource thread, but it calls actor4 on each entry.
    */
   private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S2__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(S1__S1_S2__S2__S2_S1_Test[] ss, org.openjdk.evbelix.infra.results.II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
   /**
    * Performs one full batch cycle on confSize fresh objects. It adds allocated bytes to cost[0]
    * and elapsed nanoseconds to cost[1], so cost needs at least two slots. Both slots are
    * incremented, not assigned, so a caller can accumulate them over several calls.
    */
   private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.II_Result> c;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.II_Result> c) {
            this.c = c;
        }
        @Override
        public void runWith(int confSize, long[] cost) {
            // Both clocks start before the arrays are built, so creating the objects counts toward
            // both time and allocation.
            long before0 = System.nanoTime();
            long before1 = AllocProfileSupport.getAllocatedBytes();
            S1__S1_S2__S2__S2_S1_Test[] ss = new S1__S1_S2__S2__S2_S1_Test[confSize];
            org.openjdk.evbelix.infra.results.II_Result[] rs = new org.openjdk.evbelix.infra.results.II_Result[confSize];
            for (int i = 0; i < confSize; i++) {
               ss[i] = new S1__S1_S2__S2__S2_S1_Test();
               rs[i] = new org.openjdk.evbelix.infra.results.II_Result();
            }
           
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, confSize);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, confSize);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, confSize);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, confSize);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            
            // An interrupted join is swallowed. In that case, that thread's result is not added
            // and the thread is not purged, but the remaining joins still run.
            try {
                t1.join();
                cost[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
           }
            try {
                t2.join();
                cost[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
           }
            try {
                t3.join();
                cost[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {
           }
            try {
                t4.join();
                cost[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {
           }
            
            
            
            // Arbitration waits until every join has been attempted, so each object is judged
            // after all four actors have finished with it.
            for (int i = 0; i < confSize; i++) {
                ss[i].arbiter(rs[i]);
            }
            // Each batch result is recorded once into the counter given to sanityCheck, so
            // estimate runs add samples to the same counter as the API check.
            for (int i = 0; i < confSize; i++) {
               c.record(rs[i], 1);
            }
            
            long after0 = System.nanoTime();
            long after1 = AllocProfileSupport.getAllocatedBytes();
            // cost[0] receives this whole-span allocation delta in addition to the per-thread
            // deltas added after each join.
            cost[0] += (after1 - before1);
            cost[1] += (after0 - before0);
        }

    }
   private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.II_Result> counter) throws Throwable {
       // The estimator keeps the counter passed to sanityCheck, so every runWith call made through
       // adjustStrideCount records into it.
       config.adjustStrideCount(new TestResourceEstimator(counter));
   }

    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // Prepare stride infra
        final int strideSize = config.strideSize;
        final int strideCount = config.strideCount;
        // The product is computed in int. For example, strideSize 256 and strideCount 40 give
        // 10240 objects. Because totalSize is a whole number of strides, each stride's end stays
        // within the arrays.
        final int totalSize = strideSize * strideCount;
        final S1__S1_S2__S2__S2_S1_Test[] ss = new S1__S1_S2__S2__S2_S1_Test[totalSize];
        final org.openjdk.evbelix.infra.results.II_Result[] rs = new org.openjdk.evbelix.infra.results.II_Result[totalSize];
        // Every index gets its own object and result. During a pass, all four actors touch each
        // index, and the worker whose quarter contains the index arbitrates it.
        for (int i = 0; i < totalSize; i++) {
            ss[i] = new S1__S1_S2__S2__S2_S1_Test();
            rs[i] = new org.openjdk.evbelix.infra.results.II_Result();
        }
        // The first sync is created with stopping false and a party of 4, one for each worker
        // thread.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // control.stopping is cleared before the workers start, so every WorkerSync a worker
        // creates before the sleep ends carries false.
        control.stopping = false;
        
        // A failed process-wide bind is ignored. Each worker still calls AffinitySupport.bind on
        // its own entry of localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }
        
        ArrayList<CounterThread<II_Result>> threads = new ArrayList<>(4);
        // Each worker gets the same two arrays. Their s argument is null, and the consume methods
        // receive it but their loops read only ss and rs.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
   
        // Run the churn
        for (CounterThread<II_Result> t : threads) {
            // The list is returned while these threads may still be running. This method never
            // joins them.
            t.start();
        }
        // Let the test threads run
        if (config.time > 0) {
            try {
                // An interruption only ends the wait early. If config.time is zero or negative,
                // the sleep is skipped and stopping is set almost at once.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Can safely ignore
            }
        }
        
        // Setting this flag does not interrupt the workers. Only a WorkerSync created after this
        // point copies stopping true, so each worker finishes at least the pass in progress, and
        // its own quarter is counted before it exits.
        control.stopping = true;
        
        return threads;
    }
    
    /**
     * This is an inner class because it reads the runner's config, control and workerSync fields.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1__S1_S2__S2__S2_S1_Test s;
        
        public EvbelixThread_actor1(S1__S1_S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1_S2__S2__S2_S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }     
        
        /**
         * Loops over full passes until a pass ends on a sync whose stopping flag is set, and
         * returns the counter holding this worker's quarter of every pass.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<II_Result> counter = new Counter<>();

            // Bind the thread
            if (config.localAffinity) {
                // The actor1 worker binds to map entry 0. The other workers use entries 1 to 3, so
                // the map needs at least four entries when localAffinity is on.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Testing incoming
                WorkerSync sync = workerSync;
                // The checkpoint argument grows by 4 per stride: with strideSize 100, the strides
                // starting at 0, 100 and 200 pass 4, 8 and 12. That is one arrival per worker per
                // stride.
                for (int c0 = 0; c0 < totalSize; c0 += strideSize) {
                    final int start = c0;
                    final int end = c0 + strideSize;

                    // Test
                    evbelix_stride_actor1(start, end);

                    // Track all the strides, even initial one.
                    sync.awaitCheckpoint((c0 / strideSize + 1) * 4);
                }
                // Stopping?
                if (sync.stopping) {
                    // On the last pass, this worker's quarter is arbitrated and counted without
                    // being reset, because the objects are not run again.
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 0);
                    // Done!
                    break;
                }
                // Consumption happens after the last checkpoint of the pass. It arbitrates and
                // resets only quarter 0, so the four workers never write the same indexes here.
                evbelix_consume_reinit(counter, ss, rs, s, totalSize, 0);
                // When tryStartUpdate returns true for this worker, it builds the next sync. The
                // new sync's stopping value is copied from control.stopping at this moment.
                if (sync.tryStartUpdate()) {
                    // Reinitialize sync object
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, whether or not it built the new sync.
                sync.postUpdate();
            }

            // Done with worker sync
            return counter;
        }

        /**
         * Calls actor1 on each index from start up to, but not including, end. The array fields
         * are read once into locals before the loop.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1_S2__S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c0 = start; c0 < end; c0++) {
                ss[c0].actor1();
            }
        }
        
        /**
         * Drops the array references so a finished thread does not keep them reachable.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
   /**
    * Identical to the actor1 worker except that it calls actor2, binds to map entry 1 and consumes
    * quarter 1.
    */
   public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1__S1_S2__S2__S2_S1_Test s;
        
        public EvbelixThread_actor2(S1__S1_S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1_S2__S2__S2_S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }     
        
        private Counter<II_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<II_Result> counter = new Counter<>();

            // Bind the thread
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Testing incoming
                WorkerSync sync = workerSync;
                for (int c0 = 0; c0 < totalSize; c0 += strideSize) {
                    final int start = c0;
                    final int end = c0 + strideSize;

                    // Test
                    evbelix_stride_actor2(start, end);

                    // Track all the strides, even initial one.
                    sync.awaitCheckpoint((c0 / strideSize + 1) * 4);
                }
                // Stopping?
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 1);
                    // Done!
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, s, totalSize, 1);
                if (sync.tryStartUpdate()) {
                    // Reinitialize sync object
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Done with worker sync
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            S1__S1_S2__S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c0 = start; c0 < end; c0++) {
                ss[c0].actor2();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
   /**
    * Identical to the actor1 worker except that it calls actor3, binds to map entry 2 and consumes
    * quarter 2.
    */
   public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1__S1_S2__S2__S2_S1_Test s;
        
        public EvbelixThread_actor3(S1__S1_S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1_S2__S2__S2_S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }     
        
        private Counter<II_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<II_Result> counter = new Counter<>();

            // Bind the thread
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                // Testing incoming
                WorkerSync sync = workerSync;
                for (int c0 = 0; c0 < totalSize; c0 += strideSize) {
                    final int start = c0;
                    final int end = c0 + strideSize;

                    // Test
                    evbelix_stride_actor3(start, end);

                    // Track all the strides, even initial one.
                    sync.awaitCheckpoint((c0 / strideSize + 1) * 4);
                }
                // Stopping?
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 2);
                    // Done!
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, s, totalSize, 2);
                if (sync.tryStartUpdate()) {
                    // Reinitialize sync object
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Done with worker sync
            return counter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            S1__S1_S2__S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c0 = start; c0 < end; c0++) {
                ss[c0].actor3();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
   /**
    * Identical to the actor1 worker except that it calls actor4, binds to map entry 3 and consumes
    * quarter 3.
    */
   public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1__S1_S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1__S1_S2__S2__S2_S1_Test s;
        
        public EvbelixThread_actor4(S1__S1_S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1_S2__S2__S2_S1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }     
        
        private Counter<II_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<II_Result> counter = new Counter<>();

            // Bind the thread
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                // Testing incoming
                WorkerSync sync = workerSync;
                for (int c0 = 0; c0 < totalSize; c0 += strideSize) {
                    final int start = c0;
                    final int end = c0 + strideSize;

                    // Test
                    evbelix_stride_actor4(start, end);

                    // Track all the strides, even initial one.
                    sync.awaitCheckpoint((c0 / strideSize + 1) * 4);
                }
                // Stopping?
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 3);
                    // Done!
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, s, totalSize, 3);
                if (sync.tryStartUpdate()) {
                    // Reinitialize sync object
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Done with worker sync
            return counter;
        }

        private void evbelix_stride_actor4(int start, int end) {
            S1__S1_S2__S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c0 = start; c0 < end; c0++) {
                ss[c0].actor4();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Splits the arrays into four contiguous ranges by id. For totalSize 10, ids 0 to 3 get [0,2),
     * [2,5), [5,7) and [7,10): each index is covered once, because adjacent ids share a bound.
     * totalSize * (id + 1) is int arithmetic.
     */
    public static void evbelix_ni_consume_final(
        org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.II_Result> counter,
        S1__S1_S2__S2__S2_S1_Test[] ss, 
        org.openjdk.evbelix.infra.results.II_Result[] rs, 
        S1__S1_S2__S2__S2_S1_Test s, 
        int totalSize,
        int id) {
        int start = (totalSize * id / 4);
        int end   = (totalSize * (id + 1) / 4);
        for (int c0 = start; c0 < end; c0++) {
            org.openjdk.evbelix.infra.results.II_Result r = rs[c0];
             // The arbiter fills r, and the result is recorded once. No reset follows, because
             // this is the last pass.
             ss[c0].arbiter(r);
             counter.record(r, 1);
        }
    }
    /**
     * Uses the same quarter split as the final consume. It arbitrates and records each result,
     * then zeroes the object's x1 and x2 and the result's r1 and r2, so the next pass starts from
     * zeroed fields.
     */
    public static void evbelix_consume_reinit(
        org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.II_Result> counter,
        S1__S1_S2__S2__S2_S1_Test[] ss, 
        org.openjdk.evbelix.infra.results.II_Result[] rs, 
        S1__S1_S2__S2__S2_S1_Test s, 
        int totalSize,
        int id) {
        int start = (totalSize * id / 4);
        int end   = (totalSize * (id + 1) / 4);
        for (int c0 = start; c0 < end; c0++) {
            org.openjdk.evbelix.infra.results.II_Result r = rs[c0];
            S1__S1_S2__S2__S2_S1_Test sInst = ss[c0];
            sInst.arbiter(r);
            // The object is reset only after its arbiter has read it, so the judged state belongs
            // to the pass that just finished.
            sInst.x1 = 0;
            sInst.x2 = 0;
             // The result is passed to record before r1 and r2 are cleared in place. Clearing
             // first would hand record a zeroed result.
             counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }
}
