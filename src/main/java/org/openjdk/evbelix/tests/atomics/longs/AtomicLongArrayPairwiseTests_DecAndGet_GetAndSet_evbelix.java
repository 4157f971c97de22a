/*
 * Runs a two-actor stress test in which actor1 and actor2 of one DecAndGet_GetAndSet instance act
 * concurrently on shared S objects and write into JJ_Result slots that a Counter tallies.
 * sanityCheck first runs both actors once on a single pair, then hands a ResourceEstimator to the
 * config, which can measure bytes and nanoseconds for a given size. internalRun allocates
 * strideSize times strideCount state and result pairs, starts two CounterThreads, sleeps for
 * config.time milliseconds and raises control.stopping. Each worker runs all strides in rounds,
 * meeting the other at a WorkerSync checkpoint after each stride, then tallies and resets its half
 * of the arrays. The shared volatile workerSync is replaced between rounds and is how the stop
 * request reaches the workers.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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

public final class AtomicLongArrayPairwiseTests_DecAndGet_GetAndSet_evbelix extends Runner<JJ_Result> {
/**
 * Shared by both workers; each reads it once at the start of a round, and the worker that wins
 * tryStartUpdate replaces it with a new instance carrying the current control.stopping.
 */
volatile WorkerSync workerSync;

	public AtomicLongArrayPairwiseTests_DecAndGet_GetAndSet_evbelix(ForkedTestConfig config) {
		super(config);
	}

	@Override
	public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
		evbelix_sanityCheck_API(counter);
		evbelix_sanityCheck_Resource(counter);
	}

	private static class EvbelixThread_APICheck_actor1 extends VoidThread {
		AtomicLongArrayPairwiseTests.DecAndGet_GetAndSet t;
		AtomicLongArrayPairwiseTests.S s;
		JJ_Result r;

		public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.DecAndGet_GetAndSet t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
			super("EvbelixThread_APICheck_actor1");
			this.t = t;
			this.s = s;
			this.r = r;
		}

		@Override
		public void internalRun() {
			t.actor1(s, r);
		}

		@Override
		public void purge() {
			t = null;
			s = null;
			r = null;
		}
	}

	private static class EvbelixThread_APICheck_actor2 extends VoidThread {
		AtomicLongArrayPairwiseTests.DecAndGet_GetAndSet t;
		AtomicLongArrayPairwiseTests.S s;
		JJ_Result r;

		public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.DecAndGet_GetAndSet t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
			super("EvbelixThread_APICheck_actor2");
			this.t = t;
			this.s = s;
			this.r = r;
		}

		@Override
		public void internalRun() {
			t.actor2(s, r);
		}

		@Override
		public void purge() {
			t = null;
			s = null;
			r = null;
		}
	}

	/**
	 * Both actor threads run at once on the same s and r; they are joined in order, and a
	 * throwable from actor1 is rethrown before actor2 is joined. The single filled result is
	 * recorded once.
	 */
	private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
		AtomicLongArrayPairwiseTests.S s;
		JJ_Result r;
		AtomicLongArrayPairwiseTests.DecAndGet_GetAndSet t;
		VoidThread actor1Thread;
		VoidThread actor2Thread;

		s = new AtomicLongArrayPairwiseTests.S();
		r = new JJ_Result();
		t = new AtomicLongArrayPairwiseTests.DecAndGet_GetAndSet();
		actor1Thread = new EvbelixThread_APICheck_actor1(t, s, r);
		actor2Thread = new EvbelixThread_APICheck_actor2(t, s, r);

		actor1Thread.start();
		actor2Thread.start();
	
		actor1Thread.join();
		if (actor1Thread.throwable() != null) {
			throw actor1Thread.throwable();
		}
		actor1Thread.purge();

		actor2Thread.join();
		if (actor2Thread.throwable() != null) {
			throw actor2Thread.throwable();
		}
		actor2Thread.purge();

		counter.record(r, 1);
	}

	/**
	 * Runs actor1 over the first size slots with one new test instance and returns the bytes
	 * allocated meanwhile, read from AllocProfileSupport before and after.
	 */
	private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
		AtomicLongArrayPairwiseTests.S[] ss;
		JJ_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
			super("EvbelixThread_ResourceCheck_actor1");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		@Override
		public long internalRun() {
			long allocBefore = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor1(ss, rs, size);
			long allocAfter = AllocProfileSupport.getAllocatedBytes();

			return allocAfter - allocBefore;
		}

		private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
			AtomicLongArrayPairwiseTests.DecAndGet_GetAndSet t;

			t = new AtomicLongArrayPairwiseTests.DecAndGet_GetAndSet();

			for (int c = 0; c < size; c++) {
				t.actor1(ls[c], lr[c]);
			}
		}

		@Override
		public void purge() {
			this.ss = null;
			this.rs = null;
		}

	}

	/**
	 * Same as the actor1 resource thread, but calls actor2 on every slot.
	 */
	private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
		AtomicLongArrayPairwiseTests.S[] ss;
		JJ_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
			super("EvbelixThread_ResourceCheck_actor2");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		@Override
		public long internalRun() {
			long allocBefore = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor2(ss, rs, size);
			long allocAfter = AllocProfileSupport.getAllocatedBytes();

			return allocAfter - allocBefore;
		}

		private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
			AtomicLongArrayPairwiseTests.DecAndGet_GetAndSet t;

			t = new AtomicLongArrayPairwiseTests.DecAndGet_GetAndSet();

			for (int c = 0; c < size; c++) {
				t.actor2(ls[c], lr[c]);
			}
		}

		@Override
		public void purge() {
			this.ss = null;
			this.rs = null;
		}
	}

	private static class TestResourceEstimator implements ResourceEstimator {
		final Counter<JJ_Result> counter;

		public TestResourceEstimator(Counter<JJ_Result> counter) {
			this.counter = counter;
		}

		/**
		 * Adds to cnts[0] the bytes counted by both actor threads plus those allocated across the
		 * whole method, and to cnts[1] the elapsed nanoseconds. For size 3, three S and three
		 * results are built, both actors sweep all three, and each result is recorded once.
		 */
		@Override
		public void runWith(int size, long[] cnts) {
			AtomicLongArrayPairwiseTests.S[] ls;
			JJ_Result[] lr;
			LongThread actor1Thread;
			LongThread actor2Thread;

			long time1 = System.nanoTime();
			long alloc1 = AllocProfileSupport.getAllocatedBytes();
			ls = new AtomicLongArrayPairwiseTests.S[size];
			lr = new JJ_Result[size];
			// The instance is discarded; building it places its allocation inside the alloc1 to
			// alloc2 window.
			new AtomicLongArrayPairwiseTests.DecAndGet_GetAndSet();

			for (int c = 0; c < size; c++) {
				AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
				JJ_Result r = new JJ_Result();
				lr[c] = r;
				ls[c] = s;
			}

			actor1Thread = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
			actor2Thread = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

			actor1Thread.start();
			actor2Thread.start();

			// If join is interrupted, that thread's byte count is not added and it is not purged.
			try {
				actor1Thread.join();
				cnts[0] += actor1Thread.result();
				actor1Thread.purge();
			} catch (InterruptedException e) {}

			try {
				actor2Thread.join();
				cnts[0] += actor2Thread.result();
				actor2Thread.purge();
			} catch (InterruptedException e) {}

			for (int c = 0; c < size; c++) {
				counter.record(lr[c], 1);
			}

			long time2 = System.nanoTime();
			long alloc2 = AllocProfileSupport.getAllocatedBytes();

			cnts[0] += (alloc2 - alloc1);
			cnts[1] += (time2 - time1);
		}
	}

	private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
		// Hands the estimator to the config, which drives runWith through adjustStrideCount.
		config.adjustStrideCount(new TestResourceEstimator(counter));
	}

	@Override
	public ArrayList<CounterThread<JJ_Result>> internalRun() {
		AtomicLongArrayPairwiseTests.DecAndGet_GetAndSet test = new AtomicLongArrayPairwiseTests.DecAndGet_GetAndSet();
		// All strides together; with strideSize 4 and strideCount 3 the arrays hold 12 pairs, and
		// both workers sweep all of them every round.
		int len = config.strideSize * config.strideCount;

		AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
		JJ_Result[] lr = new JJ_Result[len];
		for (int c = 0; c < len; c++) {
			ls[c] = new AtomicLongArrayPairwiseTests.S();
			lr[c] = new JJ_Result();
		}

		// Two parties, one per worker; the first argument is the slot that later receives
		// control.stopping, here false.
		workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
		control.stopping = false;
		// Binding failures are ignored, so the run continues unbound.
		if (config.localAffinity) {
			try {
				AffinitySupport.tryBind();
			} catch (Exception e) { }
		}

		ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
		threads.add(new EvbelixThread_actor1(ls, lr, test));
		threads.add(new EvbelixThread_actor2(ls, lr, test));

		for (CounterThread<JJ_Result> t : threads) {
			t.start();
		}

		// With time zero or less, stopping is raised at once; either way workers see it only
		// through the next WorkerSync they build, so they finish at least one more round.
		if (config.time > 0) {
			try {
				TimeUnit.MILLISECONDS.sleep(config.time);
			} catch (InterruptedException e) {}
		}

		control.stopping = true;
		return threads;
	}

	/**
	 * Final tally: records each result in this actor's half without resetting, since the caller
	 * returns right after.
	 */
	public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.DecAndGet_GetAndSet test, int len, int actorIndex) {
		// Splits the arrays by actor: with len 10 actor 0 takes 0 to 5 and actor 1 takes 5 to 10;
		// with len 7 the split is 0 to 3 and 3 to 7, so the halves never overlap and cover every
		// slot.
		int left = (actorIndex * len / 2);
		int right = ((actorIndex + 1) * len / 2);

		for (int c = left; c < right; c++) {
			JJ_Result r = lr[c];
			AtomicLongArrayPairwiseTests.S s = ls[c];

			cnt.record(r, 1);
		}

	}

	/**
	 * Records each result in this actor's half, then zeroes r1 and r2 and puts a new S in the slot
	 * so the next round starts from fresh state; between the two threads every slot is counted
	 * once per round.
	 */
	public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.DecAndGet_GetAndSet test, int len, int actorIndex) {
		int left = (actorIndex * len / 2);
		int right = ((actorIndex + 1) * len / 2);

		for (int c = left; c < right; c++) {
			JJ_Result r = lr[c];
			AtomicLongArrayPairwiseTests.S s = ls[c];
			ls[c] = new AtomicLongArrayPairwiseTests.S();

			cnt.record(r, 1);
			r.r1 = 0L;
			r.r2 = 0L;
		}
	}

	/**
	 * Inner class, so it reads config, control and the shared workerSync of the enclosing runner.
	 */
	public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
		AtomicLongArrayPairwiseTests.S[] ss;
		JJ_Result[] rs;
		AtomicLongArrayPairwiseTests.DecAndGet_GetAndSet test;

		public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.DecAndGet_GetAndSet test) {
			super("EvbelixThread_actor1");
			this.ss = ss;
			this.rs = rs;
			this.test = test;
		}

		@Override
		public Counter<JJ_Result> internalRun() {
			return evbelix_iteration_actor1();
		}

		private Counter<JJ_Result> evbelix_iteration_actor1() {
			int len = config.strideSize * config.strideCount;
			int stride = config.strideSize;
			Counter<JJ_Result> counter = new Counter<>();

			if (config.localAffinity) {
				// Pins this worker to the first entry of the affinity map; actor2 uses the second.
				AffinitySupport.bind(config.localAffinityMap[0]);
			}

			while (true) {
				// Read once so every checkpoint and the stop test of this round use the same
				// instance even after the field is replaced.
				WorkerSync sync = workerSync;
				int check = 0;

				for (int start = 0; start < len; start += stride) {
					evbelix_stride_actor1(start, start + stride);
					// Checkpoints are numbered 2, 4, 6 and so on, one per stride: with len 12 and
					// stride 4 this worker waits at 2, 4 and 6 after slots 0 to 3, 4 to 7 and 8 to
					// 11.
					sync.awaitCheckpoint(check += 2);
				}

				// The flag belongs to this round's sync, fixed when it was built; on true the last
				// results are tallied and the counter returned.
				if (sync.stopping) {
					evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
					return counter;
				}

				evbelix_consume_reinit(counter, ss, rs, test, len, 0);

				// payload is processed, can safely reinit now to next stride
				if (sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
				}

				sync.postUpdate();
			}
		}

		private void evbelix_stride_actor1(int start, int end) {
			AtomicLongArrayPairwiseTests.DecAndGet_GetAndSet lt = test;
			AtomicLongArrayPairwiseTests.S[] ls = ss;
			JJ_Result[] lr = rs;

			for (int c = start; c < end; c++) {
				AtomicLongArrayPairwiseTests.S s = ls[c];
				JJ_Result r = lr[c];

				// Reading evbelix_trap and checking s dereference both slots before the actor
				// runs, so a null slot throws here.
				int trap_r = r.evbelix_trap;
				Objects.requireNonNull(s);
				int trap_s = 256;

				lt.actor1(s, r);
			}
		}

		@Override
		public void purge() {
			ss = null;
			rs = null;
			test = null;
		}

	}

	public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
		AtomicLongArrayPairwiseTests.S[] ss;
		JJ_Result[] rs;
		AtomicLongArrayPairwiseTests.DecAndGet_GetAndSet test;

		public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.DecAndGet_GetAndSet test) {
			super("EvbelixThread_actor2");
			this.ss = ss;
			this.rs = rs;
			this.test = test;
		}

		@Override
		public Counter<JJ_Result> internalRun() {
			return evbelix_iteration_actor2();
		}

		/**
		 * Same round loop as actor1, bound to the second affinity entry and consuming the upper
		 * half as actorIndex 1.
		 */
		private Counter<JJ_Result> evbelix_iteration_actor2() {
			int len = config.strideSize * config.strideCount;
			int stride = config.strideSize;
			Counter<JJ_Result> counter = new Counter<>();

			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[1]);
			}

			while (true) {
				WorkerSync sync = workerSync;
				int check = 0;

				for (int start = 0; start < len; start += stride) {
					evbelix_stride_actor2(start, start + stride);
					sync.awaitCheckpoint(check += 2);
				}

				if (sync.stopping) {
					evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
					return counter;
				}

				evbelix_consume_reinit(counter, ss, rs, test, len, 1);

				// payload is processed, can safely reinit now to next stride
				if (sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
				}

				sync.postUpdate();
			}
		}

		/**
		 * Runs actor2 on each slot from start up to end, with the same null checks as actor1's
		 * stride.
		 */
		private void evbelix_stride_actor2(int start, int end) {
			AtomicLongArrayPairwiseTests.DecAndGet_GetAndSet lt = test;
			AtomicLongArrayPairwiseTests.S[] ls = ss;
			JJ_Result[] lr = rs;

			for (int c = start; c < end; c++) {
				AtomicLongArrayPairwiseTests.S s = ls[c];
				JJ_Result r = lr[c];

				int trap_r = r.evbelix_trap;
				Objects.requireNonNull(s);
				int trap_s = 256;

				lt.actor2(s, r);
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
