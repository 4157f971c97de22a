/*
 * Runs a two-actor concurrency test on DoubleTest, where actor1 and actor2 act on shared MyState
 * objects and write into J_Result objects that are then tallied in a Counter. sanityCheck runs
 * first: it executes both actors once on a single state, then lets the config size the stride
 * count through a resource estimator. internalRun fills arrays of strideSize*strideCount states
 * and results, starts two CounterThreads, sleeps for the configured time and then raises
 * control.stopping. The workers walk the arrays stride by stride, meeting at WorkerSync
 * checkpoints, and tally their half of the results after each pass.
 */
package org.openjdk.evbelix.tests.atomicity.buffers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.J_Result;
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

public final class ByteBufferAtomicityTests_DoubleTest_evbelix extends Runner<J_Result> {

    /**
     * Shared by both worker threads and re-read at the start of every pass; after a non-final pass
     * one worker replaces it, and volatile makes that new object visible to the other worker.
     */
    volatile WorkerSync workerSync;

    public ByteBufferAtomicityTests_DoubleTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the API check before the resource check, so a failure from a single actor call surfaces
     * before any timing or allocation measurement is taken.
     */
    @Override
    public void sanityCheck(Counter<J_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the state and result handed in by the API check; purge drops the
     * references after join so the objects can be collected.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ByteBufferAtomicityTests.DoubleTest t;
        ByteBufferAtomicityTests.MyState s;
        J_Result r;

        public EvbelixThread_APICheck_actor1(ByteBufferAtomicityTests.DoubleTest t, ByteBufferAtomicityTests.MyState s, J_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ByteBufferAtomicityTests.DoubleTest t;
        ByteBufferAtomicityTests.MyState s;
        J_Result r;

        public EvbelixThread_APICheck_actor2(ByteBufferAtomicityTests.DoubleTest t, ByteBufferAtomicityTests.MyState s, J_Result r) {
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
     * Both actors run once, concurrently, on one state and one result, and that single result is
     * recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<J_Result> counter) throws Throwable {
        ByteBufferAtomicityTests.MyState s = new ByteBufferAtomicityTests.MyState();
        J_Result r = new J_Result();

        ByteBufferAtomicityTests.DoubleTest t = new ByteBufferAtomicityTests.DoubleTest();

        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);

        a0.start();
        a1.start();

        // Threads are joined in order, so a throwable from actor1 propagates before actor2 is
        // joined or purged.
        a0.join();
        if (a0.throwable() != null) {
            throw a0.throwable();
        }
        a0.purge();

        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();

        counter.record(r, 1);
    }

    /**
     * Applies actor1 to every index in turn and returns the bytes this thread allocated while
     * doing so, as reported by AllocProfileSupport before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        ByteBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(ByteBufferAtomicityTests.MyState[] ss, J_Result[] rs, int size) {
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
         * A fresh DoubleTest per thread; index c pairs ls[c] with lr[c], which is the same pair
         * actor2 uses at that index.
         */
        private void evbelix_check_actor1(ByteBufferAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
            ByteBufferAtomicityTests.DoubleTest t = new ByteBufferAtomicityTests.DoubleTest();
            
            int c = 0;
            while (c < size) {
                t.actor1(ls[c], lr[c]);
                c++;
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }
    
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        ByteBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(ByteBufferAtomicityTests.MyState[] ss, J_Result[] rs, int size) {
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

        private void evbelix_check_actor2(ByteBufferAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
            ByteBufferAtomicityTests.DoubleTest t = new ByteBufferAtomicityTests.DoubleTest();
            
            int c = 0;
            while (c < size) {
                t.actor2(ls[c], lr[c]);
                c++;
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }
    
    /**
     * Lets the config try a candidate stride size: each call runs both actors over size fresh
     * state/result pairs and adds the measured bytes to cnts[0] and the nanoseconds to cnts[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<J_Result> counter;

        public TestResourceEstimator(Counter<J_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            ByteBufferAtomicityTests.MyState[] ls = new ByteBufferAtomicityTests.MyState[size];
            J_Result[] lr = new J_Result[size];
            
            ByteBufferAtomicityTests.DoubleTest t = new ByteBufferAtomicityTests.DoubleTest();
            
            int c = 0;
            while (c < size) {
                ByteBufferAtomicityTests.MyState s = new ByteBufferAtomicityTests.MyState();
                J_Result r = new J_Result();
                lr[c] = r;
                
                ls[c] = s;
                c++;
            }
            
            // The two threads share the same arrays, so at each index both actors meet on one
            // MyState and one J_Result, just as in a real run.
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            a0.start();
            a1.start();

            // If the join is interrupted, that thread's allocation is not added and its purge is
            // skipped; the method still goes on to record results.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) { }

            try {
                a1.join();
                // cnts[0] takes each thread's own allocation count here and is later also given
                // the allocation delta for the whole call, measured on the calling thread.
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) { }
            
            // Results are tallied only after both threads are joined, so each J_Result holds the
            // outcome of both actors.
            c = 0;
            while (c < size) {
                counter.record(lr[c], 1);
                c++;
            }
            
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
            
        }
    }

    /**
     * Hands the estimator to the config, which calls runWith to adjust its stride count; the
     * estimator records its results into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<J_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Allocates every state/result pair before the threads start; the returned threads are still
     * running when this method returns, and they stop at their next pass end once the stopping
     * flag is in a WorkerSync.
     */
    @Override
    public ArrayList<CounterThread<J_Result>> internalRun() {
        ByteBufferAtomicityTests.DoubleTest test = new ByteBufferAtomicityTests.DoubleTest();
        // Array length is strideSize*strideCount; for example strideSize 10 and strideCount 4 give
        // 40 slots, walked as four strides of 10.
        int len = config.strideSize * config.strideCount;
        ByteBufferAtomicityTests.MyState[] ls = new ByteBufferAtomicityTests.MyState[len];
        J_Result[] lr = new J_Result[len];

        int c = 0;
        while (c < len) {
            ls[c] = new ByteBufferAtomicityTests.MyState();
            lr[c] = new J_Result();
            c++;
        }

        // The first sync is built with stopping false, so the first pass is never the last,
        // whatever the timing.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        
        // Tries to bind the calling thread; any exception is ignored, so a failed bind does not
        // stop the run.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // swallow
            }
        }

        ArrayList<CounterThread<J_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<J_Result> t : threads) {
            t.start();
        }

        // The run length is set by this sleep; with config.time zero or less the stop flag is
        // raised at once, and the workers finish after the pass whose WorkerSync sees it.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // swallow
            }
        }

        // Only new WorkerSync objects pick this flag up, so the workers see it after the current
        // pass ends and a fresh sync has been built.
        control.stopping = true;
        return threads;
    }

    /**
     * Records the results of one actor's half of the arrays without resetting them, used on the
     * last pass. Index a chooses the half: with len 7, a=0 covers [0,3) and a=1 covers [3,7), so
     * the halves never overlap and together cover every slot.
     */
    public static void evbelix_ni_consume_final(Counter<J_Result> cnt, ByteBufferAtomicityTests.MyState[] ls, J_Result[] lr, ByteBufferAtomicityTests.DoubleTest test, int len, int a) {
        int left = a * len / 2; int right = (a+1) * len / 2;
        int c = left;
        while (c < right) {
            final J_Result r = lr[c];
            final ByteBufferAtomicityTests.MyState s = ls[c];
            
            cnt.record(r, 1);
            c++;
        }
    }

    /**
     * Same split as the final consume, but each slot also gets a fresh MyState and its result is
     * reset, so the next pass starts from clean objects.
     */
    public static void evbelix_consume_reinit(Counter<J_Result> cnt, ByteBufferAtomicityTests.MyState[] ls, J_Result[] lr, ByteBufferAtomicityTests.DoubleTest test, int len, int a) {
        int left = a * len / 2; int right = (a+1) * len / 2;
        int c = left;
        while (c < right) {
            final J_Result r = lr[c];
            final ByteBufferAtomicityTests.MyState s = ls[c];
            
            // The new state is stored while the other actor may still be consuming its own half;
            // this is sound only because the halves are disjoint.
            ls[c] = new ByteBufferAtomicityTests.MyState();
            cnt.record(r, 1);
            // The reset comes after record, so the counted result is the one the actors produced;
            // r1 is the field cleared here.
            r.r1 = 0;
            c++;
        }
    }

    /**
     * Worker for actor1; it binds to affinity slot 0 and consumes the first half (a=0) of the
     * arrays after each pass.
     */
    public class EvbelixThread_actor1 extends CounterThread<J_Result> {
        ByteBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        ByteBufferAtomicityTests.DoubleTest test;

        public EvbelixThread_actor1(ByteBufferAtomicityTests.MyState[] ss, J_Result[] rs, ByteBufferAtomicityTests.DoubleTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<J_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<J_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Each loop is one pass over all len slots; passes repeat until a pass ends on a sync
            // whose stopping flag is set.
            while (true) {
                // A local copy is used for the whole pass, so a replacement of workerSync by the
                // other worker does not affect this pass.
                WorkerSync sync = workerSync;

                int check = 0;
                int start = 0;
                while (start < len) {
                                        evbelix_stride_actor1(start, start + stride);
                    // The checkpoint number grows by 2 each stride, and both workers step through
                    // the same strides, so both wait on the same sequence of values on the same
                    // sync.
                    check += 2;
                                        sync.awaitCheckpoint(check);
                    start += stride;
                }

                // Both workers read stopping from the same sync object, so both take the same
                // branch on a given pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                    // Only the worker whose tryStartUpdate succeeds installs the next sync, built
                    // with the current stop flag; postUpdate is then called by both.
                    if (sync.tryStartUpdate()) {
                        
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Runs actor1 over slots [start, end), pairing state and result by index.
         */
        private void evbelix_stride_actor1(int start, int end) {
            final ByteBufferAtomicityTests.DoubleTest lt = test;
            final ByteBufferAtomicityTests.MyState[] ls = ss;
            final J_Result[] lr = rs;

            int c = start;
            while (c < end) {
                final ByteBufferAtomicityTests.MyState s = ls[c];
                final J_Result r = lr[c];

                final int trap_r = r.evbelix_trap;
                lt.actor1(s, r);
                
                c++;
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
     * Worker for actor2; it is the same as actor1's worker except that it binds to affinity slot
     * 1, calls actor2 and consumes the second half (a=1).
     */
    public class EvbelixThread_actor2 extends CounterThread<J_Result> {
        ByteBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        ByteBufferAtomicityTests.DoubleTest test;

        public EvbelixThread_actor2(ByteBufferAtomicityTests.MyState[] ss, J_Result[] rs, ByteBufferAtomicityTests.DoubleTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Must keep the same stride count and checkpoint step as actor1's loop, or the two workers
         * would wait on different checkpoint values.
         */
        private Counter<J_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<J_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int check = 0;
                int start = 0;
                while (start < len) {
                                        evbelix_stride_actor2(start, start + stride);
                    check += 2;
                                        sync.awaitCheckpoint(check);
                    start += stride;
                }

                // After the last pass, this worker consumes the upper half and exits; the lower
                // half is consumed by actor1's worker.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                    if (sync.tryStartUpdate()) {
                        
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Runs actor2 over slots [start, end), on the same indices actor1 processes in its
         * matching stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
            final ByteBufferAtomicityTests.DoubleTest lt = test;
            final ByteBufferAtomicityTests.MyState[] ls = ss;
            final J_Result[] lr = rs;

            int c = start;
            while (c < end) {
                final ByteBufferAtomicityTests.MyState s = ls[c];
                final J_Result r = lr[c];

                final int trap_r = r.evbelix_trap;
                lt.actor2(s, r);
                
                c++;
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
