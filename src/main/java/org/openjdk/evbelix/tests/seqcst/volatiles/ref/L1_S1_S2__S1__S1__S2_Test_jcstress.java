/*
 * Runs four actor methods of one test type concurrently over shared arrays of test objects and
 * result holders, then lets an arbiter settle each result and tallies it in a Counter. sanityCheck
 * first runs one instance through all four actors on fresh threads, then hands a resource
 * estimator to config so the stride count can be adjusted. internalRun allocates strideSize *
 * strideCount slots, starts four CounterThread workers on them, sleeps for config.time
 * milliseconds and then raises control.stopping. Each worker walks every slot stride by stride,
 * meeting the others at WorkerSync checkpoints, then arbitrates and records its own quarter of the
 * slots before either stopping or clearing them for another pass.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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
 * The config and control fields used throughout are not declared here, so they come from Runner.
 */
public final class L1_S1_S2__S1__S1__S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Replaced by whichever worker wins tryStartUpdate at the end of a pass; it is volatile so the
     * other workers, which read it again at the top of their next pass, see the new instance.
     */
    volatile WorkerSync workerSync;

    public L1_S1_S2__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

     /**
      * Runs actor1 once on a single test object, handing it the shared result; t is never read
      * here and evbelix_sanityCheck_API passes null for it.
      */
     private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1_S2__S1__S1__S2_Test t;
        L1_S1_S2__S1__S1__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1_S2__S1__S1__S2_Test t, L1_S1_S2__S1__S1__S2_Test s, LLL_Result r) {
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
            // Dropping the references lets the test object and result be collected once the thread
            // has been joined.
            t = null;
            s = null;
            r = null;
        }

        
    }

     /**
      * Same shape as the actor1 checker, but actor2 is called without the result object.
      */
     private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1_S2__S1__S1__S2_Test t;
        L1_S1_S2__S1__S1__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1_S2__S1__S1__S2_Test t, L1_S1_S2__S1__S1__S2_Test s, LLL_Result r) {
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

     /**
      * Same shape as the actor2 checker, calling actor3 with no arguments.
      */
     private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1_S2__S1__S1__S2_Test t;
        L1_S1_S2__S1__S1__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1_S2__S1__S1__S2_Test t, L1_S1_S2__S1__S1__S2_Test s, LLL_Result r) {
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
      * Same shape as the actor2 checker, calling actor4 with no arguments.
      */
     private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1_S2__S1__S1__S2_Test t;
        L1_S1_S2__S1__S1__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1_S2__S1__S1__S2_Test t, L1_S1_S2__S1__S1__S2_Test s, LLL_Result r) {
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
      * Runs one shared test object through all four actors, each on its own thread, then
      * arbitrates and records a single outcome. Threads are joined in order 1 to 4, and the first
      * stored throwable found in that order is rethrown, so a failure in t3 surfaces only after t1
      * and t2 have been joined and purged.
      */
     private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
         L1_S1_S2__S1__S1__S2_Test s = new L1_S1_S2__S1__S1__S2_Test();
         LLL_Result r = new LLL_Result();
         VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
         VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
         VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
         VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
         t1.start();
         t2.start();
         t3.start();
         t4.start();
         t1.join();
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
         // The arbiter runs only after all four joins, so every actor's writes are visible to it
         // through join.
         s.arbiter(r);
         counter.record(r, 1);
     }

     /**
      * Returns the difference in AllocProfileSupport's allocated-byte reading taken around the
      * loop, so only the actor calls sit between the two readings.
      */
     private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1_S2__S1__S1__S2_Test[] ss;
        LLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor1(L1_S1_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, count);
            long finish = AllocProfileSupport.getAllocatedBytes();
            return finish - start;
        }

        private void evbelix_check_actor1(L1_S1_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, int count) {
            // count is the length of both arrays in the estimator, so every slot is visited
            // exactly once.
            for (int i = 0; i < count; i++) {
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
      * Same as the actor1 resource checker, but actor2 takes no result, so rs is carried without
      * being read.
      */
     private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1_S2__S1__S1__S2_Test[] ss;
        LLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor2(L1_S1_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, count);
            long finish = AllocProfileSupport.getAllocatedBytes();
            return finish - start;
        }

        private void evbelix_check_actor2(L1_S1_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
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
      * Same pattern as the actor2 resource checker, calling actor3 on each slot.
      */
     private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1_S2__S1__S1__S2_Test[] ss;
        LLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor3(L1_S1_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, count);
            long finish = AllocProfileSupport.getAllocatedBytes();
            return finish - start;
        }

        private void evbelix_check_actor3(L1_S1_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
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
      * Same pattern as the actor2 resource checker, calling actor4 on each slot.
      */
     private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1_S2__S1__S1__S2_Test[] ss;
        LLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor4(L1_S1_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, count);
            long finish = AllocProfileSupport.getAllocatedBytes();
            return finish - start;
        }

        private void evbelix_check_actor4(L1_S1_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                 ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

        
    }

    /**
     * Measures one batch of sampleRuns slots: each actor sweeps the whole batch on its own thread,
     * without per-slot synchronisation between threads. Allocation is then accumulated in res[0]
     * and elapsed nanoseconds in res[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int sampleRuns, long[] res) {
            // record start time and allocation
            long start = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // init the objects for further use
            L1_S1_S2__S1__S1__S2_Test[] ss = new L1_S1_S2__S1__S1__S2_Test[sampleRuns];
            // Both arrays are filled before any thread starts, so no checker ever meets a null
            // slot.
            LLL_Result[] rs = new LLL_Result[sampleRuns];
            for (int c = 0; c < sampleRuns; c++) {
                 L1_S1_S2__S1__S1__S2_Test s = new L1_S1_S2__S1__S1__S2_Test();
                 LLL_Result r = new LLL_Result();
                 ss[c] = s;
                 rs[c] = r;
            }

            // run the checkers
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, sampleRuns);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, sampleRuns);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, sampleRuns);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, sampleRuns);
            // All four threads start before any join, so the sweeps overlap in time.
            t1.start(); t2.start(); t3.start(); t4.start();

            // result() is read only after join returns; if a join is interrupted, that thread's
            // allocation is not added and it is not purged.
            try { t1.join(); res[0] += t1.result(); t1.purge(); } catch (InterruptedException e) {}
            try { t2.join(); res[0] += t2.result(); t2.purge(); } catch (InterruptedException e) {}
            try { t3.join(); res[0] += t3.result(); t3.purge(); } catch (InterruptedException e) {}
            try { t4.join(); res[0] += t4.result(); t4.purge(); } catch (InterruptedException e) {}


            // Arbitration waits until all four threads are joined, so each slot holds the effects
            // of every actor.
            for (int c = 0; c < sampleRuns; c++) {
                 L1_S1_S2__S1__S1__S2_Test s = ss[c];
                 LLL_Result r = rs[c];
                 s.arbiter(r);
            }
             // Recording is a separate loop after every slot has been arbitrated; each result is
             // recorded with a count of 1.
             for (int c = 0; c < sampleRuns; c++) {
                 LLL_Result r = rs[c];
                 counter.record(r, 1);
             }
            
            // final stats update
            long finish = System.nanoTime();
            long finishAlloc = AllocProfileSupport.getAllocatedBytes();
            // The whole-run allocation delta is added on top of the per-thread deltas already
            // summed into res[0]; for example, thread deltas of 100, 0, 0 and 0 plus a whole-run
            // delta of 400 give res[0] a total increase of 500.
            res[0] += (finishAlloc - startAlloc);
            res[1] += (finish - start);
        }
    }

    /**
     * The counter given to the estimator receives the outcome of every batch the estimator runs.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // Total slot count; for example, strideSize 10 and strideCount 4 give 40 test/result
        // pairs, swept by each worker in 4 strides of 10.
        final int infraStrideSize = config.strideSize * config.strideCount;

        L1_S1_S2__S1__S1__S2_Test[] ss = new L1_S1_S2__S1__S1__S2_Test[infraStrideSize];
        LLL_Result[] rs = new LLL_Result[infraStrideSize];
        for (int s = 0; s < infraStrideSize; s++) {
            ss[s] = new L1_S1_S2__S1__S1__S2_Test();
            rs[s] = new LLL_Result();
        }
        // Four parties match the four workers, and the first pass always runs with stopping false.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Workers copy control.stopping into each new WorkerSync they create, so it has to be
        // false before they start.
        control.stopping = false;

        // If binding throws, the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // no luck here
            }
        }

        // Every worker shares the same two arrays, and each is given null for main.
        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);
         threads.add(new EvbelixThread_actor1(ss, rs, null));
         threads.add(new EvbelixThread_actor2(ss, rs, null));
         threads.add(new EvbelixThread_actor3(ss, rs, null));
         threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLL_Result> thread : threads) {
            thread.start();
        }

        // With time at zero or below there is no sleep, and stopping is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Workers do not watch this flag directly: it is copied into the next WorkerSync a worker
        // creates, and a worker leaves only after finishing a full pass under a WorkerSync whose
        // stopping is true.
        control.stopping = true;
        // The threads are still running when returned.
        return threads;
    }
    /**
     * Arbitrates and records the quarter of slots owned by tid, leaving them uncleared since no
     * further pass follows. The range is [tid*n/4, (tid+1)*n/4) with integer division; for n=10
     * the four ranges are 0–2, 2–5, 5–7 and 7–10, which are contiguous, disjoint and together
     * cover all slots.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, L1_S1_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, L1_S1_S2__S1__S1__S2_Test main, int infraStrideSize, int tid) {
         int b = (tid + 0) * infraStrideSize / 4;
         int e = (tid + 1) * infraStrideSize / 4;
         for (int s = b; s < e; s++) {
            LLL_Result r = rs[s];
            L1_S1_S2__S1__S1__S2_Test sub = ss[s];
            sub.arbiter(r);
            counter.record(r, 1);
         }
    }
    
    /**
     * Uses the same quarter split as evbelix_ni_consume_final, but after each slot is arbitrated
     * and recorded it resets the test object's x1 and x2 and the result's r1, r2 and r3 to null,
     * so the next pass starts those slots from nulls.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, L1_S1_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, L1_S1_S2__S1__S1__S2_Test main, int infraStrideSize, int tid) {
         int b = (tid + 0) * infraStrideSize / 4;
         int e = (tid + 1) * infraStrideSize / 4;
         for (int s = b; s < e; s++) {
            LLL_Result r = rs[s];
            L1_S1_S2__S1__S1__S2_Test sub = ss[s];
            sub.arbiter(r);
            sub.x1 = null;
            sub.x2 = null;
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
         }
    }
    
    /**
     * An inner class, so it reads the enclosing runner's config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {

        L1_S1_S2__S1__S1__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S1_S2__S1__S1__S2_Test main;

        public EvbelixThread_actor1(L1_S1_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, L1_S1_S2__S1__S1__S2_Test main) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.main = main;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over passes until a pass ends under a stopping WorkerSync, accumulating every
         * recorded outcome for its quarter in one Counter that it returns.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            final int infraStrideSize = config.strideSize * config.strideCount;
            final int currStrideSize = config.strideSize;

            Counter<LLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Index 0 of the affinity map belongs to actor1; the other workers use indices 1,
                // 2 and 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so the whole pass, including the stopping test, uses one
                // WorkerSync even if another worker installs a new one meanwhile.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int s = 0; s < infraStrideSize; s += currStrideSize) {
                    evbelix_stride_actor1(s, s + currStrideSize);
                    // The target grows by 4 per stride, matching the four parties given to
                    // WorkerSync; for example, strideCount 3 yields targets 4, 8 and 12.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);

                }
                // Exits only after a full pass, arbitrating its quarter without clearing it.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, main, infraStrideSize, 0);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, main, infraStrideSize, 0);

                // Only the worker whose tryStartUpdate succeeds creates the next WorkerSync,
                // carrying the current control.stopping; every worker then calls postUpdate on the
                // old one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor1 on slots start through end-1, passing each slot's own result; the arrays are
         * copied to locals for the loop.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S1_S2__S1__S1__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int s = start; s < end; s++) {
                L1_S1_S2__S1__S1__S2_Test sub = ss[s];
                LLL_Result r = rs[s];
                int t = r.evbelix_trap;
                sub.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            main = null;
        }

        

    }
    
    /**
     * Same pass loop as actor1, using affinity index 1 and quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {

        L1_S1_S2__S1__S1__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S1_S2__S1__S1__S2_Test main;

        public EvbelixThread_actor2(L1_S1_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, L1_S1_S2__S1__S1__S2_Test main) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.main = main;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same checkpoint, stop and reinit sequence as actor1's loop, with tid 1.
         */
        private Counter<LLL_Result> evbelix_iteration_actor2() {
            final int infraStrideSize = config.strideSize * config.strideCount;
            final int currStrideSize = config.strideSize;

            Counter<LLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int s = 0; s < infraStrideSize; s += currStrideSize) {
                    evbelix_stride_actor2(s, s + currStrideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);

                }
                // On stop, worker 1 settles only slots in its own quarter, [n/4, 2n/4).
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, main, infraStrideSize, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, main, infraStrideSize, 1);

                // Any worker may be the one that installs the next WorkerSync, not only actor1.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * actor2 takes no result, so rs is copied but never read in this loop.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S1_S2__S1__S1__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int s = start; s < end; s++) {
                L1_S1_S2__S1__S1__S2_Test sub = ss[s];
                sub.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            main = null;
        }

        

    }
    
    /**
     * Same pass loop as actor1, using affinity index 2 and quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {

        L1_S1_S2__S1__S1__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S1_S2__S1__S1__S2_Test main;

        public EvbelixThread_actor3(L1_S1_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, L1_S1_S2__S1__S1__S2_Test main) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.main = main;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same checkpoint, stop and reinit sequence as actor1's loop, with tid 2.
         */
        private Counter<LLL_Result> evbelix_iteration_actor3() {
            final int infraStrideSize = config.strideSize * config.strideCount;
            final int currStrideSize = config.strideSize;

            Counter<LLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int s = 0; s < infraStrideSize; s += currStrideSize) {
                    evbelix_stride_actor3(s, s + currStrideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);

                }
                // On stop, worker 2 settles the slots [2n/4, 3n/4).
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, main, infraStrideSize, 2);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, main, infraStrideSize, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor3 on each slot in the stride without touching results.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S1_S2__S1__S1__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int s = start; s < end; s++) {
                L1_S1_S2__S1__S1__S2_Test sub = ss[s];
                sub.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            main = null;
        }

        

    }
    
    /**
     * Same pass loop as actor1, using affinity index 3 and quarter 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {

        L1_S1_S2__S1__S1__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S1_S2__S1__S1__S2_Test main;

        public EvbelixThread_actor4(L1_S1_S2__S1__S1__S2_Test[] ss, LLL_Result[] rs, L1_S1_S2__S1__S1__S2_Test main) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.main = main;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same checkpoint, stop and reinit sequence as actor1's loop, with tid 3.
         */
        private Counter<LLL_Result> evbelix_iteration_actor4() {
            final int infraStrideSize = config.strideSize * config.strideCount;
            final int currStrideSize = config.strideSize;

            Counter<LLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int s = 0; s < infraStrideSize; s += currStrideSize) {
                    evbelix_stride_actor4(s, s + currStrideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);

                }
                // On stop, worker 3 settles the last quarter, [3n/4, n), which absorbs any
                // remainder of the integer division.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, main, infraStrideSize, 3);
                    break;
                }

                // Clears worker 3's quarter only after all four have passed the last checkpoint of
                // this pass.
                evbelix_consume_reinit(counter, ss, rs, main, infraStrideSize, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor4 on each slot in the stride without touching results.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S1_S2__S1__S1__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int s = start; s < end; s++) {
                L1_S1_S2__S1__S1__S2_Test sub = ss[s];
                sub.actor4();
            }
        }

        /**
         * Nulling the arrays drops this worker's hold on the shared slots once it is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            main = null;
        }

        

    }
    
}
