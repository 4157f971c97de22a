/*
 * Runs a two-actor concurrency test over arrays of FloatTest states and tallies each F_Result
 * outcome into a Counter. sanityCheck first drives both actors once on a single state. It then
 * hands TestResourceEstimator to the config, which uses the estimator's timing and allocation
 * figures to set the stride count. internalRun allocates strideSize*strideCount state/result pairs
 * and starts one CounterThread per actor; both threads share the workerSync field. It then sleeps
 * config.time milliseconds and raises control.stopping. In each round a worker runs every stride,
 * records its half of the results and resets them, and a fresh WorkerSync is published for the
 * next round.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.fields.acqrel;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.F_Result;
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

public final class FloatTest_evbelix extends Runner<F_Result> {
    /**
     * Both workers read this once per round and it is replaced between rounds; volatile makes the
     * replacement visible to the other worker.
     */
    volatile WorkerSync workerSync;

    public FloatTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<F_Result> counter) throws Throwable {
        
        // The API check runs first, so an actor that throws fails sanityCheck before any sizing
        // run.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state s; t and r are held only so purge can drop them.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        FloatTest t;
        FloatTest s;
        F_Result r;

        public EvbelixThread_APICheck_actor1(FloatTest t, FloatTest s, F_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            this.s.actor1();
        }

        @Override
        public void purge() {
            // Dropping the references after join lets the state and result be collected while the
            // thread object is still reachable.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        FloatTest t;
        FloatTest s;
        F_Result r;

        public EvbelixThread_APICheck_actor2(FloatTest t, FloatTest s, F_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            this.s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Both threads get the same state t and result r, so actor2 may observe actor1's write or the
     * default.
     */
    private void evbelix_sanityCheck_API(Counter<F_Result> counter) throws Throwable {
        FloatTest t = new FloatTest();
        F_Result r = new F_Result();

        VoidThread thr1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread thr2 = new EvbelixThread_APICheck_actor2(null, t, r);

        thr1.start();
        thr2.start();

        // Threads are joined in order and a stored throwable is rethrown, so an actor1 failure is
        // reported first and ends the method before thr2 is joined.
        thr1.join();
        if (thr1.throwable() != null) {
            throw thr1.throwable();
        }
        thr1.purge();

        thr2.join();
        if (thr2.throwable() != null) {
            throw thr2.throwable();
        }
        thr2.purge();

        
        // Adds this single observation to the same counter the resource trials record into.
        counter.record(r, 1);
    }

    /**
     * Returns the change in AllocProfileSupport.getAllocatedBytes() across the loop that calls
     * actor1 on the first size states.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        FloatTest[] ss;
        F_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(FloatTest[] ss, F_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - bytes;
        }
        
        private void evbelix_check_actor1(FloatTest[] ss, F_Result[] rs, int size) {
                for (int i = 0; i < size; i++) {
                    ss[i].actor1();
                }
            }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Same as the actor1 counterpart, but passes rs[i] so state i and result i stay paired by
     * index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        FloatTest[] ss;
        F_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(FloatTest[] ss, F_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - bytes;
        }
        
        private void evbelix_check_actor2(FloatTest[] ss, F_Result[] rs, int size) {
                for (int i = 0; i < size; i++) {
                    ss[i].actor2(rs[i]);
                }
            }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Performs one trial run with size pairs; runWith adds bytes to results[0] and nanoseconds to
     * results[1], accumulating rather than overwriting.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<F_Result> counter;
        
        public TestResourceEstimator(Counter<F_Result> counter) {
            this.counter = counter;
        }
        
        @Override
        public void runWith(int size, long[] results) {
            long t1 = System.nanoTime();
            long b1 = AllocProfileSupport.getAllocatedBytes();
        
            FloatTest[] ss = new FloatTest[size];
            F_Result[] rs = new F_Result[size];
            
            for (int c = 0; c < size; c++) {
                FloatTest s = new FloatTest();
                F_Result r = new F_Result();
                ss[c] = s;
                rs[c] = r;
            }
            
            LongThread thr1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread thr2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            thr1.start();thr2.start();
            try {
                thr1.join();
                // results[0] receives each thread's delta and later the whole-run delta b2 - b1.
                results[0] += thr1.result();
                thr1.purge();
                } catch (InterruptedException ignore) {}
            try {
                thr2.join();
                results[0] += thr2.result();
                thr2.purge();
                } catch (InterruptedException ignore) {}
            // Every trial outcome is recorded, so sizing runs add to the same counter as the API
            // check.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long t2 = System.nanoTime();
            long b2 = AllocProfileSupport.getAllocatedBytes();
            results[0] += b2 - b1;
            results[1] += t2 - t1;
        }
    }
    
    private void evbelix_sanityCheck_Resource(Counter<F_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
     }


    
    @Override
public ArrayList<CounterThread<F_Result>> internalRun() {
        
        
        // For example, strideSize 100 and strideCount 4 give 400 pairs and four strides per round.
        int totalSize = config.strideSize * config.strideCount;
        FloatTest[] ss = new FloatTest[totalSize];
        F_Result[] rs = new F_Result[totalSize];
        
        for (int c = 0; c < totalSize; c++) {
            ss[c] = new FloatTest();
            rs[c] = new F_Result();
        }
    
        // Created before the workers start, with stopping false, and control.stopping is reset, so
        // a flag left set by an earlier run cannot end this one at once.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
    
        if (config.localAffinity) {
            // A failed bind is ignored and the run continues unbound.
            try { AffinitySupport.tryBind(); } catch (Exception ignore) {}
        }
    
        ArrayList<CounterThread<F_Result>> list = new ArrayList<>(2);
        // The single-state argument is null; workers act only on the ss and rs arrays.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        
        for (CounterThread thread : list) {
            thread.start();
        }
    
        // With time zero or negative, stopping is set immediately, yet workers still finish the
        // round under the first WorkerSync, whose stopping is false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }
    
        // This does not stop workers directly: it is copied into the next WorkerSync a worker
        // builds, and workers leave after the round run under that sync. The list is returned
        // while the threads may still be running.
        control.stopping = true;
    
        return list;
    }
    /**
     * Records this worker's half of the outcomes without resetting them, for the last round. rid 0
     * covers [0, totalSize/2) and rid 1 covers [totalSize/2, totalSize); e.g. totalSize 5 gives
     * 0..2 and 2..5.
     */
    public static void evbelix_ni_consume_final(Counter<F_Result> counter,
                                              FloatTest[] ss,
                                              F_Result[] rs,
                                              FloatTest s,
                                              int totalSize,
                                              int rid) {
        int s_chunk = totalSize * rid / 2;
        int e_chunk = totalSize * (rid + 1) / 2;
    
        for (int c = s_chunk; c < e_chunk; c++) {
            F_Result r = rs[c];
            FloatTest      t = ss[c];
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same halves, but after recording resets the state's x and the result's r1 to 0.0f
     * so the next round starts from defaults.
     */
    public static void evbelix_consume_reinit(Counter<F_Result> counter,
                                              FloatTest[] ss,
                                              F_Result[] rs,
                                              FloatTest s,
                                              int totalSize,
                                              int rid) {
        int s_chunk = totalSize * rid / 2;
        int e_chunk = totalSize * (rid + 1) / 2;
    
        for (int c = s_chunk; c < e_chunk; c++) {
            F_Result r = rs[c];
            FloatTest      t = ss[c];
    {
                t.x = 0.0f;
            }
            // Recording must come before clearing r1, or every outcome would read 0.0.
            counter.record(r, 1);
            r.r1 = 0.0f;
        }
    }
    /**
     * Worker for actor1; repeats rounds over all strides until a round's WorkerSync says stopping,
     * then returns its counter.
     */
    public class EvbelixThread_actor1 extends CounterThread<F_Result> {
        FloatTest[] ss;
        F_Result[] rs;
        FloatTest s;

public EvbelixThread_actor1(FloatTest[] ss, F_Result[] rs, FloatTest s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public Counter<F_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        private Counter<F_Result>  evbelix_iteration_actor1() {
        	
        	// totalSize is recomputed from config, so it matches the arrays only if config is
        	// unchanged since internalRun.
        	int totalSize = config.strideSize * config.strideCount;
        	int strideSize = config.strideSize;
        	
        	// rid 0 selects the first half of the results and the first affinity map entry.
        	int rid = 0;
        	
            Counter<F_Result> counter = new Counter<>();
        	
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[rid]);
            }
            
            outer:
            while (true) {
                
                // Read once so the strides, the stopping check and postUpdate all use one
                // instance, even if the field is replaced mid-round.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                
                for (int origin = 0; origin < totalSize; origin += strideSize) {
                    evbelix_stride_actor1(origin, origin + strideSize);
                    // The checkpoint grows by 2 per stride, matching the two parties given to
                    // WorkerSync; after stride k the value is 2k.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                
                // The final round records without resetting, since no later round will reuse the
                // pairs.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, rid);
                    break outer;
                }
                
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, rid);
                
                // The field is replaced only when tryStartUpdate returns true, copying
                // control.stopping as it is at that moment; postUpdate runs either way.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                
                sync.postUpdate();
            }
            return counter;
        }
        
        private void evbelix_stride_actor1(int origin, int strideLimit) {
        	FloatTest[] ss = this.ss;
        	F_Result[] rs = this.rs;
            for (int i = origin; i < strideLimit; i++) {
                ss[i].actor1();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
/**
 * Worker for actor2; same round structure as actor1 with rid 1.
 */
public class EvbelixThread_actor2 extends CounterThread<F_Result> {
        FloatTest[] ss;
        F_Result[] rs;
        FloatTest s;

public EvbelixThread_actor2(FloatTest[] ss, F_Result[] rs, FloatTest s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        
        @Override
        public Counter<F_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<F_Result>  evbelix_iteration_actor2() {
        	
        	int totalSize = config.strideSize * config.strideCount;
        	int strideSize = config.strideSize;
        	
        	// rid 1 selects the second half of the results and the second affinity map entry.
        	int rid = 1;
        	
            Counter<F_Result> counter = new Counter<>();
        	
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[rid]);
            }
            
            outer:
            while (true) {
                
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                
                for (int origin = 0; origin < totalSize; origin += strideSize) {
                    evbelix_stride_actor2(origin, origin + strideSize);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, rid);
                    break outer;
                }
                
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, rid);
                
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                
                sync.postUpdate();
            }
            return counter;
        }
        
        /**
         * Passes rs[i] so each observation lands in the result paired with the state actor1 uses
         * at the same index.
         */
        private void evbelix_stride_actor2(int origin, int strideLimit) {
        	FloatTest[] ss = this.ss;
        	F_Result[] rs = this.rs;
            for (int i = origin; i < strideLimit; i++) {
                FloatTest      t = ss[i];
                F_Result r = rs[i];
                int mask = r.evbelix_trap;
                t.actor2(r);
            }
        }
        
        @Override
        public void purge() {
            // Clearing the arrays lets the states and results be collected once the worker's
            // counter is taken.
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
}
