/*
 * Runs a three-actor concurrency test over arrays of test instances and results, and tallies each
 * observed result in a Counter. sanityCheck first runs each actor once on its own thread. It then
 * hands config.adjustStrideCount an estimator that times a full stride and measures its
 * allocation. internalRun allocates strideSize*strideCount instance/result pairs, starts three
 * workers that sweep the arrays in strides and meet at WorkerSync checkpoints, sleeps for
 * config.time and then sets control.stopping. In each round every worker arbitrates and records
 * its third of the arrays and resets it for reuse, until a round whose WorkerSync reports stopping
 * ends its loop.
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

public final class S1_S2_L3__S2_S1__S3_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Shared by all three workers and replaced between rounds by the worker whose tryStartUpdate
     * succeeds. It is volatile so that the replacement, which captures control.stopping, is seen
     * by the others when they next read it.
     */
    volatile WorkerSync workerSync;

    public S1_S2_L3__S2_S1__S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API run comes before the resource run, and both record into the same counter.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance. The other two APICheck threads are the same apart
     * from the actor they call, and actor1 is the only one handed the result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_S2_L3__S2_S1__S3_Test t;
        S1_S2_L3__S2_S1__S3_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1_S2_L3__S2_S1__S3_Test test, S1_S2_L3__S2_S1__S3_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = test;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Dropping the references lets the instance and result be collected even while the
            // thread object is still held.
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_S2_L3__S2_S1__S3_Test t;
        S1_S2_L3__S2_S1__S3_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1_S2_L3__S2_S1__S3_Test test, S1_S2_L3__S2_S1__S3_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = test;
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
        S1_S2_L3__S2_S1__S3_Test t;
        S1_S2_L3__S2_S1__S3_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1_S2_L3__S2_S1__S3_Test test, S1_S2_L3__S2_S1__S3_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = test;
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
     * A single instance and result are used, so the three actors race once on the same fields
     * before the arbiter reads them.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        S1_S2_L3__S2_S1__S3_Test t = new S1_S2_L3__S2_S1__S3_Test();
        IIII_Result r = new IIII_Result();

        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, t, r);
        thread1.start();
        thread2.start();
        thread3.start();
        // Threads are joined in the order 1, 2, 3 and the first throwable found is rethrown, so a
        // failure in thread1 skips joining and purging the other two.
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
 
        // The arbiter runs only after all three joins, so it reads the final writes of every
        // actor.
        t.arbiter(r);

        counter.record(r, 1L);
    }

    /**
     * internalRun returns the bytes this thread allocated while running actor1 over entries 0 to
     * stride - 1, taken as the difference of two AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_S2_L3__S2_S1__S3_Test[] ss;
        IIII_Result[] rs;
        int stride;

        public EvbelixThread_ResourceCheck_actor1(S1_S2_L3__S2_S1__S3_Test[] ss, IIII_Result[] rs, int stride) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.stride = stride;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(this.ss, this.rs, this.stride);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(S1_S2_L3__S2_S1__S3_Test[] ss, IIII_Result[] rs, int stride) {
            for (int i = 0; i < stride; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread but calls actor2, which takes no result, so rs is held
     * only to be released in purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_S2_L3__S2_S1__S3_Test[] ss;
        IIII_Result[] rs;
        int stride;

        public EvbelixThread_ResourceCheck_actor2(S1_S2_L3__S2_S1__S3_Test[] ss, IIII_Result[] rs, int stride) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.stride = stride;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(this.ss, this.rs, this.stride);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(S1_S2_L3__S2_S1__S3_Test[] ss, IIII_Result[] rs, int stride) {
            for (int i = 0; i < stride; i++) {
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
     * Same as the actor2 resource thread but calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_S2_L3__S2_S1__S3_Test[] ss;
        IIII_Result[] rs;
        int stride;

        public EvbelixThread_ResourceCheck_actor3(S1_S2_L3__S2_S1__S3_Test[] ss, IIII_Result[] rs, int stride) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.stride = stride;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(this.ss, this.rs, this.stride);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(S1_S2_L3__S2_S1__S3_Test[] ss, IIII_Result[] rs, int stride) {
            for (int i = 0; i < stride; i++) {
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
     * Each runWith call builds size fresh pairs and runs all three actors over them at once. It
     * then arbitrates every pair and records it into the sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to results rather than overwriting them: results[0] gets allocated bytes and
         * results[1] gets elapsed nanoseconds. results[0] receives both the three per-thread
         * counts and the allocation this thread saw between r1 and r2.
         */
        @Override
        public void runWith(int size, long[] results) {
            long t1 = System.nanoTime();
            long r1 = AllocProfileSupport.getAllocatedBytes();

            // Allocate and construct the state and the result storages
            S1_S2_L3__S2_S1__S3_Test[] ss = new S1_S2_L3__S2_S1__S3_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                S1_S2_L3__S2_S1__S3_Test t = new S1_S2_L3__S2_S1__S3_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = t;
                rs[c] = r;
            }

            // Estimate footprint by actually running the stride on the satellite threads,
            // and measuring their allocations.
            LongThread testresult1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread testresult2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread testresult3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            testresult1.start();
            testresult2.start();
            testresult3.start();
            // An interrupted join skips adding that thread's bytes and skips its purge; the
            // estimate goes on with the next thread.
            try {
                testresult1.join();
                long tmp = testresult1.result();
                results[0] += tmp;
                testresult1.purge();
            } catch (InterruptedException ex) {
                // bail out
            }
            try {
                testresult2.join();
                long tmp = testresult2.result();
                results[0] += tmp;
                testresult2.purge();
            } catch (InterruptedException ex) {
                // bail out
            }
            try {
                testresult3.join();
                long tmp = testresult3.result();
                results[0] += tmp;
                testresult3.purge();
            } catch (InterruptedException ex) {
                // bail out
            }
            
            // Release the stride
            for (int c = 0; c < size; c++) {
                // Arbitration follows the joins, so for every join that completed, the arbiter
                // reads that actor's final writes.
                ss[c].arbiter(rs[c]);
            }
            
            // Record the stride results
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            
            // Record the allocated bytes and the elapsed time
            long t2 = System.nanoTime();
            long r2 = AllocProfileSupport.getAllocatedBytes();
            results[0] += (r2 - r1);
            results[1] += (t2 - t1);
        }
    }

    
    /**
     * Every runWith call made through config.adjustStrideCount records into this same counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        int stride = config.strideSize;
        // totalStrides counts instance/result pairs, not strides. For example, strideSize 100 and
        // strideCount 50 give 5000 pairs, which each worker sweeps as 50 strides of 100.
        int totalStrides = stride * config.strideCount;

        // Allocate the state and the result storages
        S1_S2_L3__S2_S1__S3_Test[] ss = new S1_S2_L3__S2_S1__S3_Test[totalStrides];
        IIII_Result[] rs = new IIII_Result[totalStrides];
        for (int c = 0; c < totalStrides; c++) {
            S1_S2_L3__S2_S1__S3_Test t = new S1_S2_L3__S2_S1__S3_Test();
            IIII_Result r = new IIII_Result();
            ss[c] = t;
            rs[c] = r;
        }

        // Set up worker synchronization
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);

        // Cleared before the workers start, because later rounds copy this flag into each new
        // WorkerSync.
        control.stopping = false;

        // A failed tryBind is ignored; each worker still binds itself to its own localAffinityMap
        // entry.
        if (config.localAffinity) {
            try {
                // single bind ahead of time
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do not care at this point
            }
        }

        // Create worker threads
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(3);
        // The workers get no single test instance (null) and work only on the shared arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        // Start workers
        for (CounterThread thread : threads) {
            thread.start();
        }

        // Wait for test duration
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // continue, ignore
            }
        }

        // Start stopping the workers
        control.stopping = true;

        // The threads are returned while they may still be running, so the caller must join them
        // to collect their counters.
        return threads;
    }

    /**
     * Arbitrates and records this worker's third of the pairs without resetting them, on the round
     * that ends the run.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1_S2_L3__S2_S1__S3_Test[] ss, IIII_Result[] rs, S1_S2_L3__S2_S1__S3_Test test, int totalStrides, int tid) {
        // Splits the pairs into three contiguous ranges by tid. With totalStrides 10, tid 0 gets
        // 0..2, tid 1 gets 3..5 and tid 2 gets 6..9, so the last range takes the remainder.
        int stride_from = (totalStrides * tid) / 3;
        int stride_to   = (totalStrides * (tid + 1)) / 3;
        for (int c = stride_from; c < stride_to; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same split as evbelix_ni_consume_final, but resets each instance and result after
     * recording so the arrays can be reused next round. The arbiter must read before the fields
     * are zeroed, and the counter must record before r is cleared.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, S1_S2_L3__S2_S1__S3_Test[] ss, IIII_Result[] rs, S1_S2_L3__S2_S1__S3_Test test, int totalStrides, int tid) {
        int stride_from = (totalStrides * tid) / 3;
        int stride_to   = (totalStrides * (tid + 1)) / 3;
        for (int c = stride_from; c < stride_to; c++) {
            IIII_Result r = rs[c];
            S1_S2_L3__S2_S1__S3_Test t = ss[c];
            t.arbiter(r);
            // Only x1, x2 and x3 are zeroed, so each instance starts the next round from those
            // values.
            t.x1 = 0;
            t.x2 = 0;
            t.x3 = 0;
            counter.record(r, 1);
            // Clear out the result data for the next round
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Inner, not static, so it reads the enclosing runner's config and control and the current
     * workerSync. The three worker classes differ only in the actor they call, their affinity slot
     * and the tid they pass to the consume methods.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1_S2_L3__S2_S1__S3_Test[] ss;
        IIII_Result[] rs;
        S1_S2_L3__S2_S1__S3_Test test;

        public EvbelixThread_actor1(S1_S2_L3__S2_S1__S3_Test[] ss, IIII_Result[] rs, S1_S2_L3__S2_S1__S3_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int totalStrides = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Each pass is one round: sweep every stride, then consume this worker's third.
            // workerSync is read once into s, so the whole round, including the stopping check and
            // postUpdate, uses one WorkerSync even if another worker replaces the field.
            while (true) {
                // Wait for next round, other threads can catch up with us
                WorkerSync s = workerSync;

                int checkpoint = 0;
                // Run the stride, checking for checkpoints
                for (int c = 0; c < totalStrides; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // Grows by 3, the worker count, per stride. With strideCount 4 the targets are
                    // 3, 6, 9 and 12, and they start again from 0 each round.
                    checkpoint += 3;
                    s.awaitCheckpoint(checkpoint);
                }

                // Re-read the state from the barrier, and decide what to do
                if (s.stopping) {
                    // On a stopping round the pairs are recorded without a reset, and the loop
                    // ends, returning this worker's counter.
                    evbelix_ni_consume_final(counter, ss, rs, test, totalStrides, 0);
                    break;
                } else {
                    // Otherwise the range is recorded and zeroed, so the same arrays serve the
                    // next round.
                    evbelix_consume_reinit(counter, ss, rs, test, totalStrides, 0);

                    // Only the worker whose tryStartUpdate returns true installs the next
                    // WorkerSync, capturing control.stopping as it stands now. Every worker then
                    // calls postUpdate on the old s.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }

                    s.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Runs actor1 on entries stride_from to stride_to - 1 and passes each one its result.
         */
        private void evbelix_stride_actor1(int stride_from, int stride_to) {
            S1_S2_L3__S2_S1__S3_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = stride_from; c < stride_to; c++) {
                S1_S2_L3__S2_S1__S3_Test t = ss[c];
                IIII_Result r = rs[c];
                // Touch the result's trap field before running the actor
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
     * Same loop as the actor1 worker, with affinity slot 1 and tid 1; actor2 takes no result, so
     * its stride only calls t.actor2().
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1_S2_L3__S2_S1__S3_Test[] ss;
        IIII_Result[] rs;
        S1_S2_L3__S2_S1__S3_Test test;

        public EvbelixThread_actor2(S1_S2_L3__S2_S1__S3_Test[] ss, IIII_Result[] rs, S1_S2_L3__S2_S1__S3_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int totalStrides = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Wait for next round, other threads can catch up with us
                WorkerSync s = workerSync;

                int checkpoint = 0;
                // Run the stride, checking for checkpoints
                for (int c = 0; c < totalStrides; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 3;
                    s.awaitCheckpoint(checkpoint);
                }

                // Re-read the state from the barrier, and decide what to do
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, totalStrides, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, totalStrides, 1);

                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }

                    s.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor2(int stride_from, int stride_to) {
            S1_S2_L3__S2_S1__S3_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = stride_from; c < stride_to; c++) {
                S1_S2_L3__S2_S1__S3_Test t = ss[c];
                t.actor2();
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
     * Same loop as the actor1 worker, with affinity slot 2 and tid 2; its stride only calls
     * t.actor3().
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1_S2_L3__S2_S1__S3_Test[] ss;
        IIII_Result[] rs;
        S1_S2_L3__S2_S1__S3_Test test;

        public EvbelixThread_actor3(S1_S2_L3__S2_S1__S3_Test[] ss, IIII_Result[] rs, S1_S2_L3__S2_S1__S3_Test test) {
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
            final int totalStrides = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                // Wait for next round, other threads can catch up with us
                WorkerSync s = workerSync;

                int checkpoint = 0;
                // Run the stride, checking for checkpoints
                for (int c = 0; c < totalStrides; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 3;
                    s.awaitCheckpoint(checkpoint);
                }

                // Re-read the state from the barrier, and decide what to do
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, totalStrides, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, totalStrides, 2);

                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }

                    s.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor3(int stride_from, int stride_to) {
            S1_S2_L3__S2_S1__S3_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = stride_from; c < stride_to; c++) {
                S1_S2_L3__S2_S1__S3_Test t = ss[c];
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
}
