/*
 * Runs four concurrent actors over arrays of L1_L2__L1_S1__S2__S2_Test instances and tallies the
 * IIIII_Result that each instance ends with. sanityCheck first runs all four actors once on a
 * single instance, rethrowing any actor failure, then gives a TestResourceEstimator to the config
 * so it can size strides from measured allocation and time. internalRun builds
 * strideSize*strideCount instance/result pairs, starts one CounterThread per actor, and returns
 * them after the configured run time, having set control.stopping. The workers step through the
 * arrays stride by stride in lockstep through the shared volatile WorkerSync. Between rounds each
 * worker arbitrates, records and resets its own quarter of the pairs, and one of them installs a
 * fresh WorkerSync that carries the current stopping flag, so all workers leave on the same round.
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

/**
 * Actors 1 and 2 write into the IIIII_Result passed to them, while actors 3 and 4 take no result.
 * Each run therefore has two phases: the actors run concurrently, then arbiter(r) fills in the
 * result before it is counted.
 */
public final class L1_L2__L1_S1__S2__S2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Replaced by whichever worker wins tryStartUpdate at the end of a round. It is volatile so
     * the other workers read the new instance when they reach the top of their loop.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so a test whose actors throw fails before any
     * stride sizing is done.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        {
        evbelix_sanityCheck_API(counter);
        }

        {
        evbelix_sanityCheck_Resource(counter);
        }

    }

/**
 * The API-check threads share one instance s and one result r. The t field is always passed as
 * null here and only cleared by purge.
 */
private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_L2__L1_S1__S2__S2_Test t;
    L1_L2__L1_S1__S2__S2_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor1(L1_L2__L1_S1__S2__S2_Test t, L1_L2__L1_S1__S2__S2_Test s, IIIII_Result r) {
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
 * Same shape as the actor1 check thread, but it calls actor2 with the shared result.
 */
private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_L2__L1_S1__S2__S2_Test t;
    L1_L2__L1_S1__S2__S2_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor2(L1_L2__L1_S1__S2__S2_Test t, L1_L2__L1_S1__S2__S2_Test s, IIIII_Result r) {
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

/**
 * Calls actor3, which takes no result, so r is held only so purge can clear it.
 */
private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    L1_L2__L1_S1__S2__S2_Test t;
    L1_L2__L1_S1__S2__S2_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor3(L1_L2__L1_S1__S2__S2_Test t, L1_L2__L1_S1__S2__S2_Test s, IIIII_Result r) {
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
 * Calls actor4 without a result, the same as the actor3 check thread.
 */
private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    L1_L2__L1_S1__S2__S2_Test t;
    L1_L2__L1_S1__S2__S2_Test s;
    IIIII_Result r;

    public EvbelixThread_APICheck_actor4(L1_L2__L1_S1__S2__S2_Test t, L1_L2__L1_S1__S2__S2_Test s, IIIII_Result r) {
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
 * Runs each actor exactly once on a fresh instance and result, then records that single outcome
 * once.
 */
private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
    L1_L2__L1_S1__S2__S2_Test s = new L1_L2__L1_S1__S2__S2_Test();
    IIIII_Result r = new IIIII_Result();

    VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
    VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
    VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
    actor1.start();
    actor2.start();
    actor3.start();
    actor4.start();
    // Threads are joined in actor order. The first failure found is rethrown at once, so later
    // threads are then neither joined nor purged.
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
    actor3.join();
    if (actor3.throwable() != null) {
        throw actor3.throwable();
    }
    actor3.purge();
    actor4.join();
    if (actor4.throwable() != null) {
        throw actor4.throwable();
    }
    actor4.purge();
    // Runs only after all four joins, so arbiter sees every actor's writes through the
    // happens-before edge that join provides.
    s.arbiter(r);
    counter.record(r, 1);
}

/**
 * Returns the bytes allocated while this thread walks the first size pairs. The value is the
 * difference of two AllocProfileSupport readings taken around the loop.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_L2__L1_S1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(L1_L2__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long startAlloc = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor1(ss, rs, size);
        long endAlloc = AllocProfileSupport.getAllocatedBytes();
        return endAlloc - startAlloc;
    }

    /**
     * Runs actor1 over each index below size in order, so ss and rs must hold at least size
     * entries.
     */
    private void evbelix_check_actor1(L1_L2__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            L1_L2__L1_S1__S2__S2_Test t = ss[i];
            IIIII_Result r = rs[i];
            t.actor1(r);
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}

private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_L2__L1_S1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(L1_L2__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long startAlloc = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor2(ss, rs, size);
        long endAlloc = AllocProfileSupport.getAllocatedBytes();
        return endAlloc - startAlloc;
    }

    private void evbelix_check_actor2(L1_L2__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            L1_L2__L1_S1__S2__S2_Test t = ss[i];
            IIIII_Result r = rs[i];
            t.actor2(r);
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}

private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_L2__L1_S1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(L1_L2__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor3");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long startAlloc = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor3(ss, rs, size);
        long endAlloc = AllocProfileSupport.getAllocatedBytes();
        return endAlloc - startAlloc;
    }

    /**
     * Only ss is read here, because actor3 takes no result.
     */
    private void evbelix_check_actor3(L1_L2__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            L1_L2__L1_S1__S2__S2_Test t = ss[i];
            t.actor3();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}

private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    L1_L2__L1_S1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor4(L1_L2__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor4");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long startAlloc = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor4(ss, rs, size);
        long endAlloc = AllocProfileSupport.getAllocatedBytes();
        return endAlloc - startAlloc;
    }

    /**
     * Like actor3, the loop touches only the test instances.
     */
    private void evbelix_check_actor4(L1_L2__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            L1_L2__L1_S1__S2__S2_Test t = ss[i];
            t.actor4();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}

/**
 * Sizing probe used by adjustStrideCount. Each runWith call does one complete run of size pairs
 * and adds its costs into est.
 */
private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<IIIII_Result> counter;

	public TestResourceEstimator(Counter<IIIII_Result> counter) {
		this.counter = counter;
	}

    /**
     * est[0] accumulates bytes and est[1] accumulates nanoseconds. Both use +=, so repeated calls
     * add up rather than overwrite.
     */
    @Override
    public void runWith(int size, long[] est) {
        long startT = System.nanoTime();
        long startAlloc = AllocProfileSupport.getAllocatedBytes();

        // A fresh instance and result for every index, so no state carries over between probe
        // sizes.
        L1_L2__L1_S1__S2__S2_Test[] ss = new L1_L2__L1_S1__S2__S2_Test[size];
        IIIII_Result[] rs = new IIIII_Result[size];
        for (int j = 0; j < size; j++) {
            L1_L2__L1_S1__S2__S2_Test s = new L1_L2__L1_S1__S2__S2_Test();
            IIIII_Result r = new IIIII_Result();
            ss[j] = s;
            rs[j] = r;
        }

        LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
        LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
        LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
        LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();

        // An interrupted join skips that thread's result and purge, and the probe goes on with the
        // next thread.
        try {
            actor1.join();
            est[0] += actor1.result();
            actor1.purge();
        } catch (InterruptedException e) {
        }
        try {
            actor2.join();
            est[0] += actor2.result();
            actor2.purge();
        } catch (InterruptedException e) {
        }
        try {
            actor3.join();
            est[0] += actor3.result();
            actor3.purge();
        } catch (InterruptedException e) {
        }
        try {
            actor4.join();
            est[0] += actor4.result();
            actor4.purge();
        } catch (InterruptedException e) {
        }

        // Arbitration waits until every actor thread has been joined, so each result is complete
        // before it is finished.
        for (int j = 0; j < size; j++) {
            L1_L2__L1_S1__S2__S2_Test s = ss[j];
            IIIII_Result r = rs[j];
            s.arbiter(r);
        }

        // Each probed outcome is recorded in the sanity counter, so results from sizing runs are
        // counted too.
        for (int j = 0; j < size; j++) {
            counter.record(rs[j], 1);
        }

        long endT = System.nanoTime();
        long endAlloc = AllocProfileSupport.getAllocatedBytes();
        // The overall allocation delta is added on top of the per-thread deltas already added to
        // est[0]. That includes the arrays built above.
        est[0] += (endAlloc - startAlloc);
        est[1] += (endT - startT);
    }
}

    /**
     * adjustStrideCount drives the estimator, possibly calling runWith several times, and may
     * change config stride settings that internalRun reads later.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        ForkedTestConfig c = this.config;
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        c.adjustStrideCount(estimator);
    }

    /**
     * The caller receives the started threads, with stopping already set. It collects their
     * counters as they finish their last round.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Every worker later recomputes this same product from config, so the arrays and the loops
        // agree on the length. For example, strideSize 100 and strideCount 4 give 400 pairs.
        int size = config.strideSize * config.strideCount;
        L1_L2__L1_S1__S2__S2_Test[] ss = new L1_L2__L1_S1__S2__S2_Test[size];
        IIIII_Result[] rs = new IIIII_Result[size];
        for (int j = 0; j < size; j++) {
            L1_L2__L1_S1__S2__S2_Test s = new L1_L2__L1_S1__S2__S2_Test();
            IIIII_Result r = new IIIII_Result();
            ss[j] = s;
            rs[j] = r;
        }

        // The first sync is built with stopping false and four parties, one for each worker
        // started below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, so a worker that wins the first update copies false into
        // the next WorkerSync.
        control.stopping = false;

        // Binding failure is ignored here, and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // tough luck
            }
        }

        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(4);

        // The s argument is null for all four workers, and none of them reads it.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : threads) {
            t.start();
        }

        // this is still outside of threads!
        if (config.time > 0) try {
            // Interruption ends the sleep early, and stopping is still set.
            java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
        } catch (InterruptedException e) {
        }

        // Workers do not see this directly. The next WorkerSync created by a round winner copies
        // it, so the round after that is the last.
        control.stopping = true;
        return threads;
    }

    /**
     * This is the same slice split as in evbelix_consume_reinit, without the reset. It is used
     * only for the final round.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S1__S2__S2_Test s, int size, int actor) {
        // Example with size 10 and actor 2: start = 20/4 = 5 and end = 30/4 = 7, so this worker
        // owns indices 5 and 6.
        int start = actor * size / 4;
        int end = (actor + 1) * size / 4;
        for (int i = start; i < end; i++) {
            IIIII_Result r = rs[i];
            L1_L2__L1_S1__S2__S2_Test t = ss[i];
            t.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Each worker passes its own actor index 0 to 3. The four slices tile 0..size with no gap or
     * overlap, so every pair is consumed once per round. The products assume that 4*size fits in
     * an int.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S1__S2__S2_Test s, int size, int actor) {
        // Integer division spreads the remainder. For size 10 the slices are 0-2, 2-5, 5-7 and
        // 7-10.
        int start = actor * size / 4;
        int end = (actor + 1) * size / 4;
        for (int i = start; i < end; i++) {
            IIIII_Result r = rs[i];
            L1_L2__L1_S1__S2__S2_Test t = ss[i];
            // Arbitrate and record before zeroing, because counter.record reads r. The reset of
            // x1, x2 and r1 to r5 gives the next round the same starting state as a freshly built
            // pair.
            t.arbiter(r);
            t.x1 = 0;
            t.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Inner class, so it reads config, control and workerSync from the enclosing runner. It
     * returns its own Counter, which holds only the pairs in slice 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S1__S2__S2_Test s;

        public EvbelixThread_actor1(L1_L2__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S1__S2__S2_Test s) {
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
         * The counter is local to this thread, so recording needs no sharing with the other
         * workers.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so all strides of a round use the same sync even after
                // another worker swaps in a new one.
                WorkerSync sync = workerSync;
                int check = 0;
                // The target passed to awaitCheckpoint grows by four per stride, matching the four
                // workers given to WorkerSync. With strideCount 3, the targets are 4, 8 and 12.
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                // The stopping flag was fixed when this sync was built, so all four workers take
                // the same branch in a given round.
                if (!sync.stopping) {
                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
                    // Only the winner installs the next sync. postUpdate is called by every worker
                    // after its own consume.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                } else {
                    // The final round arbitrates and records without resetting, and then the
                    // thread leaves the loop.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                    break;
                }
            }
            return counter;
        }

        /**
         * Runs actor1 on each pair in the half-open range from..to. ss and rs are copied to locals
         * before the loop.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__L1_S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L2__L1_S1__S2__S2_Test t = ss[i];
                IIIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                t.actor1(r);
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
     * Same loop as actor1, bound to affinity slot 1 and consuming slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S1__S2__S2_Test s;

        public EvbelixThread_actor2(L1_L2__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S1__S2__S2_Test s) {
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
         * Differs from actor1 only in affinity index 1, the actor2 stride, and slice 1.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (!sync.stopping) {
                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                } else {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                    break;
                }
            }
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__L1_S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L2__L1_S1__S2__S2_Test t = ss[i];
                IIIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                t.actor2(r);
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
     * Same loop, bound to affinity slot 2 and consuming slice 2, but its strides call actor3 with
     * no result.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S1__S2__S2_Test s;

        public EvbelixThread_actor3(L1_L2__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S1__S2__S2_Test s) {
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
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (!sync.stopping) {
                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                } else {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                    break;
                }
            }
            return counter;
        }

        /**
         * Only the test instances are touched, because actor3 takes no result.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__L1_S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L2__L1_S1__S2__S2_Test t = ss[i];
                t.actor3();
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
     * Last worker, using affinity slot 3 and slice 3. Slice 3 ends exactly at totalSize.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S1__S2__S2_Test s;

        public EvbelixThread_actor4(L1_L2__L1_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (!sync.stopping) {
                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                } else {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
                    break;
                }
            }
            return counter;
        }

        /**
         * Calls actor4 on each instance in from..to, without a result.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__L1_S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L2__L1_S1__S2__S2_Test t = ss[i];
                t.actor4();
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
