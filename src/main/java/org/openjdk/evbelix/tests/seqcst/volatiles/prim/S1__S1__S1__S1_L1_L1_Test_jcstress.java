/*
 * Runs a four-actor concurrency test over instances of S1__S1__S1__S1_L1_L1_Test and tallies each
 * instance's III_Result into counters. sanityCheck first runs the four actors once on a single
 * instance so exceptions surface. It then runs them over arrays to measure allocation and time,
 * and hands that estimator to the config to adjust the stride count. internalRun builds strideSize
 * * strideCount instances, starts four CounterThread workers that sweep the shared arrays stride
 * by stride behind a WorkerSync barrier, sleeps for the configured time and raises
 * control.stopping. At the end of each round every worker arbitrates, records and resets its own
 * quarter of the arrays, and one winner installs the next WorkerSync, which carries the stop flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

public final class S1__S1__S1__S1_L1_L1_Test_jcstress extends Runner<III_Result> {

    /**
     * Volatile because workers replace it between rounds from their own threads, and every worker
     * must read the newest barrier when it starts a round.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1__S1_L1_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception thrown by any actor propagates out of sanityCheck
     * before the stride count is adjusted.
     */
    @Override
    public void sanityCheck(final org.openjdk.evbelix.util.Counter<III_Result> counter) throws Throwable {
evbelix_sanityCheck_API(counter);
evbelix_sanityCheck_Resource(counter);
    }

/**
 * Runs actor1 once on the shared instance; purge drops the references so the joined thread no
 * longer keeps the instance or result reachable.
 */
private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    S1__S1__S1__S1_L1_L1_Test t;
    S1__S1__S1__S1_L1_L1_Test s;
    III_Result r;

    public EvbelixThread_APICheck_actor1(S1__S1__S1__S1_L1_L1_Test t, S1__S1__S1__S1_L1_L1_Test s, III_Result r) {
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
}private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    S1__S1__S1__S1_L1_L1_Test t;
    S1__S1__S1__S1_L1_L1_Test s;
    III_Result r;

    public EvbelixThread_APICheck_actor2(S1__S1__S1__S1_L1_L1_Test t, S1__S1__S1__S1_L1_L1_Test s, III_Result r) {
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
}private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    S1__S1__S1__S1_L1_L1_Test t;
    S1__S1__S1__S1_L1_L1_Test s;
    III_Result r;

    public EvbelixThread_APICheck_actor3(S1__S1__S1__S1_L1_L1_Test t, S1__S1__S1__S1_L1_L1_Test s, III_Result r) {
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
}private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    S1__S1__S1__S1_L1_L1_Test t;
    S1__S1__S1__S1_L1_L1_Test s;
    III_Result r;

    public EvbelixThread_APICheck_actor4(S1__S1__S1__S1_L1_L1_Test t, S1__S1__S1__S1_L1_L1_Test s, III_Result r) {
        super("EvbelixThread_APICheck_actor4");
        this.t = t;
        this.s = s;
        this.r = r;
    }

    @Override
    public void internalRun() {
        // actor4 is the only actor handed the III_Result; the other three act on the instance
        // alone.
        s.actor4(r);
    }

    @Override
    public void purge() {
        t = null;
        s = null;
        r = null;
    }
}

/**
 * Single-shot check: one fresh instance and one result are shared by four freshly started threads,
 * so an exception in any actor is rethrown here instead of staying inside a worker.
 */
private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<III_Result> counter) throws Throwable {
    S1__S1__S1__S1_L1_L1_Test s;
    III_Result r;
    VoidThread tActor1;
    VoidThread tActor2;
    VoidThread tActor3;
    VoidThread tActor4;

    s = new S1__S1__S1__S1_L1_L1_Test();
    r = new III_Result();
    tActor1 = new EvbelixThread_APICheck_actor1(null, s, r);
    tActor2 = new EvbelixThread_APICheck_actor2(null, s, r);
    tActor3 = new EvbelixThread_APICheck_actor3(null, s, r);
    tActor4 = new EvbelixThread_APICheck_actor4(null, s, r);

    // All four start before any join, so the actors can run at the same time on the same instance.
    tActor1.start();
    tActor2.start();
    tActor3.start();
    tActor4.start();

    // Joins happen in actor order, and the first stored throwable found is thrown at once, leaving
    // any later threads unjoined and unpurged.
    tActor1.join();
    if (tActor1.throwable() != null) { throw tActor1.throwable(); }
    tActor1.purge();

    tActor2.join();
    if (tActor2.throwable() != null) { throw tActor2.throwable(); }
    tActor2.purge();

    tActor3.join();
    if (tActor3.throwable() != null) { throw tActor3.throwable(); }
    tActor3.purge();

    tActor4.join();
    if (tActor4.throwable() != null) { throw tActor4.throwable(); }
    tActor4.purge();

    // arbiter runs only after all four joins, so every actor has finished with the instance; the
    // single outcome is recorded with count 1.
    s.arbiter(r);
    counter.record(r, 1);
}
/**
 * Runs actor1 over every instance in the shared array and returns the difference between the
 * allocation readings taken around that loop, which runWith adds to its allocation total.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    S1__S1__S1__S1_L1_L1_Test[] ss;
    III_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long sum = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor1(this.ss, this.rs, this.size);
        sum = AllocProfileSupport.getAllocatedBytes() - sum;
        return sum;
    }

    /**
     * Visits indices 0 to size-1 in order, so size must not exceed the length of ss.
     */
    private void evbelix_check_actor1(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            ss[i].actor1();
        }
    }

    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
    }
}
private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    S1__S1__S1__S1_L1_L1_Test[] ss;
    III_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long sum = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor2(this.ss, this.rs, this.size);
        sum = AllocProfileSupport.getAllocatedBytes() - sum;
        return sum;
    }

    private void evbelix_check_actor2(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            ss[i].actor2();
        }
    }

    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
    }
}
private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    S1__S1__S1__S1_L1_L1_Test[] ss;
    III_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor3");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long sum = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor3(this.ss, this.rs, this.size);
        sum = AllocProfileSupport.getAllocatedBytes() - sum;
        return sum;
    }

    private void evbelix_check_actor3(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            ss[i].actor3();
        }
    }

    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
    }
}
private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    S1__S1__S1__S1_L1_L1_Test[] ss;
    III_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor4(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor4");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long sum = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor4(this.ss, this.rs, this.size);
        sum = AllocProfileSupport.getAllocatedBytes() - sum;
        return sum;
    }

    private void evbelix_check_actor4(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            // Unlike the other three, actor4 receives the result at the same index, so instance i
            // and result i stay paired for the arbiter pass in runWith.
            ss[i].actor4(rs[i]);
        }
    }

    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
    }
}

/**
 * Estimates the cost of one run of a given size: results[0] collects allocated bytes and
 * results[1] elapsed nanoseconds, both added to rather than overwritten, so repeated calls
 * accumulate.
 */
private static class TestResourceEstimator implements ResourceEstimator {
    final org.openjdk.evbelix.util.Counter<III_Result> counter;

    public TestResourceEstimator(org.openjdk.evbelix.util.Counter<III_Result> counter) {
        this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] results) {
        long startTime = System.nanoTime();
        // Both readings are taken before the arrays are built, so the instance and result
        // allocations count toward the totals.
        long startAlloc = AllocProfileSupport.getAllocatedBytes();
        // One fresh instance and one fresh result per index; every index is then worked on by all
        // four actor threads at once.
        S1__S1__S1__S1_L1_L1_Test[] ss = new S1__S1__S1__S1_L1_L1_Test[size];
III_Result[] rs = new III_Result[size];
for (int c = 0; c < size; c++) {
    S1__S1__S1__S1_L1_L1_Test s = new S1__S1__S1__S1_L1_L1_Test();
    III_Result r = new III_Result();
    ss[c] = s;
    rs[c] = r;
}
EvbelixThread_ResourceCheck_actor1 actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
EvbelixThread_ResourceCheck_actor2 actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
EvbelixThread_ResourceCheck_actor3 actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
EvbelixThread_ResourceCheck_actor4 actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
actor1.start();
actor2.start();
actor3.start();
actor4.start();

// Each thread's allocation delta is added to results[0] after its join; if the join is
// interrupted, that delta is not added and the thread is not purged, and the method carries on
// with the next thread.
try {
    actor1.join();
    results[0] += actor1.result();
    actor1.purge();
} catch (InterruptedException ie) {
    // skip
}

try {
    actor2.join();
    results[0] += actor2.result();
    actor2.purge();
} catch (InterruptedException ie) {
    // skip
}

try {
    actor3.join();
    results[0] += actor3.result();
    actor3.purge();
} catch (InterruptedException ie) {
    // skip
}

try {
    actor4.join();
    results[0] += actor4.result();
    actor4.purge();
} catch (InterruptedException ie) {
    // skip
}

// After the join attempts, every instance is arbitrated and each of the size results is recorded
// with count 1.
for (int c = 0; c < size; c++) {
    ss[c].arbiter(rs[c]);
}
for (int c = 0; c < size; c++) {
    counter.record(rs[c], 1);
}

        long stopTime = System.nanoTime();
        long stopAlloc = AllocProfileSupport.getAllocatedBytes();

        // results[0] gets the whole-run delta on top of the per-thread deltas added above, and
        // results[1] the wall-clock time from before allocation to after recording. For example,
        // per-thread deltas of 100, 120, 90 and 110 plus a whole-run delta of 5000 leave
        // results[0] larger by 5420.
        results[0] += (stopAlloc - startAlloc);
        results[1] += (stopTime - startTime);
    }
}

    /**
     * Any outcomes that runWith records while the config adjusts the stride count go into the same
     * counter as the API check's outcome.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<III_Result> counter) throws Throwable {
        org.openjdk.evbelix.infra.runners.ResourceEstimator est = new TestResourceEstimator(counter);
config.adjustStrideCount(est);
    }
@Override
public ArrayList<CounterThread<III_Result>> internalRun() {
    // Every worker derives size again from the same config fields, so strideSize and strideCount
    // must stay as they are while the workers run; strideSize 10 and strideCount 3 give 30
    // instances.
    int size = config.strideSize * config.strideCount;

    S1__S1__S1__S1_L1_L1_Test[] ss = new S1__S1__S1__S1_L1_L1_Test[size];
III_Result[] rs = new III_Result[size];
for (int c = 0; c < size; c++) {
    S1__S1__S1__S1_L1_L1_Test s = new S1__S1__S1__S1_L1_L1_Test();
    III_Result r = new III_Result();
    ss[c] = s;
    rs[c] = r;
}

    // The first barrier is built with its stop flag false, so every worker completes at least one
    // full round and one reinit pass, even if control.stopping is raised right away.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    // Cleared before any worker starts, so a raised flag left from a previous call cannot reach
    // the barrier installed after the first round.
    control.stopping = false;

    // Binding failures are ignored here; when localAffinity is set, each worker still binds itself
    // through localAffinityMap.
    if (config.localAffinity) {
        try {
            AffinitySupport.tryBind();
        } catch (Exception e) {
            // allowed
        }
    }

    // List order matches the worker index: actor1 to actor4 use slice and affinity index 0 to 3.
    // The final-instance argument is null for all four.
    ArrayList<CounterThread<III_Result>> list = new ArrayList<CounterThread<III_Result>>(4);
list.add(new EvbelixThread_actor1(ss, rs, null));
list.add(new EvbelixThread_actor2(ss, rs, null));
list.add(new EvbelixThread_actor3(ss, rs, null));
list.add(new EvbelixThread_actor4(ss, rs, null));

    for (CounterThread<III_Result> t : list) {
        t.start();
    }

    // A config.time of zero or less skips the sleep, so stopping is raised as soon as the threads
    // have started; an interrupt only cuts the sleep short.
    if (config.time > 0) {
        try {
            TimeUnit.MILLISECONDS.sleep(config.time);
        } catch (InterruptedException e) {
            // allowed
        }
    }
    // Workers never read this flag directly; it reaches them only when the next round's WorkerSync
    // is built from it, so they stop at a round boundary, not in the middle of a stride.
    control.stopping = true;
    // The returned threads may still be running their current rounds.
    return list;
}
    /**
     * Final pass for worker tid: arbitrates and records its quarter of the arrays without
     * resetting anything, since no further round reuses those instances.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<III_Result> consumer, S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, S1__S1__S1__S1_L1_L1_Test sFinal, int size, int tid) {
        S1__S1__S1__S1_L1_L1_Test s;
III_Result r;

        // Integer division splits size into four contiguous slices that together cover each index
        // exactly once. For size 30, tid 0 gets 0-6, tid 1 gets 7-14, tid 2 gets 15-21 and tid 3
        // gets 22-29.
        int pos = (tid + 0) * size / 4;
        int newPos = (tid + 1) * size / 4;
        for (int c = pos; c < newPos; c++) {
            r = rs[c];

            s = ss[c];
            s.arbiter(r);

            consumer.record(r, 1);
        }
    }
    /**
     * Per-round pass for worker tid over the same quarter: arbitrate, record, then zero the state
     * so the next round's actors start from the initial values.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<III_Result> consumer, S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, S1__S1__S1__S1_L1_L1_Test sFinal, int size, int tid) {
        S1__S1__S1__S1_L1_L1_Test s;
III_Result r;

        int pos = (tid + 0) * size / 4;
        int newPos = (tid + 1) * size / 4;
        for (int c = pos; c < newPos; c++) {
            r = rs[c];

            s = ss[c];
            s.arbiter(r);
            // Reset only after arbiter has read the instance; without it the next round's actors
            // would start from this round's final x1.
            s.x1 = 0;

            consumer.record(r, 1);

            // The result fields are cleared only after record, so the recorded outcome carries
            // this round's values and the next round starts from zeroed fields.
            r.r1 = 0;
r.r2 = 0;
r.r3 = 0;
        }
    }
/**
 * Inner, not static, because it reads the enclosing runner's config, control and workerSync. It
 * runs actor1 across all strides each round and, once the run stops, returns its counter of
 * recorded outcomes.
 */
public class EvbelixThread_actor1 extends CounterThread<III_Result> {
    S1__S1__S1__S1_L1_L1_Test[] ss;
    III_Result[] rs;
    S1__S1__S1__S1_L1_L1_Test sFinal;
    public EvbelixThread_actor1(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, S1__S1__S1__S1_L1_L1_Test sFinal) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.sFinal = sFinal;
    }

    @Override
    public Counter<III_Result> internalRun() {
        return evbelix_iteration_actor1();
    }

    private Counter<III_Result> evbelix_iteration_actor1() {
        // These must match the array length built in internalRun; strideSize 10 and strideCount 3
        // give three strides per round.
        int size = config.strideSize * config.strideCount;
        int stride = config.strideSize;

        Counter<III_Result> lastConsumer = new Counter<III_Result>();

        // Pins this worker to map entry 0 before the first round; the other workers use entries 1
        // to 3.
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[0]);
        }

        while (true) {
            // Read once per round, so all strides and the stop test below use the same barrier
            // even after another worker has installed the next one.
            WorkerSync sync = workerSync;
            int checkpoint = 0;
            for (int pos = 0; pos < size; pos += stride) {
                int newPos = pos + stride;

                evbelix_stride_actor1(pos, newPos);

                // The checkpoint grows by 4, the worker count, after each stride; with three
                // strides this worker waits at 4, 8 and 12, the same sequence every worker passes.
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }

            // stop the test if instructed
            if (sync.stopping) {
                // On the stop round the worker arbitrates and records its quarter one last time
                // and leaves without joining the barrier update; the four quarters together cover
                // every instance.
                evbelix_ni_consume_final(lastConsumer, ss, rs, this.sFinal, size, 0);
                break;
            }

            // Consume all items we have completed.
evbelix_consume_reinit(lastConsumer, ss, rs, this.sFinal, size, 0);

            // move to next round; the thread that wins the update
            // installs the sync for the next round
            if (sync.tryStartUpdate()) {
                // Only the winner of tryStartUpdate builds the next barrier, and it copies
                // control.stopping at that moment; the others go straight to postUpdate.
                workerSync = new WorkerSync(control.stopping, 4 , config.spinLoopStyle);
            }

            // Every worker, winner or not, calls postUpdate on the old barrier before looping back
            // to read workerSync again.
            sync.postUpdate();
        }
        return lastConsumer;
    }

    /**
     * Runs actor1 on indices pos to newPos-1; the array field is copied into a local before the
     * loop.
     */
    private void evbelix_stride_actor1(int pos, int newPos) {
        S1__S1__S1__S1_L1_L1_Test[] ss = this.ss;
        III_Result[] rs = this.rs;
        for (int c = pos; c < newPos; c++) {
            ss[c].actor1();
        }
    }

    /**
     * Clears the array and instance references so a finished thread no longer keeps them
     * reachable.
     */
    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
        this.sFinal = null;
    }
}public class EvbelixThread_actor2 extends CounterThread<III_Result> {
    S1__S1__S1__S1_L1_L1_Test[] ss;
    III_Result[] rs;
    S1__S1__S1__S1_L1_L1_Test sFinal;
    public EvbelixThread_actor2(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, S1__S1__S1__S1_L1_L1_Test sFinal) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.sFinal = sFinal;
    }

    @Override
    public Counter<III_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    /**
     * Same round loop as actor1, bound to map entry 1 and consuming slice tid 1; only the actor
     * method and the index differ.
     */
    private Counter<III_Result> evbelix_iteration_actor2() {
        int size = config.strideSize * config.strideCount;
        int stride = config.strideSize;

        Counter<III_Result> lastConsumer = new Counter<III_Result>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
        }

        while (true) {
            WorkerSync sync = workerSync;
            int checkpoint = 0;
            for (int pos = 0; pos < size; pos += stride) {
                int newPos = pos + stride;

                evbelix_stride_actor2(pos, newPos);

                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }

            // stop the test if instructed
            if (sync.stopping) {
                evbelix_ni_consume_final(lastConsumer, ss, rs, this.sFinal, size, 1);
                break;
            }

            // Consume all items we have completed.
evbelix_consume_reinit(lastConsumer, ss, rs, this.sFinal, size, 1);

            // move to next round; the thread that wins the update
            // installs the sync for the next round
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4 , config.spinLoopStyle);
            }

            sync.postUpdate();
        }
        return lastConsumer;
    }

    private void evbelix_stride_actor2(int pos, int newPos) {
        S1__S1__S1__S1_L1_L1_Test[] ss = this.ss;
        III_Result[] rs = this.rs;
        for (int c = pos; c < newPos; c++) {
            ss[c].actor2();
        }
    }

    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
        this.sFinal = null;
    }
}public class EvbelixThread_actor3 extends CounterThread<III_Result> {
    S1__S1__S1__S1_L1_L1_Test[] ss;
    III_Result[] rs;
    S1__S1__S1__S1_L1_L1_Test sFinal;
    public EvbelixThread_actor3(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, S1__S1__S1__S1_L1_L1_Test sFinal) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.sFinal = sFinal;
    }

    @Override
    public Counter<III_Result> internalRun() {
        return evbelix_iteration_actor3();
    }

    /**
     * Same round loop again, with affinity entry 2 and slice tid 2.
     */
    private Counter<III_Result> evbelix_iteration_actor3() {
        int size = config.strideSize * config.strideCount;
        int stride = config.strideSize;

        Counter<III_Result> lastConsumer = new Counter<III_Result>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
        }

        while (true) {
            WorkerSync sync = workerSync;
            int checkpoint = 0;
            for (int pos = 0; pos < size; pos += stride) {
                int newPos = pos + stride;

                evbelix_stride_actor3(pos, newPos);

                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }

            // stop the test if instructed
            if (sync.stopping) {
                evbelix_ni_consume_final(lastConsumer, ss, rs, this.sFinal, size, 2);
                break;
            }

            // Consume all items we have completed.
evbelix_consume_reinit(lastConsumer, ss, rs, this.sFinal, size, 2);

            // move to next round; the thread that wins the update
            // installs the sync for the next round
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4 , config.spinLoopStyle);
            }

            sync.postUpdate();
        }
        return lastConsumer;
    }

    private void evbelix_stride_actor3(int pos, int newPos) {
        S1__S1__S1__S1_L1_L1_Test[] ss = this.ss;
        III_Result[] rs = this.rs;
        for (int c = pos; c < newPos; c++) {
            ss[c].actor3();
        }
    }

    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
        this.sFinal = null;
    }
}public class EvbelixThread_actor4 extends CounterThread<III_Result> {
    S1__S1__S1__S1_L1_L1_Test[] ss;
    III_Result[] rs;
    S1__S1__S1__S1_L1_L1_Test sFinal;
    public EvbelixThread_actor4(S1__S1__S1__S1_L1_L1_Test[] ss, III_Result[] rs, S1__S1__S1__S1_L1_L1_Test sFinal) {
        super("EvbelixThread_actor4");
        this.ss = ss;
        this.rs = rs;
        this.sFinal = sFinal;
    }

    @Override
    public Counter<III_Result> internalRun() {
        return evbelix_iteration_actor4();
    }

    /**
     * Same round loop with affinity entry 3 and slice tid 3; its strides differ only in passing
     * each result to actor4.
     */
    private Counter<III_Result> evbelix_iteration_actor4() {
        int size = config.strideSize * config.strideCount;
        int stride = config.strideSize;

        Counter<III_Result> lastConsumer = new Counter<III_Result>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[3]);
        }

        while (true) {
            WorkerSync sync = workerSync;
            int checkpoint = 0;
            for (int pos = 0; pos < size; pos += stride) {
                int newPos = pos + stride;

                evbelix_stride_actor4(pos, newPos);

                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }

            // stop the test if instructed
            if (sync.stopping) {
                evbelix_ni_consume_final(lastConsumer, ss, rs, this.sFinal, size, 3);
                break;
            }

            // Consume all items we have completed.
evbelix_consume_reinit(lastConsumer, ss, rs, this.sFinal, size, 3);

            // move to next round; the thread that wins the update
            // installs the sync for the next round
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4 , config.spinLoopStyle);
            }

            sync.postUpdate();
        }
        return lastConsumer;
    }

    private void evbelix_stride_actor4(int pos, int newPos) {
        S1__S1__S1__S1_L1_L1_Test[] ss = this.ss;
        III_Result[] rs = this.rs;
        for (int c = pos; c < newPos; c++) {
            // The only worker that pairs instance c with result c during strides; the other three
            // never access rs while running their actors.
            S1__S1__S1__S1_L1_L1_Test s = ss[c];
III_Result r = rs[c];
// touch the result before the actor runs
int evbelix_trap = r.evbelix_trap;
s.actor4(r);
        }
    }

    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
        this.sFinal = null;
    }
}}
