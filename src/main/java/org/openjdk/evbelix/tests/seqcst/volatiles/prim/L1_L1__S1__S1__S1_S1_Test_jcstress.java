/*
 * Runs a four-actor concurrency test over arrays of L1_L1__S1__S1__S1_S1_Test instances, each
 * paired with an III_Result, and tallies every observed outcome in a Counter. sanityCheck first
 * runs each actor once on one shared instance so failures surface early, then passes a
 * TestResourceEstimator to the config for stride sizing. internalRun allocates
 * strideSize*strideCount pairs and starts four CounterThreads. Each thread runs its own actor over
 * every stride, waits at a WorkerSync checkpoint after each stride, then arbitrates and records
 * its own quarter of the pairs. Rounds repeat until a WorkerSync built after control.stopping
 * turns true reports stopping, and each thread then returns its own counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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

public final class L1_L1__S1__S1__S1_S1_Test_jcstress extends Runner<III_Result> {

    /**
     * Read by all four workers at the start of each round and replaced between rounds by whichever
     * worker wins tryStartUpdate; volatile makes the replacement visible to the others. The first
     * instance is set in internalRun before any worker starts.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1__S1__S1_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    
    /**
     * Runs actor1 exactly once on the shared instance s, writing into the shared result r; after
     * join the caller reads any failure through throwable().
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_L1__S1__S1__S1_S1_Test t;
        L1_L1__S1__S1__S1_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__S1__S1__S1_S1_Test t, L1_L1__S1__S1__S1_S1_Test s, III_Result r) {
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

    
    /**
     * Same as the actor1 check thread, but actor2 takes no result argument, so r is only carried
     * and then cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_L1__S1__S1__S1_S1_Test t;
        L1_L1__S1__S1__S1_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__S1__S1__S1_S1_Test t, L1_L1__S1__S1__S1_S1_Test s, III_Result r) {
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

        L1_L1__S1__S1__S1_S1_Test t;
        L1_L1__S1__S1__S1_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__S1__S1__S1_S1_Test t, L1_L1__S1__S1__S1_S1_Test s, III_Result r) {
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

        L1_L1__S1__S1__S1_S1_Test t;
        L1_L1__S1__S1__S1_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__S1__S1__S1_S1_Test t, L1_L1__S1__S1__S1_S1_Test s, III_Result r) {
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
     * All four threads share one instance and one result, so the single recorded outcome reflects
     * one concurrent run of every actor.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        
        L1_L1__S1__S1__S1_S1_Test s = new L1_L1__S1__S1__S1_S1_Test();
        III_Result r = new III_Result();

        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread actor3Thread = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread actor4Thread = new EvbelixThread_APICheck_actor4(null, s, r);

        
        actor1Thread.start();
        actor2Thread.start();
        actor3Thread.start();
        actor4Thread.start();

        
        // Threads are joined in actor order, and after each join that thread's throwable is
        // rethrown if present, so the first failure found in that order ends the check.
        actor1Thread.join();
        if (actor1Thread.throwable() != null) {
            throw actor1Thread.throwable();
        }
        actor1Thread.purge();
        actor2Thread.join();
        if (actor2Thread.throwable() != null) {
            throw actor2Thread.throwable();
        }
        actor2Thread.purge();
        actor3Thread.join();
        if (actor3Thread.throwable() != null) {
            throw actor3Thread.throwable();
        }
        actor3Thread.purge();
        actor4Thread.join();
        if (actor4Thread.throwable() != null) {
            throw actor4Thread.throwable();
        }
        actor4Thread.purge();
        // arbiter runs only after all four joins, so it sees the final state left by every actor.
        s.arbiter(r);

        
        // The outcome goes into the same counter as the real run, with a count of 1.
        counter.record(r, 1);
    }

    
    /**
     * Runs actor1 over the first size pairs and returns the change in
     * AllocProfileSupport.getAllocatedBytes() across that loop only, excluding thread start and
     * join.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_L1__S1__S1__S1_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Reading the byte count before and after the loop measures only the actor calls.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor1(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    
    /**
     * Same measurement as the actor1 resource thread, calling actor2, which ignores rs.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L1__S1__S1__S1_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor2(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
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

        L1_L1__S1__S1__S1_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor3(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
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

        L1_L1__S1__S1__S1_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor4(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, int size) {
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
     * Used for stride sizing: runWith builds size fresh pairs, runs all four actors over them
     * concurrently, arbitrates and records every result, and adds the measurements into results.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Time and bytes are sampled before the arrays are built, so both totals cover setup,
            // the actor runs, arbitration and recording.
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            L1_L1__S1__S1__S1_S1_Test[] ss = new L1_L1__S1__S1__S1_S1_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L1__S1__S1__S1_S1_Test s = new L1_L1__S1__S1__S1_S1_Test();
                rs[c] = new III_Result();
                ss[c] = s;
            }

            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3Thread = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4Thread = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            actor1Thread.start();
            actor2Thread.start();
            actor3Thread.start();
            actor4Thread.start();

            // Each thread's own allocation count is added to results[0] after its join, and then
            // the whole-run byte difference is added as well. purge drops the thread's array
            // references.
            try {
                actor1Thread.join();
                results[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException e) {}
            try {
                actor2Thread.join();
                results[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException e) {}
            try {
                actor3Thread.join();
                results[0] += actor3Thread.result();
                actor3Thread.purge();
            } catch (InterruptedException e) {}
            try {
                actor4Thread.join();
                results[0] += actor4Thread.result();
                actor4Thread.purge();
            } catch (InterruptedException e) {}

            // Arbitration starts only after every join, so each arbiter call sees its instance
            // after all four actors have finished.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Every one of the size results is recorded with a count of 1, into the counter given
            // to the estimator.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            // results[0] accumulates allocated bytes, results[1] elapsed nanoseconds
            results[0] += endBytes - startBytes;
            results[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        
        // The estimator records into the same counter, so these sizing runs add to the test's
        // outcome totals.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        
        // For example, strideSize 4 and strideCount 3 give 12 pairs, walked by each worker as
        // three strides of four. The product is plain int arithmetic.
        int objectCount = config.strideSize * config.strideCount;
        L1_L1__S1__S1__S1_S1_Test[] ss = new L1_L1__S1__S1__S1_S1_Test[objectCount];
        III_Result[] rs = new III_Result[objectCount];

        for (int c = 0; c < objectCount; c++) {
            ss[c] = new L1_L1__S1__S1__S1_S1_Test();
            rs[c] = new III_Result();
        }

        // The sync is built with stopping false and 4 parties before any thread starts, so the
        // first round always has a non-null sync and always runs fully. control.stopping is
        // cleared here so later syncs start as non-stopping.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // If tryBind throws, the exception is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                
            }
        }

        
        // Capacity 4 matches the four workers.
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);

        // All four workers share the same ss and rs arrays and get a null test. Each worker's
        // actor touches every pair, but each worker consumes only its own quarter.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
            
        threads.add(new EvbelixThread_actor2(ss, rs, null));
            
        threads.add(new EvbelixThread_actor3(ss, rs, null));
            
        threads.add(new EvbelixThread_actor4(ss, rs, null));
            
        
        for (CounterThread<III_Result> thread : threads) {
            thread.start();
        }

        // The main thread sleeps for config.time milliseconds. If time is 0 or less, stopping is
        // set at once, yet the first round still completes because its sync was created with
        // false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                
            }
        }
        // Workers never read this flag directly. It reaches them only when a worker builds the
        // next WorkerSync from it, and that sync's stopping field ends the round run under it.
        control.stopping = true;
        // The threads are returned still running, and each one's counter becomes available when it
        // returns.
        return threads;
    }

    // Each actor thread consumes its own quarter of the objects
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, L1_L1__S1__S1__S1_S1_Test t, int objectCount, int threadNum) {
        int threadsCount = 4;
        // Multiplying before dividing makes the four slices cover 0..objectCount exactly. For
        // example, objectCount 10 gives threadNum 0: 0..1, 1: 2..4, 2: 5..6, 3: 7..9.
        int start = threadNum * objectCount / threadsCount;
        int end = (threadNum + 1) * objectCount / threadsCount;
        for (int i = start; i < end; i++) {
            III_Result r = rs[i];
            // arbiter runs before record, so the recorded result includes what arbiter writes.
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    // Like evbelix_ni_consume_final, but also resets state and results for the next round
    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, L1_L1__S1__S1__S1_S1_Test t, int objectCount, int threadNum) {
        // Same partition as evbelix_ni_consume_final, so the four threads reset disjoint slices
        // in parallel.
        int threadsCount = 4;
        int start = threadNum * objectCount / threadsCount;
        int end = (threadNum + 1) * objectCount / threadsCount;
        for (int i = start; i < end; i++) {
            III_Result r = rs[i];
            L1_L1__S1__S1__S1_S1_Test s = ss[i];
            s.arbiter(r);
            {
                // x1 is cleared only after arbiter has run on this instance, so the next round
                // starts from 0 without changing what this round recorded.
                s.x1 = 0;
            }
            counter.record(r, 1);
            
            // The three result fields are zeroed after recording, so the next round's actors and
            // arbiter start from zeroed fields.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * An inner class, so it reaches the runner's config, control and workerSync through the outer
     * instance. It runs actor1 on every pair and consumes quarter 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {

        L1_L1__S1__S1__S1_S1_Test[] ss;
        III_Result[] rs;
        L1_L1__S1__S1__S1_S1_Test test;

        public EvbelixThread_actor1(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, L1_L1__S1__S1__S1_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs every stride with checkpoints in between, then either does a final
         * consume and returns, or consumes with reset and moves to a fresh sync.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {

            int objectCount = L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.strideSize * L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.strideCount;
            int strideSize = L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.strideSize;

            Counter<III_Result> counter = new Counter<>();

            if (L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.localAffinity) {
                // Affinity slot 0 matches the threadNum 0 passed to both consume methods.
                AffinitySupport.bind(L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.localAffinityMap[0]);
            }

            
            while (true) {
                // The sync is read once per round, so all checkpoints in this round use the same
                // instance even after another worker publishes a new one.
                WorkerSync sync = L1_L1__S1__S1__S1_S1_Test_jcstress.this.workerSync;
                int c = 0;

                for (int i = 0; i < objectCount; i += strideSize) {
                    
                    evbelix_stride_actor1(i, i + strideSize);
                    // c grows by 4, the party count given to WorkerSync, once per stride. For
                    // example, with strideCount 3 this round waits on checkpoints 4, 8 and 12.
                    c += 4;
                    sync.awaitCheckpoint(c);
                }

                // stopping is checked only after all strides, so the last round is always
                // complete. The final consume records without resetting.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, objectCount, 0);
                    return counter;
                }

                // Only this worker's quarter is arbitrated, recorded and reset. The other three
                // workers handle the remaining quarters at the same point in the round.
                evbelix_consume_reinit(counter, ss, rs, null, objectCount, 0);

                if (sync.tryStartUpdate()) {
                    // The new sync takes control.stopping as it is now, and that value becomes the
                    // next round's stopping test.
                    L1_L1__S1__S1__S1_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1__S1__S1_S1_Test_jcstress.this.control.stopping, 4, L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                // Called by every worker, whether or not it won tryStartUpdate.
                sync.postUpdate();
            }
        }

        
        /**
         * Covers the half-open range [iStart, iEnd), one stride, feeding each instance its
         * matching result.
         */
        private void evbelix_stride_actor1(int iStart, int iEnd) {
            L1_L1__S1__S1__S1_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = iStart; i < iEnd; i++) {
                L1_L1__S1__S1__S1_S1_Test s = ss[i];
                III_Result r = rs[i];
                // touch the result object before running the actor
                int trap = r.evbelix_trap;
                s.actor1(r);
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
     * Same round structure as EvbelixThread_actor1. actor2 takes no result, so rs is used only
     * when consuming.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {

        L1_L1__S1__S1__S1_S1_Test[] ss;
        III_Result[] rs;
        L1_L1__S1__S1__S1_S1_Test test;

        public EvbelixThread_actor2(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, L1_L1__S1__S1__S1_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {

            int objectCount = L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.strideSize * L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.strideCount;
            int strideSize = L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.strideSize;

            Counter<III_Result> counter = new Counter<>();

            if (L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.localAffinity) {
                // Affinity slot 1 matches quarter 1, which holds indices objectCount/4 up to, but
                // not including, objectCount/2.
                AffinitySupport.bind(L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.localAffinityMap[1]);
            }

            
            while (true) {
                WorkerSync sync = L1_L1__S1__S1__S1_S1_Test_jcstress.this.workerSync;
                int c = 0;

                for (int i = 0; i < objectCount; i += strideSize) {
                    
                    // Like actor1, c grows by 4 per stride, so all four workers wait on the same
                    // checkpoint sequence.
                    evbelix_stride_actor2(i, i + strideSize);
                    c += 4;
                    sync.awaitCheckpoint(c);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, objectCount, 1);
                    return counter;
                }

                // Resets and records quarter 1 before this worker can take part in swapping the
                // sync.
                evbelix_consume_reinit(counter, ss, rs, null, objectCount, 1);

                if (sync.tryStartUpdate()) {
                    L1_L1__S1__S1__S1_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1__S1__S1_S1_Test_jcstress.this.control.stopping, 4, L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        
        /**
         * Only ss is used here, because actor2 receives no result.
         */
        private void evbelix_stride_actor2(int iStart, int iEnd) {
            L1_L1__S1__S1__S1_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = iStart; i < iEnd; i++) {
                L1_L1__S1__S1__S1_S1_Test s = ss[i];
                s.actor2();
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
     * Same round structure as EvbelixThread_actor1, using affinity slot and quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {

        L1_L1__S1__S1__S1_S1_Test[] ss;
        III_Result[] rs;
        L1_L1__S1__S1__S1_S1_Test test;

        public EvbelixThread_actor3(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, L1_L1__S1__S1__S1_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {

            int objectCount = L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.strideSize * L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.strideCount;
            int strideSize = L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.strideSize;

            Counter<III_Result> counter = new Counter<>();

            if (L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.localAffinity) {
                // Affinity slot 2 matches the threadNum 2 used for consuming.
                AffinitySupport.bind(L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.localAffinityMap[2]);
            }

            
            while (true) {
                WorkerSync sync = L1_L1__S1__S1__S1_S1_Test_jcstress.this.workerSync;
                int c = 0;

                for (int i = 0; i < objectCount; i += strideSize) {
                    
                    evbelix_stride_actor3(i, i + strideSize);
                    c += 4;
                    sync.awaitCheckpoint(c);
                }

                if (sync.stopping) {
                    // Quarter 2 spans objectCount*2/4 up to objectCount*3/4. For example, with
                    // objectCount 12 that is indices 6..8.
                    evbelix_ni_consume_final(counter, ss, rs, null, objectCount, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, objectCount, 2);

                if (sync.tryStartUpdate()) {
                    L1_L1__S1__S1__S1_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1__S1__S1_S1_Test_jcstress.this.control.stopping, 4, L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        
        /**
         * Calls actor3 on each instance in the stride, with no result argument.
         */
        private void evbelix_stride_actor3(int iStart, int iEnd) {
            L1_L1__S1__S1__S1_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = iStart; i < iEnd; i++) {
                L1_L1__S1__S1__S1_S1_Test s = ss[i];
                s.actor3();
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
     * Same round structure as EvbelixThread_actor1, using affinity slot and quarter 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {

        L1_L1__S1__S1__S1_S1_Test[] ss;
        III_Result[] rs;
        L1_L1__S1__S1__S1_S1_Test test;

        public EvbelixThread_actor4(L1_L1__S1__S1__S1_S1_Test[] ss, III_Result[] rs, L1_L1__S1__S1__S1_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {

            int objectCount = L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.strideSize * L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.strideCount;
            int strideSize = L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.strideSize;

            Counter<III_Result> counter = new Counter<>();

            if (L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.localAffinity) {
                // Affinity slot 3 matches the threadNum 3 used for consuming.
                AffinitySupport.bind(L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.localAffinityMap[3]);
            }

            
            while (true) {
                WorkerSync sync = L1_L1__S1__S1__S1_S1_Test_jcstress.this.workerSync;
                int c = 0;

                for (int i = 0; i < objectCount; i += strideSize) {
                    
                    evbelix_stride_actor4(i, i + strideSize);
                    c += 4;
                    sync.awaitCheckpoint(c);
                }

                if (sync.stopping) {
                    // Quarter 3 ends at (3+1)*objectCount/4, which is exactly objectCount, so the
                    // last index is always consumed even when objectCount is not divisible by 4.
                    // For example, 10 gives indices 7..9.
                    evbelix_ni_consume_final(counter, ss, rs, null, objectCount, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, objectCount, 3);

                if (sync.tryStartUpdate()) {
                    // Any of the four workers may be the one that builds the next sync. The one
                    // that does depends only on tryStartUpdate.
                    L1_L1__S1__S1__S1_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1__S1__S1_S1_Test_jcstress.this.control.stopping, 4, L1_L1__S1__S1__S1_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        
        /**
         * Calls actor4 on each instance in the stride, with no result argument.
         */
        private void evbelix_stride_actor4(int iStart, int iEnd) {
            L1_L1__S1__S1__S1_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = iStart; i < iEnd; i++) {
                L1_L1__S1__S1__S1_S1_Test s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            // Mirrors the other workers' purge, dropping the shared arrays and the test reference.
            ss = null;
            rs = null;
            test = null;
        }
    }
}
