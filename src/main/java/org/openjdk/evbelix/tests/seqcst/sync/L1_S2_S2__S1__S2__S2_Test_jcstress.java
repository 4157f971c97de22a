/*
 * Runs a four-actor concurrency test on L1_S2_S2__S1__S2__S2_Test instances and tallies the
 * III_Result outcomes in Counter objects. sanityCheck first runs every actor once on a single
 * shared instance, then times a batch run so the stride count can be tuned through config.
 * internalRun then allocates strideSize * strideCount instance/result pairs, starts four worker
 * threads that each call one actor on every pair stride by stride, sleeps config.time milliseconds
 * and raises control.stopping. Workers stay in step through the shared volatile workerSync. After
 * each full round every worker arbitrates and records its own quarter of the pairs, clearing them
 * for reuse, until a stopping round ends with each worker returning its own counter.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.concurrent.TimeUnit;

/**
 * config and control, used throughout, are not declared in this class, so they come from Runner;
 * every Counter here is typed to III_Result.
 */
public final class L1_S2_S2__S1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.III_Result> {
    public L1_S2_S2__S1__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }
    
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        // The API check runs first: if an actor or the arbiter throws, the exception leaves
        // sanityCheck before the resource estimation starts. Both checks record into the same
        // counter.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Runs actor1 once for the API check. Among the four actors, only actor1 is passed the shared
     * result object.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2_S2__S1__S2__S2_Test owner, test;
        org.openjdk.evbelix.infra.results.III_Result result;
        
        public EvbelixThread_APICheck_actor1(L1_S2_S2__S1__S2__S2_Test owner, L1_S2_S2__S1__S2__S2_Test test, org.openjdk.evbelix.infra.results.III_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }
        
        @Override
        public void internalRun() {
            test.actor1(result);
        }
        
        /**
         * Clears the references after the join so the finished thread object no longer keeps the
         * instance and result reachable.
         */
        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }
    
    /**
     * Same shape as the actor1 check thread, but actor2 is called with no argument; the result
     * field is held only so purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2_S2__S1__S2__S2_Test owner, test;
        org.openjdk.evbelix.infra.results.III_Result result;
        
        public EvbelixThread_APICheck_actor2(L1_S2_S2__S1__S2__S2_Test owner, L1_S2_S2__S1__S2__S2_Test test, org.openjdk.evbelix.infra.results.III_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }
        
        @Override
        public void internalRun() {
            test.actor2();
        }
        
        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }
    
    /**
     * Check thread for actor3, called with no argument like actor2.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2_S2__S1__S2__S2_Test owner, test;
        org.openjdk.evbelix.infra.results.III_Result result;
        
        public EvbelixThread_APICheck_actor3(L1_S2_S2__S1__S2__S2_Test owner, L1_S2_S2__S1__S2__S2_Test test, org.openjdk.evbelix.infra.results.III_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }
        
        @Override
        public void internalRun() {
            test.actor3();
        }
        
        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }
    
    /**
     * Check thread for actor4, also called with no argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2_S2__S1__S2__S2_Test owner, test;
        org.openjdk.evbelix.infra.results.III_Result result;
        
        public EvbelixThread_APICheck_actor4(L1_S2_S2__S1__S2__S2_Test owner, L1_S2_S2__S1__S2__S2_Test test, org.openjdk.evbelix.infra.results.III_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }
        
        @Override
        public void internalRun() {
            test.actor4();
        }
        
        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }
    
    /**
     * Runs one fresh instance through all four actors concurrently, exactly once, then arbitrates
     * and records one sample. Joins happen in the order t1 to t4. The first thread in that order
     * whose throwable is set is rethrown, and the threads after it are then neither joined nor
     * purged.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        L1_S2_S2__S1__S2__S2_Test test = new L1_S2_S2__S1__S2__S2_Test();
        org.openjdk.evbelix.infra.results.III_Result result = new org.openjdk.evbelix.infra.results.III_Result();
        
        // The owner slot is passed null; only test and result are used by internalRun.
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new L1_S2_S2__S1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor1(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new L1_S2_S2__S1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor2(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new L1_S2_S2__S1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor3(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new L1_S2_S2__S1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor4(null, test, result);
        // All four threads start before any join so the actor calls can overlap.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();
        // The arbiter runs only after all four joins, so it sees the state left by every actor;
        // the outcome is recorded with weight 1.
        test.arbiter(result);
        counter.record(result, 1L);
    }
    
    /**
     * Resource-check thread for actor1: it calls actor1 on every pair in the batch and returns the
     * change in AllocProfileSupport.getAllocatedBytes() across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2_S2__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(L1_S2_S2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            // The before/after readings bracket only the loop, so building and starting the thread
            // falls outside the measured value.
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }
        
        /**
         * Index i pairs ss[i] with rs[i]; size must not exceed either array's length or the loop
         * throws ArrayIndexOutOfBoundsException.
         */
        private void evbelix_check_actor1(L1_S2_S2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }
        
        /**
         * size is left as is; only the array references are dropped.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Resource-check thread for actor2; the rs array is carried but never read by its loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2_S2__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(L1_S2_S2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }
        
        private void evbelix_check_actor2(L1_S2_S2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Resource-check thread for actor3, identical in structure to the actor2 one.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2_S2__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor3(L1_S2_S2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }
        
        private void evbelix_check_actor3(L1_S2_S2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Resource-check thread for actor4, identical in structure to the actor2 one.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2_S2__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor4(L1_S2_S2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }
        
        private void evbelix_check_actor4(L1_S2_S2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Estimator handed to config.adjustStrideCount. Each runWith call pushes a batch of instances
     * through all four actors and adds its cost into the caller's results array.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter;
        
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) {
            this.counter = counter;
        }
        
        /**
         * totalThreads is used as the number of instance/result pairs; exactly four loop threads
         * are started whatever its value. results[0] gathers allocated bytes and results[1]
         * elapsed nanoseconds, both with +=, so repeated calls sum.
         */
        @Override
        public void runWith(int totalThreads, long[] results) {
            // Both baselines are taken before the arrays are built, so array allocation and setup
            // time fall inside the measured interval.
            long before = System.nanoTime();
            long objectTaken = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            
            L1_S2_S2__S1__S2__S2_Test[] ss = new L1_S2_S2__S1__S2__S2_Test[totalThreads];
            org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[totalThreads];
            for (int i = 0; i < totalThreads; i++) {
                L1_S2_S2__S1__S2__S2_Test s = new L1_S2_S2__S1__S2__S2_Test();
                org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
                ss[i] = s;
                rs[i] = r;
            }
            
            // All four threads walk the same arrays in index order, each over all totalThreads
            // pairs.
            org.openjdk.evbelix.infra.runners.LongThread loopThread1 = new L1_S2_S2__S1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor1(ss, rs, totalThreads);
            org.openjdk.evbelix.infra.runners.LongThread loopThread2 = new L1_S2_S2__S1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor2(ss, rs, totalThreads);
            org.openjdk.evbelix.infra.runners.LongThread loopThread3 = new L1_S2_S2__S1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor3(ss, rs, totalThreads);
            org.openjdk.evbelix.infra.runners.LongThread loopThread4 = new L1_S2_S2__S1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor4(ss, rs, totalThreads);
            loopThread1.start();
            loopThread2.start();
            loopThread3.start();
            loopThread4.start();
            
            // Each join has its own try, so an interrupt while waiting on one thread skips that
            // thread's result and purge but still waits on the others.
            try {
                loopThread1.join();
                results[0] += loopThread1.result();
                loopThread1.purge();
            } catch (InterruptedException e) {
            }
            try {
                loopThread2.join();
                results[0] += loopThread2.result();
                loopThread2.purge();
            } catch (InterruptedException e) {
            }
            try {
                loopThread3.join();
                results[0] += loopThread3.result();
                loopThread3.purge();
            } catch (InterruptedException e) {
            }
            try {
                loopThread4.join();
                results[0] += loopThread4.result();
                loopThread4.purge();
            } catch (InterruptedException e) {
            }
            
            // Arbitration is a separate pass that starts only after the join section. Recording
            // follows as a third pass.
            for (int i = 0; i < totalThreads; i++) {
                L1_S2_S2__S1__S2__S2_Test s = ss[i];
                org.openjdk.evbelix.infra.results.III_Result r = rs[i];
                s.arbiter(r);
            }
            
            // Every result is recorded once with weight 1, so each call adds totalThreads samples
            // to the counter.
            for (int i = 0; i < totalThreads; i++) {
                org.openjdk.evbelix.infra.results.III_Result r = rs[i];
                counter.record(r, 1L);
            }
            
            long after = System.nanoTime();
            long objectLeft = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // results[0] ends up holding the four per-thread loop deltas plus this whole call's
            // allocation delta. With loop deltas of 100 each and a call delta of 900, it grows by
            // 1300.
            results[0] += (objectLeft - objectTaken);
            results[1] += (after - before);
        }
    }
    
    /**
     * Stride tuning is left to config.adjustStrideCount. The estimator writes into the same
     * counter that the API check used.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>> internalRun() {
        // The int product sets the pair count. For example, strideSize 10 and strideCount 3 give
        // 30 pairs, walked in strides 0-9, 10-19 and 20-29.
        int objCount = config.strideSize * config.strideCount;
        
        L1_S2_S2__S1__S2__S2_Test[] ss = new L1_S2_S2__S1__S2__S2_Test[objCount];
        org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[objCount];
        for (int i = 0; i < objCount; i++) {
            L1_S2_S2__S1__S2__S2_Test s = new L1_S2_S2__S1__S2__S2_Test();
            org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
            ss[i] = s;
            rs[i] = r;
        }
        
        // The first WorkerSync is built with stopping false and 4 parties, one per worker thread.
        // The first round therefore always ends in a reinit, never a final consume.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // control.stopping is reset before the workers start. Workers copy it into every
        // WorkerSync they build after the first one.
        control.stopping = false;
        
        // A failure to bind is swallowed and the run continues unbound. Each worker later binds
        // itself to its own localAffinityMap slot.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>> workerThreads;
        workerThreads = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>>(4);
        // Every worker gets the same ss and rs arrays, so all four actors act on the same shared
        // pairs; the single-instance slot is passed null.
        workerThreads.add(new L1_S2_S2__S1__S2__S2_Test_jcstress.EvbelixThread_actor1(ss, rs, null));
        workerThreads.add(new L1_S2_S2__S1__S2__S2_Test_jcstress.EvbelixThread_actor2(ss, rs, null));
        workerThreads.add(new L1_S2_S2__S1__S2__S2_Test_jcstress.EvbelixThread_actor3(ss, rs, null));
        workerThreads.add(new L1_S2_S2__S1__S2__S2_Test_jcstress.EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> thread : workerThreads) {
            thread.start();
        }
        
        // With config.time of 0 or less there is no sleep, and stopping is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        
        // Only the flag is set here, and the method returns without waiting. Workers see the flag
        // only through a WorkerSync built after this write, so each still completes at least two
        // full rounds.
        control.stopping = true;
        return workerThreads;
    }
    
    /**
     * Arbitrates and records quarter index of the pairs and leaves them unchanged. It is called
     * only on the stopping round, after which the pairs are not reused.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter, L1_S2_S2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S2_S2__S1__S2__S2_Test s, int size, int index) {
        // Quarter bounds use integer division. For size 30 they are 0-7, 7-15, 15-22 and 22-30, so
        // the four index values cover every pair exactly once even when size is not a multiple of
        // 4.
        int from = size * index / 4;
        int to = size * (index + 1) / 4;
        for (int i = from; i < to; i++) {
            org.openjdk.evbelix.infra.results.III_Result r = rs[i];
            L1_S2_S2__S1__S2__S2_Test s1 = ss[i];
            s1.arbiter(r);
            counter.record(r, 1);
        }
    }
    
    /**
     * Same quarter split as evbelix_ni_consume_final, but it clears each instance and result for
     * the next round. The arbiter and record must come before the clearing; otherwise the recorded
     * outcome would be the zeroed one.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter, L1_S2_S2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S2_S2__S1__S2__S2_Test s, int size, int index) {
        // The quarter bounds match evbelix_ni_consume_final, so each worker clears only the pairs
        // it has just recorded.
        int from = size * index / 4;
        int to = size * (index + 1) / 4;
        for (int i = from; i < to; i++) {
            org.openjdk.evbelix.infra.results.III_Result r = rs[i];
            L1_S2_S2__S1__S2__S2_Test s1 = ss[i];
            s1.arbiter(r);
            // Only x1 and x2 on the instance, and r1 to r3 on the result, are zeroed here before
            // the next round reuses the pair.
            s1.x1 = 0;
            s1.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }
    
    /**
     * Worker thread for actor1. It is an inner class, so it reads config, control and workerSync
     * of the enclosing runner. It returns its own Counter holding the outcomes of quarter 0.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        L1_S2_S2__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        L1_S2_S2__S1__S2__S2_Test s;
        
        public EvbelixThread_actor1(L1_S2_S2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S2_S2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        /**
         * Each pass of the while loop is one round. The worker runs actor1 over every stride,
         * waiting at a checkpoint after each. It then consumes its quarter, takes part in
         * installing the next WorkerSync, and either starts over or returns on a stopping round.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor1() {
            L1_S2_S2__S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            
            // Every worker derives objCount and stride from the same config, so all four walk
            // identical ranges and agree on checkpoint numbers.
            int objCount = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result>();
            
            // Worker slots map to affinity slots 0 to 3 in the order actor1 to actor4.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            while (true) {
                // The field is read once per round into a local variable. The stride waits,
                // stopping check, update and postUpdate all then use the same WorkerSync, even
                // after another worker replaces the field.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoints = 0;
                for (int off = 0; off < objCount; off += stride) {
                    evbelix_stride_actor1(off, off + stride);
                    // The checkpoint target grows by 4 per finished stride, matching the 4
                    // parties. With strideCount 3 the worker waits for 4, 8 and then 12.
                    checkpoints += 4;
                    sync.awaitCheckpoint(checkpoints);
                }
                // stopping is read from the WorkerSync of the round just finished, not from
                // control, so a stop raised mid-round takes effect one round later.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, objCount, 0);
                    return counter;
                } else {
                    // Pairs are recorded and then cleared so the next round starts from zeroed
                    // fields.
                    evbelix_consume_reinit(counter, ss, rs, null, objCount, 0);
                }
                // When tryStartUpdate returns true, this worker installs the next WorkerSync,
                // carrying the current control.stopping, before calling postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        private void evbelix_stride_actor1(int from, int to) {
            L1_S2_S2__S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            
            for (int i = from; i < to; i++) {
                L1_S2_S2__S1__S2__S2_Test s = ss[i];
                org.openjdk.evbelix.infra.results.III_Result r = rs[i];
                // The result's evbelix_trap field is read before each actor1 call and its value
                // discarded.
                @SuppressWarnings("unused") int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }
        
        /**
         * Drops the array references; the returned counter is not touched.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
    
    /**
     * Worker thread for actor2. It follows the same round protocol as actor1, but uses affinity
     * slot 1 and consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        L1_S2_S2__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        L1_S2_S2__S1__S2__S2_Test s;
        
        public EvbelixThread_actor2(L1_S2_S2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S2_S2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor2() {
            L1_S2_S2__S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            
            int objCount = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result>();
            
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoints = 0;
                for (int off = 0; off < objCount; off += stride) {
                    evbelix_stride_actor2(off, off + stride);
                    checkpoints += 4;
                    sync.awaitCheckpoint(checkpoints);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, objCount, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, objCount, 1);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        private void evbelix_stride_actor2(int from, int to) {
            L1_S2_S2__S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            
            // Only the instance is used in this loop; actor2 is not given a result, and no trap
            // field is read.
            for (int i = from; i < to; i++) {
                L1_S2_S2__S1__S2__S2_Test s = ss[i];
                s.actor2();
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
     * Worker thread for actor3, using affinity slot 2 and consuming quarter 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        L1_S2_S2__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        L1_S2_S2__S1__S2__S2_Test s;
        
        public EvbelixThread_actor3(L1_S2_S2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S2_S2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor3() {
            L1_S2_S2__S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            
            int objCount = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result>();
            
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoints = 0;
                for (int off = 0; off < objCount; off += stride) {
                    evbelix_stride_actor3(off, off + stride);
                    checkpoints += 4;
                    sync.awaitCheckpoint(checkpoints);
                }
                if (sync.stopping) {
                    // On the stopping round this worker records quarter 2 and returns its counter.
                    evbelix_ni_consume_final(counter, ss, rs, null, objCount, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, objCount, 2);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        private void evbelix_stride_actor3(int from, int to) {
            L1_S2_S2__S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            
            for (int i = from; i < to; i++) {
                L1_S2_S2__S1__S2__S2_Test s = ss[i];
                s.actor3();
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
     * Worker thread for actor4, using affinity slot 3 and consuming quarter 3.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        L1_S2_S2__S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        L1_S2_S2__S1__S2__S2_Test s;
        
        public EvbelixThread_actor4(L1_S2_S2__S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, L1_S2_S2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor4() {
            L1_S2_S2__S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            
            int objCount = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result>();
            
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoints = 0;
                for (int off = 0; off < objCount; off += stride) {
                    evbelix_stride_actor4(off, off + stride);
                    checkpoints += 4;
                    sync.awaitCheckpoint(checkpoints);
                }
                if (sync.stopping) {
                    // On the stopping round this worker records quarter 3 and returns its counter.
                    evbelix_ni_consume_final(counter, ss, rs, null, objCount, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, objCount, 3);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        private void evbelix_stride_actor4(int from, int to) {
            L1_S2_S2__S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            
            for (int i = from; i < to; i++) {
                L1_S2_S2__S1__S2__S2_Test s = ss[i];
                s.actor4();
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
     * Written first by internalRun, then replaced by a worker at the end of each round. Because it
     * is volatile, the other workers see the replacement when they re-read it at the start of
     * their next round.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
}
