/*
 * Drives a two-actor concurrency test on atomic_compareAndSet_compareAndSet_int state objects and
 * tallies the II_Result outcomes. sanityCheck first runs each actor once on its own thread against
 * a single state. It then gives a TestResourceEstimator to the config so a sample batch can be
 * timed and sized. internalRun allocates strideSize*strideCount states and results, starts two
 * CounterThreads, sleeps for config.time and then raises control.stopping. Each worker runs its
 * actor across the arrays stride by stride, syncing through the shared volatile workerSync. After
 * each full pass a worker counts and resets its own half of the results, and one worker installs a
 * fresh WorkerSync.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicInteger;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class atomic_compareAndSet_compareAndSet_int_evbelix extends org.openjdk.evbelix.infra.runners.Runner<II_Result> {
    /**
     * Shared by both worker threads for the current round. A worker replaces it with a fresh
     * instance between rounds, so each worker re-reads it at the top of every pass instead of
     * keeping one copy.
     */
    volatile WorkerSync workerSync;
    public atomic_compareAndSet_compareAndSet_int_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
            super(config);
            
    }
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<II_Result> counter) throws Throwable {
        // The API check runs before the resource check, so a throwable from a single actor call
        // surfaces before any batch sizing is attempted.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Runs actor1 once on its own thread for the API check; internalRun uses only s, and the
     * caller passes null for t.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        atomic_compareAndSet_compareAndSet_int t;
        atomic_compareAndSet_compareAndSet_int s;
        II_Result r;
        
        public EvbelixThread_APICheck_actor1(atomic_compareAndSet_compareAndSet_int t, atomic_compareAndSet_compareAndSet_int s, II_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
    
        public void internalRun() {
            s.actor1();
        }
    
        /**
         * Drops the references so the joined thread no longer holds the state and result.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    
    /**
     * Same as the actor1 check thread, but actor2 is the only actor that is handed the shared
     * result r.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        atomic_compareAndSet_compareAndSet_int t;
        atomic_compareAndSet_compareAndSet_int s;
        II_Result r;
        
        public EvbelixThread_APICheck_actor2(atomic_compareAndSet_compareAndSet_int t, atomic_compareAndSet_compareAndSet_int s, II_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
    
        public void internalRun() {
            s.actor2(r);
        }
    
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    
    /**
     * Both threads start before either is joined so the two actors can overlap. t1's throwable is
     * rethrown before t2 is even joined, and the single result is recorded only when both finish
     * without one.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<II_Result> counter) throws Throwable {
        atomic_compareAndSet_compareAndSet_int s = new atomic_compareAndSet_compareAndSet_int();
        II_Result evbelix_r = new II_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1= new atomic_compareAndSet_compareAndSet_int_evbelix.EvbelixThread_APICheck_actor1(null, s, evbelix_r);
        org.openjdk.evbelix.infra.runners.VoidThread t2= new atomic_compareAndSet_compareAndSet_int_evbelix.EvbelixThread_APICheck_actor2(null, s, evbelix_r);
        
        t1.start();
        t2.start();
        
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
        
        
        counter.record(evbelix_r, 1L);
    }
    
    /**
     * Returns the bytes this thread allocated while calling actor1 on every state in the batch,
     * taken as the difference of two AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        atomic_compareAndSet_compareAndSet_int[] ss;
        II_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(atomic_compareAndSet_compareAndSet_int[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        public long internalRun() {
            long before, after;
            before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }
    
        private void evbelix_check_actor1(atomic_compareAndSet_compareAndSet_int[] ss, II_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }
    
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Like the actor1 resource thread, but passes rs[c] to each actor2 call so each result pairs
     * with the state at the same index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        atomic_compareAndSet_compareAndSet_int[] ss;
        II_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(atomic_compareAndSet_compareAndSet_int[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
    
        public long internalRun() {
            long before, after;
            before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            after = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }
    
        private void evbelix_check_actor2(atomic_compareAndSet_compareAndSet_int[] ss, II_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }
    
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<II_Result> counter;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<II_Result> counter) {
            this.counter = counter;
        }
    
        /**
         * Runs one batch of size states through both actors and adds into arr. arr[0] gains each
         * worker's allocation plus the allocation seen on this thread around the whole run, and
         * arr[1] gains the elapsed nanoseconds. Example: workers report 100 and 80 bytes and this
         * thread measures 500 bytes over 2,000,000 ns, so arr[0] grows by 680 and arr[1] by
         * 2,000,000.
         */
        public void runWith(int size, long[] arr) {
            long ta, tb, aa, ab;
            ta = System.nanoTime();
            aa = AllocProfileSupport.getAllocatedBytes();
            // The arrays and objects are allocated after aa is read, so their cost counts toward
            // arr[0].
            atomic_compareAndSet_compareAndSet_int[] ss = new atomic_compareAndSet_compareAndSet_int[size];
            II_Result[] rs = new II_Result[size];
    
            for (int c = 0; c < size; c++) {
                atomic_compareAndSet_compareAndSet_int s = new atomic_compareAndSet_compareAndSet_int();
                II_Result r = new II_Result();
                rs[c] = r;
                ss[c] = s;
            }
    
            LongThread t1 = new atomic_compareAndSet_compareAndSet_int_evbelix.EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new atomic_compareAndSet_compareAndSet_int_evbelix.EvbelixThread_ResourceCheck_actor2(ss, rs, size);
    
            t1.start();
            t2.start();
    
            try {
                t1.join();
                arr[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // nothing
            }
    
            try {
                t2.join();
                arr[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // nothing
            }
    
            // Results are recorded only after both joins, so the counter sees each result after
            // both actors have run on it.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }
    
            tb = System.nanoTime();
            ab = AllocProfileSupport.getAllocatedBytes();
    
            arr[0] += (ab - aa);
            arr[1] += (tb - ta);
        }
    }
    
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<II_Result> counter) throws Throwable {
        ResourceEstimator estimator = new atomic_compareAndSet_compareAndSet_int_evbelix.TestResourceEstimator(counter);
        // Sizing is handed to config.adjustStrideCount with this estimator; anything the estimator
        // records goes into the same counter as the API check.
        config.adjustStrideCount(estimator);
    }
    
    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // One state and one result per test instance. For example, strideSize 100 and strideCount
        // 50 give 5,000 pairs, shared by both workers.
        int size = config.strideSize * config.strideCount;
        atomic_compareAndSet_compareAndSet_int[] ss = new atomic_compareAndSet_compareAndSet_int[size];
        II_Result[] rs = new II_Result[size];
    
        for (int c = 0; c < size; c++) {
            ss[c] = new atomic_compareAndSet_compareAndSet_int();
            rs[c] = new II_Result();
        }
        
        // Created for 2 workers before either thread starts, so the first read of workerSync in
        // each worker finds it set.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        
        // Cleared before the workers start. Workers see this flag only through each WorkerSync
        // built from it, so raising it later takes effect on the next WorkerSync.
        control.stopping = false;
        
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
               // nothing
            }
        }
        
        ArrayList<CounterThread<II_Result>> threads = new ArrayList<CounterThread<II_Result>>(2);
        // null is passed for t; the workers use only ss and rs.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        
        for (CounterThread<II_Result> thread : threads) {
            thread.start();
        }
        
        // With config.time of zero or less the flag is raised at once. The workers still finish
        // every round whose WorkerSync was built before the flag rose.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // nothing
            }
        }
        
        control.stopping = true;
        return threads;
    }
    /**
     * Records every result in this worker's half without resetting it, for the last pass. The
     * range splits s by id with integer division: for s = 7, id 0 takes indices 0 to 2 and id 1
     * takes 3 to 6, so each index is recorded once across both workers.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<II_Result> counter, atomic_compareAndSet_compareAndSet_int[] ss, II_Result[] rs, atomic_compareAndSet_compareAndSet_int t, int s, int id) {
        int base = id * s / 2;
        int limit = (id + 1) * s / 2;
        
        for (int c = base; c < limit; c++) {
            II_Result r = rs[c];
            atomic_compareAndSet_compareAndSet_int l = ss[c];
            counter.record(r, 1L);
            
        }
    }
    
    /**
     * Uses the same split as the final consume. After recording each result it installs a new
     * state and zeroes r1 and r2, so the next round starts from a fresh state and a blank result.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<II_Result> counter, atomic_compareAndSet_compareAndSet_int[] ss, II_Result[] rs, atomic_compareAndSet_compareAndSet_int t, int s, int id) {
        int base = id * s / 2;
        int limit = (id + 1) * s / 2;
        
        for (int c = base; c < limit; c++) {
            II_Result r = rs[c];
            atomic_compareAndSet_compareAndSet_int l = ss[c];
            ss[c] = new atomic_compareAndSet_compareAndSet_int();
            counter.record(r, 1L);
            
            r.r1 = 0;
            r.r2 = 0;
        }
    }
    
        /**
         * An inner class rather than a static one, so it can read the runner's config, control and
         * workerSync.
         */
        public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {
        atomic_compareAndSet_compareAndSet_int[] ss;
        II_Result[] rs;
        atomic_compareAndSet_compareAndSet_int t;
    
        public EvbelixThread_actor1(atomic_compareAndSet_compareAndSet_int[] ss, II_Result[] rs, atomic_compareAndSet_compareAndSet_int t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
    
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
    
        private Counter<II_Result> evbelix_iteration_actor1() {
            // Matches the arrays built by internalRun. Since size is strideSize times strideCount,
            // the stride loop below ends exactly at size.
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int checkpoint = 0;
            Counter<II_Result> counter = new org.openjdk.evbelix.util.Counter<II_Result>();
            boolean stopping = false;
    
            // thread affinity, if able
            if (config.localAffinity) {
                // Slot 0 of the affinity map is used by actor1 and slot 1 by actor2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
    
            do {
                // fetch the updated local goal
                WorkerSync sync = workerSync;
                
                // run the predefined number of strides
                checkpoint = 0;
                // With strideCount 3 the checkpoints passed are 2, 4 and 6; both workers pass the
                // same sequence against the same WorkerSync.
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
    
                // The stop decision comes from the sync of the round just finished, so both
                // workers read the same value and leave on the same round.
                stopping = sync.stopping;
                checkpoint = 0;
    
                if (stopping) {
                    // we are stopping; consume this last stride without sync,
                    // or else we will miss the counts from the never-finished strides
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }
                // Only this worker's half (id 0) is counted and reset; actor2's worker handles the
                // other half.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
    
                if (sync.tryStartUpdate()) {
                    // successful worker here
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
    
                // postUpdate to unblock other thread if they are spinning.
                sync.postUpdate();
    
            } while (true);
        }
    
        /**
         * Calls actor1 on the states from index from up to but not including to; actor1 takes no
         * result.
         */
        private void evbelix_stride_actor1(int from, int to) {
            atomic_compareAndSet_compareAndSet_int[] ss = this.ss;
            II_Result[] rs = this.rs;
            
            
            for (int i = from; i < to; i++) {
                ss[i].actor1();
            }
            
        }
    
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
        /**
         * Mirror of actor1's worker, using affinity slot 1 and half id 1, and passing each index's
         * result to actor2.
         */
        public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<II_Result> {
        atomic_compareAndSet_compareAndSet_int[] ss;
        II_Result[] rs;
        atomic_compareAndSet_compareAndSet_int t;
    
        public EvbelixThread_actor2(atomic_compareAndSet_compareAndSet_int[] ss, II_Result[] rs, atomic_compareAndSet_compareAndSet_int t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
    
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
    
        private Counter<II_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int checkpoint = 0;
            Counter<II_Result> counter = new org.openjdk.evbelix.util.Counter<II_Result>();
            boolean stopping = false;
    
            // thread affinity, if able
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
    
            do {
                // fetch the updated local goal
                WorkerSync sync = workerSync;
                
                // run the predefined number of strides
                // stride capture `evbelix_trap` to do trap checks
                checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
    
                stopping = sync.stopping;
                checkpoint = 0;
    
                if (stopping) {
                    // we are stopping; consume this last stride without sync,
                    // or else we will miss the counts from the never-finished strides
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }
                // id 1 covers the upper half of the arrays, from size/2 to size.
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
    
                if (sync.tryStartUpdate()) {
                    // successful worker here
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
    
                // postUpdate to unblock other thread if they are spinning.
                sync.postUpdate();
    
            } while (true);
        }
    
        private void evbelix_stride_actor2(int from, int to) {
            atomic_compareAndSet_compareAndSet_int[] ss = this.ss;
            II_Result[] rs = this.rs;
            
            II_Result r;
            atomic_compareAndSet_compareAndSet_int evbelix_trap;
            for (int i = from; i < to; i++) {
                // The state and the result at the same index are paired for each actor2 call.
                evbelix_trap = ss[i];
                r = rs[i];
                int evbelix_trap_var = r.evbelix_trap;
                evbelix_trap.actor2(r);
            }
            
        }
    
        /**
         * Drops the array references once the thread is done.
         */
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    
}
