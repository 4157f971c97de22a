/*
 * Runs a four-thread stress test over many instances of a shared-state type, where each worker
 * calls one actor method on every instance. Each worker walks the instances stride by stride and
 * meets the others at checkpoints of a shared WorkerSync. After each full pass, every worker runs
 * arbiter over its quarter of the instances and records the outcomes into its own Counter. Before
 * the main run, sanityCheck executes the actors once on a single state, then lets the config tune
 * the stride count through a resource estimator. Between passes, the workers zero the state and
 * result fields so the same instances are reused, and one worker replaces the WorkerSync for the
 * next pass.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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

public final class L1_L2__S1__S1_L1__S2_Test_jcstress extends Runner<IIIII_Result> {
	/**
	 * Volatile so that a replacement WorkerSync published by one worker is seen by the others when
	 * they read the field at the top of their next pass.
	 */
	volatile WorkerSync workerSync;
	public L1_L2__S1__S1_L1__S2_Test_jcstress(ForkedTestConfig config) {
		super(config);
	}
	/**
	 * The API check runs first, so an exception from any actor or from arbiter propagates before
	 * stride-count estimation begins.
	 */
	@Override
	public void sanityCheck(Counter<IIIII_Result> results) throws Throwable {
		
		this.evbelix_sanityCheck_API(results);
		this.evbelix_sanityCheck_Resource(results);
	}
	/**
	 * Runs actor1 exactly once against the shared state, writing into the shared result; t is
	 * always given null by its caller and is only cleared in purge.
	 */
	private static class EvbelixThread_APICheck_actor1 extends VoidThread {
		L1_L2__S1__S1_L1__S2_Test t;
		L1_L2__S1__S1_L1__S2_Test s;
		IIIII_Result r;
		public EvbelixThread_APICheck_actor1(L1_L2__S1__S1_L1__S2_Test t, L1_L2__S1__S1_L1__S2_Test s, IIIII_Result r) {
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
	 * Like the actor1 check, but actor2 takes no result argument, so r is held here only to be
	 * cleared.
	 */
	private static class EvbelixThread_APICheck_actor2 extends VoidThread {
		L1_L2__S1__S1_L1__S2_Test t;
		L1_L2__S1__S1_L1__S2_Test s;
		IIIII_Result r;
		public EvbelixThread_APICheck_actor2(L1_L2__S1__S1_L1__S2_Test t, L1_L2__S1__S1_L1__S2_Test s, IIIII_Result r) {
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
	 * Runs actor3 once against the shared state and shared result.
	 */
	private static class EvbelixThread_APICheck_actor3 extends VoidThread {
		L1_L2__S1__S1_L1__S2_Test t;
		L1_L2__S1__S1_L1__S2_Test s;
		IIIII_Result r;
		public EvbelixThread_APICheck_actor3(L1_L2__S1__S1_L1__S2_Test t, L1_L2__S1__S1_L1__S2_Test s, IIIII_Result r) {
			super("EvbelixThread_APICheck_actor3");
			this.t = t;
			this.s = s;
			this.r = r;
		}
		@Override
		public void internalRun() {
			s.actor3(r);
		}
		@Override
		public void purge() {

			t = null;
			s = null;
			r = null;
		}
	}
	/**
	 * Runs actor4 once; like actor2 it takes no result argument.
	 */
	private static class EvbelixThread_APICheck_actor4 extends VoidThread {
		L1_L2__S1__S1_L1__S2_Test t;
		L1_L2__S1__S1_L1__S2_Test s;
		IIIII_Result r;
		public EvbelixThread_APICheck_actor4(L1_L2__S1__S1_L1__S2_Test t, L1_L2__S1__S1_L1__S2_Test s, IIIII_Result r) {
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
	 * Runs all four actors concurrently, once, on one fresh state and one result, then arbitrates
	 * and records that single outcome with count 1.
	 */
	private void evbelix_sanityCheck_API(Counter<IIIII_Result> results) throws Throwable {
		L1_L2__S1__S1_L1__S2_Test sharedState = new L1_L2__S1__S1_L1__S2_Test();
		IIIII_Result r = new IIIII_Result();
		VoidThread t1 = new EvbelixThread_APICheck_actor1(null, sharedState, r);
		VoidThread t2 = new EvbelixThread_APICheck_actor2(null, sharedState, r);
		VoidThread t3 = new EvbelixThread_APICheck_actor3(null, sharedState, r);
		VoidThread t4 = new EvbelixThread_APICheck_actor4(null, sharedState, r);
		t1.start(); t2.start(); t3.start(); t4.start();
		// Joining before reading throwable lets the thread finish first; threads are checked in
		// order 1 to 4, so the first failing one in that order is rethrown and the later joins are
		// skipped.
		t1.join(); if (t1.throwable() != null) throw t1.throwable();
		t1.purge();
		t2.join(); if (t2.throwable() != null) throw t2.throwable();
		t2.purge();
		t3.join(); if (t3.throwable() != null) throw t3.throwable();
		t3.purge();
		t4.join(); if (t4.throwable() != null) throw t4.throwable();
		t4.purge();
		// Arbiter runs only after all four threads have been joined, so it sees every actor's
		// writes.
		sharedState.arbiter(r);
		results.record(r, 1L);
	}
	/**
	 * Returns the difference of two AllocProfileSupport.getAllocatedBytes readings taken around a
	 * loop that calls actor1 on the first size instances.
	 */
	private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
		L1_L2__S1__S1_L1__S2_Test[] ss; IIIII_Result[] rs;
		int size;
		public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs, int size) {
			super ("EvbelixThread_ResourceCheck_actor1");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}
		@Override
		public long internalRun() {
			long startBytes = AllocProfileSupport.getAllocatedBytes();
			this.evbelix_check_actor1(ss, rs, size);
			long endBytes = AllocProfileSupport.getAllocatedBytes();
			return endBytes - startBytes;
		}
		private void evbelix_check_actor1(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs,
				int size) {
			// Both arrays must hold at least size entries, or this loop throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < size; i++) {
				ss[i].actor1(rs[i]);
			}
		}
		@Override
		public void purge() {

			ss = null;
			rs = null;
		}
	}
	/**
	 * Same measurement as the actor1 check, but the loop calls actor2, which takes no result, so
	 * rs is only held and cleared.
	 */
	private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
		L1_L2__S1__S1_L1__S2_Test[] ss; IIIII_Result[] rs;
		int size;
		public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs, int size) {
			super ("EvbelixThread_ResourceCheck_actor2");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}
		@Override
		public long internalRun() {
			long startBytes = AllocProfileSupport.getAllocatedBytes();
			this.evbelix_check_actor2(ss, rs, size);
			long endBytes = AllocProfileSupport.getAllocatedBytes();
			return endBytes - startBytes;
		}
		private void evbelix_check_actor2(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs,
				int size) {
			for (int i = 0; i < size; i++) {
				ss[i].actor2();
			}
		}
		@Override
		public void purge() {

			ss = null;
			rs = null;
		}
	}
	/**
	 * Same measurement as the actor1 check, calling actor3 with each slot's result.
	 */
	private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
		L1_L2__S1__S1_L1__S2_Test[] ss; IIIII_Result[] rs;
		int size;
		public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs, int size) {
			super ("EvbelixThread_ResourceCheck_actor3");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}
		@Override
		public long internalRun() {
			long startBytes = AllocProfileSupport.getAllocatedBytes();
			this.evbelix_check_actor3(ss, rs, size);
			long endBytes = AllocProfileSupport.getAllocatedBytes();
			return endBytes - startBytes;
		}
		private void evbelix_check_actor3(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs,
				int size) {
			for (int i = 0; i < size; i++) {
				ss[i].actor3(rs[i]);
			}
		}
		@Override
		public void purge() {

			ss = null;
			rs = null;
		}
	}
	/**
	 * Same measurement as the actor2 check, calling actor4 with no result argument.
	 */
	private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
		L1_L2__S1__S1_L1__S2_Test[] ss; IIIII_Result[] rs;
		int size;
		public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs, int size) {
			super ("EvbelixThread_ResourceCheck_actor4");
			this.ss = ss;
			this.rs = rs;
			this.size = size;
		}
		@Override
		public long internalRun() {
			long startBytes = AllocProfileSupport.getAllocatedBytes();
			this.evbelix_check_actor4(ss, rs, size);
			long endBytes = AllocProfileSupport.getAllocatedBytes();
			return endBytes - startBytes;
		}
		private void evbelix_check_actor4(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs,
				int size) {
			for (int i = 0; i < size; i++) {
				ss[i].actor4();
			}
		}
		@Override
		public void purge() {

			ss = null;
			rs = null;
		}
	}
	/**
	 * Passed to config.adjustStrideCount, which calls runWith with trial sizes; data[0] collects
	 * bytes and data[1] collects nanoseconds.
	 */
	private static class TestResourceEstimator implements ResourceEstimator {
		final Counter<IIIII_Result> results;
		public TestResourceEstimator(Counter<IIIII_Result> results) {
			this.results = results;
		}
		/**
		 * Builds size fresh state/result pairs, runs the four actors over all of them
		 * concurrently, then arbitrates and records each outcome. For size 100 that is 100 arbiter
		 * calls and 100 records of count 1.
		 */
		@Override
		public void runWith(int size, long data[]) {
			long T1 = System.nanoTime();
			// The readings B1 and T1 are taken before allocation, so the totals added at the end
			// cover array setup, the run and the recording.
			long B1 = AllocProfileSupport.getAllocatedBytes();
			L1_L2__S1__S1_L1__S2_Test[] ss = new L1_L2__S1__S1_L1__S2_Test[size];
			IIIII_Result[] rs = new IIIII_Result[size];
			for (int c = 0; c < size; c++) {
				L1_L2__S1__S1_L1__S2_Test s = new L1_L2__S1__S1_L1__S2_Test();
				rs[c] = new IIIII_Result();
				ss[c] = s;
			}
			LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
			LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
			LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
			LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
			t1.start(); t2.start(); t3.start(); t4.start();
			// An interrupted join is swallowed. That thread's bytes are then not added and it is
			// not purged, but runWith still goes on to arbitrate every slot.
			try { t1.join(); data[0] += t1.result(); t1.purge(); } catch (InterruptedException e) {}
			try { t2.join(); data[0] += t2.result(); t2.purge(); } catch (InterruptedException e) {}
			try { t3.join(); data[0] += t3.result(); t3.purge(); } catch (InterruptedException e) {}
			try { t4.join(); data[0] += t4.result(); t4.purge(); } catch (InterruptedException e) {}
			for (int c = 0; c < size; c++) {
				ss[c].arbiter(rs[c]);
			}
			for (int c = 0; c < size; c++) {
				results.record(rs[c], 1L);
			}
			long T2 = System.nanoTime();
			long B2 = AllocProfileSupport.getAllocatedBytes();
			// data[0] receives the whole-call delta on top of each thread's own delta, so
			// per-thread allocations can be counted twice in the total.
			data[0] += B2 - B1;
			data[1] += T2 - T1;
		}
	}
	/**
	 * Estimation leaves its effect in config, through adjustStrideCount, and in results, through
	 * the records made by runWith.
	 */
	private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> results) throws Throwable {
		config.adjustStrideCount(new TestResourceEstimator(results));
	}

	/**
	 * Returns the started workers without joining them; the caller must join them to collect each
	 * worker's Counter.
	 */
	@Override
	public ArrayList<CounterThread<IIIII_Result>> internalRun() {
		int totalThreads = 4;
		// For example, strideSize 256 and strideCount 40 give 10240 slots; each worker then visits
		// all 10240 slots per pass across 40 checkpoints.
		int sum = this.config.strideSize * this.config.strideCount;
		L1_L2__S1__S1_L1__S2_Test[] ss = new L1_L2__S1__S1_L1__S2_Test[sum];
		IIIII_Result[] rs = new IIIII_Result[sum];
		for (int c=0; c<sum; c++) {
			ss[c] = new L1_L2__S1__S1_L1__S2_Test();
			rs[c] = new IIIII_Result();
		}
		// Built before any worker starts, because each worker reads workerSync at the top of its
		// first pass; the 4 matches the four workers added below.
		this.workerSync = new WorkerSync(false, totalThreads, this.config.spinLoopStyle);
		// Cleared before start; this flag is later passed into each WorkerSync the workers create
		// between passes, and the workers check that object's stopping field.
		this.control.stopping = false;
		// A failure to bind is ignored and the run continues unbound.
		if (this.config.localAffinity) {
			try {
				AffinitySupport.tryBind();
			} catch (Exception e) {
				// ignore
			}
		}
		ArrayList<CounterThread<IIIII_Result>> list = new ArrayList<CounterThread<IIIII_Result>>(totalThreads);
		list.add(new EvbelixThread_actor1(ss, rs, null));
		list.add(new EvbelixThread_actor2(ss, rs, null));
		list.add(new EvbelixThread_actor3(ss, rs, null));
		list.add(new EvbelixThread_actor4(ss, rs, null));
		for (CounterThread<IIIII_Result> t : list) {
			t.start();
		}
		// With time at zero or below there is no sleep, and stopping is set right after the
		// threads start.
		if (this.config.time > 0) {
			try {
				TimeUnit.MILLISECONDS.sleep(this.config.time);
			} catch (InterruptedException ie) {
				// continue
			}
		}
		this.control.stopping = true;
		return list;
	}
	/**
	 * Arbitrates and records quarter index of the slots, with no reset because no pass follows.
	 * The bounds sum*index/4 to sum*(index+1)/4 tile [0, sum) without gaps even when sum is not a
	 * multiple of 4. For sum 10, indexes 0 to 3 get [0,2), [2,5), [5,7) and [7,10).
	 */
	public static void evbelix_ni_consume_final(Counter<IIIII_Result> results, L1_L2__S1__S1_L1__S2_Test[] ss,
			IIIII_Result[] rs, L1_L2__S1__S1_L1__S2_Test sample, int sum, int index) {
		int from = sum * index / 4;
		int to = sum * (index + 1) / 4;
		for (int i = from; i < to; i++) {
			IIIII_Result r = rs[i];
			L1_L2__S1__S1_L1__S2_Test s = ss[i];
			s.arbiter(r);
			results.record(r, 1L);
		}
		return;
	}
	public static void evbelix_consume_reinit(Counter<IIIII_Result> results, L1_L2__S1__S1_L1__S2_Test[] ss,
			IIIII_Result[] rs, L1_L2__S1__S1_L1__S2_Test sample, int sum, int index) {
		// This uses the same quarter split as evbelix_ni_consume_final, so each thread resets
		// only the slots it records.
		int from = sum * index / 4;
		// The quarter bounds are computed with the same formula as the final variant; for sum 10
		// and index 1, this loop covers [2,5).
		int to = sum * (index + 1) / 4;
		for (int i = from; i < to; i++) {
			IIIII_Result r = rs[i];
			L1_L2__S1__S1_L1__S2_Test s = ss[i];
			s.arbiter(r);
			// The state is zeroed after arbiter has filled r, so the next pass starts from zeroed
			// fields.
			s.x1 = 0;
			s.x2 = 0;
			results.record(r, 1L);
			// Zeroed after the record call, so record sees the values arbiter left.
			r.r1 = r.r2 = r.r3 = r.r4 = r.r5 = 0;

		}
		return;
	}
	/**
	 * An inner, non-static class, so it can read config, control and workerSync from the enclosing
	 * runner.
	 */
	public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
		L1_L2__S1__S1_L1__S2_Test[] ss;
		IIIII_Result[] rs;
		L1_L2__S1__S1_L1__S2_Test sample;
		public EvbelixThread_actor1(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs,
				L1_L2__S1__S1_L1__S2_Test sample) {
			super ("EvbelixThread_actor1");
			this.ss = ss;
			this.rs = rs;
			this.sample = sample;
		}
		@Override
		public Counter<IIIII_Result> internalRun() {
			return this.evbelix_iteration_actor1();
		}
		/**
		 * Loops over passes until a pass ends on a WorkerSync whose stopping flag is set, then
		 * returns this worker's Counter.
		 */
		private Counter<IIIII_Result> evbelix_iteration_actor1() {
			// Recomputed from config; it must equal the array length that internalRun allocated
			// from the same product.
			int sum = L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.strideSize * L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.strideCount;
			int SIZE = L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.strideSize;
			Counter<IIIII_Result> results = new Counter<IIIII_Result>();
			if (L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.localAffinity) {
				// Binds to entry 0 of the affinity map; the other workers use entries 1, 2 and 3.
				AffinitySupport.bind(L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.localAffinityMap[0]);
			}
			while (true) {
				// Read once per pass: another worker may replace the field below, but this pass
				// keeps using s, including for postUpdate.
				WorkerSync s = L1_L2__S1__S1_L1__S2_Test_jcstress.this.workerSync;
				int consumed = 0;
				for (int strideStart = 0; strideStart < sum; strideStart += SIZE) {
					this.evbelix_stride_actor1(strideStart, strideStart + SIZE);
					// The value passed to the checkpoint grows by 4 per stride (4, 8, 12 …), and
					// all four workers pass the same sequence.
					consumed += 4;
					s.awaitCheckpoint(consumed);
				}
				// When stopping, quarter 0 gets its final record and the loop exits; otherwise the
				// quarter is recorded and reset, and a new pass begins.
				if (s.stopping) {
					evbelix_ni_consume_final(results, ss, rs, sample, sum, 0);
					break;
				}
				evbelix_consume_reinit(results, ss, rs, sample, sum, 0);
				// Only a worker for which tryStartUpdate returns true builds the next WorkerSync,
				// carrying the current control.stopping; every worker then calls postUpdate on the
				// old one.
				if (s.tryStartUpdate()) {
					L1_L2__S1__S1_L1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__S1__S1_L1__S2_Test_jcstress.this.control.stopping, 4, L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.spinLoopStyle);
				}
				s.postUpdate();
			}
			return results;
		}
		/**
		 * Calls actor1 for each slot in [from, to), passing that slot's result.
		 */
		private void evbelix_stride_actor1(int from, int to) {
			L1_L2__S1__S1_L1__S2_Test[] ss = this.ss;
			IIIII_Result[] rs = this.rs;
			for (int strand = from; strand < to; strand++) {
				L1_L2__S1__S1_L1__S2_Test s = ss[strand];
				IIIII_Result r = rs[strand];
				int trap = r.evbelix_trap;
				s.actor1(r);
			}
		}
		/**
		 * Drops array references so the instances can be collected once the run is over.
		 */
		@Override
		public void purge() {

			ss = null;
			rs = null;
			sample = null;
		}
	}
	/**
	 * Mirrors the actor1 worker, but calls actor2 with no result, binds to affinity entry 1, and
	 * consumes quarter 1.
	 */
	public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
		L1_L2__S1__S1_L1__S2_Test[] ss;
		IIIII_Result[] rs;
		L1_L2__S1__S1_L1__S2_Test sample;
		public EvbelixThread_actor2(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs,
				L1_L2__S1__S1_L1__S2_Test sample) {
			super ("EvbelixThread_actor2");
			this.ss = ss;
			this.rs = rs;
			this.sample = sample;
		}
		@Override
		public Counter<IIIII_Result> internalRun() {
			return this.evbelix_iteration_actor2();
		}
		private Counter<IIIII_Result> evbelix_iteration_actor2() {
			int sum = L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.strideSize * L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.strideCount;
			int SIZE = L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.strideSize;
			Counter<IIIII_Result> results = new Counter<IIIII_Result>();
			if (L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.localAffinity) {
				AffinitySupport.bind(L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.localAffinityMap[1]);
			}
			while (true) {
				WorkerSync s = L1_L2__S1__S1_L1__S2_Test_jcstress.this.workerSync;
				int consumed = 0;
				for (int strideStart = 0; strideStart < sum; strideStart += SIZE) {
					this.evbelix_stride_actor2(strideStart, strideStart + SIZE);
					consumed += 4;
					s.awaitCheckpoint(consumed);
				}
				if (s.stopping) {
					evbelix_ni_consume_final(results, ss, rs, sample, sum, 1);
					break;
				}
				evbelix_consume_reinit(results, ss, rs, sample, sum, 1);
				if (s.tryStartUpdate()) {
					L1_L2__S1__S1_L1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__S1__S1_L1__S2_Test_jcstress.this.control.stopping, 4, L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.spinLoopStyle);
				}
				s.postUpdate();
			}
			return results;
		}
		/**
		 * Only the state is needed here, because actor2 takes no result.
		 */
		private void evbelix_stride_actor2(int from, int to) {
			L1_L2__S1__S1_L1__S2_Test[] ss = this.ss;
			IIIII_Result[] rs = this.rs;
			for (int strand = from; strand < to; strand++) {
				L1_L2__S1__S1_L1__S2_Test s = ss[strand];
				s.actor2();
			}
		}
		@Override
		public void purge() {

			ss = null;
			rs = null;
			sample = null;
		}
	}
	/**
	 * Mirrors the actor1 worker, but calls actor3 with each slot's result, binds to affinity entry
	 * 2, and consumes quarter 2.
	 */
	public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
		L1_L2__S1__S1_L1__S2_Test[] ss;
		IIIII_Result[] rs;
		L1_L2__S1__S1_L1__S2_Test sample;
		public EvbelixThread_actor3(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs,
				L1_L2__S1__S1_L1__S2_Test sample) {
			super ("EvbelixThread_actor3");
			this.ss = ss;
			this.rs = rs;
			this.sample = sample;
		}
		@Override
		public Counter<IIIII_Result> internalRun() {
			return this.evbelix_iteration_actor3();
		}
		private Counter<IIIII_Result> evbelix_iteration_actor3() {
			int sum = L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.strideSize * L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.strideCount;
			int SIZE = L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.strideSize;
			Counter<IIIII_Result> results = new Counter<IIIII_Result>();
			if (L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.localAffinity) {
				AffinitySupport.bind(L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.localAffinityMap[2]);
			}
			while (true) {
				WorkerSync s = L1_L2__S1__S1_L1__S2_Test_jcstress.this.workerSync;
				int consumed = 0;
				for (int strideStart = 0; strideStart < sum; strideStart += SIZE) {
					this.evbelix_stride_actor3(strideStart, strideStart + SIZE);
					consumed += 4;
					s.awaitCheckpoint(consumed);
				}
				if (s.stopping) {
					evbelix_ni_consume_final(results, ss, rs, sample, sum, 2);
					break;
				}
				evbelix_consume_reinit(results, ss, rs, sample, sum, 2);
				if (s.tryStartUpdate()) {
					L1_L2__S1__S1_L1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__S1__S1_L1__S2_Test_jcstress.this.control.stopping, 4, L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.spinLoopStyle);
				}
				s.postUpdate();
			}
			return results;
		}
		private void evbelix_stride_actor3(int from, int to) {
			L1_L2__S1__S1_L1__S2_Test[] ss = this.ss;
			IIIII_Result[] rs = this.rs;
			for (int strand = from; strand < to; strand++) {
				L1_L2__S1__S1_L1__S2_Test s = ss[strand];
				IIIII_Result r = rs[strand];
				int trap = r.evbelix_trap;
				s.actor3(r);
			}
		}
		@Override
		public void purge() {

			ss = null;
			rs = null;
			sample = null;
		}
	}
	/**
	 * Mirrors the actor2 worker, but calls actor4, binds to affinity entry 3, and consumes quarter
	 * 3, which ends exactly at sum.
	 */
	public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
		L1_L2__S1__S1_L1__S2_Test[] ss;
		IIIII_Result[] rs;
		L1_L2__S1__S1_L1__S2_Test sample;
		public EvbelixThread_actor4(L1_L2__S1__S1_L1__S2_Test[] ss, IIIII_Result[] rs,
				L1_L2__S1__S1_L1__S2_Test sample) {
			super ("EvbelixThread_actor4");
			this.ss = ss;
			this.rs = rs;
			this.sample = sample;
		}
		@Override
		public Counter<IIIII_Result> internalRun() {
			return this.evbelix_iteration_actor4();
		}
		private Counter<IIIII_Result> evbelix_iteration_actor4() {
			int sum = L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.strideSize * L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.strideCount;
			int SIZE = L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.strideSize;
			Counter<IIIII_Result> results = new Counter<IIIII_Result>();
			if (L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.localAffinity) {
				AffinitySupport.bind(L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.localAffinityMap[3]);
			}
			while (true) {
				WorkerSync s = L1_L2__S1__S1_L1__S2_Test_jcstress.this.workerSync;
				int consumed = 0;
				for (int strideStart = 0; strideStart < sum; strideStart += SIZE) {
					this.evbelix_stride_actor4(strideStart, strideStart + SIZE);
					consumed += 4;
					s.awaitCheckpoint(consumed);
				}
				if (s.stopping) {
					evbelix_ni_consume_final(results, ss, rs, sample, sum, 3);
					break;
				}
				evbelix_consume_reinit(results, ss, rs, sample, sum, 3);
				if (s.tryStartUpdate()) {
					L1_L2__S1__S1_L1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2__S1__S1_L1__S2_Test_jcstress.this.control.stopping, 4, L1_L2__S1__S1_L1__S2_Test_jcstress.this.config.spinLoopStyle);
				}
				s.postUpdate();
			}
			return results;
		}
		private void evbelix_stride_actor4(int from, int to) {
			L1_L2__S1__S1_L1__S2_Test[] ss = this.ss;
			IIIII_Result[] rs = this.rs;
			for (int strand = from; strand < to; strand++) {
				L1_L2__S1__S1_L1__S2_Test s = ss[strand];
				s.actor4();
			}
		}
		@Override
		public void purge() {

			ss = null;
			rs = null;
			sample = null;
		}
	}
}
