/*
 * Runs a four-actor concurrency test over shared arrays of test-state objects (ss) and LLL_Result
 * objects (rs), then judges each slot with arbiter and tallies the outcome in a Counter.
 * sanityCheck first runs each actor once on a single instance and rethrows any failure, then hands
 * config a resource estimator that times a concurrent batch and measures its allocation.
 * internalRun builds strideSize * strideCount slots, creates a four-party WorkerSync, starts one
 * CounterThread per actor, sleeps for config.time milliseconds and then raises control.stopping.
 * Each worker walks every slot stride by stride, meeting the others at checkpoints, then judges
 * its own quarter of the slots. It then either resets that quarter and starts another round under
 * a fresh WorkerSync, or, when the sync it holds reports stopping, returns its Counter.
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
 * Runner typed on LLL_Result, so each trial's outcome is an LLL_Result whose fields r1, r2 and r3
 * are filled by the actors and arbiter and then counted.
 */
public final class L1_S2__S1__S1__S1_S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * The config given here supplies strideSize, strideCount, time, localAffinity,
     * localAffinityMap and spinLoopStyle, which internalRun and the worker threads read.
     */
    public L1_S2__S1__S1__S1_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-instance API check runs before the batch resource check, so an exception from an
     * actor or from arbiter shows up on one instance first; both checks record their outcomes into
     * the same cnt.
     */
    public void sanityCheck(Counter<LLL_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }
    
    /**
     * Runs actor1 once on s and passes it r, the only actor here that takes the result object;
     * purge drops the references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S1__S1_S2_Test t;
        L1_S2__S1__S1__S1_S2_Test s;
        LLL_Result r;
        
        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1__S1_S2_Test t, L1_S2__S1__S1__S1_S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        public void internalRun() {
            s.actor1(r);
        }
        
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    
    /**
     * Runs actor2 once on the shared instance; actor2 takes no result argument, so r is held only
     * so that purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S1__S1_S2_Test t;
        L1_S2__S1__S1__S1_S2_Test s;
        LLL_Result r;
        
        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1__S1_S2_Test t, L1_S2__S1__S1__S1_S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        public void internalRun() {
            s.actor2();
        }
        
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    
    /**
     * Runs actor3 once on the shared instance; like actor2, it does not touch r.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S1__S1_S2_Test t;
        L1_S2__S1__S1__S1_S2_Test s;
        LLL_Result r;
        
        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1__S1_S2_Test t, L1_S2__S1__S1__S1_S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        public void internalRun() {
            s.actor3();
        }
        
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    
    /**
     * Runs actor4 once on the shared instance; like actor2 and actor3, it does not touch r.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1__S1__S1_S2_Test t;
        L1_S2__S1__S1__S1_S2_Test s;
        LLL_Result r;
        
        public EvbelixThread_APICheck_actor4(L1_S2__S1__S1__S1_S2_Test t, L1_S2__S1__S1__S1_S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        public void internalRun() {
            s.actor4();
        }
        
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    
    /**
     * All four threads share one test instance and one result, so the actors really do race on the
     * same state. Joining in order 1 to 4 and checking throwable after each join means the first
     * failure found in that order is rethrown and arbiter is never reached.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> cnt) throws Throwable {
        L1_S2__S1__S1__S1_S2_Test test = new L1_S2__S1__S1__S1_S2_Test();
        LLL_Result res = new LLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, res);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, res);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, res);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, res);
        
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
        
        // arbiter runs only after all four joins, and join makes every actor's writes visible to
        // this thread before the result is judged and counted once.
        test.arbiter(res);
        cnt.record(res, 1);
        
    }
    
    /**
     * Runs actor1 over the first size slots and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop, which runWith adds to results[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S1__S1_S2_Test[] ss;
        LLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1__S1_S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        public long internalRun() {
            long startAmount = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAmount;
        }
        
        /**
         * Slot i pairs ss[i] with rs[i]. runWith passes size equal to both array lengths, so every
         * slot is visited once.
         */
        private void evbelix_check_actor1(L1_S2__S1__S1__S1_S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }
        
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
        
    }
    
    /**
     * Same shape as the actor1 check, but it calls actor2, which takes no result argument, so rs
     * is only carried along and cleared.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S1__S1_S2_Test[] ss;
        LLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1__S1_S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        public long internalRun() {
            long startAmount = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAmount;
        }
        
        private void evbelix_check_actor2(L1_S2__S1__S1__S1_S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }
        
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
        
    }
    
    /**
     * Same as the actor2 check, but it calls actor3 on each slot.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S1__S1_S2_Test[] ss;
        LLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1__S1_S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        public long internalRun() {
            long startAmount = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAmount;
        }
        
        private void evbelix_check_actor3(L1_S2__S1__S1__S1_S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }
        
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
        
    }
    
    /**
     * Same as the actor2 check, but it calls actor4 on each slot.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S1__S1_S2_Test[] ss;
        LLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1__S1_S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        public long internalRun() {
            long startAmount = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAmount;
        }
        
        private void evbelix_check_actor4(L1_S2__S1__S1__S1_S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }
        
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
        
    }
    
    /**
     * Estimator passed to config.adjustStrideCount. Each runWith call runs a full concurrent batch
     * of the given size and records its outcomes into cnt, so these trials are tallied along with
     * the API check.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> cnt;
        
        public TestResourceEstimator(Counter<LLL_Result> cnt) {
            this.cnt = cnt;
        }
        
        /**
         * results is accumulated with +=, not assigned: results[0] collects allocated-byte amounts
         * and results[1] collects elapsed nanoseconds, so repeated calls add up in the caller's
         * array.
         */
        public void runWith(int tests, long[] results) {
            long start = System.nanoTime();
            long startAmount = AllocProfileSupport.getAllocatedBytes();
            
            // Fresh instances for every call, so no state carries over from an earlier batch; with
            // tests = 1000 there are 1000 test objects and 1000 results.
            L1_S2__S1__S1__S1_S2_Test[] ss = new L1_S2__S1__S1__S1_S2_Test[tests];
            LLL_Result[] rs = new LLL_Result[tests];
            for (int c = 0; c < tests; c++) {
                L1_S2__S1__S1__S1_S2_Test test = new L1_S2__S1__S1__S1_S2_Test();
                rs[c] = new LLL_Result();
                ss[c] = test;
            }
            
            // All four threads share the same ss and rs arrays, so slot c is worked on by every
            // actor at once, as in the timed run.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, tests);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, tests);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, tests);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, tests);
            
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            
            // Each join has its own try: if the join is interrupted, that thread's allocation
            // delta is not added and its purge is skipped, but the remaining threads are still
            // joined.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }
            
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }
            
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { }
            
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) { }
            
            // Judging starts only after every thread has been joined, so arbiter sees all the
            // actors' writes for each slot.
            for (int c = 0; c < tests; c++) {
                ss[c].arbiter(rs[c]);
            }
            
            // Recording is a separate pass after all arbiter calls; each slot counts once.
            for (int c = 0; c < tests; c++) {
                cnt.record(rs[c], 1);
            }
            
            // The end readings are taken after recording, so results[1] covers allocation, the
            // concurrent run, arbitration and counting.
            long end = System.nanoTime();
            long endAmount = AllocProfileSupport.getAllocatedBytes();
            
            // The whole-batch allocation delta is added to results[0] on top of the per-thread
            // deltas already added above.
            results[0] += (endAmount - startAmount);
            results[1] += (end - start);
        }
    }
    
    /**
     * Binds a new estimator to cnt and passes it to config.adjustStrideCount, which decides how to
     * call runWith.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }
    
    /**
     * Volatile because each worker reads it at the start of every round, and whichever worker wins
     * tryStartUpdate stores a replacement that the other workers must see on their next read.
     */
    volatile WorkerSync workerSync;
    
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // Slot count for the run; for example strideSize 100 and strideCount 50 give 5000 slots,
        // which each worker walks as 50 strides of 100.
        int tests = config.strideSize * config.strideCount;
        
        L1_S2__S1__S1__S1_S2_Test[] ss = new L1_S2__S1__S1__S1_S2_Test[tests];
        LLL_Result[] rs = new LLL_Result[tests];
        for (int c = 0; c < tests; c++) {
            L1_S2__S1__S1__S1_S2_Test test = new L1_S2__S1__S1__S1_S2_Test();
            rs[c] = new LLL_Result();
            ss[c] = test;
        }
        
        // Four parties, one per worker; the first sync is built with false, so the first round is
        // not marked as stopping.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start so that any WorkerSync a worker builds for a following
        // round receives false until the timed sleep ends.
        control.stopping = false;
        
        // Binding the launching thread is best effort: any exception from tryBind is swallowed and
        // the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Cannot bind, ignore this
            }
        }
        
        // Every worker gets the same ss and rs arrays; the third argument is null for all four.
        ArrayList<CounterThread<LLL_Result>> list = new ArrayList<CounterThread<LLL_Result>>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        
        for (CounterThread<LLL_Result> t : list) {
            t.start();
        }
        
        // With time 0 or less the sleep is skipped and stopping is raised right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers do not read this flag directly; it is passed into the next WorkerSync a worker
        // builds at the end of a round, and a worker exits only when the sync it holds reports
        // stopping.
        control.stopping = true;
        
        // The list is returned straight after the flag is raised, without joining the threads.
        return list;
        
    }
    
    /**
     * Final consume for one worker: part 0 to 3 picks the index range [part*size/4,
     * (part+1)*size/4), judges and records those slots, and leaves them unreset because no further
     * round follows. With size 10 the ranges are 0-2, 2-5, 5-7 and 7-10, so integer division
     * covers every index exactly once with no overlap.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> cnt, L1_S2__S1__S1__S1_S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1__S1_S2_Test s, final int size, final int part) {
        int pSize = 4;
        int begin = (part)   * size / pSize;
        int end   = (part+1) * size / pSize;
        for (int i = begin; i < end; i++) {
            LLL_Result r = rs[i];
            ss[i].arbiter(r);
            cnt.record(r, 1);
        }
    }
    
    /**
     * Same quarter split as the final consume. After judging and recording, it nulls the test
     * fields x1 and x2 and the result fields r1 to r3, so the next round begins every slot from
     * null state.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> cnt, L1_S2__S1__S1__S1_S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1__S1_S2_Test s, final int size, final int part) {
        int pSize = 4;
        int begin = (part)   * size / pSize;
        int end   = (part+1) * size / pSize;
        for (int i = begin; i < end; i++) {
            LLL_Result r = rs[i];
            L1_S2__S1__S1__S1_S2_Test g = ss[i];
            g.arbiter(r);
            // The reset comes after arbiter, which reads this slot's state, and the result fields
            // are cleared only after record, so the values counted are the ones arbiter just
            // produced.
            g.x1 = null;
            g.x2 = null;
            cnt.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }
    /**
     * Worker for actor1. It is an inner class so it can read the enclosing runner's config,
     * control and the volatile workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        L1_S2__S1__S1__S1_S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S1__S1_S2_Test test;
        
        public EvbelixThread_actor1(L1_S2__S1__S1__S1_S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1__S1_S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Repeats rounds until the WorkerSync read at the start of a round reports stopping, and
         * returns the Counter holding every outcome this worker judged in its quarter.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            L1_S2__S1__S1__S1_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            // Same formula as in internalRun, so the stride loop covers exactly the arrays that
            // internalRun allocated.
            int totalTests = config.strideSize * config.strideCount;
            int preStride = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<LLL_Result>();
            
            // Worker n binds to localAffinityMap[n - 1]; this one uses index 0.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            while (true) {
                // Read once per round so that every checkpoint wait and the stop test use the same
                // sync, even if another worker has already stored a new one.
                WorkerSync sync = workerSync;
                int currentCheckpoint = 0;
                
                // The checkpoint value grows by 4, the number of workers, after each stride; with
                // strideCount 3 the values are 4, 8 and 12, and all four workers pass that same
                // sequence to the shared sync.
                for (int c = 0; c < totalTests; c+=preStride) {
                    evbelix_stride_actor1(c, c+preStride);
                    currentCheckpoint += 4;
                    sync.awaitCheckpoint(currentCheckpoint);
                }
                
                // When stopping, the last round is judged without resetting and this worker's
                // Counter is returned.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalTests, 0);
                    return cnt;
                }
                
                // Quarter 0 belongs to this worker; the other three workers judge and reset
                // quarters 1 to 3.
                evbelix_consume_reinit(cnt, ss, rs, null, totalTests, 0);
                
                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, carrying the current control.stopping. Every worker then calls
                // postUpdate before the next round reads workerSync again.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        /**
         * Runs actor1 on slots [from, to) and passes each slot its matching result.
         */
        private void evbelix_stride_actor1(final int from, final int to) {
            L1_S2__S1__S1__S1_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1__S1__S1_S2_Test s = ss[c];
                LLL_Result r = rs[c];
                int evt = r.evbelix_trap;
                s.actor1(r);
            }
        }
        
        /**
         * Clears the array and test references.
         */
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
        
    }
    /**
     * Worker for actor2: identical round structure to the actor1 worker, but it binds to affinity
     * index 1 and judges quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        L1_S2__S1__S1__S1_S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S1__S1_S2_Test test;
        
        public EvbelixThread_actor2(L1_S2__S1__S1__S1_S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1__S1_S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        /**
         * Same loop as the actor1 worker; only the actor called, the affinity index and the
         * partition index differ.
         */
        private Counter<LLL_Result> evbelix_iteration_actor2() {
            L1_S2__S1__S1__S1_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            int totalTests = config.strideSize * config.strideCount;
            int preStride = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<LLL_Result>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            while (true) {
                WorkerSync sync = workerSync;
                int currentCheckpoint = 0;
                
                for (int c = 0; c < totalTests; c+=preStride) {
                    evbelix_stride_actor2(c, c+preStride);
                    currentCheckpoint += 4;
                    sync.awaitCheckpoint(currentCheckpoint);
                }
                
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalTests, 1);
                    return cnt;
                }
                
                evbelix_consume_reinit(cnt, ss, rs, null, totalTests, 1);
                
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        /**
         * Calls actor2 on slots [from, to); rs is not used because actor2 takes no result.
         */
        private void evbelix_stride_actor2(final int from, final int to) {
            L1_S2__S1__S1__S1_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1__S1__S1_S2_Test s = ss[c];
                s.actor2();
            }
        }
        
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
        
    }
    /**
     * Worker for actor3: binds to affinity index 2 and judges quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        L1_S2__S1__S1__S1_S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S1__S1_S2_Test test;
        
        public EvbelixThread_actor3(L1_S2__S1__S1__S1_S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1__S1_S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        /**
         * Same loop as the actor1 worker, with affinity index and partition index 2.
         */
        private Counter<LLL_Result> evbelix_iteration_actor3() {
            L1_S2__S1__S1__S1_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            int totalTests = config.strideSize * config.strideCount;
            int preStride = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<LLL_Result>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            
            while (true) {
                WorkerSync sync = workerSync;
                int currentCheckpoint = 0;
                
                for (int c = 0; c < totalTests; c+=preStride) {
                    evbelix_stride_actor3(c, c+preStride);
                    currentCheckpoint += 4;
                    sync.awaitCheckpoint(currentCheckpoint);
                }
                
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalTests, 2);
                    return cnt;
                }
                
                evbelix_consume_reinit(cnt, ss, rs, null, totalTests, 2);
                
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        /**
         * Calls actor3 on slots [from, to) without a result argument.
         */
        private void evbelix_stride_actor3(final int from, final int to) {
            L1_S2__S1__S1__S1_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1__S1__S1_S2_Test s = ss[c];
                s.actor3();
            }
        }
        
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
        
    }
    /**
     * Worker for actor4: binds to affinity index 3 and judges the last quarter, which ends at
     * totalTests.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        L1_S2__S1__S1__S1_S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1__S1__S1_S2_Test test;
        
        public EvbelixThread_actor4(L1_S2__S1__S1__S1_S2_Test[] ss, LLL_Result[] rs, L1_S2__S1__S1__S1_S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        /**
         * Same loop as the actor1 worker, with affinity index and partition index 3.
         */
        private Counter<LLL_Result> evbelix_iteration_actor4() {
            L1_S2__S1__S1__S1_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            int totalTests = config.strideSize * config.strideCount;
            int preStride = config.strideSize;
            Counter<LLL_Result> cnt = new Counter<LLL_Result>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            
            while (true) {
                WorkerSync sync = workerSync;
                int currentCheckpoint = 0;
                
                for (int c = 0; c < totalTests; c+=preStride) {
                    evbelix_stride_actor4(c, c+preStride);
                    currentCheckpoint += 4;
                    sync.awaitCheckpoint(currentCheckpoint);
                }
                
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalTests, 3);
                    return cnt;
                }
                
                evbelix_consume_reinit(cnt, ss, rs, null, totalTests, 3);
                
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        /**
         * Calls actor4 on slots [from, to) without a result argument.
         */
        private void evbelix_stride_actor4(final int from, final int to) {
            L1_S2__S1__S1__S1_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1__S1__S1_S2_Test s = ss[c];
                s.actor4();
            }
        }
        
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
        
    }
    
}
