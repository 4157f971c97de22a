/*
 * Runs four actor methods of a concurrency test on four threads over shared arrays of test objects
 * and LLLL_Result objects, has the test's arbiter finish each result, and counts the outcomes in
 * Counters. sanityCheck first runs one instance once on fresh threads, rethrowing any actor
 * failure, and then hands a resource estimator to config.adjustStrideCount; that estimator times
 * batches and measures their allocation. internalRun allocates strideSize*strideCount test/result
 * pairs, starts four CounterThreads that sweep the arrays stride by stride and call a WorkerSync
 * checkpoint after each stride, sleeps config.time milliseconds, and then sets control.stopping.
 * Between rounds each thread arbitrates, records and clears its own quarter of the arrays, and one
 * thread publishes a fresh WorkerSync. The last round is recorded without clearing, and each
 * thread returns its own Counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Test runner for a four-actor test whose outcome is an LLLL_Result; config and control are used
 * here without being declared, so they come from Runner.
 */
public final class L1_S2__L2_S2__S1__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.LLLL_Result> {

    public L1_S2__L2_S2__S1__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception thrown by any actor propagates out of sanityCheck
     * before the resource estimator runs.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) throws Throwable
    {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }


    /**
     * One-shot thread for the API check that runs actor1 on a single test with its result; the
     * only caller passes null for t, so only s and r are used.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__L2_S2__S1__S2_Test t;
        L1_S2__L2_S2__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;
        public EvbelixThread_APICheck_actor1(L1_S2__L2_S2__S1__S2_Test t, L1_S2__L2_S2__S1__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) { super("EvbelixThread_APICheck_actor1"); this.t = t; this.s = s; this.r = r; }
        
        /**
         * Any throwable from this call is read back by evbelix_sanityCheck_API through throwable()
         * after join.
         */
        @Override
        public void internalRun() { s.actor1(r);}
        @Override
        public void purge() { this.t = null; this.s = null; this.r = null; }
    }
    
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__L2_S2__S1__S2_Test t;
        L1_S2__L2_S2__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;
        public EvbelixThread_APICheck_actor2(L1_S2__L2_S2__S1__S2_Test t, L1_S2__L2_S2__S1__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) { super("EvbelixThread_APICheck_actor2"); this.t = t; this.s = s; this.r = r; }
        
        @Override
        public void internalRun() { s.actor2(r);}
        @Override
        public void purge() { this.t = null; this.s = null; this.r = null; }
    }
    
    /**
     * actor3 takes no result argument, so r is held here only so that purge can drop it.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__L2_S2__S1__S2_Test t;
        L1_S2__L2_S2__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;
        public EvbelixThread_APICheck_actor3(L1_S2__L2_S2__S1__S2_Test t, L1_S2__L2_S2__S1__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) { super("EvbelixThread_APICheck_actor3"); this.t = t; this.s = s; this.r = r; }
        
        @Override
        public void internalRun() { s.actor3();}
        @Override
        public void purge() { this.t = null; this.s = null; this.r = null; }
    }
    
    /**
     * actor4 also takes no result argument; like actor3 it only changes the test object, for the
     * arbiter to read later.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__L2_S2__S1__S2_Test t;
        L1_S2__L2_S2__S1__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;
        public EvbelixThread_APICheck_actor4(L1_S2__L2_S2__S1__S2_Test t, L1_S2__L2_S2__S1__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) { super("EvbelixThread_APICheck_actor4"); this.t = t; this.s = s; this.r = r; }
        
        @Override
        public void internalRun() { s.actor4();}
        @Override
        public void purge() { this.t = null; this.s = null; this.r = null; }
    }
    
    /**
     * Runs all four actors once, concurrently, on one fresh test and result, then arbitrates and
     * records a single outcome. Threads are joined in actor order, and after each join that
     * thread's throwable is rethrown before any later thread is joined. If actor2 fails, for
     * example, actor1 has already been purged but actors 3 and 4 are never joined here.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) throws Throwable
    {
        L1_S2__L2_S2__S1__S2_Test test = new L1_S2__L2_S2__S1__S2_Test();
        org.openjdk.evbelix.infra.results.LLLL_Result result = new org.openjdk.evbelix.infra.results.LLLL_Result();
          
        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread actor3Thread = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread actor4Thread = new EvbelixThread_APICheck_actor4(null, test, result);
        actor1Thread.start();
        actor2Thread.start();
        actor3Thread.start();
        actor4Thread.start();
        
        actor1Thread.join();
        // Rethrowing here leaves the remaining threads unjoined and skips the arbiter and the
        // record call.
        if (actor1Thread.throwable() != null) throw actor1Thread.throwable();
        actor1Thread.purge();
        actor2Thread.join();
        if (actor2Thread.throwable() != null) throw actor2Thread.throwable();
        actor2Thread.purge();
        actor3Thread.join();
        if (actor3Thread.throwable() != null) throw actor3Thread.throwable();
        actor3Thread.purge();
        actor4Thread.join();
        if (actor4Thread.throwable() != null) throw actor4Thread.throwable();
        actor4Thread.purge();
          
        // The arbiter runs only after all four joins, and Thread.join's happens-before edge makes
        // every actor's writes visible to it.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Resource-check thread that runs actor1 over the first size entries and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop. For example, readings of 1000 before
     * and 1640 after give a result of 640.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_S2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor1"); this.ss = ss; this.rs = rs; this.size = size; }
        
        /**
         * Only the actor loop lies between the two readings, so the returned delta leaves out
         * thread start-up and purge.
         */
        @Override
        public long internalRun() { 
          long startBytes = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor1(ss, rs, size);
          return (AllocProfileSupport.getAllocatedBytes() - startBytes);
        }
        
        /**
         * Visits entries 0 to count-1 in order; size comes from runWith, which fills exactly that
         * many entries, so every index is populated.
         */
        private void evbelix_check_actor1(L1_S2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int count) {
          for (int c = 0; c < count; c++) {
            L1_S2__L2_S2__S1__S2_Test s = ss[c];
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
            s.actor1(r);
          }
        }
        
        @Override
        public void purge() { this.ss = null; this.rs = null; }
    }
    
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_S2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor2"); this.ss = ss; this.rs = rs; this.size = size; }
        
        @Override
        public long internalRun() { 
          long startBytes = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor2(ss, rs, size);
          return (AllocProfileSupport.getAllocatedBytes() - startBytes);
        }
        
        private void evbelix_check_actor2(L1_S2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int count) {
          for (int c = 0; c < count; c++) {
            L1_S2__L2_S2__S1__S2_Test s = ss[c];
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
            s.actor2(r);
          }
        }
        
        @Override
        public void purge() { this.ss = null; this.rs = null; }
    }
    
    /**
     * Same byte measurement as actor1 and actor2, but the loop passes no result objects.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_S2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor3"); this.ss = ss; this.rs = rs; this.size = size; }
        
        @Override
        public long internalRun() { 
          long startBytes = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor3(ss, rs, size);
          return (AllocProfileSupport.getAllocatedBytes() - startBytes);
        }
        
        /**
         * rs is accepted but never read, because actor3 takes no result.
         */
        private void evbelix_check_actor3(L1_S2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int count) {
          for (int c = 0; c < count; c++) {
            L1_S2__L2_S2__S1__S2_Test s = ss[c];
            s.actor3();
          }
        }
        
        @Override
        public void purge() { this.ss = null; this.rs = null; }
    }
    
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_S2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor4"); this.ss = ss; this.rs = rs; this.size = size; }
        
        @Override
        public long internalRun() { 
          long startBytes = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor4(ss, rs, size);
          return (AllocProfileSupport.getAllocatedBytes() - startBytes);
        }
        
        /**
         * Like actor3, this loop works only on the test objects.
         */
        private void evbelix_check_actor4(L1_S2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int count) {
          for (int c = 0; c < count; c++) {
            L1_S2__L2_S2__S1__S2_Test s = ss[c];
            s.actor4();
          }
        }
        
        @Override
        public void purge() { this.ss = null; this.rs = null; }
    }
    
    /**
     * Estimator handed to config.adjustStrideCount. Each runWith call performs one complete batch
     * of the given size and adds allocated bytes to stats[0] and elapsed nanoseconds to stats[1].
     * Every outcome it produces is recorded into the sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
      final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter;
      public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) {
        this.counter = counter;
      }
      
      /**
       * Pairs are allocated first, then the four threads run over the whole batch, then
       * arbitration and recording run on the calling thread after every join.
       */
      @Override
      public void runWith(int size, long[] stats) {
        // Both start readings are taken before the arrays are allocated, so allocating the batch
        // counts toward the totals added at the end.
        long start = System.nanoTime();
        long startTotalBytes = AllocProfileSupport.getAllocatedBytes();
        L1_S2__L2_S2__S1__S2_Test[] ss = new L1_S2__L2_S2__S1__S2_Test[size];
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLL_Result[size];
        for (int c = 0; c < size; c++) {
          L1_S2__L2_S2__S1__S2_Test test = new L1_S2__L2_S2__S1__S2_Test();
          org.openjdk.evbelix.infra.results.LLLL_Result result = new org.openjdk.evbelix.infra.results.LLLL_Result();
          rs[c] = result;
          ss[c] = test;
        }
        
        // All four threads share the same ss and rs arrays, so entry c is visited by every actor.
        LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
        LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
        LongThread actor3Thread = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
        LongThread actor4Thread = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
        actor1Thread.start();
        actor2Thread.start();
        actor3Thread.start();
        actor4Thread.start();
        
        // An InterruptedException is swallowed: that thread's byte count is not added and its
        // purge is skipped, but the batch still goes on to arbitrate and record.
        try {
        actor1Thread.join();
        // Per-thread deltas go into stats[0] here, and the delta read on the calling thread across
        // the whole call is added later, so stats[0] combines both kinds of measurement.
        stats[0] += actor1Thread.result();
        actor1Thread.purge(); } catch (InterruptedException e) {}
        try {
        actor2Thread.join();
        stats[0] += actor2Thread.result();
        actor2Thread.purge(); } catch (InterruptedException e) {}
        try {
        actor3Thread.join();
        stats[0] += actor3Thread.result();
        actor3Thread.purge(); } catch (InterruptedException e) {}
        try {
        actor4Thread.join();
        stats[0] += actor4Thread.result();
        actor4Thread.purge(); } catch (InterruptedException e) {}
        
        // Arbitration completes for every entry before any entry is recorded; the two loops keep
        // the phases separate.
        for (int c = 0; c < size; c++) {
          L1_S2__L2_S2__S1__S2_Test test = ss[c];
          org.openjdk.evbelix.infra.results.LLLL_Result result = rs[c];
          test.arbiter(result);
        }
        for (int c = 0; c < size; c++) {
          org.openjdk.evbelix.infra.results.LLLL_Result result = rs[c];
          counter.record(result, 1);
        }
        long end = System.nanoTime();
        long endTotalBytes = AllocProfileSupport.getAllocatedBytes();
        // Both stats slots are accumulated with +=, so repeated runWith calls add up instead of
        // overwriting, and the caller controls resetting them.
        stats[0] += endTotalBytes - startTotalBytes;
        stats[1] += end - start;
      }
    }
    
    /**
     * Delegates to config.adjustStrideCount, which runs this estimator. The estimator records into
     * the same counter, so its batches add to the sanity-check counts.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) throws Throwable
    {
      config.adjustStrideCount(new TestResourceEstimator(counter));    
    }

    /**
     * Read once per round by each worker into a local, and replaced between rounds by the thread
     * whose tryStartUpdate call returns true. The field is volatile so the replacement is visible
     * to the other workers at the top of their next round.
     */
    volatile WorkerSync workerSync;

    @Override
    public ArrayList<CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> internalRun() {
        // Because totalStrides is an exact multiple of strideSize, the workers' stride loops end
        // exactly at the array end. For example, strideSize 256 and strideCount 40 give 10240
        // pairs and 40 strides per round.
        int totalStrides = config.strideSize * config.strideCount;
        L1_S2__L2_S2__S1__S2_Test[] ss = new L1_S2__L2_S2__S1__S2_Test[totalStrides];
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLL_Result[totalStrides];
        for (int c = 0; c < totalStrides; c++) {
            ss[c] = new L1_S2__L2_S2__S1__S2_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.LLLL_Result();
        }
        // The first WorkerSync is created with stopping false before any worker starts, so at
        // least one full round always runs and is cleared for reuse.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the workers start, because each later WorkerSync copies control.stopping
        // when it is created.
        control.stopping = false;
  
  
        // Tries to bind the calling thread; any exception is ignored, so the run continues without
        // binding.
        if (config.localAffinity) {
          try { org.openjdk.evbelix.os.AffinitySupport.tryBind(); } catch (Exception e2) { /* deliberately empty */ }
        }
        ArrayList<CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> threads = new ArrayList<>(4);
        // The s argument is null; the consume helpers overwrite their local s for each index, so
        // nothing depends on it.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> thread : threads) {
          thread.start();
        }
        // With time of zero or less there is no sleep and stopping is set at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // After this, the next WorkerSync a worker creates carries stopping true, and all workers
        // leave after sweeping that sync's strides. Even with no sleep the workers therefore run
        // at least two sweeps: the first under the initial sync, the second under one created with
        // stopping true. The list is returned without joining, so the threads may still be
        // running.
        control.stopping = true;



        return threads;
    }


    /**
     * Arbitrates and records one quarter of the arrays and leaves values in place. Slice bounds
     * come from part*size/4 and (part+1)*size/4; for size 10, parts 0 to 3 get [0,2), [2,5), [5,7)
     * and [7,10). Adjacent slices share their boundaries, so every index is handled by exactly one
     * part.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> holder, L1_S2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, L1_S2__L2_S2__S1__S2_Test s, int size, int part) {
      int lo = part * size / 4;
      int hi = (part+1) * size / 4;
      for (int c = lo; c < hi; c++) {
        // The s parameter is overwritten here for each index, so the value passed in is never
        // read.
        org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
        s = ss[c];
        s.arbiter(r);
        holder.record(r, 1);
      }
    }

    /**
     * Same slicing as the final consume, but after recording it clears the test's x1 and x2 and
     * the result's r1 to r4, so the next round starts from null fields. Order matters: the arbiter
     * must run before x1 and x2 are cleared, and recording must happen before r1 to r4 are
     * cleared, or null outcomes would be counted.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> holder, L1_S2__L2_S2__S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, L1_S2__L2_S2__S1__S2_Test s, int size, int part) {
      int lo = part * size / 4;
      int hi = (part+1) * size / 4;
      for (int c = lo; c < hi; c++) {
        org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
        s = ss[c];
        s.arbiter(r);
        s.x1 = null;
        s.x2 = null;
        holder.record(r, 1);
        r.r1 = null;
        r.r2 = null;
        r.r3 = null;
        r.r4 = null;
      }
    }

    /**
     * Inner (non-static) worker for actor1. It reads the outer config, control and workerSync and
     * fills its own Counter, which it returns when the run stops.
     */
    public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        L1_S2__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        L1_S2__L2_S2__S1__S2_Test s;

        public EvbelixThread_actor1(L1_S2__L2_S2__S1__S2_Test[] ss,
                                     org.openjdk.evbelix.infra.results.LLLL_Result[] rs,
                                     L1_S2__L2_S2__S1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
          return evbelix_iteration_actor1();
        }

        /**
         * Each round takes a snapshot of workerSync, runs actor1 over every stride and calls the
         * checkpoint after each one. If that snapshot is stopping, the thread leaves; otherwise it
         * clears its quarter, possibly publishes the next sync, and calls postUpdate.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor1() {
        int totalStrides = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> holder = new org.openjdk.evbelix.util.Counter<>();
        if (config.localAffinity) {
          // Worker k binds to localAffinityMap[k-1]; here that is index 0, and actors 2 to 4 use
          // indexes 1 to 3.
          org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
        }
        do {
            WorkerSync sync = workerSync;
            int trip = 0;
            // c goes 0, stride, 2*stride and so on, and c+stride never goes past totalStrides
            // because totalStrides is stride times strideCount.
            for (int c = 0; c < totalStrides; c += stride) {
              evbelix_stride_actor1(c, c + stride);
              // The trip value grows by 4 per stride, so with strideCount 3 the checkpoints are 4,
              // 8 and 12; the same sequence starts again from 0 on the sync taken for the next
              // round.
              sync.awaitCheckpoint(trip += 4);
            }
            // stopping is read from the snapshot, not from control, so all four workers on the
            // same sync reach the same decision after the same number of strides.
            if (sync.stopping) {
                break;
            }
            // Part 0 here, and parts 1, 2 and 3 in the other workers, so together the four calls
            // clear every entry once per round.
            evbelix_consume_reinit(holder, ss, rs, s, totalStrides, 0);
            // A new sync is created only by the thread whose tryStartUpdate returns true, and it
            // takes the current control.stopping as its stopping flag.
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            // Every worker calls postUpdate, whether or not it created the new sync.
            sync.postUpdate();
        } while (true);

        // The final round's results are recorded without clearing, and only this thread's quarter
        // goes into its own holder.
        evbelix_ni_consume_final(holder, ss, rs, s, totalStrides, 0);
        return holder;
        }

        /**
         * The arrays are copied into locals before the loop so the fields are not read again on
         * each iteration.
         */
        private void evbelix_stride_actor1(int lo, int hi) {
          L1_S2__L2_S2__S1__S2_Test[] ss = this.ss;
          org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
          for (int c = lo; c < hi; c++) {
            L1_S2__L2_S2__S1__S2_Test s = ss[c];
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
            // reading the field traps a null result before the actor runs
            int trap = r.evbelix_trap;
            s.actor1(r);
          }
        }

        @Override
        public void purge() {
            this.ss = null; this.rs = null; this.s = null;
        }
    }
    /**
     * Worker for actor2. It is identical to the actor1 worker except that it calls actor2, binds
     * to affinity index 1 and handles part 1 of each consume.
     */
    public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        L1_S2__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        L1_S2__L2_S2__S1__S2_Test s;

        public EvbelixThread_actor2(L1_S2__L2_S2__S1__S2_Test[] ss,
                                     org.openjdk.evbelix.infra.results.LLLL_Result[] rs,
                                     L1_S2__L2_S2__S1__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
          return evbelix_iteration_actor2();
        }

        /**
         * The round structure matches the actor1 worker: snapshot the sync, sweep the strides,
         * then either stop or clear part 1 and go on to the next round.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor2() {
        int totalStrides = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> holder = new org.openjdk.evbelix.util.Counter<>();
        if (config.localAffinity) {
          org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
        }
        do {
            WorkerSync sync = workerSync;
            int trip = 0;
            for (int c = 0; c < totalStrides; c += stride) {
              evbelix_stride_actor2(c, c + stride);
              sync.awaitCheckpoint(trip += 4);
            }
            if (sync.stopping) {
                break;
            }
            // Clears the second quarter; for 10240 pairs that is [2560, 5120).
            evbelix_consume_reinit(holder, ss, rs, s, totalStrides, 1);
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        } while (true);

        evbelix_ni_consume_final(holder, ss, rs, s, totalStrides, 1);
        return holder;
        }

        /**
         * Like actor1, actor2 receives the result object, so the null trap is read before each
         * call.
         */
        private void evbelix_stride_actor2(int lo, int hi) {
          L1_S2__L2_S2__S1__S2_Test[] ss = this.ss;
          org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
          for (int c = lo; c < hi; c++) {
            L1_S2__L2_S2__S1__S2_Test s = ss[c];
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
            // reading the field traps a null result before the actor runs
            int trap = r.evbelix_trap;
            s.actor2(r);
          }
        }

        @Override
        public void purge() {
            this.ss = null; this.rs = null; this.s = null;
        }
    }
    /**
     * Worker for actor3. It calls actor3, which takes no result, binds to affinity index 2 and
     * handles part 2 of each consume.
     */
    public class EvbelixThread_actor3 extends CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        L1_S2__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        L1_S2__L2_S2__S1__S2_Test s;

        public EvbelixThread_actor3(L1_S2__L2_S2__S1__S2_Test[] ss,
                                     org.openjdk.evbelix.infra.results.LLLL_Result[] rs,
                                     L1_S2__L2_S2__S1__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
          return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor3() {
        int totalStrides = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> holder = new org.openjdk.evbelix.util.Counter<>();
        if (config.localAffinity) {
          org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
        }
        do {
            WorkerSync sync = workerSync;
            int trip = 0;
            for (int c = 0; c < totalStrides; c += stride) {
              evbelix_stride_actor3(c, c + stride);
              sync.awaitCheckpoint(trip += 4);
            }
            if (sync.stopping) {
                break;
            }
            // Clears the third quarter; for 10240 pairs that is [5120, 7680).
            evbelix_consume_reinit(holder, ss, rs, s, totalStrides, 2);
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        } while (true);

        evbelix_ni_consume_final(holder, ss, rs, s, totalStrides, 2);
        return holder;
        }

        /**
         * No result is passed and rs is never read, so there is no trap read before the call.
         */
        private void evbelix_stride_actor3(int lo, int hi) {
          L1_S2__L2_S2__S1__S2_Test[] ss = this.ss;
          org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
          for (int c = lo; c < hi; c++) {
            L1_S2__L2_S2__S1__S2_Test s = ss[c];
            s.actor3();
          }
        }

        @Override
        public void purge() {
            this.ss = null; this.rs = null; this.s = null;
        }
    }
    /**
     * Worker for actor4. It calls actor4, binds to affinity index 3 and handles the last quarter,
     * whose upper bound (3+1)*size/4 always equals size.
     */
    public class EvbelixThread_actor4 extends CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        L1_S2__L2_S2__S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        L1_S2__L2_S2__S1__S2_Test s;

        public EvbelixThread_actor4(L1_S2__L2_S2__S1__S2_Test[] ss,
                                     org.openjdk.evbelix.infra.results.LLLL_Result[] rs,
                                     L1_S2__L2_S2__S1__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
          return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor4() {
        int totalStrides = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> holder = new org.openjdk.evbelix.util.Counter<>();
        if (config.localAffinity) {
          org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
        }
        do {
            WorkerSync sync = workerSync;
            int trip = 0;
            for (int c = 0; c < totalStrides; c += stride) {
              evbelix_stride_actor4(c, c + stride);
              sync.awaitCheckpoint(trip += 4);
            }
            if (sync.stopping) {
                break;
            }
            // Clears the last quarter; for 10240 pairs that is [7680, 10240).
            evbelix_consume_reinit(holder, ss, rs, s, totalStrides, 3);
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        } while (true);

        evbelix_ni_consume_final(holder, ss, rs, s, totalStrides, 3);
        return holder;
        }

        /**
         * Like actor3, actor4 takes no result, so the loop reads only the test array.
         */
        private void evbelix_stride_actor4(int lo, int hi) {
          L1_S2__L2_S2__S1__S2_Test[] ss = this.ss;
          org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
          for (int c = lo; c < hi; c++) {
            L1_S2__L2_S2__S1__S2_Test s = ss[c];
            s.actor4();
          }
        }

        /**
         * Drops the array references once the worker's Counter has been returned; s is always null
         * for these workers anyway.
         */
        @Override
        public void purge() {
            this.ss = null; this.rs = null; this.s = null;
        }
    }
}
