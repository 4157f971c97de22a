/*
 * Runs a two-thread test in which one thread calls actor1 and the other calls actor2(L_Result) on
 * shared StringTest instances, and tallies the L_Result outcomes in Counters. sanityCheck first
 * runs a single pair on one instance, rethrowing any actor failure, then hands a resource
 * estimator to the config so it can adjust the stride count from measured bytes and nanoseconds.
 * internalRun allocates strideSize * strideCount instance/result pairs, starts the two workers,
 * sleeps for config.time milliseconds and then raises control.stopping. Workers sweep the arrays
 * stride by stride, meeting at WorkerSync checkpoints, and after each sweep each records and
 * resets its own half of the results. One worker per round installs a fresh WorkerSync that
 * carries the current stop flag, so a stop request takes effect at the end of the following sweep.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.fields.acqrel;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.L_Result;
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
 * Both sanity passes record into the counter passed in, while the timed run leaves its tallies in
 * the Counters returned by the worker threads it hands back.
 */
public final class StringTest_evbelix extends Runner<L_Result> {

    /**
     * Volatile because both workers re-read it at the start of every round, and whichever thread
     * claims the update replaces it mid-run.
     */
    volatile WorkerSync workerSync;

    public StringTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<L_Result> counter) throws Throwable {
        // The API pass runs first, so an exception thrown by either actor surfaces before any
        // stride-count estimation is attempted.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Single-shot thread for the API pass; it calls actor1 on the shared instance s and returns no
     * value.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        StringTest t;
        StringTest s;
        L_Result r;

        public EvbelixThread_APICheck_actor1(StringTest t, StringTest s, L_Result r) {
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
         * Drops the references held by the thread so the test objects are not kept reachable
         * through it after it has finished.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        StringTest t;
        StringTest s;
        L_Result r;

        public EvbelixThread_APICheck_actor2(StringTest t, StringTest s, L_Result r) {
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

    private void evbelix_sanityCheck_API(Counter<L_Result> counter) throws Throwable {
        StringTest t = new StringTest();
        L_Result r = new L_Result();
        // Both threads get the same instance and result object; the t slot is passed as null.
        EvbelixThread_APICheck_actor1 t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        EvbelixThread_APICheck_actor2 t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        t1.start();
        t2.start();
        // t1 is joined and checked before t2, so if both actors fail, the exception from actor1 is
        // the one thrown.
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        // One observation from the single actor1/actor2 pair, recorded with weight 1.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 on the first size instances and returns how many bytes this thread allocated
     * while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        StringTest[] ss;
        L_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(StringTest[] ss, L_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        private void evbelix_check_actor1(StringTest[] ss, L_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                StringTest s = ss[i];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        StringTest[] ss;
        L_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(StringTest[] ss, L_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        private void evbelix_check_actor2(StringTest[] ss, L_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                StringTest s = ss[i];
                L_Result r = rs[i];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Used by config.adjustStrideCount to measure the cost of one batch of the given size.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<L_Result> counter;

        public TestResourceEstimator(Counter<L_Result> counter) {
            this.counter = counter;
        }

        /**
         * bytes is accumulated with +=: bytes[0] collects allocated bytes and bytes[1] collects
         * elapsed nanoseconds, so repeated calls sum their costs.
         */
        @Override
        public void runWith(int size, long[] bytes) {
            long start = System.nanoTime();
            long bytesStart = AllocProfileSupport.getAllocatedBytes();
            StringTest[] ss = new StringTest[size];
            L_Result[] rs = new L_Result[size];

            for (int c = 0; c < size; c++) {
                StringTest s = new StringTest();
                L_Result r = new L_Result();
                ss[c] = s;
                rs[c] = r;
            }
            EvbelixThread_ResourceCheck_actor1 t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            EvbelixThread_ResourceCheck_actor2 t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();
            try {
                t1.join();
                // result() is read only after join, so it holds the byte count from the finished
                // run.
                bytes[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
            }
            try {
                t2.join();
                bytes[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
            }

            // Results are recorded only after both threads have been joined, so each entry holds
            // the outcome of a completed actor1/actor2 pair.
            for (int c = 0; c < size; c++) {
                 counter.record(rs[c], 1);
            }
            long stop = System.nanoTime();
            long bytesStop = AllocProfileSupport.getAllocatedBytes();
            // Adds the calling thread's allocation, including the arrays and objects created
            // above, to the per-thread counts already added from t1 and t2.
            bytes[0] += (bytesStop - bytesStart);
            bytes[1] += stop - start;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<L_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));

    }

    @Override
    public ArrayList<CounterThread<L_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 4 give 400 instance/result pairs, swept in
        // four strides of 100.
        int totalStrides = config.strideSize * config.strideCount;
        StringTest[] ss = new StringTest[totalStrides];
        L_Result[] rs = new L_Result[totalStrides];

        for (int c = 0; c < totalStrides; c++) {
            StringTest s = new StringTest();
            L_Result r = new L_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // The first WorkerSync is created with stopping false, so every worker finishes at least
        // one round with a reinit and a WorkerSync swap before it can see a stop.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, so a flag left over from an earlier run cannot end
        // this one at once.
        control.stopping = false;

        // A failure to bind here is ignored, and the run continues without binding.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }

        ArrayList<CounterThread<L_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<L_Result> thread : threads) {
            thread.start();
        }

        // With config.time at 0 or less there is no sleep, and stopping is raised at once; the
        // workers still run until they see a WorkerSync created with stopping true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }

        control.stopping = true;

        // The threads are returned while they may still be running.
        return threads;
    }

    /**
     * Splits the arrays into two halves by id: with length 7, id 0 covers indices 0..2 (to = 7*1/2
     * = 3) and id 1 covers 3..6 (from 3, to 14/2 = 7), so each index is recorded by exactly one
     * worker.
     */
    public static void evbelix_ni_consume_final(Counter<L_Result> counter, StringTest[] ss, L_Result[] rs, StringTest t, int length, int id) {
        int from = 0 + length * id / 2;
        int to = 0 + length * (id + 1) / 2;
        for (int c = from; c < to; c++) {
            L_Result r = rs[c];
            StringTest s = ss[c];
            counter.record(r, 1);
        }
    }

    /**
     * Records this actor's share, using the same split as evbelix_ni_consume_final, and then
     * clears the state so the next round starts from null.
     */
    public static void evbelix_consume_reinit(Counter<L_Result> counter, StringTest[] ss, L_Result[] rs, StringTest t, int length, int id) {
        int from = 0 + length * id / 2;
        int to = 0 + length * (id + 1) / 2;
        for (int c = from; c < to; c++) {
            L_Result r = rs[c];
            StringTest s = ss[c];
            s.x = null;
            counter.record(r, 1);
            r.r1 = null;
        }
    }

    /**
     * Worker for actor1 with id 0; as an inner class it reads the outer config, control and
     * workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<L_Result> {
        StringTest[] ss;
        L_Result[] rs;
        StringTest t;

        public EvbelixThread_actor1(StringTest[] ss, L_Result[] rs, StringTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<L_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<L_Result> evbelix_iteration_actor1() {
            final int totalStrides = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<L_Result> counter = new Counter<>();

            /* bind - start */
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);
            /* bind - stop */

            while (true) {
                // Taken once per round, so every checkpoint in the sweep below waits on the same
                // WorkerSync even if the field is replaced later.
                WorkerSync workerSync = StringTest_evbelix.this.workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalStrides; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // The checkpoint grows by 2 per stride, matching the party count of 2 given to
                    // WorkerSync, e.g. 2, 4, 6, 8 across four strides.
                    checkpoint += 2;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                // Only a WorkerSync built after control.stopping was raised reports stopping, and
                // then this worker records its half without reinit and leaves the loop.
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalStrides, 0);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, t, totalStrides, 0);
                // Only the worker that wins tryStartUpdate builds the next WorkerSync, and it
                // stores the new one before calling postUpdate.
                boolean claimStop = workerSync.tryStartUpdate();
                if (claimStop) {
                    StringTest_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }

            return counter;
        }

        /**
         * Calls actor1 on indices from up to to (exclusive) of this worker's instance array.
         */
        private void evbelix_stride_actor1(int from, int to) {
            StringTest[] ss = this.ss;
            L_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                StringTest s = ss[c];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Mirror of EvbelixThread_actor1 with id 1: it binds to the second affinity entry, records and
     * resets the second half, and calls actor2 with each result object.
     */
    public class EvbelixThread_actor2 extends CounterThread<L_Result> {
        StringTest[] ss;
        L_Result[] rs;
        StringTest t;

        public EvbelixThread_actor2(StringTest[] ss, L_Result[] rs, StringTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<L_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<L_Result> evbelix_iteration_actor2() {
            final int totalStrides = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<L_Result> counter = new Counter<>();

            /* bind - start */
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);
            /* bind - stop */

            while (true) {
                WorkerSync workerSync = StringTest_evbelix.this.workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalStrides; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 2;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                // Same stop rule as actor1: a stopping WorkerSync ends the loop after the final
                // record of indices length/2 and up.
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalStrides, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, t, totalStrides, 1);
                boolean claimStop = workerSync.tryStartUpdate();
                if (claimStop) {
                    StringTest_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }

            return counter;
        }

        /**
         * Unlike actor1's stride, each call is given the result object at the same index, so rs[c]
         * receives the outcome for ss[c].
         */
        private void evbelix_stride_actor2(int from, int to) {
            StringTest[] ss = this.ss;
            L_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                StringTest s = ss[c];
                L_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
}
