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

public final class L1_L2__S1_S2__S2__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * The field is volatile so that a WorkerSync published by one actor is seen by the others when
     * they begin their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }


    /**
     * The API check runs first, so an exception from it propagates before the stride count is
     * adjusted.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
  
    
    // This corresponds to the one thread iteration.
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    	L1_L2__S1_S2__S2__S2_Test t;
        L1_L2__S1_S2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1_S2__S2__S2_Test t, L1_L2__S1_S2__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1(r);
        }
        
        public void purge() {
        	// Release references. 
            t = null;
            s = null;
            r = null;
        }
    }
    
    // This corresponds to the one thread iteration.
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    	L1_L2__S1_S2__S2__S2_Test t;
        L1_L2__S1_S2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1_S2__S2__S2_Test t, L1_L2__S1_S2__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2();
        }
        
        public void purge() {
        	// Release references. 
            t = null;
            s = null;
            r = null;
        }
    }
    
    // This corresponds to the one thread iteration.
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    	L1_L2__S1_S2__S2__S2_Test t;
        L1_L2__S1_S2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1_S2__S2__S2_Test t, L1_L2__S1_S2__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3();
        }
        
        public void purge() {
        	// Release references. 
            t = null;
            s = null;
            r = null;
        }
    }
    
    // This corresponds to the one thread iteration.
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    	L1_L2__S1_S2__S2__S2_Test t;
        L1_L2__S1_S2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1_S2__S2__S2_Test t, L1_L2__S1_S2__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor4();
        }
        
        public void purge() {
        	// Release references. 
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * This runs one iteration on a fresh instance, so a failing actor or arbiter surfaces as an
     * exception thrown from sanityCheck. The single observed result goes into the same counter as
     * all other results.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
    	// (1) Prepare arguments and the threads.

        L1_L2__S1_S2__S2__S2_Test test = new L1_L2__S1_S2__S2__S2_Test();
        IIII_Result result = new IIII_Result();
		// The first argument is never read by the actor. It is passed as null and only cleared by
		// purge.
		VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
		VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
		VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
		VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);

        // (2) Run a single iteration.

		{
			// Trigger the iteration to start:
			t1.start();
			t2.start();
			t3.start();
			t4.start();
			// Wait for iteration to complete:
			t1.join();
			// Threads are joined in order. The first failure found is rethrown, and any threads
			// after it in that order are then neither joined nor purged.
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
			// Now observe the test arguments:
			test.arbiter(result);
			// Record the observed value:
			counter.record(result, 1);
		}
 	}
    
    // This corresponds to the one thread iteration.
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    	L1_L2__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Only the actor calls sit between the two readings, so array setup and thread start are
         * left out of this figure.
         */
        public long internalRun() {
            long allocTotal = AllocProfileSupport.getAllocatedBytes();

            // Measure the allocations made by the actor calls.
            
            evbelix_check_actor1(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - allocTotal;
        }

        private void evbelix_check_actor1(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
            	L1_L2__S1_S2__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.actor1(r);
            }
        }
        
        public void purge() {
        	// Release references. 
            ss = null;
            rs = null;
        }
    }
        
    // This corresponds to the one thread iteration.
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    	L1_L2__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long allocTotal = AllocProfileSupport.getAllocatedBytes();

            // Measure the allocations made by the actor calls.
            
            evbelix_check_actor2(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - allocTotal;
        }

        private void evbelix_check_actor2(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
            	L1_L2__S1_S2__S2__S2_Test s = ss[c];
                s.actor2();
            }
        }
        
        public void purge() {
        	// Release references. 
            ss = null;
            rs = null;
        }
    }
     
    // This corresponds to the one thread iteration.
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    	L1_L2__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long allocTotal = AllocProfileSupport.getAllocatedBytes();

            // Measure the allocations made by the actor calls.
            
            evbelix_check_actor3(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - allocTotal;
        }

        private void evbelix_check_actor3(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
            	L1_L2__S1_S2__S2__S2_Test s = ss[c];
                s.actor3();
            }
        }
        
        public void purge() {
        	// Release references. 
            ss = null;
            rs = null;
        }
    }
     
    // This corresponds to the one thread iteration.
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    	L1_L2__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long allocTotal = AllocProfileSupport.getAllocatedBytes();

            // Measure the allocations made by the actor calls.
            
            evbelix_check_actor4(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - allocTotal;
        }

        private void evbelix_check_actor4(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
            	L1_L2__S1_S2__S2__S2_Test s = ss[c];
                s.actor4();
            }
        }
        
        public void purge() {
        	// Release references. 
            ss = null;
            rs = null;
        }
    }
    
    /**
     * This feeds config.adjustStrideCount with figures for one size: allocated bytes go into
     * results[0] and elapsed nanoseconds into results[1]. Both are added to rather than assigned,
     * so repeated calls accumulate, and results needs at least two slots.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            long t_start = System.nanoTime();
            long alloc_start = AllocProfileSupport.getAllocatedBytes();

            // (1) Load the storage for test instances.
            
            L1_L2__S1_S2__S2__S2_Test[] ss = new L1_L2__S1_S2__S2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
            	L1_L2__S1_S2__S2__S2_Test s = new L1_L2__S1_S2__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                rs[c] = r;
                ss[c] = s;
            }

            // (2) Load the threads.

			LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
			LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
			LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
			LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            
            // (3) Run the iteration.
            {
                // Trigger the iteration to start:
				t1.start();
				t2.start();
				t3.start();
				t4.start();
                // Observe the thread allocation numbers:
				try { t1.join(); results[0] += t1.result(); t1.purge(); } catch (InterruptedException ie) { }
				try { t2.join(); results[0] += t2.result(); t2.purge(); } catch (InterruptedException ie) { }
				try { t3.join(); results[0] += t3.result(); t3.purge(); } catch (InterruptedException ie) { }
				try { t4.join(); results[0] += t4.result(); t4.purge(); } catch (InterruptedException ie) { }
                // Now observe the test arguments:
                for (int c = 0; c < size; c++) {
	                L1_L2__S1_S2__S2__S2_Test s = ss[c];
                    IIII_Result r = rs[c];
                    // Results are read only after the actor threads have been joined above.
                    s.arbiter(r);
                }
                // Record the observed values:
                for (int c = 0; c < size; c++) {
                    IIII_Result r = rs[c];
                    counter.record(r, 1);
                }
            }

            long t_end = System.nanoTime();
            long alloc_end = AllocProfileSupport.getAllocatedBytes();

			// (4) Report the resource utilization numbers: allocated bytes and elapsed time.

            results[0] += (alloc_end - alloc_start);
            results[1] += (t_end - t_start);
        }
    }


    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
    	// Let the config adjust the stride count using the estimator.

        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * strideSize * strideCount pairs of test and result instances are shared by all four actors.
     * Index c of ss and index c of rs always belong together.
     */
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
    	// (1) Prepare the test instances.
    	
        int size = config.strideSize * config.strideCount;
        L1_L2__S1_S2__S2__S2_Test[] ss = new L1_L2__S1_S2__S2__S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
	    	L1_L2__S1_S2__S2__S2_Test test = new L1_L2__S1_S2__S2__S2_Test();
            IIII_Result r = new IIII_Result();
    	    ss[c] = test;
            rs[c] = r;
        }

        // (2) Create the synchronization helper, threads, and actually run the test.

        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // The flag is reset before the threads start, because the actors copy it into each new
        // WorkerSync they build.
        control.stopping = false;

        if (config.localAffinity) {
            // Binding here is best effort; a failure does not stop the run.
            try { AffinitySupport.tryBind(); } catch (Exception e) {}
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);

        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // (3) Wait for a given time or time out and stop the test threads.

        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        control.stopping = true;

        // The threads are still running when returned. Raising stopping only asks them to finish
        // after the round that picks it up.
        return threads;
    }

    /**
     * This runs only on the final round. It records this actor's slice without resetting anything,
     * because no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1_S2__S2__S2_Test sample, int size, int tid) {
        // Each of the four actors handles the slice from tid * size / 4 up to (tid + 1) * size /
        // 4. The slices meet end to end and cover every index exactly once, even when size is not
        // a multiple of 4. For size 10 they are 0-2, 2-5, 5-7 and 7-10. The product (tid + 1) *
        // size must fit in an int.
        int l = (tid + 0) * size / 4;
        int r = (tid + 1) * size / 4;
        for (int c = l; c < r; c++) {
            IIII_Result result = rs[c];
            ss[c].arbiter(result);
            counter.record(result, 1);
        }
    }

    /**
     * This consumes one actor's slice and zeroes the test and result fields, so the same instances
     * serve the next round. Slices do not overlap, so no two actors reset the same object.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1_S2__S2__S2_Test sample, int size, int tid) {
        int l = (tid + 0) * size / 4;
        int r = (tid + 1) * size / 4;
        for (int c = l; c < r; c++) {
            IIII_Result result = rs[c];
            L1_L2__S1_S2__S2__S2_Test ctr = ss[c];
            ctr.arbiter(result);
            // These fields are cleared only after arbiter has run on this instance, so arbiter
            // sees them as the actors left them.
            ctr.x1 = 0;
ctr.x2 = 0;
            // The result is recorded before its fields are cleared below, so the observed values
            // are counted and not the zeros.
            counter.record(result, 1);
            result.r1 = 0;
result.r2 = 0;
result.r3 = 0;
result.r4 = 0;
        }
    }




    /**
     * This is an inner class rather than a static one because it reads config, control and
     * workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L2__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        /**
         * sample is null for every thread built in internalRun. The consume methods receive it but
         * do not read it.
         */
        L1_L2__S1_S2__S2__S2_Test sample;

        public EvbelixThread_actor1(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1_S2__S2__S2_Test sample) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int localSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<>();

            // Bind the thread to the desired core.
            if (config.localAffinity) {
                // The index matches the actor number, from 0 to 3, so localAffinityMap needs at
                // least four entries.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per round. All strides, the stopping check and the update
                // in this round use the same instance, even after another actor publishes a new
                // one.
                WorkerSync sync = workerSync;
                // All actors meet at a checkpoint after each stride.
                int consensusGroup = 0;

                // localSize is strideSize * strideCount, so the strides tile the arrays with no
                // partial last stride. For example, strideSize 100 and strideCount 5 give 500
                // instances and 5 checkpoints per round.
                for (int base = 0; base < localSize; base += stride) {
                    evbelix_stride_actor1(base, base + stride);
                    // The checkpoint target is cumulative. After the k-th stride each actor waits
                    // for 4 * k arrivals, matching the four parties the WorkerSync was built with.
                    // With strideCount 3 the targets are 4, 8 and 12.
                    consensusGroup += 4;
                    sync.awaitCheckpoint(consensusGroup);
                }

                // This fetch is guarded by the loop/consensus sync above
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, sample, localSize, 0);
                    return cnt;
                }

                // Consume this thread's share of results and reset the instances.

                evbelix_consume_reinit(cnt, ss, rs, sample, localSize, 0);

                // If needed, update the workerSync to a new instance with the
                // up-to-date stopping answer; the sync object arbitrates who updates.

                if (sync.tryStartUpdate()) {
                    // control.stopping is read only here, when the next sync is built. A stop
                    // raised during a round reaches the actors one round later, through this new
                    // instance.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // We do not need to care for who won the update. We only need to
                // continue with the newly published sync object.
                sync.postUpdate();
            }

        }

        private void evbelix_stride_actor1(int l, int r) {
            L1_L2__S1_S2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = l; c < r; c++) {
                L1_L2__S1_S2__S2__S2_Test s = ss[c];
                IIII_Result r1 = rs[c];
                // Touch the trap field before the actor call.
                int trap = r1.evbelix_trap;
		           s.actor1(r1);
            }
        }

        public void purge() {
        	// Release references.
            ss = null;
            rs = null;
            sample = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L2__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1_S2__S2__S2_Test sample;

        public EvbelixThread_actor2(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1_S2__S2__S2_Test sample) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int localSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<>();

            // Bind the thread to the desired core.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                // All actors meet at a checkpoint after each stride.
                int consensusGroup = 0;

                for (int base = 0; base < localSize; base += stride) {
                    evbelix_stride_actor2(base, base + stride);
                    consensusGroup += 4;
                    sync.awaitCheckpoint(consensusGroup);
                }

                // This fetch is guarded by the loop/consensus sync above
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, sample, localSize, 1);
                    return cnt;
                }

                // Consume this thread's share of results and reset the instances.

                evbelix_consume_reinit(cnt, ss, rs, sample, localSize, 1);

                // If needed, update the workerSync to a new instance with the
                // up-to-date stopping answer; the sync object arbitrates who updates.

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // We do not need to care for who won the update. We only need to
                // continue with the newly published sync object.
                sync.postUpdate();
            }

        }

        private void evbelix_stride_actor2(int l, int r) {
            L1_L2__S1_S2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = l; c < r; c++) {
                L1_L2__S1_S2__S2__S2_Test s = ss[c];
		            s.actor2();
            }
        }

        public void purge() {
        	// Release references.
            ss = null;
            rs = null;
            sample = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L2__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1_S2__S2__S2_Test sample;

        public EvbelixThread_actor3(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1_S2__S2__S2_Test sample) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int localSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<>();

            // Bind the thread to the desired core.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                // All actors meet at a checkpoint after each stride.
                int consensusGroup = 0;

                for (int base = 0; base < localSize; base += stride) {
                    evbelix_stride_actor3(base, base + stride);
                    consensusGroup += 4;
                    sync.awaitCheckpoint(consensusGroup);
                }

                // This fetch is guarded by the loop/consensus sync above
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, sample, localSize, 2);
                    return cnt;
                }

                // Consume this thread's share of results and reset the instances.

                evbelix_consume_reinit(cnt, ss, rs, sample, localSize, 2);

                // If needed, update the workerSync to a new instance with the
                // up-to-date stopping answer; the sync object arbitrates who updates.

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // We do not need to care for who won the update. We only need to
                // continue with the newly published sync object.
                sync.postUpdate();
            }

        }

        private void evbelix_stride_actor3(int l, int r) {
            L1_L2__S1_S2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = l; c < r; c++) {
                L1_L2__S1_S2__S2__S2_Test s = ss[c];
		            s.actor3();
            }
        }

        public void purge() {
        	// Release references.
            ss = null;
            rs = null;
            sample = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L2__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1_S2__S2__S2_Test sample;

        public EvbelixThread_actor4(L1_L2__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1_S2__S2__S2_Test sample) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int localSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<>();

            // Bind the thread to the desired core.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                // All actors meet at a checkpoint after each stride.
                int consensusGroup = 0;

                for (int base = 0; base < localSize; base += stride) {
                    evbelix_stride_actor4(base, base + stride);
                    consensusGroup += 4;
                    sync.awaitCheckpoint(consensusGroup);
                }

                // This fetch is guarded by the loop/consensus sync above
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, sample, localSize, 3);
                    return cnt;
                }

                // Consume this thread's share of results and reset the instances.

                evbelix_consume_reinit(cnt, ss, rs, sample, localSize, 3);

                // If needed, update the workerSync to a new instance with the
                // up-to-date stopping answer; the sync object arbitrates who updates.

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // We do not need to care for who won the update. We only need to
                // continue with the newly published sync object.
                sync.postUpdate();
            }

        }

        private void evbelix_stride_actor4(int l, int r) {
            L1_L2__S1_S2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = l; c < r; c++) {
                L1_L2__S1_S2__S2__S2_Test s = ss[c];
		            s.actor4();
            }
        }

        public void purge() {
        	// Release references.
            ss = null;
            rs = null;
            sample = null;
        }
    }

}
