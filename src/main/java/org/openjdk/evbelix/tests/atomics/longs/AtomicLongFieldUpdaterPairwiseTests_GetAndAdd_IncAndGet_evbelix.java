/*
 * Stress-runs a two-actor test in which actor1 and actor2 of a GetAndAdd_IncAndGet instance act on
 * shared S objects and write into JJ_Result objects, then tallies how often each result outcome
 * appears. sanityCheck first runs the actors once on fresh threads so exceptions surface, then
 * hands a resource estimator to the config for stride sizing. internalRun allocates len =
 * strideSize * strideCount state/result pairs, starts one worker per actor, sleeps for the
 * configured time and raises control.stopping. Workers walk the arrays stride by stride in step
 * through a shared volatile WorkerSync that is replaced after each full pass, recording and
 * resetting their own half of the results between passes.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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
 * Runner specialised for JJ_Result; outcome counts are kept per worker in the Counter each worker
 * thread returns.
 */
@SuppressWarnings("all")
public final class AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_IncAndGet_evbelix extends Runner<JJ_Result> {
    
    /**
     * Synchronizer for the current pass. It is volatile because whichever worker wins
     * tryStartUpdate replaces it, and the other worker must see the new instance when it re-reads
     * this field at the top of its loop.
     */
    volatile WorkerSync workerSync;
    
    public AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_IncAndGet_evbelix(ForkedTestConfig config) {
        super(config);
    }
    
    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        // The API check runs before the resource check, so an actor that throws fails the run
        // before any stride sizing starts.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }
    
    /**
     * Calls actor1 once on the given test, state and result; purge drops the references after the
     * join so the objects can be collected.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_IncAndGet t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;
        
        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_IncAndGet t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        public void internalRun() {
            t.actor1(s, r);
        }
        
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    
    /**
     * Counterpart of the actor1 wrapper that calls actor2 on the same objects.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_IncAndGet t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;
        
        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_IncAndGet t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        
        public void internalRun() {
            t.actor2(s, r);
        }
        
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_IncAndGet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_IncAndGet();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        // Both actors start before either is joined so they can overlap on the single S; each
        // throwable is rethrown right after its own join, so a failure in actor1 is reported
        // before actor2's is examined.
        a0.start();
        a1.start();
        a0.join();
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        // The single outcome is recorded with a count of 1, so the sanity pass adds one sample to
        // the counter.
        cnt.record(r, 1);
    }
    
    /**
     * Runs actor1 over every index of the shared arrays and returns the byte difference
     * AllocProfileSupport reports across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }
        
        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Each resource-check thread builds its own test instance instead of sharing one.
            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_IncAndGet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_IncAndGet();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }
        
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Same as the actor1 resource thread, but calls actor2 over the same arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }
        
        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_IncAndGet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_IncAndGet();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }
        
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Runs one trial of a given size: cnts[0] accumulates allocated bytes and cnts[1] elapsed
     * nanoseconds, both added to what is already there so repeated calls sum up.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> cnt;
        
        public TestResourceEstimator(Counter<JJ_Result> cnt) {
            this.cnt = cnt;
        }
        
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_IncAndGet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_IncAndGet();
            // Every slot gets its own S and result before the threads start, so both actor threads
            // see fully populated arrays of the same length.
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            try {
                // cnts[0] receives each actor thread's own allocation delta and later the calling
                // thread's delta over the whole method; with thread deltas 800 and 900 and a
                // caller delta of 4000, cnts[0] grows by 5700.
                a0.join(); cnts[0] += a0.result(); a0.purge();
            } catch (InterruptedException ex) { }
            try {
                a1.join(); cnts[0] += a1.result(); a1.purge();
            } catch (InterruptedException ex) { }
            // Results are recorded only after both joins, so each counted result holds the writes
            // of both actors.
            for (int c = 0; c < size; c++) {
                cnt.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }
    
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        // adjustStrideCount drives runWith; every result from those trial runs goes into the same
        // counter the API check used.
        this.config.adjustStrideCount(new TestResourceEstimator(cnt));
    }
    
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_IncAndGet test = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_IncAndGet();
        // For example, strideSize 100 and strideCount 4 give 400 pairs, which each worker walks in
        // four strides of 100.
        int len = this.config.strideSize * this.config.strideCount;
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // The first synchronizer starts with stopping false and two parties, one per actor.
        workerSync = new WorkerSync(false, 2, this.config.spinLoopStyle);
        // Reset before the workers start, because later synchronizers copy control.stopping when a
        // worker replaces workerSync.
        control.stopping = false;
        if (this.config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception iae) {  }
        }
        ArrayList<CounterThread<JJ_Result>> ts = new ArrayList<CounterThread<JJ_Result>>(2); // populate with workers
        ts.add(new EvbelixThread_actor1(ls, lr, test));
        ts.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : ts) {
            t.start();
        }
        // A time of zero or less skips the sleep, and stopping is raised right after the workers
        // start.
        if (this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException e) {
                // continue testing
            }
        }
        // Workers never read this flag directly; it takes effect through the next WorkerSync a
        // worker builds from control.stopping.
        control.stopping = true;
        return ts;
    }
    
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_IncAndGet test, int len, int actor) {
        // Splits [0, len) between the two actors: with len 7, actor 0 takes indices 0 to 2 and
        // actor 1 takes 3 to 6; the shared boundary (len * 1) / 2 means no index is skipped or
        // counted twice.
        int left = (len * actor) / 2;
        int right = (len * (actor + 1)) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            // The final pass only records; nothing is reset because no further round follows.
            cnt.record(r, 1);
        }
    }
    
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_IncAndGet test, int len, int actor) {
        // Uses the same split as evbelix_ni_consume_final, so each result is recorded by exactly
        // one worker.
        int left = (len * actor) / 2;
        int right = (len * (actor + 1)) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            // Only this worker's half gets fresh S objects, and the other worker replaces the
            // other half, so every slot starts the next pass from a new state; each result is
            // recorded before r1 and r2 are zeroed for reuse.
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            { cnt.record(r, 1); r.r1 = 0; r.r2 = 0; }
        }
    }
    
    /**
     * Worker for actor1, bound to the first affinity slot when local affinity is on; it returns a
     * Counter holding the outcomes from the lower half of the arrays.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_IncAndGet test;
        
        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_IncAndGet test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            // cnt lives across all passes, so the returned counter sums every round this worker
            // recorded.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> cnt = new Counter<JJ_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                // check grows by 2 per stride, matching the two parties; both workers produce the
                // same sequence 2, 4, 6 and so on, so they hand awaitCheckpoint the same values
                // after each stride.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // The flag is read from the sync captured at the top of this pass, so both workers
                // decide on the same synchronizer's value for the same pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
                }
                // Only a worker for which tryStartUpdate returns true builds the next
                // synchronizer, and it is stored in the volatile field before postUpdate is called
                // on the old one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        /**
         * Applies actor1 to each index in [start, end), copying the fields into locals once per
         * stride rather than per element.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_IncAndGet lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor1(s, r);
            }
        }
        
        /**
         * Drops the arrays and test so they can be collected once the worker is done.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    
    /**
     * Mirror of the actor1 worker for actor2: it binds to affinity slot 1 and passes actor index
     * 1, so it records and resets the upper half of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_IncAndGet test;
        
        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_IncAndGet test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            // Same len and stride as the actor1 worker, so both walk the same number of strides
            // and reach the same checkpoints.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> cnt = new Counter<JJ_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // Stopping or not is read from the same captured sync the actor1 worker uses for
                // this pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
                }
                // Whichever worker wins tryStartUpdate installs the next synchronizer; the other
                // keeps using the current one until the loop re-reads the field.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        /**
         * Applies actor2 to each index in [start, end) of the same arrays the actor1 worker walks.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_IncAndGet lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor2(s, r);
            }
        }
        
        /**
         * Drops the arrays and test so they can be collected once the worker is done.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    
}
