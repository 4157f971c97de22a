/*
 * Runs a four-actor concurrency test on S1__S1_L2__S1_S2__S2_Test instances and tallies the
 * LLL_Result outcomes. sanityCheck first runs the actors once on a single instance, then hands a
 * ResourceEstimator to config.adjustStrideCount. internalRun fills arrays of test instances and
 * results and starts four CounterThreads. Each thread calls one actor method on every instance,
 * stride by stride, and the run ends when control.stopping is set after config.time milliseconds.
 * The workers pace one another through the shared volatile workerSync, which one of them replaces
 * after each pass. Between passes, each worker scores and resets its own quarter of the arrays.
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
 * Runner specialised to LLL_Result. The four actor threads are inner classes so they can read
 * config, control and workerSync directly.
 */
public final class S1__S1_L2__S1_S2__S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Only the worker whose tryStartUpdate succeeds replaces this at the end of a pass. It is
     * volatile so the other workers see the new instance when they reread it at the top of their
     * next pass.
     */
    volatile WorkerSync workerSync;

    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        // The API check runs first, so an exception from any actor is rethrown before the resource
        // estimator does any work.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * In evbelix_sanityCheck_API, t is always passed as null. Only s and r are used.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

	S1__S1_L2__S1_S2__S2_Test t;
	S1__S1_L2__S1_S2__S2_Test s;
	LLL_Result r;

	public EvbelixThread_APICheck_actor1(S1__S1_L2__S1_S2__S2_Test t, S1__S1_L2__S1_S2__S2_Test s, LLL_Result r) {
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

	S1__S1_L2__S1_S2__S2_Test t;
	S1__S1_L2__S1_S2__S2_Test s;
	LLL_Result r;

	public EvbelixThread_APICheck_actor2(S1__S1_L2__S1_S2__S2_Test t, S1__S1_L2__S1_S2__S2_Test s, LLL_Result r) {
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
	    t = null;
	    s = null;
	    r = null;
	}
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

	S1__S1_L2__S1_S2__S2_Test t;
	S1__S1_L2__S1_S2__S2_Test s;
	LLL_Result r;

	public EvbelixThread_APICheck_actor3(S1__S1_L2__S1_S2__S2_Test t, S1__S1_L2__S1_S2__S2_Test s, LLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

	S1__S1_L2__S1_S2__S2_Test t;
	S1__S1_L2__S1_S2__S2_Test s;
	LLL_Result r;

	public EvbelixThread_APICheck_actor4(S1__S1_L2__S1_S2__S2_Test t, S1__S1_L2__S1_S2__S2_Test s, LLL_Result r) {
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
     * Starts the four actors concurrently on one shared instance and one shared result, then
     * scores that single outcome. This exercises every actor method and the arbiter once without
     * any stride machinery.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        S1__S1_L2__S1_S2__S2_Test s = new S1__S1_L2__S1_S2__S2_Test();
        LLL_Result r = new LLL_Result();
        VoidThread t1 =  new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 =  new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 =  new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 =  new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in order t1 to t4. The first non-null throwable is rethrown at once,
        // and any threads after it are left unjoined and unpurged.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();
        // The arbiter runs only after all four actors have joined, so it sees their finished
        // writes. The outcome is recorded once into the caller's counter.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Trial-run thread for one actor. It calls actor1 on every instance in the arrays and returns
     * the bytes allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
	S1__S1_L2__S1_S2__S2_Test[] ss;
	LLL_Result[] rs;
	int strideSize;

	public EvbelixThread_ResourceCheck_actor1(S1__S1_L2__S1_S2__S2_Test[] ss,
                                      LLL_Result[] rs,
                                      int strideSize) {
	    super("EvbelixThread_ResourceCheck_actor1");
	    this.ss = ss;
	    this.rs = rs;
	    this.strideSize = strideSize;
	}

	@Override
	public long internalRun() {
	    long alloc = AllocProfileSupport.getAllocatedBytes();
	    evbelix_check_actor1(ss, rs, strideSize);
	    // The returned difference is the allocation made by this thread during the loop. The
	    // caller adds it to estimate[0].
	    return AllocProfileSupport.getAllocatedBytes() - alloc;
	}

	private void evbelix_check_actor1(S1__S1_L2__S1_S2__S2_Test[] ss,
                                      LLL_Result[] rs,
                                      int strideSize) {
	    for (int i = 0; i < strideSize; i++) {
		ss[i].actor1();
	    }
	}

	@Override
	public void purge() {
	    ss = null;
	    rs = null;
	}
    }

    /**
     * Like the actor1 trial thread, but this actor is the only one that takes a result, so it
     * pairs ss[i] with rs[i].
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
	S1__S1_L2__S1_S2__S2_Test[] ss;
	LLL_Result[] rs;
	int strideSize;

	public EvbelixThread_ResourceCheck_actor2(S1__S1_L2__S1_S2__S2_Test[] ss,
                                      LLL_Result[] rs,
                                      int strideSize) {
	    super("EvbelixThread_ResourceCheck_actor2");
	    this.ss = ss;
	    this.rs = rs;
	    this.strideSize = strideSize;
	}

	@Override
	public long internalRun() {
	    long alloc = AllocProfileSupport.getAllocatedBytes();
	    evbelix_check_actor2(ss, rs, strideSize);
	    return AllocProfileSupport.getAllocatedBytes() - alloc;
	}

	private void evbelix_check_actor2(S1__S1_L2__S1_S2__S2_Test[] ss,
                                      LLL_Result[] rs,
                                      int strideSize) {
	    for (int i = 0; i < strideSize; i++) {
		ss[i].actor2(rs[i]);
	    }
	}

	@Override
	public void purge() {
	    ss = null;
	    rs = null;
	}
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
	S1__S1_L2__S1_S2__S2_Test[] ss;
	LLL_Result[] rs;
	int strideSize;

	public EvbelixThread_ResourceCheck_actor3(S1__S1_L2__S1_S2__S2_Test[] ss,
                                      LLL_Result[] rs,
                                      int strideSize) {
	    super("EvbelixThread_ResourceCheck_actor3");
	    this.ss = ss;
	    this.rs = rs;
	    this.strideSize = strideSize;
	}

	@Override
	public long internalRun() {
	    long alloc = AllocProfileSupport.getAllocatedBytes();
	    evbelix_check_actor3(ss, rs, strideSize);
	    return AllocProfileSupport.getAllocatedBytes() - alloc;
	}

	private void evbelix_check_actor3(S1__S1_L2__S1_S2__S2_Test[] ss,
                                      LLL_Result[] rs,
                                      int strideSize) {
	    for (int i = 0; i < strideSize; i++) {
		ss[i].actor3();
	    }
	}

	@Override
	public void purge() {
	    ss = null;
	    rs = null;
	}
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
	S1__S1_L2__S1_S2__S2_Test[] ss;
	LLL_Result[] rs;
	int strideSize;

	public EvbelixThread_ResourceCheck_actor4(S1__S1_L2__S1_S2__S2_Test[] ss,
                                      LLL_Result[] rs,
                                      int strideSize) {
	    super("EvbelixThread_ResourceCheck_actor4");
	    this.ss = ss;
	    this.rs = rs;
	    this.strideSize = strideSize;
	}

	@Override
	public long internalRun() {
	    long alloc = AllocProfileSupport.getAllocatedBytes();
	    evbelix_check_actor4(ss, rs, strideSize);
	    return AllocProfileSupport.getAllocatedBytes() - alloc;
	}

	private void evbelix_check_actor4(S1__S1_L2__S1_S2__S2_Test[] ss,
                                      LLL_Result[] rs,
                                      int strideSize) {
	    for (int i = 0; i < strideSize; i++) {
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
     * Measures one trial run of a given stride size. It adds allocated bytes to estimate[0] and
     * elapsed nanoseconds to estimate[1], and records each trial outcome into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

	final Counter<LLL_Result> counter;

	public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
	}

	@Override
	public void runWith(int strideSize, long[] estimate) {
	    long enterTime = System.nanoTime();
	    long enterAlloc = AllocProfileSupport.getAllocatedBytes();
	    S1__S1_L2__S1_S2__S2_Test[] ss = new S1__S1_L2__S1_S2__S2_Test[strideSize];
	    LLL_Result[] rs = new LLL_Result[strideSize];
	    // Each slot gets its own fresh test instance and result. For a strideSize of 50, this
	    // builds 50 pairs, and each of the four threads walks all 50.
	    for (int i = 0; i < strideSize; i++) {
		S1__S1_L2__S1_S2__S2_Test s1 = new S1__S1_L2__S1_S2__S2_Test();
		LLL_Result r = new LLL_Result();
		rs[i] = r;
		ss[i] = s1;
	    }
	  LongThread t1 =  new EvbelixThread_ResourceCheck_actor1(ss, rs, strideSize);
	  LongThread t2 =  new EvbelixThread_ResourceCheck_actor2(ss, rs, strideSize);
	  LongThread t3 =  new EvbelixThread_ResourceCheck_actor3(ss, rs, strideSize);
	  LongThread t4 =  new EvbelixThread_ResourceCheck_actor4(ss, rs, strideSize);
	t1.start();
	t2.start();
	t3.start();
	t4.start();
	// If a join is interrupted, that thread's allocation figure is not added and the thread is not
	// purged. The estimate continues with the remaining threads.
	try {
	    t1.join();
	    estimate[0] += t1.result();
	    t1.purge();
	} catch (InterruptedException e) {
	    // quietly do nothing
	}
	try {
	    t2.join();
	    estimate[0] += t2.result();
	    t2.purge();
	} catch (InterruptedException e) {
	    // quietly do nothing
	}
	try {
	    t3.join();
	    estimate[0] += t3.result();
	    t3.purge();
	} catch (InterruptedException e) {
	    // quietly do nothing
	}
	try {
	    t4.join();
	    estimate[0] += t4.result();
	    t4.purge();
	} catch (InterruptedException e) {
	    // quietly do nothing
	}
	    // Scoring happens only after all joins, so every arbiter call sees the writes made by all
	    // four actors.
	    for (int i = 0; i < strideSize; i++) {
               S1__S1_L2__S1_S2__S2_Test s1 = ss[i];
               s1.arbiter(rs[i]);
            }
            for (LLL_Result r : rs) {
                counter.record(r, 1);
            }
	    long exitTime = System.nanoTime();
	    long exitAlloc = AllocProfileSupport.getAllocatedBytes();
	    // estimate[0] therefore holds the sum of the four per-thread figures plus the whole-run
	    // difference measured here. Both counts accumulate across calls, because the arrays are
	    // added to rather than overwritten.
	    estimate[0] += exitAlloc - enterAlloc;
	    estimate[1] += exitTime - enterTime;
	}
    }

    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
	// Any runWith calls made through adjustStrideCount record their outcomes into the same counter
	// passed to sanityCheck.
	ResourceEstimator estimator = new TestResourceEstimator(counter);
	config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        int strideSize = config.strideSize;
        int strides = config.strideCount;
        // For example, a strideSize of 100 and a strideCount of 10 give 1000 instance and result
        // pairs. All four workers share these pairs and process them in strides of 100.
        int totalSize = strideSize * strides;

	S1__S1_L2__S1_S2__S2_Test[] ss = new S1__S1_L2__S1_S2__S2_Test[totalSize];
	LLL_Result[] rs= new LLL_Result[totalSize];


        for (int i = 0; i < totalSize; i++) {
	    ss[i] = new S1__S1_L2__S1_S2__S2_Test();
	    rs[i] = new LLL_Result();
	}

	// The first WorkerSync is built with stopping false and a party count of 4, matching the four
	// threads added below. The end of the run can therefore only be seen through a later
	// WorkerSync built from control.stopping.
	workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
	control.stopping = false;
        // Binding is best effort. If tryBind fails, the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

	ArrayList<CounterThread<LLL_Result>> result = new ArrayList<>(4);
	// The single-instance argument is passed as null. The workers only use the arrays.
	result.add(new EvbelixThread_actor1(ss, rs, null));
	result.add(new EvbelixThread_actor2(ss, rs, null));
	result.add(new EvbelixThread_actor3(ss, rs, null));
	result.add(new EvbelixThread_actor4(ss, rs, null));

	for (CounterThread<LLL_Result> t : result) {
	    t.start();
	}

	// When time is not positive there is no sleep, and stopping is set right after the threads
	// start.
	if (config.time > 0) {
	    try {
		TimeUnit.MILLISECONDS.sleep(config.time);
	    } catch (InterruptedException e) {
		// do nothing, interrupted
	    }
	}
	// Workers never read this flag directly. It reaches them when a worker builds the next
	// WorkerSync from control.stopping.
	control.stopping = true;

	// The threads are still running when they are returned. Their counters come from internalRun
	// after each one leaves its loop.
	return result;
    }




/**
 * Final scoring for one worker. It runs the arbiter on each pair in the worker's slice and records
 * the outcome, with no reset because no further pass follows.
 */
public static void evbelix_ni_consume_final(Counter<LLL_Result> counter,
    S1__S1_L2__S1_S2__S2_Test[] ss,
    LLL_Result[] rs,
    S1__S1_L2__S1_S2__S2_Test s,
    int totalSize,
    int id) {
    // The slices for ids 0 to 3 tile the arrays without gaps or overlap. For example, with a
    // totalSize of 10, id 0 takes 0 to 2, id 1 takes 2 to 5, id 2 takes 5 to 7 and id 3 takes 7 to
    // 10.
    int from = id * totalSize / 4;
    int to = (id + 1) * totalSize / 4;
    for (int i = from; i < to; i++) {
        LLL_Result result = rs[i];
        S1__S1_L2__S1_S2__S2_Test s1 = ss[i];
        s1.arbiter(result);
        counter.record(result, 1);
    }
}

/**
 * Scores the worker's slice like the final variant, then clears the instance fields and result
 * fields. The same objects then start the next pass from nulls.
 */
public static void evbelix_consume_reinit(Counter<LLL_Result> counter,
    S1__S1_L2__S1_S2__S2_Test[] ss,
    LLL_Result[] rs,
    S1__S1_L2__S1_S2__S2_Test s,
    int totalSize,
    int id) {
    int from = id * totalSize / 4;
    int to = (id + 1) * totalSize / 4;
    for (int i = from; i < to; i++) {
        LLL_Result result = rs[i];
        S1__S1_L2__S1_S2__S2_Test s1 = ss[i];
        s1.arbiter(result);

        // State cleanup
        
        s1.x1 = null;
        s1.x2 = null;
        
        // The result fields are cleared only after record is called, so the call sees the values
        // the actors and arbiter left.
        counter.record(result, 1);

        result.r1 = null;
        result.r2 = null;
        result.r3 = null;
    }
}

/**
 * Worker that runs actor1 over every instance and owns slice 0 for scoring.
 */
public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        S1__S1_L2__S1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L2__S1_S2__S2_Test s;

	public EvbelixThread_actor1(S1__S1_L2__S1_S2__S2_Test[] ss,
                LLL_Result[] rs,
                S1__S1_L2__S1_S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
        return evbelix_iteration_actor1();
     }

	/**
	 * Each pass runs actor1 over all strides, checking in after each stride. The pass then ends
	 * either with a final scoring or with a reset of the worker's slice and a WorkerSync handover.
	 */
	private Counter<LLL_Result> evbelix_iteration_actor1() {
        int totalSize = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;
        Counter<LLL_Result> counter = new Counter();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[0]);
        }
        while (true) {
            // The instance is read once per pass, so a replacement made by another worker takes
            // effect only from the next pass.
            WorkerSync sync = workerSync; // volatile read
            int tick = 0;
            // tick grows by 4 per stride, the party count given to WorkerSync. All four workers
            // pass the same sequence of values, such as 4, 8 and 12 for three strides.
            for (int g = 0; g < totalSize; g += strideSize) {
                evbelix_stride_actor1(g, g + strideSize);
                tick += 4;
                sync.awaitCheckpoint(tick);
            }

            // The stopping flag belongs to this pass's WorkerSync, so all four workers read the
            // same value and all take the same branch.
            boolean stopping = sync.stopping;
            if (stopping) {
                evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 0);
                break;
		}

            // Each worker resets only its own quarter. No two workers write to the same pair here.
            evbelix_consume_reinit(counter, ss, rs, s, totalSize, 0);
            // Only the worker that wins tryStartUpdate builds the next WorkerSync. Every worker
            // still calls postUpdate.
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        return counter;
    }

    /**
     * Runs actor1 on the instances in the range from inclusive to to exclusive. Every worker is
     * given the same ranges as the others.
     */
    private void evbelix_stride_actor1(int from, int to) {
        S1__S1_L2__S1_S2__S2_Test[] ss = this.ss;
        LLL_Result[] rs = this.rs;
        for (int i = from; i < to; i++) {
            S1__S1_L2__S1_S2__S2_Test s1 = ss[i];
		s1.actor1();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
        s = null;
    }

}


/**
 * Worker that runs actor2 and owns slice 1 for scoring. It is the only worker that passes a result
 * object to its actor.
 */
public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        S1__S1_L2__S1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L2__S1_S2__S2_Test s;

	public EvbelixThread_actor2(S1__S1_L2__S1_S2__S2_Test[] ss,
                LLL_Result[] rs,
                S1__S1_L2__S1_S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
        return evbelix_iteration_actor2();
     }

	private Counter<LLL_Result> evbelix_iteration_actor2() {
        int totalSize = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;
        Counter<LLL_Result> counter = new Counter();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
        }
        while (true) {
            WorkerSync sync = workerSync; // volatile read
            int tick = 0;
            for (int g = 0; g < totalSize; g += strideSize) {
                evbelix_stride_actor2(g, g + strideSize);
                tick += 4;
                sync.awaitCheckpoint(tick);
            }

            boolean stopping = sync.stopping;
            if (stopping) {
                // id 1 selects the second quarter of the arrays. It must match the id passed to
                // evbelix_consume_reinit.
                evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 1);
                break;
	}

            evbelix_consume_reinit(counter, ss, rs, s, totalSize, 1);
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        return counter;
    }

    /**
     * Actor2 receives rs[i] alongside ss[i], so the result for each instance is written here
     * before the arbiter completes it.
     */
    private void evbelix_stride_actor2(int from, int to) {
        S1__S1_L2__S1_S2__S2_Test[] ss = this.ss;
        LLL_Result[] rs = this.rs;
        for (int i = from; i < to; i++) {
            S1__S1_L2__S1_S2__S2_Test s1 = ss[i];
        LLL_Result lll_actual = rs[i];
	int returned = lll_actual.evbelix_trap;
		s1.actor2(rs[i]);
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
        s = null;
    }

}


/**
 * Worker that runs actor3 over every instance and owns slice 2 for scoring.
 */
public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        S1__S1_L2__S1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L2__S1_S2__S2_Test s;

	public EvbelixThread_actor3(S1__S1_L2__S1_S2__S2_Test[] ss,
                LLL_Result[] rs,
                S1__S1_L2__S1_S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
        return evbelix_iteration_actor3();
     }

	private Counter<LLL_Result> evbelix_iteration_actor3() {
        int totalSize = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;
        Counter<LLL_Result> counter = new Counter();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
        }
        while (true) {
            WorkerSync sync = workerSync; // volatile read
            int tick = 0;
            for (int g = 0; g < totalSize; g += strideSize) {
                evbelix_stride_actor3(g, g + strideSize);
                tick += 4;
                sync.awaitCheckpoint(tick);
            }

            boolean stopping = sync.stopping;
            if (stopping) {
                evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 2);
                break;
	}

            evbelix_consume_reinit(counter, ss, rs, s, totalSize, 2);
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        return counter;
    }

    private void evbelix_stride_actor3(int from, int to) {
        S1__S1_L2__S1_S2__S2_Test[] ss = this.ss;
        LLL_Result[] rs = this.rs;
        for (int i = from; i < to; i++) {
            S1__S1_L2__S1_S2__S2_Test s1 = ss[i];
		s1.actor3();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
        s = null;
    }

}


/**
 * Worker that runs actor4 over every instance and owns slice 3 for scoring, the final quarter of
 * the arrays.
 */
public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        S1__S1_L2__S1_S2__S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L2__S1_S2__S2_Test s;

	public EvbelixThread_actor4(S1__S1_L2__S1_S2__S2_Test[] ss,
                LLL_Result[] rs,
                S1__S1_L2__S1_S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
        return evbelix_iteration_actor4();
     }

	private Counter<LLL_Result> evbelix_iteration_actor4() {
        int totalSize = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;
        Counter<LLL_Result> counter = new Counter();
        if (config.localAffinity) {
            // Index 3 of localAffinityMap belongs to this worker. Indices 0 to 2 are used by the
            // actor1, actor2 and actor3 workers.
            AffinitySupport.bind(config.localAffinityMap[3]);
        }
        while (true) {
            WorkerSync sync = workerSync; // volatile read
            int tick = 0;
            for (int g = 0; g < totalSize; g += strideSize) {
                evbelix_stride_actor4(g, g + strideSize);
                tick += 4;
                sync.awaitCheckpoint(tick);
            }

            boolean stopping = sync.stopping;
            if (stopping) {
                evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 3);
                break;
	}

            evbelix_consume_reinit(counter, ss, rs, s, totalSize, 3);
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        return counter;
    }

    private void evbelix_stride_actor4(int from, int to) {
        S1__S1_L2__S1_S2__S2_Test[] ss = this.ss;
        LLL_Result[] rs = this.rs;
        for (int i = from; i < to; i++) {
            S1__S1_L2__S1_S2__S2_Test s1 = ss[i];
		s1.actor4();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
        s = null;
    }

}

    /**
     * The config passed here supplies the stride sizes, time, affinity settings and spin style
     * read throughout the runner.
     */
    public S1__S1_L2__S1_S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
}
