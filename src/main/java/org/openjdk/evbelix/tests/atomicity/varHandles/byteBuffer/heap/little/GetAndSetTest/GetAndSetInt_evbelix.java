/*
 * Runs a two-actor stress test over arrays of GetAndSetInt instances, each paired with an
 * III_Result, and counts how often each result outcome occurs. sanityCheck first runs both actors
 * once on a single instance, then hands a sizing estimator to config.adjustStrideCount.
 * internalRun allocates strideSize × strideCount instances, starts two CounterThreads and sleeps
 * for config.time milliseconds before raising control.stopping. Each round, an actor walks every
 * instance stride by stride, meeting the other actor at WorkerSync checkpoints. It then
 * arbitrates, records and reinitialises its own half of the instances and installs a fresh
 * WorkerSync that carries the current stop flag.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.GetAndSetTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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

public final class GetAndSetInt_evbelix extends Runner<III_Result> {

    /**
     * Shared by both actor threads and replaced between rounds; it is volatile so that a
     * replacement written by one actor is seen by the other when it starts its next round.
     */
    volatile WorkerSync workerSync;

    public GetAndSetInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // The API check runs first, so any exception thrown by an actor propagates from here and
        // the resource estimation is never reached.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
	
	private static class EvbelixThread_APICheck_actor1 extends VoidThread {
		GetAndSetInt t;
		GetAndSetInt s;
		III_Result r;

		public EvbelixThread_APICheck_actor1(GetAndSetInt t, GetAndSetInt s, III_Result r) {
			super("EvbelixThread_APICheck_actor1");
			this.t = t;
			this.s = s;
			this.r = r;
		}

		@Override
		public void internalRun() {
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
		GetAndSetInt t;
		GetAndSetInt s;
		III_Result r;

		public EvbelixThread_APICheck_actor2(GetAndSetInt t, GetAndSetInt s, III_Result r) {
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
			t = null;
			s = null;
			r = null;
		}
	}

	/**
	 * Runs actor1 and actor2 concurrently against one shared instance and result. Failures are
	 * rethrown in thread order, t1 before t2, and the outcome is then arbitrated and recorded
	 * once.
	 */
	private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
		GetAndSetInt s = new GetAndSetInt();
		III_Result r = new III_Result();
		
		VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
		VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
		
		t1.start();
		t2.start();
		
		// Both actors are joined before arbiter1 runs, so arbitration sees the completed writes of
		// both threads.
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
		
		s.arbiter1(r);
		
		counter.record(r, 1);
	}

	private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
		GetAndSetInt[] ss;
		III_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor1(GetAndSetInt[] ss, III_Result[] rs, int size) {
			super("EvbelixThread_ResourceCheck_actor1");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		@Override
		public long internalRun() {
			// The returned value is the difference of two getAllocatedBytes readings taken around
			// the actor loop.
			long before = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor1(ss, rs, size);
			return AllocProfileSupport.getAllocatedBytes() - before;
		}

		/**
		 * Iterates indices 0 to size-1, so both arrays must hold at least size entries.
		 */
		private void evbelix_check_actor1(GetAndSetInt[] ss, III_Result[] rs, int size) {
			GetAndSetInt s;
			III_Result r;
			
			for (int i = 0; i < size; i++) {
				s = ss[i];
				r = rs[i];

				s.actor1(r);
			}
		}

		@Override
		public void purge() {
			ss = null;
			rs = null;
		}

	}

	private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
		GetAndSetInt[] ss;
		III_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor2(GetAndSetInt[] ss, III_Result[] rs, int size) {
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

		private void evbelix_check_actor2(GetAndSetInt[] ss, III_Result[] rs, int size) {
			GetAndSetInt s;
			III_Result r;
			
			for (int i = 0; i < size; i++) {
				s = ss[i];
				r = rs[i];

				s.actor2(r);
			}
		}

		@Override
		public void purge() {
			ss = null;
			rs = null;
		}
	}

	/**
	 * Sizing probe: runWith builds size instances, runs both actors over all of them, and
	 * arbitrates and records every result into the shared counter.
	 */
	private static class TestResourceEstimator implements ResourceEstimator {

		final Counter<III_Result> counter;
		
		public TestResourceEstimator(Counter<III_Result> counter) {
			this.counter = counter;
		}
		
		@Override
		public void runWith(int size, long [] out) {
			long t1 = System.nanoTime();
			long a1 = AllocProfileSupport.getAllocatedBytes();

			// generate all required test instances
			GetAndSetInt[] ss = new GetAndSetInt[size];
			III_Result[] rs = new III_Result[size];
			for (int i = 0; i < size; i++) {
				GetAndSetInt s = new GetAndSetInt();
				III_Result r = new III_Result();
				
				ss[i] = s;
				rs[i] = r;
			}

			// run each actor to estimate run time
			LongThread t1_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
			LongThread t1_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

			t1_actor1.start();
			t1_actor2.start();

			// If a join is interrupted, that actor's count is not added and its purge is skipped,
			// but runWith still carries on.
			try {
				t1_actor1.join();
				out[0] += t1_actor1.result();
				t1_actor1.purge();
			} catch (InterruptedException e) {
				// do not update the time
			}

			try {
				t1_actor2.join();
				out[0] += t1_actor2.result();
				t1_actor2.purge();
			} catch (InterruptedException e) {
				// do not update the time
			}

			// check if the test is good; consume/arbitrate the results
			for (int i = 0; i < size; i++) {
				// Arbitration happens only after both joins, and it covers every instance whether
				// or not a join succeeded.
				ss[i].arbiter1(rs[i]);
			}
			
			// record the test results
			for (int i = 0; i < size; i++) {
				counter.record(rs[i], 1);
			}

			long t2 = System.nanoTime();
			long a2 = AllocProfileSupport.getAllocatedBytes();

			out[0] = out[0] + (a2 - a1);
			out[1] = out[1] + (t2 - t1);
		}
	}

	private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
		config.adjustStrideCount(new TestResourceEstimator(counter));
	}
	
	@Override
	public ArrayList<CounterThread<III_Result>> internalRun() {
		// For example, a strideSize of 100 and a strideCount of 10 give 1000 instance/result pairs
		// that are shared by both actors.
		int SIZE = config.strideSize * config.strideCount;

		/*
		This is the test instance holder
		 */
		GetAndSetInt[] ss = new GetAndSetInt[SIZE];
		III_Result[] rs = new III_Result[SIZE];
		for (int c = 0; c < SIZE; c++) {
			GetAndSetInt s = new GetAndSetInt();
			III_Result r = new III_Result();

			ss[c] = s;
			rs[c] = r;
		}

		// The first sync object has stopping set to false, so the actors always finish at least
		// one round through evbelix_consume_reinit before they can exit.
		workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

		// Cleared before the actors start, because the WorkerSync objects built between rounds
		// copy this flag.
		control.stopping = false;

		if (config.localAffinity) {
			try {
				// Any binding failure is swallowed and the run proceeds unbound.
				AffinitySupport.tryBind();
			} catch (Exception e) {}
		}

		ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(2);
		threads.add(new EvbelixThread_actor1(ss, rs, null));
		threads.add(new EvbelixThread_actor2(ss, rs, null));

		for (CounterThread<III_Result> t : threads) {
			t.start();
		}

		// An interrupt only cuts the sleep short. With a time of zero or less there is no wait at
		// all, and stopping is raised straight away.
		if (config.time > 0) {
			try {
				TimeUnit.MILLISECONDS.sleep(config.time);
			} catch (InterruptedException ie) {
				// Quit
			}
		}

		// Actors never read this flag directly. The next WorkerSync built in a PRE_UPDATE step
		// copies it, and the actors break only after finishing the round that uses that sync
		// object.
		control.stopping = true;

		// The threads are still running when returned.
		return threads;
	}

	/**
	 * Splits the indices into two halves by global_id using integer division. With SIZE 7, id 0
	 * gets [0,3) and id 1 gets [3,7), so every index falls to exactly one actor. The results are
	 * recorded without any reset.
	 */
	public static void evbelix_ni_consume_final(Counter<III_Result> counter, GetAndSetInt[] ss,
			III_Result[] rs, GetAndSetInt test, int SIZE, int global_id) {
		int begin = global_id * SIZE / 2;
		int end = (global_id + 1) * SIZE / 2;

		for (int c = begin; c < end; c++) {
			III_Result r = rs[c];
			ss[c].arbiter1(r);
			counter.record(r, 1);
		}
	}

	/**
	 * Uses the same half split as the final consume. After recording, each instance is replaced
	 * with a fresh GetAndSetInt and r1 to r3 are zeroed, so the next round starts from new state.
	 */
	public static void evbelix_consume_reinit(Counter<III_Result> counter, GetAndSetInt[] ss,
			III_Result[] rs, GetAndSetInt test, int SIZE, int global_id) {
		int begin = global_id * SIZE / 2;
		int end = (global_id + 1) * SIZE / 2;

		for (int c = begin; c < end; c++) {
			III_Result r = rs[c];
			ss[c].arbiter1(r);
			ss[c] = new GetAndSetInt();
			counter.record(r, 1);
			r.r1 = 0;
			r.r2 = 0;
			r.r3 = 0;
		}
	}

	public class EvbelixThread_actor1 extends CounterThread<III_Result> {
		GetAndSetInt[] ss;
		III_Result[] rs;
		GetAndSetInt test;

		public EvbelixThread_actor1(GetAndSetInt[] ss, III_Result[] rs, GetAndSetInt test) {
			super("EvbelixThread_actor1");
			this.ss = ss;
			this.rs = rs;
			this.test = test;
		}

		@Override
		public Counter<III_Result> internalRun() {
			return evbelix_iteration_actor1();
		}

		private Counter<III_Result> evbelix_iteration_actor1() {
			final int SIZE = config.strideSize * config.strideCount;
			final int STRIDE_SIZE = config.strideSize;
			Counter<III_Result> cnt = new Counter<>();
			// WSA grows by 2 per stride, so with a strideCount of 3 the checkpoints awaited are 2,
			// 4 and 6, and the count restarts at zero every round.
			int WSA = 0; // workerSyncAcquired local to not observe the concurrent updates
			final int syncActors = 2;

			// Index 0 selects this actor's affinity map entry and the first half of the instances
			// in both consume methods.
			int local_id = 0; // padded static id

			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[local_id]);
			}

			while (true) {
				// Snapshot taken once per round, so all checkpoints and the stop test of a round
				// use the same sync object even if the field is replaced meanwhile.
				WorkerSync s = workerSync;

				// SYNC.BEFORE:
				WSA = 0;
				for (int es = 0; es < SIZE; es += STRIDE_SIZE) {
					int begin = es;
					int end = (es + STRIDE_SIZE);

					evbelix_stride_actor1(begin, end);

					WSA += 2;
					s.awaitCheckpoint(WSA);
				}

				// SYNC.AFTER:
				if (s.stopping) {
					break;
				}

				evbelix_consume_reinit(cnt, ss, rs, test, SIZE, local_id);

				// SYNC.PRE_UPDATE:
				if (s.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, syncActors, config.spinLoopStyle);
				}
				s.postUpdate();
			}

			evbelix_ni_consume_final(cnt, ss, rs, test, SIZE, local_id);
			return cnt;
		}

		/**
		 * Runs actor1 on indices begin to end-1, which is one stride of the shared arrays.
		 */
		private void evbelix_stride_actor1(int begin, int end) {
			GetAndSetInt[] ss = this.ss;
			III_Result[] rs = this.rs;

			for (int c = begin; c < end; c++) {
				GetAndSetInt s = ss[c];
				III_Result r = rs[c];

				int ctr = r.evbelix_trap;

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
	public class EvbelixThread_actor2 extends CounterThread<III_Result> {
		GetAndSetInt[] ss;
		III_Result[] rs;
		GetAndSetInt test;

		public EvbelixThread_actor2(GetAndSetInt[] ss, III_Result[] rs, GetAndSetInt test) {
			super("EvbelixThread_actor2");
			this.ss = ss;
			this.rs = rs;
			this.test = test;
		}

		@Override
		public Counter<III_Result> internalRun() {
			return evbelix_iteration_actor2();
		}

		private Counter<III_Result> evbelix_iteration_actor2() {
			final int SIZE = config.strideSize * config.strideCount;
			final int STRIDE_SIZE = config.strideSize;
			Counter<III_Result> cnt = new Counter<>();
			int WSA = 0; // workerSyncAcquired local to not observe the concurrent updates
			final int syncActors = 2;

			// Index 1 selects the second affinity entry and the upper half of the instances in
			// both consume methods.
			int local_id = 1; // padded static id

			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[local_id]);
			}

			while (true) {
				// Same per-round snapshot as in actor1, and both actors must await the same
				// checkpoint sequence on it.
				WorkerSync s = workerSync;

				// SYNC.BEFORE:
				WSA = 0;
				for (int es = 0; es < SIZE; es += STRIDE_SIZE) {
					int begin = es;
					int end = (es + STRIDE_SIZE);

					evbelix_stride_actor2(begin, end);

					WSA += 2;
					s.awaitCheckpoint(WSA);
				}

				// SYNC.AFTER:
				if (s.stopping) {
					break;
				}

				// Consumes only the upper half. The lower half is handled by actor1 in the same
				// round.
				evbelix_consume_reinit(cnt, ss, rs, test, SIZE, local_id);

				// SYNC.PRE_UPDATE:
				if (s.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, syncActors, config.spinLoopStyle);
				}
				s.postUpdate();
			}

			evbelix_ni_consume_final(cnt, ss, rs, test, SIZE, local_id);
			return cnt;
		}

		private void evbelix_stride_actor2(int begin, int end) {
			GetAndSetInt[] ss = this.ss;
			III_Result[] rs = this.rs;

			for (int c = begin; c < end; c++) {
				GetAndSetInt s = ss[c];
				III_Result r = rs[c];

				int ctr = r.evbelix_trap;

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
