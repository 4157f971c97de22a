/*
 * Drives four concurrently running actor methods of L1_L1_S1__S1__S1__S1_Test over arrays of test
 * instances, and tallies each instance's LLL_Result after its arbiter runs. sanityCheck first runs
 * each actor once on a single instance. It then hands TestResourceEstimator to
 * config.adjustStrideCount, so trial runs can add allocation and time figures. internalRun
 * allocates strideSize * strideCount instance and result pairs, starts four worker threads, and
 * raises control.stopping after config.time milliseconds. Workers walk the arrays stride by stride
 * and meet at WorkerSync checkpoints. Each worker arbitrates and records its own quarter of the
 * pairs between rounds and after the last round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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

public final class L1_L1_S1__S1__S1__S1_Test_jcstress extends Runner<LLL_Result> {
    /**
     * Shared by all four workers and replaced once per round by whichever worker wins
     * tryStartUpdate. It is volatile so a worker reading it at the top of a round sees a
     * replacement written by another worker.
     */
    volatile WorkerSync workerSync;

    public L1_L1_S1__S1__S1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so a failure thrown by an actor or by arbiter
     * propagates out of sanityCheck before adjustStrideCount is reached.
     */
    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s, writing into r. The only shown caller passes null
     * for t, which purge merely clears. The actor2 to actor4 classes below differ only in the
     * actor they call, and those actors take no result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_L1_S1__S1__S1__S1_Test t;
        L1_L1_S1__S1__S1__S1_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1_S1__S1__S1__S1_Test t, L1_L1_S1__S1__S1__S1_Test s, LLL_Result r) {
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
         * Called by evbelix_sanityCheck_API only after join and the throwable check.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_L1_S1__S1__S1__S1_Test t;
        L1_L1_S1__S1__S1__S1_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1_S1__S1__S1__S1_Test t, L1_L1_S1__S1__S1__S1_Test s, LLL_Result r) {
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

        L1_L1_S1__S1__S1__S1_Test t;
        L1_L1_S1__S1__S1__S1_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1_S1__S1__S1__S1_Test t, L1_L1_S1__S1__S1__S1_Test s, LLL_Result r) {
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

        L1_L1_S1__S1__S1__S1_Test t;
        L1_L1_S1__S1__S1__S1_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1_S1__S1__S1__S1_Test t, L1_L1_S1__S1__S1__S1_Test s, LLL_Result r) {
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
     * All four threads share one instance and one result, so r holds whatever this single racing
     * run produced, and it is recorded exactly once.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        L1_L1_S1__S1__S1__S1_Test s  = new L1_L1_S1__S1__S1__S1_Test();
        LLL_Result r = new LLL_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins in actor order and rethrows the first failure found. If t1 failed, t2 to t4 are
        // never joined or purged.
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

        // arbiter runs only after all four joins have returned, so no actor is still running when
        // it reads s and r.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size instances and returns the bytes allocated meanwhile, as the
     * difference of two AllocProfileSupport readings taken around the loop. The actor2 to actor4
     * versions below have the same shape.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_L1_S1__S1__S1__S1_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1_S1__S1__S1__S1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }


        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        /**
         * The bound comes from the rs_size argument, which internalRun fills from the size field,
         * so both hold the same value.
         */
        private void evbelix_check_actor1(L1_L1_S1__S1__S1__S1_Test[] ss, LLL_Result[] rs, int rs_size) {
            for (int c = 0; c < rs_size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        /**
         * size is left alone because it holds no reference.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L1_S1__S1__S1__S1_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1_S1__S1__S1__S1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }


        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor2(L1_L1_S1__S1__S1__S1_Test[] ss, LLL_Result[] rs, int rs_size) {
            for (int c = 0; c < rs_size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_L1_S1__S1__S1__S1_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1_S1__S1__S1__S1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }


        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor3(L1_L1_S1__S1__S1__S1_Test[] ss, LLL_Result[] rs, int rs_size) {
            for (int c = 0; c < rs_size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_L1_S1__S1__S1__S1_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1_S1__S1__S1__S1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }


        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor4(L1_L1_S1__S1__S1__S1_Test[] ss, LLL_Result[] rs, int rs_size) {
            for (int c = 0; c < rs_size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Supplies trial runs to config.adjustStrideCount. Each runWith call adds allocated bytes to
     * markers[0] and elapsed nanoseconds to markers[1], so repeated calls accumulate.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int s, long[] markers) {
            // Both start readings are taken before the arrays are filled, so the totals added at
            // the end include allocating s instances and s results.
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();

            L1_L1_S1__S1__S1__S1_Test[] ss = new L1_L1_S1__S1__S1__S1_Test[s];
            LLL_Result[] rs = new LLL_Result[s];

            for (int c = 0; c < s; c++) {
                L1_L1_S1__S1__S1__S1_Test s0 = new L1_L1_S1__S1__S1__S1_Test();
                LLL_Result r0 = new LLL_Result();

                rs[c] = r0;
                ss[c] = s0;
            }

            // Unlike the timed run, each thread walks the whole array once with no WorkerSync, so
            // the actors are not held in step from one instance to the next.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, s);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, s);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, s);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, s);


            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // An interrupted join skips that thread's byte count and purge, then moves on to the
            // next thread.
            try {
                t1.join();
                markers[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }
            try {
                t2.join();
                markers[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }
            try {
                t3.join();
                markers[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { }
            try {
                t4.join();
                markers[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) { }

            // Every instance is arbitrated before any is recorded, and counter receives exactly s
            // results, one per instance.
            for (int c = 0; c < s; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < s; c++) {
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();

            // The whole-run delta is added on top of the per-thread amounts already added above,
            // so markers[0] counts both. markers[1] covers setup, actors, arbitration and
            // recording.
            markers[0] += (endMem - startMem);
            markers[1] += (endTime - startTime);
        }
    }

    /**
     * The estimator records into the counter passed to sanityCheck, so trial-run results are
     * tallied there too.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the four started threads without joining them. They keep running until a WorkerSync
     * carries the stopping flag to them.
     */
    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {

        // Every worker recomputes this same product, so all four walk the same index range. For
        // example, strideSize 8 and strideCount 5 give 40 pairs, walked in 5 strides of 8.
        final int size = config.strideSize * config.strideCount;

        // prepare the incoming test objects
        L1_L1_S1__S1__S1__S1_Test[] ss = new L1_L1_S1__S1__S1__S1_Test[size];
        LLL_Result[] rs = new LLL_Result[size];
        // Each index pairs one test instance with its own result. The pairs are reused across
        // rounds and are reset in evbelix_consume_reinit.
        for (int i = 0; i < size; i++) {
            ss[i] = new L1_L1_S1__S1__S1__S1_Test();
            rs[i] = new LLL_Result();
        }

        // switch sync to the awaiting one
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // reset the control state
        control.stopping = false;


        // A failed bind is ignored, and the calling thread then runs without affinity.
        if (config.localAffinity) {
            try { AffinitySupport.tryBind(); } catch (Exception ignored) {}
        }

        // kick the workers
        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);
        // Each worker gets null for test and works only on the shared arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLL_Result> t : threads) {
            t.start();
        }

        // wait for the allotted time
        if (config.time > 0) {
            // When time is 0 or less there is no wait, and stopping is raised right after the
            // threads start.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // whatever, just stop
            }
        }

        // Workers never read control.stopping directly. The flag reaches them only when an
        // election winner builds the next WorkerSync from it, so they complete a full round under
        // that sync before stopping.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records worker tid's quarter of the pairs without resetting them. Integer
     * division makes the quarters differ by at most one: with size 10, tid 0 gets indices 0 to 1,
     * tid 1 gets 2 to 4, tid 2 gets 5 to 6 and tid 3 gets 7 to 9. That covers each index exactly
     * once.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, L1_L1_S1__S1__S1__S1_Test[] ss, LLL_Result[] rs, L1_L1_S1__S1__S1__S1_Test test, int size, int tid) {
        int from = (size * tid) / 4;
        int  to = (size * (tid + 1)) / 4;
        for (int c = from; c < to; c++) {
            LLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, L1_L1_S1__S1__S1__S1_Test[] ss, LLL_Result[] rs, L1_L1_S1__S1__S1__S1_Test test, int size, int tid) {
        // Same four-way split as evbelix_ni_consume_final. Each worker arbitrates and records
        // only its own slice. Workers call this between rounds, while the other workers touch none
        // of the objects in that slice.
        int from = (size * tid) / 4;
        int to = (size * (tid + 1)) / 4;
        for (int c = from; c < to; c++) {
            LLL_Result r = rs[c];
            L1_L1_S1__S1__S1__S1_Test s = ss[c];
            // arbiter reads the instance before x1 is cleared, and clearing x1 makes the next
            // round start with it null.
            s.arbiter(r);
            s.x1 = null;
            // Recording happens before r1 to r3 are nulled, so the counter is handed the values
            // this round produced.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }

    /**
     * Non-static, so it reads the runner's config, control and workerSync directly. Each round it
     * runs actor1 over every instance, and between rounds it handles slice tid 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        L1_L1_S1__S1__S1__S1_Test[] ss;
        LLL_Result[] rs;
        L1_L1_S1__S1__S1__S1_Test test;

        public EvbelixThread_actor1(L1_L1_S1__S1__S1__S1_Test[] ss, LLL_Result[] rs, L1_L1_S1__S1__S1__S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }


        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Returns this worker's own counter, which holds its quarter's results from every round,
         * including the stopping round.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<LLL_Result> counter = new Counter<>();

            // localAffinityMap[0] is this worker's slot; actors 2 to 4 use slots 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            outer_loop: while (true) {
                // One read per round keeps every checkpoint of the round on the same sync, even
                // after another worker has swapped in the next one.
                final WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);

                    // The target grows by 4 per stride, matching the count of 4 given to
                    // WorkerSync. With strideCount 5 the targets are 4, 8, 12, 16 and 20.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // On the stopping round the loop exits before consume_reinit. The results of that
                // last round are then handled by evbelix_ni_consume_final below.
                if (sync.stopping) break outer_loop;

                // Only slice 0 is touched here; the other workers handle slices 1 to 3 at the same
                // step of their own loops.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);

                // The winner builds the replacement before its own postUpdate call. The new sync
                // copies control.stopping as it reads at that moment.
                if (sync.tryStartUpdate()) {
                    // we won the election, make a new sync before moving further
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            // Handles the pairs left by the stopping round, which broke out before
            // evbelix_consume_reinit.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 0);

            return counter;
        }

        /**
         * Processes indices from started up to limit - 1, passing each instance its own result.
         */
        private void evbelix_stride_actor1(int started, int limit) {
            L1_L1_S1__S1__S1__S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;

            int evbelix_trap;

            for (int c = started; c < limit; c++) {
                L1_L1_S1__S1__S1__S1_Test s = ss[c];
                LLL_Result r = rs[c];
                evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears this thread's references to the shared arrays.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round structure as EvbelixThread_actor1, using actor2, affinity slot 1 and slice tid 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        L1_L1_S1__S1__S1__S1_Test[] ss;
        LLL_Result[] rs;
        L1_L1_S1__S1__S1__S1_Test test;

        public EvbelixThread_actor2(L1_L1_S1__S1__S1__S1_Test[] ss, LLL_Result[] rs, L1_L1_S1__S1__S1__S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }


        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            outer_loop: while (true) {
                final WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) break outer_loop;

                evbelix_consume_reinit(counter, ss, rs, null, size, 1);

                if (sync.tryStartUpdate()) {
                    // we won the election, make a new sync before moving further
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, null, size, 1);

            return counter;
        }

        /**
         * Calls actor2 on each instance from started up to limit - 1. actor2 takes no result
         * argument.
         */
        private void evbelix_stride_actor2(int started, int limit) {
            L1_L1_S1__S1__S1__S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;

            for (int c = started; c < limit; c++) {
                L1_L1_S1__S1__S1__S1_Test s = ss[c];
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

    /**
     * Same round structure as EvbelixThread_actor1, using actor3, affinity slot 2 and slice tid 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        L1_L1_S1__S1__S1__S1_Test[] ss;
        LLL_Result[] rs;
        L1_L1_S1__S1__S1__S1_Test test;

        public EvbelixThread_actor3(L1_L1_S1__S1__S1__S1_Test[] ss, LLL_Result[] rs, L1_L1_S1__S1__S1__S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }


        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            outer_loop: while (true) {
                final WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Each worker tests stopping on the sync of the round it just finished, so all
                // four break after the same round.
                if (sync.stopping) break outer_loop;

                evbelix_consume_reinit(counter, ss, rs, null, size, 2);

                if (sync.tryStartUpdate()) {
                    // we won the election, make a new sync before moving further
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, null, size, 2);

            return counter;
        }

        private void evbelix_stride_actor3(int started, int limit) {
            L1_L1_S1__S1__S1__S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;

            for (int c = started; c < limit; c++) {
                L1_L1_S1__S1__S1__S1_Test s = ss[c];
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

    /**
     * Same round structure as EvbelixThread_actor1, using actor4, affinity slot 3 and slice tid 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        L1_L1_S1__S1__S1__S1_Test[] ss;
        LLL_Result[] rs;
        L1_L1_S1__S1__S1__S1_Test test;

        public EvbelixThread_actor4(L1_L1_S1__S1__S1__S1_Test[] ss, LLL_Result[] rs, L1_L1_S1__S1__S1__S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }


        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            outer_loop: while (true) {
                final WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor4(c, c + stride);

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) break outer_loop;

                evbelix_consume_reinit(counter, ss, rs, null, size, 3);

                if (sync.tryStartUpdate()) {
                    // we won the election, make a new sync before moving further
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            // Slice 3 ends exactly at size, because (size * 4) / 4 equals size, so the last pairs
            // are never skipped.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 3);

            return counter;
        }

        private void evbelix_stride_actor4(int started, int limit) {
            L1_L1_S1__S1__S1__S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;

            for (int c = started; c < limit; c++) {
                L1_L1_S1__S1__S1__S1_Test s = ss[c];
                s.actor4();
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
