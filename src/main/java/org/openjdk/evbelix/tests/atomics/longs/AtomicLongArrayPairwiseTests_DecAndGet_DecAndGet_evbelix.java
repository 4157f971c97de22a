/*
 * Runs a two-actor concurrency test: actor1 and actor2 of DecAndGet_DecAndGet are applied to the
 * same state objects from two threads, and each outcome is tallied in a Counter of JJ_Result.
 * sanityCheck first runs both actors once on one shared state, then measures allocation and time
 * over batches through a ResourceEstimator. internalRun fills len state and result slots and
 * starts one worker per actor. Each worker sweeps the slots stride by stride and meets the other
 * at WorkerSync checkpoints after each stride. After each full sweep, every worker records and
 * resets its half of the slots, and the shared volatile workerSync is swapped for a fresh one
 * until a stopping flag, set after config.time milliseconds, ends the loop.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.Objects;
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

public final class AtomicLongArrayPairwiseTests_DecAndGet_DecAndGet_evbelix extends Runner<JJ_Result> {
    /**
     * Read by both workers at the start of every round and replaced by whichever worker wins
     * tryStartUpdate; it is volatile so the other worker sees the new instance on its next read.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_DecAndGet_DecAndGet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an actor that throws fails the run
        // before any batch is timed.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the objects it was built with; the API check pairs it with the actor2
     * thread on the very same test, state and result.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_DecAndGet t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_DecAndGet t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            t.actor1(s, r);
        }
        @Override
        public void purge() {
            // Drops references after the join so the objects are not kept reachable through the
            // finished thread.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_DecAndGet t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_DecAndGet t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            t.actor2(s, r);
        }
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Builds one test, one state and one result, runs both actors on them in parallel, and records
     * the single outcome with weight 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_DecAndGet t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_DecAndGet();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        a0.join();
        // Each thread is joined before its throwable is read, and an actor's exception is
        // rethrown, so nothing is recorded for a failing pair.
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every slot of a prepared batch and returns the bytes allocated meanwhile,
     * as the difference of two getAllocatedBytes readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }
    
        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Each check thread has its own test instance, but both share the ss and rs arrays, so
            // at every index c the two actors act on the same state.
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_DecAndGet t = new AtomicLongArrayPairwiseTests.DecAndGet_DecAndGet();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 check thread but calls actor2, supplying the other half of each pair on
     * the shared batch.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }
    
        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_DecAndGet t = new AtomicLongArrayPairwiseTests.DecAndGet_DecAndGet();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Measures one batch of size paired actor runs; runWith adds bytes to cnts[0] and elapsed
     * nanoseconds to cnts[1], on top of whatever the caller already holds there.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;
        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_DecAndGet t = new AtomicLongArrayPairwiseTests.DecAndGet_DecAndGet();
            // make sure to separate states:
            for (int c = 0; c < size; c++) {
                // Every index gets its own state and result, so pairs at different indices never
                // touch the same objects; only the two actors at one index share them.
                AtomicLongArrayPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // An interrupted join skips that actor's byte count and purge and moves on, so the
            // batch is still recorded.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
                // Continue.
            }
            try {
                a1.join();
                // cnts[0] receives each actor's own allocation here and later the allocation
                // measured across the whole call, which includes setup and recording.
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // Continue.
            }
            // record results
            for (int c = 0; c < size; c++) {
                // Every slot's outcome counts once, so a batch of size 100 adds 100 records to the
                // counter.
                counter.record(lr[c], 1);
            }
            // The time stamp is taken after recording, so cnts[1] covers setup, both actor runs
            // and the counting.
            long time2 = System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // Outcomes of any batch run through this estimator land in the same counter as the API
        // check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_DecAndGet test = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_DecAndGet();
    
        // Both workers index the same arrays of len slots; with strideSize 4 and strideCount 3,
        // len is 12 and each sweep takes three strides of four slots.
        int len = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
    
        // The first WorkerSync is built with stopping false, so the first round always ends in
        // consume_reinit even when config.time is zero.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
    
        if (config.localAffinity) {
            try {
                // Binding failures are swallowed, so the run continues unpinned.
                AffinitySupport.tryBind();
            } catch (Exception ignored) {}
        }
    
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
    
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
    
        // With time 0 or less there is no sleep and stopping is set at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ignored) {}
        }
    
        // Workers do not read this flag directly; it reaches them only when a worker next builds a
        // WorkerSync. Each worker therefore completes at least the round in progress and one more
        // sweep before it returns.
        control.stopping = true;
    
        return threads;
    }

    /**
     * Last-pass variant of evbelix_consume_reinit: records this actor's half and leaves the state
     * untouched.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_DecAndGet test, int len, int a) {
        // Splits the len slots by actor index a. For len 7, actor 0 gets left 0 to right 3 and
        // actor 1 gets 3 to 7, so the halves meet without overlap or gap even for odd lengths.
        int left  = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }
    /**
     * Records this actor's half of the outcomes and prepares those slots for the next sweep; it
     * runs after the sweep's last awaitCheckpoint.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_DecAndGet test, int len, int a) {
        int left  = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = ls[c];
            // Each slot gets a newly constructed state instead of being reset in place.
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S();
            // Recording comes before the zeroing below; reversing the two would count every
            // outcome as zeros.
            cnt.record(r, 1);
            // Result objects are reused across rounds, so both fields are cleared here.
            r.r1 = 0;
            r.r2 = 0;
        }
    }
    /**
     * An inner rather than static class, because its loop reads config, control and the runner's
     * workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_DecAndGet test;
        public EvbelixThread_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_DecAndGet test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
    
        /**
         * Repeats rounds: it sweeps all strides with a checkpoint after each. Then it either
         * records its final half and returns, or records, reinitialises and moves to a fresh
         * WorkerSync.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
        
            if (config.localAffinity) {
                // Pins this worker to entry 0 of the affinity map; actor2 uses entry 1.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
        
            while (true) {
                // The sync is read once per round, so the checkpoints, the stopping test and the
                // update all use one instance even after the field is replaced.
                WorkerSync sync = workerSync;
                int check = 0;
            
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // Steps by 2 per stride, matching the 2 given to the WorkerSync constructor;
                    // with three strides, both workers wait on 2, 4 and 6 in turn.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
            
                if (sync.stopping) {
                    // Index 0 selects slots below len/2, so each slot is recorded by exactly one
                    // worker.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
            
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
            
                // Both workers call this; the one that gets true publishes the next WorkerSync,
                // copying control.stopping as it is at that moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
            
                // Called whether or not this worker built the new sync, before the loop reads
                // workerSync again.
                sync.postUpdate();
            }
        }
    
        /**
         * Runs actor1 on slots start through end minus one; actor2 runs the same range on the same
         * objects concurrently.
         */
        private void evbelix_stride_actor1(int start, int end) {
            // Fields are copied to locals once per stride rather than read on every iteration.
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_DecAndGet lt = test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                // A null state slot fails here with NullPointerException before the actor runs.
                Objects.requireNonNull(s);
                int trap_s = 256;
                lt.actor1(s, r);
            }
        }
        @Override
        public void purge() {
            // Clears the arrays and test so they are not held by the thread object, which
            // internalRun hands back to its caller.
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Mirrors the actor1 worker, using actor2, affinity map entry 1 and the upper half of the
     * slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_DecAndGet test;
        public EvbelixThread_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_DecAndGet test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
    
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
        
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
        
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
            
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
            
                if (sync.stopping) {
                    // Index 1 selects slots from len/2 up to len.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }
            
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
            
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
            
                sync.postUpdate();
            }
        }
    
        /**
         * Covers the same range as actor1 for each stride, so at every index c both actors work on
         * ls[c] and lr[c].
         */
        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_DecAndGet lt = test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 256;
                lt.actor2(s, r);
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
