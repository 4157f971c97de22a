/*
 * Drives ShortTest as a two-thread race: one thread runs actor1 and the other runs actor2 on every
 * state in a shared array, and each pair's ZIS_Result is tallied in a Counter. sanityCheck first
 * runs both actors once on a single instance. It then lets the config size strideCount by timing a
 * run over fresh instances. internalRun allocates strideSize * strideCount state and result pairs,
 * starts the two workers and raises control.stopping after config.time ms. The workers meet at
 * WorkerSync checkpoints after every stride and split the recording of results into halves. They
 * swap in a new WorkerSync each pass until one carries the stop flag.
 */
package org.openjdk.evbelix.tests.copy.copyof.arrays.small.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZIS_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;

/**
 * EvbeLix runner.
 */
 
public final class ShortTest_evbelix extends org.openjdk.evbelix.infra.runners.Runner<ZIS_Result> {

    /**
     * The config is kept by the base Runner and is read as config by every method and inner class
     * below.
     */
    public ShortTest_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first so an actor that throws fails before resource sizing starts.
     */
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZIS_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /*********************************************************/
    /************************  API  **************************/
    /*********************************************************/

    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
    	/**
    	 * The only caller shown passes null for t. The actors run on s and write into r.
    	 */
    	ShortTest t;
    	ShortTest s;
    	ZIS_Result r;

        public EvbelixThread_APICheck_actor1(ShortTest t, ShortTest s, ZIS_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
    		this.s = s;
    		this.r = r;
        }

        /**
         * Runs actor1 on the same instance that the actor2 thread uses, so the two calls race on
         * one copy field.
         */
        public void internalRun() {
            s.actor1();
        }

        /**
         * Drops the references so the state and result can be collected once the check is done.
         */
        public void purge() {
            t = null;
    		s = null;
    		r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
    	ShortTest t;
    	ShortTest s;
    	ZIS_Result r;

        public EvbelixThread_APICheck_actor2(ShortTest t, ShortTest s, ZIS_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
    		this.s = s;
    		this.r = r;
        }

        /**
         * Writes into the same result r that evbelix_sanityCheck_API records once both threads are
         * done.
         */
        public void internalRun() {
            s.actor2(r);
        }

        public void purge() {
            t = null;
    		s = null;
    		r = null;
        }
    }

    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZIS_Result> counter) throws Throwable {
        // One state and one result are shared by both threads, so the actors really race on the
        // same copy field.
        ShortTest s = new ShortTest();
        ZIS_Result r = new ZIS_Result();

        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        
        // Both threads are started before either is joined, so the two actor calls can overlap.
        t1.start();
        t2.start();
        
        t1.join();
        // An exception from an actor thread is rethrown here, which fails the sanity check.
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        
        // t2 is joined only after t1's throwable has been checked. If t1 failed, the method leaves
        // by the throw above without joining t2.
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        
        // The outcome of this one run is counted too, with weight 1.
        counter.record(r, 1L);
    }

    /*********************************************************/
    /**********************  RESOURCES  **********************/
    /*********************************************************/
        
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
    	/**
    	 * Whole arrays shared with the actor2 resource thread. Only the first size slots are used.
    	 */
    	ShortTest[] ss;
		ZIS_Result[] rs;
		int size;

        public EvbelixThread_ResourceCheck_actor1(ShortTest[] ss, ZIS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
							this.rs = rs;
							this.size = size;
        }

        public long internalRun() {
            // Returns the bytes allocated while running the actor over all states.
            long alloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        /**
         * Calls actor1 on each of the first size states in order, with no checkpoints, so this
         * thread may run far ahead of the actor2 thread.
         */
        private void evbelix_check_actor1(ShortTest[] ss, ZIS_Result[] rs, int size) {
            for (int c = 0; c < size; c++) { 
                ss[c].actor1();
            }
        }

        public void purge() {
            ss = null;
							rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
    	ShortTest[] ss;
		ZIS_Result[] rs;
		int size;

        public EvbelixThread_ResourceCheck_actor2(ShortTest[] ss, ZIS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
							this.rs = rs;
							this.size = size;
        }

        /**
         * The same measure as the actor1 thread: the change in getAllocatedBytes across the loop
         * that runs actor2 on every state.
         */
        public long internalRun() {
            long alloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        /**
         * Each state's actor2 writes into the result at the same index, so rs[c] always pairs with
         * ss[c].
         */
        private void evbelix_check_actor2(ShortTest[] ss, ZIS_Result[] rs, int size) {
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
        /**
         * Holds the counter passed in from evbelix_sanityCheck_Resource, so outcomes seen while
         * sizing go into the same Counter as the API check.
         */
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZIS_Result> counter;
        
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZIS_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to sought rather than overwriting it. The time and allocation window opens before
         * the arrays are built, so building the pairs is counted as well.
         */
        public void runWith(int size, long[] sought) {
            long timeS = System.nanoTime();
            long allocS = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            
            // Every call gets fresh states and results, so no copy left from an earlier call is
            // read.
            ShortTest[] ss = new ShortTest[size];
			ZIS_Result[] rs = new ZIS_Result[size]; {
                for (int c = 0; c < size; c++)  {
                        ShortTest s = new ShortTest();
				ZIS_Result r = new ZIS_Result();
				rs[c] = r;
				ss[c] = s;
						}
            }
            
            // Both threads get the whole array and run without checkpoints, so they overlap only
            // as much as scheduling allows.
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            
            t1.start();
            t2.start();
            
            // On interrupt, that thread's result is not added and it is not purged.
            try { t1.join(); sought[0] += t1.result(); t1.purge(); } catch (InterruptedException e) { }
            try { t2.join(); sought[0] += t2.result(); t2.purge(); } catch (InterruptedException e) { }
            
            // Results are recorded only after both threads have joined.
            for (int c = 0; c < size; c++)  {
                counter.record(rs[c], 1L);
            }

            long timeE = System.nanoTime();
            long allocE = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            
            // sought[0] holds allocated bytes: both threads' counts plus the span of this call.
            // sought[1] holds elapsed nanoseconds.
            sought[0] += (allocE - allocS);
            sought[1] += (timeE - timeS);
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZIS_Result> counter) throws Throwable {
        // The estimator is handed to the config, which uses it to set strideCount.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /*********************************************************/
    /***********************  PERF LOOP  *********************/
    /*********************************************************/
    
    volatile WorkerSync workerSync;
    
    /**
     * Builds the states, starts the workers and returns them while they are still running. This
     * method never joins them.
     */
    public ArrayList<CounterThread<ZIS_Result>> internalRun() {
        // Total state count: strideCount strides of strideSize each.
        final int size = config.strideSize * config.strideCount;
        // Both worker threads receive these same two arrays, and index c pairs ss[c] with rs[c].
        ShortTest[] ss = new ShortTest[size];
		ZIS_Result[] rs = new ZIS_Result[size]; {
            for (int c = 0; c < size; c++)  {
                ShortTest s = new ShortTest();
				ZIS_Result r = new ZIS_Result();
				ss[c] = s;
				rs[c] = r;
						}
        }
        
        // The first WorkerSync is never stopping, so each worker runs at least two passes even
        // when time is 0.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Must be cleared before the workers start, because their next WorkerSync copies this
        // flag.
        control.stopping = false;

        // A failed bind is ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // skip this.
            }
        }
        
        // Holds the actor1 worker first and then the actor2 worker, and both share the same arrays
        // and a null t.
        ArrayList<CounterThread<ZIS_Result>> threads = new ArrayList<CounterThread<ZIS_Result>>(2);
    
        	threads.add(new EvbelixThread_actor1(ss, rs, null));
				threads.add(new EvbelixThread_actor2(ss, rs, null));
        
        // Started one after the other, so the first worker may already be waiting at its first
        // checkpoint when the second starts.
        for (CounterThread<ZIS_Result> t : threads) {
            t.start();
        }
        
        // With time 0 or less there is no sleep and stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Bail out.
            }
        }
        
        // Workers never read this flag directly. They finish in the pass whose WorkerSync was
        // built after this store.
        control.stopping = true;
        return threads;
    }

    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZIS_Result> counter, ShortTest[] ss, ZIS_Result[] rs, ShortTest t, int size, int index) {
        // Splits the array between the two workers by index. For size 10, index 0 takes [0,5) and
        // index 1 takes [5,10). For odd size 7 they take [0,3) and [3,7), so every slot is
        // consumed exactly once.
        int start = index * size / 2;
        int end = (index + 1) * size / 2;
        for (int c = start; c < end; c++) {
            ZIS_Result r = rs[c];
            ShortTest s = ss[c];
            counter.record(r, 1L);
        }
    }

    /**
     * Records and then resets this worker's half of the states. It uses the same index split as
     * evbelix_ni_consume_final, so the two workers never touch the same slot.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.ZIS_Result> counter, ShortTest[] ss, ZIS_Result[] rs, ShortTest t, int size, int index) {
        int start = index * size / 2;
        int end = (index + 1) * size / 2;
        for (int c = start; c < end; c++) {
            ZIS_Result r = rs[c];
            ShortTest s = ss[c];

            // Clears the copy field so the next pass starts again from a null copy.
            s.copy = null;
            
            // The result must be recorded before the reset below, or zeroed values would be
            // counted.
            counter.record(r, 1L);
        // Zeroes all three fields so the next pass starts from the default result.
        r.r1 = false;
        r.r2 = 0;
        r.r3 = 0;
            
        }
    }    

    /**
     * Inner class, so it reads the runner's config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZIS_Result> {
        ShortTest[] ss;
		ZIS_Result[] rs;
		ShortTest t;

        public EvbelixThread_actor1(ShortTest[] ss, ZIS_Result[] rs, ShortTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
							this.rs = rs;
							this.t = t;
        }

        public Counter<ZIS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        private Counter<ZIS_Result> evbelix_iteration_actor1() {
            // The same total as internalRun, so each pass covers every state. For strideSize 50
            // and strideCount 4 that is 200 states in 4 strides.
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<ZIS_Result> counter = new Counter<ZIS_Result>();
            
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            // Each pass runs all strides with a checkpoint after each one. It then either records
            // and exits, or records, resets and starts a new pass.
            while (true) {
				// Reads the volatile once so the whole pass uses one WorkerSync, even after the
				// other worker installs a new one.
				final WorkerSync s;
                s = workerSync;
                
                int globalProgress = 0;
                for (int base = 0; base < size; base += stride) {
                    // Each stride covers [base, base+stride). Because size is a multiple of
                    // stride, the last stride ends exactly at size.
                    evbelix_stride_actor1(base, base+stride);
                    // Steps by the worker count (2) so both threads meet at the same checkpoint
                    // after each stride.
                    globalProgress += 2;
                    s.awaitCheckpoint(globalProgress);
                }
                
                // On the final pass the results are only counted, not reset, and the thread exits.
                if (s.stopping) {
                    // Index 0 consumes the first half of the states. The other worker passes 1.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }
                
                // Index 0 records and resets the lower half, and the actor2 worker does the upper
                // half with index 1.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only the thread that wins tryStartUpdate installs the next WorkerSync. It
                // carries the current control.stopping, so the stop shows up on the following
                // pass.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both threads call postUpdate, whichever one won the update.
                s.postUpdate();
            }
        }

        /**
         * Copies the fields into locals once per stride rather than once per element.
         */
        private void evbelix_stride_actor1(int base, int end) {
            final ShortTest[] ss = this.ss;
						final ZIS_Result[] rs = this.rs;
            for (int c = base; c < end; c++) {
                ss[c].actor1();
            }
        }

        public void purge() {
            ss = null;
							rs = null;
							t = null;
        }
    }
    /**
     * Mirrors actor1's worker with affinity slot 1 and consume index 1, so both threads pass
     * identical checkpoint values.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZIS_Result> {
        ShortTest[] ss;
		ZIS_Result[] rs;
		ShortTest t;

        public EvbelixThread_actor2(ShortTest[] ss, ZIS_Result[] rs, ShortTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
							this.rs = rs;
							this.t = t;
        }

        public Counter<ZIS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<ZIS_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<ZIS_Result> counter = new Counter<ZIS_Result>();
            
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            while (true) {
				final WorkerSync s;
                // Read once per pass, as in the actor1 worker, so both threads use one WorkerSync
                // for the whole pass.
                s = workerSync;
                
                int globalProgress = 0;
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor2(base, base+stride);
                    globalProgress += 2;
                    // The same sequence as actor1's worker (2, 4, 6, ...), so the two threads meet
                    // at every checkpoint.
                    s.awaitCheckpoint(globalProgress);
                }
                
                if (s.stopping) {
                    // Index 1 consumes the second half of the states.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }
                
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (s.tryStartUpdate()) {
                    // Either worker may win tryStartUpdate, but only the winner builds the
                    // replacement.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int base, int end) {
            final ShortTest[] ss = this.ss;
						final ZIS_Result[] rs = this.rs;
            for (int c = base; c < end; c++) {
                ShortTest sc = ss[c];
				ZIS_Result rc = rs[c];
                // The result's evbelix_trap field is read just before actor2 writes that same
                // result.
                int trap = rc.evbelix_trap;
                sc.actor2(rc);
            }
        }

        public void purge() {
            ss = null;
							rs = null;
							t = null;
        }
    }
}
