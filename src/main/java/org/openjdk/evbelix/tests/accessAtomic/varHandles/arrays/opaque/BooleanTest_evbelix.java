/*
 * Runs BooleanTest's two actors concurrently on many fresh instances and counts what actor2
 * observes. sanityCheck first runs both actors once on a single instance, then hands a resource
 * estimator to the config to size the strides. internalRun allocates strideSize times strideCount
 * instances and results and starts two CounterThreads. It lets them run for config.time
 * milliseconds and then raises control.stopping. Each worker walks every stride, meeting the other
 * at a checkpoint after each one. After a full pass, each worker records and resets its own half
 * of the results, and one worker publishes a new WorkerSync through the shared volatile field.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.opaque;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.Z_Result;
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

/*
 * jcstressed version of test org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.opaque.BooleanTest.
 */


public final class BooleanTest_evbelix extends Runner<Z_Result> {
    /**
     * Shared by both workers and replaced between passes. It is volatile so the WorkerSync
     * published by one worker is read by the other at the start of its next pass.
     */
    volatile WorkerSync workerSync;

    public BooleanTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<Z_Result> cnt) throws Throwable {
        // The API check runs before the resource estimate, so a failing actor call is thrown
        // before any sizing or timed run starts.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }
    
    /* ============================= API sanity check ============================= */

    
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * s is the instance the actor runs on and r receives its output. The only caller shown
         * passes null for t.
         */
        BooleanTest t, s;
        Z_Result r;
        
        public EvbelixThread_APICheck_actor1(BooleanTest t, BooleanTest s, Z_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        @Override
        public void internalRun() {
            // actor1 takes no result, so r is held here but not used.
            s.actor1();
        }
    
        @Override
        public void purge() {
            // Clearing the references after join lets the instances and results be collected
            // before the long run.
            t = null;
            s = null;
            r = null;
        }

    }
    
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        BooleanTest t, s;
        Z_Result r;
        
        public EvbelixThread_APICheck_actor2(BooleanTest t, BooleanTest s, Z_Result r) {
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
     * Runs each actor once on one shared instance, so the API is exercised by two threads before
     * the timed run. The single observed value is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<Z_Result> cnt) throws Throwable {
        BooleanTest instance = new BooleanTest();
        Z_Result val = new Z_Result();
        
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null,
            
            instance, val            );
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null,
            
            instance, val            );
        
        a1.start();
        a2.start();
        // a1 is joined and checked first, so its failure is thrown before a2 is joined.
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();
         
        a2.join();
        if (a2.throwable() != null) {
            throw a2.throwable();
        }
        a2.purge();
         
        cnt.record(val, 1);
    }
    
    /* ============================= Resource sanity check ============================= */

    
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * Works through the first size entries of arrays built by TestResourceEstimator. The
         * thread's long result is the allocation delta around that work.
         */
        BooleanTest[] ss;
        Z_Result[] rs;
        int size;
        
        
        public EvbelixThread_ResourceCheck_actor1(BooleanTest[] ss, Z_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
            
        }
        
        @Override
        public long internalRun() {
            // The result is the getAllocatedBytes value after the loop minus the value before it.
            // For example, readings of 5000 and 5000 give 0.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(BooleanTest[] ss, Z_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }
    
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        BooleanTest[] ss;
        Z_Result[] rs;
        int size;
        
        
        public EvbelixThread_ResourceCheck_actor2(BooleanTest[] ss, Z_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
            
        }
        
        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(BooleanTest[] ss, Z_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // Entry c of rs receives the read made on entry c of ss, so the two arrays must
                // stay index-aligned.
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
     * Estimates the cost of a run of a given size. It adds bytes to costs[0] and nanoseconds to
     * costs[1] with +=, so the totals build up over repeated calls with the same array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<Z_Result> cnt;
        
        public TestResourceEstimator(Counter<Z_Result> cnt) {
            this.cnt = cnt;
        }
        
        @Override
        public void runWith(int size, long[] costs) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            
            // A size of 0 leaves both arrays empty; the actor threads then loop zero times and
            // nothing is recorded.
            BooleanTest[] ss = new BooleanTest[size];
            Z_Result[] rs = new Z_Result[size];
            
            for (int c = 0; c < size; c++) {
                
                
                BooleanTest instance = new BooleanTest();
                Z_Result val = new Z_Result();
                
                rs[c] = val;
                ss[c] = instance;
                
            }
            
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            a1.start();
            a2.start();
            
            // An interrupted join is swallowed. The thread's allocation result is then not added,
            // and purge is skipped for that thread.
            try {
                a1.join();
                costs[0] += a1.result();
                a1.purge();
            } catch (InterruptedException ie) {
               // this test is uninterruptable
            }
            try {
                a2.join();
                costs[0] += a2.result();
                a2.purge();
            } catch (InterruptedException ie) {
               // this test is uninterruptable
            }
            
            // Results are recorded only after both joins, so every entry holds actor2's final
            // read.
            for (int c = 0; c < size; c++) {
                cnt.record(rs[c], 1);
            }
    
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // costs[0] receives both actor threads' deltas and also the delta measured around the
            // whole method, including array setup.
            costs[0] += endBytes - startBytes;
            costs[1] += endTime - startTime;
        }
    }
    
    private void evbelix_sanityCheck_Resource(Counter<Z_Result> cnt) throws Throwable {
        // Records made during estimation go into the same Counter that sanityCheck received.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }
    

    @Override
    public ArrayList<CounterThread<Z_Result>> internalRun() {
        int explicitStrideSize = config.strideSize;
        // With strideSize 100 and strideCount 4, for example, 400 instances are built, and each
        // pass walks 4 strides of 100.
        int totalStrideCount = explicitStrideSize * config.strideCount;
        
        BooleanTest[] ss = new BooleanTest[totalStrideCount];
        Z_Result[] rs = new Z_Result[totalStrideCount];
        for (int c = 0; c < totalStrideCount; c++) {
            BooleanTest instance = new BooleanTest();
            ss[c] = instance;
            rs[c] = new Z_Result();
        }
        // A fresh WorkerSync for two workers, created with stopping false, so the first pass never
        // ends the run.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the threads start. Every WorkerSync built later copies this flag.
        control.stopping = false;
        
        if (config.localAffinity) {
            try {
                // A failed bind is ignored and the run continues without it.
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
    
        ArrayList<CounterThread<Z_Result>> threads = new ArrayList<>(2);
        
        
            // Both workers get the same ss and rs arrays. The actor number passed later to the
            // consume methods decides which half each worker records.
            threads.add(new EvbelixThread_actor1(ss, rs, null));
            
            
        
        
        
            threads.add(new EvbelixThread_actor2(ss, rs, null));
            
            
        
        
        
        for (CounterThread<Z_Result> t : threads) {
            
            
                t.start();
            
        }

        // With time at or below zero, stopping is raised at once. Even so, the first sync was
        // built with stopping false, so each worker completes at least two passes before it
        // returns.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // do nothing
            }
        }

        control.stopping = true;
        
        // The threads are returned still running; joining them and merging their Counters is left
        // to the caller.
        return threads;
    }
    
    
    
    public static void evbelix_ni_consume_final(Counter<Z_Result> cnt, BooleanTest[] ss, Z_Result[] rs, BooleanTest s, int totalStrideCount, int actor) {
        // The half-open range [from, to) is this actor's share. For total 5, actor 0 covers [0,2)
        // and actor 1 covers [2,5), so together they cover every index exactly once, even for odd
        // totals.
        int from = actor * totalStrideCount / 2;
        int to  = (actor + 1) * totalStrideCount / 2;
        for (int c = from; c < to; c++) {
            
            Z_Result r = rs[c];
            BooleanTest rz = ss[c];
            
            // On the last pass the results are only recorded, with no reset, because no further
            // pass reuses them.
            cnt.record(r, 1);
        }
    }
    
    public static void evbelix_consume_reinit(Counter<Z_Result> cnt, BooleanTest[] ss, Z_Result[] rs, BooleanTest s, int totalStrideCount, int actor) {
        int from = actor * totalStrideCount / 2;
        int to  = (actor + 1) * totalStrideCount / 2;
        for (int c = from; c < to; c++) {
            
            Z_Result r = rs[c];
            BooleanTest rz = ss[c];
            
            // A new instance brings a new one-element array holding false, so the next pass starts
            // again from the default value.
            BooleanTest instance = new BooleanTest();
            ss[c] = instance;
                
            // Recording must happen before r1 is cleared, because the same result object is reused
            // in the next pass.
            cnt.record(r, 1);
            
            r.r1 = false;
        }
    }
    
    
    
    /**
     * An inner class, so it can reach config, control and the shared workerSync field.
     */
    public class EvbelixThread_actor1 extends CounterThread<Z_Result> {
        BooleanTest[] ss;
        Z_Result[] rs;
        BooleanTest test;
        
        public EvbelixThread_actor1(BooleanTest[] ss, Z_Result[] rs, BooleanTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
            
            
        }
        
        @Override
        public Counter<Z_Result> internalRun() {
            
                return evbelix_iteration_actor1();
            
        }
        
        
        private Counter<Z_Result> evbelix_iteration_actor1() {
            int totalStrideCount = config.strideSize * config.strideCount;
            int explicitStrideSize = config.strideSize;
            
            Counter<Z_Result> cnt = new Counter<>();
            
            if (config.localAffinity) {
                // Worker 0 binds to entry 0 of the affinity map; worker 1 uses entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            while (true) {
                // The field is read once per pass, so the whole pass uses one sync even if the
                // other worker publishes a new one meanwhile.
                WorkerSync sync = workerSync;
                int c = 0;
                
                for (int from = 0; from < totalStrideCount; from += explicitStrideSize) {
                    int to = from + explicitStrideSize;
                    
                    evbelix_stride_actor1(from, to);
                    
                    // Both workers pass the same checkpoint sequence 2, 4, 6, and so on, one value
                    // per stride. With 4 strides, the last value is 8.
                    c += 2;
                    sync.awaitCheckpoint(c);
                    
                }
                
                // This flag belongs to the sync and was copied from control.stopping when the sync
                // was built. A raised control flag therefore ends the run only after one more full
                // pass.
                if (sync.stopping) {
                    BooleanTest_evbelix.evbelix_ni_consume_final(cnt, ss, rs, null, totalStrideCount, 0);
                    return cnt;
                }
                
                // Actor index 0 records and resets the lower half of the arrays.
                BooleanTest_evbelix.evbelix_consume_reinit(cnt, ss, rs, null, totalStrideCount, 0);
                
                // Only a worker that gets true from tryStartUpdate builds the next sync, and that
                // sync carries the current stopping flag. postUpdate is called by both workers
                // either way.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
                
                
                
            }
        }
        
        
    
        private void evbelix_stride_actor1(int from, int to) {
            // The arrays are copied into locals once per stride instead of being read from the
            // fields on each iteration.
            BooleanTest[] t_ss = ss;
            Z_Result[] t_rs = rs;
            
            for (int c = from; c < to; c++) {
                BooleanTest instance = t_ss[c];
                instance.actor1();
            }
            
        }
    
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
            
        }
    }
    
    public class EvbelixThread_actor2 extends CounterThread<Z_Result> {
        BooleanTest[] ss;
        Z_Result[] rs;
        BooleanTest test;
        
        public EvbelixThread_actor2(BooleanTest[] ss, Z_Result[] rs, BooleanTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
            
            
        }
        
        @Override
        public Counter<Z_Result> internalRun() {
            
                return evbelix_iteration_actor2();
            
        }
        
        
        private Counter<Z_Result> evbelix_iteration_actor2() {
            int totalStrideCount = config.strideSize * config.strideCount;
            int explicitStrideSize = config.strideSize;
            
            Counter<Z_Result> cnt = new Counter<>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            while (true) {
                WorkerSync sync = workerSync;
                int c = 0;
                
                for (int from = 0; from < totalStrideCount; from += explicitStrideSize) {
                    int to = from + explicitStrideSize;
                    
                    evbelix_stride_actor2(from, to);
                    
                    c += 2;
                    sync.awaitCheckpoint(c);
                    
                }
                
                if (sync.stopping) {
                    // Actor index 1 records the upper half, from totalStrideCount/2 onward.
                    BooleanTest_evbelix.evbelix_ni_consume_final(cnt, ss, rs, null, totalStrideCount, 1);
                    return cnt;
                }
                
                BooleanTest_evbelix.evbelix_consume_reinit(cnt, ss, rs, null, totalStrideCount, 1);
                
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
                
                
                
            }
        }
        
        
    
        private void evbelix_stride_actor2(int from, int to) {
            BooleanTest[] t_ss = ss;
            Z_Result[] t_rs = rs;
            
            for (int c = from; c < to; c++) {
                BooleanTest instance = t_ss[c];
                Z_Result r = t_rs[c];
                
                int curTrap = r.evbelix_trap;
                
                // The value read is written straight into the result at the same index as the
                // instance.
                instance.actor2(r);
                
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
