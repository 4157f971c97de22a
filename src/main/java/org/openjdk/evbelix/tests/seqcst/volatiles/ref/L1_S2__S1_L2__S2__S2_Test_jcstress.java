/*
 * Runs a four-actor concurrency test against L1_S2__S1_L2__S2__S2_Test objects and tallies the
 * LLLL_Result each instance ends with. sanityCheck first runs one instance on four plain threads,
 * rethrowing any actor failure, then hands a TestResourceEstimator to config.adjustStrideCount so
 * it can size later runs from measured time and allocation. internalRun fills arrays of strideSize
 * * strideCount instances and starts four CounterThreads that sweep the arrays stride by stride,
 * passing WorkerSync checkpoints. It then sleeps for config.time milliseconds and raises
 * control.stopping. After each round every worker has arbiter judge its own quarter of the
 * instances, records them in its own Counter and clears them for reuse, until a round whose
 * WorkerSync was built with stopping set.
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
 * The timed workers are non-static inner classes, so they read config, control and workerSync of
 * this runner directly.
 */
public final class L1_S2__S1_L2__S2__S2_Test_jcstress extends Runner<LLLL_Result> {
    /**
     * Shared round barrier for the four timed workers. It is volatile because one worker swaps in
     * a new WorkerSync at the end of each round, and the others must read that object at the start
     * of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> result) throws Throwable {
        // The API check runs first; if it throws, the resource check and stride adjustment are
        // never reached.
        evbelix_sanityCheck_API(result );
        evbelix_sanityCheck_Resource(result );
    }
    /**
     * Runs actor1 once on the single shared instance and result of the API check;
     * evbelix_sanityCheck_API passes owner as null. purge drops the held references after the
     * thread is joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1_L2__S2__S2_Test owner;
        L1_S2__S1_L2__S2__S2_Test test;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1_L2__S2__S2_Test owner, L1_S2__S1_L2__S2__S2_Test test, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.r = r;
        }

        @Override
        public void internalRun() {
            test.actor1(r);
        }

        @Override
        public void purge() {
             owner = null;
             test = null;
             r = null;
        }
    }

    /**
     * Same as the actor1 API thread, but calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1_L2__S2__S2_Test owner;
        L1_S2__S1_L2__S2__S2_Test test;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1_L2__S2__S2_Test owner, L1_S2__S1_L2__S2__S2_Test test, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.r = r;
        }

        @Override
        public void internalRun() {
            test.actor2(r);
        }

        @Override
        public void purge() {
             owner = null;
             test = null;
             r = null;
        }
    }

    /**
     * actor3 takes no result, so r is held here only to be cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1_L2__S2__S2_Test owner;
        L1_S2__S1_L2__S2__S2_Test test;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1_L2__S2__S2_Test owner, L1_S2__S1_L2__S2__S2_Test test, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.r = r;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
             owner = null;
             test = null;
             r = null;
        }
    }

    /**
     * Calls actor4, which also takes no result; r is held only to be cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1_L2__S2__S2_Test owner;
        L1_S2__S1_L2__S2__S2_Test test;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1_L2__S2__S2_Test owner, L1_S2__S1_L2__S2__S2_Test test, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.test = test;
            this.r = r;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
             owner = null;
             test = null;
             r = null;
        }
    }

    /**
     * One instance is run by all four actors in parallel on fresh threads, then judged by arbiter
     * and recorded once with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> result) throws Throwable {
        L1_S2__S1_L2__S2__S2_Test test = new L1_S2__S1_L2__S2__S2_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in order 1 to 4, and the first failure found in that order is
        // rethrown. That skips the later joins, the remaining purges and arbiter, so nothing is
        // recorded for a failing run.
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
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        // arbiter runs only after all four joins, so by the Java join rule it sees every actor's
        // writes to the shared instance.
        test.arbiter(r);
        result.record(r, 1);
    }

    /**
     * Runs actor1 over every instance of one resource trial. It returns the difference between
     * AllocProfileSupport.getAllocatedBytes readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1_L2__S2__S2_Test[] tests;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1_L2__S2__S2_Test[] tests, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        /**
         * Visits indexes 0 to size - 1 in order, so both arrays must hold at least size entries.
         */
        private void evbelix_check_actor1(L1_S2__S1_L2__S2__S2_Test[] tests, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
             tests = null;
             rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2 with each index's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1_L2__S2__S2_Test[] tests;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1_L2__S2__S2_Test[] tests, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor2(L1_S2__S1_L2__S2__S2_Test[] tests, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
             tests = null;
             rs = null;
        }
    }

    /**
     * Calls actor3 on each instance; rs is held but not read, since actor3 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1_L2__S2__S2_Test[] tests;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1_L2__S2__S2_Test[] tests, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor3(L1_S2__S1_L2__S2__S2_Test[] tests, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor3();
            }
        }

        @Override
        public void purge() {
             tests = null;
             rs = null;
        }
    }

    /**
     * Calls actor4 on each instance; rs is held but not read, since actor4 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1_L2__S2__S2_Test[] tests;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1_L2__S2__S2_Test[] tests, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor4(L1_S2__S1_L2__S2__S2_Test[] tests, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor4();
            }
        }

        @Override
        public void purge() {
             tests = null;
             rs = null;
        }
    }

    /**
     * Measures one trial run of a given size for config.adjustStrideCount. results[0] accumulates
     * allocated bytes and results[1] elapsed nanoseconds; both are added to rather than
     * overwritten, so several trials sum into the same array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> result;

        public TestResourceEstimator(Counter<LLLL_Result> result) {
            this.result = result;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Start readings are taken before allocation, so building the instances counts toward
            // both time and bytes.
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            // Each index gets its own fresh instance and result, so no state carries over from
            // earlier trials.
            L1_S2__S1_L2__S2__S2_Test[] tests = new L1_S2__S1_L2__S2__S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S2__S1_L2__S2__S2_Test t = new L1_S2__S1_L2__S2__S2_Test();
                LLLL_Result r = new LLLL_Result();
                rs[c] = r;
                tests[c] = t;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(tests, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(tests, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(tests, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(tests, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join here is interrupted, that thread's bytes are left out of results[0] and
            // its references stay unpurged. The later joins still run.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Should not reach here
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Should not reach here
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // Should not reach here
            }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // Should not reach here
            }
            // arbiter runs for every instance only after all four workers are joined. Recording is
            // a second pass that counts each result once into the Counter given to the
            // constructor.
            for (int c = 0; c < size; c++) {
                tests[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                result.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // The whole-run difference is added on top of the four per-worker differences already
            // added. Example: workers return 100, 200, 0 and 50 bytes and the run-wide difference
            // is 4000, so results[0] grows by 4350.
            results[0] += ((endBytes - startBytes));
            results[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> result) throws Throwable {
       // The estimator records into the same Counter as the API check, so trial outcomes are
       // tallied together with it.
       config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Total instances per round, which each worker walks in strides of config.strideSize.
        // Example: strideSize 64 and strideCount 10 give 640 instances and 10 checkpoints per
        // round.
        int strideCount = config.strideSize * config.strideCount;
        L1_S2__S1_L2__S2__S2_Test[] tests = new L1_S2__S1_L2__S2__S2_Test[strideCount];
        LLLL_Result[] rs = new LLLL_Result[strideCount];
        for (int c = 0; c < strideCount; c++) {
            tests[c] = new L1_S2__S1_L2__S2__S2_Test();
            rs[c] = new LLLL_Result();
        }
        // The first barrier is built with stopping false. Every worker therefore completes this
        // round and a reinit pass, and runs at least one more round before it can see stopping.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, because each replacement WorkerSync copies this flag
        // when it is created.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Binding failures are ignored and the run goes on unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing on exception
            }
        }
        // Index order here matches the affinity slots and quarter indexes 0 to 3 used by the four
        // workers.
        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
            threads.add(new EvbelixThread_actor1(tests, rs, null));
            threads.add(new EvbelixThread_actor2(tests, rs, null));
            threads.add(new EvbelixThread_actor3(tests, rs, null));
            threads.add(new EvbelixThread_actor4(tests, rs, null));
        // The threads are started but not joined; the running threads are returned to the caller.
        for (Thread t : threads) t.start();

        // With config.time zero or negative the sleep is skipped and stopping is raised at once.
        // The run then lasts only until a barrier created after this point finishes its round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers do not read this flag directly. It reaches them only through the next WorkerSync
        // one of them creates at a round's end.
        control.stopping = true;

        return threads;
    }



    /**
     * Final judging of one worker's share: arbiter, then record, for indexes from
     * idx*strideCount/4 up to (idx+1)*strideCount/4. Integer division makes the four shares cover
     * every index exactly once; with strideCount 10, idx 0 to 3 get 0-1, 2-4, 5-6 and 7-9. Objects
     * are left as they are, since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> result,
              L1_S2__S1_L2__S2__S2_Test[] tests,
              LLLL_Result[] rs,
              L1_S2__S1_L2__S2__S2_Test current,
              int strideCount, int idx) {
        int thread = 4;
        int from = idx * strideCount / thread;
        int to   = (idx + 1) * strideCount / thread;
        for (int c = from; c < to; c++) {
            LLLL_Result r = rs[c];
            tests[c].arbiter(r);
            result.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final. After judging each instance, it
     * nulls the test's x1 and x2 and the result's r1 to r4, so the next round starts from the same
     * field state as fresh objects.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> result,
              L1_S2__S1_L2__S2__S2_Test[] tests,
              LLLL_Result[] rs,
              L1_S2__S1_L2__S2__S2_Test current,
              int strideCount, int idx) {
        int thread = 4;
        int from = idx * strideCount / thread;
        int to   = (idx + 1) * strideCount / thread;
        for (int c = from; c < to; c++) {
            LLLL_Result r = rs[c];
            L1_S2__S1_L2__S2__S2_Test t = tests[c];
            t.arbiter(r);
            t.x1 = null;
            t.x2 = null;
 
            // Recording comes before the result fields are cleared, so the tally is taken from
            // this round's values.
            result.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Worker that runs actor1 in the timed run, using affinity slot 0 and share index 0 when
     * consuming results.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_S2__S1_L2__S2__S2_Test[] tests;
        LLLL_Result[] rs;
        L1_S2__S1_L2__S2__S2_Test current;

        public EvbelixThread_actor1(L1_S2__S1_L2__S2__S2_Test[] tests, LLLL_Result[] rs, L1_S2__S1_L2__S2__S2_Test current) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.rs = rs;
            this.current = current;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            // Same product as in internalRun, so the stride loop below covers the whole arrays.
            int strideCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
             
            Counter<LLLL_Result> result = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
 
            // One pass of this loop is a round: all strides, then either final consumption and
            // return, or reinit and barrier renewal.
            while (true) {
                // Read once per round, so all checkpoints and the stopping test of this round use
                // the same barrier even after another worker replaces the field.
                WorkerSync sync = workerSync;
 
                int checkpoint = 0;
                for (int c = 0; c < strideCount; c+= strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // The target passed to awaitCheckpoint rises by 4, one per worker, for each
                    // stride: 4 after the first stride, 12 after the third.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // All four workers read stopping from the same barrier object, which took
                // control.stopping's value when it was built.
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, tests, rs, null, strideCount, 0);
                    return result;
                }
                evbelix_consume_reinit(result, tests, rs, null, strideCount, 0);
 
                // Only a worker for which tryStartUpdate returns true replaces the barrier. The
                // new barrier copies control.stopping, so a stop raised during this round ends the
                // next one. The field is written before postUpdate is called.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on indexes from to to - 1, pairing each instance with the result at the same
         * index.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S2__S1_L2__S2__S2_Test[] tests = this.tests;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1_L2__S2__S2_Test t = tests[c];
                LLLL_Result r = rs[c];
                int t1;
                t1 = r.evbelix_trap;
                t.actor1(r);
            }
        }

        /**
         * Clears this worker's references to the arrays and current; the arrays' contents are
         * untouched.
         */
        @Override
        public void purge() {
             tests = null;
             rs = null;
             current = null;
        }
    }

    /**
     * Worker that runs actor2, using affinity slot 1 and share index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_S2__S1_L2__S2__S2_Test[] tests;
        LLLL_Result[] rs;
        L1_S2__S1_L2__S2__S2_Test current;

        public EvbelixThread_actor2(L1_S2__S1_L2__S2__S2_Test[] tests, LLLL_Result[] rs, L1_S2__S1_L2__S2__S2_Test current) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.rs = rs;
            this.current = current;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as the actor1 worker, differing only in affinity slot, share index
         * and the actor called.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int strideCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
             
            Counter<LLLL_Result> result = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
 
            while (true) {
                WorkerSync sync = workerSync;
 
                int checkpoint = 0;
                for (int c = 0; c < strideCount; c+= strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, tests, rs, null, strideCount, 1);
                    return result;
                }
                evbelix_consume_reinit(result, tests, rs, null, strideCount, 1);
 
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor2 on indexes from to to - 1, each with its own result.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_S2__S1_L2__S2__S2_Test[] tests = this.tests;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1_L2__S2__S2_Test t = tests[c];
                LLLL_Result r = rs[c];
                int t1;
                t1 = r.evbelix_trap;
                t.actor2(r);
            }
        }

        @Override
        public void purge() {
             tests = null;
             rs = null;
             current = null;
        }
    }

    /**
     * Worker that runs actor3, using affinity slot 2 and share index 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_S2__S1_L2__S2__S2_Test[] tests;
        LLLL_Result[] rs;
        L1_S2__S1_L2__S2__S2_Test current;

        public EvbelixThread_actor3(L1_S2__S1_L2__S2__S2_Test[] tests, LLLL_Result[] rs, L1_S2__S1_L2__S2__S2_Test current) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.rs = rs;
            this.current = current;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as the other workers. Its share of results is still judged and
         * recorded here, though actor3 writes none itself.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int strideCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
             
            Counter<LLLL_Result> result = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
 
            while (true) {
                WorkerSync sync = workerSync;
 
                int checkpoint = 0;
                for (int c = 0; c < strideCount; c+= strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, tests, rs, null, strideCount, 2);
                    return result;
                }
                evbelix_consume_reinit(result, tests, rs, null, strideCount, 2);
 
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor3 takes no result, so rs is copied but not read in this loop.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_S2__S1_L2__S2__S2_Test[] tests = this.tests;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                tests[c].actor3();
            }
        }

        @Override
        public void purge() {
             tests = null;
             rs = null;
             current = null;
        }
    }

    /**
     * Worker that runs actor4, using affinity slot 3 and the last share, index 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_S2__S1_L2__S2__S2_Test[] tests;
        LLLL_Result[] rs;
        L1_S2__S1_L2__S2__S2_Test current;

        public EvbelixThread_actor4(L1_S2__S1_L2__S2__S2_Test[] tests, LLLL_Result[] rs, L1_S2__S1_L2__S2__S2_Test current) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.rs = rs;
            this.current = current;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as the other workers. With index 3 it consumes the final quarter,
         * which ends at strideCount.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int strideCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
             
            Counter<LLLL_Result> result = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
 
            while (true) {
                WorkerSync sync = workerSync;
 
                int checkpoint = 0;
                for (int c = 0; c < strideCount; c+= strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, tests, rs, null, strideCount, 3);
                    return result;
                }
                evbelix_consume_reinit(result, tests, rs, null, strideCount, 3);
 
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor4 takes no result, so only the test instances are visited here.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_S2__S1_L2__S2__S2_Test[] tests = this.tests;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                tests[c].actor4();
            }
        }

        @Override
        public void purge() {
             tests = null;
             rs = null;
             current = null;
        }
    }

}
