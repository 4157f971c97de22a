/*
 * Runs a four-actor concurrency test: four worker threads each call one actor method on every
 * instance in a shared array of test objects, and each worker then calls the arbiter on its own
 * quarter of the array and counts the resulting IIII_Result values. Rounds are paced by a shared
 * WorkerSync that is replaced after each round. A round whose WorkerSync was built after
 * control.stopping became true is the last one. Before the main run, sanityCheck runs the actors
 * once on plain threads, then runs a sizing pass that measures allocation and time through a
 * ResourceEstimator.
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
 * The nested worker classes are inner (non-static), so they read config, control and workerSync
 * from this runner, while the sanity-check helpers are static and get everything through their
 * constructors.
 */
public final class S1__S1_L1__S2__S2_L1_Test_jcstress extends Runner<IIII_Result> {

	/**
	 * Volatile because any of the four workers may replace it at the end of a round and the others
	 * must see the new object on their next read.
	 */
	volatile WorkerSync workerSync;

	public S1__S1_L1__S2__S2_L1_Test_jcstress(ForkedTestConfig config) {
		super(config);
	}

	/**
	 * The API check runs first, so a single actor call that throws stops the test before the
	 * sizing pass runs many instances.
	 */
	@Override
	public void sanityCheck(Counter<IIII_Result> result) throws Throwable {
		evbelix_sanityCheck_API(result);
		evbelix_sanityCheck_Resource(result);
	}

	/**
	 * Each of the four APICheck thread classes makes exactly one actor call on the single shared
	 * instance; actor1 and actor3 take no result object, while actor2 and actor4 write into the
	 * shared IIII_Result.
	 */
	private static class EvbelixThread_APICheck_actor1 extends VoidThread {

		S1__S1_L1__S2__S2_L1_Test t;
		S1__S1_L1__S2__S2_L1_Test s;
		IIII_Result r;

		public EvbelixThread_APICheck_actor1(S1__S1_L1__S2__S2_L1_Test t, S1__S1_L1__S2__S2_L1_Test s, IIII_Result r) {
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

	private static class EvbelixThread_APICheck_actor2 extends VoidThread {

		S1__S1_L1__S2__S2_L1_Test t;
		S1__S1_L1__S2__S2_L1_Test s;
		IIII_Result r;

		public EvbelixThread_APICheck_actor2(S1__S1_L1__S2__S2_L1_Test t, S1__S1_L1__S2__S2_L1_Test s, IIII_Result r) {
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
			this.t = null;
			this.s = null;
			this.r = null;
		}

	}

	private static class EvbelixThread_APICheck_actor3 extends VoidThread {

		S1__S1_L1__S2__S2_L1_Test t;
		S1__S1_L1__S2__S2_L1_Test s;
		IIII_Result r;

		public EvbelixThread_APICheck_actor3(S1__S1_L1__S2__S2_L1_Test t, S1__S1_L1__S2__S2_L1_Test s, IIII_Result r) {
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

	private static class EvbelixThread_APICheck_actor4 extends VoidThread {

		S1__S1_L1__S2__S2_L1_Test t;
		S1__S1_L1__S2__S2_L1_Test s;
		IIII_Result r;

		public EvbelixThread_APICheck_actor4(S1__S1_L1__S2__S2_L1_Test t, S1__S1_L1__S2__S2_L1_Test s, IIII_Result r) {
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
			this.t = null;
			this.s = null;
			this.r = null;
		}

	}

	/**
	 * Runs all four actors once, concurrently, on one fresh test object and one result, then
	 * arbitrates and records that single outcome with count 1.
	 */
	private void evbelix_sanityCheck_API(Counter<IIII_Result> result) throws Throwable {
		S1__S1_L1__S2__S2_L1_Test t = new S1__S1_L1__S2__S2_L1_Test();
		IIII_Result r = new IIII_Result();
		VoidThread jt1 = new EvbelixThread_APICheck_actor1(null, t, r);
		VoidThread jt2 = new EvbelixThread_APICheck_actor2(null, t, r);
		VoidThread jt3 = new EvbelixThread_APICheck_actor3(null, t, r);
		VoidThread jt4 = new EvbelixThread_APICheck_actor4(null, t, r);

		// All four threads are started before any join, so the actors can run at the same time.
		jt1.start();
		jt2.start();
		jt3.start();
		jt4.start();

		// Joins go in order 1 to 4; a throwable from an earlier thread is rethrown before later
		// threads are joined or purged.
		jt1.join();
		if (jt1.throwable() != null) {
			throw jt1.throwable();
		}
		jt1.purge();

		jt2.join();
		if (jt2.throwable() != null) {
			throw jt2.throwable();
		}
		jt2.purge();

		jt3.join();
		if (jt3.throwable() != null) {
			throw jt3.throwable();
		}
		jt3.purge();

		jt4.join();
		if (jt4.throwable() != null) {
			throw jt4.throwable();
		}
		jt4.purge();

		// The arbiter runs only after all four joins, so it sees every actor's writes.
		t.arbiter(r);
		result.record(r, 1);
	}

	/**
	 * Each ResourceCheck thread runs its actor over all size instances and returns the allocation
	 * difference measured around that loop as its long result.
	 */
	private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

		S1__S1_L1__S2__S2_L1_Test[] ss;
		IIII_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor1(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
			super("EvbelixThread_ResourceCheck_actor1");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		@Override
		public long internalRun() {
			// Readings are taken on the worker thread itself, just before and after the loop, so
			// array setup in runWith is not counted here.
			long allocStart = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor1(ss, rs, size);
			long allocEnd = AllocProfileSupport.getAllocatedBytes();
			return allocEnd - allocStart;
		}

		private void evbelix_check_actor1(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
			for (int c = 0; c < size; c++) {
				ss[c].actor1();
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
		IIII_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor2(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
			super("EvbelixThread_ResourceCheck_actor2");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		@Override
		public long internalRun() {
			long allocStart = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor2(ss, rs, size);
			long allocEnd = AllocProfileSupport.getAllocatedBytes();
			return allocEnd - allocStart;
		}

		private void evbelix_check_actor2(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
			for (int c = 0; c < size; c++) {
				ss[c].actor2(rs[c]);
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
		IIII_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor3(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
			super("EvbelixThread_ResourceCheck_actor3");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		@Override
		public long internalRun() {
			long allocStart = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor3(ss, rs, size);
			long allocEnd = AllocProfileSupport.getAllocatedBytes();
			return allocEnd - allocStart;
		}

		private void evbelix_check_actor3(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
			for (int c = 0; c < size; c++) {
				ss[c].actor3();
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
		IIII_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor4(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
			super("EvbelixThread_ResourceCheck_actor4");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		@Override
		public long internalRun() {
			long allocStart = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor4(ss, rs, size);
			long allocEnd = AllocProfileSupport.getAllocatedBytes();
			return allocEnd - allocStart;
		}

		private void evbelix_check_actor4(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
			for (int c = 0; c < size; c++) {
				ss[c].actor4(rs[c]);
			}
		}

		@Override
		public void purge() {
			ss = null;
			rs = null;
		}

	}

	/**
	 * Performs one sizing run with a given instance count, adding allocation to res[0] and elapsed
	 * nanoseconds to res[1]; its outcomes are also recorded into the counter passed to
	 * sanityCheck.
	 */
	private static class TestResourceEstimator implements ResourceEstimator {
		final Counter<IIII_Result> counter;

		public TestResourceEstimator(Counter<IIII_Result> res) {
			this.counter = res;
		}

		@Override
		public void runWith(int targetInstances, long[] res) {
			// These start readings cover the whole run, including array setup, thread work,
			// arbitration and recording.
			long sTime = System.nanoTime();
			long sAlloc = AllocProfileSupport.getAllocatedBytes();

			S1__S1_L1__S2__S2_L1_Test[] ss = new S1__S1_L1__S2__S2_L1_Test[targetInstances];
			IIII_Result[] rs = new IIII_Result[targetInstances];
			// Each index gets its own test object and result, so actor k on index c touches only
			// ss[c] and rs[c].
			for (int c = 0; c < targetInstances; c++) {
				S1__S1_L1__S2__S2_L1_Test s = new S1__S1_L1__S2__S2_L1_Test();
				IIII_Result r = new IIII_Result();
				ss[c] = s;
				rs[c] = r;
			}

			LongThread jt1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, targetInstances);
			LongThread jt2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, targetInstances);
			LongThread jt3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, targetInstances);
			LongThread jt4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, targetInstances);

			jt1.start();
			jt2.start();
			jt3.start();
			jt4.start();

			// An interrupted join skips that thread's result and purge, but the remaining joins
			// and the arbiter loop still run.
			try {
				jt1.join();
				res[0] += jt1.result();
				jt1.purge();
			} catch (InterruptedException e) {
				// do nothing
			}
			try {
				jt2.join();
				res[0] += jt2.result();
				jt2.purge();
			} catch (InterruptedException e) {
				// do nothing
			}
			try {
				jt3.join();
				res[0] += jt3.result();
				jt3.purge();
			} catch (InterruptedException e) {
				// do nothing
			}
			try {
				jt4.join();
				res[0] += jt4.result();
				jt4.purge();
			} catch (InterruptedException e) {
				// do nothing
			}

			// Arbitration waits until every thread has been joined or skipped, then all outcomes
			// are recorded with count 1 each.
			for (int c = 0; c < targetInstances; c++) {
				ss[c].arbiter(rs[c]);
			}

			for (int c = 0; c < targetInstances; c++) {
				counter.record(rs[c], 1);
			}

			long eTime = System.nanoTime();
			long eAlloc = AllocProfileSupport.getAllocatedBytes();

			// res[0] thus gets the four per-thread differences plus the whole-run difference, and
			// both slots use +=, so repeated calls add up; with targetInstances 0 the loops do
			// nothing and only setup and thread costs are added.
			res[0] += (eAlloc - sAlloc);
			res[1] += (eTime - sTime);
		}
	}

	/**
	 * The estimator is handed to config.adjustStrideCount, which decides how often and with what
	 * instance counts runWith is called.
	 */
	private void evbelix_sanityCheck_Resource(Counter<IIII_Result> result) throws Throwable {
		config.adjustStrideCount(
				new TestResourceEstimator(result));
	}

	@Override
	public ArrayList<CounterThread<IIII_Result>> internalRun() {
		// Total instances per round; for example strideSize 50 and strideCount 4 give 200
		// instances, walked by each worker in strides of 50.
		int strides = config.strideSize * config.strideCount;

		S1__S1_L1__S2__S2_L1_Test[] ss = new S1__S1_L1__S2__S2_L1_Test[strides];
		IIII_Result[] rs = new IIII_Result[strides];
		for (int c = 0; c < strides; c++) {
			S1__S1_L1__S2__S2_L1_Test s = new S1__S1_L1__S2__S2_L1_Test();
			IIII_Result r = new IIII_Result();
			ss[c] = s;
			rs[c] = r;
		}

		// The first WorkerSync must exist before the workers start, because each worker reads
		// workerSync at the top of its first round.
		workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
		// Reset so that any WorkerSync made at the end of the early rounds carries stopping false.
		control.stopping = false;
		if (config.localAffinity) {
			try {
				AffinitySupport.tryBind();
			} catch (Exception e) {
				// do nothing
			}
		}

		ArrayList<CounterThread<IIII_Result>> jts = new ArrayList<CounterThread<IIII_Result>>(4);

		jts.add(new EvbelixThread_actor1(ss, rs, null));
		jts.add(new EvbelixThread_actor2(ss, rs, null));
		jts.add(new EvbelixThread_actor3(ss, rs, null));
		jts.add(new EvbelixThread_actor4(ss, rs, null));

		for (CounterThread<IIII_Result> jt : jts) {
			jt.start();
		}

		// With time 0 or below there is no wait, so stopping is set right after the threads start.
		if (config.time > 0) {
			try {
				TimeUnit.MILLISECONDS.sleep(config.time);
			} catch (InterruptedException e) {
				//swallow: else we don't notify workers to stop
			}
		}
		// Only WorkerSync objects built after this point carry stopping true, so the workers
		// finish the round in progress plus one more round before returning their counters.
		control.stopping = true;
		return jts;
	}

	static public void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1__S1_L1__S2__S2_L1_Test[] ss,
			IIII_Result[] rs, S1__S1_L1__S2__S2_L1_Test s, int strides, int wid) {
		// Integer division splits the array into four slices that cover every index once; for
		// strides 10 this gives 0–2, 2–5, 5–7 and 7–10 for wid 0 to 3.
		int lowStride = (strides * wid) / 4;
		int highStride = (strides * (wid + 1)) / 4;
		for (int c = lowStride; c < highStride; c++) {
			IIII_Result r = rs[c];
			ss[c].arbiter(r);
			counter.record(r, 1);
		}
	}

	static public void evbelix_consume_reinit(Counter<IIII_Result> counter, S1__S1_L1__S2__S2_L1_Test[] ss,
			IIII_Result[] rs, S1__S1_L1__S2__S2_L1_Test s, int strides, int wid) {
		// This uses the same four-way slicing as evbelix_ni_consume_final, so each worker checks
		// and resets only its own slice while the others do theirs.
		int lowStride = (strides * wid) / 4;
		int highStride = (strides * (wid + 1)) / 4;
		for (int c = lowStride; c < highStride; c++) {
			IIII_Result r = rs[c];
			S1__S1_L1__S2__S2_L1_Test s_it = ss[c];
			s_it.arbiter(r);
			// Test fields are zeroed after arbitration, so the next round starts from the same
			// state as a freshly made object.
			s_it.x1 = 0;
			s_it.x2 = 0;
			counter.record(r, 1);
			// Results are cleared only after record, so the counter sees this round's values
			// before they are reset.
			r.r1 = 0;
			r.r2 = 0;
			r.r3 = 0;
			r.r4 = 0;
		}
	}

	/**
	 * Worker for actor1 with slice index 0; it runs rounds until a round's WorkerSync reports
	 * stopping, then returns its own counter.
	 */
	public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

		S1__S1_L1__S2__S2_L1_Test[] ss;
		IIII_Result[] rs;
		S1__S1_L1__S2__S2_L1_Test test;

		public EvbelixThread_actor1(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1__S1_L1__S2__S2_L1_Test test) {
			super("EvbelixThread_actor1");
			this.ss = ss;
			this.rs = rs;
			this.test = test;
		}

		@Override
		public Counter<IIII_Result> internalRun() {
			return evbelix_iteration_actor1();
		}

		private Counter<IIII_Result> evbelix_iteration_actor1() {
			// Read from config on each call; the stride loop below assumes strides is a whole
			// multiple of strideSize, which holds because strides is defined as their product.
			final int strides = config.strideSize * config.strideCount;
			final int stridei = config.strideSize;
			final Counter<IIII_Result> ni_counter_actor1 = new Counter<IIII_Result>();
			if (config.localAffinity) {
				// The affinity slot matches the slice index 0 used in the consume calls below.
				AffinitySupport.bind(config.localAffinityMap[0]);
			}
			while (true) {
				WorkerSync s = workerSync; // read the sync once
				int checkpointCount = 0;
				// The target passed to awaitCheckpoint grows by four per stride, matching the four
				// workers given to WorkerSync; after the third stride it is 12.
				for (int i = 0; i < strides; i += stridei) {
					evbelix_stride_actor1(i, i + stridei);
					checkpointCount += 4;
					s.awaitCheckpoint(checkpointCount);
				}
				// The final round still arbitrates and records its slice, but skips the reset
				// because no further round follows.
				if (s.stopping) {
					S1__S1_L1__S2__S2_L1_Test_jcstress.evbelix_ni_consume_final(ni_counter_actor1, ss, rs, null, strides, 0);
					return ni_counter_actor1;
				}

				// Sync point: values were published to the shared state,
				// and this thread can safely check them without racing with
				// other test threads.
				S1__S1_L1__S2__S2_L1_Test_jcstress.evbelix_consume_reinit(ni_counter_actor1, ss, rs, null, strides, 0);

				// Release point: prepare the state for the next run.
				if (s.tryStartUpdate()) {
					// The new object takes control.stopping as it is at this moment, so a stop
					// request seen here makes the following round the last.
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle); // start a new run
				}
				// postUpdate is called on the old object only after the replacement has been
				// written to workerSync.
				s.postUpdate(); // done
			}
		}

		/**
		 * Runs actor1 on every instance from index from up to, but not including, to.
		 */
		private void evbelix_stride_actor1(int from, int to) {
			final S1__S1_L1__S2__S2_L1_Test[] ss = this.ss;
			final IIII_Result[] rs = this.rs;
			for (int c = from; c < to; c++) {
				ss[c].actor1();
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
	 * Same round structure as the actor1 worker, but with slice index 1, affinity slot 1, and an
	 * actor call that writes into each instance's result.
	 */
	public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

		S1__S1_L1__S2__S2_L1_Test[] ss;
		IIII_Result[] rs;
		S1__S1_L1__S2__S2_L1_Test test;

		public EvbelixThread_actor2(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1__S1_L1__S2__S2_L1_Test test) {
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
			final int strides = config.strideSize * config.strideCount;
			final int stridei = config.strideSize;
			final Counter<IIII_Result> ni_counter_actor2 = new Counter<IIII_Result>();
			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[1]);
			}
			while (true) {
				WorkerSync s = workerSync; // read the sync once
				int checkpointCount = 0;
				for (int i = 0; i < strides; i += stridei) {
					evbelix_stride_actor2(i, i + stridei);
					checkpointCount += 4;
					s.awaitCheckpoint(checkpointCount);
				}
				if (s.stopping) {
					S1__S1_L1__S2__S2_L1_Test_jcstress.evbelix_ni_consume_final(ni_counter_actor2, ss, rs, null, strides, 1);
					return ni_counter_actor2;
				}

				// Sync point: values were published to the shared state,
				// and this thread can safely check them without racing with
				// other test threads.
				S1__S1_L1__S2__S2_L1_Test_jcstress.evbelix_consume_reinit(ni_counter_actor2, ss, rs, null, strides, 1);

				// Release point: prepare the state for the next run.
				if (s.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle); // start a new run
				}
				s.postUpdate(); // done
			}
		}

		private void evbelix_stride_actor2(int from, int to) {
			final S1__S1_L1__S2__S2_L1_Test[] ss = this.ss;
			final IIII_Result[] rs = this.rs;
			for (int c = from; c < to; c++) {
				S1__S1_L1__S2__S2_L1_Test s_it = ss[c];
				IIII_Result r_it = rs[c];
				int trap = r_it.evbelix_trap;
				// Each instance's actor2 call writes into the result at the same index c.
				s_it.actor2(r_it);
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
	 * Same round structure as the actor1 worker, using slice index 2 and affinity slot 2; actor3
	 * takes no result object.
	 */
	public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

		S1__S1_L1__S2__S2_L1_Test[] ss;
		IIII_Result[] rs;
		S1__S1_L1__S2__S2_L1_Test test;

		public EvbelixThread_actor3(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1__S1_L1__S2__S2_L1_Test test) {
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
			final int strides = config.strideSize * config.strideCount;
			final int stridei = config.strideSize;
			final Counter<IIII_Result> ni_counter_actor3 = new Counter<IIII_Result>();
			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[2]);
			}
			while (true) {
				WorkerSync s = workerSync; // read the sync once
				int checkpointCount = 0;
				for (int i = 0; i < strides; i += stridei) {
					evbelix_stride_actor3(i, i + stridei);
					checkpointCount += 4;
					s.awaitCheckpoint(checkpointCount);
				}
				if (s.stopping) {
					S1__S1_L1__S2__S2_L1_Test_jcstress.evbelix_ni_consume_final(ni_counter_actor3, ss, rs, null, strides, 2);
					return ni_counter_actor3;
				}

				// Sync point: values were published to the shared state,
				// and this thread can safely check them without racing with
				// other test threads.
				S1__S1_L1__S2__S2_L1_Test_jcstress.evbelix_consume_reinit(ni_counter_actor3, ss, rs, null, strides, 2);

				// Release point: prepare the state for the next run.
				if (s.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle); // start a new run
				}
				s.postUpdate(); // done
			}
		}

		private void evbelix_stride_actor3(int from, int to) {
			final S1__S1_L1__S2__S2_L1_Test[] ss = this.ss;
			final IIII_Result[] rs = this.rs;
			for (int c = from; c < to; c++) {
				ss[c].actor3();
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
	 * Same round structure as the actor2 worker, using slice index 3 and affinity slot 3; actor4
	 * writes into each instance's result.
	 */
	public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {

		S1__S1_L1__S2__S2_L1_Test[] ss;
		IIII_Result[] rs;
		S1__S1_L1__S2__S2_L1_Test test;

		public EvbelixThread_actor4(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1__S1_L1__S2__S2_L1_Test test) {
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
			final int strides = config.strideSize * config.strideCount;
			final int stridei = config.strideSize;
			final Counter<IIII_Result> ni_counter_actor4 = new Counter<IIII_Result>();
			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[3]);
			}
			while (true) {
				WorkerSync s = workerSync; // read the sync once
				int checkpointCount = 0;
				for (int i = 0; i < strides; i += stridei) {
					evbelix_stride_actor4(i, i + stridei);
					checkpointCount += 4;
					s.awaitCheckpoint(checkpointCount);
				}
				if (s.stopping) {
					S1__S1_L1__S2__S2_L1_Test_jcstress.evbelix_ni_consume_final(ni_counter_actor4, ss, rs, null, strides, 3);
					return ni_counter_actor4;
				}

				// Sync point: values were published to the shared state,
				// and this thread can safely check them without racing with
				// other test threads.
				S1__S1_L1__S2__S2_L1_Test_jcstress.evbelix_consume_reinit(ni_counter_actor4, ss, rs, null, strides, 3);

				// Release point: prepare the state for the next run.
				if (s.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle); // start a new run
				}
				s.postUpdate(); // done
			}
		}

		private void evbelix_stride_actor4(int from, int to) {
			final S1__S1_L1__S2__S2_L1_Test[] ss = this.ss;
			final IIII_Result[] rs = this.rs;
			for (int c = from; c < to; c++) {
				S1__S1_L1__S2__S2_L1_Test s_it = ss[c];
				IIII_Result r_it = rs[c];
				int trap = r_it.evbelix_trap;
				// Pairs ss[c] with rs[c], so actor2 and actor4 write into the same result object
				// for a given instance.
				s_it.actor4(r_it);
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
