/*
 * Runs a four-thread concurrency test over shared test objects and tallies each outcome in a
 * Counter keyed by LLL_Result. Four workers each call one actor method on the object at the same
 * index: actor1 writes into that index's result, and actor2 to actor4 take no argument. Then
 * arbiter sets the final result for that object. sanityCheck first runs the actors once on a
 * single object, then hands a ResourceEstimator to the config. internalRun allocates the arrays,
 * starts the workers, sleeps for config.time milliseconds and raises control.stopping. The workers
 * step through the arrays stride by stride and meet at WorkerSync checkpoints; after each pass
 * each worker records its own quarter of the results.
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

public final class S1_L1__S1_S2__S2__S2_Test_jcstress extends Runner<org.openjdk.evbelix.infra.results.LLL_Result> {

	/**
	 * Shared by all four workers and replaced between passes. Each worker copies it into a local
	 * at the top of its loop, so a new instance published during a pass does not change that
	 * pass's checkpoints. It is volatile so the next read at the loop head sees the replacement.
	 */
	volatile WorkerSync workerSync;

	public S1_L1__S1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
		super(config);
	}

	/**
	 * Runs the single-object API check before the resource check; a throwable from either
	 * propagates out of sanityCheck.
	 */
	@Override
	public void sanityCheck(Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter) throws Throwable {
		evbelix_sanityCheck_API(counter);
		evbelix_sanityCheck_Resource(counter);
	}


	/**
	 * Runs actor1 once on s with result r for the API check. The t passed here is null, and purge
	 * drops all three references once the thread has been joined.
	 */
	private static class EvbelixThread_APICheck_actor1 extends VoidThread {
		org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test t;
		org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test s;
		org.openjdk.evbelix.infra.results.LLL_Result r;

		public EvbelixThread_APICheck_actor1(
			org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test t,
			org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test s,
			org.openjdk.evbelix.infra.results.LLL_Result r) {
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

	/**
	 * Same shape as the actor1 wrapper, but actor2 takes no result argument; r is held only so
	 * purge can clear it.
	 */
	private static class EvbelixThread_APICheck_actor2 extends VoidThread {
		org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test t;
		org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test s;
		org.openjdk.evbelix.infra.results.LLL_Result r;

		public EvbelixThread_APICheck_actor2(
			org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test t,
			org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test s,
			org.openjdk.evbelix.infra.results.LLL_Result r) {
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
			t = null;
			s = null;
			r = null;
		}
	}

	/**
	 * Same shape as the actor2 wrapper, calling actor3 with no argument.
	 */
	private static class EvbelixThread_APICheck_actor3 extends VoidThread {
		org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test t;
		org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test s;
		org.openjdk.evbelix.infra.results.LLL_Result r;

		public EvbelixThread_APICheck_actor3(
			org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test t,
			org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test s,
			org.openjdk.evbelix.infra.results.LLL_Result r) {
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

	/**
	 * Same shape as the actor2 wrapper, calling actor4 with no argument.
	 */
	private static class EvbelixThread_APICheck_actor4 extends VoidThread {
		org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test t;
		org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test s;
		org.openjdk.evbelix.infra.results.LLL_Result r;

		public EvbelixThread_APICheck_actor4(
			org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test t,
			org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test s,
			org.openjdk.evbelix.infra.results.LLL_Result r) {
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
	 * Runs all four actors concurrently on one object and one result, then arbitrates and records
	 * a single outcome with weight 1 into counter.
	 */
	private void evbelix_sanityCheck_API(Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter) throws Throwable {
		org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test t = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test();
		org.openjdk.evbelix.infra.results.LLL_Result r = new org.openjdk.evbelix.infra.results.LLL_Result();

		// All four threads share the same t and r; the first constructor argument is null for
		// each.
		VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
		VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
		VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
		VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, t, r);

		actor1.start();
		actor2.start();
		actor3.start();
		actor4.start();

		// Threads are joined in actor order, so if several actors fail, actor1's throwable is
		// rethrown before any later one is checked. A throw here leaves the later actors unjoined
		// and unpurged.
		actor1.join();
		if (actor1.throwable() != null) {
			throw actor1.throwable();
		}
		actor1.purge();

		actor2.join();
		if (actor2.throwable() != null) {
			throw actor2.throwable();
		}
		actor2.purge();

		actor3.join();
		if (actor3.throwable() != null) {
			throw actor3.throwable();
		}
		actor3.purge();

		actor4.join();
		if (actor4.throwable() != null) {
			throw actor4.throwable();
		}
		actor4.purge();

		// The arbiter runs only after all four joins, and join orders every actor's writes before
		// this call, so it reads the final state of t and r.
		t.arbiter(r);
		counter.record(r, 1);
	}


    /**
     * Runs actor1 over the first size objects in index order and returns how far the
     * AllocProfileSupport byte count moved across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
	org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss;
		org.openjdk.evbelix.infra.results.LLL_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor1(
	org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss,
			org.openjdk.evbelix.infra.results.LLL_Result[] rs,
			int size) {
			super("EvbelixThread_ResourceCheck_actor1");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		@Override
		public long internalRun() {
			// Only the loop sits between the two readings, so the returned difference leaves out
			// thread start-up and purge.
			long start = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor1(ss, rs, size);
			return AllocProfileSupport.getAllocatedBytes() - start;
		}

		private void evbelix_check_actor1(
	org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss,
			org.openjdk.evbelix.infra.results.LLL_Result[] rs,
			int size) {

			for (int i = 0; i < size; i++) {
				org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test s = ss[i];
				s.actor1(rs[i]);
			}
		}

		@Override
		public void purge() {
			ss = null;
			rs = null;
		}
	}

    /**
     * Same as the actor1 resource thread, but calls actor2 with no result; rs is kept only to be
     * cleared by purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
	org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss;
		org.openjdk.evbelix.infra.results.LLL_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor2(
	org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss,
			org.openjdk.evbelix.infra.results.LLL_Result[] rs,
			int size) {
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

		private void evbelix_check_actor2(
	org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss,
			org.openjdk.evbelix.infra.results.LLL_Result[] rs,
			int size) {

			for (int i = 0; i < size; i++) {
				org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test s = ss[i];
				s.actor2();
			}
		}

		@Override
		public void purge() {
			ss = null;
			rs = null;
		}
	}

    /**
     * Same as the actor2 resource thread, calling actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
	org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss;
		org.openjdk.evbelix.infra.results.LLL_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor3(
	org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss,
			org.openjdk.evbelix.infra.results.LLL_Result[] rs,
			int size) {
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

		private void evbelix_check_actor3(
	org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss,
			org.openjdk.evbelix.infra.results.LLL_Result[] rs,
			int size) {

			for (int i = 0; i < size; i++) {
				org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test s = ss[i];
				s.actor3();
			}
		}

		@Override
		public void purge() {
			ss = null;
			rs = null;
		}
	}

    /**
     * Same as the actor2 resource thread, calling actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
	org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss;
		org.openjdk.evbelix.infra.results.LLL_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor4(
	org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss,
			org.openjdk.evbelix.infra.results.LLL_Result[] rs,
			int size) {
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

		private void evbelix_check_actor4(
	org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss,
			org.openjdk.evbelix.infra.results.LLL_Result[] rs,
			int size) {

			for (int i = 0; i < size; i++) {
				org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test s = ss[i];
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
	 * Runs one full round of iters objects and adds to measures: index 0 collects byte counts and
	 * index 1 collects elapsed nanoseconds. Both use +=, so whoever calls runWith repeatedly gets
	 * running totals.
	 */
	private static class TestResourceEstimator implements ResourceEstimator {
		final Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter;

		public TestResourceEstimator(Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter) {
			this.counter = counter;
		}

		@Override
		public void runWith(int iters, long[] measures) {
			// Both readings come before the arrays are allocated, so the array and object
			// allocation falls inside the measured window.
			long ns1 = System.nanoTime();
			long alloc1 = AllocProfileSupport.getAllocatedBytes();

			org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[iters];
			org.openjdk.evbelix.infra.results.LLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLL_Result[iters];
			for (int i = 0; i < iters; i++) {
				org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test();
				org.openjdk.evbelix.infra.results.LLL_Result r = new org.openjdk.evbelix.infra.results.LLL_Result();
				ss[i] = s;
				rs[i] = r;
			}


			LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
			LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
			LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
			LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);
			actor1.start();
			actor2.start();
			actor3.start();
			actor4.start();
			// An InterruptedException during a join skips that actor's result and purge, then
			// moves on to the next actor; no exception leaves runWith.
			try {
				actor1.join();
				// measures[0] gets each actor's own loop delta here, and the delta taken on this
				// thread across the whole call is added again at the end.
				measures[0] += actor1.result();
				actor1.purge();
			} catch (InterruptedException e) {}
			try {
				actor2.join();
				measures[0] += actor2.result();
				actor2.purge();
			} catch (InterruptedException e) {}
			try {
				actor3.join();
				measures[0] += actor3.result();
				actor3.purge();
			} catch (InterruptedException e) {}
			try {
				actor4.join();
				measures[0] += actor4.result();
				actor4.purge();
			} catch (InterruptedException e) {}

			// Every result is arbitrated before any is recorded. All threads have been joined by
			// this point, so each arbiter sees the actors' writes for its index.
			for (int i = 0; i < iters; i++) {
				ss[i].arbiter(rs[i]);
			}
			for (int i = 0; i < iters; i++) {
				// Outcomes from estimation rounds go into the same counter that sanityCheck was
				// given, one record of weight 1 per index.
				counter.record(rs[i], 1);
			}

			long ns2 = System.nanoTime();
			long alloc2 = AllocProfileSupport.getAllocatedBytes();

			// This is the delta measured on this thread across the whole call, added on top of the
			// per-actor deltas above.
			measures[0] += (alloc2 - alloc1);
			measures[1] += (ns2 - ns1);
		}
	}

	private void evbelix_sanityCheck_Resource(Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter) throws Throwable {
		// The estimator is only passed to config.adjustStrideCount here; nothing else in this
		// method runs it.
		ResourceEstimator runner = new TestResourceEstimator(counter);
		config.adjustStrideCount(runner);
	}


	@Override
	public java.util.ArrayList<CounterThread<org.openjdk.evbelix.infra.results.LLL_Result>> internalRun() {
		// Total object count for a run, e.g. strideSize 100 and strideCount 40 give 4000
		// test/result pairs. The product is an int, so values whose product exceeds
		// Integer.MAX_VALUE wrap.
		int _size = config.strideSize * config.strideCount;
		org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[_size];
		org.openjdk.evbelix.infra.results.LLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLL_Result[_size];
		for (int i = 0; i < _size; i++) {
			ss[i] = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test();
			rs[i] = new org.openjdk.evbelix.infra.results.LLL_Result();
		}
		// The first WorkerSync has stopping false and 4 parties, one per worker, so the first pass
		// can never be the final one.
		workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
		control.stopping = false;

		// Binding is best-effort: any exception from tryBind is ignored and the run goes on
		// unbound.
		if (config.localAffinity) {
			try {
				AffinitySupport.tryBind();
			} catch (Exception e) {
				// Nothing to do here, it is still an opportunistic binding.
			}
		}

		java.util.ArrayList<CounterThread<org.openjdk.evbelix.infra.results.LLL_Result>> threads = new java.util.ArrayList<>(4);
		// Workers are given the shared arrays and a null t, so every worker steps over the same
		// objects by index.
		threads.add(new EvbelixThread_actor1(ss, rs, null));
		threads.add(new EvbelixThread_actor2(ss, rs, null));
		threads.add(new EvbelixThread_actor3(ss, rs, null));
		threads.add(new EvbelixThread_actor4(ss, rs, null));

		// The threads are returned still running; internalRun itself never joins them.
		for (CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> thr : threads) thr.start();

		// With config.time at zero or below there is no sleep, and stopping is raised right after
		// the workers start.
		if (config.time > 0) {
			try {
				TimeUnit.MILLISECONDS.sleep(config.time);
			} catch (InterruptedException e) {
				// Do nothing
			}
		}

		// Workers see this flag only through the next WorkerSync built from it, so every run has
		// at least two passes. The first pass uses the initial sync with stopping false, and the
		// last uses a sync built after this line.
		control.stopping = true;

		return threads;
	}

	/**
	 * A non-static inner class because it reads config, control and workerSync from the enclosing
	 * runner. It pairs actor1 with affinity slot 0 and consumer quarter 0.
	 */
	public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> {
		org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss;
		org.openjdk.evbelix.infra.results.LLL_Result[] rs;
		org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test t;

		public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test t) {
			super("EvbelixThread_actor1");
			this.ss = ss;
			this.rs = rs;
			this.t = t;
		}

		@Override
		public Counter<org.openjdk.evbelix.infra.results.LLL_Result> internalRun() {
			return evbelix_iteration_actor1();
		}

		private Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_iteration_actor1() {
			// _total is always a whole multiple of _stride, so the last stride ends exactly at
			// _total.
			int _total =  config.strideSize * config.strideCount;
			int _stride =  config.strideSize;
			Counter<org.openjdk.evbelix.infra.results.LLL_Result> _consumer = new Counter<>();

			if (config.localAffinity) {
				// Worker 0 binds to map entry 0; the other workers use entries 1, 2 and 3.
				AffinitySupport.bind(config.localAffinityMap[0]);
			}

			while (true) {
				// The snapshot keeps one WorkerSync for the whole pass, even if another worker
				// publishes a new one before this worker's final checkpoint.
				WorkerSync _sync = workerSync;
				int _strides = 0;
				// iterate the stride
				for (int _il = 0; _il < _total; _il += _stride) {
					int _ih = _il + _stride;
						evbelix_stride_actor1(_il, _ih);
					// Grows by 4 per stride, matching the 4 parties given to WorkerSync; after the
					// k-th stride the value passed is 4k.
					_strides += 4;

					_sync.awaitCheckpoint(_strides);
				}

				// reached the completion boundary
				if (_sync.stopping) {
						// Final pass: arbitrates and records indices [0, _total/4) without
						// clearing them, then returns this worker's counter.
						evbelix_ni_consume_final(_consumer, ss, rs, t, _total, 0);
					return _consumer;
				}

				// Records quarter 0 and resets its objects before the next pass reuses them.
				evbelix_consume_reinit(_consumer, ss, rs, t, _total, 0);

				// Only a caller for which tryStartUpdate returns true publishes a replacement, and
				// it copies control.stopping at that moment.
				if (_sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
				}

				// Every worker calls postUpdate whether or not it published the new WorkerSync.
				_sync.postUpdate();
			}
		}

		/**
		 * Calls actor1 on each index in [il, ih), passing that index's result object.
		 */
		private void evbelix_stride_actor1(int il, int ih) {
				// The fields are copied to locals once per stride before the loop runs.
				org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss = this.ss;			org.openjdk.evbelix.infra.results.LLL_Result[] rs = this.rs;		for (int i = il; i < ih; i++) {
				org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test s = ss[i];
				org.openjdk.evbelix.infra.results.LLL_Result r = rs[i];
				int jc = r.evbelix_trap;
				s.actor1(r);
			}
		}

		/**
		 * Clears the array references once the thread is done, so the runner's objects are no
		 * longer reachable through it.
		 */
		@Override
		public void purge() {
			ss = null;
			rs = null;
			t = null;
		}
	}

	/**
	 * Mirrors worker 0 but calls actor2 with no result and uses affinity slot 1 and consumer
	 * quarter 1.
	 */
	public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> {
		org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss;
		org.openjdk.evbelix.infra.results.LLL_Result[] rs;
		org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test t;

		public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test t) {
			super("EvbelixThread_actor2");
			this.ss = ss;
			this.rs = rs;
			this.t = t;
		}

		@Override
		public Counter<org.openjdk.evbelix.infra.results.LLL_Result> internalRun() {
			return evbelix_iteration_actor2();
		}

		private Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_iteration_actor2() {
			int _total =  config.strideSize * config.strideCount;
			int _stride =  config.strideSize;
			Counter<org.openjdk.evbelix.infra.results.LLL_Result> _consumer = new Counter<>();

			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[1]);
			}

			while (true) {
				WorkerSync _sync = workerSync;
				int _strides = 0;
				// iterate the stride
				for (int _il = 0; _il < _total; _il += _stride) {
					int _ih = _il + _stride;
						evbelix_stride_actor2(_il, _ih);
					_strides += 4;

					_sync.awaitCheckpoint(_strides);
				}

				// reached the completion boundary
				if (_sync.stopping) {
						// Final pass for quarter 1: indices [_total/4, 2*_total/4).
						evbelix_ni_consume_final(_consumer, ss, rs, t, _total, 1);
					return _consumer;
				}

				evbelix_consume_reinit(_consumer, ss, rs, t, _total, 1);

				if (_sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
				}

				_sync.postUpdate();
			}
		}

		/**
		 * Calls actor2 on each index in [il, ih); rs is copied but not read.
		 */
		private void evbelix_stride_actor2(int il, int ih) {
				org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss = this.ss;			org.openjdk.evbelix.infra.results.LLL_Result[] rs = this.rs;		for (int i = il; i < ih; i++) {
				org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test s = ss[i];
				
				s.actor2();
			}
		}

		@Override
		public void purge() {
			ss = null;
			rs = null;
			t = null;
		}
	}

	/**
	 * Mirrors worker 1 with actor3, affinity slot 2 and consumer quarter 2.
	 */
	public class EvbelixThread_actor3 extends CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> {
		org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss;
		org.openjdk.evbelix.infra.results.LLL_Result[] rs;
		org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test t;

		public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test t) {
			super("EvbelixThread_actor3");
			this.ss = ss;
			this.rs = rs;
			this.t = t;
		}

		@Override
		public Counter<org.openjdk.evbelix.infra.results.LLL_Result> internalRun() {
			return evbelix_iteration_actor3();
		}

		private Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_iteration_actor3() {
			int _total =  config.strideSize * config.strideCount;
			int _stride =  config.strideSize;
			Counter<org.openjdk.evbelix.infra.results.LLL_Result> _consumer = new Counter<>();

			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[2]);
			}

			while (true) {
				WorkerSync _sync = workerSync;
				int _strides = 0;
				// iterate the stride
				for (int _il = 0; _il < _total; _il += _stride) {
					int _ih = _il + _stride;
						evbelix_stride_actor3(_il, _ih);
					_strides += 4;

					_sync.awaitCheckpoint(_strides);
				}

				// reached the completion boundary
				if (_sync.stopping) {
						// Final pass for quarter 2: indices [2*_total/4, 3*_total/4).
						evbelix_ni_consume_final(_consumer, ss, rs, t, _total, 2);
					return _consumer;
				}

				evbelix_consume_reinit(_consumer, ss, rs, t, _total, 2);

				if (_sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
				}

				_sync.postUpdate();
			}
		}

		private void evbelix_stride_actor3(int il, int ih) {
				org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss = this.ss;			org.openjdk.evbelix.infra.results.LLL_Result[] rs = this.rs;		for (int i = il; i < ih; i++) {
				org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test s = ss[i];
				
				s.actor3();
			}
		}

		@Override
		public void purge() {
			ss = null;
			rs = null;
			t = null;
		}
	}

	/**
	 * Mirrors worker 1 with actor4, affinity slot 3 and consumer quarter 3.
	 */
	public class EvbelixThread_actor4 extends CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> {
		org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss;
		org.openjdk.evbelix.infra.results.LLL_Result[] rs;
		org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test t;

		public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test t) {
			super("EvbelixThread_actor4");
			this.ss = ss;
			this.rs = rs;
			this.t = t;
		}

		@Override
		public Counter<org.openjdk.evbelix.infra.results.LLL_Result> internalRun() {
			return evbelix_iteration_actor4();
		}

		private Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_iteration_actor4() {
			int _total =  config.strideSize * config.strideCount;
			int _stride =  config.strideSize;
			Counter<org.openjdk.evbelix.infra.results.LLL_Result> _consumer = new Counter<>();

			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[3]);
			}

			while (true) {
				WorkerSync _sync = workerSync;
				int _strides = 0;
				// iterate the stride
				for (int _il = 0; _il < _total; _il += _stride) {
					int _ih = _il + _stride;
						evbelix_stride_actor4(_il, _ih);
					_strides += 4;

					_sync.awaitCheckpoint(_strides);
				}

				// reached the completion boundary
				if (_sync.stopping) {
						// Final pass for quarter 3: indices [3*_total/4, _total).
						evbelix_ni_consume_final(_consumer, ss, rs, t, _total, 3);
					return _consumer;
				}

				evbelix_consume_reinit(_consumer, ss, rs, t, _total, 3);

				if (_sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
				}

				_sync.postUpdate();
			}
		}

		private void evbelix_stride_actor4(int il, int ih) {
				org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss = this.ss;			org.openjdk.evbelix.infra.results.LLL_Result[] rs = this.rs;		for (int i = il; i < ih; i++) {
				org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test s = ss[i];
				
				s.actor4();
			}
		}

		@Override
		public void purge() {
			ss = null;
			rs = null;
			t = null;
		}
	}


	

	/**
	 * Arbitrates and records the quarter of [0, size) chosen by consumerId, leaving the objects as
	 * they are since no pass follows.
	 */
	public static void evbelix_ni_consume_final(Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs,  org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test t, int size, int consumerId) {
		// Consecutive ids share their boundaries, so the four quarters cover every index exactly
		// once even when size is not divisible by 4. Example: size 10 gives [0,2), [2,5), [5,7),
		// [7,10).
		int from = size * (consumerId  ) / 4;
		int to   = size * (consumerId+1) / 4;
		for (int i = from; i < to; i++) {
			org.openjdk.evbelix.infra.results.LLL_Result r = rs[i];
			ss[i].arbiter(r);
			counter.record(r, 1);
		}
	}

	/**
	 * Like the final consume, but it also resets each object in its quarter so the next pass
	 * starts from null fields. Each worker touches only its own quarter, so no two workers reset
	 * the same index.
	 */
	public static void evbelix_consume_reinit(Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs,  org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test t, int size, int consumerId) {
		int from = size * (consumerId  ) / 4;
		int to   = size * (consumerId+1) / 4;
		for (int i = from; i < to; i++) {
			org.openjdk.evbelix.infra.results.LLL_Result r = rs[i];
			org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1_L1__S1_S2__S2__S2_Test s = ss[i];
			// The arbiter runs before any field is cleared, so it reads the values the actors
			// left.
			s.arbiter(r);
			
			// s.x1 and s.x2 on the test object go back to null before the next pass reuses it.
			s.x1 = null;
			s.x2 = null;
			// The result is recorded before r1, r2 and r3 are set to null, so the record call sees
			// the values the actors and arbiter produced.
			counter.record(r, 1);
			r.r1 = null;
			r.r2 = null;
			r.r3 = null;
		}
	}
}
