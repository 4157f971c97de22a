/*
 * Runs three actor methods of L1_S2__L3_S1__S2_S3_Test concurrently on many instances and tallies
 * each instance's LLLLL_Result in Counters. sanityCheck first runs every actor once on a single
 * shared instance, each on its own thread, then hands config.adjustStrideCount an estimator that
 * times trial runs and measures what they allocate. internalRun then allocates strideSize *
 * strideCount instance/result pairs, starts one CounterThread per actor, sleeps config.time
 * milliseconds and raises control.stopping. Each worker walks every instance stride by stride,
 * meeting the others at WorkerSync checkpoints, then judges and records its own third of the
 * instances. It either resets that third for another pass or, once the pass's sync reports
 * stopping, returns its counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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

public final  class L1_S2__L3_S1__S2_S3_Test_jcstress extends Runner<LLLLL_Result> {
    /**
     * The sync object for the current pass, shared by all three workers. It is volatile so that a
     * replacement written by the worker that wins tryStartUpdate is visible to the other workers
     * when they re-read it at the top of their next pass.
     */
    volatile WorkerSync workerSync;
    
    public L1_S2__L3_S1__S2_S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    
    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    
    /**
     * Runs actor1 once on the shared instance s, writing into r. purge drops the references after
     * the join so the objects are no longer reachable from the thread.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__L3_S1__S2_S3_Test t;
        L1_S2__L3_S1__S2_S3_Test s;
        LLLLL_Result r;
        
        public EvbelixThread_APICheck_actor1(L1_S2__L3_S1__S2_S3_Test t, L1_S2__L3_S1__S2_S3_Test s, LLLLL_Result r) {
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
    
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__L3_S1__S2_S3_Test t;
        L1_S2__L3_S1__S2_S3_Test s;
        LLLLL_Result r;
        
        public EvbelixThread_APICheck_actor2(L1_S2__L3_S1__S2_S3_Test t, L1_S2__L3_S1__S2_S3_Test s, LLLLL_Result r) {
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
    
    /**
     * Same shape as the other API-check threads, but actor3 is called without the result object.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__L3_S1__S2_S3_Test t;
        L1_S2__L3_S1__S2_S3_Test s;
        LLLLL_Result r;
        
        public EvbelixThread_APICheck_actor3(L1_S2__L3_S1__S2_S3_Test t, L1_S2__L3_S1__S2_S3_Test s, LLLLL_Result r) {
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
     * All three threads share one test instance and one result. They are joined in start order,
     * and the first stored throwable met in that order is rethrown. The arbiter runs only after
     * every join, so it reads the state left by all three actors. The single outcome is then
     * recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        L1_S2__L3_S1__S2_S3_Test test = new L1_S2__L3_S1__S2_S3_Test();
        LLLLL_Result r = new LLLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
        t1.start();
        t2.start();
        t3.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        test.arbiter(r);
        counter.record(r, 1);
    }
    /**
     * Reports, as its long result, the bytes this thread allocated while applying actor1 to every
     * pair. The figure is the difference of two AllocProfileSupport readings taken around the
     * loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__L3_S1__S2_S3_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(L1_S2__L3_S1__S2_S3_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }
        
        
        /**
         * Pairs ss[i] with rs[i] for i in [0, size). Both arrays must hold at least size non-null
         * entries.
         */
        private void evbelix_check_actor1(L1_S2__L3_S1__S2_S3_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__L3_S1__S2_S3_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(L1_S2__L3_S1__S2_S3_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }
        
        
        private void evbelix_check_actor2(L1_S2__L3_S1__S2_S3_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * The resource-check thread for actor3 walks only ss, because actor3 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__L3_S1__S2_S3_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor3(L1_S2__L3_S1__S2_S3_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }
        
        
        private void evbelix_check_actor3(L1_S2__L3_S1__S2_S3_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Performs one complete trial run of size instances and accumulates its cost into the caller's
     * array. results[0] receives allocated bytes and results[1] receives elapsed nanoseconds. It
     * uses += so that repeated calls add up.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;
        
        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }
        
        @Override
        public void runWith(int size, long[] results) {
            // Both readings are taken before the arrays are allocated, so the setup cost is
            // counted in the totals.
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            L1_S2__L3_S1__S2_S3_Test[] ss = new L1_S2__L3_S1__S2_S3_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];
            for (int i = 0; i < size; i++) {
                L1_S2__L3_S1__S2_S3_Test s = new L1_S2__L3_S1__S2_S3_Test();
                LLLLL_Result r = new LLLLL_Result();
                rs[i] = r;
                ss[i] = s;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            // If a join is interrupted, that thread's byte count is not added and the thread is
            // not purged. The run still continues to the next join.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // pass
            }
            // The arbiter runs only after all three joins, so every instance is judged on its
            // final state. Recording follows in a separate loop.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            results[0] += endBytes - startBytes;
            results[1] += endTime - startTime;
        }
    }
    
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        // The estimator's runWith is the only way this check touches the test:
        // config.adjustStrideCount receives it and consumes the time and byte totals it reports.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    
    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // Every worker covers this whole range on each pass. For example, strideSize 100 and
        // strideCount 40 give 4000 instances.
        int size = config.strideSize * config.strideCount;
        
        L1_S2__L3_S1__S2_S3_Test[] ss = new L1_S2__L3_S1__S2_S3_Test[size];
        LLLLL_Result[] rs = new LLLLL_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new L1_S2__L3_S1__S2_S3_Test();
            rs[i] = new LLLLL_Result();
        }
        
        // The first sync is created for 3 workers with stopping false. It is assigned before any
        // worker starts, so the first read of workerSync never sees null.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        
        // Cleared before the threads start, because the workers copy this flag into each
        // replacement WorkerSync.
        control.stopping = false;
    
        
        // Binding is best effort. Any exception leaves the threads unbound but the run proceeds.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // bind is unsuccessful -> run without binding
            }
        }
        
        // The list order matches the thread ids 0, 1 and 2 that the workers pass when slicing the
        // arrays for judging.
        ArrayList<CounterThread<LLLLL_Result>> list = new ArrayList<CounterThread<LLLLL_Result>>(3);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        
        for (CounterThread<LLLLL_Result> EvbelixThread : list) {
            EvbelixThread.start();
        }
    
        // With time zero or negative there is no sleep, and stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }
        
        control.stopping = true;
        
        // The threads are still running when the list is returned.
        return list;
    }
        
    /**
     * Final judging of this worker's slice, with no reset because no further pass follows. Integer
     * division keeps the slices contiguous and covering. For example, size 10 gives id 0 the range
     * [0,3), id 1 the range [3,6) and id 2 the range [6,10). Each end equals the next start, and
     * the last end is always size.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter,
     L1_S2__L3_S1__S2_S3_Test[] ss,
     LLLLL_Result[] rs,
     L1_S2__L3_S1__S2_S3_Test sanity,
    int size, int threadId) {
        int start = size * threadId / 3;
        int end = size * (threadId + 1) / 3;
        for (int i = start; i < end; i++) {
            LLLLL_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }
    
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter,
       L1_S2__L3_S1__S2_S3_Test[] ss,
       LLLLL_Result[] rs,
       L1_S2__L3_S1__S2_S3_Test sanity,
      int size, int threadId) {
        // Uses the same slicing as evbelix_ni_consume_final, so each worker judges and resets
        // only its own third of the instances.
        int start = size * threadId / 3;
        int end = size * (threadId + 1) / 3;
        for (int i = start; i < end; i++) {
            LLLLL_Result r = rs[i];
            L1_S2__L3_S1__S2_S3_Test s = ss[i];
            // The arbiter reads x1..x3 before they are nulled, and nulling returns the instance to
            // the all-null state of a fresh object for the next pass.
            s.arbiter(r);
                  s.x1 = null;
          s.x2 = null;
          s.x3 = null;
      
            counter.record(r, 1);
            
            // reinit
            
          r.r1 = null;
          r.r2 = null;
          r.r3 = null;
          r.r4 = null;
          r.r5 = null;
      
        }
    }

    /**
     * Worker for actor1. It uses thread id 0 for slicing and localAffinityMap[0] for binding.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_S2__L3_S1__S2_S3_Test[] ss;
        LLLLL_Result[] rs;
        L1_S2__L3_S1__S2_S3_Test sanity;
        
        public EvbelixThread_actor1(L1_S2__L3_S1__S2_S3_Test[] ss, LLLLL_Result[] rs, L1_S2__L3_S1__S2_S3_Test sanity) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sanity = sanity;
        }
        
        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        /**
         * Loops pass after pass until a pass's sync reports stopping, then returns the counter
         * holding every outcome this worker recorded.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
    
            int stride = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            int check = 0;
            while (true) {
                // The sync is read once per pass, so all checkpoints and the stopping test of this
                // pass use the same object even if another worker replaces workerSync meanwhile.
                WorkerSync sync = workerSync;
                check = 0;
                // check grows by 3, the worker count given to WorkerSync, after each stride. Every
                // worker therefore passes the same sequence 3, 6, 9 and so on. With strideCount 40
                // the last checkpoint is 120.
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    check += 3;
                    sync.awaitCheckpoint(check);
                }
                
                if (sync.stopping) {
                    L1_S2__L3_S1__S2_S3_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sanity, size, 0);
                    return counter;
                }
                
                L1_S2__L3_S1__S2_S3_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sanity, size, 0);
                
                // Only the worker that wins tryStartUpdate builds the next sync, copying
                // control.stopping at that moment. All three workers call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
                
        private void evbelix_stride_actor1(int from, int to) {
            // The arrays are read into locals once per stride rather than through the field on
            // each iteration.
            L1_S2__L3_S1__S2_S3_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S2__L3_S1__S2_S3_Test s = ss[i];
                LLLLL_Result r = rs[i];
                
                int trapped = r.evbelix_trap;
                s.actor1(r);
            }
        }
            
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sanity = null;
        }
    }
    /**
     * Worker for actor2. It uses thread id 1 for slicing and localAffinityMap[1] for binding, and
     * is otherwise identical to the actor1 worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_S2__L3_S1__S2_S3_Test[] ss;
        LLLLL_Result[] rs;
        L1_S2__L3_S1__S2_S3_Test sanity;
        
        public EvbelixThread_actor2(L1_S2__L3_S1__S2_S3_Test[] ss, LLLLL_Result[] rs, L1_S2__L3_S1__S2_S3_Test sanity) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sanity = sanity;
        }
        
        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
    
            int stride = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            int check = 0;
            while (true) {
                WorkerSync sync = workerSync;
                check = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    check += 3;
                    sync.awaitCheckpoint(check);
                }
                
                if (sync.stopping) {
                    L1_S2__L3_S1__S2_S3_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sanity, size, 1);
                    return counter;
                }
                
                L1_S2__L3_S1__S2_S3_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sanity, size, 1);
                
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
                
        private void evbelix_stride_actor2(int from, int to) {
            L1_S2__L3_S1__S2_S3_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S2__L3_S1__S2_S3_Test s = ss[i];
                LLLLL_Result r = rs[i];
                
                int trapped = r.evbelix_trap;
                s.actor2(r);
            }
        }
            
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sanity = null;
        }
    }
    /**
     * Worker for actor3. It uses thread id 2 and localAffinityMap[2]. Its stride loop never reads
     * rs, because actor3 takes no result.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_S2__L3_S1__S2_S3_Test[] ss;
        LLLLL_Result[] rs;
        L1_S2__L3_S1__S2_S3_Test sanity;
        
        public EvbelixThread_actor3(L1_S2__L3_S1__S2_S3_Test[] ss, LLLLL_Result[] rs, L1_S2__L3_S1__S2_S3_Test sanity) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sanity = sanity;
        }
        
        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
    
            int stride = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            
            int check = 0;
            while (true) {
                WorkerSync sync = workerSync;
                check = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor3(i, i + stride);
                    check += 3;
                    sync.awaitCheckpoint(check);
                }
                
                if (sync.stopping) {
                    L1_S2__L3_S1__S2_S3_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, sanity, size, 2);
                    return counter;
                }
                
                L1_S2__L3_S1__S2_S3_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, sanity, size, 2);
                
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
                
        private void evbelix_stride_actor3(int from, int to) {
            L1_S2__L3_S1__S2_S3_Test[] ss = this.ss;
            for (int i = from; i < to; i++) {
                L1_S2__L3_S1__S2_S3_Test s = ss[i];
                
                s.actor3();
            }
        }
            
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sanity = null;
        }
    }

}
