/*
 * Drives a four-actor concurrency test over L1_S2__S1__S2__S2_L2_Test objects and tallies each
 * IIII_Result outcome in a Counter. sanityCheck first runs each actor once on a single instance,
 * each in its own thread. It then hands a TestResourceEstimator to config.adjustStrideCount, and
 * that estimator's runWith reports allocation and time for a given number of instances.
 * internalRun allocates strideSize × strideCount instance/result pairs and starts four
 * CounterThreads, each calling one actor across every instance stride by stride and meeting the
 * others at WorkerSync checkpoints. After each full pass, each worker arbitrates and records its
 * own quarter of the arrays, then either resets that quarter or, once its WorkerSync carries the
 * stop flag, returns its Counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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
 * Runner for IIII_Result outcomes; config and control come from the Runner base and are read by
 * both the sanity checks and the worker threads.
 */
public final class L1_S2__S1__S2__S2_L2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * One-shot thread for the API check that calls actor1 once on the shared instance s, writing
     * into r. Its caller here always passes null for t.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_S2__S1__S2__S2_L2_Test t;
        L1_S2__S1__S2__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S2__S2_L2_Test t, L1_S2__S1__S2__S2_L2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * Only actor1 and actor4 receive the result object; actor2 and actor3 take no arguments.
         */
        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the instance and result references once the thread has been joined and checked.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_S2__S1__S2__S2_L2_Test t;
        L1_S2__S1__S2__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S2__S2_L2_Test t, L1_S2__S1__S2__S2_L2_Test s, IIII_Result r) {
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

        L1_S2__S1__S2__S2_L2_Test t;
        L1_S2__S1__S2__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S2__S2_L2_Test t, L1_S2__S1__S2__S2_L2_Test s, IIII_Result r) {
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

        L1_S2__S1__S2__S2_L2_Test t;
        L1_S2__S1__S2__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S2__S2_L2_Test t, L1_S2__S1__S2__S2_L2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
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
     * Runs each of the four actors exactly once on one instance and one result, each in its own
     * thread, then arbitrates and records that single outcome. This checks that the actor calls
     * complete without throwing.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> cnt) throws Throwable {
        L1_S2__S1__S2__S2_L2_Test s = new L1_S2__S1__S2__S2_L2_Test();
        IIII_Result r = new IIII_Result();
        // All four threads share the same s and r, so their calls race on one instance just as the
        // workers do on each array slot.
        VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t_actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t_actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join, so the actors may overlap.
        t_actor1.start();
        t_actor2.start();
        t_actor3.start();
        t_actor4.start();
        // Joins in actor order and rethrows the first stored throwable it finds. A failure in an
        // earlier thread ends the method before later threads are joined or purged.
        t_actor1.join();
        if (t_actor1.throwable() != null) {
            throw t_actor1.throwable();
        }
        t_actor1.purge();
        t_actor2.join();
        if (t_actor2.throwable() != null) {
            throw t_actor2.throwable();
        }
        t_actor2.purge();
        t_actor3.join();
        if (t_actor3.throwable() != null) {
            throw t_actor3.throwable();
        }
        t_actor3.purge();
        t_actor4.join();
        if (t_actor4.throwable() != null) {
            throw t_actor4.throwable();
        }
        t_actor4.purge();
        // arbiter runs only after all four joins, so it sees every actor's writes; the single
        // result is then recorded with a count of 1.
        s.arbiter(r);
        cnt.record(r, 1);
    }

    /**
     * Resource-check thread that calls actor1 on every one of the size instances and returns the
     * bytes this thread allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_S2__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * The figure is the difference between two AllocProfileSupport readings taken around the
         * loop, so only the actor calls fall between them.
         */
        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }
        /**
         * Walks indices 0 to size-1 and pairs each instance with the result at the same index.
         */
        private void evbelix_check_actor1(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            L1_S2__S1__S2__S2_L2_Test s;
            IIII_Result r;
            for (int c = 0; c < size; c++) {
                s = ss[c];
                r = rs[c];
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
     * Same as the actor1 resource thread, but calls actor2, which takes no result, so rs is never
     * indexed.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_S2__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }
        /**
         * Only the instance array is read, because actor2 writes no result.
         */
        private void evbelix_check_actor2(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            L1_S2__S1__S2__S2_L2_Test s;
            for (int c = 0; c < size; c++) {
                s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_S2__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }
        /**
         * Calls actor3 on every instance; like actor2 it takes no result.
         */
        private void evbelix_check_actor3(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            L1_S2__S1__S2__S2_L2_Test s;
            for (int c = 0; c < size; c++) {
                s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_S2__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }
        /**
         * Calls actor4 on every instance with its matching result, as actor1 does.
         */
        private void evbelix_check_actor4(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            L1_S2__S1__S2__S2_L2_Test s;
            IIII_Result r;
            for (int c = 0; c < size; c++) {
                s = ss[c];
                r = rs[c];
                s.actor4(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator passed to config.adjustStrideCount. Each runWith call runs one full cycle of
     * allocation, four actors, arbiter and recording over estimate instances, and adds the
     * measurements into the caller's array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> cnt;

        public TestResourceEstimator(Counter<IIII_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * results[0] collects bytes and results[1] collects nanoseconds. Both slots are
         * incremented with += rather than overwritten, so the caller's array accumulates across
         * calls.
         */
        @Override
        public void runWith(int estimate, long[] results) {
            long t1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();
            // Instance and result arrays are filled before the threads start, so their allocation
            // is counted only in the outer measurement, not in the per-thread figures.
            L1_S2__S1__S2__S2_L2_Test[] ss = new L1_S2__S1__S2__S2_L2_Test[estimate];
            IIII_Result[] rs = new IIII_Result[estimate];
            for (int c = 0; c < estimate; c++) {
                L1_S2__S1__S2__S2_L2_Test s = new L1_S2__S1__S2__S2_L2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }
            // All four threads get the same arrays and walk them in full, so every instance sees
            // all four actors.
            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, estimate);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, estimate);
            LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, estimate);
            LongThread t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, estimate);
            t_actor1.start();
            t_actor2.start();
            t_actor3.start();
            t_actor4.start();
            // Each join has its own try, so an interrupt while waiting for one thread skips only
            // that thread's byte count and purge. The remaining threads are still joined and
            // counted.
            try {
                t_actor1.join();
                results[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException e) { /* ignore */ }
            try {
                t_actor2.join();
                results[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException e) { /* ignore */ }
            try {
                t_actor3.join();
                results[0] += t_actor3.result();
                t_actor3.purge();
            } catch (InterruptedException e) { /* ignore */ }
            try {
                t_actor4.join();
                results[0] += t_actor4.result();
                t_actor4.purge();
            } catch (InterruptedException e) { /* ignore */ }
            // arbiter runs only after all joins, so it reads the finished writes of every actor on
            // each instance.
            for (int c = 0; c < estimate; c++) {
                L1_S2__S1__S2__S2_L2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.arbiter(r);
            }
            // Each outcome is recorded once into the Counter given to the estimator, so sanity-run
            // results reach the same tally.
            for (int c = 0; c < estimate; c++) {
                IIII_Result r = rs[c];
                cnt.record(r, 1);
            }
            // The outer measurement covers allocation, the threads, arbitration and recording. It
            // is added to results[0] on top of the per-thread byte counts gathered above.
            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();
            results[0] += a2 - a1;
            results[1] += t2 - t1;
        }
    }

    /**
     * Hands the estimator to config.adjustStrideCount. How many times runWith is called, and with
     * what estimates, is decided there.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> cnt) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(cnt);
        config.adjustStrideCount(estimator);
    }

    /**
     * Keeps the forked-run configuration in the Runner base, where strideSize, strideCount, time
     * and the affinity settings are read.
     */
    public L1_S2__S1__S2__S2_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the one-shot API check before the resource check, so a throwing actor stops sanityCheck
     * before any stride sizing happens.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Shared by the four workers and replaced between passes. Being volatile makes the replacement
     * written after tryStartUpdate visible to each worker's read at the top of its next pass.
     */
    volatile WorkerSync workerSync;

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // All instances for every stride are allocated up front and reused across rounds through
        // the reset in evbelix_consume_reinit.
        final int size = config.strideSize * config.strideCount;
        final L1_S2__S1__S2__S2_L2_Test[] ss = new L1_S2__S1__S2__S2_L2_Test[size];
        final IIII_Result[] rs = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_S2__S1__S2__S2_L2_Test();
            rs[c] = new IIII_Result();
        }
        // Created for 4 parties, one per actor thread, with its stop flag false, so the first pass
        // always ends in a reset rather than a final consume.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because each later WorkerSync copies control.stopping
        // when it is created.
        control.stopping = false;
        // With local affinity, the launching thread tries to bind itself first; any exception from
        // the attempt is swallowed and the run continues unbound.
        if (config.localAffinity) {
            try { AffinitySupport.tryBind(); } catch (Exception ex) {}
        }
        // Each thread receives the same arrays and a null test reference.
        ArrayList<CounterThread<IIII_Result>> list = new ArrayList<>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : list) {
            t.start();
        }
        // The launching thread sleeps for config.time milliseconds; with zero or a negative value,
        // stopping is set immediately. An interrupt only shortens the sleep.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers see this flag only through the next WorkerSync they create. At least one more
        // full pass therefore runs before any worker stops.
        control.stopping = true;
        return list;
    }

    /**
     * Final pass for the worker with the given index: arbitrates and records its quarter of the
     * arrays without resetting anything, since no pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> cnt, L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S2__S2_L2_Test r, int size, int index) {
        // Splits the size slots into four contiguous ranges by integer division. For size 10 they
        // are [0,2), [2,5), [5,7) and [7,10), which together cover every slot exactly once.
        int from = index * size / 4;
        int to = (index + 1) * size / 4;
        for (int c = from; c < to; c++) {
            IIII_Result r2 = rs[c];
            L1_S2__S1__S2__S2_L2_Test s = ss[c];
            s.arbiter(r2);
            cnt.record(r2, 1);
        }
    }

    /**
     * Between passes, arbitrates and records one quarter of the slots, then zeroes both the test
     * fields and the result fields so the next pass starts from the same state as a fresh
     * instance.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> cnt, L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S2__S2_L2_Test r, int size, int index) {
        int from = index * size / 4;
        int to = (index + 1) * size / 4;
        for (int c = from; c < to; c++) {
            IIII_Result r2 = rs[c];
            L1_S2__S1__S2__S2_L2_Test s = ss[c];
            // arbiter must run before x1 and x2 are cleared, because it reads the state the actors
            // left.
            s.arbiter(r2);
            s.x1 = 0;
            s.x2 = 0;
            // The result is recorded before r1 to r4 are zeroed, so the tally holds the values
            // from this pass.
            cnt.record(r2, 1);
            r2.r1 = 0;
            r2.r2 = 0;
            r2.r3 = 0;
            r2.r4 = 0;
        }
    }

    /**
     * Worker for actor1. It repeats full passes over every instance until a pass ends under a
     * WorkerSync whose stop flag is set, then returns its Counter.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

        L1_S2__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S2__S2_L2_Test test;

        public EvbelixThread_actor1(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S2__S2_L2_Test r) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = r;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass runs this actor on every stride and waits at a checkpoint after each one. The
         * worker then handles its quarter (index 0) of the arrays, either finishing or resetting
         * it.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<>();
            // Binds to the first entry of localAffinityMap; the other workers use entries 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The shared field is read once into a local, so the whole pass, including the
                // stopping check and postUpdate, uses one WorkerSync even if another worker
                // replaces the field.
                WorkerSync sync = workerSync;
                int p = 0;
                // Strides are taken as [c, c + stride), so the final stride ends exactly at size,
                // which is strideSize × strideCount.
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The checkpoint argument grows by 4 after each stride, the same as the party
                    // count. With strideCount 3, the calls pass 4, 8 and 12.
                    sync.awaitCheckpoint(p += 4);
                }
                // The stop flag belongs to this pass's WorkerSync. It is true only if
                // control.stopping was set when that instance was created.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, size, 0);
                    return cnt;
                } else {
                    // Each worker resets only its own quarter; together the four quarters cover
                    // every slot.
                    evbelix_consume_reinit(cnt, ss, rs, test, size, 0);
                    // When tryStartUpdate returns true, this worker publishes a fresh WorkerSync
                    // carrying the current control.stopping value for the next pass.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Called on the old WorkerSync whether or not this worker created the
                    // replacement.
                    sync.postUpdate();
                }
            }
        }

        /**
         * Runs actor1 on slots from to to-1 with each slot's matching result.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S2__S1__S2__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1__S2__S2_L2_Test s = ss[c];
                IIII_Result r = rs[c];
                // touch the result before the actor runs
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor2, running the same pass, checkpoint and consume cycle as actor1 but on
     * quarter index 1 and affinity entry 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

        L1_S2__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S2__S2_L2_Test test;

        public EvbelixThread_actor2(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S2__S2_L2_Test r) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = r;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int p = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    sync.awaitCheckpoint(p += 4);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, size, 1);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, test, size, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * actor2 takes no result, so only the instance array is read.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_S2__S1__S2__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1__S2__S2_L2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor3 on quarter index 2 and affinity entry 2; otherwise identical to the other
     * workers.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

        L1_S2__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S2__S2_L2_Test test;

        public EvbelixThread_actor3(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S2__S2_L2_Test r) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = r;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int p = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    sync.awaitCheckpoint(p += 4);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, size, 2);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, test, size, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * actor3 takes no result, so only the instance array is read.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_S2__S1__S2__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1__S2__S2_L2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor4 on quarter index 3 and affinity entry 3. Like actor1, it passes each
     * slot's result to its actor.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {

        L1_S2__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S2__S2_L2_Test test;

        public EvbelixThread_actor4(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S2__S2_L2_Test r) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = r;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int p = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    sync.awaitCheckpoint(p += 4);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, size, 3);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, test, size, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Runs actor4 on slots from to to-1, writing into the result at the same index.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_S2__S1__S2__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1__S2__S2_L2_Test s = ss[c];
                IIII_Result r = rs[c];
                // touch the result before the actor runs
                int evbelix_trap = r.evbelix_trap;
                s.actor4(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

}
