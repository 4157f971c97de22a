/*
 * Drives a four-thread stress run over arrays of test objects and result holders, and tallies each
 * outcome that arbiter writes into a Counter. sanityCheck first runs each actor once on its own
 * thread and rethrows any failure. It then hands a resource estimator to the config, which times
 * trial batches and measures their allocation. internalRun allocates strideSize * strideCount
 * pairs, starts four CounterThread workers and sets control.stopping after the configured time.
 * Each worker walks the whole array stride by stride, meeting the others at WorkerSync
 * checkpoints, then consumes its quarter of the results; the shared volatile workerSync is swapped
 * between rounds, and a round whose sync was built while stopping ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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

public final class L1_L1_L1__S1__S2__S2_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Barrier for the current round. Each worker reads it once at the top of a round, and the
     * worker that wins tryStartUpdate replaces it; it is volatile so the other workers see that
     * replacement when they next read it.
     */
    volatile WorkerSync workerSync;

    public L1_L1_L1__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        // The API check runs before the resource sizing, so an actor that throws fails the check
        // before any batch is sized or timed.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

	/**
	 * Runs s.actor1(r) once for the API check; any throwable is read back by the caller through
	 * throwable().
	 */
	private static class EvbelixThread_APICheck_actor1 extends VoidThread {
	    L1_L1_L1__S1__S2__S2_Test t;
	    L1_L1_L1__S1__S2__S2_Test s;
	    LLLLL_Result r;

	    public EvbelixThread_APICheck_actor1(L1_L1_L1__S1__S2__S2_Test t, L1_L1_L1__S1__S2__S2_Test s, LLLLL_Result r) {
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
	        // Dropping the references lets the joined thread object stop holding the test instance
	        // and result.
	        t = null;
	        s = null;
	        r = null;
	    }
	}
	/**
	 * Same shape as the actor1 check thread, but actor2 is called with no result argument; r is
	 * held only so purge can clear it.
	 */
	private static class EvbelixThread_APICheck_actor2 extends VoidThread {
	    L1_L1_L1__S1__S2__S2_Test t;
	    L1_L1_L1__S1__S2__S2_Test s;
	    LLLLL_Result r;

	    public EvbelixThread_APICheck_actor2(L1_L1_L1__S1__S2__S2_Test t, L1_L1_L1__S1__S2__S2_Test s, LLLLL_Result r) {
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
	 * API check thread for actor3, which also takes no result argument.
	 */
	private static class EvbelixThread_APICheck_actor3 extends VoidThread {
	    L1_L1_L1__S1__S2__S2_Test t;
	    L1_L1_L1__S1__S2__S2_Test s;
	    LLLLL_Result r;

	    public EvbelixThread_APICheck_actor3(L1_L1_L1__S1__S2__S2_Test t, L1_L1_L1__S1__S2__S2_Test s, LLLLL_Result r) {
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
	 * API check thread for actor4, which also takes no result argument.
	 */
	private static class EvbelixThread_APICheck_actor4 extends VoidThread {
	    L1_L1_L1__S1__S2__S2_Test t;
	    L1_L1_L1__S1__S2__S2_Test s;
	    LLLLL_Result r;

	    public EvbelixThread_APICheck_actor4(L1_L1_L1__S1__S2__S2_Test t, L1_L1_L1__S1__S2__S2_Test s, LLLLL_Result r) {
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
     * All four threads share one test instance and one result. arbiter runs only after every join,
     * and join orders each thread's writes before it, so arbiter sees them. Exactly one outcome is
     * recorded.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
	    L1_L1_L1__S1__S2__S2_Test s = new L1_L1_L1__S1__S2__S2_Test();
	    LLLLL_Result r = new LLLLL_Result();
	    VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
	    VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
	    VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
	    VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

	    t1.start();
	    t2.start();
	    t3.start();
	    t4.start();

	    t1.join();
	    // The threads are checked in order 1 to 4; if t1 threw, the later threads are not joined
	    // or purged before the throw propagates.
	    if (t1.throwable() != null) throw t1.throwable(); t1.purge();
	    t2.join();
	    if (t2.throwable() != null) throw t2.throwable(); t2.purge();
	    t3.join();
	    if (t3.throwable() != null) throw t3.throwable(); t3.purge();
	    t4.join();
	    if (t4.throwable() != null) throw t4.throwable(); t4.purge();

	    s.arbiter(r);
	    counter.record(r, 1);
	}

	/**
	 * Resource-check worker that calls actor1 on every pair in order and returns the change in
	 * allocated bytes over that loop.
	 */
	private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
	    L1_L1_L1__S1__S2__S2_Test[] ss;
	    LLLLL_Result[] rs;
	    int size;

	    public EvbelixThread_ResourceCheck_actor1(L1_L1_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
	        super("EvbelixThread_ResourceCheck_actor1");
	        this.ss = ss;
	        this.rs = rs;
	        this.size = size;
	    }

	    @Override
	    public long internalRun() {
	        long startBytes = AllocProfileSupport.getAllocatedBytes();
	        evbelix_check_actor1(ss, rs, size);
	        // For example, 1,000 bytes before the loop and 41,000 after gives 40,000.
	        return AllocProfileSupport.getAllocatedBytes() - startBytes;
	    }

	    private void evbelix_check_actor1(L1_L1_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
	        for (int i = 0; i < size; i++) {
	            L1_L1_L1__S1__S2__S2_Test s = ss[i];
	            LLLLL_Result r = rs[i];
	            s.actor1(r);
	        }
	    }

	    @Override
	    public void purge() {
	        ss = null;
	        rs = null;
	    }
	}
	/**
	 * Resource-check worker for actor2; it walks ss only, since actor2 takes no result.
	 */
	private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
	    L1_L1_L1__S1__S2__S2_Test[] ss;
	    LLLLL_Result[] rs;
	    int size;

	    public EvbelixThread_ResourceCheck_actor2(L1_L1_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
	        super("EvbelixThread_ResourceCheck_actor2");
	        this.ss = ss;
	        this.rs = rs;
	        this.size = size;
	    }

	    @Override
	    public long internalRun() {
	        long startBytes = AllocProfileSupport.getAllocatedBytes();
	        evbelix_check_actor2(ss, rs, size);
	        return AllocProfileSupport.getAllocatedBytes() - startBytes;
	    }

	    private void evbelix_check_actor2(L1_L1_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
	        for (int i = 0; i < size; i++) {
	            L1_L1_L1__S1__S2__S2_Test s = ss[i];
	            s.actor2();
	        }
	    }

	    @Override
	    public void purge() {
	        ss = null;
	        rs = null;
	    }
	}
	/**
	 * Resource-check worker for actor3, walking ss only.
	 */
	private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
	    L1_L1_L1__S1__S2__S2_Test[] ss;
	    LLLLL_Result[] rs;
	    int size;

	    public EvbelixThread_ResourceCheck_actor3(L1_L1_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
	        super("EvbelixThread_ResourceCheck_actor3");
	        this.ss = ss;
	        this.rs = rs;
	        this.size = size;
	    }

	    @Override
	    public long internalRun() {
	        long startBytes = AllocProfileSupport.getAllocatedBytes();
	        evbelix_check_actor3(ss, rs, size);
	        return AllocProfileSupport.getAllocatedBytes() - startBytes;
	    }

	    private void evbelix_check_actor3(L1_L1_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
	        for (int i = 0; i < size; i++) {
	            L1_L1_L1__S1__S2__S2_Test s = ss[i];
	            s.actor3();
	        }
	    }

	    @Override
	    public void purge() {
	        ss = null;
	        rs = null;
	    }
	}
	/**
	 * Resource-check worker for actor4, walking ss only.
	 */
	private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
	    L1_L1_L1__S1__S2__S2_Test[] ss;
	    LLLLL_Result[] rs;
	    int size;

	    public EvbelixThread_ResourceCheck_actor4(L1_L1_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
	        super("EvbelixThread_ResourceCheck_actor4");
	        this.ss = ss;
	        this.rs = rs;
	        this.size = size;
	    }

	    @Override
	    public long internalRun() {
	        long startBytes = AllocProfileSupport.getAllocatedBytes();
	        evbelix_check_actor4(ss, rs, size);
	        return AllocProfileSupport.getAllocatedBytes() - startBytes;
	    }

	    private void evbelix_check_actor4(L1_L1_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
	        for (int i = 0; i < size; i++) {
	            L1_L1_L1__S1__S2__S2_Test s = ss[i];
	            s.actor4();
	        }
	    }

	    @Override
	    public void purge() {
	        ss = null;
	        rs = null;
	    }
	}

    /**
     * Measures one trial batch of a given size for stride sizing. It adds bytes into measures[0]
     * and elapsed nanoseconds into measures[1], and records every trial outcome into the shared
     * counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] measures) {
            // The time and byte baselines are taken before the arrays are built, so the totals
            // include building size fresh pairs.
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            L1_L1_L1__S1__S2__S2_Test[] ss = new L1_L1_L1__S1__S2__S2_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];
            for (int i = 0; i < size; i++) {
                L1_L1_L1__S1__S2__S2_Test s = new L1_L1_L1__S1__S2__S2_Test();
                LLLLL_Result r = new LLLLL_Result();
                ss[i] = s;
                rs[i] = r;
            }

            // Each of the four threads gets the same arrays and walks all size entries, so every
            // pair sees all four actors.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's byte count is not added and it is not
            // purged; the remaining threads are still joined.
            try {
                t1.join();
                measures[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t2.join();
                measures[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t3.join();
                measures[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t4.join();
                measures[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // Ignore
            }

            // arbiter runs only after every join, so each pair's actor writes are visible.
            // Recording is a separate pass after all arbiters.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            // measures[0] ends up as the four per-thread deltas plus the whole-batch delta.
            // Because += is used, repeated calls with the same array sum their figures.
            measures[0] += (endBytes - startBytes);
            measures[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        // adjustStrideCount drives the estimator with sizes of its own choosing; each run also
        // adds its outcomes to counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 40 gives 4,000 pairs, which each worker
        // walks in 40 strides of 100.
        int size = config.strideSize * config.strideCount;

        L1_L1_L1__S1__S2__S2_Test[] ss = new L1_L1_L1__S1__S2__S2_Test[size];
        LLLLL_Result[] rs = new LLLLL_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new L1_L1_L1__S1__S2__S2_Test();
            rs[i] = new LLLLL_Result();
        }

        // First round's barrier, built with stopping false for 4 workers. control.stopping is
        // reset so that barriers built later in this run start out not stopping.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // A failed bind is ignored, and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<>(4);
        // The ignore slot is passed as null to every worker.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLLL_Result> t : threads) t.start();

        // When time is 0 or less there is no sleep, so stopping is set right away; the workers
        // still finish the round they are in.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // This flag reaches the workers only through the next WorkerSync built from
        // control.stopping. The threads are returned still running, and the caller must collect
        // them.
        control.stopping = true;
        return threads;
    }

    /**
     * Consumes one quarter of the pairs. The bounds are chunkId * size / 4 up to (chunkId + 1) *
     * size / 4, so neighbouring chunks share a bound and together cover every index once. For
     * example, size 10 gives [0,2), [2,5), [5,7) and [7,10). The result is recorded before its
     * fields are cleared.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, L1_L1_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1_L1__S1__S2__S2_Test ignore, int size, int chunkId) {
        int startIdx = chunkId * size / 4;
        int endIdx = (chunkId + 1) * size / 4;
        for (int i = startIdx; i < endIdx; i++) {
            LLLLL_Result r = rs[i];
            L1_L1_L1__S1__S2__S2_Test s = ss[i];
            s.arbiter(r);
            // Clearing the test fields and all five result fields to null makes the next round
            // start from the same state as a freshly built pair.
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }
    /**
     * Last-round variant: it arbitrates and records the same quarter as consume_reinit but resets
     * nothing, since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, L1_L1_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1_L1__S1__S2__S2_Test ignore, int size, int chunkId) {
        int startIdx = chunkId * size / 4;
        int endIdx = (chunkId + 1) * size / 4;
        for (int i = startIdx; i < endIdx; i++) {
            LLLLL_Result r = rs[i];
            L1_L1_L1__S1__S2__S2_Test s = ss[i];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Worker for actor1. It is an inner class because it reads the outer config, control and
     * workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_L1_L1__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1_L1__S1__S2__S2_Test ignore; // dummy parameter

        public EvbelixThread_actor1(L1_L1_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1_L1__S1__S2__S2_Test ignore) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.ignore = ignore;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over rounds until a round's sync reports stopping, then returns this worker's
         * counter. That counter holds only chunk 0 of each round, so the caller has to combine all
         * four workers' counters.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int step = config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();
            // Binds to slot 0 of localAffinityMap; the other workers use slots 1, 2 and 3.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);
            while (true) {
                // Read once per round, so every stride and the stopping check below use the same
                // barrier even after another worker swaps workerSync.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                int i = 0;
                // Because size is strideSize * strideCount, the last stride ends exactly at size.
                while (i < size) {
                    evbelix_stride_actor1(i, i+step);
                    // The checkpoint grows by 4, the worker count given to WorkerSync, on every
                    // stride. For example, strideCount 3 awaits 4, 8 and then 12.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                    i += step;
                }
                // did we leave because we were stopping?
                if (sync.stopping) {
                    // stopping comes from this round's sync, fixed when that sync was built, so
                    // all four workers make the same choice here.
                    evbelix_ni_consume_final(counter, ss, rs, ignore, size, 0);
                    return counter;
                }

                // Chunk 0 is this worker's share; the other workers take chunks 1 to 3 in the same
                // round.
                evbelix_consume_reinit(counter, ss, rs, ignore, size, 0);

                // yes, wait for next stage and restart
                WorkerSync newSync = null;
                // Only the worker that wins tryStartUpdate builds and publishes the next barrier,
                // carrying the current control.stopping. Every worker, winner or not, then calls
                // postUpdate on the old sync.
                if (sync.tryStartUpdate()) {
                    newSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    workerSync = newSync; // volatile store
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int from, int to) {
            // The fields are copied to locals for the stride loop.
            L1_L1_L1__S1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L1_L1__S1__S2__S2_Test s = ss[i];
                LLLLL_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            ignore = null;
        }
    }
    /**
     * Worker for actor2; it consumes chunk 1 of each round and binds to affinity slot 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_L1_L1__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1_L1__S1__S2__S2_Test ignore; // dummy parameter

        public EvbelixThread_actor2(L1_L1_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1_L1__S1__S2__S2_Test ignore) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.ignore = ignore;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int step = config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);
            while (true) {
                // This round's barrier, read once, as with actor1.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                int i = 0;
                while (i < size) {
                    evbelix_stride_actor2(i, i+step);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                    i += step;
                }
                // did we leave because we were stopping?
                if (sync.stopping) {
                    // Chunk 1 of the final round is arbitrated and recorded without a reset.
                    evbelix_ni_consume_final(counter, ss, rs, ignore, size, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, ignore, size, 1);

                // yes, wait for next stage and restart
                WorkerSync newSync = null;
                // Same single-winner swap of workerSync as in actor1.
                if (sync.tryStartUpdate()) {
                    newSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    workerSync = newSync; // volatile store
                }
                sync.postUpdate();
            }
        }

        /**
         * actor2 needs no result, so only ss is indexed over [from, to).
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L1_L1__S1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            ignore = null;
        }
    }
    /**
     * Worker for actor3; it consumes chunk 2 of each round and binds to affinity slot 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_L1_L1__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1_L1__S1__S2__S2_Test ignore; // dummy parameter

        public EvbelixThread_actor3(L1_L1_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1_L1__S1__S2__S2_Test ignore) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.ignore = ignore;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int step = config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[2]);
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                int i = 0;
                while (i < size) {
                    evbelix_stride_actor3(i, i+step);
                    checkpoint += 4;
                    // The awaited checkpoints match the other workers' counts, since all four step
                    // through the same strides.
                    sync.awaitCheckpoint(checkpoint);
                    i += step;
                }
                // did we leave because we were stopping?
                if (sync.stopping) {
                    // Chunk 2 of the final round is recorded without a reset.
                    evbelix_ni_consume_final(counter, ss, rs, ignore, size, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, ignore, size, 2);

                // yes, wait for next stage and restart
                WorkerSync newSync = null;
                // Same single-winner swap of workerSync as in actor1.
                if (sync.tryStartUpdate()) {
                    newSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    workerSync = newSync; // volatile store
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on every test object in [from, to).
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L1_L1__S1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            ignore = null;
        }
    }
    /**
     * Worker for actor4; it consumes chunk 3, the top quarter, and binds to affinity slot 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
        L1_L1_L1__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1_L1__S1__S2__S2_Test ignore; // dummy parameter

        public EvbelixThread_actor4(L1_L1_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1_L1__S1__S2__S2_Test ignore) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.ignore = ignore;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
            final int size = config.strideSize * config.strideCount;
            final int step = config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[3]);
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                int i = 0;
                while (i < size) {
                    evbelix_stride_actor4(i, i+step);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                    i += step;
                }
                // did we leave because we were stopping?
                if (sync.stopping) {
                    // Chunk 3 ends at (3 + 1) * size / 4, which equals size, so the last index is
                    // covered.
                    evbelix_ni_consume_final(counter, ss, rs, ignore, size, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, ignore, size, 3);

                // yes, wait for next stage and restart
                WorkerSync newSync = null;
                // Same single-winner swap of workerSync as in actor1.
                if (sync.tryStartUpdate()) {
                    newSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    workerSync = newSync; // volatile store
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on every test object in [from, to).
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L1_L1__S1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor4();
            }
        }

        /**
         * Clears the array and ignore references once the caller has this worker's counter.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            ignore = null;
        }
    }
}
