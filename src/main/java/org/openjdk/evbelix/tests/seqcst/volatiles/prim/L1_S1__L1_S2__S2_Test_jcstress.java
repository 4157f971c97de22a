/*
 * Runs the three actors of L1_S1__L1_S2__S2_Test in parallel and counts outcomes. sanityCheck
 * first runs each actor once on a single instance, then runs batches through a resource estimator
 * that config uses to set the stride count. internalRun fills parallel arrays of test and result
 * objects and starts one CounterThread per actor, then flags stopping after config.time. Each
 * worker sweeps the arrays stride by stride, meeting the others at WorkerSync checkpoints. It then
 * judges and resets its own third of the slots, and one worker installs the WorkerSync for the
 * next pass.
 */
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

public final class L1_S1__L1_S2__S2_Test_jcstress extends Runner<IIII_Result> {
	/**
	 * Each worker copies this into a local at the start of a pass, so one pass uses one instance.
	 * The worker that wins tryStartUpdate replaces it. It is volatile because it is written and
	 * read across threads.
	 */
	volatile WorkerSync workerSync;
	
	public L1_S1__L1_S2__S2_Test_jcstress(ForkedTestConfig config) {
		super(config);
	}
	
	/**
	 * Runs the single-instance API check first, then the resource check. Any throwable from an
	 * actor propagates out of the API check.
	 */
	public void sanityCheck(Counter<IIII_Result> cnt) throws Throwable {
		evbelix_sanityCheck_API(cnt);
		evbelix_sanityCheck_Resource(cnt);
	}
	
	/**
	 * Wraps one actor1 call for the API check. The t field is set to null at the call site below
	 * and cleared by purge; only s and r are used.
	 */
	private static class EvbelixThread_APICheck_actor1 extends VoidThread {
		L1_S1__L1_S2__S2_Test t; L1_S1__L1_S2__S2_Test s; IIII_Result r;
		public EvbelixThread_APICheck_actor1(L1_S1__L1_S2__S2_Test t, L1_S1__L1_S2__S2_Test s, IIII_Result r) {
			super("EvbelixThread_APICheck_actor1");
			this.t = t; this.s = s; this.r = r;
		}
		public void internalRun() { s.actor1(r); }
		public void purge() { t = null; s = null; r = null; }
	}
	
	private static class EvbelixThread_APICheck_actor2 extends VoidThread {
		L1_S1__L1_S2__S2_Test t; L1_S1__L1_S2__S2_Test s; IIII_Result r;
		public EvbelixThread_APICheck_actor2(L1_S1__L1_S2__S2_Test t, L1_S1__L1_S2__S2_Test s, IIII_Result r) {
			super("EvbelixThread_APICheck_actor2");
			this.t = t; this.s = s; this.r = r;
		}
		public void internalRun() { s.actor2(r); }
		public void purge() { t = null; s = null; r = null; }
	}
	
	private static class EvbelixThread_APICheck_actor3 extends VoidThread {
		L1_S1__L1_S2__S2_Test t; L1_S1__L1_S2__S2_Test s; IIII_Result r;
		public EvbelixThread_APICheck_actor3(L1_S1__L1_S2__S2_Test t, L1_S1__L1_S2__S2_Test s, IIII_Result r) {
			super("EvbelixThread_APICheck_actor3");
			this.t = t; this.s = s; this.r = r;
		}
		public void internalRun() { s.actor3(); }
		public void purge() { t = null; s = null; r = null; }
	}

	/**
	 * Runs each actor once on one fresh instance, each on its own thread. The arbiter reads only
	 * after all three joins, so every actor write is visible to it. The run is recorded as one
	 * sample in cnt.
	 */
	private void evbelix_sanityCheck_API(Counter<IIII_Result> cnt) throws Throwable {
		L1_S1__L1_S2__S2_Test s = new L1_S1__L1_S2__S2_Test();
		IIII_Result r = new IIII_Result();
		
		VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
		VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
		VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
		
		t1.start();
		t2.start();
		t3.start();
		
		// Threads are joined and checked in order t1, t2, t3, so a throwable from t1 is thrown
		// before those of the others are looked at.
		t1.join();
		if (t1.throwable() != null) throw t1.throwable();
		t1.purge();
		
		t2.join();
		if (t2.throwable() != null) throw t2.throwable();
		t2.purge();
		
		t3.join();
		if (t3.throwable() != null) throw t3.throwable();
		t3.purge();
		
		s.arbiter(r);
		cnt.record(r, 1L);
	}
	
	/**
	 * Returns the change in AllocProfileSupport.getAllocatedBytes across the loop over the first
	 * size slots, calling actor1 on each.
	 */
	private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
		L1_S1__L1_S2__S2_Test[] ss; IIII_Result[] rs; int size;
		public EvbelixThread_ResourceCheck_actor1(L1_S1__L1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {	
			super("EvbelixThread_ResourceCheck_actor1");
			this.ss = ss; this.rs = rs; this.size = size;
		}
		public long internalRun() {
			long start = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor1(ss, rs, size);
			return AllocProfileSupport.getAllocatedBytes() - start;
		}
		private void evbelix_check_actor1(L1_S1__L1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
			for (int i = 0; i < size; i++) {
				ss[i].actor1(rs[i]);
			}
		}
		public void purge() { ss = null; rs = null; }
	}
	
	private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
		L1_S1__L1_S2__S2_Test[] ss; IIII_Result[] rs; int size;
		public EvbelixThread_ResourceCheck_actor2(L1_S1__L1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {	
			super("EvbelixThread_ResourceCheck_actor2");
			this.ss = ss; this.rs = rs; this.size = size;
		}
		public long internalRun() {
			long start = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor2(ss, rs, size);
			return AllocProfileSupport.getAllocatedBytes() - start;
		}
		private void evbelix_check_actor2(L1_S1__L1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
			for (int i = 0; i < size; i++) {
				ss[i].actor2(rs[i]);
			}
		}
		public void purge() { ss = null; rs = null; }
	}
	
	private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
		L1_S1__L1_S2__S2_Test[] ss; IIII_Result[] rs; int size;
		public EvbelixThread_ResourceCheck_actor3(L1_S1__L1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {	
			super("EvbelixThread_ResourceCheck_actor3");
			this.ss = ss; this.rs = rs; this.size = size;
		}
		public long internalRun() {
			long start = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor3(ss, rs, size);
			return AllocProfileSupport.getAllocatedBytes() - start;
		}
		private void evbelix_check_actor3(L1_S1__L1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
			for (int i = 0; i < size; i++) {
				ss[i].actor3();
			}
		}
		public void purge() { ss = null; rs = null; }
	}
	
	/**
	 * runWith runs a batch of the given number of samples through all three actors and the
	 * arbiter. It adds allocated bytes to res[0] and elapsed nanoseconds to res[1], and records
	 * every outcome into counter.
	 */
	private static class TestResourceEstimator implements ResourceEstimator {
		final Counter<IIII_Result> counter;

		public TestResourceEstimator(Counter<IIII_Result> counter) {
			this.counter = counter;
		}

		@Override
		public void runWith(int samples, long[] res) {
			// The start time and byte count are taken before the arrays are built, so setup cost
			// is counted too.
			long t0 = System.nanoTime();
			long a0 = AllocProfileSupport.getAllocatedBytes();

			L1_S1__L1_S2__S2_Test[] ss = new L1_S1__L1_S2__S2_Test[samples];
			IIII_Result[] rs = new IIII_Result[samples];

			for (int i = 0; i < samples; i++) {
				L1_S1__L1_S2__S2_Test s = new L1_S1__L1_S2__S2_Test();
				rs[i] = new IIII_Result();
				ss[i] = s;
			}
			
			LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, samples);
			LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, samples);
			LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, samples);
			
			t1.start();
			t2.start();
			t3.start();
			
			// If a join is interrupted, that thread's result is not added and the thread is not
			// purged; the run goes on with the next thread.
			try { t1.join(); res[0] += t1.result(); t1.purge(); } catch (InterruptedException ex) {}
			try { t2.join(); res[0] += t2.result(); t2.purge(); } catch (InterruptedException ex) {}
			try { t3.join(); res[0] += t3.result(); t3.purge(); } catch (InterruptedException ex) {}

			// Arbiters run only after all joins, so each slot is judged once all three actors have
			// finished with it.
			for (int i = 0; i < samples; i++) {
				ss[i].arbiter(rs[i]);
			}
			for (int i = 0; i < samples; i++) {
				counter.record(rs[i], 1L);
			}

			long t1_ = System.nanoTime();
			long a1_ = AllocProfileSupport.getAllocatedBytes();
			res[0] += a1_ - a0;
			res[1] += t1_ - t0;
		}
		
	}

	private void evbelix_sanityCheck_Resource(Counter<IIII_Result> cnt) throws Throwable {
		// The estimator's counter is cnt, so outcomes from these batch runs are also recorded
		// alongside the API check sample.
		config.adjustStrideCount(new TestResourceEstimator(cnt));
	}
	
	public ArrayList<CounterThread<IIII_Result>> internalRun() {
		// There are strideSize * strideCount slots in total, e.g. 100 * 4 = 400. Each worker walks
		// all of them in strides of strideSize.
		int size = config.strideSize * config.strideCount;
		L1_S1__L1_S2__S2_Test[] ss = new L1_S1__L1_S2__S2_Test[size];
		IIII_Result[] rs = new IIII_Result[size];
		for (int i = 0; i < size; i++) {
			ss[i] = new L1_S1__L1_S2__S2_Test();
			rs[i] = new IIII_Result();
		}
		// The first WorkerSync is created with stopping false and three workers, and it must exist
		// before any thread starts reading it.
		this.workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
		// Workers copy control.stopping into each new WorkerSync they build. Setting it to true
		// below therefore makes the next WorkerSync the last one.
		control.stopping = false;
		// A failed bind is ignored, and the run continues unbound.
		if (config.localAffinity) { try { AffinitySupport.tryBind(); } catch (Exception e) { } }
		{
			ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(3);
			threads.add(new EvbelixThread_actor1(ss, rs, null));
			threads.add(new EvbelixThread_actor2(ss, rs, null));
			threads.add(new EvbelixThread_actor3(ss, rs, null));
			for (CounterThread<IIII_Result> t : threads) { t.start(); }
			// With config.time <= 0, stopping is set at once. The first WorkerSync still has
			// stopping false, so each worker does one pass plus reset, then a final pass with the
			// next WorkerSync.
			if (config.time > 0) {
				try { TimeUnit.MILLISECONDS.sleep(config.time); } catch (InterruptedException e) { }
			}
			control.stopping = true;
			// The threads are returned still running; they end on their own after the pass that
			// sees stopping.
			return threads;
		}
	}

	/**
	 * Judges and records this actor's third of the slots without resetting them, for the last
	 * pass. Bounds are actorId*size/3 up to (actorId+1)*size/3. For size 400 this gives [0,133),
	 * [133,266) and [266,400): adjacent ranges share bounds, so every slot is handled by exactly
	 * one worker.
	 */
	public static void evbelix_ni_consume_final(Counter<IIII_Result> cnt, L1_S1__L1_S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S2_Test s, final int size, final int actorId) {
		final int l = (actorId + 0) * size / 3;
		final int r = (actorId + 1) * size / 3;
		IIII_Result rr;
		L1_S1__L1_S2__S2_Test ss_;
		for (int i = l; i < r; i++) {
			rr = rs[i];
			ss_ = ss[i];
			ss_.arbiter(rr);
			cnt.record(rr, 1L);
		}
	}

	/**
	 * Uses the same third-of-slots split as the final pass, but also resets each slot to zeros so
	 * the next pass starts from default values. The result fields are cleared only after record,
	 * which needs their values.
	 */
	public static void evbelix_consume_reinit(Counter<IIII_Result> cnt, L1_S1__L1_S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S2_Test s, final int size, final int actorId) {
		final int l = (actorId + 0) * size / 3;
		final int r = (actorId + 1) * size / 3;
		IIII_Result rr;
		L1_S1__L1_S2__S2_Test ss_;
		for (int i = l; i < r; i++) {
			rr = rs[i];
			ss_ = ss[i];
			ss_.arbiter(rr);
			ss_.x1 = 0;
			ss_.x2 = 0;
			cnt.record(rr, 1L);
			rr.r1 = 0;
			rr.r2 = 0;
			rr.r3 = 0;
			rr.r4 = 0;
		}
	}


	/**
	 * An inner class, since the loop reads the runner's config, control and workerSync.
	 */
	public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
		L1_S1__L1_S2__S2_Test[] ss; IIII_Result[] rs; L1_S1__L1_S2__S2_Test test;

		public EvbelixThread_actor1(L1_S1__L1_S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S2_Test test) {
			super("EvbelixThread_actor1");
			this.ss = ss; this.rs = rs; this.test = test;
		}

		public Counter<IIII_Result> internalRun() {
			return evbelix_iteration_actor1();
		}

		private Counter<IIII_Result> evbelix_iteration_actor1() {
			// Each pass covers all slots. Only the consume step is split by actorId.
			final int size = config.strideSize * config.strideCount;
			final int stride = config.strideSize;
			final Counter<IIII_Result> cnt = new Counter<IIII_Result>();

			if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[0]); }
			while (true) {
				WorkerSync s = workerSync;
				int checkpoint = 0;
				// checkpoint grows by 3, the worker count given to WorkerSync, per stride. With
				// size 400 and stride 100, this worker waits on 3, 6, 9 and 12.
				for (int i = 0; i < size; i+=stride) {
					evbelix_stride_actor1(i, i + stride);
					checkpoint += 3;
					s.awaitCheckpoint(checkpoint);
				}
				// stopping is read only after a full pass. The pass that sees it ends the loop
				// after judging this worker's third.
				if (s.stopping) { evbelix_ni_consume_final(cnt, ss, rs, test, size, 0); return cnt; }
				evbelix_consume_reinit(cnt, ss, rs, test, size, 0);
				// tryStartUpdate decides which single worker installs the next WorkerSync, built
				// with the current control.stopping. Every worker then calls postUpdate on the old
				// one.
				if (s.tryStartUpdate()) { workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle); }
				s.postUpdate();
			}
		}

		private void evbelix_stride_actor1(final int l, final int r) {
			IIII_Result res;
			L1_S1__L1_S2__S2_Test r_;
			L1_S1__L1_S2__S2_Test[] ss_ = this.ss;
			IIII_Result[] rs_ = this.rs;
			for (int i = l; i < r; i++) {
				r_ = ss_[i];
				res = rs_[i];
				int trap = res.evbelix_trap;
				r_.actor1(res);
			}
		}

		public void purge() { ss = null; rs = null; test = null; }

	}

	/**
	 * Same loop as the actor1 worker, but it calls actor2, binds to localAffinityMap[1], and
	 * consumes the middle third (actorId 1).
	 */
	public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
		L1_S1__L1_S2__S2_Test[] ss; IIII_Result[] rs; L1_S1__L1_S2__S2_Test test;

		public EvbelixThread_actor2(L1_S1__L1_S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S2_Test test) {
			super("EvbelixThread_actor2");
			this.ss = ss; this.rs = rs; this.test = test;
		}

		public Counter<IIII_Result> internalRun() {
			return evbelix_iteration_actor2();
		}

		private Counter<IIII_Result> evbelix_iteration_actor2() {
			final int size = config.strideSize * config.strideCount;
			final int stride = config.strideSize;
			final Counter<IIII_Result> cnt = new Counter<IIII_Result>();

			if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[1]); }
			while (true) {
				WorkerSync s = workerSync;
				int checkpoint = 0;
				for (int i = 0; i < size; i+=stride) {
					evbelix_stride_actor2(i, i + stride);
					checkpoint += 3;
					s.awaitCheckpoint(checkpoint);
				}
				// actorId 1 selects the middle third of the slots, e.g. [133,266) for size 400.
				if (s.stopping) { evbelix_ni_consume_final(cnt, ss, rs, test, size, 1); return cnt; }
				evbelix_consume_reinit(cnt, ss, rs, test, size, 1);
				if (s.tryStartUpdate()) { workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle); }
				s.postUpdate();
			}
		}

		private void evbelix_stride_actor2(final int l, final int r) {
			IIII_Result res;
			L1_S1__L1_S2__S2_Test r_;
			L1_S1__L1_S2__S2_Test[] ss_ = this.ss;
			IIII_Result[] rs_ = this.rs;
			for (int i = l; i < r; i++) {
				r_ = ss_[i];
				res = rs_[i];
				int trap = res.evbelix_trap;
				r_.actor2(res);
			}
		}

		public void purge() { ss = null; rs = null; test = null; }

	}

	/**
	 * Same loop as the other workers, but it calls actor3, binds to localAffinityMap[2], and
	 * consumes the last third (actorId 2).
	 */
	public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
		L1_S1__L1_S2__S2_Test[] ss; IIII_Result[] rs; L1_S1__L1_S2__S2_Test test;

		public EvbelixThread_actor3(L1_S1__L1_S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S2_Test test) {
			super("EvbelixThread_actor3");
			this.ss = ss; this.rs = rs; this.test = test;
		}

		public Counter<IIII_Result> internalRun() {
			return evbelix_iteration_actor3();
		}

		private Counter<IIII_Result> evbelix_iteration_actor3() {
			final int size = config.strideSize * config.strideCount;
			final int stride = config.strideSize;
			final Counter<IIII_Result> cnt = new Counter<IIII_Result>();

			if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[2]); }
			while (true) {
				WorkerSync s = workerSync;
				int checkpoint = 0;
				for (int i = 0; i < size; i+=stride) {
					evbelix_stride_actor3(i, i + stride);
					checkpoint += 3;
					s.awaitCheckpoint(checkpoint);
				}
				// actorId 2 selects the last third of the slots, up to size itself, e.g. [266,400)
				// for size 400.
				if (s.stopping) { evbelix_ni_consume_final(cnt, ss, rs, test, size, 2); return cnt; }
				evbelix_consume_reinit(cnt, ss, rs, test, size, 2);
				if (s.tryStartUpdate()) { workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle); }
				s.postUpdate();
			}
		}

		/**
		 * actor3 takes no result, so this stride reads only the test array.
		 */
		private void evbelix_stride_actor3(final int l, final int r) {
			L1_S1__L1_S2__S2_Test r_;
			L1_S1__L1_S2__S2_Test[] ss_ = this.ss;
			IIII_Result[] rs_ = this.rs;
			for (int i = l; i < r; i++) {
				r_ = ss_[i];
				r_.actor3();
			}
		}

		public void purge() { ss = null; rs = null; test = null; }

	}

}
