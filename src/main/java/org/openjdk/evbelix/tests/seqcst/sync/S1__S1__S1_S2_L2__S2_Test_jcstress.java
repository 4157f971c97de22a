/*
 * Drives a four-actor concurrency test in which each test object runs actor1 to actor4 on four
 * threads, and actor3 writes into a three-int result that arbiter completes before the result is
 * tallied in a Counter. sanityCheck first runs one instance once on four plain threads so that
 * exceptions surface early. It then hands config a TestResourceEstimator whose runWith times a
 * batch of runs and measures their allocation. internalRun fills arrays of strideCount *
 * strideSize objects and results, starts four CounterThreads that sweep those arrays stride by
 * stride through shared WorkerSync checkpoints, and raises control.stopping after config.time
 * milliseconds. Each thread scores its own quarter of the arrays after every round, resets it
 * between rounds, and returns its own Counter.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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
 * Runner over III_Result, the three-int outcome that each run of the test object produces.
 */
public final class S1__S1__S1_S2_L2__S2_Test_jcstress extends Runner<III_Result> {

/**
 * Shared round barrier. It is volatile because the thread that wins tryStartUpdate replaces it
 * while the other threads read it at the top of their next round.
 */
volatile WorkerSync workerSync;

public S1__S1__S1_S2_L2__S2_Test_jcstress(ForkedTestConfig config) {
	super(config);
}

@Override
public void sanityCheck(Counter<III_Result> counter) throws Throwable {
	// The API run goes first, so an exception from any actor or from arbiter is thrown from a
	// single run before the batch measurement starts.
	evbelix_sanityCheck_API(counter);
	evbelix_sanityCheck_Resource(counter);
}

// =================================================================================================
// ====  API Check
// =================================================================================================

private static class EvbelixThread_APICheck_actor1 extends VoidThread {

	/**
	 * internalRun calls the actor on s; purge clears all three references once the thread has been
	 * joined.
	 */
	S1__S1__S1_S2_L2__S2_Test t;
	S1__S1__S1_S2_L2__S2_Test s;
	III_Result r;

	public EvbelixThread_APICheck_actor1(S1__S1__S1_S2_L2__S2_Test t, S1__S1__S1_S2_L2__S2_Test s, III_Result r) {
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
		t = null;
		s = null;
		r = null;
	}
}

private static class EvbelixThread_APICheck_actor2 extends VoidThread {

	S1__S1__S1_S2_L2__S2_Test t;
	S1__S1__S1_S2_L2__S2_Test s;
	III_Result r;

	public EvbelixThread_APICheck_actor2(S1__S1__S1_S2_L2__S2_Test t, S1__S1__S1_S2_L2__S2_Test s, III_Result r) {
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

private static class EvbelixThread_APICheck_actor3 extends VoidThread {

	S1__S1__S1_S2_L2__S2_Test t;
	S1__S1__S1_S2_L2__S2_Test s;
	III_Result r;

	public EvbelixThread_APICheck_actor3(S1__S1__S1_S2_L2__S2_Test t, S1__S1__S1_S2_L2__S2_Test s, III_Result r) {
		super("EvbelixThread_APICheck_actor3");
		this.t = t;
		this.s = s;
		this.r = r;
	}

	@Override
	public void internalRun() {
		// Of the four actors, only actor3 is handed the result object.
		s.actor3(r);
	}

	@Override
	public void purge() {
		t = null;
		s = null;
		r = null;
	}
}

private static class EvbelixThread_APICheck_actor4 extends VoidThread {

	S1__S1__S1_S2_L2__S2_Test t;
	S1__S1__S1_S2_L2__S2_Test s;
	III_Result r;

	public EvbelixThread_APICheck_actor4(S1__S1__S1_S2_L2__S2_Test t, S1__S1__S1_S2_L2__S2_Test s, III_Result r) {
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
 * Runs one fresh test object through all four actors once, each on its own thread, with null
 * passed for t. Threads are joined in the order 1 to 4, and the first stored throwable found in
 * that order is rethrown, so a failing actor ends the check before arbiter runs. The single
 * outcome is recorded with count 1.
 */
private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
	S1__S1__S1_S2_L2__S2_Test s = new S1__S1__S1_S2_L2__S2_Test();
	III_Result r = new III_Result();
	VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
	VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
	VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
	VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
	// All four threads are started before any join so that the actors can actually overlap.
	t1.start(); t2.start(); t3.start(); t4.start();
	t1.join();
	Throwable t1err = t1.throwable();
	if (t1err != null) { throw t1err; }
	t1.purge();
	t2.join();
	Throwable t2err = t2.throwable();
	if (t2err != null) { throw t2err; }
	t2.purge();
	t3.join();
	Throwable t3err = t3.throwable();
	if (t3err != null) { throw t3err; }
	t3.purge();
	t4.join();
	Throwable t4err = t4.throwable();
	if (t4err != null) { throw t4err; }
	t4.purge();
	// arbiter runs after every join, so by the Java memory model's join rule it sees everything
	// the actors wrote.
	s.arbiter(r);
	counter.record(r, 1);
}

// =================================================================================================
// ====  Resource check
// =================================================================================================

private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

	/**
	 * All four resource threads share the same arrays, and each walks indices 0 to iters-1 in
	 * order.
	 */
	S1__S1__S1_S2_L2__S2_Test[] ss;
	III_Result[] rs;
	int iters;

	public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S2_L2__S2_Test[] s, III_Result[] r, int iters) {
		super("EvbelixThread_ResourceCheck_actor1");
		this.ss = s;
		this.rs = r;
		this.iters = iters;
	}

	@Override
	public long internalRun() {
		// The allocation counter is read right before and right after the loop on this thread, and
		// the difference between the two readings is returned.
		long a1 = AllocProfileSupport.getAllocatedBytes();
		evbelix_check_actor1(ss, rs, iters);
		long a2 = AllocProfileSupport.getAllocatedBytes();
		return a2 - a1;
	}

	private void evbelix_check_actor1(S1__S1__S1_S2_L2__S2_Test[] ss, III_Result[] rs, int iters) {
		for (int c = 0; c < iters; c++) {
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

	S1__S1__S1_S2_L2__S2_Test[] ss;
	III_Result[] rs;
	int iters;

	public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S2_L2__S2_Test[] s, III_Result[] r, int iters) {
		super("EvbelixThread_ResourceCheck_actor2");
		this.ss = s;
		this.rs = r;
		this.iters = iters;
	}

	@Override
	public long internalRun() {
		long a1 = AllocProfileSupport.getAllocatedBytes();
		evbelix_check_actor2(ss, rs, iters);
		long a2 = AllocProfileSupport.getAllocatedBytes();
		return a2 - a1;
	}

	private void evbelix_check_actor2(S1__S1__S1_S2_L2__S2_Test[] ss, III_Result[] rs, int iters) {
		for (int c = 0; c < iters; c++) {
			ss[c].actor2();
		}
	}

	@Override
	public void purge() {
		ss = null;
		rs = null;
	}
}

private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

	S1__S1__S1_S2_L2__S2_Test[] ss;
	III_Result[] rs;
	int iters;

	public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S2_L2__S2_Test[] s, III_Result[] r, int iters) {
		super("EvbelixThread_ResourceCheck_actor3");
		this.ss = s;
		this.rs = r;
		this.iters = iters;
	}

	@Override
	public long internalRun() {
		long a1 = AllocProfileSupport.getAllocatedBytes();
		evbelix_check_actor3(ss, rs, iters);
		long a2 = AllocProfileSupport.getAllocatedBytes();
		return a2 - a1;
	}

	private void evbelix_check_actor3(S1__S1__S1_S2_L2__S2_Test[] ss, III_Result[] rs, int iters) {
		for (int c = 0; c < iters; c++) {
			// actor3 writes into rs[c], the same slot arbiter later reads for ss[c], so the shared
			// index c ties each object to its result.
			ss[c].actor3(rs[c]);
		}
	}

	@Override
	public void purge() {
		ss = null;
		rs = null;
	}
}

private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

	S1__S1__S1_S2_L2__S2_Test[] ss;
	III_Result[] rs;
	int iters;

	public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S2_L2__S2_Test[] s, III_Result[] r, int iters) {
		super("EvbelixThread_ResourceCheck_actor4");
		this.ss = s;
		this.rs = r;
		this.iters = iters;
	}

	@Override
	public long internalRun() {
		long a1 = AllocProfileSupport.getAllocatedBytes();
		evbelix_check_actor4(ss, rs, iters);
		long a2 = AllocProfileSupport.getAllocatedBytes();
		return a2 - a1;
	}

	private void evbelix_check_actor4(S1__S1__S1_S2_L2__S2_Test[] ss, III_Result[] rs, int iters) {
		for (int c = 0; c < iters; c++) {
			ss[c].actor4();
		}
	}

	@Override
	public void purge() {
		ss = null;
		rs = null;
	}
}

private static class TestResourceEstimator implements ResourceEstimator {
	/**
	 * This is the same counter the API check uses, so the outcomes of the estimation batch are
	 * recorded there too.
	 */
	final Counter<III_Result> counter;

	public TestResourceEstimator(Counter<III_Result> counter) {
		this.counter = counter;
	}

	@Override
	public void runWith(int recordedIters, long[] data) {
		// Timing and allocation readings start before the arrays are built, so the cost of
		// creating recordedIters pairs is included in both totals.
		long t1 = System.nanoTime();
		long m1 = AllocProfileSupport.getAllocatedBytes();
		S1__S1__S1_S2_L2__S2_Test[] ss = new S1__S1__S1_S2_L2__S2_Test[recordedIters];
		III_Result[] rs = new III_Result[recordedIters];
		for (int c = 0; c < recordedIters; c++) {
			S1__S1__S1_S2_L2__S2_Test s = new S1__S1__S1_S2_L2__S2_Test();
			III_Result r = new III_Result();
			ss[c] = s;
			rs[c] = r;
		}
		LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, recordedIters);
		LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, recordedIters);
		LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, recordedIters);
		LongThread t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, recordedIters);
		t_actor1.start();
		t_actor2.start();
		t_actor3.start();
		t_actor4.start();
		// Each join sits in its own try, so an interruption while waiting for one thread still
		// leads on to joining the rest. For the interrupted thread, its result is not added and
		// purge is not called.
		try {
			t_actor1.join();
			data[0] += t_actor1.result();
			t_actor1.purge();
		} catch (InterruptedException e){}
		try {
			t_actor2.join();
			data[0] += t_actor2.result();
			t_actor2.purge();
		} catch (InterruptedException e){}
		try {
			t_actor3.join();
			data[0] += t_actor3.result();
			t_actor3.purge();
		} catch (InterruptedException e){}
		try {
			t_actor4.join();
			data[0] += t_actor4.result();
			t_actor4.purge();
		} catch (InterruptedException e){}
		// arbiter runs only after all joins, and recording is a separate pass made after every
		// arbiter call.
		for (int c = 0; c < recordedIters; c++) {
			S1__S1__S1_S2_L2__S2_Test s = ss[c];
			III_Result r = rs[c];
			s.arbiter(r);
		}
		for (int c = 0; c < recordedIters; c++) {
			III_Result r = rs[c];
			counter.record(r, 1);
		}
		long m2 = AllocProfileSupport.getAllocatedBytes();
		long t2 = System.nanoTime();
		// The whole-run allocation delta is added on top of the per-thread deltas already summed
		// into data[0].
		data[0] += m2 - m1;
		data[1] += t2 - t1;
	}

}

private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
	// The estimator is bound to the same counter that the API check records into.
	config.adjustStrideCount(new TestResourceEstimator(counter));
}

// =================================================================================================
// ====  Test body
// =================================================================================================

@Override
public ArrayList<CounterThread<III_Result>> internalRun() {
	// The pairs are built once and reused for every round, and the product is computed in int.
	// With strideCount 4 and strideSize 100 that is 400 pairs, swept in four strides of 100.
	int totalIters = config.strideCount * config.strideSize;
	S1__S1__S1_S2_L2__S2_Test[] ss = new S1__S1__S1_S2_L2__S2_Test[totalIters];
	III_Result[] rs = new III_Result[totalIters];
	for (int c = 0; c < totalIters; c++) { 
		ss[c] = new S1__S1__S1_S2_L2__S2_Test();
		rs[c] = new III_Result();
	}
	// The 4 matches the number of actor threads added below. stopping starts false, so the first
	// round always ends with a reset rather than a final consume.
	workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
	// Cleared before the threads start. The threads copy this flag into each new WorkerSync, so it
	// decides which later round becomes the last.
	control.stopping = false;
	// A binding failure is ignored, and the run continues unbound.
	if (config.localAffinity) {
		try {
			AffinitySupport.tryBind();
		} catch (Exception e) {
			// cannot bind
		}
	}
	ArrayList<CounterThread<III_Result>> threads = new ArrayList<CounterThread<III_Result>>(4);
	// Every thread gets the same shared arrays, and its test slot is null.
	threads.add(new EvbelixThread_actor1(ss, rs, null));
	threads.add(new EvbelixThread_actor2(ss, rs, null));
	threads.add(new EvbelixThread_actor3(ss, rs, null));
	threads.add(new EvbelixThread_actor4(ss, rs, null));
	for (CounterThread t : threads) {
		t.start();
	}
	// With a time of 0 or less, the flag is raised right after the threads start. The first round
	// still resets, because its WorkerSync was built with false, and the next WorkerSync carries
	// true. So there are at least two rounds.
	if (config.time > 0) {
		try {
			TimeUnit.MILLISECONDS.sleep(config.time);
		} catch (InterruptedException e) {
		}
	}
	control.stopping = true;
	// The threads are returned while they may still be finishing their last rounds.
	return threads;
}

/**
 * Scores the slice of the arrays owned by actor number cnt without resetting it; the final round
 * uses it. The slice runs from cnt*totalIters/4 up to (cnt+1)*totalIters/4. With totalIters 10,
 * the four slices are 0 to 2, 2 to 5, 5 to 7 and 7 to 10, so together they cover every index once
 * even when 4 does not divide totalIters.
 */
public static void evbelix_ni_consume_final(Counter<III_Result> counter,
		S1__S1__S1_S2_L2__S2_Test[] ss,
		III_Result[] rs,
		S1__S1__S1_S2_L2__S2_Test test,
		int totalIters,
		int cnt) {
	int numActors = 4;
	// Computed in int, so (cnt+1) * totalIters must stay within Integer.MAX_VALUE for the bounds
	// to be right.
	int pos = cnt * totalIters / numActors;
	int next = (cnt + 1) * totalIters / numActors;
	for (int c = pos; c < next; c++) {
		III_Result r = rs[c];
		ss[c].arbiter(r);
		counter.record(r, 1);
	}
}

/**
 * Uses the same slice bounds as the final variant, but after arbiter and recording it zeroes x1,
 * x2 and r1 to r3, so the next round starts these objects and results from zero instead of from
 * the previous round's values. record is called before r is zeroed because it takes r as its
 * argument.
 */
public static void evbelix_consume_reinit(Counter<III_Result> counter,
		S1__S1__S1_S2_L2__S2_Test[] ss,
		III_Result[] rs,
		S1__S1__S1_S2_L2__S2_Test test,
		int totalIters,
		int cnt) {
	int numActors = 4;
	int pos = cnt * totalIters / numActors;
	int next = (cnt + 1) * totalIters / numActors;
	for (int c = pos; c < next; c++) {
		III_Result r = rs[c];
		S1__S1__S1_S2_L2__S2_Test s = ss[c];
		s.arbiter(r);
		s.x1 = 0;
		s.x2 = 0;
		counter.record(r, 1);
		r.r1 = 0;
		r.r2 = 0;
		r.r3 = 0;
	}
}

/**
 * Inner, non-static class, so it reads the enclosing runner's config, control and workerSync.
 */
public class EvbelixThread_actor1 extends CounterThread<III_Result> {
	S1__S1__S1_S2_L2__S2_Test[] ss;
	III_Result[] rs;
	S1__S1__S1_S2_L2__S2_Test test;

	public EvbelixThread_actor1(S1__S1__S1_S2_L2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S2_L2__S2_Test test) {
		super("EvbelixThread_actor1");
		this.ss = ss;
		this.rs = rs;
		this.test = test;
	}

	@Override
	public Counter<III_Result> internalRun() {
		return evbelix_iteration_actor1();
	}

	/**
	 * In each round, the thread reads workerSync once and sweeps all strides calling actor1. It
	 * then either scores its slice and stops, or scores and resets its slice and takes part in
	 * installing the next WorkerSync. Index 0 selects localAffinityMap[0] and the first quarter of
	 * the arrays.
	 */
	private Counter<III_Result> evbelix_iteration_actor1() {
		int totalIters = config.strideCount * config.strideSize;
		int strideSize = config.strideSize;
		Counter<III_Result> counter = new Counter<III_Result>();
		if (config.localAffinity) {
			AffinitySupport.bind(config.localAffinityMap[0]);
		}
		while (true) {
			// Read once per round, so every checkpoint and the stopping check in this round use
			// the same instance even if another thread installs a new one meanwhile.
			WorkerSync sync = workerSync;
			int counts = 0;
			for (int pos = 0; pos < totalIters; pos += strideSize) {
				evbelix_stride_actor1(pos, pos + strideSize);
				// counts grows by 4 per stride, so it is 4*k after stride k, and all four actors
				// pass awaitCheckpoint the same value after the same stride.
				counts += 4;
				sync.awaitCheckpoint(counts);
			}
			// stopping holds control.stopping as it was when this WorkerSync was built, so a stop
			// request takes effect one round after it is raised.
			if (sync.stopping) {
				evbelix_ni_consume_final(counter, ss, rs, null, totalIters, 0);
				break;
			} else {
				evbelix_consume_reinit(counter, ss, rs, null, totalIters, 0);
				// Only the thread whose tryStartUpdate succeeds builds the next WorkerSync,
				// copying control.stopping into it; every thread then calls postUpdate on the old
				// one.
				if (sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
				}
				sync.postUpdate();
			}
		}
		return counter;
	}

	private void evbelix_stride_actor1(int pos, int next) {
		S1__S1__S1_S2_L2__S2_Test[] ss = this.ss;
		III_Result[] rs = this.rs;
		for (int c = pos; c < next; c++) {
			ss[c].actor1();
		}
	}

	/**
	 * Clears the array references, so the finished thread no longer keeps the test objects
	 * reachable.
	 */
	@Override
	public void purge() {
		ss = null;
		rs = null;
		test = null;
	}
}

public class EvbelixThread_actor2 extends CounterThread<III_Result> {
	S1__S1__S1_S2_L2__S2_Test[] ss;
	III_Result[] rs;
	S1__S1__S1_S2_L2__S2_Test test;

	public EvbelixThread_actor2(S1__S1__S1_S2_L2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S2_L2__S2_Test test) {
		super("EvbelixThread_actor2");
		this.ss = ss;
		this.rs = rs;
		this.test = test;
	}

	@Override
	public Counter<III_Result> internalRun() {
		return evbelix_iteration_actor2();
	}

	/**
	 * Same round structure as actor1, with index 1: it binds to localAffinityMap[1] and scores and
	 * resets the second quarter of the arrays.
	 */
	private Counter<III_Result> evbelix_iteration_actor2() {
		int totalIters = config.strideCount * config.strideSize;
		int strideSize = config.strideSize;
		Counter<III_Result> counter = new Counter<III_Result>();
		if (config.localAffinity) {
			AffinitySupport.bind(config.localAffinityMap[1]);
		}
		while (true) {
			WorkerSync sync = workerSync;
			int counts = 0;
			for (int pos = 0; pos < totalIters; pos += strideSize) {
				evbelix_stride_actor2(pos, pos + strideSize);
				counts += 4;
				sync.awaitCheckpoint(counts);
			}
			if (sync.stopping) {
				evbelix_ni_consume_final(counter, ss, rs, null, totalIters, 1);
				break;
			} else {
				evbelix_consume_reinit(counter, ss, rs, null, totalIters, 1);
				if (sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
				}
				sync.postUpdate();
			}
		}
		return counter;
	}

	private void evbelix_stride_actor2(int pos, int next) {
		S1__S1__S1_S2_L2__S2_Test[] ss = this.ss;
		III_Result[] rs = this.rs;
		for (int c = pos; c < next; c++) {
			ss[c].actor2();
		}
	}

	@Override
	public void purge() {
		ss = null;
		rs = null;
		test = null;
	}
}

public class EvbelixThread_actor3 extends CounterThread<III_Result> {
	S1__S1__S1_S2_L2__S2_Test[] ss;
	III_Result[] rs;
	S1__S1__S1_S2_L2__S2_Test test;

	public EvbelixThread_actor3(S1__S1__S1_S2_L2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S2_L2__S2_Test test) {
		super("EvbelixThread_actor3");
		this.ss = ss;
		this.rs = rs;
		this.test = test;
	}

	@Override
	public Counter<III_Result> internalRun() {
		return evbelix_iteration_actor3();
	}

	/**
	 * Same round structure as actor1, with index 2: it binds to localAffinityMap[2] and owns the
	 * third quarter of the arrays.
	 */
	private Counter<III_Result> evbelix_iteration_actor3() {
		int totalIters = config.strideCount * config.strideSize;
		int strideSize = config.strideSize;
		Counter<III_Result> counter = new Counter<III_Result>();
		if (config.localAffinity) {
			AffinitySupport.bind(config.localAffinityMap[2]);
		}
		while (true) {
			WorkerSync sync = workerSync;
			int counts = 0;
			for (int pos = 0; pos < totalIters; pos += strideSize) {
				evbelix_stride_actor3(pos, pos + strideSize);
				counts += 4;
				sync.awaitCheckpoint(counts);
			}
			if (sync.stopping) {
				evbelix_ni_consume_final(counter, ss, rs, null, totalIters, 2);
				break;
			} else {
				evbelix_consume_reinit(counter, ss, rs, null, totalIters, 2);
				if (sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
				}
				sync.postUpdate();
			}
		}
		return counter;
	}

	private void evbelix_stride_actor3(int pos, int next) {
		S1__S1__S1_S2_L2__S2_Test[] ss = this.ss;
		III_Result[] rs = this.rs;
		// Unlike the other stride loops, this one also loads rs[c], because actor3 writes its part
		// of the outcome there.
		for (int c = pos; c < next; c++) {
			S1__S1__S1_S2_L2__S2_Test s = ss[c];
			III_Result r = rs[c];
			// Reading evbelix_trap touches the result slot before actor3 writes into it.
			int trap = r.evbelix_trap;
			s.actor3(r);
		}
	}

	@Override
	public void purge() {
		ss = null;
		rs = null;
		test = null;
	}
}

public class EvbelixThread_actor4 extends CounterThread<III_Result> {
	S1__S1__S1_S2_L2__S2_Test[] ss;
	III_Result[] rs;
	S1__S1__S1_S2_L2__S2_Test test;

	public EvbelixThread_actor4(S1__S1__S1_S2_L2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S2_L2__S2_Test test) {
		super("EvbelixThread_actor4");
		this.ss = ss;
		this.rs = rs;
		this.test = test;
	}

	@Override
	public Counter<III_Result> internalRun() {
		return evbelix_iteration_actor4();
	}

	/**
	 * Same round structure as actor1, with index 3: it binds to localAffinityMap[3] and owns the
	 * last quarter, up to totalIters.
	 */
	private Counter<III_Result> evbelix_iteration_actor4() {
		int totalIters = config.strideCount * config.strideSize;
		int strideSize = config.strideSize;
		Counter<III_Result> counter = new Counter<III_Result>();
		if (config.localAffinity) {
			AffinitySupport.bind(config.localAffinityMap[3]);
		}
		while (true) {
			WorkerSync sync = workerSync;
			int counts = 0;
			for (int pos = 0; pos < totalIters; pos += strideSize) {
				evbelix_stride_actor4(pos, pos + strideSize);
				counts += 4;
				sync.awaitCheckpoint(counts);
			}
			if (sync.stopping) {
				evbelix_ni_consume_final(counter, ss, rs, null, totalIters, 3);
				break;
			} else {
				evbelix_consume_reinit(counter, ss, rs, null, totalIters, 3);
				if (sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
				}
				sync.postUpdate();
			}
		}
		return counter;
	}

	/**
	 * Called once per stride with next = pos + strideSize, so with strideSize 100 the calls cover
	 * 0 to 100, 100 to 200 and so on up to totalIters.
	 */
	private void evbelix_stride_actor4(int pos, int next) {
		S1__S1__S1_S2_L2__S2_Test[] ss = this.ss;
		III_Result[] rs = this.rs;
		for (int c = pos; c < next; c++) {
			ss[c].actor4();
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
