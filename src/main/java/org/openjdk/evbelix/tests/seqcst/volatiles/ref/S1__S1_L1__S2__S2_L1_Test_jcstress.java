/*
 * Drives a four-actor concurrency test on S1__S1_L1__S2__S2_L1_Test instances and tallies
 * LLLL_Result outcomes in Counter objects. sanityCheck first runs one instance on four plain
 * threads, then builds an allocation and time estimator and passes it to config.adjustStrideCount.
 * internalRun allocates strideSize*strideCount instance/result pairs and starts four worker
 * threads that share those arrays and the volatile workerSync. It then sleeps config.time
 * milliseconds and raises control.stopping. Each worker sweeps the arrays stride by stride,
 * checkpointing through the current WorkerSync; after each round it judges and records its own
 * quarter of the pairs, clearing them for reuse, until a round's sync reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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

public final class S1__S1_L1__S2__S2_L1_Test_jcstress extends Runner<LLLL_Result> {
	/**
	 * Coordinator for the current round, shared by all four workers. It is volatile because the
	 * worker that wins tryStartUpdate replaces it, and the others must see the new object when
	 * they read the field at the start of their next round.
	 */
	volatile WorkerSync workerSync;

    public S1__S1_L1__S2__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        // The API check runs first and records one result. The resource estimate follows and
        // records into the same counter whenever its runWith is called.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the instance shared by all four API-check threads. actor1 takes
     * no result argument, so r is only held until purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L1__S2__S2_L1_Test t;
        S1__S1_L1__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L1__S2__S2_L1_Test t, S1__S1_L1__S2__S2_L1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // s is the same object in all four API-check threads, so this call races with the
            // other actors exactly as in the main run.
            s.actor1();
        }

        @Override
        public void purge() {
            // Clears the references after the thread has been joined, so the thread object no
            // longer keeps the test instance or the result reachable.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L1__S2__S2_L1_Test t;
        S1__S1_L1__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L1__S2__S2_L1_Test t, S1__S1_L1__S2__S2_L1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor2 writes into the result object that actor4 also receives and that arbiter
            // fills afterwards.
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L1__S2__S2_L1_Test t;
        S1__S1_L1__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L1__S2__S2_L1_Test t, S1__S1_L1__S2__S2_L1_Test s, LLLL_Result r) {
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
        S1__S1_L1__S2__S2_L1_Test t;
        S1__S1_L1__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L1__S2__S2_L1_Test t, S1__S1_L1__S2__S2_L1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs each actor once, all four concurrently on a single instance and a single result, so an
     * exception from any actor surfaces before the timed run starts. The null first argument fills
     * the t slot of each thread.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        S1__S1_L1__S2__S2_L1_Test s0 = new S1__S1_L1__S2__S2_L1_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s0, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s0, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s0, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s0, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins go in order 1 to 4, and the first stored throwable found is rethrown at once. If
        // t1 failed, t2 to t4 are neither joined nor purged here.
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


        // arbiter runs only after all four joins, so under the Java memory model it sees every
        // write the actors made. The completed result is then recorded with count 1.
        s0.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size instances and returns the difference in
     * AllocProfileSupport.getAllocatedBytes measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L1__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;


        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytesBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The before and after readings bracket only the actor loop, so thread construction
            // and start-up are outside this figure.
            return AllocProfileSupport.getAllocatedBytes() - bytesBefore;
        }

		private void evbelix_check_actor1(S1__S1_L1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int totalLength) {
			// Indices run over [0, totalLength). runWith sizes both arrays to exactly size, so
			// every index is in range.
			for (int index = 0; index<totalLength; index++){
				 ss[index].actor1();
			}
		}

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;


        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytesBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - bytesBefore;
        }

		private void evbelix_check_actor2(S1__S1_L1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int totalLength) {
			for (int index = 0; index<totalLength; index++){
				 // Instance i is always paired with result i, so each result is written only by
				 // the actors working on its own instance.
				 ss[index].actor2(rs[index]);
			}
		}

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;


        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytesBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - bytesBefore;
        }

		private void evbelix_check_actor3(S1__S1_L1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int totalLength) {
			for (int index = 0; index<totalLength; index++){
				 // actor3, like actor1, takes no result, so rs is carried here but not indexed.
				 ss[index].actor3();
			}
		}

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;


        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytesBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - bytesBefore;
        }

		private void evbelix_check_actor4(S1__S1_L1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int totalLength) {
			for (int index = 0; index<totalLength; index++){
				 // actor4 writes into the same rs[index] that actor2 fills for that index,
				 // concurrently with it.
				 ss[index].actor4(rs[index]);
			}
		}

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures what size iterations cost. runWith builds fresh arrays, runs the four actors over
     * them concurrently, judges and records every result, and adds bytes to array[0] and
     * nanoseconds to array[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;
        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] array) {
            // The start time is taken before allocation, so array[1] covers setup, the actor run,
            // arbitration and recording.
            long terminateNano = System.nanoTime();

            long bytesBefore = AllocProfileSupport.getAllocatedBytes();

            S1__S1_L1__S2__S2_L1_Test[] ss = new S1__S1_L1__S2__S2_L1_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            for (int i= 0; i < size; i++) {
                ss[i] = new S1__S1_L1__S2__S2_L1_Test();
                rs[i] = new LLLL_Result();
            }

			LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
			LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
			LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
			LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
			

            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();


            // If a join is interrupted, the catch skips that actor's result and purge, so its
            // bytes are not added. The method then moves on to the next actor.
            try {
                actor1.join();
                array[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException ignore) {
            }
            try {
                actor2.join();
                array[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException ignore) {
            }
            try {
                actor3.join();
                array[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException ignore) {
            }
            try {
                actor4.join();
                array[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException ignore) {
            }


            // Arbitration starts only after all four joins have been attempted. Recording runs in
            // a separate pass after every result has been judged.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }

            long terminateNanoEnd = System.nanoTime();
            long bytesAfter = AllocProfileSupport.getAllocatedBytes();

            // array[0] accumulates the four per-actor deltas plus this outer delta. For example,
            // actors reporting 100 bytes each and an outer delta of 1000 raise array[0] by 1400.
            array[0] += (bytesAfter - bytesBefore);
            array[1] += (terminateNanoEnd - terminateNano);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        // The estimator is handed over to config, and config.adjustStrideCount decides how to use
        // it. Any results runWith records go into the counter given to sanityCheck.
        config.adjustStrideCount(estimator);
    }


    
	@Override
	public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> internalRun() {
		// All totalRuns pairs are allocated once and reused every round. For example, strideSize
		// 100 and strideCount 5 give 500 pairs, built before any worker starts.
		int totalRuns = config.strideSize * config.strideCount;
		S1__S1_L1__S2__S2_L1_Test[] ss = new S1__S1_L1__S2__S2_L1_Test[totalRuns];
		org.openjdk.evbelix.infra.results.LLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLL_Result[totalRuns];
		for (int index = 0; index < totalRuns; index++) {
			ss[index] = new S1__S1_L1__S2__S2_L1_Test();
			rs[index] = new org.openjdk.evbelix.infra.results.LLLL_Result();
		}
		// The first sync gets false where later rounds pass control.stopping, and 4 for the four
		// actor threads.
		workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
		// This is reset before any worker starts, because the winning worker copies
		// control.stopping into each new WorkerSync.
		control.stopping = false;

		// Binding here is best effort, and any exception is swallowed. Each worker may still bind
		// itself to its own localAffinityMap slot.
		if (config.localAffinity) {
			try {
				AffinitySupport.tryBind();
			} catch (Exception e) {
				// Quietly expected
			}
		}

		ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> threads = new ArrayList<>(
				4);
		// The workers are inner, non-static classes so they can read this runner's config, control
		// and workerSync directly. Each one starts with a null lastInstance.
		threads.add(new EvbelixThread_actor1(ss, rs, null));
		threads.add(new EvbelixThread_actor2(ss, rs, null));
		threads.add(new EvbelixThread_actor3(ss, rs, null));
		threads.add(new EvbelixThread_actor4(ss, rs, null));

		for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> thread : threads) {
			thread.start();
		}
		// An interrupted sleep only ends the wait early. Workers see the stop only through a
		// WorkerSync built from control.stopping, so they keep running after this point until a
		// round's sync reports it.
		if (config.time > 0) {
			try {
				TimeUnit.MILLISECONDS.sleep(config.time);
			} catch (InterruptedException e) {
			}
		}
		control.stopping = true;

		// The threads are returned still running, with no join here. Each worker's Counter is the
		// value its internalRun returns.
		return threads;
	}

    /**
     * Judges and records this worker's quarter without clearing it; the calling worker returns
     * right after. The bounds split totalRuns into four contiguous slices by integer division.
     * With totalRuns 10, workers 0 to 3 get [0,2), [2,5), [5,7) and [7,10), which covers every
     * index exactly once.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<LLLL_Result> counter, S1__S1_L1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, S1__S1_L1__S2__S2_L1_Test lastInstance, int totalRuns, int byThread) {
        int startPos = totalRuns*byThread/4;
        int endPos = totalRuns*(byThread+1)/4;
        for (int index = startPos; index < endPos; index++) {
            final org.openjdk.evbelix.infra.results.LLLL_Result result = rs[index];
            lastInstance = ss[index];

            lastInstance.arbiter(result);
            counter.record(result, 1);
        }
    }

    /**
     * Covers the same quarter as the final variant. After arbiter and record it nulls the
     * instance's x1 and x2 and the result's r1 to r4, so the next round starts every pair from
     * null fields.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<LLLL_Result> counter, S1__S1_L1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, S1__S1_L1__S2__S2_L1_Test lastInstance, int totalRuns, int byThread) {
        int startPos = totalRuns*byThread/4;
        int endPos = totalRuns*(byThread+1)/4;
        for (int index = startPos; index < endPos; index++) {
            final org.openjdk.evbelix.infra.results.LLLL_Result result = rs[index];
            lastInstance = ss[index];

            lastInstance.arbiter(result);
            // Clearing must come after arbiter and record, because both need this round's values.
            lastInstance.x1 = null;
            lastInstance.x2 = null;
            counter.record(result, 1);
            result.r1 = null;
            result.r2 = null;
            result.r3 = null;
            result.r4 = null;
        }
    }
	/**
	 * Worker for actor1. It shares ss and rs with the other three workers, so within a round every
	 * index is touched by all four actors.
	 */
	public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
		S1__S1_L1__S2__S2_L1_Test[] ss;
		org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
		S1__S1_L1__S2__S2_L1_Test lastInstance;

		public EvbelixThread_actor1(S1__S1_L1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, S1__S1_L1__S2__S2_L1_Test lastInstance) {
			super("EvbelixThread_actor1");
			this.ss = ss;
			this.rs = rs;
			this.lastInstance = lastInstance;
		}

		@Override
		public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun(){
			return evbelix_iteration_actor1();
		}

		private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor1() {
			int totalRuns = config.strideSize * config.strideCount;
			int strideSize = config.strideSize;
			org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

			if (config.localAffinity) {
				// Each worker binds to its own slot of localAffinityMap: slot 0 for actor1 through
				// slot 3 for actor4.
				AffinitySupport.bind(config.localAffinityMap[0]);
			}

			while(true) {
				// The field is read once per round, so every checkpoint and the stop test use the
				// same sync even if another worker replaces workerSync meanwhile.
				WorkerSync sync = workerSync;
				int currentProgress = 0;
				// Strides step through [0, totalRuns) in strideSize increments, which gives
				// strideCount strides per round.
				for (int c = 0; c < totalRuns; c += strideSize) {
					evbelix_stride_actor1(c, c+strideSize);

					// Progress grows by 4, the number of workers, per stride. After strides 1, 2
					// and 3, the values passed are 4, 8 and 12.
					currentProgress += 4;
					sync.awaitCheckpoint(currentProgress);
				}

				// The stop decision reads the sync this round ran under, not control.stopping
				// directly.
				if (sync.stopping) {
					S1__S1_L1__S2__S2_L1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, lastInstance, totalRuns, 0);
					return counter;
				} else {
			   	    S1__S1_L1__S2__S2_L1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, lastInstance, totalRuns, 0);
					// Only the worker whose tryStartUpdate returns true builds the next sync,
					// copying control.stopping into it. The others reach the new object when they
					// read workerSync at the top of their next round.
					if (sync.tryStartUpdate()) {
						
						workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
					}
				}
				// Every worker that did not return calls postUpdate on the old sync, whether or
				// not it won, before its next round reads workerSync again.
				sync.postUpdate();
			}
		}

		private void evbelix_stride_actor1(int start, int end) {
			final S1__S1_L1__S2__S2_L1_Test[] l_ss = ss;
			final org.openjdk.evbelix.infra.results.LLLL_Result[] l_rs = rs;
			// Runs actor1 for each index in [start, end). The caller advances start by strideSize,
			// so consecutive strides never overlap.
			for (int index = start; index<end; index++){
				 l_ss[index].actor1();
			}
		}

        @Override
        public void purge() {
            ss = null;
            rs = null;
            lastInstance = null;
        }
	}
	public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
		S1__S1_L1__S2__S2_L1_Test[] ss;
		org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
		S1__S1_L1__S2__S2_L1_Test lastInstance;

		public EvbelixThread_actor2(S1__S1_L1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, S1__S1_L1__S2__S2_L1_Test lastInstance) {
			super("EvbelixThread_actor2");
			this.ss = ss;
			this.rs = rs;
			this.lastInstance = lastInstance;
		}

		@Override
		public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun(){
			return evbelix_iteration_actor2();
		}

		private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor2() {
			int totalRuns = config.strideSize * config.strideCount;
			int strideSize = config.strideSize;
			org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

			if (config.localAffinity) {
				// Slot 1 of localAffinityMap belongs to actor2.
				AffinitySupport.bind(config.localAffinityMap[1]);
			}

			while(true) {
				WorkerSync sync = workerSync;
				int currentProgress = 0;
				for (int c = 0; c < totalRuns; c += strideSize) {
					evbelix_stride_actor2(c, c+strideSize);

					currentProgress += 4;
					sync.awaitCheckpoint(currentProgress);
				}

				if (sync.stopping) {
					// byThread 1 selects the second quarter, [totalRuns/4, totalRuns*2/4).
					S1__S1_L1__S2__S2_L1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, lastInstance, totalRuns, 1);
					return counter;
				} else {
			   	    S1__S1_L1__S2__S2_L1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, lastInstance, totalRuns, 1);
					if (sync.tryStartUpdate()) {
						
						workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
					}
				}
				sync.postUpdate();
			}
		}

		private void evbelix_stride_actor2(int start, int end) {
			final S1__S1_L1__S2__S2_L1_Test[] l_ss = ss;
			final org.openjdk.evbelix.infra.results.LLLL_Result[] l_rs = rs;
			// Each result is fetched from rs before the call, so actor2 always writes into the
			// result paired with the same index.
			for (int index = start; index<end; index++){
				 org.openjdk.evbelix.infra.results.LLLL_Result l_rx = l_rs[index];
				 int evbelix_trap = l_rx.evbelix_trap;
				 l_ss[index].actor2(l_rx);
			}
		}

        @Override
        public void purge() {
            ss = null;
            rs = null;
            lastInstance = null;
        }
	}
	public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
		S1__S1_L1__S2__S2_L1_Test[] ss;
		org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
		S1__S1_L1__S2__S2_L1_Test lastInstance;

		public EvbelixThread_actor3(S1__S1_L1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, S1__S1_L1__S2__S2_L1_Test lastInstance) {
			super("EvbelixThread_actor3");
			this.ss = ss;
			this.rs = rs;
			this.lastInstance = lastInstance;
		}

		@Override
		public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun(){
			return evbelix_iteration_actor3();
		}

		private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor3() {
			int totalRuns = config.strideSize * config.strideCount;
			int strideSize = config.strideSize;
			org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

			if (config.localAffinity) {
				// Slot 2 of localAffinityMap belongs to actor3.
				AffinitySupport.bind(config.localAffinityMap[2]);
			}

			while(true) {
				WorkerSync sync = workerSync;
				int currentProgress = 0;
				for (int c = 0; c < totalRuns; c += strideSize) {
					evbelix_stride_actor3(c, c+strideSize);

					currentProgress += 4;
					sync.awaitCheckpoint(currentProgress);
				}

				if (sync.stopping) {
					// byThread 2 selects the third quarter, so the four workers judge disjoint
					// slices in parallel.
					S1__S1_L1__S2__S2_L1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, lastInstance, totalRuns, 2);
					return counter;
				} else {
			   	    S1__S1_L1__S2__S2_L1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, lastInstance, totalRuns, 2);
					if (sync.tryStartUpdate()) {
						
						workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
					}
				}
				sync.postUpdate();
			}
		}

		private void evbelix_stride_actor3(int start, int end) {
			final S1__S1_L1__S2__S2_L1_Test[] l_ss = ss;
			final org.openjdk.evbelix.infra.results.LLLL_Result[] l_rs = rs;
			// actor3 takes no result, so only the instance array is indexed in this loop.
			for (int index = start; index<end; index++){
				 l_ss[index].actor3();
			}
		}

        @Override
        public void purge() {
            ss = null;
            rs = null;
            lastInstance = null;
        }
	}
	public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
		S1__S1_L1__S2__S2_L1_Test[] ss;
		org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
		S1__S1_L1__S2__S2_L1_Test lastInstance;

		public EvbelixThread_actor4(S1__S1_L1__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, S1__S1_L1__S2__S2_L1_Test lastInstance) {
			super("EvbelixThread_actor4");
			this.ss = ss;
			this.rs = rs;
			this.lastInstance = lastInstance;
		}

		@Override
		public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun(){
			return evbelix_iteration_actor4();
		}

		private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor4() {
			int totalRuns = config.strideSize * config.strideCount;
			int strideSize = config.strideSize;
			org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

			if (config.localAffinity) {
				// Slot 3 of localAffinityMap belongs to actor4, the last entry the four workers
				// use.
				AffinitySupport.bind(config.localAffinityMap[3]);
			}

			while(true) {
				WorkerSync sync = workerSync;
				int currentProgress = 0;
				for (int c = 0; c < totalRuns; c += strideSize) {
					evbelix_stride_actor4(c, c+strideSize);

					currentProgress += 4;
					sync.awaitCheckpoint(currentProgress);
				}

				if (sync.stopping) {
					// byThread 3 takes the last slice, ending at totalRuns, which also absorbs any
					// remainder from the integer division.
					S1__S1_L1__S2__S2_L1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, lastInstance, totalRuns, 3);
					return counter;
				} else {
			   	    S1__S1_L1__S2__S2_L1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, lastInstance, totalRuns, 3);
					if (sync.tryStartUpdate()) {
						
						// The same code runs in each worker, so whichever of the four wins
						// tryStartUpdate publishes the next round's sync.
						workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
					}
				}
				sync.postUpdate();
			}
		}

		private void evbelix_stride_actor4(int start, int end) {
			final S1__S1_L1__S2__S2_L1_Test[] l_ss = ss;
			final org.openjdk.evbelix.infra.results.LLLL_Result[] l_rs = rs;
			for (int index = start; index<end; index++){
				 org.openjdk.evbelix.infra.results.LLLL_Result l_rx = l_rs[index];
				 int evbelix_trap = l_rx.evbelix_trap;
				 // actor4 writes into the same result that actor2 fills for this index, running
				 // concurrently in another worker.
				 l_ss[index].actor4(l_rx);
			}
		}

        @Override
        public void purge() {
            // Clears the array and lastInstance references so this thread object no longer keeps
            // them reachable.
            ss = null;
            rs = null;
            lastInstance = null;
        }
	}
}
