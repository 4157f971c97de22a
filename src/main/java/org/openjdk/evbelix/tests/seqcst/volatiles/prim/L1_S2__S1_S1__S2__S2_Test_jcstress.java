/*
 * Drives a four-actor concurrency test over L1_S2__S1_S1__S2__S2_Test states and collects
 * III_Result outcomes into counters. Before the timed run, sanityCheck runs each actor once on a
 * single state in four threads. It then lets a resource estimator tune the stride count from
 * measured allocation and time. internalRun allocates strideSize*strideCount states, each with its
 * own result, and starts four workers that each sweep the whole array stride by stride. It then
 * sleeps for the configured time and raises control.stopping. Workers meet at WorkerSync
 * checkpoints after every stride, and after each full sweep every worker judges and records its
 * own quarter of the states, resetting it unless the current sync is stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

/**
 * The inherited config and control fields supply stride sizes, timing, affinity settings and the
 * stop flag used below.
 */
public final class L1_S2__S1_S1__S2__S2_Test_jcstress extends Runner<III_Result> {

	/**
	 * Shared by all four workers and reread at the start of each round; it is volatile so that a
	 * replacement installed by one worker is seen by the others.
	 */
	volatile WorkerSync workerSync;

	public L1_S2__S1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
		super(config);
	}

	/**
	 * The API check runs first and rethrows any actor failure, so the resource estimation only
	 * runs once a single round has completed without error.
	 */
	@Override
	public void sanityCheck(Counter<III_Result> counter) throws Throwable {
		evbelix_sanityCheck_API(counter);
		evbelix_sanityCheck_Resource(counter);
	}

	/**
	 * Runs actor1 once against the shared state and result; purge drops its references after the
	 * thread has been joined.
	 */
	private static class EvbelixThread_APICheck_actor1 extends VoidThread {
		L1_S2__S1_S1__S2__S2_Test t;
		L1_S2__S1_S1__S2__S2_Test s;
		III_Result r;

		public EvbelixThread_APICheck_actor1(L1_S2__S1_S1__S2__S2_Test t, L1_S2__S1_S1__S2__S2_Test s, III_Result r) {
			super("EvbelixThread_APICheck_actor1");
			this.t 	 = t;
			this.s   = s;
			this.r   = r;
		}

		@Override
		public void internalRun() {
			s.actor1(r);
		}

		@Override
		public void purge() {
			this.t = null;
			this.s = null;
			this.r = null;
			}
	}

	/**
	 * Same shape as the actor1 check thread, but calls actor2, which takes no result argument.
	 */
	private static class EvbelixThread_APICheck_actor2 extends VoidThread {
		L1_S2__S1_S1__S2__S2_Test t;
		L1_S2__S1_S1__S2__S2_Test s;
		III_Result r;

		public EvbelixThread_APICheck_actor2(L1_S2__S1_S1__S2__S2_Test t, L1_S2__S1_S1__S2__S2_Test s, III_Result r) {
			super("EvbelixThread_APICheck_actor2");
			this.t 	 = t;
			this.s   = s;
			this.r   = r;
		}

		@Override
		public void internalRun() {
			s.actor2();
		}

		@Override
		public void purge() {
			this.t = null;
			this.s = null;
			this.r = null;
			}
	}

	/**
	 * Same shape as the actor2 check thread, calling actor3.
	 */
	private static class EvbelixThread_APICheck_actor3 extends VoidThread {
		L1_S2__S1_S1__S2__S2_Test t;
		L1_S2__S1_S1__S2__S2_Test s;
		III_Result r;

		public EvbelixThread_APICheck_actor3(L1_S2__S1_S1__S2__S2_Test t, L1_S2__S1_S1__S2__S2_Test s, III_Result r) {
			super("EvbelixThread_APICheck_actor3");
			this.t 	 = t;
			this.s   = s;
			this.r   = r;
		}

		@Override
		public void internalRun() {
			s.actor3();
		}

		@Override
		public void purge() {
			this.t = null;
			this.s = null;
			this.r = null;
			}
	}

	/**
	 * Same shape as the actor2 check thread, calling actor4.
	 */
	private static class EvbelixThread_APICheck_actor4 extends VoidThread {
		L1_S2__S1_S1__S2__S2_Test t;
		L1_S2__S1_S1__S2__S2_Test s;
		III_Result r;

		public EvbelixThread_APICheck_actor4(L1_S2__S1_S1__S2__S2_Test t, L1_S2__S1_S1__S2__S2_Test s, III_Result r) {
			super("EvbelixThread_APICheck_actor4");
			this.t 	 = t;
			this.s   = s;
			this.r   = r;
		}

		@Override
		public void internalRun() {
			s.actor4();
		}

		@Override
		public void purge() {
			this.t = null;
			this.s = null;
			this.r = null;
			}
	}

	/**
	 * Builds one state and one result, runs all four actors on them concurrently, and records the
	 * arbiter's verdict once in the counter.
	 */
	private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
		L1_S2__S1_S1__S2__S2_Test test = new L1_S2__S1_S1__S2__S2_Test();
		III_Result r = new III_Result();

		// The first constructor argument is passed as null; each thread reaches the state through
		// its s field.
		VoidThread a0 = new EvbelixThread_APICheck_actor1(null, test, r);
		VoidThread a1 = new EvbelixThread_APICheck_actor2(null, test, r);
		VoidThread a2 = new EvbelixThread_APICheck_actor3(null, test, r);
		VoidThread a3 = new EvbelixThread_APICheck_actor4(null, test, r);

		a0.start();
		a1.start();
		a2.start();
		a3.start();

		// Joins in start order, and a stored throwable is rethrown as soon as it is found, before
		// the remaining threads are joined or purged.
		a0.join();
		if (a0.throwable() != null) throw a0.throwable(); a0.purge();
		a1.join();
		if (a1.throwable() != null) throw a1.throwable(); a1.purge();
		a2.join();
		if (a2.throwable() != null) throw a2.throwable(); a2.purge();
		a3.join();
		if (a3.throwable() != null) throw a3.throwable(); a3.purge();

		// arbiter runs only after every actor thread has been joined, so it sees the effects of
		// all four actors on the state and result.
		test.arbiter(r);

		counter.record(r, 1L);
	}

	/**
	 * Sweeps actor1 over every prepared state for the estimator and reports the bytes this thread
	 * allocated while doing so.
	 */
	private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
		L1_S2__S1_S1__S2__S2_Test[] ss;
		III_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor1(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
			super("EvbelixThread_ResourceCheck_actor1");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		/**
		 * The difference between the two getAllocatedBytes readings taken around the sweep becomes
		 * result() for the estimator.
		 */
		@Override
		public long internalRun() {
			long start = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor1(ss, rs, size);
				return AllocProfileSupport.getAllocatedBytes() - start;
		}

		private void evbelix_check_actor1(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
			 for (int i = 0; i < size; i++) {
			L1_S2__S1_S1__S2__S2_Test s = ss[i];
			III_Result r = rs[i];
			s.actor1(r);
			}

		}

		@Override
		public void purge() {
			this.ss = null;
			this.rs = null;
			}
	}

	/**
	 * Only the state array is read here, because actor2 takes no result; rs is held only so that
	 * purge can drop it.
	 */
	private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
		L1_S2__S1_S1__S2__S2_Test[] ss;
		III_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor2(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
			super("EvbelixThread_ResourceCheck_actor2");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		@Override
		public long internalRun() {
			long start = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor2(ss, rs, size);
				return AllocProfileSupport.getAllocatedBytes() - start;
		}

		private void evbelix_check_actor2(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
			 for (int i = 0; i < size; i++) {
			L1_S2__S1_S1__S2__S2_Test s = ss[i];
			s.actor2();
			}

		}

		@Override
		public void purge() {
			this.ss = null;
			this.rs = null;
			}
	}

	private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
		L1_S2__S1_S1__S2__S2_Test[] ss;
		III_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor3(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
			super("EvbelixThread_ResourceCheck_actor3");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		@Override
		public long internalRun() {
			long start = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor3(ss, rs, size);
				return AllocProfileSupport.getAllocatedBytes() - start;
		}

		private void evbelix_check_actor3(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
			 for (int i = 0; i < size; i++) {
			L1_S2__S1_S1__S2__S2_Test s = ss[i];
			s.actor3();
			}

		}

		@Override
		public void purge() {
			this.ss = null;
			this.rs = null;
			}
	}

	private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
		L1_S2__S1_S1__S2__S2_Test[] ss;
		III_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor4(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
			super("EvbelixThread_ResourceCheck_actor4");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		@Override
		public long internalRun() {
			long start = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor4(ss, rs, size);
				return AllocProfileSupport.getAllocatedBytes() - start;
		}

		private void evbelix_check_actor4(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
			 for (int i = 0; i < size; i++) {
			L1_S2__S1_S1__S2__S2_Test s = ss[i];
			s.actor4();
			}

		}

		@Override
		public void purge() {
			this.ss = null;
			this.rs = null;
			}
	}

	/**
	 * Measures one full round of all four actors over a given number of states; it is handed to
	 * config.adjustStrideCount in evbelix_sanityCheck_Resource.
	 */
	private static class TestResourceEstimator implements ResourceEstimator {
		final Counter<III_Result> counter;

		public TestResourceEstimator(Counter<III_Result> counter) {
			this.counter = counter;
		}

		/**
		 * points[0] accumulates allocated bytes and points[1] elapsed nanoseconds; both are added
		 * to rather than overwritten, so the caller's totals carry across calls.
		 */
		@Override
		public void runWith(int size, long[] points) {
			long onceStart = System.nanoTime();
			long onceStartA = AllocProfileSupport.getAllocatedBytes();

			// Each index gets a fresh state and result, so all four sweeps work on the same
			// objects at a given index.
			L1_S2__S1_S1__S2__S2_Test[] states = new L1_S2__S1_S1__S2__S2_Test[size];
			III_Result[] rs = new III_Result[size];

			for (int s = 0; s < size; s++) {
				L1_S2__S1_S1__S2__S2_Test l = new L1_S2__S1_S1__S2__S2_Test();
				III_Result r = new III_Result();
				rs[s] = r;
				states[s] = l;
			}

			LongThread a0 = new EvbelixThread_ResourceCheck_actor1(states, rs, size);
			LongThread a1 = new EvbelixThread_ResourceCheck_actor2(states, rs, size);
			LongThread a2 = new EvbelixThread_ResourceCheck_actor3(states, rs, size);
			LongThread a3 = new EvbelixThread_ResourceCheck_actor4(states, rs, size);

			a0.start();
			a1.start();
			a2.start();
			a3.start();

			// An interrupted join skips that thread's result and purge, but the remaining threads
			// are still joined.
			try {
				a0.join();
				points[0] += a0.result();
				a0.purge();
			} catch (InterruptedException ex) {
			}
			try {
				a1.join();
				points[0] += a1.result();
				a1.purge();
			} catch (InterruptedException ex) {
			}
			try {
				a2.join();
				points[0] += a2.result();
				a2.purge();
			} catch (InterruptedException ex) {
			}
			try {
				a3.join();
				points[0] += a3.result();
				a3.purge();
			} catch (InterruptedException ex) {
			}

			// Verdicts are taken only after all joins have been attempted, and then every result
			// is recorded once.
			for (int s = 0; s < size; s++) {
				L1_S2__S1_S1__S2__S2_Test state = states[s];
				III_Result r = rs[s];
				state.arbiter(r);
			}

			for (int s = 0; s < size; s++) {
				counter.record(rs[s], 1L);
			}

			long onceEnd = System.nanoTime();
			long onceEndA = AllocProfileSupport.getAllocatedBytes();

			// points[0] gets the allocation for the whole call on top of the per-thread sums added
			// above; four threads reporting 100 bytes each plus a call-wide delta of 900 add 1300.
			points[0] += onceEndA - onceStartA;
			points[1] += onceEnd - onceStart;
		}
	}

	/**
	 * The estimator also records every outcome it produces into the sanity-check counter.
	 */
	private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
		ResourceEstimator estimator = new TestResourceEstimator(counter);
		config.adjustStrideCount(estimator);
	}

	@Override
	public ArrayList<CounterThread<III_Result>> internalRun() {
		// Total number of states: with strideSize 100 and strideCount 50 there are 5000, swept in
		// 50 strides per round.
		int size = config.strideSize * config.strideCount;
		// Allocate the states here:
		L1_S2__S1_S1__S2__S2_Test[] states = new L1_S2__S1_S1__S2__S2_Test[size];
		III_Result[] rs = new III_Result[size];
		for (int s = 0; s < size; s++) {
			L1_S2__S1_S1__S2__S2_Test l = new L1_S2__S1_S1__S2__S2_Test();
			III_Result r = new III_Result();
			states[s] = l;
			rs[s] = r;
		}

		// Four parties, one per worker; this first sync always starts with stopping false, so at
		// least one round runs with reinitialisation.
		this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
		// Reset before the workers start; each replacement WorkerSync copies this flag, which is
		// how the sleep below ends the run.
		control.stopping = false;

		// Binding failures in this thread are ignored; each worker binds separately to its own map
		// entry.
		if (config.localAffinity) {
			try {
				AffinitySupport.tryBind();
			} catch (Exception e) { /* no matter */ }
		}

		// The workers are added in actor order 0 to 3, and each worker's actor index selects its
		// quarter in the consume steps.
		ArrayList<CounterThread<III_Result>> threads = new ArrayList<CounterThread<III_Result>>(4);
		threads.add(new EvbelixThread_actor1(states, rs, null));
		threads.add(new EvbelixThread_actor2(states, rs, null));
		threads.add(new EvbelixThread_actor3(states, rs, null));
		threads.add(new EvbelixThread_actor4(states, rs, null));

		for (CounterThread<III_Result> thread : threads) {
			thread.start();
		}

		// With a time of zero or less there is no wait and stopping is raised at once; workers
		// still finish the first round, because that sync was created without the flag.
		if (config.time > 0) {
			try {
				TimeUnit.MILLISECONDS.sleep(config.time);
			} catch (InterruptedException ex) {
			}
		}

		// Workers see this only through the next WorkerSync one of them creates, so the run ends
		// after the round whose sync carries the flag.
		control.stopping = true;

		return threads;
	}

	/**
	 * Final pass over one actor's quarter that judges and records each state without resetting it,
	 * since no round follows. The s parameter is overwritten on each iteration, so the null that
	 * callers pass has no effect.
	 */
	public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1_S1__S2__S2_Test s, int size, int actor) {
		// Quarters meet with no gap or overlap: for size 10 the actors get [0,2), [2,5), [5,7) and
		// [7,10), and actor 3 always ends at size.
		int begin = actor * size / 4;
		int end = (actor + 1) * size / 4;
		for (int s_idx = begin; s_idx < end; s_idx++) {
			III_Result r = rs[s_idx];
			s = ss[s_idx];
			s.arbiter(r);
			counter.record(r, 1L);
		}
	}

	/**
	 * Like the final pass, but it also clears the state fields and the result fields so the next
	 * round starts from zero.
	 */
	public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1_S1__S2__S2_Test s, int size, int actor) {
		int begin = actor * size / 4;
		int end = (actor + 1) * size / 4;
		for (int s_idx = begin; s_idx < end; s_idx++) {
			III_Result r = rs[s_idx];
			s = ss[s_idx];
			s.arbiter(r);
			// The reset comes after arbiter has read the state; clearing it earlier would change
			// the verdict.
			s.x1 = 0;
			s.x2 = 0;
			counter.record(r, 1L);
			// The result fields are cleared only after counter.record has been called with the
			// result.
			r.r1 = 0;
			r.r2 = 0;
			r.r3 = 0;
		}
	}

	/**
	 * Timed worker for actor1 that sweeps the whole state array in strides, synchronising with the
	 * other three workers after each stride. It returns its own counter, which holds the outcomes
	 * for quarter 0.
	 */
	public class EvbelixThread_actor1 extends CounterThread<III_Result> {
		L1_S2__S1_S1__S2__S2_Test[] ss;
		III_Result[] rs;
		L1_S2__S1_S1__S2__S2_Test s;

		public EvbelixThread_actor1(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1_S1__S2__S2_Test s) {
			super("EvbelixThread_actor1");
			this.ss = ss;
			this.rs = rs;
			this.s = s;
		}

		@Override
		public Counter<III_Result> internalRun() {
			return evbelix_iteration_actor1();
		}

		/**
		 * size uses the same formula as internalRun, so each sweep covers exactly the allocated
		 * arrays.
		 */
		private Counter<III_Result> evbelix_iteration_actor1() {
			int size = config.strideSize * config.strideCount;
			int strideSize = config.strideSize;
			Counter<III_Result> counter = new Counter<III_Result>();

			// Binds this thread to entry 0 of the affinity map; the other workers use entries 1 to
			// 3.
			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[0]);
			}

			while (true) {
				// Captured once per round, so every checkpoint and the stop test in this round
				// refer to the same sync even after another worker replaces workerSync.
				WorkerSync sync = workerSync;

				int checkpoint = 0;
				// The checkpoint rises by 4 per stride to match the four parties; with 50 strides
				// the last wait is at 200.
				for (int s_idx = 0; s_idx < size; s_idx += strideSize) {
					evbelix_stride_actor1(s_idx, s_idx + strideSize);
					checkpoint += 4;
					sync.awaitCheckpoint(checkpoint);
				}

				// stopping is fixed for a given sync, so all four workers take the same branch in
				// the same round.
				if (sync.stopping) {
					evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
					break;
				}

				// Only this worker's quarter is consumed, so the other three workers must cover
				// the rest; a missing actor index would leave states unrecorded and unreset.
				evbelix_consume_reinit(counter, ss, rs, null, size, 0);

				// Only the worker for which tryStartUpdate succeeds installs the next sync, which
				// copies the current control.stopping; every worker still calls postUpdate.
				if (sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
				}
				sync.postUpdate();
			}

			return counter;
		}

		/**
		 * actor1 receives the matching result for each state, while the strides of the other
		 * workers pass only the state.
		 */
		private void evbelix_stride_actor1(int begin, int end) {
			L1_S2__S1_S1__S2__S2_Test[] ss = this.ss;
			III_Result[] rs = this.rs;
			
			for (int s_idx = begin; s_idx < end; s_idx++) {
				L1_S2__S1_S1__S2__S2_Test s = ss[s_idx];
				III_Result r = rs[s_idx];
				final int evbelix_trap = r.evbelix_trap;
				s.actor1(r);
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
	 * Same loop as the actor1 worker, using affinity entry 1 and quarter 1, and calling actor2 on
	 * states only.
	 */
	public class EvbelixThread_actor2 extends CounterThread<III_Result> {
		L1_S2__S1_S1__S2__S2_Test[] ss;
		III_Result[] rs;
		L1_S2__S1_S1__S2__S2_Test s;

		public EvbelixThread_actor2(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1_S1__S2__S2_Test s) {
			super("EvbelixThread_actor2");
			this.ss = ss;
			this.rs = rs;
			this.s = s;
		}

		@Override
		public Counter<III_Result> internalRun() {
			return evbelix_iteration_actor2();
		}

		private Counter<III_Result> evbelix_iteration_actor2() {
			int size = config.strideSize * config.strideCount;
			int strideSize = config.strideSize;
			Counter<III_Result> counter = new Counter<III_Result>();

			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[1]);
			}

			while (true) {
				WorkerSync sync = workerSync;

				int checkpoint = 0;
				for (int s_idx = 0; s_idx < size; s_idx += strideSize) {
					evbelix_stride_actor2(s_idx, s_idx + strideSize);
					checkpoint += 4;
					sync.awaitCheckpoint(checkpoint);
				}

				if (sync.stopping) {
					evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
					break;
				}

				evbelix_consume_reinit(counter, ss, rs, null, size, 1);

				if (sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
				}
				sync.postUpdate();
			}

			return counter;
		}

		private void evbelix_stride_actor2(int begin, int end) {
			L1_S2__S1_S1__S2__S2_Test[] ss = this.ss;
			III_Result[] rs = this.rs;
			
			for (int s_idx = begin; s_idx < end; s_idx++) {
				L1_S2__S1_S1__S2__S2_Test s = ss[s_idx];
				s.actor2();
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
	 * Same loop as the actor1 worker, using affinity entry 2 and quarter 2, and calling actor3 on
	 * states only.
	 */
	public class EvbelixThread_actor3 extends CounterThread<III_Result> {
		L1_S2__S1_S1__S2__S2_Test[] ss;
		III_Result[] rs;
		L1_S2__S1_S1__S2__S2_Test s;

		public EvbelixThread_actor3(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1_S1__S2__S2_Test s) {
			super("EvbelixThread_actor3");
			this.ss = ss;
			this.rs = rs;
			this.s = s;
		}

		@Override
		public Counter<III_Result> internalRun() {
			return evbelix_iteration_actor3();
		}

		private Counter<III_Result> evbelix_iteration_actor3() {
			int size = config.strideSize * config.strideCount;
			int strideSize = config.strideSize;
			Counter<III_Result> counter = new Counter<III_Result>();

			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[2]);
			}

			while (true) {
				WorkerSync sync = workerSync;

				int checkpoint = 0;
				for (int s_idx = 0; s_idx < size; s_idx += strideSize) {
					evbelix_stride_actor3(s_idx, s_idx + strideSize);
					checkpoint += 4;
					sync.awaitCheckpoint(checkpoint);
				}

				if (sync.stopping) {
					evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
					break;
				}

				evbelix_consume_reinit(counter, ss, rs, null, size, 2);

				if (sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
				}
				sync.postUpdate();
			}

			return counter;
		}

		private void evbelix_stride_actor3(int begin, int end) {
			L1_S2__S1_S1__S2__S2_Test[] ss = this.ss;
			III_Result[] rs = this.rs;
			
			for (int s_idx = begin; s_idx < end; s_idx++) {
				L1_S2__S1_S1__S2__S2_Test s = ss[s_idx];
				s.actor3();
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
	 * Same loop as the actor1 worker, using affinity entry 3 and the last quarter, which always
	 * ends at size, and calling actor4 on states only.
	 */
	public class EvbelixThread_actor4 extends CounterThread<III_Result> {
		L1_S2__S1_S1__S2__S2_Test[] ss;
		III_Result[] rs;
		L1_S2__S1_S1__S2__S2_Test s;

		public EvbelixThread_actor4(L1_S2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1_S1__S2__S2_Test s) {
			super("EvbelixThread_actor4");
			this.ss = ss;
			this.rs = rs;
			this.s = s;
		}

		@Override
		public Counter<III_Result> internalRun() {
			return evbelix_iteration_actor4();
		}

		private Counter<III_Result> evbelix_iteration_actor4() {
			int size = config.strideSize * config.strideCount;
			int strideSize = config.strideSize;
			Counter<III_Result> counter = new Counter<III_Result>();

			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[3]);
			}

			while (true) {
				WorkerSync sync = workerSync;

				int checkpoint = 0;
				for (int s_idx = 0; s_idx < size; s_idx += strideSize) {
					evbelix_stride_actor4(s_idx, s_idx + strideSize);
					checkpoint += 4;
					sync.awaitCheckpoint(checkpoint);
				}

				if (sync.stopping) {
					evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
					break;
				}

				evbelix_consume_reinit(counter, ss, rs, null, size, 3);

				if (sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
				}
				sync.postUpdate();
			}

			return counter;
		}

		/**
		 * Covers [begin, end), exactly one stride; size is a multiple of strideSize, so the last
		 * stride stops at size.
		 */
		private void evbelix_stride_actor4(int begin, int end) {
			L1_S2__S1_S1__S2__S2_Test[] ss = this.ss;
			III_Result[] rs = this.rs;
			
			for (int s_idx = begin; s_idx < end; s_idx++) {
				L1_S2__S1_S1__S2__S2_Test s = ss[s_idx];
				s.actor4();
			}
		}

		@Override
		public void purge() {
			this.ss = null;
			this.rs = null;
			this.s = null;
		}
	}
}
