/*
 * Runs a four-actor concurrency test over arrays of L1_L1_L1__S1__S2__S2_Test instances and counts
 * the IIIII_Result outcomes each instance ends with. sanityCheck first runs all four actors once
 * on one shared instance, then times a sized batch so the config can adjust its stride count.
 * internalRun builds strideSize * strideCount instances and starts one worker thread per actor.
 * Each worker sweeps the whole array stride by stride, meeting the others at WorkerSync
 * checkpoints. After every full sweep each worker applies arbiter to its quarter of the instances
 * and records the outcomes, and one worker swaps in a fresh WorkerSync until a stop is seen.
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

public final class L1_L1_L1__S1__S2__S2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Shared by all four workers and replaced after each full sweep by whichever worker wins
     * tryStartUpdate; volatile so the other workers read the new instance at the top of their next
     * sweep.
     */
    volatile WorkerSync workerSync;

    public L1_L1_L1__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-instance API check and then the resource estimate, both recording into the
     * same counter.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> results) throws Throwable {
        evbelix_sanityCheck_API(results);
        evbelix_sanityCheck_Resource(results);
    }

/**
 * Runs actor1 once in its own thread for the API check; t is only ever given null here, and actor1
 * is the only actor that takes the shared result.
 */
private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_L1_L1__S1__S2__S2_Test t;
    L1_L1_L1__S1__S2__S2_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor1(L1_L1_L1__S1__S2__S2_Test t, L1_L1_L1__S1__S2__S2_Test s, IIIII_Result r) {
        super("EvbelixThread_APICheck_actor1");
        this.t = t;
        this.s = s;
        this.r = r;
    }

    @Override
    public void internalRun() {
        s.actor1(r);
    }

    /**
     * Drops the held references after the join so the instance and result can be collected.
     */
    @Override
    public void purge() {
        t = null;
        s = null;
        r = null;
    }
}
/**
 * Runs actor2 once for the API check; the result is held only so purge can release it, since
 * actor2 takes no arguments.
 */
private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_L1_L1__S1__S2__S2_Test t;
    L1_L1_L1__S1__S2__S2_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor2(L1_L1_L1__S1__S2__S2_Test t, L1_L1_L1__S1__S2__S2_Test s, IIIII_Result r) {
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
 * Same shape as the actor2 wrapper, calling actor3 once on the shared instance.
 */
private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    L1_L1_L1__S1__S2__S2_Test t;
    L1_L1_L1__S1__S2__S2_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor3(L1_L1_L1__S1__S2__S2_Test t, L1_L1_L1__S1__S2__S2_Test s, IIIII_Result r) {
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
 * Same shape again, calling actor4 once on the shared instance.
 */
private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    L1_L1_L1__S1__S2__S2_Test t;
    L1_L1_L1__S1__S2__S2_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor4(L1_L1_L1__S1__S2__S2_Test t, L1_L1_L1__S1__S2__S2_Test s, IIIII_Result r) {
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
     * Runs each of the four actors once, concurrently, on one shared instance and result, so a
     * failure in any actor method surfaces before the timed runs start.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {


        L1_L1_L1__S1__S2__S2_Test s = new L1_L1_L1__S1__S2__S2_Test();
        IIIII_Result r = new IIIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Threads are joined in actor order, so if several actors fail, the throwable from the
        // lowest-numbered failing actor is the one rethrown, and the later threads are then
        // neither joined nor purged.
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

        // arbiter runs only after all four joins, so it sees every actor's writes; exactly one
        // outcome is recorded.
        s.arbiter(r);
        counter.record(r, 1L);


    }

/**
 * Runs actor1 over the first size instances and returns the change in
 * AllocProfileSupport.getAllocatedBytes() across the loop; the two size arrays must hold at least
 * size non-null entries.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_L1_L1__S1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        // Only the actor loop lies between the two readings, so thread start-up is kept out of the
        // byte count.
        long before = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor1(ss, rs, size);
        long after = AllocProfileSupport.getAllocatedBytes();
        return (after - before);
    }

    private void evbelix_check_actor1(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
        for (int index = 0; index < size; index++) {
            ss[index].actor1(rs[index]);
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}
/**
 * Same measurement as the actor1 variant, but actor2 takes no result, so rs is held only for
 * purge.
 */
private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_L1_L1__S1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long before = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor2(ss, rs, size);
        long after = AllocProfileSupport.getAllocatedBytes();
        return (after - before);
    }

    private void evbelix_check_actor2(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
        for (int index = 0; index < size; index++) {
            ss[index].actor2();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}
/**
 * Measures allocation while actor3 runs over the first size instances.
 */
private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_L1_L1__S1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor3");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long before = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor3(ss, rs, size);
        long after = AllocProfileSupport.getAllocatedBytes();
        return (after - before);
    }

    private void evbelix_check_actor3(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
        for (int index = 0; index < size; index++) {
            ss[index].actor3();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}
/**
 * Measures allocation while actor4 runs over the first size instances.
 */
private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    L1_L1_L1__S1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor4(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor4");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long before = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor4(ss, rs, size);
        long after = AllocProfileSupport.getAllocatedBytes();
        return (after - before);
    }

    private void evbelix_check_actor4(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
        for (int index = 0; index < size; index++) {
            ss[index].actor4();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}


/**
 * Sizes one trial run: it builds size instances, runs the four actors over them concurrently,
 * applies arbiter and records every outcome into the shared counter.
 */
private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<IIIII_Result> counter;

    public TestResourceEstimator(Counter<IIIII_Result> counter) {
        this.counter = counter;
    }

    /**
     * Accumulates into results rather than overwriting: results[0] gains allocated bytes and
     * results[1] gains elapsed nanoseconds. For size 100, four threads each run 100 actor calls,
     * then 100 arbiter calls follow, and the counter gets 100 records.
     */
    @Override
    public void runWith(int size, long[] results) {
        long start_p = System.nanoTime();
        long start_a = AllocProfileSupport.getAllocatedBytes();

        // Instance creation happens after the start readings, so its time and bytes count toward
        // the estimate.
        L1_L1_L1__S1__S2__S2_Test ss[] = new L1_L1_L1__S1__S2__S2_Test[size];
        IIIII_Result rs[] = new IIIII_Result[size];
        for (int index = 0; index < size; index++) {
            L1_L1_L1__S1__S2__S2_Test s = new L1_L1_L1__S1__S2__S2_Test();
            IIIII_Result r = new IIIII_Result();
            ss[index] = s;
            rs[index] = r;
        }

        LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
        LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
        LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
        LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        try {
            // Each worker's own allocation delta is added to results[0] as soon as that worker is
            // joined.
            t1.join();
            results[0] += t1.result();
            t1.purge();
        } catch (InterruptedException e) {
            // ignore;
        }
        try {
            t2.join();
            results[0] += t2.result();
            t2.purge();
        } catch (InterruptedException e) {
            // ignore;
        }
        try {
            t3.join();
            results[0] += t3.result();
            t3.purge();
        } catch (InterruptedException e) {
            // ignore;
        }
        try {
            t4.join();
            results[0] += t4.result();
            t4.purge();
        } catch (InterruptedException e) {
            // ignore;
        }

        // arbiter runs only after every worker has been joined, so each instance has seen all four
        // actors.
        for (int index = 0; index < size; index++) {
            ss[index].arbiter(rs[index]);
        }

        for (int index = 0; index < size; index++) {
            counter.record(rs[index], 1L);
        }


        long stop_p = System.nanoTime();
        long stop_a = AllocProfileSupport.getAllocatedBytes();

        // The whole-run delta, measured in this thread, is added on top of the per-worker deltas
        // already summed above.
        results[0] += (stop_a - start_a);
        results[1] += (stop_p - start_p);
    }
}

    /**
     * The estimator is handed to the config, which decides from its measurements how to set the
     * stride count.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    /**
     * Starts the four workers over a freshly built array, lets them run for config.time
     * milliseconds, then raises the stop flag and returns the still-running workers.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // One slot per actor pass per stride: with strideSize 50 and strideCount 4 there are 200
        // instances and 200 results.
        int totalSize = (config.strideSize * config.strideCount);
        L1_L1_L1__S1__S2__S2_Test[] ss = new L1_L1_L1__S1__S2__S2_Test[totalSize];
        IIIII_Result[] rs = new IIIII_Result[totalSize];
        for (int index = 0; index < totalSize; index++) {
            L1_L1_L1__S1__S2__S2_Test s = new L1_L1_L1__S1__S2__S2_Test();
            IIIII_Result r = new IIIII_Result();
            ss[index] = s;
            rs[index] = r;
        }
        // The 4 matches the number of workers that must meet at each checkpoint; this first sync
        // starts with stopping false.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts, because workers copy control.stopping into each
        // replacement WorkerSync.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Binding is best-effort; carry on unbound.
            }
        }

        // The workers are inner, non-static classes so they can read config, control and
        // workerSync from this runner; each is given null as its test instance.
        ArrayList<CounterThread<IIIII_Result>> workers = new ArrayList<>(4);
        workers.add(new EvbelixThread_actor1(ss, rs, null));
        workers.add(new EvbelixThread_actor2(ss, rs, null));
        workers.add(new EvbelixThread_actor3(ss, rs, null));
        workers.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIIII_Result> worker: workers) {
            worker.start();
        }

        // With a non-positive time there is no sleep, and the stop flag is raised right after the
        // workers start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // Workers do not read this directly; it reaches them only through the next WorkerSync a
        // worker creates.
        control.stopping = true;

        return workers;
    }

    /**
     * Final pass for one worker: applies arbiter to its quarter of the instances and records each
     * outcome, leaving the state in place because no further sweep follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L1__S1__S2__S2_Test null_test, int totalSize, int threadIndex) {
        // Integer division splits the array into four adjacent, non-overlapping ranges that cover
        // it exactly. For totalSize 10 the indices 0 to 3 get [0,2), [2,5), [5,7) and [7,10).
        int from = (threadIndex * totalSize / 4);
        int to = ((threadIndex + 1) * totalSize / 4);
        for (int index = from; index < to; index++) {
            IIIII_Result r = rs[index];
            L1_L1_L1__S1__S2__S2_Test s = ss[index];

            s.arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Between sweeps each worker applies arbiter to its own quarter, records it, and resets it so
     * the same instances can be reused in the next sweep.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L1__S1__S2__S2_Test null_test, int totalSize, int threadIndex) {
        int from = (threadIndex * totalSize / 4);
        int to = ((threadIndex + 1) * totalSize / 4);
        for (int index = from; index < to; index++) {
            IIIII_Result r = rs[index];
            L1_L1_L1__S1__S2__S2_Test s = ss[index];

            s.arbiter(r);
            // x1 and x2 go back to zero so the next sweep starts every instance from the same
            // initial state.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1L);

            // The result fields are cleared only after record has read them; clearing them earlier
            // would record zeros.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }




/**
 * Worker for actor1: loops over full sweeps, consuming its quarter between sweeps, until a
 * WorkerSync reports stopping, and returns its own counter of outcomes.
 */
public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
    L1_L1_L1__S1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    L1_L1_L1__S1__S2__S2_Test test;

    public EvbelixThread_actor1(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L1__S1__S2__S2_Test test) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.test = test;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
        return evbelix_iteration_actor1();
    }

    /**
     * The sizes are re-read from config here, so they must match the array lengths built in
     * internalRun.
     */
    private Counter<IIIII_Result> evbelix_iteration_actor1() {
        int strides = config.strideCount;
        int totalSize = (strides * config.strideSize);
        int stride = config.strideSize;

        int strideCount = 0;
        Counter<IIIII_Result> counter = new Counter<>();

        // Each actor pins itself to its own entry of localAffinityMap, index 0 for actor1.
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[0]);
        }

        while (true) {
            // workerSync is read once per sweep, so a replacement made by another worker mid-sweep
            // does not affect this sweep's checkpoints.
            WorkerSync sync = workerSync;

            strideCount = 0;
            // The array is walked in strides. With strideSize 50 and totalSize 150 the ranges are
            // [0,50), [50,100) and [100,150), with checkpoint values 4, 8 and 12, because the
            // value grows by 4, one per worker, after each stride.
            for (int c = 0; c < totalSize; c += stride) {
                evbelix_stride_actor1(c, c + stride);
                strideCount += 4;
                sync.awaitCheckpoint(strideCount);
            }

            // The stop decision is taken only after a complete sweep, so every instance has seen
            // all four actors before its final consume.
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                break;
            } else {
                // Index 0 selects the first quarter of the array; actors 2 to 4 use 1 to 3, so
                // together they cover every instance.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
                // Only the worker that wins tryStartUpdate builds the next WorkerSync, copying the
                // current control.stopping so a raised stop flag takes effect after the following
                // sweep.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old sync, whether or not it built the
                // replacement.
                sync.postUpdate();
            }
        }

        return counter;
    }

    /**
     * Runs actor1 on each instance in [from, to), passing the matching result slot.
     */
    private void evbelix_stride_actor1(int from, int to) {
        L1_L1_L1__S1__S2__S2_Test[] ss = this.ss;
        IIIII_Result[] rs = this.rs;

        for (int c = from; c < to; c++) {
            L1_L1_L1__S1__S2__S2_Test s = ss[c];
            IIIII_Result r = rs[c];
            int trap = r.evbelix_trap; // touch the result before the actor runs
            s.actor1(r);
        }
    }

    /**
     * Releases the arrays so they can be collected once the worker is done.
     */
    @Override
    public void purge() {
        ss = null;
        rs = null;
        test = null;
    }
}
public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
    L1_L1_L1__S1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    L1_L1_L1__S1__S2__S2_Test test;

    public EvbelixThread_actor2(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L1__S1__S2__S2_Test test) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.test = test;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    /**
     * Same sweep, consume and swap cycle as actor1, with affinity entry 1 and the second quarter
     * of the array.
     */
    private Counter<IIIII_Result> evbelix_iteration_actor2() {
        int strides = config.strideCount;
        int totalSize = (strides * config.strideSize);
        int stride = config.strideSize;

        int strideCount = 0;
        Counter<IIIII_Result> counter = new Counter<>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
        }

        while (true) {
            WorkerSync sync = workerSync;

            strideCount = 0;
            for (int c = 0; c < totalSize; c += stride) {
                evbelix_stride_actor2(c, c + stride);
                strideCount += 4;
                sync.awaitCheckpoint(strideCount);
            }

            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                break;
            } else {
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        return counter;
    }

    /**
     * actor2 takes no result, so only the instance array is read here.
     */
    private void evbelix_stride_actor2(int from, int to) {
        L1_L1_L1__S1__S2__S2_Test[] ss = this.ss;
        IIIII_Result[] rs = this.rs;

        for (int c = from; c < to; c++) {
            L1_L1_L1__S1__S2__S2_Test s = ss[c];
            s.actor2();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
        test = null;
    }
}
public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
    L1_L1_L1__S1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    L1_L1_L1__S1__S2__S2_Test test;

    public EvbelixThread_actor3(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L1__S1__S2__S2_Test test) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.test = test;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
        return evbelix_iteration_actor3();
    }

    /**
     * Same cycle as actor1, with affinity entry 2 and the third quarter of the array.
     */
    private Counter<IIIII_Result> evbelix_iteration_actor3() {
        int strides = config.strideCount;
        int totalSize = (strides * config.strideSize);
        int stride = config.strideSize;

        int strideCount = 0;
        Counter<IIIII_Result> counter = new Counter<>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
        }

        while (true) {
            WorkerSync sync = workerSync;

            strideCount = 0;
            for (int c = 0; c < totalSize; c += stride) {
                evbelix_stride_actor3(c, c + stride);
                strideCount += 4;
                sync.awaitCheckpoint(strideCount);
            }

            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                break;
            } else {
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        return counter;
    }

    /**
     * actor3 takes no result, so only the instance array is read here.
     */
    private void evbelix_stride_actor3(int from, int to) {
        L1_L1_L1__S1__S2__S2_Test[] ss = this.ss;
        IIIII_Result[] rs = this.rs;

        for (int c = from; c < to; c++) {
            L1_L1_L1__S1__S2__S2_Test s = ss[c];
            s.actor3();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
        test = null;
    }
}
public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
    L1_L1_L1__S1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    L1_L1_L1__S1__S2__S2_Test test;

    public EvbelixThread_actor4(L1_L1_L1__S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L1__S1__S2__S2_Test test) {
        super("EvbelixThread_actor4");
        this.ss = ss;
        this.rs = rs;
        this.test = test;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
        return evbelix_iteration_actor4();
    }

    /**
     * Same cycle as actor1, with affinity entry 3 and the last quarter, which runs up to
     * totalSize.
     */
    private Counter<IIIII_Result> evbelix_iteration_actor4() {
        int strides = config.strideCount;
        int totalSize = (strides * config.strideSize);
        int stride = config.strideSize;

        int strideCount = 0;
        Counter<IIIII_Result> counter = new Counter<>();

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[3]);
        }

        while (true) {
            WorkerSync sync = workerSync;

            strideCount = 0;
            for (int c = 0; c < totalSize; c += stride) {
                evbelix_stride_actor4(c, c + stride);
                strideCount += 4;
                sync.awaitCheckpoint(strideCount);
            }

            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
                break;
            } else {
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        return counter;
    }

    /**
     * actor4 takes no result, so only the instance array is read here.
     */
    private void evbelix_stride_actor4(int from, int to) {
        L1_L1_L1__S1__S2__S2_Test[] ss = this.ss;
        IIIII_Result[] rs = this.rs;

        for (int c = from; c < to; c++) {
            L1_L1_L1__S1__S2__S2_Test s = ss[c];
            s.actor4();
        }
    }

    /**
     * Releases the arrays held by the last worker.
     */
    @Override
    public void purge() {
        ss = null;
        rs = null;
        test = null;
    }
}

}
