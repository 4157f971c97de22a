/*
 * Drives a four-actor concurrency test on shared L1_S2__S1__S2__S2_L1_Test objects and counts the
 * IIII_Result outcomes. sanityCheck first runs every actor once on a single instance. It then
 * gives config a ResourceEstimator that times batches and measures their allocation, so config can
 * adjust the stride count. internalRun builds stride = strideSize * strideCount test/result pairs,
 * starts four CounterThreads that each sweep the whole array chunk by chunk and wait on the shared
 * WorkerSync after every chunk, and returns them after config.time milliseconds with
 * control.stopping set. Between rounds each worker judges, records and resets its own quarter of
 * the array, and one worker installs a fresh WorkerSync built from control.stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;

/**
 * The non-static worker classes at the bottom read config, control and workerSync from this runner
 * instance, while the static check classes only see what their constructors are given.
 */
public final class L1_S2__S1__S2__S2_L1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIII_Result> {
    
    /**
     * Shared by the four workers for the current round. Each worker reads it once per round into a
     * local, so a replacement written by the update winner only affects the next round. Being
     * volatile, that write is visible to the other workers when they next read the field.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
    public L1_S2__S1__S2__S2_L1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
        
    }
    
    /**
     * The API check runs before the resource check, and both record into the same counter, so the
     * single API-check outcome is counted alongside the estimator's batches.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
        
    }
    
    /**
     * Runs actor1 once for the API check; evbelix_sanityCheck_API always passes t as null, and
     * internalRun uses only s and r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            
            this.t = t;
            this.s = s;
            this.r = r;
            
        }
        
        public void internalRun() {
            s.actor1(r);
        }
        
        /**
         * Drops the references once the thread has been joined, so the thread object no longer
         * keeps the test and result objects reachable.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
            
        }
    }
    
    /**
     * Same shape as the actor1 check thread, but actor2 takes no result argument, so r is held
     * only until purge clears it.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
     * Same as the actor2 check thread: actor3 takes no result, so only s is used.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        
        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
     * Like the actor1 check thread, this passes the shared result r into actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;
        
        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            
            this.t = t;
            this.s = s;
            this.r = r;
            
        }
        
        public void internalRun() {
            s.actor4(r);
        }
        
        public void purge() {
            t = null;
            s = null;
            r = null;
            
        }
    }
    
    /**
     * Runs each actor exactly once against one shared test instance and one result, then lets
     * arbiter finish the result and records it with count 1. The four threads run concurrently, so
     * this exercises the actor methods without aiming for any particular interleaving.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> result) throws Throwable {
        
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test();
        org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
        VoidThread thr1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread thr2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread thr3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread thr4 = new EvbelixThread_APICheck_actor4(null, s, r);
        
        
        // Every thread is started before any join, so the actors may overlap as they do in the
        // real run.
        thr1.start();
        thr2.start();
        thr3.start();
        thr4.start();
        
        thr1.join();
        // A failure is rethrown right after that thread's join; threads later in the sequence are
        // then neither joined nor purged.
        if (thr1.throwable() != null) throw thr1.throwable();
        
        thr1.purge();
        
        thr2.join();
        if (thr2.throwable() != null) throw thr2.throwable();
        
        thr2.purge();
        
        thr3.join();
        if (thr3.throwable() != null) throw thr3.throwable();
        
        thr3.purge();
        
        thr4.join();
        if (thr4.throwable() != null) throw thr4.throwable();
        
        thr4.purge();
        
        
        
        // arbiter runs only after all four joins, so Thread.join's happens-before edges make every
        // actor's writes visible to it.
        s.arbiter(r);
        result.record(r, 1);
        
        
    }
    
    /**
     * Runs actor1 over the first size entries of the batch and returns the change in
     * AllocProfileSupport.getAllocatedBytes() measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            
            this.ss = ss;
            this.rs = rs;
            this.size = size;
            
        }
        
        public long internalRun() {
            long tmpAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - tmpAlloc;
        }
        
        /**
         * Index i pairs ss[i] with rs[i], so size must not exceed the length of either array.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                
                ss[i].actor1(rs[i]);
            }
        }
        
        public void purge() {
            ss = null;
            rs = null;
            
        }
    }
    
    /**
     * actor2 takes no result, so the loop touches only ss even though rs is held.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            
            this.ss = ss;
            this.rs = rs;
            this.size = size;
            
        }
        
        public long internalRun() {
            long tmpAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - tmpAlloc;
        }
        
        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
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
     * As with actor2, actor3 takes no result and only ss is walked.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            
            this.ss = ss;
            this.rs = rs;
            this.size = size;
            
        }
        
        public long internalRun() {
            long tmpAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - tmpAlloc;
        }
        
        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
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
     * Like the actor1 resource thread, this passes rs[i] into actor4 for every index.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            
            this.ss = ss;
            this.rs = rs;
            this.size = size;
            
        }
        
        public long internalRun() {
            long tmpAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - tmpAlloc;
        }
        
        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                
                ss[i].actor4(rs[i]);
            }
        }
        
        public void purge() {
            ss = null;
            rs = null;
            
        }
    }
    
    /**
     * Lets config measure one batch of a given size. It builds size fresh pairs, runs all four
     * actors over them in parallel, then judges and records every result.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        
        /**
         * This is the same counter the API check records into; each runWith call adds size more
         * records to it.
         */
        final org.openjdk.evbelix.util.Counter<IIII_Result> result;
        
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIII_Result> result) {
            this.result = result;
        }
        
        /**
         * data is added to, not overwritten: data[0] receives the four actors' allocation deltas
         * plus the allocation of the whole call, and data[1] receives elapsed nanoseconds. For
         * example, with size 100 one call adds 100 records to result and increases both slots.
         */
        public void runWith(int size, long[] data) {
            
            long startTime = System.nanoTime();
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[size];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
            
            for (int c = 0; c < size; c++) {
                
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test();
                
                rs[c] = new org.openjdk.evbelix.infra.results.IIII_Result();
                
                ss[c] = s;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            
            // If a join is interrupted, that actor's allocation is not added and the actor is not
            // purged, and the code moves on to the next actor.
            try {
                actor1.join();
                data[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {}
            try {
                actor2.join();
                data[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {}
            try {
                actor3.join();
                data[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {}
            try {
                actor4.join();
                data[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {}
            
            // Judging waits until all four joins have returned, so every actor's writes are in
            // place before arbiter runs.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            
            for (int c = 0; c < size; c++) {
                result.record(rs[c], 1);
            }
            
            // The end readings are taken after recording, so the time and allocation also cover
            // object setup, judging and recording.
            long endTime = System.nanoTime();
            long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            
            data[0] += endAlloc - startAlloc;
            data[1] += endTime - startTime;
            
        }
    }
    
    /**
     * In this file runWith is reached only through config.adjustStrideCount; this method just
     * hands the estimator over.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> result) throws Throwable {
        
        ResourceEstimator resourceEstimator = new TestResourceEstimator(result);
        
        config.adjustStrideCount(resourceEstimator);
        
        
    }
    
    /**
     * Builds one round's worth of pairs, starts the workers and returns them without joining; each
     * worker's own internalRun returns its Counter.
     */
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // stride is the number of pairs every worker walks per round. For example, strideSize 10
        // and strideCount 5 give 50 pairs, walked as five chunks of 10 with a checkpoint after
        // each chunk.
        int stride = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[stride];
        org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[stride];
        
        for (int c = 0; c < stride; c++) {
            
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test();
            
            org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
            
            ss[c] = s;
            rs[c] = r;
        }
        
        // The first WorkerSync is built with false and a count of 4, one per worker. Later ones
        // are built by a worker from control.stopping, which is the only path in this code by
        // which the flag set below reaches the workers.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts, so an update step during the first rounds carries
        // false forward.
        control.stopping = false;
        // tryBind runs on this calling thread before the workers start; each worker later binds
        // itself to its own slot in localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Affinity is not supported
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        // Every worker gets the same ss and rs arrays and null for test. Each worker's actor runs
        // over every index, and the arrays are split into quarters only for consumption.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        
        
        for (CounterThread<IIII_Result> thread : threads) {
            thread.start();
        }
        
        // With time 0 or less the sleep is skipped and the stop flag is set at once. Workers are
        // never interrupted; they act on the flag only at round boundaries.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
            }
        }
        
        control.stopping = true;
        
        return threads;
    }
    
    
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIII_Result> result, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test s, int size, int tid) {
        // This uses the same quarter split as evbelix_consume_reinit: size 30 gives [0,7),
        // [7,15), [15,22) and [22,30) for tids 0 to 3. Nothing is reset here because no round
        // follows the last one.
        int off = tid * size / 4;
        int lim = (tid + 1) * size / 4;
        // The four tid ranges are disjoint and together cover 0 to size, because each lim equals
        // the next tid's off and tid 3's lim is size, so every pair of the last round is judged
        // and recorded by exactly one worker.
        for (int i = off; i < lim; i++) {
            
            org.openjdk.evbelix.infra.results.IIII_Result t = rs[i];
            
            ss[i].arbiter(t);
            result.record(t, 1);
        }
    }
    
    /**
     * Between rounds, judges and records this worker's quarter, then returns the test object's x1
     * and x2 and the result's r1 to r4 to zero so the next round starts from fresh values. With
     * size 2, tids 0 and 2 get empty ranges (0 to 0 and 1 to 1), tid 1 takes index 0, and tid 3
     * takes index 1.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> result, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test s, int size, int tid) {
        int off = tid * size / 4;
        int lim = (tid + 1) * size / 4;
        for (int i = off; i < lim; i++) {
            
            org.openjdk.evbelix.infra.results.IIII_Result t = rs[i];
            
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test s2 = ss[i];
            // Order per pair: arbiter, clearing x1 and x2, record, then zeroing r1 to r4. Zeroing
            // the result before record would hand record a cleared result instead of this round's
            // values.
            s2.arbiter(t);
            s2.x1 = 0;
            s2.x2 = 0;
            
            result.record(t, 1);
            
            t.r1 = 0;
            t.r2 = 0;
            t.r3 = 0;
            t.r4 = 0;
            
            
        }
    }
    
    /**
     * Worker for actor1. It repeatedly walks every pair, passing each pair's result to actor1, and
     * after the final round returns its Counter. test is given null by internalRun and is
     * otherwise only cleared by purge.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test test;
        
        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // stride is computed from config the same way internalRun sized the arrays, so the
            // chunk loop ends exactly at the array length while config is unchanged.
            final int stride = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> result = new org.openjdk.evbelix.util.Counter<>();
            // Worker i binds to localAffinityMap[i]: this worker uses slot 0, and the actor2 to
            // actor4 workers use slots 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // This local copy stays fixed for the whole round even if the field is replaced,
                // so all checkpoints of one round go to the same WorkerSync.
                WorkerSync sync = workerSync;
                int syncCount = 0;
                for (int off = 0; off < stride; off += strideSize) {
                    evbelix_stride_actor1(off, off + strideSize);
                    // syncCount grows by 4 per chunk, one per worker. With five chunks, the values
                    // passed are 4, 8, 12, 16 and 20.
                    syncCount += 4;
                    sync.awaitCheckpoint(syncCount);
                }
                // The stop flag is checked only after a full round, so a round is never cut short.
                // The last round is consumed by evbelix_ni_consume_final instead of being reset.
                if (sync.stopping) {
                    break;
                }
                // tid 0 consumes indices from 0 up to stride/4 under the tid*size/4 split; the
                // other three quarters belong to the workers with tids 1 to 3.
                evbelix_consume_reinit(result, ss, rs, null, stride, 0);
                // Only a worker for which tryStartUpdate returns true builds the next WorkerSync.
                // control.stopping is read here and nowhere else in the worker loop.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, the update winner included, and only after its
                // quarter has been consumed and reset.
                sync.postUpdate();
            }
            // Reached only through the break, for the round whose sync reported stopping. Each
            // worker consumes its own quarter, so the four returned Counters together cover the
            // whole last round.
            evbelix_ni_consume_final(result, ss, rs, null, stride, 0);
            return result;
        }
        
        /**
         * Runs actor1 on pairs start through end-1. Callers pass whole strideSize chunks starting
         * below stride, so end never exceeds stride.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                {
                    
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test s = ss[i];
                    
                    
                    org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
                    
                    // touch the result object before the actor runs
                    int evbelix_trap = r.evbelix_trap;
                    s.actor1(r);
                }
            }
        }
        
        /**
         * Clears the array and test references. The iteration method reads this.ss and this.rs in
         * its consume calls, so purge must not run while that method is still running.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    
    /**
     * Worker for actor2, with the same round, checkpoint and consumption structure as the actor1
     * worker but using tid 1 and affinity slot 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test test;
        
        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int stride = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> result = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int syncCount = 0;
                for (int off = 0; off < stride; off += strideSize) {
                    evbelix_stride_actor2(off, off + strideSize);
                    syncCount += 4;
                    sync.awaitCheckpoint(syncCount);
                }
                // As in the actor1 worker, the stop check happens only after every chunk of the
                // round and its checkpoint.
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(result, ss, rs, null, stride, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(result, ss, rs, null, stride, 1);
            return result;
        }
        
        /**
         * actor2 takes no result, so the chunk walk reads only ss.
         */
        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                {
                    
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test s = ss[i];
                    
                    
                    
                    s.actor2();
                }
            }
        }
        
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    
    /**
     * Worker for actor3, using tid 2 and affinity slot 2. Like actor2, its actor takes no result.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test test;
        
        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int stride = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> result = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int syncCount = 0;
                for (int off = 0; off < stride; off += strideSize) {
                    evbelix_stride_actor3(off, off + strideSize);
                    syncCount += 4;
                    sync.awaitCheckpoint(syncCount);
                }
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(result, ss, rs, null, stride, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(result, ss, rs, null, stride, 2);
            return result;
        }
        
        /**
         * Walks ss only, since actor3 is called without a result.
         */
        private void evbelix_stride_actor3(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                {
                    
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test s = ss[i];
                    
                    
                    
                    s.actor3();
                }
            }
        }
        
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    
    /**
     * Worker for actor4, using tid 3 and affinity slot 3. Like the actor1 worker, it passes rs[i]
     * into its actor.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test test;
        
        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int stride = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> result = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int syncCount = 0;
                for (int off = 0; off < stride; off += strideSize) {
                    evbelix_stride_actor4(off, off + strideSize);
                    syncCount += 4;
                    sync.awaitCheckpoint(syncCount);
                }
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(result, ss, rs, null, stride, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(result, ss, rs, null, stride, 3);
            return result;
        }
        
        /**
         * Reads the result before the call in the same way as the actor1 stride walk, then lets
         * actor4 write into rs[i].
         */
        private void evbelix_stride_actor4(int start, int end) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                {
                    
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S2__S2_L1_Test s = ss[i];
                    
                    
                    org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
                    
                    // touch the result object before the actor runs
                    int evbelix_trap = r.evbelix_trap;
                    s.actor4(r);
                }
            }
        }
        
        /**
         * Same rule as the other workers: clear references only after the iteration method has
         * returned.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    
    
}
