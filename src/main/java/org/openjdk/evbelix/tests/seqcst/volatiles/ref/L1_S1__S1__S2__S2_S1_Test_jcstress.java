/*
 * Runs a four-actor concurrency test on many L1_S1__S1__S2__S2_S1_Test instances and counts the
 * LLL_Result outcomes. sanityCheck first runs one instance once on four plain threads, then passes
 * a TestResourceEstimator to config so it can size the stride count. internalRun allocates
 * strideSize*strideCount test/result pairs and starts four CounterThread workers. Each worker
 * sweeps every pair stride by stride, calls its actor, and meets the others at checkpoints of the
 * shared volatile workerSync. It then arbitrates, records and resets its own quarter of the pairs,
 * and repeats until the current WorkerSync reports stopping.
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

public final class L1_S1__S1__S2__S2_S1_Test_jcstress extends Runner<LLL_Result> {
     /**
      * Shared by all four workers. It is volatile so that a replacement published by one worker
      * between rounds is seen by the others, and each worker reads it only once per round.
      */
     volatile WorkerSync workerSync;
    public L1_S1__S1__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
         super(config);
    }
    @Override
    public void sanityCheck(Counter<LLL_Result> result) throws Throwable {
        // The API check runs before the resource calibration, and both record outcomes into the
        // same counter.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);        
    }
    
    /**
     * One-shot thread that runs actor1 once on s with result r. The t field is stored and purged
     * but never read here, and the callers pass null for it.
     */
    static private class EvbelixThread_APICheck_actor1 extends VoidThread {
         L1_S1__S1__S2__S2_S1_Test t;
         L1_S1__S1__S2__S2_S1_Test s;
         LLL_Result r;
        public EvbelixThread_APICheck_actor1( L1_S1__S1__S2__S2_S1_Test t,  L1_S1__S1__S2__S2_S1_Test s,  LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
             // actor1 is the only one of the four actors that is given the result object; actors 2
             // to 4 take no arguments.
             s.actor1(r);
        }
        @Override public void purge() {
             t=null;
             s=null;
             r=null;
        }
    }
    static private class EvbelixThread_APICheck_actor2 extends VoidThread {
         L1_S1__S1__S2__S2_S1_Test t;
         L1_S1__S1__S2__S2_S1_Test s;
         LLL_Result r;
        public EvbelixThread_APICheck_actor2( L1_S1__S1__S2__S2_S1_Test t,  L1_S1__S1__S2__S2_S1_Test s,  LLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
             s.actor2();
        }
        @Override public void purge() {
             t=null;
             s=null;
             r=null;
        }
    }
    static private class EvbelixThread_APICheck_actor3 extends VoidThread {
         L1_S1__S1__S2__S2_S1_Test t;
         L1_S1__S1__S2__S2_S1_Test s;
         LLL_Result r;
        public EvbelixThread_APICheck_actor3( L1_S1__S1__S2__S2_S1_Test t,  L1_S1__S1__S2__S2_S1_Test s,  LLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
             s.actor3();
        }
        @Override public void purge() {
             t=null;
             s=null;
             r=null;
        }
    }
    static private class EvbelixThread_APICheck_actor4 extends VoidThread {
         L1_S1__S1__S2__S2_S1_Test t;
         L1_S1__S1__S2__S2_S1_Test s;
         LLL_Result r;
        public EvbelixThread_APICheck_actor4( L1_S1__S1__S2__S2_S1_Test t,  L1_S1__S1__S2__S2_S1_Test s,  LLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
             s.actor4();
        }
        @Override public void purge() {
             t=null;
             s=null;
             r=null;
        }
    }
    /**
     * Runs all four actors concurrently on a single fresh instance, then arbitrates it and records
     * exactly one outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> result) throws Throwable {
         L1_S1__S1__S2__S2_S1_Test e = new L1_S1__S1__S2__S2_S1_Test();
         LLL_Result r = new  LLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, e, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, e, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, e, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, e, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in order and each one's throwable is checked right after its join. If
        // t1 failed, its error is thrown before t2, t3 and t4 are joined or purged.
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
        // arbiter runs only after all four joins, so it sees every write the actors made.
        e.arbiter(r);
        result.record(r,1L);

    }
    
    /**
     * Calibration thread for actor1. It runs actor1 over the first m instances and returns the
     * growth in AllocProfileSupport.getAllocatedBytes() measured across that loop.
     */
    static private class EvbelixThread_ResourceCheck_actor1 extends LongThread {
         L1_S1__S1__S2__S2_S1_Test[] ss;
         LLL_Result[] rs;
        int m;
        public EvbelixThread_ResourceCheck_actor1( L1_S1__S1__S2__S2_S1_Test[] ss,  LLL_Result[] rs, int m) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.m = m;
        }
        @Override
        public long internalRun() {
           long j = AllocProfileSupport.getAllocatedBytes();
           evbelix_check_actor1(ss, rs, m);  
           // The byte count is taken after the loop minus before it, so allocation from
           // constructing the thread is left out.
           j = AllocProfileSupport.getAllocatedBytes() - j;
           return j;
        }
         private void evbelix_check_actor1(L1_S1__S1__S2__S2_S1_Test[] ss,  LLL_Result[] rs, final int m) {
            
            for (int i=0; i<m; i++) {
                
                // Instance i is always paired with result i, the same pairing that arbiter uses
                // later.
                ss[i].actor1(rs[i]);
                
            }
        }
        @Override public void purge() {
             ss=null;
             rs=null;
        }
    }
    /**
     * Same as the actor1 calibration thread, but it calls actor2, and rs is stored without being
     * read.
     */
    static private class EvbelixThread_ResourceCheck_actor2 extends LongThread {
         L1_S1__S1__S2__S2_S1_Test[] ss;
         LLL_Result[] rs;
        int m;
        public EvbelixThread_ResourceCheck_actor2( L1_S1__S1__S2__S2_S1_Test[] ss,  LLL_Result[] rs, int m) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.m = m;
        }
        @Override
        public long internalRun() {
           long j = AllocProfileSupport.getAllocatedBytes();
           evbelix_check_actor2(ss, rs, m);  
           j = AllocProfileSupport.getAllocatedBytes() - j;
           return j;
        }
         private void evbelix_check_actor2(L1_S1__S1__S2__S2_S1_Test[] ss,  LLL_Result[] rs, final int m) {
            
            for (int i=0; i<m; i++) {
                
                ss[i].actor2();
                
            }
        }
        @Override public void purge() {
             ss=null;
             rs=null;
        }
    }
    /**
     * Same calibration pattern for actor3, which takes no result argument.
     */
    static private class EvbelixThread_ResourceCheck_actor3 extends LongThread {
         L1_S1__S1__S2__S2_S1_Test[] ss;
         LLL_Result[] rs;
        int m;
        public EvbelixThread_ResourceCheck_actor3( L1_S1__S1__S2__S2_S1_Test[] ss,  LLL_Result[] rs, int m) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.m = m;
        }
        @Override
        public long internalRun() {
           long j = AllocProfileSupport.getAllocatedBytes();
           evbelix_check_actor3(ss, rs, m);  
           j = AllocProfileSupport.getAllocatedBytes() - j;
           return j;
        }
         private void evbelix_check_actor3(L1_S1__S1__S2__S2_S1_Test[] ss,  LLL_Result[] rs, final int m) {
            
            for (int i=0; i<m; i++) {
                
                ss[i].actor3();
                
            }
        }
        @Override public void purge() {
             ss=null;
             rs=null;
        }
    }
    /**
     * Same calibration pattern for actor4, the last of the four actors.
     */
    static private class EvbelixThread_ResourceCheck_actor4 extends LongThread {
         L1_S1__S1__S2__S2_S1_Test[] ss;
         LLL_Result[] rs;
        int m;
        public EvbelixThread_ResourceCheck_actor4( L1_S1__S1__S2__S2_S1_Test[] ss,  LLL_Result[] rs, int m) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.m = m;
        }
        @Override
        public long internalRun() {
           long j = AllocProfileSupport.getAllocatedBytes();
           evbelix_check_actor4(ss, rs, m);  
           j = AllocProfileSupport.getAllocatedBytes() - j;
           return j;
        }
         private void evbelix_check_actor4(L1_S1__S1__S2__S2_S1_Test[] ss,  LLL_Result[] rs, final int m) {
            
            for (int i=0; i<m; i++) {
                
                ss[i].actor4();
                
            }
        }
        @Override public void purge() {
             ss=null;
             rs=null;
        }
    }
    
    /**
     * Estimator used to size the workload. runWith builds workloadSize fresh pairs, runs all four
     * actors over them, arbitrates and records each pair into runningCounter, and adds bytes to
     * scratch[0] and elapsed nanoseconds to scratch[1].
     */
    static private class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> runningCounter;
        public TestResourceEstimator(Counter<LLL_Result> runningCounter) { this.runningCounter = runningCounter; }
        @Override
        public void runWith( int workloadSize,  long scratch[]) {
             // The start time and byte count are taken before allocating the arrays, so both
             // measures include setup and recording.
             long startTime = System.nanoTime();
             long j1 = AllocProfileSupport.getAllocatedBytes();
             L1_S1__S1__S2__S2_S1_Test[] vs = new L1_S1__S1__S2__S2_S1_Test[workloadSize];
            LLL_Result[] rs = new LLL_Result[workloadSize];
            for (int i=0; i<workloadSize; i++) {
                vs[i] = new L1_S1__S1__S2__S2_S1_Test();
                rs[i] = new LLL_Result();
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(vs, rs, workloadSize);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(vs, rs, workloadSize);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(vs, rs, workloadSize);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(vs, rs, workloadSize);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join is swallowed, and that thread's allocation figure and purge are
            // then skipped. scratch[0] also receives the overall j2 - j1 delta at the end.
            try { t1.join(); scratch[0] += t1.result(); t1.purge(); } catch (InterruptedException e) { }
            try { t2.join(); scratch[0] += t2.result(); t2.purge(); } catch (InterruptedException e) { }
            try { t3.join(); scratch[0] += t3.result(); t3.purge(); } catch (InterruptedException e) { }
            try { t4.join(); scratch[0] += t4.result(); t4.purge(); } catch (InterruptedException e) { }
            // Arbitration waits until all four threads have been joined, so every actor call on a
            // pair has finished.
            for (int i=0; i<workloadSize; i++) {
                vs[i].arbiter(rs[i]);
            }
            // Each pair is recorded with count 1, so one call adds workloadSize outcomes to the
            // counter.
            for (int i=0; i<workloadSize; i++) {
                runningCounter.record(rs[i], 1L);
            }
            long endTime = System.nanoTime();
            long j2 = AllocProfileSupport.getAllocatedBytes();
            scratch[0] += j2 - j1;
            scratch[1] += endTime - startTime;
        }
    }
    
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> calibrationCounter) throws Throwable {
        // Only the estimator wraps calibrationCounter, so any outcomes recorded here come through
        // runWith.
        config.adjustStrideCount(new TestResourceEstimator(calibrationCounter));
        
    }
    
    
    
    @Override
    public  ArrayList<CounterThread<LLL_Result>> internalRun() {
        // Total number of pairs, for example strideSize 100 and strideCount 10 give 1000 pairs.
        // Every worker walks all of them.
        final int ssSize = config.strideSize * config.strideCount;
        final L1_S1__S1__S2__S2_S1_Test[] ss = new  L1_S1__S1__S2__S2_S1_Test[ssSize];
        final LLL_Result[] rs = new  LLL_Result[ssSize];
        for (int i=0; i<ssSize; i++) {
            ss[i] =  new  L1_S1__S1__S2__S2_S1_Test();
            rs[i] = new LLL_Result();
        }
        // The first WorkerSync starts with stopping false. The 4 matches the number of workers and
        // the step that each worker adds to its checkpoint counter.
        this.workerSync = new WorkerSync(false,4,config.spinLoopStyle);
        // control.stopping is only copied into a WorkerSync when a worker builds a replacement.
        // Workers therefore see a stop request one round after the round in which it was raised.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Failure to bind the launching thread is ignored, and the test still runs
                // unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }
        ArrayList<CounterThread<LLL_Result>> workers = new  ArrayList<>(4);
        // Each worker gets the same arrays and a null e. Its thread index, 0 to 3, is fixed inside
        // its class.
        workers.add(new EvbelixThread_actor1(ss, rs, null));
        workers.add(new EvbelixThread_actor2(ss, rs, null));
        workers.add(new EvbelixThread_actor3(ss, rs, null));
        workers.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLL_Result> t : workers) {
            t.start();
        }
        // When time is zero or negative there is no sleep, and stopping is raised right after the
        // workers start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
            }
        }
        control.stopping = true;
        // The workers may still be running when this returns. The caller gets their counters by
        // waiting on the returned threads.
        return workers;
    }
    /**
     * Arbitrates and records this thread's contiguous quarter of the pairs without resetting them.
     * For ssSize 10 the bounds are 0-2, 2-5, 5-7 and 7-10 for indices 0 to 3, so the quarters
     * cover every index exactly once.
     */
    static public void evbelix_ni_consume_final(Counter<LLL_Result> runningCounter,  L1_S1__S1__S2__S2_S1_Test[] s, LLL_Result[] r,  L1_S1__S1__S2__S2_S1_Test e, int ssSize, int threadIndex) {
        final int workerThreadCount = 4;
        // Multiplying before dividing spreads the remainder. For ssSize 1000 and threadIndex 1
        // this gives from 250 and to 500.
        int from = threadIndex * ssSize / workerThreadCount;
        int to = (threadIndex+1)*ssSize/workerThreadCount;
        for (int j = from; j < to; j++) {
           LLL_Result res = r[j];
           s[j].arbiter(res);
           runningCounter.record(res, 1L);
        }
    }
    /**
     * Handles the same quarter as the final pass. After recording each pair it clears the test's
     * x1 and x2 and the result's r1, r2 and r3, so the next round starts from nulls.
     */
    static public void evbelix_consume_reinit(Counter<LLL_Result> runningCounter,  L1_S1__S1__S2__S2_S1_Test[] s, LLL_Result[] r,  L1_S1__S1__S2__S2_S1_Test e, int ssSize, int threadIndex) {
        final int workerThreadCount = 4;
        int from = threadIndex * ssSize / workerThreadCount;
        int to = (threadIndex+1) * ssSize / workerThreadCount;
        for (int j = from; j < to; j++) {
           LLL_Result res = r[j];
           L1_S1__S1__S2__S2_S1_Test e2 = s[j];
           // arbiter must run before the fields are nulled, because it reads the state the actors
           // left.
           e2.arbiter(res);
           e2.x1 = null;
           e2.x2 = null;
           // The outcome is recorded before the result fields are cleared below.
           runningCounter.record(res, 1L);
           res.r1 = null;
           res.r2 = null;
           res.r3 = null;
		}
    }
    /**
     * Inner (non-static) worker for actor1, so it can reach config, control and the shared
     * workerSync. It has thread index 0 for affinity and for its quarter of the pairs.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
         L1_S1__S1__S2__S2_S1_Test[] ss;
         LLL_Result[] rs;
         L1_S1__S1__S2__S2_S1_Test e;
        public EvbelixThread_actor1( L1_S1__S1__S2__S2_S1_Test[] ss,  LLL_Result[] rs,  L1_S1__S1__S2__S2_S1_Test e) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.e = e;
        }
        @Override
        public  Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private  Counter<LLL_Result> evbelix_iteration_actor1() {
            final int ssSize = config.strideSize * config.strideCount;
            final int ssStep = config.strideSize;
            Counter<LLL_Result> c = new Counter<>();
            // Binding uses slot 0 of localAffinityMap, the same index this worker uses for its
            // quarter.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);
	    while (true) {
                // The field is read once per round, so all checkpoints, the stop test and
                // postUpdate use the same object even if another worker publishes a new one
                // mid-round.
                final WorkerSync _sync = workerSync;
		    int sctr$=0;
		    for (int _iters=0; _iters<ssSize; _iters+=ssStep) {
                        evbelix_stride_actor1(_iters,_iters+ssStep);
                        // The counter passed grows by 4 per stride. With strideCount 3 the values
                        // are 4, 8 and 12, and the counter restarts at 0 each round.
                        _sync.awaitCheckpoint(sctr$+=4);
                    }
                    // The stop flag comes from the snapshot taken at round start, not from
                    // control.stopping.
                    if (_sync.stopping) {
                        evbelix_ni_consume_final(c,ss,rs,null,ssSize,0);
                        return c;
                    }
                    // This worker only touches pairs 0 to ssSize/4. The other workers handle the
                    // other quarters after the round's last checkpoint.
                    evbelix_consume_reinit(c,ss,rs,null,ssSize,0);
                    // Only a worker for which tryStartUpdate returns true publishes the next
                    // WorkerSync, carrying the current control.stopping. Every worker calls
                    // postUpdate on the old one.
                    if (_sync.tryStartUpdate()) {
                       workerSync = new  WorkerSync(control.stopping,4,config.spinLoopStyle);
                    }
                    _sync.postUpdate();
                }
        }
        private void evbelix_stride_actor1(int _from, int _to) {
             L1_S1__S1__S2__S2_S1_Test[] ss = this.ss;
             LLL_Result[] rs = this.rs;
            for (int i=_from; i < _to; i++) {
                L1_S1__S1__S2__S2_S1_Test s = ss[i];
                LLL_Result r = rs[i];
                // touch the result's trap field before running the actor
                int trap = r.evbelix_trap;
                s.actor1(r);
	      }
        }
        @Override public void purge() {
            ss=null;
            rs=null;
            e = null;
        }
    }
    /**
     * Worker for actor2 with thread index 1. Its loop is the same as actor1's, but its stride
     * calls actor2 with no result.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
         L1_S1__S1__S2__S2_S1_Test[] ss;
         LLL_Result[] rs;
         L1_S1__S1__S2__S2_S1_Test e;
        public EvbelixThread_actor2( L1_S1__S1__S2__S2_S1_Test[] ss,  LLL_Result[] rs,  L1_S1__S1__S2__S2_S1_Test e) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.e = e;
        }
        @Override
        public  Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private  Counter<LLL_Result> evbelix_iteration_actor2() {
            final int ssSize = config.strideSize * config.strideCount;
            final int ssStep = config.strideSize;
            Counter<LLL_Result> c = new Counter<>();
            // Uses affinity slot 1, which matches the quarter index passed to the consume methods
            // below.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);
	    while (true) {
                final WorkerSync _sync = workerSync;
		    int sctr$=0;
		    for (int _iters=0; _iters<ssSize; _iters+=ssStep) {
                        evbelix_stride_actor2(_iters,_iters+ssStep);
                        _sync.awaitCheckpoint(sctr$+=4);
                    }
                    if (_sync.stopping) {
                        // Final pass for quarter 1, for example pairs 250 to 500 of 1000.
                        evbelix_ni_consume_final(c,ss,rs,null,ssSize,1);
                        return c;
                    }
                    evbelix_consume_reinit(c,ss,rs,null,ssSize,1);
                    if (_sync.tryStartUpdate()) {
                       workerSync = new  WorkerSync(control.stopping,4,config.spinLoopStyle);
                    }
                    _sync.postUpdate();
                }
        }
        private void evbelix_stride_actor2(int _from, int _to) {
             L1_S1__S1__S2__S2_S1_Test[] ss = this.ss;
             LLL_Result[] rs = this.rs;
            // rs is loaded but not read here, because actor2 takes no result.
            for (int i=_from; i < _to; i++) {
                ss[i].actor2();
	      }
        }
        @Override public void purge() {
            ss=null;
            rs=null;
            e = null;
        }
    }
    /**
     * Worker for actor3 with thread index 2. It follows the same round, checkpoint and swap
     * protocol as the other workers.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
         L1_S1__S1__S2__S2_S1_Test[] ss;
         LLL_Result[] rs;
         L1_S1__S1__S2__S2_S1_Test e;
        public EvbelixThread_actor3( L1_S1__S1__S2__S2_S1_Test[] ss,  LLL_Result[] rs,  L1_S1__S1__S2__S2_S1_Test e) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.e = e;
        }
        @Override
        public  Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private  Counter<LLL_Result> evbelix_iteration_actor3() {
            final int ssSize = config.strideSize * config.strideCount;
            final int ssStep = config.strideSize;
            Counter<LLL_Result> c = new Counter<>();
            // Uses affinity slot 2, and its quarter in the consume passes is also index 2.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[2]);
	    while (true) {
                final WorkerSync _sync = workerSync;
		    int sctr$=0;
		    for (int _iters=0; _iters<ssSize; _iters+=ssStep) {
                        evbelix_stride_actor3(_iters,_iters+ssStep);
                        _sync.awaitCheckpoint(sctr$+=4);
                    }
                    if (_sync.stopping) {
                        evbelix_ni_consume_final(c,ss,rs,null,ssSize,2);
                        return c;
                    }
                    // Resets quarter 2, for example pairs 500 to 750 of 1000, before the next
                    // round.
                    evbelix_consume_reinit(c,ss,rs,null,ssSize,2);
                    if (_sync.tryStartUpdate()) {
                       workerSync = new  WorkerSync(control.stopping,4,config.spinLoopStyle);
                    }
                    _sync.postUpdate();
                }
        }
        private void evbelix_stride_actor3(int _from, int _to) {
             L1_S1__S1__S2__S2_S1_Test[] ss = this.ss;
             LLL_Result[] rs = this.rs;
            for (int i=_from; i < _to; i++) {
                ss[i].actor3();
	      }
        }
        @Override public void purge() {
            ss=null;
            rs=null;
            e = null;
        }
    }
    /**
     * Worker for actor4 with thread index 3, the last quarter. Its upper bound is (3+1)*ssSize/4,
     * which equals ssSize.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
         L1_S1__S1__S2__S2_S1_Test[] ss;
         LLL_Result[] rs;
         L1_S1__S1__S2__S2_S1_Test e;
        public EvbelixThread_actor4( L1_S1__S1__S2__S2_S1_Test[] ss,  LLL_Result[] rs,  L1_S1__S1__S2__S2_S1_Test e) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.e = e;
        }
        @Override
        public  Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        private  Counter<LLL_Result> evbelix_iteration_actor4() {
            final int ssSize = config.strideSize * config.strideCount;
            final int ssStep = config.strideSize;
            Counter<LLL_Result> c = new Counter<>();
            // Uses affinity slot 3, so localAffinityMap needs at least four entries when
            // localAffinity is on.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[3]);
	    while (true) {
                final WorkerSync _sync = workerSync;
		    int sctr$=0;
		    for (int _iters=0; _iters<ssSize; _iters+=ssStep) {
                        evbelix_stride_actor4(_iters,_iters+ssStep);
                        _sync.awaitCheckpoint(sctr$+=4);
                    }
                    if (_sync.stopping) {
                        evbelix_ni_consume_final(c,ss,rs,null,ssSize,3);
                        return c;
                    }
                    // Resets quarter 3 so every pair is cleared exactly once per round across the
                    // four workers.
                    evbelix_consume_reinit(c,ss,rs,null,ssSize,3);
                    if (_sync.tryStartUpdate()) {
                       workerSync = new  WorkerSync(control.stopping,4,config.spinLoopStyle);
                    }
                    // postUpdate is called on the old snapshot even when this worker did not build
                    // the replacement.
                    _sync.postUpdate();
                }
        }
        private void evbelix_stride_actor4(int _from, int _to) {
             L1_S1__S1__S2__S2_S1_Test[] ss = this.ss;
             LLL_Result[] rs = this.rs;
            for (int i=_from; i < _to; i++) {
                ss[i].actor4();
	      }
        }
        /**
         * Clears the array references once the worker is done with them. The arrays are shared, so
         * the other workers still hold their own references.
         */
        @Override public void purge() {
            ss=null;
            rs=null;
            e = null;
        }
    }
}
