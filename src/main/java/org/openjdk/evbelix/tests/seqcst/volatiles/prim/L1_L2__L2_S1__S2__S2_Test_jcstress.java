/*
 * Runs a four-actor concurrency test on L1_L2__L2_S1__S2__S2_Test instances and counts each
 * IIIII_Result outcome. sanityCheck first runs all four actors once on one instance so exceptions
 * surface early, then hands the config a ResourceEstimator that times batched runs and measures
 * their allocation. internalRun fills arrays of strideCount*strideSize instance/result pairs
 * shared by four CounterThread workers, starts them, sleeps for the configured time and raises
 * control.stopping. Each worker runs its actor over every instance stride by stride, meeting the
 * others at WorkerSync checkpoints, then judges and resets its own quarter with arbiter; the
 * volatile workerSync is replaced between rounds and carries the stop request.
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
 * Contains the test generated for:
 *   org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_L2__L2_S1__S2__S2_Test
 */
public final class L1_L2__L2_S1__S2__S2_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Read once at the start of each round by all four workers and replaced between rounds by
     * whichever worker wins tryStartUpdate; volatile makes the object installed by one worker
     * visible to the others without further locking. It is first set in internalRun, before any
     * worker starts.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L2_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API run comes first, so an exception thrown by any actor or by the arbiter propagates
     * out before any batched, timed runs are attempted.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> sink) throws Throwable {
        evbelix_sanityCheck_API(sink);
        evbelix_sanityCheck_Resource(sink);
    }

    /*
     * ========================= ========================= SANITY: API =========================
     * ========================= =========================
     */

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * Runs actor1 once on the shared instance with the shared result; the sanity check passes
         * null for t.
         */
        L1_L2__L2_S1__S2__S2_Test t;
        L1_L2__L2_S1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L2_S1__S2__S2_Test t, L1_L2__L2_S1__S2__S2_Test s, IIIII_Result r) {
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
            // Drops the references after join so the instance and result are no longer reachable
            // from this thread object.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 checker, but invokes actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L2_S1__S2__S2_Test t;
        L1_L2__L2_S1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L2_S1__S2__S2_Test t, L1_L2__L2_S1__S2__S2_Test s, IIIII_Result r) {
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
     * Invokes actor3, which takes no result argument, so r is held here only to mirror the other
     * checkers and to be cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L2_S1__S2__S2_Test t;
        L1_L2__L2_S1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L2_S1__S2__S2_Test t, L1_L2__L2_S1__S2__S2_Test s, IIIII_Result r) {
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
     * Like the actor3 checker, calls actor4 without passing the result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__L2_S1__S2__S2_Test t;
        L1_L2__L2_S1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__L2_S1__S2__S2_Test t, L1_L2__L2_S1__S2__S2_Test s, IIIII_Result r) {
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
     * Builds one instance and one result shared by all four threads, so the actors run
     * concurrently on the same state exactly once; the arbiter then runs on the final state and
     * the single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L2__L2_S1__S2__S2_Test s = new L1_L2__L2_S1__S2__S2_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join, so the actors can overlap as they do in
        // the real run.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in order and the first stored throwable found is rethrown at once; if
        // t1 failed, t2 to t4 are not joined or purged here and only t1's error surfaces.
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
        // arbiter runs only after all four joins have returned, so it sees every actor's effects
        // on s before r is recorded.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /*
     * ========================= ========================= SANITY: RESOURCE
     * =========================
     * =========================
     */

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * Parallel arrays: entry i of ss is paired with entry i of rs, and size is how many
         * leading entries the loop visits.
         */
        L1_L2__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Allocation is measured around the loop only, excluding thread start-up; the returned
            // difference becomes this thread's result, which runWith adds to sums[0].
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor1(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            // Each instance receives actor1 once with its own result, walking the whole array in
            // order; nothing synchronises with the other actors per element.
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * size is a primitive and is left as is; only the array references are dropped.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures the bytes allocated while actor2 runs once on each of the size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
            return after - before;
        }

        private void evbelix_check_actor2(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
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

    /**
     * Measures allocation while actor3 runs once per instance; rs is kept only so purge can clear
     * it, since actor3 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
            return after - before;
        }

        private void evbelix_check_actor3(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Same as the actor3 checker but calling actor4 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
            return after - before;
        }

        private void evbelix_check_actor4(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the config run the test on a batch of a chosen size and read back its cost: sums[0]
     * gathers allocated bytes, sums[1] elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Each call adds to, rather than overwrites, both sums entries, so repeated calls
         * accumulate totals. For example, if each of the four threads measures 64 bytes and the
         * whole call measures 300, sums[0] grows by 4*64+300 = 556.
         */
        @Override
        public void runWith(int size, long[] sums) {
            long nsBefore = System.nanoTime();
            long bytesBefore = AllocProfileSupport.getAllocatedBytes();

            // Fresh pairs are built on every call so no state carries over from a previous batch.
            L1_L2__L2_S1__S2__S2_Test[] ss = new L1_L2__L2_S1__S2__S2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L2__L2_S1__S2__S2_Test s = new L1_L2__L2_S1__S2__S2_Test();
                IIIII_Result r = new IIIII_Result();

                ss[c] = s;
                rs[c] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // All four measuring threads start before any is joined, so the actors run on the same
            // instances concurrently.
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An InterruptedException during join is swallowed; that thread's bytes are then not
            // added and it is not purged, and the method goes on with the next thread.
            try {
                t1.join();
                sums[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                sums[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                sums[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                sums[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }
            // Arbitration happens only after every join, so each arbiter call sees all actors'
            // writes to its instance.
            for (int c = 0; c < size; c++) {
                L1_L2__L2_S1__S2__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                s.arbiter(r);
            }
            // Outcomes go into the shared counter with weight 1 each, so a batch of size n adds n
            // observations.
            for (int c = 0; c < size; c++) {
                IIIII_Result r = rs[c];
                counter.record(r, 1);
            }
            long nsAfter = System.nanoTime();
            long bytesAfter = AllocProfileSupport.getAllocatedBytes();
            // The whole-call delta covers array and object allocation plus the threads' own work,
            // and is added on top of the per-thread figures.
            sums[0] += (bytesAfter - bytesBefore);
            sums[1] += (nsAfter - nsBefore);
        }
    }

    /**
     * Wraps the caller's counter so outcomes from the estimation runs are recorded in it as well,
     * then passes the estimator to config.adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        TestResourceEstimator e =  new TestResourceEstimator(counter);
        config.adjustStrideCount(e);
    }

    /**
     * Returns the started workers while they may still be running; control.stopping is already
     * true when this returns.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Total number of instance/result pairs; for example, strideCount 4 and strideSize 256
        // give 1024 pairs, visited by each worker in four strides of 256.
        int strides = config.strideCount * config.strideSize;

        L1_L2__L2_S1__S2__S2_Test[] ss = new L1_L2__L2_S1__S2__S2_Test[strides];
        IIIII_Result[] rs = new IIIII_Result[strides];

        for (int c = 0; c < strides; c++) {
            L1_L2__L2_S1__S2__S2_Test s = new L1_L2__L2_S1__S2__S2_Test();
            IIIII_Result r = new IIIII_Result();

            ss[c] = s;
            rs[c] = r;
        }

        // Created before the workers start so the first round has a sync object; the 4 matches the
        // number of workers added to the list below, and the false stop flag means the first round
        // never ends the loop.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before starting so a value left from an earlier run cannot end the workers
        // early.
        control.stopping = false;
        // Binding failures are ignored so the test still runs without affinity support.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        // Workers get null for test; the consume methods receive it but read only the arrays.
        ArrayList<CounterThread<IIIII_Result>> list = new ArrayList<>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIIII_Result> t : list) {
            t.start();
        }

        // With a non-positive time the stop flag is raised immediately, so the workers run only
        // until they observe it. An interrupt cuts the sleep short and also leads straight to
        // stopping.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // nothing
            }
        }
        // Workers check stopping on the WorkerSync of their current round, and a new one is built
        // from control.stopping only at a tryStartUpdate, so at least one more round runs after
        // this.
        control.stopping = true;

        return list;
    }
    /**
     * Records the final round's outcomes for worker id's quarter without resetting state. The
     * bounds split strides by integer division: with strides 10, ids 0 to 3 get [0,2), [2,5),
     * [5,7) and [7,10), so the four slices cover every index once with no overlap.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S1__S2__S2_Test s, int strides, int id) {
        int from = id * strides / 4;
        int to = (id + 1) * strides / 4;
        for (int c = from; c < to; c++) {
            IIIII_Result r = rs[c];
            L1_L2__L2_S1__S2__S2_Test s_ = ss[c];
            s_.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Consumption between rounds for one worker's slice, split the same way as
     * evbelix_ni_consume_final.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S1__S2__S2_Test s, int strides, int id) {
        // Same bounds as the final consumption; with strides 8 each id gets two entries, id 2
        // taking [4,6).
        int from = id * strides / 4;
        int to = (id + 1) * strides / 4;

        for (int c = from; c < to; c++) {
            IIIII_Result r = rs[c];
            L1_L2__L2_S1__S2__S2_Test s_ = ss[c];
            s_.arbiter(r);
            // Clears the two instance fields after arbiter has run on them, so the next round
            // starts from zeroed state.
            s_.x1 = 0;
            s_.x2 = 0;
            counter.record(r, 1);
            // The result is reset only after record has been called with it, so the next round's
            // values start from zero.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }


    /**
     * Inner rather than static because the loop reads the enclosing runner's config, control and
     * workerSync. Worker 0 runs actor1 and owns slice 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L2_S1__S2__S2_Test test;

        public EvbelixThread_actor1(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        /**
         * Returns a counter private to this worker, holding the outcomes of slice 0 from every
         * round.
         */
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        @SuppressWarnings("unused")
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            // Recomputed from config so it matches the array length set up in internalRun.
            int strides = config.strideCount * config.strideSize;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            // Each worker binds to its own entry of localAffinityMap; this one uses index 0.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so every checkpoint in this round uses the same object even
                // if another worker installs a new one meanwhile.
                WorkerSync sync = workerSync;

                // Normal execution
                int checks = 0;
                // strides is a whole multiple of stride, so the last call ends exactly at strides;
                // for example, 3 strides of 100 cover indices 0 to 299.
                for (int c = 0; c < strides; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The target grows by 4 per stride, one per worker, so with 3 strides the
                    // checkpoints awaited are 4, 8 and 12.
                    checks += 4;
                    sync.awaitCheckpoint(checks);
                }

                // check if we were requested to stop:
                if (sync.stopping) {
                    // On stop, this worker consumes its quarter once more without reset and leaves
                    // the loop.
                    evbelix_ni_consume_final(counter, ss, rs, test, strides, 0);

                    // done!
                    break;
                }

                // consumption, and test re-initialization:
                evbelix_consume_reinit(counter, ss, rs, test, strides, 0);

                // try to start updating the thread:
                if (sync.tryStartUpdate()) {
                    // Only the worker that wins tryStartUpdate installs the next WorkerSync,
                    // copying the current control.stopping into it.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Called by every worker, winner or not, after the new object may have been
                // installed; the next round then reads workerSync afresh.
                sync.postUpdate();
            }

            // Holds every outcome this worker consumed from its slice, including the final round.
            return counter;
            }

        /**
         * Walks the half-open range [l, h) of the shared arrays; local copies of the fields avoid
         * reloading them per element.
         */
        private void evbelix_stride_actor1(int l, int h) {
            L1_L2__L2_S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = l; c < h; c++) {
                L1_L2__L2_S1__S2__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                // Dereferences the result before the actor call, so a null entry fails here; the
                // value itself is not used.
                int x = r.evbelix_trap;
                    s.actor1(r);
                }
            }

        /*
         * forced purge of thread state
         */
        @Override
        public void purge() {
            // Releases the shared arrays so they can be collected once the runner is done with
            // this thread.
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Worker 1 has the same round structure as worker 0 but runs actor2, binds to
     * localAffinityMap[1] and owns slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L2_S1__S2__S2_Test test;

        public EvbelixThread_actor2(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        @SuppressWarnings("unused")
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int strides = config.strideCount * config.strideSize;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                // Normal execution
                int checks = 0;
                for (int c = 0; c < strides; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checks += 4;
                    sync.awaitCheckpoint(checks);
                }

                // check if we were requested to stop:
                if (sync.stopping) {
                    // Id 1 selects the second quarter, for example [2,5) when strides is 10.
                    evbelix_ni_consume_final(counter, ss, rs, test, strides, 1);

                    // done!
                    break;
                }

                // consumption, and test re-initialization:
                evbelix_consume_reinit(counter, ss, rs, test, strides, 1);

                // try to start updating the thread:
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            return counter;
            }

        private void evbelix_stride_actor2(int l, int h) {
            L1_L2__L2_S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = l; c < h; c++) {
                L1_L2__L2_S1__S2__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int x = r.evbelix_trap;
                    s.actor2(r);
                }
            }

        /*
         * forced purge of thread state
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Worker 2 runs actor3, which takes no result, binds to map entry 2 and consumes slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L2_S1__S2__S2_Test test;

        public EvbelixThread_actor3(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        @SuppressWarnings("unused")
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int strides = config.strideCount * config.strideSize;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                // Normal execution
                int checks = 0;
                for (int c = 0; c < strides; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checks += 4;
                    sync.awaitCheckpoint(checks);
                }

                // check if we were requested to stop:
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, strides, 2);

                    // done!
                    break;
                }

                // consumption, and test re-initialization:
                evbelix_consume_reinit(counter, ss, rs, test, strides, 2);

                // try to start updating the thread:
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            return counter;
            }

        private void evbelix_stride_actor3(int l, int h) {
            L1_L2__L2_S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = l; c < h; c++) {
                L1_L2__L2_S1__S2__S2_Test s = ss[c];
                    // Unlike workers 0 and 1, this stride loop neither reads nor passes a result,
                    // since actor3 takes none.
                    s.actor3();
                }
            }

        /*
         * forced purge of thread state
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Worker 3 runs actor4, binds to map entry 3 and consumes the last slice, whose upper bound
     * (3+1)*strides/4 is strides itself.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L2__L2_S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L2_S1__S2__S2_Test test;

        public EvbelixThread_actor4(L1_L2__L2_S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        @SuppressWarnings("unused")
        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int strides = config.strideCount * config.strideSize;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                // Normal execution
                int checks = 0;
                for (int c = 0; c < strides; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    checks += 4;
                    sync.awaitCheckpoint(checks);
                }

                // check if we were requested to stop:
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, strides, 3);

                    // done!
                    break;
                }

                // consumption, and test re-initialization:
                evbelix_consume_reinit(counter, ss, rs, test, strides, 3);

                // try to start updating the thread:
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            return counter;
            }

        private void evbelix_stride_actor4(int l, int h) {
            L1_L2__L2_S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = l; c < h; c++) {
                L1_L2__L2_S1__S2__S2_Test s = ss[c];
                    // actor4 is called with no result, like actor3.
                    s.actor4();
                }
            }

        /*
         * forced purge of thread state
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

}
