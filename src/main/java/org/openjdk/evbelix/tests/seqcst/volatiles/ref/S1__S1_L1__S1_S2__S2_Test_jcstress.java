/*
 * Runs a four-actor stress test on arrays of S1__S1_L1__S1_S2__S2_Test states and LLL_Result
 * slots, and records each outcome in a Counter. sanityCheck first runs one state on four plain
 * threads and then passes an allocation-and-time estimator to the config. internalRun builds the
 * shared arrays and starts four CounterThreads. Each thread calls its own actor method on every
 * state, stride by stride, and waits at a checkpoint on the shared volatile workerSync after each
 * stride. After each full sweep, every actor judges, records and resets its own quarter of the
 * arrays, and one actor installs the next WorkerSync. internalRun sleeps for config.time, raises
 * control.stopping and returns the running threads.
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

public final class S1__S1_L1__S1_S2__S2_Test_jcstress extends Runner<LLL_Result> {
	
	 /**
	  * Barrier for the current round, shared by the four main actor threads. It is volatile
	  * because one actor replaces it while the others read it at the top of their next round.
	  */
	 volatile WorkerSync workerSync;
	public S1__S1_L1__S1_S2__S2_Test_jcstress(ForkedTestConfig config) {
	        super(config);
	        
	    }
	@Override
	 public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
		// The API check runs first on a single state; the resource pass that follows may change
		// the stride count used by internalRun.
		evbelix_sanityCheck_API(counter);
		 evbelix_sanityCheck_Resource(counter);
		
	 }
	
	/**
	 * Runs actor1 once on the single sanity state. The t and r fields are held only so purge can
	 * clear them.
	 */
	private static class EvbelixThread_APICheck_actor1 extends VoidThread {
		S1__S1_L1__S1_S2__S2_Test t; 
		S1__S1_L1__S1_S2__S2_Test s; 
		LLL_Result r; 
		public EvbelixThread_APICheck_actor1(S1__S1_L1__S1_S2__S2_Test t, S1__S1_L1__S1_S2__S2_Test s, LLL_Result r) { 
			super("EvbelixThread_APICheck_actor1");
			this.t = t; 
			this.s = s; 
			this.r = r; 
			} 
		@Override 
		public void internalRun() { 
			 	 s.actor1(); 
			 
			
			} 
		@Override
		public void purge() { 
		t = null; s = null; r = null; 
		} 
		
	}
	/**
	 * Same shape as the actor1 thread, but passes the shared result r to actor2, the only actor
	 * that writes into it.
	 */
	private static class EvbelixThread_APICheck_actor2 extends VoidThread {
		S1__S1_L1__S1_S2__S2_Test t; 
		S1__S1_L1__S1_S2__S2_Test s; 
		LLL_Result r; 
		public EvbelixThread_APICheck_actor2(S1__S1_L1__S1_S2__S2_Test t, S1__S1_L1__S1_S2__S2_Test s, LLL_Result r) { 
			super("EvbelixThread_APICheck_actor2");
			this.t = t; 
			this.s = s; 
			this.r = r; 
			} 
		@Override 
		public void internalRun() { 
			 	 s.actor2(r); 
			 
			
			} 
		@Override
		public void purge() { 
		t = null; s = null; r = null; 
		} 
		
	}
	private static class EvbelixThread_APICheck_actor3 extends VoidThread {
		S1__S1_L1__S1_S2__S2_Test t; 
		S1__S1_L1__S1_S2__S2_Test s; 
		LLL_Result r; 
		public EvbelixThread_APICheck_actor3(S1__S1_L1__S1_S2__S2_Test t, S1__S1_L1__S1_S2__S2_Test s, LLL_Result r) { 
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
		t = null; s = null; r = null; 
		} 
		
	}
	private static class EvbelixThread_APICheck_actor4 extends VoidThread {
		S1__S1_L1__S1_S2__S2_Test t; 
		S1__S1_L1__S1_S2__S2_Test s; 
		LLL_Result r; 
		public EvbelixThread_APICheck_actor4(S1__S1_L1__S1_S2__S2_Test t, S1__S1_L1__S1_S2__S2_Test s, LLL_Result r) { 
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
		t = null; s = null; r = null; 
		} 
		
	}
	
	/**
	 * Starts all four threads before joining any, so the actors can overlap. Then it joins them in
	 * a fixed order and rethrows the first stored failure it meets in that order. The arbiter runs
	 * only after all four have finished.
	 */
	private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
		S1__S1_L1__S1_S2__S2_Test s = new S1__S1_L1__S1_S2__S2_Test();
		LLL_Result r = new LLL_Result();
		VoidThread actorThread1 = new EvbelixThread_APICheck_actor1(null, s, r);
		VoidThread actorThread2 = new EvbelixThread_APICheck_actor2(null, s, r);
		VoidThread actorThread3 = new EvbelixThread_APICheck_actor3(null, s, r);
		VoidThread actorThread4 = new EvbelixThread_APICheck_actor4(null, s, r);
		actorThread1.start();actorThread2.start();actorThread3.start();actorThread4.start();
 		actorThread1.join(); 
		if (actorThread1.throwable() != null) { 
			throw actorThread1.throwable(); 
			} 
		// Clears the thread's references once its failure has been checked.
		actorThread1.purge();
  		actorThread2.join(); 
		if (actorThread2.throwable() != null) { 
			throw actorThread2.throwable(); 
			} 
		actorThread2.purge();
  		actorThread3.join(); 
		if (actorThread3.throwable() != null) { 
			throw actorThread3.throwable(); 
			} 
		actorThread3.purge();
  		actorThread4.join(); 
		if (actorThread4.throwable() != null) { 
			throw actorThread4.throwable(); 
			} 
		actorThread4.purge();
  		// Runs after every join, so the arbiter sees all four actors' writes before the single
  		// result is recorded.
  		s.arbiter(r);
 		counter.record(r, 1);
	}
	
	/**
	 * Times one actor over every element of a prepared batch. internalRun returns the number of
	 * bytes allocated around that work, taken as the difference between two AllocProfileSupport
	 * readings.
	 */
	private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
		S1__S1_L1__S1_S2__S2_Test[] ss; 
		LLL_Result[] rs; 
		int size; 
		
		public EvbelixThread_ResourceCheck_actor1(S1__S1_L1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) { 
			super("EvbelixThread_ResourceCheck_actor1");
			this.ss = ss; 
			this.rs = rs; 
			this.size = size; 
			} 
		
		@Override
		public long internalRun() { 
			long allocBefore = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor1(ss, rs, size);
			return AllocProfileSupport.getAllocatedBytes() - allocBefore;
			}
		
		 /**
		  * Walks indexes 0 to size-1. actor1 takes no result, so rs is carried but not read here.
		  */
		 private void evbelix_check_actor1(S1__S1_L1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) { 
			 	 for (int evbelix_resource_iter = 0; evbelix_resource_iter < size; evbelix_resource_iter++) { 
			 	 	 S1__S1_L1__S1_S2__S2_Test s = ss[evbelix_resource_iter]; 
			 	 	 s.actor1(); 
			 	 	} 
			 	} 
		@Override
		public void purge() { 
		ss = null; rs = null; 
		} 
		
	}
	private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
		S1__S1_L1__S1_S2__S2_Test[] ss; 
		LLL_Result[] rs; 
		int size; 
		
		public EvbelixThread_ResourceCheck_actor2(S1__S1_L1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) { 
			super("EvbelixThread_ResourceCheck_actor2");
			this.ss = ss; 
			this.rs = rs; 
			this.size = size; 
			} 
		
		@Override
		public long internalRun() { 
			long allocBefore = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor2(ss, rs, size);
			return AllocProfileSupport.getAllocatedBytes() - allocBefore;
			}
		
		 /**
		  * The only resource loop that pairs each state with the result at the same index, since
		  * actor2 writes into it.
		  */
		 private void evbelix_check_actor2(S1__S1_L1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) { 
			 	 for (int evbelix_resource_iter = 0; evbelix_resource_iter < size; evbelix_resource_iter++) { 
			 	 	 S1__S1_L1__S1_S2__S2_Test s = ss[evbelix_resource_iter]; 
			 	 	LLL_Result r = rs[evbelix_resource_iter]; 
			 	 	s.actor2(r); 
			 	 	} 
			 	} 
		@Override
		public void purge() { 
		ss = null; rs = null; 
		} 
		
	}
	private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
		S1__S1_L1__S1_S2__S2_Test[] ss; 
		LLL_Result[] rs; 
		int size; 
		
		public EvbelixThread_ResourceCheck_actor3(S1__S1_L1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) { 
			super("EvbelixThread_ResourceCheck_actor3");
			this.ss = ss; 
			this.rs = rs; 
			this.size = size; 
			} 
		
		@Override
		public long internalRun() { 
			long allocBefore = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor3(ss, rs, size);
			return AllocProfileSupport.getAllocatedBytes() - allocBefore;
			}
		
		 private void evbelix_check_actor3(S1__S1_L1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) { 
			 	 for (int evbelix_resource_iter = 0; evbelix_resource_iter < size; evbelix_resource_iter++) { 
			 	 	 S1__S1_L1__S1_S2__S2_Test s = ss[evbelix_resource_iter]; 
			 	 	 s.actor3(); 
			 	 	} 
			 	} 
		@Override
		public void purge() { 
		ss = null; rs = null; 
		} 
		
	}
	private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
		S1__S1_L1__S1_S2__S2_Test[] ss; 
		LLL_Result[] rs; 
		int size; 
		
		public EvbelixThread_ResourceCheck_actor4(S1__S1_L1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) { 
			super("EvbelixThread_ResourceCheck_actor4");
			this.ss = ss; 
			this.rs = rs; 
			this.size = size; 
			} 
		
		@Override
		public long internalRun() { 
			long allocBefore = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor4(ss, rs, size);
			return AllocProfileSupport.getAllocatedBytes() - allocBefore;
			}
		
		 private void evbelix_check_actor4(S1__S1_L1__S1_S2__S2_Test[] ss, LLL_Result[] rs, int size) { 
			 	 for (int evbelix_resource_iter = 0; evbelix_resource_iter < size; evbelix_resource_iter++) { 
			 	 	 S1__S1_L1__S1_S2__S2_Test s = ss[evbelix_resource_iter]; 
			 	 	 s.actor4(); 
			 	 	} 
			 	} 
		@Override
		public void purge() { 
		ss = null; rs = null; 
		} 
		
	}
	/**
	 * Estimates the cost of a batch of a given size. It fills sink[0] with bytes and sink[1] with
	 * nanoseconds, which adjustStrideCount can use to choose a stride count.
	 */
	private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] sink) {
            // Both the start time and the allocation baseline are taken before the arrays are
            // built, so setup cost is included in the totals.
            long time = System.nanoTime();
            long allocUser = AllocProfileSupport.getAllocatedBytes();

            S1__S1_L1__S1_S2__S2_Test[] ss = new S1__S1_L1__S1_S2__S2_Test[size];
            LLL_Result[] rs = new LLL_Result[size];

           
            for (int evbelix_resource_iter = 0; evbelix_resource_iter < size; evbelix_resource_iter++) { 
            	S1__S1_L1__S1_S2__S2_Test s = new S1__S1_L1__S1_S2__S2_Test();
            	LLL_Result r = new LLL_Result();
    			ss[evbelix_resource_iter] = s; 			
    			rs[evbelix_resource_iter] = r;
    			} 

            

    		LongThread actorThread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
    		LongThread actorThread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
    		LongThread actorThread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
    		LongThread actorThread4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
    		// All four threads are started before any join, so the actors run at the same time on
    		// the same batch, as in the real run.
    		actorThread1.start();actorThread2.start();actorThread3.start();actorThread4.start();

        	try { 
        		actorThread1.join(); 
        		// Adds each actor's own allocation count. If join is interrupted, that actor's
        		// count and its purge are skipped.
        		sink[0] += actorThread1.result(); 
        		actorThread1.purge(); 
        		} catch (InterruptedException e) { // do nothing 
        			} 
        	try { 
        		actorThread2.join(); 
        		sink[0] += actorThread2.result(); 
        		actorThread2.purge(); 
        		} catch (InterruptedException e) { // do nothing 
        			} 
        	try { 
        		actorThread3.join(); 
        		sink[0] += actorThread3.result(); 
        		actorThread3.purge(); 
        		} catch (InterruptedException e) { // do nothing 
        			} 
        	try { 
        		actorThread4.join(); 
        		sink[0] += actorThread4.result(); 
        		actorThread4.purge(); 
        		} catch (InterruptedException e) { // do nothing 
        			} 
        	// Judges every element only after all joins, then records every result in a second
        	// pass.
        	for (int evbelix_resource_iter = 0; evbelix_resource_iter < size; evbelix_resource_iter++) { 
        		S1__S1_L1__S1_S2__S2_Test s = ss[evbelix_resource_iter]; 
        		LLL_Result r = rs[evbelix_resource_iter]; 
        		s.arbiter(r); 
        		} 
        	for (int evbelix_resource_iter = 0; evbelix_resource_iter < size; evbelix_resource_iter++) { 
        		LLL_Result r = rs[evbelix_resource_iter]; 
        		counter.record(r, 1); 
        		} 
        	  
            long timeAfter = System.nanoTime();
            long allocUserAfter = AllocProfileSupport.getAllocatedBytes();

            // Adds the allocation seen by the calling thread across the whole batch on top of the
            // per-actor sums already in sink[0].
            sink[0] += (allocUserAfter - allocUser);
            sink[1] += (timeAfter - time);
        }
    }
	
	private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
		// Builds the estimator around the same counter, so the outcomes of the estimation batches
		// are recorded as well.
		config.adjustStrideCount(new TestResourceEstimator(counter));
	}
	
	
	
	/**
	 * Main actor1 worker. It is a non-static inner class so that it can read config, control and
	 * the enclosing workerSync field.
	 */
	public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
		S1__S1_L1__S1_S2__S2_Test[] ss; 
		LLL_Result[] rs; 
		S1__S1_L1__S1_S2__S2_Test t; 
		
		public EvbelixThread_actor1(S1__S1_L1__S1_S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L1__S1_S2__S2_Test t) { 
			super("EvbelixThread_actor1");
			this.ss = ss; 
			this.rs = rs; 
			this.t = t; 
			} 
		
		@Override 
		public Counter<LLL_Result> internalRun() {
		return evbelix_iteration_actor1();	
		}
		
		 private Counter<LLL_Result> evbelix_iteration_actor1() {
		 	// Number of states swept per round. For example, strideSize 100 and strideCount 5 give
		 	// 500. The product is an int, so it must stay below Integer.MAX_VALUE.
		 	final int totalSize 		= config.strideSize * config.strideCount;
		 	final int strideSize 		= config.strideSize;
		 	final Counter<LLL_Result> counter = new Counter<LLL_Result>();
		 	// Selects this actor's affinity slot and its quarter in the consume methods.
		 	final int actorIdx = 0; 

		 	if (config.localAffinity) { 
		 		AffinitySupport.bind(config.localAffinityMap[actorIdx]); 
		 		} 

		 	while (true) { 
		 		// Read once per round, so every checkpoint and the stop test in this round use the
		 		// same sync object, even if another actor replaces the field midway.
		 		final WorkerSync sync 	= workerSync; 
		 		int checkpoint			= 0;

		 		// With the example above, i takes the values 0, 100, 200, 300 and 400, giving five
		 		// strides. Because totalSize is a multiple of strideSize, e never passes
		 		// totalSize.
		 		for (int i = 0; i < totalSize; i += strideSize) { 

		 			int s = i; 
		 			int e = i + strideSize; 

		 			evbelix_stride_actor1(s, e); 

		 			// The target rises by 4 per stride, the same count of parties given to
		 			// WorkerSync. With five strides it ends at 20.
		 			checkpoint += 4;
		 			sync.awaitCheckpoint(checkpoint);
		 			} 

		 		// Checked only after a full sweep, so the last round is always complete before
		 		// results are judged.
		 		if (sync.stopping) { 
		 			// The final pass judges and records without resetting, because the arrays are
		 			// not swept again.
		 			evbelix_ni_consume_final(counter, ss, rs, null, totalSize, actorIdx); 
		 			return counter; 
		 			} 

		 		// Each actor handles only its own quarter. This is why an actor's quarter can be
		 		// reset while other actors are still consuming theirs.
		 		evbelix_consume_reinit(counter, ss, rs, null, totalSize, actorIdx); 

		 		// Only the actor for which tryStartUpdate returns true builds the next sync. That
		 		// sync carries the current control.stopping, which is how a stop request reaches
		 		// the actors.
		 		if (sync.tryStartUpdate()) { 
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle); 
					} 

		 		// Every actor calls postUpdate on the old sync object, including the one that
		 		// replaced the field, before reading workerSync again.
		 		sync.postUpdate(); 
		 	} 
		 } 
		 
		 /**
		  * Runs actor1 on indexes s to e-1 in order. The arrays are copied into locals before the
		  * loop.
		  */
		 private void evbelix_stride_actor1(int s, int e) { 
		 	S1__S1_L1__S1_S2__S2_Test[] ss = this.ss; 
		 	LLL_Result[] rs = this.rs; 
		
		 	for (int evbelix_resource_iter = s; evbelix_resource_iter < e; evbelix_resource_iter++) { 
		 		S1__S1_L1__S1_S2__S2_Test s1 = ss[evbelix_resource_iter]; 
		 		s1.actor1(); 
		 		}
		 	} 
		 
		@Override
		public void purge() { 
		ss = null; rs = null; t = null; 
		} 
		
	}
	public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
		S1__S1_L1__S1_S2__S2_Test[] ss; 
		LLL_Result[] rs; 
		S1__S1_L1__S1_S2__S2_Test t; 
		
		public EvbelixThread_actor2(S1__S1_L1__S1_S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L1__S1_S2__S2_Test t) { 
			super("EvbelixThread_actor2");
			this.ss = ss; 
			this.rs = rs; 
			this.t = t; 
			} 
		
		@Override 
		public Counter<LLL_Result> internalRun() {
		return evbelix_iteration_actor2();	
		}
		
		 /**
		  * Same round structure as actor1, using slot 1 and the second quarter.
		  */
		 private Counter<LLL_Result> evbelix_iteration_actor2() {
		 	final int totalSize 		= config.strideSize * config.strideCount;
		 	final int strideSize 		= config.strideSize;
		 	final Counter<LLL_Result> counter = new Counter<LLL_Result>();
		 	final int actorIdx = 1; 

		 	if (config.localAffinity) { 
		 		AffinitySupport.bind(config.localAffinityMap[actorIdx]); 
		 		} 

		 	while (true) { 
		 		final WorkerSync sync 	= workerSync; 
		 		int checkpoint			= 0;

		 		for (int i = 0; i < totalSize; i += strideSize) { 

		 			int s = i; 
		 			int e = i + strideSize; 

		 			evbelix_stride_actor2(s, e); 

		 			checkpoint += 4;
		 			sync.awaitCheckpoint(checkpoint);
		 			} 

		 		if (sync.stopping) { 
		 			evbelix_ni_consume_final(counter, ss, rs, null, totalSize, actorIdx); 
		 			return counter; 
		 			} 

		 		evbelix_consume_reinit(counter, ss, rs, null, totalSize, actorIdx); 

		 		if (sync.tryStartUpdate()) { 
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle); 
					} 

		 		sync.postUpdate(); 
		 	} 
		 } 
		 
		 /**
		  * Pairs each state with its result, since actor2 is the actor that fills the result.
		  */
		 private void evbelix_stride_actor2(int s, int e) { 
		 	S1__S1_L1__S1_S2__S2_Test[] ss = this.ss; 
		 	LLL_Result[] rs = this.rs; 
		
		 	for (int evbelix_resource_iter = s; evbelix_resource_iter < e; evbelix_resource_iter++) { 
		 		S1__S1_L1__S1_S2__S2_Test s2 = ss[evbelix_resource_iter]; 
		 		LLL_Result r = rs[evbelix_resource_iter]; 
		 		int evbelix_trap = r.evbelix_trap;
		 		s2.actor2(r); 
		 		}
		 	} 
		 
		@Override
		public void purge() { 
		ss = null; rs = null; t = null; 
		} 
		
	}
	public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
		S1__S1_L1__S1_S2__S2_Test[] ss; 
		LLL_Result[] rs; 
		S1__S1_L1__S1_S2__S2_Test t; 
		
		public EvbelixThread_actor3(S1__S1_L1__S1_S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L1__S1_S2__S2_Test t) { 
			super("EvbelixThread_actor3");
			this.ss = ss; 
			this.rs = rs; 
			this.t = t; 
			} 
		
		@Override 
		public Counter<LLL_Result> internalRun() {
		return evbelix_iteration_actor3();	
		}
		
		 /**
		  * Same round structure as actor1, using slot 2 and the third quarter.
		  */
		 private Counter<LLL_Result> evbelix_iteration_actor3() {
		 	final int totalSize 		= config.strideSize * config.strideCount;
		 	final int strideSize 		= config.strideSize;
		 	final Counter<LLL_Result> counter = new Counter<LLL_Result>();
		 	final int actorIdx = 2; 

		 	if (config.localAffinity) { 
		 		AffinitySupport.bind(config.localAffinityMap[actorIdx]); 
		 		} 

		 	while (true) { 
		 		final WorkerSync sync 	= workerSync; 
		 		int checkpoint			= 0;

		 		for (int i = 0; i < totalSize; i += strideSize) { 

		 			int s = i; 
		 			int e = i + strideSize; 

		 			evbelix_stride_actor3(s, e); 

		 			checkpoint += 4;
		 			sync.awaitCheckpoint(checkpoint);
		 			} 

		 		if (sync.stopping) { 
		 			evbelix_ni_consume_final(counter, ss, rs, null, totalSize, actorIdx); 
		 			return counter; 
		 			} 

		 		evbelix_consume_reinit(counter, ss, rs, null, totalSize, actorIdx); 

		 		if (sync.tryStartUpdate()) { 
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle); 
					} 

		 		sync.postUpdate(); 
		 	} 
		 } 
		 
		 private void evbelix_stride_actor3(int s, int e) { 
		 	S1__S1_L1__S1_S2__S2_Test[] ss = this.ss; 
		 	LLL_Result[] rs = this.rs; 
		
		 	for (int evbelix_resource_iter = s; evbelix_resource_iter < e; evbelix_resource_iter++) { 
		 		S1__S1_L1__S1_S2__S2_Test s3 = ss[evbelix_resource_iter]; 
		 		s3.actor3(); 
		 		}
		 	} 
		 
		@Override
		public void purge() { 
		ss = null; rs = null; t = null; 
		} 
		
	}
	public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
		S1__S1_L1__S1_S2__S2_Test[] ss; 
		LLL_Result[] rs; 
		S1__S1_L1__S1_S2__S2_Test t; 
		
		public EvbelixThread_actor4(S1__S1_L1__S1_S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L1__S1_S2__S2_Test t) { 
			super("EvbelixThread_actor4");
			this.ss = ss; 
			this.rs = rs; 
			this.t = t; 
			} 
		
		@Override 
		public Counter<LLL_Result> internalRun() {
		return evbelix_iteration_actor4();	
		}
		
		 /**
		  * Same round structure as actor1, using slot 3 and the last quarter.
		  */
		 private Counter<LLL_Result> evbelix_iteration_actor4() {
		 	final int totalSize 		= config.strideSize * config.strideCount;
		 	final int strideSize 		= config.strideSize;
		 	final Counter<LLL_Result> counter = new Counter<LLL_Result>();
		 	final int actorIdx = 3; 

		 	if (config.localAffinity) { 
		 		AffinitySupport.bind(config.localAffinityMap[actorIdx]); 
		 		} 

		 	while (true) { 
		 		final WorkerSync sync 	= workerSync; 
		 		int checkpoint			= 0;

		 		for (int i = 0; i < totalSize; i += strideSize) { 

		 			int s = i; 
		 			int e = i + strideSize; 

		 			evbelix_stride_actor4(s, e); 

		 			checkpoint += 4;
		 			sync.awaitCheckpoint(checkpoint);
		 			} 

		 		if (sync.stopping) { 
		 			evbelix_ni_consume_final(counter, ss, rs, null, totalSize, actorIdx); 
		 			return counter; 
		 			} 

		 		evbelix_consume_reinit(counter, ss, rs, null, totalSize, actorIdx); 

		 		if (sync.tryStartUpdate()) { 
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle); 
					} 

		 		sync.postUpdate(); 
		 	} 
		 } 
		 
		 private void evbelix_stride_actor4(int s, int e) { 
		 	S1__S1_L1__S1_S2__S2_Test[] ss = this.ss; 
		 	LLL_Result[] rs = this.rs; 
		
		 	for (int evbelix_resource_iter = s; evbelix_resource_iter < e; evbelix_resource_iter++) { 
		 		S1__S1_L1__S1_S2__S2_Test s4 = ss[evbelix_resource_iter]; 
		 		s4.actor4(); 
		 		}
		 	} 
		 
		@Override
		public void purge() { 
		ss = null; rs = null; t = null; 
		} 
		
	}
	/**
	 * Splits 0 to totalSize into four ranges using integer division. For totalSize 10 the ranges
	 * are 0-2, 2-5, 5-7 and 7-10. Each end uses the same formula as the next start, so together
	 * they cover every index exactly once.
	 */
	public  static void evbelix_ni_consume_final(Counter<LLL_Result> counter, S1__S1_L1__S1_S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L1__S1_S2__S2_Test t, int totalSize, int actorId) { 
		int s = actorId * totalSize / 4; 
		int e = (actorId + 1) * totalSize / 4; 

		for (int i = s; i < e; i++) { 
			LLL_Result r 	= rs[i]; 
			S1__S1_L1__S1_S2__S2_Test s_t 	= ss[i]; 
			// Judges the element before recording it, so the counter receives the arbiter's
			// completed result.
			s_t.arbiter(r); 
			counter.record(r, 1); 

			}
		} 
	/**
	 * Judges, records and resets this actor's quarter so the same arrays can be reused next round.
	 * It uses the same split as evbelix_ni_consume_final, so the four actors never touch the same
	 * index.
	 */
	public  static void evbelix_consume_reinit(Counter<LLL_Result> counter, S1__S1_L1__S1_S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L1__S1_S2__S2_Test t, int totalSize, int actorId) { 
		int s = actorId * totalSize / 4; 
		int e = (actorId + 1) * totalSize / 4; 

		for (int i = s; i < e; i++) { 
			LLL_Result r 	= rs[i]; 
			S1__S1_L1__S1_S2__S2_Test s_t 	= ss[i]; 
			// The arbiter must run before x1 and x2 are cleared, and recording must come before r1
			// to r3 are nulled. Otherwise the recorded outcome would reflect the reset values.
			s_t.arbiter(r); 
			s_t.x1 = null;
			s_t.x2 = null;

			counter.record(r, 1); 

			 r.r1 = null; // EVBELIX_INLINE_RESET_ALL
			 r.r2 = null; // EVBELIX_INLINE_RESET_ALL
			 r.r3 = null; // EVBELIX_INLINE_RESET_ALL

			} 
		}
	@Override
	public ArrayList<CounterThread<LLL_Result>> internalRun(){
		// Every state and result is built once here. Between sweeps the actors reuse them,
		// resetting them in evbelix_consume_reinit rather than reallocating.
		int totalOp = config.strideSize * config.strideCount;
		S1__S1_L1__S1_S2__S2_Test[] ss = new S1__S1_L1__S1_S2__S2_Test[totalOp];
		LLL_Result[] rs = new LLL_Result[totalOp];
		
		for (int evbelix_resource_iter = 0; evbelix_resource_iter < totalOp; evbelix_resource_iter++) { 
   			S1__S1_L1__S1_S2__S2_Test s = new S1__S1_L1__S1_S2__S2_Test();
   			LLL_Result r = new LLL_Result();
   			ss[evbelix_resource_iter] = s; 
   			rs[evbelix_resource_iter] = r; 
   			} 
		
 		// Installed before any thread starts, so each actor's first read of workerSync finds a
 		// barrier for four parties.
 		workerSync = new WorkerSync(false, 4, config.spinLoopStyle); 
		// Cleared so that a stop request left over from an earlier run cannot end this one early.
		control.stopping = false; 
		
		if (config.localAffinity) { 
  			try { 
  				// If binding fails, the exception is dropped and the run continues without this
  				// binding.
  				AffinitySupport.tryBind(); 
   			} catch (Exception e) { 
   				// ignore 
   				} 
  			} 
		
		final ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<CounterThread<LLL_Result>>(4);

		
		// All four actors share the same two arrays. They are kept apart by stride checkpoints
		// during a sweep and by quarter ranges while consuming.
		threads.add(new EvbelixThread_actor1(ss, rs, null));
		threads.add(new EvbelixThread_actor2(ss, rs, null));
		threads.add(new EvbelixThread_actor3(ss, rs, null));
		threads.add(new EvbelixThread_actor4(ss, rs, null));
		
		for (CounterThread<LLL_Result> t : threads) {
			t.start();
		}
		
 		
  		// When config.time is zero or less, the stop is requested right after the threads start.
  		// The actors still finish each sweep they have begun.
  		if (config.time > 0) { 
  			try { 
  				TimeUnit.MILLISECONDS.sleep(config.time); 
			  } catch (InterruptedException e) { 
			  	}
  			}  			
  			
  		// Actors do not read this flag directly. It takes effect once the next WorkerSync is built
  		// from it at the end of a round.
  		control.stopping = true; 
  		
  		// The threads are returned still running; their counters become available when each
  		// thread's internalRun returns.
  		return threads;
  		
		
	}

}
