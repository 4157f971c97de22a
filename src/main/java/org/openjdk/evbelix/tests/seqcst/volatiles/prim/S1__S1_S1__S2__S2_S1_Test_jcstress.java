/*
 * Runs four actor methods of a shared test class concurrently over many fresh test instances and
 * tallies each instance's arbiter outcome into counters. A sanity check first runs all four actors
 * once on a single instance, then drives a sizing pass through the estimator so the config can
 * settle its stride count. The main run allocates strideSize times strideCount instances and
 * starts four worker threads that move through them stride by stride, meeting at checkpoints on a
 * shared WorkerSync. After each full pass, every worker judges, records and resets its own quarter
 * of the instances. One worker then swaps in a fresh WorkerSync carrying the current stop flag,
 * and the pass where that flag is set ends each worker with its counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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

public final class S1__S1_S1__S2__S2_S1_Test_jcstress extends Runner<II_Result> {
	/**
	 * Volatile because any one worker may replace it between rounds while the other three read it
	 * at the start of their next round.
	 */
	volatile WorkerSync workerSync;

	public S1__S1_S1__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
		super(config);
	}

	/**
	 * The single-instance API check runs first, so an exception thrown by an actor surfaces before
	 * the sizing pass allocates arrays of instances.
	 */
	public void sanityCheck(Counter<II_Result> counter) throws Throwable {
		evbelix_sanityCheck_API(counter);
		evbelix_sanityCheck_Resource(counter);
	}

	/**
	 * Runs actor1 once on the single instance s for the API check; the actor2, actor3 and actor4
	 * classes below differ only in the actor they call. The t and r fields are held but never read
	 * by internalRun.
	 */
	private static class EvbelixThread_APICheck_actor1 extends VoidThread {
		S1__S1_S1__S2__S2_S1_Test t;
		S1__S1_S1__S2__S2_S1_Test s;
		II_Result r;

		public EvbelixThread_APICheck_actor1(final S1__S1_S1__S2__S2_S1_Test t, final S1__S1_S1__S2__S2_S1_Test s, final II_Result r) {
			super("EvbelixThread_APICheck_actor1");
			this.t = t;
			this.s = s;
			this.r = r;
		}

		public void internalRun() {
			s.actor1();
		}

		/**
		 * Drops the references so the checked instance and its result can be collected once the
		 * thread is done.
		 */
		public void purge() {
			t = null;
			s = null;
			r = null;
		}
	}

	private static class EvbelixThread_APICheck_actor2 extends VoidThread {
		S1__S1_S1__S2__S2_S1_Test t;
		S1__S1_S1__S2__S2_S1_Test s;
		II_Result r;

		public EvbelixThread_APICheck_actor2(final S1__S1_S1__S2__S2_S1_Test t, final S1__S1_S1__S2__S2_S1_Test s, final II_Result r) {
			super("EvbelixThread_APICheck_actor2");
			this.t = t;
			this.s = s;
			this.r = r;
		}

		public void internalRun() {
			s.actor2();
		}

		public void purge() {
			t = null;
			s = null;
			r = null;
		}
	}

	private static class EvbelixThread_APICheck_actor3 extends VoidThread {
		S1__S1_S1__S2__S2_S1_Test t;
		S1__S1_S1__S2__S2_S1_Test s;
		II_Result r;

		public EvbelixThread_APICheck_actor3(final S1__S1_S1__S2__S2_S1_Test t, final S1__S1_S1__S2__S2_S1_Test s, final II_Result r) {
			super("EvbelixThread_APICheck_actor3");
			this.t = t;
			this.s = s;
			this.r = r;
		}

		public void internalRun() {
			s.actor3();
		}

		public void purge() {
			t = null;
			s = null;
			r = null;
		}
	}

	private static class EvbelixThread_APICheck_actor4 extends VoidThread {
		S1__S1_S1__S2__S2_S1_Test t;
		S1__S1_S1__S2__S2_S1_Test s;
		II_Result r;

		public EvbelixThread_APICheck_actor4(final S1__S1_S1__S2__S2_S1_Test t, final S1__S1_S1__S2__S2_S1_Test s, final II_Result r) {
			super("EvbelixThread_APICheck_actor4");
			this.t = t;
			this.s = s;
			this.r = r;
		}

		public void internalRun() {
			s.actor4();
		}

		public void purge() {
			t = null;
			s = null;
			r = null;
		}
	}

	/**
	 * All four actors share one test instance and one result. The threads are joined in order, so
	 * if several fail, the throwable from the lowest-numbered thread is the one rethrown, and
	 * later threads are then never joined or purged.
	 */
	private void evbelix_sanityCheck_API(final Counter<II_Result> counter) throws Throwable {
		final S1__S1_S1__S2__S2_S1_Test test = new S1__S1_S1__S2__S2_S1_Test();
		final II_Result r = new II_Result();
		VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
		VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
		VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
		VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, r);
		t1.start();
		t2.start();
		t3.start();
		t4.start();
		t1.join();
		if (t1.throwable() != null) {
			throw t1.throwable();
		} else {
			t1.purge();
		}
		t2.join();
		if (t2.throwable() != null) {
			throw t2.throwable();
		} else {
			t2.purge();
		}
		t3.join();
		if (t3.throwable() != null) {
			throw t3.throwable();
		} else {
			t3.purge();
		}
		t4.join();
		if (t4.throwable() != null) {
			throw t4.throwable();
		} else {
			t4.purge();
		}
		// The arbiter runs only after all four joins have returned without a throwable, so it sees
		// every actor's effects; the outcome is then recorded exactly once.
		test.arbiter(r);
		counter.record(r, 1);
	}

	/**
	 * Calls actor1 on every instance in turn for the sizing pass and returns the allocation
	 * measured around that loop; the actor2 to actor4 variants below follow the same pattern.
	 */
	private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
		S1__S1_S1__S2__S2_S1_Test[] ss;
		II_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor1(final S1__S1_S1__S2__S2_S1_Test[] ss, final II_Result[] rs, final int size) {
			super("EvbelixThread_ResourceCheck_actor1");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		public long internalRun() {
			// The value returned is the allocated-bytes reading after the loop minus the reading
			// before it, so it covers only the actor calls and not the thread's setup.
			long start = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor1(ss, rs, size);
			return AllocProfileSupport.getAllocatedBytes() - start;
		}

		private void evbelix_check_actor1(final S1__S1_S1__S2__S2_S1_Test[] ss, final II_Result[] rs, int spaceSize) {
			for (int i = 0; i < spaceSize; i++) {
				ss[i].actor1();
			}
		}

		public void purge() {
			ss = null;
			rs = null;
		}
	}

	private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
		S1__S1_S1__S2__S2_S1_Test[] ss;
		II_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor2(final S1__S1_S1__S2__S2_S1_Test[] ss, final II_Result[] rs, final int size) {
			super("EvbelixThread_ResourceCheck_actor2");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		public long internalRun() {
			long start = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor2(ss, rs, size);
			return AllocProfileSupport.getAllocatedBytes() - start;
		}

		private void evbelix_check_actor2(final S1__S1_S1__S2__S2_S1_Test[] ss, final II_Result[] rs, int spaceSize) {
			for (int i = 0; i < spaceSize; i++) {
				ss[i].actor2();
			}
		}

		public void purge() {
			ss = null;
			rs = null;
		}
	}

	private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
		S1__S1_S1__S2__S2_S1_Test[] ss;
		II_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor3(final S1__S1_S1__S2__S2_S1_Test[] ss, final II_Result[] rs, final int size) {
			super("EvbelixThread_ResourceCheck_actor3");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		public long internalRun() {
			long start = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor3(ss, rs, size);
			return AllocProfileSupport.getAllocatedBytes() - start;
		}

		private void evbelix_check_actor3(final S1__S1_S1__S2__S2_S1_Test[] ss, final II_Result[] rs, int spaceSize) {
			for (int i = 0; i < spaceSize; i++) {
				ss[i].actor3();
			}
		}

		public void purge() {
			ss = null;
			rs = null;
		}
	}

	private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
		S1__S1_S1__S2__S2_S1_Test[] ss;
		II_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor4(final S1__S1_S1__S2__S2_S1_Test[] ss, final II_Result[] rs, final int size) {
			super("EvbelixThread_ResourceCheck_actor4");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		public long internalRun() {
			long start = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor4(ss, rs, size);
			return AllocProfileSupport.getAllocatedBytes() - start;
		}

		private void evbelix_check_actor4(final S1__S1_S1__S2__S2_S1_Test[] ss, final II_Result[] rs, int spaceSize) {
			for (int i = 0; i < spaceSize; i++) {
				ss[i].actor4();
			}
		}

		public void purge() {
			ss = null;
			rs = null;
		}
	}

	private static class TestResourceEstimator implements ResourceEstimator {
		final Counter<II_Result> counter;

		public TestResourceEstimator(final Counter<II_Result> counter) {
			this.counter = counter;
		}

		/**
		 * Builds i fresh instances with their results, runs all four actors over them on separate
		 * threads, then judges and records every instance. server[0] collects bytes and server[1]
		 * collects elapsed nanoseconds. Calls add to what is already in the array rather than
		 * overwriting it.
		 */
		public void runWith(int i, final long[] server) {
			long refTime = System.nanoTime();
			long refMem = AllocProfileSupport.getAllocatedBytes();
			S1__S1_S1__S2__S2_S1_Test[] ss = new S1__S1_S1__S2__S2_S1_Test[i];
			II_Result[] rs = new II_Result[i];
			for (int c = 0; c < i; c++) {
				S1__S1_S1__S2__S2_S1_Test s = new S1__S1_S1__S2__S2_S1_Test();
				rs[c] = new II_Result();
				ss[c] = s;
			}
			LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, i);
			LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, i);
			LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, i);
			LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, i);
			t1.start();
			t2.start();
			t3.start();
			t4.start();
			// If a join is interrupted, that thread's byte count is not added to server[0] and the
			// thread is not purged; the method then moves on to the next thread.
			try {
				t1.join();
				server[0] += t1.result();
				t1.purge();
			} catch (InterruptedException ie) {}
			try {
				t2.join();
				server[0] += t2.result();
				t2.purge();
			} catch (InterruptedException ie) {}
			try {
				t3.join();
				server[0] += t3.result();
				t3.purge();
			} catch (InterruptedException ie) {}
			try {
				t4.join();
				server[0] += t4.result();
				t4.purge();
			} catch (InterruptedException ie) {}
			// Arbiters run only after all four threads have been joined, and every outcome is
			// judged before any is recorded.
			for (int c = 0; c < i; c++) {
				ss[c].arbiter(rs[c]);
			}
			for (int c = 0; c < i; c++) {
				counter.record(rs[c], 1);
			}
			long refTimeEnd = System.nanoTime();
			long refMemEnd = AllocProfileSupport.getAllocatedBytes();
			// On top of the per-thread byte counts, server[0] also receives the allocation change
			// over the whole call, array setup and recording included. server[1] receives the wall
			// time of the whole call.
			server[0] += refMemEnd - refMem;
			server[1] += refTimeEnd - refTime;
		}
	}

	/**
	 * Hands the estimator to the config, which decides how often and with what sizes runWith is
	 * called; every such call also records outcomes into this counter.
	 */
	private void evbelix_sanityCheck_Resource(final Counter<II_Result> counter) throws Throwable {
		ResourceEstimator re = new TestResourceEstimator(counter);
		config.adjustStrideCount(re);
	}

	/**
	 * Sets up the shared arrays and the first WorkerSync, starts the four workers, waits the
	 * configured time and raises the stop flag. The worker threads are returned while still
	 * running.
	 */
	public ArrayList<CounterThread<II_Result>> internalRun() {
		// The int product fixes the total instance count; every worker walks all of it in strides
		// of strideSize, e.g. strideSize 100 and strideCount 5 give 500 instances in 5 strides.
		int spaceIterations = config.strideSize * config.strideCount;
		S1__S1_S1__S2__S2_S1_Test[] ss = new S1__S1_S1__S2__S2_S1_Test[spaceIterations];
		II_Result[] rs = new II_Result[spaceIterations];
		for (int c = 0; c < spaceIterations; c++) {
			S1__S1_S1__S2__S2_S1_Test s = new S1__S1_S1__S2__S2_S1_Test();
			rs[c] = new II_Result();
			ss[c] = s;
		}
		// The first WorkerSync is built with stopping false and four parties, so the stop flag can
		// reach the workers only through a replacement made after some round.
		workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
		// Cleared before any worker starts, since workers copy this flag into each replacement
		// WorkerSync.
		control.stopping = false;
		if (config.localAffinity) {
			try {
				AffinitySupport.tryBind();
			} catch (Exception ie) {
				// ignore
			}
		}
		ArrayList<CounterThread<II_Result>> works = new ArrayList<>(4);
		works.add(new EvbelixThread_actor1(ss, rs, null));
		works.add(new EvbelixThread_actor2(ss, rs, null));
		works.add(new EvbelixThread_actor3(ss, rs, null));
		works.add(new EvbelixThread_actor4(ss, rs, null));
		for (CounterThread<II_Result> c : works) c.start();
		// With a time of zero or less there is no wait, and the flag is raised right after the
		// threads start.
		if (config.time  > 0) {
			try {
				TimeUnit.MILLISECONDS.sleep(config.time);
			} catch (InterruptedException ie) {}
		}
		control.stopping = true;
		return works;
	}

	/**
	 * Splits the arrays into four contiguous slices by integer division, so slices need not be
	 * equal: spaceSize 10 gives worker 0 the range 0..2, worker 1 2..5, worker 2 5..7 and worker 3
	 * 7..10. Together the slices cover each index exactly once. Nothing is reset, because the
	 * calling worker returns right after. The int product spaceSize*(workerIndex+1) must fit in an
	 * int.
	 */
	public static void evbelix_ni_consume_final(final Counter<II_Result> counter, final S1__S1_S1__S2__S2_S1_Test[] ss, final II_Result[] rs, S1__S1_S1__S2__S2_S1_Test testObj, int spaceSize, int workerIndex) {
		int spaceStart = spaceSize * workerIndex / 4;
		int spaceEnd = spaceSize * (workerIndex + 1)/ 4;
		for (int c = spaceStart; c < spaceEnd; c++) {
			II_Result r = rs[c];
			ss[c].arbiter(r);
			counter.record(r, 1);
		}
	}

	/**
	 * Uses the same slicing as the final consume, so each worker handles only its own quarter and
	 * the four never touch the same instance.
	 */
	public static void evbelix_consume_reinit(final Counter<II_Result> counter, final S1__S1_S1__S2__S2_S1_Test[] ss, final II_Result[] rs, S1__S1_S1__S2__S2_S1_Test testObj, int spaceSize, int workerIndex) {
		int spaceStart = spaceSize * workerIndex / 4;
		int spaceEnd = spaceSize * (workerIndex + 1) / 4;
		for (int c = spaceStart; c < spaceEnd; c++) {
			II_Result r = rs[c];
			S1__S1_S1__S2__S2_S1_Test s = ss[c];
			s.arbiter(r);
			// The order matters: the arbiter reads the instance before x1 and x2 are zeroed, and
			// the result is recorded before r1 and r2 are cleared. Each instance and result
			// therefore starts the next round from zeros.
			s.x1 = 0;
			s.x2 = 0;
			counter.record(r, 1);
			r.r1 = 0;
			r.r2 = 0;
		}
	}

	/**
	 * Worker for actor1, using slice 0 and affinity slot 0. It keeps one counter across all rounds
	 * and returns it once a round ends with stopping set.
	 */
	public class EvbelixThread_actor1 extends CounterThread<II_Result> {
		S1__S1_S1__S2__S2_S1_Test[] ss;
		II_Result[] rs;
		S1__S1_S1__S2__S2_S1_Test test;

		public EvbelixThread_actor1(S1__S1_S1__S2__S2_S1_Test[] ss, II_Result[] rs, final S1__S1_S1__S2__S2_S1_Test testObj) {
			super("EvbelixThread_actor1");
			this.ss = ss;
			this.rs = rs;
			test = testObj;
		}

		public Counter<II_Result> internalRun() {
			return evbelix_iteration_actor1();
		}

		private Counter<II_Result> evbelix_iteration_actor1() {
			final int spaceIterations = config.strideSize * config.strideCount;
			final int spaceStride = config.strideSize;
			final Counter<II_Result> counter = new Counter<>();
			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[0]);
			}

			while (true) {
				// Taken once per round so that every checkpoint, the stopping test and postUpdate
				// all act on the same WorkerSync, even if another worker replaces the field
				// partway through.
				WorkerSync sync = workerSync;
				int index = 0;

				// After each stride the checkpoint value grows by 4, e.g. the third stride passes
				// 12. All four workers run this same sequence, so their checkpoint values line up
				// stride for stride.
				for (int c = 0; c < spaceIterations; c += spaceStride) {
					evbelix_stride_actor1(c, c + spaceStride);
					index += 4;
					sync.awaitCheckpoint(index);
				}

				// The stop flag is read from this round's WorkerSync, which was built from
				// control.stopping when it was created. This is why a raised flag takes effect
				// only in the round after a replacement.
				if (sync.stopping) {
					evbelix_ni_consume_final(counter, ss, rs, null, spaceIterations, 0);
					return counter;
				} else {
					evbelix_consume_reinit(counter, ss, rs, null, spaceIterations, 0);
					// Only the worker for which tryStartUpdate returns true builds the next
					// WorkerSync. Every worker, including that one, still calls postUpdate on the
					// old one.
					if (sync.tryStartUpdate()) {
						workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
					}
					sync.postUpdate();
				}
			}
		}

		/**
		 * The arrays are copied into locals before the loop; each instance from start up to end
		 * gets one actor1 call.
		 */
		private void evbelix_stride_actor1(final int start, final int end) {
			final S1__S1_S1__S2__S2_S1_Test[] ss = this.ss;
			final II_Result[] rs = this.rs;
			for (int c = start; c < end; c++) {
				ss[c].actor1();
			}
		}

		/**
		 * Clears the array and test references so the worker no longer keeps the instances
		 * reachable.
		 */
		public void purge() {
			ss = null;
			rs = null;
			test = null;
		}
	}

	/**
	 * Same as the actor1 worker but calls actor2, uses slice 1 and affinity slot 1.
	 */
	public class EvbelixThread_actor2 extends CounterThread<II_Result> {
		S1__S1_S1__S2__S2_S1_Test[] ss;
		II_Result[] rs;
		S1__S1_S1__S2__S2_S1_Test test;

		public EvbelixThread_actor2(S1__S1_S1__S2__S2_S1_Test[] ss, II_Result[] rs, final S1__S1_S1__S2__S2_S1_Test testObj) {
			super("EvbelixThread_actor2");
			this.ss = ss;
			this.rs = rs;
			test = testObj;
		}

		public Counter<II_Result> internalRun() {
			return evbelix_iteration_actor2();
		}

		private Counter<II_Result> evbelix_iteration_actor2() {
			final int spaceIterations = config.strideSize * config.strideCount;
			final int spaceStride = config.strideSize;
			final Counter<II_Result> counter = new Counter<>();
			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[1]);
			}

			while (true) {
				WorkerSync sync = workerSync;
				int index = 0;

				for (int c = 0; c < spaceIterations; c += spaceStride) {
					evbelix_stride_actor2(c, c + spaceStride);
					index += 4;
					sync.awaitCheckpoint(index);
				}

				if (sync.stopping) {
					evbelix_ni_consume_final(counter, ss, rs, null, spaceIterations, 1);
					return counter;
				} else {
					evbelix_consume_reinit(counter, ss, rs, null, spaceIterations, 1);
					if (sync.tryStartUpdate()) {
						workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
					}
					sync.postUpdate();
				}
			}
		}

		private void evbelix_stride_actor2(final int start, final int end) {
			final S1__S1_S1__S2__S2_S1_Test[] ss = this.ss;
			final II_Result[] rs = this.rs;
			for (int c = start; c < end; c++) {
				ss[c].actor2();
			}
		}

		public void purge() {
			ss = null;
			rs = null;
			test = null;
		}
	}

	/**
	 * Same as the actor1 worker but calls actor3, uses slice 2 and affinity slot 2.
	 */
	public class EvbelixThread_actor3 extends CounterThread<II_Result> {
		S1__S1_S1__S2__S2_S1_Test[] ss;
		II_Result[] rs;
		S1__S1_S1__S2__S2_S1_Test test;

		public EvbelixThread_actor3(S1__S1_S1__S2__S2_S1_Test[] ss, II_Result[] rs, final S1__S1_S1__S2__S2_S1_Test testObj) {
			super("EvbelixThread_actor3");
			this.ss = ss;
			this.rs = rs;
			test = testObj;
		}

		public Counter<II_Result> internalRun() {
			return evbelix_iteration_actor3();
		}

		private Counter<II_Result> evbelix_iteration_actor3() {
			final int spaceIterations = config.strideSize * config.strideCount;
			final int spaceStride = config.strideSize;
			final Counter<II_Result> counter = new Counter<>();
			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[2]);
			}

			while (true) {
				WorkerSync sync = workerSync;
				int index = 0;

				for (int c = 0; c < spaceIterations; c += spaceStride) {
					evbelix_stride_actor3(c, c + spaceStride);
					index += 4;
					sync.awaitCheckpoint(index);
				}

				if (sync.stopping) {
					evbelix_ni_consume_final(counter, ss, rs, null, spaceIterations, 2);
					return counter;
				} else {
					evbelix_consume_reinit(counter, ss, rs, null, spaceIterations, 2);
					if (sync.tryStartUpdate()) {
						workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
					}
					sync.postUpdate();
				}
			}
		}

		private void evbelix_stride_actor3(final int start, final int end) {
			final S1__S1_S1__S2__S2_S1_Test[] ss = this.ss;
			final II_Result[] rs = this.rs;
			for (int c = start; c < end; c++) {
				ss[c].actor3();
			}
		}

		public void purge() {
			ss = null;
			rs = null;
			test = null;
		}
	}

	/**
	 * Same as the actor1 worker but calls actor4, uses slice 3 and affinity slot 3.
	 */
	public class EvbelixThread_actor4 extends CounterThread<II_Result> {
		S1__S1_S1__S2__S2_S1_Test[] ss;
		II_Result[] rs;
		S1__S1_S1__S2__S2_S1_Test test;

		public EvbelixThread_actor4(S1__S1_S1__S2__S2_S1_Test[] ss, II_Result[] rs, final S1__S1_S1__S2__S2_S1_Test testObj) {
			super("EvbelixThread_actor4");
			this.ss = ss;
			this.rs = rs;
			test = testObj;
		}

		public Counter<II_Result> internalRun() {
			return evbelix_iteration_actor4();
		}

		private Counter<II_Result> evbelix_iteration_actor4() {
			final int spaceIterations = config.strideSize * config.strideCount;
			final int spaceStride = config.strideSize;
			final Counter<II_Result> counter = new Counter<>();
			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[3]);
			}

			while (true) {
				WorkerSync sync = workerSync;
				int index = 0;

				for (int c = 0; c < spaceIterations; c += spaceStride) {
					evbelix_stride_actor4(c, c + spaceStride);
					index += 4;
					sync.awaitCheckpoint(index);
				}

				if (sync.stopping) {
					evbelix_ni_consume_final(counter, ss, rs, null, spaceIterations, 3);
					return counter;
				} else {
					evbelix_consume_reinit(counter, ss, rs, null, spaceIterations, 3);
					if (sync.tryStartUpdate()) {
						workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
					}
					sync.postUpdate();
				}
			}
		}

		private void evbelix_stride_actor4(final int start, final int end) {
			final S1__S1_S1__S2__S2_S1_Test[] ss = this.ss;
			final II_Result[] rs = this.rs;
			for (int c = start; c < end; c++) {
				ss[c].actor4();
			}
		}

		public void purge() {
			ss = null;
			rs = null;
			test = null;
		}
	}
}
