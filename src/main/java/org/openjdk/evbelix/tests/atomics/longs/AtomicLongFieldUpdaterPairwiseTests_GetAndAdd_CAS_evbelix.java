/*
 * Runs the AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS test under this harness: two actor
 * threads call actor1 and actor2 on the same array of S objects, and each index is paired with one
 * JJ_Result. sanityCheck first runs both actors once on a single state, then hands a
 * TestResourceEstimator to the config to size the strides. internalRun builds strideSize ×
 * strideCount entries, starts both actor threads, sleeps config.time milliseconds and then raises
 * control.stopping. Each actor loops in rounds over all strides and meets the other at WorkerSync
 * checkpoints, then counts and resets its own half of the entries. A fresh WorkerSync carries the
 * stop flag into the next round, which ends the loop.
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
 * A Runner typed on JJ_Result: each actor tallies JJ_Result values, with a count, into its own
 * Counter.
 */
public final class AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix extends Runner<JJ_Result> {


    /**
     * The round barrier shared by both actor threads. It is volatile because an actor replaces it
     * between rounds, and the other actor must read the new object at the start of its next round.
     */
    volatile WorkerSync workerSync;
    public AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix(ForkedTestConfig config) {
        super(config);
        
    }
    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable { 
        // The single-shot API check runs first, so an exception thrown by actor code reaches the
        // caller before any stride sizing is done.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }
    
    /**
     * Runs actor1 once on the shared state; purge clears the fields after the thread is joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;
    
        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    
    /**
     * Runs actor2 once, on the same objects that actor 1 received.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;
    
        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        final AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS();
        // Both threads get the same S and JJ_Result, so actor1 and actor2 race on one state
        // exactly once.
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        thread1.start();
        thread2.start();
        // Each thread is joined before its throwable is read, and any captured failure is rethrown
        // to the caller of sanityCheck.
        thread1.join();
        if (thread1.throwable() != null) throw thread1.throwable();
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) throw thread2.throwable();
        thread2.purge();
        // The single observed result is recorded with count 1 into the caller's counter.
        cnt.record(r, 1);
    }
        
    /**
     * Allocation probe for the resource estimate. It returns the byte difference reported across
     * one pass of actor1 over all size entries.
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
    
        @Override
        public long internalRun() {
            // The readings bracket only the actor loop, so thread start-up is outside the
            // difference; for example, readings of 1000 and 1640 give 640.
            long beforeBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long afterBytes = AllocProfileSupport.getAllocatedBytes();
            return (afterBytes - beforeBytes);
        }
    
        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Uses its own GetAndAdd_CAS instance, not one shared with the actor2 thread.
            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS();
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
     * Same probe as for actor 1, but calling actor2 on the same ss and rs arrays.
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
    
        @Override
        public long internalRun() {
            long beforeBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long afterBytes = AllocProfileSupport.getAllocatedBytes();
            return (afterBytes - beforeBytes);
        }
    
        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS();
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
     * Measures one trial of a given size: it fills size fresh S and JJ_Result pairs, runs both
     * actors over them, records every result, and adds bytes to cnts[0] and nanoseconds to
     * cnts[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
    
        final Counter<JJ_Result> counter;
    
        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }
    
        @Override
        public void runWith(int size, long[] cnts) {
            // These readings are taken before the arrays are allocated, so the totals include
            // building them.
            long t1 = System.nanoTime();
            long b1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS test = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS();
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            thread1.start();
            thread2.start();
            // An interrupted join skips that thread's result and purge, and execution moves on to
            // the next step.
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
            
            }
            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
            
            }
            // Results are recorded only after both joins, so each JJ_Result holds what both actors
            // wrote to it.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1L);
            }
            long t2 = System.nanoTime();
            long b2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] also gets the whole-run byte difference on top of the per-actor differences
            // added above. cnts[1] gets the elapsed nanoseconds; for example, t1=5000 and t2=9000
            // adds 4000.
            cnts[0] += (b2 - b1);
            cnts[1] += (t2 - t1);
        }
        
    }
    
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        // adjustStrideCount receives the estimator and decides the sizes that runWith is called
        // with; every result that runWith records lands in cnt.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }
        
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        // One test instance is shared by both actor threads.
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS _jc_test = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS();
        // For example, strideSize 4 and strideCount 3 give 12 slots, which each actor walks in 3
        // strides of 4.
        int _jc_len = config.strideSize * config.strideCount;
        AtomicLongFieldUpdaterPairwiseTests.S[] _jc_ls = new AtomicLongFieldUpdaterPairwiseTests.S[_jc_len];
        JJ_Result[] _jc_lr = new JJ_Result[_jc_len];
    
        for (int c = 0; c < _jc_len; c++) {
            _jc_ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S();
            _jc_lr[c] = new JJ_Result();
        }
        // The barrier for the first round is built with false, in the place where later rounds
        // pass control.stopping.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // With localAffinity set, the launching thread tries to bind itself; any exception is
        // ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
        // shut up and leave
            }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(_jc_ls, _jc_lr, _jc_test));
        threads.add(new EvbelixThread_actor2(_jc_ls, _jc_lr, _jc_test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // A zero or negative time skips the sleep, so stopping is raised right after the threads
        // start; an interrupted sleep ends the wait early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // The actors do not stop at once. The flag is copied into the next WorkerSync an actor
        // builds, and both leave at the end of the first round run under a barrier built after
        // this point.
        control.stopping = true;
        // The threads are returned while still running.
        return threads;
    }
    /**
     * Final tally for one actor: it records that actor's half of the results and resets nothing.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS test, int len, int actor) {
        // For len 5, actor 0 takes [0,2) and actor 1 takes [2,5). An odd length gives the extra
        // slot to actor 1, and every index falls in exactly one half.
        int left = (actor * len) / 2;
        int right = ((actor + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }
    
    /**
     * Same split as evbelix_ni_consume_final, so each actor only writes its own entries and the
     * two never touch the same S or JJ_Result.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS test, int len, int actor) {
        int left = (actor * len) / 2;
        int right = ((actor + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            // Each slot in this half gets a fresh S, so the next round starts from new field
            // state.
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            // record is called before r1 and r2 are zeroed, so it sees the values this round
            // produced; the zeroing then readies the JJ_Result for reuse.
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Actor 1 worker: it runs actor1 across every entry, stride by stride and round after round,
     * and owns the lower half of the entries for counting and reset.
     */
    public class EvbelixThread_actor1 extends CounterThread <JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS test;
    
        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
    
        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
    
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            // Reads the same strideSize and strideCount values that internalRun used to size the
            // arrays.
            int len = AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix.this.config.strideSize * AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix.this.config.strideCount;
            int stride = AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix.this.config.strideSize;
            Counter<JJ_Result> cnt = new Counter<>();
    
            if (AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix.this.config.localAffinity) {
                // Binds this thread to the first affinity slot; actor 2 uses the second.
                AffinitySupport.bind(AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix.this.config.localAffinityMap[0]);
            }
            CHUNK_LOOP: while (true) {
                // The barrier is read once per round, so a replacement published mid-round takes
                // effect only in the next round.
                WorkerSync sync = AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix.this.workerSync;
                int actionCount = 0;
                // Each stride covers [base, base+stride). Because len is strideSize times
                // strideCount, the last stride ends exactly at len.
                for (int base = 0; base < len; base += stride) {
                    evbelix_stride_actor1(base, base + stride);
                    // Both actors pass the same values 2, 4, 6, … after each stride, so their
                    // checkpoints line up stride for stride; with 3 strides the last value is 6.
                    actionCount += 2;
                    sync.awaitCheckpoint(actionCount);
                }
                // The stop check comes after a full pass, so the results of the last round go to
                // evbelix_ni_consume_final and are not reset.
                if (sync.stopping) {
                    break CHUNK_LOOP;
                }
                // Counts and resets only actor index 0's range, the lower half of the entries.
                AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix.evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
                // When tryStartUpdate returns true, this thread publishes a fresh WorkerSync
                // carrying the current control.stopping. postUpdate is called on the old barrier
                // in either case.
                if (sync.tryStartUpdate()) {
                    AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix.this.workerSync = new WorkerSync(AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix.this.control.stopping, 2, AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Counts the lower half of the final round's results.
            AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix.evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
            return cnt;
        }
    
        /**
         * Calls actor1 on each index in [left, right), with the fields cached in locals for the
         * loop.
         */
        private void evbelix_stride_actor1(int left, int right) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = left; c < right; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int ct = r.evbelix_trap;
                long t = s.v;
                lt.actor1(s, r);        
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
     * Actor 2 worker: it mirrors actor 1 but calls actor2 and owns the upper half of the entries.
     */
    public class EvbelixThread_actor2 extends CounterThread <JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS test;
    
        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS test) {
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
            int len = AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix.this.config.strideSize * AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix.this.config.strideCount;
            int stride = AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix.this.config.strideSize;
            Counter<JJ_Result> cnt = new Counter<>();
    
            if (AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix.this.config.localAffinity) {
                // Binds this thread to the second affinity slot.
                AffinitySupport.bind(AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix.this.config.localAffinityMap[1]);
            }
            CHUNK_LOOP: while (true) {
                WorkerSync sync = AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix.this.workerSync;
                int actionCount = 0;
                for (int base = 0; base < len; base += stride) {
                    evbelix_stride_actor2(base, base + stride);
                    actionCount += 2;
                    // Uses the same checkpoint sequence as actor 1, so the two threads meet after
                    // every stride.
                    sync.awaitCheckpoint(actionCount);
                }
                if (sync.stopping) {
                    break CHUNK_LOOP;
                }
                // Counts and resets actor index 1's range, the upper half, which never overlaps
                // actor 0's half.
                AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix.evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
                // Whichever actor calls this gets a true result from tryStartUpdate, that actor
                // installs the next round's barrier.
                if (sync.tryStartUpdate()) {
                    AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix.this.workerSync = new WorkerSync(AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix.this.control.stopping, 2, AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Counts the upper half of the final round's results.
            AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_CAS_evbelix.evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
            return cnt;
        }
    
        /**
         * Calls actor2 on each index in [left, right), on the same S and JJ_Result objects that
         * actor 1 uses for that index.
         */
        private void evbelix_stride_actor2(int left, int right) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_CAS lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = left; c < right; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int ct = r.evbelix_trap;
                long t = s.v;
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
