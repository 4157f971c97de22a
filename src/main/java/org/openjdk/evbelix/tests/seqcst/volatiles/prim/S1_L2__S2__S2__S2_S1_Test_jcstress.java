/*
 * Runs four actor methods concurrently against arrays of shared test instances, then calls each
 * instance's arbiter and tallies the III_Result values in a Counter. sanityCheck first runs all
 * four actors once on a single instance so that any exception surfaces. It then hands a resource
 * estimator to the config, and that estimator times and measures allocation for a batch of a given
 * size. internalRun builds strideSize * strideCount instances and starts four CounterThreads that
 * each walk the whole array stride by stride, meeting at a shared WorkerSync after every stride.
 * After config.time milliseconds it sets control.stopping; each worker arbitrates and records its
 * own quarter of the array, and resets that quarter for another round unless the sync it used
 * carries the stopping flag.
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

public final class S1_L2__S2__S2__S2_S1_Test_jcstress extends Runner<III_Result> {

	/**
	 * Shared by all four workers and replaced once per round by whichever worker wins
	 * tryStartUpdate. It is volatile so a replacement written by one worker is visible when the
	 * others read it at the start of their next round.
	 */
	volatile WorkerSync workerSync;


	public S1_L2__S2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
		super(config);
	}

	@Override
	public void sanityCheck(Counter<III_Result> counter) throws Throwable {
			// The API check runs first, so an exception from any actor or from arbiter propagates
			// before any resource measurement starts.
			evbelix_sanityCheck_API(counter);
			evbelix_sanityCheck_Resource(counter);
	}


	/**
	 * Runs actor1 once on the shared instance with the shared result. purge is called after the
	 * join and drops all three references.
	 */
	private static class EvbelixThread_APICheck_actor1 extends VoidThread {
		S1_L2__S2__S2__S2_S1_Test t;
		S1_L2__S2__S2__S2_S1_Test s;
		III_Result r;

		public EvbelixThread_APICheck_actor1(S1_L2__S2__S2__S2_S1_Test t, S1_L2__S2__S2__S2_S1_Test s, III_Result r) {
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
			t = null; s = null; r = null; 
		}
	}
	/**
	 * Same shape as the actor1 check thread, but actor2 takes no result, so r is only held and
	 * then cleared.
	 */
	private static class EvbelixThread_APICheck_actor2 extends VoidThread {
		S1_L2__S2__S2__S2_S1_Test t;
		S1_L2__S2__S2__S2_S1_Test s;
		III_Result r;

		public EvbelixThread_APICheck_actor2(S1_L2__S2__S2__S2_S1_Test t, S1_L2__S2__S2__S2_S1_Test s, III_Result r) {
			super("EvbelixThread_APICheck_actor2");
			this.t = t;
			this.s = s;
			this.r = r;
		}

		@Override
		public void internalRun() {
			s.actor2();
		}

		@Override
		public void purge() {
			t = null; s = null; r = null; 
		}
	}
	/**
	 * Same shape as the actor2 check thread, calling actor3.
	 */
	private static class EvbelixThread_APICheck_actor3 extends VoidThread {
		S1_L2__S2__S2__S2_S1_Test t;
		S1_L2__S2__S2__S2_S1_Test s;
		III_Result r;

		public EvbelixThread_APICheck_actor3(S1_L2__S2__S2__S2_S1_Test t, S1_L2__S2__S2__S2_S1_Test s, III_Result r) {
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
	/**
	 * Same shape as the actor2 check thread, calling actor4.
	 */
	private static class EvbelixThread_APICheck_actor4 extends VoidThread {
		S1_L2__S2__S2__S2_S1_Test t;
		S1_L2__S2__S2__S2_S1_Test s;
		III_Result r;

		public EvbelixThread_APICheck_actor4(S1_L2__S2__S2__S2_S1_Test t, S1_L2__S2__S2__S2_S1_Test s, III_Result r) {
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
	 * Exercises all four actors once, concurrently, on one instance and one result. Threads are
	 * joined in order 1 to 4, and a throwable from an earlier thread is rethrown before the later
	 * ones are joined. arbiter runs only after every actor has been joined, and the single outcome
	 * is recorded with count 1.
	 */
	private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
		S1_L2__S2__S2__S2_S1_Test s = new S1_L2__S2__S2__S2_S1_Test();
		III_Result r = new III_Result();

		VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
		VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
		VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
		VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

		t1.start();
		t2.start();
		t3.start();
		t4.start();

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

		s.arbiter(r);
		counter.record(r, 1);
	}

	/**
	 * Runs actor1 over the first size entries, each with its own result. It returns the difference
	 * between the byte counts AllocProfileSupport reports before and after that loop.
	 */
	private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
		S1_L2__S2__S2__S2_S1_Test[] ss;
		III_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor1(S1_L2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
			super("EvbelixThread_ResourceCheck_actor1");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		@Override
		public long internalRun() {
			long startBytes = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor1(ss, rs, size);
			long endBytes = AllocProfileSupport.getAllocatedBytes();
			return (endBytes - startBytes);
		}

		private void evbelix_check_actor1(S1_L2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
			for (int i = 0; i < size; i++) {
				S1_L2__S2__S2__S2_S1_Test s = ss[i];
				III_Result r = rs[i];
				s.actor1(r);
			}
		}

		@Override
		public void purge() {
			ss = null; rs = null; 
		}
	}
	/**
	 * Like the actor1 resource thread, but it calls actor2 with no result; rs is held and cleared
	 * but not read by the loop.
	 */
	private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
		S1_L2__S2__S2__S2_S1_Test[] ss;
		III_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor2(S1_L2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
			super("EvbelixThread_ResourceCheck_actor2");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		@Override
		public long internalRun() {
			long startBytes = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor2(ss, rs, size);
			long endBytes = AllocProfileSupport.getAllocatedBytes();
			return (endBytes - startBytes);
		}

		private void evbelix_check_actor2(S1_L2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
			for (int i = 0; i < size; i++) {
				S1_L2__S2__S2__S2_S1_Test s = ss[i];
				s.actor2();
			}
		}

		@Override
		public void purge() {
			ss = null; rs = null; 
		}
	}
	/**
	 * Like the actor2 resource thread, calling actor3.
	 */
	private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
		S1_L2__S2__S2__S2_S1_Test[] ss;
		III_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor3(S1_L2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
			super("EvbelixThread_ResourceCheck_actor3");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		@Override
		public long internalRun() {
			long startBytes = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor3(ss, rs, size);
			long endBytes = AllocProfileSupport.getAllocatedBytes();
			return (endBytes - startBytes);
		}

		private void evbelix_check_actor3(S1_L2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
			for (int i = 0; i < size; i++) {
				S1_L2__S2__S2__S2_S1_Test s = ss[i];
				s.actor3();
			}
		}

		@Override
		public void purge() {
			ss = null; rs = null; 
		}
	}
	/**
	 * Like the actor2 resource thread, calling actor4.
	 */
	private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
		S1_L2__S2__S2__S2_S1_Test[] ss;
		III_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor4(S1_L2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
			super("EvbelixThread_ResourceCheck_actor4");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		@Override
		public long internalRun() {
			long startBytes = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor4(ss, rs, size);
			long endBytes = AllocProfileSupport.getAllocatedBytes();
			return (endBytes - startBytes);
		}

		private void evbelix_check_actor4(S1_L2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
			for (int i = 0; i < size; i++) {
				S1_L2__S2__S2__S2_S1_Test s = ss[i];
				s.actor4();
			}
		}

		@Override
		public void purge() {
			ss = null; rs = null; 
		}
	}

	/**
	 * Builds a fresh batch of instances on each call and runs all four actors over it. The
	 * outcomes go into the same counter the API check records into.
	 */
	private static class TestResourceEstimator implements ResourceEstimator {
		final Counter<III_Result> counter;

		public TestResourceEstimator(Counter<III_Result> counter) {
			this.counter = counter;
		}

		/**
		 * Both slots are added to, never overwritten, so repeated calls on one array sum up.
		 * result[0] collects bytes and result[1] collects elapsed time.
		 */
		@Override
		public void runWith(int size, long[] result) {
			// The clock is System.nanoTime, so the value added to result[1] is in nanoseconds.
			long startTimeMs = System.nanoTime();
			long startAllocs = AllocProfileSupport.getAllocatedBytes();

			S1_L2__S2__S2__S2_S1_Test[] ss = new S1_L2__S2__S2__S2_S1_Test[size];
			III_Result[] rs = new III_Result[size];
			for (int i = 0; i < size; i++) {
				ss[i] = new S1_L2__S2__S2__S2_S1_Test();
				rs[i] = new III_Result();
			}

			LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
			LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
			LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
			LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

			t1.start();
			t2.start();
			t3.start();
			t4.start();

			// If the join is interrupted, this thread's byte count is not added and its purge is
			// skipped, but the remaining threads are still joined.
			try {
				t1.join();
				result[0] += t1.result();
				t1.purge();
			} catch (InterruptedException e) {
					// bail out, do nothing
			}
			try {
				t2.join();
				result[0] += t2.result();
				t2.purge();
			} catch (InterruptedException e) {
					// bail out, do nothing
			}
			try {
				t3.join();
				result[0] += t3.result();
				t3.purge();
			} catch (InterruptedException e) {
					// bail out, do nothing
			}
			try {
				t4.join();
				result[0] += t4.result();
				t4.purge();
			} catch (InterruptedException e) {
					// bail out, do nothing
			}

			// Arbitration starts only after all four join attempts, and every result is then
			// recorded with count 1.
			for (int i = 0; i < size; i++) {
				ss[i].arbiter(rs[i]);
			}
			for (int i = 0; i < size; i++) {
				counter.record(rs[i], 1);
			}

			long finishTimeMs = System.nanoTime();
			long finishAllocs = AllocProfileSupport.getAllocatedBytes();

			// Adds the bytes reported for the whole call on top of the per-thread sums. This
			// covers the array setup, arbitration and recording done in this method.
			result[0] += finishAllocs - startAllocs;
			result[1] += finishTimeMs - startTimeMs;
		}
	}

	/**
	 * adjustStrideCount receives an estimator tied to the caller's counter, so any outcomes it
	 * produces are tallied with the API check's outcome.
	 */
	private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
		ResourceEstimator est = new TestResourceEstimator(counter);
		config.adjustStrideCount(est);
	}

	@Override
	public ArrayList<CounterThread<III_Result>> internalRun() {
		// Every worker recomputes this same size from config, so the arrays must be exactly this
		// long. With strideSize 2 and strideCount 3 there are 6 instances, walked in strides
		// [0,2), [2,4) and [4,6).
		int size = config.strideSize * config.strideCount;

		S1_L2__S2__S2__S2_S1_Test[] ss = new S1_L2__S2__S2__S2_S1_Test[size];
		III_Result[] rs = new III_Result[size];
		for (int i = 0; i < size; i++) {
			ss[i] = new S1_L2__S2__S2__S2_S1_Test();
			rs[i] = new III_Result();
		}

		// The first round's sync is built for four workers with stopping false. Later rounds use
		// syncs that a worker builds from control.stopping.
		workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

		// Cleared before the workers start, because each replacement WorkerSync copies this flag.
		control.stopping = false;
		// A binding failure is ignored and the run continues without it.
		if (config.localAffinity) {
			try {
				AffinitySupport.tryBind();
			} catch (Exception e) {
				// whatever, swallow it
			}
		}
		ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);

		// The test argument is null for all four workers, which read only the shared arrays.
		threads.add(new EvbelixThread_actor1(ss, rs, null));
		threads.add(new EvbelixThread_actor2(ss, rs, null));
		threads.add(new EvbelixThread_actor3(ss, rs, null));
		threads.add(new EvbelixThread_actor4(ss, rs, null));

		for (CounterThread<III_Result> t : threads) {
			t.start();
		}

		// Workers run freely during this sleep. With time 0 or less, stopping is set at once.
		if (config.time > 0) {
			try {
				TimeUnit.MILLISECONDS.sleep(config.time);
			} catch (InterruptedException e) {
				// bail out, do nothing
			}
		}

		// Setting this does not cut a round short. It takes effect only when the next WorkerSync
		// is built from it, and workers return after finishing a round whose sync carries the
		// flag.
		control.stopping = true;
		// The threads are returned while still running.
		return threads;
	}

	/**
	 * Splits [0, size) into four contiguous quarters by idx using integer division, so every index
	 * falls in exactly one quarter. For size 10: idx 0 gets 0–1, idx 1 gets 2–4, idx 2 gets 5–6
	 * and idx 3 gets 7–9. The state parameter is not read.
	 */
	public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1_L2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, S1_L2__S2__S2__S2_S1_Test state, int size, int idx) {
		int begin = (size * idx) / 4;
		int end   = (size * (idx + 1)) / 4;
		for (int i = begin; i < end; i++) {
			III_Result result = rs[i];
			S1_L2__S2__S2__S2_S1_Test test = ss[i];

			test.arbiter(result);
			counter.record(result, 1);
		}
	}

	/**
	 * Uses the same quarter split as the final pass, but after recording it zeroes x1, x2 and r1
	 * to r3 so the next round starts from cleared fields. record is called before the result's
	 * fields are reset.
	 */
	public static void evbelix_consume_reinit(Counter<III_Result> counter, S1_L2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, S1_L2__S2__S2__S2_S1_Test state, int size, int idx) {
		int begin = (size * idx) / 4;
		int end   = (size * (idx + 1)) / 4;
		for (int i = begin; i < end; i++) {
			III_Result result = rs[i];
			S1_L2__S2__S2__S2_S1_Test test = ss[i];

			test.arbiter(result);
			test.x1 = 0;
			test.x2 = 0;
			counter.record(result, 1);
			result.r1 = 0;
			result.r2 = 0;
			result.r3 = 0;
		}
	}

	/**
	 * Worker 0 calls actor1 with a result on every index and arbitrates and records quarter 0. As
	 * an inner class it reads the runner's config, control and workerSync.
	 */
	public class EvbelixThread_actor1 extends CounterThread<III_Result> {
		S1_L2__S2__S2__S2_S1_Test[] ss;
		III_Result[] rs;
		S1_L2__S2__S2__S2_S1_Test test;

		public EvbelixThread_actor1(S1_L2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, S1_L2__S2__S2__S2_S1_Test test) {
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
			int size = config.strideSize * config.strideCount;
			int stride = config.strideSize;

			Counter<III_Result> counter = new Counter<>();
			// Each worker binds to its own entry of localAffinityMap, indexes 0 to 3 by worker.
			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[0]);
			}

			while (true) {
				// Read once per round, so every stride and the stopping check in this round use
				// the same sync even after another worker publishes its replacement.
				WorkerSync syc = workerSync;
				int mcidx = 0;

				for (int s = 0; s < size; s += stride) {
					int size1 = s;
					int size2 = s + stride;
					evbelix_stride_actor1(size1, size2);
					// Grows by 4 per stride in every worker, so within a round all four pass the
					// same sequence to awaitCheckpoint: 4, 8, 12 and so on.
					mcidx += 4;
					syc.awaitCheckpoint(mcidx);
				}

				// The flag tested here belongs to the sync used in this round, not to control
				// directly.
				if (syc.stopping) {
					evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
					return counter;
				} else {
					evbelix_consume_reinit(counter, ss, rs, null, size, 0);
					// Only the worker for which tryStartUpdate returns true builds the next sync,
					// and every worker calls postUpdate afterward.
					if (syc.tryStartUpdate()) {
						workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle); 
					}
					syc.postUpdate();
				}
			}
		}

		/**
		 * Of the four workers, only this one passes a result object to its actor.
		 */
		private void evbelix_stride_actor1(int from, int to) {
			S1_L2__S2__S2__S2_S1_Test[] ss = this.ss;
			III_Result[] rs = this.rs;

			for (int i = from; i < to; i++) {
				S1_L2__S2__S2__S2_S1_Test s = ss[i];
				III_Result r = rs[i];

				int trap = r.evbelix_trap;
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
	 * Worker 1 has the same round structure as worker 0, but it calls actor2 without a result,
	 * binds to localAffinityMap[1] and handles quarter 1.
	 */
	public class EvbelixThread_actor2 extends CounterThread<III_Result> {
		S1_L2__S2__S2__S2_S1_Test[] ss;
		III_Result[] rs;
		S1_L2__S2__S2__S2_S1_Test test;

		public EvbelixThread_actor2(S1_L2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, S1_L2__S2__S2__S2_S1_Test test) {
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
			int size = config.strideSize * config.strideCount;
			int stride = config.strideSize;

			Counter<III_Result> counter = new Counter<>();
			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[1]);
			}

			while (true) {
				WorkerSync syc = workerSync;
				int mcidx = 0;

				for (int s = 0; s < size; s += stride) {
					int size1 = s;
					int size2 = s + stride;
					evbelix_stride_actor2(size1, size2);
					mcidx += 4;
					syc.awaitCheckpoint(mcidx);
				}

				if (syc.stopping) {
					evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
					return counter;
				} else {
					evbelix_consume_reinit(counter, ss, rs, null, size, 1);
					if (syc.tryStartUpdate()) {
						workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle); 
					}
					syc.postUpdate();
				}
			}
		}

		private void evbelix_stride_actor2(int from, int to) {
			S1_L2__S2__S2__S2_S1_Test[] ss = this.ss;
			III_Result[] rs = this.rs;

			for (int i = from; i < to; i++) {
				S1_L2__S2__S2__S2_S1_Test s = ss[i];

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
	 * Worker 2 has the same round structure, calling actor3 without a result and handling quarter
	 * 2.
	 */
	public class EvbelixThread_actor3 extends CounterThread<III_Result> {
		S1_L2__S2__S2__S2_S1_Test[] ss;
		III_Result[] rs;
		S1_L2__S2__S2__S2_S1_Test test;

		public EvbelixThread_actor3(S1_L2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, S1_L2__S2__S2__S2_S1_Test test) {
			super("EvbelixThread_actor3");
			this.ss = ss;
			this.rs = rs;
			this.test = test;
		}

		@Override
		public Counter<III_Result> internalRun() {
			return evbelix_iteration_actor3();
		}

		private Counter<III_Result> evbelix_iteration_actor3() {
			int size = config.strideSize * config.strideCount;
			int stride = config.strideSize;

			Counter<III_Result> counter = new Counter<>();
			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[2]);
			}

			while (true) {
				WorkerSync syc = workerSync;
				int mcidx = 0;

				for (int s = 0; s < size; s += stride) {
					int size1 = s;
					int size2 = s + stride;
					evbelix_stride_actor3(size1, size2);
					mcidx += 4;
					syc.awaitCheckpoint(mcidx);
				}

				if (syc.stopping) {
					evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
					return counter;
				} else {
					evbelix_consume_reinit(counter, ss, rs, null, size, 2);
					if (syc.tryStartUpdate()) {
						workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle); 
					}
					syc.postUpdate();
				}
			}
		}

		private void evbelix_stride_actor3(int from, int to) {
			S1_L2__S2__S2__S2_S1_Test[] ss = this.ss;
			III_Result[] rs = this.rs;

			for (int i = from; i < to; i++) {
				S1_L2__S2__S2__S2_S1_Test s = ss[i];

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
	 * Worker 3 has the same round structure, calling actor4 without a result and handling quarter
	 * 3.
	 */
	public class EvbelixThread_actor4 extends CounterThread<III_Result> {
		S1_L2__S2__S2__S2_S1_Test[] ss;
		III_Result[] rs;
		S1_L2__S2__S2__S2_S1_Test test;

		public EvbelixThread_actor4(S1_L2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, S1_L2__S2__S2__S2_S1_Test test) {
			super("EvbelixThread_actor4");
			this.ss = ss;
			this.rs = rs;
			this.test = test;
		}

		@Override
		public Counter<III_Result> internalRun() {
			return evbelix_iteration_actor4();
		}

		private Counter<III_Result> evbelix_iteration_actor4() {
			int size = config.strideSize * config.strideCount;
			int stride = config.strideSize;

			Counter<III_Result> counter = new Counter<>();
			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[3]);
			}

			while (true) {
				WorkerSync syc = workerSync;
				int mcidx = 0;

				for (int s = 0; s < size; s += stride) {
					int size1 = s;
					int size2 = s + stride;
					evbelix_stride_actor4(size1, size2);
					mcidx += 4;
					syc.awaitCheckpoint(mcidx);
				}

				if (syc.stopping) {
					evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
					return counter;
				} else {
					evbelix_consume_reinit(counter, ss, rs, null, size, 3);
					if (syc.tryStartUpdate()) {
						workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle); 
					}
					syc.postUpdate();
				}
			}
		}

		private void evbelix_stride_actor4(int from, int to) {
			S1_L2__S2__S2__S2_S1_Test[] ss = this.ss;
			III_Result[] rs = this.rs;

			for (int i = from; i < to; i++) {
				S1_L2__S2__S2__S2_S1_Test s = ss[i];

				s.actor4();
			}
		}

		/**
		 * Clears the references to the shared arrays held by this thread.
		 */
		@Override
		public void purge() {
			ss = null;
			rs = null;
			test = null;
		}
	}
}
