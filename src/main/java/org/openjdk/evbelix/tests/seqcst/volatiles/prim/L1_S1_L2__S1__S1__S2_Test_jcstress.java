/*
 * Runs the four actor methods of L1_S1_L2__S1__S1__S2_Test at the same time on shared arrays of
 * test instances and IIII_Result objects, and tallies the outcomes that the test's arbiter leaves
 * in each result. sanityCheck runs every actor once on a single instance and rethrows any thread
 * failure. It then hands a TestResourceEstimator to config.adjustStrideCount, so trial batches can
 * be timed and their allocation measured. internalRun allocates strideSize * strideCount entries,
 * starts four worker threads, sleeps for config.time milliseconds and raises control.stopping.
 * Each worker walks the whole array stride by stride, meeting the others at checkpoints on the
 * shared WorkerSync. Between passes each worker arbitrates, records and resets only its own
 * quarter of the entries.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

public final  class L1_S1_L2__S1__S1__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIII_Result> {
   /**
    * All four workers share this as their barrier for the current pass. Each worker copies it into
    * a local at the top of every pass, and the worker that wins tryStartUpdate replaces it.
    * Because the field is volatile, the other workers see the replacement on their next read.
    */
   volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;


   public L1_S1_L2__S1__S1__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
      super(config);
   }

   /**
    * The API check runs before the resource check. An exception from any actor in the first check
    * leaves this method before config.adjustStrideCount is reached.
    */
   public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
      evbelix_sanityCheck_API(counter);
      evbelix_sanityCheck_Resource(counter);
   }

   /**
    * Four threads share one test instance and one result, and each calls its actor exactly once.
    * The single outcome is then arbitrated and recorded with weight 1 into the caller's counter.
    */
   private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test test = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test();
      org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
      // The first constructor argument is passed as null. The wrapper's internalRun uses only s
      // and r.
      org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null,test,r);
      org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null,test,r);
      org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null,test,r);
      org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null,test,r);
      // All four threads are started before any join so that the actors can overlap. They are then
      // joined one at a time in fixed order, so a failure in t1 is rethrown before t2 to t4 are
      // joined or purged.
      t1.start();
      t2.start();
      t3.start();
      t4.start();
      t1.join();
      // A non-null throwable() is rethrown as is. This ends the check before arbiter and record
      // run.
      if (t1.throwable() != null) {
         throw t1.throwable();
      }
      // Once the thread has finished, purge nulls its references to the test and the result.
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
      // arbiter runs only after all four joins have returned. Thread.join orders each actor's
      // writes to test and r before this call.
      test.arbiter(r);
      counter.record(r,1L);
   }

   /**
    * This wrapper is used only by the API check and calls actor1 once with the shared result.
    * Among the four actors, actor1 is the only one given the result argument.
    */
   private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test t;

      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test s;

      org.openjdk.evbelix.infra.results.IIII_Result r;

      public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test t,org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test s,org.openjdk.evbelix.infra.results.IIII_Result r) {
         super("EvbelixThread_APICheck_actor1");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      public void internalRun() {
         s.actor1(r);
      }

      public void purge() {
         t = null;
         s = null;
         r = null;
      }
   }

   /**
    * This has the same shape as the actor1 wrapper, but actor2 takes no argument. Here r is stored
    * only so that purge can clear it.
    */
   private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test t;

      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test s;

      org.openjdk.evbelix.infra.results.IIII_Result r;

      public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test t,org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test s,org.openjdk.evbelix.infra.results.IIII_Result r) {
         super("EvbelixThread_APICheck_actor2");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      public void internalRun() {
         s.actor2();
      }

      public void purge() {
         t = null;
         s = null;
         r = null;
      }
   }

   /**
    * This is the same wrapper for actor3, which also takes no argument, so r is held only for
    * purge.
    */
   private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test t;

      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test s;

      org.openjdk.evbelix.infra.results.IIII_Result r;

      public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test t,org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test s,org.openjdk.evbelix.infra.results.IIII_Result r) {
         super("EvbelixThread_APICheck_actor3");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      public void internalRun() {
         s.actor3();
      }

      public void purge() {
         t = null;
         s = null;
         r = null;
      }
   }

   /**
    * This is the same wrapper for actor4, which takes no argument, so r is held only for purge.
    */
   private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test t;

      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test s;

      org.openjdk.evbelix.infra.results.IIII_Result r;

      public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test t,org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test s,org.openjdk.evbelix.infra.results.IIII_Result r) {
         super("EvbelixThread_APICheck_actor4");
         this.t = t;
         this.s = s;
         this.r = r;
      }

      public void internalRun() {
         s.actor4();
      }

      public void purge() {
         t = null;
         s = null;
         r = null;
      }
   }

   /**
    * The config is handed an estimator bound to the counter given to sanityCheck. Any trial batch
    * it runs through runWith records its outcomes into that same counter.
    */
   private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
      config.adjustStrideCount(new TestResourceEstimator(counter));
   }

   /**
    * This thread runs actor1 over the first size entries of the shared arrays. It returns the
    * difference between two AllocProfileSupport.getAllocatedBytes readings taken around that loop,
    * which runWith adds to out[0].
    */
   private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss;

      org.openjdk.evbelix.infra.results.IIII_Result[] rs;

      int size;

      public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss,org.openjdk.evbelix.infra.results.IIII_Result[] rs,int size) {
         super("EvbelixThread_ResourceCheck_actor1");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      public long internalRun() {
         long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor1(ss,rs,size);
         long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
         return after - before;
      }

      /**
       * ss[i] is paired with rs[i]. size must not exceed either array's length; runWith builds
       * both arrays with exactly size slots.
       */
      private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss,org.openjdk.evbelix.infra.results.IIII_Result[] rs,int size) {
         for (int i = 0; i < size; i++) {
            ss[i].actor1(rs[i]);
         }
      }

      /**
       * purge clears both array references. size holds no reference and is left as is.
       */
      public void purge() {
         ss = null;
         rs = null;
      }
   }

   /**
    * This does the same as the actor1 check thread but calls actor2, which takes no result. rs is
    * held only for purge to clear.
    */
   private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss;

      org.openjdk.evbelix.infra.results.IIII_Result[] rs;

      int size;

      public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss,org.openjdk.evbelix.infra.results.IIII_Result[] rs,int size) {
         super("EvbelixThread_ResourceCheck_actor2");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      public long internalRun() {
         long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor2(ss,rs,size);
         long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
         return after - before;
      }

      private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss,org.openjdk.evbelix.infra.results.IIII_Result[] rs,int size) {
         for (int i = 0; i < size; i++) {
            ss[i].actor2();
         }
      }

      public void purge() {
         ss = null;
         rs = null;
      }
   }

   /**
    * This does the same as the actor1 check thread but calls actor3, which takes no result.
    */
   private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss;

      org.openjdk.evbelix.infra.results.IIII_Result[] rs;

      int size;

      public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss,org.openjdk.evbelix.infra.results.IIII_Result[] rs,int size) {
         super("EvbelixThread_ResourceCheck_actor3");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      public long internalRun() {
         long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor3(ss,rs,size);
         long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
         return after - before;
      }

      private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss,org.openjdk.evbelix.infra.results.IIII_Result[] rs,int size) {
         for (int i = 0; i < size; i++) {
            ss[i].actor3();
         }
      }

      public void purge() {
         ss = null;
         rs = null;
      }
   }

   /**
    * This does the same as the actor1 check thread but calls actor4, which takes no result.
    */
   private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss;

      org.openjdk.evbelix.infra.results.IIII_Result[] rs;

      int size;

      public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss,org.openjdk.evbelix.infra.results.IIII_Result[] rs,int size) {
         super("EvbelixThread_ResourceCheck_actor4");
         this.ss = ss;
         this.rs = rs;
         this.size = size;
      }

      public long internalRun() {
         long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
         evbelix_check_actor4(ss,rs,size);
         long after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
         return after - before;
      }

      private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss,org.openjdk.evbelix.infra.results.IIII_Result[] rs,int size) {
         for (int i = 0; i < size; i++) {
            ss[i].actor4();
         }
      }

      public void purge() {
         ss = null;
         rs = null;
      }
   }

   /**
    * runWith measures one trial batch. It builds fresh instances, runs all four actors over them
    * on separate threads, then arbitrates and records every result into the shared counter.
    */
   private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
      final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter;

      public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) {
         this.counter = counter;
      }

      /**
       * out needs at least two slots, and values are added rather than assigned. out[0] collects
       * each thread's own allocation delta plus this call's overall before/after delta. out[1]
       * collects the elapsed nanoseconds of the whole call, including setup, threads, arbitration
       * and recording. With size 3, each actor runs three times, arbiter runs three times and the
       * counter gains three records of weight 1. With size 0, the threads do no actor calls.
       */
      public void runWith(int size, long[] out) {
         long nanoBefore = System.nanoTime();
         long heapBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
         // Each index gets its own test and result, so all four threads act on index i together
         // but never share an instance across indexes.
         org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[size];
         org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
         for (int i = 0; i < size; i++) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test();
            org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
            ss[i] = s;
            rs[i] = r;
         }
         org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss,rs,size);
         org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss,rs,size);
         org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss,rs,size);
         org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss,rs,size);
         t1.start();
         t2.start();
         t3.start();
         t4.start();
         // An InterruptedException from a join is swallowed. That thread's byte count is not added
         // and the thread is not purged, and the method goes on to the next thread.
         try {
            t1.join();
            out[0] += t1.result();
            t1.purge();
         } catch (InterruptedException e) {
         }
         try {
            t2.join();
            out[0] += t2.result();
            t2.purge();
         } catch (InterruptedException e) {
         }
         try {
            t3.join();
            out[0] += t3.result();
            t3.purge();
         } catch (InterruptedException e) {
         }
         try {
            t4.join();
            out[0] += t4.result();
            t4.purge();
         } catch (InterruptedException e) {
         }
         // Arbitration starts only after the join sequence, so on normal completion each arbiter
         // call follows all four actors' calls for that index.
         for (int i = 0; i < size; i++) {
            ss[i].arbiter(rs[i]);
         }
         for (int i = 0; i < size; i++) {
            counter.record(rs[i],1L);
         }
         // Both end readings come after recording, so the counter updates count toward both
         // totals.
         long nanoAfter = System.nanoTime();
         long heapAfter = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
         out[0] += heapAfter - heapBefore;
         out[1] += nanoAfter - nanoBefore;
      }

   }

   /**
    * This builds the shared arrays, starts the four workers and, once the run time has passed and
    * control.stopping is set, returns them still running. Each worker's Counter is produced by its
    * own internalRun.
    */
   public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> internalRun() {
      // This is the worker count. It sizes the first WorkerSync and the thread list, and matches
      // the literal 4 used in the workers and in the consume helpers.
      int roleNum = 4;
      // This is the number of entries per pass. For example, strideSize 5 and strideCount 8 give
      // 40 entries, and all four actors touch each one once per pass.
      int size = config.strideSize * config.strideCount;
      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[size];
      org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
      // Every entry gets its own test instance and result before any worker starts. All workers
      // and all passes reuse these same objects.
      for (int i = 0; i < size; i++) {
         ss[i] = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test();
         rs[i] = new org.openjdk.evbelix.infra.results.IIII_Result();
      }
      // The first WorkerSync gets false as its first argument. Later ones are built by a worker
      // from control.stopping.
      workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, roleNum, config.spinLoopStyle);
      // The flag is cleared before any worker starts, because a worker that builds the next
      // WorkerSync copies this flag into it.
      control.stopping = false;
      // Any Exception from tryBind is swallowed, and the run continues either way.
      if (config.localAffinity) {
         try {
            org.openjdk.evbelix.os.AffinitySupport.tryBind();
         } catch (Exception e) {

         }
      }
      java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> threads = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>>(roleNum);
      // All four workers share the same ss and rs arrays. The third argument is null, and the
      // workers only ever clear their test field.
      threads.add(new EvbelixThread_actor1(ss,rs,null));
      threads.add(new EvbelixThread_actor2(ss,rs,null));
      threads.add(new EvbelixThread_actor3(ss,rs,null));
      threads.add(new EvbelixThread_actor4(ss,rs,null));
      for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> t : threads) {
         t.start();
      }
      // An interrupted sleep is ignored and stopping is raised at once. With time 0 or less there
      // is no sleep at all.
      if (config.time > 0) {
         try {
            java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
         } catch (InterruptedException e) {

         }
      }
      // Worker loops never read control.stopping directly. Its only use there is as the first
      // argument of the next WorkerSync, so workers can keep running passes after this line, and
      // the returned threads are still live.
      control.stopping = true;
      return threads;
   }

   /**
    * This is the worker for role 0. Every pass it runs actor1, with each entry's result, over all
    * entries, and between passes it consumes the first quarter of the entries.
    */
   public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss;

      org.openjdk.evbelix.infra.results.IIII_Result[] rs;

      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test test;

      public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss,org.openjdk.evbelix.infra.results.IIII_Result[] rs,org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test test) {
         super("EvbelixThread_actor1");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
         return evbelix_iteration_actor1();
      }

      /**
       * Each pass walks all size entries stride by stride, with a checkpoint after each stride.
       * Between passes the worker handles only entries role*size/4 up to (role+1)*size/4, so the
       * four workers together cover each entry once. For role 0 with size 10, that is entries 0
       * and 1.
       */
      private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor1() {
         int role = 0;
         int size = config.strideSize * config.strideCount;
         int strideSz = config.strideSize;
         org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
         if (config.localAffinity) {
            // The thread binds using the localAffinityMap entry at its role index, so the map
            // needs an entry for each of the four roles.
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[role]);
         }
         while (true) {
            // The field is read once per pass, so the whole pass uses one WorkerSync even if
            // another worker replaces the field during the pass.
            org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
            int cis = 0;
            int chunk = size;
            for (int strideStart = 0; strideStart < chunk; strideStart += strideSz) {
               evbelix_stride_actor1(strideStart, (strideStart + strideSz));
               // cis rises by 4 per stride, one per worker. With strideCount 3 it goes 4, 8, 12,
               // and every worker passes that same sequence to the same sync.
               cis += 4;
               sync.awaitCheckpoint(cis);
            }
            // do we have to stop?
            if (sync.stopping) {
               // On the last pass this quarter is arbitrated and recorded without being reset,
               // since no later pass reuses it.
               evbelix_ni_consume_final(counter, ss, rs, null, size, role);
               break;
            }
            // This worker's quarter is arbitrated, recorded and zeroed so the next pass starts
            // from cleared fields. The other quarters are left to their own workers.
            evbelix_consume_reinit(counter, ss, rs, null, size, role);
            // Only a worker for which tryStartUpdate returns true installs the next WorkerSync,
            // built from control.stopping as it is now. Every worker calls postUpdate on the old
            // sync, whether it won or not.
            if (sync.tryStartUpdate()) {
               workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
         }
         return counter;
      }

      /**
       * This runs actor1 on entries from start up to end. strideStart is always a multiple of
       * strideSize below size, and size is a whole number of strides, so end never exceeds size.
       * For example, strideSize 4 and size 12 give the ranges 0 to 4, 4 to 8 and 8 to 12.
       */
      private void evbelix_stride_actor1(int start, int end) {
         org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss = this.ss;
         org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
         for (int i = start; i < end; i++) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test s = ss[i];
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
            // touch the result's trap field before calling the actor
            int ph = r.evbelix_trap;
            s.actor1(r);
         }
      }

      public void purge() {
         ss = null;
         rs = null;
         test = null;
      }
   }

   /**
    * This is the worker for role 1. It uses the same pass and checkpoint scheme as the actor1
    * worker, but actor2 takes no result, so rs is read only by the consume helpers.
    */
   public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss;

      org.openjdk.evbelix.infra.results.IIII_Result[] rs;

      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test test;

      public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss,org.openjdk.evbelix.infra.results.IIII_Result[] rs,org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test test) {
         super("EvbelixThread_actor2");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
         return evbelix_iteration_actor2();
      }

      private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor2() {
         // Role 1 selects the second quarter. With size 10 that is entries 2 to 4, from start 10/4
         // = 2 to end 20/4 = 5.
         int role = 1;
         int size = config.strideSize * config.strideCount;
         int strideSz = config.strideSize;
         org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
         if (config.localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[role]);
         }
         while (true) {
            org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
            int cis = 0;
            int chunk = size;
            for (int strideStart = 0; strideStart < chunk; strideStart += strideSz) {
               evbelix_stride_actor2(strideStart, (strideStart + strideSz));
               cis += 4;
               sync.awaitCheckpoint(cis);
            }
            // do we have to stop?
            if (sync.stopping) {
               evbelix_ni_consume_final(counter, ss, rs, null, size, role);
               break;
            }
            evbelix_consume_reinit(counter, ss, rs, null, size, role);
            if (sync.tryStartUpdate()) {
               workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
         }
         return counter;
      }

      /**
       * This runs actor2 on each entry in the stride. The rs local is not read here.
       */
      private void evbelix_stride_actor2(int start, int end) {
         org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss = this.ss;
         org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
         for (int i = start; i < end; i++) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test s = ss[i];
            s.actor2();
         }
      }

      public void purge() {
         ss = null;
         rs = null;
         test = null;
      }
   }

   /**
    * This is the worker for role 2. It uses the same scheme as the other workers, calling actor3
    * with no result.
    */
   public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss;

      org.openjdk.evbelix.infra.results.IIII_Result[] rs;

      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test test;

      public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss,org.openjdk.evbelix.infra.results.IIII_Result[] rs,org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test test) {
         super("EvbelixThread_actor3");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
         return evbelix_iteration_actor3();
      }

      private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor3() {
         // Role 2 selects the third quarter. With size 10 that is entries 5 and 6, from start 20/4
         // = 5 to end 30/4 = 7.
         int role = 2;
         int size = config.strideSize * config.strideCount;
         int strideSz = config.strideSize;
         org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
         if (config.localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[role]);
         }
         while (true) {
            org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
            int cis = 0;
            int chunk = size;
            for (int strideStart = 0; strideStart < chunk; strideStart += strideSz) {
               evbelix_stride_actor3(strideStart, (strideStart + strideSz));
               cis += 4;
               sync.awaitCheckpoint(cis);
            }
            // do we have to stop?
            if (sync.stopping) {
               evbelix_ni_consume_final(counter, ss, rs, null, size, role);
               break;
            }
            evbelix_consume_reinit(counter, ss, rs, null, size, role);
            if (sync.tryStartUpdate()) {
               workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
         }
         return counter;
      }

      private void evbelix_stride_actor3(int start, int end) {
         org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss = this.ss;
         org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
         for (int i = start; i < end; i++) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test s = ss[i];
            s.actor3();
         }
      }

      public void purge() {
         ss = null;
         rs = null;
         test = null;
      }
   }

   /**
    * This is the worker for role 3. It uses the same scheme as the other workers, calling actor4
    * with no result.
    */
   public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss;

      org.openjdk.evbelix.infra.results.IIII_Result[] rs;

      org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test test;

      public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss,org.openjdk.evbelix.infra.results.IIII_Result[] rs,org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test test) {
         super("EvbelixThread_actor4");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
      }

      public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
         return evbelix_iteration_actor4();
      }

      private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor4() {
         // Role 3 selects the last quarter, whose end is always exactly size. With size 10 that is
         // entries 7 to 9, from start 30/4 = 7 to end 40/4 = 10.
         int role = 3;
         int size = config.strideSize * config.strideCount;
         int strideSz = config.strideSize;
         org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
         if (config.localAffinity) {
            org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[role]);
         }
         while (true) {
            org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
            int cis = 0;
            int chunk = size;
            for (int strideStart = 0; strideStart < chunk; strideStart += strideSz) {
               evbelix_stride_actor4(strideStart, (strideStart + strideSz));
               cis += 4;
               sync.awaitCheckpoint(cis);
            }
            // do we have to stop?
            if (sync.stopping) {
               evbelix_ni_consume_final(counter, ss, rs, null, size, role);
               break;
            }
            evbelix_consume_reinit(counter, ss, rs, null, size, role);
            if (sync.tryStartUpdate()) {
               workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
         }
         return counter;
      }

      private void evbelix_stride_actor4(int start, int end) {
         org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss = this.ss;
         org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
         for (int i = start; i < end; i++) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test s = ss[i];
            s.actor4();
         }
      }

      public void purge() {
         ss = null;
         rs = null;
         test = null;
      }
   }

   /**
    * This arbitrates each entry in the roleNum slice and records its result with weight 1, leaving
    * the fields uncleared. With integer division, each slice ends where the next begins. For size
    * 10, roles 0 to 3 get 2, 3, 2 and 3 entries, 10 in all, with none counted twice.
    */
   public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test test, int size, int roleNum) {
      int start = roleNum * size / 4;
      int end = (roleNum + 1) * size / 4;
      for (int i = start; i < end; i++) {
         org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
         ss[i].arbiter(r);
         counter.record(r, 1);
         
      }
   }

   /**
    * This uses the same slice as the final consume, but between passes. arbiter runs first, while
    * x1 and x2 still hold this pass's values.
    */
   public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test test, int size, int roleNum) {
      int start = roleNum * size / 4;
      int end = (roleNum + 1) * size / 4;
      for (int i = start; i < end; i++) {
         org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
         org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S1_L2__S1__S1__S2_Test s = ss[i];
         s.arbiter(r);
         // The test's x1 and x2 are zeroed after arbiter has read this pass's state, so the next
         // pass's actors start from zero.
         s.x1 = 0;
         s.x2 = 0;
         // record comes before the result fields are zeroed; if these steps were swapped, the
         // tally would see the cleared values instead of this pass's outcome.
         counter.record(r, 1);
         // r1 to r4 are cleared after recording, so each pass's result starts from zero.
         r.r1 = 0;
         r.r2 = 0;
         r.r3 = 0;
         r.r4 = 0;
         
      }
   }

}
