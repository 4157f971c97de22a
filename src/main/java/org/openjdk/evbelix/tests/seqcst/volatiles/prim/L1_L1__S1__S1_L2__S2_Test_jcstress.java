/*
 * Runs four actor methods of L1_L1__S1__S1_L2__S2_Test at the same time over shared arrays of test
 * instances and IIIII_Result slots, then has each instance's arbiter fill its result and tallies
 * the results in Counter objects. sanityCheck first runs one instance through all four actors on
 * separate threads so exceptions surface, then hands a TestResourceEstimator to the config.
 * internalRun builds the main arrays, starts one CounterThread per actor, sleeps for the
 * configured time and raises control.stopping. Workers step through the array in batches and meet
 * at the shared WorkerSync after each batch. Between passes each worker consumes and resets its
 * own quarter of the array before a new WorkerSync is installed.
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

public final class L1_L1__S1__S1_L2__S2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Volatile because every worker reads it at the start of each pass, and the worker that wins
     * tryStartUpdate replaces it; the other three actor threads must see the new instance.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1__S1_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception from an actor stops sanityCheck before any stride
     * sizing starts.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the shared instance s, passing the shared result r for it to write into.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S1__S1_L2__S2_Test s;
        IIIII_Result r;
        L1_L1__S1__S1_L2__S2_Test t;

        public EvbelixThread_APICheck_actor1(L1_L1__S1__S1_L2__S2_Test t, L1_L1__S1__S1_L2__S2_Test s, IIIII_Result r) {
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
         * Drops the held references; the caller only calls this after join and after checking
         * throwable.
         */
        @Override
        public void purge() {
            s = null;
            r = null;
            t = null;
        }

    }

    /**
     * Same wrapper shape as actor1, but actor2 is called with no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S1__S1_L2__S2_Test s;
        IIIII_Result r;
        L1_L1__S1__S1_L2__S2_Test t;

        public EvbelixThread_APICheck_actor2(L1_L1__S1__S1_L2__S2_Test t, L1_L1__S1__S1_L2__S2_Test s, IIIII_Result r) {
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
            s = null;
            r = null;
            t = null;
        }

    }

    /**
     * Runs actor3 once with the same result object that actor1 gets, while actor1 may be running
     * at the same time.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S1__S1_L2__S2_Test s;
        IIIII_Result r;
        L1_L1__S1__S1_L2__S2_Test t;

        public EvbelixThread_APICheck_actor3(L1_L1__S1__S1_L2__S2_Test t, L1_L1__S1__S1_L2__S2_Test s, IIIII_Result r) {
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
            s = null;
            r = null;
            t = null;
        }

    }

    /**
     * Calls actor4 with no result argument; in this check only actor1, actor3 and the arbiter
     * receive r.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__S1__S1_L2__S2_Test s;
        IIIII_Result r;
        L1_L1__S1__S1_L2__S2_Test t;

        public EvbelixThread_APICheck_actor4(L1_L1__S1__S1_L2__S2_Test t, L1_L1__S1__S1_L2__S2_Test s, IIIII_Result r) {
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
            s = null;
            r = null;
            t = null;
        }

    }

    /**
     * All four threads are started before any is joined, so the actors can overlap on the one
     * instance. Joins run in order a1 to a4, and the first non-null throwable found is rethrown,
     * so a later thread's failure is only reported if the earlier threads finished cleanly.
     * arbiter runs after every join, and its result is recorded once with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> result) throws Throwable {
        L1_L1__S1__S1_L2__S2_Test s = new L1_L1__S1__S1_L2__S2_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread a4 = new EvbelixThread_APICheck_actor4(null, s, r);
        a1.start();
        a2.start();
        a3.start();
        a4.start();
        a1.join();
        if (a1.throwable() != null)
            throw (a1.throwable());
        a1.purge();
        a2.join();
        if (a2.throwable() != null)
            throw (a2.throwable());
        a2.purge();
        a3.join();
        if (a3.throwable() != null)
            throw (a3.throwable());
        a3.purge();
        a4.join();
        if (a4.throwable() != null)
            throw (a4.throwable());
        a4.purge();
        s.arbiter(r);
        result.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries and returns the difference between two
     * AllocProfileSupport readings taken before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        /**
         * Entry t of ss is paired with entry t of rs, so both arrays must hold at least size
         * elements.
         */
        private void evbelix_check_actor1(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                L1_L1__S1__S1_L2__S2_Test s = ss[t];
                IIIII_Result r = rs[t];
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
     * Runs actor2 over the first size entries and reports the byte difference the same way as the
     * actor1 thread.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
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

        /**
         * actor2 takes no result, so only the instance array is indexed.
         */
        private void evbelix_check_actor2(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                L1_L1__S1__S1_L2__S2_Test s = ss[t];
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
     * Runs actor3 with its paired result over the first size entries and returns the measured byte
     * difference.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                L1_L1__S1__S1_L2__S2_Test s = ss[t];
                IIIII_Result r = rs[t];
                s.actor3(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Runs actor4 over the first size entries with no result argument and returns the measured
     * byte difference.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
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

        private void evbelix_check_actor4(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                L1_L1__S1__S1_L2__S2_Test s = ss[t];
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
     * Stride-sizing helper: each runWith call builds strideSize fresh instances and results, runs
     * all four actors across them, then arbitrates and records every result into the counter given
     * at construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Both stats are added to, not overwritten. allocationStats[0] gets each actor thread's
         * byte difference plus this thread's difference across the whole call, and
         * allocationStats[1] gets the elapsed nanoseconds. Example: thread differences of 0, 0, 16
         * and 16 with an outer difference of 4000 add 4032 to allocationStats[0].
         */
        @Override
        public void runWith(int strideSize, long[] allocationStats) {
            long os = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            L1_L1__S1__S1_L2__S2_Test[] ss = new L1_L1__S1__S1_L2__S2_Test[strideSize];
            IIIII_Result[] rs = new IIIII_Result[strideSize];
            // Instances and results are all built on this thread before the actor threads start,
            // so the actor loops only call actors.
            for (int t = 0; t < strideSize; t++) {
                L1_L1__S1__S1_L2__S2_Test s = (new L1_L1__S1__S1_L2__S2_Test());
                IIIII_Result r = (new IIIII_Result());
                rs[t] = r;
                ss[t] = s;
            }
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideSize);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideSize);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strideSize);
            LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strideSize);
            a1.start();
            a2.start();
            a3.start();
            a4.start();
            // An interrupt while joining is swallowed; that thread's byte count is then not added
            // and purge is not called for it, but the remaining threads are still joined.
            try {
                a1.join();
                allocationStats[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
            }
            try {
                a2.join();
                allocationStats[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
            }
            try {
                a3.join();
                allocationStats[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {
            }
            try {
                a4.join();
                allocationStats[0] += a4.result();
                a4.purge();
            } catch (InterruptedException e) {
            }
            // Arbitration starts only after all four joins, so each actor has finished with every
            // instance; recording runs in a separate loop afterward.
            for (int t = 0; t < strideSize; t++) {
                L1_L1__S1__S1_L2__S2_Test s = ss[t];
                IIIII_Result r = rs[t];
                s.arbiter(r);
            }
            for (int t = 0; t < strideSize; t++) {
                IIIII_Result r = rs[t];
                counter.record(r, 1);
            }
            long oe = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            allocationStats[0] += (endBytes - startBytes);
            allocationStats[1] += (oe - os);
        }

    }

    /**
     * The estimator records into the counter passed to sanityCheck, so the sanity results include
     * every instance run during stride sizing.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // The array holds strideSize × strideCount instances, each with its own result slot. For
        // example, 100 × 5 gives 500 instances, and every actor walks all 500 on each pass.
        int strideSize = config.strideSize * config.strideCount;
        L1_L1__S1__S1_L2__S2_Test[] ss = new L1_L1__S1__S1_L2__S2_Test[strideSize];
        IIIII_Result[] rs = new IIIII_Result[strideSize];
        for (int t = 0; t < strideSize; t++) {
            ss[t] = new L1_L1__S1__S1_L2__S2_Test();
            rs[t] = new IIIII_Result();
        }
        // Four actors share each WorkerSync; the workers hard-code the same count of 4 when they
        // build replacements.
        int batchActors = 4;
        this.workerSync = new WorkerSync(false, batchActors, config.spinLoopStyle);
        // Cleared before the threads start, so the syncs that workers create carry false until
        // this method raises the flag after the sleep.
        control.stopping = false;
        // A failed bind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(batchActors);
        // Each worker is given a null s and works only on the shared ss and rs arrays.
        L1_L1__S1__S1_L2__S2_Test s1 = null;
        threads.add(new EvbelixThread_actor1(ss, rs, s1));
        L1_L1__S1__S1_L2__S2_Test s2 = null;
        threads.add(new EvbelixThread_actor2(ss, rs, s2));
        L1_L1__S1__S1_L2__S2_Test s3 = null;
        threads.add(new EvbelixThread_actor3(ss, rs, s3));
        L1_L1__S1__S1_L2__S2_Test s4 = null;
        threads.add(new EvbelixThread_actor4(ss, rs, s4));
        for (CounterThread<IIIII_Result> al : threads) {
            al.start();
        }
        // With a time of zero or less there is no sleep, so stopping is raised right after the
        // threads start. An interrupted sleep also ends the wait early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Raising stopping does not halt a worker directly. Only WorkerSync objects built after
        // this point carry true, so each worker ends after completing the pass that uses the first
        // such sync. The threads may still be running when the list is returned.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records the quarter of the array owned by strideId, with no reset, after the
     * final pass. The bounds use integer division: with strideSize 10, ids 0 to 3 get [0,2),
     * [2,5), [5,7) and [7,10). Each end equals the next start, so the four ranges cover the array
     * exactly once even when its length is not divisible by four.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> result, L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S1_L2__S2_Test s, int strideSize, int strideId) {
        int evbelix_start = strideId * strideSize / 4;
        int evbelix_end = (strideId + 1) * strideSize / 4;
        for (int t = evbelix_start; t < evbelix_end; t++) {
            IIIII_Result r = rs[t];
            ss[t].arbiter(r);
            result.record(r, 1);
        }
    }

    /**
     * Called between passes with the same quarter split as the final consume, so the four workers
     * each handle a separate range. The arbiter runs while x1 and x2 still hold this pass's
     * values. The result is recorded before r1 to r5 are zeroed, so the next pass starts from
     * zeroed instances and results.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> result, L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S1_L2__S2_Test s, int strideSize, int strideId) {
        int evbelix_start = strideId * strideSize / 4;
        int evbelix_end = (strideId + 1) * strideSize / 4;
        for (int t = evbelix_start; t < evbelix_end; t++) {
            IIIII_Result r = rs[t];
            L1_L1__S1__S1_L2__S2_Test el = ss[t];
            el.arbiter(r);
            el.x1 = 0;
            el.x2 = 0;
            result.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /* ============================= THREADS ============================== */

    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1__S1_L2__S2_Test s;

        public EvbelixThread_actor1(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S1_L2__S2_Test s) {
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
         * A pass walks the whole array in strideSize batches. After each batch it passes
         * awaitCheckpoint a running count that grows by 4, the number of actors. With strideCount
         * 3 the counts are 4, 8 and 12, and the count restarts at 0 on every pass.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int stride = config.strideSize * config.strideCount;
            int batchSize = config.strideSize;
            int currentStride = 0;
            int currentCount = 0;
            Counter<IIIII_Result> result = new Counter<>();
            // Actor i binds to localAffinityMap[i]; this is index 0.
            if(config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The volatile field is read once per pass, so every checkpoint and the stopping
                // test in this pass use the same sync even if another worker swaps the field.
                WorkerSync sync = workerSync;
                currentCount = 0;
                for (currentStride = 0; currentStride < stride; currentStride+=batchSize) {
                    int evbelix_start = currentStride;
                    int evbelix_end = currentStride+batchSize;
                    evbelix_stride_actor1(evbelix_start, evbelix_end);
                    int evbelix_current = (currentCount+=4);
                    sync.awaitCheckpoint(evbelix_current);
                }
                // stopping is tested only after a full pass, so the last pass is always completed
                // and is consumed by evbelix_ni_consume_final instead of the reinit path.
                if (sync.stopping) break;
                // strideId 0 selects the first quarter of the array for this worker.
                evbelix_consume_reinit(result, ss, rs, s, stride, 0);
                // Only the worker that wins tryStartUpdate builds the next sync, taking its
                // stopping flag from control.stopping at that moment. Every worker then calls
                // postUpdate on the old sync before reading the field again.
                if (sync.tryStartUpdate()) {
                    workerSync = (new WorkerSync(control.stopping, 4, config.spinLoopStyle));
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(result, ss, rs, s, stride, 0);
            return result;
        }

        /**
         * Runs actor1 on entries [start, end) with their paired results. The array length is
         * strideSize × strideCount, so a batch never runs past the end.
         */
        private void evbelix_stride_actor1(int evbelix_start, int evbelix_end) {
            L1_L1__S1__S1_L2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int t = evbelix_start; t < evbelix_end; t++) {
                L1_L1__S1__S1_L2__S2_Test s = ss[t];
                IIIII_Result r = rs[t];
                int rTrap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the array references held by this worker thread.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1__S1_L2__S2_Test s;

        public EvbelixThread_actor2(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S1_L2__S2_Test s) {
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
         * Same pass structure as actor1, bound to localAffinityMap[1] and consuming the second
         * quarter, strideId 1.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;
            int batchSize = config.strideSize;
            int currentStride = 0;
            int currentCount = 0;
            Counter<IIIII_Result> result = new Counter<>();
            if(config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                currentCount = 0;
                for (currentStride = 0; currentStride < stride; currentStride+=batchSize) {
                    int evbelix_start = currentStride;
                    int evbelix_end = currentStride+batchSize;
                    evbelix_stride_actor2(evbelix_start, evbelix_end);
                    int evbelix_current = (currentCount+=4);
                    sync.awaitCheckpoint(evbelix_current);
                }
                if (sync.stopping) break;
                evbelix_consume_reinit(result, ss, rs, s, stride, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = (new WorkerSync(control.stopping, 4, config.spinLoopStyle));
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(result, ss, rs, s, stride, 1);
            return result;
        }

        /**
         * Calls actor2 on each instance in the batch, without a result argument.
         */
        private void evbelix_stride_actor2(int evbelix_start, int evbelix_end) {
            L1_L1__S1__S1_L2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int t = evbelix_start; t < evbelix_end; t++) {
                L1_L1__S1__S1_L2__S2_Test s = ss[t];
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

    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1__S1_L2__S2_Test s;

        public EvbelixThread_actor3(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S1_L2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass structure as actor1, bound to localAffinityMap[2] and consuming the third
         * quarter, strideId 2.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int stride = config.strideSize * config.strideCount;
            int batchSize = config.strideSize;
            int currentStride = 0;
            int currentCount = 0;
            Counter<IIIII_Result> result = new Counter<>();
            if(config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                currentCount = 0;
                for (currentStride = 0; currentStride < stride; currentStride+=batchSize) {
                    int evbelix_start = currentStride;
                    int evbelix_end = currentStride+batchSize;
                    evbelix_stride_actor3(evbelix_start, evbelix_end);
                    int evbelix_current = (currentCount+=4);
                    sync.awaitCheckpoint(evbelix_current);
                }
                if (sync.stopping) break;
                evbelix_consume_reinit(result, ss, rs, s, stride, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = (new WorkerSync(control.stopping, 4, config.spinLoopStyle));
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(result, ss, rs, s, stride, 2);
            return result;
        }

        /**
         * Runs actor3 on entries [start, end) with their paired results, the same slots actor1
         * writes through.
         */
        private void evbelix_stride_actor3(int evbelix_start, int evbelix_end) {
            L1_L1__S1__S1_L2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int t = evbelix_start; t < evbelix_end; t++) {
                L1_L1__S1__S1_L2__S2_Test s = ss[t];
                IIIII_Result r = rs[t];
                int rTrap = r.evbelix_trap;
                s.actor3(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L1__S1__S1_L2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1__S1_L2__S2_Test s;

        public EvbelixThread_actor4(L1_L1__S1__S1_L2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S1_L2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same pass structure as actor1, bound to localAffinityMap[3] and consuming the last
         * quarter, strideId 3, which ends at the array length.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int stride = config.strideSize * config.strideCount;
            int batchSize = config.strideSize;
            int currentStride = 0;
            int currentCount = 0;
            Counter<IIIII_Result> result = new Counter<>();
            if(config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                currentCount = 0;
                for (currentStride = 0; currentStride < stride; currentStride+=batchSize) {
                    int evbelix_start = currentStride;
                    int evbelix_end = currentStride+batchSize;
                    evbelix_stride_actor4(evbelix_start, evbelix_end);
                    int evbelix_current = (currentCount+=4);
                    sync.awaitCheckpoint(evbelix_current);
                }
                if (sync.stopping) break;
                evbelix_consume_reinit(result, ss, rs, s, stride, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = (new WorkerSync(control.stopping, 4, config.spinLoopStyle));
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(result, ss, rs, s, stride, 3);
            return result;
        }

        /**
         * Calls actor4 on each instance in the batch, without a result argument.
         */
        private void evbelix_stride_actor4(int evbelix_start, int evbelix_end) {
            L1_L1__S1__S1_L2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int t = evbelix_start; t < evbelix_end; t++) {
                L1_L1__S1__S1_L2__S2_Test s = ss[t];
                s.actor4();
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
