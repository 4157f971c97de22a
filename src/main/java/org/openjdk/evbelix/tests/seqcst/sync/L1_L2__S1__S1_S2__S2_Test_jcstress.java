/*
 * Runs a four-actor concurrency test by filling arrays of fresh test objects and result holders,
 * driving each array slot from four worker threads, then judging and tallying every slot's
 * outcome. Before a run, sanityCheck first runs the four actors once on a single object and
 * rethrows any failure, then times a trial run to size the stride count. In internalRun, each
 * worker sweeps the whole array stride by stride, passing a checkpoint on the volatile workerSync
 * after each stride. After a round, each worker judges, records and resets its own quarter of the
 * slots. Rounds repeat until a WorkerSync created after control.stopping was set is seen, after
 * which each worker records its quarter one last time and returns its counter.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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
 * Each actor runs on its own thread class per phase: the APICheck classes for the single-object
 * check, the ResourceCheck classes for the timed trial, and the CounterThread subclasses for the
 * real run.
 */
public final class L1_L2__S1__S1_S2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Volatile so that a WorkerSync published by one worker through tryStartUpdate is seen by the
     * other three at the top of their next round.
     */
    volatile WorkerSync workerSync;
    
    public L1_L2__S1__S1_S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-object API check before the resource estimate, so a failing actor or arbiter
     * throws here before any sizing or timed run happens.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared object; the first field is always given null by
     * evbelix_sanityCheck_API and purge clears all three references once the thread is joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

    	L1_L2__S1__S1_S2__S2_Test t;
    	L1_L2__S1__S1_S2__S2_Test s;
    	IIII_Result r;
        
        public EvbelixThread_APICheck_actor1(L1_L2__S1__S1_S2__S2_Test t, L1_L2__S1__S1_S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            // Only actor1 is passed the result holder; actors 2 to 4 act on the test object alone.
            s.actor1(r);
        }
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

    	L1_L2__S1__S1_S2__S2_Test t;
    	L1_L2__S1__S1_S2__S2_Test s;
    	IIII_Result r;
        
        public EvbelixThread_APICheck_actor2(L1_L2__S1__S1_S2__S2_Test t, L1_L2__S1__S1_S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            // Takes no result holder, unlike actor1.
            s.actor2();
        }
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

    	L1_L2__S1__S1_S2__S2_Test t;
    	L1_L2__S1__S1_S2__S2_Test s;
    	IIII_Result r;
        
        public EvbelixThread_APICheck_actor3(L1_L2__S1__S1_S2__S2_Test t, L1_L2__S1__S1_S2__S2_Test s, IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

    	L1_L2__S1__S1_S2__S2_Test t;
    	L1_L2__S1__S1_S2__S2_Test s;
    	IIII_Result r;
        
        public EvbelixThread_APICheck_actor4(L1_L2__S1__S1_S2__S2_Test t, L1_L2__S1__S1_S2__S2_Test s, IIII_Result r) {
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
     * Runs each actor exactly once, concurrently, on one shared test object and one result, then
     * has the arbiter judge it and records that single outcome with weight 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L2__S1__S1_S2__S2_Test test = new L1_L2__S1__S1_S2__S2_Test();
        IIII_Result r = new IIII_Result();

        EvbelixThread_APICheck_actor1 t_actor1 = new EvbelixThread_APICheck_actor1(null, test, r);
        EvbelixThread_APICheck_actor2 t_actor2 = new EvbelixThread_APICheck_actor2(null, test, r);
        EvbelixThread_APICheck_actor3 t_actor3 = new EvbelixThread_APICheck_actor3(null, test, r);
        EvbelixThread_APICheck_actor4 t_actor4 = new EvbelixThread_APICheck_actor4(null, test, r);

        t_actor1.start();
        t_actor2.start();
        t_actor3.start();
        t_actor4.start();

        // Threads are joined in actor order and the first stored throwable found is rethrown, so a
        // failure in actor1 is reported even if a later actor also failed; later threads are then
        // left unpurged.
        t_actor1.join();
        if (t_actor1.throwable() != null) throw t_actor1.throwable();
        t_actor1.purge();
        t_actor2.join();
        if (t_actor2.throwable() != null) throw t_actor2.throwable();
        t_actor2.purge();
        t_actor3.join();
        if (t_actor3.throwable() != null) throw t_actor3.throwable();
        t_actor3.purge();
        t_actor4.join();
        if (t_actor4.throwable() != null) throw t_actor4.throwable();
        t_actor4.purge();

        // The arbiter runs only after all four joins have returned, so it sees every actor's
        // effects on the object.
        test.arbiter(r);
        counter.record(r, 1);
    }
    
    /**
     * Runs actor1 over the first size slots and returns the difference between two allocation
     * readings taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

    	L1_L2__S1__S1_S2__S2_Test[] ss;
    	IIII_Result[] rs;
    	int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
        	this.ss = ss;
        	this.rs = rs;
        	this.size = size;
        }

        @Override
        public long internalRun() {
        	// The reading is taken just before the loop, so the returned value excludes this
        	// thread's setup.
        	long before = AllocProfileSupport.getAllocatedBytes();
        	evbelix_check_actor1(ss, rs, size);
        	return AllocProfileSupport.getAllocatedBytes() - before;
        }

    	private void evbelix_check_actor1(L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
	    	for (int i = 0; i < size; i++) {
	    		L1_L2__S1__S1_S2__S2_Test s = ss[i];
	    		IIII_Result r = rs[i];
	    		s.actor1(r);
	    	}
		}

		@Override
        public void purge() {
        	ss = null;
        	rs = null;
        }
    }

    /**
     * Same as the actor1 check but calls actor2, which takes no result, so rs is only held and
     * cleared.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

    	L1_L2__S1__S1_S2__S2_Test[] ss;
    	IIII_Result[] rs;
    	int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
        	this.ss = ss;
        	this.rs = rs;
        	this.size = size;
        }

        @Override
        public long internalRun() {
        	long before = AllocProfileSupport.getAllocatedBytes();
        	evbelix_check_actor2(ss, rs, size);
        	return AllocProfileSupport.getAllocatedBytes() - before;
        }

    	private void evbelix_check_actor2(L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
	    	for (int i = 0; i < size; i++) {
	    		L1_L2__S1__S1_S2__S2_Test s = ss[i];
	    		s.actor2();
	    	}
		}

		@Override
        public void purge() {
        	ss = null;
        	rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

    	L1_L2__S1__S1_S2__S2_Test[] ss;
    	IIII_Result[] rs;
    	int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
        	this.ss = ss;
        	this.rs = rs;
        	this.size = size;
        }

        @Override
        public long internalRun() {
        	long before = AllocProfileSupport.getAllocatedBytes();
        	evbelix_check_actor3(ss, rs, size);
        	return AllocProfileSupport.getAllocatedBytes() - before;
        }

    	private void evbelix_check_actor3(L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
	    	for (int i = 0; i < size; i++) {
	    		L1_L2__S1__S1_S2__S2_Test s = ss[i];
	    		s.actor3();
	    	}
		}

		@Override
        public void purge() {
        	ss = null;
        	rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

    	L1_L2__S1__S1_S2__S2_Test[] ss;
    	IIII_Result[] rs;
    	int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
        	this.ss = ss;
        	this.rs = rs;
        	this.size = size;
        }

        @Override
        public long internalRun() {
        	long before = AllocProfileSupport.getAllocatedBytes();
        	evbelix_check_actor4(ss, rs, size);
        	return AllocProfileSupport.getAllocatedBytes() - before;
        }

    	private void evbelix_check_actor4(L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
	    	for (int i = 0; i < size; i++) {
	    		L1_L2__S1__S1_S2__S2_Test s = ss[i];
	    		s.actor4();
	    	}
		}

		@Override
        public void purge() {
        	ss = null;
        	rs = null;
        }
    }

    /**
     * Trial runner handed to config.adjustStrideCount; each runWith call performs a full
     * four-thread pass over a given number of fresh slots and adds its costs into the spent array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
    	
    	final Counter<IIII_Result> counter;
    	
    	public TestResourceEstimator(Counter<IIII_Result> counter) {
    		this.counter = counter;
    	}

		/**
		 * Adds to spent[0] the four threads' allocation results plus the allocation measured
		 * across the whole call, and to spent[1] the elapsed nanoseconds; the judged outcomes are
		 * also recorded into the counter.
		 */
		@Override
		public void runWith(int size, long[] spent) {
			long tSpent = System.nanoTime();
			long aSpent = AllocProfileSupport.getAllocatedBytes();

	    	// The arrays and objects are built after the start readings, so their creation counts
	    	// toward both the time and the allocation added to spent.
	    	L1_L2__S1__S1_S2__S2_Test[] ss = new L1_L2__S1__S1_S2__S2_Test[size];
	    	IIII_Result[] rs = new IIII_Result[size];
	    	
			for (int i = 0; i < size; i++) {
				L1_L2__S1__S1_S2__S2_Test _s = new L1_L2__S1__S1_S2__S2_Test();
				IIII_Result _r = new IIII_Result();
				rs[i] = _r;
				ss[i] = _s;
			}

	        LongThread t_a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
	        LongThread t_a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
	        LongThread t_a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
	        LongThread t_a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

	        t_a1.start();
	        t_a2.start();
	        t_a3.start();
	        t_a4.start();

            // If a join is interrupted, that thread's result is not added and it is not purged;
            // the rest of the method continues.
            try {
            t_a1.join();
            spent[0] += t_a1.result();
            t_a1.purge();
          } catch (InterruptedException e) {
            // Do nothing, benign
          }
            try {
            t_a2.join();
            spent[0] += t_a2.result();
            t_a2.purge();
          } catch (InterruptedException e) {
            // Do nothing, benign
          }
            try {
            t_a3.join();
            spent[0] += t_a3.result();
            t_a3.purge();
          } catch (InterruptedException e) {
            // Do nothing, benign
          }
            try {
            t_a4.join();
            spent[0] += t_a4.result();
            t_a4.purge();
          } catch (InterruptedException e) {
            // Do nothing, benign
          }

			// All arbiters run only after every join, so each slot is judged after all four actors
			// have touched it.
			for (int i = 0; i < size; i++) {
				ss[i].arbiter(rs[i]);
			}
			
			for (int i = 0; i < size; i++) {
				counter.record(rs[i], 1);
			}
			
			// Both totals are closed after recording, so the arbiter and counter work are included
			// in the cost added for this size.
			tSpent = System.nanoTime() - tSpent;
			aSpent = AllocProfileSupport.getAllocatedBytes() - aSpent;
			spent[0] += aSpent;
			spent[1] += tSpent;
		}
    }
    
    /**
     * Leaves the choice of stride count to the config, which is given an estimator that records
     * real outcomes while it measures.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {        
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Allocates all slots, starts the four workers, lets them run for config.time milliseconds,
     * then raises control.stopping and returns the threads without joining them.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {

        // One slot per stride entry: with strideSize 2 and strideCount 3 the arrays have 6
        // entries, reused in every round.
        L1_L2__S1__S1_S2__S2_Test[] ss = new L1_L2__S1__S1_S2__S2_Test[config.strideSize*config.strideCount];
        IIII_Result[] rs = new IIII_Result[config.strideSize*config.strideCount];

        for (int index = 0; index < ss.length; index++) {
            ss[index] = new L1_L2__S1__S1_S2__S2_Test();
            rs[index] = new IIII_Result();
        }
        
        // The first WorkerSync is built with stopping false, so at least one full round plus reset
        // always happens before any worker can stop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        control.stopping = false;
        
        // Binding failures are ignored here; each worker still makes its own bind call below when
        // localAffinity is set.
        if (config.localAffinity) {
          try {
            AffinitySupport.tryBind();
          } catch (Exception e) {
            // Do nothing, benign
          }
        }
        
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        // Workers get null for the single test object; they use only the arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        
        for (CounterThread<IIII_Result> thread : threads) {
            thread.start();
        }
       
        // With a time of zero or less there is no sleep, so stopping is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
              // Do nothing, benign
            }
        }
        
        // Workers do not read this directly; it is copied into the next WorkerSync a worker
        // creates, and workers exit only after finishing a round on such a sync.
        control.stopping = true;

        return threads;
    }
    
    /**
     * Judges and records the given worker's quarter of the slots without resetting them, since the
     * calling worker leaves its loop right after.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1_S2__S2_Test s, int size, int index) {
        // Quarter bounds use integer division and meet end to end: with size 10, indexes 0 to 3
        // give 0..2, 2..5, 5..7 and 7..10, covering every slot once; 4 times size must fit in an
        // int.
        int start = index * size / 4;
        int end = (index + 1) * size / 4;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Judges, records and then zeroes the given worker's quarter so the same objects start the
     * next round from a cleared state.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1_S2__S2_Test s, int size, int index) {
        int start = index * size / 4;
        int end = (index + 1) * size / 4;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            L1_L2__S1__S1_S2__S2_Test test = ss[c];
            test.arbiter(r);
            // The test object's two fields are reset only after the arbiter has read the slot.
            test.x1 = 0;
            test.x2 = 0;
            // record is called before the result fields are zeroed, so it receives this round's
            // values.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker for actor1; reads config, control and workerSync from the enclosing runner and
     * returns the counter it filled with its quarter's outcomes.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L2__S1__S1_S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S1_S2__S2_Test test;

        public EvbelixThread_actor1(L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        /**
         * Loops over rounds: a full sweep of all strides, then either a final consume and exit, or
         * a consume-and-reset followed by a WorkerSync handoff.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            L1_L2__S1__S1_S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            L1_L2__S1__S1_S2__S2_Test s = this.test;
            
            // l is the total slot count and b the stride length; the sweep assumes l is a whole
            // multiple of b, as internalRun sizes it.
            int l = config.strideSize*config.strideCount;
            int b = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<>();

            // Each worker binds to its own entry of localAffinityMap, index 0 for actor1 up to 3
            // for actor4.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            while (true) {
                // Read once per round so the whole round, including the stopping test and
                // postUpdate, uses the same sync even if another worker replaces the field
                // meanwhile.
                WorkerSync sync = workerSync;

                int cp = 0;
                // The checkpoint number rises by 4 per stride, matching the 4 workers given to the
                // WorkerSync: with l 6 and b 2, strides 0..2, 2..4 and 4..6 end with checkpoints
                // 4, 8 and 12.
                for (int i = 0; i < l; i+= b) {
                    evbelix_stride_actor1(i, i + b);
                    cp += 4;
                    
                    sync.awaitCheckpoint(cp);
                }

                // stopping on this sync was fixed when it was created, so exit follows only a full
                // round on a sync made after control.stopping was set.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, s, l, 0);
                    break;
                }
                
                // Actor1 consumes quarter 0; the other workers use indexes 1 to 3, so each slot is
                // handled by exactly one worker.
                evbelix_consume_reinit(cnt, ss, rs, s, l, 0);
                // Only a worker for which tryStartUpdate returns true publishes the next sync,
                // which carries the current control.stopping value; all four then call postUpdate
                // on the old sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return cnt;
        }
        
        /**
         * Applies actor1 to every slot in the half-open range, passing the slot's result holder.
         */
        private void evbelix_stride_actor1(int from, int upTo) {
            L1_L2__S1__S1_S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int index = from; index < upTo; index++) {
                L1_L2__S1__S1_S2__S2_Test s = ss[index];
                IIII_Result r = rs[index];
                int notTheStall = r.evbelix_trap;

                s.actor1(r);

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
     * Worker for actor2; same round structure as actor1 but calls actor2 without a result holder.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L2__S1__S1_S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S1_S2__S2_Test test;

        public EvbelixThread_actor2(L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            L1_L2__S1__S1_S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            L1_L2__S1__S1_S2__S2_Test s = this.test;
            
            int l = config.strideSize*config.strideCount;
            int b = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                // Binds to the second entry of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            while (true) {
                WorkerSync sync = workerSync;

                int cp = 0;
                for (int i = 0; i < l; i+= b) {
                    evbelix_stride_actor2(i, i + b);
                    cp += 4;
                    
                    sync.awaitCheckpoint(cp);
                }

                if (sync.stopping) {
                    // Quarter index 1 on the final round.
                    evbelix_ni_consume_final(cnt, ss, rs, s, l, 1);
                    break;
                }
                
                // Resets quarter index 1 between rounds.
                evbelix_consume_reinit(cnt, ss, rs, s, l, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return cnt;
        }
        
        private void evbelix_stride_actor2(int from, int upTo) {
            L1_L2__S1__S1_S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int index = from; index < upTo; index++) {
                L1_L2__S1__S1_S2__S2_Test s = ss[index];

                s.actor2();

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
     * Worker for actor3; same round structure, consuming quarter index 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L2__S1__S1_S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S1_S2__S2_Test test;

        public EvbelixThread_actor3(L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            L1_L2__S1__S1_S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            L1_L2__S1__S1_S2__S2_Test s = this.test;
            
            int l = config.strideSize*config.strideCount;
            int b = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                // Binds to the third entry of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            
            while (true) {
                WorkerSync sync = workerSync;

                int cp = 0;
                for (int i = 0; i < l; i+= b) {
                    evbelix_stride_actor3(i, i + b);
                    cp += 4;
                    
                    sync.awaitCheckpoint(cp);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, s, l, 2);
                    break;
                }
                
                // Resets quarter index 2 between rounds.
                evbelix_consume_reinit(cnt, ss, rs, s, l, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return cnt;
        }
        
        private void evbelix_stride_actor3(int from, int upTo) {
            L1_L2__S1__S1_S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int index = from; index < upTo; index++) {
                L1_L2__S1__S1_S2__S2_Test s = ss[index];

                s.actor3();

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
     * Worker for actor4; same round structure, consuming the last quarter, which ends exactly at
     * l.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L2__S1__S1_S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2__S1__S1_S2__S2_Test test;

        public EvbelixThread_actor4(L1_L2__S1__S1_S2__S2_Test[] ss, IIII_Result[] rs, L1_L2__S1__S1_S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            L1_L2__S1__S1_S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            L1_L2__S1__S1_S2__S2_Test s = this.test;
            
            int l = config.strideSize*config.strideCount;
            int b = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                // Binds to the fourth entry of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            
            while (true) {
                WorkerSync sync = workerSync;

                int cp = 0;
                for (int i = 0; i < l; i+= b) {
                    evbelix_stride_actor4(i, i + b);
                    cp += 4;
                    
                    sync.awaitCheckpoint(cp);
                }

                if (sync.stopping) {
                    // Index 3 covers from 3 times l over 4 up to l, so any remainder from the
                    // integer division lands in this quarter.
                    evbelix_ni_consume_final(cnt, ss, rs, s, l, 3);
                    break;
                }
                
                evbelix_consume_reinit(cnt, ss, rs, s, l, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return cnt;
        }
        
        private void evbelix_stride_actor4(int from, int upTo) {
            L1_L2__S1__S1_S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int index = from; index < upTo; index++) {
                L1_L2__S1__S1_S2__S2_Test s = ss[index];

                s.actor4();

            }
        }

        /**
         * Drops the thread's references to the shared arrays once it is done with them.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
