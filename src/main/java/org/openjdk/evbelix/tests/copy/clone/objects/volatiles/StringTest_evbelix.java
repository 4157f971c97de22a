/*
 * Runs the two-actor StringTest scenario for the evbelix runner: actor1 calls actor1() on each
 * StringTest while actor2 calls actor2 with a matching L_Result, and every L_Result is tallied
 * into a Counter. Before the main run, sanityCheck drives both actors once on a single object and
 * then lets the config size strides through a ResourceEstimator. The main run builds arrays of
 * strideSize*strideCount objects and starts two worker threads. Each worker sweeps the arrays
 * stride by stride, waiting at WorkerSync checkpoints. After each full pass each worker records
 * and resets its own half. A volatile WorkerSync, replaced after each pass, carries the stop
 * signal to the workers.
 */
package org.openjdk.evbelix.tests.copy.clone.objects.volatiles;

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

public final class StringTest_evbelix extends Runner<L_Result> {

    /**
     * Shared by both workers and replaced after every pass by whichever worker wins
     * tryStartUpdate; volatile so each worker reads the newest instance at the top of its loop.
     */
    volatile WorkerSync workerSync;

    public StringTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<L_Result> counter) throws Throwable {
    
        // The API check runs first on one object, so a failing actor is reported before the stride
        // sizing starts any batch work.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once for the API check; it keeps t and r only so purge can drop them.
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

    /**
     * Builds one StringTest and one L_Result, runs actor1 and actor2 on them in two threads, and
     * records the single result once both have finished.
     */
    private void evbelix_sanityCheck_API(Counter<L_Result> counter) throws Throwable {
        StringTest s = new StringTest();
        L_Result r = new L_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);

        t1.start();
        t2.start();
        
        t1.join();
        // If actor1 failed, its throwable is thrown before actor2 is joined, so actor2's outcome
        // is then never checked.
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();

        // The outcome is counted with weight 1, like every other record in this runner.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size elements and returns the bytes this thread allocated while
     * doing so.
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
            // The allocation counter is read around the actor loop only, so the array set-up done
            // by the caller is not charged to this thread.
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor1(StringTest[] ss, L_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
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
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor2(StringTest[] ss, L_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Gives the config a way to measure one batch of the given stride, adding its cost into a
     * two-slot array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<L_Result> counter;
        public TestResourceEstimator(Counter<L_Result> counter) {
            this.counter = counter;
        }
        
        /**
         * costs[0] gains the bytes reported by each actor thread plus the bytes allocated over the
         * whole call; costs[1] gains the elapsed nanoseconds. For stride 100 the two threads share
         * 100 fresh StringTest/L_Result pairs.
         */
        @Override
        public void runWith(int stride, long[] costs) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            StringTest[] ss = new StringTest[stride];
            L_Result[] rs = new L_Result[stride];
            for (int c = 0; c < stride; c++) {
                StringTest t = new StringTest();
                L_Result r = new L_Result();
                ss[c] = t;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);

            t1.start();
            t2.start();

            // If the join is interrupted, that thread's allocation figure is not added and its
            // purge is skipped; the call still goes on.
            try {
                t1.join();
                costs[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            
            try {
                t2.join();
                costs[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            // Every result in the batch is counted, so sizing also feeds the counter passed to
            // sanityCheck.
            for (int s = 0; s < stride; s++) {
                counter.record(rs[s], 1);
            }

            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();

            costs[0] += (endAlloc - startAlloc);
            costs[1] += (endTime - startTime);
        }
    }

    /**
     * The config calls the estimator with strides of its choice and adjusts its stride count from
     * the costs it gathers.
     */
    private void evbelix_sanityCheck_Resource(Counter<L_Result> counter) throws Throwable {
    
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<L_Result>> internalRun() {
        // All objects for every stride are made up front; for strideSize 4 and strideCount 3 that
        // is 12 StringTest and 12 L_Result objects.
        int size = config.strideSize * config.strideCount;
        StringTest[] ss = new StringTest[size];
        L_Result[] rs = new L_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new StringTest();
            rs[c] = new L_Result();
        }

        // The first sync is created with stopping false, so at least one full pass runs before any
        // worker can stop.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
    
        // Cleared before the workers start; each new WorkerSync copies this flag when it is built.
        control.stopping = false;
        
        if (config.localAffinity) {
            try {
                // Binding failures are ignored, so the run goes on unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        
        ArrayList<CounterThread<L_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        
        for (CounterThread<L_Result> t : threads) {
            t.start();
        }

    
        // The calling thread only sleeps here; the workers keep running passes until they see the
        // stop flag.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // Workers notice this only through the next WorkerSync built after it is set, so they
        // finish at least the pass in progress. The threads are returned still running.
        control.stopping = true;
        return threads;
    }

    /**
     * Records the results in this worker's half of the arrays without clearing anything; used only
     * on the last pass.
     */
    public static void evbelix_ni_consume_final(Counter<L_Result> counter, StringTest[] ss, L_Result[] rs, StringTest t, int size, int idx) {
        
        // Halves are split by index: for size 7, idx 0 covers 0 to 3 and idx 1 covers 3 to 7, so
        // odd sizes still cover every element once.
        int start = idx * size / 2;
        int end = (idx + 1) * size / 2;
    
        for (int c = start; c < end; c++) {
            L_Result r = rs[c];
            StringTest s = ss[c];
    
            counter.record(r, 1);
        }
    }

    /**
     * Records this worker's half and then clears the fields the actors set, so the next pass
     * starts from cleared state.
     */
    public static void evbelix_consume_reinit(Counter<L_Result> counter, StringTest[] ss, L_Result[] rs, StringTest t, int size, int idx) {
        
        int start = idx * size / 2;
        int end = (idx + 1) * size / 2;
    
        for (int c = start; c < end; c++) {
            L_Result r = rs[c];
            StringTest s = ss[c];
    
            // The result is recorded while r1 still holds the value the actors produced; only then
            // is r1 cleared.
            s.copy = null;
            counter.record(r, 1);
            r.r1 = null;
        }
    }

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

        /**
         * Each pass runs actor1 over all strides, then either finishes with a final tally or
         * tallies, resets and moves to a fresh WorkerSync.
         */
        private Counter<L_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<L_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Slot 0 of the affinity map is this worker's CPU; actor2 uses slot 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            int workerCount = 2;
            while (true) {
                // Read once per pass, so the whole pass, including postUpdate, uses the same
                // instance even after the field is replaced.
                WorkerSync workerSync = StringTest_evbelix.this.workerSync;

                int checkpoint = 0;
                // The awaited value grows by the worker count per stride: with 3 strides it waits
                // on 2, 4 and then 6. Because size is a multiple of stride, end never passes size.
                for (int c = 0; c < size; c+=stride) {
                    int start = c;
                    int end = c + stride;
                    evbelix_stride_actor1(start, end);
                    checkpoint+=workerCount;

                    workerSync.awaitCheckpoint(checkpoint);
                }
    
                // Stopping comes from the sync used for this pass, which copied control.stopping
                // when it was built.
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                }
    
                // Index 0 means this worker resets the lower half; actor2 resets the upper half.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only the worker for which tryStartUpdate returns true installs the replacement,
                // so one new sync is made per pass.
                if (workerSync.tryStartUpdate()) {
                    StringTest_evbelix.this.workerSync = new WorkerSync(control.stopping, workerCount, config.spinLoopStyle);
                }
                // Both workers call postUpdate on the old sync, whether or not they built the new
                // one.
                workerSync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor1 on elements start (inclusive) to end (exclusive); actor1 takes no result
         * object.
         */
        private void evbelix_stride_actor1(int start, int end) {
            StringTest[] ss = this.ss;
            L_Result[] rs = this.rs;
    
            for (int c = start; c < end; c++) {
                StringTest t = ss[c];
                t.actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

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

        /**
         * Mirrors actor1's loop with index 1, so this worker tallies and resets the upper half of
         * the arrays.
         */
        private Counter<L_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<L_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Slot 1 of the affinity map is this worker's CPU.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            int workerCount = 2;
            while (true) {
                WorkerSync workerSync = StringTest_evbelix.this.workerSync;

                int checkpoint = 0;
                for (int c = 0; c < size; c+=stride) {
                    int start = c;
                    int end = c + stride;
                    evbelix_stride_actor2(start, end);
                    checkpoint+=workerCount;

                    workerSync.awaitCheckpoint(checkpoint);
                }
    
                if (workerSync.stopping) {
                    // Final pass: counts the upper half of the results without clearing them.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                }
    
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (workerSync.tryStartUpdate()) {
                    StringTest_evbelix.this.workerSync = new WorkerSync(control.stopping, workerCount, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            return counter;
        }

        /**
         * Pairs each StringTest with the L_Result at the same index, so actor2's output for
         * element c lands in rs[c].
         */
        private void evbelix_stride_actor2(int start, int end) {
            StringTest[] ss = this.ss;
            L_Result[] rs = this.rs;
    
            for (int c = start; c < end; c++) {
                StringTest t = ss[c];
                L_Result r = rs[c];
                // touch the result object before the actor runs
                int dummy = r.evbelix_trap;
                t.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }
}
