/*
 * Runs four actors concurrently over arrays of S1__S1_S1__S2__S2_S1_Test objects, then lets each
 * object's arbiter fill an LL_Result and tallies the results in a Counter. sanityCheck first runs
 * every actor once on a single object, rethrowing any actor failure, and then hands a
 * TestResourceEstimator to config.adjustStrideCount. internalRun builds strideSize × strideCount
 * test and result pairs, starts four CounterThreads, and raises control.stopping after config.time
 * milliseconds. Each worker applies its actor to every object stride by stride, meets the others
 * at WorkerSync checkpoints, and consumes one quarter of the results per round. The shared
 * volatile workerSync is replaced between rounds and carries the stop flag that ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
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
 * config and control are not declared here, so they come from Runner; the workers below read both
 * from the enclosing instance.
 */
public final class S1__S1_S1__S2__S2_S1_Test_jcstress extends Runner<LL_Result> {

    /**
     * Holds the current round's barrier. Workers read it once at the top of each round, and any
     * worker whose sync.tryStartUpdate() returns true replaces it. It is volatile so the other
     * workers see the replacement on their next read.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S1__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }


    @Override
    public void sanityCheck(Counter<LL_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an actor or arbiter that throws is
        // reported before any sizing runs start.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }


/**
 * Calls actor1 once on the shared test object. The caller reads throwable() after join to learn
 * whether the call failed.
 */
private static class EvbelixThread_APICheck_actor1 extends VoidThread {

    S1__S1_S1__S2__S2_S1_Test t;
    S1__S1_S1__S2__S2_S1_Test s;
    LL_Result r;

    public EvbelixThread_APICheck_actor1(S1__S1_S1__S2__S2_S1_Test t, S1__S1_S1__S2__S2_S1_Test s, LL_Result r) {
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
        // Drops the references once the thread has been joined, so the finished thread object no
        // longer holds the test or the result.
        t = null;
        s = null;
        r = null;
    }

}

/**
 * Same as the actor1 check thread, but it calls actor2.
 */
private static class EvbelixThread_APICheck_actor2 extends VoidThread {

    S1__S1_S1__S2__S2_S1_Test t;
    S1__S1_S1__S2__S2_S1_Test s;
    LL_Result r;

    public EvbelixThread_APICheck_actor2(S1__S1_S1__S2__S2_S1_Test t, S1__S1_S1__S2__S2_S1_Test s, LL_Result r) {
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
 * Same as the actor1 check thread, but it calls actor3.
 */
private static class EvbelixThread_APICheck_actor3 extends VoidThread {

    S1__S1_S1__S2__S2_S1_Test t;
    S1__S1_S1__S2__S2_S1_Test s;
    LL_Result r;

    public EvbelixThread_APICheck_actor3(S1__S1_S1__S2__S2_S1_Test t, S1__S1_S1__S2__S2_S1_Test s, LL_Result r) {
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
 * Same as the actor1 check thread, but it calls actor4.
 */
private static class EvbelixThread_APICheck_actor4 extends VoidThread {

    S1__S1_S1__S2__S2_S1_Test t;
    S1__S1_S1__S2__S2_S1_Test s;
    LL_Result r;

    public EvbelixThread_APICheck_actor4(S1__S1_S1__S2__S2_S1_Test t, S1__S1_S1__S2__S2_S1_Test s, LL_Result r) {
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
 * All four threads are started before any is joined, so the actors can overlap on the one object.
 * Each join is followed at once by a rethrow of that thread's throwable, so the first failure
 * found in join order ends the check.
 */
private void evbelix_sanityCheck_API(Counter<LL_Result> counter) throws Throwable {
	S1__S1_S1__S2__S2_S1_Test s = new S1__S1_S1__S2__S2_S1_Test();
	LL_Result r = new LL_Result();
	VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
	VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
	VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
	VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
	t1.start();
	t2.start();
	t3.start();
	t4.start();
	t1.join();
	if (t1.throwable() != null) {
		throw t1.throwable();
	}
	t1.purge();
	t2.join();
	if (t2.throwable() != null) {
		throw t2.throwable();
	}
	t2.purge();
	t3.join();
	if (t3.throwable() != null) {
		throw t3.throwable();
	}
	t3.purge();
	t4.join();
	if (t4.throwable() != null) {
		throw t4.throwable();
	}
	t4.purge();
	// arbiter runs only after all four joins, so join's happens-before edge guarantees it sees
	// every actor's writes. The result is then recorded with a count of 1.
	s.arbiter(r);
	counter.record(r, 1);
}


/**
 * Measures the bytes allocated while actor1 runs over all size objects. internalRun returns the
 * difference between the getAllocatedBytes readings taken before and after the loop.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

    S1__S1_S1__S2__S2_S1_Test[] ss;
    LL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(S1__S1_S1__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long l = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor1(ss, rs, size);
        return AllocProfileSupport.getAllocatedBytes() - l;
    }

    /**
     * size is the full array length, so one pass reaches every object with no strides and no
     * checkpoints.
     */
    private void evbelix_check_actor1(S1__S1_S1__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
        int strideSize = size;
        for (int j = 0; j < strideSize; j++) {
                ss[j].actor1();
            }
        }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }

}

/**
 * Same as the actor1 resource thread, but it calls actor2.
 */
private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

    S1__S1_S1__S2__S2_S1_Test[] ss;
    LL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(S1__S1_S1__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long l = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor2(ss, rs, size);
        return AllocProfileSupport.getAllocatedBytes() - l;
    }

    private void evbelix_check_actor2(S1__S1_S1__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
        int strideSize = size;
        for (int j = 0; j < strideSize; j++) {
                ss[j].actor2();
            }
        }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }

}

/**
 * Same as the actor1 resource thread, but it calls actor3.
 */
private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

    S1__S1_S1__S2__S2_S1_Test[] ss;
    LL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(S1__S1_S1__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor3");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long l = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor3(ss, rs, size);
        return AllocProfileSupport.getAllocatedBytes() - l;
    }

    private void evbelix_check_actor3(S1__S1_S1__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
        int strideSize = size;
        for (int j = 0; j < strideSize; j++) {
                ss[j].actor3();
            }
        }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }

}

/**
 * Same as the actor1 resource thread, but it calls actor4.
 */
private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

    S1__S1_S1__S2__S2_S1_Test[] ss;
    LL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor4(S1__S1_S1__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor4");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long l = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor4(ss, rs, size);
        return AllocProfileSupport.getAllocatedBytes() - l;
    }

    private void evbelix_check_actor4(S1__S1_S1__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
        int strideSize = size;
        for (int j = 0; j < strideSize; j++) {
                ss[j].actor4();
            }
        }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }

}

/**
 * runWith(t, r) does one complete run over t fresh objects and adds its cost into r: bytes go into
 * r[0] and nanoseconds into r[1]. It adds to the existing values rather than storing them, so
 * repeated calls accumulate. Every result is also recorded into counter.
 */
private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<LL_Result> counter;

    public TestResourceEstimator(Counter<LL_Result> counter) {
        this.counter = counter;
    }

    @Override
    public void runWith(int t, long[] r) {
        // Both start readings are taken before the arrays are built, so the totals include
        // creating the t objects and results.
        long startTime = System.nanoTime();
        long startAlloc = AllocProfileSupport.getAllocatedBytes();

        S1__S1_S1__S2__S2_S1_Test[] ss = new S1__S1_S1__S2__S2_S1_Test[t];
        LL_Result[] rs = new LL_Result[t];

        for (int i = 0; i < t; i++) {
            S1__S1_S1__S2__S2_S1_Test s = new S1__S1_S1__S2__S2_S1_Test();
            rs[i] = new LL_Result();
            ss[i] = s;

        }
        // All four threads share the same arrays, and each one reaches every object through its
        // own actor method.
        LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, t);
        LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, t);
        LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, t);
        LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, t);

        // Start resource threads, and collect their results
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Threads are joined in start order. A worker's allocation delta is added only after its
        // join, so result() is read once that thread has ended. An interrupt during a join skips
        // both that worker's contribution and its purge.
        try {
            t1.join();
            r[0] += t1.result();
            t1.purge();
        } catch (InterruptedException e) {}
        try {
            t2.join();
            r[0] += t2.result();
            t2.purge();
        } catch (InterruptedException e) {}
        try {
            t3.join();
            r[0] += t3.result();
            t3.purge();
        } catch (InterruptedException e) {}
        try {
            t4.join();
            r[0] += t4.result();
            t4.purge();
        } catch (InterruptedException e) {}

        // Arbiters run only after every join, so each one sees the writes that all four actors
        // made to its object.
        for (int i = 0; i < t; i++) {
            ss[i].arbiter(rs[i]);
        }

        // Record results to counter
        for (int i = 0; i < t; i++) {
            counter.record(rs[i], 1);
        }

        long finishTime = System.nanoTime();
        long finishAlloc = AllocProfileSupport.getAllocatedBytes();
        // r[0] receives the workers' own deltas plus the delta read here between startAlloc and
        // finishAlloc.
        r[0] += finishAlloc - startAlloc;
        // The elapsed time covers setup, the threaded run, arbitration and recording.
        r[1] += finishTime - startTime;
    }
}

private void evbelix_sanityCheck_Resource(Counter<LL_Result> counter) throws Throwable {
    // The estimator records into the same counter passed to sanityCheck, so results from probe
    // runs end up alongside those of the API check.
    config.adjustStrideCount(new TestResourceEstimator(counter));
}

    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        // Example: strideSize 10 and strideCount 3 give 30 pairs, which every worker walks in
        // three strides of 10. All pairs are built before any worker starts.
        int total = config.strideSize * config.strideCount;
        S1__S1_S1__S2__S2_S1_Test[] ss = new S1__S1_S1__S2__S2_S1_Test[total];
        LL_Result[] rs = new LL_Result[total];

        for (int i = 0; i < total; i++) {
            ss[i] = new S1__S1_S1__S2__S2_S1_Test();
            rs[i] = new LL_Result();
        }

        // This is the first round's barrier for four workers, created with stopping false. Later
        // barriers are created by the workers themselves.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, because workers copy control.stopping into each new
        // WorkerSync they create.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // The bind is attempted on the calling thread. If it fails, that thread stays
                // unbound and the run continues.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                /* Swallow; at this point?! */
            }
        }

        ArrayList<CounterThread<LL_Result>> pool = new ArrayList<>(4);
        // Pool order matches actor ids 0 to 3. The id picks both the worker's localAffinityMap
        // slot and the quarter of results it consumes.
        pool.add(new EvbelixThread_actor1(ss, rs, null));
        pool.add(new EvbelixThread_actor2(ss, rs, null));
        pool.add(new EvbelixThread_actor3(ss, rs, null));
        pool.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LL_Result> t : pool) {
            t.start();
        }

        // With a time of 0 or less, the stop flag is raised right after the workers start. Workers
        // still finish at least the first round, because its barrier was built with stopping
        // false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                /* Swallow; at this point?! */
            }
        }
        // Workers see this flag only through the next WorkerSync one of them creates, so the round
        // in progress runs to its end first.
        control.stopping = true;

        // Returned without joining, so the workers may still be running. Each worker's counter is
        // the value its internalRun returns.
        return pool;
    }

    public static void evbelix_ni_consume_final(Counter<LL_Result> counter, S1__S1_S1__S2__S2_S1_Test[] ss, LL_Result[] rs, S1__S1_S1__S2__S2_S1_Test t, int size, int actor_id) {
        final int workerThreads = 4;
        // Integer division splits [0, size) into four contiguous slices by actor_id. Example with
        // size 30: actor 0 gets [0,7), actor 1 gets [7,15), actor 2 gets [15,22), actor 3 gets
        // [22,30). Every index is covered exactly once.
        int start = actor_id * size / workerThreads;
        int finish = (actor_id + 1) * size / workerThreads;
        for (int i = start; i < finish; i++) {
            LL_Result r = rs[i];
            // arbiter fills r from the object's state, and the pair is then recorded with count 1.
            // Nothing is reset, since this runs only after the last round.
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Unlike evbelix_ni_consume_final, this also resets the test and result objects so the same
     * arrays can be reused for another round.
     */
    public static void evbelix_consume_reinit(Counter<LL_Result> counter, S1__S1_S1__S2__S2_S1_Test[] ss, LL_Result[] rs, S1__S1_S1__S2__S2_S1_Test t, int size, int actor_id) {
        // Uses the same four-way slicing as evbelix_ni_consume_final, so each worker arbitrates
        // and resets only its own quarter and no two workers touch the same pair.
        final int workerThreads = 4;
        int start = actor_id * size / workerThreads;
        int finish = (actor_id + 1) * size / workerThreads;
        for (int i = start; i < finish; i++) {
            LL_Result r = rs[i];
            S1__S1_S1__S2__S2_S1_Test s = ss[i];
            s.arbiter(r);
            // x1 and x2 are cleared only after arbiter, so arbiter works on the values this
            // round's actors left in place.
            s.x1 = null;
s.x2 = null;
counter.record(r, 1);
            // r's fields are cleared only after counter.record has been given r, so the recording
            // uses the arbiter's values.
            r.r1 = null;
r.r2 = null;
        }
    }

/**
 * Worker for actor id 0: in each round it applies actor1 to every object in strides. As an inner
 * class it reads config, control and workerSync from the enclosing runner.
 */
public class EvbelixThread_actor1 extends CounterThread<LL_Result> {

    S1__S1_S1__S2__S2_S1_Test[] ss;
    LL_Result[] rs;
    S1__S1_S1__S2__S2_S1_Test t;

    public EvbelixThread_actor1(S1__S1_S1__S2__S2_S1_Test[] ss, LL_Result[] rs, S1__S1_S1__S2__S2_S1_Test t) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.t = t;
    }

    @Override
    public Counter<LL_Result> internalRun() {
        return evbelix_iteration_actor1();
    }

    private Counter<LL_Result> evbelix_iteration_actor1() {
        int total = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;
        Counter<LL_Result> counter = new Counter<>();

        // When local affinity is on, pins this worker to slot 0 of localAffinityMap.
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[0]);
        }
        while (true) {
            // The volatile field is read once per round. The local copy keeps this round's barrier
            // even if another worker replaces the field during the round.
            WorkerSync sync = workerSync;
            int added = 0;
            for (int i = 0; i < total; i += strideSize) {
                evbelix_stride_actor1(i, i + strideSize);
                // added equals four times the number of strides finished. With strideCount 3 it
                // passes 4, 8 and 12 to awaitCheckpoint.
                added += 4;
                sync.awaitCheckpoint(added);
            }
            // The stop check comes after the strides but before consuming. The last round's
            // results are then consumed once, without reset, by evbelix_ni_consume_final.
            if (sync.stopping) {
                break;
            }
            // Consumes and resets slice 0 only; the other three workers handle the other slices.
            evbelix_consume_reinit(counter, ss, rs, null, total, 0);

            // A worker whose tryStartUpdate returns true builds the next round's barrier and
            // copies control.stopping into it. That copy is how a stop request reaches this loop.
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            // Every worker calls postUpdate, whether or not it created the new barrier.
            sync.postUpdate();
        }
        // The last round's slice 0 is recorded once, without reset.
        evbelix_ni_consume_final(counter, ss, rs, null, total, 0);
        return counter;
    }

    private void evbelix_stride_actor1(int from, int to) {
        final S1__S1_S1__S2__S2_S1_Test[] ss = this.ss;
        final LL_Result[] rs = this.rs;
        // Applies actor1 to each object with index in [from, to).
        for (int j = from; j < to; j++) {
                ss[j].actor1();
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
 * Same round structure as EvbelixThread_actor1, but it uses actor2, affinity slot 1 and result
 * slice 1.
 */
public class EvbelixThread_actor2 extends CounterThread<LL_Result> {

    S1__S1_S1__S2__S2_S1_Test[] ss;
    LL_Result[] rs;
    S1__S1_S1__S2__S2_S1_Test t;

    public EvbelixThread_actor2(S1__S1_S1__S2__S2_S1_Test[] ss, LL_Result[] rs, S1__S1_S1__S2__S2_S1_Test t) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.t = t;
    }

    @Override
    public Counter<LL_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    private Counter<LL_Result> evbelix_iteration_actor2() {
        int total = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;
        Counter<LL_Result> counter = new Counter<>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
        }
        while (true) {
            WorkerSync sync = workerSync;
            int added = 0;
            for (int i = 0; i < total; i += strideSize) {
                evbelix_stride_actor2(i, i + strideSize);
                added += 4;
                sync.awaitCheckpoint(added);
            }
            if (sync.stopping) {
                break;
            }
            // Only slice 1 of the results is consumed and reset by this worker.
            evbelix_consume_reinit(counter, ss, rs, null, total, 1);

            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        // The last round's slice 1 is recorded without reset.
        evbelix_ni_consume_final(counter, ss, rs, null, total, 1);
        return counter;
    }

    private void evbelix_stride_actor2(int from, int to) {
        final S1__S1_S1__S2__S2_S1_Test[] ss = this.ss;
        final LL_Result[] rs = this.rs;
        for (int j = from; j < to; j++) {
                ss[j].actor2();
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
 * Same round structure as EvbelixThread_actor1, but it uses actor3, affinity slot 2 and result
 * slice 2.
 */
public class EvbelixThread_actor3 extends CounterThread<LL_Result> {

    S1__S1_S1__S2__S2_S1_Test[] ss;
    LL_Result[] rs;
    S1__S1_S1__S2__S2_S1_Test t;

    public EvbelixThread_actor3(S1__S1_S1__S2__S2_S1_Test[] ss, LL_Result[] rs, S1__S1_S1__S2__S2_S1_Test t) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.t = t;
    }

    @Override
    public Counter<LL_Result> internalRun() {
        return evbelix_iteration_actor3();
    }

    private Counter<LL_Result> evbelix_iteration_actor3() {
        int total = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;
        Counter<LL_Result> counter = new Counter<>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
        }
        while (true) {
            WorkerSync sync = workerSync;
            int added = 0;
            for (int i = 0; i < total; i += strideSize) {
                evbelix_stride_actor3(i, i + strideSize);
                added += 4;
                sync.awaitCheckpoint(added);
            }
            if (sync.stopping) {
                break;
            }
            // Only slice 2 of the results is consumed and reset by this worker.
            evbelix_consume_reinit(counter, ss, rs, null, total, 2);

            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        // The last round's slice 2 is recorded without reset.
        evbelix_ni_consume_final(counter, ss, rs, null, total, 2);
        return counter;
    }

    private void evbelix_stride_actor3(int from, int to) {
        final S1__S1_S1__S2__S2_S1_Test[] ss = this.ss;
        final LL_Result[] rs = this.rs;
        for (int j = from; j < to; j++) {
                ss[j].actor3();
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
 * Same round structure as EvbelixThread_actor1, but it uses actor4, affinity slot 3 and result
 * slice 3.
 */
public class EvbelixThread_actor4 extends CounterThread<LL_Result> {

    S1__S1_S1__S2__S2_S1_Test[] ss;
    LL_Result[] rs;
    S1__S1_S1__S2__S2_S1_Test t;

    public EvbelixThread_actor4(S1__S1_S1__S2__S2_S1_Test[] ss, LL_Result[] rs, S1__S1_S1__S2__S2_S1_Test t) {
        super("EvbelixThread_actor4");
        this.ss = ss;
        this.rs = rs;
        this.t = t;
    }

    @Override
    public Counter<LL_Result> internalRun() {
        return evbelix_iteration_actor4();
    }

    private Counter<LL_Result> evbelix_iteration_actor4() {
        int total = config.strideSize * config.strideCount;
        int strideSize = config.strideSize;
        Counter<LL_Result> counter = new Counter<>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[3]);
        }
        while (true) {
            WorkerSync sync = workerSync;
            int added = 0;
            for (int i = 0; i < total; i += strideSize) {
                evbelix_stride_actor4(i, i + strideSize);
                added += 4;
                sync.awaitCheckpoint(added);
            }
            if (sync.stopping) {
                break;
            }
            // Only slice 3 is consumed and reset here. For 30 pairs, that is indices [22,30).
            evbelix_consume_reinit(counter, ss, rs, null, total, 3);

            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        // The last round's slice 3 is recorded without reset, which completes the final round's
        // coverage across the four workers.
        evbelix_ni_consume_final(counter, ss, rs, null, total, 3);
        return counter;
    }

    private void evbelix_stride_actor4(int from, int to) {
        final S1__S1_S1__S2__S2_S1_Test[] ss = this.ss;
        final LL_Result[] rs = this.rs;
        for (int j = from; j < to; j++) {
                ss[j].actor4();
            }
        }

    @Override
    public void purge() {
        ss = null;
        rs = null;
        t = null;
    }

}

}
