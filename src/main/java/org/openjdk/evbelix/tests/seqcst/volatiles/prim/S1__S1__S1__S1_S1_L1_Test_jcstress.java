/*
 * Drives a four-thread concurrency test of S1__S1__S1__S1_S1_L1_Test: each thread calls one of
 * actor1 to actor4 on many separate test instances, and arbiter then fills each instance's
 * II_Result, which is tallied in a Counter. sanityCheck first runs a single instance with one
 * thread per actor, then lets config.adjustStrideCount size the run through TestResourceEstimator.
 * internalRun allocates strideSize*strideCount instances and results, starts four workers that
 * meet at WorkerSync checkpoints after every stride, sleeps config.time milliseconds and raises
 * control.stopping. After each full pass every worker arbitrates and records its own quarter of
 * the slots, resetting them for reuse, and one worker per round installs a fresh WorkerSync
 * carrying the current stop flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Runner typed on II_Result, so every Counter here tallies II_Result values built from the r1 and
 * r2 fields that arbiter and actor4 fill.
 */
public final class S1__S1__S1__S1_S1_L1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<II_Result> {
    
    /**
     * Shared by all four workers and replaced once per round by whichever worker wins
     * tryStartUpdate; volatile so the others read the new instance when they next load it at the
     * start of a round.
     */
    volatile WorkerSync workerSync;
    
    public S1__S1__S1__S1_S1_L1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }
    
    /**
     * The API check runs before the resource check, so any exception from the actors or arbiter
     * surfaces before any sizing work starts.
     */
    @Override
    public void sanityCheck(Counter<II_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }
    
    
    /**
     * One-shot thread that calls actor1 on the shared test; owner is never read here, and the API
     * check passes null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        
        S1__S1__S1__S1_S1_L1_Test owner;
        S1__S1__S1__S1_S1_L1_Test test;
        II_Result r;
        
        public EvbelixThread_APICheck_actor1(S1__S1__S1__S1_S1_L1_Test owner, S1__S1__S1__S1_S1_L1_Test test, II_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.r = result;
        }
        
        @Override
        public void internalRun() {
            test.actor1();
        }
        
        /**
         * Drops the references once the thread has been joined, so the test and result can be
         * collected.
         */
        @Override
        public void purge() {
            owner = null;
            test = null;
            r = null;
        }
    }
    
    /**
     * Same shape as the actor1 thread, but it calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        
        S1__S1__S1__S1_S1_L1_Test owner;
        S1__S1__S1__S1_S1_L1_Test test;
        II_Result r;
        
        public EvbelixThread_APICheck_actor2(S1__S1__S1__S1_S1_L1_Test owner, S1__S1__S1__S1_S1_L1_Test test, II_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.r = result;
        }
        
        @Override
        public void internalRun() {
            test.actor2();
        }
        
        @Override
        public void purge() {
            owner = null;
            test = null;
            r = null;
        }
    }
    
    /**
     * Same shape as the actor1 thread, but it calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        
        S1__S1__S1__S1_S1_L1_Test owner;
        S1__S1__S1__S1_S1_L1_Test test;
        II_Result r;
        
        public EvbelixThread_APICheck_actor3(S1__S1__S1__S1_S1_L1_Test owner, S1__S1__S1__S1_S1_L1_Test test, II_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.r = result;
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
     * Unlike the other three API-check threads, this one passes the result object to its actor,
     * since actor4 takes an II_Result.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        
        S1__S1__S1__S1_S1_L1_Test owner;
        S1__S1__S1__S1_S1_L1_Test test;
        II_Result r;
        
        public EvbelixThread_APICheck_actor4(S1__S1__S1__S1_S1_L1_Test owner, S1__S1__S1__S1_S1_L1_Test test, II_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.test = test;
            this.r = result;
        }
        
        @Override
        public void internalRun() {
            test.actor4(r);
        }
        
        @Override
        public void purge() {
            owner = null;
            test = null;
            r = null;
        }
    }
    
    /**
     * Runs all four actors once, concurrently, on a single fresh instance, then arbitrates and
     * records exactly one outcome, which shows the test runs through its public methods before the
     * long run.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> result) throws Throwable {
        S1__S1__S1__S1_S1_L1_Test test = new S1__S1__S1__S1_S1_L1_Test();
        II_Result r = new II_Result();
        
        
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, r);
        
        // All four are started before any join, so the actors overlap instead of running one after
        // another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        
        
        // Joins happen in actor order; the first thread found with a throwable has it rethrown at
        // once, so threads after it are neither joined nor purged.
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
        
        // arbiter runs only after every actor thread has been joined, so it sees all of their
        // writes.
        test.arbiter(r);
        result.record(r, 1);
    }


    /**
     * Times one actor over a batch for the estimator; internalRun returns the change in
     * AllocProfileSupport.getAllocatedBytes around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        
        S1__S1__S1__S1_S1_L1_Test[] t;
        II_Result[] r;
        int iters;
        
        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1__S1_S1_L1_Test[] t, II_Result[] r, int iters) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.t = t;
            this.r = r;
            this.iters = iters;
        }
        
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(t, r, iters);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }
        
        /**
         * Walks slots 0 to iters-1, so t must hold at least iters entries; r is not touched by
         * this actor.
         */
        private void evbelix_check_actor1(S1__S1__S1__S1_S1_L1_Test[] t, II_Result[] r, int iters) {
            for (int i = 0; i < iters; i++) {
                t[i].actor1();
            }
        }
        
        @Override
        public void purge() {
            t = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 estimator thread, but it calls actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        
        S1__S1__S1__S1_S1_L1_Test[] t;
        II_Result[] r;
        int iters;
        
        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1__S1_S1_L1_Test[] t, II_Result[] r, int iters) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.t = t;
            this.r = r;
            this.iters = iters;
        }
        
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(t, r, iters);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }
        
        private void evbelix_check_actor2(S1__S1__S1__S1_S1_L1_Test[] t, II_Result[] r, int iters) {
            for (int i = 0; i < iters; i++) {
                t[i].actor2();
            }
        }
        
        @Override
        public void purge() {
            t = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 estimator thread, but it calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        
        S1__S1__S1__S1_S1_L1_Test[] t;
        II_Result[] r;
        int iters;
        
        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1__S1_S1_L1_Test[] t, II_Result[] r, int iters) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.t = t;
            this.r = r;
            this.iters = iters;
        }
        
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(t, r, iters);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }
        
        private void evbelix_check_actor3(S1__S1__S1__S1_S1_L1_Test[] t, II_Result[] r, int iters) {
            for (int i = 0; i < iters; i++) {
                t[i].actor3();
            }
        }
        
        @Override
        public void purge() {
            t = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 estimator thread, but it calls actor4, passing the result slot of the
     * same index.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        
        S1__S1__S1__S1_S1_L1_Test[] t;
        II_Result[] r;
        int iters;
        
        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1__S1_S1_L1_Test[] t, II_Result[] r, int iters) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.t = t;
            this.r = r;
            this.iters = iters;
        }
        
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(t, r, iters);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }
        
        private void evbelix_check_actor4(S1__S1__S1__S1_S1_L1_Test[] t, II_Result[] r, int iters) {
            for (int i = 0; i < iters; i++) {
                t[i].actor4(r[i]);
            }
        }
        
        @Override
        public void purge() {
            t = null;
            r = null;
        }
    }
    
    /**
     * Handed to config.adjustStrideCount, which calls runWith to measure a trial batch; outcomes
     * of the trial are also recorded into the sanity-check Counter.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        
        final Counter<II_Result> result;
        
        public TestResourceEstimator(Counter<II_Result> result) {
            this.result = result;
        }
        
        /**
         * rs[0] collects allocated bytes and rs[1] elapsed nanoseconds, both added to what is
         * already there, so repeated calls add up.
         */
        @Override
        public void runWith(int iters, long[] rs) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            
            // Every slot gets its own test and result, so each actor thread walks the whole array
            // while slots never share state.
            S1__S1__S1__S1_S1_L1_Test[] t = new S1__S1__S1__S1_S1_L1_Test[iters];
            II_Result[] r = new II_Result[iters];
            
            for (int i = 0; i < iters; i++) {
                S1__S1__S1__S1_S1_L1_Test test = new S1__S1__S1__S1_S1_L1_Test();
                r[i] = new II_Result();
                t[i] = test;
            }
            
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(t, r, iters);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(t, r, iters);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(t, r, iters);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(t, r, iters);
            
            
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            
            
            // An interrupt while joining skips that thread's byte count and purge, then moves on
            // to the next thread.
            try {
                t1.join();
                rs[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }
            try {
                t2.join();
                rs[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }
            try {
                t3.join();
                rs[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { }
            try {
                t4.join();
                rs[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) { }
            
            // arbiter runs only after all four joins, and all arbiters finish before any result is
            // recorded.
            for (int i = 0; i < iters; i++) {
                t[i].arbiter(r[i]);
            }
            
            for (int i = 0; i < iters; i++) {
                result.record(r[i], 1);
            }
            
            // The outer byte delta spans allocation of the arrays, the threads and the recording,
            // and it is added on top of the per-thread deltas already in rs[0].
            long stopTime = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            rs[0] += stopAlloc - startAlloc;
            rs[1] += stopTime - startTime;
        }
    }
    
    /**
     * Sizing is left to the config; this method only supplies the estimator that runs trial
     * batches.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }
    
    /**
     * Returns the four workers while they may still be running; they exit on their own once a
     * round's WorkerSync reports stopping.
     */
    @Override
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<II_Result>> internalRun() {
        
        // iters is a whole multiple of strideSize, so the stride loops in the workers end exactly
        // at iters and never index past the arrays.
        int iters = config.strideSize * config.strideCount;
        
        S1__S1__S1__S1_S1_L1_Test[] t = new S1__S1__S1__S1_S1_L1_Test[iters];
        
        II_Result[] r = new II_Result[iters];
        for (int i = 0; i < iters; i++) {
            t[i] = new S1__S1__S1__S1_S1_L1_Test();
            r[i] = new II_Result();
        }
        
        // The first WorkerSync is built with stopping false, so every worker finishes at least one
        // round through the reinit path; the stop flag reaches the workers only through a later
        // replacement.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        
        // Binding failure is ignored, and the run continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        
        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<II_Result>> threads = new ArrayList<>(4);
        
        // protoT is null for all four workers; it is passed along to the consume methods, which do
        // not read it.
        threads.add(new EvbelixThread_actor1(t, r, null));
        threads.add(new EvbelixThread_actor2(t, r, null));
        threads.add(new EvbelixThread_actor3(t, r, null));
        threads.add(new EvbelixThread_actor4(t, r, null));
        
        for (org.openjdk.evbelix.infra.runners.CounterThread<II_Result> thread : threads) {
            thread.start();
        }
        
        // With time zero or below there is no sleep and stopping is raised at once; an interrupted
        // sleep also ends the wait early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        
        // Workers do not read this flag directly; it is copied into the next WorkerSync built at
        // the end of a round.
        control.stopping = true;
        
        
        
        return threads;
    }
    
    
    /**
     * Splits slots [0, iters) into four parts by id, with part id covering [id*iters/4,
     * (id+1)*iters/4); for example iters=10 gives 0–1, 2–4, 5–6 and 7–9. Each part's end is the
     * next part's begin, so the four parts cover every slot once.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> result, S1__S1__S1__S1_S1_L1_Test[] t, II_Result[] r, S1__S1__S1__S1_S1_L1_Test protoT, int iters, int id) {
        int begin = id * iters / 4;
        int end = (id + 1) * iters / 4;
        for (int i = begin; i < end; i++) {
            II_Result r_i = r[i];
            t[i].arbiter(r_i);
            result.record(r_i, 1);
        }
    }
    
    /**
     * Same slicing as evbelix_ni_consume_final, but the slot is also reset for the next round,
     * because the same arrays are reused by every round.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> result, S1__S1__S1__S1_S1_L1_Test[] t, II_Result[] r, S1__S1__S1__S1_S1_L1_Test protoT, int iters, int id) {
        // With iters=8 each id takes two slots, e.g. id 2 takes slots 4 and 5.
        int begin = id * iters / 4;
        int end = (id + 1) * iters / 4;
        for (int i = begin; i < end; i++) {
            II_Result r_i = r[i];
            S1__S1__S1__S1_S1_L1_Test t_i = t[i];
            t_i.arbiter(r_i);
            // x1 is cleared only after arbiter has read the instance's final state.
            t_i.x1 = 0;
            result.record(r_i, 1);
            // r1 and r2 are zeroed only after record has read r_i, otherwise the tally would count
            // zeros.
            r_i.r1 = 0;
            r_i.r2 = 0;
        }
    }
    
    /**
     * Long-running worker for actor1 with id 0: it uses affinity map entry 0 and consumes the
     * first quarter of the slots.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {
        
        S1__S1__S1__S1_S1_L1_Test[] t;
        II_Result[] r;
        S1__S1__S1__S1_S1_L1_Test protoT;
        
        public EvbelixThread_actor1(S1__S1__S1__S1_S1_L1_Test[] t, II_Result[] r, S1__S1__S1__S1_S1_L1_Test protoT) {
            super("EvbelixThread_actor1");
            this.t = t;
            this.r = r;
            this.protoT = protoT;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        /**
         * Each round is a full pass over all slots in strides, a check of the stop flag, a consume
         * of this worker's quarter, and a shared WorkerSync update; the Counter built here gathers
         * all rounds.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.II_Result> evbelix_iteration_actor1() {
            int iters = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int id = 0;
            
            Counter<II_Result> result = new Counter<>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            while (true) {
                // Read once per round, so all checkpoints and the stop check in this round use the
                // same WorkerSync even if another worker replaces the field.
                WorkerSync s = workerSync;
                int check = 0;
                // For example, strideSize=100 and strideCount=3 give strides 0–99, 100–199 and
                // 200–299, with a checkpoint after each one.
                for (int c = 0; c < iters; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The checkpoint target grows by 4 per stride, the same 4 as the worker count
                    // given to WorkerSync.
                    check += 4;
                    s.awaitCheckpoint(check);
                }
                
                // The final consume arbitrates and records but does not reset, since no round
                // follows.
                if (s.stopping) {
                    S1__S1__S1__S1_S1_L1_Test_jcstress.evbelix_ni_consume_final(result, t, r, protoT, iters, id);
                    break;
                }
                
                // All checkpoints of the round have passed, so every actor has finished with all
                // slots before this worker reads its quarter.
                S1__S1__S1__S1_S1_L1_Test_jcstress.evbelix_consume_reinit(result, t, r, protoT, iters, id);
                
                // Only the worker that wins tryStartUpdate builds the next WorkerSync, and it
                // takes the stop flag as it stands at that moment; postUpdate is called by every
                // worker, winner or not.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            
            return result;
        }
        
        /**
         * Runs actor1 on slots [started, stopped); the stride bounds come from the round loop and
         * stay within iters.
         */
        private void evbelix_stride_actor1(int started, int stopped) {
            S1__S1__S1__S1_S1_L1_Test[] t = this.t;
            II_Result[] r = this.r;
            
            
            for (int c = started; c < stopped; c++) {
                t[c].actor1();
            }
        }
        
        @Override
        public void purge() {
            t = null;
            r = null;
            protoT = null;
        }
    }
    /**
     * Worker for actor2 with id 1: affinity map entry 1 and the second quarter of the slots;
     * otherwise it runs like the actor1 worker.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {
        
        S1__S1__S1__S1_S1_L1_Test[] t;
        II_Result[] r;
        S1__S1__S1__S1_S1_L1_Test protoT;
        
        public EvbelixThread_actor2(S1__S1__S1__S1_S1_L1_Test[] t, II_Result[] r, S1__S1__S1__S1_S1_L1_Test protoT) {
            super("EvbelixThread_actor2");
            this.t = t;
            this.r = r;
            this.protoT = protoT;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.II_Result> evbelix_iteration_actor2() {
            int iters = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int id = 1;
            
            Counter<II_Result> result = new Counter<>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            while (true) {
                WorkerSync s = workerSync;
                int check = 0;
                for (int c = 0; c < iters; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    check += 4;
                    s.awaitCheckpoint(check);
                }
                
                if (s.stopping) {
                    S1__S1__S1__S1_S1_L1_Test_jcstress.evbelix_ni_consume_final(result, t, r, protoT, iters, id);
                    break;
                }
                
                S1__S1__S1__S1_S1_L1_Test_jcstress.evbelix_consume_reinit(result, t, r, protoT, iters, id);
                
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            
            return result;
        }
        
        private void evbelix_stride_actor2(int started, int stopped) {
            S1__S1__S1__S1_S1_L1_Test[] t = this.t;
            II_Result[] r = this.r;
            
            
            for (int c = started; c < stopped; c++) {
                t[c].actor2();
            }
        }
        
        @Override
        public void purge() {
            t = null;
            r = null;
            protoT = null;
        }
    }
    /**
     * Worker for actor3 with id 2: affinity map entry 2 and the third quarter of the slots;
     * otherwise it runs like the actor1 worker.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {
        
        S1__S1__S1__S1_S1_L1_Test[] t;
        II_Result[] r;
        S1__S1__S1__S1_S1_L1_Test protoT;
        
        public EvbelixThread_actor3(S1__S1__S1__S1_S1_L1_Test[] t, II_Result[] r, S1__S1__S1__S1_S1_L1_Test protoT) {
            super("EvbelixThread_actor3");
            this.t = t;
            this.r = r;
            this.protoT = protoT;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.II_Result> evbelix_iteration_actor3() {
            int iters = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int id = 2;
            
            Counter<II_Result> result = new Counter<>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            
            while (true) {
                WorkerSync s = workerSync;
                int check = 0;
                for (int c = 0; c < iters; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    check += 4;
                    s.awaitCheckpoint(check);
                }
                
                if (s.stopping) {
                    S1__S1__S1__S1_S1_L1_Test_jcstress.evbelix_ni_consume_final(result, t, r, protoT, iters, id);
                    break;
                }
                
                S1__S1__S1__S1_S1_L1_Test_jcstress.evbelix_consume_reinit(result, t, r, protoT, iters, id);
                
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            
            return result;
        }
        
        private void evbelix_stride_actor3(int started, int stopped) {
            S1__S1__S1__S1_S1_L1_Test[] t = this.t;
            II_Result[] r = this.r;
            
            
            for (int c = started; c < stopped; c++) {
                t[c].actor3();
            }
        }
        
        @Override
        public void purge() {
            t = null;
            r = null;
            protoT = null;
        }
    }
    /**
     * Worker for actor4 with id 3: affinity map entry 3 and the last quarter, which takes any
     * leftover slot when iters is not a multiple of 4.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {
        
        S1__S1__S1__S1_S1_L1_Test[] t;
        II_Result[] r;
        S1__S1__S1__S1_S1_L1_Test protoT;
        
        public EvbelixThread_actor4(S1__S1__S1__S1_S1_L1_Test[] t, II_Result[] r, S1__S1__S1__S1_S1_L1_Test protoT) {
            super("EvbelixThread_actor4");
            this.t = t;
            this.r = r;
            this.protoT = protoT;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.II_Result> evbelix_iteration_actor4() {
            int iters = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int id = 3;
            
            Counter<II_Result> result = new Counter<>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            
            while (true) {
                WorkerSync s = workerSync;
                int check = 0;
                for (int c = 0; c < iters; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    check += 4;
                    s.awaitCheckpoint(check);
                }
                
                if (s.stopping) {
                    S1__S1__S1__S1_S1_L1_Test_jcstress.evbelix_ni_consume_final(result, t, r, protoT, iters, id);
                    break;
                }
                
                S1__S1__S1__S1_S1_L1_Test_jcstress.evbelix_consume_reinit(result, t, r, protoT, iters, id);
                
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            
            return result;
        }
        
        /**
         * The only stride method that passes a result slot to its actor, since actor4 writes into
         * the II_Result at the same index as its test.
         */
        private void evbelix_stride_actor4(int started, int stopped) {
            S1__S1__S1__S1_S1_L1_Test[] t = this.t;
            II_Result[] r = this.r;
            
            
            for (int c = started; c < stopped; c++) {
                S1__S1__S1__S1_S1_L1_Test t_c = t[c];
                II_Result r_c = r[c];
                
                int c_trap = r_c.evbelix_trap;
                t_c.actor4(r_c);
            }
        }
        
        @Override
        public void purge() {
            t = null;
            r = null;
            protoT = null;
        }
    }
    
}
