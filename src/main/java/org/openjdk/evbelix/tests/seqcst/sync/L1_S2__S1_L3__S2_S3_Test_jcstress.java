/*
 * Runs the test's three actors on their own threads and counts the arbiter's results. The sanity
 * check first runs each actor once on a single shared instance and rethrows any failure. It then
 * passes an estimator to the config that times batches of a given size. The main run allocates
 * strideSize * strideCount instances and starts three workers, then sleeps for config.time before
 * raising the stop flag. Each worker runs its actor over every instance one stride at a time,
 * waits on a shared WorkerSync after each stride, then scores and resets its own third of the
 * instances; one worker also installs the next round's WorkerSync.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;

public final class L1_S2__S1_L3__S2_S3_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIIII_Result> {
   /**
    * This is the barrier shared by all workers for the current round. A new object replaces it
    * each round, and being volatile lets every worker see the new one when it starts its next
    * round.
    */
   volatile WorkerSync workerSync;
   public L1_S2__S1_L3__S2_S3_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
      super(config);
      
   }
   
   @Override
   public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
      // The API check runs first and throws if any actor fails, so the resource estimator only
      // runs after a clean single iteration.
      evbelix_sanityCheck_API(counter);
      evbelix_sanityCheck_Resource(counter);
   }
   
      private static 
      class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
         /**
          * s is the one instance all three API-check threads run against, so their actors really
          * do share x1, x2 and x3.
          */
         org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test t, s;
         org.openjdk.evbelix.infra.results.IIIII_Result r;
         
         public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
          * This is called only after the thread has been joined, and drops the thread's references
          * to the instance and the result.
          */
         @Override
         public void purge() {
            t = null;
            s = null;
            r = null;
         }
      }
      
      private static 
      class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
         org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test t, s;
         org.openjdk.evbelix.infra.results.IIIII_Result r;
         
         public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
         }
         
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
      
      private static 
      class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
         org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test t, s;
         org.openjdk.evbelix.infra.results.IIIII_Result r;
         
         public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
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
    * One instance and one result are shared by all three threads. All threads start before any
    * join, so the actors can overlap. Joins happen in order, and the arbiter runs only after all
    * three, so it reads the final x1, x2 and x3. Exactly one result is recorded.
    */
   private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
      org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test s = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test();
      org.openjdk.evbelix.infra.results.IIIII_Result r = new org.openjdk.evbelix.infra.results.IIIII_Result();
      VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
      VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
      VoidThread a3 = new EvbelixThread_APICheck_actor3(null, s, r);
      a1.start();
      a2.start();
      a3.start();
      a1.join();
      // A failure is rethrown before purge, and it ends the check at once, so a later thread's
      // failure is reported only if the earlier ones succeeded.
      if (a1.throwable() != null) { throw a1.throwable(); } a1.purge();
      a2.join();
      if (a2.throwable() != null) { throw a2.throwable(); } a2.purge();
      a3.join();
      if (a3.throwable() != null) { throw a3.throwable(); } a3.purge();
      s.arbiter(r);
      counter.record(r, 1L);
   }
   
      /**
       * This check thread runs one actor over every instance in a batch. It returns the difference
       * between AllocProfileSupport.getAllocatedBytes() readings taken just before and just after
       * that loop.
       */
      private static 
      class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
         org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[] ss;
         org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
         int size;
         
         public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
         }
      
         @Override
         public long internalRun() {
            long bytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // For example, readings of 1000 before and 1400 after return 400.
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - bytes;
         }
      
         /**
          * Index c pairs instance c with result c, so each trial keeps its reads separate from
          * every other trial.
          */
         private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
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
      
      private static 
      class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
         org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[] ss;
         org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
         int size;
         
         public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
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
      
         private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
      		for (int c = 0; c < size; c++) {
      		   ss[c].actor2(rs[c]);
      		}
         }
         
         @Override
         public void purge() {
            ss = null;
            rs = null;
         }
      }
      
      private static 
      class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
         org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[] ss;
         org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
         int size;
         
         public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
         }
      
         @Override
         public long internalRun() {
            long bytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - bytes;
         }
      
         /**
          * actor3 takes no result, so only the instance array is indexed here.
          */
         private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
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
       * runWith adds into obsNano. Slot 0 gets each thread's allocation delta plus the whole
       * batch's allocation delta, and slot 1 gets the batch's elapsed nanoseconds. Every result is
       * recorded into the counter it was built with.
       */
      private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
         final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter;
         
         public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) {
            this.counter = counter;
         }
         
         @Override
         public void runWith(int size, long[] obsNano) {
            long t1, t2, m1, m2;
            
            // The time and allocation readings bracket the whole batch: allocating the instances,
            // the three actor passes, the arbiter pass and the recording.
            t1   = System.nanoTime();
            m1   = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            
            // Every call allocates fresh instances and results, so a batch never sees x1, x2 or x3
            // left over from an earlier call.
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[size]; org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[size];
            for (int c = 0; c < size; c++) {
               org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test s = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test(); org.openjdk.evbelix.infra.results.IIIII_Result r = new org.openjdk.evbelix.infra.results.IIIII_Result();
               rs[c] = r;
               ss[c] = s;
            }
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            a1.start();
            a2.start();
            a3.start();
            // Each join is handled separately. An interrupt during one join skips that thread's
            // figure and purge, but the remaining joins still run.
            try {
               a1.join();
               obsNano[0] += a1.result();
               a1.purge();
            } catch (InterruptedException e) {
            
            }
            try {
               a2.join();
               obsNano[0] += a2.result();
               a2.purge();
            } catch (InterruptedException e) {
            
            }
            try {
               a3.join();
               obsNano[0] += a3.result();
               a3.purge();
            } catch (InterruptedException e) {
            
            }
            // The arbiter pass runs after the join sequence, and then each result in the batch is
            // recorded once.
            for (int c = 0; c < size; c++) {
               ss[c].arbiter(rs[c]);
            }
            
            for (int c = 0; c < size; c++) {
               counter.record(rs[c], 1L);
            }
            t2 = System.nanoTime();
            m2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            
            // For example, m1 = 5000 and m2 = 9000 add 4000 to slot 0, and t2 - t1 goes into slot
            // 1.
            obsNano[0] += m2 - m1;
            obsNano[1] += t2 - t1;
         }
      }
   private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter) throws Throwable {
      // The estimator records into the same counter the API check used.
      config.adjustStrideCount(new TestResourceEstimator(counter));
   }
   
   @Override
   public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>> internalRun() {
      // For example, strideSize 4 and strideCount 3 give 12 instances. Every worker runs its actor
      // over all 12, four per stride.
      final int __strideSize = config.strideSize;
      final int __strideCount = config.strideCount;
      final int __totalSize = __strideSize * __strideCount;
      
      
      // Every instance and result is allocated before any worker starts. Index i is one trial that
      // all three actors share.
      final org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[__totalSize];
      final org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[__totalSize];
      for (int i = 0; i < __totalSize; i++) {
         ss[i] = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test();
         rs[i] = new org.openjdk.evbelix.infra.results.IIIII_Result();
      }
      
      // The first round's barrier is built with false, so that round never ends the run. The 3
      // matches the three worker threads.
      workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
      // The flag is cleared before the workers start. Each later WorkerSync copies it when a
      // worker builds the next round's barrier.
      control.stopping = false;
      
      
      // A failed bind on the runner thread is ignored. Each worker binds itself later to its own
      // slot of localAffinityMap.
      if (config.localAffinity) {
         try {
            org.openjdk.evbelix.os.AffinitySupport.tryBind();
         } catch (Exception e) {
            /* Ignore. */
         }
      }
      
      java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>> threads = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result>>(3);
      threads.add(new EvbelixThread_actor1(ss, rs, null));
      threads.add(new EvbelixThread_actor2(ss, rs, null));
      threads.add(new EvbelixThread_actor3(ss, rs, null));
      
      for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> t : threads) {
         t.start();
      }
      
      // A time of 0 or less skips the sleep. Stopping takes effect in the first round whose
      // WorkerSync is built after the flag below is set, so the workers still complete at least
      // the first round.
      if (config.time > 0) {
         try {
            java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
         } catch (InterruptedException e) {
            // continue
         }
      }
      
      control.stopping = true;
      // The threads are returned while still running; none is joined here.
      return threads;
   }
   
   /**
    * This is an inner class so it can reach the runner's config, control and workerSync. In the
    * shown code test is always passed as null.
    */
   public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
      org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[] ss;
      org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
      org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test test;
      
      public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test test) {
         super("EvbelixThread_actor1");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }
      
      @Override
      public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
         return evbelix_iteration_actor1();
      }
      
      private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor1() {
         // This must equal the length of the arrays built in internalRun, because the stride loop
         // indexes up to it.
         final int totalSize = config.strideSize * config.strideCount;
         final int strideSize = config.strideSize;
         org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> results = new org.openjdk.evbelix.util.Counter<>();
         
         final boolean localAffinity = config.localAffinity;
         
         if (localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
         }
         
         do {
                // s is read once per round, so if another worker replaces workerSync during this
                // round, this round's checkpoints are unaffected.
                WorkerSync s = workerSync;
            int lastStride = 0;
            int nextStride = 0;
            // With strideSize 4 and totalSize 12, the strides are [0,4), [4,8) and [8,12), and the
            // checkpoints awaited are 3, 6 and 9.
            while (nextStride < totalSize) {

              int strideSt = nextStride;
              nextStride += strideSize;
              evbelix_stride_actor1(strideSt, nextStride);
              // The counter grows by 3 per stride, one for each worker, so after k strides the
              // checkpoint value is 3k.
              lastStride += 3;
              s.awaitCheckpoint(lastStride);
            }
            // The stop flag was fixed when this round's WorkerSync was built, not when
            // control.stopping changed.
            if (s.stopping) {
               // On the final round this worker scores slot 0's third without resetting it, then
               // leaves the loop and returns its counter.
               evbelix_ni_consume_final(results, ss, rs, null, totalSize, 0);
               break;
            } else {
               // Otherwise it scores slot 0's third and resets those instances and results, so the
               // next round starts from zero.
               evbelix_consume_reinit(results, ss, rs, null, totalSize, 0);
            }
            // The worker for which tryStartUpdate returns true installs the next barrier, copying
            // the current control.stopping into it. Every worker then calls postUpdate on the old
            // barrier.
            if (s.tryStartUpdate()) {
               workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
            }
            s.postUpdate();
         } while (true);
         
         return results;
      }
      
      /**
       * Every index in [strideSt, strideEnd) runs actor1, the same range that the other two
       * workers cover in this stride.
       */
      private void evbelix_stride_actor1(int strideSt, int strideEnd) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
      		for (int c = strideSt; c < strideEnd; c++) {
      		    org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test t = ss[c];
      		    org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
                 int trap = r.evbelix_trap;
                 
                 t.actor1(r);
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
    * This worker is the same as the first, but runs actor2, binds to localAffinityMap[1] and
    * scores the middle third as slot 1.
    */
   public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
      org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[] ss;
      org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
      org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test test;
      
      public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test test) {
         super("EvbelixThread_actor2");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }
      
      @Override
      public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
         return evbelix_iteration_actor2();
      }
      
      private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor2() {
         final int totalSize = config.strideSize * config.strideCount;
         final int strideSize = config.strideSize;
         org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> results = new org.openjdk.evbelix.util.Counter<>();
         
         final boolean localAffinity = config.localAffinity;
         
         if (localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
         }
         
         do {
                WorkerSync s = workerSync;
            int lastStride = 0;
            int nextStride = 0;
            while (nextStride < totalSize) {

              int strideSt = nextStride;
              nextStride += strideSize;
              evbelix_stride_actor2(strideSt, nextStride);
              lastStride += 3;
              s.awaitCheckpoint(lastStride);
            }
            if (s.stopping) {
               // Slot 1 scores the middle third, for example [3,6) when totalSize is 10.
               evbelix_ni_consume_final(results, ss, rs, null, totalSize, 1);
               break;
            } else {
               evbelix_consume_reinit(results, ss, rs, null, totalSize, 1);
            }
            if (s.tryStartUpdate()) {
               workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
            }
            s.postUpdate();
         } while (true);
         
         return results;
      }
      
      private void evbelix_stride_actor2(int strideSt, int strideEnd) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
      		for (int c = strideSt; c < strideEnd; c++) {
      		    org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test t = ss[c];
      		    org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
                 int trap = r.evbelix_trap;
                 
                 t.actor2(r);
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
    * This worker runs actor3, binds to localAffinityMap[2] and scores the last third as slot 2.
    */
   public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIIII_Result> {
      org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[] ss;
      org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
      org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test test;
      
      public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test test) {
         super("EvbelixThread_actor3");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }
      
      @Override
      public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> internalRun() {
         return evbelix_iteration_actor3();
      }
      
      private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> evbelix_iteration_actor3() {
         final int totalSize = config.strideSize * config.strideCount;
         final int strideSize = config.strideSize;
         org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> results = new org.openjdk.evbelix.util.Counter<>();
         
         final boolean localAffinity = config.localAffinity;
         
         if (localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
         }
         
         do {
                WorkerSync s = workerSync;
            int lastStride = 0;
            int nextStride = 0;
            while (nextStride < totalSize) {

              int strideSt = nextStride;
              nextStride += strideSize;
              evbelix_stride_actor3(strideSt, nextStride);
              lastStride += 3;
              s.awaitCheckpoint(lastStride);
            }
            if (s.stopping) {
               // Slot 2 takes the last third, which gets any remainder, for example [6,10) when
               // totalSize is 10.
               evbelix_ni_consume_final(results, ss, rs, null, totalSize, 2);
               break;
            } else {
               evbelix_consume_reinit(results, ss, rs, null, totalSize, 2);
            }
            if (s.tryStartUpdate()) {
               workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
            }
            s.postUpdate();
         } while (true);
         
         return results;
      }
      
      private void evbelix_stride_actor3(int strideSt, int strideEnd) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
      		for (int c = strideSt; c < strideEnd; c++) {
      		    org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test t = ss[c];
                 
                 // actor3 writes only x2 and x3, so this pass reads no result.
                 t.actor3();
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
    * Scores one worker's third of the trials, with threadCount as its slot from 0 to 2. With
    * totalSize 10, the slots get [0,3), [3,6) and [6,10). Adjacent slots share each boundary, so
    * every index is scored exactly once.
    */
   public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test t, int totalSize, int threadCount) {
        int strideSt = threadCount * totalSize / 3;
        int strideEnd = (threadCount + 1) * totalSize / 3;
        for (int c = strideSt;  c < strideEnd; c++) {
        
           org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
           // The arbiter runs only after the worker has passed its last checkpoint, and it writes
           // the final x1, x2 and x3 into r3 to r5.
           ss[c].arbiter(r);
           counter.record(r, 1L);
           }
   }
   
   /**
    * Splits the trials into thirds and scores them like the final consume. After scoring, it also
    * sets x1 to x3 and r1 to r5 back to zero, so the next round starts in the same state as a
    * freshly built instance.
    */
   public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test t, int totalSize, int threadCount) {
        int strideSt = threadCount * totalSize / 3;
        int strideEnd = (threadCount + 1) * totalSize / 3;
        for (int c = strideSt;  c < strideEnd; c++) {
        
           org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
           
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S2_S3_Test s = ss[c];
        s.arbiter(r);
        
      // Mix in reinitialization
         s.x1 = 0;
         // The fields are cleared only after the arbiter has read them, so the recorded r3 to r5
         // show this round's values.
         s.x2 = 0;
         s.x3 = 0;

      	counter.record(r, 1L);
      	// Results are cleared only after record has been called for r.
      	r.r1 = 0;
         r.r2 = 0;
         r.r3 = 0;
         r.r4 = 0;
         r.r5 = 0;

           }
   }
   
}
