/*
 * Runs a four-thread concurrency stress test: each of four actor methods runs on its own thread
 * against shared arrays of state objects and LLLL_Result objects, and each finished result is
 * scored by arbiter and tallied in a Counter. sanityCheck first runs the actors once on plain
 * threads, rethrowing any failure, and then passes a resource estimator to
 * config.adjustStrideCount. internalRun allocates strideSize*strideCount state/result pairs,
 * starts the four CounterThreads, sleeps for config.time and sets control.stopping. In each pass a
 * worker walks the whole array stride by stride and waits at WorkerSync checkpoints, then scores
 * and records its quarter of the entries, and either resets them for another pass or returns its
 * counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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

/**
 * The worker threads further down are inner, non-static classes, so they read config, control and
 * workerSync straight from this runner.
 */
public final class S1__S1_L1__S1_L2__S2_Test_jcstress extends Runner<LLLL_Result> {
    public S1__S1_L1__S1_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }


    
    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        // The API check runs first; if it throws, the resource estimate is never made.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Runs actor1 once on the shared state; purge drops the references after the caller has joined
     * the thread.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L1__S1_L2__S2_Test t;
        S1__S1_L1__S1_L2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L1__S1_L2__S2_Test t, S1__S1_L1__S1_L2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            
            // actor1 and actor4 take no result argument, so only actor2 and actor3 write into r.
            s.actor1();
            
        }
        
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L1__S1_L2__S2_Test t;
        S1__S1_L1__S1_L2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L1__S1_L2__S2_Test t, S1__S1_L1__S1_L2__S2_Test s, LLLL_Result r) {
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
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L1__S1_L2__S2_Test t;
        S1__S1_L1__S1_L2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L1__S1_L2__S2_Test t, S1__S1_L1__S1_L2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            
            s.actor3(r);
            
        }
        
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L1__S1_L2__S2_Test t;
        S1__S1_L1__S1_L2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L1__S1_L2__S2_Test t, S1__S1_L1__S1_L2__S2_Test s, LLLL_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Runs each actor once against one fresh state/result pair on four threads started back to
     * back, then joins them in order t1 to t4. After all four have finished without error, it
     * scores the single result and records it with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        
        S1__S1_L1__S1_L2__S2_Test s = new S1__S1_L1__S1_L2__S2_Test();
        LLLL_Result r = new LLLL_Result();
        
        // The first constructor argument is passed null here; internalRun uses only s or r.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        
        
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        
        t1.join();
        // A failure is rethrown only after its thread has been joined, and once one thread throws,
        // the threads after it are neither joined nor purged.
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
        
        // arbiter runs only after all four joins, so it sees the final writes of every actor.
        s.arbiter(r);
        counter.record(r, 1);
    }
    
    /**
     * Runs actor1 over the first size entries and returns the change in
     * AllocProfileSupport.getAllocatedBytes() across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L1__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            
            evbelix_check_actor1(ss, rs, size);
            
            // With readings of 1000 before and 1400 after, the thread reports 400.
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        
        private void evbelix_check_actor1(S1__S1_L1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 variant but runs actor2, passing each state object the result at the same
     * index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            
            evbelix_check_actor2(ss, rs, size);
            
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        
        private void evbelix_check_actor2(S1__S1_L1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // Entry c is always paired with rs[c], and all four threads run the same indices,
                // so each state object is shared by every actor at that position.
                ss[c].actor2(rs[c]);
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            
            evbelix_check_actor3(ss, rs, size);
            
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        
        private void evbelix_check_actor3(S1__S1_L1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3(rs[c]);
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            
            evbelix_check_actor4(ss, rs, size);
            
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        
        private void evbelix_check_actor4(S1__S1_L1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator used by config.adjustStrideCount: runWith builds iters state/result pairs, runs
     * all four actors over them on separate threads, then scores and records every entry. It adds
     * allocated bytes to res[0] and elapsed nanoseconds to res[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int iters, long[] res) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            
            // All pairs are allocated before any thread starts, so these allocations count only
            // toward the outer measurement taken at the end.
            S1__S1_L1__S1_L2__S2_Test[] ss = new S1__S1_L1__S1_L2__S2_Test[iters];
            LLLL_Result[] rs = new LLLL_Result[iters];
            for (int c = 0; c < iters; c++) {
                S1__S1_L1__S1_L2__S2_Test s = new S1__S1_L1__S1_L2__S2_Test();
                LLLL_Result r = new LLLL_Result();
                rs[c] = r;
                ss[c] = s;
            }
            
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);
            
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            
            // If a join is interrupted, the exception is swallowed; that thread's allocation
            // figure is not added and the thread is not purged.
            try { t1.join(); res[0] += t1.result(); t1.purge(); } catch (InterruptedException e) { /* nothing */ }
            try { t2.join(); res[0] += t2.result(); t2.purge(); } catch (InterruptedException e) { /* nothing */ }
            try { t3.join(); res[0] += t3.result(); t3.purge(); } catch (InterruptedException e) { /* nothing */ }
            try { t4.join(); res[0] += t4.result(); t4.purge(); } catch (InterruptedException e) { /* nothing */ }
            
            // Scoring starts only after every join, so arbiter reads each entry after all actors
            // have finished with it.
            for (int c = 0; c < iters; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Results go into the counter handed to sanityCheck, so the estimate's outcomes are
            // tallied along with the API check's.
            for (int c = 0; c < iters; c++) {
                counter.record(rs[c], 1);
            }
            
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();

            // res[0] gets both the per-thread figures and the overall change, and both slots are
            // added to rather than overwritten, so repeated calls keep accumulating. For example,
            // thread figures of 0, 0, 0, 100 and an overall change of 5000 add 5100.
            res[0] += (endAlloc - startAlloc);
            res[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        ResourceEstimator e = new TestResourceEstimator(counter);
        // Whatever stride count the estimate leads to is stored in config and read later by
        // internalRun.
        config.adjustStrideCount(e);
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Total number of entries, not a thread count: strideSize 100 and strideCount 10 give 1000
        // pairs, walked in 10 strides.
        int threads = config.strideSize * config.strideCount;
        S1__S1_L1__S1_L2__S2_Test[] ss = new S1__S1_L1__S1_L2__S2_Test[threads];
        LLLL_Result[] rs = new LLLL_Result[threads];
        for (int c = 0; c < threads; c++) {
            ss[c] = new S1__S1_L1__S1_L2__S2_Test();
            rs[c] = new LLLL_Result();
        }

        // The sync for four workers is built before any worker starts, so each worker's first pass
        // reads this instance.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // A failure to bind affinity is ignored and the test runs unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing
            }
        }

        ArrayList<CounterThread<LLLL_Result>> threadsList = new ArrayList<>(4);
        // Every worker is given null for e; all four share the same ss and rs arrays.
        threadsList.add(new EvbelixThread_actor1(ss, rs, null));
        threadsList.add(new EvbelixThread_actor2(ss, rs, null));
        threadsList.add(new EvbelixThread_actor3(ss, rs, null));
        threadsList.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<?> r : threadsList) {
            r.start();
        }

        // The sleep is skipped when config.time is zero or negative, and an interrupt only
        // shortens it.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
        // Workers never read control.stopping directly; the flag reaches them only through the
        // WorkerSync that a worker builds between passes. The threads are still running when the
        // list is returned.
        control.stopping = true;

        return threadsList;
    }

    /**
     * Volatile because one worker replaces it between passes while the others read it at the start
     * of each pass.
     */
    volatile WorkerSync workerSync;
    
    
    /**
     * Scores and records, without resetting, the quarter of entries owned by threadNum. Bounds use
     * integer division: for threads 10 the quarters are 0 to 2, 2 to 5, 5 to 7 and 7 to 10, so
     * threadNum 0 to 3 together cover every index once.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, S1__S1_L1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, S1__S1_L1__S1_L2__S2_Test e, int threads, int threadNum) {
        int fs = threadNum * threads / 4;
        int ff = (threadNum + 1) * threads / 4;
        for (int c = fs; c < ff; c++) {
            LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Uses the same quarter split as the final consume but prepares the entries for another pass:
     * after scoring it sets the state's x1 and x2 and all four result fields back to null.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, S1__S1_L1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, S1__S1_L1__S1_L2__S2_Test e, int threads, int threadNum) {
        int fs = threadNum * threads / 4;
        int ff = (threadNum + 1) * threads / 4;
        for (int c = fs; c < ff; c++) {
            LLLL_Result r = rs[c];
            S1__S1_L1__S1_L2__S2_Test s = ss[c];
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            // Recording has to come before the result fields are cleared, or the counter would
            // tally nulls instead of the observed values.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }
    
    /**
     * Worker that runs actor1 over every entry and scores quarter 0 of the entries.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        S1__S1_L1__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L1__S1_L2__S2_Test e;
                
        public EvbelixThread_actor1(S1__S1_L1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, S1__S1_L1__S1_L2__S2_Test e) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.e = e;
        }
        
        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            // The pass steps by strideSize until it reaches the total. With strideSize 100 and
            // strideCount 10 there are 10 strides, and the checkpoint targets are 4, 8, up to 40.
            int iters = config.strideSize * config.strideCount;
            int threads = config.strideSize;
            WorkerSync s;
            Counter<LLLL_Result> counter = new Counter<>();
            int index, newIndex;

            if (config.localAffinity) {
                // Each worker binds to its own slot of localAffinityMap: index 0 here, then 1, 2
                // and 3 for the other actors.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // workerSync is read once per pass, so a replacement installed by another worker
                // takes effect for this worker only on its next pass.
                s = workerSync;

                index = 0;
                // each finished stride advances the checkpoint by the number of actors
                int checkpoint = 0;
                while (index < iters) {
                    newIndex = index + threads;
                    evbelix_stride_actor1(index, newIndex);
                    index = newIndex;

                    checkpoint += 4;
                    // Every worker computes the same target for the same stride, so all four wait
                    // on the shared sync with matching values.
                    s.awaitCheckpoint(checkpoint);
                }

                // The stopping flag of the sync used for this pass decides between the final
                // consume and another pass.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, e, iters, 0);
                    return counter;
                }
                // Runs after the last checkpoint of the pass and touches only this worker's
                // quarter, resetting it for the next pass.
                evbelix_consume_reinit(counter, ss, rs, e, iters, 0);
                // Only a worker for which tryStartUpdate returns true installs the next sync,
                // which copies the current control.stopping. Every worker then calls postUpdate.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }
        
        /**
         * Runs actor1 on entries start inclusive to end exclusive; the arrays are read into locals
         * once per stride.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1_L1__S1_L2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int index = start; index < end; index++) {
                
                ss[index].actor1();
                
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
            e = null;
        }
    }
    /**
     * Worker that runs actor2 over every entry and scores quarter 1 of the entries.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        S1__S1_L1__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L1__S1_L2__S2_Test e;
                
        public EvbelixThread_actor2(S1__S1_L1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, S1__S1_L1__S1_L2__S2_Test e) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.e = e;
        }
        
        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int iters = config.strideSize * config.strideCount;
            int threads = config.strideSize;
            WorkerSync s;
            Counter<LLLL_Result> counter = new Counter<>();
            int index, newIndex;

            if (config.localAffinity) {
                // Binds to affinity slot 1.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                s = workerSync;

                index = 0;
                // each finished stride advances the checkpoint by the number of actors
                int checkpoint = 0;
                while (index < iters) {
                    newIndex = index + threads;
                    evbelix_stride_actor2(index, newIndex);
                    index = newIndex;

                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, e, iters, 1);
                    return counter;
                }
                // Resets quarter 1 of the entries before the next pass.
                evbelix_consume_reinit(counter, ss, rs, e, iters, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }
        
        private void evbelix_stride_actor2(int start, int end) {
            S1__S1_L1__S1_L2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int index = start; index < end; index++) {
                S1__S1_L1__S1_L2__S2_Test s = ss[index];
                LLLL_Result r = rs[index];
                // Reads a field of the result before actor2 writes into it, so a null entry in rs
                // would throw here.
                int dummy = r.evbelix_trap;
                s.actor2(r);
                
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
            e = null;
        }
    }
    /**
     * Worker that runs actor3 over every entry and scores quarter 2 of the entries.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        S1__S1_L1__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L1__S1_L2__S2_Test e;
                
        public EvbelixThread_actor3(S1__S1_L1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, S1__S1_L1__S1_L2__S2_Test e) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.e = e;
        }
        
        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int iters = config.strideSize * config.strideCount;
            int threads = config.strideSize;
            WorkerSync s;
            Counter<LLLL_Result> counter = new Counter<>();
            int index, newIndex;

            if (config.localAffinity) {
                // Binds to affinity slot 2.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                s = workerSync;

                index = 0;
                // each finished stride advances the checkpoint by the number of actors
                int checkpoint = 0;
                while (index < iters) {
                    newIndex = index + threads;
                    evbelix_stride_actor3(index, newIndex);
                    index = newIndex;

                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    // Final consume of quarter 2; the counter returned here holds all of this
                    // worker's tallies.
                    evbelix_ni_consume_final(counter, ss, rs, e, iters, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, e, iters, 2);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }
        
        private void evbelix_stride_actor3(int start, int end) {
            S1__S1_L1__S1_L2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int index = start; index < end; index++) {
                S1__S1_L1__S1_L2__S2_Test s = ss[index];
                LLLL_Result r = rs[index];
                // As in the actor2 stride, the result is read before actor3 is handed it.
                int dummy = r.evbelix_trap;
                s.actor3(r);
                
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
            e = null;
        }
    }
    /**
     * Worker that runs actor4 over every entry and scores quarter 3 of the entries, which ends at
     * the last index.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        S1__S1_L1__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1_L1__S1_L2__S2_Test e;
                
        public EvbelixThread_actor4(S1__S1_L1__S1_L2__S2_Test[] ss, LLLL_Result[] rs, S1__S1_L1__S1_L2__S2_Test e) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.e = e;
        }
        
        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int iters = config.strideSize * config.strideCount;
            int threads = config.strideSize;
            WorkerSync s;
            Counter<LLLL_Result> counter = new Counter<>();
            int index, newIndex;

            if (config.localAffinity) {
                // Binds to affinity slot 3.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                s = workerSync;

                index = 0;
                // each finished stride advances the checkpoint by the number of actors
                int checkpoint = 0;
                while (index < iters) {
                    newIndex = index + threads;
                    evbelix_stride_actor4(index, newIndex);
                    index = newIndex;

                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, e, iters, 3);
                    return counter;
                }
                // Resets quarter 3 of the entries before the next pass.
                evbelix_consume_reinit(counter, ss, rs, e, iters, 3);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }
        
        private void evbelix_stride_actor4(int start, int end) {
            S1__S1_L1__S1_L2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int index = start; index < end; index++) {
                
                // Like actor1, actor4 takes no result argument, so rs is not read in this stride.
                ss[index].actor4();
                
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
            e = null;
        }
    }


}
