/*
 * Runs four actor methods of S1__S1__S1__S1_L1_S1_Test concurrently on shared test objects and
 * counts the LL_Result outcomes that arbiter produces from them. sanityCheck first runs each actor
 * once on one object in four threads. It then hands a TestResourceEstimator to the config, which
 * measures allocated bytes and elapsed time over batches of objects. internalRun allocates
 * strideSize * strideCount test/result pairs, starts one CounterThread per actor and lets them run
 * for config.time milliseconds before setting control.stopping. Each worker sweeps the whole array
 * stride by stride, meeting the others at WorkerSync checkpoints, then arbitrates and records its
 * quarter of the elements, and all four share a WorkerSync that one of them replaces between
 * passes.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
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
 * Each recorded outcome is one LL_Result that arbiter filled after all four actors had run on the
 * same test object, and it is counted with weight 1.
 */
public final class S1__S1__S1__S1_L1_S1_Test_jcstress extends Runner<LL_Result> {

    /**
     * Worker threads read this at the start of every pass, and one of them replaces it between
     * passes; volatile makes the replacement visible to the other three without further locking.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1__S1_L1_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared test object; the APICheck classes for actors 1 to 4 differ
     * only in which actor method they call and whether they pass r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * Callers in this class always pass null for t; the thread works only through s and, for
         * actor4, r.
         */
        S1__S1__S1__S1_L1_S1_Test t;
        S1__S1__S1__S1_L1_S1_Test s;
        LL_Result r;
    
        public EvbelixThread_APICheck_actor1(S1__S1__S1__S1_L1_S1_Test t, S1__S1__S1__S1_L1_S1_Test s, LL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }
        
        /**
         * Drops the references once the thread has been joined, so the test and result objects no
         * longer stay reachable through the thread object.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1__S1_L1_S1_Test t;
        S1__S1__S1__S1_L1_S1_Test s;
        LL_Result r;
    
        public EvbelixThread_APICheck_actor2(S1__S1__S1__S1_L1_S1_Test t, S1__S1__S1__S1_L1_S1_Test s, LL_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1__S1_L1_S1_Test t;
        S1__S1__S1__S1_L1_S1_Test s;
        LL_Result r;
    
        public EvbelixThread_APICheck_actor3(S1__S1__S1__S1_L1_S1_Test t, S1__S1__S1__S1_L1_S1_Test s, LL_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1__S1_L1_S1_Test t;
        S1__S1__S1__S1_L1_S1_Test s;
        LL_Result r;
    
        public EvbelixThread_APICheck_actor4(S1__S1__S1__S1_L1_S1_Test t, S1__S1__S1__S1_L1_S1_Test s, LL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor4 is the only actor handed the result object, so the outcome fields written
            // during the run come from this call and from arbiter.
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
     * Smoke-runs one test object: four threads, each calling a different actor once, then arbiter
     * on the caller's thread, with the single outcome recorded into counter.
     */
    private void evbelix_sanityCheck_API(Counter<LL_Result> counter) throws Throwable {
        S1__S1__S1__S1_L1_S1_Test test = new S1__S1__S1__S1_L1_S1_Test();
        LL_Result res = new LL_Result();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, test, res);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, test, res);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, test, res);
        VoidThread thread4 = new EvbelixThread_APICheck_actor4(null, test, res);
        // All four threads start before any join, so the actors can overlap on the same object
        // instead of running one after another.
        thread1.start();
        thread2.start();
        thread3.start();
        thread4.start();
        // Joins happen in actor order, and the first stored throwable found in that order is
        // rethrown, which ends the check with that failure.
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();
        thread3.join();
        if (thread3.throwable() != null) {
            throw thread3.throwable();
        }
        thread3.purge();
        thread4.join();
        if (thread4.throwable() != null) {
            throw thread4.throwable();
        }
        thread4.purge();
        // arbiter runs only after all four joins have returned, so every write made by the actors
        // is visible to it on this thread.
        test.arbiter(res);
        counter.record(res, 1L);
    }

    /**
     * Runs actor1 over the first size elements of a batch and returns how many bytes
     * AllocProfileSupport reports as allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1__S1_L1_S1_Test[] ss;
        LL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1__S1_L1_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The readings bracket only the actor loop, so thread construction and start-up do not
            // count toward the returned delta.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after  = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }
        
        /**
         * Visits indices 0 to iters-1; with iters equal to the array length, as in runWith, every
         * test object in the batch gets one actor1 call.
         */
        private void evbelix_check_actor1(S1__S1__S1__S1_L1_S1_Test[] ss, LL_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1__S1_L1_S1_Test[] ss;
        LL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1__S1_L1_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after  = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }
        
        private void evbelix_check_actor2(S1__S1__S1__S1_L1_S1_Test[] ss, LL_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1__S1_L1_S1_Test[] ss;
        LL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1__S1_L1_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long after  = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }
        
        private void evbelix_check_actor3(S1__S1__S1__S1_L1_S1_Test[] ss, LL_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1__S1_L1_S1_Test[] ss;
        LL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1__S1_L1_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long after  = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }
        
        private void evbelix_check_actor4(S1__S1__S1__S1_L1_S1_Test[] ss, LL_Result[] rs, int iters) {
            for (int c = 0; c < iters; c++) {
                // Test and result are paired by index, so rs[c] is the result that belongs to
                // ss[c] when arbiter later runs on the same index.
                ss[c].actor4(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one batch of test objects of a requested size; every outcome it produces is
     * recorded into the counter passed to sanityCheck.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LL_Result> counter;

        public TestResourceEstimator(Counter<LL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cumulativeMeasurements) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            // Allocates a fresh test object and result per index; for size 3 that is three pairs,
            // and each of the four threads below then visits all three.
            S1__S1__S1__S1_L1_S1_Test[] ss = new S1__S1__S1__S1_L1_S1_Test[size];
            LL_Result[] rs = new LL_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1__S1__S1_L1_S1_Test test = new S1__S1__S1__S1_L1_S1_Test();
                LL_Result res = new LL_Result();
                ss[c] = test;
                rs[c] = res;
            }

            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread thread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread thread4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            thread1.start();
            thread2.start();
            thread3.start();
            thread4.start();
            // An interrupted join is swallowed, and then that thread's byte count is not added and
            // its purge is skipped; the remaining joins still run.
            try {
                thread1.join();
                cumulativeMeasurements[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                thread2.join();
                cumulativeMeasurements[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                thread3.join();
                cumulativeMeasurements[0] += thread3.result();
                thread3.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                thread4.join();
                cumulativeMeasurements[0] += thread4.result();
                thread4.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            // Arbitration for the whole batch finishes before any outcome is recorded, so
            // recording happens in a separate second pass over the same indices.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            // Index 0 receives the four per-thread deltas added above and also the delta measured
            // around the entire call on this thread.
            cumulativeMeasurements[0] += endBytes - startBytes;
            cumulativeMeasurements[1] += endTime  - startTime;
        }
    }

    /**
     * Passes the estimator to the config; the stride count that later sizes the arrays in
     * internalRun is read from config.strideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<LL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        // One test/result pair per element across all strides: for strideSize 5 and strideCount 2
        // that is 10 pairs, each used by all four workers.
        S1__S1__S1__S1_L1_S1_Test[] ss = new S1__S1__S1__S1_L1_S1_Test[this.config.strideSize * this.config.strideCount];
        LL_Result[] rs = new LL_Result[this.config.strideSize * this.config.strideCount];
        for (int c = 0; c < ss.length; c++) {
            S1__S1__S1__S1_L1_S1_Test test = new S1__S1__S1__S1_L1_S1_Test();
            ss[c] = test;
            rs[c] = new LL_Result();
        }
        // Starts not stopping, for four parties, with the configured spin-loop style; the workers
        // replace it with fresh instances between passes.
        this.workerSync = new WorkerSync(false, 4, this.config.spinLoopStyle);
        // Cleared before any worker starts, so the first replacement WorkerSync is built with
        // stopping false unless the timed sleep below has already ended.
        this.control.stopping = false;
        if (this.config.localAffinity) {
            // A failure to bind affinity is swallowed, so the run goes on unbound.
            try { AffinitySupport.tryBind(); } catch (Exception e) {}
        }
        ArrayList<CounterThread<LL_Result>> threads = new ArrayList<CounterThread<LL_Result>>(4);
        // The test argument is always null here, because the workers only use the shared arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LL_Result> thread : threads) {
            thread.start();
        }
        // With time 0 or less the sleep is skipped and stopping is set at once; workers still
        // finish at least one full pass, since they check stopping only after a sweep.
        if (this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException e) {
                // nothing
            }
        }
        // Workers do not read this flag directly; it reaches them through the next WorkerSync that
        // a worker builds from control.stopping.
        this.control.stopping = true;
        // The threads are returned after the sleep without being joined, so they may still be
        // running when this method returns.
        return threads;
    }

    /**
     * Worker w takes elements from w*n/4 up to (w+1)*n/4, where n is the total element count; for
     * n = 10 that gives 0-2, 2-5, 5-7 and 7-10, so the four slices meet exactly and cover every
     * element once.
     */
    public static void evbelix_ni_consume_final(Counter<LL_Result> counter, S1__S1__S1__S1_L1_S1_Test[] ss, LL_Result[] rs, S1__S1__S1__S1_L1_S1_Test state, int stride_size, int worker_index) {
        int start = worker_index * stride_size / 4;
        int end = (worker_index + 1) * stride_size / 4;
        // On the final pass the outcomes are arbitrated and recorded but not cleared, because no
        // later sweep will reuse them.
        for (int c = start; c < end; c++) {
            LL_Result i = rs[c];
            ss[c].arbiter(i);
            counter.record(i, 1L);
        }
    }

    /**
     * Same quarter split as the final consumer, but after recording it also clears the test field
     * x1 and the result fields r1 and r2 so the next sweep starts from null values.
     */
    public static void evbelix_consume_reinit(Counter<LL_Result> counter, S1__S1__S1__S1_L1_S1_Test[] ss, LL_Result[] rs, S1__S1__S1__S1_L1_S1_Test state, int stride_size, int worker_index) {
        int start = worker_index * stride_size / 4;
        int end = (worker_index + 1) * stride_size / 4;
        for (int c = start; c < end; c++) {
            LL_Result i = rs[c];
            S1__S1__S1__S1_L1_S1_Test s = ss[c];
            s.arbiter(i);
            // The clearing comes after arbiter and record, so the recorded outcome reflects what
            // the actors wrote during this sweep.
            s.x1 = null;
            counter.record(i, 1L);
            i.r1 = null;
            i.r2 = null;
        }
    }    

    /**
     * Worker for actor1: runs actor1 on every element each pass, and between passes arbitrates,
     * records and clears its own quarter, as index 0 of the four-way split.
     */
    public class EvbelixThread_actor1 extends CounterThread<LL_Result> {

        S1__S1__S1__S1_L1_S1_Test[] ss;
        LL_Result[] rs;
        S1__S1__S1__S1_L1_S1_Test test;
        public EvbelixThread_actor1(S1__S1__S1__S1_L1_S1_Test[] ss, LL_Result[] rs, S1__S1__S1__S1_L1_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
        
        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LL_Result> evbelix_iteration_actor1() {
            // Despite its name this holds the total element count strideSize * strideCount, which
            // bounds the sweep and is passed as n to the consume methods.
            int stride_count = S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.strideSize * S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.strideCount;
            int stride_size = S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.strideSize;
            // This local Counter hides the field ss; the array is reached as
            // EvbelixThread_actor1.this.ss.
            Counter<LL_Result> ss = new Counter<LL_Result>();
            // Pins this worker to the first entry of the affinity map; workers 1 to 3 use entries
            // 1 to 3.
            if (S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.localAffinityMap[0]);
            }
            while (true) {
                // Captured once per pass, so checkpoints, the stopping check and postUpdate all
                // use the same instance even after another worker swaps the field.
                WorkerSync workerSync = S1__S1__S1__S1_L1_S1_Test_jcstress.this.workerSync;
                int i = 0;
                int current_stride = 0;
                // With strideSize 5 and 10 elements the sweep calls the stride method for 0-5 and
                // then 5-10, waiting at a checkpoint after each.
                while (current_stride < stride_count) {
                    int a = current_stride;
                    int b = current_stride+stride_size;
                    evbelix_stride_actor1(a, b);
                    current_stride += stride_size;
                    // Rises by 4, the number of workers, for each stride: 4, 8, 12 and so on; all
                    // four workers compute the same sequence, so their checkpoint values match
                    // stride for stride.
                    i += 4;
                    workerSync.awaitCheckpoint(i);
                }
                // The stop flag comes from the captured WorkerSync rather than from
                // control.stopping, so every worker holding that instance takes the same branch on
                // the same pass.
                if (workerSync.stopping) {
                    S1__S1__S1__S1_L1_S1_Test_jcstress.evbelix_ni_consume_final(ss, EvbelixThread_actor1.this.ss, EvbelixThread_actor1.this.rs, null, stride_count, 0);
                    break;
                }
                // Recycles this worker's quarter for the next pass; the other three quarters are
                // handled by the other workers with indices 1 to 3.
                S1__S1__S1__S1_L1_S1_Test_jcstress.evbelix_consume_reinit(ss, EvbelixThread_actor1.this.ss, EvbelixThread_actor1.this.rs, null, stride_count, 0);
                // When tryStartUpdate returns true, this worker builds the replacement WorkerSync,
                // copying control.stopping at that moment, which is how a stop request reaches the
                // next pass.
                if (workerSync.tryStartUpdate()) {
                    S1__S1__S1__S1_L1_S1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1__S1_L1_S1_Test_jcstress.this.control.stopping, 4, S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                // Called by every worker on the old instance, whether or not it built the
                // replacement.
                workerSync.postUpdate();
            }
            // Returns only the outcomes this worker recorded, about a quarter of each pass, since
            // each worker records just its own slice.
            return ss;
        }
    
        
        /**
         * Runs actor1 on elements evbelix_i up to but excluding evbelix_end.
         */
        private void evbelix_stride_actor1(int evbelix_i, int evbelix_end) {
            // Copies the fields into locals once, so the loop reads array references from locals
            // rather than from the fields on each iteration.
            S1__S1__S1__S1_L1_S1_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int i = evbelix_i; i < evbelix_end; i++) {
            
                ss[i].actor1();
            
            }
        }
    }

    /**
     * Worker for actor2, identical in flow to the actor1 worker but using affinity entry 1 and
     * consume index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LL_Result> {

        S1__S1__S1__S1_L1_S1_Test[] ss;
        LL_Result[] rs;
        S1__S1__S1__S1_L1_S1_Test test;
        public EvbelixThread_actor2(S1__S1__S1__S1_L1_S1_Test[] ss, LL_Result[] rs, S1__S1__S1__S1_L1_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
        
        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LL_Result> evbelix_iteration_actor2() {
            int stride_count = S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.strideSize * S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.strideCount;
            int stride_size = S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.strideSize;
            // Collects this worker's recorded outcomes across all passes and becomes the value
            // returned from internalRun.
            Counter<LL_Result> ss = new Counter<LL_Result>();
            if (S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync workerSync = S1__S1__S1__S1_L1_S1_Test_jcstress.this.workerSync;
                int i = 0;
                int current_stride = 0;
                while (current_stride < stride_count) {
                    int a = current_stride;
                    int b = current_stride+stride_size;
                    evbelix_stride_actor2(a, b);
                    current_stride += stride_size;
                    i += 4;
                    workerSync.awaitCheckpoint(i);
                }
                if (workerSync.stopping) {
                    // Index 1 selects the second quarter; with 10 elements that is indices 2 to 4.
                    S1__S1__S1__S1_L1_S1_Test_jcstress.evbelix_ni_consume_final(ss, EvbelixThread_actor2.this.ss, EvbelixThread_actor2.this.rs, null, stride_count, 1);
                    break;
                }
                S1__S1__S1__S1_L1_S1_Test_jcstress.evbelix_consume_reinit(ss, EvbelixThread_actor2.this.ss, EvbelixThread_actor2.this.rs, null, stride_count, 1);
                if (workerSync.tryStartUpdate()) {
                    S1__S1__S1__S1_L1_S1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1__S1_L1_S1_Test_jcstress.this.control.stopping, 4, S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            return ss;
        }
    
        
        private void evbelix_stride_actor2(int evbelix_i, int evbelix_end) {
            S1__S1__S1__S1_L1_S1_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int i = evbelix_i; i < evbelix_end; i++) {
            
                ss[i].actor2();
            
            }
        }
    }

    /**
     * Worker for actor3, identical in flow to the actor1 worker but using affinity entry 2 and
     * consume index 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LL_Result> {

        S1__S1__S1__S1_L1_S1_Test[] ss;
        LL_Result[] rs;
        S1__S1__S1__S1_L1_S1_Test test;
        public EvbelixThread_actor3(S1__S1__S1__S1_L1_S1_Test[] ss, LL_Result[] rs, S1__S1__S1__S1_L1_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
        
        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LL_Result> evbelix_iteration_actor3() {
            int stride_count = S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.strideSize * S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.strideCount;
            int stride_size = S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.strideSize;
            Counter<LL_Result> ss = new Counter<LL_Result>();
            if (S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync workerSync = S1__S1__S1__S1_L1_S1_Test_jcstress.this.workerSync;
                int i = 0;
                int current_stride = 0;
                while (current_stride < stride_count) {
                    int a = current_stride;
                    int b = current_stride+stride_size;
                    evbelix_stride_actor3(a, b);
                    current_stride += stride_size;
                    i += 4;
                    workerSync.awaitCheckpoint(i);
                }
                if (workerSync.stopping) {
                    // Index 2 selects the third quarter; with 10 elements that is indices 5 and 6.
                    S1__S1__S1__S1_L1_S1_Test_jcstress.evbelix_ni_consume_final(ss, EvbelixThread_actor3.this.ss, EvbelixThread_actor3.this.rs, null, stride_count, 2);
                    break;
                }
                S1__S1__S1__S1_L1_S1_Test_jcstress.evbelix_consume_reinit(ss, EvbelixThread_actor3.this.ss, EvbelixThread_actor3.this.rs, null, stride_count, 2);
                if (workerSync.tryStartUpdate()) {
                    S1__S1__S1__S1_L1_S1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1__S1_L1_S1_Test_jcstress.this.control.stopping, 4, S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            return ss;
        }
    
        
        private void evbelix_stride_actor3(int evbelix_i, int evbelix_end) {
            S1__S1__S1__S1_L1_S1_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int i = evbelix_i; i < evbelix_end; i++) {
            
                ss[i].actor3();
            
            }
        }
    }

    /**
     * Worker for actor4, the one actor that writes into the result object, using affinity entry 3
     * and consume index 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LL_Result> {

        S1__S1__S1__S1_L1_S1_Test[] ss;
        LL_Result[] rs;
        S1__S1__S1__S1_L1_S1_Test test;
        public EvbelixThread_actor4(S1__S1__S1__S1_L1_S1_Test[] ss, LL_Result[] rs, S1__S1__S1__S1_L1_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
        
        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LL_Result> evbelix_iteration_actor4() {
            int stride_count = S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.strideSize * S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.strideCount;
            int stride_size = S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.strideSize;
            Counter<LL_Result> ss = new Counter<LL_Result>();
            if (S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync workerSync = S1__S1__S1__S1_L1_S1_Test_jcstress.this.workerSync;
                int i = 0;
                int current_stride = 0;
                while (current_stride < stride_count) {
                    int a = current_stride;
                    int b = current_stride+stride_size;
                    evbelix_stride_actor4(a, b);
                    current_stride += stride_size;
                    i += 4;
                    workerSync.awaitCheckpoint(i);
                }
                if (workerSync.stopping) {
                    // Index 3 selects the last quarter, which ends at n itself, so with 10
                    // elements it covers indices 7 to 9 and no element is left out by rounding.
                    S1__S1__S1__S1_L1_S1_Test_jcstress.evbelix_ni_consume_final(ss, EvbelixThread_actor4.this.ss, EvbelixThread_actor4.this.rs, null, stride_count, 3);
                    break;
                }
                S1__S1__S1__S1_L1_S1_Test_jcstress.evbelix_consume_reinit(ss, EvbelixThread_actor4.this.ss, EvbelixThread_actor4.this.rs, null, stride_count, 3);
                if (workerSync.tryStartUpdate()) {
                    S1__S1__S1__S1_L1_S1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1__S1_L1_S1_Test_jcstress.this.control.stopping, 4, S1__S1__S1__S1_L1_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            return ss;
        }
    
        
        /**
         * Unlike the other stride methods, this one also fetches rs[i], because actor4 takes the
         * matching result object as its argument.
         */
        private void evbelix_stride_actor4(int evbelix_i, int evbelix_end) {
            S1__S1__S1__S1_L1_S1_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int i = evbelix_i; i < evbelix_end; i++) {
                S1__S1__S1__S1_L1_S1_Test s = ss[i];
                LL_Result r = rs[i];
                int evbelix_trap = r.evbelix_trap;
                // Runs on the same index as the other workers' actor calls in this stride, so each
                // result is paired with the test object its siblings act on.
                s.actor4(r);
            
            }
        }
    }

}
