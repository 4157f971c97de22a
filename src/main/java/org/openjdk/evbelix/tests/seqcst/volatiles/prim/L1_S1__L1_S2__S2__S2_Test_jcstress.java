/*
 * Drives a four-actor concurrency test on L1_S1__L1_S2__S2__S2_Test. In it, actor1 and actor2
 * write into an IIII_Result, actor3 and actor4 take none, and arbiter fills in the result after
 * the actors have run. A sanity phase first runs the four actors once on a single instance. It
 * then hands a resource estimator to the config, which sizes the run from the measured time and
 * allocation. The main run allocates one test instance and one result per slot and starts four
 * workers that sweep every slot in strides, kept in lockstep by a shared WorkerSync, until the
 * stop flag ends them. At the end of each round every worker arbitrates and records its own
 * quarter of the slots into a per-thread Counter, which the returned threads hand back.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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
 * Harness bound to IIII_Result outcomes; the constructor only forwards the forked config, and all
 * test instances are created inside the sanity checks and internalRun.
 */
public final class L1_S1__L1_S2__S2__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Barrier for the current round, shared by all four workers; it is volatile because whichever
     * worker wins tryStartUpdate replaces it, and the others read the new instance at the top of
     * their next round.
     */
    volatile WorkerSync workerSync;
            
    public L1_S1__L1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    
            
    /**
     * Runs the single-shot API check before the resource estimate, so an actor or arbiter that
     * throws fails here before any sizing work starts.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Runs actor1 once on the shared instance for the API check; the only caller passes null for
     * t, and the field is only cleared again in purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__L1_S2__S2__S2_Test t;
        L1_S1__L1_S2__S2__S2_Test s;
        IIII_Result r;
        
        public EvbelixThread_APICheck_actor1(L1_S1__L1_S2__S2__S2_Test t, L1_S1__L1_S2__S2__S2_Test s, IIII_Result r) {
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
     * Same wrapper shape as the actor1 check thread, calling actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__L1_S2__S2__S2_Test t;
        L1_S1__L1_S2__S2__S2_Test s;
        IIII_Result r;
        
        public EvbelixThread_APICheck_actor2(L1_S1__L1_S2__S2__S2_Test t, L1_S1__L1_S2__S2__S2_Test s, IIII_Result r) {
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
     * Same wrapper shape, but actor3 takes no result, so r is held only to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__L1_S2__S2__S2_Test t;
        L1_S1__L1_S2__S2__S2_Test s;
        IIII_Result r;
        
        public EvbelixThread_APICheck_actor3(L1_S1__L1_S2__S2__S2_Test t, L1_S1__L1_S2__S2__S2_Test s, IIII_Result r) {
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
     * Same wrapper shape for actor4, which also takes no result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__L1_S2__S2__S2_Test t;
        L1_S1__L1_S2__S2__S2_Test s;
        IIII_Result r;
        
        public EvbelixThread_APICheck_actor4(L1_S1__L1_S2__S2__S2_Test t, L1_S1__L1_S2__S2__S2_Test s, IIII_Result r) {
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
     * Executes each actor exactly once, concurrently, on one fresh instance and result, then
     * arbitrates and records that single outcome with weight 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S1__L1_S2__S2__S2_Test s = new L1_S1__L1_S2__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        
        // All four start before any join, so the actors can overlap rather than run one after
        // another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins in actor order and rethrows the first failure met; if t1 failed, the method exits
        // there and t2 to t4 are neither joined nor purged.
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
        // arbiter runs only after all four joins, so it reads the state left by every actor rather
        // than a partial one.
        s.arbiter(r);
        
        counter.record(r, 1L);
    }
    
    /**
     * Runs actor1 over every prepared instance and reports the bytes this thread allocated while
     * doing so, as the difference between two AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a;
        }
        
        /**
         * Unlike the main workers there is no stride split or barrier here, so the four threads
         * may move through the array at different speeds.
         */
        private void evbelix_check_actor1(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor1(rs[t]);
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    
    /**
     * Same allocation probe for actor2, writing into each slot's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a;
        }
        
        private void evbelix_check_actor2(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor2(rs[t]);
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    
    /**
     * Same allocation probe for actor3, which takes no result, so rs is never indexed.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor3(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a;
        }
        
        private void evbelix_check_actor3(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor3();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    
    /**
     * Same allocation probe for actor4, which also leaves rs untouched.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor4(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a;
        }
        
        private void evbelix_check_actor4(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor4();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    
    /**
     * Measures one trial of size instances end to end for config.adjustStrideCount: arr[0]
     * collects allocated bytes and arr[1] elapsed nanoseconds, both added to whatever the caller
     * already stored there.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;
        
        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }
        
        @Override
        public void runWith(int size, long[] arr) {
            // Time and allocation start before the arrays are built, so setup cost counts toward
            // the estimate.
            long t = System.nanoTime();
            long a = AllocProfileSupport.getAllocatedBytes();
            
            L1_S1__L1_S2__S2__S2_Test[] ss = new L1_S1__L1_S2__S2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S1__L1_S2__S2__S2_Test s = new L1_S1__L1_S2__S2__S2_Test();
                rs[c] = new IIII_Result();
                
                ss[c] = s;
            }
            
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Joins one worker at a time, so each worker's own allocation delta is added before
            // purge releases its arrays.
            try {
                t1.join();
                arr[0] += t1.result();
                t1.purge();
            } catch (InterruptedException iex) {
                // Interrupted; skip this thread's contribution
            }
            try {
                t2.join();
                arr[0] += t2.result();
                t2.purge();
            } catch (InterruptedException iex) {
                // Interrupted; skip this thread's contribution
            }
            try {
                t3.join();
                arr[0] += t3.result();
                t3.purge();
            } catch (InterruptedException iex) {
                // Interrupted; skip this thread's contribution
            }
            try {
                t4.join();
                arr[0] += t4.result();
                t4.purge();
            } catch (InterruptedException iex) {
                // Interrupted; skip this thread's contribution
            }
            
            
            // Arbitration waits until every join is done, so each result reflects all four actors;
            // the outcomes go into the same counter the API check used.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }
            
            // Elapsed time and this thread's own allocation are taken last; for example, if the
            // workers report 100, 200, 0 and 0 bytes and this thread allocated 1000, arr[0] grows
            // by 1300 in total.
            t = System.nanoTime() - t;
            a = AllocProfileSupport.getAllocatedBytes() - a;
            
            arr[0] += a;
            arr[1] += t;
        }
    };
    
    /**
     * Hands the estimator to the config, which decides how many trials to run and what stride
     * count to settle on; the estimator itself only reports numbers.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        TestResourceEstimator t = new TestResourceEstimator(counter);
        config.adjustStrideCount(t);
    }
    
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // The slot count is fixed for the whole run: with strideSize 10 and strideCount 5 there
        // are 50 instance and result pairs, reused round after round.
        int size = config.strideSize * config.strideCount;
        L1_S1__L1_S2__S2__S2_Test[] ss = new L1_S1__L1_S2__S2__S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_S1__L1_S2__S2__S2_Test();
            rs[c] = new IIII_Result();
        }
        
        // First barrier, for 4 parties and created with stopping false; the workers pick it up at
        // the top of their first round.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        
        // Cleared before any worker starts, so a barrier built during the run carries stopping
        // false until the timer below ends.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // swallow silently.
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(4);
        // Workers get the shared arrays and a null s; each later arbitrates only its own quarter.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> ct : threads) {
            ct.start();
        }
        // With a non-positive time the stop flag is raised at once; workers still finish rounds
        // under barriers already created, and the first barrier built after this point ends the
        // run.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
        control.stopping = true;
        // Returns without joining; the threads keep running until they take a barrier whose
        // stopping flag is set.
        return threads;
    }
    
    
    /**
     * Final-round consume: arbitrates and records slots from tid*size/4 up to (tid+1)*size/4
     * without resetting them, since no later round reuses them. With size 10 the four workers take
     * [0,2), [2,5), [5,7) and [7,10); each upper bound is the next lower bound, so every slot is
     * handled by exactly one tid from 0 to 3.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S2__S2_Test s, int size, int tid) {
        int pos = tid * size / 4;
        int newPos = (tid + 1) * size / 4;
        for (int t = pos; t < newPos; t++) {
            IIII_Result r = rs[t];
            L1_S1__L1_S2__S2__S2_Test s1 = ss[t];
            s1.arbiter(r);
            counter.record(r, 1L);
        }
    }
    
    /**
     * Same quarter split as the final consume, but after recording it zeroes x1, x2 and r1 to r4,
     * so the next round's actors start from zero state.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S2__S2_Test s, int size, int tid) {
        int pos = tid * size / 4;
        int newPos = (tid + 1) * size / 4;
        for (int t = pos; t < newPos; t++) {
            IIII_Result r = rs[t];
            L1_S1__L1_S2__S2__S2_Test s1 = ss[t];
            s1.arbiter(r);
                
            // The reset comes after arbiter has read the instance, and the result is zeroed only
            // after it is recorded; reversing either order would lose this round's outcome.
            s1.x1 = 0;
            s1.x2 = 0;
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }
    
    /**
     * Worker for actor1; internalRun returns the Counter this thread filled from quarter 0 of the
     * slots across all rounds.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__L1_S2__S2__S2_Test s;
        
        public EvbelixThread_actor1(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
            
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // Config values are copied to locals once; avail equals the array length built in
            // internalRun, as both use strideSize times strideCount.
            int localStrideCount = config.strideCount;
            int localStrideSize = config.strideSize;
            int avail = localStrideCount * localStrideSize;
            WorkerSync sync;
            int lastPos = 0;
            Counter<IIII_Result> cnt = new Counter<IIII_Result>();
                               
            if (config.localAffinity) {
                // Worker k binds to localAffinityMap[k-1], so actor1 takes entry 0.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
    
            while (true) {
                // The barrier is reread each round, picking up any instance the previous round's
                // winner published.
                sync = workerSync;
                    
                // each of the 4 actors adds one to the checkpoint per stride
                int checkpoint = 0;
                lastPos = 0;
                while (lastPos < avail) {
                    // Strides are contiguous and avail is a whole number of strides, so right
                    // never passes avail.
                    int right = lastPos + localStrideSize;
                    
                    evbelix_stride_actor1(lastPos, right);
                    lastPos = right;
                    // The target grows by 4 per stride: with strideCount 3 the waits are on 4, 8
                    // and 12, and the last one means all four actors have finished every slot
                    // before any arbiter runs.
                    checkpoint += 4;
                    
                    sync.awaitCheckpoint(checkpoint);
                }
                    
                // The stop decision comes from this round's barrier rather than control.stopping,
                // so all four workers see the same answer and leave after the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, avail, 0);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, avail, 0);
                }
                
                // Only the winner of tryStartUpdate builds the next barrier, copying
                // control.stopping as it stands then; every worker, winner or not, then calls
                // postUpdate on the old barrier before rereading workerSync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                
                sync.postUpdate();
            }
            return cnt;
        }
        
        /**
         * Runs actor1 on slots left through right-1 with this round's results; copying the fields
         * into locals lets the loop read each array reference once.
         */
        private void evbelix_stride_actor1(int left, int right) {
            L1_S1__L1_S2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = left; c < right; c++) {
                L1_S1__L1_S2__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                
                // touch the result object before running the actor
                int trap = r.evbelix_trap;
                
                s.actor1(r);
            }
        }            
        
        /**
         * Drops the arrays and s so this thread holds no references to the test instances after
         * the run.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    
    
   /**
    * Same round and stride loop as actor1, bound to localAffinityMap[1] and consuming quarter 1 of
    * the slots.
    */
   public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__L1_S2__S2__S2_Test s;
        
        public EvbelixThread_actor2(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
            
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int localStrideCount = config.strideCount;
            int localStrideSize = config.strideSize;
            int avail = localStrideCount * localStrideSize;
            WorkerSync sync;
            int lastPos = 0;
            Counter<IIII_Result> cnt = new Counter<IIII_Result>();
                               
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
    
            while (true) {
                sync = workerSync;
                    
                // each of the 4 actors adds one to the checkpoint per stride
                int checkpoint = 0;
                lastPos = 0;
                while (lastPos < avail) {
                    int right = lastPos + localStrideSize;
                    
                    evbelix_stride_actor2(lastPos, right);
                    lastPos = right;
                    checkpoint += 4;
                    
                    sync.awaitCheckpoint(checkpoint);
                }
                    
                // tid 1 arbitrates the second quarter, for example slots 2 to 4 when avail is 10.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, avail, 1);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, avail, 1);
                }
                
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                
                sync.postUpdate();
            }
            return cnt;
        }
        
        /**
         * Runs actor2 on slots left through right-1, each with its own result.
         */
        private void evbelix_stride_actor2(int left, int right) {
            L1_S1__L1_S2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = left; c < right; c++) {
                L1_S1__L1_S2__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                
                // touch the result object before running the actor
                int trap = r.evbelix_trap;
                
                s.actor2(r);
            }
        }            
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    
    
   /**
    * Same loop as actor1, bound to localAffinityMap[2] and consuming quarter 2.
    */
   public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__L1_S2__S2__S2_Test s;
        
        public EvbelixThread_actor3(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
            
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int localStrideCount = config.strideCount;
            int localStrideSize = config.strideSize;
            int avail = localStrideCount * localStrideSize;
            WorkerSync sync;
            int lastPos = 0;
            Counter<IIII_Result> cnt = new Counter<IIII_Result>();
                               
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
    
            while (true) {
                sync = workerSync;
                    
                // each of the 4 actors adds one to the checkpoint per stride
                int checkpoint = 0;
                lastPos = 0;
                while (lastPos < avail) {
                    int right = lastPos + localStrideSize;
                    
                    evbelix_stride_actor3(lastPos, right);
                    lastPos = right;
                    checkpoint += 4;
                    
                    sync.awaitCheckpoint(checkpoint);
                }
                    
                // tid 2 arbitrates the third quarter, for example slots 5 and 6 when avail is 10.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, avail, 2);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, avail, 2);
                }
                
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                
                sync.postUpdate();
            }
            return cnt;
        }
        
        /**
         * actor3 takes no result, so this stride loop never reads rs.
         */
        private void evbelix_stride_actor3(int left, int right) {
            L1_S1__L1_S2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = left; c < right; c++) {
                L1_S1__L1_S2__S2__S2_Test s = ss[c];
                
                s.actor3();
            }
        }            
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    
    
   /**
    * Same loop as actor1, bound to localAffinityMap[3] and consuming the last quarter.
    */
   public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__L1_S2__S2__S2_Test s;
        
        public EvbelixThread_actor4(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
            
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int localStrideCount = config.strideCount;
            int localStrideSize = config.strideSize;
            int avail = localStrideCount * localStrideSize;
            WorkerSync sync;
            int lastPos = 0;
            Counter<IIII_Result> cnt = new Counter<IIII_Result>();
                               
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
    
            while (true) {
                sync = workerSync;
                    
                // each of the 4 actors adds one to the checkpoint per stride
                int checkpoint = 0;
                lastPos = 0;
                while (lastPos < avail) {
                    int right = lastPos + localStrideSize;
                    
                    evbelix_stride_actor4(lastPos, right);
                    lastPos = right;
                    checkpoint += 4;
                    
                    sync.awaitCheckpoint(checkpoint);
                }
                    
                // tid 3 takes the last quarter, whose upper bound 4*avail/4 is exactly avail, so
                // the final slot is always covered.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, avail, 3);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, avail, 3);
                }
                
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                
                sync.postUpdate();
            }
            return cnt;
        }
        
        /**
         * actor4 also takes no result, so only the instance array is read here.
         */
        private void evbelix_stride_actor4(int left, int right) {
            L1_S1__L1_S2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = left; c < right; c++) {
                L1_S1__L1_S2__S2__S2_Test s = ss[c];
                
                s.actor4();
            }
        }            
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    
    
    
}
