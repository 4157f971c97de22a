/*
 * Runs four actor methods of S1__S1__S1_L2__S2_S2_Test concurrently over shared arrays of test
 * instances and LLL_Result objects, then calls arbiter on each instance and tallies the results in
 * Counter objects. sanityCheck first runs every actor once on a single instance in plain threads,
 * then hands a resource estimator to the config that runs all four actors over a batch and reports
 * allocated bytes and wall time. internalRun builds the shared arrays, starts one CounterThread
 * per actor, sleeps for config.time and then sets control.stopping. Each actor thread repeats
 * rounds over every stride and waits on the shared volatile workerSync after each stride. At the
 * end of a round, one thread publishes the next WorkerSync, and the rounds stop once a WorkerSync
 * created after control.stopping was set reports stopping.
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
 * Each test instance in ss pairs with the LLL_Result at the same index in rs, and all four actors
 * of one round touch the same instance at that index.
 */
public final class S1__S1__S1_L2__S2_S2_Test_jcstress extends Runner<LLL_Result> {
    /**
     * Replaced once per round by whichever actor thread wins tryStartUpdate; it is volatile so
     * that the other three threads, which read it at the start of each round, see the new object.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-shot API check before the resource estimation, so an exception thrown by an
     * actor or arbiter surfaces before any batch work starts.
     */
    @Override
    public void sanityCheck(Counter<LLL_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the shared instance s; the constructor takes t and r as well so that all
     * four API-check threads are built the same way.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_L2__S2_S2_Test t;
        S1__S1__S1_L2__S2_S2_Test s;
        
        
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2__S2_S2_Test t, S1__S1__S1_L2__S2_S2_Test s, LLL_Result r) {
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
        S1__S1__S1_L2__S2_S2_Test t;
        S1__S1__S1_L2__S2_S2_Test s;
        
        
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2__S2_S2_Test t, S1__S1__S1_L2__S2_S2_Test s, LLL_Result r) {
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
     * The only API-check thread that passes the result object into its actor, since actor3 is the
     * only actor that takes an LLL_Result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_L2__S2_S2_Test t;
        S1__S1__S1_L2__S2_S2_Test s;
        
        
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2__S2_S2_Test t, S1__S1__S1_L2__S2_S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L2__S2_S2_Test t;
        S1__S1__S1_L2__S2_S2_Test s;
        
        
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2__S2_S2_Test t, S1__S1__S1_L2__S2_S2_Test s, LLL_Result r) {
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
     * Starts all four actors on one fresh instance and one result, joins them, then arbitrates and
     * records a single outcome with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> result) throws Throwable {
        S1__S1__S1_L2__S2_S2_Test s_0 = new S1__S1__S1_L2__S2_S2_Test();
        LLL_Result r_1 = new LLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s_0, r_1);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s_0, r_1);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s_0, r_1);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s_0, r_1);
        // All four threads are started before any join, so the actors can overlap rather than run
        // one after another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins in actor order and rethrows the first stored throwable found in that order; if t1
        // failed, t2 to t4 are then neither joined nor purged.
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        // arbiter runs only after all four joins, so it reads the instance after every actor has
        // finished and its writes are visible to this thread.
        s_0.arbiter(r_1);
        result.record(r_1, 1);
    }
    /**
     * Runs actor1 over the first count instances of the batch and returns, as its long result, the
     * bytes allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_L2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        int count;
        
        
        
        
        

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2__S2_S2_Test[] ss, LLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
            
            
            
            
            
        }

        @Override
        public long internalRun() {
            // Reads the allocation counter immediately before and after the loop, so the
            // difference covers only the actor calls and not the thread's startup.
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, count);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }
        private void evbelix_check_actor1(S1__S1__S1_L2__S2_S2_Test[] ss, LLL_Result[] rs, int count) {
            for (int idx = 0; idx < count; idx++) {
                
                ss[idx].actor1();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            
            
            
            
            
            
            
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        int count;
        
        
        
        
        

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2__S2_S2_Test[] ss, LLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
            
            
            
            
            
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, count);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }
        private void evbelix_check_actor2(S1__S1__S1_L2__S2_S2_Test[] ss, LLL_Result[] rs, int count) {
            for (int idx = 0; idx < count; idx++) {
                
                ss[idx].actor2();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            
            
            
            
            
            
            
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        int count;
        
        
        
        
        

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2__S2_S2_Test[] ss, LLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
            
            
            
            
            
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, count);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }
        private void evbelix_check_actor3(S1__S1__S1_L2__S2_S2_Test[] ss, LLL_Result[] rs, int count) {
            for (int idx = 0; idx < count; idx++) {
                
                // actor3 receives the result at the same index as its instance, keeping the
                // pairing used by arbiter and record later.
                ss[idx].actor3(rs[idx]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            
            
            
            
            
            
            
        }
    }
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        int count;
        
        
        
        
        

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2__S2_S2_Test[] ss, LLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
            
            
            
            
            
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, count);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }
        private void evbelix_check_actor4(S1__S1__S1_L2__S2_S2_Test[] ss, LLL_Result[] rs, int count) {
            for (int idx = 0; idx < count; idx++) {
                
                ss[idx].actor4();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            
            
            
            
            
            
            
        }
    }
    /**
     * Measures the cost of one batch for config.adjustStrideCount and records each batch's
     * outcomes in the shared result counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> result;

        public TestResourceEstimator(Counter<LLL_Result> result) {
            this.result = result;
        }

        /**
         * Adds bytes to res[0] and nanoseconds to res[1]; it adds to both slots rather than
         * overwriting them, so repeated calls with the same array accumulate.
         */
        @Override
        public void runWith(int count, long[] res) {
            long startWall = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            
            // count sets the size of both arrays; with count 0 the loops do nothing and only the
            // four empty threads and the two measurements run.
            S1__S1__S1_L2__S2_S2_Test[] ss = new S1__S1__S1_L2__S2_S2_Test[count];
            LLL_Result[] rs = new LLL_Result[count];
            for (int c = 0; c < count; c++) {
                S1__S1__S1_L2__S2_S2_Test s = new S1__S1__S1_L2__S2_S2_Test();
                rs[c] = new LLL_Result();
                ss[c] = s;
                
                
                
                
                
            }
            // The four threads share the same arrays, so instance c is run by all four actors, one
            // per thread.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each join sits in its own try block: an interrupted join skips only that thread's
            // byte count and purge, and the remaining joins still run.
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {}
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {}
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {}
            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {}
            // All arbiter calls come after every join, so no actor is still writing to an instance
            // while it is being judged.
            for (int c = 0; c < count; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Recording is a separate loop after arbitration; each result counts once, so a batch
            // of count adds count observations.
            for (int c = 0; c < count; c++) {
                result.record(rs[c], 1);
            }
            long stopWall = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            // res[0] gets the bytes from this thread's own measurement on top of those each worker
            // reported, and res[1] gets the elapsed time of the whole batch, from array setup to
            // recording.
            res[0] += (stopAlloc - startAlloc);
            res[1] += (stopWall - startWall);
        }
    }

    /**
     * Passes a fresh estimator bound to the same counter, so any batches the config runs through
     * it add to the sanity-check results.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // Total number of test instances, for example strideSize 100 and strideCount 4 give 400
        // instances, which every actor walks in four strides of 100 per round.
        int actualStrides = config.strideSize * config.strideCount;
        S1__S1__S1_L2__S2_S2_Test[] ss = new S1__S1__S1_L2__S2_S2_Test[actualStrides];
        LLL_Result[] rs = new LLL_Result[actualStrides];
        for (int c = 0; c < actualStrides; c++) {
            ss[c] = new S1__S1__S1_L2__S2_S2_Test();
            rs[c] = new LLL_Result();
        }
        // The first WorkerSync is created with stopping false for four parties, so at least one
        // full round runs even if config.time is 0.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start, so a combiner reading it during the first rounds
        // builds a non-stopping successor.
        control.stopping = false;
        // Binding failures are ignored here, so a platform without affinity support still runs the
        // test.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        // Threads are added in actor order 1 to 4, and that order matches the threadNum 0 to 3
        // each one passes when it consumes results.
        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLL_Result> t : threads) {
            t.start();
        }
        // The caller's thread sleeps while the workers run; an interrupt only ends the sleep
        // early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // Setting this does not stop the threads at once: the next combiner builds a WorkerSync
        // with stopping true, and the threads exit after finishing the round tied to it, so the
        // returned threads may still be running.
        control.stopping = true;
        return threads;
    }
    
    /**
     * Splits size instances into four contiguous slices by threadNum; for size 10 the slices are 0
     * to 2, 2 to 5, 5 to 7 and 7 to 10, so each index falls in exactly one slice and the last
     * always ends at size.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> result, S1__S1__S1_L2__S2_S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_L2__S2_S2_Test sample, int size, int threadNum) {
        int start_threadStride = threadNum * size / 4;
        int end_threadStride = (threadNum + 1) * size / 4;
        // Used for the final round only, so instances and results are arbitrated and recorded
        // without being reset.
        for (int i = start_threadStride; i < end_threadStride; i++) {
            LLL_Result r = rs[i];
            ss[i].arbiter(r);
            result.record(r, 1);
            
        }
    }
    /**
     * Same slicing as the final consumer, but after recording it resets the instance and result
     * fields so that the next round starts every instance over from null.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> result, S1__S1__S1_L2__S2_S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_L2__S2_S2_Test sample, int size, int threadNum) {
        int start_threadStride = threadNum * size / 4;
        int end_threadStride = (threadNum + 1) * size / 4;
        for (int i = start_threadStride; i < end_threadStride; i++) {
            LLL_Result r = rs[i];
            S1__S1__S1_L2__S2_S2_Test s = ss[i];
            s.arbiter(r);
            // The reset happens after arbiter and record, since both read the values the actors
            // produced in this round.
            s.x1 = null;
            s.x2 = null;
            result.record(r, 1);
            
            // Cleared after record, so whatever record keeps from r was taken before these fields
            // become null.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            
        }
    }
    /**
     * Inner (non-static) class because it reads config, control and the outer workerSync field; it
     * returns a Counter holding only the outcomes of its own quarter of the instances.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        S1__S1__S1_L2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1_L2__S2_S2_Test sample;
        
        

        public  EvbelixThread_actor1(S1__S1__S1_L2__S2_S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_L2__S2_S2_Test sample) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
            
            
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * A round runs every stride of actor1, consumes this thread's quarter of the results, then
         * takes part in replacing workerSync; the loop ends after consuming in a round whose sync
         * reports stopping.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            int actualStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLL_Result> result = new Counter<>();

            // Index 0 of the affinity map belongs to actor1; actors 2 to 4 use indices 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while(true) {
                // Read once per round into a local, so every checkpoint and the stopping check of
                // one round use the same sync even after another thread replaces the field.
                WorkerSync sync = workerSync;
                int totalCheckpoints = 0;

                // With strideSize 100 and 400 instances, the strides cover 0 to 100, 100 to 200,
                // 200 to 300 and 300 to 400, and each ends with a checkpoint.
                for (int strideStart = 0; strideStart < actualStrides; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;

                    // Run the stride checks, notifying the combiner about it
                    evbelix_stride_actor1(strideStart, strideEnd);
                    // The count passed grows by four per stride, one for each actor thread, so
                    // after k strides it is 4k; all four threads pass the same sequence of values.
                    totalCheckpoints += 4;
                    sync.awaitCheckpoint(totalCheckpoints);
                }

                // Decided by the sync of this round, not by control.stopping directly, so all four
                // threads, sharing one sync, make the same choice in the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, sample, actualStrides, 0);
                    break;
                }

                // Stopping is not set, so this test instance is not done yet!
                evbelix_consume_reinit(result, ss, rs, sample, actualStrides, 0);

                // Done with the current round, see if we can become the combiner for the next round...
                if (sync.tryStartUpdate()) {
                    // Only the winner builds the next sync, copying the current control.stopping
                    // into it; that value decides whether the following round is the last.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every thread, including the winner after it has written the new sync
                // to workerSync.
                sync.postUpdate();
            }
            return result;
        }
        /**
         * Copies the fields into locals before the loop, so the loop does not read this.ss or
         * this.rs on every iteration.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            S1__S1__S1_L2__S2_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;

            for (int idx = strideStart; idx < strideEnd; idx++) {
                
                ss[idx].actor1();
            }
        }
        /**
         * Clears the array references so that the thread object alone does not keep the instances
         * and results reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
            
            
            
            
            
            

        }
    }    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        S1__S1__S1_L2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1_L2__S2_S2_Test sample;
        
        

        public  EvbelixThread_actor2(S1__S1__S1_L2__S2_S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_L2__S2_S2_Test sample) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
            
            
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1, with affinity index 1 and threadNum 1 when consuming.
         */
        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int actualStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLL_Result> result = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while(true) {
                WorkerSync sync = workerSync;
                int totalCheckpoints = 0;

                for (int strideStart = 0; strideStart < actualStrides; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;

                    // Run the stride checks, notifying the combiner about it
                    evbelix_stride_actor2(strideStart, strideEnd);
                    totalCheckpoints += 4;
                    sync.awaitCheckpoint(totalCheckpoints);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, sample, actualStrides, 1);
                    break;
                }

                // Stopping is not set, so this test instance is not done yet!
                evbelix_consume_reinit(result, ss, rs, sample, actualStrides, 1);

                // Done with the current round, see if we can become the combiner for the next round...
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return result;
        }
        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            S1__S1__S1_L2__S2_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;

            for (int idx = strideStart; idx < strideEnd; idx++) {
                
                ss[idx].actor2();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
            
            
            
            
            
            

        }
    }    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        S1__S1__S1_L2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1_L2__S2_S2_Test sample;
        
        

        public  EvbelixThread_actor3(S1__S1__S1_L2__S2_S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_L2__S2_S2_Test sample) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
            
            
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as actor1, with affinity index 2 and threadNum 2 when consuming.
         */
        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int actualStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLL_Result> result = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while(true) {
                WorkerSync sync = workerSync;
                int totalCheckpoints = 0;

                for (int strideStart = 0; strideStart < actualStrides; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;

                    // Run the stride checks, notifying the combiner about it
                    evbelix_stride_actor3(strideStart, strideEnd);
                    totalCheckpoints += 4;
                    sync.awaitCheckpoint(totalCheckpoints);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, sample, actualStrides, 2);
                    break;
                }

                // Stopping is not set, so this test instance is not done yet!
                evbelix_consume_reinit(result, ss, rs, sample, actualStrides, 2);

                // Done with the current round, see if we can become the combiner for the next round...
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return result;
        }
        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            S1__S1__S1_L2__S2_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;

            // Unlike the other actors, each step here also loads the result at the same index,
            // because actor3 writes its observations into it.
            for (int idx = strideStart; idx < strideEnd; idx++) {
                S1__S1__S1_L2__S2_S2_Test t = ss[idx];
                LLL_Result r = rs[idx];
                // touch the result object before the actor runs
                int evbelix_trap = r.evbelix_trap;
                t.actor3(r);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
            
            
            
            
            
            

        }
    }    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        S1__S1__S1_L2__S2_S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1_L2__S2_S2_Test sample;
        
        

        public  EvbelixThread_actor4(S1__S1__S1_L2__S2_S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_L2__S2_S2_Test sample) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
            
            
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as actor1, with affinity index 3 and threadNum 3, so this thread
         * consumes the last quarter of the instances.
         */
        private Counter<LLL_Result> evbelix_iteration_actor4() {
            int actualStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLL_Result> result = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while(true) {
                WorkerSync sync = workerSync;
                int totalCheckpoints = 0;

                for (int strideStart = 0; strideStart < actualStrides; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;

                    // Run the stride checks, notifying the combiner about it
                    evbelix_stride_actor4(strideStart, strideEnd);
                    totalCheckpoints += 4;
                    sync.awaitCheckpoint(totalCheckpoints);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, sample, actualStrides, 3);
                    break;
                }

                // Stopping is not set, so this test instance is not done yet!
                evbelix_consume_reinit(result, ss, rs, sample, actualStrides, 3);

                // Done with the current round, see if we can become the combiner for the next round...
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return result;
        }
        private void evbelix_stride_actor4(int strideStart, int strideEnd) {
            S1__S1__S1_L2__S2_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;

            for (int idx = strideStart; idx < strideEnd; idx++) {
                
                // actor4 takes no result argument, so this loop reads only the instance array.
                ss[idx].actor4();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
            
            
            
            
            
            

        }
    }
}
