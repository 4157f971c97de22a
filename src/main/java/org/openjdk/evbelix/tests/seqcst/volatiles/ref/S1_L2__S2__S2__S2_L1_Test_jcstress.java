/*
 * Runs a four-actor concurrency test over arrays of S1_L2__S2__S2__S2_L1_Test instances and counts
 * each observed LLLL_Result. sanityCheck first runs the four actors once on a single instance so
 * that thrown errors surface. It then measures allocation and time for trial batches, which lets
 * the config adjust its stride count. internalRun builds strideSize*strideCount instance/result
 * pairs and starts one thread per actor, then raises control.stopping after config.time
 * milliseconds. The workers walk the shared arrays stride by stride in lockstep through a shared
 * WorkerSync, and each arbitrates and records its own quarter of the entries after every round.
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

public final class S1_L2__S2__S2__S2_L1_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Barrier for the current round. Each worker reads it once at the start of a round, and after
     * the round one worker writes a fresh instance here. It is volatile so that the other workers'
     * later reads see that replacement.
     */
    volatile WorkerSync workerSync;

    public S1_L2__S2__S2__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so a throwable from any actor or from the arbiter ends sanityCheck
     * before any resource sizing is tried.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /*
        API Sanity Check Implementation
     */

     private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_L2__S2__S2__S2_L1_Test owner;
        S1_L2__S2__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(S1_L2__S2__S2__S2_L1_Test owner, S1_L2__S2__S2__S2_L1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 gets the shared result object, so anything it writes there is what arbiter
            // later reads.
            s.actor1(r);
        }

        @Override
        public void purge() {
            this.owner = null;
            this.s = null;
            this.r = null;
        }
    }
    
     /**
      * Same pattern as actor1, but actor2 is called without the result object.
      */
     private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_L2__S2__S2__S2_L1_Test owner;
        S1_L2__S2__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(S1_L2__S2__S2__S2_L1_Test owner, S1_L2__S2__S2__S2_L1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            this.owner = null;
            this.s = null;
            this.r = null;
        }
    }
    
     /**
      * Same pattern as actor2: actor3 is called without the result object.
      */
     private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_L2__S2__S2__S2_L1_Test owner;
        S1_L2__S2__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(S1_L2__S2__S2__S2_L1_Test owner, S1_L2__S2__S2__S2_L1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            this.owner = null;
            this.s = null;
            this.r = null;
        }
    }
    
     /**
      * Same pattern as actor1: actor4 receives the shared result object.
      */
     private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_L2__S2__S2__S2_L1_Test owner;
        S1_L2__S2__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(S1_L2__S2__S2__S2_L1_Test owner, S1_L2__S2__S2__S2_L1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            this.owner = null;
            this.s = null;
            this.r = null;
        }
    }
    

    /**
     * Runs each actor once, on its own thread, against one shared instance and one shared result.
     * It rethrows the first throwable found in index order; any threads after that index are left
     * unjoined.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        S1_L2__S2__S2__S2_L1_Test s = new S1_L2__S2__S2__S2_L1_Test();
        LLLL_Result r = new LLLL_Result();

        VoidThread[] threads = new VoidThread[] {
            new EvbelixThread_APICheck_actor1(null, s, r),
            new EvbelixThread_APICheck_actor2(null, s, r),
            new EvbelixThread_APICheck_actor3(null, s, r),
            new EvbelixThread_APICheck_actor4(null, s, r),
        };

        // All four threads start before any join, so the actors can overlap in time.
        for (VoidThread t : threads) {
            t.start();
        }

        // join comes before reading throwable, so the thread has finished and its stored error, if
        // any, is final.
        threads[0].join();
        if (threads[0].throwable() != null) throw threads[0].throwable();
        threads[0].purge();
        
        threads[1].join();
        if (threads[1].throwable() != null) throw threads[1].throwable();
        threads[1].purge();
        
        threads[2].join();
        if (threads[2].throwable() != null) throw threads[2].throwable();
        threads[2].purge();
        
        threads[3].join();
        if (threads[3].throwable() != null) throw threads[3].throwable();
        threads[3].purge();

        // arbiter runs only after all four joins, so it sees every actor's writes. The single
        // outcome is then recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /*
        Resource Sanity Check implementation
     */

     private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_L2__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        /**
         * Number of leading entries of ss and rs that this thread walks. runWith builds both
         * arrays with exactly this length.
         */
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L2__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        /**
         * Applies actor1 to entries 0..size-1 in order, each entry with its own paired result.
         */
        private void evbelix_check_actor1(S1_L2__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

     /**
      * Same as the actor1 resource thread, except actor2 is applied without a result argument.
      */
     private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_L2__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L2__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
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

        /**
         * Entries are visited in the same index order as the other resource threads, but with no
         * coordination between threads.
         */
        private void evbelix_check_actor2(S1_L2__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

     /**
      * Same as the actor2 resource thread, but applies actor3.
      */
     private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_L2__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L2__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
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

        private void evbelix_check_actor3(S1_L2__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

     /**
      * Same as the actor1 resource thread, but applies actor4 with each paired result.
      */
     private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_L2__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_L2__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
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

        private void evbelix_check_actor4(S1_L2__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * The ResourceEstimator handed to config.adjustStrideCount. Each runWith call runs one full
     * batch of the requested size and adds its cost into the caller's res array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        /**
         * Receives every outcome from the estimation batches, so those runs are counted alongside
         * the sanity check's outcome.
         */
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] res) {
            // The start readings come before the arrays are built, so setup allocation and time
            // are part of the measured cost.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // Each index gets its own fresh instance and result, so entries share no state with
            // one another.
            S1_L2__S2__S2__S2_L1_Test[] ss = new S1_L2__S2__S2__S2_L1_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            for (int c = 0; c < size; c++) {
                S1_L2__S2__S2__S2_L1_Test s = new S1_L2__S2__S2__S2_L1_Test();
                LLLL_Result r = new LLLL_Result();
                ss[c] = s;
                rs[c] = r;
            }

            // All four threads receive the same arrays and size, and each applies its own actor to
            // every entry.
            LongThread[] threads = new LongThread[] {
            new EvbelixThread_ResourceCheck_actor1(ss, rs, size),
            new EvbelixThread_ResourceCheck_actor2(ss, rs, size),
            new EvbelixThread_ResourceCheck_actor3(ss, rs, size),
            new EvbelixThread_ResourceCheck_actor4(ss, rs, size),
            };

            for (LongThread t : threads) {
                t.start();
            }

            // If the wait is interrupted, that thread's allocation total and purge are skipped and
            // the method moves on to the next join.
            try {
                threads[0].join();
                // Each worker's own allocation delta is added here, on top of the whole-batch
                // delta added to res[0] at the end.
                res[0] += threads[0].result();
                threads[0].purge();
            } catch (InterruptedException e) {
            }
            
            try {
                threads[1].join();
                res[0] += threads[1].result();
                threads[1].purge();
            } catch (InterruptedException e) {
            }
            
            try {
                threads[2].join();
                res[0] += threads[2].result();
                threads[2].purge();
            } catch (InterruptedException e) {
            }
            
            try {
                threads[3].join();
                res[0] += threads[3].result();
                threads[3].purge();
            } catch (InterruptedException e) {
            }

            // arbiter runs on every entry only after all joins, and recording starts only after
            // every arbiter call has finished.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            // The stop readings are taken after recording, so the counter's cost is included in
            // the batch figures.
            long stopTime = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();

            // For example, readings of 2,000 and 5,000 bytes add 3,000 to res[0], and readings
            // 1,000,000 ns apart add 1,000,000 to res[1].
            res[0] += stopAlloc - startAlloc;
            res[1] += stopTime - startTime;
        }

    }

    /**
     * Wraps the shared counter in an estimator and lets the config resize its stride count from
     * measured batches.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        TestResourceEstimator e = new TestResourceEstimator(counter);
        config.adjustStrideCount(e);
    }

    /*
        Actual test implementation
     */

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 4 give 400 instances and 400 results, one
        // pair per index. Every worker recomputes this same product, so it must match these array
        // lengths.
        int totalStrideSize = config.strideSize * config.strideCount;
        S1_L2__S2__S2__S2_L1_Test[] ss = new S1_L2__S2__S2__S2_L1_Test[totalStrideSize];
        LLLL_Result[] rs = new LLLL_Result[totalStrideSize];
        for (int c = 0; c < totalStrideSize; c++) {
            ss[c] = new S1_L2__S2__S2__S2_L1_Test();
            rs[c] = new LLLL_Result();
        }

        // Four parties, matching the four worker threads added below; the first round's barrier
        // always starts not stopping.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start. Workers copy this flag into each replacement WorkerSync,
        // so a leftover true would end the run after the first round.
        this.control.stopping = false;

        // A failed bind is ignored and the run goes on unpinned.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        // Threads are added in actor order. Each worker's hard-coded id 0..3 picks its
        // localAffinityMap slot and its quarter in the consume methods.
        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<CounterThread<LLLL_Result>>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLL_Result> t : threads) {
            t.start();
        }

        // With time zero or negative there is no sleep, and stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Workers see this only through the next WorkerSync built from control.stopping, so they
        // stop at a round boundary. This method may return while they are still running.
        control.stopping = true;

        return threads;
    }

    /*
        Consumer loop implementation
     */

     public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, S1_L2__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, S1_L2__S2__S2__S2_L1_Test s0, int totalStrideSize, int id) {
        // Each of the four ids takes a contiguous, end-exclusive slice. Integer division spreads
        // any remainder: a total of 10 gives 0–2, 2–5, 5–7 and 7–10, covering every index exactly
        // once.
        int from = id * totalStrideSize / 4;
        int to = (id + 1) * totalStrideSize / 4;

        for (int c = from; c < to; c++) {
            LLLL_Result r = rs[c];
            S1_L2__S2__S2__S2_L1_Test s = ss[c];
            // arbiter runs before record, so the recorded result includes whatever arbiter writes.
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same slicing as evbelix_ni_consume_final, but it also resets each instance and result so
     * that they can be reused in the next round.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, S1_L2__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, S1_L2__S2__S2__S2_L1_Test s0, int totalStrideSize, int id) {
        int from = id * totalStrideSize / 4;
        int to = (id + 1) * totalStrideSize / 4;

        for (int c = from; c < to; c++) {
            LLLL_Result r = rs[c];
            S1_L2__S2__S2__S2_L1_Test s = ss[c];
            s.arbiter(r);
            // The instance fields are nulled after arbiter, so the next round's actors start from
            // null again.
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            // The result fields are cleared only after record has been called with r.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * An inner class, so it reads config, control and workerSync straight from the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        S1_L2__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        S1_L2__S2__S2__S2_L1_Test s;

        public EvbelixThread_actor1(S1_L2__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, S1_L2__S2__S2__S2_L1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds over the whole array. In each round it runs actor1 stride by stride,
         * waiting at a checkpoint after each stride, then records its quarter. It returns its
         * counter from the first round whose sync is stopping.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int totalStrideSize = S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.strideSize *
                    S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.strideCount;
            int strideSize = S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.strideSize;

            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.localAffinity) {
                // Pins this worker to slot 0 of localAffinityMap when local affinity is on.
                AffinitySupport.bind(S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so every checkpoint of this round uses the same sync even
                // if the field is replaced during the round.
                WorkerSync sync = S1_L2__S2__S2__S2_L1_Test_jcstress.this.workerSync;

                int current = 0;
                // With strideSize 100 and a total of 400 there are four strides, and current goes
                // 4, 8, 12, 16: it grows by the worker count once per stride.
                for (int index = 0; index < totalStrideSize; index += strideSize) {
                    evbelix_stride_actor1(index, index + strideSize);

                    current += 4;
                    sync.awaitCheckpoint(current);
                }

                // stopping was fixed when this sync was built. If it is set, this worker records
                // quarter 0 without resetting and leaves the loop.
                if (sync.stopping) {
                    S1_L2__S2__S2__S2_L1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStrideSize, 0);
                    return counter;
                }

                // Otherwise it records quarter 0 and resets those entries, so the next round
                // reruns the same instances.
                S1_L2__S2__S2__S2_L1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalStrideSize, 0);

                // Whichever worker gets true from tryStartUpdate builds the next round's sync and
                // copies control.stopping at that moment. Every worker then calls postUpdate on
                // the old sync.
                if (sync.tryStartUpdate()) {
                    S1_L2__S2__S2__S2_L1_Test_jcstress.this.workerSync = new WorkerSync(S1_L2__S2__S2__S2_L1_Test_jcstress.this.control.stopping, 4, S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Applies actor1 to entries from..to-1, each with its paired result.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1_L2__S2__S2__S2_L1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1_L2__S2__S2__S2_L1_Test s = ss[c];
                LLLL_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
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
     * Same round structure as EvbelixThread_actor1, with affinity slot 1 and consume id 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        S1_L2__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        S1_L2__S2__S2__S2_L1_Test s;

        public EvbelixThread_actor2(S1_L2__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, S1_L2__S2__S2__S2_L1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int totalStrideSize = S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.strideSize *
                    S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.strideCount;
            int strideSize = S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.strideSize;

            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = S1_L2__S2__S2__S2_L1_Test_jcstress.this.workerSync;

                int current = 0;
                for (int index = 0; index < totalStrideSize; index += strideSize) {
                    // Runs actor2 over this stride, then waits at the same checkpoint values as
                    // the other three workers.
                    evbelix_stride_actor2(index, index + strideSize);

                    current += 4;
                    sync.awaitCheckpoint(current);
                }

                // The stop decision comes from this round's sync, the same instance the other
                // workers read, so all four leave after the same round.
                if (sync.stopping) {
                    S1_L2__S2__S2__S2_L1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStrideSize, 1);
                    return counter;
                }

                S1_L2__S2__S2__S2_L1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalStrideSize, 1);

                // Any of the four workers may be the one that installs the next sync.
                if (sync.tryStartUpdate()) {
                    S1_L2__S2__S2__S2_L1_Test_jcstress.this.workerSync = new WorkerSync(S1_L2__S2__S2__S2_L1_Test_jcstress.this.control.stopping, 4, S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Applies actor2 to entries from..to-1; no result object is involved.
         */
        private void evbelix_stride_actor2(int from, int to) {
            S1_L2__S2__S2__S2_L1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor2();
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
     * Same round structure, with affinity slot 2 and consume id 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        S1_L2__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        S1_L2__S2__S2__S2_L1_Test s;

        public EvbelixThread_actor3(S1_L2__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, S1_L2__S2__S2__S2_L1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int totalStrideSize = S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.strideSize *
                    S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.strideCount;
            int strideSize = S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.strideSize;

            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = S1_L2__S2__S2__S2_L1_Test_jcstress.this.workerSync;

                int current = 0;
                for (int index = 0; index < totalStrideSize; index += strideSize) {
                    // Runs actor3 over this stride before the shared checkpoint.
                    evbelix_stride_actor3(index, index + strideSize);

                    current += 4;
                    sync.awaitCheckpoint(current);
                }

                // On stopping, quarter 2 is arbitrated and recorded once more, without being
                // reset.
                if (sync.stopping) {
                    S1_L2__S2__S2__S2_L1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStrideSize, 2);
                    return counter;
                }

                // Resets quarter 2 only; the other quarters belong to the other workers.
                S1_L2__S2__S2__S2_L1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalStrideSize, 2);

                if (sync.tryStartUpdate()) {
                    S1_L2__S2__S2__S2_L1_Test_jcstress.this.workerSync = new WorkerSync(S1_L2__S2__S2__S2_L1_Test_jcstress.this.control.stopping, 4, S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Applies actor3 to entries from..to-1; no result object is involved.
         */
        private void evbelix_stride_actor3(int from, int to) {
            S1_L2__S2__S2__S2_L1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor3();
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
     * Same round structure, with affinity slot 3 and consume id 3. Like actor1, it passes each
     * paired result to its actor.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        S1_L2__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        S1_L2__S2__S2__S2_L1_Test s;

        public EvbelixThread_actor4(S1_L2__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, S1_L2__S2__S2__S2_L1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int totalStrideSize = S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.strideSize *
                    S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.strideCount;
            int strideSize = S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.strideSize;

            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = S1_L2__S2__S2__S2_L1_Test_jcstress.this.workerSync;

                int current = 0;
                for (int index = 0; index < totalStrideSize; index += strideSize) {
                    // Runs actor4 over this stride, then waits at the checkpoint shared with the
                    // other workers.
                    evbelix_stride_actor4(index, index + strideSize);

                    current += 4;
                    sync.awaitCheckpoint(current);
                }

                if (sync.stopping) {
                    // Quarter 3 ends at the full total, so with a total of 10 this worker records
                    // indices 7–9.
                    S1_L2__S2__S2__S2_L1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStrideSize, 3);
                    return counter;
                }

                // Records and resets quarter 3 before any new sync is built.
                S1_L2__S2__S2__S2_L1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalStrideSize, 3);

                if (sync.tryStartUpdate()) {
                    S1_L2__S2__S2__S2_L1_Test_jcstress.this.workerSync = new WorkerSync(S1_L2__S2__S2__S2_L1_Test_jcstress.this.control.stopping, 4, S1_L2__S2__S2__S2_L1_Test_jcstress.this.config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Applies actor4 to entries from..to-1, each with its paired result.
         */
        private void evbelix_stride_actor4(int from, int to) {
            S1_L2__S2__S2__S2_L1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1_L2__S2__S2__S2_L1_Test s = ss[c];
                LLLL_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor4(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

}
