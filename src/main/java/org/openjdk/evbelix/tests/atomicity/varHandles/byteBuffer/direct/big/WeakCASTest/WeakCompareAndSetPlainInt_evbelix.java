/*
 * Runs the two actor methods of WeakCompareAndSetPlainInt at the same time on many fresh state
 * objects, then runs arbiter1 on each object and tallies every ZZI_Result in a Counter.
 * sanityCheck first runs one shared instance on two plain threads, then hands a
 * TestResourceEstimator to config.adjustStrideCount to size the run. internalRun allocates
 * strideSize * strideCount state/result pairs, starts two CounterThreads, sleeps config.time ms
 * and raises control.stopping. Each worker walks every stride in lockstep with the other through
 * WorkerSync checkpoints, then settles and resets its own half of the pairs before the next pass.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.WeakCASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZI_Result;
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
 * <p>Test harness for tests {@link WeakCompareAndSetPlainInt}.
 *
 * {@link WeakCompareAndSetPlainInt_evbelix} is an adapter for test harness running the test {@link WeakCompareAndSetPlainInt}.
 * {@link ZZI_Result} contains result states. When result state is observed, {@code Counter.record()}
 * is called to increment the counter for that result.
 */
public final class WeakCompareAndSetPlainInt_evbelix extends Runner<ZZI_Result> {
	/**
	 * Read by each worker once at the start of every pass; after a pass, the one worker that wins
	 * tryStartUpdate replaces it, and the new instance carries the current control.stopping value.
	 */
	volatile WorkerSync workerSync;

	public WeakCompareAndSetPlainInt_evbelix(ForkedTestConfig config) {
		super(config);
	}

	@Override
	public void sanityCheck(Counter<ZZI_Result> counter) throws Throwable {
		// The API run goes first, so an exception from an actor or the arbiter ends the check
		// before any sizing run.
		evbelix_sanityCheck_API(counter);
		evbelix_sanityCheck_Resource(counter);
	}

	private static class EvbelixThread_APICheck_actor1 extends VoidThread {
		WeakCompareAndSetPlainInt t;
		WeakCompareAndSetPlainInt s;
		ZZI_Result r;

		public EvbelixThread_APICheck_actor1(WeakCompareAndSetPlainInt t, WeakCompareAndSetPlainInt s, ZZI_Result r) {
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
			this.t = null;
			this.s = null;
			this.r = null;
		}
	}

	private static class EvbelixThread_APICheck_actor2 extends VoidThread {
		WeakCompareAndSetPlainInt t;
		WeakCompareAndSetPlainInt s;
		ZZI_Result r;

		public EvbelixThread_APICheck_actor2(WeakCompareAndSetPlainInt t, WeakCompareAndSetPlainInt s, ZZI_Result r) {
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

	private void evbelix_sanityCheck_API(Counter<ZZI_Result> counter) throws Throwable {
		WeakCompareAndSetPlainInt sampleT = new WeakCompareAndSetPlainInt();
		ZZI_Result sampleR = new ZZI_Result();
		// Both threads share one state object and one result, so this is a single concurrent run;
		// the unused first argument is null.
		VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, sampleT, sampleR);
		VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, sampleT, sampleR);
		actor1.start();
		actor2.start();
		// A throwable from actor1 is rethrown before actor2 is joined.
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
		// The arbiter runs only after both joins, so it sees both actors' writes; exactly one
		// outcome is recorded.
		sampleT.arbiter1(sampleR);
		counter.record(sampleR, 1);
	}

	private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
		WeakCompareAndSetPlainInt[] ss;
		ZZI_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, int size) {
			super("EvbelixThread_ResourceCheck_actor1");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		@Override
		public long internalRun() {
			// Returns the change in AllocProfileSupport.getAllocatedBytes across the loop, which
			// runs on this thread.
			long startRes = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor1(ss, rs, size);
			return AllocProfileSupport.getAllocatedBytes() - startRes;
		}

		private void evbelix_check_actor1(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, int size) {
			for (int iter = 0; iter < size; iter++) {
				WeakCompareAndSetPlainInt s = ss[iter];
				ZZI_Result r = rs[iter];
				s.actor1(r);
			}
		}

		@Override
		public void purge() {
			this.ss = null;
			this.rs = null;
		}
	}

	private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
		WeakCompareAndSetPlainInt[] ss;
		ZZI_Result[] rs;
		int size;

		public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, int size) {
			super("EvbelixThread_ResourceCheck_actor2");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}

		@Override
		public long internalRun() {
			long startRes = AllocProfileSupport.getAllocatedBytes();
			evbelix_check_actor2(ss, rs, size);
			return AllocProfileSupport.getAllocatedBytes() - startRes;
		}

		private void evbelix_check_actor2(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, int size) {
			for (int iter = 0; iter < size; iter++) {
				WeakCompareAndSetPlainInt s = ss[iter];
				ZZI_Result r = rs[iter];
				s.actor2(r);
			}
		}

		@Override
		public void purge() {
			this.ss = null;
			this.rs = null;
		}
	}

	/**
	 * Each runWith call performs a full small run of size pairs, records every outcome into
	 * counter, and adds into sink, which must have at least two slots: sink[0] gains allocated
	 * bytes, sink[1] gains elapsed nanoseconds.
	 */
	private static class TestResourceEstimator implements ResourceEstimator {
		final Counter<ZZI_Result> counter;

		public TestResourceEstimator(Counter<ZZI_Result> counter) {
			this.counter = counter;
		}

		@Override
		public void runWith(int size, long[] sink) {
			long resStart = System.nanoTime();
			long allocStart = AllocProfileSupport.getAllocatedBytes();
			WeakCompareAndSetPlainInt[] ss = new WeakCompareAndSetPlainInt[size];
			ZZI_Result[] rs = new ZZI_Result[size];
			for (int iter = 0; iter < size; iter++) {
				WeakCompareAndSetPlainInt s = new WeakCompareAndSetPlainInt();
				ZZI_Result r = new ZZI_Result();
				ss[iter] = s;
				rs[iter] = r;
			}
			LongThread pot1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
			LongThread pot2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
			pot1.start();
			pot2.start();
			try {
				pot1.join();
				// sink[0] gets both each thread's own allocation delta and, at the end, the
				// calling thread's delta over the whole run.
				sink[0] += pot1.result();
				pot1.purge();
			} catch (InterruptedException e) {}
			try {
				pot2.join();
				sink[0] += pot2.result();
				pot2.purge();
			} catch (InterruptedException e) {}
			// All arbiters run after both joins, so none reads a state an actor is still changing.
			for (int iter = 0; iter < size; iter++) {
				WeakCompareAndSetPlainInt s = ss[iter];
				ZZI_Result r = rs[iter];
				s.arbiter1(r);
			}
			for (int iter = 0; iter < size; iter++) {
				ZZI_Result r = rs[iter];
				counter.record(r, 1);
			}
			long resEnd = System.nanoTime();
			long allocEnd = AllocProfileSupport.getAllocatedBytes();
			sink[0] += allocEnd - allocStart;
			sink[1] += resEnd - resStart;
		}
	}

	private void evbelix_sanityCheck_Resource(Counter<ZZI_Result> counter) throws Throwable {
		config.adjustStrideCount(new TestResourceEstimator(counter));
	}

	@Override
	public ArrayList<CounterThread<ZZI_Result>> internalRun() {
		// For example, strideSize 64 and strideCount 4 give 256 pairs, walked in four strides of
		// 64.
		int numStride = config.strideSize * config.strideCount;
		WeakCompareAndSetPlainInt[] ss = new WeakCompareAndSetPlainInt[numStride];
		ZZI_Result[] rs = new ZZI_Result[numStride];
		for (int iter = 0; iter < numStride; iter++) {
			WeakCompareAndSetPlainInt s = new WeakCompareAndSetPlainInt();
			ZZI_Result r = new ZZI_Result();
			ss[iter] = s;
			rs[iter] = r;
		}
		// The first WorkerSync is built with stopping false, so each worker always finishes at
		// least two passes: one before the swap and one under a WorkerSync carrying
		// control.stopping.
		this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
		// Cleared before the workers start, so a value left over from an earlier run cannot reach
		// the first replacement WorkerSync.
		this.control.stopping = false;
		if (config.localAffinity) {
			try {
				// A failed bind is ignored, and the run goes on unbound.
				AffinitySupport.tryBind();
			} catch (Exception e) {}
		}
		ArrayList<CounterThread<ZZI_Result>> threads = new ArrayList<>(2);
		// The state argument is null; the consume methods take it but never read it.
		CounterThread<ZZI_Result> pot1 = new EvbelixThread_actor1(ss, rs, null);
		CounterThread<ZZI_Result> pot2 = new EvbelixThread_actor2(ss, rs, null);
		threads.add(pot1);
		threads.add(pot2);
		for (CounterThread<?> t : threads) {
			t.start();
		}
		// With time 0 or less, stopping is raised as soon as the threads start, and the workers
		// still finish the passes described above.
		if (config.time > 0) {
			try {
				TimeUnit.MILLISECONDS.sleep(config.time);
			} catch (InterruptedException e) {}
		}
		// The threads are still running when returned; each one's Counter comes from its own
		// internalRun.
		control.stopping = true;
		return threads;
	}

	/**
	 * Settles the half of the range owned by index; callers pass numStride as stride. With 256,
	 * index 0 takes 0..127 and index 1 takes 128..255. With 5, the halves are 0..1 and 2..4, so
	 * the two halves always cover the range with no overlap.
	 */
	public static void evbelix_ni_consume_final(Counter<ZZI_Result> counter, WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt s, int stride, int index) {
		int base = (index * stride) / 2;
		int lim = ((index + 1) * stride) / 2;
		for (int iter = base; iter < lim; iter++) {
			ZZI_Result r = rs[iter];
			WeakCompareAndSetPlainInt t = ss[iter];
			t.arbiter1(r);
			counter.record(r, 1);
		}
	}

	/**
	 * Same halving as evbelix_ni_consume_final, but each slot also gets a fresh state object, and
	 * its result is cleared after it is recorded, so the next pass starts from new objects.
	 */
	public static void evbelix_consume_reinit(Counter<ZZI_Result> counter, WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt s, int stride, int index) {
		int base = (index * stride) / 2;
		int lim = ((index + 1) * stride) / 2;
		for (int iter = base; iter < lim; iter++) {
			ZZI_Result r = rs[iter];
			WeakCompareAndSetPlainInt t = ss[iter];
			t.arbiter1(r);
			ss[iter] = new WeakCompareAndSetPlainInt();
			counter.record(r, 1);
			r.r1 = false;
			r.r2 = false;
			r.r3 = 0x0;
		}
	}

	public class EvbelixThread_actor1 extends CounterThread<ZZI_Result> {
		WeakCompareAndSetPlainInt[] ss;
		ZZI_Result[] rs;
		WeakCompareAndSetPlainInt s;

		public EvbelixThread_actor1(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt s) {
			super("EvbelixThread_actor1");
			this.ss = ss;
			this.rs = rs;
			this.s = s;
		}

		@Override
		public Counter<ZZI_Result> internalRun() {
			return evbelix_iteration_actor1();
		}

		/**
		 * Both workers pass the same checkpoint values 2, 4, 6, … so the k-th stride of one is
		 * paired with the k-th stride of the other.
		 */
		private Counter<ZZI_Result> evbelix_iteration_actor1() {
			int numStride = config.strideSize * config.strideCount;
			int stride = config.strideSize;
			Counter<ZZI_Result> counter = new Counter<>();
			if (config.localAffinity) {
				// actor1 binds to entry 0 of the affinity map, actor2 to entry 1.
				AffinitySupport.bind(config.localAffinityMap[0]);
			}
			while (true) {
				// Snapshotted once per pass, so a swap by the other worker takes effect only on
				// the next pass.
				WorkerSync sync = workerSync;
				int lastStride = 0;
				for (int strideStart = 0; strideStart < numStride; strideStart += stride) {
					evbelix_stride_actor1(strideStart, strideStart + stride);
					lastStride += 2;
					sync.awaitCheckpoint(lastStride);
				}
				// Stopping is checked only after a full pass over all strides. The last pass is
				// therefore settled by evbelix_ni_consume_final, never half-finished.
				if (sync.stopping) {
					break;
				}
				// Runs after the last checkpoint of the pass, so both actors are done with every
				// slot; this worker touches only the lower half.
				evbelix_consume_reinit(counter, ss, rs, s, numStride, 0);
				// Only the winner installs the new WorkerSync, but both workers call postUpdate on
				// the old one.
				if (sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
				}
				sync.postUpdate();
			}
			evbelix_ni_consume_final(counter, ss, rs, s, numStride, 0);
			return counter;
		}

		/**
		 * Copy test objects into local variable
		 * for faster access.
		 */
		private void evbelix_stride_actor1(int localBase, int localLim) {
			// The arrays are read once into locals before the loop.
			WeakCompareAndSetPlainInt[] ss;
			ZZI_Result[] rs;
			ss = this.ss;
			rs = this.rs;
			for (int iter = localBase; iter < localLim; iter++) {
				WeakCompareAndSetPlainInt s = ss[iter];
				ZZI_Result r = rs[iter];
				int trap = r.evbelix_trap;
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

	public class EvbelixThread_actor2 extends CounterThread<ZZI_Result> {
		WeakCompareAndSetPlainInt[] ss;
		ZZI_Result[] rs;
		WeakCompareAndSetPlainInt s;

		public EvbelixThread_actor2(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt s) {
			super("EvbelixThread_actor2");
			this.ss = ss;
			this.rs = rs;
			this.s = s;
		}

		@Override
		public Counter<ZZI_Result> internalRun() {
			return evbelix_iteration_actor2();
		}

		private Counter<ZZI_Result> evbelix_iteration_actor2() {
			int numStride = config.strideSize * config.strideCount;
			int stride = config.strideSize;
			Counter<ZZI_Result> counter = new Counter<>();
			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[1]);
			}
			while (true) {
				WorkerSync sync = workerSync;
				int lastStride = 0;
				for (int strideStart = 0; strideStart < numStride; strideStart += stride) {
					evbelix_stride_actor2(strideStart, strideStart + stride);
					lastStride += 2;
					sync.awaitCheckpoint(lastStride);
				}
				// Same stop rule as actor1: the flag is checked only after a full pass.
				if (sync.stopping) {
					break;
				}
				// Index 1 gives this worker the upper half of the slots to settle and reset.
				evbelix_consume_reinit(counter, ss, rs, s, numStride, 1);
				if (sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
				}
				sync.postUpdate();
			}
			evbelix_ni_consume_final(counter, ss, rs, s, numStride, 1);
			return counter;
		}

		/**
		 * Copy test objects into local variable
		 * for faster access.
		 */
		private void evbelix_stride_actor2(int localBase, int localLim) {
			WeakCompareAndSetPlainInt[] ss;
			ZZI_Result[] rs;
			ss = this.ss;
			rs = this.rs;
			for (int iter = localBase; iter < localLim; iter++) {
				WeakCompareAndSetPlainInt s = ss[iter];
				ZZI_Result r = rs[iter];
				int trap = r.evbelix_trap;
				s.actor2(r);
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
