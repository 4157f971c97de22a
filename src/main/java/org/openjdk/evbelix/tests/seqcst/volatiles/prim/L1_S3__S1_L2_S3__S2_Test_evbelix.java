/*
 * Runs the three actors of L1_S3__S1_L2_S3__S2_Test concurrently over shared arrays of test
 * instances and IIIII_Result slots, then arbitrates each slot and counts its outcome. internalRun
 * builds the arrays and workerSync, starts one CounterThread per actor, sleeps for config.time
 * milliseconds and then sets control.stopping. Each worker walks the arrays stride by stride,
 * meeting the others at WorkerSync checkpoints. After a full pass it arbitrates, records and
 * resets its own third of the slots, and one worker installs a fresh WorkerSync carrying the
 * current stop flag. sanityCheck first pushes one instance through every actor, then hands an
 * allocation-measuring estimator to config.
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
 * config and control, read throughout this class and its workers, are inherited from Runner rather
 * than declared here.
 */
public final class L1_S3__S1_L2_S3__S2_Test_evbelix extends Runner<IIIII_Result> {

    /**
     * volatile because one worker replaces it between passes while the other workers read it at
     * the start of theirs.
     */
    volatile WorkerSync workerSync;

    public L1_S3__S1_L2_S3__S2_Test_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> recovered) throws Throwable {
        // The API check runs first, and a throwable from it propagates before the resource check
        // starts; both record into recovered.
        evbelix_sanityCheck_API(recovered);
        evbelix_sanityCheck_Resource(recovered);
    }

    /**
     * Runs actor1 once on instance s for the API check; the caller reads throwable() after join to
     * learn whether it failed.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_S3__S1_L2_S3__S2_Test t;
        L1_S3__S1_L2_S3__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S3__S1_L2_S3__S2_Test t, L1_S3__S1_L2_S3__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Runs actor1 on the shared instance with the shared result; a failure surfaces
            // through throwable(), which the caller checks after join.
            s.actor1(r);
        }

        /**
         * Drops references so the instance and result can be collected once the thread is done.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_S3__S1_L2_S3__S2_Test t;
        L1_S3__S1_L2_S3__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S3__S1_L2_S3__S2_Test t, L1_S3__S1_L2_S3__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor2 is handed the same result r as actor1, so both actors receive one
            // IIIII_Result.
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

        L1_S3__S1_L2_S3__S2_Test t;
        L1_S3__S1_L2_S3__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S3__S1_L2_S3__S2_Test t, L1_S3__S1_L2_S3__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor3 takes no argument, so this thread never touches r.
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
     * Runs each actor once on one instance, then the arbiter, and records that single outcome. A
     * throwable from any actor thread is rethrown, checked in join order t1, t2, t3.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> recovered) throws Throwable {
        L1_S3__S1_L2_S3__S2_Test s = new L1_S3__S1_L2_S3__S2_Test();

        IIIII_Result r = new IIIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);

        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);

        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);

        // All three threads start before any join, so the actors can overlap as they do in the
        // real run.
        t1.start();
        t2.start();
        t3.start();

        // Joined in start order, so a failure in t2 or t3 is reported only after t1 has finished
        // without one.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        // Purge runs only when no throwable was found, because a throw leaves the method first.
        t1.purge();

        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();

        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();

        // Called only after all three joins, so it sees every actor's writes.
        s.arbiter(r);

        // One call yields one outcome, recorded with weight 1.
        recovered.record(r, 1L);
    }

    /**
     * Runs one actor over every instance in its arrays and reports the bytes it allocated, for the
     * resource estimator.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_S3__S1_L2_S3__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S3__S1_L2_S3__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Returns the bytes allocated while this thread ran the actor over all size instances.
         */
        @Override
        public long internalRun() {
            // Taken immediately around the loop, so thread construction and start-up fall outside
            // the measured span.
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endMem = AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }

        private void evbelix_check_actor1(L1_S3__S1_L2_S3__S2_Test[] ss, IIIII_Result[] rs, int size) {
            // size equals the array length given by runWith, so every instance runs this actor
            // exactly once.
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            // size is a primitive and stays set; only the array references are dropped.
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_S3__S1_L2_S3__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S3__S1_L2_S3__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endMem = AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }

        private void evbelix_check_actor2(L1_S3__S1_L2_S3__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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

        L1_S3__S1_L2_S3__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S3__S1_L2_S3__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endMem = AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }

        private void evbelix_check_actor3(L1_S3__S1_L2_S3__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Measures the cost of running all three actors over s instances for config.adjustStrideCount,
     * and sends their outcomes into counter so they are kept.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Builds s instance pairs, runs all three actors over them, then arbitrates and records
         * every outcome. secretLongCell[0] accumulates allocated bytes, both each actor thread's
         * and the whole run's. secretLongCell[1] accumulates elapsed nanoseconds.
         */
        @Override
        public void runWith(int s, long[] secretLongCell) {
            // Timing starts before the arrays are allocated, so secretLongCell[1] also covers
            // building them, thread start-up, arbitration and recording.
            long startGC = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            L1_S3__S1_L2_S3__S2_Test[] ss = new L1_S3__S1_L2_S3__S2_Test[s];
            IIIII_Result[] rs = new IIIII_Result[s];
            // With s = 0 the arrays are empty, the actor threads loop zero times and nothing is
            // recorded, though time and bytes still accumulate.
            for (int c = 0; c < s; c++) {
                L1_S3__S1_L2_S3__S2_Test l = new L1_S3__S1_L2_S3__S2_Test();
                IIIII_Result r = new IIIII_Result();
                ss[c] = l;
                rs[c] = r;
            }
            // All three threads share ss and rs, so each instance gets all three actors, as in a
            // real pass.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, s);

            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, s);

            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, s);

            // The threads start only after every pair exists, so no actor meets a null slot.
            t1.start();
            t2.start();
            t3.start();

            // If a join is interrupted, that thread's bytes are not added and the thread is not
            // purged.
            try {
                t1.join();
                // result() is the value internalRun returned, the allocation change around that
                // thread's loop.
                secretLongCell[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                secretLongCell[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                secretLongCell[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration starts only after all three joins.
            for (int c = 0; c < s; c++) {
                // Pairs are arbitrated by index, so rs[c] always belongs to ss[c].
                L1_S3__S1_L2_S3__S2_Test l = ss[c];
                IIIII_Result r = rs[c];
                l.arbiter(r);
            }

            // Each slot adds weight 1, so one runWith call records s outcomes.
            for (int c = 0; c < s; c++) {
                IIIII_Result r = rs[c];
                counter.record(r, 1L);
            }

            // Both end readings come after recording, so the cost of counter.record is included.
            long endGC = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            secretLongCell[0] += endMem - startMem;
            secretLongCell[1] += endGC - startGC;
        }
    }

    /**
     * Outcomes from the estimator's runs are recorded into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        TestResourceEstimator tre = new TestResourceEstimator(counter);
        // The estimator, and with it counter, is handed to config; any runWith calls made through
        // it record outcomes into counter.
        config.adjustStrideCount(tre);
    }

    /**
     * The returned list is in actor order, and each thread's counter holds only the outcomes of
     * its own third of the slots.
     */
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        int c;
        // One test instance and result per slot. For example, strideSize 256 and strideCount 4
        // give 1024 pairs, shared by all three actors.
        int size = this.config.strideSize * this.config.strideCount;
        // Shared by all three workers: every actor runs against every slot, and each worker later
        // arbitrates only its third.
        L1_S3__S1_L2_S3__S2_Test[] ss = new L1_S3__S1_L2_S3__S2_Test[size];
        IIIII_Result[] rs = new IIIII_Result[size];

        // Every slot gets its own new instance and result, so no two slots share state.
        for (c = 0; c < size; c++) {
            L1_S3__S1_L2_S3__S2_Test l = new L1_S3__S1_L2_S3__S2_Test();
            IIIII_Result r = new IIIII_Result();
            ss[c] = l;
            rs[c] = r;
        }

        // Built with stopping false and 3 parties, one per actor. Because this first sync can
        // never be stopping, every run does at least two passes.
        workerSync = new WorkerSync(false, 3, this.config.spinLoopStyle);
        // Cleared before the workers start, so syncs they create carry false until the sleep ends.
        this.control.stopping = false;

        // A binding failure is ignored and the run proceeds unbound.
        if (this.config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<IIIII_Result>> ts = new ArrayList<>(3);
        // The list order matches actor index 0, 1 and 2, which the workers also use as their tid
        // and localAffinityMap index.
        ts.add(new EvbelixThread_actor1(ss, rs, null));
        ts.add(new EvbelixThread_actor2(ss, rs, null));
        ts.add(new EvbelixThread_actor3(ss, rs, null));

        // Workers start only after the arrays and workerSync are ready, since each reads
        // workerSync at the top of its first pass.
        for (CounterThread<IIIII_Result> t : ts) {
            t.start();
        }

        // With time 0 or less there is no sleep and stopping is set at once. An interrupt also
        // cuts the sleep short.
        if (this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException e) {
            }
        }

        this.control.stopping = true;
        // The threads are returned still running; each yields its counter once it reaches a
        // stopping sync.
        return ts;
    }

    /**
     * Used on the last pass. It arbitrates and records this worker's slice without resetting
     * anything, since no pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_S3__S1_L2_S3__S2_Test[] ss, IIIII_Result[] rs, L1_S3__S1_L2_S3__S2_Test sp, int size, int tid) {
        // Splits [0, size) into three slices by worker id. With size 1024 they are [0, 341), [341,
        // 682) and [682, 1024). Flooring both ends makes neighbouring slices meet, so every index
        // is consumed exactly once even when size is not a multiple of 3.
        int start = (tid * size) / 3;
        int end = ((tid + 1) * size) / 3;
        for (int c = start; c < end; c++) {
            IIIII_Result r = rs[c];

            // No reset follows, so the instances keep their final values after the run.
            ss[c].arbiter(r);
            counter.record(r, 1L);
        }
    }
    /**
     * Runs the arbiter on this worker's slice and records each outcome. It then zeroes the test
     * fields and the result so the next pass starts from the initial state.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_S3__S1_L2_S3__S2_Test[] ss, IIIII_Result[] rs, L1_S3__S1_L2_S3__S2_Test sp, int size, int tid) {
        // Same split as evbelix_ni_consume_final: size 4 gives [0, 1), [1, 2) and [2, 4), so the
        // last worker takes the extra slot.
        int start = (tid * size) / 3;
        int end = ((tid + 1) * size) / 3;
        for (int c = start; c < end; c++) {
            IIIII_Result r = rs[c];

            L1_S3__S1_L2_S3__S2_Test s = ss[c];
            s.arbiter(r);
            // Reset only after the arbiter has read the final values.
            s.x1 = 0;
            s.x2 = 0;
            s.x3 = 0;
            counter.record(r, 1L);
            // Cleared only after the outcome has been recorded.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * An inner class, so it reads config, control and workerSync from the enclosing runner; the
     * counter it returns holds only the outcomes of slice 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_S3__S1_L2_S3__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_S3__S1_L2_S3__S2_Test test;
        public EvbelixThread_actor1(L1_S3__S1_L2_S3__S2_Test[] ss, IIIII_Result[] rs, L1_S3__S1_L2_S3__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            // Computed from the same config fields as the arrays in internalRun, so it equals the
            // length of ss and rs.
            int size = L1_S3__S1_L2_S3__S2_Test_evbelix.this.config.strideSize * L1_S3__S1_L2_S3__S2_Test_evbelix.this.config.strideCount;
            // Each stride covers strideSize consecutive slots, the unit of work between
            // checkpoints.
            int stride = L1_S3__S1_L2_S3__S2_Test_evbelix.this.config.strideSize;
            // One counter per worker for the whole run; entries from every pass accumulate in it
            // until it is returned.
            Counter<IIIII_Result> counter = new Counter<>();
            // Pins this actor to entry 0 of localAffinityMap; the other actors use entries 1 and
            // 2.
            if (L1_S3__S1_L2_S3__S2_Test_evbelix.this.config.localAffinity) AffinitySupport.bind(L1_S3__S1_L2_S3__S2_Test_evbelix.this.config.localAffinityMap[0]);
            // Each iteration is one full pass over all slots; the loop exits only through the
            // stopping branch.
            while (true) {
                // Read once per pass, so the whole pass and its checkpoints use one WorkerSync
                // even if another worker replaces the field meanwhile.
                WorkerSync sync = L1_S3__S1_L2_S3__S2_Test_evbelix.this.workerSync;
                int checkpoint = 0;
                // size is strideSize * strideCount, so the strides tile it exactly. With
                // strideSize 256 and strideCount 4, strides start at 0, 256, 512 and 768, with
                // checkpoint targets 3, 6, 9 and 12.
                for (int c = 0; c < size; c += stride) {
                    // end is c + stride, at most size, since the strides tile the arrays exactly.
                    evbelix_stride_actor1(c, c + stride);
                    // The target steps by 3, one per worker of this WorkerSync.
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Checked only after a full pass; the flag was fixed when this sync was built.
                if (sync.stopping) {
                    // Arbitration reads fields written by all three actors, so it comes only after
                    // the pass's last checkpoint.
                    L1_S3__S1_L2_S3__S2_Test_evbelix.evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }
                // Only the worker that wins tryStartUpdate installs the next WorkerSync. The new
                // sync copies control.stopping, so a stop request is acted on at the end of the
                // following pass.
                L1_S3__S1_L2_S3__S2_Test_evbelix.evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                if (sync.tryStartUpdate()) {
                	L1_S3__S1_L2_S3__S2_Test_evbelix.this.workerSync = new WorkerSync(L1_S3__S1_L2_S3__S2_Test_evbelix.this.control.stopping, 3, L1_S3__S1_L2_S3__S2_Test_evbelix.this.config.spinLoopStyle);
                }
                // Every worker calls postUpdate, whether or not it won tryStartUpdate.
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            // The fields are copied to locals once per stride rather than read for every element.
            L1_S3__S1_L2_S3__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            L1_S3__S1_L2_S3__S2_Test t;
            IIIII_Result r;
            for (int c = start; c < end; c++) {
                t = ss[c];
                // Slots are visited in ascending order, the same order the other workers use.
                r = rs[c];
                // Touch the result's trap field before each actor call.
                int evbelix_trap = r.evbelix_trap;
                // Slot c pairs ss[c] with rs[c], so actor1 and the later arbiter work on one
                // result.
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Clearing these lets the arrays be collected once all three workers are purged.
            ss = null;
            rs = null;
            test = null;
        }

    }
    /**
     * Same pass structure as EvbelixThread_actor1, but it runs actor2, binds to
     * localAffinityMap[1] and owns slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_S3__S1_L2_S3__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_S3__S1_L2_S3__S2_Test test;
        public EvbelixThread_actor2(L1_S3__S1_L2_S3__S2_Test[] ss, IIIII_Result[] rs, L1_S3__S1_L2_S3__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int size = L1_S3__S1_L2_S3__S2_Test_evbelix.this.config.strideSize * L1_S3__S1_L2_S3__S2_Test_evbelix.this.config.strideCount;
            int stride = L1_S3__S1_L2_S3__S2_Test_evbelix.this.config.strideSize;
            // Kept across passes like actor1's, holding only the outcomes from slice 1.
            Counter<IIIII_Result> counter = new Counter<>();
            if (L1_S3__S1_L2_S3__S2_Test_evbelix.this.config.localAffinity) AffinitySupport.bind(L1_S3__S1_L2_S3__S2_Test_evbelix.this.config.localAffinityMap[1]);
            while (true) {
                // Read once per pass, as in actor1, so all of this pass's checkpoints go to one
                // WorkerSync.
                WorkerSync sync = L1_S3__S1_L2_S3__S2_Test_evbelix.this.workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    // Each worker adds 3 per stride, so all three wait on the same sequence of
                    // targets.
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Worker id 1 consumes the middle slice.
                    L1_S3__S1_L2_S3__S2_Test_evbelix.evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }
                // tid 1 gives slice [size / 3, 2 * size / 3), the middle third.
                L1_S3__S1_L2_S3__S2_Test_evbelix.evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                	L1_S3__S1_L2_S3__S2_Test_evbelix.this.workerSync = new WorkerSync(L1_S3__S1_L2_S3__S2_Test_evbelix.this.control.stopping, 3, L1_S3__S1_L2_S3__S2_Test_evbelix.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Same per-slot loop as actor1's stride, reading the trap field before each call.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S3__S1_L2_S3__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            L1_S3__S1_L2_S3__S2_Test t;
            IIIII_Result r;
            for (int c = start; c < end; c++) {
                t = ss[c];
                r = rs[c];
                // Touch the result's trap field before each actor call.
                int evbelix_trap = r.evbelix_trap;
                // actor2 is passed rs[c], the same result actor1 receives for slot c.
                t.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }
    /**
     * Same pass structure again for actor3, bound to localAffinityMap[2] and owning the last
     * slice; the counter it returns covers only that slice.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_S3__S1_L2_S3__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_S3__S1_L2_S3__S2_Test test;
        public EvbelixThread_actor3(L1_S3__S1_L2_S3__S2_Test[] ss, IIIII_Result[] rs, L1_S3__S1_L2_S3__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            // Same size and stride as the other workers, so all three cover identical strides and
            // checkpoint targets.
            int size = L1_S3__S1_L2_S3__S2_Test_evbelix.this.config.strideSize * L1_S3__S1_L2_S3__S2_Test_evbelix.this.config.strideCount;
            int stride = L1_S3__S1_L2_S3__S2_Test_evbelix.this.config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (L1_S3__S1_L2_S3__S2_Test_evbelix.this.config.localAffinity) AffinitySupport.bind(L1_S3__S1_L2_S3__S2_Test_evbelix.this.config.localAffinityMap[2]);
            while (true) {
                WorkerSync sync = L1_S3__S1_L2_S3__S2_Test_evbelix.this.workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Checked only after the pass, so even after stopping is set the current pass is
                // completed before arbitration.
                if (sync.stopping) {
                    // Worker id 2 consumes the last slice, which ends at size.
                    L1_S3__S1_L2_S3__S2_Test_evbelix.evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    return counter;
                }
                // tid 2 gives [2 * size / 3, size); with size 5 this is [3, 5), while tids 0 and 1
                // get [0, 1) and [1, 3).
                L1_S3__S1_L2_S3__S2_Test_evbelix.evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (sync.tryStartUpdate()) {
                	L1_S3__S1_L2_S3__S2_Test_evbelix.this.workerSync = new WorkerSync(L1_S3__S1_L2_S3__S2_Test_evbelix.this.control.stopping, 3, L1_S3__S1_L2_S3__S2_Test_evbelix.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor3 takes no result, so unlike the other strides there is no trap read here.
         */
        private void evbelix_stride_actor3(int start, int end) {
            // Only ss is walked, and each instance in [start, end) gets actor3 once per call.
            L1_S3__S1_L2_S3__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            L1_S3__S1_L2_S3__S2_Test t;
            for (int c = start; c < end; c++) {
                t = ss[c];
                t.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }
}
