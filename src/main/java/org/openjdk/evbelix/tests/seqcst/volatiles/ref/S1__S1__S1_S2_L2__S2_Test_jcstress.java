/*
 * Runs a four-thread concurrency test over arrays of S1__S1__S1_S2_L2__S2_Test states and matching
 * LLL_Result holders, and counts how often each outcome appears. sanityCheck first runs one state
 * on four plain threads, then passes a TestResourceEstimator to config.adjustStrideCount.
 * internalRun allocates strideCount * strideSize states and starts four CounterThreads. Each
 * thread calls its own actor method on every state, one stride at a time, and waits at a shared
 * WorkerSync checkpoint after each stride. After each full pass, each thread runs arbiter on its
 * quarter of the array and records the results. The main thread sets control.stopping after
 * config.time milliseconds, and a later pass then ends with a final consume instead of a reset.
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

/**
 * Holds the run-wide workerSync and builds all the thread classes below; the inner worker classes
 * read config, control and workerSync through the enclosing instance.
 */
public final class S1__S1__S1_S2_L2__S2_Test_jcstress extends Runner<LLL_Result> {
    /**
     * Volatile because worker threads replace it between passes and every worker rereads it at the
     * start of its next pass.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_S2_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check must run first because it throws the first failure from any actor; the
     * resource check then sizes strides using the same four actor methods.
     */
    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state s; t is passed as null by the caller and never read,
     * and r is kept only so purge can drop it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
S1__S1__S1_S2_L2__S2_Test t;
S1__S1__S1_S2_L2__S2_Test s;
LLL_Result r;
public EvbelixThread_APICheck_actor1(S1__S1__S1_S2_L2__S2_Test t, S1__S1__S1_S2_L2__S2_Test s, LLL_Result r) {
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
LLL_Result r;
public EvbelixThread_APICheck_actor2(S1__S1__S1_S2_L2__S2_Test t, S1__S1__S1_S2_L2__S2_Test s, LLL_Result r) {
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
LLL_Result r;
public EvbelixThread_APICheck_actor3(S1__S1__S1_S2_L2__S2_Test t, S1__S1__S1_S2_L2__S2_Test s, LLL_Result r) {
	super("EvbelixThread_APICheck_actor3");
	this.t = t;
	this.s = s;
	this.r = r;
}
@Override
public void internalRun() {
	// Only actor3 is handed the result holder; the other three actors change only the shared
	// state.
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
LLL_Result r;
public EvbelixThread_APICheck_actor4(S1__S1__S1_S2_L2__S2_Test t, S1__S1__S1_S2_L2__S2_Test s, LLL_Result r) {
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
 * Runs all four actors once, concurrently, on one fresh state, and then arbitrates and records a
 * single outcome.
 */
private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
    S1__S1__S1_S2_L2__S2_Test t = new S1__S1__S1_S2_L2__S2_Test();
    LLL_Result r = new LLL_Result();
    VoidThread r1 = new EvbelixThread_APICheck_actor1(null, t, r);
    VoidThread r2 = new EvbelixThread_APICheck_actor2(null, t, r);
    VoidThread r3 = new EvbelixThread_APICheck_actor3(null, t, r);
    VoidThread r4 = new EvbelixThread_APICheck_actor4(null, t, r);
    // All four threads are started before any join, so the actors really overlap rather than
    // running in sequence.
    r1.start();
    r2.start();
    r3.start();
    r4.start();
    // Joins in actor order and rethrows the first stored throwable found, so a failure in r1 hides
    // any failure in r2 to r4; purge runs only after a clean join.
    r1.join();
    if (r1.throwable() != null) { throw r1.throwable(); }
      r1.purge();
    r2.join();
    if (r2.throwable() != null) { throw r2.throwable(); }
      r2.purge();
    r3.join();
    if (r3.throwable() != null) { throw r3.throwable(); }
      r3.purge();
    r4.join();
    if (r4.throwable() != null) { throw r4.throwable(); }
      r4.purge();
    // arbiter runs only after all four joins, so it sees every write the actors made; the single
    // outcome is then counted once.
    t.arbiter(r);
    counter.record(r, 1);
}

/**
 * Times nothing itself; it returns the bytes this thread allocated while calling actor1 on each of
 * the first size states.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    S1__S1__S1_S2_L2__S2_Test[] ss;
    LLL_Result[] rs;
	int size;
public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S2_L2__S2_Test[] ss, LLL_Result[] rs, int size) {
	super("EvbelixThread_ResourceCheck_actor1");
	this.ss = ss;
	this.rs = rs;
	this.size = size;
}
@Override
public long internalRun() {
	// The allocation counter is read before and after the loop, so the returned delta covers only
	// the actor calls, not thread setup.
	long before = AllocProfileSupport.getAllocatedBytes();
	evbelix_check_actor1(ss, rs, size);
	return (AllocProfileSupport.getAllocatedBytes() - before);
}
private void evbelix_check_actor1(S1__S1__S1_S2_L2__S2_Test[] ss, LLL_Result[] rs, int size) {
	for (int i = 0; i < size; i++) {
		ss[i].actor1();
	}
}
@Override
public void purge() {
 ss = null; rs = null; }
}

private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    S1__S1__S1_S2_L2__S2_Test[] ss;
    LLL_Result[] rs;
	int size;
public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S2_L2__S2_Test[] ss, LLL_Result[] rs, int size) {
	super("EvbelixThread_ResourceCheck_actor2");
	this.ss = ss;
	this.rs = rs;
	this.size = size;
}
@Override
public long internalRun() {
	long before = AllocProfileSupport.getAllocatedBytes();
	evbelix_check_actor2(ss, rs, size);
	return (AllocProfileSupport.getAllocatedBytes() - before);
}
private void evbelix_check_actor2(S1__S1__S1_S2_L2__S2_Test[] ss, LLL_Result[] rs, int size) {
	for (int i = 0; i < size; i++) {
		ss[i].actor2();
	}
}
@Override
public void purge() {
 ss = null; rs = null; }
}

private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    S1__S1__S1_S2_L2__S2_Test[] ss;
    LLL_Result[] rs;
	int size;
public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S2_L2__S2_Test[] ss, LLL_Result[] rs, int size) {
	super("EvbelixThread_ResourceCheck_actor3");
	this.ss = ss;
	this.rs = rs;
	this.size = size;
}
@Override
public long internalRun() {
	long before = AllocProfileSupport.getAllocatedBytes();
	evbelix_check_actor3(ss, rs, size);
	return (AllocProfileSupport.getAllocatedBytes() - before);
}
private void evbelix_check_actor3(S1__S1__S1_S2_L2__S2_Test[] ss, LLL_Result[] rs, int size) {
	for (int i = 0; i < size; i++) {
		// Element i of rs pairs with element i of ss, so both arrays must have at least size
		// entries.
		ss[i].actor3(rs[i]);
	}
}
@Override
public void purge() {
 ss = null; rs = null; }
}

private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    S1__S1__S1_S2_L2__S2_Test[] ss;
    LLL_Result[] rs;
	int size;
public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S2_L2__S2_Test[] ss, LLL_Result[] rs, int size) {
	super("EvbelixThread_ResourceCheck_actor4");
	this.ss = ss;
	this.rs = rs;
	this.size = size;
}
@Override
public long internalRun() {
	long before = AllocProfileSupport.getAllocatedBytes();
	evbelix_check_actor4(ss, rs, size);
	return (AllocProfileSupport.getAllocatedBytes() - before);
}
private void evbelix_check_actor4(S1__S1__S1_S2_L2__S2_Test[] ss, LLL_Result[] rs, int size) {
	for (int i = 0; i < size; i++) {
		ss[i].actor4();
	}
}
@Override
public void purge() {
 ss = null; rs = null; }
}
/**
 * Trial-runs the test with a given number of states so stride sizing can weigh time and
 * allocation; it records into the same counter as the real run.
 */
private static class TestResourceEstimator implements ResourceEstimator {
	final Counter<LLL_Result> counter;
	public TestResourceEstimator(Counter<LLL_Result> counter) {
		this.counter = counter;
	}
@Override
public void runWith(int size, long[] nanos) {
	long startTime = System.nanoTime();
	long startMem = AllocProfileSupport.getAllocatedBytes();
	// States and results are allocated inside the measured window, so their cost is part of the
	// startMem to stopMem delta.
	S1__S1__S1_S2_L2__S2_Test[] ss = new S1__S1__S1_S2_L2__S2_Test[size];
	LLL_Result[] rs = new LLL_Result[size];
       for (int c = 0; c < size; c++) {
			S1__S1__S1_S2_L2__S2_Test t = new S1__S1__S1_S2_L2__S2_Test();
			rs[c] = new LLL_Result();
    		ss[c] = t;
		}
    // Each thread gets the same arrays and size, so all four actors act on every state.
    LongThread r1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
    LongThread r2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
    LongThread r3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
    LongThread r4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
    r1.start();
    r2.start();
    r3.start();
    r4.start();
    try {
            r1.join();
            // Each thread's own allocated-byte count is added to nanos[0]; if join is interrupted,
            // that thread's count and purge are both skipped.
            nanos[0] += r1.result();
            r1.purge();
        } catch (InterruptedException e) { /* ignore */  }
    try {
            r2.join();
            nanos[0] += r2.result();
            r2.purge();
        } catch (InterruptedException e) { /* ignore */  }
    try {
            r3.join();
            nanos[0] += r3.result();
            r3.purge();
        } catch (InterruptedException e) { /* ignore */  }
    try {
            r4.join();
            nanos[0] += r4.result();
            r4.purge();
        } catch (InterruptedException e) { /* ignore */  }
		// Arbitration starts only after all joins, so each result reflects the completed actor
		// calls for that state.
		for (int c = 0; c < size; c++) {
    		ss[c].arbiter(rs[c]);
		}
		for (int c = 0; c < size; c++) {
    		counter.record(rs[c], 1);
		}
	long stopTime = System.nanoTime();
	long stopMem = AllocProfileSupport.getAllocatedBytes();
	// nanos[0] then also gains the whole-run allocation delta, on top of the four per-thread
	// counts already added.
	nanos[0] += stopMem - startMem;
	nanos[1] += stopTime - startTime;
	}
}
/**
 * Hands a TestResourceEstimator to config.adjustStrideCount; its runWith records outcomes into the
 * same counter as the API check.
 */
private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
	config.adjustStrideCount(new TestResourceEstimator(counter));
}
/**
 * Returns the started threads without joining them; the caller collects each CounterThread's
 * counter.
 */
@Override
public ArrayList<CounterThread<LLL_Result>> internalRun() {
    // For example, strideCount 3 and strideSize 100 give 300 states, which every worker walks in 3
    // strides of 100.
    int locCount = config.strideCount * config.strideSize;
    S1__S1__S1_S2_L2__S2_Test[] ss = new S1__S1__S1_S2_L2__S2_Test[locCount];
    LLL_Result[] rs = new LLL_Result[locCount];
    for (int c = 0; c < locCount; c++) {
		S1__S1__S1_S2_L2__S2_Test t = new S1__S1__S1_S2_L2__S2_Test();
		ss[c] = t;
		rs[c] = new LLL_Result();
    }
    // Built for 4 parties, one per actor thread, before any thread starts, so every worker reads a
    // ready sync on its first pass.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    // Cleared before the threads start, because each replacement WorkerSync is created from this
    // flag.
    control.stopping = false;
    
    // If binding fails, the exception is dropped and the run continues without affinity.
    if (config.localAffinity) {
        try {
            AffinitySupport.tryBind();
        } catch (Exception e) {
        }
    }

    // Each worker takes null as its spare state t; the consume methods receive t but do not read
    // it.
    ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<CounterThread<LLL_Result>>(4);
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    threads.add(new EvbelixThread_actor4(ss, rs, null));
        
    for (CounterThread<LLL_Result> t : threads) {
        t.start();
    }
    // With time zero or negative there is no sleep, so the stop flag is raised almost as soon as
    // the threads start.
    if (config.time > 0) { // timed mode - sleep before setting the stopping flag
        try {
            TimeUnit.MILLISECONDS.sleep(config.time);
        } catch (InterruptedException e) { /* do nothing */ }
    }
    // Workers do not read this flag directly; it reaches them only through the next WorkerSync a
    // worker builds.
    control.stopping = true;
    
    return threads;
}

/**
 * Arbitrates and counts one quarter of the states on the final pass, leaving fields unchanged
 * because no further pass follows.
 */
public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, S1__S1__S1_S2_L2__S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_S2_L2__S2_Test t, int locCount, int offset) {
    // Integer division splits the array into four adjacent ranges that cover it with no overlap;
    // for locCount 10, offsets 0 to 3 get [0,2), [2,5), [5,7) and [7,10).
    int start = offset * locCount / 4;
    int end = (offset + 1) * locCount / 4;
    for (int c = start; c < end; c++) {
        LLL_Result r = rs[c];
        ss[c].arbiter(r);
        counter.record(r, 1);
    }
}

/**
 * Uses the same quarter split as the final consume, so each state is arbitrated by exactly one
 * worker per pass.
 */
public static void evbelix_consume_reinit(Counter<LLL_Result> counter, S1__S1__S1_S2_L2__S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_S2_L2__S2_Test t, int locCount, int offset) {
    int start = offset * locCount / 4;
    int end = (offset + 1) * locCount / 4;
    for (int c = start; c < end; c++) {
        LLL_Result r = rs[c];
        S1__S1__S1_S2_L2__S2_Test s = ss[c];
        // arbiter must run before the fields are cleared, so it sees the values the actors left in
        // this pass.
        s.arbiter(r);
        // Nulling x1 and x2 returns each state to its starting values before the next pass reuses
        // the same objects.
        s.x1 = null;
        s.x2 = null;
        // Recorded before r1 to r3 are cleared, so the counted result is the one arbiter just
        // produced.
        counter.record(r, 1);
        // Clearing the three result fields keeps a value from this pass from showing up in the
        // next one.
        r.r1 = null;
        r.r2 = null;
        r.r3 = null;
    }
}

    /**
     * Worker for actor1; it loops over full passes until a pass ends under a stopping sync, and
     * then returns its own counter of results.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
    S1__S1__S1_S2_L2__S2_Test[] ss;
    LLL_Result[] rs;
    S1__S1__S1_S2_L2__S2_Test t;
    public EvbelixThread_actor1(S1__S1__S1_S2_L2__S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_S2_L2__S2_Test t) {
		super("EvbelixThread_actor1");
		this.ss = ss;
		this.rs = rs;
		this.t = t;
	}
	@Override
    public Counter<LLL_Result> internalRun() {
		return evbelix_iteration_actor1();
    }
    private Counter<LLL_Result> evbelix_iteration_actor1() {
        // Recomputed here rather than shared, so it matches the array length only while config is
        // not changed during the run.
        int locCount = S1__S1__S1_S2_L2__S2_Test_jcstress.this.config.strideCount * S1__S1__S1_S2_L2__S2_Test_jcstress.this.config.strideSize;
        int stride = S1__S1__S1_S2_L2__S2_Test_jcstress.this.config.strideSize;
        Counter<LLL_Result> counter = new Counter<LLL_Result>();

        // Binds to slot 0 of localAffinityMap; the other workers use slots 1 to 3.
        if (config.localAffinity) {
            AffinitySupport.bind(S1__S1__S1_S2_L2__S2_Test_jcstress.this.config.localAffinityMap[0]);
        }

        while (true) {            
            // Read once per pass into a local, so a replacement published by another worker during
            // this pass takes effect only on the next one.
            WorkerSync sync = S1__S1__S1_S2_L2__S2_Test_jcstress.this.workerSync;
            int lastReported = 0;
            
            // Assumes locCount is a whole multiple of stride, since evbelix_stride_actor1 indexes
            // up to c + stride.
            for (int c = 0; c < locCount; c += stride) {
                evbelix_stride_actor1(c, c + stride);
                // The checkpoint value grows by the worker count, 4, per stride; with 3 strides
                // the values passed are 4, 8 and 12.
                lastReported += 4;
                sync.awaitCheckpoint(lastReported);
            }
            // Checked after the last checkpoint, so all four workers see the same sync and all
            // take the same branch for this pass.
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, t, locCount, 0);            
                break;
            }
            // Every worker processes its own quarter here, so together they arbitrate and reset
            // all states before the next pass starts.
            evbelix_consume_reinit(counter, ss, rs, t, locCount, 0);
            // Only the worker for which tryStartUpdate returns true installs the new sync; the new
            // sync takes over control.stopping as it is at this moment.
            if (sync.tryStartUpdate()) {
                S1__S1__S1_S2_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_S2_L2__S2_Test_jcstress.this.control.stopping, 4, S1__S1__S1_S2_L2__S2_Test_jcstress.this.config.spinLoopStyle);
            }
            // Called by every worker, including the one that installed the replacement.
            sync.postUpdate();
        }
        return counter;
    }
    /**
     * Calls actor1 on each state in [from, to); rs is loaded but only actor3's loop uses result
     * holders.
     */
    private void evbelix_stride_actor1(int from, int to) {
        S1__S1__S1_S2_L2__S2_Test[] ss = this.ss;
        LLL_Result[] rs = this.rs;

        for (int c = from; c < to; c++) {
            S1__S1__S1_S2_L2__S2_Test s = ss[c];
            
            s.actor1();
        }
    }
    @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
		}
}
    /**
     * Same loop as the actor1 worker, but it calls actor2, binds to affinity slot 1 and consumes
     * quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
    S1__S1__S1_S2_L2__S2_Test[] ss;
    LLL_Result[] rs;
    S1__S1__S1_S2_L2__S2_Test t;
    public EvbelixThread_actor2(S1__S1__S1_S2_L2__S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_S2_L2__S2_Test t) {
		super("EvbelixThread_actor2");
		this.ss = ss;
		this.rs = rs;
		this.t = t;
	}
	@Override
    public Counter<LLL_Result> internalRun() {
		return evbelix_iteration_actor2();
    }
    private Counter<LLL_Result> evbelix_iteration_actor2() {
        int locCount = S1__S1__S1_S2_L2__S2_Test_jcstress.this.config.strideCount * S1__S1__S1_S2_L2__S2_Test_jcstress.this.config.strideSize;
        int stride = S1__S1__S1_S2_L2__S2_Test_jcstress.this.config.strideSize;
        Counter<LLL_Result> counter = new Counter<LLL_Result>();

        if (config.localAffinity) {
            AffinitySupport.bind(S1__S1__S1_S2_L2__S2_Test_jcstress.this.config.localAffinityMap[1]);
        }

        while (true) {            
            WorkerSync sync = S1__S1__S1_S2_L2__S2_Test_jcstress.this.workerSync;
            int lastReported = 0;
            
            for (int c = 0; c < locCount; c += stride) {
                evbelix_stride_actor2(c, c + stride);
                lastReported += 4;
                sync.awaitCheckpoint(lastReported);
            }
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, t, locCount, 1);            
                break;
            }
            evbelix_consume_reinit(counter, ss, rs, t, locCount, 1);
            if (sync.tryStartUpdate()) {
                S1__S1__S1_S2_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_S2_L2__S2_Test_jcstress.this.control.stopping, 4, S1__S1__S1_S2_L2__S2_Test_jcstress.this.config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        return counter;
    }
    private void evbelix_stride_actor2(int from, int to) {
        S1__S1__S1_S2_L2__S2_Test[] ss = this.ss;
        LLL_Result[] rs = this.rs;

        for (int c = from; c < to; c++) {
            S1__S1__S1_S2_L2__S2_Test s = ss[c];
            
            s.actor2();
        }
    }
    @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
		}
}
    /**
     * Same loop as the actor1 worker, but it binds to affinity slot 2, consumes quarter 2, and
     * passes each state its own result holder.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
    S1__S1__S1_S2_L2__S2_Test[] ss;
    LLL_Result[] rs;
    S1__S1__S1_S2_L2__S2_Test t;
    public EvbelixThread_actor3(S1__S1__S1_S2_L2__S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_S2_L2__S2_Test t) {
		super("EvbelixThread_actor3");
		this.ss = ss;
		this.rs = rs;
		this.t = t;
	}
	@Override
    public Counter<LLL_Result> internalRun() {
		return evbelix_iteration_actor3();
    }
    private Counter<LLL_Result> evbelix_iteration_actor3() {
        int locCount = S1__S1__S1_S2_L2__S2_Test_jcstress.this.config.strideCount * S1__S1__S1_S2_L2__S2_Test_jcstress.this.config.strideSize;
        int stride = S1__S1__S1_S2_L2__S2_Test_jcstress.this.config.strideSize;
        Counter<LLL_Result> counter = new Counter<LLL_Result>();

        if (config.localAffinity) {
            AffinitySupport.bind(S1__S1__S1_S2_L2__S2_Test_jcstress.this.config.localAffinityMap[2]);
        }

        while (true) {            
            WorkerSync sync = S1__S1__S1_S2_L2__S2_Test_jcstress.this.workerSync;
            int lastReported = 0;
            
            for (int c = 0; c < locCount; c += stride) {
                evbelix_stride_actor3(c, c + stride);
                lastReported += 4;
                sync.awaitCheckpoint(lastReported);
            }
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, t, locCount, 2);            
                break;
            }
            evbelix_consume_reinit(counter, ss, rs, t, locCount, 2);
            if (sync.tryStartUpdate()) {
                S1__S1__S1_S2_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_S2_L2__S2_Test_jcstress.this.control.stopping, 4, S1__S1__S1_S2_L2__S2_Test_jcstress.this.config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        return counter;
    }
    private void evbelix_stride_actor3(int from, int to) {
        S1__S1__S1_S2_L2__S2_Test[] ss = this.ss;
        LLL_Result[] rs = this.rs;

        for (int c = from; c < to; c++) {
            S1__S1__S1_S2_L2__S2_Test s = ss[c];
            // rs[c] pairs with ss[c], so actor3 writes into the holder that arbiter and
            // counter.record later use for the same state.
            LLL_Result r = rs[c];
            int trap = r.evbelix_trap;            
            s.actor3(r);
        }
    }
    @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
		}
}
    /**
     * Same loop as the actor1 worker, but it calls actor4, binds to affinity slot 3 and consumes
     * quarter 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
    S1__S1__S1_S2_L2__S2_Test[] ss;
    LLL_Result[] rs;
    S1__S1__S1_S2_L2__S2_Test t;
    public EvbelixThread_actor4(S1__S1__S1_S2_L2__S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_S2_L2__S2_Test t) {
		super("EvbelixThread_actor4");
		this.ss = ss;
		this.rs = rs;
		this.t = t;
	}
	@Override
    public Counter<LLL_Result> internalRun() {
		return evbelix_iteration_actor4();
    }
    private Counter<LLL_Result> evbelix_iteration_actor4() {
        int locCount = S1__S1__S1_S2_L2__S2_Test_jcstress.this.config.strideCount * S1__S1__S1_S2_L2__S2_Test_jcstress.this.config.strideSize;
        int stride = S1__S1__S1_S2_L2__S2_Test_jcstress.this.config.strideSize;
        Counter<LLL_Result> counter = new Counter<LLL_Result>();

        if (config.localAffinity) {
            AffinitySupport.bind(S1__S1__S1_S2_L2__S2_Test_jcstress.this.config.localAffinityMap[3]);
        }

        while (true) {            
            WorkerSync sync = S1__S1__S1_S2_L2__S2_Test_jcstress.this.workerSync;
            int lastReported = 0;
            
            for (int c = 0; c < locCount; c += stride) {
                evbelix_stride_actor4(c, c + stride);
                lastReported += 4;
                sync.awaitCheckpoint(lastReported);
            }
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, t, locCount, 3);            
                break;
            }
            evbelix_consume_reinit(counter, ss, rs, t, locCount, 3);
            if (sync.tryStartUpdate()) {
                S1__S1__S1_S2_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1_S2_L2__S2_Test_jcstress.this.control.stopping, 4, S1__S1__S1_S2_L2__S2_Test_jcstress.this.config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        return counter;
    }
    private void evbelix_stride_actor4(int from, int to) {
        S1__S1__S1_S2_L2__S2_Test[] ss = this.ss;
        LLL_Result[] rs = this.rs;

        for (int c = from; c < to; c++) {
            S1__S1__S1_S2_L2__S2_Test s = ss[c];
            
            s.actor4();
        }
    }
    @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
		}
}
}
