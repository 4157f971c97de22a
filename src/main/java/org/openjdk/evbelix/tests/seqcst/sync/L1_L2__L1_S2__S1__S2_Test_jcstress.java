/*
 * Runs a four-actor stress test over L1_L2__L1_S2__S1__S2_Test instances and tallies each
 * IIIII_Result outcome in a Counter. sanityCheck first runs the actors once on plain threads, then
 * hands a resource estimator to the config for stride tuning. internalRun fills
 * strideSize*strideCount instance/result pairs, sets up a four-party WorkerSync, starts one
 * CounterThread per actor, sleeps for config.time and then sets control.stopping. Each worker runs
 * its actor stride by stride, waiting at a checkpoint after every stride. It then arbitrates and
 * records its own quarter of the pairs and resets them, and swaps in a fresh WorkerSync that
 * carries the stop flag into the next pass.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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
 * Runner instance whose config and control fields are read by the nested worker threads; the
 * worker classes are inner, not static, so they can reach them.
 */
public final class L1_L2__L1_S2__S1__S2_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Replaced by whichever worker wins tryStartUpdate at the end of a pass; volatile so the other
     * workers see the new object when they reread it at the top of their next pass.
     */
    volatile WorkerSync workerSync;
    public L1_L2__L1_S2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    
    /**
     * Runs the single-shot API check before the resource check, so an exception from an actor or
     * the arbiter is thrown before any stride sizing happens.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> result) throws Throwable {
        
        {
            evbelix_sanityCheck_API(result);
        }
        
        {
            evbelix_sanityCheck_Resource(result);
        }
        
    }
    
    /**
     * One-shot thread used only by the API check; it runs actor1 once against the shared test
     * object and result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L1_S2__S1__S2_Test t;
        L1_L2__L1_S2__S1__S2_Test s;
        IIIII_Result r;
        
        public EvbelixThread_APICheck_actor1(L1_L2__L1_S2__S1__S2_Test t, L1_L2__L1_S2__S1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            
            s.actor1(r);
            
        }
        /**
         * Drops the references so the test object and result are no longer reachable through this
         * thread once it has been joined.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same one-shot pattern as the actor1 thread, but it calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L1_S2__S1__S2_Test t;
        L1_L2__L1_S2__S1__S2_Test s;
        IIIII_Result r;
        
        public EvbelixThread_APICheck_actor2(L1_L2__L1_S2__S1__S2_Test t, L1_L2__L1_S2__S1__S2_Test s, IIIII_Result r) {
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
     * actor3 takes no result argument, so the stored result is kept only to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L1_S2__S1__S2_Test t;
        L1_L2__L1_S2__S1__S2_Test s;
        IIIII_Result r;
        
        public EvbelixThread_APICheck_actor3(L1_L2__L1_S2__S1__S2_Test t, L1_L2__L1_S2__S1__S2_Test s, IIIII_Result r) {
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
     * Like the actor3 thread, it calls an actor that takes no result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__L1_S2__S1__S2_Test t;
        L1_L2__L1_S2__S1__S2_Test s;
        IIIII_Result r;
        
        public EvbelixThread_APICheck_actor4(L1_L2__L1_S2__S1__S2_Test t, L1_L2__L1_S2__S1__S2_Test s, IIIII_Result r) {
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
     * Runs all four actors once, concurrently, on one shared instance and one shared result, then
     * arbitrates and records that single outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L2__L1_S2__S1__S2_Test test = new L1_L2__L1_S2__S1__S2_Test();
        IIIII_Result result = new IIIII_Result();
        
        // Every thread receives the same test and result objects, so all four actors race on one
        // instance, exactly as in the main run.
        VoidThread th1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread th2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread th3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread th4 = new EvbelixThread_APICheck_actor4(null, test, result);
        
        // All four threads are started before any join, so the actors can overlap in time.
        th1.start();
        th2.start();
        th3.start();
        th4.start();
        
        
        // Threads are joined in actor order, and the first recorded throwable is rethrown at once.
        // If th1 failed, th2 to th4 are then neither joined nor purged here.
        th1.join();
        if (th1.throwable() != null) {
            throw th1.throwable();
        }
        
            th1.purge();
        
        th2.join();
        if (th2.throwable() != null) {
            throw th2.throwable();
        }
        
            th2.purge();
        
        th3.join();
        if (th3.throwable() != null) {
            throw th3.throwable();
        }
        
            th3.purge();
        
        th4.join();
        if (th4.throwable() != null) {
            throw th4.throwable();
        }
        
            th4.purge();
        
        // The arbiter runs only after all four joins, so it observes every actor's writes before
        // the outcome is recorded.
        test.arbiter(result);
        counter.record(result, 1);
    }
    
    /**
     * Sizing thread that runs actor1 over every pair in the arrays and reports how many bytes the
     * allocation counter advanced during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(L1_L2__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            // Only the actor loop lies between the two counter reads, so the value returned by
            // internalRun is the allocation attributed to the loop itself.
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        
        /**
         * Walks indices 0 to size-1 in order; size must not exceed the length of either array.
         */
        private void evbelix_check_actor1(L1_L2__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Same measurement as the actor1 sizing thread, but it drives actor2 with its matching result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(L1_L2__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
        
        private void evbelix_check_actor2(L1_L2__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Drives actor3, which takes no result, so rs is carried only to be cleared in purge.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor3(L1_L2__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
        
        /**
         * Touches only the test instances; the result array is never indexed here.
         */
        private void evbelix_check_actor3(L1_L2__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
    /**
     * Drives actor4 over all instances and, like the actor3 thread, never reads the result array.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor4(L1_L2__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
        
        private void evbelix_check_actor4(L1_L2__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Callback that config.adjustStrideCount can call with trial stride sizes. For each trial it
     * reports bytes in sum[0] and elapsed nanoseconds in sum[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;
        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }
        
        /**
         * sum is accumulated into, not overwritten, so repeated calls add their totals together.
         * sum[0] receives each thread's own loop allocation plus the allocation seen on this
         * thread from start to end.
         */
        @Override
        public void runWith(int stride, long[] sum) {
            // Time and allocation baselines are taken before the arrays are built, so setup,
            // threads, arbitration and recording all count toward the totals.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            
            // A fresh pair is created for every index up to stride, so one trial never reuses
            // state from another.
            L1_L2__L1_S2__S1__S2_Test[] ss = new L1_L2__L1_S2__S1__S2_Test[stride];
            IIIII_Result[] rs = new IIIII_Result[stride];
            
            
            for (int c = 0; c < stride; c++) {
                L1_L2__L1_S2__S1__S2_Test s = new L1_L2__L1_S2__S1__S2_Test();
                IIIII_Result r = new IIIII_Result();
                ss[c] = s;
                rs[c] = r;
            }
            
            // All four sizing threads share the same arrays, so the actors race on each instance
            // just as in the main run.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, stride);
            
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            
            
            // Each join is wrapped on its own. If one wait is interrupted, that thread's result is
            // not added and it is not purged, but the remaining threads are still joined.
            try {
                
                t1.join();
                sum[0] += t1.result();
                t1.purge();
                
            } catch (InterruptedException ignored) { }
            try {
                
                t2.join();
                sum[0] += t2.result();
                t2.purge();
                
            } catch (InterruptedException ignored) { }
            try {
                
                t3.join();
                sum[0] += t3.result();
                t3.purge();
                
            } catch (InterruptedException ignored) { }
            try {
                
                t4.join();
                sum[0] += t4.result();
                t4.purge();
                
            } catch (InterruptedException ignored) { }
            
            // Arbitration runs only after all joins, so each arbiter call sees the final writes of
            // all four actors for that index.
            for (int c = 0; c < stride; c++) {
                ss[c].arbiter(rs[c]);
            }
            
            // Each pair is recorded once with count 1, so the counter gains exactly stride samples
            // per trial.
            for (int c = 0; c < stride; c++) {
                counter.record(rs[c], 1);
            }
            
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // This adds the allocation seen between the two reads on this thread, on top of the
            // per-thread figures already added after each join.
            sum[0] += (endAlloc - startAlloc);
            sum[1] += (endTime - startTime);
        }
    }
    /**
     * Passes the estimator to the config; how many trials run and how the stride count is chosen
     * is decided inside adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> result) throws Throwable {
        
        TestResourceEstimator callback = new TestResourceEstimator(result);
        config.adjustStrideCount(callback);
        
    }
    
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // generic part
        int mainIterations = config.strideSize*config.strideCount;
        
        
        // One array slot per iteration of a whole pass. Each worker walks the full index range,
        // and the pairs are reused from pass to pass.
        L1_L2__L1_S2__S1__S2_Test[] ss = new L1_L2__L1_S2__S1__S2_Test[mainIterations];
        IIIII_Result[] rs = new IIIII_Result[mainIterations];
        
            
            
                for (int c = 0; c < mainIterations; c++) {
                    L1_L2__L1_S2__S1__S2_Test s = new L1_L2__L1_S2__S1__S2_Test();
                    IIIII_Result r = new IIIII_Result();
                    ss[c] = s;
                    rs[c] = r;
                }
            
        
        
        
                // The first sync object starts with stopping false and four parties, one per
                // actor, so at least one full pass always runs before the stop flag can take
                // effect.
                this.workerSync = new WorkerSync(
                        false,
                        4,
                        config.spinLoopStyle);
        
        // Cleared before the workers start; the value set later is copied into the next WorkerSync
        // by the worker that wins tryStartUpdate.
        control.stopping = false;
        // The coarse bind is best effort: any exception is swallowed and the run continues
        // unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ignored) {}
        }
        
        // Threads are added in actor order 1 to 4, which matches the index each worker passes as
        // me to the consume methods and the affinity map slot it binds to.
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList(4);
        
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        
        for (CounterThread thread : threads) {
            thread.start();
        }
        
        // A time of zero or less skips the sleep, so stopping is set right away and the workers
        // end after one or two passes. An interrupt ends the sleep early in the same way.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ignored) {
            }
        }
        
        // Workers do not read this flag directly. It only reaches them through the next WorkerSync
        // created at the end of a pass, after which one more full pass runs before the final
        // consume.
        control.stopping = true;
        // The threads are returned still running; they are not joined here.
        return threads;
    }
    
    
    /**
     * Final pass for worker me: arbitrates and records its quarter of the pairs without resetting
     * them, since no pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1__S2_Test test, int mainIterations, int me) {
        
        // Integer division splits the range into four contiguous parts that meet exactly. For
        // mainIterations 10 the parts are [0,2), [2,5), [5,7) and [7,10), so every index is
        // consumed once. This holds only while 4*mainIterations fits in an int.
        int myRangeFrom   = (me  )*mainIterations/4;
        int myRangeTo      = (me+1)*mainIterations/4;
        for (int c = myRangeFrom; c < myRangeTo; c++) {
            IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }
    
    /**
     * Per-pass consume for worker me: for each index in its quarter it arbitrates, records, and
     * then zeroes the instance and result fields so the next pass starts from 0.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1__S2_Test test, int mainIterations, int me) {
        
        int myRangeFrom   = (me  )*mainIterations/4;
        int myRangeTo      = (me+1)*mainIterations/4;
        for (int c = myRangeFrom; c < myRangeTo; c++) {
            IIIII_Result r = rs[c];
            L1_L2__L1_S2__S1__S2_Test s = ss[c];
            
            // The arbiter runs before the reset, so it reads the state the actors left behind.
            s.arbiter(r);
            // Instance fields are returned to 0 before the next pass reuses the same object.
            s.x1 = 0;
            s.x2 = 0;
            // The outcome is recorded before the result fields are zeroed below.
            counter.record(r, 1);
            // All five result fields are zeroed, so values from this pass cannot carry into the
            // next one.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }
    /**
     * Main worker for actor1. It owns slot 0 of the affinity map and quarter 0 of the consume
     * range.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S2__S1__S2_Test test;
        
        public EvbelixThread_actor1(L1_L2__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        /**
         * Runs passes until it reads a WorkerSync whose stopping flag is set, then returns the
         * counter built from its quarter of every pass.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int mainIterations = config.strideSize*config.strideCount;
            int strideSize = config.strideSize;
            
            Counter<IIIII_Result> counter = new Counter<>();
            
            // Binds this worker to its own entry in the affinity map when local affinity is
            // enabled.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            while (true) {
                // The field is read once per pass into a local, so every checkpoint and update
                // call in this pass uses the same object even after another worker replaces the
                // field.
                WorkerSync s = workerSync;
                
                int currentIteration = 0;
                // mainIterations is strideSize*strideCount, so the loop runs exactly strideCount
                // strides. For strideSize 100 and strideCount 3 the strides are [0,100), [100,200)
                // and [200,300).
                for (int i = 0; i < mainIterations; i += strideSize) {
                    evbelix_stride_actor1(i, i+strideSize);
                    // After the k-th stride the argument is 4k, for example 4, 8 and 12 over three
                    // strides. The step equals the party count of four given to WorkerSync.
                    currentIteration += 4;
                    s.awaitCheckpoint(currentIteration);
                }
                
                // Tested only after every stride checkpoint of the pass, so all four actors have
                // finished the whole pass before any quarter is consumed.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, mainIterations, 0);
                    break;
                }
                
                
                evbelix_consume_reinit(counter, ss, rs, null, mainIterations, 0);
                
                
                // The worker for which tryStartUpdate returns true installs the next WorkerSync,
                // copying the current control.stopping into it. That copied flag is what ends the
                // following pass.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(
                        control.stopping,
                        4,
                        config.spinLoopStyle
                    );
                }
                
                // Called by every worker after the update attempt, whether or not it won.
                s.postUpdate();
            }
            return counter;
        }
        
        /**
         * Runs actor1 on indices from up to to, pairing each instance with the result at the same
         * index.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__L1_S2__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            
            for (int index = from; index < to; index++) {
                
                L1_L2__L1_S2__S1__S2_Test s = ss[index];
                
                IIIII_Result r = rs[index];
                
                int evbelix_trap = r.evbelix_trap;
                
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
     * Worker for actor2 using affinity slot 1 and quarter 1; its pass, checkpoint and update steps
     * match the actor1 worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S2__S1__S2_Test test;
        
        public EvbelixThread_actor2(L1_L2__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int mainIterations = config.strideSize*config.strideCount;
            int strideSize = config.strideSize;
            
            Counter<IIIII_Result> counter = new Counter<>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            while (true) {
                WorkerSync s = workerSync;
                
                int currentIteration = 0;
                for (int i = 0; i < mainIterations; i += strideSize) {
                    evbelix_stride_actor2(i, i+strideSize);
                    currentIteration += 4;
                    s.awaitCheckpoint(currentIteration);
                }
                
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, mainIterations, 1);
                    break;
                }
                
                
                evbelix_consume_reinit(counter, ss, rs, null, mainIterations, 1);
                
                
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(
                        control.stopping,
                        4,
                        config.spinLoopStyle
                    );
                }
                
                s.postUpdate();
            }
            return counter;
        }
        
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__L1_S2__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            
            for (int index = from; index < to; index++) {
                
                L1_L2__L1_S2__S1__S2_Test s = ss[index];
                
                IIIII_Result r = rs[index];
                
                int evbelix_trap = r.evbelix_trap;
                
                s.actor2(r);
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
     * Worker for actor3 using affinity slot 2 and quarter 2. It still consumes and resets results
     * in its quarter even though actor3 writes none.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S2__S1__S2_Test test;
        
        public EvbelixThread_actor3(L1_L2__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int mainIterations = config.strideSize*config.strideCount;
            int strideSize = config.strideSize;
            
            Counter<IIIII_Result> counter = new Counter<>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            
            while (true) {
                WorkerSync s = workerSync;
                
                int currentIteration = 0;
                for (int i = 0; i < mainIterations; i += strideSize) {
                    evbelix_stride_actor3(i, i+strideSize);
                    currentIteration += 4;
                    s.awaitCheckpoint(currentIteration);
                }
                
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, mainIterations, 2);
                    break;
                }
                
                
                evbelix_consume_reinit(counter, ss, rs, null, mainIterations, 2);
                
                
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(
                        control.stopping,
                        4,
                        config.spinLoopStyle
                    );
                }
                
                s.postUpdate();
            }
            return counter;
        }
        
        /**
         * actor3 takes no result, so only the instance at each index is used.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__L1_S2__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            
            for (int index = from; index < to; index++) {
                
                L1_L2__L1_S2__S1__S2_Test s = ss[index];
                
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
     * Worker for actor4 using affinity slot 3 and quarter 3, the last part, which ends at
     * mainIterations.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S2__S1__S2_Test test;
        
        public EvbelixThread_actor4(L1_L2__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int mainIterations = config.strideSize*config.strideCount;
            int strideSize = config.strideSize;
            
            Counter<IIIII_Result> counter = new Counter<>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            
            while (true) {
                WorkerSync s = workerSync;
                
                int currentIteration = 0;
                for (int i = 0; i < mainIterations; i += strideSize) {
                    evbelix_stride_actor4(i, i+strideSize);
                    currentIteration += 4;
                    s.awaitCheckpoint(currentIteration);
                }
                
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, mainIterations, 3);
                    break;
                }
                
                
                evbelix_consume_reinit(counter, ss, rs, null, mainIterations, 3);
                
                
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(
                        control.stopping,
                        4,
                        config.spinLoopStyle
                    );
                }
                
                s.postUpdate();
            }
            return counter;
        }
        
        /**
         * Like the actor3 stride, it touches only instances, since actor4 takes no result
         * argument.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__L1_S2__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            
            for (int index = from; index < to; index++) {
                
                L1_L2__L1_S2__S1__S2_Test s = ss[index];
                
                s.actor4();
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
