/*
 * Drives a two-thread test over atomic_get_set_short objects, pairing each object's actor1 and
 * actor2 calls and tallying the IS_Result each pair leaves behind. sanityCheck first runs one
 * object through both actors once, then sizes the run through a resource estimator that measures
 * allocation and elapsed time. internalRun builds strideSize*strideCount object/result pairs,
 * starts two CounterThreads that walk the same arrays stride by stride, and raises
 * control.stopping after the configured time. The threads share the volatile workerSync, and after
 * a pass each thread records its own half of the results, resetting them unless the pass was the
 * last.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomicupdaters.AtomicIntegerFieldUpdater;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IS_Result;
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
 * Parameterized by IS_Result, so every Counter in this runner tallies IS_Result values.
 */
public final class atomic_get_set_short_evbelix extends Runner<IS_Result> {

    /**
     * Replaced by whichever actor wins tryStartUpdate after a pass; being volatile, the new
     * instance written by one thread is visible to the other when it reads the field at the top of
     * its next pass.
     */
    volatile WorkerSync workerSync;

    public atomic_get_set_short_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the one-shot API check before the resource check; a throwable from either actor
     * propagates out of the API check, so the resource check is not reached.
     */
    @Override
    public void sanityCheck(Counter<IS_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on a single object; actor1 takes no result argument, so the result field is
     * held here only until purge clears it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        atomic_get_set_short test;
        atomic_get_set_short target;
        IS_Result result;

        public EvbelixThread_APICheck_actor1(atomic_get_set_short test, atomic_get_set_short target, IS_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.target = target;
            this.result = result;
        }

        @Override
        public void internalRun() {
            target.actor1();
        }
        
        @Override
        public void purge() {
            test = null;
            target = null;
            result = null;
        }
    }

    /**
     * Counterpart for actor2, which is the only actor handed the IS_Result, so any values in r
     * come through this call.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        atomic_get_set_short test;
        atomic_get_set_short target;
        IS_Result result;

        public EvbelixThread_APICheck_actor2(atomic_get_set_short test, atomic_get_set_short target, IS_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.target = target;
            this.result = result;
        }

        @Override
        public void internalRun() {
            target.actor2(result);
        }
        
        @Override
        public void purge() {
            test = null;
            target = null;
            result = null;
        }
    }


    /**
     * Both actors are started before either is joined so their calls can overlap on the one shared
     * object.
     */
    private void evbelix_sanityCheck_API(Counter<IS_Result> counter) throws Throwable {
        atomic_get_set_short t = new atomic_get_set_short();
        IS_Result r = new IS_Result();
        VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        t_actor1.start();
        t_actor2.start();
        // Actor1 is joined and checked first; if it threw, that throwable leaves the method before
        // actor2 is joined.
        t_actor1.join();
        if (t_actor1.throwable() != null) {
            throw t_actor1.throwable();
        }
        t_actor1.purge();
        t_actor2.join();
        if (t_actor2.throwable() != null) {
            throw t_actor2.throwable();
        }
        t_actor2.purge();
        // Recorded with weight 1 only after both joins, so r holds the state both actors left.
        counter.record(r, 1L);
    }

        
    /**
     * Resource-check version of actor1: runs actor1 over the first size objects and returns the
     * bytes allocated during that loop as reported by AllocProfileSupport.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        atomic_get_set_short[] ss;
        IS_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(atomic_get_set_short[] ss, IS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * The result is the difference of two readings around the loop, e.g. 1000 before and 1480
         * after returns 480.
         */
        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long t2 = AllocProfileSupport.getAllocatedBytes();
            return (t2 - t1);
        }

        private void evbelix_check_actor1(atomic_get_set_short[] ss, IS_Result[] rs, int size) {
            for (int c = 0; c < size; c++) 
                ss[c].actor1();
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same measurement for actor2, passing rs[c] so object c writes into result c; both arrays
     * must hold at least size entries.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        atomic_get_set_short[] ss;
        IS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(atomic_get_set_short[] ss, IS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long t2 = AllocProfileSupport.getAllocatedBytes();
            return (t2 - t1);
        }

        private void evbelix_check_actor2(atomic_get_set_short[] ss, IS_Result[] rs, int size) {
            for (int c = 0; c < size; c++) 
                ss[c].actor2(rs[c]);
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Estimator handed to config.adjustStrideCount; each runWith call adds allocated bytes to
     * counters[0] and elapsed nanoseconds to counters[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IS_Result> counter;

        public TestResourceEstimator(Counter<IS_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] counters) {
            long t1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();
            
            // Fresh objects and results on every call, so one trial leaves no state in the next.
            atomic_get_set_short[] ss = new atomic_get_set_short[size];
            IS_Result[] rs = new IS_Result[size];
            for (int c = 0; c < size; c++) {
                atomic_get_set_short s = new atomic_get_set_short();
                IS_Result r = new IS_Result();
                rs[c] = r;
                ss[c] = s;
            }
        
            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t_actor1.start();
            t_actor2.start();
            // An interrupted join skips that thread's result and purge, so counters[0] gets no
            // per-thread figure for it while the outer measurement still completes.
            try {
                t_actor1.join();
                long tc0 = t_actor1.result();
                counters[0] += tc0;
                t_actor1.purge();
            } catch (InterruptedException e) {
                // nothing to do
            }
            try {
                t_actor2.join();
                long tc1 = t_actor2.result();
                counters[0] += tc1;
                t_actor2.purge();
            } catch (InterruptedException e) {
                // nothing to do
            }
            // Trial outcomes go into the shared counter, so they are tallied alongside the
            // API-check outcome.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }

            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();
        
            // The outer reading spans array setup, both threads and recording, and is added on top
            // of the per-thread figures: threads reporting 480 and 520 plus an outer 3000 grow
            // counters[0] by 4000.
            long c0 = (a2 - a1);

            counters[0] += c0;
            counters[1] += (t2 - t1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IS_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IS_Result>> internalRun() {
        // Total pairs, e.g. strideSize 100 and strideCount 5 gives 500; the actor threads compute
        // the same product from config so their loops cover all of it.
        int size = config.strideSize * config.strideCount;
        atomic_get_set_short[] ss;
        IS_Result[] rs;
        
        ss = new atomic_get_set_short[size];
        rs = new IS_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new atomic_get_set_short();
            rs[c] = new IS_Result();
        }
    
        // Created before the threads start so their first read of workerSync finds it; false is
        // passed here where later constructions pass control.stopping.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
 
        // A binding failure is swallowed so the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // keep running, do not bind
            }
        }
     
        ArrayList<CounterThread<IS_Result>> threads = new ArrayList<>(2);
        // Both threads receive the same arrays and split the per-pass bookkeeping by thread id.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<IS_Result> cThread : threads) {
            cThread.start();
        }
        // The main thread sleeps for config.time milliseconds while the actors run; with zero or
        // less, stopping is raised straight away.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // nothing to do
            }
        }
        // The actors never read this flag directly; it reaches them only when the next WorkerSync
        // is built from control.stopping after a pass. The threads are returned unjoined for the
        // caller to collect.
        control.stopping = true;
        return threads;
    }

    /**
     * Final tally: records this thread's half of the results without resetting them, so the last
     * pass's values are counted once.
     */
    public static void evbelix_ni_consume_final(Counter<IS_Result> counter,
            atomic_get_set_short[] ss, IS_Result[] rs, 
            atomic_get_set_short t, 
            int size, int tid) {
        int resp0, resp1;
        // Splits [0, size) by thread id: with size 7, tid 0 covers 0 to 2 and tid 1 covers 3 to 6,
        // so the halves never overlap and together cover every index.
        resp0 = tid*size/2;
        resp1 = (tid + 1)*size/2;
        
        for (int c = resp0; c < resp1; c++) {
            IS_Result r = rs[c];
            atomic_get_set_short s = ss[c];
            counter.record(r, 1L);    
        }
    }
    
    /**
     * Between passes: records this thread's half, then replaces each object and zeroes both result
     * fields so the next pass starts from fresh state.
     */
    public static void evbelix_consume_reinit(Counter<IS_Result> counter,
            atomic_get_set_short[] ss, IS_Result[] rs,
            atomic_get_set_short t,
            int size, int tid) {
        int resp0, resp1;
        resp0 = tid*size/2;
        resp1 = (tid + 1)*size/2;
        
        for (int c = resp0; c < resp1; c++) {
            IS_Result r = rs[c];
            atomic_get_set_short s = ss[c];
            // The next pass's actor calls run on a newly constructed instance rather than one
            // already touched.
            ss[c] = new atomic_get_set_short();
            counter.record(r, 1L);    
            
            // Zeroing after recording keeps a value from this pass out of the next pass's tally.
            r.r1 = 0;
            r.r2 = 0;
            
        }
    }
    
    /**
     * Worker for actor1; an inner class because it reads config, workerSync and control from the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IS_Result> {
        atomic_get_set_short[] ss;
        IS_Result[] rs;
        atomic_get_set_short test;

        public EvbelixThread_actor1(atomic_get_set_short[] ss, IS_Result[] rs, atomic_get_set_short test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs passes over all size objects until a pass ends on a stopping WorkerSync, then
         * returns the outcomes this thread recorded.
         */
        private Counter<IS_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IS_Result> cnt = new Counter<>();
        
            if (config.localAffinity) {
                // Thread 0 binds to the first entry of the affinity map, thread 1 to the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass so the whole pass, including the stopping check, uses one
                // sync instance.
                WorkerSync s = workerSync;
                int e = 0;
                for (int c = 0; c < size; c += strideSize) {
                    
                    evbelix_stride_actor1(c, c + strideSize);
                    // The checkpoint number rises by two per stride, e.g. 2, 4, 6 for strideCount
                    // 3, so both threads hand the same sequence to the shared sync.
                    e+=2;
                    s.awaitCheckpoint(e);

                }
                // The flag belongs to the sync used for this pass, so a pass that began before
                // stop was requested ends with a reinit and one more pass.
                if (s.stopping) {
                    atomic_get_set_short_evbelix.evbelix_ni_consume_final(cnt, ss, rs, null, size, 0);
                    break;
                } else {
                    // Thread 0 handles indices below size/2 and thread 1 the rest, so each result
                    // is recorded and reset by exactly one thread.
                    atomic_get_set_short_evbelix.evbelix_consume_reinit(cnt, ss, rs, null, size, 0);
                    // Only the thread whose tryStartUpdate returns true builds the next sync,
                    // carrying the current control.stopping into it; both threads then call
                    // postUpdate on the old one.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
            return cnt;
        }
        
        private void evbelix_stride_actor1(int resp0, int resp1) {
            atomic_get_set_short[] ss = this.ss;
            IS_Result[] rs = this.rs;
            for (int c = resp0; c < resp1; c++) {
                ss[c].actor1();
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
     * Worker for actor2, mirroring actor1's loop but binding to the second affinity entry and
     * passing tid 1 to the consume methods.
     */
    public class EvbelixThread_actor2 extends CounterThread<IS_Result> {
        atomic_get_set_short[] ss;
        IS_Result[] rs;
        atomic_get_set_short test;

        public EvbelixThread_actor2(atomic_get_set_short[] ss, IS_Result[] rs, atomic_get_set_short test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass structure as actor1, so both threads reach the same checkpoint numbers and the
         * same end-of-pass steps on each shared sync.
         */
        private Counter<IS_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IS_Result> cnt = new Counter<>();
        
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int e = 0;
                for (int c = 0; c < size; c += strideSize) {
                    
                    evbelix_stride_actor2(c, c + strideSize);
                    e+=2;
                    s.awaitCheckpoint(e);

                }
                if (s.stopping) {
                    atomic_get_set_short_evbelix.evbelix_ni_consume_final(cnt, ss, rs, null, size, 1);
                    break;
                } else {
                    atomic_get_set_short_evbelix.evbelix_consume_reinit(cnt, ss, rs, null, size, 1);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
            return cnt;
        }
        
        /**
         * Calls actor2 on object c with result c for every index in [resp0, resp1).
         */
        private void evbelix_stride_actor2(int resp0, int resp1) {
            atomic_get_set_short[] ss = this.ss;
            IS_Result[] rs = this.rs;
            for (int c = resp0; c < resp1; c++) {
                
                atomic_get_set_short s = ss[c];
                IS_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
                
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
