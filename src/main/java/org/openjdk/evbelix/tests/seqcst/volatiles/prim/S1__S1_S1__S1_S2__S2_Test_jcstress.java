/*
 * Runs a four-thread concurrency test on S1__S1_S1__S1_S2__S2_Test. The four threads call actor1
 * to actor4 over shared instances, then arbiter condenses each instance into an II_Result that is
 * tallied in a Counter. sanityCheck runs first: one instance with four plain threads, then a
 * sampled run whose allocation and time go to config.adjustStrideCount. internalRun allocates
 * strideSize*strideCount instances and results, starts four CounterThreads that share the volatile
 * workerSync, sleeps for config.time milliseconds and sets control.stopping. Each worker goes
 * through the whole array stride by stride, checkpointing on the WorkerSync, then judges and
 * records its own quarter of the array.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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
 * Runner bound to II_Result, so every Counter built or filled here holds II_Result keys produced
 * by arbiter.
 */
public final class S1__S1_S1__S1_S2__S2_Test_jcstress extends Runner<II_Result> {
     /**
      * Read by every worker at the top of each round and replaced by whichever worker wins
      * tryStartUpdate; being volatile, a replacement written by one worker is visible to the
      * others on their next read.
      */
     volatile WorkerSync workerSync;
    
    public S1__S1_S1__S1_S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so a throwable rethrown from an actor thread
     * there ends the call before adjustStrideCount is reached.
     */
    public void sanityCheck(Counter<II_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Plain thread that calls actor1 exactly once on the instance it is given; the callers in this
     * file always pass null as owner.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread{
        S1__S1_S1__S1_S2__S2_Test owner;
        S1__S1_S1__S1_S2__S2_Test test;
        II_Result r;
        
        public EvbelixThread_APICheck_actor1(S1__S1_S1__S1_S2__S2_Test owner, S1__S1_S1__S1_S2__S2_Test test, II_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.r = r;
        }
        
        public void internalRun() {
            
            test.actor1();
            
        }
        
        /**
         * Drops the references to the instance and result once the thread has been joined, so the
         * finished thread object no longer holds them.
         */
        public void purge() {
            owner = null;
            test = null;
            r = null;
        }

    }

    

    private static class EvbelixThread_APICheck_actor2 extends VoidThread{
        S1__S1_S1__S1_S2__S2_Test owner;
        S1__S1_S1__S1_S2__S2_Test test;
        II_Result r;
        
        public EvbelixThread_APICheck_actor2(S1__S1_S1__S1_S2__S2_Test owner, S1__S1_S1__S1_S2__S2_Test test, II_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.r = r;
        }
        
        public void internalRun() {
            
            test.actor2();
            
        }
        
        public void purge() {
            owner = null;
            test = null;
            r = null;
        }

    }

    

    private static class EvbelixThread_APICheck_actor3 extends VoidThread{
        S1__S1_S1__S1_S2__S2_Test owner;
        S1__S1_S1__S1_S2__S2_Test test;
        II_Result r;
        
        public EvbelixThread_APICheck_actor3(S1__S1_S1__S1_S2__S2_Test owner, S1__S1_S1__S1_S2__S2_Test test, II_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.r = r;
        }
        
        public void internalRun() {
            
            test.actor3();
            
        }
        
        public void purge() {
            owner = null;
            test = null;
            r = null;
        }

    }

    

    private static class EvbelixThread_APICheck_actor4 extends VoidThread{
        S1__S1_S1__S1_S2__S2_Test owner;
        S1__S1_S1__S1_S2__S2_Test test;
        II_Result r;
        
        public EvbelixThread_APICheck_actor4(S1__S1_S1__S1_S2__S2_Test owner, S1__S1_S1__S1_S2__S2_Test test, II_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.test = test;
            this.r = r;
        }
        
        public void internalRun() {
            
            test.actor4();
            
        }
        
        public void purge() {
            owner = null;
            test = null;
            r = null;
        }

    }

    
    /**
     * Smoke test of the four actor methods: one fresh instance, one thread per actor, all started
     * before any join, then one arbiter call and one recorded sample.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> result) throws Throwable {
        
        S1__S1_S1__S1_S2__S2_Test _t = new S1__S1_S1__S1_S2__S2_Test();
        II_Result r = new II_Result();
        
        // All four threads share the same instance _t and result r, so the actors run against each
        // other on one object.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, _t, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, _t, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, _t, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, _t, r);
        
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        
        t1.join();
        // Joins run in order t1..t4 and the first thread that reports a throwable stops the method
        // there; threads after it are neither checked nor purged.
        if (t1.throwable() != null) { throw t1.throwable(); } else { t1.purge(); }
        
        t2.join();
        if (t2.throwable() != null) { throw t2.throwable(); } else { t2.purge(); }
        
        t3.join();
        if (t3.throwable() != null) { throw t3.throwable(); } else { t3.purge(); }
        
        t4.join();
        if (t4.throwable() != null) { throw t4.throwable(); } else { t4.purge(); }
        
        
        // Runs only after all four joins, so arbiter sees the final values the actors left in _t.
        _t.arbiter(r);
        
        // Exactly one sample is recorded, with count 1, into the caller's Counter.
        result.record(r, 1);
    }

    

    /**
     * Timed worker for the resource estimate: calls actor1 on each of the first size instances and
     * returns the allocation measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S1__S1_S2__S2_Test[] ss;
        II_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        /**
         * Result is the difference of AllocProfileSupport.getAllocatedBytes before and after the
         * loop, so only allocation made between the two reads counts.
         */
        public long internalRun() {
             long before = AllocProfileSupport.getAllocatedBytes();
             evbelix_check_actor1(ss, rs, size);
             return AllocProfileSupport.getAllocatedBytes() - before;
        }
        
        /**
         * Touches ss only; rs is held to mirror the other workers but the loop writes no results.
         */
        private void evbelix_check_actor1(S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor1();
            }
        }
        
        /**
         * Clears the arrays but keeps size.
         */
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    

    /**
     * Same as the actor1 resource worker, calling actor2 instead.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S1__S1_S2__S2_Test[] ss;
        II_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        public long internalRun() {
             long before = AllocProfileSupport.getAllocatedBytes();
             evbelix_check_actor2(ss, rs, size);
             return AllocProfileSupport.getAllocatedBytes() - before;
        }
        
        private void evbelix_check_actor2(S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor2();
            }
        }
        
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    

    /**
     * Same as the actor1 resource worker, calling actor3 instead.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S1__S1_S2__S2_Test[] ss;
        II_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor3(S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        public long internalRun() {
             long before = AllocProfileSupport.getAllocatedBytes();
             evbelix_check_actor3(ss, rs, size);
             return AllocProfileSupport.getAllocatedBytes() - before;
        }
        
        private void evbelix_check_actor3(S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor3();
            }
        }
        
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    

    /**
     * Same as the actor1 resource worker, calling actor4 instead.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S1__S1_S2__S2_Test[] ss;
        II_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor4(S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        public long internalRun() {
             long before = AllocProfileSupport.getAllocatedBytes();
             evbelix_check_actor4(ss, rs, size);
             return AllocProfileSupport.getAllocatedBytes() - before;
        }
        
        private void evbelix_check_actor4(S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor4();
            }
        }
        
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    

    /**
     * Estimator handed to config.adjustStrideCount; each runWith call adds allocated bytes into
     * estimates[0] and elapsed nanoseconds into estimates[1], and records its samples into the
     * shared result Counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        
        final Counter<II_Result> result;
        
        public TestResourceEstimator(Counter<II_Result> result) {
            this.result = result;
        }
        
        /**
         * Builds sampleStride fresh instances and results, runs all four actors across them in
         * parallel threads, then arbitrates and records every one, so the estimation samples also
         * end up in the Counter.
         */
        public void runWith(int sampleStride, long[] estimates) {
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            
            // With sampleStride 0 both arrays are empty, the workers' loops do nothing and only
            // the overhead of threads and timing is measured.
            S1__S1_S1__S1_S2__S2_Test[] ss = new S1__S1_S1__S1_S2__S2_Test[sampleStride];
            II_Result[] rs = new II_Result[sampleStride];
            
            for (int c = 0; c < sampleStride; c++) {
                S1__S1_S1__S1_S2__S2_Test _t = new S1__S1_S1__S1_S2__S2_Test();
                II_Result r = new II_Result();
                rs[c] = r;
                ss[c] = _t;
            }
            
            // Each thread gets the same arrays, so all four actors run on every instance.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, sampleStride);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, sampleStride);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, sampleStride);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, sampleStride);
            
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            
            // An interrupted join is swallowed: that thread's allocation is not added and it is
            // not purged, but the method continues with the next thread.
            try {
                t1.join();
                // estimates[0] is accumulated, not assigned, so repeated runWith calls sum into
                // the caller's array.
                estimates[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }
            
            try {
                t2.join();
                estimates[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }
            
            try {
                t3.join();
                estimates[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }
            
            try {
                t4.join();
                estimates[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }
            
            // Arbitration waits until all joins are done so each result reflects all four actors
            // on that instance.
            for (int c = 0; c < sampleStride; c++) {
                ss[c].arbiter(rs[c]);
            }
            
            // Recording happens in a separate pass after every instance has been arbitrated.
            for (int c = 0; c < sampleStride; c++) {
                result.record(rs[c], 1);
            }

            long finishTime = System.nanoTime();
            long finishMem = AllocProfileSupport.getAllocatedBytes();
            // On top of the per-thread deltas added above, estimates[0] also gets the whole span
            // from startMem to finishMem, which includes the arrays, instances and threads
            // allocated in this method.
            estimates[0] += finishMem - startMem;
            // Elapsed time covers allocation, the four threads, arbitration and recording, as
            // startTime is taken before any of them.
            estimates[1] += finishTime - startTime;
        }
        
    }

    /**
     * Hands the estimator to the config; how the estimates adjust the stride count is decided by
     * adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    /**
     * Starts the measured run and returns the four worker threads while they are still running;
     * their Counters are produced by each thread's internalRun.
     */
    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        
        // Total instance count, shared by every round; e.g. strideSize 100 and strideCount 4 give
        // 400 instances and 400 results.
        final int size = (config).strideSize * (config).strideCount;

        S1__S1_S1__S1_S2__S2_Test[] ss = new S1__S1_S1__S1_S2__S2_Test[size];
        II_Result[] rs = new II_Result[size];
        // Every slot is filled before the threads start, so the workers never see a null instance
        // or result.
        for (int i = 0; i < size; i++) {
            ss[i] = new S1__S1_S1__S1_S2__S2_Test();
            rs[i] = new II_Result();
        }
        
        // The party count 4 matches the four worker threads added below; the first WorkerSync is
        // built with stopping false.
        workerSync = new WorkerSync(false, 4, (config).spinLoopStyle);
        // Reset before the threads start, because replacement WorkerSyncs built by the workers
        // copy control.stopping at their creation.
        control.stopping = false;
        // Binding failure here is ignored; the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing.
            }
        }
        ArrayList<CounterThread<II_Result>> threads = new ArrayList<CounterThread<II_Result>>(4);
        
        
        // Workers get null as test, so their stateObj starts null and the consume methods take the
        // instance from objs instead.
        threads.add(new S1__S1_S1__S1_S2__S2_Test_jcstress.EvbelixThread_actor1(ss, rs, null));
        threads.add(new S1__S1_S1__S1_S2__S2_Test_jcstress.EvbelixThread_actor2(ss, rs, null));
        threads.add(new S1__S1_S1__S1_S2__S2_Test_jcstress.EvbelixThread_actor3(ss, rs, null));
        threads.add(new S1__S1_S1__S1_S2__S2_Test_jcstress.EvbelixThread_actor4(ss, rs, null));
        
        
        // Threads are started in list order, actor1 first.
        for (CounterThread<II_Result> t : threads) {
            t.start();
        }
        

        // With time zero or negative there is no sleep and control.stopping is set right after the
        // threads start.
        if ((config).time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep((config).time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        
        // A worker only sees this through the WorkerSync it reads at the start of a round, since
        // replacements copy control.stopping when built; the round in progress still runs every
        // stride.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records this worker's quarter of the array, leaving instance and result state
     * as the actors left them. Slice bounds use integer division: with size 10, id 0 covers 0..1,
     * id 1 covers 2..4, id 2 covers 5..6 and id 3 covers 7..9. Each end equals the next id's start
     * and id 3 ends at size, so the four slices cover every index once.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> result, S1__S1_S1__S1_S2__S2_Test[] objs, II_Result[] results, S1__S1_S1__S1_S2__S2_Test stateObj, int size, int id) {
        final int len = size;
        final int start = id * len / 4;
        final int end = (id + 1) * len / 4;
        // The initial stateObj is overwritten on every iteration; it stays in use only when the
        // slice is empty.
        S1__S1_S1__S1_S2__S2_Test state = stateObj;
        for (int t = start; t < end; t++) {
            II_Result r = results[t];
            
            
            // Slice indexes line up between objs and results, so instance t is always judged into
            // result t.
            state = objs[t];
            // arbiter writes into r the values it reads from this instance.
            state.arbiter(r);
            
            // Each instance contributes exactly one count to the Counter.
            result.record(r, 1);
        }
    }

    /**
     * Used between rounds: judges and records this thread's slice, then resets both the instance
     * and its result for reuse. The final pass uses evbelix_ni_consume_final, which skips the
     * reset because no round follows.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> result, S1__S1_S1__S1_S2__S2_Test[] objs, II_Result[] results, S1__S1_S1__S1_S2__S2_Test stateObj, int size, int id) {
        // Same slice arithmetic as the final pass: start = id*size/4, end = (id+1)*size/4.
        final int len = size;
        final int start = id * len / 4;
        final int end = (id + 1) * len / 4;
        S1__S1_S1__S1_S2__S2_Test state = stateObj;
        for (int t = start; t < end; t++) {
            II_Result r = results[t];
            
            
            state = objs[t];
            // Arbitration comes first, so the zeroing on the next line only affects the following
            // round.
            state.arbiter(r);
            // Only x1 and x2 are reset, which is the instance state the next round starts from.
            state.x1 = 0; state.x2 = 0; 
            // Recording happens before r1 and r2 are zeroed, so the Counter gets the values
            // arbiter just wrote.
            result.record(r, 1);
            // Result fields are cleared so the next round's arbiter starts from zero in both.
            r.r1 = 0; r.r2 = 0; 
        }
    }

    /**
     * Inner, not static, so it reads the enclosing runner's config, control and workerSync
     * directly; runs actor1 with worker id 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1__S1_S1__S1_S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S1__S1_S2__S2_Test test;
        
        public EvbelixThread_actor1(S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        /**
         * Runs rounds until a round ends with its WorkerSync reporting stopping; every round calls
         * actor1 on every instance, then this worker consumes slice 0.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            

            
            // Recomputed from the same config as internalRun, so it matches the length of ss and
            // rs.
            final int size = (config).strideSize * (config).strideCount;

            final int id = 0;
            final int stride = (config).strideSize;
            S1__S1_S1__S1_S2__S2_Test stateObj = test;
            // One Counter per worker, accumulated across all rounds and returned once stopping is
            // seen.
            Counter<II_Result> result = new Counter<II_Result>();
            
            
            
            
            // Bound to localAffinityMap[0]; unlike tryBind in internalRun, an exception from bind
            // is not caught here.
            if (config.localAffinity) {
                AffinitySupport.bind((config).localAffinityMap[id]);
            }
            
            while (true) {
                // Read once per round so every checkpoint and the stopping check in this round use
                // the same WorkerSync, even if another worker replaces the field meanwhile.
                WorkerSync s = workerSync;
                // Restarts at zero each round because each round uses a WorkerSync read anew.
                int workStealerShare = 0;
                
                
                // size is a multiple of stride, so the last lim equals size; e.g. stride 100 and
                // size 400 give bases 0, 100, 200 and 300.
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor1(base, base + stride);
                    workStealerShare += 4; // update the number of work units finished
                    // The running total passed in grows by 4 per stride, e.g. 4, 8, 12, 16 over
                    // four strides.
                    s.awaitCheckpoint(workStealerShare);
                }
                
                
                // The final round judges slice 0 without resetting and returns, ending this
                // thread.
                if (s.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, stateObj, size, id);
                    
                    return result;
                }
                
                // In non-final rounds the slice is judged, recorded and zeroed before the
                // WorkerSync update below.
                evbelix_consume_reinit(result, ss, rs, stateObj, size, id);
                
                
                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, carrying the current control.stopping; the others pick it up when
                // they read the field at the next round.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, (config).spinLoopStyle);
                }
                
                // Called on the old WorkerSync by every worker, including the one that replaced
                // it.
                s.postUpdate();
            }
        }
        
        /**
         * Calls actor1 on instances base through lim-1; fields are copied into locals first and
         * the loop reads only ss.
         */
        private void evbelix_stride_actor1(int base, int lim) {
            final S1__S1_S1__S1_S2__S2_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;
            
            for (int t = base; t < lim; t++) {
                ss[t].actor1();
            }
        }
        
        /**
         * Clears all three references; the Counter already returned is not affected.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    

    /**
     * Same round protocol as EvbelixThread_actor1, with id 1 and actor2.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1__S1_S1__S1_S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S1__S1_S2__S2_Test test;
        
        public EvbelixThread_actor2(S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<II_Result> evbelix_iteration_actor2() {
            

            
            final int size = (config).strideSize * (config).strideCount;

            // Worker id 1 selects localAffinityMap[1] and the slice from size/4 to 2*size/4 in the
            // consume methods.
            final int id = 1;
            final int stride = (config).strideSize;
            S1__S1_S1__S1_S2__S2_Test stateObj = test;
            Counter<II_Result> result = new Counter<II_Result>();
            
            
            
            
            if (config.localAffinity) {
                AffinitySupport.bind((config).localAffinityMap[id]);
            }
            
            while (true) {
                WorkerSync s = workerSync;
                int workStealerShare = 0;
                
                
                for (int base = 0; base < size; base += stride) {
                    // Covers every instance in each round, exactly like actor1, only calling
                    // actor2.
                    evbelix_stride_actor2(base, base + stride);
                    workStealerShare += 4; // update the number of work units finished
                    s.awaitCheckpoint(workStealerShare);
                }
                
                
                // Returns only when the WorkerSync read at this round's start reports stopping.
                if (s.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, stateObj, size, id);
                    
                    return result;
                }
                
                evbelix_consume_reinit(result, ss, rs, stateObj, size, id);
                
                
                // Any of the four workers may win this update, not only actor1.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, (config).spinLoopStyle);
                }
                
                s.postUpdate();
            }
        }
        
        private void evbelix_stride_actor2(int base, int lim) {
            final S1__S1_S1__S1_S2__S2_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;
            
            for (int t = base; t < lim; t++) {
                ss[t].actor2();
            }
        }
        
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    

    /**
     * Same round protocol as EvbelixThread_actor1, with id 2 and actor3.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1__S1_S1__S1_S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S1__S1_S2__S2_Test test;
        
        public EvbelixThread_actor3(S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        private Counter<II_Result> evbelix_iteration_actor3() {
            

            
            final int size = (config).strideSize * (config).strideCount;

            // Worker id 2 selects localAffinityMap[2] and the slice from 2*size/4 to 3*size/4.
            final int id = 2;
            final int stride = (config).strideSize;
            S1__S1_S1__S1_S2__S2_Test stateObj = test;
            Counter<II_Result> result = new Counter<II_Result>();
            
            
            
            
            if (config.localAffinity) {
                AffinitySupport.bind((config).localAffinityMap[id]);
            }
            
            while (true) {
                WorkerSync s = workerSync;
                int workStealerShare = 0;
                
                
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor3(base, base + stride);
                    workStealerShare += 4; // update the number of work units finished
                    s.awaitCheckpoint(workStealerShare);
                }
                
                
                // Final round: judge slice 2 once more without reset and return the Counter.
                if (s.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, stateObj, size, id);
                    
                    return result;
                }
                
                evbelix_consume_reinit(result, ss, rs, stateObj, size, id);
                
                
                // Replacement WorkerSync again copies control.stopping at the moment it is built.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, (config).spinLoopStyle);
                }
                
                s.postUpdate();
            }
        }
        
        private void evbelix_stride_actor3(int base, int lim) {
            final S1__S1_S1__S1_S2__S2_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;
            
            for (int t = base; t < lim; t++) {
                ss[t].actor3();
            }
        }
        
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    

    /**
     * Same round protocol as EvbelixThread_actor1, with id 3 and actor4.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1__S1_S1__S1_S2__S2_Test[] ss;
        II_Result[] rs;
        S1__S1_S1__S1_S2__S2_Test test;
        
        public EvbelixThread_actor4(S1__S1_S1__S1_S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        private Counter<II_Result> evbelix_iteration_actor4() {
            

            
            final int size = (config).strideSize * (config).strideCount;

            // Worker id 3 selects localAffinityMap[3] and the slice from 3*size/4 to size, which
            // takes any remainder of the division.
            final int id = 3;
            final int stride = (config).strideSize;
            S1__S1_S1__S1_S2__S2_Test stateObj = test;
            Counter<II_Result> result = new Counter<II_Result>();
            
            
            
            
            if (config.localAffinity) {
                AffinitySupport.bind((config).localAffinityMap[id]);
            }
            
            while (true) {
                WorkerSync s = workerSync;
                int workStealerShare = 0;
                
                
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor4(base, base + stride);
                    workStealerShare += 4; // update the number of work units finished
                    s.awaitCheckpoint(workStealerShare);
                }
                
                
                // Final round: judge slice 3 once more without reset and return the Counter.
                if (s.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, stateObj, size, id);
                    
                    return result;
                }
                
                // Zeroes x1, x2, r1 and r2 in slice 3 after recording, ready for the next round.
                evbelix_consume_reinit(result, ss, rs, stateObj, size, id);
                
                
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, (config).spinLoopStyle);
                }
                
                s.postUpdate();
            }
        }
        
        /**
         * Calls actor4 on instances base through lim-1, on the same instances the other three
         * workers touch.
         */
        private void evbelix_stride_actor4(int base, int lim) {
            final S1__S1_S1__S1_S2__S2_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;
            
            for (int t = base; t < lim; t++) {
                ss[t].actor4();
            }
        }
        
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    
}
