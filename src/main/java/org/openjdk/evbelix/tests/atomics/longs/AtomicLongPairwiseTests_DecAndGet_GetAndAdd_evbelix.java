/*
 * Runs the two actor methods of a DecAndGet_GetAndAdd test at the same time on two threads, over
 * shared arrays of S objects and JJ_Result objects, and tallies each result into a Counter.
 * sanityCheck first runs both actors once on one shared set of objects, then hands a resource
 * estimator to the config. internalRun allocates strideSize * strideCount pairs, starts two
 * CounterThreads, sleeps for config.time milliseconds and then sets control.stopping. Each worker
 * walks the whole array in strides and meets the other at a WorkerSync checkpoint after each
 * stride. After a full pass each worker records its own half of the results, then either returns
 * or resets that half and possibly installs a fresh WorkerSync.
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

public final class AtomicLongPairwiseTests_DecAndGet_GetAndAdd_evbelix extends Runner<JJ_Result> {

   /**
    * The sync object shared by both workers for one pass; a worker replaces it only when
    * tryStartUpdate returns true. It is volatile so that the replacement written by one worker
    * thread is seen by the other when it reads the field at the start of its next pass.
    */
   volatile WorkerSync workerSync;

   public AtomicLongPairwiseTests_DecAndGet_GetAndAdd_evbelix(ForkedTestConfig config) {
      super(config);
   }

   @Override
   public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
      evbelix_sanityCheck_API(counter);
      evbelix_sanityCheck_Resource(counter);
   }

   
    /**
     * Wraps a single call of actor1 on the shared t, s and r so the API check can run it on its
     * own thread; purge drops the references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndAdd t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndAdd t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s, JJ_Result r) {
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
     * Counterpart of the actor1 wrapper that makes a single actor2 call on the same shared
     * objects.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndAdd t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndAdd t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s, JJ_Result r) {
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
    * Both threads get the same t, s and r, so the one recorded result holds what both actors wrote
    * during a single concurrent run. A failure on the actor1 thread is rethrown before the actor2
    * thread is joined.
    */
   private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
         org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
         JJ_Result r = new JJ_Result();
         org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndAdd t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndAdd();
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
         // Records after both joins, so r is no longer being written when it is counted.
         counter.record(r, 1);
   }
    
    
    /**
     * Reports how far AllocProfileSupport's allocated-byte count moves while actor1 runs over the
     * first size entries; the difference is returned as the thread's long result.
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
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        
        /**
         * Uses its own fresh test instance and calls actor1 on each index from 0 to size - 1 in
         * order; the caller must supply arrays of at least size entries.
         */
        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndAdd t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndAdd();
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
     * Mirrors the actor1 resource thread, but calls actor2 on the same arrays.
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
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        
        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndAdd t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndAdd();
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
     * Estimator handed to adjustStrideCount. Each runWith call performs one complete trial of size
     * pairs, records every result and adds its measurements into the caller's cnts array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * cnts[0] gains each actor thread's reported allocation plus this method's own
         * before/after delta, and cnts[1] gains elapsed nanoseconds. For example, thread results
         * of 100 and 200 bytes and an outer delta of 5000 add 5300 to cnts[0].
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            // All pairs are created before either thread starts, so both actor threads index the
            // same filled arrays.
            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndAdd t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndAdd();
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // If the join is interrupted, the exception is swallowed and that thread's allocation
            // is neither added nor purged.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {}
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {}
            // Results are recorded only after both joins, so each entry holds what both actors
            // wrote to it.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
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
      // A single test instance is shared by both worker threads.
      org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndAdd test = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndAdd();

      // Total number of pairs, for example strideSize 10 and strideCount 5 give 50 pairs, walked
      // as 5 strides of 10.
      int len = config.strideSize * config.strideCount;

      org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[len];
      JJ_Result[] lr = new JJ_Result[len];
      for (int c = 0; c < len; c++) {
         ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
         lr[c] = new JJ_Result();
      }
      
      // The first sync is built with stopping false. control.stopping is cleared because workers
      // copy its current value into each replacement WorkerSync they build.
      workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
      control.stopping = false;


      // Binding failures are ignored, and the run goes on without affinity.
      if (config.localAffinity) {
         try {
         AffinitySupport.tryBind();
         } catch (Exception e) {
         // do nothing
         }
      }
      // Index 0 runs actor1 and index 1 runs actor2; each thread later consumes the half of the
      // arrays matching that index.
      ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<CounterThread<JJ_Result>>(2);
      threads.add(new EvbelixThread_actor1(ls, lr, test));
      threads.add(new EvbelixThread_actor2(ls, lr, test));

      
      for (CounterThread<JJ_Result> t : threads) {
         t.start();
      }

      // With a time of zero or less there is no sleep, and stopping is set right after the threads
      // start.
      if (config.time > 0) {
          try {
              TimeUnit.MILLISECONDS.sleep(config.time);
          } catch (InterruptedException e) {
              // do nothing
          }
      }
      // Workers do not read this flag directly; they see it only through the stopping value passed
      // to the next WorkerSync they create, so they finish the pass they are in.
      control.stopping = true;

      // The returned threads may still be running; each produces its Counter once its loop
      // returns.
      return threads;
   }

   /**
    * Records, without resetting, the results in half a of the arrays. Using (a * len) / 2 and ((a
    * + 1) * len) / 2 makes the two halves meet exactly; for len 5, a = 0 covers 0..1 and a = 1
    * covers 2..4.
    */
   public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt,
                                                org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls,
                                                JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndAdd test,
                                                int len, int a) {
      int left = (a * len) / 2;
      int right = ((a + 1) * len) / 2;
      

      for (int c = left; c < right; c++) {
         JJ_Result r = lr[c];
         org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
         cnt.record(r, 1);
      }
   }

   /**
    * Same half split as the final consume, but each entry is recorded and then reset for the next
    * pass. Each worker touches only its own half, so the two threads never write the same entry
    * here.
    */
   public static void evbelix_consume_reinit(Counter<JJ_Result> cnt,
                                                org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls,
                                                JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndAdd test,
                                                int len, int a) {
      int left = (a * len) / 2;
      int right = ((a + 1) * len) / 2;
      

      for (int c = left; c < right; c++) {
         JJ_Result r = lr[c];
         org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
         // A new S replaces the used one so the next pass starts on a freshly constructed object.
         ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
         // The result must be recorded before r1 and r2 are zeroed, or the counter would see the
         // reset values.
         cnt.record(r, 1);
         r.r1 = 0;
         r.r2 = 0;
      }
   }

    
    /**
     * Non-static so that it can read the runner's config, control and workerSync; this thread runs
     * actor1 over every entry.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndAdd test;


        public EvbelixThread_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndAdd test) {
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
         * Each pass runs every stride in order and waits at a checkpoint after each one. check
         * restarts at 0 with each sync and rises by 2 per stride, so both workers pass the same
         * sequence of values to awaitCheckpoint.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();


            if (config.localAffinity) {
               // Uses the first affinity map entry; the actor2 thread uses the second.
               AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // workerSync is read once per pass, so the strides, the stop check and the update
                // steps all use one instance even if the other worker swaps the field.
                WorkerSync sync = workerSync;
                int check = 0;
                
                for (int start = 0; start < len; start+=stride) {
                   evbelix_stride_actor1(start, start + stride);
                   check += 2;
                   sync.awaitCheckpoint(check);
                }
                

                // On a stopping sync the worker records its half (index 0) without resetting it
                // and returns its counter.
                if (sync.stopping) {
                   evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                   return counter;
                }

                // Otherwise this worker records and resets its half before the next pass reuses
                // the arrays.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // A new WorkerSync is installed only when tryStartUpdate returns true, and it
                // carries the current control.stopping value; postUpdate is called in either case.
                boolean changed = sync.tryStartUpdate();
                if (changed) {
                workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();

           }
        }
        

        /**
         * Copies the fields into final locals and calls actor1 for each index from start up to,
         * but not including, end.
         */
        private void evbelix_stride_actor1(int start, int end) {
           final org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndAdd lt = test;
           final org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = ss;
           final JJ_Result[] lr = rs;

           for (int c = start; c < end; c++) {
              final org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
              final JJ_Result r = lr[c];
              final int trap_r = r.evbelix_trap;
              lt.actor1(s, r);
           }
        }
                


        /**
         * Drops array and test references once the thread is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    
    /**
     * Mirrors the actor1 worker with affinity map index 1 and half index 1, and calls actor2.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndAdd test;


        public EvbelixThread_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndAdd test) {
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
         * Same pass, checkpoint and update loop as the actor1 worker, so both threads reach each
         * checkpoint with the same check value.
         */
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();


            if (config.localAffinity) {
               // Uses the second affinity map entry.
               AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                
                for (int start = 0; start < len; start+=stride) {
                   evbelix_stride_actor2(start, start + stride);
                   check += 2;
                   sync.awaitCheckpoint(check);
                }
                

                if (sync.stopping) {
                   // Half index 1 is the upper part of the arrays, from len / 2 to len - 1.
                   evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                   return counter;
                }

                // Resets only the upper half; the actor1 worker resets the lower half.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                boolean changed = sync.tryStartUpdate();
                if (changed) {
                workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();

           }
        }
        

        /**
         * Calls actor2 on each index in the stride, on the same objects that actor1 uses in the
         * other thread.
         */
        private void evbelix_stride_actor2(int start, int end) {
           final org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_GetAndAdd lt = test;
           final org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = ss;
           final JJ_Result[] lr = rs;

           for (int c = start; c < end; c++) {
              final org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
              final JJ_Result r = lr[c];
              final int trap_r = r.evbelix_trap;
              lt.actor2(s, r);
           }
        }
                


        /**
         * Drops array and test references once the thread is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    
 }
