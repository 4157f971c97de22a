/*
 * Drives a four-actor concurrency test over S1__S1_S2_S2__S2__S2_Test objects and tallies the
 * II_Result outcomes in Counter objects. sanityCheck first runs each actor once on a single
 * object, then lets the config size the run through a ResourceEstimator that measures allocation
 * and time for a given batch size. internalRun allocates strideSize * strideCount test/result
 * pairs, starts four workers that each call one actor on every pair stride by stride, sleeps for
 * the configured time and raises control.stopping. Workers meet at WorkerSync checkpoints after
 * each stride. Between rounds each worker judges, records and resets its own quarter of the pairs,
 * and a fresh WorkerSync is published through the volatile workerSync field.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

public final class S1__S1_S2_S2__S2__S2_Test_jcstress extends Runner<II_Result> {

	/**
	 * Shared by the four workers started in internalRun and replaced between rounds; being
	 * volatile, the new object is seen by each worker when it reads the field at the top of its
	 * next round.
	 */
	volatile WorkerSync workerSync;

	public S1__S1_S2_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
		super(config);
	}

	@Override
	public void sanityCheck(Counter<II_Result> counter) throws Throwable {
		evbelix_sanityCheck_API(counter);
		evbelix_sanityCheck_Resource(counter);
	}

	/**
	 * Calls actor1 once on the shared object s; internalRun reads only s, and purge drops all
	 * three references, including t, which the API check passes as null.
	 */
	private static class EvbelixThread_APICheck_actor1 extends VoidThread {

		S1__S1_S2_S2__S2__S2_Test t;
		S1__S1_S2_S2__S2__S2_Test s;
		II_Result r;

		public EvbelixThread_APICheck_actor1(S1__S1_S2_S2__S2__S2_Test t, S1__S1_S2_S2__S2__S2_Test s, II_Result r) {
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
			this.t = null;
			this.s = null;
			this.r = null;
		}
	}

	/**
	 * Same as the actor1 checker but calls actor2.
	 */
	private static class EvbelixThread_APICheck_actor2 extends VoidThread {

		S1__S1_S2_S2__S2__S2_Test t;
		S1__S1_S2_S2__S2__S2_Test s;
		II_Result r;

		public EvbelixThread_APICheck_actor2(S1__S1_S2_S2__S2__S2_Test t, S1__S1_S2_S2__S2__S2_Test s, II_Result r) {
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
			this.t = null;
			this.s = null;
			this.r = null;
		}
	}

	/**
	 * Same as the actor1 checker but calls actor3.
	 */
	private static class EvbelixThread_APICheck_actor3 extends VoidThread {

		S1__S1_S2_S2__S2__S2_Test t;
		S1__S1_S2_S2__S2__S2_Test s;
		II_Result r;

		public EvbelixThread_APICheck_actor3(S1__S1_S2_S2__S2__S2_Test t, S1__S1_S2_S2__S2__S2_Test s, II_Result r) {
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
			this.t = null;
			this.s = null;
			this.r = null;
		}
	}

	/**
	 * Same as the actor1 checker but calls actor4.
	 */
	private static class EvbelixThread_APICheck_actor4 extends VoidThread {

		S1__S1_S2_S2__S2__S2_Test t;
		S1__S1_S2_S2__S2__S2_Test s;
		II_Result r;

		public EvbelixThread_APICheck_actor4(S1__S1_S2_S2__S2__S2_Test t, S1__S1_S2_S2__S2__S2_Test s, II_Result r) {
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
			this.t = null;
			this.s = null;
			this.r = null;
		}
	}

	/**
	 * Starts all four actors on one shared test object and result, so each actor method runs once
	 * against the same state. Threads are joined in order 1 to 4, and the first one found with a
	 * throwable has it rethrown, which skips its purge and any later joins. Only after all four
	 * succeed does arbiter fill r, and that single outcome is recorded once.
	 */
	private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
		S1__S1_S2_S2__S2__S2_Test t = new S1__S1_S2_S2__S2__S2_Test();
		II_Result r = new II_Result();
		VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
		VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
		VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);
		VoidThread t4 = new EvbelixThread_APICheck_actor4(null, t, r);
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
		t.arbiter(r);
		counter.record(r, 1);
	}

	/**
	 * Calls actor1 on the first size test objects and returns the change in AllocProfileSupport's
	 * allocated-byte reading across that loop, which TestResourceEstimator adds into res[0].
	 */
	private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

		S1__S1_S2_S2__S2__S2_Test[] ss;
		II_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor1(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
			super("EvbelixThread_ResourceCheck_actor1");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		@Override
		public long internalRun() {
			long startMem = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor1(ss, rs, size);
			long endMem = AllocProfileSupport.getAllocatedBytes();
			return endMem - startMem;
		}

		private void evbelix_check_actor1(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
			for (int i = 0; i < size; i++) {
				ss[i].actor1();
			}
		}

		@Override
		public void purge() {
			this.ss = null;
			this.rs = null;
		}
	}

	/**
	 * Same as the actor1 resource checker but calls actor2.
	 */
	private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

		S1__S1_S2_S2__S2__S2_Test[] ss;
		II_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor2(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
			super("EvbelixThread_ResourceCheck_actor2");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		@Override
		public long internalRun() {
			long startMem = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor2(ss, rs, size);
			long endMem = AllocProfileSupport.getAllocatedBytes();
			return endMem - startMem;
		}

		private void evbelix_check_actor2(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
			for (int i = 0; i < size; i++) {
				ss[i].actor2();
			}
		}

		@Override
		public void purge() {
			this.ss = null;
			this.rs = null;
		}
	}

	/**
	 * Same as the actor1 resource checker but calls actor3.
	 */
	private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

		S1__S1_S2_S2__S2__S2_Test[] ss;
		II_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor3(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
			super("EvbelixThread_ResourceCheck_actor3");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		@Override
		public long internalRun() {
			long startMem = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor3(ss, rs, size);
			long endMem = AllocProfileSupport.getAllocatedBytes();
			return endMem - startMem;
		}

		private void evbelix_check_actor3(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
			for (int i = 0; i < size; i++) {
				ss[i].actor3();
			}
		}

		@Override
		public void purge() {
			this.ss = null;
			this.rs = null;
		}
	}

	/**
	 * Same as the actor1 resource checker but calls actor4.
	 */
	private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

		S1__S1_S2_S2__S2__S2_Test[] ss;
		II_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor4(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
			super("EvbelixThread_ResourceCheck_actor4");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		@Override
		public long internalRun() {
			long startMem = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor4(ss, rs, size);
			long endMem = AllocProfileSupport.getAllocatedBytes();
			return endMem - startMem;
		}

		private void evbelix_check_actor4(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
			for (int i = 0; i < size; i++) {
				ss[i].actor4();
			}
		}

		@Override
		public void purge() {
			this.ss = null;
			this.rs = null;
		}
	}

	/**
	 * Used by config.adjustStrideCount to try batch sizes: each runWith builds size fresh pairs,
	 * runs the four actors over them on separate threads, judges and records every result, and
	 * adds memory and time totals into res.
	 */
	private static class TestResourceEstimator implements ResourceEstimator {

		final Counter<II_Result> counter;

		public TestResourceEstimator(Counter<II_Result> counter) {
			this.counter = counter;
		}

		@Override
		public void runWith(int size, long[] res) {
			long startTime = System.nanoTime();
			long startMem = AllocProfileSupport.getAllocatedBytes();
			S1__S1_S2_S2__S2__S2_Test[] ss = new S1__S1_S2_S2__S2__S2_Test[size];
			II_Result[] rs = new II_Result[size];
			for (int i = 0; i < size; i++) {
				S1__S1_S2_S2__S2__S2_Test t = new S1__S1_S2_S2__S2__S2_Test();
				II_Result r = new II_Result();
				ss[i] = t;
				rs[i] = r;
			}
			LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
			LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
			LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
			LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
			t1.start();
			t2.start();
			t3.start();
			t4.start();
			// Each thread's own allocation delta is added to res[0] after its join returns; an
			// InterruptedException during a join skips that thread's delta and purge.
			try {
				t1.join();
				res[0] += t1.result();
				t1.purge();
			} catch (InterruptedException e) {
			}
			try {
				t2.join();
				res[0] += t2.result();
				t2.purge();
			} catch (InterruptedException e) {
			}
			try {
				t3.join();
				res[0] += t3.result();
				t3.purge();
			} catch (InterruptedException e) {
			}
			try {
				t4.join();
				res[0] += t4.result();
				t4.purge();
			} catch (InterruptedException e) {
			}
			// Results are judged only after all four joins, so arbiter sees the state written by
			// every actor.
			for (int i = 0; i < size; i++) {
				ss[i].arbiter(rs[i]);
			}
			for (int i = 0; i < size; i++) {
				counter.record(rs[i], 1);
			}
			long stopTime = System.nanoTime();
			long stopMem = AllocProfileSupport.getAllocatedBytes();
			// This whole-run delta also covers the arrays, objects and threads created above, on
			// top of the per-thread deltas already added.
			res[0] += (stopMem - startMem);
			res[1] += (stopTime - startTime);
		}
	}

	/**
	 * The estimator records into the same counter as the API check, so outcomes from the sizing
	 * runs are tallied too.
	 */
	private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
		ResourceEstimator est = new TestResourceEstimator(counter);
		config.adjustStrideCount(est);
	}

	@Override
	public ArrayList<CounterThread<II_Result>> internalRun() {
		// All pairs are allocated once and reused across rounds; for example, strideSize 100 and
		// strideCount 3 give 300 pairs.
		int strideLen = config.strideSize * config.strideCount;
		S1__S1_S2_S2__S2__S2_Test[] ss = new S1__S1_S2_S2__S2__S2_Test[strideLen];
		II_Result[] rs = new II_Result[strideLen];
		for (int i = 0; i < strideLen; i++) {
			S1__S1_S2_S2__S2__S2_Test t = new S1__S1_S2_S2__S2__S2_Test();
			II_Result r = new II_Result();
			ss[i] = t;
			rs[i] = r;
		}
		// The first WorkerSync is built for 4 workers with stopping false, so at least one full
		// round always runs; later ones copy control.stopping when a worker creates them.
		workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
		control.stopping = false;

		// A failure to bind is ignored so the test still runs without affinity.
		if (config.localAffinity) {
			try {
				AffinitySupport.tryBind();
			} catch (Exception e) {
				// do not care.
			}
		}
		// Workers get null for s because every actor call works on entries of ss.
		ArrayList<CounterThread<II_Result>> threads = new ArrayList<>(4);
		threads.add(new EvbelixThread_actor1(ss, rs, null));
		threads.add(new EvbelixThread_actor2(ss, rs, null));
		threads.add(new EvbelixThread_actor3(ss, rs, null));
		threads.add(new EvbelixThread_actor4(ss, rs, null));
		for (CounterThread<II_Result> t : threads) {
			t.start();
		}
		// With time 0 or less the stop flag is raised at once; the next WorkerSync a worker
		// installs then carries stopping true and the round that uses it is the last.
		if (config.time > 0) {
			try {
				TimeUnit.MILLISECONDS.sleep(config.time);
			} catch (InterruptedException e) {
			}
		}
		control.stopping = true;
		return threads;
	}

	/**
	 * Called by worker th after its last round: judges and records its quarter of the pairs
	 * without resetting them. The s parameter is not read.
	 */
	public static void evbelix_ni_consume_final(Counter<II_Result> counter, S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S2_S2__S2__S2_Test s, int strideLen, int th) {
		// each of the 4 threads consumes its own quarter of the range
		int strideStart = th * strideLen / 4;
		// Integer division splits any length without gaps or overlap: for strideLen 10 the four
		// ranges are 0-2, 2-5, 5-7 and 7-10.
		int strideEnd = (th + 1) * strideLen / 4;
		for (int i = strideStart; i < strideEnd; i++) {
			II_Result r = rs[i];
			S1__S1_S2_S2__S2__S2_Test t = ss[i];
			t.arbiter(r);
			counter.record(r, 1);
		}
	}

	/**
	 * Called between rounds. Arbiter must run before x1 and x2 are cleared, and recording before
	 * r1 and r2 are cleared; zeroing all four fields lets the next round start every pair from
	 * zero without allocating new objects.
	 */
	public static void evbelix_consume_reinit(Counter<II_Result> counter, S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S2_S2__S2__S2_Test s, int strideLen, int th) {
		// each of the 4 threads consumes and resets its own quarter of the range
		int strideStart = th * strideLen / 4;
		int strideEnd = (th + 1) * strideLen / 4;
		for (int i = strideStart; i < strideEnd; i++) {
			II_Result r = rs[i];
			S1__S1_S2_S2__S2__S2_Test t = ss[i];
			t.arbiter(r);
			t.x1 = 0;
			t.x2 = 0;
			counter.record(r, 1);
			r.r1 = 0;
			r.r2 = 0;
		}
	}

	/**
	 * Non-static, so it reads config, control and workerSync of the enclosing runner. Each round
	 * it calls actor1 on every pair, not just a quarter; only judging and recording are split
	 * among the four workers.
	 */
	public class EvbelixThread_actor1 extends CounterThread<II_Result> {

		S1__S1_S2_S2__S2__S2_Test[] ss;
		II_Result[] rs;
		S1__S1_S2_S2__S2__S2_Test s;

		public EvbelixThread_actor1(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S2_S2__S2__S2_Test s) {
			super("EvbelixThread_actor1");
			this.ss = ss;
			this.rs = rs;
			this.s = s;
		}

		@Override
		public Counter<II_Result> internalRun() {
			return evbelix_iteration_actor1();
		}

		/**
		 * strideLen is a whole multiple of strideSize, so the last stride ends exactly at
		 * strideLen and no index runs past the arrays.
		 */
		private Counter<II_Result> evbelix_iteration_actor1() {
			int strideLen = config.strideSize * config.strideCount;
			int strideSize = config.strideSize;
			Counter<II_Result> counter = new Counter<>();
			if (config.localAffinity) {
				// Index 0 of localAffinityMap is this worker's slot; the other workers use indices
				// 1 to 3.
				AffinitySupport.bind(config.localAffinityMap[0]);
			}
			while (true) {
				// The volatile field is read once per round so the checkpoints, the stopping test
				// and the update in that round all use the same WorkerSync even after another
				// worker publishes a new one.
				WorkerSync sync = workerSync;
				int lastVisited = 0;
				for (int c = 0; c < strideLen; c += strideSize) {
					evbelix_stride_actor1(c, c + strideSize);
					// The checkpoint value grows by the worker count each stride: with three
					// strides the calls pass 4, 8 and 12.
					lastVisited += 4;
					sync.awaitCheckpoint(lastVisited);
				}
				// Stopping is tested only after a full round, so the final round's results are
				// left for evbelix_ni_consume_final instead of being reset here.
				if (sync.stopping) {
					break;
				}
				// Worker 0 takes the first quarter of the pairs; the other workers pass 1, 2 and
				// 3.
				evbelix_consume_reinit(counter, ss, rs, null, strideLen, 0);
				// When tryStartUpdate returns true, this worker publishes the WorkerSync for the
				// next round, copying the current control.stopping; postUpdate is called by every
				// worker whatever the outcome.
				if (sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
				}
				sync.postUpdate();
			}
			// Records quarter 0 of the final round and returns this worker's tally.
			evbelix_ni_consume_final(counter, ss, rs, null, strideLen, 0);
			return counter;
		}

		private void evbelix_stride_actor1(int c, int limit) {
			S1__S1_S2_S2__S2__S2_Test[] ss = this.ss;
			II_Result[] rs = this.rs;
			for (int i = c; i < limit; i++) {
				ss[i].actor1();
			}
		}

		/**
		 * Clears the references this worker holds to the shared arrays.
		 */
		@Override
		public void purge() {
			this.ss = null;
			this.rs = null;
			this.s = null;
		}
	}

	/**
	 * Same cycle as EvbelixThread_actor1, but calls actor2, binds to localAffinityMap[1] and
	 * consumes quarter 1.
	 */
	public class EvbelixThread_actor2 extends CounterThread<II_Result> {

		S1__S1_S2_S2__S2__S2_Test[] ss;
		II_Result[] rs;
		S1__S1_S2_S2__S2__S2_Test s;

		public EvbelixThread_actor2(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S2_S2__S2__S2_Test s) {
			super("EvbelixThread_actor2");
			this.ss = ss;
			this.rs = rs;
			this.s = s;
		}

		@Override
		public Counter<II_Result> internalRun() {
			return evbelix_iteration_actor2();
		}

		private Counter<II_Result> evbelix_iteration_actor2() {
			int strideLen = config.strideSize * config.strideCount;
			int strideSize = config.strideSize;
			Counter<II_Result> counter = new Counter<>();
			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[1]);
			}
			while (true) {
				WorkerSync sync = workerSync;
				int lastVisited = 0;
				for (int c = 0; c < strideLen; c += strideSize) {
					evbelix_stride_actor2(c, c + strideSize);
					lastVisited += 4;
					sync.awaitCheckpoint(lastVisited);
				}
				if (sync.stopping) {
					break;
				}
				evbelix_consume_reinit(counter, ss, rs, null, strideLen, 1);
				if (sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
				}
				sync.postUpdate();
			}
			evbelix_ni_consume_final(counter, ss, rs, null, strideLen, 1);
			return counter;
		}

		private void evbelix_stride_actor2(int c, int limit) {
			S1__S1_S2_S2__S2__S2_Test[] ss = this.ss;
			II_Result[] rs = this.rs;
			for (int i = c; i < limit; i++) {
				ss[i].actor2();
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
	 * Same cycle as EvbelixThread_actor1, but calls actor3, binds to localAffinityMap[2] and
	 * consumes quarter 2.
	 */
	public class EvbelixThread_actor3 extends CounterThread<II_Result> {

		S1__S1_S2_S2__S2__S2_Test[] ss;
		II_Result[] rs;
		S1__S1_S2_S2__S2__S2_Test s;

		public EvbelixThread_actor3(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S2_S2__S2__S2_Test s) {
			super("EvbelixThread_actor3");
			this.ss = ss;
			this.rs = rs;
			this.s = s;
		}

		@Override
		public Counter<II_Result> internalRun() {
			return evbelix_iteration_actor3();
		}

		private Counter<II_Result> evbelix_iteration_actor3() {
			int strideLen = config.strideSize * config.strideCount;
			int strideSize = config.strideSize;
			Counter<II_Result> counter = new Counter<>();
			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[2]);
			}
			while (true) {
				WorkerSync sync = workerSync;
				int lastVisited = 0;
				for (int c = 0; c < strideLen; c += strideSize) {
					evbelix_stride_actor3(c, c + strideSize);
					lastVisited += 4;
					sync.awaitCheckpoint(lastVisited);
				}
				if (sync.stopping) {
					break;
				}
				evbelix_consume_reinit(counter, ss, rs, null, strideLen, 2);
				if (sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
				}
				sync.postUpdate();
			}
			evbelix_ni_consume_final(counter, ss, rs, null, strideLen, 2);
			return counter;
		}

		private void evbelix_stride_actor3(int c, int limit) {
			S1__S1_S2_S2__S2__S2_Test[] ss = this.ss;
			II_Result[] rs = this.rs;
			for (int i = c; i < limit; i++) {
				ss[i].actor3();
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
	 * Same cycle as EvbelixThread_actor1, but calls actor4, binds to localAffinityMap[3] and
	 * consumes quarter 3.
	 */
	public class EvbelixThread_actor4 extends CounterThread<II_Result> {

		S1__S1_S2_S2__S2__S2_Test[] ss;
		II_Result[] rs;
		S1__S1_S2_S2__S2__S2_Test s;

		public EvbelixThread_actor4(S1__S1_S2_S2__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S2_S2__S2__S2_Test s) {
			super("EvbelixThread_actor4");
			this.ss = ss;
			this.rs = rs;
			this.s = s;
		}

		@Override
		public Counter<II_Result> internalRun() {
			return evbelix_iteration_actor4();
		}

		private Counter<II_Result> evbelix_iteration_actor4() {
			int strideLen = config.strideSize * config.strideCount;
			int strideSize = config.strideSize;
			Counter<II_Result> counter = new Counter<>();
			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[3]);
			}
			while (true) {
				WorkerSync sync = workerSync;
				int lastVisited = 0;
				for (int c = 0; c < strideLen; c += strideSize) {
					evbelix_stride_actor4(c, c + strideSize);
					lastVisited += 4;
					sync.awaitCheckpoint(lastVisited);
				}
				if (sync.stopping) {
					break;
				}
				evbelix_consume_reinit(counter, ss, rs, null, strideLen, 3);
				if (sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
				}
				sync.postUpdate();
			}
			evbelix_ni_consume_final(counter, ss, rs, null, strideLen, 3);
			return counter;
		}

		private void evbelix_stride_actor4(int c, int limit) {
			S1__S1_S2_S2__S2__S2_Test[] ss = this.ss;
			II_Result[] rs = this.rs;
			for (int i = c; i < limit; i++) {
				ss[i].actor4();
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
