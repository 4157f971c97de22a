/*
 * Runs a three-actor test in a forked harness. A sanity pass runs each actor once on one state,
 * then sizes the work through a resource estimator. The main run shares strideSize times
 * strideCount state and result pairs among three worker threads. Every worker walks all slots
 * stride by stride, waiting at a common checkpoint of the shared WorkerSync after each stride, and
 * then runs the arbiter on its third of the slots and records it. Each round ends with one worker
 * installing a fresh sync that carries the stop request. When a round's sync says stopping, every
 * worker returns its counter.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

/**
 * config and control come from Runner, and each worker thread is an inner class so it can reach
 * them and workerSync.
 */
public final class L3_L1__S1_S2_S3__S2_Test_evbelix extends Runner<IIIII_Result> {

    /**
     * Volatile, so a sync installed by one worker is visible to the others when they start their
     * next round.
     */
    volatile WorkerSync workerSync;

    public L3_L1__S1_S2_S3__S2_Test_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, and any actor throwable leaves sanityCheck before estimation. Both
     * steps add to cnt.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

/**
 * Runs one actor method once. purge drops the references so the finished thread holds nothing
 * alive.
 */
private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L3_L1__S1_S2_S3__S2_Test outer;
    L3_L1__S1_S2_S3__S2_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor1(L3_L1__S1_S2_S3__S2_Test outer, L3_L1__S1_S2_S3__S2_Test s, IIIII_Result r) {
        super("EvbelixThread_APICheck_actor1");
        this.outer = outer;
        this.s = s;
        this.r = r;
    }

    @Override
    public void internalRun() {
        s.actor1(r);
    }

    @Override
    public void purge() {
        // Drops references so the finished thread does not keep the state or result alive.
        outer = null;
        s = null;
        r = null;
    }
}

/**
 * Wrapper for a single actor2 call. actor2 takes no argument, so only the state enters the call.
 */
private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L3_L1__S1_S2_S3__S2_Test outer;
    L3_L1__S1_S2_S3__S2_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor2(L3_L1__S1_S2_S3__S2_Test outer, L3_L1__S1_S2_S3__S2_Test s, IIIII_Result r) {
        super("EvbelixThread_APICheck_actor2");
        this.outer = outer;
        this.s = s;
        this.r = r;
    }

    @Override
    public void internalRun() {
        s.actor2();
    }

    @Override
    public void purge() {
        outer = null;
        s = null;
        r = null;
    }
}

/**
 * Wrapper for a single actor3 call on the shared state, likewise without the result.
 */
private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    L3_L1__S1_S2_S3__S2_Test outer;
    L3_L1__S1_S2_S3__S2_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor3(L3_L1__S1_S2_S3__S2_Test outer, L3_L1__S1_S2_S3__S2_Test s, IIIII_Result r) {
        super("EvbelixThread_APICheck_actor3");
        this.outer = outer;
        this.s = s;
        this.r = r;
    }

    @Override
    public void internalRun() {
        s.actor3();
    }

    @Override
    public void purge() {
        outer = null;
        s = null;
        r = null;
    }
}


    /**
     * Runs each actor once on a single fresh state, so exceptions from the test methods surface
     * before the stress run.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> cnt) throws Throwable {
        L3_L1__S1_S2_S3__S2_Test s = new L3_L1__S1_S2_S3__S2_Test();
        IIIII_Result r = new IIIII_Result();

        // All three share one state and one result, and get null as the outer reference.
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);

        // All three start before any join, so the actor calls can overlap on the shared state.
        actor1.start();
        actor2.start();
        actor3.start();

        // Joins in actor order. The first failure found is rethrown, and the later threads are
        // then neither joined nor purged.
        actor1.join();
        if (actor1.throwable() != null) throw actor1.throwable();
        // purge runs only after a successful join and throwable check.
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) throw actor2.throwable();
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) throw actor3.throwable();
        actor3.purge();
        // The arbiter runs only after all three actors have been joined.
        s.arbiter(r);

        // Exactly one outcome is added to cnt per sanity check.
        cnt.record(r, 1);
    }

/**
 * Runs actor1 over the first size states. It returns the change in allocated bytes across that
 * loop.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L3_L1__S1_S2_S3__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(L3_L1__S1_S2_S3__S2_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long t = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor1(ss, rs, size);
        return AllocProfileSupport.getAllocatedBytes() - t;
    }

    private void evbelix_check_actor1(L3_L1__S1_S2_S3__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
 * Runs actor2 over the first size states, with no result involved, and returns the allocated-byte
 * delta.
 */
private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L3_L1__S1_S2_S3__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(L3_L1__S1_S2_S3__S2_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long t = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor2(ss, rs, size);
        return AllocProfileSupport.getAllocatedBytes() - t;
    }

    private void evbelix_check_actor2(L3_L1__S1_S2_S3__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
 * Same as the actor2 check, but calling actor3.
 */
private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L3_L1__S1_S2_S3__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(L3_L1__S1_S2_S3__S2_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor3");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        // The reading is taken inside internalRun, so only the loop itself is measured.
        long t = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor3(ss, rs, size);
        return AllocProfileSupport.getAllocatedBytes() - t;
    }

    private void evbelix_check_actor3(L3_L1__S1_S2_S3__S2_Test[] ss, IIIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            ss[i].actor3();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}

    /**
     * Estimator whose runs also record every outcome into the sanity counter, adding to the API
     * check's one.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> cnt;
        public TestResourceEstimator(Counter<IIIII_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * Adds allocated bytes to selfcost[0] and elapsed nanoseconds to selfcost[1] for one run
         * over size fresh states.
         */
        @Override
        public void runWith(int size, long[] selfcost) {
            // The window opens before the arrays are allocated, so their cost lands in both
            // totals.
            long start = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            L3_L1__S1_S2_S3__S2_Test[] ss = new L3_L1__S1_S2_S3__S2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                ss[c] = new L3_L1__S1_S2_S3__S2_Test();
                rs[c] = new IIIII_Result();
            }

            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            actor1.start();
            actor2.start();
            actor3.start();

            // An interrupted join skips that thread's byte count and its purge.
            try {
                actor1.join();
                selfcost[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor2.join();
                selfcost[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor3.join();
                selfcost[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
            }

            // The arbiters run only after the join attempts for all three actors.
            for (int c = 0; c < size; c++) ss[c].arbiter(rs[c]);
            // Each result is recorded once with count 1, after every arbiter has run.
            for (int c = 0; c < size; c++) cnt.record(rs[c], 1);

            long finish = System.nanoTime();
            long finishMem = AllocProfileSupport.getAllocatedBytes();
            // selfcost[0] thus gets each actor's own byte delta from above plus the delta of the
            // whole window here.
            selfcost[0] += (finishMem - startMem);
            // The elapsed time covers allocation, the actors, the arbiters and the recording.
            selfcost[1] += (finish - start);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> cnt) throws Throwable {
        // Runs of the estimator, and the outcomes they record, happen inside adjustStrideCount.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        final int strideSize = config.strideSize;
        final int strideCount = config.strideCount;

        // Allocate test and state holders
        L3_L1__S1_S2_S3__S2_Test[] ss = new L3_L1__S1_S2_S3__S2_Test[strideSize * strideCount];
        IIIII_Result[] rs = new IIIII_Result[strideSize * strideCount];
        // One fresh state and result per slot. The same objects are reset and reused in every
        // round.
        for (int c = 0; c < strideSize * strideCount; c++) {
            ss[c] = new L3_L1__S1_S2_S3__S2_Test();
            rs[c] = new IIIII_Result();
        }

        // The first round never stops. control.stopping is only read when the next sync is built,
        // so every run has at least two rounds.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);

        // Cleared before any worker starts, so a value left by an earlier run cannot reach the
        // second round's sync.
        control.stopping = false;

        if (config.localAffinity) {
            // A failure to bind is ignored, and the run proceeds unbound.
            try { AffinitySupport.tryBind(); } catch (Exception e) {  /* swallow */  }
        }

        // Workers get null for their single-state field. The stride and consume loops work on the
        // shared arrays.
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<IIIII_Result> t : threads) {
            t.start();
        }

        // With a time of zero or less, or an interrupted sleep, stopping is set at once. The
        // workers still run at least two rounds.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        control.stopping = true;
        // The threads may still be running when returned. The caller collects their counters.
        return threads;
    }

/**
 * Called with the total pass count as strideSize, so worker id handles indices from passes*id/3 up
 * to passes*(id+1)/3. With 10 passes the slices are 0-3, 3-6 and 6-10, which covers every index
 * exactly once. passes*3 must fit in an int.
 */
public static void evbelix_ni_consume_final(Counter<IIIII_Result> cnt, L3_L1__S1_S2_S3__S2_Test[] ss, IIIII_Result[] rs, L3_L1__S1_S2_S3__S2_Test s, int strideSize, int id) {
    // For id 2 the upper bound is strideSize * 3 / 3, exactly the slot count, so the last slice
    // always ends at the array end.
    int from = strideSize * id / 3;
    int to   = strideSize * (id + 1) / 3;
    L3_L1__S1_S2_S3__S2_Test s1;
    IIIII_Result r1;
    for (int c = from; c < to; c++) {
        r1 = rs[c];
        s1 = ss[c];
        // Reached only after the round's final checkpoint, which all three workers wait at, so
        // every actor call on this slot is done.
        s1.arbiter(r1);
        cnt.record(r1, 1);
    }
}

/**
 * Uses the same slicing as the final pass. After recording, it zeroes the state and the result so
 * the arrays can be reused in the next round.
 */
public static void evbelix_consume_reinit(Counter<IIIII_Result> cnt, L3_L1__S1_S2_S3__S2_Test[] ss, IIIII_Result[] rs, L3_L1__S1_S2_S3__S2_Test s, int strideSize, int id) {
    int from = strideSize * id / 3;
    int to   = strideSize * (id + 1) / 3;
    L3_L1__S1_S2_S3__S2_Test s1;
    IIIII_Result r1;
    for (int c = from; c < to; c++) {
        r1 = rs[c];
        s1 = ss[c];
        // The arbiter must read the state before its fields are zeroed below.
        s1.arbiter(r1);
        // Zeroing x1, x2 and x3 makes the reused state match a newly built one for the next round.
        s1.x1 = 0;
      s1.x2 = 0;
      s1.x3 = 0;
        // The result is recorded before its fields are cleared.
        cnt.record(r1, 1);
        // All five result fields are cleared, so the next round's record starts from zeros.
        r1.r1 = 0;
      r1.r2 = 0;
      r1.r3 = 0;
      r1.r4 = 0;
      r1.r5 = 0;
    }
}

/**
 * Worker for actor1, with affinity entry 0 and consume id 0, the lowest third of the slots.
 */
public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
    L3_L1__S1_S2_S3__S2_Test[] ss;
    IIIII_Result[] rs;
    L3_L1__S1_S2_S3__S2_Test s;

    public EvbelixThread_actor1(L3_L1__S1_S2_S3__S2_Test[] ss, IIIII_Result[] rs, L3_L1__S1_S2_S3__S2_Test s) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
        return evbelix_iteration_actor1();
    }

    /**
     * Each round runs strideCount strides of strideSize states. With size 4 and count 3 there are
     * 12 passes, strides start at 0, 4 and 8, and the checkpoints are 3, 6 and 9.
     */
    private Counter<IIIII_Result> evbelix_iteration_actor1() {
        final int strideSize = config.strideSize;
        final int strideCount = config.strideCount;
        final int passes = strideSize * strideCount;
        // stride equals strideSize, so each round has strideCount strides.
        final int stride = config.strideSize;

        // Private to this worker. It is filled only by its own consume calls and returned on stop.
        Counter<IIIII_Result> cnt = new Counter<IIIII_Result>();
        int checkpoint = 0;

        if (config.localAffinity) {
            // Each actor binds to its own entry of the affinity map: 0, 1 or 2.
            AffinitySupport.bind(config.localAffinityMap[0]);
        }

        while (true) {
            // Read once per round, so every stride and the stop decision in this round use one
            // sync object, even if another worker replaces the field meanwhile.
            WorkerSync sync = workerSync;
            // Reset so each round waits at 3, 6, 9 and so on again, matching the other workers,
            // which also restart at zero.
            checkpoint = 0;

            for (int c = 0; c < passes; c += stride) {
                // Each stride covers [c, c + stride). Since passes is stride times strideCount,
                // the last stride ends exactly at passes.
                evbelix_stride_actor1(c, (c + stride));
                // Advances by the worker count given to WorkerSync, which is 3.
                checkpoint += 3;
                sync.awaitCheckpoint(checkpoint);
            }

            // Decided from this round's sync rather than from control, so all three workers take
            // the same branch for the same round.
            if (sync.stopping) {
                // Consume id 0 takes the first third. With 10 slots that is indices 0 to 2.
                evbelix_ni_consume_final(cnt, ss, rs, s, passes, 0);
                return cnt;
            } else {
                evbelix_consume_reinit(cnt, ss, rs, s, passes, 0);
            }

            // Only the worker that wins tryStartUpdate installs the next sync. The new sync copies
            // control.stopping at that moment, so a stop request takes effect one round later.
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
            }
            // Every worker calls this, including those that lost tryStartUpdate, before reading
            // workerSync again at the top of the loop.
            sync.postUpdate();
        }
    }

    /**
     * Runs actor1 on states from index from, inclusive, to index to, exclusive, each with the
     * result at the same index.
     */
    private void evbelix_stride_actor1(int from, int to) {
        L3_L1__S1_S2_S3__S2_Test[] if1 = ss;
        IIIII_Result[] if2 = rs;
        L3_L1__S1_S2_S3__S2_Test s;
        IIIII_Result r;
        for (int evbelix_cnt = from; evbelix_cnt < to; evbelix_cnt++) {
            s = if1[evbelix_cnt];
            r = if2[evbelix_cnt];
            // Reads the result's trap field before actor1 writes into that result.
            int traps = r.evbelix_trap;
            s.actor1(r);
        }
    }

    /**
     * Drops the array references once the worker is done.
     */
    @Override
    public void purge() {
        ss = null;
        rs = null;
        s = null;
    }
}

/**
 * Worker for actor2, with affinity entry 1 and consume id 1, the middle third of the slots.
 */
public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
    L3_L1__S1_S2_S3__S2_Test[] ss;
    IIIII_Result[] rs;
    L3_L1__S1_S2_S3__S2_Test s;

    public EvbelixThread_actor2(L3_L1__S1_S2_S3__S2_Test[] ss, IIIII_Result[] rs, L3_L1__S1_S2_S3__S2_Test s) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    /**
     * Same round structure as actor1's loop, with checkpoints 3, 6, 9 and so on shared by all
     * three workers.
     */
    private Counter<IIIII_Result> evbelix_iteration_actor2() {
        final int strideSize = config.strideSize;
        final int strideCount = config.strideCount;
        final int passes = strideSize * strideCount;
        final int stride = config.strideSize;

        Counter<IIIII_Result> cnt = new Counter<IIIII_Result>();
        int checkpoint = 0;

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
        }

        while (true) {
            // Read once per round, like the other workers, so this round's waits and stop test use
            // one sync.
            WorkerSync sync = workerSync;
            checkpoint = 0;

            for (int c = 0; c < passes; c += stride) {
                evbelix_stride_actor2(c, (c + stride));
                checkpoint += 3;
                sync.awaitCheckpoint(checkpoint);
            }

            if (sync.stopping) {
                // Id 1 takes passes/3 up to 2*passes/3. With 10 slots that is indices 3 to 5.
                evbelix_ni_consume_final(cnt, ss, rs, s, passes, 1);
                return cnt;
            } else {
                evbelix_consume_reinit(cnt, ss, rs, s, passes, 1);
            }

            // Whichever of the three wins installs the next sync. The others only call postUpdate.
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
    }

    /**
     * Only the state is needed, since actor2 takes no result.
     */
    private void evbelix_stride_actor2(int from, int to) {
        L3_L1__S1_S2_S3__S2_Test[] if1 = ss;
        IIIII_Result[] if2 = rs;
        L3_L1__S1_S2_S3__S2_Test s;
        for (int evbelix_cnt = from; evbelix_cnt < to; evbelix_cnt++) {
            s = if1[evbelix_cnt];
            s.actor2();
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
 * Worker for actor3, with affinity entry 2 and consume id 2, the last third of the slots.
 */
public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
    L3_L1__S1_S2_S3__S2_Test[] ss;
    IIIII_Result[] rs;
    L3_L1__S1_S2_S3__S2_Test s;

    public EvbelixThread_actor3(L3_L1__S1_S2_S3__S2_Test[] ss, IIIII_Result[] rs, L3_L1__S1_S2_S3__S2_Test s) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
        return evbelix_iteration_actor3();
    }

    private Counter<IIIII_Result> evbelix_iteration_actor3() {
        final int strideSize = config.strideSize;
        final int strideCount = config.strideCount;
        final int passes = strideSize * strideCount;
        final int stride = config.strideSize;

        Counter<IIIII_Result> cnt = new Counter<IIIII_Result>();
        int checkpoint = 0;

        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
        }

        while (true) {
            // Same once-per-round read as the other two workers.
            WorkerSync sync = workerSync;
            checkpoint = 0;

            for (int c = 0; c < passes; c += stride) {
                evbelix_stride_actor3(c, (c + stride));
                checkpoint += 3;
                // The same 3, 6, 9 sequence as in the other two workers.
                sync.awaitCheckpoint(checkpoint);
            }

            if (sync.stopping) {
                // Id 2 takes 2*passes/3 up to passes. With 10 slots that is indices 6 to 9.
                evbelix_ni_consume_final(cnt, ss, rs, s, passes, 2);
                return cnt;
            } else {
                evbelix_consume_reinit(cnt, ss, rs, s, passes, 2);
            }

            if (sync.tryStartUpdate()) {
                // Copies control.stopping as it stands now, so a stop set during this round ends
                // the next one.
                workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
    }

    /**
     * actor3 also takes no result, so only the state array is indexed.
     */
    private void evbelix_stride_actor3(int from, int to) {
        L3_L1__S1_S2_S3__S2_Test[] if1 = ss;
        IIIII_Result[] if2 = rs;
        L3_L1__S1_S2_S3__S2_Test s;
        for (int evbelix_cnt = from; evbelix_cnt < to; evbelix_cnt++) {
            s = if1[evbelix_cnt];
            s.actor3();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
        s = null;
    }
}
}
