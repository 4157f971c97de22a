/*
 * Drives a four-actor concurrency test over L1_L1__S1__S1__S1_L1_Test objects and counts each
 * IIII_Result outcome in a Counter. sanityCheck first runs one instance on four fresh threads. It
 * then lets config size the run through a ResourceEstimator that times a trial batch and measures
 * its allocation. internalRun allocates strideSize * strideCount test and result pairs, which four
 * CounterThreads share. Each thread calls one actor method over every stride and meets the others
 * at WorkerSync checkpoints. After each full round, each thread judges, records and resets its own
 * quarter of the arrays, until a WorkerSync carrying the stopping flag is published.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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

public final class L1_L1__S1__S1__S1_L1_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared by all four actor threads and replaced between rounds. It is volatile so that a
     * replacement published by one thread is seen by the others when they read it at the top of
     * their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1__S1__S1_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

       /**
        * Runs actor1 once on the shared sample with the shared result. t is stored and cleared but
        * never read here, and every caller passes null for it.
        */
       private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    	   L1_L1__S1__S1__S1_L1_Test t;
    	   L1_L1__S1__S1__S1_L1_Test s;
    	   IIII_Result r;

           public EvbelixThread_APICheck_actor1(L1_L1__S1__S1__S1_L1_Test t, L1_L1__S1__S1__S1_L1_Test s, IIII_Result r)  {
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
				t = null;
				s = null;
				r = null;
				
			}
       }

       /**
        * Same shape as the actor1 thread but calls actor2, which takes no result object. r is held
        * only so that purge can clear it.
        */
       private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    	   L1_L1__S1__S1__S1_L1_Test t;
    	   L1_L1__S1__S1__S1_L1_Test s;
    	   IIII_Result r;

           public EvbelixThread_APICheck_actor2(L1_L1__S1__S1__S1_L1_Test t, L1_L1__S1__S1__S1_L1_Test s, IIII_Result r)  {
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
				t = null;
				s = null;
				r = null;
				
			}
       }

       /**
        * Same shape as the actor2 thread but calls actor3, which also takes no result object.
        */
       private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    	   L1_L1__S1__S1__S1_L1_Test t;
    	   L1_L1__S1__S1__S1_L1_Test s;
    	   IIII_Result r;

           public EvbelixThread_APICheck_actor3(L1_L1__S1__S1__S1_L1_Test t, L1_L1__S1__S1__S1_L1_Test s, IIII_Result r)  {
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
				t = null;
				s = null;
				r = null;
				
			}
       }

       /**
        * Calls actor4 with the shared result, as the actor1 thread does, so both can write into
        * the same IIII_Result.
        */
       private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    	   L1_L1__S1__S1__S1_L1_Test t;
    	   L1_L1__S1__S1__S1_L1_Test s;
    	   IIII_Result r;

           public EvbelixThread_APICheck_actor4(L1_L1__S1__S1__S1_L1_Test t, L1_L1__S1__S1__S1_L1_Test s, IIII_Result r)  {
               super("EvbelixThread_APICheck_actor4");
               this.t = t;
               this.s = s;
               this.r = r;
           }

           @Override
           public void internalRun() {
        	   
        		   s.actor4(r);        	   
           }

			@Override
			public void purge() {
				t = null;
				s = null;
				r = null;
				
			}
       }

       /**
        * All four threads start before any join, so the actors may interleave on the one sample.
        * Joins run in actor order, and the first stored throwable met in that order is rethrown.
        * When that happens, the later threads are neither joined nor purged. The arbiter runs only
        * after all four joins, and the single outcome is recorded with count 1.
        */
       private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
    	   L1_L1__S1__S1__S1_L1_Test sample = new  L1_L1__S1__S1__S1_L1_Test();
    	   IIII_Result result = new IIII_Result();
           VoidThread actor1, actor2, actor3, actor4;
           actor1 = new EvbelixThread_APICheck_actor1(null, sample, result);
           actor2 = new EvbelixThread_APICheck_actor2(null, sample, result);
           actor3 = new EvbelixThread_APICheck_actor3(null, sample, result);
           actor4 = new EvbelixThread_APICheck_actor4(null, sample, result);
       
           
           actor1.start();
           actor2.start();
           actor3.start();
           actor4.start();
           actor1.join();
           if (actor1.throwable() != null) throw actor1.throwable();
           actor1.purge();
           actor2.join();
           if (actor2.throwable() != null) throw actor2.throwable();
           actor2.purge();
           actor3.join();
           if (actor3.throwable() != null) throw actor3.throwable();
           actor3.purge();
           actor4.join();
           if (actor4.throwable() != null) throw actor4.throwable();
           actor4.purge();
           
           // Runs after every actor thread has been joined, so it sees all of their writes to
           // sample and result.
           sample.arbiter(result);

           counter.record(result, 1L);
        
   	}



       /**
        * Runs actor1 over every pair in the batch in index order and returns the change in
        * AllocProfileSupport.getAllocatedBytes across that loop. size must not exceed either
        * array's length.
        */
       private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    	   L1_L1__S1__S1__S1_L1_Test[] ss;
    	   IIII_Result[] rs;
         int size;

         public EvbelixThread_ResourceCheck_actor1(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, int size)  {
             super("EvbelixThread_ResourceCheck_actor1");
             this.ss = ss;
             this.rs = rs;
             this.size = size;
         }

         @Override
         public long internalRun() {
             long t1 = AllocProfileSupport.getAllocatedBytes();         
             evbelix_check_actor1(ss, rs, size);
             long t2 = AllocProfileSupport.getAllocatedBytes();
             return (t2 - t1);
         }

         /**
          * Indexes ss and rs with the same i, so the thread works on the same pairing the
          * estimator built.
          */
         private void evbelix_check_actor1(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, int size) {
             for (int i = 0; i < size; i++) {
                 L1_L1__S1__S1__S1_L1_Test s = ss[i];
                 IIII_Result r = rs[i];

                 s.actor1(r);

             }
         }

         @Override
         public void purge() {
           ss = null;
           rs = null;
         }
     }

     /**
      * Same as the actor1 resource thread but calls actor2, which reads nothing from rs. size
      * bounds the loop as before.
      */
     private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    	 L1_L1__S1__S1__S1_L1_Test[] ss;
    	 IIII_Result[] rs;
         int size;

         public EvbelixThread_ResourceCheck_actor2(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, int size)  {
             super("EvbelixThread_ResourceCheck_actor2");
             this.ss = ss;
             this.rs = rs;
             this.size = size;
         }

         @Override
         public long internalRun() {
             long t1 = AllocProfileSupport.getAllocatedBytes();         
             evbelix_check_actor2(ss, rs, size);
             long t2 = AllocProfileSupport.getAllocatedBytes();
             return (t2 - t1);
         }

         private void evbelix_check_actor2(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, int size) {
             for (int i = 0; i < size; i++) {
                 L1_L1__S1__S1__S1_L1_Test s = ss[i];

                 s.actor2();

             }
         }

         @Override
         public void purge() {
           ss = null;
           rs = null;
         }
     }

     /**
      * Same as the actor2 resource thread but calls actor3, again without touching rs.
      */
     private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    	 L1_L1__S1__S1__S1_L1_Test[] ss;
    	 IIII_Result[] rs;
         int size;

         public EvbelixThread_ResourceCheck_actor3(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, int size)  {
             super("EvbelixThread_ResourceCheck_actor3");
             this.ss = ss;
             this.rs = rs;
             this.size = size;
         }

         @Override
         public long internalRun() {
             long t1 = AllocProfileSupport.getAllocatedBytes();         
             evbelix_check_actor3(ss, rs, size);
             long t2 = AllocProfileSupport.getAllocatedBytes();
             return (t2 - t1);
         }

         private void evbelix_check_actor3(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, int size) {
             for (int i = 0; i < size; i++) {
                 L1_L1__S1__S1__S1_L1_Test s = ss[i];

                 s.actor3();

             }
         }

         @Override
         public void purge() {
           ss = null;
           rs = null;
         }
     }

     /**
      * Calls actor4 with the paired result at each index, like the actor1 resource thread.
      */
     private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    	 L1_L1__S1__S1__S1_L1_Test[] ss;
    	 IIII_Result[] rs;
         int size;

         public EvbelixThread_ResourceCheck_actor4(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, int size)  {
             super("EvbelixThread_ResourceCheck_actor4");
             this.ss = ss;
             this.rs = rs;
             this.size = size;
         }

         @Override
         public long internalRun() {
             long t1 = AllocProfileSupport.getAllocatedBytes();         
             evbelix_check_actor4(ss, rs, size);
             long t2 = AllocProfileSupport.getAllocatedBytes();
             return (t2 - t1);
         }

         private void evbelix_check_actor4(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, int size) {
             for (int i = 0; i < size; i++) {
                 L1_L1__S1__S1__S1_L1_Test s = ss[i];
                 IIII_Result r = rs[i];

                 s.actor4(r);

             }
         }

         @Override
         public void purge() {
           ss = null;
           rs = null;
         }
     }


       /**
        * Lets config try a batch of a given size and report its cost. result[0] collects allocated
        * bytes and result[1] collects elapsed nanoseconds. Both are added to rather than
        * overwritten, so repeated runs sum into one array.
        */
       private static  class TestResourceEstimator implements ResourceEstimator {

       final Counter<IIII_Result> counter;

       public TestResourceEstimator(Counter<IIII_Result> counter) {
           this.counter = counter;
       }

       @Override
       public void runWith(int size, long[] result) {
           // t1 holds the nano clock and t2 the allocation counter. The closing pair mirrors this:
           // t2_ is the clock and t1_ is the allocation counter, so result[0] gains t1_ - t2 and
           // result[1] gains t2_ - t1.
           long t1 = System.nanoTime();
           long t2 = AllocProfileSupport.getAllocatedBytes();

           L1_L1__S1__S1__S1_L1_Test[] ss = new  L1_L1__S1__S1__S1_L1_Test[size];
           IIII_Result[] rs = new IIII_Result[size];
           // Every slot gets a fresh test and result, so all four resource threads see the same
           // pair at each index.
           for (int i = 0; i < size; i++) {
        	   L1_L1__S1__S1__S1_L1_Test s = new  L1_L1__S1__S1__S1_L1_Test();
             IIII_Result r = new IIII_Result();
             ss[i] = s;
             rs[i] = r;
           }
           LongThread actor1, actor2, actor3, actor4;
           actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
           actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
           actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
           actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

           actor1.start();
           actor2.start();
           actor3.start();
           actor4.start();

           // result[0] here gains each actor's own allocation delta, on top of the whole-run delta
           // added at the end. An interrupted join skips that actor's result and purge, and the
           // remaining joins still run.
           try { actor1.join(); result[0] += actor1.result(); actor1.purge(); } catch (InterruptedException e) { }
           try { actor2.join(); result[0] += actor2.result(); actor2.purge(); } catch (InterruptedException e) { }
           try { actor3.join(); result[0] += actor3.result(); actor3.purge(); } catch (InterruptedException e) { }
           try { actor4.join(); result[0] += actor4.result(); actor4.purge(); } catch (InterruptedException e) { }

           // The arbiter runs for every index only after all four joins, and all arbiter calls
           // finish before any record.
           for (int i = 0; i < size; i++) {
               ss[i].arbiter(rs[i]);
           }
           for (int i = 0; i < size; i++) {
             counter.record(rs[i], 1);
           }

           long t2_ = System.nanoTime();
           long t1_ = AllocProfileSupport.getAllocatedBytes();
           result[0] += (t1_ - t2);
           result[1] += (t2_ - t1);
       }
     }

     /**
      * config.adjustStrideCount drives the estimator, and every outcome the estimator records
      * lands in the sanity-check counter.
      */
     private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
       ResourceEstimator estimator = new TestResourceEstimator(counter);
       config.adjustStrideCount(estimator);
     }


    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
    	int totalSize = config.strideSize * config.strideCount;
    	L1_L1__S1__S1__S1_L1_Test[] ss = new  L1_L1__S1__S1__S1_L1_Test[totalSize];
    	IIII_Result[] rs = new IIII_Result[totalSize];
        for (int i = 0; i < totalSize; i++) {
            ss[i] =  new  L1_L1__S1__S1__S1_L1_Test();
            rs[i] = new IIII_Result();
        }

        // The first WorkerSync is built with stopping false and a party count of 4. This matches
        // the four threads and the step of 4 that each thread adds to its checkpoint per stride.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before any worker starts, because workers copy control.stopping into each later
        // WorkerSync they build.
        control.stopping = false;
        if (config.localAffinity) {
            try {
              AffinitySupport.tryBind();
            } catch (Exception e) {
              // do not care, best effort
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : threads) {
          t.start();
        }

        // With time zero or less, the flag is set at once. Because the first WorkerSync always has
        // stopping false, each worker still runs at least two full rounds.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers see this only through a later WorkerSync built from it, so it takes effect at a
        // round boundary, not mid-stride.
        control.stopping = true;
        return threads;
    }
    
        /**
         * Final pass with no reset: calls arbiter and then record for indices from (index *
         * totalSize) / 4 up to ((index + 1) * totalSize) / 4. With totalSize 10, the four ranges
         * are 0-2, 2-5, 5-7 and 7-10. Neighbouring indices share a boundary, so the whole array is
         * covered once. Assumes 4 * totalSize fits in an int. s is not used.
         */
        public static void evbelix_ni_consume_final(Counter<IIII_Result> r, L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, L1_L1__S1__S1__S1_L1_Test s, int totalSize, int index) {
        int from = (index * totalSize) / 4;
        int to = ((index + 1) * totalSize) / 4;
        for (int i = from; i < to; i++) {
        	IIII_Result res = rs[i];
            ss[i].arbiter(res);
            r.record(res, 1);
        }
    }

        /**
         * Same quarter split as evbelix_ni_consume_final, but after recording it clears the test's
         * x1 and the result's r1 to r4 so the next round starts from zero. Record comes before the
         * zeroing, so the counter is handed the values the actors and arbiter produced.
         */
        public static void evbelix_consume_reinit(Counter<IIII_Result> r, L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, L1_L1__S1__S1__S1_L1_Test s, int totalSize, int index) {
        int from = (index * totalSize) / 4;
        int to = ((index + 1) * totalSize) / 4;
        for (int i = from; i < to; i++) {
        	IIII_Result res = rs[i];
            L1_L1__S1__S1__S1_L1_Test sc = ss[i];
            sc.arbiter(res);
            sc.x1 = 0;
            r.record(res, 1);
            res.r1 = res.r2 = res.r3 = res.r4 = 0;
        }
    }
    /**
     * Worker for actor1, one of four sharing the same arrays. Index 0 picks its affinity slot and
     * its quarter in the consume steps. internalRun always passes null for test.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
    	L1_L1__S1__S1__S1_L1_Test[] ss;
    	IIII_Result[] rs;
        L1_L1__S1__S1__S1_L1_Test test;

        public EvbelixThread_actor1(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, L1_L1__S1__S1__S1_L1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round walks every stride in order and, after each stride, waits on that round's
         * WorkerSync at checkpoint 4, 8, 12 and so on. With strideCount 5, the last wait is at 20.
         * The counter is owned by this thread alone and is returned once the loop breaks.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int chunkSize = config.strideSize;
            Counter<IIII_Result> count = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so every stride wait and the stopping check use the same
                // instance even if another thread publishes a new one meanwhile.
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int off = 0; off < totalSize; off += chunkSize) {
                    evbelix_stride_actor1(off, off + chunkSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                // stopping is checked only after every stride is done. On the last round the
                // results go through evbelix_ni_consume_final instead, which does not reset them.
                if (s.stopping) {
                    break;
                }
                // Only quarter 0 is judged and reset here; the other three threads handle the
                // other quarters of the shared arrays.
                evbelix_consume_reinit(count, ss, rs, test, totalSize, 0);
                // Only the caller for which tryStartUpdate returns true builds the next
                // WorkerSync, taking the current control.stopping. Once that value is true, the
                // round run on the new instance is the last one.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            evbelix_ni_consume_final(count, ss, rs, test, totalSize, 0);
            return count;
        }

        /**
         * Calls actor1 with the paired result for each index in [from, to). to is off +
         * strideSize, so totalSize is walked in whole strides.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L1__S1__S1__S1_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
            	L1_L1__S1__S1__S1_L1_Test s = ss[i];
            	IIII_Result r = rs[i];
                int nonBlank = r.evbelix_trap;
                s.actor1(r);
            }
        }

		/**
		 * Drops the array references once the run is over; running the iteration again after this
		 * would dereference null arrays.
		 */
		@Override
		public void purge() {
			ss = null;
            rs = null;
            test = null;
		}
    }

    /**
     * Like the actor1 worker but calls actor2 without a result, binds to affinity slot 1 and
     * consumes the second quarter.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
    	L1_L1__S1__S1__S1_L1_Test[] ss;
    	IIII_Result[] rs;
        L1_L1__S1__S1__S1_L1_Test test;

        public EvbelixThread_actor2(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, L1_L1__S1__S1__S1_L1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1. Because every worker adds 4 per stride, all four must
         * walk the same number of strides for the checkpoints to line up.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int chunkSize = config.strideSize;
            Counter<IIII_Result> count = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int off = 0; off < totalSize; off += chunkSize) {
                    evbelix_stride_actor2(off, off + chunkSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    break;
                }
                evbelix_consume_reinit(count, ss, rs, test, totalSize, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            evbelix_ni_consume_final(count, ss, rs, test, totalSize, 1);
            return count;
        }

        /**
         * actor2 takes no result, so only ss is walked here.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L1__S1__S1__S1_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
            	L1_L1__S1__S1__S1_L1_Test s = ss[i];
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
     * Like the actor2 worker but calls actor3, binds to affinity slot 2 and consumes the third
     * quarter.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
    	L1_L1__S1__S1__S1_L1_Test[] ss;
    	IIII_Result[] rs;
        L1_L1__S1__S1__S1_L1_Test test;

        public EvbelixThread_actor3(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, L1_L1__S1__S1__S1_L1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int chunkSize = config.strideSize;
            Counter<IIII_Result> count = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int off = 0; off < totalSize; off += chunkSize) {
                    evbelix_stride_actor3(off, off + chunkSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    break;
                }
                evbelix_consume_reinit(count, ss, rs, test, totalSize, 2);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            evbelix_ni_consume_final(count, ss, rs, test, totalSize, 2);
            return count;
        }

        /**
         * actor3 also takes no result and walks only ss.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L1__S1__S1__S1_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
            	L1_L1__S1__S1__S1_L1_Test s = ss[i];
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
     * Like the actor1 worker but calls actor4 with the paired result, binds to affinity slot 3 and
     * consumes the last quarter, which runs up to totalSize.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
    	L1_L1__S1__S1__S1_L1_Test[] ss;
    	IIII_Result[] rs;
        L1_L1__S1__S1__S1_L1_Test test;

        public EvbelixThread_actor4(L1_L1__S1__S1__S1_L1_Test[] ss, IIII_Result[] rs, L1_L1__S1__S1__S1_L1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round and checkpoint sequence as the other three workers. Index 3 makes its consume
         * range end at (4 * totalSize) / 4, which is totalSize itself.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int chunkSize = config.strideSize;
            Counter<IIII_Result> count = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int off = 0; off < totalSize; off += chunkSize) {
                    evbelix_stride_actor4(off, off + chunkSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    break;
                }
                evbelix_consume_reinit(count, ss, rs, test, totalSize, 3);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            evbelix_ni_consume_final(count, ss, rs, test, totalSize, 3);
            return count;
        }

        /**
         * actor4 writes into the paired result as actor1 does, so both threads share each
         * IIII_Result in a stride.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L1__S1__S1__S1_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
            	L1_L1__S1__S1__S1_L1_Test s = ss[i];
            	IIII_Result r = rs[i];
                int nonBlank = r.evbelix_trap;
                s.actor4(r);
            }
        }

		/**
		 * Clears the shared arrays and test reference after the run, as the other workers' purge
		 * methods do.
		 */
		@Override
		public void purge() {
			ss = null;
            rs = null;
            test = null;
		}
    }
}
