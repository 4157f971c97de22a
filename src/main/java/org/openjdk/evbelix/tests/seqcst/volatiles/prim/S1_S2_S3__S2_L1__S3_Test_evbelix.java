/*
 * Drives the generated stress test for S1_S2_S3__S2_L1__S3_Test. A sanity phase first runs the
 * three actors once on one shared instance, then runs timed batches that size the stride count.
 * The main phase runs three long-lived worker threads over fixed arrays of instances and results.
 * Each worker calls its actor on every instance of a stride, then meets the others at a WorkerSync
 * checkpoint, so all three stay on the same stride. After each full round every worker runs the
 * arbiter, counts outcomes and resets its own third of the indices, and exactly one worker
 * installs the next round's sync. The stop request that internalRun raises after the configured
 * time reaches the workers only through that next sync, so they all leave after the same round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Runs the three actors of S1_S2_S3__S2_L1__S3_Test against arrays of fresh state and result
 * objects, in rounds of strides. Once a round is done, each actor thread scores only its own third
 * of the instances.
 */
public final class S1_S2_S3__S2_L1__S3_Test_evbelix extends Runner<IIII_Result> {
    /**
     * Actors read this at the start of every round, and one of them replaces it between rounds, so
     * it is volatile. Each round works through a local copy, so a replacement never affects a
     * round already in progress.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    /**
     * The config handed up to Runner is read later as the config field for stride size and count,
     * run time, spin style and affinity settings.
     */
    public S1_S2_S3__S2_L1__S3_Test_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * A single plain run comes first, then the stride count is sized by timed runs. A throwable
     * from any actor propagates out of this method.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        // Both checks get the same counter, so outcomes from the timed batches are added to the
        // single outcome of the API run.
        evbelix_sanityCheck_Resource(counter);
    }

    /*******************************************************************
     * Sanity check API tests
     *
     * These tests exercise the Java API for @Actor methods. There is nothing
     * really interesting otherwise.
     ******************************************************************/

    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        /**
         * The API check passes t as null, so only s is used here.
         */
        S1_S2_S3__S2_L1__S3_Test t, s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1_S2_S3__S2_L1__S3_Test t, S1_S2_S3__S2_L1__S3_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // There is no barrier between the three API threads, so they overlap on the one
            // instance however their start timing allows.
            s.actor1();
        }
        /**
         * Dropping the references lets the test and result be collected, but the caller purges
         * only after a join that found no throwable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * This is the only API thread that hands the shared result r to its actor; the other two pass
     * it nowhere.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_S2_S3__S2_L1__S3_Test t, s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1_S2_S3__S2_L1__S3_Test t, S1_S2_S3__S2_L1__S3_Test s, IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_S2_S3__S2_L1__S3_Test t, s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1_S2_S3__S2_L1__S3_Test t, S1_S2_S3__S2_L1__S3_Test s, IIII_Result r) {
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
     * One shared instance is driven by three real threads. Joins happen in actor order, and the
     * first stored throwable is rethrown, which leaves any later actors unjoined. The arbiter runs
     * only after all three joins, so it reads the final state. Exactly one outcome is recorded.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        S1_S2_S3__S2_L1__S3_Test test = new S1_S2_S3__S2_L1__S3_Test();
        IIII_Result r = new IIII_Result();
        // The t slot gets null, and all three threads wrap the same test and r, so they all work
        // on one instance.
        org.openjdk.evbelix.infra.runners.VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, test, r);
        // All three threads start before any join, so the actors can run at the same time.
        actor1.start();
        actor2.start();
        actor3.start();
        actor1.join();
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        // purge runs only once this thread has joined and reported no throwable.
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
        test.arbiter(r);
        // A count of 1 makes this run one sample in the counter that the resource batches add to
        // later.
        counter.record(r, 1);
    }


    /*******************************************************************
     * Sanity check Resource
     *
     * These tests measure the time and the allocations of a run, so that
     * the stride count can be adjusted.
     ******************************************************************/

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * A resource thread takes the whole arrays and their size, not a stride, and runs its
         * actor over every instance with no checkpoint in between.
         */
        S1_S2_S3__S2_L1__S3_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_S2_S3__S2_L1__S3_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The allocation delta is taken around the loop alone and returned as this thread's
            // result.
            long cnt = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // This difference is what runWith adds to cnts[0] after the join.
            return AllocProfileSupport.getAllocatedBytes() - cnt;
        }

        /**
         * Only the actor2 thread hands a result object to its actor. The other two leave rs
         * untouched.
         */
        private void evbelix_check_actor1(S1_S2_S3__S2_L1__S3_Test[] ss, IIII_Result[] rs, int size) {
            // c runs from 0 to size minus 1, so size must not exceed either array's length.
            for (int c = 0; c < size; c++) {
                S1_S2_S3__S2_L1__S3_Test t = ss[c];
                t.actor1();
            }
        }
        @Override
        public void purge() {
            // Both arrays are dropped, and runWith calls this only after a join that was not
            // interrupted.
            ss = null;
            rs = null;
        }
    }

    /**
     * Same shape as the actor1 resource thread, except that it reads rs[c] and passes it to its
     * actor.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_S2_S3__S2_L1__S3_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_S2_S3__S2_L1__S3_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long cnt = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - cnt;
        }

        private void evbelix_check_actor2(S1_S2_S3__S2_L1__S3_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1_S2_S3__S2_L1__S3_Test t = ss[c];
                // Index c pairs each instance with its own result, the same pairing the arbiter
                // loop in runWith uses.
                IIII_Result r = rs[c];
                t.actor2(r);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Like the actor1 resource thread, it never reads rs.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_S2_S3__S2_L1__S3_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_S2_S3__S2_L1__S3_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long cnt = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - cnt;
        }

        private void evbelix_check_actor3(S1_S2_S3__S2_L1__S3_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1_S2_S3__S2_L1__S3_Test t = ss[c];
                t.actor3();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Each runWith call builds, runs, scores and times one batch, and every outcome of that batch
     * is recorded into the counter given here.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<IIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Each call adds to the caller's totals rather than replacing them: cnts[0] gets bytes and
         * cnts[1] gets nanoseconds, for size fresh instances.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            // The time and allocation window also covers building the arrays and scoring, not just
            // the actors.
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            // Fresh arrays are built on every call, so no state carries over from an earlier
            // batch.
            S1_S2_S3__S2_L1__S3_Test[] ls = new S1_S2_S3__S2_L1__S3_Test[size];
            IIII_Result[] lr = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                S1_S2_S3__S2_L1__S3_Test s = new S1_S2_S3__S2_L1__S3_Test();
                lr[c] = new IIII_Result();
                ls[c] = s;
            }
            // All three threads share ls and lr, so every instance is worked on by all three
            // actors.
            LongThread t0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread t1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor3(ls, lr, size);
            t0.start();
            t1.start();
            t2.start();
            try {
                t0.join();
                // If a join is interrupted, that actor's bytes are not added and its purge is not
                // called.
                cnts[0] += t0.result();
                t0.purge();
            } catch (InterruptedException e) {
                // Interrupted while waiting, skip this actor's figures
            }
            try {
                t1.join();
                cnts[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Interrupted while waiting, skip this actor's figures
            }
            try {
                t2.join();
                cnts[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Interrupted while waiting, skip this actor's figures
            }
            // Arbiters run only after every join, so they see completed state.
            for (int c = 0; c < size; c++) {
                // Scoring runs serially on the calling thread, one arbiter per instance.
                ls[c].arbiter(lr[c]);
            }
            // Recording is a separate pass after all arbiters have run, and each outcome counts
            // once.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // The calling thread's own delta is added on top of the per-actor figures already
            // summed.
            cnts[0] += alloc2 - alloc1;
            // For a batch that takes 5 ms, cnts[1] grows by 5,000,000, whatever it held before.
            cnts[1] += time2 - time1;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        // The estimator goes to config, which owns the stride count, and it carries the counter so
        // the timed batches add their outcomes too.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Starts the three workers and returns them unjoined while they are still running; they leave
     * only after finishing the round whose sync carries the stop request.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Total instances across all strides. For example, strideSize 100 and strideCount 4 give
        // 400 instances and 4 strides per round.
        int s = config.strideSize * config.strideCount;
        // The arrays are built once and reused for every round, because consume_reinit resets each
        // slot in place.
        S1_S2_S3__S2_L1__S3_Test[] ts = new S1_S2_S3__S2_L1__S3_Test[s];
        IIII_Result[] rs = new IIII_Result[s];
        for (int c = 0; c < s; c++) {
            ts[c] = new S1_S2_S3__S2_L1__S3_Test();
            rs[c] = new IIII_Result();
        }
        // This sync is built with false, so the first round always gets past its stop check, even
        // when time is 0.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 3, config.spinLoopStyle);
        // This must be cleared before the workers start, or the sync built after the first round
        // would already carry true.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // This binds only the calling thread; each worker later binds itself through
                // localAffinityMap.
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // Try best effort to bind, and avoid affecting the critical path
            }
        }
        // List order matches the localCtrl values 0, 1 and 2 used inside the workers.
        java.util.ArrayList<CounterThread<IIII_Result>> list = new java.util.ArrayList<CounterThread<IIII_Result>>(3);
        // The test argument is null, since the workers only index ss and rs.
        list.add(new EvbelixThread_actor1(ts, rs, null));
        list.add(new EvbelixThread_actor2(ts, rs, null));
        list.add(new EvbelixThread_actor3(ts, rs, null));
        for (CounterThread t : list) {
            t.start();
        }
        // With time 0 or less there is no wait, and the stop request is raised at once.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // We are interrupted, okay to break early
            }
        }
        // Workers never read this directly. It only reaches them through the next WorkerSync built
        // at a round boundary.
        control.stopping = true;
        // The threads come back still running, and any joining is left to the caller.
        return list;
    }

    /**
     * This is an inner class, not a static one, because it reads the runner's config, control and
     * workerSync fields.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        S1_S2_S3__S2_L1__S3_Test[] ss;
        IIII_Result[] rs;
        S1_S2_S3__S2_L1__S3_Test test;

        public EvbelixThread_actor1(S1_S2_S3__S2_L1__S3_Test[] ss, IIII_Result[] rs, S1_S2_S3__S2_L1__S3_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor1() {
            // Despite its name, strides holds the total instance count, and the loop below steps
            // through it by size. With strideSize 100 and strideCount 4, strides is 400 and c
            // takes 0, 100, 200 and 300.
            final int strides = config.strideSize * config.strideCount;
            final int size = config.strideSize;
            final org.openjdk.evbelix.util.Counter<IIII_Result> results = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            // Index 0 selects this thread's affinity map entry and the first third of the
            // instances to score.
            final int localCtrl = 0;
            if (config.localAffinity) {
                // Binding happens once, before the first round.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[localCtrl]);
            }
            while (true) {
                // The whole round uses this one sync, even if another actor installs a new one.
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
                int checkpoint = 0;
                // The actor runs one stride, then waits at a checkpoint before starting the next.
                // This keeps all three actors on the same stride.
                for (int c = 0; c < strides; c += size) {
                    evbelix_stride_actor1(c, c + size);
                    // The checkpoint grows by 3 per stride, matching the three workers the sync
                    // was created for. After four strides it is 12.
                    checkpoint += 3;
                    s.awaitCheckpoint(checkpoint);
                }

                // Stopping is checked only after a full round, and all three threads share the
                // same s. So they all either stop or continue together.
                if (s.stopping) {
                    // The final round is scored but not reset, and the loop ends without touching
                    // workerSync.
                    S1_S2_S3__S2_L1__S3_Test_evbelix.evbelix_ni_consume_final(results, ss, rs, null, strides, localCtrl);
                    break;
                } else {
                    // Every stride of the round has passed its checkpoint, so no actor is still
                    // writing when the arbiters run.
                    S1_S2_S3__S2_L1__S3_Test_evbelix.evbelix_consume_reinit(results, ss, rs, null, strides, localCtrl);
                    // Only one thread's call can succeed, so exactly one replacement sync is built
                    // per round.
                    if (s.tryStartUpdate()) {
                        // The current stop request is copied into the next round's sync.
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    // Every thread calls this, whether or not it built the new sync.
                    s.postUpdate();
                }
            }
            // results holds counts for this thread's third over every round it ran, the final
            // round included.
            return results;
        }

        /**
         * The stride covers the half-open range from from up to upTo.
         */
        private void evbelix_stride_actor1(int from, int upTo) {
            // The fields are copied into locals for the length of the loop.
            S1_S2_S3__S2_L1__S3_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < upTo; c++) {
                S1_S2_S3__S2_L1__S3_Test t = ss[c];
                t.actor1();
            }
        }
        @Override
        public void purge() {
            // purge drops both arrays and the unused test slot.
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Differs from actor1 only in its localCtrl index and in passing rs[c] to its actor.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        S1_S2_S3__S2_L1__S3_Test[] ss;
        IIII_Result[] rs;
        S1_S2_S3__S2_L1__S3_Test test;

        public EvbelixThread_actor2(S1_S2_S3__S2_L1__S3_Test[] ss, IIII_Result[] rs, S1_S2_S3__S2_L1__S3_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor2() {
            final int strides = config.strideSize * config.strideCount;
            final int size = config.strideSize;
            final org.openjdk.evbelix.util.Counter<IIII_Result> results = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            // Same round protocol as actor1. Index 1 takes the middle third.
            final int localCtrl = 1;
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[localCtrl]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < strides; c += size) {
                    evbelix_stride_actor2(c, c + size);
                    checkpoint += 3;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    S1_S2_S3__S2_L1__S3_Test_evbelix.evbelix_ni_consume_final(results, ss, rs, null, strides, localCtrl);
                    break;
                } else {
                    S1_S2_S3__S2_L1__S3_Test_evbelix.evbelix_consume_reinit(results, ss, rs, null, strides, localCtrl);
                    if (s.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
            return results;
        }

        private void evbelix_stride_actor2(int from, int upTo) {
            S1_S2_S3__S2_L1__S3_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < upTo; c++) {
                S1_S2_S3__S2_L1__S3_Test t = ss[c];
                // The result at index c goes to actor2 here, but it is scored later by whichever
                // thread owns index c, which is not always this one.
                IIII_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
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
     * Like actor1, this thread never reads rs in its stride.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        S1_S2_S3__S2_L1__S3_Test[] ss;
        IIII_Result[] rs;
        S1_S2_S3__S2_L1__S3_Test test;

        public EvbelixThread_actor3(S1_S2_S3__S2_L1__S3_Test[] ss, IIII_Result[] rs, S1_S2_S3__S2_L1__S3_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor3() {
            final int strides = config.strideSize * config.strideCount;
            final int size = config.strideSize;
            final org.openjdk.evbelix.util.Counter<IIII_Result> results = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            // Same round protocol as actor1. Index 2 takes the last third.
            final int localCtrl = 2;
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[localCtrl]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < strides; c += size) {
                    evbelix_stride_actor3(c, c + size);
                    checkpoint += 3;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    S1_S2_S3__S2_L1__S3_Test_evbelix.evbelix_ni_consume_final(results, ss, rs, null, strides, localCtrl);
                    break;
                } else {
                    S1_S2_S3__S2_L1__S3_Test_evbelix.evbelix_consume_reinit(results, ss, rs, null, strides, localCtrl);
                    if (s.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
            return results;
        }

        private void evbelix_stride_actor3(int from, int upTo) {
            S1_S2_S3__S2_L1__S3_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < upTo; c++) {
                S1_S2_S3__S2_L1__S3_Test t = ss[c];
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

    /**
     * Splits Sz indices among the three controllers with no gaps or overlap. For Sz 10, ctrl 0
     * gets 0..2, ctrl 1 gets 3..5 and ctrl 2 gets 6..9. Sz times 3 must fit in an int.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIII_Result> results, S1_S2_S3__S2_L1__S3_Test[] ss, IIII_Result[] rs, S1_S2_S3__S2_L1__S3_Test test, int Sz, int ctrl) {
        // Multiplying before dividing puts any remainder in the last third. For Sz 400 the ranges
        // are 0 to 132, 133 to 265 and 266 to 399, of sizes 133, 133 and 134.
        int left = Sz * ctrl / 3;
        int right = Sz * (ctrl + 1) / 3;
        for (int r = left; r < right; r++) {
            final IIII_Result res = rs[r];

            S1_S2_S3__S2_L1__S3_Test t = ss[r];
            // All strides of the round passed their checkpoints before this call, so the arbiter
            // reads the round's final state.
            t.arbiter(res);

            results.record(res, 1);

            // Shared fields and result fields go back to zero so the next round starts from the
            // same state as a fresh instance.
            t.x1 = t.x2 = t.x3 = 0;
            // All four result fields are cleared as well, so nothing from this round's outcome
            // remains in res when the next round writes to it.
            res.r1 = res.r2 = res.r3 = res.r4 = 0;
        }
    }

    /**
     * Scores the thread's third like consume_reinit but skips the reset, since no further round
     * follows.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIII_Result> results, S1_S2_S3__S2_L1__S3_Test[] ss, IIII_Result[] rs, S1_S2_S3__S2_L1__S3_Test test, int Sz, int ctrl) {
        // The index split is the same as in consume_reinit, so each thread's final third is the
        // one it scored in every earlier round.
        int left = Sz * ctrl / 3;
        int right = Sz * (ctrl + 1) / 3;
        for (int r = left; r < right; r++) {
            final IIII_Result res = rs[r];

            S1_S2_S3__S2_L1__S3_Test t = ss[r];
            t.arbiter(res);

            // The last round's shared fields and results are left exactly as the arbiter saw them.
            results.record(res, 1);

        }
    }
}
