/*
 * Drives a four-actor concurrency test on L1_L1__S1_S1__S2__S2_Test subjects, each paired with an
 * IIII_Result. sanityCheck first runs each actor once on a single subject and rethrows any actor
 * failure. It then runs all actors over a batch of subjects and feeds allocation and timing totals
 * into config.adjustStrideCount. internalRun allocates a batch of strideSize*strideCount pairs and
 * starts four workers that sweep the whole batch stride by stride, meeting at WorkerSync
 * checkpoints. After each round every worker judges and records its own quarter of the batch; a
 * round whose sync carries the stop flag ends that worker with its counter, and any other round
 * resets the quarter and swaps in a fresh sync.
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
 * Subjects and results are always paired by index: rs[c] belongs to ss[c] in every phase below,
 * from allocation through the actors, the arbiter and recording.
 */
public final class L1_L1__S1_S1__S2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * The config kept here is read throughout as strideSize, strideCount, time, spinLoopStyle and
     * the affinity settings.
     */
    public L1_L1__S1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an actor that throws fails the test
        // before any batch is sized.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared subject and hands it the shared result; t is always passed
     * null by evbelix_sanityCheck_API and is only ever cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S1_S1__S2__S2_Test t;
        L1_L1__S1_S1__S2__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_L1__S1_S1__S2__S2_Test t, L1_L1__S1_S1__S2__S2_Test s, IIII_Result r) {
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
     * Same shape as the actor1 wrapper, but actor2 takes no result, so r is held here only to be
     * cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S1_S1__S2__S2_Test t;
        L1_L1__S1_S1__S2__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_L1__S1_S1__S2__S2_Test t, L1_L1__S1_S1__S2__S2_Test s, IIII_Result r) {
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
     * As the actor2 wrapper, calling actor3 with no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S1_S1__S2__S2_Test t;
        L1_L1__S1_S1__S2__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_L1__S1_S1__S2__S2_Test t, L1_L1__S1_S1__S2__S2_Test s, IIII_Result r) {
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
     * As the actor2 wrapper, calling actor4 with no result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__S1_S1__S2__S2_Test t;
        L1_L1__S1_S1__S2__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_L1__S1_S1__S2__S2_Test t, L1_L1__S1_S1__S2__S2_Test s, IIII_Result r) {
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
     * All four actors run concurrently on one subject and one result. Joins happen in actor order,
     * so if several actors fail, the throwable of the lowest-numbered failing actor is rethrown
     * and the later threads are neither joined nor purged; on success exactly one outcome is
     * recorded.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L1__S1_S1__S2__S2_Test t = new L1_L1__S1_S1__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread t_actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread t_actor4 = new EvbelixThread_APICheck_actor4(null, t, r);
        t_actor1.start();
        t_actor2.start();
        t_actor3.start();
        t_actor4.start();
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
        // arbiter runs only after all four joins, so it sees every actor's writes, and it must
        // come before record because it is what fills r.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size subjects and returns the change in
     * AllocProfileSupport.getAllocatedBytes measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long conf = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // Example: readings of 1000 before and 1640 after give 640, which runWith then adds
            // into bounds[0].
            return AllocProfileSupport.getAllocatedBytes() - conf;
        }

        private void evbelix_check_actor1(L1_L1__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            // size is left as is; only the array references are dropped.
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * As the actor1 resource wrapper, but actor2 is called on each subject without its result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long conf = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - conf;
        }

        private void evbelix_check_actor2(L1_L1__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * As the actor2 resource wrapper, calling actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long conf = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - conf;
        }

        private void evbelix_check_actor3(L1_L1__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * As the actor2 resource wrapper, calling actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long conf = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - conf;
        }

        private void evbelix_check_actor4(L1_L1__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Counts real outcomes while sizing: every subject that runWith runs is judged and recorded
     * into the counter given here, the same counter sanityCheck received.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds into two slots of the caller's array: bounds[0] receives each actor's allocation
         * delta plus the delta across the whole call, and bounds[1] the nanoseconds elapsed.
         * Because both use +=, repeated calls accumulate, and a caller wanting one run's figures
         * has to zero them first.
         */
        @Override
        public void runWith(int psCount, long[] bounds) {
            long conf = System.nanoTime();
            long basleine = AllocProfileSupport.getAllocatedBytes();
            // Allocate the objects for the given number of subjects.
            L1_L1__S1_S1__S2__S2_Test[] ss = new L1_L1__S1_S1__S2__S2_Test[psCount];
            IIII_Result[] rs = new IIII_Result[psCount];
            // A psCount of zero gives empty arrays; the actor loops, the arbiter and the record
            // loops then do nothing, and only the timing and whole-call allocation deltas are
            // added.
            for (int c = 0; c < psCount; c++) {
                L1_L1__S1_S1__S2__S2_Test object = new L1_L1__S1_S1__S2__S2_Test();
                rs[c] = new IIII_Result();
                ss[c] = object;
            }
            // Run all actors concurrently over the subjects and sum up their allocations.
            {
                LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, psCount);
                LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, psCount);
                LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, psCount);
                LongThread t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, psCount);
                t_actor1.start();
                t_actor2.start();
                t_actor3.start();
                t_actor4.start();
                // An interrupt during a join skips that actor's allocation delta and its purge,
                // but the remaining joins still proceed.
                try {
                    t_actor1.join();
                    bounds[0] += t_actor1.result();
                    t_actor1.purge();
                } catch (InterruptedException e) { /* ignore */ }
                try {
                    t_actor2.join();
                    bounds[0] += t_actor2.result();
                    t_actor2.purge();
                } catch (InterruptedException e) { /* ignore */ }
                try {
                    t_actor3.join();
                    bounds[0] += t_actor3.result();
                    t_actor3.purge();
                } catch (InterruptedException e) { /* ignore */ }
                try {
                    t_actor4.join();
                    bounds[0] += t_actor4.result();
                    t_actor4.purge();
                } catch (InterruptedException e) { /* ignore */ }
            }
            // Let the arbiter observe each final state.
            for (int c = 0; c < psCount; c++) {
                // Runs after the joins, so each arbiter reads a subject whose actors have
                // finished, and fills rs[c] before the record loop reads it.
                ss[c].arbiter(rs[c]);
            }
            // Record the results.
            for (int c = 0; c < psCount; c++) {
                counter.record(rs[c], 1);
            }
            long ed = System.nanoTime();
            long v = AllocProfileSupport.getAllocatedBytes();
            // This delta spans the whole call, including the arrays, the subjects and the arbiter
            // and record steps, on top of the per-actor deltas already added.
            bounds[0] += (v - basleine);
            bounds[1] += (ed - conf);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // The estimator records into the same counter, so outcomes produced while sizing the
        // strides are counted alongside the API check's single outcome.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Barrier for the current round, shared by the four workers. It is volatile so that a
     * replacement published by the winner of tryStartUpdate is seen when the others reread it at
     * the top of their next round.
     */
    volatile WorkerSync workerSync;

    /**
     * Each worker judges only its quarter of the batch: actorIdx k covers [k*batchSize/4,
     * (k+1)*batchSize/4). With batchSize 10 the slices are [0,2), [2,5), [5,7) and [7,10); each
     * end is the next start, so every index is taken once even when batchSize is not a multiple of
     * 4.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L1__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S1__S2__S2_Test test, int batchSize, int actorIdx) {
        int startIdx = actorIdx * batchSize / 4;
        int endIdx = (actorIdx + 1) * batchSize / 4;
        for (int c = startIdx; c < endIdx; c++) {
            // Order is important here.
            IIII_Result r = rs[c];
            // arbiter fills r from the subject's final state, so it has to precede the record
            // call.
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Covers the same quarter as evbelix_ni_consume_final but also readies each pair for the next
     * round. After judging, the subject's x1 and x2 go back to 0, and the result fields r1 to r4
     * are cleared only after counter.record has taken the result.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L1__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S1__S2__S2_Test test, int batchSize, int actorIdx) {
        int startIdx = actorIdx * batchSize / 4;
        int endIdx = (actorIdx + 1) * batchSize / 4;
        for (int c = startIdx; c < endIdx; c++) {
            IIII_Result r = rs[c];
            L1_L1__S1_S1__S2__S2_Test s = ss[c];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            // zero out results
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Example: strideSize 50 and strideCount 4 give 200 subject/result pairs, all allocated
        // here before any thread starts.
        final int batchSize = (config.strideSize * config.strideCount);
        final L1_L1__S1_S1__S2__S2_Test[] ss = new L1_L1__S1_S1__S2__S2_Test[batchSize];
        final IIII_Result[] rs = new IIII_Result[batchSize];
        for (int i = 0; i < batchSize; i++) {
            ss[i] = new L1_L1__S1_S1__S2__S2_Test();
            rs[i] = new IIII_Result();
        }

        // The first sync is built with stopping false, and control.stopping is reset before the
        // workers start. Replacement syncs built before the sleep ends therefore also carry false.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failed bind is ignored and the test runs without that binding.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);

        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : threads) {
            t.start();
        }

        // Wait for termination time
        if (config.time > 0) {
            // With config.time of 0 or less there is no wait and stopping is raised at once.
            // Workers still finish the round on the initial sync, which carries false, before a
            // replacement sync can carry the stop.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        // Workers read this flag only when the winner of tryStartUpdate builds the next WorkerSync
        // from it, so the stop takes effect one round later through that sync.
        control.stopping = true;

        return threads;
    }

    /**
     * Worker for actor1: each round it runs actor1 on every subject of the batch, stride by
     * stride, then consumes quarter 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L1__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1_S1__S2__S2_Test test;
        public EvbelixThread_actor1(L1_L1__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass of the outer loop is one round. The sync is read once into a local so that all
         * checkpoints and the stop test in a round use the same object, even after another worker
         * replaces workerSync.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int batchSize = (config.strideSize * config.strideCount);
            int stride = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            // Bind to the CPU assigned to this actor.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for(;;) {
                WorkerSync sync = workerSync;

                int actor = 0;

                // The checkpoint target grows by 4 per stride, one count for each worker:
                // strideCount 3 gives targets 4, 8 and 12. Since batchSize is
                // strideSize*strideCount, the last stride ends exactly at batchSize.
                for (int i = 0; i < batchSize; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    actor += 4;
                    sync.awaitCheckpoint(actor);
                }

                // Consuming happens only after the round's last checkpoint. On the stop round the
                // quarter is judged and recorded but not reset, and the counter is returned.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, batchSize, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, batchSize, 0);
                    // When this worker wins tryStartUpdate it builds the next round's sync from
                    // control.stopping; postUpdate is called by every worker, winner or not.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Only actor1 is handed its result during the strides. c runs over [l, r), where r is the
         * exclusive end index, not a result.
         */
        private void evbelix_stride_actor1(int l, int r) {
            L1_L1__S1_S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = l; c < r; c++) {
                L1_L1__S1_S1__S2__S2_Test s = ss[c];
                IIII_Result r1 = rs[c];
                // Read the trap field before running the actor.
                int t = r1.evbelix_trap;
                s.actor1(r1);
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
     * Worker for actor2, like the actor1 worker except that it binds to localAffinityMap[1],
     * consumes quarter 1 and calls actor2 without a result.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L1__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1_S1__S2__S2_Test test;
        public EvbelixThread_actor2(L1_L1__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int batchSize = (config.strideSize * config.strideCount);
            int stride = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            // Bind to the CPU assigned to this actor.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for(;;) {
                WorkerSync sync = workerSync;

                int actor = 0;

                for (int i = 0; i < batchSize; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    actor += 4;
                    sync.awaitCheckpoint(actor);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, batchSize, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, batchSize, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Calls actor2 on each subject in [l, r); no result is passed to actor2.
         */
        private void evbelix_stride_actor2(int l, int r) {
            L1_L1__S1_S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = l; c < r; c++) {
                L1_L1__S1_S1__S2__S2_Test s = ss[c];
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
     * Worker for actor3, like the actor2 worker but bound to localAffinityMap[2] and consuming
     * quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L1__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1_S1__S2__S2_Test test;
        public EvbelixThread_actor3(L1_L1__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int batchSize = (config.strideSize * config.strideCount);
            int stride = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            // Bind to the CPU assigned to this actor.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            for(;;) {
                WorkerSync sync = workerSync;

                int actor = 0;

                for (int i = 0; i < batchSize; i += stride) {
                    evbelix_stride_actor3(i, i + stride);
                    actor += 4;
                    sync.awaitCheckpoint(actor);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, batchSize, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, batchSize, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor3(int l, int r) {
            L1_L1__S1_S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = l; c < r; c++) {
                L1_L1__S1_S1__S2__S2_Test s = ss[c];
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
     * Worker for actor4, like the actor2 worker but bound to localAffinityMap[3] and consuming
     * quarter 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L1__S1_S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1_S1__S2__S2_Test test;
        public EvbelixThread_actor4(L1_L1__S1_S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int batchSize = (config.strideSize * config.strideCount);
            int stride = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            // Bind to the CPU assigned to this actor.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            for(;;) {
                WorkerSync sync = workerSync;

                int actor = 0;

                // The same stride targets as the other workers, so all four reach each checkpoint
                // value together.
                for (int i = 0; i < batchSize; i += stride) {
                    evbelix_stride_actor4(i, i + stride);
                    actor += 4;
                    sync.awaitCheckpoint(actor);
                }

                // Quarter 3 always ends at batchSize itself, so this worker takes whatever the
                // integer division leaves over: with batchSize 10 it handles three pairs where
                // quarter 0 handles two.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, batchSize, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, batchSize, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor4(int l, int r) {
            L1_L1__S1_S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = l; c < r; c++) {
                L1_L1__S1_S1__S2__S2_Test s = ss[c];
                s.actor4();
            }
        }

        /**
         * Clears the shared arrays only from this worker's fields; the other workers still hold
         * their own references to them.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
