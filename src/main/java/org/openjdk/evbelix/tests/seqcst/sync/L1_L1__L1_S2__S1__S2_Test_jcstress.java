/*
 * Runs four actor methods of L1_L1__L1_S2__S1__S2_Test concurrently over many instances and
 * tallies the IIIII_Result outcomes into Counter objects. sanityCheck first runs each actor once
 * on a single shared instance, then gives a TestResourceEstimator to config.adjustStrideCount so
 * that allocation and time can be measured. internalRun allocates strideSize * strideCount
 * instance/result pairs, starts four worker threads, sleeps for config.time milliseconds and then
 * sets control.stopping. Each worker walks all slots stride by stride, meeting the others at
 * WorkerSync checkpoints. It then arbitrates and records its own quarter of the slots, either
 * resetting them for another round or finishing when the sync it used reports stopping.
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
 * The config and control fields used throughout are inherited from Runner, since this class
 * declares neither; the constructor only forwards config.
 */
public final class L1_L1__L1_S2__S1__S2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Shared by the four workers: each reads it once at the start of a round, and one worker
     * replaces it between rounds. Being volatile lets the replacement be seen by the other workers
     * when they re-read it at the top of their loop.
     */
    volatile WorkerSync workerSync;


    public L1_L1__L1_S2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
// The API check runs first and rethrows any actor failure before the resource measurement starts.
evbelix_sanityCheck_API(counter);
evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Calls actor1 once with the shared instance and result; purge drops the references after the
     * join so they are not held any longer.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__L1_S2__S1__S2_Test t;
        L1_L1__L1_S2__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__L1_S2__S1__S2_Test t, L1_L1__L1_S2__S1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 wrapper but calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__L1_S2__S1__S2_Test t;
        L1_L1__L1_S2__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__L1_S2__S1__S2_Test t, L1_L1__L1_S2__S1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * actor3 takes no result, so r is stored but never passed on.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__L1_S2__S1__S2_Test t;
        L1_L1__L1_S2__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__L1_S2__S1__S2_Test t, L1_L1__L1_S2__S1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * actor4 also takes no result; only s is used in internalRun.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__L1_S2__S1__S2_Test t;
        L1_L1__L1_S2__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__L1_S2__S1__S2_Test t, L1_L1__L1_S2__S1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor4();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs all four actors at once on one fresh instance and result, then joins them in order 1 to
     * 4 and rethrows the first stored throwable found in that order. arbiter is called only after
     * all four joins, so it sees every actor's writes, and the single outcome is recorded with
     * count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L1__L1_S2__S1__S2_Test s = new L1_L1__L1_S2__S1__S2_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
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
        s.arbiter(r);
        counter.record(r, 1);
    }
    /**
     * Runs actor1 over the first sz slots and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop; runWith adds this value into
     * stats[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int sz;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int sz) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sz = sz;
        }

        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, sz);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        /**
         * Slot c of ss is always paired with slot c of rs, the same pairing that the arbiter loop
         * in runWith uses.
         */
        private void evbelix_check_actor1(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int sz) {
            for (int c = 0; c < sz; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        /**
         * Only the arrays are dropped; sz stays, since it is a primitive.
         */
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement as the actor1 thread, calling actor2 with each paired result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int sz;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int sz) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sz = sz;
        }

        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, sz);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int sz) {
            for (int c = 0; c < sz; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * actor3 takes no result, so rs is carried but not read inside the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int sz;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int sz) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sz = sz;
        }

        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, sz);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int sz) {
            for (int c = 0; c < sz; c++) {
                ss[c].actor3();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor3 thread but calls actor4, which also takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int sz;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int sz) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.sz = sz;
        }

        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, sz);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int sz) {
            for (int c = 0; c < sz; c++) {
                ss[c].actor4();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Given to config.adjustStrideCount; each runWith(sz, stats) call pushes sz fresh instances
     * through all four actors concurrently, then arbitrates and records every outcome into the
     * sanity-check counter. Allocated bytes are accumulated into stats[0] and elapsed nanoseconds
     * into stats[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int sz, long[] stats) {
            // Timing starts before allocation, so stats[1] covers allocation, the actor runs,
            // arbitration and recording.
            long start = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            // allocate generic state
            L1_L1__L1_S2__S1__S2_Test[] ss = new L1_L1__L1_S2__S1__S2_Test[sz];
            IIIII_Result[] rs = new IIIII_Result[sz];
            for (int c = 0; c < sz; c++) {
                L1_L1__L1_S2__S1__S2_Test s = new L1_L1__L1_S2__S1__S2_Test();
                rs[c] = new IIIII_Result();
                ss[c] = s;
            }

            EvbelixThread_ResourceCheck_actor1 t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, sz);
            EvbelixThread_ResourceCheck_actor2 t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, sz);
            EvbelixThread_ResourceCheck_actor3 t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, sz);
            EvbelixThread_ResourceCheck_actor4 t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, sz);
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // Each join has its own try, so an interrupt while waiting for one thread skips only
            // that thread's byte count and purge, and the remaining threads are still joined.
            try {
                t1.join();
                stats[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                stats[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                stats[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                stats[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }

            // all threads had join-ed: we have happens-before all the way down
            // to this point, so calling arbiters safely.
            for (int c = 0; c < sz; c++) {
                // Every slot is arbitrated before any is recorded; both loops run only after the
                // four joins.
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < sz; c++) {
                counter.record(rs[c], 1);
            }
            long end = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // This outer difference is added on top of the per-actor amounts already summed above.
            // For example, if the actors report 100, 200, 0 and 0 and the outer readings differ by
            // 500, stats[0] grows by 800.
            stats[0] += (endBytes - startBytes);
            stats[1] += (end - start);
        }
    }

    /**
     * Only hands a new estimator bound to this counter to the config; any change to the stride
     * settings happens inside adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }


    /**
     * Builds threads = strideSize * strideCount pairs; with strideSize 4 and strideCount 3 that is
     * 12 instance/result pairs, and every worker touches all 12 in each round.
     */
    public ArrayList<CounterThread<IIIII_Result>> internalRun()  {
        int threads = config.strideSize * config.strideCount;

        // allocate generic state
        L1_L1__L1_S2__S1__S2_Test[]            ss = new L1_L1__L1_S2__S1__S2_Test[threads];
        IIIII_Result[]     rs = new IIIII_Result[threads];

        for (int c = 0; c < threads; c++) {
            L1_L1__L1_S2__S1__S2_Test s = new L1_L1__L1_S2__S1__S2_Test();
            IIIII_Result r = new IIIII_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // The first WorkerSync is built before any worker starts, so each worker's first read of
        // workerSync finds it; 4 matches the number of workers, and control.stopping is cleared so
        // new syncs start out not stopping.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // Binding is tried on the runner thread only; each worker binds itself later using its own
        // entry of localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                /* Ignore: this is best-effort. */
            }
        }

        // All four workers share the same ss and rs arrays; the test argument is null for each of
        // them.
        ArrayList<CounterThread<IIIII_Result>> threadArrays = new ArrayList<>(4);
        threadArrays.add(new EvbelixThread_actor1(ss, rs, null));
        threadArrays.add(new EvbelixThread_actor2(ss, rs, null));
        threadArrays.add(new EvbelixThread_actor3(ss, rs, null));
        threadArrays.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIIII_Result> t : threadArrays) {
            t.start();
        }

        // With config.time of zero or less, there is no sleep and stopping is set right away.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                /* ignore */
            }
        }

        // Workers never read control.stopping directly; it only reaches them through a new
        // WorkerSync, which copies the flag at the moment it is built between rounds.
        control.stopping = true;

        // Returns the started, still-running workers; each worker's Counter is the value its
        // internalRun returns.
        return threadArrays;
    }

    /**
     * Arbitration phase: arbitrate and record this thread's share of the results.
     *
     * @param counter global counter
     * @param ss individual tests
     * @param rs individual results
     * @param s additional test
     * @param sz number of tests/results
     * @param z arbiter thread index
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S2__S1__S2_Test s, int sz, int z) {
        // Slices sz into four contiguous ranges by integer division. With sz 10, the bounds are 0,
        // 2, 5, 7 and 10, so the workers z = 0 to 3 handle 2, 3, 2 and 3 slots, and together they
        // cover every slot exactly once.
        int start = z * sz / 4;
        int end = (z + 1) * sz / 4;

        L1_L1__L1_S2__S1__S2_Test t;
        IIIII_Result r;

        for (int c = start; c < end; c++) {
            r = rs[c];

            t = ss[c];
            // The final pass arbitrates and records but leaves the instance and result fields as
            // they are, because no further round follows.
            t.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Arbitration phase: do test/result drop and reinit work.
     *
     * @param counter global counter
     * @param ss individual tests
     * @param rs individual results
     * @param s additional test
     * @param sz number of tests/results
     * @param z arbiter thread index
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S2__S1__S2_Test s, int sz, int z) {
        // Uses the same z-based slice as evbelix_ni_consume_final, so each worker resets only the
        // slots it arbitrates.
        int start = z * sz / 4;
        int end = (z + 1) * sz / 4;

        L1_L1__L1_S2__S1__S2_Test t;
        IIIII_Result r;

        for (int c = start; c < end; c++) {
            r = rs[c];

            t = ss[c];
            // arbiter runs before x1 and x2 are zeroed so that it sees this round's values; the
            // zeroing readies the instance for the next round.
            t.arbiter(r);
            t.x1 = 0;
            t.x2 = 0;
            // The result is recorded before r1 to r5 are cleared, so the recorded outcome is this
            // round's.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * An inner (non-static) class so that it can read the enclosing runner's config, control and
     * workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }


        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops round after round until the sync used for a round reports stopping, accumulating
         * this worker's share of the outcomes into its own counter.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            final int threads = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Worker 0 binds to the first affinity map entry; workers 1 to 3 use entries 1 to
                // 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The field is copied into a local once per round, so all strides and the stopping
                // check use the same sync even if another worker replaces the field meanwhile.
                final WorkerSync sync = workerSync;
                int checkpoint = 0;
                // After each stride, the checkpoint value passed to awaitCheckpoint grows by 4,
                // one per worker; with strideCount 3, the values are 4, 8 and 12.
                for (int c = 0; c < threads; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Arbitrates and records slice 0 of the slots, then leaves the loop.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, threads, 0);
                    break;
                } else {
                    // Arbitrates, records and resets slice 0. A worker whose tryStartUpdate
                    // returns true publishes a new sync carrying the current control.stopping.
                    // Every worker then calls postUpdate on the old sync before the next round
                    // re-reads the field.
                    evbelix_consume_reinit(counter, ss, rs, null, threads, 0);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Calls actor1 on the slots from start up to stop, each with the result in the same slot.
         */
        private void evbelix_stride_actor1(int start, int stop) {
            L1_L1__L1_S2__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                L1_L1__L1_S2__S1__S2_Test s = ss[c];
                IIIII_Result r = rs[c];

                int m = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Releases the arrays after the run.
         */
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Same round structure as worker 0, but it binds to affinity entry 1 and consumes slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }


        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            final int threads = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < threads; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, threads, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, threads, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Calls actor2 on the slots from start up to stop, each with the result in the same slot.
         */
        private void evbelix_stride_actor2(int start, int stop) {
            L1_L1__L1_S2__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                L1_L1__L1_S2__S1__S2_Test s = ss[c];
                IIIII_Result r = rs[c];

                int m = r.evbelix_trap;
                s.actor2(r);
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Same round structure, with affinity entry 2 and slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }


        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            final int threads = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < threads; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, threads, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, threads, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * actor3 takes no result, so this stride loop reads only ss.
         */
        private void evbelix_stride_actor3(int start, int stop) {
            L1_L1__L1_S2__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                ss[c].actor3();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Same round structure, with affinity entry 3 and slice 3, the last quarter of the slots.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L1__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor4(L1_L1__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1__L1_S2__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }


        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            final int threads = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < threads; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, threads, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, threads, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * actor4 takes no result, so this stride loop reads only ss.
         */
        private void evbelix_stride_actor4(int start, int stop) {
            L1_L1__L1_S2__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = start; c < stop; c++) {
                ss[c].actor4();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

}
